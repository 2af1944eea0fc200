package net.evdevel.engine.vulkan;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Simulates a managed Vulkan Buffer Pool (VkBuffer allocator).
 * Hands out slices of one mega-buffer to individual chunk sections.
 */
public class VulkanBufferPool {
    /**
     * Never below 1 MiB: the constructor raises any smaller request, including zero or negative
     * values.
     */
    private final int capacityBytes;
    private int allocatedBytes = 0;
    private boolean active = false;

    // Map chunkPosLong -> allocated byte size
    private final Map<Long, Integer> allocations = new ConcurrentHashMap<>();
    // Map chunkPosLong -> mega-buffer offset
    private final Map<Long, Integer> chunkOffsetMap = new ConcurrentHashMap<>();
    // Simple free list of offsets and sizes to handle deallocations
    private final List<FreeBlock> freeList = new ArrayList<>();

    /**
     * One contiguous unused range; freeList keeps these sorted by offset so neighbours can be
     * merged on free.
     */
    private static class FreeBlock {
        int offset;
        int size;
        FreeBlock(int offset, int size) { this.offset = offset; this.size = size; }
    }

    public VulkanBufferPool(int capacityBytes) {
        this.capacityBytes = Math.max(1024 * 1024, capacityBytes); // Minimum 1MB limit
    }

    /**
     * Initializes the pool with a single free block spanning the whole capacity.
     */
    public synchronized void initialize() {
        this.active = true;
        this.allocatedBytes = 0;
        allocations.clear();
        chunkOffsetMap.clear();
        freeList.clear();
        // The whole capacity starts as one free range, so after initialize the first fitting
        // allocation always lands at offset 0.
        freeList.add(new FreeBlock(0, capacityBytes));
    }

    /**
     * Allocates a VkBuffer for a chunk.
     * 
     * @param chunkPos Packed chunk section position
     * @param sizeBytes Buffer size
     * @return Offset into the mega-buffer, or -1 if out of memory
     */
    public synchronized int allocateVkBuffer(long chunkPos, int sizeBytes) {
        if (!active) {
            throw new IllegalStateException("VulkanBufferPool is not active");
        }
        // Zero, negative and oversized requests report out of memory instead of throwing.
        if (sizeBytes <= 0) return -1;
        if (sizeBytes > capacityBytes) return -1;

        // Free previous allocation if it exists
        if (allocations.containsKey(chunkPos)) {
            freeVkBuffer(chunkPos);
        }

        int selectedIndex = -1;
        // First fit: takes the lowest-offset block large enough, not the smallest one.
        for (int i = 0; i < freeList.size(); i++) {
            if (freeList.get(i).size >= sizeBytes) {
                selectedIndex = i;
                break;
            }
        }

        if (selectedIndex == -1) {
            return -1; // Out of memory
        }

        FreeBlock block = freeList.get(selectedIndex);
        int offset = block.offset;

        if (block.size == sizeBytes) {
            freeList.remove(selectedIndex);
        } else {
            // Splits from the front, e.g. a free block at 0 of size 1000 with a 300-byte request
            // returns 0 and leaves 300..1000 free.
            block.offset += sizeBytes;
            block.size -= sizeBytes;
        }

        allocations.put(chunkPos, sizeBytes);
        chunkOffsetMap.put(chunkPos, offset);
        allocatedBytes += sizeBytes;

        return offset;
    }

    /**
     * Frees a previously allocated chunk buffer.
     */
    public synchronized void freeVkBuffer(long chunkPos) {
        // Freeing an unknown chunk is a no-op because both lookups return null.
        Integer sz = allocations.remove(chunkPos);
        Integer offset = chunkOffsetMap.remove(chunkPos);
        if (sz != null && offset != null) {
            allocatedBytes = Math.max(0, allocatedBytes - sz);
            
            FreeBlock newBlock = new FreeBlock(offset, sz);
            int insertIndex = 0;
            // Keeps the list sorted by offset; the merge steps below rely on that order.
            while (insertIndex < freeList.size() && freeList.get(insertIndex).offset < offset) {
                insertIndex++;
            }
            freeList.add(insertIndex, newBlock);

            // Merge adjacent free blocks
            // 1. Merge with next block
            if (insertIndex + 1 < freeList.size()) {
                FreeBlock next = freeList.get(insertIndex + 1);
                if (newBlock.offset + newBlock.size == next.offset) {
                    newBlock.size += next.size;
                    freeList.remove(insertIndex + 1);
                }
            }

            // 2. Merge with previous block
            if (insertIndex > 0) {
                FreeBlock prev = freeList.get(insertIndex - 1);
                if (prev.offset + prev.size == newBlock.offset) {
                    prev.size += newBlock.size;
                    // newBlock is still at insertIndex here because only entries after it were
                    // removed above.
                    freeList.remove(insertIndex); // index of newBlock
                }
            }
        }
    }

    /**
     * After cleanup allocateVkBuffer throws until initialize is called again.
     */
    public synchronized void cleanup() {
        this.active = false;
        this.allocatedBytes = 0;
        allocations.clear();
        chunkOffsetMap.clear();
        freeList.clear();
    }

    public boolean isActive() { return active; }
    public int getCapacityBytes() { return capacityBytes; }
    public int getAllocatedBytes() { return allocatedBytes; }
}
