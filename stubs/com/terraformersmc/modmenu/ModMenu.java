// Stand-in for ModMenu itself: opens a mod's config screen through the factory its modmenu entrypoint gives.
package com.terraformersmc.modmenu;

import com.terraformersmc.modmenu.api.ModMenuApi;

import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.class_437;

public final class ModMenu {
    private ModMenu() {
    }

    /** The config screen of the first modmenu entrypoint that offers one, or null. */
    public static class_437 getConfigScreen(class_437 parent) {
        for (ModMenuApi api : FabricLoaderImpl.INSTANCE.getEntrypoints("modmenu", ModMenuApi.class)) {
            class_437 screen = api.getModConfigScreenFactory().create(parent);
            if (screen != null) {
                return screen;
            }
        }
        return null;
    }
}
