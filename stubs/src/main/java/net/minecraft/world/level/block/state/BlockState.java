// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.state;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.MapColor;
import net.minecraft.world.level.material.PushReaction;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A block with values for its properties. Immutable and shared: each combination exists once, so
 * setValue hands back the same instance for the same values (identity equality holds).
 */
public final class BlockState {
    private static final List<BlockState> BY_ID = new ArrayList<>();

    /** Written as "minecraft:oak_stairs[facing=north,half=bottom]". */
    public static final Codec<BlockState> CODEC = Codec.STRING.comapFlatMap(BlockState::parse, BlockState::toString);

    private final Block owner;
    private final Map<Property<?>, Comparable<?>> values;
    private final Map<Map<Property<?>, Comparable<?>>, BlockState> family;
    private final int id;

    /** The first state of a block; its siblings are made on demand by setValue. */
    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        this(owner, values, new ConcurrentHashMap<>());
        family.put(this.values, this);
    }

    private BlockState(Block owner, Map<Property<?>, Comparable<?>> values, Map<Map<Property<?>, Comparable<?>>, BlockState> family) {
        this.owner = owner;
        this.values = Collections.unmodifiableMap(new LinkedHashMap<>(values));
        this.family = family;
        synchronized (BY_ID) {
            // Ids follow the order in which this process first makes states, so an id depends on
            // which setValue calls ran earlier. Minecraft instead numbers every state up front
            // through its block registry.
            this.id = BY_ID.size();
            BY_ID.add(this);
        }
    }

    public static int idOf(BlockState state) { return state.id; }

    public static BlockState byId(int id) {
        synchronized (BY_ID) {
            return id >= 0 && id < BY_ID.size() ? BY_ID.get(id) : null;
        }
    }

    public Block getBlock() { return owner; }

    private BlockBehaviour.Properties props() { return ((BlockBehaviour) owner).properties; }

    public boolean hasProperty(Property<?> property) { return values.containsKey(property); }

    public Collection<Property<?>> getProperties() { return values.keySet(); }

    public Map<Property<?>, Comparable<?>> getValues() { return values; }

    public <T extends Comparable<T>> T getValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) throw new IllegalArgumentException("Cannot get property " + property + " as it does not exist in " + this);
        return property.getValueClass().cast(v);
    }

    public <T extends Comparable<T>> Optional<T> getOptionalValue(Property<T> property) {
        Comparable<?> v = values.get(property);
        return v == null ? Optional.empty() : Optional.of(property.getValueClass().cast(v));
    }

    public <T extends Comparable<T>, V extends T> BlockState setValue(Property<T> property, V value) {
        Comparable<?> old = values.get(property);
        if (old == null) throw new IllegalArgumentException("Cannot set property " + property + " as it does not exist in " + this);
        if (old.equals(value)) return this;
        if (!property.getPossibleValues().contains(value))
            throw new IllegalArgumentException("Cannot set property " + property + " to " + value + " on " + this);
        Map<Property<?>, Comparable<?>> next = new LinkedHashMap<>(values);
        next.put(property, value);
        Map<Property<?>, Comparable<?>> key = Collections.unmodifiableMap(next);
        // Siblings are built here on first request, whereas Minecraft builds every combination
        // when the state definition is made.
        return family.computeIfAbsent(key, k -> new BlockState(owner, k, family));
    }

    public <T extends Comparable<T>, V extends T> BlockState trySetValue(Property<T> property, V value) {
        return hasProperty(property) ? setValue(property, value) : this;
    }

    public <T extends Comparable<T>> BlockState cycle(Property<T> property) {
        List<T> all = property.getPossibleValues();
        return setValue(property, all.get((all.indexOf(getValue(property)) + 1) % all.size()));
    }

    public boolean is(Block block) { return owner == block; }

    public boolean is(TagKey<Block> tag) { return props().tags.contains(tag); }

    public boolean isAir() { return props().isAir; }

    public boolean liquid() { return props().fluid != null; }

    public boolean canBeReplaced() { return props().replaceable; }

    public boolean isSolid() { return owner.isSolid(this); }

    public boolean blocksMotion() { return owner.hasCollision(this); }

    public FluidState getFluidState() { return owner.getFluidState(this); }

    public VoxelShape getCollisionShape(BlockGetter level, BlockPos pos) { return owner.getCollisionShape(this, level, pos); }

    /**
     * This stub reads the fullCube flag and ignores level and pos, while Minecraft tests whether
     * the collision shape there is a full cube.
     */
    public boolean isCollisionShapeFullBlock(BlockGetter level, BlockPos pos) { return owner.hasCollision(this) && props().fullCube; }

    public float getDestroySpeed(BlockGetter level, BlockPos pos) { return props().destroyTime; }

    public float getDestroyProgress(Player player, BlockGetter level, BlockPos pos) { return owner.getDestroyProgress(this, player, level, pos); }

    public boolean requiresCorrectToolForDrops() { return props().requiresCorrectTool; }

    public boolean canOcclude() { return props().canOcclude; }

    public float getExplosionResistance() { return props().explosionResistance; }

    public SoundType getSoundType() { return props().soundType; }

    public boolean hasBlockEntity() { return owner.hasBlockEntity(this); }

    public NoteBlockInstrument instrument() { return props().instrument; }

    public MapColor getMapColor(BlockGetter level, BlockPos pos) { return props().mapColor; }

    public PushReaction getPistonPushReaction() { return props().pushReaction; }

    public int getLightEmission() { return props().lightEmission.applyAsInt(this); }

    public boolean isFlammable(BlockGetter level, BlockPos pos, Direction face) { return owner.isFlammable(this, level, pos, face); }

    public boolean canSurvive(LevelReader level, BlockPos pos) { return owner.canSurvive(this, level, pos); }

    public BlockState rotate(Rotation rotation) { return owner.rotate(this, rotation); }

    public BlockState mirror(Mirror mirror) { return owner.mirror(this, mirror); }

    public void attack(Level level, BlockPos pos, Player player) { owner.attack(this, level, pos, player); }

    public void onExplosionHit(ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> onHit) {
        owner.onExplosionHit(this, level, pos, explosion, onHit);
    }

    public void affectNeighborsAfterRemoval(ServerLevel level, BlockPos pos, boolean movedByPiston) {
        owner.affectNeighborsAfterRemoval(this, level, pos, movedByPiston);
    }

    /**
     * Minecraft's BlockState.CODEC encodes a record of Name and Properties fields, but this stub
     * reads and writes the bracketed toString text.
     */
    private static DataResult<BlockState> parse(String text) {
        int br = text.indexOf('[');
        String name = br < 0 ? text : text.substring(0, br);
        Block block = BuiltInRegistries.BLOCK.getValue(Identifier.parse(name));
        if (block == null) return DataResult.error(() -> "Unknown block: " + name);
        BlockState state = block.defaultBlockState();
        if (br >= 0 && text.endsWith("]") && text.length() > br + 2) {
            for (String pair : text.substring(br + 1, text.length() - 1).split(",")) {
                String[] kv = pair.split("=", 2);
                Property<?> p = block.getStateDefinition().getProperty(kv[0]);
                if (p == null || kv.length < 2) return DataResult.error(() -> "Bad property " + pair + " for " + name);
                Optional<BlockState> next = with(state, p, kv[1]);
                if (next.isEmpty()) return DataResult.error(() -> "Bad value " + pair + " for " + name);
                state = next.get();
            }
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> Optional<BlockState> with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v));
    }

    /**
     * Minecraft's states keep Object identity for equals, but this stub compares block and values.
     */
    @Override
    public boolean equals(Object o) { return o == this || o instanceof BlockState s && s.owner == owner && s.values.equals(values); }

    @Override
    public int hashCode() { return 31 * System.identityHashCode(owner) + values.hashCode(); }

    @SuppressWarnings({"unchecked", "rawtypes"})
    @Override
    public String toString() {
        // Minecraft prints the block as Block{id} before the brackets, but this stub prints the
        // bare registry id.
        StringBuilder sb = new StringBuilder(String.valueOf(BuiltInRegistries.BLOCK.getKey(owner)));
        if (!values.isEmpty()) {
            sb.append('[');
            boolean first = true;
            for (Map.Entry<Property<?>, Comparable<?>> e : values.entrySet()) {
                if (!first) sb.append(',');
                first = false;
                sb.append(e.getKey().getName()).append('=').append(((Property) e.getKey()).getName(e.getValue()));
            }
            sb.append(']');
        }
        return sb.toString();
    }
}
