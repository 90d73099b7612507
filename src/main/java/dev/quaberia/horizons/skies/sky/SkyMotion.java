package dev.quaberia.horizons.skies.sky;

/**
 * How the star field turns: once per game day, plus a slow drift of
 * {@link #DRIFT_DEGREES_PER_DAY} for every elapsed day.
 */
public final class SkyMotion {
    public static final double DRIFT_DEGREES_PER_DAY = 1.0;
    public static final long TICKS_PER_DAY = 24000;

    private SkyMotion() {
    }

    /**
     * The sky's rotation angle, in radians.
     *
     * @param timeOfDay   fraction of the current day in {@code [0, 1)}
     * @param elapsedDays days since day zero, including the fraction
     */
    public static double rotationRadians(double timeOfDay, double elapsedDays) {
        // One turn per day, plus the daily drift.
        double turns = timeOfDay + elapsedDays * (DRIFT_DEGREES_PER_DAY / 360.0);
        // Negated, so the angle decreases as time advances. 360 elapsed days add one extra full
        // turn.
        return -(turns * Math.PI * 2.0);
    }

    /** The rotation at a day-time tick, interpolated by {@code partialTick}. */
    public static double rotationRadians(long dayTimeTicks, float partialTick) {
        double elapsedDays = (dayTimeTicks + (double) partialTick) / TICKS_PER_DAY;
        // The day's fraction drives the daily turn, the running day count the drift.
        return rotationRadians(elapsedDays - Math.floor(elapsedDays), elapsedDays);
    }

    /** Wraps an angle to {@code (-pi, pi]}. */
    public static double wrap(double radians) {
        double twoPi = Math.PI * 2.0;
        // Java's % keeps the dividend's sign, so r lies in (-2π, 2π) before the correction;
        // wrap(4) ≈ -2.283.
        double r = radians % twoPi;
        if (r > Math.PI) {
            r -= twoPi;
        } else if (r <= -Math.PI) {
            r += twoPi;
        }
        return r;
    }
}
