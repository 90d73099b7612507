// Stand-in for Minecraft's integrated server: one overworld from a seed, run in the client's thread a tick at a time.
// Its save is a plain properties file: seed, spawn, clock and where the player stood.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.Properties;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_2378;
import net.minecraft.class_2535;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3754;
import net.minecraft.class_3902;
import net.minecraft.class_3953;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_5363;
import net.minecraft.class_5455;
import net.minecraft.class_7924;

public class MinecraftServer implements Executor {
    public static final GameProfile PLAYER = new GameProfile(
            UUID.nameUUIDFromBytes("OfflinePlayer:Player".getBytes()), "Player");
    /** Chunks the start region loads a tick. */
    private static final int CHUNKS_PER_TICK = 64;

    private final Path saveDir;
    private final long seed;
    private final class_3754 generator;
    private final class_3218 overworld;
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private class_3953 progress;
    private class_3222 player;
    private double[] savedPlayer;

    /** Opens the save in saveDir, or creates it from seed when there is none. */
    public MinecraftServer(Path saveDir, long seed) {
        this.saveDir = saveDir;
        Properties level = new Properties();
        Path file = saveDir.resolve("level.properties");
        if (Files.exists(file)) {
            try (Reader reader = Files.newBufferedReader(file)) {
                level.load(reader);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            seed = Long.parseLong(level.getProperty("seed"));
        }
        this.seed = seed;
        this.generator = new class_3754(seed);
        class_2338 spawn = level.containsKey("spawn")
                ? parse(level.getProperty("spawn")) : generator.findSpawn();
        this.overworld = new class_3218(this, generator, spawn, Long.parseLong(level.getProperty("time", "0")));
        if (level.containsKey("player")) {
            class_2338 at = parse(level.getProperty("player"));
            savedPlayer = new double[] {at.method_10263() + 0.5, at.method_10264(), at.method_10260() + 0.5};
        }
    }

    private static class_2338 parse(String value) {
        String[] xyz = value.split(",");
        return new class_2338(Integer.parseInt(xyz[0]), Integer.parseInt(xyz[1]), Integer.parseInt(xyz[2]));
    }

    public long seed() {
        return seed;
    }

    public class_3218 overworld() {
        return overworld;
    }

    /** Puts the START ticket at spawn; the region then loads over the next ticks while listener counts it. */
    public void method_3774(class_3953 listener) {
        // This returns at once and leaves the start region to load over later ticks, at most
        // CHUNKS_PER_TICK chunks a tick. The game's server instead waits inside this call until
        // the whole start region has loaded.
        this.progress = listener;
        class_3215 chunks = overworld.method_14178();
        int before = chunks.pendingChunks();
        chunks.method_17297(class_3230.field_14030, new class_1923(overworld.method_43126()), 11, class_3902.field_17274);
        listener.start(chunks.pendingChunks() - before);
    }

    /** True once the start region has loaded. */
    public boolean isStartRegionReady() {
        return progress != null && overworld.method_14178().pendingChunks() == 0;
    }

    public void tick() {
        if (player != null) {
            player.field_13987.tick();
        }
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        if (progress != null) {
            progress.chunksLoaded(overworld.method_14178().loadPending(CHUNKS_PER_TICK));
        }
        overworld.tick();
    }

    /** The local player joins over connection, where it last stood or at spawn. */
    public class_3222 addPlayer(class_2535 connection) {
        double[] at = savedPlayer != null ? savedPlayer : new double[] {
                overworld.method_43126().method_10263() + 0.5, overworld.method_43126().method_10264(),
                overworld.method_43126().method_10260() + 0.5};
        player = new class_3222(PLAYER, overworld, connection, at[0], at[1], at[2]);
        return player;
    }

    /** The player leaves, the world is saved and the server stops. */
    public void stop() {
        if (player != null) {
            player.disconnect();
            ServerPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(player.field_13987, this);
        }
        Properties level = new Properties();
        level.setProperty("seed", Long.toString(seed));
        level.setProperty("spawn", overworld.method_43126().method_23854().replace(" ", ""));
        level.setProperty("time", Long.toString(overworld.timeOfDay()));
        if (player != null) {
            level.setProperty("player", player.method_31477() + "," + player.method_31478() + "," + player.method_31479());
        }
        try {
            Files.createDirectories(saveDir);
            try (Writer writer = Files.newBufferedWriter(saveDir.resolve("level.properties"))) {
                level.store(writer, "stand-in world save");
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ServerLifecycleEvents.SERVER_STOPPED.invoker().onServerStopped(this);
    }

    public class_3218 method_3847(class_5321<class_3218> key) {
        return class_3218.OVERWORLD.equals(key) ? overworld : null;
    }

    public class_5455 method_30611() {
        // Only the dimension registry is offered here. It answers only the overworld's options and
        // builds new options on each lookup. The game's registry manager holds every dynamic
        // registry.
        class_2378<class_5363> dimensions = key -> class_5363.field_25412.equals(key) ? new class_5363(generator) : null;
        return new class_5455(Map.of(class_7924.field_41224, dimensions));
    }

    public Path method_27050(class_5218 path) {
        return saveDir.resolve(path.relativePath());
    }

    public boolean method_19466(GameProfile profile) {
        return PLAYER.equals(profile);
    }

    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
