package ru.elnofen.core.ai.goal;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.goal.Goal;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.dungeon.DungeonLayout;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.entity.WarVillager;

/**
 * Движение участника похода гильдии в подземелье. Этапы:
 *
 * <ul>
 *   <li>0 — к точке сбора;</li>
 *   <li>1 — спуск по шахте на дно;</li>
 *   <li>2 — по этажу: к колодцу на нижний этаж или к точке зачистки;</li>
 *   <li>дальше — обратно к дну шахты.</li>
 * </ul>
 *
 * <p>Если {@link Guild#fallback} даёт точку отхода, тело идёт к ней, поднимаясь через колодцы.
 */
public final class ExpeditionGoal extends Goal {

    private static final int REPATH = 20;
    private static final double HOLD_RADIUS = 3.0;
    // дальше этого (в квадрате) от колонны к ней идут пешком
    private static final double COLUMN_WALK_SQR = 1.5 * 1.5;
    private static final double COLUMN_WALK_REACH = 1.6;
    // ближе этого (в квадрате) — уже над колонной, можно спускаться
    private static final double COLUMN_IN_SQR = 0.04;
    private static final double COLUMN_PULL = 0.25;
    // скорость соскальзывания вниз по колонне
    private static final double SLIDE = -0.15;

    private final WarVillager body;
    private int repath;

    public ExpeditionGoal(WarVillager body) {
        this.body = body;
        // Only MOVE is claimed, so look and other goals can still run alongside.
        setFlags(EnumSet.of(Flag.MOVE));
    }

    @Override
    public boolean canUse() {
        return Guild.assaultOf(body) != null && !body.isSleeping()
                && !body.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
    }

    @Override
    public boolean canContinueToUse() {
        return canUse();
    }

    @Override
    public boolean requiresUpdateEveryTick() {
        // Column nudging sets velocity directly and must run every tick.
        return true;
    }

    @Override
    public void start() {
        // Zero makes the first walk call issue a target at once.
        repath = 0;
    }

    @Override
    public void stop() {
        // Clears the last expedition target so brain behaviours don't keep walking to it.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    @Override
    public void tick() {
        Guild.Expedition run = Guild.assaultOf(body);
        if (run == null || !(body.level() instanceof ServerLevel level)) return;
        DungeonState dungeon = DungeonManager.byId(level, run.dungeonId);
        if (dungeon == null || dungeon.shaftBottom == null) return;
        // This counts down every tick, including ticks spent in the column or in fallback. Only
        // walk resets it.
        repath--;

        // отход важнее текущего этапа
        BlockPos back = Guild.fallback(run, body);
        if (back != null) {
            walkUp(dungeon, back, 2.0, BehaviorHelper.SPEED_FLEE);
            return;
        }

        switch (run.stage) {
            case 0 -> walk(run.gather, HOLD_RADIUS);
            case 1 -> descendShaft(dungeon);
            case 2 -> floor(run, dungeon);
            // Every stage above 2 means heading back.
            default -> walkUp(dungeon, dungeon.shaftBottom, 2.0, BehaviorHelper.SPEED_HURRY);
        }
    }

    private void floor(Guild.Expedition run, DungeonState dungeon) {
        if (run.hold) {
            // While holding, the body waits at the well entry if one is set, otherwise at the
            // sweep point.
            walk(run.wellEntry != null ? run.wellEntry : run.sweep, HOLD_RADIUS);
        } else if (run.wellEntry != null) {
            // глубже назначенного этажа к колодцу не идём
            if (DungeonMobs.floorOf(dungeon, body.blockPosition()) > run.floor) return;
            double dx = run.wellEntry.getX() + 0.5 - body.getX();
            double dz = run.wellEntry.getZ() + 0.5 - body.getZ();
            // Outside 1.5 blocks of the column centre the body walks; inside, it is pulled in
            // directly.
            if (dx * dx + dz * dz > COLUMN_WALK_SQR)
                walk(run.wellEntry, COLUMN_WALK_REACH);
            else
                intoColumn(run.wellEntry.getX() + 0.5, run.wellEntry.getZ() + 0.5, false);
        } else if (run.sweep != null) {
            walk(run.sweep, HOLD_RADIUS);
        }
    }

    /**
     * Спуск по шахте: на дне и на земле — ничего; на поверхности вдали от устья — к устью;
     * иначе — в колонну того сегмента лестницы, на высоте которого тело.
     */
    private void descendShaft(DungeonState dungeon) {
        BlockPos bottom = dungeon.shaftBottom;
        // Descent ends only when the body is at the bottom and standing on ground, not while it is
        // still falling.
        if (body.getY() <= bottom.getY() + 0.5 && body.onGround()) return;
        int surface = dungeon.origin.getY();
        double ox = dungeon.origin.getX() + 0.5 - body.getX();
        double oz = dungeon.origin.getZ() + 0.5 - body.getZ();
        if (body.getY() >= surface - 0.5 && ox * ox + oz * oz > COLUMN_WALK_SQR) {
            walk(dungeon.origin, 1.0);   // ещё на поверхности — к устью шахты
            return;
        }
        List<DungeonLayout.Ladder> segments =
                DungeonLayout.shaftSegments(bottom, surface, dungeon.facingDir());
        // сегмент на текущей высоте, иначе последний
        DungeonLayout.Ladder segment = null;
        for (DungeonLayout.Ladder ladder : segments)
            if (body.getY() >= ladder.bottomY() - 0.01 && body.getY() <= ladder.topY() + 1.5) {
                segment = ladder;
                break;
            }
        // Assumes shaftSegments returns at least one segment.
        if (segment == null) segment = segments.get(segments.size() - 1);
        // Walking toward the column is allowed only on ground. In the air, only the pull applies.
        intoColumn(segment.x() + 0.5, segment.z() + 0.5, body.onGround());
    }

    /**
     * Ставит тело над точкой колонны ({@code tx}, {@code tz}) и даёт ему соскользнуть вниз:
     * издалека — шагом (если {@code walkFar}), вблизи — подтягиванием, над точкой — спуском.
     * Урон от падения при этом сбрасывается.
     */
    private void intoColumn(double tx, double tz, boolean walkFar) {
        double dx = tx - body.getX(), dz = tz - body.getZ();
        double d2 = dx * dx + dz * dz;
        // Navigation and the walk target are cleared every tick so pathing doesn't fight the
        // manual velocity.
        body.getNavigation().stop();
        body.getBrain().eraseMemory(net.minecraft.world.entity.ai.memory.MemoryModuleType.WALK_TARGET);
        // 0.04 is 0.2 blocks squared.
        if (d2 > COLUMN_IN_SQR) {
            if (walkFar && d2 > COLUMN_WALK_SQR)
                body.getMoveControl().setWantedPosition(tx, body.getY(), tz, BehaviorHelper.SPEED_WORK);
            else
                body.setDeltaMovement(dx * COLUMN_PULL, body.getDeltaMovement().y, dz * COLUMN_PULL);
        } else {
            // Any upward or slower motion becomes a 0.15 per tick descent, and a faster fall is
            // kept.
            body.setDeltaMovement(0.0, Math.min(body.getDeltaMovement().y, SLIDE), 0.0);
        }
        // Reset every tick, so the slide never accumulates fall damage.
        body.fallDistance = 0.0;
    }

    private void walk(BlockPos to, double reach) {
        walk(to, reach, BehaviorHelper.SPEED_HURRY);
    }

    private void walk(BlockPos to, double reach, float speed) {
        if (to == null) return;
        if (body.blockPosition().closerThan(to, reach))
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        else if (repath <= 0) {
            repath = REPATH;
            BehaviorHelper.walkToNow(body, to, speed, 1);
        }
    }

    /** К цели; если она на этаже выше, сначала к колодцу на этаж вверх. */
    private void walkUp(DungeonState dungeon, BlockPos to, double reach, float speed) {
        // Wells are considered only when the body is more than one block below the surface.
        if (body.getY() < dungeon.origin.getY() - 1) {
            int from = DungeonMobs.floorOf(dungeon, body.blockPosition());
            if (from > DungeonMobs.floorOf(dungeon, to)) {
                // The well one floor up is looked for. Its first element is walked to, and with no
                // well the body heads for the target directly.
                BlockPos[] up = DungeonMobs.well(dungeon, from, from - 1, body.blockPosition());
                if (up != null) {
                    walk(up[0], 1.5, speed);
                    return;
                }
            }
        }
        walk(to, reach, speed);
    }
}
