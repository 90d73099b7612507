/*
 * Keeps a 512 x 512 opaque ARGB display buffer built from the stage frames, preceded by an all-sea
 * frame at index 0, and blends the two frames around a fractional position with a smoothstep
 * weight. installRealPreview scales a sampled preview onto the grid and snapshots the buffer as it
 * stands, so later updateRealBlend calls crossfade from that snapshot to the preview. Every change
 * to the buffer bumps the revision counter.
 */
package dev.quaberia.horizons.loading.client;

import java.util.Arrays;

/** A map surface that blends between stage frames and can crossfade into a real terrain preview. */
public final class SimulatedWorldMap {
    public static final int GRID_SIZE = 512;

    private static final int SEA = 0xFF23417D;

    private final int[][] frames;
    private final int[] displayPixels = new int[GRID_SIZE * GRID_SIZE];
    private int[] fadeFromPixels;
    private int[] realPixels;
    private boolean[] realLand;
    private int realResolution;
    private int revision;
    /**
     * Starts at -1 so the constructor's showPosition(0) never matches it and always fills the
     * buffer.
     */
    private float shownPosition = -1.0F;

    public SimulatedWorldMap(int[][] stageFrames) {
        int[] sea = new int[GRID_SIZE * GRID_SIZE];
        Arrays.fill(sea, SEA);
        frames = new int[stageFrames.length + 1][];
        frames[0] = sea;
        for (int i = 0; i < stageFrames.length; i++) {
            int[] frame = stageFrames[i];
            // A missing or wrong-sized stage frame repeats the one before it, so every slot holds
            // a full grid; a leading null frame falls back to sea.
            frames[i + 1] = frame != null && frame.length == sea.length ? frame : frames[i];
        }
        showPosition(0.0F);
    }

    public int frameCount() {
        return frames.length - 1;
    }

    public void showPosition(float position) {
        // Position 0 is the sea frame and n the n-th stage frame; for example, 2.5 gives lower 2,
        // upper 3 and blend smooth(0.5) = 0.5.
        float value = clamp(position, 0.0F, frameCount());
        if (value == shownPosition) {
            return;
        }
        shownPosition = value;
        int lower = (int) Math.floor(value);
        // At the top position, upper equals lower, so the frame is copied unblended.
        int upper = Math.min(frameCount(), lower + 1);
        float blend = smooth(value - lower);
        int[] from = frames[lower];
        int[] to = frames[upper];
        if (blend <= 0.0F || lower == upper) {
            System.arraycopy(from, 0, displayPixels, 0, displayPixels.length);
        } else {
            for (int i = 0; i < displayPixels.length; i++) {
                displayPixels[i] = blend(from[i], to[i], blend);
            }
        }
        revision++;
    }

    public float shownPosition() {
        return shownPosition;
    }

    /** Installs sampled world data and retains the last displayed frame for a full-map crossfade. */
    public void installRealPreview(int resolution, int[] sampledColors, boolean[] sampledLand) {
        if (resolution <= 0 || sampledColors.length != resolution * resolution
                || sampledLand.length != resolution * resolution) {
            throw new IllegalArgumentException("Invalid terrain preview dimensions");
        }
        realResolution = resolution;
        realLand = sampledLand;
        realPixels = new int[displayPixels.length];

        // Nearest-sample scaling of the preview onto the grid.
        for (int y = 0; y < GRID_SIZE; y++) {
            // Nearest sampling: with resolution 128, row y reads sample y*128/512 = y/4, so each
            // sample fills 4 x 4 cells.
            int sampleY = Math.min(resolution - 1, y * resolution / GRID_SIZE);
            for (int x = 0; x < GRID_SIZE; x++) {
                int sampleX = Math.min(resolution - 1, x * resolution / GRID_SIZE);
                realPixels[y * GRID_SIZE + x] = sampledColors[sampleY * resolution + sampleX];
            }
        }
        // This is the fade source; updateRealBlend does nothing until a preview is installed.
        fadeFromPixels = displayPixels.clone();
        revision++;
    }

    public void updateRealBlend(float progress) {
        if (realPixels == null) {
            return;
        }
        float blend = smooth(clamp(progress, 0.0F, 1.0F));
        for (int i = 0; i < displayPixels.length; i++) {
            displayPixels[i] = blend(fadeFromPixels[i], realPixels[i], blend);
        }
        revision++;
    }

    /**
     * This is the live buffer, rewritten by each show or blend call, so callers compare revision()
     * to see changes.
     */
    public int[] pixels() {
        return displayPixels;
    }

    public int revision() {
        return revision;
    }

    /** Without real land data every sample counts as land; samples outside the preview do not. */
    public boolean isSampleLand(int sampleX, int sampleY) {
        if (realLand == null) {
            return true;
        }
        if (sampleX < 0 || sampleY < 0 || sampleX >= realResolution || sampleY >= realResolution) {
            return false;
        }
        return realLand[sampleY * realResolution + sampleX];
    }

    private static int blend(int from, int to, float progress) {
        float value = clamp(progress, 0.0F, 1.0F);
        // Each channel is interpolated linearly and truncated. Alpha is always forced to 0xFF.
        int red = (int) (((from >>> 16) & 0xFF) + ((((to >>> 16) & 0xFF) - ((from >>> 16) & 0xFF)) * value));
        int green = (int) (((from >>> 8) & 0xFF) + ((((to >>> 8) & 0xFF) - ((from >>> 8) & 0xFF)) * value));
        int blue = (int) ((from & 0xFF) + (((to & 0xFF) - (from & 0xFF)) * value));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static float smooth(float value) {
        // Smoothstep 3v² - 2v³ maps 0, 0.5 and 1 to themselves and eases in and out at the ends.
        return value * value * (3.0F - 2.0F * value);
    }

    private static float clamp(float value, float minimum, float maximum) {
        return Math.max(minimum, Math.min(maximum, value));
    }
}
