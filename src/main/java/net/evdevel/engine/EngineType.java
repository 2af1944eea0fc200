package net.evdevel.engine;

/**
 * Type of rendering engine implementation.
 */
public enum EngineType {
    /**
     * OpenGL Approaching Zero Driver Overhead (AZDO) engine.
     */
    OPENGL_AZDO,
    /**
     * Vulkan engine.
     */
    VULKAN;

    /**
     * Retrieves a valid EngineType from a given string, defaulting to OPENGL_AZDO if invalid/null.
     */
    public static EngineType fromString(String name) {
        // Null and unknown names both map to OPENGL_AZDO, so callers never get null.
        if (name == null) {
            return OPENGL_AZDO;
        }
        try {
            // Matching ignores case and surrounding spaces, e.g. " vulkan " gives VULKAN.
            return EngineType.valueOf(name.toUpperCase().trim());
        } catch (IllegalArgumentException e) {
            return OPENGL_AZDO;
        }
    }
}
