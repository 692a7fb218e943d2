package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.CrossbowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;

/**
 * One number that says how strong a player is: P = gear × classFactor × skill.
 *
 * <p>gear = HP + 1.6·armour + 3·damage + minor terms; classFactor is clamped to [1.0, 2.0]
 * and folds in level, spent points and combat modifiers. The snapshot is cached per player
 * for {@link #CACHE_TICKS} ticks.
 *
 * <p>Skill is an EMA of combat outcomes against war villagers, clamped to
 * [{@link #SKILL_MIN}, {@link #SKILL_MAX}] and stored as an int ×1000 in PlayerProgress.
 * Only kills of fighters get the large step; fast kills (under {@link #FAST_KILL} ticks)
 * add to the outcome, and the Time-To-Kill is averaged with EMA 0.2.
 */
public final class PlayerPower {
    private PlayerPower() {}

    /** Stat key of the skill multiplier ×1000. */
    public static final String SKILL = "skill_x1000";
    /** Combat counters kept in PlayerProgress stats. */
    public static final String KILLS = "sk_kills";
    public static final String DEATHS = "sk_deaths";
    public static final String DEALT = "sk_dealt";
    public static final String TAKEN = "sk_taken";
    public static final String EVADED = "sk_evaded";
    /** EMA of Time-To-Kill, game ticks. */
    public static final String TTK = "sk_ttk";
    /** Skill clamp. */
    public static final double SKILL_MIN = 0.6;
    public static final double SKILL_MAX = 1.6;

    /** EMA steps: big moves on a kill or death, small on hits. */
    private static final double ALPHA_MAJOR = 0.10;
    private static final double ALPHA_MINOR = 0.03;

    private static final long CACHE_TICKS = 20;
    /** Time-To-Kill below this (ticks) reads as a fast kill — +0.2 outcome. */
    private static final long FAST_KILL = 60;

    /** Sorted-descending group weights: the strongest counts fully, the rest fade. */
    private static final double[] GROUP_WEIGHTS = {1.0, 0.6, 0.45, 0.35, 0.3, 0.25, 0.2};
    private static final double GROUP_TAIL = 0.15;

    private static final EquipmentSlot[] ARMOR_SLOTS = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};

    /**
     * Both maps are keyed by player UUID and are cleared wholesale once they pass 256 entries.
     */
    private static final Map<UUID, Breakdown> CACHE = new HashMap<>();
    /** Per-player open engagement: {war villager entity id, game tick the fight started}. */
    private static final Map<UUID, long[]> ENGAGE = new HashMap<>();

    /** One P snapshot, cached for CACHE_TICKS. */
    public record Breakdown(long tick, double health, double armor, double damage, double extras,
                            double gear, double cls, double skill, double total) {
        public String describe() {
            return String.format(Locale.ROOT,
                    "%.0f = снаряжение %.0f (здоровье %.0f, броня %.1f, урон %.1f, прочее %.0f) × класс %.2f × скилл %.2f",
                    total, gear, health, armor, damage, extras, cls, skill);
        }
    }

    /** Drop the cached snapshot and engagement for one player, or for all of them (null). */
    public static void forget(@Nullable UUID id) {
        if (id == null) {
            CACHE.clear();
            ENGAGE.clear();
        } else {
            CACHE.remove(id);
            ENGAGE.remove(id);
        }
    }

    /** Clears all cached snapshots and engagements. */
    public static void resetStatics() {
        forget(null);
    }

    /** P of a player right now (cached up to CACHE_TICKS ticks). */
    public static double power(ServerPlayer player) {
        return breakdown(player).total();
    }

    /** The gear part of P (same cache). */
    public static double gear(ServerPlayer player) {
        return breakdown(player).gear();
    }

    /** Skill multiplier from the stored skill stat; 1.0 when tracking is off or unset. */
    public static double skill(PlayerProgress progress) {
        // With tracking off, skill reads 1.0 whatever is stored, so past grading has no effect on
        // P.
        if (!Balance.skillTracking()) return 1.0;
        int stored = progress.stat(SKILL);
        // A stored value of 0 or less means never rated and reads as 1.0; for example, 1234 reads
        // as 1.234. rate clamps before storing, so it never writes below 600.
        return stored <= 0 ? 1.0 : Mth.clamp(stored / 1000.0, SKILL_MIN, SKILL_MAX);
    }

    public static double skill(ServerPlayer player) {
        return skill(PlayerProgress.get(player));
    }

    /** Full P breakdown of a player (cached up to CACHE_TICKS ticks). */
    public static Breakdown breakdown(ServerPlayer player) {
        long now = player.level().getGameTime();
        Breakdown cached = CACHE.get(player.getUUID());
        // A snapshot is reused only within CACHE_TICKS of its tick; one stamped ahead of the
        // current game time is recomputed.
        if (cached != null && now - cached.tick() < CACHE_TICKS && now >= cached.tick()) {
            return cached;
        }
        // Clearing drops every player's snapshot, so each player recomputes once on the next call.
        if (CACHE.size() > 256) CACHE.clear(); // cheap size cap
        Breakdown fresh = compute(player, now);
        CACHE.put(player.getUUID(), fresh);
        return fresh;
    }

    private static Breakdown compute(ServerPlayer p, long now) {
        PlayerProgress progress = PlayerProgress.get(p);

        double health = p.getMaxHealth() + p.getAbsorptionAmount();

        // Armour: points + half toughness, plus armour enchantments, Resistance and a shield.
        double armor = p.getArmorValue() + 0.5 * p.getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        int protLevel = 0, specialProt = 0, thorns = 0;
        for (EquipmentSlot slot : ARMOR_SLOTS) {
            ItemEnchantments ench = p.getItemBySlot(slot).getEnchantments();
            if (ench.isEmpty()) continue;
            for (Holder<Enchantment> e : ench.keySet()) {
                int lvl = ench.getLevel(e);
                if (e.is(Enchantments.PROTECTION)) protLevel += lvl;
                else if (e.is(Enchantments.FIRE_PROTECTION) || e.is(Enchantments.BLAST_PROTECTION)
                        || e.is(Enchantments.PROJECTILE_PROTECTION)) specialProt += lvl;
                else if (e.is(Enchantments.THORNS)) thorns += lvl;
            }
        }
        // Protection IV on all four pieces gives protLevel 16, which adds 12.8 armour.
        armor += 0.8 * protLevel + 0.3 * specialProt + 0.5 * thorns;
        MobEffectInstance resist = p.getEffect(MobEffects.RESISTANCE);
        if (resist != null) armor += 4.0 * (resist.getAmplifier() + 1);
        ItemStack off = p.getOffhandItem();
        if (off.is(Items.SHIELD)) armor += 3.0;

        // Damage: weapon damage + Sharpness (or Power on a bow) + Strength effect.
        ItemStack main = p.getMainHandItem();
        double damage = WarVillager.weaponDamage(p);
        ItemEnchantments ench = main.getEnchantments();
        if (!ench.isEmpty()) {
            int sharp = 0, power = 0;
            for (Holder<Enchantment> e : ench.keySet()) {
                // Only the level of the matching enchantment is kept; Power counts only on bows,
                // Sharpness on anything else.
                if (e.is(Enchantments.SHARPNESS)) sharp = ench.getLevel(e);
                else if (e.is(Enchantments.POWER)) power = ench.getLevel(e);
            }
            if (main.getItem() instanceof BowItem) {
                // Power V multiplies damage by 1 + 0.25·6 = 2.5.
                if (power > 0) damage *= 1.0 + 0.25 * (power + 1);
            } else if (sharp > 0) {
                // Sharpness V adds 0.5 + 2.5 = 3.0.
                damage += 0.5 + 0.5 * sharp;
            }
        }
        // Crossbows are floored at 9 damage whatever weaponDamage reports.
        if (main.getItem() instanceof CrossbowItem) damage = Math.max(damage, 9.0);
        MobEffectInstance strength = p.getEffect(MobEffects.STRENGTH);
        if (strength != null) damage += 3.0 * (strength.getAmplifier() + 1);

        // Minor terms: base, experience level, totem, elytra, Speed and Regeneration.
        double extras = 8.0 + 0.2 * p.experienceLevel;
        if (main.is(Items.TOTEM_OF_UNDYING) || off.is(Items.TOTEM_OF_UNDYING)) extras += 6.0;
        if (p.getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA)) extras += 4.0;
        MobEffectInstance speed = p.getEffect(MobEffects.SPEED);
        if (speed != null) extras += 2.0 * (speed.getAmplifier() + 1);
        MobEffectInstance regen = p.getEffect(MobEffects.REGENERATION);
        if (regen != null) extras += 3.0 * (regen.getAmplifier() + 1);

        // For example, 20 HP, 20 armour, 7 damage and 8 extras give 20 + 32 + 21 + 8 = 81.
        double gear = health + armor * 1.6 + damage * 3.0 + extras;
        double cls = classFactor(progress);
        double skill = skill(progress);
        double total = gear * cls * skill;
        return new Breakdown(now, health, armor, damage, extras, gear, cls, skill, total);
    }

    /**
     * The class part of P: level (+0.3%/level) and spent points (+0.15%/point), times a
     * combat term from damage dealt to villagers or soldiers, damage taken from villagers
     * and dodge chance. Clamped to [1.0, 2.0].
     */
    public static double classFactor(PlayerProgress p) {
        // Level 20 with 30 spent points gives 1 + 0.06 + 0.045 = 1.105.
        double level = 1.0 + 0.003 * p.level() + 0.0015 * p.spentPoints();
        double leagueMod = Math.max(p.modifier(Effect.DAMAGE_VS_VILLAGERS),
                p.modifier(Effect.DAMAGE_VS_SOLDIERS));
        // The 0.25 floor keeps the division finite; at the floor the term reaches √(1 / 0.25) = 2
        // from damage reduction alone.
        double takenMod = Math.max(0.25, p.modifier(Effect.DAMAGE_FROM_VILLAGERS));
        double dodge = Math.max(p.modifier(Effect.DODGE_CHANCE), p.modifier(Effect.ARROW_DODGE));
        // Damage bonuses below 1.0 are lifted to 1.0, so they never shrink the factor; dodge is
        // clamped, so it adds at most ×1.5.
        double combat = Math.sqrt(Math.max(1.0, leagueMod) / takenMod)
                * (1.0 + 0.5 * Mth.clamp(dodge, 0.0, 1.0));
        return Mth.clamp(level * combat, 1.0, 2.0);
    }

    /**
     * Group power: powers sorted descending and weighted by GROUP_WEIGHTS (GROUP_TAIL beyond),
     * capped at {@link Balance#groupPowerCap} × the strongest member. 0 for no members.
     */
    public static double group(List<Double> powers) {
        if (powers == null || powers.isEmpty()) return 0.0;
        // Sorting a copy leaves the caller's list untouched.
        List<Double> sorted = new ArrayList<>(powers);
        sorted.sort((a, b) -> Double.compare(b, a));
        double best = sorted.get(0);
        double sum = 0.0;
        for (int i = 0; i < sorted.size(); i++) {
            // For example, [100, 50, 50] gives 100 + 30 + 22.5 = 152.5; every member past the
            // seventh counts 0.15. The sum is then capped relative to the strongest.
            sum += sorted.get(i) * (i < GROUP_WEIGHTS.length ? GROUP_WEIGHTS[i] : GROUP_TAIL);
        }
        return Math.min(sum, best * Balance.groupPowerCap());
    }

    // ── Combat-power skill (EMA toward an outcome sample); skillTracking-gated; clamp 0.6–1.6 ──

    /** A target is a fighter when its job is a war-party job or a tool-fighting job. */
    private static boolean fighter(WarVillager v) {
        return v.getJob().isWarParty() || JobCombat.toolFighter(v.getJob());
    }

    /** True when engagement should actually be graded for this player. */
    private static boolean tracked(ServerPlayer p) {
        // Creative and spectator players are never graded.
        return Balance.skillTracking() && !p.isCreative() && !p.isSpectator();
    }

    /**
     * One sample into the skill EMA, plus an optional counter increment; marks progress dirty.
     */
    private static void rate(ServerPlayer p, double outcome, double alpha,
                             @Nullable String counter, int delta) {
        PlayerProgress progress = PlayerProgress.get(p);
        double cur = skill(progress);
        // EMA toward the outcome: from 1.0, a fighter kill (1.6, α 0.1) gives 1.06, stored as
        // 1060.
        double next = Mth.clamp(cur + alpha * (outcome - cur), SKILL_MIN, SKILL_MAX);
        progress.setStat(SKILL, (int) Math.round(next * 1000.0));
        if (counter != null) progress.stat(counter, delta);
        PlayerProgress.markDirty(p.level().getServer());
    }

    /** The player wounded a war villager. Opens or continues an engagement. */
    public static void onDealt(ServerPlayer p, WarVillager v, float amount) {
        // Wounds on non-fighters neither open an engagement nor move skill.
        if (!tracked(p) || amount <= 0f || !fighter(v)) return;
        long now = p.level().getGameTime();
        long[] e = ENGAGE.get(p.getUUID());
        // Another hit on the same villager keeps the original start tick; switching targets
        // restarts the clock.
        if (e == null || e[0] != v.getId()) {
            if (ENGAGE.size() > 256) ENGAGE.clear();
            ENGAGE.put(p.getUUID(), new long[]{v.getId(), now});
        }
        // 10 or more damage gives the 1.5 maximum; 4 damage gives 1.2.
        rate(p, 1.0 + Math.min(0.5, amount / 20.0), ALPHA_MINOR, DEALT, Math.round(amount));
    }

    /** The player took damage from a war villager. */
    public static void onTaken(ServerPlayer p, WarVillager v, float amount) {
        if (!tracked(p) || amount <= 0f) return;
        // 6 damage gives 0.6; 9 or more gives the 0.4 floor. Any war villager counts here, fighter
        // or not.
        rate(p, 1.0 - Math.min(0.6, amount / 15.0), ALPHA_MINOR, TAKEN, Math.round(amount));
    }

    /** The player dodged a strike. */
    public static void onEvaded(ServerPlayer p) {
        if (tracked(p)) rate(p, 1.2, ALPHA_MINOR, EVADED, 1);
    }

    /**
     * The player killed a war villager. A non-fighter gives a small step toward 1.15; a fighter
     * gives a big step toward 1.6, +0.2 for a fast kill. TTK is averaged with EMA 0.2 over
     * engagements (started at the first wound, closed by the kill).
     */
    public static void onKill(ServerPlayer p, WarVillager v) {
        if (!tracked(p)) return;
        if (!fighter(v)) {
            rate(p, 1.15, ALPHA_MINOR, null, 0);
            return;
        }
        double outcome = 1.6;
        // The engagement is removed even when it belongs to another villager; TTK is graded only
        // when the ids match.
        long[] e = ENGAGE.remove(p.getUUID());
        if (e != null && e[0] == v.getId()) {
            long ttk = Math.max(0, p.level().getGameTime() - e[1]);
            PlayerProgress progress = PlayerProgress.get(p);
            int avg = progress.stat(TTK);
            // A stored TTK of 0 or less counts as no sample, so the first graded kill seeds it
            // directly; otherwise avg 100 and ttk 50 give 90.
            int next = avg <= 0 ? (int) Math.min(Integer.MAX_VALUE, ttk)
                    : (int) Math.round(avg + 0.2 * (ttk - avg));
            progress.setStat(TTK, next);
            // A kill under 60 ticks (3 s) raises the outcome to 1.8, above SKILL_MAX; this only
            // enlarges the step, since rate still clamps the result.
            if (ttk < FAST_KILL) outcome += 0.2;
        }
        rate(p, outcome, ALPHA_MAJOR, KILLS, 1);
    }

    /** The player died — 0.3 outcome, same step size as a kill. */
    public static void onDeath(ServerPlayer p, WarVillager killer) {
        if (!tracked(p)) return;
        // After a death, the next wound opens a fresh engagement, so TTK never spans a respawn.
        ENGAGE.remove(p.getUUID());
        // From 1.0, a death moves skill to 0.93.
        rate(p, 0.3, ALPHA_MAJOR, DEATHS, 1);
    }

    /** Human-readable skill summary of a player. */
    public static String describeSkill(ServerPlayer p) {
        PlayerProgress progress = PlayerProgress.get(p);
        int ttk = progress.stat(TTK);
        // The stored TTK is in ticks and is divided by 20 to show seconds; 0 shows as a dash.
        return String.format(Locale.ROOT,
                "скилл %.2f%s (убийств бойцов %d, смертей %d, нанесено %d, получено %d, уклонений %d, убийство в среднем %s)",
                skill(progress), Balance.skillTracking() ? "" : " [замер выключен]",
                progress.stat(KILLS), progress.stat(DEATHS), progress.stat(DEALT),
                progress.stat(TAKEN), progress.stat(EVADED),
                ttk <= 0 ? "—" : String.format(Locale.ROOT, "%.1f с", ttk / 20.0));
    }
}
