// Stand-in for Minecraft 1.21.1's DimensionDataStorage (not served by Maven Central). One SavedData per
// name; save() writes each dirty one to <data folder>/<name>.dat, and a storage made later on the same
// folder reads it back through the factory's deserializer, as after a server restart. The files hold
// the tags in Java serialization instead of NBT.
package net.minecraft.world.level.storage;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final Map<String, SavedData> cache = new HashMap<>();
    private final Path dataFolder;

    public DimensionDataStorage(Path dataFolder) {
        this.dataFolder = dataFolder;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T computeIfAbsent(SavedData.Factory<T> factory, String name) {
        return (T) cache.computeIfAbsent(name, key -> read(factory, key));
    }

    private <T extends SavedData> T read(SavedData.Factory<T> factory, String name) {
        Path file = dataFolder.resolve(name + ".dat");
        if (!Files.exists(file)) {
            return factory.constructor().get();
        }
        try (ObjectInputStream in = new ObjectInputStream(Files.newInputStream(file))) {
            return factory.deserializer().apply((CompoundTag) in.readObject(), null);
        } catch (IOException | ClassNotFoundException exception) {
            throw new IllegalStateException("Could not read saved data " + file, exception);
        }
    }

    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) {
                return;
            }
            try {
                Files.createDirectories(dataFolder);
                try (ObjectOutputStream out = new ObjectOutputStream(Files.newOutputStream(dataFolder.resolve(name + ".dat")))) {
                    out.writeObject(data.save(new CompoundTag(), null));
                }
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
            data.setDirty(false);
        });
    }
}
