/*
 * Draws one frame of night-sky atmospherics, the aurora curtains and meteors, as vertices on a sky
 * shell of radius 100. The draw method gates everything on night and clear, turns the level's time
 * value plus the partial tick into seconds, and passes a night index and a fade of night times
 * clear to the aurora and meteor paths. Each path fills the shared tessellator buffer with
 * position-colour QUADS and flushes it in one draw call, and the meteor path adds a second
 * textured pass for the heads. Every path reuses the same static scratch vectors, arrays and
 * meteor list, so calls must never overlap.
 */
package dev.quaberia.horizons.skies.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.sky.Aurora;
import dev.quaberia.horizons.skies.sky.Meteors;
import dev.quaberia.horizons.skies.sky.NightEvents;
import dev.quaberia.horizons.skies.sky.SkyPalette;
import dev.quaberia.horizons.skies.sky.SpriteAtlas;

/**
 * Draws the night-sky atmospherics:
 *
 * <ul>
 *   <li><b>The aurora</b> — curtain ribbons on the sky shell, drawn as
 *       position-colour {@code QUADS} whose per-vertex colour carries the
 *       glow.</li>
 *   <li><b>Meteors</b> — a position-colour {@code QUADS} tail along each
 *       meteor's arc, plus a textured head sprite cut from the star
 *       atlas.</li>
 * </ul>
 */
final class Atmospherics {
    /** The atlas the meteor head's sprite cell is cut from. */
    private static final net.minecraft.class_2960 STAR_ATLAS = new net.minecraft.class_2960(
            "golden-hogs-horizons", "textures/environment/stars.png");

    /**
     * Directions are multiplied by this radius to place vertices on the shell. They go through
     * transformDirection, so the horizon matrix's translation never moves them.
     */
    private static final float SKY_RADIUS = 100.0f;

    /** Tail ribbon half-width at the head, in sky units. */
    private static final float TAIL_HALF_WIDTH = 0.24f;

    /**
     * Ten segments give eleven cross-sections, so each meteor's tail is ten quads.
     */
    private static final int TAIL_SEGMENTS = 10;

    /**
     * Colours are 0xRRGGBB. channels reads only the low 24 bits.
     */
    private static final int METEOR_HEAD = 0xF4FFFF;

    private static final int METEOR_TAIL = 0x6FD8FF;

    /** Size multiplier for the meteor head sprite. */
    private static final float HEAD_SCALE = 1.4f;

    /** Below this night brightness, meteors are not drawn at all. */
    private static final float METEOR_MIN_NIGHT = 0.25f;

    // Reused scratch state for the draw paths.
    private static final org.joml.Vector3f SCRATCH = new org.joml.Vector3f();

    /**
     * Filled in place by Aurora.direction or Meteor.pointAt, then read straight back.
     */
    private static final double[] DIR = new double[3];

    /**
     * Filled by Meteor.tangentAt and crossed with DIR to get the tail's width axis.
     */
    private static final double[] TANGENT = new double[3];

    /** Per-segment azimuth, altitudes and ray brightness of the current ribbon. */
    private static final double[] AZ = new double[Aurora.COLUMNS];

    /**
     * All four per-column arrays are filled for a whole ribbon before any quad is built, so each
     * quad can read both of its neighbouring columns.
     */
    private static final double[] BASE = new double[Aurora.COLUMNS];

    private static final double[] TOP = new double[Aurora.COLUMNS];

    private static final double[] RAY = new double[Aurora.COLUMNS];

    /** The current column's curtain points (rows x {x,y,z}) and last column's. */
    private static final float[][] COLUMN = new float[Aurora.ROWS + 1][3];

    /**
     * Holds the previous column's points, so each quad spans PREVIOUS (left edge) to COLUMN (right
     * edge).
     */
    private static final float[][] PREVIOUS = new float[Aurora.ROWS + 1][3];

    /**
     * Cleared and refilled by Meteors.active on every meteor pass. Both the tail loop and the head
     * loop read it in the same order.
     */
    private static final java.util.List<Meteors.Meteor> LIVE = new java.util.ArrayList<>();

    /**
     * Only static members, so the class is never instantiated.
     */
    private Atmospherics() {
    }

    /**
     * Draws the whole atmospherics layer for this frame.
     *
     * @param night overall night brightness (0 = day); meteors are skipped
     *              below {@link #METEOR_MIN_NIGHT}
     * @param clear the real sky's clear-ness factor
     */
    static void draw(net.minecraft.class_638 level, SkyState state,
                     org.joml.Matrix4f horizon, float partialTick,
                     float night, float clear) {
        // With no night or no clear sky the fade would be zero, so nothing is built at all.
        if (night <= 0.0f || clear <= 0.0f) return;
        long nightIndex = NightEvents.nightIndex(level.method_8532());
        // Adding the partial tick keeps animation smooth between ticks. For example, 1000 plus 0.5
        // gives 50.025 seconds.
        double seconds = (level.method_8510() + (double) partialTick) / 20.0;

        if (SkiesConfig.auroraEnabled()) {
            // The fade is night times clear. For example, 0.8 times 0.5 gives 0.4.
            drawAurora(level, state, horizon, nightIndex, seconds, night * clear);
        }

        // The aurora needs only night above zero, but meteors need at least 0.25.
        if (SkiesConfig.meteorsEnabled() && night >= METEOR_MIN_NIGHT) {
            drawMeteors(state, horizon, nightIndex, seconds, night * clear);
        }
    }

    /**
     * The aurora: three curtain ribbons on the sky shell, drawn as
     * position-colour quads. The per-vertex colour carries the brightness,
     * which is scaled by the observer's latitude.
     */
    private static void drawAurora(net.minecraft.class_638 level, SkyState state,
                                   org.joml.Matrix4f horizon, long night,
                                   double seconds, float fade) {
        // A negative forced value means not forced. Zero or more replaces the event activity.
        double forced = SkiesConfig.auroraForceActivity();
        double activity = forced >= 0.0 ? forced : state.events.auroraActivity(night);
        if (activity <= 0.0) return;

        net.minecraft.class_2338 at = net.minecraft.class_310.method_1551()
                .field_1773.method_19418().method_19328();
        double latitude = dev.quaberia.horizons.skies.compat.ObserverLatitude.current(level, at);
        // For example, activity 0.6, latitude factor 0.5 and fade 0.4 give 0.12.
        double amount = activity * Aurora.latitudeFactor(latitude) * fade;
        // Amounts of 0.01 or less return before any shader or buffer is touched.
        if (amount <= 0.01) return;

        // Latitude 0 counts as northern. Negative latitudes mirror the curtain directions toward
        // the other pole.
        int poleSign = latitude >= 0.0 ? 1 : -1;
        double altitudeLift = Aurora.altitudeLift(latitude);
        Aurora aurora = state.aurora;

        RenderSystem.setShader(net.minecraft.class_757::method_34540);
        net.minecraft.class_289 tess = net.minecraft.class_289.method_1348();
        net.minecraft.class_287 buffer = tess.method_1349();
        // Position-colour format matches colourVertex, which writes only position and colour.
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1576);

        for (int ribbon = 0; ribbon < Aurora.CURTAINS; ribbon++) {
            for (int s = 0; s < Aurora.COLUMNS; s++) {
                AZ[s] = aurora.azimuth(ribbon, s, seconds);
                BASE[s] = aurora.baseAltitude(ribbon, s, seconds) + altitudeLift;
                TOP[s] = aurora.topAltitude(ribbon, s, seconds) + altitudeLift;
                RAY[s] = aurora.rayBrightness(ribbon, s, seconds);
            }
            for (int s = 0; s < Aurora.COLUMNS; s++) {
                for (int r = 0; r <= Aurora.ROWS; r++) {
                    // Row r is interpolated linearly: r = 0 sits at the base and r = ROWS at the
                    // top. With ROWS = 4, row 2 is the midpoint.
                    double altitude = BASE[s] + (TOP[s] - BASE[s]) * r / Aurora.ROWS;
                    Aurora.direction(AZ[s], altitude, poleSign, DIR);
                    SCRATCH.set((float) DIR[0], (float) DIR[1], (float) DIR[2]);
                    // The direction is rotated into sky space first and scaled by the radius
                    // afterwards.
                    horizon.transformDirection(SCRATCH);
                    COLUMN[r][0] = SCRATCH.x * SKY_RADIUS;
                    COLUMN[r][1] = SCRATCH.y * SKY_RADIUS;
                    COLUMN[r][2] = SCRATCH.z * SKY_RADIUS;
                }
                // Column 0 has no left neighbour, so it only seeds PREVIOUS. Each ribbon yields
                // (COLUMNS − 1) × ROWS quads, and values left in PREVIOUS by the previous ribbon
                // are never used.
                if (s > 0) {
                    double rayLeft = RAY[s - 1] * amount;
                    double rayRight = RAY[s] * amount;
                    for (int r = 0; r < Aurora.ROWS; r++) {
                        // Each cell blends its two rows' colours, scaled by
                        // the row alpha and the ray brightness on each side.
                        int cellLow = Aurora.rowColour(r);
                        int cellHigh = Aurora.rowColour(r + 1);
                        double alphaLow = Aurora.rowAlpha(r);
                        double alphaHigh = Aurora.rowAlpha(r + 1);
                        // Corners go left-low, left-high, right-high, right-low around the cell.
                        // The left edge takes column s−1's ray brightness and the right edge takes
                        // column s's.
                        colourVertex(buffer, PREVIOUS[r], cellLow, alphaLow * rayLeft);
                        colourVertex(buffer, PREVIOUS[r + 1], cellHigh, alphaHigh * rayLeft);
                        colourVertex(buffer, COLUMN[r + 1], cellHigh, alphaHigh * rayRight);
                        colourVertex(buffer, COLUMN[r], cellLow, alphaLow * rayRight);
                    }
                }
                // Copies values rather than swapping references, so COLUMN stays free to be
                // overwritten by the next column.
                for (int r = 0; r <= Aurora.ROWS; r++) {
                    PREVIOUS[r][0] = COLUMN[r][0];
                    PREVIOUS[r][1] = COLUMN[r][1];
                    PREVIOUS[r][2] = COLUMN[r][2];
                }
            }
        }
        // A single draw call covers every ribbon.
        net.minecraft.class_286.method_43433(buffer.method_1326());
    }

    private static void drawMeteors(SkyState state, org.joml.Matrix4f horizon,
                                    long night, double seconds, float fade) {
        // A negative value defers to the night's events, a positive value forces a shower, and
        // zero forces none.
        int forcedShower = SkiesConfig.forceShower();
        boolean shower = forcedShower < 0
                ? state.events.isShowerNight(night)
                : forcedShower > 0;
        double rate = state.events.meteorsPerMinute(night);
        // A forced setting also fixes the rate at 24 per minute with a shower or 2 without,
        // overriding the event rate.
        if (forcedShower >= 0) rate = shower ? 24.0 : 2.0;

        LIVE.clear();
        // A radiant is passed only on shower nights, otherwise null.
        Meteors.active(state.seed, night, rate,
                shower ? state.events.radiant(night) : null, seconds, LIVE);
        // Returning here, before the buffer is begun, avoids an empty draw.
        if (LIVE.isEmpty()) return;

        // Tails: position-colour quads along each meteor's arc, fading
        // toward the tail tip.
        RenderSystem.setShader(net.minecraft.class_757::method_34540);
        net.minecraft.class_289 tess = net.minecraft.class_289.method_1348();
        net.minecraft.class_287 buffer = tess.method_1349();
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1576);

        // Corner points of the previous and the current tail cross-section.
        float[] prevA = new float[3];
        float[] prevB = new float[3];
        float[] curA = new float[3];
        float[] curB = new float[3];
        for (Meteors.Meteor m : LIVE) {
            double p = m.progress(seconds);
            // For example, progress 0.06 gives visibility 0.5 before brightness and fade are
            // applied.
            double visibility = visibility(p) * m.brightness() * fade;
            double headAngle = p * m.arcRadians();
            // The tail is capped at 55% of the arc and never longer than the distance travelled.
            // For example, an arc of 0.4 at progress 0.5 gives a head angle of 0.2 and a tail of
            // min(0.2, 0.22) = 0.2.
            double tailAngle = Math.min(headAngle, m.arcRadians() * 0.55);
            int prevColour = 0;
            double prevAmount = 0.0;
            for (int i = 0; i <= TAIL_SEGMENTS; i++) {
                // i = 0 is the head and i = TAIL_SEGMENTS is the tip, at headAngle minus
                // tailAngle.
                double angle = headAngle - tailAngle * i / TAIL_SEGMENTS;
                // along runs from 1 at the head to 0 at the tip, tapering both width and
                // brightness to zero.
                double along = 1.0 - (i / (double) TAIL_SEGMENTS);
                m.pointAt(angle, DIR);
                m.tangentAt(angle, TANGENT);
                // Ribbon normal = direction x tangent (the streak's width axis).
                double nx = DIR[1] * TANGENT[2] - DIR[2] * TANGENT[1];
                double ny = DIR[2] * TANGENT[0] - DIR[0] * TANGENT[2];
                double nz = DIR[0] * TANGENT[1] - DIR[1] * TANGENT[0];
                // The half-width shrinks from 0.24 at the head to 0 at the tip.
                float half = (float) (TAIL_HALF_WIDTH * along);
                // Inputs are already scaled to the shell, so point only rotates them into sky
                // space.
                point(horizon, DIR[0] * SKY_RADIUS + nx * half, DIR[1] * SKY_RADIUS + ny * half,
                        DIR[2] * SKY_RADIUS + nz * half, curA);
                point(horizon, DIR[0] * SKY_RADIUS - nx * half, DIR[1] * SKY_RADIUS - ny * half,
                        DIR[2] * SKY_RADIUS - nz * half, curB);
                // The mixing fraction runs from 0 at the head to 1 at the tip.
                int colour = SkyPalette.mix(METEOR_HEAD, METEOR_TAIL, i / (double) TAIL_SEGMENTS);
                // For example, along 0.5 gives 0.5^1.2 ≈ 0.435 times visibility.
                double amount = Math.pow(along, 1.2) * visibility;
                // The first cross-section only seeds the previous corners. Each later one closes a
                // quad back to them.
                if (i > 0) {
                    colourVertex(buffer, prevA, prevColour, prevAmount);
                    colourVertex(buffer, prevB, prevColour, prevAmount);
                    colourVertex(buffer, curB, colour, amount);
                    colourVertex(buffer, curA, colour, amount);
                }
                System.arraycopy(curA, 0, prevA, 0, 3);
                System.arraycopy(curB, 0, prevB, 0, 3);
                prevColour = colour;
                prevAmount = amount;
            }
        }
        // The tails are flushed before the shader and vertex format change for the heads.
        net.minecraft.class_286.method_43433(buffer.method_1326());

        // Heads: a textured sprite from the star atlas at each meteor's head.
        RenderSystem.setShader(net.minecraft.class_757::method_34543);
        RenderSystem.setShaderTexture(0, STAR_ATLAS);
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1575);
        // Atlas cell holding the meteor head sprite.
        int cell = SpriteAtlas.CELL_BEACON;
        float u0 = SpriteAtlas.u0(cell);
        float u1 = SpriteAtlas.u1(cell);
        for (Meteors.Meteor m : LIVE) {
            double p = m.progress(seconds);
            double visibility = visibility(p) * m.brightness() * fade;
            // The head sits at the same angle as the tail's i = 0 cross-section.
            m.pointAt(p * m.arcRadians(), DIR);
            SCRATCH.set((float) DIR[0], (float) DIR[1], (float) DIR[2]);
            horizon.transformDirection(SCRATCH);
            // Only heads with transformed z below −0.05 are drawn, which keeps the size factor
            // below positive.
            if (SCRATCH.z >= -0.05f) continue;

            float x = SCRATCH.x * SKY_RADIUS;
            float y = SCRATCH.y * SKY_RADIUS;
            float z = SCRATCH.z * SKY_RADIUS;
            // The half-size shrinks as z approaches zero. For example, z = −50 halves it compared
            // with z = −100.
            float half = (float) (SpriteAtlas.CELL * SkyRenderPass.texel() * 0.5) * HEAD_SCALE * (-z / SKY_RADIUS);
            // Brightness is folded into RGB while alpha stays 255.
            int c = channels(METEOR_HEAD, visibility);
            // The quad lies in the x–y plane at fixed z. Bottom corners take v = 1 and top corners
            // v = 0.
            buffer.method_22912(x - half, y - half, z).method_22913(u0, 1f).method_1336(
                    (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255).method_1344();
            buffer.method_22912(x - half, y + half, z).method_22913(u0, 0f).method_1336(
                    (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255).method_1344();
            buffer.method_22912(x + half, y + half, z).method_22913(u1, 0f).method_1336(
                    (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255).method_1344();
            buffer.method_22912(x + half, y - half, z).method_22913(u1, 1f).method_1336(
                    (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255).method_1344();
        }
        net.minecraft.class_286.method_43433(buffer.method_1326());
    }

    /** Fade-in over the first 12% of the arc, fade-out over the last 35%. */
    private static double visibility(double progress) {
        // The curve is continuous: it rises to 1 at 0.12 and starts falling at 0.65. For example,
        // progress 0.8 gives 0.2 / 0.35 ≈ 0.571. Values past 1 turn negative and are clamped later
        // by channels.
        if (progress < 0.12) return progress / 0.12;
        if (progress > 0.65) return (1.0 - progress) / 0.35;
        return 1.0;
    }

    private static void point(org.joml.Matrix4f horizon, double x, double y, double z,
                              float[] out) {
        // Reuses SCRATCH and copies the result out immediately, before the caller touches SCRATCH
        // again.
        SCRATCH.set((float) x, (float) y, (float) z);
        horizon.transformDirection(SCRATCH);
        out[0] = SCRATCH.x;
        out[1] = SCRATCH.y;
        out[2] = SCRATCH.z;
    }

    private static void colourVertex(net.minecraft.class_287 buffer, float[] at,
                                     int colour, double amount) {
        // Fading scales the RGB channels while alpha stays fixed at 255.
        int c = channels(colour, amount);
        buffer.method_22912(at[0], at[1], at[2]).method_1336(
                (c >> 16) & 0xFF, (c >> 8) & 0xFF, c & 0xFF, 255).method_1344();
    }

    private static int channels(int argb, double amount) {
        // Clamps the amount to 0..1 and truncates each channel. For example, 0xF4FFFF at 0.5 gives
        // 0x7A7F7F, and any top byte is dropped.
        double k = Math.max(0.0, Math.min(1.0, amount));
        int r = (int) (((argb >> 16) & 0xFF) * k);
        int g = (int) (((argb >> 8) & 0xFF) * k);
        int b = (int) ((argb & 0xFF) * k);
        return (r << 16) | (g << 8) | b;
    }

}
