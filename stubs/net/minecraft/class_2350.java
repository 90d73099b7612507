// Stand-in for Minecraft's Direction.
package net.minecraft;

public enum class_2350 {
    /**
     * Only UP exists here, unlike Minecraft's six directions.
     */
    UP;

    public static final class_2350 field_11036 = UP;
}
