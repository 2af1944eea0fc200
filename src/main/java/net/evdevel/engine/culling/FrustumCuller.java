package net.evdevel.engine.culling;

import net.evdevel.math.Matrix4f;

/**
 * Tests axis-aligned boxes against the six clip planes of a view-projection matrix.
 */
public class FrustumCuller {
    /**
     * Planes as (a, b, c, d) with a*x + b*y + c*z + d >= 0 inside: left, right, bottom, top, near,
     * far.
     */
    private final float[][] planes = new float[6][4];

    /**
     * Extracts the planes from the column-major matrix: each is row 3 plus or minus row 0, 1 or 2.
     */
    public void updateFrustum(Matrix4f viewProj) {
        float[] m = viewProj.m;
        for (int i = 0; i < 6; i++) {
            // i = 0,1 use row 0, 2,3 use row 1, and 4,5 use row 2; even i adds, odd i subtracts.
            int row = i / 2;
            float sign = (i % 2 == 0) ? 1.0f : -1.0f;
            for (int c = 0; c < 4; c++) {
                // Element (row, column c) sits at index row + c*4. For the far plane (i = 5) this
                // gives row 3 minus row 2.
                planes[i][c] = m[3 + c * 4] + sign * m[row + c * 4];
            }
        }
    }

    /**
     * Takes the box in world space and tests it relative to the camera, since the model-view
     * carries no camera translation. False only when the box lies wholly outside one plane.
     */
    public boolean isBoxVisible(double minX, double minY, double minZ, double maxX, double maxY, double maxZ,
                                double cameraX, double cameraY, double cameraZ) {
        double x0 = minX - cameraX, y0 = minY - cameraY, z0 = minZ - cameraZ;
        double x1 = maxX - cameraX, y1 = maxY - cameraY, z1 = maxZ - cameraZ;
        for (float[] p : planes) {
            // The corner farthest along the plane normal; if even it is outside, the whole box is.
            double x = p[0] >= 0 ? x1 : x0;
            double y = p[1] >= 0 ? y1 : y0;
            double z = p[2] >= 0 ? z1 : z0;
            // Before updateFrustum all planes are zero, so nothing is culled.
            if (p[0] * x + p[1] * y + p[2] * z + p[3] < 0) {
                return false;
            }
        }
        return true;
    }
}
