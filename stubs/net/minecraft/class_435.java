// Stand-in for Minecraft's MessageScreen.
package net.minecraft;

public class class_435 extends class_437 {
    public class_435(class_2561 message) {
        super(message);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
