/*
 * Settings tab that edits SkiesConfig live in three columns of toggles and sliders, with a row of
 * three buttons at the bottom. The constructor snapshots every setting it may restore, including
 * several that have no widget here. Each widget writes its value to the config as soon as it
 * changes. The save button persists the config and returns to the parent screen. The override of
 * method_25419, reached from the middle button, writes the whole snapshot back before returning,
 * so edits made since opening are undone.
 */
package dev.quaberia.horizons.skies.client;

import dev.quaberia.horizons.client.SettingsTabs;
import dev.quaberia.horizons.skies.SkiesConfig;

import java.util.function.Consumer;
import java.util.function.DoubleConsumer;
import java.util.function.DoubleFunction;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5676;
import net.minecraft.class_7919;

/**
 * The Skies settings tab, in three columns: Daylight | Sky | Atmosphere.
 * Cancel restores the values the screen was opened with.
 */
public final class SkySettingsScreen extends class_437 {
    /**
     * Widgets are COLUMN_WIDTH wide with GAP between columns; ROW_SPACING leaves 4 pixels between
     * rows of height ROW_HEIGHT.
     */
    private static final int COLUMN_WIDTH = 136;
    private static final int GAP = 6;
    private static final int ROW_HEIGHT = 20;
    private static final int ROW_SPACING = 24;
    private static final int ROWS = 6;
    private static final int HEADER_HEIGHT = 12;
    private static final int BUTTON_WIDTH = 100;

    /**
     * Screen to return to on every exit path, and also handed to the tab strip.
     */
    private final class_437 parent;
    private int headerY;
    /**
     * Values captured at construction; they never change afterwards, so restoring still returns to
     * the opening values even after the defaults button.
     */
    private final boolean enteredDaylight;
    private final double enteredCycle;
    private final double enteredLatitude;
    private final int enteredYear;
    private final boolean enteredAurora;
    private final double enteredAuroraLatitude;
    private final double enteredAuroraActivity;
    private final int enteredForceShower;
    private final boolean enteredMeteors;
    private final boolean enteredTwilight;
    private final double enteredTwilightStrength;
    private final double enteredStarScale;
    private final boolean enteredLines;
    private final boolean enteredMilkyWay;
    private final double enteredMilkyWayStrength;
    private final boolean enteredCustomSunMoon;
    private final double enteredBodyScale;

    public SkySettingsScreen(class_437 parent) {
        super(class_2561.method_43471("golden-hogs-horizons.settings.title"));
        this.parent = parent;
        this.enteredDaylight = SkiesConfig.daylightEnabled();
        this.enteredCycle = SkiesConfig.cycleMinutes();
        this.enteredLatitude = SkiesConfig.daylightLatitude();
        this.enteredYear = SkiesConfig.yearDays();
        this.enteredAurora = SkiesConfig.auroraEnabled();
        this.enteredAuroraLatitude = SkiesConfig.auroraLatitudeOverride();
        this.enteredAuroraActivity = SkiesConfig.auroraForceActivity();
        this.enteredForceShower = SkiesConfig.forceShower();
        this.enteredMeteors = SkiesConfig.meteorsEnabled();
        this.enteredTwilight = SkiesConfig.twilightEnabled();
        this.enteredTwilightStrength = SkiesConfig.twilightStrength();
        this.enteredStarScale = SkiesConfig.starScale();
        this.enteredLines = SkiesConfig.constellationLines();
        this.enteredMilkyWay = SkiesConfig.milkyWay();
        this.enteredMilkyWayStrength = SkiesConfig.milkyWayStrength();
        this.enteredCustomSunMoon = SkiesConfig.customSunMoon();
        this.enteredBodyScale = SkiesConfig.bodyScale();
    }

    @Override
    protected void method_25426() {
        // Subtracting half a column (136 / 2 = 68) places the middle widget so its centre sits on
        // the screen centre; the side columns are 142 pixels either side of it.
        int centre = this.field_22789 / 2 - 68;
        int left = centre - COLUMN_WIDTH - GAP;
        int right = centre + COLUMN_WIDTH + GAP;
        // Example: a height of 240 gives 120 - 78 = 42, raised to the 62 minimum; a height of 400
        // gives 122.
        int top = Math.max(62, this.field_22790 / 2 - 72 - 6);

        SettingsTabs.add(this.field_22789, SettingsTabs.Tab.SKY, this.parent,
                entry -> this.method_37063(entry));

        // Kept for the render method, which draws the column headers just above the first row.
        this.headerY = top - HEADER_HEIGHT;

        this.method_37063(toggle(left, top, "daylight",
                SkiesConfig.daylightEnabled(),
                SkiesConfig::setDaylightEnabled));
        this.method_37063(slider(left, top + ROW_SPACING, "cycle",
                SkiesConfig.MIN_CYCLE_MINUTES, SkiesConfig.MAX_CYCLE_MINUTES, SkiesConfig.cycleMinutes(),
                SkiesConfig::setCycleMinutes,
                v -> Math.round(v) + " min"));
        this.method_37063(slider(left, top + 2 * ROW_SPACING, "latitude",
                -90.0, 90.0, SkiesConfig.daylightLatitude(),
                SkiesConfig::setDaylightLatitude,
                SkySettingsScreen::latitudeLabel));
        // The slider works in doubles, so the year length is rounded to a whole number of days
        // before it is stored.
        this.method_37063(slider(left, top + 3 * ROW_SPACING, "year",
                SkiesConfig.MIN_YEAR_DAYS, SkiesConfig.MAX_YEAR_DAYS, SkiesConfig.yearDays(),
                v -> SkiesConfig.setYearDays((int) Math.round(v)),
                v -> Math.round(v) + " days"));

        this.method_37063(slider(centre, top, "star_scale",
                SkiesConfig.MIN_SCALE, SkiesConfig.MAX_SCALE, SkiesConfig.starScale(),
                SkiesConfig::setStarScale,
                SkySettingsScreen::percent));
        this.method_37063(toggle(centre, top + ROW_SPACING, "lines",
                SkiesConfig.constellationLines(), v -> {
                    SkiesConfig.setConstellationLines(v);
                    // Clears any session override so the value just chosen here is the one that
                    // shows on the sky.
                    SkyRenderPass.clearLinesOverride();
                }));
        this.method_37063(toggle(centre, top + 2 * ROW_SPACING, "milky_way",
                SkiesConfig.milkyWay(), SkiesConfig::setMilkyWay));
        this.method_37063(slider(centre, top + 3 * ROW_SPACING, "milky_way_strength",
                0.0, SkiesConfig.MAX_STRENGTH, SkiesConfig.milkyWayStrength(),
                SkiesConfig::setMilkyWayStrength,
                SkySettingsScreen::percent));
        this.method_37063(toggle(centre, top + 4 * ROW_SPACING, "custom_sun_moon",
                SkiesConfig.customSunMoon(), SkiesConfig::setCustomSunMoon));
        this.method_37063(slider(centre, top + 5 * ROW_SPACING, "body_scale",
                SkiesConfig.MIN_SCALE, SkiesConfig.MAX_SCALE, SkiesConfig.bodyScale(),
                SkiesConfig::setBodyScale,
                SkySettingsScreen::percent));

        this.method_37063(toggle(right, top, "aurora",
                SkiesConfig.auroraEnabled(),
                SkiesConfig::setAuroraEnabled));
        this.method_37063(toggle(right, top + ROW_SPACING, "meteors",
                SkiesConfig.meteorsEnabled(),
                SkiesConfig::setMeteorsEnabled));
        this.method_37063(toggle(right, top + 2 * ROW_SPACING, "twilight",
                SkiesConfig.twilightEnabled(),
                SkiesConfig::setTwilightEnabled));
        this.method_37063(slider(right, top + 3 * ROW_SPACING, "twilight_strength",
                0.0, SkiesConfig.MAX_STRENGTH, SkiesConfig.twilightStrength(),
                SkiesConfig::setTwilightStrength,
                SkySettingsScreen::percent));

        int row = this.field_22790 - 32;
        // Three 100-wide buttons with 4-pixel gaps span 308 pixels; starting at width / 2 - 154
        // centres the row.
        int firstX = this.field_22789 / 2 - BUTTON_WIDTH - BUTTON_WIDTH / 2 - 4;
        this.method_37063(class_4185
                .method_46430(class_2561.method_43471("golden-hogs-horizons.settings.defaults"),
                        button -> {
                            // Defaults go straight into the live config without saving; the
                            // snapshot fields stay as they were.
                            SkiesConfig.resetToDefaults();
                            this.method_41843();
                        })
                .method_46434(firstX, row, BUTTON_WIDTH, ROW_HEIGHT).method_46431());
        this.method_37063(class_4185.method_46430(class_5244.field_24335,
                        button -> this.method_25419())
                .method_46434(firstX + BUTTON_WIDTH + 4, row, BUTTON_WIDTH, ROW_HEIGHT)
                .method_46431());
        this.method_37063(class_4185.method_46430(class_5244.field_24334, button -> {
                    // Saves before leaving, and does not go through the restore path, so the
                    // edited values stay.
                    SkiesConfig.save();
                    this.navigateBack();
                })
                .method_46434(firstX + 2 * (BUTTON_WIDTH + 4), row, BUTTON_WIDTH, ROW_HEIGHT)
                .method_46431());
    }

    /**
     * Builds a true/false button whose label and tooltip come from translation keys derived from
     * key, and which passes each new value straight to the setter.
     */
    private static class_5676<Boolean> toggle(int x, int y, String key,
            boolean value, Consumer<Boolean> setter) {
        return class_5676.method_32613(value)
                .method_32618(v -> class_7919.method_47407(class_2561.method_43471(
                        "golden-hogs-horizons.settings." + key + ".tooltip")))
                .method_32617(x, y, COLUMN_WIDTH, ROW_HEIGHT,
                        class_2561.method_43471("golden-hogs-horizons.settings." + key),
                        (widget, v) -> setter.accept(v));
    }

    /**
     * Wraps ValueSlider with a tooltip; the label text is resolved once here from the key's
     * translation.
     */
    private static ValueSlider slider(int x, int y, String key,
            double min, double max, double current,
            DoubleConsumer setter, DoubleFunction<String> format) {
        ValueSlider slider = new ValueSlider(x, y,
                class_2561.method_43471("golden-hogs-horizons.settings." + key).getString(),
                min, max, current, setter, format);
        slider.method_47400(class_7919.method_47407(class_2561.method_43471(
                "golden-hogs-horizons.settings." + key + ".tooltip")));
        return slider;
    }

    private static String percent(double value) {
        // Example: 1.5 becomes "150%".
        return Math.round(value * 100) + "%";
    }

    private static String latitudeLabel(double degrees) {
        // The value is rounded before the sign check, so -0.4 reads as the equator and -23.6 reads
        // as "24° S".
        long d = Math.round(degrees);
        if (d == 0) {
            return "0° (equator)";
        }
        return Math.abs(d) + "° " + (d > 0 ? "N" : "S");
    }

    @Override
    public void method_25419() {
        SkiesConfig.setDaylightEnabled(enteredDaylight);
        SkiesConfig.setCycleMinutes(enteredCycle);
        SkiesConfig.setDaylightLatitude(enteredLatitude);
        SkiesConfig.setYearDays(enteredYear);
        SkiesConfig.setAuroraEnabled(enteredAurora);
        SkiesConfig.setAuroraLatitudeOverride(enteredAuroraLatitude);
        SkiesConfig.setAuroraForceActivity(enteredAuroraActivity);
        SkiesConfig.setForceShower(enteredForceShower);
        SkiesConfig.setMeteorsEnabled(enteredMeteors);
        SkiesConfig.setTwilightEnabled(enteredTwilight);
        SkiesConfig.setTwilightStrength(enteredTwilightStrength);
        SkiesConfig.setStarScale(enteredStarScale);
        SkiesConfig.setConstellationLines(enteredLines);
        SkiesConfig.setMilkyWay(enteredMilkyWay);
        SkiesConfig.setMilkyWayStrength(enteredMilkyWayStrength);
        SkiesConfig.setCustomSunMoon(enteredCustomSunMoon);
        SkiesConfig.setBodyScale(enteredBodyScale);
        this.navigateBack();
    }

    /** Returns to the parent screen. */
    private void navigateBack() {
        // Skips navigation when the screen has no client reference.
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float partialTick) {
        super.method_25394(context, mouseX, mouseY, partialTick);
        // Headers are drawn centred at width / 2 and ±142 from it, which matches the centres of
        // the three columns placed in method_25426.
        context.method_27534(this.field_22793, this.field_22785,
                this.field_22789 / 2, 14, 0xFFFFFF);
        int centre = this.field_22789 / 2;
        context.method_27534(this.field_22793,
                class_2561.method_43471("golden-hogs-horizons.settings.column.daylight"),
                centre - COLUMN_WIDTH - GAP, this.headerY, 0xE0E0E0);
        context.method_27534(this.field_22793,
                class_2561.method_43471("golden-hogs-horizons.settings.column.sky"), centre,
                this.headerY, 0xE0E0E0);
        context.method_27534(this.field_22793,
                class_2561.method_43471("golden-hogs-horizons.settings.column.atmosphere"),
                centre + COLUMN_WIDTH + GAP, this.headerY, 0xE0E0E0);
        // Footer text sits 14 pixels above the button row, which starts at height - 32.
        context.method_27534(this.field_22793,
                class_2561.method_43471("golden-hogs-horizons.settings.footer"),
                this.field_22789 / 2, this.field_22790 - 46, 0x808080);
    }

    /** Slider mapping its 0..1 position onto a min..max value with a formatted label. */
    private static final class ValueSlider extends class_357 {
        private final String label;
        private final double min;
        private final double max;
        private final DoubleConsumer setter;
        private final DoubleFunction<String> format;

        ValueSlider(int x, int y, String label, double min, double max,
                double current, DoubleConsumer setter, DoubleFunction<String> format) {
            super(x, y, COLUMN_WIDTH, ROW_HEIGHT, class_2561.method_43473(),
                    (current - min) / (max - min));
            this.label = label;
            this.min = min;
            this.max = max;
            this.setter = setter;
            this.format = format;
            // Fills in the label text right away, using the same formatting as every later update.
            this.method_25346();
        }

        private double current() {
            // Linear map from the stored 0..1 position back into the min..max range.
            return this.min + (this.max - this.min) * this.field_22753;
        }

        @Override
        protected void method_25346() {
            this.method_25355(class_2561.method_43470(this.label + ": "
                    + this.format.apply(this.current())));
        }

        @Override
        protected void method_25344() {
            // Pushes the mapped value to the config setter, so each change takes effect before any
            // save.
            this.setter.accept(this.current());
        }
    }
}
