// Stand-in for the game's client main: reads the launcher's command line, makes the client (its
// window), starts the console on standard input and, with --quickPlayMultiplayer, connects to that
// server; then runs the game loop until the console quits.
//
//     --username NAME                 the player's name (default Player)
//     --accessToken TOKEN             the session token (the stand-in server does not check it)
//     --gameDir DIR                   the game folder (default: the working folder; KnotClient gives it to the loader)
//     --quickPlayMultiplayer HOST:PORT  the server to join at once
// Other arguments (such as --version) are ignored.
package net.minecraft.client.main;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.ConnectScreen;
import net.minecraft.client.multiplayer.ServerData;

public final class Main {
    private Main() {
    }

    public static void main(String[] args) {
        String username = "Player";
        String server = null;
        for (int i = 0; i + 1 < args.length; i++) {
            switch (args[i]) {
                case "--username" -> username = args[++i];
                case "--quickPlayMultiplayer" -> server = args[++i];
                // The rest, --gameDir among them, is dropped; the game's Main reads it.
                default -> {
                }
            }
        }
        Minecraft minecraft = new Minecraft(username);
        new ClientConsole(minecraft).start(System.in);
        if (server != null) {
            ServerData data = new ServerData("Server", server);
            minecraft.execute(() -> ConnectScreen.startConnecting(minecraft, data));
        }
        minecraft.run();
    }
}
