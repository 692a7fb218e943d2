// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import com.mojang.serialization.Codec;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import net.minecraft.commands.arguments.EntityAnchorArgument;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.ComponentSerialization;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.SyncedDataHolder;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.FluidTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Anything in a level: position, motion, rotation, id/UUID, tags, riding, fire, synced data and
 * Forge's persistent data. Motion is straight by the delta each tick, with no collisions, kept on
 * the floor below (see {@link #moveByDelta()}).
 */
public abstract class Entity implements SyncedDataHolder {
    private static final AtomicInteger ENTITY_COUNTER = new AtomicInteger();
    private static final double GRAVITY = 0.08;

    private final EntityType<?> type;
    private Level level;
    private int id = ENTITY_COUNTER.incrementAndGet();
    protected UUID uuid;
    protected String stringUUID;
    private double x, y, z;
    public double xo, yo, zo, xOld, yOld, zOld;
    private Vec3 deltaMovement = Vec3.ZERO;
    private float yRot, xRot;
    public float yRotO, xRotO;
    protected boolean onGround;
    public boolean horizontalCollision, verticalCollision, hurtMarked, noPhysics, needsSync;
    public double fallDistance;
    public int tickCount;
    protected final RandomSource random = RandomSource.create();
    protected final SynchedEntityData entityData;
    private @Nullable RemovalReason removalReason;
    private @Nullable CompoundTag persistentData;
    private final Set<String> tags = new HashSet<>();
    private final List<Entity> passengers = new ArrayList<>();
    private @Nullable Entity vehicle;
    private java.util.@Nullable Collection<ItemEntity> captureDrops;
    private @Nullable Component customName;
    private boolean customNameVisible, invulnerable, silent, noGravity, invisible, glowing, shiftKeyDown, sprinting, swimming;
    private int remainingFireTicks, ticksFrozen, airSupply = 300;
    private Pose pose = Pose.STANDING;
    protected EntityDimensions dimensions;

    public Entity(EntityType<?> type, Level level) {
        this.type = type;
        this.level = level;
        this.dimensions = type.getDimensions();
        setUUID(UUID.randomUUID());
        SynchedEntityData.Builder builder = new SynchedEntityData.Builder(this);
        defineSynchedData(builder);
        this.entityData = builder.build();
    }

    protected void defineSynchedData(SynchedEntityData.Builder builder) {}
    public SynchedEntityData getEntityData() { return entityData; }
    @Override public void onSyncedDataUpdated(EntityDataAccessor<?> key) {}

    // --- identity ---
    public EntityType<?> getType() { return type; }
    public boolean is(net.minecraft.tags.TagKey<EntityType<?>> tag) { return type.is(tag); }
    public Level level() { return level; }
    public void setLevel(Level level) { this.level = level; }
    public int getId() { return id; }
    public void setId(int id) { this.id = id; }
    public UUID getUUID() { return uuid; }
    public void setUUID(UUID uuid) { this.uuid = uuid; this.stringUUID = uuid.toString(); }
    public String getStringUUID() { return stringUUID; }
    public RandomSource getRandom() { return random; }
    public DamageSources damageSources() { return level.damageSources(); }
    public boolean isLocalInstanceAuthoritative() { return !level.isClientSide(); }

    /** Forge's per-entity data kept with the entity. */
    public CompoundTag getPersistentData() {
        if (persistentData == null) persistentData = new CompoundTag();
        return persistentData;
    }
    public Set<String> entityTags() { return tags; }
    public boolean addTag(String tag) { return tags.size() < 1024 && tags.add(tag); }
    public boolean removeTag(String tag) { return tags.remove(tag); }

    // --- names ---
    public Component getName() { return customName != null ? customName : getTypeName(); }
    protected Component getTypeName() { return type.getDescription(); }
    public Component getDisplayName() { return getName(); }
    public @Nullable Component getCustomName() { return customName; }
    public void setCustomName(@Nullable Component name) { customName = name; }
    public boolean hasCustomName() { return customName != null; }
    public void setCustomNameVisible(boolean v) { customNameVisible = v; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void sendSystemMessage(Component message) {}

    // --- position and rotation ---
    public double getX() { return x; }
    public double getY() { return y; }
    public double getZ() { return z; }
    public double getX(double scale) { return x + getBbWidth() * scale; }
    public double getY(double scale) { return y + getBbHeight() * scale; }
    public double getZ(double scale) { return z + getBbWidth() * scale; }
    public int getBlockX() { return (int) Math.floor(x); }
    public int getBlockY() { return (int) Math.floor(y); }
    public int getBlockZ() { return (int) Math.floor(z); }
    public Vec3 position() { return new Vec3(x, y, z); }
    public BlockPos blockPosition() { return BlockPos.containing(x, y, z); }
    public BlockPos getOnPos() { return BlockPos.containing(x, y - 0.2, z); }
    public ChunkPos chunkPosition() { return new ChunkPos(getBlockX() >> 4, getBlockZ() >> 4); }
    public float getYRot() { return yRot; }
    public float getXRot() { return xRot; }
    public void setYRot(float r) { if (Float.isFinite(r)) yRot = r; }
    public void setXRot(float r) { if (Float.isFinite(r)) xRot = Math.max(-90f, Math.min(90f, r)); }
    /**
     * Gives the body yaw here, whereas the vanilla base Entity returns 0 and only living entities
     * keep a separate head yaw.
     */
    public float getYHeadRot() { return yRot; }
    /**
     * The partial tick is ignored here, whereas vanilla interpolates between the previous and
     * current yaw when partialTick is below 1.
     */
    public float getViewYRot(float partialTick) { return getYHeadRot(); }
    /**
     * The partial tick is ignored here, whereas vanilla interpolates between the previous and
     * current pitch.
     */
    public float getViewXRot(float partialTick) { return xRot; }
    public void setYHeadRot(float r) {}
    protected void setRot(float yRot, float xRot) { setYRot(yRot % 360f); setXRot(xRot % 360f); }
    public void setYBodyRot(float r) {}
    public Direction getDirection() { return Direction.fromYRot(yRot); }

    public void setPos(double x, double y, double z) { this.x = x; this.y = y; this.z = z; }
    public void setPos(Vec3 p) { setPos(p.x, p.y, p.z); }
    public void setOldPosAndRot() { xo = xOld = x; yo = yOld = y; zo = zOld = z; yRotO = yRot; xRotO = xRot; }
    public void snapTo(double x, double y, double z, float yRot, float xRot) {
        setPos(x, y, z);
        setYRot(yRot);
        setXRot(xRot);
        setOldPosAndRot();
    }
    public void snapTo(double x, double y, double z) { snapTo(x, y, z, yRot, xRot); }
    public void snapTo(Vec3 p) { snapTo(p.x, p.y, p.z); }
    public void snapTo(BlockPos p, float yRot, float xRot) { snapTo(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, yRot, xRot); }
    public void moveTo(double x, double y, double z, float yRot, float xRot) { snapTo(x, y, z, yRot, xRot); }
    public void teleportTo(double x, double y, double z) {
        if (isPassenger()) stopRiding();
        snapTo(x, y, z);
        for (Entity p : passengers) p.setPos(x, y + getBbHeight(), z);
    }
    /** Teleport into a level (only the overworld here), fields in relatives being offsets. */
    public boolean teleportTo(ServerLevel to, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean setCamera) {
        if (to != level) setLevel(to);
        double nx = relatives.contains(Relative.X) ? this.x + x : x, ny = relatives.contains(Relative.Y) ? this.y + y : y;
        double nz = relatives.contains(Relative.Z) ? this.z + z : z;
        teleportTo(nx, ny, nz);
        setYRot(relatives.contains(Relative.Y_ROT) ? getYRot() + yRot : yRot);
        setXRot(relatives.contains(Relative.X_ROT) ? getXRot() + xRot : xRot);
        setYHeadRot(getYRot());
        return true;
    }
    public void lookAt(EntityAnchorArgument.Anchor anchor, Vec3 target) {
        Vec3 from = anchor == EntityAnchorArgument.Anchor.EYES ? getEyePosition() : position();
        double dx = target.x - from.x, dy = target.y - from.y, dz = target.z - from.z;
        setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        setYRot((float) Math.toDegrees(Math.atan2(dz, dx)) - 90f);
        setYHeadRot(getYRot());
    }

    public double distanceToSqr(double px, double py, double pz) {
        double dx = x - px, dy = y - py, dz = z - pz;
        return dx * dx + dy * dy + dz * dz;
    }
    public double distanceToSqr(Vec3 v) { return distanceToSqr(v.x, v.y, v.z); }
    public double distanceToSqr(Entity e) { return distanceToSqr(e.x, e.y, e.z); }
    public float distanceTo(Entity e) { return (float) Math.sqrt(distanceToSqr(e)); }
    public boolean closerThan(Entity e, double d) { return distanceToSqr(e) < d * d; }

    // --- size ---
    public EntityDimensions getDimensions(Pose pose) { return type.getDimensions(); }
    public void refreshDimensions() { dimensions = getDimensions(pose); }
    public float getBbWidth() { return dimensions.width(); }
    public float getBbHeight() { return dimensions.height(); }
    public float getEyeHeight() { return dimensions.eyeHeight(); }
    public double getEyeY() { return y + getEyeHeight(); }
    public Vec3 getEyePosition() { return new Vec3(x, getEyeY(), z); }
    /**
     * The partial tick is ignored and the current eye position returned, whereas vanilla
     * interpolates from the previous tick's position.
     */
    public Vec3 getEyePosition(float partialTick) { return getEyePosition(); }
    public AABB getBoundingBox() {
        double w = getBbWidth() / 2.0;
        return new AABB(x - w, y, z - w, x + w, y + getBbHeight(), z + w);
    }
    /**
     * The partial tick is ignored and the current yaw and pitch are used, whereas vanilla takes
     * the view rotation interpolated for that tick.
     */
    public Vec3 getViewVector(float partialTick) {
        double yaw = Math.toRadians(-yRot), pitch = Math.toRadians(-xRot);
        double c = Math.cos(pitch);
        return new Vec3(Math.sin(yaw) * c, Math.sin(pitch), Math.cos(yaw) * c);
    }
    public Vec3 getLookAngle() { return getViewVector(1.0f); }

    /** Walks the view ray in small steps and stops at the first solid block. */
    public HitResult pick(double range, float partialTick, boolean fluids) {
        Vec3 from = getEyePosition(), dir = getViewVector(partialTick);
        for (double d = 0; d <= range; d += 0.1) {
            Vec3 at = from.add(dir.scale(d));
            BlockPos p = BlockPos.containing(at.x, at.y, at.z);
            if (level.getBlockState(p).isSolid()) return new BlockHitResult(at, getDirection().getOpposite(), p, false);
        }
        Vec3 end = from.add(dir.scale(range));
        return BlockHitResult.miss(end, getDirection(), BlockPos.containing(end.x, end.y, end.z));
    }

    // --- motion ---
    public Vec3 getDeltaMovement() { return deltaMovement; }
    public Vec3 getKnownMovement() { return deltaMovement; }
    public void setDeltaMovement(Vec3 v) { deltaMovement = v; }
    public void setDeltaMovement(double dx, double dy, double dz) { deltaMovement = new Vec3(dx, dy, dz); }
    public void addDeltaMovement(Vec3 v) { deltaMovement = deltaMovement.add(v); }
    public void push(double dx, double dy, double dz) { deltaMovement = deltaMovement.add(dx, dy, dz); hurtMarked = true; }
    public void push(Vec3 v) { push(v.x, v.y, v.z); }
    public boolean onGround() { return onGround; }
    public void setOnGround(boolean b) { onGround = b; }
    public boolean isNoGravity() { return noGravity; }
    public void setNoGravity(boolean b) { noGravity = b; }
    public void resetFallDistance() { fallDistance = 0; }
    public int getMaxFallDistance() { return 3; }
    public boolean causeFallDamage(double distance, float multiplier, DamageSource source) { return false; }
    protected double getDefaultGravity() { return GRAVITY; }

    /**
     * Moves straight by the delta, without collisions. Unless it has no gravity, the entity keeps to
     * the floor: it steps up out of a solid block into free air above, and falls (with gravity)
     * onto the first solid block below. Horizontal motion decays by friction.
     */
    protected void moveByDelta() {
        if (vehicle != null) { setPos(vehicle.x, vehicle.y + vehicle.getBbHeight() * 0.75, vehicle.z); return; }
        Vec3 d = deltaMovement;
        double nx = x + d.x, ny = y + d.y, nz = z + d.z;
        horizontalCollision = false;
        if (isNoGravity() || noPhysics) { setPos(nx, ny, nz); return; }
        double floor = floorBelow(nx, ny, nz);
        double vy = d.y;
        if (ny <= floor) {
            if (!onGround && fallDistance > 0 && !level.isClientSide()) causeFallDamage(fallDistance, 1.0f, damageSources().fall());
            horizontalCollision = floor - ny > 0.6;
            ny = floor;
            onGround = true;
            fallDistance = 0;
            vy = 0;
        } else {
            onGround = false;
            if (vy < 0) fallDistance -= vy;
            vy = (vy - getDefaultGravity()) * 0.98;
        }
        setPos(nx, ny, nz);
        double f = onGround ? 0.546 : 0.91;
        deltaMovement = new Vec3(d.x * f, vy, d.z * f);
    }

    private double floorBelow(double px, double py, double pz) {
        BlockPos p = BlockPos.containing(px, py, pz);
        if (solid(p)) return solid(p.above()) ? py : p.getY() + 1;
        int min = level.getMinY();
        for (BlockPos q = p.below(); q.getY() >= min; q = q.below()) if (solid(q)) return q.getY() + 1;
        return min;
    }
    private boolean solid(BlockPos p) { return level.getBlockState(p).isSolid(); }

    // --- environment ---
    public boolean isInWater() { return level.getFluidState(blockPosition()).is(FluidTags.WATER); }
    public boolean isUnderWater() { return level.getFluidState(BlockPos.containing(x, getEyeY(), z)).is(FluidTags.WATER); }
    public boolean isInLava() { return level.getFluidState(blockPosition()).is(FluidTags.LAVA); }
    /**
     * Counts only water at the feet, whereas vanilla also counts rain at the entity's position and
     * bubble columns.
     */
    public boolean isInWaterOrRain() { return isInWater(); }
    public boolean isInWall() { return !noPhysics && level.getBlockState(BlockPos.containing(x, getEyeY(), z)).isSolid(); }
    /**
     * Gives only 1 or 0, by whether the block at the feet holds that fluid, whereas vanilla gives
     * the fluid's surface height above the feet.
     */
    public double getFluidHeight(net.minecraft.tags.TagKey<net.minecraft.world.level.material.Fluid> tag) {
        return level.getFluidState(blockPosition()).is(tag) ? 1.0 : 0.0;
    }
    /**
     * Empty in this stub, whereas vanilla updates the swimming flag each tick from sprinting and
     * being under water.
     */
    public void updateSwimming() {}
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean b) { swimming = b; }
    public int getAirSupply() { return airSupply; }
    public void setAirSupply(int a) { airSupply = a; }
    public int getMaxAirSupply() { return 300; }
    public boolean fireImmune() { return type.fireImmune(); }
    public int getRemainingFireTicks() { return remainingFireTicks; }
    public void setRemainingFireTicks(int t) { remainingFireTicks = t; }
    public void igniteForSeconds(float s) { igniteForTicks((int) (s * 20)); }
    public void igniteForTicks(int t) { if (remainingFireTicks < t) remainingFireTicks = t; }
    public void clearFire() { remainingFireTicks = 0; }
    public boolean isOnFire() { return remainingFireTicks > 0 && !fireImmune(); }
    public int getTicksFrozen() { return ticksFrozen; }
    public void setTicksFrozen(int t) { ticksFrozen = t; }
    public boolean canFreeze() { return true; }
    public boolean isFullyFrozen() { return ticksFrozen >= 140; }

    // --- flags ---
    public Pose getPose() { return pose; }
    public void setPose(Pose p) { pose = p; refreshDimensions(); }
    public boolean hasPose(Pose p) { return pose == p; }
    public boolean isCrouching() { return pose == Pose.CROUCHING; }
    public boolean isShiftKeyDown() { return shiftKeyDown; }
    public void setShiftKeyDown(boolean b) { shiftKeyDown = b; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean b) { sprinting = b; }
    public boolean isInvisible() { return invisible; }
    public void setInvisible(boolean b) { invisible = b; }
    /**
     * Checks only spectator mode, whereas vanilla also lets a player see invisible members of
     * their own team.
     */
    public boolean isInvisibleTo(Player p) { return invisible && !p.isSpectator(); }
    public boolean hasGlowingTag() { return glowing; }
    public void setGlowingTag(boolean b) { glowing = b; }
    public boolean isCurrentlyGlowing() { return glowing; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean b) { silent = b; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean b) { invulnerable = b; }
    public boolean isSpectator() { return false; }
    public boolean isPickable() { return false; }
    public boolean isAttackable() { return true; }
    public boolean isPushable() { return false; }
    public boolean canBeCollidedWith(@Nullable Entity e) { return false; }
    /**
     * Always false here, whereas vanilla compares the two entities' scoreboard teams.
     */
    public boolean isAlliedTo(Entity e) { return false; }
    /**
     * Both overloads do nothing here, whereas vanilla plays the sound at the entity unless it is
     * silent.
     */
    public void playSound(SoundEvent sound, float volume, float pitch) {}
    public void playSound(SoundEvent sound) {}

    // --- riding ---
    public boolean startRiding(Entity mount) { return startRiding(mount, false, true); }
    /**
     * force and triggerEvents are ignored, and no canRide or canAddPassenger check runs, unlike
     * vanilla. The only mounts refused are the current vehicle, the entity itself and a direct
     * passenger of this entity.
     */
    public boolean startRiding(Entity mount, boolean force, boolean triggerEvents) {
        if (mount == vehicle || mount == this || mount.vehicle == this) return false;
        if (isPassenger()) stopRiding();
        vehicle = mount;
        mount.passengers.add(this);
        setPos(mount.x, mount.y + mount.getBbHeight() * 0.75, mount.z);
        return true;
    }
    public void stopRiding() {
        if (vehicle == null) return;
        Entity v = vehicle;
        vehicle = null;
        v.passengers.remove(this);
        setPos(v.x, v.y + v.getBbHeight(), v.z);
    }
    public void ejectPassengers() { for (Entity p : List.copyOf(passengers)) p.stopRiding(); }
    public boolean isPassenger() { return vehicle != null; }
    public boolean isVehicle() { return !passengers.isEmpty(); }
    public @Nullable Entity getVehicle() { return vehicle; }
    public Entity getRootVehicle() { return vehicle == null ? this : vehicle.getRootVehicle(); }
    public List<Entity> getPassengers() { return List.copyOf(passengers); }
    public @Nullable Entity getFirstPassenger() { return passengers.isEmpty() ? null : passengers.getFirst(); }
    public boolean hasPassenger(Entity e) { return passengers.contains(e); }
    public @Nullable LivingEntity getControllingPassenger() { return null; }
    protected Vec3 getPassengerAttachmentPoint(Entity passenger, EntityDimensions dims, float scale) {
        return new Vec3(0, dims.height(), 0);
    }

    // --- damage and interaction ---
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
    public boolean isAlive() { return !isRemoved(); }
    public InteractionResult interact(Player player, InteractionHand hand) { return InteractionResult.PASS; }
    public boolean skipAttackInteraction(Entity attacker) { return false; }
    public void thunderHit(ServerLevel level, LightningBolt bolt) {
        igniteForSeconds(8);
        hurtServer(level, damageSources().lightningBolt(), 5.0f);
    }

    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack) { return spawnAtLocation(level, stack, 0.0f); }
    public @Nullable ItemEntity spawnAtLocation(ServerLevel level, ItemStack stack, float dy) {
        if (stack.isEmpty()) return null;
        ItemEntity item = new ItemEntity(level, x, y + dy, z, stack);
        item.setDefaultPickUpDelay();
        if (captureDrops != null) captureDrops.add(item);
        else level.addFreshEntity(item);
        return item;
    }
    /** Forge: while a collection is set, dropped items go into it instead of the level. */
    public java.util.@Nullable Collection<ItemEntity> captureDrops(java.util.@Nullable Collection<ItemEntity> into) {
        java.util.Collection<ItemEntity> old = captureDrops;
        captureDrops = into;
        return old;
    }

    // --- lifecycle ---
    public void tick() { baseTick(); }

    public void baseTick() {
        setOldPosAndRot();
        tickCount++;
        if (vehicle != null && vehicle.isRemoved()) stopRiding();
        if (level instanceof ServerLevel sl) {
            if (remainingFireTicks > 0) {
                if (fireImmune() || isInWater()) remainingFireTicks = 0;
                else {
                    if (remainingFireTicks % 20 == 0) hurtServer(sl, damageSources().onFire(), 1.0f);
                    remainingFireTicks--;
                }
            }
            if (isInLava() && !fireImmune()) { igniteForSeconds(15); hurtServer(sl, damageSources().lava(), 4.0f); }
            if (y < level.getMinY() - 64) onBelowWorld();
        }
    }
    protected void onBelowWorld() { discard(); }

    public boolean isRemoved() { return removalReason != null; }
    public @Nullable RemovalReason getRemovalReason() { return removalReason; }
    public void remove(RemovalReason reason) { setRemoved(reason); }
    public void setRemoved(RemovalReason reason) {
        if (removalReason == null) removalReason = reason;
        ejectPassengers();
        stopRiding();
    }
    public void discard() { remove(RemovalReason.DISCARDED); }
    public void kill(ServerLevel level) { remove(RemovalReason.KILLED); }

    // --- saving ---
    protected void addAdditionalSaveData(ValueOutput output) {}
    protected void readAdditionalSaveData(ValueInput input) {}
    /** Reads what saveWithoutId wrote; what is missing stays as it is (the UUID too). */
    public void load(ValueInput input) {
        input.read("Pos", Codec.DOUBLE.listOf()).filter(p -> p.size() == 3).ifPresent(p -> setPos(p.get(0), p.get(1), p.get(2)));
        input.read("Motion", Codec.DOUBLE.listOf()).filter(m -> m.size() == 3).ifPresent(m -> setDeltaMovement(m.get(0), m.get(1), m.get(2)));
        input.read("Rotation", Codec.FLOAT.listOf()).filter(r -> r.size() == 2).ifPresent(r -> { setYRot(r.get(0)); setXRot(r.get(1)); });
        setOldPosAndRot();
        input.read("UUID", UUIDUtil.CODEC).ifPresent(this::setUUID);
        input.read("CustomName", ComponentSerialization.CODEC).ifPresent(this::setCustomName);
        customNameVisible = input.getBooleanOr("CustomNameVisible", false);
        onGround = input.getBooleanOr("OnGround", false);
        remainingFireTicks = input.getIntOr("Fire", 0);
        airSupply = input.getIntOr("Air", 300);
        noGravity = input.getBooleanOr("NoGravity", false);
        invulnerable = input.getBooleanOr("Invulnerable", false);
        silent = input.getBooleanOr("Silent", false);
        glowing = input.getBooleanOr("Glowing", false);
        input.read("Tags", Codec.STRING.listOf()).ifPresent(t -> { tags.clear(); tags.addAll(t); });
        input.read("ForgeData", CompoundTag.CODEC).ifPresent(d -> persistentData = d);
        readAdditionalSaveData(input);
    }
    public void saveWithoutId(ValueOutput output) {
        output.store("Pos", Codec.DOUBLE.listOf(), List.of(x, y, z));
        output.store("Motion", Codec.DOUBLE.listOf(), List.of(deltaMovement.x, deltaMovement.y, deltaMovement.z));
        output.store("Rotation", Codec.FLOAT.listOf(), List.of(yRot, xRot));
        output.store("UUID", UUIDUtil.CODEC, uuid);
        output.storeNullable("CustomName", ComponentSerialization.CODEC, customName);
        output.putBoolean("CustomNameVisible", customNameVisible);
        output.putBoolean("OnGround", onGround);
        output.putInt("Fire", remainingFireTicks);
        output.putInt("Air", airSupply);
        output.putBoolean("NoGravity", noGravity);
        output.putBoolean("Invulnerable", invulnerable);
        output.putBoolean("Silent", silent);
        output.putBoolean("Glowing", glowing);
        if (!tags.isEmpty()) output.store("Tags", Codec.STRING.listOf(), List.copyOf(tags));
        output.storeNullable("ForgeData", CompoundTag.CODEC, persistentData);
        addAdditionalSaveData(output);
    }
    /** Writes the type's id and the entity, unless it is removed or its type is not saved; false if nothing was written. */
    public boolean save(ValueOutput output) {
        if (isRemoved() || !type.canSerialize()) return false;
        output.putString("id", type.key().identifier().toString());
        saveWithoutId(output);
        return true;
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "['" + getName().getString() + "'/" + id + ", x=" + x + ", y=" + y + ", z=" + z + "]";
    }

    public enum RemovalReason {
        KILLED(true), DISCARDED(true), UNLOADED_TO_CHUNK(false), UNLOADED_WITH_PLAYER(false), CHANGED_DIMENSION(false);

        private final boolean destroy;
        RemovalReason(boolean destroy) { this.destroy = destroy; }
        public boolean shouldDestroy() { return destroy; }
    }
}
