/*
 * Runs a per-player command mode in which a ruler gives orders to the colony's WarVillagers. enter
 * checks the entry conditions and stores a State under the player's UUID. tick ends the session
 * when those conditions lapse, resends building positions, awards renown and reports order counts.
 * order routes client messages to building, inspection or unit orders. Unit orders live in ORDERS,
 * keyed by villager UUID, where orderOf, ordered and clearOrder expose them to villager code.
 * While the mode is on, the player takes extra damage and cannot heal, and leaving it starts a
 * cooldown.
 */
package ru.elnofen.core.realm;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.colony.BuildPlanner;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.forge.Config;

public final class CommandMode {

    /**
     * Key into PlayerProgress.cooldowns; the stored value is the game tick from which the mode may
     * be entered again.
     */
    public static final String COOLDOWN_KEY = "tsar_command";
    /**
     * Ticks of cooldown after exit; enter shows the remainder as (ready - now) / 20 seconds, so a
     * fresh 3600 reads as 180.
     */
    public static final int COOLDOWN = 3600;

    /**
     * Ticks between renown awards in tick, one COMMAND point each time.
     */
    public static final int RENOWN_PERIOD = 6000;

    /**
     * Multiplier on damage taken in command mode, so a 4-point hit becomes 6.
     */
    public static final float BODY_DAMAGE = 1.5F;

    /**
     * Order kind codes shared with C2SOrder.kind() and the acks. BUILD and INSPECT are handled
     * before any units are resolved, and PROFESSION and STOP never store an Order.
     */
    public static final int ORDER_MOVE = 0;
    public static final int ORDER_ATTACK = 1;
    public static final int ORDER_PROFESSION = 2;
    public static final int ORDER_SLEEP = 3;
    public static final int ORDER_BUILD = 4;
    public static final int ORDER_INSPECT = 5;
    public static final int ORDER_STOP = 6;

    /**
     * Lifetimes in ticks, added to the current game time to form Order.until: move 1200 (60 s),
     * attack 2400, sleep 6000.
     */
    public static final int HOLD_TICKS = 1200;
    public static final int ATTACK_TICKS = 2400;
    public static final int SLEEP_TICKS = 6000;


    /**
     * until is an absolute game tick. targetId is the attacked entity's id and 0 for other kinds.
     * colonyId lets counts skip orders of other colonies.
     */
    public record Order(int kind, BlockPos pos, int targetId, long until, int colonyId) {}


    /**
     * Session data for one player; colonyId is the colony at entry, and tick ends the session if
     * the player's colony changes.
     */
    private static final class State {
        final int colonyId;
        final long since;
        long lastRenown;
        long lastSync;
        /**
         * Starts at -BUILD_THROTTLE so a build at tick 0 passes the throttle: 0 - (-20) = 20 is
         * not below 20.
         */
        long lastBuild = -BUILD_THROTTLE;
        /**
         * Packed counts are never negative, so -1 forces the first counts call to send an update.
         */
        int lastCounts = -1;

        State(int colonyId, long since) {
            this.colonyId = colonyId;
            this.since = since;
            this.lastRenown = since;
            this.lastSync = since;
        }
    }

    /**
     * An entry here is what makes active() true for that player.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    /**
     * One order per villager across all players and colonies; a new order replaces the old one.
     */
    private static final Map<UUID, Order> ORDERS = new HashMap<>();

    private CommandMode() {}

    public static void register() {
        LivingHurtEvent.BUS.addListener(e -> {
            // The damage boost and the title both apply on every hit taken while active.
            if (!(e.getEntity() instanceof ServerPlayer player) || !active(player)) return;
            e.setAmount(e.getAmount() * BODY_DAMAGE);
            Fx.title(player, Component.translatable("elnofen.realm.command.hurt"),
                    Component.translatable("elnofen.realm.command.hurt.text"));
        });
        // Returning true cancels healing while the player is in command mode.
        LivingHealEvent.BUS.addListener(e ->
                e.getEntity() instanceof ServerPlayer player && active(player));
    }

    /**
     * Drops all sessions and orders without setting cooldowns or notifying clients.
     */
    public static void resetStatics() {
        STATES.clear();
        ORDERS.clear();
    }

    public static boolean active(ServerPlayer player) {
        return STATES.containsKey(player.getUUID());
    }

    /**
     * Returns the stored order even if it has expired; use ordered to test that it is still
     * running.
     */
    public static @Nullable Order orderOf(WarVillager v) {
        if (ORDERS.isEmpty()) return null;
        return ORDERS.get(v.getUUID());
    }

    public static boolean ordered(WarVillager v) {
        if (ORDERS.isEmpty()) return false;
        Order order = ORDERS.get(v.getUUID());
        // An order holds while now < until, matching counts, which removes it once now >= until.
        return order != null && v.level().getGameTime() < order.until();
    }

    public static void clearOrder(WarVillager v) {
        ORDERS.remove(v.getUUID());
    }

    /**
     * The same three checks enter makes, but silent; tick uses it to end the session when any
     * check stops holding.
     */
    public static boolean ready(ColonyState colony, ServerPlayer player) {
        return Realm.isTsar(colony)
                && colony.active(Research.VILLAGER_VISION)
                && player.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET);
    }

    /**
     * Toggles: a second call while active exits and returns false, so false does not always mean
     * refusal. It returns true only when a new session is stored. A non-tsar colony is refused
     * silently, and every other refusal sends a message.
     */
    public static boolean enter(ServerPlayer player, ServerLevel level,
                                ColonyState colony, PlayerProgress progress, long now) {
        if (active(player)) {
            exit(player, now);
            return false;
        }
        if (!Realm.isTsar(colony)) return false;
        if (!colony.active(Research.VILLAGER_VISION)) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.no_research"), true);
            return false;
        }
        if (!player.getItemBySlot(EquipmentSlot.HEAD).is(Items.GOLDEN_HELMET)) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.no_helmet"), true);
            return false;
        }
        // A missing entry counts as 0, which means the player has never been on cooldown.
        int ready = progress.cooldowns.getOrDefault(COOLDOWN_KEY, 0);
        if (ready > now) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.cooldown", (ready - now) / 20), true);
            return false;
        }
        // Riding blocks entry unless the player is seated on the colony's throne.
        if (Possession.active(player) || player.isSleeping()
                || (player.isPassenger() && !Throne.seated(player, colony))) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.busy"), true);
            return false;
        }
        STATES.put(player.getUUID(), new State(colony.id, now));
        // Sends building positions at once instead of waiting for the first 100-tick resync.
        sync(player, level, colony);
        player.sendSystemMessage(Component.translatable("elnofen.realm.command.enter"));
        PlayerProgress.betaNotice(player, "command");
        return true;
    }

    /**
     * Does nothing if no session exists, so the cooldown is only set when a real session ends. The
     * client gets an inactive state with an empty building list.
     */
    public static void exit(ServerPlayer player, long now) {
        State state = STATES.remove(player.getUUID());
        if (state == null) return;
        PlayerProgress progress = PlayerProgress.get(player);
        // Stores now + COOLDOWN as an int, the format enter reads back.
        progress.cooldowns.put(COOLDOWN_KEY, (int) (now + COOLDOWN));
        PlayerProgress.markDirty(player.level().getServer());
        RealmNet.send(player, new RealmNet.S2CCommandState(false, 0, List.of()));
        player.sendSystemMessage(Component.translatable("elnofen.realm.command.exit"));
    }

    /**
     * Sends the origin of every building that is neither PLANNED nor DESTROYED.
     */
    private static void sync(ServerPlayer player, ServerLevel level, ColonyState colony) {
        List<BlockPos> buildings = new ArrayList<>();
        for (Building b : colony.buildings) {
            if (b.state != Building.State.PLANNED && b.state != Building.State.DESTROYED) {
                buildings.add(b.origin);
            }
        }
        RealmNet.send(player, new RealmNet.S2CCommandState(true, colony.id, buildings));
    }

    /**
     * Each call ends the session if the player has no colony, a different colony, fails ready() or
     * is dead; otherwise it runs the timed steps.
     */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null || !(player.level() instanceof ServerLevel level)) return;
        long now = level.getGameTime();
        ColonyState colony = Realm.of(player);
        if (colony == null || colony.id != state.colonyId
                || !ready(colony, player) || !player.isAlive()) {
            exit(player, now);
            return;
        }
        // Resync every 100 ticks, measured from the last sync, which the session's start time
        // seeds.
        if (now - state.lastSync >= 100) {
            state.lastSync = now;
            sync(player, level, colony);
        }
        if (now - state.lastRenown >= RENOWN_PERIOD) {
            state.lastRenown = now;
            PlayerProgress.award(player, RenownSource.COMMAND, 1, colony);
        }
        // Runs every tick, but only sends when the counts change.
        counts(player, state, colony, now);
    }

    /**
     * Removes expired orders of every colony while walking the map, so pruning depends on some
     * commander being ticked. Only this colony's MOVE, ATTACK and SLEEP orders are counted.
     * Changes go out as an S2COrderAck with kind -1.
     */
    private static void counts(ServerPlayer player, State state,
                               ColonyState colony, long now) {
        int moving = 0, attacking = 0, sleeping = 0;
        if (!ORDERS.isEmpty()) {
            Iterator<Order> it = ORDERS.values().iterator();
            while (it.hasNext()) {
                Order order = it.next();
                if (now >= order.until()) {
                    it.remove();
                    continue;
                }
                if (order.colonyId() != colony.id) continue;
                switch (order.kind()) {
                    case ORDER_MOVE -> moving++;
                    case ORDER_ATTACK -> attacking++;
                    case ORDER_SLEEP -> sleeping++;
                    default -> { }
                }
            }
        }
        // Three counters packed in 10-bit fields to detect changes cheaply.
        int packed = moving | (attacking << 10) | (sleeping << 20);
        // For example, 3 moving, 2 attacking and 0 sleeping pack to 3 | 2048 = 2051; any change in
        // a count yields a new packed value and a resend.
        if (packed != state.lastCounts) {
            state.lastCounts = packed;
            RealmNet.send(player, new RealmNet.S2COrderAck(-1, 0, BlockPos.ZERO,
                    moving, attacking, sleeping));
        }
    }

    /**
     * Messages are ignored when the player has no session or has changed colony; ending the
     * session is left to tick. BUILD reads the type name from msg.extra() and INSPECT reads
     * msg.pos(). Other kinds need at least one eligible unit.
     */
    public static void order(ServerPlayer player, RealmNet.C2SOrder msg) {
        State state = STATES.get(player.getUUID());
        if (state == null || !(player.level() instanceof ServerLevel level)) return;
        ColonyState colony = Realm.of(player);
        long now = level.getGameTime();
        if (colony == null || colony.id != state.colonyId) return;

        if (msg.kind() == ORDER_BUILD) {
            build(player, level, colony, state, msg.extra(), now);
            return;
        }
        if (msg.kind() == ORDER_INSPECT) {
            inspect(player, level, colony, msg.pos());
            return;
        }

        List<WarVillager> units = units(player, level, colony, msg.units());
        if (units.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.no_units"), true);
            return;
        }

        unitOrder(player, level, colony, units, msg, now);
    }

    /**
     * Resolves client entity ids in the player's level. Dead, possessed and foreign-colony
     * villagers, and ids that resolve to nothing, are dropped silently. With
     * Config.tsarHelmetOrders, unhelmeted villagers are left out and reported in one message.
     */
    private static List<WarVillager> units(ServerPlayer player, ServerLevel level,
                                           ColonyState colony, List<Integer> ids) {
        List<WarVillager> list = new ArrayList<>();
        int noHelmet = 0;
        for (int id : ids) {
            if (level.getEntity(id) instanceof WarVillager v
                    && v.isAlive() && v.getColonyId() == colony.id && !v.isPossessed()) {
                if (Config.tsarHelmetOrders && !TsarGear.helmeted(v)) {
                    noHelmet++;
                } else {
                    list.add(v);
                }
            }
        }
        if (noHelmet > 0) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.no_helmet_units", noHelmet), true);
        }
        return list;
    }

    /**
     * Kinds not listed here are ignored without feedback.
     */
    private static void unitOrder(ServerPlayer player, ServerLevel level, ColonyState colony,
                                  List<WarVillager> units, RealmNet.C2SOrder msg, long now) {
        switch (msg.kind()) {
            case ORDER_MOVE -> {
                for (WarVillager v : units) give(v, new Order(ORDER_MOVE,
                        msg.pos(), 0, now + HOLD_TICKS, colony.id));
                Fx.burst(level, ParticleTypes.HAPPY_VILLAGER,
                        Vec3.atCenterOf(msg.pos()), 8, 0.6, 0.05);
                ack(player, ORDER_MOVE, units.size(), msg.pos());
            }
            case ORDER_ATTACK -> {
                // Refuses targets that are not living, are dead, are loyal to the colony or belong
                // to it; no order is given then.
                if (!(level.getEntity(msg.entityId()) instanceof LivingEntity target)
                        || !target.isAlive() || Realm.loyal(colony, target)
                        || target instanceof WarVillager w && w.getColonyId() == colony.id) {
                    player.sendSystemMessage(Component.translatable(
                            "elnofen.realm.command.hint.no_enemy"), true);
                    return;
                }
                // Stores the target's block position at the moment of the order, together with its
                // entity id.
                for (WarVillager v : units) give(v, new Order(ORDER_ATTACK,
                        target.blockPosition(), target.getId(), now + ATTACK_TICKS, colony.id));
                Fx.burst(level, ParticleTypes.ANGRY_VILLAGER,
                        target.position().add(0, 1.5, 0), 6, 0.4, 0.05);
                ack(player, ORDER_ATTACK, units.size(), target.blockPosition());
            }
            case ORDER_PROFESSION -> {
                Job job = Job.byName(msg.extra());
                // Unknown jobs, NONE and ADVISOR are ignored without a message.
                if (job == null || job == Job.NONE || job == Job.ADVISOR) return;
                for (WarVillager v : units) {
                    // Clears any running order so the pinned job takes effect.
                    clearOrder(v);
                    Realm.pinJob(level, colony, v, job);
                }
                player.sendSystemMessage(Component.translatable(
                        "elnofen.realm.command.profession", units.size(),
                        Component.translatable(job.translationKey())), true);
            }
            case ORDER_SLEEP -> {
                for (WarVillager v : units) give(v, new Order(ORDER_SLEEP,
                        msg.pos(), 0, now + SLEEP_TICKS, colony.id));
                // The acknowledgement carries BlockPos.ZERO, although the stored order keeps
                // msg.pos().
                ack(player, ORDER_SLEEP, units.size(), BlockPos.ZERO);
            }
            case ORDER_STOP -> {
                // Clears the stored order, releases the ORDER duty and drops the walk target and
                // current path, so the villager stops at once.
                for (WarVillager v : units) {
                    clearOrder(v);
                    Duty.release(v, Duty.Kind.ORDER);
                    v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    v.getNavigation().stop();
                }
                ack(player, ORDER_STOP, units.size(), BlockPos.ZERO);
            }
            default -> { }
        }
    }

    /**
     * Overwrites any earlier order for this villager and shows a YES mood for 40 ticks.
     */
    private static void give(WarVillager v, Order order) {
        ORDERS.put(v.getUUID(), order);
        v.setMood(Mood.YES, 40);
    }

    private static void ack(ServerPlayer player, int kind, int count, BlockPos pos) {
        // The three count fields stay 0 here; counts reports them separately under kind -1.
        RealmNet.send(player, new RealmNet.S2COrderAck(kind, count, pos, 0, 0, 0));
    }

    /**
     * Minimum ticks between build attempts in one session.
     */
    public static final int BUILD_THROTTLE = 20;

    private static void build(ServerPlayer player, ServerLevel level, ColonyState colony,
                              State state, String typeName, long now) {
        BuildingType type = BuildingType.byNameOrNull(typeName);
        if (type == null) return;
        if (!Economy.buildingAllowed(colony, type)) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.build.research",
                    Component.translatable(type.translationKey()),
                    Component.translatable(type.requires.translationKey())));
            return;
        }
        // Blocks a repeat within 20 ticks: with lastBuild 100, tick 110 is refused and tick 120
        // passes. When now is below lastBuild, the second test lets the build through.
        if (now - state.lastBuild < BUILD_THROTTLE && now >= state.lastBuild) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.build.wait"), true);
            return;
        }
        // Set before placing, so a failed placement also starts the throttle.
        state.lastBuild = now;
        Building b = BuildPlanner.place(level, colony, type, now);
        if (b != null) {
            ColonyManager.get().markDirty(level);
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.build.ok",
                    Component.translatable(type.translationKey()),
                    b.origin.getX(), b.origin.getZ()));
        } else {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.build.fail",
                    Component.translatable(type.translationKey())));
        }
    }

    private static void inspect(ServerPlayer player, ServerLevel level,
                                ColonyState colony, BlockPos pos) {
        // Looks up the colony building whose area holds pos. The message reports integrity as a
        // percentage, so 0.75 becomes 75, and the state name in lower case as a translation key.
        Building b = ColonyManager.get().buildingContaining(colony, pos);
        if (b == null) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.realm.command.inspect.none"), true);
            return;
        }
        player.sendSystemMessage(Component.translatable(
                "elnofen.realm.command.inspect",
                Component.translatable(b.type.translationKey()),
                b.level,
                Component.translatable("elnofen.building.state."
                        + b.state.name().toLowerCase()),
                Math.round(b.integrity * 100F),
                b.progress));
    }
}
