/*
 * Makes a villager throw stones at its attack target when that target hurt it within the last 100
 * ticks, is out of melee reach, and is either at least 1.5 blocks higher or reported unreachable
 * by navigation for over 40 ticks. The static cornered check is used as the start condition, the
 * continue condition and the per-tick guard. Each valid tick marks the villager as cornered for
 * the next 40 ticks, faces the target and throws on a cooldown, and every 40 valid ticks it may
 * build a step when the target is at least 2 blocks higher. stop clears the cornered mark.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.Items;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;

/**
 * Цель, недавно ранившая жителя, выше него или недостижима:
 * житель стоит на месте и кидает камни.
 */
public final class CorneredBehavior extends Behavior<WarVillager> {

    /**
     * Ticks left before the next throw: 10 at start and 30 after each throw.
     */
    private int cooldown;
    /**
     * Counts only ticks where the target is still valid, spacing the step attempts.
     */
    private int ticks;

    public CorneredBehavior() {
        // Needs an attack target; LOOK_TARGET must be registered because tick writes it. The run
        // lasts 60 to 1200 ticks.
        super(Map.of(
                MemoryModuleType.ATTACK_TARGET,
                MemoryStatus.VALUE_PRESENT,
                MemoryModuleType.LOOK_TARGET,
                MemoryStatus.REGISTERED),
                60, 1200);
    }

    private static LivingEntity cornered(WarVillager v,
            long gameTime) {
        LivingEntity t = v.getBrain()
                .getMemory(MemoryModuleType.ATTACK_TARGET)
                .orElse(null);
        if (t == null || !t.isAlive()
                || v.isPanicking() || v.isSleeping() || v.isDisarmed()) {
            return null;
        }
        // Only the mob that last hurt the villager counts, and only within 100 ticks of that hit.
        if (v.getLastHurtByMob() != t
                || v.tickCount - v.getLastHurtByMobTimestamp() > 100) {
            return null;
        }
        // Цель в досягаемости — обычный бой.
        if (v.isWithinMeleeAttackRange(t)) {
            return null;
        }
        // Прижат, если цель выше или путь к ней не находится.
        return t.getY() - v.getY() >= 1.5
                || ru.elnofen.core.ai.NavTuning
                .unreachableFor(v, gameTime) > 40 ? t : null;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level,
            WarVillager v) {
        return cornered(v, level.getGameTime()) != null;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v,
            long gameTime) {
        return cornered(v, gameTime) != null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v,
            long gameTime) {
        cooldown = 10;
        ticks = 0;
        v.setMood(
                ru.elnofen.core.entity.Mood.ANGRY, 60);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v,
            long gameTime) {
        v.setCornered(0);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v,
            long gameTime) {
        LivingEntity t = cornered(v, gameTime);
        if (t == null) {
            return;
        }
        ticks++;
        // The cornered mark expires 40 ticks ahead and is renewed every valid tick; stop resets it
        // to 0.
        v.setCornered(gameTime + 40);
        v.getBrain().setMemory(MemoryModuleType.LOOK_TARGET,
                new EntityTracker(t, true));
        v.lookAt(t, 30f, 30f);
        boolean bow = v.isHolding(
                s -> s.is(Items.BOW));
        // The first throw comes on the 11th tick and later ones every 31 ticks; while a bow is
        // held the cooldown stays at 0 and no stone is thrown.
        if (cooldown > 0) {
            cooldown--;
        } else if (!bow) {
            // С луком в руках камни не кидает.
            ru.elnofen.core.entity
                    .JobCombat.throwStone(level, v, t);
            cooldown = 30;
        }
        // Цель заметно выше — пробуем поставить ступень.
        if (ticks % 40 == 0
                && t.getY() - v.getY() >= 2.0) {
            ColonyState colony =
                    ColonyManager.colonyOf(v);
            if (colony != null) {
                ru.elnofen.core.ai.NavTuning
                        .tryBuildStep(level, colony, v,
                                t.blockPosition(), gameTime);
            }
        }
    }
}
