// Stand-in for Minecraft's WorldBorder, at the game's default size.
package net.minecraft;

public final class class_2784 {
    private static final double HALF = 29_999_984;

    public boolean method_11952(class_2338 pos) {
        return pos.method_10263() + 1 > -HALF && pos.method_10263() < HALF
                && pos.method_10260() + 1 > -HALF && pos.method_10260() < HALF;
    }
}
