/*
 * Unit-tests the static LoadingSession state machine without a running world. The first test
 * covers how generator status strings and chunk progress drive the bar and texts. The second
 * covers how failed previews, spawn application and skipping behave in the new-world and rejoin
 * modes. Each test calls start, and finish after every test clears the static state.
 */
package dev.quaberia.horizons.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.loading.client.LoadingSession;

import java.util.Optional;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class LoadingSessionTest {
    @AfterEach
    void end() {
        LoadingSession.finish();
    }

    @Test
    void generatorStagesAndChunkProgressDriveTheBarAndTheWords() {
        LoadingSession.start(LoadingSession.Mode.NEW_WORLD);
        // The status holds a prefix before stage 3/8 and a name; hydrology gives the rivers phase
        // text.
        LoadingSession.reportGeneratorStatus(Optional.of("world 1: stage 3/8: hydrology"));
        assertEquals("Stage 3 of 8", LoadingSession.stageText());
        assertEquals("Carving rivers...", LoadingSession.phaseText());
        assertEquals(3.0F, LoadingSession.framePosition(9));
        // Expected 0.6 * 2.5 / 8 = 0.1875.
        assertEquals(0.6F * 2.5F / 8.0F, LoadingSession.visualProgress(), 1e-6F);
        // A lower stage, or another total, does not move it back.
        LoadingSession.reportGeneratorStatus(Optional.of("stage 2/8: elevation"));
        LoadingSession.reportGeneratorStatus(Optional.of("stage 5/9: biomes"));
        assertEquals("Stage 3 of 8", LoadingSession.stageText());
        // Chunk reports of 50 then 20 leave the bar at 0.8, so the lower report does not move it
        // back, and the stage text clears once chunks report.
        LoadingSession.reportChunkProgress(50);
        LoadingSession.reportChunkProgress(20);
        assertEquals("", LoadingSession.stageText());
        assertEquals(0.8F, LoadingSession.visualProgress(), 1e-6F);
        LoadingSession.signalWorldReady();
        // signalWorldReady fills the bar to exactly 1.
        assertEquals(1.0F, LoadingSession.visualProgress());
    }

    @Test
    void aFailedSpawnCanBeAppliedAgainButAnAppliedOneCannotBeSkipped() {
        LoadingSession.start(LoadingSession.Mode.NEW_WORLD);
        // A fresh new-world session refuses beginApply before any failure.
        assertFalse(LoadingSession.beginApply());
        // An empty reason still gives the fixed error message.
        LoadingSession.previewUnavailable("");
        assertEquals(LoadingSession.Stage.ERROR, LoadingSession.stage());
        assertEquals("Could not set world spawn", LoadingSession.message());
        // The error allows another apply, and once applying the session can't be skipped.
        assertTrue(LoadingSession.beginApply());
        assertFalse(LoadingSession.canSkip());
        LoadingSession.spawnApplied(1, 70, 2);
        assertEquals("World spawn set to 1, 70, 2", LoadingSession.message());
        // An applied spawn still leaves skipping off.
        assertFalse(LoadingSession.canSkip());
        // A rejoin whose preview fails still goes on to its confirmation.
        LoadingSession.start(LoadingSession.Mode.REJOIN);
        // A null reason is accepted too.
        LoadingSession.previewUnavailable(null);
        assertEquals(LoadingSession.Stage.CONFIRMING, LoadingSession.stage());
        assertTrue(LoadingSession.canSkip());
    }
}
