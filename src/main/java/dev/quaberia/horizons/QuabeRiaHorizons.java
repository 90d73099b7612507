package dev.quaberia.horizons;

import dev.quaberia.horizons.loading.WorldLoader;
import dev.quaberia.horizons.skies.Skies;

import net.fabricmc.api.ModInitializer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ---------------------------------------------------------------------------
 * Common entrypoint
 *
 * Runs on the dedicated server exactly as on the client. Everything
 * client-only is wired from {@code QuabeRiaHorizonsClient}
 * ---------------------------------------------------------------------------
 */
public final class QuabeRiaHorizons implements ModInitializer {
	/**
	 * WorldLoader.MOD_ID repeats this same string by hand, so the two have to be changed together.
	 */
	public static final String MOD_ID = "golden-hogs-horizons";
	/**
	 * The mod's main logger; {@code golden-hogs-horizons/loading} is a separate
	 * logger that the loading screen keeps of its own
	 */
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

	@Override
	public void onInitialize() {
		// Also loads the shared config
		WorldLoader.init();
		// WorldLoader.init comes first because it loads the shared config, skies values included,
		// before Skies.init runs.
		Skies.init();
		LOGGER.info("[Horizons] loaded");
	}
}
