// Stand-in for Minecraft's Language: en_us.json of every mod's namespace on the class path.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import net.fabricmc.loader.impl.launch.Knot;

public final class class_2477 {
    private static Map<String, String> entries;

    private class_2477() {
    }

    /** The translation of a key, or the key itself when no lang file has it. */
    public static synchronized String translate(String key) {
        if (entries == null) {
            entries = new HashMap<>();
            // Only en_us files under each mod id's namespace are read, while Minecraft's language
            // loads the selected language over en_us from every namespace of the resource packs.
            for (Knot.Mod mod : Knot.mods()) {
                try (InputStream in = class_2477.class.getClassLoader()
                        .getResourceAsStream("assets/" + mod.id() + "/lang/en_us.json")) {
                    if (in != null) {
                        for (Map.Entry<String, JsonElement> e : JsonParser.parseReader(
                                new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject().entrySet()) {
                            entries.put(e.getKey(), e.getValue().getAsString());
                        }
                    }
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
        }
        return entries.getOrDefault(key, key);
    }
}
