package dev.quaberia.horizons.skies.sky;

/**
 * Stretches Minecraft's day/night clock so that daylight and darkness take latitude- and
 * season-dependent shares of each game day. The sun's declination swings with the seasons over
 * {@link #yearDays()} game days, and the sunrise hour angle at the configured latitude decides how
 * much of the day is daylight.
 */
public final class DaylightCycle {
    /** Length of the vanilla in-game day, in ticks. */
    public static final int TICKS_PER_DAY = 24000;

    /** Ticks from sunrise to sunset, and from sunset to sunrise. */
    public static final int HALF_DAY = TICKS_PER_DAY / 2;

    /** Earth's axial tilt, in degrees. */
    public static final double AXIAL_TILT_DEGREES = 23.44;

    /**
     * Smallest fraction of the day that daylight or darkness may take, so polar days and nights
     * never fully collapse.
     */
    public static final double MIN_FRACTION = 0.08;

    private final boolean enabled;
    private final double cycleTicks;
    private final double latitudeRadians;
    private final int yearDays;

    /**
     * @param enabled     when false, the vanilla clock is used
     * @param cycleTicks  wall-clock ticks one full game day takes while enabled
     * @param latitudeDeg degrees north (positive) or south (negative) of the equator
     * @param yearDays    game days per year of seasons
     */
    public DaylightCycle(boolean enabled, double cycleTicks, double latitudeDeg, int yearDays) {
        // Written as a negated range test so NaN also fails and is rejected.
        if (!(cycleTicks >= 1200.0 && cycleTicks <= 2400000.0)) {
            throw new IllegalArgumentException("cycleTicks must be within [1200, 2400000]: " + cycleTicks);
        }
        if (!(latitudeDeg >= -90.0 && latitudeDeg <= 90.0)) {
            throw new IllegalArgumentException("latitude must be within [-90, 90]: " + latitudeDeg);
        }
        if (yearDays < 4) {
            throw new IllegalArgumentException("yearDays must be at least 4: " + yearDays);
        }
        this.enabled = enabled;
        this.cycleTicks = cycleTicks;
        this.latitudeRadians = Math.toRadians(latitudeDeg);
        this.yearDays = yearDays;
    }

    /** Disabled: the vanilla clock with equal halves of day and night. */
    public static DaylightCycle vanilla() {
        // Values that pass the constructor's checks; rate, advance and dayFraction ignore them
        // while disabled.
        return new DaylightCycle(false, TICKS_PER_DAY, 0.0, 4);
    }

    public boolean enabled() {
        return enabled;
    }

    public double latitudeDegrees() {
        return Math.toDegrees(latitudeRadians);
    }

    public double cycleTicks() {
        return cycleTicks;
    }

    public int yearDays() {
        return yearDays;
    }

    /** The sun's declination for a game day: swings between ±{@link #AXIAL_TILT_DEGREES} over the year. */
    public double declination(long dayIndex) {
        // Mod twice so negative days wrap forward: day -1 with 4 year days gives 0.75, a
        // declination of -23.44°. Day 0 has declination 0.
        double yearFraction = (double) ((dayIndex % yearDays) + yearDays) % yearDays / yearDays;
        return Math.toRadians(AXIAL_TILT_DEGREES) * Math.sin(yearFraction * Math.PI * 2.0);
    }

    /**
     * Fraction of the day the sun spends above the horizon, from the sunrise hour angle at our
     * latitude. Clamped to {@code [MIN_FRACTION, 1 - MIN_FRACTION]} so midnight sun and polar
     * night still leave a short night or day. Always {@code 0.5} while disabled.
     */
    public double dayFraction(long dayIndex) {
        if (!enabled) {
            return 0.5;
        }
        // Sunrise equation cos(ω) = -tan(lat)·tan(decl). Past the polar circle it leaves [-1, 1],
        // so the clamp turns it into ω = π (sun never sets) or 0 (never rises).
        double cosHourAngle = -Math.tan(latitudeRadians) * Math.tan(declination(dayIndex));
        double hourAngle = Math.acos(Math.max(-1.0, Math.min(1.0, cosHourAngle)));
        // Example: latitude 60° and declination 23.44° give cos ≈ -0.751, ω ≈ 2.42 rad, fraction ≈
        // 0.77, about 18.5 daylight hours. At the equator it is always 0.5.
        double fraction = hourAngle / Math.PI;
        return Math.max(MIN_FRACTION, Math.min(1.0 - MIN_FRACTION, fraction));
    }

    /**
     * In-game ticks advanced per wall-clock tick: constant {@code 1} while disabled; while enabled,
     * each half of the game day is stretched over its daylight or darkness share of {@link #cycleTicks()}.
     */
    public double rate(long dayTime) {
        if (!enabled) {
            return 1.0;
        }
        long dayTicks = Math.floorMod(dayTime, (long) TICKS_PER_DAY);
        double fraction = dayFraction(Math.floorDiv(dayTime, (long) TICKS_PER_DAY));
        // Ticks 0–11999 of each game day are stretched over the daylight share, the rest over
        // darkness.
        double stretchFraction = dayTicks < HALF_DAY ? fraction : 1.0 - fraction;
        // Example: cycleTicks 24000 and fraction 0.75 give 0.667 by day and 2.0 by night.
        // MIN_FRACTION and cycleTicks ≥ 1200 cap the rate at 125.
        return HALF_DAY / (stretchFraction * cycleTicks);
    }

    /**
     * Advances the day counter by one wall-clock tick at the current rate. {@code carry} is a
     * one-element accumulator of the sub-tick remainder, so fractional rates add up over time.
     * While disabled it advances by exactly one.
     *
     * @return the new day-time value
     */
    public long advance(long dayTime, double[] carry) {
        if (!enabled) {
            // Reset so a later switch back on starts without a stale remainder.
            carry[0] = 0.0;
            return dayTime + 1;
        }
        // The rate at the starting tick covers the whole step, even if the step crosses into the
        // other half. At rate 0.667 the carry goes 0.667, then 1.333, which advances 1 and leaves
        // 0.333. carry must hold at least one element.
        double accumulated = carry[0] + rate(dayTime);
        long whole = (long) Math.floor(accumulated);
        carry[0] = accumulated - whole;
        return dayTime + whole;
    }

    /** Hours of daylight on a game day. */
    public double daylightHours(long dayIndex) {
        return dayFraction(dayIndex) * 24.0;
    }
}
