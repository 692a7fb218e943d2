/*
 * Sets up the tsar specialization: four ring nodes of passive modifiers, three abilities with
 * their cast sounds, and a hint message sent when the spec is chosen. Each ability handler is
 * wrapped in RealmCaster, so a player without a realm is turned away in canStart before cast runs.
 * The handlers take the player's colony from Realm.of and the tick from ctx.now(), then hand off
 * to Call, Possession or CommandMode. When a handler refuses, it may send an action-bar message,
 * then calls Abilities.reported and returns false.
 */
package ru.elnofen.core.player.spec;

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
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.realm.Call;
import ru.elnofen.core.realm.CommandMode;
import ru.elnofen.core.realm.Possession;
import ru.elnofen.core.realm.Realm;

public final class TsarModule implements SpecModule {

    /**
     * Packed RGB colour for the ring wave shown when a call starts.
     */
    public static final int GOLD = 0xFFD75A;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.TSAR;
    }

    @Override
    public void nodes() {
        // Nodes 2 and 3 supply the CALL_PERIMETER and CALL_WARRIORS values that call() reads
        // through progress.modifier.
        ringNode(0, "k_tsar_0", Mood.STAR, Effect.REPUTATION_GAIN, 1.10f, Effect.RENOWN_GAIN, 1.10f);
        ringNode(1, "k_tsar_1", Mood.EYE, Effect.ALLY_RADIUS, 1.20f);
        ringNode(2, "k_tsar_2", Mood.SWORD, Effect.CALL_PERIMETER, 20f);
        ringNode(3, "k_tsar_3", Mood.STRONG, Effect.CALL_WARRIORS, 12f);
    }

    @Override
    public void abilities() {
        ability("tsar_call", 1, 3600, 0, 0, Ability.Kind.INSTANT, Items.GOAT_HORN, Mood.SWORD,
                new RealmCaster(TsarModule::call));
        ability("tsar_possess", 2, 3600, 0, 6, Ability.Kind.TARGETED, Items.CARVED_PUMPKIN, Mood.EYE,
                new RealmCaster(TsarModule::possess));
        ability("tsar_command", 3, 0, 0, 0, Ability.Kind.BUFF, Items.GOLDEN_HELMET, Mood.STAR,
                new RealmCaster(TsarModule::command));

        // The sound keys repeat the ability ids above, so renaming an ability means renaming its
        // key here too.
        Fx.castSound("tsar_call", SoundEvents.RAID_HORN.value(), 1.0f, 0.9f);
        Fx.castSound("tsar_possess", SoundEvents.ENDERMAN_TELEPORT, 0.8f, 0.7f);
        Fx.castSound("tsar_command", SoundEvents.BEACON_ACTIVATE, 0.6f, 1.2f);
    }

    @Override
    public void onSpecChosen(ServerPlayer player) {
        player.sendSystemMessage(Component.translatable("elnofen.realm.hint.found"));
    }

    /**
     * Refuses while a call is already active for the colony, and also when Call.start returns
     * null. Returns true only once a Call.State exists.
     */
    private static boolean call(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        ColonyState colony = Realm.of(player);
        if (colony == null) return false;
        if (Call.active(colony, ctx.now())) {
            player.sendSystemMessage(Component.translatable("elnofen.ability.tsar_call.busy"), true);
            Abilities.reported(player);
            return false;
        }
        // The modifier is rounded and then kept at 1 or more. For example, 12.4 gives 12, and 0.4
        // rounds to 0 and is raised to 1.
        int warriors = Math.max(1, Math.round(progress.modifier(Effect.CALL_WARRIORS)));
        double perimeter = progress.modifier(Effect.CALL_PERIMETER);
        Call.State started = Call.start(player, level, colony, Realm.members(level, colony), warriors, perimeter, ctx.now());
        if (started == null) {
            player.sendSystemMessage(Component.translatable("elnofen.ability.tsar_call.fail"), true);
            Abilities.reported(player);
            return false;
        }
        if (Fx.enabled()) {
            Fx.ringWave(player, player.position(), GOLD, 12, 16);
            // The title shows how many warriors are in the started state, not the count that was
            // requested.
            Fx.title(player, Component.empty(),
                    Component.translatable("elnofen.realm.call.title", started.warriors.size()));
        }
        return true;
    }

    /**
     * The target must be a WarVillager that Realm.ownVillager accepts and that is not the colony's
     * current advisor. Past those checks, the result comes straight from Possession.start, and no
     * message is sent from here if it fails.
     */
    private static boolean possess(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        ColonyState colony = Realm.of(player);
        if (colony == null || !(ctx.target() instanceof WarVillager villager)
                || !Realm.ownVillager(player, villager) || villager.getUUID().equals(colony.advisor)) {
            player.sendSystemMessage(Component.translatable("elnofen.ability.tsar_possess.fail"), true);
            Abilities.reported(player);
            return false;
        }
        return Possession.start(player, ctx.level(), colony, villager, ctx.now());
    }

    /**
     * Works as a toggle. A second cast while command mode is active exits it and counts as
     * success. Only a colony that passes Realm.isTsar may enter.
     */
    private static boolean command(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        ColonyState colony = Realm.of(player);
        if (colony == null || !Realm.isTsar(colony)) {
            player.sendSystemMessage(Component.translatable("elnofen.ability.tsar_command.fail"), true);
            Abilities.reported(player);
            return false;
        }
        if (CommandMode.active(player)) {
            CommandMode.exit(player, ctx.now());
            return true;
        }
        // When enter fails, no message is sent from here; only Abilities.reported is called.
        if (!CommandMode.enter(player, ctx.level(), colony, progress, ctx.now())) {
            Abilities.reported(player);
            return false;
        }
        return true;
    }

    // Refuses to start any tsar ability while the player has no realm.
    private record RealmCaster(Abilities.Caster inner) implements Abilities.Caster {

        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
            if (Realm.of(player) == null) {
                player.sendSystemMessage(Component.translatable("elnofen.realm.status.none"), true);
                Abilities.reported(player);
                return false;
            }
            return true;
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
            return inner.cast(player, progress, ability, ctx);
        }
    }
}
