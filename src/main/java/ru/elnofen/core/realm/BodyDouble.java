package ru.elnofen.core.realm;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

/**
 * Тело-двойник: игрок становится спектатором, на его месте остаётся
 * стойка-двойник, и любой удар по ней — это удар по игроку. Сама стойка
 * неуязвима. Двойное нажатие шифта — вернуться досрочно; по истечении срока
 * игрок возвращается сам.
 */
public final class BodyDouble {

    private BodyDouble() {}

    /** Метка стойки-двойника; по ней двойника узнают и после перезапуска. */
    public static final String TAG = "vw_body_double";
    /** Хозяин двойника — UUID игрока, записанный на стойке. Переживает перезапуск. */
    public static final String K_OWNER = "vw_double_owner";

    /** Признак, что игрок ушёл в двойник, — хранится меж сессиями (по нему вход вернёт игрока). */
    private static final String K_OUT = "vw_double_out";
    private static final String K_X = "vw_double_x";
    private static final String K_Y = "vw_double_y";
    private static final String K_Z = "vw_double_z";
    private static final String K_MODE = "vw_double_mode";

    /** Множитель урона, переходящего с двойника на игрока. */
    public static final float DAMAGE_MULTIPLIER = 1.5f;
    /** Урон игроку, если двойник потерян. */
    public static final float LOST_DAMAGE = 6.0f;

    /** Окно двойного нажатия шифта, в тиках. */
    private static final int DOUBLE_SNEAK_TICKS = 10;

    /**
     * Sorties live only in memory, keyed by the owner's UUID, so a restart empties this map. The
     * flag written on the player in enter is what carries a sortie across a restart.
     */
    private static final Map<UUID, State> ACTIVE = new HashMap<>();
    /** Слушатели вешаются один раз. */
    private static boolean registered;

    private static final class State {
        final UUID doubleId;
        final ResourceKey<Level> dimension;
        final Vec3 pos;
        final float yaw;
        final float pitch;
        final GameType mode;
        final long until;
        /**
         * Starts at -100 so the first press never counts as the second one: for any game time of 0
         * or more, now - (-100) is above the 10-tick window.
         */
        long lastSneakDown = -100;
        boolean sneaking;

        State(UUID doubleId, ResourceKey<Level> dimension, Vec3 pos, float yaw, float pitch,
              GameType mode, long until) {
            this.doubleId = doubleId;
            this.dimension = dimension;
            this.pos = pos;
            this.yaw = yaw;
            this.pitch = pitch;
            this.mode = mode;
            this.until = until;
        }
    }

    /** Забыть все вылазки. */
    public static void resetStatics() {
        ACTIVE.clear();
    }

    public static boolean active(@Nullable ServerPlayer player) {
        return player != null && ACTIVE.containsKey(player.getUUID());
    }

    public static int remaining(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        return state == null ? 0 : (int) Math.max(0, state.until - player.level().getGameTime());
    }

    /** Где осталось тело; без вылазки — позиция самого игрока. */
    public static Vec3 bodyPos(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        return state == null ? player.position() : state.pos;
    }

    /** Живой двойник игрока или {@code null}. */
    @Nullable
    public static ArmorStand doubleOf(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        return state != null && bodyLevel(player, state).getEntity(state.doubleId)
            instanceof ArmorStand stand && stand.isAlive() ? stand : null;
    }

    /**
     * Уровень двойника — по измерению, где началась вылазка; если оно
     * недоступно, берётся уровень игрока.
     */
    private static ServerLevel bodyLevel(ServerPlayer player, State state) {
        ServerLevel level = player.level().getServer().getLevel(state.dimension);
        return level != null ? level : player.level();
    }

    /** Принадлежит ли стойка идущей вылазке своего хозяина. */
    private static boolean claimed(Entity entity) {
        UUID owner = ownerOf(entity);
        State state = owner == null ? null : ACTIVE.get(owner);
        return state != null && state.doubleId.equals(entity.getUUID());
    }

    public static boolean isDouble(@Nullable Entity entity) {
        return entity instanceof ArmorStand && entity.entityTags().contains(TAG);
    }

    /** Хозяин стойки по записи на ней или {@code null}, если записи нет или она испорчена. */
    @Nullable
    public static UUID ownerOf(Entity entity) {
        String raw = entity.getPersistentData().getStringOr(K_OWNER, "");
        if (raw.isEmpty()) return null;
        try {
            return UUID.fromString(raw);
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /** Уйти в тело-двойник: стать спектатором и оставить стойку на месте. */
    public static boolean enter(ServerPlayer player, int maxTicks) {
        // A player can hold only one sortie, and dead, spectating or riding players cannot start
        // one. Returning false here leaves no stand and no flag behind.
        if (active(player) || !player.isAlive() || player.isSpectator() || player.isPassenger()) return false;
        ServerLevel level = player.level();
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.TRIGGERED);
        if (stand == null) return false;
        stand.snapTo(player.getX(), player.getY(), player.getZ(), player.getYRot(), 0);
        stand.setYBodyRot(player.getYRot());
        stand.setYHeadRot(player.getYHeadRot());
        stand.setCustomName(player.getName());
        stand.setCustomNameVisible(true);
        stand.setShowArms(true);
        // The stand itself takes no damage; hits on it are routed to the owner by the event
        // listeners through transfer.
        stand.setInvulnerable(true);
        stand.setSilent(true);
        stand.addTag(TAG);
        stand.getPersistentData().putString(K_OWNER, player.getStringUUID());
        // Стойке — снаряжение игрока.
        for (EquipmentSlot slot : EquipmentSlot.values()) {
            // BODY and SADDLE are not copied. The other slots get copies, so the stand's items are
            // separate stacks from the ones the player keeps.
            if (slot != EquipmentSlot.BODY && slot != EquipmentSlot.SADDLE) {
                stand.setItemSlot(slot, player.getItemBySlot(slot).copy());
            }
        }
        level.addFreshEntity(stand);
        GameType mode = player.gameMode.getGameModeForPlayer();
        long now = level.getGameTime();
        // The sortie lasts at least 20 ticks. For example, maxTicks 5 at game time 1000 gives
        // until = 1020, and maxTicks 600 gives until = 1600.
        ACTIVE.put(player.getUUID(), new State(stand.getUUID(), level.dimension(),
            player.position(), player.getYRot(), player.getXRot(), mode, now + Math.max(20, maxTicks)));
        // Отметка на игроке: по ней после перезапуска вход вернёт его в тело.
        CompoundTag data = player.getPersistentData();
        // restore acts only when this value is above 0, so it must stay a positive int.
        data.putInt(K_OUT, 1);
        data.putDouble(K_X, player.getX());
        data.putDouble(K_Y, player.getY());
        data.putDouble(K_Z, player.getZ());
        data.putInt(K_MODE, mode.getId());
        player.setGameMode(GameType.SPECTATOR);
        level.sendParticles(ParticleTypes.SOUL, player.getX(), player.getY() + 1.0, player.getZ(),
            20, 0.3, 0.6, 0.3, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_DEPLETE.value(),
            SoundSource.PLAYERS, 0.7f, 1.4f);
        return true;
    }

    /** Вернуться в тело и убрать двойника. */
    public static void exit(ServerPlayer player) {
        // The state is removed first, so a second exit or onDeath for the same sortie returns at
        // the null check.
        State state = ACTIVE.remove(player.getUUID());
        if (state == null) return;
        ServerLevel level = bodyLevel(player, state);
        Vec3 pos = state.pos;
        if (level.getEntity(state.doubleId) instanceof ArmorStand stand) {
            // A live stand may have been moved, so the player returns to where it stands now. If
            // the stand is dead, the player goes back to the recorded start position, but the
            // stand is still discarded.
            if (stand.isAlive()) pos = stand.position();
            level.sendParticles(ParticleTypes.SOUL, stand.getX(), stand.getY() + 1.0, stand.getZ(),
                12, 0.3, 0.5, 0.3, 0.02);
            stand.discard();
        }
        // Resets any camera the spectator had attached, before the teleport.
        player.setCamera(player);
        player.teleportTo(level, pos.x, pos.y, pos.z, Set.of(),
            state.yaw, state.pitch, true);
        // Never leaves the player a spectator: a recorded spectator mode maps to survival.
        player.setGameMode(state.mode == GameType.SPECTATOR ? GameType.SURVIVAL : state.mode);
        clearFlag(player);
        level.playSound(null, player.blockPosition(), SoundEvents.RESPAWN_ANCHOR_SET_SPAWN,
            SoundSource.PLAYERS, 0.6f, 1.5f);
    }

    /**
     * Смерть во время вылазки: убрать двойника, стереть отметку и, если игрок
     * всё ещё спектатор, вернуть ему прежний режим.
     */
    public static void onDeath(ServerPlayer player) {
        State state = ACTIVE.remove(player.getUUID());
        if (state == null) return;
        if (bodyLevel(player, state).getEntity(state.doubleId) instanceof ArmorStand stand) {
            stand.discard();
        }
        clearFlag(player);
        // If something already took the player out of spectator, that mode is kept.
        if (player.isSpectator()) {
            player.setGameMode(state.mode == GameType.SPECTATOR ? GameType.SURVIVAL : state.mode);
        }
    }

    /** Стереть отметку вылазки. */
    private static void clearFlag(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        data.remove(K_OUT);
        data.remove(K_X);
        data.remove(K_Y);
        data.remove(K_Z);
        data.remove(K_MODE);
    }

    /**
     * Следить за вылазкой: срок, двойное нажатие шифта и потерянный двойник.
     * Двойник пропал в загруженном чанке — игрок возвращается с уроном.
     */
    public static void tick(ServerPlayer player) {
        State state = ACTIVE.get(player.getUUID());
        if (state == null) return;
        ServerLevel level = bodyLevel(player, state);
        long now = level.getGameTime();
        // Death is checked before the timeout, so a dead player goes through onDeath and never
        // through exit.
        if (!player.isAlive()) {
            onDeath(player);
            return;
        }
        // A player who is no longer a spectator is returned as well, with the same timeout
        // message.
        if (now >= state.until || !player.isSpectator()) {
            exit(player);
            player.sendSystemMessage(Component.translatable("elnofen.double.timeout"), true);
            return;
        }
        if (level.getEntity(state.doubleId) instanceof ArmorStand stand && stand.isAlive()) {
            boolean sneak = player.isShiftKeyDown();
            // Only a rising edge counts as a press. For example, press at tick 100, release, press
            // at 108: 8 ≤ 10 ends the sortie. A third press only after tick 110 starts a new
            // window.
            if (sneak && !state.sneaking) {
                if (now - state.lastSneakDown <= DOUBLE_SNEAK_TICKS) {
                    exit(player);
                    player.sendSystemMessage(Component.translatable("elnofen.double.returned"), true);
                    return;
                }
                state.lastSneakDown = now;
            }
            state.sneaking = sneak;
            // Marks the stand every 40 ticks.
            if (now % 40 == 0) {
                level.sendParticles(ParticleTypes.SOUL, stand.getX(), stand.getY() + 1.2, stand.getZ(),
                    2, 0.2, 0.3, 0.2, 0.0);
            }
        } else {
            // The double counts as lost only when the chunk at the recorded start position and its
            // entities are loaded. In an unloaded chunk a missing stand is not treated as lost. ">> 4" turns
            // block into chunk coordinates, e.g. x = -17 becomes chunk -2.
            BlockPos body = BlockPos.containing(state.pos);
            if (level.hasChunk(body.getX() >> 4, body.getZ() >> 4)
                    && level.areEntitiesLoaded(ChunkPos.pack(body.getX() >> 4, body.getZ() >> 4))) {
                exit(player);
                // exit runs first, so the player is out of spectator before the LOST_DAMAGE hit.
                player.hurtServer(level, level.damageSources().magic(), LOST_DAMAGE);
                player.sendSystemMessage(Component.translatable("elnofen.double.lost"));
            }
        }
    }

    /**
     * Удар по двойнику — удар по телу. Игрок получает урон, умноженный на
     * {@link #DAMAGE_MULTIPLIER}.
     *
     * @return {@code true}, если хозяин нашёлся и удар ушёл ему; в противном
     *         случае двойник убран и удар прошёл мимо.
     */
    public static boolean transfer(ServerLevel level, ArmorStand stand,
                                   @Nullable Entity attacker, float amount) {
        UUID ownerId = ownerOf(stand);
        ServerPlayer owner = ownerId == null ? null
            : level.getServer().getPlayerList().getPlayer(ownerId);
        // With no owner online or no running sortie, the stand is an orphan: it is removed and the
        // hit is dropped.
        if (owner == null || !active(owner)) {
            stand.discard();
            return false;
        }
        // Every hit deals at least 0.75: amount 0 gives 0.5 × 1.5 = 0.75, and amount 4 gives 6.0.
        float dealt = Math.max(0.5f, amount) * DAMAGE_MULTIPLIER;
        // Спектатор неуязвим — на время удара переводим в выживание.
        State state = ACTIVE.get(ownerId);
        boolean spectator = owner.isSpectator();
        if (spectator) owner.setGameMode(GameType.SURVIVAL);
        owner.hurtServer(level, attacker instanceof Player player
            ? level.damageSources().playerAttack(player)
            : level.damageSources().indirectMagic(stand, attacker), dealt);
        // Spectator mode comes back only if the owner survived the hit; a dead owner gets the mode
        // recorded when the sortie began.
        if (spectator && owner.isAlive()) owner.setGameMode(GameType.SPECTATOR);
        else if (spectator) owner.setGameMode(state.mode == GameType.SPECTATOR ? GameType.SURVIVAL : state.mode);
        level.sendParticles(ParticleTypes.DAMAGE_INDICATOR, stand.getX(), stand.getY() + 1.0,
            stand.getZ(), 6, 0.3, 0.4, 0.3, 0.1);
        level.playSound(null, stand.blockPosition(), SoundEvents.PLAYER_HURT,
            SoundSource.PLAYERS, 0.8f, 1.0f);
        // Rounds to one decimal, e.g. 6.75 → round(67.5) = 68 → 6.8.
        owner.sendSystemMessage(Component.translatable("elnofen.double.hit",
            Math.round(dealt * 10) / 10.0f), true);
        return true;
    }

    /** Удар игрока по двойнику переходит хозяину. */
    private static boolean onAttack(AttackEntityEvent event) {
        if (event.getEntity() instanceof ServerPlayer attacker && isDouble(event.getTarget())
                && attacker.level() instanceof ServerLevel level) {
            // The damage comes from the attacker's attack-damage attribute value, not from how the
            // swing landed.
            float amount = (float) attacker.getAttributeValue(Attributes.ATTACK_DAMAGE);
            transfer(level, (ArmorStand) event.getTarget(), attacker, amount);
            // Returns true only for attacks on a double.
            return true;
        }
        return false;
    }

    /** Взаимодействие с двойником не допускается. */
    private static boolean onInteract(PlayerInteractEvent.EntityInteractSpecific event) {
        return isDouble(event.getTarget());
    }

    /**
     * Снаряд по двойнику: хозяину уходит 4 урона, а сам снаряд останавливается,
     * не нанося урона стойке.
     */
    private static void onProjectile(ProjectileImpactEvent event) {
        if (event.getRayTraceResult() instanceof EntityHitResult hit
                && isDouble(hit.getEntity()) && hit.getEntity().level() instanceof ServerLevel level) {
            Projectile projectile = event.getProjectile();
            // Every projectile carries a fixed 4.0, whatever its kind. A projectile without an
            // owner passes a null attacker, which goes to indirectMagic.
            transfer(level, (ArmorStand) hit.getEntity(), projectile.getOwner(), 4.0f);
            event.setImpactResult(ProjectileImpactEvent.ImpactResult.STOP_AT_CURRENT_NO_DAMAGE);
        }
    }

    /** Повесить слушатели — один раз. */
    public static void register() {
        // resetStatics does not clear this guard, so listeners are never added twice.
        if (registered) return;
        registered = true;

        AttackEntityEvent.BUS.addListener(BodyDouble::onAttack);
        PlayerInteractEvent.EntityInteractSpecific.BUS.addListener(BodyDouble::onInteract);
        ProjectileImpactEvent.BUS.addListener(BodyDouble::onProjectile);

        // Смерть игрока во время вылазки — убрать двойника.
        LivingDeathEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                onDeath(player);
            }
        });

        // Вышедшего из игры возвращаем в тело, а не оставляем спектатором.
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            // exit clears the flag on the way out, so after a normal logout restore on the next
            // login finds nothing to do.
            if (event.getEntity() instanceof ServerPlayer player && active(player)) {
                exit(player);
            }
        });

        // Вошедшего обратно — поднимаем с места ухода, если он был в двойнике.
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                restore(player);
            }
        });

        // Загруженную с диска стойку-двойника, не принадлежащую идущей вылазке, убираем.
        EntityJoinLevelEvent.BUS.addListener(event -> {
            // Only stands loaded from disk are checked, so the stand just spawned by enter
            // survives. After a restart the map is empty and no loaded double is claimed, so each
            // one is discarded.
            if (event.loadedFromDisk() && isDouble(event.getEntity())
                    && !claimed(event.getEntity())) {
                event.getEntity().discard();
            }
        });
    }

    /**
     * Вернуть игрока в тело после перезапуска — по отметке на нём. Саму стойку
     * здесь не ищем: её убирает слушатель входа сущностей в мир.
     */
    private static void restore(ServerPlayer player) {
        CompoundTag data = player.getPersistentData();
        // Acts only when a flag is left and no sortie is running for this player.
        if (data.getIntOr(K_OUT, 0) <= 0 || active(player)) return;
        // Missing coordinates fall back to where the player is now, and a missing mode falls back
        // to survival.
        double x = data.getDoubleOr(K_X, player.getX());
        double y = data.getDoubleOr(K_Y, player.getY());
        double z = data.getDoubleOr(K_Z, player.getZ());
        GameType mode = GameType.byId(data.getIntOr(K_MODE, GameType.SURVIVAL.getId()));
        // The flag is cleared before the teleport, so a repeated login does not restore twice.
        clearFlag(player);
        ServerLevel level = player.level();
        player.setCamera(player);
        // No dimension is stored in the flag, so the teleport stays in the player's current level.
        player.teleportTo(level, x, y, z, Set.of(),
            player.getYRot(), player.getXRot(), true);
        player.setGameMode(mode == GameType.SPECTATOR ? GameType.SURVIVAL : mode);
        LOGGER.info("elnofen: {} возвращён в тело после перезапуска", player.getName().getString());
    }

    private static final Logger LOGGER = LogUtils.getLogger();
}
