/*
 * Prefixes a player's name text with a tier tag: decorateNameTag reads the config and tier service
 * from TierTaggerClient, looks up the tier by the player's method_5667 id, and returns the
 * original text unchanged if either is missing, if the tier is null or blank, or if showSelf is
 * off and the player is the local client.
 */
package org.obvolor.tiertagger.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_124;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_5250;

import org.obvolor.tiertagger.TierTaggerClient;
import org.obvolor.tiertagger.config.TierTaggerConfig;

/**
 * Name tag decoration helpers.
 */
@Environment(EnvType.CLIENT)
public final class TierClientHooks {

    private TierClientHooks() {
    }

    /**
     * Decorates player name text with tier tag based on active mode.
     */
    public static class_2561 decorateNameTag(class_1657 player, class_2561 original) {
        TierTaggerConfig config = TierTaggerClient.getConfig();
        if (config == null) {
            return original;
        }
        if (!config.isShowSelf()) {
            class_310 client = class_310.method_1551();
            // When field_1724 is null, no self check is possible, so the name goes on to be
            // decorated.
            if (client.field_1724 != null && client.field_1724.method_5667().equals(player.method_5667())) {
                return original;
            }
        }
        TierService tierService = TierTaggerClient.getTierService();
        if (tierService == null) {
            return original;
        }
        String tier = tierService.getTier(player.method_5667());
        if (tier == null || tier.isBlank()) {
            return original;
        }
        // Each %tier% in the format becomes the trimmed tier; for example, format "[%tier%] " with
        // tier " HT3" gives "[HT3] ".
        String prefix = config.getTierFormat().replace("%tier%", tier.trim());
        class_5250 tag = class_2561.method_43470(prefix).method_27692(class_124.field_1080);
        // The styled prefix comes first, with the original text appended after it.
        return tag.method_10852(original);
    }
}
