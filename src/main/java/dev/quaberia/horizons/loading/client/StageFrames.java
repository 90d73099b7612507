package dev.quaberia.horizons.loading.client;

import dev.quaberia.horizons.loading.WorldLoader;

import java.io.InputStream;
import java.util.Optional;

import net.minecraft.class_1011;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3298;

/**
 * The loading globe's stage frames, held as resampled ARGB grids.
 */
public final class StageFrames {

	public static final int COUNT = 8;

	/**
	 * Cached for good once set, even when some or all entries are null. Guarded by the
	 * synchronized load.
	 */
	private static int[][] frames;

	private StageFrames() {
	}

	/** The grids, loaded on first use. Null entries are frames that failed to read. */
	public static synchronized int[][] load() {
		if (frames != null) {
			return frames;
		}

		int[][] loaded = new int[COUNT][];
		// File names count from 1 and the array from 0: stage_1.png goes in index 0.
		for (int stage = 1; stage <= COUNT; stage++) {
			loaded[stage - 1] = read(new class_2960(
					"golden-hogs-horizons", "textures/loading/stage_" + stage + ".png"));
		}

		// Failed frames are cached as null too, so they are not read again. Without a client
		// instance every entry is null.
		frames = loaded;
		return frames;
	}

	private static int[] read(class_2960 id) {
		class_310 minecraft = class_310.method_1551();
		if (minecraft == null) {
			return null;
		}

		Optional<class_3298> resource = minecraft.method_1478().method_14486(id);
		if (resource.isEmpty()) {
			WorldLoader.LOGGER.warn("Loading globe frame {} is missing", id);
			return null;
		}

		try (InputStream in = resource.get().method_14482();
				class_1011 image = class_1011.method_4309(in)) {
			// Resampled to a fixed size, whatever the image file's resolution.
			int edge = SimulatedWorldMap.GRID_SIZE;
			int[] pixels = new int[edge * edge];
			int sourceWidth = image.method_4307();
			int sourceHeight = image.method_4323();

			for (int y = 0; y < edge; y++) {
				// Nearest-neighbour sampling. A 256-pixel source maps row y to y / 2, and the min
				// keeps the last row in bounds.
				int sourceY = Math.min(sourceHeight - 1, y * sourceHeight / edge);
				for (int x = 0; x < edge; x++) {
					int sourceX = Math.min(sourceWidth - 1, x * sourceWidth / edge);

					// The image hands back ABGR; the grid holds ARGB.
					int abgr = image.method_4315(sourceX, sourceY);
					// Alpha is forced opaque, whatever the file holds.
					pixels[y * edge + x] = 0xFF000000
							| (abgr & 0xFF) << 16
							| (abgr & 0xFF00)
							| (abgr >>> 16 & 0xFF);
				}
			}
			return pixels;
		} catch (Exception e) {
			WorldLoader.LOGGER.warn("Loading globe frame {} could not be read", id, e);
			return null;
		}
	}
}
