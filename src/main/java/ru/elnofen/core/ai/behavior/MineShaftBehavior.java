/*
 * Runs a miner's shift at the colony mine. On each working call it picks a nearby rock or marked
 * ore block around the work spot and fills a speed-scaled timer until that block's cost is
 * reached, then credits stone, iron or a gem to the colony. Plain rock that is dug out leaves one
 * pending pit, which refills after a delay. Mined ore is swapped for stone and recorded in the
 * colony runtime's vein map, which the static regrowVeins later restores to ore. From mine level
 * 2, separate iron and lucky-find timers also run, and the find timer is stored on the villager
 * between shifts; a miner stuck long enough moves to the mine entrance for the rest of that run.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LevelEvent;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Palette;

public final class MineShaftBehavior extends WorkAtPointBehavior {

    /**
     * Delay before a dug-out pit refills, and the regrow time returned for any block that is not
     * ore.
     */
    private static final int REGROW_TICKS = 200;
    /**
     * Key under which gemTimer is saved on the villager, so find progress carries over from one
     * shift to the next.
     */
    private static final String PROGRESS_KEY = "mine_gem";

    /**
     * Block currently being mined, or null while none is chosen. It is cleared after each break
     * and re-picked every 200 timer ticks.
     */
    private BlockPos rock;
    /**
     * Counts working calls on the current rock and is used only to swing and play the hit sound on
     * every fifth call.
     */
    private int progress;
    /**
     * Last crack stage sent for rock, or -1 when none is shown, so the overlay is only resent when
     * the stage changes.
     */
    private int crackShown = -1;

    // Накопители добычи: камень, железо и случайные находки
    private float stoneTimer;
    /**
     * Reaching 200 yields one iron; the remainder carries over.
     */
    private float ironTimer;
    /**
     * Can drop below zero after a find because of the random scatter, which delays the next one.
     */
    private float gemTimer;

    /** Шахтёр застрял и перешёл работать ко входу рудника */
    private boolean entrance;
    /**
     * Only one pending pit exists at a time; digging a new one first fills the old one.
     */
    private BlockPos dug;
    private BlockState dugState;
    private long dugUntil;

    /**
     * Colony-specific building blocks that also count as minable rock; null when the villager has
     * no colony.
     */
    private Palette palette;

    /** Подряд циклов без породы рядом; после трёх работа заканчивается */
    private int emptyCycles;

    public MineShaftBehavior() {
        super(Job.MINER, BuildingType.MINE, "work", 1, 400, 2400);
    }

    @Override
    protected boolean extraConditions(ServerLevel level, WarVillager villager, ColonyState state) {
        return Economy.workplace(level, state, villager) == BuildingType.MINE;
    }

    @Override
    protected void start(ServerLevel level, WarVillager villager, long gameTime) {
        super.start(level, villager, gameTime);
        rock = null;
        progress = 0;
        stoneTimer = ironTimer = 0;
        gemTimer = villager.progress(PROGRESS_KEY); // накопленное между сменами сохраняется
        entrance = false;
        emptyCycles = 0;
        ColonyState colony = ColonyManager.colonyOf(villager);
        // The building level is raised to at least 1 for the palette lookup.
        palette = colony == null ? null : Palette.of(colony.villagerType, Math.max(1, building.level));
    }

    /**
     * Если шахтёр долго не может дойти до точки работы, он переходит ко
     * входу рудника и копает там.
     */
    private void toEntrance(ServerLevel level, WarVillager villager) {
        // The switch happens at most once per run, because only start resets the entrance flag,
        // and only after stuck reaches 200.
        if (entrance || stuck < 200) return;
        ColonyState colony = ColonyManager.colonyOf(villager);
        if (colony == null) return;
        entrance = true;
        stuck = 0;
        spot = entranceSpot(level, colony);
        rock = null;
        // Drops the stale can't-reach timestamp so the walk to the new spot is not judged by the
        // old failure.
        villager.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        BehaviorHelper.walkToNow(villager, spot, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager villager, long gameTime) {
        // Checked here as well as in tick, so the move to the entrance happens before the base
        // class decides whether the run goes on.
        toEntrance(level, villager);
        return super.canStillUse(level, villager, gameTime);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager villager, long gameTime) {
        toEntrance(level, villager);
        super.tick(level, villager, gameTime);
    }

    /**
     * Дверь рудника (или место рядом с ней); без двери — место у сундука,
     * дальнее от центра здания; без сундука — над центром здания.
     */
    private BlockPos entranceSpot(ServerLevel level, ColonyState colony) {
        // Only the first door and the first chest are considered.
        List<BlockPos> doors = BehaviorHelper.points(level, colony, building, "door");
        if (!doors.isEmpty()) {
            BlockPos door = doors.get(0);
            if (ColonyManager.standable(level, door)) return door;
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = door.relative(dir);
                if (ColonyManager.standable(level, side)) return side;
            }
            // If neither the door nor any horizontal neighbour is standable, the door itself is
            // still returned.
            return door;
        }
        List<BlockPos> chests = BehaviorHelper.points(level, colony, building, "chest");
        if (chests.isEmpty()) return building.center().above();
        BlockPos chest = chests.get(0);
        BlockPos center = building.center();
        BlockPos best = chest;
        // Starting at -1 lets any standable side replace the chest itself. With sides at squared
        // distance 5 and 13 from the center, the one at 13 is chosen; with none standable, the
        // chest is returned.
        double bestDist = -1;
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos side = chest.relative(dir);
            if (ColonyManager.standable(level, side)) {
                double dist = side.distSqr(center);
                if (dist > bestDist) {
                    bestDist = dist;
                    best = side;
                }
            }
        }
        return best;
    }

    private boolean isRock(BlockState state) {
        if (state.is(BlockTags.BASE_STONE_OVERWORLD)
                || state.is(BlockTags.STONE_ORE_REPLACEABLES)
                || state.is(BlockTags.DEEPSLATE_ORE_REPLACEABLES)
                || state.is(Blocks.COBBLESTONE) || state.is(Blocks.STONE_BRICKS)
                || state.is(Blocks.MOSSY_STONE_BRICKS) || state.is(Blocks.COBBLED_DEEPSLATE)) {
            return true;
        }
        // Блоки палитры колонии тоже добываются как камень
        if (palette != null && (state.is(palette.wall) || state.is(palette.foundation)
                || state.is(palette.accent))) {
            return true;
        }
        return isVein(state);
    }

    /** Блоки руды, которые считаются жилой. */
    public static boolean isVein(BlockState state) {
        return state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)
                || state.is(Blocks.COAL_ORE) || state.is(Blocks.DEEPSLATE_COAL_ORE)
                || state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE)
                || state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE)
                || state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE);
    }

    /** Ценная добыча из жилы; null для прочих блоков. */
    public static Item veinItem(BlockState state) {
        if (state.is(Blocks.GOLD_ORE) || state.is(Blocks.DEEPSLATE_GOLD_ORE)) return Items.RAW_GOLD;
        if (state.is(Blocks.EMERALD_ORE) || state.is(Blocks.DEEPSLATE_EMERALD_ORE)) return Items.EMERALD;
        if (state.is(Blocks.DIAMOND_ORE) || state.is(Blocks.DEEPSLATE_DIAMOND_ORE)) return Items.DIAMOND;
        return null;
    }

    /** Во сколько раз дольше добывается блок: ценная жила копается дольше. */
    private static float veinCost(BlockState state) {
        // A diamond block needs 40 × 3 = 120 accumulated speed against 40 for plain rock, and coal
        // or iron needs 60.
        Item item = veinItem(state);
        if (item == Items.DIAMOND) return 3.0F;
        if (item == Items.EMERALD) return 2.5F;
        if (item == Items.RAW_GOLD) return 2.0F;
        if (isVein(state)) return 1.5F;
        return 1.0F;
    }

    /** Через сколько тиков жила отрастает. */
    private static long veinRegrow(BlockState state) {
        // Only ore reaches this from mineVein, so the REGROW_TICKS fallback matters only for
        // non-ore callers.
        Item item = veinItem(state);
        if (item == Items.DIAMOND) return 4800;
        if (item == Items.EMERALD) return 2400;
        if (item == Items.RAW_GOLD) return 1600;
        if (isVein(state)) return 400;
        return REGROW_TICKS;
    }

    private static boolean veinReady(ColonyRuntime rt, BlockPos pos, long now) {
        ColonyRuntime.Vein vein = rt.veins.get(pos);
        // A position with no record, or one whose regrow time has passed, may be mined again. This
        // also covers ore left in place when it was not taken out.
        return vein == null || vein.until() <= now;
    }

    /** Ближайшая отмеченная жила (ценные в приоритете), иначе ближайшая порода вокруг точки. */
    private BlockPos findRock(ServerLevel level, ColonyState colony) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        long now = level.getGameTime();
        // Отмеченные в здании точки руды важнее обычной породы
        BlockPos mark = BehaviorHelper.points(level, colony, building, "ore").stream()
                .filter(p -> p.closerThan(spot, 4.5) && isVein(level.getBlockState(p))
                        && veinReady(rt, p, now))
                .min(java.util.Comparator.comparingDouble(
                        p -> p.distSqr(spot) - (veinItem(level.getBlockState(p)) != null ? 6.0 : 0.0)))
                .orElse(null);
        if (mark != null) return mark;
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Scans a box of 5 × 4 × 5 = 100 positions, from one below the spot to two above it.
        for (int dx = -2; dx <= 2; dx++) {
            for (int dy = -1; dy <= 2; dy++) {
                for (int dz = -2; dz <= 2; dz++) {
                    BlockPos pos = spot.offset(dx, dy, dz);
                    // The block under the work spot is never chosen, so the miner keeps its
                    // footing.
                    if (pos.equals(spot.below())) continue;
                    if (!isRock(level.getBlockState(pos))) continue;
                    if (!veinReady(rt, pos, now)) continue;
                    // Вне входа блоки выше точки работы чуть менее предпочтительны
                    double dist = pos.distSqr(spot) + (entrance ? 0.0 : (pos.getY() > spot.getY() ? 1 : 0));
                    // dist > 0 excludes the spot itself, and strict < keeps the first of equal
                    // candidates. Outside the entrance, a block directly above scores 1 + 1 = 2
                    // and loses to a side block scoring 1.
                    if (dist < bestDist && dist > 0) {
                        bestDist = dist;
                        best = pos;
                    }
                }
            }
        }
        return best;
    }

    @Override
    protected void working(ServerLevel level, WarVillager villager, ColonyState colony) {
        // Re-picks the target when there is none or every 200 timer ticks. The old crack overlay
        // is cleared first so it does not linger, and progress restarts.
        if (rock == null || timer % 200 == 0) {
            if (rock != null) {
                level.destroyBlockProgress(villager.getId(), rock, -1);
                crackShown = -1;
            }
            rock = findRock(level, colony);
            progress = 0;
        }
        // Fills the pending pit once dugUntil has passed; this is checked on every call.
        regrow(level, false);
        // У входа работа идёт вдвое медленнее
        float speed = Economy.minerYieldMultiplier(colony) * (entrance ? 0.5F : 1.0F)
                // Опыт шахтёра ускоряет добычу
                * LifePerk.workRate(villager) * (1 + 0.05F * (villager.getLevel() - 1))
                * Math.max(0.25F, building.efficiency())
                * tierBonus(villager.getMainHandItem());

        // Speed is a product of factors: for example, villager level 3 gives 1 + 0.05 × 2 = 1.1,
        // building efficiency is floored at 0.25, and the entrance halves the total.
        BlockState rockState = rock == null ? null : level.getBlockState(rock);
        float cost = rockState == null ? 1.0F : veinCost(rockState);
        // With no rock the cost is 1, so the timer still fills against 40 and an empty cycle is
        // counted each time it does.
        float needed = 40.0F * cost;

        if (rock != null) {
            villager.getLookControl().setLookAt(Vec3.atCenterOf(rock));
            progress++;
            if (progress % 5 == 0) {
                villager.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, rock, rockState.getSoundType().getHitSound(),
                        SoundSource.BLOCKS, 0.6F, 0.8F);
            }
            // Maps the timer to a crack stage clamped to 0–8; for example, 20 of 40 gives 4.5,
            // which becomes stage 4.
            int crack = Math.min(8, Math.max(0, (int) (stoneTimer / needed * 9.0F)));
            if (crack != crackShown) {
                crackShown = crack;
                level.destroyBlockProgress(villager.getId(), rock, crack);
            }
            villager.workMood(Mood.PICK);
        }

        // Accumulates even without a target, which is how empty cycles are detected.
        stoneTimer += speed;
        if (stoneTimer >= needed) {
            // Subtracting instead of resetting keeps the surplus; 41.5 against 40 leaves 1.5
            // toward the next block.
            stoneTimer -= needed;
            if (rock != null) {
                emptyCycles = 0;
                villager.addXp(1);
                // Shows break particles for the block's state and clears the crack overlay.
                level.levelEvent(LevelEvent.PARTICLES_DESTROY_BLOCK, rock, Block.getId(rockState));
                level.destroyBlockProgress(villager.getId(), rock, -1);
                crackShown = -1;
                if (isVein(rockState)) {
                    // Жила даёт добычу сразу и отрастает позже
                    mineVein(level, villager, colony, rock, rockState);
                } else {
                    Economy.credit(colony, Resource.STONE, LifePerk.thriftyYield(villager, 1), "mine");
                    // Блок под точкой работы и под ногами не ломаем
                    if (Balance.mobGriefing() && !rock.equals(spot.below()) && !rock.equals(villager.blockPosition().below())
                            // Неломаемые блоки не трогаем
                            && !Vertical.unbreakable(level, rock, rockState)) {
                        // Прежняя яма затягивается сразу, новая — через REGROW_TICKS
                        regrow(level, true);
                        // Stored as an immutable copy so the pending pit keeps a fixed position.
                        dug = rock.immutable();
                        dugState = rockState;
                        dugUntil = level.getGameTime() + REGROW_TICKS;
                        level.removeBlock(rock, false);
                    }
                }
                // Forces a fresh target on the next call.
                rock = null;
            } else {
                // Породы рядом нет
                villager.setMood(Mood.QUESTION, 30);
                // Counts consecutive cycles without a target. A successful break resets it to 0,
                // and the third empty cycle in a row ends the shift.
                if (++emptyCycles >= 3) {
                    done = true;
                    ColonyManager.get().taunt(level, colony, "vein_dry", villager, 6000);
                }
            }
            // Saved after every completed cycle, including empty ones.
            ColonyManager.markDirty(level);
        }

        // Iron and finds only accrue from mine level 2.
        if (building.level >= 2) {
            ironTimer += speed * Economy.ironYieldMultiplier(colony);
            // With speed 1 and an iron multiplier of 1, one iron comes every 200 calls.
            if (ironTimer >= 200) {
                ironTimer -= 200;
                Economy.credit(colony, Resource.IRON, LifePerk.thriftyYield(villager, 1), "mine");
                villager.addXp(1);
                villager.setMood(Mood.COIN, 30);
                ColonyManager.markDirty(level);
            }
            // Находки копятся, даже когда копать нечего
            gemTimer += speed;
            // A find needs 1200 accumulated speed at level 3 and above, and 1800 at level 2.
            float gemNeed = building.level >= 3 ? 1200 : 1800;
            if (gemTimer >= gemNeed) {
                // Разброс, чтобы находки не шли равномерно
                gemTimer -= gemNeed * (0.8F + villager.getRandom().nextFloat() * 0.4F);
                luckyStrike(level, villager, colony);
            }
            // Saved every 100 timer ticks, and again in stop, so little progress is lost if the
            // run ends.
            if (timer % 100 == 0) villager.setProgress(PROGRESS_KEY, gemTimer);
        }
    }

    /**
     * Добывает жилу: при разрешённом гриферстве руда сменяется камнем, а
     * жила записывается и позже отрастает.
     */
    private void mineVein(ServerLevel level, WarVillager villager, ColonyState colony,
                          BlockPos pos, BlockState state) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Item item = veinItem(state);
        long now = level.getGameTime();
        // Блок под точкой работы и под ногами не заменяем
        boolean takeOut = Balance.mobGriefing() && !pos.equals(spot.below()) && !pos.equals(villager.blockPosition().below());
        if (takeOut) {
            // Below y 0 the replacement is deepslate; otherwise it is stone.
            ColonyManager.placeBlockQuiet(level, pos, (pos.getY() < 0 ? Blocks.DEEPSLATE : Blocks.STONE).defaultBlockState());
        }
        // Recorded even when the ore stays in place, so veinReady keeps it off-limits until the
        // regrow time. The removed flag tells regrowVeins whether to put ore back.
        rt.veins.put(pos.immutable(), new ColonyRuntime.Vein(state, now + veinRegrow(state), takeOut));
        // Coal credits two stone, and iron ore credits one iron.
        if (item == null) {
            // Железная руда даёт железо, прочие руды идут как камень
            if (state.is(Blocks.IRON_ORE) || state.is(Blocks.DEEPSLATE_IRON_ORE)) {
                Economy.credit(colony, Resource.IRON, LifePerk.thriftyYield(villager, 1), "mine");
                villager.setMood(Mood.COIN, 30);
            } else {
                Economy.credit(colony, Resource.STONE, LifePerk.thriftyYield(villager, 2), "mine");
            }
            return;
        }
        // Gold, emerald or diamond ore yields one item through give.
        give(level, villager, colony, new ItemStack(item, 1), item == Items.DIAMOND);
    }

    /** Случайная находка: золото, изумруды или, с третьего уровня рудника, алмазы. */
    private void luckyStrike(ServerLevel level, WarVillager villager, ColonyState colony) {
        RandomSource random = villager.getRandom();
        // A roll of 0–27 gives raw gold (28 in 40) and 28–38 gives two emeralds. A roll of 39
        // gives four diamonds only at level 3 and above; otherwise it also gives emeralds, 12 in
        // 40.
        int roll = random.nextInt(40);
        boolean deep = building.level >= 3;
        ItemStack stack;
        if (roll < 28) stack = new ItemStack(Items.RAW_GOLD, 1);
        else if (roll < 39 || !deep) stack = new ItemStack(Items.EMERALD, 2);
        else stack = new ItemStack(Items.DIAMOND, 4);
        give(level, villager, colony, stack, stack.is(Items.DIAMOND));
    }

    /** Кладёт находку в инвентарь шахтёра, остаток роняет рядом. */
    private void give(ServerLevel level, WarVillager villager, ColonyState colony,
                      ItemStack stack, boolean diamond) {
        // Adds a copy to the inventory and drops any leftover at the villager.
        ItemStack left = villager.getInventory().addItem(stack.copy());
        if (!left.isEmpty()) villager.spawnAtLocation(level, left);
        // Stats count items, so four diamonds add 4 to both gems and diamonds.
        colony.stat("gems", stack.getCount());
        if (diamond) colony.stat("diamonds", stack.getCount());
        villager.addXp(diamond ? 5 : 3);
        villager.setMood(Mood.STAR, 60);
        villager.swing(InteractionHand.OFF_HAND);
        level.playSound(null, villager.blockPosition(),
                SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.NEUTRAL, 1.0F,
                diamond ? 1.4F : 1.2F);
        if (diamond) {
            level.playSound(null, villager.blockPosition(),
                    SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.6F, 1.5F);
        }
        ColonyManager.get().taunt(level, colony, diamond ? "gems" : "gem", villager, 100);
        ColonyManager.markDirty(level);
    }

    /** Возвращает руду на место отросших жил. */
    public static void regrowVeins(ServerLevel level, ColonyRuntime rt, long now) {
        // Called with the runtime's vein map and the current game time; it only handles entries
        // whose time has come.
        if (rt.veins.isEmpty()) return;
        Iterator<Map.Entry<BlockPos, ColonyRuntime.Vein>> it = rt.veins.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<BlockPos, ColonyRuntime.Vein> entry = it.next();
            ColonyRuntime.Vein vein = entry.getValue();
            if (vein.until() > now) continue;
            BlockPos pos = entry.getKey();
            if (!vein.removed()) { it.remove(); continue; } // Блок не убирался — просто забыть
            // Entries in unloaded chunks stay and are retried on a later call.
            if (!ColonyManager.isLoaded(level, pos)) continue;
            BlockState cur = level.getBlockState(pos);
            // Руду ставим только в пустое место или в природный камень
            if (cur.isAir() || cur.canBeReplaced() || cur.is(BlockTags.BASE_STONE_OVERWORLD)
                    || cur.is(Blocks.COBBLESTONE) || cur.is(Blocks.COBBLED_DEEPSLATE)) {
                ColonyManager.placeBlockQuiet(level, pos, vein.state());
            }
            // The entry is removed whether or not ore was placed, so a spot built over is not
            // retried.
            it.remove();
        }
    }

    /** Яму затягивает тем блоком, что из неё выкопан. */
    private void regrow(ServerLevel level, boolean force) {
        // force skips the time check. It is used when a new pit replaces this one and when the
        // shift stops.
        if (dug == null || (!force && level.getGameTime() < dugUntil)) return;
        // An unloaded pit stays pending and is retried later.
        if (!ColonyManager.isLoaded(level, dug)) return;
        BlockState state = level.getBlockState(dug);
        // Filled only if the pit is empty or replaceable; anything placed there since is kept and
        // the pit is forgotten.
        if (state.isAir() || state.canBeReplaced()) {
            ColonyManager.placeBlock(level, dug, dugState);
        }
        dug = null;
        dugState = null;
    }

    @Override
    protected void work(ServerLevel level, WarVillager villager, ColonyState colony) {
    }

    @Override
    protected void stop(ServerLevel level, WarVillager villager, long gameTime) {
        super.stop(level, villager, gameTime);
        villager.setProgress(PROGRESS_KEY, gemTimer);
        // Без шахтёра яма затягивается сразу
        regrow(level, true);
        // Clears the crack overlay so no cracked texture stays on the abandoned target.
        if (rock != null) {
            level.destroyBlockProgress(villager.getId(), rock, -1);
            crackShown = -1;
            rock = null;
        }
    }

    /**
     * Множитель скорости от инструмента: кирка ускоряет добычу по её
     * скорости на камне, без кирки — штраф.
     */
    private static float tierBonus(ItemStack stack) {
        // Without a pickaxe, mining runs at 0.75 speed.
        if (!stack.is(ItemTags.PICKAXES)) return 0.75F;
        // Destroy speed 4 gives 0.8 + 0.2 = 1.0. Speeds below 2 count as 2, giving 0.9, and the
        // cap of 1.25 is reached at speed 9.
        float speed = Math.max(2.0F, stack.getDestroySpeed(Blocks.STONE.defaultBlockState()));
        return Math.min(1.25F, 0.8F + speed * 0.05F);
    }
}
