package dev.quaberia.horizons;

import dev.quaberia.horizons.loading.WorldLoaderClient;
import dev.quaberia.horizons.skies.SkiesClient;

import net.fabricmc.api.ClientModInitializer;

/**
 * ---------------------------------------------------------------------------
 * Client entrypoint: wires the client-only halves of the loading screen and
 * the skies
 * ---------------------------------------------------------------------------
 */
public final class QuabeRiaHorizonsClient implements ClientModInitializer {
	@Override
	public void onInitializeClient() {
		// Only the client entrypoint calls this, so nothing wired here reaches a dedicated server.
		WorldLoaderClient.init();
		SkiesClient.init();
	}
}
