// Stand-in for Minecraft's client: screens, the client tick and frame, the integrated server it starts and joins.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.impl.FabricLoaderImpl;
import net.minecraft.server.MinecraftServer;

public class class_310 implements Executor {
    private static class_310 instance;

    public class_437 field_1755;
    public class_746 field_1724;
    public class_638 field_1687;
    public final class_757 field_1773 = new class_757(this);
    public final class_761 field_1769 = new class_761(this);
    public final class_327 field_1772 = new class_327();
    /**
     * Fixed at 480 by 270, whereas Minecraft takes the scaled size from its window.
     */
    public final int width = 480;
    public final int height = 270;

    private final class_1060 textures = new class_1060();
    /**
     * Looks ids up on the class path under assets, with no resource packs layered over them as in
     * Minecraft.
     */
    private final class_3300 resources = id -> Optional.ofNullable(class_310.class.getClassLoader()
            .getResource("assets/" + id.namespace() + "/" + id.path()))
            .map(url -> url::openStream);
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private MinecraftServer server;
    private class_3953 progress;
    private class_634 network;
    private int mouseX;
    private int mouseY;
    /** What the last frame drew: its screen layer and its world layer. */
    public class_332 lastFrame;
    public List<RenderSystem.Draw> lastScreenDraws = List.of();
    public List<RenderSystem.Draw> lastWorldDraws = List.of();

    /** Starts the client: the mods' entrypoints run, then the title screen opens. */
    public class_310() {
        instance = this;
        FabricLoaderImpl.INSTANCE.startClient();
        method_1507(new class_442());
    }

    public static class_310 method_1551() {
        return instance;
    }

    public void method_1507(class_437 screen) {
        if (screen == null && field_1687 == null) {
            screen = new class_442();
        }
        if (field_1755 != null) {
            field_1755.method_25432();
        }
        field_1755 = screen;
        if (screen != null) {
            screen.method_25423(this, width, height);
        }
    }

    /** Sets the screen and draws one frame at once. */
    public void method_29970(class_437 screen) {
        method_1507(screen);
        method_1523(false);
    }

    /** Runs the queued tasks, one client tick when asked, then draws a frame. */
    public void method_1523(boolean tick) {
        Runnable task;
        while ((task = tasks.poll()) != null) {
            task.run();
        }
        // Runs at most one tick per call, whereas Minecraft runs as many ticks as the elapsed time
        // calls for.
        if (tick) {
            tick();
        }
        frame();
    }

    private void tick() {
        if (network != null) {
            network.tick();
        }
        if (field_1755 != null) {
            field_1755.method_25393();
        }
        if (field_1687 != null) {
            field_1687.method_8441();
        }
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        if (server != null) {
            server.tick();
            if (network == null && server.isStartRegionReady()) {
                join();
            }
        }
    }

    private void frame() {
        class_332 context = new class_332();
        RenderSystem.takeDraws();
        if (field_1687 != null && field_1724 != null) {
            field_1773.renderWorld(1.0F);
        }
        lastWorldDraws = RenderSystem.takeDraws();
        if (field_1755 != null) {
            field_1755.method_25394(context, mouseX, mouseY, 1.0F);
        }
        context.method_51452();
        lastScreenDraws = RenderSystem.takeDraws();
        lastFrame = context;
    }

    public void mouseAt(int x, int y) {
        mouseX = x;
        mouseY = y;
    }

    public boolean method_1496() {
        return server != null;
    }

    public MinecraftServer method_1576() {
        return server;
    }

    public class_634 method_1562() {
        return network;
    }

    public class_1060 method_1531() {
        return textures;
    }

    public class_3300 method_1478() {
        return resources;
    }

    public class_3953 method_35703() {
        return progress;
    }

    /** Starts the integrated server on the save; the level loading screen shows while its start region loads. */
    public void startIntegratedServer(Path saveDir, long seed) {
        progress = new class_3953();
        server = new MinecraftServer(saveDir, seed);
        server.method_3774(progress);
        method_1507(new class_3928(progress));
    }

    /** Joins the integrated server over a loopback connection. */
    private void join() {
        class_2535 connection = new class_2535();
        class_3222 player = server.addPlayer(connection);
        class_3218 world = server.overworld();
        field_1687 = new class_638(server.seed(), world.timeOfDay(), (class_3754) world.method_14178().method_12129());
        field_1724 = new class_746(player.method_31477(), player.method_31478(), player.method_31479());
        network = new class_634(this, connection);
        progress = null;
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(network, network, this);
        method_1507(new class_434());
    }

    /** Leaves the world: the server saves and stops, and the title screen opens. */
    public void disconnect() {
        if (network != null) {
            ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(network, this);
        }
        if (server != null) {
            server.stop();
        }
        server = null;
        network = null;
        progress = null;
        field_1687 = null;
        field_1724 = null;
        method_1507(new class_442());
    }

    public static Path savesDir() {
        return FabricLoaderImpl.runDir().resolve("saves");
    }

    public static boolean hasSave(String name) {
        return Files.exists(savesDir().resolve(name).resolve("level.properties"));
    }

    /**
     * Always queues the task for the next method_1523, whereas Minecraft's client runs it at once
     * when called on its own thread outside a task.
     */
    @Override
    public void execute(Runnable task) {
        tasks.add(task);
    }
}
