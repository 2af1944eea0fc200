/*
 * Exercises CustomChunkBuilder against a started AZDO manager: a scheduled rebuild runs on worker
 * threads, then lands in the manager's render cache and the active engine. The tests wait on the
 * builder's pending count to see when the work is done. Turning the bypass off drops schedules,
 * and shutdown empties the queue and refuses later work.
 */
package net.evdevel.engine;

import static net.evdevel.engine.RenderFrameTest.pack;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.concurrent.RejectedExecutionException;

import org.junit.jupiter.api.Test;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.chunk.CustomChunkBuilder;

class ChunkRebuildTest {
    /**
     * Polls for up to 500 × 10 ms, about five seconds, then fails if work is still pending.
     */
    private static void awaitIdle(CustomChunkBuilder builder) throws InterruptedException {
        for (int i = 0; i < 500 && builder.getPendingQueueSize() > 0; i++) {
            Thread.sleep(10);
        }
        assertEquals(0, builder.getPendingQueueSize());
    }

    @Test
    void scheduledRebuildEndsUploadedWithTheChunkBounds() throws Exception {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.OPENGL_AZDO);
        CustomChunkBuilder builder = new CustomChunkBuilder(manager, manager.getChunkRenderCache());
        // Chunk (-2, 3) spans x -32 to -16 and z 48 to 64, which the bounds below confirm.
        long pos = pack(-2, 3);
        // With 3 input bytes the mesh ends with 12 vertices and 18 indices, that is 4 and 6 per
        // byte.
        builder.scheduleChunkRebuild(pos, new byte[3]);
        awaitIdle(builder);

        ChunkMeshData mesh = manager.getChunkRenderCache().get(pos);
        assertEquals(12, mesh.getVertexCount());
        assertEquals(18, mesh.getIndexCount());
        assertEquals(-32f, mesh.getMinX());
        assertEquals(48f, mesh.getMinZ());
        assertEquals(-16f, mesh.getMaxX());
        assertEquals(64f, mesh.getMaxZ());
        assertEquals(1, manager.getActiveEngine().getUploadedMeshCount());
        builder.shutdown();
    }

    @Test
    void nothingIsScheduledWithTheBypassOff() throws Exception {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.OPENGL_AZDO);
        CustomChunkBuilder builder = new CustomChunkBuilder(manager, manager.getChunkRenderCache());
        // The rebuild scheduled while the bypass is off is dropped, so only chunk (1, 0) reaches
        // the cache.
        builder.setBypassActive(false);
        builder.scheduleChunkRebuild(pack(0, 0), new byte[1]);
        builder.setBypassActive(true);
        builder.scheduleChunkRebuild(pack(1, 0), new byte[1]);
        awaitIdle(builder);

        assertNull(manager.getChunkRenderCache().get(pack(0, 0)));
        assertNotNull(manager.getChunkRenderCache().get(pack(1, 0)));
        builder.shutdown();
    }

    @Test
    void shutdownStopsTheWorkersAndEmptiesThePendingQueue() {
        DualEngineManager manager = DualEngineManagerTest.started(EngineType.OPENGL_AZDO);
        CustomChunkBuilder builder = new CustomChunkBuilder(manager, manager.getChunkRenderCache());
        // Holding the manager's lock keeps the workers waiting on their upload.
        synchronized (manager) {
            for (int x = 0; x < 6; x++) {
                builder.scheduleChunkRebuild(pack(x, 0), new byte[1]);
            }
            // All six are still pending because no worker can finish its upload while this lock is
            // held.
            assertEquals(6, builder.getPendingQueueSize());
            // shutdown must clear the queue without waiting for the blocked workers, or this test
            // would hang here.
            builder.shutdown();
            assertEquals(0, builder.getPendingQueueSize());
        }
        // After shutdown the builder's executor refuses new work with RejectedExecutionException.
        assertThrows(RejectedExecutionException.class, () -> builder.scheduleChunkRebuild(pack(9, 0), new byte[1]));
    }

    @Test
    void meshRejectsAnIndexOutsideItsVertices() {
        // The mesh declares 4 vertices, so valid indices run 0 to 3, and index 4 must be rejected
        // at construction.
        assertThrows(IllegalArgumentException.class,
                () -> new ChunkMeshData(0, 4, 3, new byte[128], new int[] {0, 1, 4}, 0, 0, 0, 16, 16, 16));
    }
}
