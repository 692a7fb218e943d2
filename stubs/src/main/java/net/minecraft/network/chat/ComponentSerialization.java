// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import io.netty.handler.codec.DecoderException;
import io.netty.handler.codec.EncoderException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;

/**
 * Components as data: a map with "text" or "translate" (+ "with" arguments), style keys, and
 * "extra" siblings. The stream codec writes that map as a binary tag.
 */
public class ComponentSerialization {
    public static final Codec<Component> CODEC = new Codec<>() {
        @Override public <T> DataResult<T> encode(Component c, DynamicOps<T> ops, T prefix) { return DataResult.success(write(c, ops)); }
        @Override public <T> DataResult<Pair<Component, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(c -> Pair.of(c, input));
        }
    };
    /** Writes the component's map as a binary tag. */
    public static final StreamCodec<RegistryFriendlyByteBuf, Component> TRUSTED_STREAM_CODEC = StreamCodec.of((buf, c) -> {
        try {
            NbtIo.write(CODEC.encodeStart(NbtOps.INSTANCE, c).getOrThrow(), new ByteBufOutputStream(buf));
        } catch (IOException e) {
            throw new EncoderException(e);
        }
    }, buf -> {
        try {
            return CODEC.parse(NbtOps.INSTANCE, NbtIo.read(new ByteBufInputStream(buf))).getOrThrow();
        } catch (IOException | IllegalStateException e) {
            throw new DecoderException(e);
        }
    });

    /**
     * Always writes a map, even for unstyled literal text with no siblings, which the game's codec
     * writes as a bare string; read still accepts a bare string.
     */
    private static <T> T write(Component c, DynamicOps<T> ops) {
        Map<String, T> m = new LinkedHashMap<>();
        if (c.getContents() instanceof TranslatableContents t) {
            m.put("translate", ops.createString(t.getKey()));
            if (t.getFallback() != null) m.put("fallback", ops.createString(t.getFallback()));
            if (t.getArgs().length > 0) {
                List<T> args = new ArrayList<>();
                for (Object a : t.getArgs()) {
                    args.add(a instanceof Component ac ? write(ac, ops) : a instanceof Number n ? ops.createNumeric(n) : ops.createString(String.valueOf(a)));
                }
                m.put("with", ops.createList(args.stream()));
            }
        } else {
            m.put("text", ops.createString(c.getContents().resolve()));
        }
        Style s = c.getStyle();
        // The colour is written as a plain int here, whereas the game's codec writes it as a
        // string, either a colour name or a hex code.
        if (s.color != null) m.put("color", ops.createInt(s.color));
        putFlag(m, ops, "bold", s.bold);
        putFlag(m, ops, "italic", s.italic);
        putFlag(m, ops, "underlined", s.underlined);
        putFlag(m, ops, "strikethrough", s.strikethrough);
        putFlag(m, ops, "obfuscated", s.obfuscated);
        // Click and hover events get flat keys of their own here, whereas the game's codec nests
        // each under an event object with an action field.
        if (s.clickEvent instanceof ClickEvent.RunCommand rc) m.put("run_command", ops.createString(rc.command()));
        if (s.hoverEvent instanceof HoverEvent.ShowText st) m.put("show_text", write(st.value(), ops));
        if (s.font instanceof FontDescription.Resource r) m.put("font", ops.createString(r.id().toString()));
        if (!c.getSiblings().isEmpty()) m.put("extra", ops.createList(c.getSiblings().stream().map(x -> write(x, ops))));
        return ops.createMap(m);
    }
    private static <T> void putFlag(Map<String, T> m, DynamicOps<T> ops, String key, Boolean v) {
        if (v != null) m.put(key, ops.createBoolean(v));
    }

    private static <T> DataResult<Component> read(DynamicOps<T> ops, T input) {
        DataResult<String> plain = ops.getStringValue(input);
        if (plain.result().isPresent()) return DataResult.success(Component.literal(plain.result().get()));
        // Only a string or a map is accepted here, whereas the game's codec also reads a list as a
        // component, with the rest of the list as its siblings.
        return ops.getMap(input).flatMap(m -> {
            MutableComponent c;
            String key = str(ops, m.get("translate"));
            if (key != null) {
                List<Object> args = new ArrayList<>();
                if (m.get("with") != null) {
                    for (T a : (Iterable<T>) ops.getStream(m.get("with")).result().orElse(java.util.stream.Stream.empty())::iterator) {
                        Object v = ops.getStringValue(a).result().map(x -> (Object) x)
                                .or(() -> ops.getNumberValue(a).result())
                                .orElseGet(() -> read(ops, a).result().orElse(Component.empty()));
                        args.add(v);
                    }
                }
                c = MutableComponent.create(new TranslatableContents(key, str(ops, m.get("fallback")), args.toArray()));
            } else {
                String text = str(ops, m.get("text"));
                if (text == null) return DataResult.error(() -> "Not a component: " + input);
                c = MutableComponent.create(new PlainTextContents(text));
            }
            Style s = Style.EMPTY;
            if (m.get("color") != null) s = s.withColor(ops.getNumberValue(m.get("color")).result().map(Number::intValue).orElse(null));
            s = s.withBold(flag(ops, m.get("bold"))).withItalic(flag(ops, m.get("italic"))).withUnderlined(flag(ops, m.get("underlined")))
                    .withStrikethrough(flag(ops, m.get("strikethrough"))).withObfuscated(flag(ops, m.get("obfuscated")));
            if (str(ops, m.get("run_command")) != null) s = s.withClickEvent(new ClickEvent.RunCommand(str(ops, m.get("run_command"))));
            if (m.get("show_text") != null) s = s.withHoverEvent(new HoverEvent.ShowText(read(ops, m.get("show_text")).result().orElse(Component.empty())));
            if (str(ops, m.get("font")) != null) s = s.withFont(new FontDescription.Resource(Identifier.parse(str(ops, m.get("font")))));
            c.setStyle(s);
            if (m.get("extra") != null) {
                for (T x : (Iterable<T>) ops.getStream(m.get("extra")).result().orElse(java.util.stream.Stream.empty())::iterator) {
                    DataResult<Component> sib = read(ops, x);
                    if (sib.result().isEmpty()) return DataResult.error(() -> "Bad sibling in " + input);
                    c.append(sib.result().get());
                }
            }
            return DataResult.success(c);
        });
    }
    private static <T> String str(DynamicOps<T> ops, T v) { return v == null ? null : ops.getStringValue(v).result().orElse(null); }
    private static <T> Boolean flag(DynamicOps<T> ops, T v) { return v == null ? null : ops.getBooleanValue(v).result().orElse(null); }
}
