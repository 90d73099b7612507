// Stand-in for Minecraft's DrawContext: records the texts, fills, textures and widgets a screen drew.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public final class class_332 {
    public record Text(String text, int x, int y) {
    }

    public final List<Text> texts = new ArrayList<>();
    public final List<class_339> widgets = new ArrayList<>();
    public final List<String> textures = new ArrayList<>();
    public int fills;
    private final class_4587 matrices = new class_4587();

    /**
     * Only counts the fill; the coordinates and colour are ignored.
     */
    public void method_25294(int x1, int y1, int x2, int y2, int argb) {
        fills++;
    }

    public void method_25293(class_2960 texture, int x, int y, int width, int height, float u, float v,
            int regionWidth, int regionHeight, int textureWidth, int textureHeight) {
        textures.add(texture + " at " + x + "," + y + " " + width + "x" + height);
    }

    public void method_25300(class_327 font, String text, int centerX, int y, int color) {
        texts.add(new Text(text, centerX, y));
    }

    public void method_27534(class_327 font, class_2561 text, int centerX, int y, int color) {
        method_25300(font, text.getString(), centerX, y, color);
    }

    /**
     * Empty, whereas Minecraft's DrawContext flushes its buffered vertices here.
     */
    public void method_51452() {
    }

    public class_4587 method_51448() {
        return matrices;
    }

    void widget(class_339 widget) {
        widgets.add(widget);
    }
}
