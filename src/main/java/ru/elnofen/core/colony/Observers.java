package ru.elnofen.core.colony;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Кто из игроков видим колониям.
 */
public final class Observers {

    /** Фильтр сущностей: живые игроки, видимые колониям. */
    public static final Predicate<Entity> SEEN = entity ->
            entity instanceof Player player && seen(player);

    private Observers() {}

    /**
     * Невидим для колоний: нет игрока, спектатор, креатив (если не включена заметность в креативе)
     * или активна маскировка.
     */
    public static boolean unseen(Player who) {
        // && binds tighter than ||, so creative mode hides a player only when creativeSeen is
        // false.
        return who == null
                || who.isSpectator()
                || who.isCreative() && !creativeSeen(who)
                || who instanceof ServerPlayer sp && Abilities.active(sp, "disguise");
    }

    public static boolean seen(Player who) {
        // A dead player is neither seen nor unseen, so seen is not simply the negation of unseen.
        return who != null && who.isAlive() && !unseen(who);
    }

    /** Игрок в креативе всё же заметен, если у него поднят стат «seen_creative». */
    public static boolean creativeSeen(Player player) {
        // Only server players can be creative-seen.
        return player instanceof ServerPlayer sp && PlayerProgress.get(sp).stat("seen_creative") > 0;
    }

}
