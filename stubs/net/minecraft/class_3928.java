// Stand-in for Minecraft's LevelLoadingScreen: the start region's progress.
package net.minecraft;

public class class_3928 extends class_437 {
    private final class_3953 progress;

    public class_3928(class_3953 progress) {
        super(class_2561.method_43470("Loading World"));
        this.progress = progress;
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);
        // Draws only the percentage, without Minecraft's map of chunk statuses.
        context.method_25300(field_22793, progress.method_17679() + "%", field_22789 / 2, field_22790 / 2, 0xFFFFFF);
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
