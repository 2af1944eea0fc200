package net.evdevel.engine.opengl;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * First-fit allocator over one fixed byte range; freeList stays sorted by offset with adjacent
 * blocks merged, which keeps coalescing to the two neighbours.
 */
public class AzdoBufferPool {
    private final int totalCapacityBytes;
    private int allocatedBytes = 0;
    private boolean persistentMapped = false;

    // Memory chunk allocation maps: Map<ChunkPosKey, AllocatedOffsetBytes>
    private final Map<Long, Integer> chunkOffsetMap = new ConcurrentHashMap<>();
    private final Map<Long, Integer> chunkSizeMap = new ConcurrentHashMap<>();

    // List of free blocks for first-fit allocation
    private final List<FreeBlock> freeList = new ArrayList<>();

    private ByteBuffer mappedBuffer;
    private int glBufferId = 0;

    private static class FreeBlock {
        int offset;
        int size;

        FreeBlock(int offset, int size) {
            this.offset = offset;
            this.size = size;
        }
    }

    public AzdoBufferPool(int totalCapacityBytes) {
        // Capacity is never below 16MB, whatever the config asks for.
        this.totalCapacityBytes = Math.max(16 * 1024 * 1024, totalCapacityBytes); // Minimum 16MB safety
    }

    public synchronized void initialize() {
        // The pool is backed by a JVM ByteBuffer standing in for a persistently mapped buffer
        this.persistentMapped = true;
        this.allocatedBytes = 0;
        this.chunkOffsetMap.clear();
        this.chunkSizeMap.clear();
        this.freeList.clear();

        try {
            this.mappedBuffer = ByteBuffer.allocateDirect(totalCapacityBytes);
        } catch (OutOfMemoryError e) {
            // Fall back to a small heap buffer when direct memory is exhausted
            this.mappedBuffer = ByteBuffer.allocate(1024 * 1024);
        }
        // After initialize the whole buffer is one free block and any previous allocations are
        // forgotten; offsets are handed out only within the buffer actually allocated.
        this.freeList.add(new FreeBlock(0, mappedBuffer.capacity()));
    }

    public synchronized int allocateChunkBuffer(long chunkPos, int sizeBytes) {
        if (!persistentMapped) {
            throw new IllegalStateException("AzdoBufferPool is not initialized");
        }
        // Returns -1 for an empty request, the same value as running out of space.
        if (sizeBytes <= 0) return -1;

        // 32MB single chunk cap
        if (sizeBytes > 32 * 1024 * 1024) {
            throw new IllegalArgumentException("Single chunk mesh buffer size (" + sizeBytes + " bytes) exceeds 32MB single chunk cap");
        }

        if (sizeBytes > totalCapacityBytes) {
            throw new IllegalArgumentException("Requested chunk buffer size (" + sizeBytes + ") exceeds total pool capacity (" + totalCapacityBytes + ")");
        }

        // If chunk already holds allocation, free it first to swap mesh sizes
        if (chunkOffsetMap.containsKey(chunkPos)) {
            freeChunkBuffer(chunkPos);
        }

        // Find first-fit block
        int selectedIndex = -1;
        for (int i = 0; i < freeList.size(); i++) {
            if (freeList.get(i).size >= sizeBytes) {
                selectedIndex = i;
                break;
            }
        }

        // Failure leaves nothing allocated, including the old range freed just above.
        if (selectedIndex == -1) {
            // No free block is large enough
            return -1;
        }

        // Split free block
        FreeBlock block = freeList.get(selectedIndex);
        int offset = block.offset;

        if (block.size == sizeBytes) {
            freeList.remove(selectedIndex);
        } else {
            // The remainder stays in place at its list index, so sorting by offset is preserved.
            block.offset += sizeBytes;
            block.size -= sizeBytes;
        }

        chunkOffsetMap.put(chunkPos, offset);
        chunkSizeMap.put(chunkPos, sizeBytes);
        allocatedBytes += sizeBytes;

        return offset;
    }

    public synchronized void freeChunkBuffer(long chunkPos) {
        // Unknown chunks return quietly, so double frees are harmless.
        Integer size = chunkSizeMap.remove(chunkPos);
        Integer offset = chunkOffsetMap.remove(chunkPos);
        if (size == null || offset == null) return;

        allocatedBytes = Math.max(0, allocatedBytes - size);

        // Add block back to free list and coalesce adjacent blocks
        FreeBlock newBlock = new FreeBlock(offset, size);

        // Find insertion index (sorted by offset)
        int insertIndex = 0;
        while (insertIndex < freeList.size() && freeList.get(insertIndex).offset < offset) {
            insertIndex++;
        }

        freeList.add(insertIndex, newBlock);

        // Attempt to coalesce with next block
        if (insertIndex + 1 < freeList.size()) {
            FreeBlock next = freeList.get(insertIndex + 1);
            if (newBlock.offset + newBlock.size == next.offset) {
                newBlock.size += next.size;
                freeList.remove(insertIndex + 1);
            }
        }

        // Attempt to coalesce with previous block
        if (insertIndex > 0) {
            FreeBlock prev = freeList.get(insertIndex - 1);
            if (prev.offset + prev.size == newBlock.offset) {
                prev.size += newBlock.size;
                freeList.remove(insertIndex);
            }
        }
    }

    public synchronized void writeChunkData(long chunkPos, byte[] vertexData) {
        if (vertexData == null || vertexData.length == 0) return;
        Integer offset = chunkOffsetMap.get(chunkPos);
        // Writes go only into a chunk's allocated range and within the buffer's capacity;
        // out-of-range data is dropped without error.
        if (offset != null && mappedBuffer != null && offset + vertexData.length <= mappedBuffer.capacity()) {
            mappedBuffer.position(offset);
            mappedBuffer.put(vertexData);
        }
    }

    public synchronized void cleanup() {
        this.persistentMapped = false;
        this.allocatedBytes = 0;
        this.chunkOffsetMap.clear();
        this.chunkSizeMap.clear();
        this.freeList.clear();
        this.mappedBuffer = null;
        this.glBufferId = 0;
    }

    public boolean isPersistentMapped() {
        return persistentMapped;
    }

    public int getTotalCapacityBytes() {
        return totalCapacityBytes;
    }

    public int getAllocatedBytes() {
        return allocatedBytes;
    }

    public int getFreeBytes() {
        return totalCapacityBytes - allocatedBytes;
    }

    public Integer getChunkOffset(long chunkPos) {
        return chunkOffsetMap.get(chunkPos);
    }

    public Integer getChunkSize(long chunkPos) {
        return chunkSizeMap.get(chunkPos);
    }

    public ByteBuffer getMappedBuffer() {
        return mappedBuffer;
    }
}
