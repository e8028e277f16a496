// Stand-in for the Fabric loader's server main class: boots the launcher for the server side, calls
// the mods' entrypoints and hands over to the game's server main (net.minecraft.server.Main).
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.loader.impl.launch.Launcher;

public final class KnotServer {
    private KnotServer() {}

    public static void main(String[] args) {
        Launcher.launch(Launcher.Side.SERVER, "net.minecraft.server.Main", args);
    }
}
