// Stand-in for Minecraft's Registry: a lookup by key.
package net.minecraft;

@FunctionalInterface
public interface class_2378<T> {
    T method_29107(class_5321<T> key);
}
