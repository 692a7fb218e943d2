package ru.elnofen.core.player;

import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Item;

import ru.elnofen.core.entity.Mood;

/**
 * Модуль класса: один на одну {@link PlayerSpec}.
 *
 * Модуль сам регистрирует узлы ветки ({@link #nodes()}) и способности
 * ({@link #abilities()}); все модули перечислены в {@link SpecModules#ALL}.
 */
public interface SpecModule {

    PlayerSpec spec();

    /** Регистрирует узлы ветки класса. */
    void nodes();

    /** Регистрирует способности класса. */
    void abilities();

    /** База id узлов специализаций. */
    int SPEC_ID_BASE = 200;
    /**
     * Id = 200 + ordinal * 10 + index. Spec ordinal 3 with index 2 gives 232. An index must stay
     * below 10, or it runs into the next spec's ids.
     */
    int SPEC_ID_STRIDE = 10;  // шаг id на одну специализацию

    /** Угол и цена SP узла кольца способностей по его индексу. */
    float[] RING_ANGLES = {-27f, -9f, 9f, 27f};
    /**
     * Both arrays are read with the same index, so ringNode accepts only 0 to 3.
     */
    int[] RING_COSTS = {1, 2, 2, 3};

    /** Id узла кольца [index] (0 = самый дешёвый). */
    static int nodeId(PlayerSpec spec, int index) {
        return SPEC_ID_BASE + spec.ordinal() * SPEC_ID_STRIDE + index;
    }

    /**
     * Узел кольца способностей: цена из {@link #RING_COSTS}, ребро к предыдущему.
     * Узлы после первого дополнительно дают {@link Effect#ABILITY_SLOTS}, равный индексу.
     */
    default void ringNode(int index, String key, Mood glyph, Object... effects) {
        PlayerSpec s = spec();
        int id = nodeId(s, index);
        // Each node after the first requires the one before it, which makes the ring a chain.
        List<Integer> prereqs = index == 0 ? List.of() : List.of(id - 1);
        Object[] all = effects;
        if (index > 0) {
            all = new Object[effects.length + 2];
            // For index 2, ABILITY_SLOTS, 2f is put in front of the caller's effects.
            all[0] = Effect.ABILITY_SLOTS; all[1] = (float) index;
            System.arraycopy(effects, 0, all, 2, effects.length);
        }
        // All ring nodes sit on ring 6 of the path's primary branch.
        Skills.node(id, s.path.primaryBranch(), 6, RING_ANGLES[index], key,
                RING_COSTS[index], glyph, prereqs, s.path, s, all);
    }

    /** Объявить способность единым вызовом; кулдаун задаётся в секундах. */
    default void ability(String id, int slot, int cd, int cast, double range, Ability.Kind kind,
                         Item icon, Mood glyph, Abilities.Caster caster) {
        // The cooldown goes from seconds to ticks at 20 per second, so 5 s becomes 100. cast and
        // range are passed as given.
        Abilities.register(new Ability(id, spec(), slot, cd * 20, cast, range, kind, icon, glyph), caster);
    }

    /** Вызывается на сервере, когда игрок выбрал этот класс. */
    default void onSpecChosen(ServerPlayer player) {}

    /** Вызывается на сервере, когда игрок покинул этот класс. */
    default void onSpecLeft(ServerPlayer player) {}
}
