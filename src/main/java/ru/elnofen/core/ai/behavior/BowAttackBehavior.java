package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.item.BowItem;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Bow combat: holds an elevated post or the line, backs off from close targets,
 * strafes in range and extends range against fliers.
 */
public final class BowAttackBehavior extends Behavior<WarVillager> {

    /** Chance of a quick second shot. */
    private static final float DOUBLE_SHOT_CHANCE = 0.35f;
    /** Draw ticks of the quick second shot. */
    private static final int DOUBLE_SHOT_DELAY = 5;
    /** Min villager level for double-shot eligibility. */
    private static final int DOUBLE_SHOT_LEVEL = 3;
    /** Below this, line attack should retreat, not shoot point-blank. */
    private static final double BACKOFF_SQ = 3.0 * 3.0;
    /** Ticks between dodge retreats. */
    private static final int BACKOFF_INTERVAL = 20;
    /** Distance to back off. */
    private static final double BACKOFF_DIST = 6.0;
    /** Draw ticks for line shots. */
    private static final int DRAW_TICKS = 20;
    /** Ticks visible before strafing in place. */
    private static final int SEE_TICKS = 10;
    /** Villager level from which shots get spark effects. */
    private static final int LEGEND_LEVEL = 5;
    /** Minimum ticks between ambient volley sounds per colony. */
    private static final int VOLLEY_SOUND_PERIOD = 20;
    /** colonyId → game time of last volley ambient sound. */
    private static final it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap VOLLEY_SOUND =
            new it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap();

    /** Clears static state. */
    public static void resetStatics() {
        // The map is static and shared by every archer of every colony, so it must be cleared
        // along with other global state.
        VOLLEY_SOUND.clear();
    }

    private final int attackInterval;
    private final float range;
    /**
     * Starts at -1 so the first draw can begin on the first tick.
     */
    private int attackTime = -1;
    private int seeTime;
    private boolean strafeClockwise;
    private int strafeTime;
    /** True while holding an elevated post or the line; rechecked every 20 ticks. */
    private boolean hold;
    private int holdCheck;
    private int backoffTick;
    /** The next shot is the quick follow-up of a double shot. */
    private boolean doubleShot;

    public BowAttackBehavior(int attackInterval, float range) {
        super(Map.of(MemoryModuleType.LOOK_TARGET, MemoryStatus.REGISTERED,
                        MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_PRESENT),
                1200);
        this.attackInterval = attackInterval;
        this.range = range;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // isHolding checks both hands, so a bow in the off hand also counts.
        return body.isHolding(stack -> stack.getItem() instanceof BowItem);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // Ends as soon as the target memory is cleared or no bow is held.
        return body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && checkExtraStartConditions(level, body);
    }

    /** Cloud puff and a throttled volley sound with VOLLEY research; sparks at high level. */
    private static void shotFx(ServerLevel level, WarVillager body, @Nullable ColonyState colony) {
        if (colony != null && colony.active(Research.VOLLEY)) {
            WorkFx.burst(level, ParticleTypes.CLOUD, body.getX(), body.getEyeY(),
                    body.getZ(), 3, 0.2, 0.1, 0.2, 0.02);
            long now = level.getGameTime();
            long prev = VOLLEY_SOUND.getOrDefault(colony.id, now - VOLLEY_SOUND_PERIOD);
            if (now - prev >= VOLLEY_SOUND_PERIOD) {
                VOLLEY_SOUND.put(colony.id, now);
                level.playSound(null, body.blockPosition(), SoundEvents.ARROW_SHOOT,
                        SoundSource.NEUTRAL, 1f, 0.8f);
            }
        }
        if (body.getLevel() >= LEGEND_LEVEL) {
            WorkFx.burst(level, ParticleTypes.ELECTRIC_SPARK, body.getX(), body.getEyeY(),
                    body.getZ(), 4, 0.2, 0.2, 0.2, 0.05);
        }
    }

    /** True when the villager should hold an elevated post or its line position instead of moving. */
    private static boolean holdsPost(WarVillager body) {
        ColonyState colony = ColonyManager.colonyOf(body);
        GuardPosts.Post post = GuardPosts.postOf(colony, body);
        // An elevated post counts only while within 3 blocks of it. Otherwise the line formation
        // decides.
        if (post != null && post.elevated(colony) && body.blockPosition()
                .closerThan(post.pos, 3)) {
            return true;
        }
        return ru.elnofen.core.colony.Army
                .inLine(colony, body, body.level().getGameTime());
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        body.setAggressive(true);
        body.setMood(Mood.ARROW, 40);
        hold = holdsPost(body);
        holdCheck = 0;
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.setAggressive(false);
        body.stopUsingItem();
        seeTime = 0;
        attackTime = -1;
        hold = false;
        doubleShot = false;
        backoffTick = 0;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        LivingEntity target = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(
                null);
        if (target == null) {
            return;
        }
        boolean see = body.getSensing().hasLineOfSight(target);
        boolean wasSee = seeTime > 0;
        // seeTime counts consecutive visible ticks upward and consecutive hidden ticks downward,
        // starting from zero on each change. For example, 5 visible ticks followed by 3 hidden
        // ones gives -3.
        if (see != wasSee) {
            seeTime = 0;
        }
        seeTime += see ? 1 : -1;
        double distSq = body.distanceToSqr(target);

        ColonyState colony = ColonyManager.colonyOf(body);
        int interval = attackInterval;
        if (colony != null && colony.active(Research.MARKSMANSHIP)) {
            // Marksmanship: shorter interval between shots.
            interval -= 6; // меткость: выше темп
        }
        if (colony != null && colony.active(Research.VOLLEY)) {
            // Integer arithmetic, floored at 4. For example, an interval of 20 becomes 14 with
            // marksmanship, then 14*7/10 = 9 with volley fire.
            interval = Math.max(4, interval * 7 / 10); // залповый огонь
        }
        // Arrow Storm extends the range.
        float rangeAttack = Doctrine.is(colony, Doctrine.ARROW_STORM) ? range + 4f : range;

        // Range grows with level; at least 24 against flying targets.
        rangeAttack += body.getLevel();
        if (target.isFallFlying() || (target instanceof net.minecraft.world.entity.player.Player p
                && p.getAbilities().flying)) {
            rangeAttack = Math.max(rangeAttack, 24f);
        }
        // Compared against squared distances, so no square root is needed.
        float rangeAttackSq = rangeAttack * rangeAttack;

        // Recheck the post every 20 ticks.
        if (++holdCheck >= 20) {
            holdCheck = 0;
            hold = holdsPost(body);
        }
        if (hold) {
            // Stay in place and shoot from there.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.allowHeight(60);
        } else if (distSq < BACKOFF_SQ) {
            if (++backoffTick >= BACKOFF_INTERVAL) {
                backoffTick = 0;
                // Step directly away from the target, at most once per BACKOFF_INTERVAL ticks.
                net.minecraft.world.phys.Vec3 away =
                        body.position().subtract(target.position());
                away = new net.minecraft.world.phys.Vec3(away.x, 0, away.z);
                // Skipped when the target is straight above or below: the horizontal direction is
                // zero and cannot be normalised.
                if (away.lengthSqr() > 1.0E-4) {
                    net.minecraft.world.phys.Vec3 spot =
                            body.position().add(away.normalize().scale(BACKOFF_DIST));
                    BehaviorHelper.walkToNow(body, BlockPos.containing(spot),
                            0.75F, 1);
                }
            }
        } else if (distSq <= rangeAttackSq && seeTime >= SEE_TICKS) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            if (--strafeTime <= 0) {
                strafeClockwise = body.getRandom().nextBoolean();
                strafeTime = 30 + body.getRandom().nextInt(30);
            }
            // Back up while strafing when the target is close.
            boolean retreat = distSq < rangeAttackSq * 0.2;
            body.getMoveControl().strafe(retreat ? -0.8f : 0f,
                    strafeClockwise ? 0.4f : -0.4f);
        } else {
            // Approach the target, stopping within 7 blocks.
            body.getBrain().setMemory(MemoryModuleType.WALK_TARGET,
                    new WalkTarget(new EntityTracker(target, false), 0.65f, 7));
        }
        body.getBrain().setMemory(MemoryModuleType.LOOK_TARGET,
                new EntityTracker(target, true));
        body.lookAt(target, 30.0F, 30.0F);

        if (!body.isUsingItem()) {
            // Starts drawing once the cooldown runs out, unless the target has been hidden for
            // more than 60 ticks.
            if (--attackTime <= 0 && seeTime >= -60) {
                body.startUsingItem(ProjectileUtil.getWeaponHoldingHand(body,
                        held -> held instanceof BowItem));
            }
        } else {
            // A draw survives a brief loss of sight but does not fire until the target is visible
            // again. After 60 hidden ticks the draw is dropped.
            if (!see && seeTime < -60) {
                body.stopUsingItem();
            } else if (see) {
                int drawn = body.getTicksUsingItem();
                // The follow-up shot needs only a short draw but fires at full power.
                int required = doubleShot ? DOUBLE_SHOT_DELAY : DRAW_TICKS;
                // A charge of 20 gives full power from getPowerForTime, even though the follow-up
                // is drawn for only 5 ticks.
                float charge = doubleShot ? 20f : drawn;
                if (drawn >= required) {
                    body.stopUsingItem();
                    body.performRangedAttack(target, BowItem.getPowerForTime((int) charge));
                    shotFx(level, body, colony);
                    // Experienced archers may follow up with a quick second shot.
                    boolean willDouble =
                            !doubleShot && body.getLevel() >= DOUBLE_SHOT_LEVEL
                                    && body.getRandom().nextFloat() < DOUBLE_SHOT_CHANCE;
                    doubleShot = willDouble;
                    // A cooldown of 1 lets the follow-up draw begin on the next tick.
                    attackTime = willDouble ? 1 : interval;
                    if (willDouble) {
                        body.setMood(Mood.ARROW, 30);
                    }
                }
            }
        }
    }
}
