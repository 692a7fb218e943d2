// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** A named key binding; presses are counted until {@link #consumeClick()} takes them. */
public class KeyMapping {
    private static final List<KeyMapping> ALL = new CopyOnWriteArrayList<>();
    private final String name;
    private final InputConstants.Type type;
    private final Category category;
    private int key;
    private boolean down;
    private int clickCount;

    public KeyMapping(String name, InputConstants.Type type, int key, Category category) {
        this.name = name;
        this.type = type;
        this.key = key;
        this.category = category;
        ALL.add(this);
    }

    public String getName() { return name; }
    public Category getCategory() { return category; }
    public int getKey() { return key; }
    public void setKey(int key) { this.key = key; }
    public boolean isDown() { return down; }

    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    /** A press and release of the key, on every mapping bound to it. */
    public static void click(int key) {
        for (KeyMapping m : ALL) {
            if (m.key == key) {
                m.setDown(true);
                m.setDown(false);
            }
        }
    }

    /** The bound key's name: the letter or digit, otherwise its code. */
    public Component getTranslatedKeyMessage() {
        boolean printable = (key >= '0' && key <= '9') || (key >= 'A' && key <= 'Z');
        return Component.literal(printable ? String.valueOf((char) key) : key == ' ' ? "Space" : "#" + key);
    }

    /** A group of key bindings in the controls list. */
    public record Category(Identifier id) {
        public static final Category MOVEMENT = register(Identifier.withDefaultNamespace("movement"));

        public static Category register(Identifier id) { return new Category(id); }
    }
}
