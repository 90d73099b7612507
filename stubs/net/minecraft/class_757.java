// Stand-in for Minecraft's GameRenderer: its shader programs, its camera and the world pass of a frame.
package net.minecraft;

import org.joml.Matrix4f;

public final class class_757 {
    private static final class_5944 POSITION_COLOR = new class_5944("position_color");
    private static final class_5944 POSITION_TEX = new class_5944("position_tex");
    private static final class_5944 POSITION_TEX_COLOR = new class_5944("position_tex_color");

    private final class_310 client;
    private final class_4184 camera;

    class_757(class_310 client) {
        this.client = client;
        this.camera = new class_4184(client);
    }

    public static class_5944 method_34540() {
        return POSITION_COLOR;
    }

    public static class_5944 method_34542() {
        return POSITION_TEX;
    }

    public static class_5944 method_34543() {
        return POSITION_TEX_COLOR;
    }

    public class_4184 method_19418() {
        return camera;
    }

    /** The world layer of a frame: the fog colour, then the sky. */
    void renderWorld(float tickDelta) {
        class_758.method_3210(camera, tickDelta, client.field_1687, 12, 0.0F);
        class_4587 matrices = new class_4587();
        matrices.method_23760().method_23761()
                .rotateX((float) Math.toRadians(camera.pitch))
                .rotateY((float) Math.toRadians(camera.yaw + 180.0F));
        // Fixed 70° field of view and 16:9 aspect; Minecraft takes them from the options and
        // window size.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0), 16.0F / 9.0F, 0.05F, 512.0F);
        client.field_1769.method_3257(matrices, projection, tickDelta);
    }
}
