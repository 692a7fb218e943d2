/*
 * Registers the player-facing chat commands under the shared vw root and holds their handlers.
 * attach first lets RealmCommands add its own branches, then hangs each player branch on the same
 * builder. register passes a fresh "vw" literal through attach into the dispatcher. Most handlers
 * resolve the caller through playerOrFail, read or change PlayerProgress, colony, team or class
 * state through the helper classes, and reply with translatable components, returning 1 on success
 * and 0 after reporting a failure. Handlers that change saved progress mark it dirty and then
 * resync the player. Colonies are found either as the nearest one within COUNCIL_RANGE in the
 * player's own level, or by number on the overworld.
 */
package ru.elnofen.core.player;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Membership;
import ru.elnofen.core.colony.News;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Sides;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmCommands;
import ru.elnofen.forge.Network;

/**
 * /vw skills · /vw skills reset (ops) · /vw renown give (ops) · /vw team … ·
 * /vw map · /vw map text · /vw why [colony] · /vw chronicle [colony] · /vw status · /vw banner · /vw side [colony] · /vw class …
 * attaches into the same {@code /vw} root as the colony commands.
 */
public final class PlayerCommands {
    /** compass words, indexed by the bearing measured from south */
    private static final String[] DIRS = {"s", "se", "e", "ne", "n", "nw", "w", "sw"};

    /** path/spec ids for the gamemaster override */
    private static final SuggestionProvider<CommandSourceStack> PATH_NAMES = (ctx, b) -> {
        // Suggests every PlayerPath key, pickable or not; classSet is where an unpickable path is
        // turned away.
        for (PlayerPath p : PlayerPath.values()) {
            b.suggest(p.key);
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> SPEC_NAMES = (ctx, b) -> {
        // All specs of all paths are suggested here, not only those of the chosen path; classSet
        // rejects a spec whose path differs from the path argument.
        for (PlayerSpec s : PlayerSpec.values()) {
            b.suggest(s.key);
        }
        return b.buildFuture();
    };

    /** a player completes by the name they read in their own screens */
    private static final SuggestionProvider<CommandSourceStack> TEAM_MEMBERS = (ctx, b) -> {
        // Suggestions appear only when the command source is a ServerPlayer, so a console gets
        // none. The names come from Teams.nameOf, the same form teamKick later turns back into a
        // UUID through Teams.memberByName.
        if (ctx.getSource().getEntity() instanceof ServerPlayer p) {
            for (UUID u : Teams.friends(p.level().getServer(), p.getUUID())) {
                b.suggest(Teams.nameOf(p.level().getServer(), u));
            }
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> BRANCH_NAMES = (ctx, b) -> {
        // Names are suggested in lower case; branchOrdinal compares case-insensitively, so any
        // casing the player types resolves the same.
        for (Focus.Branch f : Focus.Branch.values()) {
            b.suggest(f.name().toLowerCase(Locale.ROOT));
        }
        return b.buildFuture();
    };
    private static final SuggestionProvider<CommandSourceStack> BUILD_NAMES = (ctx, b) -> {
        // Only Council.BUILD_CHOICES are offered, but buildOrdinal resolves any BuildingType name,
        // so a typed type outside this list still reaches Council.apply, which has the final say.
        for (BuildingType t : Council.BUILD_CHOICES) {
            b.suggest(t.name().toLowerCase(Locale.ROOT));
        }
        return b.buildFuture();
    };

    /** book keys for the grant and give commands */
    private static final SuggestionProvider<CommandSourceStack> BOOK_KEYS = (ctx, b) -> {
        // Shared by /vw class grant and /vw book give, so both accept the same key set that the
        // failure messages list.
        for (String key : Books.keys()) {
            b.suggest(key);
        }
        return b.buildFuture();
    };

    /** "nearest colony" reach: beyond it there is simply no colony to ask about */
    private static final double COUNCIL_RANGE = 256;

    /**
     * Static holder of command wiring and handlers; it is never instantiated.
     */
    private PlayerCommands() {
    }

    /** adds the player commands onto the shared /vw root */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // no registration-order hostage: the root merges
        d.register(attach(Commands.literal("vw")));
    }

    /**
     * Adds every player branch to the given root and returns that same builder, so register and
     * any other caller can hand it straight to the dispatcher. Permission checks sit on individual
     * sub-nodes through requires(LEVEL_GAMEMASTERS), so a branch such as skills or class stays
     * open to everyone while its admin children are hidden from players without that level.
     */
    public static LiteralArgumentBuilder<CommandSourceStack> attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        // The realm commands go onto the same root builder before the player branches are added.
        RealmCommands.attach(root);
        // The bare literal shows the caller's own board; only the reset child is gated, and it
        // names its target player explicitly.
        root.then(Commands.literal("skills")
                .executes(ctx -> skills(ctx.getSource()))
                .then(Commands.literal("reset")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> reset(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"))))));
        // Each council order passes a kind code to council: 0 war, 1 dungeon, 2 research, 3 build.
        // Research and build words are turned into enum ordinals first; an unknown word becomes -1
        // and is passed through, leaving Council.apply to refuse it.
        root.then(Commands.literal("council")
                .executes(ctx -> councilInfo(ctx.getSource(), playerOrFail(ctx.getSource())))
                .then(Commands.literal("war")
                        .then(Commands.argument("colony", IntegerArgumentType.integer(1))
                                .executes(ctx -> council(ctx.getSource(), 0,
                                        IntegerArgumentType.getInteger(ctx, "colony")))))
                .then(Commands.literal("dungeon")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(ctx -> council(ctx.getSource(), 1,
                                        IntegerArgumentType.getInteger(ctx, "id")))))
                .then(Commands.literal("research")
                        .then(Commands.argument("branch", StringArgumentType.word()).suggests(BRANCH_NAMES)
                                .executes(ctx -> council(ctx.getSource(), 2,
                                        branchOrdinal(StringArgumentType.getString(ctx, "branch"))))))
                .then(Commands.literal("build")
                        .then(Commands.argument("type", StringArgumentType.word()).suggests(BUILD_NAMES)
                                .executes(ctx -> council(ctx.getSource(), 3,
                                        buildOrdinal(StringArgumentType.getString(ctx, "type")))))));
        // Only a reset child exists here; the bare build literal has no executes, so "/vw build"
        // alone does not run.
        root.then(Commands.literal("build")
                .then(Commands.literal("reset")
                        .executes(ctx -> buildReset(ctx.getSource(), playerOrFail(ctx.getSource())))));
        // The ledger is open to all, give is gated. The amount range runs from -100000 to 100000,
        // so a negative amount takes renown away.
        root.then(Commands.literal("renown")
                .then(Commands.literal("ledger").executes(ctx -> ledger(ctx.getSource())))
                .then(Commands.literal("give")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("amount", IntegerArgumentType.integer(-100_000, 100_000))
                                .executes(ctx -> give(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        IntegerArgumentType.getInteger(ctx, "amount")))))));
        // The caller toggles their own state; no target argument and no permission gate.
        root.then(Commands.literal("vanish")
                .executes(ctx -> vanish(ctx.getSource())));
        // Without an argument this lists sides and offers; with a colony number it declares for
        // that colony.
        root.then(Commands.literal("side")
                .executes(ctx -> sideInfo(ctx.getSource()))
                .then(Commands.argument("colony", IntegerArgumentType.integer(1))
                        .executes(ctx -> side(ctx.getSource(),
                                IntegerArgumentType.getInteger(ctx, "colony")))))
                ;
        root.then(Commands.literal("status")
                .executes(ctx -> status(ctx.getSource())));
        root.then(Commands.literal("banner")
                .executes(ctx -> banner(ctx.getSource())));
        // The bare form passes 0, which means "nearest colony" in colonyArg; the argument's
        // minimum of 1 keeps a real id from ever being 0.
        root.then(Commands.literal("why")
                        .executes(ctx -> why(ctx.getSource(), 0))
                        .then(Commands.argument("colony", IntegerArgumentType.integer(1))
                                .executes(ctx -> why(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "colony")))));
        // Same 0-means-nearest convention as why, handled in colonyArg.
        root.then(Commands.literal("chronicle")
                        .executes(ctx -> chronicle(ctx.getSource(), 0))
                        .then(Commands.argument("colony", IntegerArgumentType.integer(1))
                                .executes(ctx -> chronicle(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "colony")))));
        // The bare team literal and "list" run the same listing. Accept, decline and leave turn
        // the boolean from Teams into 1 or 0. Kick takes a single word, a member name, rather than
        // an entity selector, so it also reaches offline members.
        root.then(Commands.literal("team")
                        .executes(ctx -> teamList(ctx.getSource()))
                        .then(Commands.literal("list")
                                .executes(ctx -> teamList(ctx.getSource())))
                        .then(Commands.literal("invite")
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> teamInvite(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player")))))
                        .then(Commands.literal("accept")
                                .executes(ctx -> Teams.accept(playerOrFail(ctx.getSource())) ? 1 : 0))
                        .then(Commands.literal("decline")
                                .executes(ctx -> Teams.decline(playerOrFail(ctx.getSource())) ? 1 : 0))
                        .then(Commands.literal("leave")
                                .executes(ctx -> Teams.leave(playerOrFail(ctx.getSource())) ? 1 : 0))
                        .then(Commands.literal("kick")
                                .then(Commands.argument("member", StringArgumentType.word())
                                        .suggests(TEAM_MEMBERS)
                                        .executes(ctx -> teamKick(ctx.getSource(),
                                                StringArgumentType.getString(ctx, "member"))))));
        // The bare literal opens the map screen; "text" prints the nearest colony's view in chat
        // instead.
        root.then(Commands.literal("map")
                .executes(ctx -> map(ctx.getSource()))
                .then(Commands.literal("text")
                        .executes(ctx -> mapText(ctx.getSource()))));
        // Bare class opens the screen, and info works for self or any named player without a
        // permission check. Set, reset, reroll and grant are gamemaster-only. Reroll with only a
        // player argument defaults to "path".
        root.then(Commands.literal("class")
                .executes(ctx -> classOpen(ctx.getSource()))
                .then(Commands.literal("info")
                        .executes(ctx -> classInfo(ctx.getSource(), playerOrFail(ctx.getSource())))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> classInfo(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("set")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("path", StringArgumentType.word())
                                        .suggests(PATH_NAMES)
                                        .executes(ctx -> classSet(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "path"), null))
                                        .then(Commands.argument("spec", StringArgumentType.word())
                                                .suggests(SPEC_NAMES)
                                                .executes(ctx -> classSet(ctx.getSource(),
                                                        EntityArgument.getPlayer(ctx, "player"),
                                                        StringArgumentType.getString(ctx, "path"),
                                                        StringArgumentType.getString(ctx, "spec")))))))
                .then(Commands.literal("reset")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> classReset(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player")))))
                .then(Commands.literal("reroll")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(ctx -> classReroll(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"), "path"))
                                .then(Commands.literal("path")
                                        .executes(ctx -> classReroll(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"), "path")))
                                .then(Commands.literal("spec")
                                        .executes(ctx -> classReroll(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"), "spec")))))
                .then(Commands.literal("grant")
                        .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                        .then(Commands.argument("player", EntityArgument.player())
                        .then(Commands.argument("book", StringArgumentType.word())
                                .suggests(BOOK_KEYS)
                                .executes(ctx -> classGrant(ctx.getSource(),
                                        EntityArgument.getPlayer(ctx, "player"),
                                        StringArgumentType.getString(ctx, "book")))))));
        // Here the gate sits on the book literal itself, so the whole branch is hidden from
        // non-gamemasters.
        root.then(Commands.literal("book")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .then(Commands.literal("give")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("sector", StringArgumentType.word())
                                        .suggests(BOOK_KEYS)
                                        .executes(ctx -> bookGive(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"),
                                                StringArgumentType.getString(ctx, "sector")))))));
        // /vw ability — cooldown reset (ops) and casting by slot
        root.then(Commands.literal("ability")
                .then(Commands.literal("cd")
                        .then(Commands.literal("reset")
                                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                                .executes(ctx -> abilityCooldownReset(ctx.getSource(),
                                        playerOrFail(ctx.getSource())))
                                .then(Commands.argument("player", EntityArgument.player())
                                        .executes(ctx -> abilityCooldownReset(ctx.getSource(),
                                                EntityArgument.getPlayer(ctx, "player"))))))
                .then(Commands.literal("cast")
                        .then(Commands.argument("slot", IntegerArgumentType.integer(1, 4))
                                .executes(ctx -> abilityCast(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "slot"))))));
        // The same builder comes back so register can pass it straight to the dispatcher.
        return root;
    }

    /** /vw class — open your character & class screen */
    private static int classOpen(CommandSourceStack src) throws CommandSyntaxException {
        // Sends the class sync with the flag true; abilityCooldownReset sends the same sync with
        // false.
        ClassSync.send(playerOrFail(src), true);
        return 1;
    }

    /** /vw class info — path, spec, points, books and every ability with its cooldown */
    private static int classInfo(CommandSourceStack src, ServerPlayer target) {
        // The target may be any player; nothing here checks that it is the caller.
        PlayerProgress pp = PlayerProgress.get(target);
        PlayerPath path = pp.path();
        PlayerSpec spec = pp.spec();
        // One "none" component is reused for a missing path, a missing spec and an empty grant
        // list.
        var none = Component.translatable("elnofen.cmd.class.none");
        // Arguments follow the translation's order: name, coloured path, coloured spec, flags 1
        // and 2 as yes or no, skill points, bonus points, rounded ability-slot modifier, grant
        // list, and the change wait measured from today's day. Colours are masked with 0xFFFFFF so
        // only the low 24 RGB bits reach withColor.
        var out = Component.translatable("elnofen.cmd.class.info",
                target.getName(),
                path == null ? none : Component.translatable(path.nameKey()).withColor(path.color & 0xFFFFFF),
                spec == null ? none : Component.translatable(spec.nameKey()).withColor(spec.color & 0xFFFFFF),
                Component.translatable(
                        pp.flag(1) ? "elnofen.cmd.class.yes" : "elnofen.cmd.class.no"),
                Component.translatable(
                        pp.flag(2) ? "elnofen.cmd.class.yes" : "elnofen.cmd.class.no"),
                pp.skillPoints, pp.bonusPoints(),
                Math.round(pp.modifier(Effect.ABILITY_SLOTS)),
                pp.grants.isEmpty() ? none : Component.literal(String.join(", ", pp.grants)),
                pp.changeWaitDays(PlayerProgress.day(target.level())));
        // Cooldowns are stored as the game tick at which they end, so they are compared against
        // the level's game time.
        long now = target.level().getGameTime();
        // The spec's abilities come first; with a spec, those returned for a null spec are
        // appended after them. With no spec the list is just the null-spec set, so nothing is
        // listed twice.
        List<Ability> presses = new ArrayList<>(Abilities.forSpec(spec));
        if (spec != null) presses.addAll(Abilities.forSpec(null));
        for (Ability a : presses) {
            int until = pp.cooldowns.getOrDefault(a.id(), 0);
            // Remaining ticks become whole seconds rounded up at 20 ticks per second: 21 ticks
            // left gives (21+19)/20 = 2, 20 ticks gives 1, 1 tick still gives 1. A missing entry
            // defaults to 0 and counts as ready.
            int secs = until > now ? (int) ((until - now + 19) / 20) : 0;
            // A locked ability reads as locked even while it also has a cooldown; otherwise the
            // remaining seconds show, or "ready".
            out.append("\n  ").append(Component.literal(a.slot() + ". "))
                    .append(Component.translatable(a.nameKey()))
                    .append(!Abilities.unlocked(pp.unlocked, a)
                            ? Component.translatable("elnofen.cmd.class.locked_slot")
                            : secs > 0 ? Component.translatable("elnofen.cmd.class.cooldown", secs)
                            : Component.translatable("elnofen.cmd.class.ready"))
                    .append(" (").append(EffectText.abilityStats(a, pp.unlocked)).append(")");
        }
        // The false argument keeps this reply to the caller instead of also broadcasting it to
        // operators.
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /** /vw book give — puts the book item into the player's inventory (or drops it) */
    private static int bookGive(CommandSourceStack src, ServerPlayer target, String sector) {
        // An unknown key fails with the full list of valid keys in the message.
        Books.Book book = Books.byKey(sector);
        if (book == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.class.unknown_book", sector,
                    String.join(", ", Books.keys())));
            return 0;
        }
        var stack = book.stack();
        // A known book can still have no item stack; that is reported separately from an unknown
        // key.
        if (stack.isEmpty()) {
            src.sendFailure(Component.translatable("elnofen.cmd.book.no_item", sector));
            return 0;
        }
        // When the inventory cannot take the stack, it is dropped at the player instead, so the
        // book is not lost.
        if (!target.getInventory().add(stack)) target.drop(stack, false);
        // True broadcasts this admin action to operators as well as the caller.
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.book.given",
                target.getName(), Component.translatable(book.nameKey())), true);
        return 1;
    }

    /** /vw class grant — learn a book by key, no item needed */
    private static int classGrant(CommandSourceStack src, ServerPlayer target, String sector) {
        // The key is checked before Books.grant so an unknown key gets the key-list message
        // instead of a grant attempt.
        if (Books.byKey(sector) == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.class.unknown_book", sector,
                    String.join(", ", Books.keys())));
            return 0;
        }
        // Books.grant reports whether the book was new. A repeat still gets a success-style
        // "already" reply, but the command returns 0.
        boolean fresh = Books.grant(target, sector);
        src.sendSuccess(() -> Component.translatable(
                fresh ? "elnofen.cmd.class.granted" : "elnofen.cmd.class.granted_already",
                target.getName(), sector), true);
        return fresh ? 1 : 0;
    }

    /** /vw class set — gamemaster override of path and, optionally, spec */
    private static int classSet(CommandSourceStack src, ServerPlayer target, String pathKey, @Nullable String specKey) {
        // Validation runs in order: path exists, path is pickable, then the optional spec exists
        // and belongs to that path. Nothing changes until all of them pass.
        PlayerPath path = PlayerPath.byName(pathKey);
        if (path == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.class.unknown", pathKey));
            return 0;
        }
        // an unpickable path gets no command override either
        if (!path.pickable()) {
            src.sendFailure(Component.translatable("elnofen.cmd.class.locked",
                    Component.translatable(path.nameKey())));
            return 0;
        }
        PlayerSpec spec = null;
        if (specKey != null) {
            spec = PlayerSpec.byName(specKey);
            // a spec must belong to the chosen path
            if (spec == null || spec.path != path) {
                src.sendFailure(Component.translatable("elnofen.cmd.class.unknown", specKey));
                return 0;
            }
        }
        // path first (only when it changes), then the spec
        if (PlayerProgress.path(target) != path) ClassRoll.setPath(target, path);
        if (spec != null) ClassRoll.setSpec(target, spec);
        // The lambda below needs an effectively final copy of spec.
        final PlayerSpec shownSpec = spec;
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.class.done", target.getName(),
                Component.translatable(path.nameKey()), shownSpec == null
                        ? Component.translatable("elnofen.cmd.class.none")
                        : Component.translatable(shownSpec.nameKey())), true);
        return 1;
    }

    /** /vw class reset — clear the class pick */
    private static int classReset(CommandSourceStack src, ServerPlayer target) {
        // The reply always reports success; ClassRoll.reset returns nothing to check here.
        ClassRoll.reset(target);
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.class.reset", target.getName()), true);
        return 1;
    }

    /** /vw class reroll — roll a fresh path (default) or spec */
    private static int classReroll(CommandSourceStack src, ServerPlayer target, String which) {
        // Only the exact word "spec" rerolls the spec; any other value, including the default
        // "path", rerolls the path.
        if ("spec".equals(which)) {
            PlayerSpec spec = ClassRoll.rollSpec(target);
            // A null roll is reported as the target having no path.
            if (spec == null) {
                src.sendFailure(Component.translatable("elnofen.cmd.class.no_path", target.getName()));
                return 0;
            }
            src.sendSuccess(() -> Component.translatable("elnofen.cmd.class.rerolled",
                    target.getName(), Component.translatable(spec.nameKey())), true);
            return 1;
        }
        // A null path roll reports "unknown" with the word that was asked for.
        PlayerPath path = ClassRoll.rollPath(target);
        if (path == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.class.unknown", which));
            return 0;
        }
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.class.rerolled",
                target.getName(), Component.translatable(path.nameKey())), true);
        return 1;
    }

    /** ops only: wipes every ability cooldown */
    private static int abilityCooldownReset(CommandSourceStack src, ServerPlayer target) {
        // Clears every cooldown, saves, then resyncs, so the client drops its timers as well as
        // the server.
        PlayerProgress pp = PlayerProgress.get(target);
        pp.cooldowns.clear();
        PlayerProgress.markDirty(src.getServer());
        ClassSync.send(target, false); // resync so the client sees the cleared cooldowns
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.ability.cd_reset", target.getName()), true);
        return 1;
    }

    /** /vw ability cast N — slot 4 works without a spec */
    private static int abilityCast(CommandSourceStack src, int slot) throws CommandSyntaxException {
        ServerPlayer p = playerOrFail(src);
        // Slots 1 to 3 need a spec; slot 4 can be cast without one. The argument already limits
        // slot to 1..4.
        if (slot != 4 && PlayerProgress.spec(p) == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.ability.no_spec"));
            return 0;
        }
        Abilities.cast(p, slot);
        return 1;
    }

    /**
     * Throws when the source is not a player, such as the server console, and Brigadier reports
     * that as a command failure.
     */
    private static ServerPlayer playerOrFail(CommandSourceStack src) throws CommandSyntaxException {
        return src.getPlayerOrException();
    }

    private static int teamInvite(CommandSourceStack src, ServerPlayer target) throws CommandSyntaxException {
        // Teams.invite sends its own messages; only its boolean becomes the command's result.
        return Teams.invite(playerOrFail(src), target) ? 1 : 0;
    }

    /**
     * The typed name is resolved within the caller's team; a name that matches no member fails
     * before Teams.kick is called.
     */
    private static int teamKick(CommandSourceStack src, String member) throws CommandSyntaxException {
        ServerPlayer player = playerOrFail(src);
        UUID target = Teams.memberByName(player, member);
        if (target == null) {
            src.sendFailure(Component.translatable("elnofen.team.not_member"));
            return 0;
        }
        return Teams.kick(player, target) ? 1 : 0;
    }

    /** /vw team list — members with their online state, and a pending invitation */
    private static int teamList(CommandSourceStack src) throws CommandSyntaxException {
        // The listing shows only the caller's own team, plus any invitation addressed to them.
        ServerPlayer player = playerOrFail(src);
        MinecraftServer server = player.level().getServer();
        Set<UUID> others = Teams.friends(server, player.getUUID());
        MutableComponent out;
        if (others.isEmpty()) {
            out = Component.translatable("elnofen.team.none");
        } else {
            // The member count includes the caller, so three friends are shown as 4; 8 is passed
            // as the second value.
            out = Component.translatable("elnofen.team.list",
                    others.size() + 1, 8);
            for (UUID other : others) {
                // Online means present in the server's player list right now; offline members
                // still appear, in grey.
                boolean online = server.getPlayerList().getPlayer(other) != null;
                out.append("\n  ").append(Component.literal(Teams.nameOf(server, other))
                        .withColor(online ? 0x5FD37A : 0x9AA0A8))
                        .append(Component.translatable(online
                                ? "elnofen.team.online" : "elnofen.team.offline_short"));
            }
        }
        // An invitation shows only while its expire tick is not yet past. Seconds left use floor
        // division by 20, so under one second reads as 0.
        Teams.Invite invite = Teams.invite(player.getUUID());
        if (invite != null && invite.expireTick() >= player.level().getGameTime()) {
            out.append("\n").append(Component.translatable("elnofen.team.pending",
                    Teams.nameOf(server, invite.from()),
                    (invite.expireTick() - player.level().getGameTime()) / 20));
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /** /vw skills — the skill board as text */
    private static int skills(CommandSourceStack src) throws CommandSyntaxException {
        // The board covers the class lane, one lane per skill branch, the character and build
        // lanes, then the books.
        ServerPlayer player = playerOrFail(src);
        PlayerProgress pp = PlayerProgress.get(player);
        // Points are refreshed before the header reads skillPoints, so the counts shown are
        // current.
        pp.refreshPoints();
        // Header values: renown, level, renown to next level, free points, spent points and the
        // constant 160.
        MutableComponent out = Component.translatable("elnofen.cmd.skills.header",
                pp.renown, pp.level(), pp.xpToNext(), pp.skillPoints, pp.spentPoints(), 160);
        // the class lane: the nodes of your path and spec
        PlayerPath path = pp.path();
        PlayerSpec spec = pp.spec();
        List<SkillNode> road = new ArrayList<>();
        if (path != null) road.addAll(Skills.pathNodes(path));
        if (spec != null) road.addAll(Skills.specNodes(spec));
        // The class lane appears only when the player has a path or a spec; its count is owned
        // nodes over lane size.
        if (!road.isEmpty()) {
            int queued = 0;
            for (SkillNode r : road) if (pp.has(r)) queued++;
            out.append("\n").append(Component.translatable("elnofen.screen.skills.class_lane")
                    .withColor(path.color & 0xFFFFFF)).append(" " + queued + "/" + road.size());
            for (SkillNode n : road) out.append(skillLine(pp, n));
        }
        // Branch lanes leave out class, character and build nodes, since those have lanes of their
        // own; each node therefore appears in one lane only.
        for (Skills.Branch branch : Skills.Branch.values()) {
            List<SkillNode> nodes = new ArrayList<>();
            for (SkillNode n : Skills.ALL) {
                if (n.branch() == branch && !n.classNode() && !n.character() && !n.build()) nodes.add(n);
            }
            appendLane(out, pp, Component.translatable(branch.nameKey()).withColor(branch.color & 0xFFFFFF), nodes);
        }
        // Character and build lanes take their ready-made node lists from Skills instead of
        // filtering Skills.ALL.
        appendLane(out, pp, Component.translatable("elnofen.screen.skills.char_lane")
                .withColor(0xD8D2C0), Skills.CHARACTER);
        appendLane(out, pp, Component.translatable("elnofen.screen.skills.build_lane")
                .withColor(0xE0A24A), Skills.BUILD);
        // Books come last, after every skill lane.
        appendBooks(out, pp);
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /** lists every book: known, or the tier it needs */
    private static void appendBooks(MutableComponent out, PlayerProgress pp) {
        // The first pass only counts known books for the header; the second pass writes one line
        // per book.
        int read = 0;
        for (Books.Book b : Books.ALL) {
            if (pp.hasGrant(b.key)) read++;
        }
        out.append("\n").append(Component.translatable("elnofen.cmd.skills.books",
                read, Books.ALL.size()).withColor(0xC9A66B));
        for (Books.Book b : Books.ALL) {
            boolean got = pp.hasGrant(b.key);
            // A known book is marked [x] and says so; an unknown one is marked [ ] and shows the
            // minimum tier it needs.
            MutableComponent line = Component.literal("\n  " + (got ? "[x] " : "[ ] "))
                    .append(Component.translatable(b.sectorKey())).append(" — ")
                    .append(Component.translatable(b.nameKey())).append(" ")
                    .append(Component.translatable(got
                            ? "elnofen.cmd.skills.book_known" : "elnofen.cmd.skills.book_tier", b.minTier));
            // Known books are green; the rest use the book's own colour with the alpha byte masked
            // off.
            out.append(line.withColor(got ? 0x5FD37A : (b.color & 0xFFFFFF)));
        }
    }

    /** case-insensitive branch name to its ordinal, -1 if unknown */
    private static int branchOrdinal(String word) {
        // Matches enum names ignoring case, so "Military" and "military" give the same ordinal.
        for (Focus.Branch f : Focus.Branch.values()) {
            if (f.name().equalsIgnoreCase(word)) return f.ordinal();
        }
        return -1;
    }

    /**
     * BuildingType is looked up by its upper-case name, e.g. "farm" becomes "FARM"; an unknown
     * word gives -1, the same sentinel branchOrdinal uses.
     */
    private static int buildOrdinal(String word) {
        BuildingType t = BuildingType.byNameOrNull(word.toUpperCase(Locale.ROOT));
        return t == null ? -1 : t.ordinal();
    }

    /** /vw council war|dungeon|research|build — a council order at the nearest colony */
    private static int council(CommandSourceStack src, int kind, int arg) throws CommandSyntaxException {
        // The colony must lie within COUNCIL_RANGE of the player, searched in the level the player
        // stands in.
        ServerPlayer player = playerOrFail(src);
        ServerLevel level = player.level();
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), COUNCIL_RANGE);
        if (colony == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.map.none"));
            return 0;
        }
        // Council.apply does every check and performs the order; here only a failure line is
        // printed, so any success message is up to Council.
        Council.Result result = Council.apply(level, colony, player, kind, arg);
        if (!result.ok()) {
            src.sendFailure(result.line());
            return 0;
        }
        return 1;
    }

    /** /vw council — whether you are the nearest colony's hero, the wait, and the choices */
    private static int councilInfo(CommandSourceStack src, ServerPlayer player) {
        // Everyone sees whether they are hero and the wait; only a hero also sees the neighbours,
        // dungeons and usage.
        ServerLevel level = player.level();
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), COUNCIL_RANGE);
        if (colony == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.map.none"));
            return 0;
        }
        boolean hero = Council.hero(level, colony, player);
        // The wait in ticks is shown in whole minutes rounded up at 1200 ticks per minute: 1201
        // ticks gives 2, 1200 gives 1, 0 gives 0.
        long wait = Council.waitTicks(colony, level.getGameTime());
        MutableComponent out = Component.translatable(
                hero ? "elnofen.cmd.council.hero" : "elnofen.cmd.council.not_hero",
                colony.displayName(), (wait + 1199) / 1200);
        // Neighbour and dungeon lines carry the ids the war and dungeon orders take.
        if (hero) {
            for (ColonyState n : Council.neighboursFor(level, colony)) {
                out.append("\n  ").append(Component.translatable("elnofen.cmd.council.neighbour", n.id, n.displayName()));
            }
            for (DungeonState d : Council.dungeonsFor(level, colony)) {
                out.append("\n  ").append(Component.translatable("elnofen.cmd.council.dungeon", d.id, d.displayName(), d.tier));
            }
            out.append("\n  ").append(Component.translatable("elnofen.cmd.council.usage"));
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /** /vw build reset — clears the build lane for a renown fee; the points return */
    private static int buildReset(CommandSourceStack src, ServerPlayer player) {
        // Refused when no build node is owned, so the fee is never charged for nothing.
        PlayerProgress pp = PlayerProgress.get(player);
        boolean any = false;
        for (SkillNode b : Skills.BUILD) any |= pp.has(b);
        if (!any) {
            src.sendFailure(Component.translatable("elnofen.cmd.build_reset.none"));
            return 0;
        }
        int fee = ClassConfig.buildResetRenown;
        // Only renown above xpForLevel of the current level counts: renown 1300 with a threshold
        // of 1000 leaves 300 spare, and a fee of 500 is then refused with both numbers shown.
        int spare = pp.renown - Progression.xpForLevel(pp.level());
        if (spare < fee) {
            src.sendFailure(Component.translatable("elnofen.cmd.build_reset.renown", fee, spare));
            return 0;
        }
        // The refund is measured as the rise in skillPoints across resetBuild, not computed from
        // node costs here.
        int before = pp.skillPoints;
        pp.resetBuild();
        int refund = pp.skillPoints - before;
        // The fee is charged only after the reset, and only when it is positive; a fee of 0 skips
        // the renown call entirely.
        if (fee > 0) PlayerProgress.addRenown(player, -fee, "elnofen.renown.build_reset", true);
        // Save, then sync progress to the client, then recompute passives from the reduced node
        // set.
        PlayerProgress.markDirty(src.getServer());
        PlayerProgress.sync(player);
        ClassPassives.apply(player);          // reapply passives without the reset nodes
        Network.toast(player, Network.TOAST_INFO, "elnofen.toast.build_reset",
                "elnofen.toast.build_reset.text", refund);
        // The reply goes to the caller only, with the points returned and the fee paid.
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.build_reset.done", refund, fee), false);
        return 1;
    }

    /**
     * Writes a lane header with bought over total, e.g. "3/7", then one skillLine per node in list
     * order.
     */
    private static void appendLane(MutableComponent out, PlayerProgress pp, Component name, List<SkillNode> nodes) {
        int bought = 0;
        for (SkillNode n : nodes) if (pp.has(n)) bought++;
        out.append("\n").append(name).append(" " + bought + "/" + nodes.size());
        for (SkillNode n : nodes) out.append(skillLine(pp, n));
    }

    /** /vw renown ledger — today's renown per source against its cap */
    private static int ledger(CommandSourceStack src) throws CommandSyntaxException {
        // The ledger is rolled to today's day before reading, so totals from an earlier day are
        // not shown as today's.
        ServerPlayer player = playerOrFail(src);
        PlayerProgress pp = PlayerProgress.get(player);
        pp.rollLedger(PlayerProgress.day(player.level()));
        MutableComponent out = Component.translatable("elnofen.cmd.ledger.header", pp.ledgerDay);
        for (Network.LedgerRow row : pp.ledgerRows()) {
            // Three colours: a source at or over its cap, a source with some renown today, and an
            // untouched source.
            int color = row.today() >= row.cap() ? 0xFF6A4D
                    : row.today() > 0 ? 0xFFC83C : 0x9AA0A8;
            out.append("\n  ").append(
                    Component.translatable("elnofen.ledger." + row.tag())
                            .append(": " + row.today() + "/" + row.cap()).withColor(color));
        }
        src.sendSuccess(() -> out, false);
        return 1;
    }

    /**
     * Mark and colour follow the same order: owned [x] green, buyable [+] amber, otherwise [ ]
     * grey.
     */
    private static MutableComponent skillLine(PlayerProgress pp, SkillNode n) {
        String mark = pp.has(n) ? "[x]" : pp.canBuy(n) ? "[+]" : "[ ]";
        MutableComponent line = Component.literal("\n  " + mark + " #" + n.id() + " ")
                .append(Component.translatable(n.nameKey())).append(" (" + n.cost() + ")");
        // Prerequisites are printed as the list's own string form after an arrow.
        if (!n.prereqs().isEmpty()) line.append(" ← ").append(String.valueOf(n.prereqs()));
        // the two locks, said in their names: a book to read and a rival to leave
        if (n.grant() != null && !pp.hasGrant(n.grant())) {
            line.append(" ").append(Component.translatable("elnofen.class.node_locked_book_short",
                    Component.translatable(Books.byKey(n.grant()).sectorKey())));
        }
        // The rival lock shows only while this node is not owned and Skills.rivalOwned finds an
        // owned rival for it.
        SkillNode rival = Skills.rivalOwned(pp.unlocked, n);
        if (rival != null && !pp.has(n)) {
            line.append(" ").append(Component.translatable("elnofen.class.node_locked_rival_short",
                    Component.translatable(rival.nameKey())));
        }
        // the node's effect lines, as EffectText renders them
        line.append(":");
        boolean first = true;
        for (Component part : EffectText.lines(n, pp.unlocked, EffectText::defaultKey)) {
            line.append(first ? " " : "; ").append(part);
            first = false;
        }
        return line.withColor(pp.has(n) ? 0x5FD37A : pp.canBuy(n) ? 0xFFC83C : 0x9AA0A8);
    }

    /** /vw skills reset &lt;player&gt; — ops: wipes the player's skills */
    private static int reset(CommandSourceStack src, ServerPlayer target) {
        // The toast and the reply both read skillPoints after reset, so they show the points the
        // player now has back.
        PlayerProgress pp = PlayerProgress.get(target);
        pp.reset();
        PlayerProgress.markDirty(src.getServer());
        PlayerProgress.sync(target);
        Network.toast(target, Network.TOAST_INFO, "elnofen.toast.skills_reset",
                "elnofen.toast.skills_reset.text", pp.skillPoints);
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.skills_reset",
                target.getName(), pp.skillPoints), true);
        return 1;
    }

    /** /vw vanish */
    private static int vanish(CommandSourceStack src) throws CommandSyntaxException {
        // PlayerProgress.vanish does the work and its boolean becomes the command's result.
        return PlayerProgress.vanish(playerOrFail(src)) ? 1 : 0;
    }

    /** /vw renown give — admin tool */
    private static int give(CommandSourceStack src, ServerPlayer target, int amount) {
        // Renown is added first and progress read afterwards, so the reply shows the new total and
        // level.
        PlayerProgress.addRenown(target, amount, RenownSource.ADMIN.reasonKey);
        PlayerProgress pp = PlayerProgress.get(target);
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.renown_given",
                target.getName(), amount, pp.renown, pp.level()), true);
        return 1;
    }

    /** /vw side &lt;colonyId&gt; — declare war alongside */
    private static int side(CommandSourceStack src, int colonyId) throws CommandSyntaxException {
        // The colony id is resolved on the overworld whatever level the player is in.
        ServerPlayer player = playerOrFail(src);
        // sides and colonies are looked up on the overworld
        ServerLevel level = player.level().getServer().overworld();
        ColonyState a = ColonyManager.colony(level, colonyId);
        // A destroyed colony is treated the same as a missing id.
        if (a == null || a.destroyed) {
            src.sendFailure(Component.translatable("elnofen.side.unknown"));
            return 0;
        }
        // The declaration's own result line is sent as success or as failure depending on r.ok().
        Sides.Result r = Sides.declare(level, a, player, null);
        if (r.ok()) {
            // r::line is passed as the supplier sendSuccess expects.
            src.sendSuccess(r::line, false);
            return 1;
        }
        src.sendFailure(r.line());
        return 0;
    }

    /** /vw side — status: who you stand with, who you stand against */
    private static int sideInfo(CommandSourceStack src) throws CommandSyntaxException {
        // Lines are gathered into out, which stays null until something is found, so the "none"
        // text shows only when both passes add nothing.
        ServerPlayer player = playerOrFail(src);
        // sides and colonies are looked up on the overworld
        ServerLevel overworld = player.level().getServer().overworld();
        MutableComponent out = null;
        for (ColonyState[] pair : Sides.sidesOf(overworld, player.getUUID())) {
            Component line = Component.translatable("elnofen.side.list",
                    pair[0].displayName(), pair[1].displayName());
            // The first line is copied to get a MutableComponent; later lines are appended to that
            // copy after a newline.
            out = out == null ? line.copy() : out.append("\n").append(line);
        }
        // also the colonies where you may take a side against their enemy
        for (ColonyState c : ColonyManager.colonies(overworld)) {
            if (!Sides.maySide(overworld, c, player)) continue;
            ColonyState enemy = Sides.enemyOf(overworld, c);
            if (enemy == null) continue;
            Component line = Component.translatable("elnofen.side.offer",
                    c.displayName(), enemy.displayName(), c.id);
            out = out == null ? line.copy() : out.append("\n").append(line);
        }
        // Nothing to list: neither current sides nor offers.
        if (out == null) out = Component.translatable("elnofen.side.none");
        // A final copy for the lambda, since out was reassigned above.
        MutableComponent finalOut = out;
        src.sendSuccess(() -> finalOut, false);
        return 1;
    }

    /** /vw status — your standing in the nearest colony */
    private static int status(CommandSourceStack src) throws CommandSyntaxException {
        // Nearest colony within COUNCIL_RANGE in the player's level; Membership.describe builds
        // the whole reply at the current game time.
        ServerPlayer player = playerOrFail(src);
        ServerLevel level = player.level();
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), COUNCIL_RANGE);
        if (colony == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.map.none"));
            return 0;
        }
        Component line = Membership.describe(level, colony, player, level.getGameTime());
        src.sendSuccess(() -> line, false);
        return 1;
    }

    /** /vw map — open the world map screen */
    private static int map(CommandSourceStack src) throws CommandSyntaxException {
        ServerPlayer player = playerOrFail(src);
        // Network.openMap is called with 0 and true; the map itself is built elsewhere.
        Network.openMap(player, 0, true);
        return 1;
    }

    /** the colony given by number, or the nearest one; reports a failure when there is none */
    private static @Nullable ColonyState colonyArg(CommandSourceStack src, ServerPlayer player, int id) {
        // a number names any colony in the world, looked up on the overworld
        ServerLevel level = id > 0 ? player.level().getServer().overworld() : player.level();
        // An id above 0 looks that colony up on the overworld; 0 takes the nearest colony within
        // COUNCIL_RANGE in the player's own level. The failure text differs by case, and callers
        // only need to return 0 on null since the message is already sent.
        ColonyState colony = id > 0 ? ColonyManager.colony(level, id)
                : ColonyManager.nearestColony(level, player.blockPosition(), COUNCIL_RANGE);
        if (colony == null) {
            src.sendFailure(Component.translatable(id > 0
                    ? "elnofen.side.unknown" : "elnofen.cmd.map.none"));
        }
        return colony;
    }

    /** /vw banner — a colony's heraldry banner, once a day per colony:
        the team's realm first, else the nearest own town within 256 blocks. */
    private static int banner(CommandSourceStack src) throws CommandSyntaxException {
        // The team's realm is tried first; the distance search runs only when there is none.
        ServerPlayer player = playerOrFail(src);
        ServerLevel level = player.level();
        ColonyState colony = null;
        colony = Realm.ofTeam(player);
        if (colony == null) {
            // best starts at 256 squared because distSqr gives squared block distance, which
            // limits the search to 256 blocks from an altar. The <= comparison lets a later colony
            // at exactly equal distance replace an earlier one.
            double best = 256 * 256d;
            for (ColonyState c : ColonyManager.colonies(level)) {
                // Skips destroyed colonies, colonies with no altar, and any where the player is
                // not a citizen.
                if (c.destroyed || c.altarPos == null || !Membership.isCitizen(c, player.getUUID())) continue;
                double d = c.altarPos.distSqr(player.blockPosition());
                if (d <= best) { best = d; colony = c; }
            }
        }
        if (colony == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.banner.none"));
            return 0;
        }
        PlayerProgress pp = PlayerProgress.get(player);
        // Today's day is stored as day + 1, so a claim on day 0 is saved as 1 rather than 0. The
        // stat key carries the colony id, making the limit once a day for each colony separately.
        int day = PlayerProgress.day(level);
        String key = "banner_day:" + colony.id;
        if (pp.stat(key) == day + 1) {
            src.sendFailure(Component.translatable("elnofen.cmd.banner.wait", colony.displayName()));
            return 0;
        }
        // The banner item comes from the colony's heraldry and gets a gold custom name carrying
        // the colony's name.
        ItemStack banner = Chronicle.heraldryOf(colony).item(level.registryAccess());
        banner.set(DataComponents.CUSTOM_NAME,
                Component.translatable("elnofen.cmd.banner.name", colony.displayName())
                        .withStyle(ChatFormatting.GOLD));
        // Falls back to dropping the banner when the inventory is full.
        if (!player.getInventory().add(banner)) player.drop(banner, false);
        // The day is recorded after the banner is handed out, then progress is marked dirty so it
        // is saved.
        pp.setStat(key, (int) (day + 1));
        PlayerProgress.markDirty(level.getServer());
        // The name is read into a local before the lambda captures it.
        String name = colony.displayName();
        src.sendSuccess(() -> Component.translatable("elnofen.cmd.banner.given", name), false);
        return 1;
    }

    /** /vw why [colony] — News.why for the colony */
    private static int why(CommandSourceStack src, int id) throws CommandSyntaxException {
        // colonyArg reports its own failure, so a null colony just returns 0.
        ServerPlayer player = playerOrFail(src);
        ColonyState colony = colonyArg(src, player, id);
        if (colony == null) return 0;
        // News.why always gets the overworld and the overworld's game time, even when the colony
        // was found in the player's level.
        ServerLevel level = player.level().getServer().overworld();
        Component text = News.why(level, colony, player, level.getGameTime());
        src.sendSuccess(() -> text, false);
        return 1;
    }

    /** /vw chronicle [colony] — the last entries, recited */
    private static int chronicle(CommandSourceStack src, int id) throws CommandSyntaxException {
        ServerPlayer player = playerOrFail(src);
        ColonyState colony = colonyArg(src, player, id);
        if (colony == null) return 0;
        // Chronicle.tell recites up to 10 entries under the given header key.
        Chronicle.tell(player, colony, 10, "elnofen.chronicle.header");
        return 1;
    }

    /** /vw map text — the nearest colony's view as chat text */
    private static int mapText(CommandSourceStack src) throws CommandSyntaxException {
        // The nearest colony must also have an altar, because the altar pointer below needs a
        // position.
        ServerPlayer player = playerOrFail(src);
        ServerLevel level = player.level();
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), COUNCIL_RANGE);
        if (colony == null || colony.altarPos == null) {
            src.sendFailure(Component.translatable("elnofen.cmd.map.none"));
            return 0;
        }
        // The view is built with false as its last flag; every index used below is an ordinal into
        // the matching enum.
        ColonyView v = ColonyView.build(level, player, colony, false);
        BlockPos pos = player.blockPosition();
        // Header: living count and the war state, whose enum name in lower case completes the
        // translation key.
        MutableComponent out = Component.translatable("elnofen.cmd.map.header",
                v.alive(), Component.translatable("elnofen.war." + ColonyState.WarState.values()[v.warState()]
                        .name().toLowerCase(Locale.ROOT)));
        out.append("\n  ").append(Component.translatable("elnofen.screen.town.intel", v.intel(), 4))
                .append(" · ")
                .append(Component.translatable(Epoch.byOrdinal(v.epoch()).translationKey()))
                .append(" · ")
                .append(Component.translatable("elnofen.screen.town.day", v.day()));
        // The altar line is a distance and compass word measured from the player.
        out.append("\n  ").append(Component.translatable("elnofen.cmd.map.altar", where(pos, v.altar())));
        // One line per resource as held over cap, e.g. "Wood: 40/64".
        for (ColonyView.Res r : v.resources()) {
            out.append("\n  ").append(Component.translatable(Resource.values()[r.resource()].translationKey()))
                    .append(": " + r.have() + "/" + r.cap());
        }
        // at most 24 buildings, nearest first
        List<ColonyView.Bld> sorted = new ArrayList<>(v.buildings());
        // A copy is sorted by squared distance from each building's centre to the player, leaving
        // v.buildings in its original order for the person lookup below.
        sorted.sort(Comparator.comparingDouble(
                (ColonyView.Bld b) -> center(b).distSqr(pos)));
        // The counter is tested before it drops: with 24 or fewer buildings all are printed; with
        // 25 or more, the 25th step prints "…" and stops.
        int cap = 24;
        for (ColonyView.Bld b : sorted) {
            if (cap-- <= 0) {
                out.append("\n  …");
                break;
            }
            BuildingType t = BuildingType.values()[b.type()];
            out.append("\n  ").append(Component.translatable(t.translationKey()))
                    .append(" L" + Math.max(b.level(), b.targetLevel()) + " — ").append(where(pos, center(b)));
            Building.State st = Building.State.values()[b.state()];
            // Only a state other than INTACT gets a bracketed suffix.
            if (st != Building.State.INTACT) {
                out.append(" [").append(Component.translatable("elnofen.state." + st.name().toLowerCase(Locale.ROOT))).append("]");
            }
            // Negative integrity or progress means the value is left out of the line.
            if (b.integrity() >= 0) out.append(" " + b.integrity() + "%");
            if (b.progress() >= 0) out.append(" (" + b.progress() + "%)");
        }
        // One line per job as filled slots over total slots.
        for (ColonyView.JobSlot j : v.jobs()) {
            out.append("\n  ").append(Component.translatable(Job.values()[j.job()].translationKey()))
                    .append(": " + j.filled() + "/" + j.slots());
        }
        // at most 24 people
        int people = 24;
        // Same cap rule as buildings: up to 24 people, then "…".
        for (ColonyView.Person p : v.people()) {
            if (people-- <= 0) {
                out.append("\n  …");
                break;
            }
            ColonyView.Bld at = null;
            // Linear scan for the person's building by id; if ids repeat the last match wins, and
            // no match gives the plain line without a place.
            for (ColonyView.Bld b : v.buildings()) {
                if (b.id() == p.building()) at = b;
            }
            out.append("\n  ").append(at == null
                    ? Component.translatable("elnofen.screen.town.person",
                            p.name(), Component.translatable(Job.values()[p.job()].translationKey()), p.level())
                    : Component.translatable("elnofen.screen.town.person_at",
                            p.name(), Component.translatable(Job.values()[p.job()].translationKey()), p.level(),
                            Component.translatable(BuildingType.values()[at.type()].translationKey())));
        }
        // Each missing need shows how much is held against how much is needed.
        for (ColonyView.Need n : v.missing()) {
            out.append("\n  ").append(Component.translatable(n.key())).append(" " + n.have() + "/" + n.need());
        }
        // Lots are summed only when there are any; a lot counts as taken when its building id is 0
        // or above.
        if (!v.lots().isEmpty()) {
            int taken = 0;
            for (ColonyView.Lot l : v.lots()) {
                if (l.buildingId() >= 0) taken++;
            }
            out.append("\n  ").append(Component.translatable("elnofen.cmd.map.lots",
                    taken, v.lots().size()));
        }
        // guests, at most 24
        int guests = 24;
        // Up to 24 guests, then "…"; an empty name shows as "?".
        for (ColonyView.Guest g : v.guests()) {
            if (guests-- <= 0) {
                out.append("\n  …");
                break;
            }
            out.append("\n  ").append(Component.translatable("elnofen.cmd.map.guest",
                    g.name().isEmpty() ? "?" : g.name(),
                    Component.translatable(Relations.Standing.values()[g.standing()].key()),
                    g.reputation(), g.dislike(), Component.translatable(g.inTown()
                            ? "elnofen.cmd.map.intown" : "elnofen.cmd.map.away")));
        }
        // A final reference for the lambda.
        final MutableComponent text = out;
        src.sendSuccess(() -> text, false);
        return 1;
    }

    /**
     * Centre of the footprint by integer halving at the origin's height: a 5 by 7 footprint is
     * offset 2, 0, 3.
     */
    private static BlockPos center(ColonyView.Bld b) {
        return b.origin().offset(b.footprintX() / 2, 0, b.footprintZ() / 2);
    }

    /** the map's pointer: distance in blocks and a compass word */
    public static Component where(BlockPos from, BlockPos to) {
        // Only x and z count; the height difference is ignored, and the distance is truncated to
        // whole blocks.
        int dx = to.getX() - from.getX(), dz = to.getZ() - from.getZ();
        int dist = (int) Math.sqrt(dx * dx + dz * dz);
        // Anything under 3 blocks away reads as "here" instead of a distance and direction.
        if (dist < 3) return Component.translatable("elnofen.cmd.map.here");
        // bearing measured from south: atan2(dx, dz) = 0 → "s"
        double deg = Math.toDegrees(Math.atan2(dx, dz));
        // atan2 gives -180..180; adding 360 keeps it positive and 22.5 centres each 45-degree
        // sector on its compass word. East, dx 10 and dz 0, gives 90: (90+382.5) % 360 = 112.5,
        // /45 = 2.5, floor 2, "e". West gives -90, 292.5/45 = 6.5, so 6, "w". The final % 8 keeps
        // the index within DIRS.
        int dir = (int) Math.floor((deg + 360 + 22.5) % 360 / 45) % 8;
        return Component.translatable("elnofen.cmd.map.where", dist,
                Component.translatable("elnofen.dir.short." + DIRS[dir]));
    }

}
