package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Realm;

/**
 * O conselheiro acompanha o governante do reino: anda até ele, salta para perto quando
 * fica longe demais ou empacado, e fica cara a cara quando está perto.
 *
 * Não segue em pânico, em retirada, dormindo ou ocupado com outro serviço
 * (o {@link Duty} de assessorar é a única exceção).
 */
public final class FollowRulerBehavior extends Behavior<WarVillager> {

    /**
     * Beyond 96 blocks ruler() returns null, which ends the behavior.
     */
    private static final double FOLLOW_RANGE_SQ = 96.0 * 96.0;
    /** Mais longe que isso, o conselheiro salta para perto do governante. */
    private static final double TELEPORT_SQ = 40.0 * 40.0;
    private static final double CLOSE_SQ = 3.0 * 3.0;

    private int ticks;
    private int stuck;
    private final Vec3[] lastPos = new Vec3[1];

    public FollowRulerBehavior() {
        // Runs between 200 and 2400 ticks; canStillUse also caps ticks at 2400.
        super(Map.of(), 200, 2400);
    }

    private static boolean applies(WarVillager body) {
        return body.getJob() == Job.ADVISOR && !body.isPanicking()
                && !body.isRetreating() && !body.isSleeping()
                && !BehaviorHelper.busyExcept(body, Duty.Kind.ADVISE);
    }

    /** O governante ao alcance, se este é o conselheiro da colônia e o reino quer que ele o siga. */
    private static @Nullable ServerPlayer ruler(ServerLevel level, WarVillager body) {
        ColonyState c = ColonyManager.colonyOf(body);
        // Only the villager whose UUID is the colony's advisor follows.
        if (!Realm.isRealm(c) || !body.getUUID().equals(c.advisor)
                || !Realm.advisorFollows(c)) return null;
        ServerPlayer ruler = Realm.rulerPlayer(level, c);
        // A ruler in another dimension, dead or spectating is not followed.
        if (ruler == null || ruler.level() != level || !ruler.isAlive()
                || ruler.isSpectator()) return null;
        if (ruler.distanceToSqr(body) > FOLLOW_RANGE_SQ) return null;
        return ruler;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        if (body.brainTicks() % 20 != 0 || !applies(body)) return false;
        // Starts only beyond sqrt(18), about 4.2 blocks, while walking stops within 3. The gap
        // keeps him from restarting right after he stops.
        ServerPlayer ruler = ruler(level, body);
        // Perto o bastante, não precisa andar.
        return ruler != null && ruler.distanceToSqr(body) > CLOSE_SQ * 2;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        this.ticks = 0;
        this.stuck = 0;
        this.lastPos[0] = body.position();
        // Reserva o conselheiro para o serviço de assessorar.
        Duty.claim(body, Duty.Kind.ADVISE);
        ServerPlayer ruler = ruler(level, body);
        if (ruler != null) {
            BehaviorHelper.walkToNow(body, ruler, 0.6F, 2);
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        return this.ticks < 2400 && applies(body) && ruler(level, body) != null;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        this.ticks++;
        if (this.ticks % 5 != 0) return; // quatro vezes por segundo bastam

        ServerPlayer ruler = ruler(level, body);
        if (ruler == null) return;
        double d2 = ruler.distanceToSqr(body);
        // Muito longe: salta para perto.
        if (d2 > TELEPORT_SQ) {
            // ticks is a multiple of 5 here, so a jump is tried every 40 ticks. The ruler must be
            // on the ground so the jump does not use a spot under a falling or flying player.
            if (this.ticks % 40 == 0 && ruler.onGround() && teleportNear(level, body, ruler)) {
                this.stuck = 0;
                return;
            }
        }
        if (d2 > CLOSE_SQ) {
            this.stuck = BehaviorHelper.stuckTicks(body, this.lastPos, this.stuck);
            // Renova o caminho a cada segundo, ou logo se empacou.
            if (this.ticks % 20 == 0 || this.stuck > 60) {
                // 100.0 is 10 blocks squared: he walks faster beyond 10 blocks.
                BehaviorHelper.walkToNow(body, ruler, d2 > 100.0 ? 0.65F : 0.6F, 2);
            }
            // Empacado há muito tempo: salta também.
            if (this.stuck > 200 && this.ticks % 40 == 0 && ruler.onGround()) {
                // A long stall triggers a jump even within 40 blocks.
                if (teleportNear(level, body, ruler)) this.stuck = 0;
            }
            return;
        }
        // Perto: para e olha o governante cara a cara.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getNavigation().stop();
        this.stuck = 0;
        body.getLookControl().setLookAt(ruler, 30.0F, 30.0F);
        // De vez em quando, diz uma frase.
        if (this.ticks % 600 == 200) {
            // Only at ticks 200, 800, 1400 and 2000, and only if he is close on that tick.
            body.say(Speech.phrase(80, new Mood[]{Mood.BOOK, Mood.THINK}));
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        Duty.release(body, Duty.Kind.ADVISE);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /** Salta para perto do governante: chão firme embaixo, ar livre no corpo e na cabeça, sem água. */
    private static boolean teleportNear(ServerLevel level, WarVillager body, ServerPlayer player) {
        BlockPos base = player.blockPosition();
        // Up to 10 random offsets from -2 to 2. The centre and its four direct neighbours are
        // excluded, which leaves 20 of the 25 cells.
        for (int i = 0; i < 10; i++) {
            int dx = body.getRandom().nextInt(5) - 2;
            int dz = body.getRandom().nextInt(5) - 2;
            if (dx * dx + dz * dz < 2) continue; // não em cima do senhor
            // Heights run from 1 above to 2 below the player's block, top first.
            for (int dy = 1; dy >= -2; dy--) {
                BlockPos p = base.offset(dx, dy, dz);
                if (!level.getBlockState(p.below()).isSolid()) continue;
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) continue;
                if (!level.getBlockState(p.above()).getCollisionShape(level, p.above()).isEmpty()) continue;
                if (!level.getBlockState(p).getFluidState().isEmpty()) continue; // não afunda num ponto d'água
                body.getNavigation().stop();
                // The block centre in x and z, standing on the block's floor in y.
                body.teleportTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                body.getLookControl().setLookAt(player, 30.0F, 30.0F);
                return true;
            }
        }
        // After 10 misses the caller keeps walking and retries on a later tick.
        return false;
    }
}
