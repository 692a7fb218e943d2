/*
 * Tracks a timed trophy-collecting mode per colony, keyed by colony id in a static map of
 * deadlines. When a player dies, every awake colony nearby that has a war-party warrior close to
 * the body enters the mode unless the player carries a no-loot effect; the mode ends when its
 * deadline passes or when the colony sleeps or falls. register must be called for player deaths to
 * be seen and for the map to be cleaned on those colony events.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.event.entity.living.LivingDeathEvent;

import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Режим сбора трофеев: когда игрок гибнет рядом с воинами колонии, её отряд
 * на время собирает добычу.
 */
public final class Loot {
    private static final Logger LOGGER = LogUtils.getLogger();

    /// id колонии → игровое время окончания режима.
    private static final Map<Integer, Long> LOOT_UNTIL = new HashMap<>();

    private Loot() {
    }

    public static void resetStatics() {
        LOOT_UNTIL.clear();
    }

    public static void register() {
        LivingDeathEvent.BUS.addListener(Loot::onDeath);
        // Dropping the entry when a colony sleeps or falls ends the mode at once instead of
        // waiting for the deadline.
        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> LOOT_UNTIL.remove(e.colony().id));
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> LOOT_UNTIL.remove(e.colony().id));
    }

    private static void onDeath(LivingDeathEvent e) {
        if (e.getEntity() instanceof ServerPlayer p && p.level() instanceof ServerLevel sl) {
            onPlayerDeath(sl, p);
        }
    }

    /**
     * Для каждой бодрствующей колонии поблизости, у которой рядом с игроком есть воин,
     * включает режим трофеев (если у игрока нет защиты от него) и сообщает о поражении
     * игрока. Возвращает число колоний, перешедших в режим трофеев.
     */
    public static int onPlayerDeath(ServerLevel level, ServerPlayer player) {
        // With this effect active the colonies still learn of the defeat but no trophy mode
        // starts.
        boolean noLoot = PlayerProgress.modifier(player, Effect.NO_LOOT) > 0F;

        long now = level.getGameTime();
        double R2 = 48.0 * 48.0;
        ColonyManager mgr = ColonyManager.get();
        int woke = 0;
        for (ColonyState c : ColonyManager.colonies(level)) {
            if (c.asleep || c.destroyed || c.altarPos == null) {
                continue;
            }
            // Only colonies whose altar is within 144 blocks of the player are considered, and the
            // warrior must then be within 48 blocks.
            if (player.blockPosition().distSqr(c.altarPos) > 144.0 * 144.0) {
                continue;
            }
            WarVillager warrior = null;
            for (WarVillager w : mgr.aliveMembers(level, c)) {
                if (w.isAlive() && w.getJob().isWarParty() && w.distanceToSqr(player) <= R2) {
                    warrior = w;
                    break;
                }
            }
            if (warrior == null) {
                continue;
            }
            if (!noLoot) {
                activate(level, c, now);
                warrior.setMood(Mood.COIN, 60);
                mgr.taunt(level, c, "loot", warrior, 100L);
                woke++;
            }
            // The defeat event is posted for every colony with a warrior nearby, whether or not
            // the trophy mode was started.
            ColonyEvents.post(new ColonyEvents.PlayerDefeated(c, player));
        }
        return woke;
    }

    /**
     * Включает режим трофеев колонии на 600 тиков.
     */
    public static void activate(ServerLevel level, ColonyState c, long now) {
        // A repeated activation replaces the deadline rather than adding to it; activated at 1000
        // the mode lasts until 1600.
        LOOT_UNTIL.put(c.id, now + 600L);
        c.stat("loot_modes", 1);
        LOGGER.info("elnofen: {} — воины собирают трофеи ({} тиков)", c, 600);
    }

    public static boolean active(ColonyState c, long now) {
        if (c == null) {
            return false;
        }
        Long until = LOOT_UNTIL.get(c.id);
        if (until == null) {
            return false;
        }
        // Expired entries are removed when read, so the map shrinks lazily; a deadline of 1600 is
        // active at 1599 and inactive at 1600.
        if (until <= now) {
            LOOT_UNTIL.remove(c.id);
            return false;
        }
        return true;
    }

    /**
     * Собирает ли этот воин отряда сейчас трофеи.
     */
    public static boolean lootMode(WarVillager v) {
        // Only war-party villagers collect trophies, and on the client side the answer is always
        // false.
        if (v == null || !v.getJob().isWarParty()) {
            return false;
        }
        if (!(v.level() instanceof ServerLevel sl)) {
            return false;
        }
        ColonyState c = ColonyManager.colonyOf(v);
        return active(c, sl.getGameTime());
    }

    /**
     * Сколько тиков режима трофеев осталось у колонии.
     */
    public static long remaining(ColonyState c, long now) {
        Long until = c == null ? null : LOOT_UNTIL.get(c.id);
        // Expired entries are not removed here; the result is clamped to zero.
        return until == null ? 0 : Math.max(0, until - now);
    }
}
