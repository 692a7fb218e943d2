package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.players.NameAndId;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.Style;

/**
 * Живая летопись колонии: короткие записи о значимых событиях,
 * не больше {@link #CAP} штук.
 */
public final class Chronicle {
    private Chronicle() {}

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Записей в книге — не больше (старые вытесняются). */
    public static final int CAP = 48;

    /**
     * Глубина обзора записей по уровню разведки. Саму книгу это не
     * ограничивает — только то, что игрок может прочитать.
     */
    public static final int VIEW_LOW = 6;
    public static final int VIEW_MID = 24;

    /** Число девизов. */
    public static final int MOTTOS = 16;

    /** @param day игровой день, когда состоялось.
     *  @param key  ключ текста от корня: {@code elnofen.chronicle.<key>}
     *              — либо полный ключ с точкой, тогда он берётся без
     *              преобразований (см. {@link #langKey()}).
     *  @param args плейсхолдеры по порядку. */
    public record Entry(int day, String key, List<String> args) {
        /**
         * Missing "day" decodes as 0 and missing "args" as an empty list. Only "key" is required.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("day", 0).forGetter(Entry::day),
            Codec.STRING.fieldOf("key").forGetter(Entry::key),
            Codec.STRING.listOf().optionalFieldOf("args", List.of()).forGetter(Entry::args)
        ).apply(i, Entry::new));

        public Entry {
            // The copy makes the argument list unmodifiable, so the book's entries cannot be
            // changed later through the list passed in.
            args = List.copyOf(args);
        }

        /**
         * Готовый ключ перевода: ключ с точкой берётся как есть, короткий
         * получает префикс {@link #KEY_PREFIX}.
         */
        public String langKey() {
            // A dot anywhere in the key marks it as a full key.
            return key.indexOf('.') >= 0 ? key : KEY_PREFIX + key;
        }
    }

    /** Префикс ключей летописи в переводе. */
    public static final String KEY_PREFIX = "elnofen.chronicle.";
    /** Метка записи-ссылки: {@code @ключ} читается как ключ перевода. */
    public static final char KEY_MARK = '@';
    /** Пределы длины ключа, длины аргумента и числа аргументов записи. */
    public static final int KEY_MAX = 64;
    public static final int ARG_MAX = 128;
    public static final int ARGS_MAX = 8;

    /** Кодек самой книги. */
    public static final Codec<List<Entry>> LIST_CODEC = LenientListCodec.of(Entry.CODEC, "chronicle");

    /** Сколько хвостовых записей сверяется, когда новая встаёт в книгу. */
    private static final int DEDUPE_TAIL = 6;

    /** Подписки на события регистрируются один раз. */
    private static boolean registered;

    /** Игровой день от основания колонии, начиная с первого. */
    public static int day(ColonyState colony, long now) {
        // Whole days since foundation, counted from 1. Founded at tick 10000: tick 33999 gives day
        // 1 and tick 34000 gives day 2. A time before the foundation is clamped to 0 before the
        // +1, so it also reads as day 1.
        return (int) Math.max(0, (now - colony.foundedTick) / 24000L) + 1;
    }

    /** Записать событие. Точный повтор (тот же день, ключ и аргументы)
     *  среди последних {@link #DEDUPE_TAIL} записей в книгу не попадает. */
    public static void add(ServerLevel level, ColonyState colony, String key, Object... args) {
        if (colony == null || key == null || key.isEmpty()) return;
        // The key is cut before the duplicate check, so comparisons always use the stored, cut
        // form.
        key = key.length() > KEY_MAX ? key.substring(0, KEY_MAX) : key;
        // Only the first ARGS_MAX arguments are kept and the rest are dropped. A null argument
        // becomes an empty string, and each one is cut to ARG_MAX characters.
        List<String> full = new ArrayList<>(Math.min(args.length, ARGS_MAX));
        for (int i = 0; i < args.length && i < ARGS_MAX; i++) {
            String s = args[i] == null ? "" : String.valueOf(args[i]);
            full.add(s.length() > ARG_MAX ? s.substring(0, ARG_MAX) : s);
        }
        int day = day(colony, level.getGameTime());
        Entry entry = new Entry(day, key, full);
        List<Entry> book = colony.chronicle;
        // Only the last DEDUPE_TAIL entries are checked. An identical entry further back does not
        // stop a new one.
        int from = Math.max(0, book.size() - DEDUPE_TAIL);
        for (int i = from; i < book.size(); i++) {
            Entry old = book.get(i);
            if (old.day() == day && old.key().equals(key) && old.args().equals(full)) return;
        }
        book.add(entry);
        while (book.size() > CAP) book.remove(0);
        // Reached only when an entry was actually added. A duplicate returns earlier and leaves
        // the state unmarked.
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: летопись {} день {}: {} {}", colony, day, key, full);
    }

    /** Есть ли уже сегодня запись с этим ключом — одна строка в день
     *  для событий, что любят повторяться. */
    public static boolean today(ColonyState colony, String key, long now) {
        int day = day(colony, now);
        for (int i = colony.chronicle.size() - 1; i >= 0; i--) {
            Entry entry = colony.chronicle.get(i);
            // Scans from the newest entry and stops at the first older day. This assumes the book
            // is ordered by day, which add keeps by always appending the current day.
            if (entry.day() < day) return false;
            if (entry.key().equals(key)) return true;
        }
        return false;
    }

    /** Есть ли запись с этим ключом среди последних {@link #DEDUPE_TAIL}. */
    private static boolean recent(ColonyState colony, String key) {
        List<Entry> book = colony.chronicle;
        // Unlike the check in add, this compares only the key and ignores the day and the
        // arguments.
        for (int i = book.size() - 1; i >= Math.max(0, book.size() - DEDUPE_TAIL); i--) {
            if (book.get(i).key().equals(key)) return true;
        }
        return false;
    }

    /** Аргумент записи как текст: {@code @ключ} превращается в переводимый
     *  текст, обычная строка остаётся собой. */
    public static Component argText(String arg) {
        // A lone "@" is too short to be a reference and stays literal text.
        if (arg != null && arg.length() > 1 && arg.charAt(0) == KEY_MARK) {
            return Component.translatable(arg.substring(1));
        }
        return Component.literal(arg == null ? "" : arg);
    }

    /** Текст записи: ключ плюс аргументы по порядку. */
    public static MutableComponent text(Entry entry) {
        Object[] args = new Object[entry.args().size()];
        for (int i = 0; i < args.length; i++) args[i] = argText(entry.args().get(i));
        // Arguments are passed as components, so "@key" arguments are translated in the reader's
        // language.
        return Component.translatable(entry.langKey(), args);
    }

    /** Строка записи с номером дня. */
    public static MutableComponent line(Entry entry) {
        return Component.translatable("elnofen.chronicle.line", entry.day(), text(entry));
    }

    /** Последние {@code max} записей книги для обзора. */
    public static List<ColonyView.ChronicleLine> view(ColonyState colony, int max) {
        List<Entry> book = colony.chronicle;
        // A negative max is treated as 0 and gives an empty list.
        int from = Math.max(0, book.size() - Math.max(0, max));
        List<ColonyView.ChronicleLine> list = new ArrayList<>(book.size() - from);
        for (int i = from; i < book.size(); i++) {
            Entry entry = book.get(i);
            list.add(new ColonyView.ChronicleLine(entry.day(), entry.key(), entry.args()));
        }
        return list;
    }

    /** Сколько записей показать при данном уровне разведки. */
    public static int viewMax(int intel) {
        if (intel >= 3) return CAP;
        if (intel >= 2) return VIEW_MID;
        return VIEW_LOW;
    }

    /** Отправить игроку последние записи книги, новые сверху. */
    public static void tell(ServerPlayer player, ColonyState colony, int max, String headerKey) {
        List<Entry> book = colony.chronicle;
        if (book.isEmpty()) {
            player.sendSystemMessage(Component.translatable(
                "elnofen.chronicle.empty", colony.displayName()));
            return;
        }
        MutableComponent out = Component.translatable(headerKey, colony.displayName())
            .withStyle(ChatFormatting.GOLD);
        // Any max below 1 still shows one entry. The loop runs from the end so the newest entry
        // comes first.
        int from = Math.max(0, book.size() - Math.max(1, max));
        for (int i = book.size() - 1; i >= from; i--) {
            out.append("\n").append(line(book.get(i)).withStyle(ChatFormatting.GRAY));
        }
        player.sendSystemMessage(out);
    }

    // === Заголовок книги ===

    /** Гербовые цвета колонии. */
    public static Heraldry heraldryOf(ColonyState colony) {
        return colony.heraldry();
    }

    /** Ключ девиза колонии: заданный статом {@code motto} либо выведенный
     *  из id, имени и типа жителей. */
    public static String motto(ColonyState colony) {
        int forced = colony.stat("motto");
        String name = colony.name == null ? "" : colony.name;
        long seed = colony.id * 131L + name.hashCode() * 7L
            + (colony.villagerType == null ? 0 : colony.villagerType.hashCode());
        // A positive stat picks motto (forced - 1) mod MOTTOS, so 1 gives motto 0 and 17 wraps to
        // 0 as well. Zero or negative derives the motto from the seed. floorMod keeps the index in
        // 0..MOTTOS-1 even when hash codes make the seed negative.
        int n = forced > 0 ? (forced - 1) % MOTTOS : (int) Math.floorMod(seed, (long) MOTTOS);
        return "elnofen.motto." + n;
    }

    /** Ключ перевода стиля по значению стата; {@code null}, если не задан. */
    public static @Nullable String styleKey(int stat) {
        // Stat values are 1-based and 0 means "not set": stat 1 maps to ordinal 0. Values above
        // the number of constants also give null.
        return stat > 0 && stat - 1 < Style.values().length
            ? Style.byOrdinal(stat - 1).translationKey() : null;
    }

    /** Название на босс-баре: имя колонии гербовым цветом. */
    public static Component bossName(ColonyState colony) {
        return Component.literal(colony.displayName()).withColor(heraldryOf(colony).textColor());
    }

    /** Ключ перевода нрава по значению стата; {@code null}, если не задан. */
    public static @Nullable String temperKey(int stat) {
        // Same 1-based scheme as styleKey.
        return stat > 0 && stat - 1 < Temper.values().length
            ? Temper.byOrdinal(stat - 1).translationKey() : null;
    }

    /** Доп. строка на боссбаре: « · стиль · нрав», что из них задано. */
    public static Component bossExtra(ColonyState colony) {
        String style = styleKey(colony.stat("style"));
        String temper = temperKey(colony.stat("temper"));
        MutableComponent out = Component.empty();
        if (style != null) out.append(" · ").append(Component.translatable(style));
        if (temper != null) out.append(" · ").append(Component.translatable(temper));
        return out;
    }

    /** Верхний мир текущего сервера; {@code null}, если сервер не запущен. */
    private static @Nullable ServerLevel level() {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        return server == null ? null : server.overworld();
    }

    /** Имя игрока по uuid: онлайн — из списка игроков, иначе из кэша имён
     *  сервера; «?», если неизвестно. */
    public static String playerName(@Nullable ServerLevel level, @Nullable UUID uuid) {
        if (level == null || uuid == null) return "?";
        ServerPlayer online = level.getServer().getPlayerList().getPlayer(uuid);
        if (online != null) return online.getName().getString();
        return level.getServer().services().nameToIdCache().get(uuid)
            .map(NameAndId::name).orElse("?");
    }

    /** Имя колонии по id для записи; «?», если такой уже нет. */
    private static String colonyName(@Nullable ServerLevel level, int id) {
        ColonyState colony = level == null ? null : ColonyManager.colony(level, id);
        return colony == null ? "?" : colony.displayName();
    }

    public static void register() {
        // Repeat calls return here so that every handler is subscribed only once. Otherwise each
        // event would be handled several times.
        if (registered) return;
        registered = true;

        ColonyEvents.subscribe(ColonyEvents.ColonyFounded.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            // A parent is named only while it still exists. Otherwise the entry falls back to
            // plain "founded".
            if (c.parentId > 0 && ColonyManager.colony(level, c.parentId) != null) {
                add(level, c, "founded_from", colonyName(level, c.parentId), c.displayName());
            } else {
                add(level, c, "founded", c.displayName());
            }
        });

        ColonyEvents.subscribe(ColonyEvents.EpochReached.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.epoch() == null) return;
            add(level, e.colony(), "epoch", key(e.epoch().translationKey()));
        });

        ColonyEvents.subscribe(ColonyEvents.ResearchDone.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.research() == null) return;
            add(level, e.colony(), "research", key(e.research().translationKey()));
        });

        ColonyEvents.subscribe(ColonyEvents.BuildingFinished.class, Chronicle::onBuilt);
        ColonyEvents.subscribe(ColonyEvents.WarStateChanged.class, Chronicle::onWar);

        ColonyEvents.subscribe(Feud.FeudStarted.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.other() == null) return;
            // A negative reason is clamped to 0, so it still resolves to a reason key.
            String reason = key("elnofen.feud.reason." + Math.max(0, Relations.reasonOf(e.colony(), e.other())));
            // Written into both books, each entry naming the other colony.
            add(level, e.colony(), "feud_started", e.other().displayName(), reason);
            add(level, e.other(), "feud_started", e.colony().displayName(), reason);
        });

        ColonyEvents.subscribe(Feud.FeudEnded.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.other() == null) return;
            add(level, e.colony(), "feud_ended", e.other().displayName());
            add(level, e.other(), "feud_ended", e.colony().displayName());
        });

        ColonyEvents.subscribe(Feud.Ultimatum.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.other() == null) return;
            String reason = key("elnofen.feud.reason." + Math.max(0, Relations.reasonOf(e.colony(), e.other())));
            add(level, e.colony(), "ultimatum_sent", e.other().displayName(), reason);
            // The sender and the recipient get different keys for the same ultimatum.
            add(level, e.other(), "ultimatum", e.colony().displayName(), reason);
        });

        ColonyEvents.subscribe(ColonyEvents.HordeStarted.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            add(level, e.colony(), "horde", e.tier(), e.waves());
        });

        ColonyEvents.subscribe(ColonyEvents.HordeEnded.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            add(level, e.colony(), e.won() ? "horde_won" : "horde_lost", e.tier());
        });

        ColonyEvents.subscribe(ColonyEvents.MemberDied.class, Chronicle::onDeath);

        ColonyEvents.subscribe(ColonyEvents.PlayerBaseFound.class, e -> {
            ServerLevel level = level();
            // Recorded only when the base moved, not when it was first found.
            if (level == null || e.colony() == null || !e.moved()) return;
            add(level, e.colony(), "base_moved", playerName(level, e.player()));
        });

        ColonyEvents.subscribe(ColonyEvents.PlayerUnreachable.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.player() == null || e.reason() == null) return;
            // Locale.ROOT keeps the lower-casing of the enum name independent of the server
            // locale.
            String reason = key(KEY_PREFIX + "reason." + e.reason().name().toLowerCase(Locale.ROOT));
            add(level, e.colony(), "unreachable", e.player().getName().getString(), reason);
        });

        // === Сон колонии ===
        // Время засыпания лежит в stats (в единицах по 1200 тиков),
        // чтобы пережить перезагрузку.

        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            // Stored in units of 1200 ticks so that it fits the int stats map. Example: tick 48000
            // is stored as 40. A sleep starting before tick 1200 is stored as 0, and that reads
            // back as "not set".
            e.colony().stats.put("chr_slept", (int) (level.getGameTime() / 1200L));
        });

        ColonyEvents.subscribe(ColonyEvents.ColonyWoke.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            int slept = c.stat("chr_slept");
            // Removed before any entry is written, so a second wake event finds no start time and
            // records nothing.
            c.stats.remove("chr_slept");
            // Сон короче дня в летопись не попадает.
            long days = slept > 0 ? (level.getGameTime() - slept * 1200L) / 24000L : 0L;
            if (days >= 1) add(level, c, "slept", days);
        });

        // === Купеческие обозы ===

        ColonyEvents.subscribe(ColonyEvents.CaravanDeparted.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            // The direction needs the altar position, so without one the departure is not recorded
            // at all.
            if (level == null || c == null || c.altarPos == null || e.where() == null) return;
            String dir = key(dirKey(c.altarPos, e.where()));
            Map.Entry<Resource, Integer> main = mainCargo(e.cargo());
            // A convoy names its target and cargo. Other kinds give direction, distance and
            // people, with cargo added only when there is any.
            if (e.kind() == ColonyEvents.CaravanKind.CONVOY) {
                add(level, c, "convoy_departed", targetName(e.target(), e.where()),
                    dir, e.distance(), cargoKey(main), cargoAmount(main));
            } else if (main == null) {
                add(level, c, "caravan_departed", dir, e.distance(), e.people());
            } else {
                add(level, c, "caravan_departed_cargo", dir, e.distance(), e.people(),
                    cargoKey(main), cargoAmount(main));
            }
        });

        ColonyEvents.subscribe(ColonyEvents.CaravanArrived.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            String name = targetName(e.target(), e.where());
            if (e.kind() == ColonyEvents.CaravanKind.CONVOY) {
                Map.Entry<Resource, Integer> main = mainCargo(e.cargo());
                if (main == null) {
                    add(level, c, "convoy_arrived", name);
                } else {
                    add(level, c, "convoy_arrived_cargo", name, cargoKey(main), cargoAmount(main));
                    // Получателю поклажу тоже пишем, если он известен.
                    if (e.target() != null && e.target() != c) {
                        add(level, e.target(), "convoy_received", c.displayName(),
                            cargoKey(main), cargoAmount(main));
                    }
                }
            } else {
                add(level, c, "caravan_arrived", name);
            }
        });

        ColonyEvents.subscribe(ColonyEvents.CaravanLost.class, e -> {
            ServerLevel level = level();
            ColonyState c = e.colony();
            if (level == null || c == null) return;
            String reason = key(reasonKey(e.reason()));
            if (e.kind() == ColonyEvents.CaravanKind.CONVOY) {
                add(level, c, "convoy_lost", targetName(e.target(), e.where()), reason);
            } else {
                add(level, c, "caravan_lost", reason);
            }
        });

        // Новости принимаются только с полным ключом перевода (с точкой
        // не в начале); повтор среди последних записей отсекается.
        ColonyEvents.subscribe(ColonyEvents.ColonyNews.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            // Only keys with a dot that is not the first character are accepted. Such keys are
            // used unchanged by langKey.
            if (e.key() == null || e.key().indexOf('.') <= 0) return;
            // Since recent ignores arguments, the same news key with other arguments is also
            // dropped while it is within the last DEDUPE_TAIL entries.
            if (recent(e.colony(), e.key())) return;
            add(level, e.colony(), e.key(), plainArgs(e.args()));
        });

        ColonyEvents.subscribe(ColonyEvents.ColonyConquered.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null || e.victor() == null) return;
            add(level, e.colony(), "conquered", e.victor().displayName());
            add(level, e.victor(), "conquest", e.colony().displayName());
        });

        ColonyEvents.subscribe(ColonyEvents.AltarStruck.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            // At most one "altar_struck" entry per colony per day.
            if (today(e.colony(), "altar_struck", level.getGameTime())) return;
            add(level, e.colony(), "altar_struck", colonyName(level, e.attackerColonyId()));
        });

        ColonyEvents.subscribe(ColonyEvents.StandingChanged.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            // Written only on a change into status 3 or 4. A repeated event with an unchanged
            // status writes nothing.
            if (e.newStatus() == 3 && e.oldStatus() != 3) {
                add(level, e.colony(), "citizen", playerName(level, e.player()));
            } else if (e.newStatus() == 4 && e.oldStatus() != 4) {
                add(level, e.colony(), "banished", playerName(level, e.player()));
            }
        });

        ColonyEvents.subscribe(ColonyEvents.StanceChanged.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            Strategy.Stance stance = Strategy.Stance.byOrdinal(e.to());
            add(level, e.colony(), "stance", key(stance.key()));
        });

        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> {
            ServerLevel level = level();
            if (level == null || e.colony() == null) return;
            add(level, e.colony(), "fell");
        });

    }

    /** Сторона света от {@code from} к {@code to} — ключом перевода
     *  {@code elnofen.dir.*}. */
    private static String dirKey(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double deg = Math.toDegrees(Math.atan2(dz, dx));
        String[] dirs = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
        // atan2(dz, dx) measures from +x (east). +z counts as south here, so 90° is "s". The +22.5
        // centres each 45° sector on its direction, and the +360 keeps the value non-negative.
        // Example: dx=0, dz=10 gives 90°, then 112.5 / 45 = 2.5, which floors to 2, "s". dx=-10,
        // dz=0 gives 202.5 / 45 = 4.5, so 4, "w".
        int i = (int) Math.floor(((deg + 22.5 + 360) % 360) / 45) % dirs.length;
        return "elnofen.dir." + dirs[i];
    }

    /** Известные причины потери обоза. */
    public static final List<String> LOST_REASONS = List.of("perished", "timeout", "aborted", "no_receiver");

    /** Ключ причины потери обоза; неизвестная причина даёт {@code unknown}. */
    public static String reasonKey(@Nullable String reason) {
        return "elnofen.caravan.reason." + (reason != null && LOST_REASONS.contains(reason) ? reason : "unknown");
    }

    /** Куда шёл обоз — имя колонии-получателя, иначе координаты, иначе «?». */
    public static String targetName(@Nullable ColonyState target, @Nullable BlockPos where) {
        return target != null ? target.displayName()
            : where != null ? where.getX() + ", " + where.getZ() : "?";
    }

    /** Главное в поклаже — ресурс с наибольшим положительным количеством. */
    public static Map.@Nullable Entry<Resource, Integer> mainCargo(@Nullable Map<Resource, Integer> cargo) {
        Map.Entry<Resource, Integer> best = null;
        if (cargo != null) for (Map.Entry<Resource, Integer> en : cargo.entrySet()) {
            // Entries with null keys, and amounts that are null, zero or negative, are skipped. On
            // a tie the first entry met in the map's iteration order wins.
            if (en.getKey() == null || en.getValue() == null || en.getValue() <= 0) continue;
            if (best == null || en.getValue() > best.getValue()) best = en;
        }
        return best;
    }

    /** Ключ перевода главной поклажи как ссылка {@code @ключ}, чтобы имя
     *  товара читалось на языке читателя. */
    private static String cargoKey(Map.@Nullable Entry<Resource, Integer> main) {
        // Gives an empty argument when there is no cargo, so the argument count stays the same.
        return main == null ? "" : key(main.getKey().translationKey());
    }

    private static int cargoAmount(Map.@Nullable Entry<Resource, Integer> main) {
        return main == null ? 0 : main.getValue();
    }

    /** Аргументы новости для записи: компонент-перевод без аргументов
     *  становится ссылкой {@code @ключ}, любой другой компонент — текстом. */
    private static Object[] plainArgs(Object @Nullable [] args) {
        if (args == null) return new Object[0];
        Object[] out = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            Object arg = args[i];
            if (arg instanceof Component comp) {
                // Only a translatable component with no arguments can become an "@key" reference.
                // Anything else is turned into plain text here.
                out[i] = comp.getContents() instanceof TranslatableContents tc
                    && (tc.getArgs() == null || tc.getArgs().length == 0)
                    ? key(tc.getKey()) : comp.getString();
            } else {
                out[i] = arg;
            }
        }
        return out;
    }

    /** Аргумент-ссылка на ключ перевода: {@code @ключ}. */
    public static String key(String translationKey) {
        return KEY_MARK + translationKey;
    }

    private static void onBuilt(ColonyEvents.BuildingFinished e) {
        ServerLevel level = level();
        Building b = e.building();
        if (level == null || e.colony() == null || b == null) return;
        // Repairs and ring buildings are never recorded.
        if (e.repair() || b.type == null || b.type.isRing()) return;
        if (e.upgrade()) {
            add(level, e.colony(), "upgraded", key(b.type.translationKey()), b.level);
        } else {
            add(level, e.colony(), "built", key(b.type.translationKey()));
        }
    }

    private static void onWar(ColonyEvents.WarStateChanged e) {
        ServerLevel level = level();
        ColonyState c = e.colony();
        // Events where the state does not change are ignored.
        if (level == null || c == null || e.from() == null || e.to() == null || e.from() == e.to()) return;
        switch (e.to()) {
            case FURY -> add(level, c, "fury");
            case PEACE -> {
                // Мир после FURY концом войны не записывается.
                if (e.from() != ColonyState.WarState.FURY) add(level, c, "war_over");
            }
            case MUSTER, STRIKE, RAID, SIEGE -> {
                // Начало войны пишется только при выходе из мира.
                if (e.from() == ColonyState.WarState.PEACE) {
                    add(level, c, "war_started");
                }
            }
            default -> {}
        }
    }

    /** Гибель жителя: от чьей-то руки или на войне — не чаще раза в день
     *  для каждого вида записи. */
    private static void onDeath(ColonyEvents.MemberDied e) {
        ServerLevel level = level();
        ColonyState c = e.colony();
        WarVillager v = e.villager();
        if (level == null || c == null || v == null) return;
        long now = level.getGameTime();
        // A death with a killer goes under "fallen". A death without one is recorded only while
        // the colony is at war. Each key is written at most once per day.
        if (e.killer() != null) {
            if (!today(c, "fallen", now)) {
                add(level, c, "fallen", v.getVillagerName(), e.killer().getName().getString());
            }
        } else if (c.warActive() && !today(c, "fallen_war", now)) {
            add(level, c, "fallen_war", v.getVillagerName());
        }
    }
}
