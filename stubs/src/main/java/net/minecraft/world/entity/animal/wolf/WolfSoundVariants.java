// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.animal.wolf;

/** The named wolf voices. */
public class WolfSoundVariants {
    public enum SoundSet {
        CLASSIC(""), PUGLIN("_puglin"), SAD("_sad"), ANGRY("_angry"), GRUMPY("_grumpy"), BIG("_big"), CUTE("_cute");

        private final String suffix;
        SoundSet(String suffix) { this.suffix = suffix; }
        public String getSoundEventIdentifier() { return suffix; }
    }
}
