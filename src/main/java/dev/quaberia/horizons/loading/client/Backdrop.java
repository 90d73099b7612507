package dev.quaberia.horizons.loading.client;

import net.minecraft.class_332;

/**
 * Something drawn behind the loading screen.
 */
public interface Backdrop {
    /** Lays the backdrop out for the given size. */
    void layout(int width, int height);

    /** Renders the backdrop. */
    void render(class_332 graphics, int width, int height, long wallTick);

    /** Releases any resources held by the backdrop. */
    default void close() {
    }
}
