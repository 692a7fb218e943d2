// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block;

import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvent;

/** The five sounds of a block material, named minecraft:<material>_break and so on. */
public class SoundType {
    public static final SoundType STONE = new SoundType("stone");
    public static final SoundType WOOD = new SoundType("wood");
    public static final SoundType GRAVEL = new SoundType("gravel");
    public static final SoundType GRASS = new SoundType("grass");
    public static final SoundType METAL = new SoundType("metal");
    public static final SoundType GLASS = new SoundType("glass");
    public static final SoundType WOOL = new SoundType("wool");
    public static final SoundType SAND = new SoundType("sand");
    public static final SoundType SNOW = new SoundType("snow");
    public static final SoundType LADDER = new SoundType("ladder");
    public static final SoundType ANVIL = new SoundType("anvil");
    public static final SoundType LANTERN = new SoundType("lantern");
    public static final SoundType CHAIN = new SoundType("chain");
    public static final SoundType DEEPSLATE = new SoundType("deepslate");
    public static final SoundType AMETHYST = new SoundType("amethyst_block");

    public final float volume;
    public final float pitch;
    private final SoundEvent breakSound, stepSound, placeSound, hitSound, fallSound;

    public SoundType(float volume, float pitch, SoundEvent breakSound, SoundEvent stepSound, SoundEvent placeSound,
                     SoundEvent hitSound, SoundEvent fallSound) {
        this.volume = volume;
        this.pitch = pitch;
        this.breakSound = breakSound;
        this.stepSound = stepSound;
        this.placeSound = placeSound;
        this.hitSound = hitSound;
        this.fallSound = fallSound;
    }

    private SoundType(String material) {
        // Every preset gets volume and pitch 1.0 here, whereas Minecraft gives METAL pitch 1.5 and
        // ANVIL volume 0.3.
        this(1.0F, 1.0F, ev(material, "break"), ev(material, "step"), ev(material, "place"), ev(material, "hit"), ev(material, "fall"));
    }

    private static SoundEvent ev(String material, String what) {
        // Builds ids such as minecraft:stone_break, whereas Minecraft's block sounds are named
        // like minecraft:block.stone.break.
        return SoundEvent.createVariableRangeEvent(Identifier.withDefaultNamespace(material + "_" + what));
    }

    public float getVolume() { return volume; }

    public float getPitch() { return pitch; }

    public SoundEvent getBreakSound() { return breakSound; }

    public SoundEvent getStepSound() { return stepSound; }

    public SoundEvent getPlaceSound() { return placeSound; }

    public SoundEvent getHitSound() { return hitSound; }

    public SoundEvent getFallSound() { return fallSound; }
}
