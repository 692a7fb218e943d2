package ru.elnofen.core.cult;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.suggestion.SuggestionProvider;

import java.util.Locale;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.arguments.coordinates.BlockPosArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.player.PlayerProgress;

/**
 * The cult commands, attached to the given root beside the realm tree: founding the cult,
 * the revolt, its status and orders to the followers.
 */
public final class CultCommands {

    private CultCommands() {}

    /** Suggestions only; found() still rejects an unknown name through Religion.byName. */
    private static final SuggestionProvider<CommandSourceStack> RELIGIONS = (ctx, b) -> {
        for (Religion religion : Religion.values()) b.suggest(religion.key());
        return b.buildFuture();
    };

    /** Lure and attack need a clicked entity, so only the block orders are suggested. */
    private static final SuggestionProvider<CommandSourceStack> ORDERS = (ctx, b) -> {
        for (CultOrders.Kind kind : CultOrders.Kind.values())
            if (kind != CultOrders.Kind.LURE && kind != CultOrders.Kind.ATTACK)
                b.suggest(kind.name().toLowerCase(Locale.ROOT));
        return b.buildFuture();
    };

    /** "cult" on its own runs status. Only branches are added, since the root is shared. */
    public static void attach(LiteralArgumentBuilder<CommandSourceStack> root) {
        root.then(Commands.literal("cult")
            .executes(ctx -> status(ctx.getSource()))
            .then(Commands.literal("status")
                .executes(ctx -> status(ctx.getSource())))
            .then(Commands.literal("found")
                .executes(ctx -> religions(ctx.getSource()))
                .then(Commands.argument("religion", StringArgumentType.word())
                    .suggests(RELIGIONS)
                    .executes(ctx -> found(ctx.getSource(),
                        StringArgumentType.getString(ctx, "religion")))))
            .then(Commands.literal("revolt")
                .executes(ctx -> revolt(ctx.getSource())))
            .then(Commands.literal("order")
                .then(Commands.argument("kind", StringArgumentType.word())
                    .suggests(ORDERS)
                    .executes(ctx -> order(ctx.getSource(),
                        StringArgumentType.getString(ctx, "kind"), null))
                    .then(Commands.argument("pos", BlockPosArgument.blockPos())
                        .executes(ctx -> order(ctx.getSource(),
                            StringArgumentType.getString(ctx, "kind"),
                            BlockPosArgument.getBlockPos(ctx, "pos")))))));
    }

    private static ServerPlayer player(CommandSourceStack source) throws CommandSyntaxException {
        // Every cult command runs only for players.
        return source.getPlayerOrException();
    }

    /** Returns 0 so callers can write return fail(...). */
    private static int fail(CommandSourceStack source, String key, Object... args) {
        source.sendFailure(Component.translatable(key, args));
        return 0;
    }

    /** Lists the religions a cult can be founded in. */
    private static int religions(CommandSourceStack source) throws CommandSyntaxException {
        player(source);
        MutableComponent text = Component.empty();
        for (Religion religion : Religion.values())
            text.append("\n  ").append(Component.literal(religion.key())
                    .withStyle(ChatFormatting.AQUA)).append(" — ")
                .append(Component.translatable(religion.nameKey())).append(": ")
                .append(Component.translatable(religion.descKey()).withStyle(ChatFormatting.GRAY));
        source.sendSuccess(() -> text, false);
        return 1;
    }

    private static int found(CommandSourceStack source, String name) throws CommandSyntaxException {
        ServerPlayer player = player(source);
        Religion religion = Religion.byName(name);
        if (religion == null) return fail(source, "elnofen.cult.fail.religion", name);
        // Cult.found sends its own messages on success and returns the refusal key otherwise.
        String error = Cult.found(player, religion);
        return error != null ? fail(source, error) : 1;
    }

    private static int revolt(CommandSourceStack source) throws CommandSyntaxException {
        String error = Cult.revolt(player(source));
        return error != null ? fail(source, error) : 1;
    }

    /** The cult's village, level and followers, then the shrine hints. */
    private static int status(CommandSourceStack source) throws CommandSyntaxException {
        ServerPlayer player = player(source);
        PlayerProgress progress = PlayerProgress.get(player);
        ColonyState host = Cult.host(player.level(), progress);
        if (host == null) return fail(source, "elnofen.cult.fail.no_cult");
        MutableComponent text = Component.translatable("elnofen.cult.status",
            Component.translatable(Cult.religion(progress).nameKey()), host.displayName(),
            Cult.level(progress), Cult.permanentCount(host),
            Cult.slots(player.level().getServer(), player.getUUID()), Cult.charmCount(host),
            CultVexes.count(player.level(), player.getUUID()),
            CultOrders.active(player.level(), host));
        if (Cult.exposed(host))
            text.append(" ").append(Component.translatable("elnofen.cult.toast.exposed")
                .withStyle(ChatFormatting.RED));
        source.sendSuccess(() -> text, false);
        CultShrine.sendHints(player, progress);
        return 1;
    }

    /** Without a position the order is given at the player's feet. */
    private static int order(CommandSourceStack source, String name, BlockPos pos)
        throws CommandSyntaxException {
        ServerPlayer player = player(source);
        CultOrders.Kind kind = CultOrders.Kind.byName(name);
        if (kind == null) return fail(source, "elnofen.cult.fail.order", name);
        if (kind == CultOrders.Kind.LURE || kind == CultOrders.Kind.ATTACK)
            return fail(source, "elnofen.cult.order.need_entity");
        // issue reports a missing cult or idle followers itself and returns how many were sent.
        return CultOrders.issue(player, kind, pos != null ? pos : player.blockPosition(), null);
    }
}
