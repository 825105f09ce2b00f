/*
 * Keeps every sign and banner POI in insertion order, keyed by dimension, block position and sign
 * side, and converts it to and from NBT. put and any remove that really drops an entry mark the
 * data dirty, so level storage writes it on its next save. factory() pairs the no-argument
 * constructor for new data with load for saved data; SignPoiTest fetches it from overworld storage
 * under "hmbm_sign_poi".
 */
package soltano.hmbm;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Every sign and banner POI of the server, kept in overworld storage so markers can be rebuilt when
 * BlueMap loads later or the server restarts.
 */
public class SignPoiSavedData extends SavedData {

    /**
     * Insertion order is kept: save writes in this order and load rebuilds it, so
     * allEntries().get(0) is the first POI stored. A put with an existing key replaces the entry
     * but keeps its place.
     */
    private final Map<MarkerKey, PoiEntry> entries = new LinkedHashMap<>();

    public static SavedData.Factory<SignPoiSavedData> factory() {
        // The third argument is the data fixer type. null means saved tags are read back as they
        // are.
        return new SavedData.Factory<>(SignPoiSavedData::new, SignPoiSavedData::load, null);
    }

    public PoiEntry get(MarkerKey key) {
        return entries.get(key);
    }

    public void put(PoiEntry entry) {
        entries.put(entry.key(), entry);
        setDirty();
    }

    public void remove(MarkerKey key) {
        // Removing a key that is not present leaves the data clean, so it causes no write.
        if (entries.remove(key) != null) {
            setDirty();
        }
    }

    /**
     * A copy, so callers may put and remove entries while they walk it.
     */
    public List<PoiEntry> allEntries() {
        return List.copyOf(entries.values());
    }

    public int countByOwner(UUID owner) {
        // Scans every entry on each call, so the cost grows with the total number of POIs on the
        // server.
        return (int) entries.values().stream().filter(entry -> entry.owner().equals(owner)).count();
    }

    @Override
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag list = new ListTag();
        for (PoiEntry entry : entries.values()) {
            CompoundTag entryTag = new CompoundTag();
            // Written as "namespace:path" and read back with ResourceLocation.parse in load.
            entryTag.putString("dimension", entry.key().dimension().toString());
            entryTag.putInt("x", entry.key().x());
            entryTag.putInt("y", entry.key().y());
            entryTag.putInt("z", entry.key().z());
            entryTag.putBoolean("front", entry.key().frontSide());
            entryTag.putUUID("owner", entry.owner());
            entryTag.putString("title", entry.title());
            entryTag.putString("description", entry.description());
            list.add(entryTag);
        }
        tag.put("entries", list);
        return tag;
    }

    private static SignPoiSavedData load(CompoundTag tag, HolderLookup.Provider registries) {
        SignPoiSavedData data = new SignPoiSavedData();
        // A missing "entries" tag, or one of another type, reads as an empty list, which gives
        // empty data.
        ListTag list = tag.getList("entries", Tag.TAG_COMPOUND);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag entryTag = list.getCompound(i);
            MarkerKey key = new MarkerKey(
                    ResourceLocation.parse(entryTag.getString("dimension")),
                    entryTag.getInt("x"),
                    entryTag.getInt("y"),
                    entryTag.getInt("z"),
                    entryTag.getBoolean("front")
            );
            // Writes into the map directly rather than through put, so freshly loaded data is not
            // marked dirty.
            data.entries.put(key, new PoiEntry(
                    key,
                    entryTag.getUUID("owner"),
                    entryTag.getString("title"),
                    entryTag.getString("description")
            ));
        }
        return data;
    }

    /**
     * Record equality makes position plus side one key; the front and back of a sign are two
     * separate POIs.
     */
    public record MarkerKey(ResourceLocation dimension, int x, int y, int z, boolean frontSide) {
    }

    public record PoiEntry(MarkerKey key, UUID owner, String title, String description) {
    }
}
