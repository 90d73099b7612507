// Stand-in for Minecraft's ClientPlayerEntity: where the player stands, and the last action bar message.
package net.minecraft;

public final class class_746 {
    private int x;
    private int y;
    private int z;
    /** The last message shown over the hotbar, and the last chat line. */
    public String actionBar = "";
    public String chat = "";

    class_746(int x, int y, int z) {
        moveTo(x, y, z);
    }

    void moveTo(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public void method_7353(class_2561 message, boolean overlay) {
        // Keeps only the last string; Minecraft puts it on the HUD or in chat.
        if (overlay) {
            actionBar = message.getString();
        } else {
            chat = message.getString();
        }
    }

    public int method_31477() {
        return x;
    }

    public int method_31478() {
        return y;
    }

    public int method_31479() {
        return z;
    }
}
