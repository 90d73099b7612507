// Stand-in for Fabric Loader's Knot launcher: finds the mods on the class path, boots Mixin with their configs
// and starts the game through a transforming class loader.
package net.fabricmc.loader.impl.launch;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import com.llamalad7.mixinextras.MixinExtrasBootstrap;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.service.MixinService;

public final class Knot {
    /** One mod found on the class path: its id and its entrypoints by key. */
    public record Mod(String id, Map<String, List<String>> entrypoints) {
    }

    private static final String[] PARENT_FIRST = {
            "java.", "javax.", "jdk.", "sun.", "com.sun.", "org.objectweb.asm.", "org.spongepowered.",
            "com.llamalad7.mixinextras.", "net.fabricmc.loader.impl.launch.", "com.google.gson.",
            "org.junit.", "org.opentest4j.", "org.apiguardian.", "org.apache.maven.surefire."
    };

    private static KnotClassLoader loader;
    private static IMixinTransformer transformer;
    private static List<Mod> mods;

    private Knot() {
    }

    public static void main(String[] args) throws Throwable {
        ClassLoader game = boot();
        Thread.currentThread().setContextClassLoader(game);
        Method main = game.loadClass("net.minecraft.client.main.Main").getMethod("main", String[].class);
        main.invoke(null, (Object) args);
    }

    /** Boots once per JVM and hands back the transforming loader the game, the mods and tests load through. */
    public static synchronized ClassLoader boot() throws IOException {
        if (loader != null) {
            return loader;
        }
        mods = new ArrayList<>();
        List<String> configs = new ArrayList<>();
        // Only fabric.mod.json files on the class path are read, with no dependency or version
        // checks, while Fabric Loader also loads jars from the mods folder and resolves their
        // dependencies.
        for (URL url : Collections.list(Knot.class.getClassLoader().getResources("fabric.mod.json"))) {
            try (InputStream in = url.openStream()) {
                JsonObject json = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8))
                        .getAsJsonObject();
                Map<String, List<String>> entrypoints = new LinkedHashMap<>();
                if (json.has("entrypoints")) {
                    for (Map.Entry<String, JsonElement> entry : json.getAsJsonObject("entrypoints").entrySet()) {
                        List<String> classes = new ArrayList<>();
                        // Entries must be plain class names here, while Fabric Loader also accepts
                        // objects with an adapter and a value.
                        entry.getValue().getAsJsonArray().forEach(e -> classes.add(e.getAsString()));
                        entrypoints.put(entry.getKey(), classes);
                    }
                }
                if (json.has("mixins")) {
                    // Entries must be plain config names here, while Fabric Loader also accepts
                    // objects with a config and an environment and skips configs meant for the
                    // other side.
                    json.getAsJsonArray("mixins").forEach(e -> configs.add(e.getAsString()));
                }
                mods.add(new Mod(json.get("id").getAsString(), entrypoints));
            }
        }
        MixinBootstrap.init();
        // The side is always client here, while Fabric Loader sets it from the environment it
        // launches.
        MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
        configs.forEach(Mixins::addConfiguration);
        try {
            Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            gotoPhase.setAccessible(true);
            gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
            gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Mixin environment could not be started", e);
        }
        transformer = ((StandInMixinService) MixinService.getService()).createTransformer();
        MixinExtrasBootstrap.init();
        loader = new KnotClassLoader(Knot.class.getClassLoader());
        return loader;
    }

    public static List<Mod> mods() {
        return mods;
    }

    static ClassLoader classLoader() {
        return loader;
    }

    static boolean parentFirst(String name) {
        for (String prefix : PARENT_FIRST) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = Knot.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    static byte[] transform(String name, byte[] bytes) {
        return transformer.transformClassBytes(name, name, bytes);
    }
}
