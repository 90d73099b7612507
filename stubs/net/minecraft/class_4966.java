// Stand-in for Minecraft's VerticalBlockSample: one column of block states from the bottom of the world.
package net.minecraft;

public final class class_4966 {
    private final int bottomY;
    private final class_2680[] states;

    public class_4966(int bottomY, class_2680[] states) {
        this.bottomY = bottomY;
        this.states = states;
    }

    public class_2680 method_32892(int y) {
        int index = y - bottomY;
        return index >= 0 && index < states.length ? states[index] : class_2680.AIR;
    }
}
