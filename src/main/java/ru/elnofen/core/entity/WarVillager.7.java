package ru.elnofen.core.entity;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Path;

import org.jspecify.annotations.Nullable;
import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.ai.WarNodeEvaluator;
import ru.elnofen.core.ai.WarVillagerAi;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.Ceremonies;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Expansion;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.colony.TickProfile;
import ru.elnofen.core.player.Dialog;
import ru.elnofen.core.realm.RealmBuffs;
import ru.elnofen.core.realm.TsarGear;

public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

    private long phraseUntil;

    /** Mood pairs shown by two villagers chatting with each other. */
    private static final Mood[][] CHATTER = {
            {Mood.LAUGH, Mood.LAUGH}, {Mood.THINK, Mood.YES},
            {Mood.QUESTION, Mood.NO}, {Mood.HAPPY, Mood.WAVE},
            {Mood.MUSIC, Mood.CALM}};

    private final SimpleContainer inventory = new SimpleContainer(8);

    private long defenderExpire = -1L;
    private boolean retreating;
    private long moodUntil;
    private Mood mood;
    private long bareHandUntil;
    private long displayUntil;
    private long fleeUntil;
    private int stuckTicks;
    private int inWallTicks;
    private long shieldHoldUntil;
    private long waterDropMissedUntil = -1L;
    private long birthTick = -1L;
    private @Nullable LifePerk lifePerk;
    private int lifePerkTier;

    protected void customServerAiStep(ServerLevel level) {
        ColonyState c = ColonyManager.colonyOf(this);
        // Sleeping colony: hand the villager to the simulation instead of ticking it.
        if (c != null && c.asleep && !Expansion.isSettler(this) && !Feud.isRaider(this)) {
            Simulation.absorb(level, c, this);
            return;
        }
        // Lava and fire rescues take over the tick when they fire.
        if (tickCount % 5 == 0 && (tickLavaRescue(level) || tickFireRescue(level))) {
            return;
        }
        // Stuck inside a wall: pop out to a free spot nearby.
        if (tickCount % 10 == 0 && tickSuffocationRescue(level)) {
            return;
        }
        long now = level.getGameTime();
        // Set on the first tick that gets past the sleeping-colony handoff and the rescues, not at
        // spawn.
        if (birthTick < 0) birthTick = now;
        // The brain runs less often while nothing is going on around the villager.
        int period = brainPeriod(level, c, now);
        // Recorded before the brain ticks, so brainFull() reflects the rate chosen for this tick.
        brainFull = period == 1;
        if (period == 1 || TickSlots.every(this, period)) {
            long mark = TickProfile.start();
            brainTicks++;
            getBrain().tick(level, this);
            TickProfile.end("\u043c\u043e\u0437\u0433", mark);
        }
        tickElderAura(level, c);
        // Once a retreat has started it is checked every tick
        if (retreating || tickCount % 5 == 0) tickRetreat(level, c);
        tickSuspicion(level, c);
        tickFear(level, c);
        WarVillagerAi.updateActivity(this);
        if (mood != null && now > moodUntil) clearMood();
        if (phraseUntil > 0 && now > phraseUntil) clearPhrase();
        // Sleepers drop their walk and look targets and stand still
        if (isSleeping()) {
            getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
            getNavigation().stop();
        }
        if (Dialog.isTalking(this)) Dialog.holdStill(level, this);
        // Keep the shield raised during a forced hold, otherwise combat decides
        if (tickCount % 2 == 0 && getItemBySlot(EquipmentSlot.OFFHAND).is(Items.SHIELD)) {
            if (now < shieldHoldUntil) {
                if (!isUsingItem()) startUsingItem(InteractionHand.OFF_HAND);
            } else JobCombat.tickShield(this, now);
        }
        // The offset of 3 keeps carrying off the tick where the held item is chosen below.
        if (tickCount % 10 == 3) tickCarry(now);
        tickFatigue(now);
        // Choose what to hold every ten ticks
        if (tickCount % 10 == 0) {
            boolean engaged = getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
            // Fighting tires the villager
            if (engaged) tire(0.003f);
            // Stay bare-handed for a while unless fighting
            if (now < bareHandUntil && !engaged) {
                if (!getMainHandItem().isEmpty()) stowHand();
            } else {
                Job job = getJob();
                Item tool;
                if (engaged) {
                    tool = bestWeapon();
                    if (tool == null) tool = bestAxe();
                    tool = JobCombat.fightingWeapon(this, c, tool, now);
                } else if (job.isWarParty() && job != Job.HUNTER) {
                    // War party: weapon on alert, torch at night, empty hands otherwise
                    if (isAlert(c, now)) tool = bestWeapon();
                    else if (now % 24000L > 12500L && !isSleeping()) {
                        tool = Items.TORCH;
                        // The torch is added only when the villager owns none, so repeated checks
                        // do not stack torches.
                        if (!owns(Items.TORCH)) inventory.addItem(new ItemStack(Items.TORCH));
                    } else {
                        tool = null;
                        if (!getMainHandItem().isEmpty() && Ceremonies.riteOf(this) == null
                                && now >= displayUntil) stowHand();
                    }
                } else {
                    // A torch held during a rite is left in hand, because a null tool skips
                    // holdTool.
                    tool = getMainHandItem().is(Items.TORCH) && Ceremonies.riteOf(this) != null
                            ? null : toolForJob(job);
                }
                // Builders keep held blocks out of combat, a water bucket is never swapped out
                if (tool != null
                        && (job != Job.BUILDER || engaged
                                || !(getMainHandItem().getItem() instanceof BlockItem))
                        && !getMainHandItem().is(Items.WATER_BUCKET)
                        && (engaged || now >= displayUntil)) holdTool(tool);
            }
            JobCombat.tick(level, this, c, now);
        }
        // Perk bit 0x10: short regeneration while below 40% health
        if (tickCount % 40 == 7 && (perkBits() & 0x10) != 0
                && getHealth() < getMaxHealth() * 0.4f && getHealth() > 0) {
            addEffect(new MobEffectInstance(MobEffects.REGENERATION, 60, 0, false, false));
            level.sendParticles(net.minecraft.core.particles.ParticleTypes.HEART,
                    getX(), getEyeY() + 0.3, getZ(), 2, 0.3, 0.2, 0.3, 0.0);
        }
        if (lifePerk != null && lifePerkTier > 0) tickLifeEffects(level, c);
        if (TickSlots.every(this, 200) && c != null) tickGesture(level, c, now);
        // Colonies with a ruler: realm modifiers and ruler gear
        if (tickCount % 40 == 0 && c != null && c.ruler != null) {
            RealmBuffs.applyModifiers(this, c, now);
            TsarGear.tick(level, this, c);
        }
        // Slow periodic upkeep
        if (tickCount % 200 == 0 && c != null) {
            // Expired defenders vanish once no alarm is active
            if (isDefender() && defenderExpire() >= 0 && now > defenderExpire()
                    && !c.alarmActive(now)) {
                level.sendParticles(ParticleTypes.POOF,
                        getX(), getY() + 0.5, getZ(), 12, 0.3, 0.5, 0.3, 0.02);
                getBrain().stopAll(level, this);
                GuardPosts.release(this);
                releaseWorldEffects(level);
                discard();
                // The villager is discarded, so nothing after this may run on it this tick.
                return;
            }
            applyJobModifiers();
            rearm(c);
            tickLifePerk(level, c, now);
            WarVillager.this.ownsMoat = c.count(BuildingType.MOAT) > 0;
            // The colony is marked dirty only when addMember reports a change.
            if (!c.destroyed && !isDefender() && !Expansion.isSettler(this)
                    && !Feud.isRaider(this) && c.addMember(getUUID()))
                ColonyManager.markDirty(level);
        }
        tickMovementRescue(level, c, now);
        // Slow passive healing out of combat
        if (tickCount % 100 == 0 && getHealth() < getMaxHealth()
                && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && tickCount - getLastHurtByMobTimestamp() > 200) heal(1.0f);
    }

    /** Whether the brain runs every tick at the moment. */
    private boolean brainFull = true;
    private int brainTicks;

    public boolean brainFull() { return brainFull; }
    public int brainTicks() { return brainTicks; }

    /** Tick of the last markBusy call; a recently busy villager keeps the full brain rate. */
    private int lastBusyTick = -100;
    public void markBusy() { lastBusyTick = tickCount; }

    /** How often the brain ticks: 1 means every tick. */
    private int brainPeriod(ServerLevel level, ColonyState c, long now) {
        // Combat, alarm, retreat or panic return the full rate before the sleep check, so a
        // sleeping villager under alarm still ticks every tick. A villager without a colony always
        // runs at full rate.
        if (c == null || retreating || isPanicking() || c.alarmActive(now)
                || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return 1;
        if (isSleeping()) return 4;
        var rt = ColonyManager.get().runtime(c);
        // Full rate while a player is near
        if (rt.anyPlayerNear(level, c, this, 48)) return 1;
        // A war-party villager on duty drops to half rate only once its path is finished.
        if (isOnDuty() && getJob().isWarParty() && getNavigation().isDone()) return 2;
        // An off-duty villager ticks at half rate unless markBusy was called within the last two
        // ticks. Any other on-duty villager ticks every tick.
        return !isOnDuty() && tickCount - lastBusyTick > 2 ? 2 : 1;
    }

    /** Idle gestures: looking at a nearby player, trait or job moods, and chatter. */
    private void tickGesture(ServerLevel level, ColonyState c, long now) {
        if (isSleeping() || isPanicking() || retreating
                || getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) return;
        // Look at a nearby player unless relations are hostile
        if (!isOnDuty() && !Duty.any(this) && !c.alarmActive(now)) {
            var near = ColonyManager.get().runtime(c).nearestPlayer(level, c, this, 6);
            if (near != null && !Relations.stage(c, near).atLeast(
                    ru.elnofen.core.colony.Relations.Stage.HOSTILE))
                getLookControl().setLookAt(near, 30f, 30f);
        }
        // A 15% chance per call, and only when no mood is already showing.
        if (random.nextFloat() < 0.15f && mood == null) {
            Mood m = switch (getTrait()) {
                case JOKER -> Mood.LAUGH;
                case GRUMPY -> Mood.ANGRY;
                case SLEEPY -> Mood.TIRED;
                case SINGER -> Mood.MUSIC;
                default -> null;
            };
            if (m == Mood.MUSIC) level.playSound(null, blockPosition(),
                    SoundEvents.NOTE_BLOCK_FLUTE.value(), SoundSource.NEUTRAL,
                    0.6f, 0.8f + random.nextFloat() * 0.6f);
            // No trait mood: skilled villagers show a star, others show their job
            if (m == null) {
                // Level 4 or higher shows a star instead of a job mood.
                if (getLevel() >= 4) m = Mood.STAR;
                else {
                    m = switch (getJob()) {
                        case LUMBERJACK -> Mood.TREE;
                        case MINER -> Mood.PICK;
                        case FARMER -> Mood.WHEAT;
                        case BUILDER -> Mood.BUILD;
                        case SCHOLAR, ARCHIVIST -> Mood.BOOK;
                        case SMITH -> Mood.GEAR;
                        case TRADER -> Mood.COIN;
                        default -> null;
                    };
                    swing(InteractionHand.MAIN_HAND);
                }
            }
            if (m != null) setMood(m, 40);
        }
        if (!isOnDuty() && mood == null && getNavigation().isDone() && random.nextFloat() < 0.5f) {
            tickChatter(level);
        }
    }

    // Picks an idle villager of the same colony nearby; a junior walks up to a skilled
    // colleague of the same job, otherwise the two exchange moods when close enough.
    private void tickChatter(ServerLevel level) {
        var id = getColonyId();
        // The search box reaches 6 blocks sideways and 2 up or down. Only idle, awake, calm
        // villagers of the same colony count.
        List<WarVillager> near = level.getEntitiesOfClass(WarVillager.class,
                getBoundingBox().inflate(6, 2, 6),
                e -> e != this && e.isAlive() && e.getColonyId() == id
                        && !e.isSleeping() && !e.isOnDuty() && !e.isPanicking()
                        && !e.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET));
        if (near.isEmpty()) return;
        WarVillager peer = near.get(random.nextInt(near.size()));
        Job job = getJob();
        // An apprentice pairing needs the caller at level 2 or below and the peer at level 4 or
        // above in the same job. Job.NONE never pairs.
        boolean apprentice = getLevel() <= 2 && peer.getLevel() >= 4
                && peer.getJob() == job && job != Job.NONE;
        getLookControl().setLookAt(peer, 30f, 30f);
        peer.getLookControl().setLookAt(this, 30f, 30f);
        double d = peer.distanceToSqr(this);
        if (apprentice) {
            // The distance is squared, so 9 means 3 blocks; the apprentice walks up only when
            // farther than that.
            if (d > 9) BehaviorHelper.walkTo(this, peer.blockPosition(), 0.45f, 2);
            setMood(Mood.BOOK, 40);
            peer.setMood(Mood.STAR, 40);
            if (random.nextInt(3) == 0) setPhrase("elnofen.phrase.apprentice", 60);
        } else if (d <= 9) {
            Mood[] pair = CHATTER[random.nextInt(CHATTER.length)];
            setMood(pair[0], 40);
            peer.setMood(pair[1], 40);
            if (random.nextInt(4) == 0) level.playSound(null, blockPosition(),
                    SoundEvents.VILLAGER_AMBIENT, SoundSource.NEUTRAL,
                    0.5f, 0.9f + random.nextFloat() * 0.3f);
        }
    }

    /** Teleports the villager to a free spot nearby after it has been inside a wall for a while. */
    private boolean tickSuffocationRescue(ServerLevel level) {
        if (!isInWall()) { inWallTicks = 0; return false; }
        // This check runs every ten ticks, so the counter grows by ten per check and the rescue
        // fires on the second consecutive check inside a wall. A failed attempt keeps the count,
        // so the next check retries at once.
        inWallTicks += 10;
        if (inWallTicks < 20) return false;
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        BlockPos dry = ColonyManager.freeSpotNear(level, at, 4);
        if (dry == null) return false;
        getNavigation().stop();
        level.sendParticles(ParticleTypes.POOF, getX(), getY() + 0.5, getZ(),
                6, 0.3, 0.3, 0.3, 0.02);
        teleportTo(dry.getX() + 0.5, dry.getY(), dry.getZ() + 0.5);
        fallDistance = 0;
        inWallTicks = 0;
        setMood(Mood.SHOCK, 30);
        return true;
    }

    /** Pulls the villager out of lava, or away from adjacent lava while burning, then plugs the lava. */
    private boolean tickLavaRescue(ServerLevel level) {
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        BlockPos lava;
        if (isInLava()) lava = at;
        else if (!isOnFire() || (lava = Hazards.adjacentLava(level, at)) == null) return false;
        BlockPos dry = ColonyManager.freeSpotNear(level, at, 5, true);
        if (dry == null) return false;
        // Remember the lava for the colony
        var c = ColonyManager.colonyOf(this);
        // The lava is recorded only for a colony that still stands.
        if (c != null && !c.destroyed)
            Hazards.noteLava(level, ColonyManager.get().runtime(c), lava);
        getNavigation().stop();
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, getX(), getY() + 0.5, getZ(),
                8, 0.3, 0.3, 0.3, 0.02);
        teleportTo(dry.getX() + 0.5, dry.getY(), dry.getZ() + 0.5);
        fallDistance = 0;
        // Fire ticks are capped at 40, so the rescued villager keeps burning for at most two
        // seconds instead of the full time.
        setRemainingFireTicks(Math.min(getRemainingFireTicks(), 40));
        setMood(Mood.SHOCK, 40);
        // Plug the source if it is close, otherwise the lava block itself
        BlockPos src = Hazards.lavaSource(level, lava);
        Hazards.plugLava(level, this,
                src != null && src.closerThan(lava, 2.5) ? src : lava);
        return true;
    }

    /** Puts out fire at the villager's own block, or walks away from fire nearby. */
    private boolean tickFireRescue(ServerLevel level) {
        if (!isOnFire()) return false;
        BlockPos at = blockPosition();
        if (!ColonyManager.isLoaded(level, at)) return false;
        // Fire at the villager's own block is put out in place. Fire nearby instead makes it walk
        // to a safe spot within 3 blocks.
        if (Hazards.isFire(level.getBlockState(at))) {
            Hazards.extinguish(level, this, at);
            swing(InteractionHand.MAIN_HAND);
            setMood(Mood.SHOCK, 40);
            return true;
        }
        if (!Hazards.fireNear(level, at, 1)) return false;
        BlockPos dry = Hazards.safeSpotNear(level, at, 3);
        if (dry == null) return false;
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Marks a 60-tick flight window, counted from the current game time.
        fleeUntil = level.getGameTime() + 60;
        BehaviorHelper.walkToNow(this, dry, 0.75f, 0);
        setMood(Mood.SHOCK, 40);
        return true;
    }

    /** Vegetation that may be broken to clear the path. */
    private static boolean passableVegetation(BlockState s) {
        return WarNodeEvaluator.vegetation(s);
    }

    /** Breaks up to two vegetation blocks at the next path node or in front of the villager. */
    private void clearVegetationOnPath(ServerLevel level) {
        Path path = getNavigation().getPath();
        BlockPos next = path != null && !path.isDone() ? path.getNextNodePos() : null;
        BlockPos at = blockPosition();
        BlockPos fwd = at.relative(getDirection());
        BlockPos[] probes = next != null
                ? new BlockPos[]{next, next.above(), fwd, fwd.above()}
                : horizontalCollision ? new BlockPos[]{fwd, fwd.above()} : new BlockPos[0];
        int cleared = 0;
        for (BlockPos p : probes) {
            // Probes more than 3 blocks away, or in unloaded chunks, are skipped.
            if (p.distSqr(at) > 9 || !ColonyManager.isLoaded(level, p)) continue;
            if (passableVegetation(level.getBlockState(p))) {
                level.destroyBlock(p, false, this);
                // At most two blocks are broken per call.
                if (++cleared >= 2) break;
            }
        }
        if (cleared > 0) {
            swing(InteractionHand.MAIN_HAND);
            // Clearing a block counts as progress, so the stuck counter restarts.
            stuckTicks = 0;
        }
    }

    /** Jobs that take no damage from falls shorter than eight blocks. */
    public static boolean mlgJob(Job job) {
        return job == Job.KNIGHT || job == Job.CAPTAIN || job == Job.SCOUT;
    }

    @Override
    public int getMaxFallDistance() {
        Job job = getJob();
        // Example: a knight may drop 6 blocks, a war-party villager 4 and everyone else 3.
        int safe = mlgJob(job) ? 6 : job.isWarParty() ? 4 : 3;
        // A colony with a moat caps the safe drop at 4
        return ownsMoat ? Math.min(safe, 4) : safe;
    }

    @Override
    public boolean causeFallDamage(double distance, float mult, DamageSource src) {
        // A missed water drop takes the full fall damage
        if (level().getGameTime() < waterDropMissedUntil) {
            // The window is used up by the first fall inside it.
            waterDropMissedUntil = -1;
            boolean fell = super.causeFallDamage(distance, mult, src);
            if (fell) {
                fallHurts++;
                setMood(Mood.SHOCK, 40);
            }
            return fell;
        }
        Job job = getJob();
        // Falls under 8 blocks are ignored entirely for these jobs, more than the 6 blocks they
        // will path over.
        if (mlgJob(job) && distance < 8) {
            this.fallDistance = 0;
            return false;
        }
        // War party takes half damage; other jobs ignore three blocks and take half of the rest
        if (job.isWarParty()) mult *= 0.5f;
        else if (job != Job.NONE) {
            // Example: a 10-block fall for a farmer becomes 7 blocks at half the multiplier. Falls
            // of 3 blocks or less do no damage. Job.NONE takes full damage.
            distance = Math.max(0, distance - 3);
            mult *= 0.5f;
            if (distance <= 0) {
                this.fallDistance = 0;
                return false;
            }
        }
        boolean fell = super.causeFallDamage(distance, mult, src);
        // Only falls that actually hurt are counted.
        if (fell) this.fallHurts++;
        return fell;
    }

    private int pitTicks;

    private BlockPos lastWalkTarget;
    private long lastWalkTargetTick = -1;

    public int stuckTicks() { return stuckTicks; }
    public int pitTicks() { return pitTicks; }
    /** Last walk target, if it was set within the given number of ticks. */
    public BlockPos recentWalkTarget(long now, long within) {
        // The age bound is inclusive.
        return lastWalkTarget != null && now - lastWalkTargetTick <= within
                ? lastWalkTarget : null;
    }

    /** Blocks placed for the current build target; resets on a new target or after 600 idle ticks. */
    private int buildBlocks;
    private BlockPos buildTarget;
    private long buildTick = -1;
    public int buildBlocks(BlockPos where, long now) {
        // The count restarts when the target moves more than 2 blocks, the squared distance being
        // over 4, or after 600 ticks without a noteBuild.
        if (buildTarget == null || buildTarget.distSqr(where) > 4 || now - buildTick > 600) {
            buildBlocks = 0;
            // A copy is stored, so a mutable position passed in cannot shift the target later.
            buildTarget = where.immutable();
        }
        return buildBlocks;
    }
    public void noteBuild(long now) {
        buildBlocks++;
        buildTick = now;
    }

    /** Recent water pillars. */
    private int waterPillars;
    private long waterPillarTick;
    public int waterPillars(long now) {
        // The count resets after 400 ticks without a pillar
        if (now - waterPillarTick > 400) waterPillars = 0;
        return waterPillars;
    }
    public void noteWaterPillar(long now) {
        waterPillars++;
        waterPillarTick = now;
    }

    /** Dig state used by the movement rescue. */
    private final NavTuning.DigJob rescueDig = new NavTuning.DigJob();
    public NavTuning.DigJob rescueDig() {
        return rescueDig;
    }

    /** Whether the colony has a moat, which limits the safe fall distance. */
    private boolean ownsMoat;

    private int elevatedTicks;
    private long stayHighUntil;

    public int elevatedTicks() { return elevatedTicks; }

    /** Number of falls that caused damage. */
    public int fallHurts;

    public void allowHeight(int ticks) {
        // The later end wins, so a shorter request never cuts an existing window short.
        stayHighUntil = Math.max(stayHighUntil, level().getGameTime() + ticks);
    }
    public boolean heightAllowed(long now) {
        return stayHighUntil > now;
    }


}
