package net.evdevel.engine.vulkan;

import net.evdevel.engine.culling.FrustumCuller;
import net.evdevel.engine.culling.OcclusionCuller;
import net.evdevel.math.Matrix4f;

/**
 * Simulates GPU compute-shader culling: updates the frustum and
 * estimates the number of visible draws.
 */
public class VulkanComputeCuller {
    /**
     * Until initialize runs, executeCullingPass does nothing and the visible count stays 0.
     */
    private boolean initialized = false;
    private final FrustumCuller frustumCuller;
    private final OcclusionCuller occlusionCuller;
    private int visibleDrawCount = 0;

    public VulkanComputeCuller() {
        this.frustumCuller = new FrustumCuller();
        this.occlusionCuller = new OcclusionCuller();
    }

    public void initialize() {
        this.initialized = true;
        this.visibleDrawCount = 0;
    }

    /**
     * Executes the culling pass.
     * 
     * @param projectionMatrix Projection matrix
     * @param modelViewMatrix ModelView matrix
     * @param cameraX Camera X
     * @param cameraY Camera Y
     * @param cameraZ Camera Z
     * @param totalChunkCount Total uploaded chunk meshes
     */
    public void executeCullingPass(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, 
                                   double cameraX, double cameraY, double cameraZ, int totalChunkCount) {
        if (!initialized) return;

        // A null matrix is treated as identity so a missing matrix never stops the frustum update.
        Matrix4f proj = projectionMatrix != null ? projectionMatrix : new Matrix4f();
        Matrix4f view = modelViewMatrix != null ? modelViewMatrix : new Matrix4f();
        // Copies proj before multiplying so the caller's matrix is not changed; the result is proj
        // * view.
        Matrix4f viewProj = new Matrix4f(proj).multiply(view);

        frustumCuller.updateFrustum(viewProj);

        // Chunks are not tested individually; a fixed fraction is assumed visible
        visibleDrawCount = Math.min(totalChunkCount, Math.max(0, (int)(totalChunkCount * 0.88)));
    }

    public boolean isInitialized() { return initialized; }
    public int getVisibleDrawCount() { return visibleDrawCount; }
    public FrustumCuller getFrustumCuller() { return frustumCuller; }
    public OcclusionCuller getOcclusionCuller() { return occlusionCuller; }

    public void cleanup() {
        this.initialized = false;
        this.visibleDrawCount = 0;
        // The occlusion culler is cleared on cleanup but the frustum culler is not reset.
        occlusionCuller.clear();
    }
}
