// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.state;

import java.util.HashSet;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.BiFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** What a block does with its states; blocks override the protected hooks. */
public abstract class BlockBehaviour {
    private static final FluidState NO_FLUID = new FluidState(Fluids.EMPTY, 0);
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) { this.properties = properties; }

    protected boolean hasCollision(BlockState state) { return properties.hasCollision; }

    /** Solid: forced either way, else anything with a collision box. */
    protected boolean isSolid(BlockState state) {
        return properties.forceSolidOn || !properties.forceSolidOff && hasCollision(state);
    }

    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos) {
        return hasCollision(state) ? Shapes.block() : Shapes.empty();
    }

    protected FluidState getFluidState(BlockState state) {
        if (state.hasProperty(BlockStateProperties.WATERLOGGED) && state.getValue(BlockStateProperties.WATERLOGGED))
            return new FluidState(Fluids.WATER, 8);
        if (properties.fluid == null) return NO_FLUID;
        int level = state.hasProperty(BlockStateProperties.LEVEL) ? state.getValue(BlockStateProperties.LEVEL) : 0;
        if (level == 0) return new FluidState(properties.fluid, 8);
        // Level 3 gives flowing amount 5; levels 8 to 15 give amount 1 here, whereas Minecraft's
        // liquids give a falling fluid of amount 8 for them.
        return new FluidState(properties.fluid == Fluids.WATER ? Fluids.FLOWING_WATER : Fluids.FLOWING_LAVA, Math.max(1, 8 - level));
    }

    protected boolean hasBlockEntity(BlockState state) { return properties.blockEntity != null; }

    protected boolean isFlammable(BlockState state, BlockGetter level, BlockPos pos, Direction face) { return properties.ignitedByLava; }

    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) { return true; }

    /** Hardness against the held item's speed, as a fraction of the block broken per tick. */
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        float hardness = state.getDestroySpeed(level, pos);
        if (hardness < 0.0F) return 0.0F;
        if (hardness == 0.0F) return 1.0F;
        // Always divides by 30 and uses only the held item's speed; Minecraft uses the player's
        // speed, with effects and penalties, and divides by 100 when the tool is not correct for
        // drops.
        return player.getMainHandItem().getDestroySpeed(state) / hardness / 30.0F;
    }

    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
    }

    /** An explosion removes the block and hands its drops to the explosion. */
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> onHit) {
        // Ignores the explosion's block-interaction mode and drops everything; Minecraft keeps the
        // block under KEEP and, in decay mode, drops only part of the loot.
        if (state.isAir() || state.getDestroySpeed(level, pos) < 0.0F) return;
        for (ItemStack drop : Block.getDrops(state, level, pos, level.getBlockEntity(pos))) onHit.accept(drop, pos);
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
    }

    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
    }

    @SuppressWarnings("unchecked")
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            Object v = state.getValue(p);
            if (v instanceof Direction d && p.getPossibleValues().contains(rotation.rotate(d))) {
                out = out.setValue((EnumProperty<Direction>) p, rotation.rotate(d));
            } else if (v instanceof Direction.Axis a && a != Direction.Axis.Y
                    && (rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90)) {
                out = out.setValue((EnumProperty<Direction.Axis>) p, a == Direction.Axis.X ? Direction.Axis.Z : Direction.Axis.X);
            } else if (p == BlockStateProperties.ROTATION_16) {
                out = out.setValue((IntegerProperty) p, rotation.rotate((Integer) v, 16));
            }
        }
        return out;
    }

    @SuppressWarnings("unchecked")
    protected BlockState mirror(BlockState state, Mirror mirror) {
        // Also generic, with any non-NONE mirror cycling DOOR_HINGE; Minecraft's base mirror
        // returns the state unchanged.
        if (mirror == Mirror.NONE) return state;
        BlockState out = state;
        for (Property<?> p : state.getProperties()) {
            Object v = state.getValue(p);
            if (v instanceof Direction d && p.getPossibleValues().contains(mirror.mirror(d))) {
                out = out.setValue((EnumProperty<Direction>) p, mirror.mirror(d));
            } else if (p == BlockStateProperties.ROTATION_16) {
                out = out.setValue((IntegerProperty) p, mirror.mirror((Integer) v, 16));
            } else if (p == BlockStateProperties.DOOR_HINGE) {
                out = out.cycle(BlockStateProperties.DOOR_HINGE);
            }
        }
        return out;
    }

    /** Block settings. The last few (partial, fluid, tags, blockEntity) are the host's own. */
    public static class Properties {
        ResourceKey<Block> id;
        float destroyTime;
        float explosionResistance;
        SoundType soundType = SoundType.STONE;
        ToIntFunction<BlockState> lightEmission = s -> 0;
        PushReaction pushReaction = PushReaction.NORMAL;
        MapColor mapColor = MapColor.NONE;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;
        boolean hasCollision = true, canOcclude = true, replaceable, isAir, requiresCorrectTool, ignitedByLava;
        boolean forceSolidOn, forceSolidOff, fullCube = true, noLoot;
        Block dropsLike;
        Fluid fluid;
        final Set<TagKey<Block>> tags = new HashSet<>();
        BiFunction<BlockPos, BlockState, BlockEntity> blockEntity;

        public static Properties of() { return new Properties(); }

        public Properties setId(ResourceKey<Block> id) { this.id = id; return this; }

        public ResourceKey<Block> id() { return id; }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties strength(float strength) { return strength(strength, strength); }

        public Properties instabreak() { return strength(0.0F); }

        public Properties lightLevel(ToIntFunction<BlockState> light) { this.lightEmission = light; return this; }

        public Properties sound(SoundType sound) { this.soundType = sound; return this; }

        public Properties pushReaction(PushReaction reaction) { this.pushReaction = reaction; return this; }

        public Properties mapColor(MapColor color) { this.mapColor = color; return this; }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }

        public Properties noOcclusion() { this.canOcclude = false; return this; }

        public Properties noCollision() { this.hasCollision = false; this.canOcclude = false; return this; }

        public Properties replaceable() { this.replaceable = true; return this; }

        public Properties air() { this.isAir = true; return this; }

        public Properties requiresCorrectToolForDrops() { this.requiresCorrectTool = true; return this; }

        public Properties ignitedByLava() { this.ignitedByLava = true; return this; }

        public Properties forceSolidOn() { this.forceSolidOn = true; return this; }

        public Properties forceSolidOff() { this.forceSolidOff = true; return this; }

        public Properties noLootTable() { this.noLoot = true; return this; }

        public Properties dropsLike(Block block) { this.dropsLike = block; return this; }

        /** Not a full cube (slabs, doors, fences...): solid maybe, but not a full collision block. */
        public Properties partial() { this.fullCube = false; return this; }

        public Properties fluid(Fluid fluid) { this.fluid = fluid; return this; }

        @SafeVarargs
        public final Properties tags(TagKey<Block>... tags) { this.tags.addAll(java.util.List.of(tags)); return this; }

        public Properties blockEntity(BiFunction<BlockPos, BlockState, BlockEntity> factory) { this.blockEntity = factory; return this; }

        public boolean noLoot() { return noLoot; }

        public Block dropsLike() { return dropsLike; }

        public BiFunction<BlockPos, BlockState, BlockEntity> blockEntity() { return blockEntity; }
    }
}
