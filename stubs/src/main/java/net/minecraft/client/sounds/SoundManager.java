// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.resources.sounds.SoundInstance;

/** Plays nothing; keeps the last sounds asked for, so a start can show them. */
public class SoundManager {
    private static final int KEEP = 64;
    private final List<SoundInstance> played = new ArrayList<>();

    public synchronized void play(SoundInstance sound) {
        if (played.size() == KEEP) played.removeFirst();
        played.add(sound);
    }

    public synchronized List<SoundInstance> played() { return List.copyOf(played); }
}
