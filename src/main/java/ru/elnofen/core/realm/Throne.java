package ru.elnofen.core.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.Network;

/**
 * The ruler's throne — a stair block taken from the altar plan. A seated player rides a
 * {@code elnofen_throne}-tagged text display placed on the stair.
 *
 * <p><b>Renown</b> ({@link #tick}): while a KING ruler sits on the throne, seated time accumulates in
 * {@code realm_throne_ticks}; every {@link #RENOWN_PERIOD} ticks pay out one renown point.
 *
 * <p><b>Usurpation</b>: a player not loyal to the realm may sit on an empty throne. The throne then
 * counts as lost for {@link #USURP_GRACE} ticks, the ruler is notified, and the usurper receives
 * {@link #USURP_RENOWN} renown once per day per realm.
 *
 * <p><b>Mourning</b>: whenever the throne is lost (broken stair or usurpation), {@link #onLost} strips
 * the realm buffs and sets the mourning period.
 */
public final class Throne {
    /** Tag of the seat display entity. */
    public static final String TAG_SEAT = "elnofen_throne";
    /**
     * Seated ticks carried toward the next renown point; after a payout only the remainder below
     * RENOWN_PERIOD is kept.
     */
    public static final String STAT_THRONE_TICKS = "realm_throne_ticks";
    /**
     * Last stored throne state (-1 lost, 1 ruler seated, 0 otherwise), compared each tick so the
     * colony is marked dirty only on a change.
     */
    public static final String STAT_THRONE_NOW = "realm_throne_now";
    /**
     * Set to 1 the first time the stair is seen intact; until then a missing stair does not make
     * the throne lost.
     */
    public static final String STAT_THRONE_BUILT = "realm_throne_built";
    /** Game time until which the throne counts as usurped. */
    public static final String STAT_USURPED_UNTIL = "realm_usurped_until";
    /** Prefix of the per-player stat holding the day of the last usurpation reward. */
    private static final String STAT_USURP_DAY = "realm_usurp_day:";

    /** Seated ticks per renown point. */
    public static final int RENOWN_PERIOD = 72000;
    /**
     * Mourning length; onLost renews it only once less than half of it (6000 ticks) remains.
     */
    public static final int MOURN_TICKS = 12000;
    /** How long a usurpation keeps the throne lost. */
    public static final int USURP_GRACE = 1200;
    /**
     * Renown for a usurper, paid at most once per game day per usurper in each realm.
     */
    public static final int USURP_RENOWN = 5;
    /** Height of the seat display above the stair block. */
    private static final double SEAT_Y = 0.3;

    /** Cached petition spots per colony id. */
    private static final Map<Integer, BlockPos> PETITION = new HashMap<>();

    private Throne() {
    }

    /**
     * The cache is static, so it must be cleared whenever colonies are reloaded.
     */
    public static void resetStatics() {
        PETITION.clear();
    }

    /** Drops the cached petition spot of a colony. */
    public static void forget(int colonyId) {
        PETITION.remove(colonyId);
    }

    /** The colony's altar (throne-room building), or {@code null}. */
    public static @Nullable Building altar(ColonyState colony) {
        // The first ALTAR building in the list wins if there are several.
        for (var building : colony.buildings) {
            if (building.type == BuildingType.ALTAR) {
                return building;
            }
        }
        return null;
    }

    private static @Nullable StructurePlan altarPlan(ServerLevel level, ColonyState colony) {
        var altar = altar(colony);
        if (altar == null) {
            return null;
        }
        // A plan already cached by the manager is preferred over building one through Plans.plan.
        var cached = ColonyManager.get().cachedPlan(colony, altar);
        return cached != null ? cached : Plans.plan(level, colony, altar);
    }

    /**
     * The throne position: the "throne" point of the altar plan, stored once into
     * {@link ColonyState#thronePos}. {@code null} for non-realms and while no plan or point is available.
     */
    public static @Nullable BlockPos resolve(ServerLevel level, ColonyState colony) {
        if (!Realm.isRealm(colony)) {
            return null;
        }
        // Once stored, the throne position is never re-read from the plan.
        if (colony.thronePos != null) {
            return colony.thronePos;
        }
        var plan = altarPlan(level, colony);
        if (plan == null) {
            return null;
        }
        var pos = plan.firstPoint("throne");
        // Nothing is stored when the plan has no "throne" point, so the lookup is retried on the
        // next call.
        if (pos != null) {
            colony.thronePos = pos;
            ColonyManager.markDirty(level);
        }
        return pos;
    }

    /** Where a petitioner stands: the "petition" point of the altar plan, falling back to the throne position. */
    public static @Nullable BlockPos petitionSpot(ServerLevel level, ColonyState colony) {
        // Cached entries stay until forget or resetStatics, even if the plan changes.
        var cached = PETITION.get(colony.id);
        if (cached != null) {
            return cached;
        }
        var plan = altarPlan(level, colony);
        if (plan == null) {
            return null;
        }
        var point = plan.firstPoint("petition");
        if (point == null) {
            // The fallback is null until resolve has stored the throne position; nothing is cached
            // then, so a later call can still succeed.
            point = colony.thronePos;
        }
        if (point != null) {
            PETITION.put(colony.id, point);
        }
        return point;
    }

    /** The throne position is known, loaded and holds a stair block. */
    public static boolean intact(ServerLevel level, ColonyState colony) {
        // A position in an unloaded chunk counts as not intact; the loaded check also keeps
        // getBlockState from reaching that chunk.
        return colony.thronePos != null && ColonyManager.isLoaded(level, colony.thronePos)
                && level.getBlockState(colony.thronePos).getBlock() instanceof StairBlock;
    }

    /** The player rides a throne seat standing at this colony's throne position. */
    public static boolean seated(@Nullable ServerPlayer player, @Nullable ColonyState colony) {
        if (player == null || colony == null || colony.thronePos == null) {
            return false;
        }
        var vehicle = player.getVehicle();
        // The seat stands SEAT_Y above the stair, so its block position floors back to the stair's
        // own block.
        return vehicle != null
                && vehicle.entityTags().contains(TAG_SEAT)
                && vehicle.blockPosition().equals(colony.thronePos);
    }

    /** The player sits on the throne of his own realm and the throne is not lost. */
    public static boolean rulerSeated(ServerPlayer player) {
        var colony = Realm.of(player);
        return colony != null && seated(player, colony) && !lost(player.level(), colony, player.level().getGameTime());
    }

    /** The throne is lost: once built its stair is gone, or it is currently usurped. */
    public static boolean lost(ServerLevel level, ColonyState colony, long now) {
        // Without a known throne position the throne is never lost, even if a usurpation time is
        // stored.
        if (colony.thronePos == null) {
            return false;
        }
        // && binds tighter than ||, so an active usurpation alone makes the throne lost, while a
        // missing stair counts only after it was once built.
        return colony.stat(STAT_THRONE_BUILT) > 0 && ColonyManager.isLoaded(level, colony.thronePos)
                && !intact(level, colony)
                || colony.stat(STAT_USURPED_UNTIL) > now;
    }

    /** Strips the realm buffs and starts or extends the mourning period. */
    public static void onLost(ServerLevel level, ColonyState colony, long now) {
        var alive = Realm.members(level, colony);
        // Buffs are cleared on every call, even when the mourning period is not renewed.
        RealmBuffs.clear(level, colony, alive, now);
        var mournUntil = colony.stat("realm_mourn_until");
        // Mourning is only renewed once less than half of its duration remains.
        if (mournUntil < now + MOURN_TICKS / 2) {
            // Example: now 50000 with mourning until 55000 (below 56000) renews it to 62000;
            // mourning until 57000 is left unchanged.
            colony.stats.put("realm_mourn_until", (int) (now + MOURN_TICKS));
            for (var villager : alive) {
                villager.setMood(Mood.CRY, 100);
                // Modifiers are reapplied after the new mourning end has been stored.
                RealmBuffs.applyModifiers(villager, colony, now);
            }
            ColonyManager.markDirty(level);
        }
    }

    /** Periodic realm update: sweeps empty seats, tracks the throne state and accrues renown for a seated king. */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        // Non-realms and realms without a resolvable throne skip the whole update.
        var spot = resolve(level, colony);
        if (spot == null) {
            return;
        }
        // This window is 100 ticks wide, matching the 100 ticks added per call below, so a caller
        // on a 100-tick cadence sweeps once per 1000 ticks.
        if (now % 1000 < 100) {
            sweepSeats(level, spot);
        }
        if (intact(level, colony) && colony.stat(STAT_THRONE_BUILT) == 0) {
            colony.stats.put(STAT_THRONE_BUILT, 1);
            ColonyManager.markDirty(level);
        }
        // Throne state: -1 lost, 1 ruler seated, 0 otherwise. onLost runs while lost unless the
        // stored state is already -1.
        var threatened = lost(level, colony, now);
        var was = colony.stat(STAT_THRONE_NOW);
        // onLost runs on entering the lost state; usurp also calls it directly, so this tick may
        // call it again, but the half-duration rule keeps mourning from being renewed twice.
        if (threatened && was >= 0) {
            onLost(level, colony, now);
        }
        var ruler = Realm.rulerPlayer(level, colony);
        // The ruler may be offline (null); seated then returns false.
        var nowSeated = !threatened && seated(ruler, colony);
        var state = threatened ? -1 : (nowSeated ? 1 : 0);
        if (was != state) {
            colony.stats.put(STAT_THRONE_NOW, state);
            ColonyManager.markDirty(level);
        }

        // Renown accrues only for a seated KING ruler; the partial progress is kept between sittings.
        if (nowSeated && Realm.spec(colony) == PlayerSpec.KING) {
            // Example: 71950 stored + 100 = 72050, which pays one point and keeps 50.
            var ticks = colony.stat(STAT_THRONE_TICKS) + 100;
            if (ticks >= RENOWN_PERIOD) {
                ticks -= RENOWN_PERIOD;
                PlayerProgress.award(ruler, RenownSource.THRONE, 1, colony);
            }
            colony.stats.put(STAT_THRONE_TICKS, ticks);
            // Ticks remaining until the next renown point.
            colony.stats.put("realm_renown_timer", RENOWN_PERIOD - ticks);
            ColonyManager.markDirty(level);
        }
    }

    /** Throne seat displays within one block of the given position. */
    private static List<Display.TextDisplay> seats(ServerLevel level, BlockPos spot) {
        // Inflating the block box by 1 searches a 3x3x3 block area around the throne.
        return level.getEntitiesOfClass(Display.TextDisplay.class, new AABB(spot).inflate(1),
                seat -> seat.entityTags().contains(TAG_SEAT));
    }

    private static boolean occupied(ServerLevel level, BlockPos spot) {
        for (var seat : seats(level, spot)) {
            // isVehicle means the display currently carries a passenger.
            if (seat.isVehicle()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Removes seats left without a rider, e.g. after a dismount.
     */
    private static void sweepSeats(ServerLevel level, BlockPos spot) {
        for (var seat : seats(level, spot)) {
            if (!seat.isVehicle()) {
                seat.discard();
            }
        }
    }

    /** Handles a right click on a block; returns whether it hit a colony throne. */
    public static boolean onRightClick(ServerPlayer player, ServerLevel level, BlockPos pos) {
        // Returning false leaves the click unhandled, so sneaking players, spectators and riders
        // get normal block interaction.
        if (player.isPassenger() || player.isSpectator() || player.isShiftKeyDown()) {
            return false;
        }
        // The first non-destroyed colony whose throne is at this position handles the click.
        for (var colony : ColonyManager.colonies(level)) {
            if (colony.destroyed || !Realm.isThrone(colony, pos)) {
                continue;
            }
            click(player, level, colony, pos);
            return true;
        }
        return false;
    }

    private static void click(ServerPlayer player, ServerLevel level, ColonyState colony, BlockPos spot) {
        var loyal = Realm.loyal(colony, player.getUUID());
        // An occupied seat is checked first, so no one, not even the ruler, can displace a seated
        // player.
        if (occupied(level, spot)) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.throne.occupied"), true);
        } else if (loyal && !Realm.isRuler(colony, player.getUUID())) {
            // Loyal members other than the ruler may not sit.
            player.sendSystemMessage(Component.translatable("elnofen.realm.throne.only_ruler"), true);
        } else {
            // The usurper is seated before usurp runs its side effects.
            sit(player, level, spot);
            if (loyal) {
                player.sendSystemMessage(Component.translatable("elnofen.realm.throne.sit"), true);
            } else {
                usurp(player, level, colony, level.getGameTime());
            }
        }
    }

    private static void sit(ServerPlayer player, ServerLevel level, BlockPos spot) {
        // Leftover empty seats are removed first, so the stair keeps a single seat.
        sweepSeats(level, spot);
        var seat = EntityTypes.TEXT_DISPLAY.create(level, EntitySpawnReason.TRIGGERED);
        if (seat == null) {
            return;
        }
        var state = level.getBlockState(spot);
        // Face away from the stair's back; without a FACING property keep the player's own yaw.
        var yaw = state.hasProperty(StairBlock.FACING)
                ? state.getValue(StairBlock.FACING).getOpposite().toYRot()
                : player.getYRot();
        // The seat is centered on the block, SEAT_Y above its base.
        seat.snapTo(spot.getX() + 0.5, spot.getY() + SEAT_Y, spot.getZ() + 0.5, yaw, 0.0F);
        seat.addTag(TAG_SEAT);
        level.addFreshEntity(seat);
        // The player's yaw is set before mounting, so the seated view faces the seat direction.
        player.setYRot(yaw);
        player.setYHeadRot(yaw);
        player.startRiding(seat, true, true);
    }

    /** A stranger takes the throne: it counts as lost for {@link #USURP_GRACE}, and the first usurpation of the day pays renown. */
    private static void usurp(ServerPlayer player, ServerLevel level, ColonyState colony, long now) {
        colony.stats.put(STAT_USURPED_UNTIL, (int) (now + USURP_GRACE));
        // Called here directly, so buffs drop at once instead of on the next tick.
        onLost(level, colony, now);
        var ruler = Realm.rulerPlayer(level, colony);
        if (ruler != null) {
            Network.toast(ruler, Network.TOAST_DANGER,
                    Component.translatable("elnofen.realm.toast.usurped"),
                    Component.translatable("elnofen.realm.toast.usurped.text", player.getName()));
        }
        // The key is the usurper's UUID, stored in this colony's stats, so the daily limit applies
        // per usurper and per realm.
        var dayStat = STAT_USURP_DAY + player.getUUID();
        var day = PlayerProgress.day(level) + 1; // +1 so that an absent stat (0) never matches
        // Example: on day 3 the stored value is 4, and a second usurpation on day 3 pays nothing.
        if (colony.stat(dayStat) != day) {
            colony.stats.put(dayStat, day);
            PlayerProgress.award(player, RenownSource.USURPER, USURP_RENOWN, colony);
        }
        player.sendSystemMessage(Component.translatable("elnofen.realm.throne.usurped", colony.displayName()),
                true);
        ColonyManager.actionbarNear(level, colony.thronePos,
                Component.translatable("elnofen.realm.throne.usurped.near", player.getName()));
        ColonyManager.markDirty(level);
    }
}
