package dev.quaberia.horizons.skies.compat;

import dev.quaberia.horizons.skies.Skies;
import dev.quaberia.horizons.skies.SkiesConfig;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2338;
import net.minecraft.class_2794;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_638;
import net.minecraft.server.MinecraftServer;

/**
 * Where the observer stands, in degrees, as the aurora needs it. Three answers, most
 * specific first: the config override (NaN = none), a chunk generator that exposes its
 * latitude, and the biome temperature curve.
 */
public final class ObserverLatitude {
    private static final String METHOD_NAME = "latitudeDegreesAt";

    /** Reflection lookups are cached once per generator class, present or absent. */
    private static final Map<Class<?>, Optional<Method>> LOOKUPS = new ConcurrentHashMap<>();

    // The resolved value eases toward its target instead of snapping, so a biome
    // crossing settles over a few seconds. The first read after a reset starts from
    // the resolved target.
    private static final double SMOOTHING_SECONDS = 3.0;
    private static double smoothed = Double.NaN;
    private static long lastNanos;

    private ObserverLatitude() {}

    /** Makes the next read jump to the target instead of easing. */
    public static void reset() {
        smoothed = Double.NaN;
    }

    /** The eased latitude the aurora actually renders with. */
    public static double current(class_638 level, class_2338 at) {
        // State is static, so one eased value is shared by every caller.
        double target = resolve(level, at);
        long now = System.nanoTime();
        if (Double.isNaN(smoothed)) {
            smoothed = target;
        } else {
            // Fraction of the gap closed this call. Example: a 16 ms frame closes about 0.5%. A
            // pause of 3 s or more clamps it to 1 and jumps straight to the target.
            double fraction = Math.min(1.0, (now - lastNanos) / 1e9 / SMOOTHING_SECONDS);
            smoothed += (target - smoothed) * fraction;
        }
        lastNanos = now;
        return smoothed;
    }

    static double resolve(class_638 level, class_2338 at) {
        double override = SkiesConfig.auroraLatitudeOverride();
        // NaN means no override, so any real value, including 0, wins.
        if (!Double.isNaN(override)) return override;
        Double planet = fromPlanet(level, at);
        return planet != null ? planet : fromBiome(level, at);
    }

    private static Double fromPlanet(class_638 level, class_2338 at) {
        MinecraftServer server = class_310.method_1551().method_1576();
        // Only an integrated server's generator can be queried; otherwise the biome estimate is
        // used.
        if (server == null) return null; // multiplayer client: no server-side generator here
        class_3218 world = server.method_3847(level.method_27983());
        if (world == null) return null;
        class_2794 generator = world.method_14178().method_12129();
        // computeIfAbsent caches a miss as Optional.empty(), so reflection runs once per generator
        // class.
        Optional<Method> lookup = LOOKUPS.computeIfAbsent(generator.getClass(), ObserverLatitude::find);
        if (lookup.isEmpty()) return null;
        try {
            // The method returns a primitive double, so invoke boxes it and the cast to Double
            // holds.
            return (Double) lookup.get().invoke(generator, at.method_10263(), at.method_10260());
        } catch (ReflectiveOperationException | RuntimeException e) {
            // Warn once per class (the cache now holds the negative), read from the biome instead.
            Skies.LOGGER.warn("[Skies] {}.{}() failed; using the biome for the aurora latitude",
                    generator.getClass().getName(), METHOD_NAME, e);
            // Overwrites the cached method so later calls skip straight to the biome.
            LOOKUPS.put(generator.getClass(), Optional.empty());
            return null;
        }
    }

    private static Optional<Method> find(Class<?> generatorClass) {
        try {
            Method m = generatorClass.getMethod(METHOD_NAME, int.class, int.class);
            // getMethod sees only public methods. A static method or any return type other than
            // double is treated as absent.
            if (m.getReturnType() != double.class || Modifier.isStatic(m.getModifiers())) {
                return Optional.empty();
            }
            Skies.LOGGER.info("[Skies] {} knows its latitude; the aurora follows the planet",
                    generatorClass.getName());
            return Optional.of(m);
        } catch (NoSuchMethodException | SecurityException e) {
            return Optional.empty();
        }
    }

    /**
     * Temperature as a climate proxy: 0 maps to 72 degrees, and each unit of temperature
     * (clamped to 0-2) lowers it by 28.5. The hemisphere comes from the daylight config.
     */
    static double fromBiome(class_638 level, class_2338 at) {
        float temperature = level.method_23753(at).comp_349().method_8712();
        // Example: temperature 0.8 gives 72 - 22.8 = 49.2 degrees; 2.0 and above gives 15; 0 and
        // below gives 72.
        double clamped = Math.max(0.0, Math.min(2.0, temperature));
        double latitude = 72.0 - 28.5 * clamped;
        // A daylight latitude of exactly 0 counts as northern.
        return SkiesConfig.daylight().latitudeDegrees() < 0.0 ? -latitude : latitude;
    }
}
