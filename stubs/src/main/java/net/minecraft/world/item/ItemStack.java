// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BiConsumer;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A count of one item with its components (name, lore, enchantments...). */
public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** A stack that is not empty: {"id": "minecraft:stone", "count": 3, "components": {...}}. */
    public static final Codec<ItemStack> CODEC = new StackCodec(false);
    /** Any stack; the empty stack is written as an empty map. */
    public static final Codec<ItemStack> OPTIONAL_CODEC = new StackCodec(true);
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;

    public ItemStack(ItemLike item) { this(item, 1); }

    public ItemStack(ItemLike item, int count) {
        this.item = item == null ? null : item.asItem();
        this.count = count;
        this.components = this.item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(this.item.defaultComponents());
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = new LinkedHashMap<>(components);
    }

    public boolean isEmpty() { return item == null || item == Items.AIR || count <= 0; }

    public Item getItem() { return isEmpty() ? Items.AIR : item; }

    public int getCount() { return isEmpty() ? 0 : count; }

    public void setCount(int count) { this.count = count; }

    public void grow(int n) { setCount(getCount() + n); }

    public void shrink(int n) { grow(-n); }

    /** Takes up to n items off this stack into a new one. */
    public ItemStack split(int n) {
        int k = Math.min(n, getCount());
        ItemStack out = copyWithCount(k);
        shrink(k);
        return out;
    }

    public ItemStack copy() { return isEmpty() ? EMPTY : new ItemStack(item, count, components); }

    public ItemStack copyWithCount(int n) {
        if (isEmpty()) return EMPTY;
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    public boolean is(Item other) { return getItem() == other; }

    /** Item tags: the item's own tags, and for a block item the block's tag of the same name. */
    public boolean is(TagKey<Item> tag) { return !isEmpty() && Items.isInTag(item, tag); }

    public static boolean isSameItem(ItemStack a, ItemStack b) { return a.is(b.getItem()); }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (!a.is(b.getItem())) return false;
        return a.isEmpty() && b.isEmpty() || Objects.equals(a.components, b.components);
    }

    public int getMaxStackSize() { return getOrDefault(DataComponents.MAX_STACK_SIZE, 1); }

    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) { return (T) components.get(type); }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T v = get(type);
        return v != null ? v : fallback;
    }

    public boolean has(DataComponentType<?> type) { return components.containsKey(type); }

    /** Sets a component (null removes it); gives back the old value. */
    public <T> T set(DataComponentType<T> type, T value) {
        T old = get(type);
        if (value == null) components.remove(type);
        else components.put(type, value);
        return old;
    }

    public <T> T remove(DataComponentType<? extends T> type) {
        @SuppressWarnings("unchecked") T old = (T) components.remove(type);
        return old;
    }

    /** The enchantments applied (stored ones for an enchanted book). */
    public ItemEnchantments getEnchantments() { return getOrDefault(enchantmentType(), ItemEnchantments.EMPTY); }

    public void enchant(Holder<Enchantment> enchantment, int level) {
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(getEnchantments());
        m.upgrade(enchantment, level);
        set(enchantmentType(), m.toImmutable());
    }

    DataComponentType<ItemEnchantments> enchantmentType() {
        return item == Items.ENCHANTED_BOOK ? DataComponents.STORED_ENCHANTMENTS : DataComponents.ENCHANTMENTS;
    }

    public ItemUseAnimation getUseAnimation() { return getItem().getUseAnimation(this); }

    /** Ticks the item can be used (held down) for. */
    public int getUseDuration(LivingEntity user) { return getItem().getUseDuration(this, user); }

    /** The user let go before the use finished. */
    public void releaseUsing(Level level, LivingEntity user, int timeLeft) { getItem().releaseUsing(this, level, user, timeLeft); }

    /** The use ran its full duration (eaten, drunk); gives what the hand holds afterwards. */
    public ItemStack finishUsingItem(Level level, LivingEntity user) { return getItem().finishUsingItem(this, level, user); }

    /** Each attribute modifier this stack gives in the slot. */
    public void forEachModifier(EquipmentSlot slot, BiConsumer<Holder<Attribute>, AttributeModifier> action) {
        for (ItemAttributeModifiers.Entry e : getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (e.slot().test(slot)) action.accept(e.attribute(), e.modifier());
        }
    }

    public float getDestroySpeed(BlockState state) { return getItem().getDestroySpeed(this, state); }

    @Override
    public String toString() { return getCount() + " " + getItem(); }

    private record StackCodec(boolean optional) implements Codec<ItemStack> {
        @Override
        @SuppressWarnings({"unchecked", "rawtypes"})
        public <T> DataResult<T> encode(ItemStack stack, DynamicOps<T> ops, T prefix) {
            if (stack.isEmpty()) {
                return optional ? ops.mergeToMap(prefix, Map.of()) : DataResult.error(() -> "Empty ItemStack not allowed");
            }
            Map<String, T> out = new LinkedHashMap<>();
            out.put("id", ops.createString(BuiltInRegistries.ITEM.getKey(stack.item).toString()));
            if (stack.count != 1) out.put("count", ops.createInt(stack.count));
            Map<String, T> patch = new LinkedHashMap<>();
            Map<DataComponentType<?>, Object> defaults = stack.item.defaultComponents();
            for (Map.Entry<DataComponentType<?>, Object> e : stack.components.entrySet()) {
                Codec codec = e.getKey().codec();
                if (codec == null || Objects.equals(defaults.get(e.getKey()), e.getValue())) continue;
                // A component whose value fails to encode is left out of the patch here, while
                // vanilla Minecraft returns the error.
                DataResult<T> r = codec.encodeStart(ops, e.getValue());
                if (r.result().isPresent()) patch.put(e.getKey().toString(), r.result().get());
            }
            for (DataComponentType<?> t : defaults.keySet()) {
                if (!stack.components.containsKey(t) && t.codec() != null) patch.put("!" + t, ops.createMap(Map.of()));
            }
            if (!patch.isEmpty()) out.put("components", ops.createMap(patch));
            return ops.mergeToMap(prefix, out);
        }

        @Override
        public <T> DataResult<Pair<ItemStack, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMap(input).flatMap(map -> {
                T id = map.get("id");
                if (id == null) {
                    return optional ? DataResult.success(Pair.of(EMPTY, ops.empty())) : DataResult.error(() -> "No item id in " + input);
                }
                return ops.getStringValue(id).flatMap(name -> {
                    Identifier key = Identifier.parse(name);
                    Item item = BuiltInRegistries.ITEM.getValue(key);
                    // Unlike vanilla Minecraft, whose item codec fails on an id missing from the
                    // item registry, this stub still decodes an id that names only a block, making
                    // its item through Item.byBlock.
                    if (item == null && BuiltInRegistries.BLOCK.getValue(key) != null) item = Item.byBlock(BuiltInRegistries.BLOCK.getValue(key));
                    if (item == null || item == Items.AIR) return DataResult.error(() -> "Unknown item " + name);
                    // Any number is taken as the count here, and a value that is not a number
                    // gives 1; vanilla Minecraft rejects counts outside 1 to 99.
                    int count = map.containsKey("count") ? ops.getNumberValue(map.get("count")).result().map(Number::intValue).orElse(1) : 1;
                    ItemStack stack = new ItemStack(item, count);
                    T comps = map.get("components");
                    if (comps != null) ops.getMap(comps).result().ifPresent(patch -> patch.forEach((k, v) -> readComponent(stack, k, ops, v)));
                    return DataResult.success(Pair.of(stack, ops.empty()));
                });
            });
        }

        @SuppressWarnings({"unchecked", "rawtypes"})
        private static <T> void readComponent(ItemStack stack, String key, DynamicOps<T> ops, T value) {
            boolean removed = key.startsWith("!");
            DataComponentType type = DataComponents.byName(removed ? key.substring(1) : key);
            // A component name that is not known is skipped silently in this stub, and at 737 a
            // value that fails to parse is dropped, where vanilla Minecraft fails the whole
            // decode.
            if (type == null) return;
            if (removed) {
                stack.components.remove(type);
            } else if (type.codec() != null) {
                ((DataResult<Object>) type.codec().parse(ops, value)).result().ifPresent(v -> stack.components.put(type, v));
            }
        }
    }
}
