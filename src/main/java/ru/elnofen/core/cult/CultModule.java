/*
 * Registers the CULT_LEADER spec with the player system: four ring nodes of effect modifiers,
 * three abilities each bound to its own caster and cast sound, and two chat hints sent when the
 * spec is picked. Each caster works in two steps: canStart checks the player and target and
 * reports why it refuses, then cast applies the effect and returns false when nothing happened.
 * Every canStart goes through host, which resolves the cult's colony from the player's progress
 * and sends the no-cult message when there is none. Cast results are sized by ctx.power() and by
 * modifiers read from the player's progress.
 */
package ru.elnofen.core.cult;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.item.Items;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.ClassSync;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.realm.BodyDouble;

/**
 * "Cult Leader" path: three abilities and four ring nodes over the core of {@link Cult}.
 *
 * <ul>
 *   <li><b>Charm</b> (targeted) — turns a villager of the hosted colony into a
 *       follower; devoted villagers can't be charmed again, the leader only from
 *       cult level 3.</li>
 *   <li><b>Spirit</b> — leave the body and give orders through {@link CultOrders};
 *       the selected hotbar slot decides the order type.</li>
 *   <li><b>Faithful</b> — summons vexes of the cult's religion for a while.</li>
 * </ul>
 */
public final class CultModule implements SpecModule {
    /** Colour of the charm particles. */
    public static final int VIOLET = 0xB04CFF;

    /** Base spirit duration (ticks). */
    public static final int SPIRIT_TICKS = 1200;

    /**
     * Passed to ability() as cooldowns; CharmCaster.cast also multiplies the ability's cooldown by
     * Cult.cooldownMultiplier when it stores it.
     */
    public static final int CHARM_COOLDOWN_SEC = 1200;
    public static final int SPIRIT_COOLDOWN_SEC = 180;
    public static final int FAITHFUL_COOLDOWN_SEC = 1200;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.CULT_LEADER;
    }

    @Override
    public void nodes() {
        // Each node takes an index, an id, a mood icon and effect/value pairs; the last node
        // carries three pairs, the others two.
        ringNode(0, "k_cult_leader_0", Mood.MOON, Effect.CHARM_COOLDOWN, 0.5F, Effect.REPUTATION_GAIN, 1.1F);
        ringNode(1, "k_cult_leader_1", Mood.LOVE, Effect.CULT_SLOTS, 4.0F, Effect.CHARM_DURATION, 1.25F);
        ringNode(2, "k_cult_leader_2", Mood.EYE, Effect.SPIRIT_TIME, 1.5F, Effect.INTEL_LEVEL, 1.0F);
        ringNode(3, "k_cult_leader_3", Mood.STAR, Effect.CULT_SLOTS, 5.0F, Effect.CHARM_COOLDOWN, 0.25F,
                Effect.ALLY_RADIUS, 1.2F);
    }

    @Override
    public void abilities() {
        // The three ability ids are the same keys that Fx.castSound uses below, and each ability
        // gets its own caster instance.
        ability("cult_charm", 1, CHARM_COOLDOWN_SEC, 0, 6.0, Ability.Kind.TARGETED,
                Items.AMETHYST_SHARD, Mood.MOON, new CharmCaster());
        ability("cult_spirit", 2, SPIRIT_COOLDOWN_SEC, 0, 0.0, Ability.Kind.BUFF,
                Items.ENDER_EYE, Mood.EYE, new SpiritCaster());
        ability("cult_faithful", 3, FAITHFUL_COOLDOWN_SEC, 0, 0.0, Ability.Kind.INSTANT,
                Items.PHANTOM_MEMBRANE, Mood.SKULL, new FaithfulCaster());
        Fx.castSound("cult_charm", SoundEvents.ILLUSIONER_PREPARE_MIRROR, 0.8F, 1.2F);
        // SOUL_ESCAPE is a registry holder, so value() unwraps it to the SoundEvent that the other
        // two calls pass directly.
        Fx.castSound("cult_spirit", SoundEvents.SOUL_ESCAPE.value(), 1.0F, 0.7F);
        Fx.castSound("cult_faithful", SoundEvents.EVOKER_PREPARE_SUMMON, 1.0F, 0.9F);
    }

    @Override
    public void onSpecChosen(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("elnofen.realm.hint.cult"));
        player.sendSystemMessage(Component.translatable("elnofen.cult.commands_hint"));
    }

    /** The hosted cult, or a "no cult" toast. */
    private static ColonyState host(ServerPlayer player, PlayerProgress progress) {
        // Null means the player hosts no cult; the message goes to the action bar (overlay flag
        // true), and every caller must stop on null.
        ColonyState colony = Cult.host(player.level(), progress);
        if (colony == null) {
            player.sendSystemMessage(
                    Component.translatable("elnofen.cult.fail.no_cult"), true);
            Abilities.reported(player);
        }
        return colony;
    }

    /** Charm: turns a chosen villager into a follower. */
    private static final class CharmCaster implements Abilities.Caster {
        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress progress,
                                Ability ability, Abilities.Ctx ctx) {
            ColonyState colony = host(player, progress);
            if (colony == null) {
                return false;
            }
            // Checked after the host, so a player with no cult still gets the no-cult message;
            // this refusal goes through Abilities.silent instead of a translated message.
            if (BodyDouble.active(player)) {
                Abilities.silent(player);
                return false;
            }
            // an exposed cult cannot recruit
            if (Cult.exposed(colony)) {
                player.sendSystemMessage(
                        Component.translatable("elnofen.cult.fail.exposed"), true);
                Abilities.reported(player);
                return false;
            }
            // the target must be a villager of the hosted colony
            if (!(ctx.target() instanceof WarVillager villager)
                    || villager.getColonyId() != colony.id) {
                // Also reached for any non-villager target, including a null one, since instanceof
                // is false for null and the colony id is then never read.
                player.sendSystemMessage(
                        Component.translatable("elnofen.cult.fail.not_local"), true);
                Abilities.reported(player);
                return false;
            }
            // an already devoted soul can't be preached again
            if (Cult.isPermanent(colony, villager.getUUID())) {
                player.sendSystemMessage(Component.translatable(
                        "elnofen.cult.fail.devoted", villager.getVillagerName()), true);
                Abilities.reported(player);
                return false;
            }
            // the colony leader can only be charmed from cult level 3
            if (villager.isLeader() && Cult.level(progress) < 3) {
                player.sendSystemMessage(
                        Component.translatable("elnofen.cult.fail.elder"), true);
                Abilities.reported(player);
                return false;
            }
            // The first failing check decides which message the player sees, so the order of the
            // checks above is their priority.
            return true;
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress progress, Ability ability,
                            Abilities.Ctx ctx) {
            ServerLevel level = ctx.level();
            // Colony and target are fetched again rather than carried over from canStart; if
            // either is missing, the cast fails with no message.
            ColonyState colony = Cult.host(level, progress);
            if (colony == null || !(ctx.target() instanceof WarVillager villager)) {
                return false;
            }
            // Charm length is 12000 scaled by the duration multiplier and the cast power, e.g.
            // 1.25 × 1.0 gives 15000, shown in the message as 15000 / 1200 = 12.
            int duration = Math.round(12000F * Cult.durationMultiplier(progress) * ctx.power());
            // If Cult.charm refuses, no cooldown is stored and no message or effect is shown.
            if (!Cult.charm(level, colony, player.getUUID(), villager, duration, player)) {
                return false;
            }
            long now = ctx.now();
            // The ability's cooldown times the cult multiplier, floored at 20, e.g. 2400 × 0.25 =
            // 600; a small product such as 10 is raised to 20.
            int cooldown = Math.max(20, Math.round(
                    Abilities.cooldownFor(progress, ability) * Cult.cooldownMultiplier(progress)));
            // The write is handed to Abilities.later with a delay of 1 and captures now, so the
            // stored value is an absolute expiry narrowed to int, e.g. now 5000 plus 600 stores
            // 5600; it then marks progress dirty and syncs the client.
            Abilities.later(player, 1, () -> {
                progress.cooldowns.put(ability.id(), (int) (now + cooldown));
                PlayerProgress.markDirty(level.getServer());
                ClassSync.send(player, false);
            });
            // Slots and the permanent count are read only for the message.
            int slots = Cult.slots(level.getServer(), player.getUUID());
            player.sendSystemMessage(Component.translatable(
                    "elnofen.cult.charm.done", villager.getVillagerName(),
                    duration / 1200, Cult.permanentCount(colony), slots), true);
            // Particles and title are skipped when Fx is off; the cast still counts as done.
            if (Fx.enabled()) {
                Fx.ring(level, Fx.dust(VIOLET, 1.2F), villager.getX(),
                        villager.getY() + 0.2D, villager.getZ(), 1.2D, 16, 0.05D);
                Fx.burst(level, ParticleTypes.WITCH,
                        villager.position().add(0.0D, 1.5D, 0.0D), 12, 0.4D, 0.05D);
                Fx.title(player, Component.empty(), Component.translatable(
                        "elnofen.cult.charm.title", villager.getVillagerName()));
            }
            return true;
        }
    }

    /** Faithful: a coven of vexes for a while. */
    private static final class FaithfulCaster implements Abilities.Caster {
        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress progress,
                                Ability ability, Abilities.Ctx ctx) {
            // The same first two checks as charm, with no target checks; only the host failure
            // sends a message.
            return host(player, progress) != null && !BodyDouble.active(player);
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress progress, Ability ability,
                            Abilities.Ctx ctx) {
            ServerLevel level = ctx.level();
            // A null religion fails the cast even though canStart passed.
            Religion religion = Cult.religion(progress);
            if (religion == null) {
                return false;
            }
            // Lifetime is 1200 × power, plus 400 for HARVEST; at power 1.0 that is 1600, shown in
            // the title as 1600 / 20 = 80.
            int lifetime = Math.round(1200F * ctx.power())
                    + (religion == Religion.HARVEST ? 400 : 0);
            // 10 is the count requested; the title reports the returned number, and zero or less
            // fails the cast.
            int raised = CultVexes.summon(level, player, religion, 10, lifetime);
            if (raised <= 0) {
                return false;
            }
            if (Fx.enabled()) {
                Fx.ringWave(player, player.position(), religion.color, 6.0D, 12);
                Fx.burst(level, ParticleTypes.SOUL,
                        player.position().add(0.0D, 1.0D, 0.0D), 30, 1.5D, 0.05D);
                Fx.title(player, Component.empty(), Component.translatable(
                        "elnofen.cult.faithful.title", raised, lifetime / 20));
            }
            return true;
        }
    }

    /** Spirit: leave the body and command the followers from above. */
    private static final class SpiritCaster implements Abilities.Caster {
        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress progress,
                                Ability ability, Abilities.Ctx ctx) {
            // Also refused while riding something, with a message only when the host check is what
            // failed.
            return host(player, progress) != null
                    && !BodyDouble.active(player)
                    && !player.isPassenger();
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress progress, Ability ability,
                            Abilities.Ctx ctx) {
            // the ability's own duration
            int duration = Math.round(SPIRIT_TICKS * progress.modifier(Effect.SPIRIT_TIME)
                    * ctx.power());
            // Duration is SPIRIT_TICKS times the SPIRIT_TIME modifier times power, e.g. 1200 × 1.5
            // × 1.0 = 1800 ticks, shown in the title as 1800 / 20 = 90; if CultOrders.enterSpirit
            // refuses, no title is sent.
            if (!CultOrders.enterSpirit(player, duration)) {
                return false;
            }
            if (Fx.enabled()) {
                Fx.title(player, Component.empty(),
                        Component.translatable("elnofen.cult.spirit.title", duration / 20));
            }
            return true;
        }
    }
}
