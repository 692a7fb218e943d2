// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import java.util.EnumMap;
import java.util.Map;
import java.util.function.Function;
import net.minecraft.world.item.DyeColor;

/** One block per dye colour (beds, wool, carpets, banners...). */
public final class ColoredBlocks<B extends Block> {
    private final Map<DyeColor, B> byColor = new EnumMap<>(DyeColor.class);

    ColoredBlocks(Function<DyeColor, B> make) {
        for (DyeColor c : DyeColor.values()) byColor.put(c, make.apply(c));
    }

    public B pick(DyeColor color) { return byColor.get(color); }

    public java.util.Collection<B> all() { return byColor.values(); }

    public B white() { return pick(DyeColor.WHITE); }
    public B orange() { return pick(DyeColor.ORANGE); }
    public B magenta() { return pick(DyeColor.MAGENTA); }
    public B lightBlue() { return pick(DyeColor.LIGHT_BLUE); }
    public B yellow() { return pick(DyeColor.YELLOW); }
    public B lime() { return pick(DyeColor.LIME); }
    public B pink() { return pick(DyeColor.PINK); }
    public B gray() { return pick(DyeColor.GRAY); }
    public B lightGray() { return pick(DyeColor.LIGHT_GRAY); }
    public B cyan() { return pick(DyeColor.CYAN); }
    public B purple() { return pick(DyeColor.PURPLE); }
    public B blue() { return pick(DyeColor.BLUE); }
    public B brown() { return pick(DyeColor.BROWN); }
    public B green() { return pick(DyeColor.GREEN); }
    public B red() { return pick(DyeColor.RED); }
    public B black() { return pick(DyeColor.BLACK); }
}
