/*
 * Builds the admin "dungeon" command tree and attaches it under a caller-supplied root. The
 * permission check sits on that one node, so every subcommand needs gamemaster level. Each leaf
 * parses its arguments and hands off to a backend (DungeonManager, DungeonRaids, Guild, Relief or
 * DungeonChallenge), always against the server overworld. The backends return null on success or
 * an error text. Handlers return 1 after a success message and 0 after a failure message, which is
 * Brigadier's result-count convention.
 */
package ru.elnofen.core.dungeon;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Relief;

/**
 * Dungeon admin commands (gamemaster permission level).
 */
public final class DungeonCommands {

    /**
     * Builds the suggestion list from every DungeonKind key on each request. spawn still checks
     * the typed word through DungeonKind.byKey, so a word that was not suggested is rejected
     * there.
     */
    private static final SuggestionProvider<CommandSourceStack> KINDS = (ctx, b) -> {
        List<String> keys = new ArrayList<>();
        for (DungeonKind k : DungeonKind.values()) keys.add(k.key);
        return SharedSuggestionProvider.suggest(keys, b);
    };

    /**
     * Only offers these two words in tab completion. The parser accepts any single word, and
     * challenge rejects unknown ones through DungeonChallenge.byKey.
     */
    private static final SuggestionProvider<CommandSourceStack> CHALLENGES = (ctx, b) ->
            SharedSuggestionProvider.suggest(List.of("timed", "waves"), b);

    private DungeonCommands() {}

    /**
     * Brigadier hides a node and its whole subtree from a source that fails requires, so putting
     * the check on the top literal is enough for all children.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(String name) {
        return Commands.literal(name).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    /**
     * Running the bare "dungeon" node lists dungeons, the same as "dungeon list". The subtree is
     * fully assembled before root.then adds it.
     */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> dungeon = admin("dungeon");
        dungeon.executes(ctx -> list(ctx.getSource()));

        dungeon.then(Commands.literal("list").executes(ctx -> list(ctx.getSource())));

        // There are three forms. With kind only, tier 0 is passed and spawn swaps in the kind's
        // default tier; the parser limits explicit tiers to 1–10, so 0 can only mean "omitted".
        // With kind and tier, the source position is used. With kind, tier and pos, the given
        // block is used.
        dungeon.then(Commands.literal("spawn")
                .then(Commands.argument("kind", StringArgumentType.word())
                        .suggests(KINDS)
                        .executes(ctx -> spawn(ctx, 0, false))
                        .then(Commands.argument("tier", IntegerArgumentType.integer(1, 10))
                                .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "tier"), false))
                                .then(Commands.argument("pos", BlockPosArgument.blockPos())
                                        .executes(ctx -> spawn(ctx, IntegerArgumentType.getInteger(ctx, "tier"), true))))));

        // The id arguments here and below have a minimum of 1, so ids of 0 or below fail at parse
        // time and never reach find.
        dungeon.then(Commands.literal("tp")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> tp(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("clear")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> clear(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("reset")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> reset(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("collapse")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> collapse(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("status")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> status(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("relief")
                .executes(ctx -> relief(ctx.getSource())));

        dungeon.then(Commands.literal("raid")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> raid(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("assault")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .executes(ctx -> assault(ctx.getSource(), IntegerArgumentType.getInteger(ctx, "id")))));

        dungeon.then(Commands.literal("challenge")
                .then(Commands.argument("id", IntegerArgumentType.integer(1))
                        .then(Commands.argument("type", StringArgumentType.word())
                                .suggests(CHALLENGES)
                                .executes(ctx -> challenge(ctx.getSource(),
                                        IntegerArgumentType.getInteger(ctx, "id"),
                                        StringArgumentType.getString(ctx, "type"))))));

        root.then(dungeon);
    }

    /**
     * Every handler resolves dungeons and game time in the overworld, even when the command is run
     * from another dimension.
     */
    private static ServerLevel overworld(CommandSourceStack source) {
        return source.getServer().overworld();
    }

    private static int list(CommandSourceStack source) {
        String s = DungeonManager.get().list(overworld(source));
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.list", s), false);
        return 1;
    }

    /**
     * Success depends on spawnAt returning null; any non-null string is shown through the
     * spawn_fail message. Example: "spawn <key>" from a console at (10.7, 64.0, -3.2) gets tier =
     * kind.defaultTier() and pos (10, 64, -4), because BlockPos.containing floors each coordinate.
     */
    private static int spawn(CommandContext<CommandSourceStack> ctx, int tier, boolean withPos) {
        CommandSourceStack source = ctx.getSource();
        String key = StringArgumentType.getString(ctx, "kind");
        DungeonKind kind = DungeonKind.byKey(key);
        if (kind == null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.kind_unknown", key));
            return 0;
        }
        if (tier <= 0) tier = kind.defaultTier();
        BlockPos pos = withPos
                ? BlockPosArgument.getBlockPos(ctx, "pos")
                : BlockPos.containing(source.getPosition());
        ServerLevel level = overworld(source);
        String err = DungeonManager.get().spawnAt(level, kind, tier, pos, level.getGameTime());
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.spawn_fail", err));
            return 0;
        }
        // The lambda below needs an effectively final copy, because tier may have been reassigned
        // above.
        int finalTier = tier;
        // With the true flag, the success message is also broadcast to other operators and written
        // to the log. list, status and relief pass false, so their output stays with the sender.
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.spawn",
                Component.translatable(kind.translationKey()), finalTier, pos.toShortString()), true);
        return 1;
    }

    /**
     * find sends the not_found failure itself, so callers just return 0 on null without adding a
     * second message.
     */
    private static DungeonState find(CommandSourceStack source, int id) {
        DungeonState st = DungeonManager.byId(overworld(source), id);
        if (st == null) source.sendFailure(Component.translatable("elnofen.dungeon.cmd.not_found", id));
        return st;
    }

    private static int tp(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        // The player is checked after find, so an unknown id is reported as not found even from
        // the console.
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.need_player"));
            return 0;
        }
        // The target is the block one step out from the entrance in the dungeon's facing
        // direction. When no entrance is recorded, origin is used instead.
        BlockPos pos = st.entrance != null
                ? st.entrance.relative(st.facingDir()) : st.origin;
        // The +0.5 offsets centre the player on the block. The empty relative set makes all
        // coordinates absolute, and the player's current yaw and pitch are kept.
        player.teleportTo(overworld(source), pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.tp", id, st.displayName()), true);
        return 1;
    }

    /**
     * clear, reset and collapse share one shape: look up, call the manager with the current game
     * time, then report its error or a broadcast success.
     */
    private static int clear(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerLevel level = overworld(source);
        String err = DungeonManager.get().clearByCommand(level, st, level.getGameTime());
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", err));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.clear", id, st.displayName()), true);
        return 1;
    }

    private static int reset(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerLevel level = overworld(source);
        String err = DungeonManager.get().resetByCommand(level, st, level.getGameTime());
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", err));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.reset", id, st.displayName()), true);
        return 1;
    }

    private static int collapse(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerLevel level = overworld(source);
        String err = DungeonManager.get().collapseByCommand(level, st, level.getGameTime());
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", err));
            return 0;
        }
        // The collapse message includes DungeonConfig.collapseSeconds, read when the command runs.
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.collapse",
                id, st.displayName(), DungeonConfig.collapseSeconds), true);
        return 1;
    }

    private static int status(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        String s = DungeonManager.get().status(overworld(source), st);
        // status and relief reuse the same translation key, which just wraps the backend's
        // preformatted text.
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.status", s), false);
        return 1;
    }

    /**
     * Takes no id: Relief.status reports on the whole overworld at the current game time.
     */
    private static int relief(CommandSourceStack source) {
        ServerLevel level = overworld(source);
        String s = Relief.status(level, level.getGameTime());
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.status", s), false);
        return 1;
    }

    private static int raid(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerLevel level = overworld(source);
        // As with the other actions, a non-null return from request is the failure text shown to
        // the sender.
        String err = DungeonRaids.request(level, st, level.getGameTime(), true);
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", err));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.raid", id, st.displayName()), true);
        return 1;
    }

    private static int assault(CommandSourceStack source, int id) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerLevel level = overworld(source);
        // The colony nearest the dungeon origin is the one forced to launch. When none exists, the
        // failure carries a fixed literal text instead of a backend error.
        ColonyState colony = ColonyManager.nearestColony(level, st.origin);
        if (colony == null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", "поселений нет"));
            return 0;
        }
        String err = Guild.launchForced(level, colony, st, level.getGameTime());
        if (err != null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", err));
            return 0;
        }
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.assault",
                colony.displayName(), id, st.displayName()), true);
        return 1;
    }

    private static int challenge(CommandSourceStack source, int id, String typeKey) {
        DungeonState st = find(source, id);
        if (st == null) return 0;
        ServerPlayer player = source.getPlayer();
        if (player == null) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.need_player"));
            return 0;
        }
        // byKey maps the typed word to an int code. The code, not the word, is what start and name
        // receive.
        int type = DungeonChallenge.byKey(typeKey);
        // 0 = unknown challenge key
        if (type == 0) {
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.challenge_unknown", typeKey));
            return 0;
        }
        ServerLevel level = overworld(source);
        String err = DungeonChallenge.start(
                level, st, player, type, level.getGameTime());
        if (err != null) {
            // Unlike the other handlers, the error here is wrapped as a translation key, so
            // DungeonChallenge.start returns keys rather than finished text.
            source.sendFailure(Component.translatable("elnofen.dungeon.cmd.fail", Component.translatable(err)));
            return 0;
        }
        // The challenge's display name comes from DungeonChallenge.name for the resolved code, not
        // from the word the sender typed.
        source.sendSuccess(() -> Component.translatable("elnofen.dungeon.cmd.challenge",
                id, st.displayName(),
                DungeonChallenge.name(type)), true);
        return 1;
    }
}
