// Stand-in for Minecraft's Camera: at the player's eyes, turned by a yaw and a pitch in degrees.
package net.minecraft;

import org.joml.Vector3f;

public final class class_4184 {
    private final class_310 client;
    public float yaw;
    public float pitch;

    class_4184(class_310 client) {
        this.client = client;
    }

    public class_2338 method_19328() {
        class_746 player = client.field_1724;
        return player == null ? new class_2338(0, 64, 0)
                : new class_2338(player.method_31477(), player.method_31478() + 1, player.method_31479());
    }

    public class_243 method_19326() {
        class_2338 at = method_19328();
        return new class_243(at.method_10263() + 0.5, at.method_10264() + 0.62, at.method_10260() + 0.5);
    }

    /** The horizontal direction the camera looks in. */
    public Vector3f method_19335() {
        double radians = Math.toRadians(yaw);
        // Pitch is ignored and y is always 0; Minecraft's vector also tilts with pitch.
        return new Vector3f((float) -Math.sin(radians), 0.0F, (float) Math.cos(radians));
    }
}
