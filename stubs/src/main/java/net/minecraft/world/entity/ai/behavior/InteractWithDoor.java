// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.behavior;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.DoorBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;

/**
 * Along PATH, opens closed wooden doors on the previous and next node and remembers them
 * (DOORS_TO_CLOSE); closes remembered doors once they are off those nodes and over 2 blocks away.
 */
public class InteractWithDoor {
    private InteractWithDoor() {}

    public static OneShot<LivingEntity> create() {
        return new OneShot<>() {
            @Override
            public boolean trigger(ServerLevel level, LivingEntity entity, long gameTime) {
                Path path = entity.getBrain().getMemory(MemoryModuleType.PATH).orElse(null);
                Set<BlockPos> toClose = new HashSet<>(entity.getBrain().getMemory(MemoryModuleType.DOORS_TO_CLOSE).orElse(Set.of()));
                if (toClose.isEmpty() && (path == null || path.isDone())) return false;
                BlockPos prev = null, next = null;
                if (path != null && !path.isDone()) {
                    Node p = path.getPreviousNode();
                    prev = p == null ? null : p.asBlockPos();
                    next = path.getNextNodePos();
                    for (BlockPos pos : new BlockPos[]{prev, next})
                        if (pos != null && setOpen(level, pos, true)) toClose.add(pos);
                }
                for (BlockPos pos : Set.copyOf(toClose)) {
                    if (pos.equals(prev) || pos.equals(next) || entity.distanceToSqr(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5) <= 4.0) continue;
                    setOpen(level, pos, false);
                    toClose.remove(pos);
                }
                entity.getBrain().setMemory(MemoryModuleType.DOORS_TO_CLOSE, toClose);
                return true;
            }
        };
    }

    /** Sets both halves of a wooden door at pos; true if it was changed. */
    private static boolean setOpen(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        if (!state.is(BlockTags.WOODEN_DOORS) || state.getValue(DoorBlock.OPEN) == open) return false;
        level.setBlock(pos, state.setValue(DoorBlock.OPEN, open), 10);
        BlockState other = level.getBlockState(pos.above());
        if (other.is(BlockTags.WOODEN_DOORS)) level.setBlock(pos.above(), other.setValue(DoorBlock.OPEN, open), 10);
        return true;
    }
}
