/*
 * Holds the client settings and reads and writes them as pretty-printed JSON at the path given to
 * the constructor. load starts from the field defaults, overwrites only the keys present in the
 * file, and falls back to a fresh default instance if reading or parsing fails. On first run, a
 * missing file is written with the defaults. After loading, activeMode must be a modeUrls key or
 * the default mode. Setters change only memory, so callers save afterwards, as the mode command
 * does.
 */
package org.obvolor.tiertagger.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.obvolor.tiertagger.TierTaggerClient;
import org.obvolor.tiertagger.data.TierTaggerMode;

@Environment(EnvType.CLIENT)
public class TierTaggerConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    public static final String DEFAULT_MODE = "default";

    private final Path path;
    /**
     * DEFAULT_MODE is not a TierTaggerMode id; the client command handles it on its own branch.
     */
    private String activeMode = DEFAULT_MODE;
    /**
     * The value is in seconds, and load clamps any value read from the file to at least 30.
     */
    private int refreshSeconds = 180;
    private boolean showSelf = true;
    private String tierFormat = "%tier%";
    /**
     * Keys are mode ids. The LinkedHashMap keeps insertion order, so save writes them back in the
     * same order.
     */
    private Map<String, String> modeUrls = defaultModeUrls();

    public TierTaggerConfig(Path path) {
        this.path = path;
    }

    public static TierTaggerConfig load(Path path) {
        TierTaggerConfig config = new TierTaggerConfig(path);
        // On first run the defaults are written straight to disk, so a file exists to edit.
        if (!Files.exists(path)) {
            config.save();
            return config;
        }

        try (Reader reader = Files.newBufferedReader(path)) {
            JsonObject json = GSON.fromJson(reader, JsonObject.class);
            // An empty file makes Gson return null, and then the defaults are kept.
            if (json == null) return config;

            if (json.has("activeMode")) {
                config.activeMode = json.get("activeMode").getAsString();
            }
            if (json.has("refreshSeconds")) {
                // For example, 10 in the file becomes 30, while 300 stays 300.
                config.refreshSeconds = Math.max(30, json.get("refreshSeconds").getAsInt());
            }
            if (json.has("showSelf")) {
                config.showSelf = json.get("showSelf").getAsBoolean();
            }
            if (json.has("tierFormat")) {
                config.tierFormat = json.get("tierFormat").getAsString();
            }
            // If modeUrls is not an object, or is an empty object, the default map is kept, so the
            // file never leaves the map empty.
            if (json.has("modeUrls") && json.get("modeUrls").isJsonObject()) {
                Map<String, String> urls = new LinkedHashMap<>();
                for (String key : json.getAsJsonObject("modeUrls").keySet()) {
                    urls.put(key, json.getAsJsonObject("modeUrls").get(key).getAsString());
                }
                if (!urls.isEmpty()) config.modeUrls = urls;
            }
        } catch (IOException | RuntimeException e) {
            TierTaggerClient.LOGGER.warn("Failed to read config, using defaults", e);
            // Any read or parse error, such as a value of the wrong JSON type, drops the values
            // already applied and restarts from defaults.
            config = new TierTaggerConfig(path);
        }

        // The key check is case-sensitive but the default check is not. For example, "lmp" stays
        // if it is a key, while "xyz" is reset to default.
        if (!config.modeUrls.containsKey(config.activeMode) && !DEFAULT_MODE.equalsIgnoreCase(config.activeMode)) {
            config.activeMode = DEFAULT_MODE;
        }
        return config;
    }

    public void save() {
        try {
            // The parent directory is created first so the first save succeeds on a fresh install.
            Files.createDirectories(path.getParent());
            try (Writer writer = Files.newBufferedWriter(path)) {
                JsonObject json = new JsonObject();
                json.addProperty("activeMode", activeMode);
                json.addProperty("refreshSeconds", refreshSeconds);
                json.addProperty("showSelf", showSelf);
                json.addProperty("tierFormat", tierFormat);

                JsonObject urls = new JsonObject();
                for (Map.Entry<String, String> entry : modeUrls.entrySet()) {
                    urls.addProperty(entry.getKey(), entry.getValue());
                }
                json.add("modeUrls", urls);
                GSON.toJson(json, writer);
            }
        } catch (IOException e) {
            // The failure is only logged, so callers keep the in-memory values even when nothing
            // reached disk.
            TierTaggerClient.LOGGER.warn("Failed to save config", e);
        }
    }

    public String getActiveMode() {
        return activeMode;
    }

    public void setActiveMode(String activeMode) {
        this.activeMode = activeMode;
    }

    public int getRefreshSeconds() {
        return refreshSeconds;
    }

    public boolean isShowSelf() {
        return showSelf;
    }

    public String getTierFormat() {
        return tierFormat;
    }

    public Map<String, String> getModeUrls() {
        // This returns the field itself, so a caller's changes to the map alter this config.
        return modeUrls;
    }

    private static Map<String, String> defaultModeUrls() {
        Map<String, String> urls = new LinkedHashMap<>();
        // The eight modes listed here all share this one URL by default.
        String overall = "https://script.google.com/macros/s/YOUR_DEPLOYMENT_ID/exec";
        urls.put(TierTaggerMode.LMP.id(), overall);
        urls.put(TierTaggerMode.DOOR.id(), overall);
        urls.put(TierTaggerMode.MACE_SMP.id(), overall);
        urls.put(TierTaggerMode.GOLDSWORD.id(), overall);
        urls.put(TierTaggerMode.FIREWORK.id(), overall);
        urls.put(TierTaggerMode.FIREBALL.id(), overall);
        urls.put(TierTaggerMode.WATER.id(), overall);
        urls.put(TierTaggerMode.JUMP_MACE.id(), overall);
        return urls;
    }
}
