package ru.elnofen.core.entity;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.Holder;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.PlayerRideableJumping;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.monster.RangedAttackMob;
import net.minecraft.world.entity.npc.InventoryCarrier;
import net.minecraft.world.entity.npc.villager.VillagerData;
import net.minecraft.world.entity.npc.villager.VillagerProfession;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.storage.ValueInput;

import org.jspecify.annotations.Nullable;
import ru.elnofen.core.colony.Balance;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Research;

/**
 * Colony villager: takes a {@link Job}, earns career levels and perks, and can be possessed (ridden)
 * by a player.
 */
public class WarVillager extends PathfinderMob implements InventoryCarrier, RangedAttackMob, PlayerRideableJumping {

    // Synced entity data. The job is kept as its name string.
    private static final EntityDataAccessor<String> DATA_JOB =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);
    private static final EntityDataAccessor<VillagerData> DATA_VILLAGER =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.VILLAGER_DATA);
    private static final EntityDataAccessor<Boolean> DATA_CAPTAIN =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_LEADER =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
    /** Possession: the player is riding the villager - the entity is "controlled" (choice of action). */
    private static final EntityDataAccessor<Boolean> DATA_POSSESSED =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BOOLEAN);
    /** Possession: ready to jump (Space). */
    private boolean pendingJump;
    /** Trait ordinal. */
    private static final EntityDataAccessor<Byte> DATA_TRAIT =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Integer> DATA_COLONY =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);
    /** Personal name; an empty one from a save is replaced with a generated name on load. */
    private static final EntityDataAccessor<String> DATA_NAME =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.STRING);

    /** Perks: bitmap of the perk name list. */
    private static final EntityDataAccessor<Integer> DATA_PERKS =
            SynchedEntityData.defineId(WarVillager.class, EntityDataSerializers.INT);

    private boolean alertOverride;
    /** On guard duty at a post. */
    private boolean onDuty;
    /** Heading for a bed. */
    private boolean seekingBed;
    /** Heading for healing. */
    private boolean seekingAid;
    private ColonyState colonyCache;
    private long colonyCacheTick = -1L;

    /** Cache of the parsed job; refreshed when the synced string changes. */
    private String jobCacheKey;
    private Job jobCache = Job.NONE;

    // Cached "cult:<uuid>" key; reset when the UUID changes.
    private String cultKey;

    /**
     * Career ranks: cumulative experience to reach levels 1..5.
     */
    public static final int[] LEVEL_XP = {0, 30, 80, 160, 300};
    private final EnumMap<Job, Integer> jobXp = new EnumMap<>(Job.class);
    private int xp;

    /** Temporary village defender. */
    private boolean defender;
    /** When the defender leaves; -1 - no expiration. */
    private long defenderExpire = -1L;

    private long rearmTick;

    private boolean disarmed;
    /** Head and offhand items held aside while diving. */
    private @Nullable ItemStack diverHelmet;
    private @Nullable ItemStack diveOffhand;

    /** Climb tracking. */
    private long climbTick = -1L;
    private int climbBaseY = Integer.MIN_VALUE;
    /** Fatigue, 0..1. */
    private float fatigue;
    /** Keys of saved task progress. */
    public static final List<String> PROGRESS_KEYS =
            List.of("mine_gem", "quarry_gem", "smith_order", "study", "errand");
    private final Map<String, Float> progress = new HashMap<>();
    private float xpCarry;

    /** Tick of birth; -1 if unknown. */
    private long birthTick = -1L;
    /** Life perk and its tier. */
    private @Nullable LifePerk lifePerk;
    private int lifePerkTier;
    private long lifePerkAt = -1L;

    /** Perk ids, indexed by bit. */
    public static final String[] PERK_NAMES = {
            "tough", "swift", "keen", "thick", "hardy", "veteran",
            "berserk", "sniper", "brawler", "stalwart", "ironskin", "lucky"};
    /** At what levels does the perk appear. */
    private static final int[] PERK_SLOTS = {3, 4, 5};



    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        // A saved NoAI flag is always cleared, so loaded villagers keep running their AI.
        if (isNoAi()) setNoAi(false);
        readInventoryFromTag(input);
        // xp must be read before setJob below, because setJob rebuilds the profession level from
        // getLevel().
        xp = input.getIntOr("Xp", 0);
        entityData.set(DATA_PERKS, input.getIntOr("Perks", 0));
        birthTick = input.getLongOr("BirthTick", -1L);
        lifePerk = LifePerk.byName(input.getStringOr("LifePerk", ""));
        // A missing or unknown perk name gives tier 0. A known perk's tier is clamped, and
        // defaults to 1 when absent.
        lifePerkTier = lifePerk == null ? 0 : LifePerk.clampTier(input.getIntOr("LifePerkTier", 1));
        lifePerkAt = input.getLongOr("LifePerkAt", -1L);
        syncLifePerk();
        rearmTick = input.getLongOr("RearmTick", 0L);
        disarmed = input.getBooleanOr("Disarmed", false);
        // Out-of-range fatigue from a save is clamped back into 0..1.
        fatigue = Mth.clamp(input.getFloatOr("Fatigue", 0.0F), 0.0F, 1.0F);
        entityData.set(DATA_TRAIT,
                (byte) Trait.byName(input.getStringOr("Trait", "NONE")).ordinal());
        entityData.set(DATA_COLONY, input.getIntOr("ColonyId", 0));
        entityData.set(DATA_NAME, input.getStringOr("Name", ""));
        // The trait is read before this point because the generated name depends on it.
        if (getVillagerName().isEmpty()) {
            setVillagerName(Names.villagerName(getRandom(), getTrait()));
        }
        entityData.set(DATA_LEADER, input.getBooleanOr("Leader", false));
        defender = input.getBooleanOr("Defender", false);
        defenderExpire = input.getLongOr("DefenderExpire", -1L);
        // Put back the helmet taken off for diving if the glass is still worn.
        Optional<ItemStack> diverHelmet = input.read("DiveHelmet", ItemStack.OPTIONAL_CODEC);
        // The helmet goes back only while glass is still on the head, so a helmet equipped later
        // is never overwritten.
        if (diverHelmet.isPresent() && getItemBySlot(EquipmentSlot.HEAD).is(Items.GLASS)) {
            setItemSlot(EquipmentSlot.HEAD, diverHelmet.get());
            setDropChance(EquipmentSlot.HEAD, input.getFloatOr("DiveHelmetDrop", 0.08F));
        }
        // Put back the offhand item unless something other than a potion or bottle is held.
        Optional<ItemStack> diverPotion = input.read("DiveOffhand", ItemStack.OPTIONAL_CODEC);
        ItemStack off = getItemBySlot(EquipmentSlot.OFFHAND);
        // Any other offhand item is kept, and the saved offhand item is then discarded.
        if (diverPotion.isPresent() && (off.isEmpty() || off.is(Items.POTION) || off.is(Items.GLASS_BOTTLE))) {
            setItemSlot(EquipmentSlot.OFFHAND, diverPotion.get());
        }
        // The held-aside items are cleared after any restore, so a later load does not apply them
        // twice.
        this.diverHelmet = null;
        diveOffhand = null;
        climbTick = input.getLongOr("ClimbTick", -1L);
        climbBaseY = input.getIntOr("ClimbBase", Integer.MIN_VALUE);
        // -1 marks the colony cache as stale, so it is looked up again.
        colonyCacheTick = -1L; // drop the cache - the colony may have changed
        ValueInput jobXpInput = input.childOrEmpty("JobXp");
        for (Job j : Job.values()) {
            int v = jobXpInput.getIntOr(j.name(), 0);
            if (v > 0) jobXp.put(j, v);
        }
        ValueInput progressInput = input.childOrEmpty("Progress");
        progress.clear();
        // Only the listed keys are read, and zero or negative progress is not stored.
        for (String key : PROGRESS_KEYS) {
            float v = progressInput.getFloatOr(key, 0.0F);
            if (v > 0.0F) progress.put(key, v);
        }
        setVillagerType(input.getStringOr("VillagerType", "plains"));
        setJob(Job.byName(input.getStringOr("Job", Job.NONE.name())));
        // Health is restored last, after the job modifiers may have changed max health, and is
        // capped at that maximum. A stored zero or negative value leaves the health set by the
        // superclass.
        float health = input.getFloatOr("Health", getMaxHealth());
        if (health > 0.0F) setHealth(Math.min(health, getMaxHealth()));

    }

    // --- job ---

    public Job getJob() {
        String key = entityData.get(DATA_JOB);
        // The check compares references, not contents. Each new synced string instance is parsed
        // again, and an equal name still maps to the same Job.
        if (key != jobCacheKey) {
            jobCacheKey = key;
            jobCache = Job.byName(key);
        }
        return jobCache;
    }

    public void setJob(Job job) {
        Job previous = getJob();
        entityData.set(DATA_JOB, job.name());
        entityData.set(DATA_CAPTAIN, job == Job.CAPTAIN);
        // Keep the vanilla profession and level in step with the job.
        refreshVillagerData();
        applyJobModifiers();
        // Switching to the same job keeps the job start time, the duty state and the post.
        if (previous != job && level() instanceof ServerLevel sl) {
            jobSinceTick = sl.getGameTime();
            // Resetting to -1000 makes the work-mood cooldown start over for the new job.
            lastWorkMoodTick = -1000L;
            onDuty = false;
            seekingBed = false;
            // tickCount is 0 during load and before the first tick, so setting the job there never
            // frees a guard post.
            if (tickCount > 0) GuardPosts.release(this); // free the guard post
        }
    }

    /** When a villager took on their current job (game time; -1 if unknown). */
    private long jobSinceTick = -1L;

    public long jobSince() { return jobSinceTick; }

    public boolean isOnDuty() { return onDuty; }
    public void setOnDuty(boolean on) { this.onDuty = on; }

    public boolean isSeekingBed() { return seekingBed; }
    public void setSeekingBed(boolean seeking) { this.seekingBed = seeking; }

    public boolean isSeekingAid() { return seekingAid; }
    public void setSeekingAid(boolean seeking) { this.seekingAid = seeking; }

    public boolean isAlertOverride() { return alertOverride; }


    public int getColonyId() {
        return entityData.get(DATA_COLONY);
    }

    public void setColonyId(int id) {
        // Setting the same id keeps the cache valid.
        if (getColonyId() != id) { // with no change, don't touch the cache
            entityData.set(DATA_COLONY, id);
            colonyCacheTick = -1L;
        }
    }

    /** Tick of the cached colony; -1 when stale. */
    public long colonyCacheTick() { return colonyCacheTick; }

    /** Per-entity cult key, built lazily from the UUID. */
    public String cultKey() {
        if (cultKey == null) cultKey = "cult:" + getUUID();
        return cultKey;
    }

    @Override
    public void setUUID(UUID uuid) {
        super.setUUID(uuid);
        // A new UUID changes the key, so the cached one is dropped and rebuilt on the next call.
        cultKey = null; // a new identity - a new key, recounted lazily
    }

    /** Cached colony, may be stale. */
    public ColonyState cachedColony() { return colonyCache; }

    public void cacheColony(ColonyState colony, long tick) {
        this.colonyCache = colony;
        this.colonyCacheTick = tick;
    }

    public String getVillagerName() { return entityData.get(DATA_NAME); }

    public void setVillagerName(String name) {
        // Null is stored as an empty name, and an empty name skips the promotion message.
        entityData.set(DATA_NAME, name == null ? "" : name);
    }

    /** Colony of this villager; null on the client. */
    public ColonyState colony() {
        return level() instanceof ServerLevel
                ? ColonyManager.colonyOf(this) : null;
    }

    /**
     * Restores total and per-job experience without the promotion effects of {@link #addXp(int)}.
     */
    public void restoreProgress(int totalXp, Map<String, Integer> perJob) {
        this.xp = Math.max(0, totalXp);
        jobXp.clear();
        for (var e : perJob.entrySet())
            if (e.getValue() > 0) jobXp.merge(Job.byName(e.getKey()), e.getValue(), Integer::sum);
        refreshVillagerData();
        applyJobModifiers();

    }

    // --- appearance ---

    /** The current villager type name (plains/desert/savanna...). */
    public String villagerTypeName() {
        // A type holder without a registry key is reported as plains.
        return getVillagerData().type().unwrapKey()
                .map(k -> k.identifier().getPath()).orElse("plains");
    }

    /** Sets the vanilla villager type by id. */
    public void setVillagerType(String type) {
        Holder<VillagerType> holder = typeHolder(type);
        VillagerData data = getVillagerData();
        entityData.set(DATA_VILLAGER, data.withType(holder));
    }

    public VillagerData getVillagerData() {
        return entityData.get(DATA_VILLAGER);
    }

    // Registry lookups by id, falling back to plains / nitwit.
    private static Holder<VillagerType> typeHolder(String identifier) {
        ResourceKey<VillagerType> key = ResourceKey.create(Registries.VILLAGER_TYPE,
                Identifier.withDefaultNamespace(identifier));
        Optional<Holder.Reference<VillagerType>> holder = BuiltInRegistries.VILLAGER_TYPE.get(key);
        // Unknown type ids fall back to plains, so a bad saved string never fails the load.
        return holder.isPresent() ? holder.get()
                : BuiltInRegistries.VILLAGER_TYPE.getOrThrow(VillagerType.PLAINS);
    }

    private static Holder<VillagerProfession> professionHolder(String identifier) {
        ResourceKey<VillagerProfession> key = ResourceKey.create(
                Registries.VILLAGER_PROFESSION, Identifier.withDefaultNamespace(identifier));
        Optional<Holder.Reference<VillagerProfession>> holder = BuiltInRegistries.VILLAGER_PROFESSION.get(key);
        // Unknown profession ids fall back to nitwit.
        return holder.isPresent() ? holder.get()
                : BuiltInRegistries.VILLAGER_PROFESSION.getOrThrow(VillagerProfession.NITWIT);
    }

    private void refreshVillagerData() {
        VillagerData data = getVillagerData();
        // The profession comes from the job and the level from getLevel(), so this runs again
        // whenever either one changes.
        entityData.set(DATA_VILLAGER, data.withProfession(
                professionHolder(getJob().profession)).withLevel(getLevel()));
    }

    /**
     * Career level 1..5 from accumulated experience.
     */
    public int getLevel() {
        // The client has no xp, so it reads the level synced in the villager data and treats
        // anything below 1 as 1.
        if (!(level() instanceof ServerLevel)) {
            // On the client, the level comes from the synced DATA_VILLAGER.
            return Math.max(1, getVillagerData().level());
        }
        // Rank is one more than the highest threshold reached. 100 xp passes 80 but not 160,
        // giving rank 3, and 300 or more gives 5.
        int rank = 1;
        for (int i = 1; i < LEVEL_XP.length; i++) {
            if (xp >= LEVEL_XP[i]) rank = i + 1;
        }
        return rank;
    }

    public int getXp() { return xp; }

    /** Whether this villager is a temporary village defender. */
    public boolean isDefender() { return defender; }

    /** When the defender should leave; -1 - no expiration. */
    public long defenderExpire() { return defenderExpire; }

    /** Sets level and expiry and keeps the defender from despawning. */
    public void initDefender(int level, long expireTick) {
        // The clamp maps any level to 1..5 and sets xp exactly at that rank's threshold. Level 3
        // gives 80 xp, and level 0 or below gives 0.
        this.xp = LEVEL_XP[Mth.clamp(level, 1, LEVEL_XP.length) - 1];
        this.defender = true;
        this.defenderExpire = expireTick;
        setPersistenceRequired();
    }

    // --- Perks ---

    public int perkBits() {
        int stored = entityData.get(DATA_PERKS);
        // Saves without stored perks: derive them deterministically from the UUID.
        if (stored == 0 && getLevel() >= PERK_SLOTS[0]) return legacyPerkBits();
        return stored;
    }

    private int legacyPerkBits() {
        int lvl = getLevel();
        int bits = 0;
        long seed = getUUID().getMostSignificantBits() ^ getUUID().getLeastSignificantBits();
        for (int slot : PERK_SLOTS) {
            if (lvl >= slot) {
                // floorMod by 6 only ever picks one of the first six perks (tough..veteran). Two
                // slots can land on the same bit, so a level 5 villager may derive fewer than
                // three perks.
                bits |= 1 << (int) Math.floorMod(seed * 31L + slot * 2654435761L, 6L);
            }
        }
        return bits;
    }

    /** Rolls a new perk for each slot crossed; ranged jobs skip berserk/brawler, others skip keen/sniper. */
    private void rollPerks(int fromLevel, int toLevel) {
        // Starting from perkBits() means UUID-derived perks are kept and written back once a real
        // roll happens.
        int bits = perkBits();
        boolean fancy = getJob() == Job.ARCHER || getJob() == Job.HUNTER;
        // The mask keeps all twelve perk bits (0xFFF) and then removes a pair: ranged jobs lose
        // bits 6 and 8 (berserk, brawler), giving 0xEBF, and every other job loses bits 2 and 7
        // (keen, sniper), giving 0xF7B.
        int pool = ((1 << PERK_NAMES.length) - 1) & ~(fancy ? 0b101000000 : 0b10000100);
        for (int slot : PERK_SLOTS) {
            // Only slots in the range (fromLevel, toLevel] are rolled. A jump from level 2 to 4
            // rolls slots 3 and 4, and a demotion rolls nothing.
            if (slot <= fromLevel || slot > toLevel) continue;
            int free = pool & ~bits;
            // Once every allowed perk is owned, later slots stay empty and no perk is replaced.
            if (free == 0) break;
            int pick = random.nextInt(Integer.bitCount(free));
            for (int b = 0; b < PERK_NAMES.length; b++) {
                // This walks to the pick-th set bit of free. With free = 0b1010 and pick = 1, it
                // sets bit 3.
                if ((free & (1 << b)) != 0 && pick-- == 0) { bits |= 1 << b; break; }
            }
        }
        entityData.set(DATA_PERKS, bits);
    }

    /** Translation key of the career rank. */
    public String rankKey() {
        // Clamped to 1..5, so the key is always one of the existing ranks, such as
        // "elnofen.career.soldier.3".
        int lvl = Math.max(1, Math.min(LEVEL_XP.length, getLevel()));
        String cat = getJob().isWarParty() ? "soldier" : "worker";
        return "elnofen.career." + cat + "." + lvl;
    }

    public int experienceFor(Job job) {
        return jobXp.getOrDefault(job, 0);
    }

    /** Drill experience counts only below level 4. */
    public void addDrillXp(int amount) {
        // The level is checked before the amount is added, so one call at level 3 can still carry
        // the villager to level 4 or higher.
        if (getLevel() < 4) addXp(amount);
    }


    private long lastLifeTauntTick = -100000L;

    /** Cooldown gate for life taunts. */
    public boolean lifeTauntReady(long now, long minGap) {
        // The start value of -100000 lets the first call pass. At now = 0 with a 200-tick gap, 0 -
        // (-100000) >= 200 holds.
        if (now - lastLifeTauntTick < minGap) return false;
        lastLifeTauntTick = now;
        return true;
    }

    private long lastWorkMoodTick = -1000L;

    /** Adds experience to the villager and the current job; handles level-ups. */
    public void addXp(int amount) {
        // Zero or negative amounts return before any fatigue or bonus applies.
        if (amount <= 0) return;
        tire(0.002F);
        ColonyState co = ColonyManager.colonyOf(this);
        // Apprenticeship research: +25%, fractions accumulate in xpCarry.
        if (co != null && co.active(Research.APPRENTICESHIP)) {
            xpCarry += amount * 0.25f;
            // Fractions carry over between calls. Two calls of 3 xp add 0.75 and then 1.5 to the
            // carry, so the second call gains 1 xp and leaves 0.5 behind.
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Drill for war jobs, Drill Sergeants for tool fighters, guild mentors for adventurers: +50%.
        boolean toolDrill = co != null && JobCombat.toolFighter(getJob()) && co.active(Research.DRILL_SERGEANTS);
        boolean guildTrain = co != null && getJob() == Job.ADVENTURER && Guild.mentors(co);
        if (co != null && ((getJob().isWarParty() && co.active(Research.DRILL)) || toolDrill || guildTrain)) {
            // All bonus stages share xpCarry and build on the amount already raised. For 4 xp with
            // both researches, apprenticeship gives 5, then drill adds 2.5, giving 7 with 0.5
            // carried.
            xpCarry += amount * 0.5f;
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Scholar bonus from the colony, plus 25% for workers in civilian jobs.
        float scholar = level() instanceof ServerLevel sl ? Balance.scholarXpBonus(sl, co) : 0f;
        if (getTrait() == Trait.WORKER && !getJob().isWarParty()) scholar += 0.25f;
        if (scholar > 0f) {
            xpCarry += amount * scholar;
            if (xpCarry >= 1f) {
                int whole = (int) xpCarry;
                xpCarry -= whole;
                amount += whole;
            }
        }
        // Realm buffs may slow experience.
        amount = ru.elnofen.core.realm.RealmBuffs.slowXp(this, co, amount,
                level().getGameTime());
        int before = getLevel();
        xp += amount;
        jobXp.merge(getJob(), amount, Integer::sum);
        int after = getLevel();
        if (after != before) {
            // New perks are rolled only when the level rises. The profession level, modifiers and
            // gear are refreshed on any change.
            if (after > before) rollPerks(before, after);
            refreshVillagerData();
            applyJobModifiers(); // apply the new level's modifiers right away

            if (level() instanceof ServerLevel sl) {
                // Level-up sound and particles.
                sl.playSound(null, blockPosition(),
                        SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.8f, 1.2f);
                sl.sendParticles(ParticleTypes.HAPPY_VILLAGER, getX(), getY() + 1.5, getZ(),
                        12, 0.4, 0.5, 0.4, 0.02);
                setMood(Mood.STAR, 60);
                ColonyState pc = ColonyManager.colonyOf(this);
                if (pc != null) {
                    applyGear(pc);     // re-gear for the new level
                    celebratePromotion(sl, pc, after); // the colony sees
                }

                // Tell nearby players.
                String name = getVillagerName();
                if (name != null && !name.isEmpty()) {
                    ColonyManager.actionbarNear(sl, blockPosition(),
                            net.minecraft.network.chat.Component.translatable("elnofen.career.promoted",
                            name, net.minecraft.network.chat.Component.translatable(rankKey())));
                }
            }
        }
    }

    /**
     * Promotion taunt and stat; a legend gets fireworks, and nearby awake members cheer and look at the villager.
     */
    private void celebratePromotion(ServerLevel sl, ColonyState co, int rank) {
        // Rank 5, the last LEVEL_XP entry, counts as legend.
        boolean legend = rank >= LEVEL_XP.length;
        ColonyManager.get().taunt(sl, co, legend ? "legend" : "promoted", this, 0L);
        co.stat("promotions", 1);
        if (legend) {
            sl.sendParticles(ParticleTypes.FIREWORK, getX(), getY() + 1.8, getZ(),
                    30, 0.6, 0.6, 0.6, 0.08);
            sl.playSound(null, blockPosition(),
                    SoundEvents.FIREWORK_ROCKET_TWINKLE, SoundSource.NEUTRAL, 1.0f, 1.0f);
        }
        for (WarVillager n : ColonyManager.get().aliveMembers(sl, co)) {
            // 64.0 is a squared distance, so only members within 8 blocks react.
            if (n == this || n.isSleeping() || n.distanceToSqr(this) > 64.0) continue;
            n.setMood(Mood.PARTY, 40);
            n.getLookControl().setLookAt(this, 30.0f, 30.0f);
        }
    }

    public boolean isCaptain() {
        return entityData.get(DATA_CAPTAIN);
    }

    /** The player is riding the villager - the entity is "controlled". */
    public boolean isPossessed() {
        return entityData.get(DATA_POSSESSED);
    }

    public void setPossessed(boolean possessed) {
        entityData.set(DATA_POSSESSED, possessed);
    }

    @Override
    public @org.jspecify.annotations.Nullable net.minecraft.world.entity.LivingEntity getControllingPassenger() {
        // The rider controls movement only while possessed and only when the first passenger is a
        // player. Otherwise the default rules apply.
        return isPossessed() && getFirstPassenger() instanceof net.minecraft.world.entity.player.Player p
                ? p : super.getControllingPassenger();
    }

    @Override
    protected net.minecraft.world.phys.Vec3 getPassengerAttachmentPoint(net.minecraft.world.entity.Entity p,
            net.minecraft.world.entity.EntityDimensions dims, float bcs) {
        // A possessing player sits at the center.
        if (isPossessed() && p instanceof net.minecraft.world.entity.player.Player) return net.minecraft.world.phys.Vec3.ZERO;
        return super.getPassengerAttachmentPoint(p, dims, bcs);
    }

    /** Strafe and forward input from the rider; moving backwards is slower. */
    @Override
    protected net.minecraft.world.phys.Vec3 getRiddenInput(net.minecraft.world.entity.player.Player passenger,
            net.minecraft.world.phys.Vec3 deltaMovement) {
        float sideways = passenger.xxa;
        float forward = passenger.zza;
        // Backward input keeps 60% of its strength, so -1.0 becomes -0.6.
        if (forward < 0f) forward *= 0.6f;
        return new net.minecraft.world.phys.Vec3(sideways, 0, forward);
    }

    /**
     * The speed is 20% of the attribute, times 1.3 while sprinting. An attribute of 0.5 gives 0.1,
     * or 0.13 when sprinting.
     */
    @Override
    protected float getRiddenSpeed(net.minecraft.world.entity.player.Player passenger) {
        // Own movement speed attribute, 30% faster while the rider sprints.
        return (float) (getAttributeValue(Attributes.MOVEMENT_SPEED) * 0.20)
                * (passenger.isSprinting() ? 1.3f : 1.0f);
    }

    public boolean canSprint() {
        return isPossessed();
    }

    @Override
    protected void tickRidden(net.minecraft.world.entity.player.Player passenger, net.minecraft.world.phys.Vec3 mount) {
        super.tickRidden(passenger, mount);
        // Face where the rider looks.
        setRot(passenger.getYRot(), passenger.getXRot() * 0.5f);
        // Setting the previous yaw and the head and body yaw to the same value stops the model
        // from turning smoothly behind the rider.
        yHeadRot = getYRot();
        yBodyRot = getYRot();
        yRotO = getYRot();
        // Jumps are applied where this entity's movement is simulated.
        if (isLocalInstanceAuthoritative()) {
            if (pendingJump) {
                // On ground this is a normal jump. In water or lava it adds a small lift of 0.04
                // per tick, and in the air it does nothing.
                if (onGround()) {
                    jumpFromGround();
                } else if (isInWater() || isInLava()) {
                    setDeltaMovement(getDeltaMovement().add(0, 0.04, 0)); // smooth up in liquids
                }
            }
            // The jump flag is cleared every authoritative tick even when no jump happened, so a
            // press in midair is not saved for landing.
            pendingJump = false;
        }
    }

    public void riderJump() {
        // Jump requests are dropped when the villager is not possessed.
        if (isPossessed()) pendingJump = true;
    }

    @Override
    public void onPlayerJump(int power) { pendingJump = true; }

    @Override
    public boolean canJump() {
        return isPossessed();
    }


    @Override
    public void handleStartJump(int power) {}

    @Override
    public void handleStopJump() {}

    /** Colony leader flag. */
    public boolean isLeader() {
        return entityData.get(DATA_LEADER);
    }

}
