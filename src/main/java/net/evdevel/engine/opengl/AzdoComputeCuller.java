/*
 * Counts how many chunk meshes survive culling in one frame and keeps that number for
 * getVisibleDrawCount. Each pass multiplies projection by model-view, feeds the result to the
 * FrustumCuller, and tests each mesh's bounding box against the frustum. Boxes that pass are then
 * checked against the occlusion flags held by the OcclusionCuller. initialize must run first:
 * before it, and after cleanup, a pass returns without touching the count.
 */
package net.evdevel.engine.opengl;

import java.util.Map;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.engine.culling.FrustumCuller;
import net.evdevel.engine.culling.OcclusionCuller;
import net.evdevel.math.Matrix4f;

public class AzdoComputeCuller {
    private boolean initialized = false;
    private final FrustumCuller frustumCuller = new FrustumCuller();
    private final OcclusionCuller occlusionCuller = new OcclusionCuller();
    private int visibleDrawCount = 0;

    private int computeProgramId = 0;

    public void initialize() {
        this.initialized = true;
        this.visibleDrawCount = 0;
    }

    /**
     * Passing no meshes always takes the estimate branch below.
     */
    public void executeCullingPass(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, int totalChunkCount) {
        executeCullingPassWithMeshes(projectionMatrix, modelViewMatrix, cameraX, cameraY, cameraZ, null, totalChunkCount);
    }

    /**
     * With meshes, the count is exact. Without them, it is 85% of fallbackTotalCount, truncated:
     * 100 gives 85 and 1 gives 0.
     */
    public void executeCullingPassWithMeshes(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, Map<Long, ChunkMeshData> uploadedMeshes, int fallbackTotalCount) {
        if (!initialized) return;

        // A missing matrix is replaced by a default-constructed Matrix4f, so the multiplication
        // below still has two operands.
        Matrix4f p = projectionMatrix != null ? projectionMatrix : new Matrix4f();
        Matrix4f mv = modelViewMatrix != null ? modelViewMatrix : new Matrix4f();
        Matrix4f viewProj = new Matrix4f(p).multiply(mv);
        frustumCuller.updateFrustum(viewProj);

        if (uploadedMeshes != null && !uploadedMeshes.isEmpty()) {
            int visibleCount = 0;
            for (Map.Entry<Long, ChunkMeshData> entry : uploadedMeshes.entrySet()) {
                long chunkPos = entry.getKey();
                ChunkMeshData mesh = entry.getValue();
                
                boolean visible = frustumCuller.isBoxVisible(
                        mesh.getMinX(), mesh.getMinY(), mesh.getMinZ(),
                        mesh.getMaxX(), mesh.getMaxY(), mesh.getMaxZ(),
                        cameraX, cameraY, cameraZ
                );

                // The occlusion flag is consulted only for boxes already inside the frustum, and
                // only while occlusion culling is enabled.
                if (visible && occlusionCuller.isEnabled()) {
                    if (occlusionCuller.isChunkOccluded(chunkPos, mesh.getMinX(), mesh.getMinY(), mesh.getMinZ(), mesh.getMaxX(), mesh.getMaxY(), mesh.getMaxZ())) {
                        visible = false;
                    }
                }

                if (visible) {
                    visibleCount++;
                }
            }
            this.visibleDrawCount = visibleCount;
        } else {
            // Without mesh data, estimate the visible count as a fixed share of the total
            this.visibleDrawCount = Math.min(fallbackTotalCount, Math.max(0, (int)(fallbackTotalCount * 0.85)));
        }
    }

    public boolean isInitialized() {
        return initialized;
    }

    public int getVisibleDrawCount() {
        return visibleDrawCount;
    }

    public FrustumCuller getFrustumCuller() {
        return frustumCuller;
    }

    public OcclusionCuller getOcclusionCuller() {
        return occlusionCuller;
    }

    /**
     * Drops the occlusion flags and resets the count; the frustum culler keeps its last frustum.
     */
    public void cleanup() {
        this.initialized = false;
        this.visibleDrawCount = 0;
        this.occlusionCuller.clear();
        this.computeProgramId = 0;
    }
}
