// Stand-in for Minecraft's Screen: widgets laid out in init, drawn by render, and sent clicks, drags and keys.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.glfw.GLFW;

public abstract class class_437 {
    protected final class_2561 field_22785;
    public int field_22789;
    public int field_22790;
    protected class_310 field_22787;
    protected class_327 field_22793;
    private final List<class_339> children = new ArrayList<>();
    private class_339 dragged;

    protected class_437(class_2561 title) {
        this.field_22785 = title;
    }

    public class_2561 method_25440() {
        return field_22785;
    }

    public List<class_339> children() {
        return children;
    }

    public final void method_25423(class_310 client, int width, int height) {
        this.field_22787 = client;
        this.field_22793 = client.field_1772;
        this.field_22789 = width;
        this.field_22790 = height;
        children.clear();
        method_25426();
    }

    protected void method_25426() {
    }

    protected <T extends class_339> T method_37063(T widget) {
        children.add(widget);
        return widget;
    }

    protected void method_41843() {
        children.clear();
        method_25426();
    }

    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        for (class_339 widget : children) {
            widget.method_25394(context, mouseX, mouseY, delta);
        }
    }

    public void method_25393() {
    }

    public void method_25432() {
    }

    public void method_25419() {
        field_22787.method_1507(null);
    }

    public boolean method_25422() {
        return true;
    }

    public boolean method_25421() {
        return true;
    }

    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Any mouse button starts a drag here; Minecraft's screen drags only with the left button.
        for (class_339 widget : List.copyOf(children)) {
            if (widget.method_25402(mouseX, mouseY, button)) {
                dragged = widget;
                return true;
            }
        }
        return false;
    }

    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        return dragged != null && dragged.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    public boolean method_25406(double mouseX, double mouseY, int button) {
        class_339 released = dragged;
        dragged = null;
        return released != null && released.method_25406(mouseX, mouseY, button);
    }

    public boolean method_25401(double mouseX, double mouseY, double horizontal, double vertical) {
        // Scrolling reaches no widget here; Minecraft passes it to the hovered element.
        return false;
    }

    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        if (keyCode == GLFW.GLFW_KEY_ESCAPE && method_25422()) {
            method_25419();
            return true;
        }
        // Other keys never reach a widget here; Minecraft sends them to the focused one.
        return false;
    }
}
