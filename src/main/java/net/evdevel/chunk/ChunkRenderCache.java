package net.evdevel.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Thread-safe concurrent cache for storing chunk rendering meshes, keyed by packed chunk position.
 */
public class ChunkRenderCache {
    /**
     * Keys are boxed packed positions; a ConcurrentHashMap rejects null keys and values, so put
     * guards the value first.
     */
    private final Map<Long, ChunkMeshData> cache = new ConcurrentHashMap<Long, ChunkMeshData>();

    public ChunkRenderCache() {
    }

    /**
     * Registers a prepared mesh into the cache index.
     *
     * @param chunkPos packed chunk position
     * @param meshData ready mesh data
     */
    public void put(long chunkPos, ChunkMeshData meshData) {
        if (meshData == null) {
            throw new IllegalArgumentException("Cannot put null ChunkMeshData into cache");
        }
        cache.put(chunkPos, meshData);
    }

    /**
     * Retrieves cached mesh data if present.
     *
     * @param chunkPos packed chunk position
     * @return ChunkMeshData or null
     */
    public ChunkMeshData get(long chunkPos) {
        return cache.get(chunkPos);
    }

    /**
     * Removes mesh data from cache (e.g. when chunk is unloaded).
     *
     * @param chunkPos packed chunk position
     * @return removed ChunkMeshData or null
     */
    public ChunkMeshData remove(long chunkPos) {
        return cache.remove(chunkPos);
    }

    /**
     * Clears all cached entries.
     */
    public void clear() {
        cache.clear();
    }

    /**
     * Returns the total number of cached chunk meshes.
     *
     * @return cache size
     */
    public int size() {
        return cache.size();
    }

    /**
     * Gets a read-only view of the loaded chunk positions.
     *
     * @return unmodifiable live view of the key set
     */
    public Set<Long> getLoadedChunkPositions() {
        // Live view: positions added or removed later show up in it, and iterating while workers
        // write does not throw.
        return Collections.unmodifiableSet(cache.keySet());
    }

    /**
     * Gets total vertex count over all cached meshes.
     *
     * @return summed vertices
     */
    public long getTotalVertexCount() {
        long sum = 0;
        // Weakly consistent iteration, so the sum may miss or include meshes changed during the
        // loop; a long total avoids int overflow across many meshes.
        for (ChunkMeshData data : cache.values()) {
            sum += data.getVertexCount();
        }
        return sum;
    }
}
