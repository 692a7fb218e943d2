/*
 * Collects a building blueprint as one entry per world position. Callers write in local
 * coordinates, which are shifted by the current offset, optionally mirrored on local X, and then
 * rotated by the horizontal facing into world space around origin. Each write is tagged with the
 * current section, a phase, its height and a running sequence number. The shape helpers (fills,
 * walls, roofs, stairs, arches, corridors) all funnel through set, decor, air or cut into put,
 * which throws if decor or air would replace a structural block without force. Named points record
 * world positions such as doors, bells, beds and crop plots. build sorts the entries, turns dirt
 * path under solid blocks into dirt, and freezes blocks, points, section ranges and the structural
 * count into a StructurePlan; offset, mirror and section must be set before the writes they should
 * affect.
 */
package ru.elnofen.core.structure;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.BellBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.RotatedPillarBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.WallTorchBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BellAttachType;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoorHingeSide;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;

/** Генератор схем построек: блоки пишутся в локальных координатах и поворачиваются по facing. */
public final class StructureBuilder {

    /**
     * World cell that local (0,0,0) maps to under NORTH; for other facings the plan is folded so
     * it still fills the box from origin spanning footprintX by footprintZ cells.
     */
    private final BlockPos origin;
    private final Direction facing;
    /**
     * Derived once from facing and applied to every block state written through putWorld, so
     * directional properties given in local terms come out in world terms.
     */
    private final Rotation rotation;
    /**
     * Width along local X and depth along local Z; both feed the coordinate folding in world() and
     * local() and the mirror flip.
     */
    private final int w;
    private final int d;
    /**
     * Lowest level foundation() reaches, though the foundation always goes at least one level
     * below origin.
     */
    private final int groundY;
    /**
     * Keyed by world position, so a later write to a cell replaces the earlier entry (subject to
     * put's check); build sorts by explicit keys, so insertion order does not decide the result.
     */
    private final Map<BlockPos, Entry> entries = new LinkedHashMap<>();
    /**
     * Each key keeps every recorded position in call order, duplicates included.
     */
    private final Map<String, List<BlockPos>> points = new HashMap<>();
    /**
     * The index in this list is the section id stored in entries; a repeated name gets a new id
     * rather than reopening the old one.
     */
    private final List<String> sectionNames = new ArrayList<>();
    /**
     * Incremented by every put and used as the last sort key, so writes in the same section, phase
     * and height keep their call order.
     */
    private int seq;
    /**
     * Starts at 0, so entries written before the first section() call share id 0 with the first
     * named section.
     */
    private int sectionIdx;
    /**
     * Added to local X/Z in world() and subtracted again in local().
     */
    private int offX;
    private int offZ;
    /**
     * When on, world() and local() flip local X inside the width, and putWorld mirrors block
     * states to match.
     */
    private boolean mirror;

    public StructureBuilder(BlockPos origin, Direction facing, int w, int d, int groundY) {
        this.origin = origin;
        // A vertical facing falls back to NORTH, so rotationFor and the switches in world() and
        // local() only ever meet the four horizontal cases.
        this.facing = facing.getAxis().isHorizontal() ? facing : Direction.NORTH;
        this.rotation = rotationFor(this.facing);
        this.w = w;
        this.d = d;
        this.groundY = groundY;
    }

    /**
     * Matches the coordinate folding in world(): for EAST, local +X becomes world +Z, just as
     * CLOCKWISE_90 turns an EAST-facing state to SOUTH; any non-horizontal value gets NONE.
     */
    public static Rotation rotationFor(Direction f) {
        return switch (f) {
            case SOUTH -> Rotation.CLOCKWISE_180;
            case EAST  -> Rotation.CLOCKWISE_90;
            case WEST  -> Rotation.COUNTERCLOCKWISE_90;
            default    -> Rotation.NONE;
        };
    }

    /** Размер схемы по мировой оси X после поворота на {@code f}. */
    public static int footprintX(int w, int d, Direction f) {
        // A quarter turn swaps the axes: NORTH or SOUTH keeps the width on X, while EAST or WEST
        // puts the depth there, e.g. w=5, d=7 facing EAST gives 7 along X and 5 along Z.
        return f.getAxis() == Direction.Axis.Z ? w : d;
    }

    public static int footprintZ(int w, int d, Direction f) {
        return f.getAxis() == Direction.Axis.Z ? d : w;
    }

    public int width() { return w; }
    public int depth() { return d; }
    public int groundY() { return groundY; }
    public Direction facing() { return facing; }
    public BlockPos origin() { return origin; }

    /** Следующие записи относятся к этой секции. */
    public StructureBuilder section(String name) {
        // Each call appends, so calling with a name already used starts a separate section id.
        sectionNames.add(name);
        this.sectionIdx = sectionNames.size() - 1;
        return this;
    }

    /** Сдвиг локальных координат: все последующие записи считают мировую позицию со сдвигом. */
    public StructureBuilder offset(int x, int z) {
        // Replaces the previous shift rather than adding to it; it stays in force for every later
        // local write, occupancy check and point() until changed.
        this.offX = x;
        this.offZ = z;
        return this;
    }

    public int offsetX() { return offX; }
    public int offsetZ() { return offZ; }

    /** Зеркало по локальной оси X; блок-стейты при записи тоже отзеркаливаются. */
    public StructureBuilder mirror(boolean on) {
        // Only local-coordinate writes are affected; setWorld, cutWorld and pointWorld take
        // positions as given.
        this.mirror = on;
        return this;
    }

    public boolean mirrored() {
        return mirror;
    }

    /** Запись в мировых координатах: позиция и стейт берутся как есть, без поворота и зеркала. */
    public StructureBuilder setWorld(BlockPos world, BlockState local, boolean structural, Phase phase) {
        // The state is written without mirror or rotate, so directional properties must already be
        // in world orientation; put's structural check still applies unforced.
        this.put(world, local, structural, phase, false);
        return this;
    }

    private void putWorld(BlockPos world, BlockState local, boolean structural, Phase phase) {
        this.putWorld(world, local, structural, phase, false);
    }

    /** Стейт зеркалится (если включено) и поворачивается; {@code force} разрешает затереть несущий блок. */
    private void putWorld(BlockPos world, BlockState local, boolean structural, Phase phase, boolean force) {
        // The state is flipped before rotating, in the same order world() flips local X before
        // rotating positions; FRONT_BACK swaps east and west, which is the local X flip.
        BlockState s = mirror ? local.mirror(Mirror.FRONT_BACK) : local;
        this.put(world, s.rotate(rotation), structural, phase, force);
    }

    /**
     * Single write path: air is never marked structural even when structural is true; STRUCTURE
     * and FOUNDATION writes may replace a structural entry, while DECOR and CLEAR may only with
     * force.
     */
    private void put(BlockPos world, BlockState state, boolean structural, Phase phase, boolean force) {
        boolean markStructural = structural && !state.isAir();
        // Декор или вырез не может молча затереть несущий блок - только явной заменой (force).
        Entry prev = entries.get(world);
        boolean lateOverSolid = prev != null && prev.block.structural()
                && (phase == Phase.DECOR || phase == Phase.CLEAR);
        if (!force && lateOverSolid) {
            throw new IllegalStateException("чертёж: " + phase + " поверх несущей записи в "
                    + world.toShortString() + " (" + localText(world) + "): "
                    + prev.block.state() + " <- " + state);
        }
        // A replacing entry takes the current section id and the next seq, so a rewritten cell
        // moves to where its newest write sorts in build.
        entries.put(world, new Entry(sectionIdx, phase, world.getY(), seq++,
                new PlannedBlock(world, state, markStructural, quiet(markStructural, phase))));
    }

    /**
     * Uses the offset and mirror active at the time of the throw, so the reported local
     * coordinates are relative to that offset.
     */
    private String localText(BlockPos world) {
        int[] local = local(world);
        return "x=" + local[0] + " y=" + local[1] + " z=" + local[2];
    }

    /** Обратная проекция мировой позиции в локальные координаты {x, y, z}. */
    public int[] local(BlockPos world) {
        int dx = world.getX() - origin.getX();
        int dz = world.getZ() - origin.getZ();
        int lx;
        int lz;
        switch (facing) {
            case SOUTH -> {
                lx = w - 1 - dx;
                lz = d - 1 - dz;
            }
            case EAST -> {
                lx = dz;
                lz = d - 1 - dx;
            }
            case WEST -> {
                lx = w - 1 - dz;
                lz = dx;
            }
            default -> {
                lx = dx;
                lz = dz;
            }
        }
        if (mirror) {
            lx = w - 1 - lx;
        }
        // Y comes back relative to origin, e.g. world y 64 with origin y 64 gives 0.
        return new int[]{lx - offX, world.getY() - origin.getY(), lz - offZ};
    }

    /** Записан ли уже непустой блок в локальной клетке. */
    public boolean occupied(int x, int y, int z) {
        // Projected through world(), so the current offset and mirror apply; cells never written
        // and cells holding air entries both count as free.
        Entry e = entries.get(world(x, y, z));
        return e != null && !e.block.state().isAir();
    }

    /** Есть ли уже запись для этой мировой позиции. */
    public boolean hasEntry(BlockPos world) {
        // Unlike occupied, an air entry from air() or cut() also counts.
        return entries.containsKey(world);
    }

    /** Явная замена блока (фаза DECOR), в том числе поверх несущего. */
    public StructureBuilder replace(int x, int y, int z, BlockState local) {
        // Force lets this overwrite a structural entry; the new block is stored non-structural, so
        // later decor or air may replace it without force.
        this.putWorld(world(x, y, z), local, false, Phase.DECOR, true);
        return this;
    }

    /** Клетка будет воздухом, даже если там уже записан несущий блок. */
    public StructureBuilder cut(int x, int y, int z) {
        // Forced CLEAR; the resulting air entry is never structural, so any later write may land
        // on it.
        this.putWorld(world(x, y, z), Blocks.AIR.defaultBlockState(), false, Phase.CLEAR, true);
        return this;
    }

    /** То же, что {@link #cut(int, int, int)}, но по мировой позиции. */
    public StructureBuilder cutWorld(BlockPos world) {
        // No offset, mirror or rotation is applied to the position.
        this.put(world, Blocks.AIR.defaultBlockState(), false, Phase.CLEAR, true);
        return this;
    }

    /** Вырезать прямоугольный объём. */
    public StructureBuilder cut(int x1, int y1, int z1, int x2, int y2, int z2) {
        // Bounds are normalized with min/max, so the two corners may be given in any order; each
        // cell goes through the forced single-cell cut.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int x = Math.min(x1, x2); x <= Math.max(x1, x2); x++) {
                for (int z = Math.min(z1, z2); z <= Math.max(z1, z2); z++) {
                    this.cut(x, y, z);
                }
            }
        }
        return this;
    }

    /** Очистить кольцо шириной в одну клетку вокруг плана на уровнях y1..y2. */
    public StructureBuilder clearRing(int y1, int y2) {
        // The ring sits one cell outside the plan; the X loop from -1 to w already covers the four
        // corner cells on rows z=-1 and z=d, so the side loops only need z 0..d-1. Writes go
        // through unforced air(), so a structural entry already in the ring throws, and if y1
        // exceeds y2 nothing is written.
        for (int y = y1; y <= y2; y++) {
            for (int x = -1; x <= w; x++) {
                this.air(x, y, -1);
                this.air(x, y, d);
            }
            for (int z = 0; z < d; z++) {
                this.air(-1, y, z);
                this.air(w, y, z);
            }
        }
        return this;
    }

    /** Тихими считаются ненесущие блоки фундамента. */
    private static boolean quiet(boolean structural, Phase phase) {
        // Every block written by foundation() passes structural false and is therefore quiet; air
        // written in other phases is not.
        return !structural && phase == Phase.FOUNDATION;
    }

    /** Несущий блок (фаза STRUCTURE). */
    public StructureBuilder set(int x, int y, int z, BlockState local) {
        // The state is mirrored and rotated; STRUCTURE may replace any earlier entry, structural
        // ones included, without error.
        this.putWorld(world(x, y, z), local, true, Phase.STRUCTURE);
        return this;
    }

    public StructureBuilder set(int x, int y, int z, Block block) {
        return set(x, y, z, block.defaultBlockState());
    }

    /** Декор/функциональный блок (фаза DECOR). Не может лечь поверх несущего блока. */
    public StructureBuilder decor(int x, int y, int z, BlockState local) {
        // Throws IllegalStateException if the cell already holds a structural entry; over air,
        // decor or foundation entries it simply replaces them.
        this.putWorld(world(x, y, z), local, false, Phase.DECOR);
        return this;
    }

    public StructureBuilder decor(int x, int y, int z, Block block) {
        return decor(x, y, z, block.defaultBlockState());
    }

    /** Воздух в клетке (фаза CLEAR). Не может лечь поверх несущего блока. */
    public StructureBuilder air(int x, int y, int z) {
        // Same restriction as decor: a structural entry already in the cell makes this throw.
        this.putWorld(world(x, y, z), Blocks.AIR.defaultBlockState(), false, Phase.CLEAR);
        return this;
    }

    /** Очистить весь план на уровнях minLocY..maxLocY. */
    public StructureBuilder clear(int minLocY, int maxLocY) {
        // Covers the whole w by d plan at the current offset; since each cell goes through
        // unforced air(), it only succeeds on levels with no structural entry yet.
        return this.clear(0, minLocY, 0, w - 1, maxLocY, d - 1);
    }

    /**
     * Unlike cut and fill, the bounds are not normalized, so a first bound greater than the second
     * runs its loop zero times.
     */
    public StructureBuilder clear(int lx1, int y1, int lz1, int lx2, int y2, int lz2) {
        for (int y = y1; y <= y2; y++) {
            for (int lx = lx1; lx <= lx2; lx++) {
                for (int lz = lz1; lz <= lz2; lz++) {
                    air(lx, y, lz);
                }
            }
        }
        return this;
    }

    /** Фундамент под весь план: от groundY (не выше уровня под origin) до origin. */
    public StructureBuilder foundation(Block block) {
        return foundation(0, 0, w - 1, d - 1, block);
    }

    /** Фундамент под прямоугольник плана. */
    public StructureBuilder foundation(int x1, int z1, int x2, int z2, Block block) {
        int top = origin.getY();
        // Keeps at least one layer even when groundY is at or above origin: origin y 64 with
        // groundY 60 fills y 60..63, with groundY 70 only y 63. The column stops below origin y,
        // leaving local level 0 for the floor.
        int bottom = Math.min(groundY, top - 1);
        for (int lx = x1; lx <= x2; lx++) {
            for (int lz = z1; lz <= z2; lz++) {
                for (int y = bottom; y < top; y++) {
                    // колонна берётся через world(), чтобы учесть поворот, сдвиг и зеркало
                    BlockPos w0 = world(lx, 0, lz);
                    // The default state is written unrotated and non-structural, so later walls,
                    // floors and even decor may land on these cells without error.
                    setWorld(new BlockPos(w0.getX(), y, w0.getZ()), block.defaultBlockState(), false, Phase.FOUNDATION);
                }
            }
        }
        return this;
    }

    /** Сплошной пол на уровне y=0. */
    public StructureBuilder floor(Block block) {
        // Structural fill of local level 0 over the whole w by d plan.
        return fill(0, 0, 0, w - 1, 0, d - 1, block.defaultBlockState());
    }

    /** Прямоугольный объём несущих блоков. */
    public StructureBuilder fill(int lx1, int y1, int lz1, int lx2, int y2, int lz2, BlockState local) {
        // Bounds are normalized, and every cell goes through set, so the state is mirrored,
        // rotated and marked structural.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int lx = Math.min(lx1, lx2); lx <= Math.max(lx1, lx2); lx++) {
                for (int lz = Math.min(lz1, lz2); lz <= Math.max(lz1, lz2); lz++) {
                    set(lx, y, lz, local);
                }
            }
        }
        return this;
    }

    public StructureBuilder fill(int lx1, int y1, int lz1, int lx2, int y2, int lz2, Block block) {
        return fill(lx1, y1, lz1, lx2, y2, lz2, block.defaultBlockState());
    }

    /** Прямоугольный объём декора ({@link #decor}). */
    public StructureBuilder fillDecor(int lx1, int y1, int lz1, int lx2, int y2, int lz2, BlockState local) {
        // Throws at the first cell that holds a structural entry; cells earlier in loop order stay
        // written.
        for (int y = Math.min(y1, y2); y <= Math.max(y1, y2); y++) {
            for (int lx = Math.min(lx1, lx2); lx <= Math.max(lx1, lx2); lx++) {
                for (int lz = Math.min(lz1, lz2); lz <= Math.max(lz1, lz2); lz++) {
                    decor(lx, y, lz, local);
                }
            }
        }
        return this;
    }

    /** Стены по краю прямоугольника на уровнях y1..y2 (x==x1,x2 и z==z1,z2). */
    public StructureBuilder walls(int x1, int z1, int x2, int z2, int y1, int y2, BlockState local) {
        // Only the rectangle outline is written; loops run from the first to the second bound
        // without normalizing, so reversed bounds write nothing.
        for (int y = y1; y <= y2; y++) {
            for (int lx = x1; lx <= x2; lx++) {
                for (int lz = z1; lz <= z2; lz++) {
                    boolean edge = lx == x1 || lx == x2 || lz == z1 || lz == z2;
                    if (edge) {
                        set(lx, y, lz, local);
                    }
                }
            }
        }
        return this;
    }

    public StructureBuilder walls(int x1, int z1, int x2, int z2, int y1, int y2, Block block) {
        return walls(x1, z1, x2, z2, y1, y2, block.defaultBlockState());
    }

    /** Угловые столбы прямоугольника. */
    public StructureBuilder corners(int x1, int z1, int x2, int z2, int y1, int y2, BlockState local) {
        // Four structural columns; when x1 equals x2 or z1 equals z2 the same cell is written
        // twice and the later write stands.
        for (int y = y1; y <= y2; y++) {
            set(x1, y, z1, local);
            set(x2, y, z1, local);
            set(x1, y, z2, local);
            set(x2, y, z2, local);
        }
        return this;
    }

    public StructureBuilder corners(int x1, int z1, int x2, int z2, int y1, int y2, Block block) {
        return corners(x1, z1, x2, z2, y1, y2, block.defaultBlockState());
    }

    /** Стены и угловые столбы. */
    public StructureBuilder shell(int x1, int z1, int x2, int z2, int y1, int y2, Block wall, Block corner) {
        // Corners are written after the walls, so the corner block replaces the wall block in the
        // four corner columns.
        walls(x1, z1, x2, z2, y1, y2, wall);
        return corners(x1, z1, x2, z2, y1, y2, corner);
    }

    /** Дверь на уровне y=1. */
    public StructureBuilder door(int lx, int lz, Direction doorFacing, Block doorBlock) {
        // Level 1 is the one above a floor laid at level 0.
        return door(lx, 1, lz, doorFacing, doorBlock);
    }

    /** Двухблочная дверь; нижняя половина отмечается точкой "door". */
    public StructureBuilder door(int lx, int by, int lz, Direction doorFacing, Block doorBlock) {
        // doorFacing is local and is turned with the state by putWorld; the hinge is always LEFT.
        // Both halves are structural, so later decor or air on them throws unless forced.
        BlockState lo = doorBlock.defaultBlockState()
                .setValue(DoorBlock.FACING, doorFacing)
                .setValue(DoorBlock.HINGE, DoorHingeSide.LEFT)
                .setValue(DoorBlock.HALF, DoubleBlockHalf.LOWER);
        BlockState hi = lo.setValue(DoorBlock.HALF, DoubleBlockHalf.UPPER);
        set(lx, by, lz, lo);
        set(lx, by + 1, lz, hi);
        // The point records the lower half's world position.
        return point("door", lx, by, lz);
    }

    /** Окно: панель или иной блок стены. */
    public StructureBuilder window(int lx, int y, int lz, Block pane) {
        // Written with set, so the block is structural like the wall around it.
        return set(lx, y, lz, pane.defaultBlockState());
    }

    /** Ступень с заданными FACING и HALF. */
    public StructureBuilder stairs(int lx, int y, int lz, Block stairBlock, Direction stairFacing, Half half) {
        // stairFacing is a local direction, rotated into world terms together with the state.
        BlockState st = stairBlock.defaultBlockState()
                .setValue(StairBlock.FACING, stairFacing)
                .setValue(StairBlock.HALF, half);
        return set(lx, y, lz, st);
    }

    public StructureBuilder stairs(int lx, int y, int lz, Block stairBlock, Direction stairFacing) {
        return stairs(lx, y, lz, stairBlock, stairFacing, Half.BOTTOM);
    }

    /** Полублок. */
    public StructureBuilder slab(int lx, int y, int lz, Block slabBlock, SlabType type) {
        // Structural like other set writes; the two-argument overload uses a bottom slab.
        return set(lx, y, lz, slabBlock.defaultBlockState().setValue(SlabBlock.TYPE, type));
    }

    public StructureBuilder slab(int lx, int y, int lz, Block slabBlock) {
        return slab(lx, y, lz, slabBlock, SlabType.BOTTOM);
    }

    /** Бревно вдоль {@code axis}; блок без оси кладётся как есть. */
    public StructureBuilder pillar(int lx, int y, int lz, Block log, Direction.Axis axis) {
        // The axis is local; putWorld's rotate swaps X and Z for quarter turns and leaves Y alone.
        BlockState st = log.defaultBlockState();
        if (st.hasProperty(RotatedPillarBlock.AXIS)) {
            st = st.setValue(RotatedPillarBlock.AXIS, axis);
        }
        return set(lx, y, lz, st);
    }

    /** Колокол (подвесной или напольный); отмечается точкой "bell". */
    public StructureBuilder bell(int lx, int y, int lz, Direction bellFacing, boolean ceiling) {
        // Structural; the point records the bell's world position.
        BlockState st = Blocks.BELL.defaultBlockState()
                .setValue(BellBlock.FACING, bellFacing)
                .setValue(BellBlock.ATTACHMENT, ceiling ? BellAttachType.CEILING : BellAttachType.FLOOR);
        set(lx, y, lz, st);
        return point("bell", lx, y, lz);
    }

    /**
     * Блок с горизонтальным FACING ({@link HorizontalDirectionalBlock#FACING}) или, если его нет,
     * с {@link BlockStateProperties#FACING}.
     */
    public StructureBuilder facing(int lx, int y, int lz, Block block, Direction d) {
        // Here d is the direction argument, not the depth field. The horizontal FACING is tried
        // first, then the six-way one; a block with neither is placed in its default state.
        BlockState st = block.defaultBlockState();
        if (st.hasProperty(HorizontalDirectionalBlock.FACING)) {
            st = st.setValue(HorizontalDirectionalBlock.FACING, d);
        } else if (st.hasProperty(BlockStateProperties.FACING)) {
            st = st.setValue(BlockStateProperties.FACING, d);
        }
        return set(lx, y, lz, st);
    }

    /** Факел (декор). */
    public StructureBuilder torch(int lx, int y, int lz) {
        // Decor, so this throws if the cell already holds a structural entry.
        return decor(lx, y, lz, Blocks.TORCH);
    }

    /** Настенный факел (декор). */
    public StructureBuilder wallTorch(int lx, int y, int lz, Direction dir) {
        // dir is local and is rotated with the state.
        return decor(lx, y, lz,
                Blocks.WALL_TORCH.defaultBlockState().setValue(WallTorchBlock.FACING, dir));
    }

    /** Фонарь (декор), подвесной или стоячий. */
    public StructureBuilder lantern(int lx, int y, int lz, boolean hanging) {
        // Decor, with the same restriction on structural cells as torch.
        return decor(lx, y, lz,
                Blocks.LANTERN.defaultBlockState().setValue(LanternBlock.HANGING, hanging));
    }

    /** Лестница-стремянка на уровнях y1..y2. */
    public StructureBuilder ladder(int lx, int y1, int y2, int lz, Direction dir) {
        // Written with set, so ladder cells are structural, unlike torches and lanterns; if y1
        // exceeds y2 nothing is written.
        BlockState ladder = Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, dir);
        for (int y = y1; y <= y2; y++) {
            set(lx, y, lz, ladder);
        }
        return this;
    }

    /** Люк с заданными HALF и OPEN (декор). */
    public StructureBuilder trapdoor(int lx, int y, int lz, Block trapdoor, Direction facing, Half half, boolean open) {
        // Decor rather than structural, so it cannot go into a cell that holds a structural entry.
        BlockState st = trapdoor.defaultBlockState()
                .setValue(TrapDoorBlock.FACING, facing)
                .setValue(TrapDoorBlock.HALF, half)
                .setValue(TrapDoorBlock.OPEN, open);
        return decor(lx, y, lz, st);
    }

    /** Двухблочная кровать: изножье в (lx,y,lz), изголовье на шаг в сторону {@code headward}. */
    public StructureBuilder bed(int lx, int y, int lz, Direction headward, Block bedBlock) {
        // The head is found in local space before mirror and rotation, e.g. foot (2,1,3) with
        // headward EAST gives head (3,1,3).
        int hx = lx + headward.getStepX();
        int hz = lz + headward.getStepZ();
        // кровать на занятой клетке - ошибка чертежа, а не молчаливый пропуск
        if (occupied(lx, y, lz) || occupied(hx, y, hz)) {
            throw new IllegalStateException("чертёж: кровать на занятой клетке x=" + lx + " y=" + y + " z=" + lz
                    + " (изголовье " + headward + ")");
        }
        // FACING is set to headward and rotated with the state; both halves are structural, and
        // the point marks the foot.
        BlockState foot = bedBlock.defaultBlockState()
                .setValue(BedBlock.FACING, headward)
                .setValue(BedBlock.PART, BedPart.FOOT);
        BlockState head = foot.setValue(BedBlock.PART, BedPart.HEAD);
        set(lx, y, lz, foot);
        set(hx, y, hz, head);
        return point("bed", lx, y, lz);
    }

    /** Горящий костёр. */
    public StructureBuilder campfire(int lx, int y, int lz, Direction facing) {
        // Structural and always lit.
        BlockState st = Blocks.CAMPFIRE.defaultBlockState()
                .setValue(CampfireBlock.FACING, facing)
                .setValue(CampfireBlock.LIT, true);
        return set(lx, y, lz, st);
    }

    /** Грядка: влажная пашня на уровне y и культура возраста age над ней (точка "plot"). */
    public StructureBuilder crop(int lx, int y, int lz, Block cropBlock, int age) {
        set(lx, y, lz, Blocks.FARMLAND.defaultBlockState().setValue(BlockStateProperties.MOISTURE, 7));
        // Any block that is not a CropBlock keeps its default state and ignores age.
        BlockState crop = cropBlock.defaultBlockState();
        if (cropBlock instanceof CropBlock crb) {
            // Age is clamped to the crop's maximum, e.g. 9 on a crop whose maximum is 7 gives 7.
            crop = crb.getStateForAge(Math.min(age, crb.getMaxAge()));
        }
        // The crop is decor on top of the structural farmland, which is written at the highest
        // MOISTURE value.
        decor(lx, y + 1, lz, crop);
        // The plot point marks the crop cell, one above the farmland.
        return point("plot", lx, y + 1, lz);
    }

    /** Вода (декор). */
    public StructureBuilder water(int lx, int y, int lz) {
        // Decor, so it cannot replace a structural entry.
        return decor(lx, y, lz, Blocks.WATER);
    }

    /** Двускатная крыша с коньком вдоль X; скаты спускаются к z1 и z2. */
    public StructureBuilder gableRoofX(int x1, int z1, int x2, int z2, int yBase, Block stairs, Block slab,
            Block filler, int overhang) {
        int zMin = z1 - overhang;
        int zMax = z2 + overhang;
        int xMin = x1 - overhang;
        int xMax = x2 + overhang;
        // One layer per row pair from the eaves to the ridge: with n = zMax-zMin+1 cells, layers =
        // (n+1)/2. Example: z1=0, z2=4, overhang 1 gives zMin=-1 and zMax=5, so 4 layers with row
        // pairs (-1,5), (0,4), (1,3), and layer 3 has zLow=zHigh=2.
        int layers = (zMax - zMin + 2) / 2;
        for (int layer = 0; layer < layers; layer++) {
            int y = yBase + layer;
            int zLow = zMin + layer;
            int zHigh = zMax - layer;
            for (int x = xMin; x <= xMax; x++) {
                // An odd row count ends in a single ridge cell capped by a bottom slab.
                if (zLow == zHigh) {
                    slab(x, y, zLow, slab, SlabType.BOTTOM);
                } else if (zLow + 1 == zHigh) {
                    stairs(x, y, zLow, stairs, Direction.SOUTH);
                    stairs(x, y, zHigh, stairs, Direction.NORTH);
                } else {
                    // Stairs face SOUTH on the low-Z slope and NORTH on the high-Z slope, in local
                    // terms; they run the full overhanging length in X.
                    stairs(x, y, zLow, stairs, Direction.SOUTH);
                    stairs(x, y, zHigh, stairs, Direction.NORTH);
                    for (int z = zLow + 1; z < zHigh; z++) {
                        boolean insideX = x >= x1 && x <= x2;
                        // On layer 0, filler goes only inside the wall rectangle in both X and Z,
                        // leaving the overhang under the lowest stairs open; higher layers fill
                        // every Z between the stairs but still only x1..x2.
                        if (layer == 0 && insideX && z >= z1 && z <= z2) {
                            set(x, y, z, filler);
                        } else if (layer > 0 && insideX) {
                            set(x, y, z, filler);
                        }
                    }
                }
            }
        }
        return this;
    }

    /** Двускатная крыша с коньком вдоль Z; скаты спускаются к x1 и x2. */
    public StructureBuilder gableRoofZ(int x1, int z1, int x2, int z2, int yBase, Block stairs, Block slab,
            Block filler, int overhang) {
        int xMin = x1 - overhang;
        int xMax = x2 + overhang;
        int zMin = z1 - overhang;
        int zMax = z2 + overhang;
        // Same layer count as gableRoofX, taken across X.
        int layers = (xMax - xMin + 2) / 2;
        for (int layer = 0; layer < layers; layer++) {
            int y = yBase + layer;
            int xLow = xMin + layer;
            int xHigh = xMax - layer;
            for (int z = zMin; z <= zMax; z++) {
                if (xLow == xHigh) {
                    slab(xLow, y, z, slab, SlabType.BOTTOM);
                } else if (xLow + 1 == xHigh) {
                    stairs(xLow, y, z, stairs, Direction.EAST);
                    stairs(xHigh, y, z, stairs, Direction.WEST);
                } else {
                    stairs(xLow, y, z, stairs, Direction.EAST);
                    stairs(xHigh, y, z, stairs, Direction.WEST);
                    for (int x = xLow + 1; x < xHigh; x++) {
                        // Filler is limited only by z1..z2 on every layer, layer 0 included, so
                        // bottom-layer cells between the stairs inside the X overhang are filled,
                        // unlike gableRoofX.
                        if (z >= z1 && z <= z2) {
                            set(x, y, z, filler);
                        }
                    }
                }
            }
        }
        return this;
    }

    /** Фронтоны на торцах x1 и x2 под крышей {@link #gableRoofX}. */
    public StructureBuilder gableEndsX(int x1, int z1, int x2, int z2, int yBase, int overhang, Block wall) {
        int zMin = z1 - overhang;
        int zMax = z2 + overhang;
        // Same layer count as gableRoofX, so each gable layer sits level with a roof layer.
        int layers = (zMax - zMin + 2) / 2;
        BlockState state = wall.defaultBlockState();
        for (int layer = 0; layer < layers; layer++) {
            int zLow = zMin + layer;
            int zHigh = zMax - layer;
            // Stops at the first layer with no cell strictly between the two stair rows.
            if (zLow + 1 >= zHigh) {
                break;
            }
            // Wall cells stay strictly inside the slopes and within z1..z2. With z1=0, z2=4,
            // overhang 1: layer 0 covers z 0..4, layer 1 covers 1..3, layer 2 covers 2, and layer
            // 3 breaks. These structural cells overlap gableRoofX filler at x1 and x2 on higher
            // layers, and the later call wins.
            for (int z = Math.max(z1, zLow + 1); z <= Math.min(z2, zHigh - 1); z++) {
                set(x1, yBase + layer, z, state);
                set(x2, yBase + layer, z, state);
            }
        }
        return this;
    }

    /** Фронтоны на торцах z1 и z2 под крышей {@link #gableRoofZ}. */
    public StructureBuilder gableEndsZ(int x1, int z1, int x2, int z2, int yBase, int overhang, Block wall) {
        int xMin = x1 - overhang;
        int xMax = x2 + overhang;
        int layers = (xMax - xMin + 2) / 2;
        BlockState state = wall.defaultBlockState();
        for (int layer = 0; layer < layers; layer++) {
            int xLow = xMin + layer;
            int xHigh = xMax - layer;
            // Stops once no cell lies strictly between the two stair columns.
            if (xLow + 1 >= xHigh) {
                break;
            }
            // Wall cells stay strictly inside the slopes and within x1..x2 on both end faces z1
            // and z2.
            for (int x = Math.max(x1, xLow + 1); x <= Math.min(x2, xHigh - 1); x++) {
                set(x, yBase + layer, z1, state);
                set(x, yBase + layer, z2, state);
            }
        }
        return this;
    }

    /** Уровень конька двускатной крыши с пролётом {@code span}. */
    public static int gableTop(int span, int yBase, int overhang) {
        // With span counted in cells (z2-z1+1), this is yBase plus the layer count minus one, the
        // level of the top roof layer: span 5, overhang 1 gives (5+2+1)/2-1 = 3, the slab layer in
        // the gableRoofX example.
        return yBase + (span + 2 * overhang + 1) / 2 - 1;
    }

    /** Вальмовая крыша: кольца ступеней сужаются к центру, углы и середина заполняются filler. */
    public StructureBuilder hipRoof(int x1, int z1, int x2, int z2, int yBase, Block stairs, Block filler, int overhang) {
        int xMin = x1 - overhang;
        int xMax = x2 + overhang;
        int zMin = z1 - overhang;
        int zMax = z2 + overhang;
        int layer = 0;
        // Each ring is one level higher and one cell narrower on every side; the loop ends when
        // either range empties.
        while (xMin <= xMax && zMin <= zMax) {
            int y = yBase + layer;
            // A ring that shrinks to one cell is capped with filler.
            if (xMin == xMax && zMin == zMax) {
                set(xMin, y, zMin, filler);
                break;
            }
            for (int x = xMin; x <= xMax; x++) {
                for (int z = zMin; z <= zMax; z++) {
                    boolean edge = x == xMin || x == xMax || z == zMin || z == zMax;
                    if (!edge) {
                        set(x, y, z, filler);
                    } else {
                        boolean cornerX = x == xMin || x == xMax;
                        boolean cornerZ = z == zMin || z == zMax;
                        Direction stairFacing;
                        // Non-corner cells on the zMin and zMax edges face inward with SOUTH and
                        // NORTH, and non-corner cells on the xMin edge face EAST.
                        if (z == zMin && !cornerX) {
                            stairFacing = Direction.SOUTH;
                        } else if (z == zMax && !cornerX) {
                            stairFacing = Direction.NORTH;
                        } else if (x == xMin && !cornerZ) {
                            stairFacing = Direction.EAST;
                        } else {
                            // Reached by every corner and by the xMax edge; only non-corner xMax
                            // cells fall through to WEST stairs. When a ring collapses to one
                            // column (xMin equals xMax), every cell is an X corner, so the middle
                            // cells take EAST stairs and the two ends take filler.
                            if (x != xMax || cornerZ) {
                                set(x, y, z, filler);
                                continue;
                            }
                            stairFacing = Direction.WEST;
                        }
                        stairs(x, y, z, stairs, stairFacing);
                    }
                }
            }
            xMin++;
            xMax--;
            zMin++;
            zMax--;
            layer++;
        }
        return this;
    }

    /** Ступенчатая пирамида: каждый ярус высотой layerH сужается на клетку с каждой стороны. */
    public StructureBuilder pyramid(int lx1, int lz1, int lx2, int lz2, int yBase, int layerH, Block block) {
        int minX = Math.min(lx1, lx2);
        int maxX = Math.max(lx1, lx2);
        int minZ = Math.min(lz1, lz2);
        int maxZ = Math.max(lz1, lz2);
        // A layer height below 1 counts as 1. Example: a 5 by 5 base with layerH 2 gives tiers
        // 5x5, 3x3 and 1x1 over six levels from yBase; a 4 by 4 base stops after 4x4 and 2x2.
        int h = Math.max(1, layerH);
        int y = yBase;
        BlockState st = block.defaultBlockState();
        while (minX <= maxX && minZ <= maxZ) {
            for (int i = 0; i < h; i++) {
                fill(minX, y, minZ, maxX, y, maxZ, st);
                y++;
            }
            minX++;
            maxX--;
            minZ++;
            maxZ--;
        }
        return this;
    }

    /** Лестничный марш в сторону {@code towards}: ступени, подсыпка под ними и две клетки воздуха над каждой. */
    public StructureBuilder staircase(int lx, int y, int lz, Direction towards, int steps, Block stepBlock, Block fillBlock) {
        // Step s sits s cells toward towards and s levels up from the first step; zero or negative
        // steps write nothing.
        for (int s = 0; s < steps; s++) {
            int sLx = lx + towards.getStepX() * s;
            int sLz = lz + towards.getStepZ() * s;
            int sy = y + s;
            stairs(sLx, sy, sLz, stepBlock, towards, Half.BOTTOM);
            if (fillBlock != null) {
                // Filler runs from y-1 up to just below the step, so step 0 gets one block at y-1
                // and step 2 gets y-1..y+1; a null fillBlock skips it.
                for (int fy = y - 1; fy < sy; fy++) {
                    set(sLx, fy, sLz, fillBlock);
                }
            }
            // Forced cuts give two cells of headroom even through structural blocks already
            // written above the step.
            cut(sLx, sy + 1, sLz);
            cut(sLx, sy + 2, sLz);
        }
        return this;
    }

    /** Коридор: стены по периметру и потолок, пол, воздух внутри на высоту height (не меньше 1). */
    public StructureBuilder corridor(int lx1, int y, int lz1, int lx2, int lz2, int height, Block wallBlock, Block floorBlock) {
        int minX = Math.min(lx1, lx2);
        int maxX = Math.max(lx1, lx2);
        int minZ = Math.min(lz1, lz2);
        int maxZ = Math.max(lz1, lz2);
        int h = Math.max(1, height);
        // The ceiling sits one above the last air level, e.g. height 3 from y 10 leaves air at
        // 10..12 and the ceiling at 13.
        int ceilY = y + h;
        if (wallBlock != null) {
            // The wall ring lies one cell outside the corridor and runs from floor level y-1
            // through the ceiling; inner cells get only the ceiling block.
            for (int x = minX - 1; x <= maxX + 1; x++) {
                for (int z = minZ - 1; z <= maxZ + 1; z++) {
                    boolean edge = x == minX - 1 || x == maxX + 1 || z == minZ - 1 || z == maxZ + 1;
                    if (edge) {
                        for (int cy = y - 1; cy <= ceilY; cy++) {
                            set(x, cy, z, wallBlock);
                        }
                    } else {
                        set(x, ceilY, z, wallBlock);
                    }
                }
            }
        }
        if (floorBlock != null) {
            fill(minX, y - 1, minZ, maxX, y - 1, maxZ, floorBlock);
        }
        // The forced cut runs last, so the interior ends up air whatever was written there before,
        // including the walls or floor of another corridor.
        return cut(minX, y, minZ, maxX, ceilY - 1, maxZ);
    }

    /** Зубцы по периметру - каждая {@code sparsity}-я клетка. */
    public StructureBuilder crenellation(int x1, int z1, int x2, int z2, int y, Block block, int sparsity) {
        return crenellation(x1, z1, x2, z2, y, block, sparsity, null);
    }

    /** {@link #crenellation}, пропуская клетки, для которых {@code exempt} истинна (они не считаются). */
    public StructureBuilder crenellation(int x1, int z1, int x2, int z2, int y, Block block, int sparsity,
            Mask exempt) {
        // Sparsity below 1 counts as 1, which places a block on every cell.
        int s = Math.max(1, sparsity);
        int n = 0;
        BlockState st = block.defaultBlockState();
        for (int[] c : perimeter(x1, z1, x2, z2)) {
            if (exempt != null && exempt.test(c[0], c[1])) {
                continue;
            }
            // Only cells the mask does not exempt advance the counter, so with sparsity 2 blocks
            // go on the 2nd, 4th and later counted cells, and exempt cells do not shift the
            // pattern.
            if (++n % s == 0) {
                set(c[0], y, c[1], st);
            }
        }
        return this;
    }

    /** Клетки периметра прямоугольника в порядке обхода, начиная с угла (minX, minZ) вдоль +X. */
    private static List<int[]> perimeter(int x1, int z1, int x2, int z2) {
        int minX = Math.min(x1, x2);
        int maxX = Math.max(x1, x2);
        int minZ = Math.min(z1, z2);
        int maxZ = Math.max(z1, z2);
        List<int[]> c = new ArrayList<>();
        for (int x = minX; x <= maxX; x++) c.add(new int[]{x, minZ});
        for (int z = minZ + 1; z <= maxZ; z++) c.add(new int[]{maxX, z});
        // The two return legs are skipped for a single row or column, so no cell is listed twice.
        if (maxZ > minZ) for (int x = maxX - 1; x >= minX; x--) c.add(new int[]{x, maxZ});
        if (maxX > minX) for (int z = maxZ - 1; z > minZ; z--) c.add(new int[]{minX, z});
        return c;
    }

    /**
     * Арка: проём шириной {@code width} и высотой {@code sideHeight}, перемычка над ним,
     * скруглённые крайние клетки и боковые столбы по обе стороны.
     */
    public StructureBuilder arch(int lx, int y, int lz, Direction facing, int width, int sideHeight, Block block) {
        // The opening runs across facing, along its clockwise side.
        Direction side = facing.getClockWise();
        // Half is rounded down, so an even width shrinks: width 4 gives a 3-cell opening, and
        // width 1 or less gives a single cell.
        int half = Math.max(0, width - 1) / 2;
        BlockState st = block.defaultBlockState();
        for (int i = -half; i <= half; i++) {
            int ax = lx + side.getStepX() * i;
            int az = lz + side.getStepZ() * i;
            for (int dy = 0; dy < sideHeight; dy++) {
                cut(ax, y + dy, az);
            }
            // Rounds the top corners when width is at least 3 and sideHeight at least 2: width 3,
            // height 3 opens y..y+2 in the middle and y..y+1 in the outer columns, with block at
            // y+2 there and the lintel at y+3. Setting over the just-cut air is allowed because
            // air is never structural.
            if (Math.abs(i) == half && width >= 3 && sideHeight >= 2) {
                set(ax, y + sideHeight - 1, az, st);
            }
            set(ax, y + sideHeight, az, st);
        }
        // боковые столбы до уровня перемычки включительно
        for (int side2 : new int[]{-half - 1, half + 1}) {
            // Side pillars stand one cell beyond the outermost opening column and run from y up to
            // the lintel level.
            int bx = lx + side.getStepX() * side2;
            int bz = lz + side.getStepZ() * side2;
            for (int dy = 0; dy <= sideHeight; dy++) {
                set(bx, y + dy, bz, st);
            }
        }
        return this;
    }

    // =========================================================================
    // Именованные точки: мировые позиции по ключу (door, bell, bed, plot и т.п.).
    // Локальные координаты проецируются через тот же world(..).
    // =========================================================================

    public StructureBuilder point(String key, int lx, int y, int lz) {
        // Projected through world(), so the current offset and mirror apply at the time of the
        // call.
        points.computeIfAbsent(key, k -> new ArrayList<>()).add(world(lx, y, lz));
        return this;
    }

    /** Точка, уже заданная в мировых координатах. */
    public StructureBuilder pointWorld(String key, BlockPos world) {
        // Stored as given, without offset, mirror or rotation.
        points.computeIfAbsent(key, k -> new ArrayList<>()).add(world);
        return this;
    }

    // =========================================================================
    // Resolution
    // =========================================================================

    /** Сворачивает записи в план: порядок по секции, фазе, высоте и очерёдности записи. */
    public StructurePlan build() {
        List<Entry> sorted = new ArrayList<>(entries.values());
        // Phase ordinal puts CLEAR before FOUNDATION, STRUCTURE and DECOR within a section, then
        // lower levels first, then call order via seq.
        sorted.sort(Comparator.comparingInt(Entry::section)
                .thenComparingInt(e -> e.phase.ordinal())
                .thenComparingInt(Entry::y)
                .thenComparingInt(Entry::seq));
        // Replaces entries in place, so the sorted order is unchanged.
        pathUnderSolid(sorted);
        List<PlannedBlock> blocks = new ArrayList<>(sorted.size());
        List<StructurePlan.Section> secs = new ArrayList<>();
        // Ranges are reported only when more than one section name was registered; otherwise the
        // plan is built without sections.
        boolean sectioned = sectionNames.size() > 1;
        int structural = 0;
        int sectionStart = 0;
        int section = -1;
        for (Entry e : sorted) {
            // Entries are sorted by section first, so each id forms one contiguous run; each
            // change of id closes the previous range as start inclusive and the current block
            // count exclusive.
            if (sectioned && e.section != section) {
                if (section >= 0) {
                    secs.add(new StructurePlan.Section(sectionName(section), sectionStart, blocks.size()));
                }
                section = e.section;
                sectionStart = blocks.size();
            }
            blocks.add(e.block);
            if (e.block.structural()) {
                structural++;
            }
        }
        // Closes the range of the last section seen; ids with no entries get no range.
        if (sectioned && section >= 0) {
            secs.add(new StructurePlan.Section(sectionName(section), sectionStart, blocks.size()));
        }
        Map<String, List<BlockPos>> frozenPoints = new HashMap<>();
        // Each point list is copied with List.copyOf, so later point() calls on this builder do
        // not reach the plan's lists.
        points.forEach((key, list) -> frozenPoints.put(key, List.copyOf(list)));
        List<PlannedBlock> frozen = List.copyOf(blocks);
        return secs.isEmpty() ? new StructurePlan(frozen, frozenPoints, structural)
                : new StructurePlan(frozen, frozenPoints, structural, List.copyOf(secs));
    }

    /** Тропинка под твёрдым блоком (кроме калитки) заменяется землёй. */
    private static void pathUnderSolid(List<Entry> entries) {
        // Entries come from a position-keyed map, so each position appears once here.
        Map<BlockPos, BlockState> byPos = new HashMap<>();
        for (Entry e : entries) byPos.put(e.block.pos(), e.block.state());
        for (int i = 0; i < entries.size(); i++) {
            Entry e = entries.get(i);
            if (e.block.state().is(Blocks.DIRT_PATH)) {
                BlockState above = byPos.get(e.block.pos().above());
                // Only a dirt path with an entry above that is solid and not a fence gate is
                // swapped; a path with no entry above is kept.
                if (above == null || !above.isSolid() || above.getBlock() instanceof FenceGateBlock) continue;
                // Section, phase, y and seq are carried over, so the swapped block keeps its place
                // in the order.
                entries.set(i, new Entry(e.section, e.phase, e.y, e.seq,
                        new PlannedBlock(e.block.pos(), Blocks.DIRT.defaultBlockState(),
                                e.block.structural(), e.block.quiet())));
            }
        }
    }

    private String sectionName(int idx) {
        return idx >= 0 && idx < sectionNames.size() ? sectionNames.get(idx) : "";
    }

    /** Мировая позиция локальной клетки с учётом сдвига, зеркала и поворота. */
    public BlockPos world(int lx, int y, int lz) {
        // Order is shift, then mirror, then rotate. Example with w=5, d=7, facing SOUTH and no
        // offset: local (0,0,0) maps to origin plus (4,0,6), the far corner of the box; with
        // mirror on, x0 becomes 4 and the result is origin plus (0,0,6).
        int x0 = lx + offX, z0 = lz + offZ;
        if (mirror) {
            x0 = w - 1 - x0;
        }
        int wx;
        int wz;
        switch (facing) {
            case SOUTH -> {
                wx = w - 1 - x0;
                wz = d - 1 - z0;
            }
            case EAST -> {
                wx = d - 1 - z0;
                wz = x0;
            }
            case WEST -> {
                wx = z0;
                wz = w - 1 - x0;
            }
            default -> {
                wx = x0;
                wz = z0;
            }
        }
        return origin.offset(wx, y, wz);
    }

    /** Предикат по локальным координатам клетки. */
    @FunctionalInterface
    public interface Mask {
        /**
         * crenellation passes the perimeter cells' local x and z exactly as given, without the
         * current offset.
         */
        boolean test(int lx, int lz);
    }

    /**
     * Carries the sort keys for build next to the planned block; y repeats the block's own height
     * for the comparator.
     */
    private record Entry(int section, Phase phase, int y, int seq, PlannedBlock block) {
    }

    /**
     * Declaration order is the build order within a section; DECOR and CLEAR are the phases put
     * guards against overwriting structural entries, and FOUNDATION marks non-structural blocks as
     * quiet.
     */
    public enum Phase {
        CLEAR,
        FOUNDATION,
        STRUCTURE,
        DECOR
    }
}
