/*
 * Stages a short chat between this villager and the closest free colony member. A throttled start
 * check with a random recheck delay, a higher chance in the evening and dawn window, a calm colony
 * and a cap on scenes running in the colony picks a partner strictly closer than 6 blocks. start
 * registers both villagers as busy for SCENE_TICKS. tick walks up, turns them towards each other
 * or a nearby player and plays three timed lines. stop unregisters both.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Разговор двух свободных жителей: подхожу к ближайшему соседу, обмениваемся репликами, поглядывая на
 * игрока, если тот рядом. Вечером и на рассвете такие сцены случаются чаще.
 */
public final class NightTalkBehavior extends Behavior<WarVillager> {
    /**
     * Scene length in ticks. It is also the busy span registered for both villagers and the
     * minimum run length.
     */
    private static final int SCENE_TICKS = 180;
    /**
     * A check passes when nextFloat() is at most the chance. For example, a roll of 0.25 passes in
     * the evening window but fails during the day.
     */
    private static final float CHANCE_NIGHT = 0.30F;
    private static final float CHANCE_DAY = 0.08F;
    /** Вечернее окно и рассвет — время, когда болтают чаще. */
    private static final long NIGHT_FROM = 11_000L;
    private static final long NIGHT_TO = 14_500L;
    /**
     * The dawn window runs from 22500 to the end of the day at 23999.
     */
    private static final long DAWN_FROM = 22_500L;
    /**
     * 36 = 6 squared; a partner must be strictly closer than 6 blocks.
     */
    private static final double BUDDY_RANGE_SQ = 36.0;
    /**
     * 64 = 8 squared; the scene breaks once the pair is more than 8 blocks apart.
     */
    private static final double BREAK_RANGE_SQ = 64.0;
    /** Не больше одной сцены на каждых четырёх живых жителей. */
    private static final int SCENES_PER = 4;
    /**
     * Range passed to nearestPlayer when looking for a player to glance at.
     */
    private static final double PLAYER_LOOK = 6.0;

    /**
     * Set by the start check and used by start, tick and stop without null checks, so those run
     * only after a successful check; stop clears it.
     */
    @Nullable
    private WarVillager buddy;
    private int ticks;
    private boolean done;
    /**
     * Game time before which the start check fails at once.
     */
    private long nextCheck;

    public NightTalkBehavior() {
        // Run length is SCENE_TICKS to 300 ticks, so the scene itself always ends at 180.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), SCENE_TICKS, 300);
    }

    private static boolean evening(ServerLevel level) {
        // The clock is folded into one 24000-tick day. For example, 12000 and 23000 count as
        // evening, 6000 does not.
        long t = level.getOverworldClockTime() % 24_000L;
        return (t >= NIGHT_FROM && t <= NIGHT_TO) || t >= DAWN_FROM;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < nextCheck) {
            return false;
        }
        // The next check is pushed back 300 to 699 ticks before any other test, so every failed
        // check also waits.
        nextCheck = now + 300L + body.getRandom().nextInt(400);
        if (!CampfireBehavior.free(body)) {
            return false;
        }
        if (body.getRandom().nextFloat() > (evening(level) ? CHANCE_NIGHT : CHANCE_DAY)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!CampfireBehavior.calm(colony, now)) {
            return false;
        }
        ColonyManager cm = ColonyManager.get();
        List<WarVillager> members = cm.aliveMembers(level, colony);
        // Integer division. For example, 11 members give a cap of 2; fewer than 8 members still
        // allow 1 scene.
        int cap = Math.max(1, members.size() / SCENES_PER);
        if (cm.anticsActive(colony, now) >= cap) {
            return false;
        }
        buddy = pickBuddy(body, members, cm.runtime(colony), now);
        return buddy != null;
    }

    @Nullable
    private static WarVillager pickBuddy(WarVillager body, List<WarVillager> members, ColonyRuntime runtime, long now) {
        WarVillager best = null;
        // Starting at the range limit means only closer members are taken. With strict <, the
        // earlier of two equally close members wins.
        double bestDistSq = BUDDY_RANGE_SQ;
        for (WarVillager other : members) {
            if (other == body || !CampfireBehavior.free(other)) {
                continue;
            }
            if (other.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                continue;
            }
            // Уже занят в другой сцене.
            Long until = runtime.anticsUntil.get(other.getId());
            // anticsUntil maps an entity id to a scene end time; a past end time counts as free.
            if (until != null && until > now) {
                continue;
            }
            double distSq = other.distanceToSqr(body);
            if (distSq < bestDistSq) {
                bestDistSq = distSq;
                best = other;
            }
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        done = false;
        ticks = 0;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            ColonyManager cm = ColonyManager.get();
            // Both villagers are registered, so other villagers' pickBuddy skips them for the
            // whole scene.
            cm.anticsStarted(colony, body, gameTime, SCENE_TICKS);
            cm.anticsStarted(colony, buddy, gameTime, SCENE_TICKS);
        }
        BehaviorHelper.walkToNow(body, buddy, 0.45F, 1);
        // The partner's walk target is cleared so it stands still and waits while this villager
        // approaches.
        buddy.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        buddy.getLookControl().setLookAt(body, 30.0F, 30.0F);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        if (done || !buddy.isAlive() || buddy.isSleeping() || !CampfireBehavior.free(body)) {
            return false;
        }
        if (!CampfireBehavior.calm(ColonyManager.colonyOf(body), gameTime)) {
            return false;
        }
        return body.distanceToSqr(buddy) <= BREAK_RANGE_SQ;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ticks++;
        // This villager approaches only during the first 60 ticks. After that, or once the squared
        // distance is within 2.5, both walk targets are cleared every 10 ticks to hold the pair in
        // place.
        if (body.distanceToSqr(buddy) > 2.5 && ticks < 60) {
            BehaviorHelper.walkTo(body, buddy.blockPosition(), 0.45F, 1);
        } else if (ticks % 10 == 0) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            buddy.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (ticks % 20 == 0) {
            ServerPlayer watcher = colony == null ? null : ColonyManager.get().runtime(colony).nearestPlayer(level, colony, body, PLAYER_LOOK);
            // The player lookup runs every 20 ticks, but a player is watched only on multiples of
            // 40. At 20, 60, 100 and so on the pair face each other instead.
            if (watcher != null && ticks % 40 == 0) {
                body.getLookControl().setLookAt(watcher, 30.0F, 30.0F);
                buddy.getLookControl().setLookAt(watcher, 30.0F, 30.0F);
                body.setMood(Mood.EYE, 20);
            } else {
                body.getLookControl().setLookAt(buddy, 30.0F, 30.0F);
                buddy.getLookControl().setLookAt(body, 30.0F, 30.0F);
            }
        }
        if (colony != null) {
            ColonyManager cm = ColonyManager.get();
            // Lines fall at ticks 10, 70 and 130: an opener from this villager, a reply from the
            // partner, then a closing line from this villager. Each line sets a reaction mood on
            // the listener.
            if (ticks == 10) {
                cm.taunt(level, colony, OPENERS[body.getRandom().nextInt(OPENERS.length)], body, 300L);
                say(level, body);
                buddy.setMood(Mood.THINK, 50);
            } else if (ticks == 70) {
                cm.taunt(level, colony, REPLIES[body.getRandom().nextInt(REPLIES.length)], buddy, 300L);
                say(level, buddy);
                body.setMood(body.getRandom().nextBoolean() ? Mood.LAUGH : Mood.YES, 50);
            } else if (ticks == 130) {
                cm.taunt(level, colony, "chatter", body, 300L);
                say(level, body);
                buddy.setMood(Mood.LAUGH, 50);
            }
        }
        // Setting done makes canStillUse end the run at SCENE_TICKS.
        if (ticks >= SCENE_TICKS) {
            done = true;
        }
    }

    private static void say(ServerLevel level, WarVillager who) {
        // Pitch is random between 0.9 and 1.2.
        level.playSound(null, who.blockPosition(), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL,
                0.6F, 0.9F + who.getRandom().nextFloat() * 0.3F);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            ColonyManager cm = ColonyManager.get();
            // Both villagers are released so they can join other scenes again.
            cm.anticsEnded(colony, body);
            cm.anticsEnded(colony, buddy);
        }
        buddy = null;
    }

    /**
     * Keys passed to taunt for the opener and the reply.
     */
    private static final String[] OPENERS = {"chatter", "weather", "gossip"};
    private static final String[] REPLIES = {"gossip", "laugh", "chatter"};
}
