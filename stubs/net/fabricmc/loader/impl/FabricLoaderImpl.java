// Stand-in for Fabric Loader's implementation: the mods Knot found, their entrypoints, the run and config folders.
package net.fabricmc.loader.impl;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.impl.launch.Knot;

public final class FabricLoaderImpl implements FabricLoader {
    public static final FabricLoaderImpl INSTANCE = new FabricLoaderImpl();

    private FabricLoaderImpl() {
    }

    /** The game's working folder: the system property standin.runDir, else run/. */
    public static Path runDir() {
        return Path.of(System.getProperty("standin.runDir", "run")).toAbsolutePath();
    }

    @Override
    public boolean isModLoaded(String id) {
        // Only ids read from fabric.mod.json files count here, while Fabric Loader also reports
        // built-in ids such as minecraft and java as loaded.
        return Knot.mods().stream().anyMatch(mod -> mod.id().equals(id));
    }

    @Override
    public Path getConfigDir() {
        return runDir().resolve("config");
    }

    /** Instances of every class listed under an entrypoint key, in mod order. */
    public <T> List<T> getEntrypoints(String key, Class<T> type) {
        List<T> found = new ArrayList<>();
        for (Knot.Mod mod : Knot.mods()) {
            for (String name : mod.entrypoints().getOrDefault(key, List.of())) {
                try {
                    Class<?> entry = Class.forName(name, true, FabricLoaderImpl.class.getClassLoader());
                    // Only classes with a no-argument constructor work here, while Fabric Loader's
                    // default adapter also accepts Class::method and Class::field references and
                    // wraps failures in EntrypointException.
                    found.add(type.cast(entry.getDeclaredConstructor().newInstance()));
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Entrypoint " + name + " of " + mod.id() + " could not be created", e);
                }
            }
        }
        return found;
    }

    /** What the game calls as its client starts: every main entrypoint, then every client one. */
    public void startClient() {
        getEntrypoints("main", ModInitializer.class).forEach(ModInitializer::onInitialize);
        getEntrypoints("client", ClientModInitializer.class).forEach(ClientModInitializer::onInitializeClient);
    }
}
