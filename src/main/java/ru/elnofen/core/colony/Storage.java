/*
 * Keeps a colony's resources physically present in its chests and barrels and reconciles what lies
 * there with the colony's stock. The server tick triggers sync for each awake colony, either on a
 * 200-tick schedule or at an earlier deadline; a right-click on a colony container sets that
 * deadline and records who opened it. sync compares loaded containers with per-position snapshots
 * in ColonyRuntime.binKnown to find theft or donation and corrects the stock. It then moves stash
 * and core-chest items, fills or empties containers to match the stock, and stores fresh
 * snapshots. bins() caches container positions read from structure plans until building events
 * mark them dirty or they expire.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.decoration.ItemFrame;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Физическое хранение колонии в сундуках и бочках: приём предметов, сверка содержимого с запасом,
 * кражи и дары, антураж и рамки-указатели.
 */
public final class Storage {
	private static final Logger LOGGER = LogUtils.getLogger();
	/** Ёмкость одного сундука в предметах (27 слотов по 64). */
	private static final int BIN_CAPACITY = 1728;
	/** Очерёдность уровней для предметов без ресурса: ядро первым, производители последними. */
	private static final int[] FOREIGN_TIER_RANK = {2, 3, 1, 0};
	/** Сколько единиц ресурса сперва заполняется в сундуке здания-производителя. */
	private static final int SHOWCASE = 27;
	/** Разных предметов антуража на сундук мастерской. */
	private static final int DRESS_SLOTS = 3;
	/** Сундук с таким числом занятых слотов антуражем не дополняется. */
	private static final int DRESS_MAX_USED = 24;
	/** Множитель id колонии при выборе варианта сундука. */
	private static final int VARIANT_SALT = 31;

	/**
	 * Рамки-указатели у сундуков склада. Предмет в рамке сообщает, что внутри:
	 * дерево или булыжник — сундук, хлеб — бочка.
	 */
	private static final String[] FRAME_KEYS = {"frame_up", "frame_north", "frame_south", "frame_east", "frame_west"};
	/**
	 * Parallel to FRAME_KEYS: the same index names the plan key and its outward face. placeFrames
	 * keeps UP as it is and rotates the other four by the building's facing.
	 */
	private static final Direction[] FRAME_DIRS = {Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST};

	/** Кто недавно открывал сундуки колонии и когда: по нему ищется вор или даритель. */
	private static final Map<Integer, Map<UUID, Long>> OPENERS = new HashMap<>();
	/** Тик, не позже которого колонию нужно сверить вне очереди. */
	private static final Map<Integer, Long> NEXT_SYNC = new HashMap<>();

	private Storage() {}

	/** Сбрасывает статическое состояние. */
	public static void resetStatics() {
		OPENERS.clear();
		NEXT_SYNC.clear();
	}

	/**
	 * Hooks the server tick and right-clicks, and drops a colony's opener and deadline entries
	 * when it sleeps or falls, so a colony that wakes starts with neither. Building changes mark
	 * the bin cache dirty, so the next bins() call rebuilds it.
	 */
	public static void register() {
		TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tick(e.server()));
		PlayerInteractEvent.RightClickBlock.BUS.addListener(Storage::onRightClick);
		ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> {
			OPENERS.remove(e.colony().id);
			NEXT_SYNC.remove(e.colony().id);
		});
		ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> {
			OPENERS.remove(e.colony().id);
			NEXT_SYNC.remove(e.colony().id);
		});
		ColonyEvents.subscribe(ColonyEvents.BuildingFinished.class, e -> {
			ColonyManager.get().runtime(e.colony()).binsDirty = true;
			// Новое хранилище: сверить на ближайшем тике и поставить рамки.
			if ((e.building().type == BuildingType.STOREHOUSE || e.building().type == BuildingType.WAREHOUSE)
					&& !e.colony().asleep) {
				// With a deadline of 0, tick's check now < next fails at any game time, so this
				// colony is synced on the very next server tick.
				NEXT_SYNC.put(e.colony().id, 0L);
				MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
				StructurePlan plan = ColonyManager.get().cachedPlan(e.colony(), e.building());
				// Frames are placed here only when the plan is already cached; otherwise
				// ensureFrames places them later, during sync's dressing window.
				if (server != null && plan != null) placeFrames(server.overworld(), e.colony(), e.building(), plan);
			}
		});
		ColonyEvents.subscribe(ColonyEvents.BuildingDamaged.class, e ->
				ColonyManager.get().runtime(e.colony()).binsDirty = true);
		ColonyEvents.subscribe(ColonyEvents.BuildingDestroyed.class, e ->
				ColonyManager.get().runtime(e.colony()).binsDirty = true);
	}

	/**
	 * Only the overworld's colonies are processed. Example: colony id 5 gives an offset of 65, so
	 * its regular sync runs at ticks 135, 335, 535 and so on. A deadline (next ≥ 0) that has been
	 * reached also lets it through between those ticks.
	 */
	private static void tick(MinecraftServer server) {
		ServerLevel level = server.overworld();
		long now = level.getGameTime();
		List<ColonyState> colonies = ColonyManager.colonies(level);
		if (colonies.isEmpty()) return;
		for (ColonyState colony : colonies) {
			if (colony.asleep || colony.destroyed || colony.altarPos == null) continue;
			long next = NEXT_SYNC.getOrDefault(colony.id, -1L);
			// Плановая сверка раз в 200 тиков со смещением по id колонии, либо раньше — по назначенному сроку.
			if ((now + colony.id * 13L) % 200 != 0 && (next < 0 || now < next)) continue;
			// Cleared before syncing, so a later right-click sets a new deadline rather than
			// merging with one that has already fired.
			NEXT_SYNC.remove(colony.id);
			sync(level, colony, now);
		}
	}

	/**
	 * Only server players clicking a chest or barrel block count, and only when that block is a
	 * bin of an awake colony within 96 blocks (6 × 16). The event itself is not cancelled. The
	 * opening is only recorded for later blame or credit.
	 */
	private static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
		if (!(e.getEntity() instanceof ServerPlayer player) || !(e.getLevel() instanceof ServerLevel level)) return;
		BlockPos pos = e.getPos();
		BlockState state = level.getBlockState(pos);
		if (!(state.getBlock() instanceof ChestBlock) && !(state.getBlock() instanceof BarrelBlock)) return;
		ColonyState colony = ColonyManager.nearestColony(level, pos, 6 * 16);
		if (colony == null || colony.asleep || colony.destroyed || binAt(level, colony, pos) == null) return;
		long now = level.getGameTime();
		// A second click by the same player overwrites the earlier time, so findThief always sees
		// that player's latest opening.
		OPENERS.computeIfAbsent(colony.id, k -> new HashMap<>()).put(player.getUUID(), now);
		// Сверить не позже чем через 60 тиков, не отодвигая уже назначенный срок.
		NEXT_SYNC.merge(colony.id, now + 60, Math::min);
	}

	// --- Ресурсы ------------------------------------------------------------------------------------

	public enum Kind { CHEST, BARREL, ARMORY }

	/** Ресурс, к которому относится предмет, или null. */
	public static Resource resourceOf(ItemStack stack) {
		// Checks run in order and the first match wins. Logs come before the food test. Wheat is
		// named explicitly because it is matched apart from the food component. Gold and emeralds
		// count as GEMS. SCIENCE is never returned, and empty stacks and unlisted items give null.
		if (stack.isEmpty()) return null;
		if (stack.is(ItemTags.LOGS)) return Resource.WOOD;
		if (stack.is(Items.COBBLESTONE) || stack.is(Items.STONE) || stack.is(Items.ANDESITE)
				|| stack.is(Items.GRANITE) || stack.is(Items.DIORITE)
				|| stack.is(Items.COBBLED_DEEPSLATE) || stack.is(Items.DEEPSLATE)) return Resource.STONE;
		if (stack.is(Items.RAW_IRON) || stack.is(Items.IRON_INGOT)) return Resource.IRON;
		if (stack.is(Items.DIAMOND) || stack.is(Items.EMERALD)
				|| stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)) return Resource.GEMS;
		if (stack.has(DataComponents.FOOD) || stack.is(Items.WHEAT)) return Resource.FOOD;
		return null;
	}

	/** Предмет, которым ресурс лежит в сундуке; variant выбирает разновидность. */
	public static Item itemFor(ColonyState colony, Resource r, int variant) {
		// floorMod keeps v in 0..3 even for negative variants, which variantOf can produce through
		// hashCode. For example, -5 gives 3.
		int v = Math.floorMod(variant, 4);
		return switch (r) {
			// Wood ignores the variant and is always the log of the colony's tier-1 palette.
			case WOOD -> Palette.of(colony.villagerType, 1).log.asItem();
			case STONE -> v == 3 ? Items.STONE : Items.COBBLESTONE;
			case FOOD -> foodItem(colony, v);
			// Ingots appear only with a forge and an odd v (1 or 3); otherwise raw iron.
			case IRON -> colony.has(BuildingType.FORGE) && v % 2 == 1 ? Items.IRON_INGOT : Items.RAW_IRON;
			case GEMS -> gemItem(colony, v);
			default -> null; // у науки нет предмета
		};
	}

	/**
	 * Example: v = 3 with an animal pen at level 2 gives cooked beef, and with no pen gives wheat.
	 * v = 2 gives cod under SEAFARING research and carrots without it. v = 0 gives bread.
	 */
	private static Item foodItem(ColonyState colony, int v) {
		if (v == 3 && colony.has(BuildingType.ANIMAL_PEN)) {
			return colony.level(BuildingType.ANIMAL_PEN) >= 2 ? Items.COOKED_BEEF : Items.COOKED_MUTTON;
		}
		if (v == 2 && colony.active(Research.SEAFARING)) return Items.COD;
		return switch (v) {
			case 1 -> Items.POTATO;
			case 2 -> Items.CARROT;
			case 3 -> Items.WHEAT;
			default -> Items.BREAD;
		};
	}

	/**
	 * Traced cases: with a mine and quarry below level 2, diamond for every v. With a mine and
	 * quarry ≥ 2, diamond for v 0–1, a gold ingot for v 2 and raw gold for v 3. With no mine and
	 * quarry ≥ 2, raw gold for v 3 and an ingot otherwise. With neither, emerald.
	 */
	private static Item gemItem(ColonyState colony, int v) {
		boolean pickaxe = colony.has(BuildingType.MINE);
		boolean iron = colony.level(BuildingType.QUARRY) >= 2;
		if (pickaxe && (v <= 1 || !iron)) return Items.DIAMOND;
		if (iron) return v == 3 ? Items.RAW_GOLD : Items.GOLD_INGOT;
		return Items.EMERALD;
	}

	/** Производит ли здание этот ресурс — его сундуки заполняются первыми. */
	private static boolean producer(BuildingType type, Resource r) {
		// Read by fill's first pass only. A mine counts for both iron and gems, and a quarry for
		// both stone and gems.
		return switch (r) {
			case WOOD -> type == BuildingType.LUMBER_CAMP || type == BuildingType.TREE_FARM;
			case STONE -> type == BuildingType.QUARRY;
			case FOOD -> type == BuildingType.FARM || type == BuildingType.ANIMAL_PEN;
			case IRON -> type == BuildingType.MINE || type == BuildingType.FORGE;
			case GEMS -> type == BuildingType.MINE || type == BuildingType.QUARRY;
			default -> false;
		};
	}

	/** Сколько ресурса помещается. Наука сундуков не требует: это не то, что лежит в запасе. */
	public static int physicalCapacity(ColonyState colony, Resource r) {
		// Reads the cached runtime bins without calling bins(), so it reflects the last rebuild.
		// Iron (ARMORY) also counts plain chests, while chest resources do not count armory bins.
		// Example: 3 matching bins under STEWARDSHIP give 3 × 1728 × 1.25 = 6480.
		if (colony == null || r == Resource.SCIENCE) return 0;
		Kind kind = kindFor(r);
		int containers = 0;
		for (Bin bin : ColonyManager.get().runtime(colony).bins) {
			if (bin.kind() == kind || (kind == Kind.ARMORY && bin.kind() == Kind.CHEST)) containers++;
		}
		return colony.active(Research.STEWARDSHIP)
				? (int) (containers * BIN_CAPACITY * 1.25) : containers * BIN_CAPACITY;
	}

	public static Kind kindFor(Resource r) {
		// Every resource other than food and iron, science included, maps to CHEST.
		return r == Resource.FOOD ? Kind.BARREL : r == Resource.IRON ? Kind.ARMORY : Kind.CHEST;
	}

	/** 0 — склад, 1 — производитель, 2 — прочее, 3 — ядро. */
	private static int tierOf(BuildingType t) {
		// Storehouse types are tested before isCenter, so they stay at tier 0 whatever isCenter
		// reports for them.
		if (t == BuildingType.STOREHOUSE || t == BuildingType.WAREHOUSE) return 0;
		if (t.isCenter()) return 3;
		return switch (t) {
			case MINE, QUARRY, FARM, TREE_FARM, LUMBER_CAMP, ANIMAL_PEN, FORGE, DOCK -> 1;
			default -> 2;
		};
	}

	// --- Поиск сундуков ---------------------------------------------------------------------

	/** Сундуки колонии из кэша; список пересобирается по флагу или по сроку. */
	public static List<Bin> bins(ServerLevel level, ColonyState colony) {
		// Rebuilds when the cache is flagged dirty, when game time has gone behind the last build,
		// or when the build is old enough. Example: a complete build at tick 5000 lasts until
		// 6200, while an incomplete one is retried at 5200.
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		long now = level.getGameTime();
		// Неполная сборка пересобирается чаще полной.
		if (rt.binsDirty || now < rt.binsTick || now - rt.binsTick >= (rt.binsComplete ? 1200 : 200)) {
			rebuild(level, colony, rt, now);
		}
		return rt.bins;
	}

	/**
	 * Ring buildings, unusable buildings and those awaiting materialization contribute no bins. A
	 * building whose plan is not cached and cannot be read now is skipped, and the whole build is
	 * marked incomplete. Bins follow colony.buildings order, with each building's chests before
	 * its barrels.
	 */
	private static void rebuild(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
		ColonyManager manager = ColonyManager.get();
		List<Bin> bins = new ArrayList<>();
		boolean complete = true;
		for (Building b : colony.buildings) {
			if (b.type.isRing() || !b.isUsable() || b.materializePending) continue;
			StructurePlan plan = manager.cachedPlan(colony, b);
			if (plan == null) {
				// План читается только с загруженных чанков и при запасе бюджета тика.
				if (!ColonyManager.isLoaded(level, b.origin) || !ColonyManager.isLoaded(level, b.center())
						|| TickBudget.remaining() < ColonyManager.planCost(colony, b)) {
					complete = false;
					continue;
				}
				plan = manager.plan(level, colony, b);
			}
			int tier = tierOf(b.type);
			// Сундуки казармы — оружейная.
			Kind ringKind = b.type == BuildingType.BARRACKS ? Kind.ARMORY : Kind.CHEST;
			for (BlockPos p : plan.points("chest")) bins.add(new Bin(p, b, ringKind, tier));
			for (BlockPos p : plan.points("barrel")) bins.add(new Bin(p, b, Kind.BARREL, tier));
		}
		// List.copyOf yields an unmodifiable list, which is why order() and removalOrder() copy it
		// before sorting.
		rt.bins = List.copyOf(bins);
		rt.binsDirty = false;
		rt.binsComplete = complete;
		rt.binsTick = now;

		// Знание о содержимом хранится только для нынешних сундуков.
		Set<BlockPos> present = new HashSet<>();
		for (Bin bin : bins) present.add(bin.pos());
		// Drops snapshots of positions that are no longer bins, so sync's sum over unloaded bins
		// cannot include containers that have gone.
		rt.binKnown.keySet().retainAll(present);
	}

	/** Сундук колонии в этой позиции или null. */
	public static @Nullable Bin binAt(ServerLevel level, ColonyState colony, BlockPos pos) {
		// A linear scan; through bins() it can trigger a rebuild of the cache.
		for (Bin b : bins(level, colony)) if (b.pos().equals(pos)) return b;
		return null;
	}

	/**
	 * Compares squared distances against range². Because of <=, a bin exactly at range is accepted
	 * and a later bin wins a tie. Returns null when no bin is within range.
	 */
	public static @Nullable Bin nearestBin(ServerLevel level, ColonyState colony, BlockPos from, double range) {
		Bin best = null;
		double bestDist = range * range;
		for (Bin b : bins(level, colony)) {
			double d = b.pos().distSqr(from);
			if (d <= bestDist) { bestDist = d; best = b; }
		}
		return best;
	}

	/**
	 * Returns null for positions in unloaded chunks and for block entities that are not
	 * containers.
	 */
	public static @Nullable Container container(ServerLevel level, BlockPos pos) {
		if (!ColonyManager.isLoaded(level, pos)) return null;
		return level.getBlockEntity(pos) instanceof Container c ? c : null;
	}

	/**
	 * True when at least one tier-0 (storehouse) bin lies in a loaded chunk, whether or not its
	 * container exists.
	 */
	private static boolean storehouseLoaded(ServerLevel level, List<Bin> bins) {
		for (Bin b : bins) if (b.tier() == 0 && ColonyManager.isLoaded(level, b.pos())) return true;
		return false;
	}

	// --- Приём ---------------------------------------------------------------------------------

	/**
	 * Очередь сундуков для приёма: сначала preferred, затем сундуки подходящего вида, затем по уровню.
	 * Пока загружен склад, ресурсы не кладутся в сундуки ядра.
	 *
	 * @param origin сундук, который пропускается
	 */
	private static List<Bin> order(ServerLevel level, ColonyState colony,
	                               @Nullable Resource res, @Nullable BlockPos preferred, @Nullable BlockPos origin) {
		// For a resource, core bins are dropped while a storehouse is loaded, and the rest sort by
		// the preferred position, then by matching kind, then by ascending tier (storehouse,
		// producer, other, core). For foreign items (res null) nothing is dropped and
		// FOREIGN_TIER_RANK puts core bins first.
		List<Bin> all = bins(level, colony);
		boolean any = res == null;
		boolean storehouseReady = !any && storehouseLoaded(level, all);
		Kind kind = any ? null : kindFor(res);
		List<Bin> result = new ArrayList<>(all.size());
		for (Bin b : all) {
			// With a null origin, equals(null) is false and no bin is skipped.
			if (b.pos().equals(origin)) continue;
			if (!any && b.tier() == 3 && storehouseReady) continue;
			result.add(b);
		}
		// List.sort is stable, so bins with equal keys keep the building order produced by
		// rebuild.
		result.sort(Comparator
				.comparingInt((Bin b) -> b.pos().equals(preferred) ? 0 : 1)
				.thenComparingInt(b -> any || b.kind() == kind ? 0 : 1)
				.thenComparingInt(b -> any ? FOREIGN_TIER_RANK[b.tier()] : b.tier()));
		return result;
	}

	// --- Выдача по приоритету ------------------------------------------------------------------

	/** Очередь изъятия: сначала старшие уровни, внутри уровня — сундуки подходящего вида. */
	private static List<Bin> removalOrder(List<Bin> loaded, Resource res) {
		// The reverse of intake: core bins are emptied first and storehouses last, with bins of
		// the resource's own kind first within each tier.
		Kind kind = kindFor(res);
		List<Bin> order = new ArrayList<>(loaded);
		order.sort(Comparator
				.comparingInt((Bin b) -> -b.tier())
				.thenComparingInt(b -> b.kind() == kind ? 0 : 1));
		return order;
	}

	// --- Механика сундука ---------------------------------------------------------------------------

	/** Кладёт stack в контейнер (сначала по стакам, потом в пустые), возвращает сколько вошло. */
	public static int insertInto(Container c, ItemStack stack) {
		// The caller's stack is shrunk in place, so afterwards it holds what did not fit. Example:
		// 100 cobblestone into a chest holding one stack of 50. Pass 0 tops that stack up by 14,
		// then pass 1 places 64 and 22 in empty slots, so 100 is returned.
		int moved = 0;
		int size = c.getContainerSize();
		for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
			for (int i = 0; i < size && !stack.isEmpty(); i++) {
				ItemStack slot = c.getItem(i);
				if (pass == 0) {
					if (slot.isEmpty() || !ItemStack.isSameItemSameComponents(slot, stack)) continue;
					// The limit is the smaller of the container's and the item's maximum, so a
					// slot is never grown past either.
					int space = Math.min(c.getMaxStackSize(slot), slot.getMaxStackSize()) - slot.getCount();
					int take = Math.min(stack.getCount(), space);
					if (take > 0) { slot.grow(take); stack.shrink(take); moved += take; }
				} else if (slot.isEmpty() && c.canPlaceItem(i, stack)) {
					int put = Math.min(stack.getCount(), Math.min(c.getMaxStackSize(stack), stack.getMaxStackSize()));
					// A copy is placed so that the slot never shares an object with the caller's
					// stack, which keeps shrinking.
					c.setItem(i, stack.copyWithCount(put));
					stack.shrink(put);
					moved += put;
				}
			}
		}
		// setChanged is called only when something actually moved.
		if (moved > 0) c.setChanged();
		return moved;
	}

	/** Добавляет к знанию о сундуке то, что колония в него положила сама — чтобы сверка не сочла это даром. */
	private static void noteKnown(ColonyRuntime rt, BlockPos bin, Resource res, int amount) {
		// Only bins that already have a snapshot are adjusted. A bin seen for the first time gets
		// its snapshot at the end of sync, and its earlier contents are never counted as a gift.
		int[] known = rt.binKnown.get(bin);
		if (known != null) known[res.ordinal()] += amount;
	}

	/** Раскладывает стак по сундукам в порядке {@link #order}; возвращает сколько вошло. */
	private static int insertOrdered(ServerLevel level, ColonyState colony, ItemStack stack,
	                                 @Nullable Resource res, @Nullable BlockPos preferred, @Nullable BlockPos exclude) {
		// origin/exclude is passed to order() so that the source container is skipped. Unloaded
		// bins are skipped too, and the loop stops once the stack is empty. For non-resource items
		// no snapshot is touched, which matches count(), which ignores them as well.
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		int total = 0;
		for (Bin bin : order(level, colony, res, preferred, exclude)) {
			Container c = container(level, bin.pos());
			if (c == null) continue;
			int into = insertInto(c, stack);
			if (into > 0) {
				total += into;
				if (res != null) noteKnown(rt, bin.pos(), res, into);
				if (Debug.ENABLED) LOGGER.info("elnofen/storage: {} → {}×{} в {} ({} tier {} kind {})",
						colony, into, stack.getItem(), bin.pos().toShortString(),
						bin.owner(), bin.tier(), bin.kind());
			}
			if (stack.isEmpty()) break;
		}
		return total;
	}

	/** Кладёт ресурс в сундуки колонии; {@code preferred} — сундук, который пробуется первым. */
	public static int insert(ServerLevel level, ColonyState colony, ItemStack stack, @Nullable BlockPos preferred) {
		// Items that are not resources are refused and 0 is returned. On success the caller's
		// stack is shrunk by the amount placed.
		Resource res = resourceOf(stack);
		return stack.isEmpty() || res == null ? 0 : insertOrdered(level, colony, stack, res, preferred, null);
	}

	/** Кладёт излишек сверх запаса и учитывает его в {@code chest_extra_*} и {@code surplus_*}. Возвращает сколько вошло. */
	public static int insertSurplus(ServerLevel level, ColonyState colony, ItemStack stack, @Nullable BlockPos preferred) {
		Resource res = resourceOf(stack);
		if (stack.isEmpty() || res == null) return 0;
		// Noting the amount in chest_extra makes the next sync subtract it as allowed extra, so
		// these items neither raise the stock nor get removed to match it.
		int into = insertOrdered(level, colony, stack, res, preferred, null);
		if (into > 0) {
			colony.stat("chest_extra_" + res.key, into);
			colony.stat("surplus_" + res.key, into);
			ColonyManager.markDirty(level);
		}
		return into;
	}

	/** Кладёт любой предмет, в том числе не ресурс, без учёта излишка. */
	public static int insertForeign(ServerLevel level, ColonyState colony, ItemStack stack, @Nullable BlockPos preferred) {
		// Resource items still get resource ordering and snapshot updates; for anything else res
		// is null and core bins come first.
		return stack.isEmpty() ? 0 : insertOrdered(level, colony, stack, resourceOf(stack), preferred, null);
	}

	/**
	 * Перед заменой блока-контейнера перекладывает его содержимое в другие сундуки колонии.
	 * Что не влезло — теряется и списывается с {@code chest_extra_*}.
	 */
	public static void evacuate(ServerLevel level, @Nullable ColonyState colony, BlockPos pos, BlockState next) {
		// Does nothing without a colony, when the block has no block entity or is not a container,
		// or when the next state is the same block, for instance a property change. The snapshot
		// is removed first, so this position stops being compared.
		if (colony == null) return;
		BlockState state = level.getBlockState(pos);
		if (!state.hasBlockEntity() || next.is(state.getBlock())
				|| !(level.getBlockEntity(pos) instanceof Container old)) return;
		ColonyManager.get().runtime(colony).binKnown.remove(pos);
		int salvaged = 0;
		int held = 0;
		int slots = old.getContainerSize();
		for (int i = 0; i < slots; i++) {
			ItemStack s = old.getItem(i);
			if (s.isEmpty()) continue;
			int was = s.getCount();
			Resource res = resourceOf(s);
			// The stack is moved straight from the slot and shrunk in place; the source position
			// is excluded so it is not refilled.
			insertOrdered(level, colony, s, res, null, pos);
			salvaged += was - s.getCount();
			if (s.isEmpty()) continue;
			// Example: a slot of 64 logs of which 40 fit elsewhere gives salvaged 40 and held 24.
			// chest_extra_wood then drops by 24, clamped at 0, and only if it was positive.
			held += s.getCount();
			if (res != null) {
				int extraBefore = colony.stat("chest_extra_" + res.key);
				if (extraBefore > 0) colony.stats.put("chest_extra_" + res.key, Math.max(0, extraBefore - s.getCount()));
			}
		}
		// The container is emptied after the loop, which also removes whatever did not fit
		// anywhere.
		old.clearContent();
		if (Debug.ENABLED && salvaged + held > 0) {
			LOGGER.info("elnofen/storage: evacuate {} → {} предметов (без места {})",
					pos.toShortString(), salvaged, held);
		}
	}

	// --- Потайник ------------------------------------------------------------------------------

	/** Откладывает ресурс в потайник колонии, пока есть место; позже он материализуется в сундуках. */
	public static void stash(ColonyState colony, Resource res, int amount) {
		// Non-positive amounts and science are ignored, and the amount is cut to the free room;
		// anything beyond the room is not kept.
		if (amount <= 0 || res == Resource.SCIENCE) return;
		int put = Math.min(amount, stashRoom(colony));
		if (put <= 0) return;
		colony.stat("stash_" + res.key, put);
		if (Debug.ENABLED) LOGGER.info("elnofen/storage: {} stash {} +{} (всего {})",
				colony, res.key, put, colony.stat("stash_" + res.key));
	}

	/** Место в потайнике: ёмкость по числу сундуков (не меньше одного) минус уже отложенное. */
	private static int stashRoom(ColonyState colony) {
		int used = 0;
		for (Resource r : Resource.values()) used += Math.max(0, colony.stat("stash_" + r.key));
		// The chest count is the one written by the last sync, and at least 1 is used. Example:
		// chest_count 2 with 500 already stashed leaves 3456 − 500 = 2956. Negative stash values
		// count as 0.
		return Math.max(0, Math.max(1, colony.stat("chest_count")) * BIN_CAPACITY - used);
	}

	/** Переносит потайник в загруженные сундуки и учитывает перенесённое как излишек. */
	private static void materializeStash(ServerLevel level, ColonyState colony, Map<BlockPos, Container> loaded,
	                                     EnumMap<Resource, Integer> extra, int[] actual) {
		// Whatever fill cannot place stays in the stash for a later sync. Example: 100 wood
		// stashed with room for 70 leaves 30 in the stash. Extra and actual both rise by 70, so
		// sync's tracked amount (held − allowed) does not change.
		for (Resource r : Resource.values()) {
			int stashed = colony.stat("stash_" + r.key);
			if (stashed <= 0 || r == Resource.SCIENCE) continue;
			int put = fill(level, colony, loaded, r, stashed);
			if (put <= 0) continue;
			colony.stats.put("stash_" + r.key, stashed - put);
			extra.merge(r, put, Integer::sum);
			actual[r.ordinal()] += put;
			if (Debug.ENABLED) LOGGER.info("elnofen/storage: {} материализовано из stash {} {} (осталось {})",
					colony, put, r.key, stashed - put);
		}
	}

	/** Кладёт в загруженные сундуки до {@code need} единиц ресурса; возвращает сколько вошло. */
	private static int fill(ServerLevel level, ColonyState colony, Map<BlockPos, Container> loaded, Resource r,
	                        int need) {
		// Two passes over order(). First, producer bins are each topped up to SHOWCASE units of
		// this resource. Then every loaded bin, producers included, takes the rest without that
		// limit. Each bin gets its own fixed variant item. Snapshots are not updated here; sync
		// rewrites them afterwards.
		int put = 0;
		List<Bin> order = order(level, colony, r, null, null);
		// Сначала сундуки производителей — не больше SHOWCASE единиц в каждом.
		for (Bin bin : order) {
			Container c = loaded.get(bin.pos());
			if (c == null || !producer(bin.owner().type, r)) continue;
			// count() totals every item that maps to the resource, so other variants of it already
			// in the chest use up the showcase room. Example: 10 food present leaves room for 17.
			int room = SHOWCASE - count(c)[r.ordinal()];
			if (room <= 0) continue;
			// put grows only by what insertInto actually placed, so a full chest adds nothing and
			// the loop moves on.
			put += insertInto(c, new ItemStack(itemFor(colony, r, variantOf(colony, bin)), Math.min(room, need - put)));
			if (put >= need) return put;
		}
		for (Bin bin : order) {
			Container c = loaded.get(bin.pos());
			if (c == null) continue;
			put += insertInto(c, new ItemStack(itemFor(colony, r, variantOf(colony, bin)), need - put));
			if (put >= need) break;
		}
		return put;
	}

	/** Постоянный вариант предмета для сундука — зависит от колонии и позиции. */
	private static int variantOf(ColonyState colony, Bin bin) {
		// Depends only on colony id and position, so a bin keeps the same variant across syncs; an
		// int overflow here is absorbed by the floorMod in itemFor.
		return colony.id * VARIANT_SALT + bin.pos().hashCode();
	}

	/** Строка для отладки: потайник, излишек и лесной долг. */
	public static String stashLine(ColonyState colony) {
		// Lists only resources with a positive stash or extra, joined by ", ", then the forest
		// debt if positive; when nothing applies it returns the fixed word for empty.
		StringBuilder sb = new StringBuilder();
		for (Resource r : Resource.values()) {
			int s = colony.stat("stash_" + r.key);
			int e = colony.stat("chest_extra_" + r.key);
			if (s > 0 || e > 0) sb.append(sb.isEmpty() ? "" : ", ").append(r.key)
					.append(" stash ").append(s).append(" extra ").append(e);
		}
		int debt = colony.stat("forest_debt");
		if (debt > 0) sb.append(sb.isEmpty() ? "" : ", ").append("лесной долг ").append(debt);
		return sb.isEmpty() ? "пусто" : sb.toString();
	}

	// --- Подсчёт и сверка ----------------------------------------------------------------------

	/**
	 * Сверяет содержимое сундуков с запасом колонии: пропажа сверх излишка — кража, прибавка — дар.
	 * Затем сундуки подгоняются под запас.
	 */
	public static void sync(ServerLevel level, ColonyState colony, long now) {
		// Order matters: detect and settle theft and donation against the old snapshots, then move
		// the stash and core items, then match containers to the stock, and only then take new
		// snapshots. Taking snapshots earlier would turn the colony's own fills into gifts at the
		// next sync.
		if (colony.asleep || colony.destroyed) return;
		ColonyRuntime rt = ColonyManager.get().runtime(colony);
		List<Bin> bins = bins(level, colony);
		List<Bin> loadedBins = new ArrayList<>();
		Map<BlockPos, Container> loaded = new HashMap<>();
		// Последнее известное содержимое сундуков в незагруженных чанках.
		int[] theirs = new int[Resource.values().length];
		// Three cases: a loaded container is processed; a loaded chunk without a container loses
		// its snapshot; an unloaded chunk contributes its last snapshot to theirs.
		for (Bin bin : bins) {
			Container c = container(level, bin.pos());
			if (c != null) {
				loadedBins.add(bin);
				loaded.put(bin.pos(), c);
				continue;
			}
			if (ColonyManager.isLoaded(level, bin.pos())) {
				rt.binKnown.remove(bin.pos());
				continue;
			}
			int[] known = rt.binKnown.get(bin.pos());
			if (known != null) for (int i = 0; i < theirs.length; i++) theirs[i] += known[i];
		}
		// Counts every bin, loaded or not; stashRoom reads it.
		colony.stats.put("chest_count", bins.size());
		// With no container loaded, stock and snapshots are left unchanged until a later sync.
		if (loaded.isEmpty()) return;

		int[] held = new int[Resource.values().length];
		int[] injected = new int[Resource.values().length]; // изменение против известного содержимого
		// Only bins with a snapshot feed injected, while all loaded bins feed held. Example:
		// snapshot 30 wood and 20 now adds −10.
		for (Bin bin : loadedBins) {
			int[] now2 = count(loaded.get(bin.pos()));
			int[] known = rt.binKnown.get(bin.pos());
			for (int i = 0; i < held.length; i++) {
				held[i] += now2[i];
				if (known != null) injected[i] += now2[i] - known[i];
			}
		}

		EnumMap<Resource, Integer> extra = new EnumMap<>(Resource.class);
		int stolen = 0;
		int donated = 0;
		for (Resource r : Resource.values()) {
			if (r == Resource.SCIENCE) continue;
			// limit starts as the recorded extra and ends as the new extra for this resource.
			int limit = Math.max(0, colony.stat("chest_extra_" + r.key));
			if (injected[r.ordinal()] < 0) {
				// Пропажа сперва списывается с излишка, остальное — кража из запаса.
				int fromExtra = Math.min(limit, -injected[r.ordinal()]);
				limit -= fromExtra;
				int taken = -injected[r.ordinal()] - fromExtra;
				if (taken > 0) {
					colony.set(r, colony.get(r) - taken);
					stolen += taken;
				}
			} else if (injected[r.ordinal()] > 0) {
				// Что не зачлось в запас, остаётся излишком.
				int credited = Economy.credit(colony, r, injected[r.ordinal()], "chest");
				limit += injected[r.ordinal()] - credited;
				donated += credited;
			}
			// Излишек переходит в запас, пока тот не упрётся в потолок.
			if (limit > 0) {
				// Example: limit 20, cap 500 and stock 490 offer 10; only what credit accepts
				// leaves the extra.
				int headroom = colony.cap(r) - colony.get(r);
				if (headroom > 0) {
					int fit = Math.min(limit, headroom);
					limit -= Economy.credit(colony, r, fit, "chest");
				}
			}
			extra.put(r, limit);
		}

		// Never empty, because of the early return above; onTheft and onDonation use its first
		// position for sound and announcements.
		List<BlockPos> shown = new ArrayList<>(loaded.keySet());
		if (stolen > 0) onTheft(level, colony, shown, stolen, now);
		if (donated > 0) onDonation(level, colony, shown, donated, now);

		// held is passed as actual so that stash items just placed are counted in the adjustment
		// below.
		materializeStash(level, colony, loaded, extra, held);
		// Only moves items between loaded containers, so per-resource held totals stay valid.
		relocate(level, colony, loadedBins, loaded);

		// Подогнать сундуки под запас: доложить недостающее или вынуть лишнее.
		boolean adjusted = false;
		for (Resource r : Resource.values()) {
			if (r == Resource.SCIENCE) continue;
			int allowed = extra.getOrDefault(r, 0);
			// The stock the chests stand for: loaded plus last-known unloaded, minus allowed
			// extra. Example: held 300, theirs 100 and allowed 50 give 350. A stock of 400 fills
			// 50; a stock of 320 removes min(30, 250) = 30.
			int tracked = held[r.ordinal()] + theirs[r.ordinal()] - allowed;
			int have = colony.get(r);
			if (have > tracked) {
				adjusted |= fill(level, colony, loaded, r, have - tracked) > 0;
			} else if (have < tracked) {
				// Removal is limited to loaded items above the allowed extra, since unloaded bins
				// cannot be touched.
				int need = Math.min(tracked - have, Math.max(0, held[r.ordinal()] - allowed));
				for (Bin b : removalOrder(loadedBins, r)) {
					if (need <= 0) break;
					need -= removeFrom(loaded.get(b.pos()), r, need);
				}
				adjusted = true;
			}
		}

		// Snapshots are taken after every change above, so the colony's own fills, removals and
		// moves do not show up as a gain or loss next time.
		for (Bin b : loadedBins) rt.binKnown.put(b.pos(), count(loaded.get(b.pos())));
		for (Resource r : Resource.values()) {
			// Written for every resource; science is not in the map and is stored as 0.
			colony.stats.put("chest_extra_" + r.key, extra.getOrDefault(r, 0));
		}

		// Антураж и рамки — раз в 1200 тиков.
		if (now % 1200 < 200) {
			dressArmories(level, colony, loadedBins, loaded);
			dressWorkshops(colony, loadedBins, loaded);
			ensureFrames(level, colony);
		}
		if (Debug.ENABLED && (adjusted || stolen > 0 || donated > 0)) {
			LOGGER.info("elnofen/storage: {} сверка: ёмкостей {} (загружено {}), кража {}, дар {}, излишек {}",
					colony, bins.size(), loaded.size(), stolen, donated, extra);
		}
		ColonyManager.markDirty(level);
	}

	/** Когда загружен склад, ресурсы из сундуков ядра переезжают в остальные сундуки. */
	private static void relocate(ServerLevel level, ColonyState colony,
	                             List<Bin> loadedBins, Map<BlockPos, Container> loaded) {
		// Runs only while a storehouse bin is loaded. Items are taken from core (tier 3) bins and
		// sent to order(), which then leaves out every core bin. Non-resource items stay where
		// they are.
		if (!storehouseLoaded(level, loadedBins)) return;
		int moved = 0;
		for (Bin bin : loadedBins) {
			if (bin.tier() != 3) continue;
			Container c = loaded.get(bin.pos());
			int before = moved;
			for (int i = 0, n = c.getContainerSize(); i < n; i++) {
				ItemStack s = c.getItem(i);
				Resource res = resourceOf(s);
				if (res == null) continue;
				int count = s.getCount();
				for (Bin dest : order(level, colony, res, null, bin.pos())) {
					Container d = loaded.get(dest.pos());
					if (d == null) continue;
					insertInto(d, s);
					if (s.isEmpty()) break;
				}
				moved += count - s.getCount();
				// A fully moved slot is cleared; a partly moved stack stays in the slot, already
				// shrunk.
				if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
			}
			if (moved > before) c.setChanged();
		}
		if (Debug.ENABLED && moved > 0) LOGGER.info("elnofen/storage: {} из ларя у алтаря переехало на склад {} предметов",
				colony, moved);
	}

	/**
	 * Credits the same suspect findThief would blame. Reputation is donated/64 clamped to 1–5: 10
	 * gives 1, 200 gives 3 and 1000 gives 5. Spectators and a missing player get nothing beyond
	 * the donation stat.
	 */
	private static void onDonation(ServerLevel level, ColonyState colony,
	                               List<BlockPos> chests, int donated, long now) {
		colony.stat("donations", donated);
		ServerPlayer player = findThief(level, colony, chests, now);
		if (player == null || player.isSpectator()) return;
		int rep = Math.max(1, Math.min(5, donated / 64));
		Relations.changeReputation(level, colony, player, rep);
		player.sendSystemMessage(Component.translatable("elnofen.storage.donation",
				colony.displayName(), donated), true);
		level.playSound(null, chests.get(0), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1f);
		LOGGER.debug("elnofen: {} — дар на склад: {} предметов от {}",
				colony, donated, player.getName().getString());
	}

	/**
	 * Per-resource totals indexed by ordinal; items that are not resources are ignored.
	 */
	private static int[] count(Container c) {
		int[] total = new int[Resource.values().length];
		for (int i = 0, n = c.getContainerSize(); i < n; i++) {
			ItemStack s = c.getItem(i);
			Resource res = resourceOf(s);
			if (res != null) total[res.ordinal()] += s.getCount();
		}
		return total;
	}

	/** Вынимает до {@code amount} единиц ресурса, начиная с последних слотов; возвращает сколько вынуто. */
	private static int removeFrom(Container c, Resource res, int amount) {
		int removed = 0;
		for (int i = c.getContainerSize() - 1; i >= 0 && removed < amount; i--) {
			ItemStack s = c.getItem(i);
			if (resourceOf(s) != res) continue;
			int take = Math.min(s.getCount(), amount - removed);
			s.shrink(take);
			if (s.isEmpty()) c.setItem(i, ItemStack.EMPTY);
			removed += take;
		}
		if (removed > 0) c.setChanged();
		return removed;
	}

	// --- Кража ---------------------------------------------------------------------------------

	/** Последствия недостачи: гражданину — только учёт, чужаку — репутация, обвинение и свидетели. */
	private static void onTheft(ServerLevel level, ColonyState colony, List<BlockPos> chests, int stolen, long now) {
		// Stats are recorded first for every case. A citizen only adds to citizen_took. A thief
		// with SILENT_THEFT adds 2 threat, and an unknown thief 5, both capped at 100, each with a
		// taunt. Any other outsider gets reputation loss, an accusation, the first witness's
		// reaction, a sound and an announcement.
		ColonyManager manager = ColonyManager.get();
		ServerPlayer thief = findThief(level, colony, chests, now);
		colony.stat("thefts", 1);
		colony.stat("stolen", stolen);
		LOGGER.info("elnofen: {} — кража со склада: {} предметов, вор {}",
				colony, stolen, thief != null ? thief.getName().getString() : "?");

		if (thief != null && Membership.isCitizen(colony, thief.getUUID())) {
			colony.stat("citizen_took", stolen);
			return;
		}
		if (thief != null && PlayerProgress.modifier(thief, Effect.SILENT_THEFT) > 0f) {
			colony.threat = Math.min(100, colony.threat + 2);
			manager.taunt(level, colony, "theft_player", null, 100L);
			return;
		}
		if (thief == null) {
			colony.threat = Math.min(100, colony.threat + 5);
			manager.taunt(level, colony, "theft_player", null, 100L);
			return;
		}

		Relations.onTheft(level, colony, thief, false);
		Justice.disobey(level, colony, thief.getUUID(), "theft", now);
		Justice.accuse(level, colony, thief.getUUID(), 4, now);
		WarVillager witness = witness(level, colony, thief);
		if (witness != null) {
			witness.setMood(Mood.SHOCK, 60);
			manager.playerSpotted(level, colony, thief, witness, false);
			manager.taunt(level, colony, "theft_player", witness, 100L);
		} else {
			manager.taunt(level, colony, "theft_player", null, 100L);
		}
		level.playSound(null, thief.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1f, 0.9f);
		ColonyManager.announce(level, chests.get(0),
				Component.translatable("elnofen.storage.theft", colony.displayName(), stolen), 1);
	}

	/**
	 * Последний открывавший сундуки игрок в сети за 1200 тиков; если такого нет — ближайший
	 * к сундукам игрок в пределах 24 блоков.
	 */
	private static ServerPlayer findThief(ServerLevel level, ColonyState colony, List<BlockPos> chests, long now) {
		// Entries older than 1200 ticks are removed from OPENERS for good. Among the rest, the
		// online player (from the server player list) with the latest opening wins. Otherwise the
		// fallback scans only this level's players: 576 is 24², the squared radius around any
		// given chest, and a strictly nearer player replaces the previous one.
		Map<UUID, Long> openers = OPENERS.get(colony.id);
		ServerPlayer found = null;
		if (openers != null) {
			long latest = -1L;
			openers.entrySet().removeIf(e -> now - e.getValue() > 1200L);
			for (Map.Entry<UUID, Long> entry : openers.entrySet()) {
				ServerPlayer p = level.getServer().getPlayerList().getPlayer(entry.getKey());
				if (p != null && entry.getValue() > latest) {
					latest = entry.getValue();
					found = p;
				}
			}
		}
		if (found == null) {
			double bestDist = 576.0;
			for (ServerPlayer p : level.players()) {
				for (BlockPos pos : chests) {
					double d = pos.distSqr(p.blockPosition());
					if (d < bestDist) {
						bestDist = d;
						found = p;
					}
				}
			}
		}
		return found;
	}

	// --- Оснастка ----------------------------------------------------------------------------

	public static int usedSlots(Container c) {
		// Counts non-empty slots, not items.
		int used = 0;
		for (int i = 0, n = c.getContainerSize(); i < n; i++) if (!c.getItem(i).isEmpty()) used++;
		return used;
	}

	/** Живой житель колонии в радиусе видимости, который видит вора, или null. */
	private static WarVillager witness(ServerLevel level, ColonyState colony, Player thief) {
		// The radius is 16 scaled by the thief's THEFT_WITNESS_RANGE modifier. bestDist is never
		// lowered, so the result is the first qualifying member in aliveMembers order, not the
		// nearest.
		double range = 16.0 * PlayerProgress.modifier(level.getServer(), thief.getUUID(),
				Effect.THEFT_WITNESS_RANGE);
		WarVillager best = null;
		double bestDist = range * range;
		for (WarVillager member : ColonyManager.get().aliveMembers(level, colony)) {
			double d = member.distanceToSqr(thief);
			if (d <= bestDist && member.isAlive() && member.hasLineOfSight(thief)) {
				best = member;
				break;
			}
		}
		return best;
	}

	private static void dressArmories(ServerLevel level, ColonyState colony,
	                                  List<Bin> loadedBins, Map<BlockPos, Container> loaded) {
		// Swords run from 1 to 6, one per warrior, with at least 1 even when there are no
		// warriors. Armor is 0 with no warriors and otherwise warriors/2 clamped to 1–3. Example:
		// 5 warriors give 5 swords and 2 each of chestplates and helmets.
		int warriors = 0;
		for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) if (v.getJob().isWarParty()) warriors++;
		Item sword = colony.active(Research.IRON_WEAPONS) ? Items.IRON_SWORD
				: colony.active(Research.STONE_WEAPONS) ? Items.STONE_SWORD : Items.WOODEN_SWORD;
		Item chest = colony.active(Research.IRON_ARMOR) ? Items.IRON_CHESTPLATE
				: colony.active(Research.LEATHER_ARMOR) ? Items.LEATHER_CHESTPLATE : null;
		Item helm = colony.active(Research.IRON_ARMOR) ? Items.IRON_HELMET
				: colony.active(Research.LEATHER_ARMOR) ? Items.LEATHER_HELMET : null;
		// Мечей — по бойцу, от одного до шести.
		int cap = Math.max(1, Math.min(6, warriors));

		for (Bin bin : loadedBins) {
			if (bin.kind() != Kind.ARMORY) continue;
			Container c = loaded.get(bin.pos());
			// Both lower sword tiers are passed as outdated; dress never replaces the item it is
			// adding, so the current tier is never swapped for itself.
			int filled = dress(c, sword, cap, Items.WOODEN_SWORD, Items.STONE_SWORD);
			if (chest != null) {
				int armorCap = warriors == 0 ? 0 : Math.max(1, Math.min(3, warriors / 2));
				filled += dress(c, chest, armorCap, Items.LEATHER_CHESTPLATE);
				filled += dress(c, helm, armorCap, Items.LEATHER_HELMET);
			}
			if (Debug.ENABLED && filled > 0) LOGGER.info("elnofen/storage: {} оружейная {} пополнена на {} (бойцов {})",
					colony, bin.owner(), filled, warriors);
		}
	}

	private static void dressWorkshops(ColonyState colony,
	                                   List<Bin> loadedBins, Map<BlockPos, Container> loaded) {
		// Armory bins and buildings without decor are skipped, as are containers with 24 or more
		// used slots. present counts slots holding decor items, and up to 3 items are added, one
		// unit each, starting from an offset fixed by variantOf.
		int added = 0;
		for (Bin bin : loadedBins) {
			Item[] decor = decorFor(colony, bin.owner().type);
			if (decor.length == 0 || bin.kind() == Kind.ARMORY) continue;
			Container c = loaded.get(bin.pos());
			if (usedSlots(c) >= DRESS_MAX_USED) continue;
			int present = 0;
			for (Item item : decor) present += dressCount(c, item);
			// Начинать с разного предмета, чтобы сундуки одного здания не выглядели одинаково.
			int start = Math.floorMod(variantOf(colony, bin), decor.length);
			for (int i = 0; i < decor.length && present < DRESS_SLOTS; i++) {
				Item next = decor[(start + i) % decor.length];
				if (dressCount(c, next) > 0) continue;
				// dressCount was 0 just above, so dress with want 1 places exactly one unit if it
				// finds a free slot.
				if (dress(c, next, 1) > 0) { present++; added++; }
			}
		}
		if (Debug.ENABLED && added > 0) LOGGER.info("elnofen/storage: {} антураж мастерских — добавлено {}", colony, added);
	}

	private static Block saplingOf(ColonyState colony) {
		// Falls back to oak when the palette has no sapling.
		Block sapling = Palette.of(colony.villagerType, 1).sapling;
		return sapling != null ? sapling : Blocks.OAK_SAPLING;
	}

	/** Сколько слотов занято этим предметом. */
	private static int dressCount(Container c, Item item) {
		int n = 0;
		for (int i = 0, size = c.getContainerSize(); i < size; i++) {
			if (c.getItem(i).is(item)) n++;
		}
		return n;
	}

	/**
	 * A fresh array on each call; an empty one means the building type gets no decor.
	 */
	private static Item[] decorFor(ColonyState colony, BuildingType type) {
		return switch (type) {
			case FARM -> new Item[]{Items.WHEAT_SEEDS, Items.POPPY, Items.DANDELION};
			case TREE_FARM -> new Item[]{saplingOf(colony).asItem(), Items.STICK};
			case ANIMAL_PEN -> new Item[]{Items.LEATHER, Items.SHEARS, Items.EGG};
			case MINE, QUARRY -> new Item[]{Items.TORCH, Items.RAW_COPPER};
			case LUMBER_CAMP -> new Item[]{Items.STICK, Palette.of(colony.villagerType, 1).planks.asItem()};
			case FORGE -> new Item[]{Items.COAL, Items.IRON_NUGGET};
			case DOCK -> new Item[]{Items.FISHING_ROD};
			default -> new Item[0];
		};
	}

	/**
	 * Доводит число предмета в сундуке до want, занимая пустые слоты и заменяя устаревшие предметы;
	 * возвращает сколько добавлено.
	 */
	private static int dress(Container c, Item item, int want, Item... outdated) {
		// have counts units, and each added slot holds one unit, either in an empty slot or in
		// place of an outdated item. Example: want 3 and have 1 fill two slots, if free ones
		// exist.
		int size = c.getContainerSize();
		int have = 0;
		for (int i = 0; i < size; i++) if (c.getItem(i).is(item)) have += c.getItem(i).getCount();
		int added = 0;
		for (int i = 0; i < size && have + added < want; i++) {
			ItemStack s = c.getItem(i);
			boolean replace = false;
			for (Item old : outdated) replace |= old != item && s.is(old);
			if (s.isEmpty() || replace) { c.setItem(i, new ItemStack(item)); added++; }
		}
		if (added > 0) c.setChanged();
		return added;
	}

	/** Ставит недостающие рамки у готовых складов. */
	private static void ensureFrames(ServerLevel level, ColonyState colony) {
		// Uses the same usable and materializing filter as rebuild, but only for storehouse types
		// with a cached plan; placeFrames skips spots that already hold a frame, so repeated calls
		// add none there.
		ColonyManager manager = ColonyManager.get();
		for (Building b : colony.buildings) {
			if ((b.type != BuildingType.STOREHOUSE && b.type != BuildingType.WAREHOUSE)
					|| !b.isUsable() || b.materializePending) continue;
			StructurePlan plan = manager.cachedPlan(colony, b);
			if (plan != null) placeFrames(level, colony, b, plan);
		}
	}

	/**
	 * Ставит рамки с предметом-указателем перед сундуками склада: хлеб у бочек, дерево и булыжник
	 * поочерёдно у сундуков. Рамка ставится уже с предметом.
	 */
	public static void placeFrames(ServerLevel level, ColonyState colony, Building b, StructurePlan plan) {
		// The bin served by a frame sits one block behind it, against its outward face.
		// roughToggle moves on for every chest frame found, even one skipped later, so logs and
		// cobblestone alternate in plan order. Barrel frames always show bread. Unloaded spots,
		// occupied spots and frames that would not survive are skipped.
		int placed = 0;
		int roughToggle = 0;
		for (int i = 0; i < FRAME_KEYS.length; i++) {
			Direction out = i == 0 ? Direction.UP
					: StructureBuilder.rotationFor(b.facing).rotate(FRAME_DIRS[i]);
			for (BlockPos p : plan.points(FRAME_KEYS[i])) {
				if (!ColonyManager.isLoaded(level, p)) continue;
				Bin bin = binAt(level, colony, p.relative(out.getOpposite()));
				if (bin == null) continue;
				Item mark = bin.kind() == Kind.BARREL ? Items.BREAD
						: (roughToggle++ % 2 == 0 ? itemFor(colony, Resource.WOOD, 0) : Items.COBBLESTONE);
				// Any item frame inside this block's box counts as already placed.
				if (!level.getEntities(EntityTypes.ITEM_FRAME, new AABB(p), f -> true).isEmpty()) continue;
				ItemFrame frame = new ItemFrame(level, p, out);
				if (!frame.survives()) continue;
				frame.setItem(new ItemStack(mark), false);
				level.addFreshEntity(frame);
				placed++;
			}
		}
		if (Debug.ENABLED && placed > 0) {
			LOGGER.info("elnofen/storage: {} {} рамок поставлено {}", colony, b, placed);
		}
	}

	/** Что лежит в загруженных сундуках сейчас. */
	public static Map<Resource, Integer> contents(ServerLevel level, ColonyState colony) {
		// Only loaded containers are counted, and resources with a zero total are left out of the
		// map.
		EnumMap<Resource, Integer> total = new EnumMap<>(Resource.class);
		for (Bin bin : bins(level, colony)) {
			Container c = container(level, bin.pos());
			if (c == null) continue;
			int[] counts = count(c);
			for (Resource r : Resource.values()) {
				if (counts[r.ordinal()] > 0) total.merge(r, counts[r.ordinal()], Integer::sum);
			}
		}
		return total;
	}

	/**
	 * pos is the container block, owner the building whose plan listed it, kind comes from the
	 * plan point and building type, and tier from tierOf.
	 */
	public record Bin(BlockPos pos, Building owner, Kind kind, int tier) {}
}
