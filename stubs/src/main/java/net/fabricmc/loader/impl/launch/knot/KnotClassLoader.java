// Stand-in for the Fabric loader's game class loader (Knot): child-first, so the game, the Fabric API
// and the mods are defined here with every mixin applied, while the JDK, Mixin, ASM, the loader
// itself (net.fabricmc.loader.*, net.fabricmc.api.*), JUnit and a few libraries come from the parent.
package net.fabricmc.loader.impl.launch.knot;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class KnotClassLoader extends ClassLoader {
    static {
        registerAsParallelCapable();
    }

    // Loaded by the parent: the JDK, Mixin and ASM (Mixin runs there), the loader (its state and
    // the types it hands to mods are the launcher's), JUnit (a test's assertion errors cross back),
    // and libraries that no mixin targets. LWJGL must stay single: a native library binds to one
    // loader. Everything else is defined here, so the game, the Fabric API and the mods see one copy.
    private static final String[] PARENT_FIRST = {"java.", "javax.", "jdk.", "sun.", "com.sun.",
            "org.spongepowered.", "org.objectweb.asm.", "net.fabricmc.loader.", "net.fabricmc.api.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.",
            "com.google.gson.", "org.slf4j.", "io.netty.", "org.lwjgl."};
    // Classes Mixin generates (e.g. @ModifyArgs argument bundles) are defined here from no bytes.
    private static final String SYNTHETIC = "org.spongepowered.asm.synthetic.";
    static final Set<String> INVALID = ConcurrentHashMap.newKeySet();

    public KnotClassLoader(ClassLoader parent) {
        super("knot", parent);
    }

    boolean isLoaded(String name) {
        return findLoadedClass(name) != null;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) c = parentFirst(name) ? getParent().loadClass(name) : findClass(name);
            if (resolve) resolveClass(c);
            return c;
        }
    }

    private static boolean parentFirst(String name) {
        if (name.startsWith(SYNTHETIC)) return false;
        for (String prefix : PARENT_FIRST)
            if (name.startsWith(prefix)) return true;
        return false;
    }

    @Override
    protected Class<?> findClass(String name) throws ClassNotFoundException {
        if (INVALID.contains(name)) throw new ClassNotFoundException(name + " (refused by Mixin)");
        URL url = getParent().getResource(name.replace('.', '/') + ".class");
        // Any other JDK package (org.w3c., org.xml., ...) stays with the parent too.
        if (url != null && url.getProtocol().equals("jrt")) return getParent().loadClass(name);
        if (url == null && !name.startsWith(SYNTHETIC)) throw new ClassNotFoundException(name);
        byte[] bytes = null;
        if (url != null) {
            try (InputStream in = url.openStream()) {
                bytes = in.readAllBytes();
            } catch (IOException e) {
                throw new ClassNotFoundException(name, e);
            }
        }
        // Applies the mixins targeting this class, or generates a synthetic class (null bytes in).
        byte[] transformed = KnotMixinService.transformer().transformClassBytes(name, name, bytes);
        if (transformed == null) throw new ClassNotFoundException(name);
        // This uses the default protection domain, so the code source location is null here,
        // whereas Knot gives the class's jar.
        return defineClass(name, transformed, 0, transformed.length);
    }
}
