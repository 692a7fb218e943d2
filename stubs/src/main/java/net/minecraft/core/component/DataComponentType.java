// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core.component;

import com.mojang.serialization.Codec;

/** The type of one data component of an item stack; the codec (if any) saves its value. */
public final class DataComponentType<T> {
    private final String name;
    private final Codec<T> codec;

    public DataComponentType(String name, Codec<T> codec) {
        this.name = name;
        this.codec = codec;
    }

    public String name() { return name; }

    /** Null for components that are not saved. */
    public Codec<T> codec() { return codec; }

    @Override
    public String toString() { return "minecraft:" + name; }
}
