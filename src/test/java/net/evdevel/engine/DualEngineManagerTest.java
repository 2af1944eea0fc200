/*
 * Checks DualEngineManager's engine lifecycle. It starts the configured engine and falls back to
 * AZDO when the Vulkan device cannot be created. Uploads and removals must reach the active engine
 * and its buffer pool. Switching engines must re-upload the meshes the manager tracks, and cleanup
 * must release everything. started is the shared setup helper that ChunkRebuildTest and
 * RenderFrameTest also use.
 */
package net.evdevel.engine;

import static net.evdevel.engine.RenderFrameTest.mesh;
import static net.evdevel.engine.RenderFrameTest.pack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import net.evdevel.config.EngineConfig;
import net.evdevel.engine.opengl.AzdoBufferPool;
import net.evdevel.engine.vulkan.VulkanEngine;

class DualEngineManagerTest {
    /**
     * Builds a default config with only the engine type changed and initializes it, so callers get
     * a ready manager.
     */
    static DualEngineManager started(EngineType type) {
        EngineConfig config = new EngineConfig();
        config.setActiveEngine(type);
        DualEngineManager manager = new DualEngineManager(config);
        manager.initialize();
        return manager;
    }

    @Test
    void initializeStartsTheConfiguredEngine() {
        DualEngineManager manager = started(EngineType.VULKAN);
        assertTrue(manager.isInitialized());
        assertEquals(EngineType.VULKAN, manager.getActiveEngineType());
        assertTrue(manager.getVulkanEngine().getDeviceManager().isDeviceCreated());
        // Only the configured engine is brought up; the other one stays uninitialized.
        assertFalse(manager.getOpenGLAzdoEngine().isInitialized());
    }

    @Test
    void vulkanDeviceFailureFallsBackToAzdoWithTheReason() {
        EngineConfig config = new EngineConfig();
        config.setActiveEngine(EngineType.VULKAN);
        DualEngineManager manager = new DualEngineManager(config);
        // Simulated missing extensions make Vulkan device creation fail during initialize, which
        // must then fall back rather than leave the manager uninitialized.
        manager.getVulkanEngine().getDeviceManager().setSimulateMissingExtensions(true);
        manager.initialize();

        assertTrue(manager.isInitialized());
        assertEquals(EngineType.OPENGL_AZDO, manager.getActiveEngineType());
        assertTrue(config.isFallbackOccurred());
        assertTrue(config.getFallbackReason().contains("VK_KHR_draw_indirect_count"));
        // After a fallback, switching back to Vulkan is refused and the active engine stays AZDO.
        assertFalse(manager.switchToEngine(EngineType.VULKAN));
        assertEquals(EngineType.OPENGL_AZDO, manager.getActiveEngineType());
    }

    @Test
    void uploadAndRemoveReachTheActiveEngineAndItsPool() {
        DualEngineManager manager = started(EngineType.OPENGL_AZDO);
        long pos = pack(3, -2);
        // The 256 vertex bytes of this mesh take 256 bytes of the pool, placed at offset 0 because
        // the pool was empty.
        manager.uploadChunkMesh(pos, mesh(3, -2));
        AzdoBufferPool pool = manager.getOpenGLAzdoEngine().getBufferPool();
        assertEquals(1, manager.getActiveEngine().getUploadedMeshCount());
        assertEquals(256, pool.getAllocatedBytes());
        assertEquals(0, pool.getChunkOffset(pos));

        // Removal must both drop the engine's mesh and free its pool space, leaving no offset for
        // the position.
        manager.removeChunkMesh(pos);
        assertEquals(0, manager.getActiveEngine().getUploadedMeshCount());
        assertEquals(0, pool.getAllocatedBytes());
        assertNull(pool.getChunkOffset(pos));
    }

    @Test
    void switchingEnginesReuploadsTrackedMeshes() {
        DualEngineManager manager = started(EngineType.OPENGL_AZDO);
        manager.uploadChunkMesh(pack(0, 0), mesh(0, 0));
        manager.uploadChunkMesh(pack(1, 0), mesh(1, 0));

        // Both tracked meshes are uploaded again to Vulkan (2 × 256 = 512 bytes), while the AZDO
        // engine is shut down and emptied.
        assertTrue(manager.switchToEngine(EngineType.VULKAN));
        VulkanEngine vulkan = manager.getVulkanEngine();
        assertEquals(2, vulkan.getUploadedMeshCount());
        assertEquals(512, vulkan.getBufferPool().getAllocatedBytes());
        assertFalse(manager.getOpenGLAzdoEngine().isInitialized());
        assertEquals(0, manager.getOpenGLAzdoEngine().getUploadedMeshCount());
    }

    @Test
    void cleanupReleasesEnginesAndTrackedMeshes() {
        DualEngineManager manager = started(EngineType.VULKAN);
        manager.uploadChunkMesh(pack(0, 0), mesh(0, 0));
        // Cleanup must tear down the device and the pool as well as the engine, and clear the
        // manager's render cache.
        manager.cleanup();

        VulkanEngine vulkan = manager.getVulkanEngine();
        assertFalse(manager.isInitialized());
        assertNull(manager.getActiveEngine());
        assertFalse(vulkan.isInitialized());
        assertFalse(vulkan.getDeviceManager().isDeviceCreated());
        assertFalse(vulkan.getBufferPool().isActive());
        assertEquals(0, manager.getChunkRenderCache().size());

        // Because the cache was cleared, initializing again starts an engine with no meshes
        // instead of re-uploading old ones.
        manager.initialize();
        assertEquals(0, manager.getActiveEngine().getUploadedMeshCount());
    }
}
