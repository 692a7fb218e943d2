/*
 * target combines war, siege, alarm, threat and colony age into a goal value. tick, throttled to
 * once per 100 ticks, moves the stored tension in ColonyRuntime toward it, and when the 0..3 level
 * changes it posts TensionChanged and has a herald speak and taunt. of reads the stored value,
 * falling back to a time-free estimate for sleeping or unmeasured colonies, and the multiplier
 * helpers scale speed, appetite and aggression linearly.
 */
package ru.elnofen.core.colony;

import java.util.Comparator;
import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Напряжённость колонии (0..1): плавно тянется к цели, хранится в {@link ColonyRuntime}.
 *
 * <p>Двигается в {@link #tick} раз в 100 тиков с шагом не больше ±0.05; при смене уровня
 * шлёт событие и ближайший к алтарю поселенец реагирует.
 */
public final class Tension {

    public static final float START_TENSION = 0.2f;

    /**
     * Also what level returns for tension of 0.85 and above.
     */
    public static final int SIEGE = 3;          // уровень осады

    private Tension() {  
    }

    // --- вычисление: как колония ДОЛЖНА нагреться к этой минуте ------------------

    public static float target(ServerLevel level, ColonyState c, long now) {
        if (c == null) return 0.0f;
        // 60000 ticks after founding freshness is 0.5, adding a 0.1 floor; after 120000 ticks it
        // is 0.
        float freshness = Mth.clamp(1.0f - (now - c.foundedTick) / 120000.0f, 0.0f, 1.0f); // ~100 мин
        float war       = c.warActive()                            ? 1.0f : 0.0f;
        float raid      = c.alarmActive(now)                       ? 0.6f : 0.0f;
        // Threat 60 gives 0.3; threat at or above 100 caps at 0.5.
        float menace    = Mth.clamp(c.threat / 100.0f, 0.0f, 1.0f) * 0.5f;
        float siege     = c.warState == ColonyState.WarState.SIEGE
                       || c.warState == ColonyState.WarState.FURY ? 1.0f : 0.0f;
        // Sources are combined by maximum, not sum: an active alarm (0.6) with threat 80 (0.4)
        // gives 0.6.
        return Math.max(
                Math.max(war, siege),                         // война или осада — всегда 1.0
                Math.max(raid, Math.max(menace, 0.2f * freshness))
        );
    }

    // --- тик: шаг к цели и реакция на смену уровня -------------------------------

    public static void tick(ServerLevel level, ColonyState c, ColonyRuntime rt, long now) {
        // A negative tensionTick means no measurement yet, so the first call always proceeds.
        if (rt.tensionTick >= 0L && (now - rt.tensionTick) < 100L) return;
        // Witness runs at the same throttled rate, before the target is computed.
        Witness.tick(level, c, now);
        float want = target(level, c, now);
        if (rt.tensionTick < 0L) {
            // первый замер — сразу к цели
            rt.tensionTick = now;
            rt.tension = want;
            rt.tensionLevel = level(want);
            return;
        }
        rt.tensionTick = now;
        // From 0.2 toward 1.0 takes 16 steps, about 1600 ticks.
        float delta = Mth.clamp(want - rt.tension, -0.05f, 0.05f);   // шаг не больше ±0.05
        rt.tension = Mth.clamp(rt.tension + delta, 0f, 1f);

        int lvl = level(rt.tension);
        // The event fires only when a threshold is crossed, not on every step; speech needs a
        // herald, the event does not.
        if (lvl != rt.tensionLevel) {
            int old = rt.tensionLevel;
            rt.tensionLevel = lvl;
            ColonyEvents.post(new ColonyEvents.TensionChanged(c, old, lvl));
            WarVillager v = herald(level, c);
            if (v != null) {
                v.say(Speech.phrase(120, glyph(lvl)));
                ColonyManager.get().taunt(level, c,
                        lvl > old ? "tension_up" : "tension_down", v, 600L);
            }
        }
    }

    /**
     * Returns null when there are no living members or all of them sleep.
     */
    private static WarVillager herald(ServerLevel level, ColonyState c) {
        // ближайший к алтарю неспящий поселенец
        List<WarVillager> mem = ColonyManager.get().aliveMembers(level, c);
        if (mem.isEmpty()) return null;
        Vec3 alt = Vec3.atCenterOf(c.altarPos);
        return mem.stream().filter(w -> !w.isSleeping())
                .min(Comparator.comparingDouble(w -> w.distanceToSqr(alt))).orElse(null);
    }

    private static Mood glyph(int lvl) {
        return switch (lvl) {
            case 1  -> Mood.NERVOUS;
            case 2  -> Mood.SWORD;
            case 3  -> Mood.SKULL;
            default -> Mood.CALM;
        };
    }

    // --- чтение -----------------------------------------------------------------

    public static float of(ColonyState c) {
        if (c == null) return 0.0f;
        if (c.asleep) {
            // у спящей колонии рантайм не используется — считаем без него
            return timeless(c);
        }
        ColonyRuntime rt = ColonyManager.get().runtime(c);
        // Until the first tick stores a value, the time-free estimate is used.
        return rt.tensionTick >= 0L ? Mth.clamp(rt.tension, 0.0f, 1.0f) : timeless(c);
    }

    /**
     * Omits the alarm and freshness terms because both depend on the current time.
     */
    private static float timeless(ColonyState c) {
        float war     = c.warActive()                        ? 1.0f  : 0.0f;
        float siege   = c.warState == ColonyState.WarState.SIEGE
                     || c.warState == ColonyState.WarState.FURY ? 1.0f : 0.0f;
        float menace  = Mth.clamp(c.threat / 100.0f, 0.0f, 1.0f) * 0.5f;
        return Math.max(Math.max(war, siege), menace);
    }

    // --- 0..3: мир / настороже / война / осада -----------------------------------

    public static int level(float tension) {
        // For example 0.3 gives level 1 and 0.6 gives level 2.
        if (tension < 0.25f) return 0;
        if (tension < 0.55f) return 1;
        if (tension < 0.85f) return 2;
        return SIEGE;
    }

    // --- множители от напряжённости ----------------------------------------------

    public static double speedBonus(float tension) {
        // At full tension speed gains 0.05, appetite reaches 3.0 and aggro 1.5.
        return 0.05 * tension;
    }

    public static float appetite(float tension) {
        return 1.0f + 2.0f * tension;
    }

    public static double aggroMultiplier(float tension) {
        return 1.0 + 0.5 * tension;
    }

    // --- ключи перевода уровней --------------------------------------------------

    public static String key(int level) {
        // Any level outside 1..3 maps to the peace key.
        return switch (level) {
            case 1  -> "elnofen.tension.wary";
            case 2  -> "elnofen.tension.war";
            case 3  -> "elnofen.tension.siege";
            default -> "elnofen.tension.peace";
        };
    }
}
