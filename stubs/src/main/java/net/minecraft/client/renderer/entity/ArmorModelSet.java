// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import java.util.function.Function;
import net.minecraft.client.model.geom.EntityModelSet;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.world.entity.EquipmentSlot;

/** One value per armor slot: helmet, chestplate, leggings, boots. */
public record ArmorModelSet<T>(T head, T chest, T legs, T feet) {
    public T get(EquipmentSlot slot) {
        return switch (slot) {
            case HEAD -> head;
            case CHEST -> chest;
            case LEGS -> legs;
            case FEET -> feet;
            default -> throw new IllegalStateException("No armor model for " + slot);
        };
    }

    public <U> ArmorModelSet<U> map(Function<? super T, ? extends U> f) {
        return new ArmorModelSet<>(f.apply(head), f.apply(chest), f.apply(legs), f.apply(feet));
    }

    public static <M> ArmorModelSet<M> bake(ArmorModelSet<ModelLayerLocation> layers, EntityModelSet models,
                                            Function<ModelPart, ? extends M> factory) {
        return layers.map(layer -> factory.apply(models.bakeLayer(layer)));
    }
}
