/*
 * Checks ConfigManager reading, clamping and writing, with a temporary directory supplying the
 * files. Keys are accepted in two spellings; out-of-range and unparsable values are corrected or
 * replaced with defaults, and unreadable input leaves defaults in place. A saved config must load
 * back equal in both the JSON and properties formats.
 */
package net.evdevel.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.evdevel.engine.EngineType;

class ConfigManagerTest {
    @TempDir
    Path dir;

    /**
     * The file name is the only thing that differs between the JSON and properties cases, so its
     * extension is what selects the format.
     */
    private EngineConfig load(String name, String content) throws Exception {
        File file = dir.resolve(name).toFile();
        Files.writeString(file.toPath(), content);
        ConfigManager manager = new ConfigManager(file);
        manager.loadConfig();
        return manager.getConfig();
    }

    @Test
    void loadsJsonAndPropertiesWithBothKeySpellingsClamped() throws Exception {
        // " vulkan " is trimmed to VULKAN; renderDistance 500 is capped at 128;
        // bufferPoolSizeBytes wins over bufferPoolSize (2097152, not 4194304); maxFpsLimit 5 is
        // raised to 60; computeShaderThreads 0 ends as 64.
        EngineConfig json = load("evdevel.json", "{\"activeEngine\": \" vulkan \", \"renderDistance\": 500,"
                + " \"bufferPoolSizeBytes\": 2097152, \"bufferPoolSize\": 4194304, \"maxFpsLimit\": 5,"
                + " \"enableHiZOcclusion\": false, \"computeShaderThreads\": 0}");
        assertEquals(EngineType.VULKAN, json.getActiveEngine());
        assertEquals(128, json.getRenderDistanceChunks());
        assertEquals(2097152, json.getBufferPoolSizeBytes());
        assertEquals(60, json.getMaxFpsLimit());
        assertFalse(json.isEnableHiZOcclusion());
        assertEquals(64, json.getComputeShaderThreads());

        // Here the unknown engine "warp" becomes OPENGL_AZDO; renderDistanceChunks=1 wins over
        // renderDistance=40 and is raised to 2; 100 bytes of pool ends at 16 MiB; 9000 fps is
        // capped at 5000; "yes" is not read as true.
        EngineConfig props = load("evdevel.properties", "activeEngine=warp\nrenderDistance=40\nrenderDistanceChunks=1\n"
                + "bufferPoolSize=100\nmaxFpsLimit=9000\nbypassVanillaChunkBuilder=yes\n");
        assertEquals(EngineType.OPENGL_AZDO, props.getActiveEngine());
        assertEquals(2, props.getRenderDistanceChunks());
        assertEquals(16 * 1024 * 1024, props.getBufferPoolSizeBytes());
        assertEquals(5000, props.getMaxFpsLimit());
        assertFalse(props.isBypassVanillaChunkBuilder());
    }

    @Test
    void emptyOrCorruptFileGivesDefaults() throws Exception {
        EngineConfig defaults = new EngineConfig();
        // Both an empty file and malformed JSON (a string where a number belongs, a key with no
        // value) must load without throwing and leave defaults.
        for (String content : new String[] {"", "{\"renderDistanceChunks\": \"far\", \"maxFpsLimit\": }"}) {
            EngineConfig config = load("evdevel.json", content);
            assertEquals(defaults.getRenderDistanceChunks(), config.getRenderDistanceChunks());
            assertEquals(defaults.getMaxFpsLimit(), config.getMaxFpsLimit());
        }
        // A path that cannot be read as a file.
        Files.createDirectory(dir.resolve("unreadable.json"));
        ConfigManager manager = new ConfigManager(dir.resolve("unreadable.json").toFile());
        manager.loadConfig();
        assertEquals(defaults.getBufferPoolSizeBytes(), manager.getConfig().getBufferPoolSizeBytes());
    }

    @Test
    void savedConfigLoadsBackInBothFormats() throws Exception {
        // The "sub" directory does not exist yet, so saveConfig has to create parent directories.
        for (String name : new String[] {"evdevel.json", "sub/evdevel.properties"}) {
            File file = dir.resolve(name).toFile();
            ConfigManager saver = new ConfigManager(file);
            // Every setter gets a value and each is read back, so a field dropped by either the
            // writer or the reader fails here.
            EngineConfig config = new EngineConfig();
            config.setActiveEngine(EngineType.VULKAN);
            config.setRenderDistanceChunks(24);
            config.setMaxFpsLimit(144);
            config.setBufferPoolSizeBytes(64 * 1024 * 1024);
            config.setEnableAzdoMdi(false);
            config.setEnableVulkanPipeline(false);
            config.setEnableHiZOcclusion(false);
            config.setBypassVanillaChunkBuilder(false);
            config.setComputeShaderThreads(128);
            saver.setConfig(config);
            saver.saveConfig();

            ConfigManager loader = new ConfigManager(file);
            loader.loadConfig();
            EngineConfig loaded = loader.getConfig();
            assertEquals(EngineType.VULKAN, loaded.getActiveEngine(), name);
            assertEquals(24, loaded.getRenderDistanceChunks(), name);
            assertEquals(144, loaded.getMaxFpsLimit(), name);
            assertEquals(64 * 1024 * 1024, loaded.getBufferPoolSizeBytes(), name);
            assertFalse(loaded.isEnableAzdoMdi(), name);
            assertFalse(loaded.isEnableVulkanPipeline(), name);
            assertFalse(loaded.isEnableHiZOcclusion(), name);
            assertFalse(loaded.isBypassVanillaChunkBuilder(), name);
            assertEquals(128, loaded.getComputeShaderThreads(), name);
        }
    }
}
