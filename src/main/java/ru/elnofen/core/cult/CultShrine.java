package ru.elnofen.core.cult;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CandleBlock;
import net.minecraft.world.level.block.LadderBlock;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.TrapDoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.AttachFace;
import net.minecraft.world.level.block.state.properties.Half;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.Network;

/**
 * Святилище культа — пять уровней: часовня на поверхности и четыре подземные
 * комнаты под ней. Уровни возводятся поэтапно авто-кладкой, а секретные точки
 * открывают проходы между ними.
 */
public final class CultShrine {

	private static final Logger LOGGER = LogUtils.getLogger();

	/** Высота одного подземного уровня. */
	private static final int STOREY = 5;

	/** Предельная длина туннеля к деревенскому алтарю, в блоках. */
	private static final int TUNNEL_MAX = 64;

	/** На таком расстоянии (по осям) до деревенского алтаря туннель заканчивается. */
	private static final int TUNNEL_STOP = 5;

	/** Кэш планов по владельцу. */
	private static final Map<UUID, Plans> CACHE = new HashMap<>();

	/** Ядро текущего уровня → владелец. */
	private static final Map<BlockPos, UUID> CORES = new HashMap<>();

	/** Секретные точки → владелец. */
	private static final Map<BlockPos, UUID> SECRETS = new HashMap<>();

	private CultShrine() {
	}

	/** Очищает все статические кэши. */
	public static void resetStatics() {
		BOUNDS.clear();
		CACHE.clear();
		CORES.clear();
		SECRETS.clear();
	}

	/** Габариты всех уровней по владельцу: minX, minY, minZ, maxX, maxY, maxZ. */
	private static final Map<UUID, int[]> BOUNDS = new HashMap<>();

	/** Лежит ли позиция в габаритах святилища (с запасом в один блок). */
	public static boolean inside(Plans plans, BlockPos pos) {
		// Bounds are computed once per owner and kept until plans() rebuilds the plans, invalidate
		// or resetStatics.
		int[] b = BOUNDS.get(plans.owner());
		if (b == null) {
			b = new int[]{Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE,
					Integer.MIN_VALUE, Integer.MIN_VALUE, Integer.MIN_VALUE};
			for (StructurePlan plan : plans.levels()) {
				for (PlannedBlock block : plan.blocks()) {
					BlockPos p = block.pos();
					b[0] = Math.min(b[0], p.getX());
					b[1] = Math.min(b[1], p.getY());
					b[2] = Math.min(b[2], p.getZ());
					b[3] = Math.max(b[3], p.getX());
					b[4] = Math.max(b[4], p.getY());
					b[5] = Math.max(b[5], p.getZ());
				}
			}
			BOUNDS.put(plans.owner(), b);
		}
		// With no planned blocks, min stays above max and this returns false. Otherwise the box
		// grows one block per side: blocks at x 5..11 accept x 4..12.
		return b[0] <= b[3]
				&& pos.getX() >= b[0] - 1 && pos.getX() <= b[3] + 1
				&& pos.getY() >= b[1] - 1 && pos.getY() <= b[4] + 1
				&& pos.getZ() >= b[2] - 1 && pos.getZ() <= b[5] + 1;
	}

	/** Сбрасывает кэши владельца — следующий вызов {@link #plans} пересоздаёт планы. */
	public static void invalidate(UUID owner) {
		CACHE.remove(owner);
		BOUNDS.remove(owner);
		// Core and secret entries go too, so core lookups and secret clicks fail until the plans
		// are rebuilt.
		CORES.values().removeIf(owner::equals);
		SECRETS.values().removeIf(owner::equals);
	}

	/** @return владелец, если позиция — ядро текущего уровня святилища. */
	public static @Nullable UUID ownerOfCore(BlockPos pos) {
		return CORES.get(pos);
	}

	/** Нижний угол участка 7×7 по позиции ног игрока. */
	public static BlockPos originFor(BlockPos feet, Direction facing) {
		// Puts the feet at the centre column of the 7×7 footprint, one block above origin height:
		// feet at (10, 64, 10) give origin (7, 63, 7).
		return feet.offset(-3, -1, -3);
	}

	/** Ключ перевода названия уровня {@code elnofen.cult.level.N}. */
	public static String levelKey(int level) {
		return "elnofen.cult.level." + level;
	}

	/** Ключ перевода подсказки уровня {@code elnofen.cult.hint.N}. */
	public static String hintKey(int level) {
		return "elnofen.cult.hint." + level;
	}

	/** Планы всех пяти уровней; кэшируются, пока не сменятся религия, место или направление. */
	public static Plans plans(ServerLevel level, PlayerProgress progress, UUID owner) {
		Religion religion = Cult.religion(progress);
		BlockPos origin = Cult.origin(progress);
		Direction facing = Cult.facing(progress);
		// The cache key is religion, origin and facing only. A change in the built level reuses
		// the cached plans.
		Plans cached = CACHE.get(owner);
		if (cached != null && cached.religion == religion
				&& cached.origin.equals(origin) && cached.facing == facing) {
			return cached;
		}
		ColonyState colony = Cult.host(level, progress);
		Palette palette = colony != null
				? Palette.of(colony, 2)
				: Palette.of("plains", 2);
		// A missing religion is built as SHADOW, and the stored Plans carry SHADOW.
		Religion r = religion == null ? Religion.SHADOW : religion;
		List<StructurePlan> levels = new ArrayList<>();
		levels.add(chapel(r, palette, origin, facing));
		levels.add(crypt(r, palette, origin, facing));
		levels.add(hall(r, palette, origin, facing));
		levels.add(catacombs(r, palette, origin, facing));
		levels.add(altar(level, r, palette, origin, facing, colony == null ? null : colony.altarPos));
		// Index 0..4 holds levels 1..5; Plans.level maps the level number back.
		Plans plans = new Plans(owner, r, origin, facing, List.copyOf(levels));
		BOUNDS.remove(owner);
		CACHE.put(owner, plans);
		index(plans, progress);
		return plans;
	}

	/** Регистрирует ядро текущего уровня и доступные секретные точки владельца. */
	private static void index(Plans plans, PlayerProgress progress) {
		int built = Math.max(1, Cult.level(progress));
		CORES.values().removeIf(plans.owner::equals);
		// Each owner keeps at most one core entry, since the old one is dropped first. built is at
		// least 1, so the chapel core is registered before any level is finished.
		CORES.put(plans.core(built), plans.owner);
		// Secrets are rebuilt from the level alone, so a banner or carpet removed after a click is
		// registered again whenever the plans are rebuilt.
		SECRETS.values().removeIf(plans.owner::equals);
		if (built >= 4) {
			BlockPos banner = plans.point(4, "banner");
			if (banner != null) {
				SECRETS.put(banner, plans.owner);
			}
		}
		if (built >= 5) {
			BlockPos carpet = plans.point(5, "carpet");
			if (carpet != null) {
				SECRETS.put(carpet, plans.owner);
			}
		}
	}

	/* === Детализация и хелперы плана === */

	/** Строитель плана на участке 7×7. */
	private static StructureBuilder builder(BlockPos origin, Direction facing) {
		return new StructureBuilder(origin, facing, 7, 7, origin.getY() - 3);
	}

	/** Подвешенный светильник, если блок это поддерживает. */
	private static BlockState hanging(Block light) {
		BlockState state = light.defaultBlockState();
		return state.hasProperty(LanternBlock.HANGING)
				? state.setValue(LanternBlock.HANGING, true) : state;
	}

	/** Эмблема религии: Тень — череп визер-скелета, Урожай — сноп сена, иначе — магма. */
	private static BlockState emblemState(@Nullable Religion religion) {
		// Without case null, a switch on a null enum throws NullPointerException. Here null gets
		// the default emblem.
		return switch (religion) {
			case SHADOW -> Blocks.WITHER_SKELETON_SKULL.defaultBlockState();
			case HARVEST -> Blocks.HAY_BLOCK.defaultBlockState();
			case null, default -> Blocks.MAGMA_BLOCK.defaultBlockState();
		};
	}

	/** Лестница, повёрнутая в сторону {@code firstSide}. */
	private static BlockState ladder(Direction firstSide) {
		return Blocks.LADDER.defaultBlockState().setValue(LadderBlock.FACING, firstSide);
	}

	/** Заполняет параллелепипед воздухом. */
	private static void air(StructureBuilder b, int x1, int y1, int z1, int x2, int y2, int z2) {
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				for (int z = z1; z <= z2; z++) {
					b.set(x, y, z, Blocks.AIR);
				}
			}
		}
	}

	/** Заполняет параллелепипед одним блоком. */
	private static void fill(StructureBuilder b, int x1, int y1, int z1,
			int x2, int y2, int z2, Block block) {
		for (int y = y1; y <= y2; y++) {
			for (int x = x1; x <= x2; x++) {
				for (int z = z1; z <= z2; z++) {
					b.set(x, y, z, block);
				}
			}
		}
	}

	/** Комната уровня {@code floorY..top}: пол, потолок, стены по периметру и сплошная
	    стена вдоль z=5; внутри — воздух. */
	private static void room(StructureBuilder b, Religion r, int floorY) {
		// A storey spans floorY..floorY+4: floorY -5 gives a floor at -5, a ceiling at -1 and air
		// at -4..-2.
		int top = floorY + STOREY - 1;
		fill(b, 0, floorY, 0, 6, floorY, 6, r.floor);
		fill(b, 0, top, 0, 6, top, 6, r.wall);
		b.walls(0, 0, 6, 6, floorY + 1, top - 1, r.wall);
		// Row z=5 is solid, so the open interior is z 1..4. The ladders of later levels are set
		// into this row.
		fill(b, 1, floorY + 1, 5, 5, top - 1, 5, r.wall);
		air(b, 1, floorY + 1, 1, 5, top - 1, 4);
	}

	/* ================= часовня ================= */

	/** Уровень 1 — часовня на поверхности: дом 5×5 с ярусной крышей, ядром,
	    сундуком и эмблемой религии. */
	private static StructurePlan chapel(Religion r, Palette p, BlockPos origin, Direction facing) {
		StructureBuilder b = builder(origin, facing);
		b.foundation(1, 1, 5, 5, p.foundation);
		fill(b, 1, 0, 1, 5, 0, 5, p.floor);
		air(b, 2, 1, 2, 4, 3, 4);
		b.walls(1, 1, 5, 5, 1, 3, p.houseWall);
		b.corners(1, 1, 5, 5, 1, 3, p.wallPost);
		b.window(1, 2, 3, p.window);
		b.window(5, 2, 3, p.window);
		b.window(2, 2, 1, p.window);
		b.window(4, 2, 1, p.window);
		b.door(3, 1, 1, Direction.NORTH, p.door);
		// крыша из трёх ярусов плит со свесом
		fill(b, 1, 4, 1, 5, 4, 5, p.roofFiller);
		// The ring at y=4 spans 0..6, one block past the walls at 1..5, and each higher ring steps
		// in by one.
		for (int i = 0; i <= 6; i++) {
			b.slab(i, 4, 0, p.roofSlab, SlabType.BOTTOM);
			b.slab(i, 4, 6, p.roofSlab, SlabType.BOTTOM);
			b.slab(0, 4, i, p.roofSlab, SlabType.BOTTOM);
			b.slab(6, 4, i, p.roofSlab, SlabType.BOTTOM);
		}
		fill(b, 2, 5, 2, 4, 5, 4, p.roofFiller);
		for (int i = 1; i <= 5; i++) {
			b.slab(i, 5, 1, p.roofSlab, SlabType.BOTTOM);
			b.slab(i, 5, 5, p.roofSlab, SlabType.BOTTOM);
			b.slab(1, 5, i, p.roofSlab, SlabType.BOTTOM);
			b.slab(5, 5, i, p.roofSlab, SlabType.BOTTOM);
		}
		b.set(3, 6, 3, p.roofFiller);
		for (int i = 2; i <= 4; i++) {
			b.slab(i, 6, 2, p.roofSlab, SlabType.BOTTOM);
			b.slab(i, 6, 4, p.roofSlab, SlabType.BOTTOM);
			b.slab(2, 6, i, p.roofSlab, SlabType.BOTTOM);
			b.slab(4, 6, i, p.roofSlab, SlabType.BOTTOM);
		}
		// эмблема на вершине крыши
		b.decor(3, 7, 3, emblemState(r));
		// ядро уровня с эмблемой над ним
		b.set(3, 1, 4, Blocks.LODESTONE);
		b.point("core", 3, 1, 4);
		b.decor(3, 2, 4, emblemState(r));
		// сундук и две ступеньки
		b.facing(2, 1, 4, Blocks.CHEST, Direction.NORTH);
		b.point("chest", 2, 1, 4);
		b.stairs(2, 1, 2, p.stairs, Direction.SOUTH);
		b.stairs(4, 1, 2, p.stairs, Direction.SOUTH);
		// настенное убранство
		b.decor(3, 2, 2, p.wallBanner(Direction.SOUTH));
		b.decor(3, 3, 3, hanging(r.light));
		// рабочая точка и точка перед входом
		b.point("work", 3, 1, 3);
		b.point("front", 3, 1, 0);
		return b.build();
	}

	/* ================= склеп ================= */

	/** Уровень 2 — склеп под часовней; спуск по лестнице через люк в полу часовни. */
	private static StructurePlan crypt(Religion r, Palette p, BlockPos origin, Direction facing) {
		StructureBuilder b = builder(origin, facing);
		int floor = -STOREY;
		room(b, r, floor);
		// лестница от пола склепа до люка
		for (int y = floor + 1; y <= -1; y++) {
			b.set(4, y, 4, ladder(Direction.NORTH));
		}
		b.set(3, floor + 1, 3, Blocks.LODESTONE);
		b.point("core", 3, floor + 1, 3);
		b.decor(3, floor + 2, 3, emblemState(r));
		b.facing(1, floor + 1, 4, Blocks.CHEST, Direction.NORTH);
		b.point("chest", 1, floor + 1, 4);
		// ступеньки у боковых стен
		b.stairs(1, floor + 1, 1, p.wallStairs, Direction.SOUTH);
		b.stairs(1, floor + 1, 2, p.wallStairs, Direction.NORTH);
		b.stairs(5, floor + 1, 1, p.wallStairs, Direction.SOUTH);
		b.stairs(5, floor + 1, 2, p.wallStairs, Direction.NORTH);
		// черепа на ступеньках
		b.decor(1, floor + 2, 2, Blocks.SKELETON_SKULL);
		b.decor(5, floor + 2, 2, Blocks.SKELETON_SKULL);
		b.decor(3, floor + 3, 2, hanging(r.light));
		// люк над лестницей — секретная точка уровня
		b.trapdoor(4, 0, 4, p.trapdoor, Direction.NORTH, Half.TOP, false);
		b.point("trapdoor", 4, 0, 4);
		return b.build();
	}

	/* ================= зал ================= */

	/** Уровень 3 — зал с колоннами; рычаг в склепе открывает проход вниз. */
	private static StructurePlan hall(Religion r, Palette p, BlockPos origin, Direction facing) {
		StructureBuilder b = builder(origin, facing);
		// The hall spans -10..-6. Its ladder at x=5, z=4 tops out at -6, right under the crypt
		// floor block (5, -5, 4) that tickNear swaps.
		int floor = -2 * STOREY;
		room(b, r, floor);
		// лестница к проходу в полу склепа
		for (int y = floor + 1; y <= floor + STOREY - 1; y++) {
			b.set(5, y, 4, ladder(Direction.NORTH));
		}
		b.set(3, floor + 1, 3, Blocks.LODESTONE);
		b.point("core", 3, floor + 1, 3);
		b.decor(3, floor + 2, 3, emblemState(r));
		b.facing(1, floor + 1, 4, Blocks.CHEST, Direction.NORTH);
		b.point("chest", 1, floor + 1, 4);
		// колонны, ковёр и знамёна
		fill(b, 2, floor + 1, 2, 2, floor + 3, 2, r.wall);
		fill(b, 4, floor + 1, 2, 4, floor + 3, 2, r.wall);
		b.decor(3, floor + 1, 1, p.carpet());
		b.decor(3, floor + 1, 2, p.carpet());
		b.decor(1, floor + 2, 2, p.wallBanner(Direction.EAST));
		b.decor(5, floor + 2, 2, p.wallBanner(Direction.WEST));
		b.decor(2, floor + 3, 3, hanging(r.light));
		b.decor(4, floor + 3, 3, hanging(r.light));
		// рычаг в склепе открывает проход в его полу (см. tickNear)
		b.decor(2, -3, 4, Blocks.LEVER.defaultBlockState()
				.setValue(LeverBlock.FACE, AttachFace.WALL)
				.setValue(LeverBlock.FACING, Direction.NORTH));
		b.point("lever", 2, -3, 4);
		b.point("hatch", 5, -5, 4);
		return b.build();
	}

	/* ================= катакомбы ================= */

	/** Уровень 4 — катакомбы с костями и душами; вход скрыт за знаменем в стене зала. */
	private static StructurePlan catacombs(Religion r, Palette p, BlockPos origin, Direction facing) {
		StructureBuilder b = builder(origin, facing);
		int floor = -3 * STOREY;
		room(b, r, floor);
		// Goes one block higher than the other ladders, -14..-10, through the hall floor inside
		// the solid z=5 row.
		for (int y = floor + 1; y <= floor + STOREY; y++) {
			b.set(3, y, 5, ladder(Direction.NORTH));
		}
		b.set(3, floor + 1, 3, Blocks.LODESTONE);
		b.point("core", 3, floor + 1, 3);
		b.decor(3, floor + 2, 3, emblemState(r));
		b.facing(1, floor + 1, 4, Blocks.CHEST, Direction.NORTH);
		b.point("chest", 1, floor + 1, 4);
		// костяные блоки в боковых стенах
		fill(b, 0, floor + 2, 1, 0, floor + 2, 3, Blocks.BONE_BLOCK);
		fill(b, 6, floor + 2, 1, 6, floor + 2, 3, Blocks.BONE_BLOCK);
		b.decor(5, floor + 1, 4, Blocks.SKELETON_SKULL);
		b.decor(5, floor + 1, 1, Blocks.WITHER_SKELETON_SKULL);
		b.set(5, floor, 2, Blocks.SOUL_SAND);
		b.decor(5, floor + 1, 2, Blocks.SOUL_FIRE);
		b.decor(2, floor + 3, 3, hanging(Blocks.SOUL_LANTERN));
		b.decor(4, floor + 3, 3, hanging(Blocks.SOUL_LANTERN));
		// знамя в зале закрывает секретный проход
		b.decor(3, -8, 4, p.wallBanner(Direction.NORTH));
		b.point("banner", 3, -8, 4);
		// проход в стене зала
		b.point("secret", 3, -8, 5);
		b.point("secret", 3, -9, 5);
		return b.build();
	}

	/* ================= алтарь ================= */

	/** Уровень 5 — алтарь на обсидиане со свечами; спуск скрыт под ковром в катакомбах,
	    туннель ведёт к деревенскому алтарю. */
	private static StructurePlan altar(ServerLevel level, Religion r, Palette p,
			BlockPos origin, Direction facing, @Nullable BlockPos villageAltar) {
		StructureBuilder b = builder(origin, facing);
		int floor = -4 * STOREY;
		room(b, r, floor);
		for (int y = floor + 1; y <= floor + STOREY - 1; y++) {
			b.set(1, y, 1, ladder(Direction.SOUTH));
		}
		// Obsidian replaces the 3×3 centre of the floor laid by room.
		fill(b, 2, floor, 2, 4, floor, 4, Blocks.OBSIDIAN);
		b.set(3, floor + 1, 3, Blocks.LODESTONE);
		b.point("core", 3, floor + 1, 3);
		b.decor(3, floor + 2, 3, emblemState(r));
		// свечи алтаря — угловые
		BlockState candles = Blocks.CANDLE.defaultBlockState()
				.setValue(CandleBlock.CANDLES, 3).setValue(CandleBlock.LIT, true);
		b.decor(2, floor + 1, 2, candles);
		b.decor(4, floor + 1, 2, candles);
		b.decor(2, floor + 1, 4, candles);
		b.decor(4, floor + 1, 4, candles);
		b.facing(1, floor + 1, 4, Blocks.CHEST, Direction.NORTH);
		b.point("chest", 1, floor + 1, 4);
		b.decor(3, floor + 3, 1, hanging(r.light));
		// проход в полу катакомб
		b.point("hatch2", 1, -15, 1);
		// туннель к деревенскому алтарю
		if (villageAltar != null) {
			tunnel(level, b, r, floor + 1, villageAltar);
		}
		b.decor(1, -14, 1, p.carpet());
		b.point("carpet", 1, -14, 1);
		return b.build();
	}

	/** Туннель от комнаты на высоте {@code y} к деревенскому алтарю; в конце — лестница
	    на поверхность и люк. */
	private static void tunnel(ServerLevel level, StructureBuilder b, Religion r,
			int y, BlockPos villageAltar) {
		// проём в стене комнаты
		b.set(3, y, 0, Blocks.AIR);
		b.set(3, y + 1, 0, Blocks.AIR);
		BlockPos start = b.world(3, y, -1);
		b.setWorld(start, Blocks.AIR.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
		b.setWorld(start.above(), Blocks.AIR.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
		int x = start.getX();
		int z = start.getZ();
		int tx = villageAltar.getX();
		int tz = villageAltar.getZ();
		int dx = 0;
		int dz = 0;
		BlockPos last = start;
		// Each step moves one block along the axis with the larger remaining distance, with ties
		// going to x. It stops at a Manhattan distance of TUNNEL_STOP or less, or after TUNNEL_MAX
		// steps. Example: 10 east and 3 south of start gives eight steps east, ending 2 and 3
		// away, sum 5.
		for (int i = 0; i < TUNNEL_MAX; i++) {
			int ddx = tx - x;
			int ddz = tz - z;
			if (Math.abs(ddx) + Math.abs(ddz) <= TUNNEL_STOP) {
				break;
			}
			// шаг по оси с большим расстоянием — ломаная без диагоналей
			if (Math.abs(ddx) >= Math.abs(ddz)) {
				dx = Integer.signum(ddx);
				dz = 0;
			} else {
				dx = 0;
				dz = Integer.signum(ddz);
			}
			x += dx;
			z += dz;
			BlockPos q = new BlockPos(x, start.getY(), z);
			// пол, два блока воздуха и потолок
			b.setWorld(q.below(), r.floor.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
			b.setWorld(q, Blocks.AIR.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
			b.setWorld(q.above(), Blocks.AIR.defaultBlockState(), false, StructureBuilder.Phase.STRUCTURE);
			b.setWorld(q.above(2), r.wall.defaultBlockState(), true, StructureBuilder.Phase.STRUCTURE);
			// Torches go on steps 4, 12, 20 and so on, in the DECOR phase over the air set above.
			if (i % 8 == 4) {
				b.setWorld(q, Blocks.TORCH.defaultBlockState(), false, StructureBuilder.Phase.DECOR);
			}
			last = q;
		}
		// No step is taken when start is already within TUNNEL_STOP, and then no ladder or exit is
		// placed.
		if (last == start) {
			return;
		}
		// travel is the direction of the last step taken.
		Direction travel = dx != 0 ? (dx > 0 ? Direction.EAST : Direction.WEST)
				: (dz > 0 ? Direction.SOUTH : Direction.NORTH);
		// подъём на поверхность в конце туннеля
		int surface = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
				last.getX(), last.getZ());
		BlockState ladder = ladder(travel.getOpposite());
		for (int yy = last.getY(); yy < surface; yy++) {
			BlockPos q = new BlockPos(last.getX(), yy, last.getZ());
			b.setWorld(q, ladder, true, StructureBuilder.Phase.STRUCTURE);
		}
		// люк на выходе
		BlockPos exit = new BlockPos(last.getX(), surface, last.getZ());
		b.setWorld(exit, Blocks.OAK_TRAPDOOR.defaultBlockState().setValue(TrapDoorBlock.HALF, Half.BOTTOM),
				false, StructureBuilder.Phase.DECOR);
		b.pointWorld("exit", exit);
	}

	/* ================= поэтапное размещение ================= */

	/** Ставит весь уровень сразу. */
	public static void placeLevel(ServerLevel level, StructurePlan plan) {
		for (PlannedBlock block : plan.blocks()) {
			ColonyManager.placeBlock(level, null, block.pos(), block.state());
		}
	}

	/** Авто-кладка очередного уровня до {@code count} блоков; останавливается на
	    незагруженном чанке. @return последний поставленный блок, либо {@code null},
	    если строить нечего. */
	public static @Nullable BlockPos buildStep(ServerLevel level, PlayerProgress progress,
			Plans plans, int count) {
		int lvl = Cult.level(progress);
		// cult_building works as a flag: at zero nothing is placed even when levels remain. Level
		// 5 is the last one.
		if (lvl >= 5 || progress.stat("cult_building") == 0) {
			return null;
		}
		StructurePlan plan = plans.level(lvl + 1);
		int idx = progress.stat("cult_build");
		BlockPos last = null;
		int placed = 0;
		// The loop breaks before the increment, so on an unloaded chunk idx still points at the
		// skipped block and the next call retries it. Blocks are placed strictly in plan order.
		for (; idx < plan.size() && placed < count; idx++, placed++) {
			PlannedBlock block = plan.blocks().get(idx);
			if (!ColonyManager.isLoaded(level, block.pos())) {
				break;
			}
			ColonyManager.placeBlock(level, null, block.pos(), block.state());
			last = block.pos();
		}
		// Saved before onLevelBuilt, which resets cult_build to 0. Swapping the two would keep the
		// finished index, and the next level would start mid-plan.
		progress.setStat("cult_build", idx);
		if (idx >= plan.size()) {
			onLevelBuilt(level, progress, plans, lvl + 1);
		}
		PlayerProgress.markDirty(level.getServer());
		// Also null when count is zero or the first block lies in an unloaded chunk, not only when
		// there is nothing to build.
		return last;
	}

	/** Уровень {@code built} достроен: ядро прошлого уровня становится резным камнем,
	    игрок получает уведомление и подсказку. */
	private static void onLevelBuilt(ServerLevel level, PlayerProgress progress,
			Plans plans, int built) {
		// For built 1, core(0) clamps to level 1, so old and core are the same block: it turns to
		// chiseled bricks and is then put back as a lodestone.
		BlockPos old = plans.core(built - 1);
		if (ColonyManager.isLoaded(level, old) && level.getBlockState(old).is(Blocks.LODESTONE)) {
			ColonyManager.placeBlock(level, null, old, Blocks.CHISELED_STONE_BRICKS.defaultBlockState());
		}
		// ядро нового уровня
		BlockPos core = plans.core(built);
		if (ColonyManager.isLoaded(level, core) && !level.getBlockState(core).is(Blocks.LODESTONE)) {
			ColonyManager.placeBlock(level, null, core, Blocks.LODESTONE.defaultBlockState());
		}
		progress.setStat("cult_level", built);
		progress.setStat("cult_building", 0);
		progress.setStat("cult_build", 0);
		index(plans, progress);
		ServerPlayer player = level.getServer().getPlayerList().getPlayer(plans.owner);
		if (player != null) {
			PlayerProgress.sync(player);
			Network.toast(player, Network.TOAST_FRIEND,
					Component.translatable("elnofen.cult.toast.level"),
					Component.translatable("elnofen.cult.toast.level.text",
							Component.translatable(levelKey(built))));
			player.sendSystemMessage(Component.translatable(hintKey(built)).withStyle(ChatFormatting.GOLD));
			BlockPos secret = plans.secret(built);
			if (secret != null && Fx.enabled()) {
				Fx.beacon(player, Vec3.atCenterOf(secret), plans.religion.color, 100);
			}
		}
		level.playSound(null, core, SoundEvents.ENCHANTMENT_TABLE_USE, SoundSource.BLOCKS,
				0.8f, 0.6f);
		LOGGER.info("elnofen: святилище игрока {} — достроен уровень {} ({})",
				plans.owner, built, core);
	}

	/** Подсказки всех построенных уровней и стоимость следующего. */
	public static void sendHints(ServerPlayer player, PlayerProgress progress) {
		int built = Cult.level(progress);
		for (int i = 1; i <= built; i++) {
			player.sendSystemMessage(Component.translatable(hintKey(i)).withStyle(ChatFormatting.GOLD));
		}
		if (built < 5) {
			int next = built + 1;
			player.sendSystemMessage(Component.translatable("elnofen.cult.hint.next",
							Component.translatable(levelKey(next)),
							Cult.LEVEL_COST[next], progress.stat("cult_tithe"))
					.withStyle(ChatFormatting.GRAY));
		}
	}

	/** Рычаг открывает и закрывает проход из склепа; рядом с секретной точкой
	    построенного уровня игрок получает подсказку. */
	public static void tickNear(ServerLevel level, ServerPlayer player, PlayerProgress progress,
			Plans plans) {
		int built = Cult.level(progress);
		// Lever and hatch points exist only in the hall plan, level 3.
		if (built >= 3) {
			BlockPos lever = plans.point(3, "lever");
			BlockPos hatch = plans.point(3, "hatch");
			if (lever != null && hatch != null
					&& ColonyManager.isLoaded(level, lever)
					&& ColonyManager.isLoaded(level, hatch)) {
				BlockState state = level.getBlockState(lever);
				// The LEVER check comes first because getValue throws on a state without POWERED,
				// for example after the lever is broken.
				boolean powered = state.is(Blocks.LEVER) && state.getValue(LeverBlock.POWERED);
				boolean open = level.getBlockState(hatch).is(Blocks.LADDER);
				if (powered && !open) {
					ColonyManager.placeBlock(level, null, hatch,
							ladder(Direction.NORTH).rotate(StructureBuilder.rotationFor(plans.facing)));
					level.playSound(null, hatch, SoundEvents.STONE_BREAK,
							SoundSource.BLOCKS, 0.8f, 0.7f);
				} else if (!powered && open) {
					// Closing puts back the religion floor block that room laid there.
					ColonyManager.placeBlock(level, null, hatch, plans.religion.floor.defaultBlockState());
				}
			}
		}
		// раз в 60 тиков — подсказка у ближайшей секретной точки
		if (player.tickCount % 60 != 15) {
			return;
		}
		BlockPos feet = player.blockPosition();
		// Scans up to the next unbuilt level. The first match in level order wins, not the
		// closest, and a match on the unbuilt level ends the scan without a message. closerThan is
		// strict, so the player must be under 4 blocks away.
		for (int i = 2; i <= Math.min(5, built + 1); i++) {
			BlockPos secret = plans.secret(i);
			if (secret != null && secret.closerThan(feet, 4.0)) {
				if (i <= built) {
					player.sendSystemMessage(Component.translatable("elnofen.cult.hint.near." + i)
							.withStyle(ChatFormatting.GOLD), true);
				}
				return;
			}
		}
	}

	/** Клик по секретной точке: знамя или ковёр открывают скрытый проход.
	    @return {@code true}, если клик обработан. */
	public static boolean onClick(ServerLevel level, ServerPlayer player, PlayerProgress clicker,
			BlockPos pos) {
		UUID owner = SECRETS.get(pos);
		if (owner == null) {
			return false;
		}
		PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
		if (!Cult.founded(progress)) {
			// Drops the entry of an owner whose cult is no longer founded and lets the click pass
			// on.
			SECRETS.remove(pos);
			return false;
		}
		// May rebuild and re-index the plans, which re-adds this position. It is removed again
		// below after the passage opens.
		Plans plans = plans(level, progress, owner);
		int built = Cult.level(progress);
		if (built >= 4 && pos.equals(plans.point(4, "banner"))) {
			// убрать знамя и открыть проход: нижний блок — лестница, верхний — воздух
			List<BlockPos> secret = plans.level(4).points("secret");
			ColonyManager.placeBlock(level, null, pos, Blocks.AIR.defaultBlockState());
			for (BlockPos q : secret) {
				// Only the point below banner height becomes a ladder: with the banner at -8, -9
				// gets the ladder and -8 is cleared.
				boolean lower = q.getY() < pos.getY();
				ColonyManager.placeBlock(level, null, q,
						lower ? ladder(Direction.NORTH).rotate(StructureBuilder.rotationFor(plans.facing))
								: Blocks.AIR.defaultBlockState());
			}
			SECRETS.remove(pos);
			reveal(level, player, pos, "elnofen.cult.secret.banner");
			return true;
		}
		if (built >= 5 && pos.equals(plans.point(5, "carpet"))) {
			// убрать ковёр и открыть спуск из катакомб
			BlockPos hatch = plans.point(5, "hatch2");
			ColonyManager.placeBlock(level, null, pos, Blocks.AIR.defaultBlockState());
			if (hatch != null) {
				ColonyManager.placeBlock(level, null, hatch,
						ladder(Direction.SOUTH).rotate(StructureBuilder.rotationFor(plans.facing)));
			}
			SECRETS.remove(pos);
			reveal(level, player, pos, "elnofen.cult.secret.carpet");
			return true;
		}
		return false;
	}

	private static void reveal(ServerLevel level, ServerPlayer player, BlockPos pos,
			String key) {
		level.playSound(null, pos, SoundEvents.STONE_BREAK, SoundSource.BLOCKS, 0.8f, 0.6f);
		level.sendParticles(ParticleTypes.CLOUD, pos.getX() + 0.5, pos.getY() + 0.5,
				pos.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.02);
		player.sendSystemMessage(Component.translatable(key).withStyle(ChatFormatting.GOLD), true);
	}

	/* ================= планы ================= */

	/** Планы пяти уровней святилища одного владельца. */
	public record Plans(UUID owner, Religion religion, BlockPos origin, Direction facing,
			List<StructurePlan> levels) {

		public StructurePlan level(int level) {
			// Out-of-range levels clamp: 0 gives level 1, 7 gives level 5.
			return levels.get(Math.max(1, Math.min(5, level)) - 1);
		}

		/** Ядро уровня. */
		public BlockPos core(int level) {
			BlockPos pos = level(level).firstPoint("core");
			// Falls back to the block above origin when the plan has no core point.
			return pos != null ? pos : origin.above();
		}

		/** Сундук уровня, иначе его ядро. */
		public BlockPos chest(int level) {
			BlockPos pos = level(level).firstPoint("chest");
			return pos != null ? pos : core(level);
		}

		/** Рабочая точка в часовне. */
		public BlockPos work() {
			BlockPos pos = level(1).firstPoint("work");
			return pos != null ? pos : origin.above();
		}

		/** Точка перед входом в часовню. */
		public BlockPos front() {
			BlockPos pos = level(1).firstPoint("front");
			return pos != null ? pos : origin.above();
		}

		/** Точка уровня по метке, либо {@code null}. */
		public @Nullable BlockPos point(int level, String key) {
			return level(level).firstPoint(key);
		}

		/** Секретная точка уровня, либо {@code null}. */
		public @Nullable BlockPos secret(int level) {
			return switch (level) {
				case 2 -> point(2, "trapdoor");
				case 3 -> point(3, "lever");
				case 4 -> point(4, "banner");
				case 5 -> point(5, "carpet");
				default -> null;
			};
		}

		/** Конструктивные блоки часовни не ниже {@code origin}. */
		public List<BlockPos> chapelBlocks() {
			List<BlockPos> list = new ArrayList<>();
			for (PlannedBlock block : level(1).blocks()) {
				// Level 1 only; blocks below origin height are left out.
				if (block.structural() && block.pos().getY() >= origin.getY()) {
					list.add(block.pos());
				}
			}
			return list;
		}

	}

}
