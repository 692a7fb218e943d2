// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

/** Shared button captions. */
public class CommonComponents {
    public static final Component GUI_DONE = MutableComponent.create(new net.minecraft.network.chat.contents.TranslatableContents("gui.done", "Done", null));
}
