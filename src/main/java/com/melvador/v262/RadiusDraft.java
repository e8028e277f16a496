/*
 * Editable draft of a protection cuboid, started either as a cube of a given radius around a
 * player or from an existing ProtectionRegion whose id it remembers. Two stored corners define the
 * box, and min, max and corner derive sorted bounds on demand. selectBorder records a handle
 * together with where the player and the geometry were; previewForPlayer recomputes the box from
 * the player's new position, and moveSelectedWithPlayer commits that preview and clears the
 * selection. include and exclude move lower-cased names between the two player sets.
 */
package com.melvador.v262;

import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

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
     * Radius 3 at (10,64,10) gives corners (7,61,7) and (13,67,13), a cube 7 blocks wide.
     */
    public RadiusDraft(ServerPlayer player, int radius, boolean protectionEnabled,
            String username) {
        BlockPos center = player.blockPosition();
        this.protectionEnabled = protectionEnabled;
        this.username = username;
        this.dimension = player.level().dimension().identifier().toString();
        first = center.offset(-radius, -radius, -radius);
        second = center.offset(radius, radius, radius);
    }

    public RadiusDraft(ProtectionRegion region) {
        protectionEnabled = region.protectionEnabled;
        username = region.username;
        dimension = region.dimension;
        first = new BlockPos(region.minX, region.minY, region.minZ);
        second = new BlockPos(region.maxX, region.maxY, region.maxZ);
        regionId = region.id;
        includedPlayers.addAll(region.includedPlayers);
        excludedPlayers.addAll(region.excludedPlayers);
    }

    /**
     * first and second are not kept sorted, so min and max recompute each axis on every call.
     */
    public BlockPos min() {
        return new BlockPos(
                Math.min(first.getX(), second.getX()),
                Math.min(first.getY(), second.getY()),
                Math.min(first.getZ(), second.getZ()));
    }

    public BlockPos max() {
        return new BlockPos(
                Math.max(first.getX(), second.getX()),
                Math.max(first.getY(), second.getY()),
                Math.max(first.getZ(), second.getZ()));
    }

    // Bits 0, 1 and 2 of the index pick the max side on the X, Y and Z axis.
    public BlockPos corner(int index) {
        // Example: index 5, binary 101, gives (maxX, minY, maxZ).
        BlockPos min = min();
        BlockPos max = max();
        return new BlockPos(
                (index & 1) == 0 ? min.getX() : max.getX(),
                (index & 2) == 0 ? min.getY() : max.getY(),
                (index & 4) == 0 ? min.getZ() : max.getZ());
    }

    /**
     * Returns -1 when nothing is selected.
     */
    public int selectedCorner() {
        return selection == null ? -1 : selection.corner();
    }

    /**
     * The player anchor and the geometry anchor are captured together against the current box;
     * previewForPlayer needs both to turn later player positions into an endpoint.
     */
    public void selectBorder(int startCorner, int endCorner, double fraction, double edgeLength,
            BlockPos playerAnchor) {
        selection = CuboidEditHandle.fromBorder(startCorner, endCorner, fraction, edgeLength);
        selectionPlayerAnchor = playerAnchor;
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
     * With no selection the preview is the current box; otherwise an endpoint is derived from the
     * two stored anchors and the new player position, and the selection applies it to the box.
     */
    public CuboidEditHandle.Bounds previewForPlayer(BlockPos playerAnchor) {
        if (selection == null) {
            return new CuboidEditHandle.Bounds(min(), max());
        }
        BlockPos endpoint = CuboidEditHandle.translatedEndpoint(
                selectionGeometryAnchor, selectionPlayerAnchor, playerAnchor);
        return selection.apply(min(), max(), endpoint);
    }

    public String regionId() {
        return regionId;
    }

    public void bindRegion(String id) {
        regionId = id;
    }

    /**
     * Commits the preview as the new corners and clears all three selection fields, so a later
     * preview starts from the committed box.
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
     * Returns whether anything changed. The exclusion is removed first; the name is added to
     * inclusions only when the draft has an owner and the name is not that owner, so with a null
     * username include only clears an exclusion.
     */
    public boolean include(String playerName) {
        String normalized = normalize(playerName);
        boolean changed = excludedPlayers.remove(normalized);
        if (username != null && !username.equals(normalized)) {
            changed |= includedPlayers.add(normalized);
        }
        return changed;
    }

    /**
     * Unlike include, this also accepts the owner's own name.
     */
    public boolean exclude(String playerName) {
        String normalized = normalize(playerName);
        boolean changed = includedPlayers.remove(normalized);
        changed |= excludedPlayers.add(normalized);
        return changed;
    }

    /**
     * Callers get snapshots, so changes to the sets must go through include and exclude.
     */
    public Set<String> includedPlayers() {
        return Set.copyOf(includedPlayers);
    }

    public Set<String> excludedPlayers() {
        return Set.copyOf(excludedPlayers);
    }

    /**
     * Unlike ProtectionRegion.normalize, a null or blank name throws here instead of becoming
     * null.
     */
    private static String normalize(String value) {
        if (value == null || value.isBlank()) {
            throw new IllegalArgumentException("Player name cannot be blank.");
        }
        return value.toLowerCase(Locale.ROOT);
    }
}
