package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Дозорные на дальних башнях и стоянках колонии. Снимок бойца хранится при здании; заметив чужака, дозорный
 * появляется в мире, поднимает тревогу и бежит к алтарю с донесением.
 */
public final class Sentinels {
    private static final Logger LOGGER = LogUtils.getLogger();
    /** Башня дальше этого от алтаря считается дальней. */
    public static final double FAR = 128;
    /** Больше дозорных одновременно колония не держит. */
    public static final int MAX = 3;
    /** Дозорного берём, только если бойцов больше этого. */
    private static final int KEEP_FIGHTERS = 2;
    /** Сколько тиков развёрнутый дозорный бежит к алтарю, прежде чем уйти с донесением. */
    private static final long LINGER = 80;
    /** Сколько тиков после заступления дозорный ещё не высматривает чужаков. */
    private static final long REDEPLOY_GAP = 600;
    /** Сколько тиков донесение о чужаке считается свежим. */
    private static final long KNOWN_FRESH = 6000;
    /** Отправка живого бойца в дозор не чаще раза в столько тиков; отметка хранится в статистике колонии. */
    private static final long DISPATCH_EVERY = 6000;
    /**
     * Stored in the int-valued colony stats, which is why the tick is clamped when written.
     */
    private static final String DISPATCH_KEY = "sentinel_dispatch_tick";
    /** Развёрнутые дозорные по ключу «колония:здание». */
    private static final Map<String, Deployed> DEPLOYED = new HashMap<>();

    private Sentinels() {
    }

    public static void resetStatics() {
        DEPLOYED.clear();
    }

    /**
     * For example "3:17". Callers filter by the prefix "3:", so colony 31's "31:…" keys never
     * match colony 3.
     */
    private static String key(ColonyState colony, int buildingId) {
        return colony.id + ":" + buildingId;
    }

    /** Дальняя башня или стоянка, целая и годная для дозора. */
    public static boolean farTower(ColonyState colony, Building b) {
        // Distance to the altar is measured flat. A tower counts as far only if it is not within
        // FAR = 128 blocks.
        return (b.type == BuildingType.WATCHTOWER || b.type == BuildingType.CAMP)
                && b.isFunctional() && b.state != Building.State.DESTROYED
                && colony.altarPos != null
                && !WarMachine.flatCloser(b.center(), colony.altarPos, FAR);
    }

    /** Число дозорных колонии. */
    public static int count(ColonyState colony) {
        return colony.sentinels();
    }

    /**
     * Only archers, guards and knights can be picked. The KEEP_FIGHTERS count in fighters() uses
     * the wider isWarParty test.
     */
    private static boolean fighter(MemberSnapshot s, ColonyState colony) {
        Job j = s.job();
        return (j == Job.ARCHER || j == Job.GUARD || j == Job.KNIGHT) && !s.leader()
                && !Garrison.is(colony, s.uuid()); // гарнизон в дозор не берём
    }

    /** Порядок выбора в дозор: лучник, стражник, рыцарь. */
    private static int rank(Job j) {
        // Any other job ranks 2, but callers only pass the three fighter jobs.
        return j == Job.ARCHER ? 0 : j == Job.GUARD ? 1 : 2;
    }

    /** Сколько бойцов в списке, не считая гарнизона. */
    private static int fighters(List<MemberSnapshot> snaps, ColonyState colony) {
        int n = 0;
        for (MemberSnapshot s : snaps) {
            if (s.job().isWarParty() && !Garrison.is(colony, s.uuid())) {
                n++;
            }
        }
        return n;
    }

    /** Оставить жителя с башенного поста дозорным на этой башне. Вернёт true, если он остался. */
    static boolean claim(ServerLevel level, ColonyState colony, ColonyRuntime rt, WarVillager v, long now) {
        // A resident can be taken only from a tower post, onto the same far tower, and only while
        // it is empty.
        if (count(colony) >= MAX) {
            return false;
        }
        GuardPosts.Post post = GuardPosts.postOf(rt, v);
        if (post == null || post.type != GuardPosts.PostType.TOWER || post.buildingId < 0) {
            return false; // только башенный пост
        }
        Building tower = colony.building(post.buildingId);
        if (tower == null || tower.sentinel != null || !farTower(colony, tower)) {
            return false; // башня занята или не годится
        }
        // В дозор идут только бойцы, не вожак и не гарнизон.
        if (!v.getJob().isWarParty() || v.isLeader() || Garrison.is(colony, v.getUUID())) {
            return false;
        }
        // Progress from the runtime roster is merged in so the sentinel keeps it.
        MemberSnapshot snap = MemberSnapshot.of(v).mergeProgress(rt.roster.get(v.getUUID()));
        tower.sentinel = new Building.Sentinel(snap.withColony(colony.id), now);
        // The resident is dropped from members and dormant so they are not counted twice. From now
        // on they exist only as tower.sentinel.
        colony.members.remove(v.getUUID()); // теперь он числится при башне
        colony.dormant.removeIf(s -> s.uuid().equals(v.getUUID()));
        GuardPosts.release(rt, v.getId());
        LOGGER.info("elnofen: {} дозорный {} остаётся на {} (сон колонии)", colony, snap.name(), tower);
        return true;
    }

    /**
     * Занять свободные дальние башни бойцами из спящих, пока дозорных меньше {@link #MAX} и бойцов больше
     * {@link #KEEP_FIGHTERS}.
     */
    static void fill(ServerLevel level, ColonyState colony, long now) {
        for (Building b : colony.buildings) {
            // Rechecked for every building, because this loop itself adds sentinels.
            if (count(colony) >= MAX) {
                return;
            }
            // A tower whose sentinel is currently running with a report is not refilled.
            if (b.sentinel != null || !farTower(colony, b) || DEPLOYED.containsKey(key(colony, b.id))) {
                continue;
            }
            // Recounted each time because dormant shrinks as sentinels are taken. With
            // KEEP_FIGHTERS = 2, at least three dormant war-party fighters are needed to take one.
            if (fighters(colony.dormant, colony) <= KEEP_FIGHTERS) {
                return; // бойцов слишком мало - дом не оголяем
            }
            MemberSnapshot best = null;
            for (MemberSnapshot s : colony.dormant) {
                // The comparison is strict, so among equal ranks the earliest in dormant wins.
                if (fighter(s, colony) && s.health() >= 0.5F
                        && (best == null || rank(s.job()) < rank(best.job()))) {
                    best = s;
                }
            }
            if (best == null) {
                continue; // годного бойца нет
            }
            colony.dormant.remove(best);
            b.sentinel = new Building.Sentinel(best.withColony(colony.id), now);
            LOGGER.info("elnofen: {} дозорный {} заступает на {} из спящих", colony, best.name(), b);
        }
    }

    /** Пробуждение колонии: снимаем дозорных с башен, которые больше не годятся. */
    static void onWake(ServerLevel level, ColonyState colony, long now) {
        for (Building b : colony.buildings) {
            if (b.sentinel != null && !farTower(colony, b)) {
                release(colony, b, "башня рядом с алтарём или сломана");
            }
        }
    }

    /** Снять дозорного: его снимок возвращается к спящим. */
    static void release(ColonyState colony, Building b, String reason) {
        MemberSnapshot snap = b.sentinel.member();
        b.sentinel = null;
        // Any existing copy of this resident is removed first, so dormant never holds two entries
        // for one uuid.
        colony.dormant.removeIf(s -> s.uuid().equals(snap.uuid()));
        colony.dormant.add(snap.withColony(colony.id));
        LOGGER.info("elnofen: {} дозорный {} снят с {} ({})", colony, snap.name(), b, reason);
    }

    /**
     * Вернуть дозорного на его башню. Если башня занята или не годится - он появляется дома через
     * {@link ShadowMarch#appearHome}.
     */
    static void restore(ServerLevel level, ColonyState colony, int buildingId, MemberSnapshot snap, long now) {
        // A negative id means there is no tower to return to, so the resident goes home.
        Building b = buildingId >= 0 ? colony.building(buildingId) : null;
        if (b == null || b.sentinel != null || !farTower(colony, b)) {
            ShadowMarch.appearHome(level, colony, snap, now);
            return;
        }
        b.sentinel = new Building.Sentinel(snap.withColony(colony.id), now);
        // Тело жителя ещё в мире - поглощаем его и убираем дубль из спящих.
        if (level.getEntity(snap.uuid()) instanceof WarVillager stray && stray.isAlive()) {
            Simulation.absorb(level, colony, stray);
            colony.dormant.removeIf(s -> s.uuid().equals(snap.uuid()));
        }
        LOGGER.info("elnofen: {} дозорный {} вернулся на {}", colony, snap.name(), b);
    }

    // region Тик

    public static void tick(ServerLevel level, ColonyState colony, long now) {
        // Only this colony's running sentinels are forgotten. Other colonies' entries in the
        // shared map stay.
        if (colony.destroyed) {
            if (!DEPLOYED.isEmpty()) {
                String prefix = colony.id + ":";
                DEPLOYED.keySet().removeIf(k -> k.startsWith(prefix));
            }
            return; // разрушенной колонии дозор не нужен
        }
        if (colony.altarPos == null) {
            return;
        }
        tickDeployed(level, colony, now);
        for (Building b : colony.buildings) {
            if (b.sentinel == null) {
                continue;
            }
            // An intact tower that is too close is kept while the colony sleeps but is not
            // watched. onWake releases it once the colony wakes.
            if (!farTower(colony, b)) {
                // Сломанную башню снимаем сразу, слишком близкую к алтарю - только у бодрствующей колонии.
                if (b.state == Building.State.DESTROYED || !b.isFunctional()) {
                    release(colony, b, "башня сломана");
                } else if (!colony.asleep) {
                    release(colony, b, "башня рядом с алтарём");
                }
                continue;
            }
            watch(level, colony, b, now);
        }
        // Checked only on this colony's tick slot. dispatch additionally limits itself to once per
        // DISPATCH_EVERY.
        if (!colony.asleep && count(colony) < MAX && TickSlots.every(now, colony.id * 7, 400)) {
            dispatch(level, colony, now);
        }
    }

    /** Дозорный высматривает чужаков в радиусе башни; уже известных колонии пропускает. */
    private static void watch(ServerLevel level, ColonyState colony, Building b, long now) {
        // Только что заступивший дозорный ещё не смотрит.
        if (now - b.sentinel.since() < REDEPLOY_GAP || !ColonyManager.isLoaded(level, b.center())) {
            return;
        }
        double radius = b.type.detectRadius(b.level);
        if (colony.active(Research.WATCH_NETWORK)) {
            // For example, a radius of 32 becomes 40.
            radius *= 1.25;
        }
        ServerPlayer seen = WarMachine.intruder(colony, level.players(), b.center(), radius, 0.5);
        if (seen == null || known(colony, seen, b, now)) {
            return;
        }
        deploy(level, colony, b, seen, now);
    }

    /** Чужака уже знают: свежее доставленное донесение о нём недалеко от башни. */
    private static boolean known(ColonyState colony, ServerPlayer p, Building b, long now) {
        LastSeen seen = colony.lastSeen(p.getUUID());
        // A report counts only if it was delivered, is under 6000 ticks old, and was made within
        // 64 blocks (flat) of this tower. The reports deploy writes are undelivered, so they never
        // suppress a sighting.
        return seen != null && seen.delivered() && seen.fresh(now, KNOWN_FRESH)
                && WarMachine.flatCloser(seen.pos(), b.center(), 64);
    }

    private static void deploy(ServerLevel level, ColonyState colony, Building b, ServerPlayer enemy, long now) {
        MemberSnapshot snap = b.sentinel.member();
        // The low three bits of the uuid hash give 0..7, so the same resident always passes the
        // same value.
        BlockPos spot = ColonyManager.spawnSpot(level, b.center(), snap.uuid().hashCode() & 7);
        WarVillager v = spot != null ? ColonyManager.get().spawnSnapshot(level, colony, snap, spot) : null;
        if (v == null) {
            return; // появиться негде - дозорный остаётся при башне
        }
        // The tower is emptied only after a body has spawned. The DEPLOYED entry keeps fill and
        // dispatch away from this tower.
        b.sentinel = null;
        DEPLOYED.put(key(colony, b.id), new Deployed(v.getUUID(), snap, b.id, enemy.getUUID(), now));
        // Дозорный сразу замечает чужака и поднимает тревогу.
        v.detectNow(enemy, now);
        v.setMood(Mood.ALERT, 60);
        v.getLookControl().setLookAt(enemy, 30, 30);
        v.say(Speech.phrase(80, Mood.ALERT, Mood.SWORD));
        // Записываем, где видели чужака.
        colony.noteEnemy(enemy.getUUID(), enemy.blockPosition(), now, LastSeen.dimensionOf(level),
                Relations.stage(colony, enemy).ordinal(), false);
        level.playSound(null, b.center(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 1.5F, 1.0F);
        enemy.sendSystemMessage(Component.translatable(b.type == BuildingType.CAMP
                ? "elnofen.colony.camp_spotted" : "elnofen.colony.tower"));
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: {} дозорный {} на {} заметил игрока {} ({} блоков)", colony, snap.name(), b,
                enemy.getName().getString(), (int) Math.sqrt(enemy.blockPosition().distSqr(b.center())));
    }

    /** Развёрнутые дозорные: сначала бегут к алтарю, затем уходят с донесением. */
    private static void tickDeployed(ServerLevel level, ColonyState colony, long now) {
        if (DEPLOYED.isEmpty()) {
            return;
        }
        String prefix = colony.id + ":";
        // The map is shared by all colonies, so an iterator is used to allow removal while
        // filtering by this colony's prefix.
        for (var it = DEPLOYED.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<String, Deployed> e = it.next();
            if (!e.getKey().startsWith(prefix)) {
                continue;
            }
            Deployed d = e.getValue();
            WarVillager v = level.getEntity(d.villager) instanceof WarVillager wv && wv.isAlive() ? wv : null;
            if (v == null) {
                it.remove(); // тела больше нет - забываем
                continue;
            }
            // LINGER = 80 ticks. The sentinel stands for the first 20 ticks, then runs toward the
            // altar until tick 80.
            if (now - d.since >= LINGER) {
                it.remove();
                ServerPlayer enemy = level.getServer().getPlayerList().getPlayer(d.enemy);
                // The player's position is used only if they are online in this level. Otherwise
                // the sentinel's own position is used.
                BlockPos at = enemy != null && enemy.level() == level ? enemy.blockPosition() : v.blockPosition();
                LastSeen report = new LastSeen(at, now, LastSeen.dimensionOf(level),
                        Relations.stage(colony, d.enemy).ordinal(), false, -1);
                // Колония узнаёт о чужаке сразу, не дожидаясь донесения.
                colony.noteEnemy(d.enemy, at, now, report.dimension(), report.stage(), false);
                if (enemy != null) {
                    enemy.sendSystemMessage(Component.translatable("elnofen.colony.sentinel_runs"));
                }
                if (!ShadowMarch.launchReport(level, colony, v, d.enemy, report, d.buildingId, now)) {
                    // Донесение не отправилось - житель сразу возвращается в колонию.
                    Simulation.absorb(level, colony, v);
                }
                continue;
            }
            if (now - d.since >= 20 && colony.altarPos != null) {
                // Бежит к алтарю.
                BehaviorHelper.walkToNow(v, colony.altarPos, 0.8F, 4);
                v.setMood(Mood.RUN, 40);
            }
        }
    }

    // endregion

    // region Пополнение

    /**
     * Не чаще раза в {@link #DISPATCH_EVERY} тиков отправить свободного живого бойца к пустой дальней башне через
     * {@link ShadowMarch}, если бойцов больше {@link #KEEP_FIGHTERS}.
     */
    private static void dispatch(ServerLevel level, ColonyState colony, long now) {
        // colony.stat holds the tick of the last attempt, so the next attempt comes at least 6000
        // ticks later.
        if (now - colony.stat(DISPATCH_KEY) < DISPATCH_EVERY) {
            return;
        }
        Building target = null;
        for (Building b : colony.buildings) {
            // Takes the first eligible tower in building order. Towers that a return or report
            // trip is already heading to are skipped.
            if (b.sentinel == null && farTower(colony, b) && !DEPLOYED.containsKey(key(colony, b.id))
                    && !returning(colony, b.id)) {
                target = b;
                break;
            }
        }
        if (target == null) {
            return;
        }
        List<WarVillager> warm = ColonyManager.get().aliveMembers(level, colony);
        List<WarVillager> free = new ArrayList<>();
        int fighters = 0;
        for (WarVillager v : warm) {
            // fighters counts busy war-party members too, while free holds only the idle, healthy
            // ones.
            if (!v.getJob().isWarParty() || Garrison.is(colony, v.getUUID())) {
                continue;
            }
            fighters++;
            Job j = v.getJob();
            if ((j == Job.ARCHER || j == Job.GUARD || j == Job.KNIGHT) && !v.isLeader() && !v.isCaptain()
                    && !v.isPanicking() && !v.isRetreating() && !Duty.any(v) && !Pursuit.chasing(v)
                    && v.getHealth() >= v.getMaxHealth() * 0.5F) {
                free.add(v);
            }
        }
        // Отметка ставится при каждой попытке, а не только при удачной отправке.
        colony.stats.put(DISPATCH_KEY, (int) Math.min(now, Integer.MAX_VALUE));
        if (fighters <= KEEP_FIGHTERS || free.isEmpty()) {
            return; // бойцов мало или все заняты
        }
        // The list sort is stable, so archers come first and ties keep member order.
        free.sort((x, y) -> rank(x.getJob()) - rank(y.getJob()));
        WarVillager v = free.get(0);
        String name = v.getVillagerName();
        if (ShadowMarch.launchReturn(level, colony, v, target.id, now)) {
            LOGGER.info("elnofen: {} {} уходит дозорным на {}", colony, name, target);
        }
    }

    /**
     * True if a RETURN or REPORT trip is already bound for this building.
     */
    private static boolean returning(ColonyState colony, int buildingId) {
        for (ShadowMarch.Trip t : colony.trips) {
            if (t.buildingId == buildingId && (t.kind == ShadowMarch.Kind.RETURN || t.kind == ShadowMarch.Kind.REPORT)) {
                return true;
            }
        }
        return false;
    }

    // endregion

    public static String describe(ColonyState colony) {
        // Example output: "Name/archer на watchtower#4, Name развёрнут у #7".
        StringBuilder sb = new StringBuilder();
        for (Building b : colony.buildings) {
            if (b.sentinel != null) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(b.sentinel.member().name()).append('/').append(b.sentinel.member().job().name().toLowerCase())
                        .append(" на ").append(b.type.name().toLowerCase()).append('#').append(b.id);
            }
        }
        String prefix = colony.id + ":";
        for (Map.Entry<String, Deployed> e : DEPLOYED.entrySet()) {
            if (e.getKey().startsWith(prefix)) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(e.getValue().snapshot.name()).append(" развёрнут у #").append(e.getValue().buildingId);
            }
        }
        return sb.length() == 0 ? "дозорных нет" : "дозорные: " + sb;
    }

    /** Развёрнутый дозорный: его тело, снимок, башня, замеченный чужак и время развёртывания. */
    private record Deployed(UUID villager, MemberSnapshot snapshot, int buildingId, UUID enemy, long since) {
    }
}
