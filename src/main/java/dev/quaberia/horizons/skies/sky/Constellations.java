package dev.quaberia.horizons.skies.sky;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Builds the night sky's named figures out of the {@link StarField}'s brightest
 * stars.
 * <p>
 * Figures are GROWN, not placed. Each starts at a seeded bright star and takes
 * nearby neighbours, with a seeded wobble, until the figure has reached a
 * seeded size or run out of room to grow. Growing rather than scattering makes
 * connected clumps, which is what a constellation LOOKS like.
 * <p>
 * Growth only takes stars within {@link #MAX_LINK} of a member. A figure with
 * fewer than {@link #MIN_STARS} stars, or a span below {@link #MIN_SPAN} or
 * above {@link #MAX_SPAN}, is rejected outright: the first is a smear, the
 * second a band.
 * <p>
 * Figures also refuse to stand too close to one another, so the sky comes out
 * dotted with distinct patterns rather than one smear of them.
 * <p>
 * Naming is generated from seeded word pools, avoiding names already used and
 * names that repeat a word.
 */
public final class Constellations {

    /** Longest link a figure may grow, in radians. */
    public static final double MAX_LINK = Math.toRadians(20.0);
    /** A figure tighter than this is a cluster, not a constellation. */
    public static final double MIN_SPAN = Math.toRadians(9.0);
    /** ...and one wider than this is a band across the sky. */
    public static final double MAX_SPAN = Math.toRadians(40.0);
    /** Figures keep this far apart: measured from each figure's centre. */
    public static final double MIN_CENTRE_DISTANCE = Math.toRadians(24.0);
    /** Smallest figure kept, and the range of the seeded target size. */
    public static final int MIN_STARS = 4;
    public static final int MAX_STARS = 9;
    /** Range of the seeded number of figures in a sky. */
    public static final int MIN_COUNT = 8;
    public static final int MAX_COUNT = 14;

    private Constellations() {
    }

    /**
     * Build one sky's figures from the bright stars of its field.
     * <p>
     * Only the brightest {@link StarField#brightCount} stars are connected;
     * the rest are left alone.
     */
    public static List<Constellation> build(StarField field) {
        long seed = Noise.derive(field.settings().seed(), 701);
        // 8 plus a hash scaled by 7 and truncated gives 8..14 figures.
        int wanted = MIN_COUNT
                + (int) (Noise.hash01(seed, 0, 0) * (MAX_COUNT - MIN_COUNT + 1));

        // Which stars stand to be used.
        int bright = field.brightCount();
        // Indexed by field position below brightCount, so this relies on the bright stars being
        // the field's first indices. grow scans the same range.
        boolean[] used = new boolean[bright];
        List<Constellation> result = new ArrayList<>();
        Set<String> names = new HashSet<>();
        NameGenerator namer = new NameGenerator(Noise.derive(seed, 3));

        // Walk the bright stars in seeded order and grow a figure at each one
        // that is allowed to be somewhere.
        int[] order = shuffledIndices(bright, Noise.derive(seed, 5));
        // Stops once enough figures exist or every bright star has seeded an attempt, so a crowded
        // sky can end with fewer than MIN_COUNT.
        for (int attempt = 0; attempt < order.length && result.size() < wanted; attempt++) {
            int seedStar = order[attempt];
            if (used[seedStar]) {
                continue;
            }
            // Distance is measured from the seed star to the existing centres, not from the new
            // figure's own centre.
            if (!farFromExisting(field, seedStar, result)) {
                continue;
            }
            // 4..9 stars. The attempt number is the salt, so skipped stars still shift which
            // targets later seeds get.
            int targetSize = MIN_STARS
                    + (int) (Noise.hash01(seed, attempt, 11) * (MAX_STARS - MIN_STARS + 1));
            Constellation figure = grow(field, used, seedStar, targetSize,
                    Noise.derive(seed, 13 + attempt));
            if (figure == null) {
                continue;
            }
            // Named only after acceptance, so rejected growths use up no names.
            String name = namer.next(names);
            names.add(name);
            Constellation named = new Constellation(name, figure.stars(),
                    figure.edgeFrom(), figure.edgeTo(),
                    figure.centreX(), figure.centreY(), figure.centreZ(),
                    figure.spanRadians());
            // Marked only once accepted; a rejected growth leaves its stars free for later seeds.
            for (int s : named.stars()) {
                used[s] = true;
            }
            result.add(named);
        }
        return result;
    }

    /** Which stars of the field belong to any of the figures. */
    public static boolean[] memberMask(StarField field, List<Constellation> figures) {
        boolean[] mask = new boolean[field.count()];
        for (Constellation c : figures) {
            for (int s : c.stars()) {
                mask[s] = true;
            }
        }
        return mask;
    }

    private static boolean farFromExisting(StarField field, int star, List<Constellation> existing) {
        // For unit vectors, a dot above cos 24° ≈ 0.914 means closer than 24 degrees.
        double minDot = Math.cos(MIN_CENTRE_DISTANCE);
        for (Constellation c : existing) {
            double dot = field.x(star) * c.centreX()
                    + field.y(star) * c.centreY()
                    + field.z(star) * c.centreZ();
            if (dot > minDot) {
                return false;
            }
        }
        return true;
    }

    /** Grow one figure from {@code seedStar}; null if it came out too small,
     * too tight or too wide. */
    private static Constellation grow(StarField field, boolean[] used,
                                      int seedStar, int targetSize, long seed) {
        List<Integer> members = new ArrayList<>();
        List<Integer> edgeFrom = new ArrayList<>();
        List<Integer> edgeTo = new ArrayList<>();
        members.add(seedStar);

        double maxLinkDot = Math.cos(MAX_LINK);
        // cos 20° ≈ 0.940 and cos 40° ≈ 0.766; a larger dot means a smaller angle.
        double maxSpanDot = Math.cos(MAX_SPAN);

        while (members.size() < targetSize) {
            // The free bright star nearest to some member, with a seeded
            // wobble, linked to that nearest member.
            int bestStar = -1;
            int bestAnchor = -1;
            // Below any score, since scores are never negative. A star exactly MAX_LINK away
            // scores 0 and can still be taken.
            double bestScore = -1;

            for (int candidate = 0; candidate < field.brightCount(); candidate++) {
                if (used[candidate] || members.contains(candidate)) {
                    continue;
                }
                // Never wider than the limit, to ANY member.
                boolean withinSpan = true;
                int anchor = -1;
                // Below any dot of unit vectors, so the first member always becomes the anchor.
                double anchorDot = -2;
                for (int m : members) {
                    double dot = dot(field, candidate, m);
                    if (dot < maxSpanDot) {
                        withinSpan = false;
                        break;
                    }
                    if (dot > anchorDot) {
                        anchorDot = dot;
                        anchor = m;
                    }
                }
                if (!withinSpan || anchorDot < maxLinkDot) {
                    continue;
                }
                // Prefer near, with a seeded wobble so different figures grow
                // differently.
                double nearness = (anchorDot - maxLinkDot) / (1.0 - maxLinkDot);
                // Nearness runs from 0 at 20 degrees to 1 at zero distance. The wobble factor of
                // 0.7..1.3 lets a farther star win: 0.5 × 1.3 = 0.65 beats 0.8 × 0.7 = 0.56.
                double score = nearness * (0.7 + 0.6 * Noise.hash01(seed, candidate, members.size()));
                if (score > bestScore) {
                    bestScore = score;
                    bestStar = candidate;
                    bestAnchor = anchor;
                }
            }

            if (bestStar < 0) {
                break;
            }
            // Both indices are taken before the add: the anchor's position in members, and
            // members.size(), which becomes the new star's position.
            edgeFrom.add(members.indexOf(bestAnchor));
            edgeTo.add(members.size());
            members.add(bestStar);
        }

        // Growth ends early when no free bright star lies within MAX_LINK of any member.
        if (members.size() < MIN_STARS) {
            return null;
        }

        // The span is checked once the figure has stopped growing.
        int[] stars = members.stream().mapToInt(Integer::intValue).toArray();
        double span = span(field, stars);
        if (span < MIN_SPAN || span > MAX_SPAN) {
            return null;
        }

        // Loops are added only after the span check; the tree alone already has size - 1 lines.
        closeLoops(field, stars, edgeFrom, edgeTo, seed);

        double cx = 0;
        double cy = 0;
        double cz = 0;
        for (int s : stars) {
            cx += field.x(s);
            cy += field.y(s);
            cz += field.z(s);
        }
        // All members lie within MAX_SPAN of one another, so the summed vector cannot cancel to
        // zero.
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);

        // The empty name is a placeholder; build replaces the record with a named copy.
        return new Constellation("", stars,
                edgeFrom.stream().mapToInt(Integer::intValue).toArray(),
                edgeTo.stream().mapToInt(Integer::intValue).toArray(),
                cx / len, cy / len, cz / len, span);
    }

    /**
     * Star patterns are often loops. Tree-growing gives a branch; closing a
     * few of them turns it into a figure rather than a fishbone.
     */
    private static void closeLoops(StarField field, int[] stars,
                                   List<Integer> edgeFrom, List<Integer> edgeTo, long seed) {
        if (stars.length < 4) {
            return;
        }
        // One loop, sometimes two - more would turn the clump into a mesh.
        int added = 0;
        // One loop is always wanted, and a second when the hash falls below 0.45.
        int wanted = 1 + (Noise.hash01(seed, 99, 99) < 0.45 ? 1 : 0);
        // Only a close pair earns the line: comfortably inside MAX_LINK, not
        // at its edge, so a loop never crosses the sky as a long chord.
        double maxLinkDot = Math.cos(MAX_LINK * 0.8);

        // The figure projected onto the tangent plane at its centre, so
        // crossings can be tested in two dimensions.
        double[][] flat = flatten(field, stars);

        // Pairs are tried in growth order and the first that passes wins; nothing ranks them.
        for (int a = 0; a < stars.length && added < wanted; a++) {
            for (int b = a + 1; b < stars.length && added < wanted; b++) {
                if (joined(edgeFrom, edgeTo, a, b)) {
                    continue;
                }
                if (dot(field, stars[a], stars[b]) < maxLinkDot) {
                    continue;
                }
                // No star carries more than three lines.
                if (degree(edgeFrom, edgeTo, a) >= 3 || degree(edgeFrom, edgeTo, b) >= 3) {
                    continue;
                }
                // Not over anything else that is already drawn.
                boolean crosses = false;
                for (int e = 0; e < edgeFrom.size(); e++) {
                    int p = edgeFrom.get(e);
                    int q = edgeTo.get(e);
                    // Sharing a star is walking round a junction, not drawing
                    // across it.
                    if (p == a || p == b || q == a || q == b) {
                        continue;
                    }
                    // flat, the edge endpoints and a and b all index stars, so they address the
                    // same points.
                    if (segmentsCross(flat[a], flat[b], flat[p], flat[q])) {
                        crosses = true;
                        break;
                    }
                }
                if (crosses) {
                    continue;
                }
                edgeFrom.add(a);
                edgeTo.add(b);
                added++;
            }
        }
    }

    /** Every member projected onto the tangent plane at the figure's centre -
     * figures span well under a radian, which is where projection is honest. */
    private static double[][] flatten(StarField field, int[] stars) {
        double cx = 0;
        double cy = 0;
        double cz = 0;
        for (int s : stars) {
            cx += field.x(s);
            cy += field.y(s);
            cz += field.z(s);
        }
        double len = Math.sqrt(cx * cx + cy * cy + cz * cz);
        cx /= len;
        cy /= len;
        cz /= len;
        // The helper axis is y unless the centre lies within about 26 degrees of ±y, in which case
        // it is x. This keeps the cross product from nearly vanishing. u = centre × axis and v =
        // centre × u are both perpendicular to the centre.
        double ax = Math.abs(cy) < 0.9 ? 0 : 1;
        double ay = Math.abs(cy) < 0.9 ? 1 : 0;
        double ux = cy * 0 - cz * ay;
        double uy = cz * ax - cx * 0;
        double uz = cx * ay - cy * ax;
        double ulen = Math.sqrt(ux * ux + uy * uy + uz * uz);
        ux /= ulen;
        uy /= ulen;
        uz /= ulen;
        double vx = cy * uz - cz * uy;
        double vy = cz * ux - cx * uz;
        double vz = cx * uy - cy * ux;

        double[][] out = new double[stars.length][2];
        for (int i = 0; i < stars.length; i++) {
            int s = stars[i];
            // Dividing by the dot with the centre is a gnomonic projection: great circles become
            // straight lines, so a crossing on the plane is a crossing on the sphere. A star 20
            // degrees out lands tan 20° ≈ 0.364 from the centre.
            double d = field.x(s) * cx + field.y(s) * cy + field.z(s) * cz;
            out[i][0] = (field.x(s) * ux + field.y(s) * uy + field.z(s) * uz) / d;
            out[i][1] = (field.x(s) * vx + field.y(s) * vy + field.z(s) * vz) / d;
        }
        return out;
    }

    /** Strict crossing only. Touching at an endpoint is fine: the lines are
     * joined there. */
    static boolean segmentsCross(double[] a, double[] b, double[] c, double[] d) {
        double d1 = orient(c, d, a);
        double d2 = orient(c, d, b);
        double d3 = orient(a, b, c);
        double d4 = orient(a, b, d);
        // A zero orientation, whether collinear or an endpoint lying on the other line, fails the
        // strict tests and counts as no crossing.
        return ((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0))
                && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0));
    }

    private static double orient(double[] p, double[] q, double[] r) {
        // Positive when r lies counter-clockwise of the direction from p to q, negative when
        // clockwise, and zero when the three points are collinear.
        return (q[0] - p[0]) * (r[1] - p[1]) - (q[1] - p[1]) * (r[0] - p[0]);
    }

    private static boolean joined(List<Integer> from, List<Integer> to, int a, int b) {
        for (int e = 0; e < from.size(); e++) {
            int p = from.get(e);
            int q = to.get(e);
            if ((p == a && q == b) || (p == b && q == a)) {
                return true;
            }
        }
        return false;
    }

    private static int degree(List<Integer> from, List<Integer> to, int node) {
        int n = 0;
        for (int e = 0; e < from.size(); e++) {
            if (from.get(e) == node || to.get(e) == node) {
                n++;
            }
        }
        return n;
    }

    private static double dot(StarField field, int a, int b) {
        return field.x(a) * field.x(b) + field.y(a) * field.y(b) + field.z(a) * field.z(b);
    }

    /** Angular spread of the members, in radians - the largest pairwise angle. */
    static double span(StarField field, int[] stars) {
        double minDot = 1;
        for (int i = 0; i < stars.length; i++) {
            for (int j = i + 1; j < stars.length; j++) {
                minDot = Math.min(minDot, dot(field, stars[i], stars[j]));
            }
        }
        // Clamped so that rounding past ±1 cannot make acos return NaN. A single star leaves
        // minDot at 1 and a span of 0.
        return Math.acos(Math.max(-1.0, Math.min(1.0, minDot)));
    }

    private static int[] shuffledIndices(int n, long seed) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            out[i] = i;
        }
        for (int i = n - 1; i > 0; i--) {
            // Fisher-Yates with a seeded hash in place of a random source. j falls in 0..i, so the
            // order is a permutation fixed by the seed.
            int j = (int) (Noise.hash01(seed, i, 0) * (i + 1));
            int t = out[i];
            out[i] = out[j];
            out[j] = t;
        }
        return out;
    }

    /**
     * Names by recombination: "The <Adjective> <Object>" or "The <Object> of
     * <Place>".
     */
    static final class NameGenerator {

        private static final String[] ADJECTIVES = {
                "Hollow", "Silent", "Broken", "Golden", "Wandering", "Sleeping", "Crooked", "Burning",
                "Drowned", "Frozen", "Hidden", "Patient", "Lesser", "Great", "Old", "Pale",
                "Crowned", "Horned", "Fallen", "Lantern", "Iron", "Amber", "Weeping", "Watchful",
                "Northern", "Lost"};
        private static final String[] NOUNS = {
                "Crown", "Stag", "Hog", "Lantern", "Ship", "Anvil", "Harp", "Plough",
                "Heron", "Serpent", "Hound", "Key", "Bridge", "Oar", "Bell", "Wolf",
                "Fox", "Kite", "Ladder", "Mill", "Sickle", "Owl", "Spear", "Well",
                "Boar", "Comb", "Loom", "Hare", "Cup", "Tower", "Gate", "Hearth"};
        private static final String[] OF_WORDS = {
                "Embers", "Winter", "the Deep", "Ashes", "the Marsh", "Dawn", "Salt", "the Hollow",
                "Thorns", "the Tide", "Frost", "the Mountain", "Rain", "the River", "Smoke", "the Harvest"};

        private final long seed;
        private int n;

        NameGenerator(long seed) {
            this.seed = seed;
        }

        /** The next name not already taken in {@code taken}, or a numbered
         * fallback after 200 tries. */
        String next(Set<String> taken) {
            for (int tries = 0; tries < 200; tries++) {
                // n keeps counting across calls, so each call resumes where the last stopped and
                // this generator never reuses a fallback number.
                n++;
                String name;
                // About 62 percent of draws use the adjective form.
                if (Noise.hash01(seed, n, 1) < 0.62) {
                    name = "The " + pick(ADJECTIVES, n, 2) + " " + pick(NOUNS, n, 3);
                } else {
                    name = "The " + pick(NOUNS, n, 4) + " of " + pick(OF_WORDS, n, 5);
                }
                if (!taken.contains(name) && !repeatsItself(name)) {
                    return name;
                }
            }
            return "The Unnamed " + n;
        }

        /** True when two words of the name share a four-letter stem, such as
         * "The Lantern Lantern" or "The Hollow of the Hollow". */
        static boolean repeatsItself(String name) {
            // Words shorter than four letters, such as "The", "the" and "of", never match.
            // "Crowned" and "Crown" share the stem "crow", so "The Crowned Crown" is refused as
            // well.
            String[] words = name.split(" ");
            for (int i = 0; i < words.length; i++) {
                for (int j = i + 1; j < words.length; j++) {
                    String a = words[i].toLowerCase();
                    String b = words[j].toLowerCase();
                    if (a.length() >= 4 && b.length() >= 4
                            && (a.startsWith(b.substring(0, 4)) || b.startsWith(a.substring(0, 4)))) {
                        return true;
                    }
                }
            }
            return false;
        }

        private String pick(String[] words, int n, int salt) {
            // A hash below 1, scaled by the length, truncates to a valid index.
            return words[(int) (Noise.hash01(seed, n, salt) * words.length)];
        }
    }
}
