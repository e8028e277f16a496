// Stand-in for the game's ServerConnectionListener: the server's side of the connection host. It
// accepts clients on a loopback port and carries each through login (HELLO, then the login queries
// in loginQueries, whose answers it prints), the configuration phase (both sides declare the
// channels they can receive; DedicatedServer.connect runs the configuration tasks) and play (the
// player's commands for completions, chat, commands, completions asked for, mod payloads, moves,
// block uses, menu clicks and closes). At the end of each tick it sends what changed for the player:
// its place (a server-side move or teleport) as POSITION, the blocks and entities of its level as
// LEVEL (the whole level: the stand-in's levels are small), the menu it has open and the menu's
// contents. What changes the game is handed to the server thread with execute(). See
// SocketConnection for the frames.
package net.minecraft.server.network;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.ParseResults;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.suggestion.Suggestion;
import com.mojang.brigadier.tree.ArgumentCommandNode;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerConfigurationNetworking;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.SocketConnection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerConnectionListener {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServerConnectionListener.class);

    /**
     * A login query sent to every client that logs in, before it may configure. One with a refusal
     * goes to the next login only, which ends with that reason once answered (as a proxy does when it
     * sends a client elsewhere).
     */
    public record LoginQuery(Identifier channel, byte[] data, String refusal) {
    }

    /** The queries the next logins are asked (the console adds them). */
    public final List<LoginQuery> loginQueries = new CopyOnWriteArrayList<>();
    private final DedicatedServer server;
    private final Map<String, Integer> operators;
    private final List<Client> clients = new CopyOnWriteArrayList<>();

    /** operators: the permission level of each player name that has one (others get 0). */
    public ServerConnectionListener(DedicatedServer server, Map<String, Integer> operators) {
        this.server = server;
        this.operators = operators;
    }

    /** Listens on 127.0.0.1:port from now on (a thread accepts the clients). */
    public void start(int port) throws IOException {
        ServerSocket socket = new ServerSocket(port, 50, InetAddress.getLoopbackAddress());
        ServerTickEvents.END_SERVER_TICK.register(ticked -> clients.forEach(Client::sendChanges));
        Thread acceptor = new Thread(() -> {
            while (true) {
                try {
                    new Client(socket.accept());
                } catch (IOException exception) {
                    LOGGER.warn("Stopped accepting clients: {}", exception.toString());
                    return;
                }
            }
        }, "Server connection listener");
        acceptor.setDaemon(true);
        acceptor.start();
        LOGGER.info("Listening for clients on 127.0.0.1:{}", socket.getLocalPort());
    }

    private final class Client implements SocketConnection.FrameHandler {
        private final SocketConnection connection;
        private GameProfile profile;
        private List<LoginQuery> queries = List.of();
        private int unanswered;
        private String refusal;
        private Set<Identifier> channels = Set.of();
        private ServerConfigurationPacketListenerImpl configuration;
        private ServerGamePacketListenerImpl play;
        private String lastPlace;
        private byte[] lastLevel;
        private AbstractContainerMenu lastMenu;
        private byte[] lastContents;

        private Client(Socket socket) throws IOException {
            connection = new SocketConnection(socket, this::listenerChanged);
            connection.start(this, "Client " + socket.getPort());
        }

        @Override
        public void handle(int type, DataInputStream in) throws IOException {
            switch (type) {
                case SocketConnection.HELLO -> hello(in.readUTF());
                case SocketConnection.LOGIN_ANSWER -> {
                    int id = in.readInt();
                    boolean understood = in.readBoolean();
                    byte[] answer = SocketConnection.readBytes(in);
                    LOGGER.info("{} answered login query {} on {}: {}", profile.name(), id, queries.get(id).channel(),
                            understood ? answer.length + " bytes" : "not understood");
                    if (--unanswered == 0 && refusal != null) {
                        connection.disconnect(Component.literal(refusal));
                    } else if (unanswered == 0) {
                        finishLogin();
                    }
                }
                case SocketConnection.CHANNELS -> {
                    // The client's configuration and play channels: either may be sent to it in either phase.
                    channels = new HashSet<>(SocketConnection.readIds(in));
                    channels.addAll(SocketConnection.readIds(in));
                    server.execute(() -> configuration = server.connect(profile, connection,
                            operators.getOrDefault(profile.name(), 0), channels));
                }
                case SocketConnection.CUSTOM_PAYLOAD -> {
                    Identifier channel = Identifier.parse(in.readUTF());
                    byte[] bytes = SocketConnection.readBytes(in);
                    server.execute(() -> receivePayload(channel, bytes));
                }
                case SocketConnection.CHAT -> {
                    String message = in.readUTF();
                    server.execute(() -> server.chat(play.player, message));
                }
                case SocketConnection.COMMAND -> {
                    String command = in.readUTF();
                    server.execute(() -> server.command(play.player, command));
                }
                case SocketConnection.SUGGESTIONS_REQUEST -> {
                    int id = in.readInt();
                    String line = in.readUTF();
                    server.execute(() -> suggest(id, line));
                }
                case SocketConnection.CONTAINER_CLICK -> {
                    int containerId = in.readInt();
                    int slot = in.readInt();
                    int button = in.readInt();
                    ContainerInput input = ContainerInput.valueOf(in.readUTF());
                    server.execute(() -> {
                        LOGGER.info("{} clicks slot {} ({} {}) in menu {}", profile.name(), slot, input, button, containerId);
                        if (play.player.containerMenu.containerId == containerId) {
                            server.clickMenu(play.player, slot, button, input);
                        }
                    });
                }
                case SocketConnection.CONTAINER_CLOSE -> {
                    int containerId = in.readInt();
                    server.execute(() -> {
                        if (play.player.containerMenu.containerId == containerId) {
                            play.player.closeContainer();
                        }
                    });
                }
                case SocketConnection.MOVE -> {
                    double x = in.readDouble();
                    double y = in.readDouble();
                    double z = in.readDouble();
                    float yRot = in.readFloat();
                    float xRot = in.readFloat();
                    server.execute(() -> {
                        server.move(play.player, x, y, z, yRot, xRot);
                        // The client knows where it went; only a place the server makes differ is sent back.
                        lastPlace = place(play.player);
                    });
                }
                case SocketConnection.USE_ITEM_ON -> {
                    BlockPos pos = SocketConnection.readPos(in);
                    server.execute(() -> LOGGER.info("{} uses {} at {}: {}", profile.name(),
                            play.player.level().getBlockState(pos), pos, server.useBlock(play.player, pos)));
                }
                default -> throw new IOException("Unexpected frame " + type + " in " + connection.phase());
            }
        }

        private void hello(String name) {
            // Every name gets the offline-mode UUID derived from that name, and the name is never
            // checked with the session service. This differs from the game with online mode on,
            // which authenticates the player and uses the account's UUID.
            UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
            profile = new GameProfile(id, name);
            clients.add(this);
            LOGGER.info("{} is logging in from a client", name);
            queries = List.copyOf(loginQueries);
            unanswered = queries.size();
            for (int i = 0; i < queries.size(); i++) {
                int queryId = i;
                LoginQuery query = queries.get(i);
                if (query.refusal() != null && loginQueries.remove(query)) {
                    refusal = query.refusal();
                }
                connection.write(SocketConnection.LOGIN_QUERY, out -> {
                    out.writeInt(queryId);
                    out.writeUTF(query.channel().toString());
                    SocketConnection.writeBytes(out, query.data());
                });
            }
            if (unanswered == 0) {
                finishLogin();
            }
        }

        private void finishLogin() {
            connection.write(SocketConnection.LOGIN_FINISHED, out -> {
                out.writeLong(profile.id().getMostSignificantBits());
                out.writeLong(profile.id().getLeastSignificantBits());
            });
            connection.setPhase(SocketConnection.Phase.CONFIGURATION);
            connection.write(SocketConnection.CHANNELS, out -> {
                SocketConnection.writeIds(out, ServerConfigurationNetworking.getGlobalReceivers());
                SocketConnection.writeIds(out, ServerPlayNetworking.getGlobalReceivers());
            });
        }

        private void receivePayload(Identifier channel, byte[] bytes) {
            boolean received;
            if (play != null) {
                received = server.receivePayload(play.player, channel, bytes);
            } else {
                CustomPacketPayload payload = SocketConnection.decodePayload(PayloadTypeRegistry.serverboundConfiguration(),
                        channel, bytes);
                received = payload != null && ServerConfigurationNetworking.receive(server, configuration, payload);
            }
            if (!received) {
                LOGGER.warn("Ignored a payload on {} from {} that the server cannot receive", channel, profile.name());
            }
        }

        // The player entered play (on the server thread, before the join events): where it is and the
        // commands it may use.
        private void listenerChanged(Object listener) {
            if (!(listener instanceof ServerGamePacketListenerImpl game)) {
                return;
            }
            play = game;
            connection.setPhase(SocketConnection.Phase.PLAY);
            ServerPlayer player = game.player;
            lastPlace = place(player);
            lastMenu = player.inventoryMenu;
            connection.write(SocketConnection.START_PLAY, out -> writePlace(out, player));
            CommandSourceStack source = player.createCommandSourceStack();
            List<CommandNode<CommandSourceStack>> usable = usable(server.getCommands().getDispatcher().getRoot(), source);
            connection.write(SocketConnection.COMMANDS, out -> {
                out.writeInt(usable.size());
                for (CommandNode<CommandSourceStack> node : usable) {
                    writeCommandNode(out, node, source);
                }
            });
        }

        private void sendChanges() {
            if (play == null || !connection.isConnected()) {
                return;
            }
            sendMoves();
            sendLevel();
            sendMenu();
        }

        // A move the server made (a teleport) is sent to the client.
        private void sendMoves() {
            if (place(play.player).equals(lastPlace)) {
                return;
            }
            lastPlace = place(play.player);
            connection.write(SocketConnection.POSITION, out -> writePlace(out, play.player));
        }

        // The blocks and entities (villagers, dropped items) of the player's level, when they changed.
        private void sendLevel() {
            Level level = play.player.level();
            byte[] bytes = bytes(out -> {
                out.writeUTF(level.dimension().identifier().toString());
                out.writeInt(level.blocks.size());
                for (Map.Entry<BlockPos, BlockState> block : level.blocks.entrySet()) {
                    SocketConnection.writePos(out, block.getKey());
                    out.writeUTF(block.getValue().toString());
                }
                List<Entity> entities = level.entities.stream()
                        .filter(entity -> entity instanceof AbstractVillager || entity instanceof ItemEntity).toList();
                out.writeInt(entities.size());
                for (Entity entity : entities) {
                    out.writeBoolean(entity instanceof AbstractVillager);
                    out.writeDouble(entity.getX());
                    out.writeDouble(entity.getY());
                    out.writeDouble(entity.getZ());
                    if (entity instanceof ItemEntity item) {
                        SocketConnection.writeStack(out, item.getItem());
                    }
                }
            });
            if (!Arrays.equals(bytes, lastLevel)) {
                lastLevel = bytes;
                connection.write(SocketConnection.LEVEL, out -> out.write(bytes));
            }
        }

        // A menu opened or closed on the server, then the open menu's slots and carried stack when
        // they (or its state id) changed.
        private void sendMenu() {
            ServerPlayer player = play.player;
            AbstractContainerMenu menu = player.containerMenu;
            if (menu != lastMenu) {
                lastMenu = menu;
                lastContents = null;
                if (menu == player.inventoryMenu) {
                    connection.write(SocketConnection.CLOSE_SCREEN, out -> { });
                } else {
                    connection.write(SocketConnection.OPEN_SCREEN, out -> {
                        out.writeInt(menu.containerId);
                        out.writeUTF(menu.getType().toString());
                    });
                }
            }
            byte[] contents = bytes(out -> {
                out.writeInt(menu.containerId);
                out.writeInt(menu.stateId);
                out.writeInt(menu.slots.size());
                for (Slot slot : menu.slots) {
                    SocketConnection.writeStack(out, slot.getItem());
                }
                SocketConnection.writeStack(out, menu.getCarried());
            });
            if (!Arrays.equals(contents, lastContents)) {
                lastContents = contents;
                connection.write(SocketConnection.CONTAINER_CONTENT, out -> out.write(contents));
            }
        }

        private static String place(ServerPlayer player) {
            return player.level().dimension() + " " + player.getX() + " " + player.getY() + " " + player.getZ() + " "
                    + player.getYRot() + " " + player.getXRot();
        }

        private static void writePlace(DataOutputStream out, ServerPlayer player) throws IOException {
            out.writeUTF(player.level().dimension().identifier().toString());
            out.writeDouble(player.getX());
            out.writeDouble(player.getY());
            out.writeDouble(player.getZ());
            out.writeFloat(player.getYRot());
            out.writeFloat(player.getXRot());
        }

        private void suggest(int id, String line) {
            ParseResults<CommandSourceStack> parse = server.getCommands().getDispatcher().parse(line,
                    play.player.createCommandSourceStack());
            server.getCommands().getDispatcher().getCompletionSuggestions(parse).thenAccept(found ->
                    connection.write(SocketConnection.SUGGESTIONS, out -> {
                        out.writeInt(id);
                        out.writeInt(found.getList().size());
                        for (Suggestion suggestion : found.getList()) {
                            out.writeInt(suggestion.range().start());
                            out.writeInt(suggestion.range().end());
                            out.writeUTF(suggestion.text());
                        }
                    }));
        }

        @Override
        public void closed(Component reason) {
            clients.remove(this);
            LOGGER.info("{} lost connection: {}", profile == null ? "A client" : profile.name(), reason.getString());
            server.execute(() -> {
                if (play != null) {
                    play.disconnect(reason);
                } else if (configuration != null) {
                    configuration.disconnect(reason);
                }
            });
        }
    }

    private static byte[] bytes(SocketConnection.Body body) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            body.write(out);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        return bytes.toByteArray();
    }

    private static List<CommandNode<CommandSourceStack>> usable(CommandNode<CommandSourceStack> node,
            CommandSourceStack source) {
        List<CommandNode<CommandSourceStack>> usable = new ArrayList<>();
        for (CommandNode<CommandSourceStack> child : node.getChildren()) {
            if (child.canUse(source)) {
                usable.add(child);
            }
        }
        return usable;
    }

    // 0 a literal, 1 a word argument, 2 a rest-of-line argument; its name; the children the source may use.
    private static void writeCommandNode(DataOutputStream out, CommandNode<CommandSourceStack> node,
            CommandSourceStack source) throws IOException {
        // Each argument that is not a greedy string goes out as a plain word, and neither a node's
        // redirect nor whether it is executable is written. The game's command tree packet, by
        // contrast, carries each argument's parser and both of these flags.
        out.writeByte(node instanceof LiteralCommandNode ? 0 : node instanceof ArgumentCommandNode<?, ?> argument
                && argument.getType() instanceof StringArgumentType string && string.isGreedy() ? 2 : 1);
        out.writeUTF(node.getName());
        List<CommandNode<CommandSourceStack>> usable = usable(node, source);
        out.writeInt(usable.size());
        for (CommandNode<CommandSourceStack> child : usable) {
            writeCommandNode(out, child, source);
        }
    }
}
