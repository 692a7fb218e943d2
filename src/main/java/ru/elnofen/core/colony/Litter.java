/*
 * Collects item entities lying around a colony's altar and removes them, up to a fixed number per
 * call. Stacks that map to a colony resource are credited to the colony and stored, with whatever
 * exceeds the colony's capacity sent to surplus storage; other items are simply discarded. Items
 * dropped by a player are left longer before pickup.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;

/**
 * Подбирает валяющиеся предметы вокруг города: ресурсы уходят в казну (что не
 * влезло — в излишки), остальное просто убирается.
 */
public final class Litter {
    private static final Logger LOGGER = LogUtils.getLogger();

    public static final long INTERVAL = 600L;

    /** Минимальный возраст предмета в тиках, прежде чем его подберут. */
    public static final int MIN_AGE = 30 * 20;

    /** Предметы, выброшенные игроком, лежат дольше. */
    public static final int PLAYER_DROP_AGE = 120 * 20;

    /**
     * Cap on items removed per call, counting stored and discarded items together.
     */
    private static final int PER_CALL = 16;

    /**
     * Upper bound on the horizontal search radius, whatever the town radius.
     */
    private static final int MAX_RADIUS = 96;

    /** Запас к радиусу города при поиске предметов. */
    private static final int TOWN_MARGIN = 16;

    private Litter() {
    }

    public static void tick(ServerLevel level, ColonyState c, ColonyRuntime rt, long now) {
        if (c.altarPos == null || c.asleep) {
            return;
        }
        // A town radius of 50 searches 66 blocks; a town radius of 90 would give 106 and is cut to
        // 96.
        int radius = Math.min(MAX_RADIUS, TownPlanner.townRadius(c) + TOWN_MARGIN);
        AABB box = new AABB(c.altarPos).inflate(radius, 32, radius);
        // The box spans 32 blocks above and below the altar, and only live items at least MIN_AGE
        // old are returned.
        List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class, box,
                ex -> ex.isAlive() && ex.getAge() >= MIN_AGE);
        if (drops.isEmpty()) {
            return;
        }
        int gathered = 0;
        int surplus = 0;
        for (ItemEntity e : drops) {
            if (gathered + surplus >= PER_CALL) {
                break;
            }
            // Items whose owner is a player wait until PLAYER_DROP_AGE, so a player has time to
            // take back what they dropped.
            if (e.getOwner() instanceof Player
                    && e.getAge() < PLAYER_DROP_AGE) {
                continue;
            }
            if (!ColonyManager.isLoaded(level, e.blockPosition())) {
                continue;
            }
            ItemStack stack = e.getItem().copy();
            Resource res = Storage.resourceOf(stack);
            if (res != null) {
                int want = stack.getCount();
                // c.add reports how many units fit; with 64 offered and 40 fitting, 40 go to
                // storage and 24 to surplus.
                int fits = c.add(res, want);
                if (fits > 0) Storage.insert(level, c, stack.copyWithCount(fits), null);
                if (want - fits > 0) Storage.insertSurplus(
                        level, c, stack.copyWithCount(want - fits), null);
                gathered++;
            } else {
                // This counter counts non-resource items, which are discarded without being stored
                // anywhere.
                surplus++;
            }
            level.playSound(null, e.blockPosition(), SoundEvents.ITEM_PICKUP, SoundSource.NEUTRAL,
                    0.3F, 1.0F + level.getRandom().nextFloat() * 0.4F);
            // The entity is removed only after its contents have been credited, for resources and
            // others alike.
            e.discard();
        }
        if (gathered + surplus > 0) {
            c.stat("litter", gathered + surplus);
            ColonyManager.markDirty(level);
            if (Debug.ENABLED) {
                LOGGER.info("elnofen/litter: {} убрано предметов {} (в казну {}, выброшено {})",
                        c, gathered + surplus, gathered, surplus);
            }
        }
    }
}
