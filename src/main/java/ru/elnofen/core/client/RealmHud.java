/*
 * Draws a fixed-width realm summary panel in the top right of the GUI as a Forge layer. extract
 * returns early when there is no player, level, visible HUD or realm. It then refreshes the cached
 * strings and lays out two to four rows: name, population, one status row chosen by priority, and
 * a row of buff labels. refreshTexts rebuilds the translated, width-trimmed strings only when
 * ClientRealmState.version or the active language changes, so most frames skip that work.
 */
package ru.elnofen.core.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.locale.Language;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.gui.overlay.ForgeLayer;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;

/**
 * Компактная сводка реалма в правом верхнем углу: имя, жители,
 * трон/потеря/command/possession, баффы.
 */
public final class RealmHud implements ForgeLayer {

    private RealmHud() {
    }

    public static final Identifier LAYER_ID =
            Identifier.fromNamespaceAndPath("elnofen", "realm");
    /**
     * This single shared instance is the one to register; the constructor is private.
     */
    public static final RealmHud INSTANCE = new RealmHud();

    /** Фиксированная ширина панели. */
    private static final int WIDTH = 118;
    /**
     * Opaque ARGB gold, used for the name, the throne icon and the thirst icon.
     */
    private static final int GOLD = 0xFFFFD75A;

    /**
     * -1 and a null language mark the cache as not yet built.
     */
    private static int textVersion = -1;
    @Nullable
    private static Language textLanguage;
    private static String nameText = "";
    private static String villagersText = "";
    private static String throneText = "";
    private static String lostText = "";
    private static String commandText = "";
    private static String possessionText = "";
    private static String roarText = "";
    private static String feastText = "";
    private static String thirstText = "";

    /** Тексты пересчитываются только при смене версии состояния или языка. */
    private static void refreshTexts(Font font) {
        Language language = Language.getInstance();
        if (textVersion != ClientRealmState.version || textLanguage != language) {
            textVersion = ClientRealmState.version;
            textLanguage = language;
            nameText = TownDraw.trim(font, ClientRealmState.name, WIDTH - 8);
            villagersText = TownDraw.trim(font,
                    Component.translatable("elnofen.realm.hud.villagers",
                            ClientRealmState.alive, ClientRealmState.popCap).getString(),
                    WIDTH - 8);
            // renownTimer is in ticks: 1530 ticks is 76 seconds, shown as 1 and "16"; seconds
            // under 10 get a leading zero, so 1205 ticks shows 1 and "00". A negative timer clamps
            // to 0.
            int seconds = Math.max(0, ClientRealmState.renownTimer) / 20;
            int sec = seconds % 60;
            // Status rows are trimmed to WIDTH - 19 to leave room for the 11-pixel icon beside
            // them; the name and population use WIDTH - 8, the full inner width.
            throneText = TownDraw.trim(font,
                    Component.translatable("elnofen.realm.hud.throne",
                            seconds / 60, (sec < 10 ? "0" : "") + sec),
                    WIDTH - 19);
            lostText = TownDraw.trim(font,
                    Component.translatable("elnofen.realm.hud.lost"), WIDTH - 19);
            commandText = TownDraw.trim(font,
                    Component.translatable("elnofen.realm.hud.command"), WIDTH - 19);
            possessionText = TownDraw.trim(font,
                    Component.translatable("elnofen.realm.hud.possession"), WIDTH - 19);
            // Buff labels are not trimmed here because they share one row; extract trims each one
            // against the space left.
            roarText = Component.translatable("elnofen.realm.hud.roar").getString();
            feastText = Component.translatable("elnofen.realm.hud.feast").getString();
            thirstText = Component.translatable("elnofen.realm.hud.thirst").getString();
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor gg, DeltaTracker dt) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.hud.isHidden()
                || !ClientRealmState.present()) {
            return;
        }
        Font font = minecraft.font;
        refreshTexts(font);

        int lines = 2; // имя + население
        boolean throne = ClientRealmState.onThrone();
        boolean lost = ClientRealmState.flag(128);
        boolean roar = ClientRealmState.flag(16);
        boolean feast = ClientRealmState.flag(32);
        boolean thirst = ClientRealmState.flag(64);
        boolean command = ClientRealmState.flag(4);
        boolean possession = ClientRealmState.flag(8);
        // Only one status row is added however many status flags are set, since only the
        // highest-priority one is drawn.
        if (throne || lost || command || possession) {
            lines++;
        }
        if (roar || feast || thirst) {
            lines++;
        }
        // Each row is 10 pixels plus 6 of padding, so 2 rows give 26 pixels and 4 give 46.
        int h = 6 + lines * 10;
        int x = gg.guiWidth() - WIDTH - 6; // правый верхний угол
        int y = 6;
        TownDraw.panel(gg, x, y, WIDTH, h);

        int tx = x + 4;
        int ty = y + 4;
        int right = tx + WIDTH - 8;

        gg.text(font, nameText, tx, ty, GOLD, false);
        ty += 10;
        gg.text(font, villagersText, tx, ty, 0xFFE6E9EC, false);
        ty += 10;
        // Priority is lost, then throne, then command, then possession; only the first flag set in
        // that order is drawn.
        if (lost) {
            TownDraw.icon(gg, font, Mood.CRY, tx, ty - 1, 0xFFFF6A4D);
            gg.text(font, lostText, tx + 11, ty, 0xFFFF6A4D, false);
            ty += 10;
        } else if (throne) {
            TownDraw.icon(gg, font, Mood.ALTAR, tx, ty - 1, GOLD);
            gg.text(font, throneText, tx + 11, ty, 0xFFE6E9EC, false);
            ty += 10;
        } else if (command) {
            TownDraw.icon(gg, font, Mood.EYE, tx, ty - 1, 0xFF4FB8FF);
            gg.text(font, commandText, tx + 11, ty, 0xFFE6E9EC, false);
            ty += 10;
        } else if (possession) {
            TownDraw.icon(gg, font, Mood.MOON, tx, ty - 1, 0xFF4FB8FF);
            gg.text(font, possessionText, tx + 11, ty, 0xFFE6E9EC, false);
            ty += 10;
        }
        // Buffs are placed left to right. Feast and thirst are drawn only if their 11-pixel icon
        // still starts before the right edge, and each label is trimmed to the space that remains.
        if (roar || feast || thirst) {
            int bx = tx;
            if (roar) {
                TownDraw.icon(gg, font, Mood.STRONG, bx, ty - 1, 0xFF5FD37A);
                bx += 11;
                TownDraw.trimmed(gg, font, roarText, bx, ty, right - bx, 0xFF9AA0A8);
                // Advances by the untrimmed label width plus a 6-pixel gap, so a long label can
                // push the next buff past the bounds check.
                bx += font.width(roarText) + 6;
            }
            if (feast && bx + 11 < right) {
                TownDraw.icon(gg, font, Mood.FOOD, bx, ty - 1, 0xFF5FD37A);
                bx += 11;
                TownDraw.trimmed(gg, font, feastText, bx, ty, right - bx, 0xFF9AA0A8);
                bx += font.width(feastText) + 6;
            }
            if (thirst && bx + 11 < right) {
                TownDraw.icon(gg, font, Mood.PARTY, bx, ty - 1, GOLD);
                bx += 11;
                TownDraw.trimmed(gg, font, thirstText, bx, ty, right - bx, 0xFF9AA0A8);
            }
        }
    }
}
