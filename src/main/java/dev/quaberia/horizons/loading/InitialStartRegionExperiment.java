/*
 * Keeps a one-shot flag in a static AtomicBoolean that the client thread sets and the server
 * thread takes, so that a single start-region preparation can be reduced. arm and disarm overwrite
 * the flag, and consume reads and clears it in one atomic step.
 */
package dev.quaberia.horizons.loading;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * ---------------------------------------------------------------------------
 * Asks the server for a reduced start region, once
 *
 * A new-world loading session arms it on the client thread; the server takes
 * it on its own thread when it prepares the start region, and every session
 * end disarms it
 * ---------------------------------------------------------------------------
 */
public final class InitialStartRegionExperiment {
	/**
	 * Atomic because the client and server threads touch it; two racing consume calls can never
	 * both get true.
	 */
	private static final AtomicBoolean ARMED = new AtomicBoolean();

	private InitialStartRegionExperiment() {
	}

	public static void arm() {
		ARMED.set(true);
	}

	public static void disarm() {
		ARMED.set(false);
	}

	/** Takes the flag, so only the first start region prepared after arm() is reduced */
	public static boolean consume() {
		// getAndSet returns the old value, so after one arm the first call gives true and every
		// later call gives false until the next arm.
		return ARMED.getAndSet(false);
	}
}
