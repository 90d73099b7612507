/*
 * Stateless math for the sun and moon cubes. spinRadians turns elapsed seconds into an angle, and
 * rotation builds the tilted spin matrix from that angle. facing, tile and shade each take that
 * matrix together with a cube centre and half-size, to decide which faces point at the observer,
 * to split a face into quads and to light it. One rotation can be shared by every face call for a
 * cube. phaseShadow is separate and gives a signed shadow test across the moon for phases 0..7.
 */
package dev.quaberia.horizons.skies.sky;

/**
 * The geometry of the spinning sun and moon cubes.
 * <p>
 * A cube spins about its own y axis, and that axis is tilted about x by
 * {@link #TILT_RADIANS}, so the spin turns the side faces toward and away from
 * an observer at the origin. Rotations are row-major 3x3 matrices in a
 * {@code double[9]}, taking cube-local directions to sky-pose ones.
 * <p>
 * Faces are numbered +x, -x, +y, -y, +z, -z, so face {@code f ^ 1} is the
 * opposite of face {@code f}.
 */
public final class CelestialCube {

    /** Tilt of the spin axis away from the pose's y axis. */
    public static final double TILT_RADIANS = Math.toRadians(24.0);

    /** Seconds per full turn of the spin. */
    private static final double SPIN_PERIOD_SECONDS = 240.0;

    /** Face shade when the face is seen edge-on; it rises to 1 face-on. */
    private static final double SHADE_FLOOR = 0.4;

    /**
     * Per face: the outward normal, then the U axis, then the V axis. U x V points inward, so the
     * corners u0v0, u0v1, u1v1, u1v0 wind counter-clockwise seen from outside.
     */
    private static final int[][] FACES = {
            {1, 0, 0, 0, 0, 1, 0, 1, 0},
            {-1, 0, 0, 0, 0, -1, 0, 1, 0},
            {0, 1, 0, 1, 0, 0, 0, 0, 1},
            {0, -1, 0, 1, 0, 0, 0, 0, -1},
            {0, 0, 1, -1, 0, 0, 0, 1, 0},
            {0, 0, -1, 1, 0, 0, 0, 1, 0}
    };

    private CelestialCube() {
    }

    /** Spin angle after some seconds, one turn every {@link #SPIN_PERIOD_SECONDS}. */
    public static double spinRadians(double seconds) {
        // Wrapped before scaling, so a long-running world keeps full precision in the angle.
        return seconds % SPIN_PERIOD_SECONDS / SPIN_PERIOD_SECONDS * Math.PI * 2.0;
    }

    /** Spin about y, then tilt about x: the product tilt * spin, row-major. */
    public static double[] rotation(double tilt, double spin) {
        // Example with tilt 0 and spin 90 degrees: the rows are (0,0,1), (0,1,0) and (-1,0,0), so
        // local +x maps to (0,0,-1).
        double cs = Math.cos(spin), ss = Math.sin(spin);
        double ct = Math.cos(tilt), st = Math.sin(tilt);
        // Tilt 0 leaves the plain spin; spin 0 maps y to (0, cos tilt, sin tilt).
        return new double[] {
                cs, 0.0, ss,
                st * ss, ct, -st * cs,
                -ct * ss, st, ct * cs
        };
    }

    /**
     * How squarely a face turns toward the observer at the origin: the cosine between its rotated
     * outward normal and the direction from its centre to the origin. Zero or less means it
     * turns away.
     */
    public static double facing(int face, double[] rot, double half, double cx, double cy, double cz) {
        // face indexes FACES directly, so it must be 0..5.
        int[] f = FACES[face];
        // Rotates the face's outward normal into sky-pose space; rot is a product of two
        // rotations, so the normal stays unit length.
        double nx = turn(rot, 0, f), ny = turn(rot, 1, f), nz = turn(rot, 2, f);
        // From the face centre to the origin.
        double dx = -(cx + half * nx), dy = -(cy + half * ny), dz = -(cz + half * nz);
        // Only the direction to the origin is normalised, since n is already unit. Example: centre
        // (0,0,-10), half 1, normal (0,0,1) gives a face centre at z -9, so d is (0,0,9) and the
        // result is 9/9 = 1, fully facing.
        return (nx * dx + ny * dy + nz * dz) / Math.sqrt(dx * dx + dy * dy + dz * dz);
    }

    /**
     * Writes the corners of tile (i, j) of a face into {@code out} at 0, 3, 6 and 9, in the
     * order u0v0, u0v1, u1v1, u1v0. The tiles x tiles grid splits the face evenly, so its tiles
     * share edges and together cover the face.
     */
    public static void tile(int face, double[] rot, double half, double cx, double cy, double cz,
                            int i, int j, int tiles, double[] out) {
        // out must hold at least 12 doubles, and i and j run 0..tiles-1.
        int[] f = FACES[face];
        for (int k = 0; k < 4; k++) {
            // Corner k sits at u1 for k = 2, 3 and at v1 for k = 1, 2; s and r run -1..1 across
            // the face.
            double s = (i + (k >= 2 ? 1 : 0)) * 2.0 / tiles - 1.0;
            // Example with tiles 4 and tile (1, 2): corner 0 gets s = 1*2/4-1 = -0.5 and r =
            // 2*2/4-1 = 0, and corner 2 gets s = 0 and r = 0.5.
            double r = (j + (k == 1 || k == 2 ? 1 : 0)) * 2.0 / tiles - 1.0;
            // The local corner is half times (normal + s*U + r*V), a point on the face plane at
            // distance half from the cube centre.
            double lx = half * (f[0] + s * f[3] + r * f[6]);
            double ly = half * (f[1] + s * f[4] + r * f[7]);
            double lz = half * (f[2] + s * f[5] + r * f[8]);
            // Rotates the local corner by rot and moves it by the cube centre, the same transform
            // facing applies to the normal.
            out[k * 3] = cx + rot[0] * lx + rot[1] * ly + rot[2] * lz;
            out[k * 3 + 1] = cy + rot[3] * lx + rot[4] * ly + rot[5] * lz;
            out[k * 3 + 2] = cz + rot[6] * lx + rot[7] * ly + rot[8] * lz;
        }
    }

    /** Face shade 0..1: {@link #SHADE_FLOOR} edge-on, rising linearly to 1 face-on. */
    public static double shade(double facing) {
        // Clamped because facing spans -1..1. Example: facing 0.5 gives 0.4 + 0.6*0.5 = 0.7, and
        // facing -1 would give -0.2, which becomes 0.
        return Math.max(0.0, Math.min(1.0, SHADE_FLOOR + (1.0 - SHADE_FLOOR) * facing));
    }

    /**
     * Positive where the moon phase leaves position t (-1..1 across the moon) in shadow.
     * <p>
     * The terminator sweeps from +1 toward -1 in steps of 0.5: waning phases 1..3 darken from
     * the +1 edge down to 0.5, 0 and -0.5; phase 4 is all dark; waxing phases 5..7 light from
     * the +1 edge, leaving dark only below 0.5, 0 and -0.5. Phase 0 is all lit.
     */
    public static double phaseShadow(int phase, double t) {
        // Example for phase 2 and t 0.2: 0.2 - 0 is positive, so that point is dark, while t -0.3
        // gives -0.3 and stays lit; phase 0 gives t - 1, never positive on -1..1.
        if (phase == 4) return 1.0;
        if (phase < 4) return t - (1.0 - phase * 0.5);
        // Example for phase 6: (1 - 1) - t = -t, so the half below t = 0 is dark.
        return (1.0 - (phase - 4) * 0.5) - t;
    }

    /** Component {@code row} of a face's rotated outward normal. */
    private static double turn(double[] rot, int row, int[] f) {
        // The first three FACES entries form the normal, multiplied by row row of the row-major
        // matrix.
        return rot[row * 3] * f[0] + rot[row * 3 + 1] * f[1] + rot[row * 3 + 2] * f[2];
    }
}
