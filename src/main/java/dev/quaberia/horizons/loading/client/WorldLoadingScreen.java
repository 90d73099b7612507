/*
 * Runs a full-screen loading overlay that shows a textured cube of a world map while the world
 * generates, then lets the player turn, zoom and click the cube to pick a spawn cell. Each update
 * reads the shared LoadingSession stage and moves it on: it requests the real terrain preview,
 * blends it in over PREVIEW_TRANSITION_TICKS updates, sends the chosen cell through
 * SpawnSelectionNetworking, and closes once the spawn is applied, skipped or entered. Each render
 * draws the backdrop, uploads the map pixels to a GPU texture when their revision changes,
 * projects the cube, culls and depth-sorts its faces, and draws them with silhouette edges and the
 * marker. The visibleFaces list built during rendering is reused by click selection, so a click
 * resolves against the last drawn frame.
 */
package dev.quaberia.horizons.loading.client;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.quaberia.horizons.loading.BackdropPreset;
import dev.quaberia.horizons.loading.WorldLoaderConfig;
import dev.quaberia.horizons.loading.client.compat.TipsCompatibility;
import dev.quaberia.horizons.loading.compat.GenerationStatus;
import dev.quaberia.horizons.loading.network.SpawnSelectionNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2561;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3953;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.lwjgl.glfw.GLFW;

/**
 * The loading overlay interface.
 */
public final class WorldLoadingScreen extends class_437 {
    /**
     * Opaque black fill drawn over the whole screen before the backdrop.
     */
    private static final int SPACE = 0xFF000000;
    private static final int EDGE = 0xFF12356B;
    private static final int MARKER = 0xFFFFD84A;
    /**
     * Starting tilt in radians; tilt() keeps later values within plus or minus MAX_TILT.
     */
    private static final float TILT_X = 0.45F;
    private static final float MAX_TILT = 1.45F;
    /**
     * Idle spin rate used by animatedAngle: after 10 seconds the angle has grown from 0.8 to 1.6
     * radians.
     */
    private static final float ROTATION_RADIANS_PER_SECOND = 0.08F;
    /**
     * Minimum gap between fake-map redraws in refreshFakeMap, 75 ms.
     */
    private static final long FAKE_MAP_REFRESH_NANOS = 75_000_000L;
    /**
     * Seconds per fake frame: refreshFakeMap lets framePosition advance one frame every 0.6 s, so
     * a 0.3 s gap allows half a frame.
     */
    private static final float FRAME_STEP_SECONDS = 0.60F;
    /**
     * Upload throttle of 100 ms, so at most ten texture uploads per second.
     */
    private static final long MAP_UPLOAD_MIN_NANOS = 100_000_000L;
    /**
     * A fake-map redraw waits until framePosition differs from the shown position by at least this
     * fraction of a frame.
     */
    private static final float FAKE_MAP_FRAME_DELTA = 0.01F;
    /**
     * Update count over which the real preview blends in; after 15 updates the blend is 0.5.
     */
    private static final int PREVIEW_TRANSITION_TICKS = 30;
    /**
     * Updates for which the APPLIED stage stays on screen before the overlay finishes and closes.
     */
    private static final int APPLIED_HOLD_TICKS = 24;
    /**
     * Each face is split into an 8 by 8 grid, 64 quads and 256 vertices per face, so texture
     * coordinates follow the bilinear position mapping closely instead of being stretched over one
     * quad.
     */
    private static final int FACE_SUBDIVISIONS = 8;
    /** Face-polygon bleed, in projected pixels, that seals the seams between faces. */
    private static final float FACE_BLEED = 1.0F;

    /**
     * Holds the map pixels and revision counter that uploadMapIfChanged copies to the texture,
     * along with the fake and real preview data.
     */
    private final SimulatedWorldMap worldMap;
    /**
     * Time origin for the idle spin, the backdrop clock and the fallback backdrop seed.
     */
    private final long screenStartedNanos = System.nanoTime();
    /**
     * Faces found visible in the last renderCube call, sorted by depth; reused by selectAt and
     * renderSelectionMarker.
     */
    private final List<RenderedFace> visibleFaces = new ArrayList<>();

    /**
     * Created lazily by ensureBackdrop; closed and cleared in method_25432.
     */
    private Backdrop backdrop;
    private class_4185 confirmButton;
    /**
     * Created by ensureMapTexture once a client exists; cleared together with mapTextureId in
     * method_25432.
     */
    private class_1043 mapTexture;
    private class_2960 mapTextureId;
    /** Map revision currently shown by the texture; -1 forces the next upload. */
    private int uploadedRevision = -1;
    /**
     * Time of the last upload, compared against MAP_UPLOAD_MIN_NANOS.
     */
    private long lastMapUploadNanos;
    private long lastFakeMapRefreshNanos = screenStartedNanos;
    /**
     * Fake animation position in frames; it only moves forward, capped by the session's target and
     * by the time-based step.
     */
    private float framePosition;
    private long lastFrameStepNanos = screenStartedNanos;
    /**
     * Counts updates spent in TRANSITIONING; reset to zero when a real preview is accepted.
     */
    private int transitionTicks;
    private int appliedTicks;
    /**
     * Cube yaw in radians used outside GENERATING; it starts at the same 0.8 as animatedAngle and
     * is synced to the idle spin when the preview request begins, so the cube does not jump.
     */
    private float selectionAngle = 0.8F;
    private float selectionTilt = TILT_X;
    /**
     * Displayed zoom, eased toward targetZoom by 12% of the gap each update; the wheel handler
     * keeps targetZoom within 0.58 to 3.25.
     */
    private float zoom = 1.0F;
    private float targetZoom = 1.0F;
    /**
     * Makes markPlayerPosition run only once, on the first CONFIRMING update.
     */
    private boolean confirmingPrepared;
    /**
     * Block-space origin and side length of the accepted real preview; a previewSizeBlocks of zero
     * makes markPlayerPosition skip the marker.
     */
    private int previewMinX;
    private int previewMinZ;
    private int previewSizeBlocks;
    /**
     * Chosen preview sample, -1 when none; confirmSelection sends it, and updateButton enables the
     * button once it is set.
     */
    private int selectedSampleX = -1;
    private int selectedSampleZ = -1;
    /**
     * Grid cell where the marker is drawn, -1 to hide it.
     */
    private int markerGridX = -1;
    private int markerGridZ = -1;
    /**
     * Drag state: the start point separates a click from a drag, the last point gives per-event
     * deltas, and accumulatedDrag sums the path length.
     */
    private boolean dragging;
    private double dragStartX;
    private double dragStartY;
    private double lastDragX;
    private double lastDragY;
    private double accumulatedDrag;
    /**
     * Set by Esc; the next update finishes the session if it is active and closes the overlay.
     */
    private boolean skipping;
    /**
     * Detail line for SELECTING and CONFIRMING, written by the selection, transition and
     * player-marker code.
     */
    private String localMessage = "";
    /** Reusable native-format staging buffer for the texture upload. */
    private int[] nativePixels;

    /**
     * Builds the fake map from the loaded stage frames and chooses the title by whether this is a
     * rejoin.
     */
    public WorldLoadingScreen() {
        super(class_2561.method_43470(LoadingSession.isRejoin() ? "Loading World" : "Generating World"));
        this.worldMap = new SimulatedWorldMap(StageFrames.load());
        TipsCompatibility.registerIfPresent();
    }

    /**
     * Builds the confirm button 48 px above the bottom, centred with the selection hints; it
     * enters the world in CONFIRMING and sends the selection otherwise. updateButton runs at once
     * so the button starts in the right state for the current stage, then the backdrop is created
     * if needed and laid out for the current size.
     */
    @Override
    protected void method_25426() {
        int buttonCenterX = selectionControlsCenterX();
        String label = LoadingSession.isRejoin() ? "Enter world" : "Set world spawn";
        this.confirmButton = class_4185.method_46430(class_2561.method_43470(label), button -> {
            if (LoadingSession.stage() == LoadingSession.Stage.CONFIRMING) {
                enterWorld();
            } else {
                confirmSelection();
            }
        }).method_46434(buttonCenterX - 75, this.field_22790 - 48, 150, 20).method_46431();
        method_37063(this.confirmButton);
        updateButton();
        ensureBackdrop();
        this.backdrop.layout(this.field_22789, this.field_22790);
    }

    /**
     * Creates the backdrop once, seeded from the session's visual seed or, when that is zero, from
     * the screen start time. SKIES is used only when SkiesBackdrop is available; any other preset
     * gives the starfield.
     */
    private void ensureBackdrop() {
        if (this.backdrop != null) {
            return;
        }
        long seed = LoadingSession.visualSeed();
        long backdropSeed = seed != 0L ? seed : this.screenStartedNanos;
        BackdropPreset preset = WorldLoaderConfig.backdrop();
        if (preset == BackdropPreset.SKIES && !SkiesBackdrop.isAvailable()) {
            preset = BackdropPreset.DEFAULT;
        }
        this.backdrop = preset == BackdropPreset.SKIES
                ? new SkiesBackdrop(backdropSeed)
                : new StarfieldBackdrop(backdropSeed);
    }

    /**
     * Advances the session one step per call, according to its stage. Skipping or an inactive
     * session ends the overlay first; otherwise the zoom eases and the branch for the current
     * stage runs, most of them refreshing the button afterward because the stage may have changed.
     */
    @Override
    public void method_25393() {
        if (this.skipping || !LoadingSession.isActive()) {
            if (LoadingSession.isActive()) {
                LoadingSession.finish();
            }
            closeOverlay();
            return;
        }

        // Exponential ease: from zoom 1.0 toward a target of 2.0, the first step gives 1.12.
        this.zoom += (this.targetZoom - this.zoom) * 0.12F;
        LoadingSession.Stage stage = LoadingSession.stage();
        if (stage == LoadingSession.Stage.GENERATING) {
            // When the session does not begin a preview request, the stage stays GENERATING and
            // this update ends here. Otherwise the fake map is brought up to the session's frame
            // and the cube angle is frozen at the idle spin before the real preview is requested.
            if (!LoadingSession.beginPreviewRequest()) {
                return;
            }
            // The fake animation never moves backward.
            this.framePosition = Math.max(this.framePosition,
                    LoadingSession.framePosition(this.worldMap.frameCount()));
            this.worldMap.showPosition(this.framePosition);
            this.selectionAngle = animatedAngle();
            SpawnSelectionNetworking.requestTerrainPreview();
            updateButton();
        } else if (stage == LoadingSession.Stage.REQUESTING_PREVIEW) {
            if (LoadingSession.hasPreviewTimedOut()) {
                LoadingSession.previewUnavailable("The real terrain preview timed out");
                updateButton();
            }
        } else if (stage == LoadingSession.Stage.TRANSITIONING) {
            this.transitionTicks++;
            // The blend grows linearly with the tick count; the final step forces exactly 1 before
            // the session is told the transition is done.
            this.worldMap.updateRealBlend(this.transitionTicks / (float) PREVIEW_TRANSITION_TICKS);
            if (this.transitionTicks >= PREVIEW_TRANSITION_TICKS) {
                this.worldMap.updateRealBlend(1.0F);
                LoadingSession.finishPreviewTransition();
                // finishPreviewTransition may leave a stage other than SELECTING, so the hint is
                // set only when selection is now possible.
                if (LoadingSession.stage() == LoadingSession.Stage.SELECTING) {
                    this.localMessage = "Select a visible location on the real vanilla terrain";
                }
                updateButton();
            }
        } else if (stage == LoadingSession.Stage.APPLYING) {
            if (LoadingSession.hasApplyTimedOut()) {
                LoadingSession.spawnFailed("The server timed out while preparing that spawn - try another location");
                updateButton();
            }
        } else if (stage == LoadingSession.Stage.APPLIED) {
            // Holds the APPLIED message for APPLIED_HOLD_TICKS updates before closing.
            this.appliedTicks++;
            if (this.appliedTicks >= APPLIED_HOLD_TICKS) {
                LoadingSession.finish();
                closeOverlay();
            }
        } else if (stage == LoadingSession.Stage.CONFIRMING) {
            // Marks the player once, on entering CONFIRMING; markPlayerPosition also clears any
            // earlier selection.
            if (!this.confirmingPrepared) {
                this.confirmingPrepared = true;
                markPlayerPosition();
            }
            updateButton();
        } else if (stage == LoadingSession.Stage.ERROR) {
            updateButton();
        }
    }

    /**
     * Removes this screen only when both the client and its field_1687 are present.
     */
    private void closeOverlay() {
        if (this.field_22787 != null && this.field_22787.field_1687 != null) {
            this.field_22787.method_1507(null);
        }
    }

    /**
     * Receives the real terrain preview and its block extent. It is ignored unless a preview is
     * being requested, so late or duplicate replies have no effect. Otherwise the map installs it,
     * the extent is kept for markPlayerPosition, and the transition counter restarts before the
     * session moves on.
     */
    public void acceptRealPreview(int resolution, int[] colors, boolean[] land,
                                  int minX, int minZ, int sizeBlocks) {
        if (LoadingSession.stage() != LoadingSession.Stage.REQUESTING_PREVIEW) {
            return;
        }
        this.worldMap.installRealPreview(resolution, colors, land);
        this.previewMinX = minX;
        this.previewMinZ = minZ;
        this.previewSizeBlocks = sizeBlocks;
        this.transitionTicks = 0;
        LoadingSession.previewReceived();
    }

    /**
     * Draw order matters: the progress and fake-map updates come first so the upload sees this
     * frame's pixels, the black fill and backdrop go behind the cube, and the status text and
     * button go on top. The button is drawn here explicitly, and only while it is visible.
     */
    @Override
    public void method_25394(class_332 graphics, int mouseX, int mouseY, float partialTick) {
        reportRealProgress();
        refreshFakeMap();
        ensureMapTexture();
        uploadMapIfChanged();
        graphics.method_25294(0, 0, this.field_22789, this.field_22790, SPACE);
        ensureBackdrop();
        // The backdrop clock counts 50 ms steps since the screen opened, so one second gives 20.
        backdrop.render(graphics, this.field_22789, this.field_22790,
                (System.nanoTime() - this.screenStartedNanos) / 50_000_000L);

        // The cube half-size is 18% of the smaller screen side times zoom, never below 46 px; an
        // 854 by 480 screen at zoom 1 gives 86.
        int halfSize = Math.max(46, (int) (Math.min(this.field_22789, this.field_22790) * 0.18F * this.zoom));
        int centerX = this.field_22789 / 2;
        int centerY = this.field_22790 / 2 - 4;
        // While generating, the cube spins on its own; in later stages it uses the
        // player-controlled angle.
        float angle = LoadingSession.stage() == LoadingSession.Stage.GENERATING
                ? animatedAngle() : this.selectionAngle;
        renderCube(graphics, centerX, centerY, halfSize, angle, this.selectionTilt);
        renderStatus(graphics, centerX);
        if (this.confirmButton != null && this.confirmButton.field_22764) {
            this.confirmButton.method_25394(graphics, mouseX, mouseY, partialTick);
        }
    }

    private void ensureMapTexture() {
        // Creates and registers the atlas-sized dynamic texture on first use; nothing happens
        // before a client exists.
        if (this.mapTexture != null || this.field_22787 == null) {
            return;
        }
        this.mapTexture = new class_1043(CubeProjection.ATLAS_WIDTH, CubeProjection.ATLAS_HEIGHT, false);
        this.mapTextureId = this.field_22787.method_1531()
                .method_4617("golden_hogs_world_loader/world_map", this.mapTexture);
        this.uploadedRevision = -1; // Force the first upload once the GPU texture exists.
        // Build the projection lookup ahead of the first upload.
        CubeProjection.lookup();
    }

    /**
     * Copies the map pixels to the GPU texture, throttled to at most one
     * upload per MAP_UPLOAD_MIN_NANOS.
     */
    private void uploadMapIfChanged() {
        // There are three gates: no texture yet, an unchanged revision, or an upload within the
        // last 100 ms. A skipped change is retried by a later render because uploadedRevision
        // stays behind.
        if (this.mapTexture == null) {
            return;
        }
        int revision = this.worldMap.revision();
        if (revision == this.uploadedRevision) {
            return;
        }
        long now = System.nanoTime();
        if (now - this.lastMapUploadNanos < MAP_UPLOAD_MIN_NANOS) {
            return;
        }
        class_1011 image = this.mapTexture.method_4525();
        if (image == null) {
            return; // Texture already closed.
        }
        // The staging buffer is reused and reallocated only when the pixel count changes.
        int[] pixels = this.worldMap.pixels();
        if (this.nativePixels == null || this.nativePixels.length != pixels.length) {
            this.nativePixels = new int[pixels.length];
        }
        // ARGB to the ABGR layout the native image expects.
        for (int i = 0; i < pixels.length; i++) {
            this.nativePixels[i] = argbToNativeAbgr(pixels[i]);
        }
        // For each atlas texel in row-major order, the lookup gives the index of the map pixel to
        // copy, which rearranges the flat map into the face layout.
        int[] lookup = CubeProjection.lookup();
        for (int y = 0; y < CubeProjection.ATLAS_HEIGHT; y++) {
            int row = y * CubeProjection.ATLAS_WIDTH;
            for (int x = 0; x < CubeProjection.ATLAS_WIDTH; x++) {
                image.method_4305(x, y, this.nativePixels[lookup[row + x]]);
            }
        }
        // Pushes the rewritten image to the GPU; the revision and time are recorded only after a
        // full upload.
        this.mapTexture.method_4524();
        this.uploadedRevision = revision;
        this.lastMapUploadNanos = now;
    }

    private static int argbToNativeAbgr(int argb) {
        // Swaps the red and blue bytes and keeps alpha and green; for example, 0xFF112233 becomes
        // 0xFF332211.
        return (argb & 0xFF00FF00) | ((argb & 0xFF) << 16) | ((argb >>> 16) & 0xFF);
    }

    /**
     * Releases the registered texture and closes the backdrop; uploadedRevision returns to -1 so a
     * recreated texture is filled on its next upload.
     */
    @Override
    public void method_25432() {
        if (this.field_22787 != null && this.mapTextureId != null) {
            this.field_22787.method_1531().method_4615(this.mapTextureId);
        }
        this.mapTextureId = null;
        this.mapTexture = null;
        this.uploadedRevision = -1;
        if (this.backdrop != null) {
            this.backdrop.close();
            this.backdrop = null;
        }
        super.method_25432();
    }

    /** Pulls real chunk progress and the true generator state for the fake stage. */
    private void reportRealProgress() {
        // Only the GENERATING stage feeds progress; the client falls back to the global instance
        // when this screen has none yet.
        if (LoadingSession.stage() != LoadingSession.Stage.GENERATING) {
            return;
        }
        class_310 client = this.field_22787 != null
                ? this.field_22787
                : class_310.method_1551();
        if (client == null) {
            return;
        }
        // Chunk progress is reported only when a listener exists; the generator status is reported
        // on every GENERATING frame.
        class_3953 listener = client.method_35703();
        if (listener != null) {
            LoadingSession.reportChunkProgress(listener.method_17679());
        }
        LoadingSession.reportGeneratorStatus(GenerationStatus.ofOverworld(client.method_1576()));
    }

    private void refreshFakeMap() {
        long now = System.nanoTime();
        // Elapsed time is measured on every call, even outside GENERATING, so a return to
        // GENERATING does not produce a large catch-up step.
        float step = ((now - this.lastFrameStepNanos) / 1_000_000_000.0F) / FRAME_STEP_SECONDS;
        this.lastFrameStepNanos = now;
        if (LoadingSession.stage() != LoadingSession.Stage.GENERATING) {
            return;
        }
        float target = Math.max(this.framePosition,
                LoadingSession.framePosition(this.worldMap.frameCount()));
        // The position grows by at most the time-based step and never passes the target; a target
        // of 5 from position 3 with a step of 0.5 yields 3.5.
        this.framePosition = Math.min(target, this.framePosition + step);
        boolean refreshDue = now - this.lastFakeMapRefreshNanos >= FAKE_MAP_REFRESH_NANOS;
        // The map is redrawn only after 75 ms have passed and the position has moved at least 0.01
        // frames, which keeps redraws, and so texture uploads, infrequent.
        if (refreshDue && Math.abs(this.framePosition - this.worldMap.shownPosition()) >= FAKE_MAP_FRAME_DELTA) {
            this.worldMap.showPosition(this.framePosition);
            this.lastFakeMapRefreshNanos = now;
        }
    }

    /**
     * Picks a title and detail line for each stage and draws them at y 18 and 31, then the skip
     * footer and control hints near the bottom.
     */
    private void renderStatus(class_332 graphics, int centerX) {
        LoadingSession.Stage stage = LoadingSession.stage();
        String title;
        String detail = "";
        if (stage == LoadingSession.Stage.GENERATING) {
            title = LoadingSession.phaseText();
            String stageText = LoadingSession.stageText();
            // Stage text wins; otherwise a percentage appears only once real progress exists or
            // the world is ready, so a visual progress of 0.427 shows 43%.
            detail = !stageText.isEmpty() ? stageText
                    : LoadingSession.hasRealProgress() || LoadingSession.isWorldReady()
                            ? Math.round(LoadingSession.visualProgress() * 100.0F) + "%"
                            : "";
        } else if (stage == LoadingSession.Stage.REQUESTING_PREVIEW) {
            title = LoadingSession.isRejoin() ? "Reading the terrain..." : "Reading generated terrain...";
            detail = LoadingSession.isRejoin() ? "Preparing the map" : "Preparing the real spawn map";
        } else if (stage == LoadingSession.Stage.TRANSITIONING) {
            title = LoadingSession.isRejoin() ? "World loaded" : "World generated";
            detail = "Revealing real vanilla terrain...";
        } else if (stage == LoadingSession.Stage.SELECTING) {
            title = "Choose the worldspawn";
            detail = this.localMessage;
        } else if (stage == LoadingSession.Stage.CONFIRMING) {
            title = "Welcome back";
            detail = this.localMessage;
        } else if (stage == LoadingSession.Stage.APPLYING) {
            title = "Finding a safe vanilla worldspawn...";
            detail = "Resolving the simulated marker against nearby real terrain";
        } else if (stage == LoadingSession.Stage.APPLIED) {
            title = "Worldspawn set";
            detail = LoadingSession.message();
        } else if (stage == LoadingSession.Stage.ERROR) {
            title = "Choose another worldspawn";
            detail = LoadingSession.message();
        } else {
            title = "Generating world...";
        }
        graphics.method_25300(this.field_22793, title, centerX, 18, 0xFFFFFFFF);
        if (!detail.isEmpty()) {
            graphics.method_25300(this.field_22793, detail, centerX, 31, 0xFFE6EEF8);
        }
        // The skip footer is centred by footerCenterX, which moves it into the right part of the
        // screen while the tips compatibility layer is active.
        if (this.skipping) {
            String text = LoadingSession.isWorldReady()
                    ? "Skipping..." : "Skipping - waiting for the world to finish loading...";
            graphics.method_25300(this.field_22793, text, footerCenterX(text), this.field_22790 - 26, 0xFFFFD84A);
        } else if (canSkip()) {
            String text = LoadingSession.isRejoin()
                    ? (stage == LoadingSession.Stage.CONFIRMING
                            ? "Enter or Esc to continue" : "Esc to enter straight away")
                    : "Esc to skip and keep the vanilla worldspawn";
            graphics.method_25300(this.field_22793, text, footerCenterX(text), this.field_22790 - 26, 0xFF8FA3BA);
        }
        // Control hints appear only while the cube can be turned; with tips active they split over
        // two lines at the controls centre.
        if (canTurn()) {
            boolean selecting = canSelect();
            if (TipsCompatibility.isActive()) {
                int controlsCenterX = selectionControlsCenterX();
                graphics.method_25300(this.field_22793, "Drag/WASD to spin or tip - Wheel to zoom",
                        controlsCenterX, this.field_22790 - 76, 0xFFC4D5E8);
                if (selecting) {
                    graphics.method_25300(this.field_22793, "Click the world to select",
                            controlsCenterX, this.field_22790 - 64, 0xFFC4D5E8);
                }
            } else {
                graphics.method_25300(this.field_22793,
                        selecting
                                ? "Drag or WASD to spin and tip - Mouse wheel to zoom - Click to select"
                                : "Drag or WASD to spin and tip - Mouse wheel to zoom",
                        centerX, this.field_22790 - 64, 0xFFC4D5E8);
            }
        }
    }

    /**
     * Centre for the button and hints: the screen middle, or with tips active 70% of the width
     * kept at least 83 px from each side, so a 400 px screen gives 280.
     */
    private int selectionControlsCenterX() {
        if (!TipsCompatibility.isActive()) {
            return this.field_22789 / 2;
        }

        return clamp(Math.round(this.field_22789 * 0.70F), 83, this.field_22789 - 83);
    }

    /**
     * Centre for footer text: the screen middle, or with tips active 68% of the width, kept so the
     * text lies right of 35% of the width and inside the right edge. A 400 px screen and 120 px
     * text give bounds of 202 to 338 and a centre of 272; when the text is too wide for that span,
     * the middle is used.
     */
    private int footerCenterX(String text) {
        if (!TipsCompatibility.isActive()) {
            return this.field_22789 / 2;
        }

        int half = this.field_22793.method_1727(text) / 2 + 2;
        int leftBound = Math.round(this.field_22789 * 0.35F) + half;
        int rightBound = this.field_22789 - half;
        if (leftBound > rightBound) {
            return this.field_22789 / 2;
        }

        return clamp(Math.round(this.field_22789 * 0.68F), leftBound, rightBound);
    }

    /**
     * Idle yaw in radians, growing linearly with the time since the screen opened.
     */
    private float animatedAngle() {
        float elapsedSeconds = (System.nanoTime() - this.screenStartedNanos) / 1_000_000_000.0F;
        return 0.8F + elapsedSeconds * ROTATION_RADIANS_PER_SECOND;
    }

    /**
     * Projects the eight cube corners, keeps the faces whose screen winding faces the camera,
     * sorts them by average depth, then draws the textured faces, the silhouette edges and the
     * marker, in that order.
     */
    private void renderCube(class_332 graphics, int cx, int cy, int halfSize, float angle, float tilt) {
        float cosA = (float) Math.cos(angle);
        float sinA = (float) Math.sin(angle);
        float cosT = (float) Math.cos(tilt);
        float sinT = (float) Math.sin(tilt);

        // Corners 0 to 3 form the y = -1 square and 4 to 7 the y = +1 square, in the same order;
        // FACE_CORNERS indexes into this array.
        Vertex[] vertices = new Vertex[] {
                project(-1, -1, -1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(1, -1, -1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(1, -1, 1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(-1, -1, 1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(-1, 1, -1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(1, 1, -1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(1, 1, 1, cx, cy, halfSize, cosA, sinA, cosT, sinT),
                project(-1, 1, 1, cx, cy, halfSize, cosA, sinA, cosT, sinT)
        };

        // Per-face brightness, in the order of CubeProjection.FACE_CORNERS.
        float[] lights = {1.05F, 0.96F, 0.86F, 0.91F, 1.10F, 0.80F};
        // lights needs an entry for every face index below FACE_COUNT.
        Face[] faces = new Face[CubeProjection.FACE_COUNT];
        for (int index = 0; index < faces.length; index++) {
            int[] c = CubeProjection.FACE_CORNERS[index];
            faces[index] = new Face(index, c[0], c[1], c[2], c[3], lights[index]);
        }

        this.visibleFaces.clear();
        for (Face face : faces) {
            Vertex p0 = vertices[face.i0];
            Vertex p1 = vertices[face.i1];
            Vertex p2 = vertices[face.i2];
            // The 2D cross product of the first two edges gives the winding sign of the projected
            // face.
            float cross = (p1.x - p0.x) * (p2.y - p0.y) - (p1.y - p0.y) * (p2.x - p0.x);
            if (cross > 0) { // Screen Y points down; positive cross means visible from the camera.
                float depth = (vertices[face.i0].z + vertices[face.i1].z
                        + vertices[face.i2].z + vertices[face.i3].z) / 4.0F;
                this.visibleFaces.add(new RenderedFace(face, vertices[face.i0], vertices[face.i1],
                        vertices[face.i2], vertices[face.i3], depth));
            }
        }

        // Order faces by average depth before drawing textures, edges and the marker.
        this.visibleFaces.sort(Comparator.comparingDouble(rendered -> rendered.depth));

        drawFaceTextures(graphics);

        // An edge belongs to exactly one visible face when it sits on the silhouette.
        int[] edgeOwners = new int[64];
        for (RenderedFace rendered : this.visibleFaces) {
            Face face = rendered.face;
            edgeOwners[edgeKey(face.i0, face.i1)]++;
            edgeOwners[edgeKey(face.i1, face.i2)]++;
            edgeOwners[edgeKey(face.i2, face.i3)]++;
            edgeOwners[edgeKey(face.i3, face.i0)]++;
        }

        for (RenderedFace rendered : this.visibleFaces) {
            Face face = rendered.face;
            if (edgeOwners[edgeKey(face.i0, face.i1)] == 1) {
                drawEdge(graphics, rendered.p0, rendered.p1);
            }
            if (edgeOwners[edgeKey(face.i1, face.i2)] == 1) {
                drawEdge(graphics, rendered.p1, rendered.p2);
            }
            if (edgeOwners[edgeKey(face.i2, face.i3)] == 1) {
                drawEdge(graphics, rendered.p2, rendered.p3);
            }
            if (edgeOwners[edgeKey(face.i3, face.i0)] == 1) {
                drawEdge(graphics, rendered.p3, rendered.p0);
            }
        }

        renderSelectionMarker(graphics);
    }

    /**
     * Order-independent key for an edge: (5, 2) and (2, 5) both give 2 * 8 + 5 = 21.
     */
    private static int edgeKey(int a, int b) {
        return Math.min(a, b) * 8 + Math.max(a, b);
    }

    /**
     * Rotates the point about the vertical axis by the yaw, then about the horizontal axis by the
     * tilt, and scales it to the screen with Y flipped because screen Y grows downward. There is
     * no perspective; the depth term is returned for sorting only.
     */
    private Vertex project(float x, float y, float z, int cx, int cy, float scale,
                           float cosA, float sinA, float cosT, float sinT) {
        float rotatedX = x * cosA - z * sinA;
        float rotatedZ = x * sinA + z * cosA;
        float tiltedY = y * cosT - rotatedZ * sinT;
        float depth = y * sinT + rotatedZ * cosT;
        return new Vertex(rotatedX * scale + cx, -tiltedY * scale + cy, depth);
    }

    /**
     * Draws every visible face as a subdivided mesh sampling the world-map
     * texture.
     */
    private void drawFaceTextures(class_332 graphics) {
        // Nothing is drawn before the texture is registered or when no face is visible.
        if (this.mapTextureId == null || this.visibleFaces.isEmpty()) {
            return;
        }
        graphics.method_51452(); // Commit the flat-coloured geometry that sits behind.
        RenderSystem.setShader(class_757::method_34543);
        RenderSystem.setShaderTexture(0, this.mapTextureId);
        // Faces are drawn regardless of their vertex winding.
        RenderSystem.disableCull();
        // All faces go into one buffer with the current pose matrix and are drawn in a single call
        // in the sorted order, so later faces paint over earlier ones.
        Matrix4f matrix = graphics.method_51448().method_23760().method_23761();
        class_287 buffer = class_289.method_1348().method_1349();
        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1575);
        for (RenderedFace rendered : this.visibleFaces) {
            appendFace(buffer, matrix, rendered);
        }
        class_286.method_43433(buffer.method_1326());
        RenderSystem.enableCull();
    }

    private void appendFace(class_287 buffer, Matrix4f matrix, RenderedFace rendered) {
        Face face = rendered.face;
        // Light is mapped into 70% to 100% of full brightness before clamping: a light of 0.80
        // gives 240, and a light of 1.05 computes 259 and clamps to 255.
        int tint = clamp(Math.round((0.70F + 0.30F * face.light) * 255.0F), 0, 255);
        // Each cell emits four corners in (u0,v0), (u0,v1), (u1,v1), (u1,v0) order. Positions use
        // the bled quad so border cells overlap neighbouring faces, while texture coordinates stay
        // inside this face.
        for (int vIndex = 0; vIndex < FACE_SUBDIVISIONS; vIndex++) {
            float v0 = vIndex / (float) FACE_SUBDIVISIONS;
            float v1 = (vIndex + 1) / (float) FACE_SUBDIVISIONS;
            for (int uIndex = 0; uIndex < FACE_SUBDIVISIONS; uIndex++) {
                float u0 = uIndex / (float) FACE_SUBDIVISIONS;
                float u1 = (uIndex + 1) / (float) FACE_SUBDIVISIONS;
                appendVertex(buffer, matrix, rendered.atBled(u0, v0), textureU(face, u0), textureV(face, v0), tint);
                appendVertex(buffer, matrix, rendered.atBled(u0, v1), textureU(face, u0), textureV(face, v1), tint);
                appendVertex(buffer, matrix, rendered.atBled(u1, v1), textureU(face, u1), textureV(face, v1), tint);
                appendVertex(buffer, matrix, rendered.atBled(u1, v0), textureU(face, u1), textureV(face, v0), tint);
            }
        }
    }

    private static void appendVertex(class_287 buffer, Matrix4f matrix, Vertex point,
                                     float u, float v, int tint) {
        // Writes one vertex at z 0 with its texture coordinates and a grey tint at full alpha.
        buffer.method_22918(matrix, point.x, point.y, 0.0F)
                .method_22913(u, v)
                .method_1336(tint, tint, tint, 255)
                .method_1344();
    }

    /** Atlas U for face-local u, kept half a texel inside the face's slot. */
    private static float textureU(Face face, float u) {
        // Each face owns a FACE_SIZE-wide column of the atlas starting at index * FACE_SIZE; the
        // half-texel clamp stops sampling from the neighbouring face's column at u = 0 or 1.
        float texel = face.index * CubeProjection.FACE_SIZE + u * CubeProjection.FACE_SIZE;
        float clamped = Math.max(face.index * CubeProjection.FACE_SIZE + 0.5F, Math.min(
                (face.index + 1) * CubeProjection.FACE_SIZE - 0.5F, texel));
        return clamped / CubeProjection.ATLAS_WIDTH;
    }

    /** Atlas V for face-local v, kept half a texel inside the texture. */
    private static float textureV(Face face, float v) {
        // Every face spans the full atlas height, so v maps straight to rows with the same
        // half-texel margin.
        float clamped = Math.max(0.5F, Math.min(CubeProjection.ATLAS_HEIGHT - 0.5F, v * CubeProjection.ATLAS_HEIGHT));
        return clamped / CubeProjection.ATLAS_HEIGHT;
    }

    private void renderSelectionMarker(class_332 graphics) {
        // No marker is drawn while markerGridX is negative; faceOf returning null also hides it.
        if (this.markerGridX < 0) {
            return;
        }
        // where holds the face index followed by its face-local u and v.
        float[] where = CubeProjection.faceOf(this.markerGridX, this.markerGridZ);
        if (where == null) {
            return;
        }
        // The marker is drawn only on a visible face with the matching index, so it disappears
        // when that face turns away.
        for (RenderedFace rendered : this.visibleFaces) {
            if (rendered.face.index != (int) where[0]) {
                continue;
            }
            Vertex point = rendered.at(where[1], where[2]);
            int x = Math.round(point.x);
            int y = Math.round(point.y);
            // A dark 9 px plus sign is drawn first and a 7 px yellow plus on top, which leaves a
            // one-pixel dark outline around the yellow cross.
            graphics.method_25294(x - 4, y - 1, x + 5, y + 2, 0xFF111111);
            graphics.method_25294(x - 1, y - 4, x + 2, y + 5, 0xFF111111);
            graphics.method_25294(x - 3, y, x + 4, y + 1, MARKER);
            graphics.method_25294(x, y - 3, x + 1, y + 4, MARKER);
        }
    }

    /**
     * Draws a one-pixel line with integer error stepping between the rounded endpoints.
     */
    private void drawEdge(class_332 graphics, Vertex start, Vertex end) {
        int x0 = Math.round(start.x);
        int y0 = Math.round(start.y);
        int x1 = Math.round(end.x);
        int y1 = Math.round(end.y);
        int dx = Math.abs(x1 - x0);
        // dy is kept negative, so dx - dy is the Manhattan length; from (0,0) to (3,1) the loop
        // bound is 2 * 4 + 10 = 18.
        int dy = -Math.abs(y1 - y0);
        int stepX = x0 < x1 ? 1 : -1;
        int stepY = y0 < y1 ? 1 : -1;
        int error = dx + dy;
        // Safety bound on manhattan length plus corner cases.
        int safety = 2 * (dx - dy) + 10;
        for (int count = 0; count < safety; count++) {
            graphics.method_25294(x0, y0, x0 + 1, y0 + 1, EDGE);
            if (x0 == x1 && y0 == y1) {
                break;
            }
            // Each step moves one pixel in either x or y, never both, so the line is 4-connected.
            int twice = error * 2;
            if (twice >= dy) {
                error += dy;
                x0 += stepX;
            } else {
                error += dx;
                y0 += stepY;
            }
        }
    }

    /**
     * Turns a click into a preview sample on the first visible face that contains the point; the
     * last-drawn face sits on top, so it wins where faces overlap.
     */
    private void selectAt(double mouseX, double mouseY) {
        // Check faces from the last drawn to the first.
        for (int index = this.visibleFaces.size() - 1; index >= 0; index--) {
            RenderedFace rendered = this.visibleFaces.get(index);
            float[] uv = rendered.toUv((float) mouseX, (float) mouseY);
            if (uv == null) {
                continue;
            }
            // cell converts face-local u and v to a grid cell; cells are used directly as sample
            // coordinates, clamped to 0 through 511.
            int[] cell = CubeProjection.cell(rendered.face.index, uv[0], uv[1]);
            int gridX = cell[0];
            int gridZ = cell[1];
            // Grid cells map one to one onto preview samples.
            int cellsPerSample = 1;
            int sampleX = clamp(gridX / cellsPerSample, 0, 511);
            int sampleZ = clamp(gridZ / cellsPerSample, 0, 511);
            // A water sample only updates the message; an earlier valid selection and its marker
            // stay in place.
            if (!this.worldMap.isSampleLand(sampleX, sampleZ)) {
                this.localMessage = "That cell is water - pick land to spawn on";
                updateButton();
                return;
            }
            this.selectedSampleX = sampleX;
            this.selectedSampleZ = sampleZ;
            // With one cell per sample, cellsPerSample / 2 is zero, so the marker lands on the
            // sample's own cell.
            this.markerGridX = sampleX * cellsPerSample + cellsPerSample / 2;
            this.markerGridZ = sampleZ * cellsPerSample + cellsPerSample / 2;
            this.localMessage = "Selected map cell " + sampleX + ", " + sampleZ;
            updateButton();
            return;
        }
        // Reached when no visible face contains the point.
        this.localMessage = "Click a visible face of the world";
        updateButton();
    }

    /**
     * Sends the stored sample once the session accepts beginApply; a send that throws marks the
     * spawn as failed so the player can pick again.
     */
    private void confirmSelection() {
        if (this.selectedSampleX < 0 || this.selectedSampleZ < 0) {
            return;
        }
        if (LoadingSession.beginApply()) {
            try {
                SpawnSelectionNetworking.sendSpawnSelection(this.selectedSampleX, this.selectedSampleZ);
            } catch (RuntimeException exception) {
                LoadingSession.spawnFailed("Could not send the spawn request - try again");
            }
            updateButton();
        }
    }

    /**
     * Shows the button in SELECTING, ERROR and CONFIRMING. In CONFIRMING it is always enabled;
     * otherwise it is enabled only once a sample is selected.
     */
    private void updateButton() {
        if (this.confirmButton == null) {
            return;
        }
        LoadingSession.Stage stage = LoadingSession.stage();
        boolean confirming = stage == LoadingSession.Stage.CONFIRMING;
        this.confirmButton.field_22764 = confirming
                || stage == LoadingSession.Stage.SELECTING
                || stage == LoadingSession.Stage.ERROR;
        this.confirmButton.field_22763 = confirming || (this.selectedSampleX >= 0 && this.confirmButton.field_22764);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        // Presses consumed by the parent handler are passed through first and never start a drag;
        // a left press starts a possible drag only while the cube can be turned.
        if (super.method_25402(mouseX, mouseY, button)) {
            return true;
        }
        if (button != 0 || !canTurn()) {
            return false;
        }
        this.dragging = true;
        this.dragStartX = mouseX;
        this.dragStartY = mouseY;
        this.lastDragX = mouseX;
        this.lastDragY = mouseY;
        this.accumulatedDrag = 0;
        return true;
    }

    @Override
    public boolean method_25403(double mouseX, double mouseY, int button, double deltaX, double deltaY) {
        if (this.dragging && button == 0 && canTurn()) {
            double movement = mouseX - this.lastDragX;
            double tiltMovement = mouseY - this.lastDragY;
            // Horizontal movement turns the cube 0.012 radians per pixel, so 100 px gives 1.2;
            // vertical movement tilts it at the same rate, within the tilt limits.
            this.selectionAngle -= (float) (movement * 0.012);
            tilt((float) (tiltMovement * 0.012));
            this.accumulatedDrag += Math.abs(movement) + Math.abs(tiltMovement);
            this.lastDragX = mouseX;
            this.lastDragY = mouseY;
            return true;
        }
        return super.method_25403(mouseX, mouseY, button, deltaX, deltaY);
    }

    @Override
    public boolean method_25406(double mouseX, double mouseY, int button) {
        // Releasing ends the drag. It counts as a click only when both the path length and the
        // straight-line distance stayed under 5 px and selection is allowed.
        if (this.dragging && button == 0) {
            this.dragging = false;
            double directDistance = Math.hypot(mouseX - this.dragStartX, mouseY - this.dragStartY);
            if (this.accumulatedDrag < 5.0 && directDistance < 5.0 && canSelect()) {
                selectAt(mouseX, mouseY);
            }
            return true;
        }
        return super.method_25406(mouseX, mouseY, button);
    }

    @Override
    public boolean method_25401(double mouseX, double mouseY, double horizontalAmount, double verticalAmount) {
        if (!canTurn()) {
            return super.method_25401(mouseX, mouseY, horizontalAmount, verticalAmount);
        }
        // Each wheel step of 1 changes the target by 0.14, clamped to 0.58 through 3.25; the
        // displayed zoom then eases toward it.
        this.targetZoom = Math.max(0.58F, Math.min(3.25F, this.targetZoom + (float) verticalAmount * 0.14F));
        return true;
    }

    @Override
    public boolean method_25404(int keyCode, int scanCode, int modifiers) {
        // Esc is always consumed; when skipping is allowed it sets skipping, which the next update
        // acts on.
        if (keyCode == GLFW.GLFW_KEY_ESCAPE) {
            if (canSkip()) {
                this.skipping = true;
            }
            return true; // Esc does nothing when skipping is not allowed yet.
        }
        // A or left and D or right turn the cube by 0.14 radians, W or up and S or down tilt it,
        // and Enter acts like the button only while the button is enabled.
        if (canTurn()) {
            if (keyCode == GLFW.GLFW_KEY_A || keyCode == GLFW.GLFW_KEY_LEFT) {
                this.selectionAngle += 0.14F;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_D || keyCode == GLFW.GLFW_KEY_RIGHT) {
                this.selectionAngle -= 0.14F;
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_W || keyCode == GLFW.GLFW_KEY_UP) {
                tilt(-0.14F);
                return true;
            }
            if (keyCode == GLFW.GLFW_KEY_S || keyCode == GLFW.GLFW_KEY_DOWN) {
                tilt(0.14F);
                return true;
            }
            if ((keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)
                    && this.confirmButton != null && this.confirmButton.field_22763) {
                if (LoadingSession.stage() == LoadingSession.Stage.CONFIRMING) {
                    enterWorld();
                } else {
                    confirmSelection();
                }
                return true;
            }
        }
        return super.method_25404(keyCode, scanCode, modifiers);
    }

    private void tilt(float delta) {
        // Keeps the tilt within plus or minus 1.45 radians.
        this.selectionTilt = Math.max(-MAX_TILT, Math.min(MAX_TILT, this.selectionTilt + delta));
    }

    private boolean canSelect() {
        LoadingSession.Stage stage = LoadingSession.stage();
        return stage == LoadingSession.Stage.SELECTING || stage == LoadingSession.Stage.ERROR;
    }

    private boolean canTurn() {
        return canSelect() || LoadingSession.stage() == LoadingSession.Stage.CONFIRMING;
    }

    /**
     * Clears any selection, then places the marker on the preview sample under field_1724's block
     * position. With no field_1724 or no preview, it shows the session message or a ready message;
     * outside the preview square, it shows an outside message.
     */
    private void markPlayerPosition() {
        this.selectedSampleX = -1;
        this.selectedSampleZ = -1;
        this.markerGridX = -1;
        this.markerGridZ = -1;
        if (this.field_22787 == null || this.field_22787.field_1724 == null || this.previewSizeBlocks <= 0) {
            this.localMessage = LoadingSession.message().isEmpty()
                    ? "Your world is ready"
                    : LoadingSession.message();
            return;
        }
        int resolution = SpawnSelectionNetworking.PREVIEW_RESOLUTION;
        // Offsets are long so that multiplying by the resolution cannot overflow an int; with a
        // 1024-block preview, a resolution of 256 and an offset of 300, the sample would be 300 *
        // 256 / 1024 = 75.
        long offsetX = (long) this.field_22787.field_1724.method_31477() - this.previewMinX;
        long offsetZ = (long) this.field_22787.field_1724.method_31479() - this.previewMinZ;
        if (offsetX < 0 || offsetZ < 0 || offsetX >= this.previewSizeBlocks || offsetZ >= this.previewSizeBlocks) {
            this.localMessage = "You are outside the mapped area";
            return;
        }
        int sampleX = (int) (offsetX * resolution / this.previewSizeBlocks);
        int sampleZ = (int) (offsetZ * resolution / this.previewSizeBlocks);
        // Samples are scaled to grid cells, and the marker goes to the middle cell of the sample's
        // block of cells.
        int cellsPerSample = SimulatedWorldMap.GRID_SIZE / resolution;
        this.markerGridX = sampleX * cellsPerSample + cellsPerSample / 2;
        this.markerGridZ = sampleZ * cellsPerSample + cellsPerSample / 2;
        this.localMessage = "You are here";
    }

    private void enterWorld() {
        // Ends the session and closes the overlay, but only from CONFIRMING.
        if (LoadingSession.stage() != LoadingSession.Stage.CONFIRMING) {
            return;
        }
        LoadingSession.finish();
        closeOverlay();
    }

    private boolean canSkip() {
        return !this.skipping && LoadingSession.canSkip();
    }

    private static int clamp(int value, int min, int max) {
        return Math.max(min, Math.min(max, value));
    }

    @Override
    public boolean method_25422() {
        return false;
    }

    @Override
    public boolean method_25421() {
        // True only while the client and its field_1724 exist, the session is active and the spawn
        // is not yet APPLIED.
        return this.field_22787 != null && this.field_22787.field_1724 != null
                && LoadingSession.isActive() && LoadingSession.stage() != LoadingSession.Stage.APPLIED;
    }

    /**
     * Projected screen point; z carries the depth used for sorting.
     */
    private record Vertex(float x, float y, float z) {
    }

    /**
     * Face index within the atlas, its four corner indices into the vertices array, and its
     * brightness.
     */
    private record Face(int index, int i0, int i1, int i2, int i3, float light) {
    }

    /**
     * One visible cube face with its projected corners and average depth.
     */
    private static final class RenderedFace {
        private final Face face;
        private final Vertex p0;
        private final Vertex p1;
        private final Vertex p2;
        private final Vertex p3;
        private final float depth;

        private RenderedFace(Face face, Vertex p0, Vertex p1, Vertex p2, Vertex p3, float depth) {
            this.face = face;
            this.p0 = p0;
            this.p1 = p1;
            this.p2 = p2;
            this.p3 = p3;
            this.depth = depth;
        }

        /**
         * A face-local point on the quad whose corners are pushed FACE_BLEED
         * pixels outward from the projected centre, so neighbouring faces
         * overlap slightly.
         */
        private Vertex atBled(float u, float v) {
            // The centre is the average of the four projected corners; each corner is pushed away
            // from it before the usual bilinear blend.
            float centreX = (p0.x + p1.x + p2.x + p3.x) / 4.0F;
            float centreY = (p0.y + p1.y + p2.y + p3.y) / 4.0F;
            return blend(push(p0, centreX, centreY), push(p1, centreX, centreY),
                    push(p2, centreX, centreY), push(p3, centreX, centreY), u, v);
        }

        private Vertex push(Vertex corner, float centreX, float centreY) {
            float dx = corner.x - centreX;
            float dy = corner.y - centreY;
            float length = (float) Math.sqrt(dx * dx + dy * dy);
            // A corner at the centre has no direction to push along, so it is returned unchanged.
            if (length < 0.0001F) {
                return corner;
            }
            // Scaling the offset by (length + 1) / length adds exactly one pixel: a corner 30 px
            // out moves to 31 px.
            float scale = (length + FACE_BLEED) / length;
            return new Vertex(centreX + dx * scale, centreY + dy * scale, corner.z);
        }

        private Vertex blend(Vertex q0, Vertex q1, Vertex q2, Vertex q3, float u, float v) {
            // Bilinear blend with q0 at (0,0), q1 at (1,0), q2 at (1,1) and q3 at (0,1).
            float x = (1 - v) * ((1 - u) * q0.x + u * q1.x) + v * ((1 - u) * q3.x + u * q2.x);
            float y = (1 - v) * ((1 - u) * q0.y + u * q1.y) + v * ((1 - u) * q3.y + u * q2.y);
            return new Vertex(x, y, this.depth);
        }

        /** Screen position of the face-local point (u, v), both in [0,1]. */
        private Vertex at(float u, float v) {
            // The same bilinear mapping on the unbled corners, used to place the marker.
            float x = (1 - v) * ((1 - u) * this.p0.x + u * this.p1.x)
                    + v * ((1 - u) * this.p3.x + u * this.p2.x);
            float y = (1 - v) * ((1 - u) * this.p0.y + u * this.p1.y)
                    + v * ((1 - u) * this.p3.y + u * this.p2.y);
            return new Vertex(x, y, this.depth);
        }

        /** @return face-local {u, v} in [0,1], or null when outside this face. */
        private float[] toUv(float x, float y) {
            // Solves for the point as p0 + u * (p1 - p0) + v * (p3 - p0) with Cramer's rule,
            // treating the face as the parallelogram spanned from p0; p2 is not used.
            float ux = this.p1.x - this.p0.x;
            float uy = this.p1.y - this.p0.y;
            float vx = this.p3.x - this.p0.x;
            float vy = this.p3.y - this.p0.y;
            float dx = x - this.p0.x;
            float dy = y - this.p0.y;
            float determinant = ux * vy - uy * vx;
            if (Math.abs(determinant) < 0.0001F) {
                return null; // Edge-on face.
            }
            float u = (dx * vy - dy * vx) / determinant;
            float v = (ux * dy - uy * dx) / determinant;
            // Accept points up to about one pixel past each edge.
            float edgeU = (float) Math.hypot(ux, uy);
            float edgeV = (float) Math.hypot(vx, vy);
            // The tolerance is one pixel in face units, 1 / edge length, but at least 0.002: a 100
            // px edge allows 0.01 outside, while a 1000 px edge allows 0.002.
            float epsilonU = Math.max(0.002F, edgeU > 0.0001F ? 1.0F / edgeU : 0.002F);
            float epsilonV = Math.max(0.002F, edgeV > 0.0001F ? 1.0F / edgeV : 0.002F);
            if (u < -epsilonU || u > 1.0F + epsilonU || v < -epsilonV || v > 1.0F + epsilonV) {
                return null;
            }
            // Accepted values are clamped back into 0 to 1 so cell lookups stay on the face.
            return new float[] {Math.max(0.0F, Math.min(1.0F, u)), Math.max(0.0F, Math.min(1.0F, v))};
        }
    }
}
