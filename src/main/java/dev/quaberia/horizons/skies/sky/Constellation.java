package dev.quaberia.horizons.skies.sky;

/**
 * A constellation: a named group of bright stars connected by thin lines.
 * <p>
 * It refers to stars by their index into the {@link StarField} that holds
 * them, rather than by position, so a figure stays on the same stars as they
 * wheel past.
 */
public record Constellation(
        String name,
        /** Indices into the field's bright stars. */
        int[] stars,
        /** Line endpoints, as indices INTO {@link #stars}: a line draws between
         * two of this figure's own stars, never two it borrowed. */
        int[] edgeFrom,
        int[] edgeTo,
        /** The normalised centre of the member stars, used to keep figures
         * apart while the sky is built. */
        double centreX,
        double centreY,
        double centreZ,
        /** The largest angle between two member stars, in radians. */
        double spanRadians) {

    /**
     * Both are index arrays: stars indexes the field, and edgeFrom and edgeTo index stars. The two
     * edge arrays must be the same length, since edgeCount reads only edgeFrom.
     */
    public int size() {
        return stars.length;
    }

    public int edgeCount() {
        return edgeFrom.length;
    }

    public int star(int i) {
        return stars[i];
    }

    /** Line {@code e}'s first endpoint as an index into the field. */
    public int edgeStarA(int e) {
        // Two lookups: the edge's position in stars, then that entry's field index.
        return stars[edgeFrom[e]];
    }

    public int edgeStarB(int e) {
        return stars[edgeTo[e]];
    }
}
