/*
 * Loads engine settings from a file into an EngineConfig and writes them back. loadConfig reads
 * the whole file and picks a reader: a regex-based JSON-like extractor when the trimmed text
 * starts with "{" or the name ends in ".json", otherwise java.util.Properties. It then runs
 * validateAndSanitize and installs the result, falling back to a fresh default EngineConfig on a
 * missing or empty file or any exception. saveConfig picks the writer by file extension alone, so
 * a non-.json file whose text starts with "{" loads as JSON but saves as Properties.
 */
package net.evdevel.config;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.evdevel.engine.EngineType;

/**
 * Manager class handling configurations and properties parsing.
 * Implements simple, lightweight Properties-based and JSON-like reading
 * without external Gson or YAML dependencies.
 */
public class ConfigManager {
    private final File configFile;
    /**
     * Never null: the constructor sets a default, loadConfig assigns only new or validated
     * instances, and setConfig ignores null.
     */
    private EngineConfig currentConfig;

    public ConfigManager(File configFile) {
        this.configFile = configFile;
        this.currentConfig = new EngineConfig();
    }

    public EngineConfig getConfig() {
        return currentConfig;
    }

    /**
     * Safe loading with absolute fallbacks.
     * If file is unreadable, corrupted, or missing, it loads default parameters.
     */
    public void loadConfig() {
        // A null reference, a missing file or a zero-length file gives defaults without reading
        // anything; no file is created here.
        if (configFile == null || !configFile.exists() || configFile.length() == 0) {
            // New safe default configuration
            this.currentConfig = new EngineConfig();
            return;
        }

        try {
            // Trimming lets a file that begins with whitespace or newlines still be detected as
            // JSON by its leading "{".
            String content = new String(Files.readAllBytes(configFile.toPath()), StandardCharsets.UTF_8).trim();
            
            // Check if it looks like JSON
            EngineConfig config = new EngineConfig();
            // The extension alone is enough, so config/evdevel.json holding Properties text such
            // as activeEngine=X goes to the JSON parser, whose patterns need a quoted key, finds
            // nothing and leaves every default.
            if (content.startsWith("{") || (configFile.getName() != null && configFile.getName().endsWith(".json"))) {
                parseJsonConfig(content, config);
            } else {
                // Try standard Java Properties format
                parsePropertiesConfig(configFile, config);
            }
            
            // Enforce hard validations
            config.validateAndSanitize();
            
            // Reached only if parsing and validation did not throw; on an exception the catch
            // installs a new default rather than keeping the previously active config.
            this.currentConfig = config;
        } catch (Exception e) {
            // Never crash on bad configurations; fall back to the default setup
            this.currentConfig = new EngineConfig();
        }
    }

    // Reads the Java Properties format
    private void parsePropertiesConfig(File file, EngineConfig config) {
        // The file is opened a second time here; Properties.load on a stream decodes it as
        // ISO-8859-1, not the UTF-8 used above.
        try (FileInputStream fis = new FileInputStream(file)) {
            Properties props = new Properties();
            props.load(fis);

            // If fromString yields null, setActiveEngine keeps the current engine.
            if (props.containsKey("activeEngine")) {
                config.setActiveEngine(EngineType.fromString(props.getProperty("activeEngine")));
            }
            
            // A value that is not an integer, e.g. renderDistance=abc, is skipped and the default
            // 16 stays; out-of-range numbers are clamped by the setter, so 200 becomes 128.
            if (props.containsKey("renderDistance")) {
                try {
                    config.setRenderDistanceChunks(Integer.parseInt(props.getProperty("renderDistance")));
                } catch (NumberFormatException ignore) {}
            }
            // Checked after the short key, so renderDistanceChunks wins when both are present, the
            // same precedence the JSON reader uses.
            if (props.containsKey("renderDistanceChunks")) {
                try {
                    config.setRenderDistanceChunks(Integer.parseInt(props.getProperty("renderDistanceChunks")));
                } catch (NumberFormatException ignore) {}
            }

            if (props.containsKey("bufferPoolSize")) {
                try {
                    config.setBufferPoolSizeBytes(Integer.parseInt(props.getProperty("bufferPoolSize")));
                } catch (NumberFormatException ignore) {}
            }
            // Overrides bufferPoolSize when both keys exist; a value above Integer.MAX_VALUE fails
            // parseInt and is skipped.
            if (props.containsKey("bufferPoolSizeBytes")) {
                try {
                    config.setBufferPoolSizeBytes(Integer.parseInt(props.getProperty("bufferPoolSizeBytes")));
                } catch (NumberFormatException ignore) {}
            }

            if (props.containsKey("maxFpsLimit")) {
                try {
                    config.setMaxFpsLimit(Integer.parseInt(props.getProperty("maxFpsLimit")));
                } catch (NumberFormatException ignore) {}
            }
            // parseBoolean gives true only for "true" in any case; "yes" or "1" become false
            // instead of being skipped as bad integers are.
            if (props.containsKey("bypassVanillaChunkBuilder")) {
                config.setBypassVanillaChunkBuilder(Boolean.parseBoolean(props.getProperty("bypassVanillaChunkBuilder")));
            }
            if (props.containsKey("enableHiZOcclusion")) {
                config.setEnableHiZOcclusion(Boolean.parseBoolean(props.getProperty("enableHiZOcclusion")));
            }
            if (props.containsKey("enableAzdoMdi")) {
                config.setEnableAzdoMdi(Boolean.parseBoolean(props.getProperty("enableAzdoMdi")));
            }
            if (props.containsKey("enableVulkanPipeline")) {
                config.setEnableVulkanPipeline(Boolean.parseBoolean(props.getProperty("enableVulkanPipeline")));
            }
            if (props.containsKey("computeShaderThreads")) {
                try {
                    config.setComputeShaderThreads(Integer.parseInt(props.getProperty("computeShaderThreads")));
                } catch (NumberFormatException ignore) {}
            }
        } catch (Exception ignore) {
            // Read errors keep whatever was parsed so far
        }
    }

    // Standard parsing of JSON content without dependencies
    private void parseJsonConfig(String json, EngineConfig config) {
        // Extract basic attributes using simple regex
        String activeEngineStr = extractJsonValue(json, "activeEngine");
        // Every field uses the first match found anywhere in the text, including inside nested
        // objects.
        if (activeEngineStr != null) {
            config.setActiveEngine(EngineType.fromString(activeEngineStr));
        }

        String renderDistanceStr = extractJsonValue(json, "renderDistanceChunks");
        if (renderDistanceStr == null) renderDistanceStr = extractJsonValue(json, "renderDistance");
        if (renderDistanceStr != null) {
            try {
                config.setRenderDistanceChunks(Integer.parseInt(renderDistanceStr));
            } catch (NumberFormatException ignore) {}
        }

        String bufferPoolStr = extractJsonValue(json, "bufferPoolSizeBytes");
        if (bufferPoolStr == null) bufferPoolStr = extractJsonValue(json, "bufferPoolSize");
        if (bufferPoolStr != null) {
            try {
                config.setBufferPoolSizeBytes(Integer.parseInt(bufferPoolStr));
            } catch (NumberFormatException ignore) {}
        }

        String maxFpsStr = extractJsonValue(json, "maxFpsLimit");
        if (maxFpsStr != null) {
            try {
                config.setMaxFpsLimit(Integer.parseInt(maxFpsStr));
            } catch (NumberFormatException ignore) {}
        }

        String mdiStr = extractJsonValue(json, "enableAzdoMdi");
        if (mdiStr != null) config.setEnableAzdoMdi(Boolean.parseBoolean(mdiStr));

        String vulkanStr = extractJsonValue(json, "enableVulkanPipeline");
        if (vulkanStr != null) config.setEnableVulkanPipeline(Boolean.parseBoolean(vulkanStr));

        String hiZStr = extractJsonValue(json, "enableHiZOcclusion");
        if (hiZStr != null) config.setEnableHiZOcclusion(Boolean.parseBoolean(hiZStr));

        String bypassStr = extractJsonValue(json, "bypassVanillaChunkBuilder");
        if (bypassStr != null) config.setBypassVanillaChunkBuilder(Boolean.parseBoolean(bypassStr));

        String sodiumStr = extractJsonValue(json, "sodiumBypassVerified");
        if (sodiumStr != null) config.setSodiumBypassVerified(Boolean.parseBoolean(sodiumStr));

        String threadsStr = extractJsonValue(json, "computeShaderThreads");
        if (threadsStr != null) {
            try {
                config.setComputeShaderThreads(Integer.parseInt(threadsStr));
            } catch (NumberFormatException ignore) {}
        }
    }

    /**
     * The pattern takes a quoted key, a colon, an optional quote, then captures up to the next
     * quote, comma, brace or line break: "maxFpsLimit": 144, gives "144". A quoted value with a
     * comma is cut at the comma, and an empty string "" does not match, so the field keeps its
     * default.
     */
    private String extractJsonValue(String json, String key) {
        // matches "key" : "value" or "key" : value
        Pattern pattern = Pattern.compile("\"" + Pattern.quote(key) + "\"\\s*:\\s*\"?([^\",}\n\r]+)\"?");
        Matcher matcher = pattern.matcher(json);
        if (matcher.find()) {
            return matcher.group(1).trim();
        }
        return null;
    }

    /**
     * Saves active config values back to file.
     */
    public void saveConfig() throws IOException {
        // With no file the call does nothing and reports no error.
        if (configFile == null) return;

        // Ensure directory exists
        if (configFile.getParentFile() != null && !configFile.getParentFile().exists()) {
            // The mkdirs result is ignored; if the directory still cannot be made, the write below
            // throws IOException to the caller.
            configFile.getParentFile().mkdirs();
        }

        // Determine if it should be saved as JSON or Properties
        if (configFile.getName() != null && configFile.getName().endsWith(".json")) {
            saveJsonConfig();
        } else {
            savePropertiesConfig();
        }
    }

    private void saveJsonConfig() throws IOException {
        StringBuilder sb = new StringBuilder();
        sb.append("{\n");
        // Writes name() for the engine, the string the loader later hands to
        // EngineType.fromString.
        sb.append("  \"activeEngine\": \"").append(currentConfig.getActiveEngine().name()).append("\",\n");
        sb.append("  \"renderDistanceChunks\": ").append(currentConfig.getRenderDistanceChunks()).append(",\n");
        sb.append("  \"maxFpsLimit\": ").append(currentConfig.getMaxFpsLimit()).append(",\n");
        sb.append("  \"bufferPoolSizeBytes\": ").append(currentConfig.getBufferPoolSizeBytes()).append(",\n");
        sb.append("  \"enableAzdoMdi\": ").append(currentConfig.isEnableAzdoMdi()).append(",\n");
        sb.append("  \"enableVulkanPipeline\": ").append(currentConfig.isEnableVulkanPipeline()).append(",\n");
        sb.append("  \"enableHiZOcclusion\": ").append(currentConfig.isEnableHiZOcclusion()).append(",\n");
        sb.append("  \"bypassVanillaChunkBuilder\": ").append(currentConfig.isBypassVanillaChunkBuilder()).append(",\n");
        sb.append("  \"sodiumBypassVerified\": ").append(currentConfig.isSodiumBypassVerified()).append(",\n");
        sb.append("  \"computeShaderThreads\": ").append(currentConfig.getComputeShaderThreads()).append(",\n");
        // fallbackOccurred and fallbackReason are written, but parseJsonConfig reads neither, so
        // they return to false and "" on the next load.
        sb.append("  \"fallbackOccurred\": ").append(currentConfig.isFallbackOccurred()).append(",\n");
        // The reason is escaped, since exception messages may hold quotes, backslashes or newlines.
        sb.append("  \"fallbackReason\": \"").append(currentConfig.getFallbackReason().replace("\\", "\\\\")
                .replace("\"", "\\\"").replace("\n", "\\n").replace("\r", "\\r").replace("\t", "\\t")).append("\"\n");
        sb.append("}\n");

        // Files.write with default options creates or truncates the file and then writes the whole
        // text.
        Files.write(configFile.toPath(), sb.toString().getBytes(StandardCharsets.UTF_8));
    }

    private void savePropertiesConfig() throws IOException {
        Properties props = new Properties();
        props.setProperty("activeEngine", currentConfig.getActiveEngine().name());
        // Uses the short keys renderDistance and bufferPoolSize, which parsePropertiesConfig
        // accepts; sodiumBypassVerified and the fallback fields are not written in this format.
        props.setProperty("renderDistance", String.valueOf(currentConfig.getRenderDistanceChunks()));
        props.setProperty("bufferPoolSize", String.valueOf(currentConfig.getBufferPoolSizeBytes()));
        props.setProperty("maxFpsLimit", String.valueOf(currentConfig.getMaxFpsLimit()));
        props.setProperty("bypassVanillaChunkBuilder", String.valueOf(currentConfig.isBypassVanillaChunkBuilder()));
        props.setProperty("enableHiZOcclusion", String.valueOf(currentConfig.isEnableHiZOcclusion()));
        props.setProperty("enableAzdoMdi", String.valueOf(currentConfig.isEnableAzdoMdi()));
        props.setProperty("enableVulkanPipeline", String.valueOf(currentConfig.isEnableVulkanPipeline()));
        props.setProperty("computeShaderThreads", String.valueOf(currentConfig.getComputeShaderThreads()));

        try (FileOutputStream fos = new FileOutputStream(configFile)) {
            props.store(fos, "evdevel configuration");
        }
    }

    /**
     * Replaces the active config after validating it; null is ignored.
     */
    public void setConfig(EngineConfig config) {
        // Validation mutates the caller's object in place, and the same reference is kept, so
        // later changes the caller makes reach the active config without being re-validated.
        if (config != null) {
            config.validateAndSanitize();
            this.currentConfig = config;
        }
    }
}
