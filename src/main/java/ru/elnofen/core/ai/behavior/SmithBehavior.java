/*
 * Runs a smith's shifts in the forge on top of WorkAtPointBehavior. start resolves an anvil and a
 * hearth from the building plan, working keeps the smith facing the anvil, and each work call
 * plays the strike effects and rearms disarmed villagers nearby. On set multiples of the inherited
 * timer and interval it also refreshes their gear, grants experience and forges the next Armory
 * order. It only starts while Armory.smithIdle reports work to do.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Кузнец в кузнице: работает у наковальни, перевооружает соседей
 * и куёт заказы арсенала колонии ({@link Armory}).
 */
public final class SmithBehavior extends WorkAtPointBehavior {

    /**
     * First anvil point of the forge plan, or the work spot when the plan has none.
     */
    private BlockPos anvil;
    /**
     * First hearth point, or null, in which case no smoke is shown.
     */
    private BlockPos hearth;

    public SmithBehavior() {
        // Bound to smiths in forge buildings, working at the plan point named work.
        super(Job.SMITH, BuildingType.FORGE, "work", 60, 400, 2400);
    }

    /** Не выходит к наковальне, пока арсеналу нечего ковать. */
    @Override
    protected boolean extraConditions(ServerLevel level, WarVillager body, ColonyState colony) {
        return !Armory.smithIdle(colony, level.getGameTime());
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        super.start(level, body, gameTime);
        ColonyState colony = ColonyManager.colonyOf(body);
        List<BlockPos> anvils = BehaviorHelper.points(level, colony, building, "anvil");
        List<BlockPos> hearths = BehaviorHelper.points(level, colony, building, "hearth");
        // Only the first point of each kind is used; extra anvils or hearths in the plan are
        // ignored.
        anvil = anvils.isEmpty() ? spot : anvils.get(0);
        hearth = hearths.isEmpty() ? null : hearths.get(0);
    }

    @Override
    protected void working(ServerLevel level, WarVillager body, ColonyState colony) {
        // The look target is refreshed once every 20 timer ticks.
        if (timer % 20 == 0) {
            BlockPos look = anvil != null ? anvil : spot;
            body.getLookControl().setLookAt(look.getX() + 0.5, look.getY() + 0.5, look.getZ() + 0.5);
        }
        body.workMood(Mood.GEAR);
    }

    /**
     * Каждые {@value #FORGE_EVERY} удара кузнец выковывает очередной заказ
     * арсенала ({@link Armory#forge}).
     */
    private static final int FORGE_EVERY = 3;

    @Override
    protected void work(ServerLevel level, WarVillager body, ColonyState colony) {
        // Pitch is randomized between 0.9 and 1.2 per strike.
        body.swingAndSound(level, SoundEvents.ANVIL_USE, 0.9f + body.getRandom().nextFloat() * 0.3f);
        BlockPos point = anvil != null ? anvil : spot;
        WorkFx.puff(level, body, ParticleTypes.CRIT, point.getX() + 0.5, point.getY() + 0.9,
                point.getZ() + 0.5, 6, 0.2, 0.2, 0.2, 0.15);
        WorkFx.puff(level, body, ParticleTypes.LAVA, point.getX() + 0.5, point.getY() + 0.9,
                point.getZ() + 0.5, 1, 0.1, 0.1, 0.1, 0.0);
        if (anvil != null) {
            // Наковальня искрит.
            WorkFx.puff(level, body, ParticleTypes.ELECTRIC_SPARK, point.getX() + 0.5, point.getY() + 1.0,
                point.getZ() + 0.5, 3, 0.25, 0.1, 0.25, 0.1);
        }
        if (hearth != null && timer % (interval * 2) == 0) {
            WorkFx.puff(level, body, ParticleTypes.SMOKE, hearth.getX() + 0.5, hearth.getY() + 1.1,
                    hearth.getZ() + 0.5, 4, 0.15, 0.1, 0.15, 0.01);
        }
        // The box reaches 8 blocks each way from the smith and includes the smith itself; every
        // disarmed villager in it is rearmed on each strike.
        for (WarVillager comrade : level.getEntitiesOfClass(WarVillager.class,
                body.getBoundingBox().inflate(8), Entity::isAlive)) {
            if (comrade.isDisarmed()) {
                comrade.rearm(colony);
            }
            // Раз в пять ударов — обновить снаряжение соседей.
            if (timer % (interval * 5) == 0) {
                comrade.applyGear(colony);
            }
        }
        // One experience point when the timer is a multiple of four intervals, plus one more for
        // each forged order.
        if (timer % (interval * 4) == 0) {
            body.addXp(1);
        }

        // An order is forged when the timer is a multiple of FORGE_EVERY intervals; a null order
        // means nothing was forged, so no display follows.
        if (timer % (interval * FORGE_EVERY) == 0) {
            Armory.Order order = Armory.forge(level, colony, body, level.getGameTime());
            if (order != null) {
                // Показывает выкованное в руках.
                body.holdDisplay(new ItemStack(order.item()), level.getGameTime() + 100);
                body.setMood(Mood.STAR, 40);
                body.swingAndSound(level, SoundEvents.ANVIL_LAND, 1.1f);
                body.addXp(1);
            }
        }
    }
}
