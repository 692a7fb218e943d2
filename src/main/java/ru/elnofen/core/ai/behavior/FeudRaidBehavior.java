package ru.elnofen.core.ai.behavior;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;

import ru.elnofen.core.ai.BoatNav;
import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.colony.Feud;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Набег в вражде: бойцы, отмеченные {@link Feud#isRaider}, идут к цели
 * {@link Feud#marchTarget}. Пока есть цель атаки, поход не запускается — бой важнее.
 * Когда {@link Feud#isRaider} перестаёт отмечать бойца, поход прекращается.
 */
public final class FeudRaidBehavior extends Behavior<WarVillager> {
    private int ticks;
    private BlockPos last;

    public FeudRaidBehavior() {
        // Cannot start while an attack target is set, and canStillUse stops it once one appears; one
        // run lasts 100 to 6000 ticks.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 6000);
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager entity) {
        return Feud.isRaider(entity) && !entity.isPanicking() && !entity.isRetreating();
    }

    @Override
    protected void start(ServerLevel level, WarVillager entity, long gameTime) {
        ticks = 0;
        last = null;
        // The mood shows for 40 ticks: a bow for archers, a sword for everyone else.
        entity.setMood(entity.getJob() == Job.ARCHER ? Mood.ARROW : Mood.SWORD, 40);
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager entity, long gameTime) {
        return Feud.isRaider(entity) && !entity.isPanicking() && !entity.isRetreating()
                && !entity.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET);
    }

    @Override
    protected void tick(ServerLevel level, WarVillager entity, long gameTime) {
        ticks++;
        // Movement logic runs only every 10 ticks.
        if (ticks % 10 != 0) {
            return;
        }
        // Уже плывём на лодке — не мешаем переправе.
        if (BoatNav.crossing(entity)) {
            return;
        }
        var march = Feud.marchTarget(level, entity);
        if (march == null) {
            return; // цели нет — ждём
        }
        // Within 3 blocks of the target walking stops; the raider waits there.
        if (entity.blockPosition().closerThan(march, 3.0D)) {
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            return;
        }
        // Время от времени пробуем переправу на лодке к цели.
        if (ticks % 60 == 0 && BoatNav.cross(entity, march, null)) {
            return;
        }
        // Путь обновляем, если цель сменилась, пора освежить или пути нет.
        if (march.equals(last) && ticks % 60 != 0
                && entity.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) {
            return;
        }
        last = march;
        BehaviorHelper.walkToNow(entity, march, 0.9F, 2);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager entity, long gameTime) {
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }
}
