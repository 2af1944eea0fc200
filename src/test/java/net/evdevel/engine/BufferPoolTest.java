package net.evdevel.engine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.function.LongConsumer;

import org.junit.jupiter.api.Test;

import net.evdevel.engine.opengl.AzdoBufferPool;
import net.evdevel.engine.vulkan.VulkanBufferPool;

class BufferPoolTest {
    /**
     * Lets both pools share one test despite their differently named methods.
     */
    interface Allocator {
        int allocate(long chunkPos, int sizeBytes);
    }

    /** Fills a pool of capacity 16 units, then frees and reallocates across the gaps. */
    private static void firstFitAndCoalescing(int unit, Allocator allocate, LongConsumer free) {
        // Offsets are in bytes; both pools hold 16 units (16 MiB in 1 MiB units, 1 MiB in 64 KiB
        // units).
        assertEquals(0, allocate.allocate(1, 6 * unit));
        assertEquals(6 * unit, allocate.allocate(2, 6 * unit));
        assertEquals(12 * unit, allocate.allocate(3, 4 * unit));
        // A full pool returns -1 rather than throwing.
        assertEquals(-1, allocate.allocate(4, unit));

        free.accept(1);
        free.accept(3);
        // First fit takes the lowest gap, not the tighter one at 12 units.
        assertEquals(0, allocate.allocate(4, 3 * unit));
        free.accept(4);
        // Freeing the middle block merges it with the free blocks on both sides.
        free.accept(2);
        // 16 units fit only if all freed ranges merged back into one block starting at 0.
        assertEquals(0, allocate.allocate(5, 16 * unit));
    }

    @Test
    void azdoPoolFirstFitAndCoalescing() {
        AzdoBufferPool pool = new AzdoBufferPool(16 * 1024 * 1024);
        // Allocating before initialize throws instead of returning -1.
        assertThrows(IllegalStateException.class, () -> pool.allocateChunkBuffer(1, 16));
        pool.initialize();
        firstFitAndCoalescing(1024 * 1024, pool::allocateChunkBuffer, pool::freeChunkBuffer);
    }

    @Test
    void vulkanPoolFirstFitAndCoalescing() {
        VulkanBufferPool pool = new VulkanBufferPool(1024 * 1024);
        assertThrows(IllegalStateException.class, () -> pool.allocateVkBuffer(1, 16));
        pool.initialize();
        firstFitAndCoalescing(64 * 1024, pool::allocateVkBuffer, pool::freeVkBuffer);
    }
}
