// Stand-in for Minecraft's RegistryEntry: a value and the tags it is in.
package net.minecraft;

import java.util.Set;

public record class_6880<T>(T comp_349, Set<class_6862<T>> tags) {
    @SafeVarargs
    public static <T> class_6880<T> of(T value, class_6862<T>... tags) {
        return new class_6880<>(value, Set.of(tags));
    }

    public boolean method_40220(class_6862<T> tag) {
        return tags.contains(tag);
    }
}
