package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Сапёр пробивает преграду на пути к цели: ломает рукой деревянные блоки, двери,
 * стекло и шерсть, а прочие твёрдые блоки прокапывает.
 * <p>
 * При штурме по лестнице он не ломает, а строит ступени к гребню стены.
 * Удар и звук — раз в 6 тиков.
 */
public final class SapperBehavior extends Behavior<WarVillager> {

    private BlockPos block;

    /** Блок не из ломаемых рукой — его прокапывают. */
    private boolean digging;
    private int progress;
    private int stuck;
    /**
     * This is a one-element array so BehaviorHelper.stuckTicks can update the last position in
     * place.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done;

    /** Постройка, в которой стоит цель: её стены ломать можно. */
    private Building sacrificed;

    public SapperBehavior() {
        // No memory requirements. A run lasts at least 100 and at most 1200 ticks.
        super(Map.of(), 100, 1200);
    }

    /** Можно ли такой блок ломать рукой сапёру в этой колонии. */
    private static boolean breakable(net.minecraft.world.level.block.state.BlockState bs,
                                     ru.elnofen.core.colony.ColonyState colony) {
        // Iron doors and trapdoors become hand-breakable only after the SIEGE research is active.
        return breakable(bs) || (colony != null
                && colony.active(ru.elnofen.core.colony.Research.SIEGE)
                && (bs.is(net.minecraft.world.level.block.Blocks.IRON_DOOR)
                    || bs.is(net.minecraft.world.level.block.Blocks.IRON_TRAPDOOR)));
    }

    /** Можно ли такой блок ломать рукой. */
    private static boolean breakable(net.minecraft.world.level.block.state.BlockState bs) {
        return bs.is(BlockTags.WOODEN_DOORS)
                || bs.is(BlockTags.WOODEN_FENCES)
                || bs.is(BlockTags.FENCE_GATES)
                || bs.is(BlockTags.WOODEN_TRAPDOORS)
                || bs.is(BlockTags.PLANKS)
                || bs.is(BlockTags.WOODEN_SLABS)
                || bs.is(BlockTags.WOODEN_STAIRS)
                || bs.is(BlockTags.LOGS)
                || bs.is(BlockTags.WOOL)
                || bs.is(BlockTags.WOOL_CARPETS)
                || bs.is(net.minecraft.world.level.block.Blocks.GLASS)
                || bs.is(net.minecraft.world.level.block.Blocks.GLASS_PANE)
                || bs.is(BlockTags.IMPERMEABLE);
    }

    /** Сапёр или боец с киркой либо топором в руке. */
    private static boolean armed(WarVillager villager) {
        ItemStack held = villager.getMainHandItem();
        return villager.getJob() == Job.SAPPER
                || held.is(ItemTags.PICKAXES) || held.is(ItemTags.AXES);
    }

    /** Сапёр всегда; боец ближнего боя — только в военном отряде и с инструментом. */
    private static boolean applies(WarVillager villager,
                                   ru.elnofen.core.colony.ColonyState colony) {
        var job = villager.getJob();
        return job == Job.SAPPER
                || (job.isMelee() && villager.inWarParty(colony) && armed(villager));
    }

    /** Цель рядом: в двух блоках по горизонтали и не дальше блока по высоте. */
    private static boolean reachable(WarVillager villager) {
        LivingEntity target = villager.getBrain()
                .getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target == null || !target.isAlive()) return false;
        double horiz = (target.getX() - villager.getX())
                * (target.getX() - villager.getX())
                + (target.getZ() - villager.getZ())
                * (target.getZ() - villager.getZ());
        // horiz <= 4 is a squared distance, meaning within 2 blocks on the ground plane.
        return horiz <= 4 && Math.abs(target.blockPosition().getY()
                - villager.blockPosition().getY()) <= 1;
    }

    /** Куда прорываться: цель атаки, цель осады, цель войны или последнее место игрока. */
    private static BlockPos around(WarVillager villager,
                                   ru.elnofen.core.colony.ColonyState colony,
                                   long tick) {
        LivingEntity target = villager.getBrain()
                .getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target != null && target.isAlive()) return target.blockPosition();
        var task = ru.elnofen.core.colony.SiegePlan.task(colony);
        if (task != null
                && (task.approach() == ru.elnofen.core.colony.SiegePlan.Approach.BREACH
                    || task.approach()
                       == ru.elnofen.core.colony.SiegePlan.Approach.ESCALADE)
                && ru.elnofen.core.colony.SiegePlan.role(colony, villager)
                   == ru.elnofen.core.colony.SiegePlan.Role.BREACH) {
            return task.goal();
        }
        if (colony.warTarget != null && colony.warState.isOffensive()
                && colony.active(ru.elnofen.core.colony.Research.SIEGE)
                // Оставленные дома за стену не идут.
                && !ru.elnofen.core.colony.ShadowMarch.stayHome(colony, villager)) {
            return colony.warTarget;
        }
        return colony.alarmActive(tick)
                && colony.playerReportFresh(tick)
                && colony.lastPlayerPos != null
                ? colony.lastPlayerPos : null;
    }

    /**
     * Постройка, в которой стоит цель, — если до цели давно не дойти.
     * Кольцевые и ещё не построенные не в счёт.
     */
    private static ru.elnofen.core.colony.Building sacrifice(
            WarVillager villager,
            ru.elnofen.core.colony.ColonyState colony, long tick) {
        LivingEntity target = villager.getBrain()
                .getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target == null || !target.isAlive()) return null;
        // Пока путь к цели есть, свои постройки не ломаем.
        if (ru.elnofen.core.ai.NavTuning.unreachableFor(villager, tick) < 100
                && villager.stuckTicks() < 100) {
            return null;
        }
        BlockPos goal = target.blockPosition();
        for (var b : colony.buildings) {
            if (b.type.isRing() || b.state
                    == ru.elnofen.core.colony.Building.State.PLANNED) continue;
            if (b.contains(goal, 0, b.height())) return b;
        }
        return null;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager villager) {
        // The start check runs only on brain ticks where the remainder mod 20 is 5, so the raycast
        // and block scan happen at most once a second.
        if (villager.brainTicks() % 20 != 5 || villager.isPanicking()
                || villager.isRetreating() || villager.isSleeping()
                || ru.elnofen.core.ai.Duty.any(villager)) return false;
        var colony = ColonyManager.colonyOf(villager);
        if (colony == null) return false;
        // Разрушенная колония ломает стены только в наступлении.
        if (colony.destroyed && !colony.warState.isOffensive()) return false;
        long tick = level.getGameTime();
        if (!applies(villager, colony)) return false;
        // Цель рядом — её просто бьют.
        if (reachable(villager)) return false;
        if (!ForgeEventFactory.getMobGriefingEvent(level, villager)) return false;
        BlockPos goal = around(villager, colony, tick);
        if (goal == null) return false;
        // The goal must be closer than 14 blocks. escalade() repeats the same limit.
        if (!villager.blockPosition().closerThan(goal, 14)) return false;
        // Брешь пробивают не больше четверых; уже занятый в ней остаётся.
        var runtime = ColonyManager.get().runtime(colony);
        // At most four villagers hold the breach at once. A villager whose id is already in
        // breachUntil still passes, so it can renew its own slot.
        if (runtime.breachActive(tick) >= 4
                && !runtime.breachUntil.containsKey(villager.getId())) return false;
        sacrificed = sacrifice(villager, colony, tick);
        digging = false;
        // Reset before pick() so a climb goal from the previous run cannot survive into a plain
        // breach.
        climbGoal = null;
        block = pick(level, colony, villager, goal);
        // Ломать нечего — при штурме по лестнице лезем на гребень.
        if (block == null && escalade(colony, villager, goal)) {
            climbGoal = goal.immutable();
            sacrificed = null;
            return true;
        }
        return block != null;
    }

    // --- Штурм стены ---

    /** Точка на стене, к которой сапёр поднимается; null — обычный пролом. */
    private net.minecraft.core.BlockPos climbGoal;

    /** Сколько уже карабкался — чтобы не сидеть под стеной часами. */
    private int climbTicks;

    /**
     * Штурм по лестнице: план осады ESCALADE, роль BREACH, цель не ниже трёх блоков
     * над сапёром и ближе 14 блоков.
     */
    private static boolean escalade(ru.elnofen.core.colony.ColonyState colony,
            WarVillager villager, BlockPos goal) {
        var task = ru.elnofen.core.colony.SiegePlan.task(colony);
        if (task == null || task.approach() != ru.elnofen.core.colony.SiegePlan.Approach.ESCALADE
                || ru.elnofen.core.colony.SiegePlan.role(colony, villager)
                != ru.elnofen.core.colony.SiegePlan.Role.BREACH) return false;
        return goal.getY() - villager.blockPosition().getY() >= 3
                && villager.blockPosition().closerThan(goal, 14);
    }

    /**
     * Первый блок, загораживающий цель, или {@code null}, если ломать нечего.
     * Выставляет {@code digging}.
     */
    private BlockPos pick(ServerLevel level,
                          ru.elnofen.core.colony.ColonyState colony,
                          WarVillager villager, BlockPos target) {
        // Луч от глаз к блоку над целью.
        var eye = villager.getEyePosition();
        // The ray aims at the center of the block above the target, so a solid floor under the
        // target does not stop it.
        var tip = net.minecraft.world.phys.Vec3.atCenterOf(target.above());
        var hit = level.clip(new net.minecraft.world.level.ClipContext(eye, tip,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, villager));
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos w = hit.getBlockPos();
            // The target block itself is never chosen, only blocks in front of it. allowed()
            // filters out the colony's own blocks and blocks that Hazards rejects.
            if (!w.equals(target) && allowed(level, colony, villager, w)) {
                digging = !breakable(level.getBlockState(w), colony);
                return w;
            }
        }
        // Луч ничего не дал — пробуем блоки прямо перед сапёром.
        BlockPos g = ahead(level, colony, villager, target);
        if (g != null) digging = !breakable(level.getBlockState(g), colony);
        return g;
    }

    private boolean allowed(ServerLevel level,
                            ru.elnofen.core.colony.ColonyState colony,
                            WarVillager villager, BlockPos pos) {
        var state = level.getBlockState(pos);
        // Non-solid blocks pass only if they are hand-breakable, such as doors, panes or carpets.
        if (!state.isSolid() && !breakable(state, colony)) return false;
        var dig = ru.elnofen.core.ai.Hazards.digCheck(
                level, pos, colony, sacrificed, villager);
        if (dig != ru.elnofen.core.ai.Hazards.Dig.OK) {
            // Обсидиан не пробить — только насмешка.
            if ((state.is(net.minecraft.world.level.block.Blocks.OBSIDIAN)
                    || state.is(net.minecraft.world.level.block.Blocks.CRYING_OBSIDIAN))
                    && colony != null)
                ColonyManager.get().taunt(level, colony, "wall_hard", villager, 1200);
            return false;
        }
        return !ownProperty(colony, pos, state, sacrificed);
    }

    /**
     * Блок на шаг в сторону цели — над головой, на уровне головы, ног или под ногами,
     * смотря по высоте цели; {@code null}, если цель уже рядом или ломать нечего.
     */
    private BlockPos ahead(ServerLevel level,
                          ru.elnofen.core.colony.ColonyState colony,
                          WarVillager villager, BlockPos target) {
        BlockPos me = villager.blockPosition();
        double dx = target.getX() + 0.5 - villager.getX();
        double dz = target.getZ() + 0.5 - villager.getZ();
        // A squared distance under 2 means the target is within about 1.41 blocks horizontally and
        // at most one block up or down, so no step is needed.
        if (dx * dx + dz * dz < 2
                && Math.abs(target.getY() - me.getY()) <= 1) {
            return null;
        }
        // With y set to 0, this always gives a horizontal direction.
        Direction toward = Direction.getApproximateNearest(dx, 0, dz);

        // Цель выше — сначала блоки над головой.
        ArrayList<BlockPos> steps = new ArrayList<>();
        // The order matters because the first allowed position wins. For a target more than one
        // block higher, the blocks overhead are tried before the one ahead at head height.
        if (target.getY() > me.getY() + 1) {
            steps.add(me.above(2));
            steps.add(me.relative(toward).above(2));
        }
        steps.add(me.relative(toward).above());
        steps.add(me.relative(toward));
        // Цель ниже — и блок под ногами впереди.
        if (target.getY() < me.getY() - 1) {
            steps.add(me.relative(toward).below());
        }
        for (BlockPos at : steps) {
            if (allowed(level, colony, villager, at)) return at;
        }
        return null;
    }

    /**
     * Принадлежит ли блок своей колонии: ворота и двери в пределах стены
     * или блоки построек.
     */
    private static boolean ownProperty(ru.elnofen.core.colony.ColonyState colony,
                                       BlockPos pos, net.minecraft.world.level.block.state.BlockState state,
                                       ru.elnofen.core.colony.Building sacrificed) {
        // Постройку с целью ломать можно.
        if (sacrificed != null && sacrificed.contains(pos, 0, sacrificed.height())) {
            return false;
        }
        boolean gate = state.is(BlockTags.FENCE_GATES) || state.is(BlockTags.WOODEN_DOORS);
        // Gates and wooden doors within wallRadius + 6 of the altar count as own, even outside any
        // building.
        if (gate && colony.altarPos != null
                && pos.closerThan(colony.altarPos,
                    ru.elnofen.core.colony.TownPlanner.wallRadius(colony) + 6))
            return true;
        for (var b : colony.buildings) {
            if (b.type.isRing() || b.state
                    == ru.elnofen.core.colony.Building.State.PLANNED) continue;
            // Own buildings are checked with margin 1, but the sacrificed exemption above uses
            // margin 0.
            if (b.contains(pos, 1, b.height())) return true;
        }
        return false;
    }

    @Override
    protected void start(ServerLevel level, WarVillager villager, long tick) {
        progress = 0;
        stuck = 0;
        done = false;
        lastPos[0] = villager.position();
        climbTicks = 0;
        // The villager walks to the climb point when climbing, and to the block otherwise.
        BehaviorHelper.walkToNow(villager, climbGoal != null ? climbGoal : block, 0.65F, 2);
        villager.setMood(Mood.BUILD, 40);
        // Занимаем место в бреши на 600 тиков.
        var colony = ColonyManager.colonyOf(villager);
        if (colony != null)
            ColonyManager.get().runtime(colony).breachUntil
                    .put(villager.getId(), tick + 600);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager villager, long tick) {
        var colony = ColonyManager.colonyOf(villager);
        if (climbGoal != null) {
            return !done && colony != null
                    && applies(villager, colony)
                    && !reachable(villager)
                    && !villager.isPanicking() && !villager.isRetreating()
                    && !villager.isSleeping() && !ru.elnofen.core.ai.Duty.any(villager)
                    && stuck < INTERRUPT_STUCK_TICKS && climbTicks < CLIMB_GIVEUP_TICKS
                    && escalade(colony, villager, climbGoal);
        }
        // When climbGoal is null, block is never null here, because checkExtraStartConditions only
        // returns true without a climb goal if block != null.
        var state = level.getBlockState(block);
        // Прокапываемый блок держим, пока он твёрдый.
        return !done && colony != null && applies(villager, colony)
                && !reachable(villager) && !villager.isPanicking()
                && !villager.isRetreating() && !villager.isSleeping()
                && !ru.elnofen.core.ai.Duty.any(villager)
                && stuck < INTERRUPT_STUCK_TICKS
                && (breakable(state, colony) || (digging && state.isSolid()));
    }

    @Override
    protected void tick(ServerLevel level, WarVillager villager, long tick) {
        if (climbGoal != null) {
            tickClimb(level, villager, tick);
            return;
        }

        Vec3 center = Vec3.atCenterOf(block);
        // Reach is 3.2 blocks from the eyes to the block center, compared squared. Out of reach,
        // the villager walks and counts stuck ticks. Progress never advances while walking.
        if (villager.getEyePosition().distanceToSqr(center) > 3.2 * 3.2) {
            stuck = BehaviorHelper.stuckTicks(villager, lastPos, stuck);
            BehaviorHelper.walkTo(villager, block, 0.65F, 2);
            return;
        }

        // Dropping the walk target keeps the villager standing still while it strikes the block.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        villager.getLookControl().setLookAt(center);
        progress++;

        BlockState state = level.getBlockState(block);
        // Рукой ломают тем быстрее, чем выше уровень, но не быстрее 12 тиков.
        int breakTicks = digging
                ? ru.elnofen.core.ai.Hazards.digTicks(level, villager, block, state)
                : Math.max(12, 60 - 5 * (villager.getLevel() - 1));
        // At one tick per call, this gives a swing, a hit sound and hit effects every 6 ticks.
        if (progress % 6 == 0) {
            villager.swing(InteractionHand.MAIN_HAND);
            level.playSound(null, block,
                    digging ? state.getSoundType().getHitSound()
                            : SoundEvents.ZOMBIE_ATTACK_WOODEN_DOOR,
                    SoundSource.HOSTILE, 0.8F, 1.0F);
            WorkFx.hit(level, villager, block, state);
        }
        WorkFx.crack(level, villager, block, progress, breakTicks);

        // The unbreakable check runs only once progress reaches breakTicks, so the villager still
        // swings at such a block for the full time. Then the crack overlay is cleared with -1 and
        // the behavior ends without breaking anything.
        if (progress >= breakTicks && Vertical.unbreakable(level, block, state)) {
            // Блок не ломается — бросаем.
            level.destroyBlockProgress(villager.getId(), block, -1);
            done = true;
        } else if (progress >= breakTicks) {
            level.destroyBlockProgress(villager.getId(), block, -1);
            if (ru.elnofen.core.colony.Pursuit.chasing(villager))
                ru.elnofen.core.colony.Pursuit.of(
                    ru.elnofen.core.colony.ColonyManager.colonyOf(villager)).breaches++;
            // The false flag means the broken block drops no items.
            level.destroyBlock(block, false, villager, 512);
            // Звук выбитой двери — только для ломаемых рукой блоков.
            if (!digging)
                level.playSound(null, block, SoundEvents.ZOMBIE_BREAK_WOODEN_DOOR,
                        SoundSource.HOSTILE, 1.0F, 1.0F);
            villager.addXp(2);
            var c = ColonyManager.colonyOf(villager);
            if (c != null) {
                ColonyManager.get().runtime(c).siegeBroken++;
                // Сломанную свою постройку — в починку.
                if (sacrificed != null) {
                    // Resetting lastCheckTick and queueing the building in siegeRepair go together
                    // for a sacrificed building, and happen only when the colony still exists.
                    sacrificed.lastCheckTick = -1;
                    ColonyManager.get().runtime(c).siegeRepair.add(sacrificed.id);
                }
            }
            // Путь открыт — сбрасываем недостижимость и пересчитываем маршрут.
            villager.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
            villager.getNavigation().recomputePath();
            // Only one block is broken per run. The next block needs a fresh pass through
            // checkExtraStartConditions.
            done = true;
        }
    }

    // --- Подъём на гребень ---

    private static final double CLIMB_REACH = 3.0;
    private static final int CLIMB_GIVEUP_TICKS = 600;

    /** Столько тиков без продвижения — и сапёр сдаётся. */
    private static final int INTERRUPT_STUCK_TICKS = 200;

    private void tickClimb(ServerLevel level, WarVillager villager, long tick) {
        climbTicks++;
        var colony = ColonyManager.colonyOf(villager);
        if (colony == null) {
            done = true;
            return;
        }
        double planar = (climbGoal.getX() + 0.5 - villager.getX())
                * (climbGoal.getX() + 0.5 - villager.getX())
                + (climbGoal.getZ() + 0.5 - villager.getZ())
                * (climbGoal.getZ() + 0.5 - villager.getZ());

        // Поднялись почти до цели — хватит.
        if (villager.blockPosition().getY() >= climbGoal.getY() - 1) {
            done = true;
            return;
        }

        // Далеко — идём к основанию стены.
        if (planar > CLIMB_REACH * CLIMB_REACH) {
            stuck = BehaviorHelper.stuckTicks(villager, lastPos, stuck);
            // Because climbTicks is incremented first, the walk order goes out on tick 1 and then
            // every 40 ticks, or sooner if the walk target is lost.
            if (climbTicks % 40 == 1 || !villager.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET))
                BehaviorHelper.walkTo(villager, climbGoal, 0.65F, 2);
            // Застряли по дороге — подкладываем ступеньку.
            if (stuck >= 40 && ru.elnofen.core.ai.NavTuning.tryBuildStep(
                    level, colony, villager, climbGoal, tick)) { stuck = 0;
                ru.elnofen.core.colony.Pursuit.of(colony).climbs++; }
            return;
        }

        // Под стеной — стоим и строим ступени вверх.
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        villager.getNavigation().stop();
        villager.getLookControl().setLookAt(Vec3.atCenterOf(climbGoal));
        ru.elnofen.core.colony.Pursuit.climbing(villager, colony, tick, 40);
        // A step is tried every 10 ticks, and only while the villager stands on the ground or is
        // in water.
        if (climbTicks % 10 == 0 && (villager.onGround() || villager.isInWater())) {
            if (ru.elnofen.core.ai.NavTuning.tryBuildStep(level, colony, villager, climbGoal, tick)) {
                ru.elnofen.core.colony.Pursuit.of(colony).climbs++;
                // A successful step swings and sets the mood only on every fourth attempt.
                if (climbTicks % 40 == 0) { villager.swing(InteractionHand.MAIN_HAND);
                    villager.setMood(Mood.BUILD, 30); }
            } else stuck += 10; // ступень не встала — копим застревание
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager villager, long tick) {
        // This clears any crack overlay left on the block. The block field itself is left as is,
        // and the next start overwrites it.
        if (block != null) level.destroyBlockProgress(villager.getId(), block, -1);
        climbGoal = null;
        sacrificed = null;
        var c = ColonyManager.colonyOf(villager);
        if (c != null)
            ColonyManager.get().runtime(c).breachUntil.remove(villager.getId());
        villager.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
