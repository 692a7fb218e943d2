/*
 * Sets up a spec with four ring nodes and three instant abilities: placing a trap, summoning a
 * tamed wolf pack, and an instinct pulse that marks nearby creatures and buffs friends. Each
 * ability handler takes the player, progress, ability and cast context, and returns whether the
 * cast succeeded. The pack and instinct casts start follow-up work through Abilities.later. The
 * flank and heartbeat callbacks reschedule themselves, while the paw prints are all queued at
 * once. Each chained timer stops itself by comparing the level's game time against a deadline
 * fixed when the ability was cast.
 */
package ru.elnofen.core.player.spec;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSoundPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.animal.wolf.Wolf;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Allies;
import ru.elnofen.core.player.BearTraps;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;

/** Зверолов: {@code beast_trap} ловушка, {@code beast_pack} стая, {@code beast_instinct} инстинкт. */
public final class BeastmasterModule implements SpecModule {

    /**
     * Serves both as the ability's range and as the look-ray distance in trap(), so changing it
     * moves both together.
     */
    private static final double TRAP_RANGE = 12.0;
    /** Волки стаи — на 90 секунд. */
    private static final int PACK_LIFE = 20 * 90;
    /**
     * This is the count requested from Allies.spawn; pack() fails only if the returned list is
     * empty.
     */
    private static final int PACK_SIZE = 4;
    private static final int PAW_COLOR = 0x8A5A2B;
    /** Следы — по шагу волка через 5 тиков. */
    private static final int PAW_STEPS = 8;
    /** Стая раз в секунду заходит с флангов. */
    private static final int FLANK_EVERY = 20;
    /**
     * Sideways offset in blocks from the target that flank() sends a wolf to. The companion
     * FLANK_CLOSE_SQ is a squared distance, so 9.0 means within 3 blocks.
     */
    private static final double FLANK_SIDE = 2.5;
    /** Уже рядом с целью — не дёргаться. */
    private static final double FLANK_CLOSE_SQ = 9.0;

    /**
     * Used as the inflate amount for the entity search boxes, the friends and hostiles radius, and
     * the scale for heartbeat timing and volume.
     */
    private static final double INSTINCT_RADIUS = 24.0;
    /** Подсветка врагов инстинктом. */
    private static final int INSTINCT_GLOW_TICKS = 20 * 10;
    /** Подсветка неприрученных зверей. */
    private static final int INSTINCT_PREY_TICKS = 20 * 5;
    /** Ночное зрение — с запасом к подсветке. */
    private static final int INSTINCT_VISION_TICKS = 20 * 13;
    /** Сила и скорость питомцам и союзникам. */
    private static final int INSTINCT_PET_TICKS = 20 * 10;
    /** Пульс сердца — чаще всего в упор, редко на границе. */
    private static final int HEARTBEAT_MIN = 8;
    /**
     * Also the first heartbeat delay and the retry delay when no hostile is found.
     */
    private static final int HEARTBEAT_MAX = 30;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.BEASTMASTER;
    }

    @Override
    public void nodes() {
        ringNode(0, "bm_kin", Mood.LOVE, Effect.PET_POWER, 0.5f);
        ringNode(1, "bm_tame", Mood.STOP, Effect.PET_POWER, 0.2f);
        ringNode(2, "bm_pack", Mood.SWORD, Effect.SUMMON_TIME, 1.5f);
        ringNode(3, "bm_instinct", Mood.EYE, Effect.DAMAGE_VS_MOBS, 1.25f, Effect.PERK_STEAL, 2f);
    }

    @Override
    public void abilities() {
        // Handlers are passed as method references matching (player, progress, ability, ctx) ->
        // boolean.
        ability("beast_trap", 1, 20, 0, TRAP_RANGE, Ability.Kind.INSTANT,
                Items.IRON_TRAPDOOR, Mood.STOP, BeastmasterModule::trap);
        ability("beast_pack", 2, 60, 0, 0.0, Ability.Kind.INSTANT,
                Items.LEAD, Mood.SWORD, Allies.commandable(BeastmasterModule::pack));
        ability("beast_instinct", 3, 40, 0, INSTINCT_RADIUS, Ability.Kind.INSTANT,
                Items.SPYGLASS, Mood.EYE, BeastmasterModule::instinct);
        // Cast sounds are keyed by the same ids as the abilities above, so the strings must match.
        Fx.castSound("beast_trap", SoundEvents.TRIPWIRE_CLICK_ON, 0.8f, 0.7f);
        Fx.castSound("beast_pack", SoundEvents.TRIAL_SPAWNER_SPAWN_MOB, 0.8f, 1.3f);
        Fx.castSound("beast_instinct", SoundEvents.PHANTOM_FLAP, 0.5f, 0.5f);
    }

    private static boolean trap(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // Partial tick 0 and hitFluids false mean the ray passes through water and lava and only
        // stops on blocks.
        HitResult hit = player.pick(TRAP_RANGE, 0f, false);
        // A miss or an entity hit cancels the cast by returning false.
        if (!(hit instanceof BlockHitResult block) || hit.getType() != HitResult.Type.BLOCK) {
            return false;
        }
        // A hit on a top face places the trap in the space above the block; any other face uses
        // the hit block itself. Hitting the side of a solid wall therefore yields a solid
        // position, which the next check rejects.
        BlockPos at = block.getDirection() == Direction.UP
                ? block.getBlockPos().above() : block.getBlockPos();
        BlockPos floor = at.below();
        // The trap space must have no collision shape, such as air or grass, and the block beneath
        // it must have one.
        if (!level.getBlockState(at).getCollisionShape(level, at).isEmpty()
                || level.getBlockState(floor).getCollisionShape(level, floor).isEmpty()) {
            return false;
        }
        // The count returned by BearTraps.place and the constant 3 become the two arguments of the
        // translated message; true shows it on the action bar.
        int set = BearTraps.place(player, Vec3.atBottomCenterOf(at), ctx.now(), ctx.power());
        player.sendSystemMessage(Component.translatable(
                "elnofen.class.trap_set", set, 3), true);
        if (Fx.enabled()) {
            // The ring is centred on the block and raised 0.15 so it sits just above the floor.
            Fx.ring(level, Fx.dust(ability.spec().color, 0.8f),
                    at.getX() + 0.5, at.getY() + 0.15, at.getZ() + 0.5, 0.6, 10, 0.02);
        }
        return true;
    }

    private static boolean pack(ServerPlayer player, PlayerProgress progress,
                                Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        // The pack's lifetime is derived from progress, starting from PACK_LIFE (1800 ticks); the
        // same value fixes the flank deadline below.
        int life = Allies.lifetime(progress, PACK_LIFE);
        List<Wolf> wolves = Allies.spawn(level, player, EntityTypes.WOLF, PACK_SIZE, life, "pack");
        float bonus = Allies.powerBonus(progress, ctx.power());
        // The sound may be null, in which case each wolf plays its own ambient sound instead.
        SoundEvent howl = BearTraps.wolfSound(true);
        for (Wolf wolf : wolves) {
            wolf.tame(player);
            Allies.empower(wolf, bonus);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.CLOUD, wolf.getX(), wolf.getY() + 0.5, wolf.getZ(),
                        10, 0.4, 0.3, 0.4, 0.02);
                if (howl != null) {
                    level.playSound(null, wolf.blockPosition(), howl, SoundSource.NEUTRAL,
                            1.2f, 0.5f + wolf.getRandom().nextFloat() * 0.1f);
                } else {
                    wolf.playAmbientSound();
                }
            }
        }
        if (!wolves.isEmpty()) {
            // The deadline is now + life, so flank steering runs no longer than the pack's
            // lifetime.
            flank(player, wolves, ctx.now() + life);
            if (Fx.enabled()) {
                pawPrints(player, level, wolves);
            }
        }
        // The cast counts as successful only if at least one wolf was spawned.
        return !wolves.isEmpty();
    }

    /** Стая каждую секунду перенаправляется: заходить по сторонам от цели, а не в одну точку. */
    private static void flank(ServerPlayer player, List<Wolf> wolves, long until) {
        // Fires every 20 ticks and rearms itself at the end. The captured list is never pruned, so
        // dead wolves stay in it and are skipped.
        Abilities.later(player, FLANK_EVERY, () -> {
            if (player.level().getGameTime() >= until) {
                return;
            }
            // Index 0 is never redirected and keeps attacking head-on, while the rest spread
            // around the target.
            for (int i = 1; i < wolves.size(); i++) {
                Wolf wolf = wolves.get(i);
                LivingEntity target = wolf.getTarget();
                // Wolves that are dead, have no live target, or are already within 3 blocks keep
                // their current path.
                if (!wolf.isAlive() || target == null || !target.isAlive()
                        || wolf.distanceToSqr(target) <= FLANK_CLOSE_SQ) {
                    continue;
                }
                Vec3 away = wolf.position().subtract(target.position());
                // Dropping the vertical part keeps the flank offset level with the target.
                away = new Vec3(away.x, 0, away.z);
                // A near-zero vector cannot be normalised into a direction, so such a wolf is
                // skipped.
                if (away.length() <= 0.01) {
                    continue;
                }
                // The flattened direction is turned 90 degrees about the vertical axis, and the
                // turn's sign alternates with the index parity. Wolves 1 and 3 therefore go to one
                // side and wolf 2 to the other, each 2.5 blocks from the target.
                Vec3 side = away.normalize()
                        .yRot((float) (Math.PI / 2) * (i % 2 == 0 ? 1f : -1f))
                        .scale(FLANK_SIDE);
                Vec3 goal = target.position().add(side);
                // A speed factor of 1.3 makes the wolves sprint to the flank point.
                wolf.getNavigation().moveTo(goal.x, goal.y, goal.z, 1.3);
            }
            flank(player, wolves, until);
        });
    }

    /** Отпечатки лап: каждый живой волк оставляет след на каждом шаге. */
    private static void pawPrints(ServerPlayer player, ServerLevel level, List<Wolf> wolves) {
        // Eight callbacks are queued at once for ticks 5, 10, … 40, covering the first two
        // seconds.
        for (int step = 1; step <= PAW_STEPS; step++) {
            final int delay = step * 5;
            Abilities.later(player, delay, () -> {
                for (Wolf wolf : wolves) {
                    if (!wolf.isAlive()) {
                        continue;
                    }
                    // Two dust particles fall per live wolf, spread 0.25 horizontally with no
                    // vertical spread.
                    level.sendParticles(Fx.dust(PAW_COLOR, 0.7f),
                            wolf.getX(), wolf.getY() + 0.05, wolf.getZ(), 2, 0.25, 0, 0.25, 0);
                }
            });
        }
    }

    private static boolean instinct(ServerPlayer player, PlayerProgress progress,
                                    Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        long now = ctx.now();
        // видимые враги — подсвечены инстинктом
        for (Monster mob : level.getEntitiesOfClass(Monster.class, player.getBoundingBox()
                .inflate(INSTINCT_RADIUS), LivingEntity::isAlive)) {
            // Monsters that Allies counts as allies are not marked.
            if (Allies.isAlly(mob)) {
                continue;
            }
            mob.addEffect(new MobEffectInstance(MobEffects.GLOWING, INSTINCT_GLOW_TICKS, 0), player);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.GLOW, mob.getX(),
                        mob.getY() + mob.getBbHeight() + 0.3, mob.getZ(), 2, 0.2, 0.1, 0.2, 0);
            }
        }
        // враждебные жители — тоже подсвечены
        for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class, player.getBoundingBox()
                .inflate(INSTINCT_RADIUS), LivingEntity::isAlive)) {
            // Villagers are marked only if Allies judges them hostile to this player at the cast
            // time.
            if (Allies.villagerHostile(player, villager, now)) {
                villager.addEffect(new MobEffectInstance(MobEffects.GLOWING, INSTINCT_GLOW_TICKS, 0), player);
            }
        }
        // неприрученные звери, не союзники — короткая скрытая подсветка
        for (Animal animal : level.getEntitiesOfClass(Animal.class, player.getBoundingBox().inflate(INSTINCT_RADIUS),
                entity -> entity.isAlive() && (!(entity instanceof TamableAnimal tame) || !tame.isTame())
                        && !Allies.isAlly(entity))) {
            // The false, false, false arguments hide particles and the icon for this 100-tick
            // glow.
            animal.addEffect(new MobEffectInstance(MobEffects.GLOWING, INSTINCT_PREY_TICKS, 0, false, false, false), player);
        }
        // питомцы и союзники получают силу и скорость
        for (LivingEntity friend : Abilities.friendsOf(player, INSTINCT_RADIUS)) {
            // A friend is buffed if it is a TamableAnimal or an ally of this player.
            if (!(friend instanceof TamableAnimal) && !Allies.isAllyOf(friend, player)) {
                continue;
            }
            friend.addEffect(new MobEffectInstance(MobEffects.STRENGTH, INSTINCT_PET_TICKS, 0), player);
            friend.addEffect(new MobEffectInstance(MobEffects.SPEED, INSTINCT_PET_TICKS, 0), player);
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.HEART, friend.getX(),
                        friend.getY() + friend.getBbHeight() + 0.3, friend.getZ(), 4, 0.3, 0.2, 0.3, 0);
            }
        }
        // Night vision runs 260 ticks against the 200-tick glow, with hidden particles but a
        // visible icon.
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, INSTINCT_VISION_TICKS, 0, false, false, true));
        if (Fx.enabled()) {
            Fx.ringWave(player, player.position(), ability.spec().color, INSTINCT_RADIUS, 20);
            Fx.aura(player, ability.spec().color, 4, INSTINCT_GLOW_TICKS);
            // The heartbeat deadline matches the glow, and the first check comes after 30 ticks.
            heartbeat(player, now + INSTINCT_GLOW_TICKS, HEARTBEAT_MAX);
        }
        return true;
    }

    /** Пульс сердца только игроку: чаще и громче — чем ближе ближайший враг в радиусе. */
    private static void heartbeat(ServerPlayer player, long until, int delay) {
        Abilities.later(player, delay, () -> {
            ServerLevel level = player.level();
            long now = level.getGameTime();
            if (now >= until) {
                return;
            }
            double nearest = Double.MAX_VALUE;
            // This tracks the squared distance to the nearest hostile within the radius.
            for (LivingEntity hostile : Abilities.hostilesAround(player, player.position(), INSTINCT_RADIUS)) {
                nearest = Math.min(nearest, player.distanceToSqr(hostile));
            }
            int next = HEARTBEAT_MAX;
            // With no hostile nearby, no sound plays and the next check comes in 30 ticks.
            if (nearest < Double.MAX_VALUE) {
                double dist = Math.sqrt(nearest);
                // The delay scales linearly with distance and is clamped to 8–30 ticks. At 12
                // blocks it is 12/24*30 = 15 ticks; at 4 blocks it is 5, raised to 8. Volume is 1
                // - dist/24 clamped to 0.15–0.6, giving 0.5 at 12 blocks and 0.6 at 4 blocks.
                next = Mth.clamp((int) (dist / INSTINCT_RADIUS * HEARTBEAT_MAX), HEARTBEAT_MIN, HEARTBEAT_MAX);
                float volume = (float) Mth.clamp(1.0 - dist / INSTINCT_RADIUS, 0.15, 0.6);
                // The packet goes only to this player's connection and is positioned at the
                // player, so nobody else hears it.
                player.connection.send(new ClientboundSoundPacket(
                        BuiltInRegistries.SOUND_EVENT.wrapAsHolder(SoundEvents.WARDEN_HEARTBEAT),
                        SoundSource.PLAYERS, player.getX(), player.getY(), player.getZ(),
                        volume, 1f, level.getRandom().nextLong()));
            }
            // The chain continues until the deadline check above returns.
            heartbeat(player, until, next);
        });
    }
}
