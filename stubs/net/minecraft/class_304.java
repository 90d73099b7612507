// Stand-in for Minecraft's KeyBinding: each press of its key counts once for wasPressed.
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class class_304 {
    public static final List<class_304> ALL = new CopyOnWriteArrayList<>();

    private final String name;
    private final int code;
    private final String category;
    private int timesPressed;

    /**
     * Ignores the input type and, unlike Minecraft's KeyBinding, does not register itself; presses
     * are counted only once the binding is in ALL.
     */
    public class_304(String name, class_3675.class_307 type, int code, String category) {
        this.name = name;
        this.code = code;
        this.category = category;
    }

    public boolean method_1436() {
        if (timesPressed == 0) {
            return false;
        }
        timesPressed--;
        return true;
    }

    /** A key went down: every binding on it counts a press. */
    public static void method_1420(int code) {
        for (class_304 key : ALL) {
            if (key.code == code) {
                key.timesPressed++;
            }
        }
    }

    @Override
    public String toString() {
        return class_2477.translate(name) + " (" + class_2477.translate(category) + ")";
    }
}
