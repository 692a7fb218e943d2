package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.slf4j.Logger;

import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;

/**
 * Военная доктрина колонии.
 *
 * <p>Доктрина выбирается {@link #pick} по составу жителей, исследованиям,
 * характеру и покровителю колонии:
 * <ul>
 *   <li>впервые — при исследовании, пока доктрины нет ({@link #onResearched});</li>
 *   <li>повторно — при смене ветви исследования, не чаще раза в
 *       {@link #CHANGE_COOLDOWN} тиков; при смене остаётся
 *       {@link #CHANGE_SCIENCE_KEEP_PERCENT}% науки.</li>
 * </ul>
 * В {@code colony.stats} под ключом {@code doctrine_branch} хранится
 * {@code 0}, если исследования нет, иначе {@code Focus.Branch.ordinal()+1}.
 */
public enum Doctrine {

    /** Доктрина ещё не выбрана. */
    NONE,

    /** Стена щитов. */
    SHIELD_WALL,
    /** Ливень стрел. */
    ARROW_STORM,
    /** Набеги. */
    RAIDERS,
    /** Ополчение. */
    LEVY;

    /** Минимум тиков между сменами доктрины. */
    public static final long CHANGE_COOLDOWN = 72000L;

    /** {@code colony.stats}: ветвь исследования, на которой была выбрана доктрина. */
    private static final String BRANCH_STAT = "doctrine_branch";
    /** {@code colony.stats}: сколько раз доктрина сменилась. */
    private static final String CHANGES_STAT = "doctrine_changes";

    /** Сколько процентов науки остаётся при смене доктрины. */
    public static final int CHANGE_SCIENCE_KEEP_PERCENT = 75;

    /** Вес военного покровителя для {@link #RAIDERS}. */
    private static final double PATRON_RAID_WEIGHT = 3.0;
    /** Вес покровителя-шахтёра для {@link #SHIELD_WALL}. */
    private static final double PATRON_SHIELD_WEIGHT = 2.0;
    /** Вес покровителя-фермера для {@link #LEVY}. */
    private static final double PATRON_LEVY_WEIGHT = 2.0;

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Ключ перевода: {@code elnofen.doctrine.<name>}. */
    public String translationKey() {
        return "elnofen.doctrine." + name().toLowerCase(Locale.ROOT);
    }

    /** Ключ описания: {@link #translationKey} + {@code .desc}. */
    public String descriptionKey() {
        return translationKey() + ".desc";
    }

    /** Доктрина по имени без учёта регистра; неизвестное имя — {@link #NONE}. */
    public static Doctrine byName(String name) {
        for (Doctrine value : values()) {
            if (value.name().equalsIgnoreCase(name)) {
                return value;
            }
        }
        return NONE;
    }

    public static Doctrine byOrdinal(int ordinal) {
        return ordinal >= 0 && ordinal < values().length ? values()[ordinal] : NONE;
    }

    /** Доктрина колонии; для {@code null} — {@link #NONE}. */
    public static Doctrine of(ColonyState colony) {
        return colony == null ? NONE : colony.doctrine;
    }

    /** Придерживается ли колония указанной доктрины. */
    public static boolean is(ColonyState colony, Doctrine doctrine) {
        return colony != null && colony.doctrine == doctrine;
    }

    /**
     * Выбирает доктрину с наибольшим весом. Веса складываются из состава
     * жителей, исследований, войны, характера ({@link Temper#doctrineWeight}),
     * фокуса исследований и покровителя колонии. При равенстве побеждает
     * более ранняя доктрина.
     */
    public static Doctrine pick(ColonyState colony, List<WarVillager> alive, Focus.Patron patron) {
        int shields = 0;
        int archers = 0;
        int civilians = 0;
        for (WarVillager villager : alive) {
            switch (villager.getJob()) {
                case GUARD, KNIGHT, CAPTAIN -> shields++;
                case ARCHER -> archers++;
                default -> {
                    if (JobCombat.toolFighter(villager.getJob())) {
                        civilians++;
                    }
                }
            }
        }

        boolean discipline = colony.warState != ColonyState.WarState.PEACE;
        for (int relation : colony.relations.values()) {
            discipline |= relation < -30;
        }
        double[] focus = Focus.character(colony);
        boolean feared = Economy.bestReputation(colony) >= 80;
        // Колония убивала игроков или воюет с ними.
        boolean duelist = colony.playerKills > 0
            || colony.stat("enemy_players") > 0 && colony.warActive();

        double shield = shields * 2.0
            + (feared ? 2.0 : 0.0)
            + Temper.doctrineWeight(colony, SHIELD_WALL)
            + (colony.has(Research.SHIELD_WALL) ? 3.0 : 0.0)
            + (colony.has(Research.FORTIFICATION) ? 1.0 : 0.0)
            + (colony.has(Research.EARTHWORKS) || colony.has(Research.CITADEL) ? 1.0 : 0.0)
            + (colony.threat >= 40 ? 2.0 : 0.0)
            + PATRON_SHIELD_WEIGHT * patron.mine()
            + focus[Focus.Branch.BUILDING.ordinal()] * 1.5;

        double arrows = archers * 3.0
            + (duelist ? 1.5 : 0.0)
            + Temper.doctrineWeight(colony, ARROW_STORM)
            + (colony.has(Research.MARKSMANSHIP) ? 2.0 : 0.0)
            + (colony.has(Research.BALLISTICS) ? PATRON_SHIELD_WEIGHT : 0.0)
            + (colony.has(BuildingType.ARCHERY_RANGE) ? 1.0 : 0.0)
            + focus[Focus.Branch.ECONOMY.ordinal()] * 1.5;

        double raid = (discipline ? 4.0 : 0.0)
            + (duelist ? 2.5 : 0.0)
            + Temper.doctrineWeight(colony, RAIDERS)
            + (colony.warState.isOffensive() ? 3.0 : 0.0)
            + (colony.stat("loot") > 0 ? 2.0 : 0.0)
            + (colony.playerKills > 0 ? 1.0 : 0.0)
            + (colony.has(Research.VENGEANCE) ? PATRON_SHIELD_WEIGHT : 0.0)
            + (colony.has(Research.SIEGE) ? 1.0 : 0.0)
            + (patron.kills() * 5 > patron.mobs() ? PATRON_RAID_WEIGHT * patron.war() : 0.0)
            + focus[Focus.Branch.EXPANSION.ordinal()] * 1.5;

        double levy = (colony.has(Research.MILITIA) ? 3.0 : 0.0)
            + (feared ? 1.5 : 0.0)
            + Temper.doctrineWeight(colony, LEVY)
            + (alive.size() >= 16 ? 2.0 : 0.0)
            + civilians / 3.0
            + PATRON_LEVY_WEIGHT * patron.farm()
            + focus[Focus.Branch.PEOPLE.ordinal()] * 1.5;

        Doctrine best = SHIELD_WALL;
        double top = shield;
        if (arrows > top) {
            best = ARROW_STORM;
            top = arrows;
        }
        if (raid > top) {
            best = RAIDERS;
            top = raid;
        }
        if (levy > top) {
            best = LEVY;
        }
        return best;
    }

    /** После исследования: если доктрины ещё нет, колония принимает её. */
    public static void onResearched(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        if (colony.doctrine != NONE) {
            return;
        }
        adopt(level, colony, pick(colony, alive, Focus.patron(level.getServer(), colony)), alive, now);
    }

    /**
     * При смене исследования пересматривает доктрину, но только если сменилась
     * ветвь и с прошлого выбора прошло не меньше {@link #CHANGE_COOLDOWN} тиков.
     * Новая ветвь запоминается и тогда, когда кулдаун ещё не прошёл.
     */
    public static void onFocusChanged(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        if (colony.doctrine == NONE || colony.researching == null) {
            return;
        }
        int branch = Focus.branch(colony.researching).ordinal() + 1;
        if (colony.stat(BRANCH_STAT) == branch) {
            return;
        }
        colony.stats.put(BRANCH_STAT, branch);
        if (now - colony.doctrineTick < CHANGE_COOLDOWN) {
            return;
        }
        Doctrine next = pick(colony, alive, Focus.patron(level.getServer(), colony));
        if (next != colony.doctrine) {
            adopt(level, colony, next, alive, now);
        }
    }

    private static void adopt(
        ServerLevel level,
        ColonyState colony,
        Doctrine next,
        List<WarVillager> alive,
        long now
    ) {
        boolean changed = colony.doctrine != NONE && colony.doctrine != next;
        int scienceBefore = colony.get(Resource.SCIENCE);
        if (changed) {
            int burned = scienceBefore - scienceBefore * CHANGE_SCIENCE_KEEP_PERCENT / 100;
            Economy.debit(colony, Resource.SCIENCE, burned, "doctrine");
            colony.stat(CHANGES_STAT, 1);
        }
        colony.doctrine = next;
        colony.doctrineTick = now;
        colony.stats.put(
            BRANCH_STAT,
            colony.researching == null ? 0 : Focus.branch(colony.researching).ordinal() + 1
        );
        for (WarVillager villager : alive) {
            villager.applyGear(colony);
        }
        ColonyManager.markDirty(level);
        Component line = Component.translatable(
            changed ? "elnofen.doctrine.changed" : "elnofen.doctrine.adopted",
            colony.displayName(),
            Component.translatable(next.translationKey())
        );
        if (changed) {
            LOGGER.info(
                "elnofen: {} сменила доктрину на {} (людей {}, наука {} → {})",
                colony, next, alive.size(), scienceBefore, colony.get(Resource.SCIENCE)
            );
        } else {
            LOGGER.info("elnofen: {} приняла доктрину {} (людей {})", colony, next, alive.size());
        }
        if (colony.altarPos != null) {
            ColonyManager.announceNear(level, colony.altarPos, line, 2);
        }
    }
}
