// Stand-in for Minecraft's ProgressScreen.
package net.minecraft;

public class class_424 extends class_437 {
    /**
     * Takes no closeAfterFinished flag, unlike Minecraft's ProgressScreen constructor.
     */
    public class_424() {
        super(class_2561.method_43473());
    }
}
