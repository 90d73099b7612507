// Stand-in for Minecraft's DynamicRegistryManager: the server's registries by key.
package net.minecraft;

import java.util.Map;

public final class class_5455 {
    private final Map<class_5321<?>, class_2378<?>> registries;

    public class_5455(Map<class_5321<?>, class_2378<?>> registries) {
        this.registries = registries;
    }

    @SuppressWarnings("unchecked")
    public <E> class_2378<E> method_30530(class_5321<? extends class_2378<E>> key) {
        // A missing key gives null here; Minecraft's get throws instead.
        return (class_2378<E>) registries.get(key);
    }
}
