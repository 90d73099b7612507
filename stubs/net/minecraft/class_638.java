// Stand-in for Minecraft's ClientWorld: its clock, ticked through setDayTime, and the sky it shows (sky angle, star
// brightness, moon phase, sky colour), biomes read from the generator of the world it mirrors.
package net.minecraft;

import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class class_638 {
    private final class_4543 biomeAccess;
    private final class_5294 effects = new class_5294();
    private final class_3754 terrain;
    private long time;
    private long timeOfDay;
    public float rain;

    public class_638(long seed, long timeOfDay, class_3754 terrain) {
        this.biomeAccess = new class_4543(hashSeed(seed));
        this.timeOfDay = timeOfDay;
        this.terrain = terrain;
    }

    private static long hashSeed(long seed) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(ByteBuffer.allocate(8).putLong(seed).array());
            return ByteBuffer.wrap(digest).getLong();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public void method_8441() {
        method_18116();
    }

    private void method_18116() {
        time++;
        // Daylight always advances here; Minecraft skips this when the daylight cycle rule is off.
        method_8435(timeOfDay + 1L);
    }

    public void method_8435(long timeOfDay) {
        this.timeOfDay = timeOfDay;
    }

    public long method_8532() {
        return timeOfDay;
    }

    public long method_8510() {
        return time;
    }

    /** The sun's angle as a fraction of a turn: 0 at noon, 0.25 at sunset, eased so days and nights differ a little. */
    public float method_30274(float tickDelta) {
        double fraction = (timeOfDay / 24000.0 - 0.25) - Math.floor(timeOfDay / 24000.0 - 0.25);
        double eased = 0.5 - Math.cos(fraction * Math.PI) / 2.0;
        return (float) (fraction * 2.0 + eased) / 3.0F;
    }

    public float method_23787(float tickDelta) {
        float dark = 1.0F - ((float) Math.cos(method_30274(tickDelta) * Math.PI * 2.0) * 2.0F + 0.25F);
        dark = Math.max(0.0F, Math.min(1.0F, dark));
        return dark * dark * 0.5F;
    }

    public float method_8430(float tickDelta) {
        // tickDelta is ignored; Minecraft blends the previous and current rain level by it.
        return rain;
    }

    public int method_30273() {
        return (int) (timeOfDay / 24000L % 8L + 8L) % 8;
    }

    public class_4543 method_22385() {
        return biomeAccess;
    }

    public class_6880<class_1959> method_23753(class_2338 pos) {
        return terrain.biome(pos.method_10263(), pos.method_10260());
    }

    public class_5321<class_3218> method_27983() {
        return class_3218.OVERWORLD;
    }

    public class_5294 method_28103() {
        return effects;
    }

    /** The sky's colour: a clear blue, dimmed as the sun goes down and darkened by rain. */
    public class_243 method_23777(class_243 cameraPos, float tickDelta) {
        float light = Math.max(0.0F, Math.min(1.0F,
                (float) Math.cos(method_30274(tickDelta) * Math.PI * 2.0) * 2.0F + 0.5F));
        float wet = 1.0F - rain * 0.75F;
        // cameraPos is unused and the blue is fixed; Minecraft blends nearby biomes' sky colours
        // and greys them toward rain.
        return new class_243(0.47F * light * wet, 0.65F * light * wet, 1.0F * light * wet);
    }
}
