// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public interface LevelReader extends BlockGetter {
    /** Every chunk of the stand-in world counts as loaded. */
    default boolean hasChunk(int chunkX, int chunkZ) { return true; }

    default boolean hasChunkAt(BlockPos pos) { return hasChunk(pos.getX() >> 4, pos.getZ() >> 4); }

    default boolean hasChunksAt(int minX, int minZ, int maxX, int maxZ) {
        for (int cx = minX >> 4; cx <= maxX >> 4; cx++) for (int cz = minZ >> 4; cz <= maxZ >> 4; cz++) if (!hasChunk(cx, cz)) return false;
        return true;
    }

    default boolean hasChunksAt(BlockPos from, BlockPos to) { return hasChunksAt(from.getX(), from.getZ(), to.getX(), to.getZ()); }

    int getHeight(Heightmap.Types type, int x, int z);

    default BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) { return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ()); }

    Holder<Biome> getBiome(BlockPos pos);

    default boolean isEmptyBlock(BlockPos pos) { return getBlockState(pos).isAir(); }

    default boolean canSeeSky(BlockPos pos) { return pos.getY() >= getHeight(Heightmap.Types.WORLD_SURFACE, pos.getX(), pos.getZ()); }

    /**
     * Fixed at 63, where the game takes the sea level from the dimension's generator.
     */
    default int getSeaLevel() { return 63; }

    int getMaxLocalRawBrightness(BlockPos pos);

    boolean isClientSide();

    /** True when no block with a collision box overlaps the box (entities are not obstacles here). */
    default boolean noCollision(Entity entity, AABB box) {
        // Every block cell the box touches counts as full if its block blocks motion. The game
        // tests the actual collision shapes and the world border.
        int x0 = (int) Math.floor(box.minX), y0 = (int) Math.floor(box.minY), z0 = (int) Math.floor(box.minZ);
        int x1 = (int) Math.ceil(box.maxX) - 1, y1 = (int) Math.ceil(box.maxY) - 1, z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++)
            if (getBlockState(new BlockPos(x, y, z)).blocksMotion()) return false;
        return true;
    }

    default boolean noCollision(AABB box) { return noCollision(null, box); }
}
