package ru.elnofen.core.entity;

import com.mojang.logging.LogUtils;

import net.minecraft.ChatFormatting;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Doctrine;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.realm.Realm;

/** Житель колонии: носит экипировку, работает и дерётся. */
public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {
    private static final Logger LOGGER = LogUtils.getLogger();
    private static final EntityDataAccessor<Boolean> DATA_LEADER =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Byte> DATA_TRAIT =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
    /** Код врождённого дара, синхронизируется с клиентом. */
    private static final EntityDataAccessor<Integer> DATA_LIFE_PERK =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);

    /** Принудительная «тревога», выставленная снаружи. */
    private boolean alertOverride;

    public void setAlertOverride(boolean alert) {
        this.alertOverride = alert;
    }

    /** Не брать инструмент в руки до указанного тика. */
    public void bareHands(long untilTick) {
        // Never shortens a bare-hand window that is already running.
        bareHandUntil = Math.max(bareHandUntil, untilTick);
    }

    /** Лидер колонии — заметно сильнее; при смене статуса пересчитываются статы и экипировка. */
    public void setLeader(boolean leader) {
        // Runs only on a real change, so stats, gear and the STAR mood are not reapplied for the
        // same value.
        if (isLeader() != leader) {
            entityData.set(DATA_LEADER, leader);
            applyJobModifiers();
            ColonyState c = colony();
            // Gear is re-issued only on the server and only with a colony.
            if (c != null && level() instanceof ServerLevel) {
                applyGear(c);
            }
            if (leader) {
                setMood(Mood.STAR, 60);
            }
        }
    }

    public Trait getTrait() {
        return Trait.byOrdinal(entityData.get(DATA_TRAIT));
    }

    public void setTrait(Trait t) {
        entityData.set(DATA_TRAIT, (byte) t.ordinal());
        applyJobModifiers(); // чтобы статы подтянулись
    }

    /** «Тревога»: война, тревога колонии, разрушение колонии или недавно замеченный игрок рядом. */
    public boolean isAlert(ColonyState c, long now) {
        if (alertOverride) return true;
        // Подозрение или недавнее обнаружение — как при тревоге.
        if (suspicion >= 30.0f || detectedUntil > now) return true;
        // A fresh player report counts only within 40 blocks of this villager.
        return c != null && (c.warActive() || c.alarmActive(now) || c.destroyed || (c.playerReportFresh(now) && c.lastPlayerPos != null && c.lastPlayerPos.closerThan(blockPosition(), 40.0)));
    }

    /** Убрать предмет из главной руки; инструменты и реквизит возвращаются в инвентарь. */
    public void stowHand() {
        ItemStack held = getMainHandItem();
        if (!held.isEmpty()) {
            // Only tools and props go back to the inventory. Any other held item is cleared from
            // the hand.
            if (isTool(held) || isProp(held)) {
                inventory.addItem(held.copy());
            }
            setItemSlot(EquipmentSlot.MAINHAND, ItemStack.EMPTY);
        }
    }

    private long bareHandUntil;
    private float suspicion;
    private long detectedUntil;
    /** Тик рождения; -1 — не задан. */
    private long birthTick = -1L;
    /** Врождённый дар этого жителя; null — дара нет. */
    private @Nullable LifePerk lifePerk;
    /** Глубина дара 1..3 (0 — дара нет). */
    private int lifePerkTier;
    /** Тик получения/роста дара (-1 — дара не было). */
    private long lifePerkAt = -1L;
    /** Тик, до которого действует перезарядка дара. */
    private long lifePerkCooldown;

    /** Пороги опыта для уровней 1..LEVEL_XP.length. */
    public static final int[] LEVEL_XP = {0, 30, 80, 160, 300};
    private final SimpleContainer inventory = new SimpleContainer(8);

    /**
     * These ids must stay unique and unchanged. Every modifier is replaced or removed by its id.
     */
    private static final Identifier MOD_DIFF_HEALTH = Identifier.fromNamespaceAndPath("elnofen", "difficulty_health");
    private static final Identifier MOD_DIFF_DAMAGE = Identifier.fromNamespaceAndPath("elnofen", "difficulty_damage");
    private static final Identifier MOD_SPEED = Identifier.fromNamespaceAndPath("elnofen", "job_speed");
    private static final Identifier MOD_HEALTH = Identifier.fromNamespaceAndPath("elnofen", "level_health");
    private static final Identifier MOD_ARMOR = Identifier.fromNamespaceAndPath("elnofen", "veteran_armor");
    private static final Identifier MOD_DAMAGE = Identifier.fromNamespaceAndPath("elnofen", "level_damage");
    private static final Identifier MOD_KNOCKBACK = Identifier.fromNamespaceAndPath("elnofen", "knight_kb");
    private static final Identifier MOD_SCALE_HEALTH = Identifier.fromNamespaceAndPath("elnofen", "scale_health");
    private static final Identifier MOD_SCALE_DAMAGE = Identifier.fromNamespaceAndPath("elnofen", "scale_damage");
    private static final Identifier MOD_THREAT_ARMOR = Identifier.fromNamespaceAndPath("elnofen", "threat_armor");
    private static final Identifier MOD_DESPAIR_DAMAGE = Identifier.fromNamespaceAndPath("elnofen", "despair_damage");
    private static final Identifier MOD_BRAWLER_KB = Identifier.fromNamespaceAndPath("elnofen", "brawler_kb");
    private static final Identifier MOD_LIFE_HEALTH = Identifier.fromNamespaceAndPath("elnofen", "life_perk_health");
    private static final Identifier MOD_LIFE_DAMAGE = Identifier.fromNamespaceAndPath("elnofen", "life_perk_damage");
    private static final Identifier MOD_LIFE_ARMOR = Identifier.fromNamespaceAndPath("elnofen", "life_perk_armor");
    private static final Identifier MOD_LIFE_SIGHT = Identifier.fromNamespaceAndPath("elnofen", "life_perk_sight");

    /** Походка: стабильная поправка скорости из UUID, в пределах ±0.1. */
    private double gait() {
        // Stable per-entity speed offset: the low UUID bits are multiplied, the top 24 bits are
        // kept (0..16777215) and divided by 2^24 to give [0, 1). Shifting and scaling that gives
        // [-0.1, 0.1). The same UUID always yields the same gait.
        long mixed = getUUID().getLeastSignificantBits() * -7046029254386353131L;
        return ((mixed >>> 40) / 1.6777216E7 - 0.5) * 0.2;
    }

    /** Молодость колонии: до +0.05 скорости, убывает за 72000 тиков после основания. */
    private static double youth(ColonyState c, long now) {
        if (c == null) {
            return 0.0;
        }
        double elapsed = now - c.foundedTick;
        // A negative elapsed time gives the full 0.05. Example: 36000 ticks after founding gives
        // 0.025, and from 72000 on it gives 0.
        return elapsed < 0.0 ? 0.05 : Math.max(0.0, 0.05 * (1.0 - elapsed / 72000.0));
    }

    /** Поклажа: доля занятых ячеек инвентаря, до 0.06 штрафа к скорости. */
    private double load() {
        int used = 0;
        for (int slot = 0; slot < inventory.getContainerSize(); slot++) {
            if (!inventory.getItem(slot).isEmpty()) {
                used++;
            }
        }
        // Counts occupied slots, not item amounts. Example: 4 of 8 slots used gives 0.06 * 4 / 8 =
        // 0.03.
        return 0.06 * used / inventory.getContainerSize();
    }

    public void applyJobModifiers() {
        Job j = getJob();
        int lvl = getLevel();
        ColonyState cJob = colony();
        // diff - 1 is the multiplier. Example: 1.5 gives +50% health and damage, and 1.0 gives 0.
        double diff = Balance.difficulty(); // сложность подправляет статы
        // Бойцы (военные и ополченцы с инструментом) крепнут с угрозой.
        boolean idGrows = j.isWarParty() || (cJob != null && JobCombat.toolFighter(j));
        ServerLevel sl = level() instanceof ServerLevel s ? s : null;
        // Threat applies only on the server, with a colony, for fighters. Otherwise it is 1, and
        // the scale and threat-armor modifiers are then removed below.
        float threat = (sl != null && cJob != null && idGrows) ? threatScale(cJob) : 1f;
        // Threat scaling is capped at +50% health and +35% damage.
        float after = (float) Math.min(threat, 1.5);
        float afterDamage = (float) Math.min(threat, 1.35);
        // +8 брони за каждую единицу угрозы сверх 1, не больше 4.
        double threatArmor = Math.min(4.0, Math.max(0.0, (threat - 1f) * 8.0));
        // +2 здоровья за каждую достигнутую эпоху — только бойцам колонии.
        int epochBonus = (cJob != null && idGrows) ? Epoch.reached(cJob).ordinal() * 2 : 0;
        // Desperation at 0.5 or more also adds +0.1 speed. Damage gains desperation × 0.6.
        float desperation = (sl != null && j.isWarParty()) ? Balance.desperation(sl, cJob) : 0f;
        // Скорость: базовая прибавка профессии.
        double spd = j.speedBonus;
        if (cJob != null && cJob.active(Research.FAST_BOOTS)
                && !getItemBySlot(EquipmentSlot.FEET).isEmpty()) {
            spd += 0.05;
        }
        // Level clamped to 1..LEVEL_XP.length, then shifted to index 0..4. The Balance LEVEL_*
        // tables are indexed with it and need at least LEVEL_XP.length entries.
        int lvNorm = Mth.clamp(lvl, 1, LEVEL_XP.length) - 1;
        spd += 0.02 * lvNorm;
        Trait tr = getTrait();
        spd += tr.speed;
        spd += gait();
        spd += youth(cJob, level().getGameTime());
        if (cJob != null) spd += Tension.speedBonus(Tension.of(cJob));
        // Поклажа сбавляет шаг; дар STURDY ослабляет штраф.
        spd -= load() * (LifePerk.is(this, LifePerk.STURDY) ? LifePerk.STURDY_LOAD[lifePerkTier - 1] : 1.0);
        // Тяжёлая броня замедляет.
        spd -= 0.004 * getArmorValue();
        boolean leader = isLeader();
        if (leader) spd += 0.05;
        if (j.isWarParty() && cJob != null) {
            if (cJob.doctrine == Doctrine.SHIELD_WALL) spd -= 0.05;
            else if (cJob.doctrine == Doctrine.RAIDERS) spd += 0.1;
        }
        if (desperation >= 0.5f) spd += 0.1;
        // Bits used here: 1 is +8 health, 2 is +0.08 speed, 8 is +4 armor, 32 is +10% damage, and
        // 256 is +1 attack knockback.
        int perks = perkBits();
        if ((perks & 2) != 0) spd += 0.08;
        // Jobs with a base bonus of at least 0.1 may reach +0.35. All others stop at +0.12, and
        // the floor is -0.15.
        double spdCap = j.speedBonus >= 0.1 ? 0.35 : 0.12;
        spd = Mth.clamp(spd, -0.15, spdCap);
        AttributeInstance move = getAttribute(Attributes.MOVEMENT_SPEED);
        // With ADD_MULTIPLIED_TOTAL, spd 0.1 means ×1.1 speed. Each modifier uses a fixed id, so a
        // repeated call replaces the value instead of stacking.
        if (move != null) move.addOrUpdateTransientModifier(new AttributeModifier(MOD_SPEED, spd, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        if (this.isSprinting()) this.setSprinting(false);
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        if (hp != null) {
            float oldMax = getMaxHealth(), oldHp = getHealth();
            boolean vet = j.isWarParty() && cJob != null && cJob.active(Research.VETERANS);
            boolean temper = j.isWarParty() && cJob != null && cJob.active(Research.TEMPERING);
            boolean levy = cJob != null && cJob.doctrine == Doctrine.LEVY
                && Economy.militia(cJob) && JobCombat.toolFighter(j);
            // Броня от доктрины и исследований для военных.
            double era = (j.isWarParty() && cJob != null)
                ? (cJob.doctrine == Doctrine.SHIELD_WALL ? 2.0 : 0.0) + (cJob.active(Research.IRON_WALL) ? 1.0 : 0.0) : 0.0;
            double addHp = Balance.LEVEL_HP[lvNorm] + (j == Job.KNIGHT ? 6 : 0) + (j == Job.CAPTAIN ? 6 : 0) + tr.health + (leader ? 10 : 0) + (vet ? 6 : 0) + (levy ? 4 : 0) + epochBonus
                + ((perks & 1) != 0 ? 8 : 0);
            hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_HEALTH, addHp, AttributeModifier.Operation.ADD_VALUE));
            double lifeHp = LifePerk.is(this, LifePerk.HARDY_HEART) ? LifePerk.HARDY_HEALTH[lifePerkTier - 1]
                    : LifePerk.is(this, LifePerk.STURDY) ? 4.0 : 0.0;
            if (lifeHp > 0) {
                hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_HEALTH, lifeHp,
                        AttributeModifier.Operation.ADD_VALUE));
            } else {
                hp.removeModifier(MOD_LIFE_HEALTH);
            }
            if (after > 1f) hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_SCALE_HEALTH, after - 1f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            else hp.removeModifier(MOD_SCALE_HEALTH);
            AttributeInstance ar = getAttribute(Attributes.ARMOR);
            if (ar != null) {
                // Базовая броня по уровню — только бойцам.
                double baseRank = idGrows ? Balance.LEVEL_ARMOR[lvNorm] : 0;
                double addArmor = baseRank + (vet ? Math.min(5, lvl) : 0) + (temper ? 2 : 0) + era
                    + ((perks & 8) != 0 ? 4 : 0);
                if (addArmor > 0) ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_ARMOR, addArmor, AttributeModifier.Operation.ADD_VALUE));
                else ar.removeModifier(MOD_ARMOR);
                if (threatArmor > 0)
                    ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_THREAT_ARMOR, threatArmor, AttributeModifier.Operation.ADD_VALUE));
                else ar.removeModifier(MOD_THREAT_ARMOR);
                if (LifePerk.is(this, LifePerk.STURDY)) {
                    ar.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_ARMOR, LifePerk.STURDY_ARMOR[lifePerkTier - 1],
                            AttributeModifier.Operation.ADD_VALUE));
                } else ar.removeModifier(MOD_LIFE_ARMOR);
            }
            // Сложность масштабирует итоговое здоровье.
            hp.addOrUpdateTransientModifier(new AttributeModifier(MOD_DIFF_HEALTH, diff - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            // All MAX_HEALTH modifiers must be written before this read. Health keeps its ratio:
            // old 10/20 with new max 30 gives 15. A dead entity (oldHp 0) is never refilled.
            float newMax = getMaxHealth(); // сохраняем долю здоровья при смене максимума
            if (newMax != oldMax && oldMax > 0f && oldHp > 0f) setHealth(Math.min(newMax, oldHp * newMax / oldMax));
            else if (oldHp > newMax) setHealth(newMax);
        }
        // Урон: от уровня, класса, черты и сложности.
        AttributeInstance dmg = getAttribute(Attributes.ATTACK_DAMAGE);
        if (dmg != null) {
            double addDmg = Balance.LEVEL_DMG[lvNorm] + (j == Job.KNIGHT ? 1.5 : 0) + (j == Job.CAPTAIN ? 2 : 0) + tr.damage + (leader ? 2 : 0);
            if (cJob != null && cJob.doctrine == Doctrine.LEVY && Economy.militia(cJob) && JobCombat.toolFighter(j)) addDmg += 1;
            dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DAMAGE, addDmg, AttributeModifier.Operation.ADD_VALUE));
            dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DIFF_DAMAGE, diff - 1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            if (LifePerk.is(this, LifePerk.TEMPERED)) {
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_DAMAGE, LifePerk.TEMPERED_DAMAGE[lifePerkTier - 1],
                        AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else {
                dmg.removeModifier(MOD_LIFE_DAMAGE);
            }
            // Угроза + отчаяние + перк (+10%).
            double vetDmg = (perks & 32) != 0 ? 0.10 : 0.0;
            // The sum decides the pair. If it is above 0, both modifiers are written, even when
            // one part is zero or negative. Otherwise both are removed together.
            double dmgScale = afterDamage - 1f + desperation * 0.6f + vetDmg;
            if (dmgScale > 0) {
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_SCALE_DAMAGE, afterDamage - 1f + vetDmg, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                dmg.addOrUpdateTransientModifier(new AttributeModifier(MOD_DESPAIR_DAMAGE, desperation * 0.6f, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
            } else { dmg.removeModifier(MOD_SCALE_DAMAGE); dmg.removeModifier(MOD_DESPAIR_DAMAGE); }
        }
        // Сопротивление отбрасыванию: рыцарь и капитан, бойцы по уровню, лидер.
        AttributeInstance kb = getAttribute(Attributes.KNOCKBACK_RESISTANCE);
        if (kb != null) {
            // Takes the maximum, not the sum. A leader gets at least 0.4.
            double add = j == Job.KNIGHT ? 0.4 : j == Job.CAPTAIN ? 0.3 : 0;
            if (idGrows) add = Math.max(add, Balance.LEVEL_KB[lvNorm]);
            kb.addOrUpdateTransientModifier(new AttributeModifier(MOD_KNOCKBACK, Math.max(add, leader ? 0.4 : 0), AttributeModifier.Operation.ADD_VALUE));
        }
        AttributeInstance brawl = getAttribute(Attributes.ATTACK_KNOCKBACK);
        if (brawl != null) {
            if ((perks & 256) != 0) brawl.addOrUpdateTransientModifier(new AttributeModifier(MOD_BRAWLER_KB, 1.0, AttributeModifier.Operation.ADD_VALUE));
            else brawl.removeModifier(MOD_BRAWLER_KB);
        }
        // Дар зоркости увеличивает дальность обзора.
        AttributeInstance sight = getAttribute(Attributes.FOLLOW_RANGE);
        if (sight != null) {
            double amt = LifePerk.sight(this);
            if (amt > 0) {
                sight.addOrUpdateTransientModifier(new AttributeModifier(MOD_LIFE_SIGHT, amt, AttributeModifier.Operation.ADD_VALUE));
            } else {
                sight.removeModifier(MOD_LIFE_SIGHT);
            }
        }
    }

    /** Врождённый дар или null, если дара нет. */
    public @Nullable LifePerk lifePerk() {
        // A perk without a tier reads as no perk.
        return lifePerkTier > 0 ? lifePerk : null;
    }

    /** Глубина дара 1..3, или 0 — без дара. */
    public int lifePerkTier() {
        // A tier without a perk reads as 0.
        return lifePerk == null ? 0 : lifePerkTier;
    }

    /** Тик получения/роста дара. */
    public long lifePerkAt() {
        return lifePerkAt;
    }

    /** Тик рождения (-1 — не задан). */
    public long birthTick() {
        return birthTick;
    }

    /** Возраст в тиках; 0, если тик рождения не задан. */
    public long age(long gameTime) {
        return birthTick < 0 ? 0 : Math.max(0, gameTime - birthTick);
    }

    /** Имя дара для сохранения ("" — дара нет). */
    public String lifePerkName() {
        // The empty string stands for no perk when saving.
        return lifePerk == null || lifePerkTier <= 0 ? "" : lifePerk.name();
    }

    /** Восстановить возраст и дар из сохранённых данных. */
    public void restoreLife(long birth, String perkName, int tier, long perkAt) {
        // Keeps the earliest known birth tick. Negative values are ignored.
        if (birth >= 0 && (birthTick < 0 || birth < birthTick)) birthTick = birth;
        LifePerk p = LifePerk.byName(perkName);
        // Only upgrades. A different perk replaces the current one, and the same perk needs a
        // higher tier. An unknown name or a tier ≤ 0 keeps the current perk. The client is synced
        // in every case.
        if (p != null && tier > 0 && (lifePerk != p || tier > lifePerkTier)) {
            lifePerk = p;
            lifePerkTier = LifePerk.clampTier(tier);
            lifePerkAt = perkAt;
        }
        syncLifePerk();
    }

    /** Передать код дара клиенту, если он изменился. */
    private void syncLifePerk() {
        int code = LifePerk.code(lifePerk, lifePerkTier);
        if (entityData.get(DATA_LIFE_PERK) != code) entityData.set(DATA_LIFE_PERK, code);
    }

    public boolean lifePerkCooldownPassed(long now) {
        return now >= lifePerkCooldown;
    }

    /**
     * Unlike lifePerkCooldownPassed, this call also starts a new cooldown. Example: now 1000 with
     * cooldown 200 blocks until 1200.
     */
    public boolean lifePerkCooldownReady(long now, long cooldown) {
        if (now < lifePerkCooldown) return false;
        lifePerkCooldown = now + cooldown;
        return true;
    }

    /** Постепенное получение и рост дара у жителей максимального уровня. */
    private void tickLifePerk(ServerLevel level, ColonyState c, long now) {
        // Requires a known birth tick and a level of at least LEVEL_XP.length, the last level.
        if (birthTick < 0 || getLevel() < LEVEL_XP.length) return; // нужен полный опыт
        // Не защитник и не разбойник.
        if (isDefender() || Feud.isRaider(this)) return;
        int tier = lifePerkTier();
        if (tier >= 3) {
            return;
        }
        // Каждая ступень — не раньше чем через 120000 тиков после рождения или прошлой ступени.
        long since = tier == 0 ? birthTick : lifePerkAt;
        // Each tier waits at least 120000 ticks, counted from birth for the first tier and from
        // the previous tier after that.
        if (since < 0 || now - since < 120000L) return;
        // Once eligible, each call has a 1 in 160 chance.
        if (random.nextInt(160) != 0) {
            return;
        }
        // Tier 0 rolls a perk by job, and a null roll grants nothing. Later tiers grow the same
        // perk.
        LifePerk cur = tier == 0 ? LifePerk.roll(getJob(), random) : lifePerk;
        if (cur == null) {
            return;
        }
        grantLifePerk(level, c, cur, tier + 1, now);
    }

    /** Получить/вырастить дар: статы, звук, частицы, сообщения и запись в лог. */
    public void grantLifePerk(ServerLevel level, @Nullable ColonyState c, LifePerk perk, int tier, long now) {
        // Must be computed before lifePerk is overwritten. It selects the "grown" message rather
        // than "gained".
        boolean growth = lifePerk == perk && lifePerkTier > 0;
        lifePerk = perk;
        // The tier is at least 1 and then clamped.
        lifePerkTier = LifePerk.clampTier(Math.max(1, tier));
        lifePerkAt = now;
        syncLifePerk();
        // Runs after the fields are set, so the new perk immediately affects health, armor, damage
        // and follow range.
        applyJobModifiers(); // дар — сразу в здоровье/броню/урон/зрение
        level.playSound(null, blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.9f, 0.8f);
        level.sendParticles(ParticleTypes.END_ROD,
                getX(), getY() + 1.6, getZ(), 16, 0.4, 0.5, 0.4, 0.03);
        setMood(Mood.STAR, 80);
        setPhrase("elnofen.phrase.life_perk", 100);
        String who = getVillagerName();
        var msg = Component.translatable(growth ? "elnofen.perk.life.grown" : "elnofen.perk.life.gained",
                who, Component.translatable(perk.translationKey()), LifePerk.roman(lifePerkTier),
                Component.translatable(perk.descriptionKey()));
        ColonyManager.actionbarNear(level, blockPosition(), msg);
        if (c != null) {
            ColonyManager.get().taunt(level, c, "lifeperk", this, 0L);
            c.stat("life_perks", 1);
            ServerPlayer boss = Realm.rulerPlayer(level, c);
            if (boss != null) boss.sendSystemMessage(msg.copy().withStyle(ChatFormatting.LIGHT_PURPLE));
        }
        LOGGER.info("elnofen/life: {} получил дар {} {} (возраст {} дн.)",
                who, perk, lifePerkTier, age(now) / 24000L);
    }

}
