package com.melvador.v263;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;
import java.util.regex.Pattern;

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
        int port = ConsoleProgram.freePort();
        try (ConsoleProgram server = ConsoleProgram.server(folder, port)) {
            server.await("INFO ServerConnectionListener - Listening");
            try (ConsoleProgram client = ConsoleProgram.client(folder.resolve("client"), "Alice", port)) {
                do {
                    Thread.sleep(100);
                    client.send("status");
                } while (!client.await("^= player .*").group().startsWith("= player Alice"));
                for (String line : lines) {
                    if (line.startsWith("server: ")) {
                        // The console reads the next line only when the one before it is done.
                        client.send("wait 0");
                        client.await("^> wait 0$");
                        server.send(line.substring(8));
                        server.await("^> " + Pattern.quote(line.substring(8)) + "$");
                    } else {
                        client.send(line);
                    }
                }
                client.send("quit");
                client.close();
                server.send("stop");
                return client.output();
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
}
