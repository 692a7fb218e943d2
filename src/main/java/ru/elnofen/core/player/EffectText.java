/*
 * Builds the display text for skill-node effects and ability stats as chat components. `lines`
 * walks every effect a node carries and formats each through `describe`. For a node outside the
 * unlocked set, it appends a grey hint from `stackingHint` showing how the value combines with
 * what `Skills.modifier` already yields for that set. `describe` pairs a translation key from
 * `fmtKey` with an argument formatted per effect group, and `slotLine` resolves the ability behind
 * a slot effect. Number helpers round or format with the Russian locale; the class holds no state.
 */
package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.function.IntFunction;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

import org.jspecify.annotations.Nullable;

/**
 * Человеческое описание эффектов — текст навыков и способностей берётся отсюда,
 * из {@link Effect}, {@link Ability} и {@link SkillNode}.
 *
 * <p>Дробные числа форматируются по русской локали ({@code Locale.forLanguageTag("ru")}).
 */
public final class EffectText {
    /** Префикс ключа подсказки наложения эффекта. */
    private static final String HINT_COLOR_PREFIX = "elnofen.effect.hint.";
    /**
     * Grey colour applied to every stacking hint component.
     */
    private static final int HINT_COLOR = 0x8A8A8A;
    private static final Locale RU = Locale.forLanguageTag("ru");
    /**
     * Slots 1 to 4 map to index slot − 1, so slot 1 gets "Z" and slot 4 gets "R".
     */
    private static final String[] DEFAULT_KEYS = {"Z", "X", "C", "R"};

    private EffectText() {}

    /** Клавиша слота по умолчанию; для слота вне диапазона — «?». */
    public static Component defaultKey(int slot) {
        // Slot 2 gives "X"; slot 0 or 5 falls outside the range and gives "?".
        return Component.literal(slot >= 1 && slot <= DEFAULT_KEYS.length ? DEFAULT_KEYS[slot - 1] : "?");
    }

    /**
     * Строки эффектов узла, по одной на эффект. Для ещё не открытого узла к строке добавляется
     * подсказка, как эффект сложится с уже открытыми.
     */
    public static List<Component> lines(SkillNode node, Collection<Integer> unlocked,
                                        java.util.function.IntFunction<Component> keyName) {
        List<Component> lines = new ArrayList<>();
        // Hints are added only when the node is not yet unlocked; owned nodes show bare values.
        boolean owned = unlocked.contains(node.id());
        // Iterating `Effect.values()` keeps the lines in enum declaration order, whatever the
        // node's own order.
        for (Effect effect : Effect.values()) {
            if (!node.has(effect)) continue;
            float value = node.effect(effect);
            MutableComponent line = describe(node, effect, value, keyName);
            if (!owned) {
                // `current` is the combined modifier of all unlocked nodes; the hint is null when
                // that still equals the effect's default.
                Component hint = stackingHint(effect, Skills.modifier(unlocked, effect), value);
                if (hint != null) line.append(" ").append(hint);
            }
            lines.add(line);
        }
        return lines;
    }

    /** Перезарядка с учётом навыков, время каста и дальность или радиус способности. */
    public static MutableComponent abilityStats(Ability ability, Collection<Integer> unlocked) {
        MutableComponent line = Component.translatable("elnofen.ability.auto.cooldown",
                integer(Abilities.cooldownFor(Skills.modifier(unlocked, Effect.COOLDOWN_RATE), ability) / 20f));
        if (ability.castTicks() > 0) {
            line.append(" · ").append(Component.translatable("elnofen.ability.auto.cast",
                    number(ability.castTicks() / 20f)));
        }
        if (ability.range() > 0) {
            // Targeted and channelled abilities read `range` as reach, and every other kind reads
            // it as a radius.
            boolean reach = ability.kind() == Ability.Kind.TARGETED || ability.kind() == Ability.Kind.CHANNEL;
            line.append(" · ").append(Component.translatable(
                    reach ? "elnofen.ability.auto.range" : "elnofen.ability.auto.radius", number((float) ability.range())));
        }
        return line;
    }

    /** Способность, которую открывает узел. {@code null} — узел способности не даёт. */
    public static @Nullable Ability abilityOf(SkillNode node) {
        // Wind dash always resolves to slot 4 with a null spec, ignoring the node's spec.
        if (node.has(Effect.WIND_DASH)) return Abilities.bySlot(null, 4);
        // The slot effect's value is rounded to the slot number, so 2.0 looks up slot 2 for the
        // node's spec.
        return node.has(Effect.ABILITY_SLOTS)
                ? Abilities.bySlot(node.spec(), Math.round(node.effect(Effect.ABILITY_SLOTS))) : null;
    }

    /** Один эффект одной строкой: что и на сколько, единицы понятны по названию. */
    public static MutableComponent describe(SkillNode node, Effect effect, float value,
                                            java.util.function.IntFunction<Component> keyName) {
        String key = fmtKey(effect);
        MutableComponent component;
        switch (effect) {
            case ABILITY_SLOTS, WIND_DASH -> component = slotLine(node, effect, value, keyName);
            // Ticks to whole seconds: 100 becomes "5".
            case VANISH_COOLDOWN -> component = Component.translatable(key, integer(value / 20f));
            case HUNGER_FLOOR -> component = Component.translatable(key, ClassPassives.hungerFloor(Math.round(value)));
            // The value is scaled by a quarter: 2 becomes 0.5, shown as "0,5".
            case REGEN -> component = Component.translatable(key, number(value * (1f / 4f)));
            case BURNING_STRIKES -> component = Component.translatable(key, number(Abilities.burnSeconds(Math.round(value))));
            // At 100 or above, the ".immune" key is used with no argument; below that, the raw
            // number is passed.
            case SAFE_FALL -> component = value >= 100f ? Component.translatable(key + ".immune") : Component.translatable(key, number(value));
            case SIEGE_RESOLVE -> component = Component.translatable(key, roman(value));
            // The rounded value becomes part of the key itself, so 2 selects key + ".2".
            case ALLY_HELP -> component = Component.translatable(key + "." + integer(value));
            case MOB_THREAT_RELIEF, REPEL_BREAK, DISGUISE_GUARD, PERK_STEAL -> component = Component.translatable(key, integer(value));
            // These keys take no argument; only the effect's presence is shown.
            case BLEED_STRIKES, STUN_STRIKES, CRUSH_STRIKES, ARROW_PIERCE, ARROW_POISON, ARROW_SLOW -> component = Component.translatable(key);
            case INTEL_LEVEL, DIALOG_RANGE, HEALTH_BONUS, ARMOR_BONUS, LUCK_BONUS, OXYGEN_BONUS, GUILD_RANK -> component = Component.translatable(key, number(value));
            case SPEED_BONUS, ATTACK_BONUS, MINING_SPEED, PET_POWER, LIFESTEAL, KNOCKBACK_RESIST, ARROW_DODGE, DODGE_CHANCE -> component = Component.translatable(key, percent(value));
            case ESCORT_TIME, BRIBE_TIME, TRAP_RADIUS, QUEST_MOB_COUNT, MOB_KILL_REPUTATION, FIREFIGHTER, DEFEND_VILLAGER, SPOILS, TROPHY_CAP, ALTAR_DAMAGE, RUMOUR_RANGE, EPOCH_RENOWN, LIBRARY_RENOWN, MOB_RENOWN, BOSS_RENOWN, TRAP_DAMAGE, SUMMON_TIME, TRADE_FAVOUR, ALLY_RADIUS -> component = Component.translatable(key, number(value));
            default -> {
                // For multiplier effects whose default is 1, a lower-is-better value of 0.8 shows
                // "20", while 1.15 shows "+15".
                if (effect.defaultValue == 1f) {
                    component = Component.translatable(key, effect.lowerIsBetter() ? percent(1f - value) : signedPercent(value - 1f));
                } else {
                    // Non-zero magnitudes below 1 are treated as fractions, so 0.25 shows "25",
                    // while 3 shows "3".
                    component = Component.translatable(key, Math.abs(value) < 1f && value != 0f ? percent(value) : number(value));
                }
            }
        }
        return component;
    }

    private static MutableComponent slotLine(SkillNode node, Effect effect, float value,
                                             java.util.function.IntFunction<Component> keyName) {
        int slot = effect == Effect.WIND_DASH ? 4 : Math.round(value);
        Ability ability = Abilities.bySlot(effect == Effect.WIND_DASH ? null : node.spec(), slot);
        Component name = ability == null ? Component.literal("?") : Component.translatable(ability.nameKey());
        // Both slot effects share the ABILITY_SLOTS key, filled with the ability name and the key
        // label from `keyName`.
        return Component.translatable(fmtKey(Effect.ABILITY_SLOTS), name, keyName.apply(slot));
    }

    private static @Nullable Component stackingHint(Effect effect, float current, float value) {
        // No hint is shown while the unlocked nodes leave the effect at its default.
        if (current == effect.defaultValue) return null;
        String hint;
        float shown;
        switch (effect.mode) {
            // With MAX, an existing value of at least the new one makes the node redundant
            // ("max"); otherwise it replaces. Both cases show `current`.
            case MAX -> { boolean redundant = current >= value; hint = redundant ? "max" : "replace"; shown = current; }
            // MIN mirrors MAX: an existing value at or below the new one is already the better
            // bound.
            case MIN -> { boolean redundant = current <= value; hint = redundant ? "max" : "replace"; shown = current; }
            // Multiplying and adding modes show the result of combining the current and new
            // values.
            case MUL -> { hint = "mul"; shown = effect.combine(current, value); }
            default -> { hint = "add"; shown = effect.combine(current, value); }
        }
        return Component.translatable(HINT_COLOR_PREFIX + hint, amount(effect, shown)).withColor(HINT_COLOR);
    }

    /** «+35 %» / «2 с» — текст значения эффекта для подсказки. */
    public static String amount(Effect effect, float value) {
        return switch (effect) {
            // Ticks are shown as whole seconds with a seconds suffix.
            case VANISH_COOLDOWN -> integer(value / 20f) + " с";
            case SPEED_BONUS, ATTACK_BONUS, MINING_SPEED, PET_POWER,
                    LIFESTEAL, KNOCKBACK_RESIST, ARROW_DODGE, DODGE_CHANCE -> "+" + percent(value) + " %";
            // Multiplier effects get a "×" prefix. A MAX effect at exactly 1 is shown as the
            // translated "yes" instead of a number.
            default -> effect.defaultValue == 1f ? "×" + number(value)
                    : effect.mode == Effect.Mode.MAX && value == 1f
                            ? Component.translatable("elnofen.effect.yes").getString()
                            : number(value);
        };
    }

    public static String fmtKey(Effect effect) {
        // SAFE_FALL gives "elnofen.effect.safe_fall.fmt"; `Locale.ROOT` keeps the lowercasing
        // independent of the JVM locale.
        return "elnofen.effect." + effect.name().toLowerCase(Locale.ROOT) + ".fmt";
    }

    public static String number(float value) {
        // Whole values print without decimals, so 3.0 gives "3".
        if (value == Math.round(value)) return String.valueOf(Math.round(value));
        String text = String.format(RU, "%.2f", value);
        // Two decimals with a comma, then one trailing zero is dropped: 1.5 becomes "1,50", then
        // "1,5", while 1.25 stays "1,25".
        return text.endsWith("0") ? text.substring(0, text.length() - 1) : text;
    }

    private static String integer(float value) {
        return String.valueOf(Math.round(value));
    }

    private static String percent(float fraction) {
        // The fraction 0.35 becomes "35"; callers append the % sign where they need it.
        return integer(fraction * 100f);
    }

    /** «+35» / «−10» — процент со знаком, минус типографский. */
    private static String signedPercent(float fraction) {
        int pct = Math.round(fraction * 100f);
        // Negative values use the typographic minus sign (U+2212), so −0.1 gives "−10".
        return pct >= 0 ? "+" + pct : "−" + (-pct);
    }

    /** Римские цифры для 1–3, остальное — обычным числом. */
    private static String roman(float echelon) {
        // Values are rounded first, so 2.4 gives "II" and 4 gives "4".
        return switch (Math.round(echelon)) {
            case 1 -> "I";
            case 2 -> "II";
            case 3 -> "III";
            default -> integer(echelon);
        };
    }
}
