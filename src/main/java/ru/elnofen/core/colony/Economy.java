package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.SettlementBooks;
import ru.elnofen.core.realm.RealmBuffs;
import ru.elnofen.core.realm.RealmDecisions;

/** Colony economy: recruitment, resource accounting, research, building costs and research-driven bonuses. */
public final class Economy {
    private Economy() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    // Research
    /** Key in {@link ColonyState#stats}: tick when the current research started. */
    private static final String RESEARCH_SINCE_STAT = "research_since";
    /** Research material cost — 50 % above the base {@link Research#cost}. */
    private static final Map<Resource, Integer>[] RESEARCH_COSTS = buildResearchCosts();
    /** Research time: -15 % per library level above the first, -8 % per scholar (up to 3). */
    private static final double RESEARCH_SPEED_PER_LIBRARY_LEVEL = 0.15;
    private static final double RESEARCH_SPEED_PER_SCHOLAR = 0.08;
    private static final int RESEARCH_SCHOLARS_MAX = 3;
    /** -10 % research time per applicable research. */
    private static final double RESEARCH_SPEED_PER_RESEARCH = 0.10;
    /** Lower bound of the research time factor. */
    private static final double RESEARCH_SPEED_MIN = 0.35;
    /** Forest size at which lumberjacks on tree farms are limited to one per tree farm. */
    private static final int RICH_FOREST = 16;

    // Accounting: source -> use. Keys are stored as stats "src_<res>_<source>" / "use_<res>_<use>".
    public static final String SRC_FOREST = "forest";
    public static final String SRC_GROVE = "grove";
    public static final String SRC_QUARRY = "quarry";
    public static final String SRC_MINE = "mine";
    public static final String SRC_FARM = "farm";
    public static final String SRC_PEN = "pen";
    public static final String SRC_HUNT = "hunt";
    public static final String SRC_FISH = "fish";
    public static final String SRC_GATHER = "gather";
    public static final String SRC_CONVOY = "convoy";
    public static final String SRC_TRIBUTE = "tribute";
    public static final String SRC_LOOT = "loot";
    public static final String SRC_DORMANT = "dormant";
    public static final String SRC_TRADE = "trade";
    public static final String SRC_SMITH = "smith";
    public static final String SRC_SEED = "seed";
    /** Iron reserve considered low. */
    public static final int IRON_LOW = 12;
    public static final String SRC_ALTAR = "altar";
    public static final String SRC_LIBRARY = "library";
    public static final String SRC_ARCHIVE = "archive";
    public static final String SRC_CEREMONY = "ceremony";
    public static final String SRC_CHEST = "chest";
    public static final String SRC_GIFT = "gift";
    public static final String SRC_HAUL = "haul";
    public static final String SRC_EVENT = "event";

    public static final String USE_BUILD = "build";
    public static final String USE_RESEARCH = "research";
    public static final String USE_RECRUIT = "recruit";
    public static final String USE_UPKEEP = "upkeep";
    public static final String USE_CARAVAN = "caravan";
    public static final String USE_BREW = "brew";
    public static final String USE_DOCTRINE = "doctrine";
    public static final String USE_RAID = "raid";
    public static final String USE_FIRE = "fire";
    public static final String USE_EVENT = "event";
    public static final String USE_TRADE = "trade";

    /** Stat key: tick until which a crop failure is in force. */
    public static final String CROP_FAIL_UNTIL = "crop_fail_until";

    private static final String[] SOURCES = {
            SRC_FOREST, SRC_GROVE, SRC_QUARRY, SRC_MINE, SRC_FARM, SRC_PEN, SRC_HUNT, SRC_FISH,
            SRC_GATHER, SRC_CONVOY, SRC_TRIBUTE, SRC_LOOT, SRC_DORMANT, SRC_TRADE, SRC_SMITH,
            SRC_ALTAR, SRC_LIBRARY, SRC_ARCHIVE, SRC_CEREMONY, SRC_CHEST, SRC_GIFT,
            SRC_HAUL, SRC_EVENT, SRC_SEED};

    /** Key of the accounting day counter. */
    private static final String LEDGER_DAY = "src_day";

    // Recruitment

    /** Food cost of a recruit: 10 + 2 per living member; the LEVY doctrine takes a quarter off. */
    public static int recruitCost(ColonyState colony) {
        // Example: 10 living members cost 30 food, and LEVY makes it 30 * 3 / 4 = 22.
        int base = 10 + 2 * colony.alive();
        return colony.doctrine == Doctrine.LEVY ? base * 3 / 4 : base;
    }

    /** Militia bonus under the LEVY doctrine: +2, and +4 more with Conscription. */
    public static int militiaBonus(ColonyState colony) {
        // Gives 2 under LEVY, or 6 with Conscription; any other doctrine or a null colony gives 0.
        return colony != null && colony.doctrine == Doctrine.LEVY
                ? 2 + (colony.active(Research.CONSCRIPTION) ? 4 : 0) : 0;
    }

    /** Interval between recruits: set by the altar level, shortened by research, losses and player count. */
    public static long recruitInterval(ColonyState colony) {
        long interval = Balance.recruitInterval(colony.level(BuildingType.ALTAR));
        // The steps run in order on a long. The float multiplications truncate through the
        // compound assignment. Example: 1200 becomes 600 with Rebirth, 400 with losses, 340 with
        // Aqueduct and 255 with Mercenaries.
        if (colony.active(Research.REBIRTH)) interval /= 2;
        // A colony that has lost members recruits faster.
        if (colony.deadCount > 0) interval = interval * 2 / 3;
        if (colony.active(Research.AQUEDUCT)) interval *= 0.85F;
        // Mercenaries speed recruitment while there are gems to pay them.
        if (colony.active(Research.MERCENARIES) && colony.get(Resource.GEMS) > 0) {
            interval *= 0.75F;
        }
        // More players shorten the interval, but never below 200 ticks.
        float scale = Balance.playersScale(colony);
        if (scale > 1F) interval = (long) (interval / scale);
        // The 200-tick floor applies only here. canRecruit may still cut the result by a quarter,
        // down to 150.
        return Math.max(200L, interval);
    }

    /** Food actually charged for a recruit: half (a quarter with Rebirth) while the colony has dead members. */
    private static int effectiveCost(ColonyState colony) {
        int cost = recruitCost(colony);
        if (colony.deadCount > 0) {
            // Example: 10 alive cost 30, or 22 under LEVY because the integer math truncates. With
            // dead members that becomes 11, or 5 with Rebirth.
            cost = colony.active(Research.REBIRTH) ? cost / 4 : cost / 2;
        }
        return cost;
    }

    /** Without enough food a recruit still comes, but only after three times the interval. */
    public static boolean canRecruit(ColonyState colony, int alive, long now) {
        // Uses the caller's alive count, not colony.alive().
        if (alive >= colony.popCap()) return false;
        long elapsed = now - colony.lastRecruitTick;
        long interval = recruitInterval(colony);
        if (colony.warActive() && colony.has(BuildingType.BARRACKS)) {
            // Applied after the floor in recruitInterval, so wartime barracks can push the
            // interval below 200 ticks.
            interval = interval * 3 / 4;
        }
        // Food is compared with the discounted cost that payRecruit charges. Without it the colony
        // still recruits after three intervals, and payRecruit then takes no food.
        return colony.get(Resource.FOOD) >= effectiveCost(colony) ? elapsed >= interval : elapsed >= interval * 3;
    }

    /** Pays for a recruit: food only if there is enough; Mercenaries also take one gem. */
    public static void payRecruit(ColonyState colony, long now) {
        int cost = effectiveCost(colony);
        // Food is taken only when the whole cost is covered; a partial stock is never drained.
        if (colony.get(Resource.FOOD) >= cost) {
            debit(colony, Resource.FOOD, cost, USE_RECRUIT);
        }
        if (colony.active(Research.MERCENARIES)) {
            // debit never takes more than the stock, so with no gems this takes nothing and the
            // recruit still goes through.
            debit(colony, Resource.GEMS, 1, USE_RECRUIT);
        }
        // The timer restarts whether or not anything was paid.
        colony.lastRecruitTick = now;
    }

    // Altar

    /** The altar yields science once per altar interval; more with higher altar levels. */
    public static void tickAltar(ColonyState colony, long now) {
        // Yields only on ticks that are exact multiples of the interval. Example: altar level 3
        // gives 6, Tolerance gives 7, and level 0 still gives 2.
        if (now % Balance.altarScienceInterval() != 0) return;
        int amount = Math.max(2, colony.level(BuildingType.ALTAR) * 2) + (colony.active(Research.TOLERANCE) ? 1 : 0);
        credit(colony, Resource.SCIENCE, amount, SRC_ALTAR);
    }

    // Crop failure

    /** Whether a crop failure is in force at {@code now}. */
    public static boolean cropFailing(ColonyState colony, long now) {
        // The stat holds an int tick, so now is cast to int to compare.
        return colony != null && colony.stat(CROP_FAIL_UNTIL) > (int) now;
    }

    /** Crop yield factor: halved during a crop failure. */
    public static float cropFactor(ColonyState colony, long now) {
        return cropFailing(colony, now) ? 0.5F : 1.0F;
    }

    // Accounting: where resources come from and where they go

    /** Adds resources from a source and records the amount actually added. */
    public static int credit(ColonyState colony, Resource res, int n, String source) {
        if (colony == null || res == null || n <= 0) return 0;
        int added = colony.add(res, n);
        // The amount booked is what colony.add returned, not what was asked.
        note(colony, res, added, source);
        return added;
    }

    /** Records that {@code k} of a resource came from a source: running total and today's ledger. */
    public static void note(ColonyState colony, Resource res, int k, String source) {
        if (k <= 0 || colony == null || res == null) return;
        // A null source is booked as haul. Keys combine resource and source, for example
        // "src_<res>_haul".
        String tail = res.key + '_' + (source == null ? SRC_HAUL : source);
        colony.stat("src_" + tail, k);      // running total by source
        colony.stat("td_" + tail, k);       // today's ledger, rolled into yesterday by rollDay
    }

    /** Spends up to n of a resource on a use; returns the amount actually taken. */
    public static int debit(ColonyState colony, Resource res, int n, String use) {
        if (colony == null || res == null || n <= 0) return 0;
        int have = colony.get(res);
        // Clamped to the stock, so the resource never goes negative. A use is booked only when
        // something was taken.
        int taken = Math.min(have, n);
        if (taken > 0) {
            colony.set(res, have - taken);
            colony.stat("use_" + res.key + '_' + use, taken);
        }
        return taken;
    }

    /** Spends a whole cost map on a use. */
    public static void debit(ColonyState colony, Map<Resource, Integer> cost, String use) {
        // Entries are debited one by one with clamping, so a cost the colony cannot cover is paid
        // in part. Callers check canAfford first.
        if (colony == null || cost == null) return;
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            debit(colony, e.getKey(), e.getValue(), use);
        }
    }

    /** Snapshot of the stockpile, to be passed to {@link #attribute} afterwards. */
    public static int[] snapshot(ColonyState colony) {
        Resource[] values = Resource.values();
        int[] out = new int[values.length];
        // Indexed by Resource ordinal; attribute relies on the same order.
        for (int i = 0; i < values.length; i++) out[i] = colony.get(values[i]);
        return out;
    }

    /** Attributes the growth since the snapshot to the villager's source. */
    public static void attribute(ColonyState colony, WarVillager v, int[] before) {
        Resource[] values = Resource.values();
        for (int i = 0; i < values.length; i++) {
            int delta = colony.get(values[i]) - before[i];
            // Only growth is attributed; falls since the snapshot are ignored.
            if (delta > 0) note(colony, values[i], delta, sourceOf(colony, v, values[i]));
        }
    }

    /** Source of a villager's delivery: decided by the job and workplace, refined by the resource. */
    public static String sourceOf(ColonyState colony, WarVillager v, Resource res) {
        if (v == null) return SRC_HAUL;
        if (Loot.lootMode(v)) return SRC_LOOT;
        Job job = v.getJob();
        // Outside a server level no workplace is looked up, so jobs fall back to their generic
        // sources.
        BuildingType place = v.level() instanceof ServerLevel sl
                ? workplace(sl, colony, v) : null;
        return switch (job) {
            case LUMBERJACK -> place == BuildingType.TREE_FARM ? SRC_GROVE : SRC_FOREST;
            case MINER -> place == BuildingType.MINE ? SRC_MINE : SRC_QUARRY;
            case FARMER -> place == BuildingType.ANIMAL_PEN ? SRC_PEN : SRC_FARM;
            case HUNTER -> res == Resource.FOOD ? SRC_HUNT : SRC_HAUL;
            case FISHERMAN -> res == Resource.FOOD ? SRC_FISH : SRC_HAUL;
            // A null job goes here too.
            case null, default -> res == Resource.WOOD ? SRC_FOREST : SRC_HAUL;
        };
    }

    /**
     * Day rollover: when the in-game day changes, "today" entries become "yesterday"
     * and the old "yesterday" entries are dropped. Days are counted from 1.
     */
    public static void rollDay(ServerLevel level, ColonyState colony) {
        // Day 1 is the first in-game day. Example: clock time 50000 gives 50000 / 24000 + 1 = 3.
        int day = (int) (level.getOverworldClockTime() / 24000L) + 1;
        int last = colony.stat(LEDGER_DAY);
        if (last == day) return;
        colony.stats.put(LEDGER_DAY, day);
        // A stored value of 0 or less means no day was recorded, so only the day is set and no
        // entries move.
        if (last <= 0) return; // first recorded day, nothing to roll
        List<String> today = new ArrayList<>();
        // Both prefixes are gathered so the old "yd_" entries are removed in the same pass that
        // turns "td_" into "yd_".
        for (String k : colony.stats.keySet()) {
            if (k.startsWith("td_") || k.startsWith("yd_")) today.add(k);
        }
        // collect first, then remove, so new "yd_" entries are not deleted with the old ones
        Map<String, Integer> moved = new HashMap<>();
        for (String k : today) {
            if (k.startsWith("td_")) {
                moved.put("yd_" + k.substring(3), colony.stats.get(k));
            }
            colony.stats.remove(k);
        }
        // Written back after all removals. A "td_" entry for a day with no income leaves no "yd_"
        // behind, which lets ledgerLine report nothing for yesterday.
        colony.stats.putAll(moved);
    }

    /** Ledger line for the status: today's income by source, or yesterday's if today is empty. */
    public static String ledgerLine(ColonyState colony) {
        String line = ledgerLine(colony, "td_");
        if (!line.isEmpty()) return "за сутки: " + line;
        line = ledgerLine(colony, "yd_");
        return line.isEmpty() ? "за сутки: ничего не добыто" : "за прошлые сутки: " + line;
    }

    /** Ledger for one period: total per resource and the percentage share of each source. */
    private static String ledgerLine(ColonyState colony, String prefix) {
        StringBuilder sb = new StringBuilder();
        for (Resource res : Resource.values()) {
            int total = 0;
            List<String> parts = new ArrayList<>();
            int[] amounts = new int[SOURCES.length];
            for (int i = 0; i < SOURCES.length; i++) {
                // Only sources listed in SOURCES are read. Amounts booked under any other source
                // string are stored but never shown in this line.
                amounts[i] = colony.stat(prefix + res.key + '_' + SOURCES[i]);
                // Negative stats add nothing to the total and are not listed.
                total += Math.max(0, amounts[i]);
            }
            if (total <= 0) continue;
            for (int i = 0; i < SOURCES.length; i++) {
                if (amounts[i] > 0) {
                    // Each share is rounded on its own, so shares need not sum to 100. Three equal
                    // sources show 33 % each.
                    parts.add(sourceName(SOURCES[i]) + ' ' + Math.round(100.0 * amounts[i] / total) + " %");
                }
            }
            if (!sb.isEmpty()) sb.append("; ");
            sb.append('+').append(total).append(' ').append(resourceName(res))
                    .append(" (").append(String.join(", ", parts)).append(')');
        }
        return sb.toString();
    }

    public static String resourceName(Resource res) {
        return switch (res) {
            case WOOD -> "дерево";
            case STONE -> "камень";
            case FOOD -> "еда";
            case IRON -> "железо";
            case SCIENCE -> "наука";
            case GEMS -> "самоцветы";
            case null, default -> "?";
        };
    }

    public static String sourceName(String source) {
        return switch (source) {
            case SRC_FOREST -> "лес";
            case SRC_GROVE -> "роща";
            case SRC_QUARRY -> "каменоломня";
            case SRC_MINE -> "шахта";
            case SRC_FARM -> "поле";
            case SRC_PEN -> "загон";
            case SRC_HUNT -> "охота";
            case SRC_FISH -> "рыбалка";
            case SRC_GATHER -> "собирательство";
            case SRC_CONVOY -> "обоз";
            case SRC_TRIBUTE -> "дань";
            case SRC_LOOT -> "трофеи";
            case SRC_DORMANT -> "заочно";
            case SRC_TRADE -> "торговля";
            case SRC_SMITH -> "кузня";
            case SRC_ALTAR -> "алтарь";
            case SRC_LIBRARY -> "библиотека";
            case SRC_ARCHIVE -> "архив";
            case SRC_CEREMONY -> "церемонии";
            case SRC_CHEST -> "сундуки";
            case SRC_GIFT -> "дар";
            case SRC_HAUL -> "принесли";
            case SRC_EVENT -> "случай";
            case SRC_SEED -> "стартовый запас";
            case null, default -> source == null ? "?" : source;
        };
    }

    /** Extra part of the colony status: ledger, temper and armory. */
    public static String statusExtra(ServerLevel level, ColonyState colony) {
        return " | " + ledgerLine(colony) + " | характер " + Temper.describe(colony)
                + Armory.statusLine(colony);
    }

    // Mine usage tracking

    /** Stat key: accumulated count of observed mine work. */
    public static final String MINE_WORKED = "mine_worked";
    /** Threshold of {@link #MINE_WORKED} above which the mine counts as worked. */
    public static final int MINE_WORKED_MIN = 6;

    /** Counts known veins and miners assigned to a functional mine into the mine-worked stat. */
    private static void observeMine(ServerLevel level, ColonyState colony, List<WarVillager> alive) {
        // Counting stops at 100000 to keep the stat bounded; it stays far past the threshold of 6.
        if (!colony.has(BuildingType.MINE) || colony.stat(MINE_WORKED) >= 100_000) return;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        // Known veins add one point per call, and each miner at a functional mine adds one more.
        int worked = rt.veins.isEmpty() ? 0 : 1;
        for (WarVillager v : alive) {
            if (v.getJob() != Job.MINER) continue;
            Integer id = rt.workplaceOf.get(v.getUUID());
            Building b = id == null ? null : colony.building(id);
            if (b != null && b.type == BuildingType.MINE && b.isFunctional()) worked++;
        }
        if (worked > 0) colony.stat(MINE_WORKED, worked);
    }

    /** Whether the mine has been worked enough. */
    public static boolean mineWorked(ColonyState colony) {
        return colony.stat(MINE_WORKED) >= MINE_WORKED_MIN;
    }

    // Research choice

    /** Stat key prefix marking a research skipped because it could not be paid for. */
    private static final String RESEARCH_SKIP = "research_skip:";

    /** How long a skipped research is penalised before it is considered normally again. */
    private static final long RESEARCH_SKIP_TICKS = 12000L;

    /** Picks the next research: best weighted score plus a little randomness. */
    public static Research chooseResearch(ServerLevel level, ColonyState colony, long now) {
        // Expired skip marks are purged first so they stop counting and the stats do not grow.
        colony.stats.entrySet().removeIf(e -> e.getKey().startsWith(RESEARCH_SKIP)
                && now - e.getValue() >= RESEARCH_SKIP_TICKS);
        List<Research> list = new ArrayList<>();
        for (Research r : Research.values()) if (colony.canResearch(r)) list.add(r);
        if (list.isEmpty()) return null;
        Research best = null;
        // The low start makes sure a candidate is chosen even after large penalties.
        double bestS = -1e9;
        // Focus factors are computed once and shared by all candidates.
        Focus.Situation situation = Focus.situation(colony, now);
        double[] character = Focus.character(colony);
        int[] invested = Focus.invested(colony);
        Focus.Patron patron = Focus.patron(level.getServer(), colony);
        for (Research r : list) {
            double score = researchScore(level, colony, r, now, situation, character, invested, patron)
                    + level.getRandom().nextDouble() * 10;
            if (score > bestS) {
                bestS = score;
                best = r;
            }
        }
        return best;
    }

    /** Score of one research: base by tier and price, epoch pillars, current situation, temper and focus bias. */
    public static double researchScore(ServerLevel level, ColonyState colony, Research r, long now,
                                       Focus.Situation situation, double[] character,
                                       int[] invested, Focus.Patron patron) {
        boolean defence = situation.defence() >= 0.5;
        Set<Research> pillars = Epoch.pillars(ColonyManager.get().epoch(level, colony));
        // Example: tier 2 with 200 science starts at 100 - 40 - 10 = 50.
        double s = 100 - r.tier * 20 - r.science / 20.0;
        if (pillars.contains(r)) s += 40;
        // Military research when defence matters, economic research otherwise.
        if (defence == r.isMilitary()) s += 25;
        if (r.isMilitary() && (colony.stat("enemy_players") > 0
                || colony.warActive() || colony.threat >= 30)) s += 30;
        if (r == Research.FARMING && colony.get(Resource.FOOD) < 40) s += 30;
        if (r == Research.FARMING && colony.count(BuildingType.FARM) == 0) s += 45;
        // Unaffordable research is penalised, not excluded.
        if (!colony.canAfford(researchCost(r))) s -= 50;
        // Recently skipped research is strongly penalised.
        Integer skippedAt = colony.stats.get(RESEARCH_SKIP + r.name());
        if (skippedAt != null && (now - skippedAt) < RESEARCH_SKIP_TICKS) s -= 80;
        if (r == Research.MASONRY) s += 15;
        if (r == Research.SHARP_TOOLS && colony.get(Resource.WOOD) < 60) s += 20;
        if (r == Research.ARCHERY && colony.playerKills > 0) s += 20;
        if (r == Research.EXPANSION && colony.playerBase != null) s += 25;
        if (r == Research.EXPANSION && colony.alive() >= 14) s += 30;
        if (r == Research.MEDICINE && colony.deadCount > 2) s += 15;
        if (r == Research.DISCIPLINE && colony.stat("panics") > 3) s += 25;
        if (r == Research.FORTIFICATION && colony.buildingsLost > 0) s += 20;
        if (r == Research.VENGEANCE && colony.buildingsLost > 1) s += 30;
        if (r == Research.ANIMAL_HUSBANDRY && colony.count(BuildingType.FARM) >= 1
                && colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) / 3) s += 30;
        if (r == Research.MINING && colony.get(Resource.STONE) < colony.cap(Resource.STONE) / 3) s += 25;
        if (r == Research.IRRIGATION && colony.count(BuildingType.FARM) >= 2) s += 15;
        if (r == Research.STONECUTTING && colony.buildQueue().size() >= 2) s += 15;
        if (r == Research.SETTLERS && colony.alive() >= 14) s += 30;
        if (r == Research.SANCTITY && colony.stat("altar_hits") > 0) s += 35;
        if (r == Research.DIPLOMACY && bestReputation(colony) >= 20) s += 30;
        if (r == Research.TRADE && colony.has(BuildingType.MARKET) && bestReputation(colony) >= 20) s += 20;
        if (r == Research.CITADEL && (defence || colony.buildingsLost > 0)) s += 20;
        if (r == Research.TUNNELING && unreachableFresh(level, colony)) s += 20;
        s += Temper.researchBias(colony, r);
        return s + Focus.bias(r, situation, character, invested, patron);
    }

    /** Factor applied to the minimum research time (0.35..1.0). */
    public static double researchSpeedFactor(ColonyState colony) {
        double f = 1.0;
        int libLevel = colony.level(BuildingType.LIBRARY);
        // Example: library level 3 takes off 0.30 and two scholars 0.16, leaving 0.54; Scriptorium
        // brings it to 0.44, and the floor stops it at 0.35.
        if (libLevel > 1) f -= RESEARCH_SPEED_PER_LIBRARY_LEVEL * (libLevel - 1);
        f -= RESEARCH_SPEED_PER_SCHOLAR * Math.min(RESEARCH_SCHOLARS_MAX, jobCount(colony, Job.SCHOLAR));
        // Scriptorium, archives, guild secrets, and council with an advisor: -10 % each.
        if (colony.active(Research.SCRIPTORIUM)) f -= RESEARCH_SPEED_PER_RESEARCH;
        if (colony.active(Research.ARCHIVES)) f -= RESEARCH_SPEED_PER_RESEARCH;
        if (colony.active(Research.GUILD_SECRETS)) f -= RESEARCH_SPEED_PER_RESEARCH;
        if (colony.active(Research.COUNCIL) && jobCount(colony, Job.ADVISOR) > 0) f -= RESEARCH_SPEED_PER_RESEARCH;
        // Realm effects and settlement books.
        MinecraftServer mc = ServerLifecycleHooks.getCurrentServer();
        // Without a running server the day is 0.
        int day = mc == null ? 0 : PlayerProgress.day(mc.overworld());
        // Throne subtracts while thirst and settlement books multiply, so the order changes the
        // result.
        if (colony.stat("realm_throne_now") > 0) f -= 0.10;
        if (colony.stat("realm_thirst_now") > 0) f *= 0.90;
        if (SettlementBooks.scienceBoosted(colony, day)) f *= 0.6;
        return Math.max(RESEARCH_SPEED_MIN, f);
    }

    /** Minimum research time for a tier, scaled by the colony's research speed factor. */
    public static long researchMinTicks(ColonyState colony, int tier) {
        // Never below 1 tick.
        return Math.max(1L, Math.round(Balance.researchMinTicks(tier) * researchSpeedFactor(colony)));
    }

    /** Number of members with the given job among the living and the dormant. */
    private static int jobCount(ColonyState colony, Job job) {
        int n = 0;
        // Members without a roster snapshot are not counted; dormant snapshots are.
        for (UUID u : colony.members) {
            MemberSnapshot m = colony.roster.get(u);
            if (m != null && m.job() == job) n++;
        }
        for (MemberSnapshot m : colony.dormant) {
            if (m.job() == job) n++;
        }
        return n;
    }

    /** Science cost of a research. */
    public static int researchScience(Research r) {
        return Math.round(r.science * 1.0F);
    }

    /** Material cost of a research: 50 % above the base {@link Research#cost}. */
    public static Map<Resource, Integer> researchCost(Research r) {
        return RESEARCH_COSTS[r.ordinal()];
    }

    @SuppressWarnings("unchecked")
    private static Map<Resource, Integer>[] buildResearchCosts() {
        Research[] all = Research.values();
        Map<Resource, Integer>[] costs = new Map[all.length];
        // Built once at class load and indexed by ordinal, so the table covers every Research
        // constant.
        for (Research r : all) costs[r.ordinal()] = scaledCost(r.cost);
        return costs;
    }

    private static Map<Resource, Integer> scaledCost(Map<Resource, Integer> cost) {
        if (cost.isEmpty()) return Map.of();
        Map<Resource, Integer> scaled = new EnumMap<>(Resource.class);
        // Math.round rounds halves up. Example: 5 becomes 7.5, then 8, and 3 becomes 5.
        cost.forEach((res, n) -> scaled.put(res, Math.round(n * 1.5F)));
        return Collections.unmodifiableMap(scaled);
    }

    /** Start tick of the current research, kept in the stats; set to {@code now} if missing. */
    private static long researchSince(ColonyState colony, long now) {
        Integer stamp = colony.stats.get(RESEARCH_SINCE_STAT);
        if (stamp == null) {
            // Stored as an int tick. Any read with no stamp, including the progress query, starts
            // the clock at that moment.
            colony.stats.put(RESEARCH_SINCE_STAT, (int) now);
            return now;
        }
        return stamp;
    }

    // Research tick

    /** Chooses a research if needed, then completes it once time, science and materials suffice. */
    public static Research tickResearch(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        // A colony that already has DOCTRINES but no doctrine yet gets one proclaimed.
        if (colony.doctrine == Doctrine.NONE && colony.researched.contains(Research.DOCTRINES)) {
            Doctrine.onResearched(level, colony, alive, now);
        }
        // Realm decisions may set the research; otherwise the colony picks one itself.
        if (colony.researching == null || !colony.canResearch(colony.researching)) {
            // If realm decisions took over but left no valid research, the slot is cleared and
            // nothing advances this tick. The start time is reset only when the colony picks for
            // itself.
            boolean shifted = RealmDecisions.research(level, colony, now);
            if (!shifted) {
                colony.researching = chooseResearch(level, colony, now);
                colony.stats.put(RESEARCH_SINCE_STAT, (int) now);
            } else if (colony.researching == null || !colony.canResearch(colony.researching)) {
                colony.researching = null;
                return null;
            }
            if (colony.researching != null) {
                Focus.Situation situation = Focus.situation(colony, now);
                LOGGER.info("elnofen: {} фокус — {} ({}); {}; {}; темп ×{}",
                        colony.displayName(), colony.researching, Focus.branch(colony.researching).title,
                        situation.describe(), Focus.patron(level.getServer(), colony).describe(),
                        String.format("%.2f", researchSpeedFactor(colony)));
                Doctrine.onFocusChanged(level, colony, alive, now);
            }
        }
        Research r = colony.researching;
        if (r == null) return null;
        // Science is ready but materials are missing for too long: skip this research and pick another.
        ColonyRuntime redRt = ColonyManager.get().runtime(colony);
        int redScience = researchScience(r);
        Map<Resource, Integer> redCost = researchCost(r);
        // Counts only while science is ready and materials are not. researchStuckSince of -1 means
        // no stall is being timed, and any other state resets it.
        if (colony.get(Resource.SCIENCE) >= redScience && !colony.canAfford(redCost)) {
            if (redRt.researchStuckSince < 0L) {
                redRt.researchStuckSince = now;
            } else if (now - redRt.researchStuckSince > 2400L) {
                LOGGER.info("elnofen: {} не может оплатить {} — цель исследования перевыбирается",
                        colony, r);
                colony.stats.put(RESEARCH_SKIP + r.name(), (int) now);  // per-research skip
                redRt.researchStuckSince = -1L;
                colony.researching = null;
                return null;
            }
        } else {
            redRt.researchStuckSince = -1L;
        }
        boolean isEnough = now - researchSince(colony, now) >= researchMinTicks(colony, r.tier);
        // Time, science and materials must all suffice. Materials are checked with canAfford
        // before debiting, so the map debit below never takes a partial payment.
        if (isEnough && colony.get(Resource.SCIENCE) >= researchScience(r) && colony.canAfford(researchCost(r))) {
            debit(colony, Resource.SCIENCE, researchScience(r), USE_RESEARCH);
            debit(colony, researchCost(r), USE_RESEARCH);
            colony.researched.add(r);
            colony.researching = null;
            // A research that completes is never penalised later by an old skip mark.
            colony.stats.remove(RESEARCH_SKIP + r.name());  // clear any skip mark
            colony.stat("research", 1);
            // New research may change the villagers' gear.
            for (WarVillager w : alive) w.applyGear(colony);
            if (r == Research.DOCTRINES) Doctrine.onResearched(level, colony, alive, now);
            level.playSound(null, colony.altarPos, SoundEvents.VILLAGER_WORK_LIBRARIAN,
                    SoundSource.NEUTRAL, 1.5F, 0.9F);
            LOGGER.info("elnofen: исследовано {}", r);
            return r;
        }
        return null;
    }

    /** Progress of the current research (0..100): the minimum of time, science and material progress. */
    public static int researchProgressPercent(ColonyState colony, long now) {
        Research rr = colony.researching;
        if (rr == null) return 0;
        long min = researchMinTicks(colony, rr.tier);
        // Example: a 1000-tick minimum with 250 ticks elapsed gives 25 %. Science or materials may
        // lower the result further.
        int timePct = (int) Math.min(100L, (now - researchSince(colony, now)) * 100L / Math.max(1L, min));
        return Math.min(researchProgressPercent(colony), Math.max(0, timePct));
    }

    /** Progress by science and materials, without time. */
    public static int researchProgressPercent(ColonyState colony) {
        Research rr = colony.researching;
        if (rr == null) return 0;
        // Example: 30 of 60 science gives 50 %. A zero science cost is treated as 1, which avoids
        // dividing by zero.
        int p = Math.min(100, colony.get(Resource.SCIENCE) * 100 / Math.max(1, researchScience(rr)));
        for (Map.Entry<Resource, Integer> e : researchCost(rr).entrySet()) {
            if (e.getValue() <= 0) continue;
            // The scarcest material caps the progress; entries of zero or less are ignored.
            p = Math.min(p, Math.min(100, colony.get(e.getKey()) * 100 / e.getValue()));
        }
        return p;
    }

    /**
     * The material the current research is most short of once science suffices;
     * null if science is still missing or all materials are covered.
     */
    public static Resource researchWaitingFor(ColonyState colony) {
        Research r = colony.researching;
        if (r == null || colony.get(Resource.SCIENCE) < researchScience(r)) return null;
        Resource short_ = null;
        int worst = Integer.MAX_VALUE;
        for (Map.Entry<Resource, Integer> e : researchCost(r).entrySet()) {
            int need = e.getValue();
            int have = colony.get(e.getKey());
            if (need > 0 && have < need) {
                // The lowest percentage wins, and a tie keeps the first entry in Resource order
                // because the cost maps are EnumMap-backed.
                int p = have * 100 / need;
                if (p < worst) { worst = p; short_ = e.getKey(); }
            }
        }
        return short_;
    }

    /** Highest reputation the colony has with any player (at least -10). */
    public static int bestReputation(ColonyState colony) {
        // Never below -10, even with no reputation entries.
        int best = -10;
        for (Map.Entry<UUID, Integer> e : colony.reputation.entrySet()) best = Math.max(best, e.getValue());
        return best;
    }

    // Building costs and research bonuses

    /** Final cost of building/upgrading to a level, with the colony's discounts applied. */
    public static Map<Resource, Integer> cost(ColonyState colony, BuildingType type, int level) {
        Map<Resource, Integer> base = type.cost(level);
        if (colony == null || base.isEmpty()) return base;
        // Altar level 4+: part of the iron is replaced by gems.
        if (type == BuildingType.ALTAR && level >= 4) {
            // Copied before editing so the map returned by type.cost is left unchanged.
            base = new EnumMap<>(base);
            int iron = base.getOrDefault(Resource.IRON, 0);
            // At most 6 iron per altar level above 3 turns into gems, and never more than half the
            // iron. Example: level 5 with 20 iron swaps min(12, 10) = 10, giving 10 iron and 10
            // gems. With no iron, swap is still 1, so one gem is added.
            int swap = Math.min(6 * (level - 3), Math.max(1, iron / 2));
            base.put(Resource.IRON, Math.max(0, iron - swap));
            base.put(Resource.GEMS, swap);
        }
        // The discount is checked only by the presence of a stone key, but once it applies it
        // covers every resource except gems.
        if (!base.containsKey(Resource.STONE)) return base; // discounts apply only to stone builds
        // Factors multiply. All three together give 0.8 * 0.85 * 0.85 = 0.578, so 40 stone costs
        // round(23.12) = 23.
        float k = 1.0F;
        if (colony.active(Research.STONECUTTING)) k *= 0.80F;
        if (level >= 2 && colony.active(Research.KILNS)) k *= 0.85F;
        if (colony.active(Research.HIGH_WALLS)
                && (type == BuildingType.WALL || type == BuildingType.WATCHTOWER
                || type == BuildingType.MOAT)) k *= 0.85F;
        if (k >= 1.0F) return base;
        Map<Resource, Integer> disc = new EnumMap<>(Resource.class);
        for (Map.Entry<Resource, Integer> e : base.entrySet()) {
            // Gems are not discounted.
            disc.put(e.getKey(),
                    e.getKey() == Resource.GEMS ? e.getValue()
                            : Math.max(1, Math.round(e.getValue() * k)));
        }
        return disc;
    }

    /** Miner yield multiplier from Mining and Quarrying. */
    public static float minerYieldMultiplier(ColonyState colony) {
        return colony == null ? 1.0F
                : (colony.active(Research.MINING) ? 1.25F : 1.0F)
                * (colony.active(Research.QUARRYING) ? 1.2F : 1.0F);
    }

    /** Extra farm yield: +1 each for Farming, Irrigation and Crop Rotation. */
    public static int farmYieldBonus(ColonyState colony) {
        return colony == null ? 0
                : (colony.active(Research.FARMING) ? 1 : 0)
                + (colony.active(Research.IRRIGATION) ? 1 : 0)
                + (colony.active(Research.CROP_ROTATION) ? 1 : 0);
    }

    /** Whether the building type is unlocked for the colony ({@link BuildingType#requires}). */
    public static boolean buildingAllowed(ColonyState colony, BuildingType type) {
        // && binds before ||. No requirement means allowed even for a null colony; otherwise the
        // colony must have the research active.
        return type.requires == null || colony != null && colony.active(type.requires);
    }

    /** Reputation gain multiplier: Diplomacy x1.5, +0.25 each for Open Market, Tolerance and Heraldry. */
    public static float reputationGainMultiplier(ColonyState colony) {
        if (colony == null) return 1.0F;
        float m = colony.active(Research.DIPLOMACY) ? 1.5F : 1.0F;
        if (colony.active(Research.OPEN_MARKET)) m += 0.25F;
        if (colony.active(Research.TOLERANCE)) m += 0.25F;
        if (colony.active(Research.HERALDRY)) m += 0.25F;
        return m;
    }

    /** Altar health multiplier (Sanctity: +50 %). */
    public static float altarHpMultiplier(ColonyState colony) {
        return colony != null && colony.active(Research.SANCTITY) ? 1.5F : 1.0F;
    }

    // Digging through blocks

    /** How freely a villager may break blocks in its way. */
    public enum DigMode {
        NONE,
        SOFT,
        FULL
    }

    /**
     * Dig mode of a villager: none without a colony or mob griefing; full for a war party in fury,
     * offence or alarm, or for sappers with a player or foreign villager as target; soft otherwise.
     */
    public static DigMode canDigThrough(ColonyState colony, WarVillager body, long now) {
        // No colony or no mob griefing means no digging at all; outside a war party the mode is
        // always SOFT.
        if (colony == null || !Balance.mobGriefing()) return DigMode.NONE;
        if (body.inWarParty(colony)) {
            if (colony.warState == ColonyState.WarState.FURY || colony.destroyed) return DigMode.FULL;
            if (colony.warState.isOffensive() || colony.alarmActive(now)) return DigMode.FULL;
            if (sapperCorps(colony, body) && sapperTarget(colony, body)) return DigMode.FULL;
        }
        return DigMode.SOFT;
    }

    /** Whether the villager is a sapper: war-party job and {@link Research#SAPPER_CORPS}. */
    public static boolean sapperCorps(ColonyState colony, WarVillager body) {
        return colony != null && colony.active(Research.SAPPER_CORPS) && body.getJob().isWarParty();
    }

    /** Whether the attack target is a player or a villager of another colony. */
    private static boolean sapperTarget(ColonyState colony, WarVillager body) {
        // With no attack target in memory, the villager is not a sapper target.
        return body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET)
                .map(t -> t instanceof Player
                        || (t instanceof WarVillager other && other.getColonyId() != colony.id))
                .orElse(false);
    }

    // Siege

    /** Incendiaries research allows setting fires. */
    public static boolean canBurn(ColonyState colony) {
        return colony != null && colony.active(Research.INCENDIARIES);
    }

    /** Water Drop research allows dropping water. */
    public static boolean canWaterDrop(ColonyState colony) {
        return colony != null && colony.active(Research.WATER_DROP);
    }

    // Religion

    /** Science from ceremonies: 10, or 15 with Orthodoxy; 0 without Ceremonies. */
    public static int ceremonyScience(ColonyState colony) {
        return colony == null || !colony.active(Research.CEREMONIES) ? 0
                : (colony.active(Research.ORTHODOXY) ? 15 : 10);
    }

    /**
     * Whether a building may reach the level: the altar needs Consecration for level 4 and Crown for 5+;
     * other buildings need Architecture from level 3, and only giant buildings go above 3.
     */
    public static boolean levelAllowed(ColonyState colony, BuildingType type, int level) {
        if (type == BuildingType.ALTAR) {
            // Level 5 and up needs only Crown. Level 4 needs Consecration, and levels below 4 need
            // nothing.
            return level >= 5 ? colony != null && colony.active(Research.CROWN)
                    : level < 4 || colony != null && colony.active(Research.CONSECRATION);
        }
        // Only giant buildings go above level 3; from level 3 Architecture is required.
        if (level > 3 && !type.isGiant()) return false;
        return level < 3 || colony != null && colony.active(Research.ARCHITECTURE);
    }

    // Storage

    /** Extra storage capacity with a storehouse, by research and resource type. */
    public static int capBonus(ColonyState colony, Resource res) {
        if (colony == null || res == Resource.SCIENCE || !colony.has(BuildingType.STOREHOUSE)) return 0;
        int bonus = 0;
        // Example: food with Granaries and Logistics gets 180 extra; science never gets a bonus.
        if (res == Resource.FOOD && colony.has(Research.GRANARIES)) bonus += 120;
        if (colony.has(Research.LOGISTICS)) bonus += 60;
        if ((res == Resource.WOOD || res == Resource.STONE || res == Resource.IRON)
                && colony.has(Research.WAREHOUSES)) bonus += 120;
        return bonus;
    }


    /** How much a carrier takes in one trip; more with Logistics. */
    public static int carryCapacity(ColonyState colony) {
        return colony != null && colony.active(Research.LOGISTICS) ? 14 : 8;
    }

    /** Range for using chests; larger with Logistics. */
    public static double chestRange(ColonyState colony) {
        return colony != null && colony.active(Research.LOGISTICS) ? 72.0 : 48.0;
    }

    /** Selective Breeding research. */
    public static boolean selectiveBreeding(ColonyState colony) {
        return colony != null && colony.active(Research.SELECTIVE_BREEDING);
    }

    /** Food from slaughtering one animal. */
    public static int slaughterFood(ColonyState colony) {
        return 6 + (selectiveBreeding(colony) ? 3 : 0);
    }

    /** Ticks between breedings in a pen; shorter with Selective Breeding. */
    public static int breedInterval(ColonyState colony) {
        // 720 ticks with Selective Breeding.
        return selectiveBreeding(colony) ? Math.round(1200 * 0.6F) : 1200;
    }

    /** Pen food rate, scaled by the slaughter yield. */
    public static float penFoodPer100(ColonyState colony) {
        // 1.0 normally, and 1.5 with Selective Breeding because 9 / 6 = 1.5.
        return 1.0F * slaughterFood(colony) / 6F;
    }

    // Construction and repair

    /** Build delay bonus from Scaffolding. */
    public static int buildDelayBonus(ColonyState colony) {
        return colony != null && colony.active(Research.SCAFFOLDING) ? 2 : 0;
    }

    /** Construction/repair speed multiplier. */
    public static float buildSpeedMultiplier(ColonyState colony, BuildingType type, boolean repair) {
        if (colony == null) return 1.0F;
        float m = 1.0F;
        if (colony.active(Research.SCAFFOLDING)) m *= 1.25F;
        if (repair && colony.active(Research.MASONS_GUILD)) m *= 2.0F;
        if (type != null && type.isGiant() && colony.active(Research.MONUMENTS)) m *= 1.5F;
        return m;
    }

    /** Masons' Guild research: faster repairs. */
    public static boolean fastRepair(ColonyState colony) {
        return colony != null && colony.active(Research.MASONS_GUILD);
    }

    /** Monuments research. */
    public static boolean monuments(ColonyState colony) {
        return colony != null && colony.active(Research.MONUMENTS);
    }

    // Library

    /** Extra library science: +1 each for Scriptorium and Council. */
    public static int libraryScienceBonus(ColonyState colony) {
        return colony == null ? 0
                : (colony.active(Research.SCRIPTORIUM) ? 1 : 0)
                + (colony.active(Research.COUNCIL) ? 1 : 0);
    }

    // Iron and defence

    /** Iron yield multiplier from Blast Furnace and Quarrying. */
    public static float ironYieldMultiplier(ColonyState colony) {
        return colony == null ? 1.0F
                : (colony.active(Research.BLAST_FURNACE) ? 1.75F : 1.0F)
                * (colony.active(Research.QUARRYING) ? 1.15F : 1.0F);
    }

    /** Quarry iron chance parameter; lower with Blast Furnace. */
    public static int quarryIronChance(ColonyState colony) {
        return colony != null && colony.active(Research.BLAST_FURNACE) ? 3 : 6;
    }

    /** Militia research. */
    public static boolean militia(ColonyState colony) {
        return colony != null && colony.active(Research.MILITIA);
    }

    /** Extra alarm range with Beacon Fires: 16 blocks. */
    public static double alarmRangeBonus(ColonyState colony) {
        return colony != null && colony.active(Research.BEACON_FIRES) ? 16.0 : 0.0;
    }

    // Fortification gates

    /** Moat unlocked. */
    public static boolean earthworks(ColonyState colony) {
        return colony != null && colony.active(Fortification.MOAT.gate);
    }

    /** Arrow slits unlocked. */
    public static boolean wallSlits(ColonyState colony) {
        return colony != null && colony.active(Fortification.ARROW_SLITS.gate);
    }

    /** Machicolations unlocked. */
    public static boolean wallMachicolations(ColonyState colony) {
        return colony != null && colony.active(Fortification.MACHICOLATIONS.gate);
    }

    /** Portcullis unlocked. */
    public static boolean portcullis(ColonyState colony) {
        return Fortification.PORTCULLIS.open(colony);
    }


    /** Beacons unlocked. */
    public static boolean beaconFires(ColonyState colony) {
        return Fortification.BEACONS.open(colony);
    }

    /** Panic multiplier: lower with Heraldry, Orthodoxy and a fresh Council advisor. */
    public static float panicMultiplier(ColonyState colony) {
        if (colony == null) return 1.0F;
        float p = colony.active(Research.HERALDRY) ? 0.75F : 1.0F;
        if (colony.active(Research.ORTHODOXY)) p *= 0.9F;
        if (colony.active(Research.COUNCIL)
                && ColonyManager.get().runtime(colony).advisorFresh()) p *= 0.85F;
        return p;
    }

    /** Garrison guards: one per functional military building, two with Bulwarks. */
    public static int garrisonGuards(ColonyState colony) {
        if (colony == null || !colony.active(Research.GARRISON)) return 0;
        int structures = colony.functional(BuildingType.BARRACKS)
                + colony.functional(BuildingType.KEEP)
                + colony.functional(BuildingType.CASTLE)
                + colony.functional(BuildingType.GREAT_CASTLE)
                + colony.functional(BuildingType.GREAT_PYRAMID);
        // Example: a functional barracks and keep give 2 guards, or 4 with Bulwarks.
        return structures * (colony.active(Research.BULWARKS) ? 2 : 1);
    }

    /** Guild Charter research. */
    public static boolean guildCharter(ColonyState colony) {
        return colony != null && colony.active(Research.GUILD_CHARTER);
    }

    /** Consecration research. */
    public static boolean consecrated(ColonyState colony) {
        return colony != null && colony.active(Research.CONSECRATION);
    }

    /** Population cap bonus: Crown +4 plus the "boon_pop" stat. */
    public static int popCapBonus(ColonyState colony) {
        return colony == null ? 0 : (colony.active(Research.CROWN) ? 4 : 0) + colony.stat("boon_pop");
    }


    /** Explains the population cap and lists the next ways to raise it. */
    public static String popCapHint(ColonyState colony) {
        if (colony == null) return "";
        StringBuilder sb = new StringBuilder("5 базовых");
        int huts = 0; int hutCap = 0; int longhouses = 0; int longCap = 0;
        for (Building b : colony.buildings) {
            if (!b.isFunctional() || !b.type.isHousing()) continue;
            if (b.type == BuildingType.LONGHOUSE) { longhouses++; longCap += b.type.housing(b.level); }
            else { huts++; hutCap += b.type.housing(b.level); }
        }
        if (huts > 0) sb.append(" + хижины ").append(huts).append('=').append(hutCap);
        if (longhouses > 0) sb.append(" + длинные дома ").append(longhouses).append('=').append(longCap);
        int stat = popCapBonus(colony);
        // Shows popCapBonus, which includes the boon_pop stat as well as Crown.
        if (stat > 0) sb.append(" + корона ").append(stat);
        sb.append("; дальше: ");
        List<String> nextSteps = new ArrayList<>();
        if (colony.count(BuildingType.HUT) < BuildingType.HUT.maxCount) {
            nextSteps.add("хижина #" + (colony.count(BuildingType.HUT) + 1)
                    + " (+2, " + costText(colony, BuildingType.HUT, 1) + ")");
        }
        if (colony.active(Research.LONGHOUSES)
                && colony.count(BuildingType.LONGHOUSE) < BuildingType.LONGHOUSE.maxCount) {
            nextSteps.add("длинный дом #" + (colony.count(BuildingType.LONGHOUSE) + 1)
                    + " (+4, "
                    + costText(colony, BuildingType.LONGHOUSE, 1) + ")");
        } else if (!colony.active(Research.LONGHOUSES)) {
            nextSteps.add("исследование LONGHOUSES (+4 за дом)");
        }
        for (Building b : colony.buildings) {
            if (b.type.isHousing() && b.state == Building.State.INTACT
                    && b.level < b.type.maxLevel && levelAllowed(colony, b.type, b.level + 1)) {
                nextSteps.add("апгрейд " + b.type.name().toLowerCase() + "#" + b.id
                        + " до L" + (b.level + 1) + " (+1"
                        + ", " + costText(colony, b.type, b.level + 1) + ")");
                // Only the first eligible intact housing building is suggested for upgrade.
                break;
            }
        }
        sb.append(nextSteps.isEmpty() ? "жильё исчерпано" : String.join(", ", nextSteps));
        return sb.toString();
    }

    private static String costText(ColonyState colony, BuildingType type, int level) {
        StringBuilder sb = new StringBuilder();
        cost(colony, type, level).forEach((r, n) ->
                sb.append(sb.isEmpty() ? "" : ", ").append(n).append(' ').append(r.key));
        // An empty cost prints as "даром".
        return sb.isEmpty() ? "даром" : sb.toString();
    }

    // Forest

    /** Forest is poor when fewer than 8 are available. */
    public static boolean forestPoor(ColonyState colony, long now) {
        // Poor means fewer than 8 available.
        return !Forest.atLeast(colony, now, 8);
    }

    /** Poor forest that has been confirmed by a scan, or the colony is on the frontier. */
    public static boolean forestPoorKnown(ColonyState colony, long now) {
        return forestPoor(colony, now)
                && (colony.stat("log_scans") > 0 || Forest.scanned(colony)
                || Frontier.frontier(colony));
    }

    /** Known poor forest confirmed by a poor-forest scan, or on the frontier. */
    public static boolean forestPoorSteady(ColonyState colony, long now) {
        return forestPoorKnown(colony, now)
                && (colony.stat("forest_poor_scans") >= 1
                || Frontier.frontier(colony));
    }

    /** Whether an unreachable target was recorded within the last 4 days. */
    public static boolean unreachableFresh(ServerLevel level, ColonyState colony) {
        int day = colony.stat("unreachable_day");
        // The stored day is 1-based. Example: stored 11 (day index 10) stays fresh through index
        // 14 and not at 15; 0 means never recorded.
        return day > 0 && (int) (level.getOverworldClockTime() / 24000L) - (day - 1) <= 4;
    }

    /** No functional farm, pen or dock. */
    public static boolean noFoodSource(ColonyState colony) {
        // Counts functional buildings only, so damaged farms leave the colony without a food
        // source.
        return colony.functional(BuildingType.FARM) + colony.functional(BuildingType.ANIMAL_PEN)
                + colony.functional(BuildingType.DOCK) == 0;
    }

    // Gathering and upkeep

    /**
     * Abstract production of workers without a usable workplace: lumberjacks outside tree farms
     * who find no trees still get wood from the forest, and without any food source free farmers,
     * hunters and jobless villagers gather food. Also charges food upkeep and runs the daily bookkeeping.
     */
    public static void tickGathering(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        boolean noFoodSource = noFoodSource(colony);
        int freeForest = 0, freeCrop = 0;
        for (WarVillager v : alive) {
            switch (v.getJob()) {
                case LUMBERJACK -> {
                    if (workplace(level, colony, v) != BuildingType.TREE_FARM) freeForest++;
                }
                case FARMER, NONE, HUNTER -> {
                    if (noFoodSource) freeCrop++;
                }
                case null, default -> {}
            }
        }
        int forestYes = Forest.available(colony, now, freeForest);
        // Lumberjacks outside tree farms beyond what Forest.available allows get nothing real to
        // cut. Each is owed half a wood, and only the amount Forest.owe returns as taken is
        // credited.
        int forestNo = Math.max(0, freeForest - forestYes);
        // Without any food source those same treeless lumberjacks also gather half a food each,
        // together with free farmers, hunters and jobless villagers.
        int food = noFoodSource ? forestNo + freeCrop : 0;
        if (forestNo > 0) {
            float taken = Forest.owe(colony, forestNo * 0.5F);
            if (taken > 0) Simulation.addFrac(colony, Resource.WOOD, taken, level.getRandom(), SRC_FOREST);
        }
        if (food > 0) Simulation.addFrac(colony, Resource.FOOD, food * 0.5F, level.getRandom(), SRC_GATHER);
        // Food upkeep of the workforce.
        float appetite = Garrison.workforce(colony, alive).size() * 0.03F
                * Tension.appetite(Tension.of(colony)) * RealmBuffs.appetite(colony, now);
        Simulation.subFrac(colony, Resource.FOOD, appetite, level.getRandom(), USE_UPKEEP);
        tickMobilized(level, colony, alive, now);
        // Runs every call; rollDay returns at once unless the day changed.
        rollDay(level, colony);                   // accounting day rollover
        observeMine(level, colony, alive);
        Armory.tickAwake(level, colony, alive, now);
        // Rare random economic event.
        if (level.getRandom().nextFloat() < 0.002F) {
            Simulation.economicEvent(level, colony, level.getRandom(), now);
        }
    }

    /**
     * During war or alarm, villagers kept from work still produce their job's output abstractly.
     */
    private static void tickMobilized(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        if (!colony.warActive() && !colony.alarmActive(now)) return;
        float wantWood = 0, wantStone = 0, wantFood = 0, wantScience = 0;
        for (WarVillager v : alive) {
            // Only villagers that WorkReserve keeps off work produce here, so working villagers
            // are not counted twice.
            if (!WorkReserve.stopsWork(level, colony, v)) continue;
            switch (v.getJob()) {
                case LUMBERJACK -> wantWood++;
                case MINER -> { if (colony.has(BuildingType.QUARRY) || colony.has(BuildingType.MINE)) wantStone += 1.0F * minerYieldMultiplier(colony); }
                case FARMER -> { if (colony.has(BuildingType.FARM) || colony.has(BuildingType.ANIMAL_PEN)) wantFood += 1.0F; }
                case HUNTER -> { if (Frontier.game(level, colony)) wantFood += 0.5F; }
                case SCHOLAR -> { if (colony.has(BuildingType.LIBRARY)) wantScience += 1.0F; }
                case ADVISOR, ARCHIVIST -> wantScience += 0.5F;
                default -> {}
            }
        }
        if (wantWood > 0) {
            // Wood is credited only as far as Forest.owe returns it.
            float got = Forest.owe(colony, wantWood);      // wood is limited by the forest
            if (got > 0) Simulation.addFrac(colony, Resource.WOOD, got, level.getRandom(), SRC_FOREST);
        }
        if (wantStone > 0) Simulation.addFrac(colony, Resource.STONE, wantStone, level.getRandom(), SRC_QUARRY);
        if (wantFood > 0) Simulation.addFrac(colony, Resource.FOOD, wantFood, level.getRandom(), SRC_FARM);
        if (wantScience > 0) Simulation.addFrac(colony, Resource.SCIENCE, wantScience, level.getRandom(), SRC_LIBRARY);
    }

    /**
     * Workplace type of a villager: for jobs with two building kinds, workers are split between
     * the primary and the alternate building; the result is cached in the colony runtime.
     */
    public static BuildingType workplace(ServerLevel level, ColonyState colony, WarVillager v) {
        Job job = v.getJob();
        // Fishermen work at the dock, if there is one.
        if (job == Job.FISHERMAN) {
            // Fishermen have no split; without a dock they have no workplace.
            return Docks.dock(colony) != null ? BuildingType.DOCK : null;
        }
        BuildingType primary;
        BuildingType alternate;
        int selfBase;
        switch (job) {
            case LUMBERJACK -> {
                primary = BuildingType.LUMBER_CAMP;
                alternate = BuildingType.TREE_FARM;
                selfBase = 2;
            }
            case MINER -> {
                primary = BuildingType.QUARRY;
                alternate = BuildingType.MINE;
                selfBase = 0;
            }
            case FARMER -> {
                primary = BuildingType.FARM;
                alternate = BuildingType.ANIMAL_PEN;
                selfBase = 0;
            }
            default -> { return null; }
        }
        // Without the alternate building every worker goes to primary, and nothing is cached.
        if (!colony.has(alternate)) return primary;
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        UUID id = v.getUUID();
        long tick = level.getGameTime();
        // A cached result is reused when the runtime reports it valid for this tick.
        if (rt.hasWorkplace(id, tick)) return rt.workplace(id);
        BuildingType result = computeWorkplace(level, colony, v, job, primary, alternate, selfBase);
        rt.putWorkplace(id, result);
        return result;
    }

    /** Computes the workplace from the slots of functional buildings and the villager's rank by UUID. */
    private static BuildingType computeWorkplace(ServerLevel level, ColonyState colony, WarVillager v,
                                                 Job job, BuildingType primary, BuildingType alternate,
                                                 int selfBase) {
        Map<Job, Integer> primarySlots = new EnumMap<>(Job.class);
        Map<Job, Integer> altSlots = new EnumMap<>(Job.class);
        int altCount = 0; // functional alternate buildings
        for (Building b : colony.buildings) {
            if (!b.isFunctional()) continue;
            if (b.type == primary) {
                b.type.jobSlots(b.level).forEach((slotJob, n) ->
                        primarySlots.merge(slotJob, n, Integer::sum));
            } else if (b.type == alternate) {
                b.type.jobSlots(b.level).forEach((slotJob, n) ->
                        altSlots.merge(slotJob, n, Integer::sum));
                altCount++;
            }
        }
        // Without any forest, lumberjacks get no self-supplied primary places.
        boolean noForest = job == Job.LUMBERJACK && !Forest.atLeast(colony, level.getGameTime(), 1);
        // selfBase gives lumberjacks two primary places even with no lumber camp; they are
        // withdrawn when not even one tree is available.
        int capPrimary = (noForest ? 0 : selfBase) + primarySlots.getOrDefault(job, 0);
        int capAlt = altSlots.getOrDefault(job, 0);
        // In a rich forest, at most one lumberjack per tree farm.
        if (job == Job.LUMBERJACK && Forest.atLeast(colony, level.getGameTime(), RICH_FOREST)) {
            // Caps alternate places at the number of functional tree farms, never raises them.
            // Example: 4 slots over 2 farms gives 2.
            capAlt = Math.min(capAlt, altCount);
        }
        if (capAlt <= 0) return primary;
        // Rank among living members of the same job, ordered by UUID, so assignments are stable.
        int rank = 0;
        UUID id = v.getUUID();
        // Rank is counted over the members ColonyManager reports alive, not over the caller's
        // list, and ties cannot occur because UUIDs differ. The same villager therefore keeps its
        // place while membership and slots stay the same.
        for (WarVillager other : ColonyManager.get().aliveMembers(level, colony)) {
            if (other == v || other.getJob() != job) continue;
            if (other.getUUID().compareTo(id) < 0) rank++;
        }
        if (job == Job.LUMBERJACK) {
            // Lumberjacks fill the alternate places first.
            return rank < capAlt ? alternate : primary;
        }
        // Non-lumberjacks fill primary places first; ranks from capPrimary to capPrimary + capAlt
        // - 1 go to the alternate, and any rank past both caps falls back to primary. Example:
        // capPrimary 2, capAlt 3 sends ranks 2, 3 and 4 to the alternate and rank 5 to primary.
        return rank >= capPrimary && rank < capPrimary + capAlt ? alternate : primary;
    }

    /** Splits dormant workers: primary places first, the overflow up to the alternate slots. */
    public static int[] splitDormant(int sleeping, int capPrimary, int capAlt) {
        // The overflow past the primary places goes to the alternate, bounded by capAlt; negative
        // inputs count as zero. Example: sleeping 7, capPrimary 3, capAlt 2 gives {5, 2}; sleeping
        // 2 gives {2, 0}.
        int toAlt = Math.min(Math.max(0, sleeping - capPrimary), Math.max(0, capAlt));
        return new int[]{sleeping - toAlt, toAlt};
    }
}
