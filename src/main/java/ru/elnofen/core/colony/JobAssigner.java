package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;

import ru.elnofen.core.entity.WarVillager;

/**
 * Works out how many residents each colony wants in every job and assigns
 * the residents to match, both for the living colony and for its stored
 * (dormant) members.
 */
public final class JobAssigner {

    /**
     * Minimum population before a tavern alone brings a questmaster.
     */
    private static final int QUESTMASTER_TAVERN_ALIVE = 6;
    /** Minimum population before the adventurers' guild staffs adventurers. */
    private static final int ADVENTURER_MIN_ALIVE = 8;
    /** Most fishers a colony with a dock puts on the water. */
    private static final int FISHERS_AT_DOCK = 3;
    /** A freshly assigned resident keeps a still-wanted job at least this long (one minute). */
    static final long JOB_TENURE_TICKS = 1200L;

    /** Roles that count toward the military cap. */
    private static final List<Job> MILITARY =
            List.of(Job.GUARD, Job.ARCHER, Job.KNIGHT, Job.SAPPER, Job.CAPTAIN,
                    Job.SCOUT, Job.LOOKOUT);

    /** The fighting roles that cutCombat trims from. */
    private static final List<Job> COMBAT =
            List.of(Job.GUARD, Job.ARCHER, Job.KNIGHT, Job.SAPPER, Job.CAPTAIN);

    /**
     * Roles a shrinking population gives up first; the list order is the
     * trim order, and it also ranks who is pulled to the axes.
     */
    private static final List<Job> SOFT_JOBS = List.of(Job.ARCHIVIST, Job.ADVISOR,
            Job.QUESTMASTER, Job.TRADER, Job.BREWER, Job.GOLEM_SMITH, Job.SMITH,
            Job.SCHOLAR, Job.ADVENTURER, Job.FISHERMAN, Job.MINER, Job.HUNTER,
            Job.FARMER, Job.ARCHER, Job.SAPPER, Job.KNIGHT);

    private JobAssigner() {
    }

    /** Desired number of people in each role, given population and threat. */
    public static Map<Job, Integer> desired(ColonyState c, int alive, long now) {
        return desired(c, alive, now, Context.NONE);
    }

    /**
     * Situational context for staffing: injured residents, night time,
     * damaged buildings and how many days the food store lasts.
     */
    public record Context(int injured, boolean night, int damagedBuildings, float foodDays) {

        /**
         * 99 food days is far above the three-day hunger line, so NONE triggers no food
         * adjustment.
         */
        public static final Context NONE = new Context(0, false, 0, 99f);

        public static Context of(ColonyState c, List<WarVillager> alive, long now) {
            // A resident below 60% of max health counts as injured.
            int injured = 0;
            for (WarVillager v : alive)
                if (v.getHealth() < v.getMaxHealth() * 0.6f) injured++;
            boolean night = false;
            // The clock is read from the first resident's level. An empty list, or a level that is
            // not a server level, counts as day.
            if (!alive.isEmpty() && alive.get(0).level() instanceof ServerLevel sl) {
                // Night is ticks 13000 to 22999 of the 24000-tick day.
                long t = sl.getOverworldClockTime() % 24000L;
                night = t >= 13000 && t < 23000;
            }
            // At least one eater is counted, so an empty list still gets a food estimate instead
            // of the 99-day default.
            return new Context(injured, night, damaged(c), foodDays(c, Math.max(1, alive.size())));
        }

        public static Context dormant(ColonyState c) {
            return new Context(0, false, damaged(c), foodDays(c, Math.max(1, c.alive())));
        }

        static int damaged(ColonyState c) {
            int dam = 0;
            for (Building b : c.buildings)
                if (b.state == Building.State.DAMAGED || b.integrity < 0.8f) dam++;
            return dam;
        }

        /** Days of food left at the colony's current consumption. */
        static float foodDays(ColonyState c, int alive) {
            // Example: 10 residents at appetite 1 eat 10 × 0.03 × 240 = 72 food a day, so 360 food
            // lasts 5 days.
            float perDay = alive * 0.03f * 240.0f * Tension.appetite(Tension.of(c));
            // Zero or negative consumption reports 99 days, which never counts as hungry.
            return perDay <= 0 ? 99f : c.get(Resource.FOOD) / perDay;
        }
    }

    /**
     * Desired staffing, including the situational context, after
     * {@link Strategy} has steered it and the plan was trimmed to the
     * number of residents.
     */
    public static Map<Job, Integer> desired(ColonyState c, int alive, long now, Context ctx) {
        Map<Job, Integer> map = new EnumMap<>(Job.class);

        if (c.destroyed) {
            // A ruin: a few feed the rest, everyone else guards.
            int farmers = alive >= 4 ? Math.max(1, alive / 4) : 0;
            // Example: 10 residents give 2 farmers (or hunters without a farm or pen) and 8
            // guards. Under 4 residents everyone guards.
            if (farmers > 0) {
                boolean field = c.has(BuildingType.FARM) || c.has(BuildingType.ANIMAL_PEN);
                map.put(field ? Job.FARMER : Job.HUNTER, farmers);
            }
            map.put(Job.GUARD, alive - farmers);
            // A ruin returns here and skips temperaments, context, strategy, overrides, trimming
            // and adapt.
            return map;
        }

        Map<Job, Integer> slots = c.jobSlots();
        boolean danger = c.threat >= 40 || c.hostileReportFresh(now) || c.warActive();
        boolean peaceful = !danger && !c.alarmActive(now);

        // --- Builders ---
        int bw = c.buildWorkCount();
        boolean thinWood = Economy.forestPoorKnown(c, now);
        boolean wantRoads = ColonyManager.get().hasRoadWork(c) || c.hasBuildWork();
        int builders;
        // Example: 1 queued job and 10 residents give min(3, max(3, 5)) = 3 builders; 5 jobs give
        // min(7, 5) = 5.
        if (bw == 0) {
            // Nothing queued: one hand for road or other build work if there is any.
            builders = (wantRoads && alive >= 4) ? 1 : 0;
        } else {
            // Enough builders to finish a project in reasonable time.
            builders = Math.min(bw + 2, Math.max(alive >= 4 ? 3 : 2, alive / 2));
            if (wantRoads && alive >= 6) builders++;   // one more when roads wait too
        }
        // When the nearby forest is known to be thin, shift hands from the axes to construction.
        if (thinWood && bw > 0 && alive >= 5) {
            // The bw + 2 ceiling applies again here, so it can take back the road builder added
            // above. Example: bw 1 and 6 residents give 3, roads make 4, thin wood brings it back
            // to 3.
            builders = Math.min(bw + 2, Math.max(builders + 1, alive / 2));
        }
        // At most eight builders, nine with the artel research.
        map.put(Job.BUILDER, Math.min(builders, 8 + (c.active(Research.ARTEL) ? 1 : 0)));

        // --- Scout: one once the village has four residents ---
        map.put(Job.SCOUT, alive >= 4 ? 1 : 0);

        // --- Lumber: wood for construction and fuel; fewer axes when the store is nearly full ---
        int wantLumber = (thinWood ? 1 : 2) + slots.getOrDefault(Job.LUMBERJACK, 0);
        // A near-full wood store halves the wish but keeps at least one. Example: 3 becomes 1.
        if (c.get(Resource.WOOD) >= c.cap(Resource.WOOD) - 10) wantLumber = Math.max(1, wantLumber / 2);
        // This is only a wish; the final lumber count is set after trimming.
        map.put(Job.LUMBERJACK, wantLumber);

        // --- Permanent labor and specialists ---
        boolean hasFarm = c.has(BuildingType.FARM) || c.has(BuildingType.ANIMAL_PEN);
        boolean hasQuarry = c.has(BuildingType.QUARRY) || c.has(BuildingType.MINE);
        for (Job job : List.of(Job.MINER, Job.FARMER, Job.SCHOLAR, Job.SMITH,
                Job.HEALER, Job.LOOKOUT, Job.HUNTER, Job.QUESTMASTER, Job.ARCHIVIST, Job.ADVISOR)) {
            int want = slots.getOrDefault(job, 0);
            // Advisors need the council research and a village of eight.
            if (job == Job.ADVISOR && (!c.active(Research.COUNCIL) || alive < 8)) want = 0;
            // Archivists only in a village of eight or more.
            if (job == Job.ARCHIVIST && alive < 8) want = 0;
            // Villages under twelve keep at most one of each of these.
            if ((job == Job.ARCHIVIST || job == Job.ADVISOR
                    || job == Job.QUESTMASTER) && alive < 12) want = Math.min(want, 1);
            // A tavern brings a questmaster once the village is big enough.
            if (job == Job.QUESTMASTER && want == 0
                    && c.has(BuildingType.TAVERN) && alive >= QUESTMASTER_TAVERN_ALIVE) want = 1;
            // Keep at least one farmer per ~8 residents while farms exist.
            if (job == Job.FARMER && hasFarm) want = Math.max(want, alive / 8);
            // Food below a third raises farmers to one per five residents, at least one.
            if (job == Job.FARMER && hasFarm && c.get(Resource.FOOD) < c.cap(Resource.FOOD) / 3)
                want = Math.max(want, Math.max(1, alive / 5));
            // No farmers without a farm or pen.
            if (job == Job.FARMER && !hasFarm) want = 0;
            // No food source at all: send hunters.
            if (job == Job.HUNTER && Economy.noFoodSource(c)) {
                // Example: 12 residents with no food source get at least 3 hunters.
                want = Math.max(want, Math.max(1, alive / 4));
            }
            // One miner per ~8 residents while a quarry or mine exists.
            if (job == Job.MINER && hasQuarry) want = Math.max(want, alive / 8);
            // Lookouts never exceed one, whatever the slots say.
            if (job == Job.LOOKOUT) want = Math.min(want, 1);
            // Nearly full stores need few hands.
            if (job == Job.MINER && c.get(Resource.STONE) >= c.cap(Resource.STONE) - 10) want = Math.min(want, 1);
            // This comes after the floors, so a full food store overrides them and leaves the slot
            // count, at least one.
            if (job == Job.FARMER && c.get(Resource.FOOD) >= c.cap(Resource.FOOD) - 10)
                want = Math.min(want, Math.max(1, slots.getOrDefault(job, 0)));
            map.put(job, want);
        }

        // --- Military ---
        int guards = slots.getOrDefault(Job.GUARD, 0);
        // Danger with no guard slot still posts one guard once there are four residents.
        if (danger && guards == 0 && alive >= 4) guards = 1;
        int milBase = Economy.militiaBonus(c);
        if (alive >= 5) {
            // Calm days thin the watch so builders and foragers get the hands;
            // danger raises it, more so with the militia research.
            int div = peaceful ? (c.active(Research.MILITIA) ? 6 : 8) : (c.active(Research.MILITIA) ? 4 : 5);
            // Example: 16 calm residents without militia give 16 / 8 = 2 guards plus the militia
            // bonus.
            guards = Math.max(guards, Math.max(1, alive / div) + milBase);
        }
        // A barracks adds regulars in larger villages, more when the village is not calm.
        if (alive >= 16 && c.has(BuildingType.BARRACKS))
            guards += peaceful ? Math.min(3, (alive - 12) / 8) : Math.min(6, (alive - 12) / 4);
        // Garrison guards are added before the third-of-village cap below, so they count against
        // it.
        guards += Economy.garrisonGuards(c);
        int gPeaceful = slots.getOrDefault(Job.GUARD, 0);   // standing watch
        // Guards never drop below the slot count, and otherwise stay within a third of the village
        // plus the militia bonus. Example: 12 residents, no bonus, at most 4.
        map.put(Job.GUARD, Math.max(gPeaceful, Math.min(guards, Math.max(1, alive / 3) + milBase)));
        int arch = slots.getOrDefault(Job.ARCHER, 0);
        // The arrow-storm doctrine adds one archer.
        if (c.doctrine == Doctrine.ARROW_STORM && c.active(Research.ARCHERY)) arch++;
        map.put(Job.ARCHER, arch);

        boolean justice = c.active(Research.ELITE_GUARD);
        map.put(Job.KNIGHT, justice ? slots.getOrDefault(Job.KNIGHT, 0) : 0);
        // There is at most one captain, and only with elite guard research or a keep or castle.
        map.put(Job.CAPTAIN, justice || c.has(BuildingType.KEEP) || c.has(BuildingType.CASTLE)
                || c.has(BuildingType.GREAT_CASTLE) ? Math.min(1, slots.getOrDefault(Job.CAPTAIN, 0)) : 0);
        // Without the siege research there is at most one sapper.
        map.put(Job.SAPPER, c.active(Research.SIEGE) ? slots.getOrDefault(Job.SAPPER, 0)
                : Math.min(1, slots.getOrDefault(Job.SAPPER, 0)));
        // Scout slots add to the one base scout set earlier.
        map.merge(Job.SCOUT, slots.getOrDefault(Job.SCOUT, 0), Integer::sum);

        // --- Traders: one merchant with a market and the trade research ---
        map.put(Job.TRADER, c.has(BuildingType.MARKET) && c.active(Research.TRADE)
                && alive >= 4 ? 1 : 0);

        // --- Fishers: water nearby, seafaring researched and food not full.
        // A dock takes more fishers than an open shore. ---
        boolean nearWater = c.active(Research.SEAFARING) && waterNearby(c)
                && alive >= 6 && c.get(Resource.FOOD) < c.cap(Resource.FOOD) - 10;
        // Example: 20 residents give 3 fishers at a dock and 1 on an open shore; a shore needs 24
        // residents for 2.
        int fishers = Docks.dock(c) != null
                ? Math.min(FISHERS_AT_DOCK, 1 + alive / 10)
                : Math.max(1, Math.min(2, alive / 12));
        map.put(Job.FISHERMAN, nearWater ? fishers : 0);

        // --- Adventurers: need a guild building and the adventurers' guild research ---
        int advNeed = 0;
        boolean hasAdventurers = c.has(BuildingType.ADVENTURERS_GUILD) || c.has(BuildingType.GUILD_HALL);
        if (hasAdventurers && c.active(Research.ADVENTURERS_GUILD) && alive >= ADVENTURER_MIN_ALIVE) {
            // A guild hall counts as one level above its own.
            int advLvl = Math.max(1, Math.max(c.level(BuildingType.ADVENTURERS_GUILD),
                    c.level(BuildingType.GUILD_HALL) + 1));
            int cap = 2 + advLvl + (c.active(Research.GUILD_RENOWN) ? 2 : 0);
            // Example: 40 residents at level 2 without renown have a cap of 4; max(2, 5) is 5, so
            // 4 adventurers.
            advNeed = Math.min(cap, Math.max(2, alive / 8));
        }
        map.put(Job.ADVENTURER, advNeed);

        // --- Golem smith (golem craft research) ---
        map.put(Job.GOLEM_SMITH, c.active(Research.GOLEM_CRAFT) && alive >= 8
                ? slots.getOrDefault(Job.GOLEM_SMITH, 0) : 0);

        // --- Brewer (alchemy research), at most two ---
        map.put(Job.BREWER, c.active(Research.ALCHEMY) && alive >= 8
                ? Math.min(2, slots.getOrDefault(Job.BREWER, 0)) : 0);

        // --- Temperaments reshape the plan ---
        Temper.shapeJobs(map, c, alive, now);

        // --- Situational adjustments ---
        applyContext(map, c, alive, now, ctx);

        // --- The colony's strategy steers the plan ---
        Strategy.shape(map, c, alive, ctx);

        // The cap runs before player overrides, so an overridden plan may hold more military than
        // the cap allows.
        capMilitary(map, c, alive, now);

        // --- Player job overrides replace every derived number above ---
        for (Job j : Job.values()) {
            // Any value of zero or more pins the job, zero included; a negative value leaves the
            // derived number.
            int pin = Overseer.jobOverride(c, j);
            if (pin >= 0) map.put(j, pin);
        }

        // --- Never promise more residents than the village has. ---
        // Everything but lumber is trimmed until the plan fits the bodies
        // left after the lumberjack minimum; lumber takes whoever remains.
        int plannable = 0;
        for (Map.Entry<Job, Integer> e : map.entrySet())
            if (e.getKey() != Job.LUMBERJACK) plannable += e.getValue();
        // Seats for every role but lumber must fit in what is left after the lumberjack minimum.
        int manCap = alive - lumberjackMinimum(c, alive, bw);
        int over = plannable - manCap;
        // The ordered trim goes first, and only the debt it could not pay reaches the soft-role
        // pass.
        if (over > 0) trimSoft(map, c, trimToBodies(map, c, alive, now, over));

        int others = 0;
        for (Map.Entry<Job, Integer> e : map.entrySet())
            if (e.getKey() != Job.LUMBERJACK) others += e.getValue();
        int wantLumbers = map.getOrDefault(Job.LUMBERJACK, 0);
        // Lumberjacks get the remaining hands, but never fewer than the minimum.
        int lumberMax = Math.max(0, alive - others);
        // The lumber minimum wins even when the other roles already fill the village, so the plan
        // can promise more seats than residents.
        map.put(Job.LUMBERJACK, Math.max(
                lumberjackMinimum(c, alive, bw),
                Math.min(wantLumbers, lumberMax)));
        return adapt(map, c, alive, now);
    }

    /**
     * The share of alive residents the military jobs may hold, set by the
     * colony's strategy and raised by alarms, threat and war; all-hands
     * means everyone.
     */
    public static int militaryCap(ColonyState c, int alive, long now) {
        // All hands lets the whole village serve.
        if (Army.allHands(c, now)) return alive;
        double share;
        switch (Strategy.of(c)) {
            case OFFENSIVE ->  share = 0.45;
            case FORTIFY   ->  share = 0.35;
            case RECOVERY  ->  share = 0.25;
            case STARVATION -> share = 0.15;
            default        ->  share = 0.25;
        }
        // War raises the share to at least 0.45; an alarm or threat of 40 raises it to at least
        // 0.35.
        if (c.warActive()) share = Math.max(share, 0.45);
        else if (c.alarmActive(now) || c.threat >= 40) share = Math.max(share, 0.35);
        // Example: 10 residents at 0.25 round 2.5 up to 3. The floor is 2 from eight residents, 1
        // below that.
        return Math.max(alive >= 8 ? 2 : 1, (int) Math.round(alive * share));
    }

    /** Military bodies allowed beyond the cap: garrison guards and guards against enemy players. */
    public static int militaryExtra(ColonyState c) {
        // Only counted while the colony has an enemy_players stat above zero.
        return Economy.garrisonGuards(c) + (c.stat("enemy_players") > 0 ? Balance.enemyGuards(c) : 0);
    }

    /** Summed desired staffing across the military roles. */
    public static int military(Map<Job, Integer> map) {
        int n = 0;
        for (Job j : MILITARY) n += map.getOrDefault(j, 0);
        return n;
    }

    /** Summed desired staffing across the combat roles. */
    private static int combat(Map<Job, Integer> map) {
        int n = 0;
        for (Job j : COMBAT) n += map.getOrDefault(j, 0);
        return n;
    }

    /**
     * Keep the summed military staffing inside {@link #militaryCap}: trim
     * lookouts and scouts down to one, then the combat roles.
     */
    private static void capMilitary(Map<Job, Integer> map, ColonyState c, int alive, long now) {
        // The garrison and enemy-player extras are allowed on top of the cap.
        int over = military(map) - militaryCap(c, alive, now) - militaryExtra(c);
        if (over <= 0) return;
        over = cutTo(map, c, Job.LOOKOUT, 1, over);
        over = cutTo(map, c, Job.SCOUT, 1, over);
        // Using the combat total minus the debt as the floor means combat loses at most the
        // remaining debt. Guards stop at one per eight residents, so the plan can stay over the
        // cap; the leftover is dropped.
        cutCombat(map, c, alive, combat(map) - over, over);
    }

    /** Cut up to {@code over} from {@code job}, not below {@code floor}; returns the remainder. */
    private static int cutTo(Map<Job, Integer> map, ColonyState c, Job job, int floor, int over) {
        // Overridden jobs are left alone.
        if (over <= 0 || Overseer.jobOverride(c, job) >= 0) return over;
        int cur = map.getOrDefault(job, 0);
        // A job already at or below its floor is not cut, and never raised. Example: 3 seats,
        // floor 1 and a debt of 5 cut 2 seats and return 3.
        int reduce = Math.min(over, Math.max(0, cur - Math.min(floor, cur)));
        if (reduce > 0) {
            map.put(job, cur - reduce);
            over -= reduce;
        }
        return over;
    }

    /**
     * Cut combat roles one at a time from the largest until the debt is
     * paid or the combat total reaches {@code floor}; guards keep at least
     * one per eight residents. Returns the remaining debt.
     */
    private static int cutCombat(Map<Job, Integer> map, ColonyState c, int alive,
                                 int floor, int over) {
        // Example: 20 residents keep at least 2 guards.
        int guardFloor = Math.max(1, alive / 8);
        while (over > 0 && combat(map) > floor) {
            Job heaviest = null;
            int most = 0;
            for (Job j : COMBAT) {
                int n = map.getOrDefault(j, 0);
                // A strict > means ties go to the role listed earlier in COMBAT.
                if (n > most && Overseer.jobOverride(c, j) < 0   // overridden jobs are left alone
                        && (j != Job.GUARD || n > guardFloor)) {
                    most = n;
                    heaviest = j;
                }
            }
            // When every combat role is overridden, empty or at its floor, the rest of the debt is
            // returned unpaid.
            if (heaviest == null) break;
            map.put(heaviest, most - 1);
            over--;
        }
        return over;
    }

    /**
     * Trims the plan by {@code over} seats in a fixed order, each role down
     * to its floor: the optional roles first, then lookouts and scouts,
     * combat (early in peace, last in war), then the labor roles.
     * Returns what could not be cut.
     */
    private static int trimToBodies(Map<Job, Integer> map, ColonyState c, int alive, long now, int over) {
        Strategy.Stance st = Strategy.of(c);
        boolean campaign = c.warActive() || c.alarmActive(now)
                || st == Strategy.Stance.FORTIFY || st == Strategy.Stance.OFFENSIVE;
        int extra = militaryExtra(c);
        int militaryCap = militaryCap(c, alive, now) + extra;
        // All hands protects the whole cap, a campaign two thirds of it, and peace one per eight
        // residents plus extras. Example: a cap of 6 in a campaign keeps 4.
        int combatFloor = Army.allHands(c, now) ? militaryCap
                : campaign ? Math.max(1, militaryCap * 2 / 3) : Math.max(1, alive / 8) + extra;
        boolean hasBuilds = c.buildWorkCount() > 0 || c.hasBuildWork()
                || ColonyManager.get().hasRoadWork(c);
        int builderFloor = hasBuilds ? Math.max(1, alive / 6) : 0;
        boolean hasFarm = c.has(BuildingType.FARM) || c.has(BuildingType.ANIMAL_PEN);
        boolean hungry = c.get(Resource.FOOD) < c.cap(Resource.FOOD) / 2;
        int farmerFloor = hasFarm ? Math.max(1, alive / (hungry ? 6 : 8)) : 0;
        int hunterFloor = !hasFarm || Economy.noFoodSource(c) ? 1 : 0;
        boolean hasQuarry = (c.has(BuildingType.QUARRY) || c.has(BuildingType.MINE))
                && c.get(Resource.STONE) < c.cap(Resource.STONE) - 10;
        int minerFloor = hasQuarry ? Math.max(1, alive / (campaign ? 12 : 8)) : 0;
        Map<Job, Integer> slots = c.jobSlots();
        // Keeps one scholar only while research runs and a scholar slot exists.
        int researchFloor = c.researching != null && slots.getOrDefault(Job.SCHOLAR, 0) > 0 ? 1 : 0;
        int armoryFloor = campaign && slots.getOrDefault(Job.SMITH, 0) > 0 ? 1 : 0;
        // In wartime the infirmary keeps its healer.
        int healerFloor = campaign && c.has(BuildingType.INFIRMARY) ? 1 : 0;
        // Optional roles are cut to zero first, in this order.
        for (Job merchant : List.of(Job.ARCHIVIST, Job.ADVISOR, Job.QUESTMASTER,
                Job.TRADER, Job.BREWER, Job.GOLEM_SMITH, Job.ADVENTURER))
            over = cutTo(map, c, merchant, 0, over);
        over = cutTo(map, c, Job.LOOKOUT, campaign ? 1 : 0, over);
        over = cutTo(map, c, Job.SCOUT, 1, over);
        // In peace the fighters are cut before the labor roles.
        if (!campaign) over = cutCombat(map, c, alive, combatFloor, over);
        over = cutTo(map, c, Job.FISHERMAN, 0, over);
        over = cutTo(map, c, Job.HUNTER, hunterFloor, over);
        over = cutTo(map, c, Job.HEALER, healerFloor, over);
        over = cutTo(map, c, Job.SMITH, armoryFloor, over);
        over = cutTo(map, c, Job.SCHOLAR, researchFloor, over);
        over = cutTo(map, c, Job.MINER, minerFloor, over);
        over = cutTo(map, c, Job.FARMER, farmerFloor, over);
        over = cutTo(map, c, Job.BUILDER, builderFloor, over);
        // In war the fighters are cut last.
        if (campaign) over = cutCombat(map, c, alive, combatFloor, over);
        return over;
    }

    /**
     * Lumberjacks kept regardless of other needs: none when the wood store
     * is full, more when building waits and wood is below half, else one.
     */
    static int lumberjackMinimum(ColonyState c, int alive, int buildWork) {
        if (c.destroyed || alive < 3) return 0;
        int wood = c.get(Resource.WOOD);
        int cap = c.cap(Resource.WOOD);
        if (wood >= cap) return 0;
        // Example: 18 residents with build work and wood below half keep min(4, 2 + 1) = 3; 8
        // residents keep 2.
        return buildWork > 0 && alive >= 8 && wood < cap / 2
                ? Math.min(alive / 4, 2 + (alive - 8) / 10) : 1;
    }

    /**
     * Last trim pass: shed the soft roles in list order; when food is below
     * half, one farmer and one hunter are kept.
     */
    private static void trimSoft(Map<Job, Integer> map, ColonyState c, int over) {
        boolean hungry = c.get(Resource.FOOD) < c.cap(Resource.FOOD) / 2;
        for (Job job : SOFT_JOBS) {
            if (over <= 0) break;
            if (Overseer.jobOverride(c, job) >= 0) continue;
            int cur = map.getOrDefault(job, 0);
            // In this pass hungry means food below half the store, and one farmer and one hunter
            // are kept.
            int keep = hungry && (job == Job.FARMER || job == Job.HUNTER) ? Math.min(1, cur) : 0;
            int reduce = Math.min(over, Math.max(0, cur - keep));
            if (reduce > 0) {
                map.put(job, cur - reduce);
                over -= reduce;
            }
        }
    }

    /** How readily a resident in this job is sent to the axes; MIN_VALUE means never. */
    private static int lumberScore(Job job) {
        // Idle residents score highest. Soft roles score 500 minus ten per list position, so
        // ARCHIVIST 500 and KNIGHT 350. Any other job, lumberjack included, is never sent.
        if (job == Job.NONE) return 1000;
        int rank = SOFT_JOBS.indexOf(job);
        return rank < 0 ? Integer.MIN_VALUE : 500 - rank * 10;
    }

    /**
     * The order in which open seats are filled: defense first under threat,
     * builders first otherwise; miners and farmers jump ahead when their
     * store runs low.
     */
    static List<Job> fillOrder(ColonyState c, long now) {
        boolean danger = c.threat >= 40 || c.hostileReportFresh(now) || c.warActive();
        List<Job> order = new ArrayList<>();
        if (danger) {
            order.addAll(List.of(Job.CAPTAIN, Job.GUARD, Job.ARCHER, Job.KNIGHT, Job.LOOKOUT,
                    Job.SCOUT, Job.HEALER, Job.BUILDER, Job.SAPPER));
        } else {
            order.addAll(List.of(Job.BUILDER, Job.SCOUT, Job.LOOKOUT, Job.CAPTAIN, Job.GUARD,
                    Job.ARCHER, Job.KNIGHT, Job.HEALER, Job.SAPPER));
        }
        // Both jumps insert at the front, and FARMER is inserted last, so it leads. The copies
        // later in the list then find their seats already filled.
        if ((c.has(BuildingType.QUARRY) || c.has(BuildingType.MINE))
                && c.get(Resource.STONE) < c.cap(Resource.STONE) / 2) order.add(0, Job.MINER);
        if (c.get(Resource.FOOD) < c.cap(Resource.FOOD) * 3 / 4) order.add(0, Job.FARMER);
        order.addAll(List.of(Job.SCHOLAR, Job.ADVISOR, Job.ARCHIVIST, Job.TRADER, Job.QUESTMASTER,
                Job.ADVENTURER, Job.FARMER, Job.FISHERMAN, Job.MINER, Job.SMITH, Job.GOLEM_SMITH,
                Job.BREWER, Job.HUNTER, Job.LUMBERJACK));
        return order;
    }

    /**
     * Adjusts the plan to the current situation: hunger, damaged buildings,
     * night threats, enemy players and injured residents.
     */
    private static void applyContext(Map<Job, Integer> map, ColonyState c,
                                               int alive, long now, Context ctx) {
        if (c.destroyed || alive < 3) return;
        boolean hungry = ctx.foodDays() < 3f;
        boolean famine = ctx.foodDays() < 1f;
        // Short on food: more hands on feeding the village.
        if (hungry) {
            // Example: 15 residents give 3 food hands when hungry and 5 in famine. Merging with
            // max never lowers a wish.
            int food = Math.max(1, alive / (famine ? 3 : 5));
            if (c.active(Research.SEAFARING) && waterNearby(c))
                map.merge(Job.FISHERMAN, Math.min(food, FISHERS_AT_DOCK), Integer::max);
            // Farms and pens are staffed by farmers; without either, hunters feed the village.
            if (!c.has(BuildingType.FARM) && !c.has(BuildingType.ANIMAL_PEN))
                map.merge(Job.HUNTER, food, Integer::max);
            else map.merge(Job.FARMER, food, Integer::max);
            // Famine: the crafts and thinkers stop, at most one builder.
            if (famine) {
                for (Job j : List.of(Job.SCHOLAR, Job.ARCHIVIST, Job.ADVISOR,
                        Job.TRADER, Job.QUESTMASTER, Job.BREWER, Job.GOLEM_SMITH, Job.SMITH))
                    map.put(j, 0);
                // Famine cuts builders to one, but damaged buildings below can raise them again,
                // because that step runs later.
                map.put(Job.BUILDER, Math.min(map.getOrDefault(Job.BUILDER, 0), 1));
            }
        }
        if (ctx.damagedBuildings() > 0)
            map.merge(Job.BUILDER, Math.min(Math.max(1, alive / 4), 1 + ctx.damagedBuildings()), Integer::max);
        // Guards scale with the threat level.
        int guardBase = map.getOrDefault(Job.GUARD, 0);
        // Multiplying first keeps the integer division exact enough. Example: 20 residents at
        // threat 50 need 4 guards.
        int guardNeed = Math.max(guardBase, alive * c.threat / 250);
        if (ctx.night() && c.hostileReportFresh(now) && alive >= 6) guardNeed += 1;
        // Heavy losses harden the watch.
        if (c.deadCount > alive / 4) guardNeed += 1;
        // Enemy players call for more guards, and archers when a range exists.
        int rivals = c.stat("enemy_players");
        if (rivals > 0) {
            guardNeed += Balance.enemyGuards(c);
            if (c.has(BuildingType.ARCHERY_RANGE) && c.active(Research.ARCHERY))
                map.merge(Job.ARCHER, Balance.skilledEnemy(c) ? 2 : 1, Integer::max);
        }
        // The extra guards are capped at half the village.
        map.put(Job.GUARD, Math.max(guardBase, Math.min(guardNeed, Math.max(1, alive / 2))));
        if (ctx.injured() >= 3 && c.has(BuildingType.INFIRMARY))
            map.merge(Job.HEALER, 1, Integer::max);
    }

    /**
     * Re-roles the awake residents of a colony toward the desired staffing,
     * then picks the leader and gives the idle the fallback job.
     */
    public static void assign(ColonyState c, List<WarVillager> all, long now) {
        List<WarVillager> alive = Garrison.workforce(c, all);
        if (alive.isEmpty()) return;
        Map<Job, Integer> want = desired(c, alive.size(), now, Context.of(c, alive, now));
        Map<Job, Integer> have = new EnumMap<>(Job.class);
        for (WarVillager v : alive) have.merge(v.getJob(), 1, Integer::sum);
        boolean urgent = c.threat >= 40 || c.hostileReportFresh(now) || c.warActive();
        Job fallback = Strategy.fallbackJob(c);

        // Player pins are applied first and never moved afterwards.
        Set<UUID> pinned = new HashSet<>();
        for (WarVillager v : alive) {
            Job pin = Overseer.pinnedJob(c, v.getUUID());
            if (pin == null) continue;
            pinned.add(v.getUUID());
            if (v.getJob() != pin) {
                have.merge(v.getJob(), -1, Integer::sum);
                v.setJob(pin);
                have.merge(pin, 1, Integer::sum);
            }
        }

        // Release the surplus of each job, lowest level and least experience first.
        List<WarVillager> demotable = new ArrayList<>(alive);
        // Surplus is shed from the lowest level up; within a level, the least experience in the
        // current job goes first.
        demotable.sort((a, b) -> {
            int byLevel = Integer.compare(a.getLevel(), b.getLevel());
            return byLevel != 0 ? byLevel
                    : Integer.compare(a.experienceFor(a.getJob()), b.experienceFor(b.getJob()));
        });
        for (WarVillager v : demotable) {
            Job job = v.getJob();
            // Pinned residents, the idle, lumberjacks and fallback workers are never released
            // here.
            if (pinned.contains(v.getUUID()) || job == Job.NONE || job == Job.LUMBERJACK || job == fallback
                    || have.getOrDefault(job, 0) <= want.getOrDefault(job, 0)) continue;
            // A recent assignment to a still-wanted job stands unless things are urgent.
            boolean fresh = v.jobSince() >= 0L && now - v.jobSince() < JOB_TENURE_TICKS
                    && Overseer.jobOverride(c, job) < 0;
            // Only the surplus check above can reach this point, so tenure delays a release; it
            // never adds seats.
            if (fresh && !urgent && want.getOrDefault(job, 0) > 0) continue;
            have.merge(job, -1, Integer::sum);
            v.setJob(Job.NONE);
            have.merge(Job.NONE, 1, Integer::sum);
        }

        // Fill the open seats in priority order.
        for (Job job : fillOrder(c, now)) {
            // Lumber is staffed only through the minimum below. Other seats take surplus
            // lumberjacks and never add new ones.
            if (job == Job.LUMBERJACK) continue;
            while (have.getOrDefault(job, 0) < want.getOrDefault(job, 0)) {
                WarVillager pick = pickCandidate(alive, job, have, want, fallback, pinned);
                if (pick == null) break;
                have.merge(pick.getJob(), -1, Integer::sum);
                pick.setJob(job);
                have.merge(job, 1, Integer::sum);
            }
        }

        // Make sure the lumberjack minimum is met.
        int lumberMin = Math.min(want.getOrDefault(Job.LUMBERJACK, 0),
                lumberjackMinimum(c, alive.size(), c.buildWorkCount()));
        while (have.getOrDefault(Job.LUMBERJACK, 0) < lumberMin) {
            WarVillager recruit = pickForLumber(alive, pinned);
            if (recruit == null) break;
            have.merge(recruit.getJob(), -1, Integer::sum);
            recruit.setJob(Job.LUMBERJACK);
            have.merge(Job.LUMBERJACK, 1, Integer::sum);
        }

        // Leader: a captain if there is one, otherwise the highest military
        // rank, then the highest level, then the smallest UUID.
        WarVillager leader = null;
        int bestRank = -1;
        for (WarVillager v : alive) {
            // The first captain in list order becomes leader at once, whatever the ranks seen
            // before it.
            if (v.isCaptain()) {
                leader = v;
                break;
            }
            int rank = leaderRank(v.getJob());
            // Ties on rank go to the higher level, then the smaller UUID, so the choice does not
            // depend on list order.
            boolean better = leader == null || rank > bestRank
                    || rank == bestRank && (v.getLevel() > leader.getLevel()
                    || v.getLevel() == leader.getLevel() && v.getUUID().compareTo(leader.getUUID()) < 0);
            if (better) {
                leader = v;
                bestRank = rank;
            }
        }
        // A non-empty workforce always gets exactly one leader.
        for (WarVillager v : alive) v.setLeader(v == leader);

        // The idle get the fallback job only after leader selection, so fallback work never counts
        // toward the leader rank.
        for (WarVillager v : alive)
            if (v.getJob() == Job.NONE) v.setJob(fallback);
        ColonyManager.get().runtime(c).invalidateWorkplaces();
    }

    /** Military rank used to choose the leader. */
    private static int leaderRank(Job job) {
        return switch (job) {
            case CAPTAIN -> 4;
            case KNIGHT -> 3;
            case GUARD -> 2;
            case ARCHER, SAPPER -> 1;
            default -> 0;
        };
    }

    /** The same re-roling for the members stored while the colony is dormant. */
    public static void assignDormant(ColonyState c, long now) {
        List<MemberSnapshot> members = c.dormant;
        if (members.isEmpty()) return;
        // Staffing uses the colony's alive count rather than the number of stored members.
        Map<Job, Integer> want = desired(c, c.alive(), now, Context.dormant(c));
        Job fallback = Strategy.fallbackJob(c);
        Map<Job, Integer> have = new EnumMap<>(Job.class);
        for (MemberSnapshot m : members) have.merge(m.job(), 1, Integer::sum);

        // Apply pins and release the surplus.
        for (int i = 0; i < members.size(); i++) {
            MemberSnapshot m = members.get(i);
            Job pin = Overseer.pinnedJob(c, m.uuid());
            if (pin != null) {
                if (m.job() != pin) {
                    have.merge(m.job(), -1, Integer::sum);
                    members.set(i, m.withJob(pin));
                    have.merge(pin, 1, Integer::sum);
                }
                continue;
            }
            Job job = m.job();
            if (job != Job.NONE && job != Job.LUMBERJACK && job != fallback
                    && have.getOrDefault(job, 0) > want.getOrDefault(job, 0)) {
                have.merge(job, -1, Integer::sum);
                members.set(i, m.withJob(Job.NONE));
                have.merge(Job.NONE, 1, Integer::sum);
            }
        }

        // Fill the open seats in priority order.
        for (Job job : fillOrder(c, now)) {
            if (job == Job.LUMBERJACK) continue;
            while (have.getOrDefault(job, 0) < want.getOrDefault(job, 0)) {
                int idx = pickDormant(c, members, job, have, want, fallback);
                if (idx < 0) break;
                MemberSnapshot m = members.get(idx);
                have.merge(m.job(), -1, Integer::sum);
                members.set(idx, m.withJob(job));
                have.merge(job, 1, Integer::sum);
            }
        }

        // Make sure the lumberjack minimum is met.
        int lumberMin = Math.min(want.getOrDefault(Job.LUMBERJACK, 0),
                lumberjackMinimum(c, c.alive(), c.buildWorkCount()));
        while (have.getOrDefault(Job.LUMBERJACK, 0) < lumberMin) {
            int idx = pickDormantForLumber(c, members);
            if (idx < 0) break;
            MemberSnapshot recruit = members.get(idx);
            have.merge(recruit.job(), -1, Integer::sum);
            members.set(idx, recruit.withJob(Job.LUMBERJACK));
            have.merge(Job.LUMBERJACK, 1, Integer::sum);
        }

        for (int i = 0; i < members.size(); i++) {
            MemberSnapshot m = members.get(i);
            if (m.job() == Job.NONE) members.set(i, m.withJob(fallback));
        }
    }

    /** The unpinned resident most readily sent to the axes, or null. */
    private static WarVillager pickForLumber(List<WarVillager> alive, Set<UUID> pinned) {
        WarVillager best = null;
        int bestScore = Integer.MIN_VALUE;
        for (WarVillager v : alive) {
            int score = lumberScore(v.getJob());
            if (score == Integer.MIN_VALUE || pinned.contains(v.getUUID())) continue;
            // Lumber experience is added to the job score, so a skilled resident in a later soft
            // role can outrank an earlier one.
            score += v.experienceFor(Job.LUMBERJACK);
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    /** Index of the unpinned member most readily sent to the axes, or -1. */
    private static int pickDormantForLumber(ColonyState c, List<MemberSnapshot> members) {
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < members.size(); i++) {
            MemberSnapshot m = members.get(i);
            int score = lumberScore(m.job());
            if (score == Integer.MIN_VALUE || Overseer.pinnedJob(c, m.uuid()) != null) continue;
            score += m.experienceFor(Job.LUMBERJACK);
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /** Veterans of level 3 and up are preferred for knight and captain. */
    private static int veteranBonus(Job target, int level) {
        return (target == Job.KNIGHT || target == Job.CAPTAIN) && level >= 3 ? 12 : 0;
    }

    /**
     * Index of the best unpinned member for {@code target}: idle members,
     * surplus lumberjacks and surplus fallback workers qualify; experience,
     * level and idleness raise the score. Returns -1 if nobody qualifies.
     */
    private static int pickDormant(ColonyState c, List<MemberSnapshot> members, Job target,
                                   Map<Job, Integer> have, Map<Job, Integer> want, Job fallback) {
        int best = -1;
        int bestScore = Integer.MIN_VALUE;
        for (int i = 0; i < members.size(); i++) {
            MemberSnapshot m = members.get(i);
            if (Overseer.pinnedJob(c, m.uuid()) != null) continue;
            Job job = m.job();
            // && binds tighter than ||, so a member is spare in three cases: idle, a lumberjack
            // while lumber is over its wish, or on the fallback job while that job is over its
            // wish and differs from the target.
            boolean spare = job == Job.NONE
                    || job == Job.LUMBERJACK
                    && have.getOrDefault(Job.LUMBERJACK, 0) > want.getOrDefault(Job.LUMBERJACK, 0)
                    || job == fallback && job != target
                    && have.getOrDefault(job, 0) > want.getOrDefault(job, 0);
            if (!spare) continue;
            // Experience counts double; idle members get 5 and level-3 veterans for knight or
            // captain get 12. Example: experience 4 at level 3 for captain scores 8 + 3 + 12 = 23.
            int score = m.experienceFor(target) * 2 + m.level()
                    + (job == Job.NONE ? 5 : 0) + veteranBonus(target, m.level());
            if (score > bestScore) {
                bestScore = score;
                best = i;
            }
        }
        return best;
    }

    /**
     * The best unpinned resident for {@code target}: idle residents, surplus
     * lumberjacks and surplus fallback workers qualify; experience, level,
     * health for war-party jobs and idleness raise the score.
     */
    private static WarVillager pickCandidate(List<WarVillager> alive, Job target, Map<Job, Integer> have,
                                             Map<Job, Integer> want, Job fallback, Set<UUID> pinned) {
        WarVillager best = null;
        int bestScore = Integer.MIN_VALUE;
        for (WarVillager v : alive) {
            if (pinned.contains(v.getUUID())) continue;
            Job job = v.getJob();
            boolean spare = job == Job.NONE
                    || job == Job.LUMBERJACK
                    && have.getOrDefault(Job.LUMBERJACK, 0) > want.getOrDefault(Job.LUMBERJACK, 0)
                    || job == fallback && job != target
                    && have.getOrDefault(job, 0) > want.getOrDefault(job, 0);
            if (!spare) continue;
            int score = v.experienceFor(target) * 2 + v.getLevel() + veteranBonus(target, v.getLevel());
            // War-party jobs also add current health, rounded down.
            if (target.isWarParty()) score += (int) v.getHealth();
            if (job == Job.NONE) score += 5;
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    /**
     * Once a village of six or more has had no build work for two minutes,
     * raises the miner floor when a mine or quarry exists and puts spare
     * hands on guard duty within the military cap. While building (or on
     * the first call) it only records the time.
     */
    public static Map<Job, Integer> adapt(Map<Job, Integer> map, ColonyState c,
                                                   int alive, long now) {
        if (map == null || c == null || c.destroyed || alive < 6) return map;
        // Ticks over 20 give seconds. The floor of 1 keeps a stored time above zero, and zero
        // means no time has been recorded yet.
        int nowSec = Math.max(1, (int) (now / 20L));
        boolean building = c.buildWorkCount() > 0 || c.hasBuildWork()
                || ColonyManager.get().hasRoadWork(c);
        int lastBuild = c.stat("adapt_busy_sec");
        // With no recorded time, this falls through and only records one, even if nothing is being
        // built.
        if (!building && lastBuild > 0) {
            if (nowSec - lastBuild < 120) return map;       // two quiet minutes first
            if (c.has(BuildingType.MINE) || c.has(BuildingType.QUARRY)) {
                int want = map.getOrDefault(Job.MINER, 0);
                int floor = Math.max(1, alive / 5);
                if (floor > want) map.put(Job.MINER, floor);
            }
            // Hands left over after every other job and the lumber minimum
            // go to the guard, only upward and within the military cap.
            int others = 0;
            for (Map.Entry<Job, Integer> e : map.entrySet())
                if (e.getKey() != Job.GUARD && e.getKey() != Job.LUMBERJACK
                        && e.getValue() != null && e.getValue() > 0) others += e.getValue();
            int free = alive - others
                    - JobAssigner.lumberjackMinimum(c, alive, 0);
            int gNow = map.getOrDefault(Job.GUARD, 0);
            int room = Math.max(0, militaryCap(c, alive, now)
                    + militaryExtra(c) - military(map));
            // Guards only rise: to at least one, at most a third of the village, within the free
            // military room and the free hands. Example: 18 alive, 3 guards, room 4 and 5 free
            // hands give 5.
            int gWant = Math.min(free, Math.max(gNow, Math.max(1, Math.min(alive / 3, gNow + room))));
            if (gWant > gNow) map.put(Job.GUARD, gWant);
            return map;
        }
        // Recording the time while building restarts the two-minute quiet wait.
        c.stats.put("adapt_busy_sec", nowSec);
        return map;
    }

    /** Whether there is water within 32 blocks of the colony's altar. */
    public static boolean waterNearby(ColonyState c) {
        if (c == null || c.altarPos == null) return false;
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        var terrain = rt == null ? null : rt.terrain(c);
        if (terrain == null) return false;
        int x = c.altarPos.getX(), z = c.altarPos.getZ();
        // The 64 by 64 area is centred on the altar, reaching 32 blocks out on each axis.
        var g = terrain.grade(x - 32, z - 32, 64, 64);
        return g != null && g.water() > 0;
    }
}
