/*
 * Modal dialog for one server question: it shows the question text and its options, sends the
 * chosen option index back, and closes. The constructor only copies the message. init() lays the
 * screen out, and it must run before drawing or hit-testing because the split lines, row list and
 * strip count start empty. There are two layouts. Exactly two short options become two wax seals
 * side by side. Otherwise each option is a row, except the first neutral one, which becomes a seal
 * in the left slot. optionAt() does the hit-testing for both hover drawing and clicks, and
 * answer() sends at most one reply.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

import ru.elnofen.core.realm.RealmNet;
import ru.elnofen.forge.Network;

/**
 * Модалка развилки - всплывает посреди экрана и ждёт ответа
 */
public final class ChoiceScreen extends Screen {

    private static final int W = 232;
    /**
     * The panel texture has a head TOP tall and a tail BASE_H - TOP = 42 tall; mids strips, each
     * MID tall, go between them, so the height is BASE_H + mids * MID.
     */
    private static final int BASE_H = 108;
    private static final int TOP = 66;
    private static final int MID = 12;
    private static final int TEXT_X = 54;
    private static final int TEXT_Y = 19;
    private static final int TEXT_W = 168;
    private static final int LINE = 10;
    private static final int BTN_W = 78;
    private static final int BTN_H = 22;
    private static final int ROW_X = 18;
    private static final int ROW_Y = 46;
    private static final int ROW_W = 196;
    private static final int ROW_H = 18;
    private static final int ROW_STEP = 20;
    /**
     * Widest label in pixels that still fits on a seal; above it the two options fall back to
     * rows.
     */
    private static final int SEAL_W = 46;

    /**
     * Static cache of texture lookups shared by every instance, keyed by texture name. A stored
     * null means the resource is missing, so containsKey tells "not checked yet" apart from
     * "checked and absent", and the resource manager is asked once per name.
     */
    private static final Map<String, Identifier> ART = new HashMap<>();
    private static final Identifier ADVISOR_SKIN =
            Identifier.fromNamespaceAndPath("elnofen", "textures/entity/villager/advisor.png");

    private static final Component TO_ADVISOR = Component.translatable("elnofen.realm.question.to_advisor");
    private static final Component HINT = Component.translatable("elnofen.realm.question.hint");

    private final int questionId;
    private final Component text;
    private final List<Component> options;
    private final int timeoutTicks;
    private final long openedMs;
    /**
     * Set on the first answer or on a server close; from then on answer() ignores clicks and keys.
     */
    private boolean answered;

    private List<FormattedCharSequence> lines = List.of();
    private boolean wax;
    /**
     * Index of the option shown as the left seal in row mode, or -1 when there is none.
     */
    private int alt = -1;
    /**
     * Option indices shown as rows, in order; entries are option indices, not row positions.
     */
    private final List<Integer> rows = new ArrayList<>();
    private int mids;
    private String[] heads = new String[0];
    private String[] tails = new String[0];
    /**
     * Per option: true when its label does not fit and gets trimmed, so hovering shows the full
     * text as a tooltip.
     */
    private boolean[] cut = new boolean[0];
    private List<FormattedCharSequence> hintLines = List.of();

    public ChoiceScreen(RealmNet.S2CQuestion msg) {
        super(msg.title());
        this.questionId = msg.id();
        this.text = msg.text();
        this.options = msg.options();
        this.timeoutTicks = msg.timeoutTicks();
        this.openedMs = Util.getMillis();
    }

    public int questionId() {
        return questionId;
    }

    @Nullable
    private static Identifier art(String name) {
        // null = нет текстуры, тогда рисуем плейсхолдер
        if (!ART.containsKey(name)) {
            Identifier id = Identifier.fromNamespaceAndPath(
                    "elnofen", "textures/gui/decision/" + name + ".png");
            ART.put(name, Minecraft.getInstance().getResourceManager().getResource(id).isPresent() ? id : null);
        }
        return ART.get(name);
    }

    @Nullable
    private static Identifier advisorSkin() {
        // Shares the texture cache under a key that none of the art() names use.
        if (!ART.containsKey("@advisor")) {
            ART.put("@advisor", Minecraft.getInstance().getResourceManager().getResource(ADVISOR_SKIN).isPresent()
                    ? ADVISOR_SKIN : null);
        }
        return ART.get("@advisor");
    }

    private static boolean neutral(Component o) {
        // Only translatable options can be neutral; a literal label never is, whatever its text.
        return o.getContents() instanceof TranslatableContents tc
                && (tc.getKey().endsWith(".wait") || tc.getKey().endsWith(".later"));
    }

    @Override
    protected void init() {
        this.lines = font.split(text, TEXT_W);
        // Wax mode needs exactly two options, each no wider than SEAL_W pixels.
        this.wax = options.size() == 2
                && font.width(options.get(0)) <= SEAL_W
                && font.width(options.get(1)) <= SEAL_W;

        // Layout state is reset and rebuilt because init runs again whenever the screen size
        // changes.
        rows.clear();
        alt = -1;
        if (!wax) {
            for (int i = 0; i < options.size(); i++) {
                // Only the first neutral option becomes alt; any later neutral option goes into
                // the rows.
                if (alt < 0 && neutral(options.get(i))) {
                    alt = i;
                } else {
                    rows.add(i);
                }
            }
        }

        // высота содержимого определяет число средних полос панели
        int content = wax
                ? TEXT_Y + Math.max(3, lines.size()) * LINE + 6
                : rowsTopRel() + rows.size() * ROW_STEP + 2;
        // Ceiling division of the height beyond the head into MID strips. Example in row mode with
        // 4 text lines and 3 rows: rows start at max(46, 19 + 40 + 4) = 63, content = 63 + 60 + 2
        // = 125, (125 - 66 + 11) / 12 = 5 strips, so the panel is 168 tall. Short content can give
        // a negative quotient, which Math.max turns into 0.
        this.mids = Math.max(0, (content - TOP + MID - 1) / MID);

        int n = options.size();
        this.heads = new String[n];
        this.tails = new String[n];
        this.cut = new boolean[n];
        for (int i = 0; i < n; i++) {
            String full = options.get(i).getString();
            // Splits at a space, em dash, space. The check dash > 0 keeps a separator at index 0
            // as part of the head, and dash + 3 skips all three characters.
            int dash = full.indexOf(" \u2014 ");
            this.heads[i] = dash > 0 ? full.substring(0, dash) : full;
            this.tails[i] = dash > 0 ? full.substring(dash + 3) : "";
            boolean crimson = wax || i == alt;
            // The limits match the widths used when drawing: 44 = BTN_W - 34 for seal labels, 150
            // for the row head and 214 for the scaled row tail.
            this.cut[i] = crimson ? font.width(full) > 44
                    : font.width(heads[i]) > 150 || font.width(tails[i]) > 214;
        }
        // The hint is wrapped to the panel width and drawn under the panel.
        this.hintLines = font.split(HINT, W);
    }

    /** Верх строк вариантов относительно панели: под текстом вопроса */
    private int rowsTopRel() {
        // Rows start at ROW_Y, or 4 pixels below the last text line when the text runs past it.
        return Math.max(ROW_Y, TEXT_Y + lines.size() * LINE + 4);
    }

    private int panelHeight() {
        return BASE_H + mids * MID;
    }

    private int panelX() {
        return width / 2 - W / 2;
    }

    private int panelY() {
        return height / 2 - panelHeight() / 2;
    }

    private int rowsTop() {
        return panelY() + rowsTopRel();
    }

    private int buttonX(int i) {
        // Slot 0 is the left seal and any other index is the right one; the alt seal always takes
        // the left slot.
        return panelX() + (i == 0 ? 20 : 108);
    }

    private int buttonY() {
        return panelY() + panelHeight() - 30;
    }

    /** Индекс варианта, под которым курсор, или -1 */
    private int optionAt(double mx, double my) {
        int by = buttonY();
        if (wax) {
            for (int i = 0; i < 2; i++) {
                int bx = buttonX(i);
                if (mx >= bx && mx < bx + BTN_W && my >= by && my < by + BTN_H) {
                    return i;
                }
            }
        } else {
            int x = panelX() + ROW_X;
            int top = rowsTop();
            for (int r = 0; r < rows.size(); r++) {
                int y = top + r * ROW_STEP;
                if (mx >= x && mx < x + ROW_W && my >= y && my < y + ROW_H) {
                    return rows.get(r);
                }
            }
            int bx = buttonX(0);
            if (alt >= 0 && mx >= bx && mx < bx + BTN_W && my >= by && my < by + BTN_H) {
                return alt;
            }
        }
        return -1;
    }

    private void answer(int idx) {
        // The guard makes sure the server gets at most one reply; the L key passes -1 here.
        if (answered) {
            return;
        }
        answered = true;
        Network.sendToServer(new RealmNet.C2SAnswer(questionId, idx));
        minecraft.getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.UI_BUTTON_CLICK.value(), 1.0F));
        onClose();
    }

    /** Закрытие по команде сервера, без отправки ответа */
    public void onClosed() {
        answered = true; // закрыть без ответа
        onClose();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        // Dims the world behind the modal with translucent black.
        gg.fill(0, 0, width, height, 0x50000000);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor gg, int mouseX, int mouseY, float partialTick) {
        int x = panelX();
        int y = panelY();
        int h = panelHeight();

        Identifier panel = art("panel");
        Identifier mid = art("panel_mid");
        if (panel != null) {
            // три части в одной текстуре: головная, тело и хвост
            gg.blit(RenderPipelines.GUI_TEXTURED, panel, x, y, 0, 0,
                    W, TOP, W, TOP, W, BASE_H, -1);
            for (int i = 0; i < mids; i++) {
                if (mid != null) {
                    gg.blit(RenderPipelines.GUI_TEXTURED, mid, x, y + TOP + i * MID, 0, 0,
                            W, MID, W, MID, W, MID, -1);
                } else { // fallback когда середины нет
                    // Without a middle texture, the 12 rows just above the tail are repeated as
                    // the strip.
                    gg.blit(RenderPipelines.GUI_TEXTURED, panel, x, y + TOP + i * MID, 0, TOP - 12,
                            W, MID, W, MID, W, BASE_H, -1);
                }
            }
            int tail = BASE_H - TOP;
            // The tail is taken from v = TOP and moved down by all the inserted strips.
            gg.blit(RenderPipelines.GUI_TEXTURED, panel, x, y + TOP + mids * MID, 0, TOP,
                    W, tail, W, tail, W, BASE_H, -1);
        } else {
            // TownDraw.panel draws the panel when there is no panel texture.
            TownDraw.panel(gg, x, y, W, h);
        }

        // заголовок, обрезанный по ширине
        TownDraw.trimmed(gg, font, title, x + 22, y + 5, 120, 0xFFFFC83C);

        // подпись справа от заголовка и портрет советника
        gg.text(font, TO_ADVISOR, x + W - 8 - font.width(TO_ADVISOR), y + 5, 0xFF9AA0A8, false);
        Identifier medallion = art("medallion");
        if (medallion != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, medallion, x + 12, y + 20, 0, 0,
                    36, 36, 36, 36, 36, 36, -1);
        }
        Identifier advisor = advisorSkin();
        if (advisor != null) {
            // Takes the face from the standard 64×64 skin layout, region (8,8), and stretches it
            // 3× to 24×30.
            gg.blit(RenderPipelines.GUI_TEXTURED, advisor, x + 18, y + 23, 8, 8, 24, 30, 8, 10, 64, 64, -1);
            // Draws the hat overlay region (40,8) of the skin over the face at the same place.
            gg.blit(RenderPipelines.GUI_TEXTURED, advisor, x + 18, y + 23, 40, 8, 24, 30, 8, 10, 64, 64, -1);
        }

        for (int i = 0; i < lines.size(); i++) {
            gg.text(font, lines.get(i), x + TEXT_X, y + TEXT_Y + i * LINE, 0xFF333333, false);
        }

        // Computed once per frame and used for the row highlight, the seals and the tooltip.
        int hover = optionAt(mouseX, mouseY);
        int by = buttonY();
        if (wax) {
            for (int i = 0; i < 2; i++) {
                seal(gg, i == 0 ? "btn_yes" : "btn_no", buttonX(i), by, options.get(i), hover == i);
            }
        } else {
            int top = rowsTop();
            for (int r = 0; r < rows.size(); r++) {
                int idx = rows.get(r);
                row(gg, x + ROW_X, top + r * ROW_STEP, idx, hover == idx);
            }
            if (alt >= 0) {
                seal(gg, "btn_alt", buttonX(0), by, options.get(alt), hover == alt);
            }
        }

        if (timeoutTicks > 0) {
            // Elapsed ticks come from wall-clock milliseconds at 50 ms per tick. Example:
            // timeoutTicks 600 after 10 s gives elapsed 200, left 400, fill = 138 * 400 / 600 = 92
            // pixels inside the 140-pixel frame.
            long elapsed = (Util.getMillis() - openedMs) / 50L;
            int left = (int) Math.max(0, timeoutTicks - elapsed);
            int tx = x + 46;
            int ty = y + h - 6;
            int fill = (int) (138L * left / Math.max(1, timeoutTicks));
            if (fill > 0) {
                gg.fill(tx + 1, ty + 1, tx + 1 + fill, ty + 5, 0xFF4FB8FF);
            }
            Identifier timer = art("timer");
            if (timer != null) {
                gg.blit(RenderPipelines.GUI_TEXTURED, timer, tx, ty, 0, 0, 140, 6, 140, 6, 140, 6, -1);
            } else {
                gg.outline(tx, ty, 140, 6, 0xFF3A4450);
            }
            int seconds = left / 20;
            // Minutes and zero-padded seconds, so 65 s reads "1:05".
            String clock = seconds / 60 + ":" + (seconds % 60 < 10 ? "0" : "") + (seconds % 60);
            gg.text(font, clock, x + W - 12 - font.width(clock), y + h - 17, 0xFF9AA0A8, false);
        }

        // The tooltip shows only for trimmed labels; the bounds check keeps an index from running
        // past cut.
        if (hover >= 0 && hover < cut.length && cut[hover]) {
            gg.setTooltipForNextFrame(font, font.split(options.get(hover), 220), mouseX, mouseY);
        }

        super.extractRenderState(gg, mouseX, mouseY, partialTick);

        // The hint lines go below the panel, 4 pixels under its bottom edge.
        for (int i = 0; i < hintLines.size(); i++) {
            gg.text(font, hintLines.get(i), x, y + h + 4 + i * LINE, 0xFF9AA0A8, false);
        }
    }

    /** Сургучная кнопка (при наведении - текстура с суффиксом _hi) */
    private void seal(GuiGraphicsExtractor gg, String name, int bx, int by, Component label, boolean hover) {
        // Uses the texture named with a _hi suffix on hover; if that texture is missing, a flat
        // fill is drawn instead.
        Identifier btn = art(name + (hover ? "_hi" : ""));
        if (btn != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, btn, bx, by, 0, 0,
                    BTN_W, BTN_H, BTN_W, BTN_H, BTN_W, BTN_H, -1);
        } else {
            gg.fill(bx, by, bx + BTN_W, by + BTN_H, hover ? 0xFF404040 : 0xFF202020);
        }
        // The label starts 30 pixels into the seal and is trimmed to 44 pixels, the same width
        // init tests.
        TownDraw.trimmed(gg, font, label, bx + 30, by + 7, BTN_W - 34, hover ? 0xFFFFFFFF : 0xFFE6E9EC);
    }

    /** Строка варианта: номер, заголовок и пояснение мелким шрифтом */
    private void row(GuiGraphicsExtractor gg, int rx, int ry, int idx, boolean hover) {
        Identifier tex = art(hover ? "row_hi" : "row");
        if (tex != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, tex, rx, ry, 0, 0,
                    ROW_W, ROW_H, ROW_W, ROW_H, ROW_W, ROW_H, -1);
        } else {
            gg.fill(rx, ry, rx + ROW_W, ry + ROW_H, hover ? 0x44000000 : 0x22000000);
        }
        // The number drawn is idx + 1, which is also the digit key that picks this option. Number
        // textures exist only as num_1..num_9; other options, or a missing texture, fall back to
        // plain text.
        Identifier num = idx < 9 ? art("num_" + (idx + 1)) : null;
        if (num != null) {
            gg.blit(RenderPipelines.GUI_TEXTURED, num, rx + 5, ry + 6, 0, 0,
                    5, 7, 5, 7, 5, 7, -1);
        } else {
            gg.text(font, String.valueOf(idx + 1), rx + 5, ry + 5, 0xFFFFFFFF, false);
        }

        // Guarded in case init has not yet sized the arrays.
        String head = idx < heads.length ? heads[idx] : "";
        String tail = idx < tails.length ? tails[idx] : "";
        int color = hover ? 0xFF000000 : 0xFF333333;
        TownDraw.trimmed(gg, font, head, rx + 42, ry + 2, 150, color);
        if (!tail.isEmpty()) {
            // пояснение уменьшенным шрифтом
            gg.pose().pushMatrix();
            gg.pose().translate(rx + 42, ry + 10);
            // At 0.7 scale, the 214-unit trim width covers about 150 screen pixels, in line with
            // the head.
            gg.pose().scale(0.7F, 0.7F);
            TownDraw.trimmed(gg, font, tail, 0, 0, 214, 0xFF666666);
            gg.pose().popMatrix();
        }
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Only the left button picks an option; other clicks go to the base screen.
        if (event.button() == 0) {
            int i = optionAt(event.x(), event.y());
            if (i >= 0) {
                answer(i);
                return true;
            }
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // Keys 1 to 9 have consecutive codes, so key 1 gives option 0. Any option can be picked
        // this way, the neutral one included.
        int digit = event.key() - GLFW.GLFW_KEY_1;
        if (digit >= 0 && digit < options.size()) { // цифры выбирают вариант по номеру
            answer(digit);
            return true;
        }
        // Y and N work with any two options, not only in wax mode.
        if (event.key() == GLFW.GLFW_KEY_Y && options.size() == 2) {
            answer(0);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_N && options.size() == 2) {
            answer(1);
            return true;
        }
        if (event.key() == GLFW.GLFW_KEY_L) { // ответ без выбора варианта
            answer(-1);
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public boolean isPauseScreen() {
        return false; // игра не ставится на паузу
    }

    @Override
    public boolean isInGameUi() {
        return true;
    }

    /** Точка входа из ClientSink сети: открыть на клиенте */
    public static void show(RealmNet.S2CQuestion msg) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null) {
            return; // не в мире
        }
        Screen current = minecraft.gui.screen();
        if (!msg.open()) {
            // сервер закрывает уже открытую развилку
            // чужую развилку не трогаем
            if (current instanceof ChoiceScreen open && open.questionId == msg.id()) {
                open.onClosed();
            }
            return;
        }
        // поверх других экранов не открываем
        if (current == null || current instanceof ChoiceScreen) {
            minecraft.gui.setScreen(new ChoiceScreen(msg));
        }
    }
}
