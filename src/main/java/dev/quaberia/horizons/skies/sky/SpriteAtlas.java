package dev.quaberia.horizons.skies.sky;

/**
 * The star sprite atlas: one horizontal strip of square cells, one star
 * shape per cell.
 *
 * <p>Every cell is produced by {@link SkyPreview#drawStar}, so the baked
 * sprites and the previews draw the same stars.
 *
 * <p>Each texel is white and its alpha is its brightness; empty texels are
 * fully transparent.
 */
public final class SpriteAtlas {
    private SpriteAtlas() {}

    /** Square cell edge, pixels. */
    public static final int CELL = 16;

    /** Cells in the strip; six of them are drawn. */
    public static final int CELLS = 8;

    /**
     * 8 cells of 16 texels: a 128x16 strip. Cells 6 and 7 stay empty.
     */
    public static final int WIDTH = CELLS * CELL;
    public static final int HEIGHT = CELL;

    /** Cell column indices. */
    public static final int CELL_DUST = 0;
    public static final int CELL_DOT = 1;
    public static final int CELL_SPARKLE = 2;
    public static final int CELL_BEACON = 3;
    /** Stronger-looking star shared by every constellation member. */
    public static final int CELL_FIGURE_SPARKLE = 4;
    public static final int CELL_FIGURE_BEACON = 5;

    /** Texel offset of a star's centre within its cell, on both axes. */
    static final int CORE = 7;

    /** Render the strip as ARGB texels. */
    public static int[] render() {
        int[] canvas = new int[WIDTH * HEIGHT];
        stamp(canvas, CELL_DUST, StarField.SIZE_DUST, false);
        stamp(canvas, CELL_DOT, StarField.SIZE_DOT, false);
        stamp(canvas, CELL_SPARKLE, StarField.SIZE_SPARKLE, false);
        stamp(canvas, CELL_BEACON, StarField.SIZE_BEACON, false);
        stamp(canvas, CELL_FIGURE_SPARKLE, StarField.SIZE_SPARKLE, true);
        stamp(canvas, CELL_FIGURE_BEACON, StarField.SIZE_BEACON, true);

        // RGB stays white; only alpha carries the sprite. See class docs.
        int[] argb = new int[canvas.length];
        for (int i = 0; i < canvas.length; i++) {
            int pixel = canvas[i];
            // Stamps are white, so all channels match. Taking the maximum still gives the
            // brightest channel if they differ.
            int alpha = Math.max((pixel >> 16) & 0xFF, Math.max((pixel >> 8) & 0xFF, pixel & 0xFF));
            // Unlit texels become 0 rather than transparent white.
            argb[i] = alpha == 0 ? 0x00000000 : (alpha << 24) | 0x00FFFFFF;
        }
        return argb;
    }

    private static void stamp(int[] canvas, int cell, byte sizeClass, boolean figureMember) {
        // Centring at texel 7 keeps the largest stamp within texels 1 to 14 of its cell. A 6-arm
        // sparkle reaches px - 6 and px + 7, so no cell bleeds into a neighbour.
        int cx = cell * CELL + CORE;
        int cy = CORE;
        // Stamped in white at full brightness; addLight caps each channel at 255.
        SkyPreview.drawStar(canvas, WIDTH, HEIGHT, cx, cy, 0xFFFFFF, 1.0, sizeClass, figureMember);
    }

    /** Cell column for a star, honouring constellation emphasis. */
    public static int cellFor(byte sizeClass, boolean figureMember) {
        if (figureMember) {
            // Members collapse to two cells, matching drawStar's emphasised branch: class 3 gets
            // the beacon and every other class gets the 5-arm sparkle.
            return sizeClass == StarField.SIZE_BEACON ? CELL_FIGURE_BEACON : CELL_FIGURE_SPARKLE;
        }
        return switch (sizeClass) {
            case StarField.SIZE_DUST -> CELL_DUST;
            case StarField.SIZE_DOT -> CELL_DOT;
            case StarField.SIZE_SPARKLE -> CELL_SPARKLE;
            default -> CELL_BEACON;
        };
    }

    /** Left U coordinate of a cell. */
    public static float u0(int cell) {
        // Cell 4, for example, spans u 0.5 to 0.625.
        return cell / (float) CELLS;
    }

    /** Right U coordinate of a cell. */
    public static float u1(int cell) {
        return (cell + 1) / (float) CELLS;
    }

    /** Extent, in cell texels, of a cell's visible star. */
    public static double cellExtentTexels(int cell) {
        // These follow the drawStar shapes. A class 2 sparkle spans 3 + 2 + 3 = 8 texels and a
        // figure sparkle 5 + 2 + 5 = 12. The beacons take the whole cell.
        return switch (cell) {
            case CELL_DUST -> 1.0;
            case CELL_DOT -> 2.0;
            case CELL_SPARKLE -> 8.0;
            case CELL_FIGURE_SPARKLE -> 12.0;
            default -> CELL;
        };
    }
}
