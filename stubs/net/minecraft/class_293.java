// Stand-in for Minecraft's VertexFormat and its draw modes.
package net.minecraft;

public record class_293(String name) {
    public enum class_5596 {
        QUADS,
        TRIANGLE_FAN;

        public static final class_5596 field_27382 = QUADS;
        public static final class_5596 field_27381 = TRIANGLE_FAN;
    }
}
