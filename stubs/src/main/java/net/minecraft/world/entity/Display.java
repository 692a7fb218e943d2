// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A display entity: no physics, shown only. */
public abstract class Display extends Entity {
    protected Display(EntityType<?> type, Level level) {
        super(type, level);
        noPhysics = true;
    }

    /** A floating text label; its text, background and flags come from saved data ("text", "background"...). */
    public static class TextDisplay extends Display {
        private Component text = Component.empty();
        private int background = 0x40000000;
        private String billboard = "fixed";

        public TextDisplay(EntityType<?> type, Level level) { super(type, level); }

        public Component getText() { return text; }
        public void setText(Component c) { text = c; }
        public int getBackgroundColor() { return background; }

        @Override protected void readAdditionalSaveData(ValueInput input) {
            input.read("text", ComponentSerialization.CODEC).ifPresent(c -> text = c);
            background = input.getIntOr("background", background);
            billboard = input.getStringOr("billboard", billboard);
        }
        @Override protected void addAdditionalSaveData(ValueOutput output) {
            output.store("text", ComponentSerialization.CODEC, text);
            output.putInt("background", background);
            output.putString("billboard", billboard);
        }
    }
}
