package ru.elnofen.core.ai;

import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LeavesBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.DiveBehavior;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

/**
 * Вертикаль: спуск с копанием, лестницы, признание цели недостижимой, погоня через воду
 * и вывод жителя, которого загнало под землю.
 */
public final class Vertical {

    private static final org.slf4j.Logger LOGGER = com.mojang.logging.LogUtils.getLogger();

    /** Сколько тиков цель может сидеть под водой, прежде чем её признают недостижимой. */
    public static final long UNDERWATER_GIVEUP = 200;

    /** Пауза между насмешками колонии об одной и той же причине. */
    private static final long TAUNT_COOLDOWN = 20 * 60;

    /** Через столько тиков после выкапывания блок туннеля можно засыпать. */
    private static final long TUNNEL_FILL_AFTER = 60 * 20;

    private static final long STEP_DOWN_IDLE = 100L;

    private static final int STEP_DOWN_MIN = 4;

    private Vertical() {}

    /**
     * Both maps are static and keyed by colony id, so they outlive a world unless cleared here.
     */
    public static void resetStatics() {
        UNDERWATER_SINCE.clear();
        UNREACH_NOTE.clear();
    }

    /** Забыть всё, что помнится о колонии. */
    public static void forget(int colonyId) {
        UNDERWATER_SINCE.remove(colonyId);
        // Removes every reason slot of this colony; it uses the same key layout as unreachable().
        for (Why why : Why.values())
            UNREACH_NOTE.remove(colonyId * WHY_SLOTS + why.ordinal());
    }

    /* ───────── Мир над головой ───────── */

    /** Сколько блоков от ног до потолка мира. */
    public static int ceilingRoom(ServerLevel level, BlockPos feet) {
        // Clamped at 0 above the ceiling. For example, max Y 319 with feet at 300 gives 20.
        return Math.max(0, level.getMaxY() + 1 - feet.getY());
    }

    /** Блок, который нельзя сломать: вне мира, бедрок, иммунный к иссушителю или неразрушимый. */
    public static boolean unbreakable(ServerLevel level, BlockPos pos, BlockState state) {
        // A negative destroy speed is what Minecraft uses for blocks that cannot be mined.
        return level.isOutsideBuildHeight(pos)
                || state.is(Blocks.BEDROCK)
                || state.is(BlockTags.WITHER_IMMUNE)
                || state.getDestroySpeed(level, pos) < 0;
    }

    public static boolean unbreakable(ServerLevel level, BlockPos pos) {
        return unbreakable(level, pos, level.getBlockState(pos));
    }

    /**
     * Цель держит воздух, а не пол: выше потолка мира, игрок в полёте или на элитрах, либо
     * всадник высоко над землёй.
     */
    public static boolean airborne(ServerLevel level, LivingEntity target) {
        // More than 1.5 above the top buildable Y cannot be reached by building.
        if (target.getY() > level.getMaxY() + 1.5) return true;
        if (target instanceof Player p && (p.getAbilities().flying || p.isFallFlying())) return true;
        // groundTop is only queried where the chunk is loaded. For example, ground top 64 and a
        // rider at Y 70 gives 70 - 65 = 5 > 4, so airborne.
        if (target.isPassenger() && !target.onGround() && !target.isInWater()
                && ColonyManager.isLoaded(level, target.blockPosition())
                && target.getY() - (TownPlanner.groundTop(level, target.getBlockX(), target.getBlockZ()) + 1)
                        > 4.0) return true;
        return false;
    }

    /* ════════════════════════════════════════════════════════════════════
       НЕДОСТИЖИМАЯ ЦЕЛЬ: одно объяснение на причину, не каждый тик
       ════════════════════════════════════════════════════════════════════ */

    public enum Why {
        HEIGHT("height", "unreach_high"),
        DEPTH("depth", "unreach_deep"),
        WATER("water", "unreach_water"),
        /** Слишком глубоко даже для ныряльщиков. */
        WATER_DEEP("water", "unreach_water_deep"),
        /** Цель в воздухе. */
        SKY("sky", "unreach_sky"),
        BEDROCK("bedrock", "unreach_bedrock");

        private final String reason;
        private final String taunt;

        Why(String r, String t) {
            this.reason = r;
            this.taunt = t;
        }

        public String reason() {
            return reason;
        }

        public String taunt() {
            return taunt;
        }
    }

    /** {@code (колония * WHY_SLOTS + причина) -> последнее объяснение в game time}. */
    private static final Int2LongOpenHashMap UNREACH_NOTE = new Int2LongOpenHashMap();

    /**
     * Must stay above the number of Why values (six now), or keys of one colony spill into the
     * next colony's range. For example, colony 3 with DEPTH (ordinal 1) gives key 3 * 8 + 1 = 25.
     */
    private static final int WHY_SLOTS = 8;

    public static void unreachable(WarVillager body, Why why) {
        if (!(body.level() instanceof ServerLevel level)) return;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) return;
        // Reports only while chasing or holding an attack target; otherwise the call does nothing.
        if (!Pursuit.chasing(body)
                && !body.getBrain().hasMemoryValue(net.minecraft.world.entity.ai.memory.MemoryModuleType.ATTACK_TARGET))
            return;

        long now = level.getGameTime();

        // Pursuit is told on every call, before the rate limit, so only the mood, stat and taunt
        // are throttled.
        if (Pursuit.chasing(body))
            Pursuit.of(colony).noteUnreachable(why.reason(), now);

        /* Не чаще раза в 100 тиков на колонию и причину; откат часов сбрасывает паузу. */
        int k = colony.id * WHY_SLOTS + why.ordinal();
        long last = UNREACH_NOTE.getOrDefault(k, Long.MIN_VALUE);
        if (last != Long.MIN_VALUE && now - last < 100L && now >= last) return;
        UNREACH_NOTE.put(k, now);

        if (Debug.ENABLED)
            LOGGER.info("elnofen/vertical: {} — {}: цель недосягаема ({})", colony, body.getVillagerName(), why.reason());

        /* «Не понял» — только когда враг сам странный (под водой, в небе). Просто выше — это
           «нет». */
        body.setMood(why == Why.WATER || why == Why.SKY ? Mood.QUESTION : Mood.NO, 40);
        colony.stat("unreach_" + why.reason(), 1);

        ColonyManager.get().taunt(level, colony, why.taunt(), body, TAUNT_COOLDOWN);
    }

    /* ════════════════════════════════════════════════════════════════════
       ПОТОЛОК ПОДЪЁМА
       ════════════════════════════════════════════════════════════════════ */

    /** Потолок подъёма вне боя. */
    public static final int PEACE_CLIMB = 8;

    /**
     * Потолок набора высоты жителю прямо сейчас: в бою, в наступлении и для сапёров — до
     * потолка мира, иначе {@link #PEACE_CLIMB}.
     */
    public static int climbLimit(ServerLevel level, ColonyState colony, WarVillager body, long now) {
        // Any of these conditions lifts the limit from PEACE_CLIMB to the whole room above.
        boolean battle = colony.alarmActive(now)
                || colony.warState.isOffensive()
                || ru.elnofen.core.colony.Economy.sapperCorps(colony, body)
                || (body.getJob() == Job.SAPPER && colony.active(Research.SIEGE));
        return battle ? ceilingRoom(level, body.blockPosition()) : PEACE_CLIMB;
    }

    /* ════════════════════════════════════════════════════════════════════
       ПОДРЫВ СТОЛБА
       ════════════════════════════════════════════════════════════════════ */

    /**
     * Цель стоит на столбе минимум на 4 блока выше сапёра и почти над ним: сапёр рубит
     * поставленный игроком блок в основании столба.
     */
    public static boolean undercut(ServerLevel level, ColonyState colony, WarVillager body,
                                   LivingEntity target, long now) {
        if (colony == null || !colony.active(Research.SIEGE)) return false;
        if (body.getJob() != Job.SAPPER
                && !ru.elnofen.core.colony.Economy.sapperCorps(colony, body)) return false;

        BlockPos tp = target.blockPosition();
        BlockPos feet = body.blockPosition();
        double dx = tp.getX() + 0.5 - body.getX(), dz = tp.getZ() + 0.5 - body.getZ();
        // The target must be at least 4 blocks higher and within 3.5 blocks horizontally of its
        // block centre.
        if (tp.getY() - feet.getY() < 4 || dx * dx + dz * dz > 3.5 * 3.5) return false;

        BlockPos.MutableBlockPos cur = new BlockPos.MutableBlockPos();
        // Checks the target's column at the sapper's feet, feet + 1 and feet + 2; unloaded cells
        // are skipped.
        for (int dy = 0; dy < 3; dy++) {
            cur.set(tp.getX(), feet.getY() + dy, tp.getZ());
            if (!ColonyManager.isLoaded(level, cur)) continue;
            BlockState st = level.getBlockState(cur);
            /* Рубим только то, что поставил игрок. */
            if (!st.isSolid() || !playerBuilt(colony, cur, st)) continue;

            Pursuit.climbing(body, colony, now, 40);
            // Stops after the first cell that digStep acted on.
            if (NavTuning.digStep(level, colony, body, cur.immutable(),
                    ru.elnofen.core.colony.Economy.DigMode.FULL) > 0) {
                ColonyManager.get().taunt(level, colony, "cut_pillar", body, TAUNT_COOLDOWN);
                return true;
            }
        }
        return false;
    }

    /** Поставлено игроком: записано в планах или постоянная листва. */
    private static boolean playerBuilt(ColonyState colony, BlockPos pos, BlockState st) {
        return ru.elnofen.core.structure.Plans.playerPlaced(colony, pos)
                || (st.is(BlockTags.LEAVES) && st.hasProperty(LeavesBlock.PERSISTENT)
                && st.getValue(LeavesBlock.PERSISTENT));
    }

    /* ════════════════════════════════════════════════════════════════════
       НОГИ: ВНИЗ
       ════════════════════════════════════════════════════════════════════ */

    /** Можно ли вообще копать под ноги: полное право копать и не у дна мира. */
    public static boolean canDescend(ServerLevel level, ColonyState colony, WarVillager body, long now) {
        // Same two tests as the start of descend, so callers can ask first without side effects.
        return ru.elnofen.core.colony.Economy.canDigThrough(colony, body, now)
                == ru.elnofen.core.colony.Economy.DigMode.FULL
                && body.blockPosition().getY() - 1 > level.getMinY();
    }

    public static void descend(ServerLevel level, ColonyState colony, Pursuit p, WarVillager body,
                               LivingEntity t, long now) {
        ru.elnofen.core.colony.Economy.DigMode mode =
                ru.elnofen.core.colony.Economy.canDigThrough(colony, body, now);
        BlockPos feet = body.blockPosition();
        // Without the full dig right the target counts as too deep, not as bedrock.
        if (mode != ru.elnofen.core.colony.Economy.DigMode.FULL) {
            unreachable(body, Why.DEPTH);
            return;
        }
        // Y - 1 at or below the world floor leaves nothing to dig into.
        if (feet.getY() - 1 <= level.getMinY()) {
            unreachable(body, Why.BEDROCK);
            return;
        }

        /* Стоит на своей временной вышке — под ногами её блок. */
        if (onOwnTower(colony, body, feet)) return;

        // Digging only starts from solid footing, not mid-fall or while swimming.
        if (!body.onGround()) return;
        if (!ColonyManager.isLoaded(level, feet)) return;

        Pursuit.climbing(body, colony, now, 40);
        body.noteMission(now);
        // The walk target is cleared and navigation stopped so pathing does not pull the villager
        // off the dig spot.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();

        double dx = t.getX() - body.getX(), dz = t.getZ() - body.getZ();
        BlockPos body2 = null;
        BlockPos land;
        // Horizontal distance under 1.5 blocks counts as overhead.
        if (dx * dx + dz * dz < 1.5 * 1.5) {
            /* Цель почти над головой: копаем прямо вниз, если там есть опора, иначе ступенькой вбок. */
            land = feet.below();
            // A negative result covers both "no support within 5 below" and "chunk not loaded".
            if (unbreakable(level, land) || dropBelow(level, land, 4) < 0) {
                Direction side = stairSide(level, feet, null, body.getId());
                if (side == null) {
                    unreachable(body, unbreakable(level, land) ? Why.BEDROCK : Why.DEPTH);
                    return;
                }
                body2 = feet.relative(side);
                land = body2.below();
            }
        } else {
            Direction want = Direction.getApproximateNearest(dx, 0, dz);
            Direction side = stairSide(level, feet, want, body.getId());
            if (side == null) {
                BlockPos ahead = feet.relative(want);
                unreachable(body,
                        unbreakable(level, ahead) || unbreakable(level, ahead.above())
                                || unbreakable(level, ahead.below()) ? Why.BEDROCK : Why.DEPTH);
                return;
            }
            body2 = feet.relative(side);
            land = body2.below();
        }
        // The order matters: first the doorway at feet level, then the head cell above it, then
        // the step floor. Each call digs at most one of them.
        int acted = 0;
        if (body2 != null && level.getBlockState(body2).isSolid())
            acted = NavTuning.digStep(level, colony, body, body2, mode);
        else if (body2 != null && level.getBlockState(body2.above()).isSolid())
            acted = NavTuning.digStep(level, colony, body, body2.above(), mode);
        else if (level.getBlockState(land).isSolid())
            acted = NavTuning.digStep(level, colony, body, land, mode);
        else if (body2 != null) {
            /* Проём и ступень уже свободны: шагаем на ступень, если под ней есть опора. */
            if (dropBelow(level, land, 4) < 0) {
                unreachable(body, Why.DEPTH);
                return;
            }
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            BehaviorUtils.setWalkAndLookTargetMemories(body, land, 0.65f, 0);
            return;
        }

        // Only result 2 counts as a finished dig and 0 means nothing could be dug; any other value
        // just waits for the next call.
        if (acted == 2) {
            p.digs++;
            body.setMood(Mood.PICK, 30);
            /* Прямая шахта вниз: каждые три блока — лестница, чтобы выбраться обратно. */
            if (body2 == null && feet.getY() % 3 == 0)
                ladderBehind(level, colony, body, feet, now);
        } else if (acted == 0) {
            unreachable(body, Why.DEPTH);
        }
    }

    /** Житель стоит выше базы подъёма на временном блоке своей вышки (не на лестнице). */
    private static boolean onOwnTower(ColonyState colony, WarVillager body, BlockPos feet) {
        if (body.climbTick() < 0 || body.isPassenger() || body.isInWater()) return false;
        if (feet.getY() <= body.climbBaseY()) return false;
        ColonyState.TempBlock under = colony.tempBlocks.get(feet.below());
        return under != null && !under.block().equals(Blocks.LADDER);
    }

    /** Стороны для выбора ступени, когда направление не задано. */
    private static final Direction[] SIDES = {
            Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST};

    /**
     * Сторона для ступени вниз: сначала желаемая, затем по и против часовой, затем обратная.
     * Ступень должна быть разрушима и иметь опору не глубже 4 блоков.
     */
    private static Direction stairSide(ServerLevel level, BlockPos feet, Direction want, int hash) {
        // floorMod keeps a negative id in 0..3, so villagers without a wanted side spread over the
        // four sides.
        Direction base = want != null ? want : SIDES[Math.floorMod(hash, 4)];
        for (int n = 0; n < 4; n++) {
            Direction dir = switch (n) {
                case 0 -> base;
                case 1 -> base.getClockWise();
                case 2 -> base.getCounterClockWise();
                default -> base.getOpposite();
            };
            BlockPos foot2 = feet.relative(dir), head2 = foot2.below();
            // The step must be above the world floor and loaded; all three cells must be
            // breakable, and there must be support under the lower one.
            if (head2.getY() <= level.getMinY() || !ColonyManager.isLoaded(level, foot2)) continue;
            if (unbreakable(level, foot2) || unbreakable(level, foot2.above())
                    || unbreakable(level, head2)) continue;
            if (dropBelow(level, head2, 4) >= 0) return dir;
        }
        return null;
    }

    /**
     * Сколько пустых блоков под {@code top} до первой опоры, или {@code -1}, если опоры нет в
     * пределах {@code limit} или чанк не загружен.
     */
    private static int dropBelow(ServerLevel level, BlockPos top, int limit) {
        BlockPos.MutableBlockPos m = top.mutable();
        // The bound is inclusive, so limit + 1 cells are checked. For limit 4 these are top-1 to
        // top-5, and the result is 0..4.
        for (int i = 0; i <= limit; i++) {
            m.move(Direction.DOWN);
            if (!ColonyManager.isLoaded(level, m)) return -1;
            if (level.getBlockState(m).isSolid()) return i;
        }
        return -1;
    }

    /** Стена, к которой прислонена лестница тремя блоками выше, если она там есть. */
    private static Direction ladderWallAbove(ServerLevel level, BlockPos feet) {
        BlockState top = level.getBlockState(feet.above(3));
        // A ladder's FACING points away from its wall, so the opposite side is the wall it hangs
        // on.
        return top.is(Blocks.LADDER) ? top.getValue(LadderBlock.FACING).getOpposite() : null;
    }

    /** Ставит до трёх лестниц у стены от ног вверх, чтобы из шахты можно было выбраться. */
    private static void ladderBehind(ServerLevel level, ColonyState colony, WarVillager body,
                                    BlockPos feet, long now) {
        if (!Balance.mobGriefing()) return;
        /* Продолжаем ту же стену, что и лестница выше. */
        Direction preferred = ladderWallAbove(level, feet);
        for (Direction dir : Direction.Plane.HORIZONTAL) {
            // With a ladder above, only that same wall is tried, so the ladder line stays
            // straight.
            if (preferred != null && dir != preferred) continue;
            BlockPos wall = feet.relative(dir);
            if (!ColonyManager.isLoaded(level, wall) || !level.getBlockState(wall).isSolid()) continue;
            BlockState ladder = Blocks.LADDER.defaultBlockState()
                    .setValue(LadderBlock.FACING, dir.getOpposite());
            int placed = 0;
            for (int h = 0; h < 3; h++) {
                BlockPos at = feet.above(h);
                BlockState cur = level.getBlockState(at);
                if ((cur.isAir() || cur.canBeReplaced()) && ladder.canSurvive(level, at)) {
                    // Wood is charged once, just before the first ladder. With no wood the method
                    // returns with nothing placed.
                    if (placed == 0) {
                        /* Одна доска на всю связку. */
                        int wood = colony.get(Resource.WOOD);
                        if (wood < 1) return;
                        colony.set(Resource.WOOD, wood - 1);
                    }
                    ColonyManager.placeBlock(level, at, ladder);
                    // Shaft ladders stay temp blocks for 3 * 2000 = 6000 ticks.
                    NavTuning.noteTempBlock(colony, at, Blocks.LADDER, now, 3 * 2000L);
                    placed++;
                }
            }
            if (placed > 0) ColonyManager.markDirty(level);
            // The first loaded solid wall ends the search, even if no ladder fit against it.
            return;
        }
    }

    /* ════════════════════════════════════════════════════════════════════
       ПОСЛЕ ПОГОНИ
       ════════════════════════════════════════════════════════════════════ */

    /**
     * Погоня кончилась: временные блоки рядом отправляются на снос, а лестница вниз и вышка под
     * ногами жителя живут дольше, чтобы он успел спуститься.
     */
    public static void pursuitEnded(ServerLevel level, ColonyState colony, WarVillager body,
                                    int dugColumn, long now) {
        if (colony == null || dugColumn <= 0 || colony.tempBlocks.isEmpty()) return;
        BlockPos feet = body.blockPosition();
        BlockPos top = feet.below();
        ColonyState.TempBlock mine = colony.tempBlocks.get(top);

        /* Житель стоит на своей вышке: её блоки под ним не сносим. */
        boolean highGround = mine != null && !mine.block().equals(Blocks.LADDER) && body.climbTick() >= 0;

        /* Стоит на временном блоке стены — высокую стену снабжаем лестницей вниз. */
        int tall = (highGround || mine == null) ? 0 : NavTuning.wallHeight(level, top, 12);
        // A ladder is added only when the wall under a non-tower temp block is at least 3 high.
        // wallHeight looks at most 12 down.
        int ladder = tall >= 3 ? ladderDown(level, colony, body, feet, now) : 0;

        int trimmed = 0;
        for (var e : colony.tempBlocks.entrySet()) {
            BlockPos pos = e.getKey();
            ColonyState.TempBlock tb = e.getValue();
            // Ladder entries keep their own lifetime here; only pillar and wall blocks are
            // changed.
            if (tb.block().equals(Blocks.LADDER)) continue;
            // Only blocks within 8 of the feet and not above them are touched.
            if (!pos.closerThan(feet, 8) || pos.getY() > feet.getY()) continue;

            // This matches entries in the feet column that are from feet level down to ladder + 1
            // below. The ladders themselves sit in the next column and were skipped above.
            boolean ourStairs = ladder > 0
                    && pos.getX() == feet.getX() && pos.getZ() == feet.getZ()
                    && pos.getY() >= feet.getY() - ladder - 1;
            /* Блоки вышки в пределах двух клеток от жителя. */
            boolean ours = highGround
                    && Math.abs(pos.getX() - feet.getX()) <= 2 && Math.abs(pos.getZ() - feet.getZ()) <= 2;

            if (ourStairs) {
                e.setValue(new ColonyState.TempBlock(pos, tb.block(), now,
                        1400L));
            } else if (ours) {
                // Tower blocks under the villager live at least 6000 more ticks from now, so a
                // longer remaining ttl is kept.
                e.setValue(new ColonyState.TempBlock(pos, tb.block(), now, Math.max(tb.ttl(), 6000)));
            } else {
                /* Срок уже истёк — блок уйдёт при ближайшей уборке. */
                e.setValue(new ColonyState.TempBlock(pos, tb.block(), now - tb.ttl(), tb.ttl()));
                trimmed++;
            }
        }

        if (Debug.ENABLED && (trimmed > 0 || ladder > 0 || highGround))
            LOGGER.info("elnofen/vertical: {} — {}: погоня кончена, столбов на снос {}, лестница {}, спуск со столба {}",
                    colony, body.getVillagerName(), trimmed, ladder, highGround);
    }

    /**
     * Спуск с собственной вышки на блок вниз: верхний временный блок убирается, житель
     * переносится на ближайшую опору ниже.
     */
    public static boolean stepDown(ServerLevel level, ColonyState colony, WarVillager body, long now) {
        if (body.climbTick() < 0 || body.isPassenger() || body.isInWater()) return false;
        if (!body.onGround()) return false;
        BlockPos feet = body.blockPosition();
        BlockPos under = feet.below();
        ColonyState.TempBlock tb = colony.tempBlocks.get(under);
        // The climb is over if there is no record, it is a ladder, or the villager is at or below
        // its base height; the climb state is cleared.
        if (tb == null || tb.block().equals(Blocks.LADDER) || feet.getY() <= body.climbBaseY()) {
            body.clearClimb();
            return false;
        }
        // Waits STEP_DOWN_IDLE ticks after the last climb tick before stepping down.
        if (now - body.climbTick() < STEP_DOWN_IDLE) return false;

        if (Pursuit.holdsPosition(body)) return false;

        /* Цель рядом и не ниже — со столба не слезаем. */
        LivingEntity head = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (head != null && head.isAlive()
                && (Pursuit.chasing(body) || body.distanceToSqr(head) <= 16 * 16)) {
            // A target that is no more than 2 blocks lower keeps the villager on the pillar,
            // unless the target is airborne.
            if (head.getY() > body.getY() - 2 && !airborne(level, head)) return false;
        }

        /* Не застрял и рядом есть обычная земля — уйдёт пешком. */
        boolean stuck = body.stuckTicks() >= 60
                || NavTuning.unreachableFor(body, now) > 60;
        if (!stuck) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos side = feet.relative(dir);
                // A walkable neighbour counts only if it does not stand on another temp block.
                if (ColonyManager.isLoaded(level, side) && ColonyManager.standable(level, side)
                        && !colony.tempBlocks.containsKey(side.below())) return false;
            }
        }

        /* Блок под ногами уже не тот, что ставили, — запись устарела. */
        BlockState has = level.getBlockState(under);
        // The block was swapped since placement, so the record is dropped instead of breaking
        // someone else's block.
        if (!has.is(tb.block())) {
            colony.tempBlocks.remove(under);
            body.clearClimb();
            return false;
        }

        /* Ближайший временный блок этажом ниже в окне 5×5; в стороне над ним должно быть место. */
        BlockPos landing = null;
        int bestSq = Integer.MAX_VALUE;
        for (int dx = -2; dx <= 2; dx++)
            for (int dz = -2; dz <= 2; dz++) {
                BlockPos c = under.offset(dx, -1, dz);
                ColonyState.TempBlock sTb = colony.tempBlocks.get(c);
                if (sTb == null || sTb.block().equals(Blocks.LADDER)) continue;
                // Directly below needs no headroom check, because the cell above it is the block
                // being removed.
                boolean adjacent = dx == 0 && dz == 0;
                if (!adjacent) {
                    if (!level.getBlockState(c.above()).canBeReplaced()
                            || !level.getBlockState(c.above(2)).canBeReplaced()) continue;
                }
                // Ties keep the first candidate found, because the comparison is strict.
                int sq = dx * dx + dz * dz;
                if (sq < bestSq) {
                    bestSq = sq;
                    landing = c;
                }
            }
        /* Нет ступени — ближняя опора прямо вниз, иначе первая твёрдая или жидкая клетка до дна мира. */
        BlockPos rung = landing != null ? landing.above() : null;
        // dropBelow returns i when the solid block is at under.below(i + 1), so under.below(i) is
        // the air cell on top of it. For example, solid two below under gives i = 1. i = 0 puts
        // the villager into the cell of the block removed below.
        int grass = landing == null ? dropBelow(level, under, 3) : -1;
        if (rung == null && grass >= 0) rung = under.below(grass);
        else if (rung == null) {
            BlockPos.MutableBlockPos c = under.mutable();
            boolean found = false;
            // The scan stops at the world floor; a fluid surface counts as a landing, and the lava
            // test below filters it.
            while (!found && c.getY() > level.getMinY()) {
                c.move(Direction.DOWN);
                found = level.getBlockState(c).isSolid() || !level.getFluidState(c).isEmpty();
            }
            if (!found) {
                body.clearClimb();
                return false;
            }
            rung = c.above().immutable();
        }
        if (level.getFluidState(rung).is(net.minecraft.tags.FluidTags.LAVA)
                || level.getFluidState(rung.below()).is(net.minecraft.tags.FluidTags.LAVA)) {
            body.clearClimb(); /* в лаву не спускаемся */
            return false;
        }

        // The state id is read from has, which was fetched before removal.
        level.levelEvent(2001, under, Block.getId(has));
        level.removeBlock(under, false);
        colony.tempBlocks.remove(under);
        body.getNavigation().stop();
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.teleportTo(rung.getX() + 0.5, rung.getY(), rung.getZ() + 0.5);
        // Resets the fall counter so the teleport drop does not turn into fall damage.
        body.fallDistance = 0;
        // Mood is set only on some ticks, so repeated steps do not spam it.
        if (TickSlots.every(body, 40)) body.setMood(Mood.BUILD, 20);
        return true;
    }

    /**
     * Лестница вниз по внешней стороне стены под ногами: первая сторона с пустотой у ступни,
     * до 12 блоков, одна доска на четыре ступени. Возвращает число поставленных лестниц.
     */
    private static int ladderDown(ServerLevel level, ColonyState colony, WarVillager body, BlockPos feet, long now) {
        if (!Balance.mobGriefing()) return 0;

        for (Direction dir : Direction.Plane.HORIZONTAL) {
            BlockPos step = feet.below().relative(dir);
            // Only the first side with air next to the block under the feet is used. A run shorter
            // than 2 ends the method without trying other sides.
            if (!ColonyManager.isLoaded(level, step) || !level.getBlockState(step).isAir()) continue;

            // FACING = dir hangs each ladder on the wall column under the feet, on its outer face.
            BlockState proto = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, dir);
            int run = 0;
            for (int i = 1; i <= 12; i++) {
                BlockPos cell = feet.below(i).relative(dir);
                if (!ColonyManager.isLoaded(level, cell)) break;
                BlockState st = level.getBlockState(cell);
                if (!st.isAir() || !proto.canSurvive(level, cell)) break;
                run++;
            }
            if (run < 2) return 0;

            // The cost is run / 4 rounded up: a run of 5 costs 2, a run of 12 costs 3.
            int cost = (run + 3) / 4;
            int wood = colony.get(Resource.WOOD);
            if (wood < cost) return 0;
            colony.set(Resource.WOOD, wood - cost);

            for (int i = 1; i <= run; i++) {
                BlockPos cell = feet.below(i).relative(dir);
                ColonyManager.placeBlock(level, cell, proto);
                // Descent ladders stay temp blocks for 1200 ticks.
                NavTuning.noteTempBlock(colony, cell, Blocks.LADDER, now, 1200);
            }
            ColonyManager.markDirty(level);
            body.swingAndSound(level, proto.getSoundType().getPlaceSound(), 1f);
            return run;
        }
        return 0;
    }

    /* ════════════════════════════════════════════════════════════════════
       НОГИ: ВОДА
       ════════════════════════════════════════════════════════════════════ */

    /** {@code колония -> с какого тика цель под водой}. */
    private static final Int2LongOpenHashMap UNDERWATER_SINCE = new Int2LongOpenHashMap();

    /**
     * Цель под водой: ныряльщики ныряют, иначе через {@link #UNDERWATER_GIVEUP} тиков цель
     * признаётся недостижимой. Если к цели есть морской путь — отряд садится в лодки.
     */
    public static void tickWater(ServerLevel level, ColonyState colony, Pursuit p,
                                 List<WarVillager> members, ServerPlayer t, long now) {
        if (members.isEmpty() || p.lastKnown == null) return;
        WarVillager leader = members.get(0);
        boolean dive = false;

        // Only counts while the target is within 24 blocks of its last known spot; otherwise the
        // timer is cleared.
        if (t.isUnderWater() && t.blockPosition().closerThan(p.lastKnown, 24.0)) {
            boolean divers = colony.active(Research.DIVERS);
            // Depth is read up to diveLimit + 1, so a depth over the limit can be told apart
            // below. Without divers depth stays 0.
            int depth = divers ? DiveBehavior.depthAbove(level, t, Config.diveLimit + 1) : 0;
            // -1 means the underwater timer is not running.
            long since = UNDERWATER_SINCE.getOrDefault(colony.id, -1L);
            if (divers && DiveBehavior.depthOk(depth)) {
                UNDERWATER_SINCE.remove(colony.id);
                dive = true;
                for (WarVillager m : members)
                    m.orderDive(now + 20 * 20);
            } else if (since < 0) {
                UNDERWATER_SINCE.put(colony.id, now);
            } else if (now - since >= UNDERWATER_GIVEUP) {
                /* Объясняет ближайший к цели. */
                WarVillager nearest = leader;
                double best = Double.MAX_VALUE;
                for (WarVillager m : members) {
                    double d = m.distanceToSqr(t);
                    if (d < best) {
                        best = d;
                        nearest = m;
                    }
                }
                unreachable(nearest, divers && depth > Config.diveLimit ? Why.WATER_DEEP : Why.WATER);
                // Restarting the timer makes the next report wait another UNDERWATER_GIVEUP ticks.
                UNDERWATER_SINCE.put(colony.id, now);
            }
        } else {
            UNDERWATER_SINCE.remove(colony.id);
        }

        /* Ныряем или лидер уже ныряльщик — лодки не нужны. */
        if (dive || leader.isDiver()) return;

        /* Уже плывут — не сажаем заново. */
        if (BoatNav.crossing(leader)) return;

        // Within 16 blocks of the last known spot the party goes on foot.
        if (leader.blockPosition().closerThan(p.lastKnown, 16.0)) return;
        if (!BoatNav.seaRoute(level, leader.blockPosition(), p.lastKnown)) return;

        int crossing = BoatNav.crossParty(members, p.lastKnown, null);
        if (crossing > 0 && Debug.ENABLED)
            LOGGER.info("elnofen/vertical: {} — погоня по морю: {} в лодках к {}",
                    colony, crossing, p.lastKnown.toShortString());
    }

    /** Сколько блоков воды подряд вниз от {@code feet}, не больше {@code max}. */
    public static int waterDepth(ServerLevel level, BlockPos feet, int max) {
        int d = 0;
        BlockPos.MutableBlockPos m = feet.mutable();
        // The feet cell itself counts, so standing in one water block gives 1.
        while (d < max && level.getFluidState(m).is(net.minecraft.tags.FluidTags.WATER)) {
            d++;
            m.move(Direction.DOWN);
        }
        return d;
    }

    /* ════════════════════════════════════════════════════════════════════
       ЗАДЕЛКА ТУННЕЛЕЙ
       ════════════════════════════════════════════════════════════════════ */

    /** Запомнить вырытый блок туннеля; при 256 записях первая по порядку выбрасывается. */
    public static void noteDug(ru.elnofen.core.colony.ColonyRuntime rt, BlockPos at, long now) {
        if (rt.tunnelDugTick.size() >= 256) {
            java.util.Iterator<BlockPos> it = rt.tunnelDugTick.keySet().iterator();
            it.next();
            it.remove();
        }
        rt.tunnelDugTick.put(at.immutable(), now);
    }

    /**
     * Засыпает старые открытые сверху ямы туннелей, не больше 16 записей за вызов. Пока рядом
     * кто-то живой, яму не трогаем.
     */
    public static void tickTunnelFill(ServerLevel level, ColonyState colony, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (rt.tunnelDugTick.isEmpty() || !Balance.mobGriefing()) return;

        Iterator<Map.Entry<BlockPos, Long>> it = rt.tunnelDugTick.entrySet().iterator();
        int budget = 16;
        // The budget covers every entry looked at, including ones skipped by continue.
        while (it.hasNext() && budget-- > 0) {
            Map.Entry<BlockPos, Long> e = it.next();
            BlockPos at = e.getKey();

            // Entries that are too recent, unloaded or occupied stay in the map; every other
            // examined entry is removed at the end.
            if (now - e.getValue() < TUNNEL_FILL_AFTER) continue;
            if (!ColonyManager.isLoaded(level, at)) continue;
            if (level.getBlockState(at).isAir() && level.canSeeSky(at.above())
                    && !NavTuning.isTempBlock(colony, at)) {
                int top = ru.elnofen.core.colony.TownPlanner.groundTop(
                        level, at.getX(), at.getZ());
                // Ground top more than one block below means the cell is not a pit at ground
                // level. For example, at Y 70 with top 65 the entry is dropped unfilled.
                if (top < at.getY() - 1) { it.remove(); continue; }
                /* Кто-то живой в столбе над ямой или под ней — ждём. */
                AABB around = new AABB(at.getX(), at.getY() - 6, at.getZ(),
                        at.getX() + 1, at.getY() + 2, at.getZ() + 1);
                if (!level.getEntitiesOfClass(LivingEntity.class, around, LivingEntity::isAlive).isEmpty())
                    continue;
                ColonyManager.placeBlockQuiet(level, at,
                        NavTuning.RESCUE_BLOCK.defaultBlockState());
                // Also dropped from tunnelDug so honestExit stops steering toward a filled cell.
                rt.tunnelDug.remove(at);
            }
            it.remove();
        }
    }

    /**
     * Честный выход из-под земли: к ближайшему вырытому блоку туннеля выше ног в радиусе 6,
     * иначе выкапываться к алтарю. Возвращает {@code true}, если путь наружу найден.
     */
    public static boolean honestExit(ServerLevel level, ColonyState colony, WarVillager body, long now) {
        ColonyRuntime rt = ru.elnofen.core.colony.ColonyManager.get().runtime(colony);
        BlockPos feet = body.blockPosition();

        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Only tunnel cells above the feet are used, within horizontal squared distance 36,
        // nearest first.
        for (BlockPos at : rt.tunnelDug) {
            if (at.getY() <= feet.getY()) continue;
            double dx = at.getX() - feet.getX(), dh = at.getZ() - feet.getZ();
            double d = dx * dx + dh * dh;
            if (d <= 6 * 6 && d < bestDist) {
                bestDist = d;
                best = at;
            }
        }
        if (best == null) {
            // If no tunnel cell is near, the result comes from climbOut toward the altar; nonzero
            // counts as a way out.
            return NavTuning.climbOut(level, colony, body, colony.altarPos, now) != 0;
        }
        // An existing walk target is kept and not overwritten.
        if (!body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET))
            BehaviorUtils.setWalkAndLookTargetMemories(body, best, 0.65f, 0);
        return true;
    }

    /** Переносит жителя на поверхность в точку {@code top} с частицами и звуком. */
    public static void teleportOut(ServerLevel level, ColonyState colony, WarVillager body, BlockPos top) {
        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                body.getX(), body.getY() + 0.5, body.getZ(), 12, 0.3, 0.5, 0.3, 0.02);
        level.playSound(null, body.blockPosition(), net.minecraft.sounds.SoundEvents.ENDERMAN_TELEPORT,
                net.minecraft.sounds.SoundSource.NEUTRAL, 0.5f, 1.2f);

        body.teleportTo(top.getX() + 0.5, top.getY(), top.getZ() + 0.5);

        level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                top.getX() + 0.5, top.getY() + 0.5, top.getZ() + 0.5, 12, 0.3, 0.5, 0.3, 0.02);
        body.setMood(Mood.QUESTION, 40);

        // Logged on every rescue, not only in debug.
        LOGGER.info("elnofen/rescue: {} — {} провалился глубоко под землю, честный выход не удался: "
                        + "возвращён на поверхность у алтаря {}", colony, body.getVillagerName(), top.toShortString());
    }

}
