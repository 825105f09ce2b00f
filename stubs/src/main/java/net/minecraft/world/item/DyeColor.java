// Stand-in for Minecraft 1.21.1's DyeColor (not served by Maven Central): the colours used here.
package net.minecraft.world.item;

import java.util.Locale;

public enum DyeColor {
    BLUE;

    public String getName() {
        return name().toLowerCase(Locale.ROOT);
    }
}
