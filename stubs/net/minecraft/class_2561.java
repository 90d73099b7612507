// Stand-in for Minecraft's Text: literal, translatable (resolved from the lang files) and empty texts.
package net.minecraft;

public interface class_2561 {
    String getString();

    static class_2561 method_43470(String text) {
        return () -> text;
    }

    static class_2561 method_43471(String key) {
        return () -> class_2477.translate(key);
    }

    static class_2561 method_43473() {
        return () -> "";
    }
}
