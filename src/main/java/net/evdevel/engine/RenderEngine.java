package net.evdevel.engine;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.math.Matrix4f;

/**
 * Interface representing a unified rendering engine layer.
 */
public interface RenderEngine {

    /**
     * Initializes the rendering engine resources.
     */
    void initialize();

    /**
     * Renders the level using the active culling and rendering pipeline.
     *
     * @param projectionMatrix the active projection matrix
     * @param modelViewMatrix  the active model-view/view matrix
     * @param cameraX          camera X position
     * @param cameraY          camera Y position
     * @param cameraZ          camera Z position
     * @param tickDelta        partial tick delta
     */
    void renderLevel(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, float tickDelta);

    /**
     * Uploads the given ChunkMeshData to the engine.
     *
     * @param chunkPos The packed chunk position key (long)
     * @param meshData The processed ChunkMeshData to upload
     */
    void uploadChunkMesh(long chunkPos, ChunkMeshData meshData);

    /**
     * Removes the chunk with the given packed chunk position from the engine.
     *
     * @param chunkPos The packed chunk position key (long)
     */
    void removeChunkMesh(long chunkPos);

    /**
     * Releases all engine resources.
     */
    void cleanup();

    /**
     * @return the type of this engine
     */
    EngineType getEngineType();

    /**
     * @return true if the engine has been successfully initialized
     */
    boolean isInitialized();

    /**
     * @return the count of currently uploaded chunk meshes
     */
    int getUploadedMeshCount();
}
