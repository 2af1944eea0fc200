// Stand-in for Minecraft's entity class (intermediary name): a position and the squared distance.
package net.minecraft;

public class class_1297 {
    /**
     * Unlike real entities, position never changes.
     */
    private final double x, y, z;

    public class_1297(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    /** Squared distance from this entity to the other one. */
    public double method_5858(class_1297 other) {
        double dx = x - other.x, dy = y - other.y, dz = z - other.z;
        return dx * dx + dy * dy + dz * dz;
    }
}
