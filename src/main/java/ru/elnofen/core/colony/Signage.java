/*
 * Writes a building's name and level, or guild quest text, onto the sign block entities at the
 * "sign" or "quests" points of the building's cached structure plan. Both public paths build four
 * text lines and pass each point to write, which skips a point that ColonyManager.isLoaded rejects
 * or that holds no sign. It then puts the same glowing white text on both faces and waxes the
 * sign.
 */
package ru.elnofen.core.colony;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.entity.SignText;

import ru.elnofen.core.structure.StructurePlan;

/**
 * Надписи на табличках построек. Знаки пишутся кодом: точки `sign` в шаблоне здания
 * получают название и уровень здания. Знаки в незагруженных чанках пропускаются.
 */
public final class Signage {
    private Signage() {}

    public static void writeBuilding(ServerLevel level, ColonyState colony, Building building) {
        // Takes the plan from ColonyManager's cache. If the cache returns null, the four-argument
        // overload writes nothing.
        writeBuilding(level, colony, building, ColonyManager.get().cachedPlan(colony, building));
    }

    public static void writeBuilding(ServerLevel level, ColonyState colony, Building building, StructurePlan plan) {
        if (plan == null) return;
        List<BlockPos> points = plan.points("sign");
        if (points.isEmpty()) return;
        Component line0 = Component.empty();
        // The middle two lines carry the type's translation key and the level argument. The outer
        // lines stay blank.
        Component line1 = Component.translatable(building.type.translationKey());
        Component line2 = Component.translatable("elnofen.detail.sign.level", building.level);
        Component line3 = Component.empty();
        for (BlockPos pos : points) write(level, pos, line0, line1, line2, line3);
    }

    /**
     * Доска заказов в Гильдии — по знаку на каждую точку `quests` шаблона:
     * заголовок, текст заказа (или пометка о пустом месте) и подвал. Тексты
     * заказов передаёт вызывающий код.
     */
    public static void writeQuestBoard(ServerLevel level, ColonyState colony, List<Component> questLines) {
        Building guild = colony.nearestBuilding(BuildingType.GUILD_HALL, colony.altarPos, true);
        // Prefers the guild hall nearest the altar and falls back to the adventurers guild only
        // when no guild hall is found.
        if (guild == null) guild = colony.nearestBuilding(BuildingType.ADVENTURERS_GUILD, colony.altarPos, true);
        // A building that is not functional gets no board update.
        if (guild == null || !guild.isFunctional()) return;
        StructurePlan plan = ColonyManager.get().cachedPlan(colony, guild);
        if (plan == null) return;
        List<BlockPos> points = plan.points("quests");
        if (points.isEmpty()) return;
        Component header = Component.translatable("elnofen.detail.board.header");
        // Points and quest lines pair by index. With 3 points and 2 quest lines, the third sign
        // shows the empty marker. Quest lines beyond the number of points are never shown.
        for (int i = 0; i < points.size(); i++) {
            Component line1 = i < questLines.size()
                    ? questLines.get(i)
                    : Component.translatable("elnofen.detail.board.empty");
            write(level, points.get(i), header, line1,
                    Component.empty(), Component.translatable("elnofen.detail.board.footer"));
        }
    }

    private static void write(ServerLevel level, BlockPos pos, Component l0, Component l1, Component l2, Component l3) {
        if (!ColonyManager.isLoaded(level, pos)) return;
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return; // в точке нет знака
        SignText text = new SignText().setMessage(0, l0).setMessage(1, l1).setMessage(2, l2).setMessage(3, l3);
        text = text.setHasGlowingText(true).setColor(DyeColor.WHITE);
        // The boolean selects the front face (true) or the back face (false), so both faces show
        // identical text.
        sign.setText(text, true);
        sign.setText(text, false);
        sign.setWaxed(true); // игроки не могут править надпись
    }
}
