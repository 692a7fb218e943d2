package ru.elnofen.core.ai.behavior;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Pose;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/**
 * Вечером и на рассвете свободный житель спокойной колонии идёт к горящему костру
 * у таверны (иначе у алтаря) и сидит у него некоторое время.
 *
 * <p>Уступает любому реальному занятию: при тревоге, войне, панике или работе сценка
 * не стартует и прерывается.
 */
public final class CampfireBehavior extends Behavior<WarVillager> {

    /** Сколько сидеть (тиков). */
    private static final int SCENE_TICKS = 700;
    /** Окно вечернего костра, тики дня. */
    private static final long EVENING_FROM = 12_000L;
    private static final long EVENING_TO = 14_500L;
    /** Окно рассветного костра. */
    private static final long DAWN_FROM = 22_500L;
    private static final long DAWN_TO = 23_800L;
    /**
     * Потолок одновременных сценок: доля от населения колонии, зажатая в пределы.
     */
    private static final int MIN_SITTERS = 2;
    private static final int MAX_SITTERS = 4;
    private static final int SITTERS_PER = 6;
    /** Шанс примкнуть на найденном костре: не все у костра сбиваются. */
    private static final float JOIN_CHANCE = 0.35f;
    /**
     * Радиус поиска горящего костра: сначала вокруг таверны, затем вокруг алтаря.
     */
    private static final int SEARCH_RADIUS = 10;
    /**
     * Сколько тиков держать найденную точку в кеше, прежде чем искать заново.
     */
    private static final long SPOT_CACHE_TICKS = 1200L;
    /**
     * Места по кругу вокруг костра: радиус круга и число мест.
     */
    private static final int RING_RADIUS = 2;
    private static final int RING_SEATS = 8;
    /** На каком расстоянии смотрит на ближайшего игрока, иначе в пламя. */
    private static final double PLAYER_LOOK = 6.0;
    /**
     * Настроения сидения у костра; певец всегда поёт, остальные выбирают случайно.
     */
    private static final Mood[] MOODS = {Mood.CALM, Mood.MOON, Mood.MUSIC, Mood.THINK};

    /**
     * Shared by every instance and keyed by colony id, so all villagers of one colony reuse one
     * scan result. Entries are overwritten when they expire and dropped only by resetStatics.
     */
    private static final Map<Integer, Spot> SPOTS = new HashMap<>();

    /** Закэшированная точка и срок её годности. null pos — ничего не нашли. */
    private record Spot(@Nullable BlockPos pos, long until) {}

    public static void resetStatics() {
        SPOTS.clear();
    }

    private BlockPos fire;
    private BlockPos seat;
    private int ticks;
    private int stuck;
    private boolean arrived;
    private boolean done;
    private long nextCheck;
    /** Прошлая точка для сторожа прогресса. */
    private final Vec3[] lastPos = new Vec3[1];

    public CampfireBehavior() {
        // Runs only while there is no attack target. The run is cut off after 300 to 900 ticks, so
        // a short roll can end the scene before SCENE_TICKS.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 300, 900);
    }

    static boolean fireside(ServerLevel level) {
        // Day time is taken modulo 24000 and both windows are inclusive. A clock of 36500 gives
        // 12500, which falls inside the evening window.
        long t = level.getOverworldClockTime() % 24_000L;
        return (t >= EVENING_FROM && t <= EVENING_TO) || (t >= DAWN_FROM && t <= DAWN_TO);
    }

    /** Свободен ли вообще: не на службе, не спит, не занят, не в панике, не отступает и не несёт добычу. */
    static boolean free(WarVillager body) {
        return !body.isOnDuty()
                && !body.isSleeping()
                && !BehaviorHelper.busy(body)
                && !body.isPanicking()
                && !body.isRetreating()
                && !body.needsDeposit();
    }

    /** Колония цела и спокойна: нет войны, тревоги и свежего доклада об игроке. */
    static boolean calm(@Nullable ColonyState colony, long now) {
        return colony != null
                && !colony.destroyed
                && !colony.warActive()
                && !colony.alarmActive(now)
                && !colony.playerReportFresh(now);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager body) {
        long now = level.getGameTime();
        if (now < nextCheck) {
            return false;
        }
        // The next attempt is pushed 200 to 499 ticks ahead before any other check, so a villager
        // that fails does not rescan every tick, and the random spread staggers villagers.
        nextCheck = now + 200L + body.getRandom().nextInt(300);
        if (!fireside(level) || !free(body)) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        if (!calm(colony, now)) {
            return false;
        }
        ColonyManager manager = ColonyManager.get();
        // The cap is one sitter per six living members, clamped to 2..4. With 7 members, 7/6 = 1,
        // which becomes 2. With 30 members, 30/6 = 5, which becomes 4.
        int cap = Math.clamp(manager.aliveMembers(level, colony).size() / SITTERS_PER,
                MIN_SITTERS, MAX_SITTERS);
        // Не больше cap сценок в колонии одновременно.
        if (manager.anticsActive(colony, now) >= cap) {
            return false;
        }
        // This roll passes 35% of the time. Rejected villagers wait for the next nextCheck.
        if (body.getRandom().nextFloat() > JOIN_CHANCE) {
            return false;
        }
        // fire and seat are kept in fields for start and tick, and are valid only while this run
        // lasts.
        this.fire = findFire(level, colony, now);
        if (this.fire == null) {
            return false;
        }
        this.seat = pickSeat(level, fire, body);
        return seat != null;
    }

    /** Ближний горящий костёр у таверны, иначе у алтаря; кеш, чтобы не сканировать на каждом осмотре. */
    static @Nullable BlockPos findFire(ServerLevel level, ColonyState colony, long now) {
        // Without an altar there is no fallback centre. Nothing is cached, so the next call checks
        // again.
        if (colony.altarPos == null) {
            return null;
        }
        Spot cached = SPOTS.get(colony.id);
        // Пустой результат тоже кешируется; потухший костёр сбрасывает кеш.
        if (cached != null && cached.until > now
                && (cached.pos == null || lit(level.getBlockState(cached.pos)))) {
            return cached.pos;
        }
        BlockPos found = null;
        @Nullable Building tavern = colony.nearestBuilding(BuildingType.TAVERN, colony.altarPos, true);
        if (tavern != null) {
            // A tavern fire wins even if a fire near the altar is closer.
            found = scan(level, tavern.center());
        }
        if (found == null) {
            found = scan(level, colony.altarPos);
        }
        // The entry holds for 1200 ticks, whether or not a fire was found.
        SPOTS.put(colony.id, new Spot(found, now + SPOT_CACHE_TICKS));
        return found;
    }

    private static boolean lit(BlockState state) {
        return state.is(Blocks.CAMPFIRE)
                && state.hasProperty(CampfireBlock.LIT)
                && state.getValue(CampfireBlock.LIT);
    }

    /** Ближайший к центру горящий костёр в области вокруг него. */
    private static @Nullable BlockPos scan(ServerLevel level, BlockPos center) {
        // The block scan runs only when ColonyManager.isLoaded accepts the centre.
        if (!ColonyManager.isLoaded(level, center)) {
            return null;
        }
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        BlockPos best = null;
        double bestDistSqr = Double.MAX_VALUE;
        // Scans 21 × 21 columns, 6 blocks tall (dy from −2 to +3), which is 2646 lookups. A tie
        // keeps the first hit because the comparison is strict.
        for (int dx = -SEARCH_RADIUS; dx <= SEARCH_RADIUS; dx++) {
            for (int dz = -SEARCH_RADIUS; dz <= SEARCH_RADIUS; dz++) {
                for (int dy = -2; dy <= 3; dy++) {
                    cursor.set(center.getX() + dx, center.getY() + dy, center.getZ() + dz);
                    if (lit(level.getBlockState(cursor))) {
                        double distSqr = cursor.distSqr(center);
                        if (distSqr < bestDistSqr) {
                            bestDistSqr = distSqr;
                            // The cursor is reused on every step, so the best position must be
                            // copied.
                            best = cursor.immutable();
                        }
                    }
                }
            }
        }
        return best;
    }

    /**
     * Своё место по кругу, сдвинутое от id: кучка сама расходится веером вокруг костра.
     */
    static @Nullable BlockPos pickSeat(ServerLevel level, BlockPos fire, WarVillager body) {
        // floorMod keeps negative ids in 0..7. Villagers whose ids share the same remainder start
        // at the same seat, and seats are not checked for occupancy.
        int offset = Math.floorMod(body.getId(), RING_SEATS);
        for (int i = 0; i < RING_SEATS; i++) {
            // Steps are 45° apart. Offsets are rounded from radius 2, so axis seats sit 2 blocks
            // out and diagonal seats at (±1, ±1). For example, offset 3 gives 135°, which is (−1,
            // +1).
            double angle = (Math.PI / 4.0) * (offset + i);
            BlockPos spot = fire.offset(
                    (int) Math.round(Math.cos(angle) * RING_RADIUS),
                    0,
                    (int) Math.round(Math.sin(angle) * RING_RADIUS));
            if (ColonyManager.standable(level, spot)) {
                return spot;
            }
        }
        return null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long now) {
        // The instance is reused between runs, so all per-run state is reset here.
        done = false;
        arrived = false;
        ticks = 0;
        stuck = 0;
        lastPos[0] = body.position();
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            // This counts toward anticsActive and the cap. It is balanced by anticsEnded in stop.
            ColonyManager.get().anticsStarted(colony, body, now, SCENE_TICKS);
        }
        // Медленно: к огню не бегом.
        BehaviorHelper.walkToNow(body, seat, 0.45f, 0);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
        return !done
                && free(body)
                && calm(ColonyManager.colonyOf(body), now)
                && stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager body, long now) {
        if (!arrived) {
            // Arrival means within 1 block (squared distance 1.0) of the seat's bottom centre.
            if (body.position().distanceToSqr(Vec3.atBottomCenterOf(seat)) > 1.0) {
                stuck = BehaviorHelper.stuckTicks(body, lastPos, stuck);
                BehaviorHelper.walkTo(body, seat, 0.45f, 0);
                return;
            }
            arrived = true;
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            body.getNavigation().stop();
            body.setPose(Pose.CROUCHING);
            body.setMood(Mood.CALM, 60);
        }
        ticks++;
        // Walk targets set by anything else are cleared periodically, so a seated villager stays
        // put.
        if (ticks % 10 == 0) {
            body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        // Костёр греет: понемногу отдыхает.
        body.rest(0.002f);

        ColonyState colony = ColonyManager.colonyOf(body);
        if (ticks % 20 == 0) {
            look(level, body, colony);
        }
        // The phase offsets (50, 45 and 70) keep mood changes, stirring and chatter from landing
        // on the same tick.
        if (ticks % 100 == 50) {
            // Певец поёт, остальные в случайном настроении.
            Mood mood = body.getTrait() == Trait.SINGER
                    ? Mood.MUSIC : MOODS[body.getRandom().nextInt(MOODS.length)];
            body.setMood(mood, 60);
            if (mood == Mood.MUSIC) {
                // Нота только над тем, кто сейчас поёт.
                WorkFx.puff(level, body, ParticleTypes.NOTE,
                        body.getX(), body.getEyeY() + 0.5, body.getZ(), 1, 0.2, 0.1, 0.2, 0d);
            }
        }
        if (ticks % 90 == 45 && body.getRandom().nextFloat() < 0.4f) {
            // Изредка ворошит костёр: жест и искры над кострищем.
            body.swing(InteractionHand.MAIN_HAND);
            WorkFx.puff(level, body, ParticleTypes.LAVA,
                    fire.getX() + 0.5, fire.getY() + 0.6, fire.getZ() + 0.5, 2, 0.2, 0.1, 0.2, 0d);
        }
        if (ticks % 140 == 70 && colony != null) {
            // Реплика у костра одного из трёх видов и голос жителя.
            int roll = body.getRandom().nextInt(3);
            String kind = roll == 0 ? "night" : roll == 1 ? "chatter" : "fireside";
            ColonyManager.get().taunt(level, colony, kind, body, 400L);
            level.playSound(null, body.blockPosition(), SoundEvents.VILLAGER_AMBIENT,
                    SoundSource.NEUTRAL, 0.6f, 0.9f + body.getRandom().nextFloat() * 0.2f);
        }
        // The scene also ends as soon as the time window closes, even before 700 ticks.
        if (ticks >= SCENE_TICKS || !fireside(level)) {
            body.setMood(Mood.TIRED, 40);
            done = true;
        }
    }

    /** Взгляд на ближнего игрока, иначе в пламя. */
    private void look(ServerLevel level, WarVillager body, @Nullable ColonyState colony) {
        if (colony != null) {
            ColonyRuntime runtime = ColonyManager.get().runtime(colony);
            ServerPlayer player = runtime.nearestPlayer(level, colony, body, PLAYER_LOOK);
            if (player != null) {
                body.getLookControl().setLookAt(player, 30f, 30f);
                return;
            }
        }
        body.getLookControl().setLookAt(Vec3.atCenterOf(fire));
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long now) {
        body.setPose(Pose.STANDING);
        body.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        ColonyState colony = ColonyManager.colonyOf(body);
        if (colony != null) {
            ColonyManager.get().anticsEnded(colony, body);
        }
        // Cleared so that a later run cannot reuse a stale fire or seat without passing the start
        // checks.
        fire = null;
        seat = null;
    }
}
