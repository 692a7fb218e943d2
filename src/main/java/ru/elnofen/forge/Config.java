/*
 * Declares the mod's common config spec and mirrors every value into public static fields that the
 * rest of the mod reads directly. Each private spec value is defined on one shared builder in
 * declaration order, and SPEC is built only after all of them exist. When a Loading event arrives
 * for this mod, migrate first upgrades an outdated file in place, then refresh copies every value
 * into the cache and logs a summary. A Reloading event runs only refresh. The cache fields start
 * at the same numbers as the spec defaults, so any reader that runs before the first load still
 * sees the defaults.
 */
package ru.elnofen.forge;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Общий конфиг мода {@code config/elnofen-common.toml}.
 *
 * <p>Значения кешируются в static-полях при загрузке и перезагрузке конфига.</p>
 *
 * <p>При загрузке версия файла сверяется с {@link #CURRENT_VERSION}: при повышении версии
 * значения, всё ещё равные старым умолчаниям прошлой раскладки, подтягиваются к новым —
 * ручные настройки при этом не затираются.</p>
 */
public final class Config {

    /**
     * Every definition below goes through this one builder. Each comment(...) call attaches to the
     * define call that follows it, and entries appear in the built spec in the order they are
     * declared here.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    // ─── Активность колонии ─────────────────────────────────────────
    private static final ForgeConfigSpec.IntValue ACTIVE_RADIUS = BUILDER
            .comment("Радиус (блоки) от алтаря/зданий колонии, в котором присутствие игрока держит колонию активной")
            .defineInRange("activeRadius", 160, 32, 1024);
    /**
     * Referenced by migrate: a file whose layout version is below 3 and that still holds the old
     * default 600 is raised to 2400. Any other value, including a manual 600 in a file already at
     * version 3 or later, is kept.
     */
    private static final ForgeConfigSpec.IntValue SLEEP_DELAY = BUILDER
            .comment("Через сколько тиков без игрока рядом колония засыпает")
            .defineInRange("sleepDelay", 2400, 0, 72000);

    // ─── Населённость ───────────────────────────────────────────────
    private static final ForgeConfigSpec.IntValue MAX_MEMBERS_PER_COLONY = BUILDER
            .comment("Максимум жителей в одной колонии")
            .defineInRange("maxMembersPerColony", 80, 5, 400);
    /**
     * Referenced by migrate: the old default 120 becomes 160 when the file's layout version is
     * below 3.
     */
    private static final ForgeConfigSpec.IntValue MAX_ACTIVE_VILLAGERS = BUILDER
            .comment("Максимум одновременно существующих (не спящих) жителей во всём мире")
            .defineInRange("maxActiveVillagers", 160, 5, 1000);

    // ─── Поселения и территория ─────────────────────────────────────
    private static final ForgeConfigSpec.IntValue MAX_COLONIES = BUILDER
            .comment("Максимум колоний в одной державе (столица + её деревни)")
            .defineInRange("maxColonies", 6, 1, 32);
    private static final ForgeConfigSpec.IntValue MAX_STATES = BUILDER
            .comment("Максимум независимых государств разом (столица мира + отделившиеся деревни)."
                    + " Сверх предела деревни не отделяются, а при новом поколении самое старое"
                    + " государство распадается и его город обращается в руины")
            .defineInRange("maxStates", 5, 1, 16);
    private static final ForgeConfigSpec.IntValue RUIN_DECAY_DAYS = BUILDER
            .comment("За сколько игровых суток осыпается город погибшей колонии (трещины, обвал этажей"
                    + " сверху вниз, щебень остаётся). 0 — руины стоят вечно")
            .defineInRange("ruinDecayDays", 2, 0, 30);
    /**
     * The allowed ranges of this setting and the next one overlap, so a file can hold a maximum
     * smaller than this minimum. refresh never lets the cached siteMaxDist fall below siteMinDist.
     */
    private static final ForgeConfigSpec.IntValue SITE_MIN_DIST = BUILDER
            .comment("Минимальное расстояние от игрока до площадки столицы")
            .defineInRange("siteMinDist", 160, 16, 2000);
    /**
     * Its range reaches up to 4000 and down to 16, independently of siteMinDist. The cached value
     * is corrected in refresh, not here.
     */
    private static final ForgeConfigSpec.IntValue SITE_MAX_DIST = BUILDER
            .comment("Максимальное расстояние от игрока до площадки столицы")
            .defineInRange("siteMaxDist", 240, 16, 4000);
    /**
     * Referenced by migrate: the old default 450 becomes 1500 for layout versions below 3. The
     * cached villageMaxDist is clamped to be at least this value.
     */
    private static final ForgeConfigSpec.IntValue VILLAGE_MIN_DIST = BUILDER
            .comment(
                    "Минимальное расстояние от родительской колонии до деревни-сателлита (блоки); столица"
                            + " тоже не ближе этого к любой деревне.",
                    "Промежуток между любыми двумя колониями — не меньше min(villageMinDist, 1200).",
                    "Внутри края мира расстояние само укладывается в радиус края минус запас на целый"
                            + " город (160): при малом крае кольцо ужимается (см. лог)")
            .defineInRange("villageMinDist", 1500, 32, 4000);
    /**
     * Referenced by migrate: the old default 960 becomes 3500 for layout versions below 3. refresh
     * compares the cached value with worldBorderRadius minus 160 when it builds its log line.
     */
    private static final ForgeConfigSpec.IntValue VILLAGE_MAX_DIST = BUILDER
            .comment("Максимальное расстояние от родительской колонии до деревни-сателлита (блоки). "
                    + "Караван идёт заочно, если игрок далеко от него и от площадки")
            .defineInRange("villageMaxDist", 3500, 32, 8000);
    private static final ForgeConfigSpec.IntValue SETTLER_MIN_POPULATION = BUILDER
            .comment("С какого населения колония снаряжает караван поселенцев (нужны ещё исследование "
                    + "«Экспансия» или эпоха «Деревня»)")
            .defineInRange("settlerMinPopulation", 9, 4, 60);
    private static final ForgeConfigSpec.IntValue SETTLER_INTERVAL_DAYS = BUILDER
            .comment("Не чаще чем раз в столько игровых суток одна колония высылает караван поселенцев "
                    + "(с исследованием «Поселенцы» — вдвое чаще)")
            .defineInRange("settlerIntervalDays", 1, 1, 30);
    private static final ForgeConfigSpec.IntValue CONVOYS_PER_DAY = BUILDER
            .comment("Сколько ресурсных обозов в сутки может получить одна колония от соседей (0 — обозы выключены).",
                    "Обоз идёт, когда какого-то ресурса меньше 25% склада, а у дружественного соседа его больше 60%")
            .defineInRange("convoysPerDay", 2, 0, 4);
    private static final ForgeConfigSpec.BooleanValue ADAPTIVE_TERRITORY = BUILDER
            .comment("Адаптивная территория: постройки и стены колонии не заходят на территорию соседа,"
                    + " новые колонии закладываются с запасом на полный рост (false — старое поведение)")
            .define("adaptiveTerritory", true);
    private static final ForgeConfigSpec.IntValue TERRITORY_MARGIN = BUILDER
            .comment("Запас между территориями двух соседних колоний (блоки)")
            .defineInRange("territoryMargin", 12, 0, 64);
    private static final ForgeConfigSpec.BooleanValue WARNING_LADDER = BUILDER
            .comment("Лестница предупреждений: житель не бьёт игрока без войны/преступления, пока не покажет «стоп»,"
                    + " не оттолкнёт и не досчитает до нуля")
            .define("warningLadder", true);
    private static final ForgeConfigSpec.IntValue WARN_SECONDS = BUILDER
            .comment("Сколько секунд длится обратный отсчёт предупреждения перед тем, как стража возьмётся за оружие")
            .defineInRange("warnSeconds", 15, 2, 60);
    private static final ForgeConfigSpec.IntValue WARN_REPEAT_MINUTES = BUILDER
            .comment("Сколько минут действует состоявшееся предупреждение: в это время того же игрока бьют без нового отсчёта")
            .defineInRange("warnRepeatMinutes", 5, 1, 120);
    private static final ForgeConfigSpec.IntValue FIRST_CONTACT_GRACE_MINUTES = BUILDER
            .comment("Льгота первого знакомства: столько минут после первой встречи с колонией (и пока колонии нет суток) чужака без проступков",
                    "предупреждают и отталкивают, но отсчёт не переходит в бой; 0 — выключить")
            .defineInRange("firstContactGraceMinutes", 10, 0, 120);
    /**
     * Referenced by migrate: a file below layout version 4 that still holds -1 is moved to the new
     * default 0.
     */
    private static final ForgeConfigSpec.IntValue FEUD_DRIFT_BASE = BUILDER
            .comment("Ежедневный дрейф отношений между чужими друг другу колониями (отрицательный — соседи постепенно ссорятся без повода).",
                    "0 — без повода отношения не портятся, а обиды (голод, стычки, споры за землю) без новых поводов затухают к нулю")
            .defineInRange("feudDriftBase", 0, -5, 2);
    private static final ForgeConfigSpec.DoubleValue FEUD_CHANCE = BUILDER
            .comment("Множитель поводов для вражды (зависть, вера, голод, границы, случайные стычки):"
                    + " 0 — колонии почти не ссорятся, 2 — ссорятся вдвое быстрее")
            .defineInRange("feudChance", 1.0, 0.0, 5.0);
    private static final ForgeConfigSpec.IntValue FEUD_RAID_INTERVAL_DAYS = BUILDER
            .comment("Через сколько суток после набега враждующие колонии идут в следующий (плюс до одних суток разброса)")
            .defineInRange("feudRaidIntervalDays", 1, 1, 10);
    private static final ForgeConfigSpec.DoubleValue DIFFICULTY = BUILDER
            .comment("Множитель урона и здоровья жителей (0.5 легко … 2.0 тяжело)")
            .defineInRange("difficulty", 1.0, 0.5, 2.0);
    private static final ForgeConfigSpec.BooleanValue MOB_GRIEFING = BUILDER
            .comment("Разрешить жителям копать/жечь блоки во время войны")
            .define("mobGriefing", true);
    private static final ForgeConfigSpec.BooleanValue DORMANT_SIMULATION = BUILDER
            .comment("Абстрактная симуляция колонии, пока игрок далеко (иначе колония просто замирает)")
            .define("dormantSimulation", true);
    private static final ForgeConfigSpec.EnumValue<TauntsMode> TAUNTS_MODE = BUILDER
            .comment("Реплики жителей: OFF — не показывать, BUBBLE — только над головой и в подсказке при наведении, CHAT — ещё и в чат")
            .defineEnum("tauntsMode", TauntsMode.BUBBLE);
    private static final ForgeConfigSpec.BooleanValue ANNOUNCEMENTS_IN_CHAT = BUILDER
            .comment("Серьёзные объявления поселения (основание, поход, осада, падение, кража, церемонии) писать в чат; тост показывается всегда")
            .define("announcementsInChat", true);
    private static final ForgeConfigSpec.BooleanValue HORDE_ENABLED = BUILDER
            .comment("Событие «Мор»: нашествие мертвецов на колонию и на игрока")
            .define("hordeEnabled", true);
    private static final ForgeConfigSpec.IntValue HORDE_INTERVAL_DAYS = BUILDER
            .comment("Через сколько игровых суток колония ждёт следующего Мора (±сутки разброса)")
            .defineInRange("hordeIntervalDays", 5, 1, 60);
    private static final ForgeConfigSpec.IntValue HORDE_MAX_ALIVE = BUILDER
            .comment("Потолок одновременно живых зомби Мора (ступень может требовать меньше, но не больше)")
            .defineInRange("hordeMaxAlive", 24, 4, 64);
    private static final ForgeConfigSpec.BooleanValue WORLD_BORDER_ENABLED = BUILDER
            .comment("Край мира: стянуть ванильную границу мира вокруг столицы жителей, чтобы игрок не убегал далеко"
                    + " (жители всегда действуют внутри края)")
            .define("worldBorderEnabled", true);
    /**
     * refresh subtracts 160 from this radius and compares the result with villageMaxDist. With the
     * default 512 the result is 352, which is below 3500, so the load log reports the shrunken
     * village ring.
     */
    private static final ForgeConfigSpec.IntValue WORLD_BORDER_RADIUS = BUILDER
            .comment("Радиус края мира (блоки от алтаря столицы). Все дистанции считаются от него:"
                    + " деревни-сателлиты встают во внешних",
                    "30 % досягаемого круга (до radius-160, на карте 512 — 264..352 от столицы), подземелья — во внешних 60 % (174..435);",
                    "villageMinDist/villageMaxDist и кольцо подземелий в elnofen-dungeons.toml — лишь потолки для больших карт")
            .defineInRange("worldBorderRadius", 512, 96, 20000);
    private static final ForgeConfigSpec.IntValue WORLD_BORDER_WARNING = BUILDER
            .comment("За сколько блоков до края экран игрока краснеет (предупреждение)")
            .defineInRange("worldBorderWarning", 12, 0, 256);
    private static final ForgeConfigSpec.DoubleValue WORLD_BORDER_DAMAGE = BUILDER
            .comment("Урон игроку за каждый блок за краем мира в тик (0 — не бить, только не пускать)")
            .defineInRange("worldBorderDamage", 0.2, 0.0, 10.0);
    private static final ForgeConfigSpec.BooleanValue HORDE_MIXED_MOBS = BUILDER
            .comment("Смешанные орды: с ростом ступени к зомби присоединяются скелеты, пауки, кадавры, разбойники, поборники, криперы, ведьмы и разорители")
            .define("hordeMixedMobs", true);
    private static final ForgeConfigSpec.BooleanValue MOBS_BREAK_BLOCKS = BUILDER
            .comment("Обычные враждебные мобы (не только Мор) ломают двери, ограды и мягкие блоки на пути к цели —"
                    + " жителю или игроку (также нужен mobGriefing)")
            .define("mobsBreakBlocks", true);
    private static final ForgeConfigSpec.BooleanValue VILLAGER_FX = BUILDER
            .comment("Частицы у работ, сцен и боя жителей (щепки, искры, облака); всегда только при игроке в 32 блоках")
            .define("villagerFx", true);
    private static final ForgeConfigSpec.DoubleValue DEVELOPMENT_PACE = BUILDER
            .comment("Темп развития колоний: множитель для интервалов науки, стройки, найма и улучшений (1.0 = штатный темп, 0.5 — вдвое медленнее, 2.0 — вдвое быстрее)")
            .defineInRange("developmentPace", 1.0, 0.25, 4.0);
    private static final ForgeConfigSpec.DoubleValue PLAYERS_SCALE = BUILDER
            .comment("Свободные колонии (жители сами по себе, включая первую): насколько быстрее они набирают жителей за каждого игрока онлайн сверх первого (0.15 = +15% темпа за игрока). Державы под игроками от числа игроков не зависят. 0 — выключено.")
            .defineInRange("playersScale", 0.15, 0.0, 1.0);
    private static final ForgeConfigSpec.IntValue CAMPAIGN_MINUTES = BUILDER
            .comment("Поход на игрока-врага: не чаще, чем раз в столько минут при «войне» (при «вражде» — вдвое реже); отряд выходит только собравшись (не меньше четверти населения, здоровье > 80%, сила не ниже силы врага). 0 — походы выключены.")
            .defineInRange("campaignMinutes", 20, 0, 180);
    private static final ForgeConfigSpec.IntValue GARRISON_RESPAWN_MINUTES = BUILDER
            .comment("Гарнизон: скрытые бойцы вне населения, которых колония поднимает, когда у неё есть враг; погибший возвращается через столько минут. 0 — гарнизон выключен.")
            .defineInRange("garrisonRespawnMinutes", 15, 0, 180);
    private static final ForgeConfigSpec.IntValue GARRISON_MAX = BUILDER
            .comment("Гарнизон: максимум скрытых бойцов на колонию. Размер считается от построек и эпохи, а у свободных колоний вдобавок по паре бойцов на каждого лишнего враждебного игрока (до этого потолка). Держава под игроком от числа игроков не зависит и держит не больше восьми.")
            .defineInRange("garrisonMax", 16, 0, 40);
    private static final ForgeConfigSpec.IntValue PLAYERS_POP_BONUS = BUILDER
            .comment("Свободные колонии: прибавка к пределу населения за каждого игрока онлайн сверх первого. Державы под игроками её не получают. 0 — выключено.")
            .defineInRange("playersPopBonus", 2, 0, 10);
    private static final ForgeConfigSpec.IntValue RAID_GRACE_DAYS = BUILDER
            .comment("Набеги подземелий и моры не идут на город столько игровых суток после основания (и вообще пока город не встал на ноги: эпоха деревни, жителей не меньше raidMinVillagers, есть оборона, нет восстановления/голода).")
            .defineInRange("raidGraceDays", 6, 0, 100);
    private static final ForgeConfigSpec.IntValue RAID_MIN_VILLAGERS = BUILDER
            .comment("Набеги и моры только на города с таким числом жителей и больше.")
            .defineInRange("raidMinVillagers", 8, 1, 60);
    private static final ForgeConfigSpec.IntValue HARDCORE_LIVES = BUILDER
            .comment("Хардкор: сколько жизней у каждого игрока (0 — выключено). После последней смерти игрок становится наблюдателем; остаток жизней виден под ником и в списке игроков. Вернуть жизни: /elnofen debug lives <игрок> <смертей>.")
            .defineInRange("hardcoreLives", 0, 0, 20);
    private static final ForgeConfigSpec.BooleanValue SKILL_TRACKING = BUILDER
            .comment("Замер «скилла» игрока по боям с бойцами колоний (нанесённый и полученный урон, убийства, смерти, блок щитом, уклонения от стрел): рейтинг 0.6–1.6 входит в оценку мощи игрока, по которой колония считает угрозу, гарнизон, стражу и силу бойцов (/elnofen debug power). false — все игроки считаются со скиллом 1.0, рейтинг не ведётся.")
            .define("skillTracking", true);
    private static final ForgeConfigSpec.DoubleValue GROUP_POWER_CAP = BUILDER
            .comment("Мощь группы игроков у свободной колонии: сильнейший + 0.6 второго + 0.45 третьего + 0.35 + 0.3 + …, но не больше сильнейшего × этот потолок. Выше — колония сильнее отвечает толпе (гарнизон, стража, походы), ниже — толпе легче. Держава под игроком группу не считает: только один враг, сильнейший.")
            .defineInRange("groupPowerCap", 2.5, 1.0, 6.0);
    private static final ForgeConfigSpec.DoubleValue VILLAGER_POWER_RATIO = BUILDER
            .comment("К какой доле мощи врага (накопленной угрозы колонии) подтягивается один боец: здоровье до +50%, урон до +35%, броня до +4, плавно, раз в 10 секунд. Остальное колония добирает числом (стража, гарнизон). 0.65 — боец в две трети врага.")
            .defineInRange("villagerPowerRatio", 0.65, 0.3, 1.5);
    private static final ForgeConfigSpec.BooleanValue TSAR_HELMET_ORDERS = BUILDER
            .comment("Старое правило Царя: приказы «сверху» принимают только жители в золотых шлемах (после исследования «видение жителей» и шлемов в хранилище). По умолчанию выключено — приказ принимает любой живой житель державы, шлем остаётся бонусом.")
            .define("tsarHelmetOrders", false);

    // ─── Версия и служебное: не для пользователя ────────────────────
    private static final ForgeConfigSpec.IntValue CONFIG_VERSION = BUILDER
            .comment("Версия раскладки этого файла. Служебное поле: при обновлении мода значения, оставшиеся прежними умолчаниями",
                    "(деревни 450..960, край мира 1400 из 0.14), подтягиваются к новым умолчаниям автоматически. Не менять руками.")
            .defineInRange("configVersion", 1, 1, 100);
    /**
     * Serves as the diveLimit default, the top of its allowed range and the value written by the
     * version 5 migration. A migrated file and a freshly created one therefore end up with the
     * same number.
     */
    private static final int DIVE_UNLIMITED = 4096;
    /**
     * Referenced by migrate: a file below layout version 5 that still holds 48 is set to
     * DIVE_UNLIMITED (4096).
     */
    private static final ForgeConfigSpec.IntValue DIVE_LIMIT = BUILDER
            .comment("Предел глубины (блоки воды над игроком), на которую ныряют бойцы с исследованием «Ныряльщики».",
                    "4096 — без предела: ныряльщики в стеклянных шлемах идут на любую глубину. Меньшее число — потолок для сервера.")
            .defineInRange("diveLimit", DIVE_UNLIMITED, 4, 4096);
    /**
     * migrate writes this layout number into configVersion. A new migration step needs this number
     * raised together with a matching version-below-N block; otherwise files already stamped with
     * the current number return early and never run it.
     */
    private static final int CURRENT_VERSION = 5;

    /**
     * Built after every define call because static fields initialize top to bottom. A value
     * defined below this line would not belong to the spec. onLoad compares the loaded config's
     * spec with this instance by identity.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    // ─── Кеш значений ───────────────────────────────────────────────

    public static int activeRadius = 160;
    /**
     * Like the other cache fields, this one starts equal to its spec default (4096) and is
     * overwritten by refresh on every load and reload.
     */
    public static int diveLimit = 4096;
    public static int sleepDelay = 2400;
    public static int maxMembersPerColony = 80;
    public static int maxActiveVillagers = 160;
    public static int maxColonies = 6;
    public static int maxStates = 5;
    public static int ruinDecayDays = 2;
    public static int siteMinDist = 160;
    /**
     * After refresh this is at least siteMinDist, even when the file holds a smaller maximum.
     */
    public static int siteMaxDist = 240;
    public static int villageMinDist = 1500;
    /**
     * After refresh this is at least villageMinDist, even when the file holds a smaller maximum.
     */
    public static int villageMaxDist = 3500;
    public static int settlerMinPopulation = 9;
    public static int settlerIntervalDays = 1;
    public static int convoysPerDay = 2;
    public static boolean warningLadder = true;
    public static boolean adaptiveTerritory = true;
    public static int territoryMargin = 12;
    public static int warnSeconds = 15;
    public static int warnRepeatMinutes = 5;
    public static int firstContactGraceMinutes = 10;
    public static int feudDriftBase = 0;
    public static double feudChance = 1.0;
    public static int feudRaidIntervalDays = 1;
    public static double difficulty = 1.0;
    public static boolean mobGriefing = true;
    public static boolean dormantSimulation = true;
    public static TauntsMode tauntsMode = TauntsMode.BUBBLE;
    public static boolean announcementsInChat = true;
    public static boolean hordeEnabled = true;
    public static int hordeIntervalDays = 5;
    public static int hordeMaxAlive = 24;
    public static boolean worldBorderEnabled = true;
    /**
     * Holds the raw configured radius. The 160-block subtraction appears only in the log message
     * in refresh.
     */
    public static int worldBorderRadius = 512;
    public static int worldBorderWarning = 12;
    public static double worldBorderDamage = 0.2;
    public static boolean hordeMixedMobs = true;
    public static boolean mobsBreakBlocks = true;
    public static boolean villagerFx = true;
    public static double developmentPace = 1.0;
    public static double playersScale = 0.15;
    public static int campaignMinutes = 20;
    public static int garrisonRespawnMinutes = 15;
    public static int garrisonMax = 16;
    public static int hardcoreLives = 0;
    public static int raidGraceDays = 6;
    public static int raidMinVillagers = 8;
    public static int playersPopBonus = 2;
    public static boolean skillTracking = true;
    public static double groupPowerCap = 2.5;
    public static double villagerPowerRatio = 0.65;
    public static boolean tsarHelmetOrders = false;

    /**
     * Everything here is static, so the class is never instantiated.
     */
    private Config() {
    }

    /**
     * Entry point for the Loading event. Migration must finish before refresh, so the cache picks
     * up the upgraded values rather than the old defaults.
     */
    public static void onLoad(ModConfigEvent.Loading event) {
        // The event's config can belong to another mod id, and such configs are ignored entirely.
        if (!"elnofen".equals(event.getConfig().getModId())) {
            return;
        }
        // Only this spec carries configVersion and the migration targets. Another config loaded
        // under the same mod id skips migration but still triggers refresh below.
        if (event.getConfig().getSpec() == SPEC) {
            migrate();
        }
        // Runs for every config of this mod id, not only for SPEC, so all cached fields are
        // re-read each time.
        refresh();
    }

    /**
     * Раскладка обновилась: поля, всё ещё равные значениям прошлой раскладки, тянем к новым
     * умолчаниям; ручные значения не затираются.
     */
    private static void migrate() {
        // Files at or above CURRENT_VERSION return immediately. That includes larger numbers up to
        // the range limit of 100, so a newer file is never downgraded.
        int version = CONFIG_VERSION.get();
        if (version >= CURRENT_VERSION) {
            return;
        }
        // Tracks whether any value was actually rewritten. Only then is the summary logged.
        boolean changed = false;
        // The blocks are cumulative. A version 1 or 2 file passes through this block, the version
        // 4 check and the version 5 check in turn, while a version 4 file reaches only the
        // diveLimit check.
        if (version < 3) {
            // Each check uses exact equality with the old default. A user value such as 500 is
            // left untouched, so only values nobody changed are upgraded.
            if (VILLAGE_MIN_DIST.get() == 450) {
                VILLAGE_MIN_DIST.set(1500);
                changed = true;
            }
            if (VILLAGE_MAX_DIST.get() == 960) {
                VILLAGE_MAX_DIST.set(3500);
                changed = true;
            }
            if (SLEEP_DELAY.get() == 600) {
                SLEEP_DELAY.set(2400);
                changed = true;
            }
            if (MAX_MEMBERS_PER_COLONY.get() == 60) {
                MAX_MEMBERS_PER_COLONY.set(80);
                changed = true;
            }
            if (MAX_ACTIVE_VILLAGERS.get() == 120) {
                MAX_ACTIVE_VILLAGERS.set(160);
                changed = true;
            }
        }
        // A version 3 file that holds -1 is set to 0 here. A version 4 file that holds -1 keeps
        // it, because that layout already had 0 as its default.
        if (version < 4 && FEUD_DRIFT_BASE.get() == -1) {
            FEUD_DRIFT_BASE.set(0);
            changed = true;
        }
        // Only the exact old default 48 is replaced. A server that chose 64, for example, keeps
        // its limit.
        if (version < 5 && DIVE_LIMIT.get() == 48) {
            DIVE_LIMIT.set(DIVE_UNLIMITED);
            changed = true;
        }
        // The file is stamped and saved even when nothing changed. For example, a new file is
        // created with configVersion 1 and the current defaults. None of the old-default checks
        // match, the version becomes 5, the file is written, nothing is logged, and the next load
        // returns early at the version check.
        CONFIG_VERSION.set(CURRENT_VERSION);
        // Writes the migrated values and the new version back to the toml file, so the upgrade is
        // not repeated on the next start.
        SPEC.save();
        // The message reports the resulting village distances, feud drift and dive limit whether
        // or not each of them was the one that changed.
        if (changed) {
            ElnoFenForge.LOGGER.info(
                    "elnofen: elnofen-common.toml обновлён до раскладки {} — потолок дистанции деревень {}..{} (реальное кольцо считается от края мира), дрейф отношений {}, глубина ныряльщиков {}",
                    CURRENT_VERSION, VILLAGE_MIN_DIST.get(), VILLAGE_MAX_DIST.get(), FEUD_DRIFT_BASE.get(),
                    DIVE_LIMIT.get());
        }
    }

    /**
     * Reloads only re-read values and never migrate; the version is checked only on the Loading
     * path.
     */
    public static void onReload(ModConfigEvent.Reloading event) {
        if ("elnofen".equals(event.getConfig().getModId())) {
            refresh();
        }
    }

    /**
     * Copies every spec value into its public cache field. The two distance maximums are clamped
     * so that callers can rely on max being at least min.
     */
    private static void refresh() {
        activeRadius = ACTIVE_RADIUS.get();
        diveLimit = DIVE_LIMIT.get();
        sleepDelay = SLEEP_DELAY.get();
        maxMembersPerColony = MAX_MEMBERS_PER_COLONY.get();
        maxActiveVillagers = MAX_ACTIVE_VILLAGERS.get();
        maxColonies = MAX_COLONIES.get();
        maxStates = MAX_STATES.get();
        ruinDecayDays = RUIN_DECAY_DAYS.get();
        siteMinDist = SITE_MIN_DIST.get();
        // If the file sets siteMinDist 300 and siteMaxDist 200, the cached maximum becomes 300,
        // and the range collapses to a single distance.
        siteMaxDist = Math.max(siteMinDist, SITE_MAX_DIST.get());
        villageMinDist = VILLAGE_MIN_DIST.get();
        // With villageMinDist 1500 and a file maximum of 1000, the cached villageMaxDist becomes
        // 1500.
        villageMaxDist = Math.max(villageMinDist, VILLAGE_MAX_DIST.get());
        settlerMinPopulation = SETTLER_MIN_POPULATION.get();
        settlerIntervalDays = SETTLER_INTERVAL_DAYS.get();
        convoysPerDay = CONVOYS_PER_DAY.get();
        warningLadder = WARNING_LADDER.get();
        adaptiveTerritory = ADAPTIVE_TERRITORY.get();
        territoryMargin = TERRITORY_MARGIN.get();
        warnSeconds = WARN_SECONDS.get();
        warnRepeatMinutes = WARN_REPEAT_MINUTES.get();
        firstContactGraceMinutes = FIRST_CONTACT_GRACE_MINUTES.get();
        feudDriftBase = FEUD_DRIFT_BASE.get();
        feudChance = FEUD_CHANCE.get();
        feudRaidIntervalDays = FEUD_RAID_INTERVAL_DAYS.get();
        difficulty = DIFFICULTY.get();
        mobGriefing = MOB_GRIEFING.get();
        dormantSimulation = DORMANT_SIMULATION.get();
        // The enum constant read from the file is copied as is. Its default is BUBBLE.
        tauntsMode = TAUNTS_MODE.get();
        announcementsInChat = ANNOUNCEMENTS_IN_CHAT.get();
        hordeEnabled = HORDE_ENABLED.get();
        hordeIntervalDays = HORDE_INTERVAL_DAYS.get();
        hordeMaxAlive = HORDE_MAX_ALIVE.get();
        worldBorderEnabled = WORLD_BORDER_ENABLED.get();
        worldBorderRadius = WORLD_BORDER_RADIUS.get();
        worldBorderWarning = WORLD_BORDER_WARNING.get();
        worldBorderDamage = WORLD_BORDER_DAMAGE.get();
        hordeMixedMobs = HORDE_MIXED_MOBS.get();
        mobsBreakBlocks = MOBS_BREAK_BLOCKS.get();
        villagerFx = VILLAGER_FX.get();
        developmentPace = DEVELOPMENT_PACE.get();
        playersScale = PLAYERS_SCALE.get();
        campaignMinutes = CAMPAIGN_MINUTES.get();
        garrisonRespawnMinutes = GARRISON_RESPAWN_MINUTES.get();
        garrisonMax = GARRISON_MAX.get();
        hardcoreLives = HARDCORE_LIVES.get();
        raidGraceDays = RAID_GRACE_DAYS.get();
        raidMinVillagers = RAID_MIN_VILLAGERS.get();
        playersPopBonus = PLAYERS_POP_BONUS.get();
        skillTracking = SKILL_TRACKING.get();
        groupPowerCap = GROUP_POWER_CAP.get();
        villagerPowerRatio = VILLAGER_POWER_RATIO.get();
        tsarHelmetOrders = TSAR_HELMET_ORDERS.get();
        // Logs a one-line summary on each load and reload. When the border is disabled, the off
        // word is printed instead of the radius. The suffix appears only when the border is on and
        // the radius minus 160 is below villageMaxDist. With defaults, 512 − 160 = 352 < 3500
        // gives the suffix with 352, while a radius of 4000 gives 3840 ≥ 3500 and no suffix.
        ElnoFenForge.LOGGER.info(
                "elnofen: конфиг загружен (activeRadius={}, sleepDelay={}, maxColonies={}, difficulty={}, деревни {}..{} блоков, край мира {}{})",
                activeRadius, sleepDelay, maxColonies, difficulty,
                villageMinDist, villageMaxDist,
                worldBorderEnabled ? worldBorderRadius : "выкл",
                worldBorderEnabled && (worldBorderRadius - 160) < villageMaxDist
                        ? " (край ужмёт кольцо деревень до "
                        + (worldBorderRadius - 160) + ")" : "");
    }

    /**
     * Defines the choices for tauntsMode: hide villager lines, show them only above the head and
     * in the hover tooltip, or also send them to chat.
     */
    public enum TauntsMode {
        OFF, BUBBLE, CHAT
    }
}
