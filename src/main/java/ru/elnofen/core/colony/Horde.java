/*
 * Runs the colony Мор: night-time mob waves that besiege one colony's altar, with a boss bar,
 * rewards on victory and an abstract outcome for sleeping colonies. Static registries map colony
 * ids to a live Event, to a randomly drawn earliest start tick, and to a per-colony summary of
 * outcomes decided while asleep. tick drives everything: it steps each Event through WARNING, WAVE
 * and AFTERMATH, and ends it at dawn, on timeout or once the last mob is gone, so stop can clean
 * up and reward. Spawning runs nextWave → spawnGroup → findSpawn/spawnOne, which tags every mob
 * with persistent data that the goals, death handler and rejoin handler read back. The colony
 * fields hordeActiveTier, hordeActiveWave and hordeActiveStarted hold a running event so that
 * resume can rebuild it after a restart. start and resume both refuse while any event exists, so
 * at most one runs across all colonies.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.BossEvent;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Ravager;
import net.minecraft.world.entity.monster.Witch;
import net.minecraft.world.entity.monster.illager.Pillager;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.entity.monster.spider.Spider;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.ai.goal.HordeBreakGoal;
import ru.elnofen.core.ai.goal.HordeLeapGoal;
import ru.elnofen.core.ai.goal.HordeMarchGoal;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/** Мор: ночные волны мобов, осаждающие колонию. */
public final class Horde {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Фаза Мора. */
    public enum Phase {WARNING, WAVE, AFTERMATH}

    /** Один активный Мор у колонии. */
    public static final class Event {
        /**
         * Key into EVENTS and the id written into every mob's vw_horde_colony tag; death and
         * rejoin handlers find the Event through it.
         */
        public final int colonyId;
        /**
         * Fixed for the whole event; it supplies waves, size, cap, roles, armour and the break
         * level read back by tierOf.
         */
        public final HordeTier tier;
        /**
         * Set when start or resume creates the event; the half-day cap in tickEvent counts from
         * here, so a resumed event gets a fresh 12000 ticks.
         */
        public final long startedTick;
        /**
         * Moves WARNING → WAVE in nextWave and WAVE → AFTERMATH in tickEvent; nextWave restores
         * the old phase when nothing spawns.
         */
        public Phase phase = Phase.WARNING;
        /**
         * Tick the current phase began: WARNING waits 1200 ticks from it, WAVE uses it as the
         * per-wave timer, and AFTERMATH keeps pushing it forward while any mob lives.
         */
        public long phaseSince;
        /**
         * Number of waves already put out, 0 during WARNING; it is incremented before spawning and
         * decremented again if the wave yields no mob.
         */
        public int wave;
        /** Сколько мобов было живо сразу после выхода текущей волны (для доли добивания). */
        public int waveSize;
        /** Все живые мобы Мора этой колонии (в том числе базовые отряды). */
        public final List<UUID> mobs = new ArrayList<>();
        /** mob → тик, с которого он далеко от своей цели. */
        public final Map<UUID, Long> farSince = new HashMap<>();
        /** Кто роет дорогу (не больше 4 одновременно). */
        public final Set<UUID> diggers = new HashSet<>();
        /** Убийства мобов Мора игроками (для награды). */
        public final Map<UUID, Integer> playerKills = new HashMap<>();
        /**
         * Counts only successful spawns and adopted mobs, so it can differ from the wave size
         * totals.
         */
        public int spawned;   // выставлено всего за событие
        /**
         * Incremented only in onHordeMobDeath; mobs that sweep or despawnAll discard are not
         * counted here.
         */
        public int killed;    // убито всего за событие
        /**
         * Role code of every mob put out or adopted (0 rank-and-file, 1 butcher, 2 leader);
         * entries are never removed on death, so pickRole counts roles issued over the event, not
         * roles alive.
         */
        public final List<Integer> rolesOut = new ArrayList<>();
        /**
         * Rank-and-file zombies that received leather armour so far; equip stops handing it out
         * once this reaches tier.armored, across all waves.
         */
        public int armoredOut;
        /**
         * Set on the first leader death; pickRole then treats the leader role as used and
         * onHordeMobDeath does not run onLeaderDown again.
         */
        public boolean leaderDead;
        /**
         * Created by start or resume with progress 0 and no viewers; updateBar adds and removes
         * players, and stop or resolveOnSleep hides it and sets it to null.
         */
        public ServerBossEvent bar;
        /** Текущая точка прорыва — пересчёт раз в 2 сек; null — прорыва нет. */
        public BlockPos breach;
        /**
         * Starts at -1 so the 40-tick gap check in tickEvent passes on the first tick for any game
         * time of 39 or more.
         */
        public long breachTick = -1;
        /** Текущий угол обхода кольца в findSpawn. */
        public float angle;
        /** Не раньше этого тика повторить выход волны. */
        public long spawnRetry = -1;

        /**
         * phaseSince starts at startedTick, so the 1200-tick warning countdown begins at creation.
         */
        Event(int colonyId, HordeTier tier, long startedTick) {
            this.colonyId = colonyId;
            this.tier = tier;
            this.startedTick = startedTick;
            this.phaseSince = startedTick;
        }

        /**
         * Counts tracked UUIDs, not checked entities; sweep drops the ones whose entity is gone or
         * dead once a second, and onHordeMobDeath drops killed ones at once.
         */
        public int alive() {
            return mobs.size();
        }
    }

    /** colonyId → активный Мор. */
    private static final Map<Integer, Event> EVENTS = new LinkedHashMap<>();

    /** colonyId → game-tick, не раньше которого начнётся следующий Мор. */
    private static final Map<Integer, Long> NEXT = new HashMap<>();

    /** colonyId → сводка Моров во сне: {всего, отбито, погибших}. */
    private static final Map<Integer, int[]> DORMANT_LOG = new HashMap<>();

    /**
     * Guards register so the three ColonyEvents handlers are subscribed once per class load.
     */
    private static boolean registered;

    private Horde() {}

    // ---------------------------------------------------------------- жизненный цикл

    /** Сброс состояния: убрать мобов и полосы, очистить реестры. */
    public static void resetStatics() {
        // Without an overworld the mobs are not despawned; only the bars are hidden and the
        // registries cleared.
        ServerLevel level = overworld();
        for (Event event : EVENTS.values()) {
            if (level != null) {
                despawnAll(level, event);
            }
            if (event.bar != null) {
                event.bar.removeAllPlayers();
                event.bar.setVisible(false);
            }
        }
        // The colony records (hordeActiveTier and the rest) are not touched, so the 41-tick check
        // in tick may resume an event later; clearing NEXT makes every colony draw a new random
        // start date.
        EVENTS.clear();
        NEXT.clear();
        DORMANT_LOG.clear();
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // A colony that falls asleep mid-event has its mobs removed and the outcome decided by
        // resolveAbstract instead of waves.
        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, slept -> {
            Event event = EVENTS.get(slept.colony().id);
            if (event != null) {
                resolveOnSleep(slept.colony(), event);
            }
        });
        // A fallen colony ends its event as a defeat, and its schedule and sleep summary are
        // dropped so nothing is announced for it later.
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, fell -> {
            stop(fell.colony().id, "колония пала", false);
            NEXT.remove(fell.colony().id);
            DORMANT_LOG.remove(fell.colony().id);
        });
        // Waking posts the single summary of events resolved while asleep, if there were any.
        ColonyEvents.subscribe(ColonyEvents.ColonyWoke.class, woke ->
                flushDormantLog(woke.colony()));
    }

    public static boolean active(int colonyId) {
        return EVENTS.containsKey(colonyId);
    }

    public static Event event(int colonyId) {
        return EVENTS.get(colonyId);
    }

    /** Номер текущей волны Мора; 0, если Мор не идёт. */
    public static int wave(int colonyId) {
        Event event = EVENTS.get(colonyId);
        return event == null ? 0 : event.wave;
    }

    /** Точка текущего прорыва или null. */
    public static BlockPos breachPoint(int colonyId) {
        Event event = EVENTS.get(colonyId);
        return event == null ? null : event.breach;
    }

    // ---------------------------------------------------------------- моб Мора

    public static boolean isHordeMob(Entity entity) {
        // Checks the entity tag that spawnOne adds; a null entity is simply not a horde mob.
        return entity != null && entity.entityTags().contains("elnofen_horde");
    }

    public static int colonyOf(Entity entity) {
        // Returns 0 when the tag is missing; onHordeMobJoin treats 0 as belonging to no colony.
        return entity.getPersistentData().getIntOr("vw_horde_colony", 0);
    }

    public static HordeTier tierOf(Entity entity) {
        // A missing tier tag falls back to tier 1.
        return HordeTier.byNumber(entity.getPersistentData()
                .getIntOr("vw_horde_tier", 1));
    }

    /**
     * Куда идёт моб Мора: к алтарю колонии, а базовый отряд — к базе врага,
     * пока она есть.
     */
    public static BlockPos marchTarget(ServerLevel level, Entity mob) {
        // Returns null when no event runs for the mob's colony or the colony is gone; base-squad
        // mobs (vw_horde_base 1) head for enemyBase while it exists and otherwise fall back to the
        // altar like everyone else.
        int colonyId = colonyOf(mob);
        if (!EVENTS.containsKey(colonyId)) {
            return null;
        }
        ColonyState colony = ColonyManager.colony(level, colonyId);
        if (colony == null) {
            return null;
        }
        if (mob.getPersistentData().getIntOr("vw_horde_base", 0) == 1) {
            BlockPos base = colony.enemyBase(null);
            if (base != null) {
                return base;
            }
        }
        return colony.altarPos;
    }

    // ---------------------------------------------------------------- копатели (бюджет)

    /** Разрешение копать: не больше 4 копателей одновременно у одного Мора. */
    public static boolean takeDigToken(int colonyId, UUID mob) {
        // Idempotent for a mob that already holds a token; with four holders every other mob is
        // refused until one is released, dies, or is pruned by sweep.
        Event event = EVENTS.get(colonyId);
        if (event == null) {
            return false;
        }
        if (event.diggers.contains(mob)) {
            return true;
        }
        if (event.diggers.size() >= 4) {
            return false;
        }
        event.diggers.add(mob);
        return true;
    }

    /**
     * False when no event runs, so a mob left over from a stopped event never counts as digging.
     */
    public static boolean isDigging(int colonyId, UUID mob) {
        Event event = EVENTS.get(colonyId);
        return event != null && event.diggers.contains(mob);
    }

    /**
     * Harmless when the event or the token is already gone.
     */
    public static void releaseDigToken(int colonyId, UUID mob) {
        Event event = EVENTS.get(colonyId);
        if (event != null) {
            event.diggers.remove(mob);
        }
    }

    // ---------------------------------------------------------------- тики

    public static void tick(ServerLevel level, List<ColonyState> colonies, long now) {
        // Iterates a copy because tickEvent may call stop or end, which remove from EVENTS and
        // would break iteration over the live map.
        if (!EVENTS.isEmpty()) {
            for (Event event : new ArrayList<>(EVENTS.values())) {
                tickEvent(level, event, now);
            }
        }
        // Раз в 5 сек: Мор отступает от колоний, которые щадит DungeonRaids.
        if (now % 100 == 47) {
            for (ColonyState colony : colonies) {
                if (EVENTS.containsKey(colony.id)
                        && ru.elnofen.core.dungeon.DungeonRaids.spared(colony)) {
                    // A colony spared by DungeonRaids loses its running event as a defeat, with
                    // its mobs despawned.
                    stop(colony.id, "у города враг-игрок — мор отступил", false);
                }
            }
        }
        // Раз в 5 сек: возобновить Мор, прерванный перезапуском.
        if (now % 100 == 41) {
            for (ColonyState colony : colonies) {
                // Colonies with a saved record but no live event try to resume; resume waits for
                // night or clears a stale record itself.
                if (colony.hordeActiveTier > 0 && !EVENTS.containsKey(colony.id)) {
                    resume(level, colony, now);
                }
            }
        }
        // Редкая проверка: стоит ли поднимать старт Мора у какой-нибудь колонии.
        if (now % 100 == 43 && Balance.hordeEnabled()
                && level.getDifficulty() != Difficulty.PEACEFUL) {
            // Start check, every 100 ticks, only while the horde option is on and the difficulty
            // is not peaceful.
            for (ColonyState colony : colonies) {
                // Asleep colonies skip this path; tickDormant resolves theirs without mobs.
                if (colony.asleep || colony.destroyed || EVENTS.containsKey(colony.id)) {
                    continue;
                }
                Epoch epoch = ColonyManager.get().epoch(level, colony);
                HordeTier tier = HordeTier.forColony(colony, epoch);
                if (DungeonRaids.spared(colony)) {
                    continue;
                }
                // Colonies are tried in list order; once one starts, start refuses every later one
                // with a reason string that is ignored here.
                if (RaidGate.ready(level, colony, now) && due(level, colony, tier, now)) {
                    start(level, colony, tier, now);
                }
            }
        }
    }

    /** Пора ли стартовать Мор у колонии «сейчас». */
    private static boolean due(ServerLevel level, ColonyState colony, HordeTier tier,
                               long now) {
        // 96000 ticks is four in-game days of the 24000-tick day counted from founding.
        if (now - colony.foundedTick < 96000L) {
            return false; // стартовая неприкосновенность
        }
        if (!ColonyManager.get().epoch(level, colony).atLeast(Epoch.VILLAGE)) {
            return false;
        }
        // После Мора — минимум двое суток покоя.
        if (now - colony.lastHordeTick < 48000L) {
            return false;
        }
        // The first passing check draws a date instead of starting, so an event can never start on
        // that same tick.
        Long next = NEXT.get(colony.id);
        if (next == null) {
            // Первая проверка: назначаем случайный срок следующего Мора.
            RandomSource random = level.getRandom();
            // Jitter in [-24000, 24000]; the date is the later of last event and founding, plus
            // the interval and the jitter, never earlier than now. Example: base 200000, an
            // interval of 120000 and jitter -5000 give 315000.
            long jitter = random.nextInt(48001) - 24000; // ±1 сутки
            long base = Math.max(colony.lastHordeTick, colony.foundedTick);
            NEXT.put(colony.id, Math.max(now, base + Balance.hordeInterval() + jitter));
            return false;
        }
        if (now < next) {
            return false;
        }
        // Even with the date reached, an event waits for darkness.
        if (!level.isDarkOutside()) {
            return false; // волны — только ночью
        }
        // До рассвета должны успеть предупреждение и все волны.
        long day = level.getOverworldClockTime() % 24000;
        long untilSunrise = (day >= 12000 && day < 23000) ? 23000 - day : 0;
        if (untilSunrise < 1200L + 1200L * tier.waves) {
            return false;
        }
        // No start while the colony itself is on the offensive or its simulation is inactive.
        if (colony.warState.isOffensive() || !Simulation.isActive(level, colony)) {
            return false;
        }
        return true;
    }

    // ---------------------------------------------------------------- старт и конец

    /** Поднять Мор у колонии. Возвращает null при успехе, иначе причину отказа. */
    public static String start(ServerLevel level, ColonyState colony, HordeTier tier,
                               long now) {
        // Returns a human-readable refusal reason, or null once the event is running.
        if (colony == null || colony.destroyed) {
            return "колонии нет";
        }
        // Only one event may run at a time, whichever colony owns it.
        if (!EVENTS.isEmpty()) {
            return EVENTS.containsKey(colony.id) ? "Мор уже идёт"
                    : "Мор уже идёт у другого поселения";
        }
        if (colony.asleep) {
            return "колония спит";
        }

        // Runs only after every refusal check has passed, so a refused start leaves RaidGate
        // untouched.
        RaidGate.markAttacked(level, colony, now);

        Event event = new Event(colony.id, tier, now);
        // A random start angle spreads successive spawn rings around the colony instead of always
        // starting at the same bearing.
        event.angle = level.getRandom().nextFloat() * (float) (2 * Math.PI);
        EVENTS.put(colony.id, event);

        // lastHordeTick starts the two-day cooldown in due; hordeTier is what status shows as the
        // last tier.
        colony.lastHordeTick = now;
        colony.hordeTier = tier.number();
        // Запись активного Мора в колонии — для возобновления после перезапуска.
        colony.hordeActiveTier = tier.number();
        colony.hordeActiveWave = 0;
        colony.hordeActiveStarted = now;
        // Removing the date makes the next due check draw a fresh one from the new lastHordeTick.
        NEXT.remove(colony.id);
        colony.stat("hordes", 1);

        // The bar starts empty and with no viewers; updateBar later sets progress to
        // alive/waveSize and adds nearby players.
        event.bar = new ServerBossEvent(UUID.randomUUID(), barTitle(colony, event),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        event.bar.setProgress(0f);

        // Предупреждение — всем игрокам.
        ColonyManager.announceAll(level.getServer(), Component.translatable(
                "elnofen.horde.warning", colony.displayName(),
                Component.translatable(tier.translationKey())), 1);
        level.playSound(null, colony.altarPos, SoundEvents.RAID_HORN.value(),
                SoundSource.NEUTRAL, 24f, 0.7f);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.HORDE);
        ColonyManager.get().taunt(level, colony, "horde");
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} — Мор ступени {} ({} волн по {})",
                colony, tier.number(), tier.waves, tier.size);
        ColonyEvents.post(new ColonyEvents.HordeStarted(colony, tier.number(), tier.waves));
        return null;
    }

    /** Погасить Мор колонии и убрать его мобов. */
    public static void stop(int colonyId, String reason, boolean victory) {
        // Removal comes first, so a second stop for the same colony returns here and cleanup runs
        // once.
        Event event = EVENTS.remove(colonyId);
        if (event == null) {
            return;
        }
        // With no server the mobs stay in the world and no reward, record clearing or HordeEnded
        // happens; only the registry entry and the bar are cleared.
        ServerLevel level = overworld();
        if (level != null) {
            despawnAll(level, event);
        }
        if (event.bar != null) {
            event.bar.removeAllPlayers();
            event.bar.setVisible(false);
            event.bar = null;
        }
        ColonyState colony = level == null ? null
                : ColonyManager.colony(level, colonyId);
        if (colony != null) {
            // A defeat counts as hordes_lost only if the colony was destroyed; ending at dawn or
            // on timeout without victory leaves the stat unchanged.
            if (victory) {
                reward(level, colony, event);
            } else if (colony.destroyed) {
                colony.stat("hordes_lost", 1);
            }
            // The resume record is always dropped here, so neither the periodic resume check nor a
            // loading mob can restart this event.
            clearRecord(colony);
            ColonyManager.markDirty(level);
            ColonyEvents.post(new ColonyEvents.HordeEnded(colony, event.tier.number(),
                    victory, reason));
        }
        LOGGER.info("elnofen: Мор #{} завершён: {} (убито {} из {})", colonyId, reason,
                event.killed, event.spawned);
    }

    private static ServerLevel overworld() {
        // Null when no server is running.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    // ---------------------------------------------------------------- волны

    private static void tickEvent(ServerLevel level, Event event, long now) {
        // Checks run in order: colony gone, peaceful difficulty, option off, colony asleep, dawn,
        // timeout; the first one that applies ends this tick's work.
        ColonyState colony = ColonyManager.colony(level, event.colonyId);
        if (colony == null || colony.destroyed) {
            stop(event.colonyId, "колонии больше нет", false);
            return;
        }
        if (level.getDifficulty() == Difficulty.PEACEFUL) {
            stop(event.colonyId, "мирная сложность", false);
            return;
        }
        if (!Balance.hordeEnabled()) {
            stop(event.colonyId, "событие выключено настройкой", false);
            return;
        }
        // Уснувшая колония решает Мор абстрактно.
        if (colony.asleep) {
            resolveOnSleep(colony, event);
            return;
        }
        // Dawn ends every phase except WARNING; it counts as victory once all waves have come out,
        // even with mobs still alive. Example: 3 waves, dawn at wave 3 is a win, at wave 2 a
        // defeat.
        if (event.phase != Phase.WARNING && level.isBrightOutside()) {
            end(level, colony, event, "рассвет", event.wave >= event.tier.waves);
            return;
        }
        // Предохранитель от бесконечного события: полсуток.
        if (now - event.startedTick > 12000) {
            end(level, colony, event, "время события вышло",
                    event.wave >= event.tier.waves && event.alive() == 0);
            return;
        }
        // Cleanup and bar refresh run once per second (20 ticks).
        if (now % 20 == 0) {
            sweep(level, colony, event, now);
            updateBar(level, colony, event);
        }
        // Точка прорыва — раз в 2 сек.
        if (now - event.breachTick >= 40) {
            recomputeBreach(level, colony, event, now);
        }
        switch (event.phase) {
            case WARNING -> {
                // The warning lasts 1200 ticks (one minute) and also waits out spawnRetry after a
                // failed wave.
                if (now - event.phaseSince >= 1200L
                        && now >= event.spawnRetry) {
                    nextWave(level, colony, event, now);
                }
            }
            case WAVE -> {
                // Example: waveSize 12 makes the wave thin at 4 or fewer alive; ready is also
                // reached after 1200 ticks regardless of kills.
                boolean thin = event.alive() * 3 <= event.waveSize; // добили ⅔
                boolean ready = thin || now - event.phaseSince >= 1200L;
                if (ready && now >= event.spawnRetry) {
                    // After the last wave the same readiness test moves to AFTERMATH instead of
                    // spawning more.
                    if (event.wave >= event.tier.waves) {
                        event.phase = Phase.AFTERMATH;
                        event.phaseSince = now;
                    } else {
                        nextWave(level, colony, event, now);
                    }
                }
                // Re-raises the colony alarm every 100 ticks while waves run.
                if (now % 100 == 0) {
                    ColonyManager.get().raiseAlarm(level, colony,
                            ColonyEvents.AlarmSource.HORDE);
                }
            }
            case AFTERMATH -> {
                // Victory needs 40 ticks with no mob alive; dawn or the half-day cap can still end
                // it sooner.
                if (event.alive() == 0) {
                    if (now - event.phaseSince >= 40L) {
                        end(level, colony, event, "все мертвецы упокоены", true);
                    }
                } else {
                    event.phaseSince = now; // отсчёт идёт только после гибели последнего
                    if (now % 100 == 0) {
                        ColonyManager.get().raiseAlarm(level, colony,
                                ColonyEvents.AlarmSource.HORDE);
                    }
                }
            }
        }
    }

    private static void end(ServerLevel level, ColonyState colony, Event event,
                            String reason, boolean victory) {
        // The number passed to announceAll is 3 for a won event and 1 for a lost one; stop then
        // handles cleanup and the reward.
        MutableComponent line = victory
                ? Component.translatable("elnofen.horde.won", colony.displayName(),
                        event.tier.number(), event.killed)
                : Component.translatable("elnofen.horde.over", colony.displayName());
        ColonyManager.announceAll(level.getServer(), line, victory ? 3 : 1);
        stop(event.colonyId, reason, victory);
    }

    /** Раз в секунду: убрать пропавших, замороженных и застрявших вдали мобов. */
    private static void sweep(ServerLevel level, ColonyState colony, Event event, long now) {
        // 112 blocks, compared squared against distSqr.
        double limitSq = 112.0 * 112.0;
        // Walks backwards so remove(i) does not skip the next element.
        for (int i = event.mobs.size() - 1; i >= 0; i--) {
            UUID uuid = event.mobs.get(i);
            // A UUID with no loaded Mob, or a dead one, is dropped from all three collections.
            if (!(level.getEntity(uuid) instanceof Mob mob) || !mob.isAlive()) {
                event.mobs.remove(i);
                event.farSince.remove(uuid);
                event.diggers.remove(uuid);
                continue;
            }
            BlockPos pos = mob.blockPosition();
            // Моб вне тикающего чанка заморожен — убираем его.
            if (!level.isPositionEntityTicking(pos)) {
                mob.discard();
                event.mobs.remove(i);
                event.farSince.remove(uuid);
                event.diggers.remove(uuid);
                continue;
            }
            // Дальность считается от цели моба: база врага или алтарь.
            BlockPos goal = mob.getPersistentData().getIntOr("vw_horde_base", 0) == 1
                    ? colony.enemyBase(null) : null;
            BlockPos home = goal != null ? goal : colony.altarPos;
            // computeIfAbsent keeps the first tick the mob was seen far away; after 600 ticks (30
            // seconds) outside the radius it is discarded. Example: far since 1000, discarded at
            // the first sweep at or after 1600.
            if (pos.distSqr(home) > limitSq) {
                long since = event.farSince.computeIfAbsent(uuid, id -> now);
                if (now - since >= 600L) {
                    mob.discard();
                    event.mobs.remove(i);
                    event.farSince.remove(uuid);
                    event.diggers.remove(uuid);
                }
            } else {
                // Coming back in range resets the far timer.
                event.farSince.remove(uuid);
            }
        }
        if (!event.diggers.isEmpty()) {
            // Drops tokens of mobs no longer tracked, including ones removed elsewhere; the
            // HashSet copy makes the per-element lookup cheap.
            event.diggers.retainAll(new HashSet<>(event.mobs));
        }
    }

    /**
     * Mobs not found in the level, such as ones in unloaded chunks, are only dropped from
     * tracking; if they load later, onHordeMobJoin adopts or discards them.
     */
    private static void despawnAll(ServerLevel level, Event event) {
        for (UUID uuid : event.mobs) {
            if (level.getEntity(uuid) instanceof Mob mob) {
                mob.discard();
            }
        }
        event.mobs.clear();
        event.diggers.clear();
        event.farSince.clear();
    }

    /**
     * Точка прорыва: ближайший к алтарю живой моб Мора (не из базового отряда),
     * если он не дальше 64 блоков.
     */
    private static void recomputeBreach(ServerLevel level, ColonyState colony, Event event,
                                        long now) {
        // The timestamp is set first, so the next recompute waits 40 ticks even when no mob
        // qualifies.
        event.breachTick = now;
        BlockPos best = null;
        double bestSq = Double.MAX_VALUE;
        for (UUID uuid : event.mobs) {
            if (!(level.getEntity(uuid) instanceof Mob mob) || !mob.isAlive()) {
                continue;
            }
            // Base-squad mobs march elsewhere and never mark a breach at home.
            if (mob.getPersistentData().getIntOr("vw_horde_base", 0) == 1) {
                continue;
            }
            // Squared distance compared against squared limits; no square root is needed.
            double sq = mob.blockPosition().distSqr(colony.altarPos);
            if (sq < bestSq) {
                bestSq = sq;
                best = mob.blockPosition();
            }
        }
        // Example: the nearest mob 50 blocks from the altar becomes the breach; if the nearest is
        // 70 blocks away, breach becomes null.
        event.breach = best != null && bestSq <= 64.0 * 64.0 ? best : null;
    }

    // ---------------------------------------------------------------- вывод

    private static Component barTitle(ColonyState colony, Event event) {
        // max(1, wave) makes the warning phase read as wave 1 of N.
        return Component.translatable("elnofen.horde.bossbar", colony.displayName(),
                Math.max(1, event.wave), event.tier.waves,
                Component.translatable(event.tier.translationKey()));
    }

    private static void updateBar(ServerLevel level, ColonyState colony, Event event) {
        if (event.bar == null) {
            return;
        }
        event.bar.setName(barTitle(colony, event));
        // Example: waveSize 12 with 6 alive shows half a bar; waveSize 0, as during warning, shows
        // an empty bar.
        event.bar.setProgress(event.waveSize <= 0 ? 0f : Mth.clamp(
                (float) event.alive() / event.waveSize, 0f, 1f));
        // Viewers are players within 128 blocks of the altar, compared squared.
        double r2 = 128.0 * 128.0;
        // Iterates a copy because removePlayer changes the bar's player set.
        for (ServerPlayer player : new ArrayList<>(event.bar.getPlayers())) {
            if (player.hasDisconnected() || player.isRemoved()
                    || player.level() != level || player.blockPosition()
                            .distSqr(colony.altarPos) > r2) {
                event.bar.removePlayer(player);
            }
        }
        // Every second all nearby non-spectators are offered to the bar, so players who walk in
        // start seeing it.
        for (ServerPlayer player : level.players()) {
            if (!player.isSpectator() && player.blockPosition().distSqr(colony.altarPos) <= r2) {
                event.bar.addPlayer(player);
            }
        }
    }

    private static void nextWave(ServerLevel level, ColonyState colony, Event event, long now) {
        // The phase and its start tick are saved so a wave that spawns nothing can be fully rolled
        // back.
        Phase before = event.phase;
        long beforeSince = event.phaseSince;
        event.wave = event.wave + 1;
        event.phase = Phase.WAVE;
        event.phaseSince = now;

        // Only the room left under the tier cap is filled. Example: cap 30, 25 alive and size 10
        // give 5 mobs.
        int free = Math.max(0, event.tier.cap() - event.alive());
        int count = Math.min(event.tier.size, free);
        int spawned = spawnGroup(level, colony, event, colony.altarPos, count, false, now);

        // В первую и последнюю волну — отряд на базу врага, если у алтаря нет игроков.
        BlockPos baseTarget = colony.enemyBase(null);
        if (event.tier.raidsPlayerBase() && baseTarget != null
                && (event.wave == 1 || event.wave == event.tier.waves)
                && ColonyManager.nearestPlayer(level, colony.altarPos, 128.0) == null) {
            // Room is measured again after the main group, so both groups together stay within the
            // cap.
            int allowed = Math.max(0, event.tier.cap() - event.alive());
            spawned += spawnGroup(level, colony, event, baseTarget,
                    Math.min(event.tier.baseSquad(), allowed), true, now);
        }

        // Counts mobs from both groups; only when neither produced any is the wave undone.
        if (spawned == 0) {
            // Не вышло ничего — откатить волну и повторить позже.
            event.wave = event.wave - 1;
            event.phase = before;
            event.phaseSince = beforeSince;
            event.spawnRetry = now + 100L;
            LOGGER.info("elnofen: {} — волна Мора не вышла (нет площадки или бюджета), повтор через {} т",
                    colony, 100L);
            return;
        }

        // waveSize counts every living mob, including leftovers from earlier waves, with a minimum
        // of 1 so the bar and the thinning test never divide by zero.
        event.waveSize = Math.max(1, event.alive());
        // Saved so a restart resumes at this wave number.
        colony.hordeActiveWave = event.wave;
        ColonyManager.markDirty(level);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.HORDE);
        ColonyManager.announceNear(level, colony.altarPos, Component.translatable(
                "elnofen.horde.wave", colony.displayName(), event.wave, event.tier.waves,
                spawned), 2);
        level.playSound(null, colony.altarPos, SoundEvents.RAID_HORN.value(),
                SoundSource.NEUTRAL, 32f, 0.6f);
        LOGGER.info("elnofen: {} — волна Мора {}/{}: вышло {} (живых {})",
                colony, event.wave, event.tier.waves, spawned, event.alive());
        ColonyEvents.post(new ColonyEvents.HordeWave(colony, event.wave, event.tier.waves,
                spawned));
    }

    /** Точка для спавна на кольце вокруг центра; null, если не нашлась. */
    private static BlockPos findSpawn(ServerLevel level, BlockPos center, Event event,
                                      int minRadius, int maxRadius) {
        // Each search first charges TickBudget; when it refuses, no spot is searched and
        // spawnGroup stops for this wave.
        if (!TickBudget.take(60)) {
            return null; // бюджет тика исчерпан
        }
        RandomSource random = level.getRandom();
        // Sixteen steps of π/8 make one full turn, and event.angle keeps its value between calls,
        // so each search continues around the ring from where the last one stopped.
        final float SPIRAL = 0.3926991f;           // примерно 22.5°
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int i = 0; i < 16; i++) {
            event.angle += SPIRAL;
            // Radius is uniform over minRadius..maxRadius inclusive.
            int radius = minRadius + random.nextInt(maxRadius - minRadius + 1);
            int x = center.getX() + net.minecraft.util.Mth.floor(
                    net.minecraft.util.Mth.cos(event.angle) * radius);
            int z = center.getZ() + net.minecraft.util.Mth.floor(
                    net.minecraft.util.Mth.sin(event.angle) * radius);
            // Requires loaded chunks over a 17×17 area around the point.
            if (!level.hasChunksAt(x - 8, z - 8, x + 8, z + 8)) {
                continue;
            }
            // WORLD_SURFACE gives the first position above the highest non-air block, so the mob
            // stands on top of whatever is there.
            int surface = level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z);
            if (Math.abs(surface - center.getY()) > 48) {
                continue; // слишком большой перепад высот
            }
            pos.set(x, surface, z);
            if (!level.isPositionEntityTicking(pos)) {
                continue;
            }
            // The mutable position is reused each step, so a copy is returned.
            if (ColonyManager.standable(level, pos)) {
                return pos.immutable();
            }
        }
        return null;
    }

    /**
     * Выставить count мобов пачками до 4 на кольце вокруг center; у алтаря кольцо
     * начинается за стеной колонии.
     */
    private static int spawnGroup(ServerLevel level, ColonyState colony,
                                  Event event, BlockPos center, int count,
                                  boolean originBase, long now) {
        // Zero or negative counts, as when the cap is full, spawn nothing.
        if (count <= 0) {
            return 0;
        }
        // Altar rings start 8 blocks beyond the wall radius but never under 26; base squads use
        // 26. The ring is 12 blocks wide. Example: wall radius 30 gives 38–50.
        int minRadius = 26;
        if (!originBase) {
            minRadius = Math.max(26, TownPlanner.wallRadius(colony) + 8);
        }
        int maxRadius = minRadius + 12;
        int spawned = 0;
        BlockPos pack = null;
        int packed = 0;
        // Mobs come in packs: one ring point serves up to four mobs, each placed within 3 blocks
        // of it.
        for (int i = 0; i < count; i++) {
            if (pack == null || packed >= 4) {
                pack = findSpawn(level, center, event, minRadius, maxRadius);
                packed = 0;
                // With no ring point found, the wave stops short and reports how many came out.
                if (pack == null) {
                    return spawned;
                }
            }
            BlockPos pos = ColonyManager.freeSpotNear(level, pack, 3);
            // With no free spot the pack is abandoned, but this mob's iteration is used up, so
            // fewer than count may spawn.
            if (pos == null) {
                pack = null;
                continue;
            }
            // The pack slot is used before spawnOne runs, so a failed spawn still takes one of the
            // four places.
            packed++;
            int role = pickRole(event, originBase);
            if (spawnOne(level, colony, event, pos, role, originBase)) {
                spawned++;
            }
        }
        return spawned;
    }

    /** Роль следующего моба: 0 — рядовой, 1 — мясник, 2 — вожак. */
    private static int pickRole(Event event, boolean originBase) {
        // Base squads are always rank-and-file.
        if (originBase) {
            return 0;
        }
        // The butcher allowance grows with the wave and is compared with butchers already issued.
        // Example: 3 butchers over 4 waves allow 0, 1, 2, 3 by waves 1–4.
        int butchers = event.tier.butchers * event.wave / Math.max(1, event.tier.waves);
        int taken = 0;
        boolean leaderTaken = event.leaderDead;
        for (int role : event.rolesOut) {
            if (role == 1) {
                taken++;
            } else if (role == 2) {
                leaderTaken = true;
            }
        }
        // The leader appears only in the last wave and only once, since an issued or dead leader
        // counts as taken.
        if (event.tier.leader && !leaderTaken && event.wave >= event.tier.waves) {
            return 2;
        }
        return taken < butchers ? 1 : 0;
    }

    /** Тип моба: рядовые при смешанном Море — по ступени, остальные — зомби. */
    private static EntityType<? extends Mob> pickType(RandomSource random, HordeTier tier,
                                                      int role) {
        // Butchers and leaders are always zombies, as are all mobs when mixed hordes are off;
        // equip only arms zombies.
        if (role != 0 || !Config.hordeMixedMobs) {
            return EntityTypes.ZOMBIE;
        }
        // roll is 0–99, so each threshold gap is a percentage. Tier 1 and below: all zombies. Tier
        // 2: 75% zombie, 25% skeleton.
        int roll = random.nextInt(100);
        int number = tier.number();
        if (number <= 1) {
            return EntityTypes.ZOMBIE;
        }
        if (number == 2) {
            return roll < 75 ? EntityTypes.ZOMBIE : EntityTypes.SKELETON;
        }
        // Tier 3: 55% zombie, 20% skeleton, 15% spider, 10% husk.
        if (number == 3) {
            if (roll < 55) {
                return EntityTypes.ZOMBIE;
            }
            if (roll < 75) {
                return EntityTypes.SKELETON;
            }
            return roll < 90 ? EntityTypes.SPIDER : EntityTypes.HUSK;
        }
        // Tier 4: 45% zombie, 20% skeleton, 10% spider, 15% pillager, 10% creeper.
        if (number == 4) {
            if (roll < 45) {
                return EntityTypes.ZOMBIE;
            }
            if (roll < 65) {
                return EntityTypes.SKELETON;
            }
            if (roll < 75) {
                return EntityTypes.SPIDER;
            }
            return roll < 90 ? EntityTypes.PILLAGER : EntityTypes.CREEPER;
        }
        // Tier 5: 35% zombie, 15% skeleton, 10% spider, 15% pillager, 10% vindicator, 10% creeper,
        // 5% witch.
        if (number == 5) {
            if (roll < 35) {
                return EntityTypes.ZOMBIE;
            }
            if (roll < 50) {
                return EntityTypes.SKELETON;
            }
            if (roll < 60) {
                return EntityTypes.SPIDER;
            }
            if (roll < 75) {
                return EntityTypes.PILLAGER;
            }
            if (roll < 85) {
                return EntityTypes.VINDICATOR;
            }
            return roll < 95 ? EntityTypes.CREEPER : EntityTypes.WITCH;
        }
        // Ступень 6 и выше: смесь пуще, но зомби всё ещё больше всех.
        if (roll < 30) {
            // Tier 6 and above: 30% zombie, 15% skeleton, 10% spider, 15% pillager, 10%
            // vindicator, 10% creeper, 5% witch, 5% ravager.
            return EntityTypes.ZOMBIE;
        }
        if (roll < 45) {
            return EntityTypes.SKELETON;
        }
        if (roll < 55) {
            return EntityTypes.SPIDER;
        }
        if (roll < 70) {
            return EntityTypes.PILLAGER;
        }
        if (roll < 80) {
            return EntityTypes.VINDICATOR;
        }
        if (roll < 90) {
            return EntityTypes.CREEPER;
        }
        return roll < 95 ? EntityTypes.WITCH : EntityTypes.RAVAGER;
    }

    /**
     * Что моб умеет ломать: крипер, паук и ведьма — ничего (null), скелет и
     * разбойник — не больше дверей, остальные — по ступени.
     */
    public static HordeTier.Break breakLevel(Mob mob, HordeTier.Break tierBreak) {
        // Null means the mob gets no HordeBreakGoal at all.
        if (mob instanceof Creeper || mob instanceof Spider || mob instanceof Witch) {
            return null;
        }
        if (mob instanceof AbstractSkeleton || mob instanceof Pillager) {
            // Relies on Break.atLeast ordering: a tier level at or above DOORS is capped to DOORS,
            // a lower one is kept.
            return tierBreak.atLeast(HordeTier.Break.DOORS)
                    ? HordeTier.Break.DOORS : tierBreak;
        }
        return tierBreak;
    }

    /** Цели моба Мора: прыжок, ломка (если умеет) и марш к цели. */
    private static void addGoals(Mob mob) {
        // Lower numbers take priority in the goal selector: leaping before breaking before
        // marching.
        mob.goalSelector.addGoal(1, new HordeLeapGoal(mob));
        // Reads the tier from persistent data, so spawnOne must write its tags before calling
        // this; adopt relies on the saved tags.
        if (breakLevel(mob, tierOf(mob).breaking) != null) {
            mob.goalSelector.addGoal(2, new HordeBreakGoal(mob));
        }
        mob.goalSelector.addGoal(5, new HordeMarchGoal(mob));
    }

    private static boolean spawnOne(ServerLevel level, ColonyState colony,
                                    Event event, BlockPos pos, int role,
                                    boolean originBase) {
        RandomSource random = level.getRandom();
        EntityType<? extends Mob> type = pickType(random, event.tier, role);
        // create can return null, in which case nothing is tracked and the spawn counts as failed.
        Mob mob = type.create(level, EntitySpawnReason.EVENT);
        if (mob == null) {
            return false;
        }
        // Centred on the block with a random facing.
        mob.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                random.nextFloat() * 360f, 0f);
        // Zombies skip finalizeSpawn, so its usual spawn setup is not run for them; every other
        // type gets it with the EVENT reason.
        if (mob instanceof Zombie zombie) {
            // двери ломает HordeBreakGoal, а не ванильная цель
            zombie.setCanBreakDoors(false);
        } else {
            mob.finalizeSpawn(level, level.getCurrentDifficultyAt(pos),
                    EntitySpawnReason.EVENT, null);
        }
        // Persistence keeps these mobs from despawning naturally; only sweep, despawnAll or death
        // remove them.
        mob.setPersistenceRequired();
        mob.addTag("elnofen_horde");
        // These tags are what colonyOf, tierOf, marchTarget, sweep, recomputeBreach,
        // onHordeMobDeath and adopt read back.
        CompoundTag data = mob.getPersistentData();
        data.putInt("vw_horde_colony", colony.id);
        data.putInt("vw_horde_tier", event.tier.number());
        data.putInt("vw_horde_role", role);
        data.putInt("vw_horde_base", originBase ? 1 : 0);

        // Attributes come before equip and goals, and all after the tags, because addGoals reads
        // the tier tag.
        applyAttributes(mob, event.tier, role);
        equip(level, mob, event, role);
        addGoals(mob);

        // The UUID is tracked before addFreshEntity, so tracked() already returns true for the mob
        // while it is being added.
        event.mobs.add(mob.getUUID());
        if (!level.addFreshEntity(mob)) {
            // A rejected add is untracked again and not counted.
            event.mobs.remove(mob.getUUID());
            return false;
        }
        // Roles and the spawn count are recorded only for mobs that actually entered the world.
        event.rolesOut.add(role);
        event.spawned++;
        return true;
    }

    // ---------------------------------------------------------------- возобновление после перезапуска

    /** Числится ли моб уже в каком-нибудь Море. */
    public static boolean tracked(UUID uuid) {
        // Linear scan over every tracked UUID of every event.
        for (Event event : EVENTS.values()) {
            if (event.mobs.contains(uuid)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Моб Мора загрузился в мир: если его Мор можно возобновить и есть место —
     * принять в событие, иначе убрать.
     */
    public static void onHordeMobJoin(ServerLevel level, Mob mob) {
        // Mobs spawned by this class are already tracked, so only mobs reloaded from saved chunks
        // go further.
        if (!isHordeMob(mob) || tracked(mob.getUUID())) {
            return;
        }
        int colonyId = colonyOf(mob);
        // Colony id 0 (missing tag) never maps to a colony, so such mobs are discarded.
        ColonyState colony = colonyId > 0 ? ColonyManager.colony(level, colonyId) : null;
        // resume may create the event here; by day it returns false with the record kept, and the
        // mob is discarded.
        if (colony != null && colony.hordeActiveTier > 0
                && resume(level, colony, level.getGameTime())) {
            Event event = EVENTS.get(colony.id);
            // A mob loaded after the cap is reached is discarded rather than adopted.
            if (event != null && event.alive() < event.tier.cap()) {
                adopt(mob, event);
                return;
            }
        }
        // Every horde mob with no resumable event, or with no room left, is removed from the
        // world.
        mob.discard();
    }

    /** Принять загрузившегося моба в возобновлённое событие. */
    private static void adopt(Mob mob, Event event) {
        // Goals added in spawnOne are added again for the loaded mob.
        addGoals(mob);
        event.mobs.add(mob.getUUID());
        event.rolesOut.add(mob.getPersistentData().getIntOr("vw_horde_role", 0));
        event.spawned++;
        // Raising waveSize keeps bar progress within 1 and makes the thinning test include adopted
        // mobs.
        event.waveSize = Math.max(event.waveSize, event.alive());
    }

    /** Снять запись активного Мора с колонии, не трогая кулдаун. */
    private static void clearRecord(ColonyState colony) {
        // Tier 0 is what the resume checks treat as no record; lastHordeTick and hordeTier stay as
        // they are.
        colony.hordeActiveTier = 0;
        colony.hordeActiveWave = 0;
        colony.hordeActiveStarted = -1L;
    }

    /**
     * Возобновить Мор по записи в колонии. Возвращает true, если Мор идёт;
     * если возобновлять нельзя — запись очищается (днём — только ждёт ночи).
     */
    public static boolean resume(ServerLevel level, ColonyState colony, long now) {
        // No record means nothing to resume.
        if (colony == null || colony.hordeActiveTier <= 0) {
            return false;
        }
        if (EVENTS.containsKey(colony.id)) {
            return true; // уже идёт
        }
        // A record is dropped when the colony is gone or asleep, another event runs, the option is
        // off, the difficulty is peaceful, or it started more than 36000 ticks ago. Example:
        // started 100000, now 140000 → 40000 > 36000 → cleared. max(0, …) makes a -1 start count
        // as tick 0.
        if (colony.destroyed || colony.asleep || !EVENTS.isEmpty()
                || !Balance.hordeEnabled()
                || level.getDifficulty() == Difficulty.PEACEFUL
                || now - Math.max(0, colony.hordeActiveStarted) > 36000L) {
            clearRecord(colony);
            ColonyManager.markDirty(level);
            return false;
        }
        // By day the record is kept and the 41-tick check tries again.
        if (!level.isDarkOutside()) {
            return false;
        }
        HordeTier tier = HordeTier.byNumber(colony.hordeActiveTier);
        Event event = new Event(colony.id, tier, now);
        event.angle = level.getRandom().nextFloat() * (float) (2 * Math.PI);
        // The saved wave is clamped to 0..waves.
        event.wave = Math.max(0, Math.min(colony.hordeActiveWave, tier.waves));
        // A resumed wave starts with waveSize 0, so if no mob is adopted the thin test (0 ≤ 0)
        // passes and the next wave, or AFTERMATH after the last, follows once spawnRetry expires.
        // Wave 0 resumes the full 1200-tick warning.
        event.phase = event.wave > 0 ? Phase.WAVE : Phase.WARNING;
        event.phaseSince = now;
        // Пауза перед следующей волной — загрузившиеся мобы успеют вернуться в событие.
        event.spawnRetry = now + 200;
        EVENTS.put(colony.id, event);
        NEXT.remove(colony.id);

        event.bar = new ServerBossEvent(UUID.randomUUID(), barTitle(colony, event),
                BossEvent.BossBarColor.RED, BossEvent.BossBarOverlay.NOTCHED_10);
        event.bar.setProgress(0f);

        ColonyManager.announceAll(level.getServer(), Component.translatable(
                "elnofen.horde.resumed", colony.displayName(),
                Component.translatable(tier.translationKey())), 1);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.HORDE);
        LOGGER.info("elnofen: {} — Мор ступени {} продолжен после перезапуска (волна {}/{})",
                colony, tier.number(), event.wave, tier.waves);
        return true;
    }

    // ---------------------------------------------------------------- характеристики

    /** Множитель здоровья по породе моба. */
    private static float kindHealth(Mob mob) {
        // Health multipliers for rank-and-file: ravager ×3, vindicator ×1.2, skeletons and spiders
        // ×0.8, creepers and pillagers ×0.9, everything else ×1.
        if (mob instanceof Ravager) {
            return 3.0f;
        }
        if (mob instanceof Vindicator) {
            return 1.2f;
        }
        if (mob instanceof AbstractSkeleton || mob instanceof Spider) {
            return 0.8f;
        }
        return mob instanceof Creeper || mob instanceof Pillager ? 0.9f : 1.0f;
    }

    /**
     * Damage multipliers for rank-and-file: ravager ×2.5, vindicator ×1.3, everything else ×1.
     */
    private static float kindDamage(Mob mob) {
        if (mob instanceof Ravager) {
            return 2.5f;
        }
        if (mob instanceof Vindicator) {
            return 1.3f;
        }
        return 1.0f;
    }

    /**
     * Health and damage are scaled by Balance.difficulty after the role or tier values. Example:
     * tier.health 20 on a skeleton gives 16 × difficulty; a leader gets 60 × difficulty. Speed is
     * 0.23 + 0.006 per tier above 1, so tier 5 gives 0.254.
     */
    private static void applyAttributes(Mob mob, HordeTier tier, int role) {
        // мясник и вожак — с фиксированными статами, рядовые — по ступени и породе
        float hp;
        switch (role) {
            case 2 -> hp = 60f;
            case 1 -> hp = 40f;
            default -> hp = tier.health * kindHealth(mob);
        }
        float atk;
        switch (role) {
            case 2 -> atk = 6f;
            case 1 -> atk = 6f;
            default -> atk = tier.damage * kindDamage(mob);
        }
        set(mob, Attributes.MAX_HEALTH, hp * Balance.difficulty());
        set(mob, Attributes.ATTACK_DAMAGE, atk * Balance.difficulty());
        set(mob, Attributes.FOLLOW_RANGE, 48.0);
        set(mob, Attributes.MOVEMENT_SPEED, 0.23 + 0.006 * (tier.number() - 1));
        set(mob, Attributes.JUMP_STRENGTH, tier.jump);
        // без урона от падения до 32 блоков
        set(mob, Attributes.FALL_DAMAGE_MULTIPLIER, 0.0);
        set(mob, Attributes.SAFE_FALL_DISTANCE, 32.0);
        // Raising the base max health does not raise current health, so the mob is healed to the
        // new maximum.
        mob.setHealth(mob.getMaxHealth());
    }

    /**
     * Attributes the mob type does not have are skipped.
     */
    private static void set(Mob mob, Holder<Attribute> attribute, double value) {
        AttributeInstance instance = mob.getAttribute(attribute);
        if (instance != null) {
            instance.setBaseValue(value);
        }
    }

    /**
     * Leaders get an iron helmet, chestplate and sword, butchers an iron helmet and axe, and the
     * first tier.armored rank-and-file zombies of the whole event get leather helmet and
     * chestplate.
     */
    private static void equip(ServerLevel level, Mob mob, Event event, int role) {
        if (!(mob instanceof Zombie)) {
            return; // снаряжение выдаётся только зомби
        }
        if (role == 2) {
            armor(mob, EquipmentSlot.HEAD, Items.IRON_HELMET);
            armor(mob, EquipmentSlot.CHEST, Items.IRON_CHESTPLATE);
            armor(mob, EquipmentSlot.MAINHAND, Items.IRON_SWORD);
        } else if (role == 1) {
            armor(mob, EquipmentSlot.HEAD, Items.IRON_HELMET);
            armor(mob, EquipmentSlot.MAINHAND, Items.IRON_AXE);
        } else if (event.armoredOut < event.tier.armored) {
            event.armoredOut++;
            armor(mob, EquipmentSlot.HEAD, Items.LEATHER_HELMET);
            armor(mob, EquipmentSlot.CHEST, Items.LEATHER_CHESTPLATE);
        }
    }

    private static void armor(Mob mob, EquipmentSlot slot, Item item) {
        mob.setItemSlot(slot, new ItemStack(item));
        // Drop chance 0 for every slot this class fills.
        mob.setDropChance(slot, 0f); // снаряжение Мора не выпадает
    }

    // ---------------------------------------------------------------- смерть

    public static void onHordeMobDeath(ServerLevel level, Mob mob, DamageSource source) {
        // Deaths of mobs whose colony has no running event are ignored.
        int colonyId = colonyOf(mob);
        Event event = EVENTS.get(colonyId);
        if (event == null) {
            return;
        }
        UUID uuid = mob.getUUID();
        event.mobs.remove(uuid);
        event.diggers.remove(uuid);
        event.farSince.remove(uuid);
        // killed rises for any death reported here, whatever killed the mob.
        event.killed++;

        // Игроку засчитываются убийства в 96 блоках от алтаря и любые — базового отряда.
        ColonyState colony = ColonyManager.colony(level, colonyId);
        Entity killer = source.getEntity();
        // Home kills count within 96 blocks of the altar; base-squad kills count anywhere. A
        // missing colony makes homeKill false.
        boolean homeKill = colony != null
                && mob.blockPosition().distSqr(colony.altarPos) <= 96.0 * 96.0;
        boolean baseKill = mob.getPersistentData()
                .getIntOr("vw_horde_base", 0) == 1;
        // Players get credit toward reward; WarVillager killers get 2 XP wherever the kill
        // happened.
        if (killer instanceof ServerPlayer player && (homeKill || baseKill)) {
            event.playerKills.merge(player.getUUID(), 1, Integer::sum);
        } else if (killer instanceof WarVillager villager) {
            villager.addXp(2);
        }

        // Only the first leader death triggers the slowdown and announcement.
        if (mob.getPersistentData().getIntOr("vw_horde_role", 0)
                == 2 && !event.leaderDead) {
            event.leaderDead = true;
            onLeaderDown(level, colony, event);
        }
    }

    /** Вожак убит: остальные мобы Мора замедляются, колонии — объявление. */
    private static void onLeaderDown(ServerLevel level, ColonyState colony, Event event) {
        // Every loaded tracked mob drops to 75% of its current base speed. Example: 0.254 becomes
        // 0.1905.
        for (UUID uuid : event.mobs) {
            if (level.getEntity(uuid) instanceof Mob mob) {
                var speed = mob.getAttribute(Attributes.MOVEMENT_SPEED);
                if (speed != null) {
                    speed.setBaseValue(speed.getBaseValue() * 0.75);
                }
            }
        }
        if (colony != null) {
            ColonyManager.announceNear(level, colony.altarPos, Component.translatable(
                    "elnofen.horde.leader_down", colony.displayName()), 3);
            ColonyManager.get().taunt(level, colony, "horde");
        }
    }

    /** Награда за отбитый Мор: колонии, игрокам-защитникам и воинам. */
    private static void reward(ServerLevel level, ColonyState colony, Event event) {
        // Example: tier 5 gives 50 science and 25 iron; tiers below 4 give science only.
        int tier = event.tier.number();
        long now = level.getGameTime();

        colony.hordeCount++;
        colony.stat("hordes_won", 1);

        colony.add(Resource.SCIENCE, 10 * tier);
        if (tier >= 4) {
            colony.add(Resource.IRON, 5 * tier);
        }

        // Only players currently found in this level are rewarded: 8 × tier renown, 2 × tier
        // reputation, and a toast showing their kill count.
        event.playerKills.forEach((id, kills) -> {
            if (!(level.getEntity(id) instanceof ServerPlayer player)) {
                return;
            }
            PlayerProgress.award(player, RenownSource.HORDE, 8 * tier, colony);
            ColonyManager.get().changeReputation(level, colony, player.getUUID(), 2 * tier);
            Network.toast(player, Network.TOAST_FRIEND, "elnofen.toast.horde_won.title",
                    "elnofen.toast.horde_won.text", colony.displayName(), kills);
        });
        // Each living warrior gets 3 + tier XP, 2 more if it holds a guard post, plus a party mood
        // for 60.
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            if (villager.getJob().isWarParty()) {
                villager.addXp(3 + tier + (GuardPosts.postOf(colony, villager) != null ? 2 : 0));
                villager.setMood(Mood.PARTY, 60);
            }
        }
        // постройки перепроверяются при ближайшей проверке
        for (Building building : colony.buildings) {
            if (building.state == Building.State.DAMAGED
                    || building.state == Building.State.INTACT) {
                building.lastCheckTick = -1;
            }
        }
        ColonyManager.get().taunt(level, colony, "victory");
        // Victory parade lasting 900 ticks.
        Ceremonies.start(level, colony, Ceremonies.Kind.PARADE, now, 900L);
    }

    // ---------------------------------------------------------------- спящие колонии

    /** Мор у спящей колонии: по сроку решается абстрактно, без мобов. */
    public static void tickDormant(ServerLevel level, ColonyState colony, long now) {
        // Same gates as due: founding grace and two-day cooldown; no night or time-left checks
        // apply here.
        if (!Balance.hordeEnabled() || colony.destroyed
                || level.getDifficulty() == Difficulty.PEACEFUL) {
            return;
        }
        if (now - colony.foundedTick < 96000L
                || now - colony.lastHordeTick < 48000L) {
            return;
        }
        // The first passing call only draws a date, exactly as in due.
        Long next = NEXT.get(colony.id);
        if (next == null) {
            RandomSource random = level.getRandom();
            long jitter = random.nextInt(48001) - 24000;
            long base = Math.max(colony.lastHordeTick, colony.foundedTick);
            NEXT.put(colony.id, Math.max(now, base + Balance.hordeInterval() + jitter));
            return;
        }
        if (now < next) {
            return;
        }
        // Uses Epoch.reached rather than the ColonyManager epoch used in tick.
        Epoch epoch = Epoch.reached(colony);
        if (!epoch.atLeast(Epoch.VILLAGE)) {
            return;
        }
        HordeTier tier = HordeTier.forColony(colony, epoch);
        // Start bookkeeping mirrors start, but no Event, mobs or resume record are created.
        colony.lastHordeTick = now;
        colony.hordeTier = tier.number();
        colony.stat("hordes", 1);
        NEXT.remove(colony.id);
        resolveAbstract(level, colony, tier, now, "спящая колония");
    }

    /** Колония уснула посреди Мора: убрать мобов и решить исход абстрактно. */
    private static void resolveOnSleep(ColonyState colony, Event event) {
        // Removes the event directly instead of through stop, so no reward from stop or its
        // HordeEnded; resolveAbstract posts its own HordeEnded.
        ServerLevel level = overworld();
        if (level != null) {
            despawnAll(level, event);
        }
        EVENTS.remove(colony.id);
        clearRecord(colony);
        if (event.bar != null) {
            event.bar.removeAllPlayers();
            event.bar.setVisible(false);
            event.bar = null;
        }
        // Without a level the event vanishes with no outcome recorded.
        if (level != null) {
            resolveAbstract(level, colony, event.tier, level.getGameTime(),
                    "колония уснула");
        }
    }

    /**
     * Абстрактный исход Мора: оборона против порога 2·ступень + ступень².
     * Отбили — награда; нет — гибнут жители и повреждаются до двух построек.
     */
    private static void resolveAbstract(ServerLevel level, ColonyState colony,
                                        HordeTier tier, long now, String cause) {
        int tierNumber = tier.number();
        // Example: tier 3 needs defence 15; defence 12 fails with a loss of min(3, max(1, 3/4 =
        // 0)) = 1 resident. Tier 5 needs 35; defence 10 gives min(5, 25/4 = 6) = 5.
        int threshold = 2 * tierNumber + tierNumber * tierNumber;
        int def = defence(colony);
        boolean held = def >= threshold;
        // Per-colony counters: [0] events, [1] held, [2] residents killed, kept until
        // flushDormantLog.
        int[] log = DORMANT_LOG.computeIfAbsent(colony.id, id -> new int[3]);
        log[0]++;
        // Every abstract event raises threat by 5, capped at 100.
        colony.threat = Math.min(100, colony.threat + 5);
        if (held) {
            colony.hordeCount++;
            colony.stat("hordes_won", 1);
            colony.add(Resource.SCIENCE, 10 * tierNumber);
            Simulation.awardDormantWarXp(colony, 1);
            log[1]++;
        } else {
            colony.stat("hordes_lost", 1);
            int loss = Math.min(tierNumber, Math.max(1, (threshold - def) / 4));
            // The loop stops early once no sleeping resident is left to take.
            for (int i = 0; i < loss && takeOne(colony, now); i++) {
                log[2]++;
            }
            RandomSource random = level.getRandom();
            // Candidates are standing, built, non-altar buildings not awaiting materialisation.
            List<Building> intact = new ArrayList<>();
            for (Building building : colony.buildings) {
                if (building.type != BuildingType.ALTAR
                        && building.state == Building.State.INTACT
                        && !building.materializePending && building.level > 0) {
                    intact.add(building);
                }
            }
            int count = Math.min(2, intact.size());
            for (int i = 0; i < count; i++) {
                // Removing each pick from the list prevents damaging the same building twice.
                Building victim = intact.remove(random.nextInt(intact.size()));
                // Damaged to half integrity with progress reset.
                victim.state = Building.State.DAMAGED;
                victim.integrity = 0.5f;
                victim.progress = 0;
                victim.lastCheckTick = now;
                colony.buildingsLost++;
                ColonyEvents.post(new ColonyEvents.BuildingDamaged(colony, victim));
            }
        }
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} — Мор ступени {} решён абстрактно ({}): оборона {} против {} — {}",
                colony, tierNumber, cause, def, threshold, held ? "отбит" : "прорыв");
        ColonyEvents.post(new ColonyEvents.HordeEnded(colony, tierNumber, held, cause));
    }

    /** Убить одного спящего жителя: первого не-воина, иначе последнего в списке. */
    private static boolean takeOne(ColonyState colony, long now) {
        // Non-warriors die first in list order; warriors die only when no one else is left, taken
        // from the end of the list.
        for (int i = 0; i < colony.dormant.size(); i++) {
            if (!colony.dormant.get(i).job().isWarParty()) {
                MemberSnapshot victim = colony.dormant.remove(i);
                colony.deadCount++;
                colony.stat("deaths", 1);
                Burials.onDormantDeath(colony, victim.name(), victim.job(), "horde", now);
                return true;
            }
        }
        if (!colony.dormant.isEmpty()) {
            MemberSnapshot victim = colony.dormant.remove(colony.dormant.size() - 1);
            colony.deadCount++;
            colony.stat("deaths", 1);
            Burials.onDormantDeath(colony, victim.name(), victim.job(), "horde", now);
            return true;
        }
        return false;
    }

    /** Сводка Моров, прошедших во сне: одно объявление при пробуждении. */
    private static void flushDormantLog(ColonyState colony) {
        // The log is taken out first, so each summary is announced at most once.
        int[] log = DORMANT_LOG.remove(colony.id);
        ServerLevel level = overworld();
        if (log == null || log[0] <= 0 || level == null) {
            return;
        }
        // Announced with 0 when every event was held, 1 otherwise.
        ColonyManager.announceAll(level.getServer(), Component.translatable(
                "elnofen.horde.dormant_summary", colony.displayName(),
                log[0], log[1], log[2]), log[1] >= log[0] ? 0 : 1);
    }

    // ---------------------------------------------------------------- прочее

    /** Абстрактная оборона: воины, башни и казармы, стена и исследования. */
    public static int defence(ColonyState colony) {
        // Example: 4 sleeping warriors, 2 working towers, a wall and GARRISON give 4 + 4 + 3 + 3 =
        // 14.
        int troops = 0;
        for (MemberSnapshot snap : colony.dormant) {
            if (snap.job().isWarParty()) {
                troops++;
            }
        }
        int towers = 0;
        for (Building building : colony.buildings) {
            // Only functional watchtowers, barracks and keeps count, two points each.
            if (building.isFunctional() && (building.type == BuildingType.WATCHTOWER
                    || building.type == BuildingType.BARRACKS
                    || building.type == BuildingType.KEEP)) {
                towers++;
            }
        }
        int defence = troops + 2 * towers + (colony.has(BuildingType.WALL) ? 3 : 0);
        // Militia counts once whether it comes from research or the economy.
        if (colony.has(Research.MILITIA) || Economy.militia(colony)) {
            defence += 2;
        }
        if (colony.has(Research.GARRISON)) {
            defence += 3;
        }
        if (colony.has(Research.FORTIFICATION)) {
            defence += 2;
        }
        if (colony.has(Research.ELITE_GUARD)) {
            defence += 4;
        }
        if (colony.has(Research.DISCIPLINE)) {
            defence += 2;
        }
        return defence;
    }

    /** Строка состояния Мора у колонии. */
    public static String status(ServerLevel level, ColonyState colony) {
        // Two forms: with no event, history and schedule; with one, its live counters.
        Event event = event(colony.id);
        StringBuilder sb = new StringBuilder("elnofen: Мор у ")
                .append(colony.displayName()).append(" — ");
        if (event == null) {
            // NEXT has no date until the first due or tickDormant check after the cooldowns.
            Long next = NEXT.get(colony.id);
            sb.append("не идёт; отбито ")
                    .append(colony.hordeCount)
                    .append(", последний тик ")
                    .append(colony.lastHordeTick).append(" (ступень ")
                    .append(colony.hordeTier)
                    .append("), следующий не раньше ")
                    .append(next == null ? "ещё не назначен" : String.valueOf(next))
                    .append(", сейчас ")
                    .append(level.getGameTime())
                    .append("; следующая ступень будет ")
                    .append(HordeTier.forColony(colony, ColonyManager.get().epoch(level, colony)).number());
        } else {
            sb.append("ступень ").append(event.tier.number())
                    .append(", фаза ").append(event.phase)
                    .append(", волна ").append(event.wave).append('/')
                    .append(event.tier.waves).append(", живых ")
                    .append(event.alive()).append('/').append(event.tier.cap())
                    .append(", вышло ").append(event.spawned)
                    .append(", убито ").append(event.killed)
                    .append(", копателей ")
                    .append(event.diggers.size()).append('/').append(4)
                    .append(", точка прорыва ")
                    .append(event.breach == null ? "нет" : event.breach.toShortString());
        }
        return sb.toString();
    }
}
