// Stand-in for Minecraft 1.21.1's Registry (not served by Maven Central): ids of registered values.
package net.minecraft.core;

import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;

public class Registry<T> {
    private final Map<T, ResourceLocation> keys = new IdentityHashMap<>();

    public static <V, T extends V> T register(Registry<V> registry, String name, T value) {
        registry.keys.put(value, ResourceLocation.withDefaultNamespace(name));
        return value;
    }

    public ResourceLocation getKey(T value) {
        return keys.get(value);
    }
}
