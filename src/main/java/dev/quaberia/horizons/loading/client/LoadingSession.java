package dev.quaberia.horizons.loading.client;

import dev.quaberia.horizons.loading.InitialStartRegionExperiment;
import dev.quaberia.horizons.loading.WorldLoaderConfig;

import java.util.Locale;
import java.util.Optional;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Static state of the current world-loading session: its stage, progress and the messages shown
 * while the world loads.
 */
public final class LoadingSession {
    /**
     * Fields are volatile for lock-free reads. Stage changes and resets go through the
     * synchronized methods.
     */
    private static volatile boolean active;
    private static volatile boolean worldReady;

    public enum Stage {
        IDLE,
        GENERATING,
        REQUESTING_PREVIEW,
        TRANSITIONING,
        SELECTING,
        CONFIRMING,
        APPLYING,
        APPLIED,
        ERROR
    }

    public enum Mode {
        NEW_WORLD,
        REJOIN
    }

    private static volatile Stage stage = Stage.IDLE;
    private static volatile Mode mode = Mode.NEW_WORLD;
    private static volatile long startedAtNanos;
    private static volatile long requestStartedAtNanos;
    private static volatile long applyStartedAtNanos;
    private static volatile long visualSeed;
    private static volatile String message = "";
    private static volatile boolean chunksReported;
    private static volatile int chunkPercent;
    private static volatile String generatorStatus = "";
    private static volatile int generatorStage;
    private static volatile int generatorStages;
    private static volatile String generatorStageName = "";
    private static volatile boolean stagesSeen;
    /**
     * The pattern is used with find(), so the stage text may sit anywhere in the line. At most
     * four digits keeps parseInt from overflowing.
     */
    private static final Pattern STAGE = Pattern.compile("stage (\\d{1,4})/(\\d{1,4}): (\\S.*)");
    /**
     * Generator stages fill 60% of the bar and chunk progress fills the remaining 40%.
     */
    private static final float GENERATOR_SHARE = 0.6F;
    /**
     * With no progress reported, the clock alone moves the bar to at most 10%.
     */
    private static final float SPIN_UP_CEILING = 0.1F;

    private LoadingSession() {
    }

    /** Starts a new session, replacing all state of any previous one. */
    public static synchronized void start(Mode how) {
        active = true;
        mode = how;
        worldReady = false;
        stage = Stage.GENERATING;
        startedAtNanos = System.nanoTime();
        requestStartedAtNanos = 0;
        applyStartedAtNanos = 0;
        // The seed is derived from the start time, so each session gets its own value.
        visualSeed = startedAtNanos ^ 0x48A5_C31D_9B7EL;
        message = "";
        chunksReported = false;
        chunkPercent = 0;
        generatorStatus = "";
        generatorStage = 0;
        generatorStages = 0;
        generatorStageName = "";
        stagesSeen = false;
        // Only new worlds arm the experiment. finish() disarms it in every mode.
        if (how == Mode.NEW_WORLD) {
            InitialStartRegionExperiment.arm();
        }
    }

    public static boolean isActive() {
        return active;
    }

    public static Stage stage() {
        return stage;
    }

    public static Mode mode() {
        return mode;
    }

    /** True when an existing world is being rejoined. */
    public static boolean isRejoin() {
        return mode == Mode.REJOIN;
    }

    public static long visualSeed() {
        return visualSeed;
    }

    public static boolean isWorldReady() {
        return worldReady;
    }

    /** Skipping is offered only while the spawn is not being, or has not been, applied. */
    public static boolean canSkip() {
        Stage current = stage;
        return active && current != Stage.APPLYING && current != Stage.APPLIED;
    }

    public static void reportChunkProgress(int percent) {
        if (!active) {
            return;
        }
        int clamped = Math.max(0, Math.min(100, percent));
        // Keep the highest value seen so the meter never moves backwards.
        if (!chunksReported || clamped > chunkPercent) {
            chunkPercent = clamped;
            chunksReported = true;
        }
    }

    /** Whether chunk progress has been reported at least once. */
    public static boolean hasRealProgress() {
        return active && chunksReported;
    }

    /**
     * Stores the generator's latest status and picks up "stage i/n: name" lines from it.
     */
    public static void reportGeneratorStatus(Optional<String> status) {
        if (!active || status.isEmpty()) {
            return;
        }
        String line = status.get();
        // A repeated status line is not parsed again.
        if (line.equals(generatorStatus)) {
            return;
        }
        generatorStatus = line;
        Matcher stageMatch = STAGE.matcher(line);
        if (!stageMatch.find()) {
            return;
        }
        int index = Integer.parseInt(stageMatch.group(1));
        int total = Integer.parseInt(stageMatch.group(2));
        // Stage 0 and a lower index than the one already reached are dropped. An equal index is
        // accepted.
        if (total <= 0 || index <= 0 || index < generatorStage) {
            return;
        }
        // A stage total that disagrees with the one already seen is ignored.
        if (stagesSeen && total != generatorStages) {
            return;
        }
        // An index above the total is held at the total.
        generatorStage = Math.min(index, total);
        generatorStages = total;
        generatorStageName = stageMatch.group(3).trim();
        stagesSeen = true;
    }

    /** The current generation stage counter, while stages are reported and no chunk progress is. */
    public static String stageText() {
        // The counter disappears as soon as any spawn chunk progress is above 0.
        return stagesSeen && chunkPercent == 0 ? "Stage " + generatorStage + " of " + generatorStages : "";
    }

    /**
     * The progress shown on the bar: generator stages fill the first share and chunk progress the
     * rest; before anything is reported it creeps up on the clock alone.
     */
    public static float visualProgress() {
        if (!active) {
            return 0.0F;
        }
        if (worldReady) {
            return 1.0F;
        }
        float value;
        if (chunksReported && chunkPercent > 0) {
            float chunks = chunkPercent / 100.0F;
            // For example, with stages seen and 50% of chunks done, the bar shows 0.6 + 0.4 * 0.5
            // = 0.8.
            value = stagesSeen ? GENERATOR_SHARE + (1.0F - GENERATOR_SHARE) * chunks : chunks;
        } else if (stagesSeen) {
            // Halfway through the stage last reached.
            value = GENERATOR_SHARE * (generatorStage - 0.5F) / generatorStages;
        } else if (chunksReported) {
            // Reported, but no spawn chunk has finished yet.
            value = 0.0F;
        } else {
            float elapsed = (float) (System.nanoTime() - startedAtNanos) / WorldLoaderConfig.minimumGenerationNanos();
            value = Math.min(elapsed, SPIN_UP_CEILING);
        }
        // Capping at 0.99 means only worldReady fills the bar.
        return Math.min(Math.max(value, 0.0F), 0.99F);
    }

    /**
     * The animation's position within a map animation with the given number of frames: one frame
     * per known generator stage, otherwise proportional to the visual progress.
     */
    public static float framePosition(int frames) {
        if (!active) {
            return 0.0F;
        }
        if (stagesSeen) {
            int frame = stageFrame(generatorStageName);
            // An unknown stage still walks the map proportionally rather than freezing.
            if (frame <= 0) {
                // For example stage 3 of 10 with 9 frames gives ceil(3 * 8 / 10) = ceil(2.4) = 3.
                frame = (int) Math.ceil((double) (generatorStage * (frames - 1)) / generatorStages);
            }
            // Stage mode always yields a whole frame from 1 to frames. A known name above frames
            // is cut down to frames.
            return Math.min(frames, Math.max(1, frame));
        }
        // Hold the final frame once the world is ready.
        if (worldReady) {
            return frames;
        }
        // No progress source yet: hold the first frame rather than speculate.
        if (!chunksReported) {
            return 0.0F;
        }
        // visualProgress stays at or below 0.99 here, so the position stays below the last frame.
        return visualProgress() * frames;
    }

    /** The frame matching each known stage name; 0 for unknown stages. */
    private static int stageFrame(String name) {
        // Locale.ROOT keeps the match independent of the default locale.
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "continents" -> 1;
            case "elevation" -> 2;
            case "hydrology" -> 3;
            case "lake levels" -> 4;
            case "climate" -> 5;
            case "biomes" -> 6;
            case "caves" -> 7;
            case "settlements" -> 8;
            default -> 0;
        };
    }

    public static String phaseText() {
        if (mode == Mode.REJOIN) {
            // Either the generator's own stage or a plain world load.
            return worldReady
                    ? "World loaded"
                    : generatorPhase().orElse("Loading the world...");
        }
        if (worldReady) {
            return "World generated";
        }
        // Before any spawn chunk is done, the generator's own phase is shown if it has one.
        if (chunkPercent == 0) {
            Optional<String> generator = generatorPhase();
            if (generator.isPresent()) {
                return generator.get();
            }
        }
        if (!chunksReported) {
            return "Preparing world data...";
        }
        if (stagesSeen) {
            return "Generating the spawn area...";
        }
        // Without reported stages, the caption follows the progress.
        float progress = visualProgress();
        if (progress < 0.18F) {
            return "Forming continents...";
        }
        if (progress < 0.38F) {
            return "Raising mountains...";
        }
        if (progress < 0.58F) {
            return "Carving shorelines...";
        }
        if (progress < 0.78F) {
            return "Painting regions...";
        }
        return "Preparing spawn area...";
    }

    /** Marks the world of the active session as ready. */
    public static void signalWorldReady() {
        if (active) {
            worldReady = true;
        }
    }

    /** The generator's current phase; absent without a status or once it is ready/failed. */
    private static Optional<String> generatorPhase() {
        String line = generatorStatus;
        if (line.isEmpty()) {
            return Optional.empty();
        }
        String lower = line.toLowerCase(Locale.ROOT);
        // Ready and failed statuses are still stored, but they are never shown as a phase.
        if (lower.startsWith("ready") || lower.startsWith("failed")) {
            return Optional.empty();
        }
        // Known stage names mapped to user facing words.
        if (stagesSeen && lower.contains("stage ")) {
            return Optional.of(stageLabel(generatorStageName));
        }
        // Any other status is shown as it is.
        return Optional.of(Character.toUpperCase(line.charAt(0)) + line.substring(1) + "...");
    }

    private static String stageLabel(String name) {
        return switch (name.toLowerCase(Locale.ROOT)) {
            case "continents" -> "Forming continents...";
            case "elevation" -> "Raising mountains...";
            case "hydrology" -> "Carving rivers...";
            case "lake levels" -> "Settling the lakes...";
            case "climate" -> "Setting the climate...";
            case "biomes" -> "Painting biomes...";
            case "caves" -> "Hollowing out caves...";
            case "settlements" -> "Founding settlements...";
            default -> name.isEmpty() ? "Working..." : Character.toUpperCase(name.charAt(0)) + name.substring(1) + "...";
        };
    }

    private static boolean hasRunForMinimumTime() {
        return System.nanoTime() - startedAtNanos >= WorldLoaderConfig.minimumGenerationNanos();
    }

    /** Moves on to requesting the preview once the world is ready and the minimum time has passed. */
    public static synchronized boolean beginPreviewRequest() {
        // This returns true at most once per session, because the stage leaves GENERATING.
        if (active && stage == Stage.GENERATING && worldReady && hasRunForMinimumTime()) {
            stage = Stage.REQUESTING_PREVIEW;
            requestStartedAtNanos = System.nanoTime();
            return true;
        }
        return false;
    }

    public static synchronized void previewReceived() {
        if (active && stage == Stage.REQUESTING_PREVIEW) {
            stage = Stage.TRANSITIONING;
            // A zero start time means no preview clock is running.
            requestStartedAtNanos = 0;
        }
    }

    /** Ends the transition: a rejoin goes to confirmation, a new world to spawn selection. */
    public static synchronized void finishPreviewTransition() {
        if (active && stage == Stage.TRANSITIONING) {
            stage = mode == Mode.REJOIN ? Stage.CONFIRMING : Stage.SELECTING;
        }
    }

    /**
     * The preview could not be produced: a rejoin still goes on to confirmation, while a new
     * world is treated as a failed spawn.
     */
    public static synchronized void previewUnavailable(String reason) {
        if (!active) {
            return;
        }
        if (mode == Mode.REJOIN) {
            requestStartedAtNanos = 0;
            message = reason != null && !reason.isBlank() ? reason : "The terrain preview is unavailable";
            stage = Stage.CONFIRMING;
        } else {
            // A new world lands in ERROR, from which beginApply can retry.
            spawnFailed(reason);
        }
    }

    public static boolean hasPreviewTimedOut() {
        return stage == Stage.REQUESTING_PREVIEW
                && requestStartedAtNanos > 0
                && System.nanoTime() - requestStartedAtNanos >= WorldLoaderConfig.previewTimeoutNanos();
    }

    /**
     * Enters the apply stage from selection or after an error and starts its timeout clock.
     */
    public static synchronized boolean beginApply() {
        // ERROR is accepted here so a failed spawn can be applied again.
        if (active && (stage == Stage.SELECTING || stage == Stage.ERROR)) {
            stage = Stage.APPLYING;
            applyStartedAtNanos = System.nanoTime();
            message = "Setting world spawn...";
            return true;
        }
        return false;
    }

    public static boolean hasApplyTimedOut() {
        return stage == Stage.APPLYING
                && applyStartedAtNanos > 0
                && System.nanoTime() - applyStartedAtNanos >= WorldLoaderConfig.applyTimeoutNanos();
    }

    public static synchronized void spawnApplied(int x, int y, int z) {
        if (!active) {
            return;
        }
        applyStartedAtNanos = 0;
        message = "World spawn set to " + x + ", " + y + ", " + z;
        stage = Stage.APPLIED;
    }

    public static synchronized void spawnFailed(String reason) {
        if (!active) {
            return;
        }
        applyStartedAtNanos = 0;
        message = reason != null && !reason.isBlank() ? reason : "Could not set world spawn";
        stage = Stage.ERROR;
    }

    public static String message() {
        return message;
    }

    public static synchronized void finish() {
        // Chunk and generator fields are kept until the next start() resets them. visualProgress
        // and framePosition return 0 while inactive.
        InitialStartRegionExperiment.disarm();
        active = false;
        worldReady = false;
        stage = Stage.IDLE;
        mode = Mode.NEW_WORLD;
        requestStartedAtNanos = 0;
        applyStartedAtNanos = 0;
        message = "";
    }

    /** Same reset as {@link #finish()}. */
    public static synchronized void abort() {
        finish();
    }
}
