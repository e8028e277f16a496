/*
 * Holds an unsaved copy of a command region's box, dimension and settings, built around a player
 * or from an existing CommandRegion. The box is stored as two opposite corners in any order, and
 * min(), max() and corner() rebuild ordered bounds from them on every call. An edit runs in steps:
 * selectBorder pins a handle and the player's position, previewForPlayer turns later movement into
 * candidate bounds, and moveSelectedWithPlayer commits them or releaseSelection drops them.
 */
package com.melvador.v262;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

public final class CommandRegionDraft {
	public final String dimension;
	private BlockPos first;
	private BlockPos second;
	/**
	 * Set together with the two anchors below and cleared together with them; null means no edit
	 * is in progress.
	 */
	private CuboidEditHandle selection;
	private BlockPos selectionPlayerAnchor;
	/**
	 * Position of the picked corner, or of the edge's start corner, on the box as it stood at the
	 * pick; every preview offsets this fixed point by the player's total movement since then.
	 */
	private BlockPos selectionGeometryAnchor;
	private String regionId, command, message;
	private int maxUsesPerPlayer;
	private final Set<String> excludedPlayers = new HashSet<>();

	/**
	 * Builds a cube reaching radius blocks from the player on each axis: a player at (10, 64, -5)
	 * with radius 3 gives corners (7, 61, -8) and (13, 67, -2).
	 */
	public CommandRegionDraft(ServerPlayer player, int radius) {
		BlockPos center = player.blockPosition();
		this.dimension = player.level().dimension().identifier().toString();
		this.first = center.offset(-radius, -radius, -radius);
		this.second = center.offset(radius, radius, radius);
	}

	public CommandRegionDraft(CommandRegion region) {
		this.dimension = region.dimension;
		this.first = new BlockPos(region.minX, region.minY, region.minZ);
		this.second = new BlockPos(region.maxX, region.maxY, region.maxZ);
		this.regionId = region.id;
		this.command = region.command;
		this.message = region.message;
		this.maxUsesPerPlayer = region.maxUsesPerPlayer;
		this.excludedPlayers.addAll(region.excludedPlayers);
	}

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

	/** Corner encoding: bit 0 selects maxX, bit 1 maxY, and bit 2 maxZ. */
	public BlockPos corner(int index) {
		// Example: index 5 has bits 0 and 2 set, giving (maxX, minY, maxZ).
		BlockPos min = min();
		BlockPos max = max();
		return new BlockPos(
				(index & 1) == 0 ? min.getX() : max.getX(),
				(index & 2) == 0 ? min.getY() : max.getY(),
				(index & 4) == 0 ? min.getZ() : max.getZ());
	}

	/** Pins the picked border; a corner is selected only when the pick lies near one. */
	public void selectBorder(int startCorner, int endCorner, double fraction, double edgeLength, BlockPos playerAnchor) {
		selection = CuboidEditHandle.fromBorder(startCorner, endCorner, fraction, edgeLength);
		selectionPlayerAnchor = playerAnchor;
		selectionGeometryAnchor = selection.origin(min(), max());
	}

	public boolean hasSelection() { return selection != null; }
	public int selectedCorner() { return selection == null ? -1 : selection.corner(); }
	public boolean isEdgeSelected() { return selection != null && selection.kind() == CuboidEditHandle.Kind.EDGE; }
	public int selectedEdgeStartCorner() { return selection == null ? -1 : selection.edgeStartCorner(); }
	public int selectedEdgeEndCorner() { return selection == null ? -1 : selection.edgeEndCorner(); }

	/** Computes the bounds the selected edit would give for the player's current position. */
	public CuboidEditHandle.Bounds previewForPlayer(BlockPos playerAnchor) {
		if (selection == null) {
			return new CuboidEditHandle.Bounds(min(), max());
		}
		// Example: anchor (13, 67, -2), picked while the player stood at (10, 64, -5); with the
		// player now at (12, 64, -5) the endpoint becomes (15, 67, -2).
		BlockPos endpoint = CuboidEditHandle.translatedEndpoint(
				selectionGeometryAnchor, selectionPlayerAnchor, playerAnchor);
		return selection.apply(min(), max(), endpoint);
	}

	/** Applies the selected edit for the player's position and clears the selection. */
	public void moveSelectedWithPlayer(BlockPos playerAnchor) {
		// The preview must be taken before the corners are replaced, because it reads min() and
		// max() from the old ones.
		CuboidEditHandle.Bounds bounds = previewForPlayer(playerAnchor);
		this.first = bounds.min();
		this.second = bounds.max();
		this.selection = null;
		this.selectionPlayerAnchor = null;
		this.selectionGeometryAnchor = null;
	}

	public void releaseSelection() {
		selection = null;
		selectionPlayerAnchor = null;
		selectionGeometryAnchor = null;
	}

	public String regionId() { return regionId; }
	public void bindRegion(String id) { regionId = id; }
	public String command() { return command; }
	public void setCommand(String value) { command = CommandRegion.normalizeCommand(value); }
	public String message() { return message; }
	public void setMessage(String value) { message = CommandRegion.normalizeMessage(value); }
	public int maxUsesPerPlayer() { return maxUsesPerPlayer; }
	public void setMaxUsesPerPlayer(int value) { maxUsesPerPlayer = Math.max(0, value); }
	/**
	 * Returns a copy, so the stored set changes only through exclude and include.
	 */
	public Set<String> excludedPlayers() { return new HashSet<>(excludedPlayers); }
	/**
	 * Both methods pass the name through the same normalizer so they match each other; each
	 * returns true only when the set actually changed.
	 */
	public boolean exclude(String username) { return excludedPlayers.add(CommandRegion.normalizeName(username)); }
	public boolean include(String username) { return excludedPlayers.remove(CommandRegion.normalizeName(username)); }
}
