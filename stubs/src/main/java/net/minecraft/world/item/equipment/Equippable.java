// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.equipment;

import java.util.Optional;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EquipmentSlot;

/** The slot an item is worn in, and the equipment asset it is drawn with when worn (armour has one). */
public record Equippable(EquipmentSlot slot, Optional<Identifier> assetId) {
    public Equippable(EquipmentSlot slot) { this(slot, Optional.empty()); }
}
