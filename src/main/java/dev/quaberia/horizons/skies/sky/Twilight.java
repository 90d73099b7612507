package dev.quaberia.horizons.skies.sky;

/**
 * The golden-hour warmth the sky carries near sunrise and sunset, and the blue
 * that follows once the sun is below the horizon.
 */
public final class Twilight {

    /** The warm tint, per RGB channel. */
    public static final double[] GOLDEN = {1.22, 0.96, 0.68};

    /** The blue tint, per RGB channel. */
    public static final double[] BLUE = {0.76, 0.85, 1.14};

    /** The golden band, as {@link #sunHeight(double)} values, centred just above the horizon. */
    static final double GOLDEN_CENTRE = 0.04;
    static final double GOLDEN_HALF_WIDTH = 0.13;

    /** Where the blue band peaks — sun just below the horizon. */
    static final double BLUE_CENTRE = -0.12;
    static final double BLUE_HALF_WIDTH = 0.095;

    /** Dusk's blue against dawn's. */
    static final double DUSK_BLUE_SHARE = 0.5;

    private Twilight() {
    }

    /** The sun's height, −1..+1 — one cycle per unit of timeOfDay. */
    public static double sunHeight(double timeOfDay) {
        // timeOfDay 0 puts the sun at its highest, 0.5 at its lowest, and 0.25 and 0.75 on the
        // horizon.
        return Math.cos(timeOfDay * Math.PI * 2.0);
    }

    /** True on the evening half of the day. */
    public static boolean isEvening(double timeOfDay) {
        // This is true for the half cycle from 0 to 0.5; at exactly 0 or 0.5 it counts as morning.
        return Math.sin(timeOfDay * Math.PI * 2.0) > 0.0;
    }

    /** The golden band's weight at this moment, 0..1. */
    public static double goldenWeight(double timeOfDay) {
        // Golden spans sun heights −0.09..0.17, and blue spans −0.215..−0.025, so both can apply
        // between −0.09 and −0.025.
        return bump(sunHeight(timeOfDay), GOLDEN_CENTRE, GOLDEN_HALF_WIDTH);
    }

    /**
     * The blue band's weight — morning's at full strength, dusk's at
     * {@link #DUSK_BLUE_SHARE}.
     */
    public static double blueWeight(double timeOfDay) {
        double w = bump(sunHeight(timeOfDay), BLUE_CENTRE, BLUE_HALF_WIDTH);
        return isEvening(timeOfDay) ? w * DUSK_BLUE_SHARE : w;
    }

    /**
     * Scale a colour's channels in place by the golden and blue tints, weighted by
     * the current band weights times {@code strength}, clamped to 0..1.
     */
    public static void tint(float[] rgb, double timeOfDay, double strength) {
        double golden = goldenWeight(timeOfDay) * strength;
        double blue = blueWeight(timeOfDay) * strength;
        // This early return leaves rgb exactly as given, with no clamping.
        if (golden <= 0.0 && blue <= 0.0) {
            return;
        }
        for (int c = 0; c < 3; c++) {
            // At full golden weight, red scales by 1.22 and blue by 0.68.
            double factor = 1.0
                    + golden * (GOLDEN[c] - 1.0)
                    + blue * (BLUE[c] - 1.0);
            rgb[c] = (float) Math.max(0.0, Math.min(1.0, rgb[c] * factor));
        }
    }

    /** Smoothstep bell around {@code centre}, zero from {@code halfWidth} out. */
    static double bump(double x, double centre, double halfWidth) {
        // halfWidth must be non-zero.
        double d = Math.abs(x - centre) / halfWidth;
        if (d >= 1.0) {
            return 0.0;
        }
        double t = 1.0 - d;
        // d = 0 gives 1 and d = 0.5 gives 0.5.
        return t * t * (3.0 - 2.0 * t);
    }
}
