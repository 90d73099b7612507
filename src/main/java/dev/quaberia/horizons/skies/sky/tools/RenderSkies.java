/*
 * For each seed, builds a StarField from SkySettings and derives constellations from it. It then
 * renders equirectangular and dome previews with constellation members marked, and writes each
 * preview both plain and with figure lines: four PNGs per seed. Timings for generation and figure
 * building are printed with a star summary and the list of constellations.
 */
package dev.quaberia.horizons.skies.sky.tools;

import dev.quaberia.horizons.skies.sky.Constellation;
import dev.quaberia.horizons.skies.sky.Constellations;
import dev.quaberia.horizons.skies.sky.SkyPreview;
import dev.quaberia.horizons.skies.sky.SkySettings;
import dev.quaberia.horizons.skies.sky.StarField;

import java.io.IOException;
import java.nio.file.Path;
import java.util.List;

/**
 * CLI: render seeded stellar skies to PNG for iteration, as equirectangular sphere
 * plots and dome plots. Writes a plain and a figure-annotated pair per seed and
 * projection into ./skies.
 */
public final class RenderSkies {

    private static final long[] DEFAULT_SEEDS = {7, 42, 1337, 2026, 9001};

    /** Preview image sizes. */
    private static final int EQUIRECT_WIDTH = 1024;
    private static final int EQUIRECT_HEIGHT = 512;
    private static final int DOME_SIZE = 640;

    private RenderSkies() {
    }

    public static void main(String[] args) throws IOException {
        long[] seeds = DEFAULT_SEEDS;
        // Any arguments replace the default list entirely, and each one must parse as a long or
        // the run stops with NumberFormatException.
        if (args.length > 0) {
            seeds = new long[args.length];
            for (int i = 0; i < args.length; i++) {
                seeds[i] = Long.parseLong(args[i]);
            }
        }
        Path out = Path.of("skies");
        for (long worldSeed : seeds) {
            // Three timestamps split the run into phases: field generation, figure building, and
            // everything after, which includes rendering and writing the PNGs.
            long start = System.nanoTime();
            SkySettings settings = SkySettings.of(worldSeed);
            StarField field = StarField.generate(settings);
            long generated = System.nanoTime();
            List<Constellation> figures = Constellations.build(field);
            long built = System.nanoTime();
            // One member mask per seed, shared by both projections.
            boolean[] members = Constellations.memberMask(field, figures);
            int[] sphere = SkyPreview.equirectangular(field, EQUIRECT_WIDTH, EQUIRECT_HEIGHT, members);
            int[] dome = SkyPreview.dome(field, DOME_SIZE, members);
            SkyPreview.writePng(sphere, EQUIRECT_WIDTH, EQUIRECT_HEIGHT,
                    out.resolve("seed-" + worldSeed + "-sphere.png"));
            SkyPreview.writePng(dome, DOME_SIZE, DOME_SIZE,
                    out.resolve("seed-" + worldSeed + "-dome.png"));
            SkyPreview.writePng(
                    SkyPreview.withFigures(sphere, EQUIRECT_WIDTH, EQUIRECT_HEIGHT, field, figures,
                            SkyPreview.sphereProjection(EQUIRECT_WIDTH, EQUIRECT_HEIGHT), EQUIRECT_WIDTH),
                    EQUIRECT_WIDTH, EQUIRECT_HEIGHT,
                    out.resolve("seed-" + worldSeed + "-sphere-figures.png"));
            SkyPreview.writePng(
                    SkyPreview.withFigures(dome, DOME_SIZE, DOME_SIZE, field, figures,
                            SkyPreview.domeProjection(DOME_SIZE), 0),
                    DOME_SIZE, DOME_SIZE,
                    out.resolve("seed-" + worldSeed + "-dome-figures.png"));

            double genMs = (generated - start) / 1e6;
            double figureMs = (built - generated) / 1e6;
            // The rendered time is the total minus the two measured phases, so it includes PNG
            // writing.
            double totalMs = (System.nanoTime() - start) / 1e6;
            int visible = 0;
            for (int i = 0; i < field.count(); i++) {
                // Directions are unit vectors with +y up, so a positive y means the star is above
                // the horizon.
                if (field.y(i) > 0) {
                    visible++;
                }
            }
            // The pole's y is cos(tilt), so asin gives 90° − tilt: for example, an 18° tilt gives
            // a 72° pole altitude, and the seeded 18–52° range gives 38–72°.
            System.out.printf(
                    "seed %d: %d stars (%d bright, %d dust), %d above the horizon; "
                            + "band half-width %.1f deg, pole altitude %.1f deg; "
                            + "generated in %.0f ms, rendered in %.0f ms%n",
                    worldSeed, field.count(), field.brightCount(), field.count() - field.brightCount(),
                    visible,
                    Math.toDegrees(field.band().halfWidth()),
                    Math.toDegrees(Math.asin(field.poleY())),
                    genMs, totalMs - genMs - figureMs);
            StringBuilder names = new StringBuilder();
            for (Constellation c : figures) {
                if (names.length() > 0) {
                    names.append(", ");
                }
                names.append(c.name()).append(" (").append(c.size())
                        .append(" stars, ").append(Math.round(Math.toDegrees(c.spanRadians())))
                        .append(" deg)");
            }
            System.out.printf("  %d constellations in %.0f ms: %s%n",
                    figures.size(), figureMs, names);
        }
        // Four PNGs are written per seed, so the five default seeds give 20.
        System.out.println("wrote " + seeds.length * 4 + " PNGs to " + out.toAbsolutePath());
    }
}
