// Stand-in for Minecraft's matrix stack (intermediary name), named by EntityRendererMixin only.
package net.minecraft;

/**
 * Holds no matrices.
 */
public class class_4587 {
}
