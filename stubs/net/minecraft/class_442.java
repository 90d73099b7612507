// Stand-in for Minecraft's TitleScreen.
package net.minecraft;

import com.terraformersmc.modmenu.ModMenu;

public class class_442 extends class_437 {
    public class_442() {
        super(class_2561.method_43470("Title Screen"));
    }

    @Override
    protected void method_25426() {
        // Only Options and Mods buttons, unlike Minecraft's title screen with its full menu.
        method_37063(class_4185.method_46430(class_2561.method_43470("Options..."),
                b -> field_22787.method_1507(new class_429(this))).method_46434(field_22789 / 2 - 100, 120, 98, 20).method_46431());
        method_37063(class_4185.method_46430(class_2561.method_43470("Mods"),
                b -> field_22787.method_1507(ModMenu.getConfigScreen(this))).method_46434(field_22789 / 2 + 2, 120, 98, 20).method_46431());
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
