/*
 * Boots the game through the testing harness and checks that both entrypoints ran and the mixins
 * were applied. The checks cover the shared config file the main side wrote, the stargazing key
 * the client side registered, two interfaces mixed into game classes, and the client ending on a
 * class_442 screen.
 */
package dev.quaberia.horizons;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.quaberia.horizons.loading.ReducedStartRegionAccess;
import dev.quaberia.horizons.mixin.BiomeManagerAccessor;
import dev.quaberia.horizons.skies.client.Stargazing;
import dev.quaberia.horizons.testing.Game;

import java.nio.file.Files;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_304;
import net.minecraft.class_4543;
import net.minecraft.server.MinecraftServer;

import org.junit.jupiter.api.Test;

class LoaderStartTest {
    @Test
    void startingTheGameRunsBothEntrypointsWithTheMixinsApplied() {
        Game.start();
        // main: the shared config was loaded and written; client: the stargazing key is bound.
        assertTrue(Files.exists(FabricLoader.getInstance().getConfigDir().resolve(HorizonsConfig.FILE_NAME)));
        // Stargazing.KEY_NAME is only the failure message; the match is on the key's string form.
        assertTrue(class_304.ALL.stream().anyMatch(key -> key.toString().startsWith("Stargazing")), Stargazing.KEY_NAME);
        // isAssignableFrom holds only if the mixin added the interface to the target class when it
        // was loaded.
        assertTrue(BiomeManagerAccessor.class.isAssignableFrom(class_4543.class));
        assertTrue(ReducedStartRegionAccess.class.isAssignableFrom(MinecraftServer.class));
        assertInstanceOf(net.minecraft.class_442.class, Game.client().field_1755);
    }
}
