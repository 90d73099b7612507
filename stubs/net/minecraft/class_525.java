// Stand-in for Minecraft's CreateWorldScreen: "Create New World" starts the integrated server on a new save.
package net.minecraft;

public class class_525 extends class_437 {
    private final class_437 parent;
    private final String worldName;
    private final long seed;

    public class_525(class_437 parent, String worldName, long seed) {
        super(class_2561.method_43470("Create New World"));
        this.parent = parent;
        this.worldName = worldName;
        this.seed = seed;
    }

    @Override
    protected void method_25426() {
        // Only Create and Cancel; Minecraft's screen also shows tabs for the name, game mode and
        // world options.
        method_37063(class_4185.method_46430(class_2561.method_43470("Create New World"), b -> createLevel())
                .method_46434(field_22789 / 2 - 155, field_22790 - 28, 150, 20).method_46431());
        method_37063(class_4185.method_46430(class_5244.field_24335, b -> method_25419())
                .method_46434(field_22789 / 2 + 5, field_22790 - 28, 150, 20).method_46431());
    }

    private void createLevel() {
        field_22787.method_29970(new class_435(class_2561.method_43470("Preparing for world creation...")));
        field_22787.startIntegratedServer(class_310.savesDir().resolve(worldName), seed);
    }

    @Override
    public void method_25419() {
        field_22787.method_1507(parent);
    }
}
