package dev.quaberia.horizons.skies.sky;

/**
 * The painted faces of the sun and the moon.
 * <p>
 * The bodies are drawn flat - one colour per square cell, no shading, no
 * alpha blend. The sun is built from a core, body and rim, banded outward; the
 * moon from a noise of mare against highland plus a few craters with a lit rim
 * and a dark pit.
 * <p>
 * Palettes are fixed here rather than taken from the runtime
 * {@link SkyPalette}, so changes in the sky's colours do not change what the
 * sun and moon are made of.
 * <p>
 * Con: there is one sun face and three moon faces, all struck from fixed
 * seeds.
 */
public final class BodyArt {

    public static final int FACE = 16;
    public static final int MOON_FACES = 3;
    public static final int HALO = 64;

    private BodyArt() {
    }

    // The sun. Warm and saturated - the source of all that light.
    public static final int SUN_CORE = 0xFFFFF6;
    public static final int SUN_BODY = 0xFFF0C4;
    public static final int SUN_RIM = 0xFFD684;

    // The moon, darkest to brightest.
    public static final int MOON_PIT = 0x515870;   // A crater's dark floor.
    public static final int MOON_DARK = 0x737B96;   // The dark mare.
    public static final int MOON_SHADE = 0x8B94AE;   // The average surface.
    public static final int MOON_BODY = 0xA4ACC6;   // The pale highland.
    public static final int MOON_PALE = 0xB4BCD3;   // The lit crater rim.
    public static final int MOON_LIGHT = 0xC4CBE0;   // The brightest highland.

    /** Moon tones darkest to brightest. Index 0 is the pit, index N-1 the
     * brightest surface; everything between is crossed by noise. */
    public static final int[] MOON_RAMP = {
            MOON_PIT, MOON_DARK, MOON_SHADE, MOON_BODY, MOON_PALE, MOON_LIGHT
    };

    /** Largest tone step the moon will leave between neighbouring cells. */
    public static final int MOON_MAX_STEP = 2;

    /**
     * One face of the sun, ring by ring.
     * <p>
     * The seams between core, body and rim are dithered rather than stepped,
     * so no band reads as a drawn circle.
     */
    public static int[] sunFace() {
        int[] out = new int[FACE * FACE];
        for (int y = 0; y < FACE; y++) {
            for (int x = 0; x < FACE; x++) {
                // Cell centres are mapped to -1..1: x = 0 gives -0.9375 and x = 15 gives 0.9375,
                // so the exact centre is never sampled.
                double dx = (x + 0.5) / FACE * 2.0 - 1.0;
                double dy = (y + 0.5) / FACE * 2.0 - 1.0;
                // 0 at the centre, 1 at the texture's corners.
                double d = Math.sqrt(dx * dx + dy * dy) / Math.sqrt(2.0);
                // A corner cell sits at d ≈ 0.9375, below the 0.98 where pure SUN_RIM begins, so
                // the outer cells are dithered between body and rim. Alpha is forced opaque.
                out[y * FACE + x] = 0xFF000000 | banded(d, 0.62, 0.92, x, y);
            }
        }
        return out;
    }

    /**
     * Each seam is 2 × 0.06 wide and centred on its edge. The fraction passed to ditherStep runs
     * from 0 on the inner side to 1 on the outer, and a result above 0.5 takes the outer colour.
     */
    private static int banded(double d, double coreEdge, double bodyEdge, int x, int y) {
        double seam = 0.06;
        if (d < coreEdge - seam) return SUN_CORE;
        if (d < coreEdge + seam) {
            return SkyPalette.ditherStep((d - (coreEdge - seam)) / (2 * seam), x, y, 1) > 0.5
                    ? SUN_BODY : SUN_CORE;
        }
        if (d < bodyEdge - seam) return SUN_BODY;
        if (d < bodyEdge + seam) {
            return SkyPalette.ditherStep((d - (bodyEdge - seam)) / (2 * seam), x, y, 1) > 0.5
                    ? SUN_RIM : SUN_BODY;
        }
        return SUN_RIM;
    }

    /**
     * The moon: {@link #MOON_FACES} faces side by side in a 3x1 strip.
     */
    public static int[] moonFaces() {
        int width = FACE * MOON_FACES;
        int[] out = new int[width * FACE];
        // Shared by all faces. The grain loop rewrites every cell before the craters, so nothing
        // carries over from the previous face.
        int[] ramp = new int[FACE * FACE];   // Index into MOON_RAMP.

        for (int face = 0; face < MOON_FACES; face++) {
            // A fixed seed rather than the sky's, so the moon faces come out the same in every
            // sky.
            long seed = Noise.derive(0x300D, face + 1);

            // Mare and highland from low-frequency noise, with a scatter of
            // single cells nudged one tone brighter so a region is not one
            // flat grey.
            for (int y = 0; y < FACE; y++) {
                for (int x = 0; x < FACE; x++) {
                    double grain = Noise.fbm(seed, x * 0.22, y * 0.22, 0.9, 2) * 0.5 + 0.5;
                    // grainTone returns 1..4, so index 0 comes only from crater pits and index 5
                    // only from the brightening below.
                    int tone = grainTone(grain, x, y);
                    if (Noise.hash01(seed, x + 31, y + 17) > 0.86) {
                        tone = Math.min(tone + 1, MOON_RAMP.length - 1);
                    }
                    ramp[y * FACE + x] = tone;
                }
            }

            // Craters. Stamp every rim first, then carve every floor, so a
            // later rim never paints over an earlier pit.
            int craters = 4 + (int) (Noise.hash01(seed, 7, 7) * 4.0);
            // The crater count is 4..7. Each crater is rebuilt from the same hashes in both
            // passes, so rim and floor agree on position and radius.
            for (int pass = 0; pass < 2; pass++) {
                for (int k = 0; k < craters; k++) {
                    // Centres fall within 2..14 and radii within 0.9..3.0. Rims that reach past
                    // the face are clipped by the loop bounds.
                    double cx = 2.0 + Noise.hash01(seed, k, 11) * (FACE - 4.0);
                    double cy = 2.0 + Noise.hash01(seed, k, 13) * (FACE - 4.0);
                    double r = 0.9 + Noise.hash01(seed, k, 17) * 2.1;
                    for (int y = 0; y < FACE; y++) {
                        for (int x = 0; x < FACE; x++) {
                            double dx = x + 0.5 - cx;
                            double dy = y + 0.5 - cy;
                            double dist = Math.sqrt(dx * dx + dy * dy);
                            int at = y * FACE + x;
                            if (pass == 0) {
                                // The rim ring runs from r + 1 to r + 2. Capping at 3 darkens
                                // bright highland there; only the inner part facing negative x and
                                // y is lifted to 4.
                                if (dist >= r + 1.0 && dist < r + 2.0) {
                                    // The rim. Lit toward the upper-left.
                                    ramp[at] = Math.min(ramp[at], 3);
                                    if (dist < r + 1.8 && dx + dy < 0) ramp[at] = 4;
                                }
                            } else if (dist < r - 1.0) {
                                ramp[at] = 0;                        // The pit.
                            } else if (dist < r) {
                                ramp[at] = Math.min(ramp[at], 1);    // Shadowed wall.
                            } else if (dist < r + 1.0) {
                                ramp[at] = Math.min(ramp[at], 2);    // Rim shoulder.
                            }
                        }
                    }
                }
            }

            // Runs after the craters so the pits are already in place to pull their bright
            // neighbours down.
            settle(ramp);

            for (int i = 0; i < ramp.length; i++) {
                int x = i % FACE, y = i / FACE;
                // Face k fills columns 16k..16k+15 of the 48-wide strip.
                out[y * width + face * FACE + x] = 0xFF000000 | MOON_RAMP[ramp[i]];
            }
        }
        return out;
    }

    /**
     * Relax contacts between neighbouring cells until no two adjacent cells
     * differ by more than {@link #MOON_MAX_STEP}, for at most 16 passes.
     * <p>
     * This works on the tone indices, not the colours.
     */
    private static void settle(int[] ramp) {
        // Capped at 16 passes, so a step above MOON_MAX_STEP can remain on return. Pairs are fixed
        // in place, so later pairs in a pass already see earlier changes.
        for (int pass = 0; pass < 16; pass++) {
            boolean changed = false;
            for (int y = 0; y < FACE; y++) {
                for (int x = 0; x < FACE; x++) {
                    int at = y * FACE + x;
                    if (x + 1 < FACE) changed |= settlePair(ramp, at, at + 1);
                    if (y + 1 < FACE) changed |= settlePair(ramp, at, at + FACE);
                }
            }
            if (!changed) return;
        }
    }

    private static boolean settlePair(int[] ramp, int a, int b) {
        int low = Math.min(ramp[a], ramp[b]);
        int high = Math.max(ramp[a], ramp[b]);
        if (high - low <= MOON_MAX_STEP) return false;
        // Tones 1 and 5 raise the 1 to 3. Tones 0 and 5 set the 5 to 2 instead, keeping the pit.
        if (low == 0) {
            // A pit stays a pit; its brighter neighbour is pulled down instead.
            ramp[ramp[a] == high ? a : b] = MOON_MAX_STEP;
        } else {
            ramp[ramp[a] == low ? a : b] = high - MOON_MAX_STEP;
        }
        return true;
    }

    // Grain thresholds between the surface tones, each with a dithered seam
    // of GRAIN_SEAM either side.
    private static final double[] GRAIN_EDGES = {0.34, 0.46, 0.60};
    private static final double GRAIN_SEAM = 0.03;

    /** Tone for a grain value, with one ordered dither band between tones. */
    private static int grainTone(double grain, int x, int y) {
        for (int band = 0; band < GRAIN_EDGES.length; band++) {
            double edge = GRAIN_EDGES[band];
            // Below each seam the tone is band + 1; inside the seam it is dithered between band +
            // 1 and band + 2. Grain at 0.34 gives tone 1 or 2, and grain above 0.63 gives 4.
            if (grain < edge - GRAIN_SEAM) return band + 1;
            if (grain < edge + GRAIN_SEAM) {
                double across = (grain - (edge - GRAIN_SEAM)) / (2 * GRAIN_SEAM);
                return SkyPalette.ditherStep(across, x, y, 1) > 0.5 ? band + 2 : band + 1;
            }
        }
        return GRAIN_EDGES.length + 1;
    }

    /**
     * The sun's halo: white in every texel, with alpha falling off from the
     * centre.
     */
    public static int[] halo() {
        int[] out = new int[HALO * HALO];
        for (int y = 0; y < HALO; y++) {
            for (int x = 0; x < HALO; x++) {
                double dx = (x + 0.5) / HALO * 2.0 - 1.0;
                double dy = (y + 0.5) / HALO * 2.0 - 1.0;
                double d = Math.sqrt(dx * dx + dy * dy);
                // Zero from 0.96 of the half-width outward, so the glow never
                // reaches the texture edge; cubed for a soft falloff.
                double strength = Math.max(0.0, 1.0 - d / 0.96);
                strength = strength * strength * strength;
                // Alpha goes in the top byte of ARGB. Corner cells lie past d = 0.96 and get alpha
                // 0; the centre cells reach about 238, since no cell sits at d = 0.
                out[y * HALO + x] = ((int) Math.round(strength * 255.0) << 24) | 0xFFFFFF;
            }
        }
        return out;
    }
}
