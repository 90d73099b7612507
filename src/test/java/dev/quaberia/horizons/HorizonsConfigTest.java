/*
 * Tests HorizonsConfig's shared file in a JUnit temporary directory: a read-save-read round trip,
 * moving the two legacy files over, clamping and fallback of bad values, and a malformed file.
 * Every test compares the same seven getters through values(). Both config singletons are reset
 * before and after each test. Afterwards the game's own config directory is loaded again, because
 * save writes to the directory last loaded, which the first test relies on.
 */
package dev.quaberia.horizons;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.loading.BackdropPreset;
import dev.quaberia.horizons.loading.WorldLoaderConfig;
import dev.quaberia.horizons.skies.SkiesConfig;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class HorizonsConfigTest {
    @TempDir
    Path dir;

    /**
     * Runs both before and after each test, so static config state can't leak in from another test
     * or out to one.
     */
    @BeforeEach
    @AfterEach
    void defaults() {
        SkiesConfig.resetToDefaults();
        WorldLoaderConfig.resetToDefaults();
    }

    @AfterEach
    void backToTheGamesFile() {
        // Points later saves back at the real config directory instead of the temporary one JUnit
        // removes.
        HorizonsConfig.load(FabricLoader.getInstance().getConfigDir());
    }

    private List<Object> values() {
        // Order: minimum generation seconds, preview timeout, backdrop, latitude, star scale,
        // twilight strength, milky way.
        return List.of(WorldLoaderConfig.minimumGenerationSeconds(), WorldLoaderConfig.previewTimeoutSeconds(),
                WorldLoaderConfig.backdrop(), SkiesConfig.daylightLatitude(), SkiesConfig.starScale(),
                SkiesConfig.twilightStrength(), SkiesConfig.milkyWay());
    }

    @Test
    void theSharedFileIsReadAndWrittenBackAsItWasRead() throws IOException {
        Path file = dir.resolve(HorizonsConfig.FILE_NAME);
        // The backdrop is padded and in mixed case, and the expected SKIES shows that load trims
        // and matches it.
        Files.writeString(file, "{\"loading\": {\"minimum_generation_seconds\": 12, \"backdrop\": \" Skies \"},"
                + "\"daylight\": {\"latitude_degrees\": -33.5}, \"sky\": {\"star_scale\": 1.5, \"milky_way\": false},"
                + "\"twilight\": {\"strength\": 0.25}}");
        HorizonsConfig.load(dir);
        // 60 is the preview timeout the file leaves out, so it comes from the defaults.
        List<Object> read = List.of(12, 60, BackdropPreset.SKIES, -33.5, 1.5, 0.25, false);
        assertEquals(read, values());
        HorizonsConfig.save();
        // Resets first, so the second load must bring every value back from the saved file rather
        // than from memory.
        defaults();
        HorizonsConfig.load(dir);
        assertEquals(read, values());
    }

    @Test
    void theLegacyFilesAreCarriedOverOnceAndSetAside() throws IOException {
        Files.writeString(dir.resolve(HorizonsConfig.LEGACY_SKIES_FILE), "{\"sky\": {\"star_scale\": 0.75}}");
        // The loading legacy file is key=value text, not JSON.
        Files.writeString(dir.resolve(WorldLoaderConfig.LEGACY_FILE_NAME), "minimumGenerationSeconds=9\nbackdrop=skies\n");
        HorizonsConfig.load(dir);
        // What the legacy files leave out keeps its default: preview timeout 60, latitude 48.0,
        // twilight strength 1.0, milky way on.
        assertEquals(List.of(9, 60, BackdropPreset.SKIES, 48.0, 0.75, 1.0, true), values());
        assertTrue(Files.exists(dir.resolve(HorizonsConfig.FILE_NAME)));
        // The skies legacy file is renamed with MIGRATED_SUFFIX and the loading one no longer
        // exists under its old name, so the second load reads only the shared file.
        assertTrue(Files.exists(dir.resolve(HorizonsConfig.LEGACY_SKIES_FILE + HorizonsConfig.MIGRATED_SUFFIX)));
        assertFalse(Files.exists(dir.resolve(WorldLoaderConfig.LEGACY_FILE_NAME)));
        defaults();
        HorizonsConfig.load(dir);
        assertEquals(List.of(9, 60, BackdropPreset.SKIES, 48.0, 0.75, 1.0, true), values());
    }

    @Test
    void outOfRangeValuesAreClampedAndUnknownOnesFallBack() throws IOException {
        // The preview timeout is given as a string and is still read as a number.
        Files.writeString(dir.resolve(HorizonsConfig.FILE_NAME), "{\"loading\": {\"minimum_generation_seconds\": 0,"
                + "\"preview_timeout_seconds\": \"9999\", \"backdrop\": \"aurora\"},"
                + "\"sky\": {\"star_scale\": 5}, \"twilight\": {\"strength\": -1}}");
        HorizonsConfig.load(dir);
        // 0 is raised to 1, 9999 is capped at 600, star scale 5 is capped at 2.0, twilight -1
        // becomes 0.0, and the unknown backdrop falls back to DEFAULT.
        assertEquals(List.of(1, 600, BackdropPreset.DEFAULT, 48.0, 2.0, 0.0, true), values());
    }

    @Test
    void aMalformedFileLeavesTheDefaultsAndTheVanillaClock() throws IOException {
        // Truncated JSON that cannot be parsed.
        Files.writeString(dir.resolve(HorizonsConfig.FILE_NAME), "{\"sky\": [1, 2");
        HorizonsConfig.load(dir);
        assertEquals(List.of(5, 60, BackdropPreset.DEFAULT, 48.0, 1.0, 1.0, true), values());
        // The setting reads true, yet daylight() reports it off, so a failed read leaves the clock
        // vanilla.
        assertTrue(SkiesConfig.daylightEnabled());
        assertFalse(SkiesConfig.daylight().enabled());
    }
}
