// Stand-in for Minecraft's WorldGenerationProgressTracker: the share of the start region's chunks loaded.
package net.minecraft;

public final class class_3953 {
    private volatile int total;
    private volatile int loaded;

    public void start(int chunks) {
        total = chunks;
        loaded = 0;
    }

    public void chunksLoaded(int count) {
        loaded += count;
    }

    public int method_17679() {
        return total == 0 ? 0 : Math.min(100, loaded * 100 / total);
    }
}
