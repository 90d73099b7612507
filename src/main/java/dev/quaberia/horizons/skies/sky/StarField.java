package dev.quaberia.horizons.skies.sky;

/**
 * A seeded celestial sphere: the bright catalogue, the faint dust, and the Milky Way
 * band, all generated deterministically from a world seed.
 *
 * <p>Bright stars are placed by rejection sampling with a minimum angular separation
 * (a crude Poisson-disk), favouring the band without confining them to it.
 *
 * <p>Faint dust is weighted by the band's density and by a few seeded cluster blobs,
 * so the Milky Way reads as structured glow rather than uniform grain.
 */
public final class StarField {

    /**
     * Size classes: bright stars only get SPARKLE or BEACON, dust only DUST or DOT.
     */
    public static final byte SIZE_DUST = 0;
    public static final byte SIZE_DOT = 1;
    public static final byte SIZE_SPARKLE = 2;
    public static final byte SIZE_BEACON = 3;

    /** Bright stars stay at least this far apart (a relaxed Poisson-disk). */
    private static final double MIN_BRIGHT_SEPARATION_RADIANS = Math.toRadians(3.5);

    private final SkySettings settings;
    private final MilkyWay band;

    // Unit directions, +y up.
    private final double[] dirX;
    private final double[] dirY;
    private final double[] dirZ;
    private final float[] magnitude;
    private final byte[] colourIndex;
    private final byte[] sizeClass;
    private final float[] twinklePhase;
    private final float[] twinkleRate;

    /**
     * Slots below brightCount hold bright stars and the rest hold dust; isBright and placeDust
     * both depend on this split.
     */
    private final int brightCount;

    // Seeded pole direction.
    private final double poleX;
    private final double poleY;
    private final double poleZ;

    /**
     * Every per-star array has length total; placeBright fills slots 0..brightCount-1 and
     * placeDust fills the rest.
     */
    private StarField(SkySettings settings, MilkyWay band, int total, int brightCount,
            double poleX, double poleY, double poleZ) {
        this.settings = settings;
        this.band = band;
        this.brightCount = brightCount;
        this.dirX = new double[total];
        this.dirY = new double[total];
        this.dirZ = new double[total];
        this.magnitude = new float[total];
        this.colourIndex = new byte[total];
        this.sizeClass = new byte[total];
        this.twinklePhase = new float[total];
        this.twinkleRate = new float[total];
        this.poleX = poleX;
        this.poleY = poleY;
        this.poleZ = poleZ;
    }

    public static StarField generate(SkySettings settings) {
        MilkyWay band = MilkyWay.forSeed(settings.seed());
        int bright = settings.brightStars();
        int total = bright + settings.dustStars();

        // The pole is seeded: tilted 18–52° away from straight up, towards -z.
        long poleSeed = Noise.derive(settings.seed(), 0xD3L);
        double tilt = Math.toRadians(18.0 + Noise.hash01(poleSeed, 1, 0) * 34.0);
        double yComponent = Math.cos(tilt);
        double horizontal = Math.sin(tilt);

        StarField field = new StarField(settings, band, total, bright, 0.0, yComponent, -horizontal);
        // Order matters: placeDust starts writing at brightCount. Each pass uses its own derived
        // seed so the two sample streams are independent.
        field.placeBright(Noise.derive(settings.seed(), 0x137L));
        field.placeDust(Noise.derive(settings.seed(), 0x191L));
        return field;
    }

    private void placeBright(long seed) {
        // Bright stars track the same stellar density that gives the band its glow.
        int placed = 0;
        int attempt = 0;
        double separation = MIN_BRIGHT_SEPARATION_RADIANS;
        // Checking the dot product against cos(separation) avoids an acos per pair, because closer
        // unit vectors have a larger dot.
        double minDot = Math.cos(separation);
        while (placed < brightCount) {
            attempt++;
            // The budget counts every attempt, not only rejections. Each relaxation cuts the limit
            // by 10% (3.5°, 3.15°, 2.84°…). Resetting attempt replays the same seeded directions
            // against the looser limit.
            if (attempt > 400 * brightCount) {
                // Crowded sky: relax the separation rather than loop forever.
                separation *= 0.9;
                minDot = Math.cos(separation);
                attempt = 0;
            }
            double[] dir = sampleSphere(seed, attempt);
            // Favour the band, but keep a floor so stars still appear off-plane.
            double accept = 0.55 + 0.45 * band.density(dir[0], dir[1], dir[2]);
            // With density 0, 55% of samples pass; with density 1, all of them do.
            if (Noise.hash01(Noise.derive(seed, 5L), attempt, 3) > accept) {
                continue;
            }
            boolean tooClose = false;
            for (int i = 0; i < placed; i++) {
                if (dirX[i] * dir[0] + dirY[i] * dir[1] + dirZ[i] * dir[2] > minDot) {
                    tooClose = true;
                    break;
                }
            }
            if (tooClose) {
                continue;
            }
            double u = Noise.hash01(Noise.derive(seed, 7L), attempt, 11);
            // Brightness skews toward the faint end.
            float mag = (float) (0.55 + 0.45 * Math.pow(u, 2.2));
            dirX[placed] = dir[0];
            dirY[placed] = dir[1];
            dirZ[placed] = dir[2];
            magnitude[placed] = mag;
            colourIndex[placed] = (byte) SkyPalette.starColourIndex(
                    Noise.hash01(Noise.derive(seed, 13L), attempt, 17));
            sizeClass[placed] = mag > 0.9 ? SIZE_BEACON : SIZE_SPARKLE;
            twinklePhase[placed] = (float) (Noise.hash01(Noise.derive(seed, 19L), attempt, 23)
                    * Math.PI * 2.0);
            twinkleRate[placed] = (float) (0.35 + Noise.hash01(Noise.derive(seed, 29L), attempt, 31) * 0.9);
            placed++;
        }
    }

    /**
     * There is no attempt cap here. With bandStrength in 0..1, accept never drops below 0.10, so
     * the loop keeps placing stars.
     */
    private void placeDust(long seed) {
        // A handful of seeded cluster cores, each with its own angular width.
        int clusters = 3 + (int) (Noise.hash01(Noise.derive(seed, 0x3L), 0, 0) * 4.0);
        double[][] clusterDirs = new double[clusters][];
        double[] clusterWidth = new double[clusters];
        for (int c = 0; c < clusters; c++) {
            // Each centre draws from its own derived seed, so the dust sample stream is not
            // shared.
            clusterDirs[c] = sampleSphere(Noise.derive(seed, 0x29L + c), 1);
            clusterWidth[c] = Math.toRadians(6.0 + Noise.hash01(Noise.derive(seed, 0x35L + c), 0, 0) * 14.0);
        }
        int total = dirX.length;
        int placed = brightCount;
        int attempt = 0;
        while (placed < total) {
            attempt++;
            double[] dir = sampleSphere(seed, attempt);
            double density = band.density(dir[0], dir[1], dir[2]);
            double clusterBoost = 0.0;
            for (int c = 0; c < clusters; c++) {
                double dot = clusterDirs[c][0] * dir[0] + clusterDirs[c][1] * dir[1]
                        + clusterDirs[c][2] * dir[2];
                // Rounding can push the dot of two unit vectors past ±1, and acos would then
                // return NaN.
                dot = Math.max(-1.0, Math.min(1.0, dot));
                // Gaussian falloff at the cluster's seeded width.
                double angle = Math.acos(dot) / clusterWidth[c];
                clusterBoost = Math.max(clusterBoost, Math.exp(-0.5 * angle * angle));
            }
            // Clusters are kept a little below the band's peak density.
            double weight = Math.max(density, clusterBoost * 0.85);
            // Band strength blends between uniform acceptance and the weighted one,
            // which keeps a 10% floor away from the band and clusters.
            double accept = (1.0 - settings.bandStrength())
                    + settings.bandStrength() * (0.10 + 0.90 * weight);
            // When bandStrength is 0, accept is 1 and dust is uniform. When it is 1, a direction
            // with weight 0 passes 10% of the time.
            if (Noise.hash01(Noise.derive(seed, 0x3BL), attempt, 0x3D) > accept) {
                continue;
            }
            double u = Noise.hash01(Noise.derive(seed, 0x43L), attempt, 0x47);
            // Range is 0.16..0.70. Only u above about 0.89 clears the 0.6 DOT cut.
            float mag = (float) (0.16 + 0.54 * Math.pow(u, 1.7));
            dirX[placed] = dir[0];
            dirY[placed] = dir[1];
            dirZ[placed] = dir[2];
            magnitude[placed] = mag;
            colourIndex[placed] = (byte) SkyPalette.starColourIndex(
                    Noise.hash01(Noise.derive(seed, 0x49L), attempt, 0x4F));
            sizeClass[placed] = mag > 0.6 ? SIZE_DOT : SIZE_DUST;
            twinklePhase[placed] = (float) (Noise.hash01(Noise.derive(seed, 0x53L), attempt, 0x59)
                    * Math.PI * 2.0);
            twinkleRate[placed] = (float) (0.45 + Noise.hash01(Noise.derive(seed, 0x61L), attempt, 0x65) * 1.2);
            placed++;
        }
    }

    /** Uniform random direction on the sphere, derived from a hash stream. */
    private static double[] sampleSphere(long seed, int n) {
        // A uniform z paired with a uniform longitude gives equal area per band, so directions are
        // uniform over the sphere.
        double z = Noise.hash01(seed, n, 1) * 2.0 - 1.0;
        double theta = Noise.hash01(seed, n, 2) * Math.PI * 2.0;
        // The clamp keeps a tiny negative value caused by rounding out of sqrt.
        double r = Math.sqrt(Math.max(0.0, 1.0 - z * z));
        return new double[]{ r * Math.cos(theta), z, r * Math.sin(theta) };
    }

    // --- Queries ------------------------------------------------------------

    public SkySettings settings() {
        return settings;
    }

    public MilkyWay band() {
        return band;
    }

    public int count() {
        return dirX.length;
    }

    public int brightCount() {
        return brightCount;
    }

    public boolean isBright(int i) {
        // This is correct only because bright stars fill the first brightCount slots.
        return i < brightCount;
    }

    public double x(int i) {
        return dirX[i];
    }

    public double y(int i) {
        return dirY[i];
    }

    public double z(int i) {
        return dirZ[i];
    }

    public float magnitude(int i) {
        return magnitude[i];
    }

    public int colourIndex(int i) {
        return colourIndex[i];
    }

    public int colour(int i) {
        return SkyPalette.STAR_COLOURS[colourIndex[i]];
    }

    public byte sizeClass(int i) {
        return sizeClass[i];
    }

    public double poleX() {
        return poleX;
    }

    public double poleY() {
        return poleY;
    }

    public double poleZ() {
        return poleZ;
    }

    /**
     * Instantaneous brightness, 0..1, with slow seeded twinkle.
     * Bright stars twinkle with a smaller amplitude than dust.
     */
    public double brightnessAt(int i, double timeSeconds) {
        double wave = Math.sin(twinklePhase[i] + timeSeconds * twinkleRate[i]);
        // Sharpen the wave toward its extremes.
        double glint = 0.5 + 0.5 * Math.copySign(Math.pow(Math.abs(wave), 0.6), wave);
        double amplitude = settings.twinkle() * (isBright(i) ? 0.4 : 0.55);
        // glint spans 0..1, so brightness ranges from magnitude × (1 − amplitude) up to magnitude.
        // A bright star of 0.8 at twinkle 1 swings between 0.48 and 0.8.
        return Math.max(0.0, Math.min(1.0, magnitude[i] * (1.0 - amplitude + amplitude * glint)));
    }
}
