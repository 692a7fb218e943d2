// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.monster;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * A hostile mob. In place of vanilla's attack goals it goes after its current target: shooters
 * keep within 15 blocks and shoot every 2 seconds, the others walk up and hit once a second.
 * Monsters without a class of their own here use {@link Plain}.
 */
public abstract class Monster extends PathfinderMob implements Enemy {
    private int attackCooldown;

    protected Monster(EntityType<? extends Monster> type, Level level) { super(type, level); }

    public static AttributeSupplier.Builder createMonsterAttributes() { return Mob.createMobAttributes().add(Attributes.ATTACK_DAMAGE); }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (attackCooldown > 0) attackCooldown--;
        LivingEntity t = getTarget();
        if (t == null) { setAggressive(false); return; }
        if (!t.isAlive() || !canAttack(t)) { setTarget(null); return; }
        setAggressive(true);
        getLookControl().setLookAt(t, 30f, 30f);
        double d2 = distanceToSqr(t);
        if (this instanceof RangedAttackMob shooter && d2 > 9.0) {
            if (d2 > 225.0 || !hasLineOfSight(t)) { if (tickCount % 10 == 0) getNavigation().moveTo(t, 1.0); return; }
            getNavigation().stop();
            if (attackCooldown == 0) { shooter.performRangedAttack(t, 1.0f); attackCooldown = 40; }
            return;
        }
        if (tickCount % 10 == 0) getNavigation().moveTo(t, 1.0);
        if (attackCooldown == 0 && isWithinMeleeAttackRange(t)) {
            swing(InteractionHand.MAIN_HAND);
            doHurtTarget(level, t);
            attackCooldown = 20;
        }
    }

    /** Blaze, evoker, illusioner, magma cube, warden, elder guardian. */
    public static class Plain extends Monster {
        public Plain(EntityType<? extends Plain> type, Level level) { super(type, level); }
    }
}
