/*
 * Client entry point that loads settings, keeps tier lists fresh and registers the aquatiers chat
 * command. At startup it loads the JSON config from the config directory, builds a TierService
 * from it and starts a full asynchronous refresh. After every client tick it calls
 * TierService.maybeRefresh and then TierScoreboardTagger.tick. The command has three subcommands:
 * mode stores and refreshes the chosen list, reload refreshes every list, and user prints one
 * player's tiers across all modes. Those tiers are sorted with tierRank and formatted with a
 * per-mode icon and a per-tier colour, and player names are read from profile objects
 * reflectively.
 */
package org.obvolor.tiertagger;

import com.mojang.brigadier.arguments.StringArgumentType;

import java.lang.reflect.Method;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.loader.api.FabricLoader;

import org.obvolor.tiertagger.config.TierTaggerConfig;
import org.obvolor.tiertagger.data.TierScoreboardTagger;
import org.obvolor.tiertagger.data.TierService;
import org.obvolor.tiertagger.data.TierTaggerMode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Environment(EnvType.CLIENT)
public class TierTaggerClient implements ClientModInitializer {
    /**
     * Besides naming the logger, MOD_ID also gives the config file name, aqua-tier-tagger.json.
     */
    public static final String MOD_ID = "aqua-tier-tagger";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Both statics are set only in onInitializeClient and are shared by the tick handler and the
     * command lambdas; the getters return null before that runs.
     */
    private static TierTaggerConfig config;
    private static TierService tierService;

    public static TierTaggerConfig getConfig() {
        return config;
    }

    public static TierService getTierService() {
        return tierService;
    }

    @Override
    public void onInitializeClient() {
        // The config must be loaded before the TierService is built, because the service is
        // constructed from it.
        config = TierTaggerConfig.load(FabricLoader.getInstance().getConfigDir().resolve(MOD_ID + ".json"));
        tierService = new TierService(config);
        // The first full refresh runs at startup, so the lists start loading without waiting for
        // maybeRefresh to decide.
        tierService.refreshAllAsync();

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // maybeRefresh always runs before the scoreboard tagger in the same tick.
            tierService.maybeRefresh();
            TierScoreboardTagger.tick(client);
        });

        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
                dispatcher.register(ClientCommandManager.literal("aquatiers")
                        .then(ClientCommandManager.literal("mode")
                                .then(ClientCommandManager.argument("mode", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            // The mode ids from TierTaggerMode.ids() are offered,
                                            // and DEFAULT_MODE is added separately because it is
                                            // not one of those ids.
                                            net.minecraft.class_2172.method_9265(TierTaggerMode.ids(), builder);
                                            builder.suggest(TierTaggerConfig.DEFAULT_MODE);
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String raw = StringArgumentType.getString(ctx, "mode");
                                            // The default mode is checked first and
                                            // case-insensitively, since TierTaggerMode.fromId is
                                            // not asked about it; choosing it refreshes every list
                                            // instead of one.
                                            if (TierTaggerConfig.DEFAULT_MODE.equalsIgnoreCase(raw)) {
                                                config.setActiveMode(TierTaggerConfig.DEFAULT_MODE);
                                                config.save();
                                                tierService.refreshAllAsync();
                                                ctx.getSource().sendFeedback(
                                                        net.minecraft.class_2561.method_43470("Tier mode set to default"));
                                                return 1;
                                            }
                                            // An unknown id gives null, and then the command
                                            // replies with an error and returns 0 without touching
                                            // or saving the config.
                                            TierTaggerMode mode = TierTaggerMode.fromId(raw);
                                            if (mode == null) {
                                                ctx.getSource().sendError(
                                                        net.minecraft.class_2561.method_43470("Unknown mode: " + raw));
                                                return 0;
                                            }
                                            // The mode's own id is stored rather than the raw
                                            // text, and the setting is saved before the refresh
                                            // starts.
                                            config.setActiveMode(mode.id());
                                            config.save();
                                            // Only the chosen mode's list is refreshed here,
                                            // unlike the default branch.
                                            tierService.refreshModeAsync(mode.id());
                                            ctx.getSource().sendFeedback(
                                                    net.minecraft.class_2561.method_43470("Tier mode set to " + mode.displayName()));
                                            return 1;
                                        })))
                        .then(ClientCommandManager.literal("reload")
                                .executes(ctx -> {
                                    // The refresh is asynchronous, so the feedback only says
                                    // reloading has started.
                                    tierService.refreshAllAsync();
                                    ctx.getSource().sendFeedback(net.minecraft.class_2561.method_43470("Tier lists reloading..."));
                                    return 1;
                                }))
                        .then(ClientCommandManager.literal("user")
                                .then(ClientCommandManager.argument("user", StringArgumentType.word())
                                        .suggests((context, builder) -> {
                                            net.minecraft.class_310 client = context.getSource().getClient();
                                            // When client.method_1562() is null, no names are
                                            // suggested; entries whose profile name is null or
                                            // blank are skipped.
                                            if (client.method_1562() != null) {
                                                client.method_1562().method_2880().forEach(entry -> {
                                                    String name = extractProfileName(entry.method_2966());
                                                    if (name != null && !name.isBlank()) {
                                                        builder.suggest(name);
                                                    }
                                                });
                                            }
                                            return builder.buildFuture();
                                        })
                                        .executes(ctx -> {
                                            String raw = StringArgumentType.getString(ctx, "user");
                                            var client = ctx.getSource().getClient();
                                            // findPlayerName returns the stored spelling of a
                                            // case-insensitive match; if nothing matches, the
                                            // typed text is used as is, so players who are not
                                            // listed can still be looked up.
                                            String name = findPlayerName(client, raw);
                                            if (name == null) name = raw;

                                            ctx.getSource().sendFeedback(
                                                    net.minecraft.class_2561.method_43470("Tiers for " + name + ":"));

                                            java.util.List<TierEntry> entries = new java.util.ArrayList<>();
                                            for (TierTaggerMode mode : TierTaggerMode.values()) {
                                                // Each mode is queried by name, and a null or blank
                                                // tier counts as no entry for that mode.
                                                String tier = tierService.getTierByName(mode.id(), name);
                                                if (tier != null && !tier.isBlank()) {
                                                    entries.add(new TierEntry(mode, tier));
                                                }
                                            }
                                            // Higher rank comes first because b is compared with
                                            // a; ties fall back to the mode display name, ignoring
                                            // case. For example, LT1 (9) lists above HT2 (8), two
                                            // HT3 entries list alphabetically by mode, and unknown
                                            // tiers rank 0 and go last.
                                            entries.sort((a, b) -> {
                                                int rankCompare = Integer.compare(tierRank(b.tier()), tierRank(a.tier()));
                                                if (rankCompare != 0) return rankCompare;
                                                return a.mode().displayName().compareToIgnoreCase(b.mode().displayName());
                                            });
                                            for (TierEntry entry : entries) {
                                                ctx.getSource().sendFeedback(formattedTierLine(entry.mode(), entry.tier()));
                                            }
                                            // The "No tiers found." line is sent only after the
                                            // loop has produced no lines.
                                            if (entries.isEmpty()) {
                                                ctx.getSource().sendFeedback(
                                                        net.minecraft.class_2561.method_43470("No tiers found."));
                                            }
                                            return 1;
                                        })))));
    }

    /**
     * TierEntry pairs a mode with its tier string so the list can be sorted before anything is
     * sent.
     */
    @Environment(EnvType.CLIENT)
    private record TierEntry(TierTaggerMode mode, String tier) {
    }

    /**
     * The method returns the first listed profile name that matches raw, ignoring case, and next
     * checks client.field_1724's method_5477 string. It returns null when neither matches.
     */
    private static String findPlayerName(net.minecraft.class_310 client, String raw) {
        if (client.method_1562() != null) {
            for (net.minecraft.class_640 entry : client.method_1562().method_2880()) {
                String name = extractProfileName(entry.method_2966());
                if (name != null && !name.isBlank() && name.equalsIgnoreCase(raw)) {
                    return name;
                }
            }
        }
        if (client.field_1724 != null && client.field_1724.method_5477().getString().equalsIgnoreCase(raw)) {
            return client.field_1724.method_5477().getString();
        }
        return null;
    }

    // The profile type differs between game versions, so its name is read reflectively.
    private static String extractProfileName(Object profile) {
        // A null profile gives null, the same result as a profile with no usable name method.
        if (profile == null) return null;
        try {
            // getName() is tried first; any reflective failure or a non-String result falls
            // through to name().
            Method getName = profile.getClass().getMethod("getName");
            Object value = getName.invoke(profile);
            if (value instanceof String s) return s;
        } catch (ReflectiveOperationException ignored) {
        }
        try {
            Method name = profile.getClass().getMethod("name");
            Object value = name.invoke(profile);
            if (value instanceof String s) return s;
            // name() may return a String directly or an Optional holding a String; an empty
            // Optional or any other type gives null.
            if (value instanceof java.util.Optional<?> optional && optional.orElse(null) instanceof String s) {
                return s;
            }
        } catch (ReflectiveOperationException ignored) {
        }
        return null;
    }

    private static net.minecraft.class_2561 coloredTier(String tier) {
        // The tier text gets the RGB colour from tierColorRgb, which is white for tiers it does
        // not know.
        int rgb = tierColorRgb(tier);
        return net.minecraft.class_2561.method_43470(tier)
                .method_27694(style -> style.method_27703(net.minecraft.class_5251.method_27717(rgb)));
    }

    /**
     * The line is built as glyph, a space, the mode name in the icon colour, a grey ": "
     * separator, and then the coloured tier.
     */
    private static net.minecraft.class_2561 formattedTierLine(TierTaggerMode mode, String tier) {
        ModeIcon icon = modeIcon(mode.id());
        net.minecraft.class_2561 iconText = net.minecraft.class_2561.method_43470(icon.glyph());
        net.minecraft.class_2561 modeText = net.minecraft.class_2561.method_43470(mode.displayName())
                .method_27694(style -> style.method_27703(net.minecraft.class_5251.method_27717(icon.colorRgb())));
        net.minecraft.class_2561 separator = net.minecraft.class_2561.method_43470(": ")
                .method_27694(style -> style.method_27703(net.minecraft.class_5251.method_27717(0xAAAAAA)));
        return net.minecraft.class_2561.method_43473()
                .method_10852(iconText)
                .method_10852(net.minecraft.class_2561.method_43470(" "))
                .method_10852(modeText)
                .method_10852(separator)
                .method_10852(coloredTier(tier));
    }

    private static int tierColorRgb(String tier) {
        // Tier names match exactly and case-sensitively, so "ht1" falls to the white default.
        return switch (tier) {
            case "HT1" -> 0xF1C40F;
            case "LT1" -> 0xC2990E;
            case "HT2" -> 0x3498DB;
            case "LT2" -> 0x206694;
            case "HT3" -> 0xE67E22;
            case "LT3" -> 0xA84300;
            case "HT4" -> 0x95A5A6;
            case "LT4" -> 0x979C9F;
            case "HT5" -> 0x607d8b;
            case "LT5" -> 0x546E7A;
            default -> 0xFFFFFF;
        };
    }

    private static int tierRank(String tier) {
        // The ranks run from HT1 = 10 down to LT5 = 1, and each HT sits one step above the LT of
        // the same number. Any unmatched string gives 0, which is compared in the user command
        // sort.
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

    @Environment(EnvType.CLIENT)
    private record ModeIcon(String glyph, int colorRgb) {
    }
    private static ModeIcon modeIcon(String modeId) {
        // The id is lowercased so ids in any case match; unlisted modes get the fallback glyph in
        // white.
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
}
