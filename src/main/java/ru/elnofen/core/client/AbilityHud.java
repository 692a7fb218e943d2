package ru.elnofen.core.client;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.item.ItemStack;
import net.minecraftforge.client.gui.overlay.ForgeLayer;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.TeamNet;

/**
 * Нижняя полоса: иконка класса, ячейки 1–4 с оверлеем кулдауна, обратным
 * отсчётом и вспышкой готовности, клавишей под ячейкой; закрытая ячейка
 * затемнена значком запрета; над ячейками — полоса каста и строка отказа.
 * Состояние целиком клиентское.
 */
public final class AbilityHud implements ForgeLayer {

    public static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("elnofen", "abilities");
    public static final AbilityHud INSTANCE = new AbilityHud();

    private AbilityHud() {}

    private static final int MARGIN = 8;
    private static final int SLOT = 20;
    private static final int SLOT_PITCH = 24;
    private static final int ICON_GAP = 22;
    private static final int KEY_HINT_H = 10;
    private static final int CAST_BAR_W = 70;
    private static final int CAST_BAR_H = 4;
    private static final long SHAKE_MS = 300L;
    private static final long STATUS_MS = 1200L;
    /** Отступ строки команды над ячейками. */
    private static final int TEAM_LINE_OFFSET = 32 - 1;
    private static final int LOCK_OVERLAY   = 0xA0000000;
    private static final int SWEEP_OVERLAY  = 0x90000000;
    private static final int READY_FLASH    = 0x60FFFFFF;
    private static final long READY_FLASH_MS = 350L;

    /** Per-slot state, indexed by slot number. */
    private static final int SLOTS = 5;
    private static final long[] FAIL_MS = new long[SLOTS];
    private static final long[] READY_MS = new long[SLOTS];
    private static final boolean[] WAS_COOLING = new boolean[SLOTS];

    /** Latest refusal, with its deadline; {@code null} keeps the line hidden. */
    private static @Nullable Component status;
    private static long statusUntilMs;

    /** How often the key hints are re-read from the bindings. */
    private static final long KEY_HINT_REFRESH_MS = 1000L;

    private static final ItemStack[] ICONS = new ItemStack[SLOTS];
    /** Texture art per slot; {@code null} falls back to the item icon. */
    private static final Identifier[] TEX = new Identifier[SLOTS];
    /** Bound key's name, cut to three characters. */
    private static final String[] KEY_HINT = new String[SLOTS];
    /** Per-ability art - present file wins, absent falls back to the item icon. */
    private static final Map<String, Identifier> ART = new HashMap<>();

    private static long keyHintMs;

    /** Resolved ability art texture, cached per id; {@code null} when the file is missing. */
    public static @Nullable Identifier abilityArt(String id) {
        if (!ART.containsKey(id)) {
            Identifier tex = Identifier.fromNamespaceAndPath("elnofen", "textures/gui/ability/" + id + ".png");
            ART.put(id, Minecraft.getInstance().getResourceManager().getResource(tex).isPresent() ? tex : null);
        }
        return ART.get(id);
    }
    private static final Component CAST_LABEL = Component.translatable("elnofen.class.hud.cast");
    private static @Nullable PlayerSpec iconSpec;
    /** {@link ClientClassState#version} at the last icon rebuild. */
    private static int iconClassVersion = -1;
    private static ItemStack specIcon = ItemStack.EMPTY;
    /** Teammate nameplate, rebuilt only when the roster version ticks. */
    private static @Nullable Component teamLine;
    private static int teamLineVersion = -1;

    /**
     * A zero code is ignored, so only a nonzero result shakes the cell and replaces the refusal
     * line.
     */
    public static void onResult(ClassNet.S2CAbilityResult msg) {
        if (msg.code() == 0) return;
        long now = Util.getMillis();
        // The clamp keeps any slot number from the message inside the five-entry arrays. Values
        // below 1 land on index 0, which the draw loop never reads.
        int slot = Mth.clamp(msg.slot(), 0, 4);
        FAIL_MS[slot] = now;
        // The message's seconds value fills the translated refusal text.
        status = Component.translatable(Abilities.resultKey(msg.code()), msg.seconds());
        statusUntilMs = now + STATUS_MS;
    }

    /**
     * The version fields go back to -1 so the next frame rebuilds the icons and the team line from
     * scratch.
     */
    public static void clear() {
        status = null;
        statusUntilMs = 0;
        iconSpec = null;
        iconClassVersion = -1;
        specIcon = ItemStack.EMPTY;
        teamLine = null;
        teamLineVersion = -1;
        for (int slot = 0; slot < SLOTS; slot++) {
            FAIL_MS[slot] = 0;
            READY_MS[slot] = 0;
            WAS_COOLING[slot] = false;
            ICONS[slot] = null;
            TEX[slot] = null;
        }
    }

    private static void refreshIcons(@Nullable PlayerSpec spec, long now) {
        // Rebuild when the spec object changes or the class state version moves. Clearing
        // WAS_COOLING stops a new loadout from flashing "ready" for the old one's cooldowns.
        if (iconSpec != spec || iconClassVersion != ClientClassState.version) {
            iconSpec = spec;
            iconClassVersion = ClientClassState.version;
            specIcon = spec == null ? ItemStack.EMPTY
                    : new ItemStack(spec.icon);
            for (int slot = 1; slot < SLOTS; slot++) {
                Ability ability = ClientClassState.ability(slot);
                ICONS[slot] = ability == null ? null : new ItemStack(ability.icon());
                TEX[slot] = ability == null ? null : abilityArt(ability.id());
                WAS_COOLING[slot] = false;
            }
            keyHintMs = 0L; // force the key hints to refresh
        }
        if (now - keyHintMs > KEY_HINT_REFRESH_MS) {
            keyHintMs = now;
            for (int slot = 1; slot < SLOTS; slot++) {
                var name = ClientKeys.keyName(slot).getString();
                // Long key names are cut to three characters to fit under a 20 px cell, e.g.
                // "Space" becomes "Spa".
                KEY_HINT[slot] = name.length() > 3 ? name.substring(0, 3) : name;
            }
        }
    }

    @Override
    public void extract(GuiGraphicsExtractor gg, DeltaTracker dt) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.hud.isHidden()) return;
        // Full-screen flash from the effects player.
        int flash = FxPlayer.flashColor();
        // The flash is drawn first, so the whole HUD stays on top of it.
        if (flash != 0) gg.fill(0, 0, gg.guiWidth(), gg.guiHeight(), flash);
        Font font = minecraft.font;
        int x0 = MARGIN;
        // Cells sit above the margin and the key-hint row. With a GUI height of 240: 240 - 8 - 20
        // - 10 = 202.
        int slotY = gg.guiHeight() - MARGIN - SLOT - KEY_HINT_H;
        // The team line is drawn before the class check, so it shows even when no cells do.
        teamLine(gg, font, x0, slotY - TEAM_LINE_OFFSET);

        PlayerSpec spec = ClientClassState.spec;
        // Slot 4 shows once it is unlocked, even without a class.
        boolean extra = ClientClassState.unlocked(4);
        if (spec == null && !extra) return;
        long now = Util.getMillis();
        refreshIcons(spec, now);
        if (spec != null) gg.item(specIcon, x0, slotY + 2);

        int castSlot = FxPlayer.castSlot();
        // The column counts only drawn cells, so skipped slots leave no gap. Slot 4 alone sits
        // directly after the class icon.
        int column = 0;
        for (int slot = 1; slot < SLOTS; slot++) {
            // A class shows its own 1-3; slot 4 shows whenever it is unlocked.
            if (slot == 4 ? !extra : spec == null) continue;
            Ability ability = ClientClassState.ability(slot);
            // Cell position is 8 + 22 + column * 24, e.g. the third drawn cell starts at x = 78.
            int x = x0 + ICON_GAP + column++ * SLOT_PITCH;
            long sinceFail = now - FAIL_MS[slot];
            if (sinceFail < SHAKE_MS) { // refused press — brief lateral shake
                // The shake swings up to ±2 px, about two periods within the 300 ms window.
                x += Math.round(2.0F * Mth.sin(sinceFail / 25.0));
            }
            TownDraw.panel(gg, x, slotY, SLOT, SLOT);
            // Locked cell gets a dark overlay and a muted lock mark.
            boolean locked = ability == null || !ClientClassState.unlocked(slot);
            var icon = ICONS[slot];
            Identifier art = TEX[slot];
            // Texture art takes precedence over the item icon. The whole 16×16 texture is drawn at
            // the cell's inner offset.
            if (art != null) {
                gg.blit(RenderPipelines.GUI_TEXTURED, art,
                        x + 2, slotY + 2, 0f, 0f, 16, 16, 16, 16, 16, 16, 0xFFFFFFFF);
            } else if (icon != null) gg.item(icon, x + 2, slotY + 2);
            if (locked) {
                gg.fill(x + 1, slotY + 1, x + SLOT - 1, slotY + SLOT - 1, LOCK_OVERLAY);
                TownDraw.icon(gg, font, Mood.NO, x + 2, slotY + 6, 0xFF6A7078);
            } else {
            String id = ability.id();
            int left = ClientClassState.cooldownLeft(id);
            int total = ClientClassState.cooldownTotal(id);
            // Both values must be positive; a zero total would otherwise divide by zero below.
            if (left > 0 && total > 0) {
                WAS_COOLING[slot] = true;
                // Cooldown — darkening from the bottom, proportional to the time left.
                int sweep = Math.round(SLOT * Mth.clamp((float) left / total, 0f, 1f));
                gg.fill(x, slotY + SLOT - sweep, x + SLOT, slotY + SLOT, SWEEP_OVERLAY);
                // Ticks are rounded up to whole seconds (21 ticks shows 2, 1 tick shows 1), so the
                // counter never shows 0 while cooling.
                gg.centeredText(font, String.valueOf((left + 19) / 20), x + SLOT / 2, slotY + SLOT / 2 - 4, 0xFFFFC83C);
            } else if (WAS_COOLING[slot]) {
                // Cooldown just expired — one brief bright flash, not a standing flag.
                WAS_COOLING[slot] = false;
                // The flash is stamped only when a cooldown was seen in an earlier frame and is
                // now gone.
                READY_MS[slot] = now;
            }
            long sinceReady = now - READY_MS[slot];
            // Zero means no flash was ever stamped for this slot.
            if (READY_MS[slot] != 0 && sinceReady < READY_FLASH_MS) {
                // Alpha falls linearly from 0x60 to 0 over 350 ms, e.g. 48 at 175 ms.
                int a = Math.round(ARGB.alpha(READY_FLASH) * (1f - sinceReady / (float) READY_FLASH_MS));
                gg.fill(x + 1, slotY + 1, x + SLOT - 1, slotY + SLOT - 1, ARGB.color(a, 0xFFFFFF));
            }
            // Own cast progress — colored frame.
            if (castSlot == slot) {
                gg.outline(x, slotY, SLOT, SLOT,
                    ARGB.color(255, FxPlayer.castColor() & 0xFFFFFF));
            }
            }
            String hint = KEY_HINT[slot];
            // Locked cells still show their key, in a dimmer grey.
            if (hint != null) gg.centeredText(font, hint, x + SLOT / 2, slotY + SLOT + 1, locked ? 0xFF6A7078 : 0xFF9AA0A8);
        }

        // The cast bar and refusal line start at the first cell's x.
        int barX = x0 + ICON_GAP;
        if (castSlot > 0) {
            int barY = slotY - 4 - CAST_BAR_H;
            // Progress is scaled to an integer out of 1000 for the bar.
            int progress = Math.round(1000 * FxPlayer.castProgress());
            TownDraw.bar(gg, barX, barY, CAST_BAR_W, CAST_BAR_H, progress, 1000, ARGB.color(255, FxPlayer.castColor() & 0xFFFFFF));
            gg.text(font, CAST_LABEL, barX + CAST_BAR_W + 4, barY - 2, 0xFF9AA0A8, false);
        }
        // Latest refusal, above the cast bar.
        if (status != null && now < statusUntilMs) {
            // The refusal line keeps its place 12 px above the cast bar's row whether or not a
            // cast is shown.
            int statusY = slotY - 4 - CAST_BAR_H - 12;
            gg.text(font, status, barX, statusY, 0xFFFF6A4D, true);
        }
    }

    /**
     * Your banner's members above the cells — green names online, grey offline.
     * Hidden when you have no team.
     */
    private static void teamLine(GuiGraphicsExtractor gg, Font font, int x, int y) {
        // An empty roster hides the line but keeps the cached component.
        if (ClientTeamState.MEMBERS.isEmpty()) return;
        if (teamLine == null || teamLineVersion != ClientTeamState.version) {
            teamLineVersion = ClientTeamState.version;
            MutableComponent names = Component.empty();
            boolean first = true;
            for (TeamNet.Member m : ClientTeamState.MEMBERS) {
                // A separator goes before every name except the first.
                if (!first) names.append(Component.literal(", ").withColor(0x9AA0A8));
                first = false;
                names.append(Component.literal(m.name())
                        .withColor(m.online() ? 0x5FD37A : 0x6A7078));
            }
            teamLine = Component.translatable("elnofen.hud.team", names);
        }
        gg.text(font, teamLine, x, y, 0xFF9AA0A8, true);
    }
}
