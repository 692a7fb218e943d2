/*
 * Runs a smith's errand once the colony's armory reports a ready order and the smith has a forge.
 * The smith walks to the forge chest and shows the order's item, then walks it to the ordering
 * villager if that villager is alive within 64 blocks, or else to a storage bin. The start check
 * picks the pickup point and the bin, start claims the ERRAND duty and takes the order, and tick
 * moves the phase field from 0 (to the forge) to 1 (delivering) to 3 (done), which canStillUse
 * reads to end the run. Fields carry this state between calls, and stop clears them.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.Container;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Доставка заказа кузнеца: забрать готовое в кузнице, донести до клиента (если жив) или сдать на склад. */
public final class SmithErrandBehavior extends Behavior<WarVillager> {

    /**
     * Squared 64-block limit on the customer's distance, measured from the smith only at the
     * moment pickup finishes.
     */
    private static final double DELIVER_RANGE_SQR = 64 * 64;
    /** Если в ящике уже столько таких предметов — не пополнять. */
    private static final int STOCK_CAP = 8;

    /**
     * Block above the forge's first "chest" point, or above the forge centre when it has none.
     */
    private BlockPos pickup;
    /**
     * Null when no bin qualifies; a delivery with no customer then finishes without storing
     * anything.
     */
    private BlockPos bin;
    private BlockPos target;
    private Armory.Order order;
    private WarVillager customer;
    /**
     * Only 0, 1 and 3 are assigned; any value of 3 or more ends the behavior through canStillUse.
     */
    private int phase;
    /**
     * Counts ticks spent at the target for the 25-tick chest action, and throttles re-pathing
     * toward a moving customer.
     */
    private int ticks;
    /**
     * Not reset in start, so the 20-tick re-path rhythm carries over between runs.
     */
    private int walkTicks;
    /**
     * Ticks without progress, from BehaviorHelper.stuckTicks; reaching 300 ends the run.
     */
    private int stuck;
    private final Vec3[] lastPos = new Vec3[1];

    public SmithErrandBehavior() {
        // Needs no memories; each run is capped by the vanilla duration range of 400 to 1600
        // ticks, even mid-errand.
        super(Map.of(), 400, 1600);
    }

    /**
     * Shared by the start check and canStillUse, so the smith's own ERRAND duty does not count as
     * being busy.
     */
    private static boolean applies(WarVillager v) {
        return v.getJob() == Job.SMITH && !v.isPanicking() && !v.isRetreating()
                && !BehaviorHelper.busyExcept(v, Duty.Kind.ERRAND);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        if (!applies(v) || !TickSlots.brain(v, 10)) return false;
        ColonyState col = ColonyManager.colonyOf(v);
        // The order itself is taken only in start, so it can be gone by then; start then leaves
        // target null and the run ends at once.
        if (col == null || col.destroyed || Armory.ready(col) <= 0) return false;
        Building forge = WorkAtPointBehavior.pickWorkplace(col, BuildingType.FORGE, v);
        if (forge == null) return false;
        Storage.Bin b = pickBin(level, col, v.blockPosition());
        List<BlockPos> pts = BehaviorHelper.points(level, col, forge, "chest");
        pickup = pts.isEmpty() ? forge.center().above() : pts.get(0).above();
        bin = b == null ? null : b.pos();
        return true;
    }

    /**
     * Skips barrels and accepts bins in warehouses or storehouses, or armory-kind bins anywhere.
     * Warehouse distances are quartered, so a warehouse bin 20 blocks away (400 becomes 100) beats
     * a storehouse bin 12 blocks away (144). On equal scores the earlier bin is kept.
     */
    private static Storage.Bin pickBin(ServerLevel level, ColonyState col, BlockPos from) {
        Storage.Bin best = null;
        double bestD = Double.MAX_VALUE;
        for (Storage.Bin b : Storage.bins(level, col)) {
            if (b.kind() == Storage.Kind.BARREL) continue;
            if (b.owner().type != BuildingType.WAREHOUSE && b.owner().type != BuildingType.STOREHOUSE
                    && b.kind() != Storage.Kind.ARMORY) continue;
            double d = b.pos().distSqr(from);
            if (b.owner().type == BuildingType.WAREHOUSE) d *= 0.25;
            if (d < bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long gameTime) {
        Duty.claim(v, Duty.Kind.ERRAND);
        ColonyState col = ColonyManager.colonyOf(v);
        order = col == null ? null : Armory.takeReady(col);
        customer = null;
        phase = 0;
        ticks = 0;
        stuck = 0;
        lastPos[0] = v.position();
        // With no order the target stays null, so canStillUse fails on the first check.
        target = order == null ? null : pickup; // сначала забрать припас
        if (target != null) BehaviorHelper.walkToNow(v, target, 0.55f, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long gameTime) {
        return applies(v) && target != null && order != null && stuck < 300 && phase < 3;
    }

    private WarVillager findCustomer(ServerLevel level, WarVillager v) {
        if (level.getEntity(order.who()) instanceof WarVillager w && w.isAlive()
                && w.distanceToSqr(v) <= DELIVER_RANGE_SQR) return w;
        return null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long gameTime) {
        ColonyState col = ColonyManager.colonyOf(v);
        if (col == null) { phase = 3; return; }

        // Фаза 1 — несём заказ живому клиенту.
        if (phase == 1 && customer != null) {
            if (!customer.isAlive()) {
                // Клиент погиб — несём заказ на склад.
                customer = null;
                // With no bin the smith heads back to the pickup point, and the phase-1 chest
                // branch finishes there without storing.
                target = bin != null ? bin.above() : pickup;
                ticks = 0; stuck = 0;
                BehaviorHelper.walkToNow(v, target, 0.55f, 1);
                return;
            }
            // A squared distance of 6 is about 2.45 blocks; the walk target is re-issued every 20
            // ticks because the customer moves.
            if (v.distanceToSqr(customer) > 6.0) {
                stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
                if ((ticks++ % 20) == 0) BehaviorHelper.walkTo(v, customer.blockPosition(), 0.6f, 1);
                return;
            }
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            v.getLookControl().setLookAt(customer, 30f, 30f);
            customer.getLookControl().setLookAt(v, 30f, 30f);
            v.swingAndSound(level, SoundEvents.ITEM_PICKUP, 1f);
            customer.applyGear(col);
            customer.setMood(Mood.STRONG, 60);
            v.setMood(Mood.YES, 40);
            v.addXp(2);
            ColonyManager.get().taunt(level, col, "smith_order", v, 400);
            ColonyManager.markDirty(level);
            phase = 3;
            return;
        }

        // Фаза 0 — к кузнице за заказом; 1 — к складу.
        if (v.position().distanceToSqr(Vec3.atCenterOf(target)) <= 5.0) {
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            v.getLookControl().setLookAt(Vec3.atCenterOf(target));
            // Counts time at the target: the chest-open sound plays on tick 1, and the action
            // completes on tick 25.
            ticks++;
            if (phase == 0) {
                if (ticks == 1) v.swingAndSound(level, SoundEvents.CHEST_OPEN, 0.9f);
                if (ticks >= 25) {
                    v.swingAndSound(level, SoundEvents.CHEST_CLOSE, 0.9f);
                    v.holdDisplay(new ItemStack(order.item()), gameTime + 2400);
                    v.setMood(Mood.GEAR, 40);
                    ColonyManager.get().taunt(level, col, "smith_errand", v, 600);
                    // The customer is looked up only once pickup is done, using the UUID stored in
                    // the order.
                    customer = findCustomer(level, v);
                    phase = 1;
                    ticks = 0;
                    stuck = 0;
                    if (customer != null) {
                        target = customer.blockPosition();
                        BehaviorHelper.walkToNow(v, target, 0.6f, 1);
                    } else if (bin != null) {
                        target = bin.above();
                        BehaviorHelper.walkToNow(v, target, 0.55f, 1);
                    } else {
                        // The order was already removed from the armory in start, so with neither
                        // a customer nor a bin the errand just ends.
                        phase = 3;
                    }
                }
            } else if (phase == 1) {
                if (ticks == 1) v.swingAndSound(level, SoundEvents.CHEST_OPEN, 1f);
                if (ticks >= 25) {
                    if (bin != null
                            && level.getBlockEntity(bin) instanceof Container c) {
                        // Adds up matching items across every slot. With 7 present one more is
                        // inserted; with 8 nothing is added, but the item is still counted as
                        // forged.
                        int have = 0;
                        for (int i = 0; i < c.getContainerSize(); i++) {
                            ItemStack s = c.getItem(i);
                            if (s.is(order.item())) have += s.getCount();
                        }
                        if (have < STOCK_CAP) {
                            Storage.insertForeign(level, col, new ItemStack(order.item()), bin);
                        }
                    }
                    col.stat("forged", 1);
                    v.swingAndSound(level, SoundEvents.CHEST_CLOSE, 1f);
                    v.holdTool(Items.IRON_INGOT);
                    v.setMood(Mood.YES, 40);
                    v.addXp(2);
                    ColonyManager.markDirty(level);
                    phase = 3;
                }
            }
        } else {
            // Still walking: progress is tracked for the stuck limit, and the path is refreshed
            // every 20 ticks.
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            if ((walkTicks++ % 20) == 0) BehaviorHelper.walkTo(v, target, 0.55f, 1);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long gameTime) {
        // Gives the ERRAND duty back, then puts the iron ingot back in the smith's hand unless it
        // is already held.
        Duty.release(v, Duty.Kind.ERRAND);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (!v.getMainHandItem().is(Items.IRON_INGOT)) v.holdTool(Items.IRON_INGOT);
        target = null;
        order = null;
        customer = null;
    }
}
