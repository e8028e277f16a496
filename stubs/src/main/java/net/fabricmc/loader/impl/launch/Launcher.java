// Stand-in for the Fabric loader's launcher (the host side of Knot): boots real Mixin with the
// KnotMixinService, reads every fabric.mod.json on the class path (entrypoints "main" and "client",
// "mixins" configs), applies the mixins through a child-first KnotClassLoader and calls the
// entrypoints. Mixin keeps its state in statics, so one JVM boots one side, once.
package net.fabricmc.loader.impl.launch;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.JarURLConnection;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.fabricmc.loader.impl.launch.knot.KnotClassLoader;
import net.fabricmc.loader.impl.launch.knot.KnotMixinService;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;

public final class Launcher {
    public enum Side { CLIENT, SERVER }

    private record Mod(String id, Path origin, List<String> main, List<String> client) {}

    // Read without the lock: Mixin asks for them from any thread that loads a class.
    private static volatile Side side;
    private static volatile KnotClassLoader loader;
    private static Throwable failure;
    private static List<Mod> mods = List.of();
    private static boolean entrypointsCalled;

    private Launcher() {}

    /** The booted side, or null before boot. */
    public static Side side() {
        return side;
    }

    /** Where the booted mod with this id was loaded from (see FabricLoader.getModContainer). */
    public static Optional<Path> origin(String id) {
        return mods.stream().filter(mod -> mod.id().equals(id)).map(Mod::origin).findFirst();
    }

    /** The class loader that holds the game, the Fabric API and the mods. */
    public static ClassLoader loader() {
        if (loader == null) throw new IllegalStateException("Launcher is not booted");
        return loader;
    }

    /**
     * Boots Mixin for the side and applies every mod's mixin configs; returns the game class loader.
     * Calling it again for the same side returns the same loader; another side is refused.
     */
    public static synchronized ClassLoader boot(Side requested) {
        if (failure != null) throw new IllegalStateException("Launcher boot failed earlier", failure);
        if (side != null) {
            if (side != requested) throw new IllegalStateException("Launcher booted as " + side + ", not " + requested);
            return loader;
        }
        side = requested;
        loader = new KnotClassLoader(Launcher.class.getClassLoader());
        try {
            System.setProperty("mixin.service", KnotMixinService.class.getName());
            MixinBootstrap.init();
            List<Mod> read = new ArrayList<>();
            for (URL url : Collections.list(Launcher.class.getClassLoader().getResources("fabric.mod.json")))
                read.add(readMod(url));
            mods = List.copyOf(read);
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
            // Select and prepare this side's mixins, then define (not initialise) every target now, so
            // a missing target or an injection that does not match fails the boot, not a later load.
            // (Mixin drops the configs from Mixins.getConfigs() once it has selected them.)
            List<Config> configs = List.copyOf(Mixins.getConfigs());
            KnotMixinService.transformer().couldTransformClass(MixinEnvironment.getCurrentEnvironment(), Launcher.class.getName());
            for (Config config : configs)
                for (String target : config.getConfig().getTargets())
                    Class.forName(target, false, loader);
            return loader;
        } catch (Throwable t) {
            failure = t instanceof InvocationTargetException e ? e.getCause() : t;
            throw new IllegalStateException("Launcher boot failed (" + requested + "): " + failure, failure);
        }
    }

    // A mod's fabric.mod.json: adds its mixin configs for this side and keeps its entrypoints.
    private static Mod readMod(URL url) throws IOException, URISyntaxException {
        JsonObject json;
        try (Reader in = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(in).getAsJsonObject();
        }
        // This stub has no "depends" or "breaks" checks and no nested "jars", all of which Fabric
        // handles.
        for (JsonElement e : array(json.get("mixins"))) {
            // A config is a name, or {"config": name, "environment": "client"|"server"|"*"}.
            if (e.isJsonObject()) {
                String env = e.getAsJsonObject().has("environment") ? e.getAsJsonObject().get("environment").getAsString() : "*";
                if (env.equals("*") || env.equalsIgnoreCase(side.name()))
                    Mixins.addConfiguration(e.getAsJsonObject().get("config").getAsString());
            } else {
                Mixins.addConfiguration(e.getAsString());
            }
        }
        JsonObject entrypoints = json.has("entrypoints") ? json.getAsJsonObject("entrypoints") : new JsonObject();
        // Where the mod was found: its jar, or the folder holding its fabric.mod.json.
        Path origin = url.getProtocol().equals("jar") ? Path.of(((JarURLConnection) url.openConnection()).getJarFileURL().toURI())
                : Path.of(url.toURI()).getParent();
        // The mod-level "environment" field is ignored, so a client-only mod is also loaded on the
        // server; Fabric skips such a mod.
        return new Mod(json.get("id").getAsString(), origin, classes(entrypoints.get("main")), classes(entrypoints.get("client")));
    }

    private static List<JsonElement> array(JsonElement e) {
        List<JsonElement> list = new ArrayList<>();
        if (e != null) e.getAsJsonArray().forEach(list::add);
        return list;
    }

    // Entrypoints are class names, or {"value": class name} (the "adapter" is always the default).
    private static List<String> classes(JsonElement e) {
        // A "Class::member" value is taken as a class name here and fails; Fabric's default
        // adapter accepts it.
        return array(e).stream().map(x -> x.isJsonObject() ? x.getAsJsonObject().get("value").getAsString() : x.getAsString()).toList();
    }

    /**
     * Creates each mod's "main" entrypoint and calls onInitialize(), then on the client each "client"
     * entrypoint's onInitializeClient(). Runs once per JVM; later calls return at once.
     */
    public static void callEntrypoints() {
        synchronized (Launcher.class) {
            loader();
            if (entrypointsCalled) return;
            entrypointsCalled = true;
        }
        withLoader(() -> {
            for (Mod mod : mods)
                for (String name : mod.main()) call(mod, name, "onInitialize");
            // No "server" entrypoints are called, whereas Fabric calls onInitializeServer on each
            // of them on a dedicated server.
            if (side == Side.CLIENT)
                for (Mod mod : mods)
                    for (String name : mod.client()) call(mod, name, "onInitializeClient");
            return null;
        });
    }

    private static void call(Mod mod, String name, String method) throws ReflectiveOperationException {
        try {
            Class<?> type = Class.forName(name, true, loader);
            type.getMethod(method).invoke(type.getDeclaredConstructor().newInstance());
        } catch (InvocationTargetException e) {
            throw new IllegalStateException("Entrypoint " + name + "." + method + " of mod " + mod.id() + " failed", e.getCause());
        }
    }

    /**
     * Calls a static method (by name and argument count) of the child loader's copy of a class, with
     * that loader as the thread's context loader. Arguments and result must be parent-loaded types
     * (JDK, loader). An exception thrown by the method is rethrown as it is (assertion errors too).
     */
    public static Object run(String className, String method, Object... args) {
        return withLoader(() -> {
            Class<?> type = Class.forName(className, true, loader());
            for (Method m : type.getDeclaredMethods()) {
                if (m.getName().equals(method) && Modifier.isStatic(m.getModifiers()) && m.getParameterCount() == args.length) {
                    m.setAccessible(true);
                    return m.invoke(null, args);
                }
            }
            throw new NoSuchMethodException("static " + className + "." + method + " with " + args.length + " argument(s)");
        });
    }

    /** The main classes' body: boot, call the entrypoints, then hand over to the game's main. */
    public static void launch(Side side, String gameMain, String[] args) {
        boot(side);
        callEntrypoints();
        if (loader.getResource(gameMain.replace('.', '/') + ".class") == null) {
            System.err.println("No game main class " + gameMain + " on the class path; nothing to start");
            System.exit(1);
        }
        Thread.currentThread().setContextClassLoader(loader);
        run(gameMain, "main", (Object) args);
    }

    private interface Body {
        Object call() throws Exception;
    }

    private static Object withLoader(Body body) {
        Thread thread = Thread.currentThread();
        ClassLoader previous = thread.getContextClassLoader();
        thread.setContextClassLoader(loader());
        try {
            return body.call();
        } catch (InvocationTargetException e) {
            throw Launcher.<RuntimeException>sneaky(e.getCause());
        } catch (Exception e) {
            throw Launcher.<RuntimeException>sneaky(e);
        } finally {
            thread.setContextClassLoader(previous);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> T sneaky(Throwable t) throws T {
        throw (T) t;
    }
}
