// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.sensing;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Remembers the attacker of each new hit; forgets it once dead or gone from the level. */
public class HurtBySensor extends Sensor<LivingEntity> {
    private int seenStamp = Integer.MIN_VALUE;

    public HurtBySensor() {
        super(1);
    }

    @Override
    protected void doTick(ServerLevel level, LivingEntity entity) {
        LivingEntity attacker = entity.getLastHurtByMob();
        if (attacker != null && entity.getLastHurtByMobTimestamp() != seenStamp) {
            seenStamp = entity.getLastHurtByMobTimestamp();
            entity.getBrain().setMemory(MemoryModuleType.HURT_BY_ENTITY, attacker);
        }
        entity.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).ifPresent(e -> {
            if (!e.isAlive() || e.level() != level) entity.getBrain().eraseMemory(MemoryModuleType.HURT_BY_ENTITY);
        });
    }
}
