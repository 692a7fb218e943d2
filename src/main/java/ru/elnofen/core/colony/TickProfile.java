package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.LinkedHashMap;
import java.util.Map;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;

/**
 * Секундомер работ тика: копит время по фазам и раз в {@link #REPORT_EVERY} тиков пишет
 * сводку. Включается при {@link Debug#ENABLED} или принудительно через {@link #force}.
 */
public final class TickProfile {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Окно сводки, тиков. */
    public static final long REPORT_EVERY = 600L;

    private static final Map<String, long[]> BUCKETS = new LinkedHashMap<>();
    private static long windowStart = -1L;
    private static boolean forced = false;

    private TickProfile() {
    }

    public static boolean enabled() {
        return Debug.ENABLED || forced;
    }

    /** Включить или выключить сбор принудительно; при выключении накопленное сбрасывается. */
    public static void force(boolean on) {
        forced = on;
        if (!on) {
            BUCKETS.clear();
            windowStart = -1L;
        }
    }

    public static boolean forced() {
        return forced;
    }

    /** Метка старта: 0, когда профилирование выключено, {@link #end} при этом ничего не копит. */
    public static long start() {
        // When start() returned 0, end() skips the sample as long as profiling is still off.
        return enabled() ? System.nanoTime() : 0L;
    }

    /** Накапливает время фазы; вызов парный {@link #start} обязателен. */
    public static void end(String phase, long startedAt) {
        if (!enabled()) return;
        // Slot 0 holds accumulated nanoseconds and slot 1 the call count. LinkedHashMap reports
        // phases in the order they first appeared.
        long[] bucket = BUCKETS.computeIfAbsent(phase, k -> new long[2]);
        bucket[0] += System.nanoTime() - startedAt;
        bucket[1]++;
    }

    /** Сброс накопленного и принудительного включения. */
    public static void reset() {
        BUCKETS.clear();
        windowStart = -1L;
        // Unlike force(false), this also turns forcing off.
        forced = false;
    }

    /**
     * Пишет сводку окна и сбрасывает. Окно отсчитывается от первого вызова после сброса.
     */
    public static void flush(long now) {
        if (!enabled()) return;
        // The first call after a reset only opens the window, and nothing is written.
        if (windowStart < 0) {
            windowStart = now;
            return;
        }
        if (now - windowStart < REPORT_EVERY) return;
        long ticks = now - windowStart;
        StringBuilder sb = new StringBuilder("elnofen[debug] стоимость тика за ")
                .append(ticks).append(" т:");
        long total = 0;
        for (Map.Entry<String, long[]> e : BUCKETS.entrySet()) {
            long ns = e.getValue()[0];
            total += ns;
            // The per-tick figure uses integer division. For example, 1.2e9 ns over 600 ticks
            // gives 2000 µs/t.
            sb.append(' ').append(e.getKey()).append('=')
                    .append(String.format("%.1f", ns / 1e6)).append("мс (")
                    .append(ns / ticks / 1000).append(" мкс/т, ")
                    .append(e.getValue()[1]).append(" выз.)");
        }
        sb.append(" | всего ").append(String.format("%.1f", total / 1e6)).append("мс, ")
                .append(total / ticks / 1000).append(" мкс/т");
        LOGGER.info(sb.toString());
        // Each report starts a fresh window from `now` with empty buckets.
        BUCKETS.clear();
        windowStart = now;
    }
}
