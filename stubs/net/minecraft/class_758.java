// Stand-in for Minecraft's BackgroundRenderer: the fog colour, from the sky's brightness, drawn toward the sunrise
// glow by how much the camera faces the sun.
package net.minecraft;

import org.joml.Vector3f;

public final class class_758 {
    public static float field_4034;
    public static float field_4033;
    public static float field_4032;

    private class_758() {
    }

    public static void method_3210(class_4184 camera, float tickDelta, class_638 world, int viewDistance, float skyDarkness) {
        float skyAngle = world.method_30274(tickDelta);
        float light = Math.max(0.0F, Math.min(1.0F, (float) Math.cos(skyAngle * Math.PI * 2.0) * 2.0F + 0.5F));
        // A fixed base colour; Minecraft samples nearby biomes' fog colours and blends in the sky
        // colour and rain.
        float red = 0.75F * light;
        float green = 0.85F * light;
        float blue = 1.0F * light;
        if (viewDistance >= 4) {
            float side = Math.sin(skyAngle * Math.PI * 2.0) > 0.0 ? -1.0F : 1.0F;
            float sunward = camera.method_19335().dot(new Vector3f(side, 0.0F, 0.0F));
            if (sunward < 0.0F) {
                sunward = 0.0F;
            }
            if (sunward > 0.0F) {
                float[] glow = world.method_28103().method_8485(skyAngle, tickDelta);
                if (glow != null) {
                    sunward *= glow[3];
                    red = red * (1.0F - sunward) + glow[0] * sunward;
                    green = green * (1.0F - sunward) + glow[1] * sunward;
                    blue = blue * (1.0F - sunward) + glow[2] * sunward;
                }
            }
        }
        field_4034 = red;
        field_4033 = green;
        field_4032 = blue;
    }
}
