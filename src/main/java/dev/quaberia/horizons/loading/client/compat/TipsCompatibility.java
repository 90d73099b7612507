/*
 * Registers the world loading screen with the tips mod through reflection, so this code builds and
 * runs whether or not that mod is installed. registerIfPresent makes one guarded attempt: it
 * checks that the mod is loaded, finds the API class by name and calls its registerTipScreen with
 * the screen class. isActive then reports whether that call succeeded.
 */
package dev.quaberia.horizons.loading.client.compat;

import dev.quaberia.horizons.loading.WorldLoader;
import dev.quaberia.horizons.loading.client.WorldLoadingScreen;

import net.fabricmc.loader.api.FabricLoader;

/** Keeps Darkhax Tips useful while the project owns the loading screen. */
public final class TipsCompatibility {
    private static final String TIPS_MOD_ID = "tipsmod";
    private static final String TIPS_API_CLASS = "net.darkhax.tipsmod.api.TipsAPI";

    private static boolean attempted;
    private static boolean active;

    private TipsCompatibility() {}

    public static synchronized void registerIfPresent() {
        if (attempted) {
            return;
        }
        // Set before any check, so an absent mod or a failed registration is never retried.
        attempted = true;
        if (!FabricLoader.getInstance().isModLoaded(TIPS_MOD_ID)) {
            return;
        }

        try {
            Class<?> tipsApi = Class.forName(TIPS_API_CLASS);
            tipsApi.getMethod("registerTipScreen", Class.class).invoke(null, WorldLoadingScreen.class);
            active = true;
            WorldLoader.LOGGER.info("Enabled Darkhax Tips compatibility for the world loading screen");
        } catch (ReflectiveOperationException | LinkageError exception) {
            // A missing class or method, a throwing call or a linkage failure is only logged;
            // active stays false.
            WorldLoader.LOGGER.warn("Could not enable Darkhax Tips compatibility", exception);
        }
    }

    public static boolean isActive() {
        return active;
    }
}
