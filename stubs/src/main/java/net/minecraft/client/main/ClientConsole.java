// Stand-in for a person at the client (the game reads no console): plain lines on standard input
// (typed, or a script piped in). Each line is carried out on the client thread between two frames;
// screen and hud print the draw calls of the frame that follows. The README lists the lines; the end
// of the input quits as "quit" does.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.IntBuffer;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.ChatScreen;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.CharacterEvent;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.multiplayer.ServerData;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

import org.lwjgl.sdl.SDLVideo;
import org.lwjgl.system.MemoryStack;

/**
 * A daemon thread reads the lines. The wait, screen and hud lines run on that thread itself; every
 * other line is handed to the client thread through minecraft.execute, and the reader blocks until
 * it has run. It then polls every 10 ms, at most 100 times, for a frame other than the last one
 * drawn before. A RuntimeException from a line run on the client thread is printed as "= message",
 * and reading goes on. screen and hud split the last frame's draw calls at the HUD's draw count:
 * those before it are the HUD's, the rest are the screen's.
 */
public final class ClientConsole {
    private static final Map<String, Integer> KEYS = Map.ofEntries(Map.entry("return", KeyEvent.RETURN),
            Map.entry("escape", KeyEvent.ESCAPE), Map.entry("backspace", KeyEvent.BACKSPACE), Map.entry("tab", KeyEvent.TAB),
            Map.entry("space", 44), Map.entry("home", KeyEvent.HOME), Map.entry("pageup", 75),
            Map.entry("delete", KeyEvent.DELETE), Map.entry("end", KeyEvent.END), Map.entry("pagedown", 78),
            Map.entry("right", KeyEvent.RIGHT), Map.entry("left", KeyEvent.LEFT), Map.entry("down", KeyEvent.DOWN),
            Map.entry("up", KeyEvent.UP));

    private final Minecraft minecraft;
    /** Input lines are echoed when they do not come from a terminal, so a script's output reads as a log. */
    private final boolean echo = System.console() == null;

    public ClientConsole(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public void start(InputStream input) {
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(input, StandardCharsets.UTF_8))) {
                for (String line = in.readLine(); line != null && !line.strip().equals("quit"); line = in.readLine()) {
                    line = line.strip();
                    if (echo && !line.isEmpty()) {
                        System.out.println("> " + line);
                    }
                    if (!line.isEmpty() && !line.startsWith("#")) {
                        run(line);
                    }
                }
            } catch (IOException ignored) {
                // The end of the input quits.
            }
            minecraft.execute(this::quit);
        }, "Client console");
        reader.setDaemon(true);
        reader.start();
    }

    private void run(String line) {
        String[] words = line.split("\\s+");
        switch (words[0]) {
            case "wait" -> sleepTicks(words.length > 1 ? Integer.parseInt(words[1]) : 20);
            case "screen" -> print("screen " + describe(minecraft.gui.screen()), frame(true));
            case "hud" -> print("hud", frame(false));
            default -> {
                CompletableFuture<Void> done = new CompletableFuture<>();
                minecraft.execute(() -> {
                    try {
                        handle(words, line.substring(words[0].length()).strip());
                    } catch (RuntimeException exception) {
                        System.out.println("= " + exception.getMessage());
                    }
                    done.complete(null);
                });
                done.join();
                // The next line sees a frame drawn after this one.
                GuiGraphicsExtractor before = minecraft.lastFrame();
                for (int i = 0; i < 100 && minecraft.lastFrame() == before; i++) {
                    sleepTicks(0);
                }
            }
        }
    }

    private void handle(String[] words, String rest) {
        switch (words[0]) {
            case "chat" -> minecraft.gui.setScreen(new ChatScreen(rest));
            case "say" -> {
                minecraft.gui.setScreen(new ChatScreen(""));
                type(rest);
                screen().keyPressed(new KeyEvent(KeyEvent.RETURN, 0));
            }
            case "type" -> type(rest);
            case "key" -> {
                Integer key = KEYS.get(words[1].toLowerCase(Locale.ROOT));
                screen().keyPressed(new KeyEvent(key != null ? key : Integer.parseInt(words[1]),
                        words.length > 2 && words[2].equals("shift") ? 1 : 0));
            }
            case "click" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                minecraft.mouseHandler.setPosition(x, y);
                screen().mouseClicked(new MouseButtonEvent(x, y, words.length > 3 ? Integer.parseInt(words[3]) : 1), false);
            }
            case "scroll" -> {
                double x = Double.parseDouble(words[1]);
                double y = Double.parseDouble(words[2]);
                minecraft.mouseHandler.setPosition(x, y);
                screen().mouseScrolled(x, y, 0.0D, Double.parseDouble(words[3]));
            }
            case "use" -> minecraft.clickUse();
            case "attack" -> minecraft.clickAttack();
            case "look" -> player().move(player().getX(), player().getY(), player().getZ(), Float.parseFloat(words[1]),
                    Float.parseFloat(words[2]));
            case "move" -> player().move(Double.parseDouble(words[1]), Double.parseDouble(words[2]),
                    Double.parseDouble(words[3]), words.length > 5 ? Float.parseFloat(words[4]) : player().getYRot(),
                    words.length > 5 ? Float.parseFloat(words[5]) : player().getXRot());
            case "leave" -> minecraft.disconnect(Component.literal("Left the server"));
            case "connect" -> ConnectScreen.startConnecting(minecraft, new ServerData("Server", words[1]));
            case "status" -> status();
            default -> throw new IllegalArgumentException("Unknown line: " + words[0]);
        }
    }

    private void type(String text) {
        Screen screen = screen();
        text.codePoints().forEach(codepoint -> screen.charTyped(new CharacterEvent(codepoint)));
    }

    private Screen screen() {
        Screen screen = minecraft.gui.screen();
        if (screen == null) {
            throw new IllegalStateException("No screen is open");
        }
        return screen;
    }

    private LocalPlayer player() {
        if (minecraft.player == null) {
            throw new IllegalStateException("Not in a world");
        }
        return minecraft.player;
    }

    private void status() {
        LocalPlayer player = minecraft.player;
        System.out.println("= player " + (player == null ? "none (not in a world)" : String.format(Locale.ROOT,
                "%s in %s at %.2f %.2f %.2f facing %.1f %.1f", minecraft.getUsername(), minecraft.level.dimension().identifier(),
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot())));
        System.out.println("= screen " + describe(minecraft.gui.screen()) + ", mouse "
                + (minecraft.mouseHandler.isMouseGrabbed() ? "grabbed" : "free"));
        long handle = minecraft.getWindow().handle();
        long flags = SDLVideo.SDL_GetWindowFlags(handle);
        try (MemoryStack stack = MemoryStack.stackPush()) {
            IntBuffer x = stack.mallocInt(1);
            IntBuffer y = stack.mallocInt(1);
            SDLVideo.SDL_GetWindowPosition(handle, x, y);
            System.out.println("= window " + ((flags & SDLVideo.SDL_WINDOW_HIDDEN) != 0 ? "hidden" : "shown")
                    + ((flags & SDLVideo.SDL_WINDOW_INPUT_FOCUS) != 0 ? " focused" : "")
                    + (minecraft.getWindow().isFullscreen() ? " fullscreen" : "") + " at " + x.get(0) + "," + y.get(0)
                    + " size " + minecraft.getWindow().getWidth() + "x" + minecraft.getWindow().getHeight());
        }
    }

    private static String describe(Screen screen) {
        if (screen == null) {
            return "none";
        }
        return screen.getClass().getSimpleName() + " \"" + screen.getTitle().getString() + "\"";
    }

    // The HUD's or the screen's draw calls in the last frame drawn.
    private List<GuiGraphicsExtractor.Draw> frame(boolean screen) {
        GuiGraphicsExtractor frame = minecraft.lastFrame();
        if (frame == null) {
            return List.of();
        }
        int hud = minecraft.lastHudDrawCount();
        return screen ? frame.draws.subList(hud, frame.draws.size()) : frame.draws.subList(0, hud);
    }

    private static void print(String header, List<GuiGraphicsExtractor.Draw> draws) {
        System.out.println("= " + header + ": " + draws.size() + " draw calls");
        draws.forEach(draw -> System.out.println("  " + draw));
    }

    private void quit() {
        minecraft.disconnect(Component.literal("Quitting"));
        minecraft.stop();
    }

    private static void sleepTicks(int ticks) {
        try {
            Thread.sleep(ticks == 0 ? 10L : ticks * 50L);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
