// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Predicate;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeMap;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.living.LivingHealEvent;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import org.jspecify.annotations.Nullable;

/**
 * A living entity: health, attributes with modifiers, effects, equipment, item use, sleeping,
 * damage (with Forge's attack, hurt, damage, death and drops events), and its brain.
 */
public abstract class LivingEntity extends Entity {
    public float yHeadRot, yBodyRot, yHeadRotO, yBodyRotO;
    public float xxa, yya, zza;
    protected boolean jumping;
    public int hurtTime, hurtDuration, deathTime, invulnerableTime;
    protected int noActionTime;
    public boolean swinging;
    public int swingTime;
    public InteractionHand swingingArm = InteractionHand.MAIN_HAND;
    protected boolean dead;
    protected float lastHurt;
    private final AttributeMap attributes;
    private float health;
    private float absorptionAmount;
    private float speed;
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private final Map<EquipmentSlot, ItemStack> lastEquipment = new EnumMap<>(EquipmentSlot.class);
    private @Nullable LivingEntity lastHurtByMob, lastHurtMob;
    private int lastHurtByMobTimestamp, lastHurtMobTimestamp;
    private @Nullable Player lastHurtByPlayer;
    protected ItemStack useItem = ItemStack.EMPTY;
    protected int useItemRemaining;
    private @Nullable InteractionHand usedHand;
    private @Nullable BlockPos sleepingPos;
    protected Brain<?> brain;

    protected LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        this.attributes = new AttributeMap(DefaultAttributes.getSupplier(type), this::onAttributeUpdated);
        this.health = getMaxHealth();
        this.brain = makeBrain(new Brain.Packed());
        this.yHeadRot = this.yBodyRot = getYRot();
    }

    public static AttributeSupplier.Builder createLivingAttributes() {
        return AttributeSupplier.builder().add(Attributes.MAX_HEALTH).add(Attributes.KNOCKBACK_RESISTANCE)
                .add(Attributes.MOVEMENT_SPEED).add(Attributes.ARMOR).add(Attributes.ARMOR_TOUGHNESS)
                .add(Attributes.SAFE_FALL_DISTANCE).add(Attributes.FALL_DAMAGE_MULTIPLIER).add(Attributes.SCALE)
                .add(Attributes.STEP_HEIGHT).add(Attributes.JUMP_STRENGTH).add(Attributes.OXYGEN_BONUS)
                .add(Attributes.WATER_MOVEMENT_EFFICIENCY);
    }

    // --- brain ---
    protected Brain<?> makeBrain(Brain.Packed packed) { return new Brain<>(); }
    public Brain<?> getBrain() { return brain; }

    // --- attributes and health ---
    public AttributeMap getAttributes() { return attributes; }
    public @Nullable AttributeInstance getAttribute(Holder<Attribute> a) { return attributes.getInstance(a); }
    public double getAttributeValue(Holder<Attribute> a) { return attributes.getValue(a); }
    public double getAttributeBaseValue(Holder<Attribute> a) { return attributes.getBaseValue(a); }
    protected void onAttributeUpdated(AttributeInstance a) {
        if (a.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) health = getMaxHealth();
        if (a.getAttribute() == Attributes.SCALE) refreshDimensions();
    }
    public float getHealth() { return health; }
    public void setHealth(float h) { health = Math.max(0f, Math.min(h, getMaxHealth())); }
    public float getMaxHealth() { return (float) getAttributeValue(Attributes.MAX_HEALTH); }
    public int getArmorValue() { return (int) Math.floor(getAttributeValue(Attributes.ARMOR)); }
    public float getAbsorptionAmount() { return absorptionAmount; }
    public void setAbsorptionAmount(float a) { absorptionAmount = Math.max(0f, a); }
    public float getScale() { return (float) getAttributeValue(Attributes.SCALE); }
    @Override public EntityDimensions getDimensions(Pose pose) {
        EntityDimensions d = super.getDimensions(pose);
        if (pose == Pose.SLEEPING) d = EntityDimensions.fixed(0.2f, 0.2f).withEyeHeight(0.2f);
        else if (pose == Pose.CROUCHING) d = new EntityDimensions(d.width(), d.height() * 0.8f, d.eyeHeight() * 0.8f, d.fixed());
        if (isBaby()) d = d.scale(0.5f);
        return attributes == null ? d : d.scale(getScale());
    }
    public boolean isBaby() { return false; }

    public void heal(float amount) {
        LivingHealEvent e = new LivingHealEvent(this, amount);
        if (LivingHealEvent.BUS.post(e)) return;
        if (e.getAmount() > 0 && getHealth() > 0) setHealth(getHealth() + e.getAmount());
    }
    public boolean isDeadOrDying() { return health <= 0f; }
    @Override public boolean isAlive() { return !isRemoved() && health > 0f; }
    @Override public boolean isPickable() { return !isRemoved(); }

    // --- effects ---
    public boolean addEffect(MobEffectInstance e) { return addEffect(e, null); }
    public boolean addEffect(MobEffectInstance e, @Nullable Entity source) {
        if (e.is(MobEffects.INSTANT_HEALTH) || e.is(MobEffects.INSTANT_DAMAGE)) {
            // Instant health heals every entity here, and instant damage hurts every entity,
            // undead included. In the game the two are swapped for undead mobs.
            float amount = (e.is(MobEffects.INSTANT_HEALTH) ? 4 : 6) << Math.min(e.getAmplifier(), 8);
            if (e.is(MobEffects.INSTANT_HEALTH)) heal(amount);
            else if (level() instanceof ServerLevel sl) hurtServer(sl, source == null ? damageSources().magic() : damageSources().indirectMagic(source, source), amount);
            return true;
        }
        MobEffectInstance old = activeEffects.get(e.getEffect());
        if (old == null) {
            MobEffectInstance copy = new MobEffectInstance(e);
            activeEffects.put(e.getEffect(), copy);
            copy.applyModifiers(this);
            if (e.is(MobEffects.ABSORPTION)) setAbsorptionAmount(Math.max(absorptionAmount, 4 * (e.getAmplifier() + 1)));
            if (e.is(MobEffects.INVISIBILITY)) setInvisible(true);
            if (e.is(MobEffects.GLOWING)) setGlowingTag(true);
            return true;
        }
        if (old.update(e)) { old.applyModifiers(this); return true; }
        return false;
    }
    public void forceAddEffect(MobEffectInstance e, @Nullable Entity source) {
        removeEffect(e.getEffect());
        addEffect(e, source);
    }
    public boolean hasEffect(Holder<MobEffect> effect) { return activeEffects.containsKey(effect); }
    public @Nullable MobEffectInstance getEffect(Holder<MobEffect> effect) { return activeEffects.get(effect); }
    public Collection<MobEffectInstance> getActiveEffects() { return List.copyOf(activeEffects.values()); }
    public Map<Holder<MobEffect>, MobEffectInstance> getActiveEffectsMap() { return activeEffects; }
    public boolean removeEffect(Holder<MobEffect> effect) {
        MobEffectInstance e = activeEffects.remove(effect);
        if (e == null) return false;
        onEffectRemoved(e);
        return true;
    }
    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        for (Holder<MobEffect> h : List.copyOf(activeEffects.keySet())) removeEffect(h);
        return any;
    }
    private void onEffectRemoved(MobEffectInstance e) {
        e.removeModifiers(this);
        if (e.is(MobEffects.ABSORPTION)) setAbsorptionAmount(0);
        if (e.is(MobEffects.INVISIBILITY)) setInvisible(false);
        if (e.is(MobEffects.GLOWING)) setGlowingTag(false);
    }
    protected void tickEffects() {
        if (!(level() instanceof ServerLevel sl)) return;
        for (MobEffectInstance e : List.copyOf(activeEffects.values())) {
            int amp = e.getAmplifier(), d = e.getDuration();
            if (e.is(MobEffects.REGENERATION) && pulse(50, amp, d) && getHealth() < getMaxHealth()) heal(1.0f);
            if (e.is(MobEffects.POISON) && pulse(25, amp, d) && getHealth() > 1.0f) hurtServer(sl, damageSources().magic(), 1.0f);
            if (e.is(MobEffects.WITHER) && pulse(40, amp, d)) hurtServer(sl, damageSources().wither(), 1.0f);
            if (!e.tick() && activeEffects.get(e.getEffect()) == e) removeEffect(e.getEffect());
        }
    }
    private static boolean pulse(int base, int amp, int duration) {
        int k = base >> amp;
        return k <= 0 || duration % k == 0;
    }

    // --- equipment ---
    public ItemStack getItemBySlot(EquipmentSlot slot) { return equipment.getOrDefault(slot, ItemStack.EMPTY); }
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
        syncEquipment(slot);
    }
    /** Swaps the attribute modifiers of the stack last seen in the slot for those of the one there now. */
    protected void syncEquipment(EquipmentSlot slot) {
        ItemStack now = getItemBySlot(slot), before = lastEquipment.getOrDefault(slot, ItemStack.EMPTY);
        if (now == before) return;
        itemModifiers(before, slot, false);
        itemModifiers(now, slot, true);
        lastEquipment.put(slot, now);
    }
    private void itemModifiers(ItemStack s, EquipmentSlot slot, boolean add) {
        if (s.isEmpty()) return;
        for (ItemAttributeModifiers.Entry e : s.getOrDefault(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY).modifiers()) {
            if (!e.slot().test(slot)) continue;
            AttributeInstance i = getAttribute(e.attribute());
            if (i == null) continue;
            if (add) i.addOrUpdateTransientModifier(e.modifier());
            else i.removeModifier(e.modifier().id());
        }
    }
    public ItemStack getMainHandItem() { return getItemBySlot(EquipmentSlot.MAINHAND); }
    public ItemStack getOffhandItem() { return getItemBySlot(EquipmentSlot.OFFHAND); }
    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }
    public void setItemInHand(InteractionHand hand, ItemStack stack) {
        setItemSlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND, stack);
    }
    public boolean isHolding(Item item) { return isHolding(s -> s.is(item)); }
    public boolean isHolding(Predicate<ItemStack> p) { return p.test(getMainHandItem()) || p.test(getOffhandItem()); }
    public HumanoidArm getMainArm() { return HumanoidArm.RIGHT; }
    public ItemStack getItemHeldByArm(HumanoidArm arm) { return arm == getMainArm() ? getMainHandItem() : getOffhandItem(); }
    public boolean hasItemInSlot(EquipmentSlot slot) { return !getItemBySlot(slot).isEmpty(); }
    public Iterable<ItemStack> getArmorSlots() {
        List<ItemStack> l = new ArrayList<>();
        for (EquipmentSlot s : EquipmentSlot.values()) if (s.getType() == EquipmentSlot.Type.HUMANOID_ARMOR) l.add(getItemBySlot(s));
        return l;
    }

    /** The pickup animation of an item entity (nothing to show here). */
    public void take(Entity item, int count) {}
    public void swing(InteractionHand hand) { swing(hand, false); }
    public void swing(InteractionHand hand, boolean updateSelf) { swinging = true; swingTime = 0; swingingArm = hand; }

    // --- using items ---
    public void startUsingItem(InteractionHand hand) {
        ItemStack s = getItemInHand(hand);
        if (s.isEmpty() || isUsingItem()) return;
        useItem = s;
        usedHand = hand;
        useItemRemaining = s.getUseDuration(this);
    }
    public boolean isUsingItem() { return !useItem.isEmpty(); }
    public ItemStack getUseItem() { return useItem; }
    public @Nullable InteractionHand getUsedItemHand() { return usedHand == null ? InteractionHand.MAIN_HAND : usedHand; }
    public int getUseItemRemainingTicks() { return useItemRemaining; }
    public int getTicksUsingItem() { return isUsingItem() ? useItem.getUseDuration(this) - useItemRemaining : 0; }
    public void releaseUsingItem() {
        if (isUsingItem()) useItem.releaseUsing(level(), this, useItemRemaining);
        stopUsingItem();
    }
    public void stopUsingItem() { useItem = ItemStack.EMPTY; useItemRemaining = 0; usedHand = null; }
    public boolean isBlocking() { return isUsingItem() && useItem.is(net.minecraft.world.item.Items.SHIELD) && getTicksUsingItem() >= 5; }
    private void tickUsingItem() {
        if (!isUsingItem()) return;
        if (getItemInHand(getUsedItemHand()) != useItem) { stopUsingItem(); return; }
        if (--useItemRemaining <= 0 && !level().isClientSide()) {
            InteractionHand hand = getUsedItemHand();
            ItemStack result = useItem.finishUsingItem(level(), this);
            stopUsingItem();
            setItemInHand(hand, result);
        }
    }

    // --- sleeping ---
    public boolean isSleeping() { return sleepingPos != null; }
    public Optional<BlockPos> getSleepingPos() { return Optional.ofNullable(sleepingPos); }
    public void startSleeping(BlockPos pos) {
        if (isPassenger()) stopRiding();
        setBedOccupied(pos, true);
        setPose(Pose.SLEEPING);
        setPos(pos.getX() + 0.5, pos.getY() + 0.6875, pos.getZ() + 0.5);
        sleepingPos = pos;
        setDeltaMovement(Vec3.ZERO);
    }
    public void stopSleeping() {
        if (sleepingPos != null) {
            setBedOccupied(sleepingPos, false);
            setPos(sleepingPos.getX() + 0.5, sleepingPos.getY() + 0.6875, sleepingPos.getZ() + 0.5);
        }
        sleepingPos = null;
        setPose(Pose.STANDING);
    }
    private void setBedOccupied(BlockPos pos, boolean occupied) {
        BlockState s = level().getBlockState(pos);
        if (s.getBlock() instanceof BedBlock) level().setBlock(pos, s.setValue(BedBlock.OCCUPIED, occupied), 3);
    }

    // --- combat memory ---
    public @Nullable LivingEntity getLastHurtByMob() { return lastHurtByMob; }
    public int getLastHurtByMobTimestamp() { return lastHurtByMobTimestamp; }
    public void setLastHurtByMob(@Nullable LivingEntity e) { lastHurtByMob = e; lastHurtByMobTimestamp = tickCount; }
    /**
     * The memoryTicks argument is ignored, so the player credit never expires until it is
     * replaced. In the game it lasts only that many ticks. As a result, recentlyHit in
     * dropAllDeathLoot is true for any entity that a player has ever hit.
     */
    public void setLastHurtByPlayer(@Nullable Player p, int memoryTicks) { lastHurtByPlayer = p; }
    public @Nullable Player getLastHurtByPlayer() { return lastHurtByPlayer; }
    public @Nullable LivingEntity getLastHurtMob() { return lastHurtMob; }
    public int getLastHurtMobTimestamp() { return lastHurtMobTimestamp; }
    public void setLastHurtMob(Entity e) {
        if (e instanceof LivingEntity le) { lastHurtMob = le; lastHurtMobTimestamp = tickCount; }
    }
    public @Nullable LivingEntity getKillCredit() { return lastHurtByPlayer != null ? lastHurtByPlayer : lastHurtByMob; }
    public boolean canAttack(LivingEntity target) { return !(target instanceof Player p && (p.isCreative() || p.isSpectator())) && target.isAttackable(); }
    public boolean canBeSeenAsEnemy() { return !isInvulnerable() && canBeSeenByAnyone(); }
    public boolean canBeSeenByAnyone() { return !isSpectator() && isAlive(); }
    /** Clear when no solid block lies on the straight line between the two eyes. */
    public boolean hasLineOfSight(Entity e) {
        if (e.level() != level()) return false;
        Vec3 from = getEyePosition(), to = e.getEyePosition();
        double len = from.distanceTo(to);
        if (len > 128) return false;
        for (double d = 0.5; d < len; d += 0.5) {
            Vec3 at = from.lerp(to, d / len);
            if (level().getBlockState(BlockPos.containing(at.x, at.y, at.z)).isSolid()) return false;
        }
        return true;
    }
    public boolean onClimbable() { return false; }
    public boolean isFallFlying() { return false; }
    public boolean canBreatheUnderwater() { return false; }

    // --- movement ---
    public float getSpeed() { return speed; }
    public void setSpeed(float s) { speed = s; }
    public void setXxa(float v) { xxa = v; }
    public void setYya(float v) { yya = v; }
    public void setZza(float v) { zza = v; }
    public void setJumping(boolean b) { jumping = b; }
    protected float getJumpPower() { return (float) getAttributeValue(Attributes.JUMP_STRENGTH); }
    public void jumpFromGround() {
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x, Math.max(getJumpPower(), d.y), d.z);
        onGround = false;
    }
    public void knockback(double strength, double dx, double dz) {
        strength *= 1.0 - getAttributeValue(Attributes.KNOCKBACK_RESISTANCE);
        if (strength <= 0) return;
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-5) return;
        Vec3 d = getDeltaMovement();
        setDeltaMovement(d.x / 2 - dx / len * strength, onGround() ? Math.min(0.4, d.y / 2 + strength) : d.y, d.z / 2 - dz / len * strength);
        hurtMarked = true;
    }
    public void knockback(double strength, double dx, double dz, @Nullable DamageSource source, float amount) { knockback(strength, dx, dz); }
    @Override public boolean causeFallDamage(double distance, float multiplier, DamageSource source) {
        double safe = getAttributeValue(Attributes.SAFE_FALL_DISTANCE);
        float dmg = (float) Math.ceil((distance - safe) * multiplier * getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER));
        if (dmg <= 0 || !(level() instanceof ServerLevel sl)) return false;
        hurtServer(sl, source, dmg);
        return true;
    }
    @Override public int getMaxFallDistance() { return (int) (getAttributeValue(Attributes.SAFE_FALL_DISTANCE) + getHealth() - 1); }

    // riding hooks (mounts steered by a player)
    protected void tickRidden(Player passenger, Vec3 input) {}
    protected Vec3 getRiddenInput(Player passenger, Vec3 input) { return input; }
    protected float getRiddenSpeed(Player passenger) { return getSpeed(); }
    public ItemStack getProjectile(ItemStack weapon) { return ItemStack.EMPTY; }

    // --- damage and death ---
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        return isInvulnerable() && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)
                && !source.is(net.minecraft.world.damagesource.DamageTypes.GENERIC_KILL)
                || source.is(net.minecraft.tags.DamageTypeTags.IS_FIRE) && (fireImmune() || hasEffect(MobEffects.FIRE_RESISTANCE));
    }

    /** Attack event, cool-down, hurt event, armour and resistance, absorption, damage event, health, then death. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isRemoved() || dead || getHealth() <= 0f) return false;
        if (LivingAttackEvent.BUS.post(new LivingAttackEvent(this, source, amount))) return false;
        if (isSleeping()) stopSleeping();
        noActionTime = 0;
        if (amount < 0) amount = 0;
        // Any hit with a direct entity is cancelled while blocking, whichever side it comes from
        // (explosions excepted). In the game a shield only stops attacks that arrive from in front
        // of the blocker.
        if (isBlocking() && source.getDirectEntity() != null && !source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) return false;
        float dealt = amount;
        if (invulnerableTime > 10) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
            lastHurt = amount;
        } else {
            lastHurt = amount;
            invulnerableTime = 20;
            hurtDuration = hurtTime = 10;
        }
        actuallyHurt(level, source, dealt);
        Entity by = source.getEntity();
        if (by instanceof LivingEntity le) {
            setLastHurtByMob(le);
            if (by instanceof Player p) setLastHurtByPlayer(p, 100);
            le.setLastHurtMob(this);
        }
        Entity direct = source.getDirectEntity();
        if (direct != null && !source.is(net.minecraft.tags.DamageTypeTags.IS_EXPLOSION)) {
            knockback(0.4, direct.getX() - getX(), direct.getZ() - getZ());
        }
        if (isDeadOrDying()) die(source);
        return true;
    }

    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        LivingHurtEvent hurt = new LivingHurtEvent(this, source, amount);
        if (LivingHurtEvent.BUS.post(hurt)) return;
        amount = getDamageAfterArmorAbsorb(source, hurt.getAmount());
        amount = getDamageAfterMagicAbsorb(source, amount);
        float absorbed = Math.min(amount, getAbsorptionAmount());
        setAbsorptionAmount(getAbsorptionAmount() - absorbed);
        amount -= absorbed;
        LivingDamageEvent damage = new LivingDamageEvent(this, source, amount);
        if (LivingDamageEvent.BUS.post(damage)) return;
        amount = damage.getAmount();
        if (amount > 0) setHealth(getHealth() - amount);
    }
    /**
     * The armour bypass is a fixed list of four damage types here, whereas the game checks the
     * bypasses_armor damage type tag. Unlike the game, this stub also never wears down the armour
     * items.
     */
    protected float getDamageAfterArmorAbsorb(DamageSource source, float amount) {
        if (source.is(net.minecraft.world.damagesource.DamageTypes.MAGIC) || source.is(net.minecraft.world.damagesource.DamageTypes.INDIRECT_MAGIC)
                || source.is(net.minecraft.world.damagesource.DamageTypes.FALL) || source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return amount;
        float armor = getArmorValue(), tough = (float) getAttributeValue(Attributes.ARMOR_TOUGHNESS);
        float f = 2.0f + tough / 4.0f;
        float g = Math.max(armor * 0.2f, Math.min(armor - amount / f, 20.0f));
        return amount * (1.0f - g / 25.0f);
    }
    /**
     * Only the Resistance effect reduces damage here. The game's version of this step also applies
     * protection enchantments.
     */
    protected float getDamageAfterMagicAbsorb(DamageSource source, float amount) {
        MobEffectInstance r = getEffect(MobEffects.RESISTANCE);
        if (r == null || source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return amount;
        return Math.max(0f, amount * (1.0f - 0.2f * (r.getAmplifier() + 1)));
    }

    /** Forge's death event (cancelling keeps the entity alive), then the drops; removal follows 20 ticks later. */
    public void die(DamageSource source) {
        if (isRemoved() || dead) return;
        if (LivingDeathEvent.BUS.post(new LivingDeathEvent(this, source))) return;
        dead = true;
        if (isSleeping()) stopSleeping();
        if (level() instanceof ServerLevel sl) dropAllDeathLoot(sl, source);
        setPose(Pose.DYING);
    }
    protected void dropAllDeathLoot(ServerLevel level, DamageSource source) {
        boolean recentlyHit = lastHurtByPlayer != null;
        List<ItemEntity> drops = new ArrayList<>();
        captureDrops(drops);
        dropCustomDeathLoot(level, source, recentlyHit);
        dropEquipment(level);
        captureDrops(null);
        if (!LivingDropsEvent.BUS.post(new LivingDropsEvent(this, source, drops, recentlyHit))) {
            for (ItemEntity item : drops) level.addFreshEntity(item);
        }
    }
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {}
    protected void dropEquipment(ServerLevel level) {}
    protected void tickDeath() {
        if (++deathTime >= 20 && !isRemoved()) remove(RemovalReason.KILLED);
    }
    @Override public void kill(ServerLevel level) { hurtServer(level, damageSources().genericKill(), Float.MAX_VALUE); }

    // --- tick ---
    @Override
    public void tick() {
        super.tick();
        yHeadRotO = yHeadRot;
        yBodyRotO = yBodyRot;
        if (level().isClientSide()) return;
        for (EquipmentSlot slot : EquipmentSlot.values()) syncEquipment(slot);
        tickUsingItem();
        if (hurtTime > 0) hurtTime--;
        if (invulnerableTime > 0) invulnerableTime--;
        if (swinging && ++swingTime >= 6) { swinging = false; swingTime = 0; }
        tickEffects();
        if (isDeadOrDying()) { tickDeath(); return; }
        aiStep();
    }

    /** Server AI (mobs), a jump if asked for, then the straight move by the delta. */
    public void aiStep() {
        noActionTime++;
        serverAiStep();
        if (jumping && onGround()) jumpFromGround();
        if (isSleeping()) setDeltaMovement(Vec3.ZERO);
        // The xxa, yya and zza inputs and the speed field are never turned into motion in this
        // stub, and this method adds no gravity or friction. In the game, travel converts those
        // inputs into movement.
        moveByDelta();
    }
    protected void serverAiStep() {}

    // --- saving ---
    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putFloat("Health", getHealth());
        ValueOutput gear = output.child("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values())
            if (!getItemBySlot(slot).isEmpty()) gear.store(slot.getName(), ItemStack.CODEC, getItemBySlot(slot));
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        ValueInput gear = input.childOrEmpty("equipment");
        for (EquipmentSlot slot : EquipmentSlot.values()) gear.read(slot.getName(), ItemStack.CODEC).ifPresent(s -> setItemSlot(slot, s));
        setHealth(input.getFloatOr("Health", getMaxHealth()));
    }
}
