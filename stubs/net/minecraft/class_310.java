// Stand-in for Minecraft's client (MinecraftClient, class_310): the local player, the world and the network handler.
package net.minecraft;

public class class_310 {
    private static class_310 instance;

    public final class_746 field_1724;
    public final class_638 field_1687;
    private final class_634 networkHandler;

    public class_310(class_746 player, class_638 world, class_634 networkHandler) {
        this.field_1724 = player;
        this.field_1687 = world;
        this.networkHandler = networkHandler;
        instance = this;
    }

    public static class_310 method_1551() {
        return instance;
    }

    public class_634 method_1562() {
        return networkHandler;
    }
}
