package ru.elnofen.core.colony;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.server.level.ServerLevel;

import ru.elnofen.core.entity.WarVillager;

/**
 * Режим поведения колонии и причина, по которой он выбран.
 *
 * Гистерезис: новый режим принимается, когда тот же кандидат держится второй
 * тик подряд; STARVATION включается сразу. Админский override (ovr_stance)
 * важнее всего.
 */
public final class Strategy {
    private Strategy() {}

    public enum Stance {
        /** мирное развитие. */
        GROWTH,
        /** оборона: больше стражи. */
        FORTIFY,
        /** наступление. */
        OFFENSIVE,
        /** восстановление после потерь и разрушений. */
        RECOVERY,
        /** голод. */
        STARVATION;

        public String key() {
            return "elnofen.stance." + name().toLowerCase(Locale.ROOT);
        }

        /** Режим по номеру; вне диапазона — GROWTH. */
        public static Stance byOrdinal(int i) {
            Stance[] v = values();
            return i >= 0 && i < v.length ? v[i] : GROWTH;
        }
    }

    public static final String KEY = "stance";
    /**
     * Stances are stored as ordinal + 1, so 0 means not yet set.
     */
    public static final String KEY_CAND = "stance_cand", KEY_CNT = "stance_cnt";
    /** Код причины выбора режима. */
    public static final String KEY_REASON = "stance_reason";
    /** Админский override (ordinal + 1, 0 = нет). */
    public static final String OVR = "ovr_stance";

    public static Stance of(ColonyState co) {
        int ovr = co.stat(OVR);
        // The override wins even though tick keeps updating the stored stance underneath.
        if (ovr > 0) return Stance.byOrdinal(ovr - 1);
        int cur = co.stat(KEY);
        return cur > 0 ? Stance.byOrdinal(cur - 1) : Stance.GROWTH;
    }

    /** Форсирован ли режим админом. */
    public static boolean forced(ColonyState co) {
        return co.stat(OVR) > 0;
    }

    /** Код причины текущего режима (0 если ещё не решали). */
    public static int reason(ColonyState co) {
        return co.stat(KEY_REASON);
    }

    /**
     * Пересчитать режим колонии. Кандидат становится режимом, если держится
     * второй тик подряд; голод — сразу.
     */
    public static void tick(ServerLevel level, ColonyState co, List<WarVillager> alive, long now) {
        if (co.destroyed) return;
        // Считаем только рабочий состав.
        alive = Garrison.workforce(co, alive);
        // The larger of the two counts is used.
        int total = Math.max(alive.size(), co.alive());
        JobAssigner.Context cx = alive.isEmpty() ? JobAssigner.Context.dormant(co)
                : JobAssigner.Context.of(co, alive, now);

        // Бойцы военного отряда: живые, а если живых нет — спящие.
        int warriors = 0;
        for (WarVillager v : alive) if (v.getJob().isWarParty()) warriors++;
        // Dormant members count only when nobody in the workforce is alive.
        if (alive.isEmpty()) for (MemberSnapshot snap : co.dormant)
            if (snap.job().isWarParty()) warriors++;

        Stance want; int reason;
        // Rules are checked top to bottom and the first match wins; reason codes do not follow
        // that order. Example: with total 12, RECOVERY needs more than 4 dead.
        if (cx.foodDays() < 1f && total >= 3) { want = Stance.STARVATION; reason = 1; }
        else if (co.deadCount > Math.max(2, total / 3)) { want = Stance.RECOVERY; reason = 2; }
        else if (cx.damagedBuildings() >= 3) { want = Stance.RECOVERY; reason = 3; }
        else if (total < 4) { want = Stance.RECOVERY; reason = 4; }
        else if (co.warActive()) { want = Stance.OFFENSIVE; reason = 8; }
        else if (co.stat("enemy_players") > 0 && warriors >= Math.max(3, total / 4))
            { want = Stance.OFFENSIVE; reason = 10; }
        else if (co.stat("enemy_players") > 0 && Garrison.count(co) < Garrison.target(co))
            { want = Stance.FORTIFY; reason = 11; }
        else if (co.threat >= 30 && warriors >= Math.max(4, total / 3) && co.has(BuildingType.BARRACKS))
            { want = Stance.OFFENSIVE; reason = 9; }
        else if (co.threat >= 50) { want = Stance.FORTIFY; reason = 5; }
        // Свежий рапорт о врагах при малом отряде — обороняемся.
        else if (co.hostileReportFresh(now) && warriors < Math.max(2, total / 4))
            { want = Stance.FORTIFY; reason = 6; }
        else if (co.alarmActive(now)) { want = Stance.FORTIFY; reason = 7; }
        else { want = Stance.GROWTH; reason = 0; }

        int cur = co.stat(KEY);
        int cand = co.stat(KEY_CAND);
        // When already in this stance, the counter is reset and no event is posted. A pending
        // candidate must then start its count again.
        if (cur == want.ordinal() + 1) {
            co.stats.put(KEY_CNT, 0);
            co.stats.put(KEY_REASON, reason); // причину уточняем в рамках режима
            return;
        }
        // The first tick of a new candidate stores it with count 1, and the second consecutive
        // tick switches. STARVATION switches at once.
        if ((cand == want.ordinal() + 1 && co.stat(KEY_CNT) >= 1) || want == Stance.STARVATION) {
            co.stats.put(KEY, want.ordinal() + 1);
            co.stats.put(KEY_CNT, 0);
            co.stats.put(KEY_REASON, reason);
            // Switching from an unset stance reports GROWTH (0) as the old one.
            ColonyEvents.post(new ColonyEvents.StanceChanged(co, Math.max(0, cur - 1), want.ordinal(), reason));
        } else {
            co.stats.put(KEY_CAND, want.ordinal() + 1);
            co.stats.put(KEY_CNT, cand == want.ordinal() + 1 ? co.stat(KEY_CNT) + 1 : 1);
        }
    }

    /**
     * Подправить распределение рабочих мест {@code out} под текущий режим.
     * Должности, которых режим не касается, остаются как есть.
     */
    public static void shape(Map<Job, Integer> out, ColonyState co, int alive, JobAssigner.Context cx) {
        // With fewer than 3 alive, the plan is left unchanged.
        if (co.destroyed || alive < 3) return;
        switch (of(co)) {
            case FORTIFY -> {
                // Усиливаем стражу, убираем искателей приключений и торговцев.
                int gcur = out.getOrDefault(Job.GUARD, 0);
                // Guards grow by half, at least by one, capped at max(1, alive / 2). The cap can
                // also lower an existing count. Example: 4 guards and 10 alive give min(5, 6) = 5.
                out.put(Job.GUARD, Math.min(Math.max(1, alive / 2), Math.max(gcur + 1, gcur * 3 / 2)));
                // merge with max only raises a count, never lowers it.
                if (co.has(BuildingType.ARCHERY_RANGE) && co.active(Research.ARCHERY))
                    out.merge(Job.ARCHER, 1, Integer::max);
                // Дозорный — если есть сторожевая башня.
                out.merge(Job.LOOKOUT, co.has(BuildingType.WATCHTOWER) ? 1 : 0, Integer::max);
                out.put(Job.ADVENTURER, 0); out.put(Job.TRADER, 0);
            }
            case OFFENSIVE -> {
                // Военные должности — не меньше числа мест под них.
                Map<Job, Integer> slots = co.jobSlots();
                for (Job wj : List.of(Job.GUARD, Job.ARCHER, Job.KNIGHT, Job.SAPPER))
                    out.merge(wj, slots.getOrDefault(wj, 0), Integer::max);
                out.merge(Job.SCOUT, alive >= 12 ? 2 : 1, Integer::max);
                if (co.has(BuildingType.INFIRMARY)) out.merge(Job.HEALER, 1, Integer::max);
            }
            case RECOVERY -> {
                if (co.has(BuildingType.INFIRMARY)) out.merge(Job.HEALER, 1, Integer::max);
                // Builders are capped at a third of the living and at one more than the damaged
                // buildings. Example: 9 alive and 5 damaged give min(3, 6) = 3.
                if (cx.damagedBuildings() > 0)
                    out.merge(Job.BUILDER, Math.min(Math.max(1, alive / 3), 1 + cx.damagedBuildings()), Integer::max);
                out.put(Job.ADVENTURER, 0);
                out.put(Job.SCOUT, Math.min(out.getOrDefault(Job.SCOUT, 0), 1)); // не больше одного разведчика
            }
            // Starvation leaves the plan as it is.
            case STARVATION -> { }
            case GROWTH -> {
                // При стройке и не менее 5 жителях — до двух строителей.
                if (co.hasBuildWork() && alive >= 5) out.merge(Job.BUILDER, 2, Integer::max);
            }
        }
    }

    /** Множитель запаса силы для удара в зависимости от режима. */
    public static double strikeMargin(ColonyState co) {
        return switch (of(co)) {
            case FORTIFY -> 1.1;
            case OFFENSIVE -> 0.75;
            case RECOVERY, STARVATION -> 1.3;
            default -> 0.9;
        };
    }

    public static Job fallbackJob(ColonyState co) {
        int wood = co.get(Resource.WOOD), woodCap = co.cap(Resource.WOOD);
        int sticky = co.stat("fallback_job");
        Job cur = sticky > 0
                ? Job.values()[Math.min(sticky - 1, Job.values().length - 1)] : Job.LUMBERJACK;
        Job want = cur;
        // Дровосеки уходят на камень или еду, когда склад дерева почти полон;
        // возвращаются, когда дерева меньше половины или их склад почти полон.
        if (cur == Job.LUMBERJACK) {
            // The gap between cap − 10 and cap / 2 stops flipping: with cap 100, lumberjacks leave
            // at 90 wood and return below 50. Mining is preferred over farming.
            if (wood >= woodCap - 10) {
                if ((co.has(BuildingType.QUARRY) || co.has(BuildingType.MINE))
                        && co.get(Resource.STONE) < co.cap(Resource.STONE) / 2) want = Job.MINER;
                else if ((co.has(BuildingType.FARM) || co.has(BuildingType.ANIMAL_PEN))
                        && co.get(Resource.FOOD) < co.cap(Resource.FOOD) / 2) want = Job.FARMER;
            }
        } else if (wood < woodCap / 2
                || (cur == Job.MINER && co.get(Resource.STONE) >= co.cap(Resource.STONE) - 10)
                || (cur == Job.FARMER && co.get(Resource.FOOD) >= co.cap(Resource.FOOD) - 10)) {
            want = Job.LUMBERJACK;
        }
        // Only a change is stored, so the default LUMBERJACK is never written until a first
        // switch.
        if (want != cur) co.stats.put("fallback_job", want.ordinal() + 1);
        return want;
    }
}
