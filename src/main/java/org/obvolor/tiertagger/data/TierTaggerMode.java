/*
 * Lists the modes a tier can be looked up for, each pairing a lowercase id with a display name.
 */
package org.obvolor.tiertagger.data;

import java.util.Arrays;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Supported modes for tier lookups.
 */
@Environment(EnvType.CLIENT)
public enum TierTaggerMode {
    LMP("lmp", "LMP"),
    DOOR("door", "Door"),
    MACE_SMP("macesmp", "Breach SMP"),
    GOLDSWORD("goldsword", "Gold Sword"),
    FIREWORK("firework", "Firework"),
    FIREBALL("fireball", "Fireball"),
    WATER("water", "Water"),
    JUMP_MACE("jumpmace", "Jump Mace");

    private final String id;
    private final String displayName;

    TierTaggerMode(String id, String displayName) {
        this.id = id;
        this.displayName = displayName;
    }

    public String id() {
        return id;
    }

    public String displayName() {
        return displayName;
    }

    /**
     * Matches ids case-insensitively, so "MaceSMP" yields MACE_SMP; returns null when nothing
     * matches, including for a null id.
     */
    public static TierTaggerMode fromId(String id) {
        for (TierTaggerMode mode : values()) {
            if (mode.id.equalsIgnoreCase(id)) {
                return mode;
            }
        }
        return null;
    }

    /**
     * Returns ids in declaration order, as an unmodifiable list from Stream.toList.
     */
    public static List<String> ids() {
        return Arrays.stream(values()).map(TierTaggerMode::id).toList();
    }
}
