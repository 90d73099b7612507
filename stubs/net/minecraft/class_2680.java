// Stand-in for Minecraft's BlockState: the few blocks the stand-in overworld is made of.
package net.minecraft;

public final class class_2680 {
    public static final class_2680 AIR = new class_2680("air", false, false);
    public static final class_2680 WATER = new class_2680("water", true, false);
    public static final class_2680 STONE = new class_2680("stone", false, true);
    public static final class_2680 GRASS = new class_2680("grass_block", false, true);
    public static final class_2680 SAND = new class_2680("sand", false, true);
    public static final class_2680 SNOW = new class_2680("snow_block", false, true);

    private final String name;
    private final class_3610 fluid;
    private final boolean solid;

    private class_2680(String name, boolean fluid, boolean solid) {
        this.name = name;
        this.fluid = new class_3610(!fluid);
        this.solid = solid;
    }

    public boolean method_26215() {
        return this == AIR;
    }

    public class_3610 method_26227() {
        return fluid;
    }

    /** None of the stand-in's blocks is in a tag. */
    public boolean method_26164(class_6862<class_2680> tag) {
        return false;
    }

    /**
     * Ignores world, pos and direction and returns the block's solid flag, whereas Minecraft
     * checks whether that face of the block's shape is a full square.
     */
    public boolean method_26206(class_3218 world, class_2338 pos, class_2350 direction) {
        return solid;
    }

    public class_265 method_26220(class_3218 world, class_2338 pos) {
        return new class_265(!solid);
    }

    @Override
    public String toString() {
        return name;
    }
}
