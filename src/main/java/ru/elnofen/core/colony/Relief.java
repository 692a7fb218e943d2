/*
 * Sends fighters from a nearby friendly colony to a colony under attack, then sends them home
 * again. tick drives everything. On its first call it rebuilds marches from colony stats, then it
 * advances each pending march and each arrived squad, and finally it checks every awake colony for
 * trouble and calls request. request picks the closest qualifying ally, sizes the squad, queues a
 * Pending with an arrival tick, and records cooldown days and the march key in colony stats. On
 * arrival, tickPending either books a dormant squad for a sleeping colony or waits for the edge
 * chunk and spawns WarVillager helpers; tickSquad later removes them and thank rewards the ally.
 * PENDING, SQUADS and the restore flag are static and shared by every call, and resetStatics
 * clears all three.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Letters;

/**
 * Взаимопомощь: если на дружественную колонию напал настоящий враг (Орда,
 * набег соседей, война с игроком), соседняя посылает подкрепление —
 * несколько боевых жителей.
 *
 * <p>Кто пришлёт помощь определяет отношение: родня и ветви одного корня
 * помогают всегда, а прочие — лишь с репутацией {@value #FRIEND_RELATION}+.</p>
 *
 * <p>Подкрепление — {@link WarVillager}-помощники с временем жизни: они
 * уходят домой, когда угроза схлынет или истечёт их срок.</p>
 */
public final class Relief {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Репутация, с которой соседи выручают друг друга. */
    public static final int FRIEND_RELATION = 30;
    /** Минимум бойцов у соседа, чтобы он выслал помощь. */
    public static final int MIN_SOLDIERS = 4;
    /** Границы размера отряда. */
    public static final int SQUAD_MIN = 3;
    /**
     * SQUAD_MIN and SQUAD_MAX clamp only the base size. The research bonus is added after the
     * clamp, so a squad can reach SQUAD_MAX + RESEARCH_BONUS = 8.
     */
    public static final int SQUAD_MAX = 6;
    /** Прибавка к отряду от исследования и бонус обороны за каждого заочного гостя. */
    public static final int RESEARCH_BONUS = 2;
    /** Дальше этих блоков по прямой помощь не идёт. */
    public static final double RANGE = 640.0;
    /** Не больше одной помощи за столько игровых суток с колонии. */
    public static final int COOLDOWN_DAYS = 2;
    /** Сколько суток помощник отдыхает после отправки отряда. */
    public static final int ALLY_REST_DAYS = 1;

    /** Минимальное время марша в тиках. */
    private static final long MARCH_MIN = 600L;
    /** Сколько тиков ждать загрузки околицы, прежде чем отменить высадку. */
    private static final long LOAD_WAIT = 600L;
    /** Угроза схлынула — через минуту гости идут домой. */
    private static final long CALM_LEAVE = 1200L;
    /** Гость у хозяина живёт не дольше суток. */
    private static final long MAX_LIFE = 24000L;
    /** Столько тиков при уходе исчезают лишь те, кого не видит игрок. */
    private static final long LEAVE_SEEN_WAIT = 600L;
    /** Выходить гостям на X блоков от алтаря — чтобы не в центр давки. */
    private static final double EDGE = 40.0;
    /** Цена высадки в бюджете тика. */
    private static final int SPAWN_COST = 60;

    /** Ключ stats на хозяине: тик прибытия отряда, суффикс — id помощника. */
    private static final String KEY_MARCH = "relief_march:";
    /**
     * Holds the game day of the defender's last request. Because day() starts at 1, a stored 0
     * means the colony has never asked; the value is checked against COOLDOWN_DAYS.
     */
    private static final String KEY_DAY = "relief_day";
    /**
     * Holds the day this colony last sent a squad; pickAlly checks it against ALLY_REST_DAYS.
     */
    private static final String KEY_ALLY_DAY = "relief_sent_day";

    /**
     * Marches that have not landed yet. Apart from resetStatics, entries leave this list only
     * through drop.
     */
    private static final List<Pending> PENDING = new ArrayList<>();
    /**
     * Squads on site, both spawned and dormant; tickSquad removes them. Unlike marches, restore
     * does not rebuild them from stats.
     */
    private static final List<Squad> SQUADS = new ArrayList<>();
    /**
     * Set on the first tick, so restore runs once until resetStatics clears the flag.
     */
    private static boolean restored;

    private Relief() {
    }

    /**
     * Clearing the flag together with both lists makes the next tick rebuild marches from the
     * saved stats.
     */
    public static void resetStatics() {
        PENDING.clear();
        SQUADS.clear();
        restored = false;
    }

    /* -----------------------------------------------------------------------
     * отношение: кто «свой»
     * ----------------------------------------------------------------------- */

    /**
     * Дружба для взаимопомощи: не во вражде и либо родня, либо отношение
     * не ниже {@value #FRIEND_RELATION}.
     */
    public static boolean friendly(ColonyState a, ColonyState b) {
        // A missing side or the same colony is never friendly, and a feud overrides kinship.
        if (a == null || b == null || a == b) return false;
        if (Relations.feuding(a, b)) return false;
        // Kin means parent and child in either direction, or siblings with the same real parent. A
        // parentId of 0 or below counts as no parent, so two root colonies are not siblings.
        boolean kin = a.parentId == b.id
                || b.parentId == a.id
                || (a.parentId > 0 && a.parentId == b.parentId);
        // The relation is read from a's side toward b. pickAlly passes the candidate ally as a, so
        // the ally's opinion of the defender decides.
        return kin || a.relation(b.id) >= FRIEND_RELATION;
    }

    /* -----------------------------------------------------------------------
     * публичное API
     * ----------------------------------------------------------------------- */

    /** Бонус обороны от подкреплений, учтённых у колонии заочно. */
    public static int defenceBonus(int colonyId) {
        // Only dormant squads count, each helper worth RESEARCH_BONUS, so a dormant squad of 5
        // gives 10.
        int bonus = 0;
        for (Squad s : SQUADS) {
            if (s.defenderId == colonyId && s.dormant) bonus += RESEARCH_BONUS * s.count;
        }
        return bonus;
    }

    /** Идёт ли к колонии помощь (или уже стоит) — чтобы не звать вторую. */
    public static boolean helping(int defenderId) {
        // Both queued marches and squads on site count, so a colony gets no second squad until the
        // first one is gone.
        for (Pending p : PENDING) if (p.defenderId == defenderId) return true;
        for (Squad s : SQUADS) if (s.defenderId == defenderId) return true;
        return false;
    }

    /* -----------------------------------------------------------------------
     * запрос помощи
     * ----------------------------------------------------------------------- */

    private static int day(ServerLevel level) {
        // Counts whole days of the overworld clock plus one: clock 50000 gives 50000 / 24000 = 2,
        // so day 3. Starting at 1 leaves 0 free to mean "never".
        return (int) (level.getOverworldClockTime() / 24000L) + 1;
    }

    /**
     * Попросить соседа о помощи. Зовёт осаждённая колония {@code defender}.
     * Возвращает true, если гонец ушёл.
     */
    public static boolean request(ServerLevel level, ColonyState defender, long now,
                                  Reason reason) {
        // A colony without an altar has no landing target, so it cannot call for help.
        if (defender == null || defender.destroyed || defender.altarPos == null) return false;
        if (helping(defender.id)) return false;
        int nowDay = day(level);
        int lastCall = defender.stat(KEY_DAY);
        // With COOLDOWN_DAYS 2, a call on day 3 blocks days 3 and 4. On day 5 the difference is 2
        // and the call is allowed.
        if (lastCall > 0 && nowDay - lastCall < COOLDOWN_DAYS) return false;

        ColonyState ally = pickAlly(level, defender, now, nowDay);
        if (ally == null) {
            if (Debug.ENABLED) LOGGER.info(
                    "elnofen[debug] {} просит помощи ({}) — дружественных соседей с войском нет",
                    defender.displayName(), reason.label());
            return false;
        }

        // Base size grows by one for every four ally soldiers: 10 soldiers give 3 + 2 = 5, and 20
        // give 8, which clamps to 6.
        int count = Mth.clamp(SQUAD_MIN + ally.soldiers() / 4, SQUAD_MIN, SQUAD_MAX);
        if (defender.active(Research.RELIEF_FORCE)) count += RESEARCH_BONUS;
        int lvl = soldierLevel(ally);
        double dist = Math.sqrt(ally.altarPos.distSqr(defender.altarPos));
        // Marches at 4 blocks per second at 20 ticks per second: 400 blocks take 2000 ticks. 100
        // blocks would take 500 and are raised to MARCH_MIN, 600.
        long travel = Math.max(MARCH_MIN, (long) (dist / 4.0 * 20.0));
        Pending p = new Pending(ally.id, defender.id, count, lvl, now + travel, reason);
        PENDING.add(p);

        // The arrival tick is saved under the march key, narrowed to int, so restore can rebuild
        // this Pending after a reload.
        defender.stats.put(KEY_DAY, nowDay);
        defender.stats.put(KEY_MARCH + ally.id, (int) (now + travel));
        ally.stats.put(KEY_ALLY_DAY, nowDay);
        ally.stat("relief_sent", 1);
        defender.stat("relief_received", 1);
        ColonyManager.markDirty(level);

        // Only an awake ally taunts; the announcement and the letter go out either way.
        if (!ally.asleep) {
            ColonyManager.get().taunt(level, ally, "relief");
        }
        ColonyManager.announceNear(level, ally.altarPos,
                Component.translatable("elnofen.relief.sent", ally.displayName(), count,
                        defender.displayName()), 0);
        Letters.reliefNotice(level, defender, ally, count, now + travel, now);
        LOGGER.info("elnofen: {} шлёт подкрепление в {} ({}): {} бойцов уровня {}, "
                        + "прибытие через {} т ({} блоков)",
                ally.displayName(), defender.displayName(), reason.label(), count, lvl,
                travel, (int) dist);
        return true;
    }

    /** Ближайший дружественный сосед, способный выручить и здоровый сам. */
    private static @Nullable ColonyState pickAlly(ServerLevel level, ColonyState defender,
                                                  long now, int nowDay) {
        // bestD starts at RANGE squared, so only allies strictly closer than 640 blocks qualify.
        // On equal distance the first colony in the list wins.
        ColonyState best = null;
        double bestD = RANGE * RANGE;
        for (ColonyState c : ColonyManager.colonies(level)) {
            if (c.destroyed || c.altarPos == null || c.id == defender.id) continue;
            if (!friendly(c, defender)) continue;
            if (c.soldiers() < MIN_SOLDIERS) continue;
            // An ally busy with its own war, alarm, horde, dungeon raid or feud raid keeps its
            // troops at home.
            if (c.warActive()) continue;
            if (c.alarmActive(now)) continue; // сам в опасности
            if (Horde.active(c.id) || DungeonRaids.targets(c.id) || Feud.underRaid(c.id)) continue;
            int lastHelp = c.stat(KEY_ALLY_DAY);
            // A colony that sent help today is skipped. The next day the difference is 1 and it
            // qualifies again.
            if (lastHelp > 0 && nowDay - lastHelp < ALLY_REST_DAYS) continue;
            // Squared distances are compared, so no square root is taken per candidate.
            double d = c.altarPos.distSqr(defender.altarPos);
            if (d < bestD) {
                bestD = d;
                best = c;
            }
        }
        return best;
    }

    private static int soldierLevel(ColonyState ally) {
        int sum = 0;
        int n = 0;
        // War-party members are counted both among present members found in the roster and among
        // dormant snapshots.
        for (UUID id : ally.members) {
            MemberSnapshot s = ally.roster.get(id);
            if (s != null && s.job().isWarParty()) {
                sum += s.level();
                n++;
            }
        }
        for (MemberSnapshot s : ally.dormant) {
            if (s.job().isWarParty()) {
                sum += s.level();
                n++;
            }
        }
        // Средний уровень боевых жителей, но не ниже 2.
        return Math.max(2, n == 0 ? 2 : Math.round((float) sum / n));
    }

    /* -----------------------------------------------------------------------
     * тик
     * ----------------------------------------------------------------------- */

    /**
     * Воскресить запросы после загрузки мира, продвинуть гонцов, проверить,
     * не пора ли отрядам домой, и позвать помощь колониям в беде.
     */
    public static void tick(ServerLevel level, List<ColonyState> colonies, long now) {
        // restore runs before any march is ticked, so rebuilt marches already take part in this
        // tick.
        if (!restored) {
            restored = true;
            restore(level, colonies, now);
        }
        // Copies are iterated because tickPending and tickSquad remove entries from PENDING and
        // SQUADS.
        for (Pending p : new ArrayList<>(PENDING)) tickPending(level, p, now);
        for (Squad s : new ArrayList<>(SQUADS)) tickSquad(level, s, now);

        for (ColonyState c : colonies) {
            // Sleeping colonies never ask. The helping() check here is a cheap skip, and request
            // repeats it.
            if (c.destroyed || c.asleep || c.altarPos == null) continue;
            if (helping(c.id)) continue;
            Reason why = trouble(level, c, now);
            if (why != null) request(level, c, now, why);
        }
    }

    /**
     * Чем осаждена колония. Тревога засчитывается как война, лишь если
     * недавно задет алтарь или подозреваемый враждебен.
     */
    private static @Nullable Reason trouble(ServerLevel level, ColonyState c, long now) {
        // The checks run in a fixed order, so a colony under both a horde and a feud raid reports
        // HORDE.
        if (Horde.active(c.id)) return Reason.HORDE;
        if (Feud.underRaid(c.id)) return Reason.FEUD;
        if (c.warActive()) return Reason.WAR;
        // An alarm alone is not enough. It needs a suspect, and either an altar hit within the
        // last 1200 ticks or a suspect at least HOSTILE.
        if (c.alarmActive(now) && c.alarmSuspect != null) {
            ColonyRuntime rt = ColonyManager.get().runtime(c);
            // An altarHitTick below 0 means no hit has been recorded.
            boolean altarHit = rt.altarHitTick >= 0 && now - rt.altarHitTick < 1200;
            if (altarHit || Relations.stage(c, c.alarmSuspect).atLeast(Relations.Stage.HOSTILE)) {
                return Reason.WAR;
            }
        }
        return null;
    }

    /** Воскресить запросы помощи, пережившие перезагрузку мира. */
    private static void restore(ServerLevel level, List<ColonyState> colonies, long now) {
        for (ColonyState defender : colonies) {
            // Keys are collected first because the stats map is changed while they are processed.
            List<String> marches = new ArrayList<>();
            for (String key : defender.stats.keySet()) {
                if (key.startsWith(KEY_MARCH)) marches.add(key);
            }
            for (String key : marches) {
                // The key is removed before parsing. An entry with a bad id or missing colonies is
                // therefore gone for good, while valid entries are written back below.
                int tick = defender.stats.remove(key);
                int allyId;
                try {
                    allyId = Integer.parseInt(key.substring(KEY_MARCH.length()));
                } catch (NumberFormatException e) {
                    continue;
                }
                ColonyState ally = ColonyManager.colony(level, allyId);
                if (ally == null || ally.destroyed || defender.destroyed
                        || defender.altarPos == null || ally.altarPos == null) {
                    continue;
                }
                // Size and level are recomputed from the ally's current soldiers and members,
                // because only the arrival tick was saved. A restored march always carries the
                // reason RAID.
                int count = Mth.clamp(SQUAD_MIN + ally.soldiers() / 4, SQUAD_MIN, SQUAD_MAX)
                        + (defender.active(Research.RELIEF_FORCE) ? RESEARCH_BONUS : 0);
                // Гонцу при загрузке мира всё равно нужно окно на подгрузку.
                long arrive = Math.max(now + LOAD_WAIT, tick);
                PENDING.add(new Pending(ally.id, defender.id, count, soldierLevel(ally),
                        arrive, Reason.RAID));
                // The adjusted arrival tick is written back so a later reload sees it.
                defender.stats.put(key, (int) arrive);
                LOGGER.info("elnofen: подкрепление {} → {} восстановлено после загрузки: "
                                + "прибытие через {} т", ally.displayName(),
                        defender.displayName(), arrive - now);
            }
        }
        ColonyManager.markDirty(level);
    }

    private static void tickPending(ServerLevel level, Pending p, long now) {
        // Until the arrival tick passes, a march only waits.
        if (now < p.arriveTick) return;
        ColonyState defender = ColonyManager.colony(level, p.defenderId);
        ColonyState ally = ColonyManager.colony(level, p.allyId);
        // If the defender has vanished, the march is cancelled; drop also clears the march key and
        // any chunk ticket.
        if (defender == null || defender.destroyed || defender.altarPos == null) {
            drop(level, p, defender, "поселения больше нет");
            return;
        }
        if (defender.asleep) {
            // Поселение спит: отряд не высаживается, а учитывается заочно
            // как бонус обороны.
            drop(level, p, defender, null);
            // The dormant squad holds only a count, with no entities. It feeds defenceBonus until
            // tickSquad retires it after MAX_LIFE.
            SQUADS.add(new Squad(p.allyId, p.defenderId, p.count, now, true));
            LOGGER.info("elnofen: подкрепление {} → {} пришло к спящему поселению: "
                            + "{} бойцов учтены заочно",
                    ally != null ? ally.displayName() : "#" + p.allyId, defender.displayName(),
                    p.count);
            return;
        }
        if (p.edge == null) {
            // Without a live ally altar, the direction comes from a diagonal offset, because
            // edge() starting from the altar itself returns the altar. From offset (1, 0, 1) the
            // length is about 1.41, and the edge lands 28 blocks out on each axis.
            BlockPos from = ally != null && ally.altarPos != null
                    ? ally.altarPos
                    : defender.altarPos.offset(1, 0, 1);
            // The edge is computed once and reused, so the ticket added here and the one removed
            // in drop refer to the same chunk.
            p.edge = edge(from, defender.altarPos);
        }
        BlockPos edge = p.edge;
        // A PORTAL ticket of radius 2 keeps the edge chunk loaded while the landing waits; drop
        // removes it.
        level.getChunkSource().addTicketWithRadius(
                net.minecraft.server.level.TicketType.PORTAL,
                net.minecraft.world.level.ChunkPos.containing(edge), 2);
        Simulation.requestLoad(level, defender);
        // The load wait starts on the first tick after arrival and is never reset.
        if (p.loadSince < 0) p.loadSince = now;
        // The landing waits until the edge can tick entities. After more than LOAD_WAIT ticks of
        // waiting, the march is cancelled.
        if (!level.isPositionEntityTicking(edge)) {
            if (now - p.loadSince > LOAD_WAIT) {
                drop(level, p, defender, "околица " + edge.toShortString()
                        + " не загрузилась");
            }
            return;
        }
        // When the tick budget is spent, the march stays queued and tries again next tick.
        if (!TickBudget.take(SPAWN_COST)) return;

        // The march is dropped before spawning, so it cannot land twice even when every spawn
        // fails.
        drop(level, p, defender, null);
        LivingEntity foe = foe(level, defender, now);
        Squad squad = new Squad(p.allyId, p.defenderId, p.count, now, false);
        // landing is the surface point above the edge column. Each helper is put on the surface
        // again at its own offset.
        BlockPos landing = surface(level, edge);
        String allyName = ally != null ? ally.displayName() : "#" + p.allyId;
        List<WarVillager> landed = new ArrayList<>(p.count);
        for (int i = 0; i < p.count; i++) {
            // Первые двое — лучники, остальные — стражники.
            Job job = i < 2 ? Job.ARCHER : Job.GUARD;
            // Helpers stand in rows of three: i % 3 gives x offsets -2, 0 and 2, and z grows by 2
            // per row, so helper 4 stands at (0, 2).
            WarVillager v = spawnAlly(level, defender, allyName,
                    surface(level, landing.offset(i % 3 * 2 - 2, 0, (i / 3) * 2)),
                    job, p.level, now + MAX_LIFE, foe);
            // A failed spawn just makes the squad smaller.
            if (v != null) {
                squad.members.add(v.getUUID());
                landed.add(v);
            }
        }
        // When BoatNav finds a sea route from the landing to the altar, the landed helpers are
        // sent across and the number crossing is logged.
        if (!landed.isEmpty() && BoatNav.seaRoute(level, landing, defender.altarPos)) {
            int over = BoatNav.crossParty(landed, defender.altarPos, null);
            if (over > 0) {
                LOGGER.info("elnofen: подкрепление {} → {}: {} бойцов переправляются "
                                + "к алтарю на лодках",
                        allyName, defender.displayName(), over);
            }
        }
        if (squad.members.isEmpty()) {
            // Ни один боец не высадился — отряд пропадает.
            LOGGER.info("elnofen: подкрепление {} → {} не высадилось у {} (нет места)",
                    allyName, defender.displayName(), edge.toShortString());
            return;
        }
        // Only squads with at least one spawned helper are tracked.
        SQUADS.add(squad);
        level.playSound(null, landing, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL,
                4.0F, 1.1F);
        Component msg = Component.translatable("elnofen.relief.arrived", allyName,
                squad.members.size(), defender.displayName());
        ColonyManager.announce(level, defender.altarPos,
                Component.translatable("elnofen.relief.toast", allyName), msg, 3,
                Balance.activeRadius(), true);
        LOGGER.info("elnofen: подкрепление {} → {} высадилось у околицы {} "
                        + "({} бойцов уровня {}, повод: {})",
                allyName, defender.displayName(), landing.toShortString(),
                squad.members.size(), p.level, p.reason.label());
    }

    private static void drop(ServerLevel level, Pending p, @Nullable ColonyState defender,
                             @Nullable String why) {
        // Removes the march, releases the edge ticket if one was taken, and clears the defender's
        // march key so restore will not rebuild it. A null reason means a normal hand-off, with no
        // cancel log.
        PENDING.remove(p);
        if (p.edge != null) {
            level.getChunkSource().removeTicketWithRadius(
                    net.minecraft.server.level.TicketType.PORTAL,
                    net.minecraft.world.level.ChunkPos.containing(p.edge), 2);
        }
        if (defender != null) {
            defender.stats.remove(KEY_MARCH + p.allyId);
            ColonyManager.markDirty(level);
        }
        if (why != null) {
            LOGGER.info("elnofen: подкрепление #{} → #{} отменено: {}", p.allyId,
                    p.defenderId, why);
        }
    }

    private static void tickSquad(ServerLevel level, Squad sq, long now) {
        ColonyState defender = ColonyManager.colony(level, sq.defenderId);
        // Хозяина нет или поселение разрушено — отряд распускается.
        if (defender == null || defender.destroyed) {
            dismiss(level, sq, false);
            SQUADS.remove(sq);
            return;
        }
        if (sq.dormant) {
            // Заочный отряд уходит через сутки.
            if (now - sq.arrived > MAX_LIFE) {
                SQUADS.remove(sq);
                // gone is 0 because no helper of a dormant squad was ever spawned.
                thank(level, sq, defender, 0);
            }
            return;
        }

        // Any of these keeps the squad in place, including a plain alarm without the extra
        // conditions that trouble() requires.
        boolean threat = defender.alarmActive(now) || DungeonRaids.targets(defender.id)
                || Horde.active(defender.id) || Feud.underRaid(defender.id)
                || defender.warActive();
        if (threat) {
            // Any threat resets the calm clock, and calm is timed from the first calm tick after
            // it.
            sq.calmSince = -1;
        } else if (sq.calmSince < 0) {
            sq.calmSince = now;
        }
        // The squad leaves after MAX_LIFE (24000 ticks) on site, or after more than CALM_LEAVE
        // (1200 ticks) of calm, whichever comes first.
        boolean leave = now - sq.arrived > MAX_LIFE
                || (sq.calmSince >= 0 && now - sq.calmSince > CALM_LEAVE);
        if (!leave) return;

        // Сначала исчезают только те, рядом с кем нет игроков; по истечении
        // LEAVE_SEEN_WAIT уходят все.
        if (sq.leaveSince < 0) sq.leaveSince = now;
        // For the first 600 ticks of leaving, helpers near a player stay, and dismiss is retried
        // on every tick.
        boolean soft = now - sq.leaveSince < LEAVE_SEEN_WAIT;
        // gone adds up, across ticks, only the helpers discarded alive; dead or missing ones are
        // dropped without being counted.
        sq.gone += dismiss(level, sq, soft);
        // thank runs once, when the last member has gone.
        if (sq.members.isEmpty()) {
            SQUADS.remove(sq);
            thank(level, sq, defender, sq.gone);
        }
    }

    /**
     * Развести отряд. При {@code soft} уходят лишь те, рядом с кем нет игроков.
     * Возвращает число ушедших живыми.
     */
    private static int dismiss(ServerLevel level, Squad sq, boolean soft) {
        int gone = 0;
        for (UUID id : new ArrayList<>(sq.members)) {
            // Members not found in the level, or no longer alive, are removed without being
            // counted.
            if (!(level.getEntity(id) instanceof WarVillager v) || !v.isAlive()) {
                sq.members.remove(id); // уже не с нами — мёртвые не возвращаются
                continue;
            }
            // Soft mode spares any helper with a player within 128 blocks.
            if (soft && Expansion.playerWithin(level, v.blockPosition(), 128.0)) {
                continue;
            }
            level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(),
                    12, 0.3, 0.5, 0.3, 0.02);
            v.discard();
            sq.members.remove(id);
            gone++;
        }
        return gone;
    }

    /** Отряд ушёл: отношение хозяина к помощнику растёт. */
    private static void thank(ServerLevel level, Squad sq, ColonyState defender, int gone) {
        // The relation grows by 2 only if the ally still exists, while the announcement and the
        // log run either way.
        ColonyState ally = ColonyManager.colony(level, sq.allyId);
        if (ally != null && !ally.destroyed) {
            Relations.changeRelation(level, defender, ally, 2);
            ally.stat("relief_done", 1);
        }
        String allyName = ally != null ? ally.displayName() : "#" + sq.allyId;
        // Dormant squads were never spawned, so they leave without an announcement.
        if (!sq.dormant && defender.altarPos != null) {
            ColonyManager.announceNear(level, defender.altarPos,
                    Component.translatable("elnofen.relief.leave", allyName,
                            defender.displayName()), 0);
        }
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: подкрепление {} → {} ушло домой (живых {} из {}, {})",
                allyName, defender.displayName(), gone, sq.count,
                sq.dormant ? "заочно" : "после боя");
    }

    /* -----------------------------------------------------------------------
     * утилиты
     * ----------------------------------------------------------------------- */

    /** Точка на линии от алтаря гостя, но в EDGE блоках от хозяйского. */
    private static BlockPos edge(BlockPos from, BlockPos altar) {
        // Takes the direction from the altar toward the ally, normalised and scaled to EDGE: an
        // ally at (100, y, 0) and an altar at (0, 70, 0) give (40, 70, 0).
        double dx = from.getX() - altar.getX();
        double dz = from.getZ() - altar.getZ();
        // len is at least 1, so equal positions give a zero offset instead of a division by zero.
        double len = Math.max(1.0, Math.sqrt(dx * dx + dz * dz));
        // The altar's Y is kept here; surface() sets the real height later.
        return new BlockPos(altar.getX() + Mth.floor(dx / len * EDGE), altar.getY(),
                altar.getZ() + Mth.floor(dz / len * EDGE));
    }

    private static BlockPos surface(ServerLevel level, BlockPos pos) {
        return new BlockPos(pos.getX(), level.getHeight(
                net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                pos.getX(), pos.getZ()), pos.getZ());
    }

    /**
     * Живой виновник активной тревоги, если это не дружественный колонии игрок.
     */
    private static @Nullable LivingEntity foe(ServerLevel level, ColonyState colony, long now) {
        UUID sus = colony.alarmSuspect;
        // Only a living suspect of an active alarm counts.
        if (sus != null && colony.alarmActive(now)
                && level.getEntity(sus) instanceof LivingEntity living
                && living.isAlive()) {
            // A player who is a friend of the colony is not treated as a foe.
            return living instanceof Player p && Relations.isFriend(colony, p) ? null : living;
        }
        return null;
    }

    private static @Nullable WarVillager spawnAlly(ServerLevel level, ColonyState defender,
                                                   String allyName, BlockPos pos, Job job,
                                                   int warLevel, long expire,
                                                   @Nullable LivingEntity foe) {
        // A free spot within 4 blocks is preferred; without one, the given position is used.
        BlockPos spot = ColonyManager.freeSpotNear(level, pos, 4, true);
        var type = WarPlatform.WAR_VILLAGER.get();
        WarVillager v = type.spawn(level, spot != null ? spot : pos, EntitySpawnReason.MOB_SUMMONED);
        // A null spawn reaches the caller as a missing helper.
        if (v == null) return null;
        // The helper takes the defender's colony id and villager type, not the ally's; only the
        // name shows where it came from.
        v.setColonyId(defender.id);
        v.setVillagerType(defender.villagerType);
        v.setJob(job);
        // expire is now + MAX_LIFE, passed in from tickPending.
        v.initDefender(warLevel, expire);
        // Имя с пометкой, из какой колонии пришёл боец.
        v.setVillagerName(Component.translatable("elnofen.relief.name", allyName).getString()
                + " " + Names.villagerName(level.getRandom(), v.getTrait()));
        v.applyGear(defender);
        v.applyJobModifiers();
        // Health is filled after gear and job modifiers are applied.
        v.setHealth(v.getMaxHealth());
        v.setMood(ru.elnofen.core.entity.Mood.SWORD, 200);
        // Игрока-виновника тревоги боец замечает сразу.
        if (foe instanceof Player p) v.detectNow(p, level.getGameTime());
        level.sendParticles(ParticleTypes.POOF, v.getX(), v.getY() + 0.5, v.getZ(),
                16, 0.4, 0.6, 0.4, 0.03);
        return v;
    }

    /** Строка состояния подкреплений для отладки. */
    public static String status(ServerLevel level, long now) {
        if (PENDING.isEmpty() && SQUADS.isEmpty()) return "подкреплений нет";
        StringBuilder sb = new StringBuilder();
        for (Pending p : PENDING) {
            ColonyState a = ColonyManager.colony(level, p.allyId);
            ColonyState d = ColonyManager.colony(level, p.defenderId);
            // A separator goes before every entry except the first. Times are shown in seconds
            // (ticks / 20), and the time left for a march never goes below 0.
            sb.append(sb.length() > 0 ? "; " : "")
                    .append(a != null ? a.displayName() : "#" + p.allyId).append(" → ")
                    .append(d != null ? d.displayName() : "#" + p.defenderId).append(": ")
                    .append(p.count).append(" бойцов в пути, прибытие через ")
                    .append(Math.max(0, p.arriveTick - now) / 20).append(" с");
        }
        for (Squad s : SQUADS) {
            ColonyState a = ColonyManager.colony(level, s.allyId);
            ColonyState d = ColonyManager.colony(level, s.defenderId);
            sb.append(sb.length() > 0 ? "; " : "")
                    .append(a != null ? a.displayName() : "#" + s.allyId).append(" → ")
                    .append(d != null ? d.displayName() : "#" + s.defenderId)
                    .append(s.dormant ? ": учтены заочно " : ": на месте ")
                    .append(s.dormant ? s.count : s.members.size()).append(" бойцов, ")
                    .append((now - s.arrived) / 20).append(" с");
        }
        return sb.toString();
    }

    /** Отряд на марше. */
    static final class Pending {
        final int allyId;
        final int defenderId;
        final int count;
        /**
         * The average war level from soldierLevel, given to every spawned helper.
         */
        final int level;
        final long arriveTick;
        final Reason reason;
        /**
         * -1 until the first tick spent waiting for the edge chunk.
         */
        long loadSince = -1;
        /**
         * Set on the first tick after arrival. While it is null, no chunk ticket has been taken.
         */
        @Nullable BlockPos edge;

        Pending(int allyId, int defenderId, int count, int level, long arriveTick, Reason reason) {
            this.allyId = allyId;
            this.defenderId = defenderId;
            this.count = count;
            this.level = level;
            this.arriveTick = arriveTick;
            this.reason = reason;
        }
    }

    /** Подкрепление на месте. */
    static final class Squad {
        final int allyId;
        final int defenderId;
        /**
         * The planned size; members may be fewer after failed spawns.
         */
        final int count;
        final long arrived;
        /**
         * UUIDs of spawned helpers; always empty for dormant squads.
         */
        final List<UUID> members = new ArrayList<>();
        /**
         * -1 while a threat is present or before calm is first seen.
         */
        long calmSince = -1;
        /**
         * -1 until the squad starts to leave.
         */
        long leaveSince = -1;
        /**
         * Helpers discarded alive so far, reported by thank.
         */
        int gone;
        /**
         * True for squads booked against a sleeping colony; only these add to defenceBonus.
         */
        final boolean dormant;

        Squad(int allyId, int defenderId, int count, long arrived, boolean dormant) {
            this.allyId = allyId;
            this.defenderId = defenderId;
            this.count = count;
            this.arrived = arrived;
            this.dormant = dormant;
        }
    }

    /** Повод для вызова подкрепления. */
    public enum Reason {
        /**
         * Marches rebuilt by restore always use RAID.
         */
        RAID, HORDE, WAR, FEUD;

        /**
         * The labels appear only in log lines.
         */
        String label() {
            return switch (this) {
                case RAID -> "набег подземелья";
                case HORDE -> "Мор";
                case WAR -> "война с игроком";
                case FEUD -> "набег соседей";
            };
        }
    }
}
