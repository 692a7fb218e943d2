// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.entity.EntityTypeTest;
import net.minecraft.world.level.gameevent.GameEvent;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;

/**
 * A flat world: stone up to y 59, dirt 60..62, grass at 63, air above, build height -64..319; on
 * a server level, oaks scattered from the seed stand on the grass. Blocks that are set are kept
 * over that; entities are kept by id and UUID. Sounds, particles and level events are recorded
 * (see recentEffects), not played.
 */
public abstract class Level implements LevelAccessor {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));
    public static final int SURFACE_Y = 63;
    private static final int EFFECT_LOG = 256;
    /** The world is cut in squares of this side; one in four holds an oak, wholly inside it. */
    private static final int TREE_CELL = 8;
    /** How far above the surface a generated oak reaches (trunk up to 6, leaves 2 above it). */
    private static final int TREE_REACH = 8;

    private final ResourceKey<Level> dimension;
    private final boolean isClientSide;
    private final long seed;
    protected final RandomSource random;
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private final Map<Long, BlockState> blocks = new HashMap<>();
    private final Map<Long, Integer> columnTop = new HashMap<>();
    private final Map<Long, BlockEntity> blockEntities = new HashMap<>();
    private final Set<Long> lights = new HashSet<>();
    private final Map<Integer, Entity> entities = new LinkedHashMap<>();
    private final Map<UUID, Entity> byUuid = new HashMap<>();
    private final WorldBorder worldBorder = new WorldBorder();
    private final Deque<String> effects = new ArrayDeque<>();
    private DamageSources damageSources;

    /** A client-side level with no server behind it. */
    protected Level() { this(OVERWORLD, true, 0L); }

    protected Level(ResourceKey<Level> dimension, boolean isClientSide, long seed) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        this.seed = seed;
        this.random = RandomSource.create(seed);
    }

    public ResourceKey<Level> dimension() { return dimension; }

    @Override
    public boolean isClientSide() { return isClientSide; }

    @Override
    public RandomSource getRandom() { return random; }

    /**
     * Null unless a subclass overrides it. In the game, a server level returns its server.
     */
    @Override
    public MinecraftServer getServer() { return null; }

    public RegistryAccess registryAccess() { return RegistryAccess.SERVER; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public WorldBorder getWorldBorder() { return worldBorder; }

    // --- time and weather ---

    @Override
    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public void setDayTime(long time) { this.dayTime = time; }

    /** The overworld clock (day time): 0 is sunrise, 6000 noon, 13000 nightfall, 24000 a day. */
    public long getOverworldClockTime() { return dayTime; }

    /** Night: from 13000 to 23000 in each day. */
    public boolean isDarkOutside() {
        long t = Math.floorMod(dayTime, 24000L);
        return t >= 13000L && t < 23000L;
    }

    public boolean isBrightOutside() { return !isDarkOutside(); }

    /**
     * Jumps straight from 0 to 11 at nightfall. In the game this value changes gradually through
     * dusk and dawn and also rises with rain and thunder.
     */
    public int getSkyDarken() { return isDarkOutside() ? 11 : 0; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return thundering; }

    public void setWeather(boolean raining, boolean thundering) {
        this.raining = raining || thundering;
        this.thundering = thundering;
    }

    /**
     * Always NORMAL here, where the game reads the difficulty from the world's settings.
     */
    @Override
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    /**
     * Inhabited time is always 0 here, and moon brightness is 1 at night and 0 by day. The game
     * takes both from the chunk and the moon phase.
     */
    @Override
    public DifficultyInstance getCurrentDifficultyAt(BlockPos pos) {
        return new DifficultyInstance(getDifficulty(), getDayTime(), 0L, isDarkOutside() ? 1.0F : 0.0F);
    }

    // --- blocks ---

    /** The flat terrain at a height, before any block is set. */
    public static BlockState terrainAt(int y) {
        if (y < -64 || y > SURFACE_Y) return Blocks.AIR.defaultBlockState();
        if (y == SURFACE_Y) return Blocks.GRASS_BLOCK.defaultBlockState();
        return y >= SURFACE_Y - 3 ? Blocks.DIRT.defaultBlockState() : Blocks.STONE.defaultBlockState();
    }

    /** The generated terrain at a position: the flat layers, and on a server level the oaks. */
    public BlockState terrainAt(int x, int y, int z) {
        if (!isClientSide && y > SURFACE_Y && y <= SURFACE_Y + TREE_REACH) {
            BlockState tree = treeAt(x, y, z);
            if (tree != null) return tree;
        }
        return terrainAt(y);
    }

    /**
     * The log or leaves of the oak in the cell of (x, z), if the seed puts one there: a trunk of 4
     * to 6 logs, two layers of leaves 5x5 round its top and two 3x3 above (a grown sapling's shape).
     */
    private BlockState treeAt(int x, int y, int z) {
        int cx = Math.floorDiv(x, TREE_CELL), cz = Math.floorDiv(z, TREE_CELL);
        // the four cells round the world spawn (0, 0) stay clear: the player spawns in the open
        if (cx >= -1 && cx <= 0 && cz >= -1 && cz <= 0) return null;
        long h = mix(seed ^ cx * 0x9E3779B97F4A7C15L ^ cz * 0xC2B2AE3D27D4EB4FL);
        if ((h & 3) != 0) return null;
        int dx = Math.abs(x - (cx * TREE_CELL + 2 + (int) (h >>> 8 & 3)));
        int dz = Math.abs(z - (cz * TREE_CELL + 2 + (int) (h >>> 16 & 3)));
        int height = 4 + (int) ((h >>> 24 & 0xFF) % 3), dy = y - SURFACE_Y - 1;
        if (dx == 0 && dz == 0 && dy < height) return Blocks.OAK_LOG.defaultBlockState();
        int r = dy < height ? 2 : 1;
        return dy >= height - 2 && dy <= height + 1 && dx <= r && dz <= r ? Blocks.OAK_LEAVES.defaultBlockState() : null;
    }

    private static long mix(long z) {
        z = (z ^ z >>> 33) * 0xFF51AFD7ED558CCDL;
        z = (z ^ z >>> 33) * 0xC4CEB9FE1A85EC53L;
        return z ^ z >>> 33;
    }

    private static long column(int x, int z) { return ChunkPos.pack(x, z); }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        BlockState set = blocks.get(pos.asLong());
        return set != null ? set : terrainAt(pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    @Override
    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos.asLong()); }

    /**
     * Of the flags, only UPDATE_SUPPRESS_DROPS is read. Unlike the game, no neighbor shape
     * updates, client updates or light recalculation follow a change.
     */
    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockState old = getBlockState(pos);
        if (old == state) return false;
        long key = pos.asLong();
        if (state == terrainAt(pos.getX(), pos.getY(), pos.getZ())) blocks.remove(key);
        else blocks.put(key, state);
        if (!state.isAir()) columnTop.merge(column(pos.getX(), pos.getZ()), pos.getY(), Math::max);
        if (state.getLightEmission() > 0) lights.add(key);
        else lights.remove(key);
        boolean changed = old.getBlock() != state.getBlock();
        BlockEntity be = blockEntities.get(key);
        if (be != null && (changed || !state.hasBlockEntity())) {
            blockEntities.remove(key);
            be.setRemoved();
            if (!isClientSide && (flags & Block.UPDATE_SUPPRESS_DROPS) == 0 && be instanceof net.minecraft.world.Container c)
                for (int i = 0; i < c.getContainerSize(); i++) Block.popResource(this, pos, c.removeItemNoUpdate(i));
            be = null;
        }
        if (be != null) be.setBlockState(state);
        else if (state.hasBlockEntity()) {
            BlockEntity fresh = state.getBlock().newBlockEntity(pos.immutable(), state);
            if (fresh != null) {
                fresh.setLevel(this);
                blockEntities.put(key, fresh);
            }
        }
        if (changed && this instanceof ServerLevel server) old.affectNeighborsAfterRemoval(server, pos, false);
        return true;
    }

    /**
     * movedByPiston is ignored, whereas the game adds the moved-by-piston flag to the update
     * flags.
     */
    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, legacyBlock(getFluidState(pos)), Block.UPDATE_ALL);
    }

    /**
     * A flowing fluid leaves air here. The game instead places the liquid block at the fluid's
     * level.
     */
    private static BlockState legacyBlock(FluidState fluid) {
        if (fluid.isEmpty() || !fluid.isSource()) return Blocks.AIR.defaultBlockState();
        return (fluid.is(net.minecraft.tags.FluidTags.WATER) ? Blocks.WATER : Blocks.LAVA).defaultBlockState();
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity breaker, int recursionLeft) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        FluidState fluid = getFluidState(pos);
        levelEvent(2001, pos, Block.getId(state));
        if (dropBlock && this instanceof ServerLevel server)
            for (ItemStack drop : Block.getDrops(state, server, pos, getBlockEntity(pos))) Block.popResource(this, pos, drop);
        boolean done = setBlock(pos, legacyBlock(fluid), Block.UPDATE_ALL, recursionLeft);
        if (done) gameEvent(breaker, GameEvent.BLOCK_DESTROY, pos);
        return done;
    }

    /**
     * recursionLeft is dropped here. The game uses it to limit how deep neighbor updates go.
     */
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) { return setBlock(pos, state, flags); }

    /**
     * Empty here. In the game, a server level passes the change on to clients watching that block.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public void destroyBlockProgress(int breakerId, BlockPos pos, int progress) {
        record("destroy_progress " + breakerId + " " + progress, pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        Integer top = columnTop.get(column(x, z));
        int start = Math.min(getMaxY(), Math.max(SURFACE_Y + TREE_REACH, top == null ? SURFACE_Y : top));
        BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos(x, start, z);
        for (int y = start; y >= getMinY(); y--) {
            at.setY(y);
            if (type.isOpaque().test(getBlockState(at))) return y + 1;
        }
        return getMinY();
    }

    /**
     * Plains everywhere, where the game reads the biome from the chunk.
     */
    @Override
    public Holder<Biome> getBiome(BlockPos pos) { return Biomes.PLAINS_HOLDER; }

    /** Sky light (dimmed at night) where the sky is seen, or light from the nearest lamp, whichever is more. */
    @Override
    public int getMaxLocalRawBrightness(BlockPos pos) {
        int sky = canSeeSky(pos) ? 15 - getSkyDarken() : 0;
        int block = 0;
        for (long l : lights) {
            BlockPos src = BlockPos.of(l);
            // Lamp light falls off by Manhattan distance and passes through every block. The
            // game's light engine spreads it around opaque blocks instead.
            int d = Math.abs(src.getX() - pos.getX()) + Math.abs(src.getY() - pos.getY()) + Math.abs(src.getZ() - pos.getZ());
            block = Math.max(block, getBlockState(src).getLightEmission() - d);
        }
        return Math.max(sky, block);
    }

    /** True unless an entity that blocks building stands in the block's box (blocks without collision never clash). */
    public boolean isUnobstructed(BlockState state, BlockPos pos, net.minecraft.world.phys.shapes.CollisionContext context) {
        if (!state.blocksMotion()) return true;
        return getEntitiesOfClass(Entity.class, new AABB(pos), e -> e.isAlive() && !e.isSpectator()).isEmpty();
    }

    // --- effects (recorded, not played) ---

    protected void record(String what, double x, double y, double z) {
        synchronized (effects) {
            if (effects.size() >= EFFECT_LOG) effects.removeFirst();
            effects.addLast(gameTime + " " + what + String.format(" @ %.1f %.1f %.1f", x, y, z));
        }
    }

    /** The last sounds, particles and events, oldest first ("tick what @ x y z"). */
    public List<String> recentEffects() {
        synchronized (effects) {
            return List.copyOf(effects);
        }
    }

    @Override
    public void playSound(Entity except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
        playSound(except, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, sound, source, volume, pitch);
    }

    public void playSound(Entity except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
        record("sound " + sound + " " + source.getName(), x, y, z);
    }

    public void playSound(Entity except, double x, double y, double z, Holder<SoundEvent> sound, SoundSource source, float volume, float pitch) {
        playSound(except, x, y, z, sound.value(), source, volume, pitch);
    }

    public void playLocalSound(BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, pos, sound, source, volume, pitch);
    }

    public void playLocalSound(double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch, boolean distanceDelay) {
        playSound(null, x, y, z, sound, source, volume, pitch);
    }

    @Override
    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
        record("particle " + particle.getType(), x, y, z);
    }

    @Override
    public void levelEvent(Entity except, int type, BlockPos pos, int data) {
        record("level_event " + type + " " + data, pos.getX(), pos.getY(), pos.getZ());
    }

    @Override
    public void gameEvent(Entity entity, Holder<GameEvent> event, BlockPos pos) {
        record("game_event " + event.value().name(), pos.getX(), pos.getY(), pos.getZ());
    }

    // --- entities ---

    /** Adds an entity unless EntityJoinLevelEvent is cancelled or its UUID is already here. */
    public boolean addFreshEntity(Entity entity) { return addEntity(entity, false); }

    /** As addFreshEntity; loadedFromDisk tells EntityJoinLevelEvent the entity was read back from the save. */
    protected boolean addEntity(Entity entity, boolean loadedFromDisk) {
        Entity same = byUuid.get(entity.getUUID());
        if (same != null && !same.isRemoved()) return false;
        if (EntityJoinLevelEvent.BUS.post(new EntityJoinLevelEvent(entity, this, loadedFromDisk))) return false;
        entities.put(entity.getId(), entity);
        byUuid.put(entity.getUUID(), entity);
        return true;
    }

    public Entity getEntity(int id) {
        Entity e = entities.get(id);
        return e == null || e.isRemoved() ? null : e;
    }

    public Entity getEntity(UUID uuid) {
        Entity e = uuid == null ? null : byUuid.get(uuid);
        return e == null || e.isRemoved() ? null : e;
    }

    public Player getPlayerByUUID(UUID uuid) { return getEntity(uuid) instanceof Player p ? p : null; }

    /** Live entities, in the order they joined. */
    public Iterable<Entity> getAllEntities() {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values()) if (!e.isRemoved()) out.add(e);
        return out;
    }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) if (e instanceof Player p && !p.isRemoved()) out.add(p);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public <T extends Entity> List<T> getEntities(EntityTypeTest<Entity, T> test, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e.isRemoved() || !e.getBoundingBox().intersects(box)) continue;
            T t = test.tryCast(e);
            if (t != null && filter.test(t)) out.add(t);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities.values())
            if (cls.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(cls.cast(e))) out.add(cls.cast(e));
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> cls, AABB box) { return getEntitiesOfClass(cls, box, e -> true); }

    /** The nearest player within maxDistance (negative: any distance) that passes the filter. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, Predicate<Entity> filter) {
        Player best = null;
        double bestD = Double.MAX_VALUE;
        for (Player p : players()) {
            if (filter != null && !filter.test(p)) continue;
            double d = p.distanceToSqr(x, y, z);
            if ((maxDistance < 0.0 || d < maxDistance * maxDistance) && d < bestD) {
                best = p;
                bestD = d;
            }
        }
        return best;
    }

    /** creativeExcluded: leave out creative players as well as spectators. */
    public Player getNearestPlayer(double x, double y, double z, double maxDistance, boolean creativeExcluded) {
        return getNearestPlayer(x, y, z, maxDistance, e -> !e.isSpectator() && (!creativeExcluded || !(e instanceof Player p && p.isCreative())));
    }

    public Player getNearestPlayer(Entity entity, double maxDistance) {
        return getNearestPlayer(entity.getX(), entity.getY(), entity.getZ(), maxDistance, false);
    }

    /** Drops entities that have been removed. */
    protected void purgeRemoved() {
        entities.values().removeIf(Entity::isRemoved);
        byUuid.values().removeIf(Entity::isRemoved);
    }

    protected List<Entity> entityList() { return new ArrayList<>(entities.values()); }

    /** Blocks set over the flat terrain, by packed position (for the host's own tools). */
    public Map<Long, BlockState> changedBlocks() { return java.util.Collections.unmodifiableMap(blocks); }
}
