/*
 * Tracks whether a colony counts as frontier, records hunting days, splits woodcutters among jobs
 * and moves resources between colonies. tickConvoys runs per colony: it finds shortages, picks the
 * nearest non-hostile donor with surplus, debits that donor at once, then either starts a walking
 * convoy of villagers (startConvoy) or queues a Delivery in world data (schedule). tickActive then
 * drives live convoys through tickConvoy and tickCrossing and pays out deliveries that are due,
 * while tickFast moves boats and keeps chunks loaded around members every tick. Live convoys exist
 * only in the static CONVOYS list and CONVOY_MEMBERS set. onServerStopping turns them into
 * deliveries or refunds, and resetStatics clears them.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.ai.behavior.CaravanBehavior;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

/** Фронтир и обозы. Колония, основанная без леса рядом, становится фронтирной и один раз получает
 * помощь. Колония с дефицитом получает обоз от ближайшего соседа с избытком: отрядом жителей или
 * заочной доставкой. Заочные доставки хранятся в {@link ColonyManager} и переживают рестарт. */
public final class Frontier {
    private static final Logger LOGGER = LogUtils.getLogger();

    // =================== обозы между колониями ===================

    public static final String CARAVANS = "frontier_caravans";

    /**
     * Walking convoys in progress; this list is not saved with the world. Entries leave it only
     * through end(), which also clears their UUIDs from CONVOY_MEMBERS.
     */
    private static final List<Convoy> CONVOYS = new ArrayList<>();
    /** Кто сейчас в обозе — для дешёвой проверки {@link #isConvoy}. */
    private static final Set<UUID> CONVOY_MEMBERS = new HashSet<>();
    /**
     * Resources checked for shortage, in this order before shortages() re-sorts them by how empty
     * they are.
     */
    private static final Resource[] CONVOY_RESOURCES = {
            Resource.FOOD, Resource.WOOD, Resource.STONE, Resource.IRON};
    /** Запас меньше 1/NEED_DIVISOR лимита — дефицит; донор отдаёт только то, что сверх {@link #DONOR_SHARE} лимита. */
    private static final int NEED_DIVISOR = 4;
    /**
     * Fraction of its cap a donor keeps: with cap 100 it keeps round(60) = 60, so a stock of 75
     * gives a surplus of 15.
     */
    private static final float DONOR_SHARE = 0.6f;
    /**
     * Upper bound on one shipment, whatever the surplus and the free space.
     */
    private static final int CONVOY_MAX_AMOUNT = 32;
    /**
     * A shipment smaller than this is not sent, and a donor whose surplus is below it is not
     * picked at all.
     */
    private static final int CONVOY_MIN_AMOUNT = 4;
    /** Базовый бюджет хода обоза в тиках; к нему добавляется по 20 тиков на блок пути. */
    private static final long CONVOY_BUDGET_BASE = 6000;
    /**
     * Floor on the travel time of any queued delivery, used by both schedule and stow.
     */
    private static final long DELIVERY_MIN_TICKS = 200;
    /**
     * At most this many villagers walk in one convoy.
     */
    private static final int CONVOY_MEMBERS_MAX = 3;
    /**
     * Radius around the leader within which the boat-boarding news is announced.
     */
    private static final double NEWS_RADIUS = 256.0;
    /**
     * How far ahead of the leader, toward the target, BoatNav.waterAhead looks for water.
     */
    private static final int CROSS_LOOKAHEAD = 48;
    /**
     * Boats are boarded only when the embark point found ahead is this close to the leader.
     */
    private static final double CROSS_EMBARK_DIST = 24.0;
    /** Сколько тиков ждать переправы, прежде чем снять отставших с лодок. */
    private static final long CROSS_BUDGET = 3000;
    /**
     * Extra ticks per water block on a queued delivery: 30 water blocks add 300 ticks.
     */
    private static final long DELIVERY_TICKS_PER_WATER_BLOCK = 10;

    private Frontier() {}

    /** Обнуляет статичное состояние обозов и лодок. */
    public static void resetStatics() {
        CONVOYS.clear();
        CONVOY_MEMBERS.clear();
        // Boat state is cleared together with the convoys, so no boat keeps steering a member of a
        // discarded convoy.
        BoatNav.resetStatics();
    }

    // =================== фронтир: основание ===================

    /** Фронтирная ли колония (см. {@link #onFounded}). */
    public static boolean frontier(ColonyState c) {
        // onFounded stores 1 here, and any positive value counts as frontier.
        return c.stat("frontier") > 0;
    }

    /** Колония основана: если брёвен рядом меньше 12, она фронтирная и один раз получает дерево
     * и знание кладки. */
    public static void onFounded(ServerLevel level, ColonyState c, SiteFinder.Site site) {
        BlockPos at = c.altarPos;
        // площадку не оценивали — считаем брёвна вокруг алтаря сами, если чанк загружен
        int logs = site.logs();
        if (logs == 0 && SiteFinder.isLoaded(level, new SiteFinder.Candidate(at.getX(), at.getZ()))) {
            logs = SiteFinder.countLogs(level, at.getX(), at.getY() - 1, at.getZ(), 24);
        }
        // With 12 or more logs the colony gets no frontier flag and no gift.
        if (logs >= 12) {
            LOGGER.info("elnofen: {} — площадку не оценивали, но лес рядом есть ({} брёвен): не фронтир",
                    c, logs);
            return;
        }
        // The frontier flag is set before the gift check, so the flag is restored even when the
        // gift was already given.
        c.stats.put("frontier", 1);
        // разовая помощь фронтирной колонии: дерево и кладка
        if (c.stat("frontier_gift") <= 0) {
            c.stats.put("frontier_gift", 1);
            // given is the amount Economy.credit reports as credited, and this is the figure that
            // the log and the announcement show.
            int given = Economy.credit(c, Resource.WOOD, 60, "gift");
            // A Set-style add returns false when masonry is already known, so the log mentions the
            // grant only when it is new.
            boolean mason = c.researched.add(Research.MASONRY);
            LOGGER.info("elnofen: {} — фронтир: разовая помощь {} дерева{}", c, given,
                    mason ? " и грамота на каменоломню" : "");
            ColonyManager.announceAll(level.getServer(),
                    Component.translatable("elnofen.frontier.founded", c.name, given), 1);
        }
    }

    // =================== охота: убитый зверь кормит несколько дней ===================

    /** Убит зверь — запоминаем день охоты. */
    public static void onAnimalKilled(ServerLevel level, ColonyState c) {
        // The day is stored plus one, so the value 0 still means that no animal was ever killed.
        c.stats.put("hunt_day", day(level) + 1);
    }

    /** Охота «живёт» пять дней после последнего убитого зверя. */
    public static boolean game(ServerLevel level, ColonyState c) {
        int d = c.stat("hunt_day");
        // Example: a kill on day 10 stores 11, and game() stays true for days 10 to 15, because 15
        // - 10 = 5.
        return d > 0 && day(level) - (d - 1) <= 5;
    }

    private static int day(ServerLevel level) {
        // Day index taken from the overworld clock at 24000 ticks per day.
        return (int) (level.getOverworldClockTime() / 24000L);
    }

    /** Раскладка лесорубов: сначала по слотам рощ, остальные рубят лес, пока хватает брёвен,
     * прочие простаивают. */
    public static Woodcut woodcut(int team, int grove, int available) {
        // Example: team 5, grove 2, available 1 gives g = 2, rest = 3, busy = 1, idle = 2. A
        // negative grove count is clamped to 0, and grove can never take more than the team.
        int g = Math.min(team, Math.max(0, grove));
        int rest = team - g;
        int busy = Math.min(rest, available);
        return new Woodcut(g, busy, rest - busy);
    }

    /** Слоты рода занятий по работающим зданиям колонии этого типа. */
    public static int slots(ColonyState c, ru.elnofen.core.colony.BuildingType type,
            Job job) {
        int total = 0;
        for (ru.elnofen.core.colony.Building b : c.buildings) {
            // Only functional buildings of the given type count, and each adds its job slots for
            // its own level.
            if (b.type == type && b.isFunctional()) total += b.type.jobSlots(b.level).getOrDefault(job, 0);
        }
        return total;
    }

    // =================== обозы между колониями ====================

    public static boolean isConvoy(WarVillager w) {
        // The isEmpty test skips the UUID lookup when no convoy is running, which is the common
        // case.
        return !CONVOY_MEMBERS.isEmpty() && CONVOY_MEMBERS.contains(w.getUUID());
    }

    public static List<Convoy> convoys() {
        // Returns the live list, so callers see convoys that are added and ended later.
        return CONVOYS;
    }

    /** Обоз жителя. Только для участников (проверка дешевле, чем поиск в {@link #CONVOYS}). */
    public static Convoy convoyOf(WarVillager w) {
        if (!isConvoy(w)) return null;
        // Linear scan; isConvoy has already ruled out most villagers.
        for (Convoy c : CONVOYS) if (c.members.contains(w.getUUID())) return c;
        return null;
    }

    /** Группа обоза для {@link CaravanBehavior}; null, если жителя нет в обозе или у обоза нет цели. */
    public static CaravanBehavior.Group groupOf(WarVillager w) {
        Convoy c = convoyOf(w);
        // During a boat crossing target is null, so CaravanBehavior gets no group while the convoy
        // is afloat.
        return c != null && c.target != null ? new CaravanBehavior.Group(c.leader, c.members, c.target) : null;
    }

    /** Колония уже в каком-то обозе — второй не пускать. */
    private static boolean involved(int colonyId) {
        // Only the donor is checked, by startConvoy, so a donor runs one walking convoy at a time;
        // queued deliveries do not count.
        for (Convoy c : CONVOYS) if (c.donorId == colonyId || c.receiverId == colonyId) return true;
        return false;
    }

    /** Взаимопомощь: колония с дефицитом получает груз от ближайшего соседа с избытком. Груз
     * списывается у донора сразу; если отряд не собрался, доставка идёт заочно. */
    public static void tickConvoys(ServerLevel level, ColonyState colony, List<ColonyState> all, long now) {
        // Destroyed colonies never receive anything, and setting convoysPerDay to zero or below
        // turns convoys off.
        if (colony.destroyed || Config.convoysPerDay <= 0) return;
        // The daily counter is keyed on day + 1, so the default stat value 0 never matches today
        // and the counter resets on the first call of each day.
        int today = day(level) + 1;
        if (colony.stat("convoy_day") != today) {
            colony.stats.put("convoy_day", today);
            colony.stats.put("convoys_today", 0);
        }
        int dispatched = 0;
        for (Resource r : shortages(colony)) {
            // Stops at the daily limit, which counts convoys to this receiver across calls, and
            // also at the number sent in this call.
            if (colony.stat("convoys_today") >= Config.convoysPerDay || dispatched >= Config.convoysPerDay) break;
            ColonyState donor = pickDonor(colony, all, r);
            if (donor == null) continue;
            // Same surplus formula as pickDonor. Example: donor food 90 of cap 100 gives 90 - 60 =
            // 30; receiver 10 of 120 has space 110; amount = min(32, 30) = 30.
            int surplus = donor.get(r) - Math.round(donor.cap(r) * DONOR_SHARE);
            int space = colony.cap(r) - colony.get(r);
            int amount = Math.min(CONVOY_MAX_AMOUNT, Math.min(surplus, space));
            // A nearly full receiver can leave too little space, and then this resource is skipped
            // without a debit.
            if (amount < CONVOY_MIN_AMOUNT) continue;
            // The cargo leaves the donor here, before anyone walks. Every later path either
            // credits it to the receiver or refunds the donor, except a convoy that is wiped out.
            Economy.debit(donor, r, amount, "caravan");
            colony.stat("convoys_today", 1);
            colony.stat(CARAVANS, 1);
            donor.stat(CARAVANS, 1);
            dispatched++;
            // If no squad can be formed, the same cargo is queued as an offline delivery instead.
            if (!startConvoy(level, donor, colony, r, amount, now)) schedule(level, donor, colony, r, amount, now);
        }
    }

    // =================== дефицит, выбор донора ===================

    /** Ресурсы с запасом ниже четверти лимита, нуждающийся — первым. */
    private static List<Resource> shortages(ColonyState colony) {
        List<Resource> need = new ArrayList<>();
        for (Resource r : CONVOY_RESOURCES) {
            int cap = colony.cap(r);
            // The threshold uses integer division: cap 100 counts as a shortage below 25, and a
            // cap under 4 gives threshold 0, so that resource is never short.
            if (cap > 0 && colony.get(r) < cap / NEED_DIVISOR) need.add(r);
        }
        // Most depleted first. Example: food 5/100 (0.05) goes before wood 20/200 (0.10).
        need.sort(Comparator.comparingDouble(r -> (double) colony.get(r) / Math.max(1, colony.cap(r))));
        return need;
    }

    /** Ближайший сосед с избытком этого ресурса, без вражды. */
    private static ColonyState pickDonor(ColonyState colony, List<ColonyState> all, Resource r) {
        ColonyState best = null;
        double bestD = Double.MAX_VALUE;
        for (ColonyState o : all) {
            // Both colonies need an altar, because altar positions give the distance and the
            // convoy targets.
            if (o == colony || o.destroyed || o.altarPos == null || colony.altarPos == null) continue;
            // Either side holding a negative relation rules the pair out, as does an active feud.
            if (colony.relation(o.id) < 0 || o.relation(colony.id) < 0) continue;
            if (Relations.feuding(colony, o)) continue;
            if (o.get(r) - Math.round(o.cap(r) * DONOR_SHARE) < CONVOY_MIN_AMOUNT) continue;
            // Squared distances are compared, and on a tie the colony found first in the list
            // wins.
            double d = o.altarPos.distSqr(colony.altarPos);
            if (d < bestD) {
                bestD = d;
                best = o;
            }
        }
        return best;
    }

    // =================== отряд-обоз: выход, погоня, доставка ====================

    /** Дальность обоза: с {@link Research#FAR_ROADS} больше. */
    public static double convoyRange(ColonyState donor) {
        // Maximum distance in blocks between altars for a walking convoy; a longer trip falls back
        // to an offline delivery.
        return donor != null && donor.active(Research.FAR_ROADS) ? 800.0 : 640.0;
    }

    /** Выводит отряд-обоз из донора; false — отряд не собрался, и груз пойдёт заочно. */
    private static boolean startConvoy(ServerLevel level, ColonyState donor, ColonyState receiver, Resource r,
            int amount, long now) {
        // Any of these conditions sends the cargo offline: a sleeping colony, war or alarm at the
        // donor, or a donor already running a walking convoy.
        if (donor.asleep || receiver.asleep || donor.warActive() || donor.alarmActive(now) || involved(donor.id)) {
            return false;
        }
        // The donor's altar must be loaded, and the receiver's altar must lie at least 8 blocks
        // inside the world edge.
        if (!ColonyManager.isLoaded(level, donor.altarPos) || !WorldEdge.inside(level, receiver.altarPos, 8)) {
            return false;
        }
        if (distance(donor, receiver) > convoyRange(donor)) return false;
        List<WarVillager> free = new ArrayList<>();
        for (WarVillager w : ColonyManager.get().aliveMembers(level, donor)) {
            Job job = w.getJob();
            // Villagers who are busy, leaders or hurt below half health are never drafted.
            if (w.isPanicking() || w.isRetreating() || w.isLeader() || w.isSleeping()) continue;
            if (job.isWarParty() || job == Job.SCOUT || job == Job.LOOKOUT || job == Job.TRADER
                    || job == Job.HEALER || job == Job.BUILDER) continue;
            if (Relations.onMission(w) || w.getHealth() < w.getMaxHealth() * 0.5f) continue;
            free.add(w);
        }
        // в колонии должно остаться хотя бы четверо
        if (free.size() < 2 || ColonyManager.get().aliveMembers(level, donor).size() - 2 < 4) return false;
        // Nearest to the donor's altar first; index 0 becomes the leader.
        free.sort(Comparator.comparingDouble(w -> w.distanceToSqr(Vec3.atCenterOf(donor.altarPos))));
        Convoy convoy = new Convoy(donor.id, receiver.id, r, amount, now,
                CONVOY_BUDGET_BASE + 20L * (long) distance(donor, receiver));
        // Example: 7 alive and 5 free gives min(3, min(5, 3)) = 3; 6 alive gives 2. The check
        // above guarantees at least two.
        int count = Math.min(CONVOY_MEMBERS_MAX,
                Math.min(free.size(), ColonyManager.get().aliveMembers(level, donor).size() - 4));
        for (int i = 0; i < count; i++) {
            WarVillager w = free.get(i);
            convoy.members.add(w.getUUID());
            w.setMood(i == 0 ? Mood.STAR : Mood.COIN, 80);
        }
        convoy.leader = convoy.members.get(0);
        // Members walk to the receiver's rally point, and arrival is judged by distance to it.
        convoy.target = receiver.rally();
        CONVOYS.add(convoy);
        // Kept in step with CONVOYS so that isConvoy needs no list scan.
        CONVOY_MEMBERS.addAll(convoy.members);
        ColonyManager.get().taunt(level, donor, "convoy", free.get(0), 0L);
        LOGGER.info("elnofen: обоз {} → {}: {} {} ({} человек, бюджет {} тиков)",
                donor, receiver, amount, r, count, convoy.budget);
        ColonyEvents.post(new ColonyEvents.CaravanDeparted(donor, ColonyEvents.CaravanKind.CONVOY, receiver,
                receiver.altarPos, (int) distance(donor, receiver), convoy.budget, Map.of(r, amount), count));
        return true;
    }

    /**
     * Straight-line distance between the two altars; both altarPos values must be non-null.
     */
    private static double distance(ColonyState a, ColonyState b) {
        return Math.sqrt(a.altarPos.distSqr(b.altarPos));
    }

    /** Заочная доставка: срок по расстоянию плюс время на воду по пути. */
    private static void schedule(ServerLevel level, ColonyState donor, ColonyState receiver, Resource r,
            int amount, long now) {
        int water = BoatNav.waterBetween(level, donor.altarPos, receiver.altarPos);
        // Walking time at 4 blocks per second (20 ticks each): 400 blocks give 2000 ticks, and 50
        // water blocks add 500 more, for 2500. The 200-tick floor applies to distances under 40
        // blocks.
        long travel = Math.max(DELIVERY_MIN_TICKS, (long) (distance(donor, receiver) / 4.0 * 20.0))
                + water * DELIVERY_TICKS_PER_WATER_BLOCK;
        pending(level).add(new Delivery(donor.id, receiver.id, r, amount, now + travel));
        // The queue lives in saved world data, so it is marked dirty after each change.
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: обоз {} → {} заочно: {} {}, прибытие через {} тиков{}",
                donor, receiver, amount, r, travel,
                water > 0 ? " (с переправой через " + water + " блоков воды)" : "");
        ColonyEvents.post(new ColonyEvents.CaravanDeparted(donor, ColonyEvents.CaravanKind.CONVOY, receiver,
                receiver.altarPos, (int) distance(donor, receiver), travel, Map.of(r, amount), 0));
    }

    /** Отложенные доставки хранятся в данных мира и переживают рестарт. */
    private static List<Delivery> pending(ServerLevel level) {
        // The list held by ColonyManager's world data; changes to it need markDirty to be saved.
        return ColonyManager.data(level.getServer()).deliveries;
    }

    private static Component cargo(Resource r, int amount) {
        return Component.literal(amount + " ").append(Component.translatable(r.translationKey()));
    }

    /** Груз у ворот: дополнил запасы, что не влезло — обратно донору, отношения пошли в плюс. */
    private static void deliver(ServerLevel level, ColonyState donor, ColonyState receiver,
            Resource r, int amount, Convoy convoy) {
        int gave = Economy.credit(receiver, r, amount, "convoy");
        // Whatever the receiver cannot hold goes back to the donor.
        if (gave < amount) Economy.credit(donor, r, amount - gave, "convoy");
        ColonyEvents.post(new ColonyEvents.CaravanArrived(donor,
                ColonyEvents.CaravanKind.CONVOY, receiver, receiver.altarPos,
                Map.of(r, gave), convoy == null ? 0 : convoy.members.size(), convoy == null));
        // Each arrival raises the receiver's relation toward the donor by 2.
        Relations.changeRelation(level, receiver, donor, 2);
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: обоз {} → {} доставлен{}: {} {}",
                donor, receiver, convoy == null ? " (заочно)" : "", gave, r);
    }

    /** Ведёт идущие обозы и выдаёт заочные доставки, чей срок настал. */
    public static void tickActive(ServerLevel level, long now) {
        // Iterates over a copy because tickConvoy can call end(), which removes from CONVOYS.
        for (Convoy c : new ArrayList<>(CONVOYS)) tickConvoy(level, c, now);
        List<Delivery> q = pending(level);
        if (q.isEmpty()) return;
        for (Delivery d : new ArrayList<>(q)) {
            if (now < d.dueTick()) continue;
            // The entry is removed before payout, so an error during payout cannot cause a second
            // payment.
            q.remove(d);
            ColonyManager.markDirty(level);
            ColonyState donor = ColonyManager.colony(level, d.donorId());
            ColonyState receiver = ColonyManager.colony(level, d.receiverId());
            // The receiver gets the cargo if it still stands. If not, a standing donor gets a
            // refund, and if neither stands the cargo is dropped.
            if (receiver != null && !receiver.destroyed && donor != null) {
                deliver(level, donor, receiver, d.resource(), d.amount(), null);
            } else if (donor != null && !donor.destroyed) {
                Economy.credit(donor, d.resource(), d.amount(), "convoy");
                LOGGER.info("elnofen: заочный обоз #{} -> #{} вернулся: получателя нет",
                        d.donorId(), d.receiverId());
                ColonyEvents.post(new ColonyEvents.CaravanLost(donor,
                        ColonyEvents.CaravanKind.CONVOY, receiver,
                        receiver != null ? receiver.altarPos : donor.altarPos, "no_receiver",
                        java.util.Map.of()));
            }
        }
    }

    /** Каждый тик: лодки и тикеты чанков вокруг живых участников обозов. */
    public static void tickFast(ServerLevel level) {
        // Boats are advanced first, so crossing state is current when tickConvoy reads it.
        BoatNav.tickAll(level, level.getGameTime());
        for (Convoy c : CONVOYS) {
            for (UUID u : c.members) {
                if (level.getEntity(u) instanceof WarVillager w && w.isAlive()) {
                    // Each living member holds chunks loaded in radius 3 around itself, renewed
                    // every tick, so a convoy keeps moving in areas no player is in.
                    level.getChunkSource().addTicketWithRadius(
                            TicketType.PORTAL,
                            ChunkPos.containing(w.blockPosition()), 3);
                }
            }
        }
    }

    private static void tickConvoy(ServerLevel level, Convoy c, long now) {
        ColonyState donor = ColonyManager.colony(level, c.donorId);
        ColonyState receiver = ColonyManager.colony(level, c.receiverId);
        // A missing, destroyed or asleep colony ends the walking convoy.
        if (donor == null || receiver == null || donor.destroyed || receiver.destroyed || donor.asleep) {
            // донор уснул — груз уходит заочно; иначе возвращаем его донору
            if (donor != null && !donor.destroyed && !c.delivered && donor.asleep
                    && receiver != null && !receiver.destroyed) {
                stow(level, donor, receiver, c, now);
                end(c, "колония уснула, груз идёт заочно");
                return;
            }
            // Otherwise the undelivered cargo goes back to a standing donor. A delivered flag
            // means it was already paid or refunded.
            if (donor != null && !donor.destroyed && !c.delivered) {
                Economy.credit(donor, c.resource, c.amount, "convoy");
                ColonyEvents.post(new ColonyEvents.CaravanLost(donor,
                        ColonyEvents.CaravanKind.CONVOY, receiver,
                        receiver != null ? receiver.altarPos : donor.altarPos, "no_receiver",
                        java.util.Map.of()));
            }
            end(c, "колония недоступна");
            return;
        }
        List<WarVillager> members = new ArrayList<>();
        WarVillager leader = null;
        for (UUID u : c.members) {
            // Members who are unloaded or dead are left out of this tick's squad.
            if (level.getEntity(u) instanceof WarVillager w && w.isAlive()) {
                members.add(w);
                if (u.equals(c.leader)) leader = w;
            }
        }
        if (members.isEmpty()) {
            // When every member is dead the cargo is lost and is not refunded.
            if (!c.delivered) ColonyEvents.post(new ColonyEvents.CaravanLost(donor,
                    ColonyEvents.CaravanKind.CONVOY, receiver, receiver.altarPos, "perished",
                    java.util.Map.of(c.resource, c.amount)));
            end(c, "обоз перебит");
            return;
        }
        // If the leader is gone, the first living member takes over for the following ticks.
        if (leader == null) { leader = members.get(0); c.leader = leader.getUUID(); }
        // While boats are in use, the walking logic below is skipped.
        if (tickCrossing(level, c, members, leader, donor, receiver, now)) return;
        if (c.phase == Convoy.Phase.GO) {
            // Arrival counts within 12 blocks of the receiver's rally point.
            if (leader.blockPosition().closerThan(c.target, 12.0)) {
                // Set before payout so that no later failure path refunds the cargo.
                c.delivered = true;
                deliver(level, donor, receiver, c.resource, c.amount, c);
                for (WarVillager w : members) w.setMood(Mood.HAPPY, 60);
                ColonyManager.get().taunt(level, receiver, "trade", null, 0);
                c.phase = Convoy.Phase.RETURN;
                c.target = donor.rally();
                // The return leg restarts the clock and uses the same budget as the outbound leg.
                c.since = now;
            } else if (now - c.since > c.budget) {
                // не дошли за лимит — груз возвращается донору, отряд идёт домой
                Economy.credit(donor, c.resource, c.amount, "convoy");
                c.delivered = true; // груз уже вернули, повторно не зачислять
                c.phase = Convoy.Phase.RETURN;
                c.target = donor.rally();
                c.since = now;
                LOGGER.info("elnofen: обоз {} → {} не дошёл, возвращается с грузом",
                        donor, receiver);
                ColonyEvents.post(new ColonyEvents.CaravanLost(donor,
                        ColonyEvents.CaravanKind.CONVOY, receiver, receiver.altarPos, "timeout",
                        java.util.Map.of()));
            }
        } else if (leader.blockPosition().closerThan(c.target, 10.0)
                || now - c.since > c.budget) {
            end(c, "вернулись");
        }
    }

    /** Переправа обоза через воду на лодках; true — обоз сейчас плывёт. */
    private static boolean tickCrossing(ServerLevel level, Convoy c, List<WarVillager> members,
            WarVillager leader, ColonyState donor, ColonyState receiver, long now) {
        if (c.crossing) {
            boolean on = false;
            // The crossing continues while any member is afloat and the 3000-tick limit has not
            // passed.
            for (WarVillager w : members) if (BoatNav.crossing(w)) on = true;
            if (on && now - c.crossSince <= CROSS_BUDGET) return true;
            // Stragglers still in boats at the limit are taken off them.
            for (WarVillager w : members) if (BoatNav.crossing(w)) BoatNav.cancel(w);
            c.crossing = false;
            // The walking target saved at boarding is restored.
            c.target = c.goal;
            // Example: since 1000, boarding at 5000, landing at 6500 moves since to 2500, so the
            // 1500 ticks on water are not counted.
            c.since += now - c.crossSince; // время переправы в бюджет хода не идёт
            LOGGER.info("elnofen: обоз {} → {} переправился{}", donor, receiver,
                    on ? " не весь — отставшие сняты с лодок" : "");
            return false;
        }
        // No crossing near the target, or while no target is set.
        if (c.target == null || leader.blockPosition().closerThan(c.target, 12.0)) return false;
        BoatNav.Span span = BoatNav.waterAhead(level, leader.blockPosition(), c.target, CROSS_LOOKAHEAD);
        // Water must lie ahead within the lookahead and start within 24 blocks of the leader.
        if (span == null || !span.embark().closerThan(leader.blockPosition(), CROSS_EMBARK_DIST)) return false;
        // Without a landing point the boats head straight for the walking target.
        BlockPos landing = span.landing() != null ? span.landing() : c.target;
        int boarded = 0;
        for (WarVillager w : members) {
            if (BoatNav.cross(w, landing, null)) boarded++;
        }
        // If nobody could board, the squad keeps walking and may try again on a later tick.
        if (boarded == 0) return false; // лодок нет — идём пешком
        c.goal = c.target;
        // A null target marks the crossing for groupOf and for the next tickCrossing call.
        c.target = null; // пока плывём, пешей цели нет
        c.crossing = true;
        c.crossSince = now;
        c.crossings++;
        ColonyManager.announce(level, leader.blockPosition(),
                Component.translatable("elnofen.convoy.toast"),
                Component.translatable("elnofen.convoy.boats",
                        donor.displayName(), receiver.displayName()), 0, NEWS_RADIUS, true);
        LOGGER.info("elnofen: обоз {} → {} садится в лодки у {}: воды {} блоков, высадка у {}",
                donor, receiver, span.embark(), span.water(), landing);
        return true;
    }

    /** Незавершённый обоз переводится в заочную доставку на оставшийся срок. */
    private static void stow(ServerLevel level, ColonyState donor, ColonyState receiver, Convoy c, long now) {
        // Remaining walking time, which is negative when over budget. It is capped at
        // straight-line travel time and floored at 200 ticks. Example: budget 10000 and 3000
        // elapsed leave 7000; 300 blocks cap it at 1500.
        long left = c.budget - (now - c.since);
        // не дольше, чем идти по прямой
        if (donor.altarPos != null && receiver.altarPos != null) {
            left = Math.min(left, (long) (distance(donor, receiver) / 4.0 * 20.0));
        }
        pending(level).add(new Delivery(donor.id, receiver.id, c.resource, c.amount,
                now + Math.max(DELIVERY_MIN_TICKS, left)));
        // Marks the cargo as handed off, so end() and later paths do not refund it.
        c.delivered = true;
        ColonyManager.markDirty(level);
    }

    /** На остановке сервера незавершённые обозы становятся заочными доставками, а без получателя
     * возвращают груз донору. */
    public static void onServerStopping(MinecraftServer server) {
        if (CONVOYS.isEmpty()) return;
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        for (Convoy c : new ArrayList<>(CONVOYS)) {
            // Delivered convoys, including those already on the return leg, only need ending.
            if (!c.delivered) {
                ColonyState donor = ColonyManager.colony(level, c.donorId);
                ColonyState receiver = ColonyManager.colony(level, c.receiverId);
                if (donor != null && !donor.destroyed) {
                    // With the receiver gone, the donor is refunded; if the donor is gone too, the
                    // cargo is dropped.
                    if (receiver != null && !receiver.destroyed) stow(level, donor, receiver, c, now);
                    else { Economy.credit(donor, c.resource, c.amount, "convoy");
                        c.delivered = true; ColonyManager.markDirty(level); }
                }
            }
            // Every convoy is ended, because walking convoys are not saved.
            end(c, "сервер остановлен");
        }
    }

    private static void end(Convoy c, String verdict) {
        CONVOYS.remove(c);
        // Clears the member index so these villagers are no longer treated as convoy members.
        CONVOY_MEMBERS.removeAll(c.members);
        LOGGER.info("elnofen: обоз #{} -> #{} завершён: {}", c.donorId, c.receiverId, verdict);
    }

    // ================= отладка: чем колония кормится и рубит =================

    /** Отладочная строка по живым жителям. */
    public static void debug(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        // Builds the log line only when debug output is on.
        if (!Debug.ENABLED) return;
        Map<Job, Integer> jobs = new EnumMap<>(Job.class);
        int outside = 0;
        for (WarVillager w : alive) {
            jobs.merge(w.getJob(), 1, Integer::sum);
            // Lumberjacks whose workplace is not a tree farm count as cutting in the open forest.
            if (w.getJob() == Job.LUMBERJACK
                    && Economy.workplace(level, colony, w) != BuildingType.TREE_FARM) {
                outside++;
            }
        }
        int lumberjacks = jobs.getOrDefault(Job.LUMBERJACK, 0);
        int logs = Forest.available(colony, now);
        int busy = Math.min(outside, logs);
        // Same split as woodcut(): lumberjacks at tree farms are grove workers, and outside
        // cutters are busy only up to the number of available logs.
        line(level, colony, jobs, new Woodcut(lumberjacks - outside, busy, outside - busy), logs, now, "");
    }

    /** Отладочная строка для спящей колонии по готовой раскладке. */
    public static void debugDormant(ServerLevel level, ColonyState colony, Map<Job, Integer> jobs, Woodcut cut,
            long now) {
        if (!Debug.ENABLED) return;
        line(level, colony, jobs, cut, Forest.available(colony, now), now, " (спит)");
    }

    private static void line(ServerLevel level, ColonyState colony, Map<Job, Integer> jobs, Woodcut cut, int logs,
            long now, String tag) {
        StringBuilder food = new StringBuilder();
        int farmers = jobs.getOrDefault(Job.FARMER, 0);
        int fields = slots(colony, BuildingType.FARM, Job.FARMER);
        if (farmers > 0 && colony.has(BuildingType.FARM)) {
            // At least one field is shown, but never more fields than there are farmers.
            append(food, "поле×" + Math.min(farmers, Math.max(1, fields)));
        }
        if (farmers > 0 && colony.has(BuildingType.ANIMAL_PEN)) {
            append(food, "загон×"
                    + Math.min(farmers, Math.max(1, slots(colony, BuildingType.ANIMAL_PEN, Job.FARMER))));
        }
        int hunters = jobs.getOrDefault(Job.HUNTER, 0);
        if (hunters > 0) {
            append(food, "охота×" + hunters + (game(level, colony) ? " (зверь есть)" : " (зверя нет — 0)"));
        }
        if (Economy.noFoodSource(colony)) {
            // With no food source, idle woodcutters, farmers and hunters with no game are listed
            // as gathering.
            int gatherers = cut.idle() + jobs.getOrDefault(Job.FARMER, 0)
                    + (hunters > 0 && !game(level, colony) ? hunters : 0);
            append(food, "собирательство×" + gatherers);
        }
        if (food.isEmpty()) {
            append(food, "ничем (запасы " + colony.get(Resource.FOOD) + ")");
        }
        StringBuilder wood = new StringBuilder();
        if (cut.grove() > 0) append(wood, "роща×" + cut.grove());
        if (cut.busy() > 0) append(wood, "лес×" + cut.busy());
        if (cut.idle() > 0) append(wood, "валежник×" + cut.idle());
        // The caravan tally is added to the wood sources shown.
        if (colony.stat(CARAVANS) > 0) append(wood, "обозов " + colony.stat(CARAVANS));
        if (wood.isEmpty()) append(wood, "ниоткуда");
        LOGGER.info("elnofen[debug] {}{}: фронтир={} брёвен {}/{} (бедный лес={}) | еда {}/{} ← {} | дерево {}/{} ← {}",
                colony, tag, frontier(colony) ? "да" : "нет", logs, Forest.known(colony),
                Economy.forestPoorKnown(colony, now), colony.get(Resource.FOOD), colony.cap(Resource.FOOD), food,
                colony.get(Resource.WOOD), colony.cap(Resource.WOOD), wood);
    }

    private static void append(StringBuilder sb, String part) {
        // Joins the parts with " + ".
        if (!sb.isEmpty()) sb.append(" + ");
        sb.append(part);
    }

    /**
     * One queued offline shipment, saved in world data and paid out by tickActive once dueTick has
     * passed.
     */
    public record Delivery(int donorId, int receiverId, Resource resource, int amount, long dueTick) {
        /**
         * Missing fields read as defaults, and the resource is stored by its key. An unknown key
         * loads as FOOD, so a bad entry still pays out.
         */
        public static final Codec<Delivery> CODEC =
                RecordCodecBuilder.create(i -> i.group(
                        Codec.INT.optionalFieldOf("donor", 0)
                                .forGetter(Delivery::donorId),
                        Codec.INT.optionalFieldOf("receiver", 0)
                                .forGetter(Delivery::receiverId),
                        Codec.STRING.optionalFieldOf("resource", "food")
                                .forGetter(d -> d.resource.key),
                        Codec.INT.optionalFieldOf("amount", 0)
                                .forGetter(Delivery::amount),
                        Codec.LONG.optionalFieldOf("due", 0L)
                                .forGetter(Delivery::dueTick)
                ).apply(i, (d, r, res, a, due) -> {
                    Resource rr = Resource.byKey(res);
                    return new Delivery(d, r, rr != null ? rr : Resource.FOOD, a, due);
                }));
    }

    /**
     * Mutable state of one walking convoy, kept only in CONVOYS and changed only on the server
     * tick.
     */
    public static final class Convoy {
        public final int donorId, receiverId;
        public final Resource resource;
        public final int amount;
        public final List<UUID> members = new ArrayList<>();
        /**
         * May be reassigned to another living member when the original leader is gone.
         */
        public UUID leader;
        /**
         * Null while the convoy is afloat; goal holds the value that target returns to afterwards.
         */
        public BlockPos target;
        public enum Phase { GO, RETURN }
        public Phase phase = Phase.GO;
        /**
         * Start tick of the current leg. It is reset for the return leg and moved forward by the
         * time spent crossing water.
         */
        public long since;
        /**
         * True once the cargo has been paid to the receiver, refunded, or queued offline; no path
         * pays it again after that.
         */
        public boolean delivered;
        /** Лимит хода в тиках — и на путь туда, и на обратный. */
        public final long budget;
        /** Обоз сейчас переправляется на лодках. */
        public boolean crossing;
        /** Цель, к которой вернуться после переправы. */
        public BlockPos goal;
        /**
         * Tick when boarding started, used for the crossing limit and for the budget shift.
         */
        public long crossSince;
        /**
         * Number of boardings, counted each time boats are taken.
         */
        public int crossings;

        Convoy(int donor, int receiver, Resource resource, int amount, long since, long budget) {
            this.donorId = donor;
            this.receiverId = receiver;
            this.resource = resource;
            this.amount = amount;
            this.since = since;
            this.budget = budget;
        }
    }

    /** Раскладка лесорубов (см. {@link #woodcut}): {@code grove} — в рощах, {@code busy} — рубят лес,
     * {@code idle} — без брёвен. */
    public record Woodcut(int grove, int busy, int idle) {}
}
