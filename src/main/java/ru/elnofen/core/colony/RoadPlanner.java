package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Half;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;

public final class RoadPlanner {

  private static final Logger LOGGER = LogUtils.getLogger();
  private RoadPlanner() {}

  public static final int BRIDGE_MAX = 7;
  public static final int BRIDGE_BANK = 2;
  /** Обходов подряд, не больше. */
  public static final int DETOUR_MAX = 3;
  /**
   * Наибольший перепад между соседними участками, который ещё выравнивается ступенью.
   * Больше — дорога просто идёт по рельефу.
   */
  public static final int GRADE_MAX = 2;
  /** Сколько участков подряд должны уходить в ту же сторону, чтобы ставить ступень. */
  public static final int SUSTAIN = 3;

  private static final int HEADROOM = 2;  // верхние блоки, очищаемые для прохода

  /** Дорога от {@code from} к {@code to}: покрытие вдоль маршрута, срезы, подсыпки, ступени и мосты. */
  public static List<PlannedBlock> road(ServerLevel level, ColonyState colony, BlockPos from, BlockPos to) {
    List<PlannedBlock> out = new ArrayList<>();
    Palette p = Palette.of(colony.villagerType, 1);
    ColonyRuntime rt = ColonyManager.get().runtime(colony);

    final int[] stats = new int[4]; // 0 срезано, 1 подсыпано, 2 ступеней, 3 обходов

    // Проход собирает наземные участки; высоты выставляет grade().
    List<Col> cols = new ArrayList<>();
    // trace must run first: grade only reads the columns it collects, and bridge and lane blocks
    // are already in out.
    trace(level, colony, rt, p, from, to, out, cols, stats);
    grade(level, p, cols, out, stats);
    if (Debug.ENABLED && !out.isEmpty()) {
      LOGGER.info("elnofen[debug] дорожка {} → {}: записей {}, срез {} / подсыпка {} блоков, ступеней {}, обходов {}",
          from.toShortString(), to.toShortString(), out.size(), stats[0], stats[1], stats[2], stats[3]);
    }
    return out;
  }

  // ═══════════════════════════ проход

  /**
   * Идёт от {@code from} к {@code to} сначала по одной оси, потом по другой, обходя крутые перепады
   * сбоку. Занятые клетки и полосы у дверей разрывают цепочку участков, через воду кладётся мост.
   * Собранные наземные участки потом выравнивает {@link #grade}.
   */
  private static void trace(ServerLevel level, ColonyState colony, ColonyRuntime rt, Palette p,
                            BlockPos from, BlockPos to, List<PlannedBlock> out, List<Col> cols, int[] stats) {
    Set<Long> seen = new HashSet<>();

    int x = from.getX(), z = from.getZ();
    final int tx = to.getX(), tz = to.getZ();
    // Сначала идём по доминирующей оси, потом по второй.
    boolean xFirst = Math.abs(tx - x) >= Math.abs(tz - z);
    boolean secondLeg = false;
    int walked = Math.abs(tx - x) + Math.abs(tz - z);
    boolean onPath = level.hasChunk(x >> 4, z >> 4);
    // MIN marks an unknown previous height; while it is set, no detour or bridge is tried.
    int prevGround = onPath ? surface(level, x, z).ground : MIN; // высота последнего пройденного участка

    int detours = 0; // обходов подряд
    // Example: a Manhattan distance of 10 allows 62 steps, and detours and revisited cells use
    // them up too.
    int budget = 3 * walked + 32;  // предел шагов, чтобы не зациклиться
    seen.add(BlockPos.asLong(x, 0, z));
    for (;;) {
      boolean arrived = x == tx && z == tz;
      if (arrived || budget-- <= 0) break;

      Direction d;
      if (!secondLeg && (xFirst ? x != tx : z != tz)) {
        d = xFirst ? axisDir(tx - x, true) : axisDir(tz - z, false);
      } else {
        secondLeg = true;
        // The second leg prefers the other axis and falls back to the first one when a detour
        // pushed the position off it.
        d = (xFirst ? z != tz : x != tx) == xFirst ? axisDir(tz - z, false) : axisDir(tx - x, true);
      }
      int nx = x + d.getStepX(), nz = z + d.getStepZ();

      // Если шаг вперёд даёт крутой перепад, пробуем шагнуть вбок на почти ту же высоту.
      Direction turn = null;
      // A detour needs the cell ahead to be loaded, free and more than GRADE_MAX off the last
      // height. The side cell must be unvisited, free and within one block, at most DETOUR_MAX
      // times in a row.
      if (prevGround != MIN && detours < DETOUR_MAX && level.hasChunk(nx >> 4, nz >> 4)
          && kind(colony, rt, nx, nz) == KIND_FREE
          && Math.abs(surface(level, nx, nz).ground - prevGround) > GRADE_MAX) {
        for (Direction c : new Direction[]{d.getClockWise(), d.getCounterClockWise()}) {
          int cx = x + c.getStepX(), cz = z + c.getStepZ();
          if (!seen.contains(BlockPos.asLong(cx, 0, cz)) && level.hasChunk(cx >> 4, cz >> 4)
              && kind(colony, rt, cx, cz) == KIND_FREE
              && Math.abs(surface(level, cx, cz).ground - prevGround) <= 1) { turn = c; break; }
        }
      }

      if (turn != null) {
        x += turn.getStepX(); z += turn.getStepZ();
        detours++;
        stats[3]++;
      } else {
        x = nx; z = nz;
        detours = 0;
      }
      // An unloaded chunk breaks the chain and forgets the height, so the next cell starts fresh.
      if (!level.hasChunk(x >> 4, z >> 4)) { prevGround = MIN; cols.add(Col.BREAK); continue; }
      // A revisited cell emits nothing a second time; the step budget stops a walk that keeps
      // coming back.
      if (!seen.add(BlockPos.asLong(x, 0, z))) continue;
      int kind = kind(colony, rt, x, z);
      Surface s = surface(level, x, z);

      if (kind == KIND_BLOCKED) { cols.add(Col.BREAK); prevGround = s.ground; continue; }

      if (!s.fluid) {
        if (s.base != null) {
          if (kind == KIND_LANE) {
            // Полоса у двери: кладём лишь недостающее покрытие, уклон здесь не выравниваем.
            cols.add(Col.BREAK);
            if (!isRoad(s.top)) emit(out, level, new BlockPos(x, s.ground, z), s.base);
            prevGround = s.ground;
          } else {
            cols.add(new Col(x, z, s.ground, s.base, s.stair));
            prevGround = s.ground;
          }
        } else { cols.add(Col.BREAK); prevGround = s.ground; }
        continue;
      }

      int span = (kind == KIND_FREE && prevGround != MIN) ? bridgeSpan(level, colony, rt, x, z, d, prevGround) : -1;
      // Water with no bank in reach, or reached from a non-free cell or with an unknown height,
      // ends the whole road.
      if (span < 0) break;
      // Вода: мост над поверхностью до подходящего берега.
      int deckY = s.ground + 1;
      BlockPos last = new BlockPos(x, deckY, z);
      // The deck covers water cells 0 to span-1. The position is left on the last of them, so the
      // next step lands on the bank.
      for (int i = 0; i < span; i++) {
        last = new BlockPos(x + d.getStepX() * i, deckY, z + d.getStepZ() * i);
        seen.add(BlockPos.asLong(last.getX(), 0, last.getZ()));
        bridge(out, level, last, d, p);
      }
      x = last.getX(); z = last.getZ();
      prevGround = deckY;
      cols.add(Col.BREAK); // мост разрывает цепочку: уклон через него не выравнивается
    }
  }

  // ═══════════════════════════ уклон

  /**
   * Превращает пройденные участки в профиль: целевые высоты, срезы, подсыпки и ступени.
   * {@code BREAK} разделяет цепочку на независимые отрезки.
   */
  private static void grade(ServerLevel level, Palette p, List<Col> cols, List<PlannedBlock> out, int[] stats) {
    final int n = cols.size();
    int[] gy = new int[n];
    int[] stepY = new int[n];
    Direction[] stepDir = new Direction[n];
    int seg = 0;
    for (int i = 0; i < n; i++) {
      Col c = cols.get(i);
      // seg is the index of the first column after a break, and that column keeps its own ground.
      if (c == Col.BREAK) { seg = i + 1; continue; }

      if (i == seg) { gy[i] = c.ground; continue; }
      // Compares with the previous target height, not its ground, so a graded slope changes by one
      // block per column.
      int prev = gy[i - 1];
      int delta = c.ground - prev;
      if (delta == 0) { gy[i] = prev; continue; }
      if (Math.abs(delta) > GRADE_MAX) {
        // Слишком крутой перепад ступенью не выровнять: идём по рельефу.
        gy[i] = c.ground;
        continue;
      }

      int dir = Integer.signum(delta);
      // Example: with target 64, grounds 65, 66, 66 are a sustained rise and this column gets 65,
      // while grounds 65, 64 leave it at 64.
      if (sustained(cols, i, prev, dir)) {
        gy[i] = prev + dir;
        Col last = cols.get(i - 1);
        if (dir > 0) {
          // на колонке последней на подъём
          stepY[i - 1] = prev + 1;
          stepDir[i - 1] = dirBetween(last, c);
        } else {
          // ступень на первой колонке спуска
          stepY[i] = prev;
          stepDir[i] = dirBetween(c, last);
        }
      } else {
        gy[i] = prev; // одинокая кочка не стоит ступени: оставляем прежнюю высоту
      }
    }

    // ─── укладка каждого участка по его целевой высоте
    BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
    for (int i = 0; i < n; i++) {
      Col c = cols.get(i);
      if (c == Col.BREAK) continue;

      int gext = gy[i], ex = c.x, ez = c.z;
      boolean ok = true;
      if (gext < c.ground) {
        // Срез проверяется целиком до первой правки: все снимаемые блоки должны быть грунтом,
        // растением или дорогой, без жидкости.
        for (int y = c.ground; y > gext && ok; y--) {
          m.set(ex, y, ez);
          BlockState s = level.getBlockState(m);
          ok = level.getFluidState(m).isEmpty()
              && (Plans.isTerrain(s) || Plans.isPlant(s) || isRoad(s));
        }
        m.set(ex, gext, ez);
        BlockState bs = level.getBlockState(m);
        // The exposed block must take a road surface as well, or the cut is dropped.
        ok = ok && roadFor(bs) != null && level.getFluidState(m).isEmpty();
        if (ok) {
          for (int y = c.ground; y > gext; y--) { emit(out, level, new BlockPos(ex, y, ez), Blocks.AIR.defaultBlockState()); stats[0]++; }
          emit(out, level, new BlockPos(ex, gext, ez), roadFor(bs));
        }
      } else if (gext > c.ground) {
        // Подсыпка — грунтом по нижнему блоку. Проверяется тоже целиком.
        m.set(ex, c.ground, ez);
        BlockState bsExt = GroundKeeper.fillBlock(level.getBlockState(m)).defaultBlockState();
        for (int y = c.ground + 1; y <= gext && ok; y++) {
          m.set(ex, y, ez);
          BlockState s = level.getBlockState(m);
          ok = level.getFluidState(m).isEmpty()
              && (s.isAir() || Plans.isPlant(s) || s.getBlock() instanceof StairBlock);
        }
        if (ok) {
          // Example: ground 63 and target 65 emit fill at 64 and a path at 65, counting 2.
          for (int y = c.ground + 1; y < gext; y++) { emit(out, level, new BlockPos(ex, y, ez), bsExt); stats[1]++; }
          emit(out, level, new BlockPos(ex, gext, ez), Blocks.DIRT_PATH.defaultBlockState());
          stats[1]++;
        }
      } else {
        // Высота совпала: просто кладём покрытие.
        emit(out, level, new BlockPos(ex, gext, ez), c.base);
      }

      // A rejected cut or fill also skips its stair and the headroom clearing.
      if (!ok) continue;

      // Ступень над участком, если уклон её требует.
      if (stepDir[i] != null) {
        BlockState stair = p.wallStairs.defaultBlockState().setValue(StairBlock.FACING, stepDir[i]);
        emit(out, level, new BlockPos(ex, stepY[i], ez), stair);
        stats[2]++;
      } else if (c.stair && gext <= c.ground) {
        // Старая ступень над участком больше не нужна.
        emit(out, level, new BlockPos(ex, c.ground + 1, ez), Blocks.AIR.defaultBlockState());
      }
      // Clearing starts above a placed stair; otherwise target 64 clears 65 and 66. Only non-solid
      // blocks without fluid are removed.
      int from = stepDir[i] != null ? stepY[i] + 1 : gext + 1;
      for (int y = from; y <= gext + HEADROOM; y++) {
        m.set(ex, y, ez);
        BlockState s = level.getBlockState(m);
        if (!s.isAir() && !s.isSolid() && level.getFluidState(m).isEmpty())
          emit(out, level, m.immutable(), Blocks.AIR.defaultBlockState());
      }
    }
  }

  /** Перепад держится в ту же сторону на {@link #SUSTAIN} участков подряд (или до разрыва цепочки). */
  private static boolean sustained(List<Col> cols, int i, int ground, int dir) {
    // Checks up to SUSTAIN columns from i. A break or the end of the list before that still counts
    // as sustained.
    for (int j = i, run = 0; j < cols.size() && run < SUSTAIN; j++, run++) {
      Col c = cols.get(j);
      if (c == Col.BREAK) break;
      if (Integer.signum(c.ground - ground) != dir) return false;
    }
    return true;
  }

  /**
   * Поверхность в точке: высота, верхний блок, покрытие дороги ({@code null} — не годится),
   * признак нижней ступени над дорогой и признак жидкости.
   */
  private record Surface(int ground, BlockState top, BlockState base, boolean stair, boolean fluid) {}

  private static Surface surface(ServerLevel level, int x, int z) {
    int ground = TownPlanner.top(level, x, z);
    BlockPos gp = new BlockPos(x, ground, z);
    BlockState top = level.getBlockState(gp);
    // Fluid at the ground or just above it marks water, which never gets a road surface.
    boolean fluid = !level.getFluidState(gp).isEmpty() || !level.getFluidState(gp.above()).isEmpty();
    // A bottom-half stair on road-capable ground is read as the block below it and flagged, so
    // grade can clear it when it is no longer needed.
    if (!fluid && top.getBlock() instanceof StairBlock && top.getValue(StairBlock.HALF) == Half.BOTTOM) {
      BlockState low = level.getBlockState(gp.below());
      if (isRoad(low) || roadFor(low) != null) return new Surface(ground - 1, low, roadFor(low), true, false);
    }
    return new Surface(ground, top, fluid ? null : roadFor(top), false, fluid);
  }

  /** Длина моста через воду до берега (−1 — подходящего берега нет). */
  private static int bridgeSpan(ServerLevel level, ColonyState colony, ColonyRuntime rt, int x, int z, Direction d, int prevGround) {
    // Scans offsets 0 to BRIDGE_MAX + 8. The first dry cell ends the scan, and its offset is the
    // number of water cells to cover.
    for (int span = 0; span <= BRIDGE_MAX + 8; span++) {
      int ax = x + d.getStepX() * span, az = z + d.getStepZ() * span;
      if (!level.hasChunk(ax >> 4, az >> 4)) return -1;
      Surface sf = surface(level, ax, az);
      if (sf.fluid) continue;
      // Дальний берег: близко по высоте, свободен и годится под дорогу.
      return span > 0 && Math.abs(sf.ground - prevGround) <= GRADE_MAX && kind(colony, rt, ax, az) == KIND_FREE && sf.base != null
          ? span : -1;
    }
    return -1;
  }

  /** Настил моста + перила. */
  private static void bridge(List<PlannedBlock> out, ServerLevel level, BlockPos at, Direction d, Palette p) {
    // The deck is three slabs wide, and fences go two blocks out on each side, only into free
    // space.
    Direction[] side = {d.getClockWise(), d.getCounterClockWise()};
    BlockState slab = p.slab.defaultBlockState();
    if (free(level, at)) emit(out, level, at, slab);
    for (Direction s : side) {
      BlockPos bp = at.relative(s);
      if (free(level, bp)) emit(out, level, bp, slab);
    }
    BlockState fence = p.fence.defaultBlockState();
    for (Direction s : side) {
      BlockPos rp = at.relative(s, 2);
      if (!free(level, rp)) continue;

      BlockState under = level.getBlockState(rp.below());
      // No fence stands on road or on a slab, so a neighbouring path or deck stays open.
      if (isRoad(under) || under.is(p.slab)) continue;
      emit(out, level, rp, fence);
    }
  }

  // ═══════════════════════════ фонари

  /** Столб с фонарём в три блока высотой. Пусто — не влезает. */
  public static List<PlannedBlock> lampPost(ServerLevel level, Palette lamp, BlockPos sp) {
    if (!free(level, sp.above()) || !free(level, sp.above(2)) || !free(level, sp.above(3))) return List.of();
    BlockState post = lamp.lampPost().defaultBlockState();
    BlockState head = (lamp.lanternLight() ? lamp.light : Blocks.LANTERN)
        .defaultBlockState().setValue(LanternBlock.HANGING, false);
    List<PlannedBlock> r = new ArrayList<>(3);
    emit(r, level, sp.above(), post);
    emit(r, level, sp.above(2), post);
    emit(r, level, sp.above(3), head);
    return r;
  }

  /** Палитра фонарей по уровню алтаря колонии. */
  public static Palette lampPalette(ColonyState colony) {
    return Palette.of(colony.villagerType, Math.max(1, colony.level(BuildingType.ALTAR)));
  }

  private static boolean free(ServerLevel level, BlockPos p) {
    BlockState s = level.getBlockState(p);
    return (s.isAir() || s.canBeReplaced()) && s.getFluidState().isEmpty();
  }

  // ═══════════════════════════ утилиты

  private static Direction axisDir(int delta, boolean xAxis) {
    if (xAxis) return delta >= 0 ? Direction.EAST : Direction.WEST;
    return delta >= 0 ? Direction.SOUTH : Direction.NORTH;
  }

  private static int emit(List<PlannedBlock> out, ServerLevel level, BlockPos p, BlockState s) {
    // Такой блок уже стоит — записывать нечего.
    if (level.getBlockState(p).is(s.getBlock())) return -1;
    out.add(new PlannedBlock(p, s, false));
    return out.size() - 1;
  }

  private static net.minecraft.core.Direction dirBetween(Col a, Col b) {
    int dx = Integer.signum(b.x - a.x), dz = Integer.signum(b.z - a.z);
    if (dx != 0 && dz == 0) return dx > 0 ? Direction.EAST : Direction.WEST;
    if (dz != 0 && dx == 0) return dz > 0 ? Direction.SOUTH : Direction.NORTH;
    // Diagonal neighbours resolve to the X direction, and equal positions give SOUTH.
    return dx != 0 ? (dx > 0 ? Direction.EAST : Direction.WEST) : Direction.SOUTH;
  }

  static BlockState roadFor(BlockState s) {
    // Natural ground turns into dirt path, gravel and cobblestone stay as they are, and anything
    // else cannot carry a road.
    if (s.is(BlockTags.DIRT) || s.is(Blocks.GRASS_BLOCK) || s.is(Blocks.DIRT_PATH)
        || s.is(BlockTags.SAND) || s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.SNOW))
      return Blocks.DIRT_PATH.defaultBlockState();
    if (s.is(Blocks.GRAVEL) || s.is(Blocks.COBBLESTONE)) return s;
    return null;
  }

  public static boolean isRoad(BlockState s) {
    return s.is(Blocks.DIRT_PATH) || s.is(Blocks.GRAVEL) || s.is(Blocks.COBBLESTONE);
  }

  /**
   * Вид клетки: занята (кольцо, постройка, крыльцо, площадь у алтаря, участок плана, фонарь),
   * полоса у двери или свободна.
   */
  private static int kind(ColonyState colony, ColonyRuntime rt, int x, int z) {
    BlockPos probe = new BlockPos(x, colony.altarPos.getY(), z);
    // All checks use the altar height, and any blocking test wins over a door lane.
    if (TownPlanner.onRing(colony, probe, 2.5)) return KIND_BLOCKED;

    boolean lane = false;
    for (Building b : colony.buildings) {
      if (b.type.isRing() || b.state == Building.State.DESTROYED) continue;
      if (x >= b.origin.getX() && x < b.origin.getX() + b.footprintX()
          && z >= b.origin.getZ() && z < b.origin.getZ() + b.footprintZ()) return KIND_BLOCKED;
      if (Plans.inPorch(b, new BlockPos(x, b.origin.getY(), z))) return KIND_BLOCKED;
      if (DoorKeeper.onLane(rt, b, x, z)) lane = true;
    }
    BlockPos altar = colony.altarPos;
    int hub = colony.level(BuildingType.ALTAR) >= 2 ? 6 : 4;
    // A square hub around the altar: 9 by 9 cells, or 13 by 13 from altar level 2.
    if (Math.abs(x - altar.getX()) <= hub && Math.abs(z - altar.getZ()) <= hub) return KIND_BLOCKED;

    // Участок плана, занятый под ещё не поставленную постройку.
    TownPlan.Plot cell = colony.townPlan.plotAt(x, z);
    if (cell != null && !cell.type.isEmpty() && cell.buildingId < 0) return KIND_BLOCKED;
    if (colony.townPlan.litNear(x, z, 1)) return KIND_BLOCKED;
    return lane ? KIND_LANE : KIND_FREE;
  }

  /** Наземный участок дороги; {@code BREAK} разрывает цепочку. */
  private record Col(int x, int z, int ground, BlockState base, boolean stair) {
    /**
     * Compared by identity; its MIN_VALUE ground is never used as a height.
     */
    static final Col BREAK = new Col(0, 0, Integer.MIN_VALUE, null, false);
  }

  private static final int KIND_FREE = 0, KIND_BLOCKED = 1, KIND_LANE = 2;
  private static final int MIN = Integer.MIN_VALUE;
}
