/*
 * Every 10 ticks it works out how aware nearby colonies are of each overworld server player and
 * sends the result to that player's client as an S2CAwareness packet. For each living,
 * non-spectator player it gathers members of awake colonies close by and takes the strongest
 * suspicion, stage and direction. It then checks colony presence, access, warnings, the quest
 * compass and tension, and runs trespass, renown and perk passives. The last values sent are kept
 * per player UUID in STATES and compared, so a packet goes out only on a real change or as a
 * once-a-second heartbeat. The sneak and road speed modifiers are tracked in the same state so
 * they are added or removed only when they switch.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.colony.Access;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Crime;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.colony.Warnings;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Shows the player how "heard" they've been by every nearby villager, surfaced as an awareness
 * gauge. Only changes are sent (plus a 1-second heartbeat while someone is near), so idle
 * far-field travel costs nothing.
 *
 * A villager that has detected you, or a colony alarm naming you, puts you on stage 3 ("known")
 * with the suspicion shown as full.
 */
public final class AwarenessTracker {

    private AwarenessTracker() {}

    /**
     * Villagers count only when their 3D distance to the player is at most this many blocks; it is
     * compared squared.
     */
    public static final double RADIUS = 48.0;
    /**
     * Work runs only on ticks where tickCount is a multiple of this, and the tick counters below
     * advance by this step per run.
     */
    public static final int TICK_EVERY = 10;

    /** Only colonies whose altar lies within this range have their villagers scanned. */
    private static final double COLONY_REACH = 192.0;

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds the values last sent to the client, used for change detection, plus the meters and
     * speed-modifier flags for one player.
     */
    private static final class State {
        float suspicion;
        int stage;
        float yaw;
        boolean detected;
        boolean alarm;
        int watchers;
        boolean inColony;
        int access;
        boolean hadVillagers;
        /**
         * -1 means no tension readout, the same value sent when the perk or the colony is missing.
         */
        int tension = -1;
        boolean lost;
        float lostYaw;
        int warnSeconds;
        int warnKind;
        /**
         * Starts high so the first run with anyone relevant nearby passes the 20-tick heartbeat
         * test and sends at once.
         */
        int ticksSinceSend = 1000;
        int undetectedTicks; // infiltration renown meter
        /**
         * These flags mirror whether each speed modifier is on the attribute, so the modifier is
         * added or removed only on a switch.
         */
        boolean sneakApplied;
        boolean roadApplied;
    }

    private static final Identifier SNEAK_SPEED_ID = Identifier.fromNamespaceAndPath("elnofen", "sneak_speed");
    private static final Identifier ROAD_SPEED_ID = Identifier.fromNamespaceAndPath("elnofen", "road_speed");

    /**
     * Entries are created lazily on a player's first processed tick and dropped on logout or by
     * resetStatics.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /** entity id → gametime when intimidation wears off. */
    private static final Map<Integer, Long> INTIMIDATED = new HashMap<>();

    /** Drop all transient tracking so no stale UUIDs leak across saves. */
    public static void resetStatics() {
        STATES.clear();
        INTIMIDATED.clear();
    }

    public static void register() {
        // Only server-side players are processed; client-side ticks are ignored.
        TickEvent.PlayerTickEvent.Post.BUS.addListener(e -> {
            if (e.player() instanceof ServerPlayer sp) onServerPlayerTick(sp);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> STATES.remove(e.getEntity().getUUID()));
    }

    /** Current awareness stage 0..3 for this player. */
    public static int stage(ServerPlayer sp) {
        // Players not yet ticked, or already logged out, read as stage 0.
        State st = STATES.get(sp.getUUID());
        return st == null ? 0 : st.stage;
    }

    private static void onServerPlayerTick(ServerPlayer player) {
        if (player.tickCount % TICK_EVERY != 0) return;
        State st = STATES.computeIfAbsent(player.getUUID(), id -> new State());
        // The heartbeat counter advances before any early return, so it keeps counting while the
        // gauge is hidden.
        st.ticksSinceSend += TICK_EVERY;

        // Outside the overworld, dead or spectating, the gauge is cleared once (only if it was
        // showing) and both speed modifiers are removed.
        if (player.level().dimension() != Level.OVERWORLD || !player.isAlive() || player.isSpectator()) {
            if (st.hadVillagers || st.inColony) reset(player, st);
            AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null && (st.sneakApplied || st.roadApplied)) {
                speed.removeModifier(SNEAK_SPEED_ID);
                speed.removeModifier(ROAD_SPEED_ID);
                st.sneakApplied = false;
                st.roadApplied = false;
            }
            return;
        }
        ServerLevel level = player.level();
        PlayerProgress prog = PlayerProgress.get(player);
        // Sneak speed is handled before the villager scan so it works with nobody around.
        tickSneakSpeed(player, prog, st);

        List<WarVillager> near = villagersAround(level, player);
        long gameTime = level.getGameTime();
        // asleep colonies raise no alarm
        ColonyState hostile = ColonyManager.nearestColony(level, player.blockPosition(), 96.0);
        // An alarm needs an awake, standing colony within 96 blocks whose alarm names this player;
        // creative players never trigger it.
        boolean alarm = hostile != null && !hostile.destroyed && !hostile.asleep
                && !player.isCreative()
                && hostile.alarmSuspectIs(player.getUUID(), gameTime);

        float suspicion = 0f;
        WarVillager strongest = null;
        boolean known = alarm;
        int watchers = 0;
        for (WarVillager v : near) {
            if (!v.suspectIs(player)) continue;
            float s = v.suspicion();
            // The strongest == null test makes the first suspecting villager the target even at
            // zero suspicion, so the arrow has a direction. With suspicions 20 and 45, the 45 one
            // wins.
            if (s > suspicion || strongest == null) { suspicion = s; strongest = v; }
            if (v.isPlayerDetected(player)) known = true;
            // The "they watch me" tension counts only people who actually look (≥ 30% suspicion)
            if (s >= 30f) watchers++;
        }
        // A detection or an alarm shows the gauge full, whatever the real suspicion.
        if (known) suspicion = 100f;

        // Intimidation: sprinting with the perk can scare weaker villagers into fleeing.
        if (!near.isEmpty() && player.isSprinting() && !player.isCreative()
                && prog.modifier(Effect.INTIMIDATION) > 0f) {
            tickIntimidation(player, level, near, prog);
        }

        // Thresholds: 29.9 gives stage 0, 30 gives 1, 69.9 gives 1, 70 gives 2; known always gives
        // 3.
        int stage = known ? 3 : suspicion >= 70 ? 2 : suspicion >= 30 ? 1 : 0;
        float yaw = st.yaw;
        if (strongest != null) {
            double dx = strongest.getX() - player.getX(), dz = strongest.getZ() - player.getZ();
            // Converts the direction to the villager into Minecraft's yaw, where 0 faces +Z. A
            // villager straight at +Z (dx 0, dz 5) gives atan2 90°, so yaw 0. With no target the
            // old yaw is kept so the arrow doesn't jump.
            yaw = (float) (Mth.atan2(dz, dx) * (180.0 / Math.PI)) - 90f;
        }

        // Colony presence (within the walls) and access level
        boolean inColony = hostile != null && !hostile.destroyed && hostile.altarPos != null
                && horizontal(player.blockPosition(), hostile.altarPos)
                <= TownPlanner.wallRadius(hostile) + 4;
        // The inColony test above uses the whole-block horizontal distance to the altar, with 4
        // blocks of slack past the wall radius. Access falls back to 0 when no colony is within 96
        // blocks.
        int access = hostile != null ? Access.of(level, hostile, player.getUUID(), gameTime) : 0;

        if (inColony && !player.isCreative()) {
            // Runs on every processed tick while inside the walls; creative players are skipped.
            Relations.firstContact(player, hostile, gameTime);
        }

        // Trespassing in an enclosed building the player may not enter
        tickTrespass(level, player, hostile, access, gameTime);

        // Renown gets the stage just computed, so infiltration time stops counting once the player
        // is known.
        tickRenown(player, prog, hostile, stage, inColony, level);

        // Perk passives
        tickBuildersEye(player, prog, hostile);
        tickSiegeResolve(player, prog, hostile);
        tickHearth(player, prog, hostile, inColony);
        tickRoadSpeed(player, prog, hostile, st);
        // Debug output fires on ticks that are multiples of 100, which are also multiples of 10.
        if (Debug.ENABLED && player.tickCount % 100 == 0) {
            LOGGER.info("elnofen: прокачка {} — слава {}, ур.{} (до следующего {}), очков {}, узлов {}, подозрение ×{}",
                    player.getName().getString(), prog.renown, prog.level(), prog.xpToNext(), prog.skillPoints, prog.unlocked.size(),
                    String.format("%.2f", PlayerProgress.detectionMultiplier(player)));
        }

        // Tension sense and the lost-compass are only shown with their perks.
        int tension = hostile != null && !hostile.destroyed
                && prog.modifier(Effect.TENSION_SENSE) > 0f
                ? Tension.level(Tension.of(hostile)) : -1;
        // The compass target comes from the player's quest only with the LOST_SENSE perk; lostYaw
        // below aims at the block's centre (+0.5).
        BlockPos target = prog.modifier(Effect.LOST_SENSE) > 0f
                ? Quests.target(level, prog.quest) : null;
        boolean lost = target != null;
        float lostYaw = lost ? (float) (Mth.atan2(
                target.getZ() + 0.5 - player.getZ(), target.getX() + 0.5 - player.getX())
                * (180.0 / Math.PI)) - 90f : 0f;

        // Pending colony warning against this player, if any
        Warnings.tickPlayer(level, hostile, player, gameTime);
        // A warning countdown is read only for a colony that still stands.
        int warnTicks = hostile != null && !hostile.destroyed
                ? Warnings.remaining(hostile, player.getUUID(), gameTime) : 0;
        int warnKind = warnTicks > 0 ? Warnings.kind(hostile, player.getUUID(), gameTime) : 0;
        // Examples: 21 ticks gives 2 s, 20 gives 1 s, 1 gives 1 s, 0 gives 0.
        int warnSecs = (warnTicks + 19) / 20; // round up: 1 s shows until the very last tick
        // Decides whether the gauge should be visible at all this run.
        boolean anyone = !near.isEmpty() || alarm || lost || tension >= 0 || warnTicks > 0;

        // Small drifts are ignored: suspicion must move by 1 point and yaw by 4°. Wrapping makes
        // 359° to 1° a 2° change rather than 358°. The warning is compared in whole seconds, so a
        // countdown sends about once a second.
        boolean changed = stage != st.stage || warnSecs != st.warnSeconds || warnKind != st.warnKind
                || known != st.detected || alarm != st.alarm
                || watchers != st.watchers || inColony != st.inColony || access != st.access
                || tension != st.tension || lost != st.lost
                || Math.abs(suspicion - st.suspicion) >= 1f
                || Math.abs(Mth.wrapDegrees(yaw - st.yaw)) >= 4f
                || (lost && Math.abs(Mth.wrapDegrees(lostYaw - st.lostYaw)) >= 4f);

        if (!anyone) {
            // With nobody relevant around, one zeroed packet is sent when the gauge was showing or
            // the in-colony flag flipped. Access is still reported, and the early return before
            // hadVillagers is set keeps this from repeating.
            if (st.hadVillagers || inColony != st.inColony) {
                st.hadVillagers = false;
                st.suspicion = 0f; st.stage = 0; st.detected = false; st.alarm = false;
                st.watchers = 0; st.inColony = inColony; st.access = access; st.tension = -1; st.lost = false;
                st.warnSeconds = 0; st.warnKind = 0; st.ticksSinceSend = 0;
                Network.send(player, new Network.S2CAwareness(0f, 0, 0f, false, 0, inColony, false, access, -1, false, 0f, 0, 0));
            }
            return;
        }

        // Twenty ticks is two processed runs, so while anyone is near the client hears at least
        // once a second. The raw warning ticks are sent, while the rounded seconds are stored.
        if (changed || st.ticksSinceSend >= 20) {
            st.suspicion = suspicion;
            st.stage = stage;
            st.yaw = yaw;
            st.detected = known;
            st.alarm = alarm;
            st.watchers = watchers;
            st.inColony = inColony;
            st.access = access;
            st.tension = tension;
            st.lost = lost;
            st.lostYaw = lostYaw;
            st.warnSeconds = warnSecs;
            st.warnKind = warnKind;
            st.ticksSinceSend = 0;
            Network.send(player, new Network.S2CAwareness(suspicion, stage, yaw, known, watchers, inColony, alarm, access, tension, lost, lostYaw, warnTicks, warnKind));
        }
        // Set whenever something was relevant, even if nothing was sent, so the later clear packet
        // fires.
        st.hadVillagers = true;
    }

    /**
     * Scans only colonies that have an altar, are awake, and whose altar is under 192 blocks away,
     * then keeps members within RADIUS. The list is allocated only on the first hit; otherwise an
     * immutable empty list is returned.
     */
    private static List<WarVillager> villagersAround(ServerLevel level, ServerPlayer player) {
        List<WarVillager> result = null;
        double radiusSq = RADIUS * RADIUS;
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (colony.altarPos == null || colony.asleep) continue;
            if (!colony.altarPos.closerThan(player.blockPosition(), COLONY_REACH)) continue;
            for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
                if (v.distanceToSqr(player) <= radiusSq) {
                    if (result == null) result = new ArrayList<>();
                    result.add(v);
                }
            }
        }
        return result == null ? List.of() : result;
    }

    /**
     * Clears the shown values and the infiltration meter. Yaw, lostYaw, the heartbeat counter and
     * the speed flags are left as they are.
     */
    private static void reset(ServerPlayer player, State st) {
        st.hadVillagers = false;
        st.inColony = false;
        st.access = 0;
        st.suspicion = 0f;
        st.stage = 0;
        st.detected = false;
        st.alarm = false;
        st.watchers = 0;
        st.tension = -1;
        st.lost = false;
        st.warnSeconds = 0;
        st.warnKind = 0;
        st.undetectedTicks = 0;
        Network.send(player, Network.S2CAwareness.NONE);
    }

    /** Horizontal distance in whole blocks. */
    private static int horizontal(BlockPos a, BlockPos b) {
        int dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        // The distance is truncated. dx 3, dz 4 gives 5; dx 1, dz 1 gives 1.41, which becomes 1.
        return (int) Math.sqrt(dx * dx + dz * dz);
    }

    /** Renown meters: the first sight of a colony's altar and of each building type pays once;
     *  every 30 unnoticed in-colony seconds pay for infiltration. */
    private static void tickRenown(ServerPlayer player, PlayerProgress prog, ColonyState colony,
                                   int stage, boolean inColony, ServerLevel level) {
        State st = STATES.get(player.getUUID());
        if (colony == null || colony.altarPos == null || colony.destroyed) {
            if (st != null) st.undetectedTicks = 0;
            return;
        }
        // first sight of the altar, once per colony
        String key = "altar_seen:" + colony.altarPos.asLong();
        // 1024 is 32 squared, so the altar counts as seen within 32 blocks. The key uses the
        // altar's packed position, so each altar pays once per player.
        if (prog.stat(key) == 0 && player.blockPosition().distSqr(colony.altarPos) <= 1024.0) {
            prog.setStat(key, 1);
            PlayerProgress.markDirty(level.getServer());
            PlayerProgress.award(player, RenownSource.ALTAR_FOUND, 20, colony);
        }
        // Buildings: the first close look at each building type of this colony pays once
        if (player.tickCount % 20 == 0 && !player.isCreative()) {
            // Every 20 ticks, planned buildings and the altar are skipped, and only buildings
            // whose centre is within 24 blocks count. Keys combine colony id and type, and the
            // loop stops after the first award.
            for (Building b : colony.buildings) {
                if (b.state == Building.State.PLANNED || b.type == BuildingType.ALTAR) continue;
                if (player.blockPosition().distSqr(b.center()) > 24.0 * 24.0) continue;
                String bkey = "seen_type:" + colony.id + ":" + b.type.name();
                if (prog.stat(bkey) == 0) {
                    prog.setStat(bkey, 1);
                    PlayerProgress.markDirty(level.getServer());
                    PlayerProgress.award(player, RenownSource.BUILDING_SEEN, 5, colony);
                    break; // one discovery per scan is plenty
                }
            }
        }
        // infiltration: 30 s inside the walls without being known
        if (st == null) return;
        // 600 ticks is 30 s, or 60 runs of 10 ticks. Leaving the walls, being known or being in
        // creative resets the meter, and so does a missing or destroyed colony above.
        if (inColony && stage < 3 && !player.isCreative()) {
            st.undetectedTicks += TICK_EVERY;
            if (st.undetectedTicks >= 600) {
                st.undetectedTicks = 0;
                PlayerProgress.award(player, RenownSource.INFILTRATE, 10, colony);
            }
        } else {
            st.undetectedTicks = 0;
        }
    }

    /** Standing inside an enclosed building the player's access doesn't allow counts as trespass. */
    private static void tickTrespass(ServerLevel level, ServerPlayer player, ColonyState colony,
                                     int access, long gameTime) {
        if (colony == null || colony.destroyed || colony.asleep) return;
        // Checked every 100 ticks, on top of the 10-tick gate.
        if (player.tickCount % (TICK_EVERY * 10) != 0 || player.isCreative()
                || player.isSpectator()) return;
        Building b = ColonyManager.get().buildingContaining(colony, player.blockPosition());
        // Only enclosed building types that the player's access level doesn't allow count;
        // standing outside any building does nothing.
        if (b == null || !Access.enclosed(b.type) || Access.mayEnter(access, b.type)) return;
        Crime.trespass(level, colony, player, b, gameTime);
    }

    /** Siege resolve: Resistance near a colony at war, its level set by the perk. */
    private static void tickSiegeResolve(ServerPlayer player, PlayerProgress prog, ColonyState colony) {
        // Reapplied every 40 ticks with a 60-tick duration, so the effect never lapses between
        // refreshes.
        if (colony == null || colony.destroyed || colony.asleep || player.tickCount % (TICK_EVERY * 4) != 0) return;
        float resist = prog.modifier(Effect.SIEGE_RESOLVE);
        if (!colony.warActive() || resist <= 0f) return;
        // The amplifier is the perk value minus one. A value of 2.0 gives amplifier 1, Resistance
        // II. The flags mean not ambient, no particles and an icon shown.
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, 60, (int) resist - 1,
                false, false, true));
    }

    /** Hearth: inside a friendly colony after dark, slow regeneration. */
    private static void tickHearth(ServerPlayer player, PlayerProgress prog, ColonyState colony, boolean inColony) {
        // Uses the same 40-tick refresh and 60-tick duration overlap as siege resolve, at
        // Regeneration I.
        if (colony == null || colony.destroyed || !inColony || player.tickCount % (TICK_EVERY * 4) != 0) return;
        if (prog.modifier(Effect.HEARTH) <= 0f) return;
        if (!player.level().isDarkOutside() || !Relations.isFriend(colony, player)) return;
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, false, true));
    }

    /** Road Sense: standing on a road surface near a colony quickens the step, scaled by the
     *  perk. Applied as a transient modifier when stepping onto a road, removed when leaving it. */
    private static void tickRoadSpeed(ServerPlayer player, PlayerProgress prog, ColonyState colony, State st) {
        float bonus = prog.modifier(Effect.ROAD_SPEED);
        boolean onRoad = false;
        // A bonus above 1 means the perk is active. The road must lie within 16 blocks past the
        // wall radius, measured horizontally to the altar.
        if (bonus > 1f && colony != null && !colony.destroyed && colony.altarPos != null
                && horizontal(player.blockPosition(), colony.altarPos)
                <= TownPlanner.wallRadius(colony) + 16) {
            // Check the block underfoot and at foot level for a road surface.
            BlockPos below = player.blockPosition().below();
            onRoad = Hazards.isRoadSurface(player.level().getBlockState(below))
                    || Hazards.isRoadSurface(player.level().getBlockState(player.blockPosition()));
        }
        // If the attribute is missing below, the flag stays unchanged and the switch is tried
        // again next run.
        if (onRoad == st.roadApplied) return; // apply/remove only on change
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (onRoad) {
            // The modifier holds the excess over 1. A bonus of 1.25 adds 0.25 with
            // ADD_MULTIPLIED_TOTAL, giving 25% more final speed.
            speed.addOrUpdateTransientModifier(new AttributeModifier(ROAD_SPEED_ID, bonus - 1f,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            speed.removeModifier(ROAD_SPEED_ID);
        }
        st.roadApplied = onRoad;
    }

    /** Builder's Eye — a readout of the building you're inside (or nearest):
     *  what it is, its state and how sound its walls are. */
    private static void tickBuildersEye(ServerPlayer player, PlayerProgress prog, ColonyState colony) {
        // Runs every 60 ticks and needs the SEE_INTEGRITY perk.
        if (colony == null || colony.destroyed || player.tickCount % (TICK_EVERY * 6) != 0) return;
        if (prog.modifier(Effect.SEE_INTEGRITY) <= 0f) return;
        BlockPos pos = player.blockPosition();
        Building target = null;
        double best = 12.0 * 12.0;
        for (Building b : colony.buildings) {
            if (b.state == Building.State.PLANNED) continue;
            // A building containing the player wins at once. Otherwise the closest centre strictly
            // within 12 blocks is kept.
            if (b.contains(pos, 2, 12)) { target = b; break; }
            double d = pos.distSqr(b.center());
            if (d < best) { best = d; target = b; }
        }
        if (target == null) return;
        // Shown on the action bar (the overlay flag). Integrity is truncated to a percent, so
        // 0.876 shows 87.
        player.sendSystemMessage(Component.translatable("elnofen.builders_eye.line",
                Component.translatable(target.type.translationKey()),
                Component.translatable("elnofen.state." + target.state.name().toLowerCase(Locale.ROOT)),
                (int) (target.integrity * 100f)), true);
    }

    private static void tickIntimidation(ServerPlayer player, ServerLevel level,
                                         List<WarVillager> near, PlayerProgress prog) {
        long now = level.getGameTime();
        // Keep the throttle map small: drop entries whose window has long elapsed
        if (INTIMIDATED.size() > 256) {
            // Entries are pruned only when the map passes 256. Expired ones left in it are still
            // skipped by the time check below.
            INTIMIDATED.values().removeIf(until -> until <= now);
        }
        float warCry = prog.modifier(Effect.WAR_CRY);
        // Without War Cry the bar is 0.6 times the player's power and the range is 6 blocks. At
        // War Cry 1.0 they become 0.9 times the power and 10 blocks.
        double powerBar = WarVillager.power(player) * (0.6 + 0.3 * warCry); // War Cry raises the power bar
        double range = 6.0 + 4.0 * warCry;
        Vec3 look = player.getLookAngle();
        double lx = look.x, lz = look.z;
        double ll = Math.sqrt(lx * lx + lz * lz);
        // Looking straight up or down leaves no horizontal direction to test against.
        if (ll < 1.0e-4) return;
        for (WarVillager v : near) {
            double d2 = v.distanceToSqr(player);
            if (d2 > range * range) continue;
            if (v.isPanicking() || v.isSleeping()) continue;
            if (v.getJob() == Job.CAPTAIN) continue; // captains don't scatter
            Long until = INTIMIDATED.get(v.getId());
            if (until != null && until > now) continue;
            double dx = v.getX() - player.getX(), dz = v.getZ() - player.getZ();
            double d = Math.sqrt(dx * dx + dz * dz);
            // The cosine must reach 0.6, about a 53° half-cone around the look direction. A
            // villager at the same horizontal spot passes the test.
            if (d > 1.0e-4 && (lx * dx + lz * dz) / (ll * d) < 0.6) continue; // not facing them
            // A villager whose power meets the bar scaled by its trait's fear multiplier stands
            // its ground.
            if (WarVillager.power(v) >= powerBar * v.getTrait().fearMult) continue;
            ColonyState home = ColonyManager.colonyOf(v);
            // Friends aren't intimidated; neither are fanatics. Strangers flee.
            if (home != null && (Relations.isFriend(home, player) || home.active(Research.FANATICISM))) continue;
            // Each frightened villager is left alone for 200 ticks (10 s).
            INTIMIDATED.put(v.getId(), now + 200L);
            v.panic(level, player);
            v.setMood(v.getTrait().fearMood(true), 50);
            prog.stat("intimidated", 1);
            PlayerProgress.markDirty(level.getServer());
        }
    }

    /**
     * Sneak Stalker: while crouching with the perk, the player moves faster.
     * Applied/removed via a transient attribute modifier.
     */
    private static void tickSneakSpeed(ServerPlayer player, PlayerProgress prog, State st) {
        float bonus = prog.modifier(Effect.SNEAK_SPEED);
        // A bonus above 1 means the perk is active. The modifier adds bonus minus 1 on top of
        // total speed, toggled only when the crouch state changes.
        boolean sneaking = bonus > 1f && player.isCrouching();
        if (sneaking == st.sneakApplied) return;
        AttributeInstance speed = player.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        if (sneaking) {
            speed.addOrUpdateTransientModifier(new AttributeModifier(SNEAK_SPEED_ID, bonus - 1f,
                    AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else {
            speed.removeModifier(SNEAK_SPEED_ID);
        }
        st.sneakApplied = sneaking;
    }
}
