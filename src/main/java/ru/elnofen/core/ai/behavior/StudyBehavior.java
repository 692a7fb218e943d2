/*
 * Scholar work at a library: the WorkAtPointBehavior base supplies the spot, timer, interval and
 * building, calling working repeatedly and work at each yield. Each yield credits science to the
 * colony economy, saves colony data, plays page-turn effects and adds study progress. With
 * durations of 400 to 2400 ticks, studyTicks sets the yield interval.
 */
package ru.elnofen.core.ai.behavior;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;

import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Ученый: у библиотеки копит науку; больше при библиотеке уровня 2 и у жителя от уровня 3. */
public final class StudyBehavior extends WorkAtPointBehavior {
    public StudyBehavior() {
        super(Job.SCHOLAR, BuildingType.LIBRARY, "work", Balance.studyTicks(),
                400, 2400);
    }

    @Override
    protected void working(ServerLevel level, WarVillager v, ColonyState colony) {
        if (timer % 20 == 0) {
            v.getLookControl().setLookAt(spot.getX() + 0.5, spot.getY() + 0.8, spot.getZ() + 0.5);
        }
        v.workMood(Mood.BOOK);
    }

    @Override
    protected void work(ServerLevel level, WarVillager v, ColonyState colony) {
        // One point, plus one for a library of level 2 or more, plus one for a villager of level 3
        // or more, plus the colony bonus: level 2 library, level 3 villager and no bonus give 3.
        int base = 1 + (building.level >= 2 ? 1 : 0) + (v.getLevel() >= 3 ? 1 : 0)
                + Economy.libraryScienceBonus(colony);
        // The scaled amount is floored at 1 before thriftyYield adjusts it.
        int given = Math.max(1, building.scaled(base));
        given = LifePerk.thriftyYield(v, given);
        Economy.credit(colony, Resource.SCIENCE, given, "library");
        ColonyManager.markDirty(level);
        v.swing(InteractionHand.MAIN_HAND);
        v.swingAndSound(level, SoundEvents.BOOK_PAGE_TURN, 1.0f + v.getRandom().nextFloat() * 0.3f);
        WorkFx.puff(level, v, ParticleTypes.ENCHANT,
                v.getX(), v.getEyeY() + 0.3, v.getZ(), 6, 0.3, 0.3, 0.3, 0.2);
        // Experience comes only on yields where timer is a multiple of twice the interval.
        if (timer % (interval * 2) == 0) v.addXp(1);
        v.addProgress("study", 0.1f);
    }
}
