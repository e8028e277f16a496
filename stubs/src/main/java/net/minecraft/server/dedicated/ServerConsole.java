// Stand-in for the dedicated server's console: reads plain lines on standard input (typed, or a
// script piped in), carries each out on the server thread between the ticks (20 a second), and
// prints what each console-joined player receives: chat with its click commands, the action bar,
// payloads, and per tick a summary of the particles drawn to them. The README lists the lines.
package net.minecraft.server.dedicated;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.suggestion.Suggestion;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.common.ClientboundCustomPayloadPacket;
import net.minecraft.network.protocol.game.ClientboundPlayerChatPacket;
import net.minecraft.network.protocol.game.ClientboundSystemChatPacket;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.ServerConnectionListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.npc.villager.AbstractVillager;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.CommandBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

public final class ServerConsole {
    private static final long TICK_NANOS = 50_000_000L;
    /** What the mod's client sends on a right-click into air while it may select a region border. */
    private static final Identifier SELECT_CORNER = Identifier.fromNamespaceAndPath("melvador", "select_radius_corner");
    private static final Identifier PROXY = Identifier.fromNamespaceAndPath("melvador", "proxy");
    /** The proxy's login query that offers a client another game version (its format: int magic, three strings). */
    private static final Identifier INITIAL_RUNTIME = Identifier.fromNamespaceAndPath("melvador", "initial_runtime");

    private final DedicatedServer server;
    private final ServerConnectionListener listener;
    private final Map<Integer, Entity> entities = new HashMap<>();
    /** Input lines are echoed when they do not come from a terminal, so a script's output reads as a log. */
    private final boolean echo = System.console() == null;

    public ServerConsole(DedicatedServer server, ServerConnectionListener listener) {
        this.server = server;
        this.listener = listener;
    }

    /** Runs the server until "stop" or the end of the input, then stops it. */
    public void run(InputStream input) throws InterruptedException {
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (IOException ignored) {
                // The end of the input stops the server, as "stop" does.
            }
            // Reaching the end of the input queues "stop", so the server shuts down. In the game's
            // dedicated server, the end of console input only ends its reading thread, and the
            // server keeps running.
            lines.add("stop");
        }, "Console reader");
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime() + TICK_NANOS;
        while (true) {
            String line = lines.poll(Math.max(0L, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line == null) {
                tick();
                // After a long pause (a slow line), ticks resume at the normal rate instead of catching up.
                nextTick = Math.max(nextTick + TICK_NANOS, System.nanoTime());
                continue;
            }
            line = line.strip();
            if (echo && !line.isEmpty()) {
                System.out.println("> " + line);
            }
            // Here a bare "stop" line is caught before any command runs, and it leaves the loop
            // directly. In the game, "stop" is an ordinary command that goes through the
            // dispatcher and asks the server to halt.
            if (line.equals("stop")) {
                break;
            }
            try {
                handle(line);
                // As the game's server does while it waits for the next tick, it runs the tasks queued
                // meanwhile (such as the work a payload receiver hands over).
                server.runAllTasks();
            } catch (RuntimeException exception) {
                System.out.println("= " + exception.getMessage());
            }
            printParticles();
        }
        server.stopServer();
    }

    private void tick() {
        server.tick();
        printParticles();
    }

    private static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
        }
    }

    private void handle(String line) {
        if (line.isEmpty() || line.startsWith("#")) {
            return;
        }
        // In this stub, only lines that begin with "/" reach the command dispatcher, and other
        // lines are taken as console actions. The game's dedicated server passes every console
        // line, with or without "/", to performPrefixedCommand. There, a line such as "join A"
        // would be parsed as a command.
        if (line.startsWith("/")) {
            server.getCommands().performPrefixedCommand(
                    server.createCommandSourceStack(), line);
            return;
        }
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "join" -> join(words);
            case "tick" -> {
                for (int i = words.length > 1 ? Integer.parseInt(words[1]) : 1; i > 0; i--) {
                    tick();
                }
            }
            case "wait" -> {
                // Real time passes, at 20 ticks a second (for what the mod times by the clock).
                for (long end = System.nanoTime() + (long) (Double.parseDouble(words[1]) * 1e9);
                        System.nanoTime() < end; ) {
                    sleep(TICK_NANOS / 1_000_000L);
                    tick();
                }
            }
            case "setblock" -> setBlock(words);
            case "spawn" -> spawn(words);
            case "suggest" -> suggest(server.createCommandSourceStack(), line.substring(words[0].length()).strip());
            case "initial-runtime" -> initialRuntime(words);
            default -> {
                ServerPlayer player = server.player(words[0]);
                if (player == null) {
                    throw new IllegalArgumentException("No such line and no player " + words[0] + " online");
                }
                act(player, words, line.substring(words[0].length()).strip());
            }
        }
    }

    /** join NAME [LEVEL]: a client without the mod connects, with that operator level (0 by default). */
    private void join(String[] words) {
        String name = words[1];
        if (server.player(name) != null) {
            throw new IllegalArgumentException(name + " is already online");
        }
        UUID id = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        server.connect(new GameProfile(id, name), new Printer(name),
                words.length > 2 ? Integer.parseInt(words[2]) : 0, Set.of());
        ServerPlayer player = server.player(name);
        if (player != null) {
            System.out.println("= " + name + " joined at " + place(player));
        }
    }

    /** setblock X Y Z BLOCK [ITEM COUNT]... | setblock X Y Z command_block COMMAND... */
    private void setBlock(String[] words) {
        ServerLevel level = server.overworld();
        BlockPos pos = pos(words, 1);
        BlockState state = switch (words[4]) {
            case "air" -> Blocks.AIR.defaultBlockState();
            case "stone" -> Blocks.STONE.defaultBlockState();
            case "button" -> Blocks.STONE_BUTTON.defaultBlockState();
            case "ender_chest" -> Blocks.ENDER_CHEST.defaultBlockState();
            case "chest" -> Blocks.CHEST.defaultBlockState();
            case "command_block" -> Blocks.COMMAND_BLOCK.defaultBlockState();
            default -> throw new IllegalArgumentException("Unknown block " + words[4]);
        };
        if (state.getBlock() == Blocks.AIR) {
            level.blocks.remove(pos);
        } else {
            level.blocks.put(pos, state);
        }
        level.blockEntities.remove(pos);
        if (state.getBlock() == Blocks.CHEST) {
            ChestBlockEntity chest = new ChestBlockEntity();
            for (int i = 5, slot = 0; i + 1 < words.length; i += 2, slot++) {
                chest.items.setItem(slot, stack(words[i], words[i + 1]));
            }
            level.blockEntities.put(pos, chest);
        } else if (state.getBlock() == Blocks.COMMAND_BLOCK) {
            CommandBlockEntity commandBlock = new CommandBlockEntity();
            commandBlock.getCommandBlock().setCommand(String.join(" ", Arrays.copyOfRange(words, 5, words.length)));
            level.blockEntities.put(pos, commandBlock);
        }
        System.out.println("= " + state + " at " + pos);
    }

    /** spawn villager X Y Z | spawn item X Y Z ITEM COUNT: prints the entity's number. */
    private void spawn(String[] words) {
        ServerLevel level = server.overworld();
        double x = Double.parseDouble(words[2]);
        double y = Double.parseDouble(words[3]);
        double z = Double.parseDouble(words[4]);
        Entity entity;
        if (words[1].equals("villager")) {
            entity = new AbstractVillager(level);
            entity.setPos(x, y, z);
        } else if (words[1].equals("item")) {
            entity = new ItemEntity(level, x, y, z, stack(words[5], words[6]));
        } else {
            throw new IllegalArgumentException("Unknown entity " + words[1]);
        }
        level.addFreshEntity(entity);
        int number = entities.size() + 1;
        entities.put(number, entity);
        System.out.println("= " + words[1] + " #" + number + " at " + entity.position());
    }

    private void act(ServerPlayer player, String[] words, String rest) {
        String name = player.getGameProfile().name();
        if (rest.startsWith("/")) {
            server.command(player, rest);
            return;
        }
        String argument = words.length > 2 ? rest.substring(words[1].length()).strip() : "";
        switch (words[1]) {
            case "chat" -> {
                if (!server.chat(player, argument)) {
                    System.out.println("= " + name + "'s chat line was not broadcast");
                }
            }
            case "move" -> {
                server.move(player, Double.parseDouble(words[2]), Double.parseDouble(words[3]), Double.parseDouble(words[4]),
                        words.length > 6 ? Float.parseFloat(words[5]) : player.getYRot(),
                        words.length > 6 ? Float.parseFloat(words[6]) : player.getXRot());
                System.out.println("= " + name + " at " + place(player));
            }
            case "look" -> server.move(player, player.getX(), player.getY(), player.getZ(),
                    Float.parseFloat(words[2]), Float.parseFloat(words[3]));
            case "where" -> System.out.println("= " + name + " at " + place(player));
            case "ride" -> player.vehicle = words[2].equals("off") ? null : entity(words[2]);
            case "dimension" -> {
                server.changeDimension(player, ResourceKey.create(Registries.DIMENSION, Identifier.tryParse(words[2])));
                System.out.println("= " + name + " at " + place(player));
            }
            case "use" -> use(player, words);
            case "use-entity" -> System.out.println("= " + name + " uses #" + words[2] + ": "
                    + server.useEntity(player, entity(words[2])));
            case "touch" -> {
                int picked = server.touch(player, (ItemEntity) entity(words[2]));
                System.out.println("= " + name + " picked up " + picked + " of #" + words[2]);
            }
            case "give" -> {
                player.getInventory().add(stack(words[2], words[3]));
                printMenu(player);
            }
            case "click" -> {
                server.clickMenu(player, Integer.parseInt(words[2]), words.length > 3 ? Integer.parseInt(words[3]) : 0,
                        words.length > 4 ? ContainerInput.valueOf(words[4].toUpperCase(Locale.ROOT)) : ContainerInput.PICKUP);
                printMenu(player);
            }
            case "close" -> {
                player.closeContainer();
                printMenu(player);
            }
            case "menu" -> printMenu(player);
            case "sneak" -> player.shiftKeyDown = words[2].equals("on");
            case "hurt" -> {
                if (server.hurt(player, "generic", Float.parseFloat(words[2]))) {
                    System.out.println("= " + name + " died and respawned at " + place(player));
                }
            }
            case "kill" -> {
                server.hurt(player, "generic_kill", Float.MAX_VALUE);
                System.out.println("= " + name + " died and respawned at " + place(player));
            }
            case "proxy" -> proxy(player, words);
            case "suggest" -> suggest(player.createCommandSourceStack(), argument);
            case "styles" -> styles(player, words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "link" -> link(player, words.length > 2 ? Integer.parseInt(words[2]) : 1);
            case "leave" -> {
                player.connection.disconnect(Component.literal("Left the game"));
                server.remove(player);
            }
            default -> throw new IllegalArgumentException("Unknown player action " + words[1]);
        }
    }

    /**
     * use X Y Z: right-click that block (turning to it); use: right-click into air, where the mod's
     * client sends its select payload.
     */
    private void use(ServerPlayer player, String[] words) {
        String name = player.getGameProfile().name();
        if (words.length < 5) {
            System.out.println("= " + name + " uses air: "
                    + (server.receivePayload(player, SELECT_CORNER, new byte[] {1}) ? "sent" : "no receiver"));
            return;
        }
        BlockPos pos = pos(words, 2);
        // A client right-clicks the block it looks at: the player turns to the block's centre first.
        Vec3 to = Vec3.atCenterOf(pos).subtract(player.getEyePosition());
        server.move(player, player.getX(), player.getY(), player.getZ(),
                (float) -Math.toDegrees(Math.atan2(to.x, to.z)),
                (float) Math.toDegrees(Math.atan2(-to.y, Math.sqrt(to.x * to.x + to.z * to.z))));
        AbstractContainerMenu before = player.containerMenu;
        String result = "= " + name + " uses " + player.level().getBlockState(pos) + " at " + pos + ": "
                + server.useBlock(player, pos);
        System.out.println(result + (player.containerMenu != before ? ", opened " + player.containerMenu.getType() : ""));
    }

    // As the proxy does for a client on another game version: the next client to log in is offered
    // MINECRAFT LOADER with the SHA-256 of the mod jar it must run, then refused.
    private void initialRuntime(String[] words) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeInt(0x53454931);
            out.writeUTF(words[1]);
            out.writeUTF(words[2]);
            out.writeUTF(words[3]);
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        listener.loginQueries.add(new ServerConnectionListener.LoginQuery(INITIAL_RUNTIME, bytes.toByteArray(),
                "This server runs Minecraft " + words[1] + " with Fabric " + words[2]));
        System.out.println("= the next login is offered Minecraft " + words[1] + " with Fabric " + words[2]);
    }

    /**
     * proxy PlayerList NAME... | proxy CapturedCommand COMMAND...: a message from the proxy on melvador:proxy.
     * In a player list, NAME*N stands for the N names NAME1 to NAMEN.
     */
    private void proxy(ServerPlayer player, String[] words) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(bytes)) {
            out.writeUTF(words[2]);
            if (words[2].equals("PlayerList")) {
                List<String> names = new ArrayList<>();
                for (int i = 3; i < words.length; i++) {
                    String[] many = words[i].split("\\*");
                    if (many.length == 1) {
                        names.add(words[i]);
                    }
                    for (int n = 1; many.length > 1 && n <= Integer.parseInt(many[1]); n++) {
                        names.add(many[0] + n);
                    }
                }
                out.writeInt(names.size());
                for (String name : names) {
                    out.writeUTF(name);
                }
            } else {
                out.writeUTF(String.join(" ", Arrays.copyOfRange(words, 3, words.length)));
            }
        } catch (IOException impossible) {
            throw new IllegalStateException(impossible);
        }
        server.receivePayload(player, PROXY, bytes.toByteArray());
    }

    /** suggest /LINE: the completions a client is offered for the word the line ends in (a partial word). */
    private void suggest(CommandSourceStack source, String line) {
        CommandDispatcher<CommandSourceStack> dispatcher = server.getCommands().getDispatcher();
        String command = line.startsWith("/") ? line.substring(1) : line;
        List<String> texts = dispatcher.getCompletionSuggestions(dispatcher.parse(command, source)).join().getList()
                .stream().map(Suggestion::text).toList();
        System.out.println("= suggestions for /" + command + ": " + (texts.isEmpty() ? "none" : String.join(", ", texts)));
    }

    /** styles [N]: the N-th latest chat message the player received, part by part with its colour and formats. */
    private static void styles(ServerPlayer player, int number) {
        StringBuilder line = new StringBuilder("= " + player.getGameProfile().name() + " styles:");
        player.systemMessages.get(player.systemMessages.size() - number).visitParts(Style.EMPTY, (style, text) -> {
            String formats = (style.color() == null ? "" : String.format(" #%06x", style.color()))
                    + (Boolean.TRUE.equals(style.bold()) ? " bold" : "") + (Boolean.TRUE.equals(style.italic()) ? " italic" : "")
                    + (Boolean.TRUE.equals(style.underlined()) ? " underlined" : "")
                    + (Boolean.TRUE.equals(style.strikethrough()) ? " strikethrough" : "")
                    + (Boolean.TRUE.equals(style.obfuscated()) ? " obfuscated" : "");
            line.append(" [").append(formats.strip()).append("]").append(text.replace("\n", "\\n"));
        });
        System.out.println(line);
    }

    /** link [N]: clicks the N-th latest command link the player received (1 = the latest). */
    private void link(ServerPlayer player, int number) {
        List<String> commands = new ArrayList<>();
        for (int i = player.systemMessages.size() - 1; i >= 0; i--) {
            List<String> inMessage = new ArrayList<>();
            for (ClickEvent event : player.systemMessages.get(i).clickEvents()) {
                if (event instanceof ClickEvent.RunCommand run) {
                    inMessage.add(run.command());
                }
            }
            commands.addAll(inMessage.reversed());
        }
        if (commands.size() < number) {
            throw new IllegalArgumentException(player.getGameProfile().name() + " has no link " + number);
        }
        String command = commands.get(number - 1);
        System.out.println("= " + player.getGameProfile().name() + " clicks " + command);
        server.command(player, command);
    }

    private Entity entity(String number) {
        Entity entity = entities.get(Integer.parseInt(number.replace("#", "")));
        if (entity == null || entity.isRemoved()) {
            throw new IllegalArgumentException("No entity #" + number);
        }
        return entity;
    }

    private static void printMenu(ServerPlayer player) {
        AbstractContainerMenu menu = player.containerMenu;
        StringBuilder line = new StringBuilder("= " + player.getGameProfile().name() + " menu "
                + (menu == player.inventoryMenu ? "inventory" : menu.getType().toString()) + ":");
        for (int i = 0; i < menu.slots.size(); i++) {
            if (menu.slots.get(i).hasItem()) {
                line.append(" ").append(i).append("=").append(menu.slots.get(i).getItem());
            }
        }
        System.out.println(line + "; carried " + menu.getCarried());
    }

    /** Prints, per player, the particles drawn to them since the last print: count, colour and bounds. */
    private void printParticles() {
        Map<String, Map<Integer, double[]>> byViewer = new LinkedHashMap<>();
        for (ServerLevel level : server.getAllLevels()) {
            for (ServerLevel.ShownParticle shown = level.shownParticles.poll(); shown != null;
                    shown = level.shownParticles.poll()) {
                double[] box = byViewer.computeIfAbsent(shown.viewer().getGameProfile().name(), name -> new LinkedHashMap<>())
                        .computeIfAbsent(shown.particle().color(), color -> new double[] {0, Double.MAX_VALUE,
                                Double.MAX_VALUE, Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE, -Double.MAX_VALUE});
                box[0] += shown.count();
                double[] at = {shown.x(), shown.y(), shown.z()};
                for (int axis = 0; axis < 3; axis++) {
                    box[1 + axis] = Math.min(box[1 + axis], at[axis]);
                    box[4 + axis] = Math.max(box[4 + axis], at[axis]);
                }
            }
        }
        byViewer.forEach((name, colours) -> {
            List<String> parts = new ArrayList<>();
            colours.forEach((colour, box) -> parts.add(String.format(Locale.ROOT,
                    "%d #%06x (%.1f %.1f %.1f)..(%.1f %.1f %.1f)", (int) box[0], colour,
                    box[1], box[2], box[3], box[4], box[5], box[6])));
            System.out.println(name + " particles: " + String.join(", ", parts));
        });
    }

    private static String place(ServerPlayer player) {
        return String.format(Locale.ROOT, "%.1f %.1f %.1f in %s", player.getX(), player.getY(), player.getZ(),
                player.level().dimension().identifier());
    }

    private static BlockPos pos(String[] words, int from) {
        return new BlockPos(Integer.parseInt(words[from]), Integer.parseInt(words[from + 1]),
                Integer.parseInt(words[from + 2]));
    }

    private static ItemStack stack(String item, String count) {
        return new ItemStack(Identifier.tryParse(item), Integer.parseInt(count));
    }

    /** The console-joined player's connection: prints what the player receives as it arrives. */
    private static final class Printer implements Connection {
        private final String name;
        private volatile boolean connected = true;

        private Printer(String name) {
            this.name = name;
        }

        @Override
        public void send(Packet<?> packet) {
            if (packet instanceof ClientboundSystemChatPacket chat) {
                System.out.println(name + (chat.overlay() ? " bar: " : " chat: ") + text(chat.content()));
            } else if (packet instanceof ClientboundPlayerChatPacket chat) {
                System.out.println(name + " chat: " + text(chat.content()));
            } else if (packet instanceof ClientboundCustomPayloadPacket custom) {
                System.out.println(name + " payload: " + custom.payload().type().id());
            }
        }

        @Override
        public boolean isConnected() {
            return connected;
        }

        @Override
        public void disconnect(Component reason) {
            connected = false;
            System.out.println(name + " disconnected: " + reason.getString());
        }

        private static String text(Component message) {
            StringBuilder text = new StringBuilder(message.getString());
            for (ClickEvent event : message.clickEvents()) {
                if (event instanceof ClickEvent.RunCommand run) {
                    text.append(" [click: ").append(run.command()).append("]");
                }
            }
            return text.toString();
        }
    }
}
