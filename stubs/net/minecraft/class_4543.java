// Stand-in for Minecraft's BiomeAccess: it keeps the hashed world seed private.
package net.minecraft;

public class class_4543 {
    private final long field_20641;

    class_4543(long seed) {
        this.field_20641 = seed;
    }
}
