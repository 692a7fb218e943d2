/*
 * Builds villager names, optional nicknames and settlement names from fixed Russian word pools,
 * drawing every random choice from the caller's RandomSource. A full name is a first name,
 * optionally followed by a single space and a nickname. shortName and hasFisherNickname split on
 * that first space, and gender is recovered afterwards by looking the first name up in FEMALE.
 * Nickname pools hold male/female pairs, so each picker chooses a pair and then a column by
 * gender.
 */
package ru.elnofen.core.colony;

import java.util.Collection;
import java.util.List;

import net.minecraft.util.RandomSource;

import ru.elnofen.core.entity.Trait;

/** Русские имена и прозвища жителей колонии. */
public final class Names {

    private Names() {}

    public static final List<String> MALE = List.of(
            "Пров", "Фрол", "Лука", "Демид", "Ерофей", "Кузьма", "Никифор",
            "Тихон", "Савелий", "Игнат", "Захар", "Макар", "Матвей", "Пахом",
            "Прохор", "Спиридон", "Терентий", "Фаддей", "Харитон", "Аким",
            "Гаврила", "Емельян", "Устин", "Федот", "Кондрат", "Мирон",
            "Назар", "Лукьян", "Панкрат", "Силантий", "Трофим", "Аникей",
            "Клим", "Евсей", "Архип", "Ждан");

    public static final List<String> FEMALE = List.of(
            "Марфа", "Пелагея", "Агафья", "Прасковья", "Фёкла", "Лукерья",
            "Аксинья", "Матрёна", "Ефросинья", "Глафира", "Ульяна", "Домна",
            "Авдотья", "Степанида", "Акулина", "Варвара", "Дарья", "Ирина",
            "Феодосия", "Мавра", "Настасья", "Соломония", "Устинья", "Христина",
            "Меланья");

    /** Прозвища-имена (первый элемент — муж., второй — жен.). */
    private static final String[][] GENERIC = {
            {"Рябой", "Рябая"}, {"Косой", "Косая"}, {"Долговязый", "Долговязая"},
            {"Ткач", "Ткачиха"}, {"Кривой", "Кривая"}, {"Рыжий", "Рыжая"},
            {"Босой", "Босая"}, {"Молчун", "Молчунья"}, {"Проныра", "Проныра"},
            {"Лапоть", "Лапоть"}, {"Гусляр", "Гуслярка"}, {"Пирожок", "Пирожок"},
    };

    /**
     * Gender comes from list membership alone, so any name absent from FEMALE reads as male,
     * including unknown or empty strings.
     */
    public static boolean isFemale(String first) { return FEMALE.contains(first); }

    public static String firstName(RandomSource r) {
        // nextInt(5) < 2 holds for two of five outcomes (0 and 1), giving about 40% female names
        // and 60% male.
        return r.nextInt(5) < 2 ? FEMALE.get(r.nextInt(FEMALE.size())) : MALE.get(r.nextInt(MALE.size()));
    }

    public static String firstName(RandomSource r, boolean female) {
        return female ? FEMALE.get(r.nextInt(FEMALE.size())) : MALE.get(r.nextInt(MALE.size()));
    }

    /** Прозвище по черте характера (или {@code null}). */
    public static String traitNickname(Trait t, boolean female, RandomSource r) {
        // Only the traits listed here have a pool, and every other value, NONE included, reaches
        // default and yields null. A null trait makes the switch throw NullPointerException, which
        // villagerName avoids by checking for null first.
        String[][] pool = switch (t) {
            case BRAVE -> new String[][]{{"Смелый", "Смелая"}, {"Удалой", "Удалая"}, {"Бесстрашный", "Бесстрашная"}};
            case COWARD -> new String[][]{{"Пугливый", "Пугливая"}, {"Трусишка", "Трусишка"}, {"Тихоня", "Тихоня"}};
            case STRONG -> new String[][]{{"Крепкий", "Крепкая"}, {"Медведь", "Медведица"}, {"Дубина", "Дубина"}};
            case NIMBLE -> new String[][]{{"Проныра", "Проныра"}, {"Шустрый", "Шустрая"}, {"Юркий", "Юркая"}};
            case LAZY -> new String[][]{{"Лежебока", "Лежебока"}, {"Сонный", "Сонная"}, {"Зевака", "Зевака"}};
            case JOKER -> new String[][]{{"Балагур", "Хохотушка"}, {"Скоморох", "Скоморошка"}, {"Хохотун", "Хохотунья"}};
            case GRUMPY -> new String[][]{{"Хмурый", "Хмурая"}, {"Ворчун", "Ворчунья"}, {"Бука", "Бука"}};
            case GLUTTON -> new String[][]{{"Обжора", "Обжора"}, {"Пузан", "Пышка"}, {"Пирожок", "Пирожок"}};
            case WORKER -> new String[][]{{"Работяга", "Работяга"}, {"Неугомонный", "Неугомонная"}, {"Трудяга", "Трудяга"}};
            case SLEEPY -> new String[][]{{"Соня", "Соня"}, {"Зевун", "Зевунья"}, {"Подушка", "Подушка"}};
            case SINGER -> new String[][]{{"Певун", "Певунья"}, {"Соловей", "Соловушка"}, {"Голосистый", "Голосистая"}};
            case SHARP -> new String[][]{{"Меткий", "Меткая"}, {"Зоркий", "Зоркая"}, {"Ястреб", "Ястребиха"}};
            case BULLY -> new String[][]{{"Задира", "Задира"}, {"Драчун", "Драчунья"}, {"Кулак", "Кулак"}};
            default -> null;
        };
        if (pool == null) return null;
        // Each pool holds three pairs, with column 0 male and column 1 female, matching GENERIC
        // and FISHER.
        String[] p = pool[r.nextInt(pool.length)];
        return female ? p[1] : p[0];
    }

    public static String genericNickname(boolean female, RandomSource r) {
        String[] p = GENERIC[r.nextInt(GENERIC.length)];
        return female ? p[1] : p[0];
    }

    /** Названия поселений. */
    public static final List<String> SETTLEMENTS = List.of(
            "Ольховка", "Каменка", "Заречье", "Берёзовка", "Липовка",
            "Дубравка", "Сосновка", "Ельники", "Лужки", "Холмогорье",
            "Ключи", "Родники", "Боровое", "Подлесье", "Высокое",
            "Заозерье", "Крутояр", "Медвежье", "Осиновка", "Ракитное",
            "Светлый Яр", "Тихий Бор", "Черёмушки", "Ягодное", "Рябиновка",
            "Верхолесье", "Гнёздово", "Междуречье", "Пеньки", "Заболотье",
            "Косогор", "Кулички", "Тетерино", "Гусиное", "Волчий Лог");

    /**
     * hasFisherNickname checks both columns, so it detects these nicknames whichever gender the
     * villager has.
     */
    private static final String[][] FISHER = {
            {"Рыбак", "Рыбачка"}, {"Сом", "Сомиха"}, {"Окунь", "Плотва"},
            {"Невод", "Невод"}, {"Поплавок", "Поплавок"}, {"Мореход", "Мореходка"},
    };

    /** Имеет ли житель рыбацкое прозвище? */
    public static boolean hasFisherNickname(String fullName) {
        if (fullName == null) return false;
        int sp = fullName.indexOf(' ');
        // A result of sp <= 0 rejects names with no space and names starting with a space. The
        // whole remainder must match exactly: "Пров Сом" matches, but "Пров Сом Большой" does not.
        if (sp <= 0) return false;
        String rest = fullName.substring(sp + 1);
        for (String[] p : FISHER) if (p[0].equals(rest) || p[1].equals(rest)) return true;
        return false;
    }

    /** Добавляет рыбацкое прозвище к имени жителя. */
    public static String withFisherNickname(String fullName, RandomSource r) {
        // Any existing nickname is dropped, because only the first name is kept. For example,
        // "Марфа Рыжая" becomes "Марфа" plus a female-column word such as "Сомиха". Null or empty
        // input comes back unchanged.
        String first = shortName(fullName);
        if (first.isEmpty()) return fullName;
        String[] p = FISHER[r.nextInt(FISHER.length)];
        return first + " " + (isFemale(first) ? p[1] : p[0]);
    }

    /** Генерирует полное имя жителя. */
    public static String villagerName(RandomSource r, Trait trait) {
        String first = firstName(r);
        boolean female = isFemale(first);
        String nick = null;
        // With a real trait, three of five rolls try a trait nickname. Otherwise, including when
        // that roll fails, a fresh roll gives a generic nickname one time in five. A trait with no
        // pool returns null and leaves the name bare, with no generic fallback.
        if (trait != null && trait != Trait.NONE && r.nextInt(5) < 3) {
            nick = traitNickname(trait, female, r);
        } else if (r.nextInt(5) == 0) {
            nick = genericNickname(female, r);
        }
        return nick == null ? first : first + " " + nick;
    }

    /** Случайное название поселения (не из занятых). */
    public static String settlement(RandomSource r, Collection<String> taken) {
        // The scan starts at a random index and wraps around, returning the first free name; a
        // null taken collection counts as nothing taken. For example, with 35 names and start 33,
        // it checks indices 33, 34, 0, 1 and so on.
        int start = r.nextInt(SETTLEMENTS.size());
        for (int i = 0; i < SETTLEMENTS.size(); i++) {
            String s = SETTLEMENTS.get((start + i) % SETTLEMENTS.size());
            if (taken == null || !taken.contains(s)) return s;
        }
        // все заняты — добавим цифру
        String base = SETTLEMENTS.get(start);
        for (int i = 2; i < 100; i++) {
            String s = base + "-" + i;
            if (!taken.contains(s)) return s;
        }
        return base;
    }

    /** Только имя, без прозвища. */
    public static String shortName(String fullName) {
        if (fullName == null || fullName.isEmpty()) return "";
        int sp = fullName.indexOf(' ');
        // sp > 0 makes a string with no space, or with a leading space, come back whole.
        return sp > 0 ? fullName.substring(0, sp) : fullName;
    }
}
