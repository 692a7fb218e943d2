/*
 * Sets up the Necromancer's ring nodes and three abilities. Raise opens a timed "raise" state with
 * three charges. Drain hurts a hostile target, withers it and heals the caster. Army spawns
 * zombies and skeletons in a ring, twice as many at night, with lifetime and power taken from the
 * Allies helpers, and it is registered through Allies.commandable. The drain stream and the army's
 * rising effect are multi-tick animations: each step is scheduled with Abilities.later and
 * reschedules itself with a counter one lower until it reaches zero.
 */
package ru.elnofen.core.player.spec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.skeleton.AbstractSkeleton;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Allies;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;

/**
 * Necromancer specialisation: raising the dead, draining life and a raised
 * army that is larger on dark nights.
 */
public final class NecromancerModule implements SpecModule {

    /** Raise dead: how long the raise state stays active. */
    private static final int RAISE_WINDOW = 1_200; // 1 min
    /** Drain: range and damage. */
    private static final double DRAIN_RANGE = 10.0;
    /**
     * Scaled by ctx.power(); at power 1.25 the target takes 7.5 damage and the caster heals 7.5.
     */
    private static final float DRAIN_AMOUNT = 6f;
    private static final int DRAIN_WITHER_TICKS = 60;
    /**
     * This is both the number of stream steps and the divisor for each step's lerp fraction.
     */
    private static final int DRAIN_STREAM_TICKS = 10;
    /** Army: lifetime, spawn ring radius and size by day and night. */
    private static final int ARMY_LIFE = 1_800; // 1.5 min
    private static final double ARMY_RING = 2.0;
    private static final int ARMY_DAY = 3;
    private static final int ARMY_NIGHT = 6;
    private static final int ARMY_FLASH = 0x50501070;

    /** Rising animation: the dead pull themselves up step by step. */
    private static final int RISE_STEPS = 4;
    /**
     * 4 steps of 5 ticks each spread the rising effects over 20 ticks after the cast.
     */
    private static final int RISE_STEP_TICKS = 5;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.NECROMANCER;
    }

    @Override
    public void nodes() {
        ringNode(0, "n_pact", Mood.SKULL, Effect.SUMMON_TIME, 1.5f,
                Effect.DAMAGE_VS_MOBS, 1.15f);
        ringNode(1, "n_raise", Mood.MOON, Effect.PET_POWER, 0.25f);
        ringNode(2, "n_drain", Mood.EYE, Effect.ABILITY_POWER, 1.25f);
        ringNode(3, "n_army", Mood.SWORD, Effect.HEALTH_BONUS, 4f);
    }

    @Override
    public void abilities() {
        // Raise dead: opens a raise window with a few charges.
        ability("necro_raise", 1, 60, 0, 0, Ability.Kind.BUFF,
                Items.ROTTEN_FLESH, Mood.MOON, NecromancerModule::raise);
        // Drain is a targeted ability whose reach is DRAIN_RANGE, the same slot roar uses for its
        // range in the King module.
        ability("necro_drain", 2, 12, 0, DRAIN_RANGE,
                Ability.Kind.TARGETED, Items.FERMENTED_SPIDER_EYE, Mood.EYE, NecromancerModule::drain);
        ability("necro_army", 3, 90, 40,
                0, Ability.Kind.CHANNEL, Items.WITHER_SKELETON_SKULL, Mood.SWORD,
                Allies.commandable(NecromancerModule::army));

        Fx.castSound("necro_raise", SoundEvents.WITHER_AMBIENT, 0.5f, 0.7f);
        Fx.castSound("necro_drain", SoundEvents.ELDER_GUARDIAN_CURSE, 0.4f, 1.6f);
        Fx.castSound("necro_army", SoundEvents.WITHER_AMBIENT, 0.6f, 0.6f);
        // Army is a channelled ability, and this particle is tied to it by id.
        Fx.channelParticle("necro_army", ParticleTypes.SOUL);
    }

    // ---- Ability: Raise the Dead ------------------------------------

    private static boolean raise(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        // The same tick count sets the window and the aura length, so at power 1 both last 1200
        // ticks.
        int ticks = Math.round(RAISE_WINDOW * ctx.power());
        Abilities.setActive(player, "raise", ticks);
        // The charge count is always 3, whatever the power.
        Abilities.setRaiseCharges(player, 3);

        if (Fx.enabled()) {
            ctx.level().sendParticles(ParticleTypes.SCULK_SOUL, player.getX(),
                    player.getY() + 1.0, player.getZ(), 6, 0.4, 0.5, 0.4, 0.02);
            Fx.aura(player, ability.spec().color, 2, ticks);
        }
        return true;
    }

    // ---- Ability: Drain Life ----------------------------------------

    /**
     * Hits a hostile target with indirect magic, withers it if it survives and
     * heals the caster by the drained amount.
     */
    private static boolean drain(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        LivingEntity target = ctx.target();
        // A missing or non-hostile target ends the cast with false before any damage or healing.
        if (target == null || !Abilities.hostileTo(player, target)) {
            return false;
        }
        var level = ctx.level();
        float amount = DRAIN_AMOUNT * ctx.power();

        // The "draining" state is on only for the duration of the hurtServer call; endActive
        // clears it right away instead of waiting for the 2 ticks.
        Abilities.setActive(player, "draining", 2);
        target.hurtServer(level, player.damageSources().indirectMagic(player, player), amount);
        Abilities.endActive(player, "draining");

        // The caster heals the full computed amount, whatever damage the target actually took.
        if (target.isAlive()) {
            target.addEffect(new MobEffectInstance(MobEffects.WITHER, DRAIN_WITHER_TICKS, 0), player);
        }
        player.heal(amount);

        if (Fx.enabled()) {
            Vec3 from = target.getEyePosition();
            stream(player, level, from, DRAIN_STREAM_TICKS);
            level.sendParticles(ParticleTypes.HEART, player.getX(), player.getY() + 1.5,
                    player.getZ(), 3, 0.3, 0.2, 0.3, 0.0);
            Fx.ring(level, ParticleTypes.SOUL, target.getX(), target.getY() + 0.3,
                    target.getZ(), 1.0, 12, 0.03);
        }
        return true;
    }

    /** A soul stream: a chain of particles flies towards the caster one tick at a time. */
    private static void stream(ServerPlayer player, ServerLevel level, Vec3 from, int remaining) {
        if (remaining <= 0) {
            return;
        }
        Abilities.later(player, 1, () -> {
            Vec3 to = player.getEyePosition();
            // The fraction rises as the counter falls: remaining 10 gives t = 0 at the target and
            // remaining 1 gives t = 0.9, so the last particle stops short of the caster. The start
            // point is fixed at cast time, while the caster's eye position is read fresh at each
            // step.
            double t = 1.0 - remaining / (double) DRAIN_STREAM_TICKS;
            Vec3 point = from.lerp(to, t);
            Vec3 dir = to.subtract(from).normalize().scale(0.2);
            // With a count of 0, vanilla treats the offsets as a velocity, so each soul particle
            // moves along dir toward the caster.
            level.sendParticles(ParticleTypes.SOUL, point.x, point.y, point.z,
                    0, dir.x, dir.y, dir.z, 1.0);
            level.sendParticles(ParticleTypes.SCULK_SOUL, point.x, point.y - 0.2,
                    point.z, 1, 0.1, 0.1, 0.1, 0.0);
            stream(player, level, from, remaining - 1);
        });
    }

    // ---- Ability: Army of the Dead ----------------------------------

    private static boolean army(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        var level = ctx.level();
        // Dark skies give ARMY_NIGHT (6) spawns and daylight gives ARMY_DAY (3).
        boolean night = level.isDarkOutside();
        int count = night ? ARMY_NIGHT : ARMY_DAY;
        int life = Allies.lifetime(progress, ARMY_LIFE);
        float bonus = Allies.powerBonus(progress, ctx.power());

        List<Mob> raised = new ArrayList<>();
        for (int i = 0; i < count; i++) {
            // Even indices are zombies and odd ones skeletons, so nights give 3 of each and days
            // give 2 zombies and 1 skeleton.
            EntityType<? extends Mob> type = i % 2 == 0 ? EntityTypes.ZOMBIE : EntityTypes.SKELETON;
            // Spawns are spread evenly on a circle 2 blocks out: with 6 spawns the steps are 60
            // degrees apart, and i = 0 lands 2 blocks along +z.
            double angle = Math.PI * 2 * i / count;
            Vec3 pos = new Vec3(player.getX() + Math.sin(angle) * ARMY_RING, player.getY(),
                    player.getZ() + Math.cos(angle) * ARMY_RING);
            Mob ally = Allies.spawnAt(level, player, type, pos, life, "army");
            // A failed spawn is skipped and not counted; the cast fails only if every spawn
            // failed.
            if (ally == null) {
                continue;
            }
            Allies.empower(ally, bonus);
            raised.add(ally);
            // By night the raised skeletons shoot flaming arrows.
            if (night && ally instanceof AbstractSkeleton skeleton) {
                flameBow(level, skeleton);
            }
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.x, pos.y + 0.5,
                        pos.z, 8, 0.3, 0.5, 0.3, 0.02);
            }
        }
        if (raised.isEmpty()) {
            return false;
        }

        if (Fx.enabled()) {
            // Only allies that actually spawned get the rising effect.
            rise(player, level, raised, RISE_STEPS);
            Fx.ringAround(level, ParticleTypes.SOUL, raised, 0.8, 10);
            Fx.flash(player, ARMY_FLASH, 8);
            Fx.spiralAt(player, ability.spec().color, 3, 24);
            Fx.sound(player, SoundEvents.WITHER_SPAWN, 0.5f, 1.3f);
        }
        return true;
    }

    /** Enchants a skeleton's bow with Flame; if the enchantment cannot be
     *  looked up, the bow stays plain. */
    private static void flameBow(ServerLevel level, AbstractSkeleton skeleton) {
        ItemStack bow = skeleton.getMainHandItem();
        // Only a bow in the main hand is enchanted; any other held item is left as it is.
        if (!bow.is(Items.BOW)) {
            return;
        }
        try {
            // Both lookups throw when the entry is absent, which the catch below absorbs so the
            // army spawn goes on.
            bow.enchant(level.registryAccess()
                            .lookupOrThrow(Registries.ENCHANTMENT)
                            .getOrThrow(Enchantments.FLAME), 1);
        } catch (RuntimeException ignored) {}
    }

    /** The rising itself: the ground under every arrival breaks for a few ticks. */
    private static void rise(ServerPlayer player, ServerLevel level, List<Mob> raised, int remaining) {
        if (remaining <= 0) {
            return;
        }
        // Each step waits 5 ticks, so the first cracks appear 5 ticks after the cast. Allies that
        // died or were removed are skipped, block particles need a non-air block underneath, and
        // the step sound plays for every living ally.
        Abilities.later(player, RISE_STEP_TICKS, () -> {
            for (Mob ally : raised) {
                if (!ally.isAlive()) {
                    continue;
                }
                BlockPos under = ally.blockPosition().below();
                BlockState ground = level.getBlockState(under);
                if (!ground.isAir()) {
                    level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, ground),
                            ally.getX(), ally.getY() + 0.1, ally.getZ(),
                            10, 0.3, 0.1, 0.3, 0.0);
                }
                level.playSound(null, ally.blockPosition(), SoundEvents.SOUL_SAND_STEP,
                        SoundSource.HOSTILE, 0.6f, 0.7f);
            }
            rise(player, level, raised, remaining - 1);
        });
    }

}
