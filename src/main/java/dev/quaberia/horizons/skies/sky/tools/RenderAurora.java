/*
 * Renders aurora preview PNGs from one seeded Aurora. Each frame starts from a dark gradient
 * background. paintAurora then adds every curtain's light into it for a given time, activity and
 * latitude, and SkyPreview writes the result. A final image adds meteors from the first night that
 * NightEvents reports as a shower night, each drawn as a fading trail over the aurora. Both
 * painters share one pixel mapping: azimuth ±AZ_HALF across the width and altitude 0..ALT_MAX up
 * the height.
 */
package dev.quaberia.horizons.skies.sky.tools;

import dev.quaberia.horizons.skies.sky.Aurora;
import dev.quaberia.horizons.skies.sky.Meteors;
import dev.quaberia.horizons.skies.sky.NightEvents;
import dev.quaberia.horizons.skies.sky.SkyPalette;
import dev.quaberia.horizons.skies.sky.SkyPreview;

import java.io.IOException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * CLI: render the aurora curtains — several seeded frames at different times,
 * activities and latitudes, plus one shower night with its meteors stacked in.
 * Output into ./skies.
 */
public final class RenderAurora {

    private static final int WIDTH = 1024;
    private static final int HEIGHT = 480;
    /** ±80° of azimuth across the width; 0–80° of altitude up the height. */
    private static final double AZ_HALF = Math.toRadians(80);
    private static final double ALT_MAX = Math.toRadians(80);

    private RenderAurora() {
    }

    public static void main(String[] args) throws IOException {
        // The seed is the first argument, or 42 when none is given; a non-numeric argument makes
        // Long.parseLong throw NumberFormatException.
        long seed = args.length > 0 ? Long.parseLong(args[0]) : 42L;
        Path out = Path.of("skies");

        // One Aurora serves every frame, and only time, activity and latitude change. Frames 0 and
        // 1 show the same curtains 37 seconds apart, and frame 2 differs from frame 0 only in
        // latitude and time.
        Aurora aurora = Aurora.generate(seed);
        // Each frame: seconds, activity, latitude.
        double[][] frames = {
                {0, 0.9, 70},
                {37, 0.9, 70},
                {120, 0.9, 52},
                {5, 0.3, 70},
        };
        for (int i = 0; i < frames.length; i++) {
            // Each frame needs a new backdrop because paintAurora adds light to the canvas in
            // place, so a reused canvas would accumulate earlier frames.
            int[] canvas = background();
            paintAurora(canvas, aurora, frames[i][0], frames[i][1], frames[i][2]);
            SkyPreview.writePng(canvas, WIDTH, HEIGHT,
                    out.resolve("aurora-" + seed + "-" + i + ".png"));
        }

        // Shower night: aurora plus meteors, stacked over ninety seconds of night.
        int[] shower = background();
        paintAurora(shower, aurora, 60, 0.9, 70);
        NightEvents events = NightEvents.defaults(seed);
        // Nights are scanned upward from 0 until the first shower night, and that night's index is
        // printed in the summary.
        long night = 0;
        while (!events.isShowerNight(night)) {
            night++;
        }
        List<Meteors.Meteor> meteors = new ArrayList<>();
        // Meteors.active is sampled every 0.25 s across 90 s, 360 calls in all, and every call
        // appends into the same list.
        for (double t = 0; t < 90; t += 0.25) {
            Meteors.active(seed, night, 40, events.radiant(night), t, meteors);
        }
        for (Meteors.Meteor m : meteors) {
            // Every meteor is drawn at 75% of its arc, as one frozen pose rather than an
            // animation.
            paintMeteor(shower, m, 0.75);
        }
        SkyPreview.writePng(shower, WIDTH, HEIGHT,
                out.resolve("aurora-" + seed + "-shower.png"));
        // "3 curtains" matches Aurora.CURTAINS, the bound of the k loop in paintAurora.
        System.out.println("aurora: 3 curtains, shower night " + night + " with "
                + meteors.size() + " meteors stacked; wrote " + (frames.length + 1)
                + " frames to " + out.toAbsolutePath());
    }

    /** A dark night-sky gradient backdrop. */
    private static int[] background() {
        int[] canvas = new int[WIDTH * HEIGHT];
        for (int y = 0; y < HEIGHT; y++) {
            // The blend weight runs from 1.0 on the top row (y = 0) down to 1/HEIGHT on the bottom
            // row, giving one flat colour per row.
            int row = SkyPalette.mix(SkyPalette.NIGHT, 0x10142c,
                    1.0 - (double) y / HEIGHT);
            for (int x = 0; x < WIDTH; x++) {
                canvas[y * WIDTH + x] = 0xff000000 | row;
            }
        }
        return canvas;
    }

    private static void paintAurora(int[] canvas, Aurora aurora, double seconds,
            double activity, double latitude) {
        double intensity = activity * Aurora.latitudeFactor(latitude);
        // The lift is added to both the base and top altitudes, so latitude moves a curtain
        // without changing its height.
        double lift = Aurora.altitudeLift(latitude);
        double[] az = new double[Aurora.COLUMNS];
        double[] base = new double[Aurora.COLUMNS];
        double[] top = new double[Aurora.COLUMNS];
        double[] ray = new double[Aurora.COLUMNS];
        // For each curtain, all columns are sampled once at this time, so the pixel loops only
        // read the arrays.
        for (int k = 0; k < Aurora.CURTAINS; k++) {
            for (int j = 0; j < Aurora.COLUMNS; j++) {
                az[j] = aurora.azimuth(k, j, seconds);
                base[j] = aurora.baseAltitude(k, j, seconds) + lift;
                top[j] = aurora.topAltitude(k, j, seconds) + lift;
                ray[j] = aurora.rayBrightness(k, j, seconds);
            }
            for (int x = 0; x < WIDTH; x++) {
                // The column maps linearly to azimuth: x = 0 gives −80°, x = 512 gives 0°, and x =
                // 1023 gives just under +80°.
                double a = ((double) x / WIDTH * 2 - 1) * AZ_HALF;
                // Find the curtain segment spanning this azimuth.
                for (int j = 0; j + 1 < Aurora.COLUMNS; j++) {
                    double a0 = az[j], a1 = az[j + 1];
                    // Testing against the min and max handles columns in either azimuth order. The
                    // half-open interval puts a shared endpoint in only one segment, and when a0
                    // equals a1 the range is empty, so the division below never sees zero.
                    if (a < Math.min(a0, a1) || a >= Math.max(a0, a1)) {
                        continue;
                    }
                    double u = (a - a0) / (a1 - a0);
                    double b = base[j] + (base[j + 1] - base[j]) * u;
                    double t = top[j] + (top[j + 1] - top[j]) * u;
                    double bright = ray[j] + (ray[j + 1] - ray[j]) * u;
                    for (int y = 0; y < HEIGHT; y++) {
                        // y = 0 maps to 80° of altitude, and the bottom row maps to just above 0°.
                        double alt = (1 - (double) y / HEIGHT) * ALT_MAX;
                        if (alt < b || alt >= t) {
                            continue;
                        }
                        // f places the altitude among ROWS bands between base and top; for
                        // example, a pixel halfway up gives ROWS/2.
                        double f = (alt - b) / (t - b) * Aurora.ROWS;
                        int r0 = (int) Math.floor(f);
                        // f stays below ROWS, so r0 is at most ROWS − 1 and r1 at most ROWS;
                        // rowColour and rowAlpha are therefore called with indices 0..ROWS.
                        int r1 = Math.min(Aurora.ROWS, r0 + 1);
                        double w = f - r0;
                        int colour = SkyPalette.mix(Aurora.rowColour(r0),
                                Aurora.rowColour(r1), w);
                        double alpha = Aurora.rowAlpha(r0) * (1 - w) + Aurora.rowAlpha(r1) * w;
                        int at = y * WIDTH + x;
                        canvas[at] = 0xff000000 | SkyPalette.addLight(
                                canvas[at] & 0xffffff, colour, alpha * bright * intensity);
                    }
                    // Only the first segment that spans the azimuth is painted, so each pixel
                    // column gets at most one segment per curtain.
                    break;
                }
            }
        }
    }

    private static void paintMeteor(int[] canvas, Meteors.Meteor m, double progress) {
        double head = progress * m.arcRadians();
        // The tail is at most 60% of the arc and never longer than the head, so the trail never
        // reaches back before the arc's start.
        double tail = Math.min(head, m.arcRadians() * 0.6);
        double[] p = new double[3];
        int steps = 48;
        for (int i = 0; i <= steps; i++) {
            // Sample i = 0 is the head, and i = 48 is head − tail, giving 49 points.
            double along = head - tail * i / steps;
            m.pointAt(along, p);
            // Clamping guards asin against rounding just past ±1. Azimuth is measured from −z, so
            // a point straight along −z lands at the image centre.
            double alt = Math.asin(Math.max(-1, Math.min(1, p[1])));
            double az = Math.atan2(p[0], -p[2]);
            if (alt < 0 || alt > ALT_MAX || Math.abs(az) > AZ_HALF) {
                continue;
            }
            // These are the inverses of paintAurora's mappings: az = 0 gives x = 512, and alt =
            // ALT_MAX gives y = 0.
            int x = (int) ((az / AZ_HALF + 1) * 0.5 * WIDTH);
            int y = (int) ((1 - alt / ALT_MAX) * HEIGHT);
            // The fade runs from 1 at the head down to 0 at the tail's far end.
            double fade = 1 - (double) i / steps;
            int colour = i == 0 ? 0xf4ffff : 0x7fe8ff;
            for (int dy = -1; dy <= 1; dy++) {
                for (int dx = -1; dx <= 1; dx++) {
                    int px = x + dx, py = y + dy;
                    if (px < 0 || py < 0 || px >= WIDTH || py >= HEIGHT) {
                        continue;
                    }
                    // Each point is a 3×3 splat, with the centre at full strength and its eight
                    // neighbours at 35%.
                    double amount = (dx == 0 && dy == 0 ? 1.0 : 0.35) * fade
                            * m.brightness();
                    int at = py * WIDTH + px;
                    canvas[at] = 0xff000000 | SkyPalette.addLight(
                            canvas[at] & 0xffffff, colour, amount);
                }
            }
        }
    }
}
