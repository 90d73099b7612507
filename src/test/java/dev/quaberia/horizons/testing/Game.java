/*
 * Holds the one game client of the test run, started on first use, and gives tests a small set of
 * steps on it: running text commands through Main.execute, ticking until a condition holds,
 * creating and entering a world, and leaving it. Every helper goes through start(), so the first
 * helper called creates the client and all later calls share it together with its current world.
 */
package dev.quaberia.horizons.testing;

import dev.quaberia.horizons.loading.WorldLoaderConfig;

import java.util.function.BooleanSupplier;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** The one game client of the test run, started as the game starts, driven by the host's commands. */
public final class Game {
    private static Main main;

    private Game() {
    }

    /**
     * Synchronized so two threads arriving at once cannot both build a client.
     */
    public static synchronized Main start() {
        if (main == null) {
            main = new Main(new class_310());
        }
        return main;
    }

    public static class_310 client() {
        return start().client();
    }

    /** Runs host commands, one a line. */
    public static String run(String... commands) {
        StringBuilder shown = new StringBuilder();
        for (String command : commands) {
            // Each command's output is appended in order with no separator, so callers search the
            // whole text.
            shown.append(start().execute(command));
        }
        return shown.toString();
    }

    /** Runs client ticks, a few milliseconds apart, until done holds; fails after a minute. */
    public static void tickUntil(BooleanSupplier done) {
        // Sixty seconds in nanoseconds; nanoTime is used because it never goes backwards.
        long deadline = System.nanoTime() + 60_000_000_000L;
        while (!done.getAsBoolean()) {
            if (System.nanoTime() > deadline) {
                // The current screen is dumped into the failure message to show where ticking got
                // stuck.
                throw new AssertionError("timed out; the screen shows:\n" + run("screen"));
            }
            client().method_1523(true);
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // An interrupt ends the wait as a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /** Creates a world from seed with the shortest loading time, as the loading settings allow. */
    public static void createWorld(long seed) {
        // Sets the wait to the lowest allowed value before create runs.
        WorldLoaderConfig.setMinimumGenerationSeconds(WorldLoaderConfig.MIN_MINIMUM_GENERATION_SECONDS);
        run("create " + seed);
    }

    /** Leaves the world, if the client is in one. */
    public static void leave() {
        if (client().field_1687 != null) {
            run("leave");
        }
    }

    /** Creates a world and skips its loading screen into the world. */
    public static void enterNewWorld(long seed) {
        createWorld(seed);
        run("key ESCAPE");
        // Waits until field_1755 is null, the state this helper takes as being in the world.
        tickUntil(() -> client().field_1755 == null);
    }
}
