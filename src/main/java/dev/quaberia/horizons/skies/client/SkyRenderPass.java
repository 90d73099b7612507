/*
 * Draws the custom sky each frame from a per-world SkyState that is cached by seed and rebuilt
 * whenever the level reports a different seed. render sets up additive blending and builds two
 * matrices. The horizon frame follows the time of day, and the sky frame adds a spin about the
 * star field's pole. It then draws the haze band, the stars and the figure lines in that order,
 * and hands off to Atmospherics and CelestialBodies. The helpers share the static SCRATCH vector
 * and the cached state, so they are meant to be called from render on one thread.
 */
package dev.quaberia.horizons.skies.client;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import dev.quaberia.horizons.mixin.BiomeManagerAccessor;
import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.compat.ShaderPackDetection;
import dev.quaberia.horizons.skies.sky.Constellation;
import dev.quaberia.horizons.skies.sky.SkyMotion;
import dev.quaberia.horizons.skies.sky.SkyPreview;
import dev.quaberia.horizons.skies.sky.SpriteAtlas;
import dev.quaberia.horizons.skies.sky.StarField;

import java.util.List;

import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_638;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the custom night sky. */
public final class SkyRenderPass {
    /**
     * Star and band directions are unit vectors scaled out to this distance; TEXEL is the base
     * world size of one atlas texel at that distance.
     */
    static final float SKY_RADIUS = 100.0f;
    static final float TEXEL = 0.25f;
    /**
     * Figure line width in atlas texels, turned into world units through texel().
     */
    private static final float LINE_TEXELS = 1.1f;
    /**
     * Only stars flagged bright whose magnitude is at least this value switch to the daytime fade.
     */
    private static final float DAY_STAR_MAGNITUDE = 0.72f;
    /**
     * Caps how strongly day stars show: under a clear full-day sky the day fade is 0.42.
     */
    private static final float DAY_STAR_ALPHA = 0.42f;

    private static final class_2960 STAR_ATLAS = new class_2960("golden-hogs-horizons", "textures/environment/stars.png");

    /**
     * Cached for the current seed; render replaces it when the seed changes, and reset closes it
     * first.
     */
    private static SkyState state;
    /**
     * Null means no session override, so linesShown falls back to the saved setting.
     */
    private static Boolean linesOverride;
    /**
     * Shared by every draw helper for transforming directions; its contents are valid only until
     * the next set call.
     */
    private static final Vector3f SCRATCH = new Vector3f();

    private SkyRenderPass() {
    }

    /** World size of one atlas texel, scaled by the star size setting. */
    static float texel() {
        // Example: a star scale of 1.5 gives 0.25 × 1.5 = 0.375 world units per texel.
        return TEXEL * (float) SkiesConfig.starScale();
    }

    /** Whether figure lines show right now; the session override beats the saved setting. */
    public static boolean linesShown() {
        return linesOverride != null ? linesOverride : SkiesConfig.constellationLines();
    }

    /** Flips the lines for this session only; the saved setting stays untouched. */
    public static void setLinesShown(boolean on) {
        linesOverride = on;
    }

    /**
     * The settings screen calls this after the lines toggle changes, so the newly saved value
     * takes effect again.
     */
    public static void clearLinesOverride() {
        linesOverride = null;
    }

    /** Drop the per-world state: the next frame rebuilds the sky for its seed. */
    public static void reset() {
        // Closes the old state before dropping it, and also covers the case where no state was
        // built yet.
        if (state != null) {
            state.close();
            state = null;
        }
    }

    /**
     * Draws the night sky, day stars, atmospherics and celestial bodies.
     *
     * @return false when the custom sky is disabled, true once it has been drawn
     */
    public static boolean render(class_638 level, Matrix4f modelView, Matrix4f projection,
            float partialTick) {
        if (!SkiesConfig.skyEnabled()) {
            return false;
        }
        // The seed comes through the mixin accessor; a new value means a different world, so the
        // star field, figures and haze are rebuilt for it.
        long seed = ((BiomeManagerAccessor) level.method_22385()).quabeRiaSkies$biomeZoomSeed();
        if (state == null || state.seed != seed) {
            reset();
            state = new SkyState(seed);
        }

        ShaderPackDetection.isShaderPackActive();

        // Horizon frame follows the time-of-day spin; the sky frame then turns about the star field's pole.
        float timeOfDay = level.method_30274(partialTick);
        // With timeOfDay 0.25 the X rotation is -π/2; the later quarter turn about Y lines the
        // frame up before the pole spin is applied.
        Matrix4f horizon = new Matrix4f(modelView)
                .rotateX(-((float) (timeOfDay * Math.PI * 2.0)))
                .rotateY(1.5707964f);
        StarField field = state.field;
        // Partial ticks are added so the pole rotation moves smoothly between ticks instead of
        // stepping once per tick.
        double elapsedDays = (level.method_8532() + (double) partialTick) / SkyMotion.TICKS_PER_DAY;
        float angle = (float) SkyMotion.rotationRadians(timeOfDay, elapsedDays);
        Matrix4f sky = new Matrix4f(horizon).rotate(new Quaternionf().rotationAxis(angle,
                (float) field.poleX(), (float) field.poleY(), (float) field.poleZ()));

        // clear falls with the level value read here; night doubles the next level value, caps it
        // at 1 and scales it by clear.
        float clear = 1.0f - level.method_8430(partialTick);
        float night = Math.min(1.0f, level.method_23787(partialTick) * 2.0f) * clear;
        // Example: a level value of 0.3 and clear 0.5 give night = 0.6 × 0.5 = 0.3 and day = 0.7 ×
        // 0.42 × 0.5 = 0.147.
        float day = (1.0f - night) * DAY_STAR_ALPHA * clear;

        RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
        RenderSystem.enableBlend();
        // Additive blending with depth writes and culling off lets the sky layers stack on one
        // another and show from either winding; cull and blend are restored before returning.
        RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
        RenderSystem.depthMask(false);
        RenderSystem.disableCull();

        class_2960 band = state.hazeTexture();
        float bandStrength = SkiesConfig.milkyWay() ? (float) SkiesConfig.milkyWayStrength() : 0.0f;
        // The band needs a texture, a positive strength and some night; a strength of 1.6 draws
        // one pass at night × 1 and a second at night × 0.6.
        if (band != null && bandStrength > 0.0f && night > 0.0f) {
            // Strength above 100% adds a second additive pass.
            drawBand(sky, band, night * Math.min(1.0f, bandStrength));
            if (bandStrength > 1.0f) {
                drawBand(sky, band, night * (bandStrength - 1.0f));
            }
        }

        // Converts game time at 20 ticks per second into seconds for the star brightness lookup.
        double seconds = (level.method_8510() + (double) partialTick) / 20.0;
        drawStars(sky, field, state.members, seconds, night, day);

        if (linesShown()) {
            // Lines use the larger of the two fades, so they stay visible by day as long as the
            // day fade is above zero.
            drawFigureLines(sky, field, state.figures, Math.max(night, day));
        }
        // Atmospherics sit between the stars and the bodies.
        Atmospherics.draw(level, state, horizon, partialTick, night, clear);
        // Bodies last, so they cover whatever passes behind them.
        CelestialBodies.draw(level, partialTick, clear, night);

        RenderSystem.enableCull();
        RenderSystem.defaultBlendFunc();
        return true;
    }

    /**
     * Covers a whole sphere with 24 × 48 = 1152 four-vertex cells, u running around the azimuth
     * and v from pole to pole. The fade goes into a grey vertex tint with alpha 255, which the
     * additive blend turns into brightness; fade 0.5 gives a tint of 128.
     */
    private static void drawBand(Matrix4f sky, class_2960 texture, float fade) {
        int rings = 24;
        int segments = 48;
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, texture);
        int tint = Math.round(255.0f * fade);
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        for (int ring = 0; ring < rings; ring++) {
            float v0 = (float) ring / rings;
            float v1 = (float) (ring + 1) / rings;
            for (int seg = 0; seg < segments; seg++) {
                float u0 = (float) seg / segments;
                float u1 = (float) (seg + 1) / segments;
                bandVertex(buffer, sky, u0, v0, tint);
                bandVertex(buffer, sky, u0, v1, tint);
                bandVertex(buffer, sky, u1, v1, tint);
                bandVertex(buffer, sky, u1, v0, tint);
            }
        }
        class_286.method_43433(buffer.method_1326());
    }

    private static void bandVertex(class_287 buffer, Matrix4f sky, float u, float v, int tint) {
        double azimuth = u * Math.PI * 2.0;
        // v = 0 maps to +π/2 at the top and v = 1 to -π/2 at the bottom, so the texture rows run
        // from the upper pole to the lower pole.
        double altitude = (0.5 - v) * Math.PI;
        double cosAlt = Math.cos(altitude);
        SCRATCH.set((float) (cosAlt * Math.cos(azimuth)), (float) Math.sin(altitude),
                (float) (cosAlt * Math.sin(azimuth)));
        // Only direction is transformed, so the sphere stays centred on the camera whatever
        // translation the matrix holds.
        sky.transformDirection(SCRATCH);
        buffer.method_22912(SCRATCH.x * SKY_RADIUS, SCRATCH.y * SKY_RADIUS, SCRATCH.z * SKY_RADIUS)
                .method_22913(u, v)
                .method_1336(tint, tint, tint, 255)
                .method_1344();
    }

    /**
     * Builds one camera-facing quad per visible star and draws them all in a single batch with the
     * star atlas.
     */
    private static void drawStars(Matrix4f sky, StarField field, boolean[] members, double seconds,
            float night, float day) {
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, STAR_ATLAS);
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        float texel = texel();
        for (int i = 0; i < field.count(); i++) {
            float fade = night;
            // Very bright stars stay visible by day.
            if (field.isBright(i) && field.magnitude(i) >= DAY_STAR_MAGNITUDE) {
                fade = Math.max(night, day);
            }
            // Stars with no fade left are skipped before any transform work.
            if (fade <= 0.0f) {
                continue;
            }
            SCRATCH.set((float) field.x(i), (float) field.y(i), (float) field.z(i));
            sky.transformDirection(SCRATCH);
            // Skip stars that are not in front of the view.
            if (SCRATCH.z >= -0.05f) {
                continue;
            }
            float px = SCRATCH.x * SKY_RADIUS;
            float py = SCRATCH.y * SKY_RADIUS;
            float pz = SCRATCH.z * SKY_RADIUS;
            int cell = SpriteAtlas.cellFor(field.sizeClass(i), members[i]);
            // Texel-scaled sprite size, scaled again by depth.
            float half = (float) (SpriteAtlas.cellExtentTexels(cell) * texel * 0.5) * (-pz / SKY_RADIUS);
            // The quad spans the full 16-texel cell around the sprite.
            float cellHalf = half * (SpriteAtlas.CELL / (float) SpriteAtlas.cellExtentTexels(cell));
            double brightness = field.brightnessAt(i, seconds);
            if (members[i]) {
                // Figure member stars never drop below the shared floor, so the figure outlines
                // stay readable while the stars twinkle.
                brightness = Math.max(SkyPreview.FIGURE_STAR_FLOOR, brightness);
            }
            brightness *= fade;
            int colour = field.colour(i);
            // Each channel of the packed RGB colour is scaled by brightness, which already
            // includes the fade.
            int r = (int) (((colour >> 16) & 0xFF) * brightness);
            int g = (int) (((colour >> 8) & 0xFF) * brightness);
            int b = (int) ((colour & 0xFF) * brightness);
            float u0 = SpriteAtlas.u0(cell);
            float u1 = SpriteAtlas.u1(cell);
            // Corners sit in the view's x-y plane at the star's depth, so every quad faces the
            // camera; v is 1 at the bottom corners and 0 at the top.
            buffer.method_22912(px - cellHalf, py - cellHalf, pz).method_22913(u0, 1.0f)
                    .method_1336(r, g, b, 255).method_1344();
            buffer.method_22912(px - cellHalf, py + cellHalf, pz).method_22913(u0, 0.0f)
                    .method_1336(r, g, b, 255).method_1344();
            buffer.method_22912(px + cellHalf, py + cellHalf, pz).method_22913(u1, 0.0f)
                    .method_1336(r, g, b, 255).method_1344();
            buffer.method_22912(px + cellHalf, py - cellHalf, pz).method_22913(u1, 1.0f)
                    .method_1336(r, g, b, 255).method_1344();
        }
        class_286.method_43433(buffer.method_1326());
    }

    /**
     * Draws each constellation edge as a flat four-vertex ribbon with no texture, in one colour
     * whose alpha follows the fade, 235 × fade.
     */
    private static void drawFigureLines(Matrix4f sky, StarField field, List<Constellation> figures, float fade) {
        RenderSystem.setShader(class_757::method_34540);
        int colour = SkyPreview.FIGURE_LINE;
        int r = (colour >> 16) & 0xFF;
        int g = (colour >> 8) & 0xFF;
        int b = colour & 0xFF;
        int alpha = Math.round(235.0f * fade);
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1576);
        Vector3f end = new Vector3f();
        Vector3f side = new Vector3f();
        for (Constellation c : figures) {
            for (int e = 0; e < c.edgeCount(); e++) {
                int a = c.edgeStarA(e);
                int d = c.edgeStarB(e);
                SCRATCH.set((float) field.x(a), (float) field.y(a), (float) field.z(a));
                sky.transformDirection(SCRATCH);
                float ax = SCRATCH.x * SKY_RADIUS;
                float ay = SCRATCH.y * SKY_RADIUS;
                float az = SCRATCH.z * SKY_RADIUS;
                SCRATCH.set((float) field.x(d), (float) field.y(d), (float) field.z(d));
                sky.transformDirection(SCRATCH);
                end.set(SCRATCH).mul(SKY_RADIUS);
                // An edge is skipped only when both ends lie behind the view; an edge with one end
                // in front is still drawn.
                if (az >= 0.0f && end.z >= 0.0f) {
                    continue;
                }
                // Width vector perpendicular to both the edge and its midpoint direction,
                // scaled by the texel size and the midpoint depth.
                side.set(end.x - ax, end.y - ay, end.z - az)
                    .cross((ax + end.x) * 0.5f, (ay + end.y) * 0.5f, (az + end.z) * 0.5f);
                // A near-zero cross product means the edge is parallel to its midpoint direction
                // or has zero length, so no width direction exists.
                if (side.lengthSquared() < 1.0e-6f) {
                    continue;
                }
                // Half width shrinks with the average depth of the ends; at full depth 100 and
                // texel 0.25 it is 1.1 × 0.25 × 0.5 = 0.1375.
                float half = LINE_TEXELS * texel() * 0.5f * (-(az + end.z) * 0.5f / SKY_RADIUS);
                // The 0.01 floor keeps edges near the view's side from collapsing to nothing or
                // flipping when the midpoint depth is zero or positive.
                side.normalize(Math.max(half, 0.01f));
                buffer.method_22912(ax - side.x, ay - side.y, az - side.z).method_1336(r, g, b, alpha).method_1344();
                buffer.method_22912(ax + side.x, ay + side.y, az + side.z).method_1336(r, g, b, alpha).method_1344();
                buffer.method_22912(end.x + side.x, end.y + side.y, end.z + side.z).method_1336(r, g, b, alpha).method_1344();
                buffer.method_22912(end.x - side.x, end.y - side.y, end.z - side.z).method_1336(r, g, b, alpha).method_1344();
            }
        }
        class_286.method_43433(buffer.method_1326());
    }
}
