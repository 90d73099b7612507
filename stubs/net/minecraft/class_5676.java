// Stand-in for Minecraft's CyclingButtonWidget, in its on/off form: a click flips the value and calls back.
package net.minecraft;

import java.util.function.Function;

public class class_5676<T> extends class_339 {
    private final class_2561 option;
    private final T[] values;
    private final Function<T, class_7919> tooltips;
    private final class_5679<T> callback;
    private int index;

    private class_5676(int x, int y, int width, int height, class_2561 option, T[] values, int index,
            Function<T, class_7919> tooltips, class_5679<T> callback) {
        super(x, y, width, height, option);
        this.option = option;
        this.values = values;
        this.index = index;
        this.tooltips = tooltips;
        this.callback = callback;
        refresh();
    }

    public static class_5677<Boolean> method_32613(boolean initial) {
        return new class_5677<>(new Boolean[] {true, false}, initial ? 0 : 1);
    }

    private void refresh() {
        T value = values[index];
        String shown = value instanceof Boolean on ? (on ? class_5244.field_24332 : class_5244.field_24333).getString()
                : String.valueOf(value);
        method_25355(class_2561.method_43470(option.getString() + ": " + shown));
        method_47400(tooltips != null ? tooltips.apply(value) : null);
    }

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        // Always steps forward; Minecraft's button steps back while Shift is held.
        index = (index + 1) % values.length;
        refresh();
        callback.onValueChange(this, values[index]);
    }

    @FunctionalInterface
    public interface class_5679<T> {
        void onValueChange(class_5676<T> button, T value);
    }

    public static final class class_5677<T> {
        private final T[] values;
        private final int initial;
        private Function<T, class_7919> tooltips;

        class_5677(T[] values, int initial) {
            this.values = values;
            this.initial = initial;
        }

        public class_5677<T> method_32618(Function<T, class_7919> tooltips) {
            this.tooltips = tooltips;
            return this;
        }

        public class_5676<T> method_32617(int x, int y, int width, int height, class_2561 option,
                class_5679<T> callback) {
            return new class_5676<>(x, y, width, height, option, values, initial, tooltips, callback);
        }
    }
}
