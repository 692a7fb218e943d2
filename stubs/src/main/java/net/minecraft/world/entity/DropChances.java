// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.Map;

/** Chance per equipment slot that a mob drops what it wears there on death. */
public record DropChances(Map<EquipmentSlot, Float> byEquipment) {
    public static final float DEFAULT_EQUIPMENT_DROP_CHANCE = 0.085f;

    public float byEquipment(EquipmentSlot slot) { return byEquipment.getOrDefault(slot, DEFAULT_EQUIPMENT_DROP_CHANCE); }
    public boolean isPreserved(EquipmentSlot slot) { return byEquipment(slot) > 1.0f; }
}
