package ru.elnofen.core.player;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.protocol.game.ClientboundSetEntityMotionPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.entity.Mood;

/**
 * Книжные способности с ручной активацией.
 */
public final class BookAbilities {

    /** Ключ способности «Аэро-рывок» (перо). */
    public static final String WIND_DASH = "wind_dash";

    /** Скорость рывка (блоков/тик). */
    private static final double DASH_SPEED = 1.4D;
    /** Вертикальная подъёмная сила: чуть бросает вверх даже при взгляде прямо. */
    private static final double DASH_LIFT = 0.35D;
    /** Тиков медленного падения после рывка. */
    private static final int DASH_GLIDE_TICKS = 40;

    private BookAbilities() {}

    /** Регистрирует книжные способности. */
    static void register() {
        Abilities.register(new Ability(WIND_DASH, null, 4, 200, 0, 0.0D, Ability.Kind.INSTANT,
                Items.FEATHER, Mood.RUN), BookAbilities::windDash, Effect.WIND_DASH);
        Fx.castSound(WIND_DASH, SoundEvents.BREEZE_SHOOT, 0.9F, 1.3F);
    }

    /**
     * Аэро-рывок: бросок по направлению взгляда с подъёмом не ниже
     * {@link #DASH_LIFT}, затем медленное падение.
     */
    private static boolean windDash(ServerPlayer player, PlayerProgress progress, Ability ability,
                                    Abilities.Ctx ctx) {
        Vec3 look = player.getLookAngle();
        // The vertical part is raised to at least 0.35 before normalising. Looking level, (1, 0,
        // 0) becomes (1, 0.35, 0), about (0.944, 0.330, 0); scaled by 1.4 at power 1 that is about
        // (1.32, 0.46, 0). Looking straight down gives a launch straight up.
        Vec3 impulse = new Vec3(look.x, Math.max(look.y, DASH_LIFT), look.z)
                .normalize().scale(DASH_SPEED * ctx.power());
        player.setDeltaMovement(impulse);
        // Player movement is driven by the client, so the new velocity must be sent explicitly or
        // the dash would not show.
        player.connection.send(new ClientboundSetEntityMotionPacket(player));
        // Clears any fall distance gathered before the dash so it is not counted on landing.
        player.resetFallDistance();
        // Две секунды парит — читается «планированием на крыльях»
        player.addEffect(new MobEffectInstance(MobEffects.SLOW_FALLING, DASH_GLIDE_TICKS,
                0, false, false, true));
        if (Fx.enabled()) {
            ServerLevel level = ctx.level();
            Fx.ring(level, ParticleTypes.CLOUD,
                    player.getX(), player.getY() + 0.2D, player.getZ(), 1.2D, 16, 0.0D);
            Fx.burst(level, ParticleTypes.GUST, player.position().add(0.0D, 0.5D, 0.0D),
                    1, 0.0D, 0.0D);
            Fx.trail(player, ParticleTypes.CLOUD, 8);
        }
        return true;
    }
}
