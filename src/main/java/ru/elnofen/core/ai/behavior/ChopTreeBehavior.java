/*
 * Drives a lumberjack through one tree: the start check claims a tree in Forest and keeps it in
 * the tree field, the villager walks to its standing spot, then strikes the root log until a
 * computed tick count is reached, after which the Felling helper topples and collects the tree.
 * Start, tick, canStillUse and stop all read the tree field, so they rely on a successful start
 * check having set it first. While walking, tick watches for getting stuck or drifting away and
 * abandons the tree. In every phase it renews the claim every 100 ticks, and stop aborts any
 * felling and releases the claim. timedOut is overridden so an active felling can outlast the
 * normal maximum duration.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;

import ru.elnofen.core.ai.Felling;
import ru.elnofen.core.ai.Saplings;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Forest;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.entity.WarVillager;

/** Рубит дерево. */
public final class ChopTreeBehavior extends Behavior<WarVillager> {

    /**
     * Set only when checkExtraStartConditions returns true and never cleared, so the later methods
     * read the tree of the current or last run.
     */
    private Forest.Tree tree;
    /** Валка и подбор после подруба ствола. */
    private final Felling felling = new Felling();
    /**
     * Ticks spent next to the trunk in this run; 0 means no strike has been made yet, which is
     * what triggers obstruction clearing.
     */
    private int progress;
    /**
     * Position where the villager was last seen more than one block (squared distance 1) away from
     * the previous anchor; unreachable compares it with anchorTick to measure standing time.
     */
    private net.minecraft.world.phys.Vec3 anchor;
    private long anchorTick;
    /**
     * Position from the previous walking tick, used to spot a large move that ended farther from
     * the standing spot.
     */
    private net.minecraft.world.phys.Vec3 prevPos;
    /**
     * Set when the colony is missing or the tree is abandoned; before felling starts it makes
     * canStillUse return false.
     */
    private boolean failed;
    private long lastExtend;
    /**
     * Earliest game time for the next full start check; it is set only after the cheap checks
     * pass.
     */
    private long nextCheck;

    public ChopTreeBehavior() {
        // No required memories; the run lasts between 200 and 2400 ticks unless timedOut is
        // extended by felling.
        super(Map.of(), 200, 2400);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        long gt = level.getGameTime();
        // Cheap entity checks come first and do not advance nextCheck, so a villager that becomes
        // free is checked again on the very next call.
        if (gt < nextCheck || v.getJob() != Job.LUMBERJACK || v.needsDeposit()
                || v.isRetreating() || v.isPanicking()
                || BehaviorHelper.busy(v)) {
            return false;
        }
        // From here on the colony lookups and the tree claim run at most once every 40 game ticks.
        nextCheck = gt + 40;
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null || colony.destroyed
                || WorkReserve.alarmStopsWork(level, colony, v)) {
            return false;
        }
        // Во время войны участник отряда не рубит.
        if (colony.warActive() && v.inWarParty(colony)) {
            return false;
        }
        // Без mobGriefing деревья не рубим.
        if (!ru.elnofen.core.colony.Balance.mobGriefing()) {
            return false;
        }
        // Лесоруб фермы деревьев здесь не рубит.
        if (Economy.workplace(level, colony, v)
                == BuildingType.TREE_FARM) {
            return false;
        }
        // Forest.claim reserves a tree for this villager, so every later rejection must release
        // it.
        Forest.Tree t = Forest.claim(level, colony, v,
                level.getGameTime());
        if (t == null) {
            return false;
        }
        // A log whose item stack is empty skips the inventory test; otherwise a full inventory
        // frees the claim so another lumberjack can take the tree.
        ItemStack logStack = new ItemStack(t.log().asItem());
        if (!logStack.isEmpty() && !v.getInventory()
                .canAddItem(logStack)) {
            Forest.release(colony, t.root());
            return false;
        }
        this.tree = t;
        return true;
    }

    /** Базовое время рубки (меньше с исследованием SHARP_TOOLS),
     * топор ускоряет, уровень жителя сокращает. */
    static int chopTicks(ColonyState colony, WarVillager v,
            net.minecraft.world.level.block.state.BlockState log) {
        // Example: no SHARP_TOOLS gives 72; an axe with destroy speed 6 divides by 1.6 + 1.2 =
        // 2.8, so 72 / 2.8 rounds to 26; at villager level 3 it drops by 6 to 20. Destroy speeds
        // under 1 count as 1, so an axe always divides by at least 1.8.
        int ticks = colony != null
                && colony.active(ru.elnofen.core.colony.Research.SHARP_TOOLS)
                ? 60 : 72;
        ItemStack tool = v.getMainHandItem();
        if (tool.is(net.minecraft.tags.ItemTags.AXES)) {
            ticks = Math.round(ticks
                    / (1.6f + 0.2f
                    * Math.max(1f, tool.getDestroySpeed(log))));
        }
        // Level 1 gets no reduction and each further level takes 3 ticks, never below 12; without
        // an axe a level 10 villager needs 72 - 27 = 45.
        return Math.max(12, ticks
                - 3 * (v.getLevel() - 1));
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long gameTime) {
        // The behaviour object is reused between runs, so all per-run state is reset here before
        // walking starts.
        progress = 0;
        failed = false;
        felling.reset();
        anchor = v.position();
        anchorTick = gameTime;
        prevPos = anchor;
        lastExtend = gameTime;
        // Cleared again in stop, so the duty flag covers exactly one run.
        v.setOnDuty(true);
        BehaviorHelper.walkToNow(v, tree.stand(), 0.55f, 0);
    }

    // Пока идёт валка, таймаут определяется её сроком.
    @Override
    protected boolean timedOut(long gameTime) {
        // During felling the run ends only after the felling deadline; before felling or after the
        // deadline the normal maximum duration applies.
        if (felling.active() && gameTime <= felling.deadline()) {
            return false;
        }
        return super.timedOut(gameTime);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long gameTime) {
        if (v.getJob() != Job.LUMBERJACK
                || v.isRetreating() || v.isPanicking()
                || BehaviorHelper.busy(v)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null || WorkReserve.stopsWork(level, colony, v)) {
            return false;
        }
        // After felling has begun, the run continues while felling is active and no deposit is
        // needed; before that, it continues while the root is still a loaded log and nothing
        // failed.
        return felling.started()
                ? (felling.active() && !v.needsDeposit())
                : !failed
                && ColonyManager.isLoaded(level, tree.root())
                && level.getBlockState(tree.root())
                .is(BlockTags.LOGS);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony == null) {
            // Any missing colony mid-run marks the attempt as failed rather than finishing the
            // tree.
            failed = true;
            return;
        }
        // Периодически продлеваем бронь дерева.
        if (gameTime - lastExtend >= 100) {
            lastExtend = gameTime;
            Forest.extend(colony, tree.root(), v, gameTime);
        }
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // Once felling has begun, tick only drives it and pays 2 XP when it reports done.
        if (felling.started()) {
            felling.tick(level, v, runtime, gameTime);
            if (felling.done()) {
                finish(level, v, colony);
                v.addXp(2);
            }
            return;
        }
        BlockPos root = tree.root();
        if (near(v)) {
            // Dropping the walk target stops movement so the villager stands while chopping.
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getLookControl().setLookAt(
                    net.minecraft.world.phys.Vec3
                            .atCenterOf(root));
            // Перед первым ударом убираем помехи.
            if (progress == 0) {
                // Clears obstructions around the root and standing spot before the first strike.
                Felling.clearObstructions(
                        level, v, root, tree.stand());
            }
            progress++;
            var log = level.getBlockState(root);
            // One visible swing every 6 ticks; with chopTime 20 the swings fall on ticks 6, 12 and
            // 18.
            if (progress % 6 == 0) {
                v.swing(InteractionHand.MAIN_HAND);
                level.playSound(null, root,
                        log.getSoundType().getHitSound(),
                        SoundSource.BLOCKS, 0.7f, 1.0f);
                ru.elnofen.core.ai.behavior.util.WorkFx
                        .hit(level, v, root, log);
            }
            v.workMood(ru.elnofen.core.entity.Mood.TREE);
            // Время рубки с учётом темпа работы жителя.
            int chopTime = Math.max(8, Math.round(
                    chopTicks(colony, v, log)
                            / ru.elnofen.core.entity
                            .LifePerk.workRate(v)));
            ru.elnofen.core.ai.behavior.util.WorkFx
                    .crack(level, v, root,
                            progress, chopTime);
            if (progress >= chopTime) {
                // Ствол подрублен — начинаем валку.
                level.destroyBlockProgress(v.getId(), root, -1);
                felling.begin(level, root,
                        ru.elnofen.core.colony.LogGuard.of(level),
                        java.util.Set.of(), gameTime);
                // begin may finish the felling at once, so done is checked here as well as in
                // later ticks.
                if (felling.done()) {
                    finish(level, v, colony);
                    v.addXp(2);
                }
            }
            return;
        }
        // Giving up uses Forest.abandon with the current time rather than release, and failed then
        // ends the run through canStillUse.
        if (unreachable(v, gameTime)) {
            // Не дойти — отказываемся от дерева.
            Forest.abandon(colony, root, gameTime);
            failed = true;
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            return;
        }
        // Not close enough and not stuck: keep walking to the standing spot.
        BehaviorHelper.walkTo(v, tree.stand(), 0.55f, 0);
    }

    /**
     * Дерево повалено: отмечаем это и пробуем посадить саженец.
     */
    private void finish(ServerLevel level, WarVillager v,
                        ColonyState colony) {
        // Marks the tree as felled, then tries to plant a sapling at the root for the same log
        // type; a successful planting triggers a replant taunt.
        Forest.felled(colony, tree.root());
        if (Saplings.plant(level, colony, v, tree.root(),
                tree.log())) {
            ColonyManager.get().taunt(level, colony,
                    "replant", v, 1200);
        }
    }

    private boolean near(WarVillager v) {
        BlockPos root = tree.root();
        double dx = v.getX() - (root.getX() + 0.5D);
        double dz = v.getZ() - (root.getZ() + 0.5D);
        // Horizontal distance from the root's centre of at most 2.5 blocks (6.25 squared), and
        // feet within one block of the standing spot's height; dx 1.5 and dz 2 give exactly 6.25
        // and still count.
        return dx * dx + dz * dz <= 6.25D
                && Math.abs(v.blockPosition().getY()
                - tree.stand().getY()) <= 1;
    }

    private boolean unreachable(WarVillager v, long gameTime) {
        // Сдвинулся заметно, но стал дальше от цели.
        net.minecraft.world.phys.Vec3 pos = v.position();
        net.minecraft.world.phys.Vec3 foot =
                net.minecraft.world.phys.Vec3.atBottomCenterOf(
                        tree.stand());
        // True when the villager moved more than 2.5 blocks since the previous tick yet its
        // squared distance to the standing spot grew by more than 1.
        boolean worse = prevPos != null
                && pos.distanceToSqr(prevPos) > 6.25D
                && pos.distanceToSqr(foot)
                > prevPos.distanceToSqr(foot) + 1.0D;
        prevPos = pos;
        // Сколько тиков житель стоит на одном месте.
        if (anchor == null
                || pos.distanceToSqr(anchor) > 1.0D) {
            anchor = pos;
            anchorTick = gameTime;
        }
        long stuck = gameTime - anchorTick;
        // Долго на высоте и не на лестнице.
        boolean air = v.elevatedTicks() >= 60 && !v.onClimbable();
        // Gives up on the drift case, on 60 ticks raised without a ladder, on 100 ticks in place,
        // or on 30 ticks in place when navigation has reported the target unreachable for over 60.
        return worse
                || air
                || stuck >= 100
                || (stuck >= 30
                && ru.elnofen.core.ai.NavTuning
                .unreachableFor(v, gameTime) > 60);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long gameTime) {
        // Clears duty, the crack overlay and the walk target whether the run ended normally or
        // early.
        v.setOnDuty(false);
        level.destroyBlockProgress(v.getId(), tree.root(), -1);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(v);
        if (colony != null) {
            // Прерываем валку и снимаем бронь дерева.
            felling.abort(level, v,
                    ColonyManager.get().runtime(colony), tree);
            Forest.release(colony, tree.root());
        }
        felling.reset();
    }
}
