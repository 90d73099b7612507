package dev.quaberia.horizons.skies;

import dev.quaberia.horizons.HorizonsConfig;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@code golden-hogs-skies}: the sky. Starfields, the Milky Way, the aurora, meteor showers,
 * twilight colour, and day and night of unequal length that change through the year.
 */
public final class Skies {

    public static final String MOD_ID = "golden-hogs-skies";
    public static final Logger LOGGER = LoggerFactory.getLogger("golden-hogs-horizons/skies");

    private Skies() {
    }

    /**
     * Loads the shared Horizons config first, so the sky settings are in place before this logs
     * that Skies is loaded.
     */
    public static void init() {
        HorizonsConfig.load();
        LOGGER.info("[Skies] loaded");
    }
}
