/*
 * Registers the stargazing key and, at the end of each client tick, flips the guide-line flag held
 * by SkyRenderPass once per press, showing the new state to the player.
 */
package dev.quaberia.horizons.skies.client;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_2561;
import net.minecraft.class_304;
import net.minecraft.class_3675;

/**
 * K toggles the guide lines and reports the new state in the action bar.
 */
public final class Stargazing {
    public static final String KEY_NAME = "key.golden-hogs-skies.stargazing";
    public static final String KEY_CATEGORY = "key.categories.golden-hogs-skies";

    private Stargazing() {}

    public static void register() {
        class_304 key = KeyBindingHelper.registerKeyBinding(new class_304(
                KEY_NAME, class_3675.class_307.field_1668, 75, KEY_CATEGORY));
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // The loop drains every press queued since the last tick, so two presses in one tick
            // toggle twice and end where they started.
            while (key.method_1436()) {
                boolean on = !SkyRenderPass.linesShown();
                SkyRenderPass.setLinesShown(on);
                // Without a player the flag still flips; only the message is skipped.
                if (client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43471(on
                            ? "golden-hogs-skies.stargazing.on"
                            : "golden-hogs-skies.stargazing.off"), true);
                }
            }
        });
    }
}
