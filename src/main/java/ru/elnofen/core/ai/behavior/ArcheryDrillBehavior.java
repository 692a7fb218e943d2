package ru.elnofen.core.ai.behavior;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.item.BowItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyRuntime;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/** Стрельба из лука по мишени.
 *
 *  Лучник стоит на рабочей точке стрельбища и стреляет в ближайшую точку с тегом
 *  {@code target}. При попадании блок-мишень на секунду выдаёт сигнал (power 12 → 0). */
public final class ArcheryDrillBehavior extends WorkAtPointBehavior {

    /** Через сколько тиков после выстрела стрела убирается. */
    private static final long ARROW_TTL = 40L;
    /** Минимальная пауза между выстрелами на одном стрельбище. */
    private static final long RANGE_GAP = 15L;
    /** Сколько стрел одного лучника может быть в полёте одновременно. */
    private static final int OWN_ARROWS = 2;

    /**
     * Nearest point tagged "target", chosen in start(). It stays null when the range has no such
     * point, and then nothing is shot and no signal is given.
     */
    private BlockPos target;

    /** Тик, когда погасить мишень, и тик ожидаемого попадания; -1 — не ждём. */
    private long clearAt = -1L, hitAt = -1L;
    /** Выпущенные стрелы и тики их выстрела; {@link #sweep} убирает стрелы через
     *  {@link #ARROW_TTL} тиков после выстрела, чтоб ничего не копилось. */
    private final List<AbstractArrow> arrows = new ArrayList<>();
    /**
     * Parallel to arrows, where index i is the shot tick of arrows.get(i). Both lists must always
     * be added to and removed from together.
     */
    private final List<Long> shotAt = new ArrayList<>();

    public ArcheryDrillBehavior() {
        super(Job.ARCHER, BuildingType.ARCHERY_RANGE, "work", 60, 300, 1200);
    }

    /** Только в мирное время: днём, без тревоги, войны и погони. */
    @Override
    protected boolean extraConditions(ServerLevel level, WarVillager body, ColonyState c) {
        long now = level.getGameTime();
        return !body.isOnDuty() && !body.isDisarmed() && !body.tired()
                && !level.isDarkOutside()
                && !c.hostileReportFresh(now) && !c.alarmActive(now) && !c.warActive()
                && Pursuit.of(c).mode == Pursuit.Mode.NONE;
    }

    @Override
    protected void start(ServerLevel level, WarVillager body, long now) {
        super.start(level, body, now);
        // The instance is reused between runs, so the state from the previous run is cleared
        // before the new target is chosen.
        target = null;
        clearAt = -1L;
        hitAt = -1L;
        // Мишень — ближайшая к рабочей точке точка с тегом target.
        ColonyState c = ColonyManager.colonyOf(body);
        List<BlockPos> pts = BehaviorHelper.points(level, c, building, "target");
        // Compared as squared distances, which keeps the same order without a sqrt. The strict <
        // keeps the first of equally near points.
        double bd = Double.MAX_VALUE;
        for (BlockPos p : pts) {
            double d = p.distSqr(spot);
            if (d < bd) {
                bd = d;
                target = p;
            }
        }
    }

    /** Прерываем стрельбище ночью, на дежурстве и без оружия. */
    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager body, long now) {
        return super.canStillUse(level, body, now)
                && !body.isOnDuty() && !body.isDisarmed() && !level.isDarkOutside();
    }

    @Override
    protected void working(ServerLevel level, WarVillager body, ColonyState c) {
        long now = level.getGameTime();
        // Лучник стоит на рабочей позиции и смотрит на мишень.
        if (target != null && ((timer % 10) == 0)) body.getLookControl()
                .setLookAt(target.getX() + 0.5, target.getY() + 0.5, target.getZ() + 0.5);
        body.workMood(Mood.ARROW);
        // Убираем старые стрелы, затем отрабатываем попадание и сброс мишени.
        sweep(now);
        // Only one hit is pending at a time, so a later shot overwrites hitAt. The hit runs before
        // the clear check, so a clearAt that hit() sets now+20 cannot fire on the same tick.
        if (hitAt > 0L && now >= hitAt) { hitAt = -1L; hit(level, body); }
        if (clearAt > 0L && now >= clearAt) { clearAt = -1L; power(level, 0); }
    }

    /** Убирает стрелы, которые исчезли или летят дольше {@link #ARROW_TTL} тиков. */
    private void sweep(long now) {
        Iterator<AbstractArrow> it = arrows.iterator();
        // i follows the iterator's position in shotAt. After a removal the next element shifts
        // into i, so i is not advanced.
        int i = 0;
        while (it.hasNext()) {
            AbstractArrow a = it.next();
            long shot = shotAt.get(i);
            // An arrow shot at tick 100 is kept through tick 139 and removed at tick 140.
            if (a.isAlive() && now - shot < ARROW_TTL) {
                i++;
                continue;
            }
            if (a.isAlive()) a.discard();
            it.remove();
            // i is an int, so this is List.remove(int), which removes by index and not the Long
            // value.
            shotAt.remove(i);
        }
    }

    /** Стреляем, если в полёте меньше {@link #OWN_ARROWS} стрел и с последнего выстрела
     *  на этом стрельбище прошло не меньше {@link #RANGE_GAP} тиков. */
    @Override
    protected void work(ServerLevel level, WarVillager body, ColonyState c) {
        long now = level.getGameTime();
        // Кулдаун — общий по стрельбищу для всех лучников.
        if (target != null && arrows.size() < OWN_ARROWS) {
            // The cooldown is shared by every archer of the range, keyed by building id.
            // OWN_ARROWS counts only this archer's arrows.
            ColonyRuntime rt = ColonyManager.get().runtime(c);
            Long last = rt.rangeShotTick.get(building.id);
            if (last == null || now - last >= RANGE_GAP) {
                // The tick is stored before shooting, so other archers checking later in the same
                // tick see the cooldown. A null value means no shot has been made on this range
                // yet.
                rt.rangeShotTick.put(building.id, now);
                shoot(level, body, now);
            }
        }
    }

    /** Выстрел стрелы ванильным путём: без урона и без возможности подобрать стрелу. */
    private void shoot(ServerLevel level, WarVillager body, long now) {
        ItemStack arrow = new ItemStack(Items.ARROW);
        ItemStack bow = body.getMainHandItem();
        // The bow is passed only when the main hand holds a BowItem, otherwise null.
        AbstractArrow entity = ProjectileUtil.getMobArrow(body, arrow, 0f,
                bow.getItem() instanceof BowItem ? bow : null);
        entity.pickup = AbstractArrow.Pickup.DISALLOWED;
        entity.setBaseDamage(0.0);
        Vec3 dst = Vec3.atCenterOf(this.target);
        // dx and dz are measured from the archer, but dy from the arrow's spawn height. dist is
        // the horizontal distance only.
        double dx = dst.x - body.getX(), dy = dst.y - entity.getY(), dz = dst.z - body.getZ();
        double dist = Math.sqrt(dx * dx + dz * dz);
        // The aim is raised in proportion to range: 20 blocks adds 1.2 to dy. Speed is 1.6 and
        // inaccuracy 2.0.
        Projectile.spawnProjectileUsingShoot(entity, level, arrow, dx, dy + dist * 0.06, dz, 1.6f, 2.0f);
        arrows.add(entity);
        shotAt.add(now);
        body.swingAndSound(level, SoundEvents.ARROW_SHOOT,
                0.9f + body.getRandom().nextFloat() * 0.2f);
        // Время полёта в тиках: дистанция / скорость стрелы, не меньше 3 тиков.
        hitAt = now + Math.max(3L, Math.round(dist / 1.6));
    }

    /** Исход выстрела: попадание с шансом 2/3. При попадании мишень выдаёт сигнал
     *  на 20 тиков, иногда лучник получает опыт. */
    private void hit(ServerLevel level, WarVillager body) {
        if (target == null) return;
        Vec3 c = Vec3.atCenterOf(this.target);
        // nextInt(3) gives 0, 1 or 2. Only 0 misses, so 2 of 3 shots hit.
        boolean in = body.getRandom().nextInt(3) > 0;
        WorkFx.puff(level, body,
                ParticleTypes.CRIT, c.x, c.y, c.z - 0.4, in ? 8 : 3, 0.15, 0.15, 0.05, 0.05);
        level.playSound(null, target, SoundEvents.ARROW_HIT, SoundSource.NEUTRAL,
                0.7f, in ? 1.3f : 0.9f);
        if (in) {
            power(level, 12);
            // 1 секунда сигнала.
            clearAt = level.getGameTime() + 20L;
            // XP не за каждое попадание.
            if ((timer % (interval * 4)) < interval) {
                body.addDrillXp(1);
                body.setMood(Mood.STAR, 40);
            }
        }
    }

    /** Выставляет силу сигнала у блока-мишени, если чанк загружен и там стоит мишень. */
    private void power(ServerLevel level, int v) {
        if (target == null || !ColonyManager.isLoaded(level, target)) return;
        BlockState st = level.getBlockState(target);
        if (!st.is(Blocks.TARGET)) return;
        // The block is only set when the power differs, which avoids redundant block updates. Flag
        // 3 notifies neighbours and clients.
        if (st.getValue(BlockStateProperties.POWER) != v) {
            level.setBlock(target, st.setValue(BlockStateProperties.POWER, v), 3);
        }
    }

    @Override
    protected void stop(ServerLevel level, WarVillager body, long now) {
        // A pending clear would never run once working() stops, so the target is switched off
        // here.
        if (clearAt > 0L) power(level, 0);
        for (AbstractArrow a : arrows) if (a.isAlive()) a.discard();
        arrows.clear();
        shotAt.clear();
        clearAt = -1L;
        hitAt = -1L;
        target = null;
        super.stop(level, body, now);
    }
}
