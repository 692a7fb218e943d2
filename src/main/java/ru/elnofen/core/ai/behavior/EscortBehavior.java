/*
 * Runs a soldier villager's peaceful escort as a brain behavior with two modes picked in
 * checkExtraStartConditions: following a paying employer recorded by hire, or shadowing a watched
 * player near colony buildings and escalating by Justice rank. The start check fills target and
 * bodyguard, start claims the ESCORT duty and adds the villager to a shared set, tick acts every
 * fifth call, and stop undoes both. ESCORTING and HIRED are static, keyed by entity id and shared
 * by every instance, while target, the cooldown stamps and the tick counter belong to one
 * instance.
 */
package ru.elnofen.core.ai.behavior;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownEvents;
import ru.elnofen.forge.Network;

/**
 * Мирная защита жителя от игрока — ДВЕ роли в одном поведении:
 *
 *   (1) ДОЗОР. Солдат сопровождает замеченного игрока рядом с постройками колонии:
 *       смотрит на него, держится рядом, по рангу в Justice предупреждает,
 *       толкает, бьёт рукой или (лучник) стреляет мимо.
 *
 *   (2) НАЁМНАЯ ОХРАНА. Стража можно нанять (hire); пока найм действует и
 *       наниматель рядом, охранник следует за ним.
 */
public final class EscortBehavior extends Behavior<WarVillager> {

    /**
     * Ids of villagers between start and stop of this behavior; added in start, removed in stop,
     * and read through isEscorting.
     */
    private static final Set<Integer> ESCORTING = new HashSet<>();
    /** Найм: id жителя → (наниматель, конец найма в игровых тиках). */
    private static final Map<Integer, Hire> HIRED = new HashMap<>();
    /** Базовая длительность найма (2 минуты). */
    private static final long HIRE_TICKS = 20L * 60 * 2;

    /** Очистить статическое состояние дозора и найма. */
    public static void resetStatics() {
        // Both collections are static and outlive any single behavior instance, so entries remain
        // until removed here, in stop, or by expiry checks in hire and hiredBy.
        ESCORTING.clear();
        HIRED.clear();
    }

    /**
     * Set in checkExtraStartConditions and read by start, canStillUse and tick; it is the employer
     * when bodyguard is true and the watched player otherwise, and stop clears it.
     */
    private UUID target;
    private boolean bodyguard;
    /**
     * Game-time stamps for cooldowns; start sets arrow, shove and punch to the start time so each
     * waits a full cooldown, while lastTaunt starts at -1000 so the first say passes its 300-tick
     * gate at once.
     */
    private long lastArrow;
    private long lastTaunt;
    private long lastShove;
    private long lastPunch;
    /** Тики текущего запуска — дозор длится не дольше 1200. */
    private int ticks;

    /**
     * Minimum run 100 and maximum 1200 ticks; canStillUse also ends the run when its own tick
     * counter reaches 1200.
     */
    public EscortBehavior() {
        // не запускается, пока у жителя есть цель атаки
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 1200);
    }

    /** Солдат сейчас сопровождает какого-то игрока. */
    public static boolean isEscorting(WarVillager v) {
        // True only between start and stop for this villager id.
        return !ESCORTING.isEmpty() && ESCORTING.contains(v.getId());
    }

    /**
     * Нанять охранника: только стражник, не в панике и не отступающий.
     * Списывает один предмет из руки (кроме творческого режима).
     */
    public static boolean hire(ServerLevel level, ColonyState c, WarVillager v,
                               ServerPlayer p, ItemStack held) {
        // Hiring needs a guard specifically, while patrol accepts all four soldier jobs listed in
        // applies.
        if (v.getJob() != Job.GUARD || v.isPanicking() || v.isRetreating()) return false;
        long now = level.getGameTime();
        // Expired hires are pruned here only once the map holds more than 64 entries; otherwise
        // they stay until hiredBy meets them.
        if (HIRED.size() > 64) HIRED.values().removeIf(h -> h.until() <= now);
        // длительность найма зависит от модификатора ESCORT_TIME игрока
        long time = (long) (HIRE_TICKS * PlayerProgress.modifier(p, Effect.ESCORT_TIME));
        // Replaces any earlier hire of this villager, so rehiring restarts the clock from now
        // instead of adding time; with a modifier of 1.5 the term is 2400 * 1.5 = 3600 ticks.
        HIRED.put(v.getId(), new Hire(p.getUUID(), now + time));
        // The held stack loses one item unless the player is in creative mode.
        if (!p.isCreative()) held.shrink(1);
        v.setMood(Mood.COIN, 60);
        v.getLookControl().setLookAt(p, 30.0F, 30.0F);
        level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_TRADE,
            SoundSource.NEUTRAL, 1.0F, 1.0F);
        // Hiring also broadcasts a taunt, shows the player a toast, counts the colony stat and
        // reports renown, in that order.
        ColonyManager.get().taunt(level, c, "bodyguard", v, 100L);
        Network.toast(p, Network.TOAST_FRIEND, "elnofen.toast.bodyguard",
            "elnofen.toast.bodyguard.text", v.getVillagerName());
        c.stat("bodyguards", 1);
        RenownEvents.onEscortHired(level, p);
        return true;
    }

    /** Дозором ходят только воинские профессии. */
    private static boolean applies(WarVillager v) {
        Job job = v.getJob();
        return job == Job.GUARD || job == Job.KNIGHT || job == Job.CAPTAIN || job == Job.ARCHER;
    }

    /**
     * Any relation stage other than these three blocks patrol at start and ends a running patrol
     * in canStillUse.
     */
    private static boolean stageOk(Relations.Stage st) {
        return st == Relations.Stage.NEUTRAL || st == Relations.Stage.WARY || st == Relations.Stage.ENEMY;
    }

    /** При войне или тревоге солдат с постом сопровождает игрока только в 10.5 блоках от поста. */
    private static boolean alarmAllows(ColonyState c, WarVillager v, ServerPlayer sp, long now) {
        // Without war or alarm this always allows; during one, a soldier with no post or no post
        // position is still allowed, and one with a post only escorts players closer than 10.5
        // blocks to it.
        if (!c.warActive() && !c.alarmActive(now)) return true;
        GuardPosts.Post post = GuardPosts.postOf(ColonyManager.get().runtime(c), v);
        return post == null || post.pos == null
            || sp.blockPosition().closerThan(post.pos, 10.5D);
    }

    /**
     * Patrol targets must pass Observers.seen, so a player who stops being seen drops out of
     * patrol, unlike employer, which checks life and spectator mode.
     */
    private static ServerPlayer player(ServerLevel level, UUID id) {
        Entity e = id == null ? null : level.getEntity(id);
        return e instanceof ServerPlayer sp && Observers.seen(sp) ? sp : null;
    }

    /** Наниматель: игрок жив и не наблюдатель. */
    private static ServerPlayer employer(ServerLevel level, UUID id) {
        Entity e = id == null ? null : level.getEntity(id);
        return e instanceof ServerPlayer sp && sp.isAlive() && !sp.isSpectator() ? sp : null;
    }

    /** Действующий найм: строже {@link #employer} — ещё и не истёк, а наниматель в 32 блоках. */
    private static ServerPlayer hiredBy(ServerLevel level, WarVillager v, long now) {
        // Expiry is enforced lazily here: an expired entry is removed, but an employer merely
        // farther than 32 blocks (1024 squared) keeps the entry, so guarding resumes if they
        // return before the term ends.
        Hire h = HIRED.isEmpty() ? null : HIRED.get(v.getId());
        if (h == null) return null;
        if (h.until() <= now) {
            HIRED.remove(v.getId());
            return null;
        }
        ServerPlayer sp = employer(level, h.player());
        return sp != null && sp.distanceToSqr(v) <= 1024.0D ? sp : null;
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        // The start check runs only on every twentieth brain tick.
        if (v.brainTicks() % 20 != 0) return false;
        if (!applies(v) || v.isRetreating() || v.isPanicking() || v.isDisarmed()) return false;
        if (v.isSleeping()) return false;
        ColonyState c = ColonyManager.colonyOf(v);
        if (c == null || c.asleep || c.destroyed) return false;
        long now = level.getGameTime();
        // (2) НАЁМНАЯ ОХРАНА — приоритетнее дозора.
        ServerPlayer employer = hiredBy(level, v, now);
        if (employer != null) {
            target = employer.getUUID();
            bodyguard = true;
            return true;
        }
        // The instance is reused between runs, so a stale true from an earlier hire would make
        // start and tick treat the patrol target as an employer.
        bodyguard = false;
        // занят другой обязанностью — дозором не идёт
        if (BehaviorHelper.busyExcept(v, Duty.Kind.ESCORT)) return false;
        // (1) ДОЗОР — ближайший видимый игрок в 20 блоках, замеченный лично или по свежему докладу.
        Player nearest = level.getNearestPlayer(
            v.getX(), v.getY(), v.getZ(), 20.0, Observers.SEEN);
        // Only the nearest seen player within 20 blocks is considered; if that one fails a later
        // check, no other player is tried.
        if (!(nearest instanceof ServerPlayer sp)) return false;
        if (!stageOk(Relations.stage(c, sp))) return false;
        if (!Relations.nearBuildings(c, sp.blockPosition())) return false;
        if (!alarmAllows(c, v, sp, now)) return false;
        // The player counts as watched if this villager detected them, or if the colony's fresh
        // report places a player within 12 blocks of this player.
        boolean watch = v.isPlayerDetected(sp)
            || (c.playerReportFresh(now) && c.lastPlayerPos != null
                && c.lastPlayerPos.closerThan(sp.blockPosition(), 12.0));
        if (!watch) return false;
        target = sp.getUUID();
        return true;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long now) {
        // Registering here and releasing in stop keeps isEscorting and the duty claim matched to
        // one run.
        ESCORTING.add(v.getId());
        Duty.claim(v, Duty.Kind.ESCORT);
        ticks = 0;
        lastArrow = now;
        lastShove = now;
        lastPunch = now;
        lastTaunt = -1000L;
        if (bodyguard) {
            // Наёмник: без реплики, только доволен и смотрит на нанимателя.
            ServerPlayer e = employer(level, target);
            if (e != null) {
                v.setMood(Mood.HAPPY, 40);
                v.getLookControl().setLookAt(e, 30.0F, 30.0F);
            }
        } else {
            ServerPlayer sp = player(level, target);
            ColonyState c = ColonyManager.colonyOf(v);
            if (sp != null && c != null) {
                v.getLookControl().setLookAt(sp, 30.0F, 30.0F);
                // Первая реплика — по рангу игрока.
                say(level, v, c, Justice.rank(c, sp.getUUID()), now);
            }
        }
    }

    /** Фраза охранника по рангу, не чаще раза в 15 сек (баббл не должен спамить). */
    private void say(ServerLevel level, WarVillager v, ColonyState c, int rank, long now) {
        // 300 ticks is 15 seconds; the stamp is updated even for rank 2 and above, which say
        // nothing, so those ranks still consume the cooldown.
        if (now - lastTaunt < 300L) return;
        lastTaunt = now;
        // Rank 0 or below gets the "leave" line, rank 1 the "warning" line.
        if (rank <= 0) {
            v.say(Speech.phrase(100, Mood.STOP));
            ColonyManager.get().taunt(level, c, "leave", v, 200L);
        } else if (rank == 1) {
            v.say(Speech.phrase(70, 120, 60, new Mood[]{Mood.STOP, Mood.ALTAR}));
            ColonyManager.get().taunt(level, c, "warning", v, 200L);
        }
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long now) {
        // ticks counts every tick call, including skipped ones, so this ends the run after 1200
        // ticks.
        if (ticks >= 1200 || v.isRetreating() || v.isPanicking() || v.isDisarmed()) return false;
        ColonyState c = ColonyManager.colonyOf(v);
        // A hired run ignores relation stage and alarms, needing only a live colony and a valid
        // hire.
        if (bodyguard) {
            // Наём живёт, пока не истёк и наниматель в 32 блоках (hiredBy).
            return c != null && !c.asleep && !c.destroyed && hiredBy(level, v, now) != null;
        }
        ServerPlayer sp = player(level, target);
        if (c == null || c.asleep || c.destroyed || sp == null) return false;
        if (!alarmAllows(c, v, sp, now)) return false; // тревога/осада — охрана держится поста
        // Patrol also ends when the player is beyond 32 blocks.
        if (!stageOk(Relations.stage(c, sp)) || sp.distanceToSqr(v) > 1024.0) return false;
        int rank = Justice.rank(c, sp.getUUID());
        // Высокий ранг — житель засекает игрока, дозор заканчивается.
        if (rank >= 4) { v.detectNow(sp, now); return false; }
        // Otherwise the escort continues while the player is near buildings or within 12 blocks
        // (144 squared).
        return Relations.nearBuildings(c, sp.blockPosition()) || sp.distanceToSqr(v) < 144.0;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long now) {
        ticks++;
        // Movement and actions run on every fifth call only; 200 and 100 below are multiples of 5,
        // so those checks still fire.
        if (ticks % 5 != 0) return;
        if (bodyguard) {
            // Наёмник: тихое следование — подойти на 4 блока, встать, смотреть на нанимателя.
            ServerPlayer e = employer(level, target);
            if (e == null) return;
            double d2 = e.distanceToSqr(v);
            // Walks once the employer is beyond 4 blocks (16), a little faster beyond 10 (100);
            // inside 4 blocks it stops and watches.
            if (d2 > 16.0) BehaviorHelper.walkToNow(v, e.blockPosition(), d2 > 100.0 ? 0.65F : 0.6F, 2);
            else {
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                v.getLookControl().setLookAt(e, 30.0F, 30.0F);
            }
            if (ticks % 200 == 0) v.setMood(Mood.HAPPY, 30);
            return;
        }
        ServerPlayer sp = player(level, target);
        ColonyState c = ColonyManager.colonyOf(v);
        if (sp == null || c == null) return;
        v.getLookControl().setLookAt(sp, 30.0F, 30.0F);
        int rank = Justice.rank(c, sp.getUUID());

        double d2 = sp.distanceToSqr(v);
        // Rank 0 or below only follows, stopping within 3 blocks (9 squared).
        if (rank <= 0) {
            // Неподозрительный — просто идти следом, в 3 блоках остановиться.
            if (d2 > 9.0) BehaviorHelper.walkToNow(v, sp.blockPosition(), 0.6F, 2);
            else v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        } else {
            // Подозрительный — встать в 2.5 блоках от игрока со стороны алтаря.
            Vec3 toAltar = Vec3.atCenterOf(c.altarPos).subtract(sp.position());
            // The flattened vector from player to altar puts the spot 2.5 blocks from the player
            // toward the altar; with the altar 10 blocks east the spot is 2.5 blocks east of the
            // player, and with the player over the altar column it falls back to the player's
            // position.
            Vec3 out = new Vec3(toAltar.x, 0.0D, toAltar.z);
            Vec3 spot = out.lengthSqr() > 0.0001D
                ? sp.position().add(out.normalize().scale(2.5D)) : sp.position();
            BlockPos spotPos = BlockPos.containing(spot);
            // Squared 1.5 is about 1.22 blocks of tolerance before walking again.
            if (v.position().distanceToSqr(spot) > 1.5D) {
                BehaviorHelper.walkToNow(v, spotPos, 0.6F, 1);
            } else {
                v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            }
            // Лучник — предупредительный выстрел.
            if (v.getJob() == Job.ARCHER && now - lastArrow >= 200L
                && d2 <= 256.0 && v.getSensing().hasLineOfSight(sp)) {
                // Archers fire at most once per 200 ticks, within 16 blocks (256 squared) and with
                // line of sight.
                lastArrow = now;
                shootWarning(level, v, sp);
            }
        }

        // В пределах 3 блоков: толчок с ранга 2, удар рукой с ранга 3.
        if (d2 <= 9.0) {
            // Shove has its own 40-tick cooldown, so it is attempted on every fifth-tick pass
            // within 3 blocks.
            if (rank >= 2) shove(level, v, c, sp, now);
            // A punch needs this soldier's 60-tick cooldown to be over and the Justice warning
            // record for this player to be older than 60 ticks; markWarned then refreshes that
            // record.
            if (rank >= 3 && now - lastPunch >= 60L
                && !Justice.warnedWithin(c, sp.getUUID(), now, 60L)) {
                lastPunch = now;
                Justice.markWarned(level, c, sp.getUUID(), now);
                punchWarning(level, v, sp, now);
                ColonyManager.get().taunt(level, c, "punch_warning", v, 300L);
            }
        }

        // Attempted every 100 ticks, but say's 300-tick gate limits speech to every 300.
        if (ticks % 100 == 0) say(level, v, c, rank, now);
    }

    // ────────────────────────────────────────────────────────────────
    // ВОЗДЕЙСТВИЕ ОХРАНЫ
    // ────────────────────────────────────────────────────────────────

    /** Толкнуть упирающегося — «место своё знает». Кулдаун против пинг-понга. */
    private void shove(ServerLevel level, WarVillager v, ColonyState c, ServerPlayer sp, long now) {
        if (now - lastShove < 40L) return;
        lastShove = now;
        // Horizontal direction from soldier to player; when the two stand almost on the same spot,
        // no push is applied but the sound and line still play.
        Vec3 away = sp.position().subtract(v.position());
        away = new Vec3(away.x, 0.0D, away.z);
        if (away.lengthSqr() > 0.01D) {
            away = away.normalize();
            sp.push(away.x * 0.35D, 0.1D, away.z * 0.35D);
            // Marks the player's velocity change for sending to the client.
            sp.hurtMarked = true;
        }
        level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_NO,
            SoundSource.NEUTRAL, 0.8F, 0.9F);
        v.say(Speech.phrase(120, Mood.STOP, Mood.NO));
        ColonyManager.get().taunt(level, c, "shove", v, 200L);
    }

    /**
     * Предупредительный удар голой рукой: 1 единица урона, звук, реплика
     * и сообщение игроку.
     */
    public static void punchWarning(ServerLevel level, WarVillager v, ServerPlayer sp, long now) {
        v.bareHands(now + 40L);
        v.stowHand();
        v.swing(net.minecraft.world.InteractionHand.MAIN_HAND);
        // One point of damage, half a heart, attributed as a mob attack by the villager.
        sp.hurtServer(level, level.damageSources().mobAttack(v), 1.0F);
        level.playSound(null, v.blockPosition(), SoundEvents.PLAYER_ATTACK_WEAK,
            SoundSource.NEUTRAL, 1.0F, 1.0F);
        v.say(Speech.phrase(120, Mood.PUNCH, Mood.STOP));
        sp.sendSystemMessage(Component.translatable("elnofen.crime.punch"), true);
    }

    /** Предупредительный выстрел — безвредная стрела мимо. */
    public static void shootWarning(ServerLevel level, WarVillager v, Player p) {
        // Uses the bow from whichever hand holds one, or a fresh bow stack if neither does.
        ItemStack bow = v.getItemInHand(net.minecraft.world.entity.projectile.ProjectileUtil
            .getWeaponHoldingHand(v, i -> i instanceof net.minecraft.world.item.BowItem));
        if (!(bow.getItem() instanceof net.minecraft.world.item.BowItem)) {
            bow = new ItemStack(net.minecraft.world.item.Items.BOW);
        }
        ItemStack ammo = new ItemStack(net.minecraft.world.item.Items.ARROW);
        AbstractArrow a = net.minecraft.world.entity.projectile.ProjectileUtil
            .getMobArrow(v, ammo, 1.0F, bow);
        // The arrow does no base damage and cannot be picked up.
        a.setBaseDamage(0.0D);
        a.pickup = AbstractArrow.Pickup.DISALLOWED;
        // перпендикуляр к линии стрельбы — стрела летит мимо.
        Vec3 to = p.position().subtract(v.position());
        // Rotates the flat line of fire 90 degrees; for a player 10 blocks north, to is (0,0,-10),
        // perp is (10,0,0) and the aim point lies 1.5 blocks east of the player.
        Vec3 perp = new Vec3(-to.z, 0.0D, to.x);
        Vec3 target = perp.lengthSqr() > 0.0001D
            ? p.position().add(perp.normalize().scale(1.5D)) : p.position().add(1.5D, 0.0D, 0.0D);
        double dx = target.x - v.getX();
        // Height is measured from the arrow's spawn point, not from the villager's feet.
        double dy = target.y - a.getY();
        double dz = target.z - v.getZ();
        double hd = Math.sqrt(dx * dx + dz * dz);
        // Adds 0.18 of the horizontal distance to the vertical aim to offset arrow drop, and
        // shoots at speed 1.6 with inaccuracy 0.5.
        net.minecraft.world.entity.projectile.Projectile.spawnProjectileUsingShoot(
            a, level, ammo, dx, dy + hd * 0.18D, dz, 1.6F, 0.5F);
        level.playSound(null, v.blockPosition(), SoundEvents.SKELETON_SHOOT,
            SoundSource.NEUTRAL, 1.0F, 1.1F);
        v.setMood(Mood.ARROW, 30);
        if (p instanceof ServerPlayer sp)
            sp.sendSystemMessage(Component.translatable("elnofen.rel.warning_shot"), true);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long now) {
        // Undoes start's registration and duty claim, clears the per-run target, and erases the
        // walk target so the soldier does not keep walking after the escort ends.
        ESCORTING.remove(v.getId());
        Duty.release(v, Duty.Kind.ESCORT);
        target = null;
        bodyguard = false;
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    /** Оплаченный эскорт: кто нанял и когда контракт кончается (игровые тики). */
    private record Hire(UUID player, long until) {}
}
