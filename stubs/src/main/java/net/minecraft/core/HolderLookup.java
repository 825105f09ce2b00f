// Stand-in for Minecraft 1.21.1's HolderLookup (not served by Maven Central); registries are not
// modelled, so the stand-in data storage hands SavedData a null provider.
package net.minecraft.core;

public interface HolderLookup {
    interface Provider {
    }
}
