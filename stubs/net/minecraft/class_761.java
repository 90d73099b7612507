// Stand-in for Minecraft's WorldRenderer: the sky in the game's order. The sky colour, the sunrise glow, the sun
// and the moon on the turning sky, then the stars at the world's star brightness.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.Random;

import org.joml.Matrix4f;

/**
 * Every world gets this one sky here. The game picks the sky by dimension type, drawing the End's
 * own sky and none for skyless dimensions. It also draws a dark disc under the horizon when the
 * camera is below it. This stub does neither.
 */
public final class class_761 {
    private static final class_2960 SUN = new class_2960("minecraft", "textures/environment/sun.png");
    private static final class_2960 MOON_PHASES = new class_2960("minecraft", "textures/environment/moon_phases.png");

    private final class_310 client;
    private class_287.class_7433 skyBuffer;
    private class_287.class_7433 starsBuffer;

    class_761(class_310 client) {
        this.client = client;
    }

    public void method_3257(class_4587 matrices, Matrix4f projection, float tickDelta) {
        class_638 world = client.field_1687;
        class_287 buffer = class_289.method_1348().method_1349();
        class_243 sky = world.method_23777(client.field_1773.method_19418().method_19326(), tickDelta);
        RenderSystem.setShaderColor((float) sky.field_1352, (float) sky.field_1351, (float) sky.field_1350, 1.0F);
        RenderSystem.setShader(() -> null);
        RenderSystem.setShaderTexture(0, null);
        drawCached(skyBuffer != null ? skyBuffer : (skyBuffer = skyDisc(buffer)));
        RenderSystem.enableBlend();
        float skyAngle = world.method_30274(tickDelta);
        float[] glow = world.method_28103().method_8485(skyAngle, tickDelta);
        if (glow != null) {
            RenderSystem.setShader(class_757::method_34540);
            RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
            // The sunrise fan is drawn here without any rotation. The game turns it so that it
            // stands at the horizon on the side the sun is on.
            buffer.method_1328(class_293.class_5596.field_27381, class_290.field_1576);
            buffer.method_22912(0.0, 100.0, 0.0).method_1336((int) (glow[0] * 255), (int) (glow[1] * 255),
                    (int) (glow[2] * 255), (int) (glow[3] * 255)).method_1344();
            for (int i = 0; i <= 16; i++) {
                double angle = i * Math.PI * 2.0 / 16.0;
                buffer.method_22912(Math.sin(angle) * 120.0, Math.cos(angle) * 120.0, -Math.cos(angle) * 40.0 * glow[3])
                        .method_1336(0, 0, 0, 0).method_1344();
            }
            class_286.method_43433(buffer.method_1326());
        }
        matrices.method_22903();
        float clear = 1.0F - world.method_8430(tickDelta);
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, clear);
        Matrix4f pose = matrices.method_23760().method_23761()
                .rotateY((float) Math.toRadians(-90.0))
                .rotateX(skyAngle * (float) Math.PI * 2.0F);
        RenderSystem.setShader(class_757::method_34542);
        RenderSystem.setShaderTexture(0, SUN);
        float size = 30.0F;
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22918(pose, -size, 100.0F, -size).method_22913(0.0F, 0.0F).method_1344();
        buffer.method_22918(pose, size, 100.0F, -size).method_22913(1.0F, 0.0F).method_1344();
        buffer.method_22918(pose, size, 100.0F, size).method_22913(1.0F, 1.0F).method_1344();
        buffer.method_22918(pose, -size, 100.0F, size).method_22913(0.0F, 1.0F).method_1344();
        class_286.method_43433(buffer.method_1326());
        size = 20.0F;
        int phase = world.method_30273();
        float u0 = (phase % 4) / 4.0F;
        float v0 = (phase / 4 % 2) / 2.0F;
        RenderSystem.setShaderTexture(0, MOON_PHASES);
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1585);
        buffer.method_22918(pose, -size, -100.0F, size).method_22913(u0 + 0.25F, v0 + 0.5F).method_1344();
        buffer.method_22918(pose, size, -100.0F, size).method_22913(u0, v0 + 0.5F).method_1344();
        buffer.method_22918(pose, size, -100.0F, -size).method_22913(u0, v0).method_1344();
        buffer.method_22918(pose, -size, -100.0F, -size).method_22913(u0 + 0.25F, v0).method_1344();
        class_286.method_43433(buffer.method_1326());
        float stars = world.method_23787(tickDelta) * clear;
        if (stars > 0.0F) {
            RenderSystem.setShaderColor(stars, stars, stars, stars);
            RenderSystem.setShader(() -> null);
            RenderSystem.setShaderTexture(0, null);
            drawCached(starsBuffer != null ? starsBuffer : (starsBuffer = stars(buffer)));
        }
        RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
        RenderSystem.disableBlend();
        RenderSystem.defaultBlendFunc();
        matrices.method_22909();
    }

    /** A buffer built once and kept on the GPU, drawn again each frame. */
    private static void drawCached(class_287.class_7433 buffer) {
        RenderSystem.record(buffer);
    }

    private static class_287.class_7433 skyDisc(class_287 buffer) {
        buffer.method_1328(class_293.class_5596.field_27381, class_290.field_1592);
        buffer.method_22912(0.0, 16.0, 0.0).method_1344();
        for (int i = -180; i <= 180; i += 45) {
            buffer.method_22912(512.0 * Math.cos(Math.toRadians(i)), 16.0, 512.0 * Math.sin(Math.toRadians(i))).method_1344();
        }
        return buffer.method_1326();
    }

    /** The game's fixed star field: 1500 small quads on a sphere. */
    private static class_287.class_7433 stars(class_287 buffer) {
        Random random = new Random(10842L);
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1592);
        for (int i = 0; i < 1500; i++) {
            double x = random.nextFloat() * 2.0 - 1.0;
            double y = random.nextFloat() * 2.0 - 1.0;
            double z = random.nextFloat() * 2.0 - 1.0;
            double size = 0.15 + random.nextFloat() * 0.1;
            double length = Math.sqrt(x * x + y * y + z * z);
            if (length < 0.01 || length > 1.0) {
                continue;
            }
            x = x / length * 100.0;
            y = y / length * 100.0;
            z = z / length * 100.0;
            // These star quads lie flat in the z plane. The game turns each star's quad to face
            // the centre of the sphere, with a random spin.
            buffer.method_22912(x - size, y - size, z).method_1344();
            buffer.method_22912(x + size, y - size, z).method_1344();
            buffer.method_22912(x + size, y + size, z).method_1344();
            buffer.method_22912(x - size, y + size, z).method_1344();
        }
        return buffer.method_1326();
    }
}
