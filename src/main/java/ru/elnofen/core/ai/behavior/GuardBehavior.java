package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.memory.NearestVisibleLivingEntities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Access;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.AltarWatch;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Guards and other fighters either hold their assigned guard post or loiter at the quietest suitable spot.
 * Once there they stand still, look around now and then, step aside when bored, carry a torch after dark
 * and bar entrances to players who are not allowed in.
 */
public final class GuardBehavior extends Behavior<WarVillager> {
    private GuardPosts.Post post;
    private BlockPos target, spot;
    private boolean highPost;
    private int waitTicks, stuck;
    /**
     * A one-element array, so that BehaviorHelper.stuckTicks can write the last seen position back
     * between ticks.
     */
    private final Vec3[] lastPos = new Vec3[1];
    private boolean done, arrived;
    private int idle, nextFidget, fidgetStart, lookAroundUntil;
    private boolean torch;
    private long lastShove, lastDeny;
    /** game time of the last drill XP award for standing duty */
    private long lastDutyXp;
    /**
     * 1200 ticks is one minute at 20 ticks per second.
     */
    private static final long DUTY_XP_TICKS = 1200;

    private static final double WATCH_REACH = 32D;

    /**
     * base loiter wait; the actual wait is randomized up to twice this
     */
    private static final int LOITER_TICKS = 400;

    /** villagers within this many blocks of a spot count as crowding it */
    private static final double LOITER_CROWD_RADIUS = 3D;

    public GuardBehavior() {
        // Runs only while there is no attack target, for at most 24000 ticks (200 * 120, twenty
        // minutes at 20 ticks per second).
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 200 * 120, 200 * 120);
    }

    private static boolean applies(WarVillager body) {
        return body.getJob() == Job.GUARD
                || body.getJob() == Job.KNIGHT
                || body.getJob() == Job.ARCHER
                || body.getJob() == Job.CAPTAIN
                || body.getJob() == Job.SAPPER
                || body.getJob() == Job.HUNTER
                || body.getJob() == Job.ADVENTURER;
    }

    private static boolean free(ServerLevel level, WarVillager body, ColonyState colony) {
        if (colony == null || colony.destroyed || colony.warActive()) return false;
        if (body.isRetreating() || body.isPanicking() || body.isSeekingBed()) return false;
        // Door-watch duty is exempt because this behavior claims it itself in deny, and its own
        // claim must not end it.
        if (BehaviorHelper.busyExcept(body, Duty.Kind.DOORWATCH)) return false;
        if (body.isAlertOverride()) return false;

        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        int id = body.getId();
        // Patrollers and squad members are left to their own behaviors.
        return !PatrolBehavior.patrolling(colony, body)
                && runtime.squadLeaderId != id
                && !runtime.squadMembers.contains(id);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // The start check runs on one brain tick in ten, at offset 3. Villagers that still need to
        // deposit are not started.
        if (body.brainTicks() % 10 != 3 || !applies(body) || body.needsDeposit()) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!free(level, body, colony)) return false;

        long now = level.getGameTime();
        // Without an alarm anyone free starts. During one, only those told to hold or those far
        // from the alarm do.
        return !colony.alarmActive(now) || GuardPosts.holdsDuringAlarm(colony, body, now) || watchOnly(colony, body, now);
    }

    /**
     * during a low-threat alarm a guard far enough from the alarm point keeps his duty instead of responding
     */
    private static boolean watchOnly(ColonyState colony, WarVillager body, long now) {
        // Above threat level 1 nobody keeps watch. Everyone is left to respond.
        if (Army.threatLevel(colony, now) > 1) return false;
        // closerThan is strict, so exactly 32 blocks or more away counts as far.
        return !body.blockPosition().closerThan(Alarm.alarmPoint(colony, now), WATCH_REACH);
    }

    /**
     * candidate spots to loiter at, depending on the job and the colony's functional buildings;
     * falls back to four points around the altar
     */
    private static List<BlockPos> loiterSpots(ServerLevel level, ColonyState colony, WarVillager body) {
        List<BlockPos> spots = new ArrayList<>();
        Job job = body.getJob();
        for (Building building : colony.buildings) {
            if (!building.isFunctional()) continue;

            // captains don't take wall posts
            if (building.type == BuildingType.WALL && job != Job.CAPTAIN){
                for (BlockPos point : BehaviorHelper.points(level, colony, building, "post")) {
                    // only posts the guard can actually reach
                    if (postReachable(level, colony, point)) spots.add(point);
                }
                continue;
            }

            if (building.type == BuildingType.CAMP || building.type == BuildingType.ALTAR) { // gathering squares
                spots.addAll(BehaviorHelper.points(level, colony, building, "gather"));
                continue;
            }

            if (building.type == BuildingType.BARRACKS && job != Job.ARCHER && job != Job.HUNTER) { // archers use the range instead
                spots.addAll(BehaviorHelper.points(level, colony, building, "work"));
                continue;
            }

            if (building.type == BuildingType.ARCHERY_RANGE && job == Job.ARCHER) {
                spots.addAll(BehaviorHelper.points(level, colony, building, "work"));
                continue;
            }

            // adventurers hang around their guild
            if ((building.type == BuildingType.ADVENTURERS_GUILD || building.type == BuildingType.GUILD_HALL) && job == Job.ADVENTURER) {
                spots.addAll(BehaviorHelper.points(level, colony, building, "seat"));
                spots.addAll(BehaviorHelper.points(level, colony, building, "board"));
                spots.addAll(BehaviorHelper.points(level, colony, building, "work"));
            }
        }
        if (!spots.isEmpty()){
            return spots;
        }

        // nothing suitable: four points around the altar
        for (int i = 0; i < 4; i++){
            // Quarter turns give points about six blocks from the altar on the four sides. Floor
            // rounds each offset down.
            float a = i * ((float) Math.PI / 2F);
            spots.add(colony.altarPos.offset(Mth.floor(Mth.cos(a) * 6F), 0, Mth.floor(Mth.sin(a) * 6F)));
        }
        return spots;
    }

    /** the least crowded spot, so that several guards don't clump at the same corner */
    private static BlockPos quietest(WarVillager body, List<BlockPos> spots) {
        // loiterSpots always returns at least the four altar points, so the list is never empty
        // and nextInt below cannot get zero.
        if (spots.size() == 1) return spots.getFirst();

        List<LivingEntity> seen = body.visible().map(NearestVisibleLivingEntities::nearbyEntities).orElse(List.of());
        BlockPos best = null;
        int bestCrowd = Integer.MAX_VALUE;
        // A random starting index, so that on equal crowding the chosen spot varies. The first
        // empty spot ends the search early.
        int start = body.getRandom().nextInt(spots.size());
        for (int step = 0; step < spots.size(); step++) {
            BlockPos spot = spots.get((start + step) % spots.size());
            int crowd = 0;
            for (LivingEntity nearby : seen) {
                if (nearby instanceof WarVillager && nearby.blockPosition().closerThan(spot, LOITER_CROWD_RADIUS)){
                    crowd++;
                }
            }
            // Strictly fewer wins, so on a tie the spot met first in the rotated order is kept.
            if (crowd < bestCrowd) {
                bestCrowd = crowd;
                best = spot;
                if (crowd == 0) break;
            }
        }
        return best;
    }

    /**
     * a wall post is usable if its chunk is loaded and it is at most three blocks above the altar
     */
    static boolean postReachable(ServerLevel level, ColonyState colony, BlockPos point) {
        // Only the height above the altar is limited. A post any depth below it passes.
        return ColonyManager.isLoaded(level, point) && point.getY() - colony.altarPos.getY() <= 3;
    }


    private static boolean high(ColonyState colony, GuardPosts.Post post) {
        return post != null && post.elevated(colony);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // The XP clock starts at behavior start, and awards come only on ticks after arrival. The
        // first comes at least 1200 ticks in.
        lastDutyXp = gameTime;
        // a physical post first, otherwise a loiter spot
        post = GuardPosts.postOf(runtime, body);
        if (post != null && post.pos != null) {
            target = post.pos;
            waitTicks = -1;
        } else {
            // A post without a position is treated as no post, so the villager loiters instead.
            post = null;
            List<BlockPos> spots = loiterSpots(level, colony, body);
            target = quietest(body, spots);
            // the captain usually waits at the rally point
            if (body.getJob() == Job.CAPTAIN && body.getRandom().nextInt(3) != 0){
                target = colony.rally();
            }
            // The wait is 400 to 799 ticks.
            waitTicks = LOITER_TICKS + body.getRandom().nextInt(LOITER_TICKS);
        }
        // Spot equal to target means not stepped aside. The tick compares them by reference, so
        // spot must be set to the same object.
        spot = target;
        highPost = high(colony, post);
        done = false;
        arrived = false;
        stuck = 0;
        idle = 0;
        torch = false;
        // The first fidget comes 200 to 399 idle ticks after arriving.
        nextFidget = 200 + body.getRandom().nextInt(200);
        lookAroundUntil = 0;
        lastShove = 0;
        lastDeny = 0;
        lastPos[0] = body.position();
        body.setOnDuty(true);
        if (highPost && body.getRandom().nextInt(4) == 0){
            ColonyManager.get().taunt(level, colony, "rampart", body, 1200L);
        }
        BehaviorHelper.walkToNow(body, target, 0.55F, 1);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (done || !applies(body) || !free(level, body, colony)) return false;
        if (colony.alarmActive(gameTime) && !GuardPosts.holdsDuringAlarm(colony, body, gameTime) && !watchOnly(colony, body, gameTime)) return false;

        // the post may be reassigned at any moment: follow whichever post we currently hold
        if (post != null) {
            // The holder changed, so look up whichever post this villager holds now. If it holds
            // none, the behavior stops.
            if (post.holderId != body.getId()){
                GuardPosts.Post fresh = GuardPosts.postOf(ColonyManager.get().runtime(colony), body);
                if (fresh == null || fresh.pos == null){
                    return false;
                }
                // Posts are compared by reference, and the position by value, since a post can
                // move.
                if (fresh != post || !fresh.pos.equals(target)){
                    post = fresh;
                    retarget(colony, body, fresh.pos);
                }
            } else {
                if (post.pos == null) return false;
                if (!post.pos.equals(target)){
                    retarget(colony, body, post.pos); // the post moved
                }
            }
        }
        return true;
    }

    /** switches to a new target point and starts walking there from scratch */
    private void retarget(ColonyState colony, WarVillager body, BlockPos to) {
        target = to;
        highPost = high(colony, post);
        spot = to;
        arrived = false;
        stuck = 0;
        lastPos[0] = body.position();
        BehaviorHelper.walkToNow(body, to, 0.55F, 1);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        // show the job's mood icon now and then
        if (TickSlots.every(body, 200)){
            Job job = body.getJob();
            body.setMood(job == Job.CAPTAIN ? Mood.STAR : job == Job.ARCHER ? Mood.ARROW : Mood.SWORD, 40);
        }

        if (!arrived){
            // allow climbing up to an elevated post
            if (highPost && body.brainTicks() % 20 == 0){
                body.allowHeight(40);
            }

            // Within 2.5 blocks counts as arrived. The tick ends here, and standing begins next
            // tick.
            if (body.blockPosition().closerThan(target, 2.5D)){
                arrived = true;
                idle = 0;
                body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                body.getNavigation().stop();
                return;
            }

            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            // the post is unreachable: give it up so someone else can take it
            if (stuck >= 300){
                if (post != null) {
                    ColonyState colony = ColonyManager.colonyOf(body);
                    if (colony != null){
                        GuardPosts.giveUp(ColonyManager.get().runtime(colony), body, gameTime);
                    }
                }
                done = true;
                return;
            }

            BehaviorHelper.walkTo(body, target, 0.55F, 1);
            return;
        }

        idle++;

        // one drill XP point per minute on duty
        if (gameTime - lastDutyXp >= DUTY_XP_TICKS){
            lastDutyXp = gameTime;
            body.addDrillXp(1);
        }

        // holding the entrance takes the whole tick
        if (blockEntrance(level, body, gameTime)){
            return;
        }

        // stepped aside while fidgeting: go there, then return to the post
        if (spot != target){
            // Return to the post once within 1.2 blocks of the side spot, or after 60 idle ticks,
            // whichever comes first.
            if (body.blockPosition().closerThan(spot, 1.2D) || idle - fidgetStart > 60){ // and comes back
                spot = target;
                BehaviorHelper.walkToNow(body, target, 0.45F, 0);
            } else {
                BehaviorHelper.walkTo(body, spot, 0.45F, 0);
            }
        } else if (body.blockPosition().closerThan(target, 2.5D)){
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET); // stand still
            body.getNavigation().stop();
        } else { // pushed off the post - walk back
            BehaviorHelper.walkTo(body, target, 0.55F, 1);
        }

        // keep the height allowance while standing
        if (idle % 20 == 0){
            body.allowHeight(60);
        }

        // face the post's look direction; otherwise glance around
        if (idle >= lookAroundUntil && post != null && post.look != null){
            if (idle % 10 == 0){
                // Aimed at eye height so the head stays level.
                body.getLookControl().setLookAt(post.look.getX() + 0.5D, body.getEyeY(), post.look.getZ() + 0.5D);
            }
        } else {
            if (idle % 25 == 0){
                float yaw = body.getRandom().nextFloat() * ((float) Math.PI * 2F);
                body.getLookControl().setLookAt(body.getX() + Mth.cos(yaw) * 8.0F, body.getEyeY(), body.getZ() + Mth.sin(yaw) * 8.0F);
            }
        }

        // bored of standing: take a step aside or look around for a while
        if (idle >= nextFidget) {
            // The next fidget comes 200 to 399 idle ticks later, whether or not a step happens.
            nextFidget = idle + 200 + body.getRandom().nextInt(200);
            boolean fidgeted = false;

            if (post != null && !highPost && body.getRandom().nextInt(3) == 0) { // no stepping aside on elevated posts
                Direction step = Direction.Plane.HORIZONTAL.getRandomDirection(body.getRandom());
                BlockPos to = target.relative(step);
                // Step only into a loaded block with no collision, one block beside the post.
                if (ColonyManager.isLoaded(level, to) && level.getBlockState(to).getCollisionShape(level, to).isEmpty()){
                    spot = to;
                    fidgetStart = idle;
                    BehaviorHelper.walkToNow(body, to, 0.45F, 0);
                    fidgeted = true;
                }
            }

            if (!fidgeted) {
                // With no step taken, look around for 60 idle ticks instead.
                lookAroundUntil = idle + 60;
            }

            // occasionally show the job's mood icon
            if (body.getRandom().nextInt(4) == 0){
                body.setMood(body.getJob() == Job.CAPTAIN ? Mood.STAR
                        : body.getJob() == Job.ARCHER ? Mood.ARROW : Mood.SWORD, 30);
            }
        }

        // a torch in the offhand on a post after dark
        if (post != null && idle % 100 == 1){
            boolean needTorch = level.isDarkOutside();
            // The torch flag records the last darkness state seen, not whether a torch was
            // actually given. dropTorch only clears a real torch, so another offhand item is kept.
            if (needTorch != torch){
                torch = needTorch;
                if (needTorch) {
                    if (body.getOffhandItem().isEmpty()){
                        body.setItemSlot(EquipmentSlot.OFFHAND, new ItemStack(Items.TORCH));
                    }
                } else {
                    dropTorch(body);
                }
            }
        }

        // loitering ends after its wait; posts are held without a time limit
        if (post == null && waitTicks-- <= 0){
            done = true;
        }

    }

    /**
     * on a door, gate, altar or storehouse post, bars a nearby seen player who is not allowed in;
     * otherwise releases the door-watch duty
     *
     * @return whether this tick was spent holding the entrance
     */
    private boolean blockEntrance(ServerLevel level, WarVillager body, long gameTime) {
        GuardPosts.Post current = post;
        // Other post types never hold entrances and leave door-watch duty untouched.
        if (current == null || !blocking(current.type)) {
            return false;
        }

        Player intruder = body.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER).orElse(null);
        if (intruder instanceof ServerPlayer player
                && Observers.seen(player)
                && player.distanceToSqr(body) <= 12.25D){
            ColonyState colony = ColonyManager.colonyOf(body);
            if (colony != null && deny(level, colony, body, player, gameTime)) {
                return true;
            }
        }
        // Reached when no close seen player is refused, so a door-watch claim from an earlier tick
        // is dropped.
        Duty.release(body, Duty.Kind.DOORWATCH);
        return false;
    }

    private static boolean blocking(GuardPosts.PostType type) {
        return type == GuardPosts.PostType.DOOR || type == GuardPosts.PostType.GATE
                || type == GuardPosts.PostType.ALTAR || type == GuardPosts.PostType.STOREHOUSE;
    }

    /**
     * refuses entry to the player if his access level doesn't allow it: claims door-watch duty,
     * stands at the post facing him, speaks, taunts and shoves him back when he comes too close
     *
     * @return whether entry was refused
     */
    private boolean deny(ServerLevel level, ColonyState colony, WarVillager body, ServerPlayer player, long gameTime) {
        // Altar posts use the altar approach rule and also grant the player grace there.
        boolean hold = post.type == GuardPosts.PostType.ALTAR;
        int rank = Access.of(level, colony, player.getUUID(), gameTime);
        if (!closed(colony, rank, hold)) {
            return false; // the player may pass
        }

        Duty.claim(body, Duty.Kind.DOORWATCH);

        if (hold){
            AltarWatch.grace(level, colony, player, gameTime);
        }

        // no fidgeting while holding the entrance
        nextFidget = idle + 200;
        spot = target;
        if (body.blockPosition().closerThan(target, 1.0D)) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET); // stand still
            body.getNavigation().stop();
        } else if (idle % 10 == 0){
            BehaviorHelper.walkToNow(body, target, 0.55F, 0);
        }
        body.getLookControl().setLookAt(player, 30F, 30F);

        // speak when the encounter is fresh, otherwise only now and then
        boolean fresh = gameTime - lastDeny > 20L;
        lastDeny = gameTime;
        if (fresh || idle % 40 == 0) {
            body.say(hold ? Speech.phrase(120, new Mood[]{Mood.STOP, Mood.ALTAR})
                    : Speech.phrase(120, new Mood[]{Mood.NO, Mood.DOOR}));
        }

        // too close: push him back
        if (idle % 10 == 0 && player.distanceToSqr(body) < 4.0D) {
            shove(level, colony, body, player, gameTime);
        }

        if (fresh || idle % 100 == 0) {
            ColonyManager.get().taunt(level, colony, hold ? "keepout" : "nogo", body, 300);
        }
        return true;
    }

    /**
     * whether the post is closed to a player with the given access level
     */
    private boolean closed(ColonyState colony, int rank, boolean hold) {
        if (hold) return !Access.mayApproachAltar(rank);
        if (post.type == GuardPosts.PostType.GATE){
            // At gates, access rank 4 and above is shut out.
            return rank >= 4;
        }
        Building building = colony.building(post.buildingId);
        // A post whose building is gone is closed to everyone below the allowed ranks.
        return building == null || !Access.mayEnter(rank, building.type);
    }

    /**
     * pushes the player away horizontally, with a sound and a taunt
     */
    private void shove(ServerLevel level, ColonyState colony, WarVillager body, ServerPlayer player, long gameTime) {
        // 40 ticks is two seconds.
        if (gameTime - lastShove < 40){ // at most once every two seconds
            return;
        }
        lastShove = gameTime;

        Vec3 push = player.position().subtract(body.position());
        push = new Vec3(push.x, 0, push.z); // push only horizontally
        // Skipped when the player stands within 0.1 blocks horizontally, where the direction can't
        // be normalized.
        if (push.lengthSqr() > 0.01D) {
            push = push.normalize();
            // 0.35 blocks per tick outward plus a small 0.1 lift.
            player.push(push.x * 0.35D, 0.1D, push.z * 0.35D);
            player.hurtMarked = true; // sync the velocity to the client
        }

        level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.8F, 0.9F);

        ColonyManager.get().taunt(level, colony, "shove", body, 200);
    }

    private void dropTorch(WarVillager body) {
        if (body.getOffhandItem().is(Items.TORCH)){
            body.setItemSlot(EquipmentSlot.OFFHAND, ItemStack.EMPTY);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        Duty.release(body, Duty.Kind.DOORWATCH);
        ColonyState colony = ColonyManager.colonyOf(body);
        // war frees the post for someone else
        if (post != null && colony != null && colony.warActive()){
             GuardPosts.release(body);
        }
        // clear the on-duty flag only if no other duty keeps it
        if (!GuardPosts.onAnyDuty(colony, body)){
            body.setOnDuty(false);
        }
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        if (torch) {
            torch = false;
            dropTorch(body);
        }
        // Cleared so the next start looks the post up again.
        post = null;
    }
}
