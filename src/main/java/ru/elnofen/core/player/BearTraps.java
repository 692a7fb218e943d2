package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariant;
import net.minecraft.world.entity.animal.wolf.WolfSoundVariants;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * «Медвежьи капканы».
 *
 * <p>Можно поставить {@link #MAX_TRAPS} штук; при переполнении самый старый
 * снимается. Лёгкий контур капкана виден только его владельцу.
 *
 * <p>Капкан срабатывает, когда в зону над ним входит подходящая жертва:
 * «стальная челюсть» ({@link #JAW_DAMAGE} × мощность), замедление, свечение,
 * «якорь», гасящий движение, и кровотечение ({@link Allies#bleed}). Если в зону
 * заходит свой ({@link Allies#isAllyOf} или свой приручённый зверь
 * {@link TamableAnimal}), капкан не срабатывает — лишь ворчит на него.
 */
public final class BearTraps {

    /** Максимум капканов на владельца одновременно. */
    public static final int MAX_TRAPS = 3;
    /** Время жизни поставленной ловушки (тики): три минуты. */
    public static final int LIFE_TICKS = 3 * 60 * 20;

    /** Радиус срабатывания по горизонтали. */
    private static final double TRIGGER_XZ = 0.9D;
    /** Сколько ниже уровня капкана зона ещё срабатывает. */
    private static final double TRIGGER_DOWN = 0.5D;
    /** Сколько выше уровня капкана зона ещё срабатывает. */
    private static final double TRIGGER_UP = 1.0D;

    /** Базовый урон «челюсти», с умножением на мощность. */
    private static final float JAW_DAMAGE = 6.0F;
    /** Длина «якоря» в тиках. */
    private static final int PIN_TICKS = 4 * 20;
    /** Сильное замедление на время якоря (уровень 10 — почти стоит). */
    private static final int PIN_AMPLIFIER = 9;
    /** Длительность кровотечения в секундах. */
    private static final int BLEED_SECONDS = 5;
    /** Поражённый светится — чтоб не потерялся в бою. */
    private static final int GLOW_TICKS = 10 * 20;
    /** Раз в сколько тиков капкан ворчит на своего, если тот стоит над ним. */
    private static final int PRANK_COOLDOWN = 3 * 20;

    /** Цвет подсказки капкана. */
    private static final int HINT_COLOR = 0x8C8C8C;
    /** Радиус «кольца подсказки». */
    private static final double HINT_RADIUS = 0.55D;
    private static final int HINT_POINTS = 6;

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Maps owner UUID to that owner's traps in placement order, with index 0 the oldest. The entry
     * is dropped once its list empties, so a missing key and zero traps mean the same thing.
     */
    private static final Map<UUID, List<Trap>> TRAPS = new HashMap<>();

    private BearTraps() {}

    /** Сколько капканов владельца сейчас стоит (≤ {@link #MAX_TRAPS}). */
    public static int count(ServerPlayer owner) {
        List<Trap> traps = TRAPS.get(owner.getUUID());
        return traps == null ? 0 : traps.size();
    }

    /** Ставит капкан. При полном запасе снимает самый старый. Возвращает
     * итоговое количество. {@code power} — множитель урона «челюсти». */
    public static int place(ServerPlayer owner, Vec3 pos, long now, float power) {
        ServerLevel level = owner.level();
        List<Trap> traps = TRAPS.computeIfAbsent(owner.getUUID(), id -> new ArrayList<>());
        // This is a loop rather than a single check, so the list holds at most MAX_TRAPS - 1
        // before the add and never more than MAX_TRAPS after it. Each trap removed here gets the
        // vanish puff.
        while (traps.size() >= MAX_TRAPS) {
            vanish(level, traps.remove(0)); // самый старый уходит первым
        }
        // Expiry is later compared with the level's game time, so now must be on that clock. For
        // example, now = 1000 gives expire = 4600.
        traps.add(new Trap(level.dimension(), pos, now + LIFE_TICKS, power));
        if (Fx.enabled()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.IRON_BLOCK.defaultBlockState()),
                    pos.x, pos.y + 0.1, pos.z, 12, 0.4, 0.05, 0.4, 0.0);
            level.playSound(null, pos.x, pos.y, pos.z, SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.PLAYERS, 0.5F, 1.6F);
        }
        if (Debug.ENABLED) {
            LOGGER.info("elnofen[trap] {} поставил капкан {} ({} шт.)",
                    owner.getName().getString(), pos, traps.size());
        }
        return traps.size();
    }

    /** Раз в тик: истечение срока, подсказки владельцу и проверка срабатывания. */
    public static void tick(ServerPlayer owner) {
        List<Trap> traps = TRAPS.get(owner.getUUID());
        if (traps == null || traps.isEmpty()) {
            return;
        }
        ServerLevel level = owner.level();
        long now = level.getGameTime();
        // Hints show during 5 of every 20 owner ticks, a quarter of each second, rather than every
        // tick.
        boolean hint = Fx.enabled() && (owner.tickCount % 20) < 5;
        Iterator<Trap> it = traps.iterator();
        while (it.hasNext()) {
            Trap trap = it.next();
            // Expiry is checked before dimension, so a trap left in another dimension still runs
            // out. Traps are only expired and checked from their own owner's tick.
            if (now >= trap.expire) {
                it.remove();
                vanish(level, trap);
                continue;
            }
            if (trap.dimension != level.dimension()) {
                continue; // ловушка в другом измерении — тут она молчит
            }
            if (hint) {
                hint(level, owner, trap);
            }
            // A sprung trap is removed without the vanish puff, since spring plays its own
            // effects.
            if (check(level, owner, trap, now)) {
                it.remove(); // сработала — исчезает
            }
        }
        if (traps.isEmpty()) {
            TRAPS.remove(owner.getUUID());
        }
    }

    /** Маленькое кольцо у капкана — видно только владельцу. */
    private static void hint(ServerLevel level, ServerPlayer owner, Trap trap) {
        // This compares squared distance with 64², which avoids a square root. Beyond 64 blocks no
        // hint particles are sent.
        if (owner.distanceToSqr(trap.pos) >= 64.0D * 64.0D) {
            return;
        }
        for (int i = 0; i < HINT_POINTS; i++) {
            // Six points 60° apart (2π·i/6) on a circle of radius 0.55, just above the trap.
            double a = Math.PI * 2.0D * i / HINT_POINTS;
            // This overload sends to the given player only, which is why the ring is seen by the
            // owner alone.
            level.sendParticles(owner, Fx.dust(HINT_COLOR, 0.5F), false, false,
                    trap.pos.x + Math.cos(a) * HINT_RADIUS, trap.pos.y + 0.1,
                    trap.pos.z + Math.sin(a) * HINT_RADIUS, 1, 0.0, 0.0, 0.0, 0.0);
        }
    }

    /** Проверяет зону над капканом.
     * @return {@code true}, если капкан сработал и его пора убрать. */
    private static boolean check(ServerLevel level, ServerPlayer owner, Trap trap, long now) {
        // The zone is a 1.8 × 1.5 × 1.8 block box: ±0.9 on x and z, from 0.5 below to 1.0 above
        // the trap.
        AABB zone = new AABB(trap.pos.x - TRIGGER_XZ, trap.pos.y - TRIGGER_DOWN,
                trap.pos.z - TRIGGER_XZ, trap.pos.x + TRIGGER_XZ, trap.pos.y + TRIGGER_UP,
                trap.pos.z + TRIGGER_XZ);
        List<LivingEntity> here = level.getEntitiesOfClass(LivingEntity.class, zone,
                LivingEntity::isAlive);
        // Entities are taken in the order the level returns them. The first one accepted by victim
        // springs the trap, and the rest are untouched.
        for (LivingEntity e : here) {
            // Pets are checked first and skipped, so an ally in the zone does not shield an enemy
            // next to it. The grumble cooldown is per trap and shared by all pets.
            if (pet(owner, e)) {
                // Свои не попадаются — на них капкан только ворчит, не чаще раза в PRANK_COOLDOWN.
                if (now - trap.prankTick >= PRANK_COOLDOWN) {
                    // prankTick starts at Long.MIN_VALUE / 2, so the first pet is grumbled at
                    // immediately. Halving keeps now - prankTick from overflowing, which
                    // Long.MIN_VALUE itself would do.
                    trap.prankTick = now;
                    prank(level, e);
                }
                continue;
            }
            if (victim(owner, e)) {
                spring(level, owner, trap, e);
                return true; // капкан срабатывает один раз
            }
        }
        return false;
    }

    /** Свой: союзник владельца ({@link Allies}) либо его приручённый зверь.
     * На таких капкан не срабатывает. */
    private static boolean pet(ServerPlayer owner, LivingEntity e) {
        if (Allies.isAllyOf(e, owner)) {
            return true;
        }
        // Only tamed animals owned by this owner count here. Someone else's tamed animal is not a
        // pet, but victim still rejects it.
        return e instanceof TamableAnimal tame && tame.isTame() && tame.isOwnedBy(owner);
    }

    /** Годится ли в жертвы: не сам владелец, не зритель, не союзник, не игрок своей команды. */
    private static boolean victim(ServerPlayer owner, LivingEntity e) {
        // Allies.isAlly excludes every ally, not only the owner's.
        if (e == owner || e.isSpectator() || Allies.isAlly(e)) {
            return false;
        }
        if (e instanceof Player player) {
            return !player.isCreative() && !Teams.same(owner, player);
        }
        if (e instanceof TamableAnimal tame && tame.isTame()) {
            return false; // прирученных не ловим
        }
        // Из остальных ловятся только жители колоний и монстры.
        return e instanceof WarVillager || e instanceof Enemy;
    }

    /** Реакция капкана на своего: частицы гнева, сердечки и скулёж. */
    private static void prank(ServerLevel level, LivingEntity pet) {
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.ANGRY_VILLAGER, pet.getX(),
                    pet.getY() + pet.getBbHeight() + 0.3, pet.getZ(), 3, 0.2, 0.1, 0.2, 0.0);
            level.sendParticles(ParticleTypes.HEART, pet.getX(),
                    pet.getY() + pet.getBbHeight() + 0.3, pet.getZ(), 2, 0.2, 0.1, 0.2, 0.0);
            // Falls back to the trapdoor sound when the classic wolf sound set is absent.
            SoundEvent whine = wolfSound(false);
            level.playSound(null, pet.blockPosition(),
                    whine != null ? whine : SoundEvents.IRON_TRAPDOOR_CLOSE,
                    SoundSource.NEUTRAL, 0.8F, 1.3F);
        }
    }

    /** Голос взрослого волка из классического набора ({@link WolfSoundVariants}):
     * при {@code howl} — обычный звук, иначе скулёж. {@code null}, если набора нет. */
    public static SoundEvent wolfSound(boolean howl) {
        WolfSoundVariant set = SoundEvents.WOLF_SOUNDS.get(WolfSoundVariants.SoundSet.CLASSIC);
        if (set == null) {
            return null;
        }
        return howl ? set.adultSounds().ambientSound().value()
                : set.adultSounds().whineSound().value();
    }

    /** Захлоп челюстей. */
    private static void spring(ServerLevel level, ServerPlayer owner, Trap trap, LivingEntity victim) {
        // Damage is JAW_DAMAGE times power, so power 1.5 deals 9. It is credited to the owner as a
        // player attack, and the effects below apply only if the victim survives it.
        victim.hurtServer(level, owner.damageSources().playerAttack(owner), JAW_DAMAGE * trap.power);
        if (victim.isAlive()) {
            // Amplifier 9 is Slowness X, since amplifiers count from 0. It lasts exactly as long
            // as the pin.
            victim.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, PIN_TICKS,
                    PIN_AMPLIFIER, false, false, true), owner);
            // Подсветка, чтобы цель не потерялась в бою.
            victim.addEffect(new MobEffectInstance(MobEffects.GLOWING, GLOW_TICKS,
                    0, false, false, true), owner);
            // Жёсткий «якорь»: пока идёт, скорость каждый тик прибивается к нулю —
            // одного замедления для удержания мало.
            pin(owner, victim, PIN_TICKS);
            // Сверху — кровотечение.
            Allies.bleed(owner, victim, BLEED_SECONDS,
                    owner.damageSources().indirectMagic(owner, owner));
        }
        if (Fx.enabled()) {
            level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK,
                    Blocks.IRON_BLOCK.defaultBlockState()),
                    trap.pos.x, trap.pos.y + 0.3, trap.pos.z, 24, 0.4, 0.2, 0.4, 0.0);
            level.sendParticles(ParticleTypes.CRIT, victim.getX(), victim.getY() + 0.5,
                    victim.getZ(), 10, 0.3, 0.3, 0.3, 0.1);
            level.playSound(null, trap.pos.x, trap.pos.y, trap.pos.z,
                    SoundEvents.IRON_TRAPDOOR_CLOSE, SoundSource.PLAYERS, 1.0F, 0.8F);
            level.playSound(null, trap.pos.x, trap.pos.y, trap.pos.z,
                    SoundEvents.ANVIL_LAND, SoundSource.PLAYERS, 0.6F, 0.5F);
        }
        // The owner gets the toast even when the jaw killed the victim.
        Network.toast(owner, Network.TOAST_INFO, "elnofen.class.toast.trap", "elnofen.class.toast.trap.text",
                victim.getDisplayName());
        // Житель живой колонии выкрикивает насмешку, игрок получает сообщение.
        if (victim instanceof WarVillager villager) {
            ColonyState colony = ColonyManager.colonyOf(villager);
            if (colony != null && !colony.destroyed) {
                ColonyManager.get().taunt(level, colony, "trap", villager, 200L);
            }
        } else if (victim instanceof ServerPlayer player) {
            // Passing true shows the message above the hotbar instead of in chat.
            player.sendSystemMessage(Component.translatable("elnofen.class.trapped"), true);
        }
        if (Debug.ENABLED) {
            LOGGER.info("elnofen[trap] капкан {} сработал: {}", owner.getName().getString(),
                    victim.getType().toShortString());
        }
    }

    /** Якорь держится {@code remaining} тиков: пока жертва жива, каждый тик
     * обнуляет горизонтальную скорость и не даёт подниматься вверх. */
    private static void pin(ServerPlayer owner, LivingEntity victim, int remaining) {
        // Each step hands the next one to Abilities.later with one tick less. The chain therefore
        // runs at most remaining steps and stops once the victim is dead.
        if (remaining <= 0) {
            return;
        }
        Abilities.later(owner, 1, () -> {
            if (victim.isAlive()) {
                Vec3 motion = victim.getDeltaMovement();
                // Vertical speed is clamped to at most 0, so the victim can still fall but cannot
                // jump or be lifted.
                victim.setDeltaMovement(0.0D, Math.min(motion.y, 0.0D), 0.0D);
                // Marks the new velocity to be sent to clients; without it a player victim's
                // client would keep moving.
                victim.hurtMarked = true;
                pin(owner, victim, remaining - 1);
            }
        });
    }

    /** Капкан исчез: небольшое облачко. */
    private static void vanish(ServerLevel level, Trap trap) {
        ServerLevel where = level.getServer().getLevel(trap.dimension);
        if (Fx.enabled() && where != null) {
            where.sendParticles(ParticleTypes.POOF, trap.pos.x, trap.pos.y + 0.2,
                    trap.pos.z, 4, 0.2, 0.1, 0.2, 0.01);
        }
    }

    /** Забывает все капканы владельца. */
    public static void forget(UUID owner) {
        // Traps dropped here vanish without the puff.
        TRAPS.remove(owner);
    }

    public static void resetStatics() {
        TRAPS.clear();
    }

    /** Один поставленный капкан. Позиция фиксируется в момент установки. */
    private static final class Trap {

        final ResourceKey<Level> dimension;
        final Vec3 pos;
        final long expire;
        final float power;
        /** Когда капкан в последний раз ворчал на своего. */
        long prankTick = Long.MIN_VALUE / 2;

        Trap(ResourceKey<Level> dimension, Vec3 pos, long expire, float power) {
            this.dimension = dimension;
            this.pos = pos;
            this.expire = expire;
            this.power = power;
        }
    }
}
