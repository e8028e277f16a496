/*
 * Holds a server's world protection settings, per-dimension base rules plus cuboid regions saved
 * as JSON in the world folder, and answers whether a player at a block is protected. Gamemaster
 * editors change regions through per-player drafts: a click or a look picks a border edge, the
 * player moves, and a second click saves. Every saved change passes through record, which keeps
 * before and after snapshots for undo and redo and rewrites the file. tick draws outlines with
 * dust particles and syncClients sends flags on change; tick copies shared state under the
 * instance lock and draws outside it.
 */
package com.melvador.v262;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvador.v262.network.ProtectionStatePayload;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public final class WorldProtectionManager {
	/**
	 * Output is pretty-printed, one field per line, so the saved file can be read by hand.
	 */
	private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
	/**
	 * Outline styles: normal for regions with protection off, protected for regions with it on,
	 * and preview for where a held handle would move a draft.
	 */
	private static final DustParticleOptions NORMAL_LINE = new DustParticleOptions(0x34A8FF, 1.0F);
	private static final DustParticleOptions PROTECTED_LINE = new DustParticleOptions(0xFF3B30, 1.15F);
	private static final DustParticleOptions PREVIEW_LINE = new DustParticleOptions(0xAF52DE, 1.15F);
	/**
	 * Marks a draft's selected corner, and the whole draft box while its deletion waits for
	 * confirmation.
	 */
	private static final DustParticleOptions SELECTED = new DustParticleOptions(0xFFD60A, 1.5F);
	/**
	 * Undo entries past this count are dropped oldest first in record; history is saved with the
	 * state, so the cap also bounds the file.
	 */
	private static final int MAX_HISTORY = 100;
	/**
	 * Squared, so a clicked block's centre must lie within 2 blocks of an edge to pick it.
	 */
	private static final double BLOCK_SELECTION_DISTANCE_SQUARED = 4.0D;
	/**
	 * Squared, so the look ray must pass within 1.5 blocks of an edge.
	 */
	private static final double LOOK_SELECTION_DISTANCE_SQUARED = 2.25D;
	private MinecraftServer server;
	private Path dataFile;
	/**
	 * Only this object is written to disk; every map below lasts one session and is cleared by
	 * load.
	 */
	private State state = new State();
	/**
	 * Keyed by editor UUID; holds the box being edited and, once chosen, the held corner or edge.
	 */
	private final Map<UUID, RadiusDraft> drafts = new HashMap<>();
	/**
	 * Region id whose deletion the editor has requested once; a second request for the same id
	 * deletes it.
	 */
	private final Map<UUID, String> pendingDeletes = new HashMap<>();
	/**
	 * Dimensions where each player has turned on their own outline view, which is also what allows
	 * selecting saved regions there.
	 */
	private final Map<UUID, Set<String>> personalVisualizations = new HashMap<>();
	/**
	 * Timed outline view granted on join, with its expiry tick.
	 */
	private final Map<UUID, JoinPreview> joinVisualizations = new HashMap<>();
	/**
	 * Last "protected:editing" string sent to each client, so syncClients sends only on change.
	 */
	private final Map<UUID, String> lastSyncedProtection = new HashMap<>();
	/**
	 * Tick up to and including which a player's selection clicks are swallowed.
	 */
	private final Map<UUID, Long> selectionSuppressedUntilTick = new HashMap<>();
	/**
	 * Reads melvador/world-protection.json under the world root, creating the folder on first run.
	 */
	public synchronized void load(MinecraftServer minecraftServer) {
		server = minecraftServer;
		// Drafts and previews from a previous world would refer to regions about to be replaced.
		clearTransientState();
		Path directory = minecraftServer.getWorldPath(LevelResource.ROOT).resolve("melvador");
		dataFile = directory.resolve("world-protection.json");
		try {
			Files.createDirectories(directory);
			if (Files.isRegularFile(dataFile)) {
				try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
					State loaded = GSON.fromJson(reader, State.class);
					// Gson returns null for an empty file, which becomes a new state; otherwise
					// sanitize fills fields the JSON left out.
					state = loaded == null ? new State() : loaded.sanitize();
				}
			} else {
				// First run: writes an empty state so the file exists.
				state = new State();
				save();
			}
			MelvaDor.LOGGER.info("Loaded world protection: world rules={}, regions={}", state.baseRulesByDimension.size(), state.regions.size());
		} catch (Exception exception) {
			// With an empty state there are no regions or base rules, so isProtected returns false
			// everywhere.
			MelvaDor.LOGGER.error("Could not load world-protection data; protection defaults to off for safety", exception);
			state = new State();
			// The unreadable file is moved aside, or else left in place with nothing saved over it.
			try {
				// Files.move without REPLACE_EXISTING also fails when a .unreadable file already
				// exists, which likewise ends with saving switched off.
				Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
			} catch (IOException notMoved) {
				dataFile = null;
			}
		}
	}
	/**
	 * Writes the whole state, history included, to a .tmp sibling and then moves it over the real
	 * file, so an interrupted write leaves the previous file intact. Does nothing once load has
	 * set dataFile to null. Errors are logged, not thrown, so in-memory changes stay even when the
	 * disk write fails.
	 */
	public synchronized void save() {
		if (dataFile == null) {
			return;
		}
		try {
			Files.createDirectories(dataFile.getParent());
			Path temporary = dataFile.resolveSibling(dataFile.getFileName() + ".tmp");
			try (Writer writer = Files.newBufferedWriter(temporary, StandardCharsets.UTF_8)) {
				GSON.toJson(state, writer);
			}
			try {
				Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
			} catch (IOException unsupportedAtomicMove) {
				// Fallback for file systems that reject an atomic move; the file is still
				// replaced, just not in one step.
				Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
			}
		} catch (IOException exception) {
			MelvaDor.LOGGER.error("Could not save world-protection data", exception);
		}
	}
	/**
	 * Checks the player's own block position.
	 */
	public synchronized boolean isProtected(ServerPlayer player) {
		return isProtected(player, player.blockPosition());
	}
	/**
	 * Regions are scanned from last to first and the first non-null decision wins, so a region
	 * later in the list overrides older overlapping ones. With no deciding region the dimension's
	 * base rules apply: a per-user rule beats the global flag, and a dimension with no rules is
	 * unprotected. Names are lowercased first, so "Steve" and "steve" share rules.
	 */
	public synchronized boolean isProtected(ServerPlayer player, BlockPos pos) {
		String name = normalize(player.getGameProfile().name());
		String dimension = player.level().dimension().identifier().toString();
		for (int i = state.regions.size() - 1; i >= 0; i--) {
			ProtectionRegion region = state.regions.get(i);
			Boolean decision = region.protectionDecision(dimension, name, pos);
			if (decision != null) {
				return decision;
			}
		}
		BaseRules baseRules = state.baseRulesByDimension.get(dimension);
		if (baseRules == null) {
			return false;
		}
		Boolean userRule = baseRules.userRules.get(name);
		return userRule != null ? userRule : baseRules.globalProtectionEnabled;
	}
	/**
	 * A null username sets the dimension's global flag; otherwise it sets that user's override.
	 * The snapshot is taken before computeIfAbsent, so undo also removes a BaseRules entry created
	 * here.
	 */
	public synchronized void setBaseRule(String dimension, String username, boolean protectionEnabled, String description) {
		StateSnapshot before = state.snapshot();
		BaseRules baseRules = state.baseRulesByDimension.computeIfAbsent(dimension, ignored -> new BaseRules());
		if (username == null) {
			baseRules.globalProtectionEnabled = protectionEnabled;
		} else {
			baseRules.userRules.put(normalize(username), protectionEnabled);
		}
		record(before, state.snapshot(), description);
	}
	/**
	 * Starts a new draft around the editor; a radius outside 1 to 512 throws
	 * IllegalArgumentException. Replacing any earlier draft also drops its pending delete, and
	 * editor mode is switched on.
	 */
	public synchronized RadiusDraft beginRadius(ServerPlayer editor, int radius, boolean protectionEnabled, String username) {
		if (radius < 1 || radius > 512) {
			throw new IllegalArgumentException("Radius must be between 1 and 512 blocks.");
		}
		RadiusDraft draft = new RadiusDraft(editor, radius, protectionEnabled, normalize(username));
		drafts.put(editor.getUUID(), draft);
		pendingDeletes.remove(editor.getUUID());
		MelvaDor.activateEditor(editor, RegionEditorMode.Type.WORLD_PROTECTION);
		return draft;
	}
	/**
	 * Handles a right-click on a block while editing; true means the click was consumed, false
	 * lets it through. The order is permission, then gesture suppression, then draft state, so a
	 * suppressed click is swallowed even with no draft.
	 */
	public synchronized boolean selectDraftCorner(ServerPlayer editor, BlockPos clicked) {
		// Permission is rechecked on every click, so losing it mid-edit stops selection.
		if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) {
			return false;
		}
		if (selectionSuppressed(editor)) {
			return true;
		}
		RadiusDraft draft = drafts.get(editor.getUUID());
		// A draft whose editor mode was switched off elsewhere ignores clicks instead of moving.
		if (draft != null && !RegionEditorMode.isActive(editor.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION)) {
			return false;
		}
		// With no draft, the click may instead pick a saved region's border and begin editing it.
		if (draft == null) {
			return beginVisibleRegionEdit(editor, clicked);
		}
		if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) {
			return false;
		}
		// A draft already holding a handle treats any further click as the save click.
		if (draft.hasSelection()) {
			return saveDraftFromSecondClick(editor);
		}
		// Only the draft's own 12 edges are candidates, and the clicked block centre must be
		// within 2 blocks of the nearest.
		RegionEdge edge = nearestEdge(boxEdges(draft.min(), draft.max()), Vec3.atCenterOf(clicked));
		if (edge == null) {
			return false;
		}
		if (pointToSegmentDistanceSquared(Vec3.atCenterOf(clicked), edge.start, edge.end) > BLOCK_SELECTION_DISTANCE_SQUARED) {
			return false;
		}
		// The draft receives the 0 to 1 fraction along the edge, the edge length and the block
		// under the player's feet; isEdgeSelected later reports whether a corner or the edge was
		// taken.
		double fraction = segmentFraction(Vec3.atCenterOf(clicked), edge.start, edge.end);
		selectHandle(draft, edge, fraction, editor.blockPosition().below());
		// As on the look path, the same gesture's other click must not save the handle just taken.
		suppressSameGestureSelection(editor);
		sendCornerInstructions(editor, draft);
		return true;
	}
	/**
	 * Same flow as selectDraftCorner, but picks the draft edge the player is looking at within
	 * their visible distance.
	 */
	public synchronized boolean selectDraftCornerFromLook(ServerPlayer editor) {
		if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) return false;
		if (selectionSuppressed(editor)) return true;
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft != null && !RegionEditorMode.isActive(editor.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION)) return false;
		if (draft == null) return beginVisibleRegionEditFromLook(editor);
		if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) return false;
		if (draft.hasSelection()) return saveDraftFromSecondClick(editor);
		Vec3 eye = editor.getEyePosition();
		Vec3 look = editor.getLookAngle().normalize();
		// The starting alignment is cos 7.5 degrees, about 0.9914, so only edges within 7.5
		// degrees of the look direction can win.
		RegionEdge bestEdge = null; double bestSegmentFraction = 0D; double bestAlignment = Math.cos(Math.toRadians(7.5D)); double bestRayDistance = Double.MAX_VALUE;
		double visibleDistance = RegionSelectionRay.visibleDistance(editor);
		for (RegionEdge edge : boxEdges(draft.min(), draft.max())) {
			RaySegmentDistance distance = rayToSegmentDistance(eye, look, edge.start, edge.end);
			// Skips edges at or behind the eye, beyond the visible distance, or more than 1.5
			// blocks from the ray.
			if (distance.rayDistance <= 0D || distance.rayDistance > visibleDistance || distance.separationSquared > LOOK_SELECTION_DISTANCE_SQUARED) continue;
			// Cosine of the angle between the look direction and the line from the eye to the
			// edge's closest point; look is unit length, so rayDistance is in blocks. Example:
			// rayDistance 10 and separationSquared 1 give 10 / sqrt(101), about 0.995 or 5.7
			// degrees, which passes.
			double alignment = distance.rayDistance / Math.sqrt(distance.rayDistance * distance.rayDistance + distance.separationSquared);
			// Alignments equal within 1e-9 go to the nearer edge.
			if (alignment > bestAlignment || (Math.abs(alignment - bestAlignment) < 1.0E-9D && distance.rayDistance < bestRayDistance)) {
				bestEdge = edge; bestAlignment = alignment; bestRayDistance = distance.rayDistance; bestSegmentFraction = distance.segmentFraction;
			}
		}
		if (bestEdge == null) return false;
		selectHandle(draft, bestEdge, bestSegmentFraction, editor.blockPosition().below());
		suppressSameGestureSelection(editor);
		sendCornerInstructions(editor, draft); return true;
	}

	/**
	 * The delete hint appears only for drafts bound to a saved region, since requestDelete refuses
	 * unsaved drafts.
	 */
	private static void sendCornerInstructions(ServerPlayer editor, RadiusDraft draft) {
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal(draft.isEdgeSelected()
				? "Protection edge selected. Only that edge moves; its lengthwise axis stays fixed."
				: "Protection corner selected. The diagonal corner follows your position."));
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("Move to the desired endpoint, then right-click again to save and release it.").withStyle(net.minecraft.ChatFormatting.GRAY));
		if (draft.regionId() != null) {
			editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("To delete this region instead, run /world-protection delete before releasing it.").withStyle(net.minecraft.ChatFormatting.YELLOW));
		}
		sendCancelInstructions(editor);
	}

	/**
	 * Applies the player's position to the held handle and saves, then drops the draft and pending
	 * delete and ignores clicks for two more ticks, so the saving gesture does not start a new
	 * edit.
	 */
	private boolean saveDraftFromSecondClick(ServerPlayer editor) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		// While a delete is pending for this region, the click neither saves nor clears it; the
		// editor must confirm or cancel by command.
		if (draft != null && draft.regionId() != null && draft.regionId().equals(pendingDeletes.get(editor.getUUID()))) {
			editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("Deletion is pending for this yellow protection region.").withStyle(net.minecraft.ChatFormatting.YELLOW));
			editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("Run /world-protection delete again to confirm, or /world-protection cancel to keep it.").withStyle(net.minecraft.ChatFormatting.GRAY));
			return true;
		}
		ProtectionRegion region = commitEndpoint(editor);
		drafts.remove(editor.getUUID());
		pendingDeletes.remove(editor.getUUID());
		selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("Radius saved from [" + region.minX + ", " + region.minY + ", " + region.minZ + "] to [" + region.maxX + ", " + region.maxY + ", " + region.maxZ + "].").withStyle(net.minecraft.ChatFormatting.GREEN));
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("Edit released. Right-click another visible border to edit it.").withStyle(net.minecraft.ChatFormatting.GRAY));
		return true;
	}
	/**
	 * Public and static so other code can send the same two-line hint.
	 */
	public static void sendCancelInstructions(ServerPlayer editor) {
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("To release this edit without saving, run:").withStyle(net.minecraft.ChatFormatting.DARK_GRAY));
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("/world-protection cancel").withStyle(net.minecraft.ChatFormatting.LIGHT_PURPLE));
	}
	public synchronized RadiusDraft getDraft(ServerPlayer editor) { return drafts.get(editor.getUUID()); }
	public synchronized boolean hasDraft(UUID editor) { return drafts.containsKey(editor); }
	public synchronized boolean hasEditingMode(UUID editor) { return drafts.containsKey(editor); }
	/**
	 * True only when the draft belongs to the dimension the editor is in now.
	 */
	public synchronized boolean isEditingHere(ServerPlayer editor) { RadiusDraft draft = drafts.get(editor.getUUID()); return draft != null && draft.dimension.equals(editor.level().dimension().identifier().toString()); }
	/**
	 * Returns whether a draft existed; any pending delete is dropped either way and nothing is
	 * saved.
	 */
	public synchronized boolean cancelDraft(ServerPlayer editor) { boolean removedDraft = drafts.remove(editor.getUUID()) != null; pendingDeletes.remove(editor.getUUID()); return removedDraft; }

	/**
	 * Discards the draft and pending delete, with a message, when the draft was started in another
	 * dimension; no draft, or one in the current dimension, is left alone.
	 */
	public synchronized void validateEditorDimension(ServerPlayer editor) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null || draft.dimension.equals(editor.level().dimension().identifier().toString())) return;
		drafts.remove(editor.getUUID()); pendingDeletes.remove(editor.getUUID());
		editor.sendSystemMessage(net.minecraft.network.chat.Component.literal("World Protection edit cancelled because you changed dimensions.").withStyle(net.minecraft.ChatFormatting.YELLOW));
	}

	/**
	 * Clears every per-player map for the leaving player; saved regions are untouched.
	 */
	public synchronized void onPlayerDisconnect(UUID player) { drafts.remove(player); pendingDeletes.remove(player); personalVisualizations.remove(player); joinVisualizations.remove(player); lastSyncedProtection.remove(player); selectionSuppressedUntilTick.remove(player); }
	/**
	 * Requires gamemaster permission and the player's personal outline view in this dimension;
	 * forced or join views are not enough.
	 */
	public synchronized boolean canSelectVisibleRegion(ServerPlayer editor) { if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) return false; return hasPersonalVisualizationHere(editor); }
	public synchronized boolean hasPersonalVisualizationHere(ServerPlayer editor) { String dimension = editor.level().dimension().identifier().toString(); return personalVisualizations.getOrDefault(editor.getUUID(), Set.of()).contains(dimension); }
	/**
	 * Compares all 12 edges of every saved region in this dimension with the clicked block centre;
	 * the nearest must be within 2 blocks.
	 */
	private boolean beginVisibleRegionEdit(ServerPlayer editor, BlockPos clicked) {
		if (!canSelectVisibleRegion(editor)) {
			return false;
		}
		String dimension = editor.level().dimension().identifier().toString();
		Vec3 clickedPoint = Vec3.atCenterOf(clicked);
		ProtectionRegion bestRegion = null;
		RegionEdge bestEdge = null;
		double bestDistance = Double.MAX_VALUE;
		for (ProtectionRegion region : state.regions) {
			if (!region.dimension.equals(dimension)) continue;
			for (RegionEdge edge : regionEdges(region)) {
				// Strict < keeps the first edge found on exact ties, so earlier regions in the
				// list win them.
				double distance = pointToSegmentDistanceSquared(clickedPoint, edge.start, edge.end);
				if (distance < bestDistance) {
					bestDistance = distance; bestRegion = region; bestEdge = edge;
				}
			}
		}
		if (bestRegion == null || bestEdge == null || bestDistance > BLOCK_SELECTION_DISTANCE_SQUARED) return false;
		startRegionEdit(editor, bestRegion, bestEdge, segmentFraction(clickedPoint, bestEdge.start, bestEdge.end));
		return true;
	}

	/**
	 * Look-based counterpart: the saved region edge best aligned with the look ray within 7.5
	 * degrees, the nearer one on ties.
	 */
	private boolean beginVisibleRegionEditFromLook(ServerPlayer editor) {
		if (!canSelectVisibleRegion(editor)) return false;
		String dimension = editor.level().dimension().identifier().toString(); Vec3 eye = editor.getEyePosition(); Vec3 look = editor.getLookAngle().normalize();
		ProtectionRegion bestRegion = null; RegionEdge bestEdge = null; double bestSegmentFraction = 0D;
		double bestAlignment = Math.cos(Math.toRadians(7.5D)); double bestRayDistance = Double.MAX_VALUE; double visibleDistance = RegionSelectionRay.visibleDistance(editor);
		for (ProtectionRegion region : state.regions) {
			if (!region.dimension.equals(dimension)) continue;
			for (RegionEdge edge : regionEdges(region)) {
				RaySegmentDistance distance = rayToSegmentDistance(eye, look, edge.start, edge.end);
				if (distance.rayDistance <= 0D || distance.rayDistance > visibleDistance || distance.separationSquared > LOOK_SELECTION_DISTANCE_SQUARED) continue;
				double alignment = distance.rayDistance / Math.sqrt(distance.rayDistance * distance.rayDistance + distance.separationSquared);
				if (alignment > bestAlignment || (Math.abs(alignment - bestAlignment) < 1.0E-9D && distance.rayDistance < bestRayDistance)) {
					bestRegion = region; bestEdge = edge; bestAlignment = alignment; bestRayDistance = distance.rayDistance; bestSegmentFraction = distance.segmentFraction;
				}
			}
		}
		if (bestRegion == null || bestEdge == null) return false;
		startRegionEdit(editor, bestRegion, bestEdge, bestSegmentFraction); return true;
	}

	/**
	 * Builds a draft bound to the saved region, takes the picked handle, and suppresses the rest
	 * of this click gesture before telling the editor what was selected.
	 */
	private void startRegionEdit(ServerPlayer editor, ProtectionRegion region, RegionEdge edge, double fraction) {
		RadiusDraft draft = new RadiusDraft(region); selectHandle(draft, edge, fraction, editor.blockPosition().below()); drafts.put(editor.getUUID(), draft); suppressSameGestureSelection(editor); pendingDeletes.remove(editor.getUUID());
		MelvaDor.activateEditor(editor, RegionEditorMode.Type.WORLD_PROTECTION);
		sendCornerInstructions(editor, draft);
	}

	/**
	 * Two-step delete: the first call marks the selected region and returns null; a second call
	 * for the same region removes it, records history and ends the edit. Needs a draft with a held
	 * handle bound to a saved region, else IllegalStateException.
	 */
	public synchronized ProtectionRegion requestDelete(ServerPlayer editor) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null || !draft.hasSelection() || draft.regionId() == null) {
			throw new IllegalStateException("First use /world-protection visualize, then right-click the border you want to delete.");
		}
		String pendingRegion = pendingDeletes.get(editor.getUUID());
		// A region other than the one pending restarts the confirmation.
		if (!draft.regionId().equals(pendingRegion)) {
			pendingDeletes.put(editor.getUUID(), draft.regionId());
			return null;
		}
		for (int i = 0; i < state.regions.size(); i++) {
			ProtectionRegion region = state.regions.get(i);
			if (draft.regionId().equals(region.id)) {
				StateSnapshot before = state.snapshot();
				ProtectionRegion removed = state.regions.remove(i);
				record(before, state.snapshot(), "Deleted protection radius");
				drafts.remove(editor.getUUID());
				pendingDeletes.remove(editor.getUUID());
				return removed;
			}
		}
		// The bound id is no longer in the list, so the stale draft is dropped before reporting.
		drafts.remove(editor.getUUID());
		pendingDeletes.remove(editor.getUUID());
		throw new IllegalStateException("That protection region no longer exists.");
	}

	/**
	 * Region bounds are inclusive block coordinates; boxEdges adds 1 on the max side.
	 */
	private static List<RegionEdge> regionEdges(ProtectionRegion region) {
		return boxEdges(new BlockPos(region.minX, region.minY, region.minZ), new BlockPos(region.maxX, region.maxY, region.maxZ));
	}

	/**
	 * Corner index bits: bit 0 picks max x, bit 1 max y, bit 2 max z, with max sides plus 1 so the
	 * box wraps whole blocks. Example: min (0,0,0) and max (2,0,0) give corner 0 at (0,0,0) and
	 * corner 1 at (3,0,0).
	 */
	private static List<RegionEdge> boxEdges(BlockPos min, BlockPos max) {
		Vec3[] corners = new Vec3[8];
		for (int i = 0; i < corners.length; i++) {
			corners[i] = new Vec3((i & 1) == 0 ? min.getX() : max.getX() + 1.0D, (i & 2) == 0 ? min.getY() : max.getY() + 1.0D, (i & 4) == 0 ? min.getZ() : max.getZ() + 1.0D);
		}
		List<RegionEdge> edges = new ArrayList<>(12);
		// For each axis bit, every corner lacking that bit pairs with the corner that has it: 4
		// edges per axis, 12 in all, x edges first.
		for (int varyingBit : new int[] { 1, 2, 4 }) for (int corner = 0; corner < 8; corner++) if ((corner & varyingBit) == 0) edges.add(new RegionEdge(corners[corner], corners[corner | varyingBit], corner, corner | varyingBit));
		return edges;
	}

	/**
	 * Returns null only for an empty list; ties keep the earlier edge.
	 */
	private static RegionEdge nearestEdge(List<RegionEdge> edges, Vec3 point) {
		RegionEdge best = null; double bestDistance = Double.MAX_VALUE;
		for (RegionEdge edge : edges) {
			double distance = pointToSegmentDistanceSquared(point, edge.start, edge.end);
			if (distance < bestDistance) { bestDistance = distance; best = edge; }
		}
		return best;
	}

	/**
	 * The edge's corner indexes, click fraction and length go to the draft, with the anchor as the
	 * reference block for later movement.
	 */
	private static void selectHandle(RadiusDraft draft, RegionEdge edge, double fraction, BlockPos playerAnchor) {
		draft.selectBorder(edge.startCorner, edge.endCorner, fraction, edge.start.distanceTo(edge.end), playerAnchor);
	}

	/**
	 * Projection of the point onto the segment, clamped to 0..1; a zero-length segment yields 0.
	 * Example: start (0,0,0), end (10,0,0) and point (4,3,0) give 0.4.
	 */
	private static double segmentFraction(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start);
		double lengthSquared = segment.lengthSqr();
		if (lengthSquared == 0.0D) return 0.0D;
		return Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSquared));
	}

	/**
	 * Squared distance to the closest point on the segment; in the example above that point is
	 * (4,0,0) and the result is 9.
	 */
	private static double pointToSegmentDistanceSquared(Vec3 point, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start); double lengthSquared = segment.lengthSqr();
		if (lengthSquared == 0.0D) return point.distanceToSqr(start);
		double fraction = segmentFraction(point, start, end);
		return point.distanceToSqr(start.add(segment.scale(fraction)));
	}

	/**
	 * Clicks are ignored through the current tick and the next two; see selectionSuppressed.
	 */
	private void suppressSameGestureSelection(ServerPlayer editor) {
		selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
	}

	/**
	 * Closest points between the ray origin + t·direction with t at least 0 and the segment start
	 * + s·(end - start) with s in 0..1; returns t, s and the squared gap between the two points.
	 */
	private static RaySegmentDistance rayToSegmentDistance(Vec3 origin, Vec3 direction, Vec3 start, Vec3 end) {
		Vec3 segment = end.subtract(start); Vec3 offset = origin.subtract(start);
		double directionLengthSquared = direction.lengthSqr(); double directionDotSegment = direction.dot(segment);
		double segmentLengthSquared = segment.lengthSqr(); double directionDotOffset = direction.dot(offset); double segmentDotOffset = segment.dot(offset);
		// Near zero when ray and segment are parallel; that case is handled apart so it is never
		// divided by.
		double denominator = directionLengthSquared * segmentLengthSquared - directionDotSegment * directionDotSegment;
		double rayDistance; double segmentFraction;
		// A point-like segment: t is that point's projection onto the ray, not below 0.
		if (segmentLengthSquared == 0.0D) { segmentFraction = 0.0D; rayDistance = Math.max(0.0D, -directionDotOffset / directionLengthSquared); }
		else if (Math.abs(denominator) < 1.0E-9D) {
			// Parallel case: project the origin onto the segment, then measure how far along the
			// ray that point lies.
			segmentFraction = Math.max(0.0D, Math.min(1.0D, segmentDotOffset / segmentLengthSquared));
			Vec3 target = start.add(segment.scale(segmentFraction));
			rayDistance = Math.max(0.0D, target.subtract(origin).dot(direction) / directionLengthSquared);
		} else {
			// Unclamped closest-point solution for the two infinite lines.
			rayDistance = (directionDotSegment * segmentDotOffset - segmentLengthSquared * directionDotOffset) / denominator;
			segmentFraction = (directionLengthSquared * segmentDotOffset - directionDotSegment * directionDotOffset) / denominator;
			// If s falls off either end, snap to that endpoint and reproject it onto the ray; if
			// instead t is negative, the ray's closest point is its origin and s is recomputed for
			// it.
			if (segmentFraction < 0.0D) { segmentFraction = 0.0D; rayDistance = Math.max(0.0D, -directionDotOffset / directionLengthSquared); }
			else if (segmentFraction > 1.0D) { segmentFraction = 1.0D; Vec3 endpointOffset = origin.subtract(end); rayDistance = Math.max(0.0D, -direction.dot(endpointOffset) / directionLengthSquared); }
			else if (rayDistance < 0.0D) { rayDistance = 0.0D; segmentFraction = Math.max(0.0D, Math.min(1.0D, segmentDotOffset / segmentLengthSquared)); }
		}
		// The separation is measured between the final clamped points.
		Vec3 rayPoint = origin.add(direction.scale(rayDistance)); Vec3 segmentPoint = start.add(segment.scale(segmentFraction));
		return new RaySegmentDistance(rayDistance, segmentFraction, rayPoint.distanceToSqr(segmentPoint));
	}
	/**
	 * Toggles the current dimension in the viewer's personal outline set and returns the new
	 * state. Turning it off also ends any draft, pending delete and editor mode; turning it on
	 * enables editor mode only for gamemasters.
	 */
	public synchronized boolean togglePersonalVisualization(ServerPlayer viewer) {
		String dimension = viewer.level().dimension().identifier().toString();
		Set<String> dimensions = personalVisualizations.computeIfAbsent(viewer.getUUID(), ignored -> new HashSet<>());
		// add returns false when the dimension was already present, meaning this call turns the
		// view off.
		boolean enabled = dimensions.add(dimension);
		if (!enabled) dimensions.remove(dimension);
		if (!enabled) { drafts.remove(viewer.getUUID()); pendingDeletes.remove(viewer.getUUID()); RegionEditorMode.clear(viewer.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION); }
		// Empty sets are removed, so the map holds only players with some view on.
		if (dimensions.isEmpty()) personalVisualizations.remove(viewer.getUUID());
		if (enabled && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(viewer.createCommandSourceStack())) MelvaDor.activateEditor(viewer, RegionEditorMode.Type.WORLD_PROTECTION);
		return enabled;
	}
	/**
	 * Stored as a key only while enabled, so isForcedVisualization defaults to false after
	 * disabling. Recorded in history and saved.
	 */
	public synchronized void setForcedVisualization(String dimension, boolean enabled) { StateSnapshot before = state.snapshot(); if (enabled) state.forcedVisualizationByDimension.put(dimension, true); else state.forcedVisualizationByDimension.remove(dimension); record(before, state.snapshot(), (enabled ? "Enabled" : "Disabled") + " forced radius visualization in " + dimension); }
	public synchronized boolean isForcedVisualization(String dimension) { return state.forcedVisualizationByDimension.getOrDefault(dimension, false); }
	/**
	 * Stores false explicitly, because onPlayerJoin treats a missing entry as enabled.
	 */
	public synchronized void setJoinVisualization(String dimension, boolean enabled) { StateSnapshot before = state.snapshot(); state.joinVisualizationByDimension.put(dimension, enabled); record(before, state.snapshot(), (enabled ? "Enabled" : "Disabled") + " join radius visualization in " + dimension); }
	/**
	 * Grants a 200-tick preview, about ten seconds at 20 ticks per second, shown only while the
	 * player stays in the join dimension.
	 */
	public synchronized void onPlayerJoin(ServerPlayer player) { String dimension = player.level().dimension().identifier().toString(); if (state.joinVisualizationByDimension.getOrDefault(dimension, true)) joinVisualizations.put(player.getUUID(), new JoinPreview(dimension, server.getTickCount() + 200L)); }
	public synchronized int regionCount(String dimension) {
		return (int) state.regions.stream().filter(region -> region.dimension.equals(dimension)).count();
	}
	/**
	 * Listings carry copies of the player sets, so callers cannot change saved regions through
	 * them.
	 */
	public synchronized List<RegionListing> regionListings(String dimension) {
		return state.regions.stream().filter(region -> region.dimension.equals(dimension)).map(region -> new RegionListing(region.protectionEnabled, region.username, Set.copyOf(region.includedPlayers), Set.copyOf(region.excludedPlayers), new BlockPos(region.minX, region.minY, region.minZ), new BlockPos(region.maxX, region.maxY, region.maxZ))).toList();
	}
	/**
	 * Saves the region at the position the held handle has moved to; the draft itself stays.
	 */
	public synchronized ProtectionRegion commitEndpoint(ServerPlayer editor) {
		return persistDraft(editor, true, null);
	}

	/**
	 * Saves the draft's settings at its current bounds, dropping any held movement, and ends the
	 * edit; returns null without a draft.
	 */
	public synchronized ProtectionRegion saveUnmovedAndRelease(ServerPlayer editor) {
		return saveUnmovedAndRelease(editor, "Saved protection radius settings without moving it");
	}

	private ProtectionRegion saveUnmovedAndRelease(ServerPlayer editor, String description) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null) return null;
		ProtectionRegion region = persistDraft(editor, false, description);
		drafts.remove(editor.getUUID()); pendingDeletes.remove(editor.getUUID());
		// Same two-tick click suppression as the second-click save.
		selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
		return region;
	}

	/**
	 * Turns a draft into a saved region after checking, in order, that a draft exists, that a
	 * handle is held when moving, and that the editor is in the draft's dimension; each failure
	 * throws IllegalStateException with a message for the player.
	 */
	private ProtectionRegion persistDraft(ServerPlayer editor, boolean applyMovement, String description) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null) throw new IllegalStateException("You are not in Radius Mode.");
		if (applyMovement && !draft.hasSelection()) throw new IllegalStateException("Right-click one of the visible corners first.");
		if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) throw new IllegalStateException("Return to the dimension where Radius Mode was started.");
		// Moving resolves the handle against the block below the player; otherwise the held handle
		// is released and the bounds stay.
		if (applyMovement) draft.moveSelectedWithPlayer(editor.blockPosition().below()); else draft.releaseSelection();
		ProtectionRegion region = new ProtectionRegion(draft.dimension, draft.username, draft.protectionEnabled, draft.min(), draft.max());
		region.includedPlayers.addAll(draft.includedPlayers()); region.excludedPlayers.addAll(draft.excludedPlayers());
		StateSnapshot before = state.snapshot(); boolean updated = false;
		// An existing region is replaced at its own index, keeping its place in isProtected's
		// last-to-first order.
		if (draft.regionId() != null) for (int i = 0; i < state.regions.size(); i++) if (draft.regionId().equals(state.regions.get(i).id)) { region.id = draft.regionId(); state.regions.set(i, region); updated = true; break; }
		// If the bound region is gone it is appended under the same id; a new region keeps its own
		// id and the draft is bound to it, so later saves replace instead of adding.
		if (!updated) { if (draft.regionId() != null) region.id = draft.regionId(); state.regions.add(region); draft.bindRegion(region.id); }
		// Default description: "Updated protection radius" for a replacement, else "Enabled" or
		// "Disabled protection radius" by the region's flag.
		record(before, state.snapshot(), description != null ? description : (updated ? "Updated" : region.protectionEnabled ? "Enabled" : "Disabled") + " protection radius"); return region;
	}

	/**
	 * Uses the held draft, or else the smallest saved region around the editor, applies include or
	 * exclude, then saves without movement and ends the edit. Returns whether the draft reported a
	 * change; the save happens either way.
	 */
	public synchronized boolean updateSelectedAccess(ServerPlayer editor, String username, boolean include) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null) draft = selectContainingRegion(editor);
		boolean changed = include ? draft.include(username) : draft.exclude(username);
		saveUnmovedAndRelease(editor, include ? "Included player in protection radius" : "Excluded player from protection radius");
		return changed;
	}

	/**
	 * Chooses the smallest region in this dimension containing the player's block and opens a
	 * draft bound to it. Volumes use long so large boxes cannot overflow int; for example bounds
	 * 0..9, 0..4, 0..9 give 10·5·10 = 500. Scanning from the end with strict < lets the later
	 * region win equal volumes.
	 */
	private RadiusDraft selectContainingRegion(ServerPlayer editor) {
		String dimension = editor.level().dimension().identifier().toString();
		BlockPos position = editor.blockPosition();
		ProtectionRegion selected = null;
		long smallestVolume = Long.MAX_VALUE;
		for (int i = state.regions.size() - 1; i >= 0; i--) {
			ProtectionRegion region = state.regions.get(i);
			if (!region.contains(dimension, position)) continue;
			long volume = ((long) region.maxX - region.minX + 1L) * ((long) region.maxY - region.minY + 1L) * ((long) region.maxZ - region.minZ + 1L);
			if (volume < smallestVolume) { selected = region; smallestVolume = volume; }
		}
		if (selected == null) throw new IllegalStateException("Stand inside a saved protection region, or visualize and right-click the region you want to change.");
		RadiusDraft draft = new RadiusDraft(selected);
		drafts.put(editor.getUUID(), draft);
		pendingDeletes.remove(editor.getUUID());
		return draft;
	}

	/**
	 * Reads the bound draft's user, player lists and bounds; unsaved drafts are rejected.
	 */
	public synchronized RegionAccess selectedAccess(ServerPlayer editor) {
		RadiusDraft draft = drafts.get(editor.getUUID());
		if (draft == null || draft.regionId() == null) throw new IllegalStateException("First visualize and right-click a saved protection region.");
		return new RegionAccess(draft.username, draft.includedPlayers(), draft.excludedPlayers(), draft.min(), draft.max());
	}
	/**
	 * Pops the latest entry, restores its before snapshot, moves it to redo and saves, returning
	 * its description or null when empty. Drafts and pending deletes are dropped, as they may
	 * refer to regions the restore removed or reshaped.
	 */
	public synchronized String undo() { if (state.undo.isEmpty()) return null; HistoryEntry entry = state.undo.remove(state.undo.size() - 1); entry.before.applyTo(state); state.redo.add(entry); drafts.clear(); pendingDeletes.clear(); save(); return entry.description; }
	/**
	 * Mirror of undo using the after snapshot.
	 */
	public synchronized String redo() { if (state.redo.isEmpty()) return null; HistoryEntry entry = state.redo.remove(state.redo.size() - 1); entry.after.applyTo(state); state.undo.add(entry); drafts.clear(); pendingDeletes.clear(); save(); return entry.description; }

	/**
	 * Any new edit clears redo, so redo only follows a run of undos.
	 */
	private void record(StateSnapshot before, StateSnapshot after, String description) {
		state.undo.add(new HistoryEntry(before, after, description));
		while (state.undo.size() > MAX_HISTORY) {
			state.undo.remove(0);
		}
		state.redo.clear();
		save();
	}

	/**
	 * Runs every 5th tick. Shared state is copied under the lock, particles are sent without
	 * holding it, and a second locked block prunes offline players and expired join previews.
	 */
	public void tick(MinecraftServer minecraftServer) {
		if (minecraftServer.getTickCount() % 5 != 0) return;
		Map<UUID, RadiusDraft> visible;
		List<ProtectionRegion> savedRegions;
		Map<String, Boolean> forcedVisualizations;
		Map<UUID, Set<String>> personal;
		Map<UUID, JoinPreview> joinPreviews;
		Map<UUID, String> deleteConfirmations;
		synchronized (this) {
			visible = new HashMap<>(drafts);
			// Copied regions give the drawing loop a fixed list even if an edit lands during it.
			savedRegions = state.regions.stream().map(ProtectionRegion::copy).toList();
			forcedVisualizations = new HashMap<>(state.forcedVisualizationByDimension);
			personal = new HashMap<>();
			personalVisualizations.forEach((uuid, dimensions) -> personal.put(uuid, new HashSet<>(dimensions)));
			joinPreviews = new HashMap<>(joinVisualizations);
			deleteConfirmations = new HashMap<>(pendingDeletes);
		}
		for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
			String dimension = player.level().dimension().identifier().toString();
			JoinPreview joinPreview = joinPreviews.get(player.getUUID());
			// A join preview shows only in the dimension joined and only before its expiry tick.
			boolean showOnJoin = joinPreview != null && joinPreview.dimension.equals(dimension) && minecraftServer.getTickCount() < joinPreview.untilTick;
			boolean show = forcedVisualizations.getOrDefault(dimension, false)
					|| personal.getOrDefault(player.getUUID(), Set.of()).contains(dimension)
					|| showOnJoin;
			if (!show) continue;
			RadiusDraft draft = visible.get(player.getUUID());
			for (ProtectionRegion region : savedRegions) {
				// The player's own edited region is skipped here because drawDraft shows its live
				// bounds instead.
				if ((draft != null && region.id.equals(draft.regionId())) || !region.dimension.equals(dimension)) continue;
				drawRegion(player, region);
			}
		}
		// Drafts are drawn for their editors whether or not any view is on, but only in the
		// draft's dimension.
		for (Map.Entry<UUID, RadiusDraft> entry : visible.entrySet()) {
			ServerPlayer player = minecraftServer.getPlayerList().getPlayer(entry.getKey());
			if (player == null) continue;
			RadiusDraft draft = entry.getValue();
			if (!draft.dimension.equals(player.level().dimension().identifier().toString())) continue;
			// A draft whose region awaits delete confirmation is drawn in the selected style.
			drawDraft(player, draft, draft.regionId() != null && draft.regionId().equals(deleteConfirmations.get(player.getUUID())));
		}
		synchronized (this) {
			personalVisualizations.keySet().removeIf(uuid -> minecraftServer.getPlayerList().getPlayer(uuid) == null);
			joinVisualizations.entrySet().removeIf(entry -> minecraftServer.getPlayerList().getPlayer(entry.getKey()) == null || minecraftServer.getTickCount() >= entry.getValue().untilTick);
		}
	}

	/**
	 * Sends each client that can receive the payload its protected and editing flags only when the
	 * pair differs from the last sent, then forgets players who left.
	 */
	public void syncClients(MinecraftServer minecraftServer) {
		for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
			if (!net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.canSend(player, ProtectionStatePayload.ID)) continue;
			boolean protectedNow = isProtected(player);
			boolean radiusEditing = MelvaDor.hasClientRegionInteraction(player);
			String current = protectedNow + ":" + radiusEditing;
			// put returns the old value, so one call stores and fetches; a first-seen player gets
			// null and is always sent.
			String previous = lastSyncedProtection.put(player.getUUID(), current);
			if (!current.equals(previous)) {
				net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player, new ProtectionStatePayload(protectedNow, radiusEditing));
			}
		}
		lastSyncedProtection.keySet().removeIf(uuid -> minecraftServer.getPlayerList().getPlayer(uuid) == null);
	}

	/**
	 * Resets per-session maps only; load handles the persisted state.
	 */
	private void clearTransientState() {
		drafts.clear(); pendingDeletes.clear(); personalVisualizations.clear(); joinVisualizations.clear(); lastSyncedProtection.clear(); selectionSuppressedUntilTick.clear();
	}

	/**
	 * True while the tick count is at or below the stored tick; the first later check removes the
	 * entry. Example: suppressing at tick 100 stores 102, so clicks at 100, 101 and 102 are
	 * swallowed and 103 passes.
	 */
	private boolean selectionSuppressed(ServerPlayer editor) {
		Long until = selectionSuppressedUntilTick.get(editor.getUUID());
		if (until == null) return false;
		if (server.getTickCount() <= until) return true;
		selectionSuppressedUntilTick.remove(editor.getUUID());
		return false;
	}

	/**
	 * Draws the draft's current box, a preview box the draft computes from the block below the
	 * editor while a handle is held, and clusters at all 8 corners: 12 particles for the selected
	 * corner, 4 for the rest. Corner indexes follow boxEdges' bit layout.
	 */
	private static void drawDraft(ServerPlayer player, RadiusDraft draft, boolean pendingDelete) {
		ServerLevel level = player.level();
		// A pending delete overrides the protected or normal style.
		DustParticleOptions line = pendingDelete ? SELECTED : draft.protectionEnabled ? PROTECTED_LINE : NORMAL_LINE;
		BlockPos min = draft.min(); BlockPos max = draft.max();
		drawBox(player, level, min, max, line);
		if (draft.hasSelection()) {
			CuboidEditHandle.Bounds preview = draft.previewForPlayer(player.blockPosition().below());
			drawBox(player, level, preview.min(), preview.max(), PREVIEW_LINE);
		}
		for (int i = 0; i < 8; i++) {
			DustParticleOptions particle = i == draft.selectedCorner() ? SELECTED : line;
			double x = ((i & 1) == 0 ? min.getX() : max.getX() + 1.0D);
			double y = ((i & 2) == 0 ? min.getY() : max.getY() + 1.0D);
			double z = ((i & 4) == 0 ? min.getZ() : max.getZ() + 1.0D);
			level.sendParticles(player, particle, true, false, x, y, z, i == draft.selectedCorner() ? 12 : 4, 0.18D, 0.18D, 0.18D, 0.0D);
		}
	}

	/**
	 * Saved regions use the style for their protection flag.
	 */
	private static void drawRegion(ServerPlayer player, ProtectionRegion region) {
		DustParticleOptions line = region.protectionEnabled ? PROTECTED_LINE : NORMAL_LINE;
		drawBox(player, player.level(), new BlockPos(region.minX, region.minY, region.minZ), new BlockPos(region.maxX, region.maxY, region.maxZ), line);
	}

	/**
	 * Draws the 12 edges of a box covering whole blocks from min to max inclusive, one particle
	 * per step.
	 */
	private static void drawBox(ServerPlayer player, ServerLevel level, BlockPos min, BlockPos max, DustParticleOptions line) {
		double minX = min.getX();
		double minY = min.getY();
		double minZ = min.getZ();
		double maxX = max.getX() + 1.0D;
		double maxY = max.getY() + 1.0D;
		double maxZ = max.getZ() + 1.0D;
		double longestEdge = Math.max(Math.max(maxX - minX, maxY - minY), maxZ - minZ);
		// At least a quarter block, growing so the longest edge gets about 48 intervals. Example:
		// a 1-block box uses 0.25, giving 5 points per edge; a 96-block edge uses 2.0.
		double step = Math.max(0.25D, longestEdge / 48.0D);
		for (int edge = 0; edge < 12; edge++) {
			// Edges 0 to 3 run along x, 4 to 7 along y, 8 to 11 along z.
			int varyingAxis = edge / 4;
			// The two bits choose min or max on the other two axes, the low bit for the first of
			// them and the high bit for the second.
			int fixedBits = edge % 4;
			double length = switch (varyingAxis) {
				case 0 -> maxX - minX;
				case 1 -> maxY - minY;
				default -> maxZ - minZ;
			};
			// Stepping can stop short of the far end; the block after the loop adds that endpoint.
			for (double offset = 0.0D; offset <= length; offset += step) {
				double clampedOffset = Math.min(offset, length);
				double x = varyingAxis == 0
						? minX + clampedOffset
						: (fixedBits & 1) == 0 ? minX : maxX;
				double y = varyingAxis == 1
						? minY + clampedOffset
						: (fixedBits & (varyingAxis == 0 ? 1 : 2)) == 0 ? minY : maxY;
				double z = varyingAxis == 2
						? minZ + clampedOffset
						: (fixedBits & 2) == 0 ? minZ : maxZ;
				level.sendParticles(player, line, true, false, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
			// Runs whenever the length is not an exact multiple of the step, placing one particle
			// at the edge's max end.
			if (length % step != 0.0D) {
				double x = varyingAxis == 0
						? maxX
						: (fixedBits & 1) == 0 ? minX : maxX;
				double y = varyingAxis == 1
						? maxY
						: (fixedBits & (varyingAxis == 0 ? 1 : 2)) == 0
						? minY
						: maxY;
				double z = varyingAxis == 2
						? maxZ
						: (fixedBits & 2) == 0 ? minZ : maxZ;
				level.sendParticles(player, line, true, false, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
			}
		}
	}

	/**
	 * Locale.ROOT keeps lowercasing independent of the server's locale; null passes through for
	 * global rules.
	 */
	private static String normalize(String username) { return username == null ? null : username.toLowerCase(Locale.ROOT); }
	/**
	 * The persisted document, read and written whole by Gson; undo and redo history live here, so
	 * they survive restarts.
	 */
	private static final class State {
		Map<String, BaseRules> baseRulesByDimension = new HashMap<>();
		List<ProtectionRegion> regions = new ArrayList<>();
		Map<String, Boolean> forcedVisualizationByDimension = new HashMap<>();
		Map<String, Boolean> joinVisualizationByDimension = new HashMap<>();
		List<HistoryEntry> undo = new ArrayList<>();
		List<HistoryEntry> redo = new ArrayList<>();
		/**
		 * Replaces collections Gson left null when the JSON omits a field and lets each rule set
		 * and region repair itself; returns this for chaining.
		 */
		State sanitize() {
			if (baseRulesByDimension == null) {
				baseRulesByDimension = new HashMap<>();
			}
			baseRulesByDimension.values().forEach(BaseRules::sanitize);
			if (regions == null) {
				regions = new ArrayList<>();
			}
			regions.forEach(ProtectionRegion::ensureId);
			if (forcedVisualizationByDimension == null) {
				forcedVisualizationByDimension = new HashMap<>();
			}
			if (joinVisualizationByDimension == null) {
				joinVisualizationByDimension = new HashMap<>();
			}
			if (undo == null) {
				undo = new ArrayList<>();
			}
			if (redo == null) {
				redo = new ArrayList<>();
			}
			return this;
		}
		/**
		 * Deep copy of the undoable parts; the history lists are not included.
		 */
		StateSnapshot snapshot() { return new StateSnapshot(baseRulesByDimension, regions, forcedVisualizationByDimension, joinVisualizationByDimension); }
	}
	/**
	 * One dimension's fallback rules: entries in userRules, keyed by lowercased name, override
	 * globalProtectionEnabled.
	 */
	private static final class BaseRules {
		boolean globalProtectionEnabled;
		Map<String, Boolean> userRules = new HashMap<>();
		BaseRules sanitize() {
			if (userRules == null) {
				userRules = new HashMap<>();
			}
			return this;
		}
		/**
		 * Copies the user map so a snapshot never shares it with live state.
		 */
		BaseRules copy() { BaseRules copy = new BaseRules(); copy.globalProtectionEnabled = globalProtectionEnabled; copy.userRules = new HashMap<>(userRules); return copy; }
	}
	/**
	 * Deep-copied rules, regions and visualization flags forming one half of a history entry; Gson
	 * can use the no-argument constructor when reading history back.
	 */
	private static final class StateSnapshot {
		Map<String, BaseRules> baseRulesByDimension; List<ProtectionRegion> regions; Map<String, Boolean> forcedVisualizationByDimension; Map<String, Boolean> joinVisualizationByDimension; StateSnapshot() { }
		StateSnapshot(Map<String, BaseRules> baseRulesByDimension, List<ProtectionRegion> regions, Map<String, Boolean> forcedVisualizationByDimension, Map<String, Boolean> joinVisualizationByDimension) { this.baseRulesByDimension = copyBaseRules(baseRulesByDimension); this.regions = regions.stream().map(ProtectionRegion::copy).toList(); this.forcedVisualizationByDimension = new HashMap<>(forcedVisualizationByDimension); this.joinVisualizationByDimension = new HashMap<>(joinVisualizationByDimension); }
		/**
		 * Installs fresh copies, so the snapshot stays reusable across repeated undo and redo.
		 * Null visualization maps, as in a snapshot read from JSON without them, become empty.
		 */
		void applyTo(State state) { state.baseRulesByDimension = copyBaseRules(baseRulesByDimension); state.regions = regions.stream().map(ProtectionRegion::copy).collect(Collectors.toCollection(ArrayList::new)); state.forcedVisualizationByDimension = forcedVisualizationByDimension == null ? new HashMap<>() : new HashMap<>(forcedVisualizationByDimension); state.joinVisualizationByDimension = joinVisualizationByDimension == null ? new HashMap<>() : new HashMap<>(joinVisualizationByDimension); }
		private static Map<String, BaseRules> copyBaseRules(Map<String, BaseRules> input) { Map<String, BaseRules> copy = new HashMap<>(); input.forEach((dimension, rules) -> copy.put(dimension, rules.copy())); return copy; }
	}
	/**
	 * One undoable change: the state before, the state after, and the description undo and redo
	 * return.
	 */
	private static final class HistoryEntry {
		StateSnapshot before; StateSnapshot after; String description; HistoryEntry() { }
		HistoryEntry(StateSnapshot before, StateSnapshot after, String description) { this.before = before; this.after = after; this.description = description; }
	}
	/**
	 * Read-only view of a selected region's access lists; global() is true when the region has no
	 * primary user.
	 */
	public record RegionAccess(String primaryUsername, Set<String> includedPlayers, Set<String> excludedPlayers, BlockPos min, BlockPos max) { public boolean global() { return primaryUsername == null; } }
	public record RegionListing(boolean protectionEnabled, String primaryUsername, Set<String> includedPlayers, Set<String> excludedPlayers,
			BlockPos min, BlockPos max) { public boolean global() { return primaryUsername == null; } }
	private record JoinPreview(String dimension, long untilTick) { }
	/**
	 * Corner indexes follow boxEdges' bit layout.
	 */
	private record RegionEdge(Vec3 start, Vec3 end, int startCorner, int endCorner) { }
	/**
	 * rayDistance is in units of the direction's length, segmentFraction runs 0..1, and
	 * separationSquared is between the two closest points.
	 */
	private record RaySegmentDistance(double rayDistance, double segmentFraction, double separationSquared) { }
}
