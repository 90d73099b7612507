package dev.quaberia.horizons.loading;

import dev.quaberia.horizons.HorizonsConfig;
import dev.quaberia.horizons.loading.network.SpawnSelectionNetworking;

import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * ---------------------------------------------------------------------------
 * Common (both-sides) half of the world loader; the client-only half is
 * {@link WorldLoaderClient}
 * ---------------------------------------------------------------------------
 */
public final class WorldLoader {
	/**
	 * Must stay equal to QuabeRiaHorizons.MOD_ID. This logger is that id plus "/loading".
	 */
	public static final String MOD_ID = "golden-hogs-horizons";
	public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID + "/loading");

	private WorldLoader() {
	}

	/** Namespaced id for resources owned by this mod */
	public static class_2960 id(String path) {
		return new class_2960(MOD_ID, path);
	}

	/**
	 * Both sides: loads the config and registers the server-side networking
	 * receiver. The client half is hooked up separately by
	 * {@link WorldLoaderClient#init()}, which only the client entrypoint calls
	 */
	public static void init() {
		// The first call loads the shared file, the skies settings included; any later load() call
		// does nothing.
		HorizonsConfig.load();
		// The common entrypoint runs on the client and on the dedicated server alike, so the
		// server receiver is registered on both.
		SpawnSelectionNetworking.registerServerReceiver();
		LOGGER.info("Golden Hog's World Loader initialized");
	}
}
