// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.fml.loading;

import net.minecraftforge.api.distmarker.Dist;

/** The side this process runs as; the start sets it before building the mod. */
public class FMLEnvironment {
    public static Dist dist = Dist.DEDICATED_SERVER;
}
