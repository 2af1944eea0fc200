package net.evdevel.chunk;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evdevel.engine.DualEngineManager;

/**
 * Custom chunk mesh rebuilder.
 * Builds meshes asynchronously on worker threads and tracks the pending rebuild queue.
 */
public class CustomChunkBuilder {
    private final DualEngineManager engineManager;
    private final ChunkRenderCache renderCache;
    private final ExecutorService workerPool;
    private final ConcurrentLinkedQueue<Long> pendingRebuildQueue = new ConcurrentLinkedQueue<Long>();
    /**
     * This starts true, so rebuild requests are accepted from construction until it is set to
     * false.
     */
    private final AtomicBoolean bypassActive = new AtomicBoolean(true);

    private static final byte[] EMPTY_VBUF = new byte[0];
    private static final int[] EMPTY_IBUF = new int[0];

    public CustomChunkBuilder(DualEngineManager engineManager, ChunkRenderCache renderCache) {
        this.engineManager = engineManager;
        this.renderCache = renderCache;
        // Four daemon worker threads, which do not keep the JVM alive.
        this.workerPool = Executors.newFixedThreadPool(4, r -> {
            Thread t = new Thread(r, "evdevel-chunk-worker");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Checks if the custom chunk rebuilder bypass is currently active.
     *
     * @return true if bypass is active
     */
    public boolean isBypassActive() {
        return bypassActive.get();
    }

    /**
     * Toggles the custom chunk builder status.
     *
     * @param active new state
     */
    public void setBypassActive(boolean active) {
        bypassActive.set(active);
    }

    /**
     * Schedule a chunk rebuild request with player coordinates of 0.
     */
    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData) {
        // This delegates with player coordinates 0, 0.
        scheduleChunkRebuild(chunkPos, simulatedBlockData, 0, 0);
    }

    /**
     * Schedules a chunk for asynchronous generation.
     * Ignored while the bypass is inactive.
     * 
     * @param chunkPos packed chunk coordinate
     * @param simulatedBlockData Simple simulated payload of block IDs (one byte per voxel)
     */
    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData,
                                     double playerX, double playerZ) {
        // While inactive, requests are dropped, not queued for later.
        if (!bypassActive.get()) {
            // Bypass disabled; nothing is scheduled
            return;
        }

        // Queued before submit so the pending count already covers the task when it starts; if
        // submit is rejected after shutdown, the position stays queued.
        pendingRebuildQueue.offer(chunkPos);

        workerPool.submit(() -> {
            try {
                // A null array yields an empty mesh; otherwise 4 vertices per byte, at least 8, so
                // 3 bytes give 12 and an empty array gives 8.
                int vertexCount = simulatedBlockData != null ? Math.max(8, simulatedBlockData.length * 4) : 0;
                // Six indices per four-vertex quad. Example: 40 vertices give 10 quads and 60
                // indices.
                int indexCount = vertexCount > 0 ? (vertexCount / 4) * 6 : 0;

                // 32 bytes per vertex, so 12 vertices take 384 bytes; zero counts share the static
                // empty arrays.
                byte[] vBuf = vertexCount == 0 ? EMPTY_VBUF : new byte[vertexCount * 32];
                int[] iBuf = indexCount == 0 ? EMPTY_IBUF : new int[indexCount];

                // chunkPos packs X in the low 32 bits and Z in the high 32 bits
                int chunkX = (int) (chunkPos & 0xFFFFFFFFL);
                int chunkZ = (int) (chunkPos >>> 32);

                // Build final ChunkMeshData pack
                ChunkMeshData mesh = new ChunkMeshData(
                    chunkPos, vertexCount, indexCount, vBuf, iBuf,
                    chunkX * 16.0f, -64f, chunkZ * 16.0f,
                    (chunkX + 1) * 16.0f, 320f, (chunkZ + 1) * 16.0f
                );

                // Hand the mesh to the engine manager
                if (engineManager != null) {
                    engineManager.uploadChunkMesh(chunkPos, mesh);
                } else {
                    // Fallback caching directly if engine not ready
                    renderCache.put(chunkPos, mesh);
                }
            } catch (Exception e) {
                // Report mesh generation errors and keep the worker pool alive
                System.err.println("[EvdeVel] Chunk mesh rebuild failed for " + chunkPos + ": " + e);
                return;
            } finally {
                // Runs on success and failure alike; removes one matching entry, so a chunk
                // scheduled twice stays queued until both tasks finish.
                pendingRebuildQueue.remove(chunkPos);
            }
        });
    }

    /**
     * Gets the current size of pending rebuild tasks.
     *
     * @return size of task queue
     */
    public int getPendingQueueSize() {
        return pendingRebuildQueue.size();
    }

    /**
     * Stops the worker threads immediately and clears the pending queue.
     */
    public void shutdown() {
        // shutdownNow interrupts running tasks and discards queued executor tasks. The pool cannot
        // accept work afterwards.
        workerPool.shutdownNow();
        // Clearing the queue makes getPendingQueueSize report 0 after shutdown.
        pendingRebuildQueue.clear();
    }
}
