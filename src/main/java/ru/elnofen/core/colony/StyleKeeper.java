/*
 * Keeps a colony's building style in step with what Style.derive computes. register hooks
 * research-done and epoch-reached events, and tick re-checks on the colony's own tick; both paths
 * end in refresh. refresh compares the stored style with the derived one, writes the new one into
 * colony stats, marks saved data dirty and shows an action-bar note near the altar.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.structure.Style;

/**
 * Перестройка стиля построек — по событиям исследования и эпохи, а также в тике колонии.
 */
public final class StyleKeeper {

    private StyleKeeper() {}

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * 1200 ticks, which is one minute at 20 ticks per second.
     */
    static final int RECHECK = 20 * 60;
    private static boolean registered = false;

    public static void register() {
        // Without this guard a second call would subscribe both listeners again, and each event
        // would then run refresh twice.
        if (registered) return;
        registered = true;
        ColonyEvents.subscribe(ColonyEvents.ResearchDone.class, e ->
                refresh(overworld(), e.colony(), "исследование " + e.research()));
        ColonyEvents.subscribe(ColonyEvents.EpochReached.class, e ->
                refresh(overworld(), e.colony(), "эпоха " + e.epoch()));
    }

    /**
     * Null when no server is running; refresh then only updates stats and logs, skipping markDirty
     * and the action bar.
     */
    private static @Nullable ServerLevel overworld() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    public static void tick(ServerLevel level, ColonyState colony, long now) {
        refresh(level, colony, "доктрина " + colony.doctrine);
    }

    /** перестраивает стиль, если не совпал с желаемым; сообщает; возвращает текущий стиль */
    public static Style refresh(ServerLevel level, ColonyState colony, String why) {
        if (colony == null || colony.destroyed) return Style.BASIC;
        Style current = Style.of(colony);
        Style wanted = Style.derive(colony);
        if (wanted != current) {
            // Stored as ordinal plus one, so a style with ordinal 2 is written as 3.
            colony.stats.put("style", wanted.ordinal() + 1);
            LOGGER.info("elnofen: {} стиль построек {} -> {} ({})", colony, current, wanted, why);
            if (level != null) {
                ColonyManager.markDirty(level);
                if (colony.altarPos != null) {
                    ColonyManager.actionbarNear(level, colony.altarPos,
                            Component.translatable("elnofen.style.changed",
                                    colony.displayName(), Component.translatable(wanted.translationKey())));
                }
            }
        }
        // Equals current when nothing changed; a null or destroyed colony gets BASIC without its
        // stats being touched.
        return wanted;
    }
}
