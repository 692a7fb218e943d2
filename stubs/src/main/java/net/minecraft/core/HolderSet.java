// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.core;

import java.util.Optional;
import net.minecraft.tags.TagKey;

/** A set of registry elements; the stand-in only has sets named by a tag. */
public interface HolderSet<T> {
    Optional<TagKey<T>> unwrapKey();

    static <T> HolderSet<T> named(TagKey<T> tag) { return () -> Optional.of(tag); }
}
