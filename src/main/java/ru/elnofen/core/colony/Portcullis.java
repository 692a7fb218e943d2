package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Опускная решетка ворот колонии.
 * <p>
 * Поднимается перед своими и дружественными колонистами и опускается, когда рядом враг
 * или проход опустел.
 */
public final class Portcullis {

    private Portcullis() {
    }

    /**
     * Высота решетки в блоках над каждой ее опорой.
     */
    public static final int HEIGHT = 3;

    /**
     * Как близко к опоре должен подойти колонист, чтобы решетку подняли.
     */
    public static final double NEAR = 2.6;

    /**
     * Радиус вокруг ворот, в котором враг заставляет опустить решетку.
     */
    public static final double DANGER = 7.0;

    /**
     * Сколько тиков решетка остается поднятой после последнего прохожего.
     */
    public static final long HOLD_TICKS = 30L;

    /**
     * Как часто проверять решетку.
     */
    public static final long INTERVAL = 10L;

    /**
     * Как часто проверять решетку, когда рядом нет игрока.
     */
    public static final long FAR_INTERVAL = 40L;

    /**
     * Радиус поиска ближайшего игрока.
     */
    public static final double PLAYER_REACH = 64.0;

    /** Клетка под прутьями ({@link BlockPos#asLong}) → id колонии этой решетки. */
    private static final Map<Long, Integer> CELLS = new ConcurrentHashMap<>();

    /**
     * Записывает решетку колонии по списку опор. Прежние клетки этой колонии забываются.
     */
    public static void register(ColonyState colony, List<BlockPos> points) {
        // A null colony or list leaves the map unchanged, old cells included.
        if (colony == null || points == null) {
            return;
        }
        // Old cells are dropped first so a moved or shortened gate leaves no stale entries.
        forget(colony.id);
        for (BlockPos p : points) {
            // Each point claims HEIGHT = 3 cells: the point itself and the two above it.
            for (int dy = 0; dy < Portcullis.HEIGHT; dy++) {
                CELLS.put(p.above(dy).asLong(), colony.id);
            }
        }
    }

    /**
     * Забывает все клетки решетки колонии.
     */
    public static void forget(int colonyId) {
        // Scans every entry, so the cost grows with all registered cells of all colonies.
        CELLS.values().removeIf(id -> id == colonyId);
    }

    public static void clearAll() {
        CELLS.clear();
    }

    /**
     * Чья решетка стоит в этой клетке, или -1.
     */
    public static int ownerOf(int x, int y, int z) {
        Integer v = CELLS.get(BlockPos.asLong(x, y, z));
        // -1 means no registered cell; passable treats it like any non-positive id.
        return v == null ? -1 : v;
    }

    /**
     * Может ли моб пройти сквозь клетку решетки: только колонист своей или дружественной колонии.
     */
    public static boolean passable(Mob mob, int x, int y, int z) {
        // With no registered cells, no cell counts as passable.
        if (CELLS.isEmpty()) {
            return false;
        }
        int ownerId = ownerOf(x, y, z);
        // Non-colonists, and cells with no positive owner, never pass.
        if (ownerId <= 0 || !(mob instanceof WarVillager v)) {
            return false;
        }
        return friendly(v, ownerId);
    }

    /**
     * Свой ли колонист для колонии-владельца решетки или в достаточно хороших с ней отношениях.
     */
    private static boolean friendly(WarVillager v, int ownerId) {
        int own = v.getColonyId();
        // A colonist of the owning colony passes without a relation lookup.
        if (own == ownerId) {
            return true;
        }
        // Colonists with no colony (id <= 0) never pass another colony's bars.
        if (own <= 0) {
            return false;
        }
        ColonyState ours = ColonyManager.colony(
                v.level() instanceof ServerLevel sl ? sl : null, ownerId);
        // A relation of 30 or more counts as friendly, the same bound the other overload uses.
        return ours != null && ours.relation(own) >= 30;
    }

    /**
     * Свой ли колонист для этой колонии или в достаточно хороших с ней отношениях.
     */
    private static boolean friendly(ColonyState colony, WarVillager v) {
        int own = v.getColonyId();
        return own == colony.id || (own > 0 && colony.relation(own) >= 30);
    }

    /**
     * Есть ли рядом с воротами враждебное колонии существо.
     */
    public static boolean enemyNear(ServerLevel level, ColonyState colony, BlockPos gate,
                                         double radius, long tick) {
        // The box reaches radius sideways and HEIGHT blocks up and down from the gate.
        AABB box = new AABB(gate).inflate(radius, HEIGHT, radius);
        return !level.getEntitiesOfClass(LivingEntity.class, box,
                e -> hostile(colony, e, tick)).isEmpty();
    }

    /**
     * Считается ли существо тем, от чего надо закрывать ворота.
     */
    public static boolean hostile(ColonyState colony, LivingEntity e, long tick) {
        if (!e.isAlive()) {
            return false;
        }
        // Any monster closes the gate, whatever its colony.
        if (e instanceof Enemy) {
            return true;
        }
        // Other colonists are judged by Relations. Players are judged by alarm suspicion, relation
        // stage or Justice. Animals and other creatures never close the gate.
        return e instanceof WarVillager v
            ? Relations.enemies(colony, v)
            : e instanceof ServerPlayer p
            && (colony.alarmSuspectIs(p.getUUID(), tick)
            || Relations.stage(colony, p).atLeast(Relations.Stage.HOSTILE)
            || Justice.isEnemy(colony, p.getUUID()));
    }

    /**
     * Поднимает или опускает решетку колонии, если она есть и закрыта.
     */
    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long tick) {
        List<BlockPos> points = rt.portcullisPoints;
        // Runs only while portcullisShut is 1 and there are points; INTERVAL is cast to int for
        // the slot check.
        if (rt.portcullisShut != 1 || points.isEmpty() || !TickSlots.every(tick, colony.id, (int) INTERVAL)) {
            return;
        }

        // The first point stands in for the whole gate in every distance check.
        BlockPos mouth = points.get(0);

        // Без игрока поблизости решетка проверяется реже.
        if (!TickSlots.every(tick, colony.id, (int) FAR_INTERVAL)
            && rt.nearestPlayer(level, colony, mouth, PLAYER_REACH) == null) {
            // With no player within 64 blocks, only ticks that also pass the FAR_INTERVAL slot
            // check go on, so a lonely gate is looked at less often.
            return;
        }

        for (BlockPos p : points) {
            // One unloaded point aborts the tick before any block is changed.
            if (!ColonyManager.isLoaded(level, p)) {
                return;
            }
        }

        boolean hostile = enemyNear(level, colony, mouth, DANGER, tick);
        // While an enemy is near, no passerby is sought, so no one can raise the bars or extend
        // the hold.
        WarVillager franchise = hostile ? null : passerby(level, colony, points);
        if (rt.portcullisRaised) {
            // Пока кто-то проходит, решетка держится поднятой; враг опускает ее сразу.
            if (franchise != null) {
                rt.portcullisHoldUntil = tick + HOLD_TICKS;
            }
            // An enemy lowers the bars at once, ignoring the hold. lower can leave
            // portcullisRaised true, so it is retried on the next check.
            if (hostile || tick >= rt.portcullisHoldUntil) {
                lower(level, colony, rt, points, hostile);
            }
        } else if (franchise != null) {
            raise(level, colony, rt, points, franchise, tick);
        }
    }

    /**
     * Ближайший к опорам свой или дружественный колонист, который не стоит на посту, или null.
     */
    private static WarVillager passerby(ServerLevel level, ColonyState colony, List<BlockPos> points) {
        BlockPos mouth = points.get(0);
        // Only colonists within NEAR + 1 = 3.6 blocks sideways and 2 blocks up or down of the
        // first point are considered, even for the other points.
        AABB box = new AABB(mouth).inflate(NEAR + 1.0, 2.0, NEAR + 1.0);
        WarVillager best = null;
        double bd = Double.MAX_VALUE;
        for (WarVillager v : level.getEntitiesOfClass(WarVillager.class, box,
            v -> v.isAlive() && friendly(colony, v))) {
            for (BlockPos p : points) {
                // Distance is measured to the bottom center of each point, and NEAR squared is
                // 6.76.
                double d = v.distanceToSqr(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                // Gate guards on post are skipped so they do not hold the bars up just by standing
                // there.
                if (d <= NEAR * NEAR && d < bd && !GuardPosts.onPost(colony, v)) {
                    bd = d;
                    best = v;
                }
            }
        }
        return best;
    }

    /**
     * Поднимает решетку: убирает прутья над каждой опорой.
     */
    private static void raise(ServerLevel level, ColonyState colony, ColonyRuntime rt, List<BlockPos> points,
                               WarVillager v, long tick) {
        int set = 0;
        for (BlockPos p : points) {
            for (int dy = 0; dy < HEIGHT; dy++) {
                BlockPos cell = p.above(dy);
                // Only iron bars are removed; any other block in these cells stays.
                if (level.getBlockState(cell).is(Blocks.IRON_BARS)) {
                    // Flag 3 notifies neighbours and clients.
                    level.setBlock(cell, Blocks.AIR.defaultBlockState(), 3);
                    set++;
                }
            }
        }
        // The state turns raised even if no bars were found, which starts the hold anyway.
        rt.portcullisRaised = true;
        rt.portcullisHoldUntil = tick + HOLD_TICKS;

        // Звук только если прутья действительно убраны.
        BlockPos at = points.get(0);
        if (set > 0) {
            level.playSound(null, at, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 1.2f, 0.6f);
            level.playSound(null, at, SoundEvents.IRON_DOOR_OPEN, SoundSource.BLOCKS, 1.2f, 0.9f);
        }

        // Привратник поднимает решетку сам; без него — тот, кто проходит.
        WarVillager keeper = gatekeeper(level, colony, at);
        if (keeper != null) {
            keeper.swing(InteractionHand.MAIN_HAND);
            keeper.getLookControl().setLookAt(v, 30.0F, 30.0F);
            keeper.say(Speech.phrase(60, Mood.DOOR, Mood.YES));
            // The taunt fires at most once per 600 ticks for this runtime.
            if (tick - rt.portcullisTauntTick > 600L) {
                rt.portcullisTauntTick = tick;
                ColonyManager.get().taunt(level, colony, "gatekeeper", keeper, 600L);
            }
        } else {
            v.swing(InteractionHand.MAIN_HAND);
            v.getLookControl().setLookAt(at.getX() + 0.5, at.getY() + 2.5, at.getZ() + 0.5);
        }
    }

    /**
     * Опускает решетку над теми опорами, где под ней никого нет. Решетка считается опущенной,
     * только когда свободны все опоры.
     */
    private static void lower(ServerLevel level, ColonyState colony, ColonyRuntime rt,
                              List<BlockPos> points, boolean hostile) {
        BlockState bars = Blocks.IRON_BARS.defaultBlockState();
        int set = 0;
        boolean clear = true;
        for (BlockPos p : points) {
            // The column covers the point and HEIGHT - 1 blocks above it, widened by 0.3 on each
            // side. Any living entity there keeps this column open, hostile ones included.
            boolean occupied = !level.getEntitiesOfClass(LivingEntity.class,
                    new AABB(p).expandTowards(0.0, HEIGHT - 1.0, 0.0).inflate(0.3, 0.0, 0.3)).isEmpty();
            if (occupied) {
                clear = false; // под прутьями кто-то стоит
                continue;
            }
            for (int dy = 0; dy < HEIGHT; dy++) {
                BlockPos cell = p.above(dy);
                // Only air is filled, so blocks placed in the opening are not overwritten.
                if (level.getBlockState(cell).isAir()) {
                    level.setBlock(cell, bars, 3);
                    set++;
                }
            }
        }
        if (set > 0) {
            // При опасности звук ниже.
            level.playSound(null, points.get(0), SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1.3f,
                    hostile ? 0.6f : 0.75f);
            WarVillager keeper = gatekeeper(level, colony, points.get(0));
            if (keeper != null) {
                keeper.swing(InteractionHand.MAIN_HAND);
                if (hostile) {
                    keeper.say(Speech.phrase(60, Mood.STOP, Mood.SKULL));
                }
            }
        }
        // If any column was occupied, the portcullis stays raised and lower runs again on a later
        // check.
        if (clear) {
            rt.portcullisRaised = false;
        }
    }

    /**
     * Колонист этой колонии рядом с воротами, стоящий на посту у ворот, или null.
     */
    public static WarVillager gatekeeper(ServerLevel level, ColonyState colony, BlockPos at) {
        ColonyRuntime rt = ColonyManager.get().runtime(colony);
        List<WarVillager> gatekeepers = new ArrayList<>();
        // Searches 6 blocks sideways and 3 blocks up or down, for colonists of this colony only.
        for (WarVillager w : level.getEntitiesOfClass(WarVillager.class,
            new AABB(at).inflate(6.0, 3.0, 6.0),
            v -> v.isAlive() && v.getColonyId() == colony.id)) {
            GuardPosts.Post p = GuardPosts.postOf(rt, w);
            if (p != null && p.type == GuardPosts.PostType.GATE) {
                gatekeepers.add(w);
            }
        }
        // With several gate guards, the first one returned by the search wins.
        return gatekeepers.isEmpty() ? null : gatekeepers.get(0);
    }

}
