package dev.quaberia.horizons.skies.sky;

/**
 * The sunward fog share: how sunward a direction is, damped toward a fixed mean.
 */
public final class SunwardFog {

    /** The mean share, 1/π. */
    public static final double MEAN = 0.3183098861837907;

    /** How much of the deviation from the mean is kept. */
    public static final double DAMP = 0.35;

    private SunwardFog() {}

    /** The sunward share, clamped to 0..1. */
    public static double share(double sunward) {
        double raw = Math.max(0, Math.min(1, sunward));
        // Raw 1 gives about 0.557 and raw 0 about 0.207, so the outer clamp never changes the
        // result.
        return Math.max(0, Math.min(1, MEAN + (raw - MEAN) * DAMP));
    }
}
