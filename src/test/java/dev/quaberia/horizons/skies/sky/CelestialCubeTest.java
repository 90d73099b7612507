/*
 * Checks CelestialCube geometry and moon-phase shading with no game running: opposite faces are
 * never both turned toward the observer, splitting a face into an n by n grid of tiles reproduces
 * the whole face exactly, and phaseShadow darkens and uncovers in nested steps from phase to
 * phase. The calls pass a face index, a rotation from rotation(tilt, spin), the half size, the
 * centre's x, y and z, and, for tile, the tile indices, the grid size and an output array of four
 * corners with three values each.
 */
package dev.quaberia.horizons.skies.sky;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class CelestialCubeTest {

    @Test
    void aFaceAndItsOppositeNeverBothFaceTheObserver() {
        // The sun above the observer and the moon below, over a range of tilts and spins.
        for (double cy : new double[] {100.0, -100.0}) {
            for (double tilt : new double[] {0.0, CelestialCube.TILT_RADIANS, 1.2}) {
                // Steps of 0.3 up to about 7 run a little past a full turn of 2 pi.
                for (double spin = 0.0; spin < 7.0; spin += 0.3) {
                    double[] rot = CelestialCube.rotation(tilt, spin);
                    // The test pairs face f with face f + 1 as opposites, so stepping by 2 covers
                    // the three pairs.
                    for (int f = 0; f < 6; f += 2) {
                        assertFalse(CelestialCube.facing(f, rot, 9.0, 0.0, cy, 0.0) > 0.0
                                && CelestialCube.facing(f + 1, rot, 9.0, 0.0, cy, 0.0) > 0.0);
                    }
                }
            }
        }
    }

    @Test
    void fourByFourTilesSplitTheFaceEvenly() {
        double[] rot = CelestialCube.rotation(CelestialCube.TILT_RADIANS, 0.7);
        double[] face = new double[12];
        double[] tile = new double[12];
        for (int f = 0; f < 6; f++) {
            // Tile 0, 0 of a 1 by 1 grid is the whole face, the reference every tile is compared
            // with.
            CelestialCube.tile(f, rot, 7.0, 0.0, -100.0, 0.0, 0, 0, 1, face);
            for (int i = 0; i < 4; i++) {
                for (int j = 0; j < 4; j++) {
                    CelestialCube.tile(f, rot, 7.0, 0.0, -100.0, 0.0, i, j, 4, tile);
                    // Value k is axis k % 3 of corner k / 3; corners 2, 3 sit at u1 and 1, 2 at v1.
                    // Each must be that step of the whole face, so the tiles share edges and fill it.
                    for (int k = 0; k < 12; k++) {
                        // For k = 7, say, the corner is 2 and the axis is 1: k >= 6 adds a step
                        // along u and 3 <= k < 9 adds one along v, so that value must lie at (i +
                        // 1) / 4 along u and (j + 1) / 4 along v.
                        double a = (i + (k >= 6 ? 1 : 0)) / 4.0;
                        double b = (j + (k >= 3 && k < 9 ? 1 : 0)) / 4.0;
                        int c = k % 3;
                        // Corner 0 is the base point, corner 3 (values 9 to 11) gives the u
                        // direction and corner 1 (values 3 to 5) the v direction.
                        assertEquals(face[c] + a * (face[9 + c] - face[c]) + b * (face[3 + c] - face[c]),
                                tile[k], 1e-9);
                    }
                }
            }
            // The whole face's corners are cube corners: half * sqrt(3) from the centre.
            assertEquals(7.0 * Math.sqrt(3.0), Math.hypot(Math.hypot(face[0], face[1] + 100.0), face[2]),
                    1e-9);
        }
    }

    @Test
    void newMoonShadowsEverything() {
        // t runs from the -1 edge to the +1 edge in steps of an eighth.
        for (double t = -1.0; t <= 1.0; t += 0.125) {
            assertTrue(dark(4, t));
        }
    }

    @Test
    void waningGrowsFromOneEdgeAndWaxingShrinksToTheOther() {
        for (int p = 1; p < 3; p++) {
            int grown = 0, shrunk = 0;
            for (double t = -1.0; t <= 1.0; t += 0.0625) {
                // Nested: waning keeps what was dark and adds some, waxing only uncovers.
                assertTrue(!dark(p, t) || dark(p + 1, t));
                assertTrue(!dark(p + 5, t) || dark(p + 4, t));
                // Counts the points that phase p + 1 darkens beyond phase p, and that phase p + 5
                // uncovers from phase p + 4; both counts being positive shows each step changes
                // something.
                if (dark(p + 1, t) && !dark(p, t)) grown++;
                if (dark(p + 4, t) && !dark(p + 5, t)) shrunk++;
            }
            assertTrue(grown > 0 && shrunk > 0);
        }
        // Waning darkens from +1, waxing leaves only the -1 side dark.
        assertTrue(dark(1, 1.0) && !dark(1, -1.0));
        assertTrue(dark(7, -1.0) && !dark(7, 1.0));
    }

    private static boolean dark(int phase, double t) {
        // A point counts as dark when its shadow is above 0.
        return CelestialCube.phaseShadow(phase, t) > 0.0;
    }
}
