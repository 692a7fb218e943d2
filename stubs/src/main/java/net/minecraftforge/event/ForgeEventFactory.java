// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.event;

import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.SpawnGroupData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;

/** Forge's event helpers that vanilla code calls, as far as the mod calls them. */
public class ForgeEventFactory {
    /** The mobGriefing game rule (default true); a console command of the host may change it. */
    public static boolean mobGriefing = true;

    /** May this entity change blocks? The game rule answers, as no mod listens to override it. */
    public static boolean getMobGriefingEvent(Level level, Entity entity) { return mobGriefing; }

    /** Runs the mob's finalizeSpawn, as a spawner does. */
    public static SpawnGroupData onFinalizeSpawn(Mob mob, ServerLevelAccessor level, DifficultyInstance difficulty,
                                                 EntitySpawnReason reason, SpawnGroupData data) {
        return mob.finalizeSpawn(level, difficulty, reason, data);
    }
}
