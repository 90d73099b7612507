package dev.quaberia.horizons.loading.client;

import dev.quaberia.horizons.loading.WorldLoader;
import dev.quaberia.horizons.loading.compat.SkiesSkyPreview;

import java.util.Arrays;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

/**
 * Draws the seeded Skies sky as the backdrop behind the overlay.
 *
 * <p>The sky is built off-thread by {@link SkiesSkyPreview} as an
 * equirectangular image for the world seed. Once uploaded it is centred and
 * cropped to the canvas aspect, and a sample of its brightest pixels is
 * picked to twinkle on top of it.
 *
 * <p>Until the image is ready, or if building it fails, the plain
 * {@link StarfieldBackdrop} is drawn instead.
 */
public final class SkiesBackdrop implements Backdrop {

	/**
	 * 960 by 480 keeps the 2:1 shape of an equirectangular map, with one pixel per equal step of
	 * longitude and latitude.
	 */
	private static final int SPHERE_WIDTH = 960;
	private static final int SPHERE_HEIGHT = 480;

	/** Fraction of the sphere's height kept in the vertical crop. */
	private static final float BAND_FRACTION = 0.5f;

	/** Most stars given the overlay's extra twinkle, and the luma they need. */
	private static final int TWINKLE_STARS = 160;
	private static final int TWINKLE_MIN_LUMA = 150;

	/**
	 * Minimum gap, in sphere pixels on each axis, between two twinkling stars.
	 * Enforced by {@link #pickTwinkleStars}.
	 */
	private static final int TWINKLE_SPACING = 7;

	private final long seed;
	private final StarfieldBackdrop fallback;

	/**
	 * Started once by layout and cleared by uploadIfReady or close. Together with failed, it keeps
	 * a resize from starting a second build.
	 */
	private CompletableFuture<Optional<int[]>> pending;
	private class_1043 texture;
	private class_2960 textureId;
	private boolean failed;

	/** Positions of the stars picked to twinkle, in sphere-texture pixels. */
	private int[] twinkleX = new int[0];
	private int[] twinkleY = new int[0];
	private int[] twinkleLuma = new int[0];

	public SkiesBackdrop(long seed) {
		this.seed = seed;
		this.fallback = new StarfieldBackdrop(seed);
	}

	/** Whether the Skies sky preview can be built at all. */
	public static boolean isAvailable() {
		return SkiesSkyPreview.isAvailable();
	}

	@Override
	public void layout(int width, int height) {
		fallback.layout(width, height);

		// Later layout calls, such as on resize, only re-lay the fallback. Once failed is set, the
		// build is never retried.
		if (pending == null && !failed) {
			pending = CompletableFuture.supplyAsync(
					() -> SkiesSkyPreview.equirectangular(seed, SPHERE_WIDTH, SPHERE_HEIGHT));
		}
	}

	@Override
	public void render(class_332 graphics, int width, int height, long wallTick) {
		uploadIfReady();

		if (textureId == null) {
			// The sky is still on the worker, or building it failed.
			fallback.render(graphics, width, height, wallTick);
			return;
		}

		// Example for a 1920 by 1080 canvas: the crop is 240 rows and round(240 * 1920 / 1080) =
		// 427 columns, so srcX is 266 and srcY is 120.
		int srcHeight = cropHeight();
		int srcWidth = cropWidth(width, height);
		int srcX = (SPHERE_WIDTH - srcWidth) / 2;
		int srcY = (SPHERE_HEIGHT - srcHeight) / 2;

		graphics.method_25293(textureId, 0, 0, width, height,
				srcX, srcY, srcWidth, srcHeight, SPHERE_WIDTH, SPHERE_HEIGHT);

		renderTwinkle(graphics, width, height, wallTick, srcX, srcY, srcWidth, srcHeight);

		// Drawn over the stars, like StarfieldBackdrop.
		StarfieldBackdrop.renderShootingStar(graphics, seed, width, height, wallTick);
	}

	/** Sphere rows kept, as a whole number of pixels. */
	private static int cropHeight() {
		// Clamped to 1..SPHERE_HEIGHT, so a changed BAND_FRACTION can never give an empty or
		// oversized crop.
		return Math.max(1, Math.min(SPHERE_HEIGHT, Math.round(SPHERE_HEIGHT * BAND_FRACTION)));
	}

	/** Sphere columns kept, matching the canvas aspect over the {@link #cropHeight} band. */
	private static int cropWidth(int width, int height) {
		int canvasHeight = Math.max(height, 1);
		// Computed in double and rounded to long. Canvases wider than 2:1 over the band hit
		// SPHERE_WIDTH below and are stretched sideways.
		long wanted = Math.round((double) cropHeight() * Math.max(width, 1) / canvasHeight);
		return (int) Math.max(1, Math.min(SPHERE_WIDTH, wanted));
	}

	private void renderTwinkle(class_332 graphics, int width, int height, long wallTick,
			int srcX, int srcY, int srcWidth, int srcHeight) {
		if (twinkleX.length == 0 || srcWidth <= 0 || srcHeight <= 0) {
			return;
		}

		// Map the crop back onto the canvas.
		double scaleX = (double) width / srcWidth;
		double scaleY = (double) height / srcHeight;
		// Size the glow from the scale rather than assuming it is one.
		int glintWidth = Math.max(1, (int) Math.ceil((scaleX + scaleY) / 2.0));
		int glintHeight = glintWidth;

		for (int i = 0; i < twinkleX.length; i++) {
			int sx = twinkleX[i];
			int sy = twinkleY[i];
			// Stars are picked across the full sphere width, but only the centred columns are
			// shown. Stars outside them are skipped, not wrapped.
			if (sx < srcX || sx >= srcX + srcWidth || sy < srcY || sy >= srcY + srcHeight) {
				continue;
			}

			float wave = StarfieldBackdrop.twinkle(wallTick, i);
			// Above the midpoint the star brightens, below it dims; the
			// brightening side is weighted a little stronger.
			float dip = wave - 0.5f;
			// Example: wave 0.9 gives dip 0.4, so a luma 200 star brightens by round(0.4 * 200 *
			// 1.4) = 112. Near the midpoint, 6 or less is not drawn.
			int strength = Math.round(Math.abs(dip) * twinkleLuma[i] * (dip > 0f ? 1.4f : 1.0f));
			if (strength <= 6) {
				continue;
			}

			int px = (int) ((sx - srcX) * scaleX);
			int py = (int) ((sy - srcY) * scaleY);
			// The level becomes the alpha byte, capped at 230 so a glint never fully hides the sky
			// under it.
			int level = Math.min(230, strength);
			// White to brighten, a dark blue-black to dim.
			int draw = (level << 24) | (dip > 0f ? 0xFFFFFF : 0x101018);
			graphics.method_25294(px, py, px + glintWidth, py + glintHeight, draw);

			if (StarfieldBackdrop.sparkling(wave)) {
				StarfieldBackdrop.drawSpikes(graphics, px, py, glintWidth, glintHeight, level / 2);
			}
		}
	}

	/**
	 * Picks which stars twinkle: the brightest pixels of the finished sphere.
	 *
	 * <p>Only the band the overlay shows is scanned, and at most
	 * {@code SPHERE_WIDTH * 8} candidates are collected. Candidates are taken
	 * brightest first, skipping any that sit within {@link #TWINKLE_SPACING} of
	 * one already picked, up to {@link #TWINKLE_STARS}.
	 */
	private void pickTwinkleStars(int[] pixels) {
		// This must match the vertical crop in render, or the picked stars would fall outside the
		// drawn band.
		int srcY = (SPHERE_HEIGHT - cropHeight()) / 2;
		int srcEnd = srcY + cropHeight();

		// At most 7680 candidates, eight rows' worth. Rows are scanned top down and the scan stops
		// when the buffer fills, so lower rows of the band may add none.
		int maxCandidates = SPHERE_WIDTH * 8;
		int[] cx = new int[maxCandidates];
		int[] cy = new int[maxCandidates];
		int[] cl = new int[maxCandidates];
		int count = 0;

		for (int y = srcY; y < srcEnd && count < cx.length; y++) {
			int row = y * SPHERE_WIDTH;
			for (int x = 0; x < SPHERE_WIDTH && count < cx.length; x++) {
				int argb = pixels[row + x];
				// Rec. 601 luma, integer maths: close enough for a top-N selection.
				int luma = ((argb >> 16 & 255) * 77 + (argb >> 8 & 255) * 151 + (argb & 255) * 28) >> 8;
				if (luma >= TWINKLE_MIN_LUMA) {
					cx[count] = x;
					cy[count] = y;
					cl[count] = luma;
					count++;
				}
			}
		}

		// Brightest first.
		Integer[] order = new Integer[count];
		for (int i = 0; i < count; i++) {
			order[i] = i;
		}
		// Sorting objects is stable, so stars of equal luma keep scan order, top row and left
		// first.
		Arrays.sort(order, (a, b) -> Integer.compare(cl[b], cl[a]));

		int[] px = new int[TWINKLE_STARS];
		int[] py = new int[TWINKLE_STARS];
		int[] pl = new int[TWINKLE_STARS];
		int picked = 0;

		for (int i = 0; i < count && picked < TWINKLE_STARS; i++) {
			int idx = order[i];
			boolean crowded = false;
			for (int used = 0; used < picked; used++) {
				// A star is crowded when it lies within the spacing on both axes of an already
				// picked one, a square test and not a distance test.
				if (Math.abs(px[used] - cx[idx]) < TWINKLE_SPACING
						&& Math.abs(py[used] - cy[idx]) < TWINKLE_SPACING) {
					crowded = true;
					break;
				}
			}
			if (crowded) {
				continue;
			}

			px[picked] = cx[idx];
			py[picked] = cy[idx];
			pl[picked] = cl[idx];
			picked++;
		}

		twinkleX = Arrays.copyOf(px, picked);
		twinkleY = Arrays.copyOf(py, picked);
		twinkleLuma = Arrays.copyOf(pl, picked);
	}

	private void uploadIfReady() {
		// Runs once per finished build. After a successful upload, texture is set and it returns
		// at once.
		if (texture != null || pending == null || !pending.isDone()) {
			return;
		}

		class_310 minecraft = class_310.method_1551();
		Optional<int[]> pixels;
		try {
			// join reports failure or cancellation as a RuntimeException, so both fall back to the
			// starfield.
			pixels = pending.join();
		} catch (RuntimeException e) {
			WorldLoader.LOGGER.warn("Building the Skies backdrop failed", e);
			pixels = Optional.empty();
		}
		pending = null;

		// Setting failed keeps the starfield drawn for good and stops layout from starting another
		// build.
		if (pixels.isEmpty() || minecraft == null) {
			failed = true;
			return;
		}

		class_1043 created = new class_1043(SPHERE_WIDTH, SPHERE_HEIGHT, false);
		class_1011 image = created.method_4525();
		if (image == null) {
			created.close();
			failed = true;
			return;
		}

		int[] source = pixels.get();
		// The stars are picked from the raw ARGB pixels, before they are swapped into native
		// order.
		pickTwinkleStars(source);

		for (int y = 0; y < SPHERE_HEIGHT; y++) {
			int row = y * SPHERE_WIDTH;
			for (int x = 0; x < SPHERE_WIDTH; x++) {
				// Alpha is forced opaque, whatever the preview returns.
				image.method_4305(x, y, argbToNativeAbgr(0xFF000000 | source[row + x]));
			}
		}
		// Uploaded only once every pixel is written.
		created.method_4524();

		texture = created;
		textureId = minecraft.method_1531().method_4617(
				"golden_hogs_world_loader/skies_backdrop", created);
	}

	private static int argbToNativeAbgr(int argb) {
		// Swaps the red and blue bytes and keeps alpha and green: 0xFF112233 becomes 0xFF332211.
		return argb & 0xFF00FF00 | (argb & 0x000000FF) << 16 | (argb >>> 16) & 0x000000FF;
	}

	@Override
	public void close() {
		class_310 minecraft = class_310.method_1551();
		if (minecraft != null && textureId != null) {
			// A registered texture is released through the texture manager.
			minecraft.method_1531().method_4615(textureId);
		} else if (textureId == null && texture != null) {
			// Not registered yet, so the texture is closed directly.
			texture.close();
		}
		textureId = null;
		texture = null;
		twinkleX = new int[0];
		twinkleY = new int[0];
		twinkleLuma = new int[0];
		// Stop waiting on a sky that is still being built.
		if (pending != null) {
			// cancel(false) does not interrupt the worker; its result is simply never read. A
			// later layout call starts a fresh build, since pending is null and failed is unset.
			pending.cancel(false);
			pending = null;
		}
	}
}
