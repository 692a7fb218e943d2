package ru.elnofen.core.ai.behavior;

import java.util.List;
import java.util.Map;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.GuardPosts;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Спарринг двух свободных бойцов колонии в мирное дневное время.
 *
 * <p>Боец подходит к ближайшему свободному напарнику, после чего они по очереди
 * атакуют друг друга; защищающийся со щитом в левой руке блокирует удар.
 * Если рядом есть учёный, оба получают больше тренировочного опыта.
 */
public final class SparringBehavior extends Behavior<WarVillager> {

    /** Длительность сцены тренировки в тиках. */
    private static final int SCENE_TICKS = 120;
    /** Удар — раз в столько тиков. */
    private static final int SWING_EVERY = 16;
    /** Сколько тиков защищающийся держит щит. */
    private static final int SHIELD_TICKS = 10;

    /**
     * Chosen in checkExtraStartConditions, used by start and tick, and cleared in stop.
     */
    private WarVillager partner;
    /** Учёный поблизости, наставляющий пару. */
    private WarVillager mentor;
    /** Квадрат радиуса поиска наставника и напарника. */
    private static final double MENTOR_RANGE_SQ = 144.0;                 // 12 блоков
    /** Тренировочный опыт за спарринг: без наставника и с наставником. */
    private static final int SPAR_XP = 1;
    private static final int SPAR_XP_MENTORED = 2;
    private int ticks;
    private int stuck;
    /**
     * Set once the initiator is within 2.5 blocks. ticks only counts after that, so SCENE_TICKS
     * and the tick-60 reward are measured from arrival.
     */
    private boolean arrived;
    private boolean done;
    /**
     * Game time before which checkExtraStartConditions refuses at once.
     */
    private long nextCheck;
    private final Vec3[] lastPos = new Vec3[1];

    public SparringBehavior() {
        // Starts only while there is no attack target, and runs for 300 ticks, which covers the
        // 120-tick scene after a walk of up to 180 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 300, 300);
    }

    /** Боевые профессии. */
    private static boolean soldier(Job j) {
        return j == Job.GUARD || j == Job.KNIGHT || j == Job.CAPTAIN
                || j == Job.SAPPER || j == Job.ADVENTURER;
    }

    /** Может ли житель сейчас стать напарником по спаррингу. */
    private static boolean freePartner(ColonyState col, ColonyRuntime rt,
                                       WarVillager w) {
        // tick sets the partner on duty, so a villager already sparring as a partner fails this
        // check for other fighters.
        return soldier(w.getJob()) && w.isAlive() && !w.isSleeping()
                && !w.isPanicking() && !w.isRetreating() && !w.isDisarmed()
                && !w.isOnDuty() && !w.tired()
                && !w.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && !BehaviorHelper.busy(w) && !Duty.any(w)
                && !GuardPosts.onAnyDuty(col, w)
                && !rt.anticsUntil.containsKey(w.getId());
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        long now = level.getGameTime();
        if (now < nextCheck) return false;
        // Следующая проверка — через 15–30 секунд.
        nextCheck = now + 300 + v.getRandom().nextInt(300);
        // The delay is set before every other check, so a refusal for any reason also waits out
        // the full interval.
        if (!soldier(v.getJob()) || v.isOnDuty()
                || BehaviorHelper.busy(v) || Duty.any(v) || v.isPanicking()
                || v.isRetreating() || v.isDisarmed() || v.tired()) return false;
        // Только днём.
        if (level.isDarkOutside()) return false;
        ColonyState col = ColonyManager.colonyOf(v);
        if (col == null || col.destroyed || col.warActive() || col.alarmActive(now)
                || col.hostileReportFresh(now)
                || Pursuit.of(col).mode != Pursuit.Mode.NONE) return false;
        // Нужна хотя бы одна тренировочная постройка.
        if (!(col.has(BuildingType.BARRACKS) || col.has(BuildingType.ARCHERY_RANGE)
                || col.has(BuildingType.ADVENTURERS_GUILD)
                || col.has(BuildingType.GUILD_HALL))) return false;
        // Одновременно развлекается не больше шестой части живых жителей (минимум один).
        ColonyManager col2 = ColonyManager.get();
        ColonyRuntime rt = col2.runtime(col);
        List<WarVillager> members = col2.aliveMembers(level, col);
        // For example, 13 alive members give a cap of 2, and 5 give max(1, 0) = 1.
        int cap = Math.max(1, members.size() / 6);
        if (col2.anticsActive(col, now) >= cap) return false;
        // Стартуем лишь с шансом 12%.
        if (v.getRandom().nextFloat() > 0.12f) return false;
        // Ищем наставника и ближайшего свободного напарника.
        {
            partner = null; mentor = null;
            // Starting from the mentor radius means partners farther than 12 blocks are never
            // picked. The strict comparison also excludes one at exactly 12.
            double nearest = MENTOR_RANGE_SQ;
            for (WarVillager w : members) {
                // The first scholar within range becomes mentor, not the nearest one. A villager
                // taken as mentor is not also tested as a partner.
                if (mentor == null && w.getJob() == Job.SCHOLAR
                        && !w.isSleeping()
                        && w.distanceToSqr(v) <= 12.0 * 12.0) mentor = w;  // 12 blocks radius
                else if (w != v && freePartner(col, rt, w)) {
                    double d = w.distanceToSqr(v);
                    if (d < nearest) { nearest = d; partner = w; }
                }
            }
        }
        return partner != null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long gameTime) {
        done = false; arrived = false; ticks = 0; stuck = 0;
        lastPos[0] = v.position();
        ColonyState col = ColonyManager.colonyOf(v);
        ColonyRuntime rt = col == null ? null : ColonyManager.get().runtime(col);
        // Напарник мог стать занят между проверкой и стартом.
        if (rt == null || partner == null || !freePartner(col, rt, partner)
                || !Duty.claim(partner, Duty.Kind.SPAR)) {
            done = true; return;
        }
        ColonyManager.get().anticsStarted(col, v, gameTime, 180);
        ColonyManager.get().anticsStarted(col, partner, gameTime, 180);
        Item weapon = v.bestWeapon();
        if (weapon != null) v.holdTool(weapon);
        BehaviorHelper.walkToNow(v, partner, 0.55f, 1);
        v.setMood(Mood.SWORD, 60);
        partner.setMood(Mood.SWORD, 60);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long gameTime) {
        return !done && partner != null && partner.isAlive()
                && !partner.isSleeping() && !partner.isPanicking()
                && !partner.isRetreating() && Duty.is(partner, Duty.Kind.SPAR)
                && !BehaviorHelper.busy(v) && !Duty.any(v)
                && !v.isPanicking() && !v.isRetreating()
                && !partner.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)
                && stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long gameTime) {
        // Set again every tick, so freePartner keeps rejecting the partner. stop clears the flag
        // unless the partner holds a guard post.
        partner.setOnDuty(true);
        // Сначала подходим к напарнику, он ждёт на месте.
        if (!arrived) {
            // The approach distance is 2.5 blocks. The partner is held in place so it does not
            // wander off meanwhile.
            if (v.distanceToSqr(partner) > 2.5 * 2.5) {
                stuck = BehaviorHelper.stuckTicks(v, lastPos, stuck);
                BehaviorHelper.walkToNow(v, partner, 0.55f, 1);
                hold(partner);
                return;
            }
            // Подошли: останавливаемся, напарник берёт оружие.
            arrived = true;
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            hold(partner);
            Item weapon = partner.bestWeapon();
            if (weapon != null) partner.holdTool(weapon);
        }
        ticks++;
        // Периодически сбрасываем цели ходьбы, чтобы пара не расходилась.
        if (ticks % 5 == 0) { hold(partner); v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET); }
        v.getLookControl().setLookAt(partner, 30f, 30f);
        partner.getLookControl().setLookAt(v, 30f, 30f);

        if (ticks % SWING_EVERY == 0) {
            // Атакуют по очереди.
            WarVillager atk = ticks / SWING_EVERY % 2 == 0 ? v : partner;
            WarVillager def = atk == v ? partner : v;
            atk.swing(InteractionHand.MAIN_HAND);
            // Защищающийся со щитом в левой руке блокирует.
            boolean blocked = def.getOffhandItem().is(Items.SHIELD);
            if (blocked) def.holdShield(gameTime + SHIELD_TICKS);
            // An unblocked swing at a multiple of 32 ticks, which is always the initiator's turn,
            // plays the sweep sound. The partner's unblocked swings play the weak hit.
            level.playSound(null, atk.blockPosition(),
                    blocked ? SoundEvents.SHIELD_BLOCK.value()
                            : ticks % (SWING_EVERY * 2) == 0
                                    ? SoundEvents.PLAYER_ATTACK_SWEEP
                                    : SoundEvents.PLAYER_ATTACK_WEAK,
                    SoundSource.NEUTRAL, 0.6f, 1.1f);
            // Защищающегося слегка отталкивает от атакующего.
            Vec3 push = def.position().subtract(atk.position());
            // Pushes only when the two are more than 0.1 blocks apart, so a near-zero offset never
            // sets a direction.
            if (push.lengthSqr() > 0.01) {
                push = push.normalize();
                def.push(push.x * 0.12, 0.05, push.z * 0.12);
            }
            WorkFx.puff(level, v, ParticleTypes.SWEEP_ATTACK,
                    def.getX(), def.getY(0.6), def.getZ(), 1, 0, 0, 0, 0);
            // Иногда защищающийся показывает настроение: щит или меч.
            if (v.getRandom().nextInt(4) == 0)
                def.setMood(blocked ? Mood.GUARD : Mood.SWORD, 30);
        }

        // Awarded once, in the middle of the scene. A scene cut short before tick 60 gives no
        // drill XP. The mentor must still be alive and within 12 blocks at that moment.
        if (ticks == 60) {
            // Опыт за тренировку; с наставником рядом — больше.
            boolean mentored = mentor != null && mentor.isAlive()
                    && mentor.distanceToSqr(v) <= MENTOR_RANGE_SQ;
            int drillXp = mentored ? SPAR_XP_MENTORED : SPAR_XP;
            v.addDrillXp(drillXp); partner.addDrillXp(drillXp);
            if (mentored) {
                mentor.setMood(Mood.BOOK, 60);
                mentor.getLookControl().setLookAt(v, 30f, 30f);
            }
        }
        // Конец сцены.
        if (ticks >= SCENE_TICKS) {
            ColonyState col = ColonyManager.colonyOf(v);
            // Реплика — лишь в трети случаев.
            if (col != null && v.getRandom().nextInt(3) == 0)
                ColonyManager.get().taunt(level, col, "drill", v, 600);
            v.setMood(Mood.STRONG, 40); partner.setMood(Mood.STRONG, 40);
            // done makes canStillUse fail, which leads to stop.
            done = true;
        }
    }

    /** Останавливает жителя на месте. */
    private void hold(WarVillager w) {
        w.getNavigation().stop();
        w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long gameTime) {
        // stop also runs after start bails out early, so every step here must tolerate a scene
        // that never began.
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState col = ColonyManager.colonyOf(v);
        if (col != null) {
            ColonyManager.get().anticsEnded(col, v);
            if (partner != null) ColonyManager.get().anticsEnded(col, partner);
        }
        if (partner != null) {
            Duty.release(partner, Duty.Kind.SPAR);
            // Опускаем щит партнёра, если спарринг оборвался.
            partner.holdShield(0L);
            if (partner.isUsingItem() && partner.getUsedItemHand() == InteractionHand.OFF_HAND)
                partner.stopUsingItem();
            // Снимаем флаг дежурства, если партнёр не стоит на посту.
            if (!GuardPosts.onAnyDuty(col, partner)) partner.setOnDuty(false);
        }
        v.holdShield(0L);
        partner = null;
        mentor = null;
    }
}
