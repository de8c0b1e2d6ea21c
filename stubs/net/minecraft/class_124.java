// Stand-in for Minecraft's Formatting (class_124): the grey chat colour.
package net.minecraft;

public enum class_124 {
    field_1080(0xAAAAAA);

    final int colorValue;

    class_124(int colorValue) {
        this.colorValue = colorValue;
    }
}
