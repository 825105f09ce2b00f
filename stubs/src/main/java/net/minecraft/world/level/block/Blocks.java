// Stand-in for Minecraft 1.21.1's Blocks (not served by Maven Central): the blocks used here, with
// their ids and some of their vanilla tags.
package net.minecraft.world.level.block;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.DyeColor;

public class Blocks {
    public static final Block AIR = register("air", new Block());
    public static final Block RED_WOOL = register("red_wool", new Block("wool"));
    public static final Block OAK_SIGN = register("oak_sign", new SignBlock("standing_signs", "signs", "all_signs"));
    public static final Block SPRUCE_SIGN = register("spruce_sign", new SignBlock("standing_signs", "signs", "all_signs"));
    public static final Block OAK_WALL_SIGN = register("oak_wall_sign", new SignBlock("wall_signs", "signs", "all_signs"));
    public static final Block BLUE_BANNER = register("blue_banner", new AbstractBannerBlock(DyeColor.BLUE, "banners"));

    private static Block register(String id, Block block) {
        return Registry.register(BuiltInRegistries.BLOCK, id, block);
    }
}
