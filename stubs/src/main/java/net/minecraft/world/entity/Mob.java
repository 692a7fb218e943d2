// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.util.RandomSource;
import net.minecraft.world.DifficultyInstance;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.JumpControl;
import net.minecraft.world.entity.ai.control.LookControl;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.entity.ai.goal.GoalSelector;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.ai.sensing.Sensing;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.ServerLevelAccessor;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import org.jspecify.annotations.Nullable;

/**
 * A mob with goals, navigation, controls and a target. Its server tick runs, in order: sensing,
 * target and goal selectors, navigation, {@link #customServerAiStep} (the brain), move, look and
 * jump controls; LivingEntity then moves it by its delta.
 */
public abstract class Mob extends LivingEntity {
    private static final double DEFAULT_ATTACK_REACH = Math.sqrt(2.04) - 0.6;
    public final GoalSelector goalSelector;
    public final GoalSelector targetSelector;
    protected MoveControl<?> moveControl;
    protected LookControl lookControl;
    protected JumpControl jumpControl;
    protected PathNavigation navigation;
    private final Sensing sensing;
    private @Nullable LivingEntity target;
    private boolean persistenceRequired, canPickUpLoot, noAi, aggressive, leftHanded;
    private final Map<EquipmentSlot, Float> dropChances = new EnumMap<>(EquipmentSlot.class);
    private final Map<PathType, Float> pathfindingMalus = new EnumMap<>(PathType.class);
    private BlockPos homePosition = BlockPos.ZERO;
    private int homeRadius = -1;

    protected Mob(EntityType<? extends Mob> type, Level level) {
        super(type, level);
        goalSelector = new GoalSelector();
        targetSelector = new GoalSelector();
        lookControl = new LookControl(this);
        moveControl = new MoveControl<>(this);
        jumpControl = new JumpControl(this);
        navigation = createNavigation(level);
        sensing = new Sensing(this);
        if (level != null && !level.isClientSide()) registerGoals();
    }

    public static AttributeSupplier.Builder createMobAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.FOLLOW_RANGE, 16.0).add(Attributes.ATTACK_KNOCKBACK);
    }

    protected void registerGoals() {}
    protected PathNavigation createNavigation(Level level) { return new GroundPathNavigation(this, level); }

    public PathNavigation getNavigation() { return navigation; }
    public MoveControl<?> getMoveControl() { return moveControl; }
    public LookControl getLookControl() { return lookControl; }
    public JumpControl getJumpControl() { return jumpControl; }
    public Sensing getSensing() { return sensing; }
    public int getMaxHeadXRot() { return 40; }
    public int getMaxHeadYRot() { return 75; }
    public int getHeadRotSpeed() { return 10; }

    public float getPathfindingMalus(PathType type) {
        Float m = pathfindingMalus.get(type);
        return m != null ? m : type.getMalus();
    }
    public void setPathfindingMalus(PathType type, float malus) { pathfindingMalus.put(type, malus); }

    // --- target ---
    public @Nullable LivingEntity getTarget() { return target; }
    /** Forge's change-target event may veto or replace the new target. */
    public void setTarget(@Nullable LivingEntity t) {
        if (t == target) return;
        LivingChangeTargetEvent e = new LivingChangeTargetEvent(this, t);
        if (LivingChangeTargetEvent.BUS.post(e)) return;
        target = e.getNewTarget();
    }
    public boolean isAggressive() { return aggressive; }
    public void setAggressive(boolean b) { aggressive = b; }
    @Override public boolean canAttack(LivingEntity t) { return super.canAttack(t); }

    // --- flags ---
    public void setPersistenceRequired() { persistenceRequired = true; }
    public boolean isPersistenceRequired() { return persistenceRequired; }
    public boolean canPickUpLoot() { return canPickUpLoot; }
    public void setCanPickUpLoot(boolean b) { canPickUpLoot = b; }
    public boolean isNoAi() { return noAi; }
    public void setNoAi(boolean b) { noAi = b; }
    public boolean isLeftHanded() { return leftHanded; }
    public void setLeftHanded(boolean b) { leftHanded = b; }
    @Override public HumanoidArm getMainArm() { return leftHanded ? HumanoidArm.LEFT : HumanoidArm.RIGHT; }
    /**
     * Always false in this stub, unlike Minecraft, where a mob held by a lead reports true.
     */
    public boolean isLeashed() { return false; }

    // --- home ---
    public void setHomeTo(BlockPos pos, int radius) { homePosition = pos; homeRadius = radius; }
    public BlockPos getHomePosition() { return homePosition; }
    public int getHomeRadius() { return homeRadius; }
    public boolean hasHome() { return homeRadius != -1; }
    public void clearHome() { homeRadius = -1; }
    public boolean isWithinHome(BlockPos pos) { return !hasHome() || homePosition.distSqr(pos) < (double) homeRadius * homeRadius; }

    // --- equipment drops ---
    public void setDropChance(EquipmentSlot slot, float chance) { dropChances.put(slot, chance); }
    public DropChances getDropChances() { return new DropChances(Map.copyOf(dropChances)); }
    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean recentlyHit) {
        super.dropCustomDeathLoot(level, source, recentlyHit);
        DropChances chances = getDropChances();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            ItemStack s = getItemBySlot(slot);
            float c = chances.byEquipment(slot);
            // This stub drops any non-empty item whose chance roll passes. Minecraft also keeps
            // back items enchanted to prevent equipment drops, and can randomly damage an item
            // dropped below a certain chance.
            if (!s.isEmpty() && (c > 1.0f || recentlyHit && random.nextFloat() < c)) {
                spawnAtLocation(level, s);
                setItemSlot(slot, ItemStack.EMPTY);
            }
        }
    }

    // --- spawning ---
    public @Nullable SpawnGroupData finalizeSpawn(ServerLevelAccessor level, DifficultyInstance difficulty,
                                                  EntitySpawnReason reason, @Nullable SpawnGroupData data) {
        // This stub only picks handedness. Minecraft's finalizeSpawn also gives the mob a random
        // follow-range bonus.
        setLeftHanded(random.nextFloat() < 0.05f);
        return data;
    }
    protected void populateDefaultEquipmentSlots(RandomSource random, DifficultyInstance difficulty) {}

    // --- sounds (no sound is played here) ---
    protected @Nullable SoundEvent getAmbientSound() { return null; }
    protected @Nullable SoundEvent getHurtSound(DamageSource source) { return null; }
    protected @Nullable SoundEvent getDeathSound() { return null; }
    /**
     * Empty in this stub, so nothing is heard. Minecraft plays the sound from getAmbientSound
     * here.
     */
    public void playAmbientSound() {}

    // --- combat ---
    public AABB getAttackBoundingBox(double reach) {
        Entity v = getVehicle();
        AABB box = v != null ? v.getBoundingBox() : getBoundingBox();
        return box.inflate(reach, 0.0, reach);
    }
    public boolean isWithinMeleeAttackRange(LivingEntity target) {
        return getAttackBoundingBox(DEFAULT_ATTACK_REACH).intersects(target.getBoundingBox());
    }
    public boolean doHurtTarget(ServerLevel level, Entity target) {
        float damage = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        boolean hurt = target.hurtServer(level, damageSources().mobAttack(this), damage);
        if (hurt) {
            float kb = (float) getAttributeValue(Attributes.ATTACK_KNOCKBACK);
            if (kb > 0 && target instanceof LivingEntity le) {
                double yaw = Math.toRadians(getYRot());
                le.knockback(kb * 0.5, Math.sin(yaw), -Math.cos(yaw));
                setDeltaMovement(getDeltaMovement().multiply(0.6, 1.0, 0.6));
            }
            setLastHurtMob(target);
        }
        return hurt;
    }
    public void lookAt(Entity e, float maxYaw, float maxPitch) {
        double dx = e.getX() - getX(), dz = e.getZ() - getZ();
        double dy = e.getEyeY() - getEyeY();
        float yaw = (float) Math.toDegrees(Math.atan2(dz, dx)) - 90f;
        float pitch = (float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz)));
        setXRot(rotlerp(getXRot(), pitch, maxPitch));
        setYRot(rotlerp(getYRot(), yaw, maxYaw));
    }
    private static float rotlerp(float from, float to, float max) {
        float d = ((to - from) % 360f + 540f) % 360f - 180f;
        return from + Math.max(-max, Math.min(max, d));
    }

    // --- interaction ---
    @Override
    public InteractionResult interact(Player player, InteractionHand hand) {
        // Minecraft's Mob first handles leads and spawn eggs before falling through to
        // mobInteract. This stub skips that and goes straight to mobInteract.
        if (!isAlive()) return InteractionResult.PASS;
        return mobInteract(player, hand);
    }
    protected InteractionResult mobInteract(Player player, InteractionHand hand) { return InteractionResult.PASS; }

    // --- picking up items ---
    public boolean wantsToPickUp(ServerLevel level, ItemStack stack) { return false; }
    protected void pickUpItem(ServerLevel level, ItemEntity item) {
        ItemStack s = item.getItem();
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // This stub only fills the first empty hand slot and discards the whole item entity.
            // Minecraft chooses the slot from the item itself and can swap out worse equipment
            // already worn.
            if (slot.getType() == EquipmentSlot.Type.HAND && getItemBySlot(slot).isEmpty()) {
                setItemSlot(slot, s.copy());
                setDropChance(slot, 2.0f);
                item.discard();
                return;
            }
        }
    }

    // --- tick ---
    @Override
    protected void serverAiStep() {
        if (isNoAi() || !(level() instanceof ServerLevel sl)) return;
        sensing.tick();
        targetSelector.tick();
        goalSelector.tick();
        navigation.tick();
        customServerAiStep(sl);
        moveControl.tick();
        lookControl.tick();
        jumpControl.tick();
        if (canPickUpLoot() && tickCount % 10 == 0 && isAlive()) {
            AABB box = getBoundingBox().inflate(1.0, 0.0, 1.0);
            List<ItemEntity> items = sl.getEntitiesOfClass(ItemEntity.class, box, i -> i.isAlive() && !i.hasPickUpDelay());
            for (ItemEntity i : items) if (i.isAlive() && wantsToPickUp(sl, i.getItem())) pickUpItem(sl, i);
        }
    }
    protected void customServerAiStep(ServerLevel level) {}

    /** A mount steered by a riding player moves by the player's input instead of its own AI. */
    @Override public void aiStep() {
        if (getControllingPassenger() instanceof Player p && isAlive()) {
            net.minecraft.world.phys.Vec3 in = getRiddenInput(p, new net.minecraft.world.phys.Vec3(p.xxa, 0, p.zza));
            tickRidden(p, in);
            double yaw = Math.toRadians(getYRot()), s = getRiddenSpeed(p);
            double dx = (in.x * Math.cos(yaw) - in.z * Math.sin(yaw)) * s, dz = (in.z * Math.cos(yaw) + in.x * Math.sin(yaw)) * s;
            setDeltaMovement(dx, getDeltaMovement().y, dz);
            moveByDelta();
            return;
        }
        super.aiStep();
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        // Only these three flags persist in this stub. Minecraft also saves equipment, drop
        // chances, handedness, leash and home data.
        output.putBoolean("PersistenceRequired", persistenceRequired);
        output.putBoolean("CanPickUpLoot", canPickUpLoot);
        output.putBoolean("NoAI", noAi);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        persistenceRequired = input.getBooleanOr("PersistenceRequired", false);
        canPickUpLoot = input.getBooleanOr("CanPickUpLoot", false);
        noAi = input.getBooleanOr("NoAI", false);
    }
}
