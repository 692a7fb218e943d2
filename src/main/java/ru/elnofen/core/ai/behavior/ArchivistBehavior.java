package ru.elnofen.core.ai.behavior;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Работа Архивариуса на складе: сидит за столом у кафедры и копит науку.
 *  Время от времени отходит к случайному сундуку склада, несколько секунд сверяет его
 *  и возвращается за стол. */
public final class ArchivistBehavior extends WorkAtPointBehavior {

	/** Кафедра, на которую он смотрит, и место за столом. */
	private BlockPos lectern, desk;
	/** Сейчас Архивариус отошёл сверить сундук; null — сидит за столом. */
	private BlockPos audit;
	/**
	 * Ticks spent at the audited chest, reset on every new audit and on return to the desk.
	 */
	private int auditTicks;

	public ArchivistBehavior() {
		super(Job.ARCHIVIST, BuildingType.WAREHOUSE, "desk", 100, 600, 2400);
	}

	@Override
	protected void start(ServerLevel level, WarVillager body, long now) {
		super.start(level, body, now);
		ColonyState c = ColonyManager.colonyOf(body);
		List<BlockPos> l = BehaviorHelper.points(level, c, building, "lectern");
		// With no "lectern" point he looks at his own work spot.
		lectern = l.isEmpty() ? spot : l.get(0);
		// The original work spot is kept so spot can be restored after an audit.
		desk = spot;
		audit = null;
		auditTicks = 0;
	}

	@Override
	protected void tick(ServerLevel level, WarVillager body, long now) {
		// Сидит за столом — обычная рабочая логика.
		if (audit == null) { super.tick(level, body, now); return; }

		ColonyState c = ColonyManager.colonyOf(body);
		if (c == null) { done = true; return; }
		double d2 = body.position().distanceToSqr(Vec3.atCenterOf(audit));
		// Идём к сундуку.
		if (d2 > 4) {
			stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
			BehaviorHelper.walkTo(body, audit, 0.55f, 1);
			// After more than 200 stuck ticks the audit is dropped with no reward.
			if (stuck > 200) { audit = null; spot = desk; } // путь не выходит — назад
			return;
		}
		// У сундука — копается несколько секунд и возвращается за стол.
		body.getNavigation().stop();
		body.getLookControl().setLookAt(Vec3.atCenterOf(audit));
		auditTicks++;
		if (auditTicks % 15 == 0) {
			body.swing(InteractionHand.MAIN_HAND);
			body.workMood(Mood.COIN);
		}
		if (auditTicks == 1) body.swingAndSound(level, SoundEvents.CHEST_OPEN, 1f);
		// 60 ticks at the chest, which is 3 seconds at 20 ticks per second, then the reward and
		// return.
		if (auditTicks >= 60) {
			body.swingAndSound(level, SoundEvents.CHEST_CLOSE, 1f);
			// За сверку тоже начисляется наука.
			Economy.credit(c, Resource.SCIENCE, LifePerk.thriftyYield(body, 1), "archive");
			c.stat("audits", 1); // счётчик сверок колонии
			body.addXp(1);
			audit = null;
			spot = desk;
			auditTicks = 0;
			// Не каждый обход — реплика (Архивариус не болтун).
			if (body.getRandom().nextInt(3) == 0) ColonyManager.get().taunt(level, c, "archivist", body, 12L * 50L);
		}
	}

	@Override
	protected void working(ServerLevel level, WarVillager body, ColonyState c) {
		if ((timer % 20) == 0) body.getLookControl().setLookAt(lectern.getX() + 0.5, lectern.getY() + 0.9, lectern.getZ() + 0.5);
		body.workMood(Mood.BOOK);
		// Периодически — обход склада: идём к точке над случайным сундуком.
		if (timer % 400 == 200) {
			List<BlockPos> chests = BehaviorHelper.points(level, c, building, "chest");
			if (!chests.isEmpty()) {
				BlockPos ch = chests.get(body.getRandom().nextInt(chests.size()));
				// The walk target is the block above the chest, made immutable because it is
				// stored.
				audit = ch.above().immutable();
				auditTicks = 0;
				// The stuck counter is reset so that an earlier count cannot abort the new walk.
				stuck = 0;
				BehaviorHelper.walkToNow(body, audit, 0.55f, 1);
			}
		}
	}

	@Override
	protected void work(ServerLevel level, WarVillager body, ColonyState c) {
		// Исследование «Архивы» удваивает доход науки.
		int amount = c.active(Research.ARCHIVES) ? 2 : 1;
		Economy.credit(c, Resource.SCIENCE, LifePerk.thriftyYield(body, amount), "archive");
		// Видимый темп работы: перелистывание страницы и частицы чар над головой.
		body.swingAndSound(level, SoundEvents.BOOK_PAGE_TURN, 0.9f + body.getRandom().nextFloat() * 0.3f);
		WorkFx.puff(level, body,
				ParticleTypes.ENCHANT, body.getX(), body.getEyeY() + 0.3, body.getZ(), 4, 0.3, 0.3, 0.3, 0.2);
		// XP — только раз в шесть циклов работы.
		if (timer % (interval * 6) == 0) body.addXp(1);
		// The science credit changes colony state, which is marked for saving.
		ColonyManager.markDirty(level);
	}
}
