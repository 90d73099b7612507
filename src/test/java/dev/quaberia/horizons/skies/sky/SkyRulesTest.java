/*
 * Checks the seeded sky rules: a seed always gives the same star field, its constellations stay
 * within their star count and span limits and share no stars, each night rolls aurora and meteor
 * activity by the configured odds, sky rotation stays smooth at large tick counts, and the Milky
 * Way band's density has no jump where its angle wraps.
 */
package dev.quaberia.horizons.skies.sky;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

class SkyRulesTest {
    @Test
    void aSeedGivesOneSkyWithFiguresWithinTheirBounds() {
        StarField field = StarField.generate(SkySettings.of(1337L));
        // A second field from seed 1337 must match the first; star 99 serves as the sample.
        StarField again = StarField.generate(SkySettings.of(1337L));
        // With the default settings the field holds exactly the dust stars plus the bright stars.
        assertEquals(SkySettings.DEFAULT_DUST_STARS + SkySettings.DEFAULT_BRIGHT_STARS, field.count());
        assertArrayEquals(new double[] {field.x(99), field.y(99), field.z(99)},
                new double[] {again.x(99), again.y(99), again.z(99)});
        List<Constellation> figures = Constellations.build(field);
        assertTrue(figures.size() >= Constellations.MIN_COUNT && figures.size() <= Constellations.MAX_COUNT);
        // Marks every star used by any figure.
        boolean[] members = Constellations.memberMask(field, figures);
        int marked = 0;
        for (boolean member : members) {
            marked += member ? 1 : 0;
        }
        int stars = 0;
        for (Constellation figure : figures) {
            assertTrue(figure.size() >= Constellations.MIN_STARS && figure.size() <= Constellations.MAX_STARS);
            // The 1e-9 allows for rounding in the span.
            assertTrue(figure.spanRadians() <= Constellations.MAX_SPAN + 1e-9);
            for (int i = 0; i < figure.size(); i++) {
                assertTrue(members[figure.star(i)]);
            }
            stars += figure.size();
        }
        // The marked count equals the summed figure sizes only when no star belongs to two
        // figures.
        assertEquals(stars, marked);
        // A negative star count is rejected when the settings are built.
        assertThrows(IllegalArgumentException.class, () -> SkySettings.of(1L).withStarCounts(-1, 0));
    }

    @Test
    void eachNightRollsItsAuroraAndShowerByTheConfiguredOdds() {
        // Seed 9; the second argument is the aurora odds and the fourth the shower odds, while 2.0
        // and 24.0 are the meteor rates of an ordinary night and a shower night, as the assertions
        // below show.
        NightEvents always = new NightEvents(9L, 1.0, 0.0, 1.0, 2.0, 24.0);
        NightEvents never = new NightEvents(9L, 0.0, 0.0, 0.0, 2.0, 24.0);
        // Nights below zero are included so that negative indices are rolled too.
        for (long night = -3; night < 20; night++) {
            assertTrue(always.auroraActivity(night) >= 0.7 && always.auroraActivity(night) <= 1.0);
            assertEquals(24.0, always.meteorsPerMinute(night));
            assertEquals(0.0, never.auroraActivity(night));
            assertEquals(2.0, never.meteorsPerMinute(night));
            // radiant returns a direction whose y component is the sine of its altitude, so its
            // radiant must lie between 30 and 70 degrees up.
            double altitude = Math.toDegrees(Math.asin(always.radiant(night)[1]));
            assertTrue(altitude >= 30.0 && altitude <= 70.0);
        }
        // Tick -1 belongs to night -1, not night 0, so night indices round down.
        assertEquals(-1L, NightEvents.nightIndex(-1L));
    }

    @Test
    void theSkyTurnsSmoothlyAfterManyDaysAndTheBandHasNoSeam() {
        // Past 16 million ticks a float no longer holds the partial tick: half a tick turns the sky
        // by half a tick's share of a turn and its drift.
        long ticks = 20_000_000L;
        // 20 million is past 2^24 = 16_777_216; a turn of 2 pi per 24_000 ticks makes half a tick
        // pi / 24_000, the minus sign shows the rotation falls as time passes, and 1/360 is the
        // drift added on top.
        assertEquals(-Math.PI / 24_000.0 * (1.0 + 1.0 / 360.0),
                SkyMotion.rotationRadians(ticks, 0.5F) - SkyMotion.rotationRadians(ticks, 0.0F), 1e-9);
        for (long seed = 1; seed <= 4; seed++) {
            MilkyWay band = MilkyWay.forSeed(seed);
            double[] n = {band.normalX(), band.normalY(), band.normalZ()};
            // a and b span the band's plane; phi turns a direction in it to where atan2 wraps.
            double[] a = Math.abs(n[0]) < 0.9 ? new double[] {0.0, -n[2], n[1]} : new double[] {n[2], 0.0, -n[0]};
            double length = Math.sqrt(a[0] * a[0] + a[1] * a[1] + a[2] * a[2]);
            a = new double[] {a[0] / length, a[1] / length, a[2] / length};
            // b = n x a completes an orthonormal pair in the band's plane.
            double[] b = {n[1] * a[2] - n[2] * a[1], n[2] * a[0] - n[0] * a[2], n[0] * a[1] - n[1] * a[0]};
            double phi = Math.PI - band.angleAlongPlane(a[0], a[1], a[2]);
            double[] densities = new double[2];
            for (int side = 0; side < 2; side++) {
                // Samples 1e-7 radians either side of the wrap; densities equal within 1e-4 mean
                // no seam.
                double p = phi + (side == 0 ? -1e-7 : 1e-7);
                densities[side] = band.density(Math.cos(p) * a[0] + Math.sin(p) * b[0],
                        Math.cos(p) * a[1] + Math.sin(p) * b[1], Math.cos(p) * a[2] + Math.sin(p) * b[2]);
            }
            assertEquals(densities[0], densities[1], 1e-4, "seed " + seed);
        }
    }
}
