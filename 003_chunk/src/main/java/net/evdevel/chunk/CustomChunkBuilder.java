package net.evdevel.chunk;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evdevel.engine.DualEngineManager;

public class CustomChunkBuilder {
    private final DualEngineManager engineManager;
    private final ChunkRenderCache renderCache;
    private final ExecutorService workerPool;
    private final ConcurrentLinkedQueue<Long> pendingRebuildQueue = new ConcurrentLinkedQueue<>();
    private final AtomicBoolean bypassActive = new AtomicBoolean(true);

    private static final byte[] EMPTY_VBUF = new byte[0];
    private static final int[] EMPTY_IBUF = new int[0];

    public CustomChunkBuilder(DualEngineManager engineManager, ChunkRenderCache renderCache) {
        this.engineManager = engineManager;
        this.renderCache = renderCache;
        // Two daemon workers, which do not keep the JVM alive.
        this.workerPool = Executors.newFixedThreadPool(2, r -> {
            Thread t = new Thread(r, "evdevel-chunk-worker");
            t.setDaemon(true);
            return t;
        });
    }

    public boolean isBypassActive() {
        return bypassActive.get();
    }

    public void setBypassActive(boolean active) {
        bypassActive.set(active);
    }

    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData) {
        scheduleChunkRebuild(chunkPos, simulatedBlockData, 0, 0);
    }

    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData, double playerX, double playerZ) {
        // While inactive, requests are dropped, not queued for later.
        if (!bypassActive.get()) {
            return;
        }

        pendingRebuildQueue.offer(chunkPos);

        workerPool.submit(() -> {
            try {
                // A null array yields an empty mesh; otherwise 4 vertices per byte, at least 8, so
                // 3 bytes give 12 and an empty array gives 8.
                int vertexCount = simulatedBlockData != null ? Math.max(8, simulatedBlockData.length * 4) : 0;
                // Six indices per four vertices, so 12 vertices give 18 indices; integer division
                // drops any remainder.
                int indexCount = vertexCount > 0 ? ((vertexCount / 4) * 6) : 0;

                // 32 bytes per vertex, so 12 vertices take 384 bytes; zero counts share the static
                // empty arrays.
                byte[] vBuf = vertexCount == 0 ? EMPTY_VBUF : new byte[vertexCount * 32];
                int[] iBuf = indexCount == 0 ? EMPTY_IBUF : new int[indexCount];

                // chunkPos packs X in the low 32 bits and Z in the high 32 bits
                int chunkX = (int) (chunkPos & 0xFFFFFFFFL);
                int chunkZ = (int) (chunkPos >>> 32);

                ChunkMeshData mesh = new ChunkMeshData(
                    chunkPos,
                    vertexCount,
                    indexCount,
                    vBuf,
                    iBuf,
                    chunkX * 16f, -64f, chunkZ * 16f,
                    (chunkX + 1) * 16f, 320f, (chunkZ + 1) * 16f,
                    false
                );

                if (engineManager != null) {
                    engineManager.uploadChunkMesh(chunkPos, mesh);
                } else {
                    renderCache.put(chunkPos, mesh);
                }
            } catch (Exception e) {
                // a failed rebuild is dropped silently
            } finally {
                // Runs on success and failure, so the pending count covers only queued or running
                // rebuilds. A position offered twice keeps one entry until its second task ends.
                pendingRebuildQueue.remove(chunkPos);
            }
        });
    }

    public int getPendingQueueSize() {
        return pendingRebuildQueue.size();
    }

    public void shutdown() {
        pendingRebuildQueue.clear();
    }
}
