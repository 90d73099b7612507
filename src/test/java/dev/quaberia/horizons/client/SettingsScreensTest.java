/*
 * Drives the mod's settings screens through the harness's text commands. The tests check how the
 * screens are reached from the options screen and from modmenu, that each control changes its own
 * setting, that Done and switching tabs save, and that Cancel restores. reloadSaved resets both
 * configs and loads from the game's config directory, so a value only survives a save that really
 * happened. After every test the defaults are saved over the real file and the screen is cleared.
 */
package dev.quaberia.horizons.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.HorizonsConfig;
import dev.quaberia.horizons.loading.BackdropPreset;
import dev.quaberia.horizons.loading.WorldLoaderConfig;
import dev.quaberia.horizons.loading.client.WorldLoaderConfigScreen;
import dev.quaberia.horizons.skies.SkiesConfig;
import dev.quaberia.horizons.skies.client.SkySettingsScreen;
import dev.quaberia.horizons.testing.Game;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_429;
import net.minecraft.class_442;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class SettingsScreensTest {
    /**
     * Shared client from the harness; field_1755 is read throughout as the screen currently open.
     */
    private static final class_310 CLIENT = Game.client();

    @AfterEach
    void restore() {
        SkiesConfig.resetToDefaults();
        WorldLoaderConfig.resetToDefaults();
        HorizonsConfig.save();
        CLIENT.method_1507(null);
    }

    /** Clicks the control whose label starts with label three quarters of the way along it. */
    private static void clickControl(String label) {
        // Takes the first child whose message starts with label, and orElseThrow fails the test
        // when none matches; the colon in labels such as Milky Way: keeps them apart from Milky
        // Way strength.
        class_339 control = CLIENT.field_1755.children().stream()
                .filter(w -> w.method_25369().getString().startsWith(label)).findFirst().orElseThrow();
        // Clicks three quarters across and halfway down. With integer division, a control 200 wide
        // at x 10 is clicked at x 160.
        Game.run("click " + (control.method_46426() + control.method_25368() * 3 / 4) + " "
                + (control.method_46427() + control.method_25364() / 2));
    }

    /** Reads the saved file back over the defaults. */
    private static void reloadSaved() {
        SkiesConfig.resetToDefaults();
        WorldLoaderConfig.resetToDefaults();
        HorizonsConfig.load(FabricLoader.getInstance().getConfigDir());
    }

    @Test
    void theOptionsScreenButtonOpensTheSkyTabAndDoneReturns() {
        // run returns the screen dump as text, so the check looks for the button's label in it.
        assertTrue(Game.run("options").contains("button \"Horizons...\""));
        Game.run("press Horizons...");
        assertInstanceOf(SkySettingsScreen.class, CLIENT.field_1755);
        Game.run("press Done");
        // Done goes back to class_429, the screen the button was pressed on.
        assertInstanceOf(class_429.class, CLIENT.field_1755);
    }

    @Test
    void modMenuOpensTheSkyTabOverItsParent() {
        Game.run("modmenu");
        assertInstanceOf(SkySettingsScreen.class, CLIENT.field_1755);
        Game.run("press Cancel");
        // Cancel returns to class_442, the screen the modmenu command opened it over.
        assertInstanceOf(class_442.class, CLIENT.field_1755);
    }

    @Test
    void everySkyControlChangesItsSettingAndDoneSavesThem() {
        // LinkedHashMap keeps the clicks in the order listed.
        Map<String, Supplier<Object>> settings = new LinkedHashMap<>();
        settings.put("Seasonal daylight", SkiesConfig::daylightEnabled);
        settings.put("Day length", SkiesConfig::cycleMinutes);
        settings.put("Latitude", SkiesConfig::daylightLatitude);
        settings.put("Year", SkiesConfig::yearDays);
        settings.put("Star size", SkiesConfig::starScale);
        settings.put("Constellation lines", SkiesConfig::constellationLines);
        settings.put("Milky Way:", SkiesConfig::milkyWay);
        settings.put("Milky Way strength", SkiesConfig::milkyWayStrength);
        settings.put("Cube sun and moon", SkiesConfig::customSunMoon);
        settings.put("Sun and moon size", SkiesConfig::bodyScale);
        settings.put("Aurora", SkiesConfig::auroraEnabled);
        settings.put("Meteors", SkiesConfig::meteorsEnabled);
        settings.put("Twilight:", SkiesConfig::twilightEnabled);
        settings.put("Twilight strength", SkiesConfig::twilightStrength);
        String shown = Game.run("modmenu", "screen");
        assertFalse(shown.contains("golden-hogs"), shown);
        Map<String, Object> changed = new LinkedHashMap<>();
        settings.forEach((label, setting) -> {
            Object before = setting.get();
            clickControl(label);
            // Each click must change its own setting, and the new value is kept to compare after
            // the reload.
            assertNotEquals(before, setting.get(), label);
            changed.put(label, setting.get());
        });
        Game.run("press Done");
        // Done must have saved, since the reload starts from defaults.
        reloadSaved();
        settings.forEach((label, setting) -> assertEquals(changed.get(label), setting.get(), label));
    }

    @Test
    void defaultsResetTheSkyTabAndCancelPutsBackWhatItOpenedWith() {
        // Set before the screen opens, so 1.5 is what the screen opened with.
        SkiesConfig.setStarScale(1.5);
        Game.run("modmenu");
        clickControl("Milky Way:");
        Game.run("press Defaults");
        // Defaults applies at once: star scale goes to 1.0 and milky way back to true after the
        // click had changed it.
        assertEquals(List.of(1.0, true), List.of(SkiesConfig.starScale(), SkiesConfig.milkyWay()));
        Game.run("press Cancel");
        // Cancel brings back 1.5 and true, the state at opening, not the defaults.
        assertEquals(List.of(1.5, true), List.of(SkiesConfig.starScale(), SkiesConfig.milkyWay()));
    }

    @Test
    void theLoadingTabChangesAndSavesTheLoadingSettings() {
        Game.run("modmenu");
        clickControl("Star size");
        double starScale = SkiesConfig.starScale();
        // Switching tabs saves what the tab left holds.
        Game.run("press Loading");
        assertInstanceOf(WorldLoaderConfigScreen.class, CLIENT.field_1755);
        reloadSaved();
        // The reload proves the Loading tab switch wrote the star size chosen on the sky tab.
        assertEquals(starScale, SkiesConfig.starScale());
        assertTrue(Game.run("press Backdrop").contains("Backdrop: Night sky"));
        clickControl("Overlay minimum");
        clickControl("Terrain preview timeout");
        clickControl("Set spawn timeout");
        List<Object> values = List.of(WorldLoaderConfig.backdrop(), WorldLoaderConfig.minimumGenerationSeconds(),
                WorldLoaderConfig.previewTimeoutSeconds(), WorldLoaderConfig.applyTimeoutSeconds());
        // The backdrop button set SKIES, and these are the values the three-quarter clicks gave
        // the three sliders.
        assertEquals(List.of(BackdropPreset.SKIES, 46, 454, 228), values);
        Game.run("press Done");
        reloadSaved();
        // Done saved the loading tab, so the reloaded values match.
        assertEquals(values, List.of(WorldLoaderConfig.backdrop(), WorldLoaderConfig.minimumGenerationSeconds(),
                WorldLoaderConfig.previewTimeoutSeconds(), WorldLoaderConfig.applyTimeoutSeconds()));
    }
}
