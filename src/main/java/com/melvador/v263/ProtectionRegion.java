/*
 * Models one protected cuboid in a named dimension: an inclusive block box, an optional owner
 * name, an enabled flag, and lowercased include and exclude name lists. contains tests the box,
 * appliesTo adds the name rules, and protectionDecision combines both into a yes, no or no-opinion
 * answer. copy gives an independent duplicate, and ensureId repairs the id and lists when the
 * public fields were filled in directly.
 */
package com.melvador.v263;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ProtectionRegion {
    public String id;
    public String dimension;
    /**
     * Lowercased owner name, or null; a null owner makes the region apply to every player who is
     * not excluded.
     */
    public String username;
    public boolean protectionEnabled;
    public int minX;
    public int minY;
    public int minZ;
    public int maxX;
    public int maxY;
    public int maxZ;
    public Set<String> includedPlayers = new HashSet<>();
    public Set<String> excludedPlayers = new HashSet<>();

    public ProtectionRegion() {
    }

    /**
     * The corners may be given in any order; min and max are taken per axis, so (5,70,0) and
     * (0,60,9) give min (0,60,0) and max (5,70,9).
     */
    public ProtectionRegion(String dimension, String username, boolean protectionEnabled, BlockPos first, BlockPos second) {
        this.id = UUID.randomUUID().toString();
        this.dimension = dimension;
        this.username = normalize(username);
        this.protectionEnabled = protectionEnabled;
        this.minX = Math.min(first.getX(), second.getX());
        this.minY = Math.min(first.getY(), second.getY());
        this.minZ = Math.min(first.getZ(), second.getZ());
        this.maxX = Math.max(first.getX(), second.getX());
        this.maxY = Math.max(first.getY(), second.getY());
        this.maxZ = Math.max(first.getZ(), second.getZ());
    }

    public boolean appliesTo(String dimensionId, String playerName, BlockPos pos) {
        if (!contains(dimensionId, pos)) return false;
        String normalized = normalize(playerName);
        if (excludedPlayers.contains(normalized)) return false;
        // With an owner set, only the owner or an included name passes; "Bob" against owner
        // "alice" with no inclusion returns false.
        if (username != null && !username.equals(normalized) && !includedPlayers.contains(normalized)) return false;
        return true;
    }

    public boolean contains(String dimensionId, BlockPos pos) {
        // Both bounds are inclusive, so a region with minX equal to maxX still covers one block
        // column.
        return dimension.equals(dimensionId)
                && pos.getX() >= minX && pos.getX() <= maxX
                && pos.getY() >= minY && pos.getY() <= maxY
                && pos.getZ() >= minZ && pos.getZ() <= maxZ;
    }

    public boolean excludes(String playerName) { return excludedPlayers.contains(normalize(playerName)); }

    /**
     * Returns null for no opinion. Inside the box, an excluded player gets the inverse of the
     * flag, so an enabled region gives them false, while other matching players get the flag
     * itself.
     */
    public Boolean protectionDecision(String dimensionId, String playerName, BlockPos pos) {
        if (!contains(dimensionId, pos)) return null;
        if (excludes(playerName)) return !protectionEnabled;
        return appliesTo(dimensionId, playerName, pos) ? protectionEnabled : null;
    }

    public ProtectionRegion copy() {
        // Goes through the main constructor and then restores the id, so the duplicate keeps its
        // identity instead of the fresh UUID that constructor creates.
        ProtectionRegion copy = new ProtectionRegion(dimension, username, protectionEnabled,
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        copy.id = id;
        copy.includedPlayers.addAll(includedPlayers);
        copy.excludedPlayers.addAll(excludedPlayers);
        return copy;
    }

    /**
     * Also lowercases both lists and drops null or blank entries, so name checks made after it
     * match regardless of case.
     */
    public void ensureId() {
        if (id == null || id.isBlank()) id = UUID.randomUUID().toString();
        if (includedPlayers == null) includedPlayers = new HashSet<>();
        if (excludedPlayers == null) excludedPlayers = new HashSet<>();
        includedPlayers = normalizeSet(includedPlayers);
        excludedPlayers = normalizeSet(excludedPlayers);
    }

    private static Set<String> normalizeSet(Set<String> values) {
        Set<String> normalized = new HashSet<>();
        for (String value : values) {
            String name = normalize(value);
            if (name != null) normalized.add(name);
        }
        return normalized;
    }

    private static String normalize(String value) {
        // Blank or null maps to null, so such names never match a stored entry.
        return value == null || value.isBlank() ? null : value.toLowerCase(Locale.ROOT);
    }
}
