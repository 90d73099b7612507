package dev.quaberia.horizons.mixin;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the biome manager's private biome-zoom seed.
 */
@Mixin(class_4543.class)
public interface BiomeManagerAccessor {
    /**
     * The string must match the target field's name, or the accessor cannot be applied.
     */
    @Accessor("biomeZoomSeed")
    long quabeRiaSkies$biomeZoomSeed();
}
