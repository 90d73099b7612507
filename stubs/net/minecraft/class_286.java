// Stand-in for Minecraft's BufferRenderer: a draw is recorded, not drawn.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

public final class class_286 {
    private class_286() {
    }

    public static void method_43433(class_287.class_7433 buffer) {
        RenderSystem.record(buffer);
    }
}
