// Stand-in for Minecraft's NativeImageBackedTexture: an image; uploading it sends nothing anywhere.
package net.minecraft;

public final class class_1043 {
    private class_1011 image;

    public class_1043(int width, int height, boolean zeroed) {
        this.image = new class_1011(width, height, zeroed);
    }

    public class_1011 method_4525() {
        return image;
    }

    /**
     * Does nothing here, while Minecraft uploads the image to the GPU.
     */
    public void method_4524() {
    }

    public void method_4527(boolean blur, boolean mipmap) {
    }

    public void close() {
        if (image != null) {
            image.close();
            image = null;
        }
    }
}
