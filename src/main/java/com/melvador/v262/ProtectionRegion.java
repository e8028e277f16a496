/*
 * Holds one protected cuboid: its dimension, inclusive block bounds, an optional owner name and
 * per-player include and exclude lists, with names stored lower-cased. contains tests dimension
 * and bounds, and appliesTo and protectionDecision add the player rules on top of it. The
 * no-argument constructor plus ensureId lets an instance with unset fields be repaired: it gets a
 * fresh id if blank, empty sets if null, and re-normalized names.
 */
package com.melvador.v262;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;

public final class ProtectionRegion {
    public String id;
    public String dimension;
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
     * Corners may come in any order; each axis is sorted, so (5,70,-3) and (1,64,2) give min
     * (1,64,-3) and max (5,70,2), and a new random id is drawn.
     */
    public ProtectionRegion(String dimension, String username, boolean protectionEnabled, BlockPos first,
            BlockPos second) {
        this.id = UUID.randomUUID().toString();
        this.dimension = dimension;
        this.username = normalize(username);
        this.protectionEnabled = protectionEnabled;
        minX = Math.min(first.getX(), second.getX());
        minY = Math.min(first.getY(), second.getY());
        minZ = Math.min(first.getZ(), second.getZ());
        maxX = Math.max(first.getX(), second.getX());
        maxY = Math.max(first.getY(), second.getY());
        maxZ = Math.max(first.getZ(), second.getZ());
    }

    /**
     * Exclusion wins over everything; a null username makes the region apply to every player not
     * excluded, otherwise only the owner and included names match.
     */
    public boolean appliesTo(String queryDimension, String playerName, BlockPos position) {
        if (!contains(queryDimension, position)) {
            return false;
        }
        String normalized = normalize(playerName);
        if (excludedPlayers.contains(normalized)) {
            return false;
        }
        return username == null || username.equals(normalized) || includedPlayers.contains(normalized);
    }

    public boolean contains(String queryDimension, BlockPos position) {
        return dimension.equals(queryDimension)
                && position.getX() >= minX && position.getX() <= maxX
                && position.getY() >= minY && position.getY() <= maxY
                && position.getZ() >= minZ && position.getZ() <= maxZ;
    }

    public boolean excludes(String playerName) {
        return excludedPlayers.contains(normalize(playerName));
    }

    /**
     * Returns null when the region has no say, that is outside it or for a player it does not
     * apply to; an excluded player gets the opposite of protectionEnabled, so with protection on
     * an excluded name yields false.
     */
    public Boolean protectionDecision(String queryDimension, String playerName, BlockPos position) {
        if (!contains(queryDimension, position)) {
            return null;
        }
        if (excludes(playerName)) {
            return !protectionEnabled;
        }
        return appliesTo(queryDimension, playerName, position) ? protectionEnabled : null;
    }

    /**
     * The constructor draws a new id, so the original id is copied back afterwards; the player
     * sets are copied into the new sets.
     */
    public ProtectionRegion copy() {
        ProtectionRegion copy = new ProtectionRegion(dimension, username, protectionEnabled,
                new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
        copy.id = id;
        copy.includedPlayers.addAll(includedPlayers);
        copy.excludedPlayers.addAll(excludedPlayers);
        return copy;
    }

    public void ensureId() {
        if (id == null || id.isBlank()) {
            id = UUID.randomUUID().toString();
        }
        if (includedPlayers == null) {
            includedPlayers = new HashSet<>();
        }
        if (excludedPlayers == null) {
            excludedPlayers = new HashSet<>();
        }
        includedPlayers = normalizeSet(includedPlayers);
        excludedPlayers = normalizeSet(excludedPlayers);
    }

    private static Set<String> normalizeSet(Set<String> values) {
        Set<String> normalized = new HashSet<>();
        for (String value : values) {
            String name = normalize(value);
            if (name != null) {
                normalized.add(name);
            }
        }
        return normalized;
    }

    /**
     * A null or blank name becomes null, which normalizeSet then discards.
     */
    private static String normalize(String value) {
        return value == null || value.isBlank() ? null : value.toLowerCase(Locale.ROOT);
    }
}
