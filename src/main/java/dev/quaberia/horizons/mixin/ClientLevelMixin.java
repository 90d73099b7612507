package dev.quaberia.horizons.mixin;

import com.llamalad7.mixinextras.injector.ModifyReturnValue;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;
import com.llamalad7.mixinextras.injector.wrapoperation.WrapOperation;

import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.client.TwilightTint;

import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_638;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;

/**
 * Binds the client level's sky state to the skies settings: the day clock follows the configured
 * daylight curve, and the sky colour gets the {@link TwilightTint} where it applies.
 */
@Mixin(class_638.class)
public abstract class ClientLevelMixin {
    /**
     * Carries the fractional part of the daylight clock from one tick to the next.
     */
    @Unique
    private final double[] quabeRiaSkies$carry = {0.0};

    /**
     * Drives the world clock with the daylight curve instead of the steady one-tick step.
     *
     * <p>Only with an integrated server running; otherwise the vanilla time is kept.
     */
    @WrapOperation(
            method = "tickTime",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/client/multiplayer/ClientLevel;setDayTime(J)V"))
    private void quabeRiaSkies$advanceClock(class_638 self, long vanillaNext, Operation<Void> original) {
        // The curve is used only when method_1496() is true. Otherwise vanilla's next value passes
        // through unchanged.
        if (class_310.method_1551().method_1496()) {
            // vanillaNext - 1 recovers the time before vanilla's one-tick step, so the curve
            // advances from the same point. For example, 6001 becomes 6000.
            original.call(self, SkiesConfig.daylight().advance(vanillaNext - 1L, quabeRiaSkies$carry));
        } else {
            original.call(self, vanillaNext);
        }
    }

    /**
     * Applies the {@link TwilightTint} to the sky colour the level returns.
     */
    @ModifyReturnValue(method = "getSkyColor", at = @At("RETURN"))
    private class_243 quabeRiaSkies$tintSky(class_243 colour, class_243 position, float partialTick) {
        class_638 self = (class_638) (Object) this;
        // When the tint does not apply, the original vector is returned as is.
        if (!TwilightTint.applies(self)) {
            return colour;
        }
        // Components are narrowed to float for the tint and widened back. The argument order
        // matches the constructor order used below.
        float[] rgb = TwilightTint.tint(self, partialTick,
                (float) colour.field_1352, (float) colour.field_1351, (float) colour.field_1350);
        return new class_243(rgb[0], rgb[1], rgb[2]);
    }
}
