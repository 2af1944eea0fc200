/*
 * Stores a 4x4 float matrix in column-major order as 16 floats, with row r, column c at m[r +
 * c*4]. identity and multiply change this matrix and return it, so calls chain, as in new
 * Matrix4f(proj).multiply(view).
 */
package net.evdevel.math;

/**
 * Custom column-major 4x4 matrix math helper for Frustum culling.
 */
public class Matrix4f {
    public final float[] m = new float[16];

    public Matrix4f() {
        identity();
    }

    public Matrix4f(Matrix4f src) {
        if (src != null) {
            System.arraycopy(src.m, 0, this.m, 0, 16);
        } else {
            identity();
        }
    }

    public Matrix4f identity() {
        for (int i = 0; i < 16; i++) {
            // i % 5 == 0 picks indices 0, 5, 10 and 15, which are the diagonal.
            m[i] = (i % 5 == 0) ? 1.0f : 0.0f;
        }
        return this;
    }

    /**
     * Multiplies this matrix by another (this = this * s).
     */
    public Matrix4f multiply(Matrix4f s) {
        if (s == null) return this;
        // Sums read this.m all through the loops, so results go into a temporary array; writing in
        // place would spoil later sums, also when s is this matrix.
        float[] res = new float[16];
        for (int r = 0; r < 4; r++) {
            for (int c = 0; c < 4; c++) {
                float sum = 0.0f;
                for (int i = 0; i < 4; i++) {
                    sum += this.m[r + i * 4] * s.m[i + c * 4];
                }
                res[r + c * 4] = sum;
            }
        }
        System.arraycopy(res, 0, this.m, 0, 16);
        return this;
    }

    /**
     * Creates a perspective projection matrix.
     */
    public static Matrix4f createPerspective(float fovDeg, float aspect, float zNear, float zFar) {
        Matrix4f mat = new Matrix4f();
        // Invalid input gives the identity instead of dividing by zero or using a negative depth
        // range.
        if (fovDeg <= 0 || aspect <= 0 || zNear >= zFar) {
            return mat.identity();
        }

        // With fovDeg 90 the tangent of 45 degrees is 1, so m[5] becomes 1 and m[0] becomes
        // 1/aspect.
        float tanHalfFov = (float) Math.tan(Math.toRadians(fovDeg / 2.0));
        mat.m[0] = 1.0f / (aspect * tanHalfFov);
        mat.m[5] = 1.0f / tanHalfFov;
        mat.m[10] = -(zFar + zNear) / (zFar - zNear);
        // Row 3, column 2 set to -1 copies -z into w for the perspective divide.
        mat.m[11] = -1.0f;
        mat.m[14] = -(2.0f * zFar * zNear) / (zFar - zNear);
        mat.m[15] = 0.0f;
        return mat;
    }
}
