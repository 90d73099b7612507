package dev.quaberia.horizons.skies.client;

import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.compat.ShaderPackDetection;
import dev.quaberia.horizons.skies.sky.Twilight;

import net.minecraft.class_5294;
import net.minecraft.class_638;

/**
 * Tints the overworld sky color by the time of day. Enabled and scaled by config.
 *
 * Stands down entirely when a shader pack is active.
 */
public final class TwilightTint {
    /**
     * One shared buffer, so a caller must copy the result before the next call overwrites it.
     */
    private static final float[] RGB = new float[3];

    private TwilightTint() {}

    public static boolean applies(class_638 level) {
        return SkiesConfig.twilightEnabled()
                && SkiesConfig.twilightStrength() > 0.0
                && level.method_28103().method_29992() == class_5294.class_5401.field_25640
                && !ShaderPackDetection.isShaderPackActive();
    }

    /**
     * Tints the RGB in place. The configured strength is weakened by rain, down to 30%
     * at full rain.
     */
    public static void tint(class_638 level, float partialTick, float[] rgb) {
        // The rain factor scales strength from 100% dry to 30% in full rain. Example: strength 0.8
        // at rain 0.5 gives 0.8 * 0.65 = 0.52.
        double strength = SkiesConfig.twilightStrength() * (1.0 - level.method_8430(partialTick) * 0.7);
        Twilight.tint(rgb, level.method_30274(partialTick), strength);
    }

    /** Same as above for three separate components; returns a shared array. */
    public static float[] tint(class_638 level, float partialTick, float r, float g, float b) {
        // Callers holding separate components reuse the static buffer, so no array is allocated
        // per call.
        RGB[0] = r;
        RGB[1] = g;
        RGB[2] = b;
        tint(level, partialTick, RGB);
        return RGB;
    }
}
