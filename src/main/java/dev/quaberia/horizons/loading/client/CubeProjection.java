package dev.quaberia.horizons.loading.client;

/**
 * Maps positions on the six faces of a cube onto a square equirectangular grid.
 *
 * <p>Each of the six cube faces is a {@link #FACE_SIZE} x {@link #FACE_SIZE} square laid out side by
 * side on a single atlas; {@link #lookup()} gives, for every atlas pixel, the grid cell it shows.
 */
public final class CubeProjection {
    /** Side length, in atlas cells, of each cube face. */
    public static final int FACE_SIZE = 512;
    /** Number of cube faces laid out on the atlas. */
    public static final int FACE_COUNT = 6;
    /** Atlas width: the six faces side by side. */
    public static final int ATLAS_WIDTH = FACE_SIZE * FACE_COUNT;
    /** Atlas height. */
    public static final int ATLAS_HEIGHT = FACE_SIZE;

    // Unit-cube corners.
    private static final float[][] CORNERS = {
        {-1, -1, -1}, {1, -1, -1}, {1, -1, 1}, {-1, -1, 1},
        {-1, 1, -1}, {1, 1, -1}, {1, 1, 1}, {-1, 1, 1}
    };

    /** The four corner vertices each face spans, ordered so that (0,0) maps to the first corner,
     *  (1,0) to the second, (1,1) to the third and (0,1) to the fourth. */
    public static final int[][] FACE_CORNERS = {
        {2, 3, 7, 6},
        {1, 2, 6, 5},
        {0, 1, 5, 4},
        {3, 0, 4, 7},
        {4, 5, 6, 7},
        {3, 2, 1, 0}
    };

    // Longitude shift applied before grid columns are assigned.
    private static final double SEAM_OFFSET = Math.PI / 4;

    /** Lazily-built atlas-index -> cell-index lookup. */
    private static int[] lookup;

    private CubeProjection() {
    }

    /** Returns (building once) the full atlas lookup table of cell indices. */
    public static synchronized int[] lookup() {
        // The table is built once under the class lock, and every caller gets the same array back.
        if (lookup == null) {
            int[] table = new int[ATLAS_WIDTH * ATLAS_HEIGHT];
            for (int face = 0; face < FACE_COUNT; face++) {
                for (int ly = 0; ly < FACE_SIZE; ly++) {
                    float v = (ly + 0.5F) / FACE_SIZE;
                    for (int lx = 0; lx < FACE_SIZE; lx++) {
                        // The half-cell offset samples the pixel centre, so u stays inside (0, 1)
                        // and never lands exactly on a face edge.
                        float u = (lx + 0.5F) / FACE_SIZE;
                        // Faces sit side by side along each atlas row, so a row is 3072 cells
                        // wide. For example face 2, ly 1, lx 0 lands at 1 * 3072 + 1024 = 4096.
                        table[ly * ATLAS_WIDTH + face * FACE_SIZE + lx] = cellIndex(face, u, v);
                    }
                }
            }
            lookup = table;
        }
        return lookup;
    }

    /**
     * The equirectangular cell index of the face-UV position {@code (u, v)} on {@code face}:
     * longitude across the columns, latitude down the rows with the north pole at row 0.
     */
    public static int cellIndex(int face, float u, float v) {
        double[] p = pointOn(face, u, v);
        // Cube-surface points are not unit length (r runs from 1 to about 1.73), so latitude is
        // taken from the normalised y.
        double r = Math.sqrt(p[0] * p[0] + p[1] * p[1] + p[2] * p[2]);
        double latitude = Math.asin(p[1] / r);
        double longitude = Math.atan2(p[0], p[2]) + SEAM_OFFSET;
        double fractionalColumn = longitude / (2 * Math.PI) + 0.5;
        // This wraps the shifted longitude back into [0, 1). For example a longitude of 5π/4 gives
        // 1.125, which becomes 0.125.
        fractionalColumn -= Math.floor(fractionalColumn);
        int col = clamp((int) (fractionalColumn * FACE_SIZE), 0, FACE_SIZE - 1);
        // The south pole gives exactly 512 here, so the clamp keeps it in the last row.
        int row = clamp((int) ((0.5 - latitude / Math.PI) * FACE_SIZE), 0, FACE_SIZE - 1);
        return row * FACE_SIZE + col;
    }

    /** The grid position {@code {x, y}} of the same {@code (u, v)} position. */
    public static int[] cell(int face, float u, float v) {
        int index = cellIndex(face, u, v);
        return new int[] {index % FACE_SIZE, index / FACE_SIZE};
    }

    /**
     * The face and UV the direction at the centre of a grid cell points to.
     *
     * @return {@code {face, u, v}}, or {@code null} if the cell is outside the grid or no face is hit
     */
    public static float[] faceOf(int cellX, int cellY) {
        if (cellX < 0 || cellY < 0 || cellX >= FACE_SIZE || cellY >= FACE_SIZE) {
            return null;
        }
        // This is the inverse of cellIndex at the cell centre: the seam offset is taken off here
        // where cellIndex adds it.
        double latitude = (0.5 - (cellY + 0.5) / FACE_SIZE) * Math.PI;
        double longitude = ((cellX + 0.5) / FACE_SIZE - 0.5) * 2 * Math.PI - SEAM_OFFSET;
        double cosLat = Math.cos(latitude);
        // With x = sin and z = cos, the longitude matches atan2(x, z) in cellIndex.
        double dx = cosLat * Math.sin(longitude);
        double dy = Math.sin(latitude);
        double dz = cosLat * Math.cos(longitude);
        // On an edge shared by two faces, the lower-numbered face wins.
        for (int face = 0; face < FACE_COUNT; face++) {
            float[] uv = faceUv(face, dx, dy, dz);
            if (uv != null) {
                return new float[] {face, uv[0], uv[1]};
            }
        }
        return null;
    }

    /** The cube-surface position at face UV {@code (u, v)}. */
    static double[] pointOn(int face, float u, float v) {
        int[] c = FACE_CORNERS[face];
        float[] p00 = CORNERS[c[0]];
        float[] p10 = CORNERS[c[1]];
        float[] p11 = CORNERS[c[2]];
        float[] p01 = CORNERS[c[3]];
        double[] out = new double[3];
        for (int i = 0; i < 3; i++) {
            // This interpolates bilinearly between the four corners, so (0,0) gives the first
            // corner and (1,1) the third.
            out[i] = (1 - v) * ((1 - u) * p00[i] + u * p10[i]) + v * ((1 - u) * p01[i] + u * p11[i]);
        }
        return out;
    }

    /** Intersects a direction with a face, returning the face UV or null if the ray misses the square. */
    private static float[] faceUv(int face, double dx, double dy, double dz) {
        int[] c = FACE_CORNERS[face];
        float[] p00 = CORNERS[c[0]];
        float[] p10 = CORNERS[c[1]];
        float[] p01 = CORNERS[c[3]];
        // On this unit cube a face centre is also its outward unit normal. For example face 4 has
        // centre (0, 1, 0).
        double nx = (p00[0] + p10[0] + CORNERS[c[2]][0] + p01[0]) / 4.0;
        double ny = (p00[1] + p10[1] + CORNERS[c[2]][1] + p01[1]) / 4.0;
        double nz = (p00[2] + p10[2] + CORNERS[c[2]][2] + p01[2]) / 4.0;
        double t = dx * nx + dy * ny + dz * nz;
        // A direction parallel to the face, or pointing away from it, cannot hit it.
        if (t <= 1e-9) {
            return null;
        }
        // The face plane lies at distance 1 along the normal, so scaling by 1/t puts the direction
        // on that plane.
        double hx = dx / t;
        double hy = dy / t;
        double hz = dz / t;

        // Project the hit point onto the face edges: P = P00 + u(P10-P00) + v(P01-P00).
        double ux = p10[0] - p00[0];
        double uy = p10[1] - p00[1];
        double uz = p10[2] - p00[2];
        double vx = p01[0] - p00[0];
        double vy = p01[1] - p00[1];
        double vz = p01[2] - p00[2];
        double ex = hx - p00[0];
        double ey = hy - p00[1];
        double ez = hz - p00[2];
        // Face edges are at right angles, so each edge projection gives u or v on its own. Each
        // edge is 2 long, so the divisor is 4.
        double u = (ex * ux + ey * uy + ez * uz) / (ux * ux + uy * uy + uz * uz);
        double v = (ex * vx + ey * vy + ez * vz) / (vx * vx + vy * vy + vz * vz);
        double eps = 1e-6;
        // The tolerance keeps hits that rounding pushes just past a shared edge. Those hits are
        // then clamped into [0, 1].
        if (u < -eps || u > 1 + eps || v < -eps || v > 1 + eps) {
            return null;
        }
        return new float[] {(float) Math.max(0, Math.min(1, u)), (float) Math.max(0, Math.min(1, v))};
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }
}
