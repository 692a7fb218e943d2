/*
 * Builds the realm command tree and a top-level answer command on a given Brigadier root, and
 * implements each command as a static handler. A handler resolves the calling player, finds the
 * realm as a ColonyState, and hands the work to Realm, Advisor, Possession, CommandMode, Vault,
 * Petitions, Network or ColonyManager. Handlers return 1 on success; on refusal they send a
 * translated failure through fail or ownRealm and return 0, though questions and enemy return
 * counts instead. Handlers that write colony fields or stats directly call ColonyManager.markDirty
 * afterwards. Suggestion providers offer style keys, topic keys, online player names and realm
 * member names.
 */
package ru.elnofen.core.realm;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.cult.CultCommands;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.forge.Network;

/**
 * The realm commands, attached to the given root: founding a city, the
 * possession skills, the ruler's orders to his villagers.
 */
public final class RealmCommands {

    private RealmCommands() {}

    /**
     * Offers every CityStyle key for the found style argument; suggestions are only hints, and
     * found still checks the typed word through CityStyle.byName.
     */
    private static final SuggestionProvider<CommandSourceStack> STYLES = (ctx, b) -> {
        for (CityStyle style : CityStyle.values()) b.suggest(style.key());
        return b.buildFuture();
    };

    /**
     * Offers every Realm.Topic key for the delegate topic argument; delegate still checks the word
     * with Realm.Topic.byName and fails on an unknown one.
     */
    private static final SuggestionProvider<CommandSourceStack> TOPICS = (ctx, b) -> {
        for (Realm.Topic topic : Realm.Topic.values()) b.suggest(topic.key());
        return b.buildFuture();
    };

    /**
     * Cult commands are registered on the same root before the realm branch. A bare realm runs the
     * same status handler as realm status. The rage, shout and release literals map to
     * possessSkill indexes 0, 1 and 2. Enemy and pardon share one handler and differ only in its
     * boolean flag. The name and villager arguments are greedy, so they take the rest of the
     * input, spaces included.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        CultCommands.attach(root);
        root
            .then(Commands.literal("realm")
                .executes(ctx -> status(ctx.getSource()))
                .then(Commands.literal("found")
                    .executes(ctx -> foundAsk(ctx.getSource()))
                    .then(Commands.argument("style", StringArgumentType.word())
                        .suggests(STYLES)
                        .executes(ctx -> found(ctx.getSource(),
                            StringArgumentType.getString(ctx, "style")))))
                .then(Commands.literal("status")
                    .executes(ctx -> status(ctx.getSource())))
                .then(Commands.literal("questions")
                    .executes(ctx -> questions(ctx.getSource())))
                .then(Commands.literal("name")
                    .then(Commands.argument("name", StringArgumentType.greedyString())
                        .executes(ctx -> rename(ctx.getSource(),
                            StringArgumentType.getString(ctx, "name")))))
                .then(Commands.literal("advisor")
                    .executes(ctx -> advisorInfo(ctx.getSource()))
                    .then(Commands.literal("follow")
                        .executes(ctx -> advisorFollow(ctx.getSource(), true)))
                    .then(Commands.literal("stay")
                        .executes(ctx -> advisorFollow(ctx.getSource(), false))))
                .then(Commands.literal("plan")
                    .executes(ctx -> plan(ctx.getSource())))
                .then(Commands.literal("inv")
                    .executes(ctx -> inv(ctx.getSource())))
                .then(Commands.literal("rage")
                    .executes(ctx -> possessSkill(ctx.getSource(), 0)))
                .then(Commands.literal("shout")
                    .executes(ctx -> possessSkill(ctx.getSource(), 1)))
                .then(Commands.literal("release")
                    .executes(ctx -> possessSkill(ctx.getSource(), 2)))
                .then(Commands.literal("command")
                    .executes(ctx -> commandExit(ctx.getSource())))
                .then(Commands.literal("enemy")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(ctx -> enemy(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player"), true))))
                .then(Commands.literal("pardon")
                    .then(Commands.argument("player", StringArgumentType.word())
                        .suggests(PLAYERS)
                        .executes(ctx -> enemy(ctx.getSource(),
                            StringArgumentType.getString(ctx, "player"), false))))
                .then(Commands.literal("promote")
                    .then(Commands.literal("auto")
                        .executes(ctx -> promoteAuto(ctx.getSource())))
                    .then(Commands.argument("villager", StringArgumentType.greedyString())
                        .suggests(MEMBERS)
                        .executes(ctx -> promote(ctx.getSource(),
                            StringArgumentType.getString(ctx, "villager")))))
                .then(Commands.literal("delegate")
                    .executes(ctx -> delegateInfo(ctx.getSource()))
                    .then(Commands.argument("topic", StringArgumentType.word())
                        .suggests(TOPICS)
                        .then(Commands.literal("on")
                            .executes(ctx -> delegate(ctx.getSource(),
                                StringArgumentType.getString(ctx, "topic"), true)))
                        .then(Commands.literal("off")
                            .executes(ctx -> delegate(ctx.getSource(),
                                StringArgumentType.getString(ctx, "topic"), false)))))
            );

        // answer <id> <choice> — the reply to an advisor question.
        root.then(Commands.literal("answer")
            .then(Commands.argument("id", IntegerArgumentType.integer(1))
                .then(Commands.argument("choice", IntegerArgumentType.integer(0))
                    .executes(ctx -> answer(ctx.getSource(),
                        IntegerArgumentType.getInteger(ctx, "id"),
                        IntegerArgumentType.getInteger(ctx, "choice"))))));
    }

    // --- suggestions ---------------------------------------------------------

    private static final SuggestionProvider<CommandSourceStack> PLAYERS = (ctx, b) -> {
        // Lists every online player, including the caller; enemy itself rejects the caller and
        // players loyal to the realm.
        for (ServerPlayer player : ctx.getSource().getServer().getPlayerList().getPlayers())
            b.suggest(player.getName().getString());
        return b.buildFuture();
    };

    private static final SuggestionProvider<CommandSourceStack> MEMBERS = (ctx, b) -> {
        // getPlayer gives null for a source that is not a player, such as the server console, so
        // such sources get no member suggestions.
        ServerPlayer player = ctx.getSource().getPlayer();
        ColonyState colony = player == null ? null : Realm.of(player);
        if (colony != null)
            for (WarVillager v : Realm.members(player.level(), colony)) {
                String name = v.getVillagerName();
                // Unnamed villagers are left out because promote can only find a villager by its
                // name.
                if (name != null && !name.isEmpty()) b.suggest(name);
            }
        return b.buildFuture();
    };

    // --- the commands --------------------------------------------------------

    private static ServerPlayer player(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // getPlayerOrException throws CommandSyntaxException for a non-player source; Brigadier
        // reports it to the sender, so no handler body runs without a player.
        return source.getPlayerOrException();
    }

    /**
     * Returning 0 lets every handler end a refusal with a single return fail(...) statement.
     */
    private static int fail(CommandSourceStack source, String key, Object... args) {
        source.sendFailure(Component.translatable(key, args));
        return 0;
    }

    /** Asks the ruler which style to found the realm in; the first option is the local (biome) style. */
    private static int foundAsk(CommandSourceStack source) throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        PlayerProgress progress = PlayerProgress.get(player);
        // The checks run in this order, so a player who fails several of them sees only the first
        // message: ruler class, then not a cult leader, then the overworld, then no realm already
        // held.
        if (!Realm.isRulerClass(player)) return fail(source, "elnofen.realm.fail.not_ruler");
        if (progress.spec() == PlayerSpec.CULT_LEADER) return fail(source, "elnofen.realm.fail.cult");
        if (player.level().dimension() != Level.OVERWORLD) return fail(source, "elnofen.realm.fail.dimension");
        if (Realm.of(player) != null) return fail(source, "elnofen.realm.fail.already");
        net.minecraft.server.level.ServerLevel level = player.level();
        // The villager type of the biome at the player's feet gives a path that is tried as a
        // style name; when CityStyle.byName finds no match, OAKWOOD stands in as the local style.
        String around = net.minecraft.world.entity.npc.villager.VillagerType
            .byBiome(level.getBiome(player.blockPosition())).identifier().getPath();
        CityStyle local = CityStyle.byName(around);
        // Option 0 is the local style and options 1 to n follow CityStyle.values() in order, which
        // is why the callback maps a choice c above 0 to byOrdinal(c - 1). For example, choice 3
        // gives byOrdinal(2), the third declared style. The local style can therefore appear
        // twice, once as option 0 and once in the list.
        java.util.List<Component> options = new ArrayList<>();
        options.add(Component.translatable("elnofen.realm.style.local",
            Component.translatable(local == null ? CityStyle.OAKWOOD.nameKey() : local.nameKey())));
        for (CityStyle style : CityStyle.values())
            options.add(Component.translatable(style.nameKey()));
        // The callback captures the UUID rather than the player object and looks the ruler up
        // again when the answer arrives, because he may have logged off by then.
        java.util.UUID uuid = player.getUUID();
        int id = Advisor.ask(level, null, uuid, null,
            Component.translatable("elnofen.realm.question.style"),
            Component.translatable("elnofen.realm.question.style.text"), options, 0, 6000,
            (lvl, colony, choice, byAdvisor) -> {
                ServerPlayer ruler = lvl.getServer().getPlayerList().getPlayer(uuid);
                // When the advisor closes the question itself, no realm is founded; the ruler, if
                // online, only hears that the question was closed.
                if (byAdvisor) {
                    // Not answered by the ruler: only tell him the question is closed.
                    if (ruler != null) ruler.sendSystemMessage(Component
                        .translatable("elnofen.realm.question.closed"), true);
                    return;
                }
                if (ruler == null) return;
                CityStyle picked = choice <= 0 ? (local == null ? CityStyle.OAKWOOD : local)
                    : CityStyle.byOrdinal(choice - 1);
                // Realm.found returns a translation key describing the refusal, or null once
                // founding starts. The foundAsk checks ran only when the question was asked, so
                // any later refusal arrives here and is shown in red.
                String error = Realm.found(ruler, picked);
                if (error != null)
                    ruler.sendSystemMessage(Component.translatable(error)
                        .withStyle(net.minecraft.ChatFormatting.RED));
            });
        // A negative id from Advisor.ask means no question was opened.
        return id < 0 ? fail(source, "elnofen.realm.fail.question") : 1;
    }

    private static int found(CommandSourceStack source, String styleName)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        // Unlike foundAsk, this path makes no checks of its own; every refusal comes back from
        // Realm.found as a translation key.
        CityStyle style = CityStyle.byName(styleName);
        if (style == null) return fail(source, "elnofen.realm.fail.style", styleName);
        String error = Realm.found(player, style);
        if (error != null) return fail(source, error);
        source.sendSuccess(() -> Component.translatable("elnofen.realm.founding",
            Component.translatable(style.nameKey())), false);
        return 1;
    }

    private static int status(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        // Uses ofTeam rather than the ownRealm lookup, so team members can see the status of their
        // team's realm.
        ColonyState colony = Realm.ofTeam(player);
        if (colony == null) {
            // With no realm the reply goes out as success text, but the command still returns 0.
            if (Realm.isRulerClass(player))
                source.sendSuccess(() -> Component.translatable("elnofen.realm.status.none"), false);
            else
                source.sendSuccess(() -> Component.translatable("elnofen.realm.fail.not_ruler"), false);
            return 0;
        }
        net.minecraft.server.level.ServerLevel level = player.level();
        java.util.List<WarVillager> alive = Realm.members(level, colony);
        WarVillager advisor = Realm.advisor(level, colony);
        PlayerSpec spec = Realm.spec(colony);
        // The arguments are the display name, the ruler spec or "?" when unknown, the style, the
        // living member count, the population cap and the altar position.
        MutableComponent text = Component.translatable("elnofen.realm.status",
            colony.displayName(),
            spec == null ? Component.literal("?") : Component.translatable(spec.nameKey()),
            Component.translatable(Realm.style(colony).nameKey()),
            alive.size(), colony.popCap(), colony.altarPos.toShortString());
        text.append("\n").append(Component.translatable("elnofen.realm.status.advisor",
            advisor == null ? Component.translatable("elnofen.realm.status.no_advisor")
                : Component.literal(advisor.getVillagerName()),
            Component.translatable(Realm.advisorFollows(colony)
                ? "elnofen.realm.advisor.follow" : "elnofen.realm.advisor.stay")));
        // Builds a comma-separated list of delegated topics; any marks whether a separator is
        // needed, so topics A and B give "A, B" and no topics give the none text.
        MutableComponent delegated = Component.empty();
        boolean any = false;
        for (Realm.Topic topic : Realm.Topic.values())
            if (Realm.delegated(colony, topic)) {
                if (any) delegated.append(", ");
                delegated.append(Component.translatable(topic.nameKey()));
                any = true;
            }
        text.append("\n").append(Component.translatable("elnofen.realm.status.delegated",
            any ? delegated : Component.translatable("elnofen.realm.status.delegated.none")));
        // The open-question line is added only when the player has at least one open question.
        int open = Advisor.questionsOf(player.getUUID()).size();
        if (open > 0) text.append("\n").append(Component.translatable(
            "elnofen.realm.status.questions", open));
        source.sendSuccess(() -> text, false);
        return 1;
    }

    /** Resends the player's open questions; returns how many were sent. */
    private static int questions(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        // Returns the number resent, so the result is 0 when nothing is open, even though the none
        // message goes out as success.
        int n = Advisor.resend(player);
        if (n == 0) source.sendSuccess(() -> Component
            .translatable("elnofen.realm.question.none"), false);
        return n;
    }

    // --- the vault -----------------------------------------------------------

    /** {@code realm inv} — opens the vault of the player's team's realm. */
    public static int inv(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        // Like status and plan, this looks up the realm through the player's team.
        ColonyState colony = Realm.ofTeam(player);
        if (colony == null) return fail(source, "elnofen.realm.status.none");
        Vault.open(player, player.level(), colony);
        return 1;
    }

    // --- the possession skills -----------------------------------------------

    /** rage = 0, shout = 1, release = 2. */
    private static int possessSkill(CommandSourceStack source, int which)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        // Every skill needs an active possession; without one, nothing is called.
        if (!Possession.active(player))
            return fail(source, "elnofen.realm.possess.none");
        // The default branch covers index 2 (release) and any other value; release always counts
        // as success, while rage and shout report what Possession returns.
        boolean ok = switch (which) {
            case 0 -> Possession.rage(player);
            case 1 -> Possession.shout(player);
            default -> { Possession.end(player, null); yield true; }
        };
        return ok ? 1 : 0;
    }

    // --- the ruler commands --------------------------------------------------

    private static int commandExit(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        if (CommandMode.active(player)) {
            // The current game time is passed on, so CommandMode gets the moment of exit.
            CommandMode.exit(player, player.level().getGameTime());
            return 1;
        }
        return fail(source, "elnofen.realm.command.none");
    }

    /**
     * Uses Realm.of, the realm the player holds himself, unlike the team lookup in status, inv and
     * plan. It sends the failure itself and returns null, so callers only need to return 0.
     */
    private static ColonyState ownRealm(CommandSourceStack source, ServerPlayer player) {
        ColonyState colony = Realm.of(player);
        if (colony == null)
            source.sendFailure(Component.translatable("elnofen.realm.status.none"));
        return colony;
    }

    private static int rename(CommandSourceStack source, String name)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // Strips first, then cuts the name to 32 characters, then rejects an empty result, so a
        // name of only spaces fails. A 40-character name keeps its first 32 characters.
        String clean = name.strip();
        if (clean.length() > 32) clean = clean.substring(0, 32);
        if (clean.isEmpty()) return fail(source, "elnofen.realm.fail.name");
        colony.name = clean;
        ColonyManager.markDirty(player.level());
        // The lambda needs an effectively final copy, because clean may be reassigned above.
        String finalName = clean;
        source.sendSuccess(() -> Component.translatable("elnofen.realm.renamed", finalName), false);
        return 1;
    }

    private static int advisorInfo(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // Builds the same advisor line that status shows, with the advisor's name or the
        // no-advisor text and the follow or stay setting.
        WarVillager advisor = Realm.advisor(player.level(), colony);
        source.sendSuccess(() -> Component.translatable("elnofen.realm.status.advisor",
            advisor == null ? Component.translatable("elnofen.realm.status.no_advisor")
                : Component.literal(advisor.getVillagerName()),
            Component.translatable(Realm.advisorFollows(colony)
                ? "elnofen.realm.advisor.follow" : "elnofen.realm.advisor.stay")), false);
        return 1;
    }

    private static int advisorFollow(CommandSourceStack source, boolean follow)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // The setting is stored even when no advisor is found; the spoken phrase is only set on an
        // advisor that exists.
        Realm.setAdvisorFollows(player.level(), colony, follow);
        WarVillager advisor = Realm.advisor(player.level(), colony);
        if (advisor != null)
            advisor.setPhrase(follow ? "elnofen.realm.phrase.advisor_follow"
                : "elnofen.realm.phrase.advisor_stay", 80);
        source.sendSuccess(() -> Component.translatable(follow
            ? "elnofen.realm.advisor.follow.set" : "elnofen.realm.advisor.stay.set"), false);
        return 1;
    }

    private static int delegateInfo(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        MutableComponent text = Component.translatable("elnofen.realm.delegate.list");
        // Each line shows the topic key in aqua, because that is the word the delegate command
        // expects, then its name and its state in green for on or gray for off.
        for (Realm.Topic topic : Realm.Topic.values())
            text.append("\n  ").append(Component.literal(topic.key())
                .withStyle(net.minecraft.ChatFormatting.AQUA)).append(" — ")
                .append(Component.translatable(topic.nameKey())).append(": ")
                .append(Component.translatable(Realm.delegated(colony, topic)
                    ? "elnofen.realm.delegate.on" : "elnofen.realm.delegate.off")
                    .withStyle(Realm.delegated(colony, topic)
                        ? net.minecraft.ChatFormatting.GREEN : net.minecraft.ChatFormatting.GRAY));
        source.sendSuccess(() -> text, false);
        return 1;
    }

    private static int delegate(CommandSourceStack source, String topicName, boolean on)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // An unknown topic word is reported back with the word the player typed.
        Realm.Topic topic = Realm.Topic.byName(topicName);
        if (topic == null) return fail(source, "elnofen.realm.fail.topic", topicName);
        Realm.setDelegated(player.level(), colony, topic, on);
        source.sendSuccess(() -> Component.translatable(on
            ? "elnofen.realm.delegate.set.on" : "elnofen.realm.delegate.set.off",
            Component.translatable(topic.nameKey())), false);
        return 1;
    }

    /** {@code realm plan} — opens the map for the player's team's realm. */
    private static int plan(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = Realm.ofTeam(player);
        if (colony == null) {
            source.sendFailure(Component.translatable("elnofen.realm.status.none"));
            return 0;
        }
        // The map is opened by colony id for the team's realm found through ofTeam.
        Network.openMap(player, colony.id, true);
        return 1;
    }

    private static int enemy(CommandSourceStack source, String name, boolean enemy)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // The target must be online, because it is looked up by name in the current player list.
        ServerPlayer target = source.getServer().getPlayerList().getPlayerByName(name);
        if (target == null) return fail(source, "elnofen.realm.fail.player", name);
        // The caller himself and players that Realm.loyal counts as loyal to this realm cannot be
        // declared enemies or pardoned.
        if (target == player || Realm.loyal(colony, target.getUUID()))
            return fail(source, "elnofen.realm.fail.own_team", name);
        // Every living colony the player rules gets the new reputation for the target.
        net.minecraft.server.level.ServerLevel level = player.level();
        int n = 0;
        // Destroyed colonies and colonies with another ruler are skipped. Each colony left gets
        // reputation -100 for an enemy or 50 for a pardon, whatever the previous value. Declaring
        // an enemy also removes the target's hero stat.
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other.destroyed || !player.getUUID().equals(other.ruler)) continue;
            other.setReputation(target.getUUID(), enemy ? -100 : 50);
            if (enemy) other.stats.remove("hero:" + target.getUUID());
            n++;
        }
        // The level is marked dirty once after the loop, even when no colony matched.
        ColonyManager.markDirty(level);
        source.sendSuccess(() -> Component.translatable(enemy
            ? "elnofen.realm.enemy.set" : "elnofen.realm.pardon.set", target.getName()), false);
        // The notice names only the realm found through Realm.of, even when several colonies were
        // updated.
        target.sendSystemMessage(Component.translatable(enemy
            ? "elnofen.realm.enemy.notice" : "elnofen.realm.pardon.notice", colony.displayName()));
        // The result is the number of colonies that were updated.
        return n;
    }

    /** Toggles auto-promotion for the player's realm. */
    private static int promoteAuto(CommandSourceStack source)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        // A missing or non-positive stat means the setting is off, so this call turns it on by
        // storing 1. A stored 1 is removed instead, which turns it off again.
        boolean on = colony.stat("auto_promote") <= 0;
        if (on) colony.stats.put("auto_promote", 1);
        else colony.stats.remove("auto_promote");
        ColonyManager.markDirty(player.level());
        source.sendSuccess(() -> Component.translatable(on
            ? "elnofen.realm.promote.auto.on" : "elnofen.realm.promote.auto.off"), false);
        return 1;
    }

    private static int promote(CommandSourceStack source, String name)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        ServerPlayer player = player(source);
        ColonyState colony = ownRealm(source, player);
        if (colony == null) return 0;
        net.minecraft.server.level.ServerLevel level = player.level();
        WarVillager target = null;
        // The first member whose name matches the stripped argument, ignoring case, is taken; when
        // two villagers share a name, the later ones cannot be picked.
        for (WarVillager villager : Realm.members(level, colony)) {
            String vName = villager.getVillagerName();
            if (vName != null && vName.equalsIgnoreCase(name.strip())) {
                target = villager;
                break;
            }
        }
        if (target == null) return fail(source, "elnofen.realm.fail.villager", name);
        // Villagers at or above Petitions.MAX_LEVEL are refused before any cost is read.
        if (target.getLevel() >= Petitions.MAX_LEVEL)
            return fail(source, "elnofen.realm.fail.max_level", name);
        // The cost is read before grant, so both messages report the price of this promotion; when
        // grant returns false, the failure shows it beside the realm's current food.
        int cost = Petitions.cost(target);
        if (!Petitions.grant(level, colony, target))
            return fail(source, "elnofen.realm.fail.food", cost, colony.get(Resource.FOOD));
        // An effectively final copy for the lambda; the level in the message is read after grant
        // has run.
        WarVillager promoted = target;
        source.sendSuccess(() -> Component.translatable("elnofen.realm.promoted",
            promoted.getVillagerName(), promoted.getLevel(), cost), false);
        return 1;
    }

    /** Passes the player's choice for the question with the given id to the advisor. */
    private static int answer(CommandSourceStack source, int askId, int choice)
        throws com.mojang.brigadier.exceptions.CommandSyntaxException {
        // The argument types already ensure an id of at least 1 and a choice of at least 0. The
        // command returns 1 whatever Advisor.answer does with them.
        Advisor.answer(player(source), askId, choice);
        return 1;
    }
}
