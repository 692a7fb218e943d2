/*
 * Implements the paladin specialization. It registers four ring nodes and three abilities with
 * their cast sounds, and supplies each ability's handler. Wall grants absorption, resistance and
 * full knockback resistance for a power-scaled time and marks a "wall" state, which the static
 * onDamage handler reads to strike melee attackers back, using a short "wall_thorns" state as a
 * per-player cooldown. Light heals and cleanses the caster, friends and friendly or neutral colony
 * villagers, and burns hostile undead; bless writes colony chronicle, reputation and a colony line
 * at most once per cooldown per colony. Taunt pulls nearby hostile mobs and already-hostile colony
 * villagers onto the paladin.
 */
package ru.elnofen.core.player.spec;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.tags.EntityTypeTags;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingDamageEvent;

import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.player.Teams;

public final class PaladinModule implements SpecModule {

    /**
     * Durations are in ticks at 20 per second: at power 1 the wall lasts 18 s and its resistance 8
     * s.
     */
    private static final int WALL_TICKS = 18 * 20;
    private static final int WALL_RESIST_TICKS = 8 * 20;
    private static final String STATE_WALL = "wall";
    /**
     * The thorns state doubles as the reflect cooldown, so a player reflects at most one hit per
     * 10 ticks while the wall is up.
     */
    private static final String STATE_THORNS = "wall_thorns";
    private static final float THORNS_DAMAGE = 2f;
    private static final int THORNS_COOLDOWN = 10;

    private static final int GOLD = 0xFFD75A;

    private static final double LIGHT_RADIUS = 8.0;
    private static final float LIGHT_AMOUNT = 10f;
    /**
     * Healing grows by 0.1 per player level, with the bonus capped at 12.
     */
    private static final float LIGHT_PER_LEVEL = 0.1f;
    private static final float LIGHT_LEVEL_CAP = 12f;
    private static final String STAT_LIGHT_TICK = "paladin_light_tick";
    private static final String STAT_LIGHT_COUNT = "paladin_light";
    private static final int LIGHT_REPUTATION = 2;
    /**
     * 6000 ticks is five minutes at 20 ticks per second, counted per colony.
     */
    private static final long LIGHT_REPUTATION_COOLDOWN = 6000L;

    private static final double TAUNT_RADIUS = 10.0;
    /**
     * Also used by provokeVillagers as the window during which provoked villagers ignore the
     * paladin's allies.
     */
    private static final int TAUNT_RESIST_TICKS = 100;
    private static final int TAUNT_SHIELD_TICKS = 100;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.PALADIN;
    }

    @Override
    public void nodes() {
        // Each node index gets a mood icon and effect/value pairs; p_faith is the only node with
        // two pairs.
        ringNode(0, "p_faith", Mood.GUARD, Effect.ARMOR_BONUS, 4f,
            Effect.KNOCKBACK_RESIST, 0.15f);
        ringNode(1, "p_wall", Mood.STOP, Effect.HEALTH_BONUS, 6f);
        ringNode(2, "p_light", Mood.STAR, Effect.ABILITY_POWER, 1.25f);
        ringNode(3, "p_taunt", Mood.SHOCK, Effect.DAMAGE_FROM_VILLAGERS, 0.7f);
    }

    @Override
    public void abilities() {
        ability("paladin_wall", 1, 30, 0, 0, Ability.Kind.BUFF,
            Items.SHIELD, Mood.STOP, PaladinModule::wall);
        ability("paladin_light", 2, 30, 20, 8, Ability.Kind.CHANNEL,
            Items.GLOWSTONE_DUST, Mood.STAR, PaladinModule::light);
        ability("paladin_taunt", 3, 25, 0, 10, Ability.Kind.INSTANT,
            Items.BELL, Mood.SHOCK, PaladinModule::taunt);

        // Sounds are keyed by the same ids passed to ability(), so the strings must match exactly.
        Fx.castSound("paladin_wall", SoundEvents.SHIELD_BLOCK.value(), 1f, 0.9f);
        Fx.castSound("paladin_light", SoundEvents.BEACON_POWER_SELECT, 0.8f, 1.2f);
        Fx.castSound("paladin_taunt", SoundEvents.ANVIL_USE, 0.8f, 1.3f);
    }

    private static boolean wall(ServerPlayer player, PlayerProgress progress,
                                Ability ability, Abilities.Ctx ctx) {
        // Example: power 1.25 gives round(360 * 1.25) = 450 ticks; amplifier 1 on absorption is
        // level II.
        int duration = Math.round(WALL_TICKS * ctx.power());
        player.addEffect(new MobEffectInstance(MobEffects.ABSORPTION, duration, 1));
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE,
            Math.round(WALL_RESIST_TICKS * ctx.power()), 0));
        // The wall state lasts exactly as long as the absorption, so reflection stops together
        // with the buff.
        Abilities.setActive(player, STATE_WALL, duration);

        AttributeInstance knockback = player.getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (knockback != null) {
            // A fixed modifier id means a recast updates the same modifier instead of stacking;
            // adding 1.0 lifts knockback resistance to the attribute's maximum.
            knockback.addOrUpdateTransientModifier(new AttributeModifier(
                Abilities.ID_SHIELD_KB, 1.0, AttributeModifier.Operation.ADD_VALUE));
            // Removal is scheduled only when the attribute exists, matching the modifier that was
            // actually added.
            Abilities.later(player, duration, () ->
                Abilities.removeModifier(player, Attributes.KNOCKBACK_RESISTANCE,
                    Abilities.ID_SHIELD_KB));
        }

        if (Fx.enabled()) {
            ServerLevel level = ctx.level();
            Fx.burst(level, ParticleTypes.ENCHANTED_HIT,
                player.position().add(0, 1, 0), 20, 1.0, 0.1);
            Fx.ring(level, Fx.dust(GOLD, 1.3f),
                player.getX(), player.getY() + 0.2, player.getZ(), 1.5, 24, 0.04);
            Fx.column(level, ParticleTypes.END_ROD, player.position(), 3, 10);
            Fx.ringWave(player, player.position(), GOLD, 2.5, 10);
            Fx.aura(player, GOLD, 6, duration);
            Fx.title(player, Component.empty(),
                Component.translatable(ability.nameKey()));
        }
        return true;
    }

    public static void onDamage(final LivingDamageEvent event) {
        // Only players hit directly by a living attacker pass; requiring the direct entity to be
        // the causing entity, and excluding thorns and projectile damage, leaves melee-style hits.
        // Excluding thorns also stops two walled players from reflecting into each other.
        if (!(event.getEntity() instanceof ServerPlayer player)
                || !(event.getSource().getDirectEntity() instanceof LivingEntity attacker)
                || attacker != event.getSource().getEntity()
                || attacker == player
                || event.getSource().is(DamageTypes.THORNS)
                || event.getSource().is(DamageTypeTags.IS_PROJECTILE)
                || Teams.same(player, attacker)) {
            return;
        }
        // No reflect without an active wall, or while the short cooldown from the last reflect is
        // still running.
        if (!Abilities.active(player, STATE_WALL) || Abilities.active(player, STATE_THORNS)) {
            return;
        }
        // The cooldown is set before the attacker is hurt, so any damage chain triggered by that
        // hit finds it already in place.
        Abilities.setActive(player, STATE_THORNS, THORNS_COOLDOWN);
        ServerLevel level = player.level();
        // Thorns damage attributed to the player; onDamage ignores thorns, so this hit cannot
        // bounce back.
        attacker.hurtServer(level, player.damageSources().thorns(player), THORNS_DAMAGE);
        // The vector points from attacker to player; knockback pushes opposite to it, so the
        // attacker is thrown away from the paladin.
        attacker.knockback(0.8, player.getX() - attacker.getX(),
            player.getZ() - attacker.getZ(), null, 0f);
        Fx.sound(player, SoundEvents.SHIELD_BLOCK.value(), 0.8f, 1.2f);
        if (Fx.enabled()) {
            Fx.ring(level, ParticleTypes.ENCHANTED_HIT,
                player.getX(), player.getY() + 1, player.getZ(), 1.2, 16, 0.05);
        }
    }

    private static boolean light(ServerPlayer player, PlayerProgress progress,
                                 Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // Example: level 50 at power 1.25 gives (10 + min(12, 5)) * 1.25 = 18.75; at level 120 or
        // above the bonus stays at 12.
        float heal = (LIGHT_AMOUNT + Math.min(LIGHT_LEVEL_CAP, progress.level() * LIGHT_PER_LEVEL))
            * ctx.power();
        player.heal(heal);
        cleanse(player);
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                player.getX(), player.getY() + 1, player.getZ(), 12, 0.4, 0.6, 0.4, 0);
        }
        // Colony villagers are skipped here so they are healed only through bless, which checks
        // the colony's relation to the player.
        for (LivingEntity ally : Abilities.friendsOf(player, LIGHT_RADIUS)) {
            if (ally instanceof WarVillager) {
                continue;
            }
            ally.heal(heal);
            cleanse(ally);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    ally.getX(), ally.getY() + 1, ally.getZ(), 12, 0.4, 0.6, 0.4, 0);
            }
        }
        bless(level, player, heal, ctx.now());
        AABB area = player.getBoundingBox().inflate(LIGHT_RADIUS);
        // Undead hostile to the player take the same amount as magic damage credited to the
        // player, with no direct entity, and burn for 3 seconds.
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area, LivingEntity::isAlive)) {
            if (entity.is(EntityTypeTags.UNDEAD) && Abilities.hostileTo(player, entity)) {
                entity.hurtServer(level, new DamageSource(player.damageSources()
                    .magic().typeHolder(), null, player), heal);
                entity.igniteForSeconds(3f);
            }
        }
        if (Fx.enabled()) {
            Fx.ring(level, ParticleTypes.END_ROD, player.getX(), player.getY() + 0.2,
                player.getZ(), LIGHT_RADIUS, 32, 0.02);
            Fx.ringWave(player, player.position(), GOLD, LIGHT_RADIUS, 14);
            Fx.sound(player, SoundEvents.TOTEM_USE, 0.5f, 1.4f);
        }
        return true;
    }

    /**
     * Removes only poison, wither, blindness and freezing; every other effect stays.
     */
    private static void cleanse(LivingEntity entity) {
        entity.removeEffect(MobEffects.POISON);
        entity.removeEffect(MobEffects.WITHER);
        entity.removeEffect(MobEffects.BLINDNESS);
        if (entity.getTicksFrozen() > 0) {
            entity.setTicksFrozen(0);
        }
    }

    /**
     * Лечит и очищает жителей колоний, относящихся к игроку дружески или нейтрально.
     * Хронику, репутацию и реплику колонии пишем не чаще раза в
     * {@link #LIGHT_REPUTATION_COOLDOWN} тиков на колонию.
     */
    private static void bless(ServerLevel level, ServerPlayer player, float heal, long now) {
        // LinkedHashMap keeps, per colony, the first helped villager in scan order; that villager
        // voices the colony line.
        Map<ColonyState, WarVillager> helped = new LinkedHashMap<>();
        AABB area = player.getBoundingBox().inflate(LIGHT_RADIUS);
        for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class, area, LivingEntity::isAlive)) {
            ColonyState colony = ColonyManager.colonyOf(villager);
            // The box query is a cube; the squared-distance check trims it to a sphere of radius
            // 8.
            if (colony == null || villager.distanceToSqr(player) > LIGHT_RADIUS * LIGHT_RADIUS) {
                continue;
            }
            Relations.Stage stage = Relations.stage(colony, player);
            // Hostile or worse relations get no healing and no reputation.
            if (stage != Relations.Stage.FRIEND && stage != Relations.Stage.NEUTRAL) {
                continue;
            }
            villager.heal(heal);
            cleanse(villager);
            villager.setMood(Mood.HEAL, 30);
            helped.putIfAbsent(colony, villager);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.HAPPY_VILLAGER,
                    villager.getX(), villager.getY() + 1, villager.getZ(), 12, 0.4, 0.6, 0.4, 0);
            }
        }
        for (Map.Entry<ColonyState, WarVillager> entry : helped.entrySet()) {
            ColonyState colony = entry.getKey();
            int last = colony.stat(STAT_LIGHT_TICK);
            // A stored 0 means never blessed. Example: last 1000, now 5000 gives 4000 < 6000, so
            // this colony is skipped.
            if (last != 0 && now - last < LIGHT_REPUTATION_COOLDOWN) {
                continue;
            }
            // The tick is stored as an int, truncating now.
            colony.stats.put(STAT_LIGHT_TICK, (int) now);
            // The chronicle entry is written only while the light counter is still zero, before
            // stat(..., 1) is called on the next line.
            if (colony.stat(STAT_LIGHT_COUNT) == 0) {
                Chronicle.add(level, colony, "blessed", Chronicle.playerName(level, player.getUUID()));
            }
            colony.stat(STAT_LIGHT_COUNT, 1);
            ColonyManager.markDirty(level);
            ColonyManager.get().changeReputation(level, colony, player.getUUID(), LIGHT_REPUTATION);
            ColonyManager.get().taunt(level, colony, "blessed", entry.getValue(), 100L);
            Fx.title(player, Component.empty(),
                Component.translatable("elnofen.class.fx.blessed", colony.displayName()));
        }
    }

    private static boolean taunt(ServerPlayer player, PlayerProgress progress,
                                 Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // Counts mobs and villagers together for the title shown to the player.
        int taunted = 0;
        for (LivingEntity mob : Abilities.hostilesAround(player, player.position(), TAUNT_RADIUS)) {
            // Colony villagers are handled by provokeVillagers; living entities that are not a Mob
            // have no target to set.
            if (mob instanceof WarVillager || !(mob instanceof Mob monster)) {
                continue;
            }
            monster.setTarget(player);
            // Setting the last attacker as well as the target makes the mob treat the paladin as
            // the one who hit it.
            monster.setLastHurtByMob(player);
            taunted++;
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                    monster.getX(), monster.getY() + monster.getBbHeight() + 0.3,
                    monster.getZ(), 2, 0.2, 0.1, 0.2, 0);
            }
        }
        taunted += provokeVillagers(level, player, ctx.now());
        player.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, TAUNT_RESIST_TICKS, 0));
        if (taunted > 0) {
            Fx.title(player, Component.empty(),
                Component.translatable("elnofen.class.fx.taunted", taunted));
        }
        if (Fx.enabled()) {
            Fx.ring(level, Fx.dust(GOLD, 1.2f), player.getX(), player.getY() + 0.3,
                player.getZ(), TAUNT_RADIUS, 40, 0);
            Fx.ringWave(player, player.position(), GOLD, TAUNT_RADIUS, 10);
            Fx.shake(player, 0.3f, 6);
        }
        return true;
    }

    /**
     * Переключает на паладина жителей, которые и так враждебны: колония во вражде,
     * игрок под подозрением тревоги, либо житель уже атакует кого-то из союзников.
     * Союзников такие жители на время перестают выбирать целью.
     */
    private static int provokeVillagers(ServerLevel level, ServerPlayer player, long now) {
        // Friends are computed once and serve two purposes: detecting villagers already attacking
        // an ally, and making provoked villagers ignore those allies.
        List<LivingEntity> shielded = Abilities.friendsOf(player, TAUNT_RADIUS);
        Map<ColonyState, WarVillager> voices = new LinkedHashMap<>();
        int taunted = 0;
        AABB area = player.getBoundingBox().inflate(TAUNT_RADIUS);
        for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class, area, LivingEntity::isAlive)) {
            ColonyState colony = ColonyManager.colonyOf(villager);
            if (colony == null || villager.distanceToSqr(player) > TAUNT_RADIUS * TAUNT_RADIUS) {
                continue;
            }
            // Any one test is enough: colony relation HOSTILE or worse, the player under alarm
            // suspicion right now, or an attack target that is one of the shielded allies.
            boolean hostile = Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)
                || colony.alarmSuspectIs(player.getUUID(), now)
                || villager.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET)
                    .filter(shielded::contains).isPresent();
            if (!hostile) {
                continue;
            }
            // The target is written straight into brain memory, and the villager's target cooldown
            // for this player is cleared.
            villager.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, player);
            villager.clearTargetCooldown(player.getUUID());
            villager.setMood(Mood.ANGRY, 40);
            for (LivingEntity ally : shielded) {
                // Each ally is ignored until now + 100 ticks.
                villager.ignoreTarget(ally, now + TAUNT_RESIST_TICKS);
            }
            voices.putIfAbsent(colony, villager);
            taunted++;
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.ANGRY_VILLAGER,
                    villager.getX(), villager.getY() + villager.getBbHeight() + 0.3,
                    villager.getZ(), 2, 0.2, 0.1, 0.2, 0);
            }
        }
        // One "taunted" line per colony, voiced by its first provoked villager.
        for (Map.Entry<ColonyState, WarVillager> entry : voices.entrySet()) {
            ColonyManager.get().taunt(level, entry.getKey(), "taunted", entry.getValue(),
                TAUNT_SHIELD_TICKS);
        }
        return taunted;
    }
}
