/*
 * Decides when a colony villager lies down and carries the rest through. checkExtraStartConditions
 * picks night sleep or a daytime rest, then either claims the nearest free colony bed through
 * findBed or falls back to a spot from napSpot. start walks there, and tick either lays the
 * villager in the bed or seats it crouching. canStillUse ends the run on danger, a mission, a duty
 * or the end of sleeping hours, and stop releases the bed claim and sets cooldowns. Bed claims,
 * the cached bed list and the beds-full pause live in the colony's ColonyRuntime and are shared by
 * all villagers, while this instance's fields carry the target and timers between calls.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Firefighting;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/**
 * Сон жителя колонии: ночью — в свободной кровати колонии, а если её нет —
 * дрёма у костра или возле дома; днём уставший устраивает привал.
 * Не начинается при войне, тревоге или угрозе поблизости.
 */
public final class SleepBehavior extends Behavior<WarVillager> {


    /** Как часто искать кровать. */
    private static final long BED_SCAN_TICKS = 200;
    /** Сколько после неудачного поиска не искать кровать (плюс случайная добавка). */
    private static final long NO_BED_TICKS = 600;
    /** Сколько длится дневной привал. */
    private static final int REST_TICKS = 30 * 20;
    /** Пауза до следующего привала. */
    private static final long REST_COOLDOWN = 200 * 20;
    /** Как часто дремлющий ворочается. */
    private static final int TOSS_TICKS = 60 * 20;
    /** Как часто пересобирать список кроватей колонии. */
    private static final long BED_LIST_TICKS = 200;
    /** Сколько не искать, когда свободных кроватей нет. */
    private static final long BEDS_FULL_TICKS = 100;
    /** Сколько обходить кровать, до которой не удалось добраться. */
    private static final long BAD_BED_TICKS = 1200;

    /**
     * Bed claimed for the current run; start walks to it and tick lies in it. stop does not clear
     * it, so it stays set until the next start check resets it, and stop uses it to drop the claim
     * and to remember a bad bed.
     */
    private BlockPos bed;
    /** Кровать, до которой не удалось дойти, — обходим до badBedUntil, иначе выбор
     *  по ближайшей снова и снова ткнёт в неё. */
    private @Nullable BlockPos badBed;
    /**
     * Game tick until which badBed is passed to findBed as excluded; after it passes the bed is
     * eligible again.
     */
    private long badBedUntil;
    /** Место для дрёмы, если кровати нет или это привал. */
    private @Nullable BlockPos nap;
    /** Сколько тиков не удаётся сдвинуться к цели. */
    private int stuck;
    /**
     * One-slot holder for the last sampled position, passed with stuck to
     * BehaviorHelper.stuckTicks; start seeds it with the current position.
     */
    private final Vec3[] lastPos = new Vec3[1];

    /**
     * Set once startSleeping has been called; from then on tick only restores fatigue and
     * canStillUse only checks the hour and whether the body still sleeps.
     */
    private boolean sleeping;
    /**
     * True when start found no bed but had a nap spot; tick then hands over to tickNap instead of
     * the bed logic.
     */
    private boolean napping;
    /** Дневной привал, а не ночлег. */
    private boolean resting;
    /**
     * Ticks spent seated at the nap spot; zero means still walking there. A daytime rest ends when
     * it reaches REST_TICKS, 600 ticks.
     */
    private int napTicks;
    /**
     * Earliest tick for the next start check; every rejection pushes it 20 or 100 ticks ahead, so
     * the heavier checks run at most once a second.
     */
    private long nextBedCheck;
    /**
     * Earliest tick for the next bed search, normally BED_SCAN_TICKS apart, pulled forward by stop
     * after a failed walk.
     */
    private long nextBedScan;
    /**
     * After a search that found nothing, nights go straight to napping until this tick.
     */
    private long noBedUntil;
    /**
     * Earliest tick for the next daytime rest, set REST_COOLDOWN (4000 ticks) after a rest ends.
     */
    private long nextRest;
    /** День последней потяжки после сна. */
    private long lastStretchDay = -1;

    /**
     * Runs only while the villager has no attack target; 400 and 12000 are the minimum and maximum
     * run lengths in ticks handed to vanilla Behavior.
     */
    public SleepBehavior() {
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 400, 12000);
    }

    /** Рабочие, безработные и сапёры спят всегда; остальные — только в колонии,
     *  не на посту, не в наряде и не на миссии. */
    private static boolean sleeper(@Nullable ColonyState colony, WarVillager body) {
      Job job = body.getJob();
        // The && chain binds tighter than ||, so the colony, duty and mission checks apply only to
        // villagers outside the first three groups.
        return job.worker || job == Job.NONE || job == Job.SAPPER
            || colony != null && !GuardPosts.onAnyDuty(colony, body) && !Duty.any(body)
            && !Relations.onMission(body);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        // Cheap throttle and fear checks come first so the colony lookups below run at most once
        // per nextBedCheck interval.
        if (now < nextBedCheck || body.isPanicking() || body.isRetreating()) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!sleeper(colony, body)) {
            nextBedCheck = now + 20;
            return false;
        }
        // Workers, idle villagers and sappers pass sleeper even on a mission, so the mission is
        // checked again here with a longer back-off.
        if (Relations.onMission(body)) {
            nextBedCheck = now + 100;
            return false;
        }
        boolean night = bedtime(level, colony, body);
        // A rest is only chosen by day, when the villager is tired and the previous rest's
        // cooldown has passed.
        boolean rest = !night && body.tired() && now >= nextRest;
        if (!night && !rest) {
            nextBedCheck = now + 20;
            return false;
        }
        nextBedCheck = now + 20;
        // No sleep at all outside a colony, in a destroyed one, during war, alarm or a fresh
        // player report, or with a mob threat within 16 blocks; canStillUse later wakes only for
        // threats within 12.
        if (colony == null
            || colony.destroyed
            || colony.warActive()
            || colony.alarmActive(now)
            || colony.playerReportFresh(now)
            || MobAlert.threatNear(ColonyManager.get().runtime(colony),
            body.blockPosition(), 16.0, now)) {
            return false;
        }
        // Targets from the previous run are cleared so start can tell from bed and nap which kind
        // of run this is.
        bed = null;
        nap = null;
        resting = rest;
        // Привалу кровать не нужна; после неудачного поиска тоже сразу к дрёме.
        if (!rest && now >= noBedUntil) {
            // While the scan is throttled the start fails here rather than falling back to a nap,
            // so a bed stays preferred; the check repeats 20 ticks later.
            if (now < nextBedScan) {
                return false;
            }
            nextBedScan = now + BED_SCAN_TICKS;
            // A bed that could not be reached stays excluded for BAD_BED_TICKS, so the
            // nearest-first choice moves on to another bed.
            bed = findBed(level, colony, body, now < badBedUntil ? badBed : null);
            if (bed != null) {
                // Рядом с пожаром не ложимся: снимаем заявку и ждём.
                if (nearFire(colony, bed)) {
                    ColonyManager.get().runtime(colony)
                        .bedClaims.remove(bed, body.getUUID());
                    bed = null;
                    nextBedCheck = now + 100;
                    return false;
                }
                return true;
            }
            // The random 0 to 199 extra ticks spread out villagers who failed together, so their
            // next searches do not land on the same tick.
            noBedUntil = now + NO_BED_TICKS + body.getRandom().nextInt(200);
        }
        // Reached for a daytime rest, after a failed bed search, or while noBedUntil still holds.
        BlockPos spot = napSpot(level, colony, body, now);
        if (spot != null) {
            nap = spot;
            nextBedCheck = now + 100;
            return true;
        }
        nextBedCheck = now + 100;
        return false;
    }

    /**
     * Где вздремнуть без кровати: у ближнего костра, иначе возле двери
     * ближайшего жилья, иначе рядом с домом колонии.
     */
    private static @Nullable BlockPos napSpot(ServerLevel level, ColonyState colony,
        WarVillager body, long now) {
        // A campfire counts only within 48 blocks of the villager and only if pickSeat finds a
        // seat there.
        BlockPos c = CampfireBehavior.findFire(level, colony, now);
        if (c != null && c.closerThan(body.blockPosition(), 48.0)) {
            BlockPos seat = CampfireBehavior.pickSeat(level, c, body);
            if (seat != null) {
                return seat;
            }
        }
        // Nearest functional housing by squared distance to its center; squaring keeps the order
        // without a square root.
        Building house = null;
        double best = Double.MAX_VALUE;
        for (Building b : colony.buildings) {
            if (b.type.isHousing() && b.isFunctional()) {
                double d = b.center().distSqr(body.blockPosition());
                if (d < best) {
                    best = d;
                    house = b;
                }
            }
        }
        if (house != null) {
            // The spot is taken beside the plan's door point, or above the center when the plan
            // has none; passing the house to aside keeps the spot out of its interior.
            BlockPos door = ColonyManager.get().plan(level, colony, house).firstPoint("door");
            BlockPos spot = aside(level, door != null ? door : house.center().above(),
                body, house);
            if (spot != null) {
                return spot;
            }
        }
        // Without an altar there is no home fallback, so no nap spot.
        if (colony.altarPos == null) {
            return null;
        }
        BlockPos home = BehaviorHelper.home(colony, body);
        BlockPos seat = aside(level, home, body, null);
        if (seat != null) {
            return seat;
        }
        // Last resort: two blocks from home in a random horizontal direction, without checking
        // that the block can be stood on.
        return home.relative(Direction.Plane.HORIZONTAL.getRandomDirection(body.getRandom()), 2);
    }

    /**
     * Место, где можно стоять, в 3–4 шагах вокруг точки и не внутри здания inside.
     * Направление обхода зависит от id жителя, чтобы соседи не сбивались в одну точку.
     */
    private static @Nullable BlockPos aside(ServerLevel level, BlockPos at, WarVillager body,
        @Nullable Building inside) {
        if (!ColonyManager.isLoaded(level, at)) {
            return null;
        }
        // Eight directions 45 degrees apart, starting at id mod 8, at radius 3 or 4 from bit 3 of
        // the id. For id 13: start 5, radius 4, so the first try is at 225 degrees, offset
        // round(-2.83) = -3 on both x and z.
        int start = Math.floorMod(body.getId(), 8);
        int dist = 3 + Math.floorMod(body.getId() >> 3, 2);
        for (int i = 0; i < 8; i++) {
            double a = (start + i) * (Math.PI / 4);
            BlockPos base = at.offset((int) Math.round(Math.cos(a) * dist),
                0, (int) Math.round(Math.sin(a) * dist));
            if (!ColonyManager.isLoaded(level, base)
                || inside != null && inside.contains(base, 0, inside.height())) {
                continue;
            }
            // Each ring point is tried level, one up, then one down, so gentle slopes still give a
            // spot.
            for (int dy : new int[] {0, 1, -1}) {
                if (ColonyManager.standable(level, base.above(dy))) {
                    return base.above(dy);
                }
            }
        }
        return null;
    }

    /**
     * Есть ли пожар в колонии ближе 24 блоков от точки.
     */
    private static boolean nearFire(ColonyState colony, BlockPos at) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        if (!Firefighting.burning(rt)) {
            return false;
        }
        // Only the nearest fire is measured; a point within 24 blocks of it is refused.
        Firefighting.Fire f = Firefighting.nearest(rt, at);
        return f != null && f.center.closerThan(at, 24);
    }

    /**
     * Ближайшая свободная кровать колонии; найденная закрепляется за жителем.
     */
    static BlockPos findBed(ServerLevel level, ColonyState colony, WarVillager body) {
        // Entry for callers that exclude no bed.
        return findBed(level, colony, body, null);
    }

    /**
     * Keeps only beds that are loaded, still a bed block, not flagged occupied, and not held by a
     * living villager who sleeps or seeks a bed; picks the nearest and claims it. A claim whose
     * holder is gone, dead or busy elsewhere counts as free and is overwritten by put.
     */
    private static @Nullable BlockPos findBed(
        ServerLevel level,
        ColonyState colony,
        WarVillager body,
        @Nullable BlockPos exclude
    ) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        Map<BlockPos, UUID> claims = rt.bedClaims;
        UUID me = body.getUUID();
        // Прежняя заявка этого жителя снимается перед новым поиском.
        if (!claims.isEmpty()) {
            claims.values().removeIf(me::equals);
        }
        long now = level.getGameTime();
        // The shared pause applies only when it ends within BEDS_FULL_TICKS of now; a stored tick
        // further ahead is ignored.
        if (now < rt.bedsFullUntil && rt.bedsFullUntil - now <= BEDS_FULL_TICKS) {
            return null;
        }
        BlockPos best = null;
        double bestDist = Double.MAX_VALUE;
        // Set when the excluded bed was free, meaning the colony is not actually out of beds, so
        // the shared pause must not start.
        boolean trimmed = false;
        for (BlockPos p : beds(level, colony, rt, now)) {
            // Unloaded positions are skipped without reading their block state.
            if (!ColonyManager.isLoaded(level, p)) {
            } else {
                UUID holder = claims.get(p);
            // Занята живым, который спит или идёт к ней.
            if (holder != null
                && level.getEntity(holder) instanceof WarVillager w
                && w.isAlive()
                && (w.isSleeping()
                || w.isSeekingBed())) {
            } else {
            // The live block must still be a bed with OCCUPIED clear, which also catches beds
            // taken by sleepers outside the claim map.
            BlockState s = level.getBlockState(p);
            if (!(s.getBlock() instanceof BedBlock) || s.getValue(BedBlock.OCCUPIED)) {
            } else if (p.equals(exclude)) {
                // Свободная, но обходим её; значит, кровати в колонии не кончились.
                trimmed = true;
            } else {
                double dist = p.distSqr(body.blockPosition());
                if (dist < bestDist) {
                    bestDist = dist;
                    best = p;
                }
            }
            }
            }
        }
        if (best != null) {
            // The claim makes other villagers skip this bed while this one seeks or sleeps in it;
            // findBed and stop remove it.
            claims.put(best, me);
        } else if (!trimmed) {
            // Свободных кроватей нет — ненадолго отменить поиск для всех.
            rt.bedsFullUntil = now + BEDS_FULL_TICKS;
        }
        return best;
    }

    /**
     * Кровати колонии; список пересобирается раз в 10 секунд или когда
     * меняется число зданий.
     */
    private static List<BlockPos> beds(
        ServerLevel level,
        ColonyState colony,
        ColonyRuntime rt,
        long now
    ) {
        // Rebuilt when the stored tick is negative, after BED_LIST_TICKS, when the clock is behind
        // the stored tick, or when the building count changed; a building replaced by another
        // keeps the count and waits for the timer.
        if (rt.bedSpotsTick < 0
            || now - rt.bedSpotsTick >= BED_LIST_TICKS
            || now < rt.bedSpotsTick
            || rt.bedSpotsBuildings != colony.buildings.size()) {
            List<BlockPos> spots = new ArrayList<>();
            for (Building b : colony.buildings) {
                // Only usable housing and camps contribute their plan points named bed.
                if (b.isUsable() && (b.type.isHousing() || b.type == BuildingType.CAMP)) {
                    spots.addAll(BehaviorHelper.points(level, colony, b, "bed"));
                }
            }
            rt.bedSpots = spots;
            rt.bedSpotsTick = now;
            rt.bedSpotsBuildings = colony.buildings.size();
            if (!rt.bedClaims.isEmpty()) {
                // Claims on positions no longer in the list are dropped, so a removed bed cannot
                // stay claimed.
                rt.bedClaims.keySet().retainAll(new HashSet<>(spots));
            }
        }
        return rt.bedSpots;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        stuck = 0;
        sleeping = false;
        // A bed always wins; the nap spot is used only when no bed was claimed.
        napping = bed == null && nap != null;
        napTicks = 0;
        lastPos[0] = body.position();
        // Seeking keeps this villager's claim live for other villagers' findBed until stop clears
        // it.
        body.setSeekingBed(true);
        body.setMood(Mood.TIRED, 40);
        if (napping) {
            // Naps walk slightly slower than the way to a bed, 0.5 against 0.55.
            BehaviorHelper.walkToNow(body, nap, 0.5f, 1);
            body.setPhrase(resting ? "elnofen.phrase.rest" : "elnofen.phrase.nap", 80);
        } else {
            BehaviorHelper.walkToNow(body, bed, 0.55f, 1);
        }
    }

    private static boolean bedtime(ServerLevel level, @Nullable ColonyState colony,
        WarVillager villager) {
        // The conditional binds loosest: shift workers sleep in their GuardPosts rest hours,
        // everyone else when it is dark, or, if sleepy, from tick 11500 of each 24000-tick day.
        return colony != null && GuardPosts.shiftWorker(villager)
            ? GuardPosts.restHours(level, colony, villager, level.getGameTime())
            // Сонливый ложится пораньше, ещё до темноты.
            : level.isDarkOutside() || villager.getTrait() == Trait.SLEEPY
            && level.getOverworldClockTime() % 24000L >= 11500;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        // Соня не просыпается от тревоги: спит, пока не кончится ночь или не начнётся паника.
        if (colony != null && sleeping && body.isSleeping()
            && Alarm.sleepyhead(colony, body, level.getGameTime())) {
            // This branch returns before the war, hurt and threat checks below.
            return bedtime(level, colony, body) && !body.isPanicking();
        }
        if (colony == null
            || colony.warActive()
            || colony.alarmActive(level.getGameTime())
            || body.isPanicking()
            || Relations.onMission(body)) {
            return false;
        }
        // Недавно ранен мобом — вставать.
        if (body.tickCount - body.getLastHurtByMobTimestamp() < 100
            && body.getLastHurtByMob() != null) {
            return false;
        }
        // Waking needs a threat within 12 blocks, closer than the 16 that blocks falling asleep.
        if (MobAlert.threatNear(ColonyManager.get().runtime(colony),
            body.blockPosition(), 12.0, level.getGameTime())) {
            return false;
        }
        // A rest ends after REST_TICKS seated ticks, after 300 stuck ticks, or when a duty is
        // assigned; the hour does not matter.
        if (resting) {
            return napTicks < REST_TICKS
                && stuck < 300
                && !GuardPosts.onAnyDuty(colony, body);
        }
        // A night nap lasts until sleeping hours end or the walk there is stuck for 300 ticks.
        if (napping) {
            return bedtime(level, colony, body) && stuck < 300;
        }
        if (bed != null && nearFire(colony, bed)) {
            return false;
        }
        // Asleep, the villager stays until sleeping hours end or the body stops sleeping; still
        // walking, it gives up when stuck, when the bed chunk unloads or when the block is no
        // longer a bed.
        return sleeping
            ? bedtime(level, colony, body) && body.isSleeping()
            : bedtime(level, colony, body)
            && stuck < 300
            && ColonyManager.isLoaded(level, bed)
            && level.getBlockState(bed).getBlock() instanceof BedBlock;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        if (napping) {
            tickNap(body);
            return;
        }
        if (sleeping) {
            // Each tick in bed passes 0.01 to rest, twice the nap rate.
            body.rest(0.01f);
            if (body.brainTicks() % 60 == 0) {
                body.setMood(Mood.SLEEP, 50);
            }
            return;
        }
        // Arrival counts once either the block position is within 2 of the bed or the body is
        // within 2.2 of the bed block center, compared as squares (4.84).
        if (!body.blockPosition().closerThan(bed, 2.0)
            && body.position().distanceToSqr(bed.getX() + 0.5, bed.getY() + 0.5, bed.getZ() + 0.5)
            > 2.2 * 2.2) {
            // stuckTicks updates the count from lastPos; reaching 300 makes canStillUse end the
            // run.
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            // Застрял — периодически перестраивать путь заново.
            if (stuck > 0 && stuck % 80 == 0) {
                BehaviorHelper.walkToNow(body, bed, 0.55f, 1);
            } else {
                BehaviorHelper.walkTo(body, bed, 0.55f, 1);
            }
            return;
        }
        BlockState state = level.getBlockState(bed);
        // A bed that became occupied or vanished is treated like an unreachable one: stuck 300
        // ends the run at the next canStillUse, and stop then excludes this bed for BAD_BED_TICKS.
        if (!(state.getBlock() instanceof BedBlock) || state.getValue(BedBlock.OCCUPIED)) {
            // Кровать занята или исчезла — прекратить попытку.
            stuck = 300;
            return;
        }

        // Vanilla beds point FACING toward the head, so from the foot half the head is one block
        // along FACING; startSleeping is given the head.
        BlockPos head = state.getValue(BedBlock.PART) == BedPart.HEAD
            ? bed
            : bed.relative(state.getValue(BedBlock.FACING));
        // The walk target and path are dropped first so navigation does not pull the villager out
        // of the bed.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        body.startSleeping(head);
        sleeping = true;
        body.setMood(Mood.SLEEP, 60);
    }

    /** Дрёма сидя: дойти до места, присесть и изредка ворочаться. */
    private void tickNap(WarVillager v) {
        if (nap == null) {
            stuck = 300;
        } else if (napTicks == 0 && v.position().distanceToSqr(Vec3.atBottomCenterOf(nap)) > 1.5 * 1.5) {
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            if (stuck > 0 && stuck % 80 == 0) {
                BehaviorHelper.walkToNow(v, nap, 0.5f, 1);
            } else {
                BehaviorHelper.walkTo(v, nap, 0.5f, 1);
            }
            return;
        }
        // Sitting down happens once, on arrival.
        if (napTicks == 0) {
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            v.setPose(Pose.CROUCHING);
            v.setMood(Mood.SLEEP, 60);
        }
        napTicks++;
        // Дрёма восстанавливает вдвое медленнее сна в кровати.
        v.rest(0.005f);
        // Удерживать позу и не давать уйти.
            if (napTicks % 20 == 0) {
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                if (!v.hasPose(Pose.CROUCHING)) {
                    v.setPose(Pose.CROUCHING);
                }
            }
            // Mood refresh every 80 ticks, offset by 40 from the pose check, with a 1 in 4 chance
            // of MOON.
            if (napTicks % 80 == 40) {
                v.setMood(v.getRandom().nextInt(4) == 0 ? Mood.MOON : Mood.SLEEP, 60);
            }
            // Ворочается: поворот на 90 градусов в случайную сторону.
            if (napTicks % TOSS_TICKS == TOSS_TICKS - 1 && v.getRandom().nextBoolean()) {
                // Reached on the last tick of each 1200-tick window, and then only on a coin flip;
                // body and head yaw are set along with the entity yaw.
                float yaw = v.getYRot() + (v.getRandom().nextBoolean() ? 90f : -90f);
                v.setYRot(yaw);
                v.setYBodyRot(yaw);
                v.setYHeadRot(yaw);
                v.setMood(Mood.TIRED, 40);
            }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        // Clearing the seek flag makes this villager's claim count as stale for other searchers
        // even before it is removed below.
        body.setSeekingBed(false);
        // Read before stopSleeping, which ends the sleeping state this value records.
        boolean slept = sleeping && body.isSleeping();
        if (body.isSleeping()) {
            body.stopSleeping();
        }
        if (napping) {
            body.setPose(Pose.STANDING);
            napping = false;
            nap = null;
        }
        if (resting) {
            resting = false;
            nextRest = gameTime + REST_COOLDOWN;
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(body);
        if (bed != null && colony != null) {
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            // remove with the UUID frees the bed only if this villager still holds the claim;
            // resetting bedsFullUntil to -1 lifts the shared pause for every villager.
            if (rt.bedClaims.remove(bed, body.getUUID())) {
                // Кровать освободилась — снова разрешить поиск.
                rt.bedsFullUntil = -1;
            }
        }
        // Не дошёл до кровати — запомнить её и поскорее поискать другую.
        if (bed != null && !sleeping && stuck >= 300) {
            // nextBedScan is pulled to at most 20 ticks ahead so the next start retries with this
            // bed excluded.
            badBed = bed;
            badBedUntil = gameTime + BAD_BED_TICKS;
            nextBedScan = Math.min(nextBedScan, gameTime + 20);
        }
        // Выспался и уже не время сна — доволен.
        if (colony != null && !colony.alarmActive(gameTime)
            && !bedtime(level, colony, body)
            && (slept || napTicks > 0)
            && body.fatigue() < 0.3f) {
            body.setMood(Mood.HAPPY, 60);
            // Потягивается рабочий после сна в кровати — не чаще раза в день.
            long day = level.getOverworldClockTime() / 24000L;
            if (slept && body.getJob().worker && day != lastStretchDay) {
                lastStretchDay = day;
                body.stretch(gameTime);
            }
        }
        // Reset here so the next run begins in walking state; bed and badBed are kept.
        sleeping = false;
        napTicks = 0;
    }
}
