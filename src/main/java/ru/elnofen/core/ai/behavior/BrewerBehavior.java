package ru.elnofen.core.ai.behavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Зельевар работает в лазарете (или в таверне) после исследования алхимии и
 * время от времени варит зелье за еду, пока запас зелий колонии не полон.
 */
public final class BrewerBehavior extends WorkAtPointBehavior {

    /** Сколько тиков показывать сваренное зелье в руке. */
    private static final long SHOW_TICKS = 80;

    public BrewerBehavior() {
        super(Job.BREWER, BuildingType.INFIRMARY, "work", 60, 400, 2400);
    }

    /** Prefers the infirmary, falls back to the tavern. */
    @Override
    protected ru.elnofen.core.colony.Building pickWorkplace(ColonyState colony,
            WarVillager v) {
        ru.elnofen.core.colony.Building shop =
                pickWorkplace(colony, BuildingType.INFIRMARY, v);
        // Returns null when neither building can take the brewer.
        return shop != null ? shop : pickWorkplace(colony, BuildingType.TAVERN, v);
    }

    /** Требует исследования алхимии. */
    @Override
    protected boolean extraConditions(ServerLevel level, WarVillager v,
            ColonyState colony) {
        return colony.active(Research.ALCHEMY);
    }

    /** Предел запаса зелий: растёт с уровнями лазарета и таверны. */
    public static int stockCap(ColonyState colony) {
        // For example, infirmary level 2 and tavern level 1 give 6 + 2*3 = 12 potions.
        return 6 + 2 * (colony.level(BuildingType.INFIRMARY)
                + colony.level(BuildingType.TAVERN));
    }

    /** Смотрит на рабочую точку. */
    @Override
    protected void working(ServerLevel level, WarVillager v, ColonyState colony) {
        // The look target is refreshed every 20 ticks rather than every tick.
        if (timer % 20 == 0) {
            v.getLookControl().setLookAt(spot.getX() + 0.5, spot.getY() + 0.5,
                    spot.getZ() + 0.5);
        }
        v.workMood(Mood.HEAL);
    }

    /** Варка: звук и частицы; каждые 600 тиков — зелье за 4 еды, если запас не полон. */
    @Override
    protected void work(ServerLevel level, WarVillager v, ColonyState colony) {
        v.swingAndSound(level, SoundEvents.BREWING_STAND_BREW,
                0.9f + v.getRandom().nextFloat() * 0.2f);
        level.sendParticles(ParticleTypes.WITCH, spot.getX() + 0.5, spot.getY() + 1,
                spot.getZ() + 0.5, 3, 0.2, 0.2, 0.2, 0);
        if (timer % (interval * 4) == 0) v.addXp(1);
        // Brews only when the timer lands on a multiple of 600, the potion stock is below the cap,
        // and at least 4 food is available. Otherwise nothing is debited.
        if (timer % 600 == 0 && colony.stat("potions") < stockCap(colony)
                && colony.get(Resource.FOOD) >= 4) {
            Economy.debit(colony, Resource.FOOD, 4, "brew");
            colony.stat("potions", 1);
            colony.stat("potions_brewed", 1);
            v.holdDisplay(
                    PotionContents.createItemStack(Items.POTION, Potions.REGENERATION),
                    level.getGameTime() + SHOW_TICKS);
            v.setMood(Mood.STAR, 40);
            ColonyManager.markDirty(level);
        }
    }
}
