// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.blaze3d.platform;

public class NativeImage {
}
