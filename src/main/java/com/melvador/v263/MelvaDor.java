/*
 * Sets up the server side of a Fabric mod. Static managers for world protection, command regions,
 * world spawns, homes and teleport warmups are driven by event callbacks registered in
 * onInitialize. Each manager loads its state when the server starts, saves it when the server
 * stops, and is ticked at the end of every server tick, after which protection state is synced to
 * clients. Block and entity use callbacks let command-region capture, region selection and
 * protection decide an interaction in a fixed order. Custom payloads bring corner-selection
 * requests and proxy messages, which are handled on the server thread.
 */
package com.melvador.v263;

import com.melvador.v263.network.ProtectionStatePayload;
import com.melvador.v263.network.SelectRadiusCornerPayload;
import com.melvador.v263.network.VelocityConnectPayload;
import com.melvador.v263.profile.BackendProfileService;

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

    /**
     * Static so that every callback registered below reaches the same instances; their persistent
     * state is loaded in SERVER_STARTED and written back in SERVER_STOPPING.
     */
    public static final WorldProtectionManager WORLD_PROTECTION = new WorldProtectionManager();
    public static final CommandRegionManager COMMAND_REGIONS = new CommandRegionManager();
    public static final WorldSpawnManager WORLD_SPAWNS = new WorldSpawnManager();
    public static final HomeManager HOMES = new HomeManager();
    public static final TeleportWarmupManager TELEPORT_WARMUPS = new TeleportWarmupManager();

    @Override
    public void onInitialize() {
        // Any damage a player takes is reported to the warmup manager, and a death removes the
        // player's warmup entry by UUID.
        ServerLivingEntityEvents.AFTER_DAMAGE.register((entity, source, baseDamageTaken, damageTaken, blocked) -> {
            if (entity instanceof ServerPlayer player) {
                TELEPORT_WARMUPS.onDamage(player);
            }
        });
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, damageSource) -> {
            if (entity instanceof ServerPlayer player) {
                TELEPORT_WARMUPS.remove(player.getUUID());
            }
        });
        new BackendProfileService().register();

        // Payload types must be registered for their direction before they are sent or received;
        // VelocityConnectPayload is registered both ways because both this server and the client
        // install receivers for the same ID.
        PayloadTypeRegistry.clientboundPlay().register(ProtectionStatePayload.ID, ProtectionStatePayload.CODEC);
        PayloadTypeRegistry.clientboundPlay().register(VelocityConnectPayload.ID, VelocityConnectPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(VelocityConnectPayload.ID, VelocityConnectPayload.CODEC);
        PayloadTypeRegistry.serverboundPlay().register(SelectRadiusCornerPayload.ID, SelectRadiusCornerPayload.CODEC);

        // Network receivers do not run on the server thread, so the selection is handed to it
        // through execute; a payload whose select flag is false is ignored.
        ServerPlayNetworking.registerGlobalReceiver(SelectRadiusCornerPayload.ID, (payload, context) -> {
            if (!payload.select()) {
                return;
            }
            context.server().execute(() -> selectRegionFromLook(context.player()));
        });

        ServerPlayNetworking.registerGlobalReceiver(VelocityConnectPayload.ID, (payload, context) ->
            context.server().execute(() -> receiveProxyMessage(context.player(), payload.data())));
        // Returning false from ALLOW_CHAT_MESSAGE blocks the message, so a message the
        // command-region manager captures is not broadcast.
        ServerMessageEvents.ALLOW_CHAT_MESSAGE.register((messageBody, sender, bound) ->
            !COMMAND_REGIONS.captureMessage(sender, messageBody.signedContent()));
        // Checks run in order and the first match decides: a captured command block returns FAIL,
        // a successful region selection consumes the click with SUCCESS, and a block outside
        // protection passes. Inside protection only buttons, and menu blocks clicked without
        // sneaking, are allowed; a sneaking click on a menu block fails.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (COMMAND_REGIONS.captureCommandBlock(serverPlayer, hitResult.getBlockPos())) {
                return InteractionResult.FAIL;
            }
            if (selectRegionFromLook(serverPlayer)) {
                return InteractionResult.SUCCESS;
            }
            if (!WORLD_PROTECTION.isProtected(serverPlayer, hitResult.getBlockPos())) {
                return InteractionResult.PASS;
            }
            BlockState state = world.getBlockState(hitResult.getBlockPos());
            if (state.getBlock() instanceof ButtonBlock) {
                return InteractionResult.PASS;
            }
            if (!player.isShiftKeyDown() && WorldInteractionPolicy.opensMenu(world, hitResult.getBlockPos(), state)) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });

        // Inside protection, the only entities a player may use are AbstractVillager instances;
        // everything else is refused.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!(player instanceof ServerPlayer serverPlayer)) {
                return InteractionResult.PASS;
            }
            if (!WORLD_PROTECTION.isProtected(serverPlayer, entity.blockPosition())) {
                return InteractionResult.PASS;
            }
            if (entity instanceof AbstractVillager) {
                return InteractionResult.PASS;
            }
            return InteractionResult.FAIL;
        });

        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            WorldProtectionCommands.register(dispatcher);
            CommandRegionCommands.register(dispatcher);
            WorldSpawnCommands.register(dispatcher);
            HomeCommands.register(dispatcher);
            RegionNavigationCommands.register(dispatcher);
        });

        // Per-session caches are cleared before the managers load, so no warmup, editor mode or
        // name suggestion from an earlier start remains.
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
            WORLD_SPAWNS.queueEntry(handler.player);

            WORLD_PROTECTION.onPlayerJoin(handler.player);
            COMMAND_REGIONS.onPlayerJoin(handler.player);
        });
        // queueEntry is attached to this hook as well as the connection join above, so it can be
        // called twice for one player joining.
        ServerPlayerEvents.JOIN.register(WORLD_SPAWNS::queueEntry);

        // Every manager drops its per-player state by UUID, so nothing is kept for a player who
        // left.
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
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            TELEPORT_WARMUPS.clear();
            WORLD_PROTECTION.save();
            COMMAND_REGIONS.save();
            WORLD_SPAWNS.save();
            HOMES.save();
        });

        // Per-player validation and editor-mode refresh run before the managers tick, and
        // syncClients runs last so clients receive the state as this tick left it.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            for (var player : server.getPlayerList().getPlayers()) {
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

        LOGGER.info("Server Enhancements Fabric component initialized for Minecraft 26.3.");
    }

    /**
     * Returns true when the look selected something, which the block callback turns into a
     * consumed click. An active editor with an editing mode wins outright, and command-region
     * block-create mode places a point instead of picking a border. Without an editing mode, the
     * active type is tried first and then the other; with no active type, command regions go
     * first. Example: active WORLD_PROTECTION with no editing mode and no corner found, so a
     * command-region border is tried.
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
            if (COMMAND_REGIONS.selectBorderFromLook(player)) {
                return true;
            }
            return WORLD_PROTECTION.selectDraftCornerFromLook(player);
        }
        if (active == RegionEditorMode.Type.WORLD_PROTECTION) {
            if (WORLD_PROTECTION.selectDraftCornerFromLook(player)) {
                return true;
            }
            return COMMAND_REGIONS.selectBorderFromLook(player);
        }
        return COMMAND_REGIONS.selectBorderFromLook(player)
            || WORLD_PROTECTION.selectDraftCornerFromLook(player);
    }

    /**
     * True when the player is editing, or can select a visible region, of either kind.
     */
    public static boolean hasClientRegionInteraction(ServerPlayer player) {
        return WORLD_PROTECTION.isEditingHere(player)
            || COMMAND_REGIONS.isEditingHere(player)
            || WORLD_PROTECTION.canSelectVisibleRegion(player)
            || COMMAND_REGIONS.canSelectVisibleRegion(player);
    }

    /**
     * Starting one editor cancels the other kind's draft or session without saving, and the player
     * is told only if something was actually cancelled.
     */
    public static void activateEditor(ServerPlayer player, RegionEditorMode.Type type) {
        boolean cancelledOther = type == RegionEditorMode.Type.COMMAND_REGION
            ? WORLD_PROTECTION.cancelDraft(player)
            : COMMAND_REGIONS.cancel(player);
        if (cancelledOther) {
            player.sendSystemMessage(Component.literal("The other region editor was cancelled without saving.")
                .withStyle(ChatFormatting.GRAY));
        }
        RegionEditorMode.activate(player.getUUID(), type);
    }

    /**
     * Runs each tick for each player. Without gamemaster permission the mode is cleared. An
     * editing session at the player's location decides the mode, command regions first. Otherwise
     * the current mode is kept while its visualization is still shown, else the mode switches to
     * whichever is visible, command first, or is cleared. Example: WORLD_PROTECTION active and
     * both kinds visible, so it stays WORLD_PROTECTION.
     */
    private static void refreshEditorMode(ServerPlayer player) {
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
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

    // Parses a proxy message: an action name followed by its action-specific fields.
    private static void receiveProxyMessage(ServerPlayer player, byte[] data) {
        // readUTF reads a two-byte length and then modified UTF-8; an action name other than the
        // two handled here is ignored.
        try (DataInputStream input = new DataInputStream(new ByteArrayInputStream(data))) {
            String action = input.readUTF();
            if (action.equals("CapturedCommand")) {
                COMMAND_REGIONS.captureCommand(player, input.readUTF());
            } else if (action.equals("PlayerList")) {
                int count = input.readInt();
                // The count is checked before the list is sized, so a negative or oversized count
                // throws instead of allocating; names are applied only after all of them were
                // read.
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
