// Stand-in for Minecraft's RegistryKeys.
package net.minecraft;

public final class class_7924 {
    public static final class_5321<class_2378<class_5363>> field_41224 = new class_5321<>("minecraft:dimension");

    private class_7924() {
    }
}
