// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.texture;

/** A texture known to the texture manager; nothing is uploaded anywhere. */
public abstract class AbstractTexture implements AutoCloseable {
    @Override
    public void close() {}
}
