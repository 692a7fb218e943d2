package ru.elnofen.core.ai;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorUtils;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Навигация жителей: штрафы пути, двери и калитки, люки-ловушки, паркур-прыжки,
 * кладка опор и лестниц, выход из ям и воды, учёт временных блоков.
 *
 * Все блок-действия (ставить/ломать) уважают флаг mobGriefing.
 */
public final class NavTuning {

    /**
     * Holder of static helpers only; never instantiated.
     */
    private NavTuning() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Общий рубильник отладочных логов. */
    public static final boolean DEBUG = Debug.ENABLED;

    /** Расстояние от своего кольца, в котором не ставим и не копаем. */
    private static final double RING_DIG_GUARD = 2.5;
    /** Глубина проверки ловушки вниз (блоки). */
    private static final int TRAP_DEPTH = 4;

    /** Штраф пути для клеток рядом с огнём. */
    public static final float FIRE_NEIGHBOR_MALUS = 12.0F;

    /** Блок аварийной подсыпки. */
    public static final Block RESCUE_BLOCK = Blocks.DIRT;
    /** Время жизни временного блока в мирное время. */
    public static final long RESCUE_TTL = 1L * 60L * 20L;
    /** Срок «вечного» блока: лестница там, откуда вылезают повторно. */
    public static final long PERMANENT_TTL = 0x1FFF_FFFF_FFFF_FFFFL;
    /** Окно, в котором повторное вылезание из той же клетки считается повтором. */
    private static final long RESCUE_REPEAT_WINDOW = 10L * 60L * 20L;
    /** Радиус поиска края ямы. */
    private static final int RIM_RADIUS = 5;
    /** Насколько край должен быть выше ног как минимум. */
    private static final int RIM_MIN_RISE = 2;
    /** Насколько край может быть выше ног как максимум. */
    private static final int RIM_MAX_RISE = 8;
    /** Сколько ступеней лестницы даёт одна единица дерева. */
    private static final int LADDERS_PER_WOOD = 4;
    /** Предел высоты лестницы из ямы. */
    public static final int LADDER_MAX_HEIGHT = 6;
    /** Сколько тиков отводится на подъём по лестнице. */
    public static final int LADDER_CLIMB_TICKS = 5 * 20;
    /** Скорость подъёма по лестнице. */
    private static final double LADDER_CLIMB_SPEED = 0.2;
    /** Лёгкий поджим к стене во время подъёма. */
    private static final double LADDER_HUG = 0.06;

    /** Сколько камня отряд берёт в поход за раз. */
    public static final int SIEGE_STONE = 32;
    /** Время жизни опоры, поставленной в наступлении или по тревоге. */
    public static final long CLIMB_TTL = 5L * 60L * 20L;
    /** Предел числа временных блоков колонии; сверх него забываем самый старый. */
    private static final int TEMP_CAP = 4096;

    /** Предел строителей на колонию. */
    public static final int MAX_BUILDERS_PER_COLONY = 4;

    /**
     * Applies this class's navigation settings to one villager. A malus of -1 makes a path type
     * impassable for the pathfinder, 0 adds no extra cost, and larger values add that cost per
     * node.
     */
    public static void setup(WarVillager v) {
        PathNavigation nav = v.getNavigation();
        nav.setCanOpenDoors(true);
        nav.setCanFloat(true);

        // деревянные двери открываем сами — идём через них
        v.setPathfindingMalus(PathType.DOOR_WOOD_CLOSED, 0.0F);
        // Open doors and door cells are made free too, so a doorway never costs more than the
        // detour around it.
        v.setPathfindingMalus(PathType.DOOR_OPEN, 0.0F);
        v.setPathfindingMalus(PathType.WALKABLE_DOOR, 0.0F);
        // кованую дверь нечем открыть — обходной путь
        v.setPathfindingMalus(PathType.DOOR_IRON_CLOSED, -1.0F);
        // вода — дорого, но возможно (плывём, см. canFloat)
        v.setPathfindingMalus(PathType.WATER, 4.0F);
        // The cell beside water is free, so walking along a shore does not also pay the water cost
        // of 4.
        v.setPathfindingMalus(PathType.WATER_BORDER, 0.0F);
        // лава и огонь — даже не подходим
        v.setPathfindingMalus(PathType.LAVA, -1.0F);
        // Lava, fire and damaging blocks are closed outright rather than made expensive, so no
        // path ever crosses them.
        v.setPathfindingMalus(PathType.FIRE, -1.0F);
        v.setPathfindingMalus(PathType.DAMAGING, -1.0F);
        // рядом с огнём — дорого, но проходимо
        v.setPathfindingMalus(PathType.FIRE_IN_NEIGHBOR, FIRE_NEIGHBOR_MALUS);
    }

    // ===================== текущая цель пути =====================

    /**
     * Направление от ног к следующему узлу пути, иначе к WALK_TARGET, иначе к недавней
     * цели ходьбы; {@code null}, если все они рядом или отсутствуют.
     */
    public static Direction towardTarget(WarVillager v) {
        // Three sources are tried in order: the next path node, then the WALK_TARGET memory, then
        // the recent walk target. Each one counts only if it is far enough away horizontally.
        Vec3 pos = v.position();
        net.minecraft.world.level.pathfinder.Path path = v.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            BlockPos node = path.getNextNodePos();
            double dx = node.getX() + 0.5 - pos.x;
            double dz = node.getZ() + 0.5 - pos.z;
            // 0.25 is a squared distance, so the next node must be more than 0.5 blocks away
            // horizontally. Node coordinates get +0.5 to aim at the block centre.
            if (dx * dx + dz * dz > 0.25) {
                return Direction.getApproximateNearest(dx, 0, dz);
            }
        }
        Optional<WalkTarget> mem = v.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        if (mem.isPresent()) {
            Vec3 target = mem.get().getTarget().currentPosition();
            // Squared threshold of 1.0: the walk target must be more than one block away. Y is
            // ignored because only a horizontal direction is wanted.
            if (target.distanceToSqr(pos) > 1.0) {
                return Direction.getApproximateNearest(target.x - pos.x, 0, target.z - pos.z);
            }
        }
        // цель уже снята из памяти: берём ту, к которой шли недавно
        BlockPos recent = v.recentWalkTarget(v.level().getGameTime(), 100);
        if (recent != null) {
            double dx = recent.getX() + 0.5 - pos.x;
            double dz = recent.getZ() + 0.5 - pos.z;
            if (dx * dx + dz * dz > 1.0) {
                return Direction.getApproximateNearest(dx, 0, dz);
            }
        }
        return null;
    }

    /** Адрес WALK_TARGET из памяти или {@code null}. */
    public static BlockPos walkTargetPos(WarVillager v) {
        Optional<WalkTarget> mem = v.getBrain().getMemory(MemoryModuleType.WALK_TARGET);
        return mem.isPresent() ? mem.get().getTarget().currentBlockPosition() : null;
    }

    /** Сколько тиков навигация не может добраться до цели; 0 — идёт. */
    public static long unreachableFor(WarVillager v, long now) {
        Optional<Long> since = v.getBrain().getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        // The difference is clamped at 0, so a start tick later than now gives 0 rather than a
        // negative count. For example, since = 1000 and now = 950 gives 0.
        return since.isPresent() ? Math.max(0, now - since.get()) : 0L;
    }

    // ===================== ловушка =====================

    public static boolean openTrapdoor(BlockState st) {
        return st.is(BlockTags.TRAPDOORS) && st.hasProperty(TrapDoorBlock.OPEN)
                && st.getValue(TrapDoorBlock.OPEN);
    }

    /** Пол, на который можно встать: открытый люк полом не считается. */
    public static boolean solidFloor(ServerLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return st.isSolid() && !openTrapdoor(st);
    }

    /**
     * Открытый люк впереди (или под блоком впереди), под которым на {@link #TRAP_DEPTH}
     * блоков нет пола либо есть лава.
     */
    public static boolean trapAhead(ServerLevel level, WarVillager v) {
        // Checked only while standing and actually moving. A horizontal speed squared of 0.01 is
        // 0.1 blocks per tick.
        if (!v.onGround() || v.getDeltaMovement().horizontalDistanceSqr() < 0.01) return false;
        Direction dir = towardTarget(v);
        if (dir == null) return false;
        BlockPos ahead = v.blockPosition().relative(dir);
        if (!ColonyManager.isLoaded(level, ahead)) return false;

        BlockPos trap;
        // There are two layouts. Either the open trapdoor is at foot level in the block ahead, or
        // it is the floor of the block ahead, one below.
        if (openTrapdoor(level.getBlockState(ahead))) {
            trap = ahead;
            // In the first layout, a solid floor right under the trapdoor means there is no drop,
            // so it is not a trap.
            if (solidFloor(level, ahead.below())) return false; // под люком сразу пол
        } else {
            trap = ahead.below();
            if (!openTrapdoor(level.getBlockState(trap))) return false;
        }
        BlockPos.MutableBlockPos p = trap.mutable();
        // Scans TRAP_DEPTH (4) blocks below the trapdoor. Lava before any floor counts as a trap,
        // and so does reaching the end without a floor.
        for (int i = 0; i < TRAP_DEPTH; i++) {
            p.move(Direction.DOWN);
            if (level.getFluidState(p).is(FluidTags.LAVA)) return true;
            if (solidFloor(level, p)) return false;
        }
        return true;
    }

    // ===================== паркур: прыжок над дырой/обрывом =====================

    /** Смещение посадки по высоте: 0, +1 (если можно вверх), −1 или {@code MIN_VALUE} — некуда. */
    private static int landing(ServerLevel level, BlockPos pos, boolean allowUp) {
        // The order sets the preference: same level first, then one up if allowed, then one down.
        // Integer.MIN_VALUE is the "nowhere" sentinel that callers compare with ==.
        if (ColonyManager.standable(level, pos)) return 0;
        if (allowUp && ColonyManager.standable(level, pos.above())) return 1;
        if (ColonyManager.standable(level, pos.below())) return -1;
        return Integer.MIN_VALUE;
    }

    /** Есть ли в пределах {@code depth} блоков вниз твёрдый блок или жидкость. */
    private static boolean floorWithin(ServerLevel level, BlockPos pos, int depth) {
        var p = pos.mutable();
        for (int i = 0; i < depth; i++) {
            p.move(Direction.DOWN);
            if (level.getBlockState(p).isSolid() || !level.getFluidState(p).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Паркур: перепрыгнуть сухую одноблочную дыру с посадкой на ±1; жителям с MLG-профессией —
     * и двухблочную.
     */
    public static boolean tryParkourJump(ServerLevel level, WarVillager v) {
        // Allowed while grounded, or just after leaving the ground with fallDistance under 0.5.
        // Never from water.
        if (!(v.onGround() || v.fallDistance < 0.5) || v.isInWater()) return false;
        Direction dir = towardTarget(v);
        if (dir == null) return false;

        BlockPos feet = v.blockPosition();
        BlockPos gap = feet.relative(dir);
        BlockPos land = feet.relative(dir, 2);
        // Checks that both the gap and the block three ahead are loaded, which covers the
        // one-block landing at 2 and the two-block landing at 3.
        if (!ColonyManager.isLoaded(level, gap) || !ColonyManager.isLoaded(level, feet.relative(dir, 3))) {
            return false;
        }
        // на месте дыры не должно быть стены и потолка над прыжком
        if (level.getBlockState(gap).isSolid() && !openTrapdoor(level.getBlockState(gap))
                || level.getBlockState(gap.above()).isSolid()) {
            return false;
        }
        // прыгаем только через сухую дыру
        if (solidFloor(level, gap.below()) || !level.getFluidState(gap.below()).isEmpty()) return false;

        // вверх приземляемся, только если над дырой свободно и под ней есть дно
        boolean litPath = !level.getBlockState(gap.above(2)).isSolid()
                && floorWithin(level, gap, 4);
        int dy = landing(level, land, litPath);
        // Horizontal push strength: 0.28 for a level or downward landing, 0.34 for landing one up,
        // 0.42 for the two-block gap.
        double speed = 0.28;
        if (dy == Integer.MIN_VALUE) {
            if (WarVillager.mlgJob(v.getJob())) {
                // The two-block jump needs the second block to be a dry hole as well: nothing
                // solid at, above or below it, and no fluid under it.
                if (level.getBlockState(land).isSolid()
                        || level.getBlockState(land.above()).isSolid()
                        || level.getBlockState(land.below()).isSolid()
                        || !level.getFluidState(land.below()).isEmpty()) {
                    return false;
                }
                // дыра в два блока: садимся на третий блок
                dy = landing(level, feet.relative(dir, 3), false);
                if (dy == Integer.MIN_VALUE) return false;
                speed = 0.42;
            } else {
                return false;
            }
        } else if (dy == 1) {
            speed = 0.34;
        }

        v.getJumpControl().jump();
        v.push(dir.getStepX() * speed, 0.0, dir.getStepZ() * speed);
        v.rescueParkour++;
        // если цель не намного выше, прыжок сбрасывает счётчик недостижимости
        BlockPos walkTarget = walkTargetPos(v);
        // The unreachable mark is cleared only when the target is less than 2 blocks above the
        // feet, or when there is no target. For example, feet y=64 and target y=66 keeps the mark,
        // because a jump cannot gain that height.
        if (walkTarget == null || walkTarget.getY() - feet.getY() < 2) {
            v.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        }
        return true;
    }

    // ===================== берег =====================

    /** Ближайшая к {@code anchor} (или к ногам) точка суши в радиусе 12 блоков, либо {@code null}. */
    public static BlockPos findShore(ServerLevel level, WarVillager v, BlockPos anchor) {
        // Searches square rings of radius 1..12 outward. The answer comes from the first ring that
        // has any standable column, so a nearer ring always wins over a farther one.
        BlockPos feet = v.blockPosition();
        var p = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (int r = 1; r <= 12; r++) {
            // From radius 7 on, every other block is tested. The step of 2 from -r still reaches
            // +r, so ring edges stay covered.
            int step = r > 6 ? 2 : 1; // дальние кольца проверяем через блок
            for (int dx = -r; dx <= r; dx += step) {
                for (int dz = -r; dz <= r; dz += step) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue; // только край квадрата
                    int x = feet.getX() + dx, z = feet.getZ() + dz;
                    // Columns in unloaded chunks are skipped, not treated as water or land.
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    int y = TownPlanner.groundTop(level, x, z) + 1;
                    // Candidates more than 6 blocks above or below the feet are ignored.
                    if (Math.abs(y - feet.getY()) > 6) continue;
                    p.set(x, y, z);
                    if (!ColonyManager.standable(level, p)) continue;
                    // With no anchor, the first standable point in scan order on the nearest ring
                    // is returned immediately.
                    if (anchor == null) return p.immutable();
                    double d = p.distSqr(anchor);
                    if (d < bestD) {
                        bestD = d;
                        best = p.immutable();
                    }
                }
            }
            if (best != null) return best; // нашлось на ближнем кольце — дальше не ищем
        }
        return null;
    }

    // ===================== двери и калитки =====================

    /**
     * Закрывает двери и калитки дома, в котором стоит житель: раз в 100 тиков проверяет
     * точки "door" плана. Калитку закрывает всегда, дверь — только в темноте, и лишь когда
     * рядом 40 тиков нет ни одного жителя.
     */
    public static void tickDoors(ServerLevel level, ColonyState colony, WarVillager v, long now) {
        // `open` holds whether it is dark outside. Doors are closed only while it is true; gates
        // are closed at any time.
        boolean open = level.isDarkOutside();
        BlockPos feet = v.blockPosition();
        Building myHouse = null;
        for (Building b : colony.buildings) {
            // The house is the first functional building whose volume contains the feet.
            if (b.isFunctional() && b.contains(feet, 0, b.height())) {
                myHouse = b;
                break;
            }
        }
        if (myHouse == null) return;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Long lastCheck = rt.doorCheckTick.get(myHouse.id);
        // The throttle is keyed by house id, so one villager's check makes every other resident
        // skip for 100 ticks.
        if (lastCheck != null && now - lastCheck < 100L) return;
        // The tick is stored before the plan lookup, so a house with no plan or no door points
        // still waits 100 ticks between attempts.
        rt.doorCheckTick.put(myHouse.id, now);

        StructurePlan plan = ColonyManager.get().cachedPlan(colony, myHouse);
        if (plan == null) return;
        List<BlockPos> doors = plan.points("door");
        if (doors.isEmpty()) return;

        // If the memory is absent, only this villager's own distance decides whether a doorway is
        // busy.
        List<LivingEntity> nearby = v.getBrain().getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES).orElse(List.of());
        for (BlockPos door : doors) {
            if (!ColonyManager.isLoaded(level, door)) continue;
            BlockState st = level.getBlockState(door);
            var gate = st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock
                    && st.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)
                    && st.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN);
            // дверь закрываем только в темноте; калитку — и днём
            var lid = open && st.getBlock() instanceof DoorBlock dd
                    && dd.isOpen(st) && st.getValue(DoorBlock.HALF) == DoubleBlockHalf.LOWER;
            // Anything that should not be closed loses its idle timestamp, so the 40-tick wait
            // restarts from scratch later.
            if (!gate && !lid) {
                rt.doorIdleSince.remove(door);
                continue;
            }

            // пока рядом стоит житель, проём не закрываем
            boolean busy = feet.closerThan(door, 2.5);
            if (!busy) {
                for (LivingEntity e : nearby) {
                    if (e instanceof WarVillager && e.blockPosition().closerThan(door, 2.5)) {
                        busy = true;
                        break;
                    }
                }
            }
            if (busy) {
                rt.doorIdleSince.remove(door);
                continue;
            }
            // The first idle sighting only records the tick. Closing happens on a later pass, at
            // least 40 ticks on. Since a house is checked at most every 100 ticks, in practice
            // this is the next check: idle first seen at 1000, closed at 1100 or later.
            Long idleSince = rt.doorIdleSince.get(door);
            if (idleSince == null) {
                rt.doorIdleSince.put(door, now);
                continue;
            }
            if (now - idleSince < 40L) continue;
            if (gate) {
                setGate(level, v, door, false);
            } else {
                DoorBlock blk = (DoorBlock) st.getBlock();
                blk.setOpen(v, level, st, door, false);
            }
            rt.doorIdleSince.remove(door);
        }
    }

    // ===================== калитки =====================

    /**
     * Открывает или закрывает калитку со звуком и игровым событием.
     * {@code false} — в точке нет калитки или чанк не загружен.
     */
    public static boolean setGate(ServerLevel level, WarVillager v, BlockPos pos, boolean open) {
        // Returns true even when the gate already had the requested state. False means only that
        // there is no gate there or the chunk is not loaded.
        if (!ColonyManager.isLoaded(level, pos)) return false;
        var st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock)
                || !st.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
            return false;
        }
        if (st.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN) != open) {
            // Flag 10 is 2|8: the change is sent to clients and re-rendered, without neighbour
            // block updates.
            level.setBlock(pos, st.setValue(net.minecraft.world.level.block.FenceGateBlock.OPEN, open), 10);
            level.playSound(null, pos, open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE,
                    SoundSource.BLOCKS, 1.0F, level.getRandom().nextFloat() * 0.1F + 0.9F);
            level.gameEvent(v, open ? GameEvent.BLOCK_OPEN : GameEvent.BLOCK_CLOSE, pos);
        }
        return true;
    }

    /**
     * Открывает закрытую калитку в точке и запоминает её, чтобы потом закрыть
     * (см. {@link #closeGates}).
     */
    public static boolean openGateAt(ServerLevel level, WarVillager v, BlockPos pos) {
        // A gate that is already open is not touched and not recorded, so this villager never
        // closes gates opened by someone else.
        if (pos == null || !ColonyManager.isLoaded(level, pos)) return false;
        var st = level.getBlockState(pos);
        if (!(st.getBlock() instanceof net.minecraft.world.level.block.FenceGateBlock)
                || !st.hasProperty(net.minecraft.world.level.block.FenceGateBlock.OPEN)
                || st.getValue(net.minecraft.world.level.block.FenceGateBlock.OPEN)) {
            return false; // уже открыта — не наша
        }
        if (!setGate(level, v, pos, true)) return false;
        Set<GlobalPos> opened = v.openedGates();
        // At most 8 gates are kept. The element dropped is the first one in the set's iteration
        // order.
        if (opened.size() >= 8) { // помним не больше восьми: самую старую забываем
            var it = opened.iterator();
            it.next();
            it.remove();
        }
        // The dimension is stored with the position so closeGates can drop entries from other
        // dimensions.
        opened.add(GlobalPos.of(level.dimension(), pos.immutable()));
        return true;
    }

    /** Открывает калитку впереди по направлению к цели или на следующем узле пути. */
    public static boolean openGateAhead(ServerLevel level, WarVillager v) {
        Direction dir = towardTarget(v);
        BlockPos ahead = v.blockPosition();
        // The block ahead toward the target is tried first. The next path node is used only if
        // that fails.
        if (dir != null && openGateAt(level, v, ahead.relative(dir))) return true;
        Path path = v.getNavigation().getPath();
        if (path != null && !path.isDone()) {
            return openGateAt(level, v, path.getNextNodePos());
        }
        return false;
    }

    /**
     * Закрывает калитки, открытые жителем. Без {@code force} не трогает калитки на
     * предыдущем и следующем узле пути и ту, в которой житель стоит. Калитку, возле которой
     * стоит другой житель, оставляет открытой до следующего раза.
     */
    public static void closeGates(ServerLevel level, WarVillager v, boolean force) {
        Set<GlobalPos> opened = v.openedGates();
        if (opened.isEmpty()) return;
        // With force, prev and next stay null, so no gate is spared for being on the path.
        BlockPos prev = null;
        BlockPos next = null;
        if (!force) {
            Path path = v.getNavigation().getPath();
            if (path != null && !path.isDone()) {
                next = path.getNextNodePos();
                Node node = path.getPreviousNode();
                prev = node != null ? node.asBlockPos() : null;
            }
        }
        Iterator<GlobalPos> it = opened.iterator();
        while (it.hasNext()) {
            GlobalPos gp = it.next();
            BlockPos pos = gp.pos();
            // Gates in another dimension or in unloaded chunks are forgotten, not kept for later.
            // This villager will not close them afterwards.
            if (!gp.dimension().equals(level.dimension()) || !ColonyManager.isLoaded(level, pos)) {
                it.remove();
                continue;
            }
            // Read as prev OR next OR (not forced AND within 1.2 of the villager). Skipped gates
            // stay in the set.
            if (pos.equals(prev) || pos.equals(next)
                    || !force && pos.closerToCenterThan(v.position(), 1.2)) {
                continue;
            }
            BlockState st = level.getBlockState(pos);
            if (!(st.getBlock() instanceof FenceGateBlock) || !st.hasProperty(FenceGateBlock.OPEN)
                    || !st.getValue(FenceGateBlock.OPEN)) {
                it.remove(); // уже закрыта или сломана
                continue;
            }
            // A gate with another villager within 2 blocks stays in the set and is retried on a
            // later call.
            if (!othersNear(level, v, pos, 2.0)) {
                setGate(level, v, pos, false);
                it.remove();
            }
        }
    }

    /**
     * Horizontal distance only; Y is ignored.
     */
    private static double dist2D(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /**
     * Точки прохода через кольцо: из плана стены (post/gate), иначе четыре точки по сторонам
     * света от алтаря; {@code outside} — житель снаружи кольца.
     */
    private static List<BlockPos> gatePoints(ColonyState c, boolean outside) {
        // The first wall that is neither planned nor destroyed is used. Its plan must already be
        // cached, otherwise the fallback points are used.
        Building wall = null;
        for (Building b : c.buildings) {
            if (b.type == BuildingType.WALL && b.state != Building.State.PLANNED
                    && b.state != Building.State.DESTROYED) {
                wall = b;
                break;
            }
        }
        if (wall != null) {
            StructurePlan plan = ColonyManager.get().cachedPlan(c, wall);
            if (plan != null) {
                // From outside, "post" points are tried first, and from inside, "gate" points. The
                // other kind is the fallback.
                List<BlockPos> pts = plan.points(outside ? "post" : "gate");
                if (!pts.isEmpty()) return pts;
                List<BlockPos> other = plan.points(outside ? "gate" : "post");
                if (!other.isEmpty()) return other;
            }
        }
        // The fallback puts one point per cardinal side on the far side of the ring from the
        // villager. For r=20, an outside villager gets points 18 blocks from the altar and an
        // inside one 22. The max(1, ...) keeps small rings from putting the point on the altar.
        int r = TownPlanner.wallRadius(c);
        List<BlockPos> out = new ArrayList<>(4);
        for (Direction d : Direction.Plane.HORIZONTAL) {
            out.add(c.altarPos.relative(d, outside ? Math.max(1, r - 2) : r + 2));
        }
        return out;
    }

    /**
     * Точка прохода через кольцо колонии с наименьшей суммой расстояний от {@code from}
     * и до {@code to}; {@code null}, если у колонии нет алтаря или стены.
     */
    public static BlockPos nearestGate(ServerLevel level, ColonyState c, BlockPos from, BlockPos to) {
        if (c == null || c.altarPos == null) return null;
        int r = TownPlanner.wallRadius(c);
        if (r <= 0) return null;
        // A point exactly at distance r counts as inside.
        boolean outside = dist2D(from, c.altarPos) > r;
        BlockPos best = null;
        double bestCost = Double.MAX_VALUE;
        for (BlockPos g : gatePoints(c, outside)) {
            // Cost is the detour through the gate. For example, from 5 away plus 30 on to the
            // target gives 35, which beats 20 + 20 = 40.
            double cost = dist2D(from, g) + dist2D(to, g);
            if (cost < bestCost) {
                bestCost = cost;
                best = g;
            }
        }
        return best;
    }

    /**
     * Если житель и цель по разные стороны кольца какой-либо колонии, ведёт жителя к
     * ближайшему проходу через кольцо.
     */
    public static boolean seekGate(ServerLevel level, ColonyState c, WarVillager v, BlockPos target, long now) {
        if (target == null) return false;
        BlockPos feet = v.blockPosition();
        // Checks every colony in the level and acts on the first ring that separates the villager
        // from its target.
        for (ColonyState enemy : ColonyManager.colonies(level)) {
            if (enemy.altarPos == null) continue;
            int r = TownPlanner.wallRadius(enemy);
            if (r <= 0) continue;
            double df = dist2D(feet, enemy.altarPos);
            double dt = dist2D(target, enemy.altarPos);
            // Skipped when both points are on the same side of this ring, since no crossing is
            // needed.
            if ((df > r) == (dt > r)) continue; // обе точки по одну сторону кольца
            if (Math.min(df, dt) > r + 40) continue; // обе далеко от кольца
            BlockPos gate = nearestGate(level, enemy, feet, target);
            // Skipped when no gate is known, or when the villager already stands within 1.5 blocks
            // of it, so it does not keep re-targeting a gate it has reached.
            if (gate == null || dist2D(feet, gate) <= 1.5) continue;
            BehaviorUtils.setWalkAndLookTargetMemories(v, gate, 0.65F, 0);
            v.setMood(Mood.QUESTION, 20);
            return true;
        }
        return false;
    }

    // ===================== камень под стройку =====================

    /** Списывает один камень из казны; {@code false}, если камня нет. */
    public static boolean takeStone(ColonyState colony) {
        int stone = colony.get(Resource.STONE);
        if (stone < 1) return false;
        colony.set(Resource.STONE, stone - 1);
        return true;
    }

    /**
     * В наступлении переводит до {@link #SIEGE_STONE} камня из казны в осадный запас —
     * не чаще раза в 12000 тиков.
     */
    public static void issueSiegeStone(ServerLevel level, ColonyState colony, long now) {
        if (colony == null || !colony.warState.isOffensive()) return;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Skips when there was an earlier issue (tick >= 0) less than 12000 ticks ago. A stored
        // tick later than now does not block, and -1 means never issued.
        if (rt.siegeStoneTick >= 0 && now - rt.siegeStoneTick < 12000L && now >= rt.siegeStoneTick) return;
        // The tick is stored even when the treasury is empty, so an empty treasury still waits
        // 12000 ticks before the next try.
        rt.siegeStoneTick = now;
        // For example, a treasury of 20 stone moves all 20 and leaves 0; a treasury of 100 moves
        // 32 and leaves 68.
        int push = Math.min(SIEGE_STONE, colony.get(Resource.STONE));
        if (push <= 0) return;
        colony.set(Resource.STONE, colony.get(Resource.STONE) - push);
        rt.siegeStone += push;
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} — отряд берёт в поход {} камня (осадный запас {})",
                colony, push, rt.siegeStone);
    }

    /** Вне наступления возвращает остаток осадного запаса в казну. */
    public static void tickSiegeStone(ServerLevel level, ColonyState colony, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (rt.siegeStone <= 0 || colony.warState.isOffensive()) return;
        colony.add(Resource.STONE, rt.siegeStone);
        LOGGER.info("elnofen: {} — остаток осадного запаса ({} камня) вернулся в казну",
                colony, rt.siegeStone);
        rt.siegeStone = 0;
        // The tick resets to -1 so the next offensive issues stone on its first call.
        rt.siegeStoneTick = -1L;
        ColonyManager.markDirty(level);
    }

    /**
     * Есть ли камень на блок: спасательная подсыпка бесплатна, в наступлении берём из
     * осадного запаса, иначе из казны.
     */
    private static boolean stoneFor(ServerLevel level, ColonyState colony, long now, boolean peaceful) {
        // Rescue placements cost nothing and never touch stone.
        if (peaceful) return true;
        if (colony.warState.isOffensive()) {
            // This check has a side effect: during an offensive it may move stone from the
            // treasury into the siege stock.
            issueSiegeStone(level, colony, now);
            return ColonyManager.get().runtime(colony).siegeStone > 0;
        }
        return colony.get(Resource.STONE) >= 1;
    }

    // ===================== кладка под ногами (башня) =====================

    private static boolean canPlace(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, long now) {
        return canPlace(level, colony, v, pos, now, false);
    }

    private static boolean canPlace(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, long now, boolean peaceful) {
        return canPlace(level, colony, v, pos, now, peaceful, false);
    }

    /**
     * Можно ли поставить опору в точке.
     *
     * @param peaceful спасательный блок: бесплатный, меньший предел одновременных строителей
     * @param free     блок уже оплачен, камень не проверяем
     */
    private static boolean canPlace(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, long now, boolean peaceful, boolean free) {
        // Checks run cheapest first. The Forge griefing event runs last, so it fires only when
        // everything else allows the block.
        if (colony == null || !Balance.mobGriefing() || level.isOutsideBuildHeight(pos)
                || !ColonyManager.isLoaded(level, pos)) return false;
        BlockState here = level.getBlockState(pos);
        // Only air or replaceable blocks such as grass or water may be overwritten.
        if (!(here.isAir() || here.canBeReplaced())) return false;
        boolean hostile = colony.warState.isOffensive() || colony.alarmActive(now);
        // A free block skips the stone check, but the ring, cap and protection rules still apply.
        if (!free && !stoneFor(level, colony, now, peaceful)) return false;
        if (onOwnRing(colony, pos)) return false;
        var rt = ColonyManager.get().runtime(colony);
        // Limit on villagers building at once: 8 during an offensive or alarm, 3 for rescue, 4
        // otherwise. A villager already in pillarUntil passes even at the cap, so it can finish
        // its climb.
        int cap = hostile ? 8 : (peaceful ? 3 : 4);
        if (rt.pillarActive(now) >= cap && !rt.pillarUntil.containsKey(v.getId())) return false;
        // A protected position is refused unless the colony is hostile (offensive or alarm) and an
        // assault placement is allowed there.
        if (Hazards.protectedByBuilding(level, pos, colony, !peaceful)
                && (!colony.warState.isOffensive() && !colony.alarmActive(now)
                || !Hazards.assaultPlaceAllowed(level, pos))) {
            return false;
        }
        return ForgeEventFactory.getMobGriefingEvent(level, v);
    }

    /**
     * Ближайший к {@code target} (или к ногам) край ямы на 2–8 блоков выше ног в радиусе
     * {@link #RIM_RADIUS}, не под защитой построек и колец; {@code null}, если такого нет.
     */
    public static BlockPos belowRim(ServerLevel level, ColonyState colony, WarVillager v, BlockPos target) {
        // Searches rings of radius 1..RIM_RADIUS. The nearest candidate within the first non-empty
        // ring wins. For feet at y=60, rim heights 62..68 qualify.
        BlockPos feet = v.blockPosition();
        var pos = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= RIM_RADIUS; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = feet.getX() + dx, z = feet.getZ() + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    int y = TownPlanner.groundTop(level, x, z) + 1;
                    int rise = y - feet.getY();
                    if (rise < RIM_MIN_RISE || rise > RIM_MAX_RISE) continue;
                    pos.set(x, y, z);
                    if (!ColonyManager.standable(level, pos)
                            || Hazards.protectedByBuilding(level, pos, colony, false)
                            || Hazards.protectedRing(level, pos, colony)) continue;
                    double d = target != null ? pos.distSqr(target) : pos.distSqr(feet);
                    if (d < bestD) {
                        bestD = d;
                        best = pos.immutable();
                    }
                }
            }
            if (best != null) return best;
        }
        return null;
    }

    private static boolean onOwnRing(ColonyState colony, BlockPos pos) {
        return TownPlanner.onRing(colony, pos, RING_DIG_GUARD);
    }

    /** Можно ли поставить леса в точке (камень списывается отдельно, {@link #payScaffold}). */
    public static boolean canScaffold(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos) {
        // Checks placement only. Stone is required to be present but is not taken here.
        if (colony == null || !Balance.mobGriefing() || level.isOutsideBuildHeight(pos)
                || !ColonyManager.isLoaded(level, pos)) return false;
        BlockState here = level.getBlockState(pos);
        if (!(here.isAir() || here.canBeReplaced()) || colony.get(Resource.STONE) < 1) return false;
        return !Hazards.protectedByBuilding(level, pos, colony) && ForgeEventFactory.getMobGriefingEvent(level, v);
    }

    public static void payScaffold(ColonyState colony) {
        takeStone(colony);
    }

    private static void placeSupport(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, long now,
            boolean peaceful) {
        placeSupport(level, colony, v, pos, now, peaceful, false);
    }

    /**
     * Ставит опору: спасательную землю бесплатно, иначе булыжник за камень из осадного
     * запаса или казны. Блок помечается временным.
     */
    private static void placeSupport(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, long now,
            boolean peaceful, boolean rescue) {
        // Rescue blocks are dirt and free. Any other block is cobblestone paid with one stone,
        // taken from the siege stock during an offensive while it lasts and from the treasury
        // otherwise.
        Block block = rescue ? RESCUE_BLOCK : Blocks.COBBLESTONE;
        ColonyManager.placeBlock(level, pos, block.defaultBlockState());
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (!rescue) {
            if (colony.warState.isOffensive() && rt.siegeStone > 0) {
                rt.siegeStone--;
            } else {
                takeStone(colony);
            }
        }
        ColonyManager.markDirty(level);
        // Marks this villager as building for the next 200 ticks, which the caps in canPlace
        // count.
        rt.pillarUntil.put(v.getId(), now + 200L);
        noteTempBlock(colony, pos, block, now,
                !colony.warState.isOffensive() && !colony.alarmActive(now) ? RESCUE_TTL : CLIMB_TTL);
        // Only paid non-peaceful blocks count toward siegePlaced.
        if (!peaceful && !rescue) {
            rt.siegePlaced++;
        }
        v.swingAndSound(level, block.defaultBlockState().getSoundType().getPlaceSound(), 1.0F);
    }

    public static boolean placeSiegeSupport(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos,
            long now, boolean siege) {
        if (colony == null || v == null || pos == null || !canPlace(level, colony, v, pos, now)) return false;
        // rescue is false here, so the block is always paid cobblestone, even when siege is false.
        placeSupport(level, colony, v, pos, now, !siege);
        return true;
    }

    public static void forgetTempBlock(ColonyState colony, BlockPos pos) {
        if (colony != null) {
            colony.tempBlocks.remove(pos);
        }
    }

    public static boolean isTempBlock(ColonyState colony, BlockPos pos) {
        return colony != null && colony.tempBlocks.containsKey(pos);
    }

    public static void noteTempBlock(ColonyState colony, BlockPos pos, Block block, long now) {
        noteTempBlock(colony, pos, block, now, RESCUE_TTL);
    }

    /** Запоминает временный блок со сроком жизни {@code ttl}; сверх {@link #TEMP_CAP} забывает самый старый. */
    public static void noteTempBlock(ColonyState colony, BlockPos pos, Block block, long now, long ttl) {
        if (colony == null) return;
        // Once the map holds TEMP_CAP (4096) entries, the first key in iteration order is
        // forgotten. Its block stays in the world.
        if (colony.tempBlocks.size() >= TEMP_CAP) {
            var it = colony.tempBlocks.keySet().iterator();
            it.next();
            it.remove();
        }
        // The key is made immutable because callers may pass a MutableBlockPos that they keep
        // moving.
        BlockPos key = pos.immutable();
        colony.tempBlocks.put(key, new ColonyState.TempBlock(key, block, now, ttl));
    }

    /** Списывает камень из осадного запаса или казны; {@code false}, если нечего списать. */
    public static boolean consumeStone(ServerLevel level, ColonyState colony, long now) {
        // Stone is checked before anything is taken, so false leaves the treasury and stock
        // unchanged.
        if (!stoneFor(level, colony, now, false)) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (colony.warState.isOffensive() && rt.siegeStone > 0) {
            rt.siegeStone--;
        } else {
            takeStone(colony);
        }
        return true;
    }

    /** Подсыпает опору в воду прямо под ногами. */
    public static boolean seaFloorStep(ServerLevel level, ColonyState colony, WarVillager v, long now) {
        BlockPos below = v.blockPosition().below();
        // Needs water right under the feet, in a cell that can be replaced.
        if (ColonyManager.isLoaded(level, below) && level.getFluidState(below).is(FluidTags.WATER)
                && level.getBlockState(below).canBeReplaced() && canPlace(level, colony, v, below, now)) {
            // Pays cobblestone even outside an offensive, because rescue is false. Only the caps
            // and lifetime follow the peaceful flag.
            placeSupport(level, colony, v, below, now, !colony.warState.isOffensive());
            return true;
        }
        return false;
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        BlockState st = level.getBlockState(pos);
        return st.isAir() || st.canBeReplaced();
    }

    /**
     * Ступень винтовой лестницы вокруг цели: ставит блок в двух блоках от её центра,
     * сдвигаясь на 45° за попытку, и поднимает жителя на него. Когда до цели не выше двух
     * блоков, добавляет площадку в сторону центра.
     */
    public static boolean stairUp(ServerLevel level, ColonyState colony, WarVillager v, BlockPos target, long now,
            boolean siege) {
        if (!v.onGround() && !v.isInWater()) return false;
        BlockPos feet = v.blockPosition();
        if (!ColonyManager.isLoaded(level, feet) || !ColonyManager.isLoaded(level, target)) return false;
        double cx = target.getX() + 0.5;
        double cz = target.getZ() + 0.5;
        // Angle of the feet around the target centre, in the X-Z plane.
        double ang = Math.atan2(feet.getZ() + 0.5 - cz, feet.getX() + 0.5 - cx);
        // чётные и нечётные жители закручивают лестницу в разные стороны
        double dir = (v.getId() & 1) == 0 ? 1.0 : -1.0;
        for (int attempt = 1; attempt <= 3; attempt++) {
            // Tries offsets of 45°, 90° and 135° from the current angle, at radius 2. For example,
            // centre (10.5, 10.5), angle 0 and dir +1: the first try is (10.5+1.41, 10.5+1.41),
            // which floors to step (11, y, 11).
            double a = ang + dir * attempt * (Math.PI / 4);
            // The step block goes at foot level and the villager is lifted onto it.
            BlockPos step = new BlockPos(Mth.floor(cx + Math.cos(a) * 2.0), feet.getY(),
                    Mth.floor(cz + Math.sin(a) * 2.0));
            // Needs two free blocks above the step for the villager's body.
            if (step.equals(feet) || !ColonyManager.isLoaded(level, step) || !free(level, step.above())
                    || !free(level, step.above(2))) {
                continue;
            }
            Block block = stairBlock(level, colony, now);
            // Planks count as already paid, so canPlace skips its stone check for them. A refusal
            // here ends the whole attempt rather than trying the next angle.
            if (block == null || !canPlace(level, colony, v, step, now, false, block != Blocks.COBBLESTONE)) {
                return false;
            }
            // Navigation is stopped before the teleport, so the old path does not pull the
            // villager back off the step.
            v.getNavigation().stop();
            placeStair(level, colony, v, step, block, now, siege);
            v.teleportTo(step.getX() + 0.5, step.getY() + 1.0, step.getZ() + 0.5);
            v.fallDistance = 0;
            v.allowHeight(200);
            // Once the new standing height is at most 2 below the target, up to three pad blocks
            // are added: toward the centre, to its clockwise side, and the diagonal between them.
            // Each pad picks and pays for its own block.
            if (target.getY() - (step.getY() + 1) <= 2) {
                int n = 0;
                Direction facing = Direction.getApproximateNearest(cx - (step.getX() + 0.5), 0.0,
                        cz - (step.getZ() + 0.5));
                for (BlockPos pad : new BlockPos[]{step.relative(facing),
                        step.relative(facing.getClockWise()),
                        step.relative(facing).relative(facing.getClockWise())}) {
                    Block padBlock = stairBlock(level, colony, now);
                    if (padBlock != null && n < 3 && free(level, pad) && free(level, pad.above())
                            && canPlace(level, colony, v, pad, now, false, padBlock != Blocks.COBBLESTONE)) {
                        placeStair(level, colony, v, pad, padBlock, now, siege);
                        n++;
                    }
                }
            }
            return true;
        }
        return false;
    }

    /** Булыжник, если есть камень, иначе доски, если есть дерево, иначе {@code null}. */
    private static @Nullable Block stairBlock(ServerLevel level, ColonyState colony, long now) {
        // Cobblestone is preferred. During an offensive this check may first move stone into the
        // siege stock.
        if (stoneFor(level, colony, now, false)) {
            return Blocks.COBBLESTONE;
        }
        return colony.get(Resource.WOOD) >= 1 ? Blocks.OAK_PLANKS : null;
    }

    private static void placeStair(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, Block block,
            long now, boolean siege) {
        ColonyManager.placeBlock(level, pos, block.defaultBlockState());
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (block == Blocks.COBBLESTONE) {
            if (colony.warState.isOffensive() && rt.siegeStone > 0) {
                rt.siegeStone--;
            } else {
                takeStone(colony);
            }
        } else {
            // Wood never goes below zero.
            colony.set(Resource.WOOD, Math.max(0, colony.get(Resource.WOOD) - 1));
        }
        ColonyManager.markDirty(level);
        rt.pillarUntil.put(v.getId(), now + 200L);
        // Stair blocks live a fixed 2400 ticks, whatever the war state.
        noteTempBlock(colony, pos, block, now, 2400L);
        if (siege) {
            rt.siegePlaced++;
        }
        v.swingAndSound(level, block.defaultBlockState().getSoundType().getPlaceSound(), 1.0F);
    }

    /** Столб под собой: поднимает жителя на блок и ставит опору в ноги. */
    public static boolean pillarUp(ServerLevel level, ColonyState colony, WarVillager v, long now, boolean siege) {
        BlockPos feet = v.blockPosition();
        // Needs to be grounded or in water, and needs the block two above the feet clear, because
        // the head ends up there after rising one block.
        if (!v.onGround() && !v.isInWater() || !ColonyManager.isLoaded(level, feet)
                || level.getBlockState(feet.above(2)).isSolid()) {
            return false;
        }
        // Outside a siege the pillar is rescue dirt and free.
        boolean rescue = !siege;
        if (!canPlace(level, colony, v, feet, now, rescue)) return false;
        v.getNavigation().stop();
        // The villager is lifted first and then the block fills the vacated feet cell. The reverse
        // order would place the block inside the villager.
        v.teleportTo(v.getX(), feet.getY() + 1.0, v.getZ());
        v.fallDistance = 0;
        placeSupport(level, colony, v, feet, now, !siege, rescue);
        return true;
    }

    /**
     * Ставит лестницу к стене высотой 2..{@link #LADDER_MAX_HEIGHT} и запускает подъём.
     * Лестница стоит дерева; при повторном вылезании из той же клетки она бесплатна
     * и остаётся навсегда.
     */
    public static boolean ladderUp(ServerLevel level, ColonyState colony, WarVillager v, Direction wall, int height,
            long now) {
        // Heights below 2 are left to step-ups, and anything above LADDER_MAX_HEIGHT (6) is
        // refused.
        if (colony == null || height < 2 || height > LADDER_MAX_HEIGHT || !Balance.mobGriefing()) return false;
        BlockPos feet = v.blockPosition();
        if (!ColonyManager.isLoaded(level, feet) || onOwnRing(colony, feet)
                || Hazards.protectedByBuilding(level, feet, colony, false)) {
            return false;
        }
        // rim is the standing spot on top of the wall, height blocks above the wall block beside
        // the feet.
        BlockPos rim = feet.relative(wall).above(height);
        if (level.isOutsideBuildHeight(rim) || !ColonyManager.isLoaded(level, rim)
                || !ColonyManager.standable(level, rim)) {
            return false;
        }
        // The ladder faces away from the wall, so it hangs on the wall face.
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, wall.getOpposite());
        var p = new BlockPos.MutableBlockPos();
        // Every call counts as an attempt for this cell, even when the ladder is refused further
        // down.
        boolean repeat = rescueRepeat(colony, feet, now);
        long ttl = repeat ? PERMANENT_TTL : RESCUE_TTL;
        int placed = 0;
        // First pass only validates. Existing ladder blocks are reused at no cost, and any blocked
        // or unsupported cell refuses the whole ladder before anything is placed.
        for (int dy = 0; dy < height; dy++) {
            p.set(feet.getX(), feet.getY() + dy, feet.getZ());
            BlockState st = level.getBlockState(p);
            if (st.is(Blocks.LADDER)) continue;
            if (!st.isAir() && !st.canBeReplaced() || !ladder.canSurvive(level, p)) return false;
            placed++;
        }
        // When every cell already holds a ladder, nothing is paid, no griefing event fires, and
        // the climb starts at once.
        if (placed > 0) {
            if (!ForgeEventFactory.getMobGriefingEvent(level, v)) return false;
            // Ceiling division: 5 new rungs cost (5+3)/4 = 2 wood, and 4 rungs cost 1.
            int wood = (placed + LADDERS_PER_WOOD - 1) / LADDERS_PER_WOOD;
            int have = colony.get(Resource.WOOD);
            // On a repeat escape with too little wood, the ladder is free and the wood is left
            // untouched.
            if (have >= wood) {
                colony.set(Resource.WOOD, have - wood);
            } else if (!repeat) {
                if (DEBUG) {
                    LOGGER.info("elnofen[debug] {}: {} — нет дерева на лестницу из ямы {}",
                            colony, v.getVillagerName(), feet.toShortString());
                }
                return false;
            }
            for (int dy = 0; dy < height; dy++) {
                p.set(feet.getX(), feet.getY() + dy, feet.getZ());
                if (!level.getBlockState(p).is(Blocks.LADDER)) {
                    ColonyManager.placeBlock(level, p, ladder);
                    // Repeat ladders get PERMANENT_TTL, so tickTempBlocks never reaches their
                    // expiry.
                    noteTempBlock(colony, p, Blocks.LADDER, now, ttl);
                }
            }
            ColonyManager.markDirty(level);
            v.swingAndSound(level, ladder.getSoundType().getPlaceSound(), 1.0F);
        }
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // The climb has a deadline of LADDER_CLIMB_TICKS (100) from now.
        v.startLadderClimb(rim, wall, now + LADDER_CLIMB_TICKS);
        if (DEBUG) {
            LOGGER.info("elnofen[debug] {}: {} ставит лестницу из ямы {} — стена {} высотой {}, новых {}",
                    colony, v.getVillagerName(), feet.toShortString(), wall, height, placed);
        }
        return true;
    }

    /** Тик подъёма по лестнице; {@code false} — подъём окончен или сорвался. */
    public static boolean tickLadderClimb(ServerLevel level, WarVillager v, BlockPos rim, Direction wall) {
        BlockPos feet = v.blockPosition();
        // Finished once standing on ground at rim height or above.
        if (v.onGround() && feet.getY() >= rim.getY()) return false;
        // spot is the ladder column at rim height, directly above the feet where the ladder was
        // placed.
        BlockPos spot = rim.relative(wall.getOpposite());
        double dx = spot.getX() + 0.5 - v.getX();
        double dz = spot.getZ() + 0.5 - v.getZ();
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Within half a block of the rim, the villager steps forward onto it at 0.25 while keeping
        // at least 0.05 upward.
        if (v.getY() >= rim.getY() - 0.5) {
            // наверху: шаг на край
            v.setDeltaMovement(wall.getStepX() * 0.25, Math.max(v.getDeltaMovement().y, 0.05),
                    wall.getStepZ() * 0.25);
            v.fallDistance = 0;
            return true;
        }
        if (!v.onClimbable()) {
            // 0.09 is a squared distance, so the villager walks to within 0.3 blocks of the ladder
            // column before it can grab it.
            if (dx * dx + dz * dz > 0.09) {
                v.getMoveControl().setWantedPosition(spot.getX() + 0.5, v.getY(), spot.getZ() + 0.5, 0.55F);
                return true;
            }
            // Returns false, which ends the climb, when the villager is at the column but not
            // standing in a ladder block.
            return level.getBlockState(feet).is(Blocks.LADDER);
        }
        // Pulls 20% of the offset toward the column each tick, adds a slight push into the wall,
        // and rises at a constant 0.2 per tick.
        v.setDeltaMovement(dx * 0.2 + wall.getStepX() * LADDER_HUG, LADDER_CLIMB_SPEED,
                dz * 0.2 + wall.getStepZ() * LADDER_HUG);
        v.fallDistance = 0;
        v.getLookControl().setLookAt(Vec3.atCenterOf(rim));
        return true;
    }

    /** Мост: ставит опору в провал прямо перед жителем по направлению к цели. */
    public static boolean bridge(ServerLevel level, ColonyState colony, WarVillager v, BlockPos target, long now,
            boolean siege) {
        if (!v.onGround()) return false;
        BlockPos feet = v.blockPosition();
        double dx = target.getX() + 0.5 - v.getX();
        double dz = target.getZ() + 0.5 - v.getZ();
        // 2.0 is a squared distance, so targets closer than about 1.41 blocks are not bridged.
        if (dx * dx + dz * dz < 2.0) return false;
        Direction dir = Direction.getApproximateNearest(dx, 0, dz);
        BlockPos ahead = feet.relative(dir);
        BlockPos under = ahead.below();
        if (!ColonyManager.isLoaded(level, ahead) || !ColonyManager.isLoaded(level, feet.relative(dir, 2))) {
            return false;
        }
        // The block ahead and the one above it must be passable, and the two blocks under it must
        // both be empty. The gap is at least two deep.
        if (level.getBlockState(ahead).isSolid() || level.getBlockState(ahead.above()).isSolid()) return false;
        if (level.getBlockState(under).isSolid() || level.getBlockState(under.below()).isSolid()) return false;
        // дальше уже есть где стоять — перепрыгнет и так
        if (ColonyManager.standable(level, feet.relative(dir, 2))) return false;
        // Lava in the gap, or next to it, is never bridged.
        if (level.getFluidState(under).is(FluidTags.LAVA) || Hazards.adjacentLava(level, under) != null) {
            return false;
        }
        if (!canPlace(level, colony, v, under, now)) return false;
        placeSupport(level, colony, v, under, now, !siege);
        v.push(dir.getStepX() * 0.1, 0.0, dir.getStepZ() * 0.1);
        return true;
    }

    /**
     * Шаг стройки к цели: подъём (лестница или столб), если цель выше на 2+, иначе мост.
     * В мирное время — только к текущей цели ходьбы и не больше трёх блоков.
     */
    public static boolean tryBuildStep(ServerLevel level, ColonyState colony, WarVillager v, BlockPos target, long now) {
        if (colony == null || target == null || !Balance.mobGriefing() || v.isSleeping()) return false;
        boolean hostile = colony.warState.isOffensive() || colony.alarmActive(now);
        // Siege craft needs the SIEGE research and a hostile state. siege additionally needs an
        // actual offensive; an alarm alone is not enough.
        boolean siegeCraft = hostile && colony.active(Research.SIEGE);
        boolean siege = siegeCraft && colony.warState.isOffensive();
        if (!hostile) {
            BlockPos walk = walkTargetPos(v);
            if (walk == null) {
                walk = v.recentWalkTarget(now, 100L);
            }
            // In peace, building is done only toward a target within 2 blocks (distSqr 4) of the
            // current or recent walk target.
            if (walk == null || walk.distSqr(target) > 4.0) return false;
        }
        if (hostile && target.getY() > v.getBlockY() + 1 && skyTarget(level, v, target)) {
            Vertical.unreachable(v, Vertical.Why.SKY);
            return false;
        }
        // The block count per target is unlimited only while hostile and not panicking. Otherwise
        // it is 3.
        int limit = !v.isPanicking() && hostile ? Integer.MAX_VALUE : 3;
        if (v.buildBlocks(target, now) >= limit) return false;
        // Building upward while hostile needs stone. The check may move treasury stone into the
        // siege stock.
        if (hostile && target.getY() - v.getY() >= 2.0 && !stoneFor(level, colony, now, false)) {
            Vertical.unreachable(v, Vertical.Why.HEIGHT);
            return false;
        }
        BlockPos feet = v.blockPosition();
        if (!ColonyManager.isLoaded(level, feet)) return false;
        if (ColonyManager.isLoaded(level, target) && TownPlanner.isVegetation(level.getBlockState(target))) {
            return false;
        }
        int rise = target.getY() - feet.getY();
        boolean built = false;
        if (rise >= 2) {
            double dx = target.getX() + 0.5 - v.getX();
            double dz = target.getZ() + 0.5 - v.getZ();
            double dist2 = dx * dx + dz * dz;
            // While hostile every climb counts as a pit. In peace a rim must be found first.
            boolean inPit = hostile || belowRim(level, colony, v, target) != null;
            // Near enough to climb straight: within 6 blocks horizontally while hostile, 5 in
            // peace.
            boolean close = inPit && dist2 <= (hostile ? 36.0 : 25.0);
            boolean lowWall = false;
            if (inPit && !close) {
                Direction dir = Direction.getApproximateNearest(dx, 0, dz);
                BlockPos next = feet.relative(dir);
                // Farther away, the villager climbs only against a low wall ahead: 2..9 blocks
                // high while hostile, 2..4 in peace.
                int max = hostile ? 10 : 5;
                int h = ColonyManager.isLoaded(level, next) ? wallHeight(level, next, max) : 0;
                lowWall = h >= 2 && h <= max - 1;
            }
            if (close || lowWall) {
                // Reads as (hostile, rise >= 3, SCAFFOLDING researched and stairUp succeeded) or
                // else pillarUp. A pillar is the fallback whenever the stair is not taken or
                // fails.
                built = hostile && rise >= 3 && colony.active(Research.SCAFFOLDING)
                        && stairUp(level, colony, v, target, now, siege)
                        || pillarUp(level, colony, v, now, siege);
                if (built && hostile) {
                    v.noteClimb(now, feet.getY());
                }
            }
        } else if (rise >= -1) {
            built = bridge(level, colony, v, target, now, siege);
        }
        if (built) {
            v.noteBuild(now);
        }
        return built;
    }

    /** Цель выше мира или рядом с летящей целью атаки — строить к ней бесполезно. */
    private static boolean skyTarget(ServerLevel level, WarVillager v, BlockPos target) {
        // Targets more than one block above the world's maximum height are treated as unreachable.
        if (target.getY() > level.getMaxY() + 1) return true;
        LivingEntity enemy = v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        // Also treated as unreachable when a live attack target within 2 blocks of the goal is
        // airborne.
        return enemy != null && enemy.isAlive() && enemy.blockPosition().distSqr(target) <= 4.0
                && Vertical.airborne(level, enemy);
    }

    /** Постройка, под полом которой (на 3+ блока ниже фундамента) стоит точка. */
    public static Building buildingUnder(ColonyState colony, BlockPos pos) {
        for (Building b : colony.buildings) {
            // The footprint is half-open: origin inclusive, origin + footprint exclusive. For
            // origin y=64, points at y=61 or lower qualify.
            if (b.state != Building.State.DESTROYED && !b.type.isRing()
                    && pos.getX() >= b.origin.getX()
                    && pos.getX() < b.origin.getX() + b.footprintX()
                    && pos.getZ() >= b.origin.getZ()
                    && pos.getZ() < b.origin.getZ() + b.footprintZ()
                    && b.origin.getY() - pos.getY() >= 3) {
                return b;
            }
        }
        return null;
    }

    /** Переносит жителя к двери постройки (или к её центру, если двери в плане нет). */
    public static boolean doorEscape(ServerLevel level, ColonyState colony, WarVillager v, Building b) {
        StructurePlan plan = ColonyManager.get().plan(level, colony, b);
        BlockPos door = plan.firstPoint("door");
        BlockPos anchor = door != null ? door : b.center().above();
        if (!ColonyManager.isLoaded(level, anchor)) return false;
        // в самой точке стоять нельзя — ищем рядом, на том же уровне или на блок выше
        BlockPos dest = ColonyManager.standable(level, anchor) ? anchor : null;
        if (dest == null) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                for (int dy = 0; dy <= 1 && dest == null; dy++) {
                    BlockPos p = anchor.relative(d).above(dy);
                    if (ColonyManager.isLoaded(level, p) && ColonyManager.standable(level, p)) dest = p;
                }
            }
        }
        if (dest == null) return false;
        v.getNavigation().stop();
        level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(),
                6, 0.3, 0.3, 0.3, 0.02);
        // dest is already a feet position, so no +1 is added to Y.
        v.teleportTo(dest.getX() + 0.5, dest.getY(), dest.getZ() + 0.5);
        v.fallDistance = 0;
        v.setMood(Mood.QUESTION, 40);
        return true;
    }

    private static Building ownerBuilding(ColonyState colony, BlockPos pos) {
        for (Building b : colony.buildings) {
            if (b.state == Building.State.DESTROYED) continue;
            // Counts a 1-block margin around each non-destroyed building.
            if (b.contains(pos, 1, b.height())) return b;
        }
        return null;
    }

    /**
     * Стоит ли в плане постройки в этой точке непустой блок. {@code null} — план ещё
     * не загружен, ответа пока нет.
     */
    private static Boolean plannedSolidAt(ServerLevel level, ColonyState colony, Building b, BlockPos pos) {
        // A building still only planned has no project blocks yet, so the answer is false.
        if (b.state == Building.State.PLANNED) return false;
        StructurePlan plan = ColonyManager.get().cachedPlan(colony, b);
        if (plan == null) {
            // null means the plan is not loaded yet. The caller keeps the temp block and asks
            // again later.
            if (!ColonyManager.planLoaded(level, colony, b)) return null;
            plan = ColonyManager.get().plan(level, colony, b);
        }
        for (PlannedBlock pb : plan.blocks()) {
            if (pb.pos().equals(pos)) return !pb.state().isAir();
        }
        return false;
    }

    /**
     * Отмечает вылезание в клетке 4×4×4; {@code true}, если это уже второе и последующее
     * за {@link #RESCUE_REPEAT_WINDOW}.
     */
    public static boolean rescueRepeat(ColonyState colony, BlockPos pos, long now) {
        if (colony == null) return false;
        // The cell is the position shifted right by 2 on each axis. Negative coordinates floor, so
        // x=-1 falls in cell -1 and x=4..7 in cell 1.
        long cell = BlockPos.asLong(pos.getX() >> 2, pos.getY() >> 2, pos.getZ() >> 2);
        // cnt[0] holds the count and cnt[1] the last tick. Both start at 0.
        long[] cnt = ColonyManager.get().runtime(colony).rescueCells.computeIfAbsent(cell, k -> new long[2]);
        // A gap of more than 12000 ticks since the previous attempt starts the count over. Each
        // attempt refreshes the tick, so the window slides.
        if (now - cnt[1] > RESCUE_REPEAT_WINDOW) cnt[0] = 0;
        cnt[0]++;
        cnt[1] = now;
        return cnt[0] >= 2;
    }

    // ===================== снос временных блоков =====================

    /**
     * Раз в 100 тиков убирает временные блоки с истёкшим сроком. Блок, ставший частью плана,
     * просто забывается; заменённый — тоже. Спасательную землю, засыпавшую яму, оставляем.
     * Блок, на котором кто-то стоит, ждёт следующей проверки.
     */
    public static void tickTempBlocks(ServerLevel level, ColonyState colony, long now) {
        var rt = ColonyManager.get().runtime(colony);
        if (colony.tempBlocks.isEmpty()) return;
        // Runs at most every 100 ticks. A stored tick of -1 or lower means the next call runs.
        if (rt.tempBlocksTick >= 0 && now - rt.tempBlocksTick < 5 * 20) return;
        rt.tempBlocksTick = now;
        var it = colony.tempBlocks.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            BlockPos pos = e.getKey();
            var tb = e.getValue();
            // Blocks not yet expired, or in unloaded chunks, stay listed untouched.
            if (now - tb.tick() < tb.ttl() || !ColonyManager.isLoaded(level, pos)) continue;
            Building own = ownerBuilding(colony, pos);
            Boolean planned = own == null ? Boolean.FALSE : plannedSolidAt(level, colony, own, pos);
            if (planned == null) continue; // план ещё не загружен
            if (planned) {
                it.remove(); // стал проектным блоком
                continue;
            }
            BlockState st = level.getBlockState(pos);
            // A different block now stands there, so it is forgotten and left alone.
            if (!st.is(tb.block())) { it.remove(); continue; } // блок уже заменён
            // Rescue dirt that has become level with the surrounding ground is forgotten but kept
            // in the world.
            if (st.is(RESCUE_BLOCK) && fillsPit(level, pos)) {
                it.remove();
                continue;
            }
            // The box covers the two blocks above the temp block, the space an entity standing on
            // it occupies.
            if (!level.getEntitiesOfClass(LivingEntity.class, new AABB(pos.above()).inflate(0, 1, 0),
                    LivingEntity::isAlive).isEmpty()) {
                continue; // на блоке кто-то стоит
            }
            // Level event 2001 plays the block-break particles and sound for the state id.
            level.levelEvent(2001, pos, Block.getId(st));
            // Removes the block without drops.
            level.removeBlock(pos, false);
            it.remove();
        }
    }

    /** Рельеф рядом с точкой не ниже неё — блок засыпал яму. */
    private static boolean fillsPit(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int x = pos.getX() + d.getStepX(), z = pos.getZ() + d.getStepZ();
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            // Returns true if any loaded neighbour column reaches the block's height or higher.
            if (TownPlanner.groundTop(level, x, z) >= pos.getY()) return true;
        }
        return false;
    }

    /** Сводка передвижения жителей колонии в лог раз в пять секунд. */
    public static void debugTick(ServerLevel level, ColonyState colony, long now) {
        var rt = ColonyManager.get().runtime(colony);
        if (rt.moveDebugTick >= 0 && now - rt.moveDebugTick < 5 * 20) return;
        rt.moveDebugTick = now;
        int stuck = 0, inPit = 0, wet = 0, gates = 0;
        List<WarVillager> alive = rt.alive(level, colony);
        for (WarVillager wv : alive) {
            if (wv.stuckTicks() >= 60) stuck++;
            if (wv.pitTicks() > 0) inPit++;
            if (wv.isInWater()) wet++;
            gates += wv.openedGates().size();
        }
        LOGGER.info("elnofen move {}: жителей {}, застряли {}, в яме {}, копают {}, строят {}, "
                        + "в воде {}, открытых калиток {}, врем. блоков {}, вырыто {}",
                colony, alive.size(), stuck, inPit, rt.tunnelActive(now), rt.pillarActive(now),
                wet, gates, colony.tempBlocks.size(), rt.tunnelDug.size());
    }

    /** Есть ли рядом с точкой другой живой житель. */
    public static boolean othersNear(ServerLevel level, WarVillager self, BlockPos pos, double r) {
        // If the memory is present it alone decides, even when empty. The world query runs only
        // when the memory is absent. The memory test is spherical around the block centre, while
        // the query uses a box inflated by r.
        Optional<List<LivingEntity>> near = self.getBrain().getMemory(MemoryModuleType.NEAREST_LIVING_ENTITIES);
        if (near.isPresent()) {
            for (LivingEntity e : near.get()) {
                if (e == self || !(e instanceof WarVillager) || !e.isAlive()) continue;
                if (pos.closerToCenterThan(e.position(), r)) return true;
            }
            return false;
        }
        return !level.getEntitiesOfClass(WarVillager.class, new AABB(pos).inflate(r),
                e -> e != self && e.isAlive()).isEmpty();
    }

    // ===================== лестницы из планов =====================

    /**
     * Ближайшая лестница из планов построек в радиусе 10 блоков и не выше ног;
     * при равном расстоянии — более высокая.
     */
    public static BlockPos ladderTop(ColonyState colony, WarVillager v) {
        BlockPos feet = v.blockPosition();
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (Building b : colony.buildings) {
            // Only functional buildings and those under construction count, and their plans must
            // already be cached.
            if (!b.isFunctional() && b.state != Building.State.BUILDING) continue;
            StructurePlan plan = ColonyManager.get().cachedPlan(colony, b);
            if (plan == null) continue;
            for (PlannedBlock pb : plan.blocks()) {
                if (!pb.state().is(Blocks.LADDER)) continue;
                BlockPos p = pb.pos();
                int dx = p.getX() - feet.getX(), dz = p.getZ() - feet.getZ();
                // Ladders more than 10 blocks away horizontally, or above the feet, are excluded.
                if (dx * dx + dz * dz > 10 * 10 || p.getY() > feet.getY()) continue;
                // The 0.001 per block of height breaks ties only. For example, 25 at y=64 gives
                // 24.936, which beats 24.937 at y=63.
                double d = dx * dx + dz * dz - p.getY() * 0.001; // при равной дальности — выше
                if (d < bestD) {
                    bestD = d;
                    best = p;
                }
            }
        }
        return best;
    }

    // ===================== точки на суше =====================

    /** Ближайшая по кольцам точка поверхности, где можно стоять, не выше {@code maxY}. */
    public static BlockPos groundSpot(ServerLevel level, BlockPos origin, int radius, int maxY) {
        return groundSpot(level, origin, radius, maxY, level.getMinY());
    }

    /** {@link #groundSpot} с нижней границей {@code minY}. */
    public static BlockPos groundSpot(ServerLevel level, BlockPos origin, int radius, int maxY, int minY) {
        var pos = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= radius; r++) {
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = origin.getX() + dx, z = origin.getZ() + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    // The spot is the block above the column's ground top.
                    int y = TownPlanner.groundTop(level, x, z) + 1;
                    pos.set(x, y, z);
                    if (y > maxY || y < minY) continue;
                    // The first standable spot in scan order on the nearest ring is returned, not
                    // the closest one within that ring.
                    if (ColonyManager.standable(level, pos)) return pos.immutable();
                }
            }
        }
        return null;
    }

    // ===================== аварийное приземление =====================

    /** Переносит жителя вниз в точку и наносит урон от падения с исходной высоты. */
    public static void dropTo(ServerLevel level, WarVillager v, BlockPos land) {
        // Drop height is measured before the teleport. It is negative if the landing is higher.
        int drop = v.blockPosition().getY() - land.getY();
        v.rescueDrops++;
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        level.sendParticles(ParticleTypes.CLOUD, v.getX(), v.getY() + 0.2, v.getZ(), 6, 0.3, 0.1, 0.3, 0.02);
        v.teleportTo(land.getX() + 0.5, land.getY(), land.getZ() + 0.5);
        // fallDistance is reset so landing does not add fall damage on top of the explicit damage
        // below.
        v.fallDistance = 0;
        level.sendParticles(ParticleTypes.CLOUD, land.getX() + 0.5, land.getY() + 0.1, land.getZ() + 0.5,
                10, 0.4, 0.1, 0.4, 0.03);
        level.playSound(null, land, SoundEvents.GENERIC_SMALL_FALL, SoundSource.NEUTRAL, 0.8F, 1.0F);
        // Damage is dealt for the full drop with multiplier 1, as if the villager had fallen that
        // far.
        v.causeFallDamage(drop, 1.0F, level.damageSources().fall());
        v.setMood(Mood.TIRED, 40);
    }

    /** Спрыгнуть с уступа в сторону цели, если соседний блок и блок над ним свободны. */
    public static boolean jumpOff(ServerLevel level, WarVillager v, BlockPos target) {
        if (!v.onGround()) return false;
        Vec3 pos = v.position();
        double dx = target.getX() + 0.5 - pos.x, dz = target.getZ() + 0.5 - pos.z;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.3) return false; // уже над целью
        BlockPos landing = v.blockPosition().relative(Direction.getApproximateNearest(dx, 0, dz));
        if (!ColonyManager.isLoaded(level, landing)) return false;
        if (level.getBlockState(landing).isSolid() || level.getBlockState(landing.above()).isSolid()) return false;
        v.getNavigation().stop();
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getJumpControl().jump();
        // Push of 0.3 along the unit vector toward the target.
        v.push(dx / len * 0.3, 0.0, dz / len * 0.3);
        return true;
    }

    /**
     * Перенос застрявшего жителя на 2–6 блоков в сторону цели: в первую точку, где можно
     * стоять, до 6 блоков вверх или до 3 вниз. Если цель была почти на уровне ног, она
     * попадает в чёрный список на 1200 тиков.
     */
    public static boolean unstick(ServerLevel level, ColonyState colony, WarVillager v, BlockPos target, long now) {
        BlockPos feet = v.blockPosition();
        double dx = target.getX() + 0.5 - v.getX(), dz = target.getZ() + 0.5 - v.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 0.5) return false; // цель вплотную
        dx /= len;
        dz /= len;
        var pos = new BlockPos.MutableBlockPos();
        for (int r = 2; r <= 6; r++) {
            // Samples points 2..6 blocks along the unit direction toward the target.
            int x = (int) Math.floor(v.getX() + dx * r);
            int z = (int) Math.floor(v.getZ() + dz * r);
            // Stops at the first unloaded chunk instead of skipping past it.
            if (!level.hasChunk(x >> 4, z >> 4)) break;
            // по очереди вверх и вниз, начиная с уровня ног
            for (int dy = 0; dy <= 6; dy++) {
                // Visit order is dy 0, +1, -1, +2, -2, +3, -3, +4, +5, +6.
                for (int s = 1; s >= -1; s -= 2) {
                    if (dy == 0 && s < 0) continue;
                    if (s < 0 && dy > 3) continue; // вниз не глубже трёх блоков
                    pos.set(x, feet.getY() + dy * s, z);
                    if (!ColonyManager.standable(level, pos)) continue;
                    BlockPos spot = pos.immutable();
                    v.getNavigation().stop();
                    v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                    level.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                            v.getX(), v.getY() + 0.5, v.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
                    v.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                    v.setMood(Mood.QUESTION, 40);
                    // Only targets less than 2 blocks above the old feet are blacklisted, for 1200
                    // ticks. Higher targets stay eligible.
                    if (colony != null && target.getY() - feet.getY() < 2) {
                        colony.blacklist(target, now, 1200L);
                    }
                    return true;
                }
            }
        }
        return false;
    }

    /** Текущая ломка блока при выходе из ямы: позиция и накопленный прогресс. */
    public static final class DigJob {
        public BlockPos pos;
        public int progress;

        /** Снимает трещины с блока и сбрасывает прогресс. */
        public void reset(ServerLevel level, WarVillager v) {
            // Stage -1 removes the crack overlay for this villager's breaker id.
            if (pos != null) level.destroyBlockProgress(v.getId(), pos, -1);
            pos = null;
            progress = 0;
        }
    }

    // ===================== выход из ям и воды =====================

    /**
     * Стоит ли житель во рву своей колонии: на кольце рва, и в трёх блоках к центру
     * или от него рельеф поднимается на 3+ блока.
     */
    public static boolean inMoat(ServerLevel level, ColonyState colony, WarVillager v) {
        if (colony == null || colony.altarPos == null) return false;
        BlockPos feet = v.blockPosition();
        boolean in = false;
        for (Building mb : colony.buildings) {
            // Counts only within 2.5 blocks of a moat ring.
            if (mb.type == BuildingType.MOAT && TownPlanner.onRing(colony, mb, feet, 2.5)) {
                in = true;
                break;
            }
        }
        if (!in) return false;
        Direction dir = TownPlanner.facingToward(colony.altarPos.getX(), colony.altarPos.getZ(), feet);
        // Looks 3 blocks toward the altar and 3 away from it. Ground 3 or more above the feet on
        // either side confirms a moat.
        for (int dist : new int[]{3, -3}) {
            BlockPos p = feet.relative(dir, dist);
            if (ColonyManager.isLoaded(level, p)
                    && TownPlanner.groundTop(level, p.getX(), p.getZ()) >= feet.getY() + 3) {
                return true;
            }
        }
        return false;
    }

    /**
     * Выход из неглубокой воды без берега поблизости: бесплатный столб из земли под собой.
     * Не больше 10 столбов за учётный период.
     */
    public static boolean waterEscape(ServerLevel level, ColonyState colony, WarVillager v, long now) {
        // At most 10 water pillars within the period tracked by waterPillars.
        if (colony == null || !v.isInWater() || v.isSleeping() || v.waterPillars(now) >= 10) return false;
        BlockPos feet = v.blockPosition();
        if (!ColonyManager.isLoaded(level, feet) || level.getBlockState(feet.above(2)).isSolid()) return false;
        // слишком глубоко — столбом не выбраться
        if (Vertical.waterDepth(level, feet, 4) > 3) return false;
        // есть берег — плывём к нему
        if (findShore(level, v, null) != null) return false;
        // Rescue placement: free dirt, limited to 3 villagers building at once unless the colony
        // is hostile.
        if (!canPlace(level, colony, v, feet, now, true)) return false;
        v.getNavigation().stop();
        v.teleportTo(v.getX(), feet.getY() + 1.0, v.getZ());
        v.fallDistance = 0;
        placeSupport(level, colony, v, feet, now, true, true);
        v.noteWaterPillar(now);
        v.setMood(Mood.QUESTION, 30);
        return true;
    }

    /** Сколько твёрдых блоков столбиком вверх от точки, не больше {@code max}. */
    public static int wallHeight(ServerLevel level, BlockPos feet, int max) {
        var p = feet.mutable();
        int h = 0;
        // Counts from the given block upward and stops at the first non-solid block or at max.
        // Passing max 7 lets a return of 7 mean "taller than 6".
        while (h < max && level.getBlockState(p).isSolid()) {
            h++;
            p.move(Direction.UP);
        }
        return h;
    }

    /** Стена в два блока высотой, начиная с точки. */
    private static boolean wall2(ServerLevel level, BlockPos p) {
        // False for unloaded chunks, so walls there are not counted.
        return level.hasChunk(p.getX() >> 4, p.getZ() >> 4)
                && level.getBlockState(p).isSolid()
                && level.getBlockState(p.above()).isSolid();
    }

    /**
     * Житель в яме: с трёх сторон стены в два блока, либо он стоит на поверхности,
     * а с трёх сторон стены — вплотную или через соседний блок, не выше пола.
     */
    public static boolean inPit(ServerLevel level, WarVillager v) {
        BlockPos feet = v.blockPosition();
        // A solid block two above the feet rules out a pit, because there is no headroom to climb.
        if (!ColonyManager.isLoaded(level, feet)
                || level.getBlockState(feet.above(2)).isSolid()) return false;
        int walls = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (wall2(level, feet.relative(d))) walls++;
        }
        if (walls >= 3) return true;
        // The second test applies only when standing right on top of the column's surface.
        if (TownPlanner.top(level, feet.getX(), feet.getZ()) != feet.getY() - 1) return false;
        int lower = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = feet.relative(d);
            if (wall2(level, n)) { lower++; continue; }
            // соседний блок не выше пола, а за ним стена
            if (level.hasChunk(n.getX() >> 4, n.getZ() >> 4)
                    && TownPlanner.top(level, n.getX(), n.getZ()) <= feet.getY() - 1
                    && wall2(level, feet.relative(d, 2))) {
                lower++;
            }
        }
        return lower >= 3;
    }

    /**
     * Выход из ямы через самую низкую стену (с предпочтением стороны цели): ступенька,
     * лестница, подкоп или столб.
     *
     * @return 0 — ничего не сделано, 1 — копает, 2 — блок сломан или поставлен столб,
     *         3 — поставлена лестница
     */
    public static int climbOut(ServerLevel level, ColonyState colony, WarVillager v, BlockPos goal, long now) {
        BlockPos feet = v.blockPosition();
        Direction want = null;
        if (goal != null) {
            double dx = goal.getX() + 0.5 - v.getX(), dz = goal.getZ() + 0.5 - v.getZ();
            // A goal within 1 block gives no preferred side.
            if (dx * dx + dz * dz > 1) want = Direction.getApproximateNearest(dx, 0, dz);
        }
        Direction best = null;
        int bestH = 0;
        int bestCost = Integer.MAX_VALUE;
        for (Direction side : Direction.Plane.HORIZONTAL) {
            BlockPos base = feet.relative(side);
            if (!ColonyManager.isLoaded(level, base)) continue;
            int h = wallHeight(level, base, 7);
            // Skipped when the wall is absent (0) or taller than 6, which shows up as 7.
            if (h == 0 || h > 6) continue; // стены нет или она выше шести блоков
            // ниже — лучше; при равной высоте — в сторону цели
            int cost = h * 2 - (side == want ? 1 : 0);
            if (cost < bestCost) {
                bestCost = cost;
                best = side;
                bestH = h;
            }
        }
        if (best == null) {
            // With no climbable wall, the walk target is set to the goal only if the villager has
            // none.
            if (goal != null && !v.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                BehaviorUtils.setWalkAndLookTargetMemories(v, goal, 0.65F, 1);
            }
            return 0;
        }
        BlockPos wall = feet.relative(best);
        Economy.DigMode mode = Economy.canDigThrough(colony, v, now);
        // A one-block wall is a plain step. Standing on it puts the head at wall.above(2), so that
        // block must be clear.
        if (bestH == 1) {
            // ступенька в блок: мешать может только потолок над ней
            if (level.getBlockState(wall.above(2)).isSolid()) {
                return digStep(level, colony, v, wall.above(2), mode);
            }
            if (!v.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                BehaviorUtils.setWalkAndLookTargetMemories(v, wall.above(), 0.65F, 0);
            }
            return 0;
        }
        // A ladder is tried before digging, and a pillar is the last resort.
        if (ladderUp(level, colony, v, best, bestH, now)) return 3;

        // Digging the block above the wall base opens a one-block step through the wall.
        int d = digStep(level, colony, v, wall.above(), mode);
        if (d != 0) return d;
        // This pillar is rescue dirt, since siege is false.
        return bestH <= 6 && pillarUp(level, colony, v, now, false) ? 2 : 0;
    }

    /**
     * Один удар по блоку при выходе из ямы.
     *
     * @return 0 — копать нельзя, 1 — удар нанесён, 2 — блок сломан
     */
    public static int digStep(ServerLevel level, ColonyState colony, WarVillager v, BlockPos pos, Economy.DigMode mode) {
        DigJob job = v.rescueDig();
        if (mode == Economy.DigMode.NONE || !ColonyManager.isLoaded(level, pos)) {
            job.reset(level, v);
            return 0;
        }
        BlockState st = level.getBlockState(pos);
        // своё кольцо и защищённые кольца не копаем
        if (!st.isSolid() || Hazards.digCheck(level, pos, colony, null, v) != Hazards.Dig.OK
                || colony != null && TownPlanner.onRing(colony, pos, 2.5)
                || Hazards.protectedRing(level, pos, colony)
                || (mode == Economy.DigMode.SOFT && !Hazards.softDiggable(level, colony, pos, st, false))) {
            job.reset(level, v);
            return 0;
        }
        // Moving to a new block clears the old cracks. The griefing event is asked once per block,
        // not per hit.
        if (!pos.equals(job.pos)) {
            job.reset(level, v);
            if (!ForgeEventFactory.getMobGriefingEvent(level, v)) return 0;
            job.pos = pos.immutable();
        }
        // Each call adds 20 progress.
        job.progress += 20;
        int need = Hazards.digTicks(level, v, pos, st);
        v.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        v.swing(InteractionHand.MAIN_HAND);
        level.playSound(null, pos, st.getSoundType().getHitSound(), SoundSource.NEUTRAL, 0.8f, 1.0f);
        if (job.progress < need) {
            // Crack stage is progress * 10 / need, capped at 9. For need=60, 20 gives stage 3 and
            // 40 gives stage 6.
            level.destroyBlockProgress(v.getId(), pos, Math.min(9, job.progress * 10 / need));
            return 1;
        }
        level.destroyBlockProgress(v.getId(), pos, -1);
        // Breaks without drops. 512 is the recursion limit passed on for chained breaks.
        level.destroyBlock(pos, false, v, 512);
        job.pos = null;
        job.progress = 0;
        // The path is recomputed because the terrain just changed.
        v.getNavigation().recomputePath();
        return 2;
    }

    /**
     * Перенос на ближайший край ямы в радиусе 4 блоков, на 1–6 блоков выше ног и не под
     * защитой построек; ближе всего к {@code below} (или к ногам).
     */
    public static boolean rimEscape(ServerLevel level, ColonyState colony, WarVillager v, BlockPos below) {
        BlockPos feet = v.blockPosition();
        var pos = new BlockPos.MutableBlockPos();
        for (int r = 1; r <= 4; r++) {
            BlockPos best = null;
            double bestD = Double.MAX_VALUE;
            for (int dx = -r; dx <= r; dx++) {
                for (int dz = -r; dz <= r; dz++) {
                    if (Math.abs(dx) != r && Math.abs(dz) != r) continue;
                    int x = feet.getX() + dx, z = feet.getZ() + dz;
                    if (!level.hasChunk(x >> 4, z >> 4)) continue;
                    int y = TownPlanner.groundTop(level, x, z) + 1;
                    // Only rims 1..6 blocks above the feet qualify, on rings up to radius 4.
                    if (y <= feet.getY() || y > feet.getY() + 6) continue;
                    pos.set(x, y, z);
                    if (!ColonyManager.standable(level, pos)) continue;
                    if (Hazards.protectedByBuilding(level, pos, colony)) continue;
                    double d = below != null ? pos.distSqr(below) : pos.distSqr(feet);
                    if (d < bestD) {
                        bestD = d;
                        best = pos.immutable();
                    }
                }
            }
            // An empty ring moves on to the next radius. The first ring with any candidate decides
            // where the villager goes.
            if (best == null) continue;
            v.getNavigation().stop();
            level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
            v.teleportTo(best.getX() + 0.5, best.getY(), best.getZ() + 0.5);
            v.fallDistance = 0;
            v.setMood(Mood.QUESTION, 40);
            return true;
        }
        return false;
    }
}
