/*
 * Carries a villager's gathered items and loot to a colony storage bin and empties them there.
 * start picks a bin and begins walking. tick keeps walking until the villager is within 3.4 blocks
 * of the bin's center, then deposits once and ends the run. stop puts the job tool back in hand,
 * and if the walk stalled for 300 ticks it blacklists that bin for 1200 ticks. The fields hold
 * state for a single run: start resets them and stop clears the target.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Разгрузка добычи и найденного лута в сундуки колонии. */
public final class DepositBehavior extends Behavior<WarVillager> {

    /**
     * Bin chosen in start. It is cleared in stop, so it is null between runs.
     */
    private BlockPos target;
    private boolean done;
    /**
     * Set when tick sends the villager back to its workplace, so that stop keeps that walk target
     * instead of erasing it.
     */
    private boolean walkBack;
    /**
     * Stalled-tick counter, advanced by BehaviorHelper.stuckTicks; canStillUse ends the run once
     * it reaches 300.
     */
    private int stuck;
    /**
     * Held in a one-element array so that BehaviorHelper.stuckTicks can update the last seen
     * position in place.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public DepositBehavior() {
        // No required memories; each run lasts between 100 and 1200 ticks.
        super(Map.of(), 100, 1200);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null || c.destroyed || body.isPanicking() || BehaviorHelper.busy(body)) {
            return false;
        }
        if (body.needsDeposit()) {
            return true;
        }
        // Трофеи относят, только если сундук совсем рядом
        return body.lootCount() > 0 && body.brainTicks() % 40 == 0
                && Storage.nearestBin(level, c, body.blockPosition(), 8) != null;
    }

    /**
     * Tries up to four searches in order, each only when the earlier ones found nothing: tier 0–1
     * bins within the colony's chest range; for foreign loot, bins owned by the barracks
     * (war-party jobs) or the hut (other jobs) within 96 blocks; any bin within 96 blocks; and
     * finally a tier-3 bin at any distance. Returns null if all four fail.
     */
    private static BlockPos pickTarget(ServerLevel level, WarVillager body, ColonyState c, long gt) {
        List<Storage.Bin> bins = Storage.bins(level, c);
        BlockPos from = body.blockPosition();
        double range = Economy.chestRange(c);

        // Сначала — ближайший сундук нижних уровней в пределах участка
        BlockPos t = nearest(bins, from, c, gt, range, b -> b.tier() <= 1);
        if (t == null && body.hasForeignLoot()) {
            // Ворованное — в сундук своей палаты
            BuildingType room = body.getJob().isWarParty() ? BuildingType.BARRACKS : BuildingType.HUT;
            t = nearest(bins, from, c, gt, 96, b -> b.owner().type == room);
        }
        if (t == null) {
            t = nearest(bins, from, c, gt, 96, b -> true);
        }
        // ничего поблизости — на склад, на любом расстоянии
        if (t == null) {
            t = nearest(bins, from, c, gt, Double.MAX_VALUE, b -> b.tier() == 3);
        }
        return t;
    }

    /**
     * Linear scan for the bin at the smallest squared distance that passes the filter, is not
     * blacklisted at gt and lies closer than range. Because the comparison is strict, the earlier
     * bin in the list wins a tie.
     */
    private static BlockPos nearest(List<Storage.Bin> bins, BlockPos from, ColonyState c, long gt,
                                    double range, Predicate<Storage.Bin> filter) {
        BlockPos best = null;
        double bd = Double.MAX_VALUE;
        for (Storage.Bin b : bins) {
            BlockPos p = b.pos();
            if (!filter.test(b) || c.isBlacklisted(p, gt) || !p.closerThan(from, range)) {
                continue;
            }
            double d = p.distSqr(from);
            if (d < bd) {
                bd = d;
                best = p;
            }
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gt) {
        done = false;
        walkBack = false;
        stuck = 0;
        // Seeds the stuck check with the starting position.
        lastPos[0] = body.position();
        ColonyState c = ColonyManager.colonyOf(body);
        target = pickTarget(level, body, c, gt);
        // With no bin, the run records the stat and the tick, defers the next deposit by 600 ticks
        // and sets done, so canStillUse ends the run right away.
        if (target == null) {
            c.stat("deposit_blocked", 1);
            // Сундука нет: отмечаем и откладываем разгрузку
            ColonyManager.get().runtime(c).depositBlockedTick = gt;
            body.deferDeposit(gt + 600);
            body.setMood(Mood.QUESTION, 40);
            done = true;
        } else {
            BehaviorHelper.walkToNow(body, target, 0.6f, 2);
            showCargo(body, gt);
        }
    }

    /** Пока несёт — над головой показывается первый предмет из инвентаря, не инструмент. */
    private static final long CARGO_TICKS = 400;

    /**
     * Checks slots in order and shows a copy of the first non-empty stack that is not a tool for
     * 400 ticks. An inventory that holds only tools shows nothing.
     */
    private static void showCargo(WarVillager body, long gt) {
        SimpleContainer inv = body.getInventory();
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (!s.isEmpty() && !WarVillager.isTool(s)) {
                body.holdDisplay(s.copy(), gt + CARGO_TICKS);
                return;
            }
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // The run ends after a deposit or a failed pick, when the colony is gone, after 300
        // stalled ticks, or when the villager panics or becomes busy.
        return !done && ColonyManager.colonyOf(body) != null && stuck < 300
                && !body.isPanicking() && !BehaviorHelper.busy(body);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null) {
            done = true;
            return;
        }
        Vec3 center = Vec3.atCenterOf(target);
        // The bin counts as reached when either the feet or the eyes are within 3.4 blocks of its
        // center.
        if (body.position().distanceToSqr(center) > 3.4 * 3.4
                && body.getEyePosition().distanceToSqr(center) > 3.4 * 3.4) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            BehaviorHelper.walkTo(body, target, 0.6f, 2);
            return;
        }

        // The economy snapshot taken before depositing lets attribute credit this villager with
        // the difference.
        int[] before = Economy.snapshot(c);
        int moved = body.depositTo(level, c, target);
        Economy.attribute(c, body, before);
        if (moved > 0) {
            body.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, target, SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL, 1.0f, 0.7f);
            body.setMood(Mood.COIN, 40);
            body.addXp(1);
        } else {
            body.setMood(Mood.THINK, 30);
        }
        // обратно к рабочему месту, если оно далеко
        BuildingType work = Economy.workplace(level, c, body);
        if (work != null) {
            Building b = c.nearestBuilding(work, body.blockPosition(), true);
            // The walk back is issued only when the nearest workplace center is 8 or more blocks
            // away.
            if (b != null && !b.center().closerThan(body.blockPosition(), 8)) {
                BehaviorHelper.walkToNow(body, b.center(), 0.6f, 3);
                walkBack = true;
            }
        }
        // Set whether or not anything moved, so each run deposits only once.
        done = true;
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Skipped after a walk back was issued, because erasing here would cancel the walk to the
        // workplace.
        if (!walkBack) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        body.stowHand();
        // инструмент возвращают в руку
        Item tool = body.toolForJob(body.getJob());
        if (tool != null) {
            body.holdTool(tool);
        }
        ColonyState c = ColonyManager.colonyOf(body);
        // Застрял по пути — сундук на время в чёрный список
        if (!done && stuck >= 300 && c != null && target != null) {
            // The bin is blacklisted for 20 × 60 = 1200 ticks, and nearest skips it until then.
            c.blacklist(target, gameTime, 20 * 60);
        }
        target = null;
    }
}
