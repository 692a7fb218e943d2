/*
 * Handles villagers' requests for promotion. mayAsk allows a request only near the next level,
 * never for the colony's advisor, and not within a per-villager cooldown kept in NEXT. ask records
 * that cooldown and then either decides on its own when the colony's auto_promote stat is set, or
 * puts a yes/no/always question to the ruler through Advisor.ask, with a callback. grant spends
 * food and raises the villager a level, and refuse shows disappointment.
 */
package ru.elnofen.core.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class Petitions {

    /**
     * 24000 ticks, that is 20 minutes at 20 ticks per second.
     */
    public static final int COOLDOWN = 20 * 60 * 20;

    /**
     * Share of the way from the current level's XP threshold to the next one that a villager must
     * reach before asking.
     */
    public static final float READY = 0.7F;

    /**
     * Levels start at 1, and LEVEL_XP[level - 1] is the XP at which a level begins, so the table
     * length is the top level.
     */
    public static final int MAX_LEVEL = WarVillager.LEVEL_XP.length;

    /**
     * Villager UUID to the earliest game tick at which it may ask again; kept only in memory.
     */
    private static final Map<UUID, Long> NEXT = new HashMap<>();

    public static final String AUTO_PROMOTE = "auto_promote";

    private Petitions() {}

    public static void resetStatics() {
        NEXT.clear();
    }


    /**
     * Four food per level, with at least level 1 counted: level 3 costs 12.
     */
    public static int cost(WarVillager villager) {
        return 4 * Math.max(1, villager.getLevel());
    }

    /**
     * If the current level starts at 10 XP and the next at 30, a villager with 24 XP scores (24 -
     * 10) / 20 = 0.7. Equal or inverted thresholds count as fully ready. This relies on the level
     * being at least 1.
     */
    public static float progress(WarVillager villager) {
        int level = villager.getLevel();
        if (level >= MAX_LEVEL) return 1;
        int from = WarVillager.LEVEL_XP[level - 1];
        int to = WarVillager.LEVEL_XP[level];
        return to <= from ? 1 : (villager.getXp() - from) / (float) (to - from);
    }

    public static boolean mayAsk(WarVillager villager, ColonyState colony, long now) {
        if (villager.getLevel() >= MAX_LEVEL || progress(villager) < READY) return false;
        if (villager.getUUID().equals(colony.advisor)) return false;
        Long next = NEXT.get(villager.getUUID());
        return next == null || next <= now;
    }

    public static void markAsked(WarVillager villager, long now) {
        // Once 256 entries exist, expired ones are dropped before inserting.
        if (NEXT.size() >= 256) {
            NEXT.values().removeIf(t -> t <= now);
        }
        NEXT.put(villager.getUUID(), now + COOLDOWN);
    }


    /**
     * Returns false without spending anything if food is short or the villager is at the top
     * level.
     */
    public static boolean grant(ServerLevel level, ColonyState colony,
                                WarVillager villager) {
        int cost = cost(villager);
        if (colony.get(Resource.FOOD) < cost || villager.getLevel() >= MAX_LEVEL) {
            return false;
        }
        colony.set(Resource.FOOD, colony.get(Resource.FOOD) - cost);
        int before = villager.getLevel();
        // Each pass adds the XP still missing to the next threshold (at least 1), up to four
        // passes, until the level changes.
        for (int guard = 0; guard < 4 && villager.getLevel() == before; guard++) {
            villager.addXp(Math.max(1, WarVillager.LEVEL_XP[before] - villager.getXp()));
        }
        villager.setMood(Mood.PARTY, 100);
        villager.setPhrase("elnofen.realm.phrase.petition_thanks", 100);
        colony.stat("petitions_granted", 1);
        ColonyManager.markDirty(level);
        return true;
    }

    public static void refuse(WarVillager villager) {
        villager.setMood(Mood.CRY, 80);
        villager.setPhrase("elnofen.realm.phrase.petition_refused", 80);
    }


    /**
     * Returns -2 when the colony is not a realm or has no ruler, -1 when it decided on its own,
     * and otherwise what Advisor.ask returns. The default answer is yes only if food covers the
     * cost plus 12 spare: a cost of 12 needs 24 food.
     */
    public static int ask(ServerLevel level, ColonyState colony, WarVillager villager) {
        if (!Realm.isRealm(colony) || colony.ruler == null) return -2;
        UUID id = villager.getUUID();
        int cost = cost(villager);
        // Option index: 0 = yes, 1 = no, 2 = always.
        int fallback = colony.get(Resource.FOOD) >= cost + 12 ? 0 : 1;
        // The cooldown is recorded before any decision, so it applies whether the request is
        // granted or refused.
        markAsked(villager, level.getGameTime());
        // In auto mode, a failed grant or too little food leads to a refusal, and the ruler is
        // told only about a promotion that went through.
        if (colony.stat(AUTO_PROMOTE) > 0) {
            if (fallback == 0 && grant(level, colony, villager)) {
                ServerPlayer ruler = level.getServer().getPlayerList().getPlayer(colony.ruler);
                if (ruler != null) {
                    ruler.sendSystemMessage(Component.translatable(
                            "elnofen.realm.promoted",
                            villager.getVillagerName(), villager.getLevel(), cost), true);
                }
            } else {
                refuse(villager);
            }
            return -1;
        }
        List<Component> options = List.of(
                Component.translatable("elnofen.realm.question.petition.yes", cost),
                Component.translatable("elnofen.realm.question.petition.no"),
                Component.translatable("elnofen.realm.question.petition.always", cost));
        // The callback finds the villager again by UUID, since it may have died meanwhile.
        // Choosing "always" turns on auto-promotion only when the ruler chose it, not the advisor,
        // and it also grants the current request.
        return Advisor.ask(level, colony, colony.ruler, Realm.Topic.PROMOTE,
                Component.translatable("elnofen.realm.question.petition"),
                Component.translatable("elnofen.realm.question.petition.text",
                        villager.getVillagerName(), villager.getLevel(),
                        villager.getLevel() + 1, cost, colony.get(Resource.FOOD)),
                options, fallback, 40 * 60,
                (lvl, col, choice, byAdvisor) -> {
                    Entity entity = lvl.getEntity(id);
                    WarVillager target =
                            entity instanceof WarVillager w && w.isAlive() ? w : null;
                    if (target == null || col == null) return;
                    if (choice == 2 && !byAdvisor) {
                        col.stats.put(AUTO_PROMOTE, 1);
                        ColonyManager.markDirty(lvl);
                    }
                    if (choice == 1 || !grant(lvl, col, target)) {
                        refuse(target);
                    }
                });
    }
}
