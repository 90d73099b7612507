package dev.quaberia.horizons.skies.compat;

import dev.quaberia.horizons.skies.Skies;

import java.lang.reflect.Method;

import net.fabricmc.loader.api.FabricLoader;

/**
 * True while an Iris shader pack is in use.
 *
 * Iris is optional: the loader is asked by mod id and the API reached by reflection, so
 * nothing here has a compile-time or link-time dependency on it - an absent or
 * incompatible Iris answers false.
 */
public final class ShaderPackDetection {
    private static final String IRIS_MOD_ID = "iris";
    private static final String IRIS_API_CLASS = "net.irisshaders.iris.api.v0.IrisApi";

    /** Resolved once, lazily. */
    private static boolean resolved;
    private static Object irisApi;
    private static Method isShaderPackInUse;

    private static boolean lastAnswer;
    private static boolean lastLogged;

    private ShaderPackDetection() {}

    public static boolean isShaderPackActive() {
        // resolve() marks itself done before trying, so a missing or incompatible Iris is probed
        // only once.
        if (!resolved) resolve();
        if (isShaderPackInUse == null) return false;
        try {
            boolean active = (boolean) isShaderPackInUse.invoke(irisApi);
            // Logs on the first answer and then only when the answer changes, not every frame.
            if (active != lastAnswer || !lastLogged) {
                Skies.LOGGER.info("[Skies] shader pack {}",
                        active ? "active: cube sun/moon and sky tint stand down, stars still drawn" : "not active");
                lastAnswer = active;
                lastLogged = true;
            }
            return active;
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Never break a frame over a detection failure: degrade to "no pack", warn once.
            Skies.LOGGER.warn("[Skies] Iris API call failed, assuming no shader pack: {}", e.toString());
            // Clearing the method makes every later call return false at once, so this warning
            // appears only once.
            isShaderPackInUse = null;
            return false;
        }
    }

    private static void resolve() {
        resolved = true;
        // Class.forName is reached only when the loader reports the mod, so the class is never
        // looked up without Iris.
        if (!FabricLoader.getInstance().isModLoaded(IRIS_MOD_ID)) return;
        try {
            Class<?> api = Class.forName(IRIS_API_CLASS);
            // getInstance is static, hence the null receiver; the instance is kept for every later
            // call.
            irisApi = api.getMethod("getInstance").invoke(null);
            isShaderPackInUse = api.getMethod("isShaderPackInUse");
            Skies.LOGGER.info("[Skies] Iris present, shader pack detection enabled");
        } catch (ReflectiveOperationException | RuntimeException e) {
            // API shape this build doesn't match: treat as no shaders.
            Skies.LOGGER.warn("[Skies] Iris present but its API could not be reached: {}", e.toString());
        }
    }
}
