package dev.quaberia.horizons.skies.sky;

import java.util.List;

/**
 * Shooting stars: each meteor is a point moving along a great circle of the sky sphere, from an
 * origin point in a tangent travel direction. Meteors are keyed by seed, night and time slot, so
 * the same night always shows the same meteors.
 */
public final class Meteors {
    /** Length of one spawn slot, in seconds; each slot holds at most one meteor. */
    public static final double SLOT_SECONDS = 0.5;

    /** How long a single streak lives, in seconds. */
    public static final double MIN_DURATION = 0.35;
    public static final double MAX_DURATION = 0.8;

    /** Arc travelled across the sky, in radians — about 8–26° of sky. */
    public static final double MIN_ARC = 0.15;
    public static final double MAX_ARC = 0.45;

    /** Entry altitude range above the horizon, in radians. */
    public static final double MIN_ALTITUDE = 0.3;
    public static final double MAX_ALTITUDE = 1.3;

    /**
     * A meteor: {@code P(t) = cos(θ)·origin + sin(θ)·travel}, a unit point on the great circle
     * through the two. {@link #arcRadians()} is how far along it the meteor travels.
     */
    public record Meteor(double start, double duration, double[] origin, double[] travel, double arcRadians,
                         double brightness) {
        /** Phase in {@code [0, 1)} while alive; negative before the streak starts. */
        public double progress(double seconds) {
            return (seconds - start) / duration;
        }

        /** Writes the head's sky unit vector for the given angle into {@code out}. */
        public void pointAt(double along, double[] out) {
            double c = Math.cos(along);
            double s = Math.sin(along);
            out[0] = c * origin[0] + s * travel[0];
            out[1] = c * origin[1] + s * travel[1];
            out[2] = c * origin[2] + s * travel[2];
        }

        /** Writes the unit heading at the given angle into {@code out}. */
        public void tangentAt(double along, double[] out) {
            double c = Math.cos(along);
            double s = Math.sin(along);
            out[0] = -s * origin[0] + c * travel[0];
            out[1] = -s * origin[1] + c * travel[1];
            out[2] = -s * origin[2] + c * travel[2];
        }
    }

    private Meteors() {
    }

    /**
     * Appends the meteors in flight at {@code seconds} into {@code out}. The caller may reuse one
     * list across frames.
     */
    public static void active(long seed, long night, double perMinute, double[] radiant, double seconds,
                              List<Meteor> out) {
        if (perMinute <= 0.0) {
            return;
        }
        // A night-specific seed, so the same slot on different nights rolls differently.
        long nightSeed = Noise.derive(seed, 9000 + night);
        // Per-slot chance: 2 per minute gives 2·0.5/60 ≈ 0.017; it is capped at 1 from 120 per
        // minute.
        double chance = Math.min(1.0, perMinute * SLOT_SECONDS / 60.0);
        // A slot's meteor starts before (slot + 1)·SLOT_SECONDS and lasts at most MAX_DURATION, so
        // slots before first have all ended and slots after last have not started.
        long first = (long) Math.floor((seconds - MAX_DURATION) / SLOT_SECONDS);
        long last = (long) Math.floor(seconds / SLOT_SECONDS);
        for (long slot = first; slot <= last; slot++) {
            // Purpose 0 gates the slot; spawn uses other purposes, so the gate never changes a
            // meteor's shape.
            if (roll(nightSeed, slot, 0) >= chance) {
                continue;
            }
            Meteor m = spawn(nightSeed, slot, radiant);
            double p = m.progress(seconds);
            // progress is below 0 before the start and reaches 1 at the end.
            if (p >= 0.0 && p < 1.0) {
                out.add(m);
            }
        }
    }

    /** One slot's meteor, whether or not the gate fired. */
    static Meteor spawn(long nightSeed, long slot, double[] radiant) {
        double start = slot * SLOT_SECONDS + roll(nightSeed, slot, 1) * SLOT_SECONDS;
        double duration = MIN_DURATION + (MAX_DURATION - MIN_DURATION) * roll(nightSeed, slot, 2);
        double azimuth = roll(nightSeed, slot, 3) * Math.PI * 2.0;
        double altitude = MIN_ALTITUDE + (MAX_ALTITUDE - MIN_ALTITUDE) * roll(nightSeed, slot, 4);

        // Spherical to Cartesian with y up.
        double cosAlt = Math.cos(altitude);
        // Altitude 0.3–1.3 rad keeps the origin above the horizon and short of the zenith.
        double[] origin = {cosAlt * Math.sin(azimuth), Math.sin(altitude), -cosAlt * Math.cos(azimuth)};

        double[] travel;
        if (radiant != null) {
            // Head away from the radiant, so every shower track traces back to one point.
            travel = new double[]{origin[0] - radiant[0], origin[1] - radiant[1], origin[2] - radiant[2]};
        } else {
            double heading = roll(nightSeed, slot, 5) * Math.PI * 2.0;
            double dip = roll(nightSeed, slot, 6) * 2.0 - 1.0;
            // The y component is at most -0.2 before projection, biasing sporadic tracks downward.
            travel = new double[]{Math.cos(heading), -(Math.abs(dip) + 0.2), Math.sin(heading)};
        }
        // Degenerates when travel is nearly parallel to origin, for instance an origin at the
        // radiant.
        if (!tangent(origin, travel)) {
            // The chosen travel was parallel to origin; fall back to fixed headings.
            travel = new double[]{0, -1, 0};
            if (!tangent(origin, travel)) {
                // Reached only when origin is vertical, the one case where {0, -1, 0} degenerates.
                travel = new double[]{1, 0, 0};
                tangent(origin, travel);
            }
        }
        // Projection can still leave an upward y; negating a unit tangent keeps it unit length and
        // tangent.
        if (radiant == null && travel[1] > 0.0) {
            // Sporadic meteors always fall downward.
            travel[0] = -travel[0];
            travel[1] = -travel[1];
            travel[2] = -travel[2];
        }

        double arc = MIN_ARC + (MAX_ARC - MIN_ARC) * roll(nightSeed, slot, 7);
        double brightness = 0.5 + 0.5 * roll(nightSeed, slot, 8);
        return new Meteor(start, duration, origin, travel, arc, brightness);
    }

    /** Projects {@code v} onto the tangent plane at {@code origin} and normalises; false if it degenerates. */
    static boolean tangent(double[] origin, double[] v) {
        // Assumes origin is a unit vector; v is modified in place even when false is returned.
        double dot = origin[0] * v[0] + origin[1] * v[1] + origin[2] * v[2];
        v[0] -= dot * origin[0];
        v[1] -= dot * origin[1];
        v[2] -= dot * origin[2];
        double len = Math.sqrt(v[0] * v[0] + v[1] * v[1] + v[2] * v[2]);
        if (len < 1.0e-6) {
            return false;
        }
        v[0] /= len;
        v[1] /= len;
        v[2] /= len;
        return true;
    }

    /** A uniform draw on {@code [0, 1)}, keyed by slot and purpose. */
    private static double roll(long nightSeed, long slot, int purpose) {
        // The slot's 64 bits are split into two ints so slots far apart do not share lattice
        // points.
        return Noise.hash01(Noise.derive(nightSeed, purpose), (int) slot, (int) (slot >>> 32));
    }
}
