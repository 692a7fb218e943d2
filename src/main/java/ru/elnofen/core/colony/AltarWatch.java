package ru.elnofen.core.colony;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;

/**
 * Зона вокруг алтаря колонии и льгота пребывания в ней.
 */
public final class AltarWatch {

    /** радиус зоны алтаря */
    public static final double ZONE = 10.0;

    private AltarWatch() {}

    /** Полный срок предупреждений в секундах. */
    public static int seconds() {
        // Integer division drops leftover ticks: 610 ticks give 30 seconds.
        return Warnings.totalTicks() / 20;
    }

    /** Игрок в зоне алтаря колонии. */
    public static boolean inZone(ColonyState col, Player pl) {
        // closerThan is strict, so a block position exactly 10 away is outside the zone.
        return col != null && col.altarPos != null && pl != null
                && pl.blockPosition().closerThan(col.altarPos, ZONE);
    }

    /** Игрок в зоне алтаря, и для него ещё действует льгота предупреждений. */
    public static boolean grace(ServerLevel level, ColonyState col, Player pl, long now) {
        // Warnings is consulted only for players inside the zone.
        return inZone(col, pl) && Warnings.altarGrace(level, col, pl, now);
    }
}
