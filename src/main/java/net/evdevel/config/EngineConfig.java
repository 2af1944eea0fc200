/*
 * Holds the pipeline settings with defaults that already lie inside every range. Each numeric
 * setter normalizes its input, and validateAndSanitize runs those setters on the stored values, so
 * validating twice changes nothing more. Booleans and the fallback flag are stored exactly as
 * given, and the engine setter ignores null.
 */
package net.evdevel.config;

import net.evdevel.engine.EngineType;

/**
 * Contains dynamic settings for the V6 Dual-Engine rendering pipeline.
 * Implements safe defaults and validates fields.
 */
public class EngineConfig {
    private EngineType activeEngine = EngineType.OPENGL_AZDO;
    private int renderDistanceChunks = 16;
    private int maxFpsLimit = 2600;
    /**
     * 128 * 1024 * 1024 is 134,217,728 bytes; the setter has no upper bound beyond the int range.
     */
    private int bufferPoolSizeBytes = 128 * 1024 * 1024; // 128 MB
    private boolean enableAzdoMdi = true;
    private boolean enableVulkanPipeline = true;
    private boolean enableHiZOcclusion = true;
    private boolean bypassVanillaChunkBuilder = true;
    private boolean sodiumBypassVerified = true;
    private int computeShaderThreads = 64;
    private boolean fallbackOccurred = false;
    private String fallbackReason = "";

    public EngineConfig() {
    }

    public EngineType getActiveEngine() {
        return activeEngine;
    }

    /**
     * Null leaves the previous engine, so parsing an unknown name cannot clear it.
     */
    public void setActiveEngine(EngineType activeEngine) {
        if (activeEngine != null) {
            this.activeEngine = activeEngine;
        }
    }

    public int getRenderDistanceChunks() {
        return renderDistanceChunks;
    }

    /**
     * Examples: 0 becomes 2, 200 becomes 128, 32 stays 32.
     */
    public void setRenderDistanceChunks(int renderDistanceChunks) {
        // Clamp to 2..128
        if (renderDistanceChunks < 2) {
            this.renderDistanceChunks = 2;
        } else if (renderDistanceChunks > 128) {
            this.renderDistanceChunks = 128;
        } else {
            this.renderDistanceChunks = renderDistanceChunks;
        }
    }

    public int getMaxFpsLimit() {
        return maxFpsLimit;
    }

    /**
     * Examples: 5 becomes 60, 10 stays 10, 9000 becomes 5000.
     */
    public void setMaxFpsLimit(int maxFpsLimit) {
        // Values under 10 become 60 rather than 10, and the cap is 5000.
        if (maxFpsLimit < 10) {
            this.maxFpsLimit = 60;
        } else {
            this.maxFpsLimit = Math.min(maxFpsLimit, 5000);
        }
    }

    public int getBufferPoolSizeBytes() {
        return bufferPoolSizeBytes;
    }

    /**
     * Example: 512 KB (524,288) is replaced by 16 MB (16,777,216), while 1,048,576 and above are
     * kept as given.
     */
    public void setBufferPoolSizeBytes(int bufferPoolSizeBytes) {
        // Below 1 MB falls back to 16 MB
        if (bufferPoolSizeBytes < 1024 * 1024) {
            this.bufferPoolSizeBytes = 16 * 1024 * 1024;
        } else {
            this.bufferPoolSizeBytes = bufferPoolSizeBytes;
        }
    }

    public boolean isEnableAzdoMdi() {
        return enableAzdoMdi;
    }

    public void setEnableAzdoMdi(boolean enableAzdoMdi) {
        this.enableAzdoMdi = enableAzdoMdi;
    }

    public boolean isEnableVulkanPipeline() {
        return enableVulkanPipeline;
    }

    public void setEnableVulkanPipeline(boolean enableVulkanPipeline) {
        this.enableVulkanPipeline = enableVulkanPipeline;
    }

    public boolean isEnableHiZOcclusion() {
        return enableHiZOcclusion;
    }

    public void setEnableHiZOcclusion(boolean enableHiZOcclusion) {
        this.enableHiZOcclusion = enableHiZOcclusion;
    }

    public boolean isBypassVanillaChunkBuilder() {
        return bypassVanillaChunkBuilder;
    }

    public void setBypassVanillaChunkBuilder(boolean bypassVanillaChunkBuilder) {
        this.bypassVanillaChunkBuilder = bypassVanillaChunkBuilder;
    }

    public boolean isSodiumBypassVerified() {
        return sodiumBypassVerified;
    }

    public void setSodiumBypassVerified(boolean sodiumBypassVerified) {
        this.sodiumBypassVerified = sodiumBypassVerified;
    }

    public int getComputeShaderThreads() {
        return computeShaderThreads;
    }

    public void setComputeShaderThreads(int computeShaderThreads) {
        // Zero or negative input restores the default 64; there is no upper limit.
        if (computeShaderThreads <= 0) {
            this.computeShaderThreads = 64;
        } else {
            this.computeShaderThreads = computeShaderThreads;
        }
    }

    public boolean isFallbackOccurred() {
        return fallbackOccurred;
    }

    public void setFallbackOccurred(boolean fallbackOccurred, String reason) {
        this.fallbackOccurred = fallbackOccurred;
        // Null becomes "", so getFallbackReason never returns null and saveJsonConfig can call
        // replace on it.
        this.fallbackReason = reason != null ? reason : "";
    }

    public String getFallbackReason() {
        return fallbackReason;
    }

    /**
     * Re-applies the setters' range checks to the current values.
     */
    public void validateAndSanitize() {
        // Each setter maps an in-range value to itself, so a valid stored value, e.g. maxFpsLimit
        // 60, is unchanged; engine and boolean fields are not checked here.
        setRenderDistanceChunks(this.renderDistanceChunks);
        setMaxFpsLimit(this.maxFpsLimit);
        setBufferPoolSizeBytes(this.bufferPoolSizeBytes);
        setComputeShaderThreads(this.computeShaderThreads);
    }
}
