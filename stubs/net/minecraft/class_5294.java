// Stand-in for Minecraft's DimensionEffects of the overworld: its sky type and its sunrise and sunset glow.
package net.minecraft;

public final class class_5294 {
    public class_5401 method_29992() {
        return class_5401.field_25640;
    }

    /** The glow's colour and strength near sunrise and sunset, or null while the sun is well up or down. */
    public float[] method_8485(float skyAngle, float tickDelta) {
        float height = (float) Math.cos(skyAngle * Math.PI * 2.0);
        if (height < -0.4F || height > 0.4F) {
            return null;
        }
        float across = height / 0.4F * 0.5F + 0.5F;
        float strength = 1.0F - (1.0F - (float) Math.sin(across * Math.PI)) * 0.99F;
        return new float[] {across * 0.3F + 0.7F, across * across * 0.7F + 0.2F, 0.2F, strength * strength};
    }

    public enum class_5401 {
        NORMAL;

        public static final class_5401 field_25640 = NORMAL;
    }
}
