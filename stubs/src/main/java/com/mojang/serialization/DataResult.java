// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.serialization;

public interface DataResult<R> {
    public record Error<R>() {
    }
}
