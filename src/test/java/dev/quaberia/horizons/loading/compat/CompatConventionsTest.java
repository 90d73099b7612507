/*
 * Checks three lookups in this package, FiniteWorldExtent, GenerationStatus and SurfacePreview,
 * against small class_2794 subclasses that share no interface and differ only in which extra
 * public methods they declare. Plain declares none, Finite declares worldDiameterBlocks,
 * generationStatus and surfacePreviewSample, all steered by one mutable diameter field, and
 * Session returns a record holding its status. The tests show that unusable answers become empty
 * results, and that a method which has thrown is not asked again.
 */
package dev.quaberia.horizons.loading.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Optional;
import java.util.OptionalInt;

import net.minecraft.class_1966;
import net.minecraft.class_2794;
import net.minecraft.class_3218;
import net.minecraft.class_4966;
import net.minecraft.class_7138;

import org.junit.jupiter.api.Test;

class CompatConventionsTest {
    /** A generator that follows none of the conventions. */
    public static class Plain extends class_2794 {
        @Override
        public class_1966 method_12098() {
            return null;
        }

        @Override
        public int method_16398() {
            return 63;
        }

        @Override
        public class_4966 method_26261(int x, int z, class_3218 world, class_7138 noiseConfig) {
            return null;
        }
    }

    public static class Finite extends Plain {
        /**
         * Steers all three answers: a positive value gives an extent and a status, 0 gives
         * neither, and anything below -1 makes worldDiameterBlocks and surfacePreviewSample throw.
         */
        public int diameter = 10_000;

        public int worldDiameterBlocks() {
            if (diameter < -1) {
                throw new IllegalStateException("no map");
            }
            return diameter;
        }

        public String generationStatus() {
            // The blank string for 0 or less is the case GenerationStatus.of turns into empty, so
            // a blank status counts as none.
            return diameter > 0 ? "stage 3/8: hydrology" : "  ";
        }

        /**
         * Counts every call, including ones that then throw, because the increment comes before
         * the check; the last test relies on this to prove the sampler was asked only once.
         */
        public int painted;

        public long surfacePreviewSample(int x, int z) {
            painted++;
            if (diameter < -1) {
                throw new IllegalStateException("no map");
            }
            // For sample(40, 24), x + z + 2048 is 2112 in the high word, which heightOf reads back
            // as 64; bit 24 is what makes isLand true, and colorOf returns the low 0x336699 with
            // alpha 0xFF added.
            return (long) (x + z + 2048) << 32 | 1L << 24 | 0x336699;
        }
    }

    public static class Session extends Plain {
        public record Status(String status) {
        }

        /**
         * GenerationStatus.of reaches the text through this object's status() accessor when the
         * generator has no generationStatus method.
         */
        public Status session() {
            return new Status("placing rivers");
        }
    }

    @Test
    void aFiniteWorldReportsItsDiameterUntilItsAnswerIsUnusable() {
        Finite finite = new Finite();
        assertEquals(OptionalInt.of(10_000), FiniteWorldExtent.diameterBlocks(finite));
        finite.diameter = 0;
        // A diameter of 0 is treated as unusable, so it gives empty rather than OptionalInt.of(0).
        assertEquals(OptionalInt.empty(), FiniteWorldExtent.diameterBlocks(finite));
        assertEquals(OptionalInt.empty(), FiniteWorldExtent.diameterBlocks(new Plain()));
        // A generator that throws is treated as infinite from then on.
        finite.diameter = -5;
        assertEquals(OptionalInt.empty(), FiniteWorldExtent.diameterBlocks(finite));
        finite.diameter = 10_000;
        // The diameter is good again, yet the answer stays empty.
        assertEquals(OptionalInt.empty(), FiniteWorldExtent.diameterBlocks(finite));
    }

    @Test
    void aGeneratorSaysWhatItIsMakingDirectlyOrThroughItsSession() {
        Finite finite = new Finite();
        assertEquals(Optional.of("stage 3/8: hydrology"), GenerationStatus.of(finite));
        finite.diameter = 0;
        // A blank status is reported as empty.
        assertEquals(Optional.empty(), GenerationStatus.of(finite));
        assertEquals(Optional.of("placing rivers"), GenerationStatus.of(new Session()));
        assertEquals(Optional.empty(), GenerationStatus.of(new Plain()));
    }

    @Test
    void aPaintedSampleCarriesColourLandAndHeight() {
        assertTrue(SurfacePreview.of(new Plain()).isEmpty());
        long sample = SurfacePreview.of(new Finite()).orElseThrow().sample(40, 24);
        assertEquals(0xFF336699, SurfacePreview.colorOf(sample));
        assertTrue(SurfacePreview.isLand(sample));
        assertEquals(64, SurfacePreview.heightOf(sample));
        assertFalse(SurfacePreview.isLand(0L));
        // A sampler that throws is asked once, then every column reads as 0.
        Finite failing = new Finite();
        SurfacePreview preview = SurfacePreview.of(failing).orElseThrow();
        failing.diameter = -5;
        assertEquals(0L, preview.sample(0, 0));
        assertEquals(0L, preview.sample(16, 0));
        assertEquals(1, failing.painted);
        // Even a new Finite now gets no preview, so the failure is remembered beyond one instance;
        // this is why the good sample above must come before the failing one.
        assertTrue(SurfacePreview.of(new Finite()).isEmpty());
    }
}
