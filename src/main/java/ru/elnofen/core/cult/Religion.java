package ru.elnofen.core.cult;

import java.util.Locale;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * The religions one can pledge to: {@link #FLAME}, {@link #SHADOW} and {@link #HARVEST}.
 */
public enum Religion {
    /**
     * byId finds a religion by the first number. Color is 0xRRGGBB.
     */
    FLAME(1, 0xFF4400, Blocks.POLISHED_BLACKSTONE_BRICKS, Blocks.NETHER_BRICKS, Blocks.MAGMA_BLOCK, Blocks.LANTERN),
    SHADOW(2, 0x9057FF, Blocks.DEEPSLATE_TILES, Blocks.COBBLED_DEEPSLATE, Blocks.CHISELED_DEEPSLATE, Blocks.SOUL_LANTERN),
    HARVEST(3, 0xACCB58, Blocks.MOSSY_STONE_BRICKS, Blocks.STONE_BRICKS, Blocks.HAY_BLOCK, Blocks.LANTERN);

    /** Numeric id, looked up by {@link #byId}. */
    public final int id;
    public final int color;
    /** The building palette: wall, floor, emblem and light blocks. */
    public final Block wall;
    public final Block floor;
    public final Block emblem;
    public final Block light;

    Religion(int id, int color, Block wall, Block floor, Block emblem, Block light) {
        this.id = id;
        this.color = color;
        this.wall = wall;
        this.floor = floor;
        this.emblem = emblem;
        this.light = light;
    }

    public String key() {
        // Locale.ROOT keeps the key the same whatever the default locale is.
        return name().toLowerCase(Locale.ROOT);
    }

    public String nameKey() {
        return "elnofen.cult.religion." + key();
    }

    /** Translation key of the religion's description. */
    public String descKey() {
        return nameKey() + ".desc";
    }

    /**
     * An unknown id, 0 included, gives null.
     */
    public static @Nullable Religion byId(int id) {
        for (Religion religion : values()) if (religion.id == id) return religion;
        return null;
    }

    /**
     * The match is against the constant name and ignores case. Null or empty input gives null.
     */
    public static @Nullable Religion byName(@Nullable String raw) {
        if (raw == null || raw.isEmpty()) return null;
        for (Religion religion : values()) if (religion.name().equalsIgnoreCase(raw)) return religion;
        return null;
    }
}
