package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.level.block.FenceGateBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.behavior.HerdBehavior;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.entity.WarVillager;

/**
 * Смотритель загона: закрывает оставленные открытыми калитки и возвращает отбившуюся
 * скотину обратно в загон.
 */
public final class PenKeeper {

    private PenKeeper() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Раз в сколько тиков обходить загоны.
     */
    public static final long LEASH_INTERVAL = 100L;

    /**
     * Раз в сколько тиков сверять, закрыты ли калитки.
     */
    public static final long GATE_INTERVAL = 100L;

    /**
     * На сколько блоков за границей загона скотина еще не считается сбежавшей.
     */
    public static final double LEASH_SLACK = 3.0;

    /**
     * В каком радиусе от центра загона искать беглецов.
     */
    public static final double LEASH_RADIUS = 48.0;

    /**
     * Сколько голов возвращать в загон за один обход.
     */
    private static final int RETURNS_PER_PASS = 4;

    /**
     * На сколько блоков вокруг калитки искать пастуха.
     */
    private static final double GATE_CLEARANCE = 2.0;

    /**
     * Сколько голов сверх {@link HerdBehavior#capacity capacity} еще допускается при возврате.
     */
    private static final int OVERFLOW = 4;

    public static void tick(ServerLevel level, ColonyState colony, ColonyRuntime rt, long now) {
        // Colonies that are destroyed or own no animal pen do nothing and take nothing from
        // TickBudget.
        if (colony.destroyed || colony.count(BuildingType.ANIMAL_PEN) == 0) {
            return;
        }
        // When TickBudget.take(40) refuses, the whole pass is skipped on this tick, both gates and
        // strays.
        if (!TickBudget.take(40)) {
            return;
        }

        // Калитки сверяются лишь в части каждого периода, со сдвигом по id колонии.
        boolean checkGates = Math.floorMod(now + colony.id * 7L, GATE_INTERVAL) < LEASH_INTERVAL / 5;

        for (Building pen : colony.buildings) {
            if (pen.type != BuildingType.ANIMAL_PEN || !pen.isUsable()) {
                continue;
            }
            // Both the pen origin and its center must be loaded, or the pen is left alone this
            // pass.
            if (!ColonyManager.isLoaded(level, pen.origin) || !ColonyManager.isLoaded(level, pen.center())) {
                continue;
            }
            if (!ColonyManager.planLoaded(level, colony, pen)) {
                continue;
            }
            // Во время перегона стада калитки не трогаем.
            boolean transit = HerdBehavior.inTransit(colony, pen, now);
            // checkGates holds for 20 of every 100 ticks, since floorMod(now + id * 7, 100) must
            // be below 100 / 5. For colony id 3 that is now % 100 in 79..98. During transit the
            // gates are skipped, but strays are still returned.
            if (checkGates && !transit) {
                closeGates(level, colony, pen);
            }
            leash(level, colony, pen, transit);
        }
    }

    /**
     * Закрывает открытые калитки загона, если рядом с ними нет пастуха.
     */
    private static void closeGates(ServerLevel level, ColonyState colony, Building pen) {
        int shut = 0;
        for (BlockPos gate : HerdBehavior.gates(level, colony, pen)) {
            if (!ColonyManager.isLoaded(level, gate)) {
                continue;
            }
            BlockState st = level.getBlockState(gate);
            // Only a fence gate that is currently open is touched; any other block at a gate
            // position stays as it is.
            if (!(st.getBlock() instanceof FenceGateBlock) || !st.hasProperty(FenceGateBlock.OPEN)
                    || !st.getValue(FenceGateBlock.OPEN)) {
                continue;
            }
            // Пастух у калитки — значит, она открыта для него.
            AABB doorway = new AABB(gate).inflate(GATE_CLEARANCE, 1.0, GATE_CLEARANCE);
            // The doorway box reaches 2 blocks sideways and 1 block up and down from the gate. A
            // single living pen farmer inside it keeps the gate open.
            if (level.getEntitiesOfClass(WarVillager.class, doorway,
                    v -> v.isAlive() && herder(level, colony, v)).isEmpty()) {
                // Flag 10 sends the change to clients without the neighbour-update bit.
                level.setBlock(gate, st.setValue(FenceGateBlock.OPEN, false), 10);
                level.playSound(null, gate, SoundEvents.FENCE_GATE_CLOSE, SoundSource.BLOCKS, 1.0F, 1.0F);
                shut++;
            }
        }
        if (Debug.ENABLED && shut > 0) {
            LOGGER.info("elnofen[debug] {}: смотритель загона закрыл ворота {} — {}", colony, pen, shut);
        }
    }

    /**
     * Фермер, чье рабочее место — загон.
     */
    private static boolean herder(ServerLevel level, ColonyState colony, WarVillager v) {
        return v.getJob() == Job.FARMER && Economy.workplace(level, colony, v) == BuildingType.ANIMAL_PEN;
    }

    /**
     * Возвращает отбившуюся скотину загона обратно внутрь: не больше {@link #RETURNS_PER_PASS}
     * голов за обход и не сверх вместимости с запасом {@link #OVERFLOW}.
     */
    private static void leash(ServerLevel level, ColonyState colony, Building pen, boolean transit) {
        AABB interior = HerdBehavior.interior(pen);
        // Animals within 3 blocks outside the interior count as home and are not moved.
        AABB slack = interior.inflate(LEASH_SLACK, LEASH_SLACK, LEASH_SLACK);
        // Strays farther than 48 blocks sideways or 16 up or down from the center are never found.
        AABB search = new AABB(pen.center()).inflate(LEASH_RADIUS, 16.0, LEASH_RADIUS);
        String tag = HerdBehavior.penTag(pen);

        // Своя скотина за пределами загона, кроме уведенной на забой.
        List<Animal> returning = level.getEntitiesOfClass(Animal.class, search,
                a -> a.isAlive() && a.entityTags().contains(tag) && !slack.contains(a.position())
                        && !HerdBehavior.isSlaughtered(a));
        // With no strays nothing else happens, including the adoption below.
        if (returning.isEmpty()) {
            return;
        }

        List<BlockPos> spots = BehaviorHelper.points(level, colony, pen, "pen");
        if (spots.isEmpty()) {
            return;
        }

        // Скотина, уже стоящая внутри, приписывается к загону до подсчета мест.
        List<Animal> kept = level.getEntitiesOfClass(Animal.class, interior,
                a -> a.isAlive() && HerdBehavior.isLivestock(a));
        // Any live livestock inside the interior is adopted, even without this pen's tag, and
        // counts toward capacity.
        for (Animal a : kept) {
            HerdBehavior.adopt(a, pen);
        }
        // Animals standing in the slack band are not counted here.
        int inside = kept.size();
        // A pen with capacity 10 lets inside reach 14.
        int capacity = HerdBehavior.capacity(pen) + OVERFLOW;

        int returned = 0;
        for (Animal a : returning) {
            if (returned >= RETURNS_PER_PASS) {
                break;
            }
            // Во время перегона не трогаем тех, кто уже рядом с загоном.
            if (transit && a.position().closerThan(Vec3.atCenterOf(pen.center()), 8.0)) {
                // Skipped animals do not use up the per-pass limit.
                continue;
            }
            // inside only grows, so once the pen is full no later stray can fit.
            if (inside >= capacity) {
                break;
            }
            from(level, a, spots);
            // Counting each return keeps the later strays of this pass within capacity.
            inside++;
            returned++;
        }
        if (Debug.ENABLED && returned > 0) {
            // The log shows capacity without OVERFLOW, so inside may be above it.
            LOGGER.info("elnofen[debug] {}: смотритель загона вернул скотину {} — {} "
                    + "(беглецов {}, внутри {}/{})", colony, pen, returned, returning.size(), inside,
                    HerdBehavior.capacity(pen));
        }
    }

    /** Переносит животное на случайную точку внутри загона. */
    private static void from(ServerLevel level, Animal stray, List<BlockPos> spots) {
        // spots is never empty here, because leash returns before calling when it is.
        BlockPos spot = spots.get(level.getRandom().nextInt(spots.size()));
        level.sendParticles(ParticleTypes.POOF, stray.getX(), stray.getY() + stray.getBbHeight() * 0.5,
                stray.getZ(), 8, 0.3, 0.3, 0.3, 0.02);

        // Navigation stops first so the animal does not resume its old path after the jump.
        stray.getNavigation().stop();
        stray.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
        // Clearing fall distance keeps any fall built up before the jump from hurting the animal
        // on landing.
        stray.fallDistance = 0.0;

        level.sendParticles(ParticleTypes.POOF, spot.getX() + 0.5, spot.getY() + 0.6, spot.getZ() + 0.5,
                8, 0.3, 0.3, 0.3, 0.02);
        level.playSound(null, spot, SoundEvents.CHICKEN_EGG, SoundSource.NEUTRAL, 0.6f, 0.8f);
    }
}
