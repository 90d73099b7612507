package dev.quaberia.horizons.skies.sky;

/**
 * Which rare sky events one night holds: an aurora display and a meteor shower, each rolled
 * independently and keyed deterministically by seed and game night, so a night's sky is
 * reproducible.
 */
public final class NightEvents {
    public static final double DEFAULT_STRONG_AURORA_CHANCE = 0.20;
    public static final double DEFAULT_FAINT_AURORA_CHANCE = 0.30;

    public static final double DEFAULT_SHOWER_CHANCE = 0.15;

    public static final double DEFAULT_BACKGROUND_METEORS_PER_MINUTE = 2.0;

    public static final double DEFAULT_SHOWER_METEORS_PER_MINUTE = 24.0;

    private final long seed;

    private final double strongAuroraChance;
    private final double faintAuroraChance;
    private final double showerChance;
    private final double backgroundMeteorsPerMinute;
    private final double showerMeteorsPerMinute;

    public NightEvents(long seed,
                       double strongAuroraChance,
                       double faintAuroraChance,
                       double showerChance,
                       double backgroundMeteorsPerMinute,
                       double showerMeteorsPerMinute) {
        this.seed = seed;
        this.strongAuroraChance = clamp01(strongAuroraChance);
        // Capping faint at 1 - strong keeps both bands inside [0, 1): with defaults, u < 0.2 is
        // strong, 0.2–0.5 faint, and the remaining 50% none.
        this.faintAuroraChance = Math.min(1.0 - this.strongAuroraChance, clamp01(faintAuroraChance));
        this.showerChance = clamp01(showerChance);
        this.backgroundMeteorsPerMinute = Math.max(0.0, backgroundMeteorsPerMinute);
        this.showerMeteorsPerMinute = Math.max(0.0, showerMeteorsPerMinute);
    }

    public static NightEvents defaults(long seed) {
        return new NightEvents(seed, DEFAULT_STRONG_AURORA_CHANCE, DEFAULT_FAINT_AURORA_CHANCE,
                DEFAULT_SHOWER_CHANCE, DEFAULT_BACKGROUND_METEORS_PER_MINUTE, DEFAULT_SHOWER_METEORS_PER_MINUTE);
    }

    /** The game night {@code dayTime} falls in. */
    public static long nightIndex(long dayTime) {
        // floorDiv, so negative day times map to negative nights rather than night 0.
        return Math.floorDiv(dayTime, DaylightCycle.TICKS_PER_DAY);
    }

    /**
     * The night's aurora activity: 0 means no display, 0.15–0.45 a faint one and 0.7–1.0 a strong
     * one.
     */
    public double auroraActivity(long night) {
        // u picks the kind and v the strength; distinct purposes keep them independent. v in [0,
        // 1) gives 0.7 to just under 1.0 for a strong display.
        double u = roll(night, 1);
        double v = roll(night, 2);
        if (u < strongAuroraChance) {
            return 0.7 + 0.3 * v;
        }
        if (u < strongAuroraChance + faintAuroraChance) {
            return 0.15 + 0.3 * v;
        }
        return 0.0;
    }

    public boolean isShowerNight(long night) {
        // Purpose 3 differs from the aurora rolls, so showers and auroras are rolled
        // independently.
        return roll(night, 3) < showerChance;
    }

    /** The shower night's higher rate, the background rate otherwise. */
    public double meteorsPerMinute(long night) {
        return isShowerNight(night) ? showerMeteorsPerMinute : backgroundMeteorsPerMinute;
    }

    /**
     * The shower's radiant: a unit point on the sky sphere that every shower meteor's track traces
     * back to.
     */
    public double[] radiant(long night) {
        double azimuth = roll(night, 4) * Math.PI * 2.0;
        // Between 30° and 70° of altitude.
        double altitude = Math.toRadians(30.0 + 40.0 * roll(night, 5));
        double cosAlt = Math.cos(altitude);
        // Same y-up spherical convention as the meteor origins, so the radiant and the meteors
        // share a frame.
        return new double[]{cosAlt * Math.sin(azimuth), Math.sin(altitude), -cosAlt * Math.cos(azimuth)};
    }

    private double roll(long night, int purpose) {
        // The night's 64 bits are split into two lattice ints.
        return Noise.hash01(Noise.derive(seed, 7000 + purpose), (int) night, (int) (night >>> 32));
    }

    private static double clamp01(double v) {
        return Math.max(0.0, Math.min(1.0, v));
    }
}
