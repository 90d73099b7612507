package dev.quaberia.horizons.skies.sky;

/**
 * A tiny, deterministic 2D value-noise generator. It is seeded entirely by {@code long} values,
 * so the same seed always gives the same noise.
 */
public final class Noise {
    private Noise() {
    }

    /** Hashes an integer lattice point to a value in [-1, 1). */
    public static double hash(long seed, int x, int z) {
        return hash01(seed, x, z) * 2.0 - 1.0;
    }

    /** Hashes an integer lattice point to a value in [0, 1). */
    public static double hash01(long seed, int x, int z) {
        long h = seed;
        // x and z are mixed in separate rounds, so swapping them gives a different hash.
        h ^= x * -7046029254386353131L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h ^= z * -4417276706812531889L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        h ^= h >>> 31;
        // The top 53 bits scaled by 2^-53 fill a double's mantissa exactly, so the result stays
        // below 1.
        return (h >>> 11) * (1.0 / (1L << 53));
    }

    /** Derives a fresh seed from a base seed and a salt, used to vary each noise octave. */
    public static long derive(long seed, long salt) {
        long h = seed + salt * -7046029254386353131L;
        h = (h ^ (h >>> 30)) * -4658895280553007687L;
        h = (h ^ (h >>> 27)) * -7723592293110705685L;
        return h ^ (h >>> 31);
    }

    static double fade(double t) {
        // Quintic 6t⁵ - 15t⁴ + 10t³: 0 at 0, 1 at 1, with zero slope and curvature at both ends,
        // hiding cell edges.
        return t * t * t * (t * (t * 6.0 - 15.0) + 10.0);
    }

    /**
     * Bilinearly interpolated, smoothed value noise in [-1, 1] at a point. Continuous across
     * lattice cells, so summed octaves form smooth structure rather than per-pixel static.
     */
    public static double value(long seed, double x, double z) {
        // floor, not a cast, so negative coordinates land in the right cell: -0.25 gives cell -1
        // with fraction 0.75.
        int x0 = (int) Math.floor(x);
        int z0 = (int) Math.floor(z);
        double fx = fade(x - x0);
        double fz = fade(z - z0);
        double a = hash(seed, x0, z0);
        double b = hash(seed, x0 + 1, z0);
        double c = hash(seed, x0, z0 + 1);
        double d = hash(seed, x0 + 1, z0 + 1);
        double top = a + (b - a) * fx;
        double bottom = c + (d - c) * fx;
        return top + (bottom - top) * fz;
    }

    /** Fractal Brownian motion: {@code octaves} layers of {@link #value}, normalised back to ~[-1, 1]. */
    public static double fbm(long seed, double x, double z, double frequency, int octaves) {
        double sum = 0.0;
        double amplitude = 1.0;
        double norm = 0.0;
        double f = frequency;
        // octaves must be at least 1; with none, sum/norm is 0/0. Three octaves give norm 1 + 0.5
        // + 0.25 = 1.75.
        for (int i = 0; i < octaves; i++) {
            sum += value(derive(seed, i), x * f, z * f) * amplitude;
            norm += amplitude;
            amplitude *= 0.5;
            f *= 2.0;
        }
        return sum / norm;
    }

    /** Like {@link #fbm} but in [0, 1], with |value noise| folded about zero to give ridged creases. */
    public static double ridged(long seed, double x, double z, double frequency, int octaves) {
        double sum = 0.0;
        double amplitude = 1.0;
        double norm = 0.0;
        double f = frequency;
        for (int i = 0; i < octaves; i++) {
            // Salts from 1000 keep these octaves apart from fbm's at the same seed.
            double n = 1.0 - Math.abs(value(derive(seed, 1000 + i), x * f, z * f));
            sum += n * n * amplitude;
            norm += amplitude;
            amplitude *= 0.5;
            f *= 2.0;
        }
        return sum / norm;
    }
}
