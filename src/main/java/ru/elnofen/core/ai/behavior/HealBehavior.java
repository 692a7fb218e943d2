/*
 * Heals, calms and rearms nearby villagers for a healer. The start check runs only once every 20
 * brain ticks: it picks the most urgent nearby villager and stores it in the patient field. Start
 * then walks to that patient, or to an Infirmary work point when there is none. Each tick closes
 * the distance and, once in range, applies one heal pulse per 20 ticks. The behavior ends when the
 * patient dies, is healed and calm, or the healer stays stuck; stop clears the patient.
 */
package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Healer at work: heal wounded nearby villagers, rearm the disarmed, calm
 * panicking villagers — or head to the Infirmary when nobody needs him.
 */
public final class HealBehavior extends Behavior<WarVillager> {

    /**
     * Set by the start check and read by start, so both depend on being called in that order; null
     * means idle duty, where tick keeps rescanning.
     */
    private WarVillager patient;
    /**
     * Counts only ticks spent within reach of the patient, so walking time never adds toward a
     * heal pulse.
     */
    private int healTicks;
    private boolean done;
    private int stuck;
    /**
     * One-element holder passed with the stuck counter to BehaviorHelper.stuckTicks, which returns
     * the updated count.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public HealBehavior() {
        // No required memories; the run lasts between 200 and 1200 ticks.
        super(Map.of(), 200, 1200);
    }

    private static WarVillager findPatient(ServerLevel level, WarVillager doc) {
        AABB box = doc.getBoundingBox().inflate(28.0D);
        // A villager qualifies below 75% health, e.g. under 15 of 20, or when panicking or
        // disarmed.
        List<WarVillager> candidates = level.getEntitiesOfClass(WarVillager.class, box,
                v -> v != doc && v.isAlive() && (v.getHealth() < v.getMaxHealth() * 0.75F
                        || v.isPanicking() || v.isDisarmed()));
        WarVillager best = null;
        double bestScore = Double.MAX_VALUE;
        for (WarVillager v : candidates) {
            // Lower scores win. At 10 of 20 health and 8 blocks away the score is 20 + 8 = 28, and
            // panic drops it to 13. A disarmed villager at full health 5 blocks away scores 45.
            double score = v.getHealth() / v.getMaxHealth() * 40.0F
                    + Math.sqrt(v.distanceToSqr(doc));
            if (v.isPanicking()) {
                score -= 15.0D;
            }
            if (score < bestScore) {
                bestScore = score;
                best = v;
            }
        }
        return best;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        // Gating on remainder 9 runs the 28-block scan once per 20 brain ticks.
        if (body.brainTicks() % 20 != 9) {
            return false;
        }
        if (body.getJob() != Job.HEALER || body.isRetreating()
                || body.isPanicking() || BehaviorHelper.busy(body)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null || colony.destroyed) {
            return false;
        }
        patient = findPatient(level, body);
        // With an Infirmary the behavior starts even without a patient, so the healer goes there
        // to wait.
        return patient != null || colony.has(BuildingType.INFIRMARY);
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long gameTime) {
        done = false;
        healTicks = 0;
        stuck = 0;
        lastPos[0] = body.position();
        if (patient != null) {
            BehaviorHelper.walkToNow(body, patient, 0.65F, 1);
            body.setMood(Mood.HEAL, 40);
        } else {
            ColonyState colony = ColonyManager.colonyOf(body);
            // If no work point is found no walk is set, and the healer idles until tick finds a
            // patient.
            BlockPos spot = BehaviorHelper.nearestPoint(level, colony, body, BuildingType.INFIRMARY,
                    "work", true);
            if (spot != null) {
                BehaviorHelper.walkToNow(body, spot, 0.60F, 1);
            }
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long gameTime) {
        // Leaves the behavior once the stuck counter reaches 300.
        return !done && body.getJob() == Job.HEALER && !body.isRetreating()
                && !body.isPanicking() && !BehaviorHelper.busy(body) && stuck < 300;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long gameTime) {
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony == null) {
            done = true;
            return;
        }
        if (patient == null) {
            // Generic healer work: nothing to cure right now.
            if (body.brainTicks() % 20 == 0) {
                patient = findPatient(level, body);
                if (patient != null) {
                    BehaviorHelper.walkToNow(body, patient, 0.65F, 1);
                }
            }
            return;
        }
        if (!patient.isAlive()) {
            done = true;
            return;
        }
        // 6.25 is 2.5 blocks squared, the reach for healing.
        if (body.distanceToSqr(patient) > 6.25D) {
            stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
            // Re-issues the walk only when the previous target is gone, so the path is not reset
            // every tick.
            if (!body.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
                BehaviorHelper.walkToNow(body, patient, 0.65F, 1);
            }
            return;
        }
        // Clearing the walk target keeps the healer standing still while treating.
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        body.getLookControl().setLookAt(patient, 30.0F, 30.0F);
        healTicks++;
        if (healTicks % 20 == 0) {
            // Example: Infirmary level 2 and healer level 3 give 2 + 1 + 1 = 4, and Field Medicine
            // raises it to 6.
            float healPerSec = 2.0F + (colony.level(BuildingType.INFIRMARY) >= 2 ? 1.0F : 0.0F)
                    + 0.5F * (body.getLevel() - 1);
            if (colony.active(Research.FIELD_MEDICINE)) {
                healPerSec *= 1.5F;
            }
            patient.heal(healPerSec);
            patient.setMood(Mood.LOVE, 30);
            body.swing(InteractionHand.MAIN_HAND);
            WorkFx.puff(level, body, ParticleTypes.HEART, patient.getX(), patient.getEyeY() + 0.3D,
                    patient.getZ(), 3, 0.3D, 0.2D, 0.3D, 0.0D);
            level.playSound(null, patient.blockPosition(), SoundEvents.VILLAGER_WORK_CLERIC,
                    SoundSource.NEUTRAL, 0.7F, 1.2F);
            if (patient.isPanicking()) {
                patient.getBrain().eraseMemory(MemoryModuleType.IS_PANICKING);
                patient.getBrain().eraseMemory(MemoryModuleType.AVOID_TARGET);
            }
            if (patient.isDisarmed()) {
                patient.rearm(colony);
            }
            body.addXp(1);
            // The half-point margin ends treatment when health is nearly full, provided the
            // patient is not panicking.
            if (patient.getHealth() >= patient.getMaxHealth() - 0.5F && !patient.isPanicking()) {
                done = true; // next patient found on a later brain cycle
            }
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long gameTime) {
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Clearing the patient makes the next start check choose afresh.
        patient = null;
    }
}
