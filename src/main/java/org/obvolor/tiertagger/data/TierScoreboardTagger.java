/*
 * Mirrors fetched tiers onto the client's scoreboard as team prefixes. tick does its work on every
 * 20th call while client.field_1687 is set. For each player it asks TierService for a tier: the
 * best across modes in the default mode, otherwise the active mode's. It then puts the player on a
 * team whose name is derived from mode and tier and whose prefix shows a mode glyph, the coloured
 * tier text and a divider. Players that are filtered out or have no tier are taken off any team
 * whose name starts with aqua_, so other teams are left alone.
 */
package org.obvolor.tiertagger.data;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_268;
import net.minecraft.class_269;
import net.minecraft.class_270;
import net.minecraft.class_310;
import net.minecraft.class_5251;

import org.obvolor.tiertagger.TierTaggerClient;
import org.obvolor.tiertagger.config.TierTaggerConfig;

/**
 * Applies tier prefixes via scoreboard teams so they show in-game, tab, and overhead.
 */
@Environment(EnvType.CLIENT)
public final class TierScoreboardTagger {

    private static final String TEAM_PREFIX = "aqua_";
    /**
     * Counts only calls made while field_1687 is set and is never reset, so the 20-call cadence
     * carries across worlds.
     */
    private static int tickCounter = 0;

    private TierScoreboardTagger() {
    }

    public static void tick(class_310 client) {
        if (client.field_1687 == null) {
            return;
        }
        tickCounter++;
        // Work runs on calls 20, 40, 60 and so on; the other 19 of each 20 return early.
        if (tickCounter % 20 != 0) {
            return;
        }
        TierTaggerConfig config = TierTaggerClient.getConfig();
        TierService tierService = TierTaggerClient.getTierService();
        // Nothing is changed while either is missing; the next 20th call tries again.
        if (config == null || tierService == null) {
            return;
        }
        class_269 scoreboard = client.field_1687.method_8428();
        for (class_1657 player : client.field_1687.method_18456()) {
            String name = player.method_5820();

            // Entities that fail isRealPlayer are stripped of any aqua_ team instead of being
            // tagged.
            if (!isRealPlayer(client, player)) {
                removeFromAquaTeam(scoreboard, name);
                continue;
            }

            // With showSelf off, the player whose method_5667 equals field_1724's is untagged; a
            // null field_1724 skips this check.
            if (!config.isShowSelf() && client.field_1724 != null
                    && player.method_5667().equals(client.field_1724.method_5667())) {
                removeFromAquaTeam(scoreboard, name);
                continue;
            }

            String tier;
            String displayModeId = config.getActiveMode();
            // In the default mode displayModeId is replaced by the winning mode, so the icon and
            // team name come from the mode where the best tier was found.
            if (TierTaggerConfig.DEFAULT_MODE.equalsIgnoreCase(displayModeId)) {
                TierService.TierWithMode best = tierService.getHighestTierWithModeByName(name);
                if (best == null || best.tier() == null || best.tier().isBlank()) {
                    removeFromAquaTeam(scoreboard, name);
                    continue;
                }
                displayModeId = best.modeId();
                tier = best.tier();
            } else {
                tier = tierService.getTierByName(name);
            }
            if (tier == null || tier.isBlank()) {
                removeFromAquaTeam(scoreboard, name);
                continue;
            }
            // Trimming keeps " HT1" and "HT1" on the same team and prefix.
            String teamName = teamNameFor(displayModeId, tier.trim());
            // A team is shared by every player with the same mode and tier; a null lookup falls
            // through to method_1171 with the same name.
            class_268 team = scoreboard.method_1153(teamName);
            if (team == null) {
                team = scoreboard.method_1171(teamName);
            }
            // The prefix is rebuilt and set on every pass, so a changed tier format reaches
            // existing teams on the next processed call.
            class_2561 prefix = buildPrefix(displayModeId, tier.trim(), config.getTierFormat());
            team.method_1138(prefix);
            team.method_1149(class_270.class_272.field_1442);
            scoreboard.method_1172(name, team);
        }
    }

    /**
     * Leaves the player's team alone unless its name begins with aqua_, so membership set by
     * others survives.
     */
    private static void removeFromAquaTeam(class_269 scoreboard, String playerName) {
        class_268 current = scoreboard.method_1164(playerName);
        if (current != null && current.method_1197().startsWith(TEAM_PREFIX)) {
            scoreboard.method_1157(playerName, current);
        }
    }

    /**
     * Hashes "mode:tier" to hex; a hash of -1, for example, gives aqua_ffffffff. Since aqua_ plus
     * at most eight hex digits is at most 13 characters, the 16-character cap keeps the whole
     * name.
     */
    private static String teamNameFor(String mode, String tier) {
        String key = mode + ":" + tier;
        String hash = Integer.toHexString(key.hashCode());
        String name = TEAM_PREFIX + hash;
        if (name.length() > 16) {
            name = name.substring(0, 16);
        }
        return name;
    }

    /**
     * With method_1562 null every entity counts as real; otherwise only those whose UUID
     * method_2871 resolves to non-null.
     */
    private static boolean isRealPlayer(class_310 client, class_1657 player) {
        if (client.method_1562() == null) {
            return true;
        }
        return client.method_1562().method_2871(player.method_5667()) != null;
    }

    /**
     * Produces glyph, space, tier text in its tier colour, then a " | " divider coloured 0xAAAAAA.
     * The format has %tier% substituted and square brackets removed, so "[%tier%]" with HT2 yields
     * HT2.
     */
    private static class_2561 buildPrefix(String modeId, String tier, String format) {
        class_5251 tierTextColor = class_5251.method_27717(tierColorRgb(tier));

        String tierText = format.replace("%tier%", tier)
                .replace("[", "")
                .replace("]", "")
                .trim();

        class_2561 tierLiteral = class_2561.method_43470(tierText)
                .method_27694(style -> style.method_27703(tierTextColor));

        class_2561 divider = class_2561.method_43470(" | ")
                .method_27694(style -> style.method_27703(class_5251.method_27717(0xAAAAAA)));

        ModeIcon icon = modeIcon(modeId);
        class_2561 iconText = class_2561.method_43470(icon.glyph);

        return class_2561.method_43473()
                .method_10852(iconText)
                .method_10852(class_2561.method_43470(" "))
                .method_10852(tierLiteral)
                .method_10852(divider);
    }

    /**
     * Exact, case-sensitive match on the ten labels HT1 through LT5; any other label, such as ht1,
     * gets 0xFFFFFF.
     */
    private static int tierColorRgb(String tier) {
        return switch (tier) {
            case "HT1" -> 0xF1C40F;
            case "LT1" -> 0xC2990E;
            case "HT2" -> 0x3498DB;
            case "LT2" -> 0x206694;
            case "HT3" -> 0xE67E22;
            case "LT3" -> 0xA84300;
            case "HT4" -> 0x95A5A6;
            case "LT4" -> 0x979C9F;
            case "HT5" -> 0x607D8B;
            case "LT5" -> 0x546E7A;
            default -> 0xFFFFFF;
        };
    }

    private static ModeIcon modeIcon(String modeId) {
        return switch (modeId.toLowerCase()) {
            case "lmp" -> new ModeIcon("\uE210", 0xCCA677);
            case "door" -> new ModeIcon("\uE211", 0x78909C);
            case "macesmp" -> new ModeIcon("\uE212", 0x8989EB);
            case "goldsword" -> new ModeIcon("\uE213", 0xF7CB4D);
            case "firework" -> new ModeIcon("\uE214", 0xEA4335);
            case "fireball" -> new ModeIcon("\uE215", 0xF46524);
            case "water" -> new ModeIcon("\uE216", 0x5B95F9);
            case "jumpmace" -> new ModeIcon("\uE217", 0x89CE64);
            default -> new ModeIcon("\uE21F", 0xFFFFFF);
        };
    }

    @Environment(EnvType.CLIENT)
    private record ModeIcon(String glyph, int colorRgb) {
    }
}
