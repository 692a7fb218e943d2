// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

/** A set of equipment slots an item modifier applies in. */
public enum EquipmentSlotGroup {
    ANY, MAINHAND(EquipmentSlot.MAINHAND), OFFHAND(EquipmentSlot.OFFHAND),
    HAND(EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND), FEET(EquipmentSlot.FEET), LEGS(EquipmentSlot.LEGS),
    CHEST(EquipmentSlot.CHEST), HEAD(EquipmentSlot.HEAD),
    ARMOR(EquipmentSlot.FEET, EquipmentSlot.LEGS, EquipmentSlot.CHEST, EquipmentSlot.HEAD), BODY(EquipmentSlot.BODY);

    private final java.util.List<EquipmentSlot> slots;

    EquipmentSlotGroup(EquipmentSlot... slots) { this.slots = java.util.List.of(slots); }

    public boolean test(EquipmentSlot slot) { return slots.isEmpty() || slots.contains(slot); }
    public static EquipmentSlotGroup bySlot(EquipmentSlot slot) {
        for (EquipmentSlotGroup g : values()) if (g.slots.size() == 1 && g.slots.getFirst() == slot) return g;
        return ANY;
    }
}
