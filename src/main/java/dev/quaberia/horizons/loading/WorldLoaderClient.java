package dev.quaberia.horizons.loading;

import dev.quaberia.horizons.loading.client.CubeProjection;
import dev.quaberia.horizons.loading.client.LoadingSession;
import dev.quaberia.horizons.loading.network.SpawnSelectionNetworking;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.class_156;

/**
 * ---------------------------------------------------------------------------
 * Client-only half of the world loader, called from the client entrypoint
 * ---------------------------------------------------------------------------
 */
public final class WorldLoaderClient {
	private WorldLoaderClient() {
	}

	public static void init() {
		SpawnSelectionNetworking.registerClientReceiver();
		// Handed to an executor rather than called inline, so init returns without waiting for the
		// lookup.
		class_156.method_18349().execute(CubeProjection::lookup);

		// A join during a loading session tells it the world is ready
		ClientPlayConnectionEvents.JOIN.register((handler, sender, client) -> {
			// A join outside a loading session is ignored, so an ordinary server join does not
			// touch the loading screen.
			if (LoadingSession.isActive()) {
				LoadingSession.signalWorldReady();
			}
		});
		// Disconnecting ends any loading session
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> LoadingSession.abort());
	}
}
