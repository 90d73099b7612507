package dev.quaberia.horizons.skies.sky;

/**
 * The Milky Way: a faint, wide glow along a great circle across the sky sphere, with a dark lane
 * and noise-driven clumps and filaments. The band's orientation, width and lane are derived from
 * the seed, so every world has its own.
 *
 * <p>The band is described by the great circle's pole and two perpendicular in-plane axes, so it
 * costs one dot product and one {@code atan2} to locate any direction on it.
 */
public final class MilkyWay {
    /** Unit pole of the galactic plane and two perpendicular axes {@code u} and {@code v} in the plane. */
    private final double nx, ny, nz, ux, uy, uz, vx, vy, vz;

    private final long seed;

    /** Angular half-width of the band, in radians. */
    private final double halfWidth;

    /** Offset of the dark lane across the band and its angular half-width. */
    private final double laneOffset, laneHalfWidth;

    /**
     * The pole must be nonzero; it is normalised here, so callers may pass any length.
     */
    MilkyWay(long seed, double nx, double ny, double nz, double halfWidth, double laneOffset, double laneHalfWidth) {
        double len = Math.sqrt(nx * nx + ny * ny + nz * nz);
        this.nx = nx / len;
        this.ny = ny / len;
        this.nz = nz / len;
        this.seed = seed;
        this.halfWidth = halfWidth;
        this.laneOffset = laneOffset;
        this.laneHalfWidth = laneHalfWidth;
        // The cross product with the axis we are least aligned with never degenerates.
        double ax = 0, ay = 0, az = 0;
        double absX = Math.abs(this.nx), absY = Math.abs(this.ny), absZ = Math.abs(this.nz);
        // Pick the axis of the smallest pole component. That component is at most 1/√3, so |n ×
        // axis| ≥ √(2/3) ≈ 0.82.
        if (absX <= absY && absX <= absZ) {
            ax = 1;
        } else if (absY <= absZ) {
            ay = 1;
        } else {
            az = 1;
        }
        double cx = this.ny * az - this.nz * ay;
        double cy = this.nz * ax - this.nx * az;
        double cz = this.nx * ay - this.ny * ax;
        double clen = Math.sqrt(cx * cx + cy * cy + cz * cz);
        this.ux = cx / clen;
        this.uy = cy / clen;
        this.uz = cz / clen;
        // n and u are orthonormal, so v = n × u is already unit length.
        this.vx = this.ny * this.uz - this.nz * this.uy;
        this.vy = this.nz * this.ux - this.nx * this.uz;
        this.vz = this.nx * this.uy - this.ny * this.ux;
    }

    /**
     * The band for a seed: a pole uniform on the sphere, a half-width of 13–22°, and a dark lane
     * offset by up to 4° from the centre line.
     */
    public static MilkyWay forSeed(long seed) {
        long s = Noise.derive(seed, 101);
        // A uniform y in [-1, 1) with a uniform angle gives a pole uniform on the sphere; the max
        // guards sqrt against rounding.
        double u = Noise.hash01(s, 1, 0) * 2.0 - 1.0;
        double theta = Noise.hash01(s, 2, 0) * Math.PI * 2.0;
        double r = Math.sqrt(Math.max(0.0, 1.0 - u * u));
        double halfWidth = Math.toRadians(13.0 + Noise.hash01(s, 3, 0) * 9.0);
        double laneOffset = Math.toRadians(-4.0 + Noise.hash01(s, 4, 0) * 8.0);
        // Lane half-width is 18–32% of the band's: 3.6–6.4° for a 20° band.
        double laneHalfWidth = halfWidth * (0.18 + Noise.hash01(s, 5, 0) * 0.14);
        // A second salt keeps the band's noise independent of the geometry rolls above.
        return new MilkyWay(Noise.derive(seed, 102), r * Math.cos(theta), u, r * Math.sin(theta),
                halfWidth, laneOffset, laneHalfWidth);
    }

    /** Signed angular distance from the galactic plane; {@code 0} on it, {@code +pi/2} at its pole. */
    public double angleFromPlane(double x, double y, double z) {
        double dot = nx * x + ny * y + nz * z;
        // Clamped so rounding in a unit input cannot push asin past ±1 and yield NaN.
        return Math.asin(Math.max(-1.0, Math.min(1.0, dot)));
    }

    /** Angle around the plane, measured from the {@code u} axis toward {@code v}. */
    public double angleAlongPlane(double x, double y, double z) {
        return Math.atan2(vx * x + vy * y + vz * z, ux * x + uy * y + uz * z);
    }

    public double normalX() {
        return nx;
    }

    public double normalY() {
        return ny;
    }

    public double normalZ() {
        return nz;
    }

    /** The band's angular half-width. */
    public double halfWidth() {
        return halfWidth;
    }

    /**
     * Band brightness in {@code [0, 1]} at a direction: Gaussian across the plane, modulated along
     * it by noise and darkened by a meandering dust lane.
     */
    public double density(double x, double y, double z) {
        double across = angleFromPlane(x, y, z);
        double along = angleAlongPlane(x, y, z);
        double t = (along + Math.PI) / (Math.PI * 2.0);
        // Noise along the band is sampled on the unit circle (cos, sin), so it joins up where
        // atan2 wraps from π to -π.
        double cosAlong = Math.cos(along);
        double sinAlong = Math.sin(along);

        // The band's width swells and narrows along its length.
        double breathe = 0.70 + 0.22 * (Noise.fbm(seed, cosAlong, sinAlong, 3.0, 3) * 0.5 + 0.5);
        // Broad brightness variation along the band, never below a floor.
        double brightNoise = 0.5 + 0.5 * Noise.fbm(Noise.derive(seed, 7L), cosAlong, sinAlong, 4.0, 3) * 1.45;
        // The band keeps at least 42% of its brightness.
        double bright = 0.42 + 0.58 * Math.max(0.0, Math.min(1.0, brightNoise));
        // breathe is 0.70–0.92, so the effective width is 70–92% of halfWidth; at across = width
        // the core is exp(-0.5) ≈ 0.61.
        double width = halfWidth * breathe;
        // Gaussian falloff across the band, broken up by coarse clumps and fine filaments. Over
        // the last tenth of t their noise fades into its value at t - 1, so it joins up where t
        // wraps from 1 to 0.
        double core = Math.exp(-(across * across) / (2.0 * width * width));
        double seam = Math.max(0.0, (t - 0.9) * 10.0);
        double clump = 0.78 + 0.22 * ((Noise.fbm(Noise.derive(seed, 9L), t * 5.0, across * 9.0, 4.0, 3) * (1.0 - seam)
                + Noise.fbm(Noise.derive(seed, 9L), (t - 1.0) * 5.0, across * 9.0, 4.0, 3) * seam) * 0.5 + 0.5);
        double fine = Noise.fbm(Noise.derive(seed, 11L), t * 44.0, across * 14.0, 4.0, 3) * (1.0 - seam)
                + Noise.fbm(Noise.derive(seed, 11L), (t - 1.0) * 44.0, across * 14.0, 4.0, 3) * seam;
        double filament = 0.62 + 0.55 * (1.0 - Math.abs(fine));
        // The dark lane, offset from the centre line and meandering with the noise.
        double wander = laneHalfWidth * 0.9 * Noise.fbm(Noise.derive(seed, 13L), cosAlong, sinAlong, 6.0, 2);
        // How strongly the lane obscures, varying along the band.
        double patch = Math.max(0.0, Math.min(1.0, 0.45 + 0.75
                * (Noise.fbm(Noise.derive(seed, 15L), cosAlong, sinAlong, 9.0, 3) * 0.5 + 0.5)));
        // Distance from the lane centre, in lane half-widths.
        double laneDistance = (across - laneOffset - wander) / laneHalfWidth;
        // At the lane centre brightness drops by 0.62·patch; with patch 1 only 38% remains.
        double lane = 1.0 - 0.62 * patch * Math.exp(-0.5 * laneDistance * laneDistance);
        // Clamped because filament alone can reach 1.17.
        return Math.max(0.0, Math.min(1.0, core * bright * clump * filament * lane));
    }
}
