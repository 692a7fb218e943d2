package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Спуск с высоты. Сначала житель идёт к лестнице постройки; если её нет или не дошёл —
 * прыгает (умеющие) или спрыгивает на ближайшую землю.
 */
public final class DescendBehavior extends Behavior<WarVillager> {

    /** Сколько тиков наверху нужно, чтобы вообще задуматься о спуске. */
    static final int STUCK = 100;
    /** Дольше этого недостижимая цель или затык считаются поводом спуститься. */
    static final long UNREACHABLE = 100;
    /** Столько тиков наверху — и житель на кровле здания спускается. */
    static final int OWN_DECK = 200;
    /**
     * Tick budget for reaching the ladder; tick also rewinds t to this value after a jump.
     */
    static final int LADDER = 100;
    /**
     * Overall deadline for descending; the maximum duration of STEP + 100 leaves a margin past it.
     */
    static final int STEP = 160;
    /** Выше этого прыгают, только если колония умеет ставить воду при падении. */
    static final int JUMPABLE = 12;

    private BlockPos ladder;
    private int t;
    private boolean done;
    /** Прыжок уже совершён — ждём приземления. */
    private boolean jumped;

    public DescendBehavior() {
        // Runs only without an attack target; lasts 20 to 260 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 20, STEP + 100);
    }

    /**
     * Высота над землёй. На кольце — от уровня алтаря, в здании — от его основания,
     * иначе — от верхнего блока рельефа.
     */
    public static int heightAboveGround(ServerLevel level, ColonyState c, WarVillager body) {
        BlockPos p = body.blockPosition();
        if (!ColonyManager.isLoaded(level, p)) {
            // Zero means the behaviour never starts a descent and tick ends it at once.
            return 0; // чанк не загружен
        }
        if (c != null && c.altarPos != null) {
            // На кольце пол — на уровне алтаря
            if (TownPlanner.onRing(c, p, 2.5)) {
                return p.getY() - c.altarPos.getY();
            }
            for (Building b : c.buildings) {
                if (b.state != Building.State.PLANNED && !b.type.isRing()
                        && b.contains(p, 1, 32)) {
                    // Minus one because the feet stand one block above the floor block.
                    return p.getY() - b.groundY - 1;
                }
            }
        }
        return p.getY() - TownPlanner.groundTop(level, p.getX(), p.getZ()) - 1;
    }

    /** Стоит на уровне верхних точек плана действующего здания. */
    private static boolean onDeck(ColonyState c, WarVillager body) {
        BlockPos p = body.blockPosition();
        for (Building b : c.buildings) {
            if (!b.isFunctional() || !b.contains(p, 1, 24)) {
                continue;
            }
            StructurePlan plan = ColonyManager.get().cachedPlan(c, b);
            if (plan == null) {
                continue;
            }
            for (BlockPos top : plan.points("top")) {
                if (p.getY() >= top.getY() - 1) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Slot 17 of 20, so the check runs once per 20 brain ticks.
        if (body.brainTicks() % 20 != 17 || body.isSleeping() || body.isPanicking()
                || BehaviorHelper.busy(body)) {
            return false;
        }
        long gt = level.getGameTime();
        int h = body.elevatedTicks();
        if (h < STUCK || body.heightAllowed(gt)) {
            return false; // недолго наверху или высота разрешена
        }
        ColonyState c = ColonyManager.colonyOf(body);
        if (c == null) {
            return false;
        }
        // Идёт куда-то, но не может дойти
        boolean stuck = body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                && (NavTuning.unreachableFor(body, gt) > UNREACHABLE
                || body.stuckTicks() > UNREACHABLE);
        if (stuck) {
            return true;
        }
        if (h >= OWN_DECK && onDeck(c, body)) {
            return true;
        }
        // Долго наверху и никуда не идёт
        return h >= 600 && !body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gt) {
        done = false;
        jumped = false;
        t = 0;
        ColonyState c = ColonyManager.colonyOf(body);
        ladder = c != null ? NavTuning.ladderTop(c, body) : null;
        if (ladder != null) {
            BehaviorHelper.walkToNow(body, ladder.above(), 0.55f, 0);
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gt) {
        return !done && !body.isSleeping() && !BehaviorHelper.busy(body);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gt) {
        t++;
        // Work happens every 10th tick; LADDER = 100 therefore gives ten ladder checks.
        if (t % 10 != 0) {
            return;
        }
        // Four blocks or less above the floor counts as already down.
        if (heightAboveGround(level, ColonyManager.colonyOf(body), body) <= 4) {
            done = true;
            return;
        }
        // Сначала — к лестнице
        if (ladder != null && t < LADDER) {
            BlockPos p = body.blockPosition();
            int dx = p.getX() - ladder.getX();
            int dz = p.getZ() - ladder.getZ();
            // dx² + dz² ≤ 1 means standing on the ladder column or one block beside it.
            if (dx * dx + dz * dz > 1) {
                BehaviorHelper.walkTo(body, ladder.above(), 0.55f, 0);
            }
            return;
        }
        // Умеющие прыгают; после прыжка ждут приземления до STEP
        if (WarVillager.mlgJob(body.getJob())) {
            if (!jumped) {
                jumped = jumpDown(level, body);
                if (jumped) {
                    // Rewinding to LADDER leaves STEP - LADDER = 60 ticks to land before giving
                    // up.
                    t = LADDER;
                    return;
                }
            } else if (t < STEP) {
                return;
            }
        }
        // A successful drop ends at once; otherwise retry every 10 ticks until STEP.
        if (drop(level, body) || t >= STEP) {
            done = true;
        }
    }

    /** Прыжок вниз на ближайшую землю; слишком высоко — только если колония умеет ставить воду. */
    public static boolean jumpDown(ServerLevel level, WarVillager body) {
        ColonyState c = ColonyManager.colonyOf(body);
        // Above 12 blocks, a jump needs the colony's water-drop ability.
        if (heightAboveGround(level, c, body) > JUMPABLE && !Economy.canWaterDrop(c)) {
            return false;
        }
        BlockPos p = body.blockPosition();
        // planeY is the floor level; for example, at y=80 with a height of 10, planeY=70 and the
        // lower bound passed is 66.
        int planeY = p.getY() - heightAboveGround(level, c, body);
        BlockPos ground = NavTuning.groundSpot(level, p, 3, p.getY() - 3, planeY - 4);
        return ground != null && NavTuning.jumpOff(level, body, ground);
    }

    /** Спрыгнуть на ближайшую подходящую землю. */
    public static boolean drop(ServerLevel level, WarVillager body) {
        BlockPos p = body.blockPosition();
        int planeY = p.getY() - heightAboveGround(level, ColonyManager.colonyOf(body), body);
        // Radius 6, twice the jump search, since dropping is the last resort.
        BlockPos ground = NavTuning.groundSpot(level, p, 6, p.getY() - 3, planeY - 4);
        if (ground == null) {
            return false;
        }
        NavTuning.dropTo(level, body, ground);
        return true;
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ladder = null;
    }
}
