// Stand-in for Minecraft's entity renderer (intermediary name), the target EntityRendererMixin names.
package net.minecraft;

/**
 * Not generic here.
 */
public abstract class class_897 {
}
