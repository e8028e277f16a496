// Stand-in for the game's dedicated server main: reads the command line, points the loader at the
// config folder (fabric.configDir), creates the server on its world folder, starts it and runs its
// console on standard input until "stop" or the end of the input.
//
//     --world DIR    the world folder (default run/world); the mod keeps its files in DIR/melvador/
//     --config DIR   the config folder (default run/config)
//     --port N       the loopback port for clients (default 0: none)
// Other arguments (such as nogui) are ignored.
package net.minecraft.server;

import java.nio.file.Path;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.ServerConsole;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        Path config = Path.of("run", "config");
        int port = 0;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--config" -> config = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                default -> {
                }
            }
        }
        System.setProperty("fabric.configDir", config.toAbsolutePath().toString());
        DedicatedServer server = new DedicatedServer(world.toAbsolutePath());
        server.startServer();
        if (port != 0) {
            // The loopback listener for clients goes here: it accepts connections on 127.0.0.1:port and
            // hands each client's login, chat, commands, moves and payloads to the server's methods
            // (connect, chat, command, move, useBlock, receivePayload, remove) through server.execute.
            System.out.println("No client listener in this build; --port " + port + " is ignored");
        }
        new ServerConsole(server).run(System.in);
    }
}
