// Stand-in for Minecraft's BiomeSource: biomes by biome coordinates (four blocks a step).
package net.minecraft;

public abstract class class_1966 {
    public abstract class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 sampler);
}
