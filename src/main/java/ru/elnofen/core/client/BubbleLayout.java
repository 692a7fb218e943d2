package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.List;

/**
 * Раскладка пузырей над головами, чтобы в одном кадре они не перекрывали друг друга
 */
public final class BubbleLayout {

    /**
     * Bubbles claimed in the current frame, one {x, y, z, half} entry each; endFrame empties it.
     * At most 64 are kept, and bubbles past that are not seen by later checks.
     */
    private static final List<double[]> TAKEN = new ArrayList<>();

    private BubbleLayout() { }

    /**
     * Занимает место для пузыря шириной widthUnits на (x, y, z); возвращает смещение вверх в блоках
     */
    public static float claim(double x, double y, double z, float widthUnits) {
        // Half width in blocks: 50 units gives 50 * 0.032 / 2 = 0.8.
        double half = widthUnits * 0.032F / 2.0;
        float shift = 0;
        int guard = 0;
        // At most 4 steps of 0.3, so the shift never exceeds 1.2 blocks even if the last position
        // still overlaps.
        while (guard < 4 && hits(x, y + shift, z, half)) {
            shift += 0.3F;
            guard++;
        }
        if (TAKEN.size() < 64) {
            TAKEN.add(new double[]{x, y + shift, z, half});
        }
        return shift;
    }

    public static void endFrame() {
        TAKEN.clear();
    }

    private static boolean hits(double x, double y, double z, double half) {
        for (int i = 0; i < TAKEN.size(); i++) {
            double[] t = TAKEN.get(i);
            // Bubbles 0.5 or more apart vertically never collide; the rest are tested as discs in
            // the XZ plane.
            if (Math.abs(y - t[1]) >= 0.5) {
                continue; // другой уровень - не по горизонтали
            }
            double dx = x - t[0];
            double dz = z - t[2];
            double reach = half + t[3];
            if (dx * dx + dz * dz < reach * reach) {
                return true;
            }
        }
        return false;
    }
}
