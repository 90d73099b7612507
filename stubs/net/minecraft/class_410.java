// Stand-in for Minecraft's ConfirmScreen.
package net.minecraft;

public class class_410 extends class_437 {
    /**
     * No Yes/No buttons or callback, unlike Minecraft's ConfirmScreen.
     */
    public class_410(class_2561 title) {
        super(title);
    }
}
