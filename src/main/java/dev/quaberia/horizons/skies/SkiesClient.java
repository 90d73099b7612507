package dev.quaberia.horizons.skies;

import dev.quaberia.horizons.skies.client.SkyRenderPass;
import dev.quaberia.horizons.skies.client.Stargazing;
import dev.quaberia.horizons.skies.compat.ObserverLatitude;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;

/**
 * Client half of Skies: the stargazing key and the reset of the sky pass, the line toggle and
 * observer latitude on disconnect.
 */
public final class SkiesClient {

    private SkiesClient() {
    }

    public static void init() {
        Stargazing.register();
        // Clears the sky pass, the session's line toggle and observer latitude on every disconnect,
        // so nothing from one world or server carries into the next one joined.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            SkyRenderPass.reset();
            SkyRenderPass.clearLinesOverride();
            ObserverLatitude.reset();
        });
        Skies.LOGGER.info("[Skies] client ready");
    }
}
