/*
 * Bundles one chunk section's mesh: packed vertex bytes, an int index array, an axis-aligned
 * bounding box and an LOD flag. The constructor rejects oversized vertex buffers and out-of-range
 * indices, then clamps counts at zero and replaces null arrays with empty ones, so getters and
 * isEmpty never see null.
 */
package net.evdevel.chunk;

/**
 * Holds compiled mesh data for a single chunk section including
 * vertex buffers, index buffers, and bounding volume data.
 *
 * Validates the payload on construction to reject corrupted buffers.
 */
public class ChunkMeshData {

    private final long chunkPos;
    private final int vertexCount;
    private final int indexCount;
    private final byte[] vertexBuffer;
    private final int[] indexBuffer;
    private final float minX, minY, minZ;
    private final float maxX, maxY, maxZ;
    private final boolean isLOD;

    /**
     * Delegates with isLOD set to false.
     */
    public ChunkMeshData(long chunkPos, int vertexCount, int indexCount,
                        byte[] vertexBuffer, int[] indexBuffer,
                        float minX, float minY, float minZ,
                        float maxX, float maxY, float maxZ) {
        this(chunkPos, vertexCount, indexCount, vertexBuffer, indexBuffer,
             minX, minY, minZ, maxX, maxY, maxZ, false);
    }

    public ChunkMeshData(long chunkPos, int vertexCount, int indexCount,
                        byte[] vertexBuffer, int[] indexBuffer,
                        float minX, float minY, float minZ,
                        float maxX, float maxY, float maxZ,
                        boolean isLOD) {
        // Payload validation - reject corrupted buffers
        if (vertexBuffer != null && vertexBuffer.length > 32 * 1024 * 1024) {
            // The limit is 32 * 1024 * 1024 = 33,554,432 bytes; a buffer of exactly that length
            // passes.
            throw new IllegalArgumentException(
                "Chunk mesh exceeds maximum buffer capacity of 32MB");
        }

        // Validate index buffer integrity; with no vertices every index is out of bounds
        if (indexBuffer != null && indexCount > 0) {
            // Every array element is scanned, not just the first indexCount; no scan runs when
            // indexCount is zero or negative.
            for (int idx : indexBuffer) {
                // With vertexCount 4, indices 0 to 3 pass and 4 throws; when vertexCount is zero
                // or negative, both branches reject every index.
                if (idx < 0 || (vertexCount > 0 ? idx >= vertexCount : idx >= 0)) {
                    throw new IllegalArgumentException(
                        "Corrupted index buffer: index " + idx +
                        " out of bounds for vertex count " + vertexCount);
                }
            }
        }

        this.chunkPos = chunkPos;
        // Clamping comes after validation, so the checks above used the raw, possibly negative
        // counts.
        this.vertexCount = Math.max(0, vertexCount);
        this.indexCount = Math.max(0, indexCount);
        this.vertexBuffer = vertexBuffer != null ? vertexBuffer : new byte[0];
        this.indexBuffer = indexBuffer != null ? indexBuffer : new int[0];
        this.minX = minX;
        this.minY = minY;
        this.minZ = minZ;
        this.maxX = maxX;
        this.maxY = maxY;
        this.maxZ = maxZ;
        this.isLOD = isLOD;
    }

    public long getChunkPos() { return chunkPos; }
    public int getVertexCount() { return vertexCount; }
    public int getIndexCount() { return indexCount; }
    /**
     * Returns the stored array itself, so a caller's writes change this mesh.
     */
    public byte[] getVertexBuffer() { return vertexBuffer; }
    public int[] getIndexBuffer() { return indexBuffer; }
    public float getMinX() { return minX; }
    public float getMinY() { return minY; }
    public float getMinZ() { return minZ; }
    public float getMaxX() { return maxX; }
    public float getMaxY() { return maxY; }
    public float getMaxZ() { return maxZ; }
    public boolean isLOD() { return isLOD; }

    public boolean isEmpty() {
        // A null vertexBuffer was replaced by an empty array, so it reports true here.
        return vertexCount == 0 || vertexBuffer.length == 0;
    }

    public boolean containsNan() {
        // Only the bounding box is checked; the vertex bytes are not inspected.
        return Float.isNaN(minX) || Float.isNaN(minY) || Float.isNaN(minZ) ||
               Float.isNaN(maxX) || Float.isNaN(maxY) || Float.isNaN(maxZ);
    }
}
