package ru.elnofen.core.realm;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Временные бафы правления колонии: пир, жажда, траур и боевой клич.
 * Сроки пира, жажды и траура хранятся в статах колонии, клич — только в памяти.
 */
public final class RealmBuffs {

    /** До какого тика длится пир. */
    public static final String STAT_FEAST_UNTIL = "realm_feast_until";

    /** До какого тика длится жажда. */
    public static final String STAT_THIRST_UNTIL = "realm_thirst_until";

    /** Маркер активной жажды; обновляется в {@link #tick}. */
    public static final String STAT_THIRST_NOW = "realm_thirst_now";

    /** Переносимый остаток жажды; удаляется вместе с маркером. */
    public static final String STAT_THIRST_CARRY = "realm_thirst_carry";

    /** До какого тика длится траур. */
    public static final String STAT_MOURN_UNTIL = "realm_mourn_until";

    /** Множитель аппетита колонии под правителем. */
    public static final float REALM_APPETITE = 1.25f;

    /** Множитель получаемого опыта под правителем. */
    public static final float REALM_XP = 0.8f;

    /** Дополнительный множитель опыта под кличем или жаждой. */
    public static final float BUFFED_XP = 0.5f;

    /** Прибавка к скорости под кличем. */
    public static final double ROAR_SPEED = 0.2;

    /** Прибавка к скорости во время жажды. */
    public static final double THIRST_SPEED = 0.1;

    /** Прибавка к скорости во время траура (отрицательная). */
    public static final double MOURN_SPEED = -0.1;

    /** Множитель страха во время траура. */
    public static final float MOURN_FEAR = 1.5f;

    /**
     * One shared id, so updates replace the bonus instead of stacking it.
     */
    private static final Identifier MOD_ROYAL = Identifier.fromNamespaceAndPath("elnofen", "royal_speed");

    /** Жители под кличем: UUID → тик окончания. Не сохраняется. */
    private static final Map<UUID, Long> BRAVE = new HashMap<>();

    private RealmBuffs() {
    }

    /** Сбрасывает статическое состояние класса. */
    public static void resetStatics() {
        BRAVE.clear();
    }

    /** Боевой клич: воодушевляет указанных жителей на {@code ticks} тиков. */
    public static void roar(ServerLevel level, ColonyState colony, List<WarVillager> villagers, long now, int ticks) {
        for (WarVillager villager : villagers) {
            // A repeated roar overwrites the end tick, even with an earlier one.
            BRAVE.put(villager.getUUID(), now + ticks);
            villager.rally();
            villager.setMood(Mood.STRONG, 80);
            villager.setPhrase("elnofen.realm.phrase.roar", 80);
            // Applied right away so the speed bonus does not wait for another call.
            applyModifiers(villager, colony, now);
        }
    }

    /** Находится ли житель под действием клича (только при наличии правителя). */
    public static boolean brave(WarVillager villager, @Nullable ColonyState colony, long now) {
        // Roar entries survive loss of the ruler but have no effect without one.
        if (colony == null || colony.ruler == null || BRAVE.isEmpty()) return false;
        Long until = BRAVE.get(villager.getUUID());
        return until != null && until > now;
    }

    private static boolean until(ColonyState colony, String statId, long now) {
        return colony.ruler != null && colony.stat(statId) > now;
    }

    public static boolean feast(ColonyState colony, long now) {
        return until(colony, STAT_FEAST_UNTIL, now);
    }

    public static boolean thirst(ColonyState colony, long now) {
        return until(colony, STAT_THIRST_UNTIL, now);
    }

    public static boolean mourning(ColonyState colony, long now) {
        return until(colony, STAT_MOURN_UNTIL, now);
    }

    /** Множитель аппетита; во время пира он вдвое меньше обычного. */
    public static float appetite(ColonyState colony, long now) {
        if (colony.ruler == null) return 1.0f;
        // During a feast: 1.25 × 0.5 = 0.625.
        return feast(colony, now) ? REALM_APPETITE * 0.5f : REALM_APPETITE;
    }

    /** Урезает получаемый опыт под правителем, но не ниже единицы. */
    public static int slowXp(WarVillager villager, @Nullable ColonyState colony, int amount, long now) {
        if (colony == null || colony.ruler == null || amount <= 0) return amount;
        float mult = REALM_XP;
        if (brave(villager, colony, now) || thirst(colony, now)) mult *= BUFFED_XP;
        // For example, 3 XP becomes 2.4, rounded to 2. Under roar or thirst the multiplier is 0.4:
        // 3 becomes 1.2, rounded to 1. Any positive amount yields at least 1.
        return Math.max(1, Math.round(amount * mult));
    }

    /** Множитель страха: повышен во время траура. */
    public static float fearMultiplier(@Nullable ColonyState colony, long now) {
        return colony != null && colony.ruler != null && mourning(colony, now) ? MOURN_FEAR : 1.0f;
    }

    /** Суммарная прибавка к скорости от клича, жажды и траура. */
    public static double speedBonus(WarVillager villager, ColonyState colony, long now) {
        double bonus = 0.0;
        if (brave(villager, colony, now)) bonus += ROAR_SPEED;
        if (thirst(colony, now)) bonus += THIRST_SPEED;
        if (mourning(colony, now)) bonus += MOURN_SPEED;
        return bonus;
    }

    /** Приводит модификатор скорости жителя в соответствие с текущими бафами. */
    public static void applyModifiers(WarVillager villager, @Nullable ColonyState colony, long now) {
        AttributeInstance speed = villager.getAttribute(Attributes.MOVEMENT_SPEED);
        if (speed == null) return;
        // Without a ruler the bonus is forced to zero, which removes the modifier.
        double amount = colony != null && colony.ruler != null ? speedBonus(villager, colony, now) : 0.0;
        AttributeModifier current = speed.getModifier(MOD_ROYAL);
        if (amount == 0.0) {
            if (current != null) speed.removeModifier(MOD_ROYAL);
        } else if (current == null || current.amount() != amount) {
            // The operation scales total speed by one plus the amount. For example, roar plus
            // thirst gives 0.3, so speed times 1.3. Thirst plus mourning cancels to 0.0, and the
            // modifier is then removed instead.
            speed.addOrUpdateTransientModifier(new AttributeModifier(MOD_ROYAL, amount, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        }
    }

    /** Снимает жажду, пир и клич и пересчитывает модификаторы живых жителей. */
    public static void clear(ServerLevel level, ColonyState colony, List<WarVillager> villagers, long now) {
        // Mourning is kept. Only the two end-tick stats and removed roar entries count as a
        // change.
        boolean changed = colony.stats.remove(STAT_THIRST_UNTIL) != null;
        changed |= colony.stats.remove(STAT_FEAST_UNTIL) != null;
        colony.stats.remove(STAT_THIRST_NOW);
        colony.stats.remove(STAT_THIRST_CARRY);
        for (WarVillager villager : villagers) {
            // Only villagers passed in lose their roar. Other entries stay until the periodic
            // purge.
            if (BRAVE.remove(villager.getUUID()) != null) changed = true;
            applyModifiers(villager, colony, now);
        }
        if (changed) ColonyManager.markDirty(level);
    }

    /** Синхронизирует маркер жажды и чистит истёкшие записи клича. */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> villagers, long now) {
        boolean thirst = thirst(colony, now);
        // The marker is written only on a transition, so the colony is marked dirty once per
        // change, not every tick.
        if (colony.stat(STAT_THIRST_NOW) != (thirst ? 1 : 0)) {
            if (thirst) colony.stats.put(STAT_THIRST_NOW, 1);
            else {
                colony.stats.remove(STAT_THIRST_NOW);
                colony.stats.remove(STAT_THIRST_CARRY);
            }
            ColonyManager.markDirty(level);
        }
        // Истёкшие записи убираются в первые 100 тиков каждого окна в 2000 тиков.
        if (!BRAVE.isEmpty() && now % 2000L < 100L) BRAVE.values().removeIf(until -> until <= now);
    }

    /** Битовые флаги активных бафов колонии. */
    public static int flags(ColonyState colony, List<WarVillager> villagers, long now) {
        int bits = 0;
        if (feast(colony, now)) bits |= 0x20;
        if (thirst(colony, now)) bits |= 0x40;
        if (mourning(colony, now)) bits |= 0x80;
        // One braved villager in the list is enough to set the roar bit.
        if (!BRAVE.isEmpty()) for (WarVillager villager : villagers) {
            if (brave(villager, colony, now)) {
                bits |= 0x10;
                break;
            }
        }
        return bits;
    }
}
