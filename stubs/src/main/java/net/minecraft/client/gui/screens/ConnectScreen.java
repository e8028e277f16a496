// Stand-in for the game's ConnectScreen: shows "Connecting..." while the client connects to a server
// at host:port, and is the client's side of the connection host: it logs in (answering login queries
// through ClientLoginNetworking), goes through the configuration phase (payloads through
// ClientConfigurationNetworking) into play (chat, the server's commands for completions, position,
// payloads through ClientPlayNetworking, the blocks and entities of the level, the menu the server
// opened with its screen, and the menu's contents), and hands the end of the connection to the
// packet listener of the phase. Frames are read on the connection's thread; what changes the game runs on the client
// thread. See SocketConnection for the frames.
package net.minecraft.client.gui.screens;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.ArgumentBuilder;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Function;

import net.fabricmc.fabric.api.client.networking.v1.ClientConfigurationNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientLoginNetworking;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.gui.screens.inventory.ContainerScreen;
import net.minecraft.client.multiplayer.ClientConfigurationPacketListenerImpl;
import net.minecraft.client.multiplayer.ClientHandshakePacketListenerImpl;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.ClientSuggestionProvider;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.SocketConnection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Unlike the game's ConnectScreen, which only opens the connection and leaves packets to the
 * listener of each phase, this stub reads every server frame itself in handle and drives login,
 * configuration and play from here.
 */
public class ConnectScreen extends Screen implements SocketConnection.FrameHandler {
    private static final Logger LOGGER = LoggerFactory.getLogger(ConnectScreen.class);

    private final Minecraft client;
    private final ServerData serverData;
    private final Map<Integer, CompletableFuture<Suggestions>> pendingSuggestions = new ConcurrentHashMap<>();
    private final AtomicInteger nextSuggestionId = new AtomicInteger();
    private SocketConnection connection;
    private ClientHandshakePacketListenerImpl handshake;
    private ClientConfigurationPacketListenerImpl configuration;
    private ClientPacketListener play;
    private GameProfile profile;
    private LocalPlayer player;
    private Set<Identifier> serverPlayChannels = Set.of();

    private ConnectScreen(Minecraft client, ServerData serverData) {
        super(Component.literal("Connecting to the server..."));
        this.client = client;
        this.serverData = serverData;
    }

    /** Opens the screen and connects (on the client thread); a failure shows on a DisconnectedScreen. */
    public static void startConnecting(Minecraft minecraft, ServerData serverData) {
        ConnectScreen screen = new ConnectScreen(minecraft, serverData);
        minecraft.gui.setScreen(screen);
        Thread connector = new Thread(screen::connect, "Server connector");
        connector.setDaemon(true);
        connector.start();
    }

    private void connect() {
        int colon = serverData.ip.lastIndexOf(':');
        try {
            String host = colon < 0 ? serverData.ip : serverData.ip.substring(0, colon);
            // The address is split at its last colon, with 25565 as the default port; the game
            // parses it with ServerAddress and also looks up SRV records.
            int port = colon < 0 ? 25565 : Integer.parseInt(serverData.ip.substring(colon + 1));
            connection = new SocketConnection(new Socket(InetAddress.getByName(host), port), listener -> { });
        } catch (IOException | RuntimeException exception) {
            client.execute(() -> client.gui.setScreen(new DisconnectedScreen(Component.literal("Failed to connect to the server"),
                    new DisconnectionDetails(Component.literal(exception.toString())))));
            return;
        }
        handshake = new ClientHandshakePacketListenerImpl(client, connection, serverData);
        connection.start(this, "Client connection");
        // Login starts with the user name alone, with none of the game's handshake packet,
        // encryption or compression.
        connection.write(SocketConnection.HELLO, out -> out.writeUTF(client.getUsername()));
    }

    @Override
    public void handle(int type, DataInputStream in) throws IOException {
        switch (type) {
            case SocketConnection.LOGIN_QUERY -> answerLoginQuery(in.readInt(), Identifier.parse(in.readUTF()),
                    SocketConnection.readBytes(in));
            case SocketConnection.LOGIN_FINISHED -> startConfiguration(new UUID(in.readLong(), in.readLong()));
            case SocketConnection.CHANNELS -> {
                configuration.receivableChannels.addAll(SocketConnection.readIds(in));
                serverPlayChannels = SocketConnection.readIds(in);
            }
            case SocketConnection.CUSTOM_PAYLOAD -> receivePayload(Identifier.parse(in.readUTF()), SocketConnection.readBytes(in));
            case SocketConnection.START_PLAY -> startPlay(in);
            case SocketConnection.COMMANDS -> {
                CommandDispatcher<ClientSuggestionProvider> commands = new CommandDispatcher<>();
                for (int i = in.readInt(); i > 0; i--) {
                    commands.register((LiteralArgumentBuilder<ClientSuggestionProvider>) readCommandNode(in));
                }
                client.execute(() -> play.setCommands(commands));
            }
            case SocketConnection.SYSTEM_CHAT -> {
                Component message = SocketConnection.readComponent(in);
                boolean overlay = in.readBoolean();
                client.execute(() -> {
                    if (overlay) {
                        client.gui.hud.setOverlayMessage(message);
                    } else {
                        client.gui.hud.getChat().addServerSystemMessage(message);
                    }
                });
            }
            case SocketConnection.PLAYER_CHAT -> {
                Component message = SocketConnection.readComponent(in);
                client.execute(() -> client.gui.hud.getChat().addPlayerMessage(message, null, null));
            }
            case SocketConnection.SUGGESTIONS -> {
                CompletableFuture<Suggestions> future = pendingSuggestions.remove(in.readInt());
                List<Suggestion> found = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    found.add(new Suggestion(new StringRange(in.readInt(), in.readInt()), in.readUTF()));
                }
                if (future != null) {
                    future.complete(new Suggestions(found));
                }
            }
            case SocketConnection.POSITION -> {
                ResourceKey<Level> dimension = dimension(in.readUTF());
                double x = in.readDouble();
                double y = in.readDouble();
                double z = in.readDouble();
                float yRot = in.readFloat();
                float xRot = in.readFloat();
                client.execute(() -> {
                    if (!client.level.dimension().equals(dimension)) {
                        // A position in another dimension swaps in a new, empty ClientLevel; in
                        // the game only a respawn packet changes the dimension.
                        client.level = new ClientLevel(dimension);
                    }
                    player.setPos(x, y, z);
                    player.setRot(yRot, xRot);
                });
            }
            case SocketConnection.LEVEL -> readLevel(in);
            case SocketConnection.OPEN_SCREEN -> {
                int containerId = in.readInt();
                Component title = Component.literal(in.readUTF());
                client.execute(() -> {
                    // Whatever menu the server opened, this builds a 27-slot ChestMenu shown on a
                    // ContainerScreen; the game picks the menu and screen from the packet's menu
                    // type.
                    ChestMenu menu = new ChestMenu(containerId, player.getInventory(), new SimpleContainer(27));
                    player.containerMenu = menu;
                    client.gui.setScreen(new ContainerScreen(menu, player.getInventory(), title));
                });
            }
            case SocketConnection.CLOSE_SCREEN -> client.execute(() -> {
                if (client.gui.screen() instanceof AbstractContainerScreen<?>) {
                    client.gui.setScreen(null);
                }
                player.containerMenu = player.inventoryMenu;
            });
            case SocketConnection.CONTAINER_CONTENT -> {
                int containerId = in.readInt();
                int stateId = in.readInt();
                List<ItemStack> stacks = new ArrayList<>();
                for (int i = in.readInt(); i > 0; i--) {
                    stacks.add(SocketConnection.readStack(in));
                }
                ItemStack carried = SocketConnection.readStack(in);
                client.execute(() -> {
                    AbstractContainerMenu menu = player.containerMenu;
                    if (menu.containerId == containerId && menu.slots.size() == stacks.size()) {
                        for (int i = 0; i < stacks.size(); i++) {
                            menu.getSlot(i).set(stacks.get(i));
                        }
                        menu.setCarried(carried);
                        menu.stateId = stateId;
                    }
                });
            }
            default -> throw new IOException("Unexpected frame " + type + " in " + connection.phase());
        }
    }

    // The server's blocks and entities of the player's level take the place of the client's copy.
    private void readLevel(DataInputStream in) throws IOException {
        ResourceKey<Level> dimension = dimension(in.readUTF());
        Map<BlockPos, BlockState> blocks = new HashMap<>();
        for (int i = in.readInt(); i > 0; i--) {
            // Each block arrives only as the default state of its id, so no block property is
            // kept; the game receives whole chunks with full block states.
            blocks.put(SocketConnection.readPos(in), Blocks.byId(Identifier.parse(in.readUTF())).defaultBlockState());
        }
        List<Function<Level, Entity>> entities = new ArrayList<>();
        for (int i = in.readInt(); i > 0; i--) {
            boolean villager = in.readBoolean();
            double x = in.readDouble();
            double y = in.readDouble();
            double z = in.readDouble();
            ItemStack item = villager ? null : SocketConnection.readStack(in);
            entities.add(level -> {
                Entity entity = villager ? new AbstractVillager(level) : new ItemEntity(level, x, y, z, item);
                entity.setPos(x, y, z);
                return entity;
            });
        }
        client.execute(() -> {
            if (client.level != null && client.level.dimension().equals(dimension)) {
                client.level.blocks.clear();
                client.level.blocks.putAll(blocks);
                client.level.entities.clear();
                entities.forEach(entity -> client.level.entities.add(entity.apply(client.level)));
            }
        });
    }

    private void answerLoginQuery(int id, Identifier channel, byte[] bytes) {
        FriendlyByteBuf buffer = new FriendlyByteBuf();
        buffer.writeBytes(bytes);
        CompletableFuture<FriendlyByteBuf> reply = ClientLoginNetworking.receive(client, handshake, channel, buffer);
        // With no handler (a null reply) or a failed one, the answer says not understood and
        // carries no bytes, as the game answers a query that nothing handles.
        if (reply == null) {
            reply = CompletableFuture.completedFuture(null);
        }
        reply.whenComplete((answer, error) -> connection.write(SocketConnection.LOGIN_ANSWER, out -> {
            out.writeInt(id);
            out.writeBoolean(answer != null && error == null);
            byte[] data = new byte[answer != null && error == null ? answer.readableBytes() : 0];
            if (data.length > 0) {
                answer.readBytes(data);
            }
            SocketConnection.writeBytes(out, data);
        }));
    }

    private void startConfiguration(UUID id) {
        profile = new GameProfile(id, client.getUsername());
        configuration = new ClientConfigurationPacketListenerImpl(client, connection, serverData);
        connection.setPhase(SocketConnection.Phase.CONFIGURATION);
        ClientConfigurationNetworking.setCurrent(configuration);
        connection.write(SocketConnection.CHANNELS, out -> {
            SocketConnection.writeIds(out, ClientConfigurationNetworking.getGlobalReceivers());
            SocketConnection.writeIds(out, ClientPlayNetworking.getGlobalReceivers());
        });
    }

    private void receivePayload(Identifier channel, byte[] bytes) {
        boolean playing = connection.phase() == SocketConnection.Phase.PLAY;
        CustomPacketPayload payload = SocketConnection.decodePayload(playing
                ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.clientboundConfiguration(), channel, bytes);
        boolean received = payload != null && (playing
                ? ClientPlayNetworking.receive(client, player, payload)
                : ClientConfigurationNetworking.receive(client, configuration, payload));
        if (!received) {
            LOGGER.warn("Ignored a payload on {} that this client cannot receive in {}", channel, connection.phase());
        }
    }

    private void startPlay(DataInputStream in) throws IOException {
        ClientLevel level = new ClientLevel(dimension(in.readUTF()));
        play = new ClientPacketListener(client, connection, serverData);
        play.receivableChannels.addAll(serverPlayChannels);
        player = new LocalPlayer(level, profile, play);
        player.setPos(in.readDouble(), in.readDouble(), in.readDouble());
        player.setRot(in.readFloat(), in.readFloat());
        ClientConfigurationNetworking.setCurrent(null);
        connection.setPhase(SocketConnection.Phase.PLAY);
        client.execute(() -> {
            client.level = level;
            client.player = player;
            // Entering the world closes whatever screen the joining showed, as the game's level loading does.
            client.gui.setScreen(null);
        });
    }

    @Override
    public void closed(Component reason) {
        DisconnectionDetails details = new DisconnectionDetails(reason);
        SocketConnection.Phase phase = connection.phase();
        ClientConfigurationNetworking.setCurrent(null);
        // Suggestion requests still waiting get empty completions, so no completion waits past the
        // end of the connection.
        pendingSuggestions.values().forEach(future -> future.complete(new Suggestions(List.of())));
        client.execute(() -> {
            switch (phase) {
                case LOGIN -> handshake.onDisconnect(details);
                case CONFIGURATION -> configuration.onDisconnect(details);
                case PLAY -> play.onDisconnect(details);
            }
        });
    }

    // One node of the server's command tree: 0 a literal, 1 a word argument, 2 a rest-of-line argument,
    // then its name and its children. Arguments ask the server for their completions.
    private ArgumentBuilder<ClientSuggestionProvider, ?> readCommandNode(DataInputStream in) throws IOException {
        int kind = in.readByte();
        String name = in.readUTF();
        // Only literals and string arguments exist here, and every argument asks the server for
        // its completions; the game's command packet carries each argument's type and suggestion
        // source.
        ArgumentBuilder<ClientSuggestionProvider, ?> node = kind == 0 ? LiteralArgumentBuilder.literal(name)
                : RequiredArgumentBuilder.<ClientSuggestionProvider, String>argument(name,
                        kind == 2 ? StringArgumentType.greedyString() : StringArgumentType.word())
                        .suggests(this::askServer);
        for (int i = in.readInt(); i > 0; i--) {
            node.then(readCommandNode(in));
        }
        return node;
    }

    private CompletableFuture<Suggestions> askServer(CommandContext<ClientSuggestionProvider> context,
            SuggestionsBuilder builder) {
        int id = nextSuggestionId.incrementAndGet();
        CompletableFuture<Suggestions> future = new CompletableFuture<>();
        pendingSuggestions.put(id, future);
        if (!connection.write(SocketConnection.SUGGESTIONS_REQUEST, out -> {
            out.writeInt(id);
            out.writeUTF(builder.getInput());
        })) {
            pendingSuggestions.remove(id);
            future.complete(new Suggestions(List.of()));
        }
        return future;
    }

    private static ResourceKey<Level> dimension(String id) {
        return ResourceKey.create(Registries.DIMENSION, Identifier.parse(id));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Only the title is drawn; the game's screen also shows the connection status and a Cancel
        // button.
        graphics.text(font, title.getString(), (width - font.width(title)) / 2, height / 2 - 10, 0xFFFFFFFF);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
    }

    @Override
    public boolean shouldCloseOnEsc() {
        return false;
    }
}
