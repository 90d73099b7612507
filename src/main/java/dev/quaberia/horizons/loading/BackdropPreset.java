package dev.quaberia.horizons.loading;

/**
 * ---------------------------------------------------------------------------
 * The sky the world loader paints behind the spinning planet
 * ---------------------------------------------------------------------------
 */
public enum BackdropPreset {
	DEFAULT("default", "Default"),

	SKIES("skies", "Night sky");

	private final String id;
	private final String label;

	BackdropPreset(String id, String label) {
		this.id = id;
		this.label = label;
	}

	/**
	 * Written to the config, so it is the serialised name and has to stay the one
	 * that is already written out
	 */
	public String id() {
		return id;
	}

	/** What the button shows; the id is what is written to the config */
	public String label() {
		return label;
	}

	/**
	 * A null or unknown id gives fallback, which may itself be null; WorldLoaderConfig relies on
	 * that to detect unknown ids.
	 */
	public static BackdropPreset byId(String id, BackdropPreset fallback) {
		if (id == null) {
			return fallback;
		}
		// Matching is trimmed and case-insensitive, so " Skies " gives SKIES.
		String trimmed = id.trim();
		for (BackdropPreset preset : values()) {
			if (preset.id.equalsIgnoreCase(trimmed)) {
				return preset;
			}
		}
		return fallback;
	}

	/** For the cycling button, in the order they are listed in */
	public BackdropPreset next() {
		BackdropPreset[] all = values();
		// Wraps around: SKIES.next() is DEFAULT.
		return all[(ordinal() + 1) % all.length];
	}
}
