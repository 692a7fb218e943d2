// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization.codecs;

public final class RecordCodecBuilder<O, F> {
}
