/*
 * Immutable snapshot of where and when a player was last seen, plus an estimated base position
 * with its source, a miss count and an unreachable timestamp. CODEC gives every field except pos
 * and tick a default, so stored records without those keys still load. Ticks use -1 for unset. The
 * with* methods return changed copies and keep every other field as it was.
 */
package ru.elnofen.core.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

public record LastSeen(BlockPos pos, long tick, String dimension, int stage, boolean delivered,
                       long declaredTick,
                       @Nullable BlockPos basePos, long baseTick, int baseSource, int baseMisses,
                       long unreachableTick) {

    /**
     * Default dimension used when a stored record has no dim key.
     */
    public static final String OVERWORLD = "minecraft:overworld";

    /**
     * Values for baseSource; withBase forces BASE_NONE whenever basePos is null.
     */
    public static final int BASE_NONE = 0;

    public static final int BASE_BED = 1;

    public static final int BASE_CLUSTER = 2;

    public static final int BASE_TOWER = 3;

    /**
     * The base key is optional. When it is absent it decodes to a null basePos, and a null basePos
     * is written without the key.
     */
    public static final Codec<LastSeen> CODEC = RecordCodecBuilder.create(i -> i.group(
            BlockPos.CODEC.fieldOf("pos").forGetter(LastSeen::pos),
            Codec.LONG.fieldOf("tick").forGetter(LastSeen::tick),
            Codec.STRING.optionalFieldOf("dim", OVERWORLD).forGetter(LastSeen::dimension),
            Codec.INT.optionalFieldOf("stage", 0).forGetter(LastSeen::stage),
            Codec.BOOL.optionalFieldOf("delivered", true).forGetter(LastSeen::delivered),
            Codec.LONG.optionalFieldOf("declared", -1L).forGetter(LastSeen::declaredTick),

            BlockPos.CODEC.optionalFieldOf("base").forGetter(l -> Optional.ofNullable(l.basePos)),
            Codec.LONG.optionalFieldOf("base_tick", -1L).forGetter(LastSeen::baseTick),
            Codec.INT.optionalFieldOf("base_source", BASE_NONE).forGetter(LastSeen::baseSource),
            Codec.INT.optionalFieldOf("base_misses", 0).forGetter(LastSeen::baseMisses),
            Codec.LONG.optionalFieldOf("unreachable", -1L).forGetter(LastSeen::unreachableTick)
    ).apply(i, (pos, tick, dim, stage, delivered, declared,
                base, baseTick, baseSource, baseMisses, unreachable) ->
            new LastSeen(pos, tick, dim, stage, delivered, declared,
                    base.orElse(null), baseTick, baseSource, baseMisses, unreachable)));

    /**
     * Sighting-only constructor: no base, base tick and unreachable tick -1, source BASE_NONE and
     * zero misses.
     */
    public LastSeen(BlockPos pos, long tick, String dimension, int stage,
                    boolean delivered, long declaredTick) {
        this(pos, tick, dimension, stage, delivered, declaredTick, null, -1L, BASE_NONE, 0, -1L);
    }

    public static String dimensionOf(ServerLevel level) {
        // Dimension id as a string, such as OVERWORLD; inLevel compares records in this form.
        return level.dimension().identifier().toString();
    }

    public boolean inLevel(ServerLevel level) {
        return dimension.equals(dimensionOf(level));
    }

    public long age(long now) {

        // A record that was never seen (negative tick) counts as infinitely old.
        return tick < 0L ? Long.MAX_VALUE : now - tick;
    }

    public boolean fresh(long now, long ttl) {

        // Example: seen at 1000, now 1500, ttl 600 gives 500 <= 600, so it is fresh; a negative
        // tick is never fresh.
        return tick >= 0L && now - tick <= ttl;
    }

    public boolean atLeast(Relations.Stage min) {
        // stage holds a Relations.Stage ordinal, so reordering that enum changes what saved stages
        // mean.
        return stage >= min.ordinal();
    }

    public boolean declared() {
        return declaredTick >= 0L;
    }

    public boolean hasBase() {
        return basePos != null;
    }

    public boolean unreachableFresh(long now, long ttl) {

        return unreachableTick >= 0L && now - unreachableTick <= ttl;
    }

    public LastSeen withDelivered(boolean delivered) {
        // Returns the same instance when the flag is unchanged.
        return delivered == this.delivered ? this : new LastSeen(pos, tick, dimension, stage,
                delivered, declaredTick, basePos, baseTick, baseSource, baseMisses, unreachableTick);
    }

    public LastSeen withDeclared(long declaredTick) {
        return new LastSeen(pos, tick, dimension, stage, delivered, declaredTick,
                basePos, baseTick, baseSource, baseMisses, unreachableTick);
    }

    public LastSeen withSighting(BlockPos pos, long tick, String dimension, int stage, boolean delivered) {
        // A new sighting replaces position, tick, dimension, stage and delivery, but keeps the
        // declaration and all base data.
        return new LastSeen(pos, tick, dimension, stage, delivered, declaredTick,
                basePos, baseTick, baseSource, baseMisses, unreachableTick);
    }

    public LastSeen withBase(@Nullable BlockPos basePos, long tick, int source) {
        // The tick argument becomes baseTick while the sighting tick is kept; misses reset to 0,
        // and a null base forces BASE_NONE.
        return new LastSeen(pos, this.tick, dimension, stage, delivered, declaredTick,
                basePos, tick, basePos == null ? BASE_NONE : source, 0, unreachableTick);
    }

    public LastSeen withBaseMisses(int misses, long tick) {
        // Recording misses also moves baseTick to the given tick, while basePos and its source
        // stay as they were.
        return new LastSeen(pos, this.tick, dimension, stage, delivered, declaredTick,
                basePos, tick, baseSource, misses, unreachableTick);
    }

    public LastSeen withUnreachable(long unreachableTick) {
        return new LastSeen(pos, tick, dimension, stage, delivered, declaredTick,
                basePos, baseTick, baseSource, baseMisses, unreachableTick);
    }
}
