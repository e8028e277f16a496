/*
 * Records at most one active region-editor mode per player UUID in a static concurrent map;
 * activating a mode replaces any earlier one. A player with no entry is active in no mode, and
 * clear(player, type) leaves a different active mode in place.
 */
package com.melvador.v263;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/** Tracks which region editor mode, if any, each player has active. */
public final class RegionEditorMode {
    public enum Type { WORLD_PROTECTION, COMMAND_REGION }

    private static final Map<UUID, Type> ACTIVE = new ConcurrentHashMap<>();

    private RegionEditorMode() {
    }

    public static void activate(UUID player, Type type) {
        ACTIVE.put(player, type);
    }

    public static boolean isActive(UUID player, Type type) {
        return ACTIVE.get(player) == type;
    }

    public static Type active(UUID player) {
        return ACTIVE.get(player);
    }

    /**
     * Removes the entry only if it still maps to this type.
     */
    public static void clear(UUID player, Type type) {
        ACTIVE.remove(player, type);
    }

    public static void clear(UUID player) {
        ACTIVE.remove(player);
    }

    public static void clearAll() {
        ACTIVE.clear();
    }
}
