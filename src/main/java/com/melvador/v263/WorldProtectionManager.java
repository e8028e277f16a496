/*
 * Stores world protection rules for each dimension and answers whether a player at a block is
 * protected. Each dimension has base rules (a global flag plus per-player overrides) and there is
 * an ordered list of cuboid regions, all persisted as pretty-printed JSON together with undo/redo
 * history. isProtected checks regions from last to first, and the first region that decides wins;
 * if none decides, the dimension's base rules apply. Gamemasters edit regions through per-player
 * drafts: a right-click on a block, or a look ray, selects a border of a visible box, and a second
 * click saves that border at the player's feet. tick draws particle boxes every fifth tick, and
 * syncClients pushes a payload to a client only when its protected or editing flags change.
 */
package com.melvador.v263;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvador.v263.network.ProtectionStatePayload;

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

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * Mutable state is guarded by the instance monitor: public methods are synchronized, and tick
 * takes the lock only while it copies state and while it prunes the per-player maps.
 */
public final class WorldProtectionManager {
    /**
     * Serializes the whole State, including both history lists, so every snapshot stored for undo
     * and redo is written to disk as well.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Used for saved regions and drafts whose protection flag is off.
     */
    static final DustParticleOptions NORMAL_LINE = new DustParticleOptions(0x34A8FF, 1.0F);
    /**
     * Used for saved regions and drafts whose protection flag is on.
     */
    private static final DustParticleOptions PROTECTED_LINE = new DustParticleOptions(0xFF3B30, 1.15F);
    /**
     * Draws the box a selected draft would become if the border moved to the player's current
     * block.
     */
    static final DustParticleOptions PREVIEW_LINE = new DustParticleOptions(0xAF52DE, 1.15F);
    /**
     * Marks the selected corner and also colours a whole draft whose region is waiting for delete
     * confirmation.
     */
    static final DustParticleOptions SELECTED = new DustParticleOptions(0xFFD60A, 1.5F);
    /**
     * record drops the oldest undo entries once the list grows past this count, so at most 100
     * steps can be undone.
     */
    private static final int MAX_HISTORY = 100;
    /**
     * Maximum squared distance between a clicked block center and a border edge
     * for the click to select that edge.
     */
    private static final double BLOCK_SELECTION_DISTANCE_SQUARED = 4.0D;
    /**
     * Looking at a visible protection border has no exact block-center click, but
     * it still needs a small tolerance between the look ray and the edge.
     */
    static final double LOOK_SELECTION_DISTANCE_SQUARED = 2.25D;

    /**
     * Set by load and used for tick counts in suppression and join previews, so load must run
     * before any editing call.
     */
    private MinecraftServer server;
    /**
     * Null means writing is disabled: save returns at once, which happens after a failed load
     * whose file could not be moved aside.
     */
    private Path dataFile;
    /**
     * Replaced as a whole by load and by snapshot application, so other code must not keep
     * references to its collections.
     */
    private State state = new State();

    /**
     * At most one draft per editor UUID; beginRadius and startRegionEdit overwrite any earlier
     * draft.
     */
    private final Map<UUID, RadiusDraft> drafts = new HashMap<>();
    /**
     * Region id that an editor has asked to delete once; requestDelete only removes the region
     * when asked a second time for the same id.
     */
    private final Map<UUID, String> pendingDeletes = new HashMap<>();
    /**
     * Dimensions in which each player turned on visualization; besides drawing, this also gates
     * whether the player may pick a saved region to edit.
     */
    private final Map<UUID, Set<String>> personalVisualizations = new HashMap<>();
    /**
     * Temporary border previews started on join, each ending at a fixed server tick.
     */
    private final Map<UUID, JoinPreview> joinVisualizations = new HashMap<>();
    /**
     * Last "protected:editing" pair sent to each client, so syncClients only sends changes.
     */
    private final Map<UUID, String> lastSyncedProtection = new HashMap<>();
    // One right-click must not both select a border and release that same border.
    private final Map<UUID, Long> selectionSuppressedUntilTick = new HashMap<>();

    /**
     * Must run before other calls, because it sets the server and data path; drafts and other
     * per-player maps are cleared because they could refer to regions of a previous load.
     */
    public synchronized void load(MinecraftServer minecraftServer) {
        server = minecraftServer;
        clearTransientState();
        // Data lives in a "melvador" folder under the world root, so each world has its own rules.
        Path directory = minecraftServer.getWorldPath(LevelResource.ROOT).resolve("melvador");
        dataFile = directory.resolve("world-protection.json");
        try {
            Files.createDirectories(directory);
            if (Files.isRegularFile(dataFile)) {
                try (Reader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
                    State loaded = GSON.fromJson(reader, State.class);
                    // Gson returns null for an empty file, which is treated like a missing file;
                    // sanitize fills any collections that were absent from the JSON.
                    state = loaded == null ? new State() : loaded.sanitize();
                }
            } else {
                // A missing file is created at once with empty state, so a later load finds a
                // regular file.
                state = new State();
                save();
            }
            MelvaDor.LOGGER.info("Loaded world protection: world rules={}, regions={}",
                    state.baseRulesByDimension.size(), state.regions.size());
        } catch (Exception exception) {
            // On any load failure the state is empty, so nothing is protected. The stored data
            // stays on disk: the file is moved aside to .unreadable, or else nothing is saved over it.
            MelvaDor.LOGGER.error("Could not load world-protection data; protection defaults to off for safety", exception);
            state = new State();
            try {
                // When the move succeeds, dataFile still names the original path, so the next save
                // writes the empty state as a new file there.
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                dataFile = null;
            }
        }
    }

    /**
     * Writes the JSON to a ".tmp" sibling and then moves it over the data file, so a failed write
     * leaves the previous file untouched; IO errors are only logged and the in-memory state stays
     * as it is.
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
                // Atomic replace is tried first; file systems that reject it fall back to a plain
                // replacing move.
                Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException unsupportedAtomicMove) {
                Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
            }
        } catch (IOException exception) {
            MelvaDor.LOGGER.error("Could not save world-protection data", exception);
        }
    }

    /**
     * Checks the block the player is standing in.
     */
    public synchronized boolean isProtected(ServerPlayer player) {
        return isProtected(player, player.blockPosition());
    }

    /**
     * Player names are lower-cased before lookup, so rules match regardless of case. Regions are
     * asked from the end of the list, so the most recently appended region wins where regions
     * overlap; a null decision means that region has no opinion. With no decision and no base
     * rules for the dimension, the result is false.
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
        // A per-player rule overrides the global flag: global true with a stored false for this
        // name gives false.
        Boolean userRule = baseRules.userRules.get(name);
        return userRule != null ? userRule : baseRules.globalProtectionEnabled;
    }

    /**
     * A null username sets the dimension-wide flag; otherwise it stores a per-player override
     * under the lower-cased name. The before and after snapshots go into history and record saves
     * the file.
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
     * Radius is accepted only from 1 to 512 inclusive. The new draft replaces any draft the editor
     * had and cancels a pending delete, then the editor is switched into world protection editor
     * mode.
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
     * Returns true when the click was handled here. Checks run in order: gamemaster permission,
     * the short suppression window, editor mode for an existing draft, starting an edit of a
     * visible saved region when there is no draft, same dimension, and saving when a border is
     * already selected. Only after all of these is a new border picked on the draft box.
     */
    public synchronized boolean selectDraftCorner(ServerPlayer editor, BlockPos clicked) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) {
            return false;
        }
        // Returning true while suppressed makes the click count as handled without acting, so the
        // click that selected a border cannot also release it.
        if (selectionSuppressed(editor)) {
            return true;
        }
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft != null && !RegionEditorMode.isActive(editor.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION)) {
            return false;
        }
        if (draft == null) {
            return beginVisibleRegionEdit(editor, clicked);
        }
        if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) {
            return false;
        }
        if (draft.hasSelection()) {
            return saveDraftFromSecondClick(editor);
        }
        // Uses the centre of the clicked block, so clicking a block that touches an edge measures
        // from half a block inside it.
        RegionEdge edge = nearestEdge(boxEdges(draft.min(), draft.max()), Vec3.atCenterOf(clicked));
        if (edge == null) {
            return false;
        }
        // The squared limit of 4 means the block centre must be within 2 blocks of the edge.
        if (pointToSegmentDistanceSquared(
                Vec3.atCenterOf(clicked), edge.start, edge.end) > BLOCK_SELECTION_DISTANCE_SQUARED) {
            return false;
        }
        // Position along the edge from 0 to 1: for an edge from x=0 to x=10, a click on block x=2
        // (centre 2.5) gives 0.25.
        double fraction = segmentFraction(Vec3.atCenterOf(clicked), edge.start, edge.end);
        // The anchor is the block under the player's feet, which later serves as the point the
        // selected border follows.
        selectHandle(draft, edge, fraction, editor.blockPosition().below());
        sendCornerInstructions(editor, draft);
        return true;
    }

    /**
     * Same check order as the block-click version, but the border is chosen by the player's look
     * ray. An edge qualifies when its nearest point lies in front of the eye, within the visible
     * distance and within 1.5 blocks (squared 2.25) of the ray; among those, the best-aligned edge
     * wins.
     */
    public synchronized boolean selectDraftCornerFromLook(ServerPlayer editor) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) {
            return false;
        }
        if (selectionSuppressed(editor)) {
            return true;
        }
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft != null && !RegionEditorMode.isActive(editor.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION)) {
            return false;
        }
        if (draft == null) {
            return beginVisibleRegionEditFromLook(editor);
        }
        if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) {
            return false;
        }
        if (draft.hasSelection()) {
            return saveDraftFromSecondClick(editor);
        }
        Vec3 eye = editor.getEyePosition();
        Vec3 look = editor.getLookAngle().normalize();
        RegionEdge bestEdge = null;
        double bestSegmentFraction = 0.0D;
        // Starting at cos(7.5°), about 0.9914, means an edge is only chosen if its nearest point
        // lies within roughly 7.5° of the look direction.
        double bestAlignment = Math.cos(Math.toRadians(7.5D));
        double bestRayDistance = Double.MAX_VALUE;
        double visibleDistance = RegionSelectionRay.visibleDistance(editor);
        for (RegionEdge edge : boxEdges(draft.min(), draft.max())) {
            RaySegmentDistance distance = rayToSegmentDistance(eye, look, edge.start, edge.end);
            if (distance.rayDistance <= 0.0D || distance.rayDistance > visibleDistance
                    || distance.separationSquared > LOOK_SELECTION_DISTANCE_SQUARED) {
                continue;
            }
            // Approximately the cosine between the look and the direction to the edge point: ray
            // distance 10 with squared separation 1 gives 10/√101 ≈ 0.995, accepted, while
            // distance 5 with squared separation 2.25 gives 5/√27.25 ≈ 0.958, rejected.
            double alignment = distance.rayDistance / Math.sqrt(
                    distance.rayDistance * distance.rayDistance + distance.separationSquared);
            // Alignments equal to within 1e-9 fall back to the nearer edge along the ray.
            if (alignment > bestAlignment
                    || (Math.abs(alignment - bestAlignment) < 1.0E-9D && distance.rayDistance < bestRayDistance)) {
                bestAlignment = alignment;
                bestRayDistance = distance.rayDistance;
                bestSegmentFraction = distance.segmentFraction;
                bestEdge = edge;
            }
        }
        if (bestEdge == null) {
            return false;
        }
        selectHandle(draft, bestEdge, bestSegmentFraction, editor.blockPosition().below());
        // Suppresses the next two ticks so the same right-click, possibly delivered again, does
        // not immediately save the border just selected.
        suppressSameGestureSelection(editor);
        sendCornerInstructions(editor, draft);
        return true;
    }

    /**
     * Tells the editor whether a whole edge or a corner was picked, how to save, and how to
     * cancel; the delete hint appears only for drafts bound to a saved region.
     */
    private static void sendCornerInstructions(ServerPlayer editor, RadiusDraft draft) {
        editor.sendSystemMessage(Component.literal(draft.isEdgeSelected()
                ? "Protection edge selected. Only that edge moves; its lengthwise axis stays fixed."
                : "Protection corner selected. The diagonal corner follows your position."));
        editor.sendSystemMessage(Component
                .literal("Move to the desired endpoint, then right-click again to save and release it.")
                .withStyle(ChatFormatting.GRAY));
        if (draft.regionId() != null) {
            editor.sendSystemMessage(Component
                    .literal("To delete this region instead, run /world-protection delete before releasing it.")
                    .withStyle(ChatFormatting.YELLOW));
        }
        sendCancelInstructions(editor);
    }

    /**
     * Handles the click that finishes an edit. While a delete is pending for this draft's region,
     * nothing is saved and the editor is told to confirm or cancel. Otherwise the border moves to
     * the player's block, the region is saved, the draft and pending delete are dropped, and
     * selection is suppressed for two ticks.
     */
    private boolean saveDraftFromSecondClick(ServerPlayer editor) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft != null && draft.regionId() != null
                && draft.regionId().equals(pendingDeletes.get(editor.getUUID()))) {
            editor.sendSystemMessage(Component
                    .literal("Deletion is pending for this yellow protection region.")
                    .withStyle(ChatFormatting.YELLOW));
            editor.sendSystemMessage(Component
                    .literal("Run /world-protection delete again to confirm, or /world-protection cancel to keep it.")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        ProtectionRegion region = commitEndpoint(editor);
        drafts.remove(editor.getUUID());
        pendingDeletes.remove(editor.getUUID());
        // Without this window the same click could go on to select a border of the just-saved
        // region and start a new edit.
        selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
        editor.sendSystemMessage(Component
                .literal("Radius saved from [" + region.minX + ", " + region.minY + ", " + region.minZ
                        + "] to [" + region.maxX + ", " + region.maxY + ", " + region.maxZ + "].")
                .withStyle(ChatFormatting.GREEN));
        editor.sendSystemMessage(Component
                .literal("Edit released. Right-click another visible border to edit it.")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    public static void sendCancelInstructions(ServerPlayer editor) {
        editor.sendSystemMessage(Component.literal("To release this edit without saving, run:")
                .withStyle(ChatFormatting.DARK_GRAY));
        editor.sendSystemMessage(Component.literal("/world-protection cancel")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
    }

    /**
     * The draft is returned as stored, not copied, so callers see later changes to it.
     */
    public synchronized RadiusDraft getDraft(ServerPlayer editor) {
        return drafts.get(editor.getUUID());
    }

    public synchronized boolean hasDraft(UUID editor) {
        return drafts.containsKey(editor);
    }

    /**
     * Editing mode here means only that a draft exists for the player.
     */
    public synchronized boolean hasEditingMode(UUID editor) {
        return drafts.containsKey(editor);
    }

    /**
     * True only when a draft exists and was started in the dimension the editor is in now.
     */
    public synchronized boolean isEditingHere(ServerPlayer editor) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        return draft != null && draft.dimension.equals(editor.level().dimension().identifier().toString());
    }

    /**
     * Returns whether a draft existed; any pending delete is dropped in both cases.
     */
    public synchronized boolean cancelDraft(ServerPlayer editor) {
        boolean removedDraft = drafts.remove(editor.getUUID()) != null;
        pendingDeletes.remove(editor.getUUID());
        return removedDraft;
    }

    /**
     * Drops the draft and pending delete, with a message, when the editor has left the draft's
     * dimension; does nothing when there is no draft or the dimension matches.
     */
    public synchronized void validateEditorDimension(ServerPlayer editor) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null || draft.dimension.equals(editor.level().dimension().identifier().toString())) {
            return;
        }
        drafts.remove(editor.getUUID());
        pendingDeletes.remove(editor.getUUID());
        editor.sendSystemMessage(Component.literal(
                "World Protection edit cancelled because you changed dimensions.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Removes every per-player entry, so a rejoining player starts with no draft, no visualization
     * and a fresh client sync.
     */
    public synchronized void onPlayerDisconnect(UUID player) {
        drafts.remove(player);
        pendingDeletes.remove(player);
        personalVisualizations.remove(player);
        joinVisualizations.remove(player);
        lastSyncedProtection.remove(player);
        selectionSuppressedUntilTick.remove(player);
    }

    /**
     * Needs gamemaster permission and personal visualization turned on in the current dimension;
     * forced or join-time visualization alone does not allow picking a region.
     */
    public synchronized boolean canSelectVisibleRegion(ServerPlayer editor) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(editor.createCommandSourceStack())) {
            return false;
        }
        return hasPersonalVisualizationHere(editor);
    }

    public synchronized boolean hasPersonalVisualizationHere(ServerPlayer editor) {
        String dimension = editor.level().dimension().identifier().toString();
        return personalVisualizations.getOrDefault(editor.getUUID(), Set.of()).contains(dimension);
    }

    /**
     * Searches every edge of every saved region in the editor's dimension for the one nearest the
     * clicked block centre. Because the comparison is strict, ties keep the earlier region in the
     * list. Nothing is selected unless that edge is within 2 blocks.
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
            if (!region.dimension.equals(dimension)) {
                continue;
            }
            for (RegionEdge edge : regionEdges(region)) {
                double distance = pointToSegmentDistanceSquared(clickedPoint, edge.start, edge.end);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    bestRegion = region;
                    bestEdge = edge;
                }
            }
        }
        if (bestRegion == null || bestEdge == null
                || bestDistance > BLOCK_SELECTION_DISTANCE_SQUARED) {
            return false;
        }
        startRegionEdit(editor, bestRegion, bestEdge, segmentFraction(clickedPoint, bestEdge.start, bestEdge.end));
        return true;
    }

    /**
     * Same look-ray ranking as selectDraftCornerFromLook, but over the edges of all saved regions
     * in the dimension instead of one draft box.
     */
    private boolean beginVisibleRegionEditFromLook(ServerPlayer editor) {
        if (!canSelectVisibleRegion(editor)) {
            return false;
        }
        String dimension = editor.level().dimension().identifier().toString();
        Vec3 eye = editor.getEyePosition();
        Vec3 look = editor.getLookAngle().normalize();
        ProtectionRegion bestRegion = null;
        RegionEdge bestEdge = null;
        double bestSegmentFraction = 0.0D;
        double bestAlignment = Math.cos(Math.toRadians(7.5D));
        double bestRayDistance = Double.MAX_VALUE;
        double visibleDistance = RegionSelectionRay.visibleDistance(editor);
        for (ProtectionRegion region : state.regions) {
            if (!region.dimension.equals(dimension)) {
                continue;
            }
            for (RegionEdge edge : regionEdges(region)) {
                RaySegmentDistance distance = rayToSegmentDistance(eye, look, edge.start, edge.end);
                if (distance.rayDistance <= 0.0D || distance.rayDistance > visibleDistance
                        || distance.separationSquared > LOOK_SELECTION_DISTANCE_SQUARED) {
                    continue;
                }
                double alignment = distance.rayDistance / Math.sqrt(
                        distance.rayDistance * distance.rayDistance + distance.separationSquared);
                if (alignment > bestAlignment
                        || (Math.abs(alignment - bestAlignment) < 1.0E-9D
                        && distance.rayDistance < bestRayDistance)) {
                    bestAlignment = alignment;
                    bestRayDistance = distance.rayDistance;
                    bestSegmentFraction = distance.segmentFraction;
                    bestRegion = region;
                    bestEdge = edge;
                }
            }
        }
        if (bestRegion == null || bestEdge == null) {
            return false;
        }
        startRegionEdit(editor, bestRegion, bestEdge, bestSegmentFraction);
        return true;
    }

    /**
     * The draft is built from the saved region so the save later updates it by id; the handle is
     * selected before the draft is stored, and suppression is set so this click cannot also
     * release the edit.
     */
    private void startRegionEdit(ServerPlayer editor, ProtectionRegion region, RegionEdge edge, double fraction) {
        RadiusDraft draft = new RadiusDraft(region);
        selectHandle(draft, edge, fraction, editor.blockPosition().below());
        drafts.put(editor.getUUID(), draft);
        suppressSameGestureSelection(editor);
        pendingDeletes.remove(editor.getUUID());
        MelvaDor.activateEditor(editor, RegionEditorMode.Type.WORLD_PROTECTION);
        sendCornerInstructions(editor, draft);
    }

    /**
     * Deletion takes two calls. The first stores the draft's region id and returns null; a second
     * call with the same region removes it, records the change and drops the draft. Without a
     * selected saved-region draft it throws, and if the region has already left the list the draft
     * is dropped and it throws.
     */
    public synchronized ProtectionRegion requestDelete(ServerPlayer editor) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null || !draft.hasSelection() || draft.regionId() == null) {
            throw new IllegalStateException(
                    "First use /world-protection visualize, then right-click the border you want to delete.");
        }
        String pendingRegion = pendingDeletes.get(editor.getUUID());
        if (!draft.regionId().equals(pendingRegion)) {
            pendingDeletes.put(editor.getUUID(), draft.regionId());
            return null;
        }
        // Regions are found by id rather than by position, since other edits can change the list
        // while a draft is open.
        for (int i = 0; i < state.regions.size(); i++) {
            ProtectionRegion region = state.regions.get(i);
            if (!draft.regionId().equals(region.id)) {
                continue;
            }
            StateSnapshot before = state.snapshot();
            ProtectionRegion removed = state.regions.remove(i);
            record(before, state.snapshot(), "Deleted protection radius");
            drafts.remove(editor.getUUID());
            pendingDeletes.remove(editor.getUUID());
            return removed;
        }
        drafts.remove(editor.getUUID());
        pendingDeletes.remove(editor.getUUID());
        throw new IllegalStateException("That protection region no longer exists.");
    }

    /**
     * Converts a saved region's block bounds into the same edge list used for drafts.
     */
    private static List<RegionEdge> regionEdges(ProtectionRegion region) {
        return boxEdges(
                new BlockPos(region.minX, region.minY, region.minZ),
                new BlockPos(region.maxX, region.maxY, region.maxZ));
    }

    /**
     * Builds the 12 outer edges of the block box. Corner index bits choose the maximum per axis
     * (bit 0 for x, bit 1 for y, bit 2 for z), and maximum coordinates get +1 so the edges sit on
     * the outer faces of the max blocks. With min (0,0,0) and max (9,4,9), corner 5 is (10,0,10).
     */
    static List<RegionEdge> boxEdges(BlockPos min, BlockPos max) {
        Vec3[] corners = new Vec3[8];
        for (int i = 0; i < corners.length; i++) {
            corners[i] = new Vec3(
                    (i & 0b001) == 0 ? min.getX() : max.getX() + 1.0D,
                    (i & 0b010) == 0 ? min.getY() : max.getY() + 1.0D,
                    (i & 0b100) == 0 ? min.getZ() : max.getZ() + 1.0D);
        }
        List<RegionEdge> edges = new ArrayList<>(12);
        // For each axis, every corner without that bit pairs with the corner that has it, giving 4
        // edges per axis: x edges first, then y, then z.
        for (int varyingBit : new int[] {0b001, 0b010, 0b100}) {
            for (int corner = 0; corner < corners.length; corner++) {
                if ((corner & varyingBit) == 0) {
                    edges.add(new RegionEdge(corners[corner], corners[corner | varyingBit], corner, corner | varyingBit));
                }
            }
        }
        return edges;
    }

    /**
     * Strict comparison keeps the first edge on ties; null is returned only for an empty list.
     */
    private static RegionEdge nearestEdge(List<RegionEdge> edges, Vec3 point) {
        RegionEdge best = null;
        double bestDistance = Double.MAX_VALUE;
        for (RegionEdge edge : edges) {
            double distance = pointToSegmentDistanceSquared(point, edge.start, edge.end);
            if (distance < bestDistance) {
                bestDistance = distance;
                best = edge;
            }
        }
        return best;
    }

    /**
     * Passes the edge's corner indices, the position along it and its length in blocks to the
     * draft, with the player's block as the starting anchor.
     */
    private static void selectHandle(RadiusDraft draft, RegionEdge edge, double fraction, BlockPos playerAnchor) {
        draft.selectBorder(edge.startCorner, edge.endCorner, fraction, edge.start.distanceTo(edge.end), playerAnchor);
    }

    /**
     * Projects the point onto the segment and clamps to [0,1]; a zero-length segment gives 0
     * instead of dividing by zero.
     */
    private static double segmentFraction(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared == 0.0D) {
            return 0.0D;
        }
        return Math.max(0.0D, Math.min(1.0D, point.subtract(start).dot(segment) / lengthSquared));
    }

    /**
     * Squared distance to the clamped projection point; for a zero-length segment it is the
     * squared distance to its start.
     */
    private static double pointToSegmentDistanceSquared(Vec3 point, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        double lengthSquared = segment.lengthSqr();
        if (lengthSquared == 0.0D) {
            return point.distanceToSqr(start);
        }
        double fraction = segmentFraction(point, start, end);
        return point.distanceToSqr(start.add(segment.scale(fraction)));
    }

    /**
     * selectionSuppressed treats the current tick and the next two as suppressed.
     */
    private void suppressSameGestureSelection(ServerPlayer editor) {
        selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
    }

    /**
     * Finds the closest points between a ray and a segment by minimising the squared distance
     * between them. rayDistance is measured in units of the direction vector, which callers
     * normalise, and segmentFraction is kept in [0,1]. Example: origin (0,0,0), direction (1,0,0),
     * segment (5,-1,1) to (5,1,1) gives rayDistance 5, fraction 0.5 and squared separation 1.
     */
    static RaySegmentDistance rayToSegmentDistance(Vec3 origin, Vec3 direction, Vec3 start, Vec3 end) {
        Vec3 segment = end.subtract(start);
        Vec3 offset = origin.subtract(start);
        double directionLengthSquared = direction.lengthSqr();
        double directionDotSegment = direction.dot(segment);
        double segmentLengthSquared = segment.lengthSqr();
        double directionDotOffset = direction.dot(offset);
        double segmentDotOffset = segment.dot(offset);
        // Equals the squared length of direction × segment, so it is near zero exactly when the
        // ray and segment are parallel.
        double denominator = directionLengthSquared * segmentLengthSquared
                - directionDotSegment * directionDotSegment;
        double segmentFraction;
        double rayDistance;
        // A zero-length segment becomes a point, projected onto the ray and clamped so it never
        // lies behind the origin.
        if (segmentLengthSquared == 0.0D) {
            segmentFraction = 0.0D;
            rayDistance = Math.max(0.0D, -directionDotOffset / directionLengthSquared);
        } else if (Math.abs(denominator) < 1.0E-9D) {
            segmentFraction = Math.max(0.0D, Math.min(1.0D, segmentDotOffset / segmentLengthSquared));
            Vec3 target = start.add(segment.scale(segmentFraction));
            rayDistance = Math.max(0.0D, target.subtract(origin).dot(direction) / directionLengthSquared);
        } else {
            // Unclamped solution of the two closest-point equations for the infinite lines.
            rayDistance = (directionDotSegment * segmentDotOffset - segmentLengthSquared * directionDotOffset)
                    / denominator;
            segmentFraction = (directionLengthSquared * segmentDotOffset - directionDotSegment * directionDotOffset)
                    / denominator;
            // When the best segment point lies outside the segment, the nearer endpoint is used
            // and the ray distance is recomputed for that endpoint.
            if (segmentFraction < 0.0D) {
                segmentFraction = 0.0D;
                rayDistance = Math.max(0.0D, -directionDotOffset / directionLengthSquared);
            } else if (segmentFraction > 1.0D) {
                segmentFraction = 1.0D;
                Vec3 endpointOffset = origin.subtract(end);
                rayDistance = Math.max(0.0D, -direction.dot(endpointOffset) / directionLengthSquared);
            } else if (rayDistance < 0.0D) {
                rayDistance = 0.0D;
                segmentFraction = Math.max(0.0D, Math.min(1.0D, segmentDotOffset / segmentLengthSquared));
            }
        }
        Vec3 rayPoint = origin.add(direction.scale(rayDistance));
        Vec3 segmentPoint = start.add(segment.scale(segmentFraction));
        return new RaySegmentDistance(rayDistance, segmentFraction, rayPoint.distanceToSqr(segmentPoint));
    }

    /**
     * Flips personal visualization for the current dimension and returns the new setting. Turning
     * it off also drops the draft and pending delete and leaves editor mode, because picking
     * regions depends on visualization. Turning it on enters editor mode only for gamemasters.
     */
    public synchronized boolean togglePersonalVisualization(ServerPlayer viewer) {
        String dimension = viewer.level().dimension().identifier().toString();
        Set<String> dimensions = personalVisualizations.computeIfAbsent(viewer.getUUID(), ignored -> new HashSet<>());
        boolean enabled = dimensions.add(dimension);
        if (!enabled) {
            dimensions.remove(dimension);
        }
        if (!enabled) {
            drafts.remove(viewer.getUUID());
            pendingDeletes.remove(viewer.getUUID());
            RegionEditorMode.clear(viewer.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION);
        }
        // Empty sets are removed so players with nothing enabled leave no entry.
        if (dimensions.isEmpty()) {
            personalVisualizations.remove(viewer.getUUID());
        }
        if (enabled && Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(viewer.createCommandSourceStack())) {
            MelvaDor.activateEditor(viewer, RegionEditorMode.Type.WORLD_PROTECTION);
        }
        return enabled;
    }

    /**
     * Only true is stored; disabling removes the key, and both changes go through history so undo
     * restores them.
     */
    public synchronized void setForcedVisualization(String dimension, boolean enabled) {
        StateSnapshot before = state.snapshot();
        if (enabled) {
            state.forcedVisualizationByDimension.put(dimension, true);
        } else {
            state.forcedVisualizationByDimension.remove(dimension);
        }
        record(before, state.snapshot(),
                (enabled ? "Enabled" : "Disabled") + " forced radius visualization in " + dimension);
    }

    public synchronized boolean isForcedVisualization(String dimension) {
        return state.forcedVisualizationByDimension.getOrDefault(dimension, false);
    }

    /**
     * Stores false explicitly because a missing key counts as enabled in onPlayerJoin.
     */
    public synchronized void setJoinVisualization(String dimension, boolean enabled) {
        StateSnapshot before = state.snapshot();
        state.joinVisualizationByDimension.put(dimension, enabled);
        record(before, state.snapshot(),
                (enabled ? "Enabled" : "Disabled") + " join radius visualization in " + dimension);
    }

    /**
     * Join previews are on by default: only an explicit false for the joining dimension skips
     * them.
     */
    public synchronized void onPlayerJoin(ServerPlayer player) {
        String dimension = player.level().dimension().identifier().toString();
        if (!state.joinVisualizationByDimension.getOrDefault(dimension, true)) {
            return;
        }
        // Show the borders for 200 ticks after joining.
        joinVisualizations.put(player.getUUID(), new JoinPreview(dimension, server.getTickCount() + 200L));
    }

    public synchronized int regionCount(String dimension) {
        return (int) state.regions.stream()
                .filter(region -> region.dimension.equals(dimension))
                .count();
    }

    /**
     * Builds read-only listings for one dimension in list order, with the player sets copied so
     * callers cannot change stored regions.
     */
    public synchronized List<RegionListing> regionListings(String dimension) {
        return state.regions.stream()
                .filter(region -> region.dimension.equals(dimension))
                .map(region -> new RegionListing(
                        region.protectionEnabled,
                        region.username,
                        Set.copyOf(region.includedPlayers),
                        Set.copyOf(region.excludedPlayers),
                        new BlockPos(region.minX, region.minY, region.minZ),
                        new BlockPos(region.maxX, region.maxY, region.maxZ)))
                .toList();
    }

    /**
     * Applies the player's current block to the selected border and persists
     * the resulting radius change.
     */
    public synchronized ProtectionRegion commitEndpoint(ServerPlayer editor) {
        // Moves the selected border and saves, but leaves the draft in place; callers that end the
        // edit remove it themselves.
        return persistDraft(editor, true, null);
    }

    /**
     * Returns null when there is no draft; otherwise saves the draft's current bounds unchanged
     * and ends the edit.
     */
    public synchronized ProtectionRegion saveUnmovedAndRelease(ServerPlayer editor) {
        return saveUnmovedAndRelease(editor, "Saved protection radius settings without moving it");
    }

    /**
     * Clears the selection rather than moving it, saves, then drops the draft and pending delete
     * and suppresses selection for two ticks.
     */
    private ProtectionRegion saveUnmovedAndRelease(ServerPlayer editor, String description) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null) {
            return null;
        }
        ProtectionRegion region = persistDraft(editor, false, description);
        drafts.remove(editor.getUUID());
        pendingDeletes.remove(editor.getUUID());
        selectionSuppressedUntilTick.put(editor.getUUID(), server.getTickCount() + 2L);
        return region;
    }

    /**
     * Turns the draft into a new ProtectionRegion and stores it. A draft bound to a region still
     * in the list replaces it at the same index; anything else is appended and the draft is bound
     * to the stored id. Throws when there is no draft, when movement is requested without a
     * selection, or when the editor is in another dimension.
     */
    private ProtectionRegion persistDraft(ServerPlayer editor, boolean applyMovement, String description) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null) {
            throw new IllegalStateException("You are not in Radius Mode.");
        }
        if (applyMovement && !draft.hasSelection()) {
            throw new IllegalStateException("Right-click one of the visible corners first.");
        }
        if (!draft.dimension.equals(editor.level().dimension().identifier().toString())) {
            throw new IllegalStateException("Return to the dimension where Radius Mode was started.");
        }

        if (applyMovement) {
            // The selected border follows the block under the player's feet, the same anchor the
            // preview box uses.
            draft.moveSelectedWithPlayer(editor.blockPosition().below());
        } else {
            draft.releaseSelection();
        }
        ProtectionRegion region = new ProtectionRegion(
                draft.dimension, draft.username, draft.protectionEnabled, draft.min(), draft.max());
        region.includedPlayers.addAll(draft.includedPlayers());
        region.excludedPlayers.addAll(draft.excludedPlayers());
        StateSnapshot before = state.snapshot();
        boolean updated = false;
        // Replacing in place keeps the region's position, and so its priority in isProtected;
        // appended regions take top priority.
        if (draft.regionId() != null) {
            for (int i = 0; i < state.regions.size(); i++) {
                if (draft.regionId().equals(state.regions.get(i).id)) {
                    region.id = draft.regionId();
                    state.regions.set(i, region);
                    updated = true;
                    break;
                }
            }
        }
        // A draft whose region is no longer in the list is appended again under its old id.
        if (!updated) {
            if (draft.regionId() != null) {
                region.id = draft.regionId();
            }
            state.regions.add(region);
            draft.bindRegion(region.id);
        }
        // Without an explicit description, history reads "Updated", or "Enabled"/"Disabled" for a
        // new region according to its flag.
        record(before, state.snapshot(), description != null
                ? description
                : (updated ? "Updated" : region.protectionEnabled ? "Enabled" : "Disabled") + " protection radius");
        return region;
    }

    /**
     * Uses the open draft or, without one, the smallest saved region around the player. The player
     * is included or excluded on the draft, then the draft is saved unmoved and released, so a
     * history entry is written even when nothing changed. Returns the draft's changed result.
     */
    public synchronized boolean updateSelectedAccess(ServerPlayer editor, String username, boolean include) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null) {
            draft = selectContainingRegion(editor);
        }
        boolean changed = include ? draft.include(username) : draft.exclude(username);
        saveUnmovedAndRelease(editor, include
                ? "Included player in protection radius"
                : "Excluded player from protection radius");
        return changed;
    }

    /**
     * Scans newest to oldest for regions containing the player's block and keeps the smallest by
     * inclusive block volume; with the strict comparison, equal volumes keep the newest. A region
     * from 0 to 9 on every axis has volume 10·10·10 = 1000, computed in long so large boxes do not
     * overflow.
     */
    private RadiusDraft selectContainingRegion(ServerPlayer editor) {
        String dimension = editor.level().dimension().identifier().toString();
        BlockPos position = editor.blockPosition();
        ProtectionRegion selected = null;
        long smallestVolume = Long.MAX_VALUE;
        for (int i = state.regions.size() - 1; i >= 0; i--) {
            ProtectionRegion region = state.regions.get(i);
            if (!region.contains(dimension, position)) {
                continue;
            }
            long volume = ((long) region.maxX - region.minX + 1L)
                    * ((long) region.maxY - region.minY + 1L)
                    * ((long) region.maxZ - region.minZ + 1L);
            if (volume < smallestVolume) {
                smallestVolume = volume;
                selected = region;
            }
        }
        if (selected == null) {
            throw new IllegalStateException(
                    "Stand inside a saved protection region, or visualize and right-click the region you want to change.");
        }
        // The draft is stored without a selected handle or editor mode, so it serves only for
        // access edits.
        RadiusDraft draft = new RadiusDraft(selected);
        drafts.put(editor.getUUID(), draft);
        pendingDeletes.remove(editor.getUUID());
        return draft;
    }

    /**
     * Requires a draft bound to a saved region and reports its owner, player lists and bounds as
     * the draft currently holds them.
     */
    public synchronized RegionAccess selectedAccess(ServerPlayer editor) {
        RadiusDraft draft = drafts.get(editor.getUUID());
        if (draft == null || draft.regionId() == null) {
            throw new IllegalStateException("First visualize and right-click a saved protection region.");
        }
        return new RegionAccess(
                draft.username, draft.includedPlayers(), draft.excludedPlayers(), draft.min(), draft.max());
    }

    /**
     * Restores the state before the latest change and moves that entry to redo. Drafts and pending
     * deletes are cleared because they may refer to regions that changed; returns the entry's
     * description, or null when there is nothing to undo.
     */
    public synchronized String undo() {
        if (state.undo.isEmpty()) {
            return null;
        }
        HistoryEntry entry = state.undo.remove(state.undo.size() - 1);
        entry.before.applyTo(state);
        state.redo.add(entry);
        drafts.clear();
        pendingDeletes.clear();
        save();
        return entry.description;
    }

    /**
     * Reapplies the latest undone change and moves it back onto undo, clearing drafts for the same
     * reason as undo.
     */
    public synchronized String redo() {
        if (state.redo.isEmpty()) {
            return null;
        }
        HistoryEntry entry = state.redo.remove(state.redo.size() - 1);
        entry.after.applyTo(state);
        state.undo.add(entry);
        drafts.clear();
        pendingDeletes.clear();
        save();
        return entry.description;
    }

    /**
     * Each change saves the file immediately. Adding a new entry clears redo, so undone steps
     * cannot be redone after a fresh change.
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
     * Draws borders every fifth server tick. Saved regions are shown to a player when the
     * dimension is forced visible, when the player turned visualization on there, or while a join
     * preview for that dimension runs; each editor also sees their own draft.
     */
    public void tick(MinecraftServer minecraftServer) {
        if (minecraftServer.getTickCount() % 5 != 0) {
            return;
        }
        // Copy the state under the lock so particle drawing runs without holding it.
        Map<UUID, RadiusDraft> visible;
        List<ProtectionRegion> savedRegions;
        Map<String, Boolean> forcedVisualizations;
        Map<UUID, Set<String>> personal;
        Map<UUID, JoinPreview> joinPreviews;
        Map<UUID, String> deleteConfirmations;
        synchronized (this) {
            visible = new HashMap<>(drafts);
            savedRegions = state.regions.stream().map(ProtectionRegion::copy).toList();
            forcedVisualizations = new HashMap<>(state.forcedVisualizationByDimension);
            personal = new HashMap<>();
            personalVisualizations.forEach((uuid, dimensions) -> personal.put(uuid, new HashSet<>(dimensions)));
            joinPreviews = new HashMap<>(joinVisualizations);
            deleteConfirmations = new HashMap<>(pendingDeletes);
        }

        // Previews are compared with the live tick count, so a preview stays visible until its end
        // tick even before the pruning below runs.
        for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
            String dimension = player.level().dimension().identifier().toString();
            JoinPreview joinPreview = joinPreviews.get(player.getUUID());
            boolean showOnJoin = joinPreview != null && joinPreview.dimension.equals(dimension)
                    && minecraftServer.getTickCount() < joinPreview.untilTick;
            boolean show = forcedVisualizations.getOrDefault(dimension, false)
                    || personal.getOrDefault(player.getUUID(), Set.of()).contains(dimension)
                    || showOnJoin;
            if (!show) {
                continue;
            }
            RadiusDraft draft = visible.get(player.getUUID());
            // Regions are drawn only for the viewer's dimension, and only to that viewer.
            for (ProtectionRegion region : savedRegions) {
                // An owned draft is drawn separately; suppress its saved
                // copy so moves, selected borders and deletion states do not stack.
                if (draft != null && region.id.equals(draft.regionId())) {
                    continue;
                }
                if (region.dimension.equals(dimension)) {
                    drawRegion(player, region);
                }
            }
        }
        // Drafts are drawn for their owners whatever the visualization flags are, provided the
        // owner is online and in the draft's dimension; a draft whose region is pending deletion
        // uses the SELECTED colour.
        for (Map.Entry<UUID, RadiusDraft> entry : visible.entrySet()) {
            ServerPlayer player = minecraftServer.getPlayerList().getPlayer(entry.getKey());
            if (player == null) {
                continue;
            }
            RadiusDraft draft = entry.getValue();
            if (draft.dimension.equals(player.level().dimension().identifier().toString())) {
                drawDraft(player, draft, draft.regionId() != null && draft.regionId()
                        .equals(deleteConfirmations.get(player.getUUID())));
            }
        }

        // Drops personal visualizations of players who went offline and join previews that have
        // ended or whose player left.
        synchronized (this) {
            personalVisualizations.keySet().removeIf(uuid ->
                    minecraftServer.getPlayerList().getPlayer(uuid) == null);
            joinVisualizations.entrySet().removeIf(entry ->
                    minecraftServer.getPlayerList().getPlayer(entry.getKey()) == null
                            || minecraftServer.getTickCount() >= entry.getValue().untilTick);
        }
    }

    /**
     * Sends each client that can receive the payload its protected and editing flags, but only
     * when their combined string differs from the last one sent; a missing previous value always
     * sends. Entries for offline players are then removed.
     */
    public void syncClients(MinecraftServer minecraftServer) {
        for (ServerPlayer player : minecraftServer.getPlayerList().getPlayers()) {
            if (!ServerPlayNetworking.canSend(player, ProtectionStatePayload.ID)) {
                continue;
            }
            boolean protectedNow = isProtected(player);
            boolean radiusEditing = MelvaDor.hasClientRegionInteraction(player);
            String current = protectedNow + ":" + radiusEditing;
            String previous = lastSyncedProtection.put(player.getUUID(), current);
            if (!current.equals(previous)) {
                ServerPlayNetworking.send(player, new ProtectionStatePayload(protectedNow, radiusEditing));
            }
        }
        lastSyncedProtection.keySet().removeIf(uuid -> minecraftServer.getPlayerList().getPlayer(uuid) == null);
    }

    /**
     * Clears every per-player map; persisted state is left alone.
     */
    private void clearTransientState() {
        drafts.clear();
        pendingDeletes.clear();
        personalVisualizations.clear();
        joinVisualizations.clear();
        lastSyncedProtection.clear();
        selectionSuppressedUntilTick.clear();
    }

    /**
     * Expired entries are removed lazily on the first check after their tick passes.
     */
    private boolean selectionSuppressed(ServerPlayer editor) {
        Long until = selectionSuppressedUntilTick.get(editor.getUUID());
        if (until == null) {
            return false;
        }
        if (server.getTickCount() <= until) {
            return true;
        }
        selectionSuppressedUntilTick.remove(editor.getUUID());
        return false;
    }

    /**
     * Draws the draft box, then, when a border is selected, the preview box it would become with
     * the player's current block, and finally particle bursts at the 8 corners. Corner indices
     * follow the same bit layout as boxEdges; the selected corner gets 12 particles in the
     * SELECTED colour instead of 4.
     */
    private static void drawDraft(ServerPlayer player, RadiusDraft draft, boolean pendingDelete) {
        ServerLevel level = player.level();
        DustParticleOptions line = pendingDelete
                ? SELECTED
                : draft.protectionEnabled ? PROTECTED_LINE : NORMAL_LINE;
        BlockPos min = draft.min();
        BlockPos max = draft.max();
        drawBox(player, level, min, max, line);
        if (draft.hasSelection()) {
            CuboidEditHandle.Bounds preview = draft.previewForPlayer(player.blockPosition().below());
            drawBox(player, level, preview.min(), preview.max(), PREVIEW_LINE);
        }
        for (int i = 0; i < 8; i++) {
            DustParticleOptions particle = i == draft.selectedCorner() ? SELECTED : line;
            double x = (i & 0b001) == 0 ? min.getX() : max.getX() + 1.0D;
            double y = (i & 0b010) == 0 ? min.getY() : max.getY() + 1.0D;
            double z = (i & 0b100) == 0 ? min.getZ() : max.getZ() + 1.0D;
            level.sendParticles(player, particle, true, false, x, y, z,
                    i == draft.selectedCorner() ? 12 : 4, 0.18D, 0.18D, 0.18D, 0.0D);
        }
    }

    private static void drawRegion(ServerPlayer player, ProtectionRegion region) {
        DustParticleOptions line = region.protectionEnabled ? PROTECTED_LINE : NORMAL_LINE;
        drawBox(player, player.level(), new BlockPos(region.minX, region.minY, region.minZ),
                new BlockPos(region.maxX, region.maxY, region.maxZ), line);
    }

    /**
     * Draws the 12 edges of the block box as single particles. The spacing is the longest side
     * divided by 48, but never under 0.25, so particles per edge stay bounded. Edge index divided
     * by 4 gives the axis that varies, and the remainder gives which of the other two axes sit at
     * their maximum.
     */
    static void drawBox(ServerPlayer player, ServerLevel level, BlockPos min, BlockPos max, DustParticleOptions line) {
        double minX = min.getX();
        double minY = min.getY();
        double minZ = min.getZ();
        double maxX = max.getX() + 1.0D;
        double maxY = max.getY() + 1.0D;
        double maxZ = max.getZ() + 1.0D;
        double longestEdge = Math.max(Math.max(maxX - minX, maxY - minY), maxZ - minZ);
        double step = Math.max(0.25D, longestEdge / 48.0D);
        for (int edge = 0; edge < 12; edge++) {
            int varyingAxis = edge / 4;
            int fixedBits = edge % 4;
            double axisLength = switch (varyingAxis) {
                case 0 -> maxX - minX;
                case 1 -> maxY - minY;
                default -> maxZ - minZ;
            };
            for (double offset = 0.0D; offset <= axisLength; offset += step) {
                double clampedOffset = Math.min(offset, axisLength);
                double x = varyingAxis == 0 ? minX + clampedOffset : (fixedBits & 0b001) == 0 ? minX : maxX;
                // For x edges, bit 0 of the remainder picks y; for y and z edges y is the varying
                // axis or uses bit 1, matching the x and z lines.
                double y = varyingAxis == 1 ? minY + clampedOffset : (fixedBits & (varyingAxis == 0 ? 0b001 : 0b010)) == 0 ? minY : maxY;
                double z = varyingAxis == 2 ? minZ + clampedOffset : (fixedBits & 0b010) == 0 ? minZ : maxZ;
                level.sendParticles(player, line, true, false, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
            // Keep the far endpoint exact even when the side is not divisible by the step.
            if (axisLength % step != 0.0D) {
                double x = varyingAxis == 0 ? maxX : (fixedBits & 0b001) == 0 ? minX : maxX;
                double y = varyingAxis == 1 ? maxY : (fixedBits & (varyingAxis == 0 ? 0b001 : 0b010)) == 0 ? minY : maxY;
                double z = varyingAxis == 2 ? maxZ : (fixedBits & 0b010) == 0 ? minZ : maxZ;
                level.sendParticles(player, line, true, false, x, y, z, 1, 0.0D, 0.0D, 0.0D, 0.0D);
            }
        }
    }

    /**
     * Lower-cases with the root locale so name matching does not depend on the server's locale;
     * null passes through and stands for a rule without a username.
     */
    private static String normalize(String username) {
        return username == null ? null : username.toLowerCase(Locale.ROOT);
    }

    /**
     * Root object of the JSON file; the fields are non-final so Gson can fill them and sanitize
     * can replace missing ones.
     */
    private static final class State {
        Map<String, BaseRules> baseRulesByDimension = new HashMap<>();
        List<ProtectionRegion> regions = new ArrayList<>();
        Map<String, Boolean> forcedVisualizationByDimension = new HashMap<>();
        Map<String, Boolean> joinVisualizationByDimension = new HashMap<>();
        List<HistoryEntry> undo = new ArrayList<>();
        List<HistoryEntry> redo = new ArrayList<>();

        /**
         * Replaces collections left null by missing JSON keys and calls ensureId on each region,
         * so later code can use every collection without null checks.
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
         * The snapshot constructor copies the rule maps and regions, so later edits to the state
         * do not change history entries.
         */
        StateSnapshot snapshot() {
            return new StateSnapshot(baseRulesByDimension, regions,
                    forcedVisualizationByDimension, joinVisualizationByDimension);
        }
    }

    /**
     * userRules maps lower-cased player names to their protection override for one dimension.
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

        BaseRules copy() {
            BaseRules copy = new BaseRules();
            copy.globalProtectionEnabled = globalProtectionEnabled;
            copy.userRules = new HashMap<>(userRules);
            return copy;
        }
    }

    /**
     * Holds copies of the undoable parts of State; history lists and per-player data are not
     * included. The empty constructor lets Gson build instances when reading history from JSON.
     */
    private static final class StateSnapshot {
        Map<String, BaseRules> baseRulesByDimension;
        List<ProtectionRegion> regions;
        Map<String, Boolean> forcedVisualizationByDimension;
        Map<String, Boolean> joinVisualizationByDimension;

        StateSnapshot() {
        }

        StateSnapshot(Map<String, BaseRules> baseRulesByDimension, List<ProtectionRegion> regions,
                Map<String, Boolean> forcedVisualizationByDimension,
                Map<String, Boolean> joinVisualizationByDimension) {
            this.baseRulesByDimension = copyBaseRules(baseRulesByDimension);
            // toList gives an unmodifiable list, which is fine for a snapshot; applyTo copies into
            // an ArrayList because the live region list is added to, removed from and set.
            this.regions = regions.stream().map(ProtectionRegion::copy).toList();
            this.forcedVisualizationByDimension = new HashMap<>(forcedVisualizationByDimension);
            this.joinVisualizationByDimension = new HashMap<>(joinVisualizationByDimension);
        }

        /**
         * Installs fresh copies so the snapshot stays unchanged and can be applied again by a
         * later undo or redo; null visualization maps, as from JSON without those keys, become
         * empty maps.
         */
        void applyTo(State state) {
            state.baseRulesByDimension = copyBaseRules(baseRulesByDimension);
            state.regions = regions.stream().map(ProtectionRegion::copy).collect(Collectors.toCollection(ArrayList::new));
            state.forcedVisualizationByDimension = forcedVisualizationByDimension == null
                    ? new HashMap<>() : new HashMap<>(forcedVisualizationByDimension);
            state.joinVisualizationByDimension = joinVisualizationByDimension == null
                    ? new HashMap<>() : new HashMap<>(joinVisualizationByDimension);
        }

        private static Map<String, BaseRules> copyBaseRules(Map<String, BaseRules> input) {
            Map<String, BaseRules> copy = new HashMap<>();
            input.forEach((dimension, rules) -> copy.put(dimension, rules.copy()));
            return copy;
        }
    }

    private static final class HistoryEntry {
        StateSnapshot before;
        StateSnapshot after;
        String description;

        HistoryEntry() {
        }

        HistoryEntry(StateSnapshot before, StateSnapshot after, String description) {
            this.before = before;
            this.after = after;
            this.description = description;
        }
    }

    /**
     * A null primary username marks a region that applies to everyone rather than to one player.
     */
    public record RegionAccess(String primaryUsername, Set<String> includedPlayers, Set<String> excludedPlayers,
                               BlockPos min, BlockPos max) {
        public boolean global() {
            return primaryUsername == null;
        }
    }

    public record RegionListing(boolean protectionEnabled, String primaryUsername, Set<String> includedPlayers,
                                Set<String> excludedPlayers, BlockPos min, BlockPos max) {
        public boolean global() {
            return primaryUsername == null;
        }
    }

    /**
     * The preview shows while the tick count is below untilTick and only in the dimension the
     * player joined in.
     */
    private record JoinPreview(String dimension, long untilTick) {
    }

    /**
     * startCorner and endCorner are corner indices in the boxEdges bit layout, passed on to the
     * draft when the edge is selected.
     */
    record RegionEdge(Vec3 start, Vec3 end, int startCorner, int endCorner) {
    }

    /**
     * rayDistance is along the look direction, segmentFraction lies in [0,1], and
     * separationSquared is the squared gap between the two closest points.
     */
    record RaySegmentDistance(double rayDistance, double segmentFraction, double separationSquared) {
    }
}
