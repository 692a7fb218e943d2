/*
 * Keeps per-colony records of hostile mobs and turns them into alarms, wake-ups, messenger runs
 * and hunting orders. All state lives in the colony's ColonyRuntime: mobThreats maps a mob id to
 * its Threat, mobHunt maps a hunter's id to the hunted mob's id, and mobRunner holds the
 * messenger's id or -1. Each tick, tick() prunes stale records, widens the scan around allied
 * players, lets allies, sleepers and awake villagers record the mobs they see, then hands reported
 * threats to hunters and makes villagers dodge creepers. The events onAttacked, onRetreat and
 * report feed the same maps, and only threats marked reported ever get hunters. Hunting behaviors
 * read their prey through target() and free the hunter through release().
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Тревога при нападении мобов: замеченные мобы учитываются как угрозы,
 * спящих рядом будят, свободных бойцов назначают на охоту, а если бойцов
 * поблизости нет — заметивший житель становится гонцом к колоколу.
 */
public final class MobAlert {

    private MobAlert() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();
    /** Боец должен быть не дальше этого от игрока-союзника (с учётом множителя радиуса). */
    private static final double ALLY_SIGHT = 24.0;
    /** Коробки обнаружения мобов вокруг спящего и бодрствующего жителя. */
    private static final double SLEEPER_REACH_XZ = 7.0;
    /**
     * These are half-extents that inflate adds on each side. The sleeper box therefore reaches 7
     * blocks sideways and 4 up or down from the sleeper's own box.
     */
    private static final double SLEEPER_REACH_Y = 4.0;
    /**
     * An awake villager's box spans 12 blocks on each side, so about 24 blocks across plus the
     * body width. The same box is used to build the colony-wide scan in enemiesAround.
     */
    private static final double AWAKE_REACH_XZ = 12.0;
    private static final double AWAKE_REACH_Y = 6.0;
    /** Коробка наблюдения вокруг игрока-союзника (с учётом множителя радиуса). */
    private static final double ALLY_REACH = 16.0;
    /** Игрок «возле» деревни в этом радиусе от алтаря. */
    private static final double ALLY_TOWN_REACH = 96.0;
    /** Мирному жителю ближе этой дистанции до крипера — бежать. */
    public static final double CREEPER_FLEE = 8.0;
    /** Бойцу до шипящего крипера ближе этой дистанции — отпрянуть. */
    public static final double CREEPER_BACKOFF = 6.0;
    /**
     * This expiry applies to both the AVOID_TARGET and the IS_PANICKING memories that scare sets
     * on a peaceful villager. At 20 ticks per second, 60 ticks is 3 seconds.
     */
    private static final long CREEPER_FLEE_TICKS = 60L;
    /**
     * This is the shorter expiry for melee fighters backing off a fusing creeper: 40 ticks, or 2
     * seconds.
     */
    private static final long CREEPER_BACKOFF_TICKS = 40L;
    /** Сколько тиков держится тревога от крипера в деревне (один раз на моба). */
    private static final long CREEPER_ALARM_TICKS = 300L;
    /** Сколько угроз помним одновременно; давнее всех виденная вытесняется. */
    private static final int MAX_THREATS = 16;
    /** Охотников на одну угрозу вне набата (и нижняя граница в набат). */
    private static final int HUNTERS_PER_THREAT = 2;
    /** Жители дальше этого от алтаря мобов не высматривают. */
    private static final double HOME_REACH = 160.0;

    /** Этот житель — гонец, бегущий к колоколу. */
    public static boolean isRunner(ColonyRuntime runtime, WarVillager villager) {
        // -1 means there is no runner. A runner is set by onAttacked, watchSleepers, watchAwake
        // and onRetreat, and cleared by report and prune.
        return runtime.mobRunner == villager.getId();
    }

    /** Учтён ли этот моб как угроза. */
    public static boolean isThreat(ColonyRuntime runtime, Entity entity) {
        return !runtime.mobThreats.isEmpty() && runtime.mobThreats.containsKey(entity.getId());
    }

    /** Видели ли угрозу у этой точки за последние 200 тиков. */
    public static boolean threatNear(ColonyRuntime runtime, BlockPos origin, double radius, long now) {
        if (runtime.mobThreats.isEmpty()) {
            return false;
        }
        for (Threat threat : runtime.mobThreats.values()) {
            // The 200-tick window here is narrower than prune's 600 ticks and threatPoint's 400.
            // For example, a threat seen at tick 1000 counts up to tick 1200 and not at 1201.
            if (now - threat.seenTick <= 200L && threat.pos != null
                    && threat.pos.closerThan(origin, radius)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Будит спящих жителей в радиусе тревоги. Тяжёлый сон может оставить
     * мирного жителя спать — он запоминается как соня.
     *
     * @return сколько жителей подняли
     */
    public static int wake(ServerLevel level, ColonyState colony, ColonyRuntime runtime, List<WarVillager> members,
                           BlockPos origin, double radius, long now) {
        // Passing roll=true lets heavySleeper keep some peaceful villagers asleep.
        return wake(level, colony, runtime, members, origin, radius, now, true);
    }

    /**
     * Побудка с выбором, бросать ли жребий на тяжёлый сон. Разбуженные
     * мирные жители бегут в укрытие, бойцы настораживаются.
     */
    public static int wake(ServerLevel level, ColonyState colony, ColonyRuntime runtime, List<WarVillager> members,
                           BlockPos origin, double radius, long now, boolean roll) {
        int woken = 0;
        for (WarVillager villager : members) {
            // A member is skipped when it is awake, outside the radius, or already flagged as a
            // sleepyhead by Alarm.sleepyhead.
            if (!villager.isSleeping() || !villager.blockPosition().closerThan(origin, radius)
                    || Alarm.sleepyhead(colony, villager, now)) {
                continue;
            }
            // nextFloat is in [0,1), so a LAZY villager (0.4) stays asleep 40% of the time and its
            // id is stored in sleepyheads with the current tick. War-party members and the leader
            // get 0 and always wake.
            if (roll && villager.getRandom().nextFloat() < heavySleeper(villager)) {
                runtime.sleepyheads.put(villager.getId(), now);
                continue;
            }
            Alarm.wake(level, colony, villager, now, false);
            woken++;
            Job job = villager.getJob();
            // Fighters, meaning the war party plus tool fighters, only become ALERT and keep their
            // place. Everyone else is shocked and heads for shelter.
            if (job.isWarParty() || JobCombat.toolFighter(job)) {
                villager.setMood(Mood.ALERT, 60);
                continue;
            }
            villager.setMood(Mood.SHOCK, 60);
            BlockPos cover = Alarm.shelterPoint(level, colony, villager);
            // A villager already within 3 blocks of its shelter, or one without a shelter point,
            // stays put.
            if (cover != null && !villager.blockPosition().closerThan(cover, 3.0)) {
                BehaviorHelper.walkToNow(villager, cover, 0.65f, 2);
            }
        }
        if (woken > 0 && NavTuning.DEBUG) {
            LOGGER.info("elnofen[debug] {}: разбужено {} у {}", colony, woken, origin.toShortString());
        }
        return woken;
    }

    /**
     * Моб ударил жителя: угрозу учитываем, ближних спящих будим, слышавшие
     * бойцы и мастеровые с оружием идут на охоту. Если бойцов рядом нет —
     * мирная жертва становится гонцом к колоколу.
     */
    public static void onAttacked(ServerLevel level, ColonyState colony, WarVillager victim, Mob attacker, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        Threat threat = remember(runtime, attacker, now);
        // A war-party victim counts as both a heard squad and a reliable fighter. It also never
        // becomes a runner and never shouts the peaceful cry.
        boolean alerted = victim.getJob().isWarParty();
        // A creeper attacker goes through creeperSeen, which shouts, reports and maybe raises the
        // town alarm. Other attackers only make a non-fighting victim cry out.
        if (attacker instanceof Creeper) {
            creeperSeen(level, colony, runtime, threat, victim, now);
        } else if (!alerted) {
            victim.say(Speech.phrase(100, 160, 100, Mood.SKULL, Mood.SWORD));
        }
        // This is the squared 24-block hearing radius, compared against distanceToSqr so no square
        // root is needed.
        double gather = 24.0 * 24.0;
        boolean squad = alerted;
        // среди слышавших есть тот, кто сам пойдёт драться
        boolean reliable = alerted;
        List<WarVillager> members = ColonyManager.get().aliveMembers(level, colony);
        // Sleepers within 16 blocks of the victim are woken with the heavy-sleeper roll before
        // hearers are counted.
        wake(level, colony, runtime, members, victim.blockPosition(), 16.0, now);
        for (WarVillager member : members) {
            if (member == victim || member.isSleeping() || member.distanceToSqr(victim) > gather) {
                continue;
            }
            member.setMood(Mood.SKULL, 40);
            // A war-party hearer sets squad, which blocks a runner. A non-panicking tool fighter
            // only sets reliable, so the victim may still become a runner while assign gives that
            // fighter the threat.
            if (member.getJob().isWarParty()) {
                squad = true;
                reliable = true;
            } else if (JobCombat.toolFighter(member.getJob()) && !member.isPanicking()) {
                reliable = true;
            }
        }
        // Marking the threat reported lets assign hand it to hunters. assign walks every reported
        // threat, not only this attacker.
        if (squad || reliable) {
            threat.reported = true;
            assign(level, colony, runtime, members, now);
        }
        // The victim becomes the runner only when no war-party member heard it, no runner exists
        // yet, and the victim is neither war party nor panicking. Erasing ATTACK_TARGET stops it
        // fighting back so it can run.
        if (!squad && runtime.mobRunner < 0 && !alerted && !victim.isPanicking()) {
            runtime.mobRunner = victim.getId();
            victim.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        }
        if (NavTuning.DEBUG) {
            LOGGER.info("elnofen[debug] {}: моб #{} бьёт {} у {} — бойцы слышали: {}, гонец: {}",
                    colony, attacker.getId(), victim.getVillagerName(), victim.blockPosition().toShortString(),
                    squad, runtime.mobRunner);
        }
    }

    /** Учитывает мобов как уже доложенные угрозы. */
    public static void reportMobs(ColonyRuntime runtime, List<Mob> mobs, long now) {
        // Each mob goes through remember, which refreshes position and tick and may evict the
        // oldest record once there are 16.
        for (Mob mob : mobs) {
            remember(runtime, mob, now).reported = true;
        }
    }

    /**
     * Гонец доложил о мобах: с колоколом — набат, без него — голосом и
     * побудкой вокруг. Затем на угрозы назначаются охотники.
     *
     * @param bell колокол, в который бьют, или null
     */
    public static void report(ServerLevel level, ColonyState colony, WarVillager reporter, @Nullable BlockPos bell, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // Clearing the runner first lets a later sighting pick a new messenger.
        runtime.mobRunner = -1;
        // Every stored threat becomes reported here, including mobs this reporter never saw.
        for (Threat threat : runtime.mobThreats.values()) {
            threat.reported = true;
        }
        List<WarVillager> members = ColonyManager.get().aliveMembers(level, colony);
        // With a bell the colony gets a tocsin and a bell_rings stat. Without one the reporter
        // shouts, wakes a wider area, and raises a 400-tick mob alarm if the colony has an altar.
        if (bell != null) {
            Alarm.tocsin(level, colony, reporter, bell, now);
            colony.stat("bell_rings", 1);
        } else {
            reporter.say(Speech.phrase(120, Mood.SKULL, Mood.SWORD));
            ColonyManager.get().taunt(level, colony, "mob", reporter, 200L);
            // The wake radius is 32 blocks plus the colony's alarm bonus, with the heavy-sleeper
            // roll on.
            wake(level, colony, runtime, members, reporter.blockPosition(), 32.0 + Economy.alarmRangeBonus(colony), now);
            // threatPoint is non-null if any threat seen within 400 ticks exists, since all were
            // just marked reported. A threat refreshed at the same tick always qualifies.
            if (colony.altarPos != null && threatPoint(runtime, now) != null) {
                runtime.mobAlarmUntil = now + 400L;
                ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.MOBS);
            }
        }
        // assign runs on both branches. If mobAlarmUntil is already in the future, it uses the
        // larger per-threat cap and the 80-block candidate range.
        assign(level, colony, runtime, members, now);
        if (NavTuning.DEBUG) {
            LOGGER.info("elnofen[debug] {}: {} доложил о мобах ({}), угроз {}, охотников {}",
                    colony, reporter.getVillagerName(), bell != null ? "колокол" : "стражу",
                    runtime.mobThreats.size(), runtime.mobHunt.size());
        }
    }

    /**
     * Раз в 100 тиков (со сдвигом по колонии) — загоны и лава в городе.
     * Затем — чистка учёта, наблюдение за мобами у союзников, спящих и
     * бодрствующих, назначение охотников, криперы и охота на врагов.
     */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime runtime, long now) {
        // The level's game time drives the stagger, while now drives every threat timing below.
        long gameTime = level.getGameTime();
        // floorMod keeps the phase in 0..99 even for negative sums. For example, with colony id 3
        // the offset is 21, so PenKeeper runs when gameTime mod 100 is 86 and the lava scan when
        // it is 26. Each runs once per 100 ticks, 40 ticks apart, and colonies are spread out by
        // id.
        long secCycle = Math.floorMod(gameTime + colony.id * 7L, 100);
        if (secCycle == 7) {
            PenKeeper.tick(level, colony, runtime, gameTime);
        }
        if (secCycle == 47) {
            Hazards.scanLavaTown(level, colony, runtime, gameTime);
        }
        List<WarVillager> members = ColonyManager.get().aliveMembers(level, colony);
        // prune only runs when there is some record to clean.
        if (!runtime.mobThreats.isEmpty() || !runtime.mobHunt.isEmpty() || runtime.mobRunner >= 0) {
            prune(level, runtime, members, now);
        }
        // Ally watch boxes are built before the enemy scan because they widen the scanned area.
        List<AllyWatch> allies = allyWatches(level, colony, runtime, members);
        List<Mob> mobs = enemiesAround(level, colony, members, allies);
        // All three watchers add or refresh threats, so they must run before assign.
        if (!mobs.isEmpty()) {
            watchAllies(runtime, mobs, allies, now);
            watchSleepers(level, colony, runtime, members, mobs, now);
            watchAwake(level, colony, runtime, members, mobs, now);
        }
        // A threat not seen this tick stays until prune drops it, so assign and creeperWatch keep
        // working on it for up to 600 ticks.
        if (!runtime.mobThreats.isEmpty()) {
            assign(level, colony, runtime, members, now);
            creeperWatch(level, colony, runtime, members, now);
        }
        EnemyHunt.tick(level, colony, runtime, members, now);
    }

    /**
     * Заметили крипера: угроза доложена; если он в пределах деревни —
     * поднимается тревога. Разбирается один раз на моба.
     */
    private static void creeperSeen(ServerLevel level, ColonyState colony, ColonyRuntime runtime, Threat threat,
                                    @Nullable WarVillager seer, long now) {
        // The threat is reported even without a seer, as when a mob is found beside a sleeper.
        threat.reported = true;
        if (seer != null) {
            seer.say(Speech.phrase(100, 140, 80, Mood.TNT, Mood.RUN));
        }
        // If the colony has no altar, the method returns before setting alarmed, so a later
        // sighting tries again. Once alarmed is set, this creeper never raises the alarm a second
        // time.
        if (threat.alarmed || colony.altarPos == null || threat.pos == null) {
            return;
        }
        threat.alarmed = true;
        // The town radius gets an 8-block margin, so a creeper just outside the planned town still
        // counts.
        if (threat.pos.closerThan(colony.altarPos, TownPlanner.townRadius(colony) + 8)) {
            // max keeps a longer alarm that is already running from being cut short.
            runtime.mobAlarmUntil = Math.max(runtime.mobAlarmUntil, now + CREEPER_ALARM_TICKS);
            if (!colony.alarmActive(now)) {
                ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.MOBS);
            }
            if (seer != null) {
                ColonyManager.get().taunt(level, colony, "creeper", seer, 200L);
            }
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: крипер #{} у {} — тревога, лучники первыми",
                        colony, threat.mobId, threat.pos.toShortString());
            }
        }
    }

    /**
     * Мирные жители бегут от крипера поблизости, бойцы ближнего боя
     * отходят от шипящего; лучники остаются стрелять.
     */
    private static void creeperWatch(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                                     List<WarVillager> members, long now) {
        for (Threat threat : runtime.mobThreats.values()) {
            // Threats whose entity is gone, dead or not a creeper are skipped, and prune removes
            // the dead ones later.
            if (!(level.getEntity(threat.mobId) instanceof Creeper creeper) || !creeper.isAlive()) {
                continue;
            }
            // A creeper counts as fusing if its swell direction is positive or it has been
            // ignited.
            boolean fusing = creeper.getSwellDir() > 0 || creeper.isIgnited();
            double fleeSq = CREEPER_FLEE * CREEPER_FLEE;
            double backSq = CREEPER_BACKOFF * CREEPER_BACKOFF;
            for (WarVillager warvillager : members) {
                if (warvillager.isSleeping() || warvillager.isPanicking()) {
                    continue;
                }
                double distance = warvillager.distanceToSqr(creeper);
                Job job = warvillager.getJob();
                boolean fighter = job.isWarParty() || JobCombat.toolFighter(job);
                if (!fighter) {
                    // A peaceful villager within 8 blocks (64 squared) is scared only if it has no
                    // IS_PANICKING memory, so a running flight is not restarted every tick.
                    if (distance <= fleeSq && !warvillager.getBrain().hasMemoryValue(MemoryModuleType.IS_PANICKING)) {
                        scare(warvillager, creeper, CREEPER_FLEE_TICKS);
                        warvillager.setMood(Mood.TNT, 40);
                    }
                    continue;
                }
                // A fighter backs off only from a fusing creeper within 6 blocks (36 squared).
                // Archers and bow users are left in place to keep shooting.
                if (!fusing || distance > backSq || job == Job.ARCHER || JobCombat.usesBow(warvillager, colony)) {
                    continue;
                }
                scare(warvillager, creeper, CREEPER_BACKOFF_TICKS);
                warvillager.setMood(Mood.RUN, 30);
                warvillager.say(Speech.phrase(80, Mood.TNT));
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen[debug] {}: {} отходит от шипящего крипера #{} ({} бл.)",
                            colony, warvillager.getVillagerName(), creeper.getId(), (int) Math.sqrt(distance));
                }
            }
        }
    }

    /** Стереть цели и на {@code ticks} тиков заставить избегать крипера в панике. */
    private static void scare(WarVillager villager, Creeper creeper, long ticks) {
        // The attack and walk targets are erased first so the avoid and panic memories are not
        // overridden by an old goal. Both new memories expire after ticks.
        villager.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        villager.getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, creeper, ticks);
        villager.getBrain().setMemoryWithExpiry(MemoryModuleType.IS_PANICKING, true, ticks);
    }

    /**
     * Моб у спящего жителя: ближних будят, а если бойцов рядом нет —
     * мирный спящий становится гонцом. Разбирается один такой случай за вызов.
     */
    private static void watchSleepers(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                                      List<WarVillager> members, List<Mob> mobs, long now) {
        for (WarVillager warvillager : members) {
            if (!warvillager.isSleeping()) {
                continue;
            }
            // Only the first mob found in the sleeper's box is handled, in the order enemiesAround
            // returned them.
            Mob mob = firstInside(mobs, warvillager.getBoundingBox().inflate(SLEEPER_REACH_XZ, SLEEPER_REACH_Y, SLEEPER_REACH_XZ));
            if (mob == null) {
                continue;
            }
            Threat threat = remember(runtime, mob, now);
            threat.reported = true;
            if (mob instanceof Creeper) {
                creeperSeen(level, colony, runtime, threat, null, now);
            }
            // без жребия на тяжёлый сон
            wake(level, colony, runtime, members, mob.blockPosition(), AWAKE_REACH_XZ, now, false);
            // The sleeper becomes runner only if no awake war-party member is within 48 blocks, no
            // runner exists, and it is neither war party nor panicking.
            if (!fighterNear(members, mob, 48.0 * 48.0) && runtime.mobRunner < 0
                    && !warvillager.getJob().isWarParty() && !warvillager.isPanicking()) {
                // рядом нет бойцов — спящий станет гонцом
                runtime.mobRunner = warvillager.getId();
            }
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: моб #{} у спящего {} — подъём",
                        colony, mob.getId(), warvillager.getVillagerName());
            }
            // The method returns after the first sleeper with a mob nearby, so each tick handles
            // at most one such case. Other sleepers are handled on later ticks if they are still
            // asleep.
            return;
        }
    }

    /**
     * Only awake war-party members count, and reachSq must already be squared by the caller.
     */
    private static boolean fighterNear(List<WarVillager> members, Entity anchor, double reachSq) {
        for (WarVillager warvillager : members) {
            if (warvillager.getJob().isWarParty()
                    && !warvillager.isSleeping() && warvillager.distanceToSqr(anchor) <= reachSq) {
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the first mob whose box touches room, or null when none does.
     */
    private static @Nullable Mob firstInside(List<Mob> mobs, AABB room) {
        for (Mob mob : mobs) {
            if (mob.getBoundingBox().intersects(room)) {
                return mob;
            }
        }
        return null;
    }

    /** Живые враги в общей коробке вокруг жителей у дома и союзных игроков. */
    private static List<Mob> enemiesAround(ServerLevel level, ColonyState colony, List<WarVillager> members,
                                           List<AllyWatch> allies) {
        // The scan box is the single axis-aligned box covering every member box and ally box. Mobs
        // in the gaps between distant villagers are returned too, and each watcher then filters
        // them with its own smaller box.
        AABB scan = null;
        BlockPos origin = colony.altarPos;
        double reachSq = HOME_REACH * HOME_REACH;
        for (WarVillager member : members) {
            // Members more than 160 blocks from the altar add no box. Without an altar, every
            // member counts.
            if (origin != null && member.blockPosition().distSqr(origin) > reachSq) {
                continue;
            }
            AABB box = member.getBoundingBox().inflate(AWAKE_REACH_XZ, AWAKE_REACH_Y, AWAKE_REACH_XZ);
            scan = scan == null ? box : scan.minmax(box);
        }
        for (AllyWatch ally : allies) {
            scan = scan == null ? ally.box : scan.minmax(ally.box);
        }
        // Without any box there is no entity query, and the result is an empty immutable list.
        // Only living mobs that implement Enemy are kept.
        return scan == null ? List.of() : level.getEntitiesOfClass(Mob.class, scan,
                mob -> mob instanceof Enemy && mob.isAlive());
    }

    /** Мёртвые и давно не виденные угрозы, охотники без цели и пропавший гонец — вон из учёта. */
    private static void prune(ServerLevel level, ColonyRuntime runtime, List<WarVillager> members, long now) {
        Iterator<Threat> threats = runtime.mobThreats.values().iterator();
        while (threats.hasNext()) {
            Threat threat = threats.next();
            // A record is dropped when its entity is gone, is not a Mob, is dead, or has gone
            // unseen for more than 600 ticks. For example, a threat seen at 1000 is removed at
            // tick 1601.
            if (!(level.getEntity(threat.mobId) instanceof Mob mob) || !mob.isAlive() || now - threat.seenTick > 600L) {
                threats.remove();
                continue;
            }
            // The position and tick are refreshed only while an awake member is within 16 blocks
            // (256 squared). A mob nobody watches therefore ages out.
            if (seenBy(members, mob)) {
                threat.pos = mob.blockPosition();
                threat.seenTick = now;
            }
        }
        // Threats are pruned first, so a hunt whose target was just dropped is released in this
        // same pass. When the hunter entity still exists, its MOBHUNT duty is released too.
        Iterator<Map.Entry<Integer, Integer>> hunters = runtime.mobHunt.entrySet().iterator();
        while (hunters.hasNext()) {
            Map.Entry<Integer, Integer> hunt = hunters.next();
            WarVillager watchman = level.getEntity(hunt.getKey()) instanceof WarVillager member ? member : null;
            if (watchman == null || !watchman.isAlive() || !runtime.mobThreats.containsKey(hunt.getValue())) {
                if (watchman != null) {
                    Duty.release(watchman, Duty.Kind.MOBHUNT);
                }
                hunters.remove();
            }
        }
        // A runner that despawned or died frees the slot so another villager can carry the
        // warning.
        if (runtime.mobRunner >= 0) {
            WarVillager runner = level.getEntity(runtime.mobRunner) instanceof WarVillager member ? member : null;
            if (runner == null || !runner.isAlive()) {
                runtime.mobRunner = -1;
            }
        }
    }

    private static boolean seenBy(List<WarVillager> members, Mob mob) {
        for (WarVillager warvillager : members) {
            if (!warvillager.isSleeping() && warvillager.distanceToSqr(mob) <= 256.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Игроки-союзники возле деревни, у которых поблизости есть бойцы.
     * Радиус умножается на прогресс игрока ({@link Effect#ALLY_RADIUS}).
     */
    private static List<AllyWatch> allyWatches(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                                               List<WarVillager> members) {
        // With no altar or no living members, no players are watched.
        if (colony.altarPos == null || members.isEmpty()) {
            return List.of();
        }
        // The list is allocated only when the first ally qualifies, so the common case returns the
        // shared empty list.
        List<AllyWatch> result = null;
        for (ServerPlayer player : runtime.nearPlayers(level, colony)) {
            if (!player.blockPosition().closerThan(colony.altarPos, ALLY_TOWN_REACH)) {
                continue;
            }
            Relations.Stage stage = Relations.stage(colony, player);
            float help = PlayerProgress.modifier(player, Effect.ALLY_HELP);
            // FRIEND always qualifies, NEUTRAL needs any ALLY_HELP above 0, and WARY needs at
            // least 2. Every other stage is skipped.
            boolean ours = stage == Relations.Stage.FRIEND
                    || (stage == Relations.Stage.NEUTRAL && help > 0)
                    || (stage == Relations.Stage.WARY && help >= 2);
            if (!ours) {
                continue;
            }
            // ALLY_RADIUS scales both the fighter search and the watch box. With radius 1.5, a
            // war-party member must be within 36 blocks, and the box extends 24 blocks around the
            // player.
            double radius = PlayerProgress.modifier(player, Effect.ALLY_RADIUS);
            // A player with no awake war-party member in range is not watched, since nobody could
            // answer.
            if (!fighterNear(members, player, (ALLY_SIGHT * radius) * (ALLY_SIGHT * radius))) {
                continue;
            }
            if (result == null) {
                result = new ArrayList<>(2);
            }
            result.add(new AllyWatch(player, radius,
                    player.getBoundingBox().inflate(ALLY_REACH * radius)));
        }
        return result == null ? List.of() : result;
    }

    /**
     * Мобы, нацеленные на союзного игрока или подошедшие к нему близко,
     * учитываются как доложенные угрозы «за игрока».
     */
    private static void watchAllies(ColonyRuntime runtime, List<Mob> mobs, List<AllyWatch> allies, long now) {
        for (AllyWatch ally : allies) {
            for (Mob mob : mobs) {
                if (!mob.getBoundingBox().intersects(ally.box)) {
                    continue;
                }
                // A mob counts if it targets this player or stands within 8 times radius blocks:
                // 64·r² is (8r)². With r=1 that is 8 blocks.
                if (mob.getTarget() != ally.player && mob.distanceToSqr(ally.player) >= 64.0 * ally.radius * ally.radius) {
                    continue;
                }
                Threat threat = remember(runtime, mob, now);
                threat.reported = true;
                // forPlayer makes assign use the help taunt for this threat's hunters.
                threat.forPlayer = true;
            }
        }
    }

    /**
     * Раненый отступил от моба: если колокол близко и звонили давно —
     * бежит к нему гонцом, иначе докладывает сразу.
     */
    public static void onRetreat(ServerLevel level, ColonyState colony, WarVillager body, Mob mob, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // Nothing happens while a mob alarm or tocsin is running, or while the colony is asleep or
        // destroyed.
        if (runtime.mobAlarmUntil > now || runtime.tocsinRings > 0 || colony.asleep || colony.destroyed) {
            return;
        }
        // The mob is recorded but not yet reported. report() marks it later, or a hunter gets it
        // after the runner reaches the bell.
        remember(runtime, mob, now);
        body.setMood(Mood.BELL, 60);
        BlockPos bell = Alarm.nearestBell(level, colony, body);
        // The wounded villager runs only if a bell is within 40 blocks, no runner exists, and the
        // last tocsin was more than 600 ticks ago.
        if (bell != null && runtime.mobRunner < 0 && now - runtime.tocsinTick > 600L && bell.closerThan(body.blockPosition(), 40.0)) {
            runtime.mobRunner = body.getId();
            body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            ColonyManager.get().taunt(level, colony, "bell_run", body, 200L);
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: раненый {} бежит к колоколу от моба #{}",
                        colony, body.getVillagerName(), mob.getId());
            }
            return;
        }
        // Otherwise it reports on the spot through the no-bell branch: voice, wide wake-up and
        // alarm.
        report(level, colony, body, null, now);
    }

    private static Threat remember(ColonyRuntime runtime, Mob mob, long now) {
        Threat threat = runtime.mobThreats.get(mob.getId());
        if (threat == null) {
            // The map holds at most 16 records. Each pass removes the one with the lowest
            // seenTick, and ties keep the first found. An evicted mob's hunters are released by
            // the next prune.
            while (runtime.mobThreats.size() >= MAX_THREATS) {
                Threat oldest = null;
                for (Threat candidate : runtime.mobThreats.values()) {
                    if (oldest == null || candidate.seenTick < oldest.seenTick) {
                        oldest = candidate;
                    }
                }
                runtime.mobThreats.remove(oldest.mobId);
            }
            threat = new Threat(mob.getId(), mob.blockPosition(), now);
            runtime.mobThreats.put(mob.getId(), threat);
        }
        // New and existing records both take the mob's current position and tick.
        threat.pos = mob.blockPosition();
        threat.seenTick = now;
        return threat;
    }

    /** Свободные бойцы назначаются на доложенные угрозы, не больше потолка на моба. */
    private static void assign(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                               List<WarVillager> members, long now) {
        // в тревогу бодрствующие бойцы делятся между угрозами поровну, но не меньше обычного потолка
        int cap = HUNTERS_PER_THREAT;
        // The larger cap only applies while the mob alarm lasts.
        if (runtime.mobAlarmUntil > now && !runtime.mobThreats.isEmpty()) {
            int fighters = 0;
            for (WarVillager warvillager : members) {
                if (warvillager.getJob().isWarParty() && !warvillager.isSleeping()) {
                    fighters++;
                }
            }
            // The cap uses integer division over all records, reported or not. With 9 awake
            // war-party members and 2 threats the cap is 4; with 3 members and 4 threats it falls
            // back to 2.
            cap = Math.max(HUNTERS_PER_THREAT, fighters / runtime.mobThreats.size());
        }
        for (Threat threat : runtime.mobThreats.values()) {
            if (!threat.reported) {
                continue;
            }
            int hunters = 0;
            // Current hunters are counted by scanning every hunted id in mobHunt.
            for (int huntedId : runtime.mobHunt.values()) {
                if (huntedId == threat.mobId) {
                    hunters++;
                }
            }
            if (hunters >= cap) {
                continue;
            }
            // A mob that is no longer loaded is skipped, and prune later drops its record.
            if (!(level.getEntity(threat.mobId) instanceof LivingEntity target)) {
                continue;
            }
            boolean explosive = target instanceof Creeper;
            ArrayList<WarVillager> candidates = new ArrayList<>();
            for (WarVillager member : members) {
                // A war-party member is excluded if it is asleep, drowsy, retreating, panicking or
                // disarmed, holds any duty, is already hunting, or has this target on cooldown.
                if (!member.getJob().isWarParty()
                        || member.isSleeping() || member.isDrowsy(now) || member.isRetreating() || member.isPanicking()
                        || member.isDisarmed() || Duty.any(member) || runtime.mobHunt.containsKey(member.getId())
                        || member.isTargetOnCooldown(target, now)) {
                    continue;
                }
                // The candidate range is 80 blocks during the mob alarm and 48 otherwise.
                if (member.blockPosition().closerThan(threat.pos, runtime.mobAlarmUntil > now ? 80.0 : 48.0)) {
                    candidates.add(member);
                }
            }
            // Tool fighters are called only when no war-party member qualified and the threat is
            // within 64 blocks of the altar. Unlike soldiers, they are not checked for drowsiness.
            if (candidates.isEmpty() && colony.altarPos != null && threat.pos.closerThan(colony.altarPos, 64.0)) {
                // бойцов нет, а угроза у алтаря — зовём мастеровых, умеющих драться
                for (WarVillager member : members) {
                    if (!JobCombat.toolFighter(member.getJob())
                            || member.isSleeping() || member.isRetreating() || member.isPanicking() || member.isDisarmed()
                            || Duty.any(member) || runtime.mobHunt.containsKey(member.getId()) || member.isTargetOnCooldown(target, now)) {
                        continue;
                    }
                    // на крипера из мастеровых идёт только охотник
                    if (explosive && member.getJob() != Job.HUNTER) {
                        continue;
                    }
                    // мастеровых зовём только с меньшего расстояния, чем бойцов
                    if (member.blockPosition().closerThan(threat.pos, 32.0)) {
                        candidates.add(member);
                    }
                }
            }
            // стражу, что держит пост в тревогу, не снимаем
            candidates.removeIf(v -> GuardPosts.holdsDuringAlarm(colony, v, now));
            // Members on a post rank 1 and sort after free members, who rank 0.
            java.util.Comparator<WarVillager> rank = Comparator.comparingInt(
                    v -> GuardPosts.onPost(colony, v) ? 1 : 0);
            if (explosive) {
                // на крипера первыми стрелки, затем те, кто не на посту, затем ближние
                candidates.sort(Comparator
                        .comparingInt((WarVillager v) -> v.getJob() == Job.ARCHER || JobCombat.usesBow(v, colony) ? 0 : 1)
                        .thenComparing(rank)
                        .thenComparingDouble(v -> v.blockPosition().distSqr(threat.pos)));
            } else {
                // Against other mobs, free members come first and nearer ones before farther ones.
                candidates.sort(rank
                        .thenComparingDouble(v -> v.blockPosition().distSqr(threat.pos)));
            }
            for (WarVillager member : candidates) {
                // continue keeps walking the list after the cap is reached. A failed Duty.claim
                // skips that member, and the next one is tried.
                if (hunters >= cap || !Duty.claim(member, Duty.Kind.MOBHUNT)) {
                    continue;
                }
                // This entry is what target() later reads, and what prune and release remove.
                runtime.mobHunt.put(member.getId(), threat.mobId);
                hunters++;
                // мастеровым цель ставим напрямую
                if (!member.getJob().isWarParty()) {
                    // Only tool fighters get ATTACK_TARGET here, lasting 400 ticks. War-party
                    // hunters find their prey through target().
                    member.getBrain().setMemoryWithExpiry(MemoryModuleType.ATTACK_TARGET, target, 400L);
                }
                member.say(Speech.phrase(100, 120, 60, Mood.SWORD, Mood.SKULL));
                ColonyManager.get().taunt(level, colony, threat.forPlayer ? "help" : "mob", member, 400L);
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen[debug] {}: охота: {} → моб #{} у {}",
                            colony, member.getVillagerName(), threat.mobId, threat.pos.toShortString());
                }
            }
        }
    }

    /**
     * Цель охоты жителя — и сброс, если та пропала или стала недоступна:
     * охотник снова свободен.
     */
    public static Optional<LivingEntity> target(ServerLevel level, ColonyState colony, WarVillager villager, long now) {
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        Integer huntedId = runtime.mobHunt.get(villager.getId());
        Mob mob = huntedId != null && level.getEntity(huntedId) instanceof Mob m ? m : null;
        // The hunt is dropped if the mob is gone, dead or on cooldown for this villager, or fails
        // the vanilla attackability check that ignores line of sight. The hunter then becomes free
        // for the next assign.
        if (mob == null || !mob.isAlive() || villager.isTargetOnCooldown(mob, now)
                || !Sensor.isEntityAttackableIgnoringLineOfSight(level, villager, mob)) {
            release(runtime, villager);
            return Optional.empty();
        }
        return Optional.of(mob);
    }

    public static void release(ColonyRuntime runtime, WarVillager villager) {
        // Both the mapping and the MOBHUNT duty are cleared, so assign may pick this villager
        // again.
        runtime.mobHunt.remove(villager.getId());
        Duty.release(villager, Duty.Kind.MOBHUNT);
    }

    /**
     * Шанс, что мирный житель не проснётся от побудки; зависит от черты.
     * Бойцы и глава просыпаются всегда.
     */
    private static float heavySleeper(WarVillager villager) {
        Job job = villager.getJob();
        // A zero chance means the roll in wake can never keep war-party members or the leader
        // asleep.
        if (job.isWarParty() || villager.isLeader()) {
            return 0;
        }
        return switch (villager.getTrait()) {
            case LAZY -> 0.4f;
            case GLUTTON -> 0.25f;
            case BRAVE, NIMBLE -> 0.04f;
            default -> 0.12f;
        };
    }

    /** Место самой свежей доложенной угрозы за последние 400 тиков, или null. */
    public static @Nullable BlockPos threatPoint(ColonyRuntime runtime, long now) {
        // This picks the reported record with the largest seenTick within 400 ticks, and ties keep
        // the first found. Records without a position are ignored.
        Threat latest = null;
        for (Threat threat : runtime.mobThreats.values()) {
            if (threat.reported && threat.pos != null && now - threat.seenTick <= 400L
                    && (latest == null || threat.seenTick > latest.seenTick)) {
                latest = threat;
            }
        }
        return latest == null ? null : latest.pos;
    }

    /**
     * Бодрствующие жители высматривают мобов рядом или в поле зрения.
     * Бойцы докладывают сразу; мирный житель кричит и, если бойцов рядом
     * нет, бежит гонцом к колоколу.
     */
    private static void watchAwake(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                                   List<WarVillager> members, List<Mob> mobs, long now) {
        for (WarVillager warvillager : members) {
            // Sleeping, panicking and drowsy villagers do not keep watch.
            if (warvillager.isSleeping() || warvillager.isPanicking() || warvillager.isDrowsy(now)) {
                continue;
            }
            boolean soldier = warvillager.getJob().isWarParty();
            AABB sight = warvillager.getBoundingBox().inflate(AWAKE_REACH_XZ, AWAKE_REACH_Y, AWAKE_REACH_XZ);
            int seen = 0;
            Mob first = null;
            for (Mob mob : mobs) {
                if (!mob.getBoundingBox().intersects(sight)) {
                    continue;
                }
                // A mob within 4 blocks (16 squared) is always noticed. A farther one must be in
                // line of sight and pass inFieldOfView with 80.
                if (mob.distanceToSqr(warvillager) > 16.0
                        && !(warvillager.hasLineOfSight(mob) && warvillager.inFieldOfView(mob, 80.0))) {
                    continue;
                }
                Threat threat = remember(runtime, mob, now);
                // A soldier's sighting is reported at once. A peaceful villager's sighting stays
                // unreported until a guard is near, a runner reports, or another path marks it.
                if (soldier) {
                    threat.reported = true;
                }
                if (mob instanceof Creeper) {
                    creeperSeen(level, colony, runtime, threat, warvillager, now);
                }
                seen++;
                if (first == null) {
                    first = mob;
                }
            }
            // Soldiers and villagers who saw nothing are done. The rest shout, with a second skull
            // when several mobs were seen and an eye for one.
            if (first == null || soldier) {
                continue;
            }
            warvillager.say(Speech.phrase(100, 120, 60, Mood.SKULL, seen > 1 ? Mood.SKULL : Mood.EYE));
            boolean guarded = fighterNear(members, first, 24.0 * 24.0);
            // The villager becomes runner only if no war-party member is within 24 blocks of the
            // first mob, no runner exists, no tocsin is ringing, and the last tocsin was more than
            // 300 ticks ago.
            if (!guarded && runtime.mobRunner < 0 && runtime.tocsinRings == 0 && now - runtime.tocsinTick > 300L) {
                runtime.mobRunner = warvillager.getId();
                warvillager.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                ColonyManager.get().taunt(level, colony, "mobs_seen", warvillager, 200L);
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen[debug] {}: {} увидел мобов ({}) — бежит к колоколу",
                            colony, warvillager.getVillagerName(), seen);
                }
                continue;
            }
            // Being guarded marks every stored threat as reported, not only those this villager
            // saw. When unguarded but blocked by an existing runner or a recent tocsin, threats
            // stay unreported.
            if (guarded) {
                // бойцы рядом — они услышат крик
                for (Threat threat : runtime.mobThreats.values()) {
                    threat.reported = true;
                }
            }
        }
    }

    /**
     * A record is keyed in mobThreats by mobId. remember and prune refresh pos and seenTick, and
     * reported decides whether assign looks at it at all.
     */
    public static final class Threat {
        public final int mobId;
        public BlockPos pos;
        public long seenTick;
        public boolean reported;
        /** Моб лез на союзного игрока — охотники зовут на помощь ему. */
        public boolean forPlayer;
        /** Крипер уже разобран на тревогу. */
        public boolean alarmed;

        /**
         * Within this class, records are built only by remember, which always passes the mob's
         * current position and tick.
         */
        Threat(int id, BlockPos pos, long seenTick) {
            this.mobId = id;
            this.pos = pos;
            this.seenTick = seenTick;
        }
    }

    /** Союзный игрок, множитель радиуса и коробка наблюдения вокруг него. */
    private record AllyWatch(ServerPlayer player, double radius, AABB box) {
    }
}
