/*
 * Runs the main methods of the three image tools and checks each image's pixel size. RenderBodies
 * writes into the folder given as its argument, while RenderSkies and RenderAurora take a seed and
 * write into a skies folder relative to the working directory, which these tests leave in place.
 */
package dev.quaberia.horizons.skies.sky.tools;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Path;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ToolsTest {
    private static int[] size(Path file) throws IOException {
        // ImageIO.read gives null for a file it cannot decode, so a bad image fails here with a
        // NullPointerException.
        BufferedImage image = ImageIO.read(file.toFile());
        return new int[] {image.getWidth(), image.getHeight()};
    }

    @Test
    void renderBodiesWritesTheFourTextures(@TempDir Path dir) throws IOException {
        RenderBodies.main(new String[] {dir.toString()});
        assertArrayEquals(new int[] {16, 16}, size(dir.resolve("sun.png")));
        assertArrayEquals(new int[] {48, 16}, size(dir.resolve("moon.png")));
        assertArrayEquals(new int[] {64, 64}, size(dir.resolve("halo.png")));
        assertArrayEquals(new int[] {128, 16}, size(dir.resolve("stars.png")));
    }

    @Test
    void renderSkiesWritesFourPlotsPerSeed() throws IOException {
        // The argument is the seed, which names the files seed-7-....
        RenderSkies.main(new String[] {"7"});
        Path out = Path.of("skies");
        for (String projection : new String[] {"sphere", "sphere-figures"}) {
            assertArrayEquals(new int[] {1024, 512}, size(out.resolve("seed-7-" + projection + ".png")));
        }
        for (String projection : new String[] {"dome", "dome-figures"}) {
            assertArrayEquals(new int[] {640, 640}, size(out.resolve("seed-7-" + projection + ".png")));
        }
    }

    @Test
    void renderAuroraWritesFourFramesAndAShowerNight() throws IOException {
        RenderAurora.main(new String[] {"5"});
        // Four numbered frames and one shower night, all for seed 5.
        for (String frame : new String[] {"0", "1", "2", "3", "shower"}) {
            assertArrayEquals(new int[] {1024, 480}, size(Path.of("skies", "aurora-5-" + frame + ".png")));
        }
    }
}
