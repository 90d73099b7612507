// Stand-in for Minecraft's client main: starts the client, then reads typed commands from stdin, one a line, and
// prints what the game shows after each. Commands: options, modmenu, create <seed>, load, leave, tick [n],
// wait <seconds>, click <x> <y> | click land | click water, press <button label>, key <name>, screen, sky,
// time [set to a day time], quit.
package net.minecraft.client.main;

import com.mojang.blaze3d.systems.RenderSystem;
import com.terraformersmc.modmenu.ModMenu;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.Locale;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.class_1011;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_339;
import net.minecraft.class_357;
import net.minecraft.class_429;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_525;
import net.minecraft.class_5676;
import net.minecraft.class_638;
import net.minecraft.class_746;
import net.minecraft.class_758;

import org.lwjgl.glfw.GLFW;

/**
 * Drives the client from typed commands, one at a time on this thread. The game's entry point does
 * something else: it parses launch options and hands control to the client's own loop. Each
 * command changes the client's state, and execute then reports the open screen or the player's
 * position. Every command depends on the state the ones before it left.
 */
public final class Main {
    private static final String WORLD = "world";
    /** Screen pixels between two samples of the picture `screen` prints. */
    private static final int STEP = 6;
    private static final Map<String, Integer> KEYS = Map.of("ESCAPE", GLFW.GLFW_KEY_ESCAPE, "ENTER", GLFW.GLFW_KEY_ENTER,
            "LEFT", GLFW.GLFW_KEY_LEFT, "RIGHT", GLFW.GLFW_KEY_RIGHT, "UP", GLFW.GLFW_KEY_UP, "DOWN", GLFW.GLFW_KEY_DOWN);

    private final class_310 client;
    private final StringBuilder out = new StringBuilder();

    public Main(class_310 client) {
        this.client = client;
    }

    public static void main(String[] args) throws IOException {
        Main game = new Main(new class_310());
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = in.readLine()) != null; ) {
            line = line.strip();
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.print("> " + line + "\n" + game.execute(line));
            System.out.flush();
            if (line.equals("quit")) {
                break;
            }
        }
        System.exit(0);
    }

    /** Runs one command and gives back what the game shows after it. */
    public String execute(String line) {
        out.setLength(0);
        String[] words = line.split("\\s+", 2);
        String rest = words.length > 1 ? words[1] : "";
        boolean view = true;
        switch (words[0]) {
            case "options" -> client.method_1507(new class_429(client.field_1755));
            case "modmenu" -> client.method_1507(ModMenu.getConfigScreen(client.field_1755));
            case "create" -> create(Long.parseLong(rest.strip()));
            case "load" -> load();
            case "leave" -> client.disconnect();
            case "tick" -> ticks(rest.isBlank() ? 1 : Integer.parseInt(rest.strip()), false);
            // Time moves here only on tick or wait, while the game's loop ticks on its own at 20 a
            // second. wait sleeps out the rest of each 50 ms tick to match that rate. tick runs
            // its ticks back to back.
            case "wait" -> ticks((int) Math.round(Double.parseDouble(rest.strip()) * 20.0), true);
            case "click" -> click(rest.strip());
            case "press" -> press(rest.strip());
            case "key" -> key(rest.strip().toUpperCase(Locale.ROOT));
            case "screen" -> {
                describe(true);
                view = false;
            }
            case "sky" -> {
                sky();
                view = false;
            }
            case "time" -> {
                time(rest.strip());
                view = false;
            }
            case "quit" -> {
                if (client.field_1687 != null) {
                    client.disconnect();
                }
                view = false;
            }
            default -> out.append("unknown command: ").append(words[0]).append('\n');
        }
        if (view) {
            describe(false);
        }
        return out.toString();
    }

    public class_310 client() {
        return client;
    }

    private void create(long seed) {
        Path save = class_310.savesDir().resolve(WORLD);
        if (Files.exists(save)) {
            try (Stream<Path> files = Files.walk(save)) {
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        client.method_1507(new class_525(client.field_1755, WORLD, seed));
        press("Create New World");
    }

    private void load() {
        if (!class_310.hasSave(WORLD)) {
            out.append("no saved world\n");
            return;
        }
        client.method_29970(new class_435(net.minecraft.class_2561.method_43470("Reading world data...")));
        client.startIntegratedServer(class_310.savesDir().resolve(WORLD), 0L);
    }

    private void ticks(int count, boolean realTime) {
        for (int i = 0; i < count; i++) {
            long started = System.nanoTime();
            client.method_1523(true);
            if (realTime) {
                long left = 50_000_000L - (System.nanoTime() - started);
                if (left > 0) {
                    try {
                        Thread.sleep(left / 1_000_000L, (int) (left % 1_000_000L));
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private void click(String where) {
        int x;
        int y;
        if (where.equals("land") || where.equals("water")) {
            int[] at = findTerrain(where.equals("water"));
            if (at == null) {
                out.append("no ").append(where).append(" on the screen\n");
                return;
            }
            x = at[0];
            y = at[1];
        } else {
            String[] xy = where.split("\\s+");
            x = Integer.parseInt(xy[0]);
            y = Integer.parseInt(xy[1]);
        }
        out.append("click at ").append(x).append(',').append(y).append('\n');
        clickAt(x, y);
    }

    private void clickAt(int x, int y) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            client.mouseAt(x, y);
            screen.method_25402(x, y, 0);
            if (client.field_1755 == screen) {
                screen.method_25406(x, y, 0);
            }
        }
    }

    private void press(String label) {
        class_437 screen = client.field_1755;
        if (screen != null) {
            for (class_339 widget : screen.children()) {
                String text = widget.method_25369().getString();
                if (widget.field_22764 && (text.equalsIgnoreCase(label) || text.toLowerCase(Locale.ROOT)
                        .startsWith(label.toLowerCase(Locale.ROOT)))) {
                    clickAt(widget.method_46426() + widget.method_25368() / 2, widget.method_46427() + widget.method_25364() / 2);
                    return;
                }
            }
        }
        out.append("no button \"").append(label).append("\"\n");
    }

    private void key(String name) {
        int code = name.length() == 1 ? name.charAt(0) : KEYS.getOrDefault(name, -1);
        if (code < 0) {
            out.append("unknown key ").append(name).append('\n');
            return;
        }
        if (client.field_1755 != null) {
            client.field_1755.method_25404(code, 0, 0);
        } else {
            class_304.method_1420(code);
        }
        client.method_1523(true);
    }

    private void describe(boolean picture) {
        // A frame is drawn on demand, with no tick, so that lastFrame and the recorded draws read
        // below are current. The game draws frames only from its own loop.
        client.method_1523(false);
        class_437 screen = client.field_1755;
        if (screen == null) {
            class_746 player = client.field_1724;
            out.append("in world at ").append(player.method_31477()).append(", ").append(player.method_31478())
                    .append(", ").append(player.method_31479()).append("; day time ").append(client.field_1687.method_8532());
            if (!player.actionBar.isEmpty()) {
                out.append("; action bar: ").append(player.actionBar);
            }
            out.append('\n');
            return;
        }
        class_332 frame = client.lastFrame;
        out.append("screen: ").append(screen.method_25440().getString()).append(" (")
                .append(screen.getClass().getSimpleName()).append(")\n");
        for (class_339 widget : frame.widgets) {
            String kind = widget instanceof class_357 ? "slider" : widget instanceof class_5676 ? "toggle" : "button";
            out.append("  ").append(kind).append(" \"").append(widget.method_25369().getString()).append("\" at ")
                    .append(widget.method_46426()).append(',').append(widget.method_46427())
                    .append(widget.field_22763 ? "" : " (inactive)");
            if (picture && widget.tooltip() != null) {
                out.append(" - ").append(widget.tooltip().text().getString());
            }
            out.append('\n');
        }
        for (class_332.Text text : frame.texts) {
            out.append("  text \"").append(text.text()).append("\"\n");
        }
        frame.textures.forEach(texture -> out.append("  texture ").append(texture).append('\n'));
        long textured = client.lastScreenDraws.stream().filter(d -> d.texture() != null).mapToInt(RenderSystem.Draw::count).sum();
        if (frame.fills > 0 || textured > 0) {
            out.append("  ").append(frame.fills).append(" fills, ").append(textured / 4).append(" textured quads\n");
        }
        if (picture && textured > 0) {
            out.append("  map (# land, ~ water, ").append(STEP).append(" px a character):\n");
            for (int y = 0; y < client.height; y += STEP) {
                StringBuilder row = new StringBuilder();
                for (int x = 0; x < client.width; x += STEP) {
                    int colour = sample(x, y);
                    row.append(colour == 0 ? ' ' : isWater(colour) ? '~' : '#');
                }
                if (!row.toString().isBlank()) {
                    out.append("  |").append(row.toString().stripTrailing()).append('\n');
                }
            }
        }
    }

    /** The point of the picture nearest the screen's centre whose four neighbours are of the same kind. */
    private int[] findTerrain(boolean water) {
        int[] best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int y = STEP; y < client.height - STEP; y += STEP) {
            for (int x = STEP; x < client.width - STEP; x += STEP) {
                if (!kind(x, y, water) || !kind(x - STEP, y, water) || !kind(x + STEP, y, water)
                        || !kind(x, y - STEP, water) || !kind(x, y + STEP, water)) {
                    continue;
                }
                double distance = Math.hypot(x - client.width / 2.0, y - client.height / 2.0);
                if (distance < bestDistance) {
                    bestDistance = distance;
                    best = new int[] {x, y};
                }
            }
        }
        return best;
    }

    private boolean kind(int x, int y, boolean water) {
        int colour = sample(x, y);
        return colour != 0 && isWater(colour) == water;
    }

    private static boolean isWater(int abgr) {
        int r = abgr & 0xFF;
        int g = abgr >> 8 & 0xFF;
        int b = abgr >> 16 & 0xFF;
        return b > 1.5 * r && b > 1.2 * g;
    }

    /** The texel the last textured quad drawn over (x, y) shows there, as ABGR; 0 where none was drawn. */
    private int sample(int x, int y) {
        int found = 0;
        for (RenderSystem.Draw draw : client.lastScreenDraws) {
            class_1011 image = draw.texture() == null ? null : client.method_1531().image(draw.texture());
            if (image == null || !draw.mode().equals("QUADS")) {
                continue;
            }
            float[] v = draw.vertices();
            for (int q = 0; q + 3 < draw.count(); q += 4) {
                float[] uv = uv(v, q * 5, (q + 1) * 5, (q + 2) * 5, x, y);
                if (uv == null) {
                    uv = uv(v, q * 5, (q + 2) * 5, (q + 3) * 5, x, y);
                }
                if (uv != null) {
                    int tx = Math.min(image.method_4307() - 1, Math.max(0, (int) (uv[0] * image.method_4307())));
                    int ty = Math.min(image.method_4323() - 1, Math.max(0, (int) (uv[1] * image.method_4323())));
                    found = image.method_4315(tx, ty) | 0xFF000000;
                }
            }
        }
        return found;
    }

    /** Texture coordinates at (x, y) inside the triangle of vertices a, b, c, or null outside it. */
    private static float[] uv(float[] v, int a, int b, int c, float x, float y) {
        float det = (v[b + 1] - v[c + 1]) * (v[a] - v[c]) + (v[c] - v[b]) * (v[a + 1] - v[c + 1]);
        if (Math.abs(det) < 1e-6F) {
            return null;
        }
        float wa = ((v[b + 1] - v[c + 1]) * (x - v[c]) + (v[c] - v[b]) * (y - v[c + 1])) / det;
        float wb = ((v[c + 1] - v[a + 1]) * (x - v[c]) + (v[a] - v[c]) * (y - v[c + 1])) / det;
        float wc = 1.0F - wa - wb;
        if (wa < 0 || wb < 0 || wc < 0) {
            return null;
        }
        return new float[] {wa * v[a + 3] + wb * v[b + 3] + wc * v[c + 3], wa * v[a + 4] + wb * v[b + 4] + wc * v[c + 4]};
    }

    private void sky() {
        class_638 world = client.field_1687;
        if (world == null) {
            out.append("not in a world\n");
            return;
        }
        client.method_1523(false);
        out.append(String.format(Locale.ROOT, "fog colour %.3f %.3f %.3f%n", class_758.field_4034, class_758.field_4033,
                class_758.field_4032));
        for (RenderSystem.Draw draw : client.lastWorldDraws) {
            out.append(String.format(Locale.ROOT, "  draw %s %s, %d vertices, shader %s, texture %s, blend %s, colour %.2f %.2f %.2f %.2f%n",
                    draw.mode(), draw.format(), draw.count(), draw.shader(), draw.texture(), draw.blend(),
                    draw.colour()[0], draw.colour()[1], draw.colour()[2], draw.colour()[3]));
        }
    }

    private void time(String set) {
        class_638 world = client.field_1687;
        if (world == null) {
            out.append("not in a world\n");
            return;
        }
        if (!set.isEmpty()) {
            world.method_8435(Long.parseLong(set));
        }
        long time = world.method_8532();
        out.append(String.format(Locale.ROOT, "day time %d (day %d, tick %d of 24000), sky angle %.3f, star brightness %.3f, moon phase %d%n",
                time, Math.floorDiv(time, 24000L), Math.floorMod(time, 24000L), world.method_30274(1.0F),
                world.method_23787(1.0F), world.method_30273()));
    }
}
