/*
 * Decides whether a grab on a cuboid border is a corner or a whole edge and computes the new
 * bounds when it is dragged. Corners are numbered 0 to 7, with bits 0, 1 and 2 choosing the max
 * side of X, Y and Z. fromBorder classifies the grab once, origin gives the point to remember from
 * the bounds at that moment, translatedEndpoint shifts that point by the player's displacement,
 * and apply builds sorted bounds from the current min and max and the shifted point.
 */
package com.melvador.v263;

import net.minecraft.core.BlockPos;

/**
 * Cuboid-edit mathematics for a grabbed corner or edge.
 *
 * <p>A handle is fixed when it is grabbed. A corner moves a single corner position; an edge
 * moves the two axes the edge does not vary along. The player's offset since selection is
 * applied to the stored geometry point.</p>
 */
final class CuboidEditHandle {
	/**
	 * A grab counts as a corner only when it lies in the first or last quarter of the edge and
	 * also within 1.25 blocks of that end; both limits must hold.
	 */
	private static final double CORNER_FRACTION_LIMIT = 0.25D;
	private static final double CORNER_DISTANCE_LIMIT = 1.25D;

	enum Kind { CORNER, EDGE }

	record Bounds(BlockPos min, BlockPos max) {}

	private final Kind kind;
	private final int firstCorner;
	private final int secondCorner;

	private CuboidEditHandle(Kind kind, int firstCorner, int secondCorner) {
		this.kind = kind;
		this.firstCorner = firstCorner;
		this.secondCorner = secondCorner;
	}

	static CuboidEditHandle fromBorder(int first, int second, double progress, double borderLength) {
		validateCorner(first);
		validateCorner(second);
		// Two corners share an edge exactly when their indices differ in one bit, so the XOR must
		// be 1, 2 or 4; e.g. corners 3 and 7 give 4, an edge along Z.
		int changedAxis = first ^ second;
		if (changedAxis != 1 && changedAxis != 2 && changedAxis != 4)
			throw new IllegalArgumentException("A cuboid edge must vary along exactly one axis");

		// Progress is clamped to 0..1. On a 10-block edge, progress 0.1 is 1.0 from first, a
		// corner, while 0.2 is 2.0 away, past 1.25, so an edge; on a 4-block edge, 0.3 is past the
		// quarter limit and also stays an edge.
		double fraction = Math.max(0.0D, Math.min(1.0D, progress));
		double distanceFromFirst = fraction * borderLength;
		double distanceFromSecond = (1.0D - fraction) * borderLength;
		if (fraction <= CORNER_FRACTION_LIMIT && distanceFromFirst <= CORNER_DISTANCE_LIMIT)
			return new CuboidEditHandle(Kind.CORNER, first, -1);
		if (fraction >= 1.0D - CORNER_FRACTION_LIMIT && distanceFromSecond <= CORNER_DISTANCE_LIMIT)
			return new CuboidEditHandle(Kind.CORNER, second, -1);
		// An edge keeps firstCorner as its start and secondCorner as its end, while a corner
		// handle stores -1 as its second index.
		return new CuboidEditHandle(Kind.EDGE, first, second);
	}

	Kind kind() { return kind; }
	int corner() { return kind == Kind.CORNER ? firstCorner : -1; }
	int edgeStartCorner() { return kind == Kind.EDGE ? firstCorner : -1; }
	int edgeEndCorner() { return kind == Kind.EDGE ? secondCorner : -1; }

	/**
	 * Both kinds read firstCorner, so for an edge the remembered point is its start corner.
	 */
	BlockPos origin(BlockPos currentMin, BlockPos currentMax) {
		return corner(currentMin, currentMax, firstCorner);
	}

	/**
	 * Moves the stored geometry point by the player's displacement since the selection was made.
	 */
	static BlockPos translatedEndpoint(BlockPos geometryAnchor, BlockPos selectionPlayerAnchor, BlockPos currentPlayerAnchor) {
		BlockPos offset = currentPlayerAnchor.subtract(selectionPlayerAnchor);
		return geometryAnchor.offset(offset);
	}

	Bounds apply(BlockPos currentMin, BlockPos currentMax, BlockPos translatedEndpoint) {
		if (kind == Kind.CORNER) {
			// XOR with 7 flips all three bits, giving the diagonally opposite corner, which stays
			// fixed while the grabbed corner follows the endpoint.
			BlockPos fixed = corner(currentMin, currentMax, firstCorner ^ 7);
			return normalize(fixed, translatedEndpoint);
		}

		// The edge's own axis keeps its current extent; on each other axis the side the edge lies
		// on, chosen by its corner bit, takes the endpoint's coordinate, e.g. edge 0 to 1 varies
		// in X, so only minY and minZ move.
		int varyingBit = firstCorner ^ secondCorner;
		int minX = currentMin.getX(), minY = currentMin.getY(), minZ = currentMin.getZ();
		int maxX = currentMax.getX(), maxY = currentMax.getY(), maxZ = currentMax.getZ();
		if (varyingBit != 1) {
			if ((firstCorner & 1) == 0) minX = translatedEndpoint.getX();
			else maxX = translatedEndpoint.getX();
		}
		if (varyingBit != 2) {
			if ((firstCorner & 2) == 0) minY = translatedEndpoint.getY();
			else maxY = translatedEndpoint.getY();
		}
		if (varyingBit != 4) {
			if ((firstCorner & 4) == 0) minZ = translatedEndpoint.getZ();
			else maxZ = translatedEndpoint.getZ();
		}
		// normalize sorts each axis again, so dragging a side past the opposite one swaps min and
		// max instead of giving inverted bounds.
		return normalize(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
	}

	private static BlockPos corner(BlockPos min, BlockPos max, int index) {
		return new BlockPos((index & 1) == 0 ? min.getX() : max.getX(),
			(index & 2) == 0 ? min.getY() : max.getY(),
			(index & 4) == 0 ? min.getZ() : max.getZ());
	}

	private static Bounds normalize(BlockPos first, BlockPos second) {
		return new Bounds(new BlockPos(Math.min(first.getX(), second.getX()), Math.min(first.getY(), second.getY()), Math.min(first.getZ(), second.getZ())),
			new BlockPos(Math.max(first.getX(), second.getX()), Math.max(first.getY(), second.getY()), Math.max(first.getZ(), second.getZ())));
	}

	private static void validateCorner(int corner) {
		if (corner < 0 || corner > 7) throw new IllegalArgumentException("Invalid corner index");
	}
}
