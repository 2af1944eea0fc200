/*
 * Keeps a per-chunk occluded flag that callers set with setChunkOccluded and read back with
 * isChunkOccluded. The query ignores its bounding-box arguments, so its answer comes only from the
 * stored flag. A disabled culler reports nothing as occluded. rebuildHiZPyramid recomputes the
 * level count and drops all flags.
 */
package net.evdevel.engine.culling;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class OcclusionCuller {
    private boolean enabled = true;
    private final Map<Long, Boolean> occlusionStatusMap = new ConcurrentHashMap<>();
    private int hiZPyramidLevels = 6;

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void rebuildHiZPyramid(int width, int height) {
        if (!enabled) return;
        // The level count is floor(log2 of the larger side). For example, 1920x1080 gives
        // log2(1920) ≈ 10.9, so 10. Zero or negative sizes clamp to 1, which gives 0.
        hiZPyramidLevels = (int) (Math.log(Math.max(1, Math.max(width, height))) / Math.log(2));
        occlusionStatusMap.clear();
    }

    public boolean isChunkOccluded(long chunkPos, float minX, float minY, float minZ, float maxX, float maxY, float maxZ) {
        if (!enabled) return false;
        Boolean status = occlusionStatusMap.get(chunkPos);
        // A chunk with no recorded flag counts as not occluded.
        return status != null && status;
    }

    public void setChunkOccluded(long chunkPos, boolean occluded) {
        occlusionStatusMap.put(chunkPos, occluded);
    }

    public void clear() {
        occlusionStatusMap.clear();
    }

    public int getHiZPyramidLevels() {
        return hiZPyramidLevels;
    }
}
