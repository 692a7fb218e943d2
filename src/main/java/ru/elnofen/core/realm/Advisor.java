/*
 * Keeps a process-wide table of open questions put to a realm's ruler, with ids in insertion
 * order. Each question is resolved at most once, through close(), which removes it, tells the
 * online ruler's client it is closed and runs its Decision. ask() either has the advisor decide at
 * once (ruler offline or topic delegated) or opens or reuses a question and delivers it as a
 * packet and clickable chat. answer(), tick() and tickPlayer() close questions by the player's
 * choice or by timeout, where timeout uses the fallback option; dropColony discards them without
 * deciding. tick() also appoints a new advisor once the current one is gone.
 */
package ru.elnofen.core.realm;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Overseer;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

public final class Advisor {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * In game ticks; 2400 ticks is two minutes at the standard 20 ticks per second.
     */
    public static final int DEFAULT_TIMEOUT = 2400;
    /**
     * Once this many questions are open, ask() closes the oldest with its fallback before adding a
     * new one.
     */
    private static final int MAX_OPEN = 32;
    /**
     * Insertion order makes the first value the oldest question, which is the one ask() evicts
     * first.
     */
    private static final Map<Integer, Question> OPEN = new LinkedHashMap<>();
    /**
     * ask() returns -1 when it opens nothing, so ids start at 1; resetStatics restarts the count.
     */
    private static int nextId = 1;

    private Advisor() {
    }

    /**
     * Open questions are dropped here without running their decisions or notifying any client.
     */
    public static void resetStatics() {
        Call.resetStatics();
        Possession.resetStatics();
        CommandMode.resetStatics();
        OPEN.clear();
        nextId = 1;
        RealmBuffs.resetStatics();
        Throne.resetStatics();
        Petitions.resetStatics();
        Vault.resetStatics();
    }

    public static boolean isOpen(int id) {
        return OPEN.containsKey(id);
    }

    /**
     * Linear scan over all open questions; the same colony-and-topic match is what ask() uses to
     * reuse a question.
     */
    public static boolean hasOpen(int colonyId, Realm.Topic topic) {
        for (Question q : OPEN.values()) {
            if (q.colonyId == colonyId && q.topic == topic) return true;
        }
        return false;
    }

    /**
     * The old advisor is forgotten by Overseer only when it is a different villager, so
     * re-appointing the same one keeps its state. The ruler gets a toast only if online, and the
     * colony data is marked dirty afterwards.
     */
    public static void appoint(ServerLevel level, ColonyState colony, WarVillager villager) {
        UUID old = colony.advisor;
        if (old != null && !old.equals(villager.getUUID())) {
            Overseer.forget(colony, old);
        }
        colony.advisor = villager.getUUID();
        Realm.pinJob(level, colony, villager, Job.ADVISOR);
        villager.setMood(Mood.STAR, 60);
        villager.setPhrase("elnofen.realm.phrase.advisor_appointed", 100);
        ServerPlayer ruler = Realm.rulerPlayer(level, colony);
        if (ruler != null) {
            Network.toast(ruler, Network.TOAST_FRIEND, Component.translatable("elnofen.realm.toast.advisor"),
                    Component.translatable("elnofen.realm.toast.advisor.text", villager.getVillagerName()));
        }
        ColonyManager.markDirty(level);
    }

    /**
     * Returns the id of a new or reused question, or -1 when none is open. Empty options do
     * nothing at all. A question with no colony gets colonyId 0 and is never decided by the
     * advisor, even when the ruler is offline; it waits for tickPlayer to deliver or expire it.
     */
    public static int ask(ServerLevel level, @Nullable ColonyState colony, UUID ruler,
                          Realm.@Nullable Topic topic, Component title, Component text,
                          List<Component> options, int fallback, int timeoutTicks, Decision decision) {
        if (options.isEmpty()) return -1;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ruler);
        int colonyId = colony == null ? 0 : colony.id;
        // With a colony, an offline ruler or a delegated topic means the decision runs immediately
        // with the clamped fallback, and -1 is returned.
        if (colony != null && (player == null || (topic != null && Realm.delegated(colony, topic)))) {
            decideByAdvisor(level, colony, player, title, options, fallback, decision);
            return -1;
        }
        // Only one question per colony and topic: a repeat ask returns the existing id, and the
        // new decision is discarded.
        if (topic != null) {
            for (Question q : OPEN.values()) {
                if (q.colonyId == colonyId && q.topic == topic) return q.id;
            }
        }
        // For example, with 32 open, the oldest is closed with its fallback as if the advisor
        // chose, and then the 33rd is added.
        while (OPEN.size() >= MAX_OPEN) {
            Question oldest = OPEN.values().iterator().next();
            close(level, oldest, oldest.fallback, true);
        }
        long now = level.getGameTime();
        int id = nextId++;
        Question question = new Question(id, colonyId, ruler, topic, title, text, options, fallback,
                timeoutTicks > 0 ? now + timeoutTicks : 0, decision);
        OPEN.put(id, question);
        // An offline ruler leaves delivered false, so tickPlayer shows the question once they are
        // back.
        if (player != null) deliver(player, question, now);
        return id;
    }

    /**
     * Choice -1 hands the question to the advisor: it closes with the fallback and byAdvisor true.
     * Decisions always run against the overworld level, whatever dimension the player is in.
     */
    public static void answer(ServerPlayer player, int id, int choice) {
        Question question = OPEN.get(id);
        if (question == null) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.question.closed"), true);
            return;
        }
        if (!question.ruler.equals(player.getUUID())) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.question.not_yours"), true);
            return;
        }
        if (choice == -1) {
            close(player.level().getServer().overworld(), question, question.fallback, true);
            return;
        }
        if (choice < 0 || choice >= question.options.size()) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.question.bad_choice"), true);
            return;
        }
        ServerLevel level = player.level().getServer().overworld();
        close(level, question, choice, false);
        // Sent after close(), so the decision has already run by the time the player sees the
        // confirmation.
        player.sendSystemMessage(Component.translatable("elnofen.realm.question.decided",
                question.options.get(choice)).withStyle(ChatFormatting.GRAY));
    }

    public static List<Question> questionsOf(UUID ruler) {
        List<Question> list = new ArrayList<>();
        for (Question q : OPEN.values()) {
            if (q.ruler.equals(ruler)) list.add(q);
        }
        return list;
    }

    /**
     * Resends every open question for this ruler, including ones already delivered, and returns
     * how many.
     */
    public static int resend(ServerPlayer player) {
        long now = player.level().getGameTime();
        int n = 0;
        for (Question q : questionsOf(player.getUUID())) {
            deliver(player, q, now);
            n++;
        }
        return n;
    }

    /**
     * Iterates a copy because close() removes entries from OPEN. A question with expires 0 is
     * never closed by this timeout.
     */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        if (!OPEN.isEmpty()) {
            for (Question q : new ArrayList<>(OPEN.values())) {
                if (q.colonyId == colony.id && q.expires > 0 && now >= q.expires) {
                    close(level, q, q.fallback, true);
                }
            }
        }
        // The current advisor stays while it is still a member or kept as a dormant snapshot.
        if (colony.advisor != null
                && (colony.members.contains(colony.advisor)
                || colony.dormantSnapshot(colony.advisor) != null)) {
            return;
        }
        // Picks the highest-level villager that is not a leader; strict > keeps the earlier one on
        // ties, so levels 3, 5, 5 pick the first 5. If every villager is a leader, the first alive
        // one is used. If none are alive, nobody is appointed.
        WarVillager best = null;
        for (WarVillager v : alive) {
            if (v.isLeader()) continue;
            if (best == null || v.getLevel() > best.getLevel()) best = v;
        }
        if (best == null && !alive.isEmpty()) best = alive.get(0);
        if (best != null) {
            UUID old = colony.advisor;
            appoint(level, colony, best);
            LOGGER.info("elnofen: королевство #{}: новый советник {} (прежний {})",
                    colony.id, best.getVillagerName(), old);
        }
    }

    /**
     * Expired questions are collected first and closed after the loop, because close() removes
     * from OPEN and doing that during the iteration would throw ConcurrentModificationException.
     */
    public static void tickPlayer(ServerPlayer player) {
        if (OPEN.isEmpty()) return;
        long now = player.level().getGameTime();
        List<Question> expired = null;
        for (Question q : OPEN.values()) {
            if (!q.ruler.equals(player.getUUID())) continue;
            if (q.expires > 0 && now >= q.expires) {
                if (expired == null) expired = new ArrayList<>();
                expired.add(q);
            } else if (!q.delivered) {
                deliver(player, q, now);
            }
        }
        if (expired != null) {
            ServerLevel overworld = player.level().getServer().overworld();
            for (Question q : expired) close(overworld, q, q.fallback, true);
        }
    }

    /**
     * Removes through the iterator and runs no decisions; an online ruler is only told the
     * question closed.
     */
    public static void dropColony(ServerLevel level, int colonyId) {
        if (OPEN.isEmpty()) return;
        Iterator<Question> it = OPEN.values().iterator();
        while (it.hasNext()) {
            Question q = it.next();
            if (q.colonyId != colonyId) continue;
            it.remove();
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(q.ruler);
            if (player != null) RealmNet.send(player, RealmNet.S2CQuestion.closed(q.id));
        }
    }

    private static void decideByAdvisor(ServerLevel level, ColonyState colony,
                                        @Nullable ServerPlayer player, Component title, List<Component> options,
                                        int fallback, Decision decision) {
        // Clamps the fallback to a valid index. With 3 options, a fallback of 5 becomes 2 and -1
        // becomes 0.
        int choice = Math.max(0, Math.min(fallback, options.size() - 1));
        WarVillager advisor = Realm.advisor(level, colony);
        if (advisor != null) advisor.setMood(Mood.THINK, 40);
        if (player != null) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.question.by_advisor",
                    advisorName(level, colony), title, options.get(choice)).withStyle(ChatFormatting.GRAY));
        }
        // A failing decision is logged rather than thrown, so the caller of ask() goes on.
        try {
            decision.apply(level, colony, choice, true);
        } catch (RuntimeException e) {
            LOGGER.warn("elnofen: решение советника королевства #{} упало: {}", colony.id, e.toString());
        }
    }

    private static void close(ServerLevel level, Question question, int choice, boolean byAdvisor) {
        // Removed before the decision runs, so a decision that calls ask() again on the same topic
        // opens a fresh question instead of getting this one back.
        OPEN.remove(question.id);
        ColonyState colony = question.colonyId > 0
                ? ColonyManager.data(level.getServer()).byId(question.colonyId) : null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(question.ruler);
        if (player != null) {
            RealmNet.send(player, RealmNet.S2CQuestion.closed(question.id));
            if (byAdvisor) {
                player.sendSystemMessage(Component.translatable("elnofen.realm.question.by_advisor",
                        advisorName(level, colony), question.title, question.options.get(choice))
                        .withStyle(ChatFormatting.GRAY));
            }
        }
        // If the question had a colony id that no longer resolves, the decision is skipped.
        // Questions with no colony still run with colony null.
        if (colony != null || question.colonyId <= 0) {
            try {
                question.decision.apply(level, colony, choice, byAdvisor);
            } catch (RuntimeException e) {
                LOGGER.warn("elnofen: решение по вопросу #{} упало: {}", question.id, e.toString());
            }
        }
    }

    /**
     * Falls back to the generic translated advisor label when there is no colony or no advisor
     * villager.
     */
    private static Component advisorName(ServerLevel level, @Nullable ColonyState colony) {
        WarVillager advisor = colony == null ? null : Realm.advisor(level, colony);
        return advisor == null
                ? Component.translatable("elnofen.realm.advisor")
                : Component.literal(advisor.getVillagerName());
    }

    private static void deliver(ServerPlayer player, Question question, long now) {
        question.delivered = true;
        RealmNet.send(player, new RealmNet.S2CQuestion(question.id, question.title, question.text,
                question.options, question.timeoutTicks(now), true));
        MutableComponent head = Component.literal("[").append(Component.translatable("elnofen.realm.advisor"))
                .append("] ").withStyle(ChatFormatting.GOLD)
                .append(question.title.copy().withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(head);
        player.sendSystemMessage(question.text.copy().withStyle(ChatFormatting.WHITE));
        MutableComponent row = Component.literal("   ");
        for (int i = 0; i < question.options.size(); i++) {
            // The command carries the 0-based index, while the label shows it 1-based: option
            // "[1]" sends choice 0.
            String command = "/vw answer " + question.id + " " + i;
            row.append(Component.literal("[" + (i + 1) + "] ").append(question.options.get(i))
                    .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                            .withClickEvent(new ClickEvent.RunCommand(command))));
            row.append("  ");
        }
        player.sendSystemMessage(row);
        player.level().playSound(null, player.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                SoundSource.PLAYERS, 0.6f, 1.2f);
    }

    @FunctionalInterface
    public interface Decision {
        /**
         * colony is null only for questions opened without a colony. byAdvisor is true for a
         * fallback from delegation, timeout, eviction or choice -1.
         */
        void apply(ServerLevel level, @Nullable ColonyState colony, int choice, boolean byAdvisor);
    }

    public static final class Question {
        public final int id;
        public final int colonyId;
        public final UUID ruler;
        public final Realm.@Nullable Topic topic;
        public final Component title;
        public final Component text;
        public final List<Component> options;
        public final int fallback;
        public final long expires;
        private final Decision decision;
        /**
         * Set by deliver() and read by tickPlayer to find questions queued while the ruler was
         * offline.
         */
        private boolean delivered;

        Question(int id, int colonyId, UUID ruler, Realm.@Nullable Topic topic,
                 Component title, Component text, List<Component> options,
                 int fallback, long expires, Decision decision) {
            this.id = id;
            this.colonyId = colonyId;
            this.ruler = ruler;
            this.topic = topic;
            this.title = title;
            this.text = text;
            // Stored through List.copyOf, an unmodifiable copy that rejects null elements.
            this.options = List.copyOf(options);
            // Same clamp as decideByAdvisor; ask() rejects empty options before reaching here.
            this.fallback = Math.max(0, Math.min(fallback, options.size() - 1));
            this.expires = expires;
            this.decision = decision;
        }

        public int timeoutTicks(long now) {
            // 0 means no timeout. An overdue but still open question reports 1, for example
            // expires 1000 at now 1200.
            return expires <= 0 ? 0 : (int) Math.max(1, expires - now);
        }
    }
}
