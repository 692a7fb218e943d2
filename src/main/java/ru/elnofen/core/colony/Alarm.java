package ru.elnofen.core.colony;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Network;

/**
 * Colony alarm handling: players spotted by villagers, bells, altar strikes, waking sleepers and tocsins.
 */
public final class Alarm {

    private Alarm() {
    }

    // Politeness

    /**
     * True when the player has given the colony no reason for hostility: not yet wary of them, no recorded deed,
     * no recent hurt or strike. Such a player only gets a polite warning.
     */
    public static boolean politeOnly(ColonyState colony, Player player, long now) {
        UUID who = player.getUUID();
        // All four conditions must hold. Any one of them failing sends the player down the alarm
        // path.
        return !Relations.stage(colony, player).atLeast(Relations.Stage.WARY)
                && !Justice.hasDeed(colony, who)
                && !Warnings.hurtRecently(colony, who, now)
                && !Warnings.struck(colony, who, now);
    }

    /**
     * Polite warning: the speaker tells the player to stop ({@link Mood#STOP}) without raising the alarm.
     */
    public static void politeStop(ServerLevel level, ColonyState colony, WarVillager by, Player player, long now) {
        by.say(Speech.phrase(70, 120, 60, Mood.STOP, Mood.ALTAR));
        by.getLookControl().setLookAt(player, 30.0F, 30.0F);
        by.setMood(Mood.ALERT, 40);
        ColonyManager.get().taunt(level, colony, "polite", by, 200L);
        // The chat line goes only to server players. Mood, look and taunt apply to any player.
        if (!(player instanceof ServerPlayer sp)) {
            return;
        }
        //The chat message is rate-limited per colony and player.
        if (!Relations.cooldownReady("polite:" + colony.id + ":" + sp.getUUID(), now, POLITE_MESSAGE_EVERY)) {
            return;
        }
        sp.sendSystemMessage(Component.translatable("elnofen.warning.polite", colony.displayName()), true);
    }

    // State

    /**
     * A villager's pending report: which player it saw, where, and when.
     */
    public record Pending(java.util.UUID player, BlockPos pos, long since) {
    }

    /**
     * Pending reports, keyed by villager entity id. tick drops entries older than 1200 ticks.
     */
    private static final Map<Integer, Pending> PENDING = new HashMap<>();

    /**
     * Reach of a rung bell in blocks.
     */
    private static final double BELL_RANGE = 48.0;
    /**
     * The tick of the last full altar alarm per colony id. It is cleared when the colony sleeps.
     */
    private static final Map<Integer, Long> LAST_ALTAR_ALARM = new HashMap<>();
    /**
     * Last tick a player rang a bell of each colony; used as a cooldown.
     */
    private static final Map<Integer, Long> LAST_BELL_RING = new HashMap<>();
    /**
     * The number of colonies with tocsin rings left. tick skips tickTocsin while this is zero.
     */
    private static int tocsins;
    /**
     * This is set once and is not cleared by resetStatics, so event listeners are only ever added
     * once.
     */
    private static boolean registered;
    public static final long SLEEPYHEAD_TICKS = 500L;
    public static final long TOCSIN_COOLDOWN = 600L;
    private static final long POLITE_MESSAGE_EVERY = 200L;
    private static final double GATE_ANCHOR_REACH = 24.0;
    private static final int GATE_ANCHOR_INSET = 3;

    /**
     * Clears the maps and counters. registered stays set, so the listeners stay in place.
     */
    public static void resetStatics() {
        PENDING.clear();
        LAST_ALTAR_ALARM.clear();
        LAST_BELL_RING.clear();
        tocsins = 0;
        Army.resetStatics();
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.AlarmRaised.class, Alarm::onAlarmRaised);
        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> {
            LAST_ALTAR_ALARM.remove(e.colony().id);
            e.colony().clearAlarmSuspect();
            e.colony().alarmWasActive = false;
        });
        PlayerInteractEvent.RightClickBlock.BUS.addListener(Alarm::onRightClick);
        PlayerInteractEvent.LeftClickBlock.BUS.addListener(Alarm::onLeftClick);
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tick(e.server()));
    }

    /**
     * Only the overworld is ticked, and its game time drives every expiry here.
     */
    private static void tick(MinecraftServer server) {
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        if (tocsins > 0) {
            tickTocsin(level, now);
        }
        // Once every 20 ticks this runs altar upkeep and pending expiry.
        if (now % 20L == 0L) {
            AltarBlock.tick(level, now);
            if (!PENDING.isEmpty()) {
                //Pending reports expire after a minute.
                PENDING.values().removeIf(p -> now - p.since() > 20L * 60L);
            }
        }
    }

    private static @Nullable ServerLevel overworld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    // 1. Detection

    /**
     * Handles a villager detecting a player.
     *
     * @param forced whether the villager shouts regardless of its job
     */
    public static void onDetected(ServerLevel level, @Nullable ColonyState colony, WarVillager by, Player player, boolean forced, long now) {
        if (colony == null) {
            //Outside a colony the sighting goes straight to the manager.
            ColonyManager.get().reportPlayer(level, player.blockPosition(), forced);
            return;
        }
        Job job = by.getJob();

        // Forced sightings and war-party members shout at once. The politeness check happens
        // inside shout.
        if (forced || job.isWarParty()) {
            shout(level, colony, by, player, forced);
            return;
        }

        // A polite-only player seen by a civilian is reported as spotted but leaves no pending
        // report.
        if (politeOnly(colony, player, now)) {
            by.setMood(Mood.QUESTION, 40);
            ColonyManager.get().playerSpotted(level, colony, player, by, false);
            return;
        }

        //A civilian records the sighting for a later bell run.
        PENDING.put(by.getId(), new Pending(player.getUUID(), player.blockPosition().immutable(), now));
        by.setMood(Mood.ALERT, 60);
        ColonyEvents.post(new ColonyEvents.PlayerSpotted(colony, player, by, player.blockPosition()));
    }

    /**
     * A shout: members in earshot are alerted; unless the player is only owed a polite warning,
     * the alarm is raised when the player is near the altar.
     */
    public static void shout(ServerLevel level, ColonyState colony, WarVillager by, Player player, boolean forced) {
        long now = level.getGameTime();
        double bonus = Economy.alarmRangeBonus(colony);
        // Earshot grows with the alarm range bonus. A bonus of 8 gives 32 blocks, compared squared
        // as 1024.
        double range = 24.0 + bonus;
        // This is evaluated before playerSpotted. It decides both the altar bell and whether an
        // alarm can be raised.
        boolean noAlarm = politeOnly(colony, player, now);
        ColonyManager.get().playerSpotted(level, colony, player, by, forced);
        level.playSound(null, by.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL,
                1.2F, 0.9F);
        //With an alarm range bonus the altar bell sounds as well.
        if (bonus > 0.0 && !noAlarm) {
            level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL,
                    2.0F, 1.4F);
        }

        List<WarVillager> bell = ColonyManager.get().aliveMembers(level, colony);
        for (WarVillager member : bell) {
            if (member != by && member.distanceToSqr(by) <= range * range && !member.isSleeping()) {
                member.alertedBy(player, now);
                member.setMood(Mood.ALERT, 40);
            }
        }
        by.setMood(Mood.ALERT, 60);

        if (noAlarm) {
            politeStop(level, colony, by, player, now);
            return;
        }
        ColonyManager.get().taunt(level, colony, "shout", by, 200L);
        // The alarm is raised only when the player stands within the same range of the altar.
        if (player.blockPosition().closerThan(colony.altarPos, 24.0 + bonus)) {
            ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.SHOUT, player);
        }
    }

    /**
     * The villager's pending report, or {@code null}.
     */
    public static Pending pending(WarVillager villager) {
        return PENDING.get(villager.getId());
    }

    /**
     * Records a report and sends the villager to ring a bell.
     */
    public static void requestBell(WarVillager body, Player player, BlockPos pos, long now) {
        PENDING.put(body.getId(), new Pending(player.getUUID(), pos.immutable(), now));
        body.setMood(Mood.BELL, 60);
    }

    public static void clearPending(WarVillager body) {
        PENDING.remove(body.getId());
    }

    // 2. The bell

    /**
     * The nearest bell point among the colony's altar, totem and camp buildings.
     */
    public static @Nullable BlockPos nearestBell(ServerLevel level, ColonyState colony, WarVillager villager) {
        BlockPos spot = null;
        double best = Double.MAX_VALUE;

        // Ties keep the earlier type, in the order altar, totem, camp, since only a strictly
        // closer point replaces the best.
        for (BuildingType type : new BuildingType[]{BuildingType.ALTAR, BuildingType.TOTEM, BuildingType.CAMP}) {
            // Types with no such building found are skipped before any bell point is searched.
            if (colony.nearestBuilding(type, villager.blockPosition(), true) == null) {
                continue;
            }
            BlockPos bell = BehaviorHelper.nearestPoint(level, colony, villager, type, "bell", false);
            if (bell == null) {
                continue;
            }
            double d = bell.distSqr(villager.blockPosition());
            if (d < best) {
                best = d;
                spot = bell;
            }
        }
        return spot;
    }

    /**
     * A villager rings a bell: reports the player, raises the alarm and calls awake members to the bell.
     */
    public static void ringBell(ServerLevel level, ColonyState colony, WarVillager ringer, BlockPos bell, Pending call) {
        long now = level.getGameTime();
        ring(level, bell);
        // The ringer's report is removed whether or not the player is still seen.
        PENDING.remove(ringer.getId());

        //Announce only when the colony has no fresh report of the player yet.
        boolean convinced = !colony.playerReportFresh(level.getGameTime());
        // The player counts only when loaded and seen by observers. Otherwise the alarm is raised
        // with no player.
        Player seen = level.getEntity(call.player()) instanceof Player player && Observers.seen(player) ? player : null;
        //A seen player near the bell is reported where they stand, otherwise where they were first seen.
        BlockPos spot = seen != null && seen.blockPosition().closerThan(bell, BELL_RANGE)
                ? seen.blockPosition()
                : call.pos();
        ColonyManager.get().reportPlayer(level, colony, spot, false);
        if (convinced) {
            ColonyManager.announce(level, bell, Component.translatable("elnofen.alarm.messenger", ringer.getVillagerName()), 1);
        }
        ColonyManager.get().taunt(level, colony, "messenger", ringer, 100L);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.BELL, seen);
        ringer.setMood(Mood.ALERT, 60);
        ringer.addXp(2);
        colony.stat("bell_rings", 1);

        Vec3 center = Vec3.atCenterOf(bell);
        double range = BELL_RANGE + Economy.alarmRangeBonus(colony);
        ColonyRuntime tower = ColonyManager.get().runtime(colony);
        // Heavy sleepers may sleep through this bell and be marked as sleepyheads.
        wakeAll(level, colony, bell, range, now, true);
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (member == ringer || member.isSleeping() || member.distanceToSqr(center) > range * range) {
                continue;
            }
            // War-party members in range are alerted to the player even when on duty or fighting a
            // fire.
            if (seen != null && member.getJob().isWarParty()) {
                member.alertedBy(seen, now);
            }
            //Members on duty or fighting a fire stay where they are.
            if (Duty.any(member) || tower.fireCrew.containsKey(member.getId())) {
                continue;
            }
            member.setMood(Mood.ALERT, 60);
            member.getLookControl().setLookAt(center);
            // Members already fighting or within 6 blocks of the bell don't walk.
            if (!member.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && !member.blockPosition().closerThan(bell, 6.0)) {
                BehaviorHelper.walkToNow(member, bell, 0.65F, 4);
            }
        }
    }

    /**
     * Rings the bell block when it is loaded; otherwise, or when it cannot ring, plays the bell sound.
     */
    public static void ring(ServerLevel level, BlockPos bell) {
        // Players are notified before the ring is attempted, so the toast comes whether the block
        // rings or only the sound plays.
        bellHeard(level, bell);
        if (ColonyManager.isLoaded(level, bell)) {
            BlockState state = level.getBlockState(bell);
            if (state.getBlock() instanceof BellBlock bellBlock && bellBlock.attemptToRing(level, bell, null)) {
                return;
            }
        }
        // This is reached when the position is not loaded, the block is no longer a bell, or
        // attemptToRing returns false.
        level.playSound(null, bell, SoundEvents.BELL_BLOCK, SoundSource.BLOCKS, 2.0F, 1.0F);
    }

    /**
     * Notifies players beyond bell range but within 256 blocks who have the bell-hearing upgrade.
     */
    private static void bellHeard(ServerLevel level, BlockPos bell) {
        ColonyState colony = ColonyManager.nearestColony(level, bell, 96.0);
        if (colony == null) {
            return;
        }
        for (ServerPlayer player : level.players()) {
            double d = player.blockPosition().distSqr(bell);
            // Players within BELL_RANGE hear the bell directly and get no toast. The band is 48 <
            // distance ≤ 256 blocks, compared squared as 2304 and 65536.
            if (d <= BELL_RANGE * BELL_RANGE || d > 256.0 * 256.0) {
                continue;
            }
            if (PlayerProgress.modifier(player, Effect.BELL_HEARING) <= 0.0F) {
                continue;
            }
            Network.toast(player, Network.TOAST_WARN, "elnofen.toast.bell_heard", "elnofen.toast.bell_heard.text", colony.displayName());
        }
    }

    // 3. The rally point

    /**
     * Where warriors rally during an alarm: the feud threat, the mob threat, a breach, the last seen player,
     * or the altar. Points more than 3 blocks above or below the altar are moved to the altar's height.
     */
    public static BlockPos alarmPoint(ColonyState colony, long now) {
        BlockPos altar = colony.altarPos;
        BlockPos caught = Feud.threatPoint(colony.id);
        // The feud threat outranks all other points and is used only within 96 blocks of the
        // altar.
        if (caught != null && altar != null && caught.closerThan(altar, 96.0)) {
            // Points more than 3 blocks off the altar's height are moved to it. With the altar at
            // y 64, a threat at y 70 goes to y 64, while one at y 67 stays.
            return Math.abs(caught.getY() - altar.getY()) > 3
                    ? new BlockPos(caught.getX(), altar.getY(), caught.getZ()) : caught;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // The mob threat counts only while the mob alarm lasts and only within 72 blocks of the
        // altar.
        if (rt.mobAlarmUntil > now) {
            BlockPos horde = MobAlert.threatPoint(rt, now);
            if (horde != null && horde.closerThan(altar, 72.0)) {
                return Math.abs(horde.getY() - altar.getY()) > 3
                        ? new BlockPos(horde.getX(), altar.getY(), horde.getZ()) : horde;
            }
        }
        BlockPos breach = Horde.breachPoint(colony.id);
        if (breach == null) {
            breach = DungeonRaids.breachPoint(colony.id);
        }
        if (breach != null) {
            //A walled colony defends the gate nearest to the breach.
            BlockPos gate = gateAnchor(colony, rt, breach);
            if (gate != null) {
                // A gate anchor is returned as is, with no height adjustment.
                return gate;
            }
            return Math.abs(breach.getY() - altar.getY()) > 3
                    ? new BlockPos(breach.getX(), altar.getY(), breach.getZ()) : breach;
        }
        // The last seen player position counts only while the report is fresh and within 32 blocks
        // of the altar.
        if (colony.playerReportFresh(now) && colony.lastPlayerPos != null && colony.lastPlayerPos.closerThan(altar, 32.0)) {
            BlockPos lastSeen = colony.lastPlayerPos;
            return Math.abs(lastSeen.getY() - altar.getY()) > 3
                    ? new BlockPos(lastSeen.getX(), altar.getY(), lastSeen.getZ()) : lastSeen;
        }
        return altar;
    }

    /**
     * A point just inside the gate post nearest to the breach. {@code null} without a wall, an altar,
     * or a gate post within reach of the breach.
     */
    private static @Nullable BlockPos gateAnchor(ColonyState colony, ColonyRuntime rt, BlockPos breach) {
        if (!colony.has(BuildingType.WALL) || colony.altarPos == null) {
            return null;
        }
        GuardPosts.Post gate = null;
        // Starting at the squared reach (576) admits only gate posts strictly closer than 24
        // blocks. Ties keep the earlier post.
        double best = GATE_ANCHOR_REACH * GATE_ANCHOR_REACH;
        for (GuardPosts.Post post : rt.guardPosts) {
            if (post.type != GuardPosts.PostType.GATE || post.pos == null) {
                continue;
            }
            double d = post.pos.distSqr(breach);
            if (d < best) {
                best = d;
                gate = post;
            }
        }
        if (gate == null) {
            return null;
        }
        //Step from the gate towards the altar.
        Direction out = TownPlanner.facingToward(gate.pos.getX(), gate.pos.getZ(), colony.altarPos);
        // The point lies GATE_ANCHOR_INSET blocks from the post, in the horizontal direction
        // facing the altar.
        return gate.pos.relative(out, GATE_ANCHOR_INSET);
    }

    // 4. The alarm is active

    /**
     * Alarm upkeep: end handling, threat assessment and a panic pulse every 160 ticks.
     */
    public static void tickAlarm(ServerLevel level, ColonyState colony, long now) {
        boolean on = colony.alarmActive(now);
        // This check comes before alarmWasActive is reset below, since the flag is what reveals
        // the change from active to inactive.
        if (colony.alarmWasActive && !on) {
            onAlarmEnded(level, colony, now);
        }
        if (!on) {
            colony.alarmWasActive = false;
            return;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        tickThreat(level, colony, rt, now);
        //A fresh alarm only starts the pulse timer.
        if (!colony.alarmWasActive || rt.alarmPulseTick < 0L) {
            rt.alarmPulseTick = now;
            colony.alarmWasActive = true;
            return;
        }
        if (now - rt.alarmPulseTick < 160L) {
            return;
        }
        rt.alarmPulseTick = now;

        Vec3 center = Vec3.atCenterOf(colony.altarPos);
        double range = 64.0 + Economy.alarmRangeBonus(colony);
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (Duty.any(member) || rt.fireCrew.containsKey(member.getId())) {
                continue;
            }
            if (member.distanceToSqr(center) > range * range || member.isSleeping()) {
                continue;
            }
            // War-party members and tool fighters turn alert, and the rest turn scared.
            boolean war = member.getJob().isWarParty() || toolFighter(member.getJob());
            member.setMood(war ? Mood.ALERT : Mood.SCARED, 70);
        }
    }

    // 5. Threat level

    /**
     * Reacts when the assessed threat level rises: from level 2 workers shelter and posts are manned,
     * from level 3 the whole colony is woken.
     */
    private static void tickThreat(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        Army.State army = Army.of(colony);
        // The threat level is read before Army.assess. The reactions below run only when the new
        // level is above it.
        int prev = army.threatLevel;
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        int level3 = Army.assess(level, colony, rt, alive, now);

        if (level3 <= prev) {
            return;
        }
        if (level3 >= 2) {
            shelterWorkers(level, colony, rt, now);
            GuardPosts.assign(level, colony, alive, now);
        }
        if (level3 >= 3) {
            wakeAll(level, colony, colony.altarPos, 96.0 + Economy.alarmRangeBonus(colony), now, false);
        }
        //Each level is announced once.
        if (level3 > army.announcedLevel && level3 >= 2) {
            army.announcedLevel = level3;
            ColonyManager.announce(level, colony.altarPos,
                    Component.translatable("elnofen.alarm.level", colony.displayName(), level3), 1);
        }
    }

    /**
     * Sends non-fighters to shelter and puts fighters on alert; when all hands are called, everyone stays on alert.
     */
    private static void shelterWorkers(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        Vec3 center = Vec3.atCenterOf(colony.altarPos);
        double range = 64.0 + Economy.alarmRangeBonus(colony);
        boolean gather = Army.allHands(colony, now);
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (member.isSleeping() || Duty.any(member) || rt.fireCrew.containsKey(member.getId())
                    || member.distanceToSqr(center) > range * range) {
                continue;
            }
            Job job = member.getJob();
            boolean fighter = job.isWarParty() || toolFighter(job);
            // When all hands are called, workers stay on alert instead of sheltering.
            if (fighter || member.isPanicking() || gather) {
                member.setMood(Mood.ALERT, 60);
                continue;
            }
            member.setMood(Mood.SCARED, 80);
            BlockPos refuge = shelter(level, colony, member);
            // Members within 3 blocks of their refuge, or already fighting, stay put.
            if (member.blockPosition().closerThan(refuge, 3.0)
                    || member.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) {
                continue;
            }
            BehaviorHelper.walkToNow(member, refuge, 0.65F, 2);
        }
    }

    /**
     * The alarm has ended: members near the last known player position lose track, and the search time
     * is shortened by the suspect's upgrades.
     */
    private static void onAlarmEnded(ServerLevel level, ColonyState colony, long now) {
        // The suspect is read before it is cleared, since the search-time and forget-me upgrades
        // are looked up by it.
        UUID last = colony.alarmSuspect;
        colony.clearAlarmSuspect();
        Army.clear(colony);
        // Without a known player position the altar is used. Members within 64 blocks of that
        // point lose track.
        BlockPos seen = colony.lastPlayerPos != null ? colony.lastPlayerPos : colony.altarPos;
        Vec3 there = Vec3.atCenterOf(seen);
        WarVillager scout = null;
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (member.distanceToSqr(there) > 64.0 * 64.0) {
                continue;
            }
            member.loseTrack();
            // The scout is the first awake war-party member found, not the nearest.
            if (scout == null && member.getJob().isWarParty() && !member.isSleeping()) {
                scout = member;
            }
        }
        // Without a suspect the end is not backdated.
        if (last == null) {
            colony.alarmEndedTick = now;
            return;
        }
        // The modifier is clamped to 0..1 and cuts the 400-tick backdate. With 0.25 the end is set
        // to now - 300, with 1.0 to now, and with 0 or less to now - 400.
        float searchBonus = Math.max(0.0F, Math.min(1.0F, PlayerProgress.modifier(level.getServer(), last, Effect.SEARCH_TIME)));
        //The end is backdated, so the search after it is shorter.
        colony.alarmEndedTick = now - (long) (400.0F * (1.0F - searchBonus));
        if (PlayerProgress.modifier(level.getServer(), last, Effect.FORGET_ME) > 0.0F) {
            colony.lastPlayerSeenTick = -1L;
        }
        if (scout != null) {
            scout.setMood(Mood.QUESTION, 50);
            ColonyManager.get().taunt(level, colony, "search", scout, 100L);
        }
        // The toast is sent only when the suspect is loaded as a server player within 64 blocks.
        if (level.getEntity(last) instanceof ServerPlayer player && player.distanceToSqr(there) <= 64.0 * 64.0) {
            Network.toast(player, Network.TOAST_INFO, "elnofen.toast.alarm_over.title", "elnofen.toast.alarm_over.text",
                    colony.displayName());
        }
    }

    // 6. Who hears

    /**
     * Reaction to a raised alarm: the colony wakes and, from threat level 2, workers shelter and posts are manned;
     * below that only the war party is put on alert.
     */
    private static void onAlarmRaised(ColonyEvents.AlarmRaised event) {
        // The event carries no level, so the running server's overworld is used. Nothing happens
        // without a server or while the colony is asleep.
        ServerLevel level = overworld();
        ColonyState colony = event.colony();
        if (level == null || colony.asleep) {
            return;
        }

        double range = 64.0 + Economy.alarmRangeBonus(colony);
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        long now = level.getGameTime();
        Army.State army = Army.of(colony);
        army.source = event.source();
        // This reset makes the level assessed for this alarm get announced even if an earlier
        // alarm announced the same level.
        army.announcedLevel = 0;
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        int lvl = Army.assess(level, colony, rt, alive, now);
        //Heavy sleepers may sleep through anything but an altar strike.
        wakeAll(level, colony, colony.altarPos, range, now, event.source() != ColonyEvents.AlarmSource.ALTAR_HIT);

        if (lvl >= 2) {
            shelterWorkers(level, colony, rt, now);
            GuardPosts.assign(level, colony, alive, now);
            army.announcedLevel = lvl;
            ColonyManager.announce(level, colony.altarPos,
                    Component.translatable("elnofen.alarm.level", colony.displayName(), lvl), 1);
            return;
        }
        Vec3 center = Vec3.atCenterOf(colony.altarPos);
        // Below level 2 only awake war-party members within range are put on alert. Civilians keep
        // working.
        for (WarVillager member : alive) {
            if (member.isSleeping() || !member.getJob().isWarParty()
                    || member.distanceToSqr(center) > range * range) {
                continue;
            }
            member.setMood(Mood.ALERT, 60);
        }
    }

    /**
     * The door of the nearest working house, or the villager's home when there is none.
     */
    public static BlockPos shelterPoint(ServerLevel level, ColonyState colony, WarVillager villager) {
        return shelter(level, colony, villager);
    }

    private static BlockPos shelter(ServerLevel level, ColonyState colony, WarVillager villager) {
        Building near = null;
        double nearest = Double.MAX_VALUE;
        for (Building house : colony.buildings) {
            if (!house.type.isHousing() || !house.isFunctional()) {
                continue;
            }
            double d = house.center().distSqr(villager.blockPosition());
            if (d < nearest) {
                nearest = d;
                near = house;
            }
        }
        if (near != null) {
            List<BlockPos> doors = BehaviorHelper.points(level, colony, near, "door");
            // Without a door point this falls back to the block above the house center. Without
            // any functional housing it falls back to the villager's home.
            return doors.isEmpty() ? near.center().above() : doors.get(0);
        }
        return BehaviorHelper.home(colony, villager);
    }

    // 7. Altar strikes

    /**
     * A player strikes the altar. A first strike by a player who is not hostile, not the alarm suspect and
     * not exempt is only a warning; otherwise the colony raises the alarm.
     */
    public static void onAltarHit(ServerLevel level, ColonyState colony, Player player, int damage) {
        long now = level.getGameTime();
        UUID who = player.getUUID();
        if (player instanceof ServerPlayer sp) {
            // The disguise breaks on every strike, even one ignored by the 30-tick rule below.
            Abilities.breakDisguise(sp);
        }

        //Strikes within 30 ticks of the recorded one are ignored.
        long struck = Warnings.strikeTick(colony, who, now);
        // strikeTick is negative when no strike is recorded. A strike inside the window changes
        // nothing: no threat, reputation or alarm.
        if (struck >= 0L && now - struck < 30L) {
            return;
        }

        // Only a player with no recorded strike can get a warning. Any later strike outside the
        // 30-tick window raises the alarm.
        boolean warnOnly = struck < 0L
                && !Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)
                && !colony.alarmSuspectIs(who, now)
                && Warnings.exemption(colony, player, now) == null;
        // Threat rises by 3 for a warning and by 5 otherwise, capped at 100.
        colony.threat = Math.min(100, colony.threat + (warnOnly ? 3 : 5));
        WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
        Relations.provoke(colony, now);

        if (warnOnly) {
            altarWarning(level, colony, player, now);
            return;
        }
        Warnings.cancel(colony, who);
        Justice.disobey(level, colony, who, "altar", now);
        Justice.accuse(level, colony, who, 16, now);
        ColonyManager.get().runtime(colony).altarHitTick = now;
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -5);
        Relations.applyThreatFloor(level, colony, player, now);
        //A repeated strike within 100 ticks only extends the alarm and alerts those close by.
        Long last = LAST_ALTAR_ALARM.get(colony.id);
        // The window runs from the last full alarm, not the last strike. Reputation loss and
        // accusation above still apply to each strike.
        if (last != null && now - last < 100L) {
            colony.extendAlarm(now, 400L);
            Vec3 center = Vec3.atCenterOf(colony.altarPos);
            for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
                if (member.distanceToSqr(center) > 24.0 * 24.0) {
                    continue;
                }
                member.getLookControl().setLookAt(center);
                member.setMood(Mood.SHOCK, 60);
                member.detectNow(player, now);
            }
            level.playSound(null, colony.altarPos, SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.2F, 1.2F);
            return;
        }
        // This is stamped only when a full alarm is raised, so a colony gets at most one full
        // altar alarm every 100 ticks.
        LAST_ALTAR_ALARM.put(colony.id, now);

        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.ALTAR_HIT, player);
        colony.extendAlarm(now, 400L);
        level.playSound(null, colony.altarPos, SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 2.0F, 0.8F);
        level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3.0F, 0.6F);

        Vec3 center = Vec3.atCenterOf(colony.altarPos);
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        //One member announces the strike: the last leader in range, otherwise the first member in range.
        WarVillager yeller = null;
        for (WarVillager member : alive) {
            if (member.distanceToSqr(center) > 64.0 * 64.0) {
                continue;
            }

            // Sleepers within 64 blocks are woken directly, with no heavy-sleeper roll and no
            // drowsy spell.
            if (member.isSleeping()) {
                member.stopSleeping();
            }
            member.setMood(Mood.SHOCK, 80);
            member.getLookControl().setLookAt(center);
            member.detectNow(player, now);

            //The war party heads for the rally point.
            if (member.inWarParty(colony)
                    && !member.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && !member.isRetreating()) {
                BlockPos point = alarmPoint(colony, now);
                if (!member.blockPosition().closerThan(point, 4.0)) {
                    BehaviorHelper.walkToNow(member, point, 0.75F, 3);
                }
            }

            if (yeller == null || member.isLeader()) {
                yeller = member;
            }
        }

        if (yeller != null) {
            ColonyManager.announce(level, colony.altarPos,
                    Component.translatable("elnofen.alarm.altar_hit", yeller.getVillagerName()), 2);
            ColonyManager.get().taunt(level, colony, "altar", yeller, 100L);
        }

        if (player instanceof ServerPlayer sp) {
            Network.toast(sp, Network.TOAST_DANGER, "elnofen.toast.altar_hit.title", "elnofen.toast.altar_hit.text",
                    colony.displayName(), damage);
        }
        colony.stat("altar_hits", 1);
    }

    /**
     * Warning for a first altar strike: a recorded strike, reputation loss and a spoken rebuke, no alarm.
     */
    private static void altarWarning(ServerLevel level, ColonyState colony, Player player, long now) {
        Warnings.altarStrike(level, colony, player, now);
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -3);
        level.playSound(null, colony.altarPos, SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.5F, 0.8F);

        Vec3 center = Vec3.atCenterOf(colony.altarPos);
        WarVillager yeller = null;
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (member.isSleeping() || member.distanceToSqr(center) > 32.0 * 32.0) {
                continue;
            }
            member.alertedBy(player, now);
            member.setMood(Mood.SHOCK, 60);
            //Leaders speak first, then warriors, then anyone.
            if (yeller == null || member.isLeader() || (member.getJob().isWarParty() && !yeller.isLeader())) {
                yeller = member;
            }
        }
        // With nobody in range the strike is still counted, but nobody speaks.
        if (yeller == null) {
            colony.stat("altar_hits", 1);
            return;
        }
        yeller.say(Speech.phrase(70, 120, 60, Mood.STOP, Mood.ALTAR));
        yeller.getLookControl().setLookAt(player, 30.0F, 30.0F);
        ColonyManager.announce(level, colony.altarPos,
                Component.translatable("elnofen.alarm.altar_warn", yeller.getVillagerName()), 2);
        ColonyManager.get().taunt(level, colony, "altar", yeller, 100L);
        colony.stat("altar_hits", 1);
    }

    // 8. A player rings a bell

    private static void onRightClick(PlayerInteractEvent.RightClickBlock event) {
        onBellClick(event.getEntity(), event.getPos());
    }

    private static void onLeftClick(PlayerInteractEvent.LeftClickBlock event) {
        onBellClick(event.getEntity(), event.getPos());
    }

    /**
     * A seen player ringing a colony's bell raises the alarm, at most once per 100 ticks per colony.
     */
    private static void onBellClick(Player clicker, BlockPos pos) {
        if (!(clicker instanceof ServerPlayer player) || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        // Bells rung by players the observers cannot see have no effect here.
        if (Observers.unseen(player)) {
            return;
        }
        if (!level.getBlockState(pos).is(Blocks.BELL)) {
            return;
        }
        ColonyState colony = colonyOfBell(level, pos);
        if (colony == null || colony.destroyed || colony.asleep) {
            return;
        }
        long now = level.getGameTime();
        Long last = LAST_BELL_RING.get(colony.id);
        // The cooldown is per colony, shared by all players, and kept apart from the altar
        // cooldown.
        if (last != null && now - last < 100L) {
            return;
        }
        LAST_BELL_RING.put(colony.id, now);

        // The bell's position is reported, not the player's.
        ColonyManager.get().reportPlayer(level, colony, pos, false);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.BELL, player);
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -2);
        colony.threat = Math.min(100, colony.threat + 2);

        Vec3 center = Vec3.atCenterOf(pos);
        // This wake covers a fixed 64 blocks, not raised by the alarm range bonus, and sleepers
        // may sleep through it.
        wakeAll(level, colony, pos, 64.0, now, true);
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            if (member.isSleeping() || member.distanceToSqr(center) > 64.0 * 64.0) {
                continue;
            }
            member.getLookControl().setLookAt(center);
            //Members close by who can see the player detect them; the rest only grow suspicious.
            if (member.distanceToSqr(player) <= 16.0 * 16.0 && member.getSensing().hasLineOfSight(player)) {
                member.setMood(Mood.ALERT, 40);
                member.detectNow(player, now);
            } else {
                member.setMood(Mood.QUESTION, 40);
                member.alertedBy(player, now);
            }
        }
        ColonyManager.get().taunt(level, colony, "bell", null, 100L);

        Network.toast(player, Network.TOAST_WARN, "elnofen.toast.bell.title", "elnofen.toast.bell.text", colony.displayName());
        colony.stat("player_bells", 1);
    }

    private static @Nullable ColonyState colonyOfBell(ServerLevel level, BlockPos pos) {
        ColonyState found = ColonyManager.nearestColony(level, pos, 48.0);
        if (found != null) {
            return found;
        }
        //Otherwise any colony with a working center or camp building within range.
        for (ColonyState colony : ColonyManager.colonies(level)) {
            for (Building building : colony.buildings) {
                if (building.type != BuildingType.CAMP && !building.type.isCenter()) {
                    continue;
                }
                if (building.isFunctional() && building.center().closerThan(pos, 48.0)) {
                    return colony;
                }
            }
        }
        return null;
    }

    // 9. Combat roles

    /**
     * Whether this job fights with its tools.
     */
    public static boolean toolFighter(Job job) {
        return JobCombat.toolFighter(job);
    }

    // 10. Sleepers

    /**
     * Whether the villager slept through a recent bell. The mark expires after {@link #SLEEPYHEAD_TICKS}.
     */
    public static boolean sleepyhead(ColonyState colony, WarVillager who, long now) {
        // With no colony the villager never counts as a sleepyhead.
        if (colony == null) {
            return false;
        }
        ColonyRuntime st = ColonyManager.get().runtime(colony);
        Long since = st.sleepyheads.get(who.getId());
        if (since == null) {
            return false;
        }
        // The mark is cleared only when queried. A villager marked at tick 1000 is still a
        // sleepyhead at 1500 and is cleared at 1501.
        if (now - since > SLEEPYHEAD_TICKS) {
            st.sleepyheads.remove(who.getId());
            st.wakers.remove(who.getId());
            return false;
        }
        return true;
    }

    /**
     * Chance to sleep through a bell, by trait; warriors and leaders always wake.
     */
    private static float heavySleeperChance(WarVillager member) {
        // Warriors and leaders always wake. A lazy member sleeps through 40% of bells, a brave or
        // nimble one 4%.
        if (member.getJob().isWarParty() || member.isLeader()) {
            return 0.0F;
        }
        return switch (member.getTrait()) {
            case LAZY -> 0.40F;
            case GLUTTON -> 0.25F;
            case BRAVE, NIMBLE -> 0.04F;
            default -> 0.12F;
        };
    }

    /**
     * Wakes sleeping members within the radius.
     *
     * @param alert whether heavy sleepers may sleep through it
     * @return the number of members woken
     */
    public static int wakeAll(ServerLevel level, ColonyState colony, BlockPos near, double radius, long now, boolean alert) {
        if (colony == null || near == null) {
            return 0;
        }
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        int woken = 0;
        for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
            // A villager still marked as a sleepyhead is skipped even when alert is false, so a
            // level-3 wake or an altar alarm leaves it asleep until its mark is older than
            // SLEEPYHEAD_TICKS.
            if (!member.isSleeping() || !member.blockPosition().closerThan(near, radius)
                    || sleepyhead(colony, member, now)) {
                continue;
            }

            if (alert && member.getRandom().nextFloat() < heavySleeperChance(member)) {
                rt.sleepyheads.put(member.getId(), now);
                member.setMood(Mood.SLEEP, 80);
                continue;
            }
            wake(level, colony, member, now, false);
            woken++;
        }
        // The count excludes members who slept through.
        return woken;
    }

    /**
     * Wakes one villager, leaving it drowsy for a short while.
     */
    public static void wake(ServerLevel level, ColonyState colony, WarVillager member, long now, boolean startled) {
        if (member.isSleeping()) {
            member.stopSleeping();
        }
        if (colony != null) {
            ColonyRuntime st = ColonyManager.get().runtime(colony);
            st.sleepyheads.remove(member.getId());
            st.wakers.remove(member.getId());
        }

        // A startled villager stays drowsy for 10 to 29 ticks, otherwise for 20 to 59.
        int delay = startled ? 10 + member.getRandom().nextInt(20) : 20 + member.getRandom().nextInt(40);
        member.setDrowsy(now + delay);

        member.say(Speech.phrase(80, 90, 40, startled ? Mood.SHOCK : Mood.TIRED, Mood.BELL));
        // The pitch is 1.3 when startled, otherwise 0.6 to 0.8.
        level.playSound(null, member.blockPosition(), SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL,
                0.7F, startled ? 1.3F : 0.6F + member.getRandom().nextFloat() * 0.2F);
    }

    // 11. Tocsin

    /**
     * Starts a tocsin: the bell rings three times, the colony wakes and a mob alarm is raised.
     */
    public static void tocsin(ServerLevel level, ColonyState colony, WarVillager who, BlockPos bell, long now) {
        ColonyRuntime st = ColonyManager.get().runtime(colony);

        // A colony is counted only when it had no rings left, so restarting a running tocsin does
        // not count it twice.
        if (st.tocsinRings <= 0) {
            tocsins++;
        }
        st.tocsinBell = bell.immutable();
        st.tocsinRings = 3;
        // The first ring comes on the next run of tickTocsin, then one every 20 ticks: a tocsin
        // started at tick 1000 rings at about 1000, 1020 and 1040.
        st.tocsinNext = now;
        // Without a villager the ringer id is -1, and the announcement names the colony instead.
        st.tocsinRinger = who != null ? who.getId() : -1;
        st.tocsinTick = now;
        // The mob alarm and the colony alarm both last TOCSIN_COOLDOWN (600 ticks) from the start.
        st.mobAlarmUntil = now + TOCSIN_COOLDOWN;

        double range = BELL_RANGE + Economy.alarmRangeBonus(colony);
        level.playSound(null, colony.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3.0F, 0.8F);
        int woken = wakeAll(level, colony, bell, range, now, true);

        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.MOBS);
        colony.extendAlarm(now, TOCSIN_COOLDOWN);

        if (who != null) {
            who.say(Speech.phrase(120, 160, 80, Mood.BELL, Mood.SKULL, Mood.SWORD));
            ColonyManager.get().taunt(level, colony, "tocsin", who, 100L);
            who.addXp(2);
        }

        if (now - st.alarmTauntTick > 400L) {
            ColonyManager.announce(level, bell,
                    Component.translatable("elnofen.alarm.tocsin", who != null ? who.getVillagerName() : colony.displayName(), woken),
                    1);
        }
        colony.stat("tocsins", 1);
    }

    private static void tickTocsin(ServerLevel level, long now) {
        int active = 0;
        for (ColonyState colony : ColonyManager.colonies(level)) {
            ColonyRuntime st = ColonyManager.get().runtime(colony);
            if (st.tocsinRings <= 0 || st.tocsinBell == null) {
                continue;
            }
            if (now >= st.tocsinNext) {
                st.tocsinRings--;
                st.tocsinNext = now + 20;
                Alarm.ring(level, st.tocsinBell);
                // The ringer swings only while alive and within 4 blocks of the bell. The bell
                // rings either way.
                if (level.getEntity(st.tocsinRinger) instanceof WarVillager ringer
                        && ringer.isAlive() && ringer.blockPosition().closerThan(st.tocsinBell, 4.0)) {
                    ringer.swing(InteractionHand.MAIN_HAND);
                    ringer.getLookControl().setLookAt(Vec3.atCenterOf(st.tocsinBell));
                }
                // After the last ring the bell and ringer are cleared. tocsinRings at zero is what
                // marks the tocsin as over.
                if (st.tocsinRings == 0) {
                    st.tocsinBell = null;
                    st.tocsinRinger = -1;
                }
            }
            if (st.tocsinRings > 0) {
                active++;
            }
        }
        // The counter is recomputed from the colonies on every run, so tick stops calling this
        // method once no colony has rings left.
        tocsins = active;
    }

}
