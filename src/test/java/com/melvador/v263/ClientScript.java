package com.melvador.v263;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server with a loopback port and the stand-in client (Alice) joined to it, as the
 * README starts them (KnotServer, KnotClient: the launcher loads the mod with its mixins), and drives
 * both consoles: a line "server: LINE" goes to the server once the client has carried out the lines
 * before it, any other line to the client. Returns what the client printed.
 */
public final class ClientScript {
    private ClientScript() {
    }

    public static List<String> run(Path folder, String... lines) throws Exception {
        int port;
        try (ServerSocket free = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = free.getLocalPort();
        }
        Program server = new Program("KnotServer", "--world", folder.resolve("world").toString(), "--config",
                folder.resolve("config").toString(), "--port", String.valueOf(port));
        Program client = null;
        try {
            server.await("INFO ServerConnectionListener - Listening");
            client = new Program("KnotClient", "--username", "Alice", "--accessToken", "any", "--gameDir",
                    folder.resolve("client").toString(), "--quickPlayMultiplayer", "127.0.0.1:" + port);
            while (!client.send("status").await("= player ").startsWith("= player Alice")) {
                Thread.sleep(100);
            }
            for (String line : lines) {
                if (line.startsWith("server: ")) {
                    // The console reads the next line only when the one before it is done.
                    client.send("wait 0").await("> wait 0");
                    server.send(line.substring(8)).await("> " + line.substring(8));
                } else {
                    client.send(line);
                }
            }
            client.send("quit").end();
            server.send("stop").end();
            return client.output;
        } finally {
            server.process.destroyForcibly();
            if (client != null) {
                client.process.destroyForcibly();
            }
        }
    }

    /** The lines printed after the nth (from 1) echo of the input line, up to the next input line. */
    public static List<String> printedAfter(List<String> output, String input, int nth) {
        int from = -1;
        for (int i = 0; i < nth; i++) {
            int next = output.subList(from + 1, output.size()).indexOf("> " + input);
            assertTrue(next >= 0, "not run " + nth + " times: " + input);
            from += next + 1;
        }
        return output.subList(from + 1, output.size()).stream().takeWhile(line -> !line.startsWith("> ")).toList();
    }

    /** How many printed lines draw the text (a text draw call prints it in quotes). */
    public static long count(List<String> lines, String text) {
        return lines.stream().filter(line -> line.contains("\"" + text + "\"")).count();
    }

    private static final class Program {
        final Process process;
        final List<String> output = new ArrayList<>();
        final PrintStream input;
        final Thread reader;
        private int seen;

        Program(String main, String... args) throws Exception {
            List<String> command = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java")
                    .toString(), "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot." + main));
            command.addAll(List.of(args));
            process = new ProcessBuilder(command).redirectErrorStream(true).start();
            input = new PrintStream(process.getOutputStream(), true, StandardCharsets.UTF_8);
            reader = new Thread(() -> new BufferedReader(new InputStreamReader(process.getInputStream(),
                    StandardCharsets.UTF_8)).lines().forEach(line -> {
                        synchronized (output) {
                            output.add(line);
                            output.notifyAll();
                        }
                    }));
            reader.setDaemon(true);
            reader.start();
        }

        Program send(String line) {
            input.println(line);
            return this;
        }

        // The next line, after the ones awaited before, that starts with the prefix.
        String await(String prefix) throws InterruptedException {
            long end = System.nanoTime() + TimeUnit.SECONDS.toNanos(30);
            synchronized (output) {
                while (true) {
                    for (; seen < output.size(); seen++) {
                        if (output.get(seen).startsWith(prefix)) {
                            return output.get(seen++);
                        }
                    }
                    long left = end - System.nanoTime();
                    if (left <= 0) {
                        fail("Not printed: " + prefix + "\n--- output:\n" + String.join("\n", output));
                    }
                    output.wait(Math.max(1, TimeUnit.NANOSECONDS.toMillis(left)));
                }
            }
        }

        void end() throws InterruptedException {
            input.close();
            assertTrue(process.waitFor(30, TimeUnit.SECONDS), "the program did not end");
            reader.join(5000);
        }
    }
}
