package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Лестница предупреждений: прежде чем колония начнёт бить игрока, ему даётся отсчёт, чтобы уйти. Здесь же
 * короткая память о том, кто бил жителей, кто их убивал и кто ударил алтарь.
 *
 * <p><b>Лестница</b> (при {@code warningLadder}): игрок получает отсчёт {@code warnSeconds} с требованием уйти.
 * Не ушёл — {@link Justice#disobey}, {@link Justice#markWarned}, тревога и потеря репутации. Ушёл — отсчёт снят.</p>
 */
public final class Warnings {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Разрыв в контакте (тики, 30 с), после которого отсчёт начинается заново. */
    public static final long FORGET_TICKS = 600;
    /** На сколько блоков нужно отойти от алтаря, чтобы снять предупреждение у алтаря. */
    public static final double ALTAR_CLEAR = 30.0;
    /** Запас сверх радиуса стен, блоки: на столько нужно отойти от города. */
    private static final int TOWN_CLEAR_MARGIN = 20;
    /** Пропуск в контакте (тики), который отсчёт прощает; больший пропуск сдвигает начало отсчёта. */
    private static final long GAP_TOLERANCE = 25;
    /** Сколько помнят удар по жителю (тики, 10 с). */
    public static final long HURT_MEMORY = 200;
    /** Сколько помнят убийство жителя (тики, 20 мин). */
    public static final long MURDER_MEMORY = 20 * 60 * 20;
    /** Не чаще раза в 2 с выбирает говорящего и подаёт голос (тики). */
    private static final long SPEAK_EVERY = 40;
    /** Не чаще раза в 2 с толкает (тики). */
    private static final long SHOVE_EVERY = 40;
    /** На каком расстоянии житель толкает игрока (квадрат радиуса, 2,5 блока). */
    private static final double SHOVE_RANGE_SQ = 6.25;
    /** Дальше этого говорящего не выбираем (квадрат радиуса, 24 блока). */
    private static final double SPEAKER_RANGE_SQ = 24.0 * 24.0;
    /** Через сколько без контакта забывать неистёкший отсчёт (тики, 2 мин). */
    private static final long PRUNE_AFTER = 1200 * 2;
    /** Как часто выметать таблицы (тики). */
    private static final long PRUNE_EVERY = 1200;
    /** Сколько тиков после основания колония даёт новичкам льготу. */
    private static final long YOUNG_COLONY_TICKS = 24000;
    /** Не чаще раза в столько тиков (30 с) наказывать за стояние у алтаря. */
    private static final long REPUNISH_ALTAR = 600;

    /** Кого ведём по лестнице по колониям. */
    private static final Map<Integer, Map<UUID, Warn>> WARNS = new HashMap<>();

    /** Когда кто ударил жителя (колония → игрок → тик). */
    private static final Map<Integer, Map<UUID, Long>> HURT = new HashMap<>();
    /** Когда кто убил жителя (колония → игрок → тик). */
    private static final Map<Integer, Map<UUID, Long>> MURDER = new HashMap<>();
    /** Когда кто ударил алтарь (колония → игрок → тик). */
    private static final Map<Integer, Map<UUID, Long>> STRIKES = new HashMap<>();

    public static final long SAME_BLOW = 30;

    private static boolean registered;

    private Warnings() { }

    /**
     * Подписывается на события колонии: удары по жителям и смерти жителей попадают в память, память павшей
     * колонии забывается, при остановке сервера всё сбрасывается. Повторный вызов ничего не делает.
     */
    public static void register() {
        // Subscribes only once. Later calls return here.
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.VillagerHurtByPlayer.class, e -> {
            if (e.player() == null || e.colony() == null) return;
            if (e.villager().level() instanceof ServerLevel level) {
                long now = level.getGameTime();
                boolean seen = Witness.assault(level, e.colony(), e.villager(), e.player(), now);
                // The hit is remembered only if a witness saw it or the villager survived it. An
                // unseen killing blow leaves no hurt record.
                if (seen || e.villager().isAlive()) {
                    remember(HURT, e.colony().id, e.player().getUUID(), now, HURT_MEMORY);
                }
            }
        });
        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, e -> {
            if (e.killer() == null || e.colony() == null) return;
            if (e.villager().level() instanceof ServerLevel level) {
                long now = level.getGameTime();
                // Гибель на войне убийством не считается.
                if (Sides.warDeath(level, e.colony(), e.villager(), e.killer(), now)) {
                    return;
                }
                Witness.murder(level, e.colony(), e.villager(), e.killer(), now);
            }
        });
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> forgetColony(e.colony().id));
        ColonyEvents.subscribe(ColonyEvents.ServerStopped.class, e -> resetStatics());
    }

    /** Сбрасывает всю статическую память (при остановке сервера). */
    public static void resetStatics() {
        WARNS.clear();
        HURT.clear();
        MURDER.clear();
        STRIKES.clear();
        // Witness and Sighting memory is cleared along with this class's tables.
        Witness.resetStatics();
        Sighting.resetStatics();
    }

    static void rememberMurder(ColonyState colony, UUID player, long now) {
        remember(MURDER, colony.id, player, now, MURDER_MEMORY);
    }

    private static void forgetColony(int colonyId) {
        // Only this class's tables for the colony are dropped.
        WARNS.remove(colonyId);
        HURT.remove(colonyId);
        MURDER.remove(colonyId);
        STRIKES.remove(colonyId);
    }

    /** Запоминает событие и попутно выметает протухшие записи той же колонии. */
    private static void remember(Map<Integer, Map<UUID, Long>> memories, int colonyId, UUID player, long now, long memory) {
        Map<UUID, Long> map = memories.computeIfAbsent(colonyId, k -> new HashMap<>());
        // Stale entries of the same colony are swept before the write. put then overwrites any
        // older tick with now.
        map.values().removeIf(tick -> now - tick > memory);
        map.put(player, now);
    }

    /** Раз в минуту выметает устаревшую память и забытые отсчёты. */
    static void tickAll(long now) {
        // Pruning runs on every call in the first 100 ticks of each 1200. A call that misses the
        // exact multiple still gets a sweep.
        if (now % PRUNE_EVERY < 100) {
            expire(HURT, now, HURT_MEMORY);
            expire(MURDER, now, MURDER_MEMORY);
            expire(STRIKES, now, repeatTicks());
            for (Map<UUID, Warn> map : WARNS.values()) {
                map.values().removeIf(warn ->
                        now - warn.lastSeen > (warn.expired ? repeatTicks() : PRUNE_AFTER));
            }
        }
    }

    private static void expire(Map<Integer, Map<UUID, Long>> memories, long now, long memory) {
        for (Map<UUID, Long> map : memories.values()) {
            map.values().removeIf(tick -> now - tick > memory);
        }
    }

    // ---- сроки из конфига ----

    public static int totalTicks() {
        // Minimum 2 s. For example, 15 seconds gives 300 ticks.
        return Math.max(40, Config.warnSeconds * 20);
    }

    public static long repeatTicks() {
        // Minimum one minute. The 1200L multiply is done in long: 5 minutes gives 6000 ticks.
        return Math.max(1200, Config.warnRepeatMinutes * 1200L);
    }

    // ---- память: кто бил, кто убивал, кто ударил алтарь ----

    /** Ударил ли этот игрок жителя колонии за последние {@link #HURT_MEMORY} тиков. */
    public static boolean hurtRecently(ColonyState colony, UUID player, long now) {
        Map<UUID, Long> map = HURT.get(colony.id);
        Long tick = map == null ? null : map.get(player);
        return tick != null && now - tick <= HURT_MEMORY;
    }

    /** Действует ли для игрока льгота новичка: колония молода или первое знакомство было недавно.
     *  Не действует, если игрок уже на стадии WARY и выше, за ним есть проступки или он недавно ударил алтарь. */
    public static boolean graceActive(ColonyState colony, Player player, long now) {
        // Disqualifiers are checked first, so a WARY stage, any deed or a recent altar strike
        // cancels grace even in a young colony.
        if (!(player instanceof ServerPlayer serverplayer)
                || Relations.stage(colony, serverplayer).atLeast(Relations.Stage.WARY)
                || Justice.hasDeed(colony, serverplayer.getUUID())
                || struck(colony, serverplayer.getUUID(), now)) return false;
        if (now - colony.foundedTick < YOUNG_COLONY_TICKS) return true;
        long graceTicks = Config.firstContactGraceMinutes * 1200L;
        // A setting of 0 minutes turns first-contact grace off.
        return graceTicks > 0L && now - Relations.firstContact(serverplayer, colony, now) < graceTicks;
    }

    /** Тик, когда игрок ударил алтарь, если это было в пределах {@link #repeatTicks()}; иначе -1. */
    public static long strikeTick(ColonyState colony, UUID player, long now) {
        Map<UUID, Long> map = STRIKES.get(colony.id);
        Long tick = map == null ? null : map.get(player);
        // -1 is the "no recent strike" value. A strike at tick 0 still counts, because struck
        // tests >= 0.
        return tick != null && now - tick <= repeatTicks() ? tick : -1;
    }

    /** Ударил ли игрок алтарь недавно. */
    public static boolean struck(ColonyState colony, UUID player, long now) {
        return strikeTick(colony, player, now) >= 0;
    }

    /** Удар по алтарю: запоминается и запускает (или перезапускает) отсчёт у алтаря. */
    public static void altarStrike(ServerLevel level, ColonyState colony, Player player, long now) {
        UUID uuid = player.getUUID();
        remember(STRIKES, colony.id, uuid, now, repeatTicks());
        Map<UUID, Warn> map = warns(colony);
        Warn warn = map.get(uuid);
        if (warn == null) {
            warn = new Warn(now);
            map.put(uuid, warn);
            // Pruning is only needed when a new entry was added.
            prune(map, now);
        } else {
            // A second strike restarts the existing countdown from now.
            warn.restart(now);
        }
        warn.kind = Kind.ALTAR;
        int total = totalTicks();
        if (player instanceof ServerPlayer serverplayer) {
            Network.toast(serverplayer, Network.TOAST_DANGER, "elnofen.toast.altar_warn.title",
                    "elnofen.toast.altar_warn.text", total / 20);
        }
        // The toast and the log both show the countdown in whole seconds (total / 20).
        LOGGER.info("elnofen: {} — игрок {} ударил алтарь: предупреждение, {} с уйти, второй удар — враг",
                colony, player.getName().getString(), total / 20);
    }

    /** Убил ли игрок жителя колонии за последние {@link #MURDER_MEMORY} тиков. */
    public static boolean murderedRecently(ColonyState colony, UUID player, long now) {
        Map<UUID, Long> map = MURDER.get(colony.id);
        Long tick = map == null ? null : map.get(player);
        return tick != null && now - tick <= MURDER_MEMORY;
    }

    /** Враг по делам: объявлен врагом и есть улики (поджог, алтарь или убийство), либо недавно убил жителя. */
    public static boolean deedEnemy(ColonyState colony, UUID player, long now) {
        // 146 is 2 + 16 + 128, the values describe labels arson, altar and murder. A recent murder
        // alone is enough, without enemy status.
        return Justice.isEnemy(colony, player) && Justice.hasEvidence(colony, player, 146)
                || murderedRecently(colony, player, now);
    }

    /** Святотатство: по алтарю недавно ударили, игрок — подозреваемый тревоги и стоит рядом с алтарём. */
    public static boolean sacrilege(ColonyState colony, Player player, long now) {
        if (colony == null || colony.altarPos == null || player == null) return false;
        long hitTick = ColonyManager.get().runtime(colony).altarHitTick;
        // hitTick 0 means no hit is recorded. The window is 300 ticks (15 s) and 24 blocks around
        // the altar.
        return hitTick > 0 && now - hitTick <= 300 && colony.alarmSuspectIs(player.getUUID(), now)
                && player.blockPosition().closerThan(colony.altarPos, 24.0);
    }

    /** Причина, по которой лестница не нужна (бить можно сразу), или {@code null}. */
    public static @Nullable String exemption(ColonyState colony, Player player, long now) {
        UUID uuid = player.getUUID();
        // War exempts a player only while the colony is at war or destroyed and the player's stage
        // is WAR.
        if (colony.warActive() || colony.destroyed) {
            if (Relations.stage(colony, player) == Relations.Stage.WAR) return "война";
        }
        if (sacrilege(colony, player, now)) return "святотатство";
        if (hurtRecently(colony, uuid, now)) return "бил жителя";
        if (deedEnemy(colony, uuid, now)) return "враг по делам";
        return Justice.warnedWithin(colony, uuid, now, repeatTicks()) && repeatApplies(colony, player, now) ? "уже предупреждён" : null;
    }

    /** Засчитывается ли прежнее предупреждение: истёкший отсчёт засчитывается, только если игрок не ушёл
     *  и снова в той же зоне (алтарь или не алтарь). */
    private static boolean repeatApplies(ColonyState colony, Player player, long now) {
        Map<UUID, Warn> map = WARNS.get(colony.id);
        Warn warn = map == null ? null : map.get(player.getUUID());
        // No record, or an unexpired one, lets the earlier warning stand. An expired one stands
        // only if the player never complied and is back in the same zone group. Otherwise gate
        // runs a new countdown.
        return warn == null || !warn.expired || !warn.complied && sameZone(warn.kind, kindOf(colony, player, now));
    }

    private static boolean sameZone(Kind a, Kind b) {
        // Only ALTAR is a separate group. TOWN and DOOR count as the same zone.
        return (a == Kind.ALTAR) == (b == Kind.ALTAR);
    }

    /** Можно ли колонии бить этого игрока; без алтаря ограничений нет. */
    public static boolean mayAttack(ServerLevel level, @Nullable ColonyState colony,
                                    @Nullable WarVillager body, Player player, long now) {
        // Without a colony or an altar there is no ladder, so attacking is always allowed.
        return colony == null || colony.altarPos == null || gate(level, colony, body, player, now, false);
    }

    /** Идёт ли для чужого видимого игрока отсчёт у алтаря, то есть бить его пока рано. */
    public static boolean altarGrace(ServerLevel level, ColonyState colony, Player player, long now) {
        // This returns true exactly when gate says attacking must still wait.
        return colony != null && colony.altarPos != null && player != null
                && !Relations.isFriend(colony, player) && !Observers.unseen(player)
                && !gate(level, colony, null, player, now, true);
    }

    /**
     * Ведёт игрока по лестнице и решает, можно ли его бить.
     *
     * @param altarPost вызов со стороны алтаря: недавний удар по алтарю сам по себе запускает отсчёт
     * @return {@code true}, если бить можно сразу или отсчёт уже истёк
     */
    private static boolean gate(ServerLevel level, ColonyState colony,
                                @Nullable WarVillager body, Player player, long now, boolean altarPost) {
        if (!Config.warningLadder) return true;
        // A dead or unseen player is never attacked and gets no countdown.
        if (player == null || !player.isAlive() || Observers.unseen(player)) return false;
        UUID uuid = player.getUUID();
        String exemption = exemption(colony, player, now);
        if (exemption != null) {
            // Уже предупреждённый снова стоит у алтаря — наказывать, но не чаще REPUNISH_ALTAR.
            if (exemption.equals("уже предупреждён") && AltarWatch.inZone(colony, player)) {
                Warn warn = warns(colony).get(uuid);
                if (warn != null && warn.expired && now - warn.lastPunish >= REPUNISH_ALTAR) {
                    warn.lastPunish = now;
                    warn.lastSeen = now;
                    punishAltar(level, colony, player, now);
                }
            }
            return true;
        }
        // Friends are never attacked through the ladder.
        if (Relations.isFriend(colony, player)) return false;
        // Only a recent altar strike (via the altar path), stage HOSTILE or above, or being the
        // alarm suspect starts or advances a countdown. Anyone else returns false and cannot be
        // attacked.
        if (altarPost & struck(colony, uuid, now)
                || Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE) || colony.alarmSuspectIs(uuid, now)) {
            Map<UUID, Warn> map = warns(colony);
            Warn warn = map.get(uuid);
            Kind kind = kindOf(colony, player, now);
            boolean fresh = false;
            if (warn == null) {
                warn = new Warn(now);
                map.put(uuid, warn);
                prune(map, now);
                fresh = true;
            } else {
                // While graceUntil is ahead and the grace still applies, only lastSeen is
                // refreshed so the record survives pruning. After grace lapses, the expired and
                // complied record takes the restart branch below and gets a fresh countdown rather
                // than a punishment.
                if (warn.graceUntil > now && graceActive(colony, player, now)) {
                    warn.lastSeen = now;
                    return false;
                }
                long gap = now - warn.lastSeen;
                // A countdown restarts after more than FORGET_TICKS (600) without contact, or when
                // an expired one was complied with or the player is now in the other zone group.
                // Otherwise a gap over GAP_TOLERANCE pushes start forward by the excess: lastSeen
                // 100 and now 200 give a gap of 100, start moves by 75, and only 25 ticks count
                // toward the countdown.
                if (gap > FORGET_TICKS || warn.expired && (warn.complied || !sameZone(warn.kind, kind))) {
                    warn.restart(now);
                    fresh = true;
                } else if (gap > GAP_TOLERANCE) {
                    // время без контакта сверх допуска в отсчёт не идёт
                    warn.start += gap - GAP_TOLERANCE;
                }
                warn.lastSeen = now;
            }
            // kind is updated before onStart so the toast names the zone the player stands in now.
            warn.kind = kind;
            int total = totalTicks();
            if (fresh) onStart(level, colony, player, warn, total);

            // left is negative once the countdown is over. Example: total 300, start 1000, now
            // 1100 gives left 200.
            int left = total - (int) (now - warn.start);
            if (warn.expired) {
                // Стоит у алтаря после истёкшего отсчёта — наказывать, но не чаще REPUNISH_ALTAR.
                if (warn.kind == Kind.ALTAR && now - warn.lastPunish >= REPUNISH_ALTAR) {
                    warn.lastPunish = now;
                    punishAltar(level, colony, player, now);
                }
                // An expired countdown always allows the attack.
                return true;
            }
            if (left > 0) {
                tickLadder(level, colony, body, player, warn, left, total, now);
                return false;
            }
            // A newcomer with grace reaches the end of the countdown without a fight. onGraceEnd
            // closes it instead.
            if (graceActive(colony, player, now)) {
                onGraceEnd(level, colony, player, warn, now);
                return false;
            }
            // expired is set before onExpired, and lastPunish = now makes the next altar
            // punishment wait a full REPUNISH_ALTAR after the one inside onExpired.
            warn.expired = true;
            warn.lastPunish = now;
            onExpired(level, colony, player, warn, now);
            return true;
        }
        return false;
    }

    private static Map<UUID, Warn> warns(ColonyState colony) {
        return WARNS.computeIfAbsent(colony.id, k -> new HashMap<>());
    }

    private static void prune(Map<UUID, Warn> map, long now) {
        // Pruning waits until more than 8 players are tracked in the colony. Smaller tables are
        // left to tickAll.
        if (map.size() > 8) {
            map.values().removeIf(warn -> now - warn.lastSeen > (warn.expired ? repeatTicks() : PRUNE_AFTER));
        }
    }

    // ---- зоны ----

    /** На каком расстоянии от алтаря предупреждение считается выполненным, блоки. */
    public static double clearDistance(ColonyState colony, Kind kind) {
        // The town distance is capped at 90. Wall radius 40 gives 60 blocks, and wall radius 80
        // gives 90, not 100.
        return kind == Kind.ALTAR ? ALTAR_CLEAR : Math.min(90, TownPlanner.wallRadius(colony) + TOWN_CLEAR_MARGIN);
    }

    private static boolean complied(ColonyState colony, Player player, Kind kind) {
        // DOOR is cleared when buildingAt with 2 finds nothing; kindOf classifies with 0. The
        // other zones compare squared distance to the altar against the squared clear distance.
        return kind == Kind.DOOR
                ? Relations.buildingAt(colony, player.blockPosition(), 2) == null
                : player.blockPosition().distSqr(colony.altarPos) >= clearDistance(colony, kind) * clearDistance(colony, kind);
    }

    /** Снимает предупреждение, когда игрок ушёл достаточно далеко. */
    public static void tickPlayer(ServerLevel level, @Nullable ColonyState colony, ServerPlayer player, long now) {
        if (colony == null || colony.altarPos == null || colony.destroyed || player == null) return;
        Map<UUID, Warn> map = WARNS.get(colony.id);
        Warn warn = map == null ? null : map.get(player.getUUID());
        if (warn == null || warn.complied) return;
        boolean complied = complied(colony, player, warn.kind);
        // Ударивший алтарь и не ушедший — отсчёт продолжает идти и без участия жителей.
        if (!warn.expired && !complied && struck(colony, player.getUUID(), now)) gate(level, colony, null, player, now, true);
        if (complied) {
            // Истёкшую запись оставляем с пометкой, неистёкшую убираем.
            if (warn.expired) warn.complied = true;
            else map.remove(player.getUUID());
            Justice.clearWarn(level, colony, player.getUUID());
            player.sendSystemMessage(Component.translatable("elnofen.warning.cleared", colony.displayName()), true);
            Network.toast(player, Network.TOAST_FRIEND, "elnofen.warning.cleared.title",
                    "elnofen.warning.cleared.text", colony.displayName());
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: игрок {} отошёл — предупреждение снято", colony, player.getName().getString());
            }
        }
    }

    private static Kind kindOf(ColonyState colony, Player player, long now) {
        // ALTAR takes priority over DOOR, and DOOR over TOWN. A striker still within ALTAR_CLEAR
        // counts as at the altar even outside the watch zone.
        if (AltarWatch.inZone(colony, player)
                || struck(colony, player.getUUID(), now) && player.blockPosition().closerThan(colony.altarPos, ALTAR_CLEAR)) {
            return Kind.ALTAR;
        }
        return Relations.buildingAt(colony, player.blockPosition(), 0) != null ? Kind.DOOR : Kind.TOWN;
    }

    // ---- лестница: предупреждение → наказание ----

    private static void onStart(ServerLevel level, ColonyState colony, Player player, Warn warn, int total) {
        if (player instanceof ServerPlayer serverplayer) {
            String text = warn.kind == Kind.DOOR ? "elnofen.warning.toast.text.door" : "elnofen.warning.toast.text";
            int blocks = (int) Math.ceil(clearDistance(colony, warn.kind));
            Network.toast(serverplayer, Network.TOAST_WARN, "elnofen.warning.toast.title", text,
                    colony.displayName(), total / 20, blocks);
        }
        if (NavTuning.DEBUG) {
            LOGGER.info("elnofen[debug] {}: предупреждение игроку {} ({}), {} с", colony,
                    player.getName().getString(), warn.kind, total / 20);
        }
    }

    private static void tickLadder(ServerLevel level, ColonyState colony, @Nullable WarVillager body,
                                   Player player, Warn warn, int left, int total, long now) {
        // Rounds up: 200 ticks left gives 10 s, and 201 gives 11 s.
        int secondsLeft = (left + 19) / 20;
        // The action-bar text is resent at most once per 20 ticks.
        if (now - warn.lastMsg >= 20) {
            warn.lastMsg = now;
            if (player instanceof ServerPlayer serverplayer) {
                boolean afterStrike = warn.kind == Kind.ALTAR && struck(colony, player.getUUID(), now);
                String key = graceActive(colony, player, now) ? "elnofen.warning.grace" : switch (warn.kind) {
                    case ALTAR -> afterStrike ? "elnofen.altar.warning.struck" : "elnofen.altar.warning";
                    case DOOR -> "elnofen.warning.countdown.door";
                    case TOWN -> "elnofen.warning.countdown";
                };
                double need = clearDistance(colony, warn.kind);
                double have = Math.sqrt(player.blockPosition().distSqr(colony.altarPos));
                int blocks = (int) Math.ceil(Math.max(0, need - have));
                int swings = afterStrike ? AltarBlock.swingsLeft(level, colony, player) : 0;
                serverplayer.sendSystemMessage(Component.translatable(key,
                        colony.displayName(), secondsLeft, blocks, swings), true);
            }
        }
        WarVillager speaker = null;
        if (now - warn.lastSpeak >= SPEAK_EVERY) {
            warn.lastSpeak = now;
            speaker = pickSpeaker(level, colony, body, player);
            // The chosen speaker's id is kept so the same villager keeps watching the player
            // between lines. -1 means nobody was found.
            warn.speakerId = speaker == null ? -1 : speaker.getId();
            if (speaker != null) {
                // Ближе к концу отсчёта — строже.
                String taunt = left > total * 2 / 3 ? "leave" : left > total / 3 ? "warning" : "countdown";
                ColonyManager.get().taunt(level, colony, taunt, speaker, 200L);
                // The speech bubble depends only on the zone of the countdown.
                speaker.say(bubble(warn.kind));
                speaker.getLookControl().setLookAt(player, 30f, 30f);
                level.playSound(null, speaker.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1.0f, 0.9f);
            }
        } else if (warn.speakerId >= 0 && level.getEntity(warn.speakerId) instanceof WarVillager seen && seen.isAlive()) {
            // между репликами говорящий следит за нарушителем
            speaker = seen;
            seen.getLookControl().setLookAt(player, 30f, 30f);
        }
        // Толкает тот, кто стоит вплотную: сам житель, если рядом, иначе говорящий.
        WarVillager shover = body != null && !body.isSleeping()
                && body.distanceToSqr(player) <= SHOVE_RANGE_SQ ? body : speaker;
        if (shover != null && now - warn.lastShove >= SHOVE_EVERY
                && !shover.isSleeping()
                && shover.distanceToSqr(player) <= SHOVE_RANGE_SQ) {
            warn.lastShove = now;
            shove(level, colony, shover, player);
        }
    }

    /** Пузырь с репликой предупреждения по виду зоны. */
    private static Speech bubble(Kind kind) {
        return switch (kind) {
            case TOWN -> Speech.phrase(70, 120, 60, Mood.STOP, Mood.SWORD);
            case ALTAR -> Speech.phrase(70, 120, 60, Mood.STOP, Mood.ALTAR);
            case DOOR -> Speech.phrase(70, 120, 60, Mood.NO, Mood.DOOR);
        };
    }

    /** Кому поручить голос: ближайший бодрствующий и не паникующий житель в пределах {@link #SPEAKER_RANGE_SQ};
     *  воины и сам {@code body} в приоритете. */
    private static @Nullable WarVillager pickSpeaker(ServerLevel level, ColonyState colony,
                                                     @Nullable WarVillager body, Player player) {
        WarVillager best = null;
        double bestScore = Double.MAX_VALUE;
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            if (villager.isSleeping() || villager.isPanicking()) continue;
            double dist = villager.distanceToSqr(player);
            if (dist > SPEAKER_RANGE_SQ) continue;
            // The 400 penalty for non-war-party villagers equals 20 blocks squared. A warrior at
            // 15 blocks (225) beats a civilian at 5 (25 + 400 = 425). body gets a 100 bonus.
            double score = dist + (villager.getJob().isWarParty() ? 0.0 : 400.0) + (villager == body ? -100.0 : 0.0);
            if (score < bestScore) {
                bestScore = score;
                best = villager;
            }
        }
        return best;
    }

    /** Лёгкий толчок игрока от жителя, без урона. */
    private static void shove(ServerLevel level, ColonyState colony, WarVillager body, Player player) {
        Vec3 away = player.position().subtract(body.position());
        away = new Vec3(away.x, 0, away.z);
        // The push is horizontal only. It is skipped when the two stand almost on the same spot,
        // where there is no direction.
        if (away.lengthSqr() > 0.01) {
            away = away.normalize();
            player.push(away.x * 0.35, 0.1, away.z * 0.35);
            player.hurtMarked = true; // иначе толчок не дойдёт до клиента
        }
        level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.8f, 0.9f);
        ColonyManager.get().taunt(level, colony, "shove", body, 200L);
        body.say(Speech.phrase(120, Mood.STOP, Mood.NO));
    }

    /** Отсчёт истёк: неповиновение в досье, тревога и потеря репутации (у алтаря — наказание за алтарь). */
    private static void onExpired(ServerLevel level, ColonyState colony, Player player, Warn warn, long now) {
        UUID uuid = player.getUUID();
        Justice.disobey(level, colony, uuid, "warning", now);
        Justice.markWarned(level, colony, uuid, now);
        Relations.provoke(colony, now);
        if (warn.kind == Kind.ALTAR) {
            punishAltar(level, colony, player, now);
        } else {
            // Threat is capped at 100.
            colony.threat = Math.min(100, colony.threat + 2);
            ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
            ColonyManager.get().changeReputation(level, colony, uuid, -2);
            if (player instanceof ServerPlayer serverplayer) {
                serverplayer.sendSystemMessage(Component.translatable(
                        "elnofen.warning.expired", colony.displayName()), true);
            }
            ColonyManager.get().taunt(level, colony, "warning", null, 100L);
        }
        if (player instanceof ServerPlayer toastPlayer) {
            Network.toast(toastPlayer, Network.TOAST_DANGER, "elnofen.warning.expired.title",
                    "elnofen.warning.expired.text", colony.displayName());
        }
        level.playSound(null, player.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.5f, 0.7f);
        LOGGER.info("elnofen: {} — предупреждение игроку {} истекло ({}), стража берётся за оружие",
                colony, player.getName().getString(), warn.kind);
    }

    /** Отсчёт истёк у новичка с льготой: боя нет, отсчёт закрыт, льгота держится ещё {@link #repeatTicks()}. */
    private static void onGraceEnd(ServerLevel level, ColonyState colony, Player player, Warn warn, long now) {
        // expired together with complied makes the next gate restart a countdown rather than
        // punish. graceUntil holds the grace for another repeatTicks.
        warn.expired = true;
        warn.complied = true;
        warn.graceUntil = now + repeatTicks();
        warn.lastSeen = now;
        if (player instanceof ServerPlayer serverplayer) {
            serverplayer.sendSystemMessage(Component.translatable(
                    "elnofen.warning.grace.over", colony.displayName()), true);
        }
        WarVillager speaker = warn.speakerId >= 0 && level.getEntity(warn.speakerId) instanceof WarVillager s && s.isAlive()
                ? s : pickSpeaker(level, colony, null, player);
        if (speaker != null) {
            speaker.say(Speech.phrase(120, Mood.STOP, Mood.NO));
            speaker.getLookControl().setLookAt(player, 30f, 30f);
            speaker.setMood(Mood.ALERT, 40);
        }
        LOGGER.info("elnofen: {} — отсчёт новичку {} истёк ({}), льгота первого знакомства: без боя",
                colony, player.getName().getString(), warn.kind);
    }

    /** Наказание за алтарь: неповиновение и обвинение в досье, угроза, тревога у алтаря и потеря репутации. */
    static void punishAltar(ServerLevel level, ColonyState colony, Player player, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        Justice.disobey(level, colony, player.getUUID(), "altar", now);
        Justice.accuse(level, colony, player.getUUID(), 8, now);
        Relations.provoke(colony, now);
        // Setting altarHitTick makes sacrilege true for the next 300 ticks for a nearby alarm
        // suspect, and that exempts them from the ladder.
        runtime.altarHitTick = now;
        colony.threat = Math.min(100, colony.threat + 5);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.ALTAR_PROXIMITY, player);
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -3);
        if (player instanceof ServerPlayer serverplayer) {
            serverplayer.sendSystemMessage(Component.translatable(
                    "elnofen.altar.attack", colony.displayName()), true);
        }
        ColonyManager.get().taunt(level, colony, "altar", null, 100L);
    }

    // ---- диагностика ----

    /** Сколько тиков осталось в активном отсчёте, или 0, если отсчёта нет. */
    public static int remaining(@Nullable ColonyState colony, UUID player, long now) {
        Warn warn = active(colony, player, now);
        // Clamped at 0, because an overdue but not yet expired countdown gives a negative value.
        return warn == null ? 0 : Math.max(0, totalTicks() - (int) (now - warn.start));
    }

    /** Вид активного отсчёта по ordinal {@link Kind}; 0, если отсчёта нет. */
    public static int kind(@Nullable ColonyState colony, UUID player, long now) {
        Warn warn = active(colony, player, now);
        // 0 is also TOWN's ordinal.
        return warn == null ? 0 : warn.kind.ordinal();
    }

    private static @Nullable Warn active(@Nullable ColonyState colony, UUID player, long now) {
        if (colony == null || WARNS.isEmpty()) return null;
        Map<UUID, Warn> map = WARNS.get(colony.id);
        Warn warn = map == null ? null : map.get(player);
        // A countdown with no contact within GAP_TOLERANCE is not reported as active, even though
        // its record still exists.
        return warn == null || warn.expired || now - warn.lastSeen > GAP_TOLERANCE ? null : warn;
    }

    /** Снимает отсчёт игрока в колонии. */
    public static void cancel(ColonyState colony, UUID player) {
        Map<UUID, Warn> map = WARNS.get(colony.id);
        if (map != null) map.remove(player);
    }

    /** Стирает отсчёт и всю память об игроке в колонии. */
    public static void reset(ColonyState colony, UUID player) {
        // This also clears hurt, murder and strike memory. cancel removes only the countdown.
        Map<UUID, Warn> map = WARNS.get(colony.id);
        if (map != null) map.remove(player);
        Map<UUID, Long> hurt = HURT.get(colony.id);
        if (hurt != null) hurt.remove(player);
        Map<UUID, Long> murder = MURDER.get(colony.id);
        if (murder != null) murder.remove(player);
        Map<UUID, Long> strikes = STRIKES.get(colony.id);
        if (strikes != null) strikes.remove(player);
    }

    /** Сводка по игроку и колонии для отладки. */
    public static String describe(ServerLevel level, ColonyState colony, Player player, long now) {
        UUID uuid = player.getUUID();
        StringBuilder sb = new StringBuilder();
        sb.append(colony.displayName()).append(": стадия ").append(Relations.stage(colony, player))
                .append(", репутация ").append(colony.reputation(uuid))
                .append(", статус ").append(Justice.status(colony, uuid))
                .append(", улики ")
                .append(Justice.hasEvidence(colony, uuid, 2) ? "поджог " : "")
                .append(Justice.hasEvidence(colony, uuid, 16) ? "алтарь " : "")
                .append(Justice.hasEvidence(colony, uuid, 128) ? "убийство " : "")
                .append("непослушание ").append(Justice.defiance(colony, uuid));
        long lastWarn = Justice.lastWarn(colony, uuid);
        sb.append(" | предупреждён ").append(lastWarn > 0 ? now - lastWarn + " тиков назад" : "нет");
        String exemption = exemption(colony, player, now);
        sb.append(" | без лестницы: ").append(exemption == null ? "нет" : exemption);
        sb.append(" | подозреваемый тревоги: ").append(colony.alarmSuspectIs(uuid, now) ? "да" : "нет");
        long strike = strikeTick(colony, uuid, now);
        sb.append(" | удар по алтарю: ").append(strike >= 0 ? now - strike + " тиков назад (второй — враг)" : "нет");
        Map<UUID, Warn> map = WARNS.get(colony.id);
        Warn warn = map == null ? null : map.get(uuid);
        if (warn != null) {
            // Computed in long, so an overdue countdown shows 0 rather than a negative value.
            sb.append(" | отсчёт: ").append(warn.expired ? "истёк" : Math.max(0, totalTicks() - (now - warn.start)) + " тиков")
                    .append(", контакт ").append(now - warn.lastSeen).append(" тиков назад, вид ").append(warn.kind);
        } else {
            sb.append(" | отсчёта нет");
        }
        sb.append(" | лестница ").append(Config.warningLadder ? "вкл" : "выкл").append(", ").append(Config.warnSeconds).append(" с");
        sb.append(" | льгота новичка: ").append(graceActive(colony, player, now) ? "да" : "нет");
        sb.append(" | чистый: ").append(Relations.clean(colony, uuid, now) ? "да" : "нет");
        return sb.toString();
    }

    /** Один отсчёт. */
    private static final class Warn {
        /** Тик начала отсчёта. */
        long start;
        /** Тик последнего контакта с игроком. */
        long lastSeen;
        /** Когда последний раз показывали сообщение отсчёта. */
        long lastMsg = -1000L;
        /** Когда последний раз житель подавал голос. */
        long lastSpeak = -1000L;
        /** Когда последний раз толкали игрока. */
        long lastShove = -1000L;
        /** Когда последний раз наказывали за алтарь. */
        long lastPunish = -1000L;
        /** id жителя, который говорит на этом отсчёте, или -1. */
        int speakerId = -1;
        /** До какого тика действует льгота новичка после окончания отсчёта; -1 — нет. */
        long graceUntil = -1L;
        /** Отсчёт истёк. */
        boolean expired;
        /** Игрок ушёл после истечения отсчёта (или получил льготу); запись остаётся с этой пометкой. */
        boolean complied;
        /** Зона, где идёт отсчёт. */
        Kind kind = Kind.TOWN;

        Warn(long now) {
            start = now;
            lastSeen = now;
        }

        /** Начинает отсчёт заново. */
        void restart(long now) {
            // lastShove, lastPunish and kind survive a restart, so the shove and altar-punishment
            // cooldowns carry over.
            start = now;
            lastSeen = now;
            lastMsg = -1000L;
            lastSpeak = -1000L;
            speakerId = -1;
            graceUntil = -1L;
            expired = false;
            complied = false;
        }
    }

    /** Зона отсчёта: город, алтарь или постройка. */
    public enum Kind { TOWN, ALTAR, DOOR }
}
