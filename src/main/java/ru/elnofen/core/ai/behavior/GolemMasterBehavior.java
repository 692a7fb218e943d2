package ru.elnofen.core.ai.behavior;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Golem smith: works at the forge anvil and, once golem craft is researched and the colony can pay, assembles an iron golem near the forge door. */
public final class GolemMasterBehavior extends WorkAtPointBehavior {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final String TAG_PREFIX = "elnofen_golem_";
    /** How often, in ticks, we re-count his golems around the altar (5 minutes). */
    private static final long COUNT_INTERVAL = 6000L;
    private static final double COUNT_REACH = 96.0;
    /** Ticks between the steps of assembling a golem (1.5 s). */
    private static final int STEP_TICKS = 30;
    /** Radius around the golem site in which a freshly formed, untagged golem is looked for. */
    private static final double SPAWN_SEARCH = 3.0;
    /** How far from the door the golem site is set. */
    private static final int SITE_OFFSET = 3;
    /** Radius of the free search for the golem site. */
    private static final int SITE_SEARCH = 4;
    /** Number of building steps: four iron blocks and the pumpkin head. */
    private static final int STEPS = 5;

    /** Anvil block position (from the plan). */
    private BlockPos anvil;
    /** Bottom of the golem site (set when the decision to assemble is made). */
    private BlockPos site;
    /** Axis along which the golem's arms extend on the site. */
    private Direction sideAxis;
    /** Number of blocks already placed (0 — none). */
    private int step;
    private int stepTimer;

    public GolemMasterBehavior() {
        super(Job.GOLEM_SMITH, BuildingType.FORGE, "anvil", 40, 400, 2400);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long time) {
        super.start(level, body, time);
        ColonyState colony = ColonyManager.colonyOf(body);
        List<BlockPos> anvils = BehaviorHelper.points(level, colony, building, "anvil");
        // If the plan lists no anvil point, he works facing the work spot.
        anvil = anvils.isEmpty() ? spot : anvils.get(0);
        // Every shift starts with no assembly in progress.
        site = null;
        step = 0;
        stepTimer = 0;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long time) {
        // With no site he works at the anvil as usual. Once work() picks a site, this tick
        // switches to walking and assembling until the site is cleared.
        if (site == null) {
            super.tick(level, body, time);
            return;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) { done = true; return; }
        double dist = body.position().distanceToSqr(Vec3.atCenterOf(site));
        // 12.25 is 3.5 squared, so he keeps walking until he is within 3.5 blocks of the site's
        // centre.
        if (dist > 12.25) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            BehaviorHelper.walkTo(body, site, 0.55f, 2);
            return;
        }
        // At the site: lay one piece every STEP_TICKS ticks.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getLookControl().setLookAt(site.getX() + 0.5, site.getY() + 1.0, site.getZ() + 0.5);
        // The timer only advances while he stands at the site. Five steps of 30 ticks take about
        // 150 ticks, which matches the iron block shown in his hand.
        if (++stepTimer >= STEP_TICKS) {
            stepTimer = 0;
            assemble(level, body, colony, time);
        }
    }

    @Override
    protected void working(ServerLevel level, WarVillager body, ColonyState colony) {
        if (timer % 20 == 0) {
            BlockPos target = anvil != null ? anvil : spot;
            body.getLookControl().setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        }
        body.workMood(Mood.GEAR);
    }

    @Override
    protected void work(ServerLevel level, WarVillager body, ColonyState colony) {
        body.swingAndSound(level, SoundEvents.ANVIL_USE, 0.8f + body.getRandom().nextFloat() * 0.3f);
        BlockPos target = anvil != null ? anvil : spot;
        level.sendParticles(ParticleTypes.CRIT, target.getX() + 0.5, target.getY() + 0.9, target.getZ() + 0.5,
                5, 0.2, 0.2, 0.2, 0.15);
        if (timer % (interval * 5) == 0) body.addXp(1);

        long time = level.getGameTime();
        // Readiness is tested only on every third work interval. An unsuccessful site search
        // simply waits for the next one.
        if (timer % (interval * 3) != 0 || !ready(level, colony, time)) return;
        site = pickSite(level, colony);
        if (site == null) return; // no room for the golem — next time instead
        step = 0;
        stepTimer = 0;
        stuck = 0;
        lastPos[0] = body.position();
        body.holdDisplay(new ItemStack(Blocks.IRON_BLOCK), time + 150L);
        body.setMood(Mood.GEAR, 60);
        BehaviorHelper.walkToNow(body, site, 0.55f, 2);
    }

    /** Ready to build: research learned, iron and food in reserve, cooldown expired, under the golem limit. */
    private boolean ready(ServerLevel level, ColonyState colony, long time) {
        if (!colony.active(Research.GOLEM_CRAFT)) return false;
        // These are the same amounts deducted when the golem appears. They are only checked here
        // and not held back while he builds.
        if (colony.get(Resource.IRON) < 36 || colony.get(Resource.FOOD) < 4) return false;
        Army.State army = Army.of(colony);
        if (time < army.golemNextTick) return false;
        // The limit is two golems per colony.
        return golems(level, colony, army, time) < 2;
    }

    /** Number of this colony's golems, re-counted near the altar from time to time. */
    private static int golems(ServerLevel level, ColonyState colony, Army.State army, long time) {
        // A negative count or count tick means the colony has never been counted. Otherwise the
        // cached count holds for COUNT_INTERVAL ticks.
        if (army.golems >= 0 && army.golemCountTick >= 0 && time - army.golemCountTick < COUNT_INTERVAL) {
            return army.golems;
        }
        // With no altar and no earlier count this returns the limit of 2, so no golem is built.
        if (colony.altarPos == null) return army.golems < 0 ? 2 : army.golems;
        // Without tick budget, fall back to the last count (or the limit if never counted).
        if (!TickBudget.take(20)) return army.golems < 0 ? 2 : army.golems;
        String tag = tag(colony);
        // Only living golems carrying this colony's tag within 96 blocks of the altar count.
        army.golems = level.getEntitiesOfClass(IronGolem.class, new AABB(colony.altarPos).inflate(COUNT_REACH),
                g -> g.isAlive() && g.entityTags().contains(tag)).size();
        army.golemCountTick = time;
        return army.golems;
    }

    /** The golem tag: stamped on every golem this colony's master builds. */
    public static String tag(ColonyState colony) {
        // A colony with id 7 gets the tag "elnofen_golem_7".
        return TAG_PREFIX + colony.id;
    }

    /** Free piece of ground for the golem: in front of the door, far enough not to block it. */
    private @Nullable BlockPos pickSite(ServerLevel level, ColonyState colony) {
        BlockPos door = ColonyManager.get().plan(level, colony, building).firstPoint("door");
        Direction facing = building.facing;
        // Without a door point the anchor is measured from the centre. A footprintX of 9 gives 9/2
        // + 3 = 7 blocks along the facing.
        BlockPos anchor = door != null ? door.relative(facing, SITE_OFFSET)
                : building.center().relative(facing, building.footprintX() / 2 + SITE_OFFSET);
        BlockPos spot = ColonyManager.freeSpotNear(level, anchor, SITE_SEARCH);
        if (spot == null) return null;
        // The arms stick out either sideways to the facing, or along it.
        for (Direction axis : new Direction[]{ facing.getClockWise(), facing }) {
            if (fits(level, spot, axis)) {
                // sideAxis is set only together with a returned site, and assemble() and stop()
                // read it whenever site is non-null.
                sideAxis = axis;
                return spot;
            }
        }
        return null;
    }

    /** Room for the golem: solid ground and five free blocks with arms stuck out on the given axis. */
    private boolean fits(ServerLevel level, BlockPos base, Direction axis) {
        BlockPos mid = base.above();
        // The block under the base must have a collision shape, and the body, head and both arm
        // cells must all be air.
        return !level.getBlockState(base.below()).getCollisionShape(level, base.below()).isEmpty()
                && free(level, base) && free(level, mid) && free(level, mid.above())
                && free(level, mid.relative(axis)) && free(level, mid.relative(axis.getOpposite()));
    }

    private static boolean free(ServerLevel level, BlockPos pos) {
        return level.getBlockState(pos).isAir();
    }

    /** One assembly step: an iron block per step, then the pumpkin head and the finished golem. */
    private void assemble(ServerLevel level, WarVillager body, ColonyState colony, long time) {
        BlockPos base = site;
        BlockPos mid = base.above();
        // The order matters: index equals step, with base, body, both arms and the pumpkin head
        // last.
        BlockPos[] pieces = { base, mid, mid.relative(sideAxis), mid.relative(sideAxis.getOpposite()), mid.above() };
        // Someone broke or stole what he had already placed — scrap the site and start anew.
        if (step > 0 && step <= STEPS - 1 && !level.getBlockState(pieces[step - 1]).is(Blocks.IRON_BLOCK)) {
            clearBlocks(level, pieces);
            site = null;
            return;
        }
        if (step < STEPS - 1) {
            // Flag 3 updates neighbours and sends the change to clients.
            level.setBlock(pieces[step], Blocks.IRON_BLOCK.defaultBlockState(), 3);
            level.playSound(null, pieces[step], SoundEvents.ANVIL_LAND, SoundSource.BLOCKS, 0.7f, 1.1f);
            body.swing(InteractionHand.MAIN_HAND);
            step++;
            return;
        }
        // The last step: the pumpkin head, which should turn the blocks into a golem.
        String tag = tag(colony);
        level.setBlock(pieces[STEPS - 1], Blocks.CARVED_PUMPKIN.defaultBlockState(), 3);
        body.swing(InteractionHand.MAIN_HAND);
        // Golems already tagged for this colony are skipped, so an existing colony golem standing
        // nearby is never taken as the new one.
        IronGolem golem = level.getEntitiesOfClass(IronGolem.class, new AABB(mid).inflate(SPAWN_SEARCH),
                g -> g.isAlive() && !g.entityTags().contains(tag)).stream().findFirst().orElse(null);
        if (golem == null) {
            // No golem formed from the blocks — remove them and spawn the golem directly.
            clearBlocks(level, pieces);
            // The direct spawn stands on the base block, which was just cleared.
            golem = EntityTypes.IRON_GOLEM.spawn(level, base, EntitySpawnReason.MOB_SUMMONED);
        }
        // The site is dropped before the null check, so a failed spawn ends the attempt without
        // charging iron or food.
        site = null;
        if (golem == null) return;
        colony.set(Resource.IRON, colony.get(Resource.IRON) - 36);
        colony.set(Resource.FOOD, colony.get(Resource.FOOD) - 4);
        colony.stat("golems_made", 1);
        Army.State army = Army.of(colony);
        // There are 12000 ticks (ten minutes) before the next golem can be started.
        army.golemNextTick = time + 12000L;
        // A never-counted colony (-1) becomes 1 here rather than 0.
        army.golems = Math.max(0, army.golems) + 1;
        // The tag is what golems() counts and what keeps the search above from picking this golem
        // again.
        golem.addTag(tag);
        golem.setPersistenceRequired();
        golem.setCustomName(Component.translatable("elnofen.defense.golem_name", body.getVillagerName()));
        if (colony.altarPos != null) golem.setHomeTo(colony.altarPos, TownPlanner.townRadius(colony) + 8);
        level.sendParticles(ParticleTypes.POOF, golem.getX(), golem.getY() + 1.0, golem.getZ(),
                24, 0.6, 1.0, 0.6, 0.05);
        level.playSound(null, golem.blockPosition(), SoundEvents.IRON_GOLEM_REPAIR, SoundSource.NEUTRAL, 1.2f, 0.8f);
        body.setMood(Mood.STAR, 60);
        body.addXp(4);
        ColonyManager.get().taunt(level, colony, "golem_made", body, 200L);
        ColonyManager.markDirty(level);
        if (Debug.ENABLED) {
            LOGGER.info("elnofen/army: {} голем-мастер {} собрал голема у {} (големов {})",
                    colony, body.getVillagerName(), base.toShortString(), army.golems);
        }
    }

    /** Removes placed iron blocks and pumpkins from the site. */
    private void clearBlocks(ServerLevel level, BlockPos[] pieces) {
        for (BlockPos piece : pieces) {
            // Only iron blocks and carved pumpkins are removed. Anything else in those cells
            // stays.
            if (level.getBlockState(piece).is(Blocks.IRON_BLOCK) || level.getBlockState(piece).is(Blocks.CARVED_PUMPKIN)) {
                level.removeBlock(piece, false);
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long time) {
        super.stop(level, body, time);
        if (site != null) {
            // The shift ended mid-assembly — scrap the half-built golem.
            BlockPos mid = site.above();
            clearBlocks(level, new BlockPos[]{ site, mid, mid.relative(sideAxis),
                    mid.relative(sideAxis.getOpposite()), mid.above() });
            site = null;
        }
    }
}
