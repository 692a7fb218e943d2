// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

/** No value. */
public final class EndTag implements Tag {
    public static final EndTag INSTANCE = new EndTag();

    private EndTag() {
    }
    @Override public Tag copy() { return this; }
    @Override public String toString() { return "END"; }
}
