/*
 * Lets a player take over one colony villager for up to five minutes by riding it while invisible
 * and invulnerable. A static map keyed by player UUID holds each player's State. start fills the
 * map and freezes the villager. tick runs every tick and calls end once time runs out or the body
 * is lost, and end removes the entry and restores both entities. rage and shout read the same
 * State for their separate cooldowns and act only while body resolves a live villager. The map
 * lasts for one server session, and resetStatics empties it.
 */
package ru.elnofen.core.realm;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;

/**
 * Одержимость — игрок-тиран вселяется в подданного. Стреноженный житель становится телом;
 * игрок скачет на нём до пяти минут, забыв себя. Три умения: ЯРОСТЬ (сила себе и телу),
 * КЛИЧ (соратники спешат на праведное дело), ОТПУСТИТЬ РАНО.
 */
public final class Possession {
    /**
     * Duration in game ticks: 20 × 300 = 6000, five minutes at 20 ticks a second. start adds it to
     * the current game time to get State.until.
     */
    public static final int TICKS = 20 * 300;
    public static final int RAGE_TICKS = 20 * 5;
    public static final int SHOUT_TICKS = 20 * 5;
    /**
     * 1200 ticks between uses of each skill, tracked separately in rageReady and shoutReady, so
     * using one skill does not block the other.
     */
    public static final int SKILL_COOLDOWN = 20 * 60;
    /**
     * In blocks. shout compares squared distances against 30 × 30 = 900.
     */
    public static final double SHOUT_RANGE = 30;

    /** Состояние одержимости одного игрока. */
    public static final class State {
        /**
         * Only the UUID is kept. body looks the entity up again each time, so an unloaded or
         * removed villager yields null there.
         */
        public final UUID villager;
        /**
         * Absolute game time; tick ends the possession once the current time reaches it.
         */
        public final long until;
        /** Дом тела — куда житель пойдёт при окончании. */
        public final @Nullable BlockPos home;
        /**
         * Game time before which rage refuses. It is zero when the State is created, so the first
         * use always passes.
         */
        public long rageReady;
        public long shoutReady;

        State(UUID villager, long until, @Nullable BlockPos home) {
            this.villager = villager;
            this.until = until;
            this.home = home;
        }
    }

    /**
     * At most one entry per player, because start refuses when the player already has one.
     */
    private static final Map<UUID, State> STATES = new HashMap<>();

    private Possession() {}

    /** Сброс между сессиями сервера. */
    public static void resetStatics() {
        STATES.clear();
    }

    /** Состояние одержимости игрока либо {@code null}, если он не одержим. */
    public static @Nullable State of(ServerPlayer player) {
        return STATES.get(player.getUUID());
    }

    public static boolean active(ServerPlayer player) {
        return STATES.containsKey(player.getUUID());
    }

    /** Занято ли тело другим одержимым. */
    public static boolean possessed(WarVillager v) {
        // Reads a flag stored on the villager rather than the map, so it reflects a hold by any
        // player.
        return v.isPossessed();
    }

    /** Пытается вселиться в жителя. {@code true} — если вселение состоялось. */
    public static boolean start(ServerPlayer player, ServerLevel level, ColonyState colony, WarVillager v, long now) {
        // Refuses if the player already possesses something, another player holds this body, the
        // villager is dead, or it already carries a passenger.
        if (active(player) || v.isPossessed() || !v.isAlive() || v.isVehicle()) {
            return false;
        }
        // The home is resolved once here, and end walks the villager to this stored position
        // rather than recomputing it.
        State state = new State(v.getUUID(), now + TICKS, BehaviorHelper.home(colony, v));
        STATES.put(player.getUUID(), state);
        if (v.isSleeping()) {
            v.stopSleeping();
        }
        // Old walk and attack targets and the current path are cleared before AI is switched off,
        // so no stale goal resumes when end turns AI back on.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        v.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        v.getNavigation().stop();
        v.setNoAi(true);
        v.setPossessed(true);
        v.setMood(Mood.EYE, 100);
        // Lasts 40 ticks longer than the possession so it cannot run out before tick ends the
        // session; end removes it explicitly. It is ambient, with no particles and no icon.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, TICKS + 40, 0, true, false, false));
        player.setInvulnerable(true);
        // Moves the player onto the villager's position, keeping the player's own pitch, before
        // mounting.
        player.snapTo(v.getX(), v.getY(), v.getZ(), v.getYRot(), player.getXRot());
        player.startRiding(v, true, true);
        // Tells the client that possession started, with the body's network id. end sends false
        // with id 0.
        RealmNet.send(player, new RealmNet.S2CPossession(true, v.getId()));
        PlayerProgress.betaNotice(player, "possession");
        Fx.burst(level, ParticleTypes.PORTAL, v.position().add(0, 1.0, 0), 24, 0.5, 0.2);
        // Each link runs its slash command when clicked, giving the three skills as chat buttons.
        player.sendSystemMessage(Component.translatable("elnofen.realm.possess.start", v.getVillagerName())
                .append("\n").append(link("elnofen.realm.possess.rage", "/vw realm rage")).append("  ")
                .append(link("elnofen.realm.possess.shout", "/vw realm shout")).append("  ")
                .append(link("elnofen.realm.possess.release", "/vw realm release")));
        return true;
    }

    /**
     * Builds gold, underlined translated text that runs the command on click.
     */
    private static Component link(String key, String command) {
        return Component.translatable(key).withStyle(Style.EMPTY.withColor(ChatFormatting.GOLD)
                .withUnderlined(true).withClickEvent(new ClickEvent.RunCommand(command)));
    }

    /** Тело-житель одержимого игрока. */
    public static @Nullable WarVillager body(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        // Looks only in the player's current level; a villager that is missing, of another type,
        // or dead gives null.
        return state != null && player.level() instanceof ServerLevel level
                && level.getEntity(state.villager) instanceof WarVillager v && v.isAlive() ? v : null;
    }

    /** Раз в тик: конец срока, потеря тела, сирота-одержимость. */
    public static void tick(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        if (state == null) {
            // Без state старая посадка переживает выход: снимаем, чтобы игрок не остался невидимым.
            if (player.getVehicle() instanceof WarVillager v) {
                player.stopRiding();
                player.removeEffect(MobEffects.INVISIBILITY);
                player.setInvulnerable(false);
                // Clears the villager flags as end would, but sends no client message, because
                // there is no State to drop.
                v.setPossessed(false);
                v.setNoAi(false);
            }
            return;
        }
        WarVillager v = body(player);
        long now = player.level().getGameTime();
        // Any one of these ends the possession: the body is gone, time is up, the player is off
        // the body or on another mount, the player is dead, or the villager's flag was cleared.
        // Passing v spares end a search of every level.
        if (v == null || now >= state.until || player.getVehicle() != v || !player.isAlive() || !v.isPossessed()) {
            end(player, v);
            return;
        }
        // Exactly 200 ticks (10 seconds) before the end; the equality test makes the warning fire
        // once, on that single tick.
        if (state.until - now == 200) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.possess.soon"));
        }
    }

    /** Прекращает одержимость: высаживает, возвращает тело, отправляет его к дому. */
    public static void end(ServerPlayer player, @Nullable WarVillager v) {
        // Removing the entry first makes repeated calls no-ops; onLogout relies on this when the
        // player was not possessing anything.
        State state = STATES.remove(player.getUUID());
        if (state == null) {
            return;
        }
        if (v == null) {
            // When no body was passed in, as on logout, every level is searched for the stored
            // UUID.
            v = findVillager(player.level().getServer(), state.villager);
        }
        if (player.getVehicle() != null) {
            player.stopRiding();
        }
        player.removeEffect(MobEffects.INVISIBILITY);
        player.setInvulnerable(false);
        RealmNet.send(player, new RealmNet.S2CPossession(false, 0));
        if (v != null) {
            v.setPossessed(false);
            v.setNoAi(false);
            v.ejectPassengers();
            v.setMood(Mood.SURPRISED, 60);
            v.setPhrase("elnofen.realm.phrase.possess_end", 100);
            if (state.home != null) {
                // Runs only if a home was known when the possession started; otherwise the
                // villager simply resumes its AI where it stands.
                BehaviorHelper.walkToNow(v, state.home, 0.55f, 2);
            }
        }
        player.sendSystemMessage(Component.translatable("elnofen.realm.possess.end"));
    }

    /** Ищет жителя по UUID среди всех измерений. */
    private static @Nullable WarVillager findVillager(@Nullable MinecraftServer server, UUID id) {
        if (server != null) {
            for (ServerLevel level : server.getAllLevels()) {
                if (level.getEntity(id) instanceof WarVillager v) {
                    return v;
                }
            }
        }
        return null;
    }

    /** ЯРОСТЬ: сила телу и игроку на 5 сек. */
    public static boolean rage(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        WarVillager v = body(player);
        long now = player.level().getGameTime();
        if (state == null || v == null) {
            return false;
        }
        // Remaining time is shown in whole seconds with integer division, so 430 ticks left reads
        // as 21.
        if (now < state.rageReady) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.possess.cooldown",
                    (state.rageReady - now) / 20));
            return false;
        }
        // The cooldown is set before the effects are applied.
        state.rageReady = now + SKILL_COOLDOWN;
        // Amplifier 1 is Strength II for 100 ticks. Particles show on the villager and are hidden
        // on the player.
        v.addEffect(new MobEffectInstance(MobEffects.STRENGTH, RAGE_TICKS, 1, false, true, true));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, RAGE_TICKS, 1, false, false, true));
        v.setMood(Mood.ANGRY, RAGE_TICKS);
        v.setPhrase("elnofen.realm.phrase.rage", 60);
        Fx.burst(player.level(), ParticleTypes.ANGRY_VILLAGER, v.position().add(0, 1.0, 0), 12, 0.5, 0.1);
        return true;
    }

    /** КЛИЧ: телу даёт быстроту, соратникам в {@link #SHOUT_RANGE} — приказ сбежаться к телу. */
    public static boolean shout(ServerPlayer player) {
        State state = STATES.get(player.getUUID());
        WarVillager v = body(player);
        long now = player.level().getGameTime();
        if (state == null || v == null) {
            return false;
        }
        if (now < state.shoutReady) {
            player.sendSystemMessage(Component.translatable("elnofen.realm.possess.cooldown",
                    (state.shoutReady - now) / 20));
            return false;
        }
        state.shoutReady = now + SKILL_COOLDOWN;
        // Speed amplifier by body level: 5 or more gives 2, 3 or 4 gives 1, otherwise 0. For
        // example, level 4 gives Speed II.
        int amp = v.getLevel() >= 5 ? 2 : v.getLevel() >= 3 ? 1 : 0;
        v.addEffect(new MobEffectInstance(MobEffects.SPEED, SHOUT_TICKS, amp, false, true, true));
        v.setPhrase("elnofen.realm.phrase.shout", 60);
        ServerLevel level = player.level();
        // Without a colony only the body gets the speed, and the reported count stays 0.
        ColonyState colony = ColonyManager.colonyOf(v);
        int n = 0;
        if (colony != null) {
            for (WarVillager w : ColonyManager.get().aliveMembers(level, colony)) {
                // Skips the body itself, any other possessed villager, and anyone more than 30
                // blocks away (squared distance over 900).
                if (w == v || w.isPossessed() || w.distanceToSqr(v) > SHOUT_RANGE * SHOUT_RANGE) {
                    continue;
                }
                BehaviorHelper.walkToNow(w, v, 0.65f, 2);
                w.setMood(Mood.ALERT, 60);
                n++;
            }
        }
        player.sendSystemMessage(Component.translatable("elnofen.realm.possess.shout.done", n));
        return true;
    }
}
