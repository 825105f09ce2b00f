// Stand-in for Minecraft 1.21.1's SignBlock (not served by Maven Central).
package net.minecraft.world.level.block;

public class SignBlock extends Block {
    public SignBlock(String... tagPaths) {
        super(tagPaths);
    }
}
