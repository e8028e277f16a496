// Stand-in for the game's DedicatedServer: the server that Main starts, with the overworld and the
// nether. It fires the Fabric API's lifecycle, command-registration, tick and connection events, and
// carries out what a connected player does: joining through the configuration phase, chat,
// commands, moves, using blocks and entities, touching items, menu clicks, payloads, damage and
// leaving. Its methods run on the server thread: the console calls them directly; a network
// listener hands its calls over with execute().
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.message.v1.ServerMessageEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandBuildContext;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.ChatType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.PlayerChatMessage;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundMoveVehiclePacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConfigurationPacketListenerImpl;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.players.NameAndId;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;

public class DedicatedServer extends MinecraftServer {
    /** Where a player joining for the first time, or respawning, appears (in the overworld). */
    public static final Vec3 SPAWN = new Vec3(0.5D, 64.0D, 0.5D);

    private final List<Joining> joining = new ArrayList<>();
    /** Where each player was on leaving, so that a rejoin in this run puts them back there. */
    private final Map<UUID, Place> lastPlaces = new HashMap<>();

    public DedicatedServer(Path worldPath) {
        super(worldPath, true);
        levels.put(Level.NETHER, new ServerLevel(this, Level.NETHER));
    }

    /** Registers the commands, then fires starting and started. */
    public void startServer() {
        CommandRegistrationCallback.EVENT.invoker().register(getCommands().getDispatcher(), new CommandBuildContext(),
                Commands.CommandSelection.DEDICATED);
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(this);
        ServerLifecycleEvents.SERVER_STARTED.invoker().onServerStarted(this);
    }

    /** One tick: queued tasks, connections still configuring, players whose connection closed, END_SERVER_TICK. */
    public void tick() {
        tickServer();
        for (Joining next : List.copyOf(joining)) {
            next.handler.tick();
            advance(next);
        }
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            if (player.connection.disconnectReason() != null) {
                remove(player);
            }
        }
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }

    /** Fires stopping (the mods save), disconnects everyone, then fires stopped. */
    public void stopServer() {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(this);
        for (ServerPlayer player : getPlayerList().getPlayers()) {
            player.connection.disconnect(Component.literal("Server closed"));
            remove(player);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    /**
     * A player connects: the configuration phase starts (its listeners may add tasks or refuse the
     * player) and the player enters play once its tasks are done, at once when there are none. The
     * channels the client can receive go into the handler's receivableChannels before its tasks run.
     */
    public ServerConfigurationPacketListenerImpl connect(GameProfile profile, Connection connection,
            int permissionLevel, Set<Identifier> receivableChannels) {
        ServerConfigurationPacketListenerImpl handler = new ServerConfigurationPacketListenerImpl(this, connection, profile);
        handler.receivableChannels.addAll(receivableChannels);
        ServerConfigurationConnectionEvents.BEFORE_CONFIGURE.invoker().onSendConfiguration(handler, this);
        if (handler.disconnectReason() == null) {
            handler.startConfiguration();
        }
        Joining next = new Joining(handler, permissionLevel);
        joining.add(next);
        advance(next);
        return handler;
    }

    /** The online player of that name (ignoring case), or null. */
    public ServerPlayer player(String name) {
        return getPlayerList().getPlayerByName(name);
    }

    private void advance(Joining next) {
        ServerConfigurationPacketListenerImpl handler = next.handler;
        if (handler.disconnectReason() != null) {
            joining.remove(next);
            ServerConfigurationConnectionEvents.DISCONNECT.invoker().onConfigureDisconnect(handler, this);
        } else if (handler.isFinished()) {
            joining.remove(next);
            placeNewPlayer(handler, next.permissionLevel);
        }
    }

    private void placeNewPlayer(ServerConfigurationPacketListenerImpl configured, int permissionLevel) {
        GameProfile profile = configured.getOwner();
        Place place = lastPlaces.getOrDefault(profile.id(), new Place(Level.OVERWORLD, SPAWN, 0.0F, 0.0F));
        ServerPlayer player = new ServerPlayer(getLevel(place.dimension), profile);
        player.permissionLevel = permissionLevel;
        player.setPos(place.position.x, place.position.y, place.position.z);
        player.setRot(place.yRot, place.xRot);
        ServerGamePacketListenerImpl handler = new ServerGamePacketListenerImpl(this, configured.connection, player);
        handler.receivableChannels.addAll(configured.receivableChannels);
        getPlayerList().players.add(player);
        services().nameToIdCache().add(new NameAndId(profile.id(), profile.name()));
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(handler,
                payload -> handler.send(new ClientboundCustomPayloadPacket(payload)), this);
        ServerPlayerEvents.JOIN.invoker().onJoin(player);
    }

    /** The player leaves: the open menu closes, DISCONNECT fires, and the place is kept for a rejoin. */
    public void remove(ServerPlayer player) {
        if (!getPlayerList().players.contains(player)) {
            return;
        }
        player.closeContainer();
        ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.connection, this);
        getPlayerList().players.remove(player);
        // Held in memory only and lost when the process ends, whereas the game saves player data
        // in the world folder.
        lastPlaces.put(player.getUUID(), new Place(player.level().dimension(), player.position(),
                player.getYRot(), player.getXRot()));
    }

    /** A chat line: broadcast as player chat {@code <name> text} unless a listener of ALLOW_CHAT_MESSAGE stops it. */
    public boolean chat(ServerPlayer player, String message) {
        if (!ServerMessageEvents.ALLOW_CHAT_MESSAGE.invoker().allowChatMessage(new PlayerChatMessage(message), player,
                new ChatType.Bound(player.getName()))) {
            return false;
        }
        // Built as one literal line; the game sends a signed message decorated by its chat type.
        Component line = Component.literal("<" + player.getGameProfile().name() + "> " + message);
        for (ServerPlayer online : getPlayerList().getPlayers()) {
            online.sendChatMessage(line);
        }
        return true;
    }

    /** A command the player typed (with or without its slash). */
    public void command(ServerPlayer player, String command) {
        getCommands().performPrefixedCommand(player.createCommandSourceStack(), command);
    }

    /**
     * A move the client reports: position and rotation, through the play listener; a riding player's
     * client reports its vehicle's move instead.
     */
    public void move(ServerPlayer player, double x, double y, double z, float yRot, float xRot) {
        if (player.vehicle != null) {
            player.connection.handleMoveVehicle(new ServerboundMoveVehiclePacket(new Vec3(x, y, z), yRot, xRot, true));
            return;
        }
        player.connection.handleMovePlayer(new ServerboundMovePlayerPacket(x, y, z, yRot, xRot, true, true, true));
    }

    /** Moves the player into another dimension (as a portal does), at the same coordinates. */
    public void changeDimension(ServerPlayer player, ResourceKey<Level> dimension) {
        // The game's nether portals scale the horizontal coordinates by 8; here all three stay
        // unchanged.
        player.teleportTo(getLevel(dimension), player.getX(), player.getY(), player.getZ(), Set.of(),
                player.getYRot(), player.getXRot(), true);
    }

    /**
     * A right-click on a block: UseBlockCallback first; on PASS the game's own use, which opens the
     * block's menu or presses a button. A sneaking player holding an item uses the item instead,
     * which the stand-in does not carry out (it would place a block): PASS.
     */
    public InteractionResult useBlock(ServerPlayer player, BlockPos pos) {
        ServerLevel level = player.level();
        BlockHitResult hit = new BlockHitResult(pos);
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND, hit);
        if (result != InteractionResult.PASS) {
            return result;
        }
        // The game skips the block's use when either hand holds an item; here only inventory slot
        // 0 counts.
        if (player.isShiftKeyDown() && !player.getInventory().getItem(0).isEmpty()) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(pos);
        return state.useWithoutItem(level, player, hit);
    }

    /** A right-click on an entity: UseEntityCallback first; on PASS a villager opens its trades (SUCCESS). */
    public InteractionResult useEntity(ServerPlayer player, Entity entity) {
        InteractionResult result = UseEntityCallback.EVENT.invoker().interact(player, player.level(),
                InteractionHand.MAIN_HAND, entity, new EntityHitResult(entity));
        if (result != InteractionResult.PASS) {
            return result;
        }
        // Only the result: no trade screen opens here, whereas the game's villager opens one.
        return entity instanceof AbstractVillager ? InteractionResult.SUCCESS : InteractionResult.PASS;
    }

    /** The player touches a dropped item: picks up what fits. Returns how many were picked up. */
    public int touch(ServerPlayer player, ItemEntity item) {
        int before = item.getItem().getCount();
        item.playerTouch(player);
        return before - item.getItem().getCount();
    }

    /** A click in the open menu, as the client sends it; the changes are then sent back. */
    public void clickMenu(ServerPlayer player, int slotId, int button, ContainerInput input) {
        player.containerMenu.clicked(slotId, button, input, player);
        player.containerMenu.broadcastChanges();
    }

    /** Damage; a player who dies respawns at the spawn with full health. True when it killed. */
    public boolean hurt(ServerPlayer player, String damageType, float amount) {
        player.hurtServer(player.level(), new DamageSource(damageType), amount);
        if (player.isAlive()) {
            return false;
        }
        // No death screen or respawn request here, unlike the game: the player is healed and moved
        // at once.
        player.closeContainer();
        player.health = 20.0F;
        player.teleportTo(overworld(), SPAWN.x, SPAWN.y, SPAWN.z, Set.of(), 0.0F, 0.0F, true);
        return true;
    }

    /**
     * A mod payload the player's client sent in play, as bytes: read with the codec registered for
     * its channel and handed to the receiver. False when the channel has no codec or receiver.
     */
    public boolean receivePayload(ServerPlayer player, Identifier channel, byte[] data) {
        StreamCodec<? super RegistryFriendlyByteBuf, ? extends CustomPacketPayload> codec =
                PayloadTypeRegistry.serverboundPlay().get(channel);
        if (codec == null) {
            return false;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.writeBytes(data);
        return ServerPlayNetworking.receive(player, codec.decode(buffer));
    }

    private record Joining(ServerConfigurationPacketListenerImpl handler, int permissionLevel) {
    }

    private record Place(ResourceKey<Level> dimension, Vec3 position, float yRot, float xRot) {
    }
}
