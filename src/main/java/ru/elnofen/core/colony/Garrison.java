/*
 * Keeps a per-colony garrison of buffed guard villagers whose size comes from buildings, epoch and
 * config. Each tick first prunes ids that are neither live nor dormant members. Then, if the
 * colony is awake, has an altar and is below target, it spawns at most one guard once the tick
 * stored under KEY_NEXT has passed. Each guard gets a marker stat, a GUARD pin and permanent
 * attribute modifiers. onDeath removes the guard and pushes KEY_NEXT forward.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.slf4j.Logger;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

public final class Garrison {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final String KEY_NEXT = "garrison_next";
    public static final int CAP = 8;

    private static final String PREFIX = "gar_";
    private static final Identifier MOD_HEALTH = Identifier.fromNamespaceAndPath("elnofen", "garrison_health");
    private static final Identifier MOD_ATTACK = Identifier.fromNamespaceAndPath("elnofen", "garrison_attack");

    private Garrison() {
    }

    public static String key(UUID id) {
        return PREFIX + id;
    }

    public static boolean is(ColonyState c, UUID id) {
        return c.garrison().contains(id);
    }

    /**
     * Returns zero while respawn is disabled, the colony is destroyed or enemy_players is not
     * positive. Otherwise it starts at 1 and adds bonuses: watchtower, barracks and wall in a TOWN
     * epoch give 1+1+2+2+1 = 7, capped at min(garrisonMax, 8). Free colonies add Balance's extra
     * and are capped by garrisonMax alone.
     */
    public static int target(ColonyState c) {
        if (Config.garrisonRespawnMinutes <= 0 || c.destroyed || c.stat("enemy_players") <= 0) {
            return 0;
        }

        int n = 1;
        if (c.has(BuildingType.WATCHTOWER)) {
            n += 1;
        }
        if (c.has(BuildingType.BARRACKS)) {
            n += 2;
        }
        if (c.has(BuildingType.WALL) || c.hasKeep()) {
            n += 2;
        }
        Epoch epoch = Epoch.reached(c);
        if (epoch.atLeast(Epoch.CITADEL)) {
            n += 2;
        } else if (epoch.atLeast(Epoch.TOWN)) {
            n += 1;
        }

        int cap = Math.min(Config.garrisonMax, CAP);
        if (Balance.freeColony(c)) {
            n += Balance.garrisonExtra(c);
            cap = Config.garrisonMax;
        }
        return Math.max(0, Math.min(cap, n));
    }

    public static int count(ColonyState c) {
        return c.garrison().size();
    }

    // Drops garrison entries whose villager is neither a live nor a dormant member.
    private static void reconcile(ServerLevel level, ColonyState c) {
        Set<UUID> g = c.garrison();
        if (g.isEmpty()) {
            return;
        }
        Set<UUID> present = new HashSet<>(c.members);
        for (MemberSnapshot s : c.dormant) {
            present.add(s.uuid());
        }
        boolean changed = false;
        Iterator<UUID> it = g.iterator();
        while (it.hasNext()) {
            UUID id = it.next();
            if (!present.contains(id)) {
                it.remove();
                c.stats.remove(key(id));
                c.stats.remove(Overseer.pinKey(id));
                changed = true;
            }
        }
        if (changed) {
            ColonyManager.markDirty(level);
        }
    }

    public static void tick(ServerLevel level, ColonyManager mgr, ColonyState c, long now) {
        reconcile(level, c);

        int target = target(c);
        // Reconcile runs before these checks, so stale entries are pruned even while the colony
        // sleeps or has no target.
        if (target <= 0 || c.asleep || c.altarPos == null) {
            return;
        }
        int have = count(c);
        if (have >= target || now < c.stat(KEY_NEXT)) {
            return;
        }

        // have % 5 passes a value from 0 to 4, cycling as the garrison grows.
        WarVillager v = mgr.spawnMember(level, c, have % 5);
        if (v == null) {
            return;
        }
        UUID id = v.getUUID();
        c.stats.put(key(id), 1);
        c.garrison().add(id);
        // The pin stores GUARD's ordinal plus one, so its value is never zero.
        c.stats.put(Overseer.pinKey(id), Job.GUARD.ordinal() + 1);
        v.setJob(Job.GUARD);
        buff(v);
        v.applyGear(c);
        // The next spawn waits 200 ticks. clamp keeps the long tick within the int that is stored.
        c.stats.put(KEY_NEXT, clamp(now + 200));
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: гарнизон {}: +1 ({}/{})", c.name, have + 1, target);
    }

    public static void onDeath(ServerLevel level, ColonyState c, UUID id, long now) {
        c.stats.remove(key(id));
        c.garrison().remove(id);
        // A death delays the next spawn by respawn minutes times 1200 ticks, at least one minute;
        // 5 minutes gives now + 6000.
        c.stats.put(KEY_NEXT, clamp(now + Math.max(1, Config.garrisonRespawnMinutes) * 1200L));
        ColonyManager.markDirty(level);
    }

    /**
     * Adds +25% max health and +15% attack as total multipliers. Each is added only when its id is
     * absent, so repeated calls don't stack, and the villager is then healed to the new maximum.
     */
    private static void buff(WarVillager v) {
        AttributeInstance hp = v.getAttribute(Attributes.MAX_HEALTH);
        if (hp != null && hp.getModifier(MOD_HEALTH) == null) {
            hp.addPermanentModifier(new AttributeModifier(MOD_HEALTH, 0.25, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        AttributeInstance atk = v.getAttribute(Attributes.ATTACK_DAMAGE);
        if (atk != null && atk.getModifier(MOD_ATTACK) == null) {
            atk.addPermanentModifier(new AttributeModifier(MOD_ATTACK, 0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
        v.setHealth(v.getMaxHealth());
    }

    /**
     * Saturates at 0 and Integer.MAX_VALUE instead of wrapping when narrowing.
     */
    private static int clamp(long tick) {
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0L, tick));
    }

    // Living members minus the garrison; the list is only copied once a garrison member is found.
    public static List<WarVillager> workforce(ColonyState c, List<WarVillager> alive) {
        Set<UUID> g = c.garrison();
        if (g.isEmpty()) {
            return alive;
        }
        // out stays null until the first guard at index i, then takes the prefix before it. Later
        // non-guards are appended, and with no guards the input list itself is returned.
        List<WarVillager> out = null;
        for (int i = 0; i < alive.size(); i++) {
            WarVillager v = alive.get(i);
            if (g.contains(v.getUUID())) {
                if (out == null) {
                    out = new ArrayList<>(alive.subList(0, i));
                }
            } else if (out != null) {
                out.add(v);
            }
        }
        return out == null ? alive : out;
    }
}
