/*
 * End-to-end tests of world loading in a running game. A new world shows the loading screen and
 * reaches spawn selection. A land pick moves the spawn and removes the reduced START ticket, while
 * water, off-grid and second picks are refused. A rejoin keeps the game's radius-11 ticket and
 * ends in a confirmation. Opening another screen or leaving ends the session. Helpers build the
 * expected ticket list, wait for the selection stage, and send a pick straight over
 * SpawnSelectionNetworking. Every test leaves the world afterwards.
 */
package dev.quaberia.horizons.loading;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.loading.client.LoadingSession;
import dev.quaberia.horizons.loading.client.LoadingSession.Stage;
import dev.quaberia.horizons.loading.client.WorldLoadingScreen;
import dev.quaberia.horizons.loading.network.SpawnSelectionNetworking;
import dev.quaberia.horizons.testing.Game;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.class_1923;
import net.minecraft.class_2338;
import net.minecraft.class_310;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3230;
import net.minecraft.class_3754;
import net.minecraft.class_3902;
import net.minecraft.class_429;
import net.minecraft.class_442;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class WorldLoadingTest {
    private static final class_310 CLIENT = Game.client();

    @AfterEach
    void leaveWorld() {
        Game.leave();
    }

    private static class_3218 overworld() {
        return CLIENT.method_1576().overworld();
    }

    /**
     * The overworld's only expected ticket: a START ticket of the given radius at the spawn.
     */
    private static List<class_3215.Ticket> startTicket(int radius) {
        return List.of(new class_3215.Ticket(class_3230.field_14030, new class_1923(overworld().method_43126()),
                radius, class_3902.field_17274));
    }

    private static void reachSelection(long seed) {
        Game.createWorld(seed);
        Game.tickUntil(() -> LoadingSession.stage() == Stage.SELECTING);
    }

    private static void sendPick(int sampleX, int sampleZ) {
        // beginApply must succeed first, as it does in the screen; the wait ends when the server's
        // answer moves the stage off APPLYING.
        assertTrue(LoadingSession.beginApply());
        SpawnSelectionNetworking.sendSpawnSelection(sampleX, sampleZ);
        Game.tickUntil(() -> LoadingSession.stage() != Stage.APPLYING);
    }

    @Test
    void aNewWorldGoesFromTheStageFramesToTheRealTerrainPreview() {
        Game.createWorld(21L);
        assertInstanceOf(WorldLoadingScreen.class, CLIENT.field_1755);
        assertEquals(LoadingSession.Mode.NEW_WORLD, LoadingSession.mode());
        assertTrue(Game.run("screen").contains("screen: Generating World"));
        Game.tickUntil(() -> LoadingSession.stage() == Stage.SELECTING);
        String shown = Game.run("screen");
        // The dump must show the preview map's # and ~ characters as well as the title.
        assertTrue(shown.contains("Choose the worldspawn") && shown.contains("#") && shown.contains("~"), shown);
    }

    @Test
    void aLandPickSpawnsThereAndTakesTheReducedStartTicketOnce() {
        reachSelection(21L);
        class_2338 gameSpawn = overworld().method_43126();
        // Radius 2 from MinecraftServerMixin, because the new-world session armed the experiment.
        assertEquals(startTicket(2), overworld().method_14178().tickets());
        Matcher cell = Pattern.compile("Selected map cell (\\d+), (\\d+)").matcher(Game.run("click land"));
        assertTrue(cell.find());
        Game.run("press Set world spawn");
        Game.tickUntil(() -> CLIENT.field_1755 == null);
        assertFalse(LoadingSession.isActive());
        // No tickets remain and the owed flag is already used up, so the pick removed the reduced
        // ticket exactly once.
        assertEquals(List.of(), overworld().method_14178().tickets());
        assertFalse(((ReducedStartRegionAccess) CLIENT.method_1576()).quabeRiaWorldLoader$consumeReducedStartRegionTicket());
        // The preview spans 32768 blocks around where the player stood, 64 blocks a cell; the safe
        // spawn is searched within two chunks of the cell's centre, on dry ground.
        class_2338 spawn = overworld().method_43126();
        // Example: cell 256 gives spawn x - 16384 + 16384 + 32 = x + 32, the centre of the cell
        // under the old spawn.
        int targetX = gameSpawn.method_10263() - 16_384 + Integer.parseInt(cell.group(1)) * 64 + 32;
        int targetZ = gameSpawn.method_10260() - 16_384 + Integer.parseInt(cell.group(2)) * 64 + 32;
        // 48 blocks covers the two-chunk search around the cell centre.
        assertTrue(Math.abs(spawn.method_10263() - targetX) < 48 && Math.abs(spawn.method_10260() - targetZ) < 48);
        assertTrue(overworld().method_8320(spawn.method_10074()).method_26227().method_15769());
        // The player stands on the chosen spawn block.
        assertEquals(List.of(spawn.method_10263(), spawn.method_10264(), spawn.method_10260()), List.of(
                CLIENT.field_1724.method_31477(), CLIENT.field_1724.method_31478(), CLIENT.field_1724.method_31479()));
    }

    @Test
    void aWaterPickIsRefusedOnTheMapAndFarOutAtSeaByTheServer() {
        reachSelection(22L);
        // The screen refuses a water cell itself, before anything is sent.
        assertTrue(Game.run("click water").contains("That cell is water - pick land to spawn on"));
        class_2338 spawn = overworld().method_43126();
        class_3754 generator = (class_3754) overworld().method_14178().method_12129();
        int[] sea = null;
        // Checks every eighth cell of the 512 by 512 grid for one whose centre and the square 64
        // blocks around it, sampled every 4 blocks, all lie at or below sea level.
        for (int z = 0; z < 512 && sea == null; z += 8) {
            for (int x = 0; x < 512 && sea == null; x += 8) {
                int blockX = spawn.method_10263() - 16_384 + x * 64 + 32;
                int blockZ = spawn.method_10260() - 16_384 + z * 64 + 32;
                boolean open = true;
                for (int dz = -64; dz <= 64 && open; dz += 4) {
                    for (int dx = -64; dx <= 64 && open; dx += 4) {
                        open = generator.height(blockX + dx, blockZ + dz) <= class_3754.SEA_LEVEL;
                    }
                }
                // sea stays null for a cell with any land, so the scan goes on until it finds open
                // sea.
                sea = open ? new int[] {x, z} : null;
            }
        }
        sendPick(sea[0], sea[1]);
        // The server searched and found no dry ground near that cell.
        assertEquals(Stage.ERROR, LoadingSession.stage());
        assertEquals("No safe spawn was found near the selected location; choose another location",
                LoadingSession.message());
        assertTrue(Game.run("screen").contains("Choose another worldspawn"));
        // A cell off the preview grid is refused before any search.
        sendPick(512, 0);
        assertEquals("Invalid worldspawn request", LoadingSession.message());
    }

    @Test
    void aSecondPickAfterASuccessIsRefused() {
        reachSelection(23L);
        Game.run("click land", "press Set world spawn");
        Game.tickUntil(() -> LoadingSession.stage() == Stage.APPLIED);
        // Sent straight over the network after the session reached APPLIED.
        SpawnSelectionNetworking.sendSpawnSelection(0, 0);
        Game.tickUntil(() -> LoadingSession.stage() == Stage.ERROR);
        assertEquals("Worldspawn was already selected for this session", LoadingSession.message());
    }

    @Test
    void rejoiningKeepsTheGamesStartRegionAndMarksThePlayerOnThePreview() {
        Game.enterNewWorld(24L);
        Game.run("leave", "load");
        assertInstanceOf(WorldLoadingScreen.class, CLIENT.field_1755);
        assertEquals(LoadingSession.Mode.REJOIN, LoadingSession.mode());
        // A rejoin does not arm the experiment, so the game's own radius 11 stays.
        assertEquals(startTicket(11), overworld().method_14178().tickets());
        Game.tickUntil(() -> LoadingSession.stage() == Stage.CONFIRMING);
        String shown = Game.run("tick", "screen");
        assertTrue(shown.contains("Welcome back") && shown.contains("You are here"), shown);
        Game.run("press Enter world");
        assertNull(CLIENT.field_1755);
        assertFalse(LoadingSession.isActive());
    }

    @Test
    void anotherScreenOrADisconnectDuringASessionEndsItAndShowsThatScreen() {
        Game.createWorld(25L);
        // Opening the options screen mid-session ends the session and keeps that screen.
        Game.run("options");
        assertFalse(LoadingSession.isActive());
        assertInstanceOf(class_429.class, CLIENT.field_1755);
        Game.run("leave");
        Game.createWorld(26L);
        // Waits until the client has a level, so the leave happens while the session is active.
        Game.tickUntil(() -> CLIENT.field_1687 != null);
        assertTrue(LoadingSession.isActive());
        Game.run("leave");
        assertFalse(LoadingSession.isActive());
        assertInstanceOf(class_442.class, CLIENT.field_1755);
    }

    @Test
    void onlyTheFirstStartRegionAfterArmingIsReduced() {
        InitialStartRegionExperiment.arm();
        // A disarm before any consume discards the arm, so nothing is taken.
        InitialStartRegionExperiment.disarm();
        assertFalse(InitialStartRegionExperiment.consume());
        InitialStartRegionExperiment.arm();
        assertTrue(InitialStartRegionExperiment.consume());
        assertFalse(InitialStartRegionExperiment.consume());
    }
}
