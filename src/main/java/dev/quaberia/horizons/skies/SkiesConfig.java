/*
 * Holds the Skies settings for daylight, aurora, meteors, twilight and the look of the night sky
 * as static fields, fills them from JSON sections in read, and writes them back as JSON text in
 * sections. Four of the fields (enabled flag, cycle length, latitude and year length) feed a
 * derived DaylightCycle kept in the daylight field. That cycle is rebuilt by each daylight setter,
 * by resetToDefaults and by the end of read, so daylight() keeps up with them. useVanillaDaylight
 * swaps in the vanilla cycle until the next such rebuild. nightEvents hands out a new NightEvents
 * built from the stored odds and rates.
 */
package dev.quaberia.horizons.skies;

import com.google.gson.JsonObject;

import dev.quaberia.horizons.HorizonsConfig;
import dev.quaberia.horizons.skies.sky.DaylightCycle;
import dev.quaberia.horizons.skies.sky.NightEvents;

/**
 * The settings behind {@code golden-hogs-skies}: daylight, aurora, meteors, twilight and the look
 * of the night sky, read from and written to its sections of the shared Horizons config.
 */
public final class SkiesConfig {

    /**
     * Real-sky defaults: a 20-minute cycle (vanilla), central Europe (48 degrees), and a year of
     * 96 days.
     */
    public static final boolean DEFAULT_DAYLIGHT_ENABLED = true;
    /**
     * rebuildDaylight turns minutes into ticks at 20 per second, so this default gives 20 * 60 *
     * 20 = 24000 ticks for a full day and night.
     */
    public static final double DEFAULT_CYCLE_MINUTES = 20.0;
    public static final double DEFAULT_LATITUDE = 48.0;
    /**
     * read logs daylight hours for day yearDays / 4, which is day 24 with this default.
     */
    public static final int DEFAULT_YEAR_DAYS = 96;

    public static final boolean DEFAULT_AURORA_ENABLED = true;
    public static final boolean DEFAULT_METEORS_ENABLED = true;
    public static final boolean DEFAULT_TWILIGHT_ENABLED = true;
    /**
     * setTwilightStrength clamps this to 0 through MAX_STRENGTH, so a strength of 3 is stored as
     * 2.
     */
    public static final double DEFAULT_TWILIGHT_STRENGTH = 1.0;

    // Multiplier on the designed star size, 0.5 to 2.
    public static final double DEFAULT_STAR_SCALE = 1.0;

    public static final boolean DEFAULT_CONSTELLATION_LINES = false;

    // The Milky Way the vanilla sky leaves out: a soft band of stars arching across the night.
    public static final boolean DEFAULT_MILKY_WAY = true;
    /**
     * Clamped to 0 through MAX_STRENGTH, the same range as the twilight strength.
     */
    public static final double DEFAULT_MILKY_WAY_STRENGTH = 1.0;

    // Whether Skies repaints the night sky at all: off hands the whole sky pass back to vanilla
    // (stars, Milky Way, aurora, meteors, cube sun and moon), to tell an issue here apart from a
    // conflict with another sky or cloud mod.
    public static final boolean DEFAULT_SKY_ENABLED = true;
    // With this on the vanilla flat sun and moon are replaced by cubes with halos; off keeps the
    // vanilla flat ones.
    public static final boolean DEFAULT_CUSTOM_SUN_MOON = true;

    // Size of the custom sun and moon (the cube and its aura halo together), a multiplier on the
    // designed size. 1 is as designed, larger fills more of the sky with each body.
    public static final double DEFAULT_BODY_SCALE = 1.0;

    /**
     * Bounds for setCycleMinutes. In ticks they are 1 * 1200 = 1200 and 240 * 1200 = 288000.
     */
    public static final double MIN_CYCLE_MINUTES = 1.0;
    public static final double MAX_CYCLE_MINUTES = 240.0;
    /** A year lasts 4 to 365 days. */
    public static final int MIN_YEAR_DAYS = 4;
    /**
     * setYearDays clamps to this range, so 2 becomes 4 and 400 becomes 365.
     */
    public static final int MAX_YEAR_DAYS = 365;
    /**
     * The shared range for star and body scale, applied through clampScale.
     */
    public static final double MIN_SCALE = 0.5;
    public static final double MAX_SCALE = 2.0;
    /**
     * The upper bound for twilight and Milky Way strength. Their lower bound of 0 is written into
     * the setters.
     */
    public static final double MAX_STRENGTH = 2.0;

    // Daylight, aurora, meteor and sky state, read from the JSON sections.
    private static DaylightCycle daylight = DaylightCycle.vanilla();
    /**
     * The four inputs to rebuildDaylight. Changing them through the setters also rebuilds the
     * cycle.
     */
    private static boolean daylightEnabled = DEFAULT_DAYLIGHT_ENABLED;
    private static double cycleMinutes = DEFAULT_CYCLE_MINUTES;
    private static double daylightLatitude = DEFAULT_LATITUDE;
    private static int yearDays = DEFAULT_YEAR_DAYS;
    private static boolean auroraEnabled = DEFAULT_AURORA_ENABLED;
    /** NaN: the observer's latitude is worked out from the world. Otherwise the pinned latitude. */
    private static double auroraLatitudeOverride = Double.NaN;
    /** Negative: roll the activity each night. Otherwise the strength. */
    private static double auroraForceActivity = -1.0;
    /**
     * These odds and rates start at NightEvents' defaults. Only read changes them, and
     * resetToDefaults leaves them as they are.
     */
    private static double strongAuroraChance = NightEvents.DEFAULT_STRONG_AURORA_CHANCE;
    private static double faintAuroraChance = NightEvents.DEFAULT_FAINT_AURORA_CHANCE;
    private static boolean meteorsEnabled = DEFAULT_METEORS_ENABLED;
    private static double backgroundMeteorsPerMinute = NightEvents.DEFAULT_BACKGROUND_METEORS_PER_MINUTE;
    private static double showerMeteorsPerMinute = NightEvents.DEFAULT_SHOWER_METEORS_PER_MINUTE;
    /**
     * The chance that a night is a shower night. read logs it as a rounded percentage.
     */
    private static double showerChance = NightEvents.DEFAULT_SHOWER_CHANCE;
    /** Negative rolls each night, 1 makes every night a shower, 0 never. */
    private static int forceShower = -1;
    private static boolean twilightEnabled = DEFAULT_TWILIGHT_ENABLED;
    private static double twilightStrength = DEFAULT_TWILIGHT_STRENGTH;
    private static double starScale = DEFAULT_STAR_SCALE;
    private static boolean constellationLines = DEFAULT_CONSTELLATION_LINES;
    private static boolean milkyWay = DEFAULT_MILKY_WAY;
    private static double milkyWayStrength = DEFAULT_MILKY_WAY_STRENGTH;
    private static boolean customSunMoon = DEFAULT_CUSTOM_SUN_MOON;
    private static boolean skyEnabled = DEFAULT_SKY_ENABLED;
    /**
     * A multiplier on the sun and moon size, kept to MIN_SCALE through MAX_SCALE by setBodyScale.
     */
    private static double bodyScale = DEFAULT_BODY_SCALE;

    private SkiesConfig() {
    }

    /**
     * Returns the derived cycle. After useVanillaDaylight this is the vanilla cycle, even while
     * daylightEnabled() is true.
     */
    public static DaylightCycle daylight() { return daylight; }
    public static boolean daylightEnabled() { return daylightEnabled; }
    public static double cycleMinutes() { return cycleMinutes; }
    public static double daylightLatitude() { return daylightLatitude; }
    public static int yearDays() { return yearDays; }

    /**
     * Each of the four daylight setters ends in rebuildDaylight, so daylight() reflects the new
     * value at once. This also replaces a vanilla cycle installed by useVanillaDaylight.
     */
    public static void setDaylightEnabled(boolean value) {
        daylightEnabled = value;
        rebuildDaylight();
    }

    public static void setCycleMinutes(double value) {
        // Keeps the cycle between 1 and 240 minutes: 0.5 becomes 1.0 and 300 becomes 240.
        cycleMinutes = Math.max(MIN_CYCLE_MINUTES, Math.min(MAX_CYCLE_MINUTES, value));
        rebuildDaylight();
    }

    public static void setDaylightLatitude(double value) {
        // Clamps to a real latitude range, so 100 becomes 90 and -120 becomes -90.
        daylightLatitude = Math.max(-90.0, Math.min(90.0, value));
        rebuildDaylight();
    }

    public static void setYearDays(int value) {
        yearDays = Math.max(MIN_YEAR_DAYS, Math.min(MAX_YEAR_DAYS, value));
        rebuildDaylight();
    }

    /**
     * The aurora and meteor setters below store their value as given, with no clamping.
     */
    public static void setAuroraEnabled(boolean value) { auroraEnabled = value; }

    /**
     * NaN makes the latitude automatic again. Any other number pins it.
     */
    public static void setAuroraLatitudeOverride(double value) { auroraLatitudeOverride = value; }

    /**
     * A negative value rolls the activity each night. Otherwise the value is the strength.
     */
    public static void setAuroraForceActivity(double value) { auroraForceActivity = value; }

    /**
     * -1 rolls each night, 1 forces a shower every night, 0 forces none.
     */
    public static void setForceShower(int value) { forceShower = value; }

    public static void setMeteorsEnabled(boolean value) { meteorsEnabled = value; }

    public static void setTwilightEnabled(boolean value) { twilightEnabled = value; }

    /**
     * Clamps to 0 through 2, so -1 becomes 0 and 3 becomes 2.
     */
    public static void setTwilightStrength(double value) {
        twilightStrength = Math.max(0.0, Math.min(MAX_STRENGTH, value));
    }

    /**
     * A NaN star scale falls back to 1.0 through clampScale.
     */
    public static void setStarScale(double value) {
        starScale = clampScale(value);
    }

    public static void setConstellationLines(boolean value) {
        constellationLines = value;
    }

    public static void setMilkyWay(boolean value) {
        milkyWay = value;
    }

    public static void setMilkyWayStrength(double value) {
        milkyWayStrength = Math.max(0.0, Math.min(MAX_STRENGTH, value));
    }

    public static void setCustomSunMoon(boolean value) {
        customSunMoon = value;
    }

    public static void setBodyScale(double value) {
        bodyScale = clampScale(value);
    }

    /** Clamps a scale to its allowed range, treating NaN as the default. */
    private static double clampScale(double value) {
        // The NaN check comes first because Math.max and Math.min would pass NaN straight through.
        // Otherwise 0.2 becomes 0.5 and 3 becomes 2.
        return Double.isNaN(value) ? 1.0 : Math.max(MIN_SCALE, Math.min(MAX_SCALE, value));
    }

    /** Restores the settings to their shipped defaults, then rebuilds the daylight. */
    public static void resetToDefaults() {
        // Assigns the fields directly instead of through the setters, since the defaults already
        // lie in range. Only one rebuild is then needed, at the end.
        daylightEnabled = DEFAULT_DAYLIGHT_ENABLED;
        cycleMinutes = DEFAULT_CYCLE_MINUTES;
        daylightLatitude = DEFAULT_LATITUDE;
        yearDays = DEFAULT_YEAR_DAYS;
        auroraEnabled = DEFAULT_AURORA_ENABLED;
        auroraLatitudeOverride = Double.NaN;
        auroraForceActivity = -1.0;
        meteorsEnabled = DEFAULT_METEORS_ENABLED;
        forceShower = -1;
        twilightEnabled = DEFAULT_TWILIGHT_ENABLED;
        twilightStrength = DEFAULT_TWILIGHT_STRENGTH;
        starScale = DEFAULT_STAR_SCALE;
        constellationLines = DEFAULT_CONSTELLATION_LINES;
        milkyWay = DEFAULT_MILKY_WAY;
        milkyWayStrength = DEFAULT_MILKY_WAY_STRENGTH;
        customSunMoon = DEFAULT_CUSTOM_SUN_MOON;
        skyEnabled = DEFAULT_SKY_ENABLED;
        bodyScale = DEFAULT_BODY_SCALE;
        // Rebuilds last so the cycle uses the restored inputs. This also drops any vanilla cycle
        // set by useVanillaDaylight.
        rebuildDaylight();
    }

    private static void rebuildDaylight() {
        // Converts minutes to ticks at 60 seconds and 20 ticks per second: 20 minutes give 24000
        // and 7.5 minutes give 9000.
        daylight = new DaylightCycle(daylightEnabled, cycleMinutes * 60.0 * 20.0, daylightLatitude, yearDays);
    }

    public static boolean auroraEnabled() { return auroraEnabled; }
    public static double auroraLatitudeOverride() { return auroraLatitudeOverride; }
    /** Negative rolls each night; otherwise the fixed strength, at most 1. */
    public static double auroraForceActivity() { return auroraForceActivity; }
    public static boolean meteorsEnabled() { return meteorsEnabled; }
    public static int forceShower() { return forceShower; }
    public static boolean twilightEnabled() { return twilightEnabled; }
    public static double starScale() { return starScale; }
    public static boolean constellationLines() { return constellationLines; }
    public static boolean milkyWay() { return milkyWay; }
    public static double milkyWayStrength() { return milkyWayStrength; }
    public static boolean skyEnabled() { return skyEnabled; }
    public static boolean customSunMoon() { return customSunMoon; }
    public static double bodyScale() { return bodyScale; }
    public static double twilightStrength() { return twilightStrength; }

    /** A fresh night-events instance with the configured odds, seeded with the given seed. */
    public static NightEvents nightEvents(long seed) {
        // Builds a new instance on each call, so the odds and rates are those stored at that
        // moment. A later read does not change an instance already handed out.
        return new NightEvents(seed, strongAuroraChance, faintAuroraChance, showerChance,
                backgroundMeteorsPerMinute, showerMeteorsPerMinute);
    }

    /**
     * Each section is applied only when present and a JSON object, and a key that is absent keeps
     * its current value, so a partial file changes only what it names. A value Gson cannot convert
     * to the requested type throws, and keys read before it stay applied. Synchronized on the
     * class, like useVanillaDaylight.
     */
    public static synchronized void read(JsonObject root) {
        if (root.has("daylight") && root.get("daylight").isJsonObject()) {
            JsonObject d = root.getAsJsonObject("daylight");
            if (d.has("enabled")) daylightEnabled = d.get("enabled").getAsBoolean();
            if (d.has("cycle_minutes")) cycleMinutes = d.get("cycle_minutes").getAsDouble();
            if (d.has("latitude_degrees")) daylightLatitude = d.get("latitude_degrees").getAsDouble();
            if (d.has("year_days")) yearDays = d.get("year_days").getAsInt();
        }
        if (root.has("aurora") && root.get("aurora").isJsonObject()) {
            JsonObject a = root.getAsJsonObject("aurora");
            if (a.has("enabled")) auroraEnabled = a.get("enabled").getAsBoolean();
            // JSON null makes the latitude automatic again (NaN); a number pins it.
            if (a.has("latitude_degrees")) {
                // Reads JSON null as NaN, the automatic latitude that sections writes back as
                // null.
                auroraLatitudeOverride = a.get("latitude_degrees").isJsonNull() ? Double.NaN
                        : a.get("latitude_degrees").getAsDouble();
            }
            if (a.has("force_activity")) {
                // Caps the strength at 1, so 1.5 is stored as 1.0. Negative values pass through
                // and keep the nightly roll.
                auroraForceActivity = Math.min(1.0, a.get("force_activity").getAsDouble());
            }
            if (a.has("strong_night_chance")) strongAuroraChance = a.get("strong_night_chance").getAsDouble();
            if (a.has("faint_night_chance")) faintAuroraChance = a.get("faint_night_chance").getAsDouble();
        }
        if (root.has("meteors") && root.get("meteors").isJsonObject()) {
            JsonObject m = root.getAsJsonObject("meteors");
            if (m.has("enabled")) meteorsEnabled = m.get("enabled").getAsBoolean();
            if (m.has("background_per_minute")) {
                backgroundMeteorsPerMinute = m.get("background_per_minute").getAsDouble();
            }
            if (m.has("shower_per_minute")) {
                showerMeteorsPerMinute = m.get("shower_per_minute").getAsDouble();
            }
            if (m.has("shower_night_chance")) showerChance = m.get("shower_night_chance").getAsDouble();
            if (m.has("force_shower")) forceShower = m.get("force_shower").getAsInt();
        }
        if (root.has("twilight") && root.get("twilight").isJsonObject()) {
            JsonObject w = root.getAsJsonObject("twilight");
            if (w.has("enabled")) twilightEnabled = w.get("enabled").getAsBoolean();
            // The scale and strength values in this section and the next go through their setters,
            // so they are clamped just as a change from code would be.
            if (w.has("strength")) setTwilightStrength(w.get("strength").getAsDouble());
        }
        if (root.has("sky") && root.get("sky").isJsonObject()) {
            JsonObject s = root.getAsJsonObject("sky");
            if (s.has("star_scale")) setStarScale(s.get("star_scale").getAsDouble());
            if (s.has("constellation_lines")) constellationLines = s.get("constellation_lines").getAsBoolean();
            if (s.has("milky_way")) milkyWay = s.get("milky_way").getAsBoolean();
            if (s.has("milky_way_strength")) setMilkyWayStrength(s.get("milky_way_strength").getAsDouble());
            if (s.has("custom_sun_moon")) customSunMoon = s.get("custom_sun_moon").getAsBoolean();
            if (s.has("enabled")) skyEnabled = s.get("enabled").getAsBoolean();
            if (s.has("body_scale")) setBodyScale(s.get("body_scale").getAsDouble());
        }
        // Rebuilt once after every section is read, so the cycle reflects all four daylight values
        // together. This also replaces a vanilla cycle from useVanillaDaylight.
        rebuildDaylight();
        Skies.LOGGER.info("[Skies] daylight {}: cycle {} min, latitude {} deg, year {} days, "
                        + "midsummer {} h of light",
                daylightEnabled ? "on" : "off", cycleMinutes, daylightLatitude, yearDays,
                String.format("%.1f", daylight.daylightHours(yearDays / 4)));
        // Chances are logged as rounded percentages: 0.125 shows as 13. The faint aurora chance is
        // not part of this line.
        Skies.LOGGER.info("[Skies] aurora {} (latitude {}, strong nights {}%, force {}); "
                        + "meteors {} ({}/min, showers {}% of nights at {}/min, force {})",
                auroraEnabled ? "on" : "off",
                Double.isNaN(auroraLatitudeOverride) ? "auto" : auroraLatitudeOverride + " deg",
                Math.round(strongAuroraChance * 100),
                auroraForceActivity < 0.0 ? "off" : auroraForceActivity,
                meteorsEnabled ? "on" : "off", backgroundMeteorsPerMinute,
                Math.round(showerChance * 100), showerMeteorsPerMinute,
                forceShower < 0 ? "off" : forceShower);
    }

    /** Switches to vanilla daylight without changing the stored settings. */
    public static synchronized void useVanillaDaylight() {
        // Only the derived cycle changes. The next daylight setter call, resetToDefaults or read
        // rebuilds it from the stored values.
        daylight = DaylightCycle.vanilla();
    }

    /** Saves through the shared Horizons config. */
    public static void save() {
        // Delegates to the shared Horizons config, which owns the file for all modules.
        HorizonsConfig.save();
    }

    private static String number(double value) {
        // Prints whole values without a decimal part, so 20.0 is written as 20 and 7.5 as 7.5.
        return value == Math.rint(value) ? Long.toString((long) value) : Double.toString(value);
    }

    /** This module's sections of the shared config file, without the enclosing braces. */
    public static String sections() {
        // Booleans and ints are concatenated directly and doubles pass through number. Only the
        // sky section has no trailing comma, so it must stay last. A NaN aurora latitude is
        // written as null and a NaN force activity as -1, which keeps the output valid JSON that
        // read maps back the same way. The _comment keys are ignored by read, because it only
        // looks up the named keys.
        return "  \"daylight\": {\n" +
                "    \"_comment\": \"Day and night of unequal length that change through the year like a "
                + "real latitude. cycle_minutes is the real time of one full day and night (vanilla 20). "
                + "latitude_degrees 0 gives equal days all year, 48 is central Europe, negative is the "
                + "southern hemisphere. year_days is how many Minecraft days a year lasts. The world "
                + "clock still reads 0 at sunrise and 12000 at sunset; only its speed changes.\",\n" +
                "    \"enabled\": " + daylightEnabled + ",\n" +
                "    \"cycle_minutes\": " + number(cycleMinutes) + ",\n" +
                "    \"latitude_degrees\": " + number(daylightLatitude) + ",\n" +
                "    \"year_days\": " + yearDays + "\n" +
                "  },\n" +
                "  \"aurora\": {\n" +
                "    \"_comment\": \"Northern (or southern) lights toward the pole on some nights. "
                + "latitude_degrees null works the observer's latitude out from the world (a Golden Hog's "
                + "Scenery planet, else how cold the biome is); a number pins it. Nothing shows below 35 "
                + "degrees, everything from 65. force_activity -1 rolls each night (strong_night_chance "
                + "of them strong, faint_night_chance faint); 0 to 1 pins every night to that strength, "
                + "for a look.\",\n" +
                "    \"enabled\": " + auroraEnabled + ",\n" +
                "    \"latitude_degrees\": " + (Double.isNaN(auroraLatitudeOverride) ? "null"
                : number(auroraLatitudeOverride)) + ",\n" +
                "    \"force_activity\": " + number(Double.isNaN(auroraForceActivity) ? -1.0
                : auroraForceActivity) + ",\n" +
                "    \"strong_night_chance\": " + number(strongAuroraChance) + ",\n" +
                "    \"faint_night_chance\": " + number(faintAuroraChance) + "\n" +
                "  },\n" +
                "  \"meteors\": {\n" +
                "    \"_comment\": \"A few meteors an hour every clear night; on shower nights many "
                + "more, all streaming from one point. force_shower -1 rolls each night, 1 makes "
                + "every night a shower, 0 never.\",\n" +
                "    \"enabled\": " + meteorsEnabled + ",\n" +
                "    \"background_per_minute\": " + number(backgroundMeteorsPerMinute) + ",\n" +
                "    \"shower_per_minute\": " + number(showerMeteorsPerMinute) + ",\n" +
                "    \"shower_night_chance\": " + number(showerChance) + ",\n" +
                "    \"force_shower\": " + forceShower + "\n" +
                "  },\n" +
                "  \"twilight\": {\n" +
                "    \"_comment\": \"Golden hour (warm sky and fog while the sun is on the horizon) and "
                + "blue hour (cool before dawn, fainter after dusk). strength 1 is as designed, 0 is off, "
                + "up to 2.\",\n" +
                "    \"enabled\": " + twilightEnabled + ",\n" +
                "    \"strength\": " + number(twilightStrength) + "\n" +
                "  },\n" +
                "  \"sky\": {\n" +
                "    \"_comment\": \"The look of the night sky itself. star_scale and body_scale (the "
                + "sun and moon cubes with their halos) multiply the designed sizes, 0.5 to 2. "
                + "constellation_lines true shows the figures' lines without the stargazing key (the key "
                + "still toggles them). milky_way_strength 1 is as designed, 0 to 2. custom_sun_moon "
                + "false keeps vanilla's flat sun and moon. enabled false hands the whole sky pass back "
                + "to vanilla (stars, band, aurora, meteors, cube sun and moon), to tell this sky apart "
                + "from another sky or cloud mod when something looks wrong.\",\n" +
                "    \"enabled\": " + skyEnabled + ",\n" +
                "    \"star_scale\": " + number(starScale) + ",\n" +
                "    \"constellation_lines\": " + constellationLines + ",\n" +
                "    \"milky_way\": " + milkyWay + ",\n" +
                "    \"milky_way_strength\": " + number(milkyWayStrength) + ",\n" +
                "    \"custom_sun_moon\": " + customSunMoon + ",\n" +
                "    \"body_scale\": " + number(bodyScale) + "\n" +
                "  }\n";
    }

}
