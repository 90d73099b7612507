// Stand-in for Minecraft's ChunkTicketType.
package net.minecraft;

public record class_3230<T>(String name) {
    public static final class_3230<class_3902> field_14030 = new class_3230<>("start");
}
