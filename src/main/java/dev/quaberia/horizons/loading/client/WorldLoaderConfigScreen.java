/*
 * Settings page for the loading overlay that edits WorldLoaderConfig in place. The constructor
 * records the current values; the three sliders and the backdrop button write straight into the
 * config as they change, so the running overlay sees each change at once. Done calls save and
 * leaves, while the middle button goes through method_25419, which writes the recorded values back
 * before leaving. A Defaults press is also live and unsaved, so leaving without Done undoes it
 * too.
 */
package dev.quaberia.horizons.loading.client;

import dev.quaberia.horizons.client.SettingsTabs;
import dev.quaberia.horizons.loading.BackdropPreset;
import dev.quaberia.horizons.loading.WorldLoaderConfig;

import java.util.function.IntConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_7919;

/**
 * The loading overlay's settings page.
 *
 * <p>Changes apply live while the screen is open. Done saves them; closing
 * any other way restores the values the screen opened with.
 */
public final class WorldLoaderConfigScreen extends class_437 {

	private static final int ROW_WIDTH = 310;
	private static final int ROW_HEIGHT = 20;
	private static final int ROW_SPACING = 30;
	private static final int BUTTON_WIDTH = 100;
	private static final int BUTTON_GAP = 4;

	private final class_437 parent;

	/** What Cancel restores — sliding a slider is live, so it changes the config. */
	private final int enteredMinimumGeneration;
	private final int enteredPreviewTimeout;
	private final int enteredApplyTimeout;
	private final BackdropPreset enteredBackdrop;

	public WorldLoaderConfigScreen(class_437 parent) {
		super(class_2561.method_43471("golden-hogs-horizons.settings.title"));
		this.parent = parent;
		this.enteredMinimumGeneration = WorldLoaderConfig.minimumGenerationSeconds();
		this.enteredPreviewTimeout = WorldLoaderConfig.previewTimeoutSeconds();
		this.enteredApplyTimeout = WorldLoaderConfig.applyTimeoutSeconds();
		this.enteredBackdrop = WorldLoaderConfig.backdrop();
	}

	@Override
	protected void method_25426() {
		// The rows are centred horizontally, and the top never goes above y 56, whatever the
		// screen height.
		int rowLeft = field_22789 / 2 - (ROW_WIDTH / 2);
		int top = Math.max(56, field_22790 / 2 - 60);

		// The tab widgets are added through this screen's own method_37063.
		SettingsTabs.add(field_22789, SettingsTabs.Tab.LOADING, parent, this::method_37063);

		// Rows sit ROW_SPACING apart: three sliders at top, +30 and +60, then the backdrop button
		// at +90.
		addSlider(rowLeft, top, "Overlay minimum",
				"How long the spinning world keeps turning before the real terrain is requested. "
						+ "Lower is quicker; higher gives the animation more room.",
				WorldLoaderConfig.MIN_MINIMUM_GENERATION_SECONDS, WorldLoaderConfig.MAX_MINIMUM_GENERATION_SECONDS,
				WorldLoaderConfig.minimumGenerationSeconds(), WorldLoaderConfig::setMinimumGenerationSeconds);

		addSlider(rowLeft, top + ROW_SPACING, "Terrain preview timeout",
				"How long to wait for the server to sample the terrain. Raise this if the overlay "
						+ "ever reports a timed-out preview, which means the machine needed longer.",
				WorldLoaderConfig.MIN_PREVIEW_TIMEOUT_SECONDS, WorldLoaderConfig.MAX_PREVIEW_TIMEOUT_SECONDS,
				WorldLoaderConfig.previewTimeoutSeconds(), WorldLoaderConfig::setPreviewTimeoutSeconds);

		addSlider(rowLeft, top + ROW_SPACING * 2, "Set spawn timeout",
				"How long to wait for the server to confirm the chosen worldspawn before "
						+ "reporting a failure.",
				WorldLoaderConfig.MIN_APPLY_TIMEOUT_SECONDS, WorldLoaderConfig.MAX_APPLY_TIMEOUT_SECONDS,
				WorldLoaderConfig.applyTimeoutSeconds(), WorldLoaderConfig::setApplyTimeoutSeconds);

		method_37063(backdropButton(rowLeft, top + ROW_SPACING * 3));

		int bottom = field_22790 - 32;
		// The three bottom buttons span 3 * 100 + 2 * 4 = 308 pixels, so the first one starts 154
		// left of centre.
		int leftButton = field_22789 / 2 - (BUTTON_WIDTH * 3 + BUTTON_GAP * 2) / 2;
		method_37063(class_4185.method_46430(class_2561.method_43470("Defaults"),
						button -> {
							WorldLoaderConfig.resetToDefaults();
							// Re-runs the screen setup so the sliders and the backdrop label are
							// rebuilt from the reset config rather than showing stale positions.
							method_41843();
						})
				.method_46434(leftButton, bottom, BUTTON_WIDTH, ROW_HEIGHT).method_46431());

		method_37063(class_4185.method_46430(class_5244.field_24335, button -> method_25419())
				.method_46434(leftButton + BUTTON_WIDTH + BUTTON_GAP, bottom, BUTTON_WIDTH, ROW_HEIGHT)
				.method_46431());

		method_37063(class_4185.method_46430(class_5244.field_24334, button -> saveAndClose())
				.method_46434(leftButton + (BUTTON_WIDTH + BUTTON_GAP) * 2, bottom, BUTTON_WIDTH, ROW_HEIGHT)
				.method_46431());
	}

	/** Cycles through the backdrop presets, one per click. */
	private class_4185 backdropButton(int left, int top) {
		return class_4185.method_46430(backdropLabel(), clicked -> {
					// next() moves to the following preset. The label is rebuilt afterwards
					// because it reads the config, which has just changed.
					WorldLoaderConfig.setBackdrop(WorldLoaderConfig.backdrop().next());
					clicked.method_25355(backdropLabel());
				})
				.method_46434(left, top, ROW_WIDTH, ROW_HEIGHT)
				.method_46436(class_7919.method_47407(class_2561.method_43470(
						"The sky drawn behind the world while it generates. \"Night sky\" is the same "
						+ "seeded star field and galactic band the Sky tab renders in game, so the "
						+ "loading sky matches the one you wake up under.")))
				.method_46431();
	}

	private class_2561 backdropLabel() {
		return class_2561.method_43470("Backdrop: " + WorldLoaderConfig.backdrop().label());
	}

	private void addSlider(int left, int top, String name, String help, int minimum, int maximum, int value,
			IntConsumer setter) {
		SecondsSlider slider = new SecondsSlider(left, top, name, minimum, maximum, value, setter);
		slider.method_47400(class_7919.method_47407(class_2561.method_43470(help)));
		method_37063(slider);
	}

	private void saveAndClose() {
		// Persists the live values; returning directly skips method_25419, so nothing is rolled
		// back.
		WorldLoaderConfig.save();
		returnToParent();
	}

	@Override
	public void method_25419() {
		// Restores all four recorded values, undoing slider moves, backdrop clicks and Defaults
		// alike; nothing is saved here.
		WorldLoaderConfig.setMinimumGenerationSeconds(enteredMinimumGeneration);
		WorldLoaderConfig.setPreviewTimeoutSeconds(enteredPreviewTimeout);
		WorldLoaderConfig.setApplyTimeoutSeconds(enteredApplyTimeout);
		WorldLoaderConfig.setBackdrop(enteredBackdrop);
		returnToParent();
	}

	private void returnToParent() {
		// The client reference may be absent; in that case the config is still restored but the
		// screen is not switched.
		if (field_22787 != null) {
			field_22787.method_1507(parent);
		}
	}

	@Override
	public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
		super.method_25394(graphics, mouseX, mouseY, partialTick);

		graphics.method_27534(field_22793, field_22785, field_22789 / 2, 16, 0xFFFFFF);
		graphics.method_27534(field_22793, class_2561.method_43471("golden-hogs-horizons.settings.footer"),
				field_22789 / 2, field_22790 - 46, 0x808080);
	}

	/** Whole seconds; the value readout says what the integer in the config means. */
	private static final class SecondsSlider extends class_357 {

		private final String label;
		private final int min;
		private final int max;
		private final IntConsumer setter;

		private SecondsSlider(int x, int y, String label, int min, int max, int value, IntConsumer setter) {
			// The slider stores a 0..1 fraction. For example, min 5, max 60 and value 20 give 15 /
			// 55 ≈ 0.273.
			super(x, y, ROW_WIDTH, ROW_HEIGHT, class_2561.method_43473(), (value - min) / (double) (max - min));
			this.label = label;
			this.min = min;
			this.max = max;
			this.setter = setter;
			// Called once here so the label shows the starting value before any drag.
			method_25346();
		}

		@Override
		protected void method_25346() {
			method_25355(class_2561.method_43470(label + ": " + seconds() + " s"));
		}

		@Override
		protected void method_25344() {
			// Each change is pushed to the config right away, which is why the enclosing screen
			// must restore on cancel.
			setter.accept(seconds());
		}

		private int seconds() {
			// Maps the fraction back to whole seconds: 0.273 * 55 ≈ 15.0 rounds to 15, plus 5
			// gives 20. Rounding lets the starting value survive the round trip.
			return min + (int) Math.round(field_22753 * (max - min));
		}
	}
}
