// Stand-in for Minecraft's Biome: its temperature and whether it has precipitation.
package net.minecraft;

public record class_1959(String name, float temperature, boolean precipitation) {
    public float method_8712() {
        return temperature;
    }

    public boolean method_48163() {
        return precipitation;
    }
}
