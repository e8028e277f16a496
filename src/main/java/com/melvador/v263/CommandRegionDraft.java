/*
 * Holds the editable state of a command region while it is being shaped: two opposite corner
 * positions plus the command, message, per-player use limit and excluded names. Either constructor
 * seeds it, from a cube around the player or from an existing CommandRegion. Editing follows a set
 * order: selectBorder grabs a corner or edge through CuboidEditHandle and records the player's
 * position and the grabbed geometry point. previewForPlayer computes the bounds the player's
 * movement since then would give, moveSelectedWithPlayer commits them and clears the selection,
 * and releaseSelection drops it without changing the corners.
 */
package com.melvador.v263;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;

/**
 * Mutable editing state for a command region cuboid.
 */
public final class CommandRegionDraft {
	public final String dimension;

	/**
	 * first and second are opposite corners in any order; min() and max() sort them per axis, so
	 * nothing relies on which one is smaller.
	 */
	private BlockPos first;
	private BlockPos second;
	private CuboidEditHandle selection;

	/**
	 * Both anchors are set together with selection in selectBorder and cleared together with it;
	 * previewForPlayer reads them only while selection is non-null.
	 */
	private BlockPos selectionPlayerAnchor;
	private BlockPos selectionGeometryAnchor;

	private String regionId;
	private String command;
	private String message;
	private int maxUsesPerPlayer;
	private final Set<String> excludedPlayers = new HashSet<>();

	public CommandRegionDraft(ServerPlayer player, int defaultHalfSize) {
		BlockPos anchor = player.blockPosition();
		dimension = player.level().dimension().identifier().toString();
		// Spans anchor minus defaultHalfSize to anchor plus it on every axis, e.g. half size 2 at
		// (10,64,10) gives (8,62,8) to (12,66,12), a 5-block cube.
		first = anchor.offset(-defaultHalfSize, -defaultHalfSize, -defaultHalfSize);
		second = anchor.offset(defaultHalfSize, defaultHalfSize, defaultHalfSize);
	}

	public CommandRegionDraft(CommandRegion region) {
		dimension = region.dimension;
		first = new BlockPos(region.minX, region.minY, region.minZ);
		second = new BlockPos(region.maxX, region.maxY, region.maxZ);
		regionId = region.id;
		command = region.command;
		message = region.message;
		maxUsesPerPlayer = region.maxUsesPerPlayer;
		excludedPlayers.addAll(region.excludedPlayers);
	}

	public BlockPos min() { return new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ())); }
	public BlockPos max() { return new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ())); }
	/**
	 * Bit 0 of index picks max X, bit 1 max Y and bit 2 max Z, e.g. index 5 (binary 101) is (maxX,
	 * minY, maxZ); this matches the numbering in CuboidEditHandle.
	 */
	public BlockPos corner(int index) {
		BlockPos min = min(), max = max();
		return new BlockPos((index & 1) == 0 ? min.getX() : max.getX(), (index & 2) == 0 ? min.getY() : max.getY(), (index & 4) == 0 ? min.getZ() : max.getZ());
	}

	public void selectBorder(int first, int second, double fraction, double edgeLength, BlockPos playerAnchor) {
		selection = CuboidEditHandle.fromBorder(first, second, fraction, edgeLength);
		selectionPlayerAnchor = playerAnchor;
		// Taken from the bounds at selection time, so later previews shift this fixed point rather
		// than a corner that has already moved.
		selectionGeometryAnchor = selection.origin(min(), max());
	}

	public boolean hasSelection() { return selection != null; }
	public int selectedCorner() { return selection == null ? -1 : selection.corner(); }
	public boolean isEdgeSelected() { return selection != null && selection.kind() == CuboidEditHandle.Kind.EDGE; }
	public int selectedEdgeStartCorner() { return selection == null ? -1 : selection.edgeStartCorner(); }
	public int selectedEdgeEndCorner() { return selection == null ? -1 : selection.edgeEndCorner(); }

	public CuboidEditHandle.Bounds previewForPlayer(BlockPos playerAnchor) {
		if (selection == null) return new CuboidEditHandle.Bounds(min(), max());
		// The grabbed point moves by the player's displacement, e.g. geometry anchor (5,0,5),
		// player selected at (0,64,0) and now at (2,64,-1) gives endpoint (7,0,4).
		BlockPos endpoint = CuboidEditHandle.translatedEndpoint(selectionGeometryAnchor, selectionPlayerAnchor, playerAnchor);
		return selection.apply(min(), max(), endpoint);
	}

	public void moveSelectedWithPlayer(BlockPos playerAnchor) {
		CuboidEditHandle.Bounds next = previewForPlayer(playerAnchor);
		// Bounds from apply are already sorted per axis, so storing them as first and second keeps
		// min() and max() consistent.
		this.first = next.min();
		this.second = next.max();
		selection = null;
		selectionPlayerAnchor = null;
		selectionGeometryAnchor = null;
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
	/**
	 * Negative limits are clamped to 0.
	 */
	public void setMaxUsesPerPlayer(int value) { maxUsesPerPlayer = Math.max(0, value); }
	/**
	 * Returns a copy, so changes to it do not reach the draft; exclude and include are the way to
	 * edit the set.
	 */
	public Set<String> excludedPlayers() { return new HashSet<>(excludedPlayers); }
	/**
	 * Both exclude and include pass the name through CommandRegion.normalizeName so they compare
	 * the same form; the result tells whether the set changed.
	 */
	public boolean exclude(String username) { return excludedPlayers.add(CommandRegion.normalizeName(username)); }
	public boolean include(String username) { return excludedPlayers.remove(CommandRegion.normalizeName(username)); }
}
