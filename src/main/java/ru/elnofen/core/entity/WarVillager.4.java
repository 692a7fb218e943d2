package ru.elnofen.core.entity;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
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
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.phys.AABB;

import org.jspecify.annotations.Nullable;
import ru.elnofen.core.ai.WarVillagerAi;
import ru.elnofen.core.ai.behavior.util.TickSlots;
import ru.elnofen.core.colony.Army;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.WorkReserve;
import ru.elnofen.core.player.PlayerPower;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmBuffs;

/**
 * Colony fighter entity. Mood, phrase and label state syncs to the client through entity data, and
 * the client caches built components so it does not rebuild them every frame.
 */
public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

    // настроение, синхронизируемое с клиентом
    private static final EntityDataAccessor<Byte> DATA_MOOD =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_MOOD_TICKS =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<String> DATA_GLYPHS =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
    private int clientMoodStart;

    // короткая фраза над головой (translatable-ключ)
    private static final EntityDataAccessor<String> DATA_PHRASE =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
    // код life-перка жителя; показывается в метке над именем
    private static final EntityDataAccessor<Integer> DATA_LIFE_PERK =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
    // tick клиента, на котором сменилась фраза (анимация появления)
    private int clientPhraseStart;
    // игровое время, после которого фраза гаснет
    private long phraseUntil;
    // кэш перевода фразы: не переводить каждый кадр
    private String clientPhraseKey;
    private Component clientPhrase;
    // кэш метки имени: не пересобирать компонент каждый кадр рендера
    private String clientLabelName;
    private boolean clientLabelCaptain;
    private boolean clientLabelLeader;
    private int clientLabelLevel;
    private int clientLabelTrait;
    private int clientLabelPerk;
    private Component clientLabel;

    private static final Identifier MOD_SCALE_HEALTH =
            Identifier.fromNamespaceAndPath("elnofen", "scale_health");
    private static final Identifier MOD_THREAT_ARMOR =
            Identifier.fromNamespaceAndPath("elnofen", "threat_armor");

    // цели, до которых нет пути, игнорируются до истечения отметки
    private final Map<UUID, Long> targetCooldowns = new HashMap<>();
    private boolean retreating;

    private long moodUntil;
    // серверное состояние настроения; пока действует hold, перебить его
    // может лишь более весомая реплика
    private Mood mood;
    private long moodStart;
    private long moodHoldUntil;
    private int moodWeight;
    private String moodGlyphs = "";
    /**
     * Starts far in the past so the first workMood call is not blocked by the 80/140-tick gap.
     */
    private long lastWorkMoodTick = -1000L;
    // счётчик страха: нужен устойчивый перевес, не один тик
    private int fearTicks;
    // время, до которого длится паника
    private long panicUntil;
    // время, до которого житель убегает
    private long fleeUntil;
    private boolean disarmed;
    // время, до которого житель зажат в угол
    private long corneredUntil;
    // время, до которого житель сонный
    private long drowsyUntil;
    // усталость 0..1
    private float fatigue;
    // тик последнего начисления усталости
    private long fatigueTick = -1L;
    // конец приседания после stretch()
    private long stretchUntil;
    // время, до которого щит поднят
    private long shieldHoldUntil;
    private static final Identifier MOD_FATIGUE =
            Identifier.fromNamespaceAndPath("elnofen", "fatigue");

    // life-перк жителя и его уровень
    private @Nullable LifePerk lifePerk;
    private int lifePerkTier; // уровень перка, начиная с 1

    /**
     * Эффекты life-перка на серверном тике: крепкое сердце восстанавливает здоровье
     * вне боя, лекарь лечит раненых соседей по колонии и немного себя.
     */
    private void tickLifeEffects(ServerLevel level, @Nullable ColonyState colony) {
        // The tier starts at 1 and indexes the perk tables from 0. A tier of 0 with HARDY_HEART or
        // MENDER would index -1.
        int t = lifePerkTier - 1;
        if (lifePerk == LifePerk.HARDY_HEART) {
            // восстановление, когда житель давно не получал урона и не в бою
            if (tickCount % 40 == 17 && getHealth() < getMaxHealth()
                    && getHealth() > 0f
                    && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && tickCount - getLastHurtByMobTimestamp() > 100) {
                // Runs once per 40 ticks at phase 17, and only after 100 ticks without damage from
                // a mob.
                heal(LifePerk.HARDY_REGEN[t]);
                level.sendParticles(ParticleTypes.HEART,
                        getX(), getEyeY() + 0.3, getZ(), 1, 0.3, 0.2, 0.3, 0.0);
            }
            return;
        }
        if (lifePerk != LifePerk.MENDER || colony == null) {
            return;
        }
        // Лекарь: лечит раненых вокруг (радиус 5) и медленно — себя.
        if (tickCount % 100 == 50 && !isSleeping()) {
            // Runs once per 100 ticks at phase 50. 25.0 is the squared 5-block radius.
            int healed = 0;
            for (WarVillager m : ColonyManager.get().aliveMembers(level, colony)) {
                if (m == this || m.getHealth() <= 0f
                        || m.getHealth() >= m.getMaxHealth()
                        || m.distanceToSqr(this) > 25.0) {
                    continue;
                }
                m.heal(LifePerk.MENDER_HEAL[t]);
                healed++;
                // не флуди клиент: частицы только первым трём
                if (healed <= 3) {
                    level.sendParticles(ParticleTypes.HEART,
                            m.getX(), m.getEyeY() + 0.3, m.getZ(), 2, 0.3, 0.2, 0.3, 0.0);
                }
            }
            if (getHealth() < getMaxHealth()) {
                // The mender heals itself at half rate. Example: a tier heal of 2 restores 1 to
                // itself.
                heal(LifePerk.MENDER_HEAL[t] * 0.5f);
            }
            if (healed > 0) {
                swing(InteractionHand.MAIN_HAND);
                setMood(Mood.HEAL, 30);
            }
        }
    }

    public Mood getMood() {
        // The byte holds the mood ordinal plus one, so 0 (written by clearMood) means no mood and
        // reaches byIndex as -1.
        int index = entityData.get(DATA_MOOD).intValue() - 1;
        return Mood.byIndex(index);
    }

    /**
     * Показать реплику над головой. Повтор того же набора глифов продлевает показ;
     * другую реплику, пока у текущей действует hold, перебивает лишь более весомая.
     */
    public void say(Speech speech) {
        if (speech == null || speech.glyphs().length == 0) {
            // нет реплики — погасить текущую
            clearMood();
            return;
        }
        long now = level().getGameTime();
        String glyphs = speech.glyphString();
        boolean sameState = glyphs.equals(moodGlyphs);
        // A new speech is refused only while the current one is both visible and held, and the new
        // weight is not higher. Example: weight 3 held until 120 at now=100 rejects weight 3 but
        // accepts weight 4. The same glyphs are always accepted.
        boolean yield = moodUntil > now && now < moodHoldUntil
                && speech.weight() <= moodWeight;
        if (!(sameState || !yield)) {
            return; // текущая реплика под hold не слабее — не перебивать
        }
        // показ не короче 40 тиков
        int ttl = Math.max(40, speech.ttl());
        // The same glyphs only push the end time forward. DATA_GLYPHS is not rewritten, so the
        // client keeps its animation start instead of restarting it.
        if (sameState) {
            moodUntil = Math.max(moodUntil, now + ttl);
        } else {
            moodGlyphs = glyphs;
            moodStart = now;
            moodUntil = now + ttl;
            entityData.set(DATA_GLYPHS, glyphs);
        }
        moodWeight = speech.weight();
        // The hold never outlasts the display. Example: hold 100 with ttl 40 ends the hold at
        // now+40.
        moodHoldUntil = now + Math.min(speech.hold(), ttl);
        mood = speech.head();
        entityData.set(DATA_MOOD, (byte) (mood.ordinal() + 1));
        // This is the total length measured from moodStart, so an extension keeps age/total
        // consistent. Example: start 100, ttl 40, repeated at 130 gives until 170 and ticks 70.
        entityData.set(DATA_MOOD_TICKS, (int) Math.max(1L, moodUntil - moodStart));
    }

    /** Показать настроение; {@code null} гасит текущее. */
    public void setMood(Mood state, int ticks) {
        if (state == null) {
            clearMood();
        } else {
            // The duration is doubled before say() applies its 40-tick minimum. Example:
            // setMood(HEAL, 30) shows for 60 ticks.
            say(Speech.of(state, ticks * 2));
        }
    }

    /** Возраст анимации настроения на клиенте, в дробных тиках. */
    public float moodAge(float partial) {
        return tickCount + partial - clientMoodStart;
    }

    /** Полная длительность текущего настроения в тиках (не меньше 1). */
    public int moodTotal() {
        return Math.max(1, entityData.get(DATA_MOOD_TICKS));
    }

    /** Глифы текущего настроения. */
    public String moodGlyphs() {
        return entityData.get(DATA_GLYPHS);
    }

    /** Ключ перевода текущего настроения или {@code null}, если настроения нет. */
    public String moodKey() {
        Mood state = getMood();
        return state == null ? null : "elnofen.mood." + state.name().toLowerCase(Locale.ROOT);
    }

    /** На клиенте запоминает тик начала новой строки настроения или фразы. */
    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        if (DATA_GLYPHS.equals(key) && level().isClientSide()) {
            // The animation restarts only when the glyph string changes. set() with an equal value
            // does not fire this callback.
            clientMoodStart = tickCount;
        }
        if (DATA_PHRASE.equals(key) && level().isClientSide()) {
            clientPhraseStart = tickCount;
        }
    }

    /**
     * Фраза над головой — translatable-ключ, клиент сам переведёт. Показывается
     * {@code ticks} тиков; пустой ключ или {@code ticks <= 0} гасят фразу.
     */
    public void setPhrase(String key, int ticks) {
        if (key == null || key.isEmpty() || ticks <= 0) {
            clearPhrase();
            return;
        }
        phraseUntil = level().getGameTime() + ticks;
        // одинаковый ключ повторно слать нечего — хватает обновления phraseUntil
        if (!key.equals(entityData.get(DATA_PHRASE))) {
            // Resending the same key neither updates clients nor restarts clientPhraseStart. Only
            // the server-side expiry moves.
            entityData.set(DATA_PHRASE, key);
        }
    }

    /** Погасить фразу без ожидания таймера. */
    public void clearPhrase() {
        phraseUntil = 0L;
        // The empty string is written only when needed, so an already-cleared phrase is not marked
        // dirty again.
        if (!entityData.get(DATA_PHRASE).isEmpty()) {
            entityData.set(DATA_PHRASE, "");
        }
    }

    /** Ключ текущей фразы или {@code null}, если фразы нет. */
    public String phraseKey() {
        String key = entityData.get(DATA_PHRASE);
        return key.isEmpty() ? null : key;
    }

    /** Возраст фразы с начала показа — как {@link #moodAge}, дробный тик. */
    public float phraseAge(float partialTick) {
        return tickCount + partialTick - clientPhraseStart;
    }

    /**
     * Готовый компонент фразы — переводится один раз на ключ, а не у каждого
     * жителя на каждом кадре. {@code null} — фразы нет.
     */
    public Component phraseComponent() {
        String key = phraseKey();
        if (key == null) {
            clientPhraseKey = null;
            clientPhrase = null;
        } else if (!key.equals(clientPhraseKey)) {
            // The translation is rebuilt only when the key changes. Clearing the phrase also drops
            // the cached key.
            clientPhraseKey = key;
            clientPhrase = Component.translatable(key);
        }
        return clientPhrase;
    }

    /**
     * Кэш компонента метки над именем: актуален, пока совпадают все входы
     * сборки и код life-перка.
     *
     * @return готовый компонент или {@code null} — пора собрать заново
     */
    public Component cachedLabel(String name, boolean captain, boolean leader, int level, int trait) {
        // The perk code is part of the key because cacheLabel appends the perk caption. A null
        // result means the caller must build the label and pass it to cacheLabel.
        if (clientLabel != null && captain == clientLabelCaptain
                && leader == clientLabelLeader && level == clientLabelLevel
                && trait == clientLabelTrait
                && entityData.get(DATA_LIFE_PERK) == clientLabelPerk
                && name.equals(clientLabelName)) {
            return clientLabel;
        }
        return null;
    }

    /** Запомнить собранную метку (с подписью life-перка) до смены входов. */
    public void cacheLabel(String name, boolean captain, boolean leader, int level,
                           int trait, Component label) {
        int code = entityData.get(DATA_LIFE_PERK);
        LifePerk perk = LifePerk.fromCode(code);
        // A null label is cached as null, so cachedLabel keeps returning null until the inputs
        // change.
        if (perk != null && label != null) {
            label = label.copy().append(Component.literal(" "))
                    .append(perk.label(LifePerk.tierFromCode(code)));
        }
        clientLabelName = name;
        clientLabelCaptain = captain;
        clientLabelLeader = leader;
        clientLabelLevel = level;
        clientLabelTrait = trait;
        clientLabelPerk = code;
        clientLabel = label;
    }

    /**
     * DATA_MOOD_TICKS is left as is. With DATA_MOOD at 0 the client sees no mood anyway.
     */
    public void clearMood() {
        mood = null;
        moodUntil = 0;
        moodStart = 0L;
        moodHoldUntil = 0L;
        moodWeight = 0;
        moodGlyphs = "";
        entityData.set(DATA_MOOD, (byte) 0);
        entityData.set(DATA_GLYPHS, "");
    }

    /**
     * Рабочая мимика: немного утомляет и показывает настроение, когда другого нет,
     * не чаще раза в 140 тиков (у работяги — в 80).
     */
    public void workMood(Mood state) {
        long now = level().getGameTime();
        // tire() is always called but applies at most once per 20 ticks, so frequent work calls do
        // not stack fatigue.
        tire(0.002f);
        long gap = getTrait() == Trait.WORKER ? 80L : 140L;
        // Never replaces a visible mood, and waits out the gap after the previous work mood.
        if (moodUntil > now || now - lastWorkMoodTick < gap) {
            return;
        }
        lastWorkMoodTick = now;
        setMood(state, 40);
    }

    /** Должен ли житель сейчас сражаться за колонию. */
    public boolean inWarParty(ColonyState col) {
        if (col.destroyed) {
            return true; // разрушенная колония — в строю все
        }
        Job job = getJob();
        if (job.isWarParty()) {
            return true;
        }
        // военные барабаны поднимают лесорубов, шахтёров и охотников
        boolean hasStand = col.active(Research.WAR_DRUMS)
                && (job == Job.LUMBERJACK || job == Job.MINER || job == Job.HUNTER);
        boolean fury = col.warState == ColonyState.WarState.FURY;
        // общий сбор — в строю все
        boolean rally = level() instanceof ServerLevel rallySrv
                && Army.allHands(col, rallySrv.getGameTime());
        // A general rally overrides the work reserve. The drums, fury and alarm cases below do
        // not.
        if (rally) {
            return true;
        }
        // Outside a ServerLevel the reserve is not checked and the villager counts as fighting.
        if (!hasStand && !fury && !JobCombat.alarmFighter(this, col, job)) {
            return false;
        }
        // зарезервированный за работой остаётся на работе
        return !(level() instanceof ServerLevel rsrv) || !WorkReserve.reserved(rsrv, col, this);
    }

    public boolean isRetreating() {
        return retreating;
    }

    public boolean isPanicking() {
        return panicUntil > level().getGameTime();
    }

    /**
     * Бежит ли житель: отступает, паникует, убегает или его отряд отходит
     * либо перестраивается.
     */
    public boolean isFleeing() {
        long now = level().getGameTime();
        if (retreating || panicUntil > now || fleeUntil > now
                || getBrain().hasMemoryValue(MemoryModuleType.IS_PANICKING)) {
            return true;
        }
        ColonyState colony = ColonyManager.colonyOf(this);
        // Colony retreat or regroup makes only war-party jobs flee.
        return colony != null && getJob().isWarParty()
                && (colony.warState == ColonyState.WarState.RETREAT
                || colony.warState == ColonyState.WarState.REGROUP);
    }

    public boolean isDisarmed() {
        return disarmed;
    }

    /**
     * Цель недостижима: отложить её на время (короче, если она только что ранила
     * жителя рядом; для игрока — короче, чем для прочих). На игрока житель сердится.
     */
    public void markTargetUnreachable(LivingEntity target, long now) {
        // Hurt by this target within the last 100 ticks and within 10 blocks (squared distance
        // 100).
        boolean hurtMe = getLastHurtByMob() == target
                && tickCount - getLastHurtByMobTimestamp() < 100
                && target.distanceToSqr(this) < 100.0;
        boolean player = target instanceof Player;
        boolean blocked = besiegingAltar(target);
        // A player desecrating the altar from above is never postponed, but still triggers anger
        // and the colony stat.
        if (blocked) {
            // осквернителя алтаря не откладываем
        } else {
            // The hurtMe delay wins over the player one: 60, then 200 for players, then 600 ticks.
            long cooldown = hurtMe ? 60L : player ? 200L : 600L;
            targetCooldowns.put(target.getUUID(), now + cooldown);
            // Only expired marks are pruned, so the map can stay above 32 while every mark is
            // still live.
            if (targetCooldowns.size() > 32) { // ограничение размера
                targetCooldowns.values().removeIf(t -> t <= now);
            }
        }
        if (player && level() instanceof ServerLevel level) {
            setMood(Mood.ANGRY, 60);
            getLookControl().setLookAt(target, 30f, 30f);
            level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO, SoundSource.NEUTRAL, 1f, 1.4f);
        }
        // статистика колонии: недостижимый игрок и день, когда это случилось
        if (target instanceof Player && ColonyManager.colonyOf(this) instanceof ColonyState col
                && level() instanceof ServerLevel level) {
            col.stat("unreachable", 1);
            // The day is 1-based. Clock 0..23999 gives day 1, and 48000 gives day 3.
            col.stats.put("unreachable_day", (int) (level.getOverworldClockTime() / 24000L) + 1);
        }
    }

    /** Сделать жителя сонным до {@code until} (продлевает, не укорачивает). */
    public void setDrowsy(long until) {
        drowsyUntil = Math.max(drowsyUntil, until);
    }

    /** Усталость 0..1. */
    public float fatigue() {
        return fatigue;
    }

    /** Устал: усталость не меньше 0.8. */
    public boolean tired() {
        return fatigue >= 0.8f;
    }

    /** Добавить усталость. */
    public void tire(float amount) {
        long now = level().getGameTime();
        // не чаще раза в 20 тиков; если время пошло назад — начислить сразу
        if (now - fatigueTick >= 20 || now < fatigueTick) {
            // Calls within 20 ticks of the last accrual are dropped, not summed. Example: tire at
            // tick 100 and tick 110 applies only once.
            fatigueTick = now;
            fatigue = Math.min(1f, fatigue + amount);
        }
    }

    /** Снять усталость на {@code amount}, не ниже нуля. */
    public void rest(float amount) {
        fatigue = Math.max(0f, fatigue - amount);
    }

    /** Держать щит поднятым до {@code until}. */
    public void holdShield(long until) {
        // Overwrites the hold, so a shorter value can end the shield early, unlike setDrowsy.
        shieldHoldUntil = until;
    }

    /** Потянуться: короткое приседание на 10 тиков с взмахом обеих рук. */
    public void stretch(long now) {
        stretchUntil = now + 10L;
        setPose(Pose.CROUCHING);
        swing(InteractionHand.MAIN_HAND);
        swing(InteractionHand.OFF_HAND);
    }

    private void tickFatigue(long now) {
        // 0 means no stretch is pending. The villager stands up only if still crouching and not
        // asleep.
        if (stretchUntil > 0L && now >= stretchUntil) {
            stretchUntil = 0L;
            if (hasPose(Pose.CROUCHING) && !isSleeping()) {
                setPose(Pose.STANDING);
            }
        }
        if (TickSlots.every(this, 100)) {
            AttributeInstance speed = getAttribute(Attributes.MOVEMENT_SPEED);
            if (speed != null) {
                boolean has = speed.getModifier(MOD_FATIGUE) != null;
                // Hysteresis: the slowdown is added at 0.8 and removed below 0.6. Between those
                // values the current state is kept. This is checked once per 100 ticks.
                if (fatigue >= 0.8f && !has) {
                    // −10% к скорости у уставшего
                    speed.addTransientModifier(new AttributeModifier(MOD_FATIGUE, -0.1,
                            AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
                } else if (fatigue < 0.6f && has) {
                    speed.removeModifier(MOD_FATIGUE);
                }
            }
            // уставший иногда показывает усталость, если нет другого настроения и боя
            if (fatigue >= 0.8f && mood == null && !isSleeping()
                    && !getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                    && random.nextInt(3) == 0) {
                setMood(Mood.TIRED, 40);
            }
        }
    }

    /** Сонный ли житель в момент {@code now}. */
    public boolean isDrowsy(long now) {
        return now < drowsyUntil;
    }

    /** Житель зажат в угол до {@code until}. */
    public void setCornered(long until) {
        // Overwrites rather than extends.
        corneredUntil = until;
    }

    /** Зажат ли житель в угол в момент {@code now}. */
    public boolean isCornered(long now) {
        return now < corneredUntil;
    }

    /** Игрок стоит не меньше чем на 3 блока выше жителя и оскверняет святыню колонии. */
    private boolean besiegingAltar(LivingEntity target) {
        if (!(target instanceof Player p)) {
            return false;
        }
        ColonyState col = ColonyManager.colonyOf(this);
        // The player must be at least 3 blocks above the villager.
        return target.getY() >= getY() + 3.0
                && WarVillagerAi.sacrilege(col, p, level().getGameTime());
    }

    /** Снять отметку с цели. */
    public void clearTargetCooldown(UUID target) {
        targetCooldowns.remove(target);
    }

    /** Игнорировать цель до {@code until} (продлевает, не укорачивает). */
    public void ignoreTarget(LivingEntity target, long until) {
        // Keeps the later of the existing and new deadline.
        targetCooldowns.merge(target.getUUID(), until, Math::max);
    }

    /**
     * Отложена ли цель. Просроченная отметка снимается здесь же.
     */
    public boolean isTargetOnCooldown(LivingEntity target, long now) {
        Long until = targetCooldowns.get(target.getUUID());
        if (until == null) {
            return false;
        }
        // Expired marks are removed lazily on lookup.
        if (until <= now) {
            targetCooldowns.remove(target.getUUID());
            return false;
        }
        return true;
    }

    /**
     * Оценка силы существа для страха и угрозы: здоровье, броня, оружие, уровень.
     */
    public static double power(LivingEntity e) {
        // игрок на сервере — по общей формуле PlayerPower
        if (e instanceof ServerPlayer sp) {
            return PlayerPower.power(sp);
        }
        // Example: 20 health, 10 armor and 7 weapon damage give 20+16+21=57. Server players
        // returned earlier, so the Player bonus applies only to other Player instances.
        double base = e.getHealth() + e.getArmorValue() * 1.6 + weaponDamage(e) * 3.0;
        if (e instanceof Player p) {
            base += 8.0 + p.experienceLevel * 0.2;
        }
        if (e instanceof WarVillager v) {
            base += v.getLevel() * 2.0;
        }
        return base;
    }

    /**
     * Множитель силы жителя против угрозы колонии: от 1 до 1.5 ступенями 0.05.
     * Собственные модификаторы масштаба здоровья и брони в расчёт не входят.
     */
    private float threatScale(ColonyState col) {
        double threat = Balance.threatPower(col);
        if (threat <= 0) {
            return 1.0f;
        }
        AttributeInstance hp = getAttribute(Attributes.MAX_HEALTH);
        AttributeInstance ar = getAttribute(Attributes.ARMOR);
        // Divides out the scale_health modifier as a factor of (1 + amount). Example: 30 max
        // health with amount 0.5 gives 20.
        double ownHp = hp == null ? getMaxHealth()
                : hp.getValue() / (1 + modifierAmount(hp, MOD_SCALE_HEALTH));
        double ownArmor = getArmorValue() - (ar == null ? 0 : modifierAmount(ar, MOD_THREAT_ARMOR));
        double own = ownHp + ownArmor * 1.6 + weaponDamage(this) * 3.0 + getLevel() * 2.0;
        // max(1, own) avoids dividing by zero. The ratio is clamped to 1..1.5, then floored to a
        // 0.05 step. Example: 1.237 becomes 1.2.
        double ratio = Mth.clamp(Balance.villagerPowerRatio() * threat / Math.max(1.0, own), 1.0, 1.5);
        return (float) (Math.floor(ratio * 20) / 20.0);
    }

    private static double modifierAmount(AttributeInstance inst, Identifier id) {
        AttributeModifier m = inst.getModifier(id);
        return m == null ? 0 : m.amount();
    }

    /** Урон основного оружия; без атрибута атаки база — единица. Для power(), не для удара. */
    public static double weaponDamage(LivingEntity e) {
        ItemStack hand = e.getMainHandItem();
        double base = e.getAttributes().hasAttribute(Attributes.ATTACK_DAMAGE)
                ? e.getAttributeBaseValue(Attributes.ATTACK_DAMAGE) : 1;
        double dmg = hand.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS,
                ItemAttributeModifiers.EMPTY).compute(Attributes.ATTACK_DAMAGE,
                base, EquipmentSlot.MAINHAND);
        // лук считается оружием с уроном не меньше 6
        if (hand.getItem() instanceof BowItem) {
            dmg = Math.max(dmg, 6.0);
        }
        return dmg;
    }

    /**
     * Страх: при устойчивом перевесе ближней угрозы житель может запаниковать.
     */
    private void tickFear(ServerLevel level, ColonyState col) {
        if (tickCount % 10 != 0) {
            return; // проверка раз в 10 тиков
        }
        // Already panicking or made brave: returns without resetting fearTicks.
        if (isPanicking()) {
            return;
        }
        if (RealmBuffs.brave(this, col, level.getGameTime())) {
            return;
        }
        // угроза — цель атаки, иначе тот, кто ранил
        LivingEntity threat = getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (threat == null) {
            threat = getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).orElse(null);
        }
        // Beyond 12 blocks (squared distance 144) the fear streak resets.
        if (threat == null || !threat.isAlive() || threat.distanceToSqr(this) > 144.0) {
            fearTicks = 0;
            return;
        }
        // фанатики и капитаны не боятся
        boolean fanatic = col != null && col.active(Research.FANATICISM);
        if (fanatic || getJob() == Job.CAPTAIN) {
            return;
        }
        Trait trait = getTrait();
        double own = power(this);
        double enemy = power(threat);
        // The tyrant discount applies only when the colony has no ruler.
        if (col != null && col.ruler == null && Realm.tyrant(level, threat)) {
            enemy *= 0.75;
        }
        // союзники рядом добавляют силы, капитан рядом снижает шанс паники
        int ownNearby = 0;
        boolean commanderNearby = false;
        AABB around = getBoundingBox().inflate(8.0);
        int colonyId = getColonyId();
        // The search reaches 10 blocks for commanders. Only allies within the 8-block box add
        // strength.
        for (WarVillager o : level.getEntitiesOfClass(WarVillager.class, getBoundingBox().inflate(10.0),
                w -> w != this && w.isAlive() && w.getColonyId() == colonyId)) {
            if (o.getBoundingBox().intersects(around)) {
                ownNearby++;
            }
            if (o.isCaptain()) {
                commanderNearby = true;
            }
        }
        own += ownNearby * 5.0;
        boolean war = col != null && inWarParty(col)
                && (col.warActive() || col.alarmActive(level.getGameTime()));
        boolean threatens;
        // Example with own 40 and courage 1: in peace fear starts at enemy >50 when alone, or >88
        // in any case. In war it needs >88 and no allies nearby.
        if (war) {
            // в бою пугает лишь подавляющий перевес, когда рядом никого
            threatens = ownNearby == 0 && enemy > own * 2.2 * trait.courage;
        } else {
            threatens = enemy > own * 1.25 * trait.courage && ownNearby == 0
                    || enemy > own * 2.2 * trait.courage;
        }
        if (!threatens) {
            fearTicks = 0;
            // Cowards may still look scared, at 5% per check, with no real threat.
            if (trait == Trait.COWARD && random.nextFloat() < 0.05f) {
                setMood(Mood.SCARED, 30);
            }
            return;
        }
        // Checks run every 10 ticks, so this counts ticks of an unbroken threat. The warning mood
        // and sound fire only on the first threatening check.
        fearTicks += 10;
        if (fearTicks == 10) {
            setMood(trait.fearMood(threat instanceof Player), 50);
            if (trait != Trait.BRAVE && trait != Trait.STRONG) {
                level.playSound(null, blockPosition(), SoundEvents.VILLAGER_NO,
                        SoundSource.NEUTRAL, 0.8f, 1.3f);
            }
        }
        // Example: base 0.11 with discipline and a tavern gives 0.11*0.4*0.7=0.0308 before the
        // other factors.
        float chance = 0.11f;
        if (col != null && col.active(Research.DISCIPLINE)) {
            chance *= 0.4f;
        }
        if (col != null && col.has(BuildingType.TAVERN)) {
            chance *= 0.7f;
        }
        chance *= Economy.panicMultiplier(col);
        if (commanderNearby) {
            chance *= 0.3f;
        }
        // practice hardens nerves
        chance *= 1f - 0.1f * (getLevel() - 1);
        chance *= trait.fearMult;
        chance *= RealmBuffs.fearMultiplier(col, level.getGameTime());
        chance = Math.min(0.5f, chance);
        // Panic needs at least two consecutive threatening checks. The chance is capped at 0.5.
        // From level 11 the level factor is zero or negative, so panic never fires.
        if (fearTicks >= 20 && random.nextFloat() < chance) {
            panic(level, threat);
        }
    }

}
