package dev.quaberia.horizons.skies.sky;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.imageio.ImageIO;

/**
 * Renders the procedural sky to {@code int[]} 0xRRGGBB pixels for previews.
 *
 * <p>All paths work from {@link StarField} and its Milky Way band, so nothing
 * here knows about Minecraft. The dome path uses its own equidistant
 * projection.
 */
public final class SkyPreview {
    private SkyPreview() {}

    /** Colour outside the dome's circle. */
    private static final int VOID_COLOUR = 0x00000000;

    /** Distinct haze levels per band stage. */
    private static final int HAZE_LEVELS = 12;

// --- equirectangular --------------------------------------------------------

    /** Render the whole sky as an unwrapped strip (azimuth horizontal, elevation vertical). */
    public static int[] equirectangular(StarField field, int width, int height) {
        return equirectangular(field, width, height, null);
    }

    /** As {@link #equirectangular(StarField, int, int)}, with a per-star figure-emphasis mask. */
    public static int[] equirectangular(StarField field, int width, int height, boolean[] emphasised) {
        int[] canvas = new int[width * height];

        for (int py = 0; py < height; py++) {
            // Elevation +90 at the top row, -90 at the bottom.
            double altitude = (0.5 - (py + 0.5) / height) * Math.PI;
            double cosAlt = Math.cos(altitude);
            double sinAlt = Math.sin(altitude);

            for (int px = 0; px < width; px++) {
                double azimuth = (px + 0.5) / width * Math.PI * 2.0;
                double x = cosAlt * Math.cos(azimuth);
                double y = sinAlt;
                double z = cosAlt * Math.sin(azimuth);
                canvas[py * width + px] = haze(field, x, y, z, px, py);
            }
        }

        // Stars are stamped after the haze, so addLight brightens the haze beneath them.
        for (int i = 0; i < field.count(); i++) {
            double azimuth = Math.atan2(field.z(i), field.x(i));
            // atan2 returns (-pi, pi]. Shifting into [0, 2pi) matches the column azimuths above.
            if (azimuth < 0) azimuth += Math.PI * 2.0;
            // Clamped into the domain of asin, which returns NaN for a y slightly beyond 1.
            double altitude = Math.asin(Math.max(-1.0, Math.min(1.0, field.y(i))));

            // Inverse of the pixel-centre mapping above, so a star lands on the pixel whose centre
            // direction is nearest.
            double px = azimuth / (Math.PI * 2.0) * width - 0.5;
            double py = (0.5 - altitude / Math.PI) * height - 0.5;

            // A non-null emphasis mask is indexed by star index and must cover field.count()
            // entries.
            drawStar(canvas, width, height, (int) Math.round(px), (int) Math.round(py),
                    field.colour(i), field.magnitude(i), field.sizeClass(i),
                    emphasised != null && emphasised[i]);
        }
        return canvas;
    }

// --- inner dome -------------------------------------------------------------

    /**
     * Render the upper hemisphere as a dome.
     *
     * <p>Equidistant azimuthal, not orthographic: centre is the zenith and the
     * rim the horizon, and the distance from the centre falls linearly with
     * elevation.
     */
    public static int[] dome(StarField field, int size) {
        return dome(field, size, null);
    }

    /** As {@link #dome(StarField, int)}, with a per-star figure-emphasis mask. */
    public static int[] dome(StarField field, int size, boolean[] emphasised) {
        int[] canvas = new int[size * size];
        double radius = size / 2.0;

        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                double dx = (px + 0.5 - radius) / radius;
                double dy = (py + 0.5 - radius) / radius;
                double r = Math.sqrt(dx * dx + dy * dy);
                if (r > 1.0) {
                    // Outside the dome's circle.
                    canvas[py * size + px] = VOID_COLOUR;
                    continue;
                }
                // r = 0 is the zenith (90 degrees) and r = 1 the horizon. For example, r = 0.5 is
                // 45 degrees.
                double altitude = (1.0 - r) * (Math.PI / 2.0);
                // The azimuth uses screen axes, with y growing downward. Stars below use the same
                // cos/sin pair, so haze and stars line up.
                double azimuth = Math.atan2(dy, dx);
                double cosAlt = Math.cos(altitude);
                canvas[py * size + px] = haze(field, cosAlt * Math.cos(azimuth),
                        Math.sin(altitude), cosAlt * Math.sin(azimuth), px, py);
            }
        }

        for (int i = 0; i < field.count(); i++) {
            double y = field.y(i);
            // Skipping these also keeps r within [0, 1] for the projection below.
            if (y <= 0.0) continue; // below the horizon is not on the dome
            double altitude = Math.asin(Math.min(1.0, y));
            double azimuth = Math.atan2(field.z(i), field.x(i));
            // Inverse of the pixel mapping used for the haze.
            double r = 1.0 - altitude / (Math.PI / 2.0);

            double px = radius + r * Math.cos(azimuth) * radius - 0.5;
            double py = radius + r * Math.sin(azimuth) * radius - 0.5;

            drawStar(canvas, size, size, (int) Math.round(px), (int) Math.round(py),
                    field.colour(i), field.magnitude(i), field.sizeClass(i),
                    emphasised != null && emphasised[i]);
        }

        // Clip the four corners again so stars spilling past the rim do not
        // break the circular silhouette.
        for (int py = 0; py < size; py++) {
            for (int px = 0; px < size; px++) {
                double dx = (px + 0.5 - radius) / radius;
                double dy = (py + 0.5 - radius) / radius;
                if (dx * dx + dy * dy > 1.0) canvas[py * size + px] = VOID_COLOUR;
            }
        }
        return canvas;
    }

// --- haze image -------------------------------------------------------------

    /** The band alone as an opaque ARGB image, with the night floor subtracted. */
    public static int[] hazeLayer(StarField field, int width, int height) {
        int[] layer = new int[width * height];
        // These equal the channels of SkyPalette.NIGHT and must change with it.
        int nr = 0x05, ng = 0x04, nb = 0x0E; // NIGHT, hoisted out of the pixel loop
        for (int py = 0; py < height; py++) {
            double altitude = (0.5 - (py + 0.5) / height) * Math.PI;
            double cosAlt = Math.cos(altitude);
            double sinAlt = Math.sin(altitude);
            for (int px = 0; px < width; px++) {
                double azimuth = (px + 0.5) / width * Math.PI * 2.0;
                int c = haze(field, cosAlt * Math.cos(azimuth), sinAlt,
                        cosAlt * Math.sin(azimuth), px, py);
                // Each channel is its distance above the night floor.
                int r = Math.max(0, ((c >> 16) & 0xFF) - nr);
                int g = Math.max(0, ((c >> 8) & 0xFF) - ng);
                int b = Math.max(0, (c & 0xFF) - nb);
                layer[py * width + px] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
        }
        return layer;
    }

// --- haze -------------------------------------------------------------------

    /** Night sky plus the Milky Way band, quantised against the scatter mask. */
    public static int haze(StarField field, double x, double y, double z, int px, int py) {
        double density = field.band().density(x, y, z); // 0..1

        // Faint structural variation along the band itself.
        long seed = Noise.derive(field.settings().seed(), 601L);
        double warm = Noise.fbm(seed, x * 1.7, z * 1.7 + y * 0.9, 2.5, 4) * 0.5 + 0.5;
        double faint = Noise.fbm(Noise.derive(seed, 3L), x * 2.3 + y * 1.1, z * 2.3, 3.5, 3) * 0.5 + 0.5;

        // Each stage is quantised on its own density, not on the summed
        // brightness.
        double edge = SkyPalette.scatterStep(Math.min(1.0, 0.30 * faint + 1.35 * density),
                px, py, HAZE_LEVELS);
        // The core stays zero until density passes 0.25. At density 1 it reaches 1.0125, which
        // step clamps to 1.
        double core = SkyPalette.scatterStep(Math.max(0.0, density - 0.25) * 1.35, px, py, HAZE_LEVELS);
        // The nebula needs warm above 0.45. It uses 6 levels, so it bands more coarsely than the
        // edge and core.
        double nebula = SkyPalette.scatterStep(density * Math.max(0.0, warm - 0.45) * 2.0, px, py, 6);

        // Order matters: each mix blends over the previous result, so the nebula covers the core
        // and the core covers the edge.
        int colour = SkyPalette.NIGHT;
        colour = SkyPalette.mix(colour, SkyPalette.BAND_EDGE, edge);
        colour = SkyPalette.mix(colour, SkyPalette.BAND_CORE, core);
        colour = SkyPalette.mix(colour, SkyPalette.NEBULA_WARM, nebula);
        return colour;
    }

// --- stars ------------------------------------------------------------------

    /**
     * Stamp one star by size class: 0 a single pixel, 1 a 2x2 dot, 2 a small
     * sparkle, 3 a sparkle with a halo.
     *
     * <p>Shared with {@link SpriteAtlas} so the sprite atlas is drawn by the
     * same stamp as these previews.
     */
    public static void drawStar(int[] canvas, int width, int height, int px, int py,
                                int colour, double brightness, byte sizeClass) {
        drawStar(canvas, width, height, px, py, colour, brightness, sizeClass, false);
    }

    public static void drawStar(int[] canvas, int width, int height, int px, int py,
                                int colour, double brightness, byte sizeClass, boolean emphasised) {
        // Emphasised stars ignore classes 0 to 2. Everything except class 3 becomes a 5-arm
        // sparkle.
        if (emphasised) {
            // Figure members never draw dimmer than the floor.
            double lifted = Math.max(FIGURE_STAR_FLOOR, brightness);
            if (sizeClass == StarField.SIZE_BEACON) {
                halo(canvas, width, height, px, py, colour, lifted, 6);
                sparkle(canvas, width, height, px, py, colour, lifted, 6, 2);
            } else {
                sparkle(canvas, width, height, px, py, colour, lifted, 5, 2);
            }
            return;
        }

        switch (sizeClass) {
            // (px, py) is the top-left pixel of the 2x2 core. Sparkle arms are symmetric around
            // that core, not around px.
            case StarField.SIZE_DUST -> add(canvas, width, height, px, py, colour, brightness);
            case StarField.SIZE_DOT -> {
                add(canvas, width, height, px, py, colour, brightness);
                add(canvas, width, height, px + 1, py, colour, brightness * 0.75);
                add(canvas, width, height, px, py + 1, colour, brightness * 0.75);
                add(canvas, width, height, px + 1, py + 1, colour, brightness * 0.45);
            }
            case StarField.SIZE_SPARKLE -> sparkle(canvas, width, height, px, py, colour, brightness, 3, 1);
            case StarField.SIZE_BEACON -> {
                halo(canvas, width, height, px, py, colour, brightness, 5);
                sparkle(canvas, width, height, px, py, colour, brightness, 6, 2);
            }
            // Unknown size classes draw a single pixel.
            default -> add(canvas, width, height, px, py, colour, brightness);
        }
    }

    /** Bright four-point cross with tapered arms and faint diagonals. */
    private static void sparkle(int[] canvas, int width, int height, int px, int py,
                                int colour, double brightness, int armLength, int diagonal) {
        add(canvas, width, height, px, py, colour, brightness);
        add(canvas, width, height, px + 1, py, colour, brightness * 0.8);
        add(canvas, width, height, px, py + 1, colour, brightness * 0.8);
        add(canvas, width, height, px + 1, py + 1, colour, brightness * 0.6);
        for (int i = 1; i <= armLength; i++) {
            // Arms never reach zero. With armLength 3, i = 1 gives 0.75^1.4, about 0.67, and i = 3
            // gives 0.25^1.4, about 0.14.
            double taper = brightness * Math.pow(1.0 - (double) i / (armLength + 1), 1.4);
            add(canvas, width, height, px - i, py, colour, taper);
            add(canvas, width, height, px + 1 + i, py, colour, taper);
            add(canvas, width, height, px, py - i, colour, taper);
            add(canvas, width, height, px, py + 1 + i, colour, taper);
        }
        for (int i = 1; i <= diagonal; i++) {
            // The diagonals fall off as 1/i. With diagonal 2 they are 0.3 and then 0.15 of
            // brightness.
            double taper = brightness * 0.3 / i;
            add(canvas, width, height, px - i, py - i, colour, taper);
            add(canvas, width, height, px + 1 + i, py - i, colour, taper);
            add(canvas, width, height, px - i, py + 1 + i, colour, taper);
            add(canvas, width, height, px + 1 + i, py + 1 + i, colour, taper);
        }
    }

    /**
     * Soft halo for beacon stars: radial falloff stepped into a few bands so
     * it reads as glow rather than a gradient.
     */
    private static void halo(int[] canvas, int width, int height, int px, int py,
                             int colour, double brightness, int radius) {
        for (int dy = -radius; dy <= radius + 1; dy++) {
            for (int dx = -radius; dx <= radius + 1; dx++) {
                double d = Math.sqrt(dx * dx + dy * dy);
                // The centre pixel is skipped and left to the sparkle stamped on top.
                if (d > radius || d < 1.0) continue;
                // With radius 5, d = 1 gives full weight and d = 4 gives 1/3. d = 5 gives 0, which
                // add discards.
                double step = Math.ceil((1.0 - d / radius) * 3.0) / 3.0; // 3 bands
                // The halo peaks at a tenth of the star's brightness.
                add(canvas, width, height, px + dx, py + dy, colour, brightness * step * 0.10);
            }
        }
    }

    private static void add(int[] canvas, int width, int height, int px, int py,
                            int colour, double amount) {
        // Off-canvas pixels are dropped rather than wrapped into the next row, so stamps clip at
        // edges.
        if (px < 0 || py < 0 || px >= width || py >= height || amount <= 0) return;
        int index = py * width + px;
        // Additive: overlapping stamps accumulate, and each channel saturates at 255.
        canvas[index] = SkyPalette.addLight(canvas[index], colour, amount);
    }

// --- projection-agnostic rendering, for the in-game overlay -----------------

    /**
     * Map a unit direction to screen coordinates.
     *
     * <p>Returns {@code false} for directions that have no screen position
     * (below the horizon on the dome).
     */
    public interface Projection {
        boolean project(double x, double y, double z, double[] screen);
    }

    /** Equirectangular projection for a preview of {@code width} x {@code height}. */
    public static Projection sphereProjection(int width, int height) {
        // The same mapping as star placement in equirectangular; the two must stay in step.
        return (x, y, z, out) -> {
            double azimuth = Math.atan2(z, x);
            if (azimuth < 0) azimuth += Math.PI * 2.0;
            double altitude = Math.asin(Math.max(-1.0, Math.min(1.0, y)));
            out[0] = azimuth / (Math.PI * 2.0) * width - 0.5;
            out[1] = (0.5 - altitude / Math.PI) * height - 0.5;
            return true;
        };
    }

    /** Equidistant azimuthal projection for a square {@code size}x{@code size} dome view. */
    public static Projection domeProjection(int size) {
        double radius = size / 2.0;
        return (x, y, z, out) -> {
            // Points at or below the horizon have no position, and out is left untouched.
            if (y <= 0.0) return false;
            double altitude = Math.asin(Math.min(1.0, y));
            double azimuth = Math.atan2(z, x);
            double r = 1.0 - altitude / (Math.PI / 2.0);
            out[0] = radius + r * Math.cos(azimuth) * radius - 0.5;
            out[1] = radius + r * Math.sin(azimuth) * radius - 0.5;
            return true;
        };
    }

    /**
     * Draw the figure overlay – faint connecting lines between member stars
     * and centred names – over an already-rendered sky frame.
     *
     * <p>Lines blend at 0.55 over the sky. Names are drawn without text
     * antialiasing, and each label is clamped so it cannot clip off screen.
     * With {@code wrapWidth > 0}, edges crossing the horizontal seam are drawn
     * on both sides of it.
     */
    public static int[] withFigures(int[] canvas, int width, int height,
                                    StarField field, List<Constellation> figures,
                                    Projection projection, int wrapWidth) {
        // Cloned, so the caller's canvas is not changed.
        int[] out = canvas.clone();
        double[] screenA = new double[2];
        double[] screenB = new double[2];

        for (Constellation c : figures) {
            for (int e = 0; e < c.edgeCount(); e++) {
                int sa = c.edgeStarA(e);
                int sb = c.edgeStarB(e);
                // An edge is dropped whole if either end fails to project.
                if (!projection.project(field.x(sa), field.y(sa), field.z(sa), screenA)
                        || !projection.project(field.x(sb), field.y(sb), field.z(sb), screenB)) {
                    continue;
                }
                int ax = (int) Math.round(screenA[0]);
                int ay = (int) Math.round(screenA[1]);
                int bx = (int) Math.round(screenB[0]);
                int by = (int) Math.round(screenB[1]);
                // Edges that wrap the equirectangular seam are split across it.
                if (wrapWidth > 0 && Math.abs(bx - ax) > wrapWidth / 2) {
                    int shift = (bx > ax) ? -wrapWidth : wrapWidth;
                    line(out, width, height, ax, ay, bx + shift, by,
                            FIGURE_LINE, 0.55);
                    line(out, width, height, ax - shift, ay, bx, by,
                            FIGURE_LINE, 0.55);
                } else {
                    line(out, width, height, ax, ay, bx, by, FIGURE_LINE, 0.55);
                }
            }
        }

        // TYPE_INT_RGB ignores the top byte of the canvas values.
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, out, 0, width);
        Graphics2D g = image.createGraphics();
        try {
            // Aliased text: labels keep exact colour bytes.
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING,
                    RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
            g.setFont(new Font(Font.SANS_SERIF, Font.PLAIN, 11));
            g.setColor(new Color(FIGURE_LABEL));
            for (Constellation c : figures) {
                if (!projection.project(c.centreX(), c.centreY(), c.centreZ(), screenA)) {
                    continue;
                }
                int textWidth = g.getFontMetrics().stringWidth(c.name());
                int x = (int) Math.round(screenA[0]) - textWidth / 2;
                // The +4 lowers the baseline so the 11-point text sits roughly centred on the
                // point.
                int y = (int) Math.round(screenA[1]) + 4;
                // A label wider than width - 4 pins to x = 2.
                x = Math.max(2, Math.min(width - textWidth - 2, x));
                // The baseline stays at least 12 so glyph tops stay on screen.
                y = Math.max(12, Math.min(height - 3, y));
                g.drawString(c.name(), x, y);
            }
        } finally {
            g.dispose();
        }

        int[] labelled = image.getRGB(0, 0, width, height, null, 0, width);
        // getRGB returns opaque alpha. Masking restores the 0xRRGGBB convention of the other
        // canvases.
        for (int i = 0; i < labelled.length; i++) labelled[i] &= 0x00FF_FFFF;
        return labelled;
    }

    /** Bresenham line blended over the canvas, clipped to its bounds. */
    private static void line(int[] canvas, int width, int height, int x0, int y0, int x1, int y1,
                             int colour, double alpha) {
        int dx = Math.abs(x1 - x0);
        int dy = -Math.abs(y1 - y0);
        int sx = x0 < x1 ? 1 : -1;
        int sy = y0 < y1 ? 1 : -1;
        int err = dx + dy;
        int x = x0;
        int y = y0;
        int guard = 0; // upper bound on plotted steps
        // Caps the walk at 100,000 plotted points.
        while (guard++ < 100_000) {
            // Endpoints may lie off canvas, as wrapped edges do. Off-canvas points are skipped,
            // but the walk continues.
            if (x >= 0 && y >= 0 && x < width && y < height) {
                int i = y * width + x;
                canvas[i] = SkyPalette.mix(canvas[i], colour, alpha);
            }
            if (x == x1 && y == y1) break;
            int e2 = 2 * err;
            // dy is stored negative, so these are the standard Bresenham error tests.
            if (e2 >= dy) {
                err += dy;
                x += sx;
            }
            if (e2 <= dx) {
                err += dx;
                y += sy;
            }
        }
    }

    /** Write a 0xRRGGBB canvas as a PNG, creating parent directories as needed. */
    public static void writePng(int[] canvas, int width, int height, Path file) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        image.setRGB(0, 0, width, height, canvas, 0, width);
        // A bare file name has no parent directory to create.
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(image, "png", file.toFile());
    }

    // --- overlay recipe ------------------------------------------------------

    /** Constellation line colour. */
    public static final int FIGURE_LINE = 0x7E90E0;

    /** Constellation label colour. */
    public static final int FIGURE_LABEL = 0x9AA8E0;

    /** Brightness floor for stars drawn as constellation figure members. */
    public static final double FIGURE_STAR_FLOOR = 0.92;
}
