/*
 * Hooks class_761's renderSky in four places that share state captured at the start of each call.
 * The head capture copies the model-view matrix into a reused Matrix4f and keeps references to the
 * pose stack and the projection. The sun wrapper later reads the pose stack's current top, which
 * by then carries the sun rotation, while the sky pass uses the copy taken before that rotation.
 * Each vanilla sun or moon draw is skipped when CelestialBodies reports that it drew its own body.
 * The star-brightness read is where SkyRenderPass draws, and it hides the vanilla stars by
 * returning zero.
 */
package dev.quaberia.horizons.mixin;

import com.llamalad7.mixinextras.injector.v2.WrapWithCondition;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.quaberia.horizons.skies.client.CelestialBodies;
import dev.quaberia.horizons.skies.client.SkyRenderPass;

import net.minecraft.class_287;
import net.minecraft.class_4587;
import net.minecraft.class_638;
import net.minecraft.class_761;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the custom sky in the world's sky pass: the cube sun and moon take the place of the flat
 * ones, and the custom night sky takes the place of the vanilla stars.
 */
@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    /**
     * The frame's matrices as renderSky received them, before it turns them with the sun.
     */
    @Unique
    private class_4587 quabeRiaSkies$poseStack;
    /**
     * Filled with set, which copies the values, so it keeps the head-of-call matrix whatever
     * renderSky later does to the stack.
     */
    @Unique
    private final Matrix4f quabeRiaSkies$modelView = new Matrix4f();
    /**
     * Holds a reference, not a copy, and is null until the first renderSky call reaches the head
     * injection.
     */
    @Unique
    private Matrix4f quabeRiaSkies$projection;

    /**
     * Runs at HEAD, so all three fields are set before the wrappers below read them in the same
     * call.
     */
    @Inject(method = "renderSky", at = @At("HEAD"))
    private void quabeRiaSkies$capture(class_4587 poseStack, Matrix4f projection, float partialTick, CallbackInfo ci) {
        quabeRiaSkies$poseStack = poseStack;
        quabeRiaSkies$modelView.set(poseStack.method_23760().method_23761());
        quabeRiaSkies$projection = projection;
    }

    /**
     * The vanilla sun is the second buffer drawn; the pose it is drawn with is the sky pose.
     */
    @WrapWithCondition(method = "renderSky", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V", ordinal = 1))
    private boolean quabeRiaSkies$drawVanillaSun(class_287.class_7433 buffer) {
        // Reads the stack's top at the moment of the draw, which is the sky pose with the sun
        // rotation applied; a true from interceptSun turns into false here, and the vanilla buffer
        // is not drawn.
        return !CelestialBodies.interceptSun(quabeRiaSkies$poseStack.method_23760().method_23761());
    }

    /**
     * Ordinal 2 is the third drawWithShader call in renderSky, the vanilla moon; interceptMoon
     * needs no pose.
     */
    @WrapWithCondition(method = "renderSky", at = @At(value = "INVOKE", target = "Lcom/mojang/blaze3d/vertex/BufferUploader;drawWithShader(Lcom/mojang/blaze3d/vertex/BufferBuilder$RenderedBuffer;)V", ordinal = 2))
    private boolean quabeRiaSkies$drawVanillaMoon(class_287.class_7433 buffer) {
        return !CelestialBodies.interceptMoon();
    }

    /**
     * Read once a frame where the vanilla stars are drawn: the custom sky is drawn here, and a zero
     * brightness then skips the vanilla stars.
     */
    @WrapOperation(method = "renderSky", at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;getStarBrightness(F)F"))
    private float quabeRiaSkies$drawSky(class_638 level, float partialTick, Operation<Float> original) {
        // Passes the matrix copied at HEAD, not the stack's current top, so the custom sky is
        // drawn without the sun's rotation.
        if (SkyRenderPass.render(level, quabeRiaSkies$modelView, quabeRiaSkies$projection, partialTick)) {
            return 0.0F;
        }
        // When the custom pass did not draw, the original call runs with the same arguments, so
        // the vanilla stars keep their usual brightness.
        return original.call(level, partialTick);
    }
}
