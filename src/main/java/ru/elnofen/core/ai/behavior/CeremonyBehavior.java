/*
 * Drives a villager's part in a colony ceremony while it has no attack target. It picks a standing
 * point from the rite's route, rotating ring or assigned spot, walks there, and then plays kind-
 * and variant-specific gestures, particles and sounds. start sets the role flags and the first
 * goal, tick re-evaluates the goal every tick and runs the matching routine, and stop leaves the
 * rite and clears the hand. The rite itself is looked up anew through Ceremonies each tick. The
 * per-villager fields below hold state for one run, so start resets them and stop clears them.
 */
package ru.elnofen.core.ai.behavior;

import it.unimi.dsi.fastutil.ints.IntList;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.projectile.FireworkRocketEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.FireworkExplosion;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.ai.behavior.util.BehaviorHelper;
import ru.elnofen.core.ai.behavior.util.WorkFx;
import ru.elnofen.core.colony.Ceremonies;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

/**
 * Участие жителя в обряде: дойти до своего места (точки маршрута, слота на кругу
 * или своего места у центра) и там исполнять действия по виду и варианту обряда.
 * Работает, только пока нет цели для атаки.
 */
public final class CeremonyBehavior extends Behavior<WarVillager> {

    /**
     * Sixteen semitone offsets that melody() turns into pitches, where 12 maps to pitch 1.0; the
     * step index wraps around this array.
     */
    private static final int[] MELODY = {6, 8, 10, 13, 10, 8, 6, 3, 6, 8, 10, 8, 6, 1, 3, 6};
    /**
     * RGB colour values from which firework() draws the main and fade colours at random.
     */
    private static final int[] FIREWORK_COLORS = {
            0xE03030, 0xF0C020, 0x40D070, 0x60A8FF, 0xFFFFFF, 0xC040E0
    };

    /**
     * Current walk goal; null means no goal yet, which forces tick to set one and start walking.
     */
    private BlockPos spot;
    /**
     * Set once within 1.5 blocks of spot, and cleared when the goal changes or the villager drifts
     * more than 3 blocks away. The gap between the two distances stops it flickering near the
     * edge.
     */
    private boolean arrived;
    /**
     * Ticks since start; every cadence below is a modulo of this counter.
     */
    private int ticks;
    /**
     * Stuck estimate accumulated every 10 ticks while walking; canStillUse ends the behavior once
     * it reaches 200.
     */
    private int stuck;
    /**
     * Body yaw taken on arrival, used as the centre that the sways oscillate around.
     */
    private float baseYaw;
    private boolean torch;
    private boolean armed;
    /**
     * One-element holder for the last position, so BehaviorHelper.stuckTicks receives the holder
     * rather than a bare position.
     */
    private final Vec3[] lastPos = new Vec3[1];

    public CeremonyBehavior() {
        // Entry condition is that ATTACK_TARGET is absent; 100 and 1000 are the min and max run
        // durations that Behavior takes.
        super(Map.of(MemoryModuleType.ATTACK_TARGET, MemoryStatus.VALUE_ABSENT), 100, 1000);
    }

    /**
     * Start requires a brain tick that is a multiple of 10, a villager that is not busy,
     * panicking, retreating or on duty, and a spot assigned by Ceremonies.
     */
    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, WarVillager v) {
        // Проверяем раз в 10 тиков мозга; нужен свободный житель и место в обряде.
        return v.brainTicks() % 10 == 0
                && !BehaviorHelper.busy(v)
                && !v.isPanicking() && !v.isRetreating() && !v.isOnDuty()
                && Ceremonies.spotFor(v) != null;
    }

    @Override
    protected void start(ServerLevel level, WarVillager v, long gameTime) {
        // Reset all per-run state, because the same instance is reused across runs.
        this.arrived = false;
        this.ticks = 0;
        this.stuck = 0;
        this.spot = null;
        this.lastPos[0] = v.position();

        Ceremonies.Rite rite = Ceremonies.riteOf(v);
        // With no rite the early return leaves spot null; tick then returns at once and
        // canStillUse ends the run.
        if (rite == null) {
            return;
        }
        this.torch = Ceremonies.holdsTorch(rite, v.getId());
        // Drummers and parade members carry a weapon; torch holders are decided per villager id by
        // Ceremonies.
        this.armed = rite.kind == Ceremonies.Kind.DRUMS || rite.kind == Ceremonies.Kind.PARADE;
        equip(v);

        // The rite leader gets STAR, and everyone else gets the mood Ceremonies gives for the rite
        // kind.
        v.setMood(v.getId() == rite.leaderId ? Mood.STAR : Ceremonies.mood(rite.kind), 60);
        BlockPos spot = goal(rite, v, level.getGameTime());
        this.spot = spot;
        BehaviorHelper.walkToNow(v, spot, speed(rite), 0);
    }

    /**
     * Факел, оружие или пустая рука — в зависимости от роли в обряде.
     */
    private void equip(WarVillager v) {
        // Priority is torch first, then weapon, then an empty hand. An armed villager only draws a
        // weapon when the hand is empty, so an item already held is kept.
        ItemStack hand = v.getMainHandItem();
        if (torch) {
            if (!hand.is(Items.TORCH)) {
                v.holdDisplay(new ItemStack(Items.TORCH));
            }
        } else if (armed) {
            if (hand.isEmpty()) {
                Item weapon = v.bestWeapon();
                if (weapon != null) {
                    v.holdTool(weapon);
                }
            }
        } else if (!hand.isEmpty()) {
            v.stowHand();
        }
    }

    /** Парад идёт медленнее остальных обрядов. */
    private static float speed(Ceremonies.Rite rite) {
        return rite.kind == Ceremonies.Kind.PARADE ? 0.45F : 0.6F;
    }

    /**
     * Где стоять сейчас: точка маршрута текущей фазы, иначе сдвигающийся со временем
     * слот на кругу ({@code ring}), иначе своё место или центр обряда.
     */
    private BlockPos goal(Ceremonies.Rite rite, WarVillager v, long gameTime) {
        // Resolution order: a route point for the current phase, then a rotating ring slot, then
        // the villager's own spot, then the rite centre.
        int id = v.getId();
        List<BlockPos> path = rite.path.get(id);
        if (path != null && !path.isEmpty()) {
            int s = rite.phase(gameTime);
            // Once the phase index passes the end of the route, the villager falls through to the
            // ring or spot logic.
            if (s < path.size()) {
                return path.get(s);
            }
        }
        // Only variant 1 of CHANT and DRUMS uses the ring, and the leader and drummers stay on
        // their own spots even then.
        boolean ringAllowed = (rite.kind == Ceremonies.Kind.CHANT && rite.variant == 1)
                || (rite.kind == Ceremonies.Kind.DRUMS && rite.variant == 1);
        if (ringAllowed && id != rite.leaderId && rite.role(id) != Ceremonies.Role.DRUMMER
                && !rite.ring.isEmpty()) {
            int period = rite.kind == Ceremonies.Kind.DRUMS ? 25 : 40;
            int size = rite.ring.size();
            // The slot advances one ring position per period. Example: slot 2 on an 8-slot chant
            // ring, 100 ticks after the start, gives shift 100/40 = 2 and index (2+2) mod 8 = 4.
            // floorMod keeps the index non-negative.
            int shift = (int) ((gameTime - rite.started) / period);
            return rite.ring.get(Math.floorMod(rite.slot(id) + shift, size));
        }
        BlockPos home = rite.spots.get(id);
        // A villager with no spot of its own stands at the rite centre.
        return home != null ? home : rite.center;
    }

    @Override
    protected boolean canStillUse(ServerLevel level, WarVillager v, long gameTime) {
        // Continuation rechecks that the rite still exists, the villager is not busy, panicking or
        // retreating, and the stuck limit has not been reached.
        return Ceremonies.riteOf(v) != null
                && !BehaviorHelper.busy(v) && !v.isPanicking() && !v.isRetreating()
                && this.stuck < 200;
    }

    @Override
    protected void tick(ServerLevel level, WarVillager v, long gameTime) {
        // The rite is fetched again each tick, so a rite that has ended stops the actions before
        // canStillUse is next checked.
        Ceremonies.Rite rite = Ceremonies.riteOf(v);
        if (rite == null) {
            return;
        }
        this.ticks++;

        // Раз в секунду поправляем то, что в руке.
        if (this.ticks % 20 == 0) {
            // Re-applying equipment every second restores the torch or weapon if something else
            // changed the hand.
            equip(v);
        }

        // Цель сменилась — идём к новой заново.
        BlockPos spot = goal(rite, v, gameTime);
        // Comparing with the stored goal picks up phase advances and ring rotation. A new goal
        // resets arrival and the stuck counter and starts a fresh walk.
        if (this.spot == null || !spot.equals(this.spot)) {
            this.spot = spot;
            this.arrived = false;
            this.stuck = 0;
            BehaviorHelper.walkToNow(v, spot, speed(rite), 0);
        } else if (this.arrived && v.position().distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5) > 9.0) {
            // Отошли дальше трёх блоков от места — возвращаемся.
            this.arrived = false;
            BehaviorHelper.walkToNow(v, spot, speed(rite), 0);
        }

        // Only the role and musician flags are passed on; each routine decides from them who plays
        // sounds.
        int id = v.getId();
        Ceremonies.Role role = rite.role(id);
        boolean musician = id == rite.musicianId;
        Vec3 at = Vec3.atCenterOf(rite.center);

        if (!this.arrived) {
            // Distance is measured to the block's horizontal centre at its base height. The
            // squared threshold 2.25 means 1.5 blocks.
            double dist = v.position().distanceToSqr(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
            if (dist > 1.5 * 1.5) {
                if (this.ticks % 10 == 0) {
                    // The stuck estimate from the helper plus 9 is stored on each 10-tick check,
                    // and the walk target is refreshed at the same cadence.
                    this.stuck = BehaviorHelper.stuckTicks(v, this.lastPos, this.stuck) + 9;
                    BehaviorHelper.walkTo(v, spot, speed(rite), 0);
                }
                // While walking, only the marching effects run, and the return skips the
                // stationary routines.
                marching(level, v, rite, role, musician);
                return;
            }
            this.arrived = true;
            // Clearing the walk target and stopping navigation keeps leftover pathing from pulling
            // the villager off its spot.
            v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            v.getNavigation().stop();
            v.getLookControl().setLookAt(at);
            // Yaw is captured right after turning toward the centre, so the sways oscillate around
            // that direction.
            this.baseYaw = v.getYRot();
        }

        // Пока маршрут не пройден, житель стоит на его точке.
        List<BlockPos> mine = rite.path.get(id);
        // A villager with an unfinished route stays in the standing routine. The kind-specific
        // actions begin only after the last route point.
        boolean standing = mine != null && rite.phase(gameTime) < mine.size();

        boolean leader = id == rite.leaderId;
        if (standing) {
            standing(level, v, rite, role, musician, at);
        } else {
            switch (rite.kind) {
                // FOUNDING shares the festival routine.
                case FESTIVAL, FOUNDING -> festival(level, v, rite, role, musician, leader, at);
                case CHANT -> chant(level, v, rite, role, musician, leader, at);
                case DRUMS -> drums(level, v, rite, role, musician, leader, at);
                case PARADE -> parade(level, v, rite, role, musician, leader, at);
            }
        }
    }

    /** По дороге к месту: пламя у факельщика, на параде — взмахи и барабан. */
    private void marching(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role, boolean musician) {
        // Torch flame every 12 ticks, at the same height and spread as the other flame puffs.
        if (this.torch && this.ticks % 12 == 0) {
            WorkFx.puff(level, v, ParticleTypes.FLAME, v.getX(), v.getEyeY() + 0.4, v.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
        }
        // In phase 0 of a parade there are no swings or drumbeats on the way.
        if (rite.kind == Ceremonies.Kind.PARADE && rite.phase(level.getGameTime()) >= 1) {
            // Взмах раз в секунду, музыкант бьёт в барабан на ходу.
            if (this.ticks % 20 == 0) {
                v.swing(InteractionHand.MAIN_HAND);
            }
            if (musician && this.ticks % 10 == 0) {
                // Beats every 10 ticks alternate between pitches 0.7 and 1.0 and sound at the
                // villager's own position, so they move with the march.
                drum(level, v.blockPosition(), 4.0F, (this.ticks / 10) % 2 == 0 ? 0.7F : 1.0F);
            }
        }
    }

    /** На точке маршрута: смотрят на центр и ждут следующей фазы. */
    private void standing(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role,
                          boolean musician, Vec3 at) {
        v.getLookControl().setLookAt(at);
        if (this.torch && this.ticks % 12 == 0) {
            WorkFx.puff(level, v, ParticleTypes.FLAME, v.getX(), v.getEyeY() + 0.4, v.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
        }
        // The parade musician keeps a slower beat, once per second at pitch 0.7, while waiting at
        // a route point.
        if (musician && rite.kind == Ceremonies.Kind.PARADE && this.ticks % 20 == 0) {
            drum(level, v.blockPosition(), 4.0F, 0.7F);
        }
    }

    /** Пение: раскачивание, частицы и мелодия у музыканта. */
    private void chant(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role,
                       boolean musician, boolean leader, Vec3 at) {
        v.getLookControl().setLookAt(at);
        switch (rite.variant) {
            case 0 -> {
                // Медленное раскачивание, колокол у музыканта.
                v.setYBodyRot(this.baseYaw + Mth.sin(this.ticks / 14.0F) * 6.0F);
                if (this.ticks % 30 == 10) {
                    WorkFx.puff(level, v, ParticleTypes.SOUL, v.getX(), v.getEyeY() + 0.5, v.getZ(), 1, 0.15, 0.1, 0.15, 0.02);
                }
                if (musician && this.ticks % 40 == 0) {
                    level.playSound(null, rite.center, SoundEvents.NOTE_BLOCK_BELL.value(),
                            SoundSource.NEUTRAL, 3.0F, 0.55F);
                }
            }
            case 1 -> {
                // Без раскачивания; музыкант играет мелодию.
                if (this.ticks % 25 == 0) {
                    WorkFx.puff(level, v, ParticleTypes.NOTE, v.getX(), v.getEyeY() + 0.6, v.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
                }
                if (musician && this.ticks % 10 == 0) {
                    // A melody step every 10 ticks covers the 16 notes in 160 ticks.
                    melody(level, rite.center, SoundEvents.NOTE_BLOCK_CHIME.value(), 2.5F, this.ticks / 10);
                }
            }
            default -> {
                // Быстрое и широкое раскачивание.
                v.setYBodyRot(this.baseYaw + Mth.sin(this.ticks / 8.0F) * 12.0F);
                if (this.torch && this.ticks % 12 == 0) {
                    WorkFx.puff(level, v, ParticleTypes.FLAME, v.getX(), v.getEyeY() + 0.4, v.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
                }
                if (this.ticks % 25 == 5) {
                    WorkFx.puff(level, v, ParticleTypes.NOTE, v.getX(), v.getEyeY() + 0.6, v.getZ(), 1, 0.2, 0.1, 0.2, 0.0);
                }
                if (musician && this.ticks % 12 == 0) {
                    melody(level, rite.center, SoundEvents.NOTE_BLOCK_CHIME.value(), 2.5F, this.ticks / 12);
                }
            }
        }

        // Mood is refreshed every 100 ticks, offset by 50. The leader shows STAR and the others
        // show MUSIC.
        if (this.ticks % 100 == 50) {
            v.setMood(leader ? Mood.STAR : Mood.MUSIC, 60);
        }
    }

    private void drums(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role,
                       boolean musician, boolean leader, Vec3 at) {
        v.getLookControl().setLookAt(at);
        switch (rite.variant) {
            case 0 -> {
                // Взмах раз в секунду, прыжок раз в две.
                if (this.ticks % 20 == 0) {
                    v.swing(InteractionHand.MAIN_HAND);
                }
                if (this.ticks % 40 == 0) {
                    v.getJumpControl().jump();
                }
                if (musician && this.ticks % 10 == 0) {
                    // The musician beats every 10 ticks at the rite centre, alternating pitch. The
                    // others give a quiet 1.0-volume hit at their own position on the off
                    // half-second.
                    drum(level, rite.center, 4.0F, (this.ticks / 10) % 2 == 0 ? 0.7F : 1.0F);
                } else if (!musician && this.ticks % 20 == 10) {
                    drum(level, v.blockPosition(), 1.0F, 1.0F);
                }
            }
            case 1 -> {
                // Пламя у факельщиков; музыкант прыгает в такт барабану.
                if (this.torch && this.ticks % 8 == 0) {
                    WorkFx.puff(level, v, ParticleTypes.FLAME, v.getX(), v.getEyeY() + 0.4, v.getZ(), 1, 0.1, 0.1, 0.1, 0.0);
                }
                if (musician && this.ticks % 10 == 0) {
                    v.getJumpControl().jump();
                    // Every fourth beat, that is every 40 ticks, is lower at pitch 0.6, and the
                    // musician jumps on every beat.
                    drum(level, rite.center, 4.0F, (this.ticks / 10) % 4 == 0 ? 0.6F : 1.0F);
                }
            }
            default -> {
                // Взмах с возгласом раз в две секунды; ведущий машет ещё и между ними.
                if (this.ticks % 40 == 0) {
                    v.swing(InteractionHand.MAIN_HAND);
                    level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_YES,
                            SoundSource.NEUTRAL, 1.0F, leader ? 0.8F : 1.0F);
                    if (musician) {
                        drum(level, rite.center, 4.0F, 0.7F);
                    }
                }
                if (leader && this.ticks % 40 == 20) {
                    v.swing(InteractionHand.MAIN_HAND);
                }
            }
        }

        // Mood SWORD is refreshed every 80 ticks, offset by 20.
        if (this.ticks % 80 == 20) {
            v.setMood(Mood.SWORD, 60);
        }
    }

    private void festival(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role,
                          boolean musician, boolean leader, Vec3 at) {
        // Факельщики во втором варианте не прыгают, а стоят и покачиваются.
        boolean kept = rite.variant == 1 && this.torch;
        // kept is true only for torch holders in variant 1. Everyone else jumps every 10 ticks and
        // turns 45° each time, so eight jumps make a full circle.
        if (kept) {
            v.getLookControl().setLookAt(at);
            v.setYBodyRot(this.baseYaw + Mth.sin(this.ticks / 10.0F) * 8.0F);
            if (this.ticks % 8 == 0) {
                WorkFx.puff(level, v, ParticleTypes.FLAME, v.getX(), v.getEyeY() + 0.4, v.getZ(), 2, 0.15, 0.15, 0.15, 0.01);
            }
        } else if (this.ticks % 10 == 0) {
            // Прыжок с поворотом на 45°.
            v.getJumpControl().jump();
            v.setYRot(v.getYRot() + 45.0F);
        }

        switch (rite.variant) {
            case 0 -> {
                if (this.ticks % 20 == 5) {
                    WorkFx.puff(level, v, ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getEyeY() + 0.5, v.getZ(), 2, 0.3, 0.2, 0.3, 0.0);
                }
                // In variant 0 the musician launches a rocket every 60 ticks, offset by 30.
                if (musician && this.ticks % 60 == 30) {
                    firework(level, rite.center);
                }
            }
            case 1 -> {
                if (musician && this.ticks % 40 == 0) {
                    level.playSound(null, rite.center, SoundEvents.CAMPFIRE_CRACKLE, SoundSource.NEUTRAL, 2.0F, 0.9F);
                }
                // In variant 1, smoke comes only from the jumping villagers, since torch holders
                // already make flame.
                if (!kept && this.ticks % 30 == 0) {
                    WorkFx.puff(level, v, ParticleTypes.CAMPFIRE_COSY_SMOKE, v.getX(), v.getY() + 0.3, v.getZ(), 1, 0.3, 0.1, 0.3, 0.01);
                }
            }
            default -> {
                if (this.ticks % 30 == 0) {
                    WorkFx.puff(level, v, ParticleTypes.CAMPFIRE_COSY_SMOKE, v.getX(), v.getY() + 0.3, v.getZ(), 1, 0.3, 0.1, 0.3, 0.01);
                }
            }
        }
        if (musician && this.ticks % 12 == 0) {
            melody(level, rite.center, SoundEvents.NOTE_BLOCK_BANJO.value(), 3.0F, this.ticks / 12);
        }
        // In variants other than 0 the leader launches a rocket every 80 ticks, offset by 40.
        if (leader && rite.variant != 0 && this.ticks % 80 == 40) {
            firework(level, rite.center);
        }

        if (this.ticks % 100 == 40) {
            v.setMood(leader ? Mood.STAR : Mood.PARTY, 60);
        }
    }

    private void parade(ServerLevel level, WarVillager v, Ceremonies.Rite rite, Ceremonies.Role role,
                        boolean musician, boolean leader, Vec3 at) {
        v.getLookControl().setLookAt(at);
        if (this.ticks % 20 == 0) {
            v.swing(InteractionHand.MAIN_HAND);
        }
        if (this.ticks % 60 == 0) {
            // The leader's cheer is lower, at 0.8, and the others' is higher, at 1.1.
            level.playSound(null, v.blockPosition(), SoundEvents.VILLAGER_YES, SoundSource.NEUTRAL, 1.0F, leader ? 0.8F : 1.1F);
        }
        if (this.ticks % 20 == 10) {
            WorkFx.puff(level, v, ParticleTypes.HAPPY_VILLAGER, v.getX(), v.getEyeY() + 0.5, v.getZ(), 1, 0.3, 0.2, 0.3, 0.0);
        }
        if (musician && this.ticks % 10 == 0) {
            drum(level, rite.center, 4.0F, (this.ticks / 10) % 2 == 0 ? 0.7F : 1.0F);
        }
        // Every parade participant, not only the leader, shows STAR.
        if (this.ticks % 100 == 40) {
            v.setMood(Mood.STAR, 60);
        }
    }

    /** Удар басового барабана. */
    private void drum(ServerLevel level, BlockPos at, float volume, float pitch) {
        level.playSound(null, at, SoundEvents.NOTE_BLOCK_BASEDRUM.value(), SoundSource.NEUTRAL, volume, pitch);
    }

    private void melody(ServerLevel level, BlockPos at, SoundEvent instrument, float volume, int step) {
        // Example: step 13 gives note 1 and pitch 2^(-11/12) ≈ 0.53, note 12 gives 1.0, and note 6
        // gives ≈ 0.71.
        int note = MELODY[step % MELODY.length];
        float pitch = (float) Math.pow(2.0, (note - 12) / 12.0);
        level.playSound(null, at, instrument, SoundSource.NEUTRAL, volume, pitch);
    }

    /** Ракета со случайными цветами над центром обряда; только если чанк загружен. */
    private void firework(ServerLevel level, BlockPos at) {
        // Shifting right by 4 converts block coordinates to chunk coordinates, and no rocket is
        // spawned if that chunk is absent.
        if (!level.hasChunk(at.getX() >> 4, at.getZ() >> 4)) {
            return;
        }
        int color = FIREWORK_COLORS[level.getRandom().nextInt(FIREWORK_COLORS.length)];
        int fade = FIREWORK_COLORS[level.getRandom().nextInt(FIREWORK_COLORS.length)];
        FireworkExplosion.Shape shape = level.getRandom().nextBoolean()
                ? FireworkExplosion.Shape.LARGE_BALL : FireworkExplosion.Shape.STAR;
        boolean twinkle = level.getRandom().nextBoolean();
        ItemStack firework = new ItemStack(Items.FIREWORK_ROCKET);
        // Flight duration 1 with one explosion. Trail is off and twinkle and shape are chosen at
        // random.
        firework.set(DataComponents.FIREWORKS, new Fireworks(1,
                List.of(new FireworkExplosion(shape, IntList.of(color), IntList.of(fade), false, twinkle))));
        // The rocket spawns one block above the centre block, horizontally centred.
        FireworkRocketEntity rocket = new FireworkRocketEntity(level, at.getX() + 0.5,
                at.getY() + 1.0, at.getZ() + 0.5, firework);
        level.addFreshEntity(rocket);
    }

    @Override
    protected void stop(ServerLevel level, WarVillager v, long gameTime) {
        // Leaving the rite and clearing the walk target happen whatever the reason for stopping.
        Ceremonies.leave(v);
        v.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        // Факел, выданный обрядом, убираем.
        if (v.getMainHandItem().is(Items.TORCH) && this.torch) {
            v.stowHand();
        }
        // Clearing the role flags keeps them from carrying into the next run.
        this.spot = null;
        this.torch = false;
        this.armed = false;
    }
}
