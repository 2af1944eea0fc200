// Stand-in for Minecraft's vertex consumer provider (intermediary name), named by EntityRendererMixin only.
package net.minecraft;

public interface class_4597 {
}
