// Stand-in for Minecraft's PlayerEntity (class_1657): a player's UUID and names, from its profile.
package net.minecraft;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

public class class_1657 {
    private final GameProfile profile;

    public class_1657(GameProfile profile) {
        this.profile = profile;
    }

    public UUID method_5667() {
        return profile.getId();
    }

    public String method_5820() {
        return profile.getName();
    }

    public class_2561 method_5477() {
        return class_2561.method_43470(profile.getName());
    }
}
