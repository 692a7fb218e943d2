/*
 * Turns fx messages from the server into client particle animations and HUD state. handle decodes
 * each message by kind and either sets the cast, flash or shake fields directly or queues a script
 * into one of six per-type lists, each capped at MAX_SCRIPTS with the oldest evicted. tick runs
 * once per client tick: it advances clientTick, times out a stale cast, then walks every list,
 * emitting particles and removing expired entries, and clears everything when there is no level or
 * player. The render side polls castProgress, flashColor and fovPunch; the cast and flash values
 * come from Util.getMillis timestamps, and the shake value comes from clientTick.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.particles.DustParticleOptions;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.util.ARGB;
import net.minecraft.util.Mth;
import net.minecraft.util.Util;
import net.minecraft.world.phys.Vec3;

import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.Fx;

/**
 * Плеер клиентских fx-сценариев: один тикающий диспетчер. Маяки - столбы
 * частиц; взрывы, кольца, спирали, взмахи и ауры - анимации, каждый тик
 * выбрасывающие частицы. Прогресс каста, вспышка и тряска - простое
 * состояние, которое читает рендер.
 */
public final class FxPlayer {

    /**
     * Holds only static state and is never instantiated.
     */
    private FxPlayer() {
    }

    /**
     * Milliseconds per game tick at 20 ticks per second; converts tick counts from messages into
     * the millisecond durations used by cast and flash.
     */
    private static final long TICK_MS = 50L;
    /**
     * Bursts always play for exactly twelve frames, so tickBursts spreads a burst's particle count
     * across them.
     */
    private static final int BURST_FRAMES = 12;
    /**
     * Beacon column height in blocks; it is also the period of the rising coloured pulse.
     */
    private static final int BEACON_HEIGHT = 12;
    /**
     * Upper bound on flash alpha, applied even when the message colour carries a higher alpha.
     */
    private static final int FLASH_MAX_ALPHA = 160;
    private static final int RING_POINTS = 20;
    private static final int SPIRAL_POINTS = 3;
    private static final int SLASH_POINTS = 10;
    /**
     * The slash sweep spans four frames, and tickSlashes divides by SLASH_FRAMES - 1, so this must
     * stay above 1.
     */
    private static final int SLASH_FRAMES = 4;
    private static final double SLASH_RADIUS = 1.6;
    private static final double AURA_RADIUS = 0.7;
    /**
     * Aura lifetime cap of 1200 ticks, which is one minute at 20 ticks per second.
     */
    private static final int AURA_MAX_TICKS = 20 * 60;
    /** Лимит одновременных сценариев одного вида - старейший вытесняется. */
    private static final int MAX_SCRIPTS = 24;

    /**
     * There is one plain ArrayList per script type, with no synchronization; handle, burst, tick
     * and clear all modify them.
     */
    private static final List<Beacon> BEACONS = new ArrayList<>();
    private static final List<Burst> BURSTS = new ArrayList<>();
    private static final List<Ring> RINGS = new ArrayList<>();
    private static final List<Spiral> SPIRALS = new ArrayList<>();
    private static final List<Slash> SLASHES = new ArrayList<>();
    private static final List<Aura> AURAS = new ArrayList<>();

    /**
     * Position and colour are fixed; untilTick is the absolute clientTick at which tickBeacons
     * drops the entry.
     */
    private record Beacon(double x, double y, double z, int color, long untilTick) {
    }

    /**
     * frame counts the ticks already played, from 0 up to BURST_FRAMES; burst always passes 0 as
     * the starting frame.
     */
    private static final class Burst {
        final Vec3 at;
        final int color;
        final int count;
        int frame;

        Burst(Vec3 at, int color, int count, int frame) {
            this.at = at;
            this.color = color;
            this.count = count;
            this.frame = frame;
        }
    }

    /**
     * ticks is the animation length; frame starts at 0 and grows by one per tick until it reaches
     * ticks.
     */
    private static final class Ring {
        final Vec3 at;
        final int color;
        final double radius;
        final int ticks;
        int frame;

        Ring(Vec3 at, int color, double radius, int ticks) {
            this.at = at;
            this.color = color;
            this.radius = radius;
            this.ticks = ticks;
        }
    }

    /**
     * No position is stored, because the spiral is drawn around the player's current position on
     * every tick.
     */
    private static final class Spiral {
        final int color;
        final int turns;
        final int ticks;
        int frame;

        Spiral(int color, int turns, int ticks) {
            this.color = color;
            this.turns = turns;
            this.ticks = ticks;
        }
    }

    /**
     * yawDeg is the message param taken as is; each frame, the slash is drawn around the player's
     * current position.
     */
    private static final class Slash {
        final int color;
        final int yawDeg;
        int frame;

        Slash(int color, int yawDeg) {
            this.color = color;
            this.yawDeg = yawDeg;
        }
    }

    /**
     * kind selects the particle pattern in tickAuras; untilTick is an absolute clientTick, as in
     * Beacon.
     */
    private record Aura(int color, int kind, long untilTick) {
    }

    // Состояние гуда: его меняют пакеты каста, вспышки и тряски
    // вне анимационного цикла.
    private static int castSlot;
    private static int castColor;
    /**
     * Cast timing uses Util.getMillis rather than clientTick, so castProgress moves smoothly
     * between ticks.
     */
    private static long castStartMs;
    private static long castDurationMs;
    private static int flashColor;
    /**
     * A flashStartMs of 0 means no flash; both flashColor and clear use that as the off value.
     */
    private static long flashStartMs;
    private static long flashDurationMs;
    /**
     * Shake is timed in clientTick: shakeUntilTick is the end tick, and shakeTicks is the total
     * length used by fovPunch to compute the fade.
     */
    private static float shakeStrength;
    private static long shakeUntilTick;
    private static long shakeTicks;

    /** Абсолютные тики клиента - для отсчёта длительностей маяков, аур и тряски. */
    private static long clientTick;

    /** Разобрать присланный с сервера fx и запустить сценарий. */
    public static void handle(ClassNet.S2CFx msg) {
        // A single timestamp is taken per message, so cast and flash start at the moment the
        // message is handled.
        long now = Util.getMillis();
        // Each kind from 0 to 9 maps to one effect; any other kind falls through to the empty
        // default and is ignored.
        switch (msg.kind()) {
            case 0 -> {
                castSlot = msg.param();
                castColor = msg.color();
                castStartMs = now;
                // Durations clamp to at least one tick: ticks of 0 or less gives 50 ms, and ticks
                // 30 gives 1500 ms.
                castDurationMs = Math.max(1, msg.ticks()) * TICK_MS;
            }
            // Kind 1 ends the cast; castSlot() and castProgress then report 0.
            case 1 -> castSlot = 0;
            case 2 -> {
                flashColor = msg.color();
                flashStartMs = now;
                flashDurationMs = Math.max(1, msg.ticks()) * TICK_MS;
            }
            // The beacon's end is stored as an absolute tick: at clientTick 100 with ticks 40, it
            // expires when clientTick reaches 140.
            case 3 ->
                    add(BEACONS, new Beacon(msg.x(), msg.y(), msg.z(), msg.color(),
                            clientTick + Math.max(1, msg.ticks())));
            // Kind 4 plays a burst at the local player's position with at least 6 particles; with
            // no player, the message is dropped.
            case 4 -> {
                Minecraft mc = Minecraft.getInstance();
                if (mc.player != null) {
                    burst(mc.player.position(), msg.color(), Math.max(6, msg.param()));
                }
            }
            // param is in tenths of a block, so param 25 gives radius 2.5; ticks clamps to at
            // least 1 because tickRings divides by it.
            case 5 ->
                    add(RINGS, new Ring(new Vec3(msg.x(), msg.y(), msg.z()), msg.color(),
                            msg.param() / 10.0, Math.max(1, msg.ticks())));
            // turns and ticks both clamp to at least 1; ticks is the divisor in tickSpirals.
            case 6 ->
                    add(SPIRALS, new Spiral(msg.color(), Math.max(1, msg.param()), Math.max(1, msg.ticks())));
            case 7 -> add(SLASHES, new Slash(msg.color(), msg.param()));
            // Auras replace any existing aura of the same kind rather than stacking with it.
            case 8 -> aura(msg.color(), msg.param(), msg.ticks());
            case 9 -> {
                // Strength is param in tenths: param 5 gives 0.5, which fovPunch scales to an
                // amplitude of at most 2 degrees.
                shakeStrength = msg.param() / 10.0F;
                shakeTicks = Math.max(1, msg.ticks());
                shakeUntilTick = clientTick + shakeTicks;
            }
            default -> {
            }
        }
    }

    /**
     * Entries are only ever appended, so index 0 is the oldest; with 24 entries already present,
     * the 25th push drops the first.
     */
    private static <T> void add(List<T> list, T script) {
        if (list.size() >= MAX_SCRIPTS) {
            list.remove(0);
        }
        list.add(script);
    }

    private static void aura(int color, int kind, int ticks) {
        // Одна аура каждого вида зараз; ticks <= 0 - только погашение.
        AURAS.removeIf(a -> a.kind == kind);
        if (ticks > 0) {
            // Lifetime is capped at AURA_MAX_TICKS, so ticks 5000 lasts 1200 ticks; all kinds
            // share AURAS and its MAX_SCRIPTS cap.
            add(AURAS, new Aura(color, kind, clientTick + Math.min(ticks, AURA_MAX_TICKS)));
        }
    }

    /** Локальный разовый взрыв частиц. */
    public static void burst(Vec3 at, int color, int count) {
        // Lets client code spawn a burst without a server message; the burst goes through the same
        // cap as the others.
        add(BURSTS, new Burst(at, color, count, 0));
    }

    // region Диспетчер

    /** Тик диспетчера: сдвиг всех сценариев и гашение протухших. */
    public static void tick() {
        // clientTick advances before anything else, even when no scripts are queued, so the
        // beacon, aura and shake deadlines set in handle keep counting down.
        clientTick++;
        // The cast drops to 0 once it is four ticks (200 ms) past its expected end, so a 1000 ms
        // cast is cleared after 1200 ms have elapsed.
        if (castSlot > 0 && Util.getMillis() - castStartMs
                > castDurationMs + TICK_MS * 4) {
            castSlot = 0; // страховка, если cast_end потерялся
        }
        // This early exit skips world access when idle; the cast, flash and shake state live
        // outside these lists and need no level.
        if (BEACONS.isEmpty() && BURSTS.isEmpty() && RINGS.isEmpty() && SPIRALS.isEmpty()
                && SLASHES.isEmpty() && AURAS.isEmpty()) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        ClientLevel level = mc.level;
        LocalPlayer player = mc.player;
        // Without a level or player, every script and all HUD state are dropped rather than kept
        // for later.
        if (level == null || player == null) {
            clear();
            return;
        }
        tickBeacons(level);
        tickBursts(level);
        tickRings(level);
        tickSpirals(level, player);
        tickSlashes(level, player);
        tickAuras(level, player);
    }

    /**
     * Each tick emits END_ROD particles at every third block up the column, offset by clientTick %
     * 3 so the dots climb: at tick 7 the step is 1, and heights 1, 4, 7 and 10 are drawn.
     */
    private static void tickBeacons(ClientLevel level) {
        Iterator<Beacon> it = BEACONS.iterator();
        while (it.hasNext()) {
            Beacon b = it.next();
            // The check is >=, so a beacon with untilTick 140 draws only on ticks below 140.
            if (clientTick >= b.untilTick) {
                it.remove();
                continue;
            }
            DustParticleOptions dust = Fx.dust(b.color, 1.4F);
            int step = (int) (clientTick % 3);
            for (int y = step; y < BEACON_HEIGHT; y += 3) {
                level.addParticle(ParticleTypes.END_ROD,
                        b.x, b.y + y, b.z, 0.0, 0.02, 0.0);
            }
            // Цветной пульс, поднимающийся вдоль столба.
            level.addParticle(dust, b.x, b.y + 0.5 + (clientTick % BEACON_HEIGHT), b.z,
                    0.0, 0.0, 0.0);
        }
    }

    /**
     * Each of the 12 frames places perFrame points on a circle whose radius grows by 0.16 per
     * frame, from 0.5 to 2.26, plus a mirrored, shrunken copy one block higher.
     */
    private static void tickBursts(ClientLevel level) {
        Iterator<Burst> it = BURSTS.iterator();
        while (it.hasNext()) {
            Burst burst = it.next();
            if (burst.frame >= BURST_FRAMES) {
                it.remove();
                continue;
            }
            // count is split evenly over the frames with a floor of 2: count 6 gives 2 per frame,
            // and count 60 gives 5.
            int perFrame = Math.max(2, burst.count / BURST_FRAMES);
            double radius = 0.5 + burst.frame * 0.16;
            DustParticleOptions dust = Fx.dust(burst.color, 1.2F);
            for (int i = 0; i < perFrame; i++) {
                // The 0.37 per-frame offset rotates the points between frames so they do not land
                // on the same spots.
                double angle = Math.PI * 2 * (i + burst.frame * 0.37) / perFrame;
                double dx = Math.sin(angle) * radius;
                double dz = Math.cos(angle) * radius;
                level.addParticle(dust, burst.at.x + dx, burst.at.y + 0.4, burst.at.z + dz,
                        0.0, 0.04, 0.0);
                level.addParticle(dust, burst.at.x - dx * 0.8, burst.at.y + 1.4, burst.at.z - dz * 0.8,
                        0.0, 0.02, 0.0);
            }
            burst.frame++;
        }
    }

    /**
     * The radius grows linearly while the particle scale shrinks: with ticks 10, frame 0 gives u
     * 0.1, a tenth of the full radius and scale 1.32, and the last frame gives u 1 and scale 0.6.
     */
    private static void tickRings(ClientLevel level) {
        Iterator<Ring> it = RINGS.iterator();
        while (it.hasNext()) {
            Ring ring = it.next();
            if (ring.frame >= ring.ticks) {
                it.remove();
                continue;
            }
            float u = (ring.frame + 1f) / ring.ticks;
            double radius = ring.radius * u; // расширяется от 0 до полного
            DustParticleOptions dust = Fx.dust(ring.color, 1.4F - 0.8F * u); // тает
            for (int i = 0; i < RING_POINTS; i++) {
                // Adding frame * 0.11 turns the ring slowly as it expands.
                double angle = Math.PI * 2 * i / RING_POINTS + ring.frame * 0.11;
                level.addParticle(dust, ring.at.x + Math.sin(angle) * radius, ring.at.y + 0.3,
                        ring.at.z + Math.cos(angle) * radius, 0.0, 0.01, 0.0);
            }
            ring.frame++;
        }
    }

    /**
     * Three points per tick, at fractional offsets k/3, fill the path between frames. u runs from
     * 0 to just under 1, giving up to turns full revolutions, a radius from 0.5 to 1.7, and a
     * height of up to 2.2 blocks.
     */
    private static void tickSpirals(ClientLevel level, LocalPlayer player) {
        Iterator<Spiral> it = SPIRALS.iterator();
        while (it.hasNext()) {
            Spiral spiral = it.next();
            if (spiral.frame >= spiral.ticks) {
                it.remove();
                continue;
            }
            DustParticleOptions dust = Fx.dust(spiral.color, 1.2F);
            for (int k = 0; k < SPIRAL_POINTS; k++) {
                double u = (spiral.frame + k / (double) SPIRAL_POINTS) / spiral.ticks;
                double angle = u * spiral.turns * 2 * Math.PI;
                double radius = 0.5 + 1.2 * u;
                // Лента тянется вверх вокруг игрока, расширяясь.
                level.addParticle(dust, player.getX() + Math.sin(angle) * radius,
                        player.getY() + u * 2.2, player.getZ() + Math.cos(angle) * radius,
                        0.0, 0.02, 0.0);
            }
            spiral.frame++;
        }
    }

    /**
     * Over four frames, the sweep moves from -30 to +30 degrees around the yaw in 20-degree steps:
     * -30, -10, +10 and +30.
     */
    private static void tickSlashes(ClientLevel level, LocalPlayer player) {
        Iterator<Slash> it = SLASHES.iterator();
        while (it.hasNext()) {
            Slash slash = it.next();
            if (slash.frame >= SLASH_FRAMES) {
                it.remove();
                continue;
            }
            DustParticleOptions dust = Fx.dust(slash.color, 1.3F);
            float yaw = -slash.yawDeg * Mth.DEG_TO_RAD; // yaw -> азимут в радианах
            double spread = Math.PI / 3.0; // веер 60 градусов
            double sweep = -spread / 2.0 + spread * slash.frame / (SLASH_FRAMES - 1.0);
            for (int i = 0; i < SLASH_POINTS; i++) {
                // Ten points fan out 0.05 rad apart around the sweep angle, from -0.25 to +0.2,
                // while the radius grows from 1.6 to 2.05, forming a short arc.
                double angle = yaw + sweep + (i - SLASH_POINTS / 2.0) * 0.05;
                double radius = SLASH_RADIUS + i * 0.05;
                level.addParticle(dust, player.getX() + Math.sin(angle) * radius,
                        player.getY() + 1.1, player.getZ() + Math.cos(angle) * radius,
                        0.0, 0.0, 0.0);
            }
            slash.frame++;
        }
    }

    /**
     * kind picks the pattern. Only kind 0 uses the aura colour; the others use fixed particle
     * types and emit only when clientTick is a multiple of 2, 3 or 4.
     */
    private static void tickAuras(ClientLevel level, LocalPlayer player) {
        Iterator<Aura> it = AURAS.iterator();
        while (it.hasNext()) {
            Aura aura = it.next();
            if (clientTick >= aura.untilTick) {
                it.remove();
                continue;
            }
            switch (aura.kind) {
                case 0 -> {
                    DustParticleOptions dust = Fx.dust(aura.color, 1.0F);
                    double angle = clientTick * 0.45; // оборот пары искр
                    // The two sparks sit on opposite sides of the circle; at 0.45 rad per tick
                    // they make a full turn in about 14 ticks.
                    level.addParticle(dust, player.getX() + Math.sin(angle) * AURA_RADIUS,
                            player.getY() + 0.9, player.getZ() + Math.cos(angle) * AURA_RADIUS,
                            0.0, 0.0, 0.0);
                    level.addParticle(dust, player.getX() - Math.sin(angle) * AURA_RADIUS,
                            player.getY() + 0.9, player.getZ() - Math.cos(angle) * AURA_RADIUS,
                            0.0, 0.0, 0.0);
                }
                case 1 -> {
                    if (clientTick % 2L == 0L) {
                        level.addParticle(ParticleTypes.SMOKE, player.getX() + jitter(0.4),
                                player.getY() + 0.6 + jitter(0.5), player.getZ() + jitter(0.4),
                                0.0, 0.02, 0.0);
                    }
                }
                case 2 -> {
                    if (clientTick % 3L == 0L) {
                        double angle = clientTick * 0.3;
                        level.addParticle(ParticleTypes.SOUL,
                                player.getX() + Math.sin(angle) * 0.7, player.getY() + 0.3,
                                player.getZ() + Math.cos(angle) * 0.7, 0.0, 0.05, 0.0);
                    }
                }
                case 3 -> {
                    if (clientTick % 2L == 0L) {
                        level.addParticle(ParticleTypes.CLOUD, player.getX() + jitter(0.3),
                                player.getY() + 0.1, player.getZ() + jitter(0.3),
                                0.0, 0.01, 0.0);
                    }
                }
                case 4 -> {
                    if (clientTick % 4L == 0L) {
                        level.addParticle(ParticleTypes.GLOW, player.getX() + jitter(0.3),
                                player.getY() + 1.0 + jitter(0.4), player.getZ() + jitter(0.3),
                                0.0, 0.02, 0.0);
                    }
                }
                case 5 -> {
                    if (clientTick % 2L == 0L) {
                        level.addParticle(ParticleTypes.SMALL_FLAME,
                                player.getX() + jitter(0.35), player.getY() + 0.4 + jitter(0.6),
                                player.getZ() + jitter(0.35), 0.0, 0.03, 0.0);
                    }
                }
                default -> {
                    if (clientTick % 3L == 0L) {
                        // Any unlisted kind gets a circling END_ROD. Because it only fires when
                        // clientTick is a multiple of 3, clientTick % 30 is one of 0, 3 … 27, so
                        // its height ranges from 0.5 to 1.85.
                        double angle = clientTick * 0.25;
                        level.addParticle(ParticleTypes.END_ROD,
                                player.getX() + Math.sin(angle) * 0.7, player.getY() + 0.5 + (clientTick % 30L) / 20.0,
                                player.getZ() + Math.cos(angle) * 0.7, 0.0, 0.0, 0.0);
                    }
                }
            }
        }
    }

    /**
     * Gives a uniform offset in [-spread, spread), because Math.random returns values in [0, 1).
     */
    private static double jitter(double spread) {
        return (Math.random() * 2.0 - 1.0) * spread;
    }

    /** Сброс всех сценариев и гуда. */
    public static void clear() {
        // Flash and shake are switched off only through their sentinel fields; castColor,
        // shakeStrength and the durations keep their values until the next message overwrites
        // them.
        BEACONS.clear();
        BURSTS.clear();
        RINGS.clear();
        SPIRALS.clear();
        SLASHES.clear();
        AURAS.clear();
        castSlot = 0;
        flashStartMs = 0L;
        shakeUntilTick = 0L;
    }

    // endregion

    // region Состояние гуда для рендера

    /** Слот с активным кастом, либо 0. */
    public static int castSlot() {
        return castSlot;
    }

    public static int castColor() {
        return castColor;
    }

    /** Прогресс каста 0..1. */
    public static float castProgress() {
        // With no active cast, progress is 0 regardless of the timestamps.
        if (castSlot == 0) {
            return 0f;
        }
        // Elapsed time over duration, capped at 1: 750 ms into a 1500 ms cast gives 0.5. castSlot
        // only becomes non-zero through kind 0, which sets a duration of at least 50 ms.
        return Math.min(1f, (float) (Util.getMillis() - castStartMs) / castDurationMs);
    }

    /** ARGB-цвет тинта вспышки с текущей альфой затухания, либо 0 (не рисовать). */
    public static int flashColor() {
        if (flashStartMs == 0L) {
            return 0;
        }
        float fade = (float) (Util.getMillis() - flashStartMs) / flashDurationMs;
        // When the fade completes, the flash resets flashStartMs itself, so later calls return 0
        // immediately.
        if (fade >= 1f) {
            flashStartMs = 0L;
            return 0;
        }
        int baseAlpha = ARGB.alpha(flashColor);
        // A colour alpha of 0 means FLASH_MAX_ALPHA is used; otherwise the colour's alpha, capped
        // at 160, fades linearly. For example, a base of 160 at fade 0.25 gives 120.
        int alpha = Math.round(Math.min(FLASH_MAX_ALPHA, baseAlpha == 0 ? FLASH_MAX_ALPHA : baseAlpha) * (1f - fade));
        // The result keeps the RGB of the message colour with the computed alpha; 0 tells the
        // caller to skip drawing.
        return alpha <= 0 ? 0 : ARGB.color(alpha, flashColor & 0x00FFFFFF);
    }

    /** Сдвиг угла обзора в градусах (затухающий синус), либо 0 - не трогать. */
    public static float fovPunch() {
        // Ticks left in the shake; 0 or less means no shake is active.
        long left = shakeUntilTick - clientTick;
        if (left <= 0L || shakeTicks <= 0L) {
            return 0f;
        }
        float fade = (float) left / shakeTicks; // 1 -> 0
        // Damped oscillation: the sine advances 1.3 rad per elapsed tick, and the amplitude, at
        // most 4 times strength degrees, falls linearly with the ticks left.
        return -4f * shakeStrength * fade * Mth.sin((float) ((shakeTicks - left) * 1.3));
    }

    // endregion
}
