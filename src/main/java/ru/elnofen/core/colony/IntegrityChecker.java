package ru.elnofen.core.colony;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.structure.PlannedBlock;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Проверка целостности построек: доля структурных блоков плана, совпадающих с миром, и переход
 * состояния здания по порогам.
 */
public final class IntegrityChecker {
    /** План больше этого — проверяется выборка примерно из SAMPLE_TARGET блоков. */
    public static final int SAMPLE_FROM = 800;
    private static final int SAMPLE_TARGET = 400;
    /** Период повторной проверки здания — 30 с. */
    public static final long RECHECK_TICKS = 600;

    private IntegrityChecker() {}

    /**
     * Доля совпадения плана с миром. Для больших планов берётся каждый n-й структурный блок.
     * Блоки в незагруженных чанках не читаются: если таких больше 10% — возвращаем -1 («не мерено»).
     * Нет проверенных блоков — 1.
     */
    public static float measure(ServerLevel level, StructurePlan plan) {
        int checked = 0;
        int matched = 0;
        int unloaded = 0;
        int lastCx = Integer.MIN_VALUE;
        int lastCz = Integer.MIN_VALUE;
        boolean chunkLoaded = false;
        int count = plan.structuralCount();
        // Ceiling of count / 400 once the plan passes 800 structural blocks. With 2000 blocks,
        // every 5th is read, about 400 in total.
        int sampleEvery = count > SAMPLE_FROM ? (count + SAMPLE_TARGET - 1) / SAMPLE_TARGET : 1;
        int seen = 0;
        for (PlannedBlock block : plan.blocks()) {
            // seen counts only structural blocks, and only when sampling. The first structural
            // block is always taken.
            if (!block.structural() || sampleEvery > 1 && seen++ % sampleEvery != 0) {
                continue;
            }
            int cx = block.pos().getX() >> 4;
            int cz = block.pos().getZ() >> 4;
            // Consecutive blocks in the same chunk reuse one hasChunk answer.
            if (cx != lastCx || cz != lastCz) {
                lastCx = cx;
                lastCz = cz;
                chunkLoaded = level.hasChunk(cx, cz);
            }
            if (!chunkLoaded) {
                unloaded++;
                continue;
            }
            checked++;
            if (block.matches(level.getBlockState(block.pos()))) {
                matched++;
            }
        }
        // Not measured when under 90% of the sampled blocks were readable. With 89 readable out of
        // 100, 890 < 900, so the result is -1.
        if (unloaded > 0 && checked * 10 < (checked + unloaded) * 9) {
            return -1f;
        }
        return checked == 0 ? 1f : (float) matched / checked;
    }

    public static float damagedThreshold(BuildingType type) {
        // The keep, altar and wall have lower damaged and destroyed thresholds than other
        // buildings.
        return fort(type) ? 0.45f : 0.6f;
    }

    public static float destroyedThreshold(BuildingType type) {
        return fort(type) ? 0.10f : 0.20f;
    }

    private static boolean fort(BuildingType type) {
        return type == BuildingType.KEEP || type == BuildingType.ALTAR || type == BuildingType.WALL;
    }

    /** Итог проверки одного здания. */
    public enum Change { NONE, DAMAGED, DESTROYED, REPAIRED }

    /**
     * Записывает результат проверки и меняет состояние здания. Целое здание ниже порога починки
     * (min(0.98, accepted-0.005)) но не ниже порога повреждения начинает ремонт, если прошёл
     * repairRetryTick; на пороге и выше ремонт снимается.
     */
    public static Change apply(Building building, float measured, long now) {
        building.integrity = measured;
        building.lastCheckTick = now;
        float repairAt = damagedThreshold(building.type);
        float destroyedAt = destroyedThreshold(building.type);
        // With accepted 0.9, repair starts below 0.895. With no accepted value, it starts below
        // 0.98.
        float repairUp = building.accepted > 0f ? Math.min(0.98f, building.accepted - 0.005f) : 0.98f;
        if (building.state == Building.State.INTACT) {
            if (measured < repairUp && measured >= repairAt) {
                // Before repairRetryTick, an intact building in the band is left without repair.
                if (!building.repairing && now >= building.repairRetryTick) {
                    building.repairing = true;
                }
            } else if (measured >= repairUp) {
                building.repairing = false;
            }
        }
        return switch (building.state) {
            case INTACT -> {
                // The destroyed threshold is checked before the damaged one, so a deep drop skips
                // DAMAGED.
                if (measured < destroyedAt) {
                    building.state = Building.State.DESTROYED;
                    building.progress = 0;
                    yield Change.DESTROYED;
                }
                if (measured < repairAt) {
                    building.state = Building.State.DAMAGED;
                    building.progress = 0;
                    yield Change.DAMAGED;
                }
                yield Change.NONE;
            }
            case DAMAGED -> {
                if (measured < destroyedAt) {
                    building.state = Building.State.DESTROYED;
                    building.progress = 0;
                    yield Change.DESTROYED;
                }
                // A damaged building returns to intact at the same threshold that ends repair,
                // and its progress is not reset.
                if (measured >= repairUp) {
                    building.state = Building.State.INTACT;
                    yield Change.REPAIRED;
                }
                yield Change.NONE;
            }
            // Other states keep their state, though integrity and lastCheckTick are still written
            // above.
            default -> Change.NONE;
        };
    }
}
