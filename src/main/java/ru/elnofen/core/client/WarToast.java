package ru.elnofen.core.client;

import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.toasts.Toast;
import net.minecraft.client.gui.components.toasts.ToastManager;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import ru.elnofen.forge.Network;

/**
 * A styled toast notification drawn on Mojang's own {@code toastManager},
 * re-skinned with a per-kind accent colour and a thematic icon. Title is
 * coloured; body wraps to up to a few lines. Queue one via
 * {@link #show(Network.S2CToast)}.
 */
public final class WarToast implements Toast {
    private static final int WIDTH = 160;
    private static final int MIN_HEIGHT = 32;
    /** Text column x (icon gutter ends here) and max wrap width. */
    private static final int TEXT_X = 30;
    /**
     * Wrap width 124 leaves a 6 px right margin, so text runs from x 30 to 154 inside the 160-wide
     * card.
     */
    private static final int TEXT_W = WIDTH - 36;
    /** Vertical step between lines. */
    private static final int LINE_H = 10;
    /** Hard cap on wrapped lines per block. Anything past this is clipped. */
    private static final int MAX_LINES = 3;
    /** How long the toast stays fully on screen, in ms. */
    private static final double SHOW_MS = 5000.0;

    // Light gray body text.
    private static final int C_TEXT = 0xFFE8E8E8;

    private final Component title;
    private final Component text;
    private final int kind;
    private final ItemStack icon;

    /** Pre-wrapped lines, filled by layout() at creation. */
    private List<FormattedCharSequence> titleLines = List.of();
    private List<FormattedCharSequence> textLines = List.of();
    private int height = MIN_HEIGHT;
    private Visibility visibility = Visibility.SHOW;

    public WarToast(Component title, Component text, int kind) {
        this.title = title;
        this.text = text;
        this.kind = kind;
        // A thematic item stands in for the kind (other kinds use a book).
        this.icon = new ItemStack(switch (kind) {
            // Kinds 1 to 3 match the accent colours in barColor, and any other value gets the book
            // here and blue there.
            case 2 -> Items.IRON_SWORD;
            case 3 -> Items.EMERALD;
            case 1 -> Items.BELL;
            default -> Items.BOOK;
        });
        // Wrap + size once at creation.
        layout(Minecraft.getInstance().font);
    }

    /** Wrap the title/body to the text column and resize the box to fit, capping
        each block to {@link #MAX_LINES}. */
    private void layout(Font font) {
        titleLines = font.split(title, TEXT_W);
        // An empty body is not wrapped, so it adds no rows to the height.
        textLines = text.getString().isEmpty() ? List.of() : font.split(text, TEXT_W);
        int n = Math.min(MAX_LINES, titleLines.size()) + Math.min(MAX_LINES, textLines.size());
        // The rows get 8 px of padding above and 6 px below, with title and body each capped at
        // MAX_LINES. Two title lines and three body lines give 8 + 50 + 6 = 64, while a single
        // title line gives 24, raised to 32.
        height = Math.max(MIN_HEIGHT, 8 + n * LINE_H + 6);
    }

    /** Per-kind accent colour: 1 orange · 2 red · 3 green · otherwise blue. */
    public static int barColor(int kind) {
        return switch (kind) {
            case 1 -> 0xFFFFC040;
            case 2 -> 0xFFE03030;
            case 3 -> 0xFF40D070;
            default -> 0xFF60A8FF;
        };
    }

    @Override public int width() { return WIDTH; }
    @Override public int height() { return height; }

    @Override public Visibility getWantedVisibility() { return visibility; }

    /** Keeps the toast shown for {@link #SHOW_MS}, scaled by the manager's
        notification display time multiplier, then hides it. */
    @Override
    public void update(ToastManager manager, long fullyVisibleForMs) {
        // With a multiplier of 2 the toast stays fully shown for 10000 ms before it is hidden.
        visibility = fullyVisibleForMs < SHOW_MS * manager.getNotificationDisplayTimeMultiplier()
                ? Visibility.SHOW : Visibility.HIDE;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, Font font, long fullyVisibleForMs) {
        int w = width();
        int h = height();
        int bar = barColor(kind);

        // Dark card + coloured left accent band + a small badge.
        TownDraw.panel(gg, 0, 0, w, h, TownDraw.Panel.DARK);
        gg.fill(2, 2, 5, h - 2, bar);

        // Painted badge (TownDraw.toastIcon); falls back to the item icon when
        // it isn't drawn.
        if (!TownDraw.toastIcon(gg, kind, 9, h / 2 - 8)) {
            // h / 2 - 8 centres a 16 px item icon vertically, so at the minimum height of 32 it
            // sits at y 8.
            gg.item(icon, 9, h / 2 - 8);
        }

        // Coloured title, then the wrapped body below it, each clipped to MAX_LINES.
        int y = 7;
        // These are the same caps as in layout(), so the drawn rows never exceed the height
        // reserved for them.
        int tl = Math.min(MAX_LINES, titleLines.size());
        for (int i = 0; i < tl; i++) {
            gg.text(font, titleLines.get(i), TEXT_X, y, bar, false);
            y += LINE_H;
        }
        int bl = Math.min(MAX_LINES, textLines.size());
        for (int i = 0; i < bl; i++) {
            gg.text(font, textLines.get(i), TEXT_X, y, C_TEXT, false);
            y += LINE_H;
        }
    }

    public static void show(Network.S2CToast msg) {
        Minecraft.getInstance().gui.toastManager()
                .addToast(new WarToast(msg.title(), msg.text(), msg.kind()));
    }
}
