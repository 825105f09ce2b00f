// Stand-in for Minecraft 1.21.1's BlockEntity (not served by Maven Central).
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;

public abstract class BlockEntity {
    private final BlockPos worldPosition;

    protected BlockEntity(BlockPos pos) {
        this.worldPosition = pos.immutable();
    }

    public BlockPos getBlockPos() {
        return worldPosition;
    }
}
