// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

/** An item kind: its id and the default components every stack of it starts with. */
public class Item implements net.minecraft.world.level.ItemLike {
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    private final ResourceKey<Item> id;
    private final Map<DataComponentType<?>, Object> components;

    public Item(Properties properties) {
        this.id = properties.id;
        this.components = Map.copyOf(properties.components);
    }

    /** The item of a block: its BlockItem, made on first ask for blocks no item names. */
    public static Item byBlock(Block block) {
        Item air = Items.AIR; // the named block items exist before any is made here
        synchronized (BY_BLOCK) {
            Item item = BY_BLOCK.get(block);
            if (item != null) return item;
            Identifier key = BuiltInRegistries.BLOCK.getKey(block);
            if (key == null) return air;
            item = BuiltInRegistries.ITEM.getValue(key);
            if (item == null) return Items.registerBlock(key, block);
            BY_BLOCK.put(block, item);
            return item;
        }
    }

    @Override
    public Item asItem() { return this; }

    /** The components a new stack of this item starts with. */
    public Map<DataComponentType<?>, Object> defaultComponents() { return components; }

    public int getDefaultMaxStackSize() { return (Integer) components.getOrDefault(DataComponents.MAX_STACK_SIZE, 64); }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return stack.has(DataComponents.FOOD) ? ItemUseAnimation.EAT : ItemUseAnimation.NONE;
    }

    /** How long a use lasts: eating and drinking 32 ticks, drawing and blocking until let go. */
    public int getUseDuration(ItemStack stack, LivingEntity user) {
        return switch (getUseAnimation(stack)) {
            case EAT, DRINK -> 32;
            case BOW, CROSSBOW, BLOCK, SPEAR, TRIDENT -> 72000;
            default -> 0;
        };
    }

    public void releaseUsing(ItemStack stack, Level level, LivingEntity user, int timeLeft) {
    }

    /** Eating or drinking: one is used up and a potion's effects are given. */
    public ItemStack finishUsingItem(ItemStack stack, Level level, LivingEntity user) {
        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) potion.getAllEffects().forEach(user::addEffect);
        if (stack.has(DataComponents.FOOD) || potion != null) stack.shrink(1);
        return stack;
    }

    /**
     * Right click with the item in hand: an equippable item (armour) is put on, one of the stack, and
     * what was worn there goes to the hand (or, the hand still holding the rest, to the inventory).
     */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable == null) return InteractionResult.PASS;
        ItemStack worn = player.getItemBySlot(equippable.slot());
        if (ItemStack.isSameItemSameComponents(stack, worn)) return InteractionResult.FAIL;
        player.setItemSlot(equippable.slot(), player.isCreative() ? stack.copyWithCount(1) : stack.split(1));
        if (stack.isEmpty()) player.setItemInHand(hand, worn);
        else if (!worn.isEmpty() && !player.getInventory().add(worn)) player.drop(worn, false);
        return InteractionResult.SUCCESS;
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> lines, TooltipFlag flag) {
    }

    @Override
    public String toString() {
        Identifier loc = BuiltInRegistries.ITEM.getKey(this);
        return loc != null ? loc.toString() : id != null ? id.identifier().toString() : super.toString();
    }

    /** Settings of an item built before the item: id and components. */
    public static class Properties {
        ResourceKey<Item> id;
        final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();

        public Properties() {
            components.put(DataComponents.MAX_STACK_SIZE, 64);
            components.put(DataComponents.RARITY, Rarity.COMMON);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        public Properties stacksTo(int max) { return component(DataComponents.MAX_STACK_SIZE, max); }

        public Properties durability(int max) {
            component(DataComponents.MAX_DAMAGE, max);
            component(DataComponents.DAMAGE, 0);
            return stacksTo(1);
        }

        public Properties rarity(Rarity rarity) { return component(DataComponents.RARITY, rarity); }

        public Properties food(net.minecraft.world.food.FoodProperties food) { return component(DataComponents.FOOD, food); }

        public <T> Properties component(DataComponentType<T> type, T value) {
            if (value == null) components.remove(type);
            else components.put(type, value);
            return this;
        }
    }

    /** What a tooltip may consult (registries, map data); nothing in the stand-in. */
    public interface TooltipContext {
        TooltipContext EMPTY = new TooltipContext() {};
    }
}
