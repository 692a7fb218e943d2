// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;
import java.util.function.Supplier;

/** A texture over an image the code writes; there is no GPU, so upload has nothing to do. */
public class DynamicTexture extends AbstractTexture {
    private final Supplier<String> label;
    private final NativeImage pixels;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public void upload() {}
    public NativeImage getPixels() { return pixels; }

    @Override
    public String toString() { return "DynamicTexture[" + label.get() + "]"; }

    @Override
    public void close() { pixels.close(); }
}
