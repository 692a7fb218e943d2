/*
 * Runs a farmer villager's work at an animal pen. checkExtraStartConditions picks one task per run
 * (return a stray, feed, breed or slaughter) and a random interior spot. tick walks toward goal()
 * and hands control to transit whenever the villager and its goal lie on opposite sides of the
 * interior box. Near the goal it swings for 30 ticks, runs the task once, then switches to EXIT
 * and leaves through the nearest gate. Per-pen timers live in the colony runtime's penTimers map,
 * so every villager at that pen shares them, and the static inTransit reads the transit slot.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Работа фермера в загоне для скота. Через ворота загона крестьянин заходит и выходит.
 *
 * Что делает — решает {@link #checkExtraStartConditions}:
 * • есть своё животное вне загона → возврат его в загон;
 * • иначе → кормёжка пшеницей;
 * • места хватает и пришло время → разведение;
 * • загон полон → взрослое животное идёт на мясо.
 */
public final class HerdBehavior extends Behavior<WarVillager> {

    // Местовместимость по уровню загона.
    private static final int[] CAPACITY = {6, 10, 14};

    // После стольких тиков прохода ворота открываются уже с большего расстояния.
    private static final int MAX_TRANSIT_TICKS = 200;

    // Столько тиков прохода — и попытка бросается.
    private static final int TRANSIT_ABORT = MAX_TRANSIT_TICKS + MAX_TRANSIT_TICKS / 2;

    /**
     * Each transit tick writes now plus this value into timer slot [3], so inTransit stays true
     * for up to 100 ticks after the last step; stop clears the slot early.
     */
    private static final long TRANSIT_GRACE = 100L;   // сколько тиков загон считается «в проходе» после шага у ворот

    private static final double STRAY_RADIUS = 48.0;  // радиус поиска своих животных вне загона

    /**
     * breed picks one of these uniformly at random; isLivestock tests the same four types.
     */
    private static final List<EntityType<? extends Animal>> KINDS = List.of(
            EntityTypes.COW, EntityTypes.SHEEP, EntityTypes.PIG, EntityTypes.CHICKEN);

    /**
     * Only the first four animals found get heart particles in feed; every animal is still tagged
     * and aged.
     */
    private static final int FEED_HEARTS = 4;

    /**
     * Every static field is a final constant, so there is nothing to clear here.
     */
    public static void resetStatics() {
    }

    /**
     * Chosen once per run in checkExtraStartConditions, with FEED as the fallback.
     */
    private enum Task {BREED, FEED, SLAUGHTER, RETURN}

    /**
     * GO walks to the goal, WORK is set once the villager is within 2.5 blocks of it, and EXIT
     * makes goal() return the cell just outside the gate.
     */
    private enum Phase {GO, WORK, EXIT}

    /**
     * Set by checkExtraStartConditions and reused for the whole run; canStillUse dereferences it
     * without a check, so it relies on a successful start check first.
     */
    private Building pen;
    /**
     * Interior box from interior(); membership in it decides inside or outside for the villager,
     * its goal and the animals.
     */
    private AABB box;
    private List<BlockPos> penPoints;           // точки внутри загона
    private List<BlockPos> gates;                  // двери и калитки загона
    /**
     * Nearest gate to the villager at start, re-picked at exit. It is null when the pen has no
     * door or pengate points, and all gate handling in tick is then skipped.
     */
    private BlockPos gate;
    private Direction outward;                  // сторона ворот, смотрящая наружу
    /**
     * Tracks the last state passed to setGate on a fence gate; tick closes the gate on the first
     * tick the villager and its goal share a side.
     */
    private boolean gateOpened;

    private Task task;
    private Phase phase;
    private BlockPos target;
    /**
     * Animal to carry back for RETURN or to kill for SLAUGHTER; null for other tasks, and cleared
     * in stop.
     */
    private Animal victim;
    /**
     * Fed through BehaviorHelper.stuckTicks; canStillUse ends the run once it reaches 300.
     */
    private int stuck;
    /**
     * One-element array handed to BehaviorHelper.stuckTicks together with the count; start seeds
     * it with the current position.
     */
    private final Vec3[] lastPos = new Vec3[1];
    /**
     * Counts work ticks up to 30 before the task fires.
     */
    private int delay;
    /**
     * Ticks spent in the current gate passage. Above 200 the gate opens from farther away, above
     * 300 the passage is abandoned. Reset when EXIT begins.
     */
    private int transitTicks;
    private boolean done;
    /**
     * Throttles start checks for this behavior instance to one every 200 ticks.
     */
    private long nextCheck;

    public HerdBehavior() {
        // No required memories; the duration bounds passed to Behavior are 200 and 1200 ticks.
        super(Map.of(), MAX_TRANSIT_TICKS, MAX_TRANSIT_TICKS + 1000);
    }

    // Таймеры загона: [0] разведение, [1] забой, [2] возврат, [3] конец прохода через ворота.
    private static long[] timers(ColonyState c, Building pen, long now) {
        // A new pen gets breeding due in 600 ticks, slaughter in 300, return at once and an empty
        // transit slot; at now = 1000 that is {1600, 1300, 1000, 0}.
        long[] t = ColonyManager.get().runtime(c).penTimers.computeIfAbsent(pen.id,
                k -> new long[]{now + 600L, now + 300L, now, 0L});
        // Старые массивы без слота прохода дополняются до полного.
        if (t.length < 4) {
            // A shorter array keeps its existing slots and fills the missing ones: {a, b} becomes
            // {a, b, now, 0}. The result is put back so later callers share it.
            long[] g = {t[0], t.length > 1 ? t[1] : now + 300L, t.length > 2 ? t[2] : now, 0L};
            ColonyManager.get().runtime(c).penTimers.put(pen.id, g);
            return g;
        }
        // Callers write straight into the returned array, which is the map's own, so their updates
        // persist without a put.
        return t;
    }

    public static int capacity(Building pen) {
        // Level is clamped to 1..3: level 0 or below gives 6, level 2 gives 10, and level 5 gives
        // 14.
        return CAPACITY[Math.max(0, Math.min(CAPACITY.length - 1, pen.effectiveLevel() - 1))];
    }

    /** Идёт ли сейчас проход крестьянина через ворота загона. */
    public static boolean inTransit(ColonyState c, Building pen, long now) {
        long[] t = ColonyManager.get().runtime(c).penTimers.get(pen.id);
        // Slot [3] holds the end of the transit time; a missing or short array reads as not in
        // transit.
        return t != null && t.length >= 4 && t[3] > now;
    }

    public static String penTag(Building pen) {
        return "elnofen_pen_" + pen.id;
    }

    /** Метит животное как принадлежащее загону. */
    public static void adopt(Animal a, Building pen) {
        String tag = penTag(pen);
        // Adds the tag only when it is absent, because adopt runs on every animal at each feeding.
        if (!a.entityTags().contains(tag)) a.addTag(tag);
    }

    /** Двери загона вместе с калитками «pengate». */
    public static List<BlockPos> gates(ServerLevel l, ColonyState c, Building pen) {
        // Door points come first, then pengate points; with no pengates the door list is returned
        // as is, without a copy.
        List<BlockPos> gate = BehaviorHelper.points(l, c, pen, "door");
        List<BlockPos> pen_gates = BehaviorHelper.points(l, c, pen, "pengate");
        if (pen_gates.isEmpty()) {
            return gate;
        }
        List<BlockPos> all = new ArrayList<>(gate.size() + pen_gates.size());
        all.addAll(gate);
        all.addAll(pen_gates);
        return all;
    }

    /** Ближайшие к точке ворота или null, если их нет. */
    private static BlockPos nearestGate(List<BlockPos> gates, Vec3 from) {
        // Linear scan by squared distance to the block centre. Ties keep the earlier entry, so a
        // door beats an equally near pengate. An empty list gives null.
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos g : gates) {
            double d = g.distToCenterSqr(from);
            if (d < bestD) {
                bestD = d;
                best = g;
            }
        }
        return best;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel l, WarVillager v) {
        long now = l.getGameTime();
        if (now < nextCheck || v.getJob() != Job.FARMER || v.needsDeposit() || v.isRetreating()
                || v.isPanicking() || BehaviorHelper.busy(v)) return false;
        // Set after the villager-state checks but before the colony and pen checks. A failure
        // below still waits 200 ticks, while a failure above is retried on the next tick.
        nextCheck = now + 200L;
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null || c.destroyed || WorkReserve.stopsWork(l, c, v)) return false;
        if (Economy.workplace(l, c, v) != BuildingType.ANIMAL_PEN) return false;

        pen = c.nearestUsable(BuildingType.ANIMAL_PEN, v.blockPosition());
        // Both the pen centre and its origin must be in loaded chunks.
        if (pen == null || !ColonyManager.isLoaded(l, pen.center()) || !ColonyManager.isLoaded(l, pen.origin)) return false;
        List<BlockPos> pen_hard = BehaviorHelper.points(l, c, pen, "pen");       // нет точек — нет загона
        if (pen_hard.isEmpty()) return false;
        penPoints = pen_hard;
        box = interior(pen);
        gates = gates(l, c, pen);
        gate = nearestGate(gates, v.position());
        // When gate is null, outward stays null too; tick only touches outward while gate is
        // non-null.
        outward = gate == null ? null : outwardOf(pen, gate);

        // Counts only livestock already inside the interior box; capacity is checked against this
        // number.
        List<Animal> beasts = l.getEntitiesOfClass(Animal.class, box, a -> a.isAlive() && isLivestock(a));
        long[] t = timers(c, pen, now);

        victim = null;
        task = Task.FEED;

        int cap = capacity(pen);
        if (beasts.size() < cap) {
            // Свои животные — с меткой загона или уже внутри.
            AABB area = new AABB(pen.center()).inflate(STRAY_RADIUS, 12.0, STRAY_RADIUS);
            String tag = penTag(pen);
            // around holds tagged animals anywhere within 48 blocks horizontally and 12
            // vertically, plus untagged animals inside the box. A larger size than beasts
            // therefore means at least one tagged animal is outside.
            List<Animal> around = l.getEntitiesOfClass(Animal.class, area, a -> a.isAlive() && isLivestock(a)
                    && (a.entityTags().contains(tag) || box.contains(a.position())));
            // Strays are sought only when the return timer is due; a found stray pushes the timer
            // 600 ticks ahead.
            if (now >= t[2] && around.size() > beasts.size()) {
                Animal stray = null;
                double best = Double.MAX_VALUE;
                for (Animal a : around) {
                    if (box.contains(a.position())) continue;      // уже внутри
                    // The stray nearest the pen centre is chosen.
                    double d = a.distanceToSqr(Vec3.atCenterOf(pen.center()));
                    if (d < best) {
                        best = d;
                        stray = a;
                    }
                }
                if (stray != null) {
                    task = Task.RETURN;
                    victim = stray;
                    t[2] = now + 600L;
                }
            }
            // Breeding needs no stray to return, a due breed timer, and the whole owned count
            // under capacity. With cap 6, 4 animals inside and 2 tagged strays outside whose
            // return timer is not due, around is 6 and the task stays FEED.
            if (task == Task.FEED && now >= t[0] && around.size() < cap) task = Task.BREED;
        } else if (beasts.size() >= 3 && now >= t[1]) {
            // Загон полон — взрослое животное идёт на мясо.
            for (Animal a : beasts) {
                // Takes the first adult in list order. If all are babies the task falls back to
                // FEED and the slaughter timer stays as it was.
                if (a.isBaby()) continue;
                victim = a;
                break;
            }
            task = victim != null ? Task.SLAUGHTER : Task.FEED;
        }
        // A random pen point is the goal for feed and breed and the spawn spot for breed; for
        // slaughter and return, goal() follows the victim instead.
        target = pen_hard.get(v.getRandom().nextInt(pen_hard.size()));
        return true;
    }

    public static boolean isLivestock(Animal a) {
        EntityType<?> t = a.getType();
        return t == EntityTypes.COW || t == EntityTypes.SHEEP || t == EntityTypes.PIG || t == EntityTypes.CHICKEN;
    }

    /** Внутренность ограды без стен. */
    public static AABB interior(Building pen) {
        BlockPos o = pen.origin;
        // Spans from one block in from the origin to one block short of the far edge, and from one
        // below the origin to four above. Origin (0,64,0) with a 7x7 footprint gives (1,63,1) to
        // (6,68,6).
        return new AABB(o.getX() + 1, o.getY() - 1, o.getZ() + 1,
                o.getX() + pen.footprintX() - 1, o.getY() + 4, o.getZ() + pen.footprintZ() - 1);
    }

    /** Сторона ворот, смотрящая из ограды наружу; если такой нет — против фасада. */
    static Direction outwardOf(Building pen, BlockPos gate) {
        // Returns the first horizontal neighbour outside the footprint, which covers origin to
        // origin + footprint - 1 on X and Z. A gate with no such neighbour falls back to the side
        // opposite the facing.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = gate.relative(d);
            if (n.getX() < pen.origin.getX() || n.getX() >= pen.origin.getX() + pen.footprintX()
                    || n.getZ() < pen.origin.getZ() || n.getZ() >= pen.origin.getZ() + pen.footprintZ()) {
                return d;
            }
        }
        return pen.facing.getOpposite();
    }

    @Override
    protected void start(ServerLevel l, WarVillager v, long now) {
        // Clears per-run state only; pen, task, target and victim stay as
        // checkExtraStartConditions left them.
        done = false;
        stuck = 0;
        delay = 0;
        transitTicks = 0;
        gateOpened = false;
        phase = Phase.GO;
        lastPos[0] = v.position();
        // Wheat is shown only for feed and return; stop stows the hand for the same two tasks.
        if (task == Task.FEED || task == Task.RETURN) {
            v.holdDisplay(new ItemStack(Items.WHEAT));
        }
        // If the goal lies across the fence, the first tick redirects the villager through
        // transit.
        BehaviorHelper.walkToNow(v, goal(), 0.55f, 1);
    }

    private BlockPos goal() {
        // При выходе — клетка за воротами снаружи.
        if (phase == Phase.EXIT && gate != null) {
            return gate.relative(outward);
        }
        // Follows a live victim's current block; a null or dead victim falls back to the random
        // target.
        if ((task == Task.SLAUGHTER || task == Task.RETURN) && victim != null && victim.isAlive()) {
            return victim.blockPosition();
        }
        return target;
    }

    @Override
    protected boolean canStillUse(ServerLevel l, WarVillager v, long now) {
        ColonyState c = ColonyManager.colonyOf(v);
        return !done && v.getJob() == Job.FARMER && !v.needsDeposit() && !v.isRetreating() && !v.isPanicking()
                && !BehaviorHelper.busy(v) && c != null && !c.destroyed && !WorkReserve.stopsWork(l, c, v)
                && pen.isUsable() && stuck < 300;
    }

    @Override
    protected void tick(ServerLevel l, WarVillager v, long now) {
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null) {
            done = true;
            return;
        }

        // Если рядом с беглянкой нет игроков, она сразу переносится в загон.
        if (task == Task.RETURN && phase == Phase.GO) {
            // A victim that is gone or already inside ends the run with no work.
            if (victim == null || !victim.isAlive() || box.contains(victim.position())) {
                done = true;
                return;
            }
            // With no non-spectator player within 32 blocks, the stray is moved in at once.
            // Otherwise the farmer walks to it and returnAnimal moves it only on arrival.
            if (!playerNear(l, victim.position())) {
                teleportIn(l, v, victim);
                done = true;
                return;
            }
        }

        BlockPos goal = goal();
        boolean inside = box.contains(v.position());
        boolean wantIn = box.contains(Vec3.atCenterOf(goal));
        // Transit runs in either direction whenever the villager and goal are on opposite sides of
        // the box, and returns early so the work steps are skipped. Without a gate the villager
        // walks straight at the goal.
        if (gate != null && inside != wantIn) {
            transit(l, v, goal, inside);
            return;
        }
        // Once the villager and its goal share a side, a gate this run opened is closed.
        if (gateOpened) setGate(l, false);
        // Reaching here in EXIT means the villager is on the same side as the outside cell, so it
        // has left the pen.
        if (phase == Phase.EXIT) {
            done = true;
            return;
        }

        // 6.25 is 2.5 blocks squared.
        if (v.position().distanceToSqr(Vec3.atCenterOf(goal)) > 6.25) {
            stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
            // За движущимся животным путь пересчитывается сразу.
            if (task == Task.SLAUGHTER || task == Task.RETURN) {
                // A moving animal has its path re-issued every tick through walkToNow, while fixed
                // spots use walkTo.
                BehaviorHelper.walkToNow(v, goal, 0.55f, 1);
            } else {
                BehaviorHelper.walkTo(v, goal, 0.55f, 1);
            }
            return;
        }
        phase = Phase.WORK;
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getLookControl().setLookAt(Vec3.atCenterOf(goal));
        // Swings at delay 8, 16 and 24, then the task runs on the 31st tick in range.
        if (delay < 30) {
            delay++;
            if (delay % 8 == 0) v.swing(InteractionHand.MAIN_HAND);
            return;
        }

        // FEED is also the default branch.
        switch (task) {
            case BREED -> breed(l, v, c);
            case SLAUGHTER -> slaughter(l, v, c);
            case RETURN -> returnAnimal(l, v);
            default -> feed(l, v);
        }

        // Работа сделана внутри загона — выходим через ворота.
        if (gate != null && box.contains(v.position())) {
            // EXIT resets the transit and stuck counters for the way out.
            phase = Phase.EXIT;
            transitTicks = 0;
            stuck = 0;
            // With several gates, the one nearest the villager's current spot is used, so exit may
            // go through a different gate than entry.
            if (gates != null && gates.size() > 1) {
                gate = nearestGate(gates, v.position());
                outward = outwardOf(pen, gate);
            }
            // Сначала к внутренней клетке перед воротами.
            BehaviorHelper.walkToNow(v, gate.relative(outward.getOpposite()), 0.55f, 0);
            return;
        }
        // Reached when the work ended outside the box or the pen has no gate.
        done = true;
    }

    /**
     * Проход через ворота: подойти к ним со своей стороны, открыть и пройти к цели.
     */
    private void transit(ServerLevel l, WarVillager v, BlockPos goal, boolean inside) {
        transitTicks++;
        ColonyState tc = ColonyManager.colonyOf(v);
        // Refreshes the pen's transit slot so inTransit reports it as busy.
        if (tc != null) timers(tc, pen, l.getGameTime())[3] = l.getGameTime() + TRANSIT_GRACE;
        // The stand cell is on the villager's own side of the gate.
        BlockPos stand = gate.relative(inside ? outward.getOpposite() : outward);
        double d = v.position().distanceToSqr(Vec3.atCenterOf(gate));
        boolean open = gateOpen(l);
        // Close enough means within 2.5 blocks, or within 4 if the gate is already open, or within
        // 10 after 200 transit ticks. At tick 250 and 8 blocks away, a closed gate is opened.
        if (d <= 6.25 || (open && d <= 16.0) || (transitTicks > MAX_TRANSIT_TICKS && d <= 100.0)) {
            // Opening clears the cannot-reach memory and re-paths at once, since a path found
            // while the gate was shut may be missing.
            if (!open) {
                setGate(l, true);
                v.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                BehaviorHelper.walkToNow(v, goal, 0.55f, 1);
            } else {
                BehaviorHelper.walkTo(v, goal, 0.55f, 1);
            }
        } else {
            BehaviorHelper.walkTo(v, stand, 0.55f, 0);
        }
        // A result of 100000 or more while the gate is shut is replaced by the previous count plus
        // one, capped at 200, and the walk memories are cleared.
        int s = BehaviorHelper.stuckTicks(v, lastPos, stuck);
        if (s >= 100000 && !gateOpen(l)) {
            v.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            s = Math.min(stuck + 1, MAX_TRANSIT_TICKS);
        }
        stuck = s;
        // After 300 transit ticks the gate is closed and the run ends.
        if (transitTicks > TRANSIT_ABORT) {
            setGate(l, false);
            done = true;
        }
    }

    private static boolean playerNear(ServerLevel l, Vec3 pos) {
        for (ServerPlayer p : l.players()) {
            // Compares squared distances, for a 32-block radius; spectators are ignored.
            if (!p.isSpectator() && p.distanceToSqr(pos) <= 32.0 * 32.0) return true;
        }
        return false;
    }

    private void breed(ServerLevel l, WarVillager v, ColonyState c) {
        // The species is random, whatever already lives in the pen.
        EntityType<? extends Animal> type = KINDS.get(v.getRandom().nextInt(KINDS.size()));
        Animal baby = type.spawn(l, target, EntitySpawnReason.BREEDING);
        // When the spawn fails, nothing but the swing happens and the breed timer is left due, so
        // the next run may try again.
        if (baby != null) {
            baby.setBaby(true);
            baby.setPersistenceRequired();              // чтобы не исчезло
            adopt(baby, pen);                         // сразу метим как своё
            WorkFx.puff(l, v, ParticleTypes.HEART, target.getX() + 0.5, target.getY() + 1.0, target.getZ() + 0.5, 6, 0.4, 0.4, 0.4, 0.0);
            l.playSound(null, target, SoundEvents.SHEEP_AMBIENT, SoundSource.NEUTRAL, 0.8f, 1.1f);
            // The next breeding waits for Economy.breedInterval of the colony.
            timers(c, pen, l.getGameTime())[0] = l.getGameTime() + Economy.breedInterval(c);
            c.stat("bred", 1);
            v.addXp(1);
            v.setMood(Mood.LOVE, 40);
        }
        v.swing(InteractionHand.MAIN_HAND);
    }

    private void feed(ServerLevel l, WarVillager v) {
        v.swing(InteractionHand.MAIN_HAND);
        v.workMood(Mood.WHEAT);
        int hearts = 0;
        // Every livestock animal inside is tagged as owned, so animals that wandered in are
        // adopted too.
        for (Animal a : l.getEntitiesOfClass(Animal.class, box, a -> a.isAlive() && isLivestock(a))) {
            adopt(a, pen);
            if (hearts++ < FEED_HEARTS) {
                WorkFx.puff(l, v, ParticleTypes.HEART, a.getX(), a.getY() + a.getBbHeight(), a.getZ(), 2, 0.2, 0.2, 0.2, 0.0);
            }
            // Детёныши от корма подрастают.
            if (a.isBaby()) a.ageUp(10);
        }
    }

    private void returnAnimal(ServerLevel l, WarVillager v) {
        // The victim may have died or despawned while the farmer walked.
        if (victim == null || !victim.isAlive()) return;
        teleportIn(l, v, victim);
    }

    private void teleportIn(ServerLevel l, WarVillager v, Animal a) {
        // The landing spot is a random pen point, centred on its block, with fall distance reset.
        BlockPos spot = penPoints.get(v.getRandom().nextInt(penPoints.size()));
        a.getNavigation().stop();
        a.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        a.fallDistance = 0.0f;
        // Marked persistent and tagged, so the animal counts as owned in later stray searches.
        a.setPersistenceRequired();
        adopt(a, pen);
        WorkFx.puff(l, v, ParticleTypes.HEART, spot.getX() + 0.5, spot.getY() + 1.0, spot.getZ() + 0.5, 3, 0.3, 0.3, 0.3, 0.0);
        v.swing(InteractionHand.MAIN_HAND);
        v.workMood(Mood.WHEAT);
    }

    /** Забой: животное убирается, мясо сразу идёт в казну колонии. */
    private void slaughter(ServerLevel l, WarVillager v, ColonyState c) {
        if (victim == null || !victim.isAlive()) return;
        // The tag is set before discard so isSlaughtered can recognise this animal.
        victim.addTag("elnofen_slaughter");
        v.swing(InteractionHand.MAIN_HAND);
        BlockPos at = victim.blockPosition();
        l.playSound(null, at, SoundEvents.PLAYER_ATTACK_STRONG, SoundSource.NEUTRAL, 0.8f, 0.9f);
        l.playSound(null, at, SoundEvents.GENERIC_HURT, SoundSource.NEUTRAL, 0.8f, 0.8f);
        WorkFx.puff(l, v, ParticleTypes.POOF, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5, victim.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
        victim.discard();
        // Food is credited from Economy.slaughterFood, adjusted by LifePerk.thriftyYield for this
        // villager.
        Economy.credit(c, Resource.FOOD, LifePerk.thriftyYield(v, Economy.slaughterFood(c)), "pen");
        c.stat("slaughters", 1);
        // The next slaughter waits 600 ticks.
        timers(c, pen, l.getGameTime())[1] = l.getGameTime() + 600L;
        v.addXp(2);
        ColonyManager.get().taunt(l, c, "farm", v, 200L);
        v.setMood(Mood.COIN, 40);
        ColonyManager.markDirty(l);
    }

    private boolean gateOpen(ServerLevel l) {
        // Only fence gates count: an unloaded gate or a door point always reads as closed, and
        // setGate leaves doors untouched.
        if (gate == null || !ColonyManager.isLoaded(l, gate)) return false;
        BlockState s = l.getBlockState(gate);
        return s.getBlock() instanceof FenceGateBlock && s.hasProperty(FenceGateBlock.OPEN) && s.getValue(FenceGateBlock.OPEN);
    }

    private void setGate(ServerLevel l, boolean open) {
        if (gate == null || !ColonyManager.isLoaded(l, gate)) return;
        BlockState s = l.getBlockState(gate);
        if (!(s.getBlock() instanceof FenceGateBlock) || !s.hasProperty(FenceGateBlock.OPEN)) return;
        if (s.getValue(FenceGateBlock.OPEN) != open) {
            l.setBlock(gate, s.setValue(FenceGateBlock.OPEN, open), 10);
            l.playSound(null, gate, open ? SoundEvents.FENCE_GATE_OPEN : SoundEvents.FENCE_GATE_CLOSE,
                    SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        // Records the requested state even when the block was already in it.
        gateOpened = open;
    }

    @Override
    protected void stop(ServerLevel l, WarVillager v, long now) {
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Closes the gate if this run opened it, or if it is open anyway.
        if (gateOpened || gateOpen(l)) setGate(l, false);
        ColonyState c = ColonyManager.colonyOf(v);
        if (c != null && pen != null) {
            long[] t = ColonyManager.get().runtime(c).penTimers.get(pen.id);
            // Clears the transit slot so inTransit stops reporting this pen at once.
            if (t != null && t.length >= 4) t[3] = 0L; // проход окончен
        }
        // Пшеница была в руке только при кормёжке и возврате.
        if (task == Task.FEED || task == Task.RETURN) v.stowHand();
        // Dropped so the next run starts without a victim.
        victim = null;
    }

    /** Забито ли животное крестьянином. */
    public static boolean isSlaughtered(Mob m) {
        // Checks the tag that slaughter puts on an animal before discarding it.
        return m.entityTags().contains("elnofen_slaughter");
    }
}
