// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.network.chat;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.util.FormattedCharSequence;

/** Chat text: own contents, a style, and sibling components appended after it. */
public interface Component extends com.mojang.brigadier.Message {
    ComponentContents getContents();
    Style getStyle();
    List<Component> getSiblings();

    static MutableComponent literal(String text) { return MutableComponent.create(new PlainTextContents(text)); }
    static MutableComponent empty() { return MutableComponent.create(PlainTextContents.EMPTY); }
    static MutableComponent translatable(String key) { return MutableComponent.create(new TranslatableContents(key, null, null)); }
    static MutableComponent translatable(String key, Object... args) { return MutableComponent.create(new TranslatableContents(key, null, args)); }

    /** The plain text: own contents, then each sibling's text. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(getContents().resolve());
        for (Component c : getSiblings()) sb.append(c.getString());
        return sb.toString();
    }
    default MutableComponent plainCopy() { return MutableComponent.create(getContents()); }
    default MutableComponent copy() {
        MutableComponent c = plainCopy().setStyle(getStyle());
        c.getSiblings().addAll(getSiblings());
        return c;
    }
    /** The text split into styled runs, each sibling's style laid over its parent's. */
    default FormattedCharSequence getVisualOrderText() {
        List<FormattedCharSequence> parts = new ArrayList<>();
        collect(this, Style.EMPTY, parts);
        return FormattedCharSequence.composite(parts);
    }
    private static void collect(Component c, Style parent, List<FormattedCharSequence> out) {
        Style style = c.getStyle().applyTo(parent);
        out.add(FormattedCharSequence.forward(c.getContents().resolve(), style));
        for (Component s : c.getSiblings()) collect(s, style, out);
    }
}
