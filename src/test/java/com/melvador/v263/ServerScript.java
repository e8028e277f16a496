package com.melvador.v263;

import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Runs the stand-in server program as the README starts it (KnotServer: the launcher loads the mod
 * with its mixins), pipes a console script in and returns what it printed.
 */
public final class ServerScript {
    private ServerScript() {
    }

    public static List<String> run(Path folder, String... lines) throws Exception {
        // Starts without a port option, only the world and config folders.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.fabricmc.loader.impl.launch.knot.KnotServer",
                "--world", folder.resolve("world").toString(), "--config", folder.resolve("config").toString())
                .redirectErrorStream(true).start();
        // Closing the input after the script lets the server read it to the end.
        try (var input = server.getOutputStream()) {
            input.write((String.join("\n", lines) + "\n").getBytes(StandardCharsets.UTF_8));
        }
        // Blocks until the server closes its output, normally by exiting. The wait below then
        // bounds the rest.
        String output = new String(server.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertTrue(server.waitFor(60, TimeUnit.SECONDS), "the server did not stop");
        return output.lines().toList();
    }

    /** Each expected line is printed, in this order (other lines may come between). */
    public static void assertPrinted(List<String> output, String... expected) {
        int at = 0;
        for (String line : expected) {
            // Searches only after the previous match, so order is enforced, and a line expected
            // twice must be printed twice.
            int found = output.subList(at, output.size()).indexOf(line);
            if (found < 0) {
                fail("Missing, in order: " + line + "\n--- output:\n" + String.join("\n", output));
            }
            at += found + 1;
        }
    }

    /** The particle lines printed for a player after the given input line, up to the next input line. */
    public static List<String> particlesAfter(List<String> output, String input, String player) {
        // Only the first echo of the input is used.
        int from = output.indexOf("> " + input);
        assertTrue(from >= 0, input);
        // Keeps only lines starting "<player> particles: " before the next echo.
        return output.subList(from + 1, output.size()).stream().takeWhile(line -> !line.startsWith("> "))
                .filter(line -> line.startsWith(player + " particles: ")).toList();
    }
}
