// Stand-in for the Fabric loader's FabricLoader: the game and config folders, taken from the system
// properties fabric.gameDir (default: the working folder) and fabric.configDir (default: config/ in it),
// and the mods the launcher loaded, with where each came from.
package net.fabricmc.loader.api;

import java.nio.file.Path;
import java.util.List;
import java.util.Optional;

import net.fabricmc.loader.impl.launch.Launcher;

public final class FabricLoader {
    private static final FabricLoader INSTANCE = new FabricLoader();

    private FabricLoader() {
    }

    public static FabricLoader getInstance() {
        return INSTANCE;
    }

    public Path getGameDir() {
        return Path.of(System.getProperty("fabric.gameDir", "")).toAbsolutePath();
    }

    public Path getConfigDir() {
        String configured = System.getProperty("fabric.configDir");
        return configured != null ? Path.of(configured).toAbsolutePath() : getGameDir().resolve("config");
    }

    /**
     * This is empty before boot and for built-in mods such as minecraft, which Fabric also lists.
     */
    public Optional<ModContainer> getModContainer(String id) {
        return Launcher.origin(id).map(path -> () -> () -> List.of(path));
    }
}
