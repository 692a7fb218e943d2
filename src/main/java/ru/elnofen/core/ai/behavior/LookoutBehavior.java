/*
 * Keeps a lookout scanning for outsider players from the watchtower top, with the workplace and
 * timer supplied by WorkAtPointBehavior. Every 40 timer ticks the lookout glances in a random
 * direction, and every 20 it runs watch. On a sighting it reports at most once per 60 game ticks,
 * rings a bell sound, gains XP, and turns nearby war-party members toward the player. watch
 * returns the nearest player it sees and marks newly noticed ones as detected, so later scans skip
 * the roll.
 */
package ru.elnofen.core.ai.behavior;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Sighting;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Дозорный на вершине сторожевой башни высматривает чужих игроков. */
public final class LookoutBehavior extends WorkAtPointBehavior {
    /**
     * The starting value of -1000 lets the first sighting report at once.
     */
    private long lastReport = -1000;

    public LookoutBehavior() {
        super(Job.LOOKOUT, BuildingType.WATCHTOWER, "top", 40, 600, 4000);
    }

    @Override
    protected void working(ServerLevel level, WarVillager v, ColonyState base) {
        long now = level.getGameTime();
        if (timer % 40 == 0) {
            // A random yaw from 0 to 2π gives a point 12 blocks away at eye height.
            float yaw = v.getRandom().nextFloat() * (float) (Math.PI * 2.0);
            v.getLookControl().setLookAt(v.getX() + Mth.cos(yaw) * 12,
                v.getEyeY(), v.getZ() + Mth.sin(yaw) * 12);
        }
        if (timer % 20 == 0) {
            // The radius is 64 blocks with the watch network research, otherwise 48.
            double dist = base.active(Research.WATCH_NETWORK) ? 64 : 48;
            ServerPlayer target = watch(level, v, base, dist, now);
            if (target != null) {
                v.getLookControl().setLookAt(target, 30, 30);
                // At most one report, sound, and alert per 60 ticks; the lookout still faces the
                // target between reports.
                if (now - lastReport >= 60) {
                    Sighting.lookout(level, base, v, target, now);
                    lastReport = now;
                    v.setMood(Mood.ALERT, 40);
                    v.addXp(1);
                    level.playSound(null, v.blockPosition(), SoundEvents.NOTE_BLOCK_BELL.value(),
                        SoundSource.NEUTRAL, 1.2F, 1.3F);
                    alertGuards(level, base, v, target);
                }
                // Returning skips workMood, so the EYE mood is applied only on ticks without a
                // sighting.
                return;
            }
        }
        v.workMood(Mood.EYE);
    }

    /**
     * Настораживает бодрствующих воинов в пределах 24 блоков от дозорного
     * и разворачивает их взгляд к замеченному игроку.
     */
    static void alertGuards(ServerLevel level, ColonyState base, WarVillager watcher,
                            ServerPlayer target) {
        for (WarVillager g : ru.elnofen.core.colony.ColonyManager.get().aliveMembers(level, base)) {
            // Skips the watcher itself, members outside the war party, and sleepers.
            if (g == watcher || !g.getJob().isWarParty() || g.isSleeping()) continue;
            // Compared in squares: 24 * 24 = 576.
            if (g.distanceToSqr(watcher) > 24 * 24) continue;
            g.setMood(Mood.ALERT, 40);
            g.getLookControl().setLookAt(target, 30, 30);
        }
    }

    /**
     * Ближайший видимый чужой игрок в радиусе. Уже замеченного дозорный видит сразу,
     * остальных замечает с шансом, зависящим от расстояния, скрытности и освещения.
     */
    static ServerPlayer watch(ServerLevel level, WarVillager v, ColonyState base,
                              double radius, long now) {
        ServerPlayer best = null;
        // Starts at radius squared and shrinks with each pick, so each later player must be closer
        // to replace best.
        double bestD = radius * radius;
        for (ServerPlayer p : level.players()) {
            if (!p.isAlive() || ru.elnofen.core.colony.Observers.unseen(p)
                || ru.elnofen.core.colony.Relations.isFriend(base, p)) continue;
            double d2 = p.distanceToSqr(v);
            if (d2 > bestD || !v.getSensing().hasLineOfSight(p)) continue;
            // Already detected players are taken without a roll.
            if (v.isPlayerDetected(p)) { best = p; bestD = d2; continue; }

            // Ещё не замечен — шанс заметить, если игрок в поле зрения.
            if (!v.inFieldOfView(p, 70)) continue;
            double dist = Math.sqrt(d2);
            // Example: radius 48 at distance 24 gives 1.15 - 0.5 = 0.65; crouching makes 0.2925
            // and darkness 0.146. The clamp to 0.08 applies only before these multipliers.
            float chance = (float) Mth.clamp(1.15 - dist / radius, 0.08, 1.0);
            if (p.isCrouching()) chance *= 0.45F;
            // A sprint can lift chance above 1, and then the roll always succeeds.
            if (p.isSprinting()) chance *= 1.5F;
            // Raw brightness below 8 at the player's block halves the chance.
            if (level.getMaxLocalRawBrightness(p.blockPosition()) < 8) chance *= 0.5F;
            // Поправка на прогресс игрока.
            chance *= ru.elnofen.core.player.PlayerProgress.detectionMultiplier(p);
            if (v.getRandom().nextFloat() < chance) {
                // Recorded so later scans treat this player as already seen.
                v.detectNow(p, now);
                best = p;
                bestD = d2;
            }
        }
        return best;
    }

    @Override
    protected void work(ServerLevel level, WarVillager v, ColonyState base) {}
}
