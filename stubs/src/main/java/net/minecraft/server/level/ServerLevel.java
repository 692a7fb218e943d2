// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.level;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.Difficulty;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.saveddata.DimensionDataStorage;

/** The server's level: ticks time and entities, keeps tickets and saved data. */
public class ServerLevel extends Level implements ServerLevelAccessor {
    private final MinecraftServer server;
    private final long seed;
    private final ServerChunkCache chunkSource;
    private final DimensionDataStorage dataStorage;

    /** dataFolder: where this level's saved data files go (world/data for the overworld). */
    public ServerLevel(MinecraftServer server, ResourceKey<Level> dimension, long seed, Path dataFolder) {
        super(dimension, false, seed);
        this.server = server;
        this.seed = seed;
        this.chunkSource = new ServerChunkCache(this);
        this.dataStorage = new DimensionDataStorage(dataFolder);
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
        gameTime++;
        dayTime++;
        chunkSource.tick();
        for (Entity e : entityList()) {
            if (e.isRemoved()) continue;
            e.tick();
        }
        purgeRemoved();
    }

    /** Writes the dirty saved data. */
    public void save() { dataStorage.save(); }
}
