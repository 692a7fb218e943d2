package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockItemTags;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.EscortBehavior;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSavedData;
import ru.elnofen.core.player.Quests;
import ru.elnofen.core.player.RenownEvents;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.player.Teams;
import ru.elnofen.core.realm.Advisor;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/**
 * Diplomacy: every colony keeps a reputation (-100..100) for every player, which {@link #stage} turns into a
 * stage, and a relation (-100..100) with every other colony, which drives ultimatums, feuds and secession.
 */
public final class Relations {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Lowest reputation that is still NEUTRAL. */
    public static final int NEUTRAL_MIN = -20;
    /** Lowest reputation that is still WARY. */
    public static final int WARY_MIN = -40;
    /** Lowest reputation that is still HOSTILE; below it is WAR. */
    public static final int HOSTILE_MIN = -70;
    /** Relation between colonies below which an ultimatum is issued. */
    public static final int FEUD_THRESHOLD = -30;
    /** Threat at which known offenders are pushed down to WARY. */
    public static final int THREAT_WARY = 35;
    /** Threat at which known offenders are pushed down to HOSTILE. */
    public static final int THREAT_HOSTILE = 60;
    /** Threat at which known offenders are pushed down to WAR. */
    public static final int THREAT_WAR = 85;
    /** Lowest reputation a player with a clean record can have. */
    public static final int PASSIVE_FLOOR = -19;
    /** Reputation at which a player becomes a FRIEND. */
    public static final int FRIEND_REP = 40;
    /** Daily drift target for players without a clean record; also where dislike starts. */
    private static final int DRIFT_BASE = -10;

    /** Cooldown of the neighbours' greeting after a gift, per colony and player. */
    private static final long GIFT_GREET_COOLDOWN = 24_000;
    /** Radius within which neighbours wave at a gift giver. */
    private static final double GIFT_GREET_RADIUS = 10.0;

    /**
     * Colony id → player → tick of the last reputation change. While it is recent, the daily drift leaves that
     * player's reputation alone. Session only.
     */
    private static final Map<Integer, Map<UUID, Long>> TOUCHED = new HashMap<>();

    /** Villager entity id → tick until which that villager accepts no gifts. Session only. */
    private static final Map<Integer, Long> GIFT_COOLDOWNS = new HashMap<>();

    /** Colony id → tick until which the colony stays provoked. Session only. */
    private static final Map<Integer, Long> PROVOKED = new HashMap<>();

    /** Action key → tick at which its cooldown expires. See {@link #cooldownReady}. */
    private static final Map<String, Long> COOLDOWNS = new HashMap<>();
    /** Above this size expired cooldowns are pruned. */
    private static final int COOLDOWNS_SOFT_CAP = 2048;
    /** If still above this size after pruning, the cooldowns are dropped wholesale. */
    private static final int COOLDOWNS_HARD_CAP = COOLDOWNS_SOFT_CAP * 4;
    /** Period of the regular pruning of TOUCHED/COOLDOWNS. */
    private static final long COOLDOWNS_PRUNE_EVERY = 1_200;
    /** How long after the last reputation change the daily drift skips a player. */
    private static final long TOUCHED_MEMORY = 24_000;

    /** Reputation needed to become a hero of a colony. */
    public static final int HERO_REPUTATION = 80;
    /** Completed quests needed to become a hero. */
    public static final int HERO_QUESTS = 5;
    /** Reputation a hero has to keep to stay a hero. */
    private static final int HERO_KEEP_REPUTATION = 40;
    /** Renown awarded on becoming a hero. */
    private static final int HERO_RENOWN = 60;
    /** Stats key prefix marking a player as hero of the colony. */
    private static final String HERO_STAT = "hero:";

    private static boolean registered;

    /** Relation at or above which a feud or an ultimatum ends. */
    public static final int FEUD_END = -20;
    /** Stats key prefix followed by the id of the colony being feuded with. */
    private static final String FEUD_STAT = "feud_with:";
    /** Radius around either altar within which players hear feud news. */
    private static final double FEUD_NEWS_RADIUS = 256.0;

    /** Stats key prefix for the feud reason (see REASON_*). */
    public static final String FEUD_REASON_STAT = "feud_reason:";
    /** Stats key prefix for the tick the ultimatum was issued. */
    public static final String FEUD_ULTIMATUM_STAT = "feud_ultimatum:";
    /** Stats key prefix marking that a friend or hero of this colony brought a gift during the ultimatum. */
    private static final String ULTIMATUM_GIFT_STAT = "ultimatum_gift:";
    /** Time an ultimatum lasts before the feud is declared. */
    public static final long ULTIMATUM_TICKS = 24_000;
    /** Relation bonus when an ultimatum is settled by gifts. */
    public static final int ULTIMATUM_PEACE_BONUS = 15;

    /** Feud reasons. */
    public static final int REASON_NONE = 0;
    public static final int REASON_INCIDENT = 1;
    public static final int REASON_CARAVAN = 2;
    public static final int REASON_MURDER = 3;
    public static final int REASON_LAND = 4;
    public static final int REASON_HUNGER = 5;
    public static final int REASON_COUNCIL = 6;
    public static final int REASON_ASSAULT = 7;
    public static final int REASON_ENVY = 8;
    public static final int REASON_CONQUEST = 9;

    /** Daily chance of a border incident per pair of colonies (scaled by {@code Config.feudChance}). */
    private static final float INCIDENT_CHANCE = 0.03f;

    /** Population a village needs before it may secede. */
    private static final int SECEDE_MIN_POP = 12;
    /** Days a village must exist before it may secede. */
    private static final int SECEDE_MIN_DAYS = 10;
    /** Minimal distance to the parent, as a share of the maximal village distance. */
    private static final double SECEDE_MIN_DIST_SHARE = 0.75;
    /** Tribute sent that is reason enough to secede. */
    private static final int SECEDE_TRIBUTE = 300;
    /** Relation to the parent below which the village has reason to secede. */
    private static final int SECEDE_RELATION = 30;
    /** Daily chance of secession once all conditions hold (scaled by {@code Config.feudChance}). */
    private static final float SECEDE_CHANCE = 0.08f;
    /** Extra chance when the parent is at war or asleep. */
    private static final float SECEDE_CHANCE_WEAK_CAPITAL = 0.15f;
    /** Relation between the new state and its former parent. */
    private static final int SECEDE_RELATION_AFTER = 10;
    /** Days after secession during which the pair holds a grudge. */
    private static final int SECEDE_GRUDGE_DAYS = 5;
    private static final String SECEDED_STAT = "seceded";
    private static final String FORMER_PARENT_STAT = "former_parent";
    private static final String SECEDED_DAY_STAT = "seceded_day";

    /** Altars closer than this count as neighbours. */
    private static final double BORDER_DISTANCE = 600.0;

    /** Capital stats key that freezes negative relation changes. */
    public static final String LOCK_KEY = "rel_lock";
    /** Capital stats key that makes every colony an enemy of every player. */
    public static final String ALL_ENEMIES_KEY = "all_enemies";
    /** Reputation ceiling enforced while everyone is an enemy. */
    public static final int ENEMY_CAP = -44;

    private Relations() {}

    /** Clears all session state. */
    public static void resetStatics() {
        TOUCHED.clear();
        GIFT_COOLDOWNS.clear();
        PROVOKED.clear();
        COOLDOWNS.clear();
        Warnings.resetStatics();
        Sides.resetStatics();
        Membership.resetStatics();
        Frontier.resetStatics();
        Advisor.resetStatics();
        Cult.resetStatics();
    }

    /** Maps a bare reputation value to its stage. */
    public static Stage stageOf(int reputation) {
        if (reputation >= FRIEND_REP) return Stage.FRIEND;
        if (reputation >= NEUTRAL_MIN) return Stage.NEUTRAL;
        if (reputation >= WARY_MIN) return Stage.WARY;
        if (reputation >= HOSTILE_MIN) return Stage.HOSTILE;
        return Stage.WAR;
    }

    /**
     * Stage of a player in a colony: reputation adjusted by loyalty, citizenship, declared enmity, the sides of
     * the realm and the colony's war state.
     */
    public static Stage stage(ColonyState colony, UUID player) {
        if (colony == null) return Stage.NEUTRAL;
        // Loyal players return FRIEND before any other adjustment, so warOverlay never turns them
        // to WAR.
        if (Realm.loyal(colony, player)) return Stage.FRIEND;
        Stage stage = stageOf(colony.reputation(player));
        // A lowered friend threshold lets a neutral player count as a friend earlier.
        if (stage == Stage.NEUTRAL) {
            float m = PlayerProgress.modifier(ServerLifecycleHooks.getCurrentServer(), player, Effect.FRIEND_THRESHOLD);
            // A player counts as a friend early only when the modifier is below 1 and the
            // reputation already makes them NEUTRAL. With m = 0.75 the threshold is round(30) =
            // 30.
            if (m < 1f && colony.reputation(player) >= Math.round(FRIEND_REP * m)) stage = Stage.FRIEND;
        }
        // Citizenship only lifts a NEUTRAL player. WARY and worse stay as they are.
        if (stage == Stage.NEUTRAL && Justice.isCitizen(colony, player)) stage = Stage.FRIEND;
        // Stages are ordered best to worst, so atLeast(X) means "X or worse". A declared enemy is
        // pushed down to ENEMY, but never lifted out of WAR.
        if (Justice.isEnemy(colony, player) && !stage.atLeast(Stage.ENEMY)) stage = Stage.ENEMY;
        if (!stage.atLeast(Stage.HOSTILE) && Sides.hostile(colony, player)) stage = Stage.HOSTILE;
        return warOverlay(colony, player, stage);
    }

    /**
     * During war (or after destruction) HOSTILE and worse become WAR; WARY becomes WAR only for the campaign
     * enemy or the pursued player.
     */
    private static Stage warOverlay(ColonyState colony, UUID player, Stage own) {
        // A destroyed colony treats WARY and worse as WAR whether or not a war is active.
        if (colony.destroyed) return own.atLeast(Stage.WARY) ? Stage.WAR : own;
        if (!colony.warActive()) return own;
        if (own.atLeast(Stage.HOSTILE)) return Stage.WAR;
        return own == Stage.WARY && player != null
                && (player.equals(colony.campaignEnemy)
                        || player.equals(ColonyManager.get().runtime(colony).pursuit.target))
                ? Stage.WAR : own;
    }

    public static Stage stage(ColonyState colony, Player player) {
        return player == null ? Stage.NEUTRAL : stage(colony, player.getUUID());
    }

    /** Whether the player is loyal to the colony, or was made its hero and kept enough reputation. */
    public static boolean isHero(ColonyState colony, UUID player) {
        // && binds tighter than ||: the player is loyal, or was made hero and still has at least
        // 40.
        return colony != null && player != null
                && (Realm.loyal(colony, player)
                || colony.stat(HERO_STAT + player) > 0
                        && colony.reputation(player) >= HERO_KEEP_REPUTATION);
    }

    /** Whether the player, or any online teammate, is a hero of the colony. */
    public static boolean isHero(ServerLevel level, ColonyState colony, ServerPlayer player) {
        if (colony == null || player == null) return false;
        if (isHero(colony, player.getUUID())) return true;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            // Teammates are looked up among all online players, in any level.
            if (p == player || !sameTeam(player, p)) continue;
            if (isHero(colony, p.getUUID())) return true;
        }
        return false;
    }

    public static boolean sameTeam(ServerPlayer a, ServerPlayer b) {
        return a != null && b != null && Teams.same(a, b);
    }

    /** Makes the player a hero of the colony once reputation and completed quests are high enough. */
    public static void checkHero(ServerLevel level, ColonyState colony, ServerPlayer player) {
        if (colony == null || player == null || colony.destroyed) return;
        UUID id = player.getUUID();
        // The hero mark is never removed. A former hero who climbs back to 40 is a hero again,
        // without new renown.
        if (colony.stat(HERO_STAT + id) > 0) return;
        if (colony.reputation(id) < HERO_REPUTATION) return;
        if (PlayerProgress.get(player).stat("quests_done") < HERO_QUESTS) return;
        colony.stats.put(HERO_STAT + id, 1);
        ColonyManager.markDirty(level);
        PlayerProgress.award(player, RenownSource.HERO, HERO_RENOWN, colony);
        Network.toast(player, Network.TOAST_FRIEND,
                "elnofen.rel.toast.hero", "elnofen.rel.toast.hero.text", colony.displayName());
        player.sendSystemMessage(Component.translatable(
                "elnofen.rel.toast.hero.text", colony.displayName()));
        if (!colony.asleep) {
            ColonyManager.get().taunt(level, colony, "hero");
        }
        LOGGER.info("elnofen: {} — герой {} (репутация {})",
                player.getName().getString(), colony, colony.reputation(id));
    }

    /** How the colony's residents treat a single player. */
    public static Standing standing(ColonyState colony, UUID player, long now) {
        if (colony == null || player == null) return Standing.GUEST;
        // An alarm suspect is an OUTLAW whatever their stage.
        if (colony.alarmSuspectIs(player, now)) return Standing.OUTLAW;
        Stage stage = stage(colony, player);
        if (stage.atLeast(Stage.HOSTILE)) return Standing.ENEMY;
        return stage == Stage.WARY ? Standing.SUSPECT : Standing.GUEST;
    }

    /** Dislike 0..100: zero at {@link #DRIFT_BASE} and above, growing as reputation falls. */
    public static int dislike(ColonyState colony, UUID player) {
        if (colony == null || player == null) return 0;
        int reputation = colony.reputation(player);
        // Reputation of -10 and above causes no dislike.
        if (reputation >= DRIFT_BASE) return 0;
        // Scales -10..-100 onto 0..100.
        return Mth.clamp((DRIFT_BASE - reputation) * 100 / 90, 0, 100);
    }

    public static boolean isFriend(ColonyState colony, Player player) {
        return stage(colony, player) == Stage.FRIEND;
    }

    /** Worst stage among visible players in the level, or NEUTRAL if there are none. */
    public static Stage worstStage(ServerLevel level, ColonyState colony) {
        Stage worst = Stage.FRIEND;
        boolean any = false;
        for (ServerPlayer player : level.players()) {
            if (Observers.unseen(player)) continue;
            any = true;
            Stage stage = stage(colony, player);
            if (stage.ordinal() > worst.ordinal()) worst = stage;
        }
        // With no visible players the result is NEUTRAL, not the FRIEND the loop starts from.
        return any ? worst : Stage.NEUTRAL;
    }

    /** Worst stage among visible players within 64 blocks, otherwise the level-wide worst. */
    public static Stage stageNear(ServerLevel level, ColonyState colony, BlockPos where) {
        return stageNear(level, colony, where, null);
    }

    /**
     * @param fallback stage to use when no visible player is near; {@code null} falls back to {@link #worstStage}
     */
    static Stage stageNear(ServerLevel level, ColonyState colony, BlockPos where, @Nullable Stage fallback) {
        Stage worst = null;
        if (where != null) {
            for (ServerPlayer player : level.players()) {
                // Only visible players strictly within 64 blocks count.
                if (Observers.unseen(player) || !player.blockPosition().closerThan(where, 64)) continue;
                Stage stage = stage(colony, player);
                if (worst == null || stage.ordinal() > worst.ordinal()) worst = stage;
            }
        }
        if (worst != null) return worst;
        // Without a nearby player, an explicit fallback wins over the level-wide worst.
        return fallback != null ? fallback : worstStage(level, colony);
    }

    /** Whether the position is within the walls (plus 6) or within 20 blocks of a non-ring, non-planned building. */
    public static boolean nearBuildings(ColonyState colony, BlockPos pos) {
        if (colony == null || pos == null) return false;
        int wallR = TownPlanner.wallRadius(colony);
        // The cast makes the square a double product. A wall radius of 30 allows 36 * 36 = 1296.
        if (horizontalDistSqr(colony.altarPos, pos) <= (double) (wallR + 6) * (wallR + 6)) return true;
        for (Building b : colony.buildings) {
            if (b.type.isRing() || b.state == Building.State.PLANNED) continue;
            if (horizontalDistSqr(b.center(), pos) <= 20.0 * 20) return true;
        }
        return false;
    }

    /** Whether the position is within the wall radius around the altar. */
    public static boolean insideWalls(ColonyState colony, BlockPos pos) {
        int wallR = TownPlanner.wallRadius(colony);
        return colony != null && pos != null
                && horizontalDistSqr(colony.altarPos, pos) <= (double) wallR * wallR;
    }

    private static double horizontalDistSqr(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    public static boolean provoked(ColonyState colony, long now) {
        Long until = PROVOKED.get(colony.id);
        return until != null && until > now;
    }

    /** Keeps the colony provoked for 12000 ticks from now (never shortens an existing provocation). */
    public static void provoke(ColonyState colony, long now) {
        // The provocation lasts 12000 ticks from now. merge with max never shortens a longer one
        // already running.
        PROVOKED.merge(colony.id, now + 12_000L, Math::max);
    }

    public static void appease(ColonyState colony) {
        if (colony == null) return;
        PROVOKED.remove(colony.id);
    }

    /**
     * Changes a player's reputation. Gains are scaled by the player's and the colony's multipliers (at least 1);
     * losses are shared with online teammates at half strength.
     *
     * @return the applied change of the player's own reputation
     */
    public static int changeReputation(ServerLevel level, ColonyState colony, UUID player, int delta) {
        if (colony == null || player == null || delta == 0) return 0;
        // Loyal subjects never lose reputation.
        if (delta < 0 && Realm.loyal(colony, player)) return 0;
        if (delta > 0) {
            float gain = 1f;
            ServerPlayer lord = level.getServer().getPlayerList().getPlayer(player);
            if (lord != null) {
                gain *= PlayerProgress.modifier(lord, Effect.REPUTATION_GAIN);
            }
            gain *= Economy.reputationGainMultiplier(colony);
            // Gains are rounded but never drop to 0. A gain of 2 at multiplier 0.2 rounds to 0 and
            // becomes 1. A gain of 4 at multiplier 1.5 becomes 6.
            delta = Math.max(1, Math.round(delta * gain));
        }
        // Touching before the change pauses the daily drift for this player even when the change
        // is later clamped.
        touch(colony, player, level.getGameTime());
        ColonyManager.get().changeReputation(level, colony, player, delta);
        if (delta < 0) {
            ServerPlayer culprit = level.getServer().getPlayerList().getPlayer(player);
            if (culprit != null) {
                // Integer division rounds toward zero, so -5 gives teammates -2. A loss of -1
                // would give 0, and min(-1, …) raises that to -1, so a teammate always loses
                // something.
                int share = Math.min(-1, delta / 2);
                for (ServerPlayer mate : level.players()) {
                    if (mate != culprit && !mate.isSpectator() && Teams.same(culprit, mate)) {
                        touch(colony, mate.getUUID(), level.getGameTime());
                        // This goes straight to ColonyManager rather than back through this
                        // method, so a teammate's share is neither scaled nor shared again.
                        ColonyManager.get().changeReputation(level, colony, mate.getUUID(), share);
                    }
                }
            }
        }
        return delta;
    }

    public static int changeReputation(ServerLevel level, ColonyState colony, Player player, int delta) {
        return player == null ? 0 : changeReputation(level, colony, player.getUUID(), delta);
    }

    /** Records a recent interaction, which pauses the daily drift for this player. */
    public static void touch(ColonyState colony, UUID player, long now) {
        TOUCHED.computeIfAbsent(colony.id, k -> new HashMap<>()).put(player, now);
    }

    private static boolean interactedRecently(ColonyState colony, UUID player, long now) {
        Map<UUID, Long> touched = TOUCHED.get(colony.id);
        Long last = touched != null ? touched.get(player) : null;
        return last != null && now - last < TOUCHED_MEMORY;
    }

    /** Returns true and starts a cooldown of {@code ticks} if the key's cooldown has expired. */
    public static boolean cooldownReady(String key, long now, long ticks) {
        Long next = COOLDOWNS.get(key);
        // Checking and starting the cooldown are one step, so callers must put any other condition
        // before this call or the cooldown is used up for nothing.
        if (next != null && next > now) return false;
        // Expired entries are pruned only when an insert finds more than 2048.
        if (COOLDOWNS.size() > COOLDOWNS_SOFT_CAP) pruneCooldowns(now);
        COOLDOWNS.put(key, now + ticks);
        return true;
    }

    /** Removes expired cooldowns and stale touches. */
    private static void pruneCooldowns(long now) {
        COOLDOWNS.values().removeIf(next -> next <= now);
        // Above 8192 after pruning, even running cooldowns are dropped, so their actions become
        // ready again at once.
        if (COOLDOWNS.size() > COOLDOWNS_HARD_CAP) COOLDOWNS.clear();
        for (Map<UUID, Long> touched : TOUCHED.values()) {
            touched.values().removeIf(last -> now - last >= TOUCHED_MEMORY);
        }
    }

    /** A theft by a non-loyal, non-citizen player: reputation and threat, with a cooldown per colony and player. */
    public static boolean onTheft(ServerLevel level, ColonyState colony, ServerPlayer player, boolean taunt) {
        // Loyal players and members never commit theft here. A player is charged once per 600
        // ticks per colony.
        if (Realm.loyal(colony, player.getUUID()) || Membership.isCitizen(colony, player.getUUID())) return false;
        long now = level.getGameTime();
        if (!cooldownReady("theft:" + colony.id + ":" + player.getUUID(), now, 600)) return false;
        changeReputation(level, colony, player.getUUID(), -5);
        // Threat is capped at 100.
        colony.threat = Math.min(100, colony.threat + 5);
        provoke(colony, now);
        WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
        player.sendSystemMessage(Component.translatable("elnofen.rel.theft", colony.displayName()), true);
        if (taunt) ColonyManager.get().taunt(level, colony, "vandal");
        colony.stat("thefts:" + player.getUUID(), 1);
        Membership.check(level, colony, player.getUUID(), now);
        return true;
    }

    public static void onTheft(ServerLevel level, ColonyState colony, ServerPlayer player) {
        onTheft(level, colony, player, true);
    }

    /** Reputation value of a single item as a gift. */
    public static int giftValue(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        if (stack.is(Items.DIAMOND)) return 12;
        if (stack.is(Items.EMERALD)) return 6;
        if (stack.is(Items.IRON_INGOT)) return 4;
        if (stack.has(DataComponents.FOOD)) return 2;
        if (stack.is(BlockItemTags.FLOWERS.item()) || stack.is(BlockItemTags.SMALL_FLOWERS.item())) return 1;
        return 0;
    }

    /**
     * A player's click on a villager: quests, dialog, trading, hiring an escort, bribing, or a gift.
     *
     * @return {@code null} if the click is not handled here
     */
    public static InteractionResult interact(ServerLevel level, WarVillager villager, ServerPlayer player,
            InteractionHand hand) {
        if (hand != InteractionHand.MAIN_HAND) return null;
        ColonyState colony = ColonyManager.colonyOf(villager);
        if (colony == null || colony.asleep) return null;

        ItemStack held = player.getItemInHand(hand);
        InteractionResult result = Quests.interact(level, colony, villager, player, held);
        if (result != null) return result;

        // Not crouching and holding nothing to give: open the dialog.
        if (!player.isCrouching() && giftValue(held) <= 0 && !Quests.isLetter(held)) {
            return Dialog.open(level, colony, villager, player) ? InteractionResult.SUCCESS_SERVER
                    : InteractionResult.CONSUME;
        }
        // The GIFT_VALUE modifier can round a small gift down to 0. It is then not a gift, and a
        // trader opens trading instead.
        int value = Math.round(giftValue(held) * PlayerProgress.modifier(player, Effect.GIFT_VALUE));
        // Traders trade unless the player crouches with a gift.
        if (villager.getJob() == Job.TRADER && (value <= 0 || !player.isCrouching())) {
            return Trading.open(level, colony, villager, player) ? InteractionResult.SUCCESS_SERVER
                    : InteractionResult.CONSUME;
        }
        // An emerald to a guard from a friend with the bodyguard perk hires an escort.
        if (held.is(Items.EMERALD) && !player.isCrouching() && villager.getJob() == Job.GUARD
                && stage(colony, player) == Stage.FRIEND
                && PlayerProgress.modifier(player, Effect.BODYGUARD) > 0.0f) {
            return EscortBehavior.hire(level, colony, villager, player, held)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.CONSUME;
        }
        // An emerald to a war-party member from a non-friend is a bribe.
        if (held.is(Items.EMERALD) && !player.isCrouching() && villager.getJob().isWarParty()
                && stage(colony, player) != Stage.FRIEND
                && Access.of(level, colony, player.getUUID(), level.getGameTime()) >= 2) {
            return Crime.bribe(level, colony, villager, player, held)
                    ? InteractionResult.SUCCESS_SERVER : InteractionResult.CONSUME;
        }
        if (value <= 0) return null;

        long now = level.getGameTime();
        Long next = GIFT_COOLDOWNS.get(villager.getId());
        if (next != null && next > now) {
            player.sendSystemMessage(Component.translatable("elnofen.gift.wait"), true);
            return InteractionResult.CONSUME;
        }
        // Expired gift cooldowns are pruned once more than 512 villagers have one.
        if (GIFT_COOLDOWNS.size() > COOLDOWNS_SOFT_CAP / 4) {
            GIFT_COOLDOWNS.values().removeIf(until -> until <= now);
        }
        // One gift per villager every 200 ticks, counted from now whoever gives it.
        GIFT_COOLDOWNS.put(villager.getId(), now + 200);

        // The villager keeps one item of the stack.
        ItemStack gift = held.copyWithCount(1);
        // Creative players keep the whole stack. The villager still receives a copy.
        if (!player.isCreative()) held.shrink(1);
        villager.getInventory().addItem(gift);

        villager.setMood(Mood.LOVE, 60);
        villager.getLookControl().setLookAt(player, 30.0F, 30.0F);
        level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_YES,
                SoundSource.NEUTRAL, 1.0F, 1.0F);

        int change = changeReputation(level, colony, player.getUUID(), value);
        colony.stat("gifts", 1);
        ColonyManager.get().taunt(level, colony, "gift", villager, 100);
        player.sendSystemMessage(Component.translatable("elnofen.gift.stage", colony.displayName(),
                colony.reputation(player.getUUID()), Component.translatable(stage(colony, player).key())), true);
        greetAfterGift(level, colony, villager, player, now);
        PlayerProgress.award(player, RenownSource.GIFT, 1, colony);
        onGiftRivalry(level, colony, player);
        LOGGER.debug("elnofen: подарок {} колонии {} (+{})", gift.getItem(), colony, change);
        return InteractionResult.SUCCESS_SERVER;
    }

    /** Up to three nearby residents wave at the giver; the nearest says hello. Once per {@link #GIFT_GREET_COOLDOWN}. */
    private static void greetAfterGift(ServerLevel level, ColonyState colony, WarVillager recipient,
            ServerPlayer giver, long now) {
        // The greeting cooldown is used up even when no one nearby is able to greet.
        if (!cooldownReady("gift_greet:" + colony.id + ":" + giver.getUUID(), now, GIFT_GREET_COOLDOWN)) return;
        WarVillager nearest = null;
        double nearestDist = Double.MAX_VALUE;
        int greeted = 0;
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            if (villager == recipient || villager.isSleeping() || villager.isPanicking()) continue;
            double dist = villager.distanceToSqr(giver);
            // Residents beyond 10 blocks are skipped. Once three have waved, the rest are skipped
            // as well, so the nearest is chosen only among those three.
            if (dist > GIFT_GREET_RADIUS * GIFT_GREET_RADIUS || greeted >= 3) continue;
            villager.setMood(Mood.WAVE, 40);
            villager.getLookControl().setLookAt(giver, 30.0F, 30.0F);
            greeted++;
            if (dist < nearestDist) {
                nearestDist = dist;
                nearest = villager;
            }
        }
        if (nearest != null) ColonyManager.get().taunt(level, colony, "hello", nearest, 0);
    }

    /**
     * Effects of a gift on the giver colony's relations: it eases feuds, counts toward settling an ultimatum,
     * and makes colonies already on bad terms with the giver colony jealous.
     */
    private static void onGiftRivalry(ServerLevel level, ColonyState giverColony, ServerPlayer giver) {
        long now = level.getGameTime();
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other == giverColony || other.destroyed) continue;
            int rel = giverColony.relation(other.id);
            // A gift eases an existing feud by 5. Reconciliation renown goes to the giver only if
            // that gift pushed the relation to FEUD_END or above.
            if (feuding(giverColony, other)) {
                changeRelation(level, giverColony, other, 5);
                if (!feuding(giverColony, other)) {
                    RenownEvents.onReconciled(level, giver, giverColony, other);
                }
                continue;
            }
            // During an ultimatum a gift does not move the relation. It only marks this side. The
            // jealousy branch below is skipped for that pair.
            if (ultimatumSince(giverColony, other) >= 0) {
                // Only gifts from friends or heroes count; once both sides have one, the ultimatum is settled.
                if (!isFriend(giverColony, giver) && !isHero(level, giverColony, giver)) continue;
                // Each colony marks its own side under the other's id. Only when both colonies
                // carry a mark is the ultimatum settled.
                giverColony.stats.put(ULTIMATUM_GIFT_STAT + other.id, 1);
                if (other.stat(ULTIMATUM_GIFT_STAT + giverColony.id) > 0) {
                    settleUltimatum(level, giverColony, other, giver);
                } else if (cooldownReady("ultgift:" + giverColony.id + ":" + other.id + ":" + giver.getUUID(), now, 1_200)) {
                    giver.sendSystemMessage(Component.translatable("elnofen.feud.gift_heard",
                            giverColony.displayName(), other.displayName()));
                }
                ColonyManager.markDirty(level);
                continue;
            }
            // The relation is read before any change in this loop. Gifting to a colony costs 2
            // relation with every colony it is at -20 or worse with, and that can itself trigger
            // an ultimatum through syncFeud.
            if (rel <= NEUTRAL_MIN) {
                changeRelation(level, giverColony, other, -2);
                if (cooldownReady("jealous:" + other.id + ":" + giver.getUUID(), now, 24_000)) {
                    Network.toast(giver, Network.TOAST_WARN, "elnofen.feud.toast.jealous",
                            "elnofen.feud.jealous", other.displayName(), giverColony.displayName());
                }
            }
        }
    }

    /** Lifts the ultimatum and raises the relation by {@link #ULTIMATUM_PEACE_BONUS}. */
    private static void settleUltimatum(ServerLevel level, ColonyState a, ColonyState b, ServerPlayer peacemaker) {
        // clearUltimatum also drops both gift marks, so a later ultimatum starts with none.
        clearUltimatum(a, b);
        int before = a.relation(b.id);
        // The relation is set directly, so syncFeud does not run here. From -50 the pair reaches
        // -35, still below FEUD_THRESHOLD, so the next relation change issues a fresh ultimatum.
        a.setRelation(b.id, Math.min(100, before + ULTIMATUM_PEACE_BONUS));
        b.setRelation(a.id, a.relation(b.id));
        ColonyManager.markDirty(level);
        feudNews(level, a, b, "elnofen.feud.ultimatum_settled",
                "elnofen.feud.toast.ultimatum_settled", 3, peacemaker.getDisplayName());
        RenownEvents.onReconciled(level, peacemaker, a, b);
        LOGGER.info("elnofen: ультиматум {} → {} снят подарками игрока {} (отношение {} → {})",
                a, b, peacemaker.getName().getString(), before, a.relation(b.id));
    }

    /** Whether the capital has the all-enemies switch set. */
    public static boolean allEnemies(ServerLevel level) {
        ColonyState capital = ColonyManager.capital(level);
        return capital != null && capital.stat(ALL_ENEMIES_KEY) > 0;
    }

    /** Online players in creative or spectator mode are exempt from enforced enmity. */
    public static boolean exemptFromEnmity(ServerLevel level, UUID id) {
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
        return player != null && (player.isCreative() || player.isSpectator());
    }

    /** Caps the player's reputation at {@link #ENEMY_CAP}. */
    public static void enforceEnmity(ServerLevel level, ColonyState colony, ServerPlayer player) {
        if (player.isCreative() || player.isSpectator() || colony == null || colony.destroyed) return;
        int rep = colony.reputation(player.getUUID());
        if (rep > ENEMY_CAP) {
            colony.setReputation(player.getUUID(), ENEMY_CAP);
            touch(colony, player.getUUID(), level.getGameTime());
            ColonyManager.markDirty(level);
        }
    }

    /** Whether the capital has the relation lock set; it blocks negative relation changes. */
    public static boolean locked(ServerLevel level) {
        ColonyState capital = ColonyManager.capital(level);
        return capital != null && capital.stat(LOCK_KEY) > 0;
    }

    /** Sets the symmetric relation directly, ignoring the lock. */
    public static void forceRelation(ServerLevel level, ColonyState a, ColonyState b, int value) {
        if (a == null || b == null || a == b) return;
        // The relation is clamped to -100..100.
        int v = Math.max(-100, Math.min(100, value));
        a.setRelation(b.id, v);
        b.setRelation(a.id, v);
        ColonyManager.markDirty(level);
        syncFeud(level, a, b);
    }

    /** Shifts the symmetric relation by delta; negative deltas are ignored while relations are locked. */
    public static void changeRelation(ServerLevel level, ColonyState a, ColonyState b, int delta) {
        if (a == null || b == null || a == b || delta == 0) return;
        // The lock freezes only worsening. Positive changes still go through.
        if (delta < 0 && locked(level)) return;
        int before = a.relation(b.id);
        int after = Math.max(-100, Math.min(100, before + delta));
        // A change that is fully clamped away, such as +5 at 100, returns before syncFeud and
        // marks nothing dirty.
        if (after == before) return;
        a.setRelation(b.id, after);
        b.setRelation(a.id, after);
        ColonyManager.markDirty(level);
        syncFeud(level, a, b);
    }

    private static boolean feudFlag(ColonyState a, ColonyState b) {
        // A flag on either side counts as a feud.
        return a.stat(FEUD_STAT + b.id) > 0 || b.stat(FEUD_STAT + a.id) > 0;
    }

    /** An attack by one colony on another starts a feud right away, if there is none yet. */
    public static void hostileAct(ServerLevel level, ColonyState victim, ColonyState attacker) {
        if (victim == null || attacker == null || victim == attacker) return;
        if (feudFlag(victim, attacker)) return;
        declareFeud(level, victim, attacker, REASON_ASSAULT);
    }

    /** Remembers the latest grievance between the colonies as the feud reason. */
    public static void noteGrievance(ServerLevel level, ColonyState a, ColonyState b, int reason) {
        if (a == null || b == null || a == b || reason <= REASON_NONE) return;
        a.stats.put(FEUD_REASON_STAT + b.id, reason);
        b.stats.put(FEUD_REASON_STAT + a.id, reason);
        ColonyManager.markDirty(level);
    }

    public static int reasonOf(ColonyState a, ColonyState b) {
        if (a == null || b == null) return REASON_NONE;
        // The larger of the two stored reasons wins.
        return Math.max(a.stat(FEUD_REASON_STAT + b.id), b.stat(FEUD_REASON_STAT + a.id));
    }

    public static Component reasonText(int reason) {
        // The reason is clamped to 0..9, so the translation key always names a defined reason.
        return Component.translatable("elnofen.feud.reason." + Math.max(0, Math.min(9, reason)));
    }

    /** Tick the ultimatum between the colonies was issued, or -1 if there is none. */
    public static long ultimatumSince(ColonyState a, ColonyState b) {
        if (a == null || b == null) return -1;
        Integer marker = a.stats.get(FEUD_ULTIMATUM_STAT + b.id);
        if (marker == null) marker = b.stats.get(FEUD_ULTIMATUM_STAT + a.id);
        return marker == null ? -1 : marker;
    }

    private static void clearUltimatum(ColonyState a, ColonyState b) {
        a.stats.remove(FEUD_ULTIMATUM_STAT + b.id);
        b.stats.remove(FEUD_ULTIMATUM_STAT + a.id);
        a.stats.remove(ULTIMATUM_GIFT_STAT + b.id);
        b.stats.remove(ULTIMATUM_GIFT_STAT + a.id);
    }

    /**
     * Starts a feud: the relation drops to at most {@link #WARY_MIN}, any ultimatum is cleared and nearby players
     * are told.
     *
     * @param reason feud reason to remember, or {@link #REASON_NONE}
     */
    public static void declareFeud(ServerLevel level, ColonyState a, ColonyState b, int reason) {
        // Declaring a feud twice does nothing, because the feud flag is checked first.
        if (a == null || b == null || a == b || feudFlag(a, b)) return;
        // The relation is only ever lowered here. A pair at -25 goes to -40, and a pair at -60
        // stays at -60. b then copies a's value, so the pair stays symmetric.
        a.setRelation(b.id, Math.min(a.relation(b.id), WARY_MIN));
        b.setRelation(a.id, a.relation(b.id));
        clearUltimatum(a, b);
        if (reason > REASON_NONE) {
            a.stats.put(FEUD_REASON_STAT + b.id, reason);
            b.stats.put(FEUD_REASON_STAT + a.id, reason);
        }
        a.stats.put(FEUD_STAT + b.id, 1);
        b.stats.put(FEUD_STAT + a.id, 1);
        ColonyManager.markDirty(level);
        int known = reasonOf(a, b);
        if (known > REASON_NONE) {
            feudNews(level, a, b, "elnofen.feud.started.reason",
                    "elnofen.feud.toast.started", 2, reasonText(known));
        } else {
            feudNews(level, a, b, "elnofen.feud.started", "elnofen.feud.toast.started", 2);
        }
        LOGGER.info("elnofen: вражда {} и {} ({}, причина {})", a, b, a.relation(b.id), known);
        ColonyEvents.post(new Feud.FeudStarted(a, b));
    }

    /** Removes the feud marks, reason and ultimatum from both colonies. */
    private static void endFeud(ServerLevel level, ColonyState a, ColonyState b, boolean announce) {
        a.stats.remove(FEUD_STAT + b.id);
        b.stats.remove(FEUD_STAT + a.id);
        a.stats.remove(FEUD_REASON_STAT + b.id);
        b.stats.remove(FEUD_REASON_STAT + a.id);
        clearUltimatum(a, b);
        ColonyManager.markDirty(level);
        if (announce) {
            feudNews(level, a, b, "elnofen.feud.ended", "elnofen.feud.toast.ended", 3);
        }
        LOGGER.info("elnofen: {} и {} помирились ({})", a, b, a.relation(b.id));
        ColonyEvents.post(new Feud.FeudEnded(a, b));
    }

    /** Ends a feud without news. */
    public static void endFeudQuietly(ServerLevel level, ColonyState a, ColonyState b) {
        if (a == null || b == null || a == b) return;
        if (feudFlag(a, b)) endFeud(level, a, b, false);
    }

    /**
     * Keeps the feud state in line with the relation: below {@link #FEUD_THRESHOLD} an ultimatum is issued and,
     * after {@link #ULTIMATUM_TICKS}, a feud declared; at {@link #FEUD_END} or above the feud or ultimatum ends.
     */
    public static void syncFeud(ServerLevel level, ColonyState a, ColonyState b) {
        if (a == null || b == null || a == b) return;
        int rel = a.relation(b.id);
        boolean feud = feudFlag(a, b);
        long now = level.getGameTime();
        // Ultimatums start below -30 and end at -20 or above. Between the two, an existing feud or
        // ultimatum stays as it is.
        if (!feud && rel < FEUD_THRESHOLD) {
            long since = ultimatumSince(a, b);
            if (since < 0) {
                // Ticks are stored as int because stats hold ints. A marker of 0 still counts as
                // an issued ultimatum, since ultimatumSince reports "none" as -1.
                a.stats.put(FEUD_ULTIMATUM_STAT + b.id, (int) now);
                b.stats.put(FEUD_ULTIMATUM_STAT + a.id, (int) now);
                ColonyManager.markDirty(level);
                int known = reasonOf(a, b);
                feudNews(level, a, b, "elnofen.feud.ultimatum",
                        "elnofen.feud.toast.ultimatum", 1, reasonText(known));
                LOGGER.info("elnofen: {} предъявила ультиматум {} ({}, причина {}): сутки на примирение",
                        a, b, rel, known);
                ColonyEvents.post(new Feud.Ultimatum(a, b));
            } else if (now - since >= ULTIMATUM_TICKS) {
                declareFeud(level, a, b, reasonOf(a, b));
            }
        } else if (feud && rel >= FEUD_END) {
            endFeud(level, a, b, true);
        } else if (!feud && rel >= FEUD_END && ultimatumSince(a, b) >= 0) {
            clearUltimatum(a, b);
            ColonyManager.markDirty(level);
            feudNews(level, a, b, "elnofen.feud.ultimatum_lifted",
                    "elnofen.feud.toast.ultimatum_lifted", 3);
            LOGGER.info("elnofen: ультиматум {} → {} снят ({})", a, b, rel);
        }
    }

    /** Chat message and toast to non-spectators within {@link #FEUD_NEWS_RADIUS} of either altar. */
    static void feudNews(ServerLevel level, ColonyState a, ColonyState b,
            String key, String titleKey, int kind) {
        feudNews(level, a, b, key, titleKey, kind, null);
    }

    /** Feud news with an extra message argument, e.g. the feud reason. */
    static void feudNews(ServerLevel level, ColonyState a, ColonyState b, String key, String titleKey,
            int kind, @Nullable Component extra) {
        Component text = extra == null
                ? Component.translatable(key, a.displayName(), b.displayName())
                : Component.translatable(key, a.displayName(), b.displayName(), extra);
        Component title = Component.translatable(titleKey);
        double rr = FEUD_NEWS_RADIUS * FEUD_NEWS_RADIUS;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) continue;
            boolean nearAltar = (a.altarPos != null && player.blockPosition().distSqr(a.altarPos) <= rr)
                    || (b.altarPos != null && player.blockPosition().distSqr(b.altarPos) <= rr);
            if (nearAltar) {
                player.sendSystemMessage(text);
                Network.toast(player, kind, title, text);
            }
        }
    }

    public static boolean feuding(ColonyState a, ColonyState b) {
        return a != null && b != null && a != b && feudFlag(a, b);
    }

    /** Whether the villager is alive and belongs to a colony this colony is feuding with. */
    public static boolean enemies(ColonyState colony, WarVillager other) {
        if (colony == null || other == null || !other.isAlive()) return false;
        int otherId = other.getColonyId();
        // Ids of 0 or below never count as a colony here.
        return otherId > 0 && otherId != colony.id && colony.stat(FEUD_STAT + otherId) > 0;
    }

    public static boolean enemies(WarVillager me, WarVillager other) {
        return enemies(ColonyManager.colonyOf(me), other);
    }

    /** Whether the villager is away on a settler, convoy, raid, escort, duty or pursuit task. */
    public static boolean onMission(WarVillager villager) {
        return Expansion.isSettler(villager) || Frontier.isConvoy(villager)
                || Feud.isRaider(villager) || EscortBehavior.isEscorting(villager)
                || Duty.any(villager) || Pursuit.chasing(villager);
    }

    /** Diplomacy tick: threat floors, the daily pass per colony, fragmentation of fallen capitals, sub-systems. */
    public static void tickAll(ServerLevel level, List<ColonyState> colonies, long now) {
        int day = (int) (level.getOverworldClockTime() / 24000L);
        // Work on a copy: fragmentation removes colonies from the list.
        List<ColonyState> snapshot = new ArrayList<>(colonies);
        // Pruning runs on any call whose tick falls in the first 100 ticks of each 1200-tick
        // period, not only on exact multiples.
        if (now % COOLDOWNS_PRUNE_EVERY < 100 && !COOLDOWNS.isEmpty()) pruneCooldowns(now);
        Warnings.tickAll(now);
        for (ColonyState colony : new ArrayList<>(colonies)) {
            if (!colony.asleep && !colony.destroyed) applyThreatFloor(level, colony, now);
            // The daily pass runs once per overworld day.
            int stamp = colony.stat("diplo_day");
            // The day is stored as day + 1 so that 0 means "never stamped". The first sight of a
            // colony only stamps it, and the first daily pass comes on the next day change. Day 0
            // is stored as 1.
            if (stamp == 0) colony.stats.put("diplo_day", day + 1);
            else if (day + 1 != stamp) {
                colony.stats.put("diplo_day", day + 1);
                tickDaily(level, colony, snapshot, now);
            }
            // A fallen capital breaks apart once, 20000 ticks after its destruction. The
            // "fragmented" stat keeps it from running again.
            if (colony.destroyed && colony.isCapital() && colony.stat("fragmented") == 0
                    && now - colony.destroyedTick >= 20000L) {
                fragment(level, colony, snapshot);
            }
        }
        Feud.tick(level, snapshot, now);
        Relief.tick(level, snapshot, now);
        Expansion.tick(level, snapshot, now);
        Frontier.tickActive(level, now);
        Membership.tickDuty(level, snapshot, now);
    }

    /** While a player report is fresh and threat is high, applies the threat floor to players near the report. */
    public static void applyThreatFloor(ServerLevel level, ColonyState colony, long now) {
        if (!colony.playerReportFresh(now) || colony.threat < THREAT_WARY) return;
        for (ServerPlayer player : ColonyManager.get().runtime(colony).nearPlayers(level, colony)) {
            if (player.blockPosition().closerThan(colony.lastPlayerPos, 64)) {
                applyThreatFloor(level, colony, player, now);
            }
        }
    }

    /**
     * Lowers a visible player's reputation to just below the stage matching the colony's threat, if the player has
     * a deed or a recent warning.
     */
    public static void applyThreatFloor(ServerLevel level, ColonyState colony, Player who, long now) {
        int floor;
        // The floor sits one point below the stage's lowest value. Threat 85+ gives -71 (WAR), 60+
        // gives -41 (HOSTILE), and 35+ gives -21 (WARY).
        if (colony.threat >= THREAT_WAR) floor = HOSTILE_MIN - 1;
        else if (colony.threat >= THREAT_HOSTILE) floor = WARY_MIN - 1;
        else if (colony.threat >= THREAT_WARY) floor = NEUTRAL_MIN - 1;
        else return;

        if (Observers.unseen(who)) return;
        UUID player = who.getUUID();
        // Every visible player in range is noted as seen, even one who is then spared the floor.
        if (who instanceof ServerPlayer sp) WarMachine.noteSeen(level, colony, sp, now, true);
        if (!Justice.hasDeed(colony, player) && !Justice.warnedWithin(colony, player, now, Warnings.repeatTicks())) {
            return;
        }

        int reputation = colony.reputation(player);
        if (reputation <= floor) return;
        // The floor is applied directly: it is not scaled, not shared with teammates, and does not
        // touch the player. Reputation already at or below the floor is never raised.
        ColonyManager.get().changeReputation(level, colony, player, floor - reputation);
    }

    /** Daily recovery step of a low reputation: 2 with a strong reputation gain modifier, otherwise 1. */
    private static int forgiveStep(ServerLevel level, UUID player) {
        PlayerProgress progress = PlayerSavedData.get(level.getServer()).players.get(player);
        float decay = progress != null ? progress.modifier(Effect.REPUTATION_GAIN) : 1.0f;
        // A REPUTATION_GAIN modifier of 1.5 or more doubles daily recovery. Players with no saved
        // progress use 1.0 and get 1.
        return decay >= 1.5f ? 2 : 1;
    }

    /**
     * Daily pass of one colony: reputations drift toward {@link #FRIEND_REP} (clean players) or
     * {@link #DRIFT_BASE}; villages pay tribute or secede; relations with other colonies drift.
     */
    private static void tickDaily(ServerLevel level, ColonyState colony, List<ColonyState> colonies, long now) {
        // This iterates a copy of the keys because reputation listeners can write back into the
        // map during the change.
        for (UUID player : new ArrayList<>(colony.reputation.keySet())) {
            int rep = colony.reputation(player);
            // Clean players drift up toward 40 and others toward -10. A clean player at 39 gains 1
            // and becomes a FRIEND.
            int base = clean(colony, player, now) ? FRIEND_REP : DRIFT_BASE;
            if (rep == base) continue;
            if (interactedRecently(colony, player, now)) continue;
            int d;
            if (rep > base) {
                // With slowed decay, every other day is skipped.
                if ((now / 24_000) % 2 == 0
                        && PlayerProgress.modifier(level.getServer(), player, Effect.REP_DECAY) <= 0.5f) {
                    continue;
                }
                d = -1;
            } else {
                // The recovery never overshoots the target. At -12 with a step of 2 the player
                // lands exactly on -10.
                d = Math.min(forgiveStep(level, player), base - rep);
            }
            // Drift goes straight to ColonyManager without touching, so the drift does not pause
            // itself.
            ColonyManager.get().changeReputation(level, colony, player, d);
        }
        Justice.tickDaily(level, colony, now);
        // Reputation drift and justice still run for destroyed colonies. Tribute, secession and
        // relations do not.
        if (colony.destroyed) return;

        if (colony.isVillage()) {
            ColonyState mother = ColonyManager.colony(level, colony.parentId);
            if (mother != null && mother != colony && !mother.destroyed
                    && maySecede(level, colony, mother, now)) {
                // A village that secedes pays no tribute on that day.
                secede(level, colony, mother);
            } else if (mother != null && mother != colony && !mother.destroyed) {
                // Tribute: a tenth of each resource goes to the parent, as far as it can take it.
                int given = 0;
                for (Resource resource : new Resource[] {Resource.WOOD, Resource.STONE, Resource.FOOD, Resource.IRON}) {
                    // Each resource gives a tenth, rounded down. 95 wood sends 9, and stocks below
                    // 10 send nothing.
                    int part = colony.get(resource) / 10;
                    if (part > 0) {
                        int accepted = Economy.credit(mother, resource, part, "tribute");
                        // Only what the parent accepted is taken, so a full parent leaves the
                        // village's stock untouched.
                        colony.set(resource, colony.get(resource) - accepted);
                        given += accepted;
                    }
                }
                if (given > 0) {
                    colony.stat("tribute_sent", given);
                    mother.stat("tribute_received", given);
                    // Tribute paid that day raises the village's relation with its parent by 2.
                    changeRelation(level, colony, mother, 2);
                    if (!colony.asleep) ColonyManager.get().taunt(level, colony, "tribute");
                }
            }
        }

        Frontier.tickConvoys(level, colony, colonies, now);
        for (ColonyState other : colonies) {
            // Each unordered pair drifts once per daily pass, from the colony with the lower id.
            // Skipping the higher-id side stops the same pair drifting twice.
            if (other == colony || other.id <= colony.id || other.destroyed) continue;
            changeRelation(level, colony, other, dailyDrift(level, colony, other, now));
        }
        ColonyManager.markDirty(level);
    }

    /** Food below a fifth of the food cap. */
    private static boolean starving(ColonyState colony) {
        // Integer division: with a food cap of 100 the colony starves below 20.
        return colony.get(Resource.FOOD) < colony.cap(Resource.FOOD) / 5;
    }

    /**
     * A large, old, distant village with a cause (heavy tribute, poor relation or hunger) secedes by chance,
     * more likely while the parent is at war or asleep, and only while there is room for another state.
     */
    private static boolean maySecede(ServerLevel level, ColonyState village, ColonyState mother, long now) {
        if (village.alive() < SECEDE_MIN_POP) return false;
        // Ten days are 240000 ticks.
        if (now - village.foundedTick < SECEDE_MIN_DAYS * 24_000L) return false;
        if (ColonyManager.stateCount(level) >= Balance.maxStates()) return false;
        if (village.altarPos == null || mother.altarPos == null) return false;
        // With a maximal village distance of 400 the village must be at least 300 blocks away. The
        // comparison is on squared horizontal distance.
        double minDist = SECEDE_MIN_DIST_SHARE * Balance.villageMaxDistance();
        if (horizontalDistSqr(village.altarPos, mother.altarPos) < minDist * minDist) return false;

        boolean cause = village.stat("tribute_sent") >= SECEDE_TRIBUTE
                || village.relation(mother.id) < SECEDE_RELATION
                || starving(village);
        if (!cause) return false;

        // The base chance is 0.08, or 0.23 with a weak parent, and both are multiplied by
        // feudChance.
        float chance = SECEDE_CHANCE;
        if (mother.warActive() || mother.asleep) chance += SECEDE_CHANCE_WEAK_CAPITAL;
        return level.getRandom().nextFloat() < chance * (float) Config.feudChance;
    }

    private static void secede(ServerLevel level, ColonyState village, ColonyState mother) {
        // The village is turned into a capital by direct field writes. The relation of 10 is set
        // without syncFeud or the lock, and the day stamp starts the SECEDE_GRUDGE_DAYS grudge.
        village.kind = ColonyState.Kind.CAPITAL;
        village.parentId = 0;
        village.ruler = null;
        village.rulerSpec = "";
        village.setRelation(mother.id, SECEDE_RELATION_AFTER);
        mother.setRelation(village.id, SECEDE_RELATION_AFTER);
        village.stats.put(SECEDED_STAT, 1);
        village.stats.put(FORMER_PARENT_STAT, mother.id);
        village.stats.put(SECEDED_DAY_STAT, (int) (level.getOverworldClockTime() / 24_000L));
        ColonyManager.markDirty(level);
        ColonyManager.announceAllWar(level.getServer(), Component.translatable(
                "elnofen.colony.seceded", village.displayName(), mother.displayName()));
        if (!village.asleep) ColonyManager.get().taunt(level, village, "seceded");
        LOGGER.info("elnofen: деревня {} объявила независимость от {} (людей {}, дани отдано {}, отношение {})",
                village, mother, village.alive(), village.stat("tribute_sent"), village.relation(mother.id));
    }

    /** Days since one of the pair seceded from the other, or -1. */
    private static int daysSinceSecession(ServerLevel level, ColonyState a, ColonyState b) {
        ColonyState seceded = a.stat(FORMER_PARENT_STAT) == b.id ? a
                : b.stat(FORMER_PARENT_STAT) == a.id ? b : null;
        if (seceded == null) return -1;
        return (int) (level.getOverworldClockTime() / 24_000L) - seceded.stat(SECEDED_DAY_STAT);
    }

    /** Sum of wood, stone, food and iron. */
    private static int wealth(ColonyState colony) {
        return colony.get(Resource.WOOD) + colony.get(Resource.STONE)
                + colony.get(Resource.FOOD) + colony.get(Resource.IRON);
    }

    /**
     * Daily change of the relation between two colonies from grievances: hunger next to wealth, envy, differing
     * villager types, war, borders, a recent secession and random incidents. Parent and child drift up.
     */
    private static int dailyDrift(ServerLevel level, ColonyState a, ColonyState b, long now) {
        boolean kin = a.parentId == b.id || b.parentId == a.id;
        int sum = 0;
        // Hunger (weight 5), borders (3) and envy (2) compete for the reason. A later grievance
        // only replaces an earlier one of lower weight, but an incident always replaces it.
        int adjust = 0; // feud reason of the heaviest grievance
        int adjustWeight = 0;
        String log = "";

        int wa = wealth(a);
        int wb = wealth(b);
        // Hunger counts when a starving side faces a neighbour with at least 200 wealth and at
        // least twice its own. For example, a starving colony at 150 next to one at 300 gives -5.
        if ((starving(a) && wb >= 200 && wb >= wa * 2) || (starving(b) && wa >= 200 && wa >= wb * 2)) {
            sum -= 5;
            log += " голод";
            if (adjustWeight < 5) { adjust = REASON_HUNGER; adjustWeight = 5; }
        }
        if (!kin) {
            int big = Math.max(wa, wb);
            int small = Math.min(wa, wb);
            // For non-kin the same wealth gap usually triggers envy too, so hunger next to wealth
            // often costs -7 before scaling.
            if (big >= 200 && big >= small * 2) { sum -= 2; log += " зависть"; if (adjustWeight < 2) { adjust = REASON_ENVY; adjustWeight = 2; } }
            if (a.villagerType != null && b.villagerType != null && !a.villagerType.equals(b.villagerType)) {
                sum -= 1;
                log += " вера";
            }
            if (a.warActive() || b.warActive()) { sum -= 2; log += " война"; }
        }
        // Overlapping borders cost 2 (1 for kin). Mere neighbours cost 1. The else keeps the two
        // from adding up.
        if (bordersOverlap(a, b)) { sum -= kin ? 1 : 2; log += " границы"; if (adjustWeight < 3) { adjust = REASON_LAND; adjustWeight = 3; } }
        else if (bordering(level, a, b)) { sum -= 1; log += " соседство"; }
        int sinceSecession = daysSinceSecession(level, a, b);
        // The grudge applies on days 0 through 4 after secession, one point a day.
        if (sinceSecession >= 0 && sinceSecession < SECEDE_GRUDGE_DAYS) { sum -= 1; log += " обида"; }
        // Kin never have incidents. The chance is 0.03 times feudChance per pair per day.
        if (!kin && level.getRandom().nextFloat() < INCIDENT_CHANCE * Config.feudChance) {
            sum -= 3;
            log += " стычка";
            adjust = REASON_INCIDENT;
            ColonyEvents.post(new Feud.Incident(a, b));
            feudNews(level, a, b, "elnofen.feud.incident", "elnofen.feud.toast.incident", 1);
        }

        int delta;
        if (kin) {
            // Kin drift up without grievances and fall by at most 2 a day with them.
            delta = sum == 0 ? 2 : 1 + Math.max(-3, Math.round(sum * (float) Config.feudChance / 2f));
        } else {
            // Siblings (same parent) start one step milder than the configured drift, never above 0.
            boolean siblings = a.parentId > 0 && a.parentId == b.parentId;
            // With feudDriftBase -1 siblings get 0, and with -3 they get -2. A positive configured
            // base becomes 0 for siblings, never positive.
            int base = siblings ? Math.min(0, Config.feudDriftBase + 1) : Config.feudDriftBase;
            // With feudDriftBase -1, sum -3 and feudChance 1 this gives -4. With feudChance 0.5 it
            // gives -1 + round(-1.5) = -2.
            delta = base + Math.round(sum * (float) Config.feudChance);
            // A pair below zero with no grievances and a zero drift recovers by 1 a day instead of
            // standing still.
            if (delta == 0 && sum == 0 && a.relation(b.id) < 0) delta = 1;
        }

        // The reason is recorded only when the pair's relation actually falls that day.
        if (delta < 0 && adjust > REASON_NONE) noteGrievance(level, a, b, adjust);
        if (delta < 0 && !log.isEmpty()) {
            LOGGER.info("elnofen: отношения {} и {}: {} ({} →{})",
                    a, b, delta, a.relation(b.id), log);
        }
        return delta;
    }

    /** Altars closer than {@link #BORDER_DISTANCE}, or overlapping borders. */
    private static boolean bordering(ServerLevel level, ColonyState a, ColonyState b) {
        // 600 is BORDER_DISTANCE, compared squared.
        if (a.altarPos != null && b.altarPos != null
                && horizontalDistSqr(a.altarPos, b.altarPos) < 600.0 * 600) return true;
        return bordersOverlap(a, b);
    }

    /** Any two standing non-ring buildings of the colonies within 40 blocks of each other. */
    private static boolean bordersOverlap(ColonyState a, ColonyState b) {
        for (Building building : a.buildings) {
            if (building.type.isRing() || building.state == Building.State.DESTROYED) continue;
            BlockPos p = building.center();
            for (Building other : b.buildings) {
                if (other.type.isRing() || other.state == Building.State.DESTROYED) continue;
                // Building centres closer than 40 blocks count as overlapping borders.
                if (horizontalDistSqr(p, other.center()) < 40.0 * 40) return true;
            }
        }
        return false;
    }

    /**
     * A fallen capital breaks apart: each child village either becomes an independent state (by chance, while
     * there is room for another state) or is dissolved together with its residents.
     */
    private static void fragment(ServerLevel level, ColonyState capital, List<ColonyState> colonies) {
        // The flag is set first, so the fragmentation happens once even if this pass is
        // interrupted later.
        capital.stats.put("fragmented", 1);
        ColonyManager colonyManager = ColonyManager.get();
        int dissolved = 0;
        int freed = 0;
        for (ColonyState child : new ArrayList<>(colonies)) {
            if (child.parentId != capital.id || child == capital) continue;
            // Each child has an even chance to go free, and only while the state count is below
            // the limit. Otherwise it is dissolved.
            if (!level.getRandom().nextBoolean()
                    && ColonyManager.stateCount(level) < Balance.maxStates()) {
                child.kind = ColonyState.Kind.CAPITAL;
                child.parentId = 0;
                freed++;
                continue;
            }
            for (WarVillager villager : colonyManager.aliveMembers(level, child)) {
                villager.setMood(Mood.RUN, 80);
                // Residents are discarded, not killed, so no death events fire for them. The
                // member lists are cleared before ColonyFell is posted.
                villager.discard();
            }
            child.members.clear();
            child.dormant.clear();
            ColonyEvents.post(new ColonyEvents.ColonyFell(child));
            colonyManager.removeColony(level, child);
            // This removes the child from the caller's list, which is tickAll's snapshot.
            colonies.remove(child);
            dissolved++;
        }
        ColonyManager.markDirty(level);
        ColonyManager.announceAllWar(level.getServer(), Component.translatable(
                "elnofen.colony.fragmented", capital.displayName(), dissolved, freed));
        LOGGER.info("elnofen: столица {} пала: распалось {}, независимых {}", capital, dissolved, freed);
    }

    public static void register() {
        // This guard stops a second call from subscribing every handler twice, which would double
        // all effects.
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.ReputationChanged.class, Relations::onReputationChanged);
        ColonyEvents.subscribe(ColonyEvents.PlayerSpotted.class, Relations::onPlayerSpotted);

        ColonyEvents.subscribe(ColonyEvents.AltarHit.class, event -> {
            if (event.player() instanceof ServerPlayer player
                    && player.level() instanceof ServerLevel level) {
                // Hitting the altar costs 3 reputation and provokes the colony.
                changeReputation(level, event.colony(), player.getUUID(), -3);
                provoke(event.colony(), level.getGameTime());
            }
        });
        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, event -> {
            if (event.killer() != null && event.villager().level() instanceof ServerLevel level) {
                provoke(event.colony(), level.getGameTime());
            }
        });
        ColonyEvents.subscribe(ColonyEvents.BuildingDestroyed.class, event -> {
            ColonyState colony = event.colony();
            if (colony.altarPos != null) {
                // Provoked for 12000 ticks counted from when a player was last seen.
                PROVOKED.merge(colony.id, colony.lastPlayerSeenTick + 12_000L, Math::max);
            }
        });
        ColonyEvents.subscribe(ColonyEvents.StandingChanged.class, Relations::onStandingChanged);
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, Relations::onColonyFell);
        ColonyEvents.subscribe(ColonyEvents.WarStateChanged.class, Relations::onWarStateChanged);
        ColonyEvents.subscribe(Feud.FeudStarted.class, e -> onFeudNews(e.colony(), e.other(), true));
        ColonyEvents.subscribe(Feud.FeudEnded.class, e -> onFeudNews(e.colony(), e.other(), false));

        LivingDeathEvent.BUS.addListener(Relations::onLivingDeath);
        BlockEvent.BreakEvent.BUS.addListener(Relations::onBlockBreak);
        Feud.register();
        Expansion.register();
        Arson.register();
        Warnings.register();
        Sides.register();
        Membership.register();
    }

    /** Tells the online ruler of each realm involved that a feud started or ended. */
    private static void onFeudNews(ColonyState a, ColonyState b, boolean started) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || a == null || b == null) return;
        ServerLevel level = server.overworld();
        int reason = reasonOf(a, b);
        for (int i = 0; i < 2; i++) {
            ColonyState own = i == 0 ? a : b;
            ColonyState other = i == 0 ? b : a;
            if (!Realm.isRealm(own)) continue;
            ServerPlayer ruler = Realm.rulerPlayer(level, own);
            if (ruler == null) continue;
            Component text = started
                    ? Component.translatable("elnofen.feud.realm.text",
                            own.displayName(), other.displayName(), reasonText(reason))
                    : Component.translatable("elnofen.feud.realm_peace.text",
                            own.displayName(), other.displayName());
            Network.toast(ruler, started ? 2 : 3,
                    Component.translatable(started
                            ? "elnofen.feud.toast.started" : "elnofen.feud.toast.ended"), text);
            ruler.sendSystemMessage(text);
        }
    }

    private static void onReputationChanged(ColonyEvents.ReputationChanged e) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        int value = e.newValue();
        boolean capped = server != null && allEnemies(server.overworld())
                && !exemptFromEnmity(server.overworld(), e.player());
        // A clean player never falls below -19, which is still NEUTRAL. This does not apply while
        // the all-enemies cap holds for them.
        if (value < PASSIVE_FLOOR && server != null && !capped
                && clean(e.colony(), e.player(), server.overworld().getGameTime())) {
            // A player with a clean record never drops below neutral.
            e.colony().setReputation(e.player(), PASSIVE_FLOOR);
            ColonyManager.markDirty(server.overworld());
            value = PASSIVE_FLOOR;
        }
        // Stage toasts use the bare reputation, not the adjusted stage. They are suppressed while
        // the colony is at war or destroyed.
        Stage oldStage = stageOf(e.oldValue());
        Stage newStage = stageOf(value);
        if (oldStage != newStage && server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.player());
            if (player != null && !e.colony().warActive() && !e.colony().destroyed) {
                stageToast(player, e.colony(), newStage, value);
            }
        }
        // Reaching 80 only triggers the check. checkHero still requires enough completed quests.
        if (value >= HERO_REPUTATION && server != null) {
            ServerPlayer player = server.getPlayerList().getPlayer(e.player());
            if (player != null) checkHero(player.level(), e.colony(), player);
        }
    }

    /** No deed, no recent warning, and neither hurt nor murdered anyone in the colony recently. */
    public static boolean clean(ColonyState colony, UUID player, long now) {
        return !Justice.hasDeed(colony, player)
                && !Justice.warnedWithin(colony, player, now, Warnings.repeatTicks())
                && !Warnings.hurtRecently(colony, player, now)
                && !Warnings.murderedRecently(colony, player, now);
    }

    /**
     * Tick of the player's first contact with the colony, recorded on the first call. Stored in the player's
     * progress in seconds.
     */
    public static long firstContact(ServerPlayer player, ColonyState colony, long now) {
        PlayerProgress progress = PlayerProgress.get(player);
        String key = "first_contact:" + colony.id;
        int seconds = progress.stat(key);
        if (seconds <= 0) {
            // 0 means "not recorded", so the stored value is at least 1. Tick 12345 is stored as
            // 617 seconds and returned as 12340, rounded down to a whole second.
            seconds = (int) Math.max(1, now / 20);
            progress.setStat(key, seconds);
            PlayerProgress.markDirty(player.level().getServer());
        }
        return seconds * 20L;
    }

    /** A player who just became an enemy near the altar is reported and told. */
    private static void onStandingChanged(ColonyEvents.StandingChanged e) {
        if (e.newStatus() != 2 || e.colony().destroyed || e.colony().altarPos == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        ServerPlayer player = server != null ? server.getPlayerList().getPlayer(e.player()) : null;
        if (player == null || !(player.level() instanceof ServerLevel level)) return;
        if (player.blockPosition().distSqr(e.colony().altarPos) > 96.0 * 96.0) return;
        WarMachine.reportPlayer(level, e.colony(), player.blockPosition(), false, null);
        Network.toast(player, Network.TOAST_DANGER, "elnofen.rel.toast.enemy",
                "elnofen.rel.toast.enemy.text", e.colony().displayName());
        player.sendSystemMessage(Component.translatable("elnofen.rel.toast.enemy.text", e.colony().displayName()));
    }

    private static void stageToast(ServerPlayer player, ColonyState colony, Stage stage, int value) {
        byte kind = switch (stage) {
            case FRIEND -> 3;
            case NEUTRAL -> 0;
            case WARY -> 1;
            default -> 2;
        };
        // Locale.ROOT keeps the key the same under any server locale.
        String title = "elnofen.rel.toast." + stage.name().toLowerCase(Locale.ROOT);
        Network.toast(player, kind, title, "elnofen.rel.toast.text",
                colony.displayName(), value);
        player.sendSystemMessage(Component.translatable(title, colony.displayName(), value));
    }

    /** When the colony enters or leaves war, players within 160 blocks whose stage changes get a toast. */
    private static void onWarStateChanged(ColonyEvents.WarStateChanged e) {
        ColonyState colony = e.colony();
        boolean was = e.from() != ColonyState.WarState.PEACE && e.from() != ColonyState.WarState.REGROUP;
        // PEACE and REGROUP count as not at war.
        boolean now = e.to() != ColonyState.WarState.PEACE && e.to() != ColonyState.WarState.REGROUP;
        if (was == now || colony.destroyed || colony.altarPos == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.overworld();
        double rr = 160.0 * 160;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator() || player.blockPosition().distSqr(colony.altarPos) > rr) continue;
            int rep = colony.reputation(player.getUUID());
            Stage base = stageOf(rep);
            // This uses the bare reputation, and WARY or worse counts as WAR, so a toast goes out
            // only to players whose stage flips.
            Stage before = was && base.atLeast(Stage.WARY) ? Stage.WAR : base;
            Stage after = now && base.atLeast(Stage.WARY) ? Stage.WAR : base;
            if (before != after) stageToast(player, colony, after, rep);
        }
    }

    /** A non-friend sneaking inside the walls loses reputation. */
    private static void onPlayerSpotted(ColonyEvents.PlayerSpotted e) {
        if (!(e.player() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (!player.isCrouching() || !insideWalls(e.colony(), e.pos())) return;
        long now = level.getGameTime();
        // The friend check comes first, so friends do not use up the sneak cooldown.
        if (stage(e.colony(), player) == Stage.FRIEND
                || !cooldownReady("sneak:" + e.colony().id + ":" + player.getUUID(), now, 600)) return;
        changeReputation(level, e.colony(), player.getUUID(), -3);
        player.sendSystemMessage(Component.translatable("elnofen.rel.sneak", e.colony().displayName()), true);
    }

    /** When a capital falls, every other colony is provoked and turns against the culprits. */
    private static void onColonyFell(ColonyEvents.ColonyFell e) {
        ColonyState fallen = e.colony();
        // Session state is dropped for any fallen colony, including dissolved villages, before the
        // capital check.
        PROVOKED.remove(fallen.id);
        TOUCHED.remove(fallen.id);
        if (!fallen.isCapital() || !fallen.destroyed || fallen.altarPos == null) return;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        List<ServerPlayer> culprits = culprits(level, fallen, now);
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (colony == fallen) continue;
            provoke(colony, now);
            for (ServerPlayer player : culprits) {
                // The -60 goes straight to ColonyManager, so it is not shared with teammates and
                // loyalty does not block it.
                ColonyManager.get().changeReputation(level, colony, player.getUUID(), -60);
            }
        }
    }

    /**
     * Visible players within 64 blocks of the fallen altar who were WARY or worse, had a deed, or were the alarm
     * suspect. If there are none, the nearest non-friend in range.
     */
    private static List<ServerPlayer> culprits(ServerLevel level, ColonyState fallen, long now) {
        List<ServerPlayer> out = new ArrayList<>();
        if (fallen.altarPos == null) return out;
        ServerPlayer nearest = null;
        double best = 64.0 * 64;
        for (ServerPlayer player : level.players()) {
            if (!Observers.seen(player)) continue;
            double dist = player.blockPosition().distSqr(fallen.altarPos);
            if (dist > 64.0 * 64) continue;
            UUID id = player.getUUID();
            Stage stage = stage(fallen, player);
            if (stage.atLeast(Stage.WARY)
                    || Justice.hasDeed(fallen, id)
                    || fallen.alarmSuspectIs(id, now)) {
                out.add(player);
                continue;
            }
            // If no one qualifies, the nearest non-friend within 64 blocks is blamed. On equal
            // distances the later player in the list wins.
            if (stage != Stage.FRIEND && dist <= best) {
                best = dist;
                nearest = player;
            }
        }
        if (out.isEmpty() && nearest != null) out.add(nearest);
        return out;
    }

    /** Killing a monster near residents raises reputation, more when the monster was targeting a villager. */
    private static void onLivingDeath(LivingDeathEvent event) {
        if (!(event.getEntity() instanceof Enemy)) return;
        if (!(event.getSource().getEntity() instanceof ServerPlayer player)) return;
        if (!(player.level() instanceof ServerLevel level)) return;
        if (level.dimension() != Level.OVERWORLD) return;
        BlockPos pos = event.getEntity().blockPosition();
        Quests.onMobKill(level, player, pos);
        ColonyState colony = ColonyManager.nearestColony(level, pos, 96.0);
        if (colony == null || colony.asleep || colony.destroyed) return;
        // Residents within 16 blocks witness the kill; up to three of them cheer.
        int near = 0;
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            if (v.distanceToSqr(event.getEntity()) <= 16.0 * 16) {
                if (near < 3) v.setMood(Mood.HAPPY, 40);
                near++;
            }
        }
        if (near <= 0) return;
        // The cooldown is used up only when someone witnessed the kill.
        if (!cooldownReady("mobkill:" + colony.id + ":" + player.getUUID(), level.getGameTime(), 40)) return;
        float sway = PlayerProgress.modifier(player, Effect.MOB_KILL_REPUTATION);
        boolean guardian = event.getEntity() instanceof Mob mob && mob.getTarget() instanceof WarVillager;
        if (guardian) {
            sway *= PlayerProgress.modifier(player, Effect.DEFEND_VILLAGER);
            PlayerProgress.award(player, RenownSource.GUARDIAN, 2, colony);
        }
        // The gain is at least 1. Sway 0.4 gives round(0.8) = 1.
        changeReputation(level, colony, player.getUUID(), Math.max(1, Math.round(2 * sway)));
        colony.stat("defended", 1);
        player.sendSystemMessage(Component.translatable("elnofen.rel.mobkill", colony.displayName()), true);
        float abate = PlayerProgress.modifier(player, Effect.MOB_THREAT_RELIEF);
        if (abate > 0f && colony.threat > 0) {
            // Any positive relief lowers threat by at least 1. A relief of 0.3 still removes 1,
            // and threat never goes below 0.
            colony.threat = Math.max(0, colony.threat - Math.max(1, Math.round(abate)));
        }
    }

    /** Putting out a fire in a colony building raises reputation. */
    private static void onBlockBreak(BlockEvent.BreakEvent event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!(event.getPlayer() instanceof ServerPlayer player)) return;
        if (!event.getState().is(BlockTags.FIRE)) return;
        ColonyState colony = ColonyManager.nearestColony(level, event.getPos(), 96.0);
        if (colony == null || colony.asleep || colony.destroyed) return;
        if (buildingAt(colony, event.getPos(), 2) == null) return;
        if (!cooldownReady("fire:" + colony.id + ":" + player.getUUID(), level.getGameTime(), 100)) return;
        // A FIREFIGHTER modifier below 1/6 rounds to 0, and changeReputation then does nothing.
        // The renown is awarded anyway.
        changeReputation(level, colony, player.getUUID(), Math.round(
                3 * PlayerProgress.modifier(player, Effect.FIREFIGHTER)));
        PlayerProgress.award(player, RenownSource.FIRE_OUT, 4, colony);
        colony.stat("fires_put_out", 1);
        player.sendSystemMessage(Component.translatable("elnofen.rel.fire", colony.displayName()), true);
    }

    /** The built (neither planned nor destroyed) building containing the position, or {@code null}. */
    public static Building buildingAt(ColonyState colony, BlockPos pos, int margin) {
        for (Building b : colony.buildings) {
            if (b.state == Building.State.PLANNED || b.state == Building.State.DESTROYED) continue;
            if (b.contains(pos, margin, 12)) return b;
        }
        return null;
    }

    /** Stage of a player in a colony, from best to worst. */
    public enum Stage {
        FRIEND,
        NEUTRAL,
        WARY,
        HOSTILE,
        ENEMY,
        WAR;

        /**
         * Higher ordinals are worse, so this reads "at least as bad as other".
         */
        public boolean atLeast(Stage other) {
            return ordinal() >= other.ordinal();
        }

        public String key() {
            // Locale.ROOT keeps the key the same under any server locale.
            return "elnofen.rel.stage." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** How residents treat a player, from mildest to harshest. See {@link #standing}. */
    public enum Standing {
        GUEST,
        SUSPECT,
        ENEMY,
        OUTLAW;

        public String key() {
            return "elnofen.rel.standing." + name().toLowerCase(Locale.ROOT);
        }
    }
}
