// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.commands;

import net.minecraft.network.chat.Component;

/** Where a command's feedback goes. */
public interface CommandSource {
    /** Drops every message. */
    CommandSource NULL = message -> { };
    /** Prints each message as a line on standard output (the server console). */
    CommandSource CONSOLE = message -> System.out.println(message.getString());

    void sendSystemMessage(Component message);

    default boolean acceptsSuccess() { return true; }

    default boolean acceptsFailure() { return true; }
}
