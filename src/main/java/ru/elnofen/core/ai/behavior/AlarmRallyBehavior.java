package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.Item;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.MobAlert;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.SiegePlan;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Тревога: пока у колонии активна тревога, жители стягиваются к точке сбора. Воины идут
 * при угрозе от 2-го уровня (или если они рядом с точкой тревоги) и при угрозе встают в слот
 * строя (Army.formationSlot); рабочие — только при угрозе от 3-го уровня, если умеют драться
 * своим инструментом и работу можно бросить. На месте смотрят в сторону угрозы.
 */
public final class AlarmRallyBehavior extends Behavior<WarVillager> {
	/** воин в этом радиусе от точки тревоги присоединяется к сбору при любом уровне угрозы */
	private static final double WATCH_REACH = 32;

	private int ticks;

	public AlarmRallyBehavior() {
		// Starts only without an attack target and runs 40 to 1200 ticks; canStillUse repeats the
		// check so a target found mid-rally ends it.
		super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 40, 1200);
	}

	private static boolean applies(ServerLevel level, WarVillager body, @Nullable ColonyState colony) {
		if (colony == null || colony.destroyed) return false;
		// паникующие и отступающие заняты своим
		if (body.isPanicking() || body.isRetreating())
			return false;
		if (body.isSleeping()) return false;
		long now = level.getGameTime();
		if (!colony.alarmActive(now)) return false;
		if (body.isDrowsy(now)) return false; // сонный не слышит тревоги
		// преследующий цель не отвлекается на тревогу
		if (Pursuit.chasing(body)) return false;
		// страж держит пост во время тревоги
		if (GuardPosts.holdsDuringAlarm(colony, body, now)) return false;
		// конвойный не покидает дозор ради колокола — дозор важнее тревоги
		if (SquadPatrolBehavior.inSquad(colony, body)) return false;
		// занятый сносом не отвлекается на тревогу
		if (DemolishBehavior.demolishing(colony, body, now)) return false;
		// Any claimed duty blocks the rally, so a villager on an errand is not pulled away
		// mid-task.
		if (Duty.any(body)) return false; // уже занят поручением: не прерываем
		Job job = body.getJob();
		int threat = Army.threatLevel(colony, now);
		if (job.isWarParty()) {
			// Below threat 2 a warrior joins only within 32 blocks of the alarm point; from level
			// 2 every warrior goes.
			return threat >= 2 || body.blockPosition().closerThan(Alarm.alarmPoint(colony, now), WATCH_REACH);
		}
		// рабочие идут только при набеге
		return threat >= 3 && JobCombat.toolFighter(job)
			&& WorkReserve.alarmStopsWork(level, colony, body);
	}

	@Override
	protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
		// Start conditions are evaluated only on every tenth brain tick.
		if (body.brainTicks() % 10 != 0) return false;
		return applies(level, body, ColonyManager.colonyOf(body));
	}

	/** откуда давит угроза: прорыв орды, прорыв из подземелья, свежая тревога мобов,
	 * затем последняя свежая позиция игрока */
	private static @Nullable BlockPos threatPoint(ColonyState colony, long now) {
		BlockPos p = Horde.breachPoint(colony.id);
		if (p == null) p = DungeonRaids.breachPoint(colony.id);
		if (p == null) p = MobAlert.threatPoint(ColonyManager.get().runtime(colony), now);
		// A player position counts only while its report is fresh; with no source at all the
		// result is null.
		if (p == null && colony.playerReportFresh(now)) p = colony.lastPlayerPos;
		return p;
	}

	/** точка сбора: при угрозе от 2-го уровня воин встаёт в слот строя, остальные — в точку
	 * сбора из SiegePlan.rallyPoint */
	private static BlockPos spot(ServerLevel level, ColonyState colony, WarVillager body, long now) {
		BlockPos rally = SiegePlan.rallyPoint(colony, body, Alarm.alarmPoint(colony, now));
		// Workers never get a formation slot, even at threat 3; they use the rally point.
		if (Army.threatLevel(colony, now) >= 2 && body.getJob().isWarParty()) {
			return Army.formationSlot(level, colony, body, rally, threatPoint(colony, now), now);
		}
		return rally;
	}

	/** воины идут к месту сбора чуть быстрее рабочих */
	private static float speed(WarVillager body) {
		return body.getJob().isWarParty() ? 0.65F : 0.6F;
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long now) {
		ticks = 0;
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony != null) {
			Job job = body.getJob();
			if (!job.isWarParty()) {
				// рабочий берёт в руки свой инструмент как оружие
				Item tool = body.toolForJob(job);
				// With no tool for the job, holdTool is not called and the hand is left as it is.
				if (tool != null) body.holdTool(tool);
				body.setMood(Mood.ANGRY, 60);
			} else {
				body.setMood(Mood.SWORD, 60);
				// изредка выкрикивает про построение, когда угроза серьёзная
				if (Army.threatLevel(colony, now) >= 2 && body.getRandom().nextInt(4) == 0) {
					ColonyManager.get().taunt(level, colony, "formation", body, 300);
				}
			}
			BlockPos spot = spot(level, colony, body, now);
			// Within 2 blocks of the spot no path is issued.
			if (!body.blockPosition().closerThan(spot, 2)) BehaviorHelper.walkToNow(body, spot, speed(body), 1);
		}
	}

	@Override
	protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
		return applies(level, body, ColonyManager.colonyOf(body))
			&& !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long now) {
		ticks++;
		// Everything below runs once per second (every 20 ticks); the spot is recomputed each time
		// because threat level and threat point can change.
		if (ticks % 20 != 0) return;
		ColonyState colony = ColonyManager.colonyOf(body);
		if (colony == null) return;
		BlockPos spot = spot(level, colony, body, now);
		if (!body.blockPosition().closerThan(spot, 2)) {
			// раз в три секунды путь перестраивается сразу, в остальное время — обычной целью ходьбы
			if (ticks % 60 == 0) BehaviorHelper.walkToNow(body, spot, speed(body), 1);
			else BehaviorHelper.walkTo(body, spot, speed(body), 1);
		} else {
			// на месте: стоим и смотрим в сторону угрозы, а без неё — на алтарь
			body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
			BlockPos watch = threatPoint(colony, now);
			Vec3 look = watch != null ? Vec3.atCenterOf(watch) : Vec3.atCenterOf(colony.altarPos);
			body.getLookControl().setLookAt(look);
			if (ticks % 100 == 0)
				body.setMood(body.getJob().isWarParty() ? Mood.SWORD : Mood.ANGRY, 40);
		}
	}

	@Override
	protected void stop(ServerLevel level, WarVillager body, long now) {
		// Clears the walk target so the villager does not keep heading to the rally once it ends.
		body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
	}
}
