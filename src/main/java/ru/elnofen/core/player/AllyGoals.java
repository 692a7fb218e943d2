/*
 * AI goals for mobs that serve a player. Each goal keeps only the owner's UUID and looks up a live
 * ServerPlayer on every check through owner(). FollowOwner moves the mob toward the owner and
 * teleports it when it is too far away or stuck. The two target goals only set the mob's target,
 * and FollowOwner runs only while the mob has no target, so targeting wins over following.
 */
package ru.elnofen.core.player;

import java.util.EnumSet;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.goal.target.TargetGoal;
import net.minecraft.world.entity.monster.Vex;

import org.jspecify.annotations.Nullable;

public final class AllyGoals {

	private AllyGoals() {
	}

	/**
	 * Looks up the owner by UUID in the server player list, and returns null on a client level or
	 * when the owner is offline.
	 */
	static @Nullable ServerPlayer owner(Mob mob, UUID ownerId) {
		return mob.level() instanceof ServerLevel level ? level.getServer().getPlayerList().getPlayer(ownerId) : null;
	}

	/** Держится рядом с владельцем; телепортирует, если отстал слишком далеко или застрял. */
	public static final class FollowOwner extends Goal {

		private static final int STUCK_TICKS = 60;
		/**
		 * This is a squared distance, so the mob counts as stuck only while the owner is more than
		 * 8 blocks away.
		 */
		private static final double STUCK_DIST_SQ = 64.0;

		private final Mob mob;
		private final UUID ownerId;
		private final double speed;
		private final float startDist;
		private final float stopDist;
		private final float teleportDist;

		private int repathTicks;
		private int stuckTicks;

		public FollowOwner(Mob mob, UUID ownerId, double speed, float startDist, float stopDist, float teleportDist) {
			this.mob = mob;
			this.ownerId = ownerId;
			this.speed = speed;
			this.startDist = startDist;
			this.stopDist = stopDist;
			this.teleportDist = teleportDist;
			setFlags(EnumSet.of(Goal.Flag.MOVE, Goal.Flag.LOOK));
		}

		private @Nullable ServerPlayer owner() {
			ServerPlayer owner = AllyGoals.owner(mob, ownerId);
			return owner != null && owner.level() == mob.level() && owner.isAlive() ? owner : null;
		}

		@Override
		public boolean canUse() {
			ServerPlayer owner = owner();
			// Distances are compared squared. Following starts beyond startDist and goes on until
			// the mob is within stopDist; for example, with start 10 and stop 2 the mob waits
			// until it is 10 blocks away, then walks in to 2.
			return owner != null && mob.getTarget() == null && mob.distanceToSqr(owner) > startDist * startDist;
		}

		@Override
		public boolean canContinueToUse() {
			ServerPlayer owner = owner();
			return owner != null && mob.getTarget() == null && mob.distanceToSqr(owner) > stopDist * stopDist;
		}

		@Override
		public void start() {
			repathTicks = 0;
			stuckTicks = 0;
		}

		@Override
		public void stop() {
			mob.getNavigation().stop();
			stuckTicks = 0;
		}

		@Override
		public void tick() {
			ServerPlayer owner = owner();
			if (owner == null) {
				return;
			}
			mob.getLookControl().setLookAt(owner, 10.0F, mob.getMaxHeadXRot());
			double distSq = mob.distanceToSqr(owner);
			// Путь закончился, а владелец ещё далеко, или моб застрял в воде без владельца — считаем застрявшим.
			boolean lost = distSq > STUCK_DIST_SQ
					&& (mob.getNavigation().isDone() || (mob.isInWater() && !owner.isInWater()));
			// Any tick that is not lost resets the counter, so a teleport needs 60 lost ticks in a
			// row, which is three seconds at 20 ticks per second.
			stuckTicks = lost ? stuckTicks + 1 : 0;
			// На поводке или верхом не телепортируем, только прокладываем путь.
			if ((distSq > teleportDist * teleportDist || stuckTicks >= STUCK_TICKS)
					&& !mob.isLeashed() && !mob.isPassenger()) {
				Allies.teleportToOwner(mob, owner);
				stuckTicks = 0;
				return;
			}
			// start() sets repathTicks to 0, so the first tick plans a path at once and later
			// ticks plan one every 10 ticks.
			if (--repathTicks > 0) {
				return;
			}
			repathTicks = 10;
			// Vexes fly, so they are steered straight at a point one block above the owner instead
			// of using ground navigation.
			if (mob instanceof Vex) {
				mob.getMoveControl().setWantedPosition(owner.getX(), owner.getY() + 1.0, owner.getZ(), speed);
			} else {
				mob.getNavigation().moveTo(owner, speed);
			}
		}
	}

	/** Ищет ближайшего видимого врага владельца поблизости. */
	public static final class HostileTarget extends TargetGoal {

		private static final int SCAN_TICKS = 10;
		private static final double RADIUS = 16.0;

		private final UUID ownerId;
		private int nextScan;

		public HostileTarget(Mob mob, UUID ownerId) {
			super(mob, false, false);
			this.ownerId = ownerId;
			setFlags(EnumSet.of(Goal.Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			// Scans run once every SCAN_TICKS calls; nextScan starts at 0, so the first call
			// scans.
			if (--nextScan > 0) {
				return false;
			}
			nextScan = SCAN_TICKS;
			LivingEntity current = mob.getTarget();
			// RADIUS squared times 4 equals 32 squared, so a live current target within 32 blocks
			// is kept and no scan takes place.
			if (current != null && current.isAlive() && mob.distanceToSqr(current) < RADIUS * RADIUS * 4.0) {
				return false;
			}
			ServerPlayer owner = AllyGoals.owner(mob, ownerId);
			if (owner == null || owner.level() != mob.level() || owner.isSpectator() || !(mob.level() instanceof ServerLevel level)) {
				return false;
			}
			long now = level.getGameTime();
			LivingEntity best = null;
			double bestSq = Double.MAX_VALUE;
			// Keeps the nearest entity. The cheap distance test runs first, before the hostility,
			// attack and line-of-sight checks.
			for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, mob.getBoundingBox().inflate(RADIUS), LivingEntity::isAlive)) {
				if (e == mob || e == owner) {
					continue;
				}
				double sq = mob.distanceToSqr(e);
				if (sq < bestSq && Allies.hostileToOwner(owner, e, now) && mob.canAttack(e) && mob.hasLineOfSight(e)) {
					best = e;
					bestSq = sq;
				}
			}
			this.targetMob = best;
			return best != null;
		}

		@Override
		public void start() {
			mob.setTarget(targetMob);
			if (mob.level() instanceof ServerLevel level && Fx.enabled()) {
				level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
						mob.getX(), mob.getY() + mob.getBbHeight() + 0.2, mob.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
			}
			super.start();
		}
	}

	/**
	 * Атакует того, кто недавно ранил владельца, или того, кого недавно ранил сам владелец.
	 */
	public static final class OwnerAttackerTarget extends TargetGoal {

		private static final int RECENT_TICKS = 100;

		private final UUID ownerId;
		/**
		 * These store the timestamps of events already acted on, so the same hurt event cannot
		 * trigger the goal again after the target is dropped.
		 */
		private int ownerHurtTimestamp;
		private int ownerAttackTimestamp;

		public OwnerAttackerTarget(Mob mob, UUID ownerId) {
			super(mob, false);
			this.ownerId = ownerId;
			setFlags(EnumSet.of(Goal.Flag.TARGET));
		}

		@Override
		public boolean canUse() {
			ServerPlayer owner = AllyGoals.owner(mob, ownerId);
			if (owner == null || owner.level() != mob.level() || owner.isSpectator()) {
				return false;
			}
			LivingEntity attacker = owner.getLastHurtByMob();
			// Someone who hurt the owner comes before someone the owner hurt. Either one must be
			// newer than the stored timestamp, less than 100 ticks old and hostile according to
			// Abilities.hostileTo.
			if (attacker != null && owner.getLastHurtByMobTimestamp() != ownerHurtTimestamp
					&& owner.tickCount - owner.getLastHurtByMobTimestamp() < RECENT_TICKS
					&& Abilities.hostileTo(owner, attacker)) {
				this.targetMob = attacker;
				return true;
			}
			LivingEntity victim = owner.getLastHurtMob();
			if (victim != null && owner.getLastHurtMobTimestamp() != ownerAttackTimestamp
					&& owner.tickCount - owner.getLastHurtMobTimestamp() < RECENT_TICKS
					&& Abilities.hostileTo(owner, victim)) {
				this.targetMob = victim;
				return true;
			}
			return false;
		}

		@Override
		public void start() {
			ServerPlayer owner = AllyGoals.owner(mob, ownerId);
			if (owner != null) {
				// The timestamp is recorded only for the event that produced this target, so the
				// other kind of event can still trigger the goal later.
				if (targetMob == owner.getLastHurtByMob()) {
					ownerHurtTimestamp = owner.getLastHurtByMobTimestamp();
				}
				if (targetMob == owner.getLastHurtMob()) {
					ownerAttackTimestamp = owner.getLastHurtMobTimestamp();
				}
			}
			mob.setTarget(targetMob);
			super.start();
		}
	}
}
