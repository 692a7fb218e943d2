// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world;

/** The hand an entity uses. */
public enum InteractionHand {
    MAIN_HAND, OFF_HAND;
}
