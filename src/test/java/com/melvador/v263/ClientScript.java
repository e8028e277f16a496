package com.melvador.v263;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;

/**
 * Runs the stand-in server with a loopback port and the stand-in client (Alice) joined to it, as the
 * README starts them (KnotServer, KnotClient: the launcher loads the mod with its mixins), and drives
 * both consoles: a line "server: LINE" goes to the server once the client has carried out the lines
 * before it (and the client's next line waits until the server has carried it out), any other line to
 * the client. Returns what the client printed.
 */
public final class ClientScript {
    /** What the client and the server printed. */
    public record Output(List<String> client, List<String> server) {
    }

    private ClientScript() {
    }

    /**
     * Runs without extra server options and returns only the client's output.
     */
    public static List<String> run(Path folder, String... lines) throws Exception {
        return run(folder, List.of(), lines).client();
    }

    /**
     * As above, with more server options (such as --op Alice). When a line names PLAIN_PORT, a second
     * server runs without the mod and its port takes that name's place.
     */
    public static Output run(Path folder, List<String> serverOptions, String... lines) throws Exception {
        int port = ConsoleProgram.freePort();
        // Taken even when unused, so the plain port is always ready to substitute into the lines.
        int plainPort = ConsoleProgram.freePort();
        ConsoleProgram server = ConsoleProgram.server(folder, port, serverOptions.toArray(String[]::new));
        // A null resource is allowed and skipped on close. plain is closed before server.
        try (server; ConsoleProgram plain = Arrays.stream(lines).anyMatch(line -> line.contains("PLAIN_PORT"))
                ? ConsoleProgram.serverWithoutMod(folder, plainPort) : null) {
            if (plain != null) {
                // Both servers listen before the client starts, because its quick-play join goes
                // straight to the port.
                plain.await("INFO ServerConnectionListener - Listening");
            }
            server.await("INFO ServerConnectionListener - Listening");
            try (ConsoleProgram client = ConsoleProgram.client(folder.resolve("client"), "Alice", port)) {
                // The script starts only once Alice has joined.
                client.awaitInWorld("Alice");
                for (String line : lines) {
                    line = line.replace("PLAIN_PORT", Integer.toString(plainPort));
                    if (line.startsWith("server: ")) {
                        // The console reads the next line only when the one before it is done.
                        client.send("wait 0");
                        client.await("^> wait 0$");
                        // The server echoes the comment after it once it has carried out the line.
                        server.send(line.substring(8), "# done");
                        server.await("^> # done$");
                    } else {
                        client.send(line);
                        // A reconnect must finish before the next line, or that line would run
                        // outside a world.
                        if (line.startsWith("connect ")) client.awaitInWorld("Alice");
                    }
                }
                // The client quits and is closed before the server stops, so the server is still
                // up while the client leaves.
                client.send("quit");
                client.close();
                server.send("stop");
                server.close();
                return new Output(client.output(), server.output());
            }
        }
    }

    /** The lines printed after the nth (from 1) echo of the input line, up to the next input line. */
    public static List<String> printedAfter(List<String> output, String input, int nth) {
        int from = -1;
        for (int i = 0; i < nth; i++) {
            // Searches only past the previous match; from -1 makes the first search cover the
            // whole output. For nth 2, the second "> hud" is found.
            int next = output.subList(from + 1, output.size()).indexOf("> " + input);
            assertTrue(next >= 0, "not run " + nth + " times: " + input);
            from += next + 1;
        }
        // Stops at the next echoed input line, which starts with "> ".
        return output.subList(from + 1, output.size()).stream().takeWhile(line -> !line.startsWith("> ")).toList();
    }

    /** How many printed lines draw the text (a text draw call prints it in quotes). */
    public static long count(List<String> lines, String text) {
        // The quotes make only the whole drawn text match: "<Bob> hello" does not count a draw of
        // "<Bob> hello there".
        return lines.stream().filter(line -> line.contains("\"" + text + "\"")).count();
    }
}
