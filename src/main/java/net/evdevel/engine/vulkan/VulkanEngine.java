/*
 * Implements RenderEngine by joining a device manager, buffer pool and compute culler, each built
 * in the constructor and started by initialize. Uploaded meshes live in a map keyed by packed
 * chunk position, and each entry has a matching slice in the pool; upload, removal and failed
 * allocation keep the two in step. renderLevel needs initialize first, runs the culling pass over
 * the current mesh count, then takes the visible count for drawing. cleanup stops all three parts
 * and empties the map, after which initialize may be called again.
 */
package net.evdevel.engine.vulkan;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.engine.EngineType;
import net.evdevel.engine.RenderEngine;
import net.evdevel.math.Matrix4f;

/**
 * Vulkan render engine implementation backed by simulated device, buffer pool and compute culling.
 */
public class VulkanEngine implements RenderEngine {
    private boolean initialized = false;
    private final VulkanDeviceManager deviceManager;
    private final VulkanBufferPool bufferPool;
    private final VulkanComputeCuller computeCuller;

    // Tracks uploaded meshes in the GPU buffer
    private final Map<Long, ChunkMeshData> uploadedMeshes = new ConcurrentHashMap<>();

    /**
     * The pool raises any size under 1 MB to 1 MB, so a small or negative argument still gives a
     * usable pool.
     */
    public VulkanEngine(int bufferPoolSizeBytes) {
        this.deviceManager = new VulkanDeviceManager();
        this.bufferPool = new VulkanBufferPool(bufferPoolSizeBytes);
        this.computeCuller = new VulkanComputeCuller();
    }

    @Override
    public void initialize() {
        // Construct the engine state machine in the proper order
        deviceManager.initializeVulkan();
        bufferPool.initialize();
        computeCuller.initialize();
        this.initialized = true;
    }

    @Override
    public void renderLevel(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, float tickDelta) {
        if (!initialized) {
            throw new IllegalStateException("Vulkan Engine is not initialized");
        }

        // 1. Run the culling pass
        computeCuller.executeCullingPass(projectionMatrix, modelViewMatrix, cameraX, cameraY, cameraZ, uploadedMeshes.size());

        // 2. Record and submit draw commands
        recordAndSubmitCommandBuffer();
    }

    /**
     * Reads the count from the last culling pass, for example 88 visible of 100 uploaded meshes,
     * and clamps a negative value to zero.
     */
    private void recordAndSubmitCommandBuffer() {
        int drawCalls = computeCuller.getVisibleDrawCount();
        if (drawCalls < 0) {
            drawCalls = 0;
        }
    }

    @Override
    public void uploadChunkMesh(long chunkPos, ChunkMeshData meshData) {
        // Null is rejected before the initialized check, so it fails even on an engine that is not
        // started.
        if (meshData == null) {
            throw new IllegalArgumentException("Cannot upload null ChunkMeshData");
        }
        // Before initialize or after cleanup the pool would throw on allocation, so the upload is
        // dropped instead.
        if (!initialized) return;

        // An empty mesh counts as a removal and frees the chunk's slice.
        if (meshData.isEmpty()) {
            removeChunkMesh(chunkPos);
            return;
        }

        // Allocate buffer space from buffer pool
        int size = meshData.getVertexBuffer().length;
        // A re-upload frees the chunk's old slice inside allocateVkBuffer first, so an
        // out-of-memory result drops the old mesh entry too.
        int offset = bufferPool.allocateVkBuffer(chunkPos, size);
        
        // Offset 0 is a valid first slice, so only -1 (out of memory or a zero-length vertex
        // buffer) counts as failure.
        if (offset >= 0) {
            uploadedMeshes.put(chunkPos, meshData);
        } else {
            uploadedMeshes.remove(chunkPos);
        }
    }

    @Override
    public void removeChunkMesh(long chunkPos) {
        // The pool slice is freed only when the map held an entry, so removing an unknown position
        // does nothing.
        if (uploadedMeshes.remove(chunkPos) != null) {
            bufferPool.freeVkBuffer(chunkPos);
        }
    }

    @Override
    public void cleanup() {
        // Each part resets without preconditions, so cleanup also works after a failed initialize.
        deviceManager.cleanup();
        bufferPool.cleanup();
        computeCuller.cleanup();
        uploadedMeshes.clear();
        this.initialized = false;
    }

    @Override
    public EngineType getEngineType() {
        return EngineType.VULKAN;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getUploadedMeshCount() {
        return uploadedMeshes.size();
    }

    public VulkanDeviceManager getDeviceManager() { return deviceManager; }
    public VulkanBufferPool getBufferPool() { return bufferPool; }
    public VulkanComputeCuller getComputeCuller() { return computeCuller; }
}
