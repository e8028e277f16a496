package com.melvador.v263;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;

/**
 * A saved command region: a cuboid of whole blocks whose command runs for a player walking into
 * it. Gson reads and writes it as it is; use counts and safe points are kept by the manager.
 */
public final class CommandRegion {
    /**
     * Null until the manager first stores the region, which then gives it a random UUID string.
     */
    public String id;
    public String dimension;
    public int minX, minY, minZ;
    public int maxX, maxY, maxZ;
    /** Stored without a leading "/"; null means the region has no command (blue). */
    public String command;
    /** The entry message in FormattedRegionMessage markup; null means none. */
    public String message;
    /** 0 means unlimited. */
    public int maxUsesPerPlayer;
    /** Names in normalizeName form. */
    public Set<String> excludedPlayers = new HashSet<>();

    public CommandRegion() {
    }

    /**
     * Bounds are kept as given, and contains only works when each min is at most its max.
     */
    public CommandRegion(String dimension, BlockPos min, BlockPos max) {
        this.dimension = dimension;
        minX = min.getX();
        minY = min.getY();
        minZ = min.getZ();
        maxX = max.getX();
        maxY = max.getY();
        maxZ = max.getZ();
    }

    /**
     * The draft as it would be saved; its id stays null until the draft was bound to a region.
     */
    public CommandRegion(CommandRegionDraft draft) {
        this(draft.dimension, draft.min(), draft.max());
        id = draft.regionId();
        command = draft.command();
        message = draft.message();
        maxUsesPerPlayer = draft.maxUsesPerPlayer();
        excludedPlayers = draft.excludedPlayers();
    }

    public BlockPos min() {
        return new BlockPos(minX, minY, minZ);
    }

    public BlockPos max() {
        return new BlockPos(maxX, maxY, maxZ);
    }

    public boolean contains(String dimensionId, BlockPos pos) {
        // Both bounds are inclusive, so min equal to max is a single block.
        return dimension.equals(dimensionId) && pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    /**
     * "/say hi" and "say hi" are stored alike as "say hi"; a blank command means none.
     */
    public static String normalizeCommand(String command) {
        String stripped = command == null ? "" : command.strip();
        // Only one slash is removed: "//x" is stored as "/x".
        stripped = stripped.startsWith("/") ? stripped.substring(1).strip() : stripped;
        return stripped.isEmpty() ? null : stripped;
    }

    public static String normalizeMessage(String message) {
        // A non-blank message is kept as it is, surrounding spaces included.
        return message == null || message.isBlank() ? null : message;
    }

    /**
     * Names are compared lower-cased with Locale.ROOT, as the other region rules do.
     */
    public static String normalizeName(String username) {
        // Fails on a null name.
        return username.toLowerCase(Locale.ROOT);
    }
}
