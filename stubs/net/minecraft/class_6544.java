// Stand-in for Minecraft's MultiNoiseUtil; its sampler carries nothing the stand-in generator needs.
package net.minecraft;

public final class class_6544 {
    private class_6544() {
    }

    public static final class class_6552 {
    }
}
