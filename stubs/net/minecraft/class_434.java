// Stand-in for Minecraft's DownloadingTerrainScreen: closes once the world around the player has arrived.
package net.minecraft;

public class class_434 extends class_437 {
    private int ticks;

    public class_434() {
        super(class_2561.method_43470("Loading terrain..."));
    }

    @Override
    public void method_25393() {
        // Closes after two ticks whatever has loaded; Minecraft waits for the player's chunk.
        if (++ticks >= 2) {
            method_25419();
        }
    }

    @Override
    public boolean method_25422() {
        return false;
    }
}
