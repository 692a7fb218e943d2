// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item.component;

/** Marks an item as a weapon: wear per hit, and how long a hit disables a shield. */
public record Weapon(int itemDamagePerAttack, float disableBlockingForSeconds) {
    public Weapon(int itemDamagePerAttack) { this(itemDamagePerAttack, 0.0F); }
}
