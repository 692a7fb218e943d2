/*
 * Runs a player's secret cult at another village. Its state lives in two places: the owner's
 * PlayerProgress stats (religion, shrine level, origin, facing, host village id, build step,
 * tithe) and the village's stats map (one key per converted villager, the owner key,
 * devotion-question keys and the exposed flag). found() writes both and places the level-one
 * shrine. charm() and release() add and remove villager keys. tickColony and tickPlayer drive
 * timers, exposure, building and buffs. revolt() turns the village into the owner's realm, and
 * collapse() undoes everything. OWNERS caches village-to-owner lookups and must change whenever an
 * owner key is added or removed.
 */
package ru.elnofen.core.cult;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.entity.living.LivingChangeTargetEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Justice;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Witness;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.Fx;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.player.Teams;
import ru.elnofen.core.realm.Advisor;
import ru.elnofen.core.realm.BodyDouble;
import ru.elnofen.core.realm.CityStyle;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.RealmSync;
import ru.elnofen.forge.Network;

/**
 * Культ Кардинала (ветка RULER · CULT_LEADER): часовня у чужой деревни, обращение
 * жителей, переворот и распад культа.
 */
public final class Cult {
    /**
     * Only static members are used; no instance is ever created.
     */
    private Cult() {
    }

    private static final Logger LOGGER = LogUtils.getLogger();

    // ---- статы культа (лежат в PlayerProgress.stats) ----

    /** {@link Religion#id} основанного культа. */
    public static final String STAT_RELIGION = "cult_religion";
    /**
     * found() sets this to 1 and collapse() removes it. hides() and the shrine-plan lookups read
     * it as the current shrine level, up to MAX_LEVEL.
     */
    public static final String STAT_LEVEL = "cult_level";
    /** Опорная точка часовни и её поворот. */
    public static final String STAT_X = "cult_x";
    /**
     * collapse() does not remove the origin, facing, founding day or charmed-total stats. They
     * stay in the player's stats after the cult falls, and the next found() overwrites all of them
     * except the charmed total.
     */
    public static final String STAT_Y = "cult_y";
    public static final String STAT_Z = "cult_z";
    /**
     * Stored as Direction.get2DDataValue() by found() and read back through facing().
     */
    public static final String STAT_FACING = "cult_facing";
    /** id деревни, при которой основан культ. */
    public static final String STAT_COLONY = "cult_colony";
    /** Шаг стройки очередного уровня. */
    public static final String STAT_BUILD = "cult_build";
    /** 1 — идёт стройка очередного уровня. */
    public static final String STAT_BUILDING = "cult_building";
    /** Накопленная десятина; тратится на уровни ({@link #LEVEL_COST}). */
    public static final String STAT_TITHE = "cult_tithe";
    /** День основания культа. */
    public static final String STAT_FOUNDED_DAY = "cult_founded_day";
    /** Сколько всего жителей было обращено. */
    public static final String STAT_CHARMED_TOTAL = "cult_charmed";

    // ---- статы самой деревни ----

    /** Обращение: "cult:&lt;uuid жителя&gt;" → тик окончания чар или -1 (навсегда). */
    public static final String KEY_CHARM = "cult:";
    /** Владелец культа: "cult_owner:&lt;uuid&gt;" → 1. */
    public static final String KEY_OWNER = "cult_owner:";
    /** Вопрос о преданности: "cult_asked:&lt;uuid жителя&gt;" — 1 спросили, 2 отказался. */
    public static final String KEY_ASKED = "cult_asked:";
    /** Культ раскрыт деревней. */
    public static final String STAT_EXPOSED = "cult_exposed";

    /**
     * 12000 ticks is ten minutes at 20 ticks per second. LURE_TICKS, at 6000, is half of that.
     */
    public static final int CHARM_TICKS = 12000;
    public static final int LURE_TICKS = 6000;

    /** Предельный уровень часовни. */
    public static final int MAX_LEVEL = 5;

    /** Цена уровня в десятине, индекс = новый уровень; первый уровень бесплатен. */
    public static final int[] LEVEL_COST = {0, 0, 32, 64, 96, 128};

    /** Допустимое расстояние от алтаря деревни при основании. */
    public static final int FOUND_MIN_DIST = 12;
    /**
     * Used as the search radius for the nearest village in found(). FOUND_MIN_DIST is checked with
     * closerThan, so a player exactly 12 blocks from the altar is already far enough.
     */
    public static final int FOUND_MAX_DIST = 80;

    /** Слава, теряемая при распаде культа. */
    public static final int LOST_RENOWN = 20;
    /** Изменение репутации, если обращение заметили. */
    public static final int CHARM_WITNESS_REP = -8;

    /** Длительность бафов культа, тиков. */
    private static final int BUFF_TICKS = 140;

    /** Кеш владельцев культа по id деревни ({@link #ownerOf}). */
    private static final Map<Integer, Optional<UUID>> OWNERS = new HashMap<>();

    /** Слушатели подписываются один раз. */
    private static boolean registered;

    /** Сброс статических кешей культа и его подсистем. */
    public static void resetStatics() {
        // register() calls this on ServerStoppedEvent, so owner entries and subsystem caches read
        // from one server's villages do not carry over to the next server start.
        OWNERS.clear();
        CultShrine.resetStatics();
        CultOrders.resetStatics();
        CultVexes.resetStatics();
        CultFollowerBehavior.resetStatics();
        CultPurgeBehavior.resetStatics();
        BodyDouble.resetStatics();
    }

    // ---- чтение культа ----

    /** Вера культа — или {@code null}, если культ не основан. */
    public static @Nullable Religion religion(@Nullable PlayerProgress progress) {
        // Null progress gives null. Every "is there a cult" check in this class, including
        // founded(), treats a null religion as "no cult".
        return progress == null ? null : Religion.byId(progress.stat(STAT_RELIGION));
    }

    /** Основан ли культ. */
    public static boolean founded(@Nullable PlayerProgress progress) {
        return Cult.religion(progress) != null;
    }

    /** Игрок — Кардинал (правитель со специализацией лидера культа). */
    public static boolean isCardinal(ServerPlayer player) {
        PlayerProgress progress = PlayerProgress.get(player);
        // Both the path and the specialisation must match. A ruler with any other specialisation
        // is not a Cardinal, and found() refuses such a player.
        return progress.path() == PlayerPath.RULER
                && progress.spec() == PlayerSpec.CULT_LEADER;
    }

    /** Текущий уровень часовни. */
    public static int level(PlayerProgress progress) {
        return progress.stat(STAT_LEVEL);
    }

    /** Опорная точка часовни. */
    public static BlockPos origin(PlayerProgress progress) {
        // The three coordinates are stored as separate int stats and rebuilt into a position on
        // each call.
        return new BlockPos(progress.stat(STAT_X), progress.stat(STAT_Y), progress.stat(STAT_Z));
    }

    /** Горизонтальный поворот часовни. */
    public static Direction facing(PlayerProgress progress) {
        Direction direction = Direction.from2DDataValue(progress.stat(STAT_FACING));
        // A stored value that does not map to a horizontal direction falls back to NORTH, so
        // shrine plans always get a horizontal facing.
        return direction.getAxis().isHorizontal() ? direction : Direction.NORTH;
    }

    /** Деревня культа — или {@code null}, если культа нет или деревня разрушена. */
    public static @Nullable ColonyState host(ServerLevel level, @Nullable PlayerProgress progress) {
        // A progress with no religion stat means there is no cult, so there is no village lookup.
        if (progress == null || !founded(progress)) {
            return null;
        }
        ColonyState colony = ColonyManager.colony(level, progress.stat(STAT_COLONY));
        // A destroyed village counts as missing. tickPlayer collapses the cult as soon as this
        // returns null.
        return colony == null || colony.destroyed ? null : colony;
    }

    /** {@link #host} по игроку. */
    public static @Nullable ColonyState host(ServerPlayer player) {
        return host(player.level(), PlayerProgress.get(player));
    }

    /** Владелец культа находится внутри своей часовни. */
    public static boolean hides(ServerLevel level, @Nullable ColonyState inside, Player witness) {
        // Only the cult owner can be hidden. Any other witness, or a village without an owner,
        // gives false before the owner's progress is loaded.
        UUID owner = ownerOf(inside);
        if (owner == null || !owner.equals(witness.getUUID())) {
            return false;
        }
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        // The owner's progress may be null here. Level 0 means there is no shrine, so the
        // block-position test against the shrine plans runs only for a standing shrine.
        return progress != null && Cult.level(progress) > 0
                && CultShrine.inside(CultShrine.plans(level, progress, owner), witness.blockPosition());
    }

    // ---- чей город: кеш ----

    /** Владелец культа при деревне; ответ кешируется в {@link #OWNERS}. */
    public static UUID ownerOf(@Nullable ColonyState colony) {
        // The owner key lives in the same stats map, so an empty map means there is no owner and
        // no cache entry is made.
        if (colony == null || colony.stats.isEmpty()) {
            return null;
        }
        // The map holds Optional so that a missing entry ("not looked up yet") can be told apart
        // from Optional.empty() ("looked up, no owner").
        Optional<UUID> cached = OWNERS.get(colony.id);
        if (cached != null) {
            return cached.orElse(null);
        }
        UUID found = null;
        // Scans every stat key. The first "cult_owner:" key whose suffix parses as a UUID is taken
        // as the owner.
        for (String key : colony.stats.keySet()) {
            if (!key.startsWith(KEY_OWNER)) {
                continue;
            }
            try {
                found = UUID.fromString(key.substring(KEY_OWNER.length()));
                break;
            } catch (IllegalArgumentException ignored) {
                // битый ключ пропускаем
            }
        }
        // A null result is cached too. found() stores a new owner, and collapse() and the
        // ColonyFell listener remove entries. Any other code that adds or removes an owner key has
        // to update OWNERS, or this method keeps returning the old answer.
        OWNERS.put(colony.id, Optional.ofNullable(found));
        return found;
    }

    /** Прогресс владельца культа при деревне. */
    public static @Nullable PlayerProgress ownerProgress(MinecraftServer server, @Nullable ColonyState colony) {
        UUID owner = ownerOf(colony);
        // Returns null when the village has no owner, and otherwise whatever PlayerProgress.get
        // returns for that UUID.
        return owner == null ? null : PlayerProgress.get(server, owner);
    }

    /** Владелец культа сам правит деревней. */
    public static boolean rules(@Nullable ColonyState colony) {
        // The cult rules only when the village's ruler is the cult owner, which revolt() sets up.
        // A village ruled by anyone else gives false.
        if (colony == null || colony.ruler == null) {
            return false;
        }
        UUID owner = ownerOf(colony);
        return owner != null && owner.equals(colony.ruler);
    }

    /** Культ раскрыт деревней. */
    public static boolean exposed(@Nullable ColonyState colony) {
        // STAT_EXPOSED is set and cleared by tickExposure. found(), revolt() and collapse() also
        // clear it.
        return colony != null && colony.stat(STAT_EXPOSED) > 0;
    }

    // ---- обращение ----

    /** Тик окончания чар жителя, {@code -1} — навсегда, {@code null} — не обращён. */
    public static @Nullable Integer charmedUntil(@Nullable ColonyState colony, UUID villagerId) {
        // The "cult:" prefix does not match "cult_owner:", "cult_asked:" or "cult_exposed",
        // because the fifth character there is an underscore. Scans by KEY_CHARM therefore only
        // see conversion entries.
        return colony == null || colony.stats.isEmpty()
                ? null : colony.stats.get(KEY_CHARM + villagerId);
    }

    /** Обращён ли житель с этим UUID. */
    public static boolean isFollower(@Nullable ColonyState colony, UUID villagerId) {
        return charmedUntil(colony, villagerId) != null;
    }

    /** Обращён ли житель; ключ берётся у самого жителя. */
    public static boolean isFollower(@Nullable ColonyState colony, WarVillager villager) {
        // Uses the key the villager itself supplies instead of building "cult:" plus the UUID
        // here.
        return colony != null && !colony.stats.isEmpty() && colony.stats.containsKey(villager.cultKey());
    }

    /** Обращён ли живой житель в своей деревне. */
    public static boolean isFollower(@Nullable WarVillager villager) {
        // Dead or null villagers never count, and the village is looked up from the villager's own
        // membership.
        return villager != null && villager.isAlive()
                && isFollower(ColonyManager.colonyOf(villager), villager.getUUID());
    }

    /** Житель обращён навсегда. */
    public static boolean isPermanent(@Nullable ColonyState colony, UUID villagerId) {
        Integer until = charmedUntil(colony, villagerId);
        // Negative values mean permanent. A positive value is an end tick, so a timed conversion
        // is not permanent even after that tick has passed and before tickCharms handles it.
        return until != null && until < 0;
    }

    /** Живые обращённые члены деревни. */
    public static List<WarVillager> followers(ServerLevel level, @Nullable ColonyState colony) {
        // Only living members loaded in this level can be returned. Conversion keys of absent
        // villagers are skipped here, and collapse() sweeps those separately.
        List<WarVillager> out = new ArrayList<>();
        if (colony == null || colony.stats.isEmpty()) {
            return out;
        }
        for (WarVillager villager : ColonyManager.get().aliveMembers(level, colony)) {
            if (isFollower(colony, villager)) {
                out.add(villager);
            }
        }
        return out;
    }

    /** Сколько жителей обращено навсегда — это и есть счёт против слотов. */
    public static int permanentCount(@Nullable ColonyState colony) {
        // Counts negative conversion values, including those of absent villagers whose keys
        // tickCharms has not yet dropped. tickCharms compares this count against slots() and
        // revolt() checks it against its minimum.
        if (colony == null) {
            return 0;
        }
        int count = 0;
        for (Map.Entry<String, Integer> entry : colony.stats.entrySet()) {
            if (entry.getKey().startsWith(KEY_CHARM) && entry.getValue() < 0) {
                count++;
            }
        }
        return count;
    }

    /** Все обращённые, временные и навсегда. */
    public static int charmCount(@Nullable ColonyState colony) {
        // Counts every conversion key, timed or permanent, whether or not the villager is loaded
        // or alive.
        if (colony == null) {
            return 0;
        }
        int count = 0;
        for (String key : colony.stats.keySet()) {
            if (key.startsWith(KEY_CHARM)) {
                count++;
            }
        }
        return count;
    }

    /** Сколько обращённых навсегда Кардинал может держать одновременно. */
    public static int slots(MinecraftServer server, UUID owner) {
        // The modifier is rounded and then raised to at least 1. For example, 0.4 rounds to 0 and
        // becomes 1 slot, and 2.6 gives 3 slots.
        return Math.max(1, Math.round(PlayerProgress.modifier(server, owner, Effect.CULT_SLOTS)));
    }

    /** Множитель срока чар; у Тени он больше. */
    public static float durationMultiplier(PlayerProgress progress) {
        float mult = progress.modifier(Effect.CHARM_DURATION);
        // With a base modifier of 1.0, a SHADOW cult gets 1.5, so the conversion lasts half again
        // as long.
        return religion(progress) == Religion.SHADOW ? mult * 1.5F : mult;
    }

    /** Множитель перезарядки чар; у Тени он меньше. */
    public static float cooldownMultiplier(PlayerProgress progress) {
        float mult = progress.modifier(Effect.CHARM_COOLDOWN);
        // With a base modifier of 1.0, a SHADOW cult gets 0.75, a quarter less cooldown.
        return religion(progress) == Religion.SHADOW ? mult * 0.75F : mult;
    }

    // ---- обращение и освобождение ----

    /**
     * Обратить жителя на {@code duration} тиков ({@code <0} — навсегда). Советника можно
     * обратить, только если культ правит деревней. Уже обращённого навсегда не трогает,
     * более долгий прежний срок сохраняется.
     */
    public static boolean charm(ServerLevel level, ColonyState colony, UUID inFieldId,
                                 WarVillager villager, int duration, @Nullable ServerPlayer witness) {
        // && binds tighter than ||. The check fails when the villager belongs to a different
        // village, or when it is this village's advisor and the cult does not rule here.
        if (villager.getColonyId() != colony.id || villager.getUUID().equals(colony.advisor) && !rules(colony)) {
            return false;
        }
        long now = level.getGameTime();
        Integer prior = charmedUntil(colony, villager.getUUID());
        // A permanent conversion is never replaced or shortened here, and false is returned
        // without effects.
        if (prior != null && prior < 0) {
            return false;
        }
        // The end tick is absolute game time stored as an int; -1 marks a permanent conversion.
        int until = duration < 0 ? -1 : (int) (now + duration);
        // Keeps the longer of the old and new timed ends. With an old end of 5000 at tick 1000 and
        // a duration of 2000, the new end 3000 is replaced by 5000. The until > 0 guard stops a
        // new permanent -1 from being overwritten by an old timed end.
        if (prior != null && prior > until && until > 0) {
            until = prior;
        }
        // Writing this key is what makes the villager a follower for every isFollower check.
        colony.stats.put(KEY_CHARM + villager.getUUID(), until);
        villager.setMood(Mood.MOON, 100);
        villager.setPhrase("elnofen.cult.phrase.charmed", 100);
        villager.getNavigation().stop();
        level.sendParticles(ParticleTypes.WITCH, villager.getX(), villager.getY() + 1.6,
                villager.getZ(), 14, 0.3, 0.3, 0.3, 0.05);
        level.playSound(null, villager.blockPosition(), SoundEvents.ILLUSIONER_PREPARE_MIRROR,
                SoundSource.NEUTRAL, 0.6F, 1.3F);
        // The charmed-total counter belongs to inFieldId's progress, which may differ from the
        // witness passed in. The two-argument stat() call adds the given amount, as the tithe
        // deduction in tickBuild also relies on.
        PlayerProgress ownerProgress = PlayerProgress.get(level.getServer(), inFieldId);
        ownerProgress.stat(STAT_CHARMED_TOTAL, 1);
        // With a null witness, the conversion happens unseen and nobody's reputation or justice
        // record changes.
        if (witness != null) {
            witnessCharm(level, colony, witness, villager, now);
        }
        // Both the village stats and the player progress changed, so both stores are marked dirty.
        ColonyManager.markDirty(level);
        PlayerProgress.markDirty(level.getServer());
        return true;
    }

    private static void witnessCharm(ServerLevel level, ColonyState colony,
                                      ServerPlayer witness, WarVillager victim, long now) {
        PlayerProgress progress = PlayerProgress.get(witness);
        // у Тени половина обращений проходит незамеченной
        if (Cult.religion(progress) == Religion.SHADOW && level.getRandom().nextBoolean()) {
            return;
        }
        for (WarVillager seen : Witness.all(level, colony, victim.blockPosition(), witness, now, 4)) {
            // The converted villager and existing followers do not count as witnesses.
            if (seen == victim || isFollower(colony, seen)) {
                continue;
            }
            Relations.changeReputation(level, colony, witness.getUUID(), CHARM_WITNESS_REP);
            Justice.note(level, colony, witness.getUUID(), 8, now);
            seen.setMood(Mood.SHOCK, 60);
            seen.setPhrase("elnofen.cult.phrase.witness", 80);
            witness.sendSystemMessage(Component.translatable("elnofen.cult.charm.witnessed",
                    seen.getVillagerName()).withStyle(ChatFormatting.RED), true);
            // Only the first valid witness counts. However many villagers see it, the -8
            // reputation change and the justice note of 8 are applied at most once per conversion.
            return;
        }
    }

    /** Освободить жителя; его приказы стираются вместе с чарами ({@link CultOrders#clear}). */
    public static void release(ServerLevel level, ColonyState colony,
                               UUID villagerId, @Nullable WarVillager villager) {
        // remove() returns null when the villager was not converted. Releasing twice, or releasing
        // a non-follower, then changes nothing and marks nothing dirty.
        if (colony.stats.remove(KEY_CHARM + villagerId) == null) {
            return;
        }
        // The devotion answer and any cult orders go with the conversion, so a later conversion
        // starts fresh.
        colony.stats.remove(KEY_ASKED + villagerId);
        CultOrders.clear(villagerId);
        // Dead or unloaded villagers lose only their stat keys and orders, with no mood, phrase or
        // particles.
        if (villager != null && villager.isAlive()) {
            villager.setMood(Mood.QUESTION, 80);
            villager.setPhrase("elnofen.cult.phrase.released", 100);
            level.sendParticles(ParticleTypes.CLOUD, villager.getX(), villager.getY() + 1.6,
                    villager.getZ(), 8, 0.3, 0.3, 0.3, 0.02);
            // советник, закреплённый культом, возвращается к обычной работе, если культ не правит
            if (villager.getJob() == Job.ADVISOR && !Cult.rules(colony)) {
                // Unpins the advisor only when the cult does not rule. collapse() unpins the
                // advisor itself when the cult did rule.
                Realm.unpinJob(level, colony, villager);
            }
        }
        ColonyManager.markDirty(level);
    }

    /**
     * Обращённый житель не нападает на владельца культа, его друзей, вексов культа
     * и других обращённых своей деревни.
     */
    public static boolean protects(WarVillager body, @Nullable Entity target) {
        if (target == null) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(body);
        // Only converted villagers hold back. An unconverted villager, or a village without stats,
        // gives false.
        if (colony == null || colony.stats.isEmpty() || !colony.stats.containsKey(KEY_CHARM + body.getUUID())) {
            return false;
        }
        UUID owner = ownerOf(colony);
        if (owner == null) {
            return false;
        }
        if (target instanceof Player player) {
            if (player.getUUID().equals(owner)) {
                return true;
            }
            // Players other than the owner are spared only when listed as the owner's friends in
            // Teams.
            return Teams.friends(body.level().getServer(), owner).contains(player.getUUID());
        }
        // Non-player targets are spared when they are cult vexes, or when they are followers of
        // the same village as this villager.
        return CultVexes.isVex(target)
                || target instanceof WarVillager other && isFollower(colony, other);
    }

    // ---- основание ----

    /**
     * Основать культ у ближайшей деревни без правителя. Возвращает ключ локализации
     * причины отказа или {@code null}, если культ основан.
     */
    public static @Nullable String found(ServerPlayer player, Religion religion) {
        // The checks run in order and the first failure key is returned, so a player failing
        // several conditions sees only the earliest reason.
        PlayerProgress progress = PlayerProgress.get(player);
        if (!isCardinal(player)) {
            return "elnofen.cult.fail.not_cardinal";
        }
        if (founded(progress)) {
            return "elnofen.cult.fail.already";
        }
        if (BodyDouble.active(player)) {
            return "elnofen.cult.fail.spirit";
        }
        ServerLevel level = player.level();
        BlockPos pos = player.blockPosition();
        // Only the nearest village within FOUND_MAX_DIST is considered. A farther village with no
        // ruler is never tried instead.
        ColonyState colony = ColonyManager.nearestColony(level, pos, FOUND_MAX_DIST);
        if (colony == null || colony.destroyed || colony.altarPos == null) {
            return "elnofen.cult.fail.no_village";
        }
        if (colony.ruler != null || colony.isRealm()) {
            return "elnofen.cult.fail.has_ruler";
        }
        // A village can host only one cult at a time.
        if (ownerOf(colony) != null) {
            return "elnofen.cult.fail.taken";
        }
        // The altar must be at least 12 blocks away; closerThan is a strict distance test.
        if (colony.altarPos.closerThan(pos, FOUND_MIN_DIST)) {
            return "elnofen.cult.fail.too_close";
        }
        // The player must stand outside every village building, since the shrine is placed around
        // this position.
        if (ColonyManager.get().buildingContaining(colony, pos) != null) {
            return "elnofen.cult.fail.inside";
        }
        if (Relations.stage(colony, player).atLeast(Relations.Stage.HOSTILE)) {
            return "elnofen.cult.fail.hostile";
        }

        // фасад часовни смотрит в сторону алтаря деревни
        int dx = colony.altarPos.getX() - pos.getX();
        int dz = colony.altarPos.getZ() - pos.getZ();
        Direction facing = Math.abs(dx) >= Math.abs(dz)
                ? (dx >= 0 ? Direction.EAST : Direction.WEST)
                : (dz >= 0 ? Direction.SOUTH : Direction.NORTH);
        BlockPos origin = CultShrine.originFor(pos, facing);

        // Level 1 is set directly because LEVEL_COST[1] is 0. Build step, building flag and tithe
        // are reset so nothing carries over from an earlier cult.
        progress.setStat(STAT_RELIGION, religion.id);
        progress.setStat(STAT_LEVEL, 1);
        progress.setStat(STAT_X, origin.getX());
        progress.setStat(STAT_Y, origin.getY());
        progress.setStat(STAT_Z, origin.getZ());
        progress.setStat(STAT_FACING, facing.get2DDataValue());
        progress.setStat(STAT_COLONY, colony.id);
        progress.setStat(STAT_BUILD, 0);
        progress.setStat(STAT_BUILDING, 0);
        progress.setStat(STAT_TITHE, 0);
        progress.setStat(STAT_FOUNDED_DAY, PlayerProgress.day(level));
        // The owner key, the cleared exposed flag and the cache entry change together. The cache
        // is set directly so no rescan of the stats is needed.
        colony.stats.put(KEY_OWNER + player.getUUID(), 1);
        colony.stats.remove(STAT_EXPOSED);
        OWNERS.put(colony.id, Optional.of(player.getUUID()));
        // Dropped before plans() is called below, which reads the origin and facing just stored.
        CultShrine.invalidate(player.getUUID());

        CultShrine.Plans plans = CultShrine.plans(level, progress, player.getUUID());
        CultShrine.placeLevel(level, plans.level(1));
        BlockPos front = plans.front();
        // Moves the player to the centre of the shrine front block, keeping their current
        // rotation.
        player.teleportTo(level, front.getX() + 0.5, front.getY(), front.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), true);

        ColonyManager.markDirty(level);
        PlayerProgress.markDirty(level.getServer());
        PlayerProgress.sync(player);

        Network.toast(player, Network.TOAST_FRIEND,
                Component.translatable("elnofen.cult.toast.founded"),
                Component.translatable("elnofen.cult.toast.founded.text",
                        Component.translatable(religion.nameKey()), colony.displayName()));
        player.sendSystemMessage(Component.translatable("elnofen.cult.founded",
                Component.translatable(religion.nameKey()), colony.displayName()));
        player.sendSystemMessage(Component.translatable(CultShrine.hintKey(1))
                .withStyle(ChatFormatting.GRAY));
        player.sendSystemMessage(Component.translatable("elnofen.cult.commands_hint")
                .withStyle(ChatFormatting.GRAY));
        // Founding is worth 30 renown. collapse() later takes back LOST_RENOWN, which is 20.
        PlayerProgress.award(player, RenownSource.CULT_FOUNDED, 30, colony);

        // Visual effects are optional, and the founding itself does not depend on them.
        if (Fx.enabled()) {
            Fx.beacon(player, Vec3.atCenterOf(plans.core(1)), religion.color, 60);
            Fx.title(player, Component.translatable(religion.nameKey()),
                    Component.translatable("elnofen.cult.founded.sub"));
        }
        LOGGER.info("elnofen: культ {} основан игроком {} у деревни «{}» #{}, часовня {}",
                religion, player.getName().getString(), colony.displayName(), colony.id, origin);
        return null;
    }

    // ---- распад ----

    /**
     * Распад культа: обращённые освобождаются, метки культа снимаются с деревни, а если
     * культ правил — деревня теряет правителя. Владелец теряет статы культа и часть славы.
     *
     * @param destroyer кто разрушил ядро, или {@code null}, если культ распался сам.
     */
    public static void collapse(ServerLevel level, @Nullable ColonyState colony,
                                 UUID owner, String reasonKey, @Nullable Player destroyer) {
        // A null progress also gives a null religion, so the method stops there, as it does for an
        // owner with no cult.
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        Religion religion = religion(progress);
        if (religion == null) {
            return;
        }

        // Read before any keys or the cache entry are removed. After the owner key goes, rules()
        // would return false and a ruling cult would not hand the village back.
        boolean decay = rules(colony);

        if (colony != null) {
            if (decay) {
                // When the cult ruled, the advisor may not be a follower, so it is unpinned here
                // and not left to release().
                WarVillager advisor = Realm.advisor(level, colony);
                if (advisor != null) {
                    Realm.unpinJob(level, colony, advisor);
                }
            }
            // Loaded followers get the full release, with moods, particles and orders cleared.
            for (WarVillager follower : followers(level, colony)) {
                release(level, colony, follower.getUUID(), follower);
            }
            // остатки меток: отсутствующие жители, вопросы и метка владельца
            Iterator<String> it = colony.stats.keySet().iterator();
            while (it.hasNext()) {
                String key = it.next();
                if (key.startsWith(KEY_CHARM) || key.startsWith(KEY_ASKED) || key.equals(KEY_OWNER + owner)) {
                    it.remove();
                }
            }
            colony.stats.remove(STAT_EXPOSED);
            // Removed after the owner key, so the next ownerOf() rescans and caches the empty
            // result.
            OWNERS.remove(colony.id);
            if (decay) {
                Realm.forgetColony(level, colony);

                colony.ruler = null;
                colony.rulerSpec = "";
                colony.advisor = null;
                // The village loses its ruler and becomes a plain village when it has a parent, or
                // a capital otherwise.
                colony.kind = colony.parentId > 0 ? ColonyState.Kind.VILLAGE : ColonyState.Kind.CAPITAL;
            }
            ColonyManager.markDirty(level);
        }

        BlockPos core = CultShrine.plans(level, progress, owner).core(Math.max(1, level(progress)));
        // Smoke and sound play only when the core's chunk is loaded.
        if (ColonyManager.isLoaded(level, core)) {
            level.sendParticles(ParticleTypes.LARGE_SMOKE, core.getX() + 0.5, core.getY() + 1.0,
                    core.getZ() + 0.5, 40, 0.8, 0.8, 0.8, 0.02);
            level.playSound(null, core, SoundEvents.WITHER_SPAWN, SoundSource.BLOCKS, 0.5F, 1.6F);
        }

        // After this, founded() returns false for the owner. Origin, facing, founding day and the
        // charmed total stay.
        for (String stat : new String[] {STAT_RELIGION, STAT_LEVEL, STAT_BUILD, STAT_BUILDING,
                STAT_TITHE, STAT_COLONY}) {
            progress.stats.remove(stat);
        }
        CultShrine.invalidate(owner);
        CultOrders.clearAll(owner);
        CultVexes.dismiss(level, owner);

        // Renown cannot go below zero. An owner with 12 renown drops to 0, and one with 50 drops
        // to 30.
        progress.renown = Math.max(0, progress.renown - LOST_RENOWN);
        PlayerProgress.markDirty(level.getServer());

        // Client-side updates happen only when the owner is online. An offline owner sees the
        // changes only through the saved progress.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            // A collapse while the owner is out of body ends the body double first.
            if (BodyDouble.active(player)) {
                BodyDouble.exit(player);
            }
            if (decay) {
                RealmSync.clear(player);
            }
            PlayerProgress.sync(player);
            Network.toast(player, Network.TOAST_DANGER,
                    Component.translatable("elnofen.cult.toast.collapsed"),
                    Component.translatable(reasonKey, LOST_RENOWN));
            player.sendSystemMessage(Component.translatable("elnofen.cult.collapsed")
                    .withStyle(ChatFormatting.RED));
        }
        // Only a player other than the owner is rewarded for breaking the core. An owner
        // destroying their own shrine earns nothing.
        if (destroyer instanceof ServerPlayer hero && !hero.getUUID().equals(owner)) {
            PlayerProgress.award(hero, RenownSource.CULT_RAZED, 15, colony);
        }

        LOGGER.info("elnofen: культ {} игрока {} пал ({})", religion, owner, reasonKey);
    }

    // ---- переворот ----

    /**
     * Переворот: культ берёт власть над деревней через старейшину из обращённых навсегда.
     * Возвращает ключ локализации причины отказа или {@code null}, если переворот удался.
     */
    public static @Nullable String revolt(ServerPlayer player) {
        PlayerProgress progress = PlayerProgress.get(player);
        ServerLevel level = player.level();
        ColonyState colony = host(level, progress);
        // Both must hold: the cult exists and its village still stands.
        if (!founded(progress) || colony == null) {
            return "elnofen.cult.fail.no_cult";
        }
        if (rules(colony)) {
            return "elnofen.cult.fail.rules";
        }
        if (colony.ruler != null || colony.isRealm()) {
            return "elnofen.cult.fail.has_ruler";
        }
        // A revolt needs shrine level 3 or higher.
        if (Cult.level(progress) < 3) {
            return "elnofen.cult.fail.revolt_level";
        }
        if (exposed(colony)) {
            return "elnofen.cult.fail.exposed";
        }
        List<WarVillager> alive = ColonyManager.get().aliveMembers(level, colony);
        List<WarVillager> followers = followers(level, colony);
        int permanent = permanentCount(colony);
        // нужна треть деревни, но не меньше трёх
        int need = Math.max(3, (alive.size() + 2) / 3);
        // Timed followers count toward need, but at least three conversions must already be
        // permanent.
        if (permanent < 3 || followers.size() < need) {
            player.sendSystemMessage(Component.translatable("elnofen.cult.revolt.need",
                    need, followers.size(), permanent).withStyle(ChatFormatting.YELLOW));
            return "elnofen.cult.fail.revolt_followers";
        }
        // старейшина — обращённый навсегда с самым высоким уровнем
        WarVillager elder = null;
        for (WarVillager villager : followers) {
            if (isPermanent(colony, villager.getUUID())
                    && (elder == null || villager.getLevel() > elder.getLevel())) {
                elder = villager;
            }
        }
        // permanentCount also counts absent villagers, so three permanent keys can exist without
        // any living permanent follower. In that case there is no elder to appoint.
        if (elder == null) {
            return "elnofen.cult.fail.revolt_followers";
        }

        UUID owner = player.getUUID();
        // The village becomes the owner's realm. rules(colony) is true from this point on.
        colony.kind = ColonyState.Kind.REALM;
        colony.ruler = owner;
        colony.rulerSpec = PlayerSpec.CULT_LEADER.name();
        CityStyle style = CityStyle.byName(colony.villagerType);
        // The style comes from the village type name, with OAKWOOD when the name is not a known
        // style. The stored value is ordinal plus one.
        colony.stats.put("realm_style", (style == null ? CityStyle.OAKWOOD : style).ordinal() + 1);
        colony.stats.put("realm_adv_follow", 0);
        colony.stats.put("realm_founded_day", PlayerProgress.day(level));
        colony.setReputation(owner, 100);
        colony.stats.put("hero:" + owner, 1);
        colony.stats.remove(STAT_EXPOSED);
        colony.name = Component.translatable("elnofen.realm.name.cult_leader",
                player.getName().getString()).getString();
        // Appointed after the ruler is set, so charm() now accepts the advisor, since rules()
        // holds.
        Advisor.appoint(level, colony, elder);
        // после переворота все обращённые остаются навсегда
        for (WarVillager villager : followers) {
            colony.stats.put(KEY_CHARM + villager.getUUID(), -1);
        }
        for (WarVillager villager : alive) {
            // Followers celebrate and everyone else is shocked. The check runs after the loop
            // above, so every living follower is already permanent here.
            villager.setMood(isFollower(colony, villager) ? Mood.PARTY : Mood.SHOCK, 100);
            villager.setPhrase("elnofen.cult.phrase.revolt", 100);
        }
        ColonyManager.markDirty(level);
        PlayerProgress.award(player, RenownSource.CULT_REVOLT, 40, colony);

        Network.toast(player, Network.TOAST_FRIEND,
                Component.translatable("elnofen.cult.toast.revolt"),
                Component.translatable("elnofen.cult.toast.revolt.text",
                        elder.getVillagerName(), colony.name));
        player.sendSystemMessage(Component.translatable("elnofen.cult.revolt.done",
                elder.getVillagerName(), colony.name));
        ColonyManager.announceNear(level, colony.altarPos,
                Component.translatable("elnofen.cult.revolt.near", elder.getVillagerName()));
        if (Fx.enabled()) {
            // religion() cannot be null here, because founded() was checked at the start.
            Fx.ringWave(player, Vec3.atCenterOf(colony.altarPos), religion(progress).color, 24.0, 20);
            Fx.title(player, Component.translatable("elnofen.cult.revolt.title"),
                    Component.literal(colony.name));
        }
        LOGGER.info("elnofen: революция культа: {} правит деревней «{}» #{} через старейшину {}",
                player.getName().getString(), colony.name, colony.id, elder.getVillagerName());
        return null;
    }

    // ---- тики ----

    /** Тик культа при деревне: проверка ядра, чары, раскрытие и стройка. */
    public static void tickColony(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        // A village with no stats can have no owner key and so no cult.
        if (colony.stats.isEmpty()) {
            return;
        }
        UUID owner = ownerOf(colony);
        if (owner == null) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        // The owner no longer has a cult, or their cult points at another village, so this
        // village's leftover cult keys are cleared through collapse().
        if (!founded(progress) || progress.stat(STAT_COLONY) != colony.id) {
            collapse(level, colony, owner, "elnofen.cult.toast.collapsed.lost", null);
            return;
        }
        if (colony.destroyed) {
            collapse(level, colony, owner, "elnofen.cult.toast.collapsed.village", null);
            return;
        }
        CultShrine.Plans plans = CultShrine.plans(level, progress, owner);
        BlockPos core = plans.core(Cult.level(progress));
        // The core is checked only in loaded chunks. When loaded, anything other than a lodestone
        // at the core counts as destroyed, without waiting for a break event.
        if (ColonyManager.isLoaded(level, core) && !level.getBlockState(core).is(Blocks.LODESTONE)) {
            collapse(level, colony, owner, "elnofen.cult.toast.collapsed.core", null);
            return;
        }
        // Exposure is updated before tickBuild, so a cult exposed in this pass cannot start a
        // build in the same pass.
        tickCharms(level, colony, alive, owner, progress, now);
        tickExposure(level, colony, owner, now);
        tickBuild(level, colony, owner, progress, now);
    }

    private static void tickCharms(ServerLevel level, ColonyState colony, List<WarVillager> alive, UUID owner,
                                   PlayerProgress progress, long now) {
        // Villagers missing from alive map to null. Their keys are still processed for expiry, but
        // without mood, phrase or buff.
        Map<UUID, WarVillager> byId = new HashMap<>();
        for (WarVillager villager : alive) {
            byId.put(villager.getUUID(), villager);
        }
        Religion religion = religion(progress);
        boolean rules = rules(colony);
        boolean changed = false;
        int slots = slots(level.getServer(), owner);
        int permanent = permanentCount(colony);
        // Null when the owner is offline. Messages and the devotion question are then skipped,
        // while expiry still runs.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        // Iterates over a copy, because the loop removes and replaces keys in colony.stats.
        for (Map.Entry<String, Integer> entry : new ArrayList<>(colony.stats.entrySet())) {
            if (!entry.getKey().startsWith(KEY_CHARM)) {
                continue;
            }
            UUID id;
            try {
                id = UUID.fromString(entry.getKey().substring(KEY_CHARM.length()));
            } catch (IllegalArgumentException e) {
                colony.stats.remove(entry.getKey());
                changed = true;
                continue;
            }
            WarVillager villager = byId.get(id);
            // житель больше не числится в деревне
            if (!colony.members.contains(id) && !colony.roster.containsKey(id)) {
                colony.stats.remove(entry.getKey());
                colony.stats.remove(KEY_ASKED + id);
                CultOrders.clear(id);
                changed = true;
                continue;
            }
            int until = entry.getValue();
            // Only timed conversions expire; permanent ones (-1) never reach this branch.
            if (until > 0 && until <= now) {
                // срок вышел: если не отказался и есть слот — обращён навсегда, иначе свободен
                Integer asked = colony.stats.get(KEY_ASKED + id);
                boolean declined = asked != null && asked == 2;
                // For example, with 2 slots and 1 permanent follower, the first expiring follower
                // becomes permanent and permanent rises to 2. A second one expiring in the same
                // pass is released, since 2 < 2 fails. A ruling cult ignores the slot limit.
                if (!declined && (rules || permanent < slots)) {
                    colony.stats.put(entry.getKey(), -1);
                    colony.stats.remove(KEY_ASKED + id);
                    // The local counter is raised so later entries in the same pass see the slot
                    // as used.
                    permanent++;
                    changed = true;
                    if (villager != null) {
                        villager.setMood(Mood.LOVE, 100);
                        villager.setPhrase("elnofen.cult.phrase.devoted", 120);
                    }
                    if (player != null) {
                        Network.toast(player, Network.TOAST_FRIEND,
                                Component.translatable("elnofen.cult.toast.devoted"),
                                Component.translatable("elnofen.cult.toast.devoted.text",
                                        villager == null ? "?" : villager.getVillagerName(), permanent, slots));
                    }
                } else {
                    release(level, colony, id, villager);
                    if (player != null) {
                        player.sendSystemMessage(Component.translatable("elnofen.cult.charm.faded",
                                villager == null ? "?" : villager.getVillagerName(), slots)
                                .withStyle(ChatFormatting.GRAY));
                    }
                }
            } else if (until > 0 && until - now <= 1200L && villager != null && !rules && permanent < slots
                    && colony.stats.get(KEY_ASKED + id) == null && player != null) {
                // незадолго до конца срока спросить владельца о преданности
                colony.stats.put(KEY_ASKED + id, 1);
                changed = true;
                askDevotion(level, colony, owner, villager, id);
            }
            // Every loaded follower, timed or permanent, gets the religion's buff on each call.
            if (villager != null && religion != null) {
                applyFollowerBuffs(religion, villager);
            }
        }
        // правящий культ даёт бафы всей деревне
        if (rules && religion != null) {
            for (WarVillager villager : alive) {
                if (!isFollower(colony, villager)) {
                    applyFollowerBuffs(religion, villager);
                }
            }
        }
        // Only this method's own edits are tracked here; release() marks the village dirty itself.
        if (changed) {
            ColonyManager.markDirty(level);
        }
    }

    /** Вопрос владельцу; ответ «нет» обрывает чары почти сразу и помечает отказ. */
    private static void askDevotion(ServerLevel level, ColonyState colony, UUID owner, WarVillager villager, UUID id) {
        String name = villager.getVillagerName();
        // The answer index refers to the two listed options, so choice 1 is the second option.
        Advisor.ask(level, colony, owner, null,
                Component.translatable("elnofen.cult.question.devote"),
                Component.translatable("elnofen.cult.question.devote.text", name),
                List.of(Component.translatable("elnofen.cult.question.yes"),
                        Component.translatable("elnofen.cult.question.no")),
                0, 1100, (lvl, col, choice, byAdvisor) -> {
                    // A null village or any other answer leaves the conversion untouched. It then
                    // runs out normally and may become permanent.
                    if (col == null || choice != 1) {
                        return;
                    }
                    Integer until = charmedUntil(col, id);
                    // Only a still-timed conversion is cut. A permanent or already released one is
                    // left alone.
                    if (until != null && until > 0) {
                        // The end moves to at most 40 ticks from now. With an end of 15000 at tick
                        // 14000, the new end is 14040. The value 2 in the question key makes
                        // tickCharms release the villager at expiry instead of making it
                        // permanent.
                        col.stats.put(KEY_CHARM + id, (int) Math.min(until, lvl.getGameTime() + 40L));
                        col.stats.put(KEY_ASKED + id, 2);
                        ColonyManager.markDirty(lvl);
                    }
                });
    }

    /** Культ раскрыт, пока деревня враждебна владельцу и культ ею не правит. */
    private static void tickExposure(ServerLevel level, ColonyState colony, UUID owner, long now) {
        boolean rules = rules(colony);
        // A ruling cult is never exposed. Otherwise exposure follows whether the village is
        // hostile toward the owner.
        boolean exposedNow = !rules && Relations.stage(colony, owner).atLeast(Relations.Stage.HOSTILE);
        boolean before = exposed(colony);
        // Only a change of state does anything, so the alarm and toasts fire once per transition,
        // not on every tick.
        if (exposedNow == before) {
            return;
        }
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (exposedNow) {
            // The flag is set even when the owner is offline. The alarm and the toast need the
            // online player.
            colony.stats.put(STAT_EXPOSED, 1);
            ColonyManager.get().taunt(level, colony, "cult");
            if (player != null) {
                ColonyManager.get().raiseAlarm(level, colony, ColonyEvents.AlarmSource.SHOUT, player);
                Network.toast(player, Network.TOAST_DANGER,
                        Component.translatable("elnofen.cult.toast.exposed"),
                        Component.translatable("elnofen.cult.toast.exposed.text"));
            }
            LOGGER.info("elnofen: культ игрока {} разоблачён деревней «{}» #{}",
                    owner, colony.displayName(), colony.id);
        } else {
            // When hostility ends, the flag is cleared and building becomes possible again through
            // tickBuild.
            colony.stats.remove(STAT_EXPOSED);
            if (player != null) {
                Network.toast(player, Network.TOAST_INFO,
                        Component.translatable("elnofen.cult.toast.calm"),
                        Component.translatable("elnofen.cult.toast.calm.text"));
            }
        }
        ColonyManager.markDirty(level);
    }

    /** Хватает десятины на следующий уровень — начать стройку. */
    private static void tickBuild(ServerLevel level, ColonyState colony, UUID owner, PlayerProgress progress,
                                  long now) {
        int lvl = Cult.level(progress);
        if (lvl >= MAX_LEVEL || progress.stat(STAT_BUILDING) != 0 || progress.stat(STAT_TITHE) < LEVEL_COST[lvl + 1]
                || exposed(colony)) {
            return;
        }
        progress.stat(STAT_TITHE, -LEVEL_COST[lvl + 1]);
        // This only starts the build. While STAT_BUILDING stays 1, no second level can be paid
        // for.
        progress.setStat(STAT_BUILDING, 1);
        progress.setStat(STAT_BUILD, 0);
        PlayerProgress.markDirty(level.getServer());
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(owner);
        if (player != null) {
            Network.toast(player, Network.TOAST_INFO,
                    Component.translatable("elnofen.cult.toast.build"),
                    Component.translatable("elnofen.cult.toast.build.text",
                            Component.translatable(CultShrine.levelKey(lvl + 1))));
        }
    }

    /** Баф обращённого жителя по вере культа. */
    public static void applyFollowerBuffs(@Nullable Religion religion, LivingEntity entity) {
        if (religion == null) {
            return;
        }
        // The effects are ambient, have their particles hidden and last BUFF_TICKS. Religions
        // other than the three listed give nothing.
        switch (religion) {
            case FLAME:
                entity.addEffect(new MobEffectInstance(MobEffects.STRENGTH, BUFF_TICKS, 0, true, false));
                break;
            case SHADOW:
                entity.addEffect(new MobEffectInstance(MobEffects.SPEED, BUFF_TICKS, 0, true, false));
                break;
            case HARVEST:
                entity.addEffect(new MobEffectInstance(MobEffects.REGENERATION, BUFF_TICKS, 0, true, false));
                break;
            default:
                break;
        }
    }

    /** Баф владельца рядом с часовней по вере культа. */
    private static void applyOwnerBuffs(ServerPlayer player, @Nullable Religion religion, boolean night) {
        if (religion == null) {
            return;
        }
        switch (religion) {
            case FLAME:
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, BUFF_TICKS, 0, true, false));
                break;
            case SHADOW:
                // Night vision lasts 400 ticks instead of BUFF_TICKS, and extra speed is added
                // only when it is dark outside.
                player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 400, 0, true, false));
                if (night) {
                    player.addEffect(new MobEffectInstance(MobEffects.SPEED, BUFF_TICKS, 0, true, false));
                }
                break;
            case HARVEST:
                // Regeneration is added only while the owner is below full health.
                if (player.getHealth() < player.getMaxHealth()) {
                    player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, BUFF_TICKS, 0, true, false));
                }
                break;
            default:
                break;
        }
    }

    /** Тик игрока: двойник тела, вексы, бафы и действия у часовни. */
    public static void tickPlayer(ServerPlayer player) {
        // The body double and spirit orders are ticked every tick, in every dimension, whether or
        // not the player has a cult.
        BodyDouble.tick(player);
        if (BodyDouble.active(player)) {
            CultOrders.tickSpirit(player);
        }
        // Vexes update every 10 ticks, at offset 4.
        if (player.tickCount % 10 == 4) {
            CultVexes.tick(player);
        }
        // The cult checks below run once per second, and only in the overworld.
        if (player.tickCount % 20 != 15 || player.level().dimension() != Level.OVERWORLD) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        Religion religion = religion(progress);
        if (religion == null) {
            return;
        }
        ServerLevel level = player.level();
        ColonyState colony = host(level, progress);
        if (colony == null) {
            // No village is passed, so collapse() clears only the owner's side. The cult is
            // removed from the player's stats.
            collapse(level, null, player.getUUID(), "elnofen.cult.toast.collapsed.village", null);
            return;
        }
        CultShrine.Plans plans = CultShrine.plans(level, progress, player.getUUID());
        BlockPos core = plans.core(Cult.level(progress));
        // Since tickCount % 100 == 15 implies % 20 == 15, owner buffs refresh every 100 ticks
        // within 64 blocks of the core. Each buff lasts 140 ticks, so they stay on without gaps.
        if (player.tickCount % 100 == 15 && core.closerThan(player.blockPosition(), 64.0)) {
            applyOwnerBuffs(player, religion, level.isDarkOutside());
        }
        // Shrine logic for a nearby owner uses a tighter 48-block radius than the buffs.
        if (core.closerThan(player.blockPosition(), 48.0)) {
            CultShrine.tickNear(level, player, progress, plans);
        }
    }

    // ---- события ----

    public static void register() {
        // The guard keeps the listeners from being added a second time, so each event is handled
        // once.
        if (registered) {
            return;
        }
        registered = true;
        BlockEvent.BreakEvent.BUS.addListener(Cult::onBlockBroken);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(Cult::onRightClick);
        LivingChangeTargetEvent.BUS.addListener(CultVexes::veto);
        // Vexes are dismissed when their owner dies or logs out; leaving also ends spirit orders.
        LivingDeathEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                CultVexes.dismiss(player.level(), player.getUUID());
            }
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(event -> {
            if (event.getEntity() instanceof ServerPlayer player) {
                CultVexes.dismiss(player.level(), player.getUUID());
                CultOrders.leaveSpirit(player);
            }
        });
        ServerStoppedEvent.BUS.addListener(event -> resetStatics());
        // A fallen village loses its cached owner, so the next ownerOf() reads the stats again.
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, event -> OWNERS.remove(event.colony().id));
    }

    /** Сломанное ядро часовни обрушивает культ. */
    private static void onBlockBroken(BlockEvent.BreakEvent event) {
        // Only a lodestone broken by a server player in a server level is checked further.
        if (!event.getState().is(Blocks.LODESTONE) || !(event.getLevel() instanceof ServerLevel level)
                || !(event.getPlayer() instanceof ServerPlayer breaker)) {
            return;
        }
        // The owner comes from the core position. Lodestones that are not a shrine core give null
        // and are ignored.
        UUID owner = CultShrine.ownerOfCore(event.getPos());
        if (owner == null) {
            return;
        }
        PlayerProgress progress = PlayerProgress.get(level.getServer(), owner);
        ColonyState colony = host(level, progress);
        // The village is resolved now, but collapse() is queued with execute() instead of running
        // inside the break handler.
        level.getServer().execute(() -> collapse(level, colony, owner, "elnofen.cult.toast.collapsed.core", breaker));
    }

    /** Клик по блоку: приказы в облике духа или взаимодействие с часовней. */
    private static boolean onRightClick(PlayerInteractEvent.RightClickBlock event) {
        if (!(event.getEntity() instanceof ServerPlayer player) || !(event.getLevel() instanceof ServerLevel level)) {
            return false;
        }
        // For the off hand, the result is only whether a body double is active; nothing else is
        // done.
        if (event.getHand() != InteractionHand.MAIN_HAND) {
            return BodyDouble.active(player);
        }
        // While in spirit form, block clicks become cult orders and never reach the shrine.
        if (BodyDouble.active(player) && CultOrders.inSpirit(player)) {
            CultOrders.onBlockClick(player, event.getPos());
            return true;
        }
        PlayerProgress progress = PlayerProgress.get(player);
        // Shrine clicks are handled only for players who have founded a cult.
        return founded(progress) && CultShrine.onClick(level, player, progress, event.getPos());
    }

}
