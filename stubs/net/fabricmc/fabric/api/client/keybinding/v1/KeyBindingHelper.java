// Stand-in for Fabric API's key binding registration.
package net.fabricmc.fabric.api.client.keybinding.v1;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private KeyBindingHelper() {
    }

    /**
     * Unlike Fabric API, a second binding with the same id is not rejected here.
     */
    public static class_304 registerKeyBinding(class_304 key) {
        class_304.ALL.add(key);
        return key;
    }
}
