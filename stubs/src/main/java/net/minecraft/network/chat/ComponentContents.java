// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

/** The own text of a component, before its siblings. */
public interface ComponentContents {
    /** The text as shown, translations resolved. */
    String resolve();
}
