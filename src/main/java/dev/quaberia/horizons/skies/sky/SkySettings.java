package dev.quaberia.horizons.skies.sky;

/**
 * The parameters that decide how one sky looks.
 */
public record SkySettings(
        long seed,
        int dustStars,
        int brightStars,
        double bandStrength,
        double twinkle
) {
    /**
     * Every wither goes through this check, so copies cannot bypass it.
     */
    public SkySettings {
        if (dustStars < 0 || brightStars < 0) {
            throw new IllegalArgumentException("star counts must not be negative");
        }
        // Both bounds are inclusive: 0 and 1 are accepted.
        if (bandStrength < 0 || bandStrength > 1) {
            throw new IllegalArgumentException("bandStrength must be within [0, 1]");
        }
        if (twinkle < 0 || twinkle > 1) {
            throw new IllegalArgumentException("twinkle must be within [0, 1]");
        }
    }

    /** Default star counts. */
    public static final int DEFAULT_DUST_STARS = 2_200;
    public static final int DEFAULT_BRIGHT_STARS = 140;

    /** Number of stars in vanilla's overworld sky. */
    public static final int VANILLA_STAR_COUNT = 780;

    /** @return a default configuration seeded from {@code worldSeed} */
    public static SkySettings of(long worldSeed) {
        // Derive a dedicated stream from the world seed.
        return new SkySettings(
                Noise.derive(worldSeed, 377_317L),
                DEFAULT_DUST_STARS,
                DEFAULT_BRIGHT_STARS,
                0.75,
                0.60
        );
    }

    public SkySettings withSeed(long newSeed) {
        return new SkySettings(newSeed, dustStars, brightStars, bandStrength, twinkle);
    }

    /**
     * New counts are re-validated by the constructor, so a negative count throws.
     */
    public SkySettings withStarCounts(int dust, int bright) {
        return new SkySettings(seed, dust, bright, bandStrength, twinkle);
    }
}
