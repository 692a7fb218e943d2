/*
 * Runs colony quests for players: a questmaster, or a leader where the colony lacks both guild
 * buildings, offers a short list that is cached per player for 1200 ticks, and the player accepts
 * one by its number. Progress then comes from night mob kills, item hand-ins, letter delivery,
 * finding a villager spawned at accept time, or joining a dungeon assault. The single active quest
 * lives in PlayerProgress.quest, and changes to it are followed by save, which marks player
 * progress dirty. complete and fail are the two exits: complete pays renown, reputation and
 * emeralds scaled by guild rank and sets the quest_next cooldown, while fail clears the quest,
 * sets a shorter cooldown and removes letters or the spawned villager. tick must run for each
 * player so stale offers are pruned and deadlines and vanished colonies end quests.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.level.Level;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.Signage;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Задания колоний: у квестмейстера берём контракт, получаем репутацию, славу
 * и повышение в ранге гильдии.
 */
public final class Quests {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Эти предложения ждут выбора: игрок -> варианты. */
    private static final Map<UUID, Offers> OFFERS = new HashMap<>();
    /** Тик последней записи доски заданий по колонии. */
    private static final Map<Integer, Long> BOARD_TICK = new HashMap<>();

    /** Пороги выполненных заданий для рангов 0..5. */
    public static final int[] RANK_QUESTS = {0, 1, 3, 7, 15, 30};

    private Quests() {}

    /**
     * Two listeners: a finished quest makes the colony taunt and lets a few villagers near the
     * player celebrate, and a server stop empties both in-memory maps so no offers or board
     * timestamps survive into the next server session.
     */
    public static void register() {
        ColonyEvents.subscribe(ColonyEvents.QuestCompleted.class, event -> {
            if (!(event.player().level() instanceof ServerLevel level) || event.colony() == null) return;
            ColonyManager.get().taunt(level, event.colony(), "quest_done", null, 200);
            int byes = 0;
            for (WarVillager v : ColonyManager.get().aliveMembers(level, event.colony())) {
                // Distance is tested first, so byes only grows for villagers within 32 blocks; the
                // post-increment lets the counts 0, 1 and 2 through, so at most three nearby
                // villagers get the PARTY mood.
                if (v.distanceToSqr(event.player()) > 32 * 32 || byes++ >= 3) continue;
                v.setMood(Mood.PARTY, 80);
            }
        });
        // Offers and board ticks are never written to disk, so clearing them here is all the
        // cleanup they need.
        ColonyEvents.subscribe(ColonyEvents.ServerStopped.class, event -> { OFFERS.clear(); BOARD_TICK.clear(); });
    }

    /** Активное задание игрока. */
    public static QuestState active(ServerPlayer player) {
        return PlayerProgress.get(player).quest;
    }

    /** Текущий ранг гильдии игрока. */
    public static int rank(PlayerProgress pp) {
        // The base rank is the highest index whose threshold in RANK_QUESTS is reached; for
        // example 5 completed quests pass 0, 1 and 3 but not 7, giving rank 2, and a null progress
        // gives rank 0.
        int done = pp == null ? 0 : pp.stat("quests_done");
        int rank = 0;
        for (int i = 0; i < RANK_QUESTS.length; i++) if (done >= RANK_QUESTS[i]) rank = i;
        // The GUILD_RANK modifier is truncated to an int and added on top, and the sum is capped
        // at the last index, 5.
        return pp == null ? rank : Math.min(RANK_QUESTS.length - 1, rank + (int) pp.modifier(Effect.GUILD_RANK));
    }

    private static void save(ServerPlayer player) {
        // Only marks the shared progress store dirty; the caller must already have changed pp
        // before calling this.
        PlayerProgress.markDirty(player.level().getServer());
    }

    private static ColonyState colonyOf(ServerLevel level, int id) {
        ColonyState colony = ColonyManager.colony(level, id);
        // A destroyed colony is treated exactly like a missing one, so every caller that gets null
        // here gives up or fails the quest.
        return colony != null && !colony.destroyed ? colony : null;
    }

    /**
     * Взаимодействие игрока с жителем по активному заданию.
     * <p>Отдельные ветки вынесены в методы {@link #deliverLetter} и
     * {@link #deliverBring} — здесь только маршрутизация.</p>
     */
    public static InteractionResult interact(ServerLevel level, ColonyState colony, WarVillager villager,
                                             ServerPlayer player, ItemStack stack) {
        // Letter and lost-villager checks come before the questmaster check, so they work on any
        // villager of the colony; only BRING needs the questmaster or the elder giver.
        PlayerProgress pp = PlayerProgress.get(player);
        QuestState quest = pp.quest;
        // Письмо для этой колонии: отдаём его лично.
        if (quest != null && quest.type() == QuestState.Type.DELIVER_LETTER && isLetter(stack)
                && colony != null && colony.id == letterColony(quest) && letterTarget(stack) == colony.id)
            return deliverLetter(level, colony, player, pp, quest, stack);

        // Нашли потерявшегося жителя.
        if (quest != null && quest.type() == QuestState.Type.FIND_LOST
                && quest.subject().isPresent() && quest.subject().get().equals(villager.getUUID())) {
            // The subject UUID is set by spawnLost when the quest is accepted, so only that exact
            // villager ends the quest, whatever its job.
            villager.setMood(Mood.HAPPY, 100);
            villager.getLookControl().setLookAt(player, 30f, 30f);
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1f, 1.1f);
            player.sendSystemMessage(Component.translatable("elnofen.quest.lost_found"));
            // Setting count to target makes the quest complete, so complete pays the reward
            // straight away.
            complete(level, player, pp, quest.withCount(quest.target()));
            return InteractionResult.SUCCESS_SERVER;
        }

        // From here on only a questmaster or an elder giver of a known colony can handle the
        // interaction.
        if ((villager.getJob() != Job.QUESTMASTER && !elderGiver(colony, villager)) || colony == null) return null;
        if (player.isCrouching() && Relations.giftValue(stack) > 0) return null; // крадучись — дарим, не берём квест
        // Сдаём предмет для задания BRING.
        if (quest != null && quest.type() == QuestState.Type.BRING && matchesBring(quest, stack))
            return deliverBring(level, colony, player, pp, quest, stack);
        // A null result leaves the interaction unclaimed by quest logic, so the caller can go on
        // with its own handling.
        return null;
    }

    /** Причина отказа в задании ({@code null} — доступно). */
    public static String refusal(ServerLevel level, ColonyState colony, ServerPlayer player, long now) {
        // Checks run in order: hostility first, then an already active quest, then the cooldown,
        // so a hostile player always gets the hostile key.
        if (Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE))
            return "elnofen.quest.hostile";
        PlayerProgress pp = PlayerProgress.get(player);
        if (pp.quest != null) return "elnofen.quest.busy";
        // quest_next holds the game tick from which a new quest may be taken; complete and fail
        // write it.
        return pp.stat("quest_next") > now ? "elnofen.quest.cooldown" : null;
    }

    /** Вождь выдаёт задания старейшины, если в колонии нет гильдии приключенцев и гильдейского зала. */
    public static boolean elderGiver(ColonyState colony, WarVillager villager) {
        // A leader that is also a questmaster is excluded, so it keeps giving the normal list; the
        // elder path is used only when neither guild building exists.
        return colony != null && villager != null && villager.isLeader()
                && villager.getJob() != Job.QUESTMASTER
                && !colony.has(BuildingType.ADVENTURERS_GUILD)
                && !colony.has(BuildingType.GUILD_HALL);
    }

    /** Предложения заданий: обычный список или одно задание старейшины. */
    public static List<QuestState> offer(ServerLevel level, ColonyState colony, WarVillager villager,
                                         ServerPlayer player) {
        // No colony, no giver, a refusal or an empty list all yield an empty list, and no offer is
        // stored in any of these cases.
        if (colony == null || villager == null) return List.of();
        long now = level.getGameTime();
        if (refusal(level, colony, player, now) != null) return List.of();

        // An elder gives one short quest; others get the generated list of two to four quests.
        boolean elder = elderGiver(colony, villager);
        List<QuestState> offer = elder
                ? List.of(elderQuest(level.getRandom(), colony, now))
                : generate(level, colony, now);
        if (offer.isEmpty()) return List.of();
        // Expired offers of all players are dropped before this player's new set replaces any
        // earlier one.
        pruneOffers(now);
        // The offer remembers where the giver stood, since accept checks distance against this
        // position, and it expires 1200 ticks later.
        OFFERS.put(player.getUUID(), new Offers(colony.id, villager.blockPosition(), now + 1200L, offer));
        // Only normal lists go on the quest board; an elder's single quest does not.
        if (!elder) writeBoard(level, colony, offer, now);
        return offer;
    }

    private static void writeBoard(ServerLevel level, ColonyState colony, List<QuestState> offer, long now) {
        Long last = BOARD_TICK.get(colony.id);
        // The board is rewritten at most once per 1200 ticks for each colony; the now < last case
        // restarts the timer when game time is lower than the stored tick.
        if (last == null || now - last >= 1200L || now < last) {
            BOARD_TICK.put(colony.id, now);
            Signage.writeQuestBoard(level, colony, offer.stream()
                    .<Component>map(quest -> Component.translatable(quest.nameKey())).toList());
        }
    }

    /** Показать предложения и список. */
    public static void open(ServerLevel level, ColonyState colony, WarVillager villager, ServerPlayer player) {
        long now = level.getGameTime();
        PlayerProgress pp = PlayerProgress.get(player);
        // With a quest already running, status and the abandon link are shown instead of new
        // offers.
        if (pp.quest != null) { sendStatus(player, pp.quest, now); return; }
        String refusal = refusal(level, colony, player, now);
        if (refusal != null) {
            // The cooldown message gets whole seconds left, with 20 ticks per second: 610 ticks
            // remaining shows 30.
            player.sendSystemMessage("elnofen.quest.cooldown".equals(refusal)
                    ? Component.translatable(refusal, (pp.stat("quest_next") - now) / 20L)
                    .withStyle(ChatFormatting.GRAY)
                    : Component.translatable(refusal).withStyle(ChatFormatting.RED));
            return;
        }
        List<QuestState> offer = offer(level, colony, villager, player);
        if (offer.isEmpty()) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.no_offer").withStyle(ChatFormatting.GRAY));
            return;
        }
        player.sendSystemMessage(Component.translatable("elnofen.quest.header", colony.displayName())
                .withStyle(ChatFormatting.GOLD));
        // Entries are numbered from 1 so the number in the click command matches what accept
        // expects; hovering shows description, reward and deadline.
        for (int i = 0; i < offer.size(); i++) {
            QuestState quest = offer.get(i);
            int number = i + 1;
            MutableComponent line = Component.translatable("elnofen.quest.offer",
                            number, Component.translatable(quest.nameKey()))
                    .withStyle(style -> style.withColor(ChatFormatting.YELLOW)
                            .withClickEvent(new ClickEvent.RunCommand("/elnofen quest accept " + number))
                            .withHoverEvent(new HoverEvent.ShowText(hover(quest, colony, now))));
            player.sendSystemMessage(line);
        }
        // The trade sound plays at the villager so nearby players hear the offer being made.
        level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 0.8f, 1f);
    }

    /** Одиночное предложение из письма; местом выдачи считается позиция игрока. */
    public static void offerLetter(ServerPlayer player, ColonyState giver, QuestState quest, long expires) {
        // The player's own position counts as the giver, and the given expiry replaces the usual
        // 1200 ticks; accept lets JOIN_ASSAULT and a lone REPEL_RAID through at any distance
        // anyway.
        OFFERS.put(player.getUUID(), new Offers(giver.id, player.blockPosition(), expires, List.of(quest)));
    }

    /** Награда за штурм растёт с уровнем данжа. */
    public static Reward assaultReward(int tier, ColonyState colony) {
        // Grows linearly with tier: tier 2 in a colony with guild renown gives 30+16+10 = 56
        // renown, 12+4 = 16 reputation and 4+2+2 = 8 emeralds.
        boolean guild = Guild.renown(colony);
        return new Reward(30 + tier * 8 + (guild ? 10 : 0),
                12 + tier * 2, 4 + tier + (guild ? 2 : 0));
    }

    /**
     * Итог штурма для игрока с заданием JOIN_ASSAULT: опоздание или поражение
     * проваливают задание, победа приносит трофей по уровню данжа.
     */
    public static void onAssaultResolved(ServerLevel level, ServerPlayer player, int dungeonId,
                                         int tier, boolean joined, boolean success) {
        PlayerProgress pp = PlayerProgress.get(player);
        QuestState quest = pp.quest;
        // Only an active JOIN_ASSAULT quest whose first param field equals this dungeon id reacts;
        // other assaults leave the quest alone.
        if (quest == null || quest.type() != QuestState.Type.JOIN_ASSAULT
                || assaultPart(quest, 0) != dungeonId) return;
        if (!joined) {
            fail(level, player, pp, "elnofen.quest.fail.assault_late");
            return;
        }
        if (!success) {
            fail(level, player, pp, "elnofen.quest.fail.assault_lost");
            return;
        }
        // Tier 3 and up gives an enchanted golden apple, lower tiers give 1 + tier diamonds, so
        // tier 0 gives one diamond.
        ItemStack gift = tier >= 3
                ? new ItemStack(Items.ENCHANTED_GOLDEN_APPLE)
                : new ItemStack(Items.DIAMOND, 1 + tier);
        // If the inventory cannot take the item it is dropped at the player rather than lost.
        if (!player.getInventory().add(gift)) player.drop(gift, false);
        complete(level, player, pp, quest.withCount(quest.target()));
    }

    /** Описание задания. */
    public static Component description(QuestState q) {
        // BRING names the item through its kind with any elder suffix removed; letters and
        // assaults name their target; the rest show the target count.
        return switch (q.type()) {
            case BRING -> Component.translatable(q.descKey(), q.target(),
                    Component.translatable("elnofen.quest.item." + bringKind(q)));
            case DELIVER_LETTER -> Component.translatable(q.descKey(), letterName(q));
            case JOIN_ASSAULT -> Component.translatable(q.descKey(), assaultName(q));
            default -> Component.translatable(q.descKey(), q.target());
        };
    }

    // ---------- предложения ----------

    /** Статус активного задания + кликабельная отмена. */
    private static void sendStatus(ServerPlayer player, QuestState q, long now) {
        // Sent as three lines: progress with minutes left, the grey description, and a red line
        // whose click runs the abandon command.
        player.sendSystemMessage(Component.translatable("elnofen.quest.active",
                        Component.translatable(q.nameKey()), q.count(), q.target(),
                        minutes(q.remaining(now))).withStyle(ChatFormatting.YELLOW));
        player.sendSystemMessage(description(q).copy().withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.translatable("elnofen.quest.abandon")
                .withStyle(s -> s.withColor(ChatFormatting.RED)
                        .withClickEvent(new ClickEvent.RunCommand("/elnofen quest abandon"))));
    }

    /** Тултип: описание + награда + срок. */
    private static Component hover(QuestState q, ColonyState colony, long now) {
        // The reward shown here is the base plus colony boosts, before rank bonuses and the
        // QUEST_REWARD multiplier that complete applies.
        Reward r = reward(q, colony);
        return description(q).copy().append(Component.literal("\n"))
                .append(Component.translatable("elnofen.quest.reward",
                        r.renown(), r.reputation(), r.emeralds()).withStyle(ChatFormatting.GREEN))
                .append(Component.literal("\n"))
                .append(Component.translatable("elnofen.quest.deadline",
                        minutes(q.deadline() - now)).withStyle(ChatFormatting.GRAY));
    }

    /**
     * 1200 ticks are one minute; the result is floored and never below 1, so 500 ticks show 1 and
     * 3600 show 3.
     */
    private static int minutes(long ticks) { return (int) Math.max(1, ticks / 1200L); }

    private static List<QuestState> generate(ServerLevel level, ColonyState colony, long now) {
        // Each list has a BRING and a night hunt, a second larger hunt when the colony runs
        // monster hunts, and at most one special quest.
        RandomSource r = level.getRandom();

        List<QuestState> offer = new ArrayList<>();
        offer.add(bring(r, colony, now));
        offer.add(new QuestState(QuestState.Type.KILL_NIGHT, colony.id,
                5 + r.nextInt(6), now + 48000L, ""));               // перебей N мобов ночью
        // The larger hunt needs 12 to 20 kills within 72000 ticks.
        if (Guild.monsterHunts(colony)) offer.add(new QuestState(QuestState.Type.KILL_NIGHT,
                colony.id, 12 + r.nextInt(9), now + 72000L, "")); // облава
        List<QuestState> special = new ArrayList<>();            // один особый шанс
        // A raid is offered while the alarm is on or threat is at least 35, needing 4 to 7 kills
        // within 12000 ticks.
        if (colony.alarmActive(now) || colony.threat >= 35)
            special.add(new QuestState(QuestState.Type.REPEL_RAID, colony.id,
                    4 + r.nextInt(4), now + 12000L, ""));                // отбиться от текущей тревоги
        ColonyState linked = satellite(level, colony, r);
        if (linked != null)
            special.add(new QuestState(QuestState.Type.DELIVER_LETTER, colony.id, 1, now + 48000L,
                    linked.displayName() + "|" + linked.id));         // передать письмо дочерней деревне
        BlockPos lost = lostSpot(level, colony, r);
        if (lost != null)
            special.add(new QuestState(QuestState.Type.FIND_LOST, colony.id, 1, 0, now + 24000L, "",
                    Optional.of(lost), Optional.empty()));    // найти отставшего
        // One special quest is picked uniformly from whatever candidates qualified; with none, the
        // list stays at two or three entries.
        if (!special.isEmpty()) offer.add(special.get(r.nextInt(special.size())));
        return offer;
    }

    /** Короткое задание старейшины: половина обычной доставки или ночная охота. */
    private static QuestState elderQuest(RandomSource r, ColonyState colony, long now) {
        // Half of the time a BRING with half the usual amount, at least 1, and half the deadline:
        // 32 logs become 16 within 24000 ticks.
        if (r.nextBoolean()) {
            QuestState base = bring(r, colony, now);
            return new QuestState(QuestState.Type.BRING, colony.id,
                    Math.max(1, base.target() / 2), now + 24000L, base.param() + "|elder");
        }
        // The elder hunt needs 3 to 5 night kills; its param holds only the suffix.
        return new QuestState(QuestState.Type.KILL_NIGHT, colony.id,
                3 + r.nextInt(3), now + 24000L, "|elder");
    }

    // ---------- варианты задания ----------

    private static boolean elderQuest(QuestState q) { return q.param().endsWith("|elder"); }
    private static String bringKind(QuestState q) {
        String p = q.param();
        // The suffix |elder has six characters, so "wheat|elder" becomes "wheat".
        return p.endsWith("|elder") ? p.substring(0, p.length() - 6) : p;
    }

    private static QuestState bring(RandomSource r, ColonyState colony, long now) {
        // Four equally likely kinds; 0 falls to default and gives 32 logs, then 48 cobblestone, 8
        // iron or 24 wheat, each due in 48000 ticks.
        return switch (r.nextInt(4)) {
            case 1 -> new QuestState(QuestState.Type.BRING, colony.id, 48, now + 48000L, "cobblestone");
            case 2 -> new QuestState(QuestState.Type.BRING, colony.id, 8, now + 48000L, "iron");
            case 3 -> new QuestState(QuestState.Type.BRING, colony.id, 24, now + 48000L, "wheat");
            default -> new QuestState(QuestState.Type.BRING, colony.id, 32, now + 48000L, "log");
        };
    }

    /** Дочерняя деревня, куда можно отнести письмо. */
    private static ColonyState satellite(ServerLevel level, ColonyState capital, RandomSource r) {
        List<ColonyState> ally = new ArrayList<>();
        // Candidates are village colonies, not destroyed and not the capital itself, whose
        // parentId points at this colony.
        for (ColonyState other : ColonyManager.colonies(level))
            if (other != capital && other.isVillage() && !other.destroyed && other.parentId == capital.id)
                ally.add(other);
        return ally.isEmpty() ? null : ally.get(r.nextInt(ally.size()));
    }

    /** Точка в радиусе ~60-120 блоков от алтаря — куда мог отбиться житель. */
    private static BlockPos lostSpot(ServerLevel level, ColonyState colony, RandomSource r) {
        BlockPos altar = colony.altarPos;
        // Up to 12 random tries at an angle in 0..2π and a distance of 60 to 120 blocks from the
        // altar.
        for (int i = 0; i < 12; i++) {
            double angle = r.nextDouble() * Math.PI * 2;
            int dist = 60 + r.nextInt(61);
            int x = altar.getX() + Mth.floor(Math.cos(angle) * dist);
            int z = altar.getZ() + Mth.floor(Math.sin(angle) * dist);
            // Unloaded chunks are skipped so the ground lookup does not need a chunk that is not
            // in memory; x >> 4 is the chunk coordinate.
            if (!level.hasChunk(x >> 4, z >> 4)) continue;
            int topY = TownPlanner.groundTop(level, x, z);
            BlockPos spot = new BlockPos(x, topY + 1, z);
            // Two free blocks for the villager to stand in and a non-air block underneath; if all
            // tries fail, no FIND_LOST quest is offered.
            if (level.getBlockState(spot).isAir()
                    && level.getBlockState(spot.above()).isAir()
                    && !level.getBlockState(spot.below()).isAir()) return spot;
        }
        return null;
    }

    /** Взять предложенное задание (номер с 1). */
    public static boolean accept(ServerPlayer player, int number) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        long now = level.getGameTime();
        PlayerProgress pp = PlayerProgress.get(player);
        if (pp.quest != null) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.busy").withStyle(ChatFormatting.GRAY));
            return false;
        }
        Offers offers = OFFERS.get(player.getUUID());
        // A missing or expired offer and a number outside 1..size all give the same expired
        // message.
        if (offers == null || offers.expires() < now || number < 1 || number > offers.list().size()) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.expired").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Предложения из письма (штурм или единственный рейд) можно принять на любом расстоянии.
        QuestState.Type type = offers.list().get(number - 1).type();
        // A single REPEL_RAID entry counts as coming from a letter, since a generated list always
        // has at least two entries.
        boolean longRange = type == QuestState.Type.JOIN_ASSAULT
                || (type == QuestState.Type.REPEL_RAID && offers.list().size() == 1);
        // distSqr above 64 means more than 8 blocks from where the giver stood when the offer was
        // made.
        if (!longRange && player.blockPosition().distSqr(offers.giver()) > 64.0) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.too_far").withStyle(ChatFormatting.GRAY));
            return false;
        }
        ColonyState colony = colonyOf(level, offers.colonyId());
        if (colony == null) {
            // The offer is dropped when its colony is gone or destroyed, so the player must ask
            // again.
            OFFERS.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("elnofen.quest.expired").withStyle(ChatFormatting.GRAY));
            return false;
        }
        QuestState quest = offers.list().get(number - 1);
        // The lost villager is spawned only now; an unloaded spot or a failed spawn aborts
        // acceptance and keeps the offer.
        if (quest.type() == QuestState.Type.FIND_LOST) {
            quest = spawnLost(level, colony, quest);
            if (quest == null) {
                player.sendSystemMessage(Component.translatable("elnofen.quest.expired").withStyle(ChatFormatting.GRAY));
                return false;
            }
        }
        // The letter item is handed out before the quest is stored; an id of 0 or less aborts with
        // the expired message.
        if (quest.type() == QuestState.Type.DELIVER_LETTER && !giveLetter(player, quest)) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.expired").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // The offer is consumed and the quest stored only after every check and side effect above
        // has succeeded.
        OFFERS.remove(player.getUUID());
        pp.quest = quest;
        save(player);
        Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.toast.quest.accepted"),
                Component.translatable(quest.nameKey()));
        player.sendSystemMessage(Component.translatable("elnofen.quest.accepted",
                Component.translatable(quest.nameKey())).withStyle(ChatFormatting.GOLD));
        player.sendSystemMessage(description(quest).copy().withStyle(ChatFormatting.GRAY));
        if (quest.type() == QuestState.Type.FIND_LOST && quest.pos().isPresent()) {
            BlockPos lost = quest.pos().get();
            // The distance is rounded down to whole blocks, with a direction name, so the player
            // knows where to search.
            player.sendSystemMessage(Component.translatable("elnofen.quest.lost_spawned.dir",
                    (int) Math.sqrt(player.blockPosition().distSqr(lost)),
                    ColonyManager.directionName(player.blockPosition(), lost)).withStyle(ChatFormatting.GRAY));
        }
        if (Debug.ENABLED) LOGGER.info("elnofen quests: {} принял {} x{} у колонии {} (срок {})",
                player.getName().getString(), quest.type(), quest.target(), colony.id, quest.deadline());
        return true;
    }

    public static int accept(CommandSourceStack source, int number) {
        ServerPlayer player = source.getPlayer();
        // Command form of accept: returns 1 on success and 0 otherwise, and rejects sources that
        // are not players.
        if (player == null) { source.sendFailure(Component.translatable("elnofen.quest.player_only")); return 0; }
        return accept(player, number) ? 1 : 0;
    }

    /** Бросить активное задание (или отклонить приглашение на штурм). */
    public static boolean abandon(ServerPlayer player) {
        if (!(player.level() instanceof ServerLevel level)) return false;
        PlayerProgress pp = PlayerProgress.get(player);
        Offers offer = OFFERS.get(player.getUUID());
        // With no active quest, a pending lone JOIN_ASSAULT invitation is declined instead: the
        // offer is removed and no cooldown is set.
        if (pp.quest == null && offer != null && offer.list().size() == 1
                && offer.list().get(0).type() == QuestState.Type.JOIN_ASSAULT) {
            OFFERS.remove(player.getUUID());
            player.sendSystemMessage(Component.translatable("elnofen.letter.declined")
                    .withStyle(ChatFormatting.GRAY));
            return true;
        }
        if (pp.quest == null) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.none").withStyle(ChatFormatting.GRAY));
            return false;
        }
        // Abandoning runs the normal failure path, so letters or the lost villager are removed and
        // a 600-tick cooldown starts.
        fail(level, player, pp, "elnofen.quest.fail.abandon");
        return true;
    }

    public static int abandon(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { source.sendFailure(Component.translatable("elnofen.quest.player_only")); return 0; }
        return abandon(player) ? 1 : 0;
    }

    /** Показать активное задание. */
    public static int status(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null) { source.sendFailure(Component.translatable("elnofen.quest.player_only")); return 0; }
        // Returns 0 when there is no active quest, 1 when the status was sent.
        QuestState quest = PlayerProgress.get(player).quest;
        if (quest == null) {
            player.sendSystemMessage(Component.translatable("elnofen.quest.none").withStyle(ChatFormatting.GRAY));
            return 0;
        }
        sendStatus(player, quest, player.level().getGameTime());
        return 1;
    }

    /** Показать список предложений квестмейстера рядом (чат → взять задание). */
    public static int list(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();
        if (player == null || !(player.level() instanceof ServerLevel level)) {
            source.sendFailure(Component.translatable("elnofen.quest.player_only"));
            return 0;
        }
        // Looks within 8 blocks around the player's bounding box for a living questmaster; the
        // first one with a colony opens its offers, and leaders that give elder quests are not
        // searched.
        for (WarVillager v : level.getEntitiesOfClass(WarVillager.class, player.getBoundingBox().inflate(8),
                villager -> villager.isAlive() && villager.getJob() == Job.QUESTMASTER)) {
            ColonyState colony = ColonyManager.colonyOf(v);
            if (colony == null) continue;
            open(level, colony, v, player);
            return 1;
        }
        source.sendFailure(Component.translatable("elnofen.quest.no_giver"));
        return 0;
    }

    // ---------- прогресс ----------

    /** Убитый моб засчитывается рядом с поселением: ночью или (для рейда) во время тревоги. */
    public static void onMobKill(ServerLevel level, ServerPlayer player, BlockPos pos) {
        PlayerProgress pp = PlayerProgress.get(player);
        QuestState quest = pp.quest;
        // Only KILL_NIGHT and REPEL_RAID count kills; every other quest type ignores them.
        if (quest == null
                || (quest.type() != QuestState.Type.KILL_NIGHT && quest.type() != QuestState.Type.REPEL_RAID)) return;
        ColonyState colony = colonyOf(level, quest.colonyId());
        if (colony == null) return;
        long now = level.getGameTime();
        // радиус укреплений плюс запас: 16 на ночную зачистку, 32 на рейд
        double hear = TownPlanner.wallRadius(colony) + (quest.type() == QuestState.Type.REPEL_RAID ? 32 : 16);
        if (pos.distSqr(colony.altarPos) > hear * hear) return;
        // Night hunts need darkness; raid kills count during an active alarm or in the dark.
        boolean valid = quest.type() == QuestState.Type.KILL_NIGHT
                ? level.isDarkOutside()
                : colony.alarmActive(now) || level.isDarkOutside();
        if (!valid) return;
        // A QUEST_MOB_COUNT modifier of 2.4 adds 2 per kill, a missing or small one still adds 1,
        // and the total is capped at target.
        int add = Math.max(1, Math.round(pp.modifier(Effect.QUEST_MOB_COUNT)));
        progressTo(level, player, pp, quest.withCount(Math.min(quest.target(), quest.count() + add)));
    }

    private static void progressTo(ServerLevel level, ServerPlayer player, PlayerProgress pp, QuestState updated) {
        // Completion goes through complete, which clears the quest; otherwise the new count is
        // stored, saved and shown above the hotbar.
        if (updated.complete()) complete(level, player, pp, updated);
        else {
            pp.quest = updated;
            save(player);
            player.sendSystemMessage(Component.translatable("elnofen.quest.progress",
                    Component.translatable(updated.nameKey()), updated.count(), updated.target())
                    .withStyle(ChatFormatting.GRAY), true);
        }
    }

    // ---------- сдача ресурса ----------

    private static boolean matchesBring(QuestState q, ItemStack stack) {
        if (stack.isEmpty()) return false;
        // Any kind not listed, including "log", accepts every item in the logs tag.
        return switch (bringKind(q)) {
            case "wheat" -> stack.is(Items.WHEAT);
            case "iron" -> stack.is(Items.IRON_INGOT);
            case "cobblestone" -> stack.is(Items.COBBLESTONE);
            default -> stack.is(ItemTags.LOGS);
        };
    }

    private static Resource resourceFor(QuestState q) {
        // Maps the delivered item kind onto the colony stockpile that receives it; logs and
        // unknown kinds go to WOOD.
        return switch (bringKind(q)) {
            case "wheat" -> Resource.FOOD;
            case "iron" -> Resource.IRON;
            case "cobblestone" -> Resource.STONE;
            default -> Resource.WOOD;
        };
    }

    /** Сдача ресурса квестмейстеру: засчитываем не больше, чем осталось до цели. */
    private static InteractionResult deliverBring(ServerLevel level, ColonyState colony, ServerPlayer player,
                                                  PlayerProgress pp, QuestState quest, ItemStack stack) {
        // Only what is still missing is taken: target 32, count 20 and a stack of 64 take 12 and
        // leave 52 in the hand.
        int need = quest.target() - quest.count();
        int add = Math.min(need, stack.getCount());
        // CONSUME with nothing taken still claims the interaction, so the click is not passed on.
        if (add <= 0 || colony == null) return InteractionResult.CONSUME;
        colony.add(resourceFor(quest), add);
        // Creative players keep their stack, but the colony still receives the resource.
        if (!player.isCreative()) stack.shrink(add);
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.9f, 1f);
        progressTo(level, player, pp, quest.withCount(quest.count() + add));
        return InteractionResult.SUCCESS_SERVER;
    }

    // ---------- письма ----------

    public static boolean isLetter(ItemStack stack) {
        // A letter is paper whose custom data has the elnofen_letter key; the data is copied
        // before the check.
        return stack.is(Items.PAPER) && stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().contains("elnofen_letter");
    }

    private static int letterTarget(ItemStack stack) {
        // Returns the destination colony id, or 0 when the key is absent.
        return stack.getOrDefault(DataComponents.CUSTOM_DATA, CustomData.EMPTY)
                .copyTag().getIntOr("elnofen_letter", 0);
    }

    /** Точка назначения квеста, если она есть. */
    public static BlockPos target(ServerLevel level, QuestState quest) {
        if (quest == null) return null;
        // For a lost villager this is the spawn spot stored in pos, not where the villager is now;
        // for a letter it is the destination's altar, null when that colony is gone.
        if (quest.type() == QuestState.Type.FIND_LOST) return quest.pos().orElse(null);
        if (quest.type() == QuestState.Type.DELIVER_LETTER) {
            ColonyState colony = colonyOf(level, letterColony(quest));
            return colony == null ? null : colony.altarPos;
        }
        return null;
    }

    // ---------- штурм данжа ----------

    /** Название штурма: номер данжа из параметра. */
    private static Component assaultName(QuestState quest) { return Component.literal("#" + assaultPart(quest, 0)); }

    /** Числовое поле N параметра штурма (0 — id данжа, 1 — уровень); по умолчанию -1 и 1. */
    public static int assaultPart(QuestState quest, int part) {
        // The param is "id|tier": "17|2" gives 17 for part 0 and 2 for part 1; a missing or
        // non-numeric field gives -1 for the id and 1 for the tier.
        String[] p = quest.param().split("\\|");
        try { return p.length > part ? Integer.parseInt(p[part]) : (part == 0 ? -1 : 1); }
        catch (NumberFormatException e) { return part == 0 ? -1 : 1; }
    }

    // ---------- доставка письма ----------

    /** В param зашиты "имя колонии|id" — id берём для привязки письма. */
    private static int letterColony(QuestState quest) {
        // The last bar is used, so a colony name that holds a bar still yields the id; no bar or
        // bad digits give 0.
        int bar = quest.param().lastIndexOf('|');
        try { return bar < 0 ? 0 : Integer.parseInt(quest.param().substring(bar + 1)); }
        catch (NumberFormatException e) { return 0; }
    }

    private static String letterName(QuestState quest) {
        int bar = quest.param().lastIndexOf('|');
        // Without a bar the whole param is returned as the name.
        return bar < 0 ? quest.param() : quest.param().substring(0, bar);
    }

    private static boolean giveLetter(ServerPlayer player, QuestState quest) {
        int colonyId = letterColony(quest);
        // Ids of 0 or less are refused, so accept rejects the quest before it becomes active.
        if (colonyId <= 0) return false;
        ItemStack paper = new ItemStack(Items.PAPER);
        paper.set(DataComponents.CUSTOM_NAME, Component.translatable("elnofen.quest.letter")
                .withStyle(ChatFormatting.GOLD));
        paper.set(DataComponents.LORE,
                new ItemLore(List.of(Component.translatable(
                        "elnofen.quest.letter.lore", letterName(quest)))));
        // The destination id is written into the paper's custom data; isLetter and letterTarget
        // read it back when delivering and when failing.
        CustomData.update(DataComponents.CUSTOM_DATA, paper,
                tag -> tag.putInt("elnofen_letter", colonyId));
        if (!player.getInventory().add(paper)) player.drop(paper, false);
        return true;
    }

    /** Сдача письма: +8 репутации и завершение задания. */
    private static InteractionResult deliverLetter(ServerLevel level, ColonyState colony, ServerPlayer player,
                                                   PlayerProgress pp, QuestState quest, ItemStack stack) {
        // Only one paper is taken from the held stack, even if it holds more letters.
        stack.shrink(1);
        level.playSound(null, player.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 0.9f, 1f);
        // These 8 points go to the receiving colony; complete then adds the quest's own reputation
        // to the colony that gave it.
        Relations.changeReputation(level, colony, player.getUUID(), 8);
        complete(level, player, pp, quest.withCount(quest.target()));
        return InteractionResult.SUCCESS_SERVER;
    }

    private static void takeLetters(ServerPlayer player, QuestState quest) {
        int colonyId = letterColony(quest);
        // Every slot holding a letter for this destination is emptied whole, so letters stacked
        // together vanish together.
        for (int slot = 0; slot < player.getInventory().getContainerSize(); slot++) {
            ItemStack stack = player.getInventory().getItem(slot);
            if (isLetter(stack) && letterTarget(stack) == colonyId)
                player.getInventory().setItem(slot, ItemStack.EMPTY);
        }
    }

    // ---------- найти потерявшегося ----------

    /** Заспавнить потерявшегося в момент принятия задания. */
    private static QuestState spawnLost(ServerLevel level, ColonyState colony, QuestState quest) {
        BlockPos pos = quest.pos().orElse(null);
        // Spawning needs the stored spot to be loaded; any failure returns null, which accept
        // reports as an expired offer.
        if (pos == null || !ColonyManager.isLoaded(level, pos)) return null;
        if (!(WarPlatform.WAR_VILLAGER.get().spawn(level, pos, EntitySpawnReason.MOB_SUMMONED) instanceof WarVillager villager))
            return null;
        villager.setColonyId(colony.id);
        villager.setVillagerType(colony.villagerType);
        villager.setVillagerName(Names.villagerName(level.getRandom(), villager.getTrait()));
        // The new villager joins the colony's members and the alive cache is invalidated so member
        // lists include it.
        colony.addMember(villager.getUUID());
        ColonyManager.get().runtime(colony).invalidateAlive();
        villager.applyGear(colony);
        villager.setMood(Mood.SCARED, 200);
        ColonyManager.markDirty(level);
        // The subject UUID is what interact and lostHint use to recognize the villager.
        return quest.withSubject(villager.getUUID());
    }

    private static void dropLost(ServerLevel level, QuestState quest) {
        UUID lost = quest.subject().orElse(null);
        if (lost == null) return;
        // When the villager is not a loaded entity, it is neither discarded nor removed from the
        // colony.
        if (!(level.getEntity(lost) instanceof WarVillager villager)) return;
        villager.discard();
        ColonyState colony = ColonyManager.colony(level, quest.colonyId());
        if (colony != null) {
            colony.members.remove(lost);
            // The UUID is removed from both the member set and the dormant list, and the alive
            // cache is rebuilt on next use.
            colony.dormant.removeIf(d -> d.uuid().equals(lost));
            ColonyManager.get().runtime(colony).invalidateAlive();
            ColonyManager.markDirty(level);
        }
    }

    /** Награда за задание: слава, репутация и изумруды. */
    public static Reward reward(QuestState quest, ColonyState colony) {
        // Assaults use their own tier-based reward; other types get the base reward plus colony
        // boosts.
        if (quest.type() == QuestState.Type.JOIN_ASSAULT)
            return assaultReward(assaultPart(quest, 1), colony);
        Reward base = reward(quest);
        // Each perk adds 2 emeralds, and renown gains 4 only when both are present: a log delivery
        // worth 8/9/2 becomes 12/9/6.
        int boost = (Economy.guildCharter(colony) ? 2 : 0) + (Guild.renown(colony) ? 2 : 0);
        return boost > 0
                ? new Reward(base.renown() + (boost >= 4 ? 4 : 0), base.reputation(), base.emeralds() + boost) : base;
    }

    private static Reward reward(QuestState quest) {
        int renown = switch (quest.type()) {
            // Renown for a BRING depends on the item kind, iron paying the most.
            case BRING -> switch (bringKind(quest)) {   // по виду ресурса
                case "log" -> 8;
                case "cobblestone" -> 6;
                case "wheat" -> 8;
                case "iron" -> 14;
                default -> 6;
            };
            // Hunts and raids pay more for larger targets: a 7-kill hunt gives 12 + 7 = 19.
            case KILL_NIGHT -> 12 + quest.target();
            case REPEL_RAID -> 18 + quest.target();
            case JOIN_ASSAULT -> 40;
            case FIND_LOST -> 24;
            case DELIVER_LETTER -> 16;
        };
        int reputation = switch (quest.type()) {
            // Larger deliveries pay more reputation: 32 logs give 5 + 4 = 9, 48 cobblestone give
            // 11.
            case BRING -> 5 + quest.target() / 8;
            case KILL_NIGHT -> 6;
            case REPEL_RAID -> 10;
            case JOIN_ASSAULT -> 15;
            case FIND_LOST -> 14;
            case DELIVER_LETTER -> 8;
        };
        byte emeralds = switch (quest.type()) {
            case REPEL_RAID, FIND_LOST -> 3;
            case JOIN_ASSAULT -> 6;
            default -> 2;
        };
        // Renown ends in 1..40 and reputation in 5..15; elder quests halve renown before clamping
        // and pay no emeralds.
        if (elderQuest(quest)) // задание старейшины: половина славы, без изумрудов
            return new Reward(Mth.clamp(renown / 2, 1, 40), Mth.clamp(reputation, 5, 15), 0);
        return new Reward(Mth.clamp(renown, 1, 40), Mth.clamp(reputation, 5, 15), emeralds);
    }

    private static void complete(ServerLevel level, ServerPlayer player, PlayerProgress pp, QuestState quest) {
        long now = level.getGameTime();
        ColonyState colony = colonyOf(level, quest.colonyId());
        Reward reward = reward(quest, colony);
        // Rank is read before quests_done is increased, so this quest's completion does not raise
        // its own bonus; rank 2 adds 6 renown, 2 reputation and 1 emerald.
        int rank = rank(pp);
        if (rank > 0) reward = new Reward(reward.renown() + rank * 3,
                            reward.reputation() + rank, reward.emeralds() + rank / 2); // награда растёт с рангом
        pp.quest = null;
        pp.stat("quests_done", 1);
        // The QUEST_REWARD modifier scales renown and shortens the next cooldown but never goes
        // below 1: with 2, 10 renown becomes 20 and the wait drops from 1200 to 600 ticks.
        float mult = Math.max(1f, pp.modifier(Effect.QUEST_REWARD));
        int renown = Math.max(1, Math.round(reward.renown() * mult));
        pp.setStat("quest_next", (int) Math.min(Integer.MAX_VALUE, now + (long) (1200f / mult)));
        // After three quests the castle pass is set and its event fires, and it fires again on
        // each later completion.
        if (pp.stat("quests_done") >= 3) {
            pp.setStat("castle_pass", 1);
            RenownEvents.onCastlePass(player, pp);
        }
        save(player);
        // Reputation, the colony's quest counter and the hero check are skipped when the giving
        // colony is gone, but emeralds and renown are still paid.
        if (colony != null) {
            Relations.changeReputation(level, colony, player.getUUID(), reward.reputation());
            colony.stat("quests_done", 1);
            Relations.checkHero(level, colony, player);
        }
        ItemStack paid = new ItemStack(Items.EMERALD, reward.emeralds());
        if (!player.getInventory().add(paid)) player.drop(paid, false);
        PlayerProgress.award(player, RenownSource.QUEST, renown, colony);
        Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.toast.quest.done"),
                Component.translatable(quest.nameKey()));
        player.sendSystemMessage(Component.translatable("elnofen.quest.done",
                Component.translatable(quest.nameKey())).withStyle(ChatFormatting.GREEN));
        level.playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.7f, 1.4f);
        // This event is what the listener in register reacts to with the taunt and the party mood.
        if (colony != null) ColonyEvents.post(new ColonyEvents.QuestCompleted(colony, player, quest.type().name()));
        if (Debug.ENABLED) LOGGER.info("elnofen quests: {} выполнил {} (слава {}, репутация {})",
                player.getName().getString(), quest.type(), reward.renown(), reward.reputation());
    }

    private static void fail(ServerLevel level, ServerPlayer player, PlayerProgress pp, String reasonKey) {
        QuestState quest = pp.quest;
        // Does nothing without an active quest, so repeated calls are harmless.
        if (quest == null) return;
        pp.quest = null;
        // The tick value is capped at Integer.MAX_VALUE so it fits the int stat.
        pp.setStat("quest_next", (int) Math.min(Integer.MAX_VALUE, level.getGameTime() + 600L)); // полминуты до следующего задания
        save(player);
        // Cleanup runs after the quest is cleared and saved: a lost villager is removed from the
        // world and the colony, and undelivered letters are taken from the inventory.
        if (quest.type() == QuestState.Type.FIND_LOST) dropLost(level, quest);
        else if (quest.type() == QuestState.Type.DELIVER_LETTER) takeLetters(player, quest);
        Network.toast(player, Network.TOAST_WARN, Component.translatable("elnofen.toast.quest.failed"),
                Component.translatable(reasonKey));
        player.sendSystemMessage(Component.translatable("elnofen.quest.failed",
                Component.translatable(quest.nameKey()), Component.translatable(reasonKey))
                .withStyle(ChatFormatting.RED));
        if (Debug.ENABLED) LOGGER.info("elnofen quests: {} провалил {} ({})",
                player.getName().getString(), quest.type(), reasonKey);
    }

    public static void tick(ServerPlayer player) {
        // Quest logic only runs for players in the overworld; other dimensions leave quests
        // untouched, deadlines included.
        if (!(player.level() instanceof ServerLevel level) || level.dimension() != Level.OVERWORLD) return;
        long now = level.getGameTime();
        // Offer pruning happens here on each call, for all players at once.
        pruneOffers(now);
        PlayerProgress pp = PlayerProgress.get(player);
        QuestState quest = pp.quest;
        if (quest == null) return;
        ColonyState colony = colonyOf(level, quest.colonyId());
        // Fail checks run in order: giving colony gone, then letter destination gone, then
        // deadline reached.
        if (colony == null) {
            fail(level, player, pp, "elnofen.quest.fail.colony");
            return;
        }
        if (quest.type() == QuestState.Type.DELIVER_LETTER
                && colonyOf(level, letterColony(quest)) == null) {
            fail(level, player, pp, "elnofen.quest.fail.colony");
            return;
        }
        if (now >= quest.deadline()) {
            // A lost villager not found in time is reported as dead, all other types as a timeout.
            fail(level, player, pp, quest.type() == QuestState.Type.FIND_LOST
                    ? "elnofen.quest.fail.lost_dead" : "elnofen.quest.fail.timeout");
            return;
        }
        quest = pp.quest;
        if (quest != null && quest.type() == QuestState.Type.FIND_LOST) lostHint(level, player, quest);
        else if (quest != null && quest.type() == QuestState.Type.JOIN_ASSAULT && quest.pos().isPresent()) {
            BlockPos gate = quest.pos().get();
            double dist = player.blockPosition().distSqr(gate);
            // Guild.join is evaluated before the count test, so it runs on every tick within 32
            // blocks of the gate; the quest moves to count 1 on the first successful join.
            if (dist <= 32 * 32) { // подошёл к воротам данжа — попал в группу
                ColonyState homeColony = colonyOf(level, quest.colonyId());
                if (homeColony != null && Guild.join(level, homeColony, player, quest.param()) && quest.count() < 1) {
                    pp.quest = quest.withCount(1);
                    save(player);
                    player.sendSystemMessage(Component.translatable("elnofen.quest.assault_joined")
                            .withStyle(ChatFormatting.GOLD));
                }
            } else if (dist <= 240 * 240 && player.tickCount % 200 == 0)
                player.sendSystemMessage(Component.translatable("elnofen.quest.lost_hint",
                        (int) Math.sqrt(dist), ColonyManager.directionName(player.blockPosition(), gate))
                        .withStyle(ChatFormatting.YELLOW), true);
        }
    }

    /** Подсказка направления к потерявшемуся; вблизи он светится и подаёт голос. */
    private static void lostHint(ServerLevel level, ServerPlayer player, QuestState quest) {
        UUID self = quest.subject().orElse(null);
        // The live villager's position is used when it is loaded and alive, otherwise the spawn
        // spot from pos.
        WarVillager lost = self != null && level.getEntity(self) instanceof WarVillager v && v.isAlive() ? v : null;
        BlockPos last = lost != null ? lost.blockPosition() : quest.pos().orElse(null);
        if (last == null) return;
        double dist = player.blockPosition().distSqr(last);
        // Beyond 240 blocks no hint is sent; within range it is sent on each call, so the hotbar
        // text stays current.
        if (dist > 240 * 240) return;
        int meters = (int) Math.sqrt(dist);
        player.sendSystemMessage(Component.translatable("elnofen.quest.lost_hint",
                meters, ColonyManager.directionName(player.blockPosition(), last))
                .withStyle(ChatFormatting.YELLOW), true);
        // Within 32 blocks the villager glows for 140 ticks, turns scared and calls out, so it can
        // be spotted.
        if (lost != null && dist <= 32 * 32) {
            lost.addEffect(new MobEffectInstance(MobEffects.GLOWING, 140, 0, false, false), player);
            lost.setMood(Mood.SCARED, 60);
            level.playSound(null, lost.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1f, 0.9f);
        }
    }

    /**
     * Drops only the pending offers; an active quest in PlayerProgress is not touched.
     */
    public static void forget(UUID player) { if (player != null) OFFERS.remove(player); }

    private static void pruneOffers(long now) {
        if (OFFERS.isEmpty()) return;
        // An offer stays valid through its expiry tick and is removed once now passes it.
        OFFERS.values().removeIf(offer -> offer.expires() < now);
    }

    /**
     * giver is the block position used for the 8-block distance check in accept, and list holds
     * quests in the order they were numbered.
     */
    private record Offers(int colonyId, BlockPos giver, long expires, List<QuestState> list) {}
    /**
     * Field order is renown, reputation, emeralds; the reward methods build it in this order.
     */
    public record Reward(int renown, int reputation, int emeralds) {}
}
