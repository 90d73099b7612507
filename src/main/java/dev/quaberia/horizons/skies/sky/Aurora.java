package dev.quaberia.horizons.skies.sky;

/**
 * The aurora's shape, as pure functions of the seed and the clock.
 * <p>
 * A curtain is not a rectangle. It is a ribbon threaded across the sky — its
 * <em>centre line</em> drifts a few degrees back and forth in azimuth like a
 * swag of cloth in a slow wind, while its <b>height</b> is the thing that
 * dances: the base and the top each undulate on travelling waves, so the fold
 * climbs and falls along its length.
 * <p>
 * Three curtains of differing footprint and tempo keep the display from ever
 * looking manufactured. Everything derives from the seed, so a given sky has
 * one aurora and it does not change between visits.
 * <p>
 * Con: the rays are faked. Each column's brightness is a function of the
 * column and the clock, which only <em>suggests</em> parallel shafts.
 */
public final class Aurora {

    /** Curtains hung in the sky. */
    public static final int CURTAINS = 3;
    /** Horizontal columns across each curtain. */
    public static final int COLUMNS = 40;
    /** Vertical bands - one per palette row. */
    public static final int ROWS = 5;
    /** Brightness steps the rays are quantised into. */
    public static final int RAY_STEPS = 4;

    /**
     * Floor of the ray swing, so a dense field brightens and thins but never
     * vanishes.
     */
    public static final double RAY_FLOOR = 0.30;

    /** Colours at the base, the middle and the top of a curtain. */
    public static final int BASE_COLOUR = 0x38FF8C;
    public static final int MID_COLOUR = 0x40E0F0;
    public static final int TOP_COLOUR = 0xD860FF;

    private final long seed;
    private final double[] centreAzimuth = new double[CURTAINS];
    private final double[] span = new double[CURTAINS];
    private final double[] baseAltitude = new double[CURTAINS];
    private final double[] height = new double[CURTAINS];
    private final double[] phase = new double[CURTAINS];
    private final double[] tempo = new double[CURTAINS];

    private Aurora(long seed) {
        this.seed = seed;
        for (int k = 0; k < CURTAINS; k++) {
            // Salts 500+k here and 600, 700 and 800 plus the curtain below keep each curtain's
            // noise streams apart. With CURTAINS = 3 the ranges never meet; past 100 curtains they
            // would overlap.
            long s = Noise.derive(seed, 500 + k);
            // Curtains side by side in azimuth, each nudged a little off its slot.
            centreAzimuth[k] = (k - 1.0) * 0.55 + (Noise.hash01(s, 1, 0) - 0.5) * 0.30;
            // For hash values 0..1 this gives a span of 0.90..1.60, a base of 0.12..0.32, a height
            // of 0.36..0.66 and a tempo of 0.80..1.30. Slots sit 0.55 apart, so neighbouring
            // curtains overlap in azimuth.
            span[k] = 0.90 + 0.70 * Noise.hash01(s, 2, 0);
            baseAltitude[k] = 0.12 + 0.20 * Noise.hash01(s, 3, 0);
            height[k] = 0.36 + 0.30 * Noise.hash01(s, 4, 0);
            phase[k] = Noise.hash01(s, 5, 0) * Math.PI * 2.0;
            tempo[k] = 0.80 + 0.50 * Noise.hash01(s, 6, 0);
        }
    }

    public static Aurora generate(long seed) {
        return new Aurora(seed);
    }

    public long seed() {
        return seed;
    }

    /**
     * The curtain's <em>drifting centre line</em>: where along its swag the
     * ribbon sits at {@code column} at this {@code time}.
     */
    public double azimuth(int curtain, int column, double seconds) {
        double along = column / (double) (COLUMNS - 1) - 0.5;     // -0.5 .. 0.5
        // Scaling the clock per curtain gives each curtain its own tempo. Every wave below reads
        // t, not seconds.
        double t = seconds * tempo[curtain];
        // The two sine terms sway the centre line by at most 0.035 + 0.020 = 0.055 either way.
        return centreAzimuth[curtain]
                + along * span[curtain]
                + 0.035 * Math.sin(t * 0.21 + column * 0.40 + phase[curtain])
                + 0.020 * Math.sin(t * 0.07 - column * 0.23 + phase[curtain] * 1.7);
    }

    /** The curtain's base edge in altitude, undulating along its length. */
    public double baseAltitude(int curtain, int column, double seconds) {
        double t = seconds * tempo[curtain];
        return baseAltitude[curtain]
                + 0.045 * Math.sin(t * 0.17 + column * 0.55 + phase[curtain])
                + 0.035 * Noise.value(Noise.derive(seed, 600 + curtain), column * 0.35, t * 0.05);
    }

    /** The curtain's top edge in altitude. Rises and falls on its own wave, so
     * the ribbon's <em>thickness</em> breathes as it travels. */
    public double topAltitude(int curtain, int column, double seconds) {
        double t = seconds * tempo[curtain];
        double breathe = 0.75 + 0.25 * Noise.value(Noise.derive(seed, 700 + curtain), column * 0.30 + t * 0.03, 0.5);
        // Built on baseAltitude, so the top follows every undulation of the base and only the
        // thickness varies on top of it.
        return baseAltitude(curtain, column, seconds)
                + height[curtain] * breathe
                + 0.030 * Math.sin(t * 0.13 + column * 0.90 + phase[curtain]);
    }

    /**
     * Brightness of the <em>rays</em> through this column. A value noise
     * drifts along the curtain over time, and it is stepped so neighbouring
     * columns read as separate shafts instead of a smooth fade. Tapers to zero
     * at the curtain's ends.
     */
    public double rayBrightness(int curtain, int column, double seconds) {
        double t = seconds * tempo[curtain];
        // Below, floor(rays * 4) is 0..4, and dividing by 3 gives 0, 1/3, 2/3, 1 or 4/3. The min
        // caps that last step, so a full rays value lands on the top step.
        double rays = 0.5 + 0.5 * Noise.value(Noise.derive(seed, 800 + curtain), column * 0.9 - t * 0.6, t * 0.08);
        // Swings between 0.44 and 1.0, a slow swell shared by the whole curtain.
        double pulse = 0.72 + 0.28 * Math.sin(t * 0.10 + phase[curtain]);
        // Quantise into RAY_STEPS bands rather than a smooth ramp: between
        // floor and full the eye finds a "brighter" and a "dimmer", which is
        // what turns the column into separate shafts instead of a uniform glow.
        double stepped = Math.min(1.0, Math.floor(rays * RAY_STEPS) / (RAY_STEPS - 1.0));
        // Taper to nothing at the ribbon's ends so no curtain shows a hard
        // vertical edge.
        double ends = Math.min(1.0, 6.0 * Math.min(column, COLUMNS - 1 - column) / (COLUMNS - 1.0));
        // A stepped value of 0 still gives 0.30 before pulse and taper, so only the ends reach
        // zero. The taper is 0 at columns 0 and 39, 36/39 ≈ 0.92 at column 6, and 1 from column 7
        // inward.
        return (RAY_FLOOR + (1.0 - RAY_FLOOR) * stepped) * pulse * ends;
    }

    /**
     * Colour of one band. Rows are horizontal strata across the ribbon, not a
     * vertical gradient, so each band can be darkened separately and the
     * curtain reads as stacked light rather than a flat fill.
     *
     * @param row 0 = base, {@code ROWS - 1} = top
     */
    public static int rowColour(int row) {
        // f = row / ROWS, so the rows give 0, 0.2, 0.4, 0.6 and 0.8. Row 0 is pure BASE_COLOUR,
        // row 2 is pure MID_COLOUR, and the top row stops two thirds of the way to TOP_COLOUR.
        double f = row / (double) ROWS;
        return f < 0.4
                ? SkyPalette.mix(BASE_COLOUR, MID_COLOUR, f / 0.4)
                : SkyPalette.mix(MID_COLOUR, TOP_COLOUR, (f - 0.4) / 0.6);
    }

    /**
     * Opacity of one band: 0.9 at the base, fading toward the top.
     *
     * @param row 0 = base, {@code ROWS - 1} = top
     */
    public static double rowAlpha(int row) {
        // Row 0 gives 0.9 and row 4 about 0.9 × 0.2^1.25 ≈ 0.12. Since f never reaches 1, no band
        // is fully transparent.
        double f = row / (double) ROWS;
        // Bright at the bottom, fading upward.
        return 0.9 * Math.pow(1.0 - f, 1.25);
    }

    /** Latitude gate: zero below 35 degrees of latitude, full from 65, with a
     * smooth step between. */
    public static double latitudeFactor(double latitudeDegrees) {
        // The absolute value makes both hemispheres gate alike. This is a smoothstep: 50 degrees
        // gives t = 0.5 and a factor of 0.5, while 40 degrees gives about 0.074.
        double t = (Math.abs(latitudeDegrees) - 35.0) / 30.0;
        t = Math.max(0.0, Math.min(1.0, t));
        return t * t * (3.0 - 2.0 * t);
    }

    /** Altitude lift for high latitudes: zero below 45 degrees, rising to 0.7
     * at 75 and beyond. */
    public static double altitudeLift(double latitudeDegrees) {
        double t = (Math.abs(latitudeDegrees) - 45.0) / 30.0;
        // Linear, not smoothed: 60 degrees gives 0.5 × 0.70 = 0.35.
        return Math.max(0.0, Math.min(1.0, t)) * 0.70;
    }

    /**
     * Unit direction for a point at this azimuth and altitude, mirrored so the
     * curtains face the pole given by {@code auroraSign}.
     *
     * @param out three-element {@code {sx, sy, sz}}
     */
    public static void direction(double azimuth, double altitude, int auroraSign, double[] out) {
        double cos = Math.cos(altitude);
        // A zero sign counts as positive. Flipping the sign negates both x and z, a half turn
        // about the vertical, so azimuth 0 points along -z for a positive sign and +z otherwise.
        // The result has unit length for any angles; out needs at least three slots.
        double toward = auroraSign >= 0 ? -1.0 : 1.0;
        out[0] = cos * Math.sin(azimuth) * -toward;
        out[1] = Math.sin(altitude);
        out[2] = cos * Math.cos(azimuth) * toward;
    }
}
