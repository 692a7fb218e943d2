/*
 * Persistent store for dungeons, kept in the overworld's data storage under the elnofen:dungeons
 * id and loaded or created by get. The codec gives every field a default, so a save with missing
 * fields still loads. Its constructor renumbers bad ids and raises nextId above every stored id.
 * Callers change the public fields directly, and nothing here marks the data dirty, so they must
 * do that for changes to be written.
 */
package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

import ru.elnofen.core.colony.LenientListCodec;

/**
 * Все подземелья и счётчики поиска; хранятся в обычном мире. {@code searchAttempts} — число уже сделанных попыток поиска.
 * {@code format} — версия схемы сохранения: при чтении поднимается до текущей. {@code searchRingMin/Max} — кольца поиска.
 */
public final class DungeonSavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();
    public static final int FORMAT = 2;

    private static final Codec<List<DungeonState>> LIST = LenientListCodec.of(DungeonState.CODEC, "dungeons");

    /**
     * Getters hand fresh copies of the list and map to the encoder. Missing keys fall back to an
     * empty list or map, 1 for next_id, 0 for the counters and rings, and the current FORMAT for
     * format.
     */
    public static final Codec<DungeonSavedData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
        LIST.optionalFieldOf("dungeons", List.of()).forGetter(d -> new ArrayList<>(d.dungeons)),
        Codec.INT.optionalFieldOf("next_id", 1).forGetter(d -> d.nextId),
        Codec.INT.optionalFieldOf("search_attempts", 0).forGetter(d -> d.searchAttempts),
        Codec.INT.optionalFieldOf("format", FORMAT).forGetter(d -> d.format),
        Codec.INT.optionalFieldOf("search_ring_min", 0).forGetter(d -> d.searchRingMin),
        Codec.INT.optionalFieldOf("search_ring_max", 0).forGetter(d -> d.searchRingMax),
        Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("fallen_by_kind", Map.of())
            .forGetter(d -> new HashMap<>(d.fallenByKind))
    ).apply(inst, (list, nextId, attempts, format, rMin, rMax, byKind) ->
        new DungeonSavedData(list, nextId, attempts, format, rMin, rMax, byKind)));

    public static final SavedDataType<DungeonSavedData> TYPE = new SavedDataType<>(
        Identifier.fromNamespaceAndPath("elnofen", "dungeons"),
        DungeonSavedData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public final List<DungeonState> dungeons = new ArrayList<>();
    public int nextId = 1;
    public int searchAttempts;
    public int format = FORMAT;
    /** Кольца поиска руины. */
    public int searchRingMin;
    public int searchRingMax;
    /** Число павших подземелий по ключу вида. */
    public final Map<String, Integer> fallenByKind = new HashMap<>();

    public DungeonSavedData() {
    }

    private DungeonSavedData(List<DungeonState> dungeons, int nextId, int searchAttempts, int format,
                             int searchRingMin, int searchRingMax, Map<String, Integer> fallenByKind) {
        this.nextId = nextId;
        this.searchAttempts = searchAttempts;
        // The stored format is always replaced with the current one; the value read is used only
        // for the warning below when it is newer.
        this.format = FORMAT; // после чтения старого формата — текущий
        this.searchRingMin = searchRingMin;
        this.searchRingMax = searchRingMax;
        this.fallenByKind.putAll(fallenByKind);
        // Страховка id: неположительные и повторяющиеся id перевыдаются, nextId поднимается выше каждого id.
        Set<Integer> taken = new HashSet<>();
        for (DungeonState d : dungeons) {
            if (d.id <= 0 || !taken.add(d.id)) {
                d.id = this.nextId++;
                taken.add(d.id);
            }
            this.nextId = Math.max(this.nextId, d.id + 1);
            this.dungeons.add(d);
        }
        if (format > FORMAT) {
            LOGGER.warn("elnofen: сейв подземелий формата {} новее поддерживаемого {}", format, FORMAT);
        }
    }

    public static DungeonSavedData get(MinecraftServer server) {
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /**
     * Linear scan that returns null when no dungeon has the id.
     */
    public DungeonState byId(int id) {
        for (DungeonState d : dungeons) {
            if (d.id == id) return d;
        }
        return null;
    }

    /**
     * Returns the current value and then advances it, so consecutive calls give distinct ids.
     */
    public int allocateId() {
        return nextId++;
    }

    /** Сколько подземелий пало всего (сумма по видам). */
    public int fallenCount() {
        // Gives 0 when no kind has been recorded yet.
        int n = 0;
        for (var v : fallenByKind.values()) n += v;
        return n;
    }

    /** Сколько подземелий занимают слот. */
    public int autoCount() {
        // Entries are counted by that flag alone, regardless of kind or id.
        int n = 0;
        for (var d : dungeons) if (d.occupiesSlot()) n++;
        return n;
    }
}
