/*
 * Runs before each terrain setup in the world renderer and starts the mod's active engine lazily,
 * the first time it finds none set.
 */
package net.evdevel.mixin;

import net.evdevel.EvdeVelMod;
import net.evdevel.engine.DualEngineManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Injects into WorldRenderer to initialize the active engine when none is set.
 */
@Mixin(targets = "net.minecraft.client.render.WorldRenderer")
public class LevelRendererMixin {

    /**
     * require = 0 lets Mixin apply without error when no setupTerrain target is found, so the hook
     * is then simply skipped.
     */
    @Inject(method = "setupTerrain", at = @At("HEAD"), require = 0)
    private void onSetupTerrain(CallbackInfo ci) {
        EvdeVelMod mod = EvdeVelMod.getInstance();
        if (mod != null) {
            DualEngineManager manager = mod.getDualEngineManager();
            if (manager != null) {
                // Checked on every terrain setup; initialization repeats on later frames while no
                // engine is active.
                if (manager.getActiveEngine() == null) {
                    manager.initializeActiveEngine();
                }
            }
        }
    }
}
