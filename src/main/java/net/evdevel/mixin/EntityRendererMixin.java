package net.evdevel.mixin;

import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_897;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Entity renderer mixin for aggressive distance culling.
 *
 * - Culls entities beyond 32 blocks (1024 squared distance) from the player
 * - Skips render setup for those entities
 *
 * Read-only: does not modify entity data.
 */
@Mixin(class_897.class)
public class EntityRendererMixin {

    /**
     * Aggressive distance-based entity culling.
     *
     * - Uses the squared distance to the player (avoids sqrt)
     * - Entities beyond 1024 squared distance (32 blocks) are culled
     * - require = 0 prevents crashes if the target method is missing
     */
    @Inject(method = "render", at = @At("HEAD"), cancellable = true, require = 0)
    private void aggressiveCullEntities(class_1297 entity, float yaw, float tickDelta,
                                       class_4587 matrices, class_4597 vertexConsumers,
                                       int light, CallbackInfo ci) {
        // A null entity is left to render normally.
        if (entity == null) return;

        class_310 client = class_310.method_1551();
        // Without a client instance or field_1724, no culling is done and the entity renders as
        // usual.
        if (client == null || client.field_1724 == null) return;

        // Do not render entities past a hard 32-block radius (squared: 1024)
        if (entity.method_5858(client.field_1724) > 1024.0) {
            // Cancelling at HEAD skips the whole render call for this entity on this invocation.
            ci.cancel();
        }
    }
}
