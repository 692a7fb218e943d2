/*
 * Lets a villager react to a player walking straight at it from close range: a well-liked player
 * gets a sidestep out of the way, while a disliked player the villager has detected gets blocked
 * and shoved back. checkExtraStartConditions picks the mode, stores it in block and keeps the
 * player in a field. start then performs the main reaction, tick keeps facing and re-pushing while
 * blocking, and stop clears the walk target and the player reference. Each start sets a cooldown
 * that the next check respects.
 */
package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Стоит на пути игрока. Если репутация хорошая — освобождает проход, отходя в сторону,
 * если держит зло — преграждает дорогу, мягко отталкивая. Не срабатывает в бою, во время паники, побега, тревоги,
 * сопровождения, дежурства и сна.
 */
public final class MakeWayBehavior extends Behavior<WarVillager> {

    /**
     * Set only by checkExtraStartConditions and read by start, tick and canStillUse; stop resets
     * it to null.
     */
    private Player player;
    /** {@code true} — преграждает путь, {@code false} — уходит с дороги. */
    private boolean block;
    private int ticks;
    private long cooldownUntil;

    public MakeWayBehavior() {
        // The run may last 10 to 40 game ticks, and canStillUse cuts it off after 30 calls to
        // tick.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 10, 40);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        // Checked only on every tenth brain tick, and not again until 100 ticks after the last
        // start.
        if (body.brainTicks() % 10 != 0 || now < cooldownUntil) return false;
        if (body.isSleeping() || body.isPanicking() || body.isRetreating()
                || EscortBehavior.isEscorting(body) || Duty.any(body)) return false;

        Player player = body.getBrain().getMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER).orElse(null);
        // 6.25 is 2.5 blocks squared, so only a player within 2.5 blocks counts.
        if (player == null || player.isSpectator() || player.distanceToSqr(body) > 6.25D) return false;

        // Реагируем только когда игрок рядом и действительно идёт в сторону жителя
        Vec3 offset = body.position().subtract(player.position());
        Vec3 velocity = player.getDeltaMovement();
        // This rejects three cases: the player stands within 0.2 blocks, where the direction is
        // meaningless; the player moves slower than 0.02 blocks per tick horizontally; or the
        // velocity points away from the villager or only sideways to it (dot product not
        // positive).
        if (offset.lengthSqr() < 0.04D || velocity.horizontalDistanceSqr() < 4.0E-4D
                || velocity.dot(offset) <= 0.0D) return false;

        ColonyState colony = ColonyManager.colonyOf(body);
        // В бою и во время тревоги никому не до вежливых «разрешите пройти»
        if (colony == null || colony.destroyed || colony.warActive() || colony.alarmActive(now)) return false;

        // For example, reputation 50 makes the villager step aside, -30 makes it block only if it
        // has detected the player, and 10 does nothing.
        int reputation = colony.reputation(player.getUUID());
        if (reputation >= 40) {
            block = false;
        } else if (reputation < -20 && body.isPlayerDetected(player)) {
            block = true;
        } else return false;

        this.player = player;
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long timestamp) {
        this.ticks = 0;
        this.cooldownUntil = timestamp + 100L;
        ColonyState colony = ColonyManager.colonyOf(body);

        Vec3 playerMove = player.getDeltaMovement();
        // The horizontal direction the player is moving in; only the sidestep branch uses it.
        Vec3 moveDir = new Vec3(playerMove.x, 0.0D, playerMove.z).normalize();
        if (block) {
            // Stopping navigation and dropping the walk target keeps the villager planted in the
            // player's path.
            body.getNavigation().stop();
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getLookControl().setLookAt(player, 30.0F, 30.0F);
            body.setMood(Mood.ANGRY, 40);
            
            Vec3 pushDir = player.position().subtract(body.position());
            pushDir = new Vec3(pushDir.x, 0.0D, pushDir.z);
            // The push is skipped when the two stand within 0.1 blocks, where normalizing the
            // vector would give no stable direction.
            if (pushDir.lengthSqr() > 0.01D) {
                pushDir = pushDir.normalize();
                player.push(pushDir.x * 0.35D, 0.1D, pushDir.z * 0.35D);
                // Marking the server player as hurt makes the server send the new velocity to the
                // client, so the push is actually felt.
                if (player instanceof ServerPlayer) {
                    ((ServerPlayer) player).hurtMarked = true;
                }
            }
            level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 0.7F, 0.9F);

            if (colony != null && body.getRandom().nextInt(3) == 0) {
                ColonyManager.get().taunt(level, colony, "blockway", body, 300L);
            }
        } else {
            // Отходим поперёк движения игрока, в ту сторону, где житель уже стоит относительно него
            Vec3 side = new Vec3(-moveDir.z, 0.0D, moveDir.x);
            Vec3 fromPlayer = body.position().subtract(player.position());
            if (fromPlayer.dot(side) < 0.0D) side = side.scale(-1.0D);
            // The target is 1.5 blocks sideways from the villager's current position.
            Vec3 target = body.position().add(side.scale(1.5D));
            BehaviorHelper.walkToNow(body, BlockPos.containing(target),
                    0.6F, 0);
            body.getLookControl().setLookAt(player, 30.0F, 30.0F);
            body.setMood(Mood.WAVE, 40);

            if (colony != null && body.getRandom().nextInt(4) == 0) {
                ColonyManager.get().taunt(level, colony, "makeway", body, 400L);
            }
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long timestamp) {
        return this.ticks < 30 && this.player != null
                && this.player.isAlive() && !body.isPanicking();
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long timestamp) {
        ticks++;
        if (this.block) {
            body.getLookControl().setLookAt(this.player, 30.0F, 30.0F);
            
            // While blocking, every 10 ticks a player still within about 1.41 blocks (distance
            // squared under 2) gets a weaker shove than the first one.
            if (ticks % 10 == 0 && this.player.distanceToSqr(body) < 2.0D) {
                Vec3 push = this.player.position().subtract(body.position());
                push = new Vec3(push.x, 0.0D, push.z);
                if (push.lengthSqr() > 0.01D) {
                    push = push.normalize();
                    this.player.push(push.x * 0.25D, 0.05D, push.z * 0.25D);
                    if (this.player instanceof ServerPlayer) {
                        ((ServerPlayer) this.player).hurtMarked = true;
                    }
                }
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long timestamp) {
        // Only the sidestep set a walk target; the blocking branch already erased it in start.
        if (!this.block) body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        this.player = null;
    }
}
