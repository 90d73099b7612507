// Stand-in for Minecraft's BufferBuilder: keeps each vertex's position and texture coordinates.
package net.minecraft;

import java.util.Arrays;

import org.joml.Matrix4f;
import org.joml.Vector3f;

public final class class_287 implements class_4588 {
    private class_293.class_5596 mode;
    private class_293 format;
    private float[] data = new float[5 * 1024];
    private int count;
    private final float[] vertex = new float[5];

    public void method_1328(class_293.class_5596 mode, class_293 format) {
        this.mode = mode;
        this.format = format;
        this.count = 0;
    }

    @Override
    public class_4588 method_22912(double x, double y, double z) {
        vertex[0] = (float) x;
        vertex[1] = (float) y;
        vertex[2] = (float) z;
        vertex[3] = 0.0F;
        vertex[4] = 0.0F;
        return this;
    }

    public class_4588 method_22918(Matrix4f matrix, float x, float y, float z) {
        Vector3f at = matrix.transformPosition(x, y, z, new Vector3f());
        return method_22912(at.x, at.y, at.z);
    }

    @Override
    public class_4588 method_22913(float u, float v) {
        vertex[3] = u;
        vertex[4] = v;
        return this;
    }

    /**
     * Drops the colour, whereas Minecraft's BufferBuilder writes it into the vertex; only the
     * position and texture coordinates are kept here.
     */
    @Override
    public class_4588 method_1336(int red, int green, int blue, int alpha) {
        return this;
    }

    @Override
    public void method_1344() {
        if ((count + 1) * 5 > data.length) {
            data = Arrays.copyOf(data, data.length * 2);
        }
        System.arraycopy(vertex, 0, data, count * 5, 5);
        count++;
    }

    public class_7433 method_1326() {
        return new class_7433(mode, format, Arrays.copyOf(data, count * 5), count);
    }

    /** A finished buffer. */
    public record class_7433(class_293.class_5596 mode, class_293 format, float[] vertices, int count) {
    }
}
