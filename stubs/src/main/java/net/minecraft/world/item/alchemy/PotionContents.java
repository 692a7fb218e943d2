// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.alchemy;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/** The potion of a bottle, arrow or cloud, and any extra effects. */
public record PotionContents(Optional<Holder<Potion>> potion, List<MobEffectInstance> customEffects) {
    public static final PotionContents EMPTY = new PotionContents(Optional.empty(), List.of());
    /** Saves the potion by id (custom effects are not saved). */
    public static final Codec<PotionContents> CODEC = Identifier.CODEC.xmap(
            id -> new PotionContents(BuiltInRegistries.POTION.get(id).orElse(null)),
            c -> c.potion().flatMap(Holder::unwrapKey).map(ResourceKey::identifier).orElse(Identifier.withDefaultNamespace("empty")));

    public PotionContents(Holder<Potion> potion) { this(Optional.ofNullable(potion), List.of()); }

    public static ItemStack createItemStack(Item item, Holder<Potion> potion) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.POTION_CONTENTS, new PotionContents(potion));
        return stack;
    }

    /** Fresh copies of the potion's effects, then the custom ones. */
    public Iterable<MobEffectInstance> getAllEffects() {
        List<MobEffectInstance> all = new ArrayList<>();
        potion.ifPresent(p -> p.value().getEffects().forEach(e -> all.add(new MobEffectInstance(e))));
        customEffects.forEach(e -> all.add(new MobEffectInstance(e)));
        return all;
    }

    public boolean hasEffects() { return getAllEffects().iterator().hasNext(); }
}
