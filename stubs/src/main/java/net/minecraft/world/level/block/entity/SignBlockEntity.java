// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.level.block.entity;

import java.util.List;
import java.util.function.UnaryOperator;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** A sign's two faces of text and whether it is waxed against edits. */
public class SignBlockEntity extends BlockEntity {
    private SignText frontText = new SignText();
    private SignText backText = new SignText();
    private boolean isWaxed;

    public SignBlockEntity(BlockPos pos, BlockState state) { super(pos, state); }

    public SignText getText(boolean front) { return front ? frontText : backText; }

    public SignText getFrontText() { return frontText; }

    public SignText getBackText() { return backText; }

    public boolean setText(SignText text, boolean front) {
        if (front) frontText = text;
        else backText = text;
        setChanged();
        return true;
    }

    public boolean updateText(UnaryOperator<SignText> change, boolean front) { return setText(change.apply(getText(front)), front); }

    public boolean setWaxed(boolean waxed) {
        if (isWaxed == waxed) return false;
        isWaxed = waxed;
        setChanged();
        return true;
    }

    public boolean isWaxed() { return isWaxed; }

    @Override
    protected void saveAdditional(ValueOutput output) {
        saveText(output.child("front_text"), frontText);
        saveText(output.child("back_text"), backText);
        output.putBoolean("is_waxed", isWaxed);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        frontText = loadText(input.childOrEmpty("front_text"));
        backText = loadText(input.childOrEmpty("back_text"));
        isWaxed = input.getBooleanOr("is_waxed", false);
    }

    private static void saveText(ValueOutput output, SignText text) {
        // Writes only the unfiltered lines; Minecraft also keeps filtered_messages when they
        // differ.
        output.store("messages", ComponentSerialization.CODEC.listOf(), List.of(text.getMessages(false)));
        // Stores the dye's numeric id; Minecraft's sign text stores the colour by name, such as
        // black.
        output.putInt("color", text.getColor().getId());
        output.putBoolean("has_glowing_text", text.hasGlowingText());
    }

    private static SignText loadText(ValueInput input) {
        SignText text = new SignText().setColor(DyeColor.byId(input.getIntOr("color", DyeColor.BLACK.getId())))
                .setHasGlowingText(input.getBooleanOr("has_glowing_text", false));
        List<Component> lines = input.read("messages", ComponentSerialization.CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < lines.size() && i < 4; i++) text = text.setMessage(i, lines.get(i));
        return text;
    }
}
