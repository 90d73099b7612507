/*
 * Runs both ends of a spawn-picking exchange: the client asks for a terrain preview, and the
 * server samples a 512x512 colour map and land mask from the chunk generator off the server
 * thread, zlib-packs it and sends it with the window's block corner and size. The client unpacks
 * it and hands it to the loading screen; the cell the player clicks comes back, is mapped to
 * blocks through the PreviewOrigin stored at preview time, and a nearby dry column is searched
 * chunk by chunk. Outcomes travel back on SPAWN_RESULT, which the client routes to LoadingSession.
 * Shared per-player state lives in concurrent sets and maps keyed by UUID.
 */
package dev.quaberia.horizons.loading.network;

import dev.quaberia.horizons.loading.ReducedStartRegionAccess;
import dev.quaberia.horizons.loading.WorldLoader;
import dev.quaberia.horizons.loading.client.LoadingSession;
import dev.quaberia.horizons.loading.client.WorldLoadingScreen;
import dev.quaberia.horizons.loading.compat.FiniteWorldExtent;
import dev.quaberia.horizons.loading.compat.SurfacePreview;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.IntStream;
import java.util.zip.DataFormatException;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_156;
import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_1966;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2540;
import net.minecraft.class_2680;
import net.minecraft.class_2794;
import net.minecraft.class_2806;
import net.minecraft.class_2902;
import net.minecraft.class_2960;
import net.minecraft.class_3215;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3230;
import net.minecraft.class_3481;
import net.minecraft.class_3902;
import net.minecraft.class_4966;
import net.minecraft.class_5218;
import net.minecraft.class_5742;
import net.minecraft.class_6544;
import net.minecraft.class_6880;
import net.minecraft.class_6908;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;

/**
 * Holds only static members; registerServerReceiver and registerClientReceiver must each run on
 * their own side before any of the four channels carry traffic.
 */
public final class SpawnSelectionNetworking
{
    /**
     * Channel ids: REQUEST_PREVIEW and SELECT_SPAWN travel client to server, while PREVIEW_RESULT
     * and SPAWN_RESULT travel back.
     */
    private static final class_2960 REQUEST_PREVIEW =
            WorldLoader.id("request_terrain_preview");
    private static final class_2960 PREVIEW_RESULT =
            WorldLoader.id("terrain_preview");
    private static final class_2960 SELECT_SPAWN =
            WorldLoader.id("select_spawn");
    private static final class_2960 SPAWN_RESULT =
            WorldLoader.id("spawn_result");

    /**
     * Cells per side of the preview, checked on both ends of the wire; 512 x 512 gives 262,144
     * cells.
     */
    public static final int PREVIEW_RESOLUTION = 512;
    /**
     * A multiple of PREVIEW_RESOLUTION, so each sample covers a whole number of blocks: 32,768 /
     * 512 = 64 blocks per cell and 32,768 / 64 = 512 blocks per height-grid cell.
     */
    private static final int DEFAULT_PREVIEW_SIZE_BLOCKS = 32_768;
    /** Finite worlds narrower than this get the default player-centred window. */
    private static final int MIN_FINITE_PREVIEW_SIZE_BLOCKS = 8_192;
    /**
     * Side of the coarse height grid on the generated path, so one preview costs 64 x 64 = 4,096
     * column queries.
     */
    private static final int HEIGHT_RESOLUTION = 64;
    /**
     * Upper bound on the ring searched around the target; 16 would give 33 x 33 - 1 = 1,088
     * candidate chunks.
     */
    private static final int MAX_SEARCH_CHUNK_RADIUS = 16;
    /**
     * Counts every chunk forced by scanChunk, including the target chunk scanned first.
     */
    private static final int MAX_GENERATED_CHUNKS = 64;

    // Terrain categories the preview is coloured by; each indexes CATEGORY_COLORS.
    private static final int CAT_DEEP_OCEAN = 0;
    private static final int CAT_OCEAN = 1;
    private static final int CAT_RIVER = 2;
    private static final int CAT_BEACH = 3;
    private static final int CAT_DESERT = 4;
    private static final int CAT_BADLANDS = 5;
    private static final int CAT_SAVANNA = 6;
    private static final int CAT_PLAINS = 7;
    private static final int CAT_FOREST = 8;
    private static final int CAT_JUNGLE = 9;
    private static final int CAT_TAIGA = 10;
    private static final int CAT_SNOW = 11;
    private static final int CAT_MOUNTAIN = 12;
    private static final int CAT_PEAK = 13;
    /**
     * Must equal the length of CATEGORY_COLORS and sizes the vote array in smoothCategories;
     * isWaterCategory relies on the three water categories being numbered lowest.
     */
    private static final int CATEGORY_COUNT = 14;

    /** How strongly wooded biomes tint painted land toward their canopy colour. */
    private static final float CANOPY_WEIGHT_FOREST = 0.75F;
    /**
     * Used for jungle and taiga, which tint slightly harder than plain forest.
     */
    private static final float CANOPY_WEIGHT_DENSE = 0.80F;
    /** Snowed canopies are exempt: luma at or above this is snow or ice, not leaves. */
    private static final int CANOPY_SNOW_LUMA = 178;

    /**
     * Opaque ARGB bases indexed by the CAT_ constants; categoryColor scales each channel by a
     * height-dependent shade.
     */
    private static final int[] CATEGORY_COLORS = {
            0xFF0E2A5A, // deep ocean
            0xFF1C4F8F, // ocean
            0xFF2E6FB0, // river / shallow water
            0xFFE2D39B, // shore band
            0xFFDBC98A, // desert
            0xFFA75F3C, // badlands
            0xFF9FA857, // savanna
            0xFF6FA84A, // plains
            0xFF3E8A2E, // forest
            0xFF157A45, // jungle
            0xFF2F5A4E, // taiga
            0xFFE4EDF2, // snow
            0xFF8A8C86, // mountain
            0xFFF4F7F9, // peak
    };

    /** Probe columns that must all be water before a chunk is skipped. */
    private static final int[][] LAND_PROBE_OFFSETS = {
            { 8, 8 }, { 1, 1 }, { 14, 1 }, { 1, 14 }, { 14, 14 }
    };

    /**
     * UUIDs that already had a spawn applied; cleared only when the server stops, not on
     * disconnect, so a player who reconnects during the same run is refused a second pick.
     */
    private static final Set<UUID> COMPLETED_PLAYERS = ConcurrentHashMap.newKeySet();
    /** Players whose preview is still being sampled; further requests wait for it. */
    private static final Set<UUID> PREVIEWS_IN_FLIGHT = ConcurrentHashMap.newKeySet();
    /** Whole-world previews kept before the memo is cleared. */
    private static final int WHOLE_WORLD_CACHE_LIMIT = 8;
    /**
     * Keyed by save folder, seed, generator class and preview size. Cleared wholesale at its limit,
     * and not cleared when the server stops.
     */
    private static final Map<String, PreviewSample> WHOLE_WORLD_SAMPLES =
            new ConcurrentHashMap<>();
    /** Which window each player's current preview was cut from, so a
     *  selection maps back to the blocks the player clicked. */
    private static final Map<UUID, PreviewOrigin> PREVIEW_ORIGINS =
            new ConcurrentHashMap<>();

    /** 512x512 ARGB colors plus the packed land mask. */
    private static final int RAW_PREVIEW_BYTES =
            PREVIEW_RESOLUTION * PREVIEW_RESOLUTION * 4
            + (PREVIEW_RESOLUTION * PREVIEW_RESOLUTION + 7) / 8;
    /** Largest compressed preview the client accepts. */
    private static final int MAX_PACKED_PREVIEW_BYTES = RAW_PREVIEW_BYTES + 4_096;
    /**
     * Server-side cap on the packed preview; above it a failure result goes out instead. The
     * client's own read bound, MAX_PACKED_PREVIEW_BYTES, is the raw 1,081,344 bytes plus 4,096.
     */
    private static final int MAX_PAYLOAD_BYTES = 1_048_512;

    /**
     * Not instantiable.
     */
    private SpawnSelectionNetworking()
    {
    }

    /**
     * Wires the server half: cleanup on stop and disconnect, then the two receivers, both of which
     * defer their real work to the server thread through server.execute.
     */
    public static void registerServerReceiver()
    {
        // Per-player state is reset on stop. The whole-world memo survives, since its key already
        // names the save folder and the seed.
        ServerLifecycleEvents.SERVER_STOPPED.register(server ->
        {
            COMPLETED_PLAYERS.clear();
            PREVIEW_ORIGINS.clear();
            PREVIEWS_IN_FLIGHT.clear();
        });
        // Disconnect drops the player's window and in-flight mark but keeps the completed mark.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
        {
            PREVIEW_ORIGINS.remove(handler.method_32311().method_5667());
            PREVIEWS_IN_FLIGHT.remove(handler.method_32311().method_5667());
        });
        // The request carries no payload; each one schedules sendTerrainPreview on the server
        // thread.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_PREVIEW, (server, player,
                handler, buffer, responseSender) ->
                server.execute(() -> sendTerrainPreview(player)));
        ServerPlayNetworking.registerGlobalReceiver(SELECT_SPAWN, (server, player,
                handler, buffer, responseSender) ->
        {
            // Both varints are read here, inside the callback, so the deferred task only captures
            // plain ints.
            final int sampleX = buffer.method_10816();
            final int sampleZ = buffer.method_10816();
            // Whatever server.method_19466 reports for the player's profile becomes the owner
            // flag, and applySelection refuses the pick when it is false.
            server.execute(() -> applySelection(
                    server.method_19466(player.method_7334()), player,
                    sampleX, sampleZ));
        });
    }

    /**
     * Builds or reuses a preview for the player and sends it, or sends a SPAWN_RESULT failure;
     * sampling runs on another executor and the reply is sent from the server thread.
     */
    private static void sendTerrainPreview(class_3222 player)
    {
        // One preview per player is sampled at a time; the pending one answers
        // any request made while it runs.
        if (!PREVIEWS_IN_FLIGHT.add(player.method_5667()))
        {
            return;
        }
        final class_3218 level = player.method_51469();
        final MinecraftServer server = level.method_8503();
        final class_3215 chunkSource = level.method_14178();
        final class_2794 generator = chunkSource.method_12129();
        final class_7138 randomState = chunkSource.method_41248();
        // The window is fixed now, from the player's position at request time, and is shared by
        // sampling, the header sent and the later selection.
        final PreviewOrigin origin = PreviewOrigin.forLevel(player, generator);
        // Remember where this window is cut out of the world, so the selection
        // the player makes with it resolves to the block they clicked.
        PREVIEW_ORIGINS.put(player.method_5667(), origin);
        // Start time for the elapsed milliseconds in the summary log.
        final long started = System.nanoTime();

        // Whole-world samples are memoised per save folder, seed, generator class and
        // preview size.
        final String cacheKey = server.method_27050(class_5218.field_24188).toAbsolutePath().normalize()
                + "|" + level.method_8412() + "|" + generator.getClass().getName() + "|" + origin.sizeBlocks();
        // The key holds no window corner, so only whole-world windows, which are always centred on
        // the origin, can share an entry; player-centred windows are sampled afresh.
        final PreviewSample cached = origin.wholeWorld() ? WHOLE_WORLD_SAMPLES.get(cacheKey) : null;

        // Sample off the server thread, then come back to it to send the answer.
        final CompletableFuture<PreviewSample> sampling =
                cached != null ? CompletableFuture.completedFuture(cached)
                : CompletableFuture.supplyAsync(() ->
                {
                    // Runs on the executor passed as the second argument, not on the server
                    // thread.
                    final PreviewSample fresh = samplePreview(level, generator, randomState, origin);
                    if (origin.wholeWorld())
                    {
                        // With a limit of 8, a ninth distinct key clears all eight entries before
                        // storing itself.
                        if (WHOLE_WORLD_SAMPLES.size() >= WHOLE_WORLD_CACHE_LIMIT)
                        {
                            WHOLE_WORLD_SAMPLES.clear();
                        }
                        WHOLE_WORLD_SAMPLES.put(cacheKey, fresh);
                    }
                    return fresh;
                }, class_156.method_18349());

        // Runs back on the server via the server executor; the in-flight mark is removed first so
        // failed and skipped replies also free the player for a new request.
        sampling.whenCompleteAsync((sample, failure) ->
        {
            PREVIEWS_IN_FLIGHT.remove(player.method_5667());
            if (failure != null)
            {
                WorldLoader.LOGGER.error("Terrain preview sampling failed", failure);
                // When player.method_14239() is true nothing is sent, on the failure path and on
                // the success path below.
                if (!player.method_14239())
                {
                    sendResult(player, false, 0, 0, 0,
                            "Could not read the generated terrain");
                }
                return;
            }
            if (player.method_14239())
            {
                return;
            }
            // Header order is varint resolution, then minX, minZ and sizeBlocks as plain ints,
            // then the byte array; the client reads fields in the same order.
            final class_2540 response = PacketByteBufs.create();
            response.method_10804(PREVIEW_RESOLUTION);
            response.method_53002(origin.minX());
            response.method_53002(origin.minZ());
            response.method_53002(origin.sizeBlocks());
            final byte[] packed = sample.wire();
            // Checked after the header is written; that buffer is simply not sent.
            if (packed.length > MAX_PAYLOAD_BYTES)
            {
                // Too large for one payload: report a failure instead of sending it.
                WorldLoader.LOGGER.warn(
                        "Terrain preview is {} KB packed, over the {} KB payload cap",
                        packed.length / 1024,
                        MAX_PAYLOAD_BYTES / 1024);
                sendResult(player, false, 0, 0, 0, "The terrain preview is too large to send");
                return;
            }
            response.method_10813(packed);
            ServerPlayNetworking.send(player, PREVIEW_RESULT, response);

            WorldLoader.LOGGER.info(
                    "Sampled {}x{} generator preview covering {} blocks from ({}, {}){} in {} ms: {} of {} cells are land, from {}; {} KB on the wire",
                    PREVIEW_RESOLUTION,
                    PREVIEW_RESOLUTION,
                    origin.sizeBlocks(),
                    origin.minX(),
                    origin.minZ(),
                    origin.wholeWorld() ? (cached != null ? " (the whole finite world, cached)" : " (the whole finite world)") : "",
                    (System.nanoTime() - started) / 1_000_000L,
                    sample.landCells(),
                    sample.colors().length,
                    sample.painted()
                            ? sample.heightQueries() + " surface columns the generator painted itself"
                            : "a " + HEIGHT_RESOLUTION + "x" + HEIGHT_RESOLUTION + " height grid ("
                              + sample.heightQueries() + " column queries)",
                    packed.length / 1024);
        }, server);
    }

    /**
     * One finished preview: the ARGB cells, which cells are land, and the bytes
     * put on the wire. The wire form is packed once, so a cached sample can be
     * sent again without encoding it anew.
     */
    private record PreviewSample(int[] colors, byte[] landBits, int landCells,
            int heightQueries, boolean painted, byte[] wire)
    {
        /**
         * Packs at construction, on the sampling thread, so a cached sample carries its ready wire
         * bytes.
         */
        static PreviewSample of(final int[] colors, final byte[] landBits,
                final int landCells, final int heightQueries, final boolean painted)
        {
            return new PreviewSample(colors, landBits, landCells, heightQueries,
                    painted, packPreview(colors, landBits));
        }
    }

    /**
     * Picks one of two paths. When SurfacePreview yields a painter, cells come from it directly;
     * otherwise heights come from the 64x64 grid interpolated per cell, the biome is queried at
     * each cell's centre and interpolated height, then categories are smoothed, shores are marked
     * and colours shaded. On this path a cell is water when its biome has a water tag, its height
     * is at or below sea level, or its nearest grid column has fluid on top.
     */
    private static PreviewSample samplePreview(
            final class_3218 level,
            final class_2794 generator,
            final class_7138 randomState,
            final PreviewOrigin origin)
    {
        final Optional<SurfacePreview> painted = SurfacePreview.of(generator);
        if (painted.isPresent())
        {
            return samplePaintedPreview(painted.get(), origin, generator.method_12098(),
                    randomState.method_42371(), generator.method_16398());
        }

        final SurfaceGrid surface = sampleSurfaceGrid(level, generator, randomState, origin);
        final int[] heightGrid = surface.heights;
        final class_1966 biomeSource = generator.method_12098();
        final class_6544.class_6552 sampler = randomState.method_42371();
        final int seaLevel = generator.method_16398();
        final int cells = PREVIEW_RESOLUTION * PREVIEW_RESOLUTION;
        final int[] categories = new int[cells];
        final int[] heights = new int[cells];
        final boolean[] land = new boolean[cells];

        // Heights are interpolated from the coarse grid; the biome is queried
        // for every cell.
        IntStream.range(0, PREVIEW_RESOLUTION).parallel().forEach(z ->
        {
            // Rows run in parallel; each row writes only its own indices, so the shared arrays
            // need no locking.
            final int blockZ = origin.minZ + origin.sampleToBlockCentre(z);
            for (int x = 0; x < PREVIEW_RESOLUTION; x++)
            {
                final int blockX = origin.minX + origin.sampleToBlockCentre(x);
                final int index = (z * PREVIEW_RESOLUTION) + x;
                final int height = interpolateHeight(heightGrid, x, z, origin);
                heights[index] = height;
                final class_6880<class_1959> biome = biomeSource.method_38109(
                        class_5742.method_33100(blockX),
                        class_5742.method_33100(height),
                        class_5742.method_33100(blockZ),
                        sampler);
                // A dry-biome cell whose interpolated height equals sea level still counts as
                // water.
                final boolean water = isWaterBiome(biome)
                        || height <= seaLevel
                        || surface.waterNear(x, z, origin);
                land[index] = !water;
                categories[index] = classify(biome, height, seaLevel, water);
            }
        });

        // Coastline marking runs after smoothing, so the shore cells it sets are not voted away.
        final int[] smoothed = smoothCategories(categories, land);
        markCoastline(smoothed, land, heights, seaLevel);

        final int[] colors = new int[cells];
        final byte[] landBits = new byte[(cells + 7) / 8];
        int landCells = 0;
        for (int index = 0; index < cells; index++)
        {
            // Each cell is shaded by its own interpolated height, not by the category's average.
            colors[index] = categoryColor(smoothed[index], heights[index], seaLevel);
            if (land[index])
            {
                // Bits go low-first within a byte: cell 10 sets bit 2 of byte 1. The client
                // decodes the same way.
                landBits[index >> 3] |= (byte) (1 << (index & 7));
                landCells++;
            }
        }
        // heightQueries is the 4,096 grid columns here.
        return PreviewSample.of(colors, landBits, landCells, heightGrid.length, false);
    }

    /**
     * The preview a generator paints itself through {@link SurfacePreview};
     * painted land wears its biome's canopy.
     */
    private static PreviewSample samplePaintedPreview(
            final SurfacePreview painted,
            final PreviewOrigin origin,
            final class_1966 biomeSource,
            final class_6544.class_6552 sampler,
            final int seaLevel)
    {
        // Same row-parallel layout as the generated path; land cells also query the biome so
        // canopyOver can tint them.
        final int cells = PREVIEW_RESOLUTION * PREVIEW_RESOLUTION;
        final int[] colors = new int[cells];
        final boolean[] land = new boolean[cells];
        IntStream.range(0, PREVIEW_RESOLUTION).parallel().forEach(z ->
        {
            final int blockZ = origin.minZ + origin.sampleToBlockCentre(z);
            for (int x = 0; x < PREVIEW_RESOLUTION; x++)
            {
                final int blockX = origin.minX + origin.sampleToBlockCentre(x);
                final long sample = painted.sample(blockX, blockZ);
                final int index = (z * PREVIEW_RESOLUTION) + x;
                int color = SurfacePreview.colorOf(sample);
                final boolean isLand = SurfacePreview.isLand(sample);
                // Water cells keep the painted colour and skip the biome lookup.
                if (isLand)
                {
                    final int height = SurfacePreview.heightOf(sample);
                    final class_6880<class_1959> biome = biomeSource.method_38109(
                            class_5742.method_33100(blockX),
                            class_5742.method_33100(height),
                            class_5742.method_33100(blockZ),
                            sampler);
                    color = canopyOver(color, biome, height, seaLevel);
                }
                colors[index] = color;
                land[index] = isLand;
            }
        });
        // Same low-bit-first mask layout as the generated path.
        final byte[] landBits = new byte[(cells + 7) / 8];
        int landCells = 0;
        for (int index = 0; index < cells; index++)
        {
            if (land[index])
            {
                landBits[index >> 3] |= (byte) (1 << (index & 7));
                landCells++;
            }
        }
        // heightQueries here counts painted columns, not a height grid.
        return PreviewSample.of(colors, landBits, landCells, cells, true);
    }

    /** Coarse surface heights plus whether each sampled column's top is fluid. */
    private record SurfaceGrid(int[] heights, boolean[] water)
    {
        /**
         * Maps a preview cell to its nearest grid column by rounding. Default window: sample 64,
         * cell 512, x = 10 gives (640 + 32 - 256) / 512 = 0.8125, rounded to column 1; results are
         * clamped to 0..63.
         */
        boolean waterNear(final int x, final int z, final PreviewOrigin origin)
        {
            final int sample = origin.sampleSizeBlocks();
            final int cell = origin.heightCellBlocks();
            final int gridX = Math.max(0, Math.min(HEIGHT_RESOLUTION - 1,
                    Math.round((x * sample + sample / 2.0F - cell / 2.0F) / cell)));
            final int gridZ = Math.max(0, Math.min(HEIGHT_RESOLUTION - 1,
                    Math.round((z * sample + sample / 2.0F - cell / 2.0F) / cell)));
            return water[gridZ * HEIGHT_RESOLUTION + gridX];
        }
    }

    /**
     * Queries one column at the centre of every grid cell, rows in parallel. With a 512-block
     * cell, gridX 0 samples minX + 256.
     */
    private static SurfaceGrid sampleSurfaceGrid(
            final class_3218 level,
            final class_2794 generator,
            final class_7138 randomState,
            final PreviewOrigin origin)
    {
        final int[] heights = new int[HEIGHT_RESOLUTION * HEIGHT_RESOLUTION];
        final boolean[] water = new boolean[heights.length];
        final int cell = origin.heightCellBlocks();
        IntStream.range(0, HEIGHT_RESOLUTION).parallel().forEach(gridZ ->
        {
            final int z = origin.minZ + (gridZ * cell) + (cell / 2);
            for (int gridX = 0; gridX < HEIGHT_RESOLUTION; gridX++)
            {
                final int x = origin.minX + (gridX * cell) + (cell / 2);
                // Heights and fluid flags come straight from the generator, so no chunk is loaded
                // for the preview.
                final ColumnTop top = columnTop(level, generator, randomState, x, z);
                heights[gridZ * HEIGHT_RESOLUTION + gridX] = top.height;
                water[gridZ * HEIGHT_RESOLUTION + gridX] = top.water;
            }
        });
        return new SurfaceGrid(heights, water);
    }

    /**
     * Height of the first free block above a column's top and whether that top block holds fluid.
     */
    private record ColumnTop(int height, boolean water)
    {
    }

    /** Bilinear interpolation over the 64x64 height grid. */
    private static int interpolateHeight(
            final int[] heightGrid,
            final int x,
            final int z,
            final PreviewOrigin origin)
    {
        // Uses the same grid coordinate as waterNear but floors it and blends. x = 10 gives
        // 0.8125, so columns 0 and 1 with tx 0.8125. At x = 0 the coordinate is -0.4375, clamped
        // to column 0 with tx 0; at x = 511 it is 63.4375, and x0 and x1 are both 63, so edges
        // stay flat instead of reading outside the grid.
        final int sample = origin.sampleSizeBlocks();
        final int cell = origin.heightCellBlocks();
        final float gridX = (x * sample + sample / 2.0F - cell / 2.0F) / cell;
        final float gridZ = (z * sample + sample / 2.0F - cell / 2.0F) / cell;
        final int x0 = Math.max(0, Math.min(HEIGHT_RESOLUTION - 1, (int) Math.floor(gridX)));
        final int z0 = Math.max(0, Math.min(HEIGHT_RESOLUTION - 1, (int) Math.floor(gridZ)));
        final int x1 = Math.min(HEIGHT_RESOLUTION - 1, x0 + 1);
        final int z1 = Math.min(HEIGHT_RESOLUTION - 1, z0 + 1);
        final float tx = Math.max(0.0F, Math.min(1.0F, gridX - x0));
        final float tz = Math.max(0.0F, Math.min(1.0F, gridZ - z0));

        final float top = lerp(heightGrid[z0 * HEIGHT_RESOLUTION + x0],
                heightGrid[z0 * HEIGHT_RESOLUTION + x1], tx);
        final float bottom = lerp(heightGrid[z1 * HEIGHT_RESOLUTION + x0],
                heightGrid[z1 * HEIGHT_RESOLUTION + x1], tx);
        return Math.round(lerp(top, bottom, tz));
    }

    /** Wooded biomes tint the painted ground toward their canopy colour; bright
     *  colours (snow, ice) are left as painted. */
    private static int canopyOver(
            final int painted,
            final class_6880<class_1959> biome,
            final int height,
            final int seaLevel)
    {
        // Tags are tried jungle, then taiga, then forest, so a biome with several tags takes the
        // first match. The snow test runs only for wooded biomes.
        final int canopy;
        final float weight;
        if (biome.method_40220(class_6908.field_36516))
        {
            canopy = CAT_JUNGLE;
            weight = CANOPY_WEIGHT_DENSE;
        }
        else if (biome.method_40220(class_6908.field_36515))
        {
            canopy = CAT_TAIGA;
            weight = CANOPY_WEIGHT_DENSE;
        }
        else if (biome.method_40220(class_6908.field_36517))
        {
            canopy = CAT_FOREST;
            weight = CANOPY_WEIGHT_FOREST;
        }
        else
        {
            return painted;
        }
        // White snow 0xFFE4EDF2 has luma (228*299 + 237*587 + 242*114) / 1000 = 234, so it is left
        // as painted.
        if (luma(painted) >= CANOPY_SNOW_LUMA)
        {
            return painted;
        }
        // The canopy is shaded for the column's height before blending; weight 0.80 keeps 20% of
        // the painted colour.
        return mixColor(painted, categoryColor(canopy, height, seaLevel), weight);
    }

    private static int luma(final int argb)
    {
        // Weighted brightness with weights summing to 1000, giving 0..255 for any input.
        final int red = (argb >>> 16) & 255;
        final int green = (argb >>> 8) & 255;
        final int blue = argb & 255;
        return (red * 299 + green * 587 + blue * 114) / 1000;
    }

    /**
     * Blends each channel separately and forces full alpha; amount 0 gives from, 1 gives to.
     */
    private static int mixColor(final int from, final int to, final float amount)
    {
        final int red = Math.round(lerp((from >>> 16) & 255, (to >>> 16) & 255, amount));
        final int green = Math.round(lerp((from >>> 8) & 255, (to >>> 8) & 255, amount));
        final int blue = Math.round(lerp(from & 255, to & 255, amount));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    /**
     * Unclamped, so amounts outside 0..1 extrapolate; callers clamp where that matters.
     */
    private static float lerp(final float from, final float to, final float amount)
    {
        return from + (to - from) * amount;
    }

    /**
     * Same three tags classify tests for water cells.
     */
    private static boolean isWaterBiome(class_6880<class_1959> biome)
    {
        return biome.method_40220(class_6908.field_36509)
                || biome.method_40220(class_6908.field_36508)
                || biome.method_40220(class_6908.field_36511);
    }

    /**
     * Order decides ties. Water cells use the river tag, then deep ocean, then ocean, then depth.
     * Dry cells take height bands first (with sea level 63, above 158 is peak and above 118
     * mountain), then tags, then the biome's own values: method_8712 at or below 0.15 gives snow,
     * at or above 1.5 with method_48163 false gives desert, otherwise plains.
     */
    private static int classify(class_6880<class_1959> biome, int height, int seaLevel,
            boolean hasWater)
    {
        if (hasWater)
        {
            if (biome.method_40220(class_6908.field_36511))
            {
                return CAT_RIVER;
            }
            if (biome.method_40220(class_6908.field_36508))
            {
                return CAT_DEEP_OCEAN;
            }
            if (biome.method_40220(class_6908.field_36509))
            {
                return CAT_OCEAN;
            }
            // Untagged water, as when a land biome lies below sea level, is deep from 24 blocks
            // down: sea level 63 and height 39 gives deep ocean.
            return seaLevel - height >= 24 ? CAT_DEEP_OCEAN : CAT_OCEAN;
        }
        if (height > seaLevel + 95)
        {
            return CAT_PEAK;
        }
        if (height > seaLevel + 55 || biome.method_40220(class_6908.field_36512))
        {
            return CAT_MOUNTAIN;
        }
        if (biome.method_40220(class_6908.field_36513))
        {
            return CAT_BADLANDS;
        }
        if (biome.method_40220(class_6908.field_36516))
        {
            return CAT_JUNGLE;
        }
        if (biome.method_40220(class_6908.field_36515))
        {
            return CAT_TAIGA;
        }
        if (biome.method_40220(class_6908.field_37392))
        {
            return CAT_SAVANNA;
        }
        if (biome.method_40220(class_6908.field_36517))
        {
            return CAT_FOREST;
        }
        if (biome.method_40220(class_6908.field_36510))
        {
            return CAT_BEACH;
        }
        // Reached only by dry cells with none of the tested tags.
        final class_1959 value = biome.comp_349();
        if (value.method_8712() <= 0.15F)
        {
            return CAT_SNOW;
        }
        if (value.method_8712() >= 1.5F && !value.method_48163())
        {
            return CAT_DESERT;
        }
        return CAT_PLAINS;
    }

    /** Majority filter over each cell's 3x3 neighbours of the same land/water kind,
     *  so coastlines stay clean. */
    private static int[] smoothCategories(final int[] categories, final boolean[] land)
    {
        // Only neighbours of the centre's land/water kind vote, the centre included, so water
        // categories never spread onto land or back. Edge cells have fewer voters.
        final int[] smoothed = new int[categories.length];
        final int[] counts = new int[CATEGORY_COUNT];
        for (int z = 0; z < PREVIEW_RESOLUTION; z++)
        {
            for (int x = 0; x < PREVIEW_RESOLUTION; x++)
            {
                final int index = (z * PREVIEW_RESOLUTION) + x;
                final boolean centreIsLand = land[index];
                // One counts array is reused per cell, so it must be zeroed before each vote.
                Arrays.fill(counts, 0);
                for (int offsetZ = -1; offsetZ <= 1; offsetZ++)
                {
                    final int neighbourZ = z + offsetZ;
                    if (neighbourZ < 0 || neighbourZ >= PREVIEW_RESOLUTION)
                    {
                        continue;
                    }
                    for (int offsetX = -1; offsetX <= 1; offsetX++)
                    {
                        final int neighbourX = x + offsetX;
                        if (neighbourX < 0 || neighbourX >= PREVIEW_RESOLUTION)
                        {
                            continue;
                        }
                        final int neighbour = (neighbourZ * PREVIEW_RESOLUTION) + neighbourX;
                        if (land[neighbour] == centreIsLand)
                        {
                            counts[categories[neighbour]]++;
                        }
                    }
                }
                // Starting from the cell's own category with a strict greater-than keeps it on a
                // tie; five forest votes against four plains turn a plains cell to forest.
                int best = categories[index];
                int bestCount = counts[best];
                for (int category = 0; category < CATEGORY_COUNT; category++)
                {
                    if (counts[category] > bestCount)
                    {
                        best = category;
                        bestCount = counts[category];
                    }
                }
                smoothed[index] = best;
            }
        }
        return smoothed;
    }

    /** Marks low land cells that border water as shore band; mountains and peaks
     *  keep their category. */
    private static void markCoastline(final int[] categories, final boolean[] land,
            final int[] heights, final int seaLevel)
    {
        // Condition checks read this copy, while shore marks go into categories in place.
        final int[] original = categories.clone();
        for (int z = 0; z < PREVIEW_RESOLUTION; z++)
        {
            for (int x = 0; x < PREVIEW_RESOLUTION; x++)
            {
                final int index = (z * PREVIEW_RESOLUTION) + x;
                // Only land at most 16 above sea level qualifies (79 with sea level 63), and
                // mountains and peaks are kept.
                if (!land[index]
                        || heights[index] > seaLevel + 16
                        || original[index] == CAT_MOUNTAIN
                        || original[index] == CAT_PEAK)
                {
                    continue;
                }
                if (touchesWater(land, x, z))
                {
                    categories[index] = CAT_BEACH;
                }
            }
        }
    }

    /**
     * Uses four neighbours only; diagonal water does not make a shore.
     */
    private static boolean touchesWater(final boolean[] land, final int x, final int z)
    {
        return isWaterCell(land, x - 1, z)
                || isWaterCell(land, x + 1, z)
                || isWaterCell(land, x, z - 1)
                || isWaterCell(land, x, z + 1);
    }

    /**
     * Cells outside the window count as dry, so the window border never creates a shore band.
     */
    private static boolean isWaterCell(final boolean[] land, final int x, final int z)
    {
        return x >= 0 && z >= 0 && x < PREVIEW_RESOLUTION && z < PREVIEW_RESOLUTION
                && !land[(z * PREVIEW_RESOLUTION) + x];
    }

    /** zlib-compresses the color array plus the packed land mask. */
    private static byte[] packPreview(final int[] colors, final byte[] landBits)
    {
        // Colours are written big-endian, the ByteBuffer default, followed by the mask; the client
        // reads with the same default order.
        final byte[] raw = new byte[colors.length * 4 + landBits.length];
        ByteBuffer.wrap(raw).asIntBuffer().put(colors);
        System.arraycopy(landBits, 0, raw, colors.length * 4, landBits.length);
        final Deflater deflater = new Deflater();
        try
        {
            deflater.setInput(raw);
            deflater.finish();
            // Starting at a quarter of the raw size plus 4,096; the buffer doubles whenever it is
            // full before the next deflate call, so deflate always has room to write.
            byte[] out = new byte[raw.length / 4 + 4096];
            int length = 0;
            while (!deflater.finished())
            {
                if (length == out.length)
                {
                    out = Arrays.copyOf(out, out.length * 2);
                }
                length += deflater.deflate(out, length, out.length - length);
            }
            // Trimmed to the bytes actually produced.
            return Arrays.copyOf(out, length);
        }
        finally
        {
            // Releases the deflater's native memory on every exit path.
            deflater.end();
        }
    }

    /**
     * Inverse of {@link #packPreview}: returns the raw
     * {@code [colors | land-bit mask]} layout, or {@code null} when the bytes are
     * not a complete, exactly-sized stream.
     */
    private static byte[] unpackPreview(final byte[] packed, final int cells)
    {
        // For 512 x 512 cells this is 1,048,576 colour bytes plus 32,768 mask bytes.
        final int expected = cells * 4 + (cells + 7) / 8;
        final Inflater inflater = new Inflater();
        try
        {
            inflater.setInput(packed);
            final byte[] raw = new byte[expected];
            // One spare byte to detect data beyond the expected size.
            final byte[] overflow = new byte[1];
            int length = 0;
            while (!inflater.finished())
            {
                final int step;
                if (length < expected)
                {
                    // Never asks for more than the remaining room, so raw is never overrun.
                    step = inflater.inflate(raw, length, expected - length);
                    length += step;
                }
                else
                {
                    // Filled the buffer: zlib may still hold the final empty
                    // block, or a byte that should not be there at all.
                    step = inflater.inflate(overflow);
                    if (step > 0)
                    {
                        return null;
                    }
                }
                // No progress and nothing more to feed it: the stream is truncated.
                if (step == 0 && (inflater.needsInput() || inflater.needsDictionary()))
                {
                    return null;
                }
            }
            // A stream that finishes short of expected is rejected as well.
            return length == expected ? raw : null;
        }
        catch (final DataFormatException corrupt)
        {
            // Corrupt zlib data yields null instead of throwing to the network handler.
            return null;
        }
        finally
        {
            inflater.end();
        }
    }

    /**
     * Wires the client half: decoding happens in the network callback, and only the hand-off to
     * the screen or session runs on the client thread.
     */
    public static void registerClientReceiver()
    {
        ClientPlayNetworking.registerGlobalReceiver(PREVIEW_RESULT, (client, handler,
                buffer, responseSender) ->
        {
            // Field order mirrors the header written in sendTerrainPreview.
            final int wireResolution = buffer.method_10816();
            if (wireResolution != PREVIEW_RESOLUTION)
            {
                // Unexpected resolution: ignore the preview.
                return;
            }
            final int minX = buffer.readInt();
            final int minZ = buffer.readInt();
            final int sizeBlocks = buffer.readInt();
            // Only the size is validated; any minX and minZ are accepted.
            if (sizeBlocks <= 0)
            {
                return;
            }
            final int cells = wireResolution * wireResolution;
            // The packed bytes are read with MAX_PACKED_PREVIEW_BYTES as the length bound, and
            // null from unpackPreview drops the preview quietly.
            final byte[] raw = unpackPreview(buffer.method_10803(MAX_PACKED_PREVIEW_BYTES), cells);
            if (raw == null)
            {
                return;
            }
            final int[] colors = new int[cells];
            ByteBuffer.wrap(raw, 0, cells * 4).asIntBuffer().get(colors);
            final int landOffset = cells * 4;
            final boolean[] land = new boolean[cells];
            for (int index = 0; index < land.length; index++)
            {
                // Reverses the server's low-bit-first packing.
                land[index] = (raw[landOffset + (index >> 3)] & (1 << (index & 7))) != 0;
            }
            client.execute(() ->
            {
                // If the screen in client.field_1755 is no longer a WorldLoadingScreen when the
                // task runs, the preview is dropped.
                if (client.field_1755 instanceof WorldLoadingScreen loadingScreen)
                {
                    loadingScreen.acceptRealPreview(wireResolution, colors, land, minX, minZ, sizeBlocks);
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(SPAWN_RESULT, (client, handler,
                buffer, responseSender) ->
        {
            // Boolean, three ints and a string of at most 256 characters, matching sendResult.
            final boolean success = buffer.readBoolean();
            final int x = buffer.readInt();
            final int y = buffer.readInt();
            final int z = buffer.readInt();
            final String message = buffer.method_10800(256);
            client.execute(() ->
            {
                // Preview failures reuse this channel, so the session stage decides whether a
                // failure means no preview or a failed spawn.
                if (success)
                {
                    LoadingSession.spawnApplied(x, y, z);
                }
                else if (LoadingSession.stage() == LoadingSession.Stage.REQUESTING_PREVIEW)
                {
                    // A failed preview request is reported as an unavailable
                    // preview rather than a failed spawn.
                    LoadingSession.previewUnavailable(message);
                }
                else
                {
                    LoadingSession.spawnFailed(message);
                }
            });
        });
    }

    /**
     * The empty payload matches the server receiver, which reads nothing.
     */
    public static void requestTerrainPreview()
    {
        ClientPlayNetworking.send(REQUEST_PREVIEW, PacketByteBufs.empty());
    }

    /**
     * Sends preview cell indices, not blocks; the server accepts only 0..511 and maps them through
     * the window it stored.
     */
    public static void sendSpawnSelection(final int sampleX, final int sampleZ)
    {
        final class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(sampleX);
        buffer.method_10804(sampleZ);
        ClientPlayNetworking.send(SELECT_SPAWN, buffer);
    }

    /**
     * Checks the owner flag and range, refuses a second pick, maps the cell to blocks, searches
     * for a safe column, releases the reduced start ticket, sets the level spawn, moves the
     * player, and only then marks the player complete.
     */
    private static void applySelection(final boolean owner, final class_3222 player,
            final int sampleX, final int sampleZ)
    {
        if (!owner || !validSampleCoordinate(sampleX) || !validSampleCoordinate(sampleZ))
        {
            sendResult(player, false, 0, 0, 0, "Invalid worldspawn request");
            return;
        }
        if (COMPLETED_PLAYERS.contains(player.method_5667()))
        {
            sendResult(player, false, 0,
                    0, 0, "Worldspawn was already selected for this session");
            return;
        }

        final long started = System.nanoTime();
        final SearchStats stats = new SearchStats();
        // Defaults to the player's position so the failure log has a target even if mapping
        // throws.
        int targetX = player.method_31477();
        int targetZ = player.method_31479();
        try
        {
            final class_3218 level = player.method_51469();
            final PreviewOrigin origin = PREVIEW_ORIGINS.get(player.method_5667());
            // Without a stored window, as after a disconnect, the cell maps through a window
            // computed now from the player's current position.
            final PreviewOrigin resolved = origin != null
                    ? origin
                    : PreviewOrigin.forLevel(player, level.method_14178().method_12129());
            // Default window with the player at (0, 0): minX is -16,384, and cell 256 gives 256 *
            // 64 + 32 = 16,416, so targetX is 32.
            targetX = resolved.minX + resolved.sampleToBlockCentre(sampleX);
            targetZ = resolved.minZ + resolved.sampleToBlockCentre(sampleZ);
            // With 64-block samples the radius is (32 + 15) / 16 = 2 chunks, giving 24 neighbours
            // around the target chunk.
            final class_2338 spawn = findSafeSpawn(level, targetX, targetZ,
                    resolved.searchChunkRadius(), stats);
            if (spawn == null)
            {
                sendResult(player, false, 0, 0, 0,
                        "No safe spawn was found near the selected location; choose another location");
                logSpawnSearch(false, sampleX, sampleZ, targetX, targetZ, null, started, stats);
                return;
            }

            // Remove the reduced START ticket at the original spawn chunk, once.
            if (level.method_8503() instanceof ReducedStartRegionAccess access
                    && access.quabeRiaWorldLoader$consumeReducedStartRegionTicket())
            {
                // Built from level.method_43126() before method_8554 is called with the new spawn
                // below.
                final class_1923 originalSpawnChunk = new class_1923(level.method_43126());
                level.method_14178().method_17300(
                        class_3230.field_14030,
                        originalSpawnChunk,
                        2,
                        class_3902.field_17274);
                WorldLoader.LOGGER.info(
                        "Removed reduced initial START ticket at {}",
                        originalSpawnChunk);
            }
            level.method_8554(spawn, 0.0F);
            // Places the player on the centre of the block, keeping the current yaw and pitch.
            player.method_14251(level, spawn.method_10263() + 0.5, spawn.method_10264(), spawn.method_10260() + 0.5,
                    player.method_36454(), player.method_36455());

            // Set only after success; every failure leaves the player free to pick again.
            COMPLETED_PLAYERS.add(player.method_5667());
            sendResult(player, true, spawn.method_10263(), spawn.method_10264(), spawn.method_10260(), "");
            logSpawnSearch(true, sampleX, sampleZ, targetX, targetZ, spawn, started, stats);
        }
        catch (final RuntimeException exception)
        {
            logSpawnSearch(false, sampleX, sampleZ, targetX, targetZ, null, started, stats);
            WorldLoader.LOGGER.error("Failed to apply selected world spawn", exception);
            sendResult(player, false, 0, 0, 0, "Could not prepare the selected spawn");
        }
    }

    /**
     * One summary line per attempt, with the counters gathered by the search.
     */
    private static void logSpawnSearch(final boolean success, final int sampleX,
            final int sampleZ, final int targetX, final int targetZ,
            final class_2338 spawn, final long started, final SearchStats stats)
    {
        WorldLoader.LOGGER.info(
                "Safe spawn {}: previewCell=({}, {}), target=({}, {}), spawn={}, elapsedMs={}, chunksGeneratedOrLoaded={}, chunksSkippedAsWater={}, columnsChecked={}",
                success ? "succeeded" : "failed", sampleX, sampleZ, targetX, targetZ,
                spawn == null ? "none" : spawn.method_23854(),
                (System.nanoTime() - started) / 1_000_000L,
                stats.chunksGeneratedOrLoaded,
                stats.chunksSkipped, stats.columnsChecked);
    }

    /**
     * Payload layout is read back in this order by the client's SPAWN_RESULT receiver; failures
     * send zero coordinates.
     */
    private static void sendResult(final class_3222 player, final boolean success,
            final int x, final int y, final int z, final String message)
    {
        final class_2540 buffer = PacketByteBufs.create();
        buffer.method_52964(success);
        buffer.method_53002(x);
        buffer.method_53002(y);
        buffer.method_53002(z);
        buffer.method_10788(message, 256);
        ServerPlayNetworking.send(player, SPAWN_RESULT, buffer);
    }

    /**
     * Cells are 0..511 on both axes.
     */
    private static boolean validSampleCoordinate(final int value)
    {
        return value >= 0 && value < PREVIEW_RESOLUTION;
    }

    /**
     * Water shade falls 0.006 per block of depth from 1.04 to a floor of 0.72, reached near 54
     * blocks deep. Land rises 0.0035 per block from 0.94 at sea level, capped at 1.22 and floored
     * at 0.82. Plains green 168 at 40 above sea level gives 168 * 1.08 = 181.
     */
    private static int categoryColor(final int category, final int height, final int seaLevel)
    {
        final int rgb = CATEGORY_COLORS[category];
        float shade;
        if (isWaterCategory(category))
        {
            // Water darkens gently with depth; land brightens with altitude.
            final int depth = Math.max(0, seaLevel - height);
            shade = Math.max(0.72F, Math.min(1.04F, 1.04F - depth * 0.006F));
        }
        else
        {
            shade = Math.max(0.82F, Math.min(1.22F, 0.94F + (height - seaLevel) * 0.0035F));
        }
        // Shades above 1 could push a channel past 255, hence the clamp.
        final int red = Math.min(255, (int) (((rgb >>> 16) & 0xFF) * shade));
        final int green = Math.min(255, (int) (((rgb >>> 8) & 0xFF) * shade));
        final int blue = Math.min(255, (int) ((rgb & 0xFF) * shade));
        return 0xFF000000 | (red << 16) | (green << 8) | blue;
    }

    private static boolean isWaterCategory(final int category)
    {
        // Relies on deep ocean, ocean and river being numbered 0, 1 and 2.
        return category <= CAT_RIVER;
    }

    /**
     * Scans the target chunk first, then the other chunks of the square ring in distance order,
     * skipping any whose probes show only water, then retries up to eight skipped chunks; null
     * when nothing is found or the chunk cap is hit.
     */
    private static class_2338 findSafeSpawn(
            final class_3218 level,
            final int targetX,
            final int targetZ,
            final int searchChunkRadius,
            final SearchStats stats)
    {
        final class_3215 chunkSource = level.method_14178();
        final class_2794 generator = chunkSource.method_12129();
        final class_7138 randomState = chunkSource.method_41248();
        // floorDiv keeps negative blocks in the right chunk: block -1 is in chunk -1, not 0.
        final int targetChunkX = Math.floorDiv(targetX, 16);
        final int targetChunkZ = Math.floorDiv(targetZ, 16);

        // The selected chunk is scanned first, without the land probe.
        class_2338 spawn = scanChunk(level, targetChunkX, targetChunkZ, targetX, targetZ, stats);
        if (spawn != null)
        {
            return spawn;
        }

        final List<ChunkCandidate> candidates = new ArrayList<>();
        for (int chunkOffsetZ = -searchChunkRadius; chunkOffsetZ <= searchChunkRadius; chunkOffsetZ++)
        {
            for (int chunkOffsetX = -searchChunkRadius; chunkOffsetX <= searchChunkRadius; chunkOffsetX++)
            {
                if (chunkOffsetX == 0 && chunkOffsetZ == 0)
                {
                    continue;
                }
                final int chunkX = targetChunkX + chunkOffsetX;
                final int chunkZ = targetChunkZ + chunkOffsetZ;
                candidates.add(new ChunkCandidate(chunkX, chunkZ,
                        distanceSquaredToChunk(targetX, targetZ, chunkX, chunkZ)));
            }
        }
        // Ties by z then x make the visiting order deterministic.
        candidates.sort(Comparator.comparingLong(ChunkCandidate::distanceSquared)
                .thenComparingInt(ChunkCandidate::chunkZ)
                .thenComparingInt(ChunkCandidate::chunkX));

        // Chunks whose probes show only water are deferred rather than dropped.
        final List<ChunkCandidate> skipped = new ArrayList<>(8);
        for (final ChunkCandidate chunk : candidates)
        {
            // Probing reads the generator only and is not counted toward the cap.
            if (stats.chunksGeneratedOrLoaded >= MAX_GENERATED_CHUNKS)
            {
                break;
            }
            if (!mayContainLand(level, generator, randomState, chunk.chunkX(), chunk.chunkZ()))
            {
                stats.chunksSkipped++;
                // Only the first eight water-only chunks are kept; later ones are counted but
                // never scanned.
                if (skipped.size() < 8)
                {
                    skipped.add(chunk);
                }
                continue;
            }
            spawn = scanChunk(level, chunk.chunkX(), chunk.chunkZ(), targetX, targetZ, stats);
            if (spawn != null)
            {
                return spawn;
            }
        }

        // Reached only when every probed-dry chunk failed and the cap is not yet reached.
        for (final ChunkCandidate chunk : skipped)
        {
            if (stats.chunksGeneratedOrLoaded >= MAX_GENERATED_CHUNKS)
            {
                break;
            }
            spawn = scanChunk(level, chunk.chunkX(), chunk.chunkZ(), targetX, targetZ, stats);
            if (spawn != null)
            {
                return spawn;
            }
        }
        return null;
    }

    /**
     * One of five generator columns with a non-fluid top is enough to scan the chunk; no chunk is
     * loaded by the probe.
     */
    private static boolean mayContainLand(final class_3218 level,
            final class_2794 generator,
            final class_7138 randomState,
            final int chunkX, final int chunkZ)
    {
        final int minX = chunkX * 16;
        final int minZ = chunkZ * 16;
        for (final int[] probe : LAND_PROBE_OFFSETS)
        {
            if (!columnTop(level, generator, randomState, minX + probe[0], minZ + probe[1]).water)
            {
                return true;
            }
        }
        return false;
    }

    /** Height above the generator's topmost non-air block in a column, and
     *  whether that block holds fluid. */
    private static ColumnTop columnTop(
            final class_3218 level,
            final class_2794 generator,
            final class_7138 randomState,
            final int worldX,
            final int worldZ)
    {
        final class_4966 column = generator.method_26261(worldX, worldZ, level, randomState);
        // Walks down from one below method_31600() to method_31607() and stops at the first
        // non-air state.
        for (int y = level.method_31600() - 1; y >= level.method_31607(); y--)
        {
            final class_2680 state = column.method_32892(y);
            if (!state.method_26215())
            {
                // A top block at y 70 gives height 71; water means that block's fluid state is not
                // empty.
                return new ColumnTop(y + 1, !state.method_26227().method_15769());
            }
        }
        // A column with no block at all reports the bottom limit and no water.
        return new ColumnTop(level.method_31607(), false);
    }

    private static class_2338 scanChunk(
            final class_3218 level,
            final int chunkX,
            final int chunkZ,
            final int targetX,
            final int targetZ,
            final SearchStats stats)
    {
        // The chunk is forced through method_8402 before its blocks are read, and counted whether
        // or not it was already loaded.
        level.method_8402(chunkX, chunkZ,
                class_2806.field_12803, true);
        stats.chunksGeneratedOrLoaded++;

        final int minX = chunkX * 16;
        final int minZ = chunkZ * 16;
        // All 256 columns are ordered by distance to the target, ties by z then x.
        final List<ColumnCandidate> columns = new ArrayList<>(256);
        for (int z = minZ; z < minZ + 16; z++)
        {
            for (int x = minX; x < minX + 16; x++)
            {
                // Long arithmetic keeps the squares from overflowing for distant coordinates.
                final long deltaX = (long) x - targetX;
                final long deltaZ = (long) z - targetZ;
                columns.add(new ColumnCandidate(x, z, deltaX * deltaX + deltaZ * deltaZ));
            }
        }
        columns.sort(Comparator.comparingLong(ColumnCandidate::distanceSquared)
                .thenComparingInt(ColumnCandidate::z)
                .thenComparingInt(ColumnCandidate::x));

        for (final ColumnCandidate column : columns)
        {
            stats.columnsChecked++;
            // Stops at the first column that passes every safety check.
            final class_2338 spawn = safeLandPosition(level, column.x, column.z);
            if (spawn != null)
            {
                return spawn;
            }
        }
        return null;
    }

    /** Squared distance from the target to the nearest block of a chunk. */
    private static long distanceSquaredToChunk(final int targetX, final int targetZ,
            final int chunkX, final int chunkZ)
    {
        final int minX = chunkX * 16;
        final int minZ = chunkZ * 16;
        // Clamping the target into the chunk finds its nearest block; a target inside the chunk
        // gives 0, and target (32, 0) against chunk (3, 0) gives 16 squared = 256.
        final int nearestX = Math.max(minX, Math.min(targetX, minX + 15));
        final int nearestZ = Math.max(minZ, Math.min(targetZ, minZ + 15));
        final long deltaX = (long) nearestX - targetX;
        final long deltaZ = (long) nearestZ - targetZ;
        return deltaX * deltaX + deltaZ * deltaZ;
    }

    /** The surface position of a column inside the world border if it has a dry,
     *  sturdy floor and room for a player above it; otherwise {@code null}. */
    private static class_2338 safeLandPosition(final class_3218 level, final int x, final int z)
    {
        // Columns outside the world border are rejected before any block is read.
        final class_2338 borderProbe = new class_2338(x, level.method_8615(), z);
        if (!level.method_8621().method_11952(borderProbe))
        {
            return null;
        }
        // The height from heightmap type field_13203 is taken as the feet position, and the floor
        // is the block below it.
        final int y = level.method_8624(class_2902.class_2903.field_13203, x, z);
        final class_2338 feet = new class_2338(x, y, z);
        final class_2338 floorPos = feet.method_10074();
        final class_2680 floor = level.method_8320(floorPos);
        final class_2680 body = level.method_8320(feet);
        final class_2680 head = level.method_8320(feet.method_10084());
        // The floor must hold no fluid, lack the field_15467 tag and pass method_26206 for its
        // field_11036 face.
        if (!floor.method_26227().method_15769())
        {
            return null;
        }
        if (floor.method_26164(class_3481.field_15467))
        {
            return null;
        }
        if (!floor.method_26206(level, floorPos, class_2350.field_11036))
        {
            return null;
        }
        // Body and head blocks need no fluid and an empty collision shape.
        if (!body.method_26227().method_15769() || !body.method_26220(level, feet).method_1110())
        {
            return null;
        }
        if (!head.method_26227().method_15769() || !head.method_26220(level, feet.method_10084()).method_1110())
        {
            return null;
        }
        return feet;
    }

    private record ChunkCandidate(int chunkX, int chunkZ, long distanceSquared)
    {
    }

    private record ColumnCandidate(int x, int z, long distanceSquared)
    {
    }

    /**
     * Square window of the world the preview covers: minX and minZ are its lowest corner and
     * sizeBlocks its side. Both branches of forLevel give a multiple of 512, so per-sample and
     * per-grid-cell sizes divide exactly.
     */
    private record PreviewOrigin(int minX, int minZ, int sizeBlocks,
            boolean wholeWorld)
    {
        static PreviewOrigin forLevel(final class_3222 player,
                final class_2794 generator)
        {
            final OptionalInt diameter = FiniteWorldExtent.diameterBlocks(generator);
            // A large enough finite world is previewed whole, rounded up to a
            // whole number of blocks per sample and centred on the origin.
            if (diameter.isPresent() && diameter.getAsInt() >= MIN_FINITE_PREVIEW_SIZE_BLOCKS)
            {
                // A 10,000-block diameter gives (10,000 + 511) / 512 = 20 blocks per sample, so
                // size 10,240 and corner -5,120.
                final int sample = (diameter.getAsInt() + PREVIEW_RESOLUTION - 1)
                        / PREVIEW_RESOLUTION;
                final int size = sample * PREVIEW_RESOLUTION;
                return new PreviewOrigin(-size / 2, -size / 2, size, true);
            }

            // Otherwise sample the default window centred on the player.
            return new PreviewOrigin(
                    player.method_31477() - (DEFAULT_PREVIEW_SIZE_BLOCKS / 2),
                    player.method_31479() - (DEFAULT_PREVIEW_SIZE_BLOCKS / 2),
                    DEFAULT_PREVIEW_SIZE_BLOCKS,
                    false);
        }

        int sampleSizeBlocks()
        {
            // Exact, since sizeBlocks is a multiple of PREVIEW_RESOLUTION.
            return sizeBlocks / PREVIEW_RESOLUTION;
        }

        int heightCellBlocks()
        {
            // 512 for the default window; eight samples per grid cell in every window.
            return sizeBlocks / HEIGHT_RESOLUTION;
        }

        int sampleToBlockCentre(final int coordinate)
        {
            // Block offset of a cell's centre: cell 0 at 64 blocks per sample is offset 32.
            return (coordinate * sampleSizeBlocks()) + (sampleSizeBlocks() / 2);
        }

        int searchChunkRadius()
        {
            // Covers half a sample rounded up to whole chunks: 64 blocks give 2 and 20 blocks give
            // 1, and the cap of 16 applies once samples exceed 482 blocks.
            return Math.min(MAX_SEARCH_CHUNK_RADIUS,
                    (sampleSizeBlocks() / 2 + 15) / 16);
        }
    }

    /**
     * Counters for one selection attempt, created per call and used only on the server thread.
     */
    private static final class SearchStats
    {
        private int chunksGeneratedOrLoaded;
        private int chunksSkipped;
        private int columnsChecked;
    }
}
