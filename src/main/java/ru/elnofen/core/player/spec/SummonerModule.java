/*
 * Registers the summoner specialization: four ring nodes and three abilities, each cast wrapped by
 * Allies.commandable. Wolves, guard and vortex all spawn through Allies.spawn with a lifetime from
 * Allies.lifetime and apply their own setup. They then pass their list to summoned, which empowers
 * every minion by Allies.powerBonus and shows the ally count. The guard also pulls mobs hostile to
 * the owner onto itself. Each cast reports success only when at least one mob was spawned.
 */
package ru.elnofen.core.player.spec;

import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.item.Items;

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

/** Призыватель: призрачные псы, железный страж, вихрь вексов. */
public final class SummonerModule implements SpecModule {

    private static final int WOLF_LIFE = 900;
    private static final int WOLF_COUNT = 2;
    /**
     * Multiplier applied through Allies.scale to each wolf's attack damage.
     */
    private static final double GHOST_DAMAGE = 1.25;
    private static final int GOLEM_LIFE = 1200;
    /**
     * Ticks a freshly spawned golem stays invisible before a delayed task reveals it.
     */
    private static final int GOLEM_HIDDEN_TICKS = 10;
    /**
     * Radius around the golem within which hostile mobs are taunted.
     */
    private static final double GUARD_TAUNT_RADIUS = 8.0;
    private static final int VEX_LIFE = 400;
    private static final int VEX_COUNT = 3;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.SUMMONER;
    }

    @Override
    public void nodes() {
        // The node values feed modifiers read through Allies and the ability power, not by any
        // code in this module.
        ringNode(0, "su_bond", Mood.LOVE, Effect.SUMMON_TIME, 1.5f);
        ringNode(1, "su_wolves", Mood.HOUSE, Effect.PET_POWER, 0.25f);
        ringNode(2, "su_guard", Mood.GUARD, Effect.ABILITY_POWER, 1.2f);
        ringNode(3, "su_vortex", Mood.STAR, Effect.ABILITY_POWER, 1.3f);
    }

    @Override
    public void abilities() {
        ability("summoner_wolves", 1, 45, 20, 0, Ability.Kind.CHANNEL, Items.BONE,
                Mood.HOUSE, Allies.commandable(SummonerModule::wolves));
        ability("summoner_guard", 2, 75, 30, 0, Ability.Kind.CHANNEL, Items.IRON_BLOCK,
                Mood.GUARD, Allies.commandable(SummonerModule::guard));
        ability("summoner_vortex", 3, 45, 0, 0, Ability.Kind.INSTANT, Items.PHANTOM_MEMBRANE,
                Mood.STAR, Allies.commandable(SummonerModule::vortex));
        Fx.castSound("summoner_wolves", SoundEvents.EVOKER_PREPARE_SUMMON, 0.8f, 1.0f);
        Fx.castSound("summoner_guard", SoundEvents.EVOKER_PREPARE_SUMMON, 0.8f, 0.8f);
        Fx.castSound("summoner_vortex", SoundEvents.VEX_CHARGE, 0.8f, 1.0f);
        Fx.channelParticle("summoner_wolves", ParticleTypes.SOUL);
    }

    // ---- Псы клятвы ----------------------------------------------------

    private static boolean wolves(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // The same life value drives both the spawn lifetime and the effect durations, so
        // invisibility and glow end when the wolf's time does.
        int life = Allies.lifetime(p, WOLF_LIFE);
        List<Wolf> pack = Allies.spawn(level, player, EntityTypes.WOLF,
                Allies.countFor(WOLF_COUNT, ctx.power()), life, "ghost");
        for (Wolf w : pack) {
            // Taming binds the wolves to the caster as owner.
            w.tame(player);
            // Призрачные псы: невидимы, но подсвечены и не горят.
            w.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, life, 0, false, false, false));
            w.addEffect(new MobEffectInstance(MobEffects.GLOWING, life, 0, false, false, false));
            w.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, life, 0, false, false, false));
            Allies.scale(w, Attributes.ATTACK_DAMAGE, GHOST_DAMAGE);
            if (Fx.enabled()) {
                Fx.column(level, ParticleTypes.SOUL, w.position(), 1.5, 10);
                level.sendParticles(ParticleTypes.SOUL, w.getX(), w.getY() + 0.3, w.getZ(),
                        12, 0.4, 0.2, 0.4, 0.03);
                level.playSound(null, w.blockPosition(), SoundEvents.SOUL_ESCAPE.value(),
                        SoundSource.PLAYERS, 0.8f, 0.9f);
            }
        }
        summoned(player, p, a, ctx, pack, SoundEvents.EVOKER_CAST_SPELL, 1.0f);
        // An empty pack means the cast failed, and summoned has already done nothing.
        return !pack.isEmpty();
    }

    // ---- Железная стража ----------------------------------------------

    private static boolean guard(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // The golem count is fixed at 1 and, unlike wolves and vexes, is not scaled by cast power.
        List<IronGolem> pair = Allies.spawn(level, player, EntityTypes.IRON_GOLEM, 1, Allies.lifetime(p, GOLEM_LIFE), "guard");
        for (IronGolem g : pair) {
            g.setPlayerCreated(true);
            // Голем на миг появляется невидимым.
            g.setInvisible(true);
            // The reveal is scheduled against the player, so it runs GOLEM_HIDDEN_TICKS after the
            // spawn.
            Abilities.later(player, GOLEM_HIDDEN_TICKS, () -> g.setInvisible(false));
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.POOF, g.getX(), g.getY() + 1.0, g.getZ(),
                        40, 0.6, 1.0, 0.6, 0.05);
                Fx.column(level, ParticleTypes.ENCHANT, g.position(), 3.0, 12);
                level.playSound(null, g.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.PLAYERS, 1.0f, 0.8f);
            }
            // Страж перетягивает на себя враждебных хозяину мобов рядом.
            int taunted = provoke(player, g, ctx.now());
            if (taunted > 0) {
                Fx.title(player, Component.empty(), Component.translatable(
                        "elnofen.fx.subtitle.guard_taunt", taunted));
            }
        }
        summoned(player, p, a, ctx, pair, SoundEvents.IRON_GOLEM_REPAIR, 0.8f);
        return !pair.isEmpty();
    }

    /**
     * Переводит на стража враждебных хозяину мобов в радиусе и возвращает их число.
     */
    private static int provoke(ServerPlayer owner, IronGolem guard, long now) {
        // Skips the golem itself, non-Mob entities and anything Allies does not judge hostile to
        // the owner at time now. Each remaining mob targets the guard and treats it as its last
        // attacker.
        int n = 0;
        for (LivingEntity e : guard.level().getEntitiesOfClass(LivingEntity.class,
                guard.getBoundingBox().inflate(GUARD_TAUNT_RADIUS), LivingEntity::isAlive)) {
            if (e == guard) continue;
            if (!(e instanceof Mob mob)) continue;
            if (!Allies.hostileToOwner(owner, e, now)) continue;
            mob.setTarget(guard);
            mob.setLastHurtByMob(guard);
            if (e instanceof WarVillager h) {
                // War villagers also get the guard written into their brain's ATTACK_TARGET
                // memory, so brain-driven targeting points at the guard as well as setTarget.
                h.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, guard);
            }
            n++;
            // Particles need a ServerLevel, so the cast guards against the golem being in any
            // other level type.
            if (Fx.enabled() && guard.level() instanceof ServerLevel sl)
                sl.sendParticles(ParticleTypes.ANGRY_VILLAGER, mob.getX(), mob.getY() + mob.getBbHeight() + 0.3,
                        mob.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
        }
        return n;
    }

    // ---- Вихрь ---------------------------------------------------------

    private static boolean vortex(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        int life = Allies.lifetime(p, VEX_LIFE);
        List<Vex> flock = Allies.spawn(level, player, EntityTypes.VEX,
                Allies.countFor(VEX_COUNT, ctx.power()), life, "vex");
        for (Vex v : flock) {
            // Vexes are tied to the caster's block position at spawn time, not to the moving
            // player.
            v.setBoundOrigin(player.blockPosition());   // не убегают за круг
            // The vex's own limited-life timer is set 20 ticks past the lifetime handed to
            // Allies.spawn.
            v.setLimitedLife(life + 20);
        }
        if (!flock.isEmpty() && Fx.enabled()) Fx.spiral(player, ParticleTypes.ENCHANT, 0.6, 2.0, 3, 16);
        summoned(player, p, a, ctx, flock, SoundEvents.EVOKER_CAST_SPELL, 1.2f);
        return !flock.isEmpty();
    }

    /**
     * Returns at once on an empty list, so failed casts get no empowerment or effects. The power
     * bonus is computed once and applied to every minion. The subtitle shows the caster's current
     * ally count against the literal 6.
     */
    private static void summoned(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx,
                                 List<? extends Mob> minions,
                                 SoundEvent sfx, float pitch) {
        if (minions.isEmpty()) return;
        float power = Allies.powerBonus(p, ctx.power());
        for (Mob m : minions) {
            Allies.empower(m, power);
        }
        if (Fx.enabled()) {
            Fx.spiralAt(player, a.spec().color, 2, 20);
            Fx.title(player, Component.empty(), Component.translatable(
                    "elnofen.fx.subtitle.allies", Allies.of(player).size(), 6));
            Fx.sound(player, sfx, 0.8f, pitch);
        }
    }

}
