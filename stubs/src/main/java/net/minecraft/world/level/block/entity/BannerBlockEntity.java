// Stand-in for Minecraft 1.21.1's BannerBlockEntity (not served by Maven Central): the custom name that
// a banner renamed in an anvil keeps when placed.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;

public class BannerBlockEntity extends BlockEntity {
    private final Component name;

    public BannerBlockEntity(BlockPos pos, Component name) {
        super(pos);
        this.name = name;
    }

    public Component getCustomName() {
        return name;
    }
}
