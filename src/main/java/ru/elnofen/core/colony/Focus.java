/*
 * Ranks research nodes for a colony by turning its current state into a per-node priority bias.
 * situation, character, invested and patron each read ColonyState, plus saved player progress for
 * the patron, and build one input. bias then combines those inputs for a single node. All methods
 * are static and keep no state between calls, so a caller can compute the four inputs once and
 * reuse them across every node, as explain does. explain uses the same inputs to list the colony's
 * open nodes in descending order of Economy.researchScore, as a debug summary.
 */
package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Council;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSavedData;

/**
 * Исследовательская политика колонии: приоритет узла собирается из условий,
 * а не расписан списком.
 *
 * <ol>
 *   <li><b>Положение</b> — что сейчас горит: угроза, потери, голод,
 *       нехватка леса и камня, рост деревни.</li>
 *   <li><b>Характер</b> — стабильный набор весов ветвей, посеянный id
 *       колонии и позицией алтаря.</li>
 *   <li><b>Инвестированное</b> — считается из {@code researched}, не
 *       хранится.</li>
 *   <li><b>Покровитель</b> — занятия игроков с высокой репутацией, совет
 *       героя и открытость колонии.</li>
 * </ol>
 */
public final class Focus {
    private Focus() {}

    /**
     * Ветви дерева исследований. {@link #title} — название для вывода.
     */
    public enum Branch {
        ECONOMY("хозяйство"),
        MILITARY("война"),
        BUILDING("зодчество"),
        FAITH("вера"),
        EXPANSION("экспансия"),
        PEOPLE("люди");

        public final String title;

        Branch(String title) {
            this.title = title;
        }

        /**
         * Builds the key from the lowercased constant name, so FAITH gives "elnofen.focus.faith".
         * Locale.ROOT keeps the key the same whatever the default locale is.
         */
        public String translationKey() {
            return "elnofen.focus." + name().toLowerCase(Locale.ROOT);
        }

        /**
         * Each value carries 0xFF in its top byte as the alpha channel.
         */
        public int color() {
            return switch (this) {
                case ECONOMY -> 0xFFE0B84A;
                case MILITARY -> 0xFFE05A4A;
                case BUILDING -> 0xFF7FA8D8;
                case FAITH -> 0xFFB58AE6;
                case EXPANSION -> 0xFF7FD87F;
                case PEOPLE -> 0xFF5AC8C8;
            };
        }
    }

    /**
     * Положение колонии по шести осям, каждая 0..1
     * ({@link #situation}).
     */
    public record Situation(double defence, double hunger, double timber, double stone, double growth, double losses) {
        /**
         * String.format uses the default locale, so the decimal separator can vary between
         * servers.
         */
        public String describe() {
            return String.format(
                    "оборона %.2f голод %.2f лес %.2f камень %.2f рост %.2f потери %.2f",
                    defence,
                    hunger,
                    timber,
                    stone,
                    growth,
                    losses
            );
        }
    }

    /**
     * Listed nodes map explicitly, and anything else falls back on isMilitary(). A new Research
     * constant missing from these lists therefore lands in MILITARY or ECONOMY.
     */
    public static Branch branch(Research r) {
        return switch (r) {
            case MEDICINE, ALTAR_HEALING, ALTAR_HEALING_II, REBIRTH,
                    FANATICISM, CEREMONIES, SANCTITY, FIELD_MEDICINE,
                    ORTHODOXY, TOLERANCE -> Branch.FAITH;
            case EXPANSION, SETTLERS, TRADE, DIPLOMACY,
                    WATCH_NETWORK, CARTOGRAPHY, OPEN_MARKET, FAR_ROADS -> Branch.EXPANSION;
            case APPRENTICESHIP, COUNCIL, ARCHIVES, SCRIPTORIUM,
                    GUILD_CHARTER, HERALDRY, AQUEDUCT, STEWARDSHIP,
                    GUILD_SECRETS -> Branch.PEOPLE;
            case MASONRY, ROADS, FORTIFICATION, LONGHOUSES,
                    STONECUTTING, ARCHITECTURE, CITADEL, MINING,
                    DEEP_MINING, ARTEL, TERRACING -> Branch.BUILDING;
            default -> r.isMilitary()
                    ? Branch.MILITARY
                    : Branch.ECONOMY;
        };
    }

    /**
     * Threat scales linearly and saturates at 60, so threat 30 gives 0.5. The checks below only
     * raise defence to a floor, never lower it: 0.8 for a fresh player report, 0.6 for a player
     * kill within 12000 ticks, 0.4 once any building was lost and 0.7 during offensive war.
     */
    public static Situation situation(ColonyState c, long now) {
        double defence = Math.min(1.0, c.threat / 60.0);
        if (c.playerReportFresh(now)) {
            defence = Math.max(defence, 0.8);
        }
        if (c.playerKills > 0 && now - c.lastPlayerKillTick < 12000L) {
            defence = Math.max(defence, 0.6);
        }
        if (c.buildingsLost > 0) {
            defence = Math.max(defence, 0.4);
        }
        // Наступательная война поворачивает дерево на оборону.
        if (c.warState.isOffensive()) {
            defence = Math.max(defence, 0.7);
        }
        int alive = c.alive();
        // Clamping popCap to 1 avoids division by zero. Growth is alive/popCap capped at 1, so 6
        // alive of 8 gives 0.75.
        int popCap = Math.max(1, c.popCap());
        // Need axes are 1 minus the fill ratio. Stone with no capacity gets a fixed 0.3 rather
        // than the 0 that ratio would produce, and losses saturate at five dead.
        return new Situation(
                defence,
                1 - ratio(c, Resource.FOOD),
                1 - ratio(c, Resource.WOOD),
                c.cap(Resource.STONE) <= 0 ? 0.3 : 1 - ratio(c, Resource.STONE),
                Math.min(1.0, (double) alive / popCap),
                Math.min(1.0, c.deadCount / 5.0)
        );
    }

    /**
     * A zero or negative cap counts as full (1.0), so that resource shows no need. With 30 of 120,
     * the result is 0.25 and the need is 0.75.
     */
    private static double ratio(ColonyState c, Resource r) {
        int cap = c.cap(r);
        return cap <= 0 ? 1.0 : Math.min(1.0, c.get(r) / (double) cap);
    }

    public static double[] character(ColonyState c) {
        // The seed depends only on id and altar position, so repeated calls give the same weights.
        // Moving the altar reshuffles the character.
        long seed = c.id * 7919L + (c.altarPos == null ? 0 : c.altarPos.asLong());
        Random random = new Random(seed);
        // Weights are indexed by Branch ordinal, matching invested and the lookups in bias.
        double[] weights = new double[Branch.values().length];
        for (int i = 0; i < weights.length; i++) {
            // От 0,8 до 1,3.
            weights[i] = 0.8 + random.nextDouble() * 0.5;
        }
        return weights;
    }

    /**
     * Инвестированное: сколько исследований уже вложено в каждую
     * ветвь.
     */
    public static int[] invested(ColonyState c) {
        // Recounted from researched on every call, one count per node in the branch given by
        // branch(r).
        int[] sums = new int[Branch.values().length];
        for (Research r : c.researched) {
            sums[branch(r).ordinal()]++;
        }
        return sums;
    }

    /**
     * Взгляд покровителя: доли войны, хозяйства и добычи в занятиях
     * игроков с высокой репутацией, совет героя и открытость колонии.
     */
    public record Patron(double war, double farm, double mine, int kills, int mobs,
                         @org.jspecify.annotations.Nullable Branch advice, double openness) {
        /**
         * Shared empty view with zero shares, no advice and zero openness.
         */
        public static final Patron NONE = new Patron(0, 0, 0, 0, 0, null, 0);

        /** Конструктор без «открытости». */
        public Patron(double war, double farm, double mine, int kills, int mobs,
                      @org.jspecify.annotations.Nullable Branch advice) {
            this(war, farm, mine, kills, mobs, advice, 0);
        }

        /**
         * Looks only at the activity shares. A patron carrying just advice or openness still
         * counts as empty, and describe then prints "no patron" while still appending openness and
         * advice.
         */
        public boolean empty() {
            return war + farm + mine <= 0;
        }

        /**
         * Scales the branch's activity share and adds 40 for the advised branch. With war 0.5 and
         * MILITARY advised, the result is 15 + 40 = 55.
         */
        public double bias(Branch branch) {
            double base = switch (branch) {
                case MILITARY -> 30 * war;
                case ECONOMY -> 30 * farm;
                case BUILDING -> 20 * mine;
                default -> 0;
            };
            // Ветка, которую советует герой, получает надбавку.
            return base + (branch == advice ? 40 : 0);
        }

        /** Сдвиг от открытости колонии; знак и вес задаёт само исследование. */
        public double opennessBias(Research r) {
            // The sign follows both factors: openness 0.5 with a node openness of -1 gives -15.
            return 30 * openness * r.openness();
        }

        public String describe() {
            String body = empty()
                    ? "покровитель: нет"
                    : String.format(
                    "покровитель: война %.2f хозяйство %.2f добыча %.2f",
                    war,
                    farm,
                    mine
            );
            body += String.format("; открытость %.2f", openness);
            return advice == null ? body : body + "; совет героя: " + advice.title;
        }
    }

    /**
     * Players below this reputation are ignored as patrons, and openness uses the same value as
     * its 0.6 tier.
     */
    public static final int PATRON_MIN_REPUTATION = 40;

    private static final double PATRON_HERO_WEIGHT = 2.0;
    private static final double PATRON_WAR_BIAS = 30;
    private static final double PATRON_FARM_BIAS = 30;
    private static final double PATRON_MINE_BIAS = 20;
    private static final double ADVICE_BIAS = 40;

    /**
     * Взгляд покровителя, свёрнутый из репутации колонии и счётчиков
     * {@link PlayerProgress}. Без сервера — пустой взгляд; герой колонии
     * весит вдвое.
     */
    public static Patron patron(@org.jspecify.annotations.Nullable MinecraftServer server, ColonyState c) {
        // Without a server even advice and openness are skipped.
        if (server == null) {
            return Patron.NONE;
        }
        // Совет героя и открытость учитываются и без репутации.
        Branch advice = Council.advisedBranch(c, PlayerProgress.day(server.overworld()));
        double openness = openness(c);
        if (c.reputation.isEmpty()) {
            // NONE is returned only when there is no advice and openness is exactly zero.
            return advice == null && openness == 0 ? Patron.NONE : new Patron(0, 0, 0, 0, 0, advice, openness);
        }
        PlayerSavedData saved = PlayerSavedData.get(server);
        double war = 0;
        double farm = 0;
        double mine = 0;
        int kills = 0;
        int mobs = 0;
        for (Map.Entry<UUID, Integer> entry : c.reputation.entrySet()) {
            // Players under the threshold, or with no saved progress, add nothing.
            if (entry.getValue() < PATRON_MIN_REPUTATION) {
                continue;
            }
            PlayerProgress play = saved.players.get(entry.getKey());
            if (play == null) {
                continue;
            }
            // The colony's hero counts double.
            double hero = Relations.isHero(c, entry.getKey()) ? PATRON_HERO_WEIGHT : 1;
            int pmobs = play.stat("mobs");
            int pkills = play.stat("kills");
            // Kills and razes weigh 3 and repels weigh 2. For example, 10 mobs, 2 kills and 1 raze
            // give 19, or 38 for the hero. The kills and mobs totals stay unweighted.
            war += hero * (
                    pmobs +
                            3 * pkills +
                            3 * play.stat("razed") +
                            2 * play.stat("repelled")
            );
            farm += hero * (play.stat("harvest") + play.stat("logs"));
            mine += hero * play.stat("ores");
            kills += pkills;
            mobs += pmobs;
        }
        // Shares are normalised to sum to 1. War 38, farm 12 and mine 0 give 0.76, 0.24 and 0.
        double total = war + farm + mine;
        if (total <= 0) {
            return advice == null && openness == 0 ? Patron.NONE : new Patron(0, 0, 0, 0, 0, advice, openness);
        }
        return new Patron(war / total, farm / total, mine / total, kills, mobs, advice, openness);
    }

    /** Открытость колонии к игрокам, −1..+1: репутация, сделки и подарки
     *  повышают её, враги, война и убийства понижают. */
    public static double openness(@org.jspecify.annotations.Nullable ColonyState c) {
        // A null colony is neutral.
        if (c == null) {
            return 0;
        }
        double s = 0;
        // Best reputation of 80 or more adds 1.0, and 40 to 79 adds 0.6.
        int rep = Economy.bestReputation(c);
        if (rep >= 80) {
            s += 1.0;
        } else if (rep >= PATRON_MIN_REPUTATION) {
            s += 0.6;
        }
        // Сделки и подарки повышают открытость, но не больше чем на 0,4.
        s += Math.min(0.4, c.stat("trades") * 0.02 + c.stat("gifts") * 0.05);
        if (c.stat("enemy_players") > 0) {
            s -= 0.6;
        }
        if (c.warActive()) {
            s -= 0.5;
        }
        if (c.playerKills > 0) {
            // Each player kill subtracts 0.15, up to 0.6 at four kills.
            s -= Math.min(0.6, c.playerKills * 0.15);
        }
        // Clamped to -1..1. For example, reputation 80, capped trades, enemy players, active war
        // and four kills give 1.4 - 0.6 - 0.5 - 0.6 = -0.3.
        return Math.max(-1, Math.min(1, s));
    }

    /**
     * Итоговое смещение приоритета узла: положение, вложенное, покровитель
     * и открытость, умноженные на характер ветви.
     */
    public static double bias(Research r, Situation s, double[] character, int[] invested, Patron patron) {
        Branch b = branch(r);
        double value = switch (b) {
            // Economy reacts to the worst shortage among food, wood and stone. Expansion is pushed
            // down by defence and can go negative.
            case ECONOMY -> 45 * Math.max(s.hunger, Math.max(s.timber, s.stone));
            case MILITARY -> 60 * s.defence + 20 * s.losses;
            case BUILDING -> 25 * s.growth + 20 * s.stone;
            case FAITH -> 35 * s.losses + 10 * s.growth;
            case EXPANSION -> 35 * s.growth - 20 * s.defence;
            case PEOPLE -> 30 * s.growth + 15 * s.losses;
        };
        // Each node already researched in the branch adds 6, capped at 24 after four, which keeps
        // the colony on a line it started.
        value += Math.min(24, invested[b.ordinal()] * 6.0);
        value += patron.bias(b);
        value += patron.opennessBias(r);
        // Character multiplies the whole sum, patron and openness included. For example, MILITARY
        // with defence 0.8 and losses 0.2 gives 52, plus 12 for two invested is 64, plus 15 for
        // war share 0.5 is 79, and times 1.1 is 86.9.
        return value * character[b.ordinal()];
    }

    /** Отладочная сводка выбора исследований колонии. */
    public static String explain(ServerLevel level, ColonyState c, long gameTime) {
        // Inputs are built once and reused for every score below, matching the arguments
        // researchScore expects.
        Situation s = situation(c, gameTime);
        double[] character = character(c);
        int[] invested = invested(c);
        Patron patron = patron(level.getServer(), c);
        StringBuilder out = new StringBuilder(c.displayName());
        out.append("\nположение: ").append(s.describe());
        out.append("\n").append(patron.describe());
        out.append(String.format(
                "\nтемп исследований: ×%.2f (минимум по ярусу)",
                Economy.researchSpeedFactor(c)
        ));
        out.append("\nхарактер/вложено: ");
        for (Branch b : Branch.values()) {
            out.append(b.title).append(String.format(" %.2f/%d ", character[b.ordinal()], invested[b.ordinal()]));
        }
        List<Research> open = new ArrayList<>();
        for (Research r : Research.values()) {
            // Only nodes the colony can start now are ranked.
            if (c.canResearch(r)) {
                open.add(r);
            }
        }
        // The comparator takes b before a, so the list sorts from highest score to lowest. Scores
        // are recomputed on each comparison and again when printed.
        open.sort((a, b) -> Double.compare(
                Economy.researchScore(level, c, b, gameTime, s, character, invested, patron),
                Economy.researchScore(level, c, a, gameTime, s, character, invested, patron)
        ));
        // A dash marks that nothing is being researched.
        out.append("\nтекущий: ").append(c.researching == null ? "—" : c.researching.name());
        out.append("\nлучшие: ");
        // Prints at most five nodes, fewer when fewer are open.
        for (int i = 0; i < Math.min(5, open.size()); i++) {
            Research r = open.get(i);
            out.append(r.name()).append('(').append(branch(r).title).append(String.format(
                    " %.0f) ",
                    Economy.researchScore(
                            level,
                            c,
                            r,
                            gameTime,
                            s,
                            character,
                            invested,
                            patron
                    )
            ));
        }
        return out.toString();
    }
}
