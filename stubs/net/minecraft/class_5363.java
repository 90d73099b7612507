// Stand-in for Minecraft's DimensionOptions: a dimension's generator.
package net.minecraft;

/**
 * Holds only the generator; Minecraft's record also holds the dimension type.
 */
public record class_5363(class_2794 comp_1013) {
    public static final class_5321<class_5363> field_25412 = new class_5321<>("minecraft:overworld");
}
