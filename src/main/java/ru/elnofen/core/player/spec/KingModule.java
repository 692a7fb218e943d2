/*
 * Sets up the King's skill-ring nodes and three throne-bound abilities (roar, feast and thirst).
 * Each ability is wrapped in a ThroneCaster, whose canStart checks the colony and the throne
 * before cast hands off to the static method. Each ability method looks up the player's colony
 * through Realm.of and returns false with no effect when there is none. Durations are the base
 * tick constants scaled by ctx.power() and rounded. Feast and thirst write end ticks into
 * colony.stats and then call ColonyManager.markDirty, while roar hands its targets to
 * RealmBuffs.roar. Particles, titles and shakes run only when Fx.enabled().
 */
package ru.elnofen.core.player.spec;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmBuffs;
import ru.elnofen.core.realm.Throne;
import ru.elnofen.forge.Network;

/**
 * King specialisation: the war roar, the royal feast and the thirst for
 * battle, all bound to the throne.
 */
public final class KingModule implements SpecModule {

    /** Gold colour of the king's effects. */
    public static final int GOLD = 0xFFD75A;

    /**
     * Scaled by ctx.power() and rounded, so power 1.25 gives 7200 * 1.25 = 9000 ticks of buff.
     */
    public static final int ROAR_TICKS = 7_200; // 6 min rallying buff
    public static final int FEAST_TICKS = 12_000; // 10 min
    /**
     * Multiplied by progress.modifier(Effect.FEAST_RISK); with a modifier of 0.5 the chance is
     * 0.25 * 0.5 = 0.125.
     */
    public static final float FEAST_RISK = 0.25f; // baseline overeat chance
    public static final int THIRST_TICKS = 6_000; // 5 min

    /**
     * The count covers all members, including the advisor and leader, even though those two can
     * never be chosen to overeat.
     */
    private static final int MIN_FEAST_MEMBERS = 4;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.KING;
    }

    @Override
    public void nodes() {
        // The ROAR_RANGE and FEAST_RISK effects declared on these nodes are read back through
        // progress.modifier in roar and feast.
        ringNode(0, "k_king_0", Mood.STAR, Effect.REPUTATION_GAIN, 1.1f,
                Effect.RENOWN_GAIN, 1.1f);
        ringNode(1, "k_king_1", Mood.SHOCK, Effect.ALLY_RADIUS, 1.2f);
        ringNode(2, "k_king_2", Mood.FOOD, Effect.ROAR_RANGE, 35.0f);
        ringNode(3, "k_king_3", Mood.PARTY, Effect.FEAST_RISK, 0.5f);
    }

    @Override
    public void abilities() {
        // A war roar that buffs the player's own villagers nearby.
        ability("king_roar", 1, 1440, 0, 20, Ability.Kind.INSTANT,
                Items.GOAT_HORN, Mood.SHOCK, new ThroneCaster(KingModule::roar, false));
        // A feast for the whole colony, with a chance that someone overeats.
        ability("king_feast", 2, 600, 0, 0, Ability.Kind.BUFF,
                Items.COOKED_BEEF, Mood.FOOD, new ThroneCaster(KingModule::feast, false));
        // A battle lust for the colony; only castable from the throne.
        ability("king_thirst", 3, 1440, 0, 0, Ability.Kind.BUFF,
                Items.GOLDEN_HELMET, Mood.PARTY, new ThroneCaster(KingModule::thirst, true));

        // These sounds are keyed by the same ids passed to ability above, so an id must be renamed
        // in both places.
        Fx.castSound("king_roar", SoundEvents.RAVAGER_ROAR, 1f, 0.8f);
        Fx.castSound("king_feast", SoundEvents.PLAYER_BURP, 1f, 0.9f);
        Fx.castSound("king_thirst", SoundEvents.RAID_HORN.value(), 0.8f, 1.1f);
    }

    @Override
    public void onSpecChosen(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("elnofen.realm.hint.found"));
    }

    // ---- Ability: War Roar ------------------------------------------

    private static boolean roar(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        var level = ctx.level();
        var colony = Realm.of(player);
        if (colony == null) {
            return false;
        }
        // The radius is the larger of the ability's own range (20) and the ROAR_RANGE modifier, so
        // a modifier of 35 gives 35 blocks; it is squared to 1225 for comparisons without square
        // roots.
        double range = Math.max(ability.range(), progress.modifier(Effect.ROAR_RANGE));
        double rangeSq = range * range;

        List<WarVillager> target = new ArrayList<>();
        // The inflated box is a cube, so the squared-distance test below trims its corners to a
        // sphere, and ownVillager keeps only the player's own villagers.
        for (WarVillager entity : level.getEntitiesOfClass(WarVillager.class,
                player.getBoundingBox().inflate(range), WarVillager::isAlive)) {
            if (entity.distanceToSqr(player) <= rangeSq && Realm.ownVillager(player, entity)) {
                target.add(entity);
            }
        }

        // With no own villager in reach the cast reports failure and applies no buff or effects.
        if (target.isEmpty()) {
            return false;
        }

        RealmBuffs.roar(level, colony, target, ctx.now(), Math.round(ROAR_TICKS * ctx.power()));

        if (Fx.enabled()) {
            // The particle ring is capped at 12 blocks, while the ring wave below uses the full
            // range.
            Fx.ring(level, Fx.dust(GOLD, 1.4f), player.getX(), player.getY() + 0.3, player.getZ(),
                    Math.min(range, 12.0), 40, 0.02);
            Fx.ringWave(player, player.position(), GOLD, range, 16);
            Fx.shake(player, 0.4f, 8);
            Fx.title(player, Component.empty(),
                    Component.translatable("elnofen.realm.roar.title", target.size()));
        }
        return true;
    }

    // ---- Ability: The Royal Feast -----------------------------------

    private static boolean feast(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        var level = ctx.level();
        var colony = Realm.of(player);
        if (colony == null) {
            return false;
        }
        long now = ctx.now();

        // The feast is recorded before the overeat roll, so it stands either way.
        colony.stats.put("realm_feast_until",
                (int) (now + Math.round(FEAST_TICKS * ctx.power())));

        List<WarVillager> members = Realm.members(level, colony);
        List<WarVillager> diners = new ArrayList<>();
        for (WarVillager villager : members) {
            villager.setMood(Mood.FOOD, 100);
            villager.setPhrase("elnofen.realm.phrase.feast", 100);
            // Every member gets the feast mood and phrase, but the advisor and the leader are kept
            // out of the list that can overeat.
            if (!villager.getUUID().equals(colony.advisor) && !villager.isLeader()) {
                diners.add(villager);
            }
        }

        float risk = FEAST_RISK * progress.modifier(Effect.FEAST_RISK);
        // All three conditions must hold: with 5 members, at least one eligible diner and a risk
        // of 0.25, an overeat happens when nextFloat() is below 0.25.
        if (members.size() >= MIN_FEAST_MEMBERS && !diners.isEmpty()
                && level.getRandom().nextFloat() < risk) {
            // The victim is picked uniformly from the eligible diners only.
            WarVillager unlucky = diners.get(level.getRandom().nextInt(diners.size()));
            unlucky.setMood(Mood.TIRED, 60);
            unlucky.setPhrase("elnofen.realm.phrase.overeat", 60);
            // The name is read now so the delayed toast can still show it.
            String name = unlucky.getVillagerName();
            // Sixty ticks later the villager is checked again, because it may have died or been
            // removed meanwhile; only then does it take Float.MAX_VALUE generic damage and the
            // host gets a warning toast.
            Abilities.later(player, 60, () -> {
                if (unlucky.isAlive()) {
                    level.sendParticles(ParticleTypes.SMOKE, unlucky.getX(),
                            unlucky.getY() + 1.0, unlucky.getZ(), 12, 0.3, 0.4, 0.3, 0.02);
                    unlucky.hurtServer(level, level.damageSources().generic(), Float.MAX_VALUE);
                    Network.toast(player, Network.TOAST_WARN,
                            Component.translatable("elnofen.realm.toast.overeat"),
                            Component.translatable("elnofen.realm.toast.overeat.text", name));
                }
            });
        }

        // The host is fully restored and fed.
        player.setHealth(player.getMaxHealth());
        player.getFoodData().setFoodLevel(20);
        player.getFoodData().setSaturation(12f);
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, 120, 0));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, 120, 1));

        // Called after the stats and mood writes, so the level's colony data is flagged as
        // changed.
        ColonyManager.markDirty(level);

        if (Fx.enabled()) {
            Fx.burst(level, ParticleTypes.HAPPY_VILLAGER, player.position().add(0, 1, 0),
                    24, 1.2, 0.05);
            Fx.aura(player, GOLD, 4, 120);
            Fx.title(player, Component.empty(), Component.translatable(ability.nameKey()));
        }
        return true;
    }

    // ---- Ability: Thirst for Battle ---------------------------------

    private static boolean thirst(ServerPlayer player, PlayerProgress progress,
            Ability ability, Abilities.Ctx ctx) {
        var level = ctx.level();
        var colony = Realm.of(player);
        if (colony == null) {
            return false;
        }
        long now = ctx.now();
        // At power 1.5 this is 6000 * 1.5 = 9000 ticks.
        int ticks = Math.round(THIRST_TICKS * ctx.power());

        colony.stats.put("realm_thirst_until", (int) (now + ticks));
        // Both stats are written before the member loop, so applyModifiers runs against the new
        // thirst values.
        colony.stats.put("realm_thirst_now", 1);

        for (WarVillager member : Realm.members(level, colony)) {
            member.setMood(Mood.PARTY, 100);
            member.setPhrase("elnofen.realm.phrase.for_the_king", 100);
            RealmBuffs.applyModifiers(member, colony, now);
        }
        ColonyManager.markDirty(level);

        if (Fx.enabled()) {
            Fx.ringWave(player, player.position(), GOLD, 24.0, 20);
            Fx.beacon(player, player.position(), GOLD, 60);
            Fx.title(player,
                    Component.translatable("elnofen.realm.thirst.title"),
                    Component.translatable(ability.nameKey()));
        }
        return true;
    }

    /** A throne ability, refused while the throne is lost.
     *  {@code seated} additionally requires the player to sit on the throne. */
    private record ThroneCaster(Abilities.Caster inner, boolean seated)
            implements Abilities.Caster {

        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress progress,
                Ability ability, Abilities.Ctx ctx) {
            ColonyState colony = Realm.of(player);
            if (colony == null) {
                return false;
            }
            // Only this refusal sends an action-bar message and calls Abilities.reported; the
            // no-colony and not-seated refusals return false silently.
            if (Throne.lost(ctx.level(), colony, ctx.now())) {
                player.sendSystemMessage(Component.translatable("elnofen.realm.throne.lost"), true);
                Abilities.reported(player);
                return false;
            }
            // When seated is false the throne seat is ignored; only king_thirst is registered with
            // true.
            return !seated || Throne.seated(player, colony);
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress progress,
                Ability ability, Abilities.Ctx ctx) {
            // Casting adds no checks of its own, so the throne rules hold only through canStart.
            return inner.cast(player, progress, ability, ctx);
        }
    }
}
