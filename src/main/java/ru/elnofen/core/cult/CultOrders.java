package ru.elnofen.core.cult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.BodyDouble;

/**
 * The cult's active orders: break, burn, dig, lure, fetch, gather at a point or
 * attack a target.
 *
 * <p>Each order is attached to the follower carrying it ({@link #ORDERS}) and runs
 * out after {@link #ORDER_TTL} ticks.
 *
 * <h2>Multi-stage orders</h2>
 * The progress of an order is stored in the order itself ({@link Order#stage()}),
 * so the behaviour keeps no per-villager memory.
 *
 * <h2>Spirit possession</h2>
 * {@link #enterSpirit} moves the player into the body-double state for the ability
 * duration. While away, the hotbar slot picks the order type and a click gives the
 * target.
 */
public final class CultOrders {
    /** An order not carried out within this many ticks runs out (2 min). */
    public static final int ORDER_TTL = 2400;

    /** Active order per follower UUID. */
    private static final Map<UUID, Order> ORDERS = new HashMap<>();

    /** Players currently in spirit form — see {@link #enterSpirit}. */
    private static final Set<UUID> SPIRIT = new HashSet<>();

    private CultOrders() {
    }

    /**
     * Both collections are static and outlive any single world, so they must be cleared here.
     */
    public static void resetStatics() {
        ORDERS.clear();
        SPIRIT.clear();
    }

    /** The order of this villager, or {@code null}. */
    public static @Nullable Order orderOf(WarVillager villager) {
        // Shortcut when no orders exist; it gives the same result as get().
        return ORDERS.isEmpty() ? null : ORDERS.get(villager.getUUID());
    }

    /** Set or advance the order. */
    public static void update(WarVillager villager, Order order) {
        // Replaces any earlier order, so a follower holds at most one order.
        ORDERS.put(villager.getUUID(), order);
    }

    /** Done or abandoned. */
    public static void clear(UUID villager) {
        ORDERS.remove(villager);
    }

    /** Drops all orders of this owner and their spirit state. */
    public static void clearAll(UUID owner) {
        // removeIf on the values view drops the matching map entries.
        ORDERS.values().removeIf(order -> owner.equals(order.owner()));
        SPIRIT.remove(owner);
    }

    // --- spirit possession -----------------------------------------------------

    /** {@code true} while the player's disembodied state IS the spirit. */
    public static boolean inSpirit(ServerPlayer player) {
        // SPIRIT can keep a stale id after the body double ends on its own, until tickSpirit
        // prunes it. Both checks are therefore needed.
        return SPIRIT.contains(player.getUUID()) && BodyDouble.active(player);
    }

    /** Enters the spirit for {@code ticks} (a body-double session underneath). */
    public static boolean enterSpirit(ServerPlayer player, int ticks) {
        // The flag is added only after BodyDouble.enter succeeds, so a failed entry leaves no
        // spirit state.
        if (!BodyDouble.enter(player, ticks)) {
            return false;
        }
        SPIRIT.add(player.getUUID());
        player.sendSystemMessage(Component.translatable("elnofen.cult.spirit.enter")
                .withStyle(ChatFormatting.LIGHT_PURPLE));
        player.sendSystemMessage(Component.translatable("elnofen.cult.spirit.help")
                .withStyle(ChatFormatting.GRAY));
        return true;
    }

    /** Back into the body. */
    public static void leaveSpirit(ServerPlayer player) {
        // The flag is cleared first, so inSpirit reports false even when no session is active.
        SPIRIT.remove(player.getUUID());
        if (BodyDouble.active(player)) {
            BodyDouble.exit(player);
        }
    }

    /** Per-tick upkeep: hotbar slot → order type in the HUD, camera → target. */
    public static void tickSpirit(ServerPlayer player) {
        if (!SPIRIT.contains(player.getUUID())) {
            return;
        }
        // The session ended some other way; drop the stale flag.
        if (!BodyDouble.active(player)) {
            SPIRIT.remove(player.getUUID());
            return;
        }
        // an entity click in spectator mode switches the camera to it
        Entity camera = player.getCamera();
        // The camera is reset before handling, so a click is turned into an order once and the
        // next tick sees camera == player.
        if (camera != null && camera != player) {
            player.setCamera(player);
            onEntityClick(player, camera);
        }
        // Refreshes the action-bar HUD every 10 ticks, not every tick.
        if (player.tickCount % 10 == 0) {
            Kind kind = Kind.bySlot(player.getInventory().getSelectedSlot());
            int seconds = BodyDouble.remaining(player) / 20;
            MutableComponent bar = Component.translatable("elnofen.cult.spirit.bar",
                    Component.translatable(kind.key()), seconds,
                    active(player.level(), Cult.host(player)));
            player.sendSystemMessage(bar.withStyle(ChatFormatting.LIGHT_PURPLE), true);
        }
    }

    // --- world clicks ----------------------------------------------------------

    /** Block click: issues the selected order at the position; lure and attack need an entity. */
    public static void onBlockClick(ServerPlayer player, BlockPos pos) {
        // bySlot clamps the slot: hotbar slots 0–6 map to BREAK..ATTACK, and slots 7–8 also give
        // ATTACK.
        Kind kind = Kind.bySlot(player.getInventory().getSelectedSlot());
        // LURE and ATTACK carry a target UUID, which only an entity click supplies.
        if (kind == Kind.LURE || kind == Kind.ATTACK) {
            player.sendSystemMessage(
                    Component.translatable("elnofen.cult.order.need_entity"), true);
            return;
        }
        issue(player, kind, pos, null);
    }

    private static void onEntityClick(ServerPlayer player, Entity target) {
        if (target instanceof WarVillager villager) {
            ColonyState host = Cult.host(player);
            // Villagers of another colony, or any villager when there is no host, fall through to
            // the attack branch below.
            if (host != null && villager.getColonyId() == host.id) {
                if (Cult.isFollower(host, villager)) {
                    // clicking a follower gathers the others to them
                    issue(player, Kind.GATHER, villager.blockPosition(), null);
                } else {
                    issue(player, Kind.LURE, villager.blockPosition(), villager.getUUID());
                }
                return;
            }
        }
        // Players and the cult's own vexes are never targets.
        if (target instanceof LivingEntity living && !(target instanceof Player)
                && !CultVexes.isVex(target)) {
            issue(player, Kind.ATTACK, living.blockPosition(), living.getUUID());
        }
    }

    // --- issuing ---------------------------------------------------------------

    /**
     * Hands the order to the closest free followers. Returns how many were put on it.
     */
    public static int issue(ServerPlayer player, Kind kind, BlockPos pos,
                            @Nullable UUID target) {
        ServerLevel level = player.level();
        ColonyState host = Cult.host(player);
        if (host == null) {
            player.sendSystemMessage(
                    Component.translatable("elnofen.cult.fail.no_cult"), true);
            return 0;
        }
        long now = level.getGameTime();
        List<WarVillager> carriers = Cult.followers(level, host);
        // Drops the target itself and sleeping followers. GATHER passes a null target, so the
        // clicked follower stays in the list.
        carriers.removeIf(villager -> (target != null && villager.getUUID().equals(target))
                || villager.isSleeping());
        if (carriers.isEmpty()) {
            player.sendSystemMessage(
                    Component.translatable("elnofen.cult.order.nobody"), true);
            return 0;
        }

        List<WarVillager> sent = new ArrayList<>();
        if (kind == Kind.GATHER) {
            sent.addAll(carriers);
        } else {
            // the nearest follower goes, preferring those without an active order
            WarVillager best = null;
            double bestScore = Double.MAX_VALUE;
            for (WarVillager villager : carriers) {
                Order current = ORDERS.get(villager.getUUID());
                // A busy follower is penalised by 4096, as if it stood 64 blocks further away. A
                // busy follower 10 blocks off (4196) loses to a free one at 60 (3600) but beats a
                // free one at 70 (4900).
                double score = villager.blockPosition().distSqr(pos)
                        + (current != null && !current.expired(now) ? 64.0D * 64.0D : 0.0D);
                if (score < bestScore) {
                    bestScore = score;
                    best = villager;
                }
            }
            if (best != null) {
                sent.add(best);
                if (kind == Kind.ATTACK) {
                    // up to two more nearby followers join the attack
                    for (WarVillager villager : carriers) {
                        // The helpers are taken in list order, not nearest first, and must be
                        // within 24 blocks of the target. The team is capped at 3.
                        if (villager != best && sent.size() < 3
                                && villager.blockPosition().closerThan(pos, 24.0D)) {
                            sent.add(villager);
                        }
                    }
                }
            }
        }
        for (WarVillager villager : sent) {
            // Stage 0 and issued = now. This overwrites any order the villager already had.
            ORDERS.put(villager.getUUID(),
                    new Order(player.getUUID(), kind, pos, target, now, 0));
            villager.setMood(Mood.EYE, 40);
            villager.setPhrase("elnofen.cult.phrase.order", 60);
        }
        level.playSound(null, pos, SoundEvents.EVOKER_CAST_SPELL, SoundSource.PLAYERS,
                0.5F, 1.4F);
        player.sendSystemMessage(Component.translatable("elnofen.cult.order.given",
                Component.translatable(kind.key()), sent.size(),
                pos.toShortString()).withStyle(ChatFormatting.LIGHT_PURPLE), true);
        return sent.size();
    }

    /** How many followers of this cult are working an order right now (HUD). */
    public static int active(ServerLevel level, @Nullable ColonyState host) {
        // Only followers currently returned by Cult.followers count; orders of other villagers are
        // ignored.
        if (host == null || ORDERS.isEmpty()) {
            return 0;
        }
        long now = level.getGameTime();
        int count = 0;
        for (WarVillager villager : Cult.followers(level, host)) {
            Order order = ORDERS.get(villager.getUUID());
            if (order != null && !order.expired(now)) {
                count++;
            }
        }
        return count;
    }

    /** Order types, also the spirit hotbar slots' order. */
    public enum Kind {
        /**
         * The declaration order is the hotbar mapping, and key() is built from the name.
         * Reordering or renaming changes the controls or the translation keys.
         */
        BREAK, BURN, DIG, LURE, FETCH, GATHER, ATTACK;

        public String key() {
            // Locale.ROOT keeps the lowercasing independent of the server locale.
            return "elnofen.cult.order." + name().toLowerCase(Locale.ROOT);
        }

        /** Case-insensitive lookup by name ({@code BREAK}, ...). */
        public static @Nullable Kind byName(@Nullable String name) {
            if (name == null) {
                return null;
            }
            for (Kind kind : values()) {
                if (kind.name().equalsIgnoreCase(name)) {
                    return kind;
                }
            }
            return null;
        }

        /** Hotbar slot → order type (clamped). */
        public static Kind bySlot(int slot) {
            Kind[] kinds = values();
            // For example, slot 8 gives kinds[6], ATTACK, and a negative slot gives BREAK.
            return kinds[Math.max(0, Math.min(kinds.length - 1, slot))];
        }
    }

    /**
     * A cult order handed to a follower.
     *
     * @param stage multi-stage progress; see the class javadoc
     */
    public record Order(UUID owner, Kind kind, BlockPos pos,
                        @Nullable UUID target, long issued, int stage) {
        public Order withStage(int newStage) {
            // issued is kept, so advancing a stage never extends the TTL.
            return new Order(owner, kind, pos, target, issued, newStage);
        }

        public boolean expired(long now) {
            // Expiry is strict. Issued at 100, the order is still live at 2500 and expired at
            // 2501.
            return now - issued > ORDER_TTL;
        }
    }
}
