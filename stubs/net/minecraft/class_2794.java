// Stand-in for Minecraft's ChunkGenerator.
package net.minecraft;

public abstract class class_2794 {
    public abstract class_1966 method_12098();

    public abstract int method_16398();

    public abstract class_4966 method_26261(int x, int z, class_3218 world, class_7138 noiseConfig);
}
