/*
 * Keeps per-player progress, friend sets and last known names in one saved-data object stored in
 * the overworld's data storage and serialized through CODEC. get loads or creates that shared
 * instance, and progress fills in missing players on demand. Friends live as sets in memory but
 * are written as lists, with empty sets dropped on both load and save.
 */
package ru.elnofen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

/**
 * Overworld-хранилище прогресса игроков, списков друзей и последних известных ников.
 */
public final class PlayerSavedData extends SavedData {
    /**
     * Every field is optional: a missing "format" decodes as 1 and missing maps decode as empty,
     * so an empty record still loads.
     */
    public static final Codec<PlayerSavedData> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, PlayerProgress.CODEC)
                    .optionalFieldOf("players", Map.of()).forGetter(d -> d.players),
            Codec.INT.optionalFieldOf("format", 1).forGetter(d -> d.format),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.list(UUIDUtil.STRING_CODEC))
                    .optionalFieldOf("friends", Map.of()).forGetter(PlayerSavedData::friendLists),
            Codec.unboundedMap(UUIDUtil.STRING_CODEC, Codec.STRING)
                    .optionalFieldOf("names", Map.of()).forGetter(d -> d.names)
    ).apply(inst, (players, format, friends, names) ->
            new PlayerSavedData((Map<UUID, PlayerProgress>) players, format, (Map<UUID, List<UUID>>) friends, (Map<UUID, String>) names)));
    public static final int FORMAT = 2;

    public static final SavedDataType<PlayerSavedData> TYPE =
            new SavedDataType<>(Identifier.fromNamespaceAndPath("elnofen", "players"),
                    PlayerSavedData::new, CODEC, DataFixTypes.SAVED_DATA_COMMAND_STORAGE);

    public final Map<UUID, PlayerProgress> players = new HashMap<>();
    public int format = FORMAT;
    /** Списки друзей по игроку. */
    public final Map<UUID, Set<UUID>> friends = new HashMap<>();
    /** Последний известный ник игрока. */
    public final Map<UUID, String> names = new HashMap<>();

    public PlayerSavedData() {}

    private PlayerSavedData(Map<UUID, PlayerProgress> players, int format, Map<UUID, List<UUID>> friends, Map<UUID, String> names) {
        this.players.putAll(players);
        // Older saves are lifted to the current format, so a stored 1 becomes 2, while a higher
        // stored number is kept.
        this.format = Math.max(format, FORMAT);
        for (Map.Entry<UUID, List<UUID>> e : friends.entrySet()) {
            // Copying into a HashSet collapses duplicate UUIDs in a saved list, and empty lists
            // leave no entry at all.
            if (!e.getValue().isEmpty()) this.friends.put(e.getKey(), new HashSet<>(e.getValue()));
        }
        this.names.putAll(names);
    }

    private Map<UUID, List<UUID>> friendLists() {
        Map<UUID, List<UUID>> m = new HashMap<>();
        // The order of each written list follows HashSet iteration, so it can differ between
        // saves.
        for (Map.Entry<UUID, Set<UUID>> e : friends.entrySet()) if (!e.getValue().isEmpty()) m.put(e.getKey(), new ArrayList<>(e.getValue()));
        return m;
    }

    public static PlayerSavedData get(MinecraftServer server) {
        // When nothing is stored yet, the storage builds the instance from the no-argument
        // constructor given in TYPE.
        return server.overworld().getDataStorage().computeIfAbsent(TYPE);
    }

    /** Прогресс игрока (создаётся при первом обращении). */
    public PlayerProgress progress(UUID uuid) {
        // An absent player gets a fresh PlayerProgress inserted, so callers can change the
        // returned object in place.
        return players.computeIfAbsent(uuid, u -> new PlayerProgress());
    }
}
