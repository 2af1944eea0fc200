/*
 * Renders frames through DualEngineManager and reads back how many chunk draws the active engine's
 * compute culler counted as visible. The culler's frustum and occlusion tests both run, with the
 * camera at (8, 70, 8), an identity view and a fixed perspective. pack and mesh are shared helpers
 * that other tests import.
 */
package net.evdevel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.engine.opengl.OpenGLAzdoEngine;
import net.evdevel.math.Matrix4f;

class RenderFrameTest {
    static long pack(int chunkX, int chunkZ) {
        // The chunk Z goes in the high 32 bits and X in the low 32; the mask stops a negative X
        // from sign-extending over Z, so pack(-2, 3) is 0x00000003FFFFFFFE.
        return ((long) chunkZ << 32) | (chunkX & 0xFFFFFFFFL);
    }

    /** A mesh with the bounds CustomChunkBuilder gives a chunk column. */
    static ChunkMeshData mesh(int chunkX, int chunkZ) {
        // Each mesh is a 16 × 16 column from y -64 to 320, with 256 vertex bytes and twelve zero
        // indices.
        return new ChunkMeshData(pack(chunkX, chunkZ), 8, 12, new byte[256], new int[12],
                chunkX * 16f, -64f, chunkZ * 16f, (chunkX + 1) * 16f, 320f, (chunkZ + 1) * 16f);
    }

    /**
     * 70 degree field of view, 16:9 aspect, near plane 0.05 and far plane 512.
     */
    static final Matrix4f PROJECTION = Matrix4f.createPerspective(70, 16 / 9f, 0.05f, 512);

    @Test
    void frustumCountsTheChunkInFrontAndNotTheOneBehind() {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.OPENGL_AZDO);
        manager.uploadChunkMesh(pack(0, -1), mesh(0, -1));
        manager.uploadChunkMesh(pack(0, 1), mesh(0, 1));

        // With the identity view, the chunk at z -1 (z -16 to 0) counts as in front and the one at
        // z 1 (16 to 32) does not, so one draw is counted.
        manager.renderLevel(PROJECTION, new Matrix4f(), 8, 70, 8, 0f);

        OpenGLAzdoEngine engine = manager.getOpenGLAzdoEngine();
        assertEquals(2, engine.getUploadedMeshCount());
        assertEquals(1, engine.getComputeCuller().getVisibleDrawCount());
        ChunkMeshData front = mesh(0, -1);
        assertTrue(engine.getComputeCuller().getFrustumCuller().isBoxVisible(front.getMinX(), front.getMinY(),
                front.getMinZ(), front.getMaxX(), front.getMaxY(), front.getMaxZ(), 8, 70, 8));
    }

    @Test
    void occludedChunkIsNotCounted() {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.OPENGL_AZDO);
        manager.uploadChunkMesh(pack(0, -1), mesh(0, -1));
        manager.uploadChunkMesh(pack(0, -2), mesh(0, -2));
        OpenGLAzdoEngine engine = manager.getOpenGLAzdoEngine();
        // The nearer chunk passes while the one marked occluded behind it is not counted, even
        // though it lies inside the frustum.
        engine.getComputeCuller().getOcclusionCuller().setChunkOccluded(pack(0, -2), true);

        manager.renderLevel(PROJECTION, new Matrix4f(), 8, 70, 8, 0f);
        assertEquals(1, engine.getComputeCuller().getVisibleDrawCount());
    }

    @Test
    void vulkanEngineCountsItsShare() {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.VULKAN);
        // Ten chunk columns along x from 0 to 160 at z -1; 8 of them are counted.
        for (int x = 0; x < 10; x++) {
            manager.uploadChunkMesh(pack(x, -1), mesh(x, -1));
        }
        manager.renderLevel(PROJECTION, new Matrix4f(), 8, 70, 8, 0f);
        assertEquals(8, manager.getVulkanEngine().getComputeCuller().getVisibleDrawCount());
    }
}
