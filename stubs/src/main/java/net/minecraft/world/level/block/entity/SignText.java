// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.entity;

import java.util.Arrays;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.DyeColor;

/** Four lines of a sign face, its dye and glow; every change gives a new SignText. */
public class SignText {
    private final Component[] messages;
    private final DyeColor color;
    private final boolean hasGlowingText;

    public SignText() { this(new Component[]{Component.empty(), Component.empty(), Component.empty(), Component.empty()}, DyeColor.BLACK, false); }

    public SignText(Component[] messages, DyeColor color, boolean hasGlowingText) {
        this.messages = messages;
        this.color = color;
        this.hasGlowingText = hasGlowingText;
    }

    /**
     * Ignores filtered and returns the raw line, and getMessages does the same; Minecraft returns
     * the filtered lines when asked.
     */
    public Component getMessage(int line, boolean filtered) { return messages[line]; }

    public Component[] getMessages(boolean filtered) { return messages.clone(); }

    public SignText setMessage(int line, Component message) {
        Component[] next = Arrays.copyOf(messages, messages.length);
        next[line] = message;
        return new SignText(next, color, hasGlowingText);
    }

    public DyeColor getColor() { return color; }

    public SignText setColor(DyeColor color) { return color == this.color ? this : new SignText(messages, color, hasGlowingText); }

    public boolean hasGlowingText() { return hasGlowingText; }

    public SignText setHasGlowingText(boolean glowing) { return glowing == hasGlowingText ? this : new SignText(messages, color, glowing); }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        for (Component c : messages) sb.append(sb.length() == 0 ? "" : " | ").append(c.getString());
        return sb.toString();
    }
}
