/*
 * Builds and sends framed chat letters from colonies to players: assault invitations, war
 * warnings, relief notices and feud calls. Each public method filters or targets players, sends a
 * header, styled body lines and a footer as separate system messages in that order, then a network
 * toast and a sound. Invitations and war warnings also hand a quest to Quests.offerLetter and add
 * accept and decline buttons. waitTicks sets both the quest deadline and the minutes shown in an
 * invitation, and invite returns the longest wait so the caller can schedule the assault after
 * every invited player.
 */
package ru.elnofen.core.player;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.forge.Network;

public final class Letters {

    private static final String LINE = "\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550";
    /**
     * Floor for the kill count in a war warning's repel quest, so a small wave still asks for at
     * least three kills.
     */
    private static final int WAR_KILLS_MIN = 3;

    private Letters() {}

    /**
     * Returns ticks a player gets before an assault starts: a base chosen by the player's relation
     * stage plus travel time to the dungeon entrance. FRIEND gets the most time and any stage
     * other than FRIEND or NEUTRAL gets the least. Example: a NEUTRAL player 100 blocks from the
     * entrance gets 7200 + (100 / 4) * 20 = 7700 ticks.
     */
    public static long waitTicks(ColonyState colony, ServerPlayer player, DungeonState st) {
        long base = switch (Relations.stage(colony, player)) {
            case FRIEND -> 12_000L;
            case NEUTRAL -> 7_200L;
            default -> 3_600L;
        };
        // Straight-line distance from the player, not from the colony altar, so players farther
        // from the entrance get longer deadlines.
        double steps = Math.sqrt(player.blockPosition().distSqr(st.entrance));
        // travel allowance: 4 blocks per second, converted to ticks
        return base + (long) ((steps / 4.0) * 20.0);
    }

    /**
     * Sends an assault invitation to each eligible player and returns the longest wait among them,
     * or 0 when nobody qualified. Each player gets an individual deadline of now plus that
     * player's own wait.
     */
    public static long invite(ServerLevel level, ColonyState colony, DungeonState st,
                              Guild.Expedition expedition, long now) {
        long longest = 0L;
        for (ServerPlayer player : level.players()) {
            // Spectators and players whose relation stage counts as at least HOSTILE receive
            // nothing.
            if (player.isSpectator() || Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)) continue;
            // A player already holding a quest is skipped entirely, so no letter, toast or sound
            // is sent to them either.
            if (PlayerProgress.get(player).quest != null) continue;
            long wait = waitTicks(colony, player, st);
            longest = Math.max(longest, wait);
            // The quest targets one completion, stores the dungeon id and tier joined by "|" as
            // its key, and points at the dungeon entrance.
            QuestState quest = new QuestState(QuestState.Type.JOIN_ASSAULT, colony.id, 1, 0, now + wait,
                    st.id + "|" + st.tier, Optional.of(st.entrance), Optional.empty());
            Quests.offerLetter(player, colony, quest, now + wait);
            sendAssault(level, colony, player, st, wait);
            // Recorded only after the letter is sent, so the expedition's invited set holds
            // exactly the players who were offered the quest.
            expedition.invited.add(player.getUUID());
        }
        return longest;
    }

    /**
     * Warns every eligible player of an incoming war and offers a repel quest to those without
     * one. The dungeons list must hold at least one entry, since get(0) throws on an empty list.
     */
    public static void warWarning(ServerLevel level, ColonyState colony, List<DungeonState> dungeons,
                                  long arriveTick, long deadline, int waves, int waveSize, int totalForce, long now) {
        // The multi-dungeon layout needs both two or more dungeons and a positive total force;
        // otherwise the single-dungeon texts are used even for several dungeons.
        boolean many = totalForce > 0 && dungeons.size() >= 2;
        DungeonState nearest = dungeons.get(0);
        for (DungeonState st : dungeons) {
            // Strict comparison keeps the earlier dungeon on a distance tie.
            if (st.origin.distSqr(colony.altarPos) < nearest.origin.distSqr(colony.altarPos)) {
                nearest = st;
            }
        }
        // Converts remaining ticks to whole minutes at 1200 ticks per minute, rounding down but
        // never below 1, so a past or imminent arrival still reads as one minute.
        int minutes = (int) Math.max(1, (arriveTick - now) / 1200L);
        int dist = (int) Math.sqrt(colony.altarPos.distSqr(nearest.origin));
        Component dir = ColonyManager.directionName(colony.altarPos, nearest.origin);
        // Example: many with totalForce 20 asks for 5 kills; a single wave of size 4 gives 2,
        // which is raised to 3.
        int kills = Math.max(WAR_KILLS_MIN, many ? totalForce / 4 : waveSize / 2);
        // Built once outside the player loop and shared by every letter.
        Component list = many ? dungeonList(dungeons) : Component.empty();
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)) continue;
            // Read before any letter is sent, so it reflects whether the player held a quest when
            // the warning began.
            boolean free = PlayerProgress.get(player).quest == null;
            header(player, colony);
            Component text = many
                    ? Component.translatable("elnofen.letter.war.text.many", player.getName(), dungeons.size())
                    : Component.translatable("elnofen.letter.war.text",
                            player.getName(), nearest.displayName(), nearest.tier);
            line(player, text.copy().withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            if (many) {
                line(player, Component.translatable("elnofen.letter.war.list", list)
                        .withStyle(ChatFormatting.GRAY));
                line(player, Component.translatable("elnofen.letter.war.where.many", dist, dir)
                        .withStyle(ChatFormatting.GRAY));
                line(player, Component.translatable("elnofen.letter.war.when", minutes)
                        .withStyle(ChatFormatting.AQUA));
                line(player, Component.translatable("elnofen.letter.war.force.many", totalForce, waves)
                        .withStyle(ChatFormatting.RED));
            } else {
                line(player, Component.translatable("elnofen.letter.war.where", dist, dir)
                        .withStyle(ChatFormatting.GRAY));
                line(player, Component.translatable("elnofen.letter.war.when", minutes)
                        .withStyle(ChatFormatting.AQUA));
                line(player, Component.translatable("elnofen.letter.war.force", waves, waveSize)
                        .withStyle(ChatFormatting.RED));
            }
            if (free) {
                QuestState quest = new QuestState(QuestState.Type.REPEL_RAID, colony.id, kills, 0, deadline,
                        "", Optional.of(colony.altarPos), Optional.empty());
                // The quest deadline is the war deadline, not the arrival tick.
                Quests.offerLetter(player, colony, quest, deadline);
                // The reward line and the buttons appear only for free players; busy players see a
                // short notice instead.
                line(player, Component.translatable(quest.descKey(), kills).withStyle(ChatFormatting.GREEN));
                Quests.Reward reward = Quests.reward(quest, colony);
                line(player, Component.translatable("elnofen.letter.reward",
                        reward.renown(), reward.reputation(), reward.emeralds()).withStyle(ChatFormatting.GREEN));
                buttons(player);
            } else {
                line(player, Component.translatable("elnofen.letter.war.busy").withStyle(ChatFormatting.GRAY));
            }
            footer(player);
            Component toastText = many
                    ? Component.translatable("elnofen.letter.war.toast.text.many",
                            dungeons.size(), totalForce, minutes)
                    : Component.translatable("elnofen.letter.war.toast.text", minutes);
            Network.toast(player, Network.TOAST_DANGER,
                    Component.translatable("elnofen.letter.war.toast", colony.displayName()),
                    toastText);
            // The null player argument excludes nobody, so players near the recipient also hear
            // the horn.
            level.playSound(null, player.blockPosition(), SoundEvents.RAID_HORN.value(),
                    SoundSource.PLAYERS, 0.6F, 1.1F);
        }
    }

    /**
     * Joins translated name and tier entries with a comma and space, placing no separator before
     * the first entry.
     */
    private static Component dungeonList(List<DungeonState> dungeons) {
        MutableComponent out = Component.empty();
        for (int i = 0; i < dungeons.size(); i++) {
            DungeonState st = dungeons.get(i);
            if (i > 0) out.append(Component.literal(", "));
            out.append(Component.translatable("elnofen.letter.war.list.item", st.displayName(), st.tier));
        }
        return out;
    }

    /**
     * Tells players that an allied colony is sending count helpers to the defender. Eligibility is
     * judged by relation with the defender, while the letter is signed by the ally.
     */
    public static void reliefNotice(ServerLevel level, ColonyState defender, ColonyState ally,
                                    int count, long arriveTick, long now) {
        // Same minute conversion as in warWarning: floored, with a minimum of 1.
        int minutes = (int) Math.max(1, (arriveTick - now) / 1200L);
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || Relations.stage(defender, player).atLeast(Relations.Stage.HOSTILE)) continue;
            header(player, ally);
            line(player, Component.translatable("elnofen.letter.relief.text",
                    player.getName(), defender.displayName(), count)
                    .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
            line(player, Component.translatable("elnofen.letter.relief.when", minutes)
                    .withStyle(ChatFormatting.AQUA));
            footer(player);
            Network.toast(player, Network.TOAST_FRIEND,
                    Component.translatable("elnofen.letter.relief.toast", ally.displayName()),
                    Component.translatable("elnofen.letter.relief.toast.text",
                            count, defender.displayName(), minutes));
            level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                    SoundSource.PLAYERS, 0.8F, 1.2F);
        }
    }

    /**
     * Sends one player a call to join colony against enemy, quoting the reason Relations records
     * between the two, with a single button to take colony's side.
     */
    public static void feudCall(ServerLevel level, ColonyState colony, ColonyState enemy, ServerPlayer player) {
        header(player, colony);
        line(player, Component.translatable("elnofen.letter.feud.text", player.getName(),
                colony.displayName(), enemy.displayName(),
                Relations.reasonText(Relations.reasonOf(colony, enemy)))
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        line(player, Component.translatable("elnofen.letter.feud.hint")
                .withStyle(ChatFormatting.GRAY));
        line(player, sideButton(colony));
        footer(player);
        Network.toast(player, Network.TOAST_WARN,
                Component.translatable("elnofen.letter.feud.toast", colony.displayName()),
                Component.translatable("elnofen.letter.feud.toast.text", enemy.displayName()));
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Sends one player a letter for being torn between two colonies, with side buttons for both
     * placed on one line. The header and toast name the first colony as sender.
     */
    public static void feudTorn(ServerLevel level, ColonyState first, ColonyState second, ServerPlayer player) {
        header(player, first);
        line(player, Component.translatable("elnofen.letter.feud.torn", player.getName(),
                first.displayName(), second.displayName())
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        line(player, Component.translatable("elnofen.letter.feud.torn.hint")
                .withStyle(ChatFormatting.GRAY));
        line(player, sideButton(first)
                .append(Component.literal("   "))
                .append(sideButton(second)));
        footer(player);
        Network.toast(player, Network.TOAST_WARN,
                Component.translatable("elnofen.letter.feud.toast", first.displayName()),
                Component.translatable("elnofen.letter.feud.toast.torn",
                        first.displayName(), second.displayName()));
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                SoundSource.PLAYERS, 0.8F, 1.0F);
    }

    /**
     * Builds a bold green clickable label that runs the side command for this colony's id;
     * hovering shows the exact command text.
     */
    private static MutableComponent sideButton(ColonyState colony) {
        String command = "/vw side " + colony.id;
        return Component.translatable("elnofen.letter.feud.side", colony.displayName())
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand(command))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(command))));
    }

    /**
     * Sends the invitation body for one dungeon. Minutes come from the player's wait, while the
     * distance and direction shown run from the colony altar to the entrance, not from the player.
     */
    private static void sendAssault(ServerLevel level, ColonyState colony, ServerPlayer player,
                                    DungeonState st, long wait) {
        // Example: a wait of 7700 ticks shows 6 minutes.
        int minutes = (int) Math.max(1, wait / 1200L);
        int dist = (int) Math.sqrt(colony.altarPos.distSqr(st.entrance));
        Component dir = ColonyManager.directionName(colony.altarPos, st.entrance);
        header(player, colony);
        line(player, Component.translatable("elnofen.letter.assault.text",
                player.getName(), st.displayName(), st.tier)
                .withStyle(ChatFormatting.WHITE, ChatFormatting.ITALIC));
        line(player, Component.translatable("elnofen.letter.assault.where", dist, dir)
                .withStyle(ChatFormatting.GRAY));
        line(player, Component.translatable("elnofen.letter.assault.when", minutes)
                .withStyle(ChatFormatting.AQUA));
        // The reward depends only on dungeon tier and colony, so every invited player sees the
        // same figures.
        Quests.Reward reward = Quests.assaultReward(st.tier, colony);
        line(player, Component.translatable("elnofen.letter.reward",
                reward.renown(), reward.reputation(), reward.emeralds())
                .withStyle(ChatFormatting.GREEN));
        buttons(player);
        footer(player);
        Network.toast(player, Network.TOAST_FRIEND,
                Component.translatable("elnofen.letter.toast", colony.displayName()),
                Component.translatable("elnofen.letter.toast.text", st.displayName(), minutes));
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_WORK_CARTOGRAPHER,
                SoundSource.PLAYERS, 0.8F, 1.2F);
    }

    /**
     * Opens a letter with the colony name in bold gold inside a translated "from" text, set
     * between two dark gray runs of glyphs.
     */
    private static void header(ServerPlayer player, ColonyState colony) {
        Component name = Component.literal(colony.displayName())
                .withStyle(ChatFormatting.GOLD, ChatFormatting.BOLD);
        MutableComponent head = Component.literal("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                .withStyle(ChatFormatting.DARK_GRAY)
                .append(Component.literal(" \u2709 ").withStyle(ChatFormatting.YELLOW))
                .append(Component.translatable("elnofen.letter.from", name).withStyle(ChatFormatting.GOLD))
                .append(Component.literal(" ")
                        .append(Component.literal("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                                .withStyle(ChatFormatting.DARK_GRAY)));
        // Each header, line and footer is a separate chat message, so the call order in the public
        // methods decides the letter's layout.
        player.sendSystemMessage(head);
    }

    /**
     * Prefixes every body line with a dark gray marker so the body lines up inside the frame.
     */
    private static void line(ServerPlayer player, Component text) {
        player.sendSystemMessage(Component.literal("\u2551 ").withStyle(ChatFormatting.DARK_GRAY).append(text));
    }

    /**
     * Adds accept and decline buttons for the quest just offered. Accept always runs the command
     * with index 1, whichever letter it appears in, and decline runs quest abandon.
     */
    private static void buttons(ServerPlayer player) {
        MutableComponent accept = Component.translatable("elnofen.letter.accept")
                .withStyle(s -> s.withColor(ChatFormatting.GREEN).withBold(true)
                        .withClickEvent(new ClickEvent.RunCommand("/elnofen quest accept 1"))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("elnofen.letter.accept.hover"))));
        MutableComponent decline = Component.translatable("elnofen.letter.decline")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand("/elnofen quest abandon"))
                        .withHoverEvent(new HoverEvent.ShowText(
                                Component.translatable("elnofen.letter.decline.hover"))));
        // Both buttons share one line, separated by three spaces.
        line(player, accept.append(Component.literal("   ")).append(decline));
    }

    /**
     * Closes the frame opened by header; every public letter method calls it after its last body
     * line.
     */
    private static void footer(ServerPlayer player) {
        player.sendSystemMessage(Component.literal("\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550")
                .withStyle(ChatFormatting.DARK_GRAY));
    }
}
