// Stand-in for Minecraft's CommandRegistryAccess (class_7157), handed to command registration; the mod does not use it.
package net.minecraft;

public interface class_7157 {
}
