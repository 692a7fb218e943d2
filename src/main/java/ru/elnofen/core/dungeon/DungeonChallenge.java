package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.RandomizableContainerBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.forge.Network;

/**
 * Опциональные испытания подземелья. Их два, и каждое засчитывается один раз:
 *
 * <ul>
 *   <li><b>На время</b> — зачистить подземелье до истечения срока.</li>
 *   <li><b>Волны</b> — выстоять {@value #WAVES_TOTAL} волн врагов на арене.</li>
 * </ul>
 *
 * <p>Запускается через камень испытания у входа в подземелье.</p>
 */
public final class DungeonChallenge {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Типы (и их значения в {@code challengeType}). */
    public static final int NONE = 0;
    /** Зачистка на время. */
    public static final int TIMED = 1;
    /** Волны на арене. */
    public static final int WAVES = 2;

    /** Состояния попытки. */
    public static final int STATE_RUNNING = 1;
    public static final int STATE_WON = 2;
    public static final int STATE_FAILED = 3;

    /** Сколько всего волн в испытании «волны». */
    public static final int WAVES_TOTAL = 5;

    /** Время на сбор перед первой волной, в тиках (одна минута). */
    private static final long GATHER_LIMIT = 1_200L;
    /** Запас времени на одну волну. */
    private static final long WAVE_LIMIT = 3_600L;
    /** Передышка между волнами. */
    private static final long WAVE_PAUSE = 60L;
    /** Сколько вызвавший может пробыть вне подземелья. */
    private static final long OUTSIDE_LIMIT = 600L;
    /** Сколько после победы/провала держим итог, прежде чем сбросить попытку. */
    private static final long RESULT_LINGER = 200L;
    /** Окно подтверждения запуска вторым ПКМ. */
    private static final long PROMPT_WINDOW = 300L;

    /** Выбранный игроком тип испытания (в этой сессии). */
    private static final Map<UUID, Integer> CHOICE = new HashMap<>();
    /** Когда игрок последний раз нажал ПКМ по камню — для подтверждения вторым нажатием. */
    private static final Map<UUID, Long> PROMPTED = new HashMap<>();
    /** С какого тика вызвавший находится вне подземелья — по id подземелья. */
    private static final Map<Integer, Long> OUTSIDE_SINCE = new HashMap<>();

    /** Счётчик пустых волн подряд — по id подземелья. */
    private static final Map<Integer, Integer> EMPTY_WAVES = new HashMap<>();
    /** Столько пустых волн подряд считаем тупиком. */
    private static final int EMPTY_WAVES_LIMIT = 3;

    private DungeonChallenge() {}

    /** На рестарт: память о выборе и подтверждениях — «в этой сессии». */
    public static void reset() {
        CHOICE.clear();
        PROMPTED.clear();
        OUTSIDE_SINCE.clear();
        EMPTY_WAVES.clear();
    }

    /** Игрок вышел из мира — забываем его выбор и подтверждение. */
    public static void onPlayerLeave(UUID id) {
        CHOICE.remove(id);
        PROMPTED.remove(id);
    }

    public static Component name(int type) {
        // Every type except WAVES, NONE included, is named as timed.
        return Component.translatable(type == WAVES ? "elnofen.dungeon.challenge.waves"
                : "elnofen.dungeon.challenge.timed");
    }

    /** Строка выбора ({@code timed}/{@code waves}) — в тип. */
    public static int byKey(String key) {
        return switch (key.toLowerCase()) {
            case "timed", "time", "1" -> TIMED;
            case "waves", "wave", "2" -> WAVES;
            // Unknown keys give NONE, which start rejects.
            default -> NONE;
        };
    }

    /** Позиция камня испытания по умолчанию: за входом, в стороне от оси подземелья. */
    public static BlockPos trialStonePos(DungeonState s) {
        Direction facing = s.facingDir();
        BlockPos door = s.entrance != null ? s.entrance : s.origin.relative(facing, 2);
        // One step past the door along the facing, then two blocks to its counter-clockwise side.
        return door.relative(facing).relative(facing.getCounterClockWise(), 2);
    }

    /** Лимит времени зачистки на время, в тиках — по размеру и тиру. */
    public static long timeLimit(DungeonState s) {
        int base = switch (s.kind.size) {
            case SMALL -> 4;
            case MEDIUM -> 7;
            default -> 12;
        };
        int tier = Math.min(s.tier, 5);
        long missions = base + (tier - 1);
        // GATHER_LIMIT doubles as one minute here. SMALL at tier 1 gives 4 × 1,200 = 4,800 ticks.
        // MEDIUM at tier 7 gives (7 + 4) × 1,200 + 2 × 600 = 14,400 ticks.
        long miss = missions * GATHER_LIMIT;
        // Выше 5-го тира каждый тир добавляет лишь полминуты.
        miss += (long) (s.tier - tier) * (GATHER_LIMIT / 2);
        return miss;
    }

    /** Границы арены для волн, или {@code null}, если её нет. */
    public static BoundingBox arena(DungeonState s) {
        int idx = s.roomOfKind(DungeonLayout.RoomKind.ARENA);
        if (idx >= 0 && idx < s.rooms.size()) return s.rooms.get(idx);
        if (s.bossRoom != null) return s.bossRoom;
        // Если арены нет — берём самую далёкую от ствола комнату.
        BoundingBox best = null;
        // Distances are squared. Starting at -1 means the first room is always taken; no rooms
        // gives null.
        double bestD = -1;
        BlockPos from = s.shaftBottom != null ? s.shaftBottom : s.origin;
        for (BoundingBox b : s.rooms) {
            double d = b.getCenter().distSqr(from);
            if (d > bestD) { bestD = d; best = b; }
        }
        return best;
    }

    // ========================================================== вход: ПКМ по камню испытания

    /**
     * ПКМ по камню. Первое — показать выбор, второе — запустить. Shift+ПКМ переключает тип.
     */
    public static void onStoneUse(ServerLevel level, DungeonState s, ServerPlayer player, long now) {
        UUID id = player.getUUID();
        if (s.challengeRunning()) {
            player.sendSystemMessage(Component.translatable(
                    "elnofen.dungeon.challenge.running",
                    name(s.challengeType), secondsLeft(s, now)));
            return;
        }
        int type = CHOICE.getOrDefault(id, TIMED);
        if (player.isShiftKeyDown()) {
            type = (type == TIMED) ? WAVES : TIMED;
            CHOICE.put(id, type);
            // Recording the prompt here lets the next plain click within the window start the
            // chosen type directly.
            PROMPTED.put(id, now);
            player.sendSystemMessage(Component.translatable(
                    "elnofen.dungeon.challenge.chosen", name(type))
                    .withStyle(ChatFormatting.GOLD));
            level.playSound(null, player.blockPosition(), SoundEvents.LODESTONE_PLACE,
                    SoundSource.BLOCKS, 0.8f, 1.4f);
            return;
        }
        Long asked = PROMPTED.getOrDefault(id, -1L);
        // A prompt older than PROMPT_WINDOW (15 s) counts as none. The first click only explains,
        // and a second click within the window starts.
        if (asked < 0 || now - asked > PROMPT_WINDOW) {
            PROMPTED.put(id, now);
            player.sendSystemMessage(Component.translatable(
                    "elnofen.dungeon.challenge.prompt", name(type))
                    .withStyle(ChatFormatting.GOLD));
            // The minute count is an integer division, so half-minutes from tiers above 5 are
            // dropped: 13,800 ticks shows as 11.
            player.sendSystemMessage(Component.translatable(
                    type == WAVES ? "elnofen.dungeon.challenge.waves.desc"
                            : "elnofen.dungeon.challenge.timed.desc",
                    WAVES_TOTAL, timeLimit(s) / GATHER_LIMIT).withStyle(ChatFormatting.GRAY));
            player.sendSystemMessage(Component.translatable(
                    "elnofen.dungeon.challenge.hint").withStyle(ChatFormatting.DARK_GRAY));
            level.playSound(null, player.blockPosition(), SoundEvents.LODESTONE_PLACE,
                    SoundSource.BLOCKS, 0.8f, 1.0f);
            return;
        }
        // Removed before starting, so a refused start needs the two-click confirmation again.
        PROMPTED.remove(id);
        String no = start(level, s, player, type, now);
        if (no != null) player.sendSystemMessage(Component.translatable(no)
                .withStyle(ChatFormatting.RED));
    }

    /**
     * Запускает испытание. Возвращает ключ ошибки, если запустить нельзя.
     */
    public static String start(ServerLevel level, DungeonState s, ServerPlayer player,
                               int type, long now) {
        if (type != TIMED && type != WAVES)
            return "elnofen.dungeon.challenge.err.type";
        if (!s.isBuilt()) return "elnofen.dungeon.challenge.err.built";
        if (!s.isOpen()) return "elnofen.dungeon.challenge.err.collapsing";
        if (s.challengeRunning()) return "elnofen.dungeon.challenge.err.running";
        if (s.challengesDone.contains(type))
            return "elnofen.dungeon.challenge.err.done";
        if (type == TIMED) {
            // На время — только пока подземелье не зачищено и в нём есть мобы.
            if (s.phase != DungeonState.Phase.ACTIVE) return "elnofen.dungeon.challenge.err.cleared";
            if (!s.populated || s.mobs.isEmpty()) return "elnofen.dungeon.challenge.err.empty";
        } else {
            // The boss room serves as the arena when no ARENA room exists, so a live boss that has
            // its own room blocks this type.
            if (arena(s) == null) return "elnofen.dungeon.challenge.err.arena";
            // Волны — только когда живого босса в отдельной комнате нет.
            if (DungeonMobs.boss(level, s) != null && s.bossRoom != null)
                return "elnofen.dungeon.challenge.err.boss";
        }

        // Wipes leftovers of a previous attempt before the new fields are set.
        s.clearChallenge();
        s.challengeType = type;
        s.challengeState = STATE_RUNNING;
        s.challengeSince = now;
        s.challengePlayer = player.getUUID();
        s.challengeWave = 0;
        // For waves this is the one-minute limit to reach the arena; nextWave replaces it.
        s.challengeDeadline = (type == TIMED) ? now + timeLimit(s) : now + GATHER_LIMIT;
        // Both counters are kept per dungeon and would otherwise carry over from an earlier
        // attempt.
        OUTSIDE_SINCE.remove(s.id);
        EMPTY_WAVES.remove(s.id);
        DungeonManager.markDirty(level);

        BlockPos stone = s.trialStone != null ? s.trialStone : trialStonePos(s);
        level.playSound(null, stone, SoundEvents.BEACON_ACTIVATE, SoundSource.BLOCKS, 1.5f, 0.8f);
        level.sendParticles(ParticleTypes.END_ROD, stone.getX() + 0.5,
                stone.getY() + 1.2, stone.getZ() + 0.5, 40, 0.4, 0.8, 0.4, 0.08);
        Component title = Component.translatable("elnofen.dungeon.challenge.started",
                name(type));
        Component sub = (type == TIMED)
                ? Component.translatable("elnofen.dungeon.challenge.started.timed",
                timeLimit(s) / GATHER_LIMIT)
                : Component.translatable("elnofen.dungeon.challenge.started.waves");
        for (ServerPlayer p : participants(level, s)) {
            Network.toast(p, Network.TOAST_WARN, title, sub);
            DungeonNet.titles(p, title, sub, 5, 40, 10);
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(s.id,
                    DungeonNet.EVENT_CHALLENGE_START, name(type), stone));
        }
        LOGGER.info("elnofen: подземелье #{} — {} начал испытание «{}»",
                s.id, player.getName().getString(), name(type).getString());
        return null;
    }

    /** Кто «в деле»: сам вызвавший и все, кто в подземелье (с запасом), кроме наблюдателей. */
    private static List<ServerPlayer> participants(ServerLevel level, DungeonState s) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (p.isSpectator()) continue;
            // The challenger is included wherever they are; others must be within 8 blocks of the
            // dungeon.
            if (p.getUUID().equals(s.challengePlayer) || s.contains(p.blockPosition(), 8))
                out.add(p);
        }
        return out;
    }

    /** Сколько секунд осталось до конца попытки. */
    public static int secondsLeft(DungeonState s, long now) {
        if (s.challengeDeadline < 0) return 0;
        // Converts ticks to seconds at 20 ticks per second. A negative deadline means none is set.
        return (int) (Math.max(0, s.challengeDeadline - now) / 20L);
    }

    // ======================================================= per-tick: опрос состояния

    /** Тик испытания подземелья. */
    public static void tick(ServerLevel level, DungeonState s, long now) {
        if (s.challengeType == NONE) return;
        if (s.challengeState == STATE_WON || s.challengeState == STATE_FAILED) {
            // Итог показан — по истечении паузы попытка снимается.
            if (now - s.challengeSince > RESULT_LINGER) {
                s.clearChallenge();
                DungeonManager.markDirty(level);
            }
            return;
        }
        // Any state value other than running, won or failed is dropped.
        if (s.challengeState != STATE_RUNNING) {
            s.clearChallenge();
            return;
        }
        // Вызвавший должен быть в сети и жив; вне подземелья ему даётся запас времени.
        ServerPlayer challenger = level.getServer().getPlayerList()
                .getPlayer(s.challengePlayer);
        // The challenger is looked up through the server's player list, so an offline challenger
        // gives null and fails with the same reason as death.
        if (challenger == null || !challenger.isAlive()) {
            fail(level, s, now, "elnofen.dungeon.challenge.fail.dead");
            return;
        }
        boolean inside = s.contains(challenger.blockPosition(), 8);
        if (inside) {
            OUTSIDE_SINCE.remove(s.id);
        } else {
            // Holds the first tick spent outside. The clock runs from there and resets as soon as
            // the challenger is back within 8 blocks. 600 ticks is 30 seconds.
            long out = OUTSIDE_SINCE.computeIfAbsent(s.id, k -> now);
            if (now - out > OUTSIDE_LIMIT) {
                fail(level, s, now, "elnofen.dungeon.challenge.fail.left");
                return;
            }
        }

        if (s.challengeType != TIMED) {
            tickWaves(level, s, challenger, now);
        } else {
            // На время: победа — когда выбито всё подземелье. Кончилось время — провал.
            if (s.phase == DungeonState.Phase.CLEARED
                    || (s.phase == DungeonState.Phase.COLLAPSING && s.mobs.isEmpty())) {
                // A collapsing dungeon counts as cleared only once no dungeon mobs remain.
                win(level, s, now);
                return;
            }
            if (now > s.challengeDeadline) {
                fail(level, s, now, "elnofen.dungeon.challenge.fail.time");
            }
        }
    }

    /** Испытание «волны»: волны на арене, время на каждую, итог — пройдены все. */
    private static void tickWaves(ServerLevel level, DungeonState s, ServerPlayer challenger,
                                  long now) {
        BoundingBox arena = arena(s);
        if (arena == null) {
            fail(level, s, now, "elnofen.dungeon.challenge.fail.time");
            return;
        }
        // До первой волны вызвавший должен дойти до арены к сроку.
        if (s.challengeWave == 0) {
            // The arena is widened by 2 blocks, so standing in its doorway counts.
            if (arena.inflatedBy(2).isInside(challenger.blockPosition())) {
                // После пустой волны новую пробуем только по истечении паузы.
                if (!EMPTY_WAVES.containsKey(s.id) || now >= s.challengeDeadline) {
                    // challengeWave drops back to 0 when the first wave spawns nobody. EMPTY_WAVES
                    // then holds the id, and the retry waits for the WAVE_PAUSE deadline set there
                    // instead of spawning again every tick.
                    nextWave(level, s, arena, now);
                }
                return;
            }
            if (now > s.challengeDeadline) {
                fail(level, s, now, "elnofen.dungeon.challenge.fail.arena");
            }
            return;
        }

        // Бой: считаем живых, вышедших за пределы подземелья возвращаем на арену.
        int alive = 0;
        // Walks backwards so that remove(i) does not shift entries still to be visited.
        for (int i = s.challengeMobs.size() - 1; i >= 0; i--) {
            Entity e = level.getEntity(s.challengeMobs.get(i));
            if (e instanceof Mob m && m.isAlive()) {
                alive++;
                // Mobs more than 2 blocks outside the dungeon are put back on the arena floor
                // centre, and their path is dropped.
                if (!s.contains(m.blockPosition(), 2)) {
                    BlockPos center = arena.getCenter();
                    m.teleportTo(center.getX() + 0.5, arena.minY(), center.getZ() + 0.5);
                    m.getNavigation().stop();
                }
            } else if (e == null && !level.isPositionEntityTicking(arena.getCenter())) {
                // Арена не загружена — считаем моба живым.
                alive++;
            } else {
                // Мёртв или потерян — выкидываем из списка.
                s.challengeMobs.remove(i);
                // Reached only for dead mobs, or for entities missing while the arena is ticking.
                // A missing entity at an unloaded arena is counted as alive above, so an unloaded
                // arena never reads as a cleared wave.
                DungeonManager.markDirty(level);
            }
        }
        if (alive == 0) {
            if (s.challengeWave >= WAVES_TOTAL) {
                win(level, s, now);
                return;
            }
            // Короткая передышка: если запас больше чем WAVE_PAUSE, сжимаем, иначе отсчёт идёт.
            if (s.challengeDeadline - now > WAVE_PAUSE + 20) {
                // The 20-tick margin stops this from firing again. After the shrink 60 ticks
                // remain, which is not above 80, so later ticks go on to the countdown. With 3,000
                // ticks left the deadline becomes now + 60; with 70 left it is kept as is.
                s.challengeDeadline = now + WAVE_PAUSE;
                DungeonManager.markDirty(level);
            } else if (now >= s.challengeDeadline) {
                nextWave(level, s, arena, now);
            }
            return;
        }
        if (now > s.challengeDeadline) {
            fail(level, s, now, "elnofen.dungeon.challenge.fail.time");
        }
    }

    /** Запускает следующую волну: спавнит мобов на полу арены. */
    private static void nextWave(ServerLevel level, DungeonState s, BoundingBox arena, long now) {
        s.challengeWave++;
        s.challengeDeadline = now + WAVE_LIMIT;
        s.challengeMobs.clear();
        RandomSource rand = level.getRandom();
        // Tier 2, wave 1 gives 6 mobs; tier 5, wave 3 would give 11 and is capped at 10.
        int count = Math.min(10, 3 + s.tier + s.challengeWave);
        BlockPos center = arena.getCenter();
        int floorY = arena.minY();
        BlockPos ground = new BlockPos(center.getX(), floorY, center.getZ());
        int spawned = 0;
        // Taking two blocks off each span keeps guesses off the walls. A span of 1 or 2 still
        // leaves a bound of 1 for nextInt.
        int spanX = Math.max(1, arena.getXSpan() - 2);
        int spanZ = Math.max(1, arena.getZSpan() - 2);
        for (int i = 0; i < count; i++) {
            // Offsets run from -span/2 to span-1-span/2, so a span of 8 gives -4..3.
            BlockPos guess = ground.offset(
                    rand.nextInt(spanX) - spanX / 2, 0,
                    rand.nextInt(spanZ) - spanZ / 2);
            BlockPos pos = ColonyManager.freeSpotNear(level, guess, 3);
            // A spot outside the arena plus one block is replaced by one within 5 blocks of the
            // floor centre. If that also fails, the mob is skipped.
            if (pos == null || !arena.inflatedBy(1).isInside(pos))
                pos = ColonyManager.freeSpotNear(level, ground, 5);
            if (pos == null) continue;
            // Первый моб 3-й и последней волны — элитный.
            boolean elite = i == 0 && (s.challengeWave == 3 || s.challengeWave == WAVES_TOTAL);
            // Only the first mob of waves 3 and 5 is elite.
            Mob m = DungeonMobs.spawnTyped(level, s,
                    DungeonMobs.pickType(s.kind.theme, s.tier, elite ? 1 : 0, rand), pos, -1,
                    elite ? 1 : 0, rand, false);
            if (m == null) continue;
            // Метка волнового моба и привязка к арене.
            m.getPersistentData().putInt("vw_dungeon_wave", 1);
            // Keeps the mob within 10 blocks of the arena floor centre.
            m.setHomeTo(ground, 10);
            s.challengeMobs.add(m.getUUID());
            spawned++;
            level.sendParticles(ParticleTypes.SOUL_FIRE_FLAME, pos.getX() + 0.5,
                    pos.getY() + 0.5, pos.getZ() + 0.5, 10, 0.3, 0.5, 0.3, 0.02);
        }
        DungeonManager.markDirty(level);
        level.playSound(null, ground, SoundEvents.BELL_RESONATE, SoundSource.HOSTILE, 2.0f, 0.6f);
        Component title = Component.translatable(
                "elnofen.dungeon.challenge.wave", s.challengeWave, WAVES_TOTAL);
        for (ServerPlayer p : participants(level, s))
            DungeonNet.titles(p, title, Component.translatable(
                    "elnofen.dungeon.challenge.wave.text", spawned), 5, 40, 10);
        // Никого не удалось поставить — волна не засчитывается, после паузы пробуем снова;
        // EMPTY_WAVES_LIMIT пустых подряд — арена недоступна, провал.
        if (spawned == 0) {
            // Undoing the increment makes the retry reuse the same wave number and mob count. For
            // a later wave the empty list gives alive 0, and the 60-tick deadline sits inside the
            // 80-tick margin, so the retry comes at that deadline.
            s.challengeWave--;
            s.challengeDeadline = now + WAVE_PAUSE;
            // Counts consecutive empty waves. Any wave that spawns at least one mob resets the
            // count.
            int empty = EMPTY_WAVES.merge(s.id, 1, Integer::sum);
            if (empty >= EMPTY_WAVES_LIMIT)
                fail(level, s, now, "elnofen.dungeon.challenge.fail.blocked");
        } else {
            EMPTY_WAVES.remove(s.id);
        }
    }

    // ============================================================= итог

    private static void win(ServerLevel level, DungeonState s, long now) {
        int type = s.challengeType;
        s.challengeState = STATE_WON;
        s.challengeSince = now;
        // The guard records each type in challengesDone only once.
        if (!s.challengesDone.contains(type)) s.challengesDone.add(type);
        despawnWaveMobs(level, s);
        OUTSIDE_SINCE.remove(s.id);
        EMPTY_WAVES.remove(s.id);

        // Integer maths: a clearRenown of 25 at tier 3 gives 25*3/2 = 37, plus 20, so 57.
        int renown = s.kind.size.clearRenown * 3 / 2 + 10 * (s.tier - 1);
        BlockPos stone = s.trialStone != null ? s.trialStone : trialStonePos(s);
        // The chest is placed before the messages, so its position can be sent to every
        // participant.
        BlockPos chestPos = rewardChest(level, s, stone);

        level.playSound(null, stone, SoundEvents.UI_TOAST_CHALLENGE_COMPLETE,
                SoundSource.PLAYERS, 1.5f, 1.0f);
        level.sendParticles(ParticleTypes.TOTEM_OF_UNDYING, stone.getX() + 0.5,
                stone.getY() + 1.5, stone.getZ() + 0.5, 60, 0.8, 1.0, 0.8, 0.2);
        Component title = Component.translatable("elnofen.dungeon.challenge.won", name(type));
        Component sub = Component.translatable(
                "elnofen.dungeon.challenge.won.text", renown);
        int rewarded = 0;
        for (ServerPlayer p : participants(level, s)) {
            // В творческом режиме награда не начисляется.
            if (!p.isCreative() && !p.isSpectator()) {
                // Spectators are already left out by participants. Creative players still get the
                // messages and the chest notice.
                PlayerProgress.award(p, RenownSource.DUNGEON_CHALLENGE, renown, null);
                PlayerProgress.get(p).stat("dungeon_challenges", 1);
                PlayerProgress.markDirty(level.getServer());
                rewarded++;
            }
            Network.toast(p, Network.TOAST_FRIEND, title, sub);
            DungeonNet.titles(p, title, sub, 5, 40, 10);
            p.sendSystemMessage(Component.translatable(
                    "elnofen.dungeon.challenge.chest", chestPos.toShortString())
                    .withStyle(ChatFormatting.GOLD));
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(s.id,
                    DungeonNet.EVENT_CHALLENGE_WON, name(type), chestPos));
        }
        DungeonManager.markDirty(level);
        LOGGER.info("elnofen: подземелье #{} — испытание «{}» пройдено, "
                        + "награждено игроков {}, сундук у {}",
                s.id, name(type).getString(), rewarded, chestPos.toShortString());
    }

    private static void fail(ServerLevel level, DungeonState s, long now, String reasonKey) {
        int type = s.challengeType;
        s.challengeState = STATE_FAILED;
        s.challengeSince = now;
        despawnWaveMobs(level, s);
        OUTSIDE_SINCE.remove(s.id);
        EMPTY_WAVES.remove(s.id);
        Component title = Component.translatable("elnofen.dungeon.challenge.failed", name(type));
        Component sub = Component.translatable(reasonKey);
        for (ServerPlayer p : participants(level, s)) {
            Network.toast(p, Network.TOAST_WARN, title, sub);
            level.playSound(null, p.blockPosition(), SoundEvents.ANVIL_LAND,
                    SoundSource.PLAYERS, 0.6f, 0.5f);
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(s.id,
                    DungeonNet.EVENT_CHALLENGE_FAILED, name(type), s.origin));
        }
        DungeonManager.markDirty(level);
        LOGGER.info("elnofen: подземелье #{} — испытание «{}» провалено ({})",
                s.id, name(type).getString(), reasonKey);
    }

    /**
     * Сундук с наградой над камнем испытания (или рядом). Возвращает его позицию.
     */
    private static BlockPos rewardChest(ServerLevel level, DungeonState s, BlockPos stone) {
        BlockPos pos = stone.above();
        // If the chunk is not loaded, no chest is placed and the position above the stone is
        // returned as is.
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return pos;
        // Блок над камнем поставлен игроком — ищем свободное место рядом.
        if (s.isPlayerPlaced(pos)) {
            BlockPos free = ColonyManager.freeSpotNear(level, pos, 2);
            // Falls back to the block one higher when no free spot is found within 2 blocks.
            pos = (free != null) ? free : pos.above();
        }
        BlockState cur = level.getBlockState(pos);
        // An existing chest is kept and filled again rather than replaced.
        if (!(cur.getBlock() instanceof ChestBlock)) {
            // Flag 2 sends the change to clients without neighbour updates.
            level.setBlock(pos, Blocks.CHEST.defaultBlockState()
                    .setValue(ChestBlock.FACING, s.facingDir()), 2);
        }
        if (level.getBlockEntity(pos) instanceof RandomizableContainerBlockEntity chest) {
            DungeonLoot.fillReward(level, s, chest);
        }
        return pos;
    }

    /** Убирает мобов текущей волны и очищает их список. */
    private static void despawnWaveMobs(ServerLevel level, DungeonState s) {
        // Only mobs that are currently loaded are found and discarded. The list is cleared
        // regardless.
        for (UUID id : s.challengeMobs) {
            if (level.getEntity(id) instanceof Mob m) m.discard();
        }
        s.challengeMobs.clear();
    }

    // ================================================================= события извне

    /** Игрок погиб в подземелье, где идёт испытание. */
    public static void onPlayerDeath(ServerLevel level, DungeonState s, long now) {
        if (s.challengeRunning()) fail(level, s, now, "elnofen.dungeon.challenge.fail.dead");
    }

    /** Погиб моб волны: выкидываем из счёта. */
    public static void onWaveMobDeath(ServerLevel level, DungeonState s, Mob mob) {
        // The state is marked dirty only when the mob was actually in the list.
        if (s.challengeMobs.remove(mob.getUUID())) DungeonManager.markDirty(level);
    }

    /**
     * {@code true}, если этот моб принадлежит волнам идущего испытания «волны».
     */
    public static boolean adoptWaveMob(DungeonState s, Mob mob) {
        return s.challengeRunning() && s.challengeType == WAVES
                && s.challengeMobs.contains(mob.getUUID());
    }

    /** Снимает испытание и убирает мобов волны. */
    public static void cancel(ServerLevel level, DungeonState s) {
        despawnWaveMobs(level, s);
        s.clearChallenge();
        OUTSIDE_SINCE.remove(s.id);
    }

    /** Краткое состояние испытания для команды/лога. */
    public static String status(DungeonState s, long now) {
        if (s.challengeType == NONE) return "нет";
        String st = switch (s.challengeState) {
            case STATE_RUNNING -> "идёт";
            case STATE_WON -> "пройдено";
            case STATE_FAILED -> "провалено";
            default -> "?";
        };
        // The live count is the list size, which still includes mobs in unloaded chunks.
        return name(s.challengeType).getString() + " " + st
                + (s.challengeType == WAVES ? ", волна " + s.challengeWave + "/" + WAVES_TOTAL
                + ", живых " + s.challengeMobs.size() : "")
                + ", осталось " + secondsLeft(s, now) + " с";
    }
}
