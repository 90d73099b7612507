// Stand-in for Minecraft's ScreenTexts.
package net.minecraft;

public final class class_5244 {
    /**
     * Plain literals here; Minecraft's ScreenTexts are translatable, so they follow the language.
     */
    public static final class_2561 field_24334 = class_2561.method_43470("Done");
    public static final class_2561 field_24335 = class_2561.method_43470("Cancel");
    public static final class_2561 field_24332 = class_2561.method_43470("ON");
    public static final class_2561 field_24333 = class_2561.method_43470("OFF");

    private class_5244() {
    }
}
