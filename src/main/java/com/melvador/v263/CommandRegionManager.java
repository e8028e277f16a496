package com.melvador.v263;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.melvador.v263.WorldProtectionManager.RaySegmentDistance;
import com.melvador.v263.WorldProtectionManager.RegionEdge;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IntSummaryStatistics;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;
import java.util.stream.Collectors;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

/**
 * The command-region counterpart of WorldProtectionManager: saved regions whose command runs for
 * a player walking in, their drafts edited by look, block mode, captures, visualization and a
 * capped undo/redo history. Every public method is synchronized; tick works out under the lock
 * what to run and draw, and runs and draws outside it. State is saved to command-regions.json in
 * the world's melvador folder.
 */
public final class CommandRegionManager {
    /**
     * Also drives the deep copies and the no-change test in change, so they compare the same JSON
     * that is saved.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Green for regions with a command; regions without one use NORMAL_LINE.
     */
    private static final DustParticleOptions CONFIGURED_LINE = new DustParticleOptions(0x34C759, 1.0F);
    private static final int MAX_HISTORY = 100;

    private MinecraftServer server;
    private Path dataFile;
    private State state = new State();

    private final Map<UUID, CommandRegionDraft> drafts = new HashMap<>();
    private final Map<UUID, String> pendingDeletes = new HashMap<>();
    private final Map<UUID, BlockMode> blockModes = new HashMap<>();
    private final Map<UUID, Capture> captures = new HashMap<>();
    private final Map<UUID, Set<String>> personalVisualizations = new HashMap<>();
    private final Map<UUID, JoinPreview> joinPreviews = new HashMap<>();
    // Ids of the regions each player stood in at the last tick; no entry makes the next tick a
    // fresh entry into every region the player stands in.
    private final Map<UUID, Set<String>> presence = new HashMap<>();
    // One right-click must not both grab a border and save it.
    private final Map<UUID, Long> selectionSuppressedUntilTick = new HashMap<>();
    /**
     * Every per-player map must be listed here, or load and disconnect will leave its entries
     * behind.
     */
    private final List<Map<UUID, ?>> perPlayer = List.of(drafts, pendingDeletes, blockModes, captures,
            personalVisualizations, joinPreviews, presence, selectionSuppressedUntilTick);

    public synchronized void load(MinecraftServer minecraftServer) {
        server = minecraftServer;
        // Per-player state from an earlier world must not carry over.
        perPlayer.forEach(Map::clear);
        dataFile = minecraftServer.getWorldPath(LevelResource.ROOT).resolve("melvador").resolve("command-regions.json");
        try {
            // A missing file gives an empty state, and so does a file Gson reads as null, such as
            // an empty one.
            State loaded = Files.isRegularFile(dataFile) ? GSON.fromJson(Files.readString(dataFile), State.class) : null;
            state = loaded == null ? new State() : loaded;
            MelvaDor.LOGGER.info("Loaded {} Command Region(s)", state.current.regions.size());
        } catch (Exception exception) {
            // As in the other managers, an unreadable file leaves an empty state and is moved aside
            // to .unreadable, or else left in place with nothing saved over it.
            MelvaDor.LOGGER.error("Could not load Command Region data", exception);
            state = new State();
            try {
                // If the move fails, dataFile becomes null and saving is off for this session.
                Files.move(dataFile, dataFile.resolveSibling(dataFile.getFileName() + ".unreadable"));
            } catch (IOException notMoved) {
                dataFile = null;
            }
        }
    }

    /**
     * Writes a sibling .tmp file and moves it over the real one, so no reader sees half a file.
     */
    public synchronized void save() {
        if (dataFile != null) {
            try {
                // createDirectories returns the folder, so the temp file lands next to the data
                // file.
                Path temporary = Files.createDirectories(dataFile.getParent()).resolve(dataFile.getFileName() + ".tmp");
                Files.writeString(temporary, GSON.toJson(state));
                // Where an atomic move is unsupported, a plain replace is used, as the other managers do.
                try {
                    Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (IOException unsupportedAtomicMove) {
                    Files.move(temporary, dataFile, StandardCopyOption.REPLACE_EXISTING);
                }
            } catch (IOException exception) {
                MelvaDor.LOGGER.error("Could not save Command Region data", exception);
            }
        }
    }

    public synchronized boolean hasEditingMode(UUID editor) {
        return drafts.containsKey(editor) || blockModes.containsKey(editor);
    }

    public synchronized boolean isBlockCreateMode(UUID editor) {
        return blockModes.containsKey(editor);
    }

    /**
     * Block mode counts as editing in its dimension, like a draft.
     */
    public synchronized boolean isEditingHere(ServerPlayer editor) {
        CommandRegionDraft draft = drafts.get(editor.getUUID());
        BlockMode mode = blockModes.get(editor.getUUID());
        return draft != null && draft.dimension.equals(dimension(editor))
                || mode != null && mode.dimension().equals(dimension(editor));
    }

    public synchronized boolean canSelectVisibleRegion(ServerPlayer editor) {
        return isGamemaster(editor) && hasPersonalVisualizationHere(editor);
    }

    public synchronized boolean hasPersonalVisualizationHere(ServerPlayer editor) {
        return personalVisualizations.getOrDefault(editor.getUUID(), Set.of()).contains(dimension(editor));
    }

    /**
     * Drops the draft, a pending delete, block mode and a capture; what was saved stays saved.
     */
    public synchronized boolean cancel(ServerPlayer editor) {
        UUID id = editor.getUUID();
        pendingDeletes.remove(id);
        // Non-short-circuit |, so all three are removed even when an earlier one was present. The
        // pending delete does not count toward the result.
        return drafts.remove(id) != null | blockModes.remove(id) != null | captures.remove(id) != null;
    }

    public synchronized void validateEditorDimension(ServerPlayer editor) {
        UUID id = editor.getUUID();
        // Captures are kept on a dimension change; only the draft, pending delete and block mode
        // go.
        if (!hasEditingMode(id) || isEditingHere(editor)) {
            return;
        }
        drafts.remove(id);
        pendingDeletes.remove(id);
        blockModes.remove(id);
        editor.sendSystemMessage(Component.literal("Command Region edit cancelled because you changed dimensions.")
                .withStyle(ChatFormatting.YELLOW));
    }

    /**
     * Operators get a 200-tick preview of the borders unless it was switched off for the dimension.
     */
    public synchronized void onPlayerJoin(ServerPlayer player) {
        String dimension = dimension(player);
        // The preview is on unless it was switched off for this dimension. The operator check
        // happens when borders are drawn.
        if (state.current.joinVisualization.getOrDefault(dimension, true)) {
            // 200 ticks is 10 seconds at 20 ticks per second.
            joinPreviews.put(player.getUUID(), new JoinPreview(dimension, server.getTickCount() + 200L));
        }
    }

    /**
     * Saves too, since the player's last safe point changes every tick without a save.
     */
    public synchronized void onPlayerDisconnect(UUID player) {
        perPlayer.forEach(map -> map.remove(player));
        save();
    }

    /**
     * The first right-click grabs the looked-at edge or corner of the player's draft or, with no
     * draft and visualization on, of a visible saved region; the next one saves the draft where
     * the player now stands and releases it.
     */
    public synchronized boolean selectBorderFromLook(ServerPlayer editor) {
        if (!isGamemaster(editor)) {
            return false;
        }
        UUID id = editor.getUUID();
        // Returns true so a right-click fired again within two ticks of a grab or release still
        // counts as handled. With no entry, -1 never suppresses.
        if (server.getTickCount() <= selectionSuppressedUntilTick.getOrDefault(id, -1L)) {
            return true;
        }
        CommandRegionDraft draft = drafts.get(id);
        // A draft held in another editor mode or dimension leaves the click to other handlers.
        if (draft != null && (!RegionEditorMode.isActive(id, RegionEditorMode.Type.COMMAND_REGION)
                || !draft.dimension.equals(dimension(editor)))) {
            return false;
        }
        if (draft != null && draft.hasSelection()) {
            return saveFromSecondClick(editor, draft);
        }
        if (draft == null && !canSelectVisibleRegion(editor)) {
            return false;
        }
        // With a draft, only the draft's own shape can be grabbed; without one, any saved region
        // in this dimension.
        Pick pick = pickFromLook(editor, draft != null ? List.of(new CommandRegion(draft))
                : state.current.regions.stream().filter(region -> region.dimension.equals(dimension(editor))).toList());
        if (pick == null) {
            return false;
        }
        if (draft == null) {
            // Editing a saved region starts a draft bound to its id, and clears any stale pending
            // delete.
            draft = new CommandRegionDraft(pick.region());
            drafts.put(id, draft);
            pendingDeletes.remove(id);
            MelvaDor.activateEditor(editor, RegionEditorMode.Type.COMMAND_REGION);
        }
        RegionEdge edge = pick.edge();
        // The player's reference is the block under the feet; the edit later moves by how far that
        // block moves.
        draft.selectBorder(edge.startCorner(), edge.endCorner(), pick.fraction(), edge.start().distanceTo(edge.end()),
                editor.blockPosition().below());
        selectionSuppressedUntilTick.put(id, server.getTickCount() + 2L);
        editor.sendSystemMessage(Component.literal("Command Region " + (draft.isEdgeSelected() ? "edge" : "corner")
                + " selected. Move to the endpoint, then right-click again to save and release it."));
        editor.sendSystemMessage(Component.literal("Run " + (draft.regionId() == null ? ""
                : "/command-region delete to delete this region instead, or ")
                + "/command-region cancel to release it without saving.").withStyle(ChatFormatting.GRAY));
        return true;
    }

    private boolean saveFromSecondClick(ServerPlayer editor, CommandRegionDraft draft) {
        // A second click is not allowed to save a region whose delete is pending.
        if (draft.regionId() != null && draft.regionId().equals(pendingDeletes.get(editor.getUUID()))) {
            editor.sendSystemMessage(Component.literal("Deletion is pending for this yellow Command Region. Run "
                    + "/command-region delete again to confirm, or /command-region cancel to keep it.")
                    .withStyle(ChatFormatting.YELLOW));
            return true;
        }
        draft.moveSelectedWithPlayer(editor.blockPosition().below());
        CommandRegion region = release(editor, draft, "Saved Command Region");
        editor.sendSystemMessage(Component.literal("Command Region saved from [" + region.minX + ", " + region.minY
                + ", " + region.minZ + "] to [" + region.maxX + ", " + region.maxY + ", " + region.maxZ + "].")
                .withStyle(ChatFormatting.GREEN));
        editor.sendSystemMessage(Component.literal("Edit released. Right-click another visible border to edit it.")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    public synchronized boolean placeBlockCreatePointFromLook(ServerPlayer editor) {
        BlockMode mode = blockModes.get(editor.getUUID());
        if (mode == null || !mode.dimension().equals(dimension(editor))) {
            return false;
        }
        BlockPos point = lookedAtBlock(editor);
        // Placing the same block twice adds nothing and sends no message, but the click is still
        // consumed.
        if (mode.points().add(point)) {
            editor.sendSystemMessage(Component.literal("Block border " + mode.points().size() + " placed at ["
                    + point.getX() + ", " + point.getY() + ", " + point.getZ() + "]."));
        }
        return true;
    }

    public synchronized boolean captureMessage(ServerPlayer player, String message) {
        return capture(player, false, message);
    }

    /**
     * Only a command block counts; any other block is used as usual.
     */
    public synchronized boolean captureCommandBlock(ServerPlayer player, BlockPos pos) {
        Capture capture = captures.get(player.getUUID());
        // A message capture or no capture returns false, so the block is used as usual.
        return capture != null && capture.command()
                && player.level().getBlockEntity(pos) instanceof CommandBlockEntity block
                && capture(player, true, block.getCommandBlock().getCommand());
    }

    public synchronized boolean captureCommand(ServerPlayer player, String command) {
        return capture(player, true, command);
    }

    private boolean capture(ServerPlayer player, boolean command, String value) {
        Capture capture = captures.get(player.getUUID());
        // A capture of the other kind stays pending.
        if (capture == null || capture.command() != command) {
            return false;
        }
        // Removed before the lookup, so even a vanished region ends the capture.
        captures.remove(player.getUUID());
        int index = indexOf(capture.regionId());
        if (index < 0) {
            player.sendSystemMessage(Component.literal("That Command Region no longer exists; nothing was saved.")
                    .withStyle(ChatFormatting.RED));
            return true;
        }
        CommandRegion region = update(player, state.current.regions.get(index),
                command ? "Set Command Region command" : "Set Command Region message", draft -> {
                    if (command) {
                        draft.setCommand(value);
                    } else {
                        draft.setMessage(value);
                    }
                });
        player.sendSystemMessage(command
                ? Component.literal("Command Region command set to "
                        + (region.command == null ? "none" : "/" + region.command) + ".").withStyle(ChatFormatting.GREEN)
                : Component.literal("Command Region message set to: ").append(region.message == null
                        ? Component.literal("none") : FormattedRegionMessage.parse(region.message)));
        return true;
    }

    /**
     * A player who joins inside a command region is put back at their last point outside command
     * regions in that dimension, so the rejoin does not count as walking in.
     */
    public synchronized void preparePlayerEntry(ServerPlayer player) {
        SafePoint point = state.safePoints.get(player.getUUID().toString());
        // Only within the saved dimension and only when the player now stands in a command region.
        if (point != null && point.dimension().equals(dimension(player)) && regionAt(player) != null) {
            player.teleportTo(player.level(), point.x(), point.y(), point.z(), Set.of(), point.yaw(), point.pitch(), false);
        }
    }

    public synchronized void resetPlayerPresence(UUID player) {
        presence.remove(player);
    }

    public synchronized void beginCreate(ServerPlayer editor, int radius) {
        // A radius outside 1 to 512 is rejected before any state changes.
        if (radius < 1 || radius > 512) {
            throw new IllegalArgumentException("Radius must be between 1 and 512 blocks.");
        }
        startEditing(editor);
        drafts.put(editor.getUUID(), new CommandRegionDraft(editor, radius));
    }

    public synchronized void beginBlockCreate(ServerPlayer editor) {
        startEditing(editor);
        blockModes.put(editor.getUUID(), new BlockMode(dimension(editor), new LinkedHashSet<>()));
    }

    private void startEditing(ServerPlayer editor) {
        // Starting a new edit first drops the player's draft, block mode and capture.
        cancel(editor);
        MelvaDor.activateEditor(editor, RegionEditorMode.Type.COMMAND_REGION);
    }

    /**
     * Saves one region spanning the outer bounds of all placed points and leaves block mode.
     */
    public synchronized CommandRegion finishBlockCreate(ServerPlayer editor) {
        BlockMode mode = blockModes.get(editor.getUUID());
        if (mode == null) {
            throw new IllegalStateException("You are not in Command Region block mode.");
        }
        if (mode.points().isEmpty()) {
            throw new IllegalStateException("Right-click at least one block or air first, or use /command-region block cancel.");
        }
        blockModes.remove(editor.getUUID());
        // E.g. points (1,5,3) and (4,2,9) give min (1,2,3) and max (4,5,9).
        return store(new CommandRegion(mode.dimension(), bound(mode.points(), IntSummaryStatistics::getMin),
                bound(mode.points(), IntSummaryStatistics::getMax)), "Created Command Region in block mode");
    }

    public synchronized boolean cancelBlockCreate(ServerPlayer editor) {
        return blockModes.remove(editor.getUUID()) != null;
    }

    /**
     * Visualization is per dimension. Hiding it drops the player's draft and pending delete and
     * leaves editor mode; showing it puts operators into command-region editor mode.
     */
    public synchronized boolean togglePersonalVisualization(ServerPlayer viewer) {
        UUID id = viewer.getUUID();
        Set<String> dimensions = personalVisualizations.computeIfAbsent(id, ignored -> new HashSet<>());
        // Set.add returns false when this dimension was already on, so this call turns it off.
        boolean enabled = dimensions.add(dimension(viewer));
        if (!enabled) {
            dimensions.remove(dimension(viewer));
            drafts.remove(id);
            pendingDeletes.remove(id);
            // The draft and pending delete go even when they belong to another dimension.
            RegionEditorMode.clear(id, RegionEditorMode.Type.COMMAND_REGION);
        } else if (isGamemaster(viewer)) {
            MelvaDor.activateEditor(viewer, RegionEditorMode.Type.COMMAND_REGION);
        }
        return enabled;
    }

    public synchronized int regionCount(String dimension) {
        return (int) state.current.regions.stream().filter(region -> region.dimension.equals(dimension)).count();
    }

    public synchronized void setForcedVisualization(String dimension, boolean enabled) {
        change((enabled ? "Enabled" : "Disabled") + " forced Command Region visualization in " + dimension,
                () -> state.current.forcedVisualization.put(dimension, enabled));
    }

    public synchronized void setJoinVisualization(String dimension, boolean enabled) {
        change((enabled ? "Enabled" : "Disabled") + " the Command Region join preview in " + dimension,
                () -> state.current.joinVisualization.put(dimension, enabled));
    }

    /**
     * Saves the selected region unchanged and releases it; the player's next slash command (which
     * the proxy captures) or command-block click becomes its command.
     */
    public synchronized void beginCommandCapture(ServerPlayer editor) {
        // release saves and ends the edit first; the capture keeps only the region id, so a later
        // update finds the region by id.
        captures.put(editor.getUUID(), new Capture(release(editor, selected(editor), "Saved Command Region").id, true));
    }

    public synchronized void beginMessageCapture(ServerPlayer editor) {
        captures.put(editor.getUUID(), new Capture(release(editor, selected(editor), "Saved Command Region").id, false));
    }

    public synchronized boolean clearCommand(ServerPlayer editor) {
        return edit(editor, "Cleared Command Region command", draft -> {
            // The result tells whether anything was cleared. The region is still released and
            // stored, and change records nothing when it is unchanged.
            boolean had = draft.command() != null;
            draft.setCommand(null);
            return had;
        });
    }

    public synchronized boolean clearMessage(ServerPlayer editor) {
        return edit(editor, "Cleared Command Region message", draft -> {
            boolean had = draft.message() != null;
            draft.setMessage(null);
            return had;
        });
    }

    public synchronized boolean exclude(ServerPlayer editor, String username) {
        return edit(editor, "Excluded " + username + " from a Command Region", draft -> draft.exclude(username));
    }

    public synchronized boolean include(ServerPlayer editor, String username) {
        return edit(editor, "Included " + username + " in a Command Region", draft -> draft.include(username));
    }

    /**
     * Uses the region the player stands in, not a selected one.
     */
    public synchronized CommandRegion setUseLimitAtPlayer(ServerPlayer editor, int uses) {
        CommandRegion region = regionAt(editor);
        if (region == null) return null;
        // The value is passed on unchecked; in enteredRegions 0 means unlimited.
        return update(editor, region, "Set Command Region use limit to " + uses, draft -> draft.setMaxUsesPerPlayer(uses));
    }

    /**
     * Two steps: the first call marks the selected region for deletion (it turns yellow) and returns
     * null; the same call again deletes it.
     */
    public synchronized ProtectionRegionDelete requestDelete(ServerPlayer editor) {
        UUID id = editor.getUUID();
        CommandRegionDraft draft = drafts.get(id);
        if (draft == null || !draft.hasSelection() || draft.regionId() == null) {
            throw new IllegalStateException(
                    "First use /command-region visualize, then right-click the border of the region you want to delete.");
        }
        // put returns the previous pending id. It equals this region only on the second call; the
        // first returns null and leaves this region pending.
        if (!draft.regionId().equals(pendingDeletes.put(id, draft.regionId()))) {
            return null;
        }
        // Cleared before the index check, so a region deleted meanwhile still ends the edit.
        drafts.remove(id);
        pendingDeletes.remove(id);
        int index = indexOf(draft.regionId());
        if (index < 0) {
            throw new IllegalStateException("That Command Region no longer exists.");
        }
        CommandRegion removed = state.current.regions.get(index);
        // The index was found under the same lock and change runs the edit at once, so it still
        // points at this region.
        change("Deleted Command Region", () -> state.current.regions.remove(index));
        return new ProtectionRegionDelete(removed.minX, removed.minY, removed.minZ, removed.maxX, removed.maxY, removed.maxZ);
    }

    public synchronized List<RegionDetails> regionDetails(String dimension) {
        return state.current.regions.stream()
                .filter(region -> region.dimension.equals(dimension))
                .map(region -> new RegionDetails(region.command, region.message, region.maxUsesPerPlayer,
                        Set.copyOf(region.excludedPlayers), region.min(), region.max()))
                .toList();
    }

    public synchronized String undo() {
        return step(state.undo, state.redo, true);
    }

    public synchronized String redo() {
        return step(state.redo, state.undo, false);
    }

    /**
     * Runs the command of each region a player has just walked into, and every 5th tick draws
     * the borders each player sees.
     */
    public void tick(MinecraftServer minecraftServer) {
        // Iterates a copy, since commands run below may change the player list.
        for (ServerPlayer player : List.copyOf(minecraftServer.getPlayerList().getPlayers())) {
            for (CommandRegion region : enteredRegions(player)) {
                if (region.message != null) {
                    // The message is only sent together with a due command, never on its own.
                    player.sendSystemMessage(FormattedRegionMessage.parse(region.message));
                }
                // Run by the server for the player, where the player stands, as a command block
                // would run it.
                minecraftServer.getCommands().performPrefixedCommand(minecraftServer.createCommandSourceStack()
                        .withEntity(player).withLevel(player.level()).withPosition(player.position()), region.command);
            }
            // Borders are redrawn every 5th tick, not every tick.
            if (minecraftServer.getTickCount() % 5 == 0) {
                for (Border border : borders(player)) {
                    WorldProtectionManager.drawBox(player, player.level(), border.min(), border.max(), border.line());
                }
            }
        }
    }

    /**
     * Records where the player stands and returns the regions just walked into whose command is
     * due: the region has one, the player is not excluded and has uses left. Each such entry counts
     * as a use. Standing outside every region records the player's last safe point.
     */
    private synchronized List<CommandRegion> enteredRegions(ServerPlayer player) {
        String dimension = dimension(player);
        String playerId = player.getUUID().toString();
        List<CommandRegion> inside = state.current.regions.stream()
                .filter(region -> region.contains(dimension, player.blockPosition())).toList();
        // put returns the previous set; null on the first tick makes every current region a fresh
        // entry.
        Set<String> before = presence.put(player.getUUID(), inside.stream().map(region -> region.id).collect(Collectors.toSet()));
        if (inside.isEmpty()) {
            // Kept with the rotation so preparePlayerEntry can restore the view too. It is saved
            // later, not on this tick.
            state.safePoints.put(playerId, new SafePoint(dimension, player.getX(), player.getY(), player.getZ(),
                    player.getYRot(), player.getXRot()));
        }
        List<CommandRegion> due = new ArrayList<>();
        for (CommandRegion region : inside) {
            // Skipped when the player was already inside, the region has no command, or the player
            // is excluded.
            if (before != null && before.contains(region.id) || region.command == null
                    || region.excludedPlayers.contains(CommandRegion.normalizeName(player.getGameProfile().name()))) {
                continue;
            }
            Map<String, Integer> uses = state.usesByRegion.computeIfAbsent(region.id, ignored -> new HashMap<>());
            int used = uses.getOrDefault(playerId, 0);
            // A limit of 3 runs on the first three entries; further entries are skipped and not
            // counted.
            if (region.maxUsesPerPlayer == 0 || used < region.maxUsesPerPlayer) {
                uses.put(playerId, used + 1);
                due.add(region);
            }
        }
        if (!due.isEmpty()) {
            // Saves only when a use was counted; a changed safe point alone waits for a later
            // save.
            save();
        }
        return due;
    }

    /**
     * Saved regions show in blue (no command) or green to a player with visualization on here, and
     * to operators while forced or during their join preview. The player's own draft replaces its
     * saved region, yellow while its delete is pending, with the moved shape in purple; block-mode
     * points show as blue single blocks.
     */
    private synchronized List<Border> borders(ServerPlayer player) {
        UUID id = player.getUUID();
        String dimension = dimension(player);
        CommandRegionDraft draft = drafts.get(id);
        JoinPreview join = joinPreviews.get(id);
        // Personal visualization shows to anyone; forced visualization and the join preview only
        // to operators.
        boolean shown = hasPersonalVisualizationHere(player)
                || (state.current.forcedVisualization.getOrDefault(dimension, false)
                        || join != null && join.dimension().equals(dimension) && server.getTickCount() < join.untilTick())
                && isGamemaster(player);
        List<Border> borders = new ArrayList<>();
        for (CommandRegion region : state.current.regions) {
            // The region being edited is drawn from its draft below, not from its saved state.
            if (shown && region.dimension.equals(dimension) && (draft == null || !region.id.equals(draft.regionId()))) {
                borders.add(new Border(region.min(), region.max(), line(region.command)));
            }
        }
        if (draft != null && draft.dimension.equals(dimension)) {
            boolean deleting = draft.regionId() != null && draft.regionId().equals(pendingDeletes.get(id));
            // Yellow while this region's delete is pending, else the draft's own command colour.
            borders.add(new Border(draft.min(), draft.max(), deleting ? WorldProtectionManager.SELECTED : line(draft.command())));
            if (draft.hasSelection()) {
                // Where the shape would be if the player clicked to save now.
                CuboidEditHandle.Bounds moved = draft.previewForPlayer(player.blockPosition().below());
                borders.add(new Border(moved.min(), moved.max(), WorldProtectionManager.PREVIEW_LINE));
            }
        }
        BlockMode mode = blockModes.get(id);
        if (mode != null && mode.dimension().equals(dimension)) {
            mode.points().forEach(point -> borders.add(new Border(point, point, WorldProtectionManager.NORMAL_LINE)));
        }
        return borders;
    }

    private static DustParticleOptions line(String command) {
        return command == null ? WorldProtectionManager.NORMAL_LINE : CONFIGURED_LINE;
    }

    /**
     * The player's draft, or else a draft of the region the player stands in.
     */
    private CommandRegionDraft selected(ServerPlayer editor) {
        CommandRegionDraft draft = drafts.get(editor.getUUID());
        if (draft != null) {
            return draft;
        }
        CommandRegion region = regionAt(editor);
        if (region == null) {
            throw new IllegalStateException(
                    "Stand inside a saved Command Region, or visualize and right-click the region you want to change.");
        }
        // This draft is not put in drafts, so the edit ends when the caller releases it.
        return new CommandRegionDraft(region);
    }

    private boolean edit(ServerPlayer editor, String description, Predicate<CommandRegionDraft> change) {
        CommandRegionDraft draft = selected(editor);
        // The change is applied before release, so the draft is released and stored even when
        // nothing changed.
        boolean changed = change.test(draft);
        release(editor, draft, description);
        return changed;
    }

    /**
     * Saves the draft as its bounds stand and ends the player's edit.
     */
    private CommandRegion release(ServerPlayer editor, CommandRegionDraft draft, String description) {
        UUID id = editor.getUUID();
        drafts.remove(id);
        pendingDeletes.remove(id);
        // The click that released the draft must not grab a border in the next two ticks.
        selectionSuppressedUntilTick.put(id, server.getTickCount() + 2L);
        draft.releaseSelection();
        // The draft keeps the region's id, so store replaces that region in place.
        return store(new CommandRegion(draft), description);
    }

    /**
     * Changes a saved region outside an edit. A draft the player holds of the same region gets the
     * change too, so saving that draft later keeps it.
     */
    private CommandRegion update(ServerPlayer player, CommandRegion region, String description,
            Consumer<CommandRegionDraft> change) {
        CommandRegionDraft held = drafts.get(player.getUUID());
        if (held != null && region.id.equals(held.regionId())) {
            // Without this, saving the held draft later would undo the change.
            change.accept(held);
        }
        CommandRegionDraft draft = new CommandRegionDraft(region);
        change.accept(draft);
        return store(new CommandRegion(draft), description);
    }

    /**
     * A region replaces the saved one with its id at the same place in the list; a new region, or
     * one deleted meanwhile, is appended.
     */
    private CommandRegion store(CommandRegion region, String description) {
        if (region.id == null) {
            // A new region gets its id before change, so indexOf finds no match and it is
            // appended.
            region.id = UUID.randomUUID().toString();
        }
        change(description, () -> {
            int index = indexOf(region.id);
            if (index < 0) {
                state.current.regions.add(region);
            } else {
                state.current.regions.set(index, region);
            }
        });
        return region;
    }

    /**
     * Each change of the regions or visualization settings is recorded for undo, keeping the newest
     * 100, clears redo and saves. An edit that changed nothing is not recorded.
     */
    private void change(String description, Runnable edit) {
        Regions before = copy(state.current);
        edit.run();
        // Compared as JSON, so an edit that changed nothing leaves history and the file untouched.
        if (GSON.toJson(before).equals(GSON.toJson(state.current))) {
            return;
        }
        state.undo.add(new HistoryEntry(before, copy(state.current), description));
        if (state.undo.size() > MAX_HISTORY) {
            // Drops the oldest entry, keeping at most MAX_HISTORY.
            state.undo.remove(0);
        }
        // A new change invalidates everything that could be redone.
        state.redo.clear();
        save();
    }

    /**
     * Moves the newest entry from one list to the other and restores its snapshot. Drafts and
     * pending deletes may refer to regions that changed, so they are dropped.
     */
    private String step(List<HistoryEntry> from, List<HistoryEntry> to, boolean undo) {
        if (from.isEmpty()) {
            return null;
        }
        HistoryEntry entry = from.remove(from.size() - 1);
        to.add(entry);
        // A copy, so later edits to current cannot alter the stored snapshot.
        state.current = copy(undo ? entry.before() : entry.after());
        // Block modes and captures stay; captures look their region up by id.
        drafts.clear();
        pendingDeletes.clear();
        save();
        return entry.description();
    }

    private static Regions copy(Regions regions) {
        // A deep copy by JSON round trip; no list or map is shared with the source.
        return GSON.fromJson(GSON.toJson(regions), Regions.class);
    }

    private int indexOf(String regionId) {
        for (int i = 0; i < state.current.regions.size(); i++) {
            if (state.current.regions.get(i).id.equals(regionId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The smallest region the player stands in; of equal ones, the newest.
     */
    private CommandRegion regionAt(ServerPlayer player) {
        CommandRegion best = null;
        for (CommandRegion region : state.current.regions) {
            // With <=, a later region of equal volume replaces an earlier one. New regions are
            // appended, so the newest wins.
            if (region.contains(dimension(player), player.blockPosition()) && (best == null || volume(region) <= volume(best))) {
                best = region;
            }
        }
        return best;
    }

    private static long volume(CommandRegion region) {
        // Widened to long so large regions cannot overflow int. Bounds 0..9, 0..4, 0..2 give 10 *
        // 5 * 3 = 150.
        return ((long) region.maxX - region.minX + 1L) * ((long) region.maxY - region.minY + 1L)
                * ((long) region.maxZ - region.minZ + 1L);
    }

    private static BlockPos bound(Set<BlockPos> points, ToIntFunction<IntSummaryStatistics> pick) {
        return new BlockPos(pick.applyAsInt(points.stream().mapToInt(BlockPos::getX).summaryStatistics()),
                pick.applyAsInt(points.stream().mapToInt(BlockPos::getY).summaryStatistics()),
                pick.applyAsInt(points.stream().mapToInt(BlockPos::getZ).summaryStatistics()));
    }

    /**
     * Picks the looked-at border edge by the rules of WorldProtectionManager: within 1.5 blocks of
     * the look ray and a 7.5° cone around it, no farther than borders are drawn; the best-aligned
     * edge wins, and of near-equal ones the nearer.
     */
    private static Pick pickFromLook(ServerPlayer editor, List<CommandRegion> candidates) {
        Vec3 eye = editor.getEyePosition();
        Vec3 look = editor.getLookAngle().normalize();
        double visibleDistance = RegionSelectionRay.visibleDistance(editor);
        Pick best = null;
        // Starting at cos 7.5° (about 0.991) means only edges inside the cone can win.
        double bestAlignment = Math.cos(Math.toRadians(7.5D));
        double bestRayDistance = Double.MAX_VALUE;
        for (CommandRegion region : candidates) {
            for (RegionEdge edge : WorldProtectionManager.boxEdges(region.min(), region.max())) {
                RaySegmentDistance distance = WorldProtectionManager.rayToSegmentDistance(eye, look, edge.start(), edge.end());
                double ray = distance.rayDistance();
                // The cosine of the angle between the look and the edge's nearest point: 1
                // straight ahead, lower farther off the ray.
                double alignment = ray / Math.sqrt(ray * ray + distance.separationSquared());
                // ray > 0 rules out edges behind the eye.
                boolean reachable = ray > 0.0D && ray <= visibleDistance
                        && distance.separationSquared() <= WorldProtectionManager.LOOK_SELECTION_DISTANCE_SQUARED;
                if (reachable && (alignment > bestAlignment
                        || Math.abs(alignment - bestAlignment) < 1.0E-9D && ray < bestRayDistance)) {
                    best = new Pick(region, edge, distance.segmentFraction());
                    bestAlignment = alignment;
                    bestRayDistance = ray;
                }
            }
        }
        return best;
    }

    /**
     * The first non-air block along the look within the player's block reach, or else the air
     * block at the end of that reach.
     */
    private static BlockPos lookedAtBlock(ServerPlayer player) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getLookAngle().normalize();
        double reach = player.blockInteractionRange();
        // Steps of 0.05 blocks up to, but not including, the full reach.
        for (double distance = 0.0D; distance < reach; distance += 0.05D) {
            Vec3 point = eye.add(look.scale(distance));
            BlockPos pos = BlockPos.containing(point.x, point.y, point.z);
            if (!player.level().getBlockState(pos).isAir()) {
                return pos;
            }
        }
        Vec3 end = eye.add(look.scale(reach));
        // With no block hit, the air block at full reach is used, so block mode can mark points in
        // the air.
        return BlockPos.containing(end.x, end.y, end.z);
    }

    private static boolean isGamemaster(ServerPlayer player) {
        return Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack());
    }

    private static String dimension(ServerPlayer player) {
        return player.level().dimension().identifier().toString();
    }

    /**
     * The part of the state that undo and redo restore.
     */
    private static final class Regions {
        List<CommandRegion> regions = new ArrayList<>();
        Map<String, Boolean> forcedVisualization = new HashMap<>();
        Map<String, Boolean> joinVisualization = new HashMap<>();
    }

    private static final class State {
        /**
         * Use counts and safe points sit outside current, so undo and redo never restore them.
         */
        Regions current = new Regions();
        // Region id -> player UUID -> entries that ran the region's command.
        Map<String, Map<String, Integer>> usesByRegion = new HashMap<>();
        // Player UUID -> where the player last stood outside every command region.
        Map<String, SafePoint> safePoints = new HashMap<>();
        List<HistoryEntry> undo = new ArrayList<>();
        List<HistoryEntry> redo = new ArrayList<>();
    }

    private record HistoryEntry(Regions before, Regions after, String description) {
    }

    private record SafePoint(String dimension, double x, double y, double z, float yaw, float pitch) {
    }

    /**
     * untilTick is an absolute server tick; the preview ends once the tick count reaches it.
     */
    private record JoinPreview(String dimension, long untilTick) {
    }

    /**
     * Placement order is kept (LinkedHashSet), which numbers the placement messages. A repeated
     * point is ignored.
     */
    private record BlockMode(String dimension, Set<BlockPos> points) {
    }

    /**
     * command is true for a command capture, false for a message capture.
     */
    private record Capture(String regionId, boolean command) {
    }

    private record Border(BlockPos min, BlockPos max, DustParticleOptions line) {
    }

    private record Pick(CommandRegion region, RegionEdge edge, double fraction) {
    }

    public record ProtectionRegionDelete(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
    }

    public record RegionDetails(String command, String message, int maxUsesPerPlayer, Set<String> excludedPlayers,
                                BlockPos min, BlockPos max) {
    }
}
