package com.melvador.v263;

import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

/**
 * The stand-in server or client program started as the README starts it, driven line by line
 * through its console while it runs. Input comes through a named pipe and output goes to a file,
 * so a relaunched client that inherits them outlives the program that started it.
 */
public final class ConsoleProgram implements AutoCloseable {
    /**
     * The started programs get the test's own class path, the mod's classes among it.
     */
    private static final List<String> TEST_CLASS_PATH = List.of("-cp", System.getProperty("java.class.path"));
    private final Process process;
    private final RandomAccessFile input;
    /**
     * Appended by the reader thread and read by await(), both holding its monitor.
     */
    private final List<String> output = new ArrayList<>();
    /** How often the reader found no more output, so close() knows when it has read everything. */
    private volatile int ends;
    /**
     * Index of the first line await() has not scanned yet. It is touched only while holding
     * output's monitor.
     */
    private int seen;

    private ConsoleProgram(Path folder, String name, List<String> command) throws Exception {
        Path in = folder.resolve(name + ".in");
        Path out = folder.resolve(name + ".out");
        // Needs the mkfifo command. It is waited for so the pipe exists before it is opened.
        new ProcessBuilder("mkfifo", in.toString()).start().waitFor();
        // Opened for reading and writing, a named pipe opens at once and its reader sees no end yet.
        input = new RandomAccessFile(in.toFile(), "rw");
        // Standard error goes into the same file, so await() sees both streams.
        process = new ProcessBuilder(command).redirectInput(in.toFile()).redirectOutput(out.toFile())
                .redirectErrorStream(true).start();
        Thread reader = new Thread(() -> {
            // The file is read as it grows. At its end read() returns -1, and the loop sleeps and
            // tries again instead of stopping.
            try (InputStream bytes = new BufferedInputStream(Files.newInputStream(out))) {
                ByteArrayOutputStream line = new ByteArrayOutputStream();
                while (true) {
                    int b = bytes.read();
                    if (b < 0) {
                        ends++;
                        Thread.sleep(20);
                    } else if (b != '\n') {
                        line.write(b);
                    } else {
                        synchronized (output) {
                            // A line is kept only when its newline arrives; a trailing part
                            // without one is never added.
                            output.add(line.toString(StandardCharsets.UTF_8));
                            // Wakes any await() waiting for new output.
                            output.notifyAll();
                        }
                        line.reset();
                    }
                }
            } catch (IOException | InterruptedException ignored) {
                // The folder is gone.
            }
        });
        // A daemon thread, so this never-ending loop does not keep the test JVM alive.
        reader.setDaemon(true);
        reader.start();
    }

    public static int freePort() throws IOException {
        // Port 0 lets the system pick. The socket is closed here so the started program can bind
        // the port.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The server program; options (such as --op Alice) go after its folders and port. */
    public static ConsoleProgram server(Path folder, int port, String... options) throws Exception {
        List<String> command = command(TEST_CLASS_PATH, "KnotServer", "--world", folder.resolve("world").toString(),
                "--config", folder.resolve("config").toString(), "--port", Integer.toString(port));
        command.addAll(List.of(options));
        return new ConsoleProgram(folder, "server", command);
    }

    /** A server program without the mod (its classes left off the class path), in folder/plain. */
    public static ConsoleProgram serverWithoutMod(Path folder, int port) throws Exception {
        // The class path entry holding fabric.mod.json is taken as the mod's classes and left out.
        String mod = Path.of(ConsoleProgram.class.getResource("/fabric.mod.json").toURI()).getParent().toString();
        String classPath = String.join(File.pathSeparator, Stream.of(System.getProperty("java.class.path")
                .split(File.pathSeparator)).filter(entry -> !Path.of(entry).toAbsolutePath().toString().equals(mod))
                .toList());
        // The world and the config share folder/plain.
        return new ConsoleProgram(folder, "plain", command(List.of("-cp", classPath), "KnotServer", "--world",
                folder.resolve("plain").toString(), "--config", folder.resolve("plain").toString(), "--port",
                Integer.toString(port)));
    }

    public static ConsoleProgram client(Path gameDir, String name, int port) throws Exception {
        return client(gameDir, name, port, TEST_CLASS_PATH);
    }

    /** A client started with these Java options (the class path among them). */
    public static ConsoleProgram client(Path gameDir, String name, int port, List<String> java) throws Exception {
        // Its pipe and output file go beside gameDir and are named after the player, e.g.
        // folder/Alice.in next to folder/server.in.
        return new ConsoleProgram(gameDir.getParent(), name, command(java, "KnotClient", "--username", name,
                "--accessToken", "any", "--gameDir", gameDir.toString(), "--quickPlayMultiplayer", "127.0.0.1:" + port));
    }

    private static List<String> command(List<String> java, String main, String... arguments) {
        List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                .toString()));
        command.addAll(java);
        command.add("net.fabricmc.loader.impl.launch.knot." + main);
        command.addAll(List.of(arguments));
        return command;
    }

    public Process process() {
        return process;
    }

    public void send(String... lines) throws IOException {
        // All lines go in one write, each ended by a newline so the program reads every one.
        input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
    }

    /** Waits for a line after the last one awaited that matches the pattern; returns its match. */
    public Matcher await(String regex) throws InterruptedException {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        synchronized (output) {
            while (true) {
                for (; seen < output.size(); seen++) {
                    Matcher matcher = pattern.matcher(output.get(seen));
                    if (matcher.find()) {
                        // Moves past the match, so the next await() starts after it. Lines scanned
                        // without a match are passed over for good.
                        seen++;
                        return matcher;
                    }
                }
                long left = deadline - System.nanoTime();
                if (left <= 0) fail("Not printed: " + regex + "\n--- output:\n" + String.join("\n", output));
                // The +1 keeps a remainder under a millisecond from becoming wait(0), which would
                // wait with no timeout.
                output.wait(TimeUnit.NANOSECONDS.toMillis(left) + 1);
            }
        }
    }

    /** Asks for the status until the client is in a world as this player (for up to a minute). */
    public void awaitInWorld(String name) throws Exception {
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        do {
            if (System.nanoTime() > deadline) fail("Not in a world as " + name + "\n--- output:\n"
                    + String.join("\n", output()));
            Thread.sleep(100);
            send("status");
        } while (!await("^= player .*").group().startsWith("= player " + name + " in "));
    }

    /** Prints the open screen every half second until one of its lines matches; returns the screen's lines. */
    public List<String> awaitScreen(String regex) throws Exception {
        Pattern pattern = Pattern.compile(regex);
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(60);
        while (System.nanoTime() < deadline) {
            send("screen");
            // The header gives how many draw lines follow it.
            int count = Integer.parseInt(await("^= screen .*: (\\d+) draw calls").group(1));
            List<String> screen;
            synchronized (output) {
                while (output.size() < seen + count) output.wait(1000);
                // Starts from seen - 1, so the screen's header line comes first. seen is left just
                // after the header, so a later await() still scans these draw lines.
                screen = List.copyOf(output.subList(seen - 1, seen + count));
            }
            if (screen.stream().anyMatch(line -> pattern.matcher(line).find())) return screen;
            Thread.sleep(500);
        }
        return fail("No screen showed: " + regex + "\n--- output:\n" + String.join("\n", output));
    }

    public List<String> output() {
        synchronized (output) {
            return List.copyOf(output);
        }
    }

    /** Ends the input, so every program reading it stops, and waits for the one started here. */
    @Override
    public void close() throws Exception {
        // Closing the pipe's last writer ends the input for whoever reads it, a relaunched client
        // included.
        input.close();
        if (!process.waitFor(30, TimeUnit.SECONDS)) process.destroyForcibly();
        // Waits for the reader to reach the end of the file once more after the program ended, so
        // output() then holds all it printed.
        for (int before = ends; ends == before;) Thread.sleep(20);
    }
}
