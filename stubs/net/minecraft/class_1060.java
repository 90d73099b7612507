// Stand-in for Minecraft's TextureManager: registered dynamic textures by id.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class class_1060 {
    private final Map<class_2960, class_1043> textures = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public class_2960 method_4617(String prefix, class_1043 texture) {
        int n = counters.merge(prefix, 1, Integer::sum);
        class_2960 id = new class_2960("minecraft", "dynamic/" + prefix + "_" + n);
        textures.put(id, texture);
        return id;
    }

    public void method_4615(class_2960 id) {
        class_1043 texture = textures.remove(id);
        if (texture != null) {
            texture.close();
        }
    }

    /** A registered texture's image, or null. */
    public class_1011 image(class_2960 id) {
        class_1043 texture = textures.get(id);
        return texture == null ? null : texture.method_4525();
    }
}
