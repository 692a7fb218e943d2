// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

/** A block falling under gravity; on landing it is placed (or dropped as an item) and may hurt who is below. */
public class FallingBlockEntity extends Entity {
    private BlockState blockState = Blocks.SAND.defaultBlockState();
    public boolean dropItem = true;
    private boolean hurtEntities;
    private float fallDamagePerDistance;
    private int fallDamageMax = 40;
    public int time;

    public FallingBlockEntity(EntityType<? extends FallingBlockEntity> type, Level level) { super(type, level); }

    /** Takes the block out of the level at pos and lets it fall from there. */
    public static FallingBlockEntity fall(Level level, BlockPos pos, BlockState state) {
        FallingBlockEntity e = new FallingBlockEntity(EntityTypes.FALLING_BLOCK, level);
        e.blockState = state;
        e.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        e.setOldPosAndRot();
        // Always leaves air where the block was, unlike Minecraft, where a waterlogged block
        // leaves its water behind.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), 3);
        level.addFreshEntity(e);
        return e;
    }

    public BlockState getBlockState() { return blockState; }
    public void setHurtsEntities(float perDistance, int max) {
        hurtEntities = true;
        fallDamagePerDistance = perDistance;
        fallDamageMax = max;
    }

    @Override public void tick() {
        super.tick();
        time++;
        double fell = fallDistance;
        moveByDelta();
        if (!(level() instanceof ServerLevel sl)) return;
        if (onGround() || time > 600) {
            BlockPos at = blockPosition();
            if (hurtEntities && fell > 1) {
                float dmg = Math.min((float) Math.ceil((fell - 1) * fallDamagePerDistance), fallDamageMax);
                // Hurts with the generic damage type, where Minecraft uses the falling-block or
                // falling-anvil type.
                for (LivingEntity le : sl.getEntitiesOfClass(LivingEntity.class, getBoundingBox(), Entity::isAlive))
                    le.hurtServer(sl, damageSources().source(net.minecraft.world.damagesource.DamageTypes.GENERIC, this), dmg);
            }
            // Lands only into air, and places the block even once 600 ticks pass; Minecraft also
            // replaces replaceable blocks and drops the item when time runs out.
            if (sl.getBlockState(at).isAir()) sl.setBlock(at, blockState, 3);
            else if (dropItem) spawnAtLocation(sl, new ItemStack(blockState.getBlock()));
            discard();
        }
    }
}
