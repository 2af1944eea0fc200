/*
 * Implements RenderEngine with an AzdoBufferPool and an AzdoComputeCuller. The pool places each
 * chunk's vertex bytes at an offset in one shared buffer, and the culler counts the visible meshes
 * each frame. initialize must run before uploads take effect, and before renderLevel, which throws
 * otherwise. uploadedMeshes holds the meshes that received a pool allocation and is the set the
 * culler walks.
 */
package net.evdevel.engine.opengl;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.engine.EngineType;
import net.evdevel.engine.RenderEngine;
import net.evdevel.math.Matrix4f;

public class OpenGLAzdoEngine implements RenderEngine {
    private boolean initialized = false;
    private boolean mdiSupported = true;
    private AzdoBufferPool bufferPool;
    private AzdoComputeCuller computeCuller;
    private final Map<Long, ChunkMeshData> uploadedMeshes = new ConcurrentHashMap<>();

    public OpenGLAzdoEngine(int bufferPoolSizeBytes) {
        this.bufferPool = new AzdoBufferPool(bufferPoolSizeBytes);
        this.computeCuller = new AzdoComputeCuller();
    }

    @Override
    public void initialize() {
        bufferPool.initialize();
        computeCuller.initialize();
        // verifyMdiSupport returns true, so this flag ends up true after every initialize.
        this.mdiSupported = verifyMdiSupport();
        this.initialized = true;
    }

    public boolean verifyMdiSupport() {
        return true; // Multi-draw indirect support is assumed
    }

    @Override
    public void renderLevel(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, float tickDelta) {
        // Rendering here is only the culling pass over uploadedMeshes. Its size goes in as the
        // fallback count, which is 0 when the map is empty and so yields a visible count of 0.
        if (!initialized) {
            throw new IllegalStateException("OpenGL AZDO Engine is not initialized");
        }

        // Frustum and occlusion culling
        computeCuller.executeCullingPassWithMeshes(projectionMatrix, modelViewMatrix, cameraX, cameraY, cameraZ, uploadedMeshes, uploadedMeshes.size());
    }

    @Override
    public void uploadChunkMesh(long chunkPos, ChunkMeshData meshData) {
        // The null check runs before the initialized check, so a null mesh throws even before
        // initialize.
        if (meshData == null) {
            throw new IllegalArgumentException("Cannot upload null ChunkMeshData");
        }
        if (!initialized) return;

        // An empty mesh clears its position instead of requesting a zero-byte block, for which the
        // pool would return -1.
        if (meshData.isEmpty()) {
            removeChunkMesh(chunkPos);
            return;
        }

        int size = meshData.getVertexBuffer().length;
        // The allocator throws IllegalArgumentException for meshes above 32MB or above the pool
        // capacity, and that exception reaches the caller.
        int offset = bufferPool.allocateChunkBuffer(chunkPos, size);
        // When the pool is full the mesh is dropped; a previous mesh at this position has already
        // been freed by the allocator, so it is no longer tracked either.
        if (offset >= 0) {
            bufferPool.writeChunkData(chunkPos, meshData.getVertexBuffer());
            uploadedMeshes.put(chunkPos, meshData);
        } else {
            uploadedMeshes.remove(chunkPos);
        }
    }

    @Override
    public void removeChunkMesh(long chunkPos) {
        // The pool block is freed only for positions this engine tracks, so unknown positions are
        // ignored.
        if (uploadedMeshes.remove(chunkPos) != null) {
            bufferPool.freeChunkBuffer(chunkPos);
        }
    }

    @Override
    public void cleanup() {
        bufferPool.cleanup();
        computeCuller.cleanup();
        uploadedMeshes.clear();
        this.initialized = false;
    }

    @Override
    public EngineType getEngineType() {
        return EngineType.OPENGL_AZDO;
    }

    @Override
    public boolean isInitialized() {
        return initialized;
    }

    @Override
    public int getUploadedMeshCount() {
        return uploadedMeshes.size();
    }

    public boolean isMdiSupported() {
        return mdiSupported;
    }

    public AzdoBufferPool getBufferPool() {
        return bufferPool;
    }

    public AzdoComputeCuller getComputeCuller() {
        return computeCuller;
    }
}
