// Stand-in for Minecraft's ServerPlayerEntity: the one local player on the integrated server.
package net.minecraft;

import com.mojang.authlib.GameProfile;

public final class class_3222 {
    public final class_3244 field_13987;
    private final GameProfile profile;
    private class_3218 world;
    private double x;
    private double y;
    private double z;
    private float yaw;
    private float pitch;
    private boolean disconnected;

    public class_3222(GameProfile profile, class_3218 world, class_2535 connection, double x, double y, double z) {
        this.profile = profile;
        this.world = world;
        this.x = x;
        this.y = y;
        this.z = z;
        this.field_13987 = new class_3244(this, connection);
    }

    public java.util.UUID method_5667() {
        return profile.id();
    }

    public GameProfile method_7334() {
        return profile;
    }

    public class_3218 method_51469() {
        return world;
    }

    public boolean method_14239() {
        return disconnected;
    }

    public void disconnect() {
        disconnected = true;
    }

    public int method_31477() {
        return (int) Math.floor(x);
    }

    public int method_31478() {
        return (int) Math.floor(y);
    }

    public int method_31479() {
        return (int) Math.floor(z);
    }

    public float method_36454() {
        return yaw;
    }

    public float method_36455() {
        return pitch;
    }

    /** Moves the player and tells the client where it now stands. */
    public void method_14251(class_3218 target, double x, double y, double z, float yaw, float pitch) {
        // Switching worlds only swaps this field, with none of the dimension change that
        // Minecraft's teleport performs.
        this.world = target;
        this.x = x;
        this.y = y;
        this.z = z;
        this.yaw = yaw;
        this.pitch = pitch;
        field_13987.sendPosition();
    }
}
