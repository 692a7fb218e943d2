package ru.elnofen.core.entity;

/**
 * Фраза события: один или несколько (до четырёх) глифов подряд.
 *
 * {@link #weight} и {@link #hold} по умолчанию — максимумы по глифам фразы;
 * {@code ttl} задаёт отправитель, не меньше 40 тиков.
 */
public record Speech(Mood[] glyphs, int weight, int ttl, int hold) {

    /** Моно-фраза. {@code weight} и {@code hold} берутся от самого настроения. */
    public static Speech of(Mood mood, int ttl) {
        // A ttl below 40 is raised to 40, e.g. 10 becomes 40.
        return new Speech(new Mood[] {mood}, mood.weight, Math.max(40, ttl), mood.hold);
    }

    /** Составная фраза: {@code weight}/{@code hold} — максимумы по первым четырём глифам. */
    public static Speech phrase(int ttl, Mood... glyphs) {
        // Only the glyphs that trim keeps count: nulls are dropped and at most four are kept.
        // All-null input gives weight and hold 0.
        Mood[] kept = trim(glyphs);
        int weight = 0, hold = 0, n = kept.length;
        for (int i = 0; i < n; i++) {
            Mood m = kept[i];
            if (m == null) continue;
            weight = Math.max(weight, m.weight);
            hold = Math.max(hold, m.hold);
        }
        return phrase(weight, ttl, hold, glyphs);
    }

    /** Составная фраза с явно заданными весом и удержанием; null-глифы отбрасываются. */
    public static Speech phrase(int weight, int ttl, int hold, Mood... glyphs) {
        return new Speech(trim(glyphs), weight, Math.max(40, ttl), hold);
    }

    /**
     * Null input yields an empty array. Nulls are dropped, at most four glyphs are kept, and the
     * buffer is copied only when fewer than its size were kept.
     */
    private static Mood[] trim(Mood[] src) {
        if (src == null) return new Mood[0];
        Mood[] buf = new Mood[Math.min(src.length, 4)];
        int n = 0;
        for (Mood m : src) {
            if (m == null) continue;
            buf[n++] = m;
            if (n == buf.length) break;
        }
        if (n == buf.length) return buf;
        Mood[] out = new Mood[n];
        System.arraycopy(buf, 0, out, 0, n);
        return out;
    }

    /** Глифы фразы одной строкой (не больше четырёх). */
    public String glyphString() {
        StringBuilder sb = new StringBuilder(4);
        // The cap also covers records built through the canonical constructor, which neither trims
        // glyphs nor clamps ttl.
        int n = Math.min(glyphs.length, 4);
        for (int i = 0; i < n; i++) sb.append(glyphs[i].glyph());
        return sb.toString();
    }

    /** Первый глиф фразы; null — если фраза пуста. */
    public Mood head() {
        return glyphs.length == 0 ? null : glyphs[0];
    }
}
