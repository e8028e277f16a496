/*
 * Server-side mod entry point that wires Fabric events to five shared managers held in static
 * fields: protection, command regions, spawns, homes and teleport warmups. Block and entity use
 * passes through command-block capture, region-editor selection and then protection checks, in
 * that order. Joins and disconnects fan out to each manager's per-player bookkeeping, server start
 * clears transient state before loading stored data, and stopping saves it. Each tick validates
 * and refreshes every player's editor mode before the managers tick, and protection state is
 * synced to clients last. Client payloads reach managers only through tasks queued with
 * server.execute.
 */
package com.melvador.v262;

import com.melvador.v262.network.ProtectionStatePayload;
import com.melvador.v262.network.SelectRadiusCornerPayload;
import com.melvador.v262.network.VelocityConnectPayload;
import com.melvador.v262.profile.BackendProfileService;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.ChatFormatting;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.level.block.ButtonBlock;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class MelvaDor implements ModInitializer {
    public static final String MOD_ID = "melvador";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);
    public static final WorldProtectionManager WORLD_PROTECTION = new WorldProtectionManager();
    public static final CommandRegionManager COMMAND_REGIONS = new CommandRegionManager();
    public static final WorldSpawnManager WORLD_SPAWNS = new WorldSpawnManager();
    public static final HomeManager HOMES = new HomeManager();
    public static final TeleportWarmupManager TELEPORT_WARMUPS = new TeleportWarmupManager();

    @Override
    public void onInitialize() {
        // Only players are forwarded to the warmup manager; damage to any other living entity is
        // ignored.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamage, damage, blocked) -> {
            if (entity instanceof ServerPlayer player) {
                TELEPORT_WARMUPS.onDamage(player);
            }
        });

        // A dead player's warmup entry is dropped by UUID, the same cleanup the disconnect handler
        // does.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {
            if (entity instanceof ServerPlayer player) TELEPORT_WARMUPS.remove(player.getUUID());
        });

        new BackendProfileService().register();

        // Each payload type must be registered for its direction before a receiver for it is
        // registered. VelocityConnectPayload appears in both directions because the same ID is
        // both sent to and received from clients.
        PayloadTypeRegistry.clientboundPlay().register(ProtectionStatePayload.ID, ProtectionStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VelocityConnectPayload.ID, VelocityConnectPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VelocityConnectPayload.ID, VelocityConnectPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectRadiusCornerPayload.ID, SelectRadiusCornerPayload.CODEC);
        // Requests with select false are discarded at once; the rest are queued onto the server
        // thread, whose result is not reported back to the client.
        ServerPlayNetworking.registerGlobalReceiver(SelectRadiusCornerPayload.ID, (payload, context) -> {
            if (!payload.select()) return;
            context.server().execute(() -> selectRegionFromLook(context.player()));
        });
        ServerPlayNetworking.registerGlobalReceiver(VelocityConnectPayload.ID, (payload, context) -> context.server()
                .execute(() -> receiveProxyMessage(context.player(), payload.data())));

        // Returning false blocks the chat message, so any message that captureMessage consumes as
        // input is never broadcast.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((message, sender, params) ->
                !COMMAND_REGIONS.captureMessage(sender, message.signedContent()));

        // Command-block capture wins first and returns FAIL so the block is not used. A successful
        // region selection then consumes the click with SUCCESS before protection is checked, so
        // editors can click inside protected areas. In a protected area, buttons are always
        // allowed and menu-opening blocks are allowed unless the player sneaks. For example, a
        // sneaking right-click on a menu block there falls through to FAIL.
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
            if (COMMAND_REGIONS.captureCommandBlock(serverPlayer, hit.getBlockPos())) {
                return InteractionResult.FAIL;
            }
            if (selectRegionFromLook(serverPlayer)) return InteractionResult.SUCCESS;
            if (!WORLD_PROTECTION.isProtected(serverPlayer, hit.getBlockPos())) return InteractionResult.PASS;
            BlockState state = world.getBlockState(hit.getBlockPos());
            if (state.getBlock() instanceof ButtonBlock) return InteractionResult.PASS;
            if (!player.isShiftKeyDown() && WorldInteractionPolicy.opensMenu(world, hit.getBlockPos(), state)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });

        // Protection is checked at the entity's block position, not the player's. Inside it, only
        // AbstractVillager entities remain usable.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hit) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) return InteractionResult.PASS;
            if (!WORLD_PROTECTION.isProtected(serverPlayer, entity.blockPosition())) return InteractionResult.PASS;
            return entity instanceof AbstractVillager ? InteractionResult.PASS : InteractionResult.FAIL;
        });
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            WorldProtectionCommands.register(dispatcher);
            CommandRegionCommands.register(dispatcher);
            WorldSpawnCommands.register(dispatcher);
            HomeCommands.register(dispatcher);
            RegionNavigationCommands.register(dispatcher);
        });
        // Transient per-player state is cleared before persisted data is loaded, so nothing from
        // an earlier server run in the same process survives.
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            TELEPORT_WARMUPS.clear();
            RegionEditorMode.clearAll();
            PlayerNameSuggestions.clear();
            RegionNavigationCommands.clear();
            WORLD_PROTECTION.load(server);
            COMMAND_REGIONS.load(server);
            WORLD_SPAWNS.load(server);
            HOMES.load(server);
        });
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            HOMES.refreshPlayerName(handler.player.getUUID(), handler.player.getGameProfile().name());
            // queueEntry is also hooked to ServerPlayerEvents.JOIN below, so it may be reached
            // from both join hooks.
            WORLD_SPAWNS.queueEntry(handler.player);
            WORLD_PROTECTION.onPlayerJoin(handler.player);
            COMMAND_REGIONS.onPlayerJoin(handler.player);
        });
        ServerPlayerEvents.JOIN.register(WORLD_SPAWNS::queueEntry);
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            TELEPORT_WARMUPS.remove(handler.player.getUUID());
            WORLD_PROTECTION.onPlayerDisconnect(handler.player.getUUID());
            COMMAND_REGIONS.onPlayerDisconnect(handler.player.getUUID());
            WORLD_SPAWNS.onDisconnect(handler.player.getUUID());
            HOMES.onDisconnect(handler.player.getUUID());
            PlayerNameSuggestions.remove(handler.player.getUUID());
            RegionNavigationCommands.remove(handler.player.getUUID());
            RegionEditorMode.clear(handler.player.getUUID());
        });
        // Warmups are dropped first, then each manager saves in the same order it was loaded.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            TELEPORT_WARMUPS.clear();
            WORLD_PROTECTION.save();
            COMMAND_REGIONS.save();
            WORLD_SPAWNS.save();
            HOMES.save();
        });
        // Editor validation and mode refresh run for every player before the managers tick, and
        // syncClients runs last so clients receive the state left by this tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                WORLD_PROTECTION.validateEditorDimension(player);
                COMMAND_REGIONS.validateEditorDimension(player);
                refreshEditorMode(player);
            }
            WORLD_SPAWNS.tick(server);
            WORLD_PROTECTION.tick(server);
            COMMAND_REGIONS.tick(server);
            TELEPORT_WARMUPS.tick(server);
            WORLD_PROTECTION.syncClients(server);
        });
        LOGGER.info("Server Enhancements Fabric component initialized for Minecraft 26.2.");
    }

    /**
     * Returns true when the look-based click was consumed. If the active editor also has an
     * editing mode, only that editor is tried; for command regions, block-create mode places a
     * point instead of selecting a border. With an active type but no editing mode, the active
     * editor is tried first and then the other one. With no active type, command regions are tried
     * before protection.
     */
    public static boolean selectRegionFromLook(ServerPlayer player) {
        RegionEditorMode.Type active = RegionEditorMode.active(player.getUUID());
        if (active == RegionEditorMode.Type.COMMAND_REGION
                && COMMAND_REGIONS.hasEditingMode(player.getUUID())) {
            return COMMAND_REGIONS.isBlockCreateMode(player.getUUID())
                    ? COMMAND_REGIONS.placeBlockCreatePointFromLook(player)
                    : COMMAND_REGIONS.selectBorderFromLook(player);
        }
        if (active == RegionEditorMode.Type.WORLD_PROTECTION
                && WORLD_PROTECTION.hasEditingMode(player.getUUID())) {
            return WORLD_PROTECTION.selectDraftCornerFromLook(player);
        }
        if (active == RegionEditorMode.Type.COMMAND_REGION) {
            if (COMMAND_REGIONS.selectBorderFromLook(player)) return true;
            return WORLD_PROTECTION.selectDraftCornerFromLook(player);
        }
        if (active == RegionEditorMode.Type.WORLD_PROTECTION) {
            if (WORLD_PROTECTION.selectDraftCornerFromLook(player)) return true;
            return COMMAND_REGIONS.selectBorderFromLook(player);
        }
        return COMMAND_REGIONS.selectBorderFromLook(player)
                || WORLD_PROTECTION.selectDraftCornerFromLook(player);
    }

    /**
     * True when the player is editing, or can select a visible region, in either system. The
     * checks short-circuit in the order shown.
     */
    public static boolean hasClientRegionInteraction(ServerPlayer player) {
        return WORLD_PROTECTION.isEditingHere(player)
                || COMMAND_REGIONS.isEditingHere(player)
                || WORLD_PROTECTION.canSelectVisibleRegion(player)
                || COMMAND_REGIONS.canSelectVisibleRegion(player);
    }

    /**
     * Only one editor keeps a draft. Activating command regions cancels the protection draft, and
     * any other type cancels the command-region edit. The player is told only when the cancel call
     * reports that something was actually dropped.
     */
    public static void activateEditor(ServerPlayer player, RegionEditorMode.Type type) {
        boolean cancelledOther = type == RegionEditorMode.Type.COMMAND_REGION
                ? WORLD_PROTECTION.cancelDraft(player)
                : COMMAND_REGIONS.cancel(player);
        if (cancelledOther) {
            player.sendSystemMessage(Component.literal(
                            "The other region editor was cancelled without saving.")
                    .withStyle(ChatFormatting.GRAY));
        }
        RegionEditorMode.activate(player.getUUID(), type);
    }

    /**
     * Players without gamemaster permission lose editor mode on every tick. For others, an active
     * edit in this place decides the mode, with command regions checked first. Otherwise the mode
     * follows the personal visualizations: if WORLD_PROTECTION is active but only the command
     * visualization is visible here, the mode switches to COMMAND_REGION. If neither is visible,
     * the mode is cleared.
     */
    private static void refreshEditorMode(ServerPlayer player) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS)
                .test(player.createCommandSourceStack())) {
            RegionEditorMode.clear(player.getUUID());
            return;
        }
        if (COMMAND_REGIONS.isEditingHere(player)) {
            RegionEditorMode.activate(player.getUUID(), RegionEditorMode.Type.COMMAND_REGION);
            return;
        }
        if (WORLD_PROTECTION.isEditingHere(player)) {
            RegionEditorMode.activate(player.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION);
            return;
        }
        RegionEditorMode.Type active = RegionEditorMode.active(player.getUUID());
        boolean commandVisible = COMMAND_REGIONS.hasPersonalVisualizationHere(player);
        boolean protectionVisible = WORLD_PROTECTION.hasPersonalVisualizationHere(player);
        // Keep the active editor while its visualization is still present here;
        // otherwise fall back to whichever visualization is visible.
        if (active == RegionEditorMode.Type.COMMAND_REGION && commandVisible) {
            return;
        }
        if (active == RegionEditorMode.Type.WORLD_PROTECTION && protectionVisible) {
            return;
        }
        if (commandVisible) {
            RegionEditorMode.activate(player.getUUID(), RegionEditorMode.Type.COMMAND_REGION);
        } else if (protectionVisible) {
            RegionEditorMode.activate(player.getUUID(), RegionEditorMode.Type.WORLD_PROTECTION);
        } else {
            RegionEditorMode.clear(player.getUUID());
        }
    }

    /**
     * Reads a UTF action name followed by that action's fields. Unknown actions are ignored
     * without a log. "PlayerList" carries an int count and then that many UTF names, so a count of
     * 3 reads three names. Any read failure, including running out of bytes or the count check, is
     * caught and logged with the player's name, and no names are applied.
     */
    private static void receiveProxyMessage(ServerPlayer player, byte[] data) {
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            String action = input.readUTF();
            if (action.equals("CapturedCommand")) {
                COMMAND_REGIONS.captureCommand(player, input.readUTF());
            } else if (action.equals("PlayerList")) {
                int count = input.readInt();
                // Bound the player count before allocating the list.
                if (count < 0 || count > 10_000) {
                    throw new IOException("Invalid proxy player count: " + count);
                }
                List<String> names = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    names.add(input.readUTF());
                }
                PlayerNameSuggestions.updateNetworkNames(player, names);
            }
        } catch (Exception exception) {
            LOGGER.warn("Rejected malformed Server Enhancements proxy response from {}",
                    player.getGameProfile().name(), exception);
        }
    }
}
