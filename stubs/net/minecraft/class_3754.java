// Stand-in for Minecraft's overworld generator: a plain seeded one. A smooth height field makes continents and
// oceans (water up to sea level 63), a seeded temperature field and the height pick a few biomes, and a column is
// stone under a top block of grass, sand or snow.
package net.minecraft;

public final class class_3754 extends class_2794 {
    public static final int SEA_LEVEL = 63;
    public static final int BOTTOM_Y = -64;
    public static final int TOP_Y = 320;

    static final class_6880<class_1959> DEEP_OCEAN = class_6880.of(new class_1959("deep_ocean", 0.5F, true),
            class_6908.field_36508, class_6908.field_36509);
    static final class_6880<class_1959> OCEAN = class_6880.of(new class_1959("ocean", 0.5F, true), class_6908.field_36509);
    static final class_6880<class_1959> BEACH = class_6880.of(new class_1959("beach", 0.8F, true), class_6908.field_36510);
    static final class_6880<class_1959> PLAINS = class_6880.of(new class_1959("plains", 0.8F, true));
    static final class_6880<class_1959> FOREST = class_6880.of(new class_1959("forest", 0.7F, true), class_6908.field_36517);
    static final class_6880<class_1959> TAIGA = class_6880.of(new class_1959("taiga", 0.25F, true), class_6908.field_36515);
    static final class_6880<class_1959> SNOWY = class_6880.of(new class_1959("snowy_plains", 0.0F, true));
    static final class_6880<class_1959> SAVANNA = class_6880.of(new class_1959("savanna", 1.2F, false), class_6908.field_37392);
    static final class_6880<class_1959> DESERT = class_6880.of(new class_1959("desert", 2.0F, false));
    static final class_6880<class_1959> PEAKS = class_6880.of(new class_1959("stony_peaks", 1.0F, true), class_6908.field_36512);

    private final long seed;
    private final class_1966 biomes = new class_1966() {
        @Override
        public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 sampler) {
            // Ignores y and the sampler, turning quart coordinates into block coordinates, so
            // every height in a column gets the surface biome, whereas Minecraft samples 3D
            // climate noise.
            return biome(x << 2, z << 2);
        }
    };

    public class_3754(long seed) {
        this.seed = seed;
    }

    @Override
    public class_1966 method_12098() {
        return biomes;
    }

    @Override
    public int method_16398() {
        return SEA_LEVEL;
    }

    /** The y of the first block above the ground: the ground's top block is one below. */
    public int height(int x, int z) {
        double continent = fbm(seed, x / 2400.0, z / 2400.0, 6);
        return (int) Math.floor(SEA_LEVEL + 1 + 110.0 * continent);
    }

    public class_6880<class_1959> biome(int x, int z) {
        int height = height(x, z);
        if (height <= SEA_LEVEL) {
            return SEA_LEVEL - height >= 24 ? DEEP_OCEAN : OCEAN;
        }
        if (height > SEA_LEVEL + 70) {
            return PEAKS;
        }
        if (height <= SEA_LEVEL + 3) {
            return BEACH;
        }
        double temperature = 0.8 + 1.2 * fbm(seed ^ 0x5DEECE66DL, x / 4000.0, z / 4000.0, 3);
        if (temperature < 0.15) {
            return SNOWY;
        }
        if (temperature < 0.4) {
            return TAIGA;
        }
        if (temperature < 1.0) {
            return fbm(seed ^ 0x2545F491L, x / 900.0, z / 900.0, 2) > 0.0 ? FOREST : PLAINS;
        }
        return temperature < 1.3 ? SAVANNA : DESERT;
    }

    public class_2680 state(int x, int y, int z) {
        int height = height(x, z);
        if (y >= height) {
            return y < SEA_LEVEL ? class_2680.WATER : class_2680.AIR;
        }
        if (y < height - 1) {
            return class_2680.STONE;
        }
        class_6880<class_1959> biome = biome(x, z);
        if (height <= SEA_LEVEL || biome == BEACH || biome == DESERT) {
            return class_2680.SAND;
        }
        if (biome == SNOWY) {
            return class_2680.SNOW;
        }
        return biome == PEAKS ? class_2680.STONE : class_2680.GRASS;
    }

    @Override
    public class_4966 method_26261(int x, int z, class_3218 world, class_7138 noiseConfig) {
        // Ignores world and noiseConfig and builds the whole column from state, one entry for each
        // y from BOTTOM_Y up to TOP_Y minus one.
        class_2680[] column = new class_2680[TOP_Y - BOTTOM_Y];
        for (int i = 0; i < column.length; i++) {
            column[i] = state(x, BOTTOM_Y + i, z);
        }
        return new class_4966(BOTTOM_Y, column);
    }

    /** The nearest dry column to the origin, searched outward ring by ring in 16-block steps. */
    public class_2338 findSpawn() {
        for (int ring = 0; ring < 2048; ring++) {
            for (int i = -ring; i <= ring; i++) {
                for (int[] at : new int[][] {{i, -ring}, {i, ring}, {-ring, i}, {ring, i}}) {
                    int x = at[0] * 16 + 8;
                    int z = at[1] * 16 + 8;
                    if (height(x, z) > SEA_LEVEL + 1) {
                        return new class_2338(x, height(x, z), z);
                    }
                }
            }
        }
        return new class_2338(0, height(0, 0), 0);
    }

    /** Seeded fractal value noise, about -1..1. */
    static double fbm(long seed, double x, double z, int octaves) {
        double sum = 0.0;
        double amplitude = 1.0;
        double total = 0.0;
        for (int octave = 0; octave < octaves; octave++) {
            sum += amplitude * noise(seed + octave * 0x9E3779B97F4A7C15L, x, z);
            total += amplitude;
            amplitude *= 0.5;
            x *= 2.0;
            z *= 2.0;
        }
        return sum / total;
    }

    private static double noise(long seed, double x, double z) {
        long x0 = (long) Math.floor(x);
        long z0 = (long) Math.floor(z);
        double fx = smooth(x - x0);
        double fz = smooth(z - z0);
        double top = lerp(hash(seed, x0, z0), hash(seed, x0 + 1, z0), fx);
        double bottom = lerp(hash(seed, x0, z0 + 1), hash(seed, x0 + 1, z0 + 1), fx);
        return lerp(top, bottom, fz);
    }

    private static double hash(long seed, long x, long z) {
        long h = seed ^ x * 0x632BE59BD9B4E019L ^ z * 0x9E3779B97F4A7C15L;
        h = (h ^ h >>> 31) * 0x7FB5D329728EA185L;
        h = (h ^ h >>> 27) * 0x81DADEF4BC2DD44DL;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-53 * 2.0 - 1.0;
    }

    private static double smooth(double t) {
        return t * t * (3.0 - 2.0 * t);
    }

    private static double lerp(double a, double b, double t) {
        return a + (b - a) * t;
    }
}
