package ru.elnofen.core.colony;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;

/**
 * Метки разрушенных зданий: над каждой развалиной колонии висит надпись. Метка узнаёт своё здание по тегу
 * {@code elnofen_ruin_<колония>_<здание>} и убирается, когда здание больше не разрушено.
 */
public final class RuinMarks {
    private RuinMarks() {
    }

    /**
     * Markers are matched to ruins by building id. Each destroyed building keeps exactly one
     * marker, and markers for buildings that are no longer destroyed are discarded.
     */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        if (colony.altarPos == null) {
            return;
        }
        Map<Integer, Building> want = new HashMap<>();
        for (Building b : colony.buildings) {
            if (b.state == Building.State.DESTROYED) {
                want.put(b.id, b);
            }
        }
        // Руин нет и в прошлый раз не было - проход по меткам не нужен.
        boolean hadRuins = rt.ruinMarksCheck;
        // Remembers whether ruins existed on this pass. After the last ruin is rebuilt, passes keep
        // running until every building's marker spot has been loaded, so its leftover marker gets discarded.
        rt.ruinMarksCheck = !want.isEmpty();
        if (want.isEmpty() && !hadRuins) {
            return;
        }
        if (want.isEmpty()) {
            for (Building b : colony.buildings) {
                if (!ColonyManager.isLoaded(level, b.center().above(3))) {
                    rt.ruinMarksCheck = true; // метка могла остаться в незагруженном чанке
                }
            }
        }
        // The trailing underscore keeps colony 1 from matching colony 12's tags, since
        // "elnofen_ruin_12_" does not start with "elnofen_ruin_1_".
        String tag = "elnofen_ruin_" + colony.id + "_";
        // The search box spans 384 x 192 x 384 blocks around the altar.
        AABB box = new AABB(colony.altarPos).inflate(192, 96, 192);
        // Метка, у которой больше нет разрушенного здания, - здание восстановлено, метку убираем.
        for (Display.TextDisplay marker : level.getEntities(EntityTypeTest.forClass(Display.TextDisplay.class), box,
                e -> e.entityTags().contains("elnofen_ruin"))) {
            Integer bid = null;
            for (String t : marker.entityTags()) {
                if (t.startsWith(tag)) {
                    try {
                        // If the suffix is not an integer, that tag is ignored.
                        bid = Integer.parseInt(t.substring(tag.length()));
                    } catch (NumberFormatException ignored) {
                    }
                }
            }
            if (bid == null) {
                continue;
            }
            // Removing the id means a second marker for the same ruin gets null and is discarded.
            // Whatever is left in want has no marker yet.
            Building was = want.remove(bid);
            if (was == null) {
                marker.discard();
            }
        }
        // Оставшимся руинам меток ещё нет.
        for (Building b : want.values()) {
            BlockPos at = b.center().above(3);
            if (!ColonyManager.isLoaded(level, at)) {
                continue; // в незагруженном чанке не ставим - поставим позже
            }
            Component text = b.type == BuildingType.ALTAR
                    ? Component.literal(colony.displayName()).withStyle(ChatFormatting.DARK_RED)
                            .append(Component.literal("\n")).append(Component.translatable("elnofen.ruin.colony")
                                    .withStyle(ChatFormatting.GRAY))
                    : Component.translatable(b.type.translationKey()).withStyle(ChatFormatting.WHITE)
                            .append(Component.literal("\n")).append(Component.translatable("elnofen.ruin.label")
                                    .withStyle(ChatFormatting.GRAY));
            spawn(level, at, text, tag + b.id);
        }
    }

    private static void spawn(ServerLevel level, BlockPos at, Component text, String idTag) {
        Display.TextDisplay display = (Display.TextDisplay) EntityTypes.TEXT_DISPLAY.create(level,
                EntitySpawnReason.COMMAND);
        if (display == null) {
            return;
        }
        CompoundTag nbt = new CompoundTag();
        nbt.put("text", ComponentSerialization.CODEC.encodeStart(NbtOps.INSTANCE, text).getOrThrow());
        nbt.putString("billboard", "center");
        // ARGB with alpha 0x60, which is 96/255, about 38% opaque black.
        nbt.putInt("background", 0x60000000); // полупрозрачная подложка
        nbt.putBoolean("see_through", false);
        display.load(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), nbt));
        // Adding 0.5 centres the marker on the block in X and Z.
        display.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0.0F, 0.0F);
        // общий тег - для поиска меток, idTag - по нему узнаём здание
        display.addTag("elnofen_ruin");
        display.addTag(idTag);
        level.addFreshEntity(display);
    }
}
