/*
 * Round-trips ColonySavedData through its CODEC with NbtOps, and checks what loading repairs. save
 * and load call getOrThrow, so any encode or parse error fails the test at once. colony() builds a
 * taiga colony at height 64 with only id, name and x varied. The second test edits the encoded
 * CompoundTag by key ("founded", "format", "colonies") to imitate saves that lack the flag, carry
 * a higher format or hold a damaged field.
 */
package ru.elnofen.core.colony;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import org.junit.jupiter.api.Test;

/** The colony save as the world writes and reads it: nothing lost, broken ids and flags repaired. */
class ColonySavedDataTest {
    /**
     * getOrThrow turns a DataResult error into an exception instead of an empty result.
     */
    private static Tag save(ColonySavedData data) {
        return ColonySavedData.CODEC.encodeStart(NbtOps.INSTANCE, data).getOrThrow();
    }

    private static ColonySavedData load(Tag tag) {
        return ColonySavedData.CODEC.parse(NbtOps.INSTANCE, tag).getOrThrow();
    }

    private static ColonyState colony(int id, String name, int x) {
        // The first argument becomes altarPos and the fourth villagerType, as the asserts in the
        // first test confirm.
        ColonyState c = new ColonyState(new BlockPos(x, 64, 0), 100L, 1, "taiga");
        c.id = id;
        c.name = name;
        return c;
    }

    @Test
    void aSavedColonyIsReadBackWhole() {
        ColonySavedData data = new ColonySavedData();
        // Cyrillic names check that non-ASCII text survives the NBT string encoding.
        ColonyState capital = colony(1, "Дубравка", 0);
        capital.set(Resource.IRON, 17);
        capital.set(Resource.WOOD, 3);
        capital.researched.add(Research.FARMING);
        capital.ruler = new UUID(1, 2);
        capital.reputation.put(new UUID(3, 4), -20);
        capital.relations.put(2, 40);
        ColonyState village = colony(2, "Ельник", 500);
        village.kind = ColonyState.Kind.VILLAGE;
        village.parentId = 1;
        village.destroyed = true;
        data.colonies.add(capital);
        data.colonies.add(village);
        data.nextColonyId = 3;
        data.founded = true;

        Tag first = save(data);
        ColonySavedData back = load(first);
        // Saving the loaded data again and comparing tags catches any field the load changes or
        // drops, including fields no assert below looks at.
        assertEquals(first, save(back), "a second save differs from the first");
        assertEquals(2, back.colonies.size());
        ColonyState c = back.byId(1), v = back.byId(2);
        assertEquals("Дубравка", c.name);
        assertEquals(new BlockPos(0, 64, 0), c.altarPos);
        assertEquals(17, c.get(Resource.IRON));
        assertEquals(3, c.get(Resource.WOOD));
        assertTrue(c.researched.contains(Research.FARMING));
        assertEquals(new UUID(1, 2), c.ruler);
        assertEquals("taiga", c.villagerType);
        assertEquals(ColonyState.Kind.VILLAGE, v.kind);
        assertEquals(1, v.parentId);
        assertTrue(v.destroyed);
        assertEquals(3, back.nextColonyId);
        assertTrue(back.founded);
        assertTrue(back.loadedFromDisk);
        assertFalse(back.loadFailed);
        assertEquals(0, back.droppedRecords);
        assertEquals(c, back.capital());
    }

    @Test
    void loadingRepairsIdsFoundedFlagAndRefusesANewerFormat() {
        ColonySavedData data = new ColonySavedData();
        data.colonies.add(colony(1, "А", 0));
        // A duplicate id 1, and below it an id 0 with an empty name, while the counter of 2 is
        // already taken. The load must resolve all three.
        data.colonies.add(colony(1, "Б", 300));
        data.colonies.add(colony(0, "", 600));
        data.nextColonyId = 2;
        CompoundTag tag = (CompoundTag) save(data);
        // Dropping the flag makes load infer founded from the colonies it holds.
        tag.remove("founded");

        ColonySavedData back = load(tag);
        // ids [1, 1, 0] with counter 2 become [1, 2, 3], counter 4
        assertEquals(List.of(1, 2, 3), back.colonies.stream().map(c -> c.id).toList());
        assertEquals(4, back.nextColonyId);
        assertFalse(back.colonies.get(2).name.isEmpty(), "an unnamed colony gets a name");
        // no stored flag: founded because a living capital exists
        assertTrue(back.founded);
        // format is the current save format the loaded data reports.
        assertEquals(3, back.format);

        // without the flag, a save whose only capital has fallen is not founded
        ColonySavedData ruin = new ColonySavedData();
        ColonyState fallen = colony(1, "В", 0);
        fallen.destroyed = true;
        ruin.colonies.add(fallen);
        CompoundTag ruinTag = (CompoundTag) save(ruin);
        ruinTag.remove("founded");
        assertFalse(load(ruinTag).founded);

        // A format above the current 3 marks the load as failed and keeps the number read in
        // loadedFormat, while format stays 3.
        tag.putInt("format", 4);
        ColonySavedData newer = load(tag);
        assertTrue(newer.loadFailed, "a newer save format must disable founding");
        assertEquals(4, newer.loadedFormat);
        assertEquals(3, newer.format);

        // a colonies field that is not a list loses only that field
        CompoundTag broken = (CompoundTag) save(data);
        // Replaces the list with an int. The colonies come back empty, and the whole field counts
        // as one dropped record.
        broken.putInt("colonies", 7);
        ColonySavedData lenient = load(broken);
        assertTrue(lenient.colonies.isEmpty());
        assertEquals(1, lenient.droppedRecords);
    }
}
