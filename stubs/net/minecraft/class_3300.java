// Stand-in for Minecraft's ResourceManager: resources read from the class path.
package net.minecraft;

import java.util.Optional;

@FunctionalInterface
public interface class_3300 {
    Optional<class_3298> method_14486(class_2960 id);
}
