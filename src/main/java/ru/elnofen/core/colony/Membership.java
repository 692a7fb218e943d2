/*
 * Handles a player's standing in a colony: becoming a citizen, losing citizenship, being banished
 * and having the ban lifted, plus a duty check during alarms. All state lives in ColonyState, in
 * the Standing record's status code (0 after revocation, 1 stranger, 3 citizen, 4 banished) and in
 * per-player stats whose keys are a KEY_ prefix followed by the player UUID. Each change writes a
 * fresh Standing, updates those stats, marks the colony data dirty and posts StandingChanged
 * before it notifies players and nearby villagers. register() hooks reputation drops so that they
 * revoke citizenship, check() decides on banishment, and tickDuty() takes the colony list and
 * current tick on each call.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.Network;

/**
 * Гражданство игрока в колонии и изгнание из неё.
 */
public final class Membership {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ключ в {@link ColonyState#stats} для гражданина (значение {@code 1}). */
    public static final String KEY_CITIZEN = "citizen:";

    /** Ключ счётчика краж игрока в колонии. */
    public static final String KEY_THEFTS = "thefts:";

    /** Причина изгнания (один из кодов {@code REASON_*}); снимается вместе с изгнанием. */
    public static final String KEY_BANISH_REASON = "banish_reason:";

    /** Срок изгнания в тиках. */
    public static final long BANISH_TICKS = 72_000L;

    /** Порог неповиновения, после которого игрока изгоняют. */
    public static final int BANISH_DEFIANCE = 6;
    /** Порог краж, после которого игрока изгоняют. */
    public static final int BANISH_THEFTS = 3;
    /** Сколько выполненных заданий нужно для вступления в граждане. */
    public static final int JOIN_QUESTS = 1;

    /** Радиус вокруг алтаря, в котором гражданин обязан помогать во время тревоги. */
    public static final double DUTY_RADIUS = 96.0;
    /** Сколько тиков тревога длится, прежде чем граждан начинают штрафовать. */
    public static final long DUTY_TICKS = 600L;
    /** Штраф репутации за уклонение от тревоги. */
    public static final int DUTY_PENALTY = 2;

    /** Коды причин изгнания, ключи {@code elnofen.banish.reason.*}. */
    public static final int REASON_DEFIANCE = 1;
    /**
     * Code 0 means no reason; banishReason returns it when no reason is stored.
     */
    public static final int REASON_MURDER   = 2;
    public static final int REASON_THEFT    = 3;
    public static final int REASON_COMMAND  = 4;
    /** Проступок гражданина. */
    public static final int REASON_CRIME    = 5;

    private Membership() {}

    /**
     * Guards register so the reputation listener is subscribed at most once.
     */
    private static boolean registered;

    public static void register() {
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.ReputationChanged.class, Membership::onReputation);
    }

    /** Статического состояния нет: данные гражданства хранятся в {@link ColonyState}. */
    public static void resetStatics() {
    }

    /** Является ли игрок гражданином колонии (статус {@code 3}). */
    public static boolean isCitizen(@Nullable ColonyState colony, @Nullable UUID player) {
        return colony != null && player != null
                && colony.standing(player).status() == 3;
    }

    /** Изгнан ли игрок из колонии (статус {@code 4}). */
    public static boolean isBanished(@Nullable ColonyState colony, @Nullable UUID player) {
        return colony != null && player != null
                && colony.standing(player).status() == 4;
    }

    /** Сколько тиков осталось до конца изгнания; {@code -1}, если игрок не изгнан. */
    public static long banishedLeft(@Nullable ColonyState colony, @Nullable UUID player, long now) {
        // After this check, colony and player are known to be non-null.
        if (!isBanished(colony, player)) return -1L;
        long since = colony.standing(player).since();
        // A missing start tick (negative) counts as a full term, and the result never goes below
        // 0. With since 1000 and now 50000, 1000 + 72000 - 50000 leaves 23000 ticks.
        return since < 0L ? BANISH_TICKS : Math.max(0L, since + BANISH_TICKS - now);
    }

    /** Код причины изгнания ({@code 0} — нет). */
    public static int banishReason(@Nullable ColonyState colony, @Nullable UUID player) {
        return colony == null || player == null ? 0 : colony.stat(KEY_BANISH_REASON + player);
    }

    /** Текст причины изгнания. */
    public static Component reasonText(int reason) {
        // Codes are clamped to 0..5, so 7 uses the key for 5 and a negative code uses the key for
        // 0.
        return Component.translatable("elnofen.banish.reason." + Math.max(0, Math.min(5, reason)));
    }

    /** Можно ли проситься в гражданство: колония жива, не спит и не королевство, а игрок ей не
     *  присягал, не гражданин, не изгнан и дружен с ней. */
    public static boolean mayAsk(ServerLevel level, @Nullable ColonyState colony, ServerPlayer player) {
        // Any refusal here makes join answer with the generic refused line.
        if (colony == null || colony.destroyed || colony.asleep || player == null) return false;
        if (Realm.isRealm(colony)) return false;
        UUID id = player.getUUID();
        if (Realm.loyal(colony, id)) return false;
        if (isCitizen(colony, id) || isBanished(colony, id)) return false;
        return Relations.isFriend(colony, player);
    }

    /** Выполнил ли игрок нужное число заданий. */
    public static boolean questsDone(ServerPlayer player) {
        return PlayerProgress.get(player).stat("quests_done") >= JOIN_QUESTS;
    }

    /** Примут ли игрока в граждане. */
    public static boolean mayJoin(ServerLevel level, @Nullable ColonyState colony, ServerPlayer player) {
        // Asking is allowed without finished quests; joining also needs at least JOIN_QUESTS
        // completed quests in the player's progress.
        return mayAsk(level, colony, player) && questsDone(player);
    }

    /** Итог вступления и строка для игрока. */
    public record Result(boolean ok, Component line) {}

    /** Принять игрока в граждане колонии. */
    public static Result join(ServerLevel level, @Nullable ColonyState colony, ServerPlayer player) {
        if (colony == null || player == null)
            return new Result(false, Component.translatable("elnofen.member.refused", "?"));
        UUID id = player.getUUID();
        // Citizenship is tested before mayAsk, which also fails for citizens, so an existing
        // citizen gets the "already" line instead of a refusal.
        if (isCitizen(colony, id)) {
            return new Result(false, Component.translatable("elnofen.member.already",
                    colony.displayName()));
        }
        if (!mayAsk(level, colony, player)) {
            return new Result(false, Component.translatable("elnofen.member.refused",
                    colony.displayName()));
        }
        if (!questsDone(player)) {
            return new Result(false, Component.translatable("elnofen.dialog.hint.join_quest"));
        }

        long now = level.getGameTime();
        var prev = colony.standing(id);
        // Status becomes 3 with the join tick as its start; defiance, evidence and both warn and
        // deed ticks are kept.
        colony.putStanding(id, new ColonyState.Standing(3,
                prev.defiance(), prev.evidence(), now, prev.lastWarnTick(), prev.lastDeedTick()));
        // The citizen flag is kept in stats alongside the status code; revoke and banish remove it
        // again.
        colony.stats.put(KEY_CITIZEN + id, 1);
        // This counter is what tickDuty checks before it looks at a colony at all.
        colony.stat("citizens_accepted", 1);
        Relations.touch(colony, id, now);
        ColonyManager.markDirty(level);
        ColonyEvents.post(new ColonyEvents.StandingChanged(colony, id, prev.status(),
                3, prev.defiance()));

        Component line = Component.translatable("elnofen.member.joined", colony.displayName());
        Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.member.toast"), line);
        player.sendSystemMessage(line);
        if (colony.altarPos != null) {
            ColonyManager.announceNear(level, colony.altarPos,
                    Component.translatable("elnofen.member.announce", player.getDisplayName(), colony.displayName()),
                    3);
            level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_CELEBRATE,
                    SoundSource.NEUTRAL, 0.8f, 1.0f);
        }
        // The taunt only runs for an awake colony; the announcement and sound need an altar
        // position.
        if (!colony.asleep) ColonyManager.get().taunt(level, colony, "hero");
        LOGGER.info("elnofen: {} принят в граждане {} (репутация {})", player.getName().getString(),
                colony, colony.reputation(id));
        return new Result(true, line);
    }

    /** Снять гражданство. */
    public static void revoke(ServerLevel level, ColonyState colony, UUID player, boolean notify) {
        // Does nothing for non-citizens, so repeated calls are harmless.
        if (!isCitizen(colony, player)) return;
        var prev = colony.standing(player);
        // Status drops to 0 and the start tick to -1; defiance and evidence stay.
        colony.putStanding(player, new ColonyState.Standing(0,
                prev.defiance(), prev.evidence(), -1L, prev.lastWarnTick(), prev.lastDeedTick()));
        colony.stats.remove(KEY_CITIZEN + player);
        ColonyManager.markDirty(level);
        ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player, prev.status(),
                0, prev.defiance()));

        // The player may be offline; the standing changes anyway, and only the messages are
        // skipped.
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (notify && online != null) {
            Network.toast(online, Network.TOAST_WARN,
                    "elnofen.member.toast.revoked", "elnofen.member.revoked", colony.displayName());
            online.sendSystemMessage(
                    Component.translatable("elnofen.member.revoked", colony.displayName()));
        }
        LOGGER.info("elnofen: {} лишила гражданства {}", colony, player);
    }

    /** Гражданство снимается, когда репутация падает ниже {@code -20}. */
    private static void onReputation(ColonyEvents.ReputationChanged e) {
        // Fires only when reputation crosses from -20 or above to below -20, so further drops
        // below -20 do not revoke again.
        if (e.newValue() < -20
                && e.oldValue() >= -20
                && isCitizen(e.colony(), e.player())) {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                // The overworld level is passed along so the change can be marked dirty and the
                // player found online.
                revoke(server.overworld(), e.colony(), e.player(), true);
            }
        }
    }

    /** Проверить, есть ли причина изгнать игрока, и если есть — изгнать. */
    public static void check(ServerLevel level, @Nullable ColonyState colony,
                             @Nullable UUID player, long now) {
        // Loyal and already banished players are skipped, so a banishment's start tick is not
        // reset.
        if (colony == null || player == null || colony.destroyed) return;
        if (Realm.loyal(colony, player) || isBanished(colony, player)) return;
        var standing = colony.standing(player);

        // The branches are ordered by priority: defiance, then murder, then theft, then crime.
        // Only the first match becomes the reason.
        int reason = 0;
        if (standing.defiance() >= BANISH_DEFIANCE) {
            reason = REASON_DEFIANCE;
        } else if ((standing.evidence() & 0x80) != 0
                && !colony.warActive() && !Relations.stage(colony, player).atLeast(Relations.Stage.WAR)) {
            // Во время войны убийство не в счёт.
            reason = REASON_MURDER;
        } else if (colony.stat(KEY_THEFTS + player) >= BANISH_THEFTS) {
            // The theft counter is read from stats; banish clears it, so a new term starts again
            // from zero thefts.
            reason = REASON_THEFT;
        } else if (standing.status() == 3
                && (standing.evidence() & 0x12) != 0) {
            // Applies only to citizens (status 3) with either bit of mask 0x12 set in their
            // evidence.
            reason = REASON_CRIME;
        }

        // With no matching reason the standing is left untouched.
        if (reason != 0) banish(level, colony, player, reason, now);
    }

    /** Изгнать игрока из колонии. */
    public static void banish(ServerLevel level, ColonyState colony, UUID player, int reason, long now) {
        // A second ban is ignored, so the term is not extended by repeat offences.
        if (colony == null || player == null || isBanished(colony, player)) return;
        var prev = colony.standing(player);
        // Срок изгнания отсчитывается от {@code now}.
        colony.putStanding(player, new ColonyState.Standing(4,
                prev.defiance(), prev.evidence(), now, prev.lastWarnTick(), prev.lastDeedTick()));
        // The citizen flag and theft counter are cleared, and the reason code is stored for
        // banishReason and describe.
        colony.stats.remove(KEY_CITIZEN + player);
        colony.stats.remove(KEY_THEFTS + player);
        colony.stats.put(KEY_BANISH_REASON + player, reason);
        colony.stat("banished", 1);
        Relations.touch(colony, player, now);
        ColonyManager.markDirty(level);
        ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player, prev.status(),
                4, prev.defiance()));

        // 72000 / 24000 gives 3 days in the message.
        int days = (int)(BANISH_TICKS / 24_000L);
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        // An offline player is named in the announcement by the first 8 characters of the UUID
        // string.
        Component who = online != null ? online.getDisplayName()
                : Component.literal(player.toString().substring(0, 8));

        if (online != null) {
            Component text = Component.translatable("elnofen.banish.text",
                    colony.displayName(), days, reasonText(reason));
            Network.toast(online, Network.TOAST_DANGER,
                    Component.translatable("elnofen.banish.toast"), text);
            online.sendSystemMessage(text);
            // Guards are only sent to an online player in an awake colony.
            if (!colony.asleep) escort(level, colony, online, now);
        }
        if (colony.altarPos != null) {
            ColonyManager.announceNear(level, colony.altarPos,
                    Component.translatable("elnofen.banish.announce", colony.displayName(), who,
                            reasonText(reason)),
                    1);
        }
        LOGGER.info("elnofen: {} изгнала {} на {} д. (причина {})", colony,
                online != null ? online.getName().getString() : player, days, reason);
    }

    /** Бодрствующие воины рядом с изгнанником поднимают тревогу, двое из них велят ему уйти. */
    private static void escort(ServerLevel level, ColonyState colony, ServerPlayer player, long now) {
        // Every awake warrior within 32 blocks (squared distance 1024) is alerted. Only the first
        // two such warriors speak, because stopped counts them after the comparison.
        var crowd = ColonyManager.get().aliveMembers(level, colony);
        int stopped = 0;
        for (WarVillager v : crowd) {
            if (v.isSleeping() || !v.getJob().isWarParty()) continue;
            if (v.distanceToSqr(player) > 32.0 * 32.0) continue;
            v.alertedBy(player, now);
            if (stopped++ < 2) v.say(Speech.phrase(80, 140, 60,
                    Mood.STOP, Mood.DOOR));
        }
        // The taunt and refusal sound play even when no warrior was close enough.
        ColonyManager.get().taunt(level, colony, "leave");
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_NO,
                SoundSource.NEUTRAL, 1.0f, 0.8f);
    }

    /** Снять изгнание: игрок снова чужак (статус {@code 1}), неповиновение обнуляется. */
    public static void lift(ServerLevel level, ColonyState colony, UUID player, String reasonKey, boolean notify) {
        // Does nothing unless the player is banished, so repeated calls are harmless.
        if (!isBanished(colony, player)) return;
        long now = level.getGameTime();
        var prev = colony.standing(player);
        // Defiance is reset to 0, and evidence loses the bits in mask 0x92, which covers both the
        // 0x80 and 0x12 masks that check tests. Together with the thefts cleared on banishment,
        // check finds no reason to banish again right after lifting.
        colony.putStanding(player, new ColonyState.Standing(1,
                0, prev.evidence() & ~0x92,
                now, prev.lastWarnTick(), prev.lastDeedTick()));
        // The stored reason goes too, so banishReason returns 0 again.
        colony.stats.remove(KEY_BANISH_REASON + player);
        ColonyManager.markDirty(level);
        ColonyEvents.post(new ColonyEvents.StandingChanged(colony, player, prev.status(),
                1, prev.defiance()));

        ServerPlayer online = level.getServer().getPlayerList().getPlayer(player);
        if (notify && online != null) {
            Component text = Component.translatable("elnofen.banish.lifted",
                    colony.displayName(), Component.translatable(reasonKey));
            Network.toast(online, Network.TOAST_FRIEND,
                    Component.translatable("elnofen.banish.toast.lifted"), text);
            online.sendSystemMessage(text);
        }
        LOGGER.info("elnofen: {} сняла изгнание с {} ({})", colony,
                online != null ? online.getName().getString() : player, reasonKey);
    }

    // --- обязанности -------------------------------------------------------------------

    /**
     * Штрафует граждан, которые во время затянувшейся тревоги стоят у алтаря, но не сражаются.
     */
    public static void tickDuty(ServerLevel level, List<ColonyState> colonies, long now) {
        // A colony is checked only when awake, intact, with an altar, an alarm active for at least
        // DUTY_TICKS, and at least one citizen ever accepted.
        for (ColonyState colony : colonies) {
            if (colony.asleep || colony.destroyed || colony.altarPos == null) continue;
            if (!colony.alarmActive(now) || colony.alarmSince < 0) continue;
            if (now - colony.alarmSince < DUTY_TICKS) continue;
            if (colony.stat("citizens_accepted") <= 0) continue;

            // The alarm's age is the fighting window: a citizen who hurt or was hurt by a mob in
            // that time is not penalised.
            long since = now - colony.alarmSince;
            Vec3 alt = Vec3.atCenterOf(colony.altarPos);
            for (ServerPlayer p : ColonyManager.get().runtime(colony).nearPlayers(level, colony)) {
                UUID id = p.getUUID();
                // Non-citizens and players hidden by Observers are skipped, as are those farther
                // than 96 blocks (squared 9216) from the altar centre.
                if (!isCitizen(colony, id) || Observers.unseen(p)) continue;
                if (p.distanceToSqr(alt) > DUTY_RADIUS * DUTY_RADIUS) continue;

                if (fought(p, since)) continue;

                // Не чаще раза в 6000 тиков на игрока и колонию.
                if (!Relations.cooldownReady("duty:" + colony.id + ":" + id, now, 6_000L)) continue;
                Relations.changeReputation(level, colony, id, -DUTY_PENALTY);
                Network.toast(p, Network.TOAST_WARN, "elnofen.member.toast.shirked",
                        "elnofen.member.shirked", colony.displayName(), DUTY_PENALTY);
                p.sendSystemMessage(Component.translatable("elnofen.member.shirked",
                        colony.displayName(), DUTY_PENALTY));
                LOGGER.info("elnofen: гражданин {} уклонился от тревоги в {}",
                        p.getName().getString(), colony);
            }
        }
    }

    /** Сражался ли игрок (бил мобов или получал от них урон) за последние {@code since} тиков. */
    private static boolean fought(ServerPlayer p, long since) {
        // A timestamp of 0 means no such hit is recorded. Otherwise the hit counts if it lies
        // within since ticks of the player's current tickCount.
        boolean mob    = p.getLastHurtMobTimestamp() > 0
                && p.tickCount - p.getLastHurtMobTimestamp() <= since;
        boolean player = p.getLastHurtByMobTimestamp() > 0
                && p.tickCount - p.getLastHurtByMobTimestamp() <= since;
        return mob || player;
    }

    // --- сведения ----------------------------------------------------------------------

    /** Сводка отношений игрока с колонией для команды статуса. */
    public static Component describe(ServerLevel level, ColonyState colony, ServerPlayer player, long now) {
        // The header always shows the stage and reputation; exactly one status line follows,
        // picked in this order: banished, loyal, citizen, friend, guest.
        UUID id = player.getUUID();
        Relations.Stage stage = Relations.stage(colony, player);
        MutableComponent text = Component.translatable("elnofen.cmd.status.header",
                colony.displayName(), Component.translatable(stage.key()), colony.reputation(id));

        if (isBanished(colony, id)) {
            // Days left are rounded up: 23000 ticks shows 1 day, 24001 shows 2, and 0 shows 0.
            int daysLeft = (int) ((banishedLeft(colony, id, now) + 24_000L - 1) / 24_000L);
            text.append("\n  ").append(
                    Component.translatable("elnofen.cmd.status.banished", daysLeft,
                            reasonText(banishReason(colony, id))));
        } else if (Realm.loyal(colony, id)) {
            text.append("\n  ").append(Component.translatable("elnofen.cmd.status.own"));
        } else if (isCitizen(colony, id)) {
            text.append("\n  ").append(Component.translatable("elnofen.cmd.status.citizen"));
        } else if (stage == Relations.Stage.FRIEND) {
            text.append("\n  ").append(Component.translatable("elnofen.cmd.status.friend"));
            // Friends are told either how to join or that they still need a quest, depending on
            // questsDone.
            text.append("\n  ").append(Component.translatable(questsDone(player)
                    ? "elnofen.cmd.status.join_hint" : "elnofen.cmd.status.join_quest"));
        } else {
            // Anyone else sees their access level, computed from Access and turned into a
            // translation key.
            int level2 = Access.of(level, colony, id, now);
            text.append("\n  ").append(Component.translatable("elnofen.cmd.status.guest",
                    Component.translatable(Access.key(level2))));
        }

        // Sides are listed after the status line: first whether the player is hostile to this
        // colony, then one line for each pair Sides.sidesOf returns.
        if (Sides.hostile(colony, id)) {
            text.append("\n  ").append(
                    Component.translatable("elnofen.cmd.status.hostile_side", colony.displayName()));
        }
        for (ColonyState[] pair : Sides.sidesOf(level, id)) {
            text.append("\n  ").append(Component.translatable("elnofen.cmd.status.side",
                    pair[0].displayName(), pair[1].displayName()));
        }
        return text;
    }

}
