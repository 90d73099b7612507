/*
 * Lays out a seeded starfield for a given canvas size and draws it each frame with twinkling,
 * brief sparkle bursts on existing stars, and a shooting star. layout must run before render:
 * until it has filled the star arrays, render returns at once and draws nothing, not even the
 * shooting star. The package-level static helpers (twinkle, sparkling, drawSpikes,
 * renderShootingStar) hold no state, so SkiesBackdrop reuses them over its own sky texture.
 */
package dev.quaberia.horizons.loading.client;

import java.util.Arrays;

import net.minecraft.class_332;

/**
 * Draws a seeded starfield behind the overlay.
 *
 * <p>Positions come from the world seed, so each world gets its own sky.
 */
public final class StarfieldBackdrop implements Backdrop {

	private static final int STAR_CANDIDATES = 80;

	private final long seed;
	private int[] starX = new int[0];
	private int[] starY = new int[0];
	private int[] starBrightness = new int[0];

	public StarfieldBackdrop(long seed) {
		this.seed = seed;
	}

	@Override
	public void layout(int width, int height) {
		// Clamped to at least one so the floorMod calls below never divide by zero on an empty
		// canvas.
		int safeWidth = Math.max(width, 1);
		int safeHeight = Math.max(height, 1);
		int[] xs = new int[STAR_CANDIDATES];
		int[] ys = new int[STAR_CANDIDATES];
		int[] brightness = new int[STAR_CANDIDATES];
		int count = 0;

		for (int index = 0; index < STAR_CANDIDATES; index++) {
			long hash = scramble(seed + (index + 1L) * 0x9E3779B97F4A7C15L);
			// magnitude is 0..99; the test below keeps values 47..99, so about half the 80
			// candidates survive, and that same value becomes the star's brightness.
			int magnitude = Math.floorMod(hash, 100);

			// Only the brighter candidates are kept.
			if (magnitude > 46) {
				// Each axis hashes the candidate hash with its own constant, so x and y are
				// independent; floorMod keeps the result in range even when the hash is negative.
				xs[count] = Math.floorMod(scramble(hash ^ 0xA24BAED4963EE407L), safeWidth);
				ys[count] = Math.floorMod(scramble(hash ^ 0x9FB21C651E98DF25L), safeHeight);
				brightness[count] = magnitude;
				count++;
			}
		}

		// Trimmed to the kept count, so every array length equals the number of stars.
		starX = Arrays.copyOf(xs, count);
		starY = Arrays.copyOf(ys, count);
		starBrightness = Arrays.copyOf(brightness, count);
	}

	@Override
	public void render(class_332 graphics, int width, int height, long wallTick) {
		if (starX.length == 0) {
			return;
		}

		for (int index = 0; index < starX.length; index++) {
			float wave = twinkle(wallTick, index);
			// For example, brightness 99 at wave 1.0 gives round(119 * 1.6) = 190, and brightness
			// 47 at wave 0.5 gives round(53.6) = 54.
			int alpha = starAlpha(starBrightness[index], wave);
			int x = starX[index];
			int y = starY[index];

			graphics.method_25294(x, y, x + 1, y + 1, (alpha << 24) | 0xFFFFFF);

			// Cross spikes only near the crest of the wave.
			if (sparkling(wave)) {
				drawSpikes(graphics, x, y, 1, 1, alpha);
			}
		}

		// Three bursts with periods of 25, 32 and 39 ticks; each is visible for the first 8 ticks
		// of its period.
		for (int streak = 0; streak < 3; streak++) {
			int period = 25 + streak * 7;
			int elapsed = (int) (wallTick % period);
			if (elapsed < 8) {
				long cycle = wallTick / period;
				// The chosen star stays fixed for a whole cycle because the hash depends only on
				// the seed, the cycle number and the streak; the length check above keeps floorMod
				// off zero.
				int index = Math.floorMod(scramble(seed ^ cycle * 0xDF3L ^ streak * 0x50BL),
						starX.length);
				int baseX = starX[index];
				int baseY = starY[index];

				float progress = elapsed / 8.0f;
				// Rises over the first quarter, then falls linearly; elapsed 2 gives 1.0, and
				// elapsed 7 gives 1 - 0.625 / 0.75 ≈ 0.17, an alpha of 42.
				float intensity = progress < 0.25f ? progress / 0.25f : 1f - (progress - 0.25f) / 0.75f;
				int sparkAlpha = clamp((int) (intensity * 255), 0, 255);
				graphics.method_25294(baseX, baseY, baseX + 1, baseY + 1, (sparkAlpha << 24) | 0xFFFFFF);

				// Bursts get spikes while above half intensity.
				if (intensity > 0.5f) {
					drawSpikes(graphics, baseX, baseY, 1, 1, sparkAlpha / 2);
				}
			}
		}

		renderShootingStar(graphics, seed, width, height, wallTick);
	}

	/** Whether a twinkling star is at its crest and worth cross-spikes. */
	static boolean sparkling(float wave) {
		return wave > 0.88f;
	}

	/** A cross of four cells around a star. */
	static void drawSpikes(class_332 graphics, int x, int y, int cellWidth, int cellHeight, int alpha) {
		// Fills the cells to the left, right, above and below; the centre cell is left for the
		// caller.
		int color = (clamp(alpha, 0, 255) << 24) | 0xFFFFFF;

		graphics.method_25294(x - cellWidth, y, x, y + cellHeight, color);
		graphics.method_25294(x + cellWidth, y, x + cellWidth * 2, y + cellHeight, color);
		graphics.method_25294(x, y - cellHeight, x + cellWidth, y, color);
		graphics.method_25294(x, y + cellHeight, x + cellWidth, y + cellHeight * 2, color);
	}

	/** A short streak once per cycle, placed from the seed and the cycle number. */
	static void renderShootingStar(class_332 graphics, long seed, int width, int height, long wallTick) {
		// The streak is visible for 14 of every 110 ticks.
		final int period = 110;
		final int duration = 14;
		int elapsed = (int) (wallTick % period);
		if (elapsed >= duration) {
			return;
		}

		int safeWidth = Math.max(width, 1);
		int safeHeight = Math.max(height, 1);
		long cycle = wallTick / period;
		long hash = scramble(seed ^ cycle * 0x2545F4914F6CDD1DL);

		// Starts in the upper third of the canvas.
		int startX = Math.floorMod(hash, safeWidth);
		int startY = Math.floorMod(scramble(hash), Math.max(safeHeight / 3, 1));

		int segments = 5;
		for (int segment = 0; segment < segments; segment++) {
			// The head moves 3 pixels right and 1 down per tick, and each trailing segment steps
			// back along the same slope; segments off the canvas are skipped.
			int x = startX + elapsed * 3 - segment * 3;
			int y = startY + elapsed - segment;
			if (x < 0 || x >= width || y < 0 || y >= height) {
				continue;
			}

			float progress = elapsed / (float) duration;
			// Fades in over the first 20%, holds, then fades out over the last 30%.
			float envelope = progress < 0.2f
					? progress / 0.2f
					: progress > 0.7f
							? (1f - progress) / 0.3f
							: 1f;
			// Each later segment is dimmer: at full envelope the head gets 220 and the fifth
			// segment 220 * 0.2 = 44.
			int alpha = clamp((int) (envelope * (1f - segment / (float) segments) * 220), 0, 220);
			graphics.method_25294(x, y, x + 1, y + 1, (alpha << 24) | 0xFFFFFF);
		}
	}

	/**
	 * Each star's phase has its own offset, so the field never pulses as one.
	 */
	static float twinkle(long wallTick, int index) {
		double primary = Math.sin((wallTick + index * 37L) * 0.045D + index);
		double secondary = Math.sin((wallTick + index * 11L) * (0.22D + index % 5 * 0.03D) + index * 0.7D);
		// The weights give a raw range of -0.04 to 1.0, so the clamp below mostly trims the
		// bottom.
		float wave = (float) (0.52D + 0.30D * primary + 0.18D * secondary);
		return Math.max(0.0f, Math.min(1.0f, wave));
	}

	static int starAlpha(int base, float wave) {
		return clamp(Math.round((20 + base) * wave * 1.6f), 0, 255);
	}

	private static int clamp(int value, int min, int max) {
		return Math.max(min, Math.min(max, value));
	}

	/** SplitMix64 finalizer. */
	static long scramble(long value) {
		value += 0x9E3779B97F4A7C15L;
		value = (value ^ (value >>> 30)) * 0xBF58476D1CE4E5B9L;
		value = (value ^ (value >>> 27)) * 0x94D049BB133111EBL;
		return value ^ (value >>> 31);
	}
}
