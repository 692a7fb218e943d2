/*
 * Holds the tuning constants for colony simulation and the getters that read Config. Most getters
 * clamp a setting or fall back to a default when it is out of range; for example, a difficulty
 * outside 0.5 to 2.0 becomes 1.0. The shared mutable state is the online player count, with an
 * optional forced override, and a per-colony cache of the scholar XP bonus; resetStatics restores
 * both. Timings scaled by pace divide a base tick count by developmentPace, so a faster pace means
 * shorter waits.
 */
package ru.elnofen.core.colony;

import it.unimi.dsi.fastutil.ints.Int2FloatOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2LongOpenHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Config;

public final class Balance {
    public static final int RECRUIT_FOOD_BASE = 10;
    public static final int RECRUIT_FOOD_PER_MEMBER = 3;
    /**
     * Indexed through recruitInterval, which clamps the altar level to 1..3, so entry 0 is altar
     * level 1.
     */
    public static final long[] RECRUIT_INTERVAL_BY_ALTAR = new long[]{1600L, 1100L, 700L};
    public static final int STUDY_TICKS = 100;
    public static final int ALTAR_SCIENCE_INTERVAL = 400;
    public static final int BUILD_DELAY_TICKS = 6;
    public static final int BUILD_DELAY_MIN = 2;
    public static final int VILLAGE_MIN_DISTANCE = 1500;
    public static final int VILLAGE_MAX_DISTANCE = 3500;
    public static final int COLONY_SPACING = 1200;
    public static final double VIRTUAL_SPEED = 4.0;
    public static final float DORMANT_SCIENCE_PER_SCHOLAR = 1.0f;
    public static final int DORMANT_BUILD_PER_BUILDER = 12;
    public static final float RESEARCH_COST_MULT = 1.50f;
    public static final long RESEARCH_MIN_TICKS_PER_TIER = 3000L * 2L;
    public static final long UPGRADE_COOLDOWN_TICKS = 24000L;
    public static final int UPGRADE_WOOD_RESERVE = 80 * 2;
    public static final int UPGRADE_STONE_RESERVE = 60 * 2;
    public static final long PLAN_INTERVAL_AWAKE = 300L;
    public static final long PLAN_INTERVAL_DORMANT = 1000L;
    public static final int FOUNDING_SCIENCE_PER_GENERATION = 60;

    public static final int MINE_SHAFT_GEM_TICKS = 1200;
    public static final int MINE_GEM_GOLD_WEIGHT = 28;
    public static final int MINE_GEM_EMERALD_WEIGHT = 11;
    public static final int MINE_GEM_DIAMOND_WEIGHT = 1;
    public static final int MINE_GEM_WEIGHT_TOTAL = 40;
    public static final int MINE_GEM_GOLD_VALUE = 1;
    public static final int MINE_GEM_EMERALD_VALUE = 2;
    public static final int MINE_GEM_DIAMOND_VALUE = 4;
    /**
     * Weighted mean gem value: (28*1 + 11*2 + 1*4) / 40 = 54 / 40 = 1.35.
     */
    public static final float MINE_GEM_VALUE_AVG =
            (MINE_GEM_GOLD_WEIGHT * MINE_GEM_GOLD_VALUE
                    + MINE_GEM_EMERALD_WEIGHT * MINE_GEM_EMERALD_VALUE
                    + MINE_GEM_DIAMOND_WEIGHT * MINE_GEM_DIAMOND_VALUE) / (float) MINE_GEM_WEIGHT_TOTAL;
    public static final double FRONTIER_CARAVAN_RANGE = 640.0;

    public static final double TENSION_SPEED = 0.05;
    public static final double ELDER_SPEED = 0.05;
    public static final double YOUTH_SPEED = 0.05;
    public static final double FAST_BOOTS_SPEED = 0.05;
    public static final double LEVEL_SPEED = 0.02;
    public static final double SPEED_BONUS_MIN = -0.15;
    public static final double SPEED_BONUS_MAX = 0.10;

    /**
     * Each per-level array has five entries, indices 0 to 4, and DRILL_MAX_LEVEL is 4.
     */
    public static final double[] LEVEL_HP = {0, 4, 8, 14, 20};
    public static final double[] LEVEL_DMG = {0, 1, 2, 3.5, 5};
    public static final double[] LEVEL_ARMOR = {0, 1, 2, 3, 5};
    public static final double[] LEVEL_KB = {0, 0.0, 0.15, 0.25, 0.4};
    public static final double[] ARROW_BASE = {3.0, 3.8, 4.8, 6.0, 7.5};
    public static final double ARROW_ARMOR_PIERCE = 0.02;
    public static final float ARROW_INACCURACY_BASE = 10f;
    public static final float ARROW_INACCURACY_PER_LEVEL = 2f;
    public static final float ARROW_INACCURACY_MIN = 1f;
    public static final float ARROW_VELOCITY_BASE = 1.6f;
    public static final float ARROW_VELOCITY_PER_LEVEL = 0.1f;
    public static final double MELEE_ARMOR_PIERCE = 0.20;
    public static final int KILL_XP = 8;
    public static final int ARMORED_HIT_XP = 2;
    public static final int ARMORED_HIT_ARMOR = 12;
    public static final int DRILL_MAX_LEVEL = 4;
    public static final float SCHOLAR_XP_PER_SCHOLAR = 0.1f;
    public static final float SCHOLAR_XP_LIBRARY = 0.1f;
    public static final float SCHOLAR_XP_MAX = 0.6f;
    public static final long SCHOLAR_XP_CACHE_TICKS = 600L;

    public static final long POST_ROTATION_TICKS = 3000L;
    public static final int POST_ROTATION_JITTER = 1200;
    public static final int POST_ROTATIONS_PER_ASSIGN = 2;
    public static final double POST_LEVEL_BONUS = 16.0;
    public static final double THREAT_MUSTER_RATIO = 0.4;
    public static final int THREAT_HORDE_ALL_TIER = 4;
    public static final double THREAT_PLAYER_MULT = 1.2;
    public static final double HORDE_MOB_POWER_BASE = 14.0;
    public static final double HORDE_MOB_POWER_PER_TIER = 6.0;
    public static final int FORMATION_MIN = 4;
    public static final double FORMATION_STEP = 1.5;
    public static final double FORMATION_STEP_PHALANX = 1.0;
    public static final double FORMATION_FRONT_OFFSET = 2.0;
    public static final double FORMATION_REAR_OFFSET = 4.0;

    public static final double RETREAT_OUTMATCHED_POWER = 2.0;
    public static final float RETREAT_OUTMATCHED_HP = 0.6f;
    public static final float RETREAT_BELL_HP = 0.35f;
    public static final double RETREAT_ALLY_RADIUS = 8.0;
    public static final double RETREAT_BELL_RANGE = 40.0;

    public static final int GOLEM_IRON = 36;
    public static final int GOLEM_FOOD = 4;
    public static final long GOLEM_INTERVAL = 12000L;
    public static final int GOLEM_CAP = 2;
    public static final int POTION_FOOD = 4;
    public static final long POTION_BREW_TICKS = 600L;
    public static final int POTION_STOCK_BASE = 6;
    public static final int POTION_STOCK_PER_LEVEL = 2;
    public static final float POTION_DRINK_HP = 0.5f;
    public static final long POTION_DRINK_COOLDOWN = 1200L;
    public static final int POTION_DRINK_SHOW = 20;

    public static final float DESPERATION_RAGE = 0.5f;
    public static final float DESPERATION_DAMAGE = 0.6f;
    public static final double DESPERATION_SPEED = 0.10;

    public static final double GUARD_REFERENCE_POWER = 48.0;
    public static final double SKILLED_ENEMY = 1.2;

    /**
     * These two maps are keyed by colony id. The first holds the game tick of the last
     * computation, and the second holds the bonus computed at that tick.
     */
    private static final Int2LongOpenHashMap SCHOLAR_XP_TICK = new Int2LongOpenHashMap();
    private static final Int2FloatOpenHashMap SCHOLAR_XP_CACHE = new Int2FloatOpenHashMap();

    /**
     * onlinePlayers is never below 1. A forcedOnline of -1 means no override is active.
     */
    private static int onlinePlayers = 1;
    private static int forcedOnline = -1;

    private Balance() {
    }

    public static void resetStatics() {
        onlinePlayers = 1;
        forcedOnline = -1;
        SCHOLAR_XP_TICK.clear();
        SCHOLAR_XP_CACHE.clear();
    }

    public static void forceOnlinePlayers(int count) {
        // A count of zero or less clears the override. onlinePlayers still becomes max(1, count),
        // so forcing 0 yields 1 until the next update.
        forcedOnline = count > 0 ? count : -1;
        onlinePlayers = Math.max(1, count);
    }

    public static void updateOnlinePlayers(int count) {
        // A positive override always wins over the reported count.
        onlinePlayers = forcedOnline > 0 ? forcedOnline : Math.max(1, count);
    }

    public static int onlinePlayers() {
        return onlinePlayers;
    }

    public static boolean freeColony(ColonyState colony) {
        return !Realm.isRealm(colony);
    }

    public static int playersPopBonus(ColonyState colony) {
        // Realm colonies get no bonus. With a configured bonus of 2 and 3 players online, a free
        // colony gets 2 * (3 - 1) = 4.
        return !freeColony(colony) ? 0 : Math.max(0, Config.playersPopBonus) * (onlinePlayers - 1);
    }

    public static float playersScale(ColonyState colony) {
        // With a configured scale of 0.5 and 3 players online, the scale is 1 + 0.5 * 2 = 2.0.
        // Realm colonies stay at 1.
        return !freeColony(colony) ? 1f : 1f + (float) Math.max(0.0, Config.playersScale) * (onlinePlayers - 1);
    }

    public static int enemyCrowd(ColonyState colony) {
        // Null colonies and realm colonies count as one enemy; otherwise the stored enemy_players
        // stat is floored at 1.
        return colony == null || !freeColony(colony) ? 1 : Math.max(1, colony.stat("enemy_players"));
    }

    public static boolean skillTracking() {
        return Config.skillTracking;
    }

    public static double groupPowerCap() {
        double v = Config.groupPowerCap;
        return v >= 1.0 && v <= 6.0 ? v : 2.5;
    }

    public static double villagerPowerRatio() {
        double v = Config.villagerPowerRatio;
        return v >= 0.3 && v <= 1.5 ? v : 0.65;
    }

    public static double threatPower(ColonyState colony) {
        // The threat is stored as an integer times ten, so a stat of 125 reads as 12.5.
        return colony == null ? 0.0 : colony.stat("threat_x10") / 10.0;
    }

    public static double threatSkill(ColonyState colony) {
        int v = colony == null ? 0 : colony.stat("threat_skill_x1000");
        // A stat of zero or less means no measurement and gives a neutral 1.0. A stat of 1200
        // gives 1.2, which reaches SKILLED_ENEMY.
        return v <= 0 ? 1.0 : v / 1000.0;
    }

    public static boolean skilledEnemy(ColonyState colony) {
        return threatSkill(colony) >= SKILLED_ENEMY;
    }

    public static int threatHeads(ColonyState colony) {
        double p = threatPower(colony);
        if (p <= 0) return 1;
        // A threat of 130 gives 130 / 48 ≈ 2.7, which rounds to 3. The result is clamped to 1..12.
        return Mth.clamp((int) Math.round(p / GUARD_REFERENCE_POWER), 1, 12);
    }

    public static int enemyGuards(ColonyState colony) {
        // With an enemy crowd of 2 and 3 threat heads, this gives 3 guards; garrisonExtra below
        // would give (2 - 1) + (3 - 1) = 3.
        return !freeColony(colony) ? 1 : Math.max(enemyCrowd(colony), threatHeads(colony));
    }

    public static int garrisonExtra(ColonyState colony) {
        return !freeColony(colony) ? 0 : enemyCrowd(colony) - 1 + (threatHeads(colony) - 1);
    }

    public static int huntersPerEnemy(ColonyState colony) {
        return skilledEnemy(colony) ? 3 : 2;
    }

    public static long campaignTicks() {
        // Converts minutes to ticks at 1200 ticks per minute (20 per second). A negative setting
        // gives 0.
        return Math.max(0, Config.campaignMinutes) * 1200L;
    }

    public static int maxPop() {
        return Math.max(5, Config.maxMembersPerColony);
    }

    public static int maxActiveVillagers() {
        return Math.max(1, Config.maxActiveVillagers);
    }

    public static int maxColonies() {
        return Math.max(1, Config.maxColonies);
    }

    public static int maxStates() {
        return Math.max(1, Config.maxStates);
    }

    public static int siteMinDistance() {
        return Config.siteMinDist > 0 ? Config.siteMinDist : 160;
    }

    public static int siteMaxDistance() {
        // When configured, the maximum is raised to at least the minimum, so the range never
        // inverts.
        return Config.siteMaxDist > 0 ? Math.max(siteMinDistance(), Config.siteMaxDist) : 240;
    }

    public static int villageMinDistance() {
        return Config.villageMinDist > 0
                ? Config.villageMinDist : VILLAGE_MIN_DISTANCE;
    }

    public static int villageMaxDistance() {
        return Config.villageMaxDist > 0
                ? Math.max(villageMinDistance(), Config.villageMaxDist) : VILLAGE_MAX_DISTANCE;
    }

    public static double activeRadius() {
        return Config.activeRadius > 0 ? Config.activeRadius : 160.0;
    }

    /**
     * Squared horizontal distance; Y is ignored, so the result suits comparisons against squared
     * radii.
     */
    public static double flatDistSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    public static long sleepDelay() {
        return Math.max(0L, Config.sleepDelay);
    }

    public static double difficulty() {
        double v = Config.difficulty;
        return v >= 0.5 && v <= 2.0 ? v : 1.0;
    }

    public static boolean mobGriefing() {
        return Config.mobGriefing;
    }

    public static boolean dormantSimulation() {
        return Config.dormantSimulation;
    }

    public static boolean hordeEnabled() {
        return Config.hordeEnabled;
    }

    public static long hordeInterval() {
        // Days are converted at 24000 ticks each, with at least one day.
        return Math.max(1, Config.hordeIntervalDays) * 24000L;
    }

    public static double developmentPace() {
        double v = Config.developmentPace;
        return v >= 0.25 && v <= 4.0 ? v : 1.0;
    }

    public static long paceTicks(long base) {
        // Divides by a pace clamped to 0.25..4 and rounds. A base of 300 gives 150 at pace 2 and
        // 1200 at pace 0.25, and the result is never below 1.
        return Math.max(1L, Math.round(base / developmentPace()));
    }

    public static int studyTicks() {
        return (int) paceTicks(80L);
    }

    public static long altarScienceInterval() {
        return paceTicks(200L);
    }

    public static long recruitInterval(int altarLevel) {
        // The altar level is clamped to 1..3 before indexing, so level 0 uses 1600 and level 5
        // uses 700, before pace scaling.
        return paceTicks(RECRUIT_INTERVAL_BY_ALTAR[Math.max(1, Math.min(
                RECRUIT_INTERVAL_BY_ALTAR.length, altarLevel)) - 1]);
    }

    public static long researchMinTicks(int tier) {
        // Tier is floored at 1, so at pace 1 tier 3 needs 9000 ticks and tier 0 needs 3000.
        return paceTicks(3000L * Math.max(1, tier));
    }

    public static float buildDelayMult() {
        // Pace 2 halves build delays (multiplier 0.5); pace 0.5 doubles them.
        return (float) (1.0 / developmentPace());
    }

    public static float dormantBuildPerBuilder() {
        // Unlike the tick getters, this multiplies by pace, so pace 2 gives 24 per builder.
        return (float) (DORMANT_BUILD_PER_BUILDER * developmentPace());
    }

    public static long upgradeCooldownTicks() {
        return paceTicks(8000L);
    }

    public static long planInterval(boolean awake) {
        return paceTicks(awake ? PLAN_INTERVAL_AWAKE : PLAN_INTERVAL_DORMANT);
    }

    public static float desperation(ServerLevel level, ColonyState colony) {
        // The bonus stays zero unless the colony exists, is not destroyed and has DESPERATION
        // research active; only then is the lost fraction queried.
        if (colony == null || colony.destroyed || !colony.active(Research.DESPERATION)) {
            return 0.0f;
        }
        return AltarBlock.lostFraction(level, colony);
    }

    public static float scholarXpBonus(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.destroyed) return 0.0f;
        long now = level.getGameTime();
        long at = SCHOLAR_XP_TICK.getOrDefault(colony.id, Long.MIN_VALUE);
        // A cached value is reused for up to 600 ticks. The now >= at check forces a recompute if
        // game time is earlier than the stored tick.
        if (at != Long.MIN_VALUE && now - at < SCHOLAR_XP_CACHE_TICKS && now >= at) {
            return SCHOLAR_XP_CACHE.getOrDefault(colony.id, 0.0f);
        }
        // Both maps are cleared together once they exceed 256 entries, which bounds memory and
        // keeps tick and value entries paired.
        if (SCHOLAR_XP_TICK.size() > 256) {
            SCHOLAR_XP_TICK.clear();
            SCHOLAR_XP_CACHE.clear();
        }
        // A level-2 library adds 0.1, and each living scholar at level 2 or higher adds 0.1. The
        // total is capped at 0.6, so a library plus 6 such scholars gives 0.7, which is capped to
        // 0.6.
        float bonus = colony.level(BuildingType.LIBRARY) >= 2 ? SCHOLAR_XP_LIBRARY : 0.0f;
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            if (v.getJob() == Job.SCHOLAR && v.getLevel() >= 2) {
                bonus += SCHOLAR_XP_PER_SCHOLAR;
            }
        }
        bonus = Math.min(SCHOLAR_XP_MAX, bonus);
        // The tick and the value are written together, so a later hit always finds a matching
        // cached bonus.
        SCHOLAR_XP_TICK.put(colony.id, now);
        SCHOLAR_XP_CACHE.put(colony.id, bonus);
        return bonus;
    }

    public static final int PLAYER_ABOVE_DY = 48;
    public static final int PLAYER_BELOW_DY = 16;
    public static final int PLAYER_WATER_DEPTH = 3;
    public static final int PLAYER_DY_MAX = 256;
}
