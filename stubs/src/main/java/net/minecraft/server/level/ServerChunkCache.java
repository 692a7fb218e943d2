// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biomes;
import net.minecraft.world.level.biome.FixedBiomeSource;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.RandomState;

/** Every chunk of the flat world is loaded; tickets are only recorded (and expire by their type's timeout). */
public class ServerChunkCache {
    private final ServerLevel level;
    private final ChunkGenerator generator = new ChunkGenerator(new FixedBiomeSource(Biomes.PLAINS_HOLDER));
    private final RandomState randomState = new RandomState();
    private final Map<Long, LevelChunk> chunks = new HashMap<>();
    private final List<Ticket> tickets = new ArrayList<>();

    /** A ticket on a chunk with its radius, and the game time it runs out (Long.MAX_VALUE for never). */
    public record Ticket(TicketType type, ChunkPos pos, int radius, long expiresAt) {
    }

    public ServerChunkCache(ServerLevel level) { this.level = level; }

    public ChunkGenerator getGenerator() { return generator; }

    public RandomState randomState() { return randomState; }

    public LevelChunk getChunkNow(int x, int z) { return chunks.computeIfAbsent(ChunkPos.pack(x, z), k -> new LevelChunk(level, new ChunkPos(x, z))); }

    public LevelChunk getChunk(int x, int z) { return getChunkNow(x, z); }

    public boolean hasChunk(int x, int z) { return true; }

    public void addTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        long end = type.hasTimeout() ? level.getGameTime() + type.timeout() : Long.MAX_VALUE;
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius);
        tickets.add(new Ticket(type, pos, radius, end));
    }

    public void removeTicketWithRadius(TicketType type, ChunkPos pos, int radius) {
        tickets.removeIf(t -> t.type() == type && t.pos().equals(pos) && t.radius() == radius);
    }

    public List<Ticket> getTickets() { return List.copyOf(tickets); }

    /** Drops tickets whose time is up. */
    public void tick() {
        long now = level.getGameTime();
        tickets.removeIf(t -> t.expiresAt() <= now);
    }
}
