// Stand-in for Minecraft's NativeImage: pixels held as ABGR, PNGs decoded with the JDK's ImageIO.
package net.minecraft;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.InputStream;

import javax.imageio.ImageIO;

public final class class_1011 implements AutoCloseable {
    private final int width;
    private final int height;
    private int[] pixels;

    public class_1011(int width, int height, boolean zeroed) {
        this.width = width;
        this.height = height;
        this.pixels = new int[width * height];
    }

    public static class_1011 method_4309(InputStream in) throws IOException {
        BufferedImage decoded = ImageIO.read(in);
        if (decoded == null) {
            throw new IOException("Not an image");
        }
        class_1011 image = new class_1011(decoded.getWidth(), decoded.getHeight(), false);
        for (int y = 0; y < image.height; y++) {
            for (int x = 0; x < image.width; x++) {
                int argb = decoded.getRGB(x, y);
                image.method_4305(x, y, argb & 0xFF00FF00 | (argb & 0xFF) << 16 | argb >>> 16 & 0xFF);
            }
        }
        return image;
    }

    public int method_4307() {
        return width;
    }

    public int method_4323() {
        return height;
    }

    public int method_4315(int x, int y) {
        // There is no bounds check here, so an x past the width reads from the next row, while
        // Minecraft's NativeImage throws for coordinates outside the image.
        return pixels[y * width + x];
    }

    public void method_4305(int x, int y, int abgr) {
        pixels[y * width + x] = abgr;
    }

    @Override
    public void close() {
        pixels = null;
    }
}
