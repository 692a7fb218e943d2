// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

import net.minecraft.resources.Identifier;

/** Which font a piece of text is drawn with. */
public interface FontDescription {
    record Resource(Identifier id) implements FontDescription {
    }
}
