package dev.quaberia.horizons.skies.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.compat.ShaderPackDetection;
import dev.quaberia.horizons.skies.sky.BodyArt;
import dev.quaberia.horizons.skies.sky.CelestialCube;

import net.minecraft.class_287;

/**
 * The sun and moon.
 *
 * <p>Replaces vanilla's flat sun and moon with textured, slowly spinning
 * cubes, drawn with additive halos behind them and a phase shadow over the
 * moon. Nothing is replaced while a shader pack is active.
 */
public final class CelestialBodies {
    private static final net.minecraft.class_2960 SUN =
            new net.minecraft.class_2960("golden-hogs-horizons",
                    "textures/environment/sun.png");
    private static final net.minecraft.class_2960 MOON =
            new net.minecraft.class_2960("golden-hogs-horizons",
                    "textures/environment/moon.png");
    private static final net.minecraft.class_2960 HALO =
            new net.minecraft.class_2960("golden-hogs-horizons",
                    "textures/environment/halo.png");

    /** Distance of the bodies from the observer. */
    private static final float DISTANCE = 100.0f;

    /** Body half-sizes, scaled by the configured body scale. */
    private static final float SUN_HALF = 9.0f;
    private static final float MOON_HALF  = 7.0f;

    /** Solar aureole: a wide warm halo plus a tight hot corona, as tinted
     *  additive billboards behind the disc. */
    private static final float SUN_GLOW_HALF = 15.0f;
    private static final float SUN_HALO_HALF = 42.0f;
    private static final int SUN_GLOW_TINT = 0xFFF0C8;
    private static final float SUN_GLOW_ALPHA = 0.85f;
    private static final int SUN_HALO_TINT = 0xFFA43C;
    private static final float SUN_HALO_ALPHA = 0.70f;

    /** Lunar aureole: a faint halo around the moon. */
    private static final int MOON_HALO_TINT = 0x8FA6E0;
    private static final float MOON_HALO_HALF = 21.0f;
    private static final float MOON_HALO_ALPHA = 0.40f;

    /** Strength of the sun's additive self-glow pass. */
    private static final float SUN_SELF_GLOW = 0.22f;
    /**
     * Moon faces are split into 4 x 4 tiles. The phase shadow uses the same tiling so its quads
     * cover the moon's tiles exactly.
     */
    private static final int MOON_TILES = 4;

    /** Offsets the moon's spin from the sun's, in seconds. */
    private static final double MOON_SPIN_OFFSET_SECONDS = 97.0;

    /** Moon opacity by day; it rises to full opacity at night. */
    private static final float MOON_DAY_OPACITY = 0.55f;

    /** How strongly face shading darkens the sun. */
    private static final float SUN_SHADE_DEPTH = 0.28f;
    /** Full face shading for the moon. */
    private static final float MOON_SHADE_DEPTH = 1.0f;

    // render-thread scratch
    private static final org.joml.Vector3f SCRATCH = new org.joml.Vector3f();
    /**
     * Four corners as x,y,z triples; quadVertex reads them at bases 0, 3, 6 and 9, and each
     * corner's z sits at 2, 5, 8 and 11.
     */
    private static final double[] QUAD = new double[12];

    /** Sky pose captured when the vanilla sun is intercepted. */
    private static final org.joml.Matrix4f SUN_POSE = new org.joml.Matrix4f();
    /**
     * Set only by interceptSun. While false, draw does nothing and interceptMoon returns false.
     */
    private static boolean posed;

    private CelestialBodies() {
    }

    /**
     * Captures the sky pose when the custom sun and moon replace vanilla's.
     *
     * @param pose the sky pose
     * @return true if the sun should be drawn by {@link #draw} instead
     */
    public static boolean interceptSun(org.joml.Matrix4f pose) {
        if (!SkiesConfig.skyEnabled() || !SkiesConfig.customSunMoon()
                || ShaderPackDetection.isShaderPackActive()) {
            // Cleared here so neither draw nor the moon uses a pose from an earlier frame.
            posed = false;
            return false;
        }
        // Copies the matrix, so later changes the caller makes to pose don't move the bodies.
        SUN_POSE.set(pose);
        posed = true;
        return true;
    }

    /** The moon rides the pose the sun just stored. */
    public static boolean interceptMoon() {
        // The shader-pack check is repeated because it can change after the sun was intercepted.
        return posed && !ShaderPackDetection.isShaderPackActive();
    }

    /**
     * Draws the sun and moon with their halos, and the moon's phase shadow.
     *
     * @param clear  real-sky clear factor
     * @param night  overall night level
     */
    public static void draw(net.minecraft.class_638 level, float partialTick, float clear, float night) {
        // Nothing is drawn with a non-positive clear factor, the moon included.
        if (!posed || clear <= 0.0f) return;
        double seconds = (level.method_8510() + (double) partialTick) / 20.0;
        float bodyScale = (float) SkiesConfig.bodyScale();
        float sunHalf  = SUN_HALF  * bodyScale;
        float moonHalf = MOON_HALF * bodyScale;

        // Halos first, so the bodies draw over them.
        drawHalo(SUN_POSE, DISTANCE, SUN_HALO_HALF * bodyScale, SUN_HALO_TINT,
                SUN_HALO_ALPHA * clear);
        // The wide halo goes down first, then the tighter glow; both are additive.
        drawHalo(SUN_POSE, DISTANCE, SUN_GLOW_HALF * bodyScale, SUN_GLOW_TINT,
                SUN_GLOW_ALPHA * clear);

        // Sun: a shaded pass, then an additive self-glow pass.
        double[] rot = CelestialCube.rotation(CelestialCube.TILT_RADIANS,
                CelestialCube.spinRadians(seconds));
        // The sun uses one texture cell and one tile per face. The second pass is additive with
        // zero shade depth, so it is unshaded, at 22% alpha (56 when clear is 1).
        drawCube(SUN_POSE, SUN, 1, rot, sunHalf, DISTANCE, 1, Math.round(255.0f * clear),
                SUN_SHADE_DEPTH, false);
        drawCube(SUN_POSE, SUN, 1, rot, sunHalf, DISTANCE, 1, Math.round(255.0f * clear * SUN_SELF_GLOW),
                0.0f, true);

        // Moon halo, opposite the sun.
        drawHalo(SUN_POSE, -DISTANCE, MOON_HALO_HALF * bodyScale, MOON_HALO_TINT,
                MOON_HALO_ALPHA * clear);

        // Moon: spin offset from the sun's, more opaque at night than by day.
        rot = CelestialCube.rotation(CelestialCube.TILT_RADIANS,
                CelestialCube.spinRadians(seconds + MOON_SPIN_OFFSET_SECONDS));
        // Opacity runs from 0.55 by day to 1 at full night; night 0.5 gives 0.775 times clear.
        float moonAlpha = (MOON_DAY_OPACITY + (1.0f - MOON_DAY_OPACITY) * night) * clear;

        // The moon texture holds three cells, so face f uses cell f % 3. It sits at -DISTANCE,
        // opposite the sun.
        drawCube(SUN_POSE, MOON, BodyArt.MOON_FACES, rot, moonHalf, -DISTANCE, MOON_TILES,
                Math.round(255.0f * moonAlpha), MOON_SHADE_DEPTH, false);

        // Phase shadow over the moon's visible faces.
        int phase = level.method_30273();
        // No shadow by day or at phase 0.
        if (night > 0.0f && phase != 0) {
            drawPhaseShadow(SUN_POSE, rot, moonHalf, -DISTANCE, phase,
                    night * clear);
        }
    }

    /** Darkens, tile by tile, the parts of the moon the current phase
     *  leaves in shadow. */
    private static void drawPhaseShadow(
            org.joml.Matrix4f pose, double[] rot, float half, float cy,
            int phase, float strength) {
        // The shadow darkens with normal alpha blending. The additive SRC_ALPHA / ONE blend is put
        // back at the end.
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(net.minecraft.class_757::method_34540);
        // Peaks at 235 at full strength, so the shadow never fully hides the moon.
        int alpha = Math.round(235.0f * strength);
        net.minecraft.class_289 tess = net.minecraft.class_289.method_1348();
        net.minecraft.class_287 buffer = tess.method_1349();
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1576);
        for (int f = 0; f < 6; f++) {
            // Uses the same facing test as drawCube, so shadow tiles land only on faces the moon
            // drew.
            if (CelestialCube.facing(f, rot, half, 0.0, cy, 0.0) <= 0.0) continue;
            for (int i = 0; i < MOON_TILES; i++) {
                for (int j = 0; j < MOON_TILES; j++) {
                    CelestialCube.tile(f, rot, half, 0.0, cy, 0.0, i, j, MOON_TILES, QUAD);
                    // Shadow coordinate: the tile centre's z, normalised by
                    // the half-size and clamped to [-1, 1].
                    double t = (QUAD[2] + QUAD[5] + QUAD[8] + QUAD[11]) * 0.25 / half;
                    t = Math.max(-1.0, Math.min(1.0, t));
                    double shadow = CelestialCube.phaseShadow(phase, t);
                    // Only the sign of the shadow value matters here; the alpha is the same for
                    // every shadowed tile.
                    if (shadow <= 0.0) continue;
                    quadVertex(buffer, pose, 0).method_1336(0, 0, 0, alpha).method_1344();
                    quadVertex(buffer, pose, 3).method_1336(0, 0, 0, alpha).method_1344();
                    quadVertex(buffer, pose, 6).method_1336(0, 0, 0, alpha).method_1344();
                    quadVertex(buffer, pose, 9).method_1336(0, 0, 0, alpha).method_1344();
                }
            }
        }
        net.minecraft.class_286.method_43433(buffer.method_1326());
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
    }

    /** A tinted additive billboard for the aureole blob. */
    private static void drawHalo(org.joml.Matrix4f pose, float cy, float half, int tint, float alpha) {
        // Additive blend with the tint fed through the shader colour, which is reset to white at
        // the end so later draws aren't tinted.
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
        RenderSystem.setShader(
                net.minecraft.class_757::method_34542);
        RenderSystem.setShaderTexture(0, HALO);
        RenderSystem.setShaderColor(
                ((tint >> 16) & 0xFF) / 255.0f, ((tint >> 8) & 0xFF) / 255.0f,
                (tint & 0xFF) / 255.0f, alpha);
        net.minecraft.class_289 tess = net.minecraft.class_289.method_1348();
        net.minecraft.class_287 buffer = tess.method_1349();
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1585);
        // A flat square in the pose's x–z plane at height cy, so it sits on the same axis as the
        // body it surrounds.
        vertex(buffer, pose, -half, cy, -half).method_22913(0f, 0f).method_1344();
        vertex(buffer, pose, -half, cy,  half).method_22913(0f, 1f).method_1344();
        vertex(buffer, pose, half, cy,  half).method_22913(1f, 1f).method_1344();
        vertex(buffer, pose, half, cy, -half).method_22913(1f, 0f).method_1344();
        net.minecraft.class_286.method_43433(buffer.method_1326());
        RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
    }

    /**
     * Draws every cube face of one body that faces the viewer, shaded per face.
     *
     * @param pose         the sky pose
     * @param texture      the texture to map onto the faces
     * @param variants     how many cells the texture holds side by side along U
     * @param rot          the body's rotation
     * @param tiles        each face is split into tiles x tiles quads
     * @param alpha        vertex alpha, 0..255
     * @param shadeDepth   how strongly face shading darkens the body
     * @param additive     true = additive blend; false = SRC_ALPHA /
     *                     ONE_MINUS_SRC_ALPHA blend
     */
    private static void drawCube(org.joml.Matrix4f pose, net.minecraft.class_2960 texture, int variants,
                                 double[] rot, float half, float cy, int tiles, int alpha, float shadeDepth,
                                 boolean additive) {
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                additive ? com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE
                         : com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE_MINUS_SRC_ALPHA);
        RenderSystem.setShader(net.minecraft.class_757::method_34543);
        RenderSystem.setShaderTexture(0, texture);
        // The texture holds its cells side by side along U; faces cycle
        // through them.
        net.minecraft.class_289 tess = net.minecraft.class_289.method_1348();
        net.minecraft.class_287 buffer = tess.method_1349();
        buffer.method_1328(net.minecraft.class_293.class_5596.field_27382,
                net.minecraft.class_290.field_1575);
        // With 3 variants each cell is 1/3 wide. Faces cycle through the cells, so faces f and f +
        // 3 share one.
        float stripWidth = 1.0f / variants;
        for (int f = 0; f < 6; f++) {
            // Skip faces turned away from the viewer.
            double facing = CelestialCube.facing(f, rot, half, 0.0, cy, 0.0);
            if (facing <= 0.0) continue;
            // Blends between full light and the face shade. Shade 0.5 at depth 0.28 gives 0.86, or
            // 219; the moon's depth of 1 uses the shade as is.
            double lit = 1.0 - shadeDepth * (1.0 - CelestialCube.shade(facing));
            int shade = (int) Math.round(255.0 * lit);
            float faceU = f % variants * stripWidth;
            for (int i = 0; i < tiles; i++) {
                for (int j = 0; j < tiles; j++) {
                    CelestialCube.tile(f, rot, half, 0.0, cy, 0.0, i, j, tiles, QUAD);
                    // Tile i takes its slice of the face's cell along U and tile j along V. For
                    // tiles 4, variants 3, f = 1 and i = 2, u0 is 0.5.
                    float u0 = faceU + stripWidth * i / tiles;
                    float u1 = faceU + stripWidth * (i + 1) / tiles;
                    float v0 = (float) j / tiles;
                    float v1 = (float) (j + 1) / tiles;
                    quadVertex(buffer, pose, 0).method_22913(u0, v0).method_1336(shade, shade, shade, alpha).method_1344();
                    quadVertex(buffer, pose, 3).method_22913(u0, v1).method_1336(shade, shade, shade, alpha).method_1344();
                    quadVertex(buffer, pose, 6).method_22913(u1, v1).method_1336(shade, shade, shade, alpha).method_1344();
                    quadVertex(buffer, pose, 9).method_22913(u1, v0).method_1336(shade, shade, shade, alpha).method_1344();
                }
            }
        }
        net.minecraft.class_286.method_43433(buffer.method_1326());
        // Always leaves the additive SRC_ALPHA / ONE blend in place, whichever blend was used.
        RenderSystem.blendFunc(
                com.mojang.blaze3d.platform.GlStateManager.class_4535.SRC_ALPHA,
                com.mojang.blaze3d.platform.GlStateManager.class_4534.ONE);
    }

    private static class_287 quadVertex(
            class_287 buffer, org.joml.Matrix4f pose, int base) {
        return vertex(buffer, pose, (float) QUAD[base], (float) QUAD[base + 1], (float) QUAD[base + 2]);
    }

    private static class_287 vertex(class_287 buffer, org.joml.Matrix4f pose, float x, float y, float z) {
        // Applies the full pose, translation included, and returns the buffer so the caller can
        // chain the remaining vertex attributes.
        pose.transformPosition(x, y, z, SCRATCH);
        buffer.method_22912(SCRATCH.x, SCRATCH.y, SCRATCH.z);
        return buffer;
    }
}
