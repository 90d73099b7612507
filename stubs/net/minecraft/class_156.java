// Stand-in for Minecraft's Util: the main worker executor.
package net.minecraft;

import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class class_156 {
    /**
     * Fixed pool of same-named threads; Minecraft's worker is a ForkJoinPool.
     */
    private static final ExecutorService WORKER = Executors.newFixedThreadPool(
            Math.max(1, Runtime.getRuntime().availableProcessors() - 1), task -> {
                Thread thread = new Thread(task, "Worker-Main");
                thread.setDaemon(true);
                return thread;
            });

    private class_156() {
    }

    public static Executor method_18349() {
        return WORKER;
    }
}
