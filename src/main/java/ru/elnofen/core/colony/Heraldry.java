/*
 * Describes a colony's arms as a base dye id plus at most three banner pattern layers, and turns
 * them into banner items, block states and block entity data. New arms come from a seeded
 * generator that picks from a villager-type palette, and variant derives related arms from
 * existing ones. Both are deterministic for a given seed. The arms persist either through the
 * Codec or through the compact string of encode/decode, which round-trip each other. When a placed
 * banner is repainted, recolor swaps the block for the base color and applyTo writes the pattern
 * layers into its block entity.
 */
package ru.elnofen.core.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.BannerBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.WallBannerBlock;
import net.minecraft.world.level.block.entity.BannerBlockEntity;
import net.minecraft.world.level.block.entity.BannerPattern;
import net.minecraft.world.level.block.entity.BannerPatternLayers;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * Components are kept as raw ints and strings, so any values decoded from data are accepted and
 * normalised only when used: dye ids are folded by floorMod, and pattern names missing from the
 * registry are skipped.
 */
public record Heraldry(int base, List<Layer> layers) {

    /**
     * Enforced by the compact constructor. generate never exceeds it, since it yields a field, an
     * optional charge and an optional border.
     */
    public static final int MAX_LAYERS = 3;

    /**
     * pattern is a path in the default namespace, looked up in the banner pattern registry by
     * patterns(). color is a dye id folded into 0..15 when used.
     */
    public record Layer(String pattern, int color) {

        /**
         * Short keys "p" and "c" keep the saved form small, and the names must stay stable for
         * existing data to load.
         */
        public static final Codec<Layer> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.STRING.fieldOf("p").forGetter(Layer::pattern),
            Codec.INT.fieldOf("c").forGetter(Layer::color)
        ).apply(i, Layer::new));
    }

    /**
     * Pool for the first layer, which covers large areas of the banner. variant also draws from it
     * when the first layer is the one being changed.
     */
    public static final String[] FIELDS = {
        "stripe_top", "stripe_bottom", "stripe_left", "stripe_right",
        "stripe_center", "stripe_middle", "stripe_downright", "stripe_downleft",
        "small_stripes", "cross", "straight_cross", "triangle_bottom",
        "triangle_top", "triangles_bottom", "triangles_top", "diagonal_left",
        "diagonal_up_right", "diagonal_up_left", "diagonal_right", "half_vertical",
        "half_horizontal", "half_vertical_right", "half_horizontal_bottom", "gradient",
        "gradient_up", "bricks", "square_bottom_left", "square_bottom_right",
        "square_top_left", "square_top_right"
    };

    /**
     * Pool for the optional second layer, a single emblem.
     */
    public static final String[] CHARGES = {
        "circle", "rhombus", "flower", "skull", "creeper", "globe", "flow", "guster"
    };

    /**
     * Pool for the optional last layer. variant uses membership in this array to recognise a
     * border in the last slot.
     */
    public static final String[] BORDERS = {"border", "curly_border"};

    /**
     * A missing layers entry decodes to an empty list. Lists longer than MAX_LAYERS decode, but
     * the constructor cuts them to the first three.
     */
    public static final Codec<Heraldry> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.fieldOf("base").forGetter(Heraldry::base),
        Layer.CODEC.listOf().optionalFieldOf("layers", List.of()).forGetter(Heraldry::layers)
    ).apply(i, Heraldry::new));

    public Heraldry {
        // Cuts over-long input to the first three layers, for example five layers become the first
        // three. List.copyOf also makes the stored list unmodifiable and detached from the
        // caller's list.
        layers = List.copyOf(layers.size() > MAX_LAYERS ? layers.subList(0, MAX_LAYERS) : layers);
    }

    public DyeColor baseColor() {
        // floorMod folds any int into 0..15, so -1 gives 15 and 17 gives 1, and a corrupt base
        // still yields a valid dye.
        return DyeColor.byId(Math.floorMod(base, 16));
    }

    public int textColor() {
        return baseColor().getTextColor();
    }

    public static Heraldry generate(long seed, @Nullable String villagerType) {
        // The seed is mixed differently from variant (131, 7), so the two draw unrelated streams
        // from the same colony seed. Reordering any random call below changes the arms produced
        // for every existing seed.
        Random random = new Random(seed * 31L + 17L);
        DyeColor[] palette = paletteFor(villagerType);
        DyeColor base = palette[random.nextInt(palette.length)];

        List<Layer> list = new ArrayList<>();
        // The accent contrasts with the base, and the first layer is always a field in the accent
        // color.
        DyeColor accent = contrast(base, random);
        list.add(new Layer(FIELDS[random.nextInt(FIELDS.length)], accent.getId()));
        // 75% chance of a charge, colored half the time by a contrast of the accent and otherwise
        // by the base color.
        if (random.nextFloat() < 0.75f) {
            DyeColor charge = random.nextFloat() < 0.5f ? contrast(accent, random) : base;
            list.add(new Layer(CHARGES[random.nextInt(CHARGES.length)], charge.getId()));
        }
        // 40% chance of a border, colored either by the accent or black with equal odds.
        if (random.nextFloat() < 0.4f) {
            list.add(new Layer(BORDERS[random.nextInt(BORDERS.length)],
                (random.nextBoolean() ? accent : DyeColor.BLACK).getId()));
        }

        return new Heraldry(base.getId(), list);
    }

    private static DyeColor[] paletteFor(@Nullable String villagerType) {
        // A null type becomes "", so null and any unlisted type both get the six-color default
        // palette.
        return switch (villagerType == null ? "" : villagerType) {
            case "desert" -> new DyeColor[]{DyeColor.YELLOW, DyeColor.ORANGE, DyeColor.BROWN, DyeColor.RED};
            case "savanna" -> new DyeColor[]{DyeColor.ORANGE, DyeColor.RED, DyeColor.YELLOW, DyeColor.BROWN};
            case "jungle" -> new DyeColor[]{DyeColor.GREEN, DyeColor.LIME, DyeColor.YELLOW, DyeColor.MAGENTA};
            case "swamp" -> new DyeColor[]{DyeColor.GREEN, DyeColor.BROWN, DyeColor.GRAY, DyeColor.PURPLE};
            case "snow" -> new DyeColor[]{DyeColor.WHITE, DyeColor.LIGHT_BLUE, DyeColor.CYAN, DyeColor.BLUE};
            case "taiga" -> new DyeColor[]{DyeColor.BROWN, DyeColor.CYAN, DyeColor.GREEN, DyeColor.WHITE};
            default -> new DyeColor[]{DyeColor.RED, DyeColor.BLUE, DyeColor.WHITE, DyeColor.GREEN,
                DyeColor.PURPLE, DyeColor.BLACK};
        };
    }

    // Picks a dark color for light inputs and a light color otherwise
    private static DyeColor contrast(DyeColor of, Random random) {
        // A color found in neither array, for example ORANGE or CYAN, counts as not light and so
        // gets a light contrast.
        DyeColor[] light = {DyeColor.WHITE, DyeColor.YELLOW, DyeColor.LIGHT_BLUE, DyeColor.LIME,
            DyeColor.PINK, DyeColor.LIGHT_GRAY};
        DyeColor[] dark = {DyeColor.BLACK, DyeColor.RED, DyeColor.BLUE, DyeColor.PURPLE,
            DyeColor.BROWN, DyeColor.GREEN};
        boolean isLight = false;
        for (DyeColor c : light) {
            isLight |= c == of;
        }
        DyeColor[] pool = isLight ? dark : light;
        return pool[random.nextInt(pool.length)];
    }

    // Keeps the base and changes only the last layer's pattern or color
    public Heraldry variant(long seed) {
        // Arms derived from the same source with the same seed are always identical.
        Random random = new Random(seed * 131L + 7L);
        List<Layer> list = new ArrayList<>(layers);
        DyeColor accent = contrast(baseColor(), random);
        // Arms without layers gain a single field layer instead of a changed one.
        if (list.isEmpty()) {
            list.add(new Layer(FIELDS[random.nextInt(FIELDS.length)], accent.getId()));
        } else {
            int idx = list.size() - 1;
            Layer old = list.get(idx);
            // The pool follows generate's order: index 0 is a field, a later border pattern stays a
            // border (arms without a charge have it at 1), otherwise 1 is a charge and 2 a border.
            String[] pool = idx == 0 ? FIELDS
                : (List.of(BORDERS).contains(old.pattern()) ? BORDERS : (idx == 1 ? CHARGES : BORDERS));
            String pattern = pool[random.nextInt(pool.length)];
            if (pattern.equals(old.pattern()) && pool.length > 1) {
                // Adds an offset of 1 to length-1 to the old pattern's index, modulo the pool
                // length, so the result can never repeat the old pattern. For example, with
                // BORDERS and old "border" at index 0, nextInt(1)=0 gives (0+1+0)%2=1, which is
                // "curly_border". With a one-element pool the repeat stays.
                pattern = pool[(random.nextInt(pool.length - 1) + 1 + indexOf(pool, old.pattern())) % pool.length];
            }
            // Half the time the layer keeps its old color, otherwise it takes the new accent.
            list.set(idx, new Layer(pattern, random.nextBoolean() ? old.color() : accent.getId()));
        }
        return new Heraldry(base, list);
    }

    /**
     * Returns 0 when the string is absent. variant calls it only after the old pattern was drawn
     * from the pool, so there the index is always found.
     */
    private static int indexOf(String[] pool, String s) {
        for (int i = 0; i < pool.length; i++) {
            if (pool[i].equals(s)) {
                return i;
            }
        }
        return 0;
    }

    // Format: base;pattern:color,pattern:color
    public String encode() {
        // Arms without layers encode as just the base and the semicolon, for example "14;".
        StringBuilder sb = new StringBuilder().append(base).append(';');
        for (int i = 0; i < layers.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(layers.get(i).pattern()).append(':').append(layers.get(i).color());
        }
        return sb.toString();
    }

    public static Heraldry decode(@Nullable String s) {
        // An absent string yields plain white arms without layers.
        if (s == null || s.isEmpty()) {
            return new Heraldry(DyeColor.WHITE.getId(), List.of());
        }
        int semi = s.indexOf(';');
        int base = 0;
        try {
            // Without a ';' the whole string is read as the base. A base that fails to parse stays
            // 0.
            base = Integer.parseInt(semi < 0 ? s : s.substring(0, semi));
        } catch (NumberFormatException ignored) {
        }
        List<Layer> list = new ArrayList<>();
        if (semi >= 0 && semi + 1 < s.length()) {
            for (String part : s.substring(semi + 1).split(",")) {
                // lastIndexOf lets the pattern itself contain ':'. An entry with no colon or an
                // empty pattern is skipped, as is a non-numeric color. For example
                // "3;cross:1,bad,x:y" decodes to base 3 with the single layer cross/1.
                int colon = part.lastIndexOf(':');
                if (colon <= 0) {
                    continue;
                }
                try {
                    list.add(new Layer(part.substring(0, colon), Integer.parseInt(part.substring(colon + 1))));
                } catch (NumberFormatException ignored) {
                }
            }
        }
        // The constructor then drops any decoded layers beyond MAX_LAYERS.
        return new Heraldry(base, list);
    }

    public BannerPatternLayers patterns(HolderLookup.Provider registries) {
        // lookupOrThrow fails outright if the provider has no banner pattern registry.
        var lookup = registries.lookupOrThrow(Registries.BANNER_PATTERN);
        BannerPatternLayers.Builder builder = new BannerPatternLayers.Builder();
        for (Layer layer : layers) {
            ResourceKey<BannerPattern> key = ResourceKey.create(Registries.BANNER_PATTERN,
                Identifier.withDefaultNamespace(layer.pattern()));
            var holder = lookup.get(key);
            // Layers naming an unregistered pattern are silently left out, so the result can have
            // fewer layers than the arms.
            if (holder.isPresent()) {
                builder.add(holder.get(), DyeColor.byId(Math.floorMod(layer.color(), 16)));
            }
        }
        return builder.build();
    }

    public ItemStack item(HolderLookup.Provider registries) {
        // The banner item color comes from the base dye, and its patterns component carries the
        // layers.
        ItemStack stack = new ItemStack(Blocks.BANNER.pick(baseColor()).asItem());
        stack.set(DataComponents.BANNER_PATTERNS, patterns(registries));
        return stack;
    }

    /**
     * Only the block is swapped for the base-color banner. The rotation or facing is carried over,
     * and every other property takes the new block's default. Patterns live in the block entity
     * and need applyTo. Non-banner states are returned unchanged.
     */
    public BlockState recolor(BlockState state) {
        if (state.getBlock() instanceof BannerBlock) {
            return Blocks.BANNER.pick(baseColor()).defaultBlockState()
                .setValue(BannerBlock.ROTATION, state.getValue(BannerBlock.ROTATION));
        }
        if (state.getBlock() instanceof WallBannerBlock) {
            return Blocks.WALL_BANNER.pick(baseColor()).defaultBlockState()
                .setValue(WallBannerBlock.FACING, state.getValue(WallBannerBlock.FACING));
        }
        return state;
    }

    public void applyTo(BannerBlockEntity banner, HolderLookup.Provider registries) {
        // Copies the fresh item's components onto the banner, which replaces its patterns.
        // setChanged then flags the block entity so the change is saved.
        banner.applyComponentsFromItemStack(item(registries));
        banner.setChanged();
    }

    public static boolean isBanner(BlockState state) {
        return state.getBlock() instanceof BannerBlock || state.getBlock() instanceof WallBannerBlock;
    }
}
