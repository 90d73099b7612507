/*
 * Derives every piece of sky data for one seed in the constructor and starts the costly haze pixel
 * fill on a background executor, so construction never waits for it. Callers poll hazeTexture():
 * it returns null until the render finishes, then on the first successful poll uploads the pixels,
 * registers the texture under a seed-specific id and caches that id. The haze moves one way from
 * pending future to texture to registered id, and close() releases whichever stage was reached.
 */
package dev.quaberia.horizons.skies.client;

import dev.quaberia.horizons.skies.Skies;
import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.sky.Aurora;
import dev.quaberia.horizons.skies.sky.Constellation;
import dev.quaberia.horizons.skies.sky.Constellations;
import dev.quaberia.horizons.skies.sky.NightEvents;
import dev.quaberia.horizons.skies.sky.SkyPreview;
import dev.quaberia.horizons.skies.sky.SkySettings;
import dev.quaberia.horizons.skies.sky.StarField;

import java.util.List;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_156;
import net.minecraft.class_2960;
import net.minecraft.class_310;

/**
 * Everything derived from one seed. The haze texture - the only expensive piece
 * (a 2048x1024 pixel fill) - renders async and uploads once ready.
 */
final class SkyState implements AutoCloseable {
    /**
     * At 2048x1024 the fill produces 2,097,152 ints, about 8 MiB of pixels.
     */
    static final int HAZE_WIDTH = 2048;
    static final int HAZE_HEIGHT = 1024;

    final long seed;
    final StarField field;
    final List<Constellation> figures;
    final boolean[] members;
    final NightEvents events;
    final Aurora aurora;

    /** Async render target, non-null while the texture is pending. */
    private CompletableFuture<int[]> hazePixels;
    /** Texture built from the rendered pixels. */
    private class_1043 hazeTexture;
    private class_2960 hazeTextureId;

    SkyState(long seed) {
        this.seed = seed;
        long start = System.nanoTime();

        // The order matters: constellations are built from the field, and the member mask needs
        // both.
        this.field = StarField.generate(SkySettings.of(seed));
        this.figures = Constellations.build(field);
        this.members = Constellations.memberMask(field, figures);
        this.events = SkiesConfig.nightEvents(seed);
        this.aurora = Aurora.generate(seed);

        Skies.LOGGER.info("[Skies] sky for seed {}: {} stars ({} bright), {} constellations, built in {} ms",
                seed, field.count(), field.brightCount(), figures.size(),
                (System.nanoTime() - start) / 1_000_000);

        this.hazePixels = CompletableFuture.supplyAsync(() -> {
            long t = System.nanoTime();
            int[] pixels = SkyPreview.hazeLayer(field, HAZE_WIDTH, HAZE_HEIGHT);
            Skies.LOGGER.info("[Skies] galactic band texture {}x{} rendered in {} ms",
                    HAZE_WIDTH, HAZE_HEIGHT, (System.nanoTime() - t) / 1_000_000);
            return pixels;
        }, class_156.method_18349());
    }

    /** The registered haze texture, or null while it is still rendering or unavailable. */
    class_2960 hazeTexture() {
        if (hazeTextureId != null) return hazeTextureId;
        // A null future means the render failed or was already consumed; checking isDone() first
        // keeps the join below from ever blocking.
        if (hazePixels == null || !hazePixels.isDone()) return null;
        int[] pixels;
        try {
            // A failed render surfaces here as a RuntimeException, and clearing the future makes
            // every later call return null without retrying.
            pixels = hazePixels.join();
        } catch (RuntimeException e) {
            Skies.LOGGER.error("[Skies] galactic band texture failed, continuing without it", e);
            hazePixels = null;
            return null;
        }
        hazePixels = null;
        hazeTexture = new class_1043(HAZE_WIDTH, HAZE_HEIGHT, false);
        class_1011 image = hazeTexture.method_4525();
        // Without an image nothing is uploaded; the texture stays set so close() can still release
        // it.
        if (image == null) return null;
        for (int y = 0; y < HAZE_HEIGHT; y++) {
            // Pixels are row-major, so x=3, y=1 reads index 1*2048+3 = 2051.
            int row = y * HAZE_WIDTH;
            for (int x = 0; x < HAZE_WIDTH; x++) {
                // The image stores pixels as ABGR, so the upload swizzles once.
                image.method_4305(x, y, argbToNativeAbgr(pixels[row + x]));
            }
        }
        hazeTexture.method_4527(false, false);
        hazeTexture.method_4524();
        hazeTextureId = class_310.method_1551().method_1531()
                .method_4617("golden_hogs_skies/band_" + Long.toUnsignedString(seed), hazeTexture);
        return hazeTextureId;
    }

    /** ARGB -> native ABGR: alpha and green stay, red/blue swap. */
    static int argbToNativeAbgr(int argb) {
        // Example: 0x80FF0010 splits into a=0x80, r=0xFF, g=0x00, b=0x10 and comes back as
        // 0x801000FF.
        int a = argb >>> 24 & 0xFF, r = argb >>> 16 & 0xFF, g = argb >>> 8 & 0xFF, b = argb & 0xFF;
        return a << 24 | b << 16 | g << 8 | r;
    }

    @Override
    public void close() {
        // A registered texture is handed back through the manager by its id rather than closed
        // here.
        if (hazeTextureId != null) {
            class_310.method_1551().method_1531().method_4615(hazeTextureId);
            hazeTextureId = null;
            hazeTexture = null;
        } else if (hazeTexture != null) {
            // Texture was created but never registered; close it directly.
            hazeTexture.close();
            hazeTexture = null;
        }
        // The pending render is not cancelled; dropping the reference only means no later poll
        // uploads its result.
        hazePixels = null;
    }
}
