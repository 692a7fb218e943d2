package ru.elnofen.core.ai.goal;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Difficulty;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.IronBarsBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.HordeTier;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.forge.Config;

/**
 * Моб ломает блок, который мешает ему пройти к цели.
 *
 * <p>В орде колонии копать одновременно может только один моб (токен подкопа). Какие блоки можно
 * ломать, решает уровень {@link HordeTier.Break}, а здания колонии (кроме колец) не трогаются
 * (см. {@link #breakable}).
 */
public final class HordeBreakGoal extends Goal {
    /** Квадрат дальности до цели, при которой моб вне орды ещё ломает блоки. */
    private static final double FREE_RANGE2 = 1024.0;

    /** Уровень сноса для моба вне орды колонии; null - моб ломает только в составе орды. */
    private final HordeTier.Break freeLevel;

    private final Mob mob;
    private BlockPos block;
    /**
     * blocked counts consecutive canUse checks with little movement, stuck counts ticks spent out
     * of reach of the block, and repath counts ticks until the next moveTo. cooldown counts
     * skipped canUse calls.
     */
    private int progress, ticksNeeded, blocked, cooldown, stuck, repath;
    private boolean holdsToken;
    /**
     * This is an anchor, not the previous position. It moves only once the mob has gone 1.5 blocks
     * from it, so slow creeping still counts as stuck.
     */
    private Vec3 lastPos = Vec3.ZERO;

    /** Орда колонии. */
    public HordeBreakGoal(Mob mob) {
        this(mob, null);
    }

    /**
     * {@code freeLevel != null}: моб ломает блоки сам по себе, без токена колонии. Потолок ломаемого
     * материала - больший из переданного уровня и уровня рейда данжа ({@link DungeonRaids#breakLevel}).
     */
    public HordeBreakGoal(Mob mob, HordeTier.Break freeLevel) {
        this.mob = mob;
        // The colony constructor passes null, so raise returns the dungeon level. If that level is
        // non-null, this mob takes the free path without a token.
        this.freeLevel = raise(freeLevel, DungeonRaids.breakLevel(mob));
        setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
    }

    private static HordeTier.Break raise(HordeTier.Break base, HordeTier.Break bonus) {
        if (base == null) return bonus;
        // On a tie the bonus wins, which is the same level.
        return bonus != null && bonus.atLeast(base) ? bonus : base; // берём больший из двух
    }

    /** Ломает ли моб сам по себе, вне орды колонии. */
    private boolean free() { return freeLevel != null; }

    /** Уровень сноса по типу моба; null - такой моб блоки не ломает. */
    public static HordeTier.Break freeLevel(Mob mob) {
        // Zombies break soft blocks on hard difficulty and only wooden ones otherwise.
        if (mob instanceof Zombie) {
            return mob.level().getDifficulty() == Difficulty.HARD ? HordeTier.Break.SOFT : HordeTier.Break.WOOD;
        }
        if (mob instanceof Vindicator) return HordeTier.Break.WOOD;
        if (mob instanceof Ravager) return HordeTier.Break.SOFT;
        if (mob instanceof AbstractSkeleton || mob instanceof Pillager || mob instanceof Witch)
            return HordeTier.Break.DOORS;
        return null; // остальные не ломают
    }

    @Override
    public boolean canUse() {
        // The cooldown counts down on canUse calls, whether or not the goal starts.
        if (cooldown > 0) { cooldown--; return false; }
        if (!(mob.level() instanceof ServerLevel sl) || !mob.onGround()) return false;

        if (free()) return canUseFree(sl);

        int colony = Horde.colonyOf(mob);
        if (!Horde.active(colony) || !Balance.mobGriefing()) return false;

        BlockPos goal = goalPos(sl);
        // Within 3 blocks of the goal (9 = 3²) there is nothing to dig through.
        if (goal == null || mob.blockPosition().distSqr(goal) <= 9.0) { blocked = 0; return false; }

        // Ломаем, только если моб застрял: 20 проверок подряд почти не сдвигается с места.
        Vec3 here = mob.position();
        // 2.25 = 1.5². Moving that far from the anchor resets the anchor and the count.
        if (here.distanceToSqr(lastPos) >= 2.25) { lastPos = here; blocked = 0; return false; }
        if (++blocked < 20) return false;
        // If the griefing event is denied, the mob stops checking for 100 calls.
        if (!ForgeEventFactory.getMobGriefingEvent(sl, mob)) { blocked = 0; cooldown = 100; return false; }

        ColonyState col = ColonyManager.colony(sl, colony);
        block = find(sl, col, goal, Horde.breakLevel(mob, Horde.tierOf(mob).breaking));
        if (block == null) { blocked = 0; cooldown = 20; return false; }

        // Копает один моб колонии за раз. Токен занят - ждём.
        if (!Horde.takeDigToken(colony, mob.getUUID())) { block = null; cooldown = 20; return false; }
        // Only the holder releases the token in stop. Free mobs never set this flag.
        holdsToken = true;
        return true;
    }

    /** Моб вне орды: без токена колонии, ломает по пути к своей цели. */
    private boolean canUseFree(ServerLevel sl) {
        if (!Config.mobsBreakBlocks || !Balance.mobGriefing()) { cooldown = 100; return false; }
        BlockPos goal = freeGoal(sl);
        if (goal == null) { blocked = 0; return false; }
        // Free mobs use a closer threshold than the horde: 2 blocks (4 = 2²) instead of 3.
        if (mob.blockPosition().distSqr(goal) <= 4.0) { blocked = 0; return false; }

        // Как и в орде: ломаем, только если моб застрял.
        Vec3 here = mob.position();
        if (here.distanceToSqr(lastPos) >= 2.25) { lastPos = here; blocked = 0; return false; }
        if (++blocked < 20) return false;
        if (!ForgeEventFactory.getMobGriefingEvent(sl, mob)) { blocked = 0; cooldown = 100; return false; }

        // Ближайшая колония в радиусе 96 блоков (или null) - чтобы не ломать её здания.
        var col = ColonyManager.nearestColony(sl, mob.blockPosition(), 96.0);
        // col may be null, and then breakable skips the building check.
        block = find(sl, col, goal, freeLevel);
        if (block == null) { blocked = 0; cooldown = 20; return false; }
        return true;
    }

    /** Цель моба вне орды: живая цель поблизости, а без цели у рейдера данжа - точка марша. */
    private BlockPos freeGoal(ServerLevel sl) {
        var t = mob.getTarget();
        // With no target, only a dungeon raider has somewhere to go. Any other mob breaks nothing.
        if (t == null) return DungeonMobs.isRaider(mob) ? DungeonRaids.marchTarget(sl, mob) : null;
        // Targets beyond 32 blocks (1024 = 32²) are ignored, so the mob does not dig toward them.
        if (!t.isAlive() || t.distanceToSqr(mob) > FREE_RANGE2) return null;
        return t.blockPosition();
    }

    private BlockPos goalPos(ServerLevel sl) {
        LivingEntity t = mob.getTarget();
        if (t != null) return t.blockPosition();
        // Order: live target, then horde march, then dungeon march. The result can be null.
        BlockPos h = Horde.marchTarget(sl, mob); // марш орды
        return h != null ? h : DungeonRaids.marchTarget(sl, mob); // иначе марш рейда данжа
    }

    @Override public void start() {
        progress = 0;
        stuck = 0;
        blocked = 0;
        repath = 0;
        if (mob.level() instanceof ServerLevel sl) {
            BlockState st = sl.getBlockState(block);
            float hardness = st.getDestroySpeed(sl, block);
            // ticksNeeded is 40 + hardness·20, clamped to 40..160. Planks (2.0) take 80 ticks and
            // stone (1.5) takes 70. Negative hardness clamps to 40.
            ticksNeeded = Math.max(40, Math.min(160, 40 + (int) (hardness * 20)));
            // Вне орды копает в полтора раза медленнее, но не дольше 240 тиков.
            if (free()) ticksNeeded = Math.min(240, ticksNeeded * 3 / 2);
        } else ticksNeeded = 60;
        mob.getNavigation().moveTo(block.getX() + 0.5, block.getY(), block.getZ() + 0.5, 1.0);
    }

    @Override public boolean canContinueToUse() {
        if (block == null || !(mob.level() instanceof ServerLevel sl)) return false;
        // At 20 ticks per second, 200 ticks is about 10 s.
        if (stuck > 200) return false; // ~10 с не может подойти к блоку
        boolean active = free()
            ? freeGoal(sl) != null && Config.mobsBreakBlocks
            : Horde.active(Horde.colonyOf(mob));
        // Digging continues until the block turns to air, including when something else breaks it.
        return active && (sl.getBlockState(block).isSolid() || !sl.getBlockState(block).isAir());
    }

    @Override public boolean requiresUpdateEveryTick() { return true; }

    @Override public void stop() {
        if (block != null && mob.level() instanceof ServerLevel sl)
            sl.destroyBlockProgress(mob.getId(), block, -1);
        if (holdsToken) { Horde.releaseDigToken(Horde.colonyOf(mob), mob.getUUID()); holdsToken = false; }
        block = null;
        cooldown = free() ? 40 : 20;
        mob.getNavigation().stop();
    }

    @Override public void tick() {
        if (block == null || !(mob.level() instanceof ServerLevel sl)) return;
        Vec3 center = Vec3.atCenterOf(block);
        // 10.24 = 3.2². While out of reach, progress does not advance.
        if (mob.getEyePosition().distanceToSqr(center) > 10.24) { // >3.2 до центра блока
            stuck++;
            // repath starts at 0, so the first out-of-reach tick paths at once. After that the mob
            // repaths every 20 ticks.
            if (--repath <= 0) { repath = 20; mob.getNavigation().moveTo(block.getX() + 0.5, block.getY(), block.getZ() + 0.5, 1.0); }
            return;
        }
        mob.getNavigation().stop();
        mob.getLookControl().setLookAt(center);

        // Every 6th tick of digging the mob swings and plays a hit sound.
        if (++progress % 6 == 0) {
            mob.swing(InteractionHand.MAIN_HAND);
            // Двери и калитки - стук по дереву, остальное - звук удара самого блока.
            BlockState st = sl.getBlockState(block);
            SoundEvent snd = st.is(BlockTags.WOODEN_DOORS) || st.is(BlockTags.FENCE_GATES)
                ? SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR
                : st.getSoundType().getHitSound();
            sl.playSound(null, block, snd, SoundSource.HOSTILE, 0.9f, 0.9f);
        }
        WorkFx.crack(sl, mob, block, progress, ticksNeeded); // трещины, пока долбят

        if (progress >= ticksNeeded) {
            sl.destroyBlockProgress(mob.getId(), block, -1);
            // The check runs only at the end, so all progress is lost. With block null,
            // canContinueToUse fails and stop releases the token.
            if (Vertical.unbreakable(sl, block)) { block = null; } // ломать нельзя - ищем другое
            else {
                // Без дропа.
                sl.destroyBlock(block, false, mob, 512);
                sl.playSound(null, block, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR, SoundSource.HOSTILE, 1.0f, 0.8f);
                // stop then runs, setting the cooldown and releasing the token.
                block = null; // следующий canUse ищет следующий блок
            }
        }
    }

    // ─── Выбор цели ───────────────────────────────────────────────────────────

    private BlockPos find(ServerLevel sl, ColonyState col, BlockPos goal, HordeTier.Break level) {
        if (level == null) return null;
        BlockPos me = mob.blockPosition();
        // The offsets run from the mob to the centre of the goal block, horizontally only.
        double dx = goal.getX() + 0.5 - mob.getX(), dz = goal.getZ() + 0.5 - mob.getZ();
        // Вплотную к цели ломать нечего.
        if (dx * dx + dz * dz < 1.0 && Math.abs(goal.getY() - me.getY()) <= 1) return null;

        // y is 0, so the direction is always horizontal.
        Direction toward = Direction.getApproximateNearest(dx, 0, dz);
        List<BlockPos> cands = new ArrayList<>(6);
        // Order matters: the first breakable candidate wins, so the foot-level block goes before
        // the head-level one.
        cands.add(me.relative(toward));                 // вперёд на уровне ног
        cands.add(me.relative(toward).above());         // вперёд на уровне головы
        // The mob digs upward only when the goal is more than one block above its feet.
        if (goal.getY() > me.getY() + 1) {
            cands.add(me.above(2));                     // над головой
            cands.add(me.relative(toward).above(2));    // вперёд над головой
        }
        if (goal.getY() < me.getY() - 1) cands.add(me.relative(toward).below()); // вперёд вниз

        for (BlockPos c : cands) {
            // Блок в неподгруженном чанке ложно читается воздухом - не копаем в никуда (см. ColonyManager#isLoaded).
            if (ColonyManager.isLoaded(sl, c) && breakable(sl, col, c, level)) return c;
        }
        return null;
    }

    /**
     * Можно ли моб сломать блок с уровнем сноса {@code top}. Неразрушимые, алтарь, блоки с
     * block entity и блоки внутри зданий колонии (кроме колец) не ломаются.
     */
    public static boolean breakable(ServerLevel sl, ColonyState col, BlockPos p, HordeTier.Break top) {
        BlockState s = sl.getBlockState(p);
        if (s.isAir()) return false;
        if (s.is(Blocks.BEDROCK) || s.is(Blocks.OBSIDIAN) || s.is(Blocks.CRYING_OBSIDIAN) || s.is(BlockTags.WITHER_IMMUNE)) return false;
        if (s.is(WarPlatform.ALTAR_BLOCK.get())) return false;

        // Any block with a block entity is left alone, whatever its tag.
        if (s.hasBlockEntity()) return false;
        float hardness = s.getDestroySpeed(sl, p);
        // Negative hardness means the block cannot be mined.
        if (hardness < 0) return false;
        if (hardness > 30) return false;

        // Препятствия: деревянные двери, люки, калитки, заборы, стекло и решётки (кроме железных).
        boolean door = s.is(BlockTags.WOODEN_DOORS) || s.is(BlockTags.WOODEN_TRAPDOORS)
            || s.is(BlockTags.FENCE_GATES) || s.is(BlockTags.WOODEN_FENCES)
            || s.is(BlockTags.IMPERMEABLE)
            || (s.getBlock() instanceof IronBarsBlock && !s.is(Blocks.IRON_BARS));
        // The levels nest: door ⊂ wood ⊂ soft ⊂ STONE.
        boolean wood = door || s.is(BlockTags.PLANKS) || s.is(BlockTags.WOODEN_SLABS)
            || s.is(BlockTags.WOODEN_STAIRS) || s.is(BlockTags.LOGS);
        boolean soft = wood || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(Blocks.GRAVEL) || s.is(BlockTags.SNOW);

        boolean ok = switch (top) {
            case DOORS -> door;
            case WOOD -> wood;
            case SOFT -> soft;
            // Hardness ≤ 3 admits stone (1.5) and cobblestone (2) but not blocks of hardness 5.
            case STONE -> soft || (s.isSolid() && hardness <= 3.0f); // мягкое и твёрдое не прочнее 3
            // door is added to ALL so that non-solid obstacles such as glass panes also qualify.
            case ALL -> s.isSolid() || door; // всё твёрдое
        };
        if (!ok) return false;

        // Здания колонии (кроме колец) не ломаются, с запасом в 2 блока.
        if (col != null) {
            for (var b : col.buildings) {
                if (b.type.isRing()) continue;
                if (b.contains(p, -2, b.height())) return false;
            }
        }
        return true;
    }
}
