// Stand-in for Minecraft 1.21.1's Block (not served by Maven Central). A block is built with the paths
// of the "minecraft:" block tags it belongs to, which the game would load from data packs.
package net.minecraft.world.level.block;

import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.tags.TagKey;
import net.minecraft.world.level.block.state.BlockState;

public class Block {
    private final BlockState defaultBlockState = new BlockState(this);
    private final Set<TagKey<Block>> tags;

    public Block(String... tagPaths) {
        this.tags = Stream.of(tagPaths)
                .map(path -> TagKey.create(Registries.BLOCK, ResourceLocation.withDefaultNamespace(path)))
                .collect(Collectors.toSet());
    }

    public final BlockState defaultBlockState() {
        return defaultBlockState;
    }

    public boolean isIn(TagKey<Block> tag) {
        return tags.contains(tag);
    }
}
