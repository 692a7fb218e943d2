/*
 * Turns a fallen colony into a saved ruin record and then takes it apart block by block. onFell,
 * subscribed by register, snapshots each building's plan into a palette plus parallel arrays of
 * altar-relative packed positions sorted top-down. After a grace period, tick hands each ruin to
 * tickRuin once per BURST ticks, and tickRuin moves a cursor through those arrays. When a player
 * is near, a block cracks first and collapses later; otherwise it is removed at once, with
 * collapse and settle sometimes turning it into falling rubble. Blocks recorded by notePlayerBlock
 * are spared, and finish runs once the cursor is done and no cracks remain.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.Config;

/**
 * Руины павших колоний: снимок построек, который после отсрочки осыпается сверху вниз.
 */
public final class Ruins {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Отсрочка до начала распада, в тиках (одни игровые сутки). */
    static final long GRACE = 24_000L;
    /** Период обработки каждой руины, в тиках. */
    static final long BURST = 40L;
    /** Сколько тиков блок трещит перед обрушением. */
    static final int CRACK_TICKS = 80;
    /** Лимит просмотра за тик — от плана до плана могут быть большие просветы. */
    static final int MAX_LOOKAHEAD = 400;
    /** Максимум падающих обломков за один проход. */
    static final int MAX_FALLING_PER_BURST = 12;
    /**
     * Squared inside watched() and compared with each player's block position relative to the
     * altar; within it, decay shows cracks, sounds and particles instead of removing blocks at
     * once.
     */
    static final double WATCH_DIST = 160.0;
    /** Блоки-обломки, которые осыпаются, если под ними воздух. */
    private static final Set<Block> RUBBLE = Set.of(
            Blocks.COBBLESTONE, Blocks.MOSSY_COBBLESTONE, Blocks.COBBLED_DEEPSLATE,
            Blocks.CRACKED_STONE_BRICKS, Blocks.CRACKED_DEEPSLATE_BRICKS,
            Blocks.CRACKED_DEEPSLATE_TILES, Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS,
            Blocks.CRACKED_NETHER_BRICKS);

    /**
     * Set on the first register call so later calls do not subscribe onFell a second time.
     */
    private static boolean registered;

    private Ruins() {
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, Ruins::onFell);
    }

    /** Колония пала — снимаем её постройки в руины. */
    private static void onFell(ColonyEvents.ColonyFell event) {
        ColonyState colony = event.colony();
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        // No server or a non-positive decay setting turns ruins off entirely; a colony without an
        // altar or buildings has nothing to anchor or snapshot.
        if (server == null || Config.ruinDecayDays <= 0) return;
        if (colony.altarPos == null || colony.buildings.isEmpty()) return;
        ServerLevel level = server.overworld();
        ColonySavedData data = ColonyManager.data(server);
        // A colony id gets at most one ruin, so a repeated fall event for the same colony is
        // ignored.
        for (Ruin existing : data.ruins) {
            if (existing.colonyId == colony.id) return;
        }
        // Null means no plan block survived the filters, and then nothing is saved.
        Ruin ruin = snapshot(level, colony, level.getGameTime());
        if (ruin == null) return;
        data.ruins.add(ruin);
        data.setDirty();
        // GRACE / 20 converts the grace from ticks to seconds at twenty ticks per second.
        LOGGER.info("elnofen: руины {} — {} блоков, палитра {}, радиус {}; распад начнётся через {} с и займёт {} сут.",
                colony, ruin.pos.length, ruin.palette.size(), ruin.radius, GRACE / 20, Config.ruinDecayDays);
    }

    /** Снимок мёртвой колонии — в разумном числе блоков. */
    static Ruin snapshot(ServerLevel level, ColonyState colony, long now) {
        // Gathers plan blocks of every non-planned building, drops natural, player-placed and
        // out-of-range ones, and deduplicates states into a palette; returns null when nothing
        // qualifies.
        ColonyManager cm = ColonyManager.get();
        // Blocks players placed during the colony's life are left out of the snapshot so decay
        // never removes them.
        Set<BlockPos> mine = cm.runtime(colony).playerBlocks;
        BlockPos altar = colony.altarPos;
        // Maps each distinct state to its palette slot, so repeated states cost one int each
        // instead of one entry each.
        Map<BlockState, Integer> index = new HashMap<>();
        List<BlockState> palette = new ArrayList<>();
        // параллельные списки: высота, упакованная позиция, индекс в палитре
        IntArrayList ys = new IntArrayList();
        IntArrayList packed = new IntArrayList();
        IntArrayList idxs = new IntArrayList();
        // Largest horizontal Chebyshev offset from the altar; notePlayerBlock and tooClose use it
        // as the ruin's extent.
        int radius = 0;

        for (Building building : colony.buildings) {
            if (building.state == Building.State.PLANNED) continue;
            StructurePlan plan;
            try {
                // A cached plan is preferred; otherwise the plan is rebuilt, and a failure there
                // only skips that one building.
                plan = cm.cachedPlan(colony, building);
                if (plan == null) plan = cm.plan(level, colony, building);
            } catch (RuntimeException e) {
                LOGGER.warn("elnofen: руины {} — план {} не построен: {}",
                        colony, building.type, e.toString());
                continue;
            }
            if (plan == null) continue;
            boolean ring = building.type.isRing();
            for (PlannedBlock pb : plan.blocks()) {
                BlockState state = pb.state();
                BlockPos pos = pb.pos();
                if (state.isAir() || natural(state)) continue;
                // Non-ring buildings lose their blocks below groundY, which leaves foundations and
                // terrain under them alone.
                if (!ring && pos.getY() < building.groundY) continue;
                if (mine.contains(pos)) continue;
                int dx = pos.getX() - altar.getX();
                int dy = pos.getY() - altar.getY();
                int dz = pos.getZ() - altar.getZ();
                // These bounds keep every offset inside the bit widths pack uses, since x and z
                // get ten bits and y gets nine.
                if (dx < -511 || dx > 511 || dz < -511 || dz > 511 || dy < -255 || dy > 255) {
                    continue;
                }
                // First sight of a state appends it: for example, the states stone, glass, stone
                // get slots 0, 1, 0.
                Integer pi = index.get(state);
                if (pi == null) {
                    if (palette.size() >= 4_000) continue; // палитра ограничена: лишние состояния пропускаем
                    pi = palette.size();
                    palette.add(state);
                    index.put(state, pi);
                }
                ys.add(pos.getY());
                packed.add(pack(dx, dy, dz));
                idxs.add(pi);
                // For example, a block at dx = -30, dz = 12 raises radius to at least 30.
                radius = Math.max(radius, Math.max(Math.abs(dx), Math.abs(dz)));
            }
        }
        int count = packed.size();
        if (count == 0) return null;
        // рушимся сверху вниз; перемешивание до сортировки ломает ровный фронт внутри слоя.
        Integer[] order = new Integer[count];
        for (int i = 0; i < count; i++) order[i] = i;
        RandomSource r = level.getRandom();
        // Fisher–Yates shuffle of the index order, done before sorting so that blocks of equal
        // height end in random order.
        for (int i = count - 1; i > 0; i--) {
            int j = r.nextInt(i + 1);
            Integer t = order[i]; order[i] = order[j]; order[j] = t;
        }
        // Arrays.sort on an object array is stable, so the shuffle survives inside each layer
        // while layers go from highest y to lowest.
        Arrays.sort(order, (a, b) -> Integer.compare(ys.getInt(b), ys.getInt(a)));
        // Copies into primitive arrays in sorted order; ys is no longer needed because y is
        // recovered from the packed value.
        int[] pos = new int[count];
        int[] idx = new int[count];
        for (int k = 0; k < count; k++) {
            pos[k] = packed.getInt(order[k]);
            idx[k] = idxs.getInt(order[k]);
        }
        // Decay starts one grace after the fall and lasts GRACE times the configured days: with 3
        // days, 72,000 ticks that begin 24,000 ticks after the fall.
        long since = now + GRACE;
        long duration = GRACE * Math.max(1, Config.ruinDecayDays);
        // The new ruin starts with cursor 0, started false and no player blocks.
        return new Ruin(colony.id, colony.displayName(), altar.immutable(), colony.generation,
                since, since + duration, 0, radius, false, List.copyOf(palette), pos, idx, new long[0]);
    }

    /** Земля, алтарь, вода — не развалины «постройки». */
    private static boolean natural(BlockState state) {
        return state.is(WarPlatform.ALTAR_BLOCK.get())
                || state.is(BlockTags.DIRT)
                || state.is(Blocks.FARMLAND)
                || state.is(Blocks.DIRT_PATH)
                || state.is(Blocks.WATER)
                || state.is(Blocks.LAVA)
                || state.is(BlockTags.SAND)
                || state.is(Blocks.GRAVEL)
                || state.is(Blocks.BEDROCK)
                || state.is(Blocks.SNOW_BLOCK)
                || state.is(Blocks.ICE);
    }

    /** {@code (x+512)<<19 | (y+256)<<10 | (z+512)} — x и z по десять бит, y — девять. */
    static int pack(int dx, int dy, int dz) {
        // x sits in bits 19–28, y in bits 10–18 and z in bits 0–9, so the value stays below 2^29
        // and is never negative; dx=-3, dy=10, dz=5 gives fields 509, 266 and 517.
        return ((dx + 512) & 0x3FF) << 19 | ((dy + 256) & 0x1FF) << 10 | ((dz + 512) & 0x3FF);
    }

    static int px(int p) {
        // Unsigned shift and mask take back the ten x bits, and subtracting 512 restores the sign:
        // field 509 becomes -3.
        return ((p >>> 19) & 0x3FF) - 512;
    }

    static int py(int p) {
        return ((p >>> 10) & 0x1FF) - 256;
    }

    static int pz(int p) {
        return (p & 0x3FF) - 512;
    }

    // -------------------------------------------------------------- блоки игроков

    /**
     * Игрок поставил блок рядом с руинами — запоминаем его, чтобы распад его не тронул.
     */
    public static void notePlayerBlock(ServerLevel level, BlockPos pos) {
        // Only horizontal distance is checked; a block within radius + 2 of several ruins is
        // recorded in each of them.
        ColonySavedData data = ColonyManager.data(level.getServer());
        if (data.ruins.isEmpty()) return;
        for (Ruin ruin : data.ruins) {
            int dx = pos.getX() - ruin.altar.getX();
            int dz = pos.getZ() - ruin.altar.getZ();
            if (Math.abs(dx) <= ruin.radius + 2 && Math.abs(dz) <= ruin.radius + 2) {
                // Each ruin keeps at most 4,096 positions, and the save is marked dirty only when
                // a position was actually new.
                if (ruin.playerPlaced.size() < 4_096 && ruin.playerPlaced.add(pos.asLong())) {
                    data.setDirty();
                }
            }
        }
    }

    // ---------------------------------------------------------------------- тик

    public static void tick(ServerLevel level, long now) {
        ColonySavedData data = ColonyManager.data(level.getServer());
        if (data.ruins.isEmpty()) return;
        // копия списка: доосыпавшиеся руины удаляются по ходу.
        for (Ruin ruin : new ArrayList<>(data.ruins)) {
            // Staggers ruins across the period: with BURST 40 and colony id 3, the ruin runs when
            // now mod 40 is 19.
            if ((now + ruin.colonyId * 7L) % BURST != 0L) continue;
            if (now < ruin.since) continue;
            // A finished ruin is removed from the saved list first; finish then clears its
            // displays and announces it.
            if (tickRuin(level, data, ruin, now)) {
                data.ruins.remove(ruin);
                finish(level, ruin);
                data.setDirty();
            }
        }
    }

    /** Осыпает очередную пачку. Возвращает {@code true}, когда руина мертва. */
    private static boolean tickRuin(ServerLevel level, ColonySavedData data, Ruin ruin, long now) {
        // без палитры (не прочиталась из сейва) сверять нечего — распад пропускаем целиком.
        if (ruin.palette.isEmpty() && ruin.cursor < ruin.pos.length) {
            LOGGER.warn("elnofen: руины {} — палитра не прочитана из сейва, распад пропущен", ruin.name);
            // Moving the cursor to the end lets the ruin finish once any existing cracks have
            // collapsed.
            ruin.cursor = ruin.pos.length;
        }
        // трещины, звук и частицы нужны, только если рядом с алтарём есть игрок.
        boolean watched = watched(level, ruin.altar);

        RandomSource random = level.getRandom();
        // The falling-rubble cap counts per burst, so it is reset before this burst's collapses.
        ruin.fallsThisBurst = 0;

        // 1. Блоки, что уже трещат: дотрескавшиеся обрушиваем.
        if (!ruin.cracking.isEmpty()) {
            // Due keys are collected first and removed afterwards, so the map is never changed
            // while it is being iterated.
            List<Long> due = new ArrayList<>();
            var it = ruin.cracking.long2LongEntrySet().iterator();
            while (it.hasNext()) {
                var entry = it.next();
                long elapsed = now - entry.getLongValue();
                BlockPos pos = BlockPos.of(entry.getLongKey());
                if (elapsed >= CRACK_TICKS) {
                    due.add(entry.getLongKey());
                    continue;
                }
                if (watched) {
                    // Refreshes the crack overlay on each burst, because the overlay only advances
                    // when it is sent again.
                    level.destroyBlockProgress(crackId(pos), pos, stage(elapsed));
                }
            }
            for (Long key : due) {
                BlockPos pos = BlockPos.of(key);
                // The entry is removed before collapse so the block counts as no longer cracking.
                ruin.cracking.remove((long) key);
                collapse(level, ruin, pos, watched, random);
            }
        }

        // 2. Темп: весь план за отведённый срок; при отставании — вчетверо быстрее (не больше 60).
        long duration = Math.max(BURST, ruin.until - ruin.since);
        long total = ruin.pos.length;
        int quota = (int) Math.max(1, Math.min(total * BURST / duration, 40L));
        long expected = total * Math.max(0L, now - ruin.since) / duration;
        if (ruin.cursor + 2L * quota < expected) {
            quota = Math.min(60, quota * 4);
        }

        // 3. Идём по плану, пока набьём очередь (или пока не упрёмся в незагруженный мир).
        int rubbled = 0;
        int scanned = 0;
        boolean stalled = false;
        // MAX_LOOKAHEAD limits plan entries read per burst even when all of them are skipped, so
        // long runs of vanished blocks take several bursts.
        while (rubbled < quota && scanned < MAX_LOOKAHEAD && ruin.cursor < ruin.pos.length) {
            int p = ruin.pos[ruin.cursor];
            BlockPos pos = ruin.altar.offset(px(p), py(p), pz(p));
            // The cursor is not advanced here, so the same block is tried again on the next burst
            // once its chunk loads.
            if (!ColonyManager.isLoaded(level, pos)) {
                stalled = true; // незагружено — продолжим в следующий раз
                break;
            }
            // The index is clamped into the palette; the palette cannot be empty at this point,
            // because an empty one already moved the cursor to the end.
            BlockState planned = ruin.palette.get(Math.min(ruin.palette.size() - 1,
                    Math.max(0, ruin.idx[ruin.cursor])));
            // Advancing before the checks means a skipped block is never looked at again.
            ruin.cursor++;
            scanned++;

            BlockState current = level.getBlockState(pos);
            // Only the block type is compared, so a changed orientation or other property still
            // counts as the planned block.
            if (!current.is(planned.getBlock())) continue;     // блок уже не тот, что в плане
            if (ruin.playerPlaced.contains(pos.asLong())) continue;
            // Because started is saved, the start message is announced only once per ruin.
            if (!ruin.started) {
                ruin.started = true;
                ColonyManager.announceAll(level.getServer(),
                        Component.translatable("elnofen.story.ruin_start", ruin.name), 1);
                LOGGER.info("elnofen: руины {} начали осыпаться", ruin.name);
            }

            // layerY starts at Integer.MIN_VALUE, so the very first block can never trigger the
            // rumble; later a drop in y after a layer of six or more blocks does.
            if (watched && pos.getY() < ruin.layerY && ruin.layerCount >= 6) {
                rumble(level, ruin, pos);          // слой закончился — гул обвала
            }
            if (pos.getY() != ruin.layerY) {
                ruin.layerY = pos.getY();
                ruin.layerCount = 0;
            }
            ruin.layerCount++;

            rubbled++;
            if (watched) {
                // Records the plan index of the first block in a new batch of cracks so the codec
                // can rewind the saved cursor to it.
                if (ruin.cracking.isEmpty()) ruin.crackFrom = ruin.cursor - 1;
                ruin.cracking.put(pos.asLong(), now);
                level.destroyBlockProgress(crackId(pos), pos, stage(0));
                // Two chances in five per cracked block for a hit sound.
                if (random.nextInt(5) < 2) {
                    level.playSound(null, pos, current.getSoundType().getHitSound(),
                            SoundSource.BLOCKS, 0.7F, 0.5F + random.nextFloat() * 0.3F);
                }
                level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, current),
                        pos.getX() + 0.5, pos.getY() - 0.2, pos.getZ() + 0.5, 3, 0.3, 0.1, 0.3, 0);
            } else {
                // With nobody near, there are no cracks to show, and the block collapses at once.
                collapse(level, ruin, pos, false, random);
            }
        }
        if (rubbled > 0 || scanned > 0) data.setDirty();
        // A stalled ruin never finishes, even when the cursor is at the end.
        return !stalled && ruin.cursor >= ruin.pos.length && ruin.cracking.isEmpty();
    }

    private static int stage(long elapsedTicks) {
        // Elapsed 0 gives stage 2 and 40 gives 6; collapse comes at 80, so the largest stage shown
        // is 9, at 79 ticks.
        return (int) Math.min(9, 2 + (elapsedTicks * 8) / CRACK_TICKS);
    }

    /** Отрицательный id трещины, не пересекающийся с id сущностей. */
    private static int crackId(BlockPos pos) {
        // Uses the low 24 bits of the position hash, giving ids from -20,000,000 down to
        // -36,777,215.
        return -(20_000_000 + (pos.hashCode() & 0xFFFFFF));
    }

    private static boolean watched(ServerLevel level, BlockPos altar) {
        // Compares squared distances, so 160 blocks becomes 25,600 and no square root is needed.
        double d = WATCH_DIST * WATCH_DIST;
        for (ServerPlayer p : level.players()) {
            if (p.blockPosition().distSqr(altar) <= d) return true;
        }
        return false;
    }

    /**
     * Обрушивает блок без дропа: каменные и деревянные полные блоки иногда падают обломком,
     * остальное просто исчезает.
     */
    private static void collapse(ServerLevel level, Ruin ruin, BlockPos pos, boolean watched,
                                 RandomSource random) {
        // The crack overlay is cleared even when the chunk is not loaded and the block itself is
        // left alone.
        if (watched) level.destroyBlockProgress(crackId(pos), pos, -1);
        if (!ColonyManager.isLoaded(level, pos)) return;
        BlockState current = level.getBlockState(pos);
        if (current.isAir()) return;
        // содержимое контейнеров не выпадает
        if (current.hasBlockEntity() && level.getBlockEntity(pos) instanceof Container container) {
            container.clearContent();
        }
        boolean cube = current.isCollisionShapeFullBlock(level, pos);
        // BASEDRUM blocks fall as rubble with chance 0.6 and BASS blocks with 0.3; any other
        // instrument never falls.
        float fallChance = current.instrument() == NoteBlockInstrument.BASEDRUM ? 0.6F
                : (current.instrument() == NoteBlockInstrument.BASS ? 0.3F : 0F);
        // Only full collision cubes fall, and at most MAX_FALLING_PER_BURST of them per burst.
        if (cube && fallChance > 0 && ruin.fallsThisBurst < MAX_FALLING_PER_BURST
                && random.nextFloat() < fallChance) {
            ruin.fallsThisBurst++;
            BlockState rubble = rubbleOf(current, random);
            BlockPos drop = dropSpot(level, pos, random);
            if (drop == null) {
                level.destroyBlock(pos, false);
            } else {
                // FallingBlockEntity.fall clears the block at drop itself, so the original is
                // destroyed separately only when the rubble starts from a side spot.
                if (!drop.equals(pos)) level.destroyBlock(pos, false);
                FallingBlockEntity falling = FallingBlockEntity.fall(level, drop, rubble);
                falling.dropItem = false;
                falling.setHurtsEntities(0.5f, 2);
                // A side drop is nudged 0.08 per block of offset toward the original block, away
                // from the side spot it spawned at.
                if (!drop.equals(pos)) falling.setDeltaMovement(
                        (drop.getX() - pos.getX()) * 0.08, 0.0, (drop.getZ() - pos.getZ()) * 0.08);
                if (watched) level.playSound(null, pos, SoundEvents.STONE_FALL,
                        SoundSource.BLOCKS, 0.8F, 0.5F + random.nextFloat() * 0.2F);
            }
        } else {
            level.destroyBlock(pos, false);
        }
        // Removing this block may leave loose rubble or planks above hanging over air.
        settle(level, pos.above());
    }

    /**
     * Куда падает обломок: сам {@code pos}, если под ним воздух, иначе случайный боковой
     * сосед, свободный и с воздухом под ним, иначе {@code null}.
     */
    private static BlockPos dropSpot(ServerLevel level, BlockPos pos, RandomSource random) {
        if (level.getBlockState(pos.below()).isAir()) return pos;
        // A random starting direction keeps the side choice unbiased; the value is masked to 0–3,
        // which from2DDataValue maps to the four horizontal directions.
        int start = random.nextInt(4);
        for (int i = 0; i < 4; i++) {
            BlockPos side = pos.relative(Direction.from2DDataValue((start + i) & 3));
            if (level.getBlockState(side).isAir() && level.getBlockState(side.below()).isAir()) {
                return side;
            }
        }
        return null;
    }

    /** Обломок или доска над воздухом осыпается следом. */
    private static void settle(ServerLevel level, BlockPos pos) {
        // Checks one block only; any fall it causes does not chain further up from here.
        BlockState above = level.getBlockState(pos);
        if (!(RUBBLE.contains(above.getBlock()) || above.is(BlockTags.PLANKS))) return;
        if (!level.getBlockState(pos.below()).isAir()) return;
        FallingBlockEntity falling = FallingBlockEntity.fall(level, pos, above);
        falling.dropItem = false;
        falling.setHurtsEntities(0.5f, 2);
    }

    /** Во что превращается падающий блок: кладка трескается, камень крошится в булыжник. */
    private static BlockState rubbleOf(BlockState current, RandomSource random) {
        // For example, stone bricks always become cracked stone bricks, while stone becomes
        // cobblestone half the time and otherwise falls unchanged.
        Block block = current.getBlock();
        if (block == Blocks.STONE_BRICKS || block == Blocks.MOSSY_STONE_BRICKS
                || block == Blocks.CHISELED_STONE_BRICKS) {
            return Blocks.CRACKED_STONE_BRICKS.defaultBlockState();
        }
        if (block == Blocks.DEEPSLATE_BRICKS) return Blocks.CRACKED_DEEPSLATE_BRICKS.defaultBlockState();
        if (block == Blocks.DEEPSLATE_TILES) return Blocks.CRACKED_DEEPSLATE_TILES.defaultBlockState();
        if (block == Blocks.POLISHED_BLACKSTONE_BRICKS) {
            return Blocks.CRACKED_POLISHED_BLACKSTONE_BRICKS.defaultBlockState();
        }
        if (block == Blocks.NETHER_BRICKS) return Blocks.CRACKED_NETHER_BRICKS.defaultBlockState();
        if (block == Blocks.STONE || block == Blocks.SMOOTH_STONE || block == Blocks.ANDESITE
                || block == Blocks.POLISHED_ANDESITE || block == Blocks.DIORITE
                || block == Blocks.POLISHED_DIORITE || block == Blocks.GRANITE
                || block == Blocks.POLISHED_GRANITE) {
            return random.nextBoolean() ? Blocks.COBBLESTONE.defaultBlockState() : current;
        }
        if (block == Blocks.COBBLESTONE) return random.nextInt(3) == 0
                ? Blocks.MOSSY_COBBLESTONE.defaultBlockState() : current;
        if (block == Blocks.COBBLED_DEEPSLATE || block == Blocks.POLISHED_DEEPSLATE
                || block == Blocks.DEEPSLATE) {
            return Blocks.COBBLED_DEEPSLATE.defaultBlockState();
        }
        return current;
    }

    /** Гул и дым, когда обрушился целый слой. */
    private static void rumble(ServerLevel level, Ruin ruin, BlockPos at) {
        // Low volume and pitch; the smoke spreads three blocks sideways around the block that
        // began the new layer.
        level.playSound(null, at, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 0.35F, 0.35F);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE, at.getX() + 0.5,
                at.getY() + 0.5, at.getZ() + 0.5, 10, 3.0, 0.6, 3.0, 0.01);
    }

    /** Руины дотлели: убираем их надписи и объявляем об этом. */
    private static void finish(ServerLevel level, Ruin ruin) {
        // The trailing underscore keeps colony 1's prefix from also matching tags of colony 12.
        String prefix = "elnofen_ruin_" + ruin.colonyId + "_";
        // Only displays within 192 blocks horizontally and 96 vertically of the altar are found
        // and removed.
        AABB box = new AABB(ruin.altar).inflate(192, 96, 192);
        for (Display.TextDisplay display : level.getEntities(EntityTypeTest.forClass(Display.TextDisplay.class),
                box, e -> e.entityTags().contains("elnofen_ruin"))) {
            for (String tag : display.entityTags()) {
                if (tag.startsWith(prefix)) {
                    display.discard();
                    break;
                }
            }
        }
        ColonyManager.announceAll(level.getServer(),
                Component.translatable("elnofen.story.ruin_gone", ruin.name), 1);
        LOGGER.info("elnofen: руины {} исчезли (блоков в плане было {})", ruin.name, ruin.pos.length);
    }

    // ------------------------------------------------------------------------ выбор участка

    /**
     * Не слишком ли близко точка к ещё свежим руинам.
     */
    public static boolean tooClose(ServerLevel level, int x, int z) {
        ColonySavedData data = ColonyManager.data(level.getServer());
        if (data.ruins.isEmpty()) return false;
        long now = level.getGameTime();
        for (Ruin ruin : data.ruins) {
            // давние руины не мешают
            if (now - ruin.since > GRACE * 30) continue;
            // For example, a ruin of radius 40 blocks colony sites closer than 88 blocks to its
            // altar; squared distances are compared.
            double clearance = ruin.radius + 48.0;
            double dx = ruin.altar.getX() - x;
            double dz = ruin.altar.getZ() - z;
            if (dx * dx + dz * dz < clearance * clearance) return true;
        }
        return false;
    }

    // -------------------------------------------------------------------------------- команда

    public static int command(CommandSourceStack source, boolean now) {
        ServerLevel level = source.getServer().overworld();
        ColonySavedData data = ColonyManager.data(source.getServer());
        long tick = level.getGameTime();
        if (data.ruins.isEmpty()) {
            source.sendSuccess(() -> Component.literal("elnofen: руин нет"), false);
            return 1;
        }
        StringBuilder sb = new StringBuilder("elnofen: руины (распад " + Config.ruinDecayDays + " сут.)");
        for (Ruin ruin : data.ruins) {
            if (now) {
                ruin.since = tick;
                // Rescheduling makes decay start now and last at least 160 ticks: 6,000 blocks get
                // 4,000 ticks, which tickRuin turns into a quota of 60 that is capped at 40.
                ruin.until = tick + Math.max(4 * BURST, (long) ruin.pos.length * BURST / 60L);
                data.setDirty();
            }
            // Integer percentage; a ruin without blocks reports 100.
            int percent = ruin.pos.length == 0 ? 100 : (ruin.cursor * 100 / ruin.pos.length);
            sb.append("\n  ").append(ruin.name).append(" (#").append(ruin.colonyId)
                    .append(", ").append(ruin.altar.toShortString())
                    .append(", радиус ").append(ruin.radius).append("): ")
                    .append(percent).append(" %, блоков ").append(ruin.pos.length - ruin.cursor)
                    .append("/").append(ruin.pos.length);
            if (tick < ruin.since) {
                sb.append(", начало через ").append((ruin.since - tick) / 20L).append(" с");
            } else {
                sb.append(", конец через ~").append(Math.max(0, ruin.until - tick) / 20L).append(" с");
            }
        }
        // The text is copied into a local because the message lambda needs an effectively final
        // value.
        String s = sb.toString();
        source.sendSuccess(() -> Component.literal(s), false);
        return 1;
    }

    // --------------------------------------------------------------------------------- данные

    /**
     * Сохраняемое состояние руины: палитра и параллельные массивы упакованных позиций
     * и индексов в палитре.
     */
    public static final class Ruin {
        /**
         * Converts between stored int streams and the int arrays the ruin keeps.
         */
        private static final Codec<int[]> INTS = Codec.INT_STREAM.xmap(IntStream::toArray, IntStream::of);

        /**
         * Only the listed fields are saved, so cracks, layer tracking and burst counters start
         * fresh after a load. The saved cursor is rewound to crackFrom when cracks are pending, so
         * half-cracked blocks are scanned again. Missing optional fields fall back to defaults
         * such as radius 64 and an empty palette.
         */
        public static final Codec<Ruin> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("colony").forGetter(r -> r.colonyId),
                Codec.STRING.optionalFieldOf("name", "").forGetter(r -> r.name),
                BlockPos.CODEC.fieldOf("altar").forGetter(r -> r.altar),
                Codec.INT.optionalFieldOf("generation", 0).forGetter(r -> r.generation),
                Codec.LONG.fieldOf("since").forGetter(r -> r.since),
                Codec.LONG.fieldOf("until").forGetter(r -> r.until),
                Codec.INT.optionalFieldOf("cursor", 0).forGetter(
                        r -> r.cracking.isEmpty() ? r.cursor : Math.min(r.cursor, r.crackFrom)),
                Codec.INT.optionalFieldOf("radius", 64).forGetter(r -> r.radius),
                Codec.BOOL.optionalFieldOf("started", false).forGetter(r -> r.started),
                BlockState.CODEC.listOf().optionalFieldOf("palette", List.of()).forGetter(r -> r.palette),
                INTS.optionalFieldOf("pos", new int[0]).forGetter(r -> r.pos),
                INTS.optionalFieldOf("idx", new int[0]).forGetter(r -> r.idx),
                Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of)
                        .optionalFieldOf("player", new long[0]).forGetter(r -> r.playerPlaced.toLongArray())
        ).apply(i, Ruin::new));

        public static final Codec<List<Ruin>> LIST = LenientListCodec.of(CODEC, "ruins");

        public final int colonyId;
        public final String name;
        public final BlockPos altar;
        public final int generation;
        /**
         * Tick at which decay starts; the command can move it to the present.
         */
        public long since;
        public long until;
        /**
         * Index of the next plan entry to scan in pos and idx.
         */
        public int cursor;
        public final int radius;
        public boolean started;

        /** Уникальные состояния блоков плана. */
        public final List<BlockState> palette;
        /** Упакованные позиции относительно алтаря; порядок — сверху вниз. */
        public final int[] pos;
        /** Параллельно — индексы их в {@link #palette}. */
        public final int[] idx;
        /** Блоки, поставленные игроками рядом: распад их не трогает. */
        final LongOpenHashSet playerPlaced;

        /** Трещащие блоки: позиция → тик начала трещины. */
        final Long2LongOpenHashMap cracking;
        /**
         * Height of the layer currently being removed; the sentinel ensures the first block opens
         * a layer without a rumble.
         */
        int layerY = Integer.MIN_VALUE;
        /**
         * Plan blocks taken from the current layer so far; six or more allow a rumble when the
         * next layer begins.
         */
        int layerCount;
        /**
         * Reset at the start of each tickRuin and raised by collapse for each spawned falling
         * block.
         */
        int fallsThisBurst;
        /** Plan index of the earliest block still cracking; the saved cursor goes back to it. */
        int crackFrom;

        /**
         * Clamps the cursor into 0..pos.length: a saved cursor of 9,000 on 8,000 blocks becomes
         * 8,000.
         */
        Ruin(int colonyId, String name, BlockPos altar, int generation, long since, long until,
             int cursor, int radius, boolean started, List<BlockState> palette,
             int[] pos, int[] idx, long[] playerPlaced) {
            this.colonyId = colonyId;
            this.name = name;
            this.altar = altar;
            this.generation = generation;
            this.since = since;
            this.until = until;
            this.cursor = Math.max(0, Math.min(cursor, pos.length));
            this.radius = radius;
            this.started = started;
            this.palette = palette;
            // при несовпадении длин массивам не доверяем
            this.pos = pos.length == idx.length ? pos : new int[0];
            this.idx = pos.length == idx.length ? idx : new int[0];
            // Copies the stored positions into a new set, so later additions do not touch the
            // decoded array.
            this.playerPlaced = new LongOpenHashSet();
            for (long l : playerPlaced) this.playerPlaced.add(l);
            // Cracks always start empty because they are not part of the saved data.
            this.cracking = new Long2LongOpenHashMap();
        }
    }
}
