// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server;

import com.mojang.authlib.GameProfile;
import com.mojang.logging.LogUtils;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.function.BooleanSupplier;
import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.BlockPos;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.server.players.UserNameToIdResolver;
import net.minecraft.world.Difficulty;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import org.slf4j.Logger;

/**
 * The server: one flat overworld kept under a world folder, its players, scoreboard and
 * commands. tickServer runs one tick; the start drives the loop at 20 ticks a second.
 */
public class MinecraftServer {
    private static final Logger LOGGER = LogUtils.getLogger();
    private final Path worldFolder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final ServerScoreboard scoreboard = new ServerScoreboard();
    private final Services services = new Services(new UserNameToIdResolver());
    private final Commands commands = new Commands();
    private final Map<UUID, Integer> ops = new HashMap<>();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final Thread serverThread;
    private LevelData.RespawnData respawnData;
    private Difficulty difficulty = Difficulty.NORMAL;
    private int tickCount;
    private volatile boolean running = true;

    /**
     * A server on a world folder: its overworld keeps saved data in worldFolder/data; the seed,
     * game time and day time are kept in worldFolder/level.dat (a new world gets a random seed).
     */
    public MinecraftServer(Path worldFolder) { this(worldFolder, new java.util.Random().nextLong()); }

    /** As above; newSeed is the seed of a world that has no level.dat yet. */
    public MinecraftServer(Path worldFolder, long newSeed) {
        this.worldFolder = worldFolder;
        this.serverThread = Thread.currentThread();
        CompoundTag saved = readLevelDat();
        long seed = saved.getLongOr("Seed", newSeed);
        ServerLevel overworld = new ServerLevel(this, Level.OVERWORLD, seed, worldFolder.resolve("data"));
        overworld.setGameTime(saved.getLongOr("Time", 0L));
        overworld.setDayTime(saved.getLongOr("DayTime", 0L));
        levels.put(Level.OVERWORLD, overworld);
        this.respawnData = LevelData.RespawnData.of(Level.OVERWORLD, new BlockPos(0, Level.SURFACE_Y + 1, 0), 0.0F, 0.0F);
    }

    private CompoundTag readLevelDat() {
        Path file = worldFolder.resolve("level.dat");
        if (!Files.exists(file)) return new CompoundTag();
        try {
            return NbtIo.readCompressed(file, NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            LOGGER.error("Could not read {}", file, e);
            return new CompoundTag();
        }
    }

    private void writeLevelDat() {
        CompoundTag tag = new CompoundTag();
        tag.putLong("Seed", overworld().getSeed());
        tag.putLong("Time", overworld().getGameTime());
        tag.putLong("DayTime", overworld().getDayTime());
        try {
            NbtIo.writeCompressed(tag, worldFolder.resolve("level.dat"));
        } catch (IOException e) {
            LOGGER.error("Could not write level.dat", e);
        }
    }

    public Path getWorldPath() { return worldFolder; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> dimension) { return levels.get(dimension); }

    public Iterable<ServerLevel> getAllLevels() { return List.copyOf(levels.values()); }

    public PlayerList getPlayerList() { return playerList; }

    public ServerScoreboard getScoreboard() { return scoreboard; }

    public Services services() { return services; }

    public Commands getCommands() { return commands; }

    public RegistryAccess registryAccess() { return overworld().registryAccess(); }

    public int getTickCount() { return tickCount; }

    public LevelData.RespawnData getRespawnData() { return respawnData; }

    public void setRespawnData(LevelData.RespawnData data) { this.respawnData = data; }

    public Difficulty getDifficulty() { return difficulty; }

    public void setDifficulty(Difficulty difficulty, boolean forced) { this.difficulty = difficulty; }

    public boolean isDedicatedServer() { return true; }

    public boolean isSingleplayer() { return false; }

    // --- operators ---

    public void op(GameProfile profile, int level) { op(profile.id(), level); }

    public void op(UUID id, int level) {
        if (level <= 0) ops.remove(id);
        else ops.put(id, level);
    }

    public int getProfilePermissions(UUID id) { return ops.getOrDefault(id, 0); }

    public int getProfilePermissions(GameProfile profile) { return getProfilePermissions(profile.id()); }

    // --- commands ---

    /** The console as a command source: full permissions, at the world spawn. */
    public CommandSourceStack createCommandSourceStack() {
        BlockPos spawn = respawnData.pos();
        return new CommandSourceStack(CommandSource.CONSOLE, Vec3.atBottomCenterOf(spawn), overworld(), 4, this, null);
    }

    /** Runs a command line (the leading / optional) through the dispatcher. */
    public void runCommand(CommandSourceStack source, String line) { commands.performPrefixedCommand(source, line); }

    // --- ticking ---

    public boolean isSameThread() { return Thread.currentThread() == serverThread; }

    /** Runs the task on the server thread: now if already there, else at the start of the next tick. */
    public void execute(Runnable task) {
        if (isSameThread()) task.run();
        else tasks.add(task);
    }

    /** One tick: queued tasks, every level, then Forge's ServerTickEvent.Post (as Forge does here). */
    public void tickServer(BooleanSupplier haveTime) {
        for (Runnable r; (r = tasks.poll()) != null; ) r.run();
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(haveTime);
        TickEvent.ServerTickEvent.Post.BUS.post(new TickEvent.ServerTickEvent.Post(haveTime, this));
    }

    /** Runs ticks back to back (tick sprint). */
    public void runTicks(int ticks) {
        for (int i = 0; i < ticks && running; i++) tickServer(() -> false);
    }

    public boolean isRunning() { return running; }

    public void halt(boolean wait) { running = false; }

    /** Writes level.dat and every level's dirty saved data. */
    public boolean saveEverything(boolean silent, boolean flush, boolean force) {
        writeLevelDat();
        for (ServerLevel level : levels.values()) level.save();
        return true;
    }

    /** Logs everyone out, saves and stops. */
    public void stopServer() {
        for (var player : new ArrayList<>(playerList.getPlayers())) playerList.remove(player);
        saveEverything(false, true, true);
        running = false;
    }
}
