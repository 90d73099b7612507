/*
 * Replaces the result of every Vector3f dot call inside class_758's setupColor with
 * SunwardFog.share of that result, so the sunward value is damped before the fog colour uses it.
 */
package dev.quaberia.horizons.mixin;

import com.llamalad7.mixinextras.injector.ModifyExpressionValue;

import dev.quaberia.horizons.skies.sky.SunwardFog;

import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Damps how sunward the camera looks before the fog colour blends toward the sunrise glow.
 */
@Mixin(class_758.class)
public abstract class FogRendererMixin {
    @ModifyExpressionValue(method = "setupColor", at = @At(value = "INVOKE", target = "Lorg/joml/Vector3f;dot(Lorg/joml/Vector3fc;)F"))
    private static float quabeRiaSkies$dampSunward(float sunward) {
        // share returns a double, which is narrowed back to float because the replaced expression
        // is a float.
        return (float) SunwardFog.share(sunward);
    }
}
