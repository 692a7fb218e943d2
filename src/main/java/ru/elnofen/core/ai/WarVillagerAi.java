/*
 * Sets up the brain for WarVillager: the sensors that fill its memories, four activities (core,
 * panic, fight, idle), and a target search. updateActivity selects PANIC, FIGHT or IDLE and keeps
 * the aggressive flag in step with ATTACK_TARGET. In idle, StartAttacking calls findTarget, which
 * runs its checks in order and returns the first hit: revenge on an attacker, enemy villagers,
 * ally foes, hostile monsters, players ranged by relation stage, then game for hunters. Once FIGHT
 * is active, WarnGate erases player targets that Warnings does not allow. Gated adds start
 * predicates to tasks and marks the villager busy while they run; idleGate adds the brain tick
 * slot and the scene check.
 */
package ru.elnofen.core.ai;

import com.google.common.collect.ImmutableList;
import com.mojang.datafixers.util.Pair;

import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.valueproviders.UniformInt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.ActivityData;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.DoNothing;
import net.minecraft.world.entity.ai.behavior.GoToWantedItem;
import net.minecraft.world.entity.ai.behavior.InteractWithDoor;
import net.minecraft.world.entity.ai.behavior.LookAtTargetSink;
import net.minecraft.world.entity.ai.behavior.MeleeAttack;
import net.minecraft.world.entity.ai.behavior.MoveToTargetSink;
import net.minecraft.world.entity.ai.behavior.RandomStroll;
import net.minecraft.world.entity.ai.behavior.RunOne;
import net.minecraft.world.entity.ai.behavior.SetEntityLookTargetSometimes;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetAwayFrom;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetFromAttackTargetIfTargetOutOfReach;
import net.minecraft.world.entity.ai.behavior.SetWalkTargetFromLookTarget;
import net.minecraft.world.entity.ai.behavior.StartAttacking;
import net.minecraft.world.entity.ai.behavior.StopAttackingIfTargetInvalid;
import net.minecraft.world.entity.ai.behavior.Swim;
import net.minecraft.world.entity.ai.behavior.declarative.BehaviorBuilder;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Creeper;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.schedule.Activity;

import ru.elnofen.core.ai.behavior.AdviseBehavior;
import ru.elnofen.core.ai.behavior.AlarmRallyBehavior;
import ru.elnofen.core.ai.behavior.AnticsBehavior;
import ru.elnofen.core.ai.behavior.ArcheryDrillBehavior;
import ru.elnofen.core.ai.behavior.ArchivistBehavior;
import ru.elnofen.core.ai.behavior.ArsonBehavior;
import ru.elnofen.core.ai.behavior.BoatRideBehavior;
import ru.elnofen.core.ai.behavior.BookErrandBehavior;
import ru.elnofen.core.ai.behavior.BowAttackBehavior;
import ru.elnofen.core.ai.behavior.BrewerBehavior;
import ru.elnofen.core.ai.behavior.BuildStructureBehavior;
import ru.elnofen.core.ai.behavior.BurialBehavior;
import ru.elnofen.core.ai.behavior.CallBehavior;
import ru.elnofen.core.ai.behavior.CampfireBehavior;
import ru.elnofen.core.ai.behavior.CaravanBehavior;
import ru.elnofen.core.ai.behavior.CeremonyBehavior;
import ru.elnofen.core.ai.behavior.ChopTreeBehavior;
import ru.elnofen.core.ai.behavior.CorneredBehavior;
import ru.elnofen.core.ai.behavior.DemolishBehavior;
import ru.elnofen.core.ai.behavior.DepositBehavior;
import ru.elnofen.core.ai.behavior.DescendBehavior;
import ru.elnofen.core.ai.behavior.DiveBehavior;
import ru.elnofen.core.ai.behavior.DrillBehavior;
import ru.elnofen.core.ai.behavior.EscortBehavior;
import ru.elnofen.core.ai.behavior.FarmBehavior;
import ru.elnofen.core.ai.behavior.FeudRaidBehavior;
import ru.elnofen.core.ai.behavior.FirefightBehavior;
import ru.elnofen.core.ai.behavior.FishBehavior;
import ru.elnofen.core.ai.behavior.FleeBehavior;
import ru.elnofen.core.ai.behavior.FollowRulerBehavior;
import ru.elnofen.core.ai.behavior.GolemMasterBehavior;
import ru.elnofen.core.ai.behavior.GreetBehavior;
import ru.elnofen.core.ai.behavior.GuardBehavior;
import ru.elnofen.core.ai.behavior.HealBehavior;
import ru.elnofen.core.ai.behavior.HerdBehavior;
import ru.elnofen.core.ai.behavior.HuntBehavior;
import ru.elnofen.core.ai.behavior.InteractWithFenceGate;
import ru.elnofen.core.ai.behavior.LavaGuardBehavior;
import ru.elnofen.core.ai.behavior.LookoutBehavior;
import ru.elnofen.core.ai.behavior.MakeWayBehavior;
import ru.elnofen.core.ai.behavior.MealBehavior;
import ru.elnofen.core.ai.behavior.MessengerBehavior;
import ru.elnofen.core.ai.behavior.MineBehavior;
import ru.elnofen.core.ai.behavior.MineShaftBehavior;
import ru.elnofen.core.ai.behavior.MobReportBehavior;
import ru.elnofen.core.ai.behavior.NightTalkBehavior;
import ru.elnofen.core.ai.behavior.OrderBehavior;
import ru.elnofen.core.ai.behavior.OreHuntBehavior;
import ru.elnofen.core.ai.behavior.PatrolBehavior;
import ru.elnofen.core.ai.behavior.PetitionBehavior;
import ru.elnofen.core.ai.behavior.PounceBehavior;
import ru.elnofen.core.ai.behavior.PrankBehavior;
import ru.elnofen.core.ai.behavior.PursuitBehavior;
import ru.elnofen.core.ai.behavior.QuestGiverBehavior;
import ru.elnofen.core.ai.behavior.RepairFieldsBehavior;
import ru.elnofen.core.ai.behavior.RetreatBehavior;
import ru.elnofen.core.ai.behavior.ReturnHomeBehavior;
import ru.elnofen.core.ai.behavior.SapperBehavior;
import ru.elnofen.core.ai.behavior.ScoutBehavior;
import ru.elnofen.core.ai.behavior.SearchBehavior;
import ru.elnofen.core.ai.behavior.SeekAidBehavior;
import ru.elnofen.core.ai.behavior.SleepBehavior;
import ru.elnofen.core.ai.behavior.SmithBehavior;
import ru.elnofen.core.ai.behavior.SmithErrandBehavior;
import ru.elnofen.core.ai.behavior.SparringBehavior;
import ru.elnofen.core.ai.behavior.SquadPatrolBehavior;
import ru.elnofen.core.ai.behavior.StudyBehavior;
import ru.elnofen.core.ai.behavior.TavernBehavior;
import ru.elnofen.core.ai.behavior.TradeBehavior;
import ru.elnofen.core.ai.behavior.TreeFarmBehavior;
import ru.elnofen.core.ai.behavior.TunnelBehavior;
import ru.elnofen.core.ai.behavior.WakeNeighbourBehavior;
import ru.elnofen.core.ai.behavior.WarMarchBehavior;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.colony.Warnings;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.cult.CultFollowerBehavior;
import ru.elnofen.core.cult.CultPurgeBehavior;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Allies;
import ru.elnofen.core.realm.Realm;

/** Brain таксономия: core / panic / fight / idle. */
public final class WarVillagerAi {

    /**
     * These sensors fill the memories read below: NEAREST_PLAYERS for siegePlayer and the visible
     * attackable player, HURT_BY for HURT_BY_ENTITY (used by findTarget and panic), and
     * NEAREST_ITEMS for GoToWantedItem.
     */
    public static final List<SensorType<? extends Sensor<? super WarVillager>>> SENSOR_TYPES = List.of(
            SensorType.NEAREST_LIVING_ENTITIES,
            SensorType.NEAREST_PLAYERS,
            SensorType.HURT_BY,
            SensorType.NEAREST_ITEMS);

    private static final int IDLE_GATE = 4;

    private WarVillagerAi() {}

    /**
     * updateActivity only chooses among PANIC, FIGHT and IDLE and never selects CORE, whose tasks
     * sit at priority 0 in this list.
     */
    public static List<ActivityData<WarVillager>> activities() {
        return List.of(core(), panic(), fight(), idle());
    }

    /**
     * Core tasks cover movement, looking, doors, gates, item pickup, pursuit and diving, so they
     * keep working whichever activity updateActivity picks.
     */
    private static ActivityData<WarVillager> core() {
        return ActivityData.create(Activity.CORE, 0, ImmutableList.of(
                new Swim<>(0.8f) {
                    @Override
                    protected void tick(ServerLevel level, Mob body, long time) {
                        // Vanilla Swim makes the mob jump while in water. Skipping its tick for
                        // divers stops that jump from pulling them back up against DiveBehavior.
                        if (body instanceof WarVillager wv && (wv.isDiving() || wv.isDiver())) return;
                        super.tick(level, body, time);
                    }
                },
                new LookAtTargetSink(45, 90),
                new MoveToTargetSink(),
                InteractWithDoor.create(),
                new InteractWithFenceGate(),
                GoToWantedItem.create(0.55f, false, 6),
                new PursuitBehavior(),
                new DiveBehavior()));
    }

    /**
     * PANIC is valid only while IS_PANICKING holds a value. Because updateActivity lists it first,
     * it overrides both fight and idle. Each walk-away task tries to put about 10 blocks between
     * the villager and the remembered entity, at speed 0.75.
     */
    private static ActivityData<WarVillager> panic() {
        return ActivityData.create(Activity.PANIC, 0, ImmutableList.of(
                SetWalkTargetAwayFrom.entity(MemoryModuleType.AVOID_TARGET, 0.75f, 10, true),
                SetWalkTargetAwayFrom.entity(MemoryModuleType.HURT_BY_ENTITY, 0.75f, 10, false),
                new FleeBehavior()),
                MemoryModuleType.IS_PANICKING);
    }

    /**
     * FIGHT needs ATTACK_TARGET, so it ends as soon as the target memory is erased. Tasks of equal
     * priority are tried in list order, so WarnGate runs first and can erase a disallowed player
     * target in the same tick, before the melee or bow tasks can start.
     */
    private static ActivityData<WarVillager> fight() {
        // The two Gated wrappers pause vanilla behaviour while Pursuit controls things. While
        // Pursuit holds the target, invalid targets are not dropped. While it holds the position,
        // the villager does not walk toward the target. MeleeAttack swings only when
        // JobCombat.canSwing allows, with an 18-tick cooldown.
        return ActivityData.create(Activity.FIGHT, 10, ImmutableList.of(
                new WarnGate(),
                new Gated<>(b -> !Pursuit.holdsTarget(b),
                        StopAttackingIfTargetInvalid.<WarVillager>create((level, body, victim) -> {
                            // Живую, но потерянную цель помечаем недостижимой.
                            if (victim.isAlive()) ((WarVillager) body).markTargetUnreachable(victim, level.getGameTime());
                        })),
                new Gated<>(b -> !Pursuit.holdsPosition(b),
                        SetWalkTargetFromAttackTargetIfTargetOutOfReach.create(0.65f)),
                MeleeAttack.create(JobCombat::canSwing, 18),
                new BowAttackBehavior(22, 14f),
                new PounceBehavior(),
                new SapperBehavior(),
                new CorneredBehavior(),
                new TunnelBehavior()),
                MemoryModuleType.ATTACK_TARGET);
    }

    /**
     * Idle tasks are tried in this order every tick. StartAttacking comes first so that a target
     * found by findTarget fills ATTACK_TARGET, and the next updateActivity then moves to FIGHT.
     * Sapper and Tunnel here are new instances, separate from the ones in fight, so each keeps its
     * own status. Tasks wrapped by idleGate start only in the villager's brain slot. The closing
     * RunOne draws by weight 2:2:1. On duty, both walk entries fail their triggerIf, so DoNothing
     * takes over for 20–50 ticks.
     */
    private static ActivityData<WarVillager> idle() {
        // Sleep is blocked only by a scene, not by the tick slot, so it can start on any tick.
        return ActivityData.create(Activity.IDLE, 10, ImmutableList.of(
                StartAttacking.create(WarVillagerAi::findTarget),
                new RetreatBehavior(),
                new BoatRideBehavior(),
                new MessengerBehavior(),
                new AlarmRallyBehavior(),
                new SearchBehavior(),
                new WarMarchBehavior(),
                new FeudRaidBehavior(),
                new CaravanBehavior(),
                new MobReportBehavior(),
                new WakeNeighbourBehavior(),
                new EscortBehavior(),
                new SeekAidBehavior(),
                new CallBehavior(),
                new OrderBehavior(),
                new SapperBehavior(),
                new ArsonBehavior(),
                new DemolishBehavior(),
                new TunnelBehavior(),
                new DescendBehavior(),
                new FirefightBehavior(),
                new LavaGuardBehavior(),
                new DepositBehavior(),
                new CultFollowerBehavior(),
                new CultPurgeBehavior(),
                new Gated<>(b -> !inScene(b), new SleepBehavior()),
                idleGate(new BuildStructureBehavior()),
                idleGate(new ChopTreeBehavior()),
                idleGate(new MineBehavior()),
                idleGate(new FarmBehavior()),
                idleGate(new FishBehavior()),
                idleGate(new MineShaftBehavior()),
                idleGate(new OreHuntBehavior()),
                idleGate(new TreeFarmBehavior()),
                idleGate(new HerdBehavior()),
                idleGate(new HuntBehavior()),
                idleGate(new RepairFieldsBehavior()),
                idleGate(new BookErrandBehavior()),
                idleGate(new FollowRulerBehavior()),
                idleGate(new PetitionBehavior()),
                idleGate(new AdviseBehavior()),
                idleGate(new ArchivistBehavior()),
                idleGate(new StudyBehavior()),
                idleGate(new TradeBehavior()),
                idleGate(new QuestGiverBehavior()),
                idleGate(new HealBehavior()),
                idleGate(new SmithErrandBehavior()),
                idleGate(new SmithBehavior()),
                idleGate(new GolemMasterBehavior()),
                idleGate(new BrewerBehavior()),
                idleGate(new ArcheryDrillBehavior()),
                idleGate(new LookoutBehavior()),
                idleGate(new ScoutBehavior()),
                idleGate(new DrillBehavior()),
                idleGate(new SquadPatrolBehavior()),
                idleGate(new PatrolBehavior()),
                idleGate(new GuardBehavior()),
                idleGate(new GreetBehavior()),
                idleGate(new AnticsBehavior()),
                idleGate(new CeremonyBehavior()),
                idleGate(new BurialBehavior()),
                idleGate(new PrankBehavior()),
                idleGate(new SparringBehavior()),
                idleGate(new TavernBehavior()),
                idleGate(new CampfireBehavior()),
                idleGate(new NightTalkBehavior()),
                idleGate(new MealBehavior()),
                new MakeWayBehavior(),
                new ReturnHomeBehavior(),
                SetEntityLookTargetSometimes.create(8f, UniformInt.of(30, 60)),
                new RunOne<>(ImmutableList.of(
                        Pair.of(BehaviorBuilder.triggerIf(WarVillagerAi::offDuty, RandomStroll.stroll(0.45f)), 2),
                        Pair.of(BehaviorBuilder.triggerIf(WarVillagerAi::offDuty, SetWalkTargetFromLookTarget.create(0.45f, 3)), 2),
                        Pair.of(new DoNothing(20, 50), 1)))));
    }

    /**
     * This is the triggerIf condition for the two idle walk options. A villager on duty never
     * strolls or follows its look target.
     */
    private static boolean offDuty(WarVillager body) {
        return !body.isOnDuty();
    }

    /** Idle-задача по слоту: стартует при полном брейне или в свой idle-тик, и не во время сцены. */
    private static BehaviorControl<? super WarVillager> idleGate(BehaviorControl<? super WarVillager> inner) {
        // The predicate is tested only in tryStart. A task that has started keeps ticking through
        // Gated.tickOrStop after its slot has passed or a scene has begun, until the task stops
        // itself.
        return new Gated<>(b -> (b.brainFull() || TickSlots.brainIdle(b)) && !inScene(b), inner);
    }

    /** Колонист в общей сцене, пока не истёк его anticsUntil. */
    private static boolean inScene(WarVillager body) {
        // A villager without a colony has no anticsUntil entry, so it is never in a scene.
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) return false;
        // anticsUntil maps an entity id to a game-time deadline. For example, with until = 1200,
        // the scene holds at tick 1199 and ends at 1200. A missing entry means no scene.
        Long until = ColonyManager.get().runtime(colony).anticsUntil.get(body.getId());
        return until != null && until > body.level().getGameTime();
    }

    /**
     * setActiveActivityToFirstValid picks the first activity whose required memories are present.
     * PANIC wins whenever IS_PANICKING is set. Otherwise FIGHT is chosen if ATTACK_TARGET exists,
     * and IDLE is the fallback.
     */
    public static void updateActivity(WarVillager body) {
        body.getBrain().setActiveActivityToFirstValid(ImmutableList.of(
                Activity.PANIC, Activity.FIGHT, Activity.IDLE));
        // Aggression is reset from the target memory on every call, so it clears on the next
        // update after WarnGate or the brain drops the target.
        body.setAggressive(body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET));
    }

    /** Радиус агро на игрока: по тревоге, разорению или в военном походе — 16 или 32,
     *  иначе по роли с учётом напряжённости. */
    private static double playerRange(WarVillager body, ColonyState colony, long now) {
        // In the condition below, && binds tighter than ||. An active war therefore widens range
        // only for villagers in the war party, while an alarm or a destroyed colony widens it for
        // everyone. The job switch applies only outside those cases, so scouts and lookouts also
        // get 16 or 32 during an alarm.
        Job job = body.getJob();
        double r = (colony != null && (colony.alarmActive(now) || colony.destroyed
                || colony.warActive() && body.inWarParty(colony)))
                ? (JobCombat.toolFighter(job) && !job.isWarParty() && !colony.warActive() && !colony.destroyed
                        ? 16.0 : 32.0)
                : Tension.aggroMultiplier(Tension.of(colony)) * switch (job) {
                    // Example: a guard with a tension multiplier of 1.5 gets 24 × 1.5 = 36, plus
                    // the sight bonus.
                    case GUARD, KNIGHT, CAPTAIN, HUNTER, SAPPER -> 24.0;
                    case ARCHER -> 20.0;
                    // Разведчик — глаза, не когти: ближнего боя сам не ищет.
                    case SCOUT, LOOKOUT -> 0.0;
                    default -> 12.0;
                };
        // A zero range stays zero, so sight cannot give scouts and lookouts a peacetime player
        // range. pr > 0 in findTarget then rules them out.
        return r > 0 ? r + LifePerk.sight(body) : r; // Зоркий замечает раньше
    }

    /** Подозреваемый по тревоге недавно бил алтарь и стоит рядом с ним. */
    public static boolean sacrilege(ColonyState colony, Player player, long now) {
        // A colony without an altar cannot produce sacrilege, and neither can a missing player.
        if (colony == null || colony.altarPos == null || player == null) return false;
        long hit = ColonyManager.get().runtime(colony).altarHitTick;
        // A zero hit tick means no recorded hit. For example, a hit at tick 1000 counts through
        // tick 1300 and no longer at 1301. closerThan is strict, so the player must be under 24
        // blocks from the altar.
        return hit > 0 && now - hit <= 300 && colony.alarmSuspectIs(player.getUUID(), now)
                && player.blockPosition().closerThan(colony.altarPos, 24);
    }

    /** Святотатец среди ближайших игроков — при тревоге, даже вне прямой видимости. */
    private static Optional<Player> siegePlayer(ServerLevel level, WarVillager body, ColonyState colony, long now) {
        // This applies only during an alarm and only for colonies with an altar. Otherwise the
        // normal visible-player memory is the only source.
        if (colony == null || colony.altarPos == null || !colony.alarmActive(now)) return Optional.empty();
        // NEAREST_PLAYERS is not filtered by line of sight, and the attack check below also
        // ignores it. A player behind walls can therefore still be chosen. The first match in the
        // sensor's distance-sorted list wins.
        for (Player p : body.getBrain().getMemory(MemoryModuleType.NEAREST_PLAYERS).orElse(List.of())) {
            if (sacrilege(colony, p, now) && Sensor.isEntityAttackableIgnoringLineOfSight(level, body, p))
                return Optional.of(p);
        }
        return Optional.empty();
    }

    /**
     * This returns true if any living member holds a war-party job. A colony with no living
     * members gives false.
     */
    private static boolean warPartyAlive(ServerLevel level, ColonyState colony) {
        for (WarVillager w : ColonyManager.get().aliveMembers(level, colony))
            if (w.getJob().isWarParty()) return true;
        return false;
    }

    /**
     * Checks run in a fixed order and the first hit returns. Retaliation is checked every tick,
     * while the wider search runs one tick in five. If no enemy villager, foe, monster or allowed
     * player is found, a hunter with nothing to deposit, outside war time, targets the nearest
     * visible game animal within 24 blocks.
     */
    private static Optional<? extends LivingEntity> findTarget(ServerLevel level, WarVillager body) {
        if (body.isRetreating() || body.isPanicking() || body.isDisarmed()) return Optional.empty();
        long tick = level.getGameTime();
        ColonyState colony = ColonyManager.colonyOf(body);
        Job job = body.getJob();
        // runtimeNow is null without a colony. Every later use of it is guarded, so runner checks
        // and MobAlert threat extension are skipped for colony-less villagers.
        ColonyRuntime runtimeNow = colony == null ? null : ColonyManager.get().runtime(colony);
        // Не-военный на тушении или гонец врага не ищет.
        if (!job.isWarParty() && (Duty.is(body, Duty.Kind.FIREFIGHT)
                || runtimeNow != null && MobAlert.isRunner(runtimeNow, body))) {
            return Optional.empty();
        }
        // Военный на охоте за мобами берёт цель тревоги.
        if (colony != null && job.isWarParty() && Duty.is(body, Duty.Kind.MOBHUNT)) {
            // If MobAlert gives no target, the search continues, and a mob hunter can still pick
            // up the usual targets.
            Optional<LivingEntity> mobTarget = MobAlert.target(level, colony, body, tick);
            if (mobTarget.isPresent()) return mobTarget;
        }
        Optional<LivingEntity> hurtBy = body.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY);
        // Anyone other than a WarVillager who hurt this one becomes the target. In the distance
        // check, && binds tighter than ||. Scouts and lookouts therefore need the attacker within
        // a squared distance of 16, meaning under 4 blocks, while other jobs have no distance
        // limit.
        if (hurtBy.isPresent() && !(hurtBy.get() instanceof WarVillager)
                && Sensor.isEntityAttackable(level, body, hurtBy.get())
                // Разведчик реагирует только на обидчика вплотную.
                && (job != Job.SCOUT && job != Job.LOOKOUT || hurtBy.get().distanceToSqr(body) < 16)
                // Верным подданным сдачи не даёт.
                && !Realm.loyal(colony, hurtBy.get())
                // И тем, кого хранит культ.
                && !Cult.protects(body, hurtBy.get())) {
            return hurtBy;
        }
        // A hit from a fellow WarVillager is answered only if the two are enemies under Relations
        // and the attacker is not on target cooldown. Loyalty and cult checks are not applied
        // here.
        if (hurtBy.isPresent() && hurtBy.get() instanceof WarVillager attacker
                && (Relations.enemies(colony, attacker) && !body.isTargetOnCooldown(attacker, tick)
                        && Sensor.isEntityAttackable(level, body, attacker))) {
            return hurtBy;
        }

        // Дальнейший поиск — раз в 5 тиков.
        if ((body.tickCount + body.getId()) % 5 != 0) return Optional.empty();

        // Only ticks that pass the modulo-5 test reach this point. Adding the entity id spreads
        // villagers across the five phases. For example, id 7 searches when tickCount is 3, 8, 13
        // and so on.
        Optional<NearestVisibleLivingEntities> visOpt = body.visible();
        if (visOpt.isPresent()) {
            NearestVisibleLivingEntities vis = visOpt.get();
            double sight = LifePerk.sight(body); // Зоркий видит дальше — значит, и нападает раньше
            // Example: with sight 4, ordinary targets must be within 16 blocks (256 squared) and
            // enemy raiders within 36 blocks (1296 squared).
            double range = 12.0 + sight;
            double rangeSq = range * range;
            double raiderRangeSq = (32.0 + sight) * (32.0 + sight); // рейдеров — издалека
            // Enemy villagers are checked first. A raider qualifies at the long range, while any
            // other enemy needs the base range.
            Optional<LivingEntity> specialCand = vis.findClosest(e -> e instanceof WarVillager v
                    && (Relations.enemies(colony, v) && (e.distanceToSqr(body) <= rangeSq
                            || Feud.isRaider(v) && e.distanceToSqr(body) <= raiderRangeSq)
                    && !body.isTargetOnCooldown(e, tick)
                    && Sensor.isEntityAttackable(level, body, e)));
            if (specialCand.isPresent()) return specialCand;
            // Entities that Allies.foeOf marks for this colony are next, limited to the base
            // range.
            Optional<LivingEntity> allyFoeCand = vis.findClosest(e -> Allies.foeOf(colony, e, tick)
                    && e.distanceToSqr(body) <= rangeSq && !body.isTargetOnCooldown(e, tick)
                    && Sensor.isEntityAttackable(level, body, e));
            if (allyFoeCand.isPresent()) return allyFoeCand;
            // Only the base is scaled by tension, and sight is added after. Example: a
            // non-military villager with multiplier 1.0 and sight 2 gets 10 + 2 = 12.
            double threatRange = (job.isWarParty() ? 16.0 : 10.0)
                    * Tension.aggroMultiplier(Tension.of(colony))
                    + sight;
            // A tool fighter in a colony can also reach mobs that MobAlert marks as threats, up to
            // 12 blocks, even beyond threatRange.
            double ext = runtimeNow != null && JobCombat.toolFighter(job) ? 12.0 : 0.0;
            Optional<LivingEntity> candidate = vis.findClosest(e -> e instanceof Enemy
                    && !Allies.isAlly(e)
                    // Крипперов трогают только военные
                    && (!(e instanceof Creeper) || job.isWarParty())
                    && (e.distanceToSqr(body) <= threatRange * threatRange
                            || ext > 0 && MobAlert.isThreat(runtimeNow, e)
                                    && e.distanceToSqr(body) <= ext * ext)
                    && !body.isTargetOnCooldown(e, tick)
                    && Sensor.isEntityAttackable(level, body, e));
            // Every monster target found by a colony member triggers a taunt. The alarm below
            // additionally needs a Mob target, the watchful perk, an awake and intact colony, no
            // alarm already active, and the 600-tick perk cooldown to be ready.
            if (candidate.isPresent()) {
                if (colony != null) {
                    ColonyManager.get().taunt(level, colony, "mob", body, 400);
                    // Зоркий поднимает тревогу по мобу.
                    if (candidate.get() instanceof Mob mob
                            && LifePerk.is(body, LifePerk.WATCHFUL)
                            && !colony.asleep && !colony.destroyed
                            && !colony.alarmActive(tick)
                            && body.lifePerkCooldownReady(tick, 600)) {
                        // If raising the alarm makes this villager the runner, it drops the
                        // monster and leaves the fight to others.
                        MobAlert.onAttacked(level, colony, body, mob, tick);
                        // Ставший гонцом в бой не лезет.
                        if (runtimeNow != null && MobAlert.isRunner(runtimeNow, body))
                            return Optional.empty();
                    }
                }
                return candidate;
            }
        }

        // The player search runs only on the same one-in-five ticks as the checks above.
        Optional<Player> player = body.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER);
        // If no player is visible, a sacrilegious player nearby can still be chosen during an
        // alarm.
        if (player.isEmpty()) player = siegePlayer(level, body, colony, tick); // святотатец вне радара
        // Против умелого врага военные в первую очередь добивают тяжелораненого игрока
        if (visOpt.isPresent() && colony != null
                && job.isWarParty() && Balance.skilledEnemy(colony)) {
            // This replaces the nearest player even when one was already found. Only war-party
            // members in a colony marked as facing a skilled enemy do this.
            Optional<Player> wounded = woundedPlayer(level, body, colony, visOpt.get(), tick);
            if (wounded.isPresent()) player = wounded;
        }
        // Игрок замечен сам или по свежему докладу рядом с последней известной позицией.
        if (player.isPresent()
                && (body.isPlayerDetected(player.get())
                        || colony != null && colony.playerReportFresh(tick) && colony.lastPlayerPos != null
                        && colony.lastPlayerPos.closerThan(player.get().blockPosition(), 8))) {
            // A player matched only through a fresh report near the last known position (under 8
            // blocks) is marked detected now, so later checks see them directly.
            if (!body.isPlayerDetected(player.get())) body.detectNow(player.get(), tick);
            Player p = player.get();
            // Хранимых культом не трогает
            if (Cult.protects(body, p)) return Optional.empty();
            // Relation stage and sacrilege decide pr below. A pr of 0 means the player is left
            // alone.
            Relations.Stage st = Relations.stage(colony, p);
            boolean sacrilege = sacrilege(colony, p, tick);
            // Range cases, in order: sacrilege uses the full playerRange. ENEMY uses playerRange
            // for the war party, 8 for a colony tool fighter when no war-party member is alive,
            // and 0 otherwise. A stage at least HOSTILE uses playerRange, except a plain HOSTILE
            // player away from colony buildings gets 0. An alarm suspect uses playerRange, and
            // anyone else gets 0. Example: a guard facing an ENEMY player with multiplier 1 and
            // sight 0 attacks within 24 blocks.
            double pr = sacrilege
                    ? playerRange(body, colony, tick)
                    : st == Relations.Stage.ENEMY
                    ? (job.isWarParty() ? playerRange(body, colony, tick)
                            : JobCombat.toolFighter(job) && colony != null
                            && !warPartyAlive(level, colony)
                            ? 8.0 : 0.0)
                    : st.atLeast(Relations.Stage.HOSTILE)
                    // Просто враждебного гонят только у построек колонии
                    ? (st == Relations.Stage.HOSTILE && colony != null
                            && !Relations.nearBuildings(colony, p.blockPosition())
                            ? 0.0 : playerRange(body, colony, tick))
                    : colony != null && colony.alarmSuspectIs(p.getUUID(), tick) ? playerRange(body, colony, tick)
                    : 0.0;
            // Святотатца бьют без предупреждения.
            if (pr > 0 && p.distanceToSqr(body) <= pr * pr
                    && !body.isTargetOnCooldown(p, tick)
                    && (sacrilege || Warnings.mayAttack(level, colony, body, p, tick))) return player;
        }
        // Охотник бьёт дичь, если не несёт добычу на сдачу и нет войны
        return job == Job.HUNTER && visOpt.isPresent() && !body.needsDeposit()
                    && (colony == null || !colony.warActive())
                ? visOpt.get().findClosest(e -> e instanceof Animal && HuntBehavior.isGame((Animal) e)
                    && e.distanceToSqr(body) <= 24.0 * 24.0 && !body.isTargetOnCooldown(e, tick)
                    && Sensor.isEntityAttackable(level, body, e))
                : Optional.empty();
    }

    /** Ближайший тяжелораненый враждебный игрок. */
    private static Optional<Player> woundedPlayer(ServerLevel level, WarVillager body, ColonyState colony,
            NearestVisibleLivingEntities vis, long now) {
        // This means strictly below half of max health. For example, with max 20, health 9.5
        // qualifies and 10 does not.
        return vis.findClosest(e -> e instanceof Player p2 && Observers.seen(p2)
                && p2.getHealth() < p2.getMaxHealth() * 0.5f
                && Relations.stage(colony, p2).atLeast(Relations.Stage.HOSTILE)
                && body.isPlayerDetected(p2) && !body.isTargetOnCooldown(p2, now)
                && Sensor.isEntityAttackable(level, body, p2))
                .map(e -> (Player) e);
    }

    /** Снимает цель-игрока, пока Warnings не разрешает атаку. */
    private static final class WarnGate implements BehaviorControl<WarVillager> {
        /**
         * The status is always STOPPED, so the brain only ever calls tryStart on this gate, every
         * tick that FIGHT is active.
         */
        @Override public Behavior.Status getStatus() {
            return Behavior.Status.STOPPED;
        }
        /**
         * Having no required memories lets tryStart run without any entry check. The gate itself
         * returns early when there is no player target.
         */
        @Override public Set<MemoryModuleType<?>> getRequiredMemories() { return Set.of(); }
        /**
         * This always returns false, so the brain never treats it as running and never calls
         * tickOrStop or doStop. Its only effect is clearing a player target that Warnings does not
         * allow, unless he committed sacrilege (the target search lets him through too), and
         * turning aggression off with it.
         */
        @Override public boolean tryStart(ServerLevel level, WarVillager body, long time) {
            Optional<LivingEntity> t = body.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET);
            if (t.isEmpty() || !(t.get() instanceof Player p)) return false;
            ColonyState colony = ColonyManager.colonyOf(body);
            // A villager without a colony keeps any player target it has.
            if (colony == null) return false;
            if (!sacrilege(colony, p, time) && !Warnings.mayAttack(level, colony, body, p, time)) {
                body.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
                body.setAggressive(false);
            }
            return false; // только проверка — сама никогда не запускается
        }
        @Override public void tickOrStop(ServerLevel level, WarVillager body, long time) {}
        @Override public void doStop(ServerLevel level, WarVillager body, long time) {}
        @Override public String debugString() { return "warn gate"; }
    }

    /** Оборачивает любую поведенческую задачу предикатом-условием:
     * не прошёл — задача считается не запущенной, но если уже шла — дотикивается до конца. */
    private static final class Gated<E extends LivingEntity> implements BehaviorControl<E> {
        /**
         * The predicate is only consulted at start, so a false gate never interrupts a running
         * inner task.
         */
        private final Predicate<E> gate;
        private final BehaviorControl<? super E> inner;

        Gated(Predicate<E> gate, BehaviorControl<? super E> inner) {
            this.gate = gate;
            this.inner = inner;
        }

        /**
         * The brain ticks only tasks whose status is RUNNING and starts only those that are
         * STOPPED. Delegating both status and required memories makes the wrapper behave like the
         * inner task in those checks.
         */
        @Override public Behavior.Status getStatus() { return inner.getStatus(); }
        @Override public Set<MemoryModuleType<?>> getRequiredMemories() { return inner.getRequiredMemories(); }
        @Override public boolean tryStart(ServerLevel level, E body, long time) {
            // Because && short-circuits, a failing gate stops inner.tryStart from running, so the
            // inner task's own start checks are skipped as well.
            return gate.test(body) && inner.tryStart(level, body, time);
        }
        @Override public void tickOrStop(ServerLevel level, E body, long time) {
            // Пока задача идёт, колонист считается занятым.
            if (body instanceof WarVillager wv) wv.markBusy();
            inner.tickOrStop(level, body, time);
        }
        @Override public void doStop(ServerLevel level, E body, long time) { inner.doStop(level, body, time); }
        /**
         * The prefix marks wrapped tasks in debug output while keeping the inner task's name.
         */
        @Override public String debugString() { return "gated " + inner.debugString(); }
    }
}
