// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.level;

import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.DimensionDataStorage;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.TagValueOutput;
import net.minecraft.world.level.storage.ValueInput;
import org.slf4j.Logger;

/**
 * The server's level: ticks time and entities, keeps tickets and saved data. What the game's chunk
 * storage keeps goes next to the data folder: region.dat (the blocks set over the terrain, each with
 * its block entity) and entities.dat.
 */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;
    private final Path folder;

    /** dataFolder: where this level's saved data files go (world/data for the overworld). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataFolder) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dataFolder);
        // region.dat and entities.dat go in the parent of the data folder, which is the world
        // folder for the overworld. The game instead keeps chunks in region files under a region
        // folder, and entities in an entities folder.
        this.folder = dataFolder.getParent();
    }

    @Override
    public MinecraftServer getServer() { return server; }

    @Override
    public ServerLevel getLevel() { return this; }

    public long getSeed() { return seed; }

    public void setGameTime(long time) { this.gameTime = time; }

    public net.minecraft.world.level.storage.LevelData.RespawnData getRespawnData() { return server.getRespawnData(); }

    public BlockPos getSharedSpawnPos() { return server.getRespawnData().pos(); }

    public ServerChunkCache getChunkSource() { return chunkSource; }

    /** The stand-in world keeps every chunk and its entities loaded. */
    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    public DimensionDataStorage getDataStorage() { return dataStorage; }

    @Override
    public Difficulty getDifficulty() { return server.getDifficulty(); }

    @Override
    public List<ServerPlayer> players() {
        List<ServerPlayer> out = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof ServerPlayer p) out.add(p);
        return out;
    }

    /** Puts a logging-in player into the level (through EntityJoinLevelEvent like any entity). */
    public void addNewPlayer(ServerPlayer player) { addFreshEntity(player); }

    public Entity getEntityInAnyDimension(UUID uuid) {
        Entity here = getEntity(uuid);
        if (here != null) return here;
        for (ServerLevel level : server.getAllLevels()) {
            Entity e = level == this ? null : level.getEntity(uuid);
            if (e != null) return e;
        }
        return null;
    }

    /** Every loaded position ticks entities; loaded means inside the world border. */
    public boolean isPositionEntityTicking(BlockPos pos) { return getWorldBorder().isWithinBounds(pos); }

    /** Particles are recorded; the count of players who would see them is returned. */
    public <T extends ParticleOptions> int sendParticles(T particle, double x, double y, double z, int count,
                                                         double xDist, double yDist, double zDist, double speed) {
        return sendParticles(particle, false, false, x, y, z, count, xDist, yDist, zDist, speed);
    }

    /**
     * Here alwaysShow, the spread and the speed are ignored and nothing is sent. A player counts
     * when within 32 blocks of the point, or 512 with overrideLimiter, compared as squared
     * distances.
     */
    public <T extends ParticleOptions> int sendParticles(T particle, boolean overrideLimiter, boolean alwaysShow, double x, double y, double z,
                                                         int count, double xDist, double yDist, double zDist, double speed) {
        record("particles " + particle.getType() + " x" + count, x, y, z);
        int seen = 0;
        for (ServerPlayer p : players()) if (p.distanceToSqr(x, y, z) < (overrideLimiter ? 512.0 * 512.0 : 32.0 * 32.0)) seen++;
        return seen;
    }

    /** Particles for one player only. */
    public <T extends ParticleOptions> boolean sendParticles(ServerPlayer player, T particle, boolean overrideLimiter, boolean alwaysShow,
                                                             double x, double y, double z, int count, double xDist, double yDist, double zDist, double speed) {
        record("particles " + particle.getType() + " x" + count + " for " + player.getScoreboardName(), x, y, z);
        return player.distanceToSqr(x, y, z) < (overrideLimiter ? 512.0 * 512.0 : 32.0 * 32.0);
    }

    /** One game tick: time, tickets, then every live entity (players too); removed entities are dropped. */
    public void tick(BooleanSupplier haveTime) {
        // Day time advances on every tick here, unlike the game, which advances it only while the
        // daylight-cycle game rule is on.
        gameTime++;
        dayTime++;
        chunkSource.tick();
        for (Entity e : entityList()) {
            if (e.isRemoved()) continue;
            e.tick();
        }
        purgeRemoved();
    }

    /** Writes the dirty saved data, the blocks with their block entities, and the entities. */
    public void save() {
        dataStorage.save();
        ListTag blocks = new ListTag();
        for (Map.Entry<Long, BlockState> e : changedBlocks().entrySet()) {
            TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
            out.putLong("pos", e.getKey());
            out.store("state", BlockState.CODEC, e.getValue());
            BlockEntity be = getBlockEntity(BlockPos.of(e.getKey()));
            if (be != null) be.saveWithoutMetadata(out.child("block_entity"));
            blocks.add(out.buildResult());
        }
        ListTag entities = new ListTag();
        for (Entity e : getAllEntities()) {
            TagValueOutput out = TagValueOutput.createWithoutContext(ProblemReporter.DISCARDING);
            if (e.save(out)) entities.add(out.buildResult());
        }
        write("region.dat", "blocks", blocks);
        write("entities.dat", "entities", entities);
    }

    /** Reads back what save wrote: the blocks first, then the entities, which join as loaded from disk. */
    public void load() {
        for (Tag t : read("region.dat", "blocks")) {
            ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), (CompoundTag) t);
            BlockPos pos = BlockPos.of(in.getLongOr("pos", 0L));
            in.read("state", BlockState.CODEC).ifPresent(state -> setBlock(pos, state, Block.UPDATE_NONE));
            BlockEntity be = getBlockEntity(pos);
            if (be != null) be.loadWithComponents(in.childOrEmpty("block_entity"));
        }
        for (Tag t : read("entities.dat", "entities")) {
            ValueInput in = TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), (CompoundTag) t);
            EntityType.create(in, this, EntitySpawnReason.LOAD).ifPresent(e -> addEntity(e, true));
        }
    }

    private void write(String file, String key, ListTag list) {
        CompoundTag root = new CompoundTag();
        root.put(key, list);
        try {
            NbtIo.writeCompressed(root, folder.resolve(file));
        } catch (IOException e) {
            LOGGER.error("Could not write {}", file, e);
        }
    }

    private ListTag read(String file, String key) {
        Path path = folder.resolve(file);
        try {
            if (Files.exists(path)) return NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap()).getList(key).orElseGet(ListTag::new);
        } catch (IOException e) {
            LOGGER.error("Could not read {}", path, e);
        }
        return new ListTag();
    }
}
