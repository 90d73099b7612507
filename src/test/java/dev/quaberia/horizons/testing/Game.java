package dev.quaberia.horizons.testing;

import net.minecraft.class_310;
import net.minecraft.client.main.Main;

/** The one game client of the test run, started as the game starts, driven by the host's commands. */
public final class Game {
    private static Main main;

    private Game() {
    }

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
            shown.append(start().execute(command));
        }
        return shown.toString();
    }
}
