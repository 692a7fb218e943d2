/*
 * Declares the dungeon settings on a Forge config spec and copies them into public static fields
 * that other code reads directly. Every setting is registered on one shared builder, and the spec
 * is built only after the last one is defined. When the matching file loads, migrate first moves
 * values that still equal older defaults to the new defaults and raises the layout version, then
 * refresh copies every value into the fields. A reload runs only refresh. The fields start at the
 * spec defaults, so anything that reads them before the first load sees defaults.
 */
package ru.elnofen.core.dungeon;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

import org.slf4j.Logger;

/**
 * Общий конфиг подземелий.
 */
public final class DungeonConfig {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Only load and reload events whose config file name equals this string update the fields;
     * events for other files are ignored.
     */
    public static final String FILE = "elnofen-dungeons.toml";

    /**
     * Static fields initialize top to bottom, so each define below registers on this builder
     * before SPEC is built further down. SPEC must stay after the last define.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    private static final ForgeConfigSpec.BooleanValue ENABLED = BUILDER
            .comment("Включить подземелья (автоматическая постановка, заселение, возрождение)."
                    + " Команды работают всегда.")
            .define("enabled", true);

    /**
     * The range 0..12 bounds what count returns for SMALL; zero is allowed.
     */
    private static final ForgeConfigSpec.IntValue COUNT_SMALL = BUILDER
            .comment("Сколько малых подземелий (склепов) ставится вокруг столицы за игру;"
                    + " обрушенные занимают место, пока respawnDungeons выключен.")
            .defineInRange("countSmall", 5, 0, 12);

    private static final ForgeConfigSpec.IntValue COUNT_MEDIUM = BUILDER
            .comment("Сколько средних подземелий (гнёзда и логова поровну).")
            .defineInRange("countMedium", 6, 0, 12);

    private static final ForgeConfigSpec.IntValue COUNT_LARGE = BUILDER
            .comment("Сколько больших подземелий (крепостей с залом босса).")
            .defineInRange("countLarge", 4, 0, 12);

    private static final ForgeConfigSpec.IntValue RING_MIN = BUILDER
            .comment("Ближняя граница кольца поиска места (блоки от алтаря столицы).")
            .defineInRange("ringMin", 500, 48, 4000);

    /**
     * The range alone does not keep ringMax above ringMin; refresh does that.
     */
    private static final ForgeConfigSpec.IntValue RING_MAX = BUILDER
            .comment("Дальняя граница кольца поиска места (блоки от алтаря столицы);"
                    + " прижимается к краю мира с запасом на пятно.")
            .defineInRange("ringMax", 2400, 64, 8000);

    private static final ForgeConfigSpec.IntValue COLLAPSE_SECONDS = BUILDER
            .comment("Сколько секунд после гибели хозяина даётся на сбор добычи,"
                    + " прежде чем подземелье обрушится и запечатается.")
            .defineInRange("collapseSeconds", 180, 30, 900);

    private static final ForgeConfigSpec.IntValue RESPAWN_DAYS = BUILDER
            .comment("Через сколько игровых суток возрождается подземелье, зачищенное по"
                    + " старому циклу (сейвы 0.14.0); новые запечатываются.")
            .defineInRange("respawnDays", 3, 1, 100);

    private static final ForgeConfigSpec.IntValue RAID_INTERVAL_DAYS = BUILDER
            .comment("Раз в сколько игровых суток активное подземелье посылает набег на"
                    + " ближайшее поселение (±50%).")
            .defineInRange("raidIntervalDays", 6, 1, 100);

    private static final ForgeConfigSpec.DoubleValue DIFFICULTY = BUILDER
            .comment("Множитель здоровья и урона обитателей подземелий.")
            .defineInRange("difficulty", 1.0, 0.25, 5.0);

    private static final ForgeConfigSpec.IntValue BLOCKS_PER_TICK = BUILDER
            .comment("Сколько блоков подземелья ставится за один тик при постройке.")
            .defineInRange("blocksPerTick", 200, 20, 2000);

    private static final ForgeConfigSpec.BooleanValue RAIDS_ENABLED = BUILDER
            .comment("Набеги из подземелий на поселения.")
            .define("raidsEnabled", true);

    private static final ForgeConfigSpec.BooleanValue RESPAWN_DUNGEONS = BUILDER
            .comment("Ставить ли взамен обрушенного подземелья новое того же вида в другом секторе.",
                    "По умолчанию нет: хозяин пал — подземелье погибло навсегда, число подземелий за игру конечно (countSmall/Medium/Large).")
            .define("respawnDungeons", false);

    private static final ForgeConfigSpec.IntValue MAX_TIER = BUILDER
            .comment("Предельная ступень автоматически поставленных подземелий (1..10): крепости"
                    + " у края кольца доходят до неё; команда spawn не ограничена.")
            .defineInRange("maxTier", 10, 1, 10);

    private static final ForgeConfigSpec.DoubleValue BOOK_CHANCE_MULT = BUILDER
            .comment("Множитель шанса книги активации в сундуке хозяина (0 — книги не выпадают,"
                    + " 1 — таблица ст.3 25 % / 4 50 % / 5–6 75 % / 7+ 100 %).")
            .defineInRange("bookChanceMult", 1.0, 0.0, 3.0);

    private static final ForgeConfigSpec.DoubleValue BOOK_CHEST_CHANCE = BUILDER
            .comment("Шанс (проценты) книги активации в обычном сундуке подземелья вне зала хозяина;"
                    + " не больше одной такой книги на подземелье.",
                    "На ступенях 1–2 выпадают только простые секторы кольца персонажа.")
            .defineInRange("bookChestChance", 2.0, 0.0, 100.0);

    private static final ForgeConfigSpec.DoubleValue BOOK_LIBRARY_CHANCE = BUILDER
            .comment("Шанс (проценты) книги активации в сундуке библиотеки подземелья.")
            .defineInRange("bookLibraryChance", 15.0, 0.0, 100.0);

    private static final ForgeConfigSpec.DoubleValue BOOK_TREASURY_CHANCE = BUILDER
            .comment("Шанс (проценты) книги активации в сундуке сокровищницы подземелья.")
            .defineInRange("bookTreasuryChance", 8.0, 0.0, 100.0);

    private static final ForgeConfigSpec.DoubleValue BOSS_HEALTH_PER_PLAYER = BUILDER
            .comment("Прибавка здоровья хозяина подземелья за каждого игрока в зале босса (24 блока)"
                    + " сверх первого: 0.45 = +45 %.",
                    "Базовые здоровье и урон хозяина рассчитаны на одного игрока; состав пересчитывается каждые 3 с,",
                    "здоровье масштабируется пропорционально текущему, без лечения.")
            .defineInRange("bossHealthPerPlayer", 0.45, 0.0, 2.0);

    private static final ForgeConfigSpec.DoubleValue BOSS_DAMAGE_PER_PLAYER = BUILDER
            .comment("Прибавка урона хозяина (удары и приёмы) за каждого игрока в зале сверх первого:"
                    + " 0.10 = +10 %. От трёх игроков приёмы идут чаще.")
            .defineInRange("bossDamagePerPlayer", 0.1, 0.0, 1.0);

    private static final ForgeConfigSpec.DoubleValue BOSS_GEAR_SCALE = BUILDER
            .comment("Предел надбавки к урону хозяев, элиты и стражей по хорошо одетому игроку:"
                    + " 0.30 = до +30 % против полного незерита.",
                    "Новичку в коже и с каменным мечом надбавки нет; полное железо ≈ +13 %, алмазы ≈ +22 %.")
            .defineInRange("bossGearScale", 0.3, 0.0, 1.0);

    /**
     * A freshly written file gets the default 1, so migrate runs on its first load. Its values are
     * already 500/2400 and 5/6/4, none match an old default, and only the version is raised to 4
     * and saved.
     */
    private static final ForgeConfigSpec.IntValue CONFIG_VERSION = BUILDER
            .comment("Версия раскладки этого файла. Служебное поле: при обновлении мода значения, оставшиеся прежними умолчаниями",
                    "(кольцо 90..260 из 0.14, число подземелий 2/3/2 из 0.15), подтягиваются к новым умолчаниям автоматически. Не менять руками.")
            .defineInRange("configVersion", 1, 1, 100);

    /**
     * Must stay inside configVersion's range 1..100. Raising it needs a matching from < N step in
     * migrate, or old files only get their version bumped.
     */
    private static final int CURRENT_VERSION = 4;

    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * These mirror the spec defaults for code that reads them before onLoad. When a spec default
     * changes, the matching initializer here should change too.
     */
    public static boolean enabled = true;
    public static int countSmall = 5;
    public static int countMedium = 6;
    public static int countLarge = 4;
    public static int ringMin = 500;
    public static int ringMax = 2400;
    public static int collapseSeconds = 180;
    public static int respawnDays = 3;
    public static int raidIntervalDays = 6;
    public static double difficulty = 1.0;
    public static int blocksPerTick = 200;
    public static boolean raidsEnabled = true;
    public static boolean respawnDungeons = false;
    public static int maxTier = 10;
    public static double bookChanceMult = 1.0;
    public static double bookChestChance = 2.0;
    public static double bookLibraryChance = 15.0;
    public static double bookTreasuryChance = 8.0;
    public static double bossHealthPerPlayer = 0.45;
    public static double bossDamagePerPlayer = 0.10;
    public static double bossGearScale = 0.30;

    /** Число подземелий вида size за игру. */
    public static int count(DungeonKind.Size size) {
        // This switch expression has no default, so if Size gains a constant it stops compiling
        // until a case is added.
        return switch (size) {
            case SMALL -> countSmall;
            case MEDIUM -> countMedium;
            case LARGE -> countLarge;
        };
    }

    /**
     * Only static members exist, so no instances are made.
     */
    private DungeonConfig() {
    }

    public static void onLoad(ModConfigEvent.Loading event) {
        // migrate runs before refresh so the fields pick up values that migrate has just
        // rewritten.
        if (FILE.equals(event.getConfig().getFileName())) {
            migrate();
            refresh();
        }
    }

    /**
     * Файл с configVersion ниже текущей версии написан по старым умолчаниям:
     * запись, совпадающая со старым умолчанием, подтягивается к новому
     * (правка владельца остаётся), затем файл сохраняется с новой версией уже
     * при новых умолчаниях — повторной миграции не будет. Версию
     * поднимаем в любом случае, чтобы миграция происходила однократно.
     */
    private static void migrate() {
        int from = CONFIG_VERSION.get();
        // Once a file carries version 4 or higher, every later load returns here without touching
        // values.
        if (from >= CURRENT_VERSION) {
            return;
        }
        boolean changed = false;
        // The steps are not exclusive: a version-1 file passes through all three in order, and
        // each one sees what the earlier steps set.
        if (from < 2) {
            // A value is moved only if it exactly equals the old default. Any other value the
            // owner chose, such as 120, is kept.
            if (RING_MIN.get() == 90) {
                RING_MIN.set(500);
                changed = true;
            }
            if (RING_MAX.get() == 260) {
                RING_MAX.set(2400);
                changed = true;
            }
        }
        // The count steps chain. A version-1 file with countSmall 2 becomes 3 here and then 5 in
        // the next step. A file with countSmall 4 matches neither step and stays at 4.
        if (from < 3) {
            if (COUNT_SMALL.get() == 2) {
                COUNT_SMALL.set(3);
                changed = true;
            }
            if (COUNT_MEDIUM.get() == 3) {
                COUNT_MEDIUM.set(4);
                changed = true;
            }
            if (COUNT_LARGE.get() == 2) {
                COUNT_LARGE.set(3);
                changed = true;
            }
        }
        // A version-3 file with counts 3/4/3 ends at the current defaults 5/6/4. A file at version
        // 2 passes through both count steps.
        if (from < 4) {
            if (COUNT_SMALL.get() == 3) {
                COUNT_SMALL.set(5);
                changed = true;
            }
            if (COUNT_MEDIUM.get() == 4) {
                COUNT_MEDIUM.set(6);
                changed = true;
            }
            if (COUNT_LARGE.get() == 3) {
                COUNT_LARGE.set(4);
                changed = true;
            }
        }
        // The version is raised and the file saved even when no value changed, so the migration
        // runs once per file.
        CONFIG_VERSION.set(CURRENT_VERSION);
        SPEC.save();
        // The log line appears only when at least one value was rewritten; a plain version bump
        // stays silent.
        if (changed) {
            LOGGER.info("elnofen: {} обновлён до раскладки {} — кольцо подземелий {}..{}, подземелий {}/{}/{}",
                    FILE, CURRENT_VERSION, RING_MIN.get(), RING_MAX.get(),
                    COUNT_SMALL.get(), COUNT_MEDIUM.get(), COUNT_LARGE.get());
        }
    }

    /**
     * A reload skips migrate. A file whose version was lowered by hand while running is migrated
     * only on the next load.
     */
    public static void onReload(ModConfigEvent.Reloading event) {
        if (FILE.equals(event.getConfig().getFileName())) {
            refresh();
        }
    }

    /**
     * Reads every spec value into its static field; the only value adjusted on the way is ringMax.
     */
    private static void refresh() {
        enabled = ENABLED.get();
        countSmall = COUNT_SMALL.get();
        countMedium = COUNT_MEDIUM.get();
        countLarge = COUNT_LARGE.get();
        ringMin = RING_MIN.get();
        // Keeps the ring at least 16 blocks wide even if the file says otherwise. For example,
        // ringMin 3000 and ringMax 2000 give ringMax 3016, which can exceed the ringMax range
        // limit of 8000 when ringMin is near its own limit of 4000.
        ringMax = Math.max(ringMin + 16, RING_MAX.get());
        collapseSeconds = COLLAPSE_SECONDS.get();
        respawnDays = RESPAWN_DAYS.get();
        raidIntervalDays = RAID_INTERVAL_DAYS.get();
        difficulty = DIFFICULTY.get();
        blocksPerTick = BLOCKS_PER_TICK.get();
        raidsEnabled = RAIDS_ENABLED.get();
        respawnDungeons = RESPAWN_DUNGEONS.get();
        maxTier = MAX_TIER.get();
        bookChanceMult = BOOK_CHANCE_MULT.get();
        bookChestChance = BOOK_CHEST_CHANCE.get();
        bookLibraryChance = BOOK_LIBRARY_CHANCE.get();
        bookTreasuryChance = BOOK_TREASURY_CHANCE.get();
        bossHealthPerPlayer = BOSS_HEALTH_PER_PLAYER.get();
        bossDamagePerPlayer = BOSS_DAMAGE_PER_PLAYER.get();
        bossGearScale = BOSS_GEAR_SCALE.get();
    }
}
