/*
 * Sends a colony villager underwater after a target once DIVERS research is active. wants decides
 * whether to dive: on an order, when the attack target is underwater at a suitable depth, or when
 * a chase's last known position is water within 32 blocks. start makes a villager that is not yet
 * a diver drink a water-breathing potion from the offhand for 32 ticks; tick then calls beginDive.
 * While diving, ranged jobs throw a single non-pickup trident at the target, and a villager
 * stalled underwater takes a step along the sea floor. canStillUse holds the dive for 200 ticks
 * after the reason last held, and stop restores the offhand, discards the trident and ends the
 * dive.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.ThrownTrident;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

/**
 * Погружение за целью под воду (после исследования {@code DIVERS}).
 *
 * <p>Кто ещё не ныряльщик, сперва выпивает зелье подводного дыхания из второй руки.
 * Под водой стрелки с трезубцем в главной руке бросают его в цель.
 */
public final class DiveBehavior extends Behavior<WarVillager> {

    /**
     * Fewest water blocks above a target's eyes that still count as a dive.
     */
    public static final int DEPTH_MIN = 2;
    /** Сколько тиков пьётся зелье. */
    private static final int DRINK_TICKS = 32;
    /** Пауза между бросками трезубца. */
    private static final int TRIDENT_COOLDOWN = 40;
    /** Квадрат дальности броска. */
    private static final double TRIDENT_RANGE_SQ = 12.0 * 12.0;
    /** Сколько тиков живёт брошенный трезубец. */
    private static final long TRIDENT_LIFE = 60;

    /** {@code >= 0} — идёт питьё зелья, счётчик тиков. */
    private int drink = -1;
    /**
     * Last tick at which wants held. canStillUse measures the 200-tick grace period from it.
     */
    private long needTick;
    /**
     * The single live thrown trident. A new throw discards the old one first.
     */
    private @Nullable ThrownTrident trident;
    /**
     * Time of the last throw, checked against TRIDENT_LIFE.
     */
    private long tridentTick;
    /**
     * Counts down only while a clear shot exists. start sets it to 10, so the first throw comes
     * sooner than later ones.
     */
    private int throwCooldown;

    public DiveBehavior() {
        // No required memories; each run lasts between 100 and 12000 ticks.
        super(Map.of(), 100, 12000);
    }

    /** Сколько блоков воды над глазами цели (не больше {@code max + 1}). */
    public static int depthAbove(ServerLevel level, LivingEntity body, int max) {
        // Counts water blocks upward from the eye block and stops at the first non-water block or
        // after max + 1 blocks. For example, with max 9 in deep water the result is 10.
        BlockPos eye = BlockPos.containing(body.getEyePosition());
        int d = 0;
        while (d <= max && level.getFluidState(eye.above(d)).is(FluidTags.WATER)) {
            d++;
        }
        return d;
    }

    /** Глубина подходит для погружения. */
    public static boolean depthOk(int depth) {
        // Both bounds are inclusive: 2 up to Config.diveLimit.
        return depth >= DEPTH_MIN && depth <= Config.diveLimit;
    }

    public static boolean canDive(ServerLevel level, @Nullable ColonyState c, WarVillager body, LivingEntity target) {
        if (c == null || !c.active(Research.DIVERS) || body.isDisarmed()) {
            return false;
        }
        // Passing diveLimit + 1 lets a depth past the limit come back larger than the limit, so
        // depthOk rejects it rather than seeing a capped value.
        int d = depthAbove(level, target, Config.diveLimit + 1);
        return depthOk(d);
    }

    /** Цель глубже допустимого. */
    public static boolean tooDeep(ServerLevel level, LivingEntity target) {
        return depthAbove(level, target, Config.diveLimit + 1) > Config.diveLimit;
    }

    /** Нужно ли нырять сейчас: приказ, цель под водой или погоня к воде. */
    private static boolean wants(ServerLevel level, @Nullable ColonyState c, WarVillager body, long gt) {
        if (c == null || !c.active(Research.DIVERS) || body.isDisarmed()
                || body.isPanicking() || body.isSleeping()) {
            return false;
        }
        // An order wins before any target or chase is examined.
        if (body.diveOrdered(gt)) {
            return true;
        }
        LivingEntity target = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target != null && target.isAlive() && Simulation.underwater(level, target)
                && canDive(level, c, body, target)) {
            return true;
        }
        if (!Pursuit.chasing(body)) {
            return false;
        }
        // последнее известное место беглеца — в воде неподалёку
        BlockPos last = Pursuit.of(c).lastKnown;
        // The chase only counts when the last known position is water and lies within 32 blocks.
        return last != null && last.closerThan(body.blockPosition(), 32)
                && level.getFluidState(last).is(FluidTags.WATER);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // The check runs on one brain tick in ten, at offset 2.
        if (body.brainTicks() % 10 != 2) {
            return false;
        }
        ColonyState c = ColonyManager.colonyOf(body);
        return wants(level, c, body, level.getGameTime());
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // While drinking, only panic interrupts; the diver check waits until the drink is
        // finished.
        if (drink >= 0) {
            return !body.isPanicking();
        }
        // A villager that is still not a diver once drinking has ended cannot keep the dive going.
        if (!body.isDiver()) {
            return false;
        }
        ColonyState c = ColonyManager.colonyOf(body);
        if (wants(level, c, body, gameTime)) {
            needTick = gameTime;
            return true;
        }
        // повод пропал — ещё немного остаёмся в погружении
        return gameTime - needTick < 200;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        needTick = gameTime;
        throwCooldown = 10;
        if (body.isDiver()) {
            drink = -1;
        } else {
            drink = 0;
            // The potion goes into the offhand for the drink; finishDrink puts the offhand back.
            body.stashOffhand(PotionContents.createItemStack(Items.POTION, Potions.WATER_BREATHING));
            body.getNavigation().stop();
            body.startUsingItem(InteractionHand.OFF_HAND);
            body.setMood(Mood.QUESTION, 40);
        }
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (drink >= 0) {
            // The drink finishes on the 32nd tick counted here.
            if (++drink >= DRINK_TICKS) {
                finishDrink(body);
                body.beginDive(level, c, gameTime);
                body.setMood(Mood.SWORD, 40);
                if (c != null) {
                    ColonyManager.get().taunt(level, c, "dive", body, 600);
                }
            }
            return;
        }
        if (body.isDiver()) {
            body.noteMission(gameTime);
            // брошенный трезубец убираем по истечении срока или если он исчез
            if (trident != null && (gameTime - tridentTick >= TRIDENT_LIFE || !trident.isAlive())) {
                trident.discard();
                trident = null;
            }
            if (body.getJob().isRanged()) {
                tickTrident(level, body, gameTime);
            }
            // застрял под водой — шаг по дну
            if (TickSlots.brain(body, 20) && body.isUnderWater()
                    && body.stuckTicks() >= 40 && c != null) {
                NavTuning.seaFloorStep(level, c, body, gameTime);
            }
        }
    }

    private void finishDrink(WarVillager body) {
        // Item use stops before the offhand is restored, so the swap does not happen during use.
        if (body.isUsingItem()) {
            body.stopUsingItem();
        }
        body.restoreOffhand();
        drink = -1;
    }

    /** Бросок трезубца в цель. */
    private void tickTrident(ServerLevel level, WarVillager body, long gameTime) {
        LivingEntity target = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target == null || !target.isAlive()
                || !body.getMainHandItem().is(Items.TRIDENT)) {
            return;
        }
        double dsq = body.distanceToSqr(target);
        // A throw needs the target within 12 blocks and in line of sight.
        boolean clear = dsq <= TRIDENT_RANGE_SQ && body.getSensing().hasLineOfSight(target);
        body.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
        if (clear) {
            // стоим и целимся
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.lookAt(target, 30, 30);
            // After the initial 10 ticks, throws repeat every 40 ticks of clear view.
            if (--throwCooldown > 0) {
                return;
            }
            throwCooldown = TRIDENT_COOLDOWN;
            if (trident != null) {
                trident.discard();
            }
            ThrownTrident t = new ThrownTrident(level, body, new ItemStack(Items.TRIDENT));
            // The trident cannot be picked up; its damage is 8 times the difficulty factor.
            t.pickup = AbstractArrow.Pickup.DISALLOWED;
            t.setBaseDamage(8.0 * Balance.difficulty());
            double tx = target.getX() - body.getX();
            // Aims from the trident's own spawn height toward the target's mid-height.
            double ty = target.getY(0.5) - t.getY();
            double tz = target.getZ() - body.getZ();
            // The aim rises 0.1 block per horizontal block; for example, a target 10 blocks away
            // adds 1 to ty.
            double flat = Math.sqrt(tx * tx + tz * tz);
            // небольшой подъём прицела с расстоянием
            t.shoot(tx, ty + flat * 0.1, tz, 1.6f, 4.0f);
            level.addFreshEntity(t);
            trident = t;
            tridentTick = gameTime;
            body.swingAndSound(level, SoundEvents.TRIDENT_THROW.value(), 1.0f);
        } else if (TickSlots.brain(body, 20)) {
            body.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(new EntityTracker(target, false), 0.65f, 5));
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // If the run stops mid-drink, the offhand item still comes back.
        if (drink >= 0) {
            finishDrink(body);
        }
        if (trident != null) {
            trident.discard();
            trident = null;
        }
        body.endDive();
    }

}
