/*
 * Checks the order of draws CelestialBodies makes for the sun, moon and their halos, reading them
 * back from the RenderSystem recorder; untextured position_color draws are listed by format, all
 * others by texture path.
 */
package dev.quaberia.horizons.skies.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.List;

import net.minecraft.class_3754;
import net.minecraft.class_638;

import org.joml.Matrix4f;
import org.junit.jupiter.api.Test;

class CelestialBodiesTest {
    private static List<String> drawn(long dayTime) {
        // Empties the recorder first so only this call's draws come back.
        RenderSystem.takeDraws();
        CelestialBodies.draw(new class_638(1L, dayTime, new class_3754(1L)), 0.0F, 1.0F, 1.0F);
        return RenderSystem.takeDraws().stream()
                .map(d -> d.format().equals("position_color") ? d.format() : d.texture().path()).toList();
    }

    @Test
    void drawsTheCubesWithHalosAndTheMoonPhaseShadowOnceTheSunIsIntercepted() {
        // The sun must be intercepted, returning true, before the bodies are drawn.
        assertTrue(CelestialBodies.interceptSun(new Matrix4f()));
        String sun = "textures/environment/sun.png";
        String moon = "textures/environment/moon.png";
        String halo = "textures/environment/halo.png";
        // The full moon (phase 0) casts no shadow; a day later, phase 1 shadows part of it.
        assertEquals(List.of(halo, halo, sun, sun, halo, moon), drawn(18_000L));
        // 42_000 is 18_000 plus one 24_000-tick day, so the moon moves to the next phase and its
        // shadow adds the position_color draw.
        assertEquals(List.of(halo, halo, sun, sun, halo, moon, "position_color"), drawn(42_000L));
    }
}
