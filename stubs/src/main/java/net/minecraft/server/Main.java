// Stand-in for the game's dedicated server main: reads the command line, points the loader at the
// config folder (fabric.configDir), creates the server on its world folder, starts it and runs its
// console on standard input until "stop" or the end of the input.
//
//     --world DIR    the world folder (default run/world); the mod keeps its files in DIR/melvador/
//     --config DIR   the config folder (default run/config)
//     --port N       the loopback port for clients (default 0: none)
//     --op NAME[:LEVEL]  a client joining as NAME gets that operator level (4 by default); repeatable
// Other arguments (such as nogui) are ignored.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.dedicated.DedicatedServer;
import net.minecraft.server.dedicated.ServerConsole;
import net.minecraft.server.network.ServerConnectionListener;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) throws Exception {
        Path world = Path.of("run", "world");
        Path config = Path.of("run", "config");
        int port = 0;
        Map<String, Integer> operators = new HashMap<>();
        // Unlike the game's Main, this reads nothing from server.properties or eula.txt; only
        // these flags count.
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--world" -> world = Path.of(args[++i]);
                case "--config" -> config = Path.of(args[++i]);
                case "--port" -> port = Integer.parseInt(args[++i]);
                case "--op" -> {
                    String[] op = args[++i].split(":");
                    operators.put(op[0], op.length > 1 ? Integer.parseInt(op[1]) : 4);
                }
                default -> {
                }
            }
        }
        System.setProperty("fabric.configDir", config.toAbsolutePath().toString());
        DedicatedServer server = new DedicatedServer(world.toAbsolutePath());
        server.startServer();
        ServerConnectionListener listener = new ServerConnectionListener(server, operators);
        if (port != 0) {
            listener.start(port);
        }
        new ServerConsole(server, listener).run(System.in);
    }
}
