/*
 * Decides whether a realm's research, building and war choices are put to its ruler as advisor
 * questions or left to the caller's automatic logic. Each public method first checks asks(). It
 * then either uses an answer stored earlier in colony.stats, or opens an Advisor question whose
 * callback writes the answer back into colony.stats and marks colonies dirty. Later calls use the
 * stored answer: research() applies and removes its pick, build() leaves the pick for buildPick()
 * until builtPick() or expiry clears it, and war() consumes the go order once. The stats keys are
 * the only link between a callback and later calls, and all times are game ticks stored as int.
 */
package ru.elnofen.core.realm;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Focus;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Resource;
import ru.elnofen.core.entity.WarVillager;

/** Вопросы правителю царства: что исследовать, что строить и идти ли в поход. */
public final class RealmDecisions {

    public static final String STAT_RESEARCH_PICK = "realm_research_pick"; // выбор правителя о технологии
    public static final String STAT_BUILD_PICK = "realm_build_pick";       // выбор правителя о стройке
    public static final String STAT_BUILD_HOLD = "realm_build_hold";       // до каких пор не переспрашивать
    /**
     * Tick when the build question was last put; build() waits BUILD_ASK_PERIOD from this before
     * asking again.
     */
    public static final String STAT_BUILD_ASKED = "realm_build_asked";
    public static final String STAT_WAR_HOLD = "realm_war_hold";           // до каких пор не спрашивать о войне
    public static final String STAT_WAR_ASKED = "realm_war_asked";         // когда последний раз спросили
    public static final String STAT_WAR_GO = "realm_war_go";               // когда правитель приказал выступить
    public static final String STAT_BUILD_PICK_AT = "realm_build_pick_at"; // когда сделан выбор стройки

    /** Выбор стройки старше этого срока снимается. */
    public static final int PICK_EXPIRE = 30 * 60 * 20;
    /** Сколько тиков действует приказ выступить. */
    public static final int GO_WINDOW = 60 * 20;
    /**
     * Minimum gap between build questions: 10 min × 60 s × 20 ticks = 12000 ticks.
     */
    public static final int BUILD_ASK_PERIOD = 10 * 60 * 20;
    /**
     * After the ruler answers "wait", build() returns true without asking for this many ticks.
     */
    public static final int BUILD_HOLD = 10 * 60 * 20;
    /**
     * Minimum gap between war questions, 6000 ticks; until it passes war() keeps holding the
     * campaign.
     */
    public static final int WAR_ASK_PERIOD = 5 * 60 * 20;
    /**
     * Hold set by the "wait" answer to the war question, 24000 ticks.
     */
    public static final int WAR_HOLD = 20 * 60 * 20;
    /**
     * Hold set by the "defend" answer, 72000 ticks, three times WAR_HOLD.
     */
    public static final int DEFEND_HOLD = 60 * 60 * 20;
    /**
     * Upper bound on the number of research options offered.
     */
    private static final int OPTIONS = 3;

    private RealmDecisions() {}

    /** Спрашивать ли правителя: царство с правителем в сети, и тема не делегирована. */
    private static boolean asks(ServerLevel level, ColonyState colony, Realm.Topic topic) {
        // If any condition fails, each public method returns false and the decision stays with the
        // caller.
        return Realm.isRealm(colony) && colony.ruler != null
                && Realm.rulerPlayer(level, colony) != null
                && !Realm.delegated(colony, topic);
    }

    /* ---- исследование ---- */

    /** Спрашивает правителя, что исследовать.
     *
     *  Возвращает {@code true}, если выбор исследования взял на себя правитель. */
    public static boolean research(ServerLevel level, ColonyState colony, long now) {
        if (!asks(level, colony, Realm.Topic.RESEARCH)) return false;
        // While a question is open, report the choice as taken so the caller does not pick
        // research on its own.
        if (Advisor.hasOpen(colony.id, Realm.Topic.RESEARCH)) return true;

        /* ранее сделанный выбор; применяем, только если исследование всё ещё доступно */
        Integer pick = colony.stats.remove(STAT_RESEARCH_PICK);
        // The pick was already removed above, so it is used at most once, even when it can no
        // longer be applied.
        if (pick != null) {
            // An ordinal outside the enum range yields null instead of throwing.
            Research chosen = (pick >= 0 && pick < Research.values().length) ? Research.values()[pick] : null;
            if (chosen != null && colony.canResearch(chosen)) {
                colony.researching = chosen;
                // Records the start tick of the newly chosen research.
                colony.stats.put("research_since", (int) now);
                return true;
            }
        }

        // Sorted by score, best first, and at most OPTIONS long.
        List<Research> top = topResearch(level, colony, now);
        if (top.size() < 2) return false;               // меньше двух вариантов — выбор без опроса
        Focus.Situation situation = Focus.situation(colony, now);

        // One option per candidate, showing its science value, its cost as text and its tier, in
        // the same order as top.
        List<Component> options = new ArrayList<>();
        for (Research r : top) {
            options.add(Component.translatable("elnofen.realm.question.research.option",
                    Component.translatable(r.translationKey()), r.science, cost(r.cost), r.tier));
        }
        Research best = top.get(0);
        // Passes option 0, the top-scored research, as the default, and 2400 ticks (20 × 120) as
        // the time limit.
        Advisor.ask(level, colony, colony.ruler, Realm.Topic.RESEARCH,
                Component.translatable("elnofen.realm.question.research"),
                Component.translatable("elnofen.realm.question.research.text",
                        advisorName(level, colony), Component.translatable(best.translationKey()),
                        Component.translatable(best.translationKey() + ".desc"), situation.describe(),
                        colony.get(Resource.SCIENCE)),
                options, 0, 20 * 120, (lvl, col, choice, byAdvisor) -> {
                    // The callback gets a null colony when the colony no longer exists; nothing is
                    // stored then.
                    if (col == null) return;
                    // Clamps the answer into range: with three options, choice 5 gives index 2 and
                    // choice −1 gives index 0.
                    Research r = top.get(Math.max(0, Math.min(choice, top.size() - 1)));
                    // Stored as an ordinal and applied on the next research() call, if that
                    // research is still allowed then.
                    col.stats.put(STAT_RESEARCH_PICK, r.ordinal());
                    ColonyManager.markDirty(lvl);
                });
        return true;
    }

    /** Лучшие доступные исследования по {@link Economy#researchScore}, по убыванию оценки. */
    private static List<Research> topResearch(ServerLevel level, ColonyState colony, long now) {
        // The scoring context is computed once and shared by all candidates.
        var situation = Focus.situation(colony, now);
        double[] character = Focus.character(colony);
        int[] invested = Focus.invested(colony);
        var patron = Focus.patron(level.getServer(), colony);

        List<Research> list = new ArrayList<>();
        List<Double> scores = new ArrayList<>();
        for (Research r : Research.values()) {
            if (!colony.canResearch(r)) continue;
            double s = Economy.researchScore(level, colony, r, now, situation, character, invested, patron);
            // Insertion into a list kept in descending order. Because >= steps past equal scores,
            // a later enum entry lands after an earlier one with the same score. Example: scores
            // [5, 3] and s = 3 give at = 2, so the entry is appended.
            int at = 0;
            while (at < scores.size() && scores.get(at) >= s) at++;  /* при равенстве порядок enum стабилен */
            list.add(at, r);
            scores.add(at, s);
        }
        // Copies the head so the returned list does not view the larger one.
        return list.size() > OPTIONS ? new ArrayList<>(list.subList(0, OPTIONS)) : list;
    }

    /* ---- стройка ---- */

    /** Спрашивает правителя, что строить из {@code top}; последний вариант — подождать.
     *
     *  Возвращает {@code true}, пока стройку придерживает или решает правитель. */
    public static boolean build(ServerLevel level, ColonyState colony, List<BuildingType> top, long now) {
        if (!asks(level, colony, Realm.Topic.BUILD)) return false;

        // An active "wait" hold keeps building paused without asking.
        if (now < colony.stat(STAT_BUILD_HOLD)) return true;
        if (Advisor.hasOpen(colony.id, Realm.Topic.BUILD)) return true;
        // Asks only when no pick is pending, there are at least two candidates, and
        // BUILD_ASK_PERIOD has passed since the last question. When a pick is pending the method
        // falls through to false, and the caller is left to read buildPick().
        if (!colony.stats.containsKey(STAT_BUILD_PICK)
                && top.size() >= 2
                && now - colony.stat(STAT_BUILD_ASKED) >= BUILD_ASK_PERIOD) {
            // Stamped before asking, so calls made before the answer arrives do not open a second
            // question.
            colony.stats.put(STAT_BUILD_ASKED, (int) now);
            List<Component> options = new ArrayList<>();
            for (BuildingType t : top) {
                options.add(Component.translatable("elnofen.realm.question.build.option",
                        Component.translatable(t.translationKey()),
                        cost(Economy.cost(colony, t, 1))));
            }
            // The wait option takes index top.size(), after all buildings.
            options.add(Component.translatable("elnofen.realm.question.build.wait"));
            BuildingType best = top.get(0);
            Advisor.ask(level, colony, colony.ruler, Realm.Topic.BUILD,
                    Component.translatable("elnofen.realm.question.build"),
                    Component.translatable("elnofen.realm.question.build.text",
                            advisorName(level, colony), Component.translatable(best.translationKey()),
                            colony.get(Resource.WOOD), colony.get(Resource.STONE),
                            colony.get(Resource.FOOD), colony.get(Resource.IRON)),
                    options, 0, 20 * 120, (lvl, col, choice, byAdvisor) -> {
                        if (col == null) return;
                        // With three buildings, choices 0–2 store a pick. Choice 3 (wait), or any
                        // other out-of-range value, sets a hold of BUILD_HOLD ticks from the
                        // current game time.
                        if (choice >= 0 && choice < top.size()) {
                            col.stats.put(STAT_BUILD_PICK, top.get(choice).ordinal());
                            // Timestamp read by buildPick(colony, now) for expiry.
                            col.stats.put(STAT_BUILD_PICK_AT, (int) lvl.getGameTime());
                        } else {
                            col.stats.put(STAT_BUILD_HOLD, (int) (lvl.getGameTime() + BUILD_HOLD));
                        }
                        ColonyManager.markDirty(lvl);
                    });
            return true;
        }
        return false;
    }

    /** Постройка, выбранная правителем, или {@code null}. */
    public static @Nullable BuildingType buildPick(ColonyState colony) {
        // Returns the stored pick without an age check, and null for an ordinal outside the enum.
        Integer pick = colony.stats.get(STAT_BUILD_PICK);
        return (pick != null && pick >= 0 && pick < BuildingType.values().length)
                ? BuildingType.values()[pick] : null;
    }

    /** То же, но выбор старше {@link #PICK_EXPIRE} снимается. */
    public static @Nullable BuildingType buildPick(ColonyState colony, long now) {
        BuildingType pick = buildPick(colony);
        if (pick == null) return null;
        // Example: pick made at tick 1000, now 37001 gives 36001 > 36000, so both keys are removed
        // and null is returned.
        if (now - colony.stat(STAT_BUILD_PICK_AT) > PICK_EXPIRE) {
            colony.stats.remove(STAT_BUILD_PICK);
            colony.stats.remove(STAT_BUILD_PICK_AT);
            return null;
        }
        return pick;
    }

    /** Снимает выбор, когда начата именно выбранная постройка. */
    public static void builtPick(ColonyState colony, BuildingType type) {
        // Only a match with the picked type clears the pick; starting any other building keeps it.
        if (buildPick(colony) == type) {
            colony.stats.remove(STAT_BUILD_PICK);
            colony.stats.remove(STAT_BUILD_PICK_AT);
        }
    }

    /* ---- война ---- */

    /** Спрашивает правителя, идти ли в поход на {@code camp}.
     *
     *  Возвращает {@code true}, пока поход придержан или ждёт ответа. */
    public static boolean war(ServerLevel level, ColonyState colony, @Nullable BlockPos camp, int warriors, long now) {
        if (!asks(level, colony, Realm.Topic.WAR)) return false;
        // A hold from a "wait" or "defend" answer keeps the campaign paused.
        if (now < colony.stat(STAT_WAR_HOLD)) return true;
        // The go order is removed by the first call that sees it. Within GO_WINDOW (1200 ticks)
        // that call returns false, letting the caller march; an older order is dropped and the
        // flow goes on to ask again.
        if (colony.stats.containsKey(STAT_WAR_GO)) {
            int since = colony.stats.remove(STAT_WAR_GO);
            if (now - since <= GO_WINDOW) return false;
        }

        if (Advisor.hasOpen(colony.id, Realm.Topic.WAR)) return true;
        // Between questions the campaign stays held rather than being released to the caller.
        if (now - colony.stat(STAT_WAR_ASKED) < WAR_ASK_PERIOD) return true;
        colony.stats.put(STAT_WAR_ASKED, (int) now);
        // With four or more warriors the advice text is "go" and option 0 is the default;
        // otherwise the advice is "wait" and option 1 is the default.
        boolean strong = warriors >= 4;
        // Option order is fixed: 0 go, 1 wait, 2 defend. The callback below relies on these
        // indices.
        List<Component> options = List.of(
                Component.translatable("elnofen.realm.question.war.go"),
                Component.translatable("elnofen.realm.question.war.wait"),
                Component.translatable("elnofen.realm.question.war.defend"));
        Advisor.ask(level, colony, colony.ruler, Realm.Topic.WAR,
                Component.translatable("elnofen.realm.question.war"),
                Component.translatable("elnofen.realm.question.war.text",
                        advisorName(level, colony), camp == null ? "?" : (camp.getX() + ", " + camp.getZ()), warriors,
                        Component.translatable(strong ? "elnofen.realm.question.war.advice.go"
                                : "elnofen.realm.question.war.advice.wait")),
                options, strong ? 0 : 1, 20 * 120, (lvl, col, choice, byAdvisor) -> {
                    if (col == null) return;
                    // Choice 0, and any value other than 1 or 2, falls to the go branch.
                    if (choice == 1) col.stats.put(STAT_WAR_HOLD, (int) (lvl.getGameTime() + WAR_HOLD));
                    else if (choice == 2) col.stats.put(STAT_WAR_HOLD, (int) (lvl.getGameTime() + DEFEND_HOLD));
                    else {
                        // Clears any hold so that the next war() call reaches the STAT_WAR_GO
                        // check instead of stopping at the hold test.
                        col.stats.remove(STAT_WAR_HOLD);
                        col.stats.put(STAT_WAR_GO, (int) lvl.getGameTime());
                    }
                    ColonyManager.markDirty(lvl);
                });
        return true;
    }

    /**
     * Uses the advisor's own name when Realm.advisor finds one, otherwise a generic translated
     * title.
     */
    private static Component advisorName(ServerLevel level, ColonyState colony) {
        WarVillager advisor = Realm.advisor(level, colony);
        return advisor != null ? Component.literal(advisor.getVillagerName())
                : Component.translatable("elnofen.realm.advisor.generic");
    }

    /** Стоимость строкой для текста вопроса. */
    private static String cost(Map<Resource, Integer> cost) {
        // Lists only positive amounts, separated by commas, in the map's iteration order. Example:
        // {WOOD=10, STONE=0, IRON=2} gives "10 <wood>, 2 <iron>". Resource names are flattened
        // with getString() because the result is a plain String.
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<Resource, Integer> e : cost.entrySet()) {
            if (e.getValue() <= 0) continue;
            if (sb.length() > 0) sb.append(", ");
            sb.append(e.getValue()).append(' ')
                    .append(Component.translatable("elnofen.resource." + e.getKey().name().toLowerCase(Locale.ROOT)).getString());
        }
        // A cost with no positive amount is shown as a dash.
        return sb.length() == 0 ? "—" : sb.toString();
    }
}
