package ru.elnofen.core.player;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.AttributeModifier.Operation;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * Automatic class effects - attribute modifiers and the light periodic effects.
 *
 * <p>The numbers live in {@link PlayerProgress}: an attribute is only touched
 * when its computed bonus value changes. Besides the modifiers, the periodic
 * regen, hunger floor, fire resistance and companion bonuses are applied.
 */
public final class ClassPassives {

	/**
	 * How many ticks between periodic effects.
	 */
	public static final int PERIOD = 40;

	/**
	 * Health restored per periodic tick for 1 point of regen.
	 */
	public static final float REGEN_PER_POINT = 0.25F;

	/**
	 * Hunger floor food levels are derived from this step in hungerFloor: tier 1 gives 7, tier 2
	 * gives 13, tier 3 and above give 18.
	 */
	private static final int HUNGER_FLOOR_STEP = 6;
	/**
	 * Number of PERIOD windows in one companion update cycle.
	 */
	private static final int PET_EVERY = 5;
	private static final double PET_RADIUS = 24.0D;
	private static final Identifier PET_HEALTH_ID =
			Identifier.fromNamespaceAndPath("elnofen", "pet_health");
	private static final Identifier PET_ATTACK_ID =
			Identifier.fromNamespaceAndPath("elnofen", "pet_attack");

	/**
	 * Each id is how apply finds and replaces its own modifier, so ids must stay distinct per
	 * attribute.
	 */
	private static final List<Passive> PASSIVES =
			List.of(
					new Passive(Effect.HEALTH_BONUS,
							Attributes.MAX_HEALTH, "path_health", Operation.ADD_VALUE),
					new Passive(Effect.SPEED_BONUS,
							Attributes.MOVEMENT_SPEED, "path_speed", Operation.ADD_MULTIPLIED_TOTAL),
					new Passive(Effect.ATTACK_BONUS,
							Attributes.ATTACK_DAMAGE, "path_attack", Operation.ADD_MULTIPLIED_TOTAL),
					new Passive(Effect.ARMOR_BONUS,
							Attributes.ARMOR, "path_armor", Operation.ADD_VALUE),
					new Passive(Effect.MINING_SPEED,
							Attributes.BLOCK_BREAK_SPEED, "char_mining", Operation.ADD_MULTIPLIED_TOTAL),
					new Passive(Effect.SAFE_FALL,
							Attributes.SAFE_FALL_DISTANCE, "char_fall", Operation.ADD_VALUE),
					new Passive(Effect.LUCK_BONUS,
							Attributes.LUCK, "char_luck", Operation.ADD_VALUE),
					new Passive(Effect.OXYGEN_BONUS,
							Attributes.OXYGEN_BONUS, "char_oxygen", Operation.ADD_VALUE),
					new Passive(Effect.KNOCKBACK_RESIST,
							Attributes.KNOCKBACK_RESISTANCE, "char_stand", Operation.ADD_VALUE));

	private ClassPassives() {
	}

	/**
	 * Recalculates the class attribute bonuses and applies the periodic and
	 * companion effects. A bonus of 0 removes its modifier.
	 */
	public static void apply(ServerPlayer player) {
		PlayerProgress c = PlayerProgress.get(player);
		for (Passive p : PASSIVES) {
			apply(player, p.attribute(), p.id(),
					c.modifier(p.effect()), p.operation());
		}

		tickPeriodic(player, c);
		tickPets(player, c);
	}

	/**
	 * Companions: the player's tamed animals nearby get the pet power tier
	 * as an ADD_MULTIPLIED_BASE modifier on health and attack, and are healed
	 * by the health gained.
	 */
	private static void tickPets(ServerPlayer player, PlayerProgress c) {
		if (player.isSpectator() || !player.isAlive()) {
			return;
		}
		// True for 40 consecutive ticks out of every 200 (ticks 0-39, 200-239, and so on). How
		// often pets are processed inside that window depends on how often apply is called.
		if ((player.tickCount / PERIOD) % PET_EVERY != 0) {
			return;
		}
		float tier = c.modifier(Effect.PET_POWER);
		for (TamableAnimal pet : player.level().getEntitiesOfClass(TamableAnimal.class,
				player.getBoundingBox().inflate(PET_RADIUS),
				p -> p.isAlive() && p.isTame() && p.isOwnedBy(player) && !Allies.isAlly(p))) {
			// Max health is read before the modifier so the difference can be healed. With base 20
			// and tier 0.5, max health becomes 30 and the pet heals 10. A lower tier gives a
			// negative difference and no healing.
			float before = pet.getMaxHealth();
			// ADD_MULTIPLIED_BASE adds amount*base; the modifier is only replaced when the tier changes.
			petModifier(pet, Attributes.MAX_HEALTH, PET_HEALTH_ID, tier);
			petModifier(pet, Attributes.ATTACK_DAMAGE, PET_ATTACK_ID, tier);
			float gained = pet.getMaxHealth() - before;
			if (gained > 0) {
				pet.heal(gained);
			}
		}
	}

	/**
	 * The modifier is permanent, so it stays on the pet. A tier of 0 or below removes it.
	 */
	private static void petModifier(LivingEntity pet, Holder<Attribute> attr, Identifier id, float pct) {
		AttributeInstance inst = pet.getAttribute(attr);
		if (inst == null) {
			return;
		}
		AttributeModifier cur = inst.getModifier(id);
		if (pct <= 0F) {
			if (cur != null) {
				inst.removeModifier(id);
			}
			return;
		}
		if (cur == null || cur.amount() != pct) {
			inst.addOrReplacePermanentModifier(new AttributeModifier(id, pct,
					AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
		}
	}

	private static void tickPeriodic(ServerPlayer player, PlayerProgress c) {
		if (player.isSpectator() || !player.isAlive()) {
			return;
		}

		float regen = c.modifier(Effect.REGEN);
		if (regen > 0F && player.getHealth() < player.getMaxHealth()) {
			// Example: regen 4 heals 1 health per call.
			player.heal(regen * REGEN_PER_POINT);
		}

		// The tier is rounded to the nearest whole number, so 1.5 becomes tier 2 with a floor of
		// 13. Negative tiers count as 0.
		int floor = hungerFloor(Math.round(c.modifier(Effect.HUNGER_FLOOR)));
		if (floor > 0) {
			var food = player.getFoodData();
			// This only raises food and never lowers it.
			if (food.getFoodLevel() < floor) {
				food.setFoodLevel(floor);
			}
		}

		// 80 ticks is twice PERIOD. It is ambient, with no particles and with an icon.
		if (c.modifier(Effect.FIRE_RESIST) > 0F) {
			player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE,
					80, 0, true, false, true));
		}
	}

	/**
	 * Minimum food level for a hunger floor tier: 0, 7, 13, then 18 for tier 3 and above.
	 */
	public static int hungerFloor(int tier) {
		return switch (Math.max(0, tier)) {
			case 0 -> 0;
			case 1 -> HUNGER_FLOOR_STEP + 1;
			case 2 -> HUNGER_FLOOR_STEP * 2 + 1;
			default -> HUNGER_FLOOR_STEP * 3;
		};
	}

	private static void apply(LivingEntity entity, Holder<Attribute> attribute,
			Identifier id, float value, Operation operation) {
		AttributeInstance inst = entity.getAttribute(attribute);
		if (inst == null) {
			return;
		}

		// Unlike petModifier, negative values are applied here. Only exactly 0 removes the
		// modifier.
		if (value == 0F) {
			// Zero - remove the modifier.
			if (inst.hasModifier(id)) {
				inst.removeModifier(id);
			}
			return;
		}

		AttributeModifier current = inst.getModifier(id);
		// The float widens to the same double that was stored, so this equality is exact and an
		// unchanged bonus is not re-added.
		if (current != null && current.amount() == value) {
			return;
		}

		// Transient modifiers are not saved with the entity, so these bonuses exist only through
		// apply.
		inst.addOrUpdateTransientModifier(new AttributeModifier(id, value, operation));
	}

	/**
	 * One passive bonus: an {@link Effect}, which attribute it goes to and with what operation.
	 */
	private record Passive(Effect effect, Holder<Attribute> attribute,
			Identifier id, Operation operation) {

		Passive(Effect effect, Holder<Attribute> attribute, String path, Operation operation) {
			this(effect, attribute, Identifier.fromNamespaceAndPath("elnofen", path), operation);
		}
	}
}
