package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.slf4j.Logger;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.structure.PlannedBlock;

/**
 * Уборка после осады: осадные лестницы получают срок жизни, вырытые ходы и проломы
 * засыпаются булыжником, свои здания, пожертвованные в бою, отправляются в ремонт.
 * Проломы у стен (в пределах радиуса стены + 8) уходят в очередь дорожных работ,
 * остальные засыпаются понемногу из запаса камня колонии.
 */
public final class SiegeCleanup {
    private static final Logger LOGGER = LogUtils.getLogger();

    private SiegeCleanup() {
    }

    /**
     * Сброс статического состояния.
     */
    public static void resetStatics() {
        // Clearing the flag lets register() subscribe again after a server restart.
        registered = false;
    }

    /**
     * Подписка на смену военного состояния колонии (один раз).
     */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.WarStateChanged.class, SiegeCleanup::onWarStateChanged);
    }

    private static boolean registered;

    /**
     * Осада оборвалась — прибираем.
     */
    private static void onWarStateChanged(ColonyEvents.WarStateChanged e) {
        // Only a change from an offensive state to a non-offensive one starts cleanup.
        if (!e.from().isOffensive() || e.to().isOffensive()) {
            return;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return;
        }
        ServerLevel level = server.overworld();
        schedule(level, e.colony(), level.getGameTime());
    }

    /**
     * Назначает уборку: осадным лестницам — срок жизни 200 тиков, вырытым за стенами ходам —
     * место в очереди засыпки. Ходы у стен просто забываются.
     */
    public static void schedule(ServerLevel level, ColonyState c, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        int lift = 0, fill = 0;
        // сначала собираем записи, потом заменяем — нельзя менять карту во время обхода
        List<Map.Entry<BlockPos, ColonyState.TempBlock>> planted = new ArrayList<>();
        for (Map.Entry<BlockPos, ColonyState.TempBlock> en : c.tempBlocks.entrySet()) {
            if (en.getValue().siege()) {
                planted.add(en);
            }
        }
        for (Map.Entry<BlockPos, ColonyState.TempBlock> en : planted) {
            ColonyState.TempBlock tb = en.getValue();
            // The entry keeps its position and block, but its 200-tick lifetime now counts from
            // now.
            c.tempBlocks.put(en.getKey(), new ColonyState.TempBlock(tb.pos(), tb.block(), now, 200L));
            lift++;
        }
        // With no altar, docks is -1, so no hole counts as near the walls. With a wall radius of
        // 24, the wall zone reaches 32 blocks from the altar.
        double docks = c.altarPos != null ? TownPlanner.wallRadius(c) + 8.0 : -1.0;
        Iterator<BlockPos> it = rt.tunnelDug.iterator();
        while (it.hasNext()) {
            BlockPos h = it.next();
            // ходы у стен остаются
            if (docks > 0 && h.closerThan(c.altarPos, docks)) {
                continue;
            }
            // siegeFill is capped at 256. Once it is full, remaining tunnels are still removed
            // below but never filled.
            if (rt.siegeFill.size() < 256) {
                rt.siegeFill.add(h);
                fill++;
            }
            it.remove();
        }
        if (NavTuning.DEBUG && (lift > 0 || fill > 0)) {
            LOGGER.info("elnofen siege {}: уборка после войны — лестниц {}, нор в очереди засыпки {}",
                    c, lift, fill);
        }
        if (lift > 0 || fill > 0) {
            ColonyManager.markDirty(level);
        }
    }

    /**
     * Когда тревога стихла и колония не наступает, отправляет в ремонт свои целые здания,
     * отмеченные в бою.
     */
    private static void repairSacrificed(ServerLevel level, ColonyState c, ColonyRuntime rt, long now) {
        // The repair list is cleared even when nothing is sent. Missing or non-INTACT buildings
        // are dropped.
        if (rt.siegeRepair.isEmpty() || c.alarmActive(now) || c.warState.isOffensive()) {
            return;
        }
        int sent = 0;
        for (int id : rt.siegeRepair) {
            Building b = c.building(id);
            if (b != null && b.state == Building.State.INTACT) {
                b.state = Building.State.DAMAGED;
                b.progress = 0;
                b.repairing = true;
                b.lastCheckTick = -1;
                sent++;
            }
        }
        rt.siegeRepair.clear();
        if (sent > 0) {
            GuardPosts.markDirty(c);
            ColonyManager.markDirty(level);
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen siege {}: после боя в ремонт отправлено своих зданий {}", c, sent);
            }
        }
    }

    /**
     * Возвращает осадные проломы {@link ColonyState#siegeHoles} в работу: проломы у стен
     * (радиус стены + 8) уходят в очередь дорожных работ как булыжник, остальные — в очередь засыпки.
     */
    private static void requeue(ServerLevel level, ColonyState c, ColonyRuntime rt) {
        double docks = c.altarPos != null ? TownPlanner.wallRadius(c) + 8.0 : -1.0;
        Iterator<BlockPos> it = c.siegeHoles.iterator();
        // Holes left after the queue reaches 256 stay in siegeHoles for a later requeue.
        while (it.hasNext() && rt.siegeFill.size() < 256) {
            BlockPos h = it.next();
            if (docks > 0 && h.closerThan(c.altarPos, docks)) {
                // Near-wall holes that are unloaded or under a building are dropped without road
                // work.
                if (ColonyManager.isLoaded(level, h) && !Hazards.protectedByBuilding(level, h, c)) {
                    rt.roadQueue.add(new PlannedBlock(h, Blocks.COBBLESTONE.defaultBlockState()));
                }
                it.remove();
                continue;
            }
            // The contains check keeps a hole from being queued twice.
            if (!rt.siegeFill.contains(h)) {
                rt.siegeFill.add(h);
            }
        }

    }

    /**
     * Раз в 100 тиков засыпает до 4 блоков из {@link ColonyRuntime#siegeFill} булыжником за камень колонии.
     */
    public static void tick(ServerLevel level, ColonyState c, long now) {
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        repairSacrificed(level, c, rt, now);
        // Runs on the first call (tick below 0) or once 100 ticks have passed since the last fill
        // run. Only a fill run updates siegeCleanupTick.
        boolean gate = rt.siegeCleanupTick < 0 || now - rt.siegeCleanupTick >= 100;
        if (gate && rt.siegeFill.isEmpty() && !c.siegeHoles.isEmpty() && !c.warState.isOffensive()
                && !c.alarmActive(now)) {
            requeue(level, c, rt);
        }
        if (!rt.siegeFill.isEmpty() && gate) {
            rt.siegeCleanupTick = now;
            if (!Balance.mobGriefing()) {
                // без mobGriefing блоки не ставим — очереди сбрасываем
                rt.siegeFill.clear();
                c.siegeHoles.clear();
                return;
            }
            int burned = 0;
            int scanned = 0;
            // max stops the loop from spinning when every queued position is unloaded. Each one is
            // rotated to the back at most once per run.
            int max = rt.siegeFill.size();
            // At most 4 blocks per run. For example, 10 queued holes need three runs, about 200
            // ticks apart.
            while (burned < 4 && scanned < max && !rt.siegeFill.isEmpty()) {
                BlockPos pos = rt.siegeFill.poll();
                if (pos == null) {
                    break;
                }
                if (!ColonyManager.isLoaded(level, pos)) {
                    // незагруженное — в конец очереди
                    rt.siegeFill.addLast(pos);
                    scanned++;
                    continue;
                }
                BlockState here = level.getBlockState(pos);
                if (!(here.isAir() || here.canBeReplaced()) || Hazards.protectedByBuilding(level, pos, c)) {
                    c.siegeHoles.remove(pos); // уже занято или под защитой здания
                    continue;
                }
                // With no stone, the position goes back to the front and the run stops. It is
                // retried at the next gate.
                if (c.get(Resource.STONE) < 1) {
                    rt.siegeFill.addFirst(pos);
                    break;
                }
                ColonyManager.placeBlock(level, pos, Blocks.COBBLESTONE.defaultBlockState());
                NavTuning.takeStone(c);
                c.siegeHoles.remove(pos);
                rt.siegeCleaned++;
                burned++;
            }
            if (burned > 0) {
                ColonyManager.markDirty(level);
                if (NavTuning.DEBUG) {
                    LOGGER.info("elnofen siege {}: засыпано {} (в очереди ещё {}), убрано всего {}",
                            c, burned, rt.siegeFill.size(), rt.siegeCleaned);
                }
            }
        }
    }

}
