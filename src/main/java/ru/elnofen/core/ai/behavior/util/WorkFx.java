package ru.elnofen.core.ai.behavior.util;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.state.BlockState;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Config;

/**
 * Частицы работы жителей: шлются, только когда рядом есть игрок, и в пределах общего бюджета
 * частиц на тик.
 */
public final class WorkFx {

    /** Радиус, в котором должен быть игрок, чтобы работа тела была видна. */
    public static final double WATCH_RADIUS = 32.0;
    /** Частиц на тик на весь мир — общий бюджет всех работ. */
    public static final int PER_TICK = 64;
    /** Сколько пылинок за удар. */
    public static final int HIT_COUNT = 4;

    /**
     * This state is static and shared by every level. The budget refills whenever the caller's
     * game time differs from the last one seen.
     */
    private static long budgetTick = -1;
    private static int budget;

    private WorkFx() {
    }

    /** Включены ли эффекты и есть ли игрок в радиусе {@link #WATCH_RADIUS} от тела. */
    public static boolean watched(ServerLevel level, WarVillager body) {
        // The config flag is checked first, before the colony and player lookups.
        if (!Config.villagerFx) return false;
        ColonyState colony = ColonyManager.colonyOf(body);
        return colony != null && ColonyManager.get().runtime(colony)
                .nearestPlayer(level, colony, body, WATCH_RADIUS) != null;
    }

    /** Списать частицы из бюджета тика. Нет бюджета — нет эффекта, это украшение. */
    private static boolean take(ServerLevel level, int count) {
        long now = level.getGameTime();
        if (now != budgetTick) {
            budgetTick = now;
            budget = PER_TICK;
        }
        // It is all or nothing. A request larger than what remains is dropped, not trimmed, and a
        // request above PER_TICK can never pass.
        if (budget < count) return false;
        budget -= count;
        return true;
    }

    /** Частицы блока при ударе по нему. */
    public static void hit(ServerLevel level, WarVillager body, BlockPos pos, BlockState state) {
        // The cheap checks and the watcher check run before take, so unseen hits don't spend the
        // shared budget.
        if (state.isAir() || !watched(level, body) || !take(level, HIT_COUNT)) return;
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state),
                pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                HIT_COUNT, 0.25, 0.25, 0.25, 0.05);
    }

    /** Произвольная частица за бюджет — для следов работы, не удара. */
    public static void puff(ServerLevel level, WarVillager body, ParticleOptions particle,
                            double x, double y, double z, int count,
                            double dx, double dy, double dz, double speed) {
        if (!watched(level, body) || !take(level, count)) return;
        level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** Частицы без проверки наблюдателя, но из того же общего бюджета тика. */
    public static void burst(ServerLevel level, ParticleOptions particle,
                             double x, double y, double z, int count,
                             double dx, double dy, double dz, double speed) {
        // This still spends the shared budget, so bursts can starve watched work effects in the
        // same tick.
        if (!take(level, count)) return;
        level.sendParticles(particle, x, y, z, count, dx, dy, dz, speed);
    }

    /** Стадия трещины 0..9 по доле прогресса {@code progress} от {@code total}. */
    public static int crackStage(int progress, int total) {
        // Example: progress 5 of 20 gives stage 2. progress equal to total gives 10, which is
        // clamped to 9. A total of 0 is treated as 1, and negative progress gives 0.
        return Math.min(9, Math.max(0, progress * 10 / Math.max(1, total)));
    }

    /** Поставить трещину на блоке от имени {@code breaker} (ключ — id сущности). */
    public static void crack(ServerLevel level, Entity breaker, BlockPos pos, int progress, int total) {
        int stage = crackStage(progress, total);
        // пакет шлётся в начале и при смене стадии
        if (progress <= 1 || stage != crackStage(progress - 1, total))
            level.destroyBlockProgress(breaker.getId(), pos, stage);
    }
}
