// Stand-in for Minecraft 1.21.1's AbstractBannerBlock (not served by Maven Central).
package net.minecraft.world.level.block;

import net.minecraft.world.item.DyeColor;

public class AbstractBannerBlock extends Block {
    private final DyeColor color;

    public AbstractBannerBlock(DyeColor color, String... tagPaths) {
        super(tagPaths);
        this.color = color;
    }

    public DyeColor getColor() {
        return color;
    }
}
