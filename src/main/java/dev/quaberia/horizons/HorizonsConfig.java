package dev.quaberia.horizons;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.quaberia.horizons.loading.WorldLoaderConfig;
import dev.quaberia.horizons.skies.SkiesConfig;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

/**
 * ---------------------------------------------------------------------------
 * The one config file the whole mod reads and writes
 *
 * The older separate files are read once, when this one does not exist, and
 * carried over; they are then set aside and never read again
 * ---------------------------------------------------------------------------
 */
public final class HorizonsConfig {
	public static final String FILE_NAME = "golden-hogs-horizons.json";
	/** The skies config file from before the settings were merged into one file */
	public static final String LEGACY_SKIES_FILE = "golden-hogs-skies.json";

	/** Suffixed in place instead of deleted */
	public static final String MIGRATED_SUFFIX = ".migrated";

	/**
	 * Set by either load overload, but only the no-argument load checks it, so load(Path) always
	 * reads again.
	 */
	private static boolean loaded;
	/**
	 * Null until some load has run; save does nothing before then.
	 */
	private static Path configDir;

	private HorizonsConfig() {
	}

	/** Loads from the game's config directory, once; later calls do nothing */
	public static synchronized void load() {
		if (loaded) {
			return;
		}
		load(FabricLoader.getInstance().getConfigDir());
	}

	/** Loads from the given directory, every time it is called */
	public static synchronized void load(Path dir) {
		// Marked loaded before reading, so a read that fails is not retried by the no-argument
		// load.
		loaded = true;
		configDir = dir;
		Path file = dir.resolve(FILE_NAME);
		try {
			// An existing merged file wins; the legacy files are then never looked at, even if
			// they are still present.
			if (Files.exists(file)) {
				JsonObject root = parse(file);
				WorldLoaderConfig.read(section(root, "loading"));
				SkiesConfig.read(root);
				return;
			}
			// No merged file yet: carry over whatever the old files hold
			Path legacySkies = dir.resolve(LEGACY_SKIES_FILE);
			if (Files.exists(legacySkies)) {
				SkiesConfig.read(parse(legacySkies));
			} else {
				// Read with an empty object, so every skies key is treated as unset.
				SkiesConfig.read(new JsonObject());
			}
			Path legacyLoader = dir.resolve(WorldLoaderConfig.LEGACY_FILE_NAME);
			if (Files.exists(legacyLoader)) {
				Properties properties = new Properties();
				try (Reader reader = Files.newBufferedReader(legacyLoader, StandardCharsets.UTF_8)) {
					properties.load(reader);
				}
				WorldLoaderConfig.readLegacy(properties);
			} else {
				WorldLoaderConfig.read(new JsonObject());
			}
			// The merged file is written only on this path. Once it exists, later loads take the
			// early return and write nothing.
			write(file);
			// The old files are set aside only once the merged file holds their settings, so a
			// failure above leaves them to be carried over on the next start.
			if (Files.exists(legacySkies)) {
				setAside(legacySkies);
			}
			if (Files.exists(legacyLoader)) {
				setAside(legacyLoader);
			}
		} catch (IOException | RuntimeException e) {
			// Any failure ends here, including one partway through the carry-over. Sections
			// already read before the failure keep the values they read.
			QuabeRiaHorizons.LOGGER.warn("[Horizons] config {} unusable, the clock runs as vanilla and everything else at its defaults: {}", file, e.toString());
			SkiesConfig.useVanillaDaylight();
		}
	}

	/**
	 * Rewrites the file from what is in memory: every key is written again from
	 * its current value, so hand-made changes to the comments are not kept
	 */
	public static synchronized void save() {
		if (configDir == null) {
			return;
		}
		try {
			write(configDir.resolve(FILE_NAME));
		} catch (IOException | RuntimeException e) {
			QuabeRiaHorizons.LOGGER.warn("[Horizons] could not write config {}: {}", configDir.resolve(FILE_NAME), e.toString());
		}
	}

	/**
	 * A malformed file throws; {@link #load(Path)} turns that into a warning and
	 * the mod's defaults
	 */
	private static JsonObject parse(Path file) throws IOException {
		// getAsJsonObject also throws when the top level is not an object, such as an array. That
		// lands in the same catch in load.
		return JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8)).getAsJsonObject();
	}

	private static JsonObject section(JsonObject root, String name) {
		// A missing or non-object loading entry reads as empty, so every loading key takes its
		// default.
		return root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : new JsonObject();
	}

	/**
	 * Kept as {@code .migrated} rather than deleted. The log says what moved and
	 * where, once, on the run that moved it
	 */
	private static void setAside(Path legacy) throws IOException {
		// For example, golden-hogs-skies.json becomes golden-hogs-skies.json.migrated, and an
		// older .migrated copy is overwritten.
		Path aside = legacy.resolveSibling(legacy.getFileName() + MIGRATED_SUFFIX);
		Files.move(legacy, aside, StandardCopyOption.REPLACE_EXISTING);
		QuabeRiaHorizons.LOGGER.info("[Horizons] carried the settings in {} over to {}; the old file is kept as {} and no longer read", legacy.getFileName(), FILE_NAME, aside.getFileName());
	}

	private static void write(Path file) throws IOException {
		// Creates the config directory if it is absent. The loading section's closing line "  }"
		// is written as "  }," before the skies sections.
		Files.createDirectories(file.getParent());
		// The loading section gets a trailing comma, since the skies sections follow it
		String body = "{\n"
			+ WorldLoaderConfig.section().replaceFirst("\n$", ",\n")
			+ SkiesConfig.sections()
			+ "}\n";
		Files.writeString(file, body, StandardCharsets.UTF_8);
		QuabeRiaHorizons.LOGGER.info("[Horizons] wrote config to {}", file);
	}
}
