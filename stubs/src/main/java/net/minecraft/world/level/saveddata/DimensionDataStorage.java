// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.saveddata;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.slf4j.Logger;

/**
 * A level's saved data, one file per type: <dataFolder>/<namespace>/<path>.dat, a compressed
 * compound {data: <value through the type's codec>}. Read on first use, written by save().
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path dataFolder;
    private final Map<SavedDataType<?>, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(Path dataFolder) { this.dataFolder = dataFolder; }

    private Path file(SavedDataType<?> type) { return dataFolder.resolve(type.id().getNamespace()).resolve(type.id().getPath() + ".dat"); }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        SavedData data = cache.get(type);
        if (data == null && !cache.containsKey(type)) {
            data = read(type);
            cache.put(type, data);
        }
        return (T) data;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T data = get(type);
        if (data == null) {
            data = type.constructor().get();
            set(type, data);
        }
        return data;
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T data) {
        cache.put(type, data);
        data.setDirty();
    }

    /**
     * Decodes the stored tag as it is and never uses the type's dataFixType, where Minecraft first
     * upgrades saved data through the data fixer for its data version.
     */
    private <T extends SavedData> T read(SavedDataType<T> type) {
        Path file = file(type);
        if (!Files.exists(file)) return null;
        try {
            Tag tag = NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap()).get("data");
            if (tag == null) return null;
            return type.codec().parse(NbtOps.INSTANCE, tag).resultOrPartial(e -> LOGGER.error("Bad saved data {}: {}", type.id(), e)).orElse(null);
        } catch (IOException e) {
            LOGGER.error("Could not read saved data {}", file, e);
            return null;
        }
    }

    /** Writes every dirty value (done at once here). */
    public void saveAndJoin() { save(); }

    /** Writes every dirty value and clears its flag. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public void save() {
        for (Map.Entry<SavedDataType<?>, SavedData> e : cache.entrySet()) {
            SavedData data = e.getValue();
            if (data == null || !data.isDirty()) continue;
            SavedDataType type = e.getKey();
            Object encoded = type.codec().encodeStart(NbtOps.INSTANCE, data).resultOrPartial(err -> LOGGER.error("Could not encode {}: {}", type.id(), err)).orElse(null);
            if (encoded == null) continue;
            CompoundTag root = new CompoundTag();
            root.put("data", (Tag) encoded);
            try {
                NbtIo.writeCompressed(root, file(type));
                data.setDirty(false);
            } catch (IOException ex) {
                LOGGER.error("Could not save data {}", type.id(), ex);
            }
        }
    }
}
