/*
 * Renders whole client frames at night and checks that the mod's own star, sun and moon textures
 * replace the game's, and that a config file turning the sky off brings back the vanilla draws. It
 * also checks that the fog colour toward the rising sun takes the share SunwardFog.share gives.
 * Each test enters a new world seeded 11, and afterwards HorizonsConfig is reloaded from the real
 * config folder, undoing the temporary file the second test loads.
 */
package dev.quaberia.horizons.skies.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.HorizonsConfig;
import dev.quaberia.horizons.skies.sky.SunwardFog;
import dev.quaberia.horizons.testing.Game;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_4184;
import net.minecraft.class_638;
import net.minecraft.class_758;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SkyFrameTest {
    @BeforeEach
    void enterWorld() {
        Game.enterNewWorld(11L);
    }

    @AfterEach
    void leaveWorld() {
        HorizonsConfig.load(FabricLoader.getInstance().getConfigDir());
        Game.leave();
    }

    /** What one world frame at midnight drew: each draw's texture, or its format where it has none. */
    private static List<String> midnightFrame() {
        Game.run("time 18000");
        // Renders one frame with method_1523(false); the draws of that frame are then read from
        // lastWorldDraws.
        Game.client().method_1523(false);
        return Game.client().lastWorldDraws.stream()
                .map(d -> d.texture() != null ? d.texture().toString() : d.mode() + " " + d.format()).toList();
    }

    @Test
    void aWorldFrameDrawsTheCustomStarsAndBodiesInsteadOfVanillas() {
        List<String> drawn = midnightFrame();
        assertTrue(drawn.containsAll(List.of("golden-hogs-horizons:textures/environment/stars.png",
                "golden-hogs-horizons:textures/environment/sun.png", "golden-hogs-horizons:textures/environment/moon.png")));
        assertFalse(drawn.contains("minecraft:textures/environment/sun.png"));
        assertFalse(drawn.contains("minecraft:textures/environment/moon_phases.png"));
        assertFalse(drawn.contains("QUADS position"), "the vanilla stars");
    }

    @Test
    void turningTheSkyOffInTheSettingsGivesTheVanillaSkyBack(@TempDir Path dir) throws IOException {
        // Only sky.enabled is set; the file is written in a temporary folder under
        // HorizonsConfig.FILE_NAME, and load reads it from there.
        Files.writeString(dir.resolve(HorizonsConfig.FILE_NAME), "{\"sky\": {\"enabled\": false}}");
        HorizonsConfig.load(dir);
        List<String> drawn = midnightFrame();
        assertTrue(drawn.containsAll(List.of("minecraft:textures/environment/sun.png",
                "minecraft:textures/environment/moon_phases.png", "QUADS position")));
        // The whole draw list is the failure message, so a stray mod texture is easy to spot.
        assertTrue(drawn.stream().noneMatch(d -> d.startsWith("golden-hogs-horizons:")), drawn.toString());
    }

    @Test
    void theFogTakesTheDampedSunwardShareOfTheSunriseGlow() {
        Game.run("time 0");
        class_638 world = Game.client().field_1687;
        class_4184 camera = Game.client().field_1773.method_19418();
        // glow[0] is the channel compared with field_4034 below, and glow[3] is the strength the
        // shares scale.
        float[] glow = world.method_28103().method_8485(world.method_30274(1.0F), 1.0F);
        // The sun rises on +x: facing it the camera looks fully sunward, facing away not at all.
        camera.yaw = -90.0F;
        class_758.method_3210(camera, 1.0F, world, 12, 0.0F);
        float towardSun = class_758.field_4034;
        camera.yaw = 90.0F;
        class_758.method_3210(camera, 1.0F, world, 12, 0.0F);
        float awayFromSun = class_758.field_4034;
        // Puts the yaw back for anything that later uses the shared camera.
        camera.yaw = 0.0F;
        // Unhooked, facing away keeps the plain fog and the ratio is the glow's strength; damped, both
        // directions take a share, and the ratio follows the two shares.
        double sunward = SunwardFog.share(1.0) * glow[3];
        double away = SunwardFog.share(0.0) * glow[3];
        // Both sides measure how far the sunward fog rises from the away value toward glow[0];
        // with sunward 0.6 and away 0.2, say, (0.6 - 0.2) / (1 - 0.2) is 0.5, so the fog facing
        // the sun must sit halfway from awayFromSun to glow[0].
        assertEquals((sunward - away) / (1.0 - away), (towardSun - awayFromSun) / (glow[0] - awayFromSun), 1e-4);
    }
}
