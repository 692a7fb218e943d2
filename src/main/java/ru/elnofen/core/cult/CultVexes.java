package ru.elnofen.core.cult;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Vex;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Allies;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.Teams;
import ru.elnofen.core.realm.BodyDouble;
import ru.elnofen.core.realm.Realm;

/**
 * The vex swarm a player can call while a religion is joined. An ability, not equipment:
 * the minions are summoned entities tagged AND linked to their owner by the owner's
 * UUID in their persistent data, and every hunt-target change can be vetoed through
 * {@link #spared} - so a vex cannot turn on its owner, on tamed beasts or the owner's allies,
 * on a realm body double, or on a villager of a colony loyal to the owner. The religion
 * flavours them: flame vexes burn what they strike, shadow vexes fly invisible.
 */
public final class CultVexes {
    /**
     * The tag marks an entity as a cult vex for isVex; the owner key holds the owner's UUID as a
     * string, which ownerOf reads back.
     */
    public static final String TAG = "vw_cult_vex";
    public static final String K_OWNER = "vw_cult_vex_owner";

    public static final int COUNT = 10;
    /**
     * 20 ticks a second for 60 seconds is 1200 ticks, so a swarm lives one minute.
     */
    public static final int LIFE_TICKS = 20 * 60;

    private static final double HUNT_RANGE = 14;
    /** owner UUID -> that player's living vexes. */
    private static final Map<UUID, List<UUID>> REGISTRY = new HashMap<>();

    private CultVexes() {}

    /**
     * This only forgets the tracked ids. Vexes already in the world keep their tag and owner data,
     * so veto still protects their owner.
     */
    public static void resetStatics() {
        REGISTRY.clear();
    }

    public static boolean isVex(@Nullable Entity entity) {
        return entity instanceof Vex && entity.entityTags().contains(TAG);
    }

    /** The vex's owner, or null for anything that is not our vex. */
    public static @Nullable UUID ownerOf(Entity entity) {
        // A missing key reads as the empty string and gives null, the same as a malformed UUID.
        String id = entity.getPersistentData().getStringOr(K_OWNER, "");
        if (id.isEmpty()) return null;
        try {
            return UUID.fromString(id);
        } catch (IllegalArgumentException ignored) {
            return null;
        }
    }

    public static int summon(ServerLevel level, ServerPlayer owner, Religion religion, int count, int lifeTicks) {
        // Summoning again replaces the caller's earlier swarm instead of adding to it.
        dismiss(level, owner.getUUID());
        List<UUID> ids = REGISTRY.computeIfAbsent(owner.getUUID(), uuid -> new ArrayList<>());
        int spawned = 0;
        float spread = owner.getRandom().nextFloat() * (float) Math.PI * 2.0F;
        for (int i = 0; i < count; i++) {
            Vex vex = EntityTypes.VEX.create(level, EntitySpawnReason.TRIGGERED);
            if (vex == null) continue;
            // A random start angle plus even spacing: with 10 vexes, each is 36 degrees from the
            // next on a 2.5-block ring.
            float angle = spread + (float) (Math.PI * 2) * i / Math.max(1, count);
            // The heights cycle through +1, +1.5 and +2 blocks above the owner's feet.
            Vec3 at = new Vec3(owner.getX() + Math.sin(angle) * 2.5,
                    owner.getY() + 1 + (i % 3) * 0.5,
                    owner.getZ() + Math.cos(angle) * 2.5);
            vex.snapTo(at.x, at.y, at.z, owner.getYRot(), 0);
            // Anchor the swarm's wandering at the owner's position.
            vex.setBoundOrigin(owner.blockPosition());
            vex.setLimitedLife(lifeTicks);
            vex.addTag(TAG);
            vex.getPersistentData().putString(K_OWNER, owner.getStringUUID());
            vex.setCustomName(Component.translatable("elnofen.cult.vex.name", owner.getName()));
            // This stops the usual despawn. The limited life set above is what ends the vex.
            vex.setPersistenceRequired();
            // Religious flavour: the shadow swarm flies invisible, the flame swarm
            // hits harder and ignores fire.
            if (religion == Religion.SHADOW)
                vex.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, lifeTicks, 0, true, false));
            else if (religion == Religion.FLAME) {
                vex.addEffect(new MobEffectInstance(MobEffects.STRENGTH, lifeTicks, 0, true, false));
                vex.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, lifeTicks, 0, true, false));
            }
            level.addFreshEntity(vex);
            ids.add(vex.getUUID());
            spawned++;
        }
        // The sound plays even when no vex was spawned.
        level.playSound(null, owner.blockPosition(), SoundEvents.EVOKER_PREPARE_SUMMON, SoundSource.PLAYERS, 1f, 0.9f);
        return spawned;
    }

    public static void dismiss(ServerLevel level, UUID owner) {
        List<UUID> ids = REGISTRY.remove(owner);
        if (ids == null) return;
        for (UUID id : ids) {
            // Ids are looked up in every dimension, so vexes that changed dimension are still
            // dismissed. Ids that are dead or missing are skipped.
            if (level.getEntityInAnyDimension(id) instanceof Vex vex && vex.isAlive()) {
                level.sendParticles(ParticleTypes.POOF, vex.getX(), vex.getY() + 0.5, vex.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
                vex.discard();
            }
        }
    }

    public static int count(ServerLevel level, UUID owner) {
        List<UUID> ids = REGISTRY.get(owner);
        if (ids == null) return 0;
        // Counting also prunes ids whose vex is gone or dead.
        ids.removeIf(id -> !(level.getEntityInAnyDimension(id) instanceof Vex vex && vex.isAlive()));
        return ids.size();
    }

    /**
     * Whether an entity is on the owner's mercy list. Dead or missing entities
     * count as spared, so they are never hunted.
     */
    public static boolean spared(ServerLevel level, UUID owner, @Nullable Entity entity) {
        if (entity == null || !(entity instanceof LivingEntity living) || !living.isAlive())
            return true;
        if (entity instanceof ArmorStand) return true;
        // Any other player in survival or adventure mode is fair prey.
        if (entity instanceof Player player)
            return player.getUUID().equals(owner)
                    || Teams.friends(level.getServer(), owner).contains(player.getUUID())
                    || player.isSpectator() || player.isCreative();
        // No cult vex hunts another, whoever owns it.
        if (isVex(entity) || BodyDouble.isDouble(entity)) return true;
        // An ally is spared only by its own owner. Allies of other players can be hunted.
        if (Allies.isAlly(entity)) return owner.equals(Allies.ownerId(entity));
        // This must come before the Animal check, because an untamed tamable animal is hunted.
        if (entity instanceof TamableAnimal tamed) return tamed.isTame();
        if (entity instanceof WarVillager villager) {
            ColonyState colony = ColonyManager.colonyOf(villager);
            // A villager with no colony is always spared.
            return colony == null || Cult.isFollower(colony, villager) || Realm.loyal(colony, owner);
        }
        // Any living entity not matched above and not an animal, such as a monster, is prey.
        return entity instanceof Animal; // livestock is never prey
    }

    /** True when a cult vex's new target is one its owner spares. */
    public static boolean veto(LivingChangeTargetEvent event) {
        if (!isVex(event.getEntity())) return false;
        if (!(event.getEntity().level() instanceof ServerLevel level)) return false;
        UUID owner = ownerOf(event.getEntity());
        if (owner == null) return false;
        Entity newTarget = event.getNewTarget();
        // Clearing a target is never vetoed.
        if (newTarget == null) return false;
        return spared(level, owner, newTarget);
    }

    public static void tick(ServerPlayer owner) {
        List<UUID> ids = REGISTRY.get(owner.getUUID());
        if (ids == null || ids.isEmpty()) return;
        ServerLevel level = owner.level();
        UUID ownerId = owner.getUUID();
        Religion religion = Cult.religion(PlayerProgress.get(owner));
        ids.removeIf(id -> {
            if (!(level.getEntityInAnyDimension(id) instanceof Vex vex) || !vex.isAlive()) return true;
            // Keep the hunt valid: a spared target (a tamed wolf drifting into
            // the fray) is dropped, and the vex picks fresh prey on its own.
            LivingEntity current = vex.getTarget();
            if (current == null || !current.isAlive() || spared(level, ownerId, current)) {
                vex.setTarget(null);
                LivingEntity best = null;
                // Starting at 14 squared (196) keeps only candidates strictly inside a 14-block
                // sphere, although the search box is a cube.
                double bestDist = HUNT_RANGE * HUNT_RANGE;
                for (LivingEntity candidate : level.getEntitiesOfClass(LivingEntity.class,
                        vex.getBoundingBox().inflate(HUNT_RANGE), LivingEntity::isAlive)) {
                    double dist = candidate.distanceToSqr(vex);
                    if (dist < bestDist && !spared(level, ownerId, candidate)) {
                        bestDist = dist;
                        best = candidate;
                    }
                }
                if (best != null) vex.setTarget(best);
            } else if (religion == Religion.FLAME && current.distanceToSqr(vex) < 4 && !current.isOnFire()) {
                current.setRemainingFireTicks(60); // ~3 seconds of flame on contact
            }
            return false;
        });
        // Owners with no living vexes are dropped from the registry.
        if (ids.isEmpty()) REGISTRY.remove(ownerId);
    }
}
