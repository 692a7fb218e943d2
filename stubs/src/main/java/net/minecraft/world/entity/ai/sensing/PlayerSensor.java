// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.sensing;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;

/** Players within follow range, nearest first; the nearest visible and visible attackable one. */
public class PlayerSensor extends Sensor<LivingEntity> {
    @Override
    protected void doTick(ServerLevel level, LivingEntity entity) {
        double r = range(entity);
        List<Player> near = new ArrayList<>();
        for (Player p : level.players())
            if (!p.isSpectator() && p.isAlive() && entity.distanceToSqr(p) <= r * r) near.add(p);
        near.sort(Comparator.comparingDouble(entity::distanceToSqr));
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_PLAYERS, near);
        // This stub tests raw line of sight, while Minecraft runs each player through its
        // targeting check before picking the nearest visible one.
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_PLAYER,
                near.stream().filter(entity::hasLineOfSight).findFirst());
        entity.getBrain().setMemory(MemoryModuleType.NEAREST_VISIBLE_ATTACKABLE_PLAYER,
                near.stream().filter(p -> isEntityAttackable(level, entity, p)).findFirst());
    }
}
