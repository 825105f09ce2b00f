// Stand-in for Minecraft 1.21.1's CompoundTag (not served by Maven Central): named values; a missing or
// mistyped key reads as "", 0 or false, as in Minecraft.
package net.minecraft.nbt;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class CompoundTag implements Tag {
    private final Map<String, Object> values = new HashMap<>();

    public void putString(String key, String value) {
        values.put(key, value);
    }

    public String getString(String key) {
        return values.get(key) instanceof String value ? value : "";
    }

    public void putInt(String key, int value) {
        values.put(key, value);
    }

    public int getInt(String key) {
        return values.get(key) instanceof Integer value ? value : 0;
    }

    public void putBoolean(String key, boolean value) {
        values.put(key, value);
    }

    public boolean getBoolean(String key) {
        return values.get(key) instanceof Boolean value && value;
    }

    public void putUUID(String key, UUID value) {
        values.put(key, value);
    }

    public UUID getUUID(String key) {
        return (UUID) values.get(key);
    }

    public Tag put(String key, Tag value) {
        return (Tag) values.put(key, value);
    }

    public ListTag getList(String key, int type) {
        // The type argument is ignored here; Minecraft returns an empty list when a non-empty
        // stored list holds another element type.
        return values.get(key) instanceof ListTag list ? list : new ListTag();
    }
}
