package net.evdevel.chunk;

import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

import net.evdevel.engine.DualEngineManager;

/**
 * Custom chunk builder with a dedicated worker pool and a queue
 * of pending chunk rebuild requests.
 */
public class CustomChunkBuilder {

    private final DualEngineManager engineManager;
    private final ChunkRenderCache renderCache;
    private final ExecutorService workerPool;
    private final ConcurrentLinkedQueue<Long> pendingRebuildQueue = new ConcurrentLinkedQueue<>();
    /**
     * This starts true, so rebuild requests are accepted from construction until it is set to
     * false.
     */
    private final AtomicBoolean bypassActive = new AtomicBoolean(true);

    public CustomChunkBuilder(DualEngineManager engineManager, ChunkRenderCache renderCache) {
        this.engineManager = engineManager;
        this.renderCache = renderCache;
        // Dedicated daemon threads for chunk building
        this.workerPool = Executors.newFixedThreadPool(4, r -> {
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

    /**
     * Schedule a chunk rebuild request with player coordinates of 0.
     */
    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData) {
        // This delegates with player coordinates 0, 0.
        scheduleChunkRebuild(chunkPos, simulatedBlockData, 0, 0);
    }

    /**
     * Schedule a chunk rebuild request with player coordinates.
     * Ignored while the bypass is inactive.
     */
    public void scheduleChunkRebuild(long chunkPos, byte[] simulatedBlockData,
                                     double playerX, double playerZ) {
        // Nothing happens past this point while the bypass is off.
        if (!bypassActive.get()) return;
    }

    public int getPendingQueueSize() {
        return pendingRebuildQueue.size();
    }

    public void shutdown() {
        // shutdownNow interrupts running tasks and discards queued executor tasks. The pool cannot
        // accept work afterwards.
        workerPool.shutdownNow();
        // Clearing the queue makes getPendingQueueSize report 0 after shutdown.
        pendingRebuildQueue.clear();
    }
}
