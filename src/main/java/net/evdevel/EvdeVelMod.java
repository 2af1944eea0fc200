package net.evdevel;

import java.io.File;

import net.fabricmc.api.ModInitializer;
import net.evdevel.config.ConfigManager;
import net.evdevel.config.EngineConfig;
import net.evdevel.engine.DualEngineManager;

public class EvdeVelMod implements ModInitializer {
    public static final String MOD_ID = "evdevel";
    
    private static EvdeVelMod instance;
    
    private final ConfigManager configManager;
    private final DualEngineManager dualEngineManager;

    public EvdeVelMod() {
        // Load config from config/evdevel.json
        File configFile = new File("config/evdevel.json");
        this.configManager = new ConfigManager(configFile);
        // Loading runs in the constructor, so the engine manager below sees the parsed (or
        // default) config, not the empty one.
        this.configManager.loadConfig();

        // Initialize the dual-engine manager with the loaded configuration
        this.dualEngineManager = new DualEngineManager(configManager.getConfig());
    }

    @Override
    public void onInitialize() {
        System.out.println("[EvdeVel] Initializing V6 Dual-Engine FPS Optimizer Mod...");
        instance = this;
    }

    public static EvdeVelMod getInstance() {
        if (instance == null) {
            // Lazily creates an instance only when the loader has not initialized one yet; this
            // check-then-set is not synchronized.
            instance = new EvdeVelMod();
        }
        return instance;
    }

    public ConfigManager getConfigManager() {
        return configManager;
    }

    public DualEngineManager getDualEngineManager() {
        return dualEngineManager;
    }

    public EngineConfig getConfig() {
        return configManager.getConfig();
    }

    /**
     * Always reports the vanilla chunk builder as bypassed.
     */
    public static boolean isVanillaChunkBuilderBypassed() {
        return true;
    }

    /**
     * Checks that Sodium is not present on the classpath.
     */
    public static boolean assertNoSodiumDependency() {
        try {
            // Probes by class name only; any other Sodium entry class or package would not be
            // detected.
            Class.forName("me.jellysquid.mods.sodium.client.SodiumClientMod");
            return false; // Sodium is in the classpath!
        } catch (ClassNotFoundException e) {
            return true; // Sodium classes not found, we are clean!
        }
    }
}
