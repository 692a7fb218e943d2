/*
 * Listens to colony events and turns them into renown awards, once-only milestone payments and
 * news toasts for online players. register subscribes the private handlers to ColonyEvents; each
 * of those handlers fetches the overworld through the running server and returns early when the
 * server, colony or a needed position is missing. Witness payments go to one nearby player, while
 * news handlers scan the whole player list for those holding the matching modifier and in range.
 * Once-only payments check a named stat in PlayerProgress and set it to 1 before awarding. The
 * public on methods are entered by direct calls, not through these subscriptions.
 */
package ru.elnofen.core.player;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.server.ServerLifecycleHooks;

import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.Network;

/**
 * Turns {@code ColonyEvents} into player renown awards and news toasts.
 */
public final class RenownEvents {
    private RenownEvents() {}

    /**
     * Must run during setup before any of these handlers can fire.
     */
    public static void register() {
        ColonyEvents.subscribe(ColonyEvents.WarStateChanged.class, RenownEvents::onWarState);
        ColonyEvents.subscribe(ColonyEvents.BuildingFinished.class, RenownEvents::onBuilt);
        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, RenownEvents::onMemberDied);
        ColonyEvents.subscribe(ColonyEvents.ReputationChanged.class, RenownEvents::onReputation);
        ColonyEvents.subscribe(ColonyEvents.EpochReached.class, RenownEvents::onEpoch);
        ColonyEvents.subscribe(ColonyEvents.HordeStarted.class, e -> warNews(e.colony(), "elnofen.toast.war_news.horde"));
        ColonyEvents.subscribe(ColonyEvents.ArmyFormed.class, e -> warNews(e.colony(), "elnofen.toast.war_news.army"));
        // The horde, army and horde-end events have no handler of their own; each only picks a
        // toast key for warNews, and horde-end chooses the won or lost key from e.won().
        ColonyEvents.subscribe(ColonyEvents.HordeEnded.class, e -> warNews(e.colony(), e.won()
                ? "elnofen.toast.war_news.horde_won" : "elnofen.toast.war_news.horde_lost"));
        ColonyEvents.subscribe(ColonyEvents.PlayerBaseFound.class, RenownEvents::onBaseFound);
        ColonyEvents.subscribe(ColonyEvents.ResearchDone.class, RenownEvents::onResearch);
        ColonyEvents.subscribe(ColonyEvents.TensionChanged.class, RenownEvents::onTension);
        ColonyEvents.subscribe(ColonyEvents.FireStarted.class, RenownEvents::onFire);
    }

    /**
     * Returns null when no server is running, and every caller checks for that before using the
     * level.
     */
    private static ServerLevel overworld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    private static void onWarState(ColonyEvents.WarStateChanged e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        if (level == null || c == null || c.altarPos == null) {
            return;
        }
        // The witness is searched around the war target first, then lastPlayerPos, then the altar,
        // within 64 blocks of whichever is set.
        BlockPos where = c.warTarget != null ? c.warTarget : (c.lastPlayerPos != null ? c.lastPlayerPos : c.altarPos);
        ServerPlayer near = ColonyManager.nearestPlayer(level, where, 64.0);

        // The muster warning goes out before the witness check, so distant players with the
        // raid-warning modifier are warned even when nobody is near the fight.
        if (e.to() == ColonyState.WarState.MUSTER && !c.asleep) {
            warnMuster(level, c);
        }
        // Without a witness nearby there is no renown for the outcome.
        if (c.asleep || Observers.unseen(near)) {
            return;
        }
        // A break is a STRIKE or SIEGE turning straight into RETREAT.
        boolean broke = (e.from() == ColonyState.WarState.STRIKE || e.from() == ColonyState.WarState.SIEGE)
                && e.to() == ColonyState.WarState.RETREAT;
        if (broke && c.warLosses > 0) {
            // Pays 25 plus 5 per loss, so 3 losses pay 40; onRepelled runs only when that award
            // actually paid something.
            int pays = 25 + 5 * c.warLosses;
            if (repel(level, near, c, RenownSource.REPEL, pays)) {
                onRepelled(level, near, c);
            }
        } else if (e.to() == ColonyState.WarState.PEACE) {
            if (e.from() == ColonyState.WarState.SIEGE && c.warLosses > 0) {
                repel(level, near, c, RenownSource.REPEL_SIEGE, 30);
            } else if (e.from() == ColonyState.WarState.RAID && c.warLosses > 0) {
                repel(level, near, c, RenownSource.REPEL_RAID, 20);
            }
        }
    }

    /** Counts the repel and awards renown. Returns true when any renown was actually awarded. */
    private static boolean repel(ServerLevel level, ServerPlayer player, ColonyState c, RenownSource source, int amount) {
        // The repelled stat is counted and progress marked dirty even when the award then pays
        // nothing.
        PlayerProgress progress = PlayerProgress.get(player);
        progress.stat("repelled", 1);
        PlayerProgress.markDirty(level.getServer());
        return PlayerProgress.award(player, source, amount, c) > 0;
    }

    /**
     * With the repel-break modifier, a repelled attack cancels the pending vengeance and divides the
     * colony's threat by the modifier.
     */
    private static void onRepelled(ServerLevel level, ServerPlayer player, ColonyState c) {
        // A value of 0 or less means the player lacks the modifier.
        float clean = PlayerProgress.modifier(player, Effect.REPEL_BREAK);
        if (clean <= 0f) {
            return;
        }
        c.pendingVengeance = 0;
        // The divisor is clamped to at least 1, so threat never rises: threat 90 with modifier 3
        // becomes 30, while modifier 0.5 leaves 90 but the pending vengeance is still cleared.
        c.threat = Math.max(0, (int) (c.threat / Math.max(1f, clean)));
        // Colony fields changed, so the colony store is marked dirty, separately from player
        // progress.
        ColonyManager.markDirty(level);
    }

    private static void warnMuster(ServerLevel level, ColonyState c) {
        // Only players standing in this same level are considered; distances are compared squared.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level) {
                continue;
            }
            double d2 = player.blockPosition().distSqr(c.altarPos);
            if (d2 <= 160.0 * 160.0) {
                continue; // Only players farther than 160 blocks from the altar are warned.
            }
            // Far players get the toast only when they hold the raid-warning modifier.
            if (PlayerProgress.modifier(player, Effect.RAID_WARNING) > 0f) {
                Network.toast(player, Network.TOAST_WARN, "elnofen.toast.raid_warning",
                        "elnofen.toast.raid_warning.text", c.displayName());
            }
        }
    }

    /** Warns players with the raid-warning modifier within 128 blocks of a base a colony has found. */
    private static void onBaseFound(ColonyEvents.PlayerBaseFound e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        if (level == null || c == null || e.pos() == null || c.asleep) {
            return;
        }
        // Squared radius: a player 100 blocks away (10000) is warned, one 130 blocks away (16900)
        // is not.
        double range2 = 128.0 * 128.0;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level || PlayerProgress.modifier(player, Effect.RAID_WARNING) <= 0f) {
                continue;
            }
            if (player.blockPosition().distSqr(e.pos()) <= range2) {
                Network.toast(player, Network.TOAST_WARN, "elnofen.toast.base_found",
                        "elnofen.toast.base_found.text", c.displayName());
            }
        }
    }

    /**
     * Research news goes to players with the archive modifier; military research also reaches the colony's
     * friends who have the war-news modifier.
     */
    private static void onResearch(ColonyEvents.ResearchDone e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        if (level == null || c == null || e.research() == null || c.asleep) {
            return;
        }
        boolean military = e.research().isMilitary();
        // Every online player is checked, without a dimension or distance test; a player meeting
        // both conditions still gets a single toast.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            boolean archive = PlayerProgress.modifier(player, Effect.ARCHIVE) > 0f;
            boolean warNews = military && Relations.isFriend(c, player)
                    && PlayerProgress.modifier(player, Effect.WAR_NEWS) > 0f;
            if (!archive && !warNews) {
                continue;
            }
            Network.toast(player, Network.TOAST_INFO, "elnofen.toast.research_done",
                    "elnofen.toast.research_done.text", c.displayName(),
                    Component.translatable(e.research().translationKey()));
        }
    }

    /** Rising tension is reported to players with the tension-sense modifier within 256 blocks of the altar. */
    private static void onTension(ColonyEvents.TensionChanged e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        // Only increases are reported, so a drop from 2 to 1 or an unchanged value sends nothing.
        if (level == null || c == null || e.to() <= e.from() || c.asleep || c.altarPos == null) {
            return;
        }
        double hearing2 = 256.0 * 256.0;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level || PlayerProgress.modifier(player, Effect.TENSION_SENSE) <= 0f) {
                continue;
            }
            if (player.blockPosition().distSqr(c.altarPos) > hearing2) {
                continue;
            }
            // The toast type is 2 when tension reaches 2 or more and 1 below that; the text names
            // the level through Tension.key.
            Network.toast(player, e.to() >= 2 ? 2 : 1, "elnofen.toast.tension",
                    "elnofen.toast.tension.text", c.displayName(),
                    Component.translatable(Tension.key(e.to())));
        }
    }

    /** A fire is reported to players whose firefighter modifier exceeds 1 within 192 blocks of it. */
    private static void onFire(ColonyEvents.FireStarted e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        if (level == null || c == null || e.where() == null || c.asleep) {
            return;
        }
        double hearing2 = 192.0 * 192.0;
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            // The firefighter modifier must be strictly above 1, so a value of exactly 1 gets no
            // fire toast.
            if (player.level() != level || PlayerProgress.modifier(player, Effect.FIREFIGHTER) <= 1f) {
                continue;
            }
            if (player.blockPosition().distSqr(e.where()) > hearing2) {
                continue;
            }
            Network.toast(player, Network.TOAST_DANGER, "elnofen.toast.fire_started",
                    "elnofen.toast.fire_started.text", c.displayName());
        }
    }

    /** War news goes to the colony's friends who have the war-news modifier. */
    private static void warNews(ColonyState c, String key) {
        ServerLevel level = overworld();
        if (level == null || c == null || c.asleep) {
            return;
        }
        // Friends are picked from all online players, with no dimension or distance test.
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (Relations.isFriend(c, player) && PlayerProgress.modifier(player, Effect.WAR_NEWS) > 0f) {
                Network.toast(player, Network.TOAST_WARN, "elnofen.toast.war_news", key, c.displayName());
            }
        }
    }

    /** The nearest player within 48 blocks of a newly finished (not repaired) building witnesses it. */
    private static void onBuilt(ColonyEvents.BuildingFinished e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        // Repairs and events without a building are dropped before any witness search.
        if (level == null || c == null || e.repair() || e.building() == null || c.asleep) {
            return;
        }
        ServerPlayer near = ColonyManager.nearestPlayer(level, e.building().center(), 48.0);
        if (Observers.unseen(near)) {
            return;
        }
        // Pays 3 renown, credited against the building's colony.
        PlayerProgress.award(near, RenownSource.BUILT_WITNESS, 3, c);
    }

    /** Killing a raider during a feud raid pays the player who defends the raided colony. */
    private static void onMemberDied(ColonyEvents.MemberDied e) {
        ServerLevel level = overworld();
        // Only kills by a server player of a present villager count; the pattern binding supplies
        // the player for the rest of the method.
        if (level == null || !(e.killer() instanceof ServerPlayer player) || e.villager() == null) {
            return;
        }
        Feud.Raid raid = Feud.raidOf(e.villager());
        // A null raid ends the handler with no payment.
        if (raid == null) {
            return;
        }
        // No pay if the player is hostile to the defenders or loyal to the attackers' realm.
        ColonyState home = ColonyManager.colony(level, raid.defenderId);
        ColonyState raider = ColonyManager.colony(level, raid.attackerId);
        if (home == null || Relations.stage(home, player).atLeast(Relations.Stage.HOSTILE) || Realm.loyal(raider, player.getUUID())) {
            return;
        }
        // The award is credited against the defending colony, not the attacker's.
        PlayerProgress.award(player, RenownSource.FEUD_DEFENCE, 3, home);
    }

    /** Pays once per player for the castle pass. */
    public static void onCastlePass(ServerPlayer player, PlayerProgress progress) {
        // The castle_pass_renown stat is set before award, so any later call returns at once.
        if (progress.stat("castle_pass_renown") != 0) {
            return;
        }
        progress.setStat("castle_pass_renown", 1);
        PlayerProgress.award(player, RenownSource.CASTLE_PASS, 25, null);
    }

    /** Pays once per colony the first time the player's reputation with it reaches 40. */
    private static void onReputation(ColonyEvents.ReputationChanged e) {
        // Only an upward crossing of 40 counts: 35 to 42 pays, while 40 to 45 and 42 to 38 do not.
        if (e.oldValue() >= 40 || e.newValue() < 40) {
            return;
        }
        ServerLevel level = overworld();
        if (level == null || e.colony() == null) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(e.player());
        // getPlayer finds only online players, so a change for an offline player pays nothing.
        if (player == null) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // The key carries the colony id, so each colony pays once per player; colony 12 uses
        // friend:12.
        String key = "friend:" + e.colony().id;
        if (progress.stat(key) != 0) {
            return;
        }
        progress.setStat(key, 1);
        PlayerProgress.markDirty(level.getServer());
        PlayerProgress.award(player, RenownSource.FIRST_FRIEND, 40, e.colony());
    }

    /** Each epoch a colony reaches pays once to the nearest player who witnessed it. */
    private static void onEpoch(ColonyEvents.EpochReached e) {
        ServerLevel level = overworld();
        ColonyState c = e.colony();
        if (level == null || c == null || c.altarPos == null || c.asleep) {
            return;
        }
        // Only the single nearest player within 192 blocks is tried; if they fall outside hearing
        // range, nobody else is considered.
        ServerPlayer player = ColonyManager.nearestPlayer(level, c.altarPos, 192.0);
        if (Observers.unseen(player)) {
            return;
        }
        // Hearing is 96 blocks times the rumour-range modifier, so 1.5 gives 144 blocks; since the
        // search stops at 192, any factor above 2 changes nothing.
        double hearing = 96.0 * PlayerProgress.modifier(player, Effect.RUMOUR_RANGE);
        if (player.blockPosition().distSqr(c.altarPos) > hearing * hearing) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // Keyed by colony id and epoch ordinal, so each colony and epoch pays once per player.
        String key = "epoch_seen:" + c.id + ":" + e.epoch().ordinal();
        if (progress.stat(key) != 0) {
            return;
        }
        progress.setStat(key, 1);
        PlayerProgress.markDirty(level.getServer());
        // Base 15 scaled by the epoch-renown modifier and rounded, so a modifier of 1.2 pays 18.
        int pays = Math.round(15.0F * progress.modifier(Effect.EPOCH_RENOWN));
        PlayerProgress.award(player, RenownSource.EPOCH, pays, c);
    }

    /**
     * Pays non-hostile witnesses within 64 blocks of a ceremony; nothing is paid while the colony is at war.
     */
    public static void onCeremony(ServerLevel level, ColonyState c, BlockPos egg) {
        if (level == null || c == null || egg == null || c.warActive()) {
            return;
        }
        for (ServerPlayer player : level.getServer().getPlayerList().getPlayers()) {
            if (player.level() != level || Observers.unseen(player)) {
                continue;
            }
            // 64 blocks squared is 4096, measured from the egg position.
            if (player.blockPosition().distSqr(egg) > 64.0 * 64.0) {
                continue;
            }
            // Players at the HOSTILE stage or beyond are skipped; every other witness earns 8.
            if (Relations.stage(c, player).atLeast(Relations.Stage.HOSTILE)) {
                continue;
            }
            PlayerProgress.award(player, RenownSource.CEREMONY, 8, c);
        }
    }

    /** Pays once per pair of colonies the player reconciles. */
    public static void onReconciled(ServerLevel level, ServerPlayer player, ColonyState mending, ColonyState other) {
        if (level == null || player == null || mending == null || other == null) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // Ordering the two ids makes the key the same whichever colony is mending: ids 7 and 3
        // both give peace:3:7.
        String key = "peace:" + Math.min(mending.id, other.id) + ":" + Math.max(mending.id, other.id);
        if (progress.stat(key) != 0) {
            return;
        }
        progress.setStat(key, 1);
        PlayerProgress.markDirty(level.getServer());
        // Credited against the mending colony.
        PlayerProgress.award(player, RenownSource.RECONCILED, 20, mending);
    }

    /** Pays once per player for the first escort hired. */
    public static void onEscortHired(ServerLevel level, ServerPlayer player) {
        if (level == null || player == null) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // The escort_hired stat limits this to one payment of 10 per player.
        if (progress.stat("escort_hired") != 0) {
            return;
        }
        progress.setStat("escort_hired", 1);
        PlayerProgress.markDirty(level.getServer());
        PlayerProgress.award(player, RenownSource.ESCORT, 10, null);
    }
}
