/*
 * Appends one settings button to the options screen after vanilla has built its widgets; pressing
 * it opens the settings tabs with this options screen as their parent.
 */
package dev.quaberia.horizons.mixin;

import dev.quaberia.horizons.client.SettingsTabs;

import net.minecraft.class_2561;
import net.minecraft.class_4185;
import net.minecraft.class_429;
import net.minecraft.class_437;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Adds a settings button to the top-right corner of the options screen so the settings are
 * reachable from outside a world.
 */
@Mixin(class_429.class)
public abstract class OptionsScreenMixin extends class_437 {
    /**
     * Button width in pixels; on a 320-wide screen the left edge lands at 320 - 110 - 6 = 204.
     */
    private static final int WIDTH = 110;

    /**
     * Needed only to extend the screen class; Mixin merges the body into the target, so this never
     * runs.
     */
    protected OptionsScreenMixin(class_2561 title) {
        super(title);
    }

    @Inject(method = "init", at = @At("TAIL"))
    private void quabeRiaSkies$addSkySettings(CallbackInfo ci) {
        // Captured so the click handler passes this screen on as the parent to return to.
        class_437 self = this;
        this.method_37063(class_4185.method_46430(class_2561.method_43471("golden-hogs-horizons.settings.button"),
                        b -> this.field_22787.method_1507(SettingsTabs.open(self)))
                .method_46434(this.field_22789 - WIDTH - 6, 6, WIDTH, 20)
                .method_46431());
    }
}
