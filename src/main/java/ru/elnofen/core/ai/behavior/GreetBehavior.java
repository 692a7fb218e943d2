/*
 * Lets a villager greet a nearby player at most once per cooldown. The start check runs only on
 * the villager's 20-tick slot, finds the nearest player within RANGE who is in line of sight and
 * within the field of view, and picks a Mode from the colony's relations with that player. It
 * stores the player's UUID and the mode for start to act on. Start waves, invites and taunts, or
 * just looks, then sets nextTick. Tick keeps the gaze on the player until canStillUse fails or the
 * 40–80 tick run ends, and stop clears the target.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;

import ru.elnofen.core.ai.Mimicry;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Short greeting: a villager notices a nearby player and waves or just looks at them, depending on relations.
 */
public final class GreetBehavior extends Behavior<WarVillager> {
    /**
     * Search radius in blocks for the nearest player.
     */
    private static final double RANGE = 8.0;
    /** Beyond this distance a neutral player already greeted is not even looked at. */
    private static final double LOOK_RANGE = 6.0;
    /**
     * Ticks before the same villager may say hello to the same player again.
     */
    private static final long HELLO_COOLDOWN = 3000L;

    private enum Mode { FRIEND, HELLO, EYE }

    /**
     * Game time before which no new greeting starts; -1 lets the first check pass.
     */
    private long nextTick = -1L;
    private UUID target;
    private Mode mode = Mode.EYE;

    public GreetBehavior() {
        // Needs no brain memories and runs between 40 and 80 ticks.
        super(Map.of(), 40, 80);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        if (!TickSlots.every(body, 20)
                || body.isSleeping() || body.isOnDuty() || body.isPanicking() || body.isRetreating()) {
            return false;
        }
        long time = level.getGameTime();
        if (time < nextTick) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.asleep || colony.destroyed || colony.warActive() || colony.alarmActive(time)) return false;
        ServerPlayer player = ColonyManager.get().runtime(colony).nearestPlayer(level, colony, body, RANGE);
        if (player == null) return false;
        if (!body.getSensing().hasLineOfSight(player) || !body.inFieldOfView(player, 80.0)) return false;
        Relations.Stage stage = Relations.stage(colony, player);
        // Friends get a wave; a neutral with no alarm or deed gets a hello when off cooldown, else a look;
        // hostile or unnoticed players get nothing.
        if (stage == Relations.Stage.FRIEND) {
            mode = Mode.FRIEND;
        } else if (stage == Relations.Stage.NEUTRAL && !colony.alarmSuspectIs(player.getUUID(), time)
                && !Justice.hasDeed(colony, player.getUUID())) {
            boolean fresh = Relations.cooldownReady(helloKey(body, player), time, HELLO_COOLDOWN);
            // Without a fresh hello, only look at players close by.
            if (!fresh && player.distanceToSqr(body) > LOOK_RANGE * LOOK_RANGE) return false;
            mode = fresh ? Mode.HELLO : Mode.EYE;
        } else if (stage.atLeast(Relations.Stage.HOSTILE)
                || !body.isPlayerDetected(player) && !colony.playerReportFresh(time)) {
            return false;
        } else {
            mode = Mode.EYE;
        }
        target = player.getUUID();
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long time) {
        ColonyState colony = ColonyManager.colonyOf(body);
        // If the player has gone or the colony is missing, back off 200 ticks without acting.
        if (!(level.getEntity(target) instanceof ServerPlayer player) || colony == null) {
            nextTick = time + 200L;
            return;
        }
        body.getLookControl().setLookAt(player, 30.0f, 30.0f);
        switch (mode) {
            case FRIEND -> {
                wave(level, body);
                Mimicry.invite(level, body, player);
                ColonyManager.get().taunt(level, colony, "greet", body, 200L);
                // Friends are not greeted again for 1200 to 1999 ticks, hellos for 600 to 1199,
                // and looks for 200 to 399.
                nextTick = time + 1200L + body.getRandom().nextInt(800);
            }
            case HELLO -> {
                wave(level, body);
                Mimicry.invite(level, body, player);
                ColonyManager.get().taunt(level, colony, "hello", body, 200L);
                nextTick = time + 600L + body.getRandom().nextInt(600);
            }
            case EYE -> {
                body.setMood(Mood.EYE, 40);
                nextTick = time + 200L + body.getRandom().nextInt(200);
            }
        }
    }

    /** Cooldown key for one villager greeting one player. */
    private static String helloKey(WarVillager body, ServerPlayer player) {
        return "hello:" + body.getUUID() + ":" + player.getUUID();
    }

    private void wave(ServerLevel level, WarVillager body) {
        body.setMood(Mood.WAVE, 50);
        body.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.8f, 1.1f);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long time) {
        // 144 is 12 squared, so the greeting keeps running while the player drifts somewhat beyond
        // the 8-block start range.
        return target != null && level.getEntity(target) instanceof ServerPlayer player
                && player.isAlive() && player.distanceToSqr(body) < 144.0;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long time) {
        // Refreshes the look target every fifth game tick instead of every tick.
        if (time % 5L == 0L && level.getEntity(target) instanceof ServerPlayer player) {
            body.getLookControl().setLookAt(player, 30.0f, 30.0f);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long time) {
        // A null target makes canStillUse fail until the next successful start check sets it
        // again.
        target = null;
    }
}
