// Stand-in for Minecraft 1.21.1's NBT Tag (not served by Maven Central); Serializable so that the
// stand-in data storage can write tags to disk.
package net.minecraft.nbt;

import java.io.Serializable;

public interface Tag extends Serializable {
    int TAG_COMPOUND = 10;
}
