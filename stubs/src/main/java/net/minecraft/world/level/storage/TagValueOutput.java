// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.util.ProblemReporter;

/** A ValueOutput into a compound tag. */
public class TagValueOutput implements ValueOutput {
    private final CompoundTag tag;

    private TagValueOutput(CompoundTag tag) { this.tag = tag; }

    /**
     * The reporter is ignored, unlike Minecraft, where it receives encoding failures; here a value
     * that fails to encode, in store or in a list's add, is skipped without any report.
     */
    public static TagValueOutput createWithoutContext(ProblemReporter reporter) { return new TagValueOutput(new CompoundTag()); }

    public CompoundTag buildResult() { return tag; }

    @Override
    public <T> void store(String key, Codec<T> codec, T value) {
        codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(t -> tag.put(key, t));
    }

    @Override
    public <T> void storeNullable(String key, Codec<T> codec, T value) { if (value != null) store(key, codec, value); }

    @Override
    public ValueOutput child(String key) {
        CompoundTag child = new CompoundTag();
        tag.put(key, child);
        return new TagValueOutput(child);
    }

    @Override
    public void putBoolean(String key, boolean value) { tag.putBoolean(key, value); }

    @Override
    public void putInt(String key, int value) { tag.putInt(key, value); }

    @Override
    public void putLong(String key, long value) { tag.putLong(key, value); }

    @Override
    public void putFloat(String key, float value) { tag.putFloat(key, value); }

    @Override
    public void putDouble(String key, double value) { tag.putDouble(key, value); }

    @Override
    public void putString(String key, String value) { tag.putString(key, value); }

    @Override
    public void discard(String key) { tag.remove(key); }

    @Override
    public <T> TypedOutputList<T> list(String key, Codec<T> codec) {
        ListTag list = new ListTag();
        tag.put(key, list);
        return new TypedOutputList<>() {
            @Override
            public void add(T value) { codec.encodeStart(NbtOps.INSTANCE, value).result().ifPresent(list::add); }

            @Override
            public boolean isEmpty() { return list.isEmpty(); }
        };
    }
}
