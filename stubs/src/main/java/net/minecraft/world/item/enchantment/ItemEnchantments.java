// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.enchantment;

import it.unimi.dsi.fastutil.objects.Object2IntLinkedOpenHashMap;
import com.mojang.serialization.Codec;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The enchantments on a stack with their levels (immutable; see Mutable). */
public final class ItemEnchantments {
    public static final ItemEnchantments EMPTY = new ItemEnchantments(new Object2IntLinkedOpenHashMap<>());
    /** Written as {"minecraft:sharpness": 5, ...}. */
    public static final Codec<ItemEnchantments> CODEC = Codec.unboundedMap(Identifier.CODEC, Codec.INT).xmap(map -> {
        Mutable m = new Mutable(EMPTY);
        // Any int level is accepted and passed through Mutable.set, so a level of 0 or below drops
        // the entry and one above 255 is clamped to 255. The game's codec rejects levels outside 1
        // to 255.
        map.forEach((id, lvl) -> m.set(Enchantments.holder(ResourceKey.create(Registries.ENCHANTMENT, id)), lvl));
        return m.toImmutable();
    }, e -> {
        Map<Identifier, Integer> map = new LinkedHashMap<>();
        e.levels.forEach((h, lvl) -> h.unwrapKey().ifPresent(k -> map.put(k.identifier(), lvl)));
        return map;
    });
    private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

    ItemEnchantments(Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels) { this.levels = levels; }

    /** The level, 0 when absent. */
    public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }

    public Set<Holder<Enchantment>> keySet() { return Collections.unmodifiableSet(levels.keySet()); }

    public int size() { return levels.size(); }

    public boolean isEmpty() { return levels.isEmpty(); }

    @Override
    public boolean equals(Object o) { return o instanceof ItemEnchantments e && levels.equals(e.levels); }

    @Override
    public int hashCode() { return levels.hashCode(); }

    @Override
    public String toString() { return "ItemEnchantments" + levels; }

    public static class Mutable {
        private final Object2IntLinkedOpenHashMap<Holder<Enchantment>> levels;

        public Mutable(ItemEnchantments from) { this.levels = new Object2IntLinkedOpenHashMap<>(from.levels); }

        /** Sets the level; 0 or less removes the enchantment. */
        public void set(Holder<Enchantment> enchantment, int level) {
            if (level <= 0) levels.removeInt(enchantment);
            else levels.put(enchantment, Math.min(level, 255));
        }

        /** Raises the level to at least the given one. */
        public void upgrade(Holder<Enchantment> enchantment, int level) {
            if (level > 0) levels.put(enchantment, Math.min(255, Math.max(level, levels.getInt(enchantment))));
        }

        public int getLevel(Holder<Enchantment> enchantment) { return levels.getInt(enchantment); }

        public Set<Holder<Enchantment>> keySet() { return levels.keySet(); }

        public ItemEnchantments toImmutable() { return levels.isEmpty() ? EMPTY : new ItemEnchantments(new Object2IntLinkedOpenHashMap<>(levels)); }
    }
}
