/*
 * Runs short idle scenes for a colony villager in peacetime, built on the vanilla brain Behavior
 * lifecycle: checkExtraStartConditions, then start, then repeated tick while canStillUse holds,
 * then stop. The start check is throttled, gates on the villager's and the colony's state and a
 * colony-wide cap, rolls a chance, and lets pick choose a scene kind together with a target block
 * (spot) or partner (buddy). Those fields carry the choice into start, which registers the scene
 * with ColonyManager and sets off a walk toward the target. Once within reach, tick runs begin
 * once and then the per-kind tick method until it sets done. Stop restores pose, clears walk
 * targets and unregisters the scene.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/**
 * Дурачество в мирное время: житель срывает цветок, приседает, дремлет,
 * пьёт у колодца, толкает соседа, смеётся, танцует или бегает наперегонки.
 * Выбор сцены зависит от черты характера и времени суток.
 * <p>
 * Не начинается во время войны, тревоги, паники или дежурства; одновременно
 * дурачится не больше трети живых жителей колонии.
 */
public final class AnticsBehavior extends Behavior<WarVillager> {

    /**
     * Scene kinds; sceneTicks is the scene's length as reported to ColonyManager.anticsStarted,
     * and it equals the tick count at which the matching tick method sets done.
     */
    private enum Kind {
        FLOWER, SQUAT, POOP, PUNCH, LAUGH, NAP, DANCE, DRINK, CHASE;

        long sceneTicks() {
            return switch (this) {
                case FLOWER -> 90L;
                case SQUAT, DANCE, DRINK -> 80L;
                case POOP -> 70L;
                case PUNCH, LAUGH -> 60L;
                case NAP -> 100L;
                case CHASE -> 220L;
            };
        }
    }

    /**
     * Chosen by pick inside the start check and read by start, tick, begin and stop; stop clears
     * spot and buddy but leaves kind as it was.
     */
    private Kind kind;
    /**
     * Block the scene is played at (flower, grass or well point); when it is set, start and tick
     * walk to it in preference to buddy.
     */
    private BlockPos spot;
    /**
     * Partner villager for PUNCH, LAUGH, DANCE and CHASE.
     */
    private WarVillager buddy;
    /**
     * Тиков у цели.
     */
    private int ticks;
    /**
     * Count kept by BehaviorHelper.stuckTicks while walking; canStillUse ends the scene once it
     * reaches 200.
     */
    private int stuck;
    /**
     * One-element array holding the last sampled position, handed to BehaviorHelper.stuckTicks
     * along with the stuck count.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Set by the tick methods when a scene finishes or its buddy is lost; canStillUse returns
     * false once it is set, which makes the framework call stop.
     */
    private boolean done;
    /**
     * False while walking to the target; on the first tick within 2.2 blocks it flips, begin runs
     * once, and ticks start counting.
     */
    private boolean arrived;
    /**
     * Ближайшая проверка.
     */
    private long nextCheck;

    public AnticsBehavior() {
        // Entry requires no ATTACK_TARGET memory; 100 and 400 are the framework's minimum and
        // maximum run time, so a scene can also be cut off by timeout, for example after a long
        // walk before a 220-tick chase.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 400);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long gameTime = level.getGameTime();
        // Throttle: after a failed or passed check the next one waits 100 to 299 game ticks, so
        // most calls return here without doing anything.
        if (gameTime < nextCheck) {
            return false;
        }
        nextCheck = gameTime + 100 + body.getRandom().nextInt(200);
        if (BehaviorHelper.busy(body) || body.isOnDuty() || body.isPanicking()
                || body.isRetreating() || body.needsDeposit() || body.suspicion() >= 30f) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed || colony.warActive()
                || colony.alarmActive(gameTime)) {
            return false;
        }
        ColonyManager manager = ColonyManager.get();
        List<WarVillager> alive = manager.aliveMembers(level, colony);
        // Не больше трети колонии валяет дурака одновременно
        int cap = Math.max(1, alive.size() / 3);
        if (manager.anticsActive(colony, gameTime) >= cap) {
            return false;
        }
        // Шанс растёт с размером колонии, её техникой и множителем черты
        float chance = 0.05f * (1f + alive.size() / 10f) * (1f + colony.techLevel() / 6f)
                * body.getTrait().anticsMult;
        if (body.getRandom().nextFloat() > Math.min(0.45f, chance)) {
            return false;
        }
        // pick also fills buddy and spot as side effects; a start is allowed only when a kind came
        // back.
        this.kind = pick(level, body, alive);
        return kind != null;
    }

    /**
     * One roll r in 0..99 is tested against rising thresholds, and earlier branches win. Since &&
     * binds tighter than ||, GRUMPY or BULLY villagers try PUNCH for r < 45 and others only for r
     * < 15. Example: GRUMPY with r = 40 and no buddy nearby skips NAP (needs r < 22), skips DRINK
     * (needs r < 30), then looks for a flower. Every path that fails falls through to SQUAT, so
     * the result is never null.
     */
    private Kind pick(ServerLevel level, WarVillager body, List<WarVillager> alive) {
        Trait t = body.getTrait();
        // Night is the later part of the 24000-tick day cycle, past tick 12500; it blocks DRINK
        // and turns the partner branch into DANCE.
        boolean night = level.getOverworldClockTime() % 24000L > 12500L;
        int r = body.getRandom().nextInt(100);
        // Подготовка возможных событий
        buddy = null;
        spot = null;
        if (((t == Trait.GRUMPY || t == Trait.BULLY) && r < 45 || r < 15)) {
            buddy = nearBuddy(level, body, alive);
            if (buddy != null) {
                return Kind.PUNCH;
            }
        }
        // A LAZY villager naps on any r < 60 that did not end in a punch.
        if (t == Trait.LAZY && r < 60 || r < 22) {
            return Kind.NAP;
        }
        if (r < 30 && !night) {
            // Колодец недалеко и цел
            BlockPos well = well(level, body);
            if (well != null) {
                spot = well;
                return Kind.DRINK;
            }
        }
        if (r < 45) {
            spot = findBlock(level, body, 9,
                    s -> s.is(BlockTags.SMALL_FLOWERS) || s.is(BlockTags.FLOWERS));
            if (spot != null) {
                return body.getRandom().nextBoolean() ? Kind.FLOWER : Kind.SQUAT;
            }
        }
        if (r < 60) {
            spot = findBlock(level, body, 10,
                    s -> s.is(Blocks.SHORT_GRASS) || s.is(Blocks.TALL_GRASS)
                            || s.is(Blocks.FERN));
            // POOP needs grass and also that no other living colony member, busy or not, is within
            // 5 blocks.
            if (spot != null && nearBuddyDist(body, alive) > 5) {
                return Kind.POOP;
            }
            // Dropped so that a grass block found here does not become the target of a later
            // scene.
            spot = null;
        }
        // At night this branch runs for any r, so a night roll reaching it with a partner always
        // yields DANCE; by day r divisible by 3 (e.g. 63) gives CHASE and others (e.g. 64) LAUGH.
        if (r < 80 || night) {
            buddy = nearBuddy(level, body, alive);
            if (buddy != null) {
                if (night) {
                    return Kind.DANCE;
                }
                return r % 3 == 0 ? Kind.CHASE : Kind.LAUGH;
            }
        }
        return Kind.SQUAT;
    }

    /**
     * Колодец колонии - только если цел и в 20 блоках.
     */
    private BlockPos well(ServerLevel level, WarVillager body) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || !colony.has(BuildingType.WELL)) {
            return null;
        }
        BlockPos p = BehaviorHelper.nearestPoint(level, colony, body, BuildingType.WELL,
                "water", false);
        // distSqr ≤ 400 is a distance of at most 20 blocks from the villager's block.
        return p != null && p.distSqr(body.blockPosition()) <= 400 ? p : null;
    }

    /**
     * Returns the closest colony member within 7 blocks (squared distance under 49) that is not
     * this villager and is not sleeping, panicking, on duty, busy or holding an attack target;
     * null when none fits.
     */
    private static WarVillager nearBuddy(ServerLevel level, WarVillager body,
            List<WarVillager> alive) {
        WarVillager best = null;
        double min = 7 * 7;
        for (WarVillager o : alive) {
            if (o == body || o.isSleeping() || o.isPanicking() || o.isOnDuty()
                    || BehaviorHelper.busy(o)
                    || o.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                continue;
            }
            double d = o.distanceToSqr(body);
            if (d < min) {
                best = o;
                min = d;
            }
        }
        return best;
    }

    /**
     * Distance in blocks to the closest other member in the list regardless of its state; 99 when
     * the villager is alone, which passes the > 5 test.
     */
    private static double nearBuddyDist(WarVillager body, List<WarVillager> alive) {
        double min = 99;
        for (WarVillager o : alive) {
            if (o != body) {
                min = Math.min(min, o.distanceTo(body));
            }
        }
        return min;
    }

    /**
     * Samples 40 random columns within r blocks horizontally and 5 heights from -2 to +2 each, so
     * at most 200 block lookups, and keeps the closest match. Results are random and can miss
     * blocks that exist; null means no sample matched.
     */
    private static BlockPos findBlock(ServerLevel level, WarVillager body, int r,
            Predicate<BlockState> test) {
        BlockPos c = body.blockPosition();
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int i = 0; i < 40; i++) {
            int dx = body.getRandom().nextInt(2 * r + 1) - r;
            int dz = body.getRandom().nextInt(2 * r + 1) - r;
            for (int dy = -2; dy <= 2; dy++) {
                cursor.set(c.getX() + dx, c.getY() + dy, c.getZ() + dz);
                if (test.test(level.getBlockState(cursor))) {
                    double d = cursor.distSqr(c);
                    // d > 1 excludes the villager's own block and the six face neighbours (squared
                    // distance 0 or 1), while a diagonal neighbour such as (1,1,0) at 2 is
                    // accepted.
                    if (d < bestD && d > 1) {
                        bestD = d;
                        // The cursor is mutated on every iteration, so the stored best must be an
                        // immutable copy.
                        best = cursor.immutable();
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        // Reset per-run state, since the same instance serves every run.
        done = false;
        arrived = false;
        ticks = 0;
        stuck = 0;
        lastPos[0] = body.position();
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            // Counted by anticsActive in later start checks, which enforces the one-third cap
            // until stop calls anticsEnded.
            ColonyManager.get().anticsStarted(colony, body, gameTime, kind.sceneTicks());
        }
        if (spot != null) {
            BehaviorHelper.walkToNow(body, spot, 0.55f, 1);
        } else if (buddy != null) {
            BehaviorHelper.walkToNow(body, buddy, 0.6f, 1);
        } else {
            // NAP and the fallback SQUAT have neither target and play where the villager stands.
            arrived = true;
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        return !done && !BehaviorHelper.busy(body) && !body.isPanicking()
                && !body.isRetreating()
                && body.suspicion() < 60f && stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        if (!arrived) {
            // buddy is non-null whenever spot is null here, since start marks scenes with neither
            // target as already arrived.
            Vec3 target = spot != null ? Vec3.atCenterOf(spot) : buddy.position();
            if (buddy != null && !buddy.isAlive()) {
                done = true;
                return;
            }
            if (body.position().distanceToSqr(target) > 2.2 * 2.2) {
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                if (spot != null) {
                    // The spot is fixed, while the buddy moves, so the walk toward a buddy is
                    // reissued every tick with walkToNow.
                    BehaviorHelper.walkTo(body, spot, 0.55f, 1);
                } else {
                    BehaviorHelper.walkToNow(body, buddy, 0.6f, 1);
                }
                return;
            }
            arrived = true;
            // Clearing the walk target stops pathing so the villager stays put during the scene.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            begin(level, body);
        }
        // The first scene tick is 1, so the thresholds in the tick methods count from arrival, not
        // from start.
        ticks++;
        switch (kind) {
            case FLOWER -> tickFlower(level, body);
            case SQUAT -> tickSquat(level, body);
            case POOP -> tickPoop(level, body);
            case PUNCH -> tickPunch(level, body);
            case LAUGH -> tickLaugh(level, body);
            case NAP -> tickNap(level, body);
            case DANCE -> tickDance(level, body);
            case DRINK -> tickDrink(level, body);
            case CHASE -> tickChase(level, body);
        }
    }

    /**
     * One-off effects on arrival: facing, mood, sounds and, for some kinds, a random colony taunt
     * (1 in 4 for flowers, 1 in 3 for poop, laugh and chase).
     */
    private void begin(ServerLevel level, WarVillager body) {
        ColonyState colony = ColonyManager.colonyOf(body);
        switch (kind) {
            case FLOWER -> {
                body.getLookControl().setLookAt(Vec3.atCenterOf(spot));
                body.setMood(Mood.FLOWER, 60);
                if (colony != null && body.getRandom().nextInt(4) == 0) {
                    ColonyManager.get().taunt(level, colony, "flower", body, 600);
                }
            }
            case SQUAT -> body.setMood(Mood.HAPPY, 50);
            case POOP -> {
                body.setPose(Pose.CROUCHING);
                body.setMood(Mood.POOP, 70);
                if (colony != null && body.getRandom().nextInt(3) == 0) {
                    ColonyManager.get().taunt(level, colony, "poop", body, 600);
                }
            }
            case PUNCH -> body.setMood(Mood.SMIRK, 40);
            case LAUGH -> {
                body.setMood(Mood.LAUGH, 60);
                level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_YES,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.3f);
                if (colony != null && body.getRandom().nextInt(3) == 0) {
                    ColonyManager.get().taunt(level, colony, "laugh", body, 600);
                }
            }
            case NAP -> body.setMood(Mood.SLEEP, 80);
            case DANCE -> {
                body.setMood(Mood.MUSIC, 80);
                level.playSound(null, body.blockPosition(),
                        SoundEvents.NOTE_BLOCK_BANJO.value(),
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1f);
            }
            case DRINK -> {
                body.getLookControl().setLookAt(Vec3.atCenterOf(spot));
                body.setMood(Mood.HAPPY, 60);
            }
            case CHASE -> {
                body.setMood(Mood.LAUGH, 80);
                if (buddy != null) {
                    buddy.setMood(Mood.LAUGH, 80);
                }
                if (colony != null && body.getRandom().nextInt(3) == 0) {
                    ColonyManager.get().taunt(level, colony, "laugh", body, 600);
                }
            }
        }
    }

    private void tickFlower(ServerLevel level, WarVillager body) {
        body.getLookControl().setLookAt(Vec3.atCenterOf(spot));
        // Half of the scenes pick the flower at tick 30; only SMALL_FLOWERS qualify, so a flower
        // matched only by the wider FLOWERS tag is just looked at. The state is reread because the
        // block may have changed during the walk.
        if (ticks == 30 && body.getRandom().nextBoolean()) {
            // Срывает цветок и держит его в руке
            BlockState state = level.getBlockState(spot);
            if (state.is(BlockTags.SMALL_FLOWERS)) {
                level.levelEvent(2001, spot, Block.getId(state));  // событие разрушения с звуком
                level.setBlock(spot, Blocks.AIR.defaultBlockState(), 3);
                body.holdDisplay(new ItemStack(state.getBlock().asItem()));
                body.swing(InteractionHand.MAIN_HAND);
                body.setMood(Mood.LOVE, 60);
            }
        }
        if (ticks >= 90) {
            done = true;
        }
    }

    private void tickSquat(ServerLevel level, WarVillager body) {
        if (spot != null) {
            body.getLookControl().setLookAt(Vec3.atCenterOf(spot));
        }
        // Pose flips every 16 ticks: crouch at 16, stand at 32, crouch at 48, stand at 64, and the
        // scene ends at 80; stop resets the pose anyway.
        if (ticks % 16 == 0) {
            body.setPose(body.getPose() == Pose.CROUCHING ? Pose.STANDING
                    : Pose.CROUCHING);
        }
        if (ticks >= 80) {
            done = true;
        }
    }

    private void tickPoop(ServerLevel level, WarVillager body) {
        // Particles at ticks 10, 20, …, 70, with a sound and mood at 50.
        if (ticks % 10 == 0) {
            WorkFx.puff(level, body, ParticleTypes.MYCELIUM, body.getX(), body.getY() + 0.2,
                    body.getZ(), 3, 0.3, 0.1, 0.3, 0);
        }
        if (ticks == 50) {
            level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_YES,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.6f, 0.7f);
            body.setMood(Mood.HAPPY, 50);
        }
        if (ticks >= 70) {
            done = true;
        }
    }

    private void tickPunch(ServerLevel level, WarVillager body) {
        if (buddy == null || !buddy.isAlive()) {
            done = true;
            return;
        }
        body.getLookControl().setLookAt(buddy, 30f, 30f);
        if (ticks == 10) {
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, buddy.blockPosition(),
                    SoundEvents.PLAYER_ATTACK_WEAK, net.minecraft.sounds.SoundSource.NEUTRAL,
                    0.8f, 1f);
            // Knockback pushes the buddy 0.35 along the direction from the villager to the buddy
            // plus 0.15 upward; the return punch at tick 30 mirrors it onto the villager.
            Vec3 dir = buddy.position().subtract(body.position()).normalize();
            buddy.push(dir.x * 0.35, 0.15, dir.z * 0.35);
            buddy.setMood(Mood.SURPRISED, 30);
            buddy.getLookControl().setLookAt(body, 30f, 30f);
            body.setMood(Mood.PUNCH, 40);
        }
        if (ticks == 30) {
            ColonyState colony = ColonyManager.colonyOf(body);
            // Трусливый или ловкий не даёт сдачи, а убегает
            boolean dodge = buddy.getTrait() == Trait.COWARD
                    || buddy.getTrait() == Trait.NIMBLE;
            // COWARD and NIMBLE buddies always flee; any other buddy hits back on 2 of the 3 rolls
            // (nextInt(3) of 1 or 2).
            if (!dodge && body.getRandom().nextInt(3) != 0) {
                buddy.setMood(Mood.ANGRY, 60);
                buddy.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, body.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 0.9f);
                Vec3 back = body.position().subtract(buddy.position()).normalize();
                body.push(back.x * 0.35, 0.15, back.z * 0.35);
                body.setMood(Mood.ANGRY, 60);
                if (colony != null) {
                    ColonyManager.get().taunt(level, colony, "punch", buddy, 400);
                }
            } else {
                buddy.setMood(Mood.SHOCK, 60);
                level.playSound(null, buddy.blockPosition(), SoundEvents.VILLAGER_HURT,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.8f, 1.4f);
                // The flee target is 8 blocks further along the line from the villager through the
                // buddy.
                Vec3 away = buddy.position().subtract(body.position()).normalize().scale(8);
                BehaviorHelper.walkToNow(buddy,
                        BlockPos.containing(buddy.position().add(away)), 0.65f, 2);
                body.setMood(Mood.LAUGH, 50);
            }
        }
        if (ticks >= 60) {
            done = true;
        }
    }

    private void tickLaugh(ServerLevel level, WarVillager body) {
        if (buddy != null && buddy.isAlive()) {
            body.getLookControl().setLookAt(buddy, 30f, 30f);
            if (ticks == 20) {
                buddy.getLookControl().setLookAt(body, 30f, 30f);
                buddy.setMood(Mood.LAUGH, 50);
                level.playSound(null, buddy.blockPosition(), SoundEvents.VILLAGER_YES,
                        net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1.2f);
                ColonyState colony = ColonyManager.colonyOf(body);
                if (colony != null) {
                    ColonyManager.get().taunt(level, colony, "laugh", buddy, 400);
                }
            }
        }
        // Jumps at ticks 12, 24, 36, 48 and 60 even if the buddy has died, since only the look and
        // reply depend on the buddy.
        if (ticks % 12 == 0) {
            body.getJumpControl().jump();
        }
        if (ticks >= 60) {
            done = true;
        }
    }

    private void tickNap(ServerLevel level, WarVillager body) {
        // Navigation is stopped every tick so other movement cannot move the napping villager.
        body.getNavigation().stop();
        if (ticks % 25 == 0) {
            WorkFx.puff(level, body, ParticleTypes.NOTE, body.getX(), body.getEyeY() + 0.5,
                    body.getZ(), 1, 0, 0, 0, 0);
        }
        if (ticks >= 100) {
            body.setMood(Mood.TIRED, 40);
            done = true;
        }
    }

    private void tickDance(ServerLevel level, WarVillager body) {
        if (ticks % 10 == 0) {
            body.getJumpControl().jump();
            // 45 degrees at ticks 10 through 80 is eight turns, one full circle over the scene.
            body.setYRot(body.getYRot() + 45f);
        }
        if (ticks == 20 && buddy != null && buddy.isAlive()) {
            buddy.setMood(Mood.MUSIC, 60);
        }
        if (ticks >= 80) {
            done = true;
        }
    }

    private void tickDrink(ServerLevel level, WarVillager body) {
        body.getLookControl().setLookAt(Vec3.atCenterOf(spot));
        // Crouches with a sip at ticks 15, 45 and 75 and stands again at 30 and 60; stop restores
        // standing after the last sip.
        if (ticks % 30 == 15) {
            body.setPose(Pose.CROUCHING);
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, body.blockPosition(), SoundEvents.GENERIC_DRINK.value(),
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1f);
            WorkFx.puff(level, body, ParticleTypes.SPLASH, spot.getX() + 0.5,
                    spot.getY() + 1.0, spot.getZ() + 0.5, 6, 0.2, 0.1, 0.2, 0);
        }
        if (ticks % 30 == 0) {
            body.setPose(Pose.STANDING);
        }
        if (ticks >= 80) {
            body.setMood(Mood.HAPPY, 50);
            done = true;
        }
    }

    private void tickChase(ServerLevel level, WarVillager body) {
        if (buddy == null || !buddy.isAlive() || buddy.isSleeping()) {
            done = true;
            return;
        }
        // Roles swap every 40 ticks: for ticks 1 to 39 the buddy runs and the villager chases, for
        // 40 to 79 the reverse, and so on.
        boolean bodyRuns = (ticks / 40) % 2 == 0;
        WarVillager runner = bodyRuns ? buddy : body;
        WarVillager chaser = bodyRuns ? body : buddy;
        // Every 20 ticks the runner gets a fresh target 5 blocks directly away from the chaser,
        // and the chaser is sent after the runner.
        if (ticks % 20 == 0) {
            Vec3 away = runner.position().subtract(chaser.position());
            if (away.lengthSqr() < 0.01) {
                // Two villagers at the same spot give a zero vector with no direction; +X is used
                // so the dash still has one.
                away = new Vec3(1, 0, 0);
            }
            BlockPos dash = BlockPos.containing(runner.position().add(
                    away.normalize().scale(5)));
            BehaviorHelper.walkToNow(runner, dash, 0.65f, 1);
            BehaviorHelper.walkToNow(chaser, runner, 0.65f, 1);
        }
        // Shared laugh at ticks 20, 60, 100, 140, 180 and 220.
        if (ticks % 40 == 20) {
            level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_YES,
                    net.minecraft.sounds.SoundSource.NEUTRAL, 0.7f, 1.3f);
            body.setMood(Mood.LAUGH, 60);
            buddy.setMood(Mood.LAUGH, 60);
        }
        // Also ends once the two are more than 12 blocks apart (squared 144).
        if (ticks >= 220 || body.distanceToSqr(buddy) > 12 * 12) {
            done = true;
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Pose is reset here because SQUAT, POOP and DRINK can be cut off while crouching.
        body.setPose(Pose.STANDING);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Only a chase hands the buddy walk targets that are cleared here; a buddy sent fleeing by
        // a punch keeps its flee target.
        if (kind == Kind.CHASE && buddy != null) {
            buddy.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            // Pairs with anticsStarted in start so the colony's active count drops when the scene
            // ends for any reason.
            ColonyManager.get().anticsEnded(colony, body);
        }
        // Drops references to the world and the partner so the next pick starts clean.
        buddy = null;
        spot = null;
    }
}
