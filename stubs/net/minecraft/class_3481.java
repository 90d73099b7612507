// Stand-in for Minecraft's BlockTags: the one tag the spawn search excludes as a floor.
package net.minecraft;

public final class class_3481 {
    public static final class_6862<class_2680> field_15467 = new class_6862<>("leaves");

    private class_3481() {
    }
}
