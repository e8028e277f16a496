// Stand-in for the game's Identifier: a namespaced name such as minecraft:overworld.
package net.minecraft.resources;

public record Identifier(String namespace, String path) {
    public Identifier {
        if (!namespace.matches("[a-z0-9_.-]+") || !path.matches("[a-z0-9_./-]+")) {
            throw new IllegalArgumentException("Invalid identifier: " + namespace + ":" + path);
        }
    }

    public static Identifier fromNamespaceAndPath(String namespace, String path) {
        return new Identifier(namespace, path);
    }

    /** As tryParse, but an invalid text is refused. */
    public static Identifier parse(String text) {
        Identifier id = tryParse(text);
        if (id == null) {
            throw new IllegalArgumentException("Invalid identifier: " + text);
        }
        return id;
    }

    /** Reads {@code namespace:path} (or a bare path in the minecraft namespace); null when invalid. */
    public static Identifier tryParse(String text) {
        int colon = text.indexOf(':');
        try {
            // A leading colon gives null here; the game reads ":path" as minecraft:path.
            return colon < 0 ? new Identifier("minecraft", text)
                    : new Identifier(text.substring(0, colon), text.substring(colon + 1));
        } catch (IllegalArgumentException invalid) {
            return null;
        }
    }

    @Override
    public String toString() {
        return namespace + ":" + path;
    }
}
