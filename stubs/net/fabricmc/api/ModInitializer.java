// Stand-in for Fabric Loader's common entrypoint type.
package net.fabricmc.api;

@FunctionalInterface
public interface ModInitializer {
    void onInitialize();
}
