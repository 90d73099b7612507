/*
 * Gives MinecraftServer a one-time reduced start region. During prepareLevels the radius argument
 * of the addRegionTicket call becomes 2, but only when the client's experiment flag is taken, and
 * a volatile field then records that a reduced ticket is owed. The ReducedStartRegionAccess method
 * hands that record out once. The two flags form a chain: the armed flag is used up when the
 * ticket is added, and the owed flag when the spawn pick removes the ticket with the same radius.
 */
package dev.quaberia.horizons.mixin;

import dev.quaberia.horizons.loading.InitialStartRegionExperiment;
import dev.quaberia.horizons.loading.ReducedStartRegionAccess;

import net.minecraft.server.MinecraftServer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;

/**
 * Prepares a new world's start region with a small START ticket while the loading screen's
 * experiment is armed, and owes that ticket to the spawn pick, which removes it once.
 */
@Mixin(MinecraftServer.class)
public abstract class MinecraftServerMixin implements ReducedStartRegionAccess {
    /**
     * The radius SpawnSelectionNetworking removes the ticket with.
     */
    @Unique
    private static final int REDUCED_RADIUS = 2;

    /**
     * Volatile so that a write made while the server prepares levels is seen by a reader on
     * another thread.
     */
    @Unique
    private volatile boolean quabeRiaWorldLoader$reducedTicketOwed;

    /**
     * Swaps the game's START ticket radius for the reduced one; unarmed, the game's own radius stays.
     */
    @ModifyArg(
            method = "prepareLevels",
            at = @At(value = "INVOKE", target = "Lnet/minecraft/server/level/ServerChunkCache;addRegionTicket(Lnet/minecraft/server/level/TicketType;Lnet/minecraft/world/level/ChunkPos;ILjava/lang/Object;)V"),
            index = 2)
    private int quabeRiaWorldLoader$reduceStartRegion(int radius) {
        // consume also clears the client's flag, so a later prepareLevels in the same run gets the
        // game's own radius.
        if (!InitialStartRegionExperiment.consume()) {
            return radius;
        }
        quabeRiaWorldLoader$reducedTicketOwed = true;
        return REDUCED_RADIUS;
    }

    @Override
    public boolean quabeRiaWorldLoader$consumeReducedStartRegionTicket() {
        // Returns true once for each reduced ticket; later calls return false until prepareLevels
        // reduces another one.
        boolean owed = quabeRiaWorldLoader$reducedTicketOwed;
        quabeRiaWorldLoader$reducedTicketOwed = false;
        return owed;
    }
}
