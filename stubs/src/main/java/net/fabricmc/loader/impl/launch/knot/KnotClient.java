// Stand-in for the Fabric loader's client main class: takes the game folder from --gameDir (as the
// loader's fabric.gameDir, unless that is set), boots the launcher for the client side, calls the
// mods' entrypoints and hands over to the game's client main (net.minecraft.client.main.Main).
package net.fabricmc.loader.impl.launch.knot;

import net.fabricmc.loader.impl.launch.Launcher;

public final class KnotClient {
    private KnotClient() {}

    public static void main(String[] args) {
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--gameDir") && System.getProperty("fabric.gameDir") == null) {
                System.setProperty("fabric.gameDir", args[i + 1]);
            }
        }
        Launcher.launch(Launcher.Side.CLIENT, "net.minecraft.client.main.Main", args);
    }
}
