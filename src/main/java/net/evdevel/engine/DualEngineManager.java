/*
 * Holds one OpenGL AZDO engine and one Vulkan engine, both built with the configured pool size,
 * and routes rendering and chunk mesh traffic to whichever one is active. Both initialize and
 * switchToEngine go through tryInitEngine. It starts the requested engine, falls back to OpenGL
 * when Vulkan initialization throws, writes the outcome into the config, and then replays every
 * known mesh into the new engine. Mesh uploads and removals are mirrored into activeMeshMap and
 * the chunk render cache, so a later switch can upload them again. All mutators are synchronized
 * on the manager; renderLevel is not.
 */
package net.evdevel.engine;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.evdevel.chunk.ChunkMeshData;
import net.evdevel.chunk.ChunkRenderCache;
import net.evdevel.config.EngineConfig;
import net.evdevel.engine.opengl.OpenGLAzdoEngine;
import net.evdevel.engine.vulkan.VulkanEngine;
import net.evdevel.math.Matrix4f;

public class DualEngineManager {
    private final EngineConfig config;
    private final ChunkRenderCache chunkRenderCache;

    private final OpenGLAzdoEngine openGLAzdoEngine;
    private final VulkanEngine vulkanEngine;

    private RenderEngine activeEngine;
    private boolean initialized = false;

    private final Map<Long, ChunkMeshData> activeMeshMap = new ConcurrentHashMap<>();

    public DualEngineManager(EngineConfig config, ChunkRenderCache chunkRenderCache) {
        // A null config or cache is replaced with a default instance, so these final fields are
        // never null.
        this.config = config != null ? config : new EngineConfig();
        this.chunkRenderCache = chunkRenderCache != null ? chunkRenderCache : new ChunkRenderCache();

        // Both engines are built here with the same pool size, but only tryInitEngine calls
        // initialize on them.
        int poolSize = this.config.getBufferPoolSizeBytes();
        this.openGLAzdoEngine = new OpenGLAzdoEngine(poolSize);
        this.vulkanEngine = new VulkanEngine(poolSize);
    }

    /**
     * Creates a manager with a fresh chunk render cache.
     */
    public DualEngineManager(EngineConfig config) {
        this(config, new ChunkRenderCache());
    }

    /**
     * Initializes the engine selected in the configuration, unless it is already running.
     */
    public synchronized void initialize() {
        // Returns early only when the flag and the engine's own state agree; if the active engine
        // was cleaned up directly, this falls through and initializes again.
        if (this.initialized && this.activeEngine != null && this.activeEngine.isInitialized()) {
            return;
        }

        // Cleared first so that an exception escaping tryInitEngine, such as one from the OpenGL
        // fallback, leaves the manager reporting not initialized.
        this.initialized = false;
        EngineType target = config.getActiveEngine();
        tryInitEngine(target);
        this.initialized = this.activeEngine != null && this.activeEngine.isInitialized();
    }

    public synchronized void initializeActiveEngine() {
        initialize();
    }

    /**
     * Starts the requested engine and records what actually happened in the config. For example,
     * if the config asks for VULKAN and Vulkan throws "no device", the fallback flag is set with
     * reason "no device", OpenGL becomes active and the config now says OPENGL_AZDO.
     */
    private void tryInitEngine(EngineType target) {
        if (target == EngineType.VULKAN) {
            try {
                vulkanEngine.initialize();
                this.activeEngine = vulkanEngine;
                config.setActiveEngine(EngineType.VULKAN);
                // Clears any earlier fallback reason so it does not linger after a successful
                // start.
                config.setFallbackOccurred(false, "");
            } catch (Exception e) {
                // Some exceptions carry no message, so toString supplies at least the class name
                // as the reason.
                String reason = e.getMessage() != null ? e.getMessage() : e.toString();
                config.setFallbackOccurred(true, reason);

                // Fallback to OpenGL AZDO
                openGLAzdoEngine.initialize();
                this.activeEngine = openGLAzdoEngine;
                // The config is overwritten with the engine that really runs, so a later
                // initialize targets OpenGL and does not retry Vulkan.
                config.setActiveEngine(EngineType.OPENGL_AZDO);
            }
        } else {
            openGLAzdoEngine.initialize();
            this.activeEngine = openGLAzdoEngine;
            config.setActiveEngine(EngineType.OPENGL_AZDO);
            config.setFallbackOccurred(false, "");
        }

        // When switching or initializing, upload / sync any cached chunk meshes to the active engine
        if (this.chunkRenderCache != null) {
            // Merges cached meshes into activeMeshMap: a cached mesh replaces the entry at the
            // same position, and positions missing from the cache keep their entries.
            for (Long pos : this.chunkRenderCache.getLoadedChunkPositions()) {
                ChunkMeshData data = this.chunkRenderCache.get(pos);
                if (data != null) {
                    activeMeshMap.put(pos, data);
                }
            }
        }

        // Sends every tracked mesh to the newly started engine, so a switch keeps the world's
        // geometry.
        if (this.activeEngine != null && this.activeEngine.isInitialized()) {
            for (Map.Entry<Long, ChunkMeshData> entry : activeMeshMap.entrySet()) {
                this.activeEngine.uploadChunkMesh(entry.getKey(), entry.getValue());
            }
        }
    }

    /**
     * Returns true when the target is already running. Otherwise it cleans up the current engine
     * and starts the target. The result is false when a fallback happened: a request for VULKAN
     * that ends on OpenGL returns false even though the manager is initialized. A null target does
     * nothing and returns true.
     */
    public synchronized boolean switchToEngine(EngineType targetType) {
        if (targetType == null) return true;
        if (this.activeEngine != null && this.activeEngine.getEngineType() == targetType && this.activeEngine.isInitialized()) {
            return true;
        }

        if (this.activeEngine != null) {
            // The old engine is released before the new one starts; its meshes survive in
            // activeMeshMap and are uploaded again by tryInitEngine.
            this.activeEngine.cleanup();
        }

        tryInitEngine(targetType);
        this.initialized = this.activeEngine != null && this.activeEngine.isInitialized();
        return this.initialized && this.activeEngine.getEngineType() == targetType;
    }

    /**
     * Alias for switchToEngine.
     */
    public boolean switchEngine(EngineType targetType) {
        return switchToEngine(targetType);
    }

    /**
     * Not synchronized, so frames do not wait on uploads or switches; nothing is drawn while no
     * engine is running.
     */
    public void renderLevel(Matrix4f projectionMatrix, Matrix4f modelViewMatrix, double cameraX, double cameraY, double cameraZ, float tickDelta) {
        if (activeEngine != null && activeEngine.isInitialized()) {
            activeEngine.renderLevel(projectionMatrix, modelViewMatrix, cameraX, cameraY, cameraZ, tickDelta);
        }
    }

    /**
     * The mesh is stored in the map and the cache before it is forwarded, so while no engine runs
     * it is kept and uploaded on the next initialize or switch. A null mesh is ignored.
     */
    public synchronized void uploadChunkMesh(long chunkPos, ChunkMeshData meshData) {
        if (meshData != null) {
            this.activeMeshMap.put(chunkPos, meshData);
            if (this.chunkRenderCache != null) {
                this.chunkRenderCache.put(chunkPos, meshData);
            }
            if (activeEngine != null && activeEngine.isInitialized()) {
                activeEngine.uploadChunkMesh(chunkPos, meshData);
            }
        }
    }

    public synchronized void removeChunkMesh(long chunkPos) {
        this.activeMeshMap.remove(chunkPos);
        if (this.chunkRenderCache != null) {
            this.chunkRenderCache.remove(chunkPos);
        }
        if (activeEngine != null && activeEngine.isInitialized()) {
            activeEngine.removeChunkMesh(chunkPos);
        }
    }

    /**
     * Releases whichever engines report initialized and also empties the chunk cache, so a later
     * initialize has no meshes to replay.
     */
    public synchronized void cleanup() {
        if (this.openGLAzdoEngine != null && this.openGLAzdoEngine.isInitialized()) {
            this.openGLAzdoEngine.cleanup();
        }
        if (this.vulkanEngine != null && this.vulkanEngine.isInitialized()) {
            this.vulkanEngine.cleanup();
        }
        this.activeMeshMap.clear();
        if (this.chunkRenderCache != null) {
            this.chunkRenderCache.clear();
        }
        this.activeEngine = null;
        this.initialized = false;
    }

    public boolean isInitialized() {
        return this.initialized && this.activeEngine != null && this.activeEngine.isInitialized();
    }

    public RenderEngine getActiveEngine() {
        return this.activeEngine;
    }

    public EngineType getActiveEngineType() {
        // Before any engine has started, or after cleanup, this reports the configured target
        // instead.
        return this.activeEngine != null ? this.activeEngine.getEngineType() : this.config.getActiveEngine();
    }

    public OpenGLAzdoEngine getOpenGLAzdoEngine() {
        return this.openGLAzdoEngine;
    }

    public VulkanEngine getVulkanEngine() {
        return this.vulkanEngine;
    }

    public EngineConfig getConfig() {
        return this.config;
    }

    public ChunkRenderCache getChunkRenderCache() {
        return this.chunkRenderCache;
    }
}
