package dev.quaberia.horizons.mixin;

import dev.quaberia.horizons.loading.client.LoadingSession;
import dev.quaberia.horizons.loading.client.WorldLoadingScreen;

import net.minecraft.class_310;
import net.minecraft.class_3928;
import net.minecraft.class_410;
import net.minecraft.class_424;
import net.minecraft.class_434;
import net.minecraft.class_435;
import net.minecraft.class_437;
import net.minecraft.class_525;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.gen.Invoker;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Controls the loading-screen lifetime on the client.
 *
 * <p>The vanilla loading screens are replaced by the world loading screen, which stays up while a
 * loading session is active; any other screen ends the session.
 */
@Mixin(class_310.class)
public abstract class MinecraftClientMixin {
    /**
     * Rewritten on every setScreen call, so it holds only until the next screen change after
     * class_525 opens class_410.
     */
    @Unique
    private boolean quabeRiaWorldLoader$confirmingCreation;

    /**
     * Runs one client tick so the replacement screen is shown right away.
     */
    @Invoker("runTick")
    protected abstract void quabeRiaWorldLoader$renderImmediateFrame(boolean advance);

    /**
     * Replaces the vanilla loading screen that follows world creation.
     */
    @Inject(method = "forceSetScreen", at = @At("HEAD"), cancellable = true)
    private void quabeRiaWorldLoader$replaceWorldCreationScreen(class_437 nextScreen, CallbackInfo callback) {
        class_310 client = (class_310) (Object) this;
        // During a session, the project screen passes through, null and vanilla loading screens
        // are swallowed, and any other screen aborts the session and is shown.
        if (LoadingSession.isActive()) {
            if (nextScreen instanceof WorldLoadingScreen) {
                return;
            }
            // Cancelling null keeps the current screen up instead of clearing it.
            if (nextScreen == null || isVanillaLoadingScreen(nextScreen)) {
                callback.cancel();
            } else {
                LoadingSession.abort();
            }
            return;
        }
        // The creation screen may have been replaced by its confirmation dialog just before loading starts.
        boolean fromWorldCreation = client.field_1755 instanceof class_525
                || quabeRiaWorldLoader$confirmingCreation && client.field_1755 instanceof class_410;
        // Cleared first, so a later class_410 is not read as part of this creation.
        if (fromWorldCreation && isVanillaLoadingScreen(nextScreen)) {
            quabeRiaWorldLoader$confirmingCreation = false;
            // Started before the replacement screen is set, so any hook that sees that screen
            // finds the session already active.
            LoadingSession.start(LoadingSession.Mode.NEW_WORLD);
            callback.cancel();
            client.method_1507(new WorldLoadingScreen());
            quabeRiaWorldLoader$renderImmediateFrame(false);
        }
    }

    /**
     * Holds the normal world-load flow behind the project screen.
     *
     * <p>A level loading screen outside a session starts a rejoin session. While a session is
     * active, vanilla loading screens and clearing the screen are suppressed; any other screen
     * aborts the session and is shown.
     */
    @Inject(method = "setScreen", at = @At("HEAD"), cancellable = true)
    private void quabeRiaWorldLoader$holdLoadingScreen(class_437 nextScreen, CallbackInfo callback) {
        class_310 client = (class_310) (Object) this;
        // Remember whether the creation screen is handing over to its confirmation dialog.
        quabeRiaWorldLoader$confirmingCreation = client.field_1755 instanceof class_525
                && nextScreen instanceof class_410;
        // Returning here keeps the session just started from being judged by the block below in
        // the same call.
        if (!LoadingSession.isActive() && nextScreen instanceof class_3928) {
            LoadingSession.start(LoadingSession.Mode.REJOIN);
            callback.cancel();
            client.method_1507(new WorldLoadingScreen());
            return;
        }

        if (LoadingSession.isActive()) {
            if (!(nextScreen instanceof WorldLoadingScreen)) {
                if (nextScreen == null || isVanillaLoadingScreen(nextScreen)) {
                    callback.cancel();
                } else {
                    // Any other screen (an error, for instance) ends the session and is shown.
                    LoadingSession.abort();
                }
            }
        }
    }

    /**
     * Both hooks swallow these four types during a session; a type added here is swallowed too.
     */
    private static boolean isVanillaLoadingScreen(class_437 screen) {
        return screen instanceof class_424
                || screen instanceof class_3928
                || screen instanceof class_434
                || screen instanceof class_435;
    }
}
