// Stand-in for Minecraft's VoxelShape: empty or a full block.
package net.minecraft;

public record class_265(boolean method_1110) {
}
