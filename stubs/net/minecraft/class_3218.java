// Stand-in for Minecraft's ServerWorld: the overworld of the integrated server, its blocks read from the generator.
package net.minecraft;

import net.minecraft.server.MinecraftServer;

public final class class_3218 {
    public static final class_5321<class_3218> OVERWORLD = new class_5321<>("minecraft:overworld");

    private final MinecraftServer server;
    private final class_3754 generator;
    private final class_3215 chunkManager;
    private final class_2784 border = new class_2784();
    private class_2338 spawn;
    private long timeOfDay;

    public class_3218(MinecraftServer server, class_3754 generator, class_2338 spawn, long timeOfDay) {
        this.server = server;
        this.generator = generator;
        this.chunkManager = new class_3215(generator);
        this.spawn = spawn;
        this.timeOfDay = timeOfDay;
    }

    /**
     * Only advances the time of day; Minecraft's world tick also ticks chunks, entities and
     * weather.
     */
    public void tick() {
        timeOfDay++;
    }

    public long timeOfDay() {
        return timeOfDay;
    }

    public class_3215 method_14178() {
        return chunkManager;
    }

    public MinecraftServer method_8503() {
        return server;
    }

    public long method_8412() {
        return server.seed();
    }

    public class_2338 method_43126() {
        return spawn;
    }

    /**
     * Ignores angle, which Minecraft's ServerWorld stores as the spawn angle.
     */
    public void method_8554(class_2338 pos, float angle) {
        spawn = pos;
    }

    public boolean method_8402(int chunkX, int chunkZ, class_2806 status, boolean create) {
        return chunkManager.load(new class_1923(chunkX, chunkZ));
    }

    public int method_31600() {
        return class_3754.TOP_Y;
    }

    public int method_31607() {
        return class_3754.BOTTOM_Y;
    }

    public int method_8615() {
        return class_3754.SEA_LEVEL;
    }

    public class_2784 method_8621() {
        return border;
    }

    /** The y above the top block that blocks motion, water included. */
    public int method_8624(class_2902.class_2903 type, int x, int z) {
        return Math.max(generator.height(x, z), class_3754.SEA_LEVEL);
    }

    public class_2680 method_8320(class_2338 pos) {
        return generator.state(pos.method_10263(), pos.method_10264(), pos.method_10260());
    }
}
