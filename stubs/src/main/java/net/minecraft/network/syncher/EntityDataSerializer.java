// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.syncher;

/** The kind of a synced value; values here are immutable, so copying returns the value itself. */
public interface EntityDataSerializer<T> {
    default T copy(T value) { return value; }

    static <T> EntityDataSerializer<T> simple() { return new EntityDataSerializer<T>() {}; }
}
