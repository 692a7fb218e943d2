package ru.elnofen.core.player;

import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.scores.DisplaySlot;
import net.minecraft.world.scores.Objective;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

import ru.elnofen.forge.Config;

/**
 * Hardcore mode: with {@link Config#hardcoreLives} {@code > 0}, each death
 * uses up one of a player's lives; at zero the player is eliminated —
 * spectator mode, everyone notified. Deaths are kept in the persistent
 * {@link PlayerProgress} {@code hc_deaths} stat and the lives left are shown
 * below the name and in the player list. Creative and spectating players do
 * not lose lives.
 */
public final class Hardcore {
    private Hardcore() {}

    public static final String KEY = "hc_deaths";
    private static final String OBJECTIVE = "vw_lives";

    /**
     * A value of 0 or less turns hardcore off completely.
     */
    public static boolean enabled() { return Config.hardcoreLives > 0; }

    public static int left(ServerPlayer p) {
        // The count is clamped at zero, e.g. 3 lives with 5 recorded deaths gives 0, not -2.
        return Math.max(0, Config.hardcoreLives - PlayerProgress.get(p).stat(KEY));
    }

    /** Counts the death and announces the lives left or the elimination. */
    public static void onDeath(ServerPlayer p) {
        // Creative and spectator deaths are not counted, so an eliminated spectator cannot run up
        // further deaths.
        if (!enabled() || p.isCreative() || p.isSpectator()) return;
        PlayerProgress.get(p).stat(KEY, 1);
        // The stat is marked dirty so the new death count is saved.
        PlayerProgress.markDirty(p.level().getServer());
        // This is read after the death is recorded, so the last life gives 0 and the elimination
        // message.
        int left = left(p);
        updateScore(p);
        Component msg = left > 0
                ? Component.translatable(
                "elnofen.hardcore.died",
                p.getDisplayName(),
                left)
                : Component.translatable("elnofen.hardcore.eliminated", p.getDisplayName());
        broadcast(p.level().getServer(), msg);
    }

    /** Post-respawn: still in the game, or eliminated. */
    public static void onRespawn(ServerPlayer p) {
        if (!enabled()) return;
        int left = left(p);
        updateScore(p);
        // Elimination takes effect here, on respawn, not in onDeath. Creative players keep their
        // mode even with no lives left.
        if (left <= 0 && !p.isCreative()) {
            p.setGameMode(GameType.SPECTATOR);
            // Every online player, including the eliminated one, gets the title.
            for (ServerPlayer other : p.level().getServer().getPlayerList().getPlayers())
                title(other, Component.translatable("elnofen.hardcore.title"),
                        Component.translatable("elnofen.hardcore.eliminated_sub", p.getDisplayName()));
        } else {
            title(p, Component.translatable("elnofen.hardcore.lives_title", left),
                    Component.translatable("elnofen.hardcore.lives_sub"));
        }
    }

    /** On login: eliminated players are put into spectator mode. */
    public static void onJoin(ServerPlayer p) {
        if (!enabled()) return;
        int left = left(p);
        updateScore(p);
        // Checking again on login keeps an eliminated player out even after a rejoin.
        if (left <= 0 && !p.isCreative()) {
            p.setGameMode(GameType.SPECTATOR);
            title(p, Component.translatable("elnofen.hardcore.title"),
                    Component.translatable("elnofen.hardcore.out_sub"));
        } else {
            title(p, Component.translatable("elnofen.hardcore.title"),
                    Component.translatable("elnofen.hardcore.lives_title", left));
        }
    }

    /** Sets the death count; spectators with lives left return to survival. */
    public static void reset(ServerPlayer p, int deaths) {
        // Negative counts are clamped to 0, which restores every life.
        PlayerProgress.get(p).setStat(KEY, Math.max(0, deaths));
        PlayerProgress.markDirty(p.level().getServer());
        updateScore(p);
        // Any spectator with lives left is returned to survival, not only one put there by
        // elimination. Raising the count does not move anyone into spectator mode.
        if (left(p) > 0 && p.isSpectator()) p.setGameMode(GameType.SURVIVAL);
    }

    private static void updateScore(ServerPlayer p) {
        MinecraftServer server = p.level().getServer();
        Scoreboard sb = server.getScoreboard();
        Objective obj = sb.getObjective(OBJECTIVE);
        // The objective is created on first use, and only then are its display slots set.
        if (obj == null) {
            obj = sb.addObjective(OBJECTIVE, ObjectiveCriteria.DUMMY, Component.translatable("elnofen.hardcore.objective"), ObjectiveCriteria.RenderType.INTEGER, true, null);
            sb.setDisplayObjective(DisplaySlot.BELOW_NAME, obj);
            sb.setDisplayObjective(DisplaySlot.LIST, obj);
        }
        // The DUMMY criterion never changes on its own, so this set is the only source of the
        // score.
        sb.getOrCreatePlayerScore(p, obj).set(left(p));
    }

    private static void title(ServerPlayer p, Component title, Component sub) {
        // These timings are longer than Fx.title's: 10 + 70 + 20 = 100 ticks, about 5 seconds.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(10, 70, 20));
        p.connection.send(new ClientboundSetSubtitleTextPacket(sub));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    private static void broadcast(MinecraftServer server, Component msg) {
        // The dead player receives the message as well.
        for (ServerPlayer other : server.getPlayerList().getPlayers()) other.sendSystemMessage(msg);
    }
}
