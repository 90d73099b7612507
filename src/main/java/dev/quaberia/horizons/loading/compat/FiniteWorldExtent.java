package dev.quaberia.horizons.loading.compat;

import dev.quaberia.horizons.loading.WorldLoader;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2794;

/**
 * Reads a generator's map size when it declares one.
 *
 * <p>A generator with a finite map reports its diameter with a single public instance method
 * {@code int worldDiameterBlocks()}. Every other generator is infinite and simply does not have
 * the method. That is decided once per generator class, then answered from a cache. A method that
 * exists with the wrong shape is treated as absent rather than as an error: this is an optional
 * convention.
 */
public final class FiniteWorldExtent {
    private static final String METHOD_NAME = "worldDiameterBlocks";

    /**
     * Keyed by the generator's runtime class. An empty entry caches "infinite", so getMethod runs
     * at most once per class unless a failure overwrites the entry.
     */
    private static final Map<Class<?>, Optional<Method>> LOOKUPS = new ConcurrentHashMap<>();

    private FiniteWorldExtent() {
    }

    /**
     * The generator's map diameter in blocks, or empty for an infinite world or a non-positive
     * answer. The reflective lookup is tried once per class and remembered.
     */
    public static OptionalInt diameterBlocks(class_2794 generator) {
        Class<?> type = generator.getClass();
        Optional<Method> method = LOOKUPS.computeIfAbsent(type, FiniteWorldExtent::find);
        if (method.isEmpty()) {
            return OptionalInt.empty();
        }
        try {
            // invoke boxes the primitive result. The cast holds because find accepts only an int
            // return type.
            int diameter = (Integer) method.get().invoke(generator);
            // Zero or a negative answer counts as no finite map, never as a zero-sized one.
            return diameter > 0 ? OptionalInt.of(diameter) : OptionalInt.empty();
        } catch (IllegalAccessException | InvocationTargetException | RuntimeException exception) {
            WorldLoader.LOGGER.warn("{}.{}() failed; treating the world as infinite",
                    type.getName(), METHOD_NAME, exception);
            // Never ask this class again after a failure.
            LOOKUPS.put(type, Optional.empty());
            return OptionalInt.empty();
        }
    }

    private static Optional<Method> find(Class<?> type) {
        try {
            Method method = type.getMethod(METHOD_NAME);
            // getMethod sees only public methods, inherited ones included. A static method of this
            // name, or one not returning int, belongs to some other meaning and is ignored.
            if (method.getReturnType() != int.class || Modifier.isStatic(method.getModifiers())) {
                return Optional.empty();
            }
            WorldLoader.LOGGER.info(
                    "{} describes a finite world; the terrain preview will cover all of it",
                    type.getName());
            return Optional.of(method);
        } catch (NoSuchMethodException | SecurityException exception) {
            return Optional.empty();
        }
    }
}
