package dev.quaberia.horizons.loading.compat;

import dev.quaberia.horizons.loading.WorldLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2794;

/**
 * Finds the generator that can paint its own surface preview, so the loading map shows terrain
 * instead of biome colours.
 *
 * <p>The generator is asked for the offer through one public instance method,
 * {@code long surfacePreviewSample(int, int)}, nothing on an interface. A generator without it
 * is found once and remembered, and the cost of its absence is biome colours, not a crash.
 */
public final class SurfacePreview {
    private static final String METHOD_NAME = "surfacePreviewSample";
    /**
     * Bit 24 sits just above the 24 colour bits, so the colour and the land flag never overlap.
     */
    private static final long LAND_BIT = 1L << 24;

    /**
     * One entry per generator class. An empty entry means no sampler, or a sampler that threw.
     */
    private static final Map<Class<?>, Optional<Method>> LOOKUPS = new ConcurrentHashMap<>();

    private final Method method;
    private final class_2794 generator;
    /** Set once the method has thrown; this wrapper then stops invoking it. */
    private volatile boolean failed;

    private SurfacePreview(class_2794 generator, Method method) {
        this.generator = generator;
        this.method = method;
    }

    /** The generator's sampler if it paints its own preview -- most of them do not, and are asked once. */
    public static Optional<SurfacePreview> of(class_2794 generator) {
        Class<?> type = generator.getClass();
        // A new wrapper is bound to this generator instance. The Method is shared by every
        // generator of the class.
        return LOOKUPS.computeIfAbsent(type, SurfacePreview::find)
                .map(method -> new SurfacePreview(generator, method));
    }

    /**
     * One column's sample: bits 0-23 the 0xRRGGBB colour of the top block, bit 24 whether the
     * column is land, bits 32-47 the surface height biased by 2048.
     */
    public long sample(int blockX, int blockZ) {
        if (failed) {
            return 0L;
        }
        try {
            // invoke boxes the primitive long. The cast holds because find accepts only a long
            // return type.
            return (Long) method.invoke(generator, blockX, blockZ);
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            // Stop asking: a method that throws once would be logged for every column of the grid.
            WorldLoader.LOGGER.warn("{}.{}() failed; the preview will fall back to biome colours",
                    generator.getClass().getName(), METHOD_NAME, exception);
            // Later of() calls see the empty entry, and this wrapper answers 0 from now on.
            failed = true;
            LOOKUPS.put(generator.getClass(), Optional.empty());
            // 0 decodes as opaque black, not land, with height -2048.
            return 0L;
        }
    }

    /** The column's top-block colour as opaque ARGB. */
    public static int colorOf(long sample) {
        // Alpha is forced to 0xFF. For example, a low 24 bits of 0x336699 gives 0xFF336699.
        return 0xFF000000 | (int) (sample & 0xFFFFFFL);
    }

    public static boolean isLand(long sample) {
        return (sample & LAND_BIT) != 0;
    }

    /** The column's surface height in blocks. */
    public static int heightOf(long sample) {
        // The 16 unsigned bits minus 2048 span -2048 to 63487. For example, a stored 0x0840 (2112)
        // decodes to 64.
        return (int) ((sample >>> 32) & 0xFFFFL) - 2048;
    }

    private static Optional<Method> find(Class<?> type) {
        try {
            // Exactly two int parameters are required; overloads taking long or Integer do not
            // match.
            Method method = type.getMethod(METHOD_NAME, int.class, int.class);
            if (method.getReturnType() != long.class || Modifier.isStatic(method.getModifiers())) {
                return Optional.empty();
            }
            WorldLoader.LOGGER.info("{} paints its own surface preview; the loading map will use it",
                    type.getName());
            return Optional.of(method);
        } catch (NoSuchMethodException | SecurityException exception) {
            return Optional.empty(); // not a convention this generator follows; biome colours it is
        }
    }
}
