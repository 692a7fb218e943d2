/*
 * Registers the spy specialization: four ring nodes of effect modifiers, three abilities, and the
 * cast sounds and channel particle keyed by the same ability ids. Disguise marks the player with
 * an active "disguise" state and gives invisibility and speed. Its duration scales with cast power
 * and doubles at DISGUISE_GUARD rank 2. It then shows a random alias to the caster and online
 * teammates. Trail resets nearby villager suspicion, clears the alarm and buffs the player. It
 * then plants a decoy point behind the player, reports it to the nearest colony, and plays delayed
 * footprints, step sounds and a temporary named item there. Listen needs a colony within
 * LISTEN_RANGE, both to start and to cast; it boosts intel, marks nearby enemies, and sends a
 * colony summary, recent chronicle lines and the march target.
 */
package ru.elnofen.core.player.spec;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Names;
import ru.elnofen.core.colony.Pursuit;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Sides;
import ru.elnofen.core.colony.Tension;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerCommands;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SpecModule;
import ru.elnofen.core.player.Teams;
import ru.elnofen.forge.Network;

/** Шпион: слух, чужая личина, ложный след. */
public final class SpyModule implements SpecModule {

    /**
     * Base disguise length before scaling; with power 1.0 it gives 400 ticks at rank 1 and 800 at
     * rank 2.
     */
    private static final int DISGUISE_TICKS = 400;
    private static final double LISTEN_RANGE = 48.0;
    /**
     * Intel boost length from a listen cast. The closing toast passes the literal 60, which equals
     * these ticks in seconds at 20 ticks per second, so the two values must be changed together.
     */
    private static final int LISTEN_INTEL_TICKS = 1200;
    /**
     * Number of newest chronicle entries that rumours prints.
     */
    private static final int LISTEN_RUMOURS = 3;
    private static final double TRAIL_RADIUS = 24.0;
    /** Радиус поиска колонии, которой подбрасывается ложный след. */
    private static final double ALARM_RANGE = 96.0;
    /** Радиус разоблачения врагов при подслушивании. */
    private static final double EXPOSE_RADIUS = 24.0;
    /**
     * Glowing length for each entity exposed by a listen cast.
     */
    private static final int EXPOSE_GLOW_TICKS = 300;
    /**
     * Weakness length for the same exposed entities; it is shorter than the glow, so the mark
     * outlasts the debuff.
     */
    private static final int EXPOSE_WEAK_TICKS = 200;
    /** Чуть-чуть скорости и силы после ложного следа. */
    private static final int TRAIL_BUFF_TICKS = 200;
    /** Насколько далеко оставляется ложный след. */
    private static final double DECOY_DISTANCE = 12.0;
    /**
     * The decoy path is split into this many footprints: each step is DECOY_DISTANCE / DECOY_STEPS
     * = 1.2 blocks, so step 10 lands on the decoy.
     */
    private static final int DECOY_STEPS = 10;
    /**
     * Footprint i appears i * 3 ticks after the cast, so prints run from tick 3 to tick 30.
     */
    private static final int DECOY_STEP_PERIOD = 3;
    /**
     * Step sounds are scheduled for t = 0, 10, … 50 and offset by 30 ticks: six sounds, from tick
     * 30 to tick 80, starting as the last footprint appears.
     */
    private static final int DECOY_SOUND_TICKS = 60;
    private static final int DECOY_SOUND_PERIOD = 10;
    /** Сколько живёт подложная перчатка с именем. */
    private static final int GLOVE_TICKS = 600;
    /**
     * RGB colour of the footprint dust particles.
     */
    private static final int FOOTPRINT_COLOR = 0x5A5A5A;

    @Override
    public PlayerSpec spec() {
        return PlayerSpec.SPY;
    }

    /**
     * Each ring node pairs effects with values. DISGUISE_GUARD from nodes 1 and 3 is read back in
     * disguise, rounded to an integer rank, so these values decide when rank 2 (longer, fully
     * invisible disguise) is reached.
     */
    @Override
    public void nodes() {
        ringNode(0, "sp_ear", Mood.EYE,
                Effect.TENSION_SENSE, 1.0f, Effect.INTEL_LEVEL, 1.0f, Effect.ARROW_DODGE, 0.15f);
        ringNode(1, "sp_disguise", Mood.QUESTION, Effect.DISGUISE_GUARD, 1.0f);
        ringNode(2, "sp_listen", Mood.BOOK, Effect.INTEL_LEVEL, 1.0f,
                Effect.BACKSTAB_DAMAGE, 1.3f, Effect.AMBUSH_STRIKE, 1.0f);
        ringNode(3, "sp_trail", Mood.RUN,
                Effect.REPORT_DECAY, 0.6f, Effect.SPEED_BONUS, 0.06f,
                Effect.COOLDOWN_RATE, 0.85f, Effect.DISGUISE_GUARD, 2.0f);
    }

    /**
     * Disguise and trail are plain method references. Listen is a Caster instance because it also
     * supplies canStart. The ids passed to Fx.castSound and Fx.channelParticle must match the
     * ability ids exactly.
     */
    @Override
    public void abilities() {
        ability("spy_disguise", 1, 40, 0, 16.0, Ability.Kind.BUFF,
                Items.LEATHER_HELMET, Mood.QUESTION, SpyModule::disguise);
        ability("spy_listen", 2, 25, 40, LISTEN_RANGE, Ability.Kind.CHANNEL,
                Items.SPYGLASS, Mood.BOOK, new Listen());
        ability("spy_trail", 3, 40, 0, 24.0, Ability.Kind.INSTANT,
                Items.LEATHER_BOOTS, Mood.RUN, SpyModule::trail);
        Fx.castSound("spy_disguise", SoundEvents.ILLUSIONER_MIRROR_MOVE, 0.6f, 1.0f);
        Fx.castSound("spy_listen", SoundEvents.SPYGLASS_USE, 0.8f, 1.0f);
        Fx.channelParticle("spy_listen", ParticleTypes.NOTE);
    }

    // ---- Чужая личина --------------------------------------------------

    private static boolean disguise(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
        // The modifier is rounded and floored at 1: a modifier of 0 or 1.2 gives rank 1, and 1.6
        // or 2.0 gives rank 2.
        int rank = Math.max(1, Math.round(p.modifier(Effect.DISGUISE_GUARD)));
        // Power is applied before the rank doubling. For example, power 1.5 gives round(600) = 600
        // ticks at rank 1 and 1200 at rank 2.
        int dur = Math.round(DISGUISE_TICKS * ctx.power()) * (rank >= 2 ? 2 : 1);
        Abilities.setActive(player, "disguise", dur);
        // Invisibility lasts the whole disguise at rank 2 but only half at rank 1 (200 of 400
        // ticks), while speed always lasts the full duration.
        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, rank >= 2 ? dur : dur / 2, 0));
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, dur, 0));

        // Вымышленное имя видят только сам шпион и его команда.
        var alias = Names.firstName(player.getRandom());
        Fx.title(player, Component.empty(),
                Component.translatable("elnofen.class.disguise.name", alias));
        // Titles go to teammates by UUID. Offline members make getPlayer return null and are
        // skipped, and the caster is skipped because they already got their own title.
        for (UUID mate : Teams.team(
                ctx.level().getServer(), player.getUUID())) {
            ServerPlayer m = ctx.level().getServer().getPlayerList().getPlayer(mate);
            if (m != null && m != player) {
                Fx.title(m, Component.empty(), Component.translatable(
                        "elnofen.class.disguise.name.mate", player.getName(), alias));
            }
        }

        // Particles and aura are cosmetic and run only when effects are enabled; the gameplay
        // effects above apply either way.
        if (Fx.enabled()) {
            ctx.level().sendParticles(ParticleTypes.MYCELIUM,
                    player.getX(), player.getY() + 1.0, player.getZ(), 8, 0.4, 0.6, 0.4, 0.02);
            Fx.aura(player, a.spec().color, 1, dur);
        }
        // Disguise has no failure path, so every cast counts as successful.
        return true;
    }

    // ---- Ложный след ---------------------------------------------------

    private static boolean trail(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
        // The steps run in a fixed order. Suspicion and alarm are cleared before the colony gets
        // its decoy report, so the report at step 4 is the latest information the colony holds.
        ServerLevel level = ctx.level();

        // 1. Сброс подозрений у жителей поблизости.
        for (WarVillager v : level.getEntitiesOfClass(WarVillager.class,
                player.getBoundingBox().inflate(TRAIL_RADIUS), LivingEntity::isAlive)) {
            v.resetSuspicion();
        }

        // 2. Снимаем тревогу вокруг шпиона.
        AssassinModule.clearAlarm(level, player);

        // 3. Короткий рывок: скорость и сила.
        player.addEffect(new MobEffectInstance(MobEffects.SPEED, TRAIL_BUFF_TICKS, 1));
        player.addEffect(new MobEffectInstance(MobEffects.STRENGTH, TRAIL_BUFF_TICKS, 0));

        // 3б. Помилование в ближайшей колонии при статусе 1.
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), ALARM_RANGE);
        // A pardon happens only when the justice status is exactly 1; any other status, and a
        // missing colony, leave justice untouched.
        if (colony != null && Justice.status(colony, player.getUUID()) == 1) {
            Justice.pardon(level, colony, player.getUUID());
        }

        // 4. Ложный след — в сторону, противоположную взгляду.
        Vec3 back = player.getLookAngle().multiply(1, 0, 1);
        if (back.lengthSqr() < 1.0e-4) {
            double yaw = player.getRandom().nextDouble() * Math.PI * 2.0;
            back = new Vec3(Math.sin(yaw), 0, Math.cos(yaw));
        }
        // Negating the normalized direction points the decoy directly behind the player.
        back = back.normalize().scale(-1.0);
        // The decoy lies 12 blocks behind and is lowered by ground so the footprints, sounds and
        // item sit near the surface rather than mid-air.
        BlockPos decoy = ground(level, BlockPos.containing(player.position().add(back.scale(DECOY_DISTANCE))));
        Pursuit pursuit = null;
        if (colony != null) {
            // The colony is told the player is at the decoy, and its pursuit's last known position
            // is overwritten to match. With no colony in ALARM_RANGE there is no report, but the
            // visible trail still plays.
            ColonyManager.get().reportPlayer(level, colony, decoy, false, false);
            pursuit = Pursuit.of(colony);
            pursuit.lastKnown = decoy;
        }

        // 5. Следы и шаги, уводящие погоню в обратную сторону.
        Vec3 origin = player.position();
        Vec3 step = back.scale(DECOY_DISTANCE / DECOY_STEPS);
        for (int i = 1; i <= DECOY_STEPS; i++) {
            Vec3 pos = origin.add(step.scale(i));
            // Чуть петляет из стороны в сторону.
            Vec3 side = new Vec3(-back.z, 0, back.x).scale(i % 2 == 0 ? 0.2 : -0.2);
            // pos and side are fresh per iteration, so each delayed task keeps its own point; the
            // ground height is looked up when the task fires, not at cast time.
            Abilities.later(player, i * DECOY_STEP_PERIOD, () -> {
                BlockPos ground = ground(level, BlockPos.containing(pos));
                level.sendParticles(Fx.dust(FOOTPRINT_COLOR, 0.7f),
                        pos.x + side.x, ground.getY() + 0.05, pos.z + side.z, 3, 0.08, 0, 0.08, 0);
            });
        }
        for (int t = 0; t < DECOY_SOUND_TICKS; t += DECOY_SOUND_PERIOD) {
            // Even sound indices (t = 0, 20, 40) use sand steps and odd ones use stone,
            // alternating the surface sound.
            boolean sand = (t / DECOY_SOUND_PERIOD) % 2 == 0;
            // A null player argument makes the sound audible to everyone near the decoy, including
            // the spy.
            Abilities.later(player, 30 + t, () -> level.playSound(null, decoy,
                    sand ? SoundEvents.SAND_STEP : SoundEvents.STONE_STEP,
                    SoundSource.PLAYERS, 0.9f, 0.9f));
        }
        // 6. Подброшенная перчатка на месте ложного следа; через GLOVE_TICKS исчезает.
        ItemStack glove = new ItemStack(Items.LEATHER);
        glove.set(DataComponents.CUSTOM_NAME, Component.translatable(
                "elnofen.class.trail.glove").withStyle(ChatFormatting.ITALIC));
        ItemEntity bag = new ItemEntity(level,
                decoy.getX() + 0.5, decoy.getY() + 0.3, decoy.getZ() + 0.5, glove);
        // A 40-tick pickup delay keeps the item from being grabbed the moment it lands.
        bag.setPickUpDelay(40);
        level.addFreshEntity(bag);
        // Removal runs after GLOVE_TICKS; if the item was picked up or destroyed first, isAlive is
        // false and nothing is discarded.
        Abilities.later(player, GLOVE_TICKS, () -> {
            if (bag.isAlive()) bag.discard();
        });

        if (Fx.enabled()) {
            // Дым и шорох за спиной.
            for (int i = 1; i <= 6; i++) {
                Vec3 pos = player.position().add(back.scale(i));
                level.sendParticles(ParticleTypes.CLOUD, pos.x, pos.y + 0.1, pos.z,
                        4, 0.2, 0.05, 0.2, 0.01);
            }
            for (int i = 0; i < 3; i++) {
                Abilities.later(player, i * DECOY_STEP_PERIOD,
                        () -> Fx.sound(player, SoundEvents.SNOW_STEP, 1.0f, 0.6f));
            }
            Fx.ringWave(player, player.position(), a.spec().color, TRAIL_RADIUS, 16);
        }
        return true;
    }

    /** Опускает точку до земли, не более чем на 6 блоков. */
    private static BlockPos ground(ServerLevel level, BlockPos start) {
        BlockPos p = start;
        for (int i = 0; i < 6 && level.getBlockState(p.below()).isAir(); i++) {
            p = p.below();
        }
        return p;
    }

    // ---- Слух на мили --------------------------------------------------

    /** Подслушал лагерь — и теперь знает, чем он дышит. */
    private static final class Listen implements Abilities.Caster {

        @Override
        public boolean canStart(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
            return ColonyManager.nearestColony(ctx.level(), player.blockPosition(), LISTEN_RANGE) != null;
        }

        @Override
        public boolean cast(ServerPlayer player, PlayerProgress p, Ability a, Abilities.Ctx ctx) {
            ServerLevel level = ctx.level();
            ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), LISTEN_RANGE);
            if (colony == null) return false;

            Abilities.intelBoost(player, p, LISTEN_INTEL_TICKS);

            // Враги рядом подсвечены и ослаблены.
            int exposed = 0;
            for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class,
                    player.getBoundingBox().inflate(EXPOSE_RADIUS), LivingEntity::isAlive)) {
                if (e == player) continue;
                // Precedence groups this as Enemy, or a Player not on the spy's team. Teammates
                // and neutral mobs are untouched, and the spy is the recorded source of both
                // effects.
                if (e instanceof Enemy || e instanceof Player t && !Teams.same(player, t)) {
                    e.addEffect(new MobEffectInstance(MobEffects.GLOWING, EXPOSE_GLOW_TICKS, 0), player);
                    e.addEffect(new MobEffectInstance(MobEffects.WEAKNESS, EXPOSE_WEAK_TICKS, 0), player);
                    exposed++;
                }
            }
            // The exposed count goes to the action bar (overlay flag true) and only when at least
            // one entity was marked.
            if (exposed > 0) {
                player.sendSystemMessage(Component.translatable(
                        "elnofen.class.toast.eavesdrop.exposed", exposed), true);
            }

            // Сводка о колонии: исследование, напряжение, угроза, война, отношение.
            MutableComponent research = colony.researching == null
                    ? Component.literal("—")
                    : Component.translatable(colony.researching.translationKey())
                        .append(" (" + Economy
                                .researchProgressPercent(colony) + "%)");
            Component tension = Component.translatable(Tension.key(Tension.level(Tension.of(colony))));
            Component wars = Component.translatable("elnofen.war."
                    + colony.warState.name().toLowerCase(Locale.ROOT));
            Component standing = Component.translatable(Relations.standing(colony, player.getUUID(),
                    level.getGameTime()).key());
            // The argument order must match the placeholders of the translation key: name,
            // research, tension, threat, war state, standing.
            Component msg = Component.translatable("elnofen.class.toast.eavesdrop.text",
                    colony.displayName(), research, tension, colony.threat, wars, standing);
            // The same summary is sent both as a toast and as a chat line, so it stays readable
            // after the toast fades.
            Network.toast(player, Network.TOAST_INFO,
                    Component.translatable("elnofen.class.toast.eavesdrop", colony.displayName()), msg);
            player.sendSystemMessage(msg);

            // Последние записи хроники колонии и цель её наступления.
            rumours(player, level, colony);
            player.sendSystemMessage(Component.translatable(
                    "elnofen.class.toast.eavesdrop.intel", 60), true);

            if (Fx.enabled()) {
                Fx.column(level, ParticleTypes.END_ROD, player.position().add(0, 0.4, 0), 3.5, 8);
                Fx.aura(player, a.spec().color, 6, 60);
                Fx.sound(player, SoundEvents.SPYGLASS_STOP_USING, 0.8f, 1.0f);
            }
            return true;
        }

        /** Самое свежее из памяти и обстановки, что стоит знать именно шпиону. */
        private static void rumours(ServerPlayer player, ServerLevel level, ColonyState colony) {
            List<Chronicle.Entry> entries = colony.chronicle;
            if (!entries.isEmpty()) {
                var block = Component.translatable("elnofen.class.listen.rumours")
                        .withStyle(ChatFormatting.GRAY);
                // Entries are printed newest first down to index from. With 5 entries, from = 2
                // gives entries 4, 3, 2; with 2 entries, from = 0 gives both.
                int from = Math.max(0, entries.size() - LISTEN_RUMOURS);
                for (int i = entries.size() - 1; i >= from; i--) {
                    block.append("\n").append(Chronicle.line(entries.get(i))
                            .withStyle(ChatFormatting.GRAY, ChatFormatting.ITALIC));
                }
                player.sendSystemMessage(block);
            }
            // The target is the enemy colony's name when Sides finds one; otherwise it is a
            // position relative to the player from warTarget, and failing both, an unknown marker.
            if (colony.warState.isOffensive()) {         // колония наступает
                ColonyState enemy = Sides.enemyOf(level, colony);
                Component where = enemy != null ? Component.literal(enemy.displayName())
                        : colony.warTarget != null
                            ? PlayerCommands.where(player.blockPosition(), colony.warTarget)
                            : Component.translatable("elnofen.class.listen.march.unknown");
                player.sendSystemMessage(Component.translatable(
                        "elnofen.class.listen.march", where).withStyle(ChatFormatting.RED));
            }
        }
    }
}
