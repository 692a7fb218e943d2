/*
 * Serves colony council requests sent from the client: handleAdvice throttles each player,
 * resolves the colony and hands the request to apply. apply checks the colony, the requester's
 * right and the cooldown stored in the colony's stats, then dispatches on kind to war, dungeon,
 * research or build. Each of these checks its argument and writes its effect into colony stats,
 * relations or expedition runtime. Only on success does apply set the next allowed tick, mark the
 * save dirty and notify the player. advisedBranch and advisedBuilding read the stored advice back
 * with its day limit, and dungeonsFor and neighboursFor build the option lists for the screen.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.network.CustomPayloadEvent;
import net.minecraftforge.network.NetworkDirection;
import net.minecraftforge.network.SimpleChannel;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.forge.Network;

/**
 * Совет героя колонии: объявить войну соседу, отправить экспедицию в подземелье,
 * посоветовать ветвь исследования или постройку.
 *
 * <p>Перезарядка хранится в статах колонии ({@link ColonyState#stats}), а не в памяти класса.
 */
public final class Council {
    /**
     * Packet id for C2SAdvice on the shared channel; register uses it, and it must differ from the
     * ids of other messages on that channel.
     */
    public static final int ID_ADVICE = 32;

    // Виды указа.
    public static final int KIND_WAR = 0;
    /**
     * Kind codes matched by the switch in apply; any other value gets the unknown reply.
     */
    public static final int KIND_DUNGEON = 1;
    public static final int KIND_RESEARCH = 2;
    public static final int KIND_BUILD = 3;

    /** Перезарядка совета: сутки в тиках. */
    public static final long COOLDOWN = 24000L;
    /** Сколько дней действует совет по стройке и исследованию. */
    public static final int ADVICE_DAYS = 3;
    /** Радиус поиска подземелий вокруг алтаря (блоки). */
    public static final double DUNGEON_RANGE = 900.0;
    /** Сколько вариантов отдавать в списках для экрана. */
    public static final int LIST_LIMIT = 6;

    /** Постройки, которые можно посоветовать. */
    public static final BuildingType[] BUILD_CHOICES = {
            BuildingType.BARRACKS, BuildingType.WATCHTOWER, BuildingType.WALL,
            BuildingType.ARCHERY_RANGE, BuildingType.LIBRARY, BuildingType.FARM,
            BuildingType.LUMBER_CAMP, BuildingType.QUARRY, BuildingType.MARKET,
            BuildingType.INFIRMARY, BuildingType.ADVENTURERS_GUILD, BuildingType.FORGE,
    };

    /** Когда можно дать следующий совет (тик). */
    public static final String STAT_NEXT = "council_next";
    /** Какую ветку советуют учить: ordinal+1, 0 — не советуют. */
    public static final String STAT_BRANCH = "advice_branch";
    /**
     * Last day, inclusive, on which the research advice holds: advice given on day 10 stores 13,
     * and advisedBranch returns it through day 13.
     */
    public static final String STAT_BRANCH_UNTIL = "advice_until";
    /** Куда советуют отправить экспедицию: id подземелья. */
    public static final String STAT_DUNGEON = "advice_dungeon";
    /** Какую стройку советуют: ordinal+1, 0 — не советуют. */
    public static final String STAT_BUILD = "advice_build";
    /**
     * Last day, inclusive, on which the build advice holds, with the same arithmetic as
     * STAT_BRANCH_UNTIL.
     */
    public static final String STAT_BUILD_UNTIL = "advice_build_until";
    /** Сколько советов принято. */
    public static final String STAT_COUNT = "advices";

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Holds only static members and is never instantiated.
     */
    private Council() {}

    /**
     * Просить совета имеет право сам герой колонии или его друг.
     */
    public static boolean hero(ServerLevel level, ColonyState colony, ServerPlayer player) {
        // A missing colony or player grants no right.
        if (colony == null || player == null) return false;
        if (Relations.isHero(colony, player.getUUID())) return true;
        // The requester qualifies if any of their friends is the colony's hero.
        for (UUID mate : Teams.friends(level.getServer(), player.getUUID())) {
            if (Relations.isHero(colony, mate)) return true;
        }
        return false;
    }

    /** Через сколько тиков можно дать следующий совет. */
    public static long waitTicks(ColonyState colony, long now) {
        // Clamped at zero, so a deadline already passed reads as no wait: a stored 24000 at tick
        // 23000 gives 1000, and at tick 25000 gives 0.
        return Math.max(0L, colony.stat(STAT_NEXT) - now);
    }

    /** Какую ветвь сейчас советуют учить, если совет ещё в силе. */
    public static Focus.@Nullable Branch advisedBranch(ColonyState colony, int day) {
        // Stored as ordinal+1, so a stat of 0 gives -1 and no advice, and a code outside the enum
        // also gives null rather than an index error.
        int code = colony.stat(STAT_BRANCH) - 1;
        Focus.Branch[] branches = Focus.Branch.values();
        if (code < 0 || code >= branches.length) return null;
        // Day comparison is inclusive; a past limit hides the advice without clearing the stat.
        return colony.stat(STAT_BRANCH_UNTIL) >= day ? branches[code] : null;
    }

    /** Какую постройку сейчас советуют, если совет ещё в силе. */
    public static @Nullable BuildingType advisedBuilding(ColonyState colony, int day) {
        // Same ordinal+1 encoding and range guard as advisedBranch.
        int code = colony.stat(STAT_BUILD) - 1;
        BuildingType[] types = BuildingType.values();
        if (code < 0 || code >= types.length) return null;
        return colony.stat(STAT_BUILD_UNTIL) >= day ? types[code] : null;
    }

    /** Применяет совет указанного вида; при успехе ставит перезарядку. */
    public static Result apply(ServerLevel level, ColonyState colony, ServerPlayer player,
            int kind, int arg) {
        // Colony, right and cooldown are checked before dispatch, so a refusal here leaves every
        // stat untouched.
        if (colony == null || colony.destroyed || colony.altarPos == null) {
            return new Result(false, Component.translatable("elnofen.council.no_colony"));
        }
        if (!hero(level, colony, player)) {
            return new Result(false, Component.translatable(
                    "elnofen.council.not_hero", colony.displayName()));
        }
        long now = level.getGameTime();
        long wait = waitTicks(colony, now);
        // At 1200 ticks per minute, (wait+1199)/1200 rounds up: a wait of 1200 shows 1 minute, and
        // 1201 shows 2.
        if (wait > 0L) {
            // Ожидание в минутах с округлением вверх.
            return new Result(false, Component.translatable("elnofen.council.wait",
                    (wait + 1199L) / 1200L));
        }
        // The game day is used only by the research and build advice for their expiry.
        int day = PlayerProgress.day(level);
        Result done = switch (kind) {
            case KIND_WAR -> war(level, colony, arg, now);
            case KIND_DUNGEON -> dungeon(level, colony, arg, now);
            case KIND_RESEARCH -> research(colony, arg, day);
            case KIND_BUILD -> build(colony, arg, day);
            default -> new Result(false, Component.translatable("elnofen.council.unknown"));
        };
        // A refused advice returns here, so it sets no cooldown, adds no count and sends no toast.
        if (!done.ok()) return done;
        // Stats hold ints, so the next tick is capped at Integer.MAX_VALUE before the cast to
        // avoid wrapping negative; at tick 100 it stores 24100.
        colony.stats.put(STAT_NEXT, (int) Math.min(Integer.MAX_VALUE, now + COOLDOWN));
        colony.stat(STAT_COUNT, 1);
        // Marks the save dirty so the changed stats are persisted.
        ColonyManager.markDirty(level);
        // The taunt is skipped while the colony is asleep.
        if (!colony.asleep) ColonyManager.get().taunt(level, colony, "council");
        Network.toast(player, Network.TOAST_FRIEND, "elnofen.council.toast", null);
        player.sendSystemMessage(done.line());
        LOGGER.info("elnofen: герой {} дал совет {} — вид {}, аргумент {}",
                player.getName().getString(), colony, kind, arg);
        return done;
    }

    /**
     * The target must be a different, undestroyed colony with an altar that is not already
     * feuding; otherwise no feud is declared.
     */
    private static Result war(ServerLevel level, ColonyState colony, int targetId, long now) {
        ColonyState target = ColonyManager.colony(level, targetId);
        if (target == null || target == colony || target.destroyed || target.altarPos == null) {
            return new Result(false, Component.translatable("elnofen.council.war.none"));
        }
        if (Relations.feuding(colony, target)) {
            return new Result(false, Component.translatable(
                    "elnofen.council.war.already", target.displayName()));
        }
        // After the feud is declared, a raid is scheduled 1200 ticks from now.
        Relations.declareFeud(level, colony, target, 6);
        // Рейд назначается через 1200 тиков.
        Feud.scheduleRaid(colony, target, now + 1200L);
        return new Result(true, Component.translatable("elnofen.council.war.done",
                colony.displayName(), target.displayName()));
    }

    /**
     * Needs an unlocked guild and an active, built dungeon with an entrance within DUNGEON_RANGE
     * of the altar; squared distances are compared, so the limit is 810000.
     */
    private static Result dungeon(ServerLevel level, ColonyState colony, int dungeonId, long now) {
        if (!Guild.unlocked(colony)) {
            return new Result(false, Component.translatable("elnofen.council.dungeon.no_guild"));
        }
        DungeonState state = DungeonManager.byId(level, dungeonId);
        if (state == null || state.phase != DungeonState.Phase.ACTIVE
                || !state.isBuilt() || state.entrance == null
                || state.entrance.distSqr(colony.altarPos) > DUNGEON_RANGE * DUNGEON_RANGE) {
            return new Result(false, Component.translatable("elnofen.council.dungeon.none"));
        }
        // A dungeon deeper than the guild's maximum tier is refused, naming that tier.
        if (state.tier > Guild.maxTier(colony)) {
            return new Result(false, Component.translatable(
                    "elnofen.council.dungeon.too_deep", state.displayName(), state.tier));
        }
        // Запоминаем цель и сразу разрешаем следующую экспедицию.
        colony.stats.put(STAT_DUNGEON, state.id);
        // Setting the expedition tick to now lets the next expedition start without waiting.
        ColonyManager.get().runtime(colony).expeditionNextTick = now;
        return new Result(true, Component.translatable(
                "elnofen.council.dungeon.done", state.displayName()));
    }

    /**
     * branchCode is a Focus.Branch ordinal; it is stored as ordinal+1 so that 0 can mean no
     * advice.
     */
    private static Result research(ColonyState colony, int branchCode, int day) {
        Focus.Branch[] branches = Focus.Branch.values();
        if (branchCode < 0 || branchCode >= branches.length) {
            return new Result(false, Component.translatable("elnofen.council.unknown"));
        }
        colony.stats.put(STAT_BRANCH, branchCode + 1);
        colony.stats.put(STAT_BRANCH_UNTIL, day + ADVICE_DAYS);
        return new Result(true, Component.translatable("elnofen.council.research.done",
                Component.translatable(branches[branchCode].translationKey()), ADVICE_DAYS));
    }

    /**
     * typeCode is checked against the whole BuildingType enum, stored as ordinal+1 and limited to
     * ADVICE_DAYS days.
     */
    private static Result build(ColonyState colony, int typeCode, int day) {
        BuildingType[] types = BuildingType.values();
        if (typeCode < 0 || typeCode >= types.length) {
            return new Result(false, Component.translatable("elnofen.council.unknown"));
        }
        colony.stats.put(STAT_BUILD, typeCode + 1);
        colony.stats.put(STAT_BUILD_UNTIL, day + ADVICE_DAYS);
        return new Result(true, Component.translatable("elnofen.council.build.done",
                Component.translatable(types[typeCode].translationKey()), ADVICE_DAYS));
    }

    /** Ближайшие {@link #LIST_LIMIT} активных подземелий в радиусе от алтаря — для экрана. */
    public static List<DungeonState> dungeonsFor(ServerLevel level, ColonyState colony) {
        // A colony without an altar gets an empty list.
        List<DungeonState> out = new ArrayList<>();
        if (colony.altarPos == null) return out;
        for (DungeonState state : DungeonManager.dungeons(level)) {
            if (state.phase != DungeonState.Phase.ACTIVE || !state.isBuilt()
                    || state.entrance == null) continue;
            if (state.entrance.distSqr(colony.altarPos) > DUNGEON_RANGE * DUNGEON_RANGE) continue;
            out.add(state);
        }
        // Sorted nearest first; squared distance keeps the same order as true distance.
        out.sort(Comparator.comparingDouble(s -> s.entrance.distSqr(colony.altarPos)));
        // The first LIST_LIMIT entries are copied out of the subList view so the result does not
        // hold the longer list.
        return out.size() > LIST_LIMIT ? new ArrayList<>(out.subList(0, LIST_LIMIT)) : out;
    }

    /** Ближайшие живые соседи, с которыми ещё нет вражды. */
    public static List<ColonyState> neighboursFor(ServerLevel level, ColonyState colony) {
        // Unlike dungeonsFor there is no distance limit; self, destroyed, altar-less and already
        // feuding colonies are skipped.
        List<ColonyState> out = new ArrayList<>();
        if (colony.altarPos == null) return out;
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other == colony || other.destroyed || other.altarPos == null) continue;
            if (Relations.feuding(colony, other)) continue;
            out.add(other);
        }
        out.sort(Comparator.comparingDouble(s -> s.altarPos.distSqr(colony.altarPos)));
        return out.size() > LIST_LIMIT ? new ArrayList<>(out.subList(0, LIST_LIMIT)) : out;
    }

    /** Регистрирует пакет совета. */
    public static void register(SimpleChannel channel) {
        // The handler runs on the server main thread, where the level and colonies are touched.
        channel.messageBuilder(C2SAdvice.class, ID_ADVICE, NetworkDirection.PLAY_TO_SERVER)
                .encoder(C2SAdvice::encode).decoder(C2SAdvice::decode)
                .consumerMainThread(Council::handleAdvice).add();
    }

    /** Минимальный интервал между запросами одного игрока (тики). */
    private static final long ACTION_COOLDOWN = 10L;

    /**
     * Last accepted request tick per player, used to throttle handleAdvice; forget removes one
     * entry, or clears all of them when given null.
     */
    private static final Map<UUID, Long> REQUESTS =
            new ConcurrentHashMap<>();

    public static void forget(@Nullable UUID player) {
        if (player == null) REQUESTS.clear();
        else REQUESTS.remove(player);
    }

    private static void handleAdvice(C2SAdvice msg, CustomPayloadEvent.Context ctx) {
        ServerPlayer player = ctx.getSender();
        if (player == null) return;
        ServerLevel level = player.level();
        long now = level.getGameTime();
        Long last = REQUESTS.get(player.getUUID());
        // A request less than ACTION_COOLDOWN ticks after the last accepted one is dropped without
        // updating the stamp: with the last at 100, tick 105 is dropped and tick 110 passes. If
        // game time moved backwards, the request passes.
        if (last != null && now - last < ACTION_COOLDOWN && now >= last) return;
        REQUESTS.put(player.getUUID(), now);
        ColonyState colony = ColonyManager.colony(level, msg.colonyId());
        // The colony must exist and be viewable by the player; otherwise the request is dropped
        // silently.
        if (colony == null || !ColonyView.mayView(player, colony)) return;
        Result result = apply(level, colony, player, msg.kind(), msg.arg());
        // Success is already announced inside apply; only a refusal adds a warning toast with its
        // reason.
        if (!result.ok()) {
            Network.toast(player, Network.TOAST_WARN,
                    Component.translatable("elnofen.council.refused"), result.line());
        }
        // The map is reopened after any outcome so the screen shows the current state.
        Network.openMap(player, colony.id, false);
    }

    /**
     * Запрос совета. {@code kind} — один из KIND_*;
     * {@code arg} — id колонии-цели, id подземелья или ordinal ветви/постройки.
     */
    public record C2SAdvice(int colonyId, int kind, int arg) {
        /**
         * The field order colonyId, kind, arg must match decode, since both read and write plain
         * varints.
         */
        static void encode(C2SAdvice m, RegistryFriendlyByteBuf buf) {
            buf.writeVarInt(m.colonyId);
            buf.writeVarInt(m.kind);
            buf.writeVarInt(m.arg);
        }

        static C2SAdvice decode(RegistryFriendlyByteBuf buf) {
            return new C2SAdvice(buf.readVarInt(), buf.readVarInt(), buf.readVarInt());
        }
    }

    /** Исход совета: удался ли он и реплика для игрока. */
    public record Result(boolean ok, Component line) {
    }
}
