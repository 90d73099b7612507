// Stand-in for Minecraft's ClickableWidget: a box with a label that takes clicks while active and visible.
package net.minecraft;

public abstract class class_339 {
    private final int x;
    private final int y;
    protected final int width;
    private final int height;
    private class_2561 message;
    private class_7919 tooltip;
    public boolean field_22763 = true;
    public boolean field_22764 = true;

    protected class_339(int x, int y, int width, int height, class_2561 message) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.message = message;
    }

    public int method_46426() {
        return x;
    }

    public int method_46427() {
        return y;
    }

    public int method_25368() {
        return width;
    }

    public int method_25364() {
        return height;
    }

    public class_2561 method_25369() {
        return message;
    }

    public void method_25355(class_2561 message) {
        this.message = message;
    }

    public class_7919 tooltip() {
        return tooltip;
    }

    public void method_47400(class_7919 tooltip) {
        this.tooltip = tooltip;
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        if (field_22764) {
            context.widget(this);
        }
    }

    /**
     * Tests only the box, whereas Minecraft's widget also requires it to be active and visible.
     */
    public boolean method_25405(double mouseX, double mouseY) {
        return mouseX >= x && mouseY >= y && mouseX < x + width && mouseY < y + height;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        // No click sound is played here, unlike Minecraft's widget.
        if (field_22763 && field_22764 && button == 0 && method_25405(mouseX, mouseY)) {
            method_25348(mouseX, mouseY);
            return true;
        }
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (button == 0) {
            method_25349(mouseX, mouseY, deltaX, deltaY);
            return true;
        }
        return false;
    }

    /**
     * Returns true for the left button without calling an onRelease hook, which Minecraft's widget
     * calls.
     */
    public boolean method_25406(double mouseX, double mouseY, int button) {
        return button == 0;
    }

    protected void method_25348(double mouseX, double mouseY) {
    }

    protected void method_25349(double mouseX, double mouseY, double deltaX, double deltaY) {
    }
}
