/*
 * Runs a quarry miner's work shift. Each working tick it targets the nearest stone-like block near
 * the work spot and builds dig progress toward a tick count. That count starts from the block's
 * dig time and is scaled by the colony bonus, quarry efficiency and the villager's work rate. When
 * the count is reached, the block may be removed and one loot item stack is handed out. Only one
 * removed block is remembered at a time; it is put back after 200 ticks, when the next block is
 * removed, or when the behavior stops. A gem timer saved on the villager carries diamond progress
 * across shifts.
 */
package ru.elnofen.core.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.WarVillager;

/** Miner digging at the quarry - with restored holes and the quarry's jackpots. */
public final class MineBehavior extends WorkAtPointBehavior {

    /** key of the saved gem accumulation progress */
    private static final String GEM_TIMER = "quarry_gem";
    /**
     * Dig ticks to accumulate for one diamond; each finished block adds its own needed tick count.
     */
    private static final float GEM_PERIOD = 2400f;

    private BlockPos rock;
    private int progress;
    /**
     * Working copy of the saved gem progress, written back to the villager after every finished
     * block and on stop.
     */
    private float gemTimer;

    /** the last block the miner dug - put back later */
    private BlockPos dug;
    private BlockState dugState;
    /**
     * Game time after which the remembered block may be restored: 200 ticks after it was removed.
     */
    private long dugUntil;

    public MineBehavior() {
        super(Job.MINER, BuildingType.QUARRY, "work", 1, 400, 2400);
    }

    /** skip when the villager's workplace is the mine */
    @Override
    protected boolean extraConditions(ServerLevel level, WarVillager villager, ColonyState colony) {
        return Economy.workplace(level, colony, villager) != BuildingType.MINE;
    }

    @Override
    protected void start(ServerLevel level, WarVillager villager, long now) {
        super.start(level, villager, now);
        rock = null;
        progress = 0;
        // Reloads saved gem progress so diamond accumulation survives the behavior stopping and
        // restarting.
        gemTimer = villager.progress(GEM_TIMER);
    }

    /** Restores the dug block once its time is up, or at once when forced. */
    private void regrow(ServerLevel level, boolean force) {
        // Returns when nothing is remembered, or when the restore is not forced and its time has
        // not yet come.
        if (dug == null || !(force || level.getGameTime() >= dugUntil)) {
            return;
        }
        // In an unloaded chunk the block stays remembered, so a later call can retry the restore.
        if (ColonyManager.isLoaded(level, dug)) {
            BlockState state = level.getBlockState(dug);
            if (state.isAir() || state.canBeReplaced()) {
                ColonyManager.placeBlock(level, dug, dugState);
            }
            // otherwise something solid took the spot - leave it alone
            dug = null;
            dugState = null;
        }
    }

    /**
     * Scans a 5x4x5 box around the spot (x and z from -2 to 2, y from -1 to 2), 100 positions, and
     * keeps the closest stone-like block. The strict comparison keeps the first one found on ties.
     * The spot itself is skipped by d > 0. Returns null when nothing matches.
     */
    private BlockPos findRock(ServerLevel level, ColonyState colony, WarVillager villager) {
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos p = spot.offset(dx, dy, dz);
                    // never dig the supporting floor or our own feet
                    if (p.equals(spot.below()) || p.equals(villager.blockPosition().below())) {
                        continue;
                    }
                    BlockState state = level.getBlockState(p);
                    if (state.is(BlockTags.BASE_STONE_OVERWORLD) || state.is(Blocks.COBBLESTONE)
                            || state.is(Blocks.COBBLED_DEEPSLATE) || state.is(BlockTags.STONE_ORE_REPLACEABLES)) {
                        double d = p.distSqr(spot);
                        if (d < bestDist && d > 0) {
                            bestDist = d;
                            best = p;
                        }
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected void working(ServerLevel level, WarVillager villager, ColonyState colony) {
        regrow(level, false);

        // The target is searched again every 200 timer ticks even mid-dig, which resets the
        // progress made so far.
        if (rock == null || timer % 200 == 0) {
            rock = findRock(level, colony, villager);
            progress = 0;
        }
        if (rock == null) {
            return;
        }
        villager.getLookControl().setLookAt(Vec3.atCenterOf(rock));
        progress++;
        BlockState state = level.getBlockState(rock);
        // Worked example: 50 dig ticks become 70; a yield multiplier of 1.25 gives 56; efficiency
        // 0.5 gives 112; work rate 1 keeps 112. Efficiency is floored at 0.25, so it can at most
        // quadruple the count.
        int needed = Math.round(Hazards.digTicks(level, villager, rock, state) * 1.4f);
        // the colony's miner yield bonus speeds up digging
        needed = Math.max(10, Math.round(needed / Economy.minerYieldMultiplier(colony)));
        // a less efficient quarry works slower
        needed = Math.max(10, Math.round(needed / Math.max(0.25f, building.efficiency())));
        // the villager's own work rate
        needed = Math.max(8, Math.round(needed / ru.elnofen.core.entity.LifePerk.workRate(villager)));
        // Swing, sound and hit effect play on every fifth tick rather than every tick.
        if (progress % 5 == 0) {
            villager.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, rock, state.getSoundType().getHitSound(), SoundSource.BLOCKS, 0.7f, 0.9f);
            ru.elnofen.core.ai.behavior.util.WorkFx.hit(level, villager, rock, state);
        }
        ru.elnofen.core.ai.behavior.util.WorkFx.crack(level, villager, rock, progress, needed);
        villager.workMood(ru.elnofen.core.entity.Mood.PICK);
        if (progress >= needed) {
            // Clears the crack overlay. Level event 2001 is the vanilla block-break effect.
            level.destroyBlockProgress(villager.getId(), rock, -1);
            level.levelEvent(2001, rock, Block.getId(state));
            // The block is only removed when mob griefing is on, it is not already air and it is
            // breakable. Loot below is given either way.
            if (Balance.mobGriefing() && !level.isEmptyBlock(rock) && !Vertical.unbreakable(level, rock, state)) {
                // restore the previous hole first, then remember this one for restoration
                regrow(level, true);
                dug = rock.immutable();
                dugState = state;
                dugUntil = level.getGameTime() + 200L;
                level.removeBlock(rock, false);
            }

            ItemStack loot;
            // Harder or slower digs add more to the gem timer, and the value is saved at once.
            gemTimer += needed;
            villager.setProgress(GEM_TIMER, gemTimer);
            // Jackpots: at level 3 a diamond once the gem timer is full and the quarry has a gem
            // point; with deep mining sometimes netherite scrap. Both are announced.
            boolean gem = building.level >= 3 && gemTimer >= GEM_PERIOD
                    && !BehaviorHelper.points(level, colony, building, "gem").isEmpty();
            if (gem) {
                // Subtracts between 0.8 and 1.2 of the period (1920 to 2880). Any remainder
                // carries over and may go negative.
                gemTimer -= GEM_PERIOD * (0.8f + 0.4f * villager.getRandom().nextFloat());
                loot = new ItemStack(Items.DIAMOND, 1);
                villager.setMood(ru.elnofen.core.entity.Mood.STAR, 60);
                villager.addXp(3);
                level.playSound(null, villager.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 1.2f);
                ColonyManager.get().taunt(level, colony, "gems", villager, 200L);
                colony.stat("gems", 1);
            } else if (building.level >= 3 && colony.active(ru.elnofen.core.colony.Research.DEEP_MINING)
                    && villager.getRandom().nextInt(Economy.quarryIronChance(colony) * 5) == 0) {
                loot = new ItemStack(Items.NETHERITE_SCRAP, 1);
                villager.setMood(ru.elnofen.core.entity.Mood.STAR, 60);
                villager.addXp(4);
                level.playSound(null, villager.blockPosition(), SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1f, 0.7f);
                colony.stat("netherite", 1);
            } else if (building.level >= 2 && villager.getRandom().nextInt(Economy.quarryIronChance(colony)) == 0) {
                loot = new ItemStack(Items.RAW_IRON, 1);
            } else {
                // Level 3 quarries yield two cobblestone, lower levels one.
                loot = new ItemStack(Items.COBBLESTONE, 1 + (building.level >= 3 ? 1 : 0));
            }
            ItemStack left = villager.getInventory().addItem(loot);
            // Whatever does not fit in the inventory is dropped at the villager.
            if (!left.isEmpty()) {
                villager.spawnAtLocation(level, left);
            }
            villager.addXp(1);
            progress = 0;
            // Clearing the target makes the next tick search for a new block.
            rock = null;
        }
    }

    /**
     * All per-tick logic lives in working, so this hook does nothing.
     */
    @Override
    protected void work(ServerLevel level, WarVillager villager, ColonyState colony) {
    }

    @Override
    protected void stop(ServerLevel level, WarVillager villager, long now) {
        super.stop(level, villager, now);
        // Persists gem progress that was gained since the last finished block.
        villager.setProgress(GEM_TIMER, gemTimer);
        // put the dug block back when leaving
        regrow(level, true);
        // Removes the crack overlay left on an unfinished block.
        if (rock != null) {
            level.destroyBlockProgress(villager.getId(), rock, -1);
        }
    }
}
