package dev.quaberia.horizons.skies.sky.tools;

import dev.quaberia.horizons.skies.sky.BodyArt;
import dev.quaberia.horizons.skies.sky.SpriteAtlas;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.imageio.ImageIO;

/**
 * CLI: render the sun face, the moon atlas and the halo from {@link BodyArt}, and the star
 * sprite strip from {@link SpriteAtlas}, to PNG textures, into the given directory or {@link #DEFAULT_DIR}.
 */
public final class RenderBodies {

    /** Where the textures are written by default. */
    public static final Path DEFAULT_DIR = Path.of("src", "main", "resources",
            "assets", "golden-hogs-horizons", "textures", "environment");

    private RenderBodies() {
    }

    public static void main(String[] args) throws IOException {
        // The default is relative to the working directory, so running from the project root
        // overwrites the bundled textures.
        Path dir = args.length > 0 ? Path.of(args[0]) : DEFAULT_DIR;
        Files.createDirectories(dir);
        write(dir.resolve("sun.png"), BodyArt.sunFace(), BodyArt.FACE, BodyArt.FACE);
        // Moon faces as one 48×16 atlas.
        write(dir.resolve("moon.png"), BodyArt.moonFaces(), BodyArt.FACE * BodyArt.MOON_FACES, BodyArt.FACE);
        write(dir.resolve("halo.png"), BodyArt.halo(), BodyArt.HALO, BodyArt.HALO);
        write(dir.resolve("stars.png"), SpriteAtlas.render(), SpriteAtlas.WIDTH, SpriteAtlas.HEIGHT);
    }

    private static void write(Path target, int[] argb, int width, int height)
            throws IOException {
        BufferedImage image = new BufferedImage(width, height,
                BufferedImage.TYPE_INT_ARGB);
        // argb must hold at least width × height entries in row-major order, for example 48 × 16 =
        // 768 for the moon atlas.
        image.setRGB(0, 0, width, height, argb, 0, width);
        ImageIO.write(image, "png", target.toFile());
        System.out.println("wrote " + target.toAbsolutePath()
                + " (" + width + "x" + height + ")");
    }
}
