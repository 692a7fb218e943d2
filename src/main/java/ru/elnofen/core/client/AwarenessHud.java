/*
 * Keeps the suspicion state for the awareness overlay in static fields that `apply` fills from
 * each awareness packet and `clear` resets on leaving the world. `apply` also builds the
 * translated labels, stamps the warning's arrival time and fires the beep and detection flash only
 * when a state changes. Each frame, `extract` eases the displayed suspicion and arrow angles
 * toward the packet values by frame time. It then draws the fading labels, the warning countdown
 * and the lost-contact arrow, and finally the suspicion bar, stage mark and watcher arrow when
 * there is enough to show.
 */
package ru.elnofen.core.client;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.resources.sounds.SimpleSoundInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraftforge.client.gui.overlay.ForgeLayer;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Access;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.forge.Network;

/**
 * HUD осведомлённости: полоса подозрения, стрелки на наблюдателя и на место
 * потери, ярлыки доступа и напряжённости колонии и предупреждение с
 * обратным отсчётом. Значения плавно анимируются на клиенте.
 */
public final class AwarenessHud implements ForgeLayer {

    /**
     * `target` is the packet value clamped to 0..100; `smooth` is the value actually drawn.
     * `smoothRel` and `smoothLost` are eased screen-relative angles in degrees.
     */
    private static float target, smooth, smoothRel, smoothLost;
    private static int stage, watchers;
    private static float watcherYaw;
    private static boolean detected, alarm;
    private static boolean inColony;
    /**
     * A tension of -1 means no tension label. `warnTicks` counts game ticks, taken as 20 per
     * second by `drawWarning`.
     */
    private static int access, tension = -1, warnTicks, warnKind, warnTotal;
    private static boolean lost;
    private static float lostYaw;
    private static long warnReceivedMs;
    /**
     * `lastFlashMs` starts far in the past, so the very first detection passes the one-second gap
     * check.
     */
    private static long lastFrameMs, flashUntilMs, detectedAtMs, lastFlashMs = -100_000L;
    /**
     * If no packet arrives for this long, `extract` drops a running warning.
     */
    private static final long WARN_STALE_MS = 3_000L;
    /** Время последней смены ярлыков — для плавного исчезновения. */
    private static long labelShownMs = -100_000L;
    private static final long LABEL_HOLD_MS = 4_000L;
    private static final long LABEL_FADE_MS = 600L;
    private static boolean shownInColony;
    /**
     * These start values differ from any packet, including access 0 and tension -1, so the first
     * packet always restarts the label timer.
     */
    private static int shownAccess = -1, shownTension = -2;
    /**
     * Ярлыки доступа/напряжённости и подсказка предупреждения — переводятся в
     * {@link #apply}, а не каждый кадр в {@link #extract}.
     */
    private static @Nullable Component accessLabel, tensionLabel;
    private static @Nullable Component warnHint;
    /**
     * -1 forces the first warning label to be built.
     */
    private static int warnLabelSeconds = -1;
    private static @Nullable Component warnLabel;

    private AwarenessHud() {}

    public static final Identifier LAYER_ID = Identifier.fromNamespaceAndPath("elnofen", "awareness");
    public static final AwarenessHud INSTANCE = new AwarenessHud();

    /** Перестраивает переведённые ярлыки под текущее состояние. */
    private static void refreshLabels() {
        // The access label shows only inside a colony; the tension label shows whenever the
        // tension level is 0 or more.
        accessLabel = inColony ? Component.translatable(Access.key(access)) : null;
        tensionLabel = tension >= 0 ? Component.translatable(Tension.key(tension)) : null;
        // The hint is always built: kind 1 is altar, kind 2 is door, and any other kind falls to
        // town.
        warnHint = Component.translatable(switch (warnKind) {
            case 1 -> "elnofen.warning.hud.altar";
            case 2 -> "elnofen.warning.hud.door";
            default -> "elnofen.warning.hud.town";
        });
    }

    public static void apply(Network.S2CAwareness msg) {
        // Read before `stage` is overwritten, so the flash below fires only on the step into stage
        // 3.
        boolean wasDetected = stage == 3;
        target = Mth.clamp(msg.maxSuspicion(), 0f, 100f);
        stage = msg.stage();
        watcherYaw = msg.yawToWatcher();
        detected = msg.detected();
        alarm = msg.alarm();
        watchers = msg.watchers();
        inColony = msg.inColony();
        access = msg.access();
        tension = msg.tension();
        lost = msg.lost();
        lostYaw = msg.lostYaw();
        // Новое предупреждение — один писк.
        if (msg.warnTicks() > 0 && warnTicks <= 0) {
            Minecraft.getInstance().getSoundManager().play(
                SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_BIT, 0.7F));
        }
        // Полная шкала запоминается при росте отсчёта или новом предупреждении.
        if (msg.warnTicks() > warnTicks || warnTicks <= 0) warnTotal = msg.warnTicks();
        warnTicks = msg.warnTicks();
        warnKind = msg.warnKind();
        // Anchors both the frame-time countdown in `drawWarning` and the staleness check.
        warnReceivedMs = Util.getMillis();
        hasData = msg.stage() > 0 || msg.maxSuspicion() > 0 || msg.watchers() > 0;
        // Without data the target drops to 0, so the bar eases out rather than vanishing.
        if (!hasData) target = 0;
        refreshLabels();
        // Only a real change of colony, access or tension restarts the hold-then-fade timer.
        if (inColony != shownInColony || access != shownAccess || tension != shownTension) {
            shownInColony = inColony; shownAccess = access; shownTension = tension;
            labelShownMs = Util.getMillis();
        }
        if (stage == 3 && !wasDetected) {
            long now = Util.getMillis();
            detectedAtMs = now;
            // Вспышка и писк — событием, не каждый пакет длинного преследования.
            if (now - lastFlashMs >= 1000) {
                lastFlashMs = now;
                flashUntilMs = now + 90L;
                Minecraft minecraft = Minecraft.getInstance();
                minecraft.getSoundManager().play(SimpleSoundInstance.forUI(SoundEvents.NOTE_BLOCK_PLING, 0.55F));
            }
        }
    }

    /** Сброс при выходе из мира. */
    public static void clear() {
        // Restores the same start values as the field declarations, so labels reappear after
        // rejoining.
        shownInColony = false; shownAccess = -1; shownTension = -2; labelShownMs = -100_000L;
        target = 0;
        smooth = 0;
        smoothRel = 0;
        stage = 0;
        detected = false;
        alarm = false;
        watchers = 0;
        watcherYaw = 0;
        inColony = false;
        access = 0;
        tension = -1;
        lost = false;
        lostYaw = 0;
        smoothLost = 0;
        warnTicks = 0;
        warnKind = 0;
        warnTotal = 0;
        warnReceivedMs = 0;
        hasData = false;
        lastFrameMs = 0;
        flashUntilMs = 0;
        detectedAtMs = 0;
        lastFlashMs = -100_000L;
        accessLabel = null; tensionLabel = null; warnHint = null;
        warnLabel = null; warnLabelSeconds = -1;
    }

    /** Игрок сейчас в колонии. */
    public static boolean inColony() { return inColony; }

    /** Ступень подозрения 0..3. */
    public static int stage() { return stage; }

    @Override
    public void extract(GuiGraphicsExtractor gg, DeltaTracker dt) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.level == null || minecraft.gui.hud.isHidden()) return;
        long now = Util.getMillis();
        // The first frame after a reset assumes 16 ms. The 0.1 s cap limits a catch-up after a
        // stall: ease is about 0.13 at 60 fps and at most about 0.59.
        float frameSeconds = lastFrameMs == 0 ? 0.016F : Math.min(0.1F, (now - lastFrameMs) / 1000F);
        lastFrameMs = now;
        // Экспоненциальное сглаживание к цели — независимо от частоты кадров.
        float ease = 1.0F - (float) Math.exp(-frameSeconds * 9.0);
        smooth += (target - smooth) * ease;
        // Snaps onto the target to end the endless exponential tail.
        if (Math.abs(target - smooth) < 0.05F) smooth = target;
        // Стрелка наблюдателя — относительно направления взгляда.
        float relYaw = Mth.wrapDegrees(watcherYaw
                - minecraft.player.getViewYRot(dt.getGameTimeDeltaPartialTick(true)));
        // The difference is wrapped so the arrow turns the short way. From 170° toward -170° it
        // moves +20°, not -340°.
        smoothRel += Mth.wrapDegrees(relYaw - smoothRel) * Math.min(1F, ease * 1.5F);

        int cx = gg.guiWidth() / 2;
        int cy = gg.guiHeight() / 2;
        int barY = cy - 20;
        // Ярлыки доступа и напряжённости — под прицелом. Тают плавно: держатся
        // LABEL_HOLD_MS, затем гаснут за LABEL_FADE_MS; при тревоге показываются
        // сразу, в полной яркости.
        long age = now - labelShownMs;
        boolean alert = stage > 0 || alarm || warnTicks > 0;
        // During any alert the labels stay fully opaque. Otherwise, at age 4300 ms, alpha is 255 -
        // 300*255/600 = 128.
        int alpha = alert || age < LABEL_HOLD_MS ? 255
                : age < LABEL_HOLD_MS + LABEL_FADE_MS
                        ? (int) (255 - (age - LABEL_HOLD_MS) * 255 / LABEL_FADE_MS) : 0;
        // Near-transparent labels are skipped.
        if (alpha > 8) {
            int labelY = cy + 16;
            if (accessLabel != null) {
                // The computed alpha replaces the top byte of the stage colour.
                int ac = (alpha << 24) | (TownDraw.stageColor(access) & 0xFFFFFF);
                gg.centeredText(minecraft.font, accessLabel, cx, labelY, ac);
            }
            // Напряжённость — своей строкой, под ярлыком доступа.
            if (tensionLabel != null) {
                int tc = (alpha << 24) | (tensionColor(tension) & 0xFFFFFF);
                // Inside a colony tension sits one line under the access label; outside it takes
                // that line itself.
                gg.centeredText(minecraft.font, tensionLabel, cx, labelY + (inColony ? 10 : 0), tc);
            }
        }
        // Предупреждение без свежих пакетов снимается.
        if (warnTicks > 0 && now - warnReceivedMs > WARN_STALE_MS) warnTicks = 0;
        if (warnTicks > 0) drawWarning(gg, minecraft, cx, cy, now);
        // Стрелка на последнее замеченное место (потеря детекта) — голубым:
        // «там было что-то».
        if (lost) {
            float lostRel = Mth.wrapDegrees(lostYaw
                - minecraft.player.getViewYRot(dt.getGameTimeDeltaPartialTick(true)));
            smoothLost += Mth.wrapDegrees(lostRel - smoothLost) * Math.min(1F, ease * 1.5F);
            // Radius 19 keeps this arrow outside the watcher arrow at radius 13.
            drawArc(gg, cx, cy, smoothLost, 0xFF4FB8FF, 19f);
        }
        // `&&` binds first, so this returns when there is no data and smooth is under 0.5, or at
        // stage 0 with smooth under 3. Labels, the warning and the lost arrow are already drawn by
        // then.
        if (!hasData && smooth < 0.5F || stage == 0 && smooth < 3F) return;
        int color = barColor(smooth);
        // Вспышка обнаружения — красноватый фон на миг.
        if (now < flashUntilMs) gg.fill(0, 0, gg.guiWidth(), gg.guiHeight(), 0x38FF2020);
        // The 62-pixel bar is centred on the crosshair; the backdrop and outline add one pixel on
        // each side.
        int barX = cx - 31;
        // Полоса подозрения.
        gg.fill(barX - 1, barY - 1, barX + 62 + 1, barY + 6 + 1, 0xB0101010);
        gg.outline(barX - 1, barY - 1, 64, 8, alarm ? 0xFFD02020 : 0xFF3A3A3A);
        // Detection fills the bar completely; otherwise, for example, smooth 50 gives 31 pixels.
        int fillW = stage == 3 ? 62 : Math.round(62F * smooth / 100F);
        if (fillW > 0) {
            gg.fill(barX, barY, barX + fillW, barY + 6, color);
            gg.fill(barX, barY, barX + fillW, barY + 1, 0x60FFFFFF); // блик — сверху
        }
        if (stage == 3) {
            // Детект — тревожный пульс: красный «!» и показатель числа наблюдателей.
            float pulse = alarm ? 1F : 0.5F + 0.5F * (float) Math.sin((now - detectedAtMs) / 90.0);
            int pulseA = 0xB0 + (int) (0x4F * pulse);
            gg.centeredText(minecraft.font, "!", cx, barY - 12, (pulseA << 24) | 0xFF3030);
            if (watchers > 1) gg.text(minecraft.font, "×" + watchers, barX + 62 + 4, barY - 1, 0xFFFF6060, true);
        } else if (stage == 1) {
            gg.centeredText(minecraft.font, "?", cx, barY - 12, 0xFFFFE070);
        } else if (stage == 2) {
            gg.centeredText(minecraft.font, "?!", cx, barY - 12, 0xFFFFA040);
        }
        // Стрелка на наблюдателя — при любой ступени или заметном подозрении.
        if (stage > 0 || smooth >= 10) drawArc(gg, cx, cy, smoothRel, color, 13f);
    }

    /**
     * Предупреждение над прицелом: полоса тает к нулю, над ней крупно —
     * оставшиеся секунды, под ней — подсказка.
     */
    private static void drawWarning(GuiGraphicsExtractor gg, Minecraft minecraft, int cx, int cy, long now) {
        // Отсчёт идёт по времени кадра, а не по последнему пришедшему пакету.
        float ticksLeft = warnTicks - (now - warnReceivedMs) * 20F / 1000F;
        if (ticksLeft <= 0) {
            // Zeroing here also stops `extract` from calling in later frames.
            warnTicks = 0; // шкала дошла до нуля — снимаем сразу, не ждём сброса
            return;
        }
        // Shows at least 1 while any time remains.
        int seconds = Math.max(1, (int) Math.ceil(ticksLeft / 20F));
        float pulse = 0.5F + 0.5F * (float) Math.sin(now / 120.0);
        int barW = 140;
        int barH = 10;
        int x0 = cx - barW / 2;
        int y0 = cy - 64;
        int red = ARGB.color(255, 235, 60 + (int) (60 * pulse), 40);
        gg.fill(x0 - 2, y0 - 2, x0 + barW + 2, y0 + barH + 2, 0xB0101010);
        gg.outline(x0 - 2, y0 - 2, barW + 4, barH + 4, red);
        // At least 1, so the division below never divides by zero.
        int total = Math.max(1, warnTotalTicks());
        int fill = Math.round(barW * Math.min(1F, ticksLeft / total));
        if (fill > 0) {
            gg.fill(x0, y0, x0 + fill, y0 + barH, red);
            gg.fill(x0, y0, x0 + fill, y0 + 2, ARGB.color(110, 0xFFFFFF));
        }
        // Ярлык — кэш, переводится только когда секунды реально сменились.
        if (warnLabel == null || warnLabelSeconds != seconds) {
            warnLabelSeconds = seconds;
            warnLabel = Component.translatable("elnofen.warning.hud", seconds);
        }
        // Translates before scaling, so text drawn at 0,0 is centred at `cx` at double size; the
        // pop keeps the scale off later drawing.
        gg.pose().pushMatrix();
        gg.pose().translate(cx, y0 - 22);
        gg.pose().scale(2f, 2f);
        gg.centeredText(minecraft.font, warnLabel, 0, 0,
                ARGB.color(255, 255, 90 + (int) (90 * pulse), 60));
        gg.pose().popMatrix();
        if (warnHint != null) gg.centeredText(minecraft.font, warnHint, cx, y0 + barH + 5, 0xFFDDDDDD);
    }

    /** Полная шкала — максимум текущего и запомненного отсчёта. */
    private static int warnTotalTicks() {
        // Covers the case where the current count exceeds the remembered total.
        return Math.max(warnTicks, warnTotal);
    }

    /**
     * Set in `apply`. When false, `target` is forced to 0 and `extract` hides the bar once smooth
     * falls under 0.5.
     */
    private static boolean hasData;

    /** Цвет ярлыка напряжённости по уровню. */
    private static int tensionColor(int tension) {
        // Levels 1 to 3 run from yellow to red; every other value, including 0, is green.
        return switch (tension) {
            case 1 -> 0xFFFFC83C;
            case 2 -> 0xFFFF9A4D;
            case 3 -> 0xFFFF6A4D;
            default -> 0xFF5FD37A;
        };
    }

    /** Заметная дуга стрелки — сектор ±14° на окружности радиуса {@code r}. */
    private static void drawArc(GuiGraphicsExtractor gg, int cx, int cy, float relDeg, int color, float r) {
        // Side dots use the same hue at alpha 144.
        int faint = ARGB.color(144, color & 0xFFFFFF);
        // Five dots at 7° steps span ±14°; the centre dot is 4 pixels square and the others are 2.
        for (int step = -2; step <= 2; step++) {
            double a = Math.toRadians(relDeg + step * 7.0);
            int px = cx + (int) Math.round(Math.sin(a) * r);
            // Angle 0 points to the top of the screen, meaning straight ahead, and positive angles
            // turn to the right.
            int py = cy - (int) Math.round(Math.cos(a) * r);
            int half = step == 0 ? 2 : 1;
            gg.fill(px - half, py - half, px + half, py + half, step == 0 ? color : faint);
        }
    }

    /** Цвет шкалы подозрения: белый → жёлтый → красный, непрозрачный. */
    public static int barColor(float sus) {
        int r;
        int g;
        int b;
        // Below 50 only blue falls: at 25 the colour is (255,255,157). Above 50 green and blue
        // fall further, ending at (255,50,40) at 100.
        if (sus <= 50F) {
            float t = sus / 50F;
            r = 255;
            g = 255;
            b = (int) (255 * (1 - t) + 60 * t);
        } else {
            float t = (sus - 50F) / 50F;
            r = 255;
            g = (int) (255 * (1 - t) + 50 * t);
            b = (int) (60 * (1 - t) + 40 * t);
        }
        return ARGB.color(255, r, g, b);
    }
}
