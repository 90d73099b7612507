package dev.quaberia.horizons.loading;

/**
 * ---------------------------------------------------------------------------
 * Consumes the loading screen's one-shot start-region ticket
 * ---------------------------------------------------------------------------
 */
public interface ReducedStartRegionAccess {
	/**
	 * Takes the ticket, so it cannot be used twice; returns whether one was owed
	 */
	boolean quabeRiaWorldLoader$consumeReducedStartRegionTicket();
}
