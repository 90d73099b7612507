package dev.quaberia.horizons.loading.compat;

import dev.quaberia.horizons.loading.WorldLoader;
import dev.quaberia.horizons.skies.sky.SkyPreview;
import dev.quaberia.horizons.skies.sky.SkySettings;
import dev.quaberia.horizons.skies.sky.StarField;

import java.util.Optional;

/**
 * Paints the loading screen's backdrop from the sky the game is about to build for the same seed.
 *
 * <p>Unlike the other integrations, this file references the skies classes directly rather than
 * reflectively. The call still answers through an {@link Optional}, so a backdrop that throws or
 * comes out the wrong size falls back to the default backdrop instead of breaking the load.
 */
public final class SkiesSkyPreview {
    private SkiesSkyPreview() {
    }

    public static boolean isAvailable() {
        // The reference in this file is the availability check: it cannot load without the addon.
        return true;
    }

    /**
     * Rasterises the sky generated from {@code seed} into an equirectangular canvas of
     * {@code width x height} pixels. Empty means "use a default".
     */
    public static Optional<int[]> equirectangular(long seed, int width, int height) {
        // A non-positive size returns before the sky is built, so generate never runs for a canvas
        // that cannot be drawn.
        if (width <= 0 || height <= 0) {
            return Optional.empty();
        }
        try {
            // The star field is generated afresh from the seed on every call; nothing is kept
            // between calls.
            StarField field = StarField.generate(SkySettings.of(seed));
            int[] canvas = SkyPreview.equirectangular(field, width, height);
            // A canvas of the wrong size cannot be drawn as asked; use the default instead.
            if (canvas.length != width * height) {
                WorldLoader.LOGGER.warn("sky preview returned {} pixels instead of {}; using the default backdrop",
                        canvas.length, width * height);
                return Optional.empty();
            }
            return Optional.of(canvas);
        } catch (RuntimeException exception) {
            WorldLoader.LOGGER.warn("sky preview failed; falling back to the default backdrop", exception);
            return Optional.empty();
        }
    }
}
