/*
 * Adds admin-only colony diplomacy subcommands to a supplied root: feuds between colonies,
 * settlement expansion, supply convoys and player warnings. attach builds the Brigadier tree, and
 * each executes lambda calls a private handler. Most handlers read the overworld's game time and
 * colonies through ColonyManager, act through Relations, Feud, Expansion, Frontier or Warnings,
 * and answer through ok or fail. Brigadier gets 1 on success and 0 on failure. The settle and
 * caravan handlers pick their colony with nearest, while warn uses the calling player's own level.
 */
package ru.elnofen.core.colony;

import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

/**
 * Дипломатические команды по адресу /elnofen {feud|settle|warn|caravan}.
 */
public final class DiplomacyCommands {

    /**
     * Private constructor: the class only holds static methods.
     */
    private DiplomacyCommands() {
    }

    /**
     * Every top-level branch is built here, so it and all its children need gamemaster permission
     * level; a requirement on the parent literal hides the whole subtree.
     */
    private static LiteralArgumentBuilder<CommandSourceStack> admin(final String s) {
        return Commands.literal(s).requires(Commands.hasPermission(Commands.LEVEL_GAMEMASTERS));
    }

    public static void attach(final LiteralArgumentBuilder<CommandSourceStack> root) {
        LiteralArgumentBuilder<CommandSourceStack> feud = admin("feud");
        feud.then(Commands.literal("list").executes(x -> feudList(x.getSource())));
        // Ids must be at least 1, so the parser rejects 0 and negatives. A bare "feud <a> <b>"
        // runs the same status action as the explicit "status" literal.
        feud.then(Commands.argument("a", IntegerArgumentType.integer(1))
                .then(Commands.argument("b", IntegerArgumentType.integer(1))
                        .executes(x -> feud(x.getSource(), IntegerArgumentType.getInteger(x, "a"),
                                IntegerArgumentType.getInteger(x, "b"), "status"))
                        .then(Commands.literal("start").executes(x -> feud(x.getSource(),
                                IntegerArgumentType.getInteger(x, "a"), IntegerArgumentType.getInteger(x, "b"), "start")))
                        .then(Commands.literal("stop").executes(x -> feud(x.getSource(),
                                IntegerArgumentType.getInteger(x, "a"), IntegerArgumentType.getInteger(x, "b"), "stop")))
                        .then(Commands.literal("raid").executes(x -> feud(x.getSource(),
                                IntegerArgumentType.getInteger(x, "a"), IntegerArgumentType.getInteger(x, "b"), "raid")))
                        .then(Commands.literal("status").executes(x -> feud(x.getSource(),
                                IntegerArgumentType.getInteger(x, "a"), IntegerArgumentType.getInteger(x, "b"), "status")))));
        root.then(feud);

        // Bare settle only reports, "now" clears the site-search pause, and "force" goes through
        // Expansion.forceSearch instead.
        root.then(admin("settle")
                .executes(x -> settle(x.getSource(), false))
                .then(Commands.literal("now").executes(x -> settle(x.getSource(), true)))
                .then(Commands.literal("force").executes(x -> settleForce(x.getSource()))));

        // Bare caravan and "caravan status" both only report. Only "now" dispatches convoys.
        root.then(admin("caravan")
                .executes(x -> caravan(x.getSource(), false))
                .then(Commands.literal("now").executes(x -> caravan(x.getSource(), true)))
                .then(Commands.literal("status").executes(x -> caravan(x.getSource(), false))));

        // Bare warn and "warn status" both describe; only "reset" clears.
        root.then(admin("warn")
                .executes(x -> warn(x.getSource(), false))
                .then(Commands.literal("status").executes(x -> warn(x.getSource(), false)))
                .then(Commands.literal("reset").executes(x -> warn(x.getSource(), true))));
    }

    /**
     * Always looks in the overworld, whatever dimension the source is in, using the source
     * position rounded to a block. Falls back to the capital, and can still return null, which
     * every caller checks.
     */
    private static ColonyState nearest(final CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState c = ColonyManager.nearestColony(level, BlockPos.containing(s.getPosition()));
        if (c == null) {
            c = ColonyManager.capital(level);
        }
        return c;
    }

    /**
     * Reports the failure to the source and returns 0 as the command result.
     */
    private static int fail(final CommandSourceStack s, final String msg) {
        s.sendFailure(Component.literal("elnofen: " + msg));
        return 0;
    }

    private static int ok(final CommandSourceStack s, final String msg) {
        // The true flag lets the success message also be relayed to other operators and the server
        // log.
        s.sendSuccess(() -> Component.literal("elnofen: " + msg), true);
        return 1;
    }

    /** /elnofen feud list */
    private static int feudList(final CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        List<ColonyState> colonies = ColonyManager.colonies(level);
        long tick = level.getGameTime();
        StringBuilder sb = new StringBuilder("отношения:");
        // The inner loop starts at i + 1, so each unordered pair is listed once: 4 colonies give 6
        // lines. The relation shown is read from a's side.
        for (int i = 0; i < colonies.size(); i++) {
            for (int j = i + 1; j < colonies.size(); j++) {
                ColonyState a = colonies.get(i);
                ColonyState b = colonies.get(j);
                // A non-positive value means no raid is scheduled and nothing is printed. Math.max
                // shows overdue raids as 0: next 1000 at tick 1050 prints 0.
                long next = Feud.nextRaid(a, b);
                sb.append("\n  #").append(a.id).append(" ").append(a.displayName())
                        .append(" ↔ #").append(b.id).append(" ").append(b.displayName())
                        .append(": ").append(a.relation(b.id))
                        .append(Relations.feuding(a, b) ? " ВРАЖДА" : "")
                        .append(next > 0 ? " набег через " + Math.max(0, next - tick) + " т." : "");
            }
        }
        // The feud and peace thresholds in this summary are fixed literals in the string.
        sb.append("\n  набегов идёт: ").append(Feud.raids().size())
                .append(", порог вражды ").append(-30)
                .append(", мир при ").append(-20);
        return ok(s, sb.toString());
    }

    /** /elnofen feud <a> <b> start|stop|raid|status */
    private static int feud(final CommandSourceStack s, final int id1, final int id2, final String act) {
        ServerLevel level = s.getServer().overworld();
        ColonyState a = ColonyManager.colony(level, id1);
        ColonyState b = ColonyManager.colony(level, id2);
        // Rejects unknown ids and a request naming the same colony twice.
        if (a == null || b == null || a == b) {
            return fail(s, "нужны две разные колонии по id (см. /elnofen list)");
        }
        long tick = level.getGameTime();
        // The parser only allows the four literals or none, so default is reached only through the
        // bare form.
        switch (act) {
            case "start":
                Relations.declareFeud(level, a, b, 6);
                // The first raid is set 200 ticks ahead, 10 seconds at the normal 20 ticks per
                // second.
                Feud.scheduleRaid(a, b, tick + 200L);
                return ok(s, a.displayName() + " и " + b.displayName()
                        + " теперь враждуют (" + a.relation(b.id) + "), набег через 200 тиков");
            case "stop":
                // Passes the difference needed to bring a's relation to exactly 20. For example, a
                // current value of -35 gives a change of +55.
                Relations.changeRelation(level, a, b, 20 - a.relation(b.id));
                return ok(s, a.displayName() + " и " + b.displayName()
                        + " помирились (" + a.relation(b.id) + ")");
            case "raid":
                // A raid can only be forced during an active feud. Scheduling it at the current
                // tick makes it due at once.
                if (!Relations.feuding(a, b)) {
                    return fail(s, "они не враждуют — сначала feud " + id1 + " " + id2 + " start");
                }
                Feud.scheduleRaid(a, b, tick);
                return ok(s, "набег назначен на ближайший тик дипломатии (до 100 тиков)");
            case "status":
            default:
                long next = Feud.nextRaid(a, b);
                long ultimatum = Relations.ultimatumSince(a, b);
                // Feud takes precedence over an ultimatum. A negative ultimatumSince means there
                // is none; otherwise the elapsed ticks since it are shown.
                return ok(s, a.displayName() + " ↔ " + b.displayName()
                        + ": отношение " + a.relation(b.id)
                        + (Relations.feuding(a, b) ? ", вражда"
                        : ultimatum >= 0 ? ", ультиматум (" + (tick - ultimatum) + " т. назад)"
                        : ", мир")
                        + ", причина " + Relations.reasonOf(a, b)
                        + (next > 0 ? ", набег через " + Math.max(0, next - tick) + " тиков" : "")
                        + Feud.describe(a, b));
        }
    }

    private static int settle(final CommandSourceStack s, final boolean now) {
        ServerLevel level = s.getServer().overworld();
        ColonyState c = nearest(s);
        if (c == null) {
            return fail(s, "колоний нет");
        }
        long tick = level.getGameTime();
        // Fetched before the report so that "now" can refuse while this colony's caravan is
        // already travelling.
        Expansion.Caravan convoy = Expansion.caravan(c);
        StringBuilder sb = new StringBuilder();
        sb.append(c.displayName())
                .append(": людей ").append(c.alive()).append("/").append(Expansion.minPopulation())
                .append(", готова ").append(Expansion.canFound(level, c) ? "да" : "нет")
                .append(", колоний в державе ").append(ColonyManager.realmSize(level, c))
                .append("/").append(Balance.maxColonies())
                .append(", государств ").append(ColonyManager.stateCount(level)).append("/").append(Balance.maxStates())
                .append(", радиус ")
                .append(Expansion.minDistance(level, Expansion.maxDistance(level))).append("..").append(Expansion.maxDistance(level))
                .append(", промежуток ").append((int) Expansion.spacing(level));
        // The cooldown and search pause are absolute ticks and are printed only while still in the
        // future, as remaining ticks.
        long cooldown = Expansion.nextAllowedTick(c);
        if (cooldown > tick) {
            sb.append(", следующий караван через ").append(cooldown - tick).append(" тиков");
        }
        if (Expansion.nextTryTick(c) > tick) {
            sb.append(", пауза поиска ").append(Expansion.nextTryTick(c) - tick).append(" тиков");
        }
        // Lists every active caravan, not only this colony's.
        for (Expansion.Caravan cv : Expansion.caravans()) {
            sb.append(" | караван ").append(cv.describe(tick));
        }
        // The report is built first, so even the refusal message carries the full status.
        if (now) {
            if (convoy != null) {
                return fail(s, sb + " — караван уже в пути");
            }
            Expansion.tryNow(c);
            sb.append(" | пауза снята: поиск площадки на ближайшем тике дипломатии "
                    + "(нужны день, люди и исследование/эпоха)");
        }
        return ok(s, sb.toString());
    }

    private static int settleForce(final CommandSourceStack s) {
        ServerLevel level = s.getServer().overworld();
        ColonyState c = nearest(s);
        if (c == null) {
            return fail(s, "колоний нет");
        }
        // A null result means the forced search started; any other value is the error text shown
        // to the caller.
        String err = Expansion.forceSearch(level, c, level.getGameTime());
        return err != null
                ? fail(s, c.displayName() + ": " + err)
                : ok(s, c.displayName() + ": ищет площадку для деревни без проверок населения, исследования и груза (проверка механики)");
    }

    private static int caravan(final CommandSourceStack s, final boolean now) {
        ServerLevel level = s.getServer().overworld();
        ColonyState c = nearest(s);
        if (c == null) {
            return fail(s, "колоний нет");
        }
        long tick = level.getGameTime();
        StringBuilder sb = new StringBuilder();
        if (now) {
            // Removes the colony's convoy_day stat, then runs one convoy pass directly against all
            // colonies. The number sent is the rise in frontier_caravans across that call.
            c.stats.remove("convoy_day");
            int before = c.stat("frontier_caravans");
            Frontier.tickConvoys(level, c, ColonyManager.colonies(level), tick);
            sb.append(c.displayName()).append(": обозов отправлено ")
                    .append(c.stat("frontier_caravans") - before)
                    .append(" (нужен ресурс < 25% и сосед с > 60% при отношении ≥ 0)");
        }
        // The separator is added only when the "now" text came first.
        sb.append(sb.isEmpty() ? "" : " | ").append("обозов в пути: ").append(Frontier.convoys().size());
        // Lists every convoy in transit, with its age as ticks since cv.since.
        for (Frontier.Convoy cv : Frontier.convoys()) {
            sb.append("\n  #").append(cv.donorId).append(" → #").append(cv.receiverId)
                    .append(": ").append(cv.amount).append(" ").append(cv.resource)
                    .append(", ").append(cv.phase)
                    .append(", людей ").append(cv.members.size())
                    .append(", ").append(tick - cv.since).append(" тиков");
        }
        return ok(s, sb.toString());
    }

    private static int warn(final CommandSourceStack s, final boolean reset) {
        // Needs a player, because warnings are tracked per player UUID. Unlike nearest, this uses
        // the player's own level and has no capital fallback.
        ServerPlayer p = s.getPlayer();
        if (p == null) {
            return fail(s, "команда только для игрока");
        }
        ServerLevel level = p.level();
        ColonyState c = ColonyManager.nearestColony(level, p.blockPosition());
        if (c == null) {
            return fail(s, "рядом нет колонии");
        }
        if (reset) {
            // Clears the warning state for this colony and this player only.
            Warnings.reset(c, p.getUUID());
            return ok(s, "отсчёт и недавние удары забыты: " + c.displayName());
        }
        return ok(s, Warnings.describe(level, c, p, level.getGameTime()));
    }

}
