// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.datafixers.util;

public class Pair<F, S> {
}
