package dev.quaberia.horizons.client;

import dev.quaberia.horizons.HorizonsConfig;
import dev.quaberia.horizons.loading.client.WorldLoaderConfigScreen;
import dev.quaberia.horizons.skies.client.SkySettingsScreen;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_339;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_7919;

/**
 * ---------------------------------------------------------------------------
 * The row of tabs across the top of the settings screens
 *
 * It is stateless over the screen it belongs to: the active tab is told in,
 * not read off the screen, which lets one row serve both screens
 * ---------------------------------------------------------------------------
 */
public final class SettingsTabs {
	public static final int Y = 26;
	public static final int HEIGHT = 20;

	private static final int WIDTH = 100;
	private static final int GAP = 4;

	public enum Tab {
		LOADING,
		SKY
	}

	private SettingsTabs() {
	}

	/**
	 * Always starts on the Sky tab, whichever tab was open last.
	 */
	public static class_437 open(class_437 parent) {
		return new SkySettingsScreen(parent);
	}

	public static void add(int screenWidth, Tab active, class_437 parent, Consumer<class_339> add) {
		// Centres two WIDTH tabs with GAP between them. On a 320-wide screen, left is 160 - 100 -
		// 2 = 58 and the second tab starts at 162.
		int left = screenWidth / 2 - WIDTH - GAP / 2;
		// Each click builds a fresh screen with the same parent, rather than stacking the screen
		// that is open now.
		add.accept(tab(left, Tab.LOADING, active, "loading", () -> new WorldLoaderConfigScreen(parent)));
		add.accept(tab(left + WIDTH + GAP, Tab.SKY, active, "sky", () -> new SkySettingsScreen(parent)));
	}

	private static class_4185 tab(int x, Tab tab, Tab active, String key, Supplier<class_437> target) {
		class_4185 button = class_4185.method_46430(
				class_2561.method_43471("golden-hogs-horizons.settings.tab." + key),
				// Saves what the current screen holds before switching to the other one
				b -> {
					// Writes the whole file, both the loading and the skies sections, not just
					// this tab's.
					HorizonsConfig.save();
					class_310.method_1551().method_1507(target.get());
				}
		).method_46434(x, Y, WIDTH, HEIGHT)
			.method_46436(class_7919.method_47407(class_2561.method_43471("golden-hogs-horizons.settings.tab." + key + ".tooltip")))
			.method_46431();
		// The tab of the screen already open is drawn inactive rather than clickable
		button.field_22763 = tab != active;
		return button;
	}
}
