/*
 * Exercises the sky features inside a live client world: the length of daylight by latitude and
 * season, the twilight tint of the sky colour, and the key that toggles constellation lines. Each
 * test enters a fresh world seeded 5, and afterwards SkiesConfig is reset to defaults before the
 * world is left, so settings changed in one test do not carry into the next.
 */
package dev.quaberia.horizons.skies.client;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.sky.Twilight;
import dev.quaberia.horizons.testing.Game;

import net.minecraft.class_243;
import net.minecraft.class_638;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SkiesInWorldTest {
    @BeforeEach
    void enterWorld() {
        Game.enterNewWorld(5L);
    }

    @AfterEach
    void leaveWorld() {
        SkiesConfig.resetToDefaults();
        Game.leave();
    }

    /** Client ticks the day spends in light, running the world clock through day index day. */
    private static int lightTicks(class_638 world, long day) {
        // Jumps the clock to the first tick of that day; each pass counts a tick as light when its
        // time of day is under 12_000 and then advances the world with method_8441, so the count
        // measures how the clock itself spends the day.
        world.method_8435(day * 24_000L);
        int light = 0;
        while (world.method_8532() < (day + 1) * 24_000L) {
            if (Math.floorMod(world.method_8532(), 24_000L) < 12_000L) {
                light++;
            }
            world.method_8441();
        }
        return light;
    }

    @Test
    void theClockGivesDayAndNightTheShareOfTheLatitudeAndSeason() {
        class_638 world = Game.client().field_1687;
        SkiesConfig.setYearDays(96);
        SkiesConfig.setDaylightLatitude(60.0);
        // Midsummer (day 24) at 60 degrees north is about 18.5 hours of light, midwinter (day 72) 5.5.
        assertEquals(Math.round(24_000 * SkiesConfig.daylight().dayFraction(24)), lightTicks(world, 24), 2);
        // Each call resets the clock to its day, so calling lightTicks repeatedly is safe.
        assertTrue(lightTicks(world, 24) > 18_000 && lightTicks(world, 72) < 6_000);
        SkiesConfig.setDaylightLatitude(0.0);
        // At latitude 0 the count is half the day, 12_000 ticks, within 2 ticks.
        assertEquals(12_000, lightTicks(world, 24), 2);
        SkiesConfig.setDaylightLatitude(60.0);
        SkiesConfig.setDaylightEnabled(false);
        // With daylight off the split is exactly 12_000, with no tolerance.
        assertEquals(12_000, lightTicks(world, 24));
    }

    @Test
    void twilightTintsTheSunsetSkyByItsStrengthAndOffLeavesIt() {
        class_638 world = Game.client().field_1687;
        // 12_500 lies just past the 12_000 point where lightTicks stops counting light.
        world.method_8435(12_500L);
        SkiesConfig.setTwilightEnabled(false);
        class_243 plain = world.method_23777(new class_243(0, 64, 0), 1.0F);
        SkiesConfig.setTwilightEnabled(true);
        SkiesConfig.setTwilightStrength(1.5);
        // Same position and partial tick as the plain colour, so only the tint setting differs
        // between the two readings.
        class_243 tinted = world.method_23777(new class_243(0, 64, 0), 1.0F);
        // The expected colour is the plain sky passed through Twilight.tint at strength 1.5 with
        // the value of method_30274(1.0F), tying the in-world tint to that function.
        float[] expected = {(float) plain.field_1352, (float) plain.field_1351, (float) plain.field_1350};
        Twilight.tint(expected, world.method_30274(1.0F), 1.5);
        // Makes sure the tint changes something at this time, so the array comparison cannot pass
        // merely because nothing was tinted.
        assertNotEquals(plain.field_1352, tinted.field_1352);
        assertArrayEquals(expected, new float[] {(float) tinted.field_1352, (float) tinted.field_1351,
                (float) tinted.field_1350}, 1e-6F);
    }

    @Test
    void theStargazingKeyTogglesTheLinesForTheSessionWithAMessage() {
        // Before any key press the session flag follows the saved config.
        assertEquals(SkiesConfig.constellationLines(), SkyRenderPass.linesShown());
        assertTrue(Game.run("key K").contains("action bar: Constellation lines on"));
        assertTrue(SkyRenderPass.linesShown());
        assertTrue(Game.run("key K").contains("action bar: Constellation lines off"));
        assertTrue(!SkyRenderPass.linesShown());
        // Leaving the world after a toggle puts the flag back to the config value, so a toggle
        // lasts one session only.
        Game.run("key K", "leave");
        assertEquals(SkiesConfig.constellationLines(), SkyRenderPass.linesShown());
    }
}
