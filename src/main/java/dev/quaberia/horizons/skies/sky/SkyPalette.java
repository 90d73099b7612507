package dev.quaberia.horizons.skies.sky;

/**
 * Pure-data colour and dither tables for the sky — no Minecraft types, so this
 * is as unit-testable as the rest of the sky package.
 *
 * <p>Smooth noise values are quantised here before they become a colour or an
 * alpha value, so the same field renders the preview images and the game.
 */
public final class SkyPalette {
    private SkyPalette() {}

// --- night colours -----------------------------------------------------------

    // Stepped RGB values (0xRRGGBB).
    public static final int NIGHT         = 0x05040E;
    public static final int BAND_CORE     = 0x8A74CC; // bright galactic centre
    public static final int BAND_EDGE     = 0x3A2E74;
    public static final int NEBULA_WARM   = 0x8C3C82;

    // --- star colours ------------------------------------------------------------

    /** Colour classes drawn with their sampling weights (summing to 1). */
    public static final int[] STAR_COLOURS = {
            0xFFFFFF, 0xB4CCFF, 0x6EDCFF, 0xFFD08A, 0xFF9CDC, 0x7A8EF0
    };

    private static final double[] STAR_COLOUR_WEIGHTS =
            { 0.30, 0.20, 0.14, 0.16, 0.12, 0.08 };

    /** Map a uniform {@code [0,1)} sample to a {@link #STAR_COLOURS} index. */
    public static int starColourIndex(double u) {
        // Walks the cumulative weights. For example, u = 0.55 passes 0.30 and 0.50 and stops at
        // 0.64, giving index 2.
        double acc = 0.0;
        for (int i = 0; i < STAR_COLOUR_WEIGHTS.length; i++) {
            acc += STAR_COLOUR_WEIGHTS[i];
            if (u < acc) return i;
        }
        // Reached only when u is at or above the summed weights, for example u >= 1 or a sum that
        // rounds just under 1. The last class takes it.
        return STAR_COLOURS.length - 1;
    }

// --- ordered dithering ------------------------------------------------------

    /** 4x4 Bayer matrix, values 0–15. */
    private static final int[] BAYER_4X4 = {
            0,  8,  2, 10,
            12, 4, 14, 6,
            3, 11,  1, 9,
            15, 7, 13, 5
    };

    /**
     * Dither a colour down to {@code levels} shades per channel using an
     * ordered (Bayer 4x4) pattern keyed by the pixel position.
     *
     * @param rgb    source colour, 0xRRGGBB
     * @param px     pixel x
     * @param py     pixel y
     * @param levels shades per channel, clamped to {@code [2, 256]}
     * @return the dithered colour, 0xRRGGBB
     */
    public static int dither(int rgb, int px, int py, int levels) {
        // steps counts intervals between shades, so levels 4 gives steps 3 and channel outputs 0,
        // 85, 170 and 255. Out-of-range levels clamp first, so steps is never zero.
        int steps = Math.max(2, Math.min(256, levels)) - 1;
        // Bayer value 0..15 -> threshold in [0,1); +0.5 so neither extreme is dead centre.
        double threshold = (BAYER_4X4[((py & 3) << 2) + (px & 3)] + 0.5) / 16.0;

        // All three channels share one threshold, so channels with equal fractions round the same
        // way at a given pixel.
        int r = quantise((rgb >> 16) & 0xFF, steps, threshold);
        int g = quantise((rgb >> 8) & 0xFF, steps, threshold);
        int b = quantise(rgb & 0xFF, steps, threshold);
        return (r << 16) | (g << 8) | b;
    }

    private static int quantise(int channel, int steps, double threshold) {
        // Worked case: channel 100 with steps 3 gives scaled 1.176, so frac is 0.176. Only the
        // Bayer cells 0, 1 and 2 (thresholds below 0.176) round up to 170; the other 13 of 16
        // pixels give 85.
        double scaled = channel / 255.0 * steps;
        int floor = (int) Math.floor(scaled);
        double frac = scaled - floor;
        // Round up where the pixel's frac clears the positional threshold.
        int level = frac > threshold ? floor + 1 : floor;
        // Keeps level within 0..steps. Channel 255 lands exactly on steps with frac 0.
        level = Math.max(0, Math.min(steps, level));
        return (int) Math.round(level * 255.0 / steps);
    }

// --- scalar quantisation ----------------------------------------------------

    /**
     * Quantise a scalar in {@code [0,1]} to {@code steps} visible bands with
     * Bayer dithering.
     *
     * <p>Values at or below zero return zero. Values above one clamp to one.
     *
     * @param value a density/brightness in {@code [0,1]}
     * @param px     pixel x
     * @param py     pixel y
     * @param steps  number of visible bands, at least 1
     * @return the level, a multiple of {@code 1/steps} in {@code [0,1]}
     */
    public static double ditherStep(double value, int px, int py, int steps) {
        // Bayer value 0..15 -> threshold in [0,1); +0.5 so neither extreme is dead centre.
        double threshold = (BAYER_4X4[((py & 3) << 2) + (px & 3)] + 0.5) / 16.0;
        return step(value, steps, threshold);
    }

    /**
     * As {@link #ditherStep} but with a position-keyed threshold from
     * {@link ScatterMask} instead of the Bayer lattice.
     */
    public static double scatterStep(double value, int px, int py, int steps) {
        return step(value, steps, ScatterMask.at(px, py));
    }

    /** Quantise against a caller-supplied threshold in {@code [0,1)}. */
    private static double step(double value, int steps, double threshold) {
        if (value <= 0.0) return 0.0;
        // steps below 1 act as 1, which keeps the final division defined.
        int n = Math.max(1, steps);
        double scaled = Math.min(1.0, value) * n;
        int floor = (int) Math.floor(scaled);
        // Worked case: value 0.3 with 12 steps gives scaled 3.6. Pixels with threshold under 0.6
        // get 4/12; the rest get 3/12.
        int level = (scaled - floor) > threshold ? floor + 1 : floor;
        // value 1 gives scaled == n with frac 0, so the result is exactly 1.0.
        return Math.max(0, Math.min(n, level)) / (double) n;
    }

// --- colour helpers ----------------------------------------------------------

    /** Blend {@code b} over {@code a} by {@code t} in {@code [0,1]}. */
    public static int mix(int a, int b, double t) {
        // t is clamped, so the blend never extrapolates. Half of 0x000000 and 0xFFFFFF rounds
        // 127.5 up to 0x808080.
        double k = Math.max(0.0, Math.min(1.0, t));
        int r = (int) Math.round(((a >> 16) & 0xFF) * (1 - k) + ((b >> 16) & 0xFF) * k);
        int g = (int) Math.round(((a >> 8) & 0xFF) * (1 - k) + ((b >> 8) & 0xFF) * k);
        int bl = (int) Math.round((a & 0xFF) * (1 - k) + (b & 0xFF) * k);
        return (r << 16) | (g << 8) | bl;
    }

    /** Add {@code add} onto {@code base} scaled by {@code amount}, clamped to 255. */
    public static int addLight(int base, int add, double amount) {
        // Negative amounts act as zero, so this only brightens. The per-channel cap stops a sum
        // above 255 from spilling into the next channel's bits.
        double k = Math.max(0.0, amount);
        int r = Math.min(255, (int) Math.round(((base >> 16) & 0xFF) + ((add >> 16) & 0xFF) * k));
        int g = Math.min(255, (int) Math.round(((base >> 8) & 0xFF) + ((add >> 8) & 0xFF) * k));
        int b = Math.min(255, (int) Math.round((base & 0xFF) + (add & 0xFF) * k));
        return (r << 16) | (g << 8) | b;
    }
}
