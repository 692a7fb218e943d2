/*
 * Implements the Elementalist specialization. It registers four ring nodes and three abilities
 * (fireball, frost cone and lightning), each with its cast sound, and provides the handlers those
 * abilities call. Each handler reads the level and the power multiplier from Abilities.Ctx,
 * applies its effect and returns true. Delayed work is queued through Abilities.later against the
 * casting player: the fireball trail, ice thawing, snowflake arcs and armor sparks. The
 * "vw_fireball" tag that fireball puts on its projectile is the only link to onImpact, which
 * handles that ball's entity and block hits. The helpers spell, stun and friendly are shared by
 * frost and thunder.
 */
package ru.elnofen.core.player.spec;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.hurtingprojectile.SmallFireball;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraftforge.event.entity.ProjectileImpactEvent;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Allies;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.player.Teams;

/**
 * Специализация «Стихийник»: огненный шар, морозная дымка и молния.
 */
public final class ElementalistModule implements SpecModule {

	/**
	 * The trail is checked every 2 ticks from tick 2 to tick 60, which gives 30 delayed checks per
	 * cast.
	 */
	private static final int FIREBALL_TRAIL_TICKS = 60;
	/**
	 * Burn time for a hostile, non-fire-immune entity hit by the ball.
	 */
	private static final float FIREBALL_IGNITE_SECONDS = 3.0F;

	/**
	 * Serves as the radius of the hostile search and of the disk of ground columns. Mth.ceil turns
	 * it into a scan reach of 6 blocks.
	 */
	private static final double FROST_RANGE = 6.0;
	/** Минимальный косинус угла между взглядом и направлением на цель. */
	private static final double FROST_CONE_DOT = 0.35;
	/**
	 * Multiplied by ctx.power(), so a power of 1.15 deals 5.75.
	 */
	private static final float FROST_DAMAGE = 5.0F;
	/**
	 * Used with amplifier 2, which is Slowness III.
	 */
	private static final int FROST_SLOW_TICKS = 100;
	/**
	 * Applied through Math.max, so a longer freeze that is already running is never shortened.
	 */
	private static final int FROST_FREEZE_TICKS = 220;
	/** Потолок замороженных блоков воды за один каст. */
	private static final int FROST_ICE_MAX = 48;
	private static final int FROST_ICE_TICKS = 100;
	/**
	 * Counted over the whole scan. At most two lava blocks turn to stone per cast.
	 */
	private static final int FROST_LAVA_MAX = 2;

	/**
	 * Used as the reach for both lookTarget and the block pick, and also passed as the ability's
	 * range.
	 */
	private static final double THUNDER_RANGE = 24.0;
	/**
	 * Radius of the first hostile pass around the strike point. It is also the radius of the ring
	 * wave effect.
	 */
	private static final double THUNDER_RADIUS = 3.0;
	/** Радиус поиска целей в воде вокруг точки удара. */
	private static final double THUNDER_WATER_RADIUS = 6.0;
	/**
	 * Multiplied by ctx.power(), so a power of 1.30 deals 18.2.
	 */
	private static final float THUNDER_DAMAGE = 14.0F;
	/**
	 * Sets the length of the slowness, the SHOCK mood and the spark loop, which fires at 0, 5, …,
	 * 35 for 8 bursts.
	 */
	private static final int THUNDER_STUN_TICKS = 40;
	/**
	 * Only the four armor slots are checked; held items never count as metal armor.
	 */
	private static final EquipmentSlot[] ARMOR_SLOTS = {
			EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

	@Override
	public PlayerSpec spec() {
		return PlayerSpec.ELEMENTALIST;
	}

	/**
	 * Fills ring positions 0 to 3, each with a mood, an effect and a numeric value.
	 */
	@Override
	public void nodes() {
		ringNode(0, "e_ember", Mood.FIRE, Effect.ABILITY_POWER, 1.15F);
		ringNode(1, "e_fireball", Mood.FLINT, Effect.FIRE_RESIST, 1.00F);
		ringNode(2, "e_frost", Mood.WAVE, Effect.COOLDOWN_RATE, 0.85F);
		ringNode(3, "e_thunder", Mood.STAR, Effect.ABILITY_POWER, 1.30F);
	}

	@Override
	public void abilities() {
		// The string ids here must match the ids given to Fx.castSound and Fx.channelParticle
		// below. Thunder is the only CHANNEL ability and the only one with a nonzero fourth
		// argument.
		ability("elem_fireball", 1, 8, 0, 0.0, Ability.Kind.INSTANT,
				Items.FIRE_CHARGE, Mood.FLINT, ElementalistModule::fireball);
		ability("elem_frost", 2, 15, 0, FROST_RANGE, Ability.Kind.INSTANT,
				Items.SNOWBALL, Mood.WAVE, ElementalistModule::frost);
		ability("elem_thunder", 3, 25, 20, THUNDER_RANGE, Ability.Kind.CHANNEL,
				Items.NETHER_STAR, Mood.STAR, ElementalistModule::thunder);

		Fx.castSound("elem_fireball", SoundEvents.BLAZE_SHOOT, 0.8F, 1.2F);
		Fx.castSound("elem_frost", SoundEvents.POWDER_SNOW_BREAK, 1.0F, 0.8F);
		Fx.castSound("elem_thunder", SoundEvents.BEACON_POWER_SELECT, 0.6F, 1.6F);
		// A channel particle is registered only for thunder, the channelled ability.
		Fx.channelParticle("elem_thunder", ParticleTypes.ELECTRIC_SPARK);
	}

	// ------------------------------------------------------------------
	// Огненный шар — малый файрбол по направлению взгляда.
	// ------------------------------------------------------------------

	private static boolean fireball(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
		ServerLevel level = ctx.level();
		Vec3 look = player.getLookAngle();
		// The player is passed as owner. onImpact reads it back through getOwner to find the mage,
		// and without it block and entity effects are skipped.
		SmallFireball ball = new SmallFireball(level, player, look.scale(0.1));
		// The ball spawns 1.2 blocks along the look from the eyes and 0.2 lower. With eyes at y
		// 65.62 looking level along +x, that is (x+1.2, 65.42, z).
		Vec3 muzzle = player.getEyePosition().add(look.scale(1.2)).subtract(0.0, 0.2, 0.0);
		ball.setPos(muzzle.x, muzzle.y, muzzle.z);
		// onImpact ignores any projectile without this tag.
		ball.addTag("vw_fireball");
		ball.getPersistentData().putFloat("vw_power", ctx.power());
		level.addFreshEntity(ball);
		if (Fx.enabled()) {
			level.sendParticles(ParticleTypes.FLAME, muzzle.x, muzzle.y, muzzle.z, 6, 0.1, 0.1, 0.1, 0.02);
		}
		// Шлейф за шаром; попав в воду, шар гаснет с паром.
		for (int tick = 2; tick <= FIREBALL_TRAIL_TICKS; tick += 2) {
			// Each closure captures the same ball. Once it is discarded or dead, the remaining
			// scheduled checks return at once.
			Abilities.later(player, tick, () -> {
				if (!ball.isAlive()) {
					return;
				}
				// Water is only tested during these 30 checks, so a ball that reaches water after
				// tick 60 is not put out here.
				if (ball.isInWater()) {
					steam(level, ball.position());
					ball.discard();
				} else if (Fx.enabled()) {
					level.sendParticles(ParticleTypes.SMALL_FLAME, ball.getX(), ball.getY(), ball.getZ(),
							3, 0.15, 0.15, 0.15, 0.01);
				}
			});
		}
		return true;
	}

	/**
	 * The extinguish sound always plays; the cloud particles only appear when Fx is enabled.
	 */
	private static void steam(ServerLevel level, Vec3 at) {
		level.playSound(null, at.x, at.y, at.z, SoundEvents.FIRE_EXTINGUISH, SoundSource.PLAYERS, 0.8F, 1.0F);
		if (Fx.enabled()) {
			level.sendParticles(ParticleTypes.CLOUD, at.x, at.y + 0.3, at.z, 16, 0.4, 0.3, 0.4, 0.03);
		}
	}

	/**
	 * Попадание огненного шара: враждебную цель отбрасывает и поджигает,
	 * лёд растапливает в воду, снег — в воздух.
	 */
	public static void onImpact(ProjectileImpactEvent event) {
		Projectile projectile = event.getProjectile();
		// Leaves untagged projectiles and non-server levels untouched.
		if (!projectile.entityTags().contains("vw_fireball") || !(projectile.level() instanceof ServerLevel level)) {
			return;
		}
		HitResult hit = event.getRayTraceResult();
		if (hit instanceof EntityHitResult entityHit) {
			// A hit on a non-living entity returns here, so block melting never runs for entity
			// hits.
			if (!(entityHit.getEntity() instanceof LivingEntity victim)) {
				return;
			}
			// Players are never affected, even hostile ones. An owner that is not a ServerPlayer
			// also stops the effect.
			if (victim instanceof Player || !(projectile.getOwner() instanceof ServerPlayer mage)
					|| !Abilities.hostileTo(mage, victim)) {
				return;
			}
			Vec3 velocity = projectile.getDeltaMovement();
			// knockback pushes away from the given x/z, so negating the velocity pushes the victim
			// along the ball's flight. The check skips near-vertical balls whose horizontal speed
			// is under 0.01 blocks per tick.
			if (velocity.horizontalDistanceSqr() > 1.0E-4) {
				victim.knockback(0.6, -velocity.x, -velocity.z, null, 0.0F);
			}
			if (!victim.fireImmune()) {
				victim.igniteForSeconds(FIREBALL_IGNITE_SECONDS);
			}
			if (Fx.enabled()) {
				level.sendParticles(ParticleTypes.LAVA, victim.getX(), victim.getY() + victim.getBbHeight() * 0.5,
						victim.getZ(), 4, 0.2, 0.2, 0.2, 0.0);
			}
			// Returns after an entity hit, so entity and block effects never both happen.
			return;
		}
		if (!(hit instanceof BlockHitResult blockHit) || !(projectile.getOwner() instanceof ServerPlayer mage)) {
			return;
		}
		BlockPos pos = blockHit.getBlockPos();
		BlockState state = level.getBlockState(pos);
		BlockState replacement;
		// Ice becomes water, the three snow blocks become air, and anything else gives null and
		// returns.
		if (state.is(Blocks.ICE) || state.is(Blocks.FROSTED_ICE)) {
			replacement = Blocks.WATER.defaultBlockState();
		} else if (state.is(Blocks.SNOW) || state.is(Blocks.SNOW_BLOCK) || state.is(Blocks.POWDER_SNOW)) {
			replacement = Blocks.AIR.defaultBlockState();
		} else {
			replacement = null;
		}
		if (replacement == null) {
			return;
		}
		// Огонь, который шар мог оставить у грани, гасится вместе с таянием.
		BlockPos firePos = pos.relative(blockHit.getDirection());
		// The change runs one tick later and first re-reads the block. If the block is no longer
		// the one that was hit, nothing happens.
		Abilities.later(mage, 1, () -> {
			if (!level.getBlockState(pos).is(state.getBlock())) {
				return;
			}
			// setBlockAndUpdate notifies neighbours, so the new water can flow.
			level.setBlockAndUpdate(pos, replacement);
			if (level.getBlockState(firePos).is(BlockTags.FIRE)) {
				level.removeBlock(firePos, false);
			}
			steam(level, Vec3.atCenterOf(pos));
		});
	}

	// ------------------------------------------------------------------
	// Морозная дымка — конус заморозки вдоль взгляда.
	// ------------------------------------------------------------------

	private static boolean frost(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
		ServerLevel level = ctx.level();
		Vec3 look = player.getLookAngle();
		// The cone is measured from the feet position, not the eyes.
		Vec3 source = player.position();
		float damage = FROST_DAMAGE * ctx.power();
		// The cosine is the dot product divided by the distance, since the look vector is unit
		// length. A mob 4 ahead and 3 aside gives 4/5 = 0.8 and is hit; a mob straight to the side
		// gives 0 and is skipped.
		for (LivingEntity mob : Abilities.hostilesAround(player, source, FROST_RANGE)) {
			Vec3 towards = mob.position().subtract(source);
			double distance = towards.length();
			// Цель вплотную к игроку задевается при любом направлении взгляда.
			if (distance > 1.0E-4 && towards.dot(look) / distance < FROST_CONE_DOT) {
				continue;
			}
			mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, FROST_SLOW_TICKS, 2), player);
			if (mob.canFreeze()) {
				mob.setTicksFrozen(Math.max(mob.getTicksFrozen(), FROST_FREEZE_TICKS));
			}
			// spell keeps the freeze damage type but credits the caster.
			mob.hurtServer(level, spell(player, player.damageSources().freeze()), damage);
		}
		// Ground freezing runs even when no mob was hit.
		freezeGround(level, player, look, source);
		if (Fx.enabled()) {
			// Снежинки расходятся дугами до радиуса заморозки.
			for (int waveStep = 0; waveStep < 3; waveStep++) {
				// The arcs have radii 2, 4 and 6 at delays 0, 2 and 4 ticks. Each has 13 flakes,
				// 0.145 rad apart, which spans about ±0.87 rad around the look yaw.
				double waveRadius = 2.0 + waveStep * 2.0;
				Abilities.later(player, waveStep * 2, () -> {
					for (int i = -6; i <= 6; i++) {
						double yaw = Math.atan2(look.x, look.z) + i * 0.145;
						// The position is read when the task runs, so later arcs follow a moving
						// player.
						double px = player.getX() + Math.sin(yaw) * waveRadius;
						double pz = player.getZ() + Math.cos(yaw) * waveRadius;
						level.sendParticles(ParticleTypes.SNOWFLAKE, px, player.getY() + 1.0, pz,
								1, 0.1, 0.2, 0.1, 0.0);
					}
				});
			}
			Fx.slash(player, 0xBFEFFF);
			Fx.sound(player, SoundEvents.GLASS_BREAK, 0.6F, 1.4F);
			Fx.sound(player, SoundEvents.POWDER_SNOW_STEP, 1.0F, 0.8F);
		}
		return true;
	}

	/**
	 * Замораживает источники воды в конусе перед игроком во временный лёд, который
	 * через {@link #FROST_ICE_TICKS} тиков снова становится водой, и застужает немного лавы.
	 */
	private static void freezeGround(ServerLevel level, ServerPlayer player, Vec3 look, Vec3 source) {
		// Only the horizontal look counts. Looking straight up or down returns early, and then
		// neither water nor lava freezes.
		Vec3 flat = new Vec3(look.x, 0.0, look.z);
		if (flat.lengthSqr() < 1.0E-4) {
			return;
		}
		flat = flat.normalize();
		List<BlockPos> placed = new ArrayList<>();
		int lava = 0;
		// A reach of 6 scans 13×13 columns, trimmed to a radius-6 disk measured from the block
		// centres.
		int reach = Mth.ceil(FROST_RANGE);
		int baseX = Mth.floor(source.x);
		int baseY = Mth.floor(source.y);
		int baseZ = Mth.floor(source.z);
		BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();
		BlockState ice = Blocks.FROSTED_ICE.defaultBlockState();
		for (int dx = -reach; dx <= reach; dx++) {
			for (int dz = -reach; dz <= reach; dz++) {
				Vec3 rel = new Vec3(baseX + dx + 0.5 - source.x, 0.0, baseZ + dz + 0.5 - source.z);
				double distance = rel.length();
				if (distance > FROST_RANGE) {
					continue;
				}
				// Колонки ближе блока к игроку берутся без проверки конуса.
				if (distance >= 1.0 && rel.dot(flat) / distance < FROST_CONE_DOT) {
					continue;
				}
				// Checks the block at foot level, the one below and the one above.
				for (int dy = -1; dy <= 1; dy++) {
					at.set(baseX + dx, baseY + dy, baseZ + dz);
					FluidState fluidState = level.getFluidState(at);
					if (fluidState.is(FluidTags.WATER)) {
						// Only real water source blocks are frozen, not waterlogged blocks or
						// flowing water. The cap skips water but the scan continues, so lava is
						// still reached.
						if (placed.size() >= FROST_ICE_MAX || !fluidState.isSource() || !level.getBlockState(at).is(Blocks.WATER)) {
							continue;
						}
						// The block above must be air and no entity may stand where the ice would
						// go.
						if (!level.getBlockState(at.above()).isAir()
								|| !level.isUnobstructed(ice, at, CollisionContext.empty())) {
							continue;
						}
						BlockPos pos = at.immutable();
						// Flag 3 updates neighbours and sends the change to clients.
						level.setBlock(pos, ice, 3);
						placed.add(pos);
					} else if (fluidState.is(FluidTags.LAVA) && lava < FROST_LAVA_MAX) {
						BlockPos pos = at.immutable();
						level.setBlock(pos, (fluidState.isSource() ? Blocks.OBSIDIAN : Blocks.COBBLESTONE).defaultBlockState(), 3);
						level.playSound(null, pos, SoundEvents.LAVA_EXTINGUISH, SoundSource.PLAYERS, 0.7F, 1.0F);
						lava++;
					}
				}
			}
		}
		// With no ice placed, no particles are sent and no thaw is scheduled.
		if (placed.isEmpty()) {
			return;
		}
		if (Fx.enabled()) {
			for (BlockPos pos : placed) {
				level.sendParticles(ParticleTypes.SNOWFLAKE, pos.getX() + 0.5, pos.getY() + 1.1, pos.getZ() + 0.5,
						2, 0.3, 0.1, 0.3, 0.0);
			}
		}
		Abilities.later(player, FROST_ICE_TICKS, () -> {
			for (BlockPos pos : placed) {
				// Only positions that still hold frosted ice turn back to water. Ice broken or
				// changed in the meantime is left as it is.
				if (level.getBlockState(pos).is(Blocks.FROSTED_ICE)) {
					level.setBlock(pos, Blocks.WATER.defaultBlockState(), 3);
				}
			}
		});
	}

	// ------------------------------------------------------------------
	// Молния — разряд по цели, в воде бьёт всех вокруг.
	// ------------------------------------------------------------------

	private static boolean thunder(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
		ServerLevel level = ctx.level();
		LivingEntity looked = Abilities.lookTarget(player, THUNDER_RANGE);
		// Strikes at the looked target's feet, or else at the pick point. Passing false to pick
		// ignores fluids, so aiming at water strikes the block beneath it.
		Vec3 strike = looked != null ? looked.position() : player.pick(THUNDER_RANGE, 0.0F, false).getLocation();
		LightningBolt bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.EVENT);
		// create may return null. Damage and effects below still apply without the bolt.
		if (bolt != null) {
			bolt.snapTo(strike);
			// Молния только для вида: урон считается ниже.
			bolt.setVisualOnly(true);
			bolt.setCause(player);
			level.addFreshEntity(bolt);
		}
		float damage = THUNDER_DAMAGE * ctx.power();
		// Уже поражённые цели не получают второй удар через воду.
		Set<LivingEntity> stunned = new HashSet<>();
		// The first pass hits hostiles only, within 3 blocks of the strike.
		for (LivingEntity mob : Abilities.hostilesAround(player, strike, THUNDER_RADIUS)) {
			mob.hurtServer(level, spell(player, player.damageSources().lightningBolt()), damage);
			stun(level, player, mob);
			stunned.add(mob);
		}
		// Water counts if the strike block holds water or the looked target is in water.
		boolean water = level.getFluidState(BlockPos.containing(strike)).is(FluidTags.WATER)
				|| (looked != null && looked.isInWater());
		if (water) {
			int struck = 0;
			for (LivingEntity swimmer : level.getEntitiesOfClass(LivingEntity.class,
					new AABB(strike, strike).inflate(THUNDER_WATER_RADIUS), LivingEntity::isAlive)) {
				// Unlike the first pass, any living non-friendly entity in water is hit here, not
				// only hostiles. Entities from the first pass are excluded through the stunned
				// set.
				if (swimmer == player || !swimmer.isInWater() || stunned.contains(swimmer)
						|| swimmer.position().distanceToSqr(strike) > THUNDER_WATER_RADIUS * THUNDER_WATER_RADIUS
						|| friendly(player, swimmer)) {
					continue;
				}
				swimmer.hurtServer(level, spell(player, player.damageSources().lightningBolt()), damage);
				stun(level, player, swimmer);
				struck++;
				if (Fx.enabled()) {
					level.sendParticles(ParticleTypes.ELECTRIC_SPARK, swimmer.getX(), swimmer.getY() + 0.5,
							swimmer.getZ(), 10, 0.4, 0.4, 0.4, 0.1);
				}
			}
			if (Fx.enabled()) {
				level.sendParticles(ParticleTypes.BUBBLE_POP, strike.x, strike.y + 0.2, strike.z,
						40, 3.0, 0.2, 3.0, 0.05);
				Fx.sound(level, strike, SoundEvents.GENERIC_EXTINGUISH_FIRE, 0.8F, 0.6F);
			}
			// The count covers only the water pass, so first-pass victims are not included.
			if (struck > 0) {
				Fx.title(player, Component.empty(),
						Component.translatable("elnofen.class.fx.water_shock", struck));
			}
		}
		if (Fx.enabled()) {
			level.sendParticles(ParticleTypes.ELECTRIC_SPARK, strike.x, strike.y + 1.0, strike.z,
					30, 1.0, 1.5, 1.0, 0.1);
			Fx.sound(level, strike, SoundEvents.LIGHTNING_BOLT_IMPACT, 0.8F, 1.0F);
			Fx.flash(player, 0xFFFFFFFF, 6);
			Fx.ringWave(player, strike, 0xFFF3A0, THUNDER_RADIUS, 6);
			Fx.shake(player, 0.6F, 8);
		}
		return true;
	}

	/** Урон заклинания того же типа, что и {@code base}, засчитанный игроку. */
	private static DamageSource spell(ServerPlayer player, DamageSource base) {
		// The direct entity is null and the causing entity is the player, so kills are credited to
		// the caster.
		return new DamageSource(base.typeHolder(), null, player);
	}

	/** Оглушение: сильное замедление, прерванное действие и остановленная навигация. */
	private static void stun(ServerLevel level, ServerPlayer player, LivingEntity mob) {
		// Amplifier 9 is Slowness X, attributed to the player.
		mob.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, THUNDER_STUN_TICKS, 9), player);
		mob.stopUsingItem();
		// Navigation is only stopped for Mob subclasses; other living entities just get slowness
		// and lose their item use.
		if (mob instanceof Mob concrete) {
			concrete.getNavigation().stop();
		}
		if (mob instanceof WarVillager villager) {
			villager.setMood(Mood.SHOCK, THUNDER_STUN_TICKS);
		}
		// Цели в металлической броне искрят всё время оглушения.
		if (metalArmor(mob)) {
			level.playSound(null, mob.blockPosition(), SoundEvents.CHAIN_BREAK, SoundSource.PLAYERS, 0.6F, 1.6F);
			if (Fx.enabled()) {
				for (int burst = 0; burst < THUNDER_STUN_TICKS; burst += 5) {
					Abilities.later(player, burst, () -> {
						// Each burst checks that the mob is alive, because the tasks outlive a
						// kill.
						if (mob.isAlive()) {
							level.sendParticles(ParticleTypes.ELECTRIC_SPARK, mob.getX(),
									mob.getY() + mob.getBbHeight() * 0.6, mob.getZ(), 4, 0.3, 0.4, 0.3, 0.05);
						}
					});
				}
			}
		}
	}

	private static boolean metalArmor(LivingEntity mob) {
		for (EquipmentSlot slot : ARMOR_SLOTS) {
			ItemStack stack = mob.getItemBySlot(slot);
			if (stack.isEmpty()) {
				continue;
			}
			// Only the registry path is compared, so any namespace with these prefixes counts.
			// Leather or diamond pieces return false.
			String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
			if (path.startsWith("iron_") || path.startsWith("golden_") || path.startsWith("chainmail_")
					|| path.startsWith("netherite_")) {
				return true;
			}
		}
		return false;
	}

	/** Свои: игроки той же команды, союзники, приручённые животные и жители невраждебных колоний. */
	private static boolean friendly(ServerPlayer owner, LivingEntity candidate) {
		// A player is judged by team alone and never reaches the ally or tame checks.
		if (candidate instanceof Player other) {
			return Teams.same(owner, other);
		}
		if (Allies.isAllyOf(candidate, owner)) {
			return true;
		}
		if (candidate instanceof TamableAnimal animal && animal.isTame()) {
			return true;
		}
		// A colonist is friendly only if its colony's relation to the owner is below HOSTILE. Any
		// other entity not matched above is not friendly.
		return candidate instanceof WarVillager colonist
				&& !Relations.stage(ColonyManager.colonyOf(colonist), owner).atLeast(Relations.Stage.HOSTILE);
	}
}
