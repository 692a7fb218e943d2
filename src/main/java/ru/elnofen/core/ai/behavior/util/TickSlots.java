package ru.elnofen.core.ai.behavior.util;

import net.minecraft.world.entity.Entity;

import ru.elnofen.core.entity.WarVillager;

/** Разнесение периодических проверок по тикам, чтобы у разных сущностей они срабатывали вразнобой. */
public final class TickSlots {

    private TickSlots() {
    }

    /** Срабатывает раз в {@code period} тиков сущности, со сдвигом по её id. */
    public static boolean every(Entity body, int period) {
        // Adding the id staggers entities. Example: with period 20 and id 7, this fires when
        // tickCount mod 20 is 13. floorMod keeps the result non-negative. period must be positive.
        return Math.floorMod(body.tickCount + body.getId(), period) == 0;
    }

    /** Как выше, но по счётчику мозговых тиков {@code brainTicks()}. */
    public static boolean brain(WarVillager body, int period) {
        return Math.floorMod(body.brainTicks() + body.getId(), period) == 0;
    }

    /** Истина на двух мозговых тиках из трёх — в них поведение пропускает работу. */
    public static boolean brainIdle(WarVillager body) {
        // This is exactly the complement of brain(body, 3).
        return Math.floorMod(body.brainTicks() + body.getId(), 3) != 0;
    }

    /** Тот же бросок, но по номеру игрового тика и произвольному ключу. */
    public static boolean every(long now, int key, int period) {
        return Math.floorMod(now + key, period) == 0;
    }

    /**
     * Тот же бросок для кода, который зовётся раз в {@code cadence} тиков: срабатывает на одном
     * вызове из {@code period / cadence}, то есть примерно раз в {@code period} тиков.
     */
    public static boolean everyCall(long now, int key, int cadence, int period) {
        // With period at or below cadence, calls is 1 and every call fires. Example: cadence 10
        // and period 45 give 4 calls, so it fires once per 40 ticks because of integer division.
        int calls = Math.max(1, period / cadence);
        return calls == 1 || Math.floorMod(now / cadence + key, calls) == 0;
    }
}
