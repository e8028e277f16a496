// Stand-in for the game's network connection (its netty channel, frame and packet codecs): one TCP
// socket on loopback carrying frames (an int length, a type byte, then the fields written with
// DataOutput). A reader thread hands each frame to the side's FrameHandler; a DISCONNECT frame or the
// socket closing ends it with closed(reason). send() writes the game's packet objects; a mod payload
// goes as its channel and the bytes of the codec PayloadTypeRegistry holds for the phase and
// direction. The server side and the client side (the hosts) write the other frames themselves.
package net.minecraft.network;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.HashSet;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.FontDescription;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.ServerboundCustomPayloadPacket;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.network.protocol.game.ServerboundChatCommandPacket;
import net.minecraft.network.protocol.game.ServerboundChatPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClickPacket;
import net.minecraft.network.protocol.game.ServerboundContainerClosePacket;
import net.minecraft.network.protocol.game.ServerboundMovePlayerPacket;
import net.minecraft.network.protocol.game.ServerboundUseItemOnPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;

public final class SocketConnection implements Connection {
    // Login: C HELLO(name); S LOGIN_QUERY(id, channel, bytes)*; C LOGIN_ANSWER(id, understood, bytes);
    // S LOGIN_FINISHED(uuid). Configuration: both CHANNELS(configuration set, play set), payloads.
    // Play: S START_PLAY(dimension, x, y, z, yRot, xRot), S COMMANDS(tree), chat, payloads, ...
    // S LEVEL(dimension, blocks, entities), S OPEN_SCREEN(containerId, menu type), S CLOSE_SCREEN,
    // S CONTAINER_CONTENT(containerId, stateId, stacks, carried); C MOVE, USE_ITEM_ON, CONTAINER_CLOSE.
    public static final int HELLO = 1;
    public static final int LOGIN_QUERY = 2;
    public static final int LOGIN_ANSWER = 3;
    public static final int LOGIN_FINISHED = 4;
    public static final int CHANNELS = 5;
    public static final int CUSTOM_PAYLOAD = 6;
    public static final int START_PLAY = 7;
    public static final int COMMANDS = 8;
    public static final int SYSTEM_CHAT = 9;
    public static final int PLAYER_CHAT = 10;
    public static final int CHAT = 11;
    public static final int COMMAND = 12;
    public static final int SUGGESTIONS_REQUEST = 13;
    public static final int SUGGESTIONS = 14;
    public static final int POSITION = 15;
    public static final int CONTAINER_CLICK = 16;
    public static final int DISCONNECT = 17;
    public static final int MOVE = 18;
    public static final int USE_ITEM_ON = 19;
    public static final int CONTAINER_CLOSE = 20;
    public static final int LEVEL = 21;
    public static final int OPEN_SCREEN = 22;
    public static final int CLOSE_SCREEN = 23;
    public static final int CONTAINER_CONTENT = 24;

    public enum Phase {
        LOGIN,
        CONFIGURATION,
        PLAY
    }

    /** What a side does with the frames it reads (on the reader thread). */
    public interface FrameHandler {
        void handle(int type, DataInputStream in) throws IOException;

        /** The connection ended, with the reason the other side gave (or why it broke). */
        void closed(Component reason);
    }

    /** The fields of a frame. */
    public interface Body {
        void write(DataOutputStream out) throws IOException;
    }

    private final Socket socket;
    private final DataOutputStream out;
    private final Consumer<Object> listenerChanged;
    private volatile Phase phase = Phase.LOGIN;
    private volatile boolean connected = true;
    private Thread reader;

    /** listenerChanged hears of each packet listener that takes the connection over (see setListener). */
    public SocketConnection(Socket socket, Consumer<Object> listenerChanged) throws IOException {
        this.socket = socket;
        this.out = new DataOutputStream(socket.getOutputStream());
        this.listenerChanged = listenerChanged;
    }

    public void start(FrameHandler handler, String threadName) {
        reader = new Thread(() -> read(handler), threadName);
        reader.setDaemon(true);
        reader.start();
    }

    private void read(FrameHandler handler) {
        Component reason = Component.literal("Disconnected");
        try (DataInputStream in = new DataInputStream(socket.getInputStream())) {
            while (true) {
                byte[] frame = new byte[in.readInt()];
                in.readFully(frame);
                DataInputStream body = new DataInputStream(new ByteArrayInputStream(frame));
                int type = body.readUnsignedByte();
                if (type == DISCONNECT) {
                    reason = readComponent(body);
                    break;
                }
                handler.handle(type, body);
            }
        } catch (IOException | RuntimeException exception) {
            if (connected) {
                reason = Component.literal("Connection lost: " + exception);
            }
        }
        close();
        handler.closed(reason);
    }

    public Phase phase() {
        return phase;
    }

    public void setPhase(Phase phase) {
        this.phase = phase;
    }

    @Override
    public void setListener(Object packetListener) {
        listenerChanged.accept(packetListener);
    }

    @Override
    public boolean isConnected() {
        return connected;
    }

    @Override
    public void send(Packet<?> packet) {
        switch (packet) {
            case ClientboundCustomPayloadPacket p -> writePayload(p.payload(), phase == Phase.PLAY
                    ? PayloadTypeRegistry.clientboundPlay() : PayloadTypeRegistry.clientboundConfiguration());
            case ServerboundCustomPayloadPacket p -> writePayload(p.payload(), phase == Phase.PLAY
                    ? PayloadTypeRegistry.serverboundPlay() : PayloadTypeRegistry.serverboundConfiguration());
            case ClientboundSystemChatPacket p -> write(SYSTEM_CHAT, o -> {
                writeComponent(o, p.content());
                o.writeBoolean(p.overlay());
            });
            case ClientboundPlayerChatPacket p -> write(PLAYER_CHAT, o -> writeComponent(o, p.content()));
            case ServerboundChatPacket p -> write(CHAT, o -> o.writeUTF(p.message()));
            case ServerboundChatCommandPacket p -> write(COMMAND, o -> o.writeUTF(p.command()));
            case ServerboundContainerClickPacket p -> write(CONTAINER_CLICK, o -> {
                o.writeInt(p.containerId());
                o.writeInt(p.slotId());
                o.writeInt(p.button());
                o.writeUTF(p.input().name());
            });
            case ServerboundContainerClosePacket p -> write(CONTAINER_CLOSE, o -> o.writeInt(p.containerId()));
            case ServerboundMovePlayerPacket p -> write(MOVE, o -> {
                o.writeDouble(p.x());
                o.writeDouble(p.y());
                o.writeDouble(p.z());
                o.writeFloat(p.yRot());
                o.writeFloat(p.xRot());
            });
            case ServerboundUseItemOnPacket p -> write(USE_ITEM_ON, o -> writePos(o, p.hitResult().getBlockPos()));
            // Only the packet types listed above can be sent, and any other throws, whereas the
            // game's connection encodes every packet that its current protocol defines.
            default -> throw new UnsupportedOperationException("No frame for " + packet);
        }
    }

    @SuppressWarnings("unchecked")
    private void writePayload(CustomPacketPayload payload, PayloadTypeRegistry<?> registry) {
        Identifier channel = payload.type().id();
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registry.get(channel);
        if (codec == null) {
            throw new IllegalArgumentException("No codec for payload " + channel + " (" + phase + ")");
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        codec.encode(buffer, payload);
        byte[] bytes = new byte[buffer.readableBytes()];
        buffer.readBytes(bytes);
        write(CUSTOM_PAYLOAD, o -> {
            o.writeUTF(channel.toString());
            writeBytes(o, bytes);
        });
    }

    /** A payload read back with the codec the registry holds for its channel; null when it has none. */
    @SuppressWarnings("unchecked")
    public static CustomPacketPayload decodePayload(PayloadTypeRegistry<?> registry, Identifier channel, byte[] bytes) {
        StreamCodec<FriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<FriendlyByteBuf, CustomPacketPayload>) registry.get(channel);
        if (codec == null) {
            return null;
        }
        RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
        buffer.writeBytes(bytes);
        return codec.decode(buffer);
    }

    /** Writes one frame; false when the connection is already closed. */
    public boolean write(int type, Body body) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        try {
            DataOutputStream fields = new DataOutputStream(frame);
            fields.writeByte(type);
            body.write(fields);
            synchronized (out) {
                if (!connected) {
                    return false;
                }
                // A frame is prefixed with a fixed four-byte length and a one-byte type, whereas
                // the game's frames use a VarInt length and a VarInt packet id and may be
                // compressed.
                out.writeInt(frame.size());
                frame.writeTo(out);
                out.flush();
            }
            return true;
        } catch (IOException exception) {
            close();
            return false;
        }
    }

    /**
     * Tells the other side why, then closes the connection; returns once this side's handler has
     * heard of it (closed), unless called from the reader itself.
     */
    @Override
    public void disconnect(Component reason) {
        write(DISCONNECT, o -> writeComponent(o, reason));
        close();
        if (reader != null && Thread.currentThread() != reader) {
            try {
                reader.join(1000L);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
    }

    private void close() {
        synchronized (out) {
            connected = false;
        }
        try {
            socket.close();
        } catch (IOException ignored) {
            // Already closed.
        }
    }

    public static void writeBytes(DataOutputStream out, byte[] bytes) throws IOException {
        out.writeInt(bytes.length);
        out.write(bytes);
    }

    public static byte[] readBytes(DataInputStream in) throws IOException {
        byte[] bytes = new byte[in.readInt()];
        in.readFully(bytes);
        return bytes;
    }

    public static void writePos(DataOutputStream out, BlockPos pos) throws IOException {
        out.writeInt(pos.getX());
        out.writeInt(pos.getY());
        out.writeInt(pos.getZ());
    }

    public static BlockPos readPos(DataInputStream in) throws IOException {
        return new BlockPos(in.readInt(), in.readInt(), in.readInt());
    }

    /** An item stack: its item ("" when empty) and count. */
    public static void writeStack(DataOutputStream out, ItemStack stack) throws IOException {
        // A stack crosses as its item and count only, whereas the game's stack codec also carries
        // the stack's data components.
        out.writeUTF(stack.isEmpty() ? "" : stack.getItem().toString());
        out.writeInt(stack.getCount());
    }

    public static ItemStack readStack(DataInputStream in) throws IOException {
        String item = in.readUTF();
        int count = in.readInt();
        return item.isEmpty() ? ItemStack.EMPTY : new ItemStack(Identifier.parse(item), count);
    }

    public static void writeIds(DataOutputStream out, Set<Identifier> ids) throws IOException {
        out.writeInt(ids.size());
        for (Identifier id : ids) {
            out.writeUTF(id.toString());
        }
    }

    public static Set<Identifier> readIds(DataInputStream in) throws IOException {
        Set<Identifier> ids = new HashSet<>();
        for (int i = in.readInt(); i > 0; i--) {
            ids.add(Identifier.parse(in.readUTF()));
        }
        return ids;
    }

    /** A component with its style (colour, formats, click action, font) and its siblings. */
    public static void writeComponent(DataOutputStream out, Component component) throws IOException {
        out.writeUTF(component.text());
        Style style = component.getStyle();
        out.writeInt(style.color() == null ? -1 : style.color());
        for (Boolean format : new Boolean[] {style.bold(), style.italic(), style.underlined(), style.strikethrough(),
                style.obfuscated()}) {
            out.writeByte(format == null ? -1 : format ? 1 : 0);
        }
        switch (style.clickEvent()) {
            case null -> out.writeByte(0);
            case ClickEvent.RunCommand run -> {
                out.writeByte(1);
                out.writeUTF(run.command());
            }
            case ClickEvent.OpenUrl url -> {
                out.writeByte(2);
                out.writeUTF(url.uri().toString());
            }
            default -> throw new IOException("No frame for click event " + style.clickEvent());
        }
        out.writeUTF(style.font() instanceof FontDescription.Resource font ? font.id().toString() : "");
        out.writeInt(component.getSiblings().size());
        for (Component sibling : component.getSiblings()) {
            writeComponent(out, sibling);
        }
    }

    public static MutableComponent readComponent(DataInputStream in) throws IOException {
        MutableComponent component = Component.literal(in.readUTF());
        int color = in.readInt();
        Boolean[] formats = new Boolean[5];
        for (int i = 0; i < formats.length; i++) {
            byte format = in.readByte();
            formats[i] = format < 0 ? null : format == 1;
        }
        ClickEvent click = switch (in.readByte()) {
            case 1 -> new ClickEvent.RunCommand(in.readUTF());
            case 2 -> new ClickEvent.OpenUrl(URI.create(in.readUTF()));
            default -> null;
        };
        String font = in.readUTF();
        component.setStyle(new Style(color < 0 ? null : color, formats[0], formats[1], formats[2], formats[3], formats[4],
                click, font.isEmpty() ? null : new FontDescription.Resource(Identifier.parse(font))));
        for (int i = in.readInt(); i > 0; i--) {
            component.append(readComponent(in));
        }
        return component;
    }
}
