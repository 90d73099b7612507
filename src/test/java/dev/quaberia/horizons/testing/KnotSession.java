/*
 * Listens to the JUnit launcher session: when it opens, the folder named by the standin.runDir
 * property, or run by default, is deleted, and the thread's context class loader is swapped for
 * the one Knot.boot returns; when it closes, the earlier loader is put back.
 */
package dev.quaberia.horizons.testing;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.impl.launch.Knot;

import org.junit.platform.launcher.LauncherSession;
import org.junit.platform.launcher.LauncherSessionListener;

/**
 * Runs the tests the way the game runs the mod: test classes load through the loader stand-in, so
 * the mixins apply to what they touch. Each session starts from an empty run folder.
 */
public final class KnotSession implements LauncherSessionListener {
    private ClassLoader previous;

    @Override
    public void launcherSessionOpened(LauncherSession session) {
        // Saved first, so closing can restore it even if the setup below throws.
        previous = Thread.currentThread().getContextClassLoader();
        try {
            Path run = Path.of(System.getProperty("standin.runDir", "run"));
            if (Files.exists(run)) {
                try (Stream<Path> files = Files.walk(run)) {
                    // Reverse order puts every path after its children, so files are removed
                    // before the folders that hold them.
                    files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
                }
            }
            Thread.currentThread().setContextClassLoader(Knot.boot());
        } catch (IOException e) {
            // The listener method cannot throw checked exceptions, so an IOException from the walk
            // is rethrown unchecked.
            throw new UncheckedIOException(e);
        }
    }

    @Override
    public void launcherSessionClosed(LauncherSession session) {
        Thread.currentThread().setContextClassLoader(previous);
    }
}
