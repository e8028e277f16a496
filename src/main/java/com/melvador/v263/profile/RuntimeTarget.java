package com.melvador.v263.profile;

/** A game version and Fabric loader version pair that a profile or an initial join runs on. */
public record RuntimeTarget(String minecraft, String loader) {
    /** The runtime this build runs on. */
    public static final RuntimeTarget CURRENT = new RuntimeTarget("26.3", "0.18.4");

    /**
     * Both values arrive from the network and become part of a folder name, so only a short plain
     * version text is accepted: letters, digits, dots, dashes and plus signs.
     */
    public RuntimeTarget {
        for (String value : new String[] {minecraft, loader}) {
            // One leading letter or digit and up to 31 more, so at most 32 characters with no
            // slash, underscore or space.
            if (value == null || !value.matches("[A-Za-z0-9][A-Za-z0-9.+-]{0,31}"))
                throw new IllegalArgumentException("Invalid runtime version");
        }
    }

    public boolean isCurrent() {
        return equals(CURRENT);
    }

    /** One folder name for the pair; '_' never occurs in either value, so the key is unique. */
    public String key() {
        // For CURRENT this is 26.3_0.18.4.
        return minecraft + "_" + loader;
    }
}
