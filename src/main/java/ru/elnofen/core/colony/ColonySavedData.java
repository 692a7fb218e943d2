package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.util.datafix.DataFixTypes;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.slf4j.Logger;

/**
 * Persisted state of the civilization: colonies, caravans, scheduled deliveries
 * and ruins, stored under the type id {@code elnofen:civilization}.
 *
 * <p>Colony lists are read leniently: a broken colony record is dropped
 * instead of losing all the colonies.
 */
public final class ColonySavedData extends SavedData {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** The old single-colony record, read as the capital. */
    private static final LenientListCodec<ColonyState> LEGACY =
            LenientListCodec.single(ColonyState.CODEC, "colony");

    private static final LenientListCodec<ColonyState> COLONIES =
            LenientListCodec.of(ColonyState.CODEC, "colonies");

    /**
     * The legacy "colony" field is always encoded as an empty list, so data written here never
     * carries a single-colony record. "founded" is always written. A missing "format" is read as 2
     * and ends up only in loadedFormat.
     */
    public static final Codec<ColonySavedData> CODEC = RecordCodecBuilder.create(i -> i.group(
            LEGACY.optionalFieldOf("colony", List.of()).forGetter(d -> List.of()),
            COLONIES.optionalFieldOf("colonies", List.<ColonyState>of()).forGetter(d -> new ArrayList<>(d.colonies)),
            Codec.INT.optionalFieldOf("next_colony_id", 1).forGetter(d -> d.nextColonyId),
            Codec.BOOL.optionalFieldOf("founded").forGetter(d -> Optional.of(d.founded)),
            Codec.INT.optionalFieldOf("format", 2).forGetter(d -> d.format),
            Expansion.Saved.CODEC.optionalFieldOf("caravan").forGetter(d -> Optional.ofNullable(d.caravan)),
            Frontier.Delivery.CODEC.listOf().optionalFieldOf("deliveries", List.of()).forGetter(d -> new ArrayList<>(d.deliveries)),
            Expansion.Saved.CODEC.listOf().optionalFieldOf("caravans", List.of()).forGetter(d -> new ArrayList<>(d.caravans)),
            Ruins.Ruin.LIST.optionalFieldOf("ruins", List.of()).forGetter(d -> new ArrayList<>(d.ruins))
    ).apply(i, (legacy, colonies, nextColonyId, founded, format, caravan, deliveries, caravans, ruins) ->
            new ColonySavedData(legacy, colonies, nextColonyId, founded, format, caravan, deliveries, caravans, ruins)));

    /**
     * A fresh world gets the no-argument constructor; only decoded data goes through the private
     * one.
     */
    public static final SavedDataType<ColonySavedData> TYPE = new SavedDataType<>(
            // Do not rename: existing saves are found by this id.
            Identifier.fromNamespaceAndPath("elnofen", "civilization"),
            ColonySavedData::new,
            CODEC,
            DataFixTypes.SAVED_DATA_COMMAND_STORAGE
    );

    /**
     * Order matters: capital() falls back to the first colony that is not a REALM.
     */
    public final List<ColonyState> colonies = new ArrayList<>();

    /** Active expedition, or {@code null}. */
    public Expansion.Saved caravan;

    /** Caravans currently on the way. */
    public final List<Expansion.Saved> caravans = new ArrayList<>();

    /** Scheduled deliveries ({@link Frontier}). */
    public final List<Frontier.Delivery> deliveries = new ArrayList<>();

    /** Dead settlements. */
    public final List<Ruins.Ruin> ruins = new ArrayList<>();

    /** Unique id allocator: the first colony gets #1. */
    public int nextColonyId = 1;

    /** Whether the civilization has been founded. */
    public boolean founded;

    /** Save format written by this version. */
    public int format = 3;

    /** {@code true} if the data was really read from the disk (not just created). */
    public final boolean loadedFromDisk;
    /** Which format we loaded from, for logs/diagnostics. */
    public final int loadedFormat;
    /** How many records were dropped by lenient loading. */
    public final int droppedRecords;

    /** {@code true} if the save has a newer format than supported; automatic founding is then disabled. */
    public boolean loadFailed;

    /** For a new world. */
    public ColonySavedData() {
        // A loadedFormat of 0 marks data that was created rather than read.
        this.loadedFromDisk = false;
        this.loadedFormat = 0;
        this.droppedRecords = 0;
    }

    private ColonySavedData(List<ColonyState> legacy, List<ColonyState> colonies,
                            int nextColonyId, Optional<Boolean> founded, int loadedFormat,
                            Optional<Expansion.Saved> caravan, List<Frontier.Delivery> deliveries,
                            List<Expansion.Saved> caravans, List<Ruins.Ruin> ruins) {
        this.loadedFromDisk = true;
        this.loadedFormat = loadedFormat;
        // The dropped counts are kept on the shared static codecs, so they are collected here,
        // inside the decode that produced them.
        this.droppedRecords = COLONIES.takeDropped() + LEGACY.takeDropped();
        this.nextColonyId = nextColonyId;
        this.colonies.addAll(colonies);
        this.caravan = caravan.orElse(null);
        this.caravans.addAll(caravans);
        this.ruins.addAll(ruins);
        this.deliveries.addAll(deliveries);

        // Migration single -> multi: the single colony becomes the capital #1.
        if (this.colonies.isEmpty() && !legacy.isEmpty()) {
            // Migration runs only when no colony records survived, and only the first legacy
            // record is used.
            ColonyState old = legacy.get(0);
            old.id = 1;
            old.parentId = 0;
            old.kind = ColonyState.Kind.CAPITAL;
            this.colonies.add(old);
            // This replaces the stored counter; the id check below raises it again if any id is
            // higher.
            this.nextColonyId = 2;
            LOGGER.info("elnofen: сейв формата {} мигрирован в формат {} (одна колония -> столица #1)", loadedFormat, 3);
        }

        // Newer format than supported: read what we can and mark the load as failed.
        if (loadedFormat > 3) {
            LOGGER.warn("elnofen: сейв формата {} новее поддерживаемого {} — данные могут быть неполными, автоматическое основание отключено", loadedFormat, 3);
            loadFailed = true;
        }
        // Whatever was read, this object writes format 3; the source format is kept only in
        // loadedFormat.
        this.format = 3;

        // Insurance: duplicate/empty ids would break parenthood and search by id.
        Set<Integer> used = new HashSet<>();
        // A colony with an id of zero or less, or a repeated id, gets a fresh id from the counter.
        // The counter always stays above every id seen so far, so fresh ids never clash with
        // earlier ones. Example: ids [1, 1, 0] with counter 2 become [1, 2, 3], and the counter
        // ends at 4.
        for (ColonyState colony : this.colonies) {
            if (colony.id <= 0 || !used.add(colony.id)) {
                colony.id = this.nextColonyId++;
                used.add(colony.id);
            }
            this.nextColonyId = Math.max(this.nextColonyId, colony.id + 1);
            // takenNames() is rebuilt on every call, so names given earlier in this loop also
            // count as taken.
            if (colony.name == null || colony.name.isEmpty()) {
                // An unnamed colony gets a fresh name not taken by the others.
                colony.name = Names.settlement(RandomSource.create(), takenNames());
            }
        }

        // Without a stored flag: founded if a living capital exists.
        ColonyState capital = capital();
        // A stored flag always wins. Otherwise the data counts as founded only if capital() finds
        // a colony that is not destroyed, which is checked after migration and the id fixes.
        this.founded = founded.orElse(capital != null && !capital.destroyed);
    }

    /** The colony of kind CAPITAL, else the first colony that is not a REALM; {@code null} if none. */
    public ColonyState capital() {
        // An explicit CAPITAL comes first, even a destroyed one. An empty list, or one with only
        // REALMs, gives null.
        for (ColonyState colony : colonies) {
            if (colony.kind == ColonyState.Kind.CAPITAL) return colony;
        }
        for (ColonyState colony : colonies) {
            if (colony.kind != ColonyState.Kind.REALM) return colony;
        }
        return null;
    }

    /** Find a colony by a unique id; {@code null} if not found. */
    public ColonyState byId(int id) {
        // This returns the first match; ids are unique after loading.
        for (ColonyState colony : colonies) {
            if (colony.id == id) return colony;
        }
        return null;
    }

    /** Next unique colony id. */
    public int allocateId() {
        // It returns the current value and then advances it. For example, with the counter at 4, 4
        // is returned and the next call gets 5.
        return nextColonyId++;
    }

    /**
     * The set is built fresh on each call; null and empty names are skipped.
     */
    public Set<String> takenNames() {
        Set<String> names = new HashSet<>();
        for (ColonyState colony : colonies) {
            if (colony.name != null && !colony.name.isEmpty()) names.add(colony.name);
        }
        return names;
    }

    /** One-line summary of the loaded data for the log. */
    public String summary() {
        int buildings = 0, asleep = 0, dormant = 0, members = 0;
        for (ColonyState colony : colonies) {
            buildings += colony.buildings.size();
            dormant += colony.dormant.size();
            members += colony.members.size();
            if (colony.asleep) asleep++;
        }
        return "формат " + loadedFormat + " (текущий 3), колоний " + colonies.size()
                + " (спящих " + asleep + "), зданий " + buildings
                + ", жителей " + members + " + " + dormant + " спящих"
                + ", next_colony_id " + nextColonyId
                + ", founded=" + founded
                + (caravan != null ? ", караван в походе из #" + caravan.parentId() : "")
                + (caravans.isEmpty() ? "" : ", караванов в походе " + caravans.size())
                + (deliveries.isEmpty() ? "" : ", заочных обозов " + deliveries.size())
                + ", пропущено записей " + droppedRecords
                + ", loadFailed=" + loadFailed;
    }
}
