package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.common.ForgeMod;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Armory;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.TownPlanner;

/**
 * Colony villager that carries an inventory, attacks at range and can be ridden. This part covers
 * swimming, dives, temporary water, gate tracking and rescues.
 */
public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {
    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Synced to clients so they see the diver state.
     */
    private static final EntityDataAccessor<Boolean> DATA_DIVER =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
    private final SimpleContainer inventory = new SimpleContainer(8);
    // when set, no weapon is handed out for a dive
    private boolean disarmed;
    private Vec3 stuckAnchor;
    private int stuckTicks;
    private int waterTicks;
    private int underwaterTicks;
    // heading downward while swimming
    private boolean diving;

    // ordered dive lasts until this game time (-1 = none)
    private long diveOrderUntil = -1L;
    // dive expiry (game time; -1 = not diving)
    private long diverUntil = -1L;
    // head item worn before the dive; put back when the dive ends
    private net.minecraft.world.item.@Nullable ItemStack diverHelmet;
    private float diverHelmetDrop = 0.08F;
    // offhand item stashed while a temporary item is held
    private net.minecraft.world.item.@Nullable ItemStack diveOffhand;
    private static final Identifier MOD_DIVER = Identifier.fromNamespaceAndPath("elnofen", "diver");

    private long missionUntil = -1L;
    // temporary water blocks placed by this villager, at most three
    private final List<net.minecraft.core.BlockPos> tempWater = new ArrayList<>(3);
    private long tempWaterUntil;
    // cooldown after a fall-breaking water drop missed
    private long waterDropMissedUntil = -1L;

    /**
     * Insertion order is kept and a gate appears only once.
     */
    private final java.util.Set<net.minecraft.core.GlobalPos> openedGates = new java.util.LinkedHashSet<>();

    public boolean placeTempWater(ServerLevel level, net.minecraft.core.BlockPos spot, int expiryTicks){
        if (!ColonyManager.isLoaded(level, spot)) return false;
        var cur = level.getBlockState(spot);
        if (!cur.isAir() && !cur.canBeReplaced()) return false;
        // oldest water dries first once three are out
        while (tempWater.size() >= 3) dryTempWater(level, tempWater.remove(0));
        level.setBlock(spot, net.minecraft.world.level.block.Blocks.WATER.defaultBlockState(), 3);
        level.playSound(null, spot, net.minecraft.sounds.SoundEvents.BUCKET_EMPTY, net.minecraft.sounds.SoundSource.NEUTRAL, 0.8F, 1F);
        tempWater.add(spot.immutable());
        // Each placement resets the one shared expiry, which then covers every block in the list.
        tempWaterUntil = level.getGameTime() + expiryTicks;
        return true;
    }
    private void dryTempWater(ServerLevel level, net.minecraft.core.BlockPos spot){
        // A spot is cleared only if it is loaded and still water. Blocks changed since placement
        // are left.
        if (ColonyManager.isLoaded(level, spot) && level.getBlockState(spot).is(net.minecraft.world.level.block.Blocks.WATER)){
            level.setBlock(spot, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), 3);
            level.playSound(null, spot, net.minecraft.sounds.SoundEvents.BUCKET_FILL, net.minecraft.sounds.SoundSource.NEUTRAL, 0.6F, 1F);
        }
    }
    public java.util.Set<net.minecraft.core.GlobalPos> openedGates(){return openedGates;}
    /** Dries the temporary water and closes the gates this villager opened. */
    public void releaseWorldEffects(ServerLevel level){
        removeTempWater(level);
        NavTuning.closeGates(level, this, true);
    }
    /** Takes back every temporary water block placed. */
    public void removeTempWater(ServerLevel level){
        // The list is emptied even for spots that could not be dried, such as those in unloaded
        // chunks.
        for (var spot : tempWater) dryTempWater(level, spot);
        tempWater.clear();
    }
    // While falling, place water on the landing spot to break the fall; a level-dependent chance
    // misses it to the side and starts a short cooldown.
    private void tryWaterDrop(ServerLevel level){
        var feet = blockPosition();
        long now = level.getGameTime();
        if (!ColonyManager.isLoaded(level, feet) || now < waterDropMissedUntil) return;
        double vy = getDeltaMovement().y;
        // Scan depth grows with fall speed, at least 2. At vy = -1.3, ceil(1.3) + 1 = 3, so blocks
        // 0..3 below the feet are checked.
        int reach = Math.max(2, (int)Math.ceil(-vy) + 1);
        for (int dh = 0; dh <= reach; dh++){
            var p = feet.below(dh);
            var s = level.getBlockState(p);
            if (!level.getFluidState(p).isEmpty()) return; // already falling into fluid
            if (s.isSolid() || s.is(net.minecraft.tags.BlockTags.LEAVES)){
                if (dh == 0) return; // standing on the ground
                var landing = p.above();
                // Water is placed only when the ground is within this tick's fall plus 0.6 blocks.
                // At vy = -1.3, feet at y 70.2 and landing at y 69, the gap is 1.2 <= 1.9, so it
                // places.
                if (getY() - landing.getY() <= -vy + 0.6
                        && level.getBlockState(landing).isAir()){
                    int levelBonus = Math.max(0, getLevel() - 1);
                    // A miss is 12% at level 1, 6% at level 4, and never under 3% (level 6 gives
                    // 0.02, clamped up). Moving faster than 0.15 blocks per tick (0.15 squared =
                    // 0.0225) adds 5%.
                    float chance = net.minecraft.util.Mth.clamp(0.12F - 0.02F * levelBonus, 0.03F, 0.12F);
                    if (getDeltaMovement().horizontalDistanceSqr() > 0.0225) chance += 0.05F;
                    if (getRandom().nextFloat() < chance){
                        var side = landing.relative(net.minecraft.core.Direction.Plane.HORIZONTAL.getRandomDirection(getRandom()));
                        if (ColonyManager.isLoaded(level, side)
                                && level.getBlockState(side).isAir()
                                && level.getBlockState(side.below()).isSolid()) {
                            placeTempWater(level, side, 40);
                        }
                        // The 20-tick cooldown starts on every miss, even when the side spot was
                        // unfit and no water went down.
                        waterDropMissedUntil = now + 20L;
                    } else {
                        placeTempWater(level, landing, 40);
                    }
                }
                return;
            }
        }
    }

    private void tickSwim(){
        if (isDiver() && isInWater()){ tickDiverSwim(); return; }
        // swim only when submerged or in water deeper than 0.6 blocks
        if (!(isInWater() && (isUnderWater() || !(getFluidHeight(net.minecraft.tags.FluidTags.WATER) <= 0.6)))){
            endSwim();
            return;
        }
        // steer toward the next path node, else toward the walk target
        double bob = 0;
        Path p = getNavigation().getPath();
        if (p != null && !p.isDone()){
            bob = p.getNextNodePos().getY() + 0.5 - getY();
        } else {
            BlockPos t = NavTuning.walkTargetPos(this);
            if (t != null) bob = t.getY() + 0.5 - getY();
            else if (isUnderWater()) bob = 1;
        }
        // low on air: go up
        if (getAirSupply() < 120) bob = Math.max(bob, 1);
        // A plain swimmer counts as diving only when the target is more than half a block below.
        diving = bob < -0.5;
        // Vertical input is 0.3 per block of height difference, reaching the cap of 1 at about 3.3
        // blocks.
        setYya((float)Mth.clamp(bob * 0.3, -1, 1));
        // Leaves the swim pose at the surface when not diving and moving slower than 0.05 blocks
        // per tick (0.05 squared = 0.0025).
        if (!isUnderWater() && !diving && !(getDeltaMovement().horizontalDistanceSqr() > .0025)) endSwim();
        else if (!hasPose(Pose.SWIMMING)) setPose(Pose.SWIMMING);
    }

    // A villager about to drown is moved to dry land nearby, or next to the altar.
    private boolean rescueFromDrowning(ServerLevel level, @Nullable ColonyState colony){
        // Rescue starts below 40 ticks of air and never for divers, riders or water breathers.
        if (isDiver() || getAirSupply() >= 40 || hasEffect(MobEffects.WATER_BREATHING) || isPassenger()) return false;
        // Fallbacks run in order: dry ring spot, any free spot within 8, then the surface beside
        // the altar.
        BlockPos out = dryLanding(level, blockPosition());
        if (out == null) out = ColonyManager.freeSpotNear(level, blockPosition(), 8, true);
        if (out == null && colony != null && colony.altarPos != null)
            out = level.getHeightmapPos(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, colony.altarPos.offset(2, 0, 2));
        if (out == null) return false;
        BlockPos from = blockPosition();
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        level.sendParticles(ParticleTypes.BUBBLE_POP, getX(), getY() + 1.0, getZ(), 10, 0.3, 0.4, 0.3, 0.05);
        teleportTo(out.getX() + 0.5, out.getY(), out.getZ() + 0.5);
        // Counters are reset so stuck and water checks do not fire right after the teleport.
        resetFallDistance();
        waterTicks = 0;
        underwaterTicks = 0;
        stuckTicks = 0;
        stuckAnchor = null;
        setMood(Mood.QUESTION, 40);
        LOGGER.info("elnofen/rescue: {} \u0447\u0443\u0442\u044c \u043d\u0435 \u0443\u0442\u043e\u043d\u0443\u043b \u043d\u0430 {} (\u043d\u0435 \u0432\u0441\u043f\u043b\u044b\u0442\u044c), \u0432\u044b\u043d\u0435\u0441\u0435\u043d \u043d\u0430 \u0441\u0443\u0448\u0443 {}",
                getVillagerName(), from.toShortString(), out.toShortString());
        return true;
    }

    // Searches rings of radius 2..8 in loaded chunks for a standable, dry spot at or near ground level.
    private static @Nullable BlockPos dryLanding(ServerLevel level, BlockPos from){
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int r = 2; r <= 8; r++){
            // In each ring, spots 1 to 3 above come first, then the same height, then one below.
            // Nearer rings win.
            for (int dy : new int[]{1, 2, 3, 0, -1}){
                for (int dx = -r; dx <= r; dx++){
                    for (int dz = -r; dz <= r; dz++){
                        if (Math.abs(dx) != r && Math.abs(dz) != r) continue; // ring edge only
                        int x = from.getX() + dx;
                        int z = from.getZ() + dz;
                        // Chunks that are not present are skipped, so the search never loads
                        // terrain.
                        if (!level.hasChunk(x >> 4, z >> 4)) continue;
                        pos.set(x, from.getY() + dy, z);
                        if (ColonyManager.standable(level, pos)
                                && TownPlanner.groundTop(level, x, z) + 1 >= pos.getY()
                                && !wetAround(level, pos)) {
                            return pos.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

    // True if a fluid lies beside the spot or beside and one below it.
    private static boolean wetAround(ServerLevel level, net.minecraft.core.BlockPos p){
        for (var d : net.minecraft.core.Direction.Plane.HORIZONTAL){
            var n = p.relative(d);
            if (!level.getFluidState(n).isEmpty() || !level.getFluidState(n.below()).isEmpty()) return true;
        }
        return false;
    }

    public boolean isDiving(){ return diving; }

    // Divers sink unless their path leads up, and follow an attack target in water up or down.
    private void tickDiverSwim(){
        double bob = 0;
        Path p = getNavigation().getPath();
        if (p != null && !p.isDone()) bob = p.getNextNodePos().getY() + 0.5 - getY();
        LivingEntity target = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        boolean steer = false;
        // Chases only a live target in water within 24 blocks (24 squared = 576).
        if (target != null && target.isAlive() && target.isInWater() && distanceToSqr(target) < 576.0){
            double dy = target.getY() - getY();
            if (Math.abs(dy) > 1.0){
                bob = dy;
                steer = true;
            }
        }
        // The threshold is 0.5, not -0.5 as for plain swimmers, so a diver with no path and no
        // target (bob 0) keeps sinking.
        diving = bob < 0.5;
        if (diving){
            Vec3 motion = getDeltaMovement();
            // sink faster when chasing a target well below
            double sink = steer && bob < -2.0 ? -0.12 : -0.06;
            // Only limits downward speed, so a faster fall is kept and rising is stopped.
            if (motion.y > sink) setDeltaMovement(motion.x, sink, motion.z);
            if (yya != 0) setYya(0);
        } else {
            setYya((float)Mth.clamp(bob * 0.3, -1, 1));
        }
        // Direct steering is used only when no path is being followed.
        if (steer && (p == null || p.isDone()) && TickSlots.every(this, 10))
            getMoveControl().setWantedPosition(target.getX(), target.getY(), target.getZ(), 0.65);
        // Divers stay upright under water.
        if (hasPose(Pose.SWIMMING)) setPose(Pose.STANDING);
    }

    public boolean isDiver(){return entityData.get(DATA_DIVER);}

    /** Extends, never shortens, the dive order. */
    public void orderDive(long until){ diveOrderUntil = Math.max(diveOrderUntil, until); }
    public boolean diveOrdered(long now){ return diveOrderUntil > now; }
    public long diverUntil(){ return diverUntil; }
    /** Dive length: two minutes plus one per level. */
    public int diveTicks(){ return 20 * 60 * 2 + 20 * 60 * Math.max(1, getLevel()); }
    public net.minecraft.world.item.ItemStack diverHelmet(){ return diverHelmet != null ? diverHelmet : net.minecraft.world.item.ItemStack.EMPTY; }

    /** Holds a temporary offhand item; the original is kept until restoreOffhand. */
    public void stashOffhand(net.minecraft.world.item.ItemStack temp){
        // Only the first stash records the original. Later temporary items replace each other
        // without overwriting it.
        if (diveOffhand == null) diveOffhand = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND).copy();
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, temp);
    }
    public void restoreOffhand(){
        if (diveOffhand != null){
            setItemSlot(net.minecraft.world.entity.EquipmentSlot.OFFHAND, diveOffhand);
            diveOffhand = null;
        }
    }

    public void beginDive(ServerLevel level, ColonyState colony, long now){
        // An active diver is left as is, so a second call neither extends diverUntil nor renews
        // the breathing effect.
        if (isDiver()) return;
        int dt = diveTicks();
        entityData.set(DATA_DIVER, true);
        diverUntil = now + dt;
        addEffect(new MobEffectInstance(MobEffects.WATER_BREATHING, dt, 0, false, false));
        setAirSupply(getMaxAirSupply());
        // remember the real head item and wear glass for the dive
        if (diverHelmet == null){
            diverHelmet = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD).copy();
            diverHelmetDrop = getDropChances().byEquipment(net.minecraft.world.entity.EquipmentSlot.HEAD);
        }
        setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.GLASS));
        // The dive glass is never dropped. The saved drop chance comes back with the helmet.
        setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, 0.0F);
        // swim speed bonus grows with level
        var ss = getAttribute(ForgeMod.SWIM_SPEED.getHolder().get());
        int dlv = Math.max(1, getLevel());
        // Level 3 adds 0.2 times the base swim speed, and level 1 adds nothing. The id check keeps
        // a single diver modifier.
        if (ss != null && dlv > 1 && ss.getModifier(MOD_DIVER) == null)
            ss.addTransientModifier(new AttributeModifier(MOD_DIVER, 0.1 * (dlv - 1), AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        // The navigator must not float to the surface, and water costs nothing while diving.
        // endDive puts back floating and a water malus of 4.
        getNavigation().setCanFloat(false);
        setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.WATER, 0);
        // ranged jobs take a trident for the dive
        if (colony != null && getJob().isRanged() && !disarmed){
            var pick = Armory.weapon(colony, this, net.minecraft.world.item.Items.TRIDENT, null);
            if (pick != null){
                if (!owns(pick)) inventory.addItem(new net.minecraft.world.item.ItemStack(pick));
                holdTool(pick);
            }
        }
        // Clears the swim pose, then replans with the new water malus and float setting.
        endSwim();
        getNavigation().recomputePath();
    }

    public void endDive(){
        if (isDiver()){
            entityData.set(DATA_DIVER, false);
            diverUntil = -1L;
            // Clearing the order makes diveOrdered false, so the dive is not restarted at once.
            diveOrderUntil = -1L;
            // still submerged: keep the breathing effect until it runs out
            if (!isUnderWater()) removeEffect(MobEffects.WATER_BREATHING);
            getNavigation().setCanFloat(true);
            setPathfindingMalus(net.minecraft.world.level.pathfinder.PathType.WATER, 4);
            var sw = getAttribute(ForgeMod.SWIM_SPEED.getHolder().get());
            if (sw != null) sw.removeModifier(MOD_DIVER);
            // swap the dive trident for the best weapon
            if (getMainHandItem().is(net.minecraft.world.item.Items.TRIDENT)){
                var surf = bestWeapon();
                if (surf != null) holdTool(surf);
            }
        }
        // the helmet swap runs even when the villager is no longer a diver
        takeOffDiveHelmet();
    }

    private void takeOffDiveHelmet(){
        if (diverHelmet == null) return;
        // only our glass leaves: anything else in the slot stays
        var head = getItemBySlot(net.minecraft.world.entity.EquipmentSlot.HEAD);
        if (head.isEmpty() || head.is(net.minecraft.world.item.Items.GLASS)){
            setItemSlot(net.minecraft.world.entity.EquipmentSlot.HEAD, diverHelmet);
            setDropChance(net.minecraft.world.entity.EquipmentSlot.HEAD, diverHelmetDrop);
        }
        diverHelmet = null;
    }

    /**
     * A mission lasts 600 ticks from the latest call and is only ever extended.
     */
    public void noteMission(long now){ missionUntil = Math.max(missionUntil, now + 600L); }
    /** True while a noted mission lasts. */
    public boolean onMission(long now){ return missionUntil > now; }

    private long climbTick = -1L;
    /**
     * Integer.MIN_VALUE marks that no climb is recorded.
     */
    private int climbBaseY = Integer.MIN_VALUE;

    // keeps the lowest feet height since the climb began
    public void noteClimb(long now, int feetY){
        // A negative climbTick means no climb is in progress, so the first call sets the base
        // height.
        if (climbTick < 0) climbBaseY = feetY;
        else climbBaseY = Math.min(climbBaseY, feetY);
        climbTick = now;
    }
    public long climbTick(){ return climbTick; }
    public int climbBaseY(){ return climbBaseY; }
    public void clearClimb(){ climbTick = -1L; climbBaseY = Integer.MIN_VALUE; }

    private void endSwim(){
        diving = false;
        if (yya != 0){ setYya(0); }
        if (hasPose(Pose.SWIMMING)) setPose(Pose.STANDING);
    }

    public void updateSwimming(){
        setSwimming(isInWater() && hasPose(Pose.SWIMMING));
    }
    private int deepRescueTicks;

    // Villagers stuck far below the altar are led out, and after a minute teleported up.
    private boolean tickDeepRescue(ServerLevel level, ColonyState colony){
        // Without an altar the counter resets, so the waiting time starts over.
        if (colony == null || colony.altarPos == null){ deepRescueTicks = 0; return false; }
        // jobs that work deep are left alone
        var job = getJob();
        boolean own = job == Job.MINER || job == Job.ADVENTURER || job == Job.SCOUT || job == Job.SAPPER
                || Duty.is(this, Duty.Kind.EXPEDITION);
        // Deep means more than 24 blocks below the altar while within 160 blocks of it in 3D
        // distance (160 squared = 25600).
        boolean deep = getY() < colony.altarPos.getY() - 24 && blockPosition().distSqr(colony.altarPos) < 160 * 160;
        if (!deep || own || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET) // fight, don't ferry
                || deepOnPurpose(colony, level.getGameTime())) {
            deepRescueTicks = 0;
            return false;
        }
        // first 30s: wait
        if (++deepRescueTicks < 600) return false;
        // next 30s: try to walk out once a second
        if (deepRescueTicks < 1_200){
            // One exit attempt every 20 ticks.
            if (deepRescueTicks % 20 == 0) Vertical.honestExit(level, colony, this, level.getGameTime());
            return false;
        }
        // a player nearby delays the teleport by 15s
        if (ColonyManager.get().runtime(colony).nearestPlayer(level, colony, this, 24) != null) {
            // Resetting to 900 puts the villager back in the walk-out phase, with 300 ticks left
            // before the next teleport check.
            deepRescueTicks = 900;
            return false;
        }
        deepRescueTicks = 0;
        // Lands 2 to 4 blocks off the altar on both x and z, on top of the heightmap surface.
        var spot = colony.altarPos.offset(2 + getRandom().nextInt(3), 0, 2 + getRandom().nextInt(3));
        var top = level.getHeightmapPos(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, spot);
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        Vertical.teleportOut(level, colony, this, top);
        stuckTicks = 0; stuckAnchor = null;
        return true;
    }

    private boolean deepOnPurpose(ColonyState colony, long now){
        return onMission(now) || isDiver() || Pursuit.chasing(this) || Pursuit.holdsPosition(this)
                || ((colony.alarmActive(now) || colony.warState.isOffensive()) && inWarParty(colony));
    }
}
