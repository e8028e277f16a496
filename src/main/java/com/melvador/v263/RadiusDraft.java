/*
 * Holds an editable copy of a protection region: two opposite corners, owner, dimension and
 * include/exclude lists. It is built either around a player with a radius or from an existing
 * ProtectionRegion. An edit selects a border handle with selectBorder, recording the player's
 * position and the handle's origin, then previewForPlayer computes bounds for the player's current
 * position, and moveSelectedWithPlayer commits them or releaseSelection drops them. Both of those
 * clear all three selection fields together, and regionId links the draft to a stored region.
 */
package com.melvador.v263;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/** Mutable draft of a protection region being edited. */
public final class RadiusDraft {
    public final boolean protectionEnabled;
    public final String username;
    public final String dimension;
    private BlockPos first;
    private BlockPos second;
    private CuboidEditHandle selection;
    private BlockPos selectionPlayerAnchor;
    private BlockPos selectionGeometryAnchor;
    private String regionId;
    private final Set<String> includedPlayers = new HashSet<>();
    private final Set<String> excludedPlayers = new HashSet<>();

    /**
     * Makes a cube of side 2·radius+1 centred on the player's block: radius 2 at (10,64,10) spans
     * (8,62,8) to (12,66,12).
     */
    public RadiusDraft(ServerPlayer player, int radius, boolean protectionEnabled, String username) {
        BlockPos center = player.blockPosition();
        this.protectionEnabled = protectionEnabled;
        this.username = username;
        // Stores the dimension as its identifier string, the same form ProtectionRegion.contains
        // compares against.
        this.dimension = player.level().dimension().identifier().toString();
        this.first = center.offset(-radius, -radius, -radius);
        this.second = center.offset(radius, radius, radius);
    }

    /**
     * Copies the bounds and lists and keeps the region's id, so saving the draft can target the
     * same region.
     */
    public RadiusDraft(ProtectionRegion region) {
        this.protectionEnabled = region.protectionEnabled;
        this.username = region.username;
        this.dimension = region.dimension;
        this.first = new BlockPos(region.minX, region.minY, region.minZ);
        this.second = new BlockPos(region.maxX, region.maxY, region.maxZ);
        this.regionId = region.id;
        this.includedPlayers.addAll(region.includedPlayers);
        this.excludedPlayers.addAll(region.excludedPlayers);
    }

    /**
     * first and second may lie in either order, so min and max are taken per axis on each call.
     */
    public BlockPos min() {
        return new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ()));
    }

    public BlockPos max() {
        return new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ()));
    }

    /**
     * Bit 0 picks X, bit 1 picks Y, bit 2 picks Z, with a set bit meaning max: index 5 (binary
     * 101) is (maxX, minY, maxZ); indexes 0 to 7 cover the eight corners.
     */
    public BlockPos corner(int index) {
        BlockPos min = min();
        BlockPos max = max();
        return new BlockPos((index & 1) == 0 ? min.getX() : max.getX(),
                (index & 2) == 0 ? min.getY() : max.getY(),
                (index & 4) == 0 ? min.getZ() : max.getZ());
    }

    public int selectedCorner() {
        return selection == null ? -1 : selection.corner();
    }

    public void selectBorder(int startCorner, int endCorner, double fraction,
            double edgeLength, BlockPos playerAnchor) {
        selection = CuboidEditHandle.fromBorder(startCorner, endCorner, fraction, edgeLength);
        selectionPlayerAnchor = playerAnchor;
        // The handle's origin is computed from the bounds as they are at selection time and kept
        // fixed while the player moves.
        selectionGeometryAnchor = selection.origin(min(), max());
    }

    public boolean hasSelection() {
        return selection != null;
    }

    public boolean isEdgeSelected() {
        return selection != null && selection.kind() == CuboidEditHandle.Kind.EDGE;
    }

    public int selectedEdgeStartCorner() {
        return selection == null ? -1 : selection.edgeStartCorner();
    }

    public int selectedEdgeEndCorner() {
        return selection == null ? -1 : selection.edgeEndCorner();
    }

    /**
     * With nothing selected, the current box is returned unchanged. Otherwise CuboidEditHandle
     * derives the dragged endpoint from the stored geometry and player anchors plus the player's
     * current anchor, and applies the selection to the current bounds.
     */
    public CuboidEditHandle.Bounds previewForPlayer(BlockPos playerAnchor) {
        if (selection == null) return new CuboidEditHandle.Bounds(min(), max());
        BlockPos endpoint = CuboidEditHandle.translatedEndpoint(
                selectionGeometryAnchor, selectionPlayerAnchor, playerAnchor);
        return selection.apply(min(), max(), endpoint);
    }

    public String regionId() {
        return regionId;
    }

    public void bindRegion(String id) {
        this.regionId = id;
    }

    /**
     * Commits the preview as the new corners, then clears the selection so later calls no longer
     * move the box.
     */
    public void moveSelectedWithPlayer(BlockPos playerAnchor) {
        CuboidEditHandle.Bounds bounds = previewForPlayer(playerAnchor);
        first = bounds.min();
        second = bounds.max();
        selection = null;
        selectionPlayerAnchor = null;
        selectionGeometryAnchor = null;
    }

    public void releaseSelection() {
        selection = null;
        selectionPlayerAnchor = null;
        selectionGeometryAnchor = null;
    }

    /**
     * Always removes any exclusion. The name is added to includes only when the draft has an owner
     * and the name differs from it, so with no owner only the exclusion changes. Returns whether
     * either set changed.
     */
    public boolean include(String playerName) {
        String normalized = normalize(playerName);
        boolean changed = excludedPlayers.remove(normalized);
        if (username != null && !username.equals(normalized)) changed |= includedPlayers.add(normalized);
        return changed;
    }

    public boolean exclude(String playerName) {
        String normalized = normalize(playerName);
        // A name is moved from includes to excludes, so it never sits in both lists.
        boolean changed = includedPlayers.remove(normalized);
        changed |= excludedPlayers.add(normalized);
        return changed;
    }

    /**
     * Immutable snapshots, so callers cannot alter the draft's sets.
     */
    public Set<String> includedPlayers() { return Set.copyOf(includedPlayers); }
    public Set<String> excludedPlayers() { return Set.copyOf(excludedPlayers); }

    private static String normalize(String value) {
        // Unlike ProtectionRegion, which turns blank names into null, this rejects them with
        // IllegalArgumentException.
        if (value == null || value.isBlank()) throw new IllegalArgumentException("Player name cannot be blank.");
        return value.toLowerCase(Locale.ROOT);
    }
}
