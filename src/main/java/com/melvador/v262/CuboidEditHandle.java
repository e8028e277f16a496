/*
 * Turns a pick on one edge of an axis-aligned box into a corner or edge handle, then computes the
 * box that results from dragging that handle to a target block. The edge is given as two corner
 * indices, with bit 0 for max X, bit 1 for max Y and bit 2 for max Z, and the two indices must
 * differ in exactly one bit.
 */
package com.melvador.v262;

import net.minecraft.core.BlockPos;

/**
 * Translates a picked cuboid border into controls for any resizable axis-aligned cuboid.
 */
final class CuboidEditHandle {
	private static final double CORNER_FRACTION_LIMIT = 0.25;
	private static final double CORNER_DISTANCE_LIMIT = 1.25;
	enum Kind { CORNER, EDGE }
	private final Kind kind;
	private final int firstCorner;
	private final int secondCorner;

	record Bounds(BlockPos min, BlockPos max) { }

	private CuboidEditHandle(Kind kind, int firstCorner, int secondCorner) {
		this.kind = kind;
		this.firstCorner = firstCorner;
		this.secondCorner = secondCorner;
	}

	static CuboidEditHandle fromBorder(int startCorner, int endCorner, double fraction, double edgeLength) {
		validateCorner(startCorner);
		validateCorner(endCorner);
		int varyingBit = startCorner ^ endCorner;
		if (varyingBit != 1 && varyingBit != 2 && varyingBit != 4) {
			throw new IllegalArgumentException("A cuboid edge must vary along exactly one axis");
		}
		double clamped = Math.max(0.0, Math.min(1.0, fraction));
		double startDistance = clamped * edgeLength;
		double endDistance = (1.0 - clamped) * edgeLength;
		// A pick becomes a corner only within the outer quarter of the edge and within 1.25 blocks
		// of that end: on a 10-block edge, fraction 0.1 lies 1.0 blocks away and picks the start
		// corner, while 0.2 lies 2.0 blocks away and stays an edge.
		if (clamped <= CORNER_FRACTION_LIMIT && startDistance <= CORNER_DISTANCE_LIMIT) {
			return new CuboidEditHandle(Kind.CORNER, startCorner, -1);
		}
		if (clamped >= 1.0 - CORNER_FRACTION_LIMIT && endDistance <= CORNER_DISTANCE_LIMIT) {
			return new CuboidEditHandle(Kind.CORNER, endCorner, -1);
		}
		return new CuboidEditHandle(Kind.EDGE, startCorner, endCorner);
	}

	Kind kind() { return kind; }
	int corner() { return kind == Kind.CORNER ? firstCorner : -1; }
	int edgeStartCorner() { return kind == Kind.EDGE ? firstCorner : -1; }
	int edgeEndCorner() { return kind == Kind.EDGE ? secondCorner : -1; }

	BlockPos origin(BlockPos currentMin, BlockPos currentMax) {
		return corner(currentMin, currentMax, firstCorner);
	}

	static BlockPos translatedEndpoint(BlockPos geometryAnchor, BlockPos selectionPlayerAnchor, BlockPos currentPlayerAnchor) {
		return geometryAnchor.offset(currentPlayerAnchor.subtract(selectionPlayerAnchor));
	}

	Bounds apply(BlockPos currentMin, BlockPos currentMax, BlockPos endpoint) {
		if (kind == Kind.CORNER) {
			// The diagonally opposite corner stays fixed; XOR with 7 flips all three bits, so
			// corner 6 pairs with corner 1.
			BlockPos opposite = corner(currentMin, currentMax, firstCorner ^ 7);
			return normalize(opposite, endpoint);
		}
		int varyingBit = firstCorner ^ secondCorner;
		int minX = currentMin.getX();
		int minY = currentMin.getY();
		int minZ = currentMin.getZ();
		int maxX = currentMax.getX();
		int maxY = currentMax.getY();
		int maxZ = currentMax.getZ();
		// Each axis other than the edge's own moves the face the edge lies on to the endpoint's
		// coordinate: the edge from corner 0 to 1 runs along X, so minY and minZ take the
		// endpoint's Y and Z.
		if (varyingBit != 1) {
			if ((firstCorner & 1) == 0) { minX = endpoint.getX(); } else { maxX = endpoint.getX(); }
		}
		if (varyingBit != 2) {
			if ((firstCorner & 2) == 0) { minY = endpoint.getY(); } else { maxY = endpoint.getY(); }
		}
		if (varyingBit != 4) {
			if ((firstCorner & 4) == 0) { minZ = endpoint.getZ(); } else { maxZ = endpoint.getZ(); }
		}
		// Dragging a face past the opposite one flips the box here instead of leaving min above
		// max.
		return normalize(new BlockPos(minX, minY, minZ), new BlockPos(maxX, maxY, maxZ));
	}

	private static BlockPos corner(BlockPos min, BlockPos max, int index) {
		return new BlockPos(
				(index & 1) == 0 ? min.getX() : max.getX(),
				(index & 2) == 0 ? min.getY() : max.getY(),
				(index & 4) == 0 ? min.getZ() : max.getZ());
	}

	private static Bounds normalize(BlockPos a, BlockPos b) {
		return new Bounds(
				new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ())),
				new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()), Math.max(a.getZ(), b.getZ())));
	}
	private static void validateCorner(int index) {
		if (index < 0 || index > 7) throw new IllegalArgumentException("Invalid corner index");
	}
}
