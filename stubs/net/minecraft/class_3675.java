// Stand-in for Minecraft's InputUtil: the key binding's input type.
package net.minecraft;

public final class class_3675 {
    private class_3675() {
    }

    public enum class_307 {
        KEYSYM;

        public static final class_307 field_1668 = KEYSYM;
    }
}
