package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.forge.Network;

/**
 * Чужие постройки в радиусе колонии: блок, поставленный не другом вне колец и зданий колонии,
 * запоминается; житель-свидетель поднимает тревогу, а спустя 12000 тиков блок без BlockEntity
 * ставится в очередь на снос.
 */
public final class Intruders {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Через сколько тиков (~10 мин) чужой блок идёт под снос. */
    private static final long DEMOLISH_AFTER_TICKS = 12_000L;
    private static final int MAX_INTRUDERS = 400;
    /** Запас по XZ вокруг зданий колонии, в котором блок считается своим. */
    private static final int FRIENDLY_XZ = 1;

    private Intruders() {}

    /**
     * Запоминает чужой блок и, если есть свидетель и прошло не меньше 1200 тиков с прошлой тревоги,
     * поднимает тревогу (настроение, звук, таунт, тост игроку). true — тревога поднята этим вызовом.
     */
    public static boolean notice(ServerLevel level, ColonyState colony, ColonyRuntime rt, Player player,
                                 BlockPos pos, long now, WarVillager witness) {
        // Nothing is recorded for friends, unseen players or blocks the colony owns.
        if (Relations.isFriend(colony, player) || Observers.unseen(player) || owned(colony, pos)) {
            return false;
        }
        // Stored as immutable, so a mutable position passed in cannot change the key.
        rt.intruderBlocks.put(pos.immutable(), now);
        // Removes entries from the head of the map's iteration order until at most 400 remain.
        while (rt.intruderBlocks.size() > MAX_INTRUDERS) {
            Iterator<Map.Entry<BlockPos, Long>> it = rt.intruderBlocks.entrySet().iterator();
            it.next();
            it.remove();
        }
        // The block stays recorded even without a witness. Alarms are at least 1200 ticks apart.
        if (witness == null || now - rt.intruderWarnTick < 1200) {
            return false;
        }
        rt.intruderWarnTick = now;
        witness.setMood(Mood.EYE, 60);
        witness.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        level.playSound(null, pos, SoundEvents.VILLAGER_TRADE, SoundSource.NEUTRAL, 1.0f, 0.8f);
        ColonyManager.get().taunt(level, colony, "intruder", witness, 100);
        // соседи по колонии удивляются и смотрят туда же
        for (WarVillager near : level.getEntitiesOfClass(WarVillager.class,
                witness.getBoundingBox().inflate(12.0),
                e -> e != witness && e.isAlive() && ColonyManager.colonyOf(e) == colony)) {
            near.setMood(Mood.SURPRISED, 40);
            near.getLookControl().setLookAt(Vec3.atCenterOf(pos));
        }
        if (player instanceof ServerPlayer sp) {
            Network.toast(sp, Network.TOAST_WARN, "elnofen.life.intruder.title", "elnofen.life.intruder.text", colony.displayName());
        }
        ColonyManager.actionbarNear(level, pos, Component.translatable("elnofen.life.intruder.warn", colony.displayName()));
        return true;
    }

    /**
     * Уборка: за проход просматривается до 48 записей и сносится не больше MAX_PER_RUN блоков.
     * Исчезнувшие или ставшие своими блоки забываются, незагруженные пропускаются, блоки с
     * BlockEntity не сносятся.
     */
    private static final int MAX_PER_RUN = 8;

    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // The pass is skipped whenever the tick budget does not grant 20.
        if (rt.intruderBlocks.isEmpty() || !TickBudget.take(20)) {
            return;
        }
        BlockPos firstPos = null;
        int removed = 0;
        int scanned = 0;
        Iterator<Map.Entry<BlockPos, Long>> it = rt.intruderBlocks.entrySet().iterator();
        List<Map.Entry<BlockPos, Long>> skipped = new ArrayList<>();
        // Each pass scans at most 48 entries and queues at most 8 removals.
        while (it.hasNext() && scanned < 48 && removed < MAX_PER_RUN) {
            Map.Entry<BlockPos, Long> entry = it.next();
            BlockPos p = entry.getKey();
            scanned++;
            // Blocks in unloaded chunks keep their entries and are checked on a later pass.
            if (!ColonyManager.isLoaded(level, p)) {
                skipped.add(Map.entry(p, entry.getValue()));
                it.remove();
                continue;
            }
            BlockState state = level.getBlockState(p);
            // A block that became air or now belongs to the colony is forgotten, not demolished.
            if (state.isAir() || owned(colony, p)) {
                it.remove();
                continue;
            }
            // Young blocks and blocks with a block entity stay in the map and still count toward
            // the 48 scanned.
            if (now - entry.getValue() < DEMOLISH_AFTER_TICKS || state.hasBlockEntity()) {
                skipped.add(Map.entry(p, entry.getValue()));
                it.remove();
                continue;
            }
            // Demolition goes through the road queue as a non-structural air placement.
            rt.roadQueue.add(new PlannedBlock(p, Blocks.AIR.defaultBlockState(), false));
            it.remove();
            removed++;
            if (firstPos == null) {
                firstPos = p;
            }
        }
        // Skipped entries are put back at the end so later passes reach the entries behind them.
        for (Map.Entry<BlockPos, Long> e : skipped) {
            rt.intruderBlocks.put(e.getKey(), e.getValue());
        }
        if (removed > 0) {
            // speaker is null when no living member is within 48 blocks.
            WarVillager speaker = nearest(level, colony, firstPos);
            ColonyManager.get().taunt(level, colony, "vandal", speaker, 200);
            ColonyManager.actionbarNear(level, firstPos,
                    Component.translatable("elnofen.life.intruder.raze", colony.displayName()));
            LOGGER.info("elnofen/intruder: {} разбирает самострой у {} — блоков {}", colony, firstPos.toShortString(), removed);
        }
    }

    /** Блок на кольце или в построенном здании колонии (не кольце) считается своим. */
    private static boolean owned(ColonyState colony, BlockPos p) {
        // Ring ownership uses a margin of 3.
        if (TownPlanner.onRing(colony, p, 3)) {
            return true;
        }
        for (Building b : colony.buildings) {
            // Rings and buildings still PLANNED do not make nearby blocks owned.
            if (!b.type.isRing() && b.state != Building.State.PLANNED
                    && b.contains(p, FRIENDLY_XZ, b.height())) {
                return true;
            }
        }
        return false;
    }

    static WarVillager nearest(ServerLevel level, ColonyState colony, BlockPos pos) {
        WarVillager best = null;
        // Only villagers closer than 48 blocks qualify.
        double bestSq = 48 * 48.0;
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            double sq = villager.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5);
            if (sq < bestSq) {
                bestSq = sq;
                best = villager;
            }
        }
        return best;
    }
}
