/*
 * Downloads one tier list per configured mode over HTTP and keeps the results for lookups by UUID
 * or by player name. refreshModeAsync fetches a mode's URL asynchronously, and parseResponse picks
 * a JSON-object, JSON-array or CSV parser by the body's first character. On completion the
 * returned UUID map replaces that mode's entry in cache. The overall-style JSON path instead
 * rebuilds nameCache, a per-mode map of lowercase usernames to tiers, and returns an empty UUID
 * map. maybeRefresh spaces fetches at least 30 seconds apart, and in the default mode the name
 * lookups merge modes by tierRank.
 */
package org.obvolor.tiertagger.data;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

import org.obvolor.tiertagger.TierTaggerClient;
import org.obvolor.tiertagger.config.TierTaggerConfig;

/**
 * Fetches per-mode tier lists via HTTP and caches them by UUID.
 */
@Environment(EnvType.CLIENT)
public class TierService {

    /**
     * Carries a tier together with the id of the mode it came from, so callers can show that
     * mode's icon.
     */
    @Environment(EnvType.CLIENT)
    public record TierWithMode(String modeId, String tier) {
    }


    private final TierTaggerConfig config;
    private final HttpClient httpClient;
    /**
     * Mode id to a UUID-to-tier map; each completed fetch replaces the whole map for its mode. It
     * is concurrent because writes arrive on HTTP completion threads while lookups run on the
     * caller's thread.
     */
    private final Map<String, Map<UUID, String>> cache = new ConcurrentHashMap<>();
    /**
     * Mode id to a lowercase-username-to-tier map; only parseOverallJson fills it, replacing it as
     * a whole on each such parse.
     */
    private final Map<String, Map<String, String>> nameCache = new ConcurrentHashMap<>();
    /**
     * Completion time of each mode's last successful fetch; failures leave it unchanged, so an
     * active mode whose fetch failed stays due in maybeRefresh.
     */
    private final Map<String, Long> lastFetchMillis = new ConcurrentHashMap<>();

    public TierService(TierTaggerConfig config) {
        this.config = config;
        // Redirects are followed; this 10-second connect timeout is separate from the 15-second
        // per-request timeout set in refreshModeAsync.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(10))
                .followRedirects(HttpClient.Redirect.NORMAL)
                .build();
    }

    /**
     * Triggers a refresh of all modes.
     */
    public void refreshAllAsync() {
        for (String mode : config.getModeUrls().keySet()) {
            refreshModeAsync(mode);
        }
    }

    /**
     * Triggers a refresh of a single mode.
     */
    public void refreshModeAsync(String mode) {
        String url = config.getModeUrls().get(mode);
        if (url == null || url.isBlank()) {
            return;
        }
        // URI.create throws IllegalArgumentException for a malformed URL synchronously to the
        // caller, before any request is made.
        HttpRequest request = HttpRequest.newBuilder(URI.create(url))
                .GET()
                .timeout(Duration.ofSeconds(15))
                .build();
        // Returns without waiting; parse errors such as Gson's JsonSyntaxException travel down the
        // chain to exceptionally, where they are logged and the previous cache entry is kept.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString())
                .thenApply(HttpResponse::body)
                .thenApply(this::parseResponse)
                .thenAccept(map -> {
                    cache.put(mode, map);
                    lastFetchMillis.put(mode, System.currentTimeMillis());
                })
                .exceptionally(ex -> {
                    TierTaggerClient.LOGGER.warn("Failed to fetch tier list for mode {}", mode, ex);
                    return null;
                });
    }

    /**
     * Refreshes data if the cache has gone stale.
     */
    public void maybeRefresh() {
        String active = config.getActiveMode();
        // In the default mode every list is refetched once the newest fetch of any mode is older
        // than the interval; with no fetch yet the max falls back to 0, so the first call
        // refreshes.
        if (TierTaggerConfig.DEFAULT_MODE.equalsIgnoreCase(active)) {
            long now = System.currentTimeMillis();
            long lastAny = lastFetchMillis.values().stream().mapToLong(Long::longValue).max().orElse(0L);
            // The interval is floored at 30 seconds: refreshSeconds 10 gives 30000 ms, and 120
            // gives 120000 ms.
            long refreshMs = Math.max(30, config.getRefreshSeconds()) * 1000L;
            if (now - lastAny > refreshMs) {
                refreshAllAsync();
            }
            return;
        }
        long last = lastFetchMillis.getOrDefault(active, 0L);
        long now = System.currentTimeMillis();
        long refreshMs = Math.max(30, config.getRefreshSeconds()) * 1000L;
        if (now - last > refreshMs) {
            refreshModeAsync(active);
        }
    }

    /**
     * Returns the tier for a UUID in the active mode.
     */
    public String getTier(UUID playerId) {
        // Reads only the UUID cache, which the overall-style path leaves empty for its mode; null
        // means the mode has no fetched list or the list lacks the player.
        String active = config.getActiveMode();
        Map<UUID, String> tiers = cache.get(active);
        if (tiers == null) {
            return null;
        }
        return tiers.get(playerId);
    }

    /**
     * Same UUID lookup for an explicit mode id, without the default-mode merging the name lookups
     * do.
     */
    public String getTier(String mode, UUID playerId) {
        Map<UUID, String> tiers = cache.get(mode);
        if (tiers == null) {
            return null;
        }
        return tiers.get(playerId);
    }

    public String getTierByName(String playerName) {
        String active = config.getActiveMode();
        // In the default mode the answer is the best tier over all modes; otherwise the lowercase
        // name is looked up in the active mode's nameCache entry.
        if (TierTaggerConfig.DEFAULT_MODE.equalsIgnoreCase(active)) {
            TierWithMode value = getHighestTierWithModeByName(playerName);
            return value == null ? null : value.tier();
        }
        Map<String, String> tiers = nameCache.get(active);
        if (tiers == null) {
            return null;
        }
        return tiers.get(playerName.toLowerCase(Locale.ROOT));
    }

    public String getTierByName(String mode, String playerName) {
        if (TierTaggerConfig.DEFAULT_MODE.equalsIgnoreCase(mode)) {
            TierWithMode value = getHighestTierWithModeByName(playerName);
            return value == null ? null : value.tier();
        }
        Map<String, String> tiers = nameCache.get(mode);
        if (tiers == null) {
            return null;
        }
        return tiers.get(playerName.toLowerCase(Locale.ROOT));
    }

    /**
     * Walks TierTaggerMode.values() in declaration order and keeps the highest tierRank; the
     * strict comparison lets an earlier mode win a tie. For LT2 in one mode and HT3 in another,
     * LT2 (rank 7) beats HT3 (rank 6). Because bestRank starts at Integer.MIN_VALUE, an unranked
     * label (rank 0) still wins when it is the only one.
     */
    public TierWithMode getHighestTierWithModeByName(String playerName) {
        String key = playerName.toLowerCase(Locale.ROOT);
        String best = null;
        String bestMode = null;
        int bestRank = Integer.MIN_VALUE;
        for (TierTaggerMode mode : TierTaggerMode.values()) {
            Map<String, String> tiers = nameCache.get(mode.id());
            if (tiers == null) {
                continue;
            }
            String tier = tiers.get(key);
            if (tier == null || tier.isBlank()) {
                continue;
            }
            int rank = tierRank(tier);
            if (rank > bestRank) {
                bestRank = rank;
                best = tier;
                bestMode = mode.id();
            }
        }
        if (best == null || bestMode == null) {
            return null;
        }
        return new TierWithMode(bestMode, best);
    }

    /**
     * Case-sensitive; HT1 ranks 10, down to LT5 at 1, and anything else is 0.
     */
    private int tierRank(String tier) {
        return switch (tier) {
            case "HT1" -> 10;
            case "LT1" -> 9;
            case "HT2" -> 8;
            case "LT2" -> 7;
            case "HT3" -> 6;
            case "LT3" -> 5;
            case "HT4" -> 4;
            case "LT4" -> 3;
            case "HT5" -> 2;
            case "LT5" -> 1;
            default -> 0;
        };
    }

    /**
     * The UUID column is the first header containing uuid, and the tier column the first
     * containing tier or rank. A header such as "Player UUID,Tier" gives columns 0 and 1 and that
     * row is skipped. If neither word appears, row 0 is data and columns 0 and 1 are used.
     */
    private Map<UUID, String> parseCsv(String csv) {
        List<List<String>> rows = CsvParser.parse(csv);
        if (rows.isEmpty()) {
            return Map.of();
        }
        int uuidIndex = -1;
        int tierIndex = -1;
        List<String> header = rows.get(0);
        for (int i = 0; i < header.size(); i++) {
            String normalized = header.get(i).toLowerCase(Locale.ROOT);
            if (uuidIndex == -1 && normalized.contains("uuid")) {
                uuidIndex = i;
            }
            if (tierIndex == -1 && (normalized.contains("tier") || normalized.contains("rank"))) {
                tierIndex = i;
            }
        }
        int startRow = 0;
        if (uuidIndex == -1 && tierIndex == -1) {
            uuidIndex = 0;
            // With a single column, min(1, 0) makes the tier and UUID columns the same.
            tierIndex = Math.min(1, header.size() - 1);
        } else {
            startRow = 1;
        }
        // When only one keyword matched, the other column falls back to 0 or 1 while the header
        // row is still skipped.
        if (uuidIndex == -1) {
            uuidIndex = 0;
        }
        if (tierIndex == -1) {
            tierIndex = Math.min(1, header.size() - 1);
        }
        Map<UUID, String> tiers = new HashMap<>();
        for (int r = startRow; r < rows.size(); r++) {
            List<String> row = rows.get(r);
            // Rows too short to hold both columns are dropped; later rows overwrite earlier ones
            // for the same UUID.
            if (row.size() <= Math.max(uuidIndex, tierIndex)) {
                continue;
            }
            String uuidRaw = row.get(uuidIndex).trim();
            String tier = row.get(tierIndex).trim();
            if (uuidRaw.isEmpty() || tier.isEmpty()) {
                continue;
            }
            try {
                UUID uuid = parseUuid(uuidRaw);
                if (uuid != null) {
                    tiers.put(uuid, tier);
                }
            } catch (IllegalArgumentException ignored) {
                // Skip malformed rows.
            }
        }
        return tiers;
    }

    /**
     * Chooses the parser by the first non-blank character: { for an object wrapper, [ for a bare
     * array, and anything else, including a null or empty body, for CSV.
     */
    private Map<UUID, String> parseResponse(String body) {
        String trimmed = body == null ? "" : body.trim();
        if (trimmed.startsWith("{")) {
            return parseSheetyJson(trimmed);
        }
        if (trimmed.startsWith("[")) {
            return parseJsonArray(trimmed);
        }
        return parseCsv(trimmed);
    }

    /**
     * A bare array is always read as the overall-by-username format, so it fills nameCache and
     * yields an empty UUID map.
     */
    private Map<UUID, String> parseJsonArray(String json) {
        JsonElement parsed = JsonParser.parseString(json);
        if (!parsed.isJsonArray()) {
            return Map.of();
        }
        return parseOverallJson(parsed.getAsJsonArray());
    }

    /**
     * Uses the first array-valued property in key order as the row list. When the object also has
     * an overall key, those rows go to the username parser instead.
     */
    private Map<UUID, String> parseSheetyJson(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        JsonArray rows = null;
        for (String key : root.keySet()) {
            JsonElement element = root.get(key);
            if (element != null && element.isJsonArray()) {
                rows = element.getAsJsonArray();
                break;
            }
        }
        if (rows == null) {
            return Map.of();
        }
        if (root.has("overall")) {
            return parseOverallJson(rows);
        }
        Map<UUID, String> tiers = new HashMap<>();
        for (JsonElement element : rows) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            // pointValues wins over tier as the row's label.
            String tierLabel = getString(row, "pointValues");
            if (tierLabel == null || tierLabel.isBlank()) {
                tierLabel = getString(row, "tier");
            }
            if (tierLabel == null || tierLabel.isBlank()) {
                continue;
            }
            tierLabel = normalizeTierLabel(tierLabel);
            // Any key starting with tier, in any case, may hold several UUIDs separated by commas
            // or whitespace, and each maps to this row's label. The tier key itself is scanned
            // too, but a label fails UUID parsing and is skipped.
            for (String key : row.keySet()) {
                String lower = key.toLowerCase(Locale.ROOT);
                if (!lower.startsWith("tier")) {
                    continue;
                }
                String value = getString(row, key);
                if (value == null || value.isBlank()) {
                    continue;
                }
                for (String part : value.split("[,\\s]+")) {
                    if (part.isBlank()) {
                        continue;
                    }
                    UUID uuid = parseUuid(part);
                    if (uuid != null) {
                        tiers.put(uuid, tierLabel);
                    }
                }
            }
            // A single uuid field is honoured as well; since rows run in order, a UUID listed in
            // several rows keeps the last row's label.
            String uuidValue = getString(row, "uuid");
            if (uuidValue != null && !uuidValue.isBlank()) {
                UUID uuid = parseUuid(uuidValue);
                if (uuid != null) {
                    tiers.put(uuid, tierLabel);
                }
            }
        }
        return tiers;
    }

    /**
     * Reads each row's username and one score column per TierTaggerMode, converts scores with
     * tierForScore, and stores tiers under the lowercase name. Every mode gets a map even if
     * empty, and nameCache is cleared and refilled from them, so players absent from this response
     * drop out of all modes. Non-numeric, zero or negative scores are skipped.
     */
    private Map<UUID, String> parseOverallJson(JsonArray rows) {
        Map<String, Map<String, String>> perMode = new HashMap<>();
        for (TierTaggerMode mode : TierTaggerMode.values()) {
            perMode.put(mode.id(), new HashMap<>());
        }

        for (JsonElement element : rows) {
            if (!element.isJsonObject()) {
                continue;
            }
            JsonObject row = element.getAsJsonObject();
            String username = getStringIgnoreCase(row, "username");
            if (username == null || username.isBlank()) {
                continue;
            }
            String key = username.toLowerCase(Locale.ROOT);
            for (TierTaggerMode mode : TierTaggerMode.values()) {
                String scoreRaw = getStringForMode(row, mode.id());
                if (scoreRaw == null || scoreRaw.isBlank()) {
                    continue;
                }
                int score;
                try {
                    score = Integer.parseInt(scoreRaw.trim());
                } catch (NumberFormatException ignored) {
                    continue;
                }
                String tier = tierForScore(score);
                if (tier == null) {
                    continue;
                }
                perMode.get(mode.id()).put(key, tier);
            }
        }

        nameCache.clear();
        nameCache.putAll(perMode);
        // The caller stores this empty map in cache for the fetching mode, so UUID lookups for
        // that mode find nothing.
        return Map.of();
    }

    /**
     * Thresholds are checked from the top down: 60 and above is HT1, 25 falls to LT2, 5 to HT4, 1
     * to LT5, and below 1 gives null.
     */
    private String tierForScore(int score) {
        if (score >= 60) return "HT1";
        if (score >= 45) return "LT1";
        if (score >= 30) return "HT2";
        if (score >= 20) return "LT2";
        if (score >= 10) return "HT3";
        if (score >= 6) return "LT3";
        if (score >= 4) return "HT4";
        if (score >= 3) return "LT4";
        if (score >= 2) return "HT5";
        if (score >= 1) return "LT5";
        return null;
    }

    /**
     * Null when the key is absent or holds JSON null; otherwise Gson's getAsString of the element.
     */
    private String getString(JsonObject row, String key) {
        if (!row.has(key)) {
            return null;
        }
        JsonElement element = row.get(key);
        if (element == null || element.isJsonNull()) {
            return null;
        }
        return element.getAsString();
    }

    /**
     * Tries the exact key first, then the first key equal to it ignoring case whose value is not
     * JSON null.
     */
    private String getStringIgnoreCase(JsonObject row, String key) {
        JsonElement direct = row.get(key);
        if (direct != null && !direct.isJsonNull()) {
            return direct.getAsString();
        }
        String target = key.toLowerCase(Locale.ROOT);
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            if (entry.getKey().toLowerCase(Locale.ROOT).equals(target)) {
                JsonElement element = entry.getValue();
                if (element != null && !element.isJsonNull()) {
                    return element.getAsString();
                }
            }
        }
        return null;
    }

    /**
     * Falls back to keys that match after lowercasing and dropping whitespace, underscores and
     * hyphens, so a column named Gold_Sword or gold-sword matches an id goldsword.
     */
    private String getStringForMode(JsonObject row, String modeId) {
        String direct = getStringIgnoreCase(row, modeId);
        if (direct != null) {
            return direct;
        }
        String target = normalizeModeKey(modeId);
        for (Map.Entry<String, JsonElement> entry : row.entrySet()) {
            if (normalizeModeKey(entry.getKey()).equals(target)) {
                JsonElement element = entry.getValue();
                if (element != null && !element.isJsonNull()) {
                    return element.getAsString();
                }
            }
        }
        return null;
    }

    private String normalizeModeKey(String value) {
        return value == null ? "" : value.toLowerCase(Locale.ROOT).replaceAll("[\\s_\\-]", "");
    }

    /**
     * Lowercases and removes spaces, so " Tier 2 " becomes tier2.
     */
    private String normalizeTierLabel(String raw) {
        String value = raw.trim().toLowerCase(Locale.ROOT);
        return value.replace(" ", "");
    }

    /**
     * Accepts dashed UUIDs or 32-character undashed ones, putting dashes back in the 8-4-4-4-12
     * layout; anything UUID.fromString rejects returns null rather than throwing.
     */
    private UUID parseUuid(String raw) {
        String value = raw.trim();
        if (value.length() == 32 && value.indexOf('-') == -1) {
            value = value.substring(0, 8) + "-" + value.substring(8, 12) + "-" + value.substring(12, 16)
                    + "-" + value.substring(16, 20) + "-" + value.substring(20);
        }
        try {
            return UUID.fromString(value);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }
}
