// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.nbt;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

/** Binary tag files (gzip) and streams: a type byte then the payload; list elements each carry their type. */
public class NbtIo {
    public static void writeCompressed(CompoundTag tag, Path file) throws IOException {
        Files.createDirectories(file.toAbsolutePath().getParent());
        try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new GZIPOutputStream(Files.newOutputStream(file))))) {
            write(tag, out);
        }
    }
    /**
     * The accounter is ignored here. Minecraft's accounter counts bytes and nesting depth while
     * reading and throws past its limits.
     */
    public static CompoundTag readCompressed(Path file, NbtAccounter accounter) throws IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(new GZIPInputStream(Files.newInputStream(file))))) {
            if (read(in) instanceof CompoundTag c) return c;
            throw new IOException("Root tag must be a compound: " + file);
        }
    }

    /**
     * This layout differs from Minecraft's. In the game's format a compound ends with an end tag
     * instead of starting with a count, keys and strings carry a two-byte length in modified
     * UTF-8, a list states its element type once, and the root tag has a name. Files written here
     * and the game's files cannot read each other.
     */
    public static void write(Tag tag, DataOutput out) throws IOException {
        switch (tag) {
            case EndTag e -> out.writeByte(0);
            case ByteTag t -> { out.writeByte(1); out.writeByte(t.value()); }
            case ShortTag t -> { out.writeByte(2); out.writeShort(t.value()); }
            case IntTag t -> { out.writeByte(3); out.writeInt(t.value()); }
            case LongTag t -> { out.writeByte(4); out.writeLong(t.value()); }
            case FloatTag t -> { out.writeByte(5); out.writeFloat(t.value()); }
            case DoubleTag t -> { out.writeByte(6); out.writeDouble(t.value()); }
            case ByteArrayTag t -> { out.writeByte(7); out.writeInt(t.getAsByteArray().length); out.write(t.getAsByteArray()); }
            case StringTag t -> { out.writeByte(8); str(out, t.value()); }
            case ListTag t -> { out.writeByte(9); out.writeInt(t.size()); for (Tag e : t) write(e, out); }
            case CompoundTag t -> {
                out.writeByte(10); out.writeInt(t.size());
                for (String k : t.keySet()) { str(out, k); write(t.get(k), out); }
            }
            case IntArrayTag t -> { out.writeByte(11); out.writeInt(t.getAsIntArray().length); for (int v : t.getAsIntArray()) out.writeInt(v); }
            case LongArrayTag t -> { out.writeByte(12); out.writeInt(t.getAsLongArray().length); for (long v : t.getAsLongArray()) out.writeLong(v); }
            default -> throw new IOException("Unknown tag " + tag.getClass());
        }
    }
    public static Tag read(DataInput in) throws IOException {
        int type = in.readByte();
        switch (type) {
            case 0: return EndTag.INSTANCE;
            case 1: return ByteTag.valueOf(in.readByte());
            case 2: return ShortTag.valueOf(in.readShort());
            case 3: return IntTag.valueOf(in.readInt());
            case 4: return LongTag.valueOf(in.readLong());
            case 5: return FloatTag.valueOf(in.readFloat());
            case 6: return DoubleTag.valueOf(in.readDouble());
            case 7: { byte[] b = new byte[in.readInt()]; in.readFully(b); return new ByteArrayTag(b); }
            case 8: return StringTag.valueOf(str(in));
            case 9: { ListTag l = new ListTag(); for (int n = in.readInt(); n > 0; n--) l.add(read(in)); return l; }
            case 10: { CompoundTag c = new CompoundTag(); for (int n = in.readInt(); n > 0; n--) { String k = str(in); c.put(k, read(in)); } return c; }
            case 11: { int[] a = new int[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readInt(); return new IntArrayTag(a); }
            case 12: { long[] a = new long[in.readInt()]; for (int i = 0; i < a.length; i++) a[i] = in.readLong(); return new LongArrayTag(a); }
            default: throw new IOException("Unknown tag type " + type);
        }
    }
    private static void str(DataOutput out, String s) throws IOException {
        byte[] b = s.getBytes(java.nio.charset.StandardCharsets.UTF_8);
        out.writeInt(b.length);
        out.write(b);
    }
    private static String str(DataInput in) throws IOException {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, java.nio.charset.StandardCharsets.UTF_8);
    }
}
