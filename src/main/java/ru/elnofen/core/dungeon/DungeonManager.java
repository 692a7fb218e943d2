/*
 * Runs the whole life of the generated overworld dungeons, from site search to removal.
 * Auto-placement picks a site in the least used sector around the capital altar, then a probe
 * loads chunks and tests the terrain before anything is stored. Once placed, the saved
 * DungeonState moves through BUILDING, ACTIVE, COLLAPSING and SEALED, and can return to ACTIVE
 * through respawn. tick() spreads this work over fixed offsets inside 20 and 100 tick cycles.
 * Per-dungeon working data lives in Runtime objects keyed by id, which are lost on restart and
 * rebuilt lazily. Players, mobs, chests and commands reach the same state through the public
 * hooks.
 */
package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BiomeTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.RedStoneOreBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.colony.WorldEdge;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Подземелья: размещение, постройка, наполнение мобами, зачистка, закрытие обвалом,
 * испытания и возрождение. Сохраняемое состояние — {@link DungeonState}, рабочее
 * (план постройки, таймеры, полосы боссов) — в {@link Runtime}.
 */
public final class DungeonManager {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * The single shared instance; the runtime maps, HUD slots and probes below are kept in memory
     * on it and never written to the save.
     */
    private static final DungeonManager INSTANCE = new DungeonManager();

    /** Попыток подобрать площадку до длинной паузы. */
    private static final int MAX_SEARCH_ATTEMPTS = 2000;
    /** Длинная пауза после исчерпания: 30 минут на возобновление. */
    private static final long SEARCH_PAUSE = 36000;

    /** Минимум блоков от зданий колоний. */
    private static final int MIN_BUILDING_DIST = 40;
    /** Минимум блоков от базы или точки спавна игрока. */
    private static final int MIN_SPAWN_DIST = 32;
    /** Максимальный перепад высот у сторожки. */
    private static final int MAX_RELIEF = 8;
    /** Наибольшая глубина шахты от поверхности. */
    private static final int MAX_SHAFT = 60;
    /** Расстояние между подземельями без края мира. */
    private static final int MIN_SPACING = 320;

    /** Каждые 240000 тиков (10 игровых дней) нижняя граница тира растёт на 1. */
    private static final long TIER_AGE_TICKS = 240000;

    /** Число секторов вокруг алтаря столицы. */
    private static final int SECTORS = 8;
    /** Запас планировки до края мира. */
    private static final int EDGE_MARGIN = 24;

    /**
     * Gap in ticks between re-adding the chunk-loading ticket, used both for probes in chunksReady
     * and for building or collapsing dungeons in keepLoaded.
     */
    private static final long TICKET_REFRESH = 100;
    /** Сколько ждём загрузки чанков пробной площадки, потом сдаёмся. */
    private static final long PROBE_TIMEOUT = 1200;

    /**
     * An unchanged HUD packet is held back until this many ticks have passed since the last send;
     * with tickPlayers running every 20 ticks, an unchanged HUD goes out about every 60 ticks.
     */
    private static final long HUD_KEEPALIVE = 60;
    /**
     * Minimum ticks between two "entered" toasts for the same player in the same dungeon, checked
     * in onEnter.
     */
    private static final long ENTRY_TOAST_COOLDOWN = 1200;
    /**
     * Horizontal distance in blocks from the centre of the shrine room's centre block within which
     * the blessing is granted.
     */
    private static final double SHRINE_REACH = 2.5;
    /**
     * Duration of the shrine regeneration effect in ticks; the absorption effect lasts three times
     * as long.
     */
    private static final int SHRINE_TICKS = 300;

    /**
     * The kinds that automatic placement may create. The order matters: nextKind gives a size's
     * remainder slots to the earlier kinds of that size, and rotates through candidates in this
     * order.
     */
    private static final DungeonKind[] AUTO_ORDER = {
            DungeonKind.LARGE_FORTRESS, DungeonKind.MEDIUM_NEST,
            DungeonKind.MEDIUM_LAIR, DungeonKind.SMALL_CRYPT};

    /**
     * Runtime objects keyed by dungeon id. They are created lazily by runtime(), and removed when
     * a dungeon is sealed or forgotten, or all at once on server stop.
     */
    private final Map<Integer, Runtime> runtimes = new HashMap<>();
    /**
     * For each player id, the dungeon the player is standing in plus HUD bookkeeping. Having an
     * entry also makes tickCrumble run block guarding for that player, and clearHud uses removal
     * from this map to decide whether to send an empty HUD.
     */
    private final Map<UUID, HudSlot> hudDungeon = new HashMap<>();
    /**
     * Candidate sites being checked over several ticks. tickSearch adds one only while this list
     * is empty, so at most one automatic probe runs at a time, while spawnAt can add manual probes
     * next to it.
     */
    private final List<Probe> probes = new ArrayList<>();

    /**
     * False until the attempt limit is first hit. Once set, it marks that the long pause has
     * started and searchPauseUntil is valid. Being in-memory, a restart clears it, and the next
     * search call then starts a new pause.
     */
    private boolean searchExhaustedLogged;
    /** Момент возобновления поиска после исчерпания; в сейв не пишется. */
    private long searchPauseUntil = -1;

    /** Зазор между подземельями; при активном крае мира зависит от его радиуса. */
    static int minSpacing(ServerLevel level) {
        // A tighter spacing when the world edge is active. Example: edge radius 800 gives 800/4 =
        // 200; radius 2000 gives 500, capped to 256; radius 200 gives 50, raised to 64. Without an
        // edge, the fixed 320 applies.
        return WorldEdge.active(level)
                ? Math.max(64, Math.min(256, WorldEdge.radius() / 4))
                : MIN_SPACING;
    }

    /**
     * Private so the only instance is INSTANCE, reached through get().
     */
    private DungeonManager() {}

    public static DungeonManager get() {
        return INSTANCE;
    }

    public static DungeonSavedData data(MinecraftServer server) {
        return DungeonSavedData.get(server);
    }

    /**
     * Outside the overworld this returns an empty list, so at, reserved, intersects and
     * onPlayerDeath find nothing in other dimensions. In the overworld it returns the saved list
     * itself, not a copy.
     */
    public static List<DungeonState> dungeons(ServerLevel level) {
        if (level.dimension() != Level.OVERWORLD) return List.of();
        return data(level.getServer()).dungeons;
    }

    /**
     * Returns null for any other dimension, which lets onMobDeath, onMobJoin and onPlayerKill
     * ignore mobs outside the overworld.
     */
    public static DungeonState byId(ServerLevel level, int id) {
        if (level.dimension() != Level.OVERWORLD) return null;
        return data(level.getServer()).byId(id);
    }

    public static void markDirty(ServerLevel level) {
        data(level.getServer()).setDirty();
    }

    /**
     * Returns the first dungeon in saved-list order whose area, grown by margin blocks, contains
     * pos. Overlapping areas therefore resolve to the earlier entry.
     */
    public static DungeonState at(ServerLevel level, BlockPos pos, int margin) {
        for (DungeonState st : dungeons(level)) if (st.contains(pos, margin)) return st;
        return null;
    }

    public static boolean reserved(ServerLevel level, BlockPos pos, int margin) {
        return at(level, pos, margin) != null;
    }

    /** Пересечение с любым уже размеченным подземельем с запасом {@code margin}. */
    public static boolean intersects(ServerLevel level, int minX, int minZ, int maxX, int maxZ, int margin) {
        // Dungeons without bounds, such as one reset to DORMANT by resetByCommand, are skipped.
        // The margin widens the box only on X and Z, never vertically.
        for (DungeonState st : dungeons(level)) {
            if (st.bounds == null) continue;
            if (st.bounds.inflatedBy(margin, 0, margin).intersects(minX, minZ, maxX, maxZ)) return true;
        }
        return false;
    }

    private Runtime runtime(DungeonState st) {
        // Creates an empty Runtime the first time an id is seen. After a restart, this is how
        // plan, bars and timers start again from defaults.
        return runtimes.computeIfAbsent(st.id, id -> new Runtime());
    }

    // --- жизненный цикл --------------------------------------------------------

    public void onServerStopping(MinecraftServer server) {
        // Only transient state is dropped here; the saved dungeon data is left alone. Bars are
        // emptied and hidden first so that no client keeps a stale boss bar.
        ServerLevel level = server.overworld();
        for (Runtime rt : runtimes.values()) {
            if (rt.bar != null) {
                rt.bar.removeAllPlayers();
                rt.bar.setVisible(false);
            }
            if (rt.bossCtl != null && level != null) rt.bossCtl.cleanup(level);
        }
        DungeonRaids.onServerStopping();
        DungeonChallenge.reset();
        DungeonGuard.clear();
        runtimes.clear();
        hudDungeon.clear();
        probes.clear();
        // searchPauseUntil is not reset, but with this flag false the next exhausted search sets a
        // new pause anyway.
        searchExhaustedLogged = false;
    }

    public void onPlayerLeave(ServerPlayer player) {
        // Removes the player from every per-dungeon table so that maps keyed by UUID do not grow
        // with departed players.
        UUID id = player.getUUID();
        hudDungeon.remove(id);
        DungeonRaids.onPlayerLeave(player);
        DungeonChallenge.onPlayerLeave(id);
        for (Runtime rt : runtimes.values()) {
            if (rt.bar != null) rt.bar.removePlayer(player);
            rt.entryToastTick.remove(id);
            rt.sealToastTick.remove(id);
            rt.bossIntroduced.remove(id);
        }
    }

    // --- тик -------------------------------------------------------------------

    public void tick(MinecraftServer server) {
        // All timed dungeon work runs against the overworld only. Each periodic pass uses a
        // different remainder (3, 7, 9, 11 of 20; 13, 17, 53 of 100) so that passes rarely land on
        // the same tick.
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        DungeonSavedData data = data(server);

        // Only one BUILDING or DORMANT dungeon advances per tick: the first one in list order.
        // Others wait until it finishes and becomes ACTIVE, which keeps block placement to a
        // single dungeon's quota per tick.
        boolean buildTurnTaken = false;
        for (DungeonState st : data.dungeons) {
            switch (st.phase) {
                case BUILDING:
                case DORMANT:
                    if (!buildTurnTaken) {
                        tickBuild(level, st, now);
                        buildTurnTaken = true;
                    }
                    break;
                // Unlike building, every collapsing dungeon advances each tick; tickCollapse
                // bounds its own fill work through TickBudget.
                case COLLAPSING:
                    tickCollapse(level, st, now);
                    break;
                default:
                    break;
            }
        }
        // Boss controllers tick every tick; the boss bar itself is refreshed by tickBoss only once
        // per 20 ticks, through tickActive.
        for (Runtime rt : runtimes.values()) {
            if (rt.bossCtl != null) tickBossController(level, rt, now);
        }
        tickCrumble(level, data, now);

        if (now % 20 == 3) tickPlayers(level, data, now);
        if (now % 20 == 7) {
            // Iterates over a snapshot, so the pass is unaffected if the list changes during it.
            for (DungeonState st : new ArrayList<>(data.dungeons)) {
                if (st.isBuilt()) tickActive(level, st, now);
            }
        }
        if (now % 20 == 9) {
            DungeonRaids.tick(level, now);
            for (DungeonState st : new ArrayList<>(data.dungeons)) {
                if (st.isBuilt()) {
                    if (st.challengeType != 0) DungeonChallenge.tick(level, st, now);
                    // Runs on the same 20-tick pass as challenges, but ensureTrialStone itself
                    // acts at most once per 600 ticks per dungeon.
                    ensureTrialStone(level, st, now);
                }
            }
        }
        if (now % 100 == 53) DungeonRaids.tickDue(level, data.dungeons, now);

        if (now % 20 == 11 && !probes.isEmpty()) tickProbes(level, data, now);

        if (now % 100 == 13) {
            // Iterates a copy because forget() removes SEALED entries from data.dungeons during
            // this loop. A sealed dungeon is therefore dropped from the list within 100 ticks of
            // sealing.
            for (DungeonState st : new ArrayList<>(data.dungeons)) {
                if (st.phase == DungeonState.Phase.CLEARED) tickRespawn(level, st, now);
                else if (st.phase == DungeonState.Phase.SEALED) forget(level, data, st);
            }
        }

        // Searching pauses while any probe, manual or automatic, is pending. Each call makes at
        // most one attempt, so there is at most one new candidate every 100 ticks.
        if (now % 100 == 17 && DungeonConfig.enabled && probes.isEmpty()) tickSearch(level, data, now);
    }

    /**
     * Removes a sealed dungeon from the saved list and from every in-memory table. After this,
     * cheapReject and intersects no longer see it, so its site can be used again.
     */
    private void forget(ServerLevel level, DungeonSavedData data, DungeonState st) {
        data.dungeons.remove(st);
        runtimes.remove(st.id);
        hudDungeon.values().removeIf(slot -> slot.id == st.id);
        DungeonGuard.forget(st.id);
        data.setDirty();
        LOGGER.info("elnofen: обрушенное подземелье #{} «{}» у {} снято с учёта — "
                        + "место свободно, обрушено за игру {}",
                st.id, st.displayName().getString(), st.origin.toShortString(), data.fallenCount());
    }

    // --- размещение --------------------------------------------------------------

    private void tickSearch(ServerLevel level, DungeonSavedData data, long now) {
        // The attempt counter is stored together with the ring it was counted for. Changing either
        // configured radius restarts counting from zero and lifts any exhausted pause.
        if (data.searchRingMin != DungeonConfig.ringMin || data.searchRingMax != DungeonConfig.ringMax) {
            // Кольцо поиска изменилось — счёт попыток начинается заново.
            data.searchRingMin = DungeonConfig.ringMin;
            data.searchRingMax = DungeonConfig.ringMax;
            data.searchAttempts = 0;
            data.setDirty();
            searchExhaustedLogged = false;
        }
        ColonyState capital = ColonyManager.capital(level);
        // With no capital, no altar position or a destroyed capital, there is no centre for the
        // ring, and the attempt is not counted.
        if (capital == null || capital.altarPos == null || capital.destroyed) return;

        DungeonKind kind = nextKind(data);
        if (kind == null) return; // все слоты заняты, поиск не нужен

        // On the first call at the limit, the pause deadline is set and a warning is logged. Later
        // calls do nothing until the deadline passes; then the counter goes back to zero and the
        // next call searches again. SEARCH_PAUSE/1200 turns ticks into minutes: 36000 ticks gives
        // 30.
        if (data.searchAttempts >= MAX_SEARCH_ATTEMPTS) {
            if (!searchExhaustedLogged) {
                searchExhaustedLogged = true;
                searchPauseUntil = now + SEARCH_PAUSE;
                LOGGER.warn("elnofen: поиск площадок для подземелий исчерпан ({} попыток), "
                        + "живых подземелий {}; повтор через {} мин",
                        data.searchAttempts, data.autoCount(), SEARCH_PAUSE / 1200);
            } else if (now >= searchPauseUntil) {
                data.searchAttempts = 0;
                data.setDirty();
                searchExhaustedLogged = false;
                LOGGER.info("elnofen: поиск площадок для подземелий возобновлён");
            }
            return;
        }

        // Радиус планировки по наибольшему тиру вида.
        int radius = DungeonLayout.footprintRadius(kind, kind.size.tierMax);
        // With an active world edge, the outer radius shrinks so that a max-tier footprint plus
        // EDGE_MARGIN still fits inside it.
        int ringMax = DungeonConfig.ringMax;
        if (WorldEdge.active(level)) ringMax = Math.min(ringMax, WorldEdge.radius() - radius - EDGE_MARGIN);
        // Внутренний радиус не больше 40% внешнего, но не меньше 48.
        int ringMin = Math.min(DungeonConfig.ringMin, Math.max(48, ringMax * 2 / 5));

        // The seed depends only on the world seed and the attempt number, because * binds tighter
        // than ^. A given attempt number therefore always draws the same angle and distance in the
        // same world.
        RandomSource random = RandomSource.create(
                level.getSeed() ^ 489570122L * (data.searchAttempts + 1));
        // Сектор с наименьшим числом подземелий и идущих проб.
        int sector = pickSector(data, capital.altarPos, data.searchAttempts);
        // Counted and saved before the candidate is checked, so rejected candidates also move
        // toward the MAX_SEARCH_ATTEMPTS limit.
        data.searchAttempts++;
        data.setDirty();

        // Each sector is π/4 wide. The angle aims at the sector's middle, +0.5, and jitters by up
        // to ±0.4 of a sector. Example: sector 2 with nextDouble 0.5 gives 2.5·π/4, which is
        // 112.5°.
        double angle = (sector + 0.5 + (random.nextDouble() - 0.5) * 0.8) * (Math.PI / 4);
        // The distance falls in [ringMin, ringMax). If the ring has collapsed to ringMax ≤
        // ringMin, the max(1, …) keeps nextInt valid and the distance is simply ringMin.
        int dist = ringMin + random.nextInt(Math.max(1, ringMax - ringMin));
        int x = capital.altarPos.getX() + Mth.floor(Math.cos(angle) * dist);
        int z = capital.altarPos.getZ() + Mth.floor(Math.sin(angle) * dist);
        // Y is the altar's height, used only as a placeholder. probeOrigin later replaces it with
        // surface heights read from the heightmap.
        BlockPos pos = new BlockPos(x, capital.altarPos.getY(), z);

        int tier = autoTier(kind, dist, ringMin, ringMax, now);
        String reject = cheapReject(level, kind, pos);
        if (reject != null) {
            if (Debug.ENABLED) LOGGER.info("elnofen[debug] подземелье: кандидат {} {} (сектор {}) отклонён — {}",
                    kind.key, pos.toShortString(), sector, reject);
            return;
        }
        // Passing the cheap checks creates a Probe at stage 0; tickProbes then handles chunk
        // loading and terrain tests.
        probes.add(new Probe(kind, tier, pos, false, now));
        if (Debug.ENABLED) LOGGER.info("elnofen[debug] подземелье: проба {} ст.{} у {} (сектор {}, попытка {})",
                kind.key, tier, pos.toShortString(), sector, data.searchAttempts);
    }

    /** Тир по удалённости от столицы; нижняя граница растёт с возрастом мира. */
    private static int autoTier(DungeonKind kind, int dist, int ringMin, int ringMax, long now) {
        // frac is how far out in the ring the site lies, from 0 to 1. Example: tierMin 2, tierMax
        // 6, now 480000 gives an age bonus of 2, so min is 4. At frac 0.75 the tier is 4 +
        // round(1.5) = 6, then clamped to [1, maxTier].
        float frac = Mth.clamp((dist - ringMin) / (float) Math.max(1, ringMax - ringMin), 0, 1);
        int min = Math.min(kind.size.tierMax, kind.size.tierMin + (int) (now / TIER_AGE_TICKS));
        int tier = min + Math.round(frac * (kind.size.tierMax - min));
        return Math.max(1, Math.min(DungeonConfig.maxTier, tier));
    }

    /** Наименее занятый сектор; при равенстве — первый по кругу от номера попытки. */
    private int pickSector(DungeonSavedData data, BlockPos altar, int attempt) {
        // Counts automatic dungeons and automatic probes per sector; manual ones are left out so
        // they never steer automatic placement.
        int[] load = new int[SECTORS];
        for (DungeonState st : data.dungeons) {
            if (st.manual) continue;
            load[sectorOf(altar, st.origin)]++;
        }
        // Идущие пробы тоже занимают свой сектор.
        for (Probe probe : probes) {
            if (probe.manual) continue;
            load[sectorOf(altar, probe.pos)]++;
        }
        int best = 0;
        int bestLoad = Integer.MAX_VALUE;
        // The scan starts at sector attempt mod 8, and strict < keeps the first minimum it meets.
        // Example: with every load 0 and attempt 5, sector 5 is chosen.
        for (int i = 0; i < SECTORS; i++) {
            int s = Math.floorMod(attempt + i, SECTORS);
            if (load[s] < bestLoad) {
                bestLoad = load[s];
                best = s;
            }
        }
        return best;
    }

    private static int sectorOf(BlockPos from, BlockPos to) {
        // The angle is measured from +X toward +Z and moved into [0, 2π). The min guards the index
        // against an angle that reaches exactly 2π.
        double angle = Mth.atan2(to.getZ() - from.getZ(), to.getX() - from.getX());
        if (angle < 0) angle += Math.PI * 2;
        return Math.min(SECTORS - 1, (int) (angle / (Math.PI / 4)));
    }

    /** Какой вид добавить до цели; среди недостающих выбор идёт по кругу от номера попытки. */
    private DungeonKind nextKind(DungeonSavedData data) {
        // want[i] is the target count for AUTO_ORDER[i], and have[i] is how many currently use
        // that slot.
        int[] want = new int[AUTO_ORDER.length];
        int[] have = new int[AUTO_ORDER.length];
        for (DungeonKind.Size size : DungeonKind.Size.values()) {
            // A size with no kind in AUTO_ORDER gets no targets: its inner loop never matches, so
            // the division below never runs with same = 0.
            long same = java.util.Arrays.stream(AUTO_ORDER).filter(k -> k.size == size).count();
            int count = DungeonConfig.count(size);
            // Остаток от деления растекается по первым вариантам размера.
            int j = 0;
            for (int i = 0; i < AUTO_ORDER.length; i++) {
                if (AUTO_ORDER[i].size != size) continue;
                // Splits a size's configured count evenly among its kinds; the first count % same
                // kinds get one extra. Example: a count of 5 over two kinds gives 3 and 2.
                want[i] = count / (int) same + (j < count % same ? 1 : 0);
                j++;
            }
        }
        // Считаем подземелья, занимающие слот.
        for (DungeonState st : data.dungeons) {
            if (!st.occupiesSlot()) continue;
            for (int i = 0; i < AUTO_ORDER.length; i++) if (AUTO_ORDER[i] == st.kind) have[i]++;
        }
        // Без возрождения обрушенные тоже занимают слот: взамен новые не ставятся.
        if (!DungeonConfig.respawnDungeons) {
            for (int i = 0; i < AUTO_ORDER.length; i++) {
                have[i] += data.fallenByKind.getOrDefault(AUTO_ORDER[i].key, 0);
            }
        }
        List<DungeonKind> candidates = new ArrayList<>();
        for (int i = 0; i < AUTO_ORDER.length; i++) {
            if (have[i] < want[i]) candidates.add(AUTO_ORDER[i]);
        }
        if (candidates.isEmpty()) return null;
        // Rotates among kinds still below target using the attempt count. Successive attempts
        // therefore try different kinds instead of retrying one kind that keeps failing.
        return candidates.get(Math.floorMod(data.searchAttempts, candidates.size()));
    }

    /** Дешёвая фильтрация по известным размерам и центрам зданий; причина или {@code null}. */
    private String cheapReject(ServerLevel level, DungeonKind kind, BlockPos pos) {
        // Uses the max-tier footprint so that a later, higher tier still fits. All comparisons use
        // squared distances, so no square roots are taken.
        int radius = DungeonLayout.footprintRadius(kind, kind.size.tierMax);
        if (!WorldEdge.inside(level, pos, radius + EDGE_MARGIN)) return "за краем мира";
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (colony.altarPos != null
                    && colony.altarPos.distSqr(pos) < sq(radius + MIN_BUILDING_DIST + 16))
                return "слишком близко к алтарю " + colony.displayName();
            for (Building building : colony.buildings) {
                if (building.center().distSqr(pos) < sq(radius + MIN_BUILDING_DIST))
                    return "слишком близко к зданию " + building.type;
            }
            if (colony.playerBase != null && colony.playerBase.distSqr(pos) < sq(radius + MIN_SPAWN_DIST))
                return "слишком близко к базе игрока";
        }
        // The world spawn gets the same clearance as a colony's player base.
        BlockPos spawn = level.getServer().getRespawnData().pos();
        if (spawn != null && spawn.distSqr(pos) < sq(radius + MIN_SPAWN_DIST))
            return "слишком близко к точке возрождения";
        int spacing = minSpacing(level);
        // Also counts dungeons that are sealed but not yet forgotten, so a site stays blocked
        // until forget() runs.
        for (DungeonState other : dungeons(level)) {
            if (other.center().distSqr(pos) < sq(spacing)) return "ближе " + spacing + " к подземелью #" + other.id;
        }
        for (Probe probe : probes) {
            if (probe.pos.distSqr(pos) < sq(spacing)) return "рядом уже идёт проба";
        }
        return null;
    }

    private void tickProbes(ServerLevel level, DungeonSavedData data, long now) {
        // Walks backwards so that remove(i) does not shift entries that have not been visited yet.
        for (int i = probes.size() - 1; i >= 0; i--) {
            Probe probe = probes.get(i);
            // since is reset when a probe moves to stage 1, so each stage gets its own
            // PROBE_TIMEOUT of 1200 ticks.
            if (now - probe.since > PROBE_TIMEOUT) {
                probes.remove(i);
                if (Debug.ENABLED) LOGGER.info("elnofen[debug] подземелье: проба у {} снята — чанки не загрузились",
                        probe.pos.toShortString());
                continue;
            }
            // Stage 0 picks the entrance and layout box; stage 1 tests the terrain and places the
            // dungeon. A null result means either "wait" or "done", and the stage value tells them
            // apart.
            String reject = probe.stage == 0
                    ? probeOrigin(level, data, probe, now)
                    : place(level, data, probe, now);
            if (reject != null) {
                probes.remove(i);
                if (Debug.ENABLED) LOGGER.info("elnofen: площадка подземелья {} у {} отклонена — {}",
                        probe.kind.key, probe.pos.toShortString(), reject);
            } else if (probe.stage > 1) {
                probes.remove(i);
            }
        }
    }

    /** Держит тикет на чанки области пробы; {@code true}, когда все они загружены. */
    private boolean chunksReady(ServerLevel level, Probe probe, BoundingBox box, long now) {
        // The ticket radius in chunks is half the larger span divided by 16, plus 1. Example: a
        // box 60 blocks wide gives 30/16 + 1 = 2. hasChunksAt then checks that every chunk in the
        // box is actually loaded.
        if (now - probe.ticketTick >= TICKET_REFRESH) {
            probe.ticketTick = now;
            int radius = Math.max(box.getXSpan(), box.getZSpan()) / 2;
            level.getChunkSource().addTicketWithRadius(DungeonModule.ticket(),
                    ChunkPos.containing(box.getCenter()), (radius / 16) + 1);
        }
        return level.hasChunksAt(box.minX(), box.minZ(), box.maxX(), box.maxZ());
    }

    /**
     * Первый шаг пробы: загрузка чанков, поиск сухой точки для входа и направление к столице.
     * Пока чанки не загружены, возвращает {@code null} — попробуем на следующем витке.
     */
    private String probeOrigin(ServerLevel level, DungeonSavedData data, Probe probe, long now) {
        // Automatic probes search a square of half the footprint plus 8 around pos; manual probes
        // use pos as given. The box for chunk loading is 2 blocks wider than the search grid on
        // each side.
        int shift = probe.manual ? 0 : DungeonLayout.footprintRadius(probe.kind, probe.tier) / 2 + 8;
        BoundingBox center = new BoundingBox(probe.pos.getX() - shift - 2, 0, probe.pos.getZ() - shift - 2,
                probe.pos.getX() + shift + 2, 0, probe.pos.getZ() + shift + 2);
        if (!chunksReady(level, probe, center, now)) return null;

        // Самая низкая сухая точка на твёрдом блоке вокруг пробы, с шагом 3.
        int surfaceY = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                probe.pos.getX(), probe.pos.getZ());
        BlockPos origin = new BlockPos(probe.pos.getX(), surfaceY, probe.pos.getZ());
        if (!probe.manual) {
            BlockPos lowest = null;
            for (int x = probe.pos.getX() - shift; x <= probe.pos.getX() + shift; x += 3) {
                for (int z = probe.pos.getZ() - shift; z <= probe.pos.getZ() + shift; z += 3) {
                    int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    BlockPos p = new BlockPos(x, h, z);
                    // The height check comes first and is the cheapest: a column no lower than the
                    // current best is skipped before any fluid or block lookups.
                    if (lowest != null && h >= lowest.getY()) continue;
                    // Rejects columns with fluid at the surface cell or just below, and columns
                    // not resting on a solid block. The lowest column that passes becomes the
                    // entrance.
                    if (!level.getFluidState(p).isEmpty()) continue;
                    if (!level.getFluidState(p.below()).isEmpty()) continue;
                    if (!level.getBlockState(p.below()).isSolid()) continue;
                    lowest = p;
                }
            }
            if (lowest == null) return "нет сухой площадки";
            origin = lowest;
            // The biome is checked only at the chosen entrance, not across the whole footprint.
            if (level.getBiome(origin).is(BiomeTags.IS_OCEAN)
                    || level.getBiome(origin).is(BiomeTags.IS_RIVER))
                return "океан или река";
        }
        ColonyState capital = ColonyManager.capital(level);
        Direction facing = Direction.SOUTH;
        if (capital != null && capital.altarPos != null) {
            int dx = capital.altarPos.getX() - origin.getX();
            int dz = capital.altarPos.getZ() - origin.getZ();
            // Faces the capital along the axis with the larger offset; on a tie the Z axis wins.
            // Example: dx = -30, dz = 10 gives WEST.
            facing = Math.abs(dx) > Math.abs(dz) ? (dx > 0 ? Direction.EAST : Direction.WEST)
                    : (dz > 0 ? Direction.SOUTH : Direction.NORTH);
        }
        probe.origin = origin;
        probe.facing = facing;
        // A first layout is generated with the entrance height as surface, only to get the box
        // whose chunks stage 1 must load. The seed comes from the current nextId, which place()
        // reads again.
        probe.wait = DungeonLayout.generate(probe.kind, seedFor(level, data.nextId, origin),
                origin, facing, origin.getY(), probe.tier).bounds;
        probe.stage = 1;
        probe.since = now;
        // -1 makes chunksReady add a ticket for the new, larger box on the next visit without
        // waiting TICKET_REFRESH.
        probe.ticketTick = -1;
        return null;
    }

    private static long seedFor(ServerLevel level, int id, BlockPos origin) {
        // Because * binds before ^, the result is seed ^ (id·constant) ^ packed origin. The same
        // world, id and origin always give the same seed, and layoutOf rebuilds from st.seed on
        // that basis.
        return level.getSeed() ^ id * 0x9E3779B97F4A7C15L ^ origin.asLong();
    }

    private String place(ServerLevel level, DungeonSavedData data, Probe probe, long now) {
        if (!chunksReady(level, probe, probe.wait, now)) return null;

        DungeonKind kind = probe.kind;
        BlockPos origin = probe.origin;
        BoundingBox box = probe.wait;
        int surfaceY = origin.getY();

        // Оценка рельефа по сетке с шагом 4: наименьшая высота и доля столбов с водой.
        int minSurface = Integer.MAX_VALUE;
        int maxSurface = Integer.MIN_VALUE;
        int water = 0;
        int samples = 0;
        for (int x = box.minX(); x <= box.maxX(); x += 4) {
            for (int z = box.minZ(); z <= box.maxZ(); z += 4) {
                int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                minSurface = Math.min(minSurface, h);
                maxSurface = Math.max(maxSurface, h);
                samples++;
                if (!level.getFluidState(new BlockPos(x, h - 1, z)).isEmpty()) water++;
            }
        }
        if (!probe.manual) {
            // Estimated shaft depth from the entrance down to the lowest surface, plus 9. Example:
            // entrance at y 70 and lowest surface at y 15 gives 64, which is over 60, so the site
            // is rejected.
            int need = surfaceY - minSurface + 9;
            if (need > MAX_SHAFT)
                return "шахта была бы глубже " + MAX_SHAFT;
            // Площадка у сторожки должна быть сухой и ровной.
            int gate = 6;
            int gateMin = Integer.MAX_VALUE;
            int gateMax = Integer.MIN_VALUE;
            // A 13×13 area around the entrance sampled every 2 blocks, 49 columns. Any fluid fails
            // at once; otherwise a height spread above MAX_RELIEF fails afterwards.
            for (int x = origin.getX() - gate; x <= origin.getX() + gate; x += 2) {
                for (int z = origin.getZ() - gate; z <= origin.getZ() + gate; z += 2) {
                    int h = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
                    gateMin = Math.min(gateMin, h);
                    gateMax = Math.max(gateMax, h);
                    if (!level.getFluidState(new BlockPos(x, h - 1, z)).isEmpty())
                        return "вода у сторожки";
                }
            }
            if (gateMax - gateMin > MAX_RELIEF)
                return "перепад высот у сторожки " + (gateMax - gateMin);
            // Rejects when more than half the samples are wet. Example: 26 wet of 50 fails, 25 of
            // 50 passes.
            if (water * 2 > samples) return "подземелье было бы под водой";
        }

        long seed = seedFor(level, data.nextId, origin);
        // This is the final layout. It uses the lowest sampled surface rather than the entrance
        // height, and the same seed stored in the new state.
        DungeonLayout layout = DungeonLayout.generate(kind, seed, origin, probe.facing, minSurface, probe.tier);
        // At least 3 blocks must remain between the lowest part of the layout and the world's
        // minimum Y.
        if (layout.bottomY - 3 <= level.getMinY()) return "слишком глубоко";
        // Checks all four horizontal corners of the layout against the edge with EDGE_MARGIN.
        if (WorldEdge.active(level) && (!WorldEdge.inside(level, layout.bounds.minX(), layout.bounds.minZ(), EDGE_MARGIN)
                || !WorldEdge.inside(level, layout.bounds.maxX(), layout.bounds.maxZ(), EDGE_MARGIN)
                || !WorldEdge.inside(level, layout.bounds.minX(), layout.bounds.maxZ(), EDGE_MARGIN)
                || !WorldEdge.inside(level, layout.bounds.maxX(), layout.bounds.minZ(), EDGE_MARGIN)))
            return "планировка выходит за край мира";

        // Здания проверяются по реальным габаритам планировки.
        if (!probe.manual) {
            for (ColonyState colony : ColonyManager.colonies(level)) {
                for (Building building : colony.buildings) {
                    if (layout.bounds.inflatedBy(MIN_BUILDING_DIST, 0, MIN_BUILDING_DIST)
                            .isInside(building.center()))
                        return "здание " + building.type + " в " + MIN_BUILDING_DIST + " блоках";
                }
            }
        }
        // Runs for manual probes too: no layout may come within 16 blocks of another dungeon's
        // bounds in any direction.
        for (DungeonState other : data.dungeons) {
            if (other.bounds != null && other.bounds.inflatedBy(16).intersects(layout.bounds))
                return "пересекается с подземельем #" + other.id;
        }

        DungeonState st = new DungeonState(data.allocateId(), kind, probe.tier, seed, origin,
                DungeonNames.roll(RandomSource.create(seed)), now);
        st.manual = probe.manual;
        st.facing = probe.facing.getSerializedName();
        applyLayout(st, layout);
        st.phase = DungeonState.Phase.BUILDING;
        data.dungeons.add(st);
        data.setDirty();
        Runtime rt = runtime(st);
        // The build plan exists only in Runtime; after a restart, tickBuild recreates it from the
        // seed and resumes at the saved buildCursor.
        rt.plan = DungeonBuilder.plan(layout, st);
        probe.stage = 2;

        LOGGER.info("elnofen: подземелье #{} «{}» ({}, ст.{}) размечено у {}: этажей {}, "
                        + "комнат {}, точек спавна {}, сундуков {}, осыпающихся {}, блоков {}, "
                        + "пол y={}..{}",
                st.id, st.displayName().getString(), kind.key, st.tier, origin.toShortString(),
                st.floors(), st.rooms.size(), st.spawnPoints.size(), st.chestSpots.size(),
                st.crumble.size(), rt.plan.size(),
                layout.floorY, layout.bottomY);
        // Only automatic dungeons can succeed an earlier one, and only when respawning dungeons is
        // enabled.
        if (!st.manual && DungeonConfig.respawnDungeons) linkSuccessor(level, data, st);
        return null;
    }

    /**
     * Новое автоматическое подземелье становится преемником последнего закрытого подземелья
     * того же вида; всем игрокам объявляется, в какой стороне оно появилось.
     */
    private void linkSuccessor(ServerLevel level, DungeonSavedData data, DungeonState st) {
        // Picks the not-open automatic dungeon of the same kind that has no successor yet and the
        // latest collapseStart. Each closed dungeon can be linked only once.
        DungeonState prev = null;
        for (DungeonState o : data.dungeons) {
            if (o == st || o.manual || o.kind != st.kind || o.isOpen()) continue;
            if (o.successorId != 0) continue; // преемник уже назначен
            if (prev == null || o.collapseStart > prev.collapseStart) prev = o;
        }
        if (prev == null) return;
        prev.successorId = st.id;
        data.setDirty();

        ColonyState capital = ColonyManager.capital(level);
        // The direction is announced as seen from the capital altar if there is one, otherwise
        // from the predecessor's entrance.
        BlockPos from = capital != null && capital.altarPos != null ? capital.altarPos : prev.origin;
        Component text = Component.translatable("elnofen.dungeon.relocated.text",
                st.kindName(), DungeonCollapse.directionName(from, st.origin));
        Component title = Component.translatable("elnofen.dungeon.relocated");
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            Network.toast(p, Network.TOAST_INFO, title, text);
            if (Config.announcementsInChat) p.sendSystemMessage(text);
        }
        LOGGER.info("elnofen: подземелье #{} встало взамен #{} ({})",
                st.id, prev.id, st.kind.key);
    }

    private void applyLayout(DungeonState st, DungeonLayout layout) {
        st.bounds = layout.bounds;
        st.entrance = layout.door;
        st.shaftBottom = layout.shaftBottom;
        // Every list is cleared before it is filled, so applying a layout again, as tickBuild does
        // after a restart, never doubles entries.
        st.rooms.clear();
        st.spawnPoints.clear();
        st.chestSpots.clear();
        st.crumble.clear();
        st.floorKinds.clear();
        st.roomKinds.clear();
        st.ladderTops.clear();
        for (DungeonLayout.Room room : layout.rooms) {
            st.rooms.add(room.box());
            // Room and floor kinds are saved as enum ordinals, so the order of constants in those
            // enums must stay stable for existing saves.
            st.roomKinds.add(room.kind().ordinal());
        }
        st.ladderTops.addAll(layout.ladderTops);
        st.spawnPoints.addAll(layout.spawnPoints);
        st.chestSpots.addAll(layout.chestSpots);
        for (long key : layout.crumble) st.crumble.add(BlockPos.of(key));
        for (DungeonLayout.FloorKind kind : layout.floorKinds) st.floorKinds.add(kind.ordinal());
        st.bossRoom = layout.bossRoom;
        // The trial stone position depends on the freshly applied rooms, so it is computed after
        // them.
        st.trialStone = DungeonChallenge.trialStonePos(st);
        DungeonGuard.forget(st.id);
    }

    /**
     * Планировка заново из seed; высота поверхности восстанавливается по первой комнате.
     */
    public DungeonLayout layoutOf(DungeonState st) {
        // Reverses the offset between surface and first room: a first room with minY 41 gives
        // surface 41 + 9 = 50. With no rooms saved, the entrance height is used.
        int minSurface = st.rooms.isEmpty() ? st.origin.getY()
                : st.rooms.get(0).minY() + 5 + 4;
        return DungeonLayout.generate(st.kind, st.seed, st.origin, st.facingDir(),
                minSurface, st.tier);
    }

    /** Ручная проба: проверки удалённости от колоний и рельефа пропускаются. */
    public String spawnAt(ServerLevel level, DungeonKind kind, int tier, BlockPos pos, long now) {
        // Manual placement skips cheapReject and the relief and colony checks in the probe stages,
        // but still needs the overworld.
        if (level.dimension() != Level.OVERWORLD) return "только в верхнем мире";
        // distSqr < 64 refuses a new manual probe within 8 blocks of any pending one.
        for (Probe probe : probes) if (probe.pos.distSqr(pos) < 64) return "проба уже идёт";
        // The tier is clamped to 1..10 here, independent of the configured maxTier that automatic
        // placement uses.
        probes.add(new Probe(kind, Math.max(1, Math.min(10, tier)), pos, true, now));
        return null;
    }

    // --- постройка ---------------------------------------------------------------

    private void keepLoaded(ServerLevel level, DungeonState st, Runtime rt, long now) {
        // Same chunk-loading scheme as chunksReady, but over the saved bounds and with the timer
        // kept in Runtime.
        if (now - rt.ticketTick < TICKET_REFRESH) return;
        rt.ticketTick = now;
        int radius = Math.max(st.bounds.getXSpan(), st.bounds.getZSpan()) / 2;
        level.getChunkSource().addTicketWithRadius(DungeonModule.ticket(),
                ChunkPos.containing(st.center()), (radius / 16) + 1);
    }

    /**
     * Постройка по плану порциями в тик. Дремлющее подземелье без разметки размечается
     * заново из seed и строится с начала.
     */
    private void tickBuild(ServerLevel level, DungeonState st, long now) {
        Runtime rt = runtime(st);
        // DORMANT with no bounds, as left by resetByCommand, means a fresh layout from the seed
        // and a build from block 0. DORMANT with bounds resumes at the saved cursor.
        if (st.phase == DungeonState.Phase.DORMANT) {
            if (st.bounds == null) {
                DungeonLayout layout = layoutOf(st);
                applyLayout(st, layout);
                st.buildCursor = 0;
                st.phase = DungeonState.Phase.BUILDING;
                rt.plan = DungeonBuilder.plan(layout, st);
                markDirty(level);
                LOGGER.info("elnofen: подземелье #{} — планировка восстановлена по seed, стройка заново",
                        st.id);
            } else {
                // Разметка есть — продолжаем стройку.
                st.phase = DungeonState.Phase.BUILDING;
                markDirty(level);
            }
        }
        // A null plan after the phase checks means the runtime was lost, for example on restart.
        // The plan is rebuilt while buildCursor is kept, so building continues where it stopped.
        if (rt.plan == null) {
            DungeonLayout layout = layoutOf(st);
            applyLayout(st, layout);
            rt.plan = DungeonBuilder.plan(layout, st);
            markDirty(level);
            if (Debug.ENABLED) LOGGER.info("elnofen[debug] подземелье #{}: план постройки восстановлен "
                            + "({} блоков, курсор {})", st.id, rt.plan.size(), st.buildCursor);
        }
        keepLoaded(level, st, rt, now);
        // The chunk ticket is refreshed even when the budget is spent, so the site stays loaded
        // while it waits for a turn.
        if (TickBudget.exhausted()) return;
        int before = st.buildCursor;
        // step places up to blocksPerTick operations starting at the cursor and returns the new
        // cursor; an unchanged cursor means nothing was done this tick.
        int cursor = DungeonBuilder.step(level, st, rt.plan, st.buildCursor, DungeonConfig.blocksPerTick);
        if (cursor != before) {
            st.buildCursor = cursor;
            TickBudget.spend(60);
            // Debug progress is logged whenever the cursor crosses a multiple of 2000 and once on
            // completion.
            if (Debug.ENABLED && (cursor == rt.plan.size() || before / 2000 != cursor / 2000))
                LOGGER.info("elnofen[debug] подземелье #{}: построено {}/{} блоков",
                        st.id, cursor, rt.plan.size());
        }
        if (cursor >= rt.plan.size()) {
            st.phase = DungeonState.Phase.ACTIVE;
            st.builtTick = now;
            // A finished build starts unpopulated, so tickActive fills it with mobs once its rooms
            // are entity-ticking.
            st.populated = false;
            st.buildCursor = 0;
            rt.plan = null;
            markDirty(level);
            LOGGER.info("elnofen: подземелье #{} «{}» построено у {} (вход {})",
                    st.id, st.displayName().getString(), st.origin.toShortString(), st.entrance);
        } else {
            markDirty(level);
        }
    }

    // --- активная фаза -------------------------------------------------------------

    private boolean loaded(ServerLevel level, DungeonState st) {
        BoundingBox box = st.bounds;
        // True only when every chunk of the saved bounds is loaded; without bounds the answer is
        // false.
        return box != null && level.hasChunksAt(box.minX(), box.minZ(), box.maxX(), box.maxZ());
    }

    /** Тикают ли сущности в центрах всех комнат и у входа. */
    private boolean ticking(ServerLevel level, DungeonState st) {
        // Mobs are spawned only when every room centre and the entrance are entity-ticking, so all
        // of them appear in a ticking world.
        if (st.bounds == null) return false;
        for (BoundingBox room : st.rooms) {
            if (!level.isPositionEntityTicking(room.getCenter())) return false;
        }
        return level.isPositionEntityTicking(st.origin);
    }

    private void tickActive(ServerLevel level, DungeonState st, long now) {
        if (st.phase != DungeonState.Phase.ACTIVE && st.phase != DungeonState.Phase.COLLAPSING) return;
        if (!DungeonConfig.enabled) return;
        if (level.getDifficulty() == Difficulty.PEACEFUL) return;
        Runtime rt = runtime(st);

        // During the countdown, stage 0 only, the dungeon can still be cleared when every
        // inhabitant is dead.
        if (st.phase == DungeonState.Phase.COLLAPSING) {
            // До засыпки: все обитатели перебиты — подземелье зачищено.
            if (st.collapseStage == 0 && st.populated && loaded(level, st)
                    && DungeonMobs.contain(level, st, now) == 0 && st.mobs.isEmpty())
                cleared(level, st, null, now);
            return;
        }

        if (!st.populated) {
            // If populate returns 0, populated stays false and the next try waits 600 ticks;
            // populateRetryTick starts at -1, so the first try is immediate.
            if (now >= rt.populateRetryTick && ticking(level, st)) {
                int n = DungeonMobs.populate(level, st);
                if (n > 0) {
                    st.populated = true;
                    LOGGER.info("elnofen: подземелье #{} «{}» заселено: {} обитателей",
                            st.id, st.displayName().getString(), n);
                } else {
                    // Никто не появился — повторим через 600 тиков.
                    rt.populateRetryTick = now + 600;
                    LOGGER.warn("elnofen: подземелье #{} — никто не вышел на {} точек спавна, "
                            + "повтор через 600 т", st.id, st.spawnPoints.size());
                }
                markDirty(level);
            }
            return;
        }
        // With unloaded chunks, contain could not see the mobs there, so the clear check is
        // skipped rather than risk a false clear.
        if (!loaded(level, st)) return; // без загруженных чанков зачистку не объявляем

        int alive = DungeonMobs.contain(level, st, now);
        tickBoss(level, st, rt, now);
        if (alive == 0 && st.mobs.isEmpty()) cleared(level, st, null, now);
    }

    /**
     * Полоса босса и смена фаз по порогам здоровья. Если босс полностью исцелился,
     * без цели и без игроков у полосы, фаза сбрасывается.
     */
    private void tickBoss(ServerLevel level, DungeonState st, Runtime rt, long now) {
        // With no living boss, the bar and controller are torn down; they are rebuilt on the next
        // pass if a boss exists again.
        Mob boss = DungeonMobs.boss(level, st);
        if (boss == null) {
            dropBoss(level, rt);
            return;
        }
        if (rt.bar == null) {
            Component title = boss.getCustomName() != null ? boss.getCustomName() : st.displayName();
            rt.bar = new ServerBossEvent(UUID.randomUUID(), title, st.kind.theme.barColor(),
                    BossEvent.BossBarOverlay.NOTCHED_6);
            rt.bar.setDarkenScreen(st.kind.size == DungeonKind.Size.LARGE);
        }
        // A controller is tied to one boss UUID; a different boss entity gets a new controller
        // after the old one is cleaned up.
        if (rt.bossCtl == null || !rt.bossCtl.bossId().equals(boss.getUUID())) {
            if (rt.bossCtl != null) rt.bossCtl.cleanup(level);
            rt.bossCtl = new BossController(st, boss.getUUID());
        }

        float frac = Mth.clamp(boss.getHealth() / boss.getMaxHealth(), 0, 1);
        rt.bar.setProgress(frac);
        // Iterates over a copy because removePlayer changes the bar's player set. Players leave
        // the bar when they disconnect, change level or go more than 4 blocks outside the dungeon.
        for (ServerPlayer p : new ArrayList<>(rt.bar.getPlayers())) {
            if (p.hasDisconnected() || p.isRemoved() || p.level() != level
                    || !st.contains(p.blockPosition(), 4)) rt.bar.removePlayer(p);
        }
        Component bossName = boss.getCustomName() != null ? boss.getCustomName() : st.displayName();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || !st.contains(player.blockPosition(), 4)) continue;
            rt.bar.addPlayer(player);
            // Представление босса — один раз на игрока.
            if (rt.bossIntroduced.add(player.getUUID())) {
                DungeonNet.titles(player, bossName,
                        Component.translatable("elnofen.dungeon.boss.intro", st.displayName()),
                        10, 50, 15);
                level.playSound(null, player.blockPosition(), SoundEvents.WITHER_SPAWN,
                        SoundSource.HOSTILE, 0.5F, 0.9F);
            }
        }

        // Health fraction 0.66 and below is phase 1, 0.33 and below is phase 2. Example: 50/120 ≈
        // 0.42 gives phase 1. The phase only moves up here, and a jump from 0 straight to 2 calls
        // onPhase once, with 2.
        int phase = frac <= 0.33F ? 2 : frac <= 0.66F ? 1 : 0;
        if (phase > rt.bossPhase) {
            rt.bossPhase = phase;
            int adds = rt.bossCtl.onPhase(level, boss, phase, now);
            markDirty(level);
            Component title = Component.translatable("elnofen.dungeon.boss.phase" + (phase + 1));
            rt.bar.setName(Component.translatable("elnofen.dungeon.boss.bar", bossName, phase + 1));
            for (ServerPlayer player : rt.bar.getPlayers()) {
                DungeonNet.titles(player, title, bossName, 5, 40, 10);
                DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                        DungeonNet.EVENT_BOSS_PHASE, bossName, boss.blockPosition()));
            }
            LOGGER.info("elnofen: подземелье #{} — босс «{}» фаза {} (+{} подкрепления)",
                    st.id, bossName.getString(), phase + 1, adds);
        } else if (rt.bossPhase > 0 && frac >= 0.999F
                && boss.getTarget() == null && rt.bar.getPlayers().isEmpty()) {
            rt.bossPhase = 0;
            rt.bossCtl.resetPhase();
            rt.bar.setName(bossName);
        }
    }

    private void tickBossController(ServerLevel level, Runtime rt, long now) {
        BossController ctl = rt.bossCtl;
        // Skips bosses that are not loaded or not alive; the controller is removed elsewhere by
        // dropBoss.
        if (!(level.getEntity(ctl.bossId()) instanceof Mob boss) || !boss.isAlive()) return;
        boolean engaged = boss.getTarget() != null
                || rt.bar != null && !rt.bar.getPlayers().isEmpty();
        ctl.tick(level, boss, now, engaged);
    }

    /**
     * Камень испытаний (магнетит): раз в 600 тиков у открытого подземелья ставится на место,
     * если его нет; над ним расчищается место, под ним подкладывается опора.
     */
    private void ensureTrialStone(ServerLevel level, DungeonState st, long now) {
        Runtime rt = runtime(st);
        // Acts only on open dungeons and at most once per 600 ticks. Because this runs in the
        // 20-tick pass, the real gap is 600 ticks rounded up to that pass.
        if (now - rt.stoneCheckTick < 600 || !st.isOpen()) return;
        rt.stoneCheckTick = now;
        if (st.trialStone == null) {
            st.trialStone = DungeonChallenge.trialStonePos(st);
            markDirty(level);
        }
        BlockPos pos = st.trialStone;
        // Skips unloaded chunks and any position a player placed a block on, so player builds are
        // not overwritten.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || st.isPlayerPlaced(pos)) return;
        if (level.getBlockState(pos).is(Blocks.LODESTONE)) return;
        // Flag 2 sends the change to clients without neighbour block updates.
        level.setBlock(pos, Blocks.LODESTONE.defaultBlockState(), 2);
        BlockState above = level.getBlockState(pos.above());
        // Clears a solid block above the stone so it stays usable, except chests and player
        // blocks. A block that is not solid below gets the theme's shell block as support.
        if (above.isSolid() && !(above.getBlock() instanceof ChestBlock) && !st.isPlayerPlaced(pos.above()))
            level.setBlock(pos.above(), Blocks.AIR.defaultBlockState(), 2);
        if (!level.getBlockState(pos.below()).isSolid() && !st.isPlayerPlaced(pos.below()))
            level.setBlock(pos.below(), st.kind.theme.shell(), 2);
    }

    /** Запуск отсчёта до обвала; только для открытого подземелья. */
    private void beginCollapse(ServerLevel level, DungeonState st, long now) {
        // Has no effect unless the dungeon is open, so repeated calls from cleared, onBossDown or
        // tickRespawn do not restart the countdown.
        if (!st.isOpen()) return;
        st.phase = DungeonState.Phase.COLLAPSING;
        st.collapseStart = now;
        st.collapseStage = 0;
        st.collapseCursor = 0;
        Runtime rt = runtime(st);
        // Starting at the full countdown means warnings at or above the configured seconds are not
        // fired.
        rt.collapseSecondsSeen = DungeonConfig.collapseSeconds;
        dropBoss(level, rt);
        // Only a running challenge of type 2 is cancelled when the countdown starts; other
        // challenges continue until the actual collapse.
        if (st.challengeRunning() && st.challengeType == 2)
            DungeonChallenge.cancel(level, st);
        markDirty(level);
        DungeonCollapse.announceStart(level, st);
        LOGGER.info("elnofen: подземелье #{} «{}» закрывается — обвал через {} с",
                st.id, st.displayName().getString(), DungeonConfig.collapseSeconds);
    }

    private void tickCollapse(ServerLevel level, DungeonState st, long now) {
        Runtime rt = runtime(st);
        // A dungeon with no bounds has nothing to fill and is sealed on its first collapse tick.
        if (st.bounds == null) {
            // Разметки нет — засыпать нечего, сразу запечатываем.
            seal(level, st, now);
            return;
        }
        keepLoaded(level, st, rt, now);
        if (st.collapseStage == 0) {
            int left = DungeonCollapse.secondsLeft(st, now);
            // After a restart the runtime holds -1, so the current seconds are taken as already
            // seen, and thresholds passed while the server was down are not announced.
            if (rt.collapseSecondsSeen < 0) rt.collapseSecondsSeen = left;
            for (int threshold : DungeonCollapse.WARN_SECONDS) {
                // A warning fires on the tick the count crosses a threshold. Example: previously
                // seen 31 and now 29 crosses 30 once; 29 to 28 fires nothing.
                if (rt.collapseSecondsSeen > threshold && left <= threshold)
                    DungeonCollapse.warn(level, st, threshold);
            }
            rt.collapseSecondsSeen = left;

            // Раз в секунду — звуки и частицы приближающегося обвала.
            if (now % 20 == Math.floorMod(st.id, 20))
                DungeonCollapse.ambient(level, st, now, DungeonCollapse.progress(st, now));
            if (left > 0) return;

            // Everything that can act inside is removed before the entrance is sealed and the
            // gatehouse wrecked; evacuated players also lose their HUD.
            for (ServerPlayer hit : DungeonCollapse.evacuate(level, st, true)) clearHud(hit);
            DungeonMobs.despawnAll(level, st);
            DungeonChallenge.cancel(level, st);
            dropBoss(level, rt);
            DungeonGuard.forget(st.id);
            DungeonCollapse.sealDoor(level, st);
            DungeonCollapse.wreckGatehouse(level, st);
            st.collapseStage = 1;
            st.collapseCursor = 0;
            markDirty(level);
            LOGGER.info("elnofen: подземелье #{} «{}» обрушилось, засыпка {} блоков",
                    st.id, st.displayName().getString(), DungeonBuilder.fillVolume(DungeonCollapse.fillBox(st)));
            return;
        }
        // Fill progress is saved in collapseCursor, so after a restart the fill resumes at the
        // same point. It stops whenever the tick budget is spent.
        if (st.collapseStage == 1) {
            if (TickBudget.exhausted()) return;
            BoundingBox box = DungeonCollapse.fillBox(st);
            int before = st.collapseCursor;
            int cursor = DungeonBuilder.fill(level, st, box, before, DungeonConfig.blocksPerTick);
            if (cursor != before) {
                st.collapseCursor = cursor;
                TickBudget.spend(60);
                markDirty(level);
            }
            if (cursor >= DungeonBuilder.fillVolume(box)) seal(level, st, now);
            return;
        }
        // Прочие этапы — сразу запечатываем.
        seal(level, st, now);
    }

    /**
     * Финал обвала: вход заделан, знак поставлен, подземелье запечатано, рабочее состояние снято.
     * Автоматическое подземелье учитывается среди обрушенных своего вида.
     */
    private void seal(ServerLevel level, DungeonState st, long now) {
        // sealDoor runs again here, so the entrance is closed even when sealing skips the stage-0
        // steps, as for a dungeon with no bounds.
        DungeonCollapse.sealDoor(level, st);
        DungeonCollapse.markSign(level, st);
        st.phase = DungeonState.Phase.SEALED;
        st.collapseStage = 2;
        st.sealedTick = now;
        st.playerBlocks.clear();
        // The runtime is discarded; a sealed dungeon needs no bar, plan or timers, and forget()
        // later removes the saved entry too.
        runtimes.remove(st.id);
        DungeonGuard.forget(st.id);
        DungeonSavedData data = data(level.getServer());
        // Only automatic dungeons count as fallen; nextKind counts these when respawning is off,
        // so their slots are not refilled.
        if (!st.manual) {
            data.fallenByKind.merge(st.kind.key, 1, Integer::sum);
        }
        markDirty(level);
        LOGGER.info("elnofen: подземелье #{} «{}» запечатано у {} — "
                        + "внизу порода с рудами и остатки кладки",
                st.id, st.displayName().getString(), st.origin.toShortString());
        // Отладка: состав засыпки по загруженным чанкам.
        if (Debug.ENABLED && st.bounds != null) {
            // Debug only: sorts every block of the fill box in loaded chunks into rock, ore,
            // masonry or air and soft blocks.
            int rock = 0;
            int ore = 0;
            int masonry = 0;
            int air = 0;
            BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
            BoundingBox box = DungeonCollapse.fillBox(st);
            for (int y = box.minY(); y <= box.maxY(); y++)
                for (int z = box.minZ(); z <= box.maxZ(); z++)
                    for (int x = box.minX(); x <= box.maxX(); x++) {
                        p.set(x, y, z);
                        if (!level.hasChunk(x >> 4, z >> 4)) continue;
                        BlockState cur = level.getBlockState(p);
                        if (cur.isAir() || !cur.isSolid()) air++;
                        else if (cur.getBlock() instanceof DropExperienceBlock
                                || cur.getBlock() instanceof RedStoneOreBlock) ore++;
                        else if (DungeonBuilder.natural(cur)) rock++; else masonry++;
                    }
            LOGGER.info("elnofen[debug] подземелье #{}: после засыпки порода {}, руда {}, кладка {}, пустот/мягких {}",
                    st.id, rock, ore, masonry, air);
        }
    }

    /** Ручной запуск обвала; причина отказа или {@code null}. */
    public String collapseByCommand(ServerLevel level, DungeonState st, long now) {
        // The order of checks decides which reason a command user sees; a dungeon that is open and
        // built then starts the countdown.
        if (st.phase == DungeonState.Phase.COLLAPSING) return "уже рушится";
        if (st.phase == DungeonState.Phase.SEALED) return "уже запечатано";
        if (!st.isBuilt()) return "ещё не построено";
        beginCollapse(level, st, now);
        return null;
    }

    private void clearHud(ServerPlayer player) {
        // An empty HUD is sent only if the player had a slot, which avoids a packet for players
        // who were not inside any dungeon.
        if (hudDungeon.remove(player.getUUID()) != null) {
            DungeonNet.send(player, DungeonNet.S2CDungeonHud.NONE);
        }
    }

    // --- охрана блоков ------------------------------------------------------------

    private void tickCrumble(ServerLevel level, DungeonSavedData data, long now) {
        // Охрана блоков — только для игроков внутри открытых подземелий.
        if (!hudDungeon.isEmpty()) {
            // Only players with a HUD slot whose dungeon is still open get block-guard checks;
            // pending guard work runs every tick regardless.
            for (Map.Entry<UUID, HudSlot> e : hudDungeon.entrySet()) {
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.getKey());
                DungeonState st = data.byId(e.getValue().id);
                if (player != null && st != null && st.isOpen())
                    DungeonGuard.tickPlayer(level, st, player, now);
            }
        }
        DungeonGuard.tickPending(level, now);
    }

    // --- игроки, входы и этажи -----------------------------------------------------

    private void tickPlayers(ServerLevel level, DungeonSavedData data, long now) {
        // With no dungeons and no HUD slots there is nothing to show or clear.
        if (data.dungeons.isEmpty() && hudDungeon.isEmpty()) return;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            BlockPos pos = player.blockPosition();
            DungeonState inside = null;
            // The first built dungeon in list order that contains the player is the one shown.
            for (DungeonState st : data.dungeons) {
                if (st.isBuilt() && st.playerInside(pos)) {
                    inside = st;
                    break;
                }
            }
            if (inside == null) {
                clearHud(player);
                continue;
            }
            // Подземелье уже засыпается — выводим игроков.
            if (inside.phase == DungeonState.Phase.COLLAPSING && inside.collapseStage != 0) {
                DungeonCollapse.evacuate(level, inside, false);
                clearHud(player);
                continue;
            }
            HudSlot slot = hudDungeon.get(player.getUUID());
            // A missing slot or one for another dungeon counts as an entry: a new slot is made and
            // onEnter runs. Moving between dungeons therefore resets floor, room and blessings.
            if (slot == null || slot.id != inside.id) {
                slot = new HudSlot();
                slot.id = inside.id;
                hudDungeon.put(player.getUUID(), slot);
                onEnter(level, inside, player, now);
            }
            int floor = DungeonMobs.floorOf(inside, pos);
            DungeonLayout.FloorKind floorKind = inside.floorKind(floor);
            if (slot.floor != floor) {
                // The floor title is skipped on the first reading after entry, since slot.floor
                // starts at -1, and while at or above one block below the entrance height.
                if (slot.floor >= 0 && pos.getY() < inside.origin.getY() - 1) {
                    // Заголовок этажа — не при первом входе и только ниже уровня входа.
                    Component title = Component.translatable("elnofen.dungeon.floor.title",
                            floor + 1, Component.translatable(floorKind.translationKey()));
                    DungeonNet.titles(player, title,
                            Component.translatable(floorKind.translationKey() + ".desc"), 5, 40, 10);
                }
                slot.floor = floor;
            }
            tickRoom(level, inside, player, slot, pos, now);
            // На особых этажах ниже входа к имени добавляется вид этажа.
            Component hudName = floorKind == DungeonLayout.FloorKind.COMBAT
                    || pos.getY() >= inside.origin.getY() - 1
                    ? inside.displayName()
                    : inside.displayName().append(" · ").append(
                            Component.translatable(floorKind.translationKey() + ".short"));
            Mob boss = DungeonMobs.boss(level, inside);
            DungeonNet.S2CDungeonHud hud = new DungeonNet.S2CDungeonHud(inside.id, hudName,
                    inside.tier, inside.mobs.size(), inside.mobsTotal,
                    inside.chestsOpened.size(), inside.chestSpots.size(),
                    inside.phase.ordinal(),
                    boss != null, boss != null ? boss.getHealth() / boss.getMaxHealth() : 0,
                    inside.challengeType, inside.challengeState,
                    DungeonChallenge.secondsLeft(inside, now),
                    inside.challengeWave, 5, inside.challengeMobs.size(),
                    DungeonCollapse.secondsLeft(inside, now));
            // Unchanged packets are skipped until HUD_KEEPALIVE has passed; any change in the
            // values is sent on the next 20-tick pass.
            if (hud.equals(slot.last) && now - slot.sentTick < HUD_KEEPALIVE) continue;
            slot.last = hud;
            slot.sentTick = now;
            DungeonNet.send(player, hud);
        }
    }

    /**
     * Заголовки при входе в арену или сокровищницу и благословение у алтаря святилища,
     * один раз на комнату.
     */
    private void tickRoom(ServerLevel level, DungeonState st, ServerPlayer player,
                          HudSlot slot, BlockPos pos, long now) {
        // Older saves without room kinds skip room titles and shrine blessings.
        if (st.roomKinds.isEmpty()) return;
        int room = DungeonMobs.roomIndex(st, pos);
        // The title plays only when the room index changes, so standing in an arena or treasury
        // shows it once per entry into that room.
        if (room != slot.room) {
            slot.room = room;
            DungeonLayout.RoomKind kind = st.roomKind(room);
            if (kind == DungeonLayout.RoomKind.ARENA || kind == DungeonLayout.RoomKind.TREASURY) {
                DungeonNet.titles(player, Component.translatable(kind.translationKey()),
                        Component.translatable(kind.translationKey() + ".desc"), 5, 40, 10);
                level.playSound(null, pos, kind == DungeonLayout.RoomKind.ARENA
                        ? SoundEvents.RAID_HORN.value() : SoundEvents.CHEST_OPEN, SoundSource.PLAYERS,
                        0.8F, kind == DungeonLayout.RoomKind.ARENA ? 0.8F : 0.6F);
            }
        }
        // The blessing is limited to once per shrine room per HUD slot. Leaving the dungeon
        // removes the slot, so a later visit can be blessed again.
        if (room < 0 || st.roomKind(room) != DungeonLayout.RoomKind.SHRINE
                || slot.blessed.contains(room) || player.isSpectator()) return;
        BlockPos altar = st.rooms.get(room).getCenter();
        // Distance is measured on X and Z only, from the middle of the room's centre block; height
        // does not matter.
        double dx = player.getX() - altar.getX() - 0.5;
        double dz = player.getZ() - altar.getZ() - 0.5;
        if (dx * dx + dz * dz > SHRINE_REACH * SHRINE_REACH) return;
        slot.blessed.add(room);
        // Поглощение растёт с тиром, но не выше 3.
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, SHRINE_TICKS, 1, false, true));
        // The absorption amplifier is tier/3, capped at 3. Example: tier 7 gives amplifier 2,
        // which is Absorption III.
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, SHRINE_TICKS * 3,
                Math.min(3, st.tier / 3), false, true));
        player.sendOverlayMessage(Component.translatable("elnofen.dungeon.room.shrine.blessed"));
        level.playSound(null, altar, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8F, 1.4F);
        level.sendParticles(ParticleTypes.ENCHANT, altar.getX() + 0.5, altar.getY() + 1.5,
                altar.getZ() + 0.5, 40, 0.6, 0.8, 0.6, 0.3);
    }

    private void onEnter(ServerLevel level, DungeonState st, ServerPlayer player, long now) {
        Runtime rt = runtime(st);
        // The first visit by a player is recorded in the save and rewarded with 5 + 5·tier renown,
        // for example 25 at tier 4, except in creative or spectator mode.
        if (!st.discoveredBy.contains(player.getUUID())) {
            st.discoveredBy.add(player.getUUID());
            markDirty(level);
            if (!player.isCreative() && !player.isSpectator()) {
                PlayerProgress.award(player, RenownSource.DUNGEON_FOUND, 5 + 5 * st.tier, null);
                PlayerProgress.get(player).stat("dungeons_found", 1);
                PlayerProgress.markDirty(level.getServer());
            }
            Component sub = Component.translatable("elnofen.dungeon.toast.found.text",
                    st.displayName(), st.kindName(), st.tier);
            Network.toast(player, Network.TOAST_INFO, Component.translatable("elnofen.dungeon.toast.found"), sub);
            DungeonNet.titles(player, st.displayName(),
                    Component.translatable("elnofen.dungeon.enter.subtitle", st.kindName(), st.tier),
                    10, 60, 20);
            DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                    DungeonNet.EVENT_FOUND, st.displayName(), st.origin));
            level.playSound(null, player.blockPosition(), SoundEvents.EXPERIENCE_ORB_PICKUP,
                    SoundSource.PLAYERS, 0.8F, 0.6F);
            LOGGER.info("elnofen: {} нашёл подземелье #{} «{}»",
                    player.getName().getString(), st.id, st.displayName().getString());
            return;
        }
        // Later entries show the warning toast only while ACTIVE and no more than once per
        // cooldown. The default of -1200 lets the first re-entry after tick 0 always show it.
        if (st.phase == DungeonState.Phase.ACTIVE) {
            long last = rt.entryToastTick.getOrDefault(player.getUUID(), -ENTRY_TOAST_COOLDOWN);
            if (now - last > ENTRY_TOAST_COOLDOWN) {
                rt.entryToastTick.put(player.getUUID(), now);
                Network.toast(player, Network.TOAST_WARN, Component.translatable("elnofen.dungeon.toast.entered"),
                        Component.translatable("elnofen.dungeon.toast.entered.text",
                                st.displayName(), st.mobs.size()));
            }
            DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                    3, st.displayName(), st.origin));
        }
    }

    /**
     * Использование сундука подземелья: {@code true} — открытие запрещено, пока жив босс
     * (для сундуков босса); иначе сундук отмечается открытым.
     */
    public boolean onChestUse(ServerLevel level, ServerPlayer player, BlockPos pos) {
        DungeonState st = at(level, pos, 0);
        if (st == null || !st.isBuilt()) return false;

        int idx = st.chestSpots.indexOf(pos);
        if (idx < 0) return false;
        // Boss chests stay locked while the boss lives, except for creative players. Returning
        // true tells the caller to cancel the open.
        if (st.isBossChest(idx) && !player.isCreative() && DungeonMobs.boss(level, st) != null) {
            Runtime rt = runtime(st);
            long now = level.getGameTime();
            // The toast and event are throttled to once per 60 ticks per player; the lock sound
            // and particles play on every try.
            long last = rt.sealToastTick.getOrDefault(player.getUUID(), -1000L);
            if (now - last > 60) {
                rt.sealToastTick.put(player.getUUID(), now);
                Network.toast(player, Network.TOAST_WARN, Component.translatable("elnofen.dungeon.toast.sealed"),
                        Component.translatable("elnofen.dungeon.toast.sealed.text"));
                DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                        12, st.displayName(), pos));
            }
            level.playSound(null, pos, SoundEvents.CHEST_LOCKED, SoundSource.BLOCKS, 1.0F, 0.8F);
            level.sendParticles(ParticleTypes.SOUL, pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5,
                    8, 0.3, 0.2, 0.3, 0.02);
            return true;
        }
        // Each chest index is counted as opened once; repeated opens change nothing.
        if (!st.chestsOpened.contains(idx)) {
            st.chestsOpened.add(idx);
            markDirty(level);
            if (Debug.ENABLED) LOGGER.info("elnofen[debug] подземелье #{}: {} открыл сундук {} ({}/{})",
                    st.id, player.getName().getString(), idx, st.chestsOpened.size(), st.chestSpots.size());
        }
        return false;
    }

    /** Использование камня испытаний: запуск испытания. {@code true} — действие перехвачено. */
    public boolean onTrialStoneUse(ServerLevel level, ServerPlayer player, BlockPos pos) {
        // A margin of 2 lets a stone just outside the bounds still be matched. Only the exact
        // stone position intercepts the click.
        DungeonState st = at(level, pos, 2);
        if (st == null || !st.isBuilt()) return false;
        BlockPos stone = st.trialStone != null ? st.trialStone : DungeonChallenge.trialStonePos(st);
        if (!stone.equals(pos)) return false;
        DungeonChallenge.onStoneUse(level, st, player, level.getGameTime());
        return true;
    }

    /** Смерть игрока: его испытание, HUD и полосы боссов. */
    public void onPlayerDeath(ServerLevel level, ServerPlayer player) {
        for (DungeonState st : dungeons(level)) {
            // Ends the challenge of the player who died; other players' challenges are untouched.
            if (st.challengeRunning() && player.getUUID().equals(st.challengePlayer))
                DungeonChallenge.onPlayerDeath(level, st, level.getGameTime());
        }
        clearHud(player);
        for (Runtime rt : runtimes.values()) {
            if (rt.bar != null) rt.bar.removePlayer(player);
        }
    }

    public void onPlayerRespawn(ServerPlayer player) {
        // Always sends an empty HUD, whether or not a slot existed, so the client starts clean
        // after respawn.
        hudDungeon.remove(player.getUUID());
        DungeonNet.send(player, DungeonNet.S2CDungeonHud.NONE);
    }

    // --- мобы ---------------------------------------------------------------------------

    public void onMobDeath(ServerLevel level, Mob mob, DamageSource source) {
        DungeonState st = byId(level, DungeonMobs.dungeonOf(mob));
        if (st == null) return;
        // Challenge wave mobs are handled by the challenge alone; they do not count toward kills
        // or clearing.
        if (DungeonMobs.isWaveMob(mob)) {
            DungeonChallenge.onWaveMobDeath(level, st, mob);
            return;
        }
        UUID uuid = mob.getUUID();
        // kills increases only for mobs still in the tracked set, so a second death event for the
        // same UUID is not counted twice.
        boolean tracked = st.mobs.remove(uuid);
        if (uuid.equals(st.boss)) st.boss = null;
        if (tracked) st.kills++;

        int role = DungeonMobs.roleOf(mob);
        long now = level.getGameTime();
        // Role 2 is treated as the boss and role 3 as a rare-drop mob, as the branches show. The
        // rare drop uses the dungeon seed mixed with the mob's UUID, so a given mob always rolls
        // the same loot.
        if (role == 2) {
            onBossDown(level, st, mob, source, now);
        } else if (role == 3 && st.isOpen()) {
            RandomSource rnd = RandomSource.create(st.seed ^ mob.getUUID().getLeastSignificantBits());
            mob.spawnAtLocation(level, DungeonLoot.rare(level, rnd, st.tier));
            level.playSound(null, mob.blockPosition(), SoundEvents.PLAYER_LEVELUP,
                    SoundSource.HOSTILE, 1.0F, 1.2F);
        }
        markDirty(level);
        // Counts as open while ACTIVE or in the countdown stage of a collapse; only then can the
        // last tracked death clear the dungeon.
        boolean open = st.phase == DungeonState.Phase.ACTIVE
                || st.phase == DungeonState.Phase.COLLAPSING && st.collapseStage == 0;
        if (open && st.populated && st.mobs.isEmpty()) {
            ServerPlayer killer = source.getEntity() instanceof ServerPlayer p ? p : null;
            cleared(level, st, killer, now);
        }
    }

    private void onBossDown(ServerLevel level, DungeonState st, Mob boss,
                            DamageSource source, long now) {
        Runtime rt = runtime(st);
        // The bar's players are copied before dropBoss empties the bar, so bar viewers still count
        // as fighters.
        List<ServerPlayer> fighters = new ArrayList<>();
        if (rt.bar != null) fighters.addAll(rt.bar.getPlayers());
        dropBoss(level, rt);

        BlockPos pos = boss.blockPosition();
        level.playSound(null, pos, SoundEvents.WITHER_DEATH, SoundSource.HOSTILE, 1.5F, 1.2F);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER, boss.getX(), boss.getY() + 1.0,
                boss.getZ(), 2, 0.5, 0.5, 0.5, 0.0);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, boss.getX(), boss.getY() + 1.0,
                boss.getZ(), 60, 1.0, 1.0, 1.0, 0.3);
        Component name = boss.getCustomName() != null ? boss.getCustomName() : st.kindName();

        // Убийце — полная награда, остальным участникам и игрокам рядом — две трети.
        ServerPlayer killer = source.getEntity() instanceof ServerPlayer p ? p : null;
        // Full renown is 60 for LARGE dungeons, otherwise 25, plus 10 for each tier above 3.
        // Example: a LARGE dungeon at tier 5 gives 80 to the killer and 80·2/3 = 53, rounded down,
        // to other fighters.
        int full = (st.kind.size == DungeonKind.Size.LARGE ? 60 : 25) + 10 * Math.max(0, st.tier - 3);
        for (ServerPlayer player : level.players()) {
            // Players within 16 blocks of the dungeon join the fighters even if they never saw the
            // bar; the killer is added last if missing.
            if (st.contains(player.blockPosition(), 16) && !fighters.contains(player))
                fighters.add(player);
        }
        if (killer != null && !fighters.contains(killer)) fighters.add(killer);
        int rewarded = 0;
        for (ServerPlayer player : fighters) {
            if (!player.isCreative() && !player.isSpectator()) {
                PlayerProgress.award(player, RenownSource.DUNGEON_BOSS,
                        player == killer ? full : (full * 2 / 3), null);
                PlayerProgress.get(player).stat("dungeon_bosses", 1);
                rewarded++;
            }
            Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.dungeon.toast.boss"),
                    Component.translatable("elnofen.dungeon.toast.boss.text", name, st.displayName()));
            DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                    2, name, pos));
        }
        if (rewarded > 0) PlayerProgress.markDirty(level.getServer());

        // Подсвечиваем сундуки босса в загруженных чанках.
        int chests = 0;
        // Only boss chests in loaded chunks get the highlight; the count is used only for the log
        // line.
        for (int i = 0; i < st.chestSpots.size(); i++) {
            if (!st.isBossChest(i)) continue;
            BlockPos c = st.chestSpots.get(i);
            if (!level.hasChunk(c.getX() >> 4, c.getZ() >> 4)) continue;
            level.sendParticles(ParticleTypes.END_ROD, c.getX() + 0.5, c.getY() + 1.0,
                    c.getZ() + 0.5, 20, 0.4, 0.5, 0.4, 0.05);
            level.playSound(null, c, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 1.0F, 1.2F);
            chests++;
        }
        LOGGER.info("elnofen: подземелье #{} — хозяин «{}» повержен, награждено игроков {}, "
                + "распечатано сундуков {}", st.id, name.getString(), rewarded, chests);
        // Kinds that have a boss start closing as soon as it dies, even if other mobs are still
        // alive.
        if (st.kind.hasBoss()) beginCollapse(level, st, now);
    }

    public void onPlayerKill(ServerLevel level, ServerPlayer killer, LivingEntity entity) {
        // Убийства рейдеров учитываются набегами.
        if (DungeonMobs.isRaider(entity)) {
            DungeonRaids.onPlayerKill(level, killer, entity);
            return;
        }
        DungeonState st = byId(level, DungeonMobs.dungeonOf(entity));
        // These counts decide who gets the clear reward in cleared(), even if the player is no
        // longer nearby.
        if (st != null) runtime(st).playerKills.merge(killer.getUUID(), 1, Integer::sum);
    }

    // --- зачистка и возрождение ------------------------------------------------------

    private void cleared(ServerLevel level, DungeonState st, ServerPlayer killer, long now) {
        // Уже зачищено и рушится — повторно не награждаем.
        if (st.clearedTick >= 0 && st.phase == DungeonState.Phase.COLLAPSING) return;
        st.clearedTick = now;
        st.clears++;
        st.boss = null;
        Runtime rt = runtime(st);
        dropBoss(level, rt);

        BlockPos fx = st.entrance != null ? st.entrance : st.origin;
        level.playSound(null, fx, SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 1.5F, 0.8F);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, fx.getX() + 0.5, fx.getY() + 1.5,
                fx.getZ() + 0.5, 80, 1.0, 1.5, 1.0, 0.25);
        level.sendParticles(ParticleTypes.END_ROD, fx.getX() + 0.5, fx.getY() + 3.0,
                fx.getZ() + 0.5, 40, 1.5, 1.5, 1.5, 0.05);

        // Награда игрокам рядом с подземельем, убивавшим его мобов, и убийце последнего.
        int amount = st.kind.size.clearRenown + 10 * (st.tier - 1);
        List<ServerPlayer> rewarded = new ArrayList<>();
        for (ServerPlayer player : level.players()) {
            boolean inside = st.contains(player.blockPosition(), 16);
            boolean fought = rt.playerKills.containsKey(player.getUUID());
            // Rewarded are players within 16 blocks, anyone who killed one of its mobs since the
            // last clear, and the final killer.
            if (inside || fought || player == killer) rewarded.add(player);
        }
        for (ServerPlayer player : rewarded) {
            if (!player.isCreative() && !player.isSpectator()) {
                PlayerProgress.award(player, RenownSource.DUNGEON_CLEAR, amount, null);
                PlayerProgress.get(player).stat("dungeons_cleared", 1);
                PlayerProgress.markDirty(level.getServer());
            }
            Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.dungeon.toast.cleared"),
                    Component.translatable("elnofen.dungeon.toast.cleared.text",
                            st.displayName(), st.kills));
            DungeonNet.send(player, new DungeonNet.S2CDungeonEvent(st.id,
                    1, st.displayName(), fx));
        }
        // Kill counts reset so that a later clear after respawn counts only new fighters.
        rt.playerKills.clear();
        LOGGER.info("elnofen: подземелье #{} «{}» зачищено (убито {}, награждено игроков {})",
                st.id, st.displayName().getString(), st.kills, rewarded.size());
        // Зачищенное подземелье закрывается.
        beginCollapse(level, st, now);
    }

    private void tickRespawn(ServerLevel level, DungeonState st, long now) {
        // Без возрождения зачищенное подземелье обваливается.
        if (!DungeonConfig.enabled || st.clearedTick < 0) return;
        if (!DungeonConfig.respawnDungeons) {
            beginCollapse(level, st, now);
            return;
        }
        // respawnDays is converted with 24000 ticks per day. Example: 3 days means 72000 ticks
        // after the clear.
        if (now - st.clearedTick < DungeonConfig.respawnDays * 24000L) return;
        // Respawn waits until the whole dungeon is loaded, so mobs and chests can be reset in
        // place.
        if (!loaded(level, st)) return;
        respawn(level, st, now, true);
    }

    /** @param reduced пополнять ли сундуки уменьшенным лутом */
    public void respawn(ServerLevel level, DungeonState st, long now, boolean reduced) {
        // Every field tied to the previous run is reset; populated = false makes tickActive spawn
        // a new set of mobs.
        DungeonMobs.despawnAll(level, st);
        st.respawns++;
        st.phase = DungeonState.Phase.ACTIVE;
        st.populated = false;
        st.kills = 0;
        st.mobsTotal = 0;
        st.clearedTick = -1;
        st.chestsOpened.clear();
        // Испытания начинаются заново.
        DungeonChallenge.cancel(level, st);
        st.challengesDone.clear();
        dropBoss(level, runtime(st));

        // Разрушенная кладка восстанавливается, блоки игроков забываются.
        DungeonGuard.restore(level, st);
        st.playerBlocks.clear();

        int refilled = 0;
        for (int i = 0; i < st.chestSpots.size(); i++) {
            BlockPos pos = st.chestSpots.get(i);
            // Chests in unloaded chunks or on player-placed positions are skipped. A missing chest
            // is put back facing south before it is refilled.
            if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4) || st.isPlayerPlaced(pos)) continue;
            BlockState cur = level.getBlockState(pos);
            if (!(cur.getBlock() instanceof ChestBlock)) {
                level.setBlock(pos, Blocks.CHEST.defaultBlockState()
                        .setValue(ChestBlock.FACING, Direction.SOUTH), 2);
            }
            if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
                DungeonLoot.fill(level, st, chest, i, reduced);
                refilled++;
            }
        }
        markDirty(level);
        for (ServerPlayer p : level.players()) {
            // Players within 48 blocks of the dungeon are told it has respawned.
            if (st.contains(p.blockPosition(), 48)) {
                Network.toast(p, Network.TOAST_WARN, Component.translatable("elnofen.dungeon.toast.respawned"),
                        Component.translatable("elnofen.dungeon.toast.respawned.text", st.displayName()));
                DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(st.id,
                        4, st.displayName(), st.origin));
            }
        }
        LOGGER.info("elnofen: подземелье #{} «{}» возродилось (раз {}), сундуков пополнено {}",
                st.id, st.displayName().getString(), st.respawns, refilled);
    }

    /** Моб подземелья входит в мир: привязываем к его подземелью или удаляем. */
    public void onMobJoin(ServerLevel level, Mob mob) {
        DungeonState st = byId(level, DungeonMobs.dungeonOf(mob));
        // A mob tagged for a dungeon that no longer exists, or tagged outside the overworld, is
        // removed when it joins the world.
        if (st == null) {
            mob.discard();
            return;
        }
        if (DungeonMobs.isWaveMob(mob)) {
            // Волновой моб, не принятый текущим испытанием, удаляется.
            if (!DungeonChallenge.adoptWaveMob(st, mob)) mob.discard();
            return;
        }
        if (!DungeonMobs.adopt(level, st, mob)) mob.discard();
        else markDirty(level);
    }

    /**
     * Tears down all boss state in a runtime; it is safe to call repeatedly, since each part is
     * checked for null first.
     */
    private void dropBoss(ServerLevel level, Runtime rt) {
        if (rt.bar != null) {
            rt.bar.removeAllPlayers();
            rt.bar.setVisible(false);
            rt.bar = null;
        }
        if (rt.bossCtl != null) {
            rt.bossCtl.cleanup(level);
            rt.bossCtl = null;
        }
        rt.bossPhase = 0;
        rt.bossIntroduced.clear();
    }

    // --- команды -------------------------------------------------------------------------

    public String clearByCommand(ServerLevel level, DungeonState st, long now) {
        if (!st.isBuilt()) return "ещё не построено";
        if (!st.isOpen()) return "уже закрывается";
        DungeonMobs.despawnAll(level, st);
        // Since no mobs are left, the clear is declared at once.
        st.populated = true; // не заселять поверх только что убранных
        cleared(level, st, null, now);
        return null;
    }

    public String resetByCommand(ServerLevel level, DungeonState st, long now) {
        DungeonMobs.despawnAll(level, st);
        DungeonChallenge.cancel(level, st);
        st.challengesDone.clear();
        Runtime rt = runtime(st);
        dropBoss(level, rt);
        rt.plan = null;
        rt.collapseSecondsSeen = -1;

        // Без разметки и в дрёме тик заново разметит подземелье из seed и построит его.
        st.bounds = null;
        st.phase = DungeonState.Phase.DORMANT;
        st.buildCursor = 0;
        st.populated = false;
        st.kills = 0;
        st.mobsTotal = 0;
        st.clearedTick = -1;
        st.chestsOpened.clear();
        // A reset counts as a respawn in the dungeon's statistics.
        st.respawns++;
        // Сброс состояния обвала.
        st.collapseStart = -1;
        st.collapseStage = 0;
        st.collapseCursor = 0;
        st.sealedTick = -1;
        st.playerBlocks.clear();
        DungeonGuard.forget(st.id);
        markDirty(level);
        return null;
    }

    // --- интроспекция --------------------------------------------------------------------

    public String status(ServerLevel level, DungeonState st) {
        // May be null; status only reads the runtime and never creates one.
        Runtime rt = runtimes.get(st.id);
        long now = level.getGameTime();
        StringBuilder sb = new StringBuilder();
        sb.append('#').append(st.id).append(' ').append(st.displayName().getString())
                .append(" (").append(st.kind.key).append(", ст.").append(st.tier)
                .append(", этажей ").append(st.floors()).append(") ")
                .append(st.phase).append(st.manual ? " [команда]" : "");
        sb.append("; вход ").append(st.entrance != null ? st.entrance.toShortString() : "?");
        sb.append("; комнат ").append(st.rooms.size()).append(", спавн ").append(st.spawnPoints.size())
                .append(", сундуков ").append(st.chestsOpened.size()).append('/').append(st.chestSpots.size());
        sb.append(", осыпающихся ").append(st.crumble.size())
                .append(", блоков игроков ").append(st.playerBlocks.size());
        sb.append("; мобов ").append(st.mobs.size()).append('/').append(st.mobsTotal)
                .append(", убито ").append(st.kills);
        sb.append(st.boss != null ? ", босс жив" : "");
        sb.append("; заселено=").append(st.populated)
                .append(", зачисток ").append(st.clears)
                .append(", возрождений ").append(st.respawns);
        sb.append("; нашли ").append(st.discoveredBy.size());
        if (st.bounds != null) {
            sb.append("; границы ").append(st.bounds.minX()).append(',').append(st.bounds.minY())
                    .append(',').append(st.bounds.minZ()).append(" — ")
                    .append(st.bounds.maxX()).append(',').append(st.bounds.maxY())
                    .append(',').append(st.bounds.maxZ());
            sb.append("; загружено=").append(loaded(level, st))
                    .append(", тикает=").append(ticking(level, st));
        }
        if (rt != null && rt.plan != null)
            sb.append("; стройка ").append(st.buildCursor).append('/').append(rt.plan.size());
        if (st.phase == DungeonState.Phase.CLEARED && st.clearedTick >= 0) {
            // Time until respawn in seconds: the clear tick plus respawnDays·24000, minus now,
            // divided by 20 and floored at 0.
            long left = st.clearedTick + DungeonConfig.respawnDays * 24000L - now;
            sb.append("; возрождение через ").append(Math.max(0, left) / 20).append(" с");
        }
        if (st.phase == DungeonState.Phase.COLLAPSING) {
            sb.append("; закрытие: этап ").append(st.collapseStage);
            if (st.collapseStage == 0) {
                sb.append(", обвал через ").append(DungeonCollapse.secondsLeft(st, now)).append(" с");
            } else if (st.bounds != null) {
                sb.append(", засыпано ").append(st.collapseCursor).append('/')
                        .append(DungeonBuilder.fillVolume(DungeonCollapse.fillBox(st)));
            }
        } else if (st.phase == DungeonState.Phase.SEALED) {
            sb.append("; запечатано ").append(Math.max(0, now - st.sealedTick) / 20).append(" с назад, запись снимается");
        }
        if (st.successorId > 0) sb.append("; преемник #").append(st.successorId);
        sb.append("; испытание: ").append(DungeonChallenge.status(st, now));
        if (!st.challengesDone.isEmpty())
            sb.append(" (пройдено видов ").append(st.challengesDone.size()).append(')');
        sb.append("; набегов ").append(st.raidsSent).append(", отбито ").append(st.raidsRepelled);
        if (st.lastRaidTick >= 0 && st.phase == DungeonState.Phase.ACTIVE) {
            // The earliest next raid is the last raid tick plus the dungeon's raid interval; the
            // text notes it also waits for dusk.
            long left = st.lastRaidTick + DungeonRaids.interval(st) - now;
            sb.append(", следующий не раньше чем через ")
                    .append(Math.max(0, left) / 20).append(" с (в сумерках)");
        }
        if (DungeonRaids.active(st.id)) sb.append("; ").append(DungeonRaids.status(level));
        if (rt != null && rt.bossCtl != null)
            sb.append("; босс: фаза ").append(rt.bossCtl.phase() + 1)
                    .append(", приёмов ").append(rt.bossCtl.casts())
                    .append(", призванных ").append(rt.bossCtl.summonsAlive())
                    .append(", в зале ").append(rt.bossCtl.party());
        return sb.toString();
    }

    public String list(ServerLevel level) {
        // Lists saved dungeons and pending probes; with neither, it returns a short line with the
        // attempt count.
        List<DungeonState> list = dungeons(level);
        DungeonSavedData data = data(level.getServer());
        if (list.isEmpty() && probes.isEmpty())
            return "подземелий нет (проб нет, попыток поиска " + data.searchAttempts + ")";
        StringBuilder sb = new StringBuilder("подземелий " + list.size()
                + " (живых по плану " + data.autoCount()
                + ", обрушено за игру " + data.fallenCount()
                + (DungeonConfig.respawnDungeons
                    ? ", взамен ставятся новые" : ", взамен новые не ставятся")
                + ", попыток поиска " + data.searchAttempts + "):");
        for (DungeonState st : list) {
            sb.append("\n  #").append(st.id).append(' ').append(st.displayName().getString())
                    .append(" — ").append(st.kind.key).append(" ст.").append(st.tier)
                    .append(' ').append(st.phase)
                    .append(" у ").append(st.origin.toShortString())
                    .append(", мобов ").append(st.mobs.size()).append('/').append(st.mobsTotal)
                    .append(", сундуков ").append(st.chestsOpened.size()).append('/').append(st.chestSpots.size());
            if (st.phase == DungeonState.Phase.COLLAPSING && st.collapseStage == 0)
                sb.append(", обвал через ")
                        .append(DungeonCollapse.secondsLeft(st, level.getGameTime())).append(" с");
            if (st.successorId > 0) sb.append(" → #").append(st.successorId);
        }
        for (Probe probe : probes) {
            sb.append("\n  проба ").append(probe.kind.key).append(" ст.").append(probe.tier)
                    .append(" у ").append(probe.pos.toShortString()).append(" (шаг ").append(probe.stage).append(')');
        }
        sb.append("\n  набег: ").append(DungeonRaids.status(level));
        return sb.toString();
    }

    // --- служебные классы -----------------------------------------------------------------

    private static double sq(double v) {
        // Squares a distance for comparison against distSqr values.
        return v * v;
    }

    /**
     * Per-player HUD state for the dungeon the player is inside; -1 in floor and room means not
     * yet known.
     */
    private static final class HudSlot {
        int id;
        /**
         * The last HUD packet sent, compared with the new one to skip unchanged sends.
         */
        DungeonNet.S2CDungeonHud last;
        long sentTick = -1;
        int floor = -1;
        int room = -1;
        /**
         * Shrine room indices already blessed during this stay in the dungeon.
         */
        final Set<Integer> blessed = new HashSet<>();
    }

    /**
     * A candidate site under test. stage 0 waits for chunks and picks the entrance; stage 1 waits
     * for the layout's chunks and places the dungeon; stage 2 means placed.
     */
    private static final class Probe {
        final DungeonKind kind;
        final int tier;
        final BlockPos pos;
        final boolean manual;
        /**
         * Tick the current stage began; PROBE_TIMEOUT is measured from here.
         */
        long since;
        long ticketTick = -1;
        int stage;
        BlockPos origin;
        Direction facing = Direction.SOUTH;
        /**
         * Box of the preliminary layout from stage 0, whose chunks stage 1 must load.
         */
        BoundingBox wait;

        Probe(DungeonKind kind, int tier, BlockPos pos, boolean manual, long since) {
            this.kind = kind;
            this.tier = tier;
            this.pos = pos;
            this.manual = manual;
            this.since = since;
        }
    }

    /** Рабочее состояние вне полей {@link DungeonState}: пересоздаётся после рестарта. */
    private static final class Runtime {
        /**
         * Build operations for the dungeon; null when idle or after restart, with progress kept in
         * buildCursor.
         */
        List<DungeonBuilder.Op> plan;
        long ticketTick = -1;
        ServerBossEvent bar;
        /**
         * Highest boss phase reached, 0 to 2; it only drops back through a full-health reset or
         * dropBoss.
         */
        int bossPhase;
        BossController bossCtl;
        /**
         * Kills per player since the last clear, used to choose clear reward recipients.
         */
        final Map<UUID, Integer> playerKills = new HashMap<>();
        final Map<UUID, Long> sealToastTick = new HashMap<>();
        final Map<UUID, Long> entryToastTick = new HashMap<>();
        final Set<UUID> bossIntroduced = new HashSet<>();
        long populateRetryTick = -1;
        long stoneCheckTick = -1;
        /**
         * Countdown seconds last seen by tickCollapse; -1 means unknown and suppresses catch-up
         * warnings.
         */
        int collapseSecondsSeen = -1;
    }
}
