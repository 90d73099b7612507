// Stand-in for Minecraft's BiomeTags: the tags the stand-in's biomes carry.
package net.minecraft;

public final class class_6908 {
    /**
     * Ids lack the minecraft namespace, unlike Minecraft's tags such as minecraft:is_ocean.
     */
    public static final class_6862<class_1959> field_36508 = new class_6862<>("is_deep_ocean");
    public static final class_6862<class_1959> field_36509 = new class_6862<>("is_ocean");
    public static final class_6862<class_1959> field_36510 = new class_6862<>("is_beach");
    public static final class_6862<class_1959> field_36511 = new class_6862<>("is_river");
    public static final class_6862<class_1959> field_36512 = new class_6862<>("is_mountain");
    public static final class_6862<class_1959> field_36513 = new class_6862<>("is_badlands");
    public static final class_6862<class_1959> field_36515 = new class_6862<>("is_taiga");
    public static final class_6862<class_1959> field_36516 = new class_6862<>("is_jungle");
    public static final class_6862<class_1959> field_36517 = new class_6862<>("is_forest");
    public static final class_6862<class_1959> field_37392 = new class_6862<>("is_savanna");

    private class_6908() {
    }
}
