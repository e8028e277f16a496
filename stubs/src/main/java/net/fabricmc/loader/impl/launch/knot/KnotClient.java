// Stand-in for the Fabric loader's client main class: boots the launcher for the client side, calls
// the mods' entrypoints and hands over to the game's client main (net.minecraft.client.main.Main).
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.loader.impl.launch.Launcher;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) {
        Launcher.launch(Launcher.Side.CLIENT, "net.minecraft.client.main.Main", args);
    }
}
