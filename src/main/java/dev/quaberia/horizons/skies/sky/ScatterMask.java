package dev.quaberia.horizons.skies.sky;

/**
 * A tileable 64x64 void-and-cluster blue-noise threshold mask in [0, 1]: comparing it against a
 * fraction keeps that fraction of texels, spread evenly rather than clumped. Built once, lazily,
 * and cached.
 *
 * <p>It is built by void-and-cluster: start with a random prototype pattern, move grains out of the
 * densest cluster into the largest void until stable, then assign ranks by removing clusters and
 * filling voids. The energy kernel is a Gaussian on a toroidal (wrapped) grid, so the mask tiles
 * seamlessly at {@link #SIZE}.
 */
public final class ScatterMask {
    /** The mask edge in texels; coordinates wrap via {@code floorMod(coord, SIZE)}. */
    public static final int SIZE = 64;

    private static final int COUNT = SIZE * SIZE;

    /** Standard deviation of the Gaussian energy kernel, in texels. */
    private static final double SIGMA = 1.9;

    // Per-texel thresholds in (0, 1), built lazily. volatile publishes the built array to every
    // reader and lets at() skip the lock once it exists.
    private static volatile float[] thresholds;

    private ScatterMask() {
    }

    /** The mask's threshold in [0, 1] at a given texel ({@code px}, {@code py}), wrapping. */
    public static double at(int px, int py) {
        // Read the volatile field once so the null check and the lookup see the same array.
        float[] t = thresholds;
        if (t == null) {
            t = build();
        }
        return t[Math.floorMod(py, SIZE) * SIZE + Math.floorMod(px, SIZE)];
    }

    /** Builds the void-and-cluster ranks once per JVM. */
    private static synchronized float[] build() {
        // Re-check under the lock: another thread may have built the mask while this one waited.
        if (thresholds != null) {
            return thresholds;
        }
        double[] kernel = kernel();
        boolean[] on = new boolean[COUNT];
        double[] energy = new double[COUNT];

        // Initial binary pattern: a pseudo-random ~10% of texels from a fixed-seed LCG.
        final int initialGrains = COUNT * 10 / 100;
        // initialGrains = 4096·10/100 = 409 grains. The fixed seed makes the mask identical on every
        // run.
        long state = 0x2545F4914F6CDD1DL;
        int placed = 0;
        while (placed < initialGrains) {
            state = state * 6364136223846793005L + 1442695040888963407L;
            // Texels already on are skipped, so exactly initialGrains distinct grains are placed.
            int i = Math.floorMod(state >>> 17, COUNT);
            if (!on[i]) {
                toggle(on, energy, kernel, i, true);
                placed++;
            }
        }

        // Relax: move grains out of the densest cluster into the largest void until stable.
        final int guard = COUNT * 4;
        // Each pass removes one grain and adds one, keeping the count at initialGrains; guard caps
        // the loop at 16384 passes if it never settles.
        for (int iter = 0; iter < guard; iter++) {
            int cluster = extreme(on, energy, true, true); // densest set grain
            toggle(on, energy, kernel, cluster, false);
            int v = extreme(on, energy, false, false); // largest void
            // The largest void is the texel just vacated, so moving the grain would not spread the
            // pattern further.
            if (v == cluster) {
                // Converged: put it back and stop.
                toggle(on, energy, kernel, cluster, true);
                break;
            }
            toggle(on, energy, kernel, v, true);
        }

        // Assign ranks. Phase 1: from the settled pattern, repeatedly remove the tightest cluster,
        // giving the removed grains ranks below the initial grain count. Phase 2: from the same
        // settled pattern, repeatedly fill the largest void, giving those texels the remaining ranks.
        int[] rank = new int[COUNT];
        // Phase 1 empties the pattern, so a copy is kept for phase 2 to start from.
        boolean[] settledOn = on.clone();
        double[] settledEnergy = energy.clone();
        for (int r = initialGrains; r > 0; r--) {
            int c = extreme(on, energy, true, true);
            toggle(on, energy, kernel, c, false);
            // The first grain removed gets rank initialGrains - 1 (408), the last gets rank 0.
            rank[c] = r - 1;
        }
        System.arraycopy(settledOn, 0, on, 0, COUNT);
        System.arraycopy(settledEnergy, 0, energy, 0, COUNT);
        for (int r = initialGrains; r < COUNT; r++) {
            int v = extreme(on, energy, false, false);
            toggle(on, energy, kernel, v, true);
            // Ranks initialGrains through COUNT - 1; together the phases give each texel exactly one
            // rank.
            rank[v] = r;
        }

        float[] t = new float[COUNT];
        for (int i = 0; i < COUNT; i++) {
            // Rank 0 maps to 0.5/4096 ≈ 0.00012 and rank 4095 to ≈ 0.99988; keeping texels with a
            // threshold below f keeps about f·4096 of them.
            t[i] = (float) ((rank[i] + 0.5) / COUNT);
        }
        thresholds = t;
        return t;
    }

    /** A toroidal Gaussian kernel over the grid, indexed by wrapped offset. */
    private static double[] kernel() {
        double[] k = new double[COUNT];
        for (int y = 0; y < SIZE; y++) {
            // Wrapped distance: offset 60 counts as 4, so the kernel tiles across the edges.
            int dy = Math.min(y, SIZE - y);
            for (int x = 0; x < SIZE; x++) {
                int dx = Math.min(x, SIZE - x);
                double dist2 = dx * dx + dy * dy;
                k[y * SIZE + x] = Math.exp(-dist2 / (2.0 * SIGMA * SIGMA));
            }
        }
        return k;
    }

    /** Flips one grain and adds ({@code set}) or subtracts its kernel splat into the energy grid. */
    private static void toggle(boolean[] on, double[] energy, double[] kernel, int at, boolean set) {
        on[at] = set;
        // at is row-major, y·SIZE + x.
        int ax = at % SIZE, ay = at / SIZE;
        double s = set ? 1.0 : -1.0;
        for (int y = 0; y < SIZE; y++) {
            int dy = Math.floorMod(y - ay, SIZE);
            int row = y * SIZE;
            int krow = dy * SIZE;
            for (int x = 0; x < SIZE; x++) {
                int dx = Math.floorMod(x - ax, SIZE);
                energy[row + x] += s * kernel[krow + dx];
            }
        }
    }

    /**
     * Among texels with {@code on == setFlag}, finds the one with the highest ({@code wantMax}) or
     * lowest energy. Returns -1 if no such texel exists.
     */
    private static int extreme(boolean[] on, double[] energy, boolean setFlag, boolean wantMax) {
        int best = -1;
        double bestE = 0.0;
        for (int i = 0; i < COUNT; i++) {
            if (on[i] != setFlag) {
                continue;
            }
            double e = energy[i];
            // best < 0 accepts the first candidate whatever bestE's starting value.
            if (best < 0 || (wantMax ? e > bestE : e < bestE)) {
                best = i;
                bestE = e;
            }
        }
        return best;
    }
}
