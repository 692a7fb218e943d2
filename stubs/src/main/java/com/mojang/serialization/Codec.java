// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

public interface Codec<A> extends com.mojang.serialization.Encoder<A>, com.mojang.serialization.Decoder<A> {
}
