package ru.elnofen.core.player;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.particles.SimpleParticleType;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Visual and audio feedback kit: world particles and sounds played on the
 * server, plus screen effects sent to the client as {@code S2CFx} packets.
 *
 * <p>{@link #castStart} looks up per-ability sounds and channel particles in
 * the {@link #CAST_SOUNDS} / {@link #CHANNEL_PARTICLES} registries, filled via
 * {@link #castSound(String, SoundEvent, float, float)} and
 * {@link #channelParticle}. {@link #enabled()} is the {@code cast_fx} switch
 * for the optional effects; titles and some screen effects always play.
 */
public final class Fx {

    private Fx() {}

    /** {@code cast_fx} config switch, read at call time. */
    public static boolean enabled() {
        return ClassConfig.castFx;
    }

    // ---- primitive toolkit ----

    /** Dust particle of the given colour (alpha bits dropped) and size. */
    public static DustParticleOptions dust(int rgb24, float size) {
        // The mask drops the alpha byte so ARGB input works too, e.g. 0xFF3366CC becomes 0x3366CC.
        return new DustParticleOptions(rgb24 & 0xFFFFFF, size);
    }

    /** One-shot sound at an entity, broadcast to all players. */
    public static void sound(Entity at, SoundEvent sound, float volume, float pitch) {
        if (at.level() instanceof ServerLevel level) {
            level.playSound(null, at.getX(), at.getY(), at.getZ(),
                    sound, SoundSource.PLAYERS, volume, pitch);
        }
    }

    /** One-shot sound at a position. */
    public static void sound(ServerLevel level, Vec3 at, SoundEvent sound, float volume, float pitch) {
        level.playSound(null, at.x, at.y, at.z, sound, SoundSource.PLAYERS, volume, pitch);
    }

    /** A horizontal circle of particles around a centre. */
    public static void ring(ServerLevel level, ParticleOptions particle,
                             double cx, double cy, double cz, double radius, int points, double dy) {
        for (int i = 0; i < points; i++) {
            // Points are spread evenly over a full turn, e.g. 24 points are 15 degrees apart. With
            // points of 0 or less the loop never runs, so nothing is drawn and nothing is divided
            // by zero.
            double angle = 2 * Math.PI * i / points;
            double x = cx + Math.sin(angle) * radius;
            double z = cz + Math.cos(angle) * radius;
            // With a count of 0 the offset acts as a velocity, so a non-zero
            // dy makes the particles drift upward.
            if (dy != 0) {
                level.sendParticles(particle, x, cy, z, 0, 0, dy, 0, 1);
            } else {
                // A count of 1 with zero spread puts the particle exactly on the circle.
                level.sendParticles(particle, x, cy, z, 1, 0, 0, 0, 0);
            }
        }
    }

    /** A rising spiral around the caster from radius {@code r0} to {@code r1}. */
    public static void spiral(ServerPlayer player, ParticleOptions particle,
                               double r0, double r1, int turns, int ticks) {
        // One task is scheduled per tick from 0 to ticks-1, so the spiral takes ticks game ticks
        // to finish.
        for (int t = 0; t < ticks; t++) {
            final int step = t;
            Abilities.later(player, t, () -> {
                // The level and position are read when the task runs, not when it is scheduled, so
                // the spiral follows a player who moves or changes dimension.
                if (!(player.level() instanceof ServerLevel level)) return;
                for (int k = 0; k < 4; k++) { // a smooth line between ticks
                    // u never reaches 1. For ticks 30, the last point is step 29 with k 3, so u is
                    // 29.75/30 ≈ 0.99 at a height of about 2.18.
                    double u = (step + k / 4.0) / ticks; // 0..1 along the rise
                    double angle = 2 * Math.PI * turns * u;
                    double r = r0 + (r1 - r0) * u;
                    level.sendParticles(particle,
                            player.getX() + Math.sin(angle) * r, player.getY() + u * 2.2,
                            player.getZ() + Math.cos(angle) * r, 1, 0, 0, 0, 0);
                }
            });
        }
    }

    /** A vertical column of particles at a point. */
    public static void column(ServerLevel level, ParticleOptions particle,
                               Vec3 base, double height, int points) {
        for (int i = 0; i < points; i++) {
            level.sendParticles(particle,
                    base.x, base.y + height * i / Math.max(1, points - 1), base.z, 1, 0, 0, 0, 0);
        }
    }

    /** An even spherical burst. */
    public static void burst(ServerLevel level, ParticleOptions particle, Vec3 center,
                              int count, double spread, double speed) {
        level.sendParticles(particle, center.x, center.y, center.z, count, spread, spread, spread, speed);
    }

    /** A dash trail: particles follow the caster for a few ticks. */
    public static void trail(ServerPlayer player, ParticleOptions particle, int ticks) {
        // Starting at 1 puts the first puff one tick after the call, behind the caster's new
        // position.
        for (int t = 1; t <= ticks; t++) {
            Abilities.later(player, t, () -> {
                if (player.level() instanceof ServerLevel level) {
                    level.sendParticles(particle, player.getX(), player.getY() + 0.2, player.getZ(),
                            2, 0.2, 0.1, 0.2, 0.02);
                }
            });
        }
    }

    /** A small rising ring around each entity. */
    public static void ringAround(ServerLevel level, ParticleOptions particle,
                                   Iterable<? extends Entity> targets, double radius, int points) {
        for (Entity target : targets) {
            ring(level, particle, target.getX(), target.getY() + 0.3, target.getZ(), radius, points, 0.02);
        }
    }

    /** A magic circle at the caster's feet, redrawn every 5 ticks. */
    public static void circle(ServerPlayer player, int rgb, int ticks) {
        // One dust option is built once and shared by every scheduled redraw.
        DustParticleOptions dust = dust(rgb, 1.0f);
        // Redraws happen at t = 0, 5, 10 and so on below ticks, e.g. ticks 12 gives three draws.
        for (int t = 0; t < ticks; t += 5) {
            Abilities.later(player, t, () -> {
                if (!(player.level() instanceof ServerLevel level)) return;
                double floor = player.getY() + 0.1;
                ring(level, dust, player.getX(), floor, player.getZ(), 1.4, 24, 0);
                for (int spoke = 0; spoke < 6; spoke++) {
                    double a = 2 * Math.PI * spoke / 6;
                    level.sendParticles(dust, player.getX() + Math.sin(a) * 0.7, floor,
                            player.getZ() + Math.cos(a) * 0.7, 1, 0, 0, 0, 0);
                }
            });
        }
    }

    // ---- gameplay moments ----

    /** Level-up fanfare: title, rings and the experience sound. */
    public static void levelUp(ServerPlayer player, int level) {
        // The title is sent before the cast_fx check, so it shows even with effects off.
        title(player, Component.translatable("elnofen.fx.title.level", level),
                Component.translatable("elnofen.fx.subtitle.level"));
        if (!enabled() || !(player.level() instanceof ServerLevel)) return;
        ringWave(player, player.position(), 0xFFE08A, 3.0, 12);
        ring(player.level(), ParticleTypes.HAPPY_VILLAGER,
                player.getX(), player.getY() + 0.3, player.getZ(), 1.2, 24, 0);
        Abilities.later(player, 6, () -> {
            if (player.level() instanceof ServerLevel) {
                ring(player.level(), ParticleTypes.END_ROD,
                        player.getX(), player.getY() + 1.2, player.getZ(), 1.8, 24, 0.05);
            }
        });
        Abilities.later(player, 4, () -> sound(player, SoundEvents.EXPERIENCE_ORB_PICKUP, 0.6f, 0.6f));
        // Level 0 also passes this test.
        if (level % 10 == 0) { // every tenth level gets extra flourish
            sound(player, SoundEvents.TOTEM_USE, 0.35f, 1.3f);
            // spiralAt checks cast_fx again, so this is skipped when effects are off.
            spiralAt(player, 0xFFE08A, 2, 30); // the screen-space rising swirl
        }
    }

    /** Path choice: rising swirl, pillar, screen burst and sounds. */
    public static void pathChosen(ServerPlayer player, PlayerPath path) {
        if (!enabled() || !(player.level() instanceof ServerLevel)) return;
        spiral(player, dust(path.color, 1.5f), 0.5, 2.2, 3, 30);
        column(player.level(), ParticleTypes.END_ROD, player.position(), 3.0, 8);
        ClassNet.send(player, new ClassNet.S2CFx(
                BURST, player.getX(), player.getY(), player.getZ(),
                path.color, 40, 12));
        pathSound(player, path);
        sound(player, SoundEvents.PLAYER_LEVELUP, 0.6f, 1.4f);
    }

    /** Spec choice: ring, delayed enchant burst, screen swirl and sound. */
    public static void specChosen(ServerPlayer player, PlayerSpec spec) {
        if (!enabled() || !(player.level() instanceof ServerLevel)) return;
        ring(player.level(), dust(spec.color, 1.3f),
                player.getX(), player.getY() + 1.0, player.getZ(), 1.5, 24, 0.08);
        Abilities.later(player, 8, () -> {
            if (player.level() instanceof ServerLevel) {
                burst(player.level(), ParticleTypes.ENCHANT,
                        player.position().add(0, 1.0, 0), 30, 0.8, 0.5);
            }
        });
        spiralAt(player, spec.color, 2, 24);
        specSound(player, spec);
    }

    /** Book reading: title, spiral, enchant column, ground ring and sounds. */
    public static void bookLearned(ServerPlayer player, Books.Book book) {
        // As in levelUp, the title ignores the cast_fx switch.
        title(player, Component.translatable(book.nameKey()),
                Component.translatable("elnofen.fx.subtitle.book"));
        if (!enabled() || !(player.level() instanceof ServerLevel)) return;
        spiral(player, dust(book.color, 1.4f), 0.4, 1.8, 2, 24);
        column(player.level(), ParticleTypes.ENCHANT, player.position().add(0, 0.5, 0), 2.5, 10);
        ringWave(player, player.position(), book.color, 2.5, 10);
        sound(player, SoundEvents.ENCHANTMENT_TABLE_USE, 0.8f, 1.1f);
        sound(player, SoundEvents.BOOK_PAGE_TURN, 1.0f, 0.9f);
    }

    /** Plays the per-spec ceremony sound. */
    public static void specSound(ServerPlayer player, PlayerSpec spec) {
        Sound s = specSoundOf(spec);
        sound(player, s.sound(), s.volume(), s.pitch());
    }

    /** The per-spec ceremony sound — the one case table behind {@link #specSound}. */
    public static Sound specSoundOf(PlayerSpec spec) {
        // This switch expression has no default, so adding a PlayerSpec constant fails to compile
        // until it gets a sound here.
        return switch (spec) {
            case BERSERK -> new Sound(SoundEvents.PLAYER_ATTACK_STRONG, 1.0f, 0.7f);
            case PALADIN -> new Sound(SoundEvents.BEACON_POWER_SELECT, 0.9f, 1.2f);
            case BEASTMASTER -> new Sound(SoundEvents.SNIFFER_HAPPY, 0.9f, 1.1f);
            case PATHFINDER -> new Sound(SoundEvents.BREEZE_IDLE_GROUND, 0.9f, 1.0f);
            case ASSASSIN -> new Sound(SoundEvents.ENDER_EYE_DEATH, 0.8f, 0.6f);
            case SPY -> new Sound(SoundEvents.SPYGLASS_USE, 1.0f, 0.8f);
            case SUMMONER -> new Sound(SoundEvents.EVOKER_CAST_SPELL, 0.9f, 1.1f);
            case NECROMANCER -> new Sound(SoundEvents.SOUL_ESCAPE.value(), 1.0f, 0.6f);
            case ELEMENTALIST -> new Sound(SoundEvents.BLAZE_SHOOT, 0.9f, 0.9f);
            case KING, TSAR, CULT_LEADER -> new Sound(SoundEvents.BELL_BLOCK, 0.6f, 1.0f);
        };
    }

    /** Per-path choice sounds. */
    public static void pathSound(ServerPlayer player, PlayerPath path) {
        // This is a switch statement, which need not cover every case, so a new PlayerPath would
        // play no sound at all.
        switch (path) {
            case MAGE -> sound(player, SoundEvents.EVOKER_CAST_SPELL, 0.8f, 1.0f);
            case WARRIOR -> {
                sound(player, SoundEvents.ANVIL_USE, 0.6f, 1.1f);
                sound(player, SoundEvents.PLAYER_ATTACK_SWEEP, 1.0f, 1.0f);
            }
            case SHADOW -> {
                sound(player, SoundEvents.ENDERMAN_TELEPORT, 0.5f, 0.7f);
                sound(player, SoundEvents.FIRE_EXTINGUISH, 0.3f, 1.0f);
            }
            case RANGER -> {
                sound(player, SoundEvents.ARROW_SHOOT, 0.8f, 0.9f);
                sound(player, SoundEvents.PHANTOM_FLAP, 0.3f, 1.0f);
            }
            case RULER -> sound(player, SoundEvents.BELL_BLOCK, 0.6f, 1.0f);
        }
    }

    /** One ambient pulse: the spec's (or path's) particle, plus an optional aura ring. */
    public static void ambient(ServerPlayer player, PlayerPath path,
                                @Nullable PlayerSpec spec, boolean aura) {
        // This method does not consult enabled(), so the caller decides whether ambient pulses
        // play.
        ServerLevel level = player.level();
        // A spec, when set, replaces the path for both the particle and the aura colour.
        ParticleOptions particle = spec != null ? ambientParticle(spec) : ambientParticle(path);
        level.sendParticles(particle, player.getX(), player.getY() + 1.0, player.getZ(),
                6, 0.4, 0.6, 0.4, 0.02);
        if (aura) {
            ring(level, dust(spec != null ? spec.color : path.color, 0.9f),
                    player.getX(), player.getY() + 0.6, player.getZ(), 0.9, 12, 0.03);
        }
    }

    /** Path-coded ambient particle. */
    private static ParticleOptions ambientParticle(PlayerPath path) {
        // Like the spec table, this exhaustive switch must gain a case for each new PlayerPath.
        return switch (path) {
            case MAGE -> ParticleTypes.ENCHANT;
            case WARRIOR -> ParticleTypes.CRIT;
            case SHADOW -> ParticleTypes.SMOKE;
            case RANGER -> ParticleTypes.FIREFLY;
            case RULER -> ParticleTypes.GLOW;
        };
    }

    /** Spec-coded ambient particle. */
    private static ParticleOptions ambientParticle(PlayerSpec spec) {
        return switch (spec) {
            case BERSERK -> ParticleTypes.CRIT;
            case PALADIN -> ParticleTypes.END_ROD;
            case BEASTMASTER -> ParticleTypes.HEART;
            case PATHFINDER -> ParticleTypes.CLOUD;
            case ASSASSIN -> ParticleTypes.LARGE_SMOKE;
            case SPY -> ParticleTypes.NOTE;
            case SUMMONER -> ParticleTypes.ENCHANT;
            case NECROMANCER -> ParticleTypes.SOUL;
            case ELEMENTALIST -> ParticleTypes.SMALL_FLAME;
            case KING, TSAR, CULT_LEADER -> ParticleTypes.GLOW;
        };
    }

    // ---- ability casting (the registry-driven multiplexer) ----

    /** Ability cast begins: the screen effect, then circle, sound and channel particles. */
    public static void castStart(ServerPlayer player, Ability ability) {
        // The screen effect plays even when the optional cast_fx decoration is off.
        ClassNet.send(player, new ClassNet.S2CFx(CAST_START,
                player.getX(), player.getY(), player.getZ(),
                ability.color(), ability.slot(), ability.castTicks()));
        // Everything below is optional decoration governed by cast_fx.
        if (!enabled()) return;
        circle(player, ability.color(), ability.castTicks());
        castSound(player, ability);
        // Abilities without a registered emitter get no channel particles.
        ParticleOptions channel = CHANNEL_PARTICLES.get(ability.id());
        if (channel != null) {
            // Puffs come every 10 ticks, e.g. castTicks 25 gives t = 0, 10 and 20. A castTicks of
            // 0 or less gives none.
            for (int t = 0; t < ability.castTicks(); t += 10) {
                Abilities.later(player, t, () -> {
                    if (player.level() instanceof ServerLevel level) {
                        level.sendParticles(channel, player.getX(), player.getY() + 2.2, player.getZ(),
                                3, 0.3, 0.2, 0.3, 0);
                    }
                });
            }
        }
    }

    /** Ability cast ends: hides the client cast effect. */
    public static void castEnd(ServerPlayer player) {
        // The end packet is sent regardless of cast_fx, which matches castStart always sending its
        // start packet.
        ClassNet.send(player, new ClassNet.S2CFx(CAST_END,
                player.getX(), player.getY(), player.getZ(), 0, 0, 0));
    }

    /** Cast-start sound from the registry; silence by default. */
    public static void castSound(ServerPlayer player, Ability ability) {
        Sound s = CAST_SOUNDS.get(ability.id());
        // The enabled() check repeats here because this overload is public and may be called
        // directly.
        if (s != null && enabled()) sound(player, s.sound(), s.volume(), s.pitch());
    }

    // ---- sends ----

    /** Full-screen flash at the player. */
    public static void flash(ServerPlayer player, int rgb24, int ticks) {
        // Flash and beacon are not gated by cast_fx.
        ClassNet.send(player, new ClassNet.S2CFx(FLASH,
                player.getX(), player.getY(), player.getZ(), rgb24, 0, ticks));
    }

    /** The screen-side beacon sweep at a world point. */
    public static void beacon(ServerPlayer player, Vec3 at, int rgb24, int ticks) {
        ClassNet.send(player, new ClassNet.S2CFx(BEACON,
                at.x, at.y, at.z, rgb24, 0, ticks));
    }

    /** The expanding ground ring at a point; the radius is sent in tenths. */
    public static void ringWave(ServerPlayer player, Vec3 at, int rgb24, double radius, int ticks) {
        if (!enabled()) return;
        ClassNet.send(player, new ClassNet.S2CFx(RING,
                at.x, at.y, at.z, rgb24, (int) Math.round(radius * 10), ticks));
    }

    /** The screen-space rising swirl. */
    public static void spiralAt(ServerPlayer player, int rgb24, int turns, int ticks) {
        if (!enabled()) return;
        ClassNet.send(player, new ClassNet.S2CFx(SPIRAL,
                player.getX(), player.getY(), player.getZ(), rgb24, turns, ticks));
    }

    /** The arc slash along the player's facing. */
    public static void slash(ServerPlayer player, int rgb24) {
        if (!enabled()) return;
        // The facing is sent in whole degrees, and the slash always lasts 4 ticks.
        ClassNet.send(player, new ClassNet.S2CFx(SLASH,
                player.getX(), player.getY(), player.getZ(), rgb24,
                Math.round(player.getYRot()), 4));
    }

    /** The rotating aura; {@code ticks = 0} stops it. */
    public static void aura(ServerPlayer player, int rgb24, int mode, int ticks) {
        // A stop (ticks 0) is sent even with effects off, so an aura started earlier can still be
        // cleared.
        if (!enabled() && ticks != 0) return; // a stop must still be sent
        ClassNet.send(player, new ClassNet.S2CFx(AURA,
                player.getX(), player.getY(), player.getZ(), rgb24, mode, ticks));
    }

    /** The first-person screen shake; the strength is sent in tenths. */
    public static void shake(ServerPlayer player, float strength, int ticks) {
        if (!enabled()) return;
        ClassNet.send(player, new ClassNet.S2CFx(SHAKE,
                player.getX(), player.getY(), player.getZ(), 0,
                Math.round(strength * 10), ticks));
    }

    /** Sends a title and subtitle with the standard fade timings. */
    public static void title(ServerPlayer p, Component title, Component subtitle) {
        // Timings are sent first and the subtitle before the title, so both are in place when the
        // title text makes the client show them.
        p.connection.send(new ClientboundSetTitlesAnimationPacket(
                TITLE_IN, TITLE_STAY, TITLE_OUT));
        p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    // ---- registry ----

    public record Sound(SoundEvent sound, float volume, float pitch) {}

    /**
     * Each map holds one entry per ability id.
     */
    private static final Map<String, Sound> CAST_SOUNDS = new HashMap<>();

    private static final Map<String, ParticleOptions> CHANNEL_PARTICLES = new HashMap<>();

    /** Register a cast-start sound for an ability id. */
    public static void castSound(String abilityId, SoundEvent sound, float volume, float pitch) {
        // Registering the same ability id again replaces the earlier sound.
        CAST_SOUNDS.put(abilityId, new Sound(sound, volume, pitch));
    }

    /** Register a channel-particle emitter for an ability id. */
    public static void channelParticle(String abilityId, ParticleOptions particle) {
        // Re-registering an ability id replaces its emitter.
        CHANNEL_PARTICLES.put(abilityId, particle);
    }

    // ---- S2CFx effect kinds ----
    public static final int CAST_START = 0;
    /**
     * These kind ids are the first S2CFx field, so renumbering one changes what every sender here
     * emits.
     */
    public static final int CAST_END = 1;
    public static final int FLASH = 2;
    public static final int BEACON = 3;
    public static final int BURST = 4;
    public static final int RING = 5;
    public static final int SPIRAL = 6;
    public static final int SLASH = 7;
    public static final int AURA = 8;
    public static final int SHAKE = 9;

    // AURA modes
    public static final int AURA_DUST = 0;
    /**
     * These are the mode argument of aura().
     */
    public static final int AURA_SMOKE = 1;
    public static final int AURA_SOUL = 2;
    public static final int AURA_CLOUD = 3;
    public static final int AURA_GLOW = 4;
    public static final int AURA_FLAME = 5;
    public static final int AURA_END_ROD = 6;

    /**
     * Timings are in ticks: 5 + 30 + 10 = 45 ticks, about 2.25 seconds at 20 ticks per second.
     */
    private static final int TITLE_IN = 5, TITLE_STAY = 30, TITLE_OUT = 10;
}
