/*
 * Lets villagers copy a crouching player. tickPlayer records each player's crouch edges, counts
 * quick repeats as a streak and, at most once per SCAN_GAP ticks, has react pick the villager best
 * centred in the player's view. calm filters out busy or cooling-down villagers, and answer rolls
 * whether to copy the crouches, hop sideways twice or stay still. Responses are queued as timed
 * Act records in ACTS and run by tickActs from the server tick listener that register adds. invite
 * lets a villager crouch first so that player's answer within INVITE_WINDOW ticks is a sure copy.
 * NEXT, INVITES and DOWN are shared by all calls and emptied by clear.
 */
package ru.elnofen.core.ai;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Передразнивание: житель, на которого смотрит приседающий игрок, может
 * в ответ присесть сам или подпрыгнуть.
 */
public final class Mimicry {

    private Mimicry() {
    }

    // Поиск жителя перед игроком: вдали нужен точный взгляд, вблизи хватает широкого конуса.
    private static final double REACH = 4.5D;
    private static final double LOOK_DOT = 0.8D;
    private static final double CLOSE = 2.0D;
    private static final double CLOSE_DOT = 0.55D;
    /**
     * Probabilities used by answer and invite: the base copy chance, bonuses for a streak of two
     * or more crouches and for a friendly colony, the width of the double-hop band, and the chance
     * a villager crouches first.
     */
    private static final float COPY_CHANCE = 0.33F;
    private static final float STREAK_BONUS = 0.15F;
    private static final float FRIEND_BONUS = 0.1F;
    private static final float HOP_CHANCE = 0.06F;
    private static final float BOB_CHANCE = 0.2F;
    /**
     * Durations in game ticks: the answer cooldown, a shorter pause after ignoring, the gap that
     * still counts as a streak, the minimum gap between scans, and how long an invite stays valid.
     */
    private static final long COOLDOWN = 200L;
    private static final long QUIET = 60L;
    private static final long STREAK_WINDOW = 30L;
    private static final long SCAN_GAP = 6L;
    private static final long INVITE_WINDOW = 60L;

    /**
     * Kinds of Act; bob also reads STAND and HOP as repeat counts, meaning one and two crouches.
     */
    private static final int CROUCH = 0;
    private static final int STAND = 1;
    private static final int HOP = 2;

    /** Состояние приседаний одного игрока. */
    static final class Watch {

        /**
         * Last seen crouch state, so only changes trigger work.
         */
        boolean down;
        /**
         * Tick of the last crouch start, set far in the past so the first crouch always begins a
         * streak of 1.
         */
        long lastDown = -1000L;
        int streak;
        /**
         * Earliest tick at which a crouch may trigger another react scan.
         */
        long nextScan;
    }

    /** Приглашение: житель сам присел перед игроком и ждёт ответа до {@code until}. */
    record Invite(UUID player, long until) {
    }

    /**
     * Per-player crouch tracking by UUID; an entry is created only on a crouch and removed by
     * forget.
     */
    private static final Map<java.util.UUID, Watch> PLAYERS = new HashMap<>();
    /**
     * Villager entity id to the tick before which calm rejects that villager.
     */
    private static final Map<Integer, Long> NEXT = new HashMap<>();
    /**
     * Pending invites by villager entity id; answer consumes the entry whether or not it matched.
     */
    private static final Map<Integer, Invite> INVITES = new HashMap<>();
    /**
     * Queued actions, run and removed by tickActs once their tick arrives.
     */
    private static final List<Act> ACTS = new ArrayList<>();

    /** Жители, которых присадила мимика; поднимаем только их. */
    private static final Set<Integer> DOWN = new HashSet<>();

    /**
     * Guards register so the tick listener is added only once.
     */
    private static boolean registered;

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tickActs(e.server()));
    }

    public static void clear() {
        PLAYERS.clear();
        NEXT.clear();
        INVITES.clear();
        ACTS.clear();
        DOWN.clear();
    }

    /**
     * Only the Watch is removed; queued acts naming this player still run, but with no look target
     * and no hop.
     */
    public static void forget(ServerPlayer player) {
        PLAYERS.remove(player.getUUID());
    }

    public static void tickPlayer(ServerPlayer player) {
        // A crouch counts only on the ground, not spectating and not riding.
        boolean down = player.isShiftKeyDown() && player.onGround()
                && !player.isSpectator() && !player.isPassenger();
        Watch w = PLAYERS.get(player.getUUID());
        // Players who never crouched get no entry, so the map grows only on a real crouch.
        if (w == null) {
            if (!down) {
                return;
            }
            PLAYERS.put(player.getUUID(), w = new Watch());
        }
        // Only edges matter; holding the key does nothing after the first tick.
        if (down == w.down) {
            return;
        }
        w.down = down;
        // Standing up just records the new state; only going down can trigger a reaction.
        if (!down || !(player.level() instanceof ServerLevel level)) {
            return;
        }
        long now = level.getGameTime();
        // Example: crouches at ticks 100 and 125 are 25 apart, within STREAK_WINDOW 30, so the
        // streak rises to 2; a next crouch at 170 resets it to 1.
        w.streak = now - w.lastDown <= STREAK_WINDOW ? w.streak + 1 : 1;
        w.lastDown = now;
        // The streak is updated even when the scan is skipped, so fast repeated crouches still
        // raise the bonus in answer.
        if (now < w.nextScan) {
            return;
        }
        w.nextScan = now + SCAN_GAP;
        react(level, player, w.streak, now);
    }

    private static void react(ServerLevel level, ServerPlayer player, int streak, long now) {
        Vec3 eye = player.getEyePosition();
        Vec3 look = player.getViewVector(1.0F);
        WarVillager best = null;
        double bestScore = -1D;
        // The box is inflated by REACH horizontally and 2 vertically; its corners lie beyond
        // REACH, so distance is checked again below.
        for (WarVillager v : level.getEntitiesOfClass(WarVillager.class,
                player.getBoundingBox().inflate(REACH, 2.0D, REACH), LivingEntity::isAlive)) {
            Vec3 to = v.getEyePosition().subtract(eye);
            double d = to.length();
            // Very near villagers are skipped, which also keeps the normalisation below from
            // dividing by almost zero.
            if (d > REACH || d < 0.3D) {
                continue;
            }
            double dot = look.dot(to.scale(1D / d));
            // Example: a villager 1.5 blocks away passes with dot 0.55, about 57 degrees off
            // centre, while one at 3 blocks needs 0.8, about 37 degrees.
            if (dot < (d <= CLOSE ? CLOSE_DOT : LOOK_DOT)) {
                continue;
            }
            // Предпочитаем того, кто точнее в центре взгляда и ближе.
            double score = dot - d * 0.05D;
            // Example: dot 0.9 at 4 blocks scores 0.7 and dot 0.8 at 1 block scores 0.75, so the
            // nearer one wins.
            if (score > bestScore) {
                bestScore = score;
                best = v;
            }
        }
        // Only the single best candidate is tested; if it is not calm or cannot see the player, no
        // other villager answers.
        if (best == null || !calm(level, best, player, now) || !best.hasLineOfSight(player)) {
            return;
        }
        answer(level, best, player, streak, now);
    }

    /** Житель спокоен и свободен, чтобы ответить игроку. */
    private static boolean calm(ServerLevel level, WarVillager v, ServerPlayer player, long now) {
        // Body checks first: awake, on the ground, out of water and free to change pose.
        if (v.isSleeping() || !v.onGround() || v.isInWater()
                || v.isPassenger() || v.onClimbable()
                || v.getPose() != Pose.STANDING) {
            return false;
        }
        if (v.isPanicking() || v.isRetreating() || v.isAggressive()
                || v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                || Duty.is(v, Duty.Kind.FIREFIGHT)
                || BoatNav.crossing(v)) {
            return false;
        }
        // Cooldown set by answer; invite clears it so an invited villager can answer at once.
        Long next = NEXT.get(v.getId());
        if (next != null && now < next) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(v);
        // An active alarm or a relation of HOSTILE or worse blocks any answer.
        if (colony != null && (colony.alarmActive(now)
                || Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE))) {
            return false;
        }
        Guild.Expedition e = Guild.assaultOf(v);
        // A villager on an expedition answers only when its mode is 0.
        return e == null || e.mode == 0;
    }

    private static void answer(ServerLevel level, WarVillager v, ServerPlayer player, int streak, long now) {
        // The villager turns to the player whatever the roll.
        v.getLookControl().setLookAt(player, 30F, 30F);
        // The invite is removed here even if it was for another player or has expired.
        Invite invite = INVITES.remove(v.getId());
        boolean invited = invite != null && invite.player.equals(player.getUUID())
                && now <= invite.until;
        ColonyState colony = ColonyManager.colonyOf(v);
        boolean friend = colony != null && Relations.stage(colony, player) == Relations.Stage.FRIEND;
        // Example: uninvited, with streak 2 and FRIEND, gives 0.33 + 0.15 + 0.1 = 0.58; an invite
        // sets it to 1, and since nextFloat stays below 1 the copy branch is then certain.
        float copy = invited ? 1F : COPY_CHANCE
                + (streak >= 2 ? STREAK_BONUS : 0F) + (friend ? FRIEND_BONUS : 0F);
        float roll = v.getRandom().nextFloat();
        if (roll < copy) {
            // Bobs start 3 to 6 ticks later; HOP means two crouches and STAND one, and a streak or
            // an invite always gives two.
            bob(v, player, now + 3L + v.getRandom().nextInt(4),
                    streak >= 2 || invited || v.getRandom().nextBoolean() ? HOP : STAND);
            // Cooldown of 200 to 299 ticks after copying.
            NEXT.put(v.getId(), now + COOLDOWN + v.getRandom().nextInt(100));
            if (invited) {
                v.setMood(Mood.LAUGH, 40);
                level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_CELEBRATE,
                        SoundSource.NEUTRAL, 0.7F, 1.2F);
            } else if (v.getRandom().nextFloat() < 0.3F) {
                v.setMood(Mood.SMIRK, 30);
            }
        } else if (roll < copy + HOP_CHANCE) {
            // Вместо приседаний два прыжка в сторону.
            ACTS.add(new Act(v, player.getUUID(), now + 3L, HOP));
            ACTS.add(new Act(v, player.getUUID(), now + 16L, HOP));
            // The hop band sits just above the copy chance and is 0.06 wide, so with copy 0.33
            // rolls from 0.33 to 0.39 land here; the cooldown is doubled to 400 ticks.
            NEXT.put(v.getId(), now + COOLDOWN * 2L);
            v.setMood(Mood.PARTY, 40);
        } else {
            if (v.getRandom().nextFloat() < 0.35F) {
                v.setMood(Mood.QUESTION, 30);
            }
            // Ignoring sets only a short QUIET cooldown of 60 ticks.
            NEXT.put(v.getId(), now + QUIET);
        }
        // Pruning runs only past 512 entries and drops only expired cooldowns.
        if (NEXT.size() > 512) {
            NEXT.values().removeIf(until -> until <= now);
        }
    }

    /** Житель сам приседает перед игроком и запоминает приглашение. */
    public static void invite(ServerLevel level, WarVillager v, ServerPlayer player) {
        long now = level.getGameTime();
        // Only about one call in five acts, and only for a standing villager on the ground.
        if (v.getPose() != Pose.STANDING || !v.onGround()
                || v.getRandom().nextFloat() >= BOB_CHANCE) {
            return;
        }
        // Two crouches starting 2 ticks from now; the invite lasts 60 ticks.
        bob(v, player, now + 2L, HOP);
        INVITES.put(v.getId(), new Invite(player.getUUID(), now + INVITE_WINDOW));
        // Clearing the cooldown lets calm accept this villager when the player answers.
        NEXT.remove(v.getId());
        if (INVITES.size() > 128) {
            // Past 128 entries, expired invites are dropped.
            INVITES.values().removeIf(i -> i.until < now);
        }
    }

    /** Ставит в очередь {@code times} приседаний: присесть, через 7 тиков встать. */
    private static void bob(WarVillager v, ServerPlayer player, long at, int times) {
        // Example: at=100 and times=2 queue a crouch at 100, a stand at 107, a crouch at 112 and a
        // stand at 119.
        long t = at;
        for (int i = 0; i < times; i++) {
            ACTS.add(new Act(v, player.getUUID(), t, CROUCH));
            ACTS.add(new Act(v, player.getUUID(), t + 7L, STAND));
            t += 12L;
        }
    }

    private static void tickActs(MinecraftServer server) {
        if (ACTS.isEmpty()) {
            return;
        }
        // Iterating backwards lets entries be removed by index without skipping any.
        for (int i = ACTS.size() - 1; i >= 0; i--) {
            Act a = ACTS.get(i);
            WarVillager v = a.body;
            // Acts of dead or removed villagers are dropped without running, along with their
            // crouch mark.
            if (!v.isAlive() || v.isRemoved()) {
                ACTS.remove(i);
                DOWN.remove(v.getId());
                continue;
            }
            // The due time is checked against the villager's own level clock.
            if (v.level().getGameTime() < a.at) {
                continue;
            }
            ACTS.remove(i);
            perform(v, a);
        }
    }

    private static void perform(WarVillager v, Act a) {
        // A busy villager may still stand up, but it does not look, crouch or hop.
        boolean busy = v.isSleeping() || v.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
        // The player is looked up by UUID and is null if offline or if the level is not a server
        // level.
        ServerPlayer player = v.level() instanceof ServerLevel level
                ? level.getServer().getPlayerList().getPlayer(a.player) : null;
        if (player != null && !busy) {
            v.getLookControl().setLookAt(player, 30F, 30F);
        }
        switch (a.kind) {
            case CROUCH -> {
                if (!busy && v.getPose() == Pose.STANDING && v.onGround()) {
                    v.setPose(Pose.CROUCHING);
                    DOWN.add(v.getId());
                }
            }
            case STAND -> {
                // Only villagers crouched here are stood up, so other crouch sources are left
                // alone; DOWN.remove is true only if the id was marked.
                if (DOWN.remove(v.getId()) && v.hasPose(Pose.CROUCHING) && !v.isSleeping()) {
                    v.setPose(Pose.STANDING);
                }
            }
            default -> {
                if (!busy && v.onGround() && !v.isInWater() && player != null) {
                    // Прыжок вбок, перпендикулярно направлению на игрока.
                    double dx = v.getX() - player.getX();
                    double dz = v.getZ() - player.getZ();
                    // Distance is floored at 0.1, so a player straight above or below causes no
                    // division by zero.
                    double len = Math.max(0.1D, Math.sqrt(dx * dx + dz * dz));
                    // Id parity fixes each villager's side; (-dz, dx)/len is perpendicular to the
                    // player-to-villager line. Example: a villager 3 blocks east has dx=3, dz=0
                    // and is pushed 0.18 along z.
                    double side = (v.getId() & 1) == 0 ? 1D : -1D;
                    v.setDeltaMovement(v.getDeltaMovement().add(
                            -dz / len * 0.18D * side, 0D, dx / len * 0.18D * side));
                    v.getJumpControl().jump();
                }
            }
        }
    }

    /**
     * One queued action: the villager, the player's UUID, the game tick when it is due and its
     * kind.
     */
    record Act(WarVillager body, java.util.UUID player, long at, int kind) {
    }
}
