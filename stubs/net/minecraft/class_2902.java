// Stand-in for Minecraft's Heightmap.
package net.minecraft;

public final class class_2902 {
    private class_2902() {
    }

    public enum class_2903 {
        MOTION_BLOCKING;

        public static final class_2903 field_13203 = MOTION_BLOCKING;
    }
}
