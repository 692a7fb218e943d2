// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.util.ProblemReporter;

/** A ValueInput over a compound tag. */
public class TagValueInput implements ValueInput {
    private final CompoundTag tag;

    private TagValueInput(CompoundTag tag) { this.tag = tag; }

    /**
     * Ignores both the reporter and the registries: values decode over plain NbtOps with no
     * registry lookup, and failed parses are dropped silently, where Minecraft decodes through
     * registry-aware ops and reports failures to the problem reporter.
     */
    public static ValueInput create(ProblemReporter reporter, HolderLookup.Provider registries, CompoundTag tag) { return new TagValueInput(tag); }

    @Override
    public <T> Optional<T> read(String key, Codec<T> codec) {
        Tag t = tag.get(key);
        return t == null ? Optional.empty() : codec.parse(NbtOps.INSTANCE, t).result();
    }

    @Override
    public ValueInput childOrEmpty(String key) { return new TagValueInput(tag.getCompoundOrEmpty(key)); }

    @Override
    public Optional<ValueInput> child(String key) { return tag.getCompound(key).map(TagValueInput::new); }

    @Override
    public Optional<String> getString(String key) { return tag.getString(key); }

    @Override
    public boolean getBooleanOr(String key, boolean fallback) { return tag.getBooleanOr(key, fallback); }

    @Override
    public int getIntOr(String key, int fallback) { return tag.getIntOr(key, fallback); }

    @Override
    public long getLongOr(String key, long fallback) { return tag.getLongOr(key, fallback); }

    @Override
    public float getFloatOr(String key, float fallback) { return tag.getFloatOr(key, fallback); }

    @Override
    public double getDoubleOr(String key, double fallback) { return tag.getDoubleOr(key, fallback); }

    @Override
    public String getStringOr(String key, String fallback) { return tag.getStringOr(key, fallback); }

    @Override
    public Set<String> keySet() { return tag.keySet(); }

    @Override
    public <T> Optional<TypedInputList<T>> list(String key, Codec<T> codec) {
        return tag.getList(key).map(l -> {
            List<T> out = new ArrayList<>();
            for (Tag t : l) codec.parse(NbtOps.INSTANCE, t).result().ifPresent(out::add);
            return new TypedInputList<T>() {
                @Override
                public boolean isEmpty() { return out.isEmpty(); }

                @Override
                public Stream<T> stream() { return out.stream(); }

                @Override
                public Iterator<T> iterator() { return out.iterator(); }
            };
        });
    }
}
