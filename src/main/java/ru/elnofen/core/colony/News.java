package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Новостная лента колонии. События из {@link ColonyEvents} превращаются в текст и рассылаются
 * только тем игрокам, кого они касаются ({@link #interested}): в чат (если включено) и тостом.
 * Повтор одной и той же новости колонии сдерживается {@link #THROTTLE}.
 */
public final class News {

    /** В этом радиусе от алтаря колонии игрок считается «стоящим у неё». */
    public static final double NEAR = 160.0;

    /** В этом радиусе от цели события игрок тоже получает новость. */
    public static final double NEAR_TARGET = 192.0;

    /** Пауза между повторами одной новости колонии, в тиках. */
    public static final long THROTTLE = 600L;

    /** Подписка на {@link ColonyEvents} уже сделана. */
    private static boolean registered;

    private News() {}

	/**
	 * News always goes through the overworld. Returns null while no server is running, and every
	 * subscriber then drops its event.
	 */
	private static @Nullable ServerLevel level() {
		MinecraftServer srv = ServerLifecycleHooks.getCurrentServer();
		return srv == null ? null : srv.overworld();
	}

    /**
     * Кого из игроков касается событие: стоящих у алтаря колонии, её друзей и верных ей, а также
     * стоящих рядом с целью ({@code targetPos}). Спектаторы не в счёт.
     */
    public static List<ServerPlayer> interested(ServerLevel serverLevel, ColonyState colony,
                                                @org.jspecify.annotations.Nullable BlockPos targetPos) {
        List<ServerPlayer> out = new ArrayList<>();
        // Distances are compared squared, so no square root is needed: 160 × 160 = 25600.
        double nearSqr = NEAR * NEAR;
        double targetSqr = NEAR_TARGET * NEAR_TARGET;
        for (ServerPlayer p : serverLevel.getServer().getPlayerList().getPlayers()) {
            if (p.isSpectator()) continue;
            // A player in another level never matches by distance. Friendship and loyalty count
            // from anywhere.
            boolean hit = p.level() == serverLevel && colony.altarPos != null
                    && Balance.flatDistSqr(p.blockPosition(), colony.altarPos) <= nearSqr;
            // The conditions are OR-ed into one flag, so a player matching several of them is
            // still listed once.
            hit |= Relations.stage(colony, p.getUUID()) == Relations.Stage.FRIEND;
            hit |= ru.elnofen.core.realm.Realm.loyal(colony, p.getUUID());
            hit |= p.level() == serverLevel && targetPos != null
                    && Balance.flatDistSqr(p.blockPosition(), targetPos) <= targetSqr;
            if (hit) out.add(p);
        }
        return out;
    }

    /**
     * Событие колонии для заинтересованных: чат (если включён) + тост. {@code key} вместе с id
     * колонии — ключ кулдауна, чтобы новость не повторялась слишком часто.
     */
    public static void announceInterested(ServerLevel level, ColonyState colony,
                                          String key, Component line, int kind,
                                          @Nullable BlockPos targetPos) {
        announceInterested(level, colony, key, line, kind, targetPos, null);
    }

    private static void announceInterested(ServerLevel level, ColonyState colony,
                                          String key, Component line, int kind,
                                          @Nullable BlockPos targetPos, @Nullable Predicate<ServerPlayer> allowed) {
        if (colony == null || colony.destroyed) return;
        // The throttle key is per colony and per news key, for example "news:<id>:stance". While
        // it is not ready, the announcement is dropped for every player at once.
        if (!Relations.cooldownReady("news:" + colony.id + ":" + key, level.getGameTime(), THROTTLE)) return;
        // Unknown kinds fall back to the info title. The raw kind still goes to the toast
        // unchanged.
        String titleKey = switch (kind) {
            case 1 -> "elnofen.toast.colony.warn";
            case 2 -> "elnofen.toast.colony.danger";
            case 3 -> "elnofen.toast.colony.friend";
            default -> "elnofen.toast.colony.info";
        };
        Component title = Component.translatable(titleKey);
        for (ServerPlayer p : interested(level, colony, targetPos)) {
            // The filter can only narrow the interested list. It never adds anyone outside it.
            if (allowed != null && !allowed.test(p)) continue;
            // The chat copy depends on config. The toast is always sent.
            if (Config.announcementsInChat) p.sendSystemMessage(line);
            Network.toast(p, kind, title, line);
        }
    }

    // ─── Рассказчики ───────────────────────────────────────────────────────

    /** Наступательные стойки объявляются тоном предупреждения, прочие — обычной новостью. */
    private static int stanceKind(Strategy.Stance stance) {
        return switch (stance) {
            case OFFENSIVE, STARVATION -> 1;
            case FORTIFY -> 0;
            // A null stance is announced as ordinary news.
            case null, default -> 0;
        };
    }

    /** Подписывается на {@link ColonyEvents}. Повторные вызовы ничего не делают. */
    public static void register() {
        // The flag stops repeated calls from subscribing the handlers a second time, which would
        // double every announcement.
        if (registered) return;
        registered = true;

        ColonyEvents.subscribe(ColonyEvents.CaravanDeparted.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null || c.altarPos == null || e.where() == null) return;
            // 1200 ticks make one minute at 20 ticks per second. The division floors, and the
            // result is at least 1: 600 ticks give 1, and 3000 ticks give 2.
            int mins = (int) Math.max(1, e.etaTicks() / 1200L);
            Component dir = e.direction();
            Component line = e.kind() == ColonyEvents.CaravanKind.CONVOY
                    ? Component.translatable("elnofen.news.convoy.departed",
                            c.displayName(), Chronicle.targetName(e.target(), e.where()), dir, e.distance(), mins)
                    : Component.translatable("elnofen.news.caravan.departed",
                            c.displayName(), dir, e.distance(), mins);
            // The destination is passed as the target, so players near it also hear of the
            // departure.
            announceInterested(level, c, "caravan_departed", line, 0, e.where());
        });

        ColonyEvents.subscribe(ColonyEvents.CaravanArrived.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            String key = e.kind() == ColonyEvents.CaravanKind.CONVOY
                    ? "elnofen.news.convoy.arrived"
                    : "elnofen.news.caravan.arrived";
            String targetName = Chronicle.targetName(e.target(), e.where());
            // виртуальный караван в мире не виден — обычная новость без привязки к месту
            boolean appeared = !e.virtual();
            // A visible arrival uses the friendly tone and is tied to its place.
            announceInterested(level, c, "caravan_arrived", Component.translatable(key, c.displayName(), targetName), appeared ? 3 : 0, appeared ? e.where() : null);
        });

        ColonyEvents.subscribe(ColonyEvents.CaravanLost.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            String base = e.kind() == ColonyEvents.CaravanKind.CONVOY
                    ? "elnofen.news.convoy.lost"
                    : "elnofen.news.caravan.lost";
            // Уточнённый ключ — только для причин из известного списка.
            String key = e.reason() != null && Chronicle.LOST_REASONS.contains(e.reason())
                    ? base + "." + e.reason() : base;
            // гибель каравана объявляется тоном предупреждения
            int kind = "perished".equals(e.reason()) ? 1 : 0;
            announceInterested(level, c, "caravan_lost",
                    Component.translatable(key, c.displayName(), Chronicle.targetName(e.target(), e.where())),
                    kind, e.where());
        });

        ColonyEvents.subscribe(ColonyEvents.ColonyNews.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            // The key is both the translation key and the throttle key, so an empty or null key is
            // skipped.
            if (level == null || c == null || e.key() == null || e.key().isEmpty()) return;
            // Null arguments become an empty array before translation.
            Object[] args = e.args() == null ? new Object[0] : e.args();
            // Кулдаун по ключу новости: разные новости не глушат друг друга.
            announceInterested(level, c, e.key(), Component.translatable(e.key(), args), 0, null);
        });

        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            announceInterested(level, e.colony(), "slept",
                    Component.translatable("elnofen.news.slept", e.colony().displayName()), 0, null);
        });

        ColonyEvents.subscribe(ColonyEvents.ColonyWoke.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null||c.altarPos==null) return;
            // о пробуждении узнают только игроки в активном радиусе вокруг алтаря
            double wake = Math.max(NEAR, Balance.activeRadius()) + 16.0;
            // With no target, the filter keeps only interested players near the altar. Friends and
            // loyal players far away are not told.
            announceInterested(level, c, "woke",
                    Component.translatable("elnofen.news.woke", c.displayName()), 0, null,
                    p -> p.level() == level && Balance.flatDistSqr(p.blockPosition(), c.altarPos) <= wake * wake);
        });

        ColonyEvents.subscribe(ColonyEvents.StanceChanged.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            // спящая колония смену стойки не объявляет
            if (c.asleep) return;
            // The translation key is the lowercased enum name, for example
            // "elnofen.news.stance.offensive". Renaming a constant changes the key.
            Strategy.Stance st = Strategy.Stance.byOrdinal(e.to());
            String key = "elnofen.news.stance." + st.name().toLowerCase(Locale.ROOT);
            // All stance changes share one throttle key. Flips within THROTTLE ticks announce only
            // the first.
            announceInterested(level, c, "stance",
                    Component.translatable(key, c.displayName()), stanceKind(st), null);
        });
    }

    // ─── «Почему так ко мне» ───────────────────────────────────────────────

    /** Добавляет к сводке строку причины заданным цветом. */
    private static MutableComponent line(MutableComponent out, Component reason, ChatFormatting colour) {
        // The reason is copied before styling, so the caller's component keeps its own style.
        return out.append("\n  ").append(reason.copy().withStyle(colour));
    }

    /**
     * Сводка для игрока: почему колония относится к нему так, как относится. Заголовок со стадией
     * отношений и репутацией, затем статус игрока в колонии и все найденные причины.
     */
    public static Component why(ServerLevel level, ColonyState colony, ServerPlayer player, long gameTime) {
        UUID id = player.getUUID();
        Relations.Stage stage = Relations.stage(colony, player);
        MutableComponent out = Component.translatable("elnofen.why.header",
                colony.displayName(), Component.translatable(stage.key()),
                colony.reputation(id)).withStyle(ChatFormatting.GOLD);
        // This counts explicit reasons only. The status line for loyal, citizen or guest players,
        // the base line and feud lines do not add to it.
        int given = 0;

        if (Realm.loyal(colony, id)) {
            out = line(out, Component.translatable("elnofen.why.own"), ChatFormatting.GREEN);
        } else if (Membership.isBanished(colony, id)) {
            // Оставшийся срок изгнания в днях, с округлением вверх.
            int days = (int) ((Membership.banishedLeft(colony, id, gameTime) + 23999L) / 24000L);
            out = line(out, Component.translatable("elnofen.why.banished", days,
                    Membership.reasonText(Membership.banishReason(colony, id))), ChatFormatting.RED);
            given++;
        } else if (Membership.isCitizen(colony, id)) {
            out = line(out, Component.translatable("elnofen.why.citizen"), ChatFormatting.GREEN);
        } else {
            int access = Access.of(level, colony, id, gameTime);
            out = line(out, Component.translatable("elnofen.why.guest",
                    Component.translatable(Access.key(access))), ChatFormatting.GRAY);
        }

        // 1. Улики по проступкам.
        java.util.List<Component> crimes = new java.util.ArrayList<>();
        // Each kind of evidence is checked on its own, so several can be listed together, joined
        // by commas.
        if (Justice.hasEvidence(colony, id, 2)) crimes.add(Component.translatable("elnofen.why.evidence.arson"));
        if (Justice.hasEvidence(colony, id, 8)) crimes.add(Component.translatable("elnofen.why.evidence.vandal"));
        if (Justice.hasEvidence(colony, id, 16)) crimes.add(Component.translatable("elnofen.why.evidence.altar"));
        if (Justice.hasEvidence(colony, id, 128)) crimes.add(Component.translatable("elnofen.why.evidence.murder"));
        if (!crimes.isEmpty()) {
            MutableComponent list = Component.empty();
            for (int i = 0; i < crimes.size(); i++) { if (i > 0) list.append(", "); list.append(crimes.get(i)); }
            out = line(out, Component.translatable("elnofen.why.evidence", list), ChatFormatting.RED);
            given++;
        }
        // 2. Непослушание.
        int defy = Justice.defiance(colony, id);
        if (defy > 0) {
            out = line(out, Component.translatable("elnofen.why.defiance", defy), ChatFormatting.YELLOW);
            given++;
        }
        // 3. Предупреждение — идёт отсчёт (в секундах).
        int warned = Warnings.remaining(colony, id, gameTime);
        if (warned > 0) {
            // The kind index is clamped to the enum range. An out-of-range value shows the first
            // or last kind instead of throwing.
            Warnings.Kind wk = Warnings.Kind.values()[Math.max(0,
                    Math.min(Warnings.Kind.values().length - 1, Warnings.kind(colony, id, gameTime)))];
            Component kindName = Component.translatable("elnofen.why.warn." + wk.name().toLowerCase(Locale.ROOT));
            // Ticks become seconds by flooring division: 250 ticks give 12.
            out = line(out, Component.translatable("elnofen.why.warning", kindName, warned / 20),
                    ChatFormatting.YELLOW);
            given++;
        }
        // 4. Недавний удар.
        if (Warnings.struck(colony, id, gameTime)) {
            out = line(out, Component.translatable("elnofen.why.struck"), ChatFormatting.RED);
            given++;
        }
        // 5. Недавнее убийство и подозрение по тревоге.
        if (Warnings.murderedRecently(colony, id, gameTime)) {
            out = line(out, Component.translatable("elnofen.why.murder"), ChatFormatting.RED);
            given++;
        }
        if (colony.alarmSuspectIs(id, gameTime)) {
            out = line(out, Component.translatable("elnofen.why.suspect"), ChatFormatting.RED);
            given++;
        }
        // 6. Игрок — враг текущей кампании; показывается её фаза.
        if (colony.warActive() && id.equals(colony.campaignEnemy)) {
            out = line(out, Component.translatable("elnofen.why.campaign",
                    Component.translatable("elnofen.war." + colony.warState.name().toLowerCase(Locale.ROOT))),
                    ChatFormatting.DARK_RED);
            given++;
        }
        // The base line is informational and is not counted as a reason.
        BlockPos base = colony.enemyBase(id);
        if (base != null && id.equals(colony.enemyBaseOwner(id))) {
            out = line(out, Component.translatable("elnofen.why.base", base.getX(), base.getZ()),
                    ChatFormatting.GRAY);
        }
        // 7. Колония преследует игрока.
        Pursuit pursuit = Pursuit.of(colony);
        if (pursuit != null && id.equals(pursuit.target)) {
            out = line(out, Component.translatable("elnofen.why.pursued"), ChatFormatting.DARK_RED);
            given++;
        }
        // 8. Игрок на стороне противника этой колонии.
        if (Sides.hostile(colony, id)) {
            boolean shown = false;
            for (ColonyState[] st : Sides.sidesOf(level, id)) {
                // Only entries of at least two colonies whose second is this colony name the
                // first. Each match adds its own line.
                if (st.length >= 2 && st[1] == colony) {
                    out = line(out, Component.translatable("elnofen.why.side", st[0].displayName()),
                            ChatFormatting.RED);
                    shown = true;
                }
            }
            // If no side entry names this colony, a generic realm feud line is shown. Either way
            // the reason counts once.
            if (!shown) out = line(out, Component.translatable("elnofen.why.realm_feud"), ChatFormatting.RED);
            given++;
        }
        // 9. Распри колонии с другими колониями (в число причин не идут).
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other == colony || other.destroyed) continue;
            if (Relations.feuding(colony, other))
                out = line(out, Component.translatable("elnofen.why.feud",
                        other.displayName(), Relations.reasonText(Relations.reasonOf(colony, other))),
                        ChatFormatting.GRAY);
        }
        // Явных причин нет — отношение задаёт одна репутация.
        if (given == 0) {
            out = line(out, Component.translatable(stage.atLeast(Relations.Stage.HOSTILE)
                    ? "elnofen.why.reputation" : "elnofen.why.none"),
                    stage.atLeast(Relations.Stage.HOSTILE) ? ChatFormatting.YELLOW : ChatFormatting.GREEN);
        }
        return out;
    }
}
