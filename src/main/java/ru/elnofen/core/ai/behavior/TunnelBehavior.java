/*
 * A villager brain behaviour that digs a tunnel toward a target when the worker is on a siege dig
 * or cannot path normally. checkExtraStartConditions chooses the dig mode, the target and the
 * first block to break, and stores them in fields that start, tick and stop then use. Each tick
 * re-reads the target, walks to the chosen block, breaks it with crack effects and records it in
 * the colony runtime. stop unregisters the worker from the colony's tunneller map and handles the
 * blocks it dug near the altar: in peacetime it queues cobblestone refills, and outside the wall
 * it notes them through Vertical.
 */
package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.DropExperienceBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.ForgeEventFactory;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.Vertical;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.colony.ShadowMarch;
import ru.elnofen.core.colony.SiegePlan;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.PlannedBlock;

public final class TunnelBehavior extends Behavior<WarVillager> {
   private boolean siege;
   private BlockPos block;
   private BlockPos target;
   private int progress;
   private int digs;
   private int stuck;
   /**
    * One-slot holder passed to BehaviorHelper.stuckTicks along with stuck while walking; start
    * seeds it with the worker's position.
    */
   private final Vec3[] lastPos = new Vec3[1];
   private boolean done;
   private Economy.DigMode mode = Economy.DigMode.NONE;
   /**
    * Blocks broken during the current run, read by stop to decide refills; cleared in both start
    * and stop.
    */
   private final List<BlockPos> dugHere = new ArrayList();

   public TunnelBehavior() {
      // No required memories; the run lasts 40 to 600 ticks, and the 600 matches the tunnelUntil
      // deadline set in start.
      super(Map.of(), 40, 600);
   }

   /**
    * Gate shared by start and continue checks; panicking, retreating or sleeping workers and
    * disabled mob griefing always refuse.
    */
   public static boolean allowed(ServerLevel level, WarVillager worker, ColonyState colony) {
      if (colony != null && Balance.mobGriefing() && !worker.isPanicking() && !worker.isRetreating() && !worker.isSleeping()) {
         Economy.DigMode mode = Economy.canDigThrough(colony, worker, level.getGameTime());
         if (mode == Economy.DigMode.NONE) {
            return false;
         } else if (mode == Economy.DigMode.FULL) {
            // In FULL mode, fury, a destroyed colony or an offensive war allow digging anywhere;
            // otherwise the target must be at least 3 blocks above the worker or within town
            // radius plus 16 of the altar (radius 40 gives 56 blocks).
            if (colony.warState == ColonyState.WarState.FURY || colony.destroyed || colony.warState.isOffensive()) {
               return true;
            } else if (colony.altarPos == null) {
               return false;
            } else {
               BlockPos t = targetOf(worker, colony);
               if (t == null) {
                  return false;
               } else {
                  return t.getY() - worker.blockPosition().getY() >= 3
                     ? true
                     : t.closerThan(colony.altarPos, TownPlanner.townRadius(colony) + 16.0);
               }
            }
         } else {
            // Modes other than NONE and FULL only dig while the worker itself stands near the
            // altar.
            return colony.altarPos != null && worker.blockPosition().closerThan(colony.altarPos, TownPlanner.townRadius(colony) + 16.0);
         }
      } else {
         return false;
      }
   }

   /**
    * Picks the target by priority: a living attack target, then the siege dig target, then the
    * colony war target while offensive and not held home, and last the walk target, but only once
    * the worker has been unreachable or stuck for more than 100 ticks.
    */
   public static BlockPos targetOf(WarVillager worker, ColonyState colony) {
      Optional<LivingEntity> attack = worker.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET);
      if (attack.isPresent() && ((LivingEntity)attack.get()).isAlive()) {
         return ((LivingEntity)attack.get()).blockPosition();
      } else {
         BlockPos siege = SiegePlan.digTarget(colony, worker);
         if (siege != null) {
            return siege;
         } else if (colony.warTarget != null && colony.warState.isOffensive() && !ShadowMarch.stayHome(colony, worker)) {
            return colony.warTarget;
         } else {
            long now = worker.level().getGameTime();
            if (NavTuning.unreachableFor(worker, now) <= 100L && worker.stuckTicks() <= 100) {
               return null;
            } else {
               BlockPos walk = NavTuning.walkTargetPos(worker);
               return walk != null ? walk : worker.recentWalkTarget(now, 100L);
            }
         }
      }
   }

   /**
    * Horizontal squared distance of at most 4 with at most 1 block of height difference; dx=2,dz=0
    * gives 4 and counts, dx=2,dz=1 gives 5 and does not.
    */
   public static boolean reached(BlockPos feet, BlockPos t) {
      int dx = feet.getX() - t.getX();
      int dz = feet.getZ() - t.getZ();
      return dx * dx + dz * dz <= 4 && Math.abs(feet.getY() - t.getY()) <= 1;
   }

   /**
    * Same 100-tick thresholds that targetOf uses before it falls back to the walk target.
    */
   private static boolean stuck(WarVillager worker, long now) {
      return NavTuning.unreachableFor(worker, now) > 100L || worker.stuckTicks() > 100;
   }

   /**
    * Public check without the brain-tick throttle, the griefing event or the siege/stuck
    * requirement; it still refuses a seventh concurrent tunneller unless this worker is already
    * registered.
    */
   public static boolean canStart(ServerLevel level, WarVillager worker, ColonyState colony) {
      if (colony == null) {
         return false;
      } else {
         BlockPos t = targetOf(worker, colony);
         if (t != null && !reached(worker.blockPosition(), t)) {
            long now = level.getGameTime();
            ColonyRuntime runtime = ColonyManager.get().runtime(colony);
            if (runtime.tunnelActive(now) >= 6 && !runtime.tunnelUntil.containsKey(worker.getId())) {
               return false;
            } else {
               Economy.DigMode mode = Economy.canDigThrough(colony, worker, now);
               return dig(level, colony, worker, t, mode) != null;
            }
         } else {
            return false;
         }
      }
   }

   protected boolean checkExtraStartConditions(ServerLevel level, WarVillager worker) {
      // Evaluated on one brain tick in ten.
      if (worker.brainTicks() % 10 != 3) {
         return false;
      } else {
         ColonyState colony = ColonyManager.colonyOf(worker);
         if (!allowed(level, worker, colony)) {
            return false;
         } else {
            long now = level.getGameTime();
            BlockPos t = targetOf(worker, colony);
            // Siege status comes from SiegePlan directly, since targetOf may return the siege
            // target or something earlier in its priority order.
            boolean siege = SiegePlan.digTarget(colony, worker) != null;
            if (t != null && !reached(worker.blockPosition(), t) && (siege || stuck(worker, now))) {
               ColonyRuntime runtime = ColonyManager.get().runtime(colony);
               if (runtime.tunnelActive(now) >= 6 && !runtime.tunnelUntil.containsKey(worker.getId())) {
                  return false;
               } else if (!ForgeEventFactory.getMobGriefingEvent(level, worker)) {
                  return false;
               } else {
                  // These fields must be set here because start, tick and maxDigs read them
                  // without recomputing.
                  this.mode = Economy.canDigThrough(colony, worker, now);
                  this.siege = siege;
                  this.target = t;
                  this.block = dig(level, colony, worker, t, this.mode);
                  return this.block != null;
               }
            } else {
               return false;
            }
         }
      }
   }

   /**
    * Lists candidate blocks in priority order and returns the first one that may be broken, or
    * null.
    */
   public static BlockPos dig(ServerLevel level, ColonyState colony, WarVillager worker, BlockPos t, Economy.DigMode mode) {
      if (mode == Economy.DigMode.NONE) {
         return null;
      } else {
         BlockPos feet = worker.blockPosition();
         double dx = t.getX() + 0.5 - worker.getX();
         double dz = t.getZ() + 0.5 - worker.getZ();
         boolean up = t.getY() > feet.getY() + 1;
         boolean down = t.getY() < feet.getY() - 1;
         boolean steep = t.getY() < feet.getY() - 2;
         List<BlockPos> clear = new ArrayList<>(6);
         Direction face = null;
         // Within about 1.4 blocks horizontally there is no facing; only the block two above the
         // feet is cleared, and only when climbing.
         if (dx * dx + dz * dz < 2.0) {
            if (up) {
               clear.add(feet.above(2));
            }
         } else {
            // Example: target five blocks east and one south gives EAST, so front is one block
            // east of the feet and the level case clears front head then front feet.
            face = Direction.getApproximateNearest(dx, 0.0, dz);
            BlockPos front = feet.relative(face);
            if (up) {
               clear.add(feet.above(2));
               clear.add(front.above(2));
               clear.add(front.above());
            } else {
               clear.add(front.above());
               clear.add(front);
               if (down) {
                  clear.add(front.below());
               }
            }
         }

         BlockPos floor = feet.below();
         // Only a descent of more than 2 blocks breaks the floor, and never the bottom layer of
         // the world.
         if (steep && floor.getY() > level.getMinY()) {
            clear.add(floor);
         }

         // When the target is at least 3 blocks above, a recorded siege block under it is
         // preferred over the normal candidates.
         if (mode == Economy.DigMode.FULL && t.getY() >= feet.getY() + 3) {
            BlockPos under = undermine(level, colony, worker, t, feet);
            if (under != null) {
               return under;
            }
         }

         // Despite the name this flag covers both plugs, so at most one lava or water plug happens
         // per call; the hazard block itself is still skipped.
         boolean lavaUsed = false;
         boolean bedrock = false;

         for (BlockPos pos : clear) {
            Hazards.Dig check = Hazards.digCheck(level, pos, colony, null, worker);
            if (check == Hazards.Dig.PROTECTED && Vertical.unbreakable(level, pos)) {
               bedrock = true;
            }

            if (check != Hazards.Dig.OK) {
               if (check == Hazards.Dig.LAVA && !lavaUsed) {
                  BlockPos lava = Hazards.adjacentLava(level, pos);
                  if (lava != null && NavTuning.consumeStone(level, colony, level.getGameTime()) && Hazards.plugLava(level, worker, lava)) {
                     lavaUsed = true;
                  }
               }

               if (check == Hazards.Dig.WATER && !lavaUsed && mode == Economy.DigMode.FULL) {
                  BlockPos water = Hazards.adjacentWater(level, pos);
                  if (water != null && Hazards.plugWater(level, colony, worker, water)) {
                     lavaUsed = true;
                  }
               }
            } else {
               // SOFT mode skips candidates that Hazards rejects as soft diggable instead of
               // stopping.
               if (mode == Economy.DigMode.SOFT && !Hazards.softDiggable(level, colony, pos, level.getBlockState(pos), true)) {
                  continue;
               }

               // The floor is only dug when something solid lies beneath it, so the worker lands
               // one block lower.
               if (pos.equals(floor) && !level.getBlockState(floor.below()).isSolid()) {
                  continue;
               }

               if (!Hazards.protectedRing(level, pos, colony)) {
                  return pos;
               }
            }
         }

         // If bedrock blocked a candidate and nothing else was usable, FULL mode tries a sidestep.
         return bedrock && mode == Economy.DigMode.FULL ? around(level, colony, worker, feet, face) : null;
      }
   }

   /**
    * Tries sideways steps around a blocked face. With skip EAST the order is SOUTH, NORTH, WEST,
    * and EAST is passed over; with no skip all four sides are tried, starting at NORTH.
    */
   private static BlockPos around(ServerLevel level, ColonyState colony, WarVillager worker, BlockPos feet, Direction skip) {
      Direction side = skip != null ? skip.getClockWise() : Direction.NORTH;

      for (int i = 0; i < 4; i++) {
         Direction d = switch (i) {
            case 0 -> side;
            case 1 -> side.getOpposite();
            case 2 -> side.getClockWise();
            default -> side.getCounterClockWise();
         };
         if (d != skip) {
            BlockPos st = feet.relative(d);

            for (BlockPos p : new BlockPos[]{st.above(), st}) {
               // Head height is tried before foot level, and the step is taken only if the block
               // under it is solid.
               if (Hazards.digCheck(level, p, colony, null, worker) == Hazards.Dig.OK && level.getBlockState(st.below()).isSolid() && !Hazards.protectedRing(level, p, colony)) {
                  return p;
               }
            }
         }
      }

      // No sidestep found, so the worker is flagged unreachable for the bedrock reason.
      Vertical.unreachable(worker, Vertical.Why.BEDROCK);
      return null;
   }

   private static BlockPos undermine(ServerLevel level, ColonyState colony, WarVillager worker, BlockPos t, BlockPos feet) {
      // Applies only when the target column is within 2 blocks on both horizontal axes.
      if (Math.abs(t.getX() - feet.getX()) <= 2 && Math.abs(t.getZ() - feet.getZ()) <= 2) {
         ColonyRuntime runtime = ColonyManager.get().runtime(colony);
         if (runtime.siegeBlocks.isEmpty()) {
            return null;
         } else {
            // Scans the target's column from feet level up to two blocks higher, stopping below
            // the target; feet y=64 and target y=70 checks y 64, 65 and 66.
            for (int y = feet.getY(); y <= feet.getY() + 2 && y < t.getY(); y++) {
               BlockPos pos = new BlockPos(t.getX(), y, t.getZ());
               if (!pos.equals(feet) && runtime.siegeBlocks.contains(pos) && ColonyManager.isLoaded(level, pos)) {
                  BlockState state = level.getBlockState(pos);
                  if (state.isSolid()
                     && !state.is(Blocks.BEDROCK)
                     && !state.is(Blocks.OBSIDIAN)
                     && !state.is(Blocks.CRYING_OBSIDIAN)
                     && !state.is(WarPlatform.ALTAR_BLOCK.get())) {
                     float hardness = state.getDestroySpeed(level, pos);
                     // A negative destroy speed means unbreakable in Minecraft; anything above 30
                     // is also left alone.
                     if (hardness >= 0.0F && hardness <= 30.0F && !Hazards.protectedRing(level, pos, colony)) {
                        return pos;
                     }
                  }
               }
            }

            return null;
         }
      } else {
         return null;
      }
   }

   protected void start(ServerLevel level, WarVillager worker, long t) {
      this.progress = 0;
      this.digs = 0;
      this.stuck = 0;
      this.done = false;
      this.dugHere.clear();
      this.lastPos[0] = worker.position();
      ColonyState colony = ColonyManager.colonyOf(worker);
      if (colony != null) {
         // Registers this worker as an active tunneller until the run's maximum duration, which
         // counts toward the cap of 6.
         ColonyManager.get().runtime(colony).tunnelUntil.put(worker.getId(), t + 600L);
         if (this.siege) {
            ColonyManager.get().taunt(level, colony, "sap", worker, 1200L);
         }
      }

      worker.setMood(Mood.PICK, 40);
   }

   /**
    * Ends once tick sets done, the dig budget is spent, the gate fails, the target is lost or the
    * worker has been stuck for 120 or more.
    */
   protected boolean canStillUse(ServerLevel level, WarVillager worker, long t) {
      if (!this.done && this.digs < this.maxDigs(worker)) {
         ColonyState colony = ColonyManager.colonyOf(worker);
         return allowed(level, worker, colony) && targetOf(worker, colony) != null && this.stuck < 120;
      } else {
         return false;
      }
   }

   /**
    * Failed steps in tick also count toward this budget. FULL siege allows 32, FULL otherwise 10,
    * and other modes allow 8 when the target is 2 or more blocks up, else 4.
    */
   private int maxDigs(WarVillager worker) {
      if (this.mode == Economy.DigMode.FULL) {
         return this.siege ? 32 : 10;
      } else {
         return this.target != null && this.target.getY() - worker.blockPosition().getY() >= 2 ? 8 : 4;
      }
   }

   /**
    * Used when no block can be dug: it places a support under an empty floor, or one block lower
    * during a steep descent, and only in FULL mode within loaded chunks.
    */
   private boolean floorStep(ServerLevel level, ColonyState colony, WarVillager worker, BlockPos t, long now) {
      if (this.mode != Economy.DigMode.FULL) {
         return false;
      } else if (!ColonyManager.isLoaded(level, worker.blockPosition())) {
         return false;
      } else {
         boolean allow = colony.warState.isOffensive();
         BlockPos feet = worker.blockPosition();
         BlockPos floor = feet.below();
         if (!level.getBlockState(floor).isSolid()) {
            return NavTuning.placeSiegeSupport(level, colony, worker, floor, now, allow);
         } else {
            return t.getY() < feet.getY() - 2 && !level.getBlockState(floor.below()).isSolid()
               ? NavTuning.placeSiegeSupport(level, colony, worker, floor.below(), now, allow)
               : false;
         }
      }
   }

   protected void tick(ServerLevel level, WarVillager worker, long t) {
      ColonyState colony = ColonyManager.colonyOf(worker);
      // The target is re-read every tick, so a new attack target redirects the tunnel at once.
      BlockPos live = colony != null ? targetOf(worker, colony) : null;
      if (live == null) {
         this.done = true;
      } else {
         this.target = live;
         if (reached(worker.blockPosition(), live)) {
            this.done = true;
         } else {
            if (this.block == null) {
               this.block = dig(level, colony, worker, live, this.mode);
               if (this.block == null) {
                  // With nothing to dig, a support or step block is tried; success still counts as
                  // a dig so the budget limits endless building.
                  if (!this.floorStep(level, colony, worker, live, t) && !NavTuning.tryBuildStep(level, colony, worker, live, t)) {
                     this.done = true;
                     return;
                  }

                  this.digs++;
                  return;
               }

               this.progress = 0;
            }

            worker.noteMission(t);
            BlockPos pos = this.block;

            Vec3 center = Vec3.atCenterOf(pos);
            // 12.25 is 3.5 squared; beyond that eye distance the worker walks closer, and after
            // more than 60 stuck ticks it drops the block so a new one is chosen.
            if (worker.getEyePosition().distanceToSqr(center) > 12.25) {
               this.stuck = BehaviorHelper.stuckTicks(worker, this.lastPos, this.stuck);
               BehaviorHelper.walkTo(worker, pos, 0.65F, 1);
               if (this.stuck > 60) {
                  this.block = null;
                  this.stuck = 0;
               }
            } else {
               BlockState state = level.getBlockState(pos);
               if (state.isSolid() && !Vertical.unbreakable(level, pos, state)) {
                  worker.getLookControl().setLookAt(center);
                  this.progress++;
                  // The tick cost from Hazards is recomputed every tick because the block state is
                  // re-read each time.
                  int need = Hazards.digTicks(level, worker, pos, state);
                  // Swing and hit sound fire every sixth tick of progress.
                  if (this.progress % 6 == 0) {
                     worker.swing(InteractionHand.MAIN_HAND);
                     level.playSound(null, pos, state.getSoundType().getHitSound(), SoundSource.HOSTILE, 0.8F, 1.0F);
                  }

                  WorkFx.crack(level, worker, pos, this.progress, need);
                  if (this.progress >= need) {
                     // Progress -1 clears the crack overlay. The block is destroyed without drops.
                     level.destroyBlockProgress(worker.getId(), pos, -1);
                     level.destroyBlock(pos, false, worker, 512);
                     if (Pursuit.chasing(worker)) {
                        Pursuit.of(colony).digs++;
                     }

                     this.digs++;
                     // Experience is given on every second broken block.
                     if (this.digs % 2 == 0) {
                        worker.addXp(1);
                     }

                     // Base stone or experience-dropping blocks have a one-in-three chance to
                     // credit one stone.
                     if ((state.is(BlockTags.BASE_STONE_OVERWORLD) || state.getBlock() instanceof DropExperienceBlock) && worker.getRandom().nextInt(3) == 0) {
                        Economy.credit(colony, Resource.STONE, 1, "mine");
                        worker.workMood(Mood.PICK);
                     }

                     this.dugHere.add(pos);
                     ColonyRuntime runtime = ColonyManager.get().runtime(colony);
                     // The colony-wide list keeps at most 128 positions by dropping the oldest
                     // first.
                     if (runtime.tunnelDug.size() >= 128) {
                        runtime.tunnelDug.removeFirst();
                     }

                     runtime.tunnelDug.add(pos);
                     colony.noteSiegeHole(pos);
                     ColonyManager.markDirty(level);
                     runtime.siegeBroken++;
                     this.block = null;
                     this.progress = 0;
                     // Clears the can't-reach memory and replans so navigation can use the new
                     // opening, which also resets the unreachable timer read by targetOf.
                     worker.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
                     worker.getNavigation().recomputePath();
                  }
               } else {
                  // The block became non-solid or unbreakable before it broke, so its overlay is
                  // cleared and another block will be chosen.
                  level.destroyBlockProgress(worker.getId(), pos, -1);
                  this.block = null;
               }
            }
         }
      }
   }

   protected void stop(ServerLevel level, WarVillager worker, long t) {
      // Clears any crack overlay left by an unfinished block.
      if (this.block != null) {
         level.destroyBlockProgress(worker.getId(), this.block, -1);
      }

      this.block = null;
      ColonyState colony = ColonyManager.colonyOf(worker);
      if (colony != null) {
         ColonyRuntime runtime = ColonyManager.get().runtime(colony);
         runtime.tunnelUntil.remove(worker.getId());
         if (!this.dugHere.isEmpty() && colony.altarPos != null) {
            double wall = TownPlanner.wallRadius(colony) + 4.0;
            // Refills only happen while the colony alarm is inactive; during an alarm, holes
            // inside the wall stay open.
            boolean peace = !colony.alarmActive(t);

            for (BlockPos pos : this.dugHere) {
               // Holes within wall radius plus 4 of the altar are queued as cobblestone and
               // forgotten from both hole lists unless a building protects them; holes outside are
               // handed to Vertical.noteDug.
               if (pos.closerThan(colony.altarPos, wall)) {
                  if (peace && !Hazards.protectedByBuilding(level, pos, colony)) {
                     runtime.roadQueue.add(new PlannedBlock(pos, Blocks.COBBLESTONE.defaultBlockState()));
                     runtime.tunnelDug.remove(pos);
                     colony.siegeHoles.remove(pos);
                  }
               } else {
                  Vertical.noteDug(runtime, pos, t);
               }
            }
         }
      }

      this.dugHere.clear();
      // Drops the walk target so other behaviours choose a fresh destination.
      worker.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
   }
}
