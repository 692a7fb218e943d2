/*
 * Declares the Forge config spec for the player ranks and classes file and mirrors every entry
 * into a public static field that game code reads directly. The builder chain runs during static
 * initialization: each define adds a key with its default, and build() turns them into SPEC. When
 * Forge fires a loading or reloading event for this mod's player file, refresh copies the current
 * value of every entry into its field and logs a summary. Until the first such event, the fields
 * hold hardcoded defaults that equal the spec defaults, so reads before loading see the same
 * numbers.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import net.minecraftforge.common.ForgeConfigSpec;
import net.minecraftforge.fml.event.config.ModConfigEvent;

/**
 * Конфиг рангов и классов игрока ({@code elnofen-player.toml}). Все цифры баланса путей
 * (скорость получения славы, кулдауны, лимиты) собраны здесь и читаются в рантайме через
 * статические поля.
 */
public final class ClassConfig {

    /**
     * Holds only static state, so instances are not allowed.
     */
    private ClassConfig() {
    }

    /**
     * Static initializers run top to bottom, so the builder must be declared before the value
     * fields that use it and SPEC must come after them.
     */
    private static final ForgeConfigSpec.Builder BUILDER = new ForgeConfigSpec.Builder();

    /**
     * Each defineInRange gives the TOML key, the default, and the inclusive bounds. For example, a
     * multiplier can be set anywhere from 0.1 to 10.0.
     */
    private static final ForgeConfigSpec.DoubleValue RENOWN_MULTIPLIER = BUILDER
            .comment("Общий множитель получаемой славы")
            .defineInRange("renownMultiplier", 1.0, 0.1, 10.0);

    private static final ForgeConfigSpec.IntValue MOB_RENOWN_BASE = BUILDER
            .comment("Базовая слава за убитого враждебного моба")
            .defineInRange("mobRenownBase", 2, 1, 20);

    private static final ForgeConfigSpec.IntValue MOB_RENOWN_CAP = BUILDER
            .comment("Дневной потолок славы за обычных мобов (мобы подземелий не считаются)")
            .defineInRange("mobRenownCap", 150, 10, 5000);

    private static final ForgeConfigSpec.IntValue DAILY_SOFT_CAP = BUILDER
            .comment("Слава за сутки, после которой обычные источники дают вчетверо меньше (вехи не считаются)")
            .defineInRange("dailySoftCap", 600, 50, 100000);

    private static final ForgeConfigSpec.IntValue ROLL_BONUS_POINTS = BUILDER
            .comment("Бонусные очки навыков за случайный выбор пути")
            .defineInRange("rollBonusPoints", 3, 0, 10);

    private static final ForgeConfigSpec.IntValue CLASS_CHANGE_COOLDOWN_DAYS = BUILDER
            .comment("Игровых дней между сменами пути (первый выбор бесплатен; каждая смена стоит один уровень)")
            .defineInRange("classChangeCooldownDays", 3, 0, 30);

    private static final ForgeConfigSpec.BooleanValue ABILITIES_ENABLED = BUILDER
            .comment("Активные способности специализаций включены")
            .define("abilitiesEnabled", true);

    private static final ForgeConfigSpec.DoubleValue COOLDOWN_MULTIPLIER = BUILDER
            .comment("Множитель перезарядки способностей")
            .defineInRange("cooldownMultiplier", 1.0, 0.1, 5.0);

    private static final ForgeConfigSpec.DoubleValue ABILITY_POWER_SCALE = BUILDER
            .comment("Общий множитель силы способностей (урон, лечение, длительности, число призванных): "
                    + "1.0 — как задумано, 0.8 — слабее, 1.2 — сильнее")
            .defineInRange("abilityPowerScale", 1.0, 0.25, 3.0);

    private static final ForgeConfigSpec.DoubleValue SUMMON_LIFETIME_MULTIPLIER = BUILDER
            .comment("Множитель времени жизни призванных союзников")
            .defineInRange("summonLifetimeMultiplier", 1.0, 0.2, 5.0);

    private static final ForgeConfigSpec.BooleanValue ALLIES_MAY_ATTACK_HOSTILE_VILLAGERS = BUILDER
            .comment("Союзники игрока и его способности могут бить жителей поселений, враждебных игроку")
            .define("alliesMayAttackHostileVillagers", true);

    private static final ForgeConfigSpec.BooleanValue AMBIENT_FX = BUILDER
            .comment("Редкие фоновые частицы вокруг игрока с выбранным путём")
            .define("ambientFx", true);

    private static final ForgeConfigSpec.IntValue AMBIENT_FX_INTERVAL_SEC = BUILDER
            .comment("Средний интервал фоновых частиц, секунд")
            .defineInRange("ambientFxIntervalSec", 60, 10, 600);

    private static final ForgeConfigSpec.BooleanValue CAST_FX = BUILDER
            .comment("Частицы и звуки при использовании способностей")
            .define("castFx", true);

    private static final ForgeConfigSpec.BooleanValue TEAM_FRIENDLY_FIRE = BUILDER
            .comment("Урон между игроками одной команды (/vw team, вкладка «Команда» в прокачке): "
                    + "false — удары, стрелы, снаряды способностей и союзники тиммейтов не ранят")
            .define("teamFriendlyFire", false);

    private static final ForgeConfigSpec.IntValue BUILD_RESET_RENOWN = BUILDER
            .comment("Цена смены сборки (/vw build reset) в славе; берётся из запаса сверх текущего уровня — уровень не падает")
            .defineInRange("buildResetRenown", 60, 0, 5000);

    /**
     * The TOML key is "rulersEnabled", not a name derived from the constant or the field
     * allowRulerPath, so a search for the field name will not find the key in the file.
     */
    private static final ForgeConfigSpec.BooleanValue ALLOW_RULER_PATH = BUILDER
            .comment("Разрешить путь Управленца: Король, Царь, Глава культа")
            .define("rulersEnabled", true);

    /**
     * Only the defines above this line belong to the spec. A value defined after build() would
     * never reach the file.
     */
    public static final ForgeConfigSpec SPEC = BUILDER.build();

    /**
     * Runtime copies of the spec values, written in this class only by refresh. They are plain
     * public fields, so a direct assignment elsewhere lasts only until the next load or reload
     * event.
     */
    public static double renownMultiplier = 1.0;
    public static int mobRenownBase = 2;
    public static int mobRenownCap = 150;
    public static int dailySoftCap = 600;
    public static int rollBonusPoints = 3;
    public static int classChangeCooldownDays = 3;
    public static boolean abilitiesEnabled = true;
    public static double cooldownMultiplier = 1.0;
    public static double abilityPowerScale = 1.0;
    public static double summonLifetimeMultiplier = 1.0;
    public static boolean alliesMayAttackHostileVillagers = true;
    public static boolean ambientFx = true;
    public static int ambientFxIntervalSec = 60;
    public static boolean castFx = true;
    public static boolean allowRulerPath = true;
    public static boolean teamFriendlyFire = false;
    public static int buildResetRenown = 60;

    /** Имя файла конфигурации. */
    public static final String FILE_NAME = "elnofen-player.toml";

    /**
     * Runs on the initial load. Because of the mod id and file name filter, a load event for
     * another config file leaves the fields unchanged.
     */
    public static void onLoad(ModConfigEvent.Loading event) {
        if (isOurs(event.getConfig().getModId(), event.getConfig().getFileName())) refresh();
    }

    /**
     * Same check as onLoad, so editing the file while the game runs updates the fields without a
     * restart.
     */
    public static void onReload(ModConfigEvent.Reloading event) {
        if (isOurs(event.getConfig().getModId(), event.getConfig().getFileName())) refresh();
    }

    /**
     * Both the mod id and the file name must match. The endsWith check accepts a name with a
     * directory prefix, such as "config/elnofen-player.toml", and rejects another file of the same
     * mod, such as "elnofen-world.toml". A null file name returns false and does not throw.
     */
    private static boolean isOurs(String modId, String fileName) {
        return "elnofen".equals(modId) && fileName != null && fileName.endsWith(FILE_NAME);
    }

    /**
     * Each get() returns the spec's current value, so after a reload every field reflects the file
     * at the same moment. A new config entry needs both a field and an assignment here, or its
     * field keeps the hardcoded default.
     */
    private static void refresh() {
        renownMultiplier = RENOWN_MULTIPLIER.get();
        mobRenownBase = MOB_RENOWN_BASE.get();
        mobRenownCap = MOB_RENOWN_CAP.get();
        dailySoftCap = DAILY_SOFT_CAP.get();
        rollBonusPoints = ROLL_BONUS_POINTS.get();
        classChangeCooldownDays = CLASS_CHANGE_COOLDOWN_DAYS.get();
        abilitiesEnabled = ABILITIES_ENABLED.get();
        cooldownMultiplier = COOLDOWN_MULTIPLIER.get();
        abilityPowerScale = ABILITY_POWER_SCALE.get();
        summonLifetimeMultiplier = SUMMON_LIFETIME_MULTIPLIER.get();
        alliesMayAttackHostileVillagers = ALLIES_MAY_ATTACK_HOSTILE_VILLAGERS.get();
        ambientFx = AMBIENT_FX.get();
        ambientFxIntervalSec = AMBIENT_FX_INTERVAL_SEC.get();
        castFx = CAST_FX.get();
        allowRulerPath = ALLOW_RULER_PATH.get();
        teamFriendlyFire = TEAM_FRIENDLY_FIRE.get();
        buildResetRenown = BUILD_RESET_RENOWN.get();
        // Only eight of the seventeen values are logged, so the log line does not confirm the
        // remaining nine entries.
        LogUtils.getLogger().info("elnofen: конфиг классов загружен (renownMultiplier={}, mobRenownBase={}, "
                        + "mobRenownCap={}, dailySoftCap={}, rollBonusPoints={}, classChangeCooldownDays={}, "
                        + "abilities={}, allowRulerPath={})", renownMultiplier, mobRenownBase, mobRenownCap,
                dailySoftCap, rollBonusPoints, classChangeCooldownDays, abilitiesEnabled, allowRulerPath);
    }
}
