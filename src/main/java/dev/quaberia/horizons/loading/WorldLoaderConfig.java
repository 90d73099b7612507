package dev.quaberia.horizons.loading;

import com.google.gson.JsonObject;

import dev.quaberia.horizons.HorizonsConfig;

import java.util.Properties;

/**
 * ---------------------------------------------------------------------------
 * The preferences the world loading screen takes from the shared config file
 *
 * Every value is optional; a missing one stays at its default. The old
 * {@code .properties} file under {@value #LEGACY_FILE_NAME} is read once, when
 * there is no shared file yet, and carried into the new file
 * ---------------------------------------------------------------------------
 */
public final class WorldLoaderConfig {
	/** The file that held these before the shared config file */
	public static final String LEGACY_FILE_NAME = "golden-hogs-world-loader.properties";

	/** The least amount of time the planet keeps turning before the real terrain is requested */
	public static final int DEFAULT_MINIMUM_GENERATION_SECONDS = 5;

	/**
	 * Bounds are inclusive; 0 becomes 1 and 90 becomes 60.
	 */
	public static final int MIN_MINIMUM_GENERATION_SECONDS = 1;

	public static final int MAX_MINIMUM_GENERATION_SECONDS = 60;

	/** How long to wait for the server's terrain preview */
	public static final int DEFAULT_PREVIEW_TIMEOUT_SECONDS = 60;

	/**
	 * Inclusive bounds for the preview timeout: 5 to 600 seconds.
	 */
	public static final int MIN_PREVIEW_TIMEOUT_SECONDS = 5;

	public static final int MAX_PREVIEW_TIMEOUT_SECONDS = 600;

	/** How long to wait for the server to confirm the new spawn */
	public static final int DEFAULT_APPLY_TIMEOUT_SECONDS = 30;

	/** The sky drawn behind the spinning planet */
	public static final BackdropPreset DEFAULT_BACKDROP = BackdropPreset.DEFAULT;

	/**
	 * Inclusive bounds for the apply timeout: 5 to 300 seconds.
	 */
	public static final int MIN_APPLY_TIMEOUT_SECONDS = 5;

	public static final int MAX_APPLY_TIMEOUT_SECONDS = 300;

	/**
	 * These are the JSON keys section() writes. Renaming one makes existing files fall back to the
	 * default for that value.
	 */
	private static final String KEY_MINIMUM_GENERATION = "minimum_generation_seconds";
	private static final String KEY_PREVIEW_TIMEOUT = "preview_timeout_seconds";
	private static final String KEY_APPLY_TIMEOUT = "apply_timeout_seconds";
	private static final String KEY_BACKDROP = "backdrop";

	/** The key each value had in the properties file this one replaced */
	private static final String LEGACY_KEY_MINIMUM_GENERATION = "minimumGenerationSeconds";
	/**
	 * Read only by readLegacy, during the one-time carry-over.
	 */
	private static final String LEGACY_KEY_PREVIEW_TIMEOUT = "previewTimeoutSeconds";
	private static final String LEGACY_KEY_APPLY_TIMEOUT = "applyTimeoutSeconds";
	private static final String LEGACY_KEY_BACKDROP = "backdrop";

	/**
	 * volatile, because the getters take no lock; a getter on another thread sees the last value
	 * set. The synchronized reads only keep two whole reloads from interleaving.
	 */
	private static volatile int minimumGenerationSeconds = DEFAULT_MINIMUM_GENERATION_SECONDS;
	private static volatile int previewTimeoutSeconds = DEFAULT_PREVIEW_TIMEOUT_SECONDS;
	private static volatile int applyTimeoutSeconds = DEFAULT_APPLY_TIMEOUT_SECONDS;
	private static volatile BackdropPreset backdrop = DEFAULT_BACKDROP;

	private WorldLoaderConfig() {
	}

	public static int minimumGenerationSeconds() {
		return minimumGenerationSeconds;
	}

	public static int previewTimeoutSeconds() {
		return previewTimeoutSeconds;
	}

	public static int applyTimeoutSeconds() {
		return applyTimeoutSeconds;
	}

	public static BackdropPreset backdrop() {
		return backdrop;
	}

	/** Clamps a value into the range the key documents, rather than rejecting it */
	public static void setMinimumGenerationSeconds(int seconds) {
		minimumGenerationSeconds = clamp(seconds, MIN_MINIMUM_GENERATION_SECONDS, MAX_MINIMUM_GENERATION_SECONDS);
	}

	public static void setPreviewTimeoutSeconds(int seconds) {
		previewTimeoutSeconds = clamp(seconds, MIN_PREVIEW_TIMEOUT_SECONDS, MAX_PREVIEW_TIMEOUT_SECONDS);
	}

	public static void setApplyTimeoutSeconds(int seconds) {
		applyTimeoutSeconds = clamp(seconds, MIN_APPLY_TIMEOUT_SECONDS, MAX_APPLY_TIMEOUT_SECONDS);
	}

	/** A null preset falls back to the default */
	public static void setBackdrop(BackdropPreset preset) {
		backdrop = preset == null ? DEFAULT_BACKDROP : preset;
	}

	/**
	 * Changes memory only; nothing is written until save() is called.
	 */
	public static void resetToDefaults() {
		minimumGenerationSeconds = DEFAULT_MINIMUM_GENERATION_SECONDS;
		previewTimeoutSeconds = DEFAULT_PREVIEW_TIMEOUT_SECONDS;
		applyTimeoutSeconds = DEFAULT_APPLY_TIMEOUT_SECONDS;
		backdrop = DEFAULT_BACKDROP;
	}

	/** The minimum generation time, in nanoseconds */
	public static long minimumGenerationNanos() {
		// The long literal makes the multiply 64-bit. The 600-second preview maximum gives
		// 600_000_000_000, which would not fit in an int.
		return minimumGenerationSeconds * 1_000_000_000L;
	}

	public static long previewTimeoutNanos() {
		return previewTimeoutSeconds * 1_000_000_000L;
	}

	public static long applyTimeoutNanos() {
		return applyTimeoutSeconds * 1_000_000_000L;
	}

	/**
	 * Takes the {@code loading} section of the mod's config, which is where
	 * {@link #section()} writes it. A key that is present but unusable is
	 * clamped or ignored with a warning, never thrown
	 */
	public static synchronized void read(JsonObject loading) {
		// An out-of-range value passes through read unclamped, and the setter clamps it. A missing
		// key resets to its default rather than keeping the current value.
		setMinimumGenerationSeconds(read(loading, KEY_MINIMUM_GENERATION, DEFAULT_MINIMUM_GENERATION_SECONDS,
			MIN_MINIMUM_GENERATION_SECONDS, MAX_MINIMUM_GENERATION_SECONDS));

		setPreviewTimeoutSeconds(read(loading, KEY_PREVIEW_TIMEOUT, DEFAULT_PREVIEW_TIMEOUT_SECONDS,
			MIN_PREVIEW_TIMEOUT_SECONDS, MAX_PREVIEW_TIMEOUT_SECONDS));

		setApplyTimeoutSeconds(read(loading, KEY_APPLY_TIMEOUT, DEFAULT_APPLY_TIMEOUT_SECONDS,
			MIN_APPLY_TIMEOUT_SECONDS, MAX_APPLY_TIMEOUT_SECONDS));

		// Any primitive is taken as text, so a number or boolean becomes an unknown id and the
		// default.
		String backdropId = loading.has(KEY_BACKDROP) && loading.get(KEY_BACKDROP).isJsonPrimitive()
			? loading.get(KEY_BACKDROP).getAsString() : null;
		setBackdrop(readBackdrop(backdropId));

		// Runs after all four values are set, so it logs the values in effect.
		log();
	}

	/**
	 * Reads the legacy properties file. Each value still clamps, as in
	 * {@link #read(JsonObject)}
	 */
	public static synchronized void readLegacy(Properties properties) {
		setMinimumGenerationSeconds(read(properties, LEGACY_KEY_MINIMUM_GENERATION,
			DEFAULT_MINIMUM_GENERATION_SECONDS, MIN_MINIMUM_GENERATION_SECONDS, MAX_MINIMUM_GENERATION_SECONDS));

		setPreviewTimeoutSeconds(read(properties, LEGACY_KEY_PREVIEW_TIMEOUT,
			DEFAULT_PREVIEW_TIMEOUT_SECONDS, MIN_PREVIEW_TIMEOUT_SECONDS, MAX_PREVIEW_TIMEOUT_SECONDS));

		setApplyTimeoutSeconds(read(properties, LEGACY_KEY_APPLY_TIMEOUT,
			DEFAULT_APPLY_TIMEOUT_SECONDS, MIN_APPLY_TIMEOUT_SECONDS, MAX_APPLY_TIMEOUT_SECONDS));

		setBackdrop(readBackdrop(properties.getProperty(LEGACY_KEY_BACKDROP)));

		log();
	}

	private static void log() {
		WorldLoader.LOGGER.info("Config: {}={}s, {}={}s, {}={}s, {}={}",
			KEY_MINIMUM_GENERATION, minimumGenerationSeconds, KEY_PREVIEW_TIMEOUT, previewTimeoutSeconds,
			KEY_APPLY_TIMEOUT, applyTimeoutSeconds, KEY_BACKDROP, backdrop.id());
	}

	/** Rewrites the shared file with the current values */
	public static void save() {
		HorizonsConfig.save();
	}

	/**
	 * This section as it is written into the shared file, ending in a newline
	 * and without a trailing comma
	 */
	public static String section() {
		// The values go in unescaped. The numbers are ints and the backdrop id comes from the
		// enum, so the output stays valid JSON while ids hold no quotes. It must end in "  }" plus
		// a newline, since HorizonsConfig.write replaces that last newline to add the comma.
		return "  \"loading\": {\n"
			+ "    \"_comment\": \"The loading screen: a spinning planet while the world generates, then a spawn pick on it. "
			+ "minimum_generation_seconds is how long the planet keeps turning before the real terrain is requested (" + MIN_MINIMUM_GENERATION_SECONDS + " to " + MAX_MINIMUM_GENERATION_SECONDS + "). "
			+ "preview_timeout_seconds is how long to wait for the server's terrain preview; raise it if the overlay reports a timed-out preview on a slow machine (" + MIN_PREVIEW_TIMEOUT_SECONDS + " to " + MAX_PREVIEW_TIMEOUT_SECONDS + "). "
			+ "apply_timeout_seconds is how long to wait for the server to confirm the new spawn (" + MIN_APPLY_TIMEOUT_SECONDS + " to " + MAX_APPLY_TIMEOUT_SECONDS + "). "
			+ "backdrop is the sky drawn behind the planet, one of: " + presetIds() + ".\",\n"
			+ "    \"" + KEY_MINIMUM_GENERATION + "\": " + minimumGenerationSeconds + ",\n"
			+ "    \"" + KEY_PREVIEW_TIMEOUT + "\": " + previewTimeoutSeconds + ",\n"
			+ "    \"" + KEY_APPLY_TIMEOUT + "\": " + applyTimeoutSeconds + ",\n"
			+ "    \"" + KEY_BACKDROP + "\": \"" + backdrop.id() + "\"\n"
			+ "  }\n";
	}

	private static int read(JsonObject section, String key, int fallback, int min, int max) {
		// An object or array under a key counts as missing. A JSON number and a numeric string
		// both parse.
		if (section.has(key) && section.get(key).isJsonPrimitive()) {
			return read(key, section.get(key).getAsString(), fallback, min, max);
		}
		return fallback;
	}

	private static int read(Properties properties, String key, int fallback, int min, int max) {
		return read(key, properties.getProperty(key), fallback, min, max);
	}

	/** Warns about an out-of-range value; the setters do the clamping */
	private static int read(String key, String raw, int fallback, int min, int max) {
		// A blank value counts as absent and gives fallback without a warning.
		if (raw == null || raw.isBlank()) {
			return fallback;
		}
		int parsed;
		try {
			// "5.0", "5s" and values beyond the int range all fail here and fall back with a
			// warning.
			parsed = Integer.parseInt(raw.trim());
		} catch (NumberFormatException exception) {
			WorldLoader.LOGGER.warn("Config key {} is not a whole number ({}), using {}", key, raw, fallback);
			return fallback;
		}
		// Only warns. A minimum generation of 0 logs "clamped to 1" and still returns 0, which the
		// setter then clamps.
		if (parsed != clamp(parsed, min, max)) {
			WorldLoader.LOGGER.warn("Config key {} was {}, clamped to {} (allowed {}..{})",
				key, parsed, clamp(parsed, min, max), min, max);
		}
		return parsed;
	}

	/** An unknown id falls back to the default with a warning */
	private static BackdropPreset readBackdrop(String raw) {
		if (raw == null || raw.isBlank()) {
			return DEFAULT_BACKDROP;
		}
		// Null is passed as the fallback so that an unknown id can be told apart from a match.
		BackdropPreset parsed = BackdropPreset.byId(raw, null);
		if (parsed == null) {
			WorldLoader.LOGGER.warn("Config key {} is {}, which is not one of {}; using {}",
				KEY_BACKDROP, raw.trim(), presetIds(), DEFAULT_BACKDROP.id());
			return DEFAULT_BACKDROP;
		}
		return parsed;
	}

	/** Written into the section's comment, so the file names what it accepts */
	private static String presetIds() {
		StringBuilder ids = new StringBuilder();
		// With the current presets this gives "default, skies".
		for (BackdropPreset preset : BackdropPreset.values()) {
			if (ids.length() > 0) {
				ids.append(", ");
			}
			ids.append(preset.id());
		}
		return ids.toString();
	}

	private static int clamp(int value, int min, int max) {
		// Expects min <= max, which holds for every pair of bounds in this class.
		return Math.max(min, Math.min(max, value));
	}
}
