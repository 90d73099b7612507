// Stand-in for Minecraft's SliderWidget: a click or drag sets its 0..1 value from the mouse.
package net.minecraft;

public abstract class class_357 extends class_339 {
    protected double field_22753;

    public class_357(int x, int y, int width, int height, class_2561 message, double value) {
        super(x, y, width, height, message);
        this.field_22753 = value;
    }

    protected abstract void method_25346();

    protected abstract void method_25344();

    @Override
    protected void method_25348(double mouseX, double mouseY) {
        setValueFromMouse(mouseX);
    }

    @Override
    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
        setValueFromMouse(mouseX);
    }

    private void setValueFromMouse(double mouseX) {
        double old = field_22753;
        field_22753 = Math.max(0.0, Math.min(1.0, (mouseX - (method_46426() + 4)) / (width - 8)));
        if (old != field_22753) {
            method_25344();
        }
        method_25346();
    }
}
