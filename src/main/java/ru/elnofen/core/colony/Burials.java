/*
 * Records each colony member's death as an epitaph string and, when the colony has a graveyard and
 * is awake, queues a burial that villagers can claim and carry out. Deaths are handled in onDeath.
 * Deaths in a sleeping colony go through onDormantDeath, which only bumps a graves_pending
 * counter; onWoke later rebuilds burials by parsing the newest epitaphs back. All queue methods
 * share one static map keyed by colony id, and a colony's queue is dropped when it sleeps or
 * falls. Burial lifetime is 12000 ticks, and a claim older than 1200 ticks counts as abandoned.
 */
package ru.elnofen.core.colony;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Похороны: при гибели участника колония получает запись эпитафии, а если есть
 * кладбище и колония не спит — похороны встают в очередь для могильщика.
 * Смерти в спящей колонии копятся в stats graves_pending и ставятся в очередь
 * при пробуждении.
 */
public final class Burials {
    private Burials() {}

    // очередь похорон по id колонии
    private static final Map<Integer, Deque<Burial>> QUEUE = new HashMap<>();
    /**
     * Guards register so handlers are subscribed once; a second subscription would process every
     * event twice.
     */
    private static boolean registered;

    /**
     * Leaves registered untouched, so a register call after a reset returns early.
     */
    public static void resetStatics() {
        QUEUE.clear();
    }

    /** Похороны, ожидающие могильщика. */
    public static final class Burial {
        public final String name;
        public final Job job;
        public final String causeKey;
        public final long day;
        public final BlockPos deathPos;
        public final long created;
        /** id жителя, взявшегося за эту могилу (-1 — никто) */
        public int claimedBy = -1;
        /**
         * Game time of the latest claim; pending ignores a claim once it is more than 1200 ticks
         * old.
         */
        public long claimedAt;

        Burial(String name, Job job, String causeKey, long day, BlockPos deathPos, long created) {
            this.name = name;
            this.job = job;
            this.causeKey = causeKey;
            this.day = day;
            this.deathPos = deathPos;
            this.created = created;
        }

        /** строки таблички: краткое имя, профессия, причина смерти, день */
        public Component[] signLines() {
            return new Component[]{
                    Component.literal(Names.shortName(name)),
                    Component.translatable(job.translationKey()),
                    Component.translatable("elnofen.cause." + causeKey),
                    Component.translatable("elnofen.grave.day", day),
            };
        }
    }

    public static void register() {
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, Burials::onDeath);
        // пробуждение ставит в очередь могилы умерших во сне колонии
        ColonyEvents.subscribe(ColonyEvents.ColonyWoke.class, Burials::onWoke);
        // Queued burials of a sleeping colony are discarded here; its later deaths reach
        // onDormantDeath's counter instead.
        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> QUEUE.remove(e.colony().id));
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> QUEUE.remove(e.colony().id));
    }

    private static void onDeath(ColonyEvents.MemberDied e) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.overworld();
        ColonyState colony = e.colony();
        WarVillager v = e.villager();
        long now = level.getGameTime();
        // Day number starting at 1, e.g. foundedTick 1000 and now 49000 gives 48000 / 24000 + 1 =
        // 3; the max keeps it at 1 if game time is below foundedTick.
        long day = Math.max(0L, now - colony.foundedTick) / 24000L + 1L;
        // A player killer overrides the damage source; the same key feeds both the epitaph and the
        // burial.
        String cause = causeKey(e.source(), e.killer() != null);
        String name = (v.getVillagerName() == null || v.getVillagerName().isEmpty()) ? "?" : v.getVillagerName();
        addEpitaph(colony, name, v.getJob(), cause, day);
        // Epitaphs changed, so colony data must be saved.
        ColonyManager.markDirty(level);
        // без кладбища или в спящей колонии похороны в очередь не ставятся
        if (!colony.has(BuildingType.GRAVEYARD) || colony.asleep) return;
        enqueue(colony, name, v.getJob(), cause, day, v.blockPosition().immutable(), now);
    }

    /**
     * Produces e.g. "name · лесоруб · сгорел · день 3"; onWoke and the two from-Russian lookups
     * depend on this exact separator and on the labels from jobRu and causeRu.
     */
    private static void addEpitaph(ColonyState colony, String name, Job job, String cause, long day) {
        // поля через « · »; onWoke разбирает запись обратно
        colony.epitaphs.add(name + " · " + jobRu(job) + " · " + causeRu(cause)
                + " · день " + day);
        while (colony.epitaphs.size() > 24) colony.epitaphs.remove(0);
    }

    /**
     * Each colony holds at most 6 burials; further ones are dropped without notice.
     */
    private static void enqueue(ColonyState colony, String name, Job job, String cause, long day, BlockPos deathPos, long now) {
        Deque<Burial> deque = QUEUE.computeIfAbsent(colony.id, k -> new ArrayDeque<>());
        if (deque.size() < 6) deque.add(new Burial(name, job, cause, day, deathPos, now));
    }

    /** смерть участника спящей колонии: только эпитафия и счётчик могил к пробуждению */
    public static void onDormantDeath(ColonyState colony, String name, Job job, String causeKey, long now) {
        long day = Math.max(0L, now - colony.foundedTick) / 24000L + 1L;
        addEpitaph(colony, name == null ? "?" : (name.isEmpty() ? "?" : name), job, causeKey, day);
        if (colony.has(BuildingType.GRAVEYARD)) colony.stat("graves_pending", 1);
    }

    private static void onWoke(ColonyEvents.ColonyWoke e) {
        ColonyState colony = e.colony();
        // Number of burials to rebuild is capped by the counter, by 6 (the queue cap) and by the
        // epitaph count, e.g. counter 9 with 24 epitaphs gives 6.
        int pending = Math.min(colony.stat("graves_pending"), 6);
        pending = Math.min(pending, colony.epitaphs.size());
        if (pending <= 0) {
            colony.stats.remove("graves_pending");
            return;
        }
        // The counter is cleared before the graveyard and altar check, so if either is missing
        // those burials are not recreated later.
        colony.stats.remove("graves_pending");
        // похоронить последних N умерших по их эпитафиям, у алтаря
        if (!colony.has(BuildingType.GRAVEYARD) || colony.altarPos == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        long now = server != null ? server.overworld().getGameTime() : 0L;
        // Assumes the newest epitaphs are the dormant deaths, e.g. 24 epitaphs and pending 6 read
        // indices 18 to 23.
        for (int i = colony.epitaphs.size() - pending; i < colony.epitaphs.size(); i++) {
            // разбор обратно из записи эпитафии
            String[] p = colony.epitaphs.get(i).split(" · ");
            String nm = p.length > 0 ? p[0] : "?";
            Job job = p.length > 1 ? jobFromRu(p[1]) : Job.NONE;
            String cause = p.length > 2 ? causeFromRu(p[2]) : "unknown";
            long day = 0L;
            if (p.length > 3) {
                try {
                    // "день 3" becomes "3"; an unparsable day stays 0.
                    day = Long.parseLong(p[3].replace("день", "").trim());
                } catch (NumberFormatException ignored) {
                }
            }
            // The death spot is unknown here, so burials start at the altar, and their 12000-tick
            // expiry counts from the wake time.
            enqueue(colony, nm, job, cause, day, colony.altarPos, now);
        }
    }

    /**
     * Reverses jobRu by linear scan; jobs sharing the default label resolve to whichever of them
     * comes first in Job.values(), and unknown labels give NONE.
     */
    private static Job jobFromRu(String ru) {
        for (Job j : Job.values()) {
            if (jobRu(j).equals(ru)) return j;
        }
        return Job.NONE;
    }

    /**
     * The key list must match causeRu's cases for the round trip; "погиб" and any unknown label
     * return "unknown".
     */
    private static String causeFromRu(String ru) {
        for (String k : new String[]{"player", "monster", "fall", "fire", "drown", "explosion", "starve", "arrow", "horde"}) {
            if (causeRu(k).equals(ru)) return k;
        }
        return "unknown";
    }

    /**
     * Order decides overlaps: a player kill wins, then any Enemy attacker, then substring checks
     * on the lowercased message id, e.g. "inFire" becomes "infire" and maps to fire, while
     * anything containing "fireworks" maps to explosion. Other entity-caused deaths fall back to
     * monster. This method never returns "horde"; that key arrives only through onDormantDeath's
     * argument.
     */
    public static String causeKey(DamageSource source, boolean killedByPlayer) {
        if (killedByPlayer) return "player";
        String t = source.getMsgId().toLowerCase(Locale.ROOT);
        if (source.getEntity() instanceof Enemy) return "monster";
        if (t.contains("fall")) return "fall";
        if ((t.contains("fire") && !t.contains("fireworks")) || t.contains("lava") || t.contains("burn")) return "fire";
        if (t.contains("drown")) return "drown";
        if (t.contains("explosion") || t.contains("fireworks")) return "explosion";
        if (t.contains("starve")) return "starve";
        if (t.contains("arrow") || t.contains("trident")) return "arrow";
        return source.getEntity() != null ? "monster" : "unknown";
    }

    /**
     * Any key outside the listed cases, including "unknown", becomes the generic label.
     */
    private static String causeRu(String key) {
        return switch (key) {
            case "player" -> "убит игроком";
            case "monster" -> "убит чудовищем";
            case "fall" -> "разбился";
            case "fire" -> "сгорел";
            case "drown" -> "утонул";
            case "explosion" -> "взрыв";
            case "starve" -> "голод";
            case "arrow" -> "стрела";
            case "horde" -> "растерзан Мором";
            default -> "погиб";
        };
    }

    /**
     * Jobs without their own case share the default label.
     */
    private static String jobRu(Job job) {
        return switch (job) {
            case LUMBERJACK -> "лесоруб";
            case MINER -> "камнетёс";
            case FARMER -> "фермер";
            case BUILDER -> "строитель";
            case SCOUT -> "разведчик";
            case LOOKOUT -> "дозорный";
            case GUARD -> "страж";
            case ARCHER -> "лучник";
            case KNIGHT -> "рыцарь";
            case CAPTAIN -> "капитан";
            case SAPPER -> "сапёр";
            case SCHOLAR -> "учёный";
            case HEALER -> "лекарь";
            case SMITH -> "кузнец";
            case HUNTER -> "охотник";
            case FISHERMAN -> "рыбак";
            default -> "житель";
        };
    }

    // --- Могильщик ---

    /** Есть ли в очереди неистёкшие похороны (истёкшие заодно выбрасываются). */
    public static boolean busy(ColonyState colony, long now) {
        Deque<Burial> deque = QUEUE.get(colony.id);
        if (deque == null || deque.isEmpty()) return false;
        deque.removeIf(b -> now - b.created > 12_000L);
        return !deque.isEmpty();
    }

    /** Первые неистёкшие похороны, не занятые другим жителем. */
    public static Burial pending(ColonyState colony, long now) {
        Deque<Burial> deque = QUEUE.get(colony.id);
        if (deque == null || deque.isEmpty()) return null;
        for (Burial b : deque) {
            if (now - b.created > 12_000L) continue;
            if (b.claimedBy < 0 || now - b.claimedAt > 1200L) return b;
        }
        deque.removeIf(b -> now - b.created > 12_000L);
        return null;
    }

    /** Житель берётся за похороны (бронь на 1200 тиков). */
    public static void claim(Burial b, WarVillager v, long now) {
        b.claimedBy = v.getId();
        b.claimedAt = now;
    }

    /** Снять бронь, если её держит этот житель. */
    public static void release(Burial b, WarVillager v) {
        if (b.claimedBy == v.getId()) b.claimedBy = -1;
    }

    /**
     * Burial does not override equals, so this removes the exact instance handed out by pending.
     */
    public static void done(ColonyState colony, Burial b) {
        Deque<Burial> deque = QUEUE.get(colony.id);
        if (deque != null) deque.remove(b);
    }

    /** Ближайшая свободная точка могилы на кладбище (воздух или моховая стена), либо null. */
    public static @Nullable BlockPos freeGrave(ServerLevel level, ColonyState colony, WarVillager v) {
        Building yard = colony.nearestBuilding(BuildingType.GRAVEYARD, v.blockPosition(), true);
        if (yard == null || !ColonyManager.isLoaded(level, yard.center())) return null;
        List<BlockPos> points = BehaviorHelper.points(level, colony, yard, "grave");
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        for (BlockPos p : points) {
            if (!ColonyManager.isLoaded(level, p)) continue;
            BlockState st = level.getBlockState(p);
            if (!st.is(Blocks.MOSSY_COBBLESTONE_WALL) && !st.isAir()) continue;
            double dist = p.distSqr(v.blockPosition());
            if (dist < bestDist) {
                bestDist = dist;
                best = p;
            }
        }
        return best;
    }

    /** Плач над свежей могилой: до четырёх жителей поблизости идут к могиле и плачут. */
    public static void callMourners(ServerLevel level, ColonyState colony, BlockPos grave, WarVillager digger) {
        int called = 0;
        int[][] offs = {{1, 1}, {-1, 1}, {1, -1}, {-1, -1}};
        for (WarVillager m : ColonyManager.get().aliveMembers(level, colony)) {
            if (called >= 4) break;
            if (m == digger || m.isSleeping() || m.isPanicking() || m.isRetreating()) continue;
            if (m.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) continue;
            if (m.distanceToSqr(grave.getX() + .5, grave.getY(), grave.getZ() + .5) > 400.0) continue; // не дальше 20 блоков
            BlockPos spot = grave.offset(offs[called][0], 0, offs[called][1]);
            BehaviorHelper.walkToNow(m, spot, .6f, 0);
            m.setMood(Mood.CRY, 50);
            called++;
        }
    }
}
