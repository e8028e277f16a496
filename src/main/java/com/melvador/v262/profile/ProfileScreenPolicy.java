package com.melvador.v262.profile;

/** Decides whether the loading scene may be replaced by ordinary Minecraft UI. */
public final class ProfileScreenPolicy {
    private ProfileScreenPolicy() {
    }

    /** Visible progress or a pending reply counts as interrupted unless the launch was intentional. */
    public static boolean interruptedProgress(boolean progressVisible,
                                              boolean launcherReplyPending,
                                              boolean intentionalLaunch) {
        // An intentional launch never counts as interrupted, even while progress is still visible.
        return !intentionalLaunch && (progressVisible || launcherReplyPending);
    }

    /** Every world, player, and network object must be present outside the configuration phase. */
    public static boolean canReturnToWorld(boolean screenAtWorldBoundary,
                                           boolean hasLevel,
                                           boolean hasPlayer,
                                           boolean hasConnection) {
        // A screen at the world boundary blocks the return even when the level, player and
        // connection all exist.
        return !screenAtWorldBoundary && hasLevel && hasPlayer && hasConnection;
    }
}
