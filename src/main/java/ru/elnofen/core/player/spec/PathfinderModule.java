/*
 * Registers the Pathfinder specialisation's ring nodes and three abilities, and implements them as
 * callbacks that buff the player, grapple, or set an active state. wind grants effects and a
 * safe-fall modifier, then starts two self-rescheduling loops, groupStep and trailStep, that keep
 * running only while the "wind" active state holds. hook compares the looked-at entity with the
 * picked block by squared eye distance, then either pulls the entity through pullStep or flies the
 * player to a landing point through fly, one scheduled step at a time. snare only sets an active
 * state, and web places a temporary cobweb and a glow on a given target.
 */
package ru.elnofen.core.player.spec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;

/**
 * Следопыт: «Ветроход», «Зацеп-кошка» и «Силки».
 */
public final class PathfinderModule implements SpecModule {
    /* Слот 1: «Ветроход» — скорость и прыжок, защита от падения и отсутствие голода.
       Союзникам рядом (кроме жителей) периодически даётся скорость, за спиной остаётся след. */
    private static final int WIND_TICKS = 600;
    /**
     * Added to the safe fall distance attribute with ADD_VALUE for the length of the buff.
     */
    private static final double WIND_SAFE_FALL = 8;
    private static final double WIND_GROUP_RADIUS = 8;
    /**
     * The 60-tick group speed outlasts the 40-tick refresh period, so each refresh overlaps the
     * previous effect by 20 ticks and companions never lose the effect between refreshes.
     */
    private static final int WIND_GROUP_PERIOD = 40;
    private static final int WIND_GROUP_EFFECT = 60;
    private static final int WIND_TRAIL_PERIOD = 2;
    /** Ключ активного состояния «Ветрохода». */
    public static final String STATE_WIND = "wind";
    /* Слот 2: «Зацеп-кошка» — взгляд на блок или сущность в 24 блоках → выстрел верёвки.
       Сущность тянется к следопыту; блок притягивает его самого — на время полёта
       и после него действует защита от падения. */
    private static final double HOOK_RANGE = 24;
    /**
     * Each flight step is one tick, so a flight lasts at most 24 ticks. At full speed that is a
     * velocity budget of 24 × 1.2 = 28.8 blocks.
     */
    private static final int HOOK_FLIGHT_TICKS = 24;
    private static final double HOOK_SPEED = 1.2;
    /** Защита от падения после полёта к блоку. */
    private static final int HOOK_SAFE_TICKS = 100;
    /**
     * The hook modifier uses its own id, separate from the wind modifier, so both can be present
     * at once and add up to 8 + 20 = 28 extra blocks.
     */
    private static final double HOOK_SAFE_FALL = 20;
    /** Тяга сущности: число толчков и урон при зацепе. */
    private static final int HOOK_PULL_STEPS = 6;
    private static final float HOOK_PULL_DAMAGE = 1;
    /**
     * Colour passed to Fx.dust for every rope particle.
     */
    private static final int ROPE_COLOR = 0xB08A4A;
    public static final Identifier ID_HOOK_FALL = Identifier.fromNamespaceAndPath("elnofen", "hook_fall");
    public static final String STATE_HOOK = "hook";
    /* Слот 5: «Силки» — активное состояние на 20 секунд; паутину под целью ставит web. */
    private static final int SNARE_TICKS = 400;
    private static final int WEB_TICKS = 80;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.PATHFINDER;
    }

    @Override
    public void nodes() {
        // pf_trail passes two effect/value pairs where the other nodes pass one.
        ringNode(0, "pf_trail", Mood.RUN, Effect.SPEED_BONUS, 0.08f,
                Effect.SAFE_FALL, 4f);
        ringNode(1, "pf_wind", Mood.HEAL, Effect.HUNGER_FLOOR, 1f);
        ringNode(2, "pf_mark", Mood.QUESTION, Effect.LOST_SENSE, 1f);
        ringNode(3, "pf_snare", Mood.ARROW, Effect.DAMAGE_VS_MOBS, 1.25f);
    }

    @Override
    public void abilities() {
        ability("path_wind", 1, 45, 0, 0, Ability.Kind.BUFF, Items.FEATHER,
                Mood.RUN, PathfinderModule::wind);
        // Only the hook passes a non-zero fifth argument, HOOK_RANGE, where the other abilities
        // pass 0.
        ability("path_hook", 2, 12, 0, HOOK_RANGE, Ability.Kind.INSTANT, Items.TRIPWIRE_HOOK,
                Mood.RUN, PathfinderModule::hook);
        ability("path_snare", 3, 20, 0, 0, Ability.Kind.BUFF, Items.COBWEB,
                Mood.ARROW, PathfinderModule::snare);
        // Cast sounds are keyed by the same ids as the abilities above.
        Fx.castSound("path_wind", SoundEvents.BREEZE_JUMP, 0.6f, 1.2f);
        Fx.castSound("path_hook", SoundEvents.FISHING_BOBBER_THROW, 0.9f, 0.8f);
        Fx.castSound("path_snare", SoundEvents.ARROW_SHOOT, 0.5f, 1.4f);
    }

    /** Скорость и прыжок, отсутствие голода и защита от падения на время баффа. */
    private static boolean wind(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        // Duration scales with ctx.power() and is rounded: power 1 gives 600 ticks, power 1.5
        // gives 900.
        int ticks = Math.round(WIND_TICKS * ctx.power());
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, ticks, 0));
        player.addEffect(new MobEffectInstance(MobEffects.JUMP_BOOST, ticks, 0));
        // Both states get the same tick count as the potion effects, so everything the buff grants
        // expires together.
        Abilities.setActive(player, "no_hunger", ticks);
        Abilities.setActive(player, STATE_WIND, ticks);
        AttributeInstance fall = player.getAttribute(Attributes.SAFE_FALL_DISTANCE);
        if (fall != null) {
            // addOrUpdate means a recast replaces the modifier with the same id instead of
            // stacking it.
            fall.addOrUpdateTransientModifier(new AttributeModifier(Abilities.ID_WIND_FALL,
                    WIND_SAFE_FALL, AttributeModifier.Operation.ADD_VALUE));
            Abilities.later(player, ticks, () -> Abilities.removeModifier(
                    player, Attributes.SAFE_FALL_DISTANCE, Abilities.ID_WIND_FALL));
        }
        // Must run after STATE_WIND is set, because groupStep returns 0 immediately while that
        // state is inactive. The same holds for trailStep.
        int companions = groupStep(player);
        if (companions > 0) {
            Fx.title(player, Component.empty(), Component.translatable(
                    "elnofen.class.wind.group", companions));
        }
        // The trail loop starts only inside this branch, so no trail runs if effects are disabled
        // at cast time.
        if (Fx.enabled()) {
            ctx.level().sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.1,
                    player.getZ(), 12, 0.4, 0.1, 0.4, 0.02);
            Fx.ringWave(player, player.position(), 0xFFFFFF, 2.0, 8);
            Fx.aura(player, ability.spec().color, 3, ticks);
            trailStep(player);
        }
        return true;
    }

    /**
     * Пока идёт «Ветроход», периодически даёт короткую скорость союзникам рядом (кроме жителей).
     * Возвращает число ускоренных союзников.
     */
    private static int groupStep(ServerPlayer player) {
        // Ends the loop once the buff state expires. Only the first call's count reaches wind, and
        // later calls' results are dropped.
        if (!Abilities.active(player, STATE_WIND)) return 0;
        int near = 0;
        for (LivingEntity entity : Abilities.friendsOf(player, WIND_GROUP_RADIUS)) {
            if (entity instanceof WarVillager) continue;
            // Ambient is on, particles are hidden and the icon is shown.
            entity.addEffect(new MobEffectInstance(MobEffects.SPEED, WIND_GROUP_EFFECT, 0, true, false, true));
            near++;
        }
        // Re-queues itself every 40 ticks until a call finds STATE_WIND inactive.
        Abilities.later(player, WIND_GROUP_PERIOD, () -> groupStep(player));
        return near;
    }

    /** След ветра за спиной, пока идёт «Ветроход». */
    private static void trailStep(ServerPlayer player) {
        // Stops when the buff ends or the player is not in a ServerLevel.
        if (!Abilities.active(player, STATE_WIND) || !(player.level() instanceof ServerLevel level)) return;
        // Flattens the look vector to the horizontal plane, normalises it and reverses it, so the
        // particle appears half a block behind the player.
        Vec3 back = player.getLookAngle().multiply(1, 0, 1).normalize().scale(-0.5);
        level.sendParticles(ParticleTypes.END_ROD, player.getX() + back.x, player.getY() + 0.15,
                player.getZ() + back.z, 1, 0.1, 0.02, 0.1, 0.0);
        Abilities.later(player, WIND_TRAIL_PERIOD, () -> trailStep(player));
    }

    /** Сущность ближе блока → подтянуть её; иначе блок → выстрел верёвки и подтяжка себя. */
    private static boolean hook(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        ServerLevel level = ctx.level();
        Vec3 eye = player.getEyePosition();
        // Picks blocks only, ignoring fluids, up to the hook range.
        HitResult hit = player.pick(HOOK_RANGE, 0, false);
        LivingEntity entity = Abilities.lookTarget(player, HOOK_RANGE);
        // Squared distances are compared, so no square root is needed. When no block is hit,
        // MAX_VALUE lets any found entity win.
        double blockDistance = hit.getType() == HitResult.Type.BLOCK
                ? hit.getLocation().distanceToSqr(eye) : Double.MAX_VALUE;
        // Example: an entity 10 blocks away (100) against a block 15 away (225) gets pulled.
        if (entity != null && entity.distanceToSqr(eye) < blockDistance) {
            pull(level, player, entity);
            return true;
        }
        // A miss falls through and returns false.
        if (hit instanceof BlockHitResult block && hit.getType() == HitResult.Type.BLOCK) {
            Vec3 anchor = block.getLocation();
            Direction face = block.getDirection();
            /* Точка прибытия: на верхней грани — над блоком, на нижней — под ней,
               на боковой — у стены, ниже якоря на часть роста. */
            Vec3 dest;
            if (face == Direction.UP) {
                // Lands standing on the centre of the block above the hit one.
                dest = Vec3.atBottomCenterOf(block.getBlockPos().above());
            } else if (face == Direction.DOWN) {
                // Hangs below the ceiling: for a 1.8-tall player the destination is 2.0 below the
                // anchor.
                dest = anchor.subtract(0, player.getBbHeight() + 0.2, 0);
            } else {
                // Sits 0.7 out from the wall along the face normal and 0.6 of body height lower,
                // so 1.08 below the anchor for a height of 1.8.
                dest = anchor.add(Vec3.atLowerCornerOf(face.getUnitVec3i()).scale(0.7))
                        .subtract(0, player.getBbHeight() * 0.6, 0);
            }
            // Covers the whole flight plus the landing grace: 24 + 100 = 124 ticks.
            Abilities.setActive(player, STATE_HOOK, HOOK_FLIGHT_TICKS + HOOK_SAFE_TICKS);
            AttributeInstance fall = player.getAttribute(Attributes.SAFE_FALL_DISTANCE);
            if (fall != null) {
                fall.addOrUpdateTransientModifier(new AttributeModifier(ID_HOOK_FALL,
                        HOOK_SAFE_FALL, AttributeModifier.Operation.ADD_VALUE));
                Abilities.later(player, HOOK_FLIGHT_TICKS + HOOK_SAFE_TICKS, () ->
                        Abilities.removeModifier(player, Attributes.SAFE_FALL_DISTANCE, ID_HOOK_FALL));
            }
            if (Fx.enabled()) {
                rope(level, eye, anchor);
                level.sendParticles(ParticleTypes.CRIT, anchor.x, anchor.y, anchor.z,
                        6, 0.1, 0.1, 0.1, 0.05);
                Fx.sound(level, anchor, SoundEvents.ARMOR_EQUIP_CHAIN.value(), 0.8f, 1.3f);
            }
            // The first step runs in the same tick as the cast.
            fly(player, level, dest, anchor, 0);
            return true;
        }
        return false;
    }

    /** Полёт к якорю: ограниченная скорость, гашение на подходе или по истечении шагов. */
    private static void fly(ServerPlayer player, ServerLevel level, Vec3 dest, Vec3 anchor, int step) {
        // A dead player ends the chain because nothing is rescheduled.
        if (!player.isAlive()) return;
        Vec3 to = dest.subtract(player.position());
        double length = to.length();
        // Stops on arrival within 0.8 blocks or after 24 steps, whichever comes first.
        if (length < 0.8 || step >= HOOK_FLIGHT_TICKS) {
            // Keeps only 10% of current velocity to brake. hurtMarked makes the server send the
            // new motion to the client.
            player.setDeltaMovement(player.getDeltaMovement().scale(0.1));
            player.hurtMarked = true;
            player.resetFallDistance();
            if (Fx.enabled()) {
                level.sendParticles(ParticleTypes.CLOUD, player.getX(), player.getY() + 0.2,
                        player.getZ(), 6, 0.3, 0.1, 0.3, 0.02);
                Fx.sound(player, SoundEvents.CHAIN_STEP, 0.7f, 0.9f);
            }
            return;
        }
        // Caps speed at HOOK_SPEED: at 10 blocks out the 1.2/10 scale gives a 1.2-block vector,
        // and at 0.9 blocks the scale is 1, so the full remaining vector is used.
        player.setDeltaMovement(to.scale(Math.min(HOOK_SPEED, length) / length));
        player.hurtMarked = true;
        // Resetting every step keeps the flight itself from building up fall distance.
        player.resetFallDistance();
        // The rope is redrawn only every third step.
        if (Fx.enabled() && step % 3 == 0) rope(level, player.getEyePosition(), anchor);
        // Next step one tick later with the counter advanced.
        Abilities.later(player, 1, () -> fly(player, level, dest, anchor, step + 1));
    }

    /** Сущность цепляется: лёгкое повреждение и серия толчков к следопыту. */
    private static void pull(ServerLevel level, ServerPlayer player, LivingEntity target) {
        // One point of damage, attributed to the player as the attacker.
        target.hurtServer(level, player.damageSources().playerAttack(player), HOOK_PULL_DAMAGE);
        if (target instanceof WarVillager villager) {
            villager.setMood(Mood.SHOCK, 40);
        }
        Fx.title(player, Component.empty(), Component.translatable(
                "elnofen.class.hook.pull", target.getDisplayName()));
        if (Fx.enabled()) {
            // The rope ends at the target's mid-height.
            rope(level, player.getEyePosition(), target.position().add(0, target.getBbHeight() * 0.5, 0));
            Fx.sound(target, SoundEvents.ARMOR_EQUIP_CHAIN.value(), 1f, 0.7f);
        }
        pullStep(level, player, target, HOOK_PULL_STEPS);
    }

    private static void pullStep(ServerLevel level, ServerPlayer player, LivingEntity target, int left) {
        // Stops when the pushes run out or either party dies.
        if (left <= 0 || !target.isAlive() || !player.isAlive()) return;
        Vec3 to = player.position().subtract(target.position());
        double length = to.length();
        // Stops within 2.5 blocks so the target is not shoved into the player.
        if (length <= 2.5) return;
        // Speed is min(1.4, 0.4 + 0.1·L). For L = 3 it is 0.7 with a 0.05 lift, for L = 8 it is
        // 1.2 with a 0.25 lift, and for L = 12 it is capped at 1.4.
        target.setDeltaMovement(to.scale(Math.min(1.4, 0.4 + length * 0.1) / length)
                .add(0, length > 4 ? 0.25 : 0.05, 0));
        target.hurtMarked = true;
        if (Fx.enabled()) {
            level.sendParticles(ParticleTypes.CRIT, target.getX(),
                    target.getY() + target.getBbHeight() * 0.5, target.getZ(), 2, 0.2, 0.2, 0.2, 0);
        }
        // Pushes come two ticks apart, so six pushes span about ten ticks.
        Abilities.later(player, 2, () -> pullStep(level, player, target, left - 1));
    }

    /** Нить верёвки между двумя точками из частиц пыли. */
    private static void rope(ServerLevel level, Vec3 from, Vec3 to) {
        Vec3 delta = to.subtract(from);
        // One particle per 0.75 blocks, with at least 2 steps. The loop skips both endpoints, so 6
        // blocks gives 8 steps and 7 particles, and anything under 1.5 blocks gives a single
        // midpoint particle.
        int steps = Math.max(2, (int) (delta.length() / 0.75));
        for (int i = 1; i < steps; i++) {
            Vec3 point = from.add(delta.scale((double) i / steps));
            level.sendParticles(Fx.dust(ROPE_COLOR, 0.6f), point.x, point.y, point.z,
                    1, 0, 0, 0, 0);
        }
    }

    /**
     * «Силки»: включает активное состояние на {@link #SNARE_TICKS}.
     */
    private static boolean snare(ServerPlayer player, PlayerProgress progress, Ability ability, Abilities.Ctx ctx) {
        // The key here is the literal "snare", not a constant.
        Abilities.setActive(player, "snare", SNARE_TICKS);
        if (Fx.enabled()) {
            ctx.level().sendParticles(ParticleTypes.ITEM_COBWEB, player.getX(),
                    player.getY() + 1.2, player.getZ(), 6, 0.3, 0.3, 0.3, 0.02);
            Fx.aura(player, ability.spec().color, 4, SNARE_TICKS);
        }
        return true;
    }

    /**
     * Ставит паутину под целью, если там воздух и это не здание колонии; паутина убирается
     * через {@link #WEB_TICKS}. Цель подсвечивается на то же время.
     */
    public static void web(ServerLevel level, ServerPlayer shooter, LivingEntity target) {
        BlockPos feet = target.blockPosition();
        // Looks for a colony within 96 blocks of the target's feet.
        ColonyState colony = ColonyManager.nearestColony(level, feet, 96);
        boolean indoors = colony != null && Relations.buildingAt(colony, feet, 1) != null;
        // Only an air block is replaced, so an existing block at the target's feet stays.
        if (!indoors && level.getBlockState(feet).isAir()) {
            // Flag 3 notifies neighbours and sends the change to clients.
            level.setBlock(feet, Blocks.COBWEB.defaultBlockState(), 3);
            level.playSound(null, feet, SoundEvents.COBWEB_PLACE, SoundSource.PLAYERS, 0.9f, 1f);
            Abilities.later(shooter, WEB_TICKS, () -> {
                // Removes the block only if it is still a cobweb, so anything placed there
                // meanwhile survives.
                if (level.getBlockState(feet).is(Blocks.COBWEB)) {
                    level.removeBlock(feet, false);
                    level.playSound(null, feet, SoundEvents.COBWEB_BREAK, SoundSource.PLAYERS, 0.7f, 1.1f);
                }
            });
        }
        // The glow is applied even when no web was placed, with the shooter as its source.
        target.addEffect(new MobEffectInstance(MobEffects.GLOWING, WEB_TICKS, 0), shooter);
    }
}
