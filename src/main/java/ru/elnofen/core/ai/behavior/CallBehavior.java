/*
 * Keeps a warrior bound to a Call with its Tsar, a player looked up by UUID who must be alive and
 * in the same level. It runs while both the call and the CALL duty hold. Each tick first looks for
 * whoever hurt the Tsar in the last 200 ticks and sets them as attack target, and the warrior
 * moves only when there is no such foe. Travel walks towards the Tsar, steps away from nearby
 * hostile players, and breaks or places blocks when stuck, until the warrior is within 2.5 blocks.
 * Arrive then records an arrival order on the shared Call.State, and guard keeps the warrior on
 * its slot of a slowly turning ring around the Tsar.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.ForgeEventFactory;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Call;
import ru.elnofen.core.realm.Realm;

/**
 * A warrior answering the Tsar's call walks to him and then guards him in a ring, attacking
 * whoever recently hurt the Tsar.
 */
public final class CallBehavior extends Behavior<WarVillager> {

    private static final double ARRIVE_SQ = 6.25;    // within 2.5 blocks
    private static final double FLEE_SQ = 36.0;      // steps away from a hostile player closer than this
    /**
     * Ticks, measured on the Tsar's own tickCount, for which his last attacker still counts as a
     * foe.
     */
    private static final int ATTACK_MEMORY = 200;

    /**
     * ticks counts from start and drives every periodic step; calmUntil is the tick at which an
     * arrived warrior begins taking its ring slot.
     */
    private int ticks, stuck, calmUntil;
    private boolean arrived;
    private final Vec3[] lastPos = new Vec3[1];

    public CallBehavior() {
        // No memory preconditions; the minimum and maximum run are both 24000 ticks.
        super(Map.of(), 24000, 24000);
    }

    private static @Nullable ServerPlayer tsar(ServerLevel level, Call.State state) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(state.tsar);
        // A dead Tsar, or one in another level, counts as absent, which ends the behavior through
        // canStillUse.
        return player != null && player.isAlive() && player.level() == level ? player : null;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        Call.State state = Call.ofWarrior(body);
        return state != null && tsar(level, state) != null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        ticks = 0;
        stuck = 0;
        arrived = false;
        lastPos[0] = body.position();
        // canStillUse ends the behavior as soon as the body no longer holds this duty.
        Duty.claim(body, Duty.Kind.CALL);
        // Drops any earlier target so the warrior fights only the Tsar's attackers.
        body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (body.isSleeping()) body.stopSleeping();
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        Call.State state = Call.ofWarrior(body);
        return state != null && tsar(level, state) != null && Duty.is(body, Duty.Kind.CALL);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        Duty.release(body, Duty.Kind.CALL);
        // Clears the movement memories this behavior may have set, including the flee walk.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getBrain().eraseMemory(MemoryModuleType.AVOID_TARGET);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ticks++;
        Call.State state = Call.ofWarrior(body);
        ServerPlayer tsar = state == null ? null : tsar(level, state);
        // With the Tsar absent nothing happens; canStillUse ends the behavior at its next check.
        if (tsar == null) return;
        ColonyState colony = ColonyManager.colonyOf(body);
        // Defend the Tsar against whoever recently hurt him.
        LivingEntity threat = foe(tsar, colony);
        if (threat != null) {
            body.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, threat);
            if (ticks % 20 == 0) body.setMood(Mood.SWORD, 40);
        } else if (body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
            // No foe left; drop the target.
            body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        if (threat != null) return;                  // fighting comes before moving

        if (!arrived) {
            travel(level, body, tsar, colony);
        } else {
            guard(level, body, tsar, state);
        }
    }

    /** The Tsar's last attacker, if recent, alive, not loyal and within 32 blocks of him. */
    private static @Nullable LivingEntity foe(ServerPlayer tsar, @Nullable ColonyState colony) {
        LivingEntity last = tsar.getLastHurtByMob();
        // Rules out, in order: a missing or dead attacker, the Tsar hurting himself, a hit 200 or
        // more ticks old, a warrior of the same colony, anyone loyal by Realm, and anyone 32 or
        // more blocks from the Tsar.
        if (last == null || !last.isAlive() || last == tsar
                || tsar.tickCount - tsar.getLastHurtByMobTimestamp() >= ATTACK_MEMORY) return null;
        if (last instanceof WarVillager w && ColonyManager.colonyOf(w) == colony) return null;
        if (Realm.loyal(colony, last) || last.distanceToSqr(tsar) >= 32.0 * 32.0) return null;
        return last;
    }

    private void travel(ServerLevel level, WarVillager body, ServerPlayer tsar, @Nullable ColonyState colony) {
        double d2 = body.distanceToSqr(tsar);
        // Once arrived, travel is no longer called unless guard resets the flag.
        if (d2 <= ARRIVE_SQ) {
            arrive(body, tsar);
            return;
        }
        // Step away from a hostile player nearby.
        Player drawn = ticks % 10 == 0 ? threat(level, body, colony) : null;
        if (drawn != null) {
            Vec3 away = body.position().subtract(drawn.position()).normalize();
            // The walk target lies 8 blocks straight away from the player, e.g. a player due east
            // gives a spot 8 blocks west.
            BlockPos spot = BlockPos.containing(body.position().add(away.scale(8.0)));
            BehaviorHelper.walkToNow(body, spot, 0.75F, 1);
            stuck = 0;
            return;
        }
        if (ticks % 5 == 0) stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
        // Re-paths every 40 ticks, and once more when stuck reaches exactly 60, before digging
        // begins.
        if (ticks % 40 == 0 || stuck == 60) BehaviorHelper.walkToNow(body, tsar, 0.65F, 2);
        // Digging needs more than 60 stuck ticks and runs at most every 10 ticks. It also needs
        // both the colony balance setting and Forge's mob griefing event to allow it.
        if (stuck > 60 && ticks % 10 == 0
                && Balance.mobGriefing() && ForgeEventFactory.getMobGriefingEvent(level, body)) dig(level, body, tsar, colony);
        // The phrase is said at ticks 300, 900, 1500 and so on.
        if (ticks % 600 == 300) body.setPhrase("elnofen.realm.phrase.call_coming", 80);
    }

    /** A survival player within 6 blocks who is not loyal to the colony. */
    private static @Nullable Player threat(ServerLevel level, WarVillager body, @Nullable ColonyState colony) {
        // Returns the first match in the order of level.players(), not the closest player.
        for (Player p : level.players()) {
            if (p.isSpectator() || p.isCreative()) continue;
            if (p.distanceToSqr(body) >= FLEE_SQ) continue;
            if (!Realm.loyal(colony, p)) return p;
        }
        return null;
    }

    /** Stuck: pillar up, dig down or break and bridge the way towards the Tsar. */
    private void dig(ServerLevel level, WarVillager body, ServerPlayer tsar, @Nullable ColonyState colony) {
        Vec3 to = tsar.position().subtract(body.position());
        BlockPos feet = body.blockPosition();
        // The Tsar is above: clear headroom and pillar up.
        if (to.y > 1.5) {
            BlockPos ceil = feet.above(2);
            if (breakable(level, colony, ceil)) level.destroyBlock(ceil, false);
            // Both blocks above the feet must be clear so the lifted body has headroom.
            if (level.getBlockState(ceil).isAir() && level.getBlockState(feet.above()).isAir()) {
                // The body is lifted before the cobblestone goes in, because place refuses a spot
                // that an entity still overlaps.
                body.setPos(body.getX(), body.getY() + 1.0, body.getZ());
                place(level, colony, feet);              // stand on the cobblestone we just laid
                body.swing(InteractionHand.MAIN_HAND);
                stuck = 0;
            }
            return;
        }
        // The Tsar is below and close: dig down onto solid, dry ground.
        if (to.y < -1.5 && Math.abs(to.x) + Math.abs(to.z) < 6) {
            BlockPos down = feet.below();
            // Breaks the block underfoot only if the block beneath it is non-air and holds no
            // fluid, so the warrior drops one block onto solid ground.
            if (breakable(level, colony, down) && !level.getBlockState(down.below()).isAir()
                    && level.getFluidState(down.below()).isEmpty()) {
                level.destroyBlock(down, false);
                body.swing(InteractionHand.MAIN_HAND);
                stuck = 0;
            }
            return;
        }
        // The y component is passed as 0, so the chosen direction is always horizontal and nearest
        // to the Tsar's bearing.
        Direction dir = Direction.getApproximateNearest(to.x, 0, to.z);
        BlockPos front = feet.relative(dir);
        boolean acted = false;
        // Clears the two-block-tall space in front at body height.
        for (BlockPos p : new BlockPos[]{front, front.above()}) {
            if (breakable(level, colony, p)) {
                level.destroyBlock(p, false);
                acted = true;
            }
        }
        // A drop ahead: bridge it with cobblestone.
        BlockPos gap = front.below();
        // Bridges only a drop at least two blocks deep; a one-block step down is left for walking.
        if (level.getBlockState(gap).isAir() && level.getBlockState(gap.below()).isAir()) {
            acted |= place(level, colony, gap);
        }
        // Any break or placement resets stuck and re-paths at once.
        if (acted) {
            body.swing(InteractionHand.MAIN_HAND);
            stuck = 0;
            BehaviorHelper.walkToNow(body, tsar, 0.65F, 2);
        }
    }

    private static boolean breakable(ServerLevel level, @Nullable ColonyState colony, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        // Refuses air, blocks holding fluid, unbreakable blocks (negative destroy speed) and any
        // block with a block entity.
        if (state.isAir() || !state.getFluidState().isEmpty() || state.getDestroySpeed(level, pos) < 0
                || state.hasBlockEntity()) return false;
        // Never break blocks of the colony's buildings.
        if (colony != null && ColonyManager.get().buildingContaining(colony, pos) != null) return false;
        // Never open a path for an adjacent fluid.
        for (Direction d : Direction.values()) {
            // All six neighbours are checked, including above and below.
            if (!level.getFluidState(pos.relative(d)).isEmpty()) return false;
        }
        return true;
    }

    private static boolean place(ServerLevel level, @Nullable ColonyState colony, BlockPos pos) {
        BlockState cobble = Blocks.COBBLESTONE.defaultBlockState();
        // isUnobstructed with an empty collision context refuses the spot while any entity's box
        // overlaps it.
        if (level.getBlockState(pos).isAir() && level.getFluidState(pos).isEmpty()
                && level.isUnobstructed(cobble, pos, CollisionContext.empty())
                && (colony == null || ColonyManager.get().buildingContaining(colony, pos) == null)) {
            level.setBlock(pos, cobble, 3);
            return true;
        }
        return false;
    }

    private void arrive(WarVillager body, ServerPlayer tsar) {
        Call.State state = Call.ofWarrior(body);
        arrived = true;
        // Post-increment on the shared Call.State: the first warrior gets 0, the next 1 and so on,
        // and a warrior arriving again after falling behind draws a new number.
        int order = state == null ? 0 : state.arrived++;
        // E.g. the third to arrive (order 2) waits 40 + 40 = 80 ticks.
        calmUntil = ticks + 40 + order * 20;           // later arrivals wait longer before taking position
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.swing(InteractionHand.MAIN_HAND);
        body.getLookControl().setLookAt(tsar, 30.0F, 30.0F);
        body.setMood(Mood.LOVE, 60);
        body.setPhrase("elnofen.realm.phrase.call_arrive", 100);
    }

    private void guard(ServerLevel level, WarVillager body, ServerPlayer tsar, Call.State state) {
        if (ticks < calmUntil) {
            body.getLookControl().setLookAt(tsar, 30.0F, 30.0F);
            // The mood turns happy on the last waiting tick.
            if (ticks == calmUntil - 1) body.setMood(Mood.HAPPY, 40);
            return;
        }
        // The warriors stand in a slowly turning ring around the Tsar.
        int n = Math.max(1, state.warriors.size());
        // Evenly spaced slots plus a drift of one radian per 2400 ticks; with 4 warriors, slot 1
        // starts a quarter turn round.
        double angle = 2.0D * Math.PI * state.slot(body.getUUID()) / n + ticks / 2400.0D;
        // perimeter from the shared state is the ring radius; the height follows the Tsar's.
        Vec3 spot = tsar.position().add(Math.cos(angle) * state.perimeter, 0.0, Math.sin(angle) * state.perimeter);
        double d2 = body.distanceToSqr(spot);
        // More than 2 blocks from the slot, since 4 is 2 squared.
        if (d2 > 4.0) {
            // Re-paths every 20 ticks, a little faster when more than 20 blocks away.
            if (ticks % 20 == 0) BehaviorHelper.walkToNow(body, BlockPos.containing(spot), d2 > 20 * 20 ? 0.65F : 0.6F, 1);
            // Beyond 40 blocks, checked every 100 ticks, the warrior goes back to travel and will
            // arrive again.
            if (d2 > 40 * 40 && ticks % 100 == 0) arrived = false;   // fallen far behind: march again
        } else {
            // Stand still, facing outward from the Tsar.
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            // Converts the outward angle to Minecraft yaw, where 0 faces +Z; e.g. a slot due east
            // gives atan2 of 0, so yaw -90 faces east.
            float yaw = (float) Mth.atan2(spot.z - tsar.getZ(), spot.x - tsar.getX()) * (180F / (float) Math.PI) - 90F;
            body.setYRot(yaw);
            body.setYHeadRot(yaw);
        }
        if (ticks % 600 == 100) {
            // Picks one of three phrase keys, suffix 1 to 3, at ticks 100, 700 and so on.
            body.setPhrase("elnofen.realm.phrase.call_warm" + (1 + body.getRandom().nextInt(3)), 80);
        }
    }
}
