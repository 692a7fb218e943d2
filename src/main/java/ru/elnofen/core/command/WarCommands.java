/*
 * Builds the /elnofen command tree for operators and testers, plus /t inv and a /civ redirect, and
 * implements each handler as a static method that answers in chat. Most handlers pick their colony
 * through colonyAt or colonyOrFail: they prefer the nearest colony when the command runs in the
 * overworld and otherwise fall back to the capital. They then read or change that colony's
 * ColonyState or ColonyRuntime, call ColonyManager.markDirty after a change so it gets saved, and
 * reply with sendSuccess or sendFailure. Handlers return 1 when they act and 0 when they refuse.
 * who returns its count instead, and blueprint and blueprintAll return 0 when their checks report
 * problems. World work goes to the server's overworld, except border, blueprint and blueprintAll,
 * which use the source's own level.
 */
package ru.elnofen.core.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.LiteralCommandNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildPlanner;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonySavedData;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.DiplomacyCommands;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Expansion;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Forest;
import ru.elnofen.core.colony.Garrison;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.HordeTier;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.JobAssigner;
import ru.elnofen.core.colony.MemberSnapshot;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Ruins;
import ru.elnofen.core.colony.Sentinels;
import ru.elnofen.core.colony.ShadowMarch;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.colony.Strategy;
import ru.elnofen.core.colony.Territory;
import ru.elnofen.core.colony.TickProfile;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.colony.WarMachine;
import ru.elnofen.core.colony.WorldEdge;
import ru.elnofen.core.dungeon.DungeonCommands;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Hardcore;
import ru.elnofen.core.player.PlayerCommands;
import ru.elnofen.core.player.PlayerPower;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.Quests;
import ru.elnofen.core.realm.RealmCommands;
import ru.elnofen.core.structure.Adornment;
import ru.elnofen.core.structure.Palette;
import ru.elnofen.core.structure.PlanCheck;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.core.structure.StructureBuilder;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.core.structure.plans.WallPlan;
import ru.elnofen.forge.Config;

/** /elnofen — команды мира, колонии и проверки игрока; /civ — псевдоним /elnofen. */
public final class WarCommands {

    /**
     * Holds only static command wiring and handlers, so it is never instantiated.
     */
    private WarCommands() {
    }

    /**
     * Wraps a literal with a gamemaster permission requirement; Brigadier checks it per source, so
     * lower-level players neither see nor run the branch. The explicit type argument keeps later
     * then and executes calls typed against CommandSourceStack.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return Commands.<CommandSourceStack>literal(name)
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Builds the /elnofen tree, then /t inv and the /civ alias. Every branch made through
     * admin() needs gamemaster rights; quest is the only branch added here without that check.
     * PlayerCommands, DungeonCommands and DiplomacyCommands attach their subcommands to the same
     * root before the local ones.
     */
    public static void register(CommandDispatcher<CommandSourceStack> d) {
        // The whole tree is assembled on this builder before d.register, so every then call below
        // must run before registration at the end of this method.
        LiteralArgumentBuilder<CommandSourceStack> root =
                Commands.<CommandSourceStack>literal("elnofen");

        // These three helpers add their own branches to the same builder, so their subcommands sit
        // beside the local ones under /elnofen and are also reachable through the /civ redirect.
        PlayerCommands.attach(root);
        DungeonCommands.attach(root);
        DiplomacyCommands.attach(root);

        // Without "here", found asks ColonyManager to search for a site between
        // Balance.siteMinDistance and siteMaxDistance from the command position; with "here", the
        // colony is founded at that position.
        root.then(admin("found")
                .executes(c -> found(c.getSource(), false))
                .then(Commands.literal("here")
                        .executes(c -> found(c.getSource(), true))));

        root.then(admin("status").executes(c -> status(c.getSource())));

        // The bare form passes false to Ruins.command and the "now" form passes true; everything
        // else is decided inside Ruins.
        root.then(admin("ruins")
                .executes(c -> Ruins.command(c.getSource(), false))
                .then(Commands.literal("now")
                        .executes(c -> Ruins.command(c.getSource(), true))));

        // Debug branches share one gamemaster gate. Id arguments use integer(1), so ids are at
        // least 1 and the handlers can use -1 or 0 as "no id given, resolve the colony from the
        // command's position".
        root.then(admin("debug")
                .then(Commands.literal("fell")
                        .executes(c -> fell(c.getSource(), -1))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> fell(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "id")))))
                .then(Commands.literal("profile")
                        .then(Commands.literal("on")
                                .executes(c -> debugProfile(c.getSource(), true)))
                        .then(Commands.literal("off")
                                .executes(c -> debugProfile(c.getSource(), false))))
                .then(Commands.literal("enemies")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("n", IntegerArgumentType.integer(0, 64))
                                        .executes(c -> debugEnemies(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "id"),
                                                IntegerArgumentType.getInteger(c, "n"))))))
                .then(Commands.literal("players")
                        .then(Commands.argument("n", IntegerArgumentType.integer(0, 64))
                                .executes(c -> debugPlayers(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.literal("lives")
                        .then(Commands.argument("player", EntityArgument.player())
                                .then(Commands.argument("deaths", IntegerArgumentType.integer(0, 20))
                                        .executes(c -> {
                                            // EntityArgument.getPlayer throws a
                                            // CommandSyntaxException when the selector matches no
                                            // online player; Brigadier reports that exception as
                                            // the command error.
                                            ServerPlayer p = EntityArgument.getPlayer(c, "player");
                                            // The deaths argument (0 to 20) goes straight to
                                            // Hardcore.reset. The reply reads Hardcore.left
                                            // afterwards, so it shows the lives left after the
                                            // reset rather than the input number.
                                            Hardcore.reset(p, IntegerArgumentType.getInteger(c, "deaths"));
                                            c.getSource().sendSuccess(() -> Component.literal(
                                                    "elnofen: " + p.getGameProfile().name()
                                                    + " — жизней " + Hardcore.left(p)), true);
                                            // Unlike the other debug branches, this one is handled
                                            // inline instead of through a private method.
                                            return 1;
                                        }))))
                .then(Commands.literal("jobs")
                        .executes(c -> debugJobs(c.getSource(), 0, 0))
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .executes(c -> debugJobs(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "id"), 0))
                                .then(Commands.argument("n", IntegerArgumentType.integer(1, 200))
                                        .executes(c -> debugJobs(c.getSource(),
                                                IntegerArgumentType.getInteger(c, "id"),
                                                IntegerArgumentType.getInteger(c, "n"))))))
                .then(Commands.literal("power")
                        .executes(c -> debugPower(c.getSource(), null))
                        .then(Commands.argument("player", EntityArgument.player())
                                .executes(c -> debugPower(c.getSource(),
                                        EntityArgument.getPlayer(c, "player")))))
                .then(Commands.literal("lifeperk")
                        .then(Commands.argument("id", IntegerArgumentType.integer(1))
                                .then(Commands.argument("perk", StringArgumentType.word())
                                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 3))
                                                .executes(c -> debugLifePerk(c.getSource(),
                                                        IntegerArgumentType.getInteger(c, "id"),
                                                        StringArgumentType.getString(c, "perk"),
                                                        IntegerArgumentType.getInteger(c, "tier"))))))));

        // The bare /elnofen border and "status" both reach the status case; "on", "off" and
        // "radius" select the other switch cases in border(). Brigadier rejects a radius outside
        // 96 to 20000 before the handler runs.
        root.then(admin("border")
                .executes(c -> border(c.getSource(), "status", 0))
                .then(Commands.literal("status")
                        .executes(c -> border(c.getSource(), "status", 0)))
                .then(Commands.literal("on")
                        .executes(c -> border(c.getSource(), "on", 0)))
                .then(Commands.literal("off")
                        .executes(c -> border(c.getSource(), "off", 0)))
                .then(Commands.literal("radius")
                        .then(Commands.argument("blocks", IntegerArgumentType.integer(96, 20000))
                                .executes(c -> border(c.getSource(), "radius",
                                        IntegerArgumentType.getInteger(c, "blocks"))))));

        // Maps to plan(), which prints the town plan, the territory line and the plot list for the
        // resolved colony.
        root.then(admin("plan").executes(c -> plan(c.getSource())));

        // Maps to storage(), which lists every storage bin of the resolved colony with its slot
        // usage.
        root.then(admin("storage").executes(c -> storage(c.getSource())));

        // Maps to focus(), which prints Focus.explain for the resolved colony.
        root.then(admin("focus").executes(c -> focus(c.getSource())));

        // Maps to pursuit(), which prints the Pursuit, ShadowMarch and Sentinels descriptions for
        // the resolved colony.
        root.then(admin("pursuit").executes(c -> pursuit(c.getSource())));

        // pursue sets the war state directly. march and scout share march(), which gets a flag
        // choosing WarMachine.forceScout or forceMarch, and hunt prints last-seen records.
        root.then(admin("pursue").executes(c -> pursue(c.getSource())));
        root.then(admin("march").executes(c -> march(c.getSource(), false)));
        root.then(admin("scout").executes(c -> march(c.getSource(), true)));
        root.then(admin("hunt").executes(c -> hunt(c.getSource())));

        // Maps to forest(), which prints Forest.debugLine using the colony's loaded living
        // members.
        root.then(admin("forest").executes(c -> forest(c.getSource())));

        // Without an argument the radius defaults to 12 blocks; with one it must be 1 to 128 and
        // is measured from the colony's altar.
        root.then(admin("who")
                .executes(c -> who(c.getSource(), 12))
                .then(Commands.argument("radius", IntegerArgumentType.integer(1, 128))
                        .executes(c -> who(c.getSource(),
                                IntegerArgumentType.getInteger(c, "radius")))));

        // integrity has no bare form: a building id of at least 1 is required.
        root.then(admin("integrity")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(c -> integrity(c.getSource(),
                                IntegerArgumentType.getInteger(c, "id")))));

        // Maps to list(), which prints ColonyManager's listing for the overworld.
        root.then(admin("list").executes(c -> list(c.getSource())));

        // Suggestions come from each Resource's key field, not from the enum name. The amount is a
        // signed delta between -100000 and 100000, and give() clamps the result at zero.
        root.then(admin("give")
                .then(Commands.argument("resource", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(Resource.values()).map(r -> r.key).toList(), b))
                        .then(Commands.argument("amount", IntegerArgumentType.integer(-100000, 100000))
                                .executes(c -> give(c.getSource(),
                                        StringArgumentType.getString(c, "resource"),
                                        IntegerArgumentType.getInteger(c, "amount"))))));

        // Suggestions offer "all" plus each Research name in lower case; research() compares "all"
        // case-insensitively and leaves other names to Research.byName.
        root.then(admin("research")
                .then(Commands.argument("name", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Stream.concat(Stream.of("all"),
                                        Arrays.stream(Research.values())
                                                .map(r -> r.name().toLowerCase())).toList(), b))
                        .executes(c -> research(c.getSource(), StringArgumentType.getString(c, "name")))));

        // Suggestions list every BuildingType in lower case; build() resolves the text with
        // BuildingType.byNameOrNull and reports unknown names itself.
        root.then(admin("build")
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(BuildingType.values())
                                        .map(t -> t.name().toLowerCase()).toList(), b))
                        .executes(c -> build(c.getSource(), StringArgumentType.getString(c, "type")))));

        // When the input is exactly "all", Brigadier follows the matching literal and skips the
        // type argument, so "all" reaches blueprintAll rather than a building named all. Level is
        // 1 to 5, and the optional "adorn" switches the palette to every Adornment.
        root.then(admin("blueprint")
                .then(Commands.literal("all")
                        .executes(c -> blueprintAll(c.getSource())))
                .then(Commands.argument("type", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(BuildingType.values())
                                        .map(t -> t.name().toLowerCase()).toList(), b))
                        .then(Commands.argument("level", IntegerArgumentType.integer(1, 5))
                                .executes(c -> blueprint(c.getSource(),
                                        StringArgumentType.getString(c, "type"),
                                        IntegerArgumentType.getInteger(c, "level"), false))
                                .then(Commands.literal("adorn")
                                        .executes(c -> blueprint(c.getSource(),
                                                StringArgumentType.getString(c, "type"),
                                                IntegerArgumentType.getInteger(c, "level"), true))))));

        // Maps to alarm(), which reports a player sighting at the command position to the resolved
        // colony.
        root.then(admin("alarm").executes(c -> alarm(c.getSource())));

        // Suggestions list the WarState names in lower case; war() matches them case-insensitively
        // and refuses anything else.
        root.then(admin("war")
                .then(Commands.argument("state", StringArgumentType.word())
                        .suggests((ctx, b) -> SharedSuggestionProvider.suggest(
                                Arrays.stream(ColonyState.WarState.values())
                                        .map(s -> s.name().toLowerCase()).toList(), b))
                        .executes(c -> war(c.getSource(), StringArgumentType.getString(c, "state")))));

        // "start" without a tier passes 0, which horde() treats as "derive the tier from the
        // colony"; an explicit tier must be 1 to 6.
        root.then(admin("horde")
                .then(Commands.literal("start")
                        .executes(c -> horde(c.getSource(), "start", 0))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 6))
                                .executes(c -> horde(c.getSource(), "start",
                                        IntegerArgumentType.getInteger(c, "tier")))))
                .then(Commands.literal("stop")
                        .executes(c -> horde(c.getSource(), "stop", 0)))
                .then(Commands.literal("status")
                        .executes(c -> horde(c.getSource(), "status", 0))));

        // Maps to purge(), which removes every settlement through ColonyManager and reports how
        // many members were removed.
        root.then(admin("purge").executes(c -> purge(c.getSource())));

        // The value is the reputation to end up with, not a change; rep() turns it into a delta
        // against the current reputation.
        root.then(admin("rep")
                .then(Commands.argument("value", IntegerArgumentType.integer(-100, 100))
                        .executes(c -> rep(c.getSource(), IntegerArgumentType.getInteger(c, "value")))));

        // Same as rep: the value is a target relation between -100 and 100, and relation()
        // computes the delta from the current value.
        root.then(admin("relation")
                .then(Commands.argument("colony", IntegerArgumentType.integer(1))
                        .then(Commands.argument("value", IntegerArgumentType.integer(-100, 100))
                                .executes(c -> relation(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "colony"),
                                        IntegerArgumentType.getInteger(c, "value"))))));

        // sleep and wake share one handler with a flag. Without an id they pass -1, which makes
        // sleep() fall back to colonyAt.
        root.then(admin("sleep")
                .executes(c -> sleep(c.getSource(), -1, true))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(c -> sleep(c.getSource(), IntegerArgumentType.getInteger(c, "id"), true))));
        root.then(admin("wake")
                .executes(c -> sleep(c.getSource(), -1, false))
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(c -> sleep(c.getSource(), IntegerArgumentType.getInteger(c, "id"), false))));

        // village has only the "found" form; "here" founds at the command position, otherwise the
        // site is searched around the capital's altar.
        root.then(admin("village")
                .then(Commands.literal("found")
                        .executes(c -> village(c.getSource(), false))
                        .then(Commands.literal("here")
                                .executes(c -> village(c.getSource(), true)))));

        // on and off store a per-player flag, so the command only works when run by a player.
        root.then(admin("seen")
                .then(Commands.literal("on")
                        .executes(c -> seen(c.getSource(), true)))
                .then(Commands.literal("off")
                        .executes(c -> seen(c.getSource(), false))));

        // Built with plain Commands.literal instead of admin(), so the quest branch has no
        // permission requirement; the accepted quest number is limited to 1 to 9.
        root.then(Commands.literal("quest")
                .then(Commands.literal("accept")
                        .then(Commands.argument("n", IntegerArgumentType.integer(1, 9))
                                .executes(c -> Quests.accept(c.getSource(),
                                        IntegerArgumentType.getInteger(c, "n")))))
                .then(Commands.literal("abandon")
                        .executes(c -> Quests.abandon(c.getSource())))
                .then(Commands.literal("status")
                        .executes(c -> Quests.status(c.getSource())))
                .then(Commands.<CommandSourceStack>literal("list")
                        .executes(c -> Quests.list(c.getSource()))));

        // register returns the built root node, and the /civ redirect below needs that node, so
        // this call must come before the alias is registered.
        LiteralCommandNode<CommandSourceStack> vw = d.register(root);
        // /t is its own root with no requirement, so every player can run /t inv.
        d.register(Commands.<CommandSourceStack>literal("t")
                .then(Commands.literal("inv")
                        .executes(c -> RealmCommands.inv(c.getSource()))));
        // The requirement sits on the alias literal itself, so a player without gamemaster rights
        // cannot use /civ even for the quest branch. Plain /elnofen quest still works for
        // them.
        d.register(Commands.<CommandSourceStack>literal("civ")
                .requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS))
                .redirect(vw));
    }

    /**
     * getPlayerOrException throws when the source is not a player, so the console gets a command
     * error here. The flag is stored as the stat "seen_creative" with 1 or 0, and markDirty lets
     * the change be saved.
     */
    private static int seen(CommandSourceStack source, boolean on) throws CommandSyntaxException {
        ServerPlayer p = source.getPlayerOrException();
        PlayerProgress.get(p).setStat("seen_creative", on ? 1 : 0);
        PlayerProgress.markDirty(source.getServer());
        source.sendSuccess(() -> Component.literal("elnofen: колония " + (on ? "видит" : "не видит")
                + " тебя в креативе"), true);
        return 1;
    }

    /**
     * Resolves the colony a command refers to. The nearest-colony lookup runs only when the source
     * is in the overworld; in any other dimension, or when no colony is found nearby, the capital
     * is used, and that can still be null before any colony exists.
     */
    private static ColonyState colonyAt(CommandSourceStack s) {
        ServerLevel overworld = s.getServer().overworld();
        ColonyState near = s.getLevel() == overworld
                ? ColonyManager.nearestColony(overworld, BlockPos.containing(s.getPosition())) : null;
        return near != null ? near : ColonyManager.capital(overworld);
    }

    /**
     * Sends the failure message but still returns null, so every caller must check for null and
     * return 0 itself; the handlers below do exactly that.
     */
    private static ColonyState colonyOrFail(CommandSourceStack s) {
        ColonyState c = colonyAt(s);
        if (c == null) {
            s.sendFailure(Component.literal("elnofen: поселения нет"));
        }
        return c;
    }

    /**
     * Looks the colony up by id only, with no position fallback, and refuses unknown ids.
     */
    private static int debugEnemies(CommandSourceStack source, int id, int n) {
        ServerLevel level = source.getServer().overworld();
        ColonyState colony = ColonyManager.colony(level, id);
        if (colony == null) {
            source.sendFailure(Component.literal("elnofen: колонии #" + id + " нет"));
            return 0;
        }
        // dbg_ переживает перерасчёт; сам счётчик пишется сразу
        if (n > 0) {
            colony.stats.put("dbg_enemy_players", n);
        } else {
            colony.stats.remove("dbg_enemy_players");
        }
        // enemy_players is written on every call. Example: n = 3 sets both keys to 3; n = 0
        // removes the override and writes 0, which stays until the next recalculation. The reply
        // then reads the garrison count and target after the write.
        colony.stats.put("enemy_players", n);
        ColonyManager.markDirty(level);
        source.sendSuccess(() -> Component.literal("elnofen: колония #" + id
                + " — условных врагов-игроков: " + n + ", гарнизон " + Garrison.count(colony)
                + "/" + Garrison.target(colony)), true);
        return 1;
    }

    /**
     * An id of 0 means "no id": the colony nearest the calling player within 1024 blocks is used,
     * but only when that player is in the overworld, so a console call without an id always fails.
     * hypothetical 0 means use the real population.
     */
    private static int debugJobs(CommandSourceStack source, int id, int hypothetical) {
        ServerLevel level = source.getServer().overworld();
        ColonyState colony = id > 0
                ? ColonyManager.colony(level, id)
                : source.getEntity() instanceof ServerPlayer p && p.level() == level
                        ? ColonyManager.nearestColony(level, p.blockPosition(), 1024.0) : null;
        if (colony == null) {
            source.sendFailure(Component.literal("elnofen: колония не найдена (укажи id)"));
            return 0;
        }
        long now = level.getGameTime();
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        // Uses the larger of the loaded living members and the colony's own alive count. Example:
        // 5 loaded villagers and alive() = 8 gives n = 8, unless a hypothetical population was
        // given.
        int n = hypothetical > 0 ? hypothetical : Math.max(alive.size(), colony.alive());
        // по живым жителям, а если их нет — по спящим снимкам
        JobAssigner.Context ctx = alive.isEmpty()
                ? JobAssigner.Context.dormant(colony)
                : JobAssigner.Context.of(colony, alive, now);
        // The desired job counts come from JobAssigner with the same population and context the
        // assigner would use, so the printout compares like with like.
        Map<Job, Integer> want = JobAssigner.desired(colony, n, now, ctx);
        // Actual jobs are counted from loaded villagers. Dormant snapshots are counted only when
        // none are loaded, so the two sources are never added together.
        Map<Job, Integer> have = new EnumMap<>(Job.class);
        for (WarVillager v : alive) {
            have.merge(v.getJob(), 1, Integer::sum);
        }
        if (alive.isEmpty()) {
            for (MemberSnapshot s : colony.dormant) {
                have.merge(s.job(), 1, Integer::sum);
            }
        }
        // The military cap and the garrison extra are printed side by side, while
        // JobAssigner.military sums the military jobs in each map.
        int cap = JobAssigner.militaryCap(colony, n, now);
        int extra = JobAssigner.militaryExtra(colony);
        int wantMil = JobAssigner.military(want);
        int haveMil = JobAssigner.military(have);
        // Percentages use integer division and are guarded by n > 0. Example: wantMil 3 with n = 8
        // prints 37 %; n = 0 prints 0 instead of dividing by zero.
        StringBuilder sb = new StringBuilder(String.format(Locale.ROOT,
                "elnofen профессии %s #%d: жителей %d, позиция %s (причина %d), война %s, тревога %s, все в бой %s; "
                        + "военных: кап %d + гарнизон %d, хотят %d (%d %%), есть %d (%d %%)",
                colony.displayName(), colony.id, n, Strategy.of(colony), colony.stat("stance_reason"),
                colony.warState, colony.alarmActive(now) ? "да" : "нет",
                Army.allHands(colony, now) ? "ДА" : "нет",
                cap, extra, wantMil, n > 0 ? wantMil * 100 / n : 0, haveMil, n > 0 ? haveMil * 100 / n : 0));
        // Walks Job.values() so lines appear in enum order. Jobs with zero wanted and zero held
        // are skipped, which keeps the report short.
        for (Job job : Job.values()) {
            int w = want.getOrDefault(job, 0);
            int h = have.getOrDefault(job, 0);
            if (w <= 0 && h <= 0) {
                continue;
            }
            sb.append("\n  ").append(job.name().toLowerCase(Locale.ROOT))
                    .append(": есть ").append(h).append(", хотят ").append(w);
        }
        // Passing false keeps the report out of the admin broadcast; only the caller sees it.
        source.sendSuccess(() -> Component.literal(sb.toString()), false);
        return 1;
    }

    /**
     * Chooses whom to report on: the named player, otherwise the calling player, otherwise every
     * online player when run from the console.
     */
    private static int debugPower(CommandSourceStack source, ServerPlayer target) {
        ServerLevel level = source.getServer().overworld();
        List<ServerPlayer> players = target != null ? List.of(target)
                : source.getEntity() instanceof ServerPlayer self ? List.of(self)
                        : source.getServer().getPlayerList().getPlayers();
        // The list is empty only when the console calls with no players online.
        if (players.isEmpty()) {
            source.sendFailure(Component.literal("elnofen: игроков онлайн нет"));
            return 0;
        }
        StringBuilder sb = new StringBuilder(
                "elnofen мощь (снаряжение × класс × скилл; потолок группы ×" + Balance.groupPowerCap()
                + ", боец до " + Balance.villagerPowerRatio() + " угрозы):");
        // Each player's total power is collected so the group figure can be computed at the end.
        List<Double> powers = new ArrayList<>();
        for (ServerPlayer p : players) {
            PlayerPower.Breakdown b = PlayerPower.breakdown(p);
            powers.add(b.total());
            sb.append("\n  ").append(p.getName().getString()).append(": ").append(b.describe())
                    .append("; ").append(PlayerPower.describeSkill(p));
            // The colony section is added only for players in the overworld with a colony within
            // 1024 blocks; players elsewhere get just their power line.
            ColonyState colony = p.level() == level
                    ? ColonyManager.nearestColony(level, p.blockPosition(), 1024.0) : null;
            if (colony != null) {
                sb.append("\n    ").append(colony.displayName()).append(" #").append(colony.id);
                sb.append(Balance.freeColony(colony)
                        ? " (свободная, группа)" : " (держава, один враг)");
                sb.append(String.format(Locale.ROOT,
                        ": угроза %.0f, скилл врага %.2f, условных бойцов %d, стража +%d, гарнизон +%d (цель %d), охотников %d, стадия %s",
                        Balance.threatPower(colony), Balance.threatSkill(colony), Balance.threatHeads(colony),
                        Balance.enemyGuards(colony), Balance.garrisonExtra(colony), Garrison.target(colony),
                        Balance.huntersPerEnemy(colony), Relations.stage(colony, p)));
            }
        }
        // The group line appears only when more than one player was reported, so it never shows
        // for a single target.
        if (powers.size() > 1) {
            sb.append(String.format(Locale.ROOT, "\n  группа из %d: %.0f",
                    powers.size(), PlayerPower.group(powers)));
        }
        String msg = sb.toString();
        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Gives a life perk to one living member of the colony with the given id; the tier is 1 to 3
     * from the command.
     */
    private static int debugLifePerk(CommandSourceStack source, int id, String perkName, int tier) {
        ServerLevel level = source.getServer().overworld();
        ColonyState colony = ColonyManager.colony(level, id);
        if (colony == null) {
            source.sendFailure(Component.literal("elnofen: колонии #" + id + " нет"));
            return 0;
        }
        // An unknown perk name is refused, and the reply lists every LifePerk in lower case so the
        // caller can retry.
        LifePerk perk = LifePerk.byName(perkName);
        if (perk == null) {
            String known = Arrays.stream(LifePerk.values())
                    .map(p -> p.name().toLowerCase(Locale.ROOT))
                    .collect(Collectors.joining(", "));
            source.sendFailure(Component.literal(
                    "elnofen: дара \"" + perkName + "\" нет; есть: " + known));
            return 0;
        }
        // дар получает ближайший к точке команды живой житель
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        // Only loaded members are returned, so a colony whose members sit in unloaded chunks is
        // refused here.
        if (alive.isEmpty()) {
            source.sendFailure(Component.literal("elnofen: у колонии #" + id
                    + " нет живых жителей рядом (чанки не загружены?)"));
            return 0;
        }
        // The recipient is the member with the smallest squared distance to the command position,
        // which also works for a console source at its position.
        Vec3 at = source.getPosition();
        WarVillager target = alive.stream()
                .min(Comparator.comparingDouble(v -> v.distanceToSqr(at)))
                .orElse(alive.get(0));
        // The reported age is in ticks divided by 24000, so 50000 ticks show as 2 days. The tier
        // shown is read back from the villager after the grant.
        long now = level.getGameTime();
        target.grantLifePerk(level, colony, perk, tier, now);
        source.sendSuccess(() -> Component.literal("elnofen: " + target.getVillagerName()
                + " (#" + target.getId() + ", " + target.getJob().name().toLowerCase(Locale.ROOT)
                + ") — дар " + perk.name().toLowerCase(Locale.ROOT) + " " + LifePerk.roman(target.lifePerkTier())
                + ", возраст " + target.age(now) / 24000L + " дн."), true);
        return 1;
    }

    /**
     * Forces tick profiling on or off through TickProfile.force; per the reply, a summary goes to
     * the log every 600 ticks while it is on.
     */
    private static int debugProfile(CommandSourceStack source, boolean on) {
        TickProfile.force(on);
        source.sendSuccess(() -> Component.literal("elnofen: профиль тика "
                + (on ? "включён — сводка в логе раз в 600 тиков" : "выключен")), true);
        return 1;
    }

    /**
     * Overrides the online player count that Balance uses; n = 0 shows "auto" in the reply.
     */
    private static int debugPlayers(CommandSourceStack source, int n) {
        Balance.forceOnlinePlayers(n);
        source.sendSuccess(() -> Component.literal("elnofen: условный онлайн: "
                + (n > 0 ? n : "авто")), true);
        return 1;
    }

    /**
     * From the console getPlayer() is null, so the colony is founded without a founder UUID.
     */
    private static int found(CommandSourceStack s, boolean here) {
        ServerLevel overworld = s.getServer().overworld();
        BlockPos pos = BlockPos.containing(s.getPosition());
        UUID founder = s.getPlayer() != null ? s.getPlayer().getUUID() : null;
        String msg = here ? ColonyManager.get().foundHere(overworld, pos, founder)
                : ColonyManager.get().startFounding(overworld, pos, founder,
                        Balance.siteMinDistance(), Balance.siteMaxDistance(), 0);
        s.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /**
     * Villages need an existing capital. The searched form starts from the capital's altar, with a
     * minimum distance that Expansion derives from its own maximum distance.
     */
    private static int village(CommandSourceStack s, boolean here) {
        ServerLevel overworld = s.getServer().overworld();
        ColonyState capital = ColonyManager.capital(overworld);
        if (capital == null) {
            s.sendFailure(Component.literal("elnofen: сначала нужна столица"));
            return 0;
        }
        BlockPos pos = BlockPos.containing(s.getPosition());
        String msg = here ? ColonyManager.get().foundVillageHere(overworld, capital, pos)
                : ColonyManager.get().foundVillage(overworld, capital, capital.altarPos,
                        Expansion.minDistance(overworld, Expansion.maxDistance(overworld)),
                        Expansion.maxDistance(overworld));
        s.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /** /elnofen horde start [tier] | stop | status. */
    private static int horde(CommandSourceStack source, String action, int tier) {
        ServerLevel overworld = source.getServer().overworld();
        // colonyOrFail has already sent the failure message when this returns null.
        ColonyState colony = colonyOrFail(source);
        if (colony == null) {
            return 0;
        }
        switch (action) {
            case "start" -> {
                // A tier of 0 means none was given: HordeTier.forColony picks one from the colony
                // and its epoch. Otherwise HordeTier.byNumber maps 1 to 6.
                HordeTier t = tier > 0 ? HordeTier.byNumber(tier)
                        : HordeTier.forColony(colony, ColonyManager.get().epoch(overworld, colony));
                // Horde.start returns null on success or a reason text on refusal, and that text
                // is shown to the caller.
                String err = Horde.start(overworld, colony, t, overworld.getGameTime());
                if (err != null) {
                    source.sendFailure(Component.literal("elnofen: Мор не начат — " + err));
                    return 0;
                }
                source.sendSuccess(() -> Component.literal("elnofen: Мор ступени "
                        + t.number() + " у " + colony.displayName()), true);
            }
            case "stop" -> {
                // Stopping a colony with no active horde is refused rather than ignored, so the
                // caller learns nothing was running.
                if (!Horde.active(colony.id)) {
                    source.sendFailure(Component.literal("elnofen: Мор у " + colony.displayName()
                            + " не идёт"));
                    return 0;
                }
                Horde.stop(colony.id, "команда", false);
                source.sendSuccess(() -> Component.literal("elnofen: Мор остановлен"), true);
            }
            // Anything other than start or stop, which in practice means "status", prints
            // Horde.status without broadcasting.
            default -> {
                String status = Horde.status(overworld, colony);
                source.sendSuccess(() -> Component.literal(status), false);
            }
        }
        return 1;
    }

    /**
     * The capital is read only when the saved data says a colony was founded; otherwise it stays
     * null and on/radius are refused.
     */
    private static int border(CommandSourceStack source, String action, int blocks) {
        ServerLevel level = source.getLevel();
        ColonySavedData data = ColonyManager.data(source.getServer());
        ColonyState capital = data.founded ? data.capital() : null;
        switch (action) {
            case "off" -> {
                WorldEdge.clear(source.getServer());
                source.sendSuccess(() -> Component.translatable("elnofen.border.off"), true);
            }
            // on and radius share this case. For radius the new value is written to Config first,
            // then the border is enabled and applied around the capital's altar.
            case "on", "radius" -> {
                if (capital == null || capital.altarPos == null) {
                    source.sendFailure(Component.literal(
                            "elnofen: столицы ещё нет — край мира ставится вокруг её алтаря"));
                    return 0;
                }
                if (action.equals("radius")) {
                    Config.worldBorderRadius = blocks;
                }
                Config.worldBorderEnabled = true;
                WorldEdge.apply(source.getServer(), capital.altarPos);
                source.sendSuccess(() -> Component.translatable("elnofen.border.status",
                        WorldEdge.describe(level)), true);
            }
            // Status and the bare command only describe the border in the source's level and are
            // not broadcast.
            default -> source.sendSuccess(() -> Component.translatable("elnofen.border.status",
                    WorldEdge.describe(level)), false);
        }
        return 1;
    }

    /**
     * An id of -1 means "no id", so the colony comes from colonyAt, which can fall back to the
     * capital.
     */
    private static int fell(CommandSourceStack source, int id) {
        ServerLevel level = source.getServer().overworld();
        ColonyState colony = id > 0 ? ColonyManager.colony(level, id) : colonyAt(source);
        if (colony == null) {
            source.sendFailure(Component.literal("elnofen: колония не найдена"));
            return 0;
        }
        if (colony.destroyed) {
            source.sendFailure(Component.literal("elnofen: " + colony.displayName() + " уже пала"));
            return 0;
        }
        // The altar block is removed only when its chunk is loaded and the block there really is
        // the altar, so nothing else gets overwritten.
        if (colony.altarPos != null && ColonyManager.isLoaded(level, colony.altarPos)
                && level.getBlockState(colony.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
            level.setBlock(colony.altarPos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        }
        // штатный путь падения, как при разрушении алтаря
        ColonyManager.get().onAltarDestroyed(level, colony, level.getGameTime());
        // onAltarDestroyed has run whether or not the block was removed, so a colony whose altar
        // sits in an unloaded chunk still falls.
        String msg = "elnofen: " + colony.displayName() + " пала (отладка): алтарь разрушен, "
                + "руины записаны, если включены";
        source.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * colonyAt may return null, and that null goes to ColonyManager.status unchanged.
     */
    private static int status(CommandSourceStack s) {
        String msg = ColonyManager.get().status(s.getServer().overworld(), colonyAt(s));
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * The reply joins the town plan debug line, the territory status line and the plot list, in
     * that order.
     */
    private static int plan(CommandSourceStack s) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        String msg = "elnofen: " + colony.displayName() + " — "
                + colony.townPlan.debug(colony, runtime, level.getGameTime())
                + Territory.statusLine(level, colony)
                + colony.townPlan.plotList();
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Combines three descriptions at one game time: pursuit, shadow-march transitions and
     * sentinels.
     */
    private static int pursuit(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        long now = level.getGameTime();
        String msg = "elnofen погоня: " + Pursuit.describe(level, colony, now)
                + "\n  переходы: " + ShadowMarch.describe(colony, now)
                + "\n  " + Sentinels.describe(colony);
        s.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    private static int march(CommandSourceStack s, boolean scout) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        BlockPos pos = BlockPos.containing(s.getPosition());
        // Target choice: the nearest player within 256 blocks of the command position, otherwise
        // the first player in the overworld list.
        var target = ColonyManager.nearestPlayer(level, pos, 256.0);
        if (target == null && !level.players().isEmpty()) {
            target = level.players().get(0);
        }
        if (target == null) {
            s.sendFailure(Component.literal("elnofen: рядом нет игрока"));
            return 0;
        }
        long now = level.getGameTime();
        // The scout flag selects forceScout or forceMarch; both return the text that is shown.
        String msg = scout ? WarMachine.forceScout(level, colony, target, now)
                : WarMachine.forceMarch(level, colony, target, now);
        ColonyManager.markDirty(level);
        s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName() + " — " + msg), true);
        return 1;
    }

    /**
     * Prints the colony's hunt line, then one line per lastSeen entry.
     */
    private static int hunt(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        long now = level.getGameTime();
        StringBuilder sb = new StringBuilder("elnofen охота: ").append(colony.displayName())
                .append(" — ").append(WarMachine.huntLine(level, colony, now));
        for (var e : colony.lastSeen.entrySet()) {
            // Offline players are shown by the first 8 characters of their UUID. A negative tick
            // means no position is known. Age divided by 20 gives seconds, so 1200 ticks show as
            // 60.
            ServerPlayer p = level.getServer().getPlayerList().getPlayer(e.getKey());
            var s0 = e.getValue();
            sb.append("\n  ").append(p != null ? p.getName().getString()
                            : e.getKey().toString().substring(0, 8)).append(": ")
                    .append(s0.tick() >= 0
                            ? s0.pos().toShortString() + " " + s0.age(now) / 20 + " с назад"
                            : "позиция неизвестна")
                    .append(s0.delivered() ? "" : " (не доставлено)")
                    .append(", стадия ").append(s0.stage())
                    .append(s0.declared() ? ", ВОЙНА ОБЪЯВЛЕНА" : "")
                    .append(s0.inLevel(level) ? "" : " [" + s0.dimension() + "]");
        }
        String msg = sb.toString();
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Uses the same target choice as march: the nearest player within 256 blocks, otherwise the
     * first overworld player.
     */
    private static int pursue(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        BlockPos pos = BlockPos.containing(s.getPosition());
        ServerPlayer et = ColonyManager.nearestPlayer(level, pos, 256.0);
        if (et == null && !level.players().isEmpty()) {
            et = level.players().get(0);
        }
        if (et == null) {
            s.sendFailure(Component.literal("elnofen: рядом нет игрока"));
            return 0;
        }
        long now = level.getGameTime();
        // Provocation and the alarm run before the war fields are written below.
        Relations.provoke(colony, now);
        ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.COMMAND, et);
        // состояние войны ставится напрямую: удар по найденному игроку
        colony.warState = ColonyState.WarState.STRIKE;
        colony.warSince = now;
        colony.warTarget = et.blockPosition();
        // warPartyStart never drops below 1, so a colony with alive() = 0 records a party of 1.
        colony.warPartyStart = Math.max(1, colony.alive());
        // Losses are reset so the new strike counts its casualties from zero.
        colony.warLosses = 0;
        // Also records the target's position as the colony's latest player report.
        colony.reportPlayer(et.blockPosition(), now);
        ColonyManager.markDirty(level);
        String msg = "elnofen: " + colony.displayName() + " — удар по "
                + et.getName().getString() + " у " + et.blockPosition().toShortString();
        s.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /**
     * Prints Focus.explain for the resolved colony at the current game time, and broadcasts it to
     * admins.
     */
    private static int focus(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        String msg = "elnofen фокус: " + Focus.explain(level, colony, level.getGameTime());
        s.sendSuccess(() -> Component.literal(msg), true);
        return 1;
    }

    /**
     * Lists every storage bin of the resolved colony, with the bin count in the header.
     */
    private static int storage(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        List<Storage.Bin> bins = Storage.bins(level, colony);
        StringBuilder sb = new StringBuilder("elnofen: " + colony.displayName()
                + " — ёмкостей " + bins.size());
        for (Storage.Bin b : bins) {
            Container c = Storage.container(level, b.pos());
            // незагруженный чанк отличаем от пропавшего блока
            String slots = c != null ? Storage.usedSlots(c) + "/" + c.getContainerSize()
                    : ColonyManager.isLoaded(level, b.pos()) ? "нет блока" : "не загружен";
            // Each line shows position, owner, tier, kind and slot usage, or the reason the
            // container could not be read.
            sb.append('\n').append(b.pos().toShortString()).append(' ').append(b.owner())
                    .append(" tier ").append(b.tier()).append(' ')
                    .append(b.kind().name().toLowerCase()).append(' ').append(slots);
        }
        // Ends with the stash summary and the colony's deposit_blocked stat.
        sb.append("\nкладовая: ").append(Storage.stashLine(colony))
                .append(" | deposit_blocked ").append(colony.stat("deposit_blocked"));
        String msg = sb.toString();
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Passes only loaded living members to Forest.debugLine, so members in unloaded chunks do not
     * count.
     */
    private static int forest(CommandSourceStack s) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        String msg = "elnofen: " + colony.displayName() + " — "
                + Forest.debugLine(level, colony, ColonyManager.get().aliveMembers(level, colony),
                        level.getGameTime());
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * Lists the overworld's colonies through ColonyManager and replies without broadcasting.
     */
    private static int list(CommandSourceStack s) {
        String msg = ColonyManager.get().list(s.getServer().overworld());
        s.sendSuccess(() -> Component.literal(msg), false);
        return 1;
    }

    /**
     * An id of -1 means "no id", so the colony comes from colonyAt. The flag picks sleep or wake,
     * and each direction refuses a colony already in that state.
     */
    private static int sleep(CommandSourceStack s, int id, boolean on) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = id > 0 ? ColonyManager.colony(level, id) : colonyAt(s);
        if (colony == null) {
            s.sendFailure(Component.literal("elnofen: колония не найдена"));
            return 0;
        }
        long now = level.getGameTime();
        if (on) {
            if (colony.asleep) {
                s.sendFailure(Component.literal("elnofen: " + colony.displayName() + " уже спит"));
                return 0;
            }
            Simulation.sleep(level, colony, now);
            // принудительный сон на 6000 тиков
            ColonyRuntime rt = ColonyManager.get().runtime(colony);
            // Back-dates the last time a player was near by exactly Balance.sleepDelay(). Example:
            // now = 10000 with a delay of 1200 stores 8800.
            rt.lastPlayerNearTick = now - Balance.sleepDelay();
            rt.forcedSleepUntil = now + 6000L;
            s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName()
                    + " усыплена, снимков " + colony.dormant.size()), true);
        } else {
            if (!colony.asleep) {
                s.sendFailure(Component.literal("elnofen: " + colony.displayName() + " не спит"));
                return 0;
            }
            // The forced-sleep deadline is cleared to -1 before Simulation.wake runs.
            ColonyManager.get().runtime(colony).forcedSleepUntil = -1L;
            Simulation.wake(level, colony, now);
            s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName()
                    + " просыпается, спящих " + colony.dormant.size()), true);
        }
        return 1;
    }

    /**
     * Resolves the resource by its key and adds the signed amount.
     */
    private static int give(CommandSourceStack s, String key, int amount) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        Resource r = Resource.byKey(key);
        if (r == null) {
            s.sendFailure(Component.literal("elnofen: неизвестный ресурс " + key));
            return 0;
        }
        // The result is clamped at zero: 30 stone with amount -50 leaves 0, not -20.
        colony.set(r, Math.max(0, colony.get(r) + amount));
        ColonyManager.markDirty(s.getServer().overworld());
        s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName() + " "
                + r.key + " = " + colony.get(r)), true);
        return 1;
    }

    /**
     * "all" adds every Research value; any other name must resolve through Research.byName or the
     * command is refused.
     */
    private static int research(CommandSourceStack s, String name) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        if ("all".equalsIgnoreCase(name)) {
            for (Research r : Research.values()) {
                colony.researched.add(r);
            }
        } else {
            Research r = Research.byName(name);
            if (r == null) {
                s.sendFailure(Component.literal("elnofen: неизвестное исследование " + name));
                return 0;
            }
            colony.researched.add(r);
        }
        // живые жители сразу получают новое снаряжение
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            v.applyGear(colony);
        }
        ColonyManager.markDirty(level);
        s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName()
                + " исследовано " + colony.researched), true);
        return 1;
    }

    /**
     * Checks the type name and research gating, then plans the building. CAMP goes through
     * placeCamp at the player's base when the colony has one recorded.
     */
    private static int build(CommandSourceStack s, String typeName) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        BuildingType type = BuildingType.byNameOrNull(typeName);
        if (type == null) {
            s.sendFailure(Component.literal("elnofen: нет такого здания: " + typeName));
            return 0;
        }
        if (!Economy.buildingAllowed(colony, type)) {
            s.sendFailure(Component.literal("elnofen: " + type + " требует исследования "
                    + type.requires + " (см. research)"));
            return 0;
        }
        Building b = type == BuildingType.CAMP && colony.playerBase != null
                ? BuildPlanner.placeCamp(level, colony, colony.playerBase)
                : BuildPlanner.place(level, colony, type, level.getGameTime());
        // A null building means no site was found, and TownPlanner.lastFailure supplies the reason
        // shown to the caller.
        if (b == null) {
            s.sendFailure(Component.literal("elnofen: не нашлось площадки для "
                    + type + ": " + TownPlanner.lastFailure()));
            return 0;
        }
        ColonyManager.markDirty(level);
        s.sendSuccess(() -> Component.literal("elnofen: " + colony.displayName()
                + " запланировано " + b), true);
        return 1;
    }

    /**
     * Builds a building's blueprint right next to the caller in the caller's level, then checks
     * it. It goes around the colony's planner, so nothing is added to the colony's building list.
     */
    private static int blueprint(CommandSourceStack s, String typeName, int level, boolean adorn) {
        BuildingType type = BuildingType.byNameOrNull(typeName);
        if (type == null) {
            s.sendFailure(Component.literal("elnofen: нет такого здания: " + typeName));
            return 0;
        }
        // Ring-type buildings are refused here; blueprintAll can still check them around a colony
        // altar.
        if (type.isRing()) {
            s.sendFailure(Component.literal(
                    "elnofen: кольцевой чертёж ставится только колонией; проверка — blueprint all"));
            return 0;
        }
        ServerLevel world = s.getLevel();
        ColonyState colony = colonyAt(s);
        BlockPos pos = BlockPos.containing(s.getPosition());
        // Facing is always NORTH, so footprintX and footprintZ are computed for that orientation
        // only.
        Direction facing = Direction.NORTH;
        // начало чертежа: по центру по X, в трёх блоках по +Z от точки команды
        int wide = StructureBuilder.footprintX(type.width, type.depth, facing);
        // Example: a footprint 9 wide at x = 100 gives origin x = 100 - 4 = 96.
        BlockPos origin = new BlockPos(pos.getX() - wide / 2, pos.getY(), pos.getZ() + 3);
        // The palette is built with the requested level; adorn switches on every Adornment.
        Palette palette = blueprintPalette(colony, level, adorn);
        StructurePlan plan;
        // The ground level passed is one block below the origin. An IllegalStateException from
        // assembly is reported as a failure and nothing is placed.
        try {
            plan = Plans.blueprint(palette, world, colony, type, origin, facing,
                    origin.getY() - 1, level);
        } catch (IllegalStateException bug) {
            s.sendFailure(Component.literal("elnofen: чертёж " + type + " L" + level
                    + " не собрался: " + bug.getMessage()));
            return 0;
        }
        // сначала расчистка площадки с запасом в два блока
        int across = StructureBuilder.footprintZ(type.width, type.depth, facing);
        // Clears a box two blocks wider than the footprint on each side and two blocks above the
        // type's height for this level. Example: wide 9 clears x from origin-2 to origin+10, 13
        // columns. UPDATE_CLIENTS sends the change to clients without neighbour updates.
        BlockPos.MutableBlockPos c = new BlockPos.MutableBlockPos();
        for (int x = origin.getX() - 2; x <= origin.getX() + wide + 1; x++) {
            for (int z = origin.getZ() - 2; z <= origin.getZ() + across + 1; z++) {
                for (int y = origin.getY(); y <= origin.getY() + type.height(level) + 2; y++) {
                    c.set(x, y, z);
                    if (!world.getBlockState(c).isAir()) {
                        world.setBlock(c, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                    }
                }
            }
        }
        // Air entries only overwrite existing non-air blocks. Every other entry goes through
        // ColonyManager.placeBlock with a null colony.
        for (PlannedBlock pb : plan.blocks()) {
            if (pb.state().isAir()) {
                // воздух из чертежа вырезает то, что стоит в мире
                if (!world.getBlockState(pb.pos()).isAir()) {
                    world.setBlock(pb.pos(), pb.state(), Block.UPDATE_ALL);
                }
                continue;
            }
            ColonyManager.placeBlock(world, null, pb.pos(), pb.state());
        }
        // Checks the plan against the footprint and the hall margin for this level, then looks in
        // the world for blocks that did not stay or are unsupported.
        PlanCheck.Report report = PlanCheck.check(
                plan, origin, facing, type.width, type.depth, type.hallMargin(level));
        // блоки, что в мире не встали или висят без опоры
        List<String> hanging = PlanCheck.hanging(
                world, plan, origin, facing, type.width, type.depth);
        // The shown level is clamped to the type's maxLevel, so asking for L5 of a type whose
        // maximum is 3 prints L3.
        StringBuilder msg = new StringBuilder("elnofen: чертёж " + type + " L"
                + Math.min(level, type.maxLevel) + " у " + origin.toShortString()
                + " — " + report.text());
        msg.append("\nв мире не встало/без опоры: ").append(hanging.size());
        for (String h : hanging) {
            msg.append("\n  ").append(h);
        }
        String text = msg.toString();
        s.sendSuccess(() -> Component.literal(text), false);
        // Returns 1 only when the plan check is clean and the world scan found nothing hanging,
        // which lets command blocks or scripts test the result.
        return report.clean() && hanging.isEmpty() ? 1 : 0;
    }

    // палитра колонии, без колонии — равнинная; adorn включает всё оформление
    private static Palette blueprintPalette(ColonyState c, int level, boolean adorn) {
        // The colony's villagerType serves as the biome key; without a colony the biome is
        // "plains".
        String biome = c != null ? c.villagerType : "plains";
        // adorn wins over everything; otherwise the colony's own adornments are used, and with no
        // colony none are.
        EnumSet<Adornment> ads = adorn ? EnumSet.allOf(Adornment.class)
                : c != null ? Adornment.of(c) : EnumSet.noneOf(Adornment.class);
        return Palette.of(biome, level, ads);
    }

    /**
     * Checks every building type at every level from 1 to its maxLevel without placing any blocks,
     * and lists one result line each.
     */
    private static int blueprintAll(CommandSourceStack s) {
        ServerLevel world = s.getLevel();
        ColonyState colony = colonyAt(s);
        BlockPos pos = BlockPos.containing(s.getPosition());
        Direction facing = Direction.NORTH;
        StringBuilder sb = new StringBuilder("elnofen: самопроверка чертежей");
        int problems = 0;
        int total = 0;
        for (BuildingType t : BuildingType.values()) {
            for (int lvl = 1; lvl <= t.maxLevel; lvl++) {
                total++;
                // кольцо строится вокруг алтаря; без него проверка пропускается
                boolean hasAltar = colony != null && colony.altarPos != null;
                // Ring types are checked from a base 12 blocks west of the altar (x offset -12);
                // every other type uses the command position.
                BlockPos base = t.isRing() && hasAltar ? colony.altarPos.offset(-12, 0, 0) : pos;
                // A ring without an altar is skipped. It still counts in total but not in
                // problems.
                if (t.isRing() && !hasAltar) {
                    sb.append("\n").append(t).append(" L").append(lvl)
                            .append(colony == null ? ": пропуск (нет колонии)"
                                    : ": пропуск (нет алтаря)");
                    continue;
                }
                try {
                    // проверка с полным оформлением
                    Palette pal = blueprintPalette(colony, lvl, true);
                    StructurePlan plan;
                    plan = Plans.blueprint(pal, world, colony, t, base, facing, base.getY() - 1, lvl);
                    PlanCheck.Report report = PlanCheck.check(
                            plan, base, facing, t.width, t.depth, t.hallMargin(lvl));
                    // кольцо всегда считается исправным
                    boolean okRing = t.isRing();
                    boolean ok = okRing || report.clean();
                    // A ring counts as OK even when its report is not clean, so it never adds to
                    // problems.
                    if (!ok) {
                        problems++;
                    }
                    sb.append("\n").append(t).append(" L").append(lvl)
                            .append(ok ? ": OK " : ": ПРОБЛЕМА ").append(report.text());
                    // WALL entries also show the gap count from WallPlan.gaps with 12 as its
                    // second argument.
                    if (t == BuildingType.WALL) {
                        sb.append(" разрывов кольца ").append(WallPlan.gaps(colony, 12));
                    }
                } catch (RuntimeException bug) {
                    problems++;
                    sb.append("\n").append(t).append(" L").append(lvl)
                            .append(": ОШИБКА ").append(bug.getMessage());
                }
            }
        }
        // Example: 20 type-level checks with 2 skipped rings and 1 error print total 20 and 1 with
        // problems.
        sb.append("\nитого ").append(total).append(", с проблемами ").append(problems);
        String text = sb.toString();
        s.sendSuccess(() -> Component.literal(text), false);
        // Returns 1 only when no checked entry reported a problem.
        return problems == 0 ? 1 : 0;
    }

    /** Целостность здания: доля структурных записей чертежа, реально стоящих в живом мире. */
    private static int integrity(CommandSourceStack s, int id) {
        // The building id is looked up only within the colony resolved from the command's
        // position.
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        Building building = null;
        // The loop does not stop early, so if several buildings share the id the last one wins.
        for (Building b : colony.buildings) {
            if (b.id == id) {
                building = b;
            }
        }
        if (building == null) {
            s.sendFailure(Component.literal("elnofen: здания #" + id + " нет"));
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        // A null cached plan means the plan could not be built; the reply suggests unloaded chunks
        // as the likely cause.
        StructurePlan plan = ColonyManager.get().cachedPlan(colony, building);
        if (plan == null) {
            s.sendFailure(Component.literal("elnofen: чертёж " + building
                    + " не строится (чанки не загружены?)"));
            return 0;
        }
        int loaded = 0;
        int matching = 0;
        int unloaded = 0;
        StringBuilder issues = new StringBuilder();
        int shown = 0;
        // Counts only structural entries. Chunk coordinates come from shifting block x and z right
        // by 4, so x = -17 lands in chunk -2, and entries in chunks that are not loaded are
        // counted apart and never compared.
        for (PlannedBlock pb : plan.blocks()) {
            // считаются только структурные записи
            if (!pb.structural()) {
                continue;
            }
            if (!level.hasChunk(pb.pos().getX() >> 4, pb.pos().getZ() >> 4)) {
                unloaded++;
                continue;
            }
            loaded++;
            BlockState actual = level.getBlockState(pb.pos());
            if (pb.matches(actual)) {
                matching++;
            } else if (shown < 12) {
                shown++;
                issues.append("\n  ").append(pb.pos().toShortString())
                        .append(": ждали ")
                        .append(BuiltInRegistries.BLOCK.getKey(pb.state().getBlock()).getPath())
                        .append(", лежит ")
                        .append(BuiltInRegistries.BLOCK.getKey(actual.getBlock()).getPath());
            }
        }
        // The percentage is integer division over the loaded structural entries: 45 of 50 gives 90
        // %. With none loaded it shows 100 instead of dividing by zero.
        String report = "elnofen: " + building + " структурных "
                + matching + "/" + loaded + " (" + (loaded == 0 ? 100 : matching * 100 / loaded) + "%)"
                + ", вне загруженных чанков " + unloaded
                + ", записей в чертеже " + plan.blocks().size() + issues;
        s.sendSuccess(() -> Component.literal(report), false);
        return 1;
    }

    /**
     * Returns the number of members found within the radius, not 1, so the command's result value
     * is that count.
     */
    private static int who(CommandSourceStack s, int radius) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        if (colony.altarPos == null) {
            s.sendFailure(Component.literal("elnofen: у " + colony.displayName() + " нет алтаря"));
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        StringBuilder sb = new StringBuilder("elnofen: у алтаря ").append(colony.altarPos.toShortString())
                .append(" в ").append(radius).append(" блоках:");
        int n = 0;
        for (WarVillager v : alive) {
            // closerThan uses a strict Euclidean distance to the altar, so members exactly on the
            // radius are left out.
            if (v.blockPosition().closerThan(colony.altarPos, radius)) {
                n++;
                StringBuilder goals = new StringBuilder();
                // Running brain behaviours are listed by simple class name. Anonymous classes,
                // which have an empty simple name, are skipped along with names ending in Sink,
                // Swim and DoNothing, and "Behavior" is stripped, so FooBehavior shows as Foo.
                for (var g : v.getBrain().getRunningBehaviors()) {
                    String nm = g.getClass().getSimpleName();
                    if (nm.isEmpty() || nm.endsWith("Sink") || nm.equals("Swim") || nm.equals("DoNothing")) {
                        continue;
                    }
                    goals.append(goals.isEmpty() ? "" : "+").append(nm.replace("Behavior", ""));
                }
                sb.append("\n  ").append(v.getVillagerName()).append(" · ").append(v.getJob())
                        .append(" ур.").append(v.getLevel()).append(" · ")
                        .append(goals.isEmpty() ? "без дела" : goals)
                        .append(" · ")
                        .append((int) Math.sqrt(v.blockPosition().distSqr(colony.altarPos))).append(" бл.");
            }
        }
        String msg = sb.append("\n  всего ").append(n).append(" из ").append(alive.size()).toString();
        s.sendSuccess(() -> Component.literal(msg), false);
        return n;
    }

    /**
     * Reports a player sighting at the command position to the resolved colony; the final true
     * argument is passed through to ColonyManager.reportPlayer.
     */
    private static int alarm(CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        BlockPos pos = BlockPos.containing(s.getPosition());
        ColonyManager.get().reportPlayer(level, colony, pos, true);
        s.sendSuccess(() -> Component.literal(
                "elnofen: " + colony.displayName() + ": доложено о игроке у " + pos.toShortString()), true);
        return 1;
    }

    /**
     * The name is matched case-insensitively against every WarState, and unknown names are
     * refused.
     */
    private static int war(CommandSourceStack s, String stateName) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ColonyState.WarState st = null;
        for (ColonyState.WarState v : ColonyState.WarState.values()) {
            if (v.name().equalsIgnoreCase(stateName)) {
                st = v;
            }
        }
        if (st == null) {
            s.sendFailure(Component.literal("elnofen: нет такого состояния войны: " + stateName));
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        // warSince restarts at the current game time even when the state does not change.
        colony.warState = st;
        colony.warSince = level.getGameTime();
        // An existing war target is kept. A missing one is taken from the last reported player
        // position, and if there is none, from the command position.
        if (colony.warTarget == null) {
            colony.warTarget = colony.lastPlayerPos != null ? colony.lastPlayerPos
                    : BlockPos.containing(s.getPosition());
        }
        ColonyManager.markDirty(level);
        s.sendSuccess(() -> Component.literal(
                "elnofen: " + colony.displayName() + " война " + colony.warState), true);
        return 1;
    }

    /**
     * Sets the calling player's reputation in the resolved colony to the given value. From the
     * console it is refused, and when no colony is found colonyOrFail has already replied and 0 is
     * returned at the end.
     */
    private static int rep(CommandSourceStack s, int value) {
        ColonyState colony = colonyOrFail(s);
        if (colony != null && s.getPlayer() == null) {
            s.sendFailure(Component.literal("elnofen: rep — только от игрока"));
            return 0;
        }
        if (colony != null && s.getPlayer() != null) {
            ServerLevel level = s.getServer().overworld();
            int before = colony.reputation(s.getPlayer().getUUID());
            // The target becomes a delta: before 20 and value -30 pass -50 to changeReputation.
            // The reply reads the reputation back, so it shows what was actually stored.
            ColonyManager.get().changeReputation(level, colony, s.getPlayer().getUUID(), value - before);
            s.sendSuccess(() -> Component.literal("elnofen: репутация в " + colony.displayName()
                    + ": " + before + " -> " + colony.reputation(s.getPlayer().getUUID()) + " (" + Relations.stage(colony, s.getPlayer()) + ")"), true);
            return 1;
        }
        return 0;
    }

    /**
     * Sets the resolved colony's relation toward another colony; the other colony must exist and
     * must not be the same colony.
     */
    private static int relation(CommandSourceStack s, int otherId, int value) {
        ColonyState colony = colonyOrFail(s);
        if (colony == null) {
            return 0;
        }
        ServerLevel level = s.getServer().overworld();
        ColonyState other = ColonyManager.colony(level, otherId);
        if (other == null || other == colony) {
            s.sendFailure(Component.literal("elnofen: колония #" + otherId + " не найдена"));
            return 0;
        }
        int before = colony.relation(other.id);
        // Passes value minus the current relation as a delta, so before 10 and value 60 give +50.
        // The reply reads back the stored relation.
        Relations.changeRelation(level, colony, other, value - before);
        s.sendSuccess(() -> Component.literal("elnofen: отношение "
                + colony.displayName() + " <-> " + other.displayName()
                + ": " + before + " -> " + colony.relation(other.id)), true);
        return 1;
    }

    /**
     * Removes every settlement through ColonyManager.purge; the returned count of removed members
     * is broadcast.
     */
    private static int purge(CommandSourceStack s) {
        int n = ColonyManager.get().purge(s.getServer().overworld());
        s.sendSuccess(() -> Component.literal(
                "elnofen: все поселения удалены, жителей убрано: " + n), true);
        return 1;
    }
}
