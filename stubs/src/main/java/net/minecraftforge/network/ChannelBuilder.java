// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.network;

import net.minecraft.resources.Identifier;

/** Builds a named channel with a protocol version. */
public class ChannelBuilder {
    private final Identifier name;
    private int version;

    private ChannelBuilder(Identifier name) { this.name = name; }

    public static ChannelBuilder named(Identifier name) { return new ChannelBuilder(name); }

    public ChannelBuilder networkProtocolVersion(int version) {
        this.version = version;
        return this;
    }

    public SimpleChannel simpleChannel() { return new SimpleChannel(name, version); }
}
