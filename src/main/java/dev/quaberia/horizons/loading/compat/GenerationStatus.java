package dev.quaberia.horizons.loading.compat;

import dev.quaberia.horizons.loading.WorldLoader;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2378;
import net.minecraft.class_2794;
import net.minecraft.class_5363;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

/**
 * Reads what a generator is making right now.
 *
 * <p>A generator may declare either {@code String generationStatus()} directly, or
 * {@code session()} whose return type has a {@code String status()}.
 *
 * <p>Like the rest of the compatibility layer it is a convention rather than an API: a generator
 * that declares neither is found once and answered from a cache, and the absence of the method is
 * an answer like any other. A reader that throws is logged on its first failure and dropped after
 * {@link #MAX_FAILURES} of them.
 */
public final class GenerationStatus {
    /**
     * One reader per runtime class. Empty means the class does not report, or it failed
     * MAX_FAILURES times.
     */
    private static final Map<Class<?>, Optional<Reader>> LOOKUPS = new ConcurrentHashMap<>();

    /** How often a reader may fail before it is no longer asked. */
    private static final int MAX_FAILURES = 3;

    /**
     * Counts only ever grow and are not reset by a successful read, so failures spread over a
     * session add up.
     */
    private static final Map<Class<?>, Integer> FAILURES = new ConcurrentHashMap<>();

    // The overworld generator of the last server asked about; looked up again when the server changes.
    private static MinecraftServer lastServer;
    private static class_2794 lastGenerator;

    private GenerationStatus() {
    }

    /**
     * What the overworld of {@code server} says it is making, or empty -- no server, no overworld,
     * or a generator that does not report.
     */
    public static Optional<String> ofOverworld(MinecraftServer server) {
        if (server == null) {
            return Optional.empty();
        }
        // Compared by identity, so the registry lookup runs once per server instance. If it throws
        // or finds no overworld, lastGenerator stays null and that server is not asked again.
        if (server != lastServer) {
            lastServer = server;
            lastGenerator = null;
            try {
                class_2378<class_5363> stems =
                        server.method_30611().method_30530(class_7924.field_41224);
                class_5363 overworld = stems.method_29107(class_5363.field_25412);
                if (overworld != null) {
                    lastGenerator = overworld.comp_1013();
                }
            } catch (RuntimeException exception) {
                WorldLoader.LOGGER.warn("Could not find the overworld generator for its status",
                        exception);
            }
        }
        return lastGenerator == null ? Optional.empty() : of(lastGenerator);
    }

    /** What {@code generator} says it is making, or empty -- the screen falls back to its own text. */
    public static Optional<String> of(class_2794 generator) {
        Class<?> type = generator.getClass();
        // find runs once per class; later calls reuse the cached reader or the cached absence.
        Optional<Reader> reader = LOOKUPS.computeIfAbsent(type, GenerationStatus::find);
        if (reader.isEmpty()) {
            return Optional.empty();
        }
        try {
            String status = reader.get().read(generator);
            // A null or blank answer, e.g. "  ", counts as no status, so the screen never shows an
            // empty line.
            return status == null || status.isBlank() ? Optional.empty() : Optional.of(status);
        } catch (ReflectiveOperationException | RuntimeException exception) {
            // Keep trying for a while: a reader can throw once and answer the next question.
            int failures = FAILURES.merge(type, 1, Integer::sum);
            if (failures == 1) {
                WorldLoader.LOGGER.warn("{} would not say what it is generating; "
                        + "using the screen's own phase text", type.getName(), exception);
            }
            if (failures >= MAX_FAILURES) {
                // Replaces the cached reader, so later calls for this class return empty without
                // invoking anything.
                LOOKUPS.put(type, Optional.empty());
            }
            return Optional.empty();
        }
    }

    private static Optional<Reader> find(Class<?> type) {
        // A generator that phrases its own status needs nothing else.
        Method direct = instanceMethod(type, "generationStatus", String.class);
        if (direct != null) {
            WorldLoader.LOGGER.info("{} reports its generation status; "
                    + "the loading screen will show it", type.getName());
            // The lambda captures the resolved Method, so the cached reader invokes it without
            // another lookup.
            return Optional.of(generator -> (String) direct.invoke(generator));
        }

        // Otherwise look for a session() whose object can say what it is doing.
        Method session = instanceMethod(type, "session", null);
        // status() is looked up on the declared return type of session(), not on the runtime class
        // of the object it returns.
        Method status = session == null ? null
                : instanceMethod(session.getReturnType(), "status", String.class);
        if (status == null) {
            WorldLoader.LOGGER.debug("{} has no generationStatus() or session().status(); "
                    + "the loading screen keeps its own phase text", type.getName());
            return Optional.empty();
        }
        WorldLoader.LOGGER.info("{} has a session with a status line; "
                + "the loading screen will show it", type.getName());
        return Optional.of(generator -> {
            Object holder = session.invoke(generator);
            // A null holder reads as no status rather than as a failure.
            return holder == null ? null : (String) status.invoke(holder);
        });
    }

    /**
     * A public instance method by exact name, required to take no arguments and return {@code type}
     * -- or any object at all when {@code type} is null, for a holder whose shape is checked
     * separately. Anything else in that name is not this convention and is treated as absence.
     */
    private static Method instanceMethod(Class<?> owner, String name, Class<?> type) {
        try {
            // With no parameter types this finds only a public zero-argument method, inherited
            // ones included.
            Method method = owner.getMethod(name);
            if (Modifier.isStatic(method.getModifiers())) {
                return null;
            }
            if (type != null && method.getReturnType() != type) {
                return null;
            }
            // Without a required type, only a method returning an object can be a holder.
            return type != null || !method.getReturnType().isPrimitive() ? method : null;
        } catch (NoSuchMethodException | SecurityException exception) {
            return null;
        }
    }

    private interface Reader {
        String read(Object generator) throws ReflectiveOperationException;
    }
}
