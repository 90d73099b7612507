// Stand-in for Minecraft's RenderSystem: draws nothing, keeps the render state and records every draw of a frame.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.class_287;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

public final class RenderSystem {
    /** One recorded draw: the state it was drawn with and its vertices (x, y, z, u, v each). */
    public record Draw(String mode, String format, String shader, class_2960 texture, String blend,
            float[] colour, float[] vertices, int count) {
    }

    private static final List<Draw> DRAWS = new ArrayList<>();
    private static Supplier<class_5944> shader = () -> null;
    private static class_2960 texture;
    private static float[] colour = {1.0F, 1.0F, 1.0F, 1.0F};
    private static String blend = "none";

    private RenderSystem() {
    }

    public static void setShaderColor(float r, float g, float b, float a) {
        colour = new float[] {r, g, b, a};
    }

    public static void enableBlend() {
        blend = "default";
    }

    public static void disableBlend() {
        blend = "none";
    }

    public static void blendFunc(GlStateManager.class_4535 source, GlStateManager.class_4534 destination) {
        blend = source + "/" + destination;
    }

    public static void defaultBlendFunc() {
        blend = "default";
    }

    /**
     * Does nothing in this stub, unlike the game's RenderSystem, which sets the depth write mask;
     * the cull calls below are likewise empty.
     */
    public static void depthMask(boolean write) {
    }

    public static void disableCull() {
    }

    public static void enableCull() {
    }

    public static void setShader(Supplier<class_5944> program) {
        shader = program;
    }

    public static void setShaderTexture(int unit, class_2960 id) {
        // Only unit 0 is kept here, while the game's RenderSystem stores a texture for each of
        // several units.
        if (unit == 0) {
            texture = id;
        }
    }

    /** Records a finished buffer as drawn with the current state. */
    public static void record(class_287.class_7433 buffer) {
        class_5944 program = shader.get();
        DRAWS.add(new Draw(buffer.mode().name(), buffer.format().name(), program == null ? "none" : program.name(),
                texture, blend, colour.clone(), buffer.vertices(), buffer.count()));
    }

    /** The draws recorded since the last call. */
    public static List<Draw> takeDraws() {
        List<Draw> taken = List.copyOf(DRAWS);
        DRAWS.clear();
        return taken;
    }
}
