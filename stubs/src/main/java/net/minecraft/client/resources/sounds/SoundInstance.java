// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.resources.sounds;

import net.minecraft.sounds.SoundEvent;

/** A sound to play. */
public interface SoundInstance {
    SoundEvent getSound();
    float getVolume();
    float getPitch();
}
