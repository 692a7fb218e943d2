/*
 * Sends colony fighters after enemy players and keeps those hunts going. On each tick, a nearby
 * player is hunted only if they are an enemy, within LEASH of the altar, inside the town, known to
 * the colony and allowed by Warnings. Free fighters then fill the per-enemy cap. Every hunt is an
 * entry in rt.enemyHunt, mapping a villager's entity id to the player's UUID. prune drops stale
 * entries before tick counts the slots already taken, and every RETARGET ticks refresh re-aims
 * hunters that lost their target and reports the player's position to the colony.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

import org.slf4j.Logger;

import ru.elnofen.core.ai.Duty;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;

/**
 * Охота на врага.
 *
 * Враг считается НАЙДЕННЫМ, когда его видит хоть кто-то из жителей
 * (сам, либо городу недавно сообщили, где игрок). Только тогда город
 * отправляет на него бойцов — пока игрок у алтаря, в пределах поводка,
 * внутри города и {@link Warnings} разрешают нападение.
 */
public final class EnemyHunt {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Дальше от алтаря охота сама обрывается — город держится дома. */
    private static final double LEASH = 64.0;
    /** Как часто заново переводить охотников на врага. */
    private static final long RETARGET = 100;

    private EnemyHunt() { }

    static void tick(ServerLevel level, ColonyState c, ColonyRuntime rt,
                     List<WarVillager> crew, long time) {
        // Every leash and town check measures from the altar, so nothing runs without one.
        if (c.altarPos == null) return;
        // Pruning first frees the slots of dead or released hunters before they are counted
        // against the cap.
        if (!rt.enemyHunt.isEmpty()) prune(level, c, rt, time);

        var near = rt.nearPlayers(level, c);
        // Decided once per tick so every player in this pass gets the same answer; the timestamp
        // is only advanced after the loop.
        boolean retarget = time - rt.enemyHuntTick >= RETARGET;
        for (var sp : near) {
            if (!enemy(c, sp)) continue;
            if (!sp.blockPosition().closerThan(c.altarPos, LEASH)) continue;
            if (!inTown(c, sp.blockPosition())) continue;
            if (!known(c, crew, sp, time)) continue;           // найден — тогда идём
            if (!Warnings.mayAttack(level, c, null, sp, time)) continue;

            int cap = Balance.huntersPerEnemy(c);
            int have = 0;
            // Counts map entries already aimed at this player, e.g. cap 3 with 2 entries leaves
            // one slot for assign.
            for (UUID who : rt.enemyHunt.values()) if (who.equals(sp.getUUID())) have++;
            if (have < cap) assign(level, c, rt, crew, sp, have, time);

            // Runs whether or not new hunters were added, so existing hunters are kept on target
            // even at full cap.
            if (retarget) refresh(level, c, rt, sp, time);
        }
        if (retarget) rt.enemyHuntTick = time;
    }

    private static boolean enemy(ColonyState c, ServerPlayer sp) {
        return Justice.isEnemy(c, sp.getUUID())
            || Relations.stage(c, sp).atLeast(Relations.Stage.HOSTILE);
    }

    private static boolean inTown(ColonyState c, BlockPos pos) {
        // With a wall radius of 40, anything under 56 blocks from the altar counts as town.
        if (pos.closerThan(c.altarPos, TownPlanner.wallRadius(c) + 16)) return true;
        // Или рядом с одним из строений колонии.
        return Relations.buildingAt(c, pos, 16) != null;
    }

    /** Знает ли город об игроке — то есть виден ли он хоть кому-то. */
    private static boolean known(ColonyState c, List<WarVillager> crew, ServerPlayer sp, long time) {
        // A fresh report counts only if the last reported position is within 16 blocks of where
        // the player stands now.
        if (c.playerReportFresh(time) && c.lastPlayerPos != null
                && c.lastPlayerPos.closerThan(sp.blockPosition(), 16)) return true;
        // Otherwise the player must be detected by at least one villager in the crew.
        for (WarVillager v : crew) if (v.isPlayerDetected(sp)) return true;
        return false;
    }

    private static void assign(ServerLevel level, ColonyState c, ColonyRuntime rt,
                               List<WarVillager> crew, ServerPlayer sp, int have, long time) {
        List<WarVillager> hunters = new ArrayList<>();
        for (WarVillager v : crew) {
            // A villager already hunting anyone is skipped, so each villager holds at most one
            // hunt.
            if (rt.enemyHunt.containsKey(v.getId())) continue;
            if (v.isSleeping() || v.isRetreating() || v.isPanicking() || v.isDisarmed()) continue;
            if (Duty.is(v, Duty.Kind.FIREFIGHT)) continue;          // огонь важнее
            if (rt.fireCrew.containsKey(v.getId())) continue;
            if (Duty.is(v, Duty.Kind.MOBHUNT)) continue;            // уже отстреливает мобов
            if (MobAlert.isRunner(rt, v)) continue;
            // Only war-party jobs and tool-fighting jobs take part.
            if (!v.getJob().isWarParty() && !JobCombat.toolFighter(v.getJob())) continue;
            // Compared squared: candidates must be within 40 blocks.
            if (v.distanceToSqr(sp) > 40.0 * 40.0) continue;
            if (v.isTargetOnCooldown(sp, time)) continue;
            if (!v.canAttack(sp)) continue;
            hunters.add(v);
        }
        if (hunters.isEmpty()) return;
        // War-party villagers come first, then nearer ones, so the cap is filled by the
        // best-placed fighters.
        hunters.sort(Comparator
            .comparingInt((WarVillager v) -> v.getJob().isWarParty() ? 0 : 1)
            .thenComparingDouble(v -> v.distanceToSqr(sp)));

        int cap = Balance.huntersPerEnemy(c);
        for (WarVillager v : hunters) {
            // have starts at the count from tick, so only the remaining slots are filled.
            if (have >= cap) break;
            rt.enemyHunt.put(v.getId(), sp.getUUID());
            have++;
            aim(v, sp, time);
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: охота на врага {}: {} ({}) с {} блоков",
                    c, sp.getName().getString(), v.getVillagerName(), v.getJob(),
                    (int) v.distanceTo(sp));
            }
        }
    }

    /** Бросить охотника на игрока: отметить его замеченным, задать цель атаки и крикнуть. */
    private static void aim(WarVillager v, ServerPlayer sp, long gameTime) {
        // Marking the player detected keeps known() true for the following ticks, so the hunt does
        // not lose its trigger.
        v.detectNow(sp, gameTime);
        v.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, sp);
        v.say(Speech.phrase(100, 120, 60, Mood.SWORD, Mood.PLAYER));
    }

    /** Вести охоту: цель в мозгу может исчезнуть — восстановим и сообщим городу, где игрок. */
    private static void refresh(ServerLevel level, ColonyState c, ColonyRuntime rt,
                                ServerPlayer sp, long time) {
        // Only the first hunter within 32 blocks with line of sight reports, so each refresh sends
        // at most one report per player.
        boolean sighted = false;
        for (var e : rt.enemyHunt.entrySet()) {
            if (!e.getValue().equals(sp.getUUID())) continue;
            if (!(level.getEntity(e.getKey()) instanceof WarVillager v)) continue;
            if (!v.isAlive()) continue;

            if (!sighted && v.distanceToSqr(sp) <= 32.0 * 32.0
                    && v.getSensing().hasLineOfSight(sp)) {
                sighted = true;
                ColonyManager.get().reportPlayer(level, c, sp.blockPosition(), false);
            }

            boolean has = v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).isPresent();
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: охотник {} d={} target={} cantReach={} nav={} panic={} cd={}",
                    c, v.getVillagerName(), (int) v.distanceTo(sp), has,
                    v.getBrain().getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)
                        .map(t -> time - t).orElse(-1L),
                    v.getNavigation().isDone() ? "стоит" : "идёт",
                    v.isPanicking(), v.isTargetOnCooldown(sp, time));
            }
            // Here Warnings gets the actual hunter, unlike the colony-wide check in tick; an
            // existing target memory is left untouched.
            if (!has && !v.isPanicking() && !v.isTargetOnCooldown(sp, time)
                    && v.canAttack(sp)
                    && Warnings.mayAttack(level, c, v, sp, time)) aim(v, sp, time);
        }
    }

    private static void prune(ServerLevel level, ColonyState c, ColonyRuntime rt, long time) {
        var it = rt.enemyHunt.entrySet().iterator();
        while (it.hasNext()) {
            var e = it.next();
            // v is null when the entity is missing or dead, and such entries are always removed.
            WarVillager v = level.getEntity(e.getKey()) instanceof WarVillager w && w.isAlive()
                ? w : null;
            ServerPlayer sp = level.getEntity(e.getValue()) instanceof ServerPlayer p ? p : null;

            // The town and knowledge checks are not repeated here: a running hunt survives the
            // player stepping outside town while still within LEASH.
            boolean gone = sp == null || !Observers.seen(sp) || !enemy(c, sp)
                || !sp.blockPosition().closerThan(c.altarPos, LEASH)
                || !Warnings.mayAttack(level, c, v, sp, time);
            if (v != null && !gone) continue;

            // Only clears the target if it still points at this player, so a hunter that switched
            // targets keeps its new one.
            if (v != null && sp != null
                    && v.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET)
                        .orElse(null) == sp) {
                v.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
            }
            if (NavTuning.DEBUG) {
                LOGGER.info("elnofen[debug] {}: охота на врага снята: охотник {} ({})", c,
                    v == null ? "погиб" : v.getVillagerName(),
                    sp == null ? "игрока нет" : (gone ? "ушёл/прощён" : ""));
            }
            // Removal goes through the iterator so the map can shrink during iteration.
            it.remove();
        }
    }
}
