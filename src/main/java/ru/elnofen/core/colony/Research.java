/*
 * Defines the colony's research tree as an enum. Each constant carries its tier, its science
 * price, its resource cost, its prerequisite research, an optional required building and a short
 * Russian note. Prerequisites are passed as references to other constants. A constant's arguments
 * may only name constants declared above it, so the declaration order follows the dependency
 * order. Switch-based methods add a military flag, a sign on the openness axis and a doctrine for
 * each constant. A lazily built ordinal table gives mutually exclusive research, two translation
 * keys come from the constant's name, and byName finds a constant while ignoring case.
 */
package ru.elnofen.core.colony;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Дерево исследований колонии. Каждое исследование тратит Науку и ресурсы и может
 * требовать открытого здания или уже изученные технологии.
 */
public enum Research {
    /* —— Тир 1: базовое —— */
    SHARP_TOOLS(1, 80, Map.of(), List.of(), null,
            "рубка/добыча быстрее на 30%"),
    /**
     * Arguments are tier, science, cost, requires, requiresBuilding and note, in that order.
     * FARMING costs 100 science plus 10 wood, with no prerequisites and no building (null).
     */
    FARMING(1, 100, Map.of(Resource.WOOD, 10), List.of(), null,
            "урожай с грядки +1 (ферма строится и без него)"),
    MASONRY(1, 120, Map.of(Resource.WOOD, 20), List.of(), null,
            "открывает каменоломню и камень"),
    ARCHERY(1, 120, Map.of(Resource.WOOD, 20), List.of(), null,
            "открывает стрельбище и лучников"),
    LEATHER_ARMOR(1, 100, Map.of(Resource.FOOD, 10), List.of(), null,
            "кожаная броня всем"),
    /**
     * The first constant with a prerequisite. MASONRY can be named here only because it is
     * declared above. Naming a constant declared further down inside these arguments is an illegal
     * forward reference and will not compile, so a new dependent must go below everything it
     * requires.
     */
    STONE_WEAPONS(2, 150, Map.of(Resource.STONE, 30), List.of(MASONRY), null,
            "каменное оружие"),
    /**
     * Needs a building but no prior research, so the requires list is empty and requiresBuilding
     * is set. The two kinds of gate are independent fields.
     */
    WATCH_NETWORK(2, 150, Map.of(Resource.WOOD, 20), List.of(), BuildingType.WATCHTOWER,
            "башни видят дальше, разведчики докладывают чаще"),
    FAST_BOOTS(2, 160, Map.of(Resource.FOOD, 20), List.of(LEATHER_ARMOR), null,
            "+10% скорость всем"),
    MEDICINE(2, 180, Map.of(Resource.FOOD, 30), List.of(), null,
            "открывает лазарет и лекарей"),
    ROADS(2, 120, Map.of(Resource.STONE, 20), List.of(MASONRY), null,
            "строители кладут дороги"),
    FORTIFICATION(2, 200, Map.of(Resource.STONE, 60), List.of(MASONRY), null,
            "каменные стены"),
    LONGHOUSES(2, 180, Map.of(Resource.WOOD, 40), List.of(), BuildingType.HUT,
            "длинные дома (+4 жителя)"),
    IRONWORKING(2, 220, Map.of(Resource.STONE, 40), List.of(MASONRY), BuildingType.QUARRY,
            "кузница, добыча железа"),

    /* —— Тир 3: усиления —— */
    IRON_WEAPONS(3, 300, Map.of(Resource.IRON, 12), List.of(IRONWORKING), BuildingType.FORGE,
            "железное оружие отряду"),
    /**
     * Several later constants list IRON_ARMOR as a prerequisite, including ELITE_GUARD,
     * SHIELD_WALL, IRON_WALL, TEMPERING and GOLEM_CRAFT, so changes to its place in the tree
     * ripple through them.
     */
    IRON_ARMOR(3, 350, Map.of(Resource.IRON, 24), List.of(IRONWORKING), BuildingType.FORGE,
            "железная броня отряду"),
    WAR_DRUMS(3, 250, Map.of(Resource.WOOD, 40), List.of(), BuildingType.BARRACKS,
            "сбор отряда вдвое быстрее, рабочие идут в бой"),
    /**
     * A cost with two resources. Map.of throws IllegalArgumentException on a repeated key, so
     * listing the same resource twice would fail when the enum class initializes, not when the
     * cost is read.
     */
    EXPANSION(3, 300, Map.of(Resource.WOOD, 60, Resource.STONE, 30), List.of(ROADS, WATCH_NETWORK), null,
            "лагеря у базы игрока"),
    SIEGE(3, 320, Map.of(Resource.IRON, 8), List.of(IRONWORKING), BuildingType.BARRACKS,
            "сапёры ломают двери и дерево у базы игрока"),
    DISCIPLINE(3, 260, Map.of(Resource.FOOD, 40), List.of(), BuildingType.BARRACKS,
            "меньше страха, отступление организованнее"),
    MARKSMANSHIP(3, 280, Map.of(Resource.WOOD, 30), List.of(ARCHERY), BuildingType.ARCHERY_RANGE,
            "лучники стреляют точнее и чаще"),
    ALTAR_HEALING(3, 200, Map.of(Resource.FOOD, 30), List.of(MEDICINE), null,
            "алтарь лечит быстрее и дальше"),

    /* —— Тир 4: имба —— */
    ELITE_GUARD(4, 450, Map.of(Resource.IRON, 20), List.of(IRON_ARMOR, DISCIPLINE), BuildingType.BARRACKS,
            "рыцари и капитан"),
    /**
     * FANATICISM and FIELD_MEDICINE exclude each other in exclusionsOf, even though they sit in
     * different branches of the tree.
     */
    FANATICISM(4, 400, Map.of(Resource.FOOD, 60), List.of(DISCIPLINE), null,
            "жители не паникуют"),
    REBIRTH(4, 500, Map.of(Resource.FOOD, 80), List.of(ALTAR_HEALING), null,
            "воскрешение вдвое быстрее и дешевле"),
    ALTAR_HEALING_II(4, 400, Map.of(Resource.FOOD, 50), List.of(ALTAR_HEALING), null,
            "исцеление алтаря II"),
    VENGEANCE(4, 350, Map.of(Resource.IRON, 10), List.of(WAR_DRUMS), null,
            "за каждое разрушенное здание — карательный удар"),

    /* —— Экономика —— */
    ANIMAL_HUSBANDRY(1, 80, Map.of(Resource.FOOD, 10), List.of(), null,
            "открывает загон для скота"),
    CEREMONIES(2, 150, Map.of(Resource.FOOD, 20), List.of(), null,
            "праздники и церемонии дают науку"),
    DIPLOMACY(2, 150, Map.of(Resource.FOOD, 20), List.of(), null,
            "торговец на рынке, репутация растёт в полтора раза быстрее"),
    MINING(2, 150, Map.of(Resource.STONE, 30), List.of(MASONRY), null,
            "открывает шахту, добыча камня и железа +25%"),
    IRRIGATION(2, 150, Map.of(Resource.WOOD, 20), List.of(FARMING), null,
            "урожай с грядки ещё +1"),
    STONECUTTING(2, 150, Map.of(Resource.STONE, 40), List.of(MASONRY), null,
            "каменные постройки на 20% дешевле"),

    /* —— Тир 3: крыло АРХИТЕКТУРА —— */
    ARCHITECTURE(3, 300, Map.of(Resource.STONE, 40, Resource.WOOD, 40), List.of(STONECUTTING, ROADS), null,
            "здания третьего уровня"),

    /* —— Тир 3: крыло ОСАДА —— */
    TUNNELING(3, 300, Map.of(Resource.IRON, 6), List.of(SIEGE), null,
            "воины прокапываются к недосягаемой цели"),

    /* —— Тир 3: крыло ПАЛАДИНЫ —— */
    WATER_DROP(3, 300, Map.of(Resource.WOOD, 20), List.of(DISCIPLINE), null,
            "рыцари прыгают с высоты на воду"),
    SANCTITY(3, 300, Map.of(Resource.FOOD, 40), List.of(ALTAR_HEALING), null,
            "алтарь прочнее на 50%"),

    /* —— Тир 3: колонизация —— */
    SETTLERS(3, 300, Map.of(Resource.FOOD, 60, Resource.WOOD, 40), List.of(EXPANSION), null,
            "караваны поселенцев основывают деревни"),

    /* —— Тир 2: торговля —— */
    TRADE(2, 200, Map.of(Resource.FOOD, 30), List.of(DIPLOMACY), BuildingType.MARKET,
            "торговля с игроком на рынке"),

    /* —— Тир 4: монументальная цепочка —— */
    CITADEL(4, 450, Map.of(Resource.STONE, 100, Resource.IRON, 10), List.of(FORTIFICATION, ARCHITECTURE), null,
            "цитадель: донжон над алтарём и башни"),

    /* —— Тир 3: крыло ОСАДА (зажигательные смеси) —— */
    INCENDIARIES(3, 300, Map.of(Resource.WOOD, 30), List.of(SIEGE), BuildingType.BARRACKS,
            "зажигательные смеси: отряд поджигает деревянные постройки врага"),

    /* —— Экономика II —— */
    CROP_ROTATION(2, 150, Map.of(Resource.FOOD, 20), List.of(IRRIGATION), BuildingType.FARM,
            "севооборот: ещё +1 еды с каждой спелой грядки"),
    /**
     * GRANARIES is the root of a storehouse chain: STEWARDSHIP requires it, and WAREHOUSES
     * requires STEWARDSHIP. All three also require the STOREHOUSE building.
     */
    GRANARIES(2, 150, Map.of(Resource.WOOD, 40), List.of(), BuildingType.STOREHOUSE,
            "амбары: потолок еды выше на 120"),
    SELECTIVE_BREEDING(2, 150, Map.of(Resource.FOOD, 30), List.of(ANIMAL_HUSBANDRY), BuildingType.ANIMAL_PEN,
            "отбор скота: плодится быстрее, забой сытнее"),

    /* —— Поселение —— */
    SCAFFOLDING(2, 150, Map.of(Resource.WOOD, 30), List.of(), null,
            "строительные леса: блоки ставятся быстрее"),

    /* —— Знание II —— */
    SCRIPTORIUM(2, 150, Map.of(Resource.WOOD, 30), List.of(), BuildingType.LIBRARY,
            "скрипторий: библиотека даёт больше науки"),
    KILNS(2, 150, Map.of(Resource.STONE, 40), List.of(MASONRY), null,
            "обжиговые печи: постройки 2 уровня и выше дешевле"),

    /* —— Поселение II —— */
    AQUEDUCT(2, 150, Map.of(Resource.STONE, 30), List.of(), BuildingType.WELL,
            "водовод: чистая вода, новобранцы приходят чаще"),

    /* —— Война II —— */
    MILITIA(2, 150, Map.of(Resource.WOOD, 30), List.of(), BuildingType.BARRACKS,
            "ополчение: при тревоге рабочие берутся за оружие"),
    BEACON_FIRES(2, 150, Map.of(Resource.WOOD, 30), List.of(WATCH_NETWORK), BuildingType.WATCHTOWER,
            "сигнальные огни: тревога расходится дальше"),

    /* —— Экономика III —— */
    LOGISTICS(3, 300, Map.of(Resource.WOOD, 50), List.of(ROADS), BuildingType.STOREHOUSE,
            "носильщики: больше груза в руках, дальше склад, выше потолки"),
    BLAST_FURNACE(3, 300, Map.of(Resource.STONE, 60, Resource.IRON, 4), List.of(IRONWORKING), BuildingType.FORGE,
            "домна: железа из шахт заметно больше"),
    MASONS_GUILD(3, 300, Map.of(Resource.STONE, 60), List.of(STONECUTTING), null,
            "гильдия каменщиков: ремонт вдвое быстрее"),

    /* —— Знание III —— */
    HERALDRY(3, 300, Map.of(Resource.WOOD, 40), List.of(CEREMONIES), null,
            "знамёна: репутация растёт быстрее, паники меньше"),

    /* —— Поселение III —— */
    GARRISON(3, 300, Map.of(Resource.IRON, 8), List.of(DISCIPLINE), BuildingType.BARRACKS,
            "гарнизон: больше стражи в казарме и на постах"),
    GUILD_CHARTER(3, 300, Map.of(Resource.FOOD, 40), List.of(DIPLOMACY), null,
            "устав гильдии: гильдия строится раньше, награды щедрее"),

    /* —— Архитектура II —— */
    MONUMENTS(4, 450, Map.of(Resource.STONE, 120), List.of(ARCHITECTURE), null,
            "монументы: гиганты планируются раньше и растут быстрее"),

    /* —— Паладины II —— */
    CONSECRATION(4, 450, Map.of(Resource.FOOD, 60, Resource.IRON, 6), List.of(SANCTITY), null,
            "освящение: алтарь 4 уровня, чинится быстрее, лечит дальше"),

    /* —— Корона — вершина монументальной цепочки тира 5 —— */
    CROWN(5, 700, Map.of(Resource.IRON, 40, Resource.STONE, 150),
            List.of(CITADEL, MONUMENTS, HERALDRY), BuildingType.KEEP,
            "корона: эпоха королевства, алтарь 5 уровня, +4 жителя"),

    /**
     * Lists both MASONRY and FORTIFICATION, although FORTIFICATION itself requires MASONRY. The
     * requires list is a plain list, so nothing here derives transitive prerequisites.
     */
    EARTHWORKS(2, 150, Map.of(Resource.STONE, 40), List.of(MASONRY, FORTIFICATION), BuildingType.WALL,
            "земляные работы: ров вокруг стены с гатями напротив ворот"),
    APPRENTICESHIP(2, 150, Map.of(Resource.FOOD, 20), List.of(), null,
            "ученичество: жители набирают опыт ремесла на четверть быстрее"),
    COUNCIL(3, 300, Map.of(Resource.FOOD, 40), List.of(CEREMONIES), BuildingType.LIBRARY,
            "совет: советник старейшины из учёных, наука копится быстрее"),
    ARCHIVES(3, 300, Map.of(Resource.WOOD, 40), List.of(SCRIPTORIUM), BuildingType.LIBRARY,
            "архив: хранитель архива в библиотеке, наука не пропадает"),
    SHIELD_WALL(3, 280, Map.of(Resource.IRON, 12), List.of(DISCIPLINE, IRON_ARMOR), BuildingType.BARRACKS,
            "стена щитов: стража тоже носит щиты, удары спереди вполсилы"),
    VETERANS(3, 320, Map.of(Resource.FOOD, 40), List.of(ELITE_GUARD), BuildingType.BARRACKS,
            "ветераны: бойцам +6 здоровья и +1 брони за ранг, рыцари 5-го ранга в алмазных шлемах"),
    DEEP_MINING(3, 300, Map.of(Resource.IRON, 16), List.of(MINING, BLAST_FURNACE), BuildingType.MINE,
            "глубинная шахта: шахта 3-го уровня находит незеритовый лом"),
    ARTEL(2, 180, Map.of(Resource.WOOD, 30), List.of(SCAFFOLDING), null,
            "артель: ещё один строитель, кладка на четверть быстрее"),
    ARMOURY(3, 320, Map.of(Resource.IRON, 18), List.of(IRON_WEAPONS), BuildingType.FORGE,
            "оружейная: рыцари и капитан получают алмазные мечи бесплатно, без трат самоцветов"),
    DRILL(3, 260, Map.of(Resource.FOOD, 30), List.of(DISCIPLINE), BuildingType.BARRACKS,
            "муштра: отряд набирает опыт в полтора раза быстрее"),
    BALLISTICS(3, 280, Map.of(Resource.WOOD, 30), List.of(MARKSMANSHIP), BuildingType.ARCHERY_RANGE,
            "баллистика: стрелы лучников бьют на 30% больнее"),
    FIELD_MEDICINE(2, 180, Map.of(Resource.FOOD, 25), List.of(MEDICINE), BuildingType.INFIRMARY,
            "полевая медицина: лекари лечат на 50% больше здоровья за приём"),
    STEWARDSHIP(2, 160, Map.of(Resource.WOOD, 35), List.of(GRANARIES), BuildingType.STOREHOUSE,
            "домоводство: склады и бочки вмещают на 25% больше"),
    CARTOGRAPHY(3, 260, Map.of(Resource.WOOD, 30), List.of(EXPANSION), null,
            "картография: разведчики уходят от дома в полтора раза дальше"),
    TERRACING(2, 150, Map.of(Resource.STONE, 30), List.of(ROADS), null,
            "террасы: засыпка ям и мощение дорог за обход — в полтора раза больше за раз"),
    TEMPERING(3, 340, Map.of(Resource.IRON, 20), List.of(IRON_ARMOR, BLAST_FURNACE), BuildingType.FORGE,
            "закалка стали: отряду ещё +2 брони"),
    /**
     * Every one of the eight constants that requiresDoctrine maps to a doctrine also lists
     * DOCTRINES in its requires list. In the shown switch, each doctrine gets exactly two of them.
     */
    DOCTRINES(3, 300, Map.of(Resource.FOOD, 30, Resource.IRON, 8), List.of(DISCIPLINE), BuildingType.BARRACKS,
            "доктрины: колония принимает военную доктрину по своему характеру"),
    /**
     * The doctrine named in parentheses in each of these notes matches the value requiresDoctrine
     * returns. For PHALANX that value is Doctrine.SHIELD_WALL.
     */
    PHALANX(4, 360, Map.of(Resource.IRON, 16), List.of(DOCTRINES, SHIELD_WALL), BuildingType.BARRACKS,
            "фаланга («Стена щитов»): щит спереди гасит и снаряды на 80%"),
    IRON_WALL(4, 380, Map.of(Resource.IRON, 24), List.of(DOCTRINES, IRON_ARMOR), BuildingType.FORGE,
            "железная стена («Стена щитов»): всем бойцам +1 брони"),
    FIRE_ARROWS(4, 340, Map.of(Resource.WOOD, 30), List.of(DOCTRINES, MARKSMANSHIP), BuildingType.ARCHERY_RANGE,
            "огненные стрелы («Град стрел»): каждая четвёртая стрела поджигает"),
    VOLLEY(4, 360, Map.of(Resource.WOOD, 40), List.of(DOCTRINES, MARKSMANSHIP), BuildingType.ARCHERY_RANGE,
            "залп («Град стрел»): лучники стреляют на 30% чаще"),
    AMBUSH(4, 340, Map.of(Resource.FOOD, 30), List.of(DOCTRINES), BuildingType.BARRACKS,
            "засада («Налётчики»): первый удар по цели в полтора раза сильнее"),
    PLUNDER(4, 320, Map.of(Resource.WOOD, 30), List.of(DOCTRINES), null,
            "грабёж («Налётчики»): добыча набега в полтора раза больше"),
    CONSCRIPTION(4, 320, Map.of(Resource.FOOD, 40), List.of(DOCTRINES, MILITIA), null,
            "воинская повинность («Ополчение»): потолок ополчения ещё +4"),
    DRILL_SERGEANTS(4, 340, Map.of(Resource.FOOD, 40), List.of(DOCTRINES, DRILL), BuildingType.BARRACKS,
            "сержанты («Ополчение»): опыт ополченцев в полтора раза быстрее"),
    /**
     * One of the constants whose cost uses GEMS; most costs draw only on wood, stone, food and
     * iron. Its requires list and building argument continue across lines, but the argument order
     * is the same.
     */
    SAPPER_CORPS(3, 360, Map.of(Resource.IRON, 24, Resource.GEMS, 4), List.of(TUNNELING, DISCIPLINE),
            BuildingType.BARRACKS,
            "сапёры-штурмовики: отряд с алмазными кирками пробивается к цели сквозь стены"),
    DESPERATION(4, 420, Map.of(Resource.FOOD, 60, Resource.IRON, 16), List.of(SAPPER_CORPS, VETERANS),
            BuildingType.BARRACKS,
            "ярость обречённых: чем меньше здоровья у алтаря, тем злее и быстрее бойцы"),
    /**
     * A cost with three resources. Map.of accepts up to ten key-value pairs, so larger costs would
     * need a different factory.
     */
    RELIEF_FORCE(4, 460, Map.of(Resource.FOOD, 80, Resource.IRON, 30, Resource.GEMS, 8),
            List.of(DESPERATION, GARRISON), BuildingType.KEEP,
            "подкрепление: при осаде алтаря из-за околицы приходит отряд во главе с генералом"),
    ALTAR_WARDENS(4, 480, Map.of(Resource.STONE, 120, Resource.IRON, 40, Resource.GEMS, 12),
            List.of(DESPERATION, CONSECRATION), BuildingType.KEEP,
            "стражи алтаря: на последней четверти здоровья у алтаря встают два железных голема"),
    /**
     * A tier-5 constant. Together with CROWN, these are the only two constants with tier 5 in the
     * enum.
     */
    GRIM_DEFENDERS(5, 720, Map.of(Resource.IRON, 80, Resource.GEMS, 40),
            List.of(RELIEF_FORCE, ALTAR_WARDENS, ELITE_GUARD), BuildingType.KEEP,
            "зловещие защитники: три вечных рыцаря в незерите держат пост у алтаря"),
    SPEARS(2, 170, Map.of(Resource.WOOD, 30, Resource.IRON, 4), List.of(), null,
            "копья: часть стражи становится копейщиками — каждый третий страж 2-го ранга и выше, а при «Стене щитов» и все на валу и у ворот; копьё бьёт на клетку дальше меча и осаживает рывок конницы и зверья, остальные остаются с мечами"),
    SEAFARING(2, 180, Map.of(Resource.WOOD, 40), List.of(), null,
            "мореходство: колония заводит рыбаков — ловят рыбу у воды и пополняют запас еды"),
    QUARRYING(3, 320, Map.of(Resource.STONE, 60), List.of(IRONWORKING), BuildingType.QUARRY,
            "камнетёсы: добыча камня на 20% и железа ещё на 15% больше"),
    WAREHOUSES(3, 340, Map.of(Resource.WOOD, 80), List.of(STEWARDSHIP), BuildingType.STOREHOUSE,
            "пакгаузы: потолок дерева, камня и железа выше на 120"),
    BULWARKS(4, 480, Map.of(Resource.STONE, 140, Resource.IRON, 30), List.of(GARRISON, FORTIFICATION),
            BuildingType.KEEP,
            "бастионы: гарнизон вдвое больше — по два стража на казарму, донжон и замок"),
    SHARPSHOOTERS(4, 460, Map.of(Resource.IRON, 30, Resource.GEMS, 6), List.of(BALLISTICS), null,
            "меткие стрелки: стрелы лучников наносят ещё на 30% больше урона"),
    ADVENTURERS_GUILD(3, 300, Map.of(Resource.FOOD, 30, Resource.WOOD, 30), List.of(DIPLOMACY),
            BuildingType.ADVENTURERS_GUILD,
            "гильдия авантюристов: колония растит авантюристов — они тренируются, стерегут деревню и партиями зачищают подземелья"),
    GUILD_MENTORS(3, 260, Map.of(Resource.FOOD, 30), List.of(ADVENTURERS_GUILD), BuildingType.ADVENTURERS_GUILD,
            "наставники гильдии: авантюристы набирают боевой опыт в полтора раза быстрее"),
    ADVENTURER_GEAR(4, 360, Map.of(Resource.IRON, 24), List.of(ADVENTURERS_GUILD, IRONWORKING), BuildingType.FORGE,
            "снаряжение авантюриста: гильдия куёт авантюристам железное оружие и броню"),
    GUILD_RENOWN(4, 380, Map.of(Resource.FOOD, 50, Resource.GEMS, 4), List.of(ADVENTURERS_GUILD, GUILD_CHARTER),
            BuildingType.ADVENTURERS_GUILD,
            "слава гильдии: партии крупнее и заходят в подземелья глубже, награды за задания щедрее"),
    MONSTER_HUNTS(3, 300, Map.of(Resource.IRON, 8), List.of(ADVENTURERS_GUILD), BuildingType.ADVENTURERS_GUILD,
            "охота на чудовищ: гильдия выдаёт больше боевых заданий и заданий на зачистку подземелий"),
    GOLEM_CRAFT(3, 320, Map.of(Resource.IRON, 30, Resource.STONE, 40), List.of(IRONWORKING, IRON_ARMOR),
            BuildingType.FORGE,
            "големостроение: голем-мастер при кузне собирает из железа и тыквы железных големов на защиту деревни"),
    ALCHEMY(3, 300, Map.of(Resource.FOOD, 40, Resource.GEMS, 2), List.of(MEDICINE), null,
            "алхимия: зельевар при лечебнице или таверне варит запас зелий — бойцы пьют их в бою, лекарь бросает раненым"),

    VILLAGER_VISION(2, 200, Map.of(Resource.WOOD, 20, Resource.GEMS, 1), List.of(), null,
            "видение жителей (только Царь): жители в золотых шлемах из хранилища подчиняются командам сверху"),

    /* —— Общее —— */
    MERCENARIES(4, 340, Map.of(Resource.FOOD, 40, Resource.GEMS, 4), List.of(DISCIPLINE, DIPLOMACY),
            BuildingType.BARRACKS,
            "наёмники: за самоцвет новобранцы приходят на четверть чаще; ополчения по повинности нет"),
    /**
     * OPEN_MARKET and GUILD_SECRETS form an excluded pair, and their openness signs are +1 and -1.
     * The notes of both say the other is unavailable.
     */
    OPEN_MARKET(3, 280, Map.of(Resource.FOOD, 30, Resource.WOOD, 20), List.of(TRADE), BuildingType.MARKET,
            "открытый рынок: игроку торгуют на 15% дешевле, репутация растёт на четверть быстрее; тайн гильдии нет"),
    GUILD_SECRETS(3, 280, Map.of(Resource.WOOD, 30), List.of(SCRIPTORIUM), BuildingType.LIBRARY,
            "тайны гильдии: торговли с игроком нет, наука на 10% быстрее; открытого рынка нет"),
    ORTHODOXY(3, 260, Map.of(Resource.FOOD, 30), List.of(CEREMONIES), null,
            "единоверие: церемонии дают в полтора раза больше науки, паники меньше; терпимости нет"),
    TOLERANCE(3, 260, Map.of(Resource.FOOD, 30), List.of(CEREMONIES), null,
            "терпимость: репутация чужаков растёт на четверть быстрее, алтарь даёт +1 науки; единоверия нет"),
    /**
     * HIGH_WALLS and FAR_ROADS exclude each other, with openness -1 and +1. Each note names the
     * other as unavailable.
     */
    HIGH_WALLS(3, 300, Map.of(Resource.STONE, 60), List.of(FORTIFICATION), BuildingType.WALL,
            "стены выше: стены, вышки и ров на 15% дешевле и планируются раньше; дорог дальше нет"),
    FAR_ROADS(3, 300, Map.of(Resource.WOOD, 40, Resource.STONE, 30), List.of(ROADS), null,
            "дороги дальше: обозы ходят на четверть дальше, караваны идут быстрее, рынок и склад планируются раньше; стен выше нет"),
    /**
     * The last constant, so it ends with a semicolon rather than a comma. A new constant appended
     * after it must take over the semicolon and turn this one back to a comma.
     */
    DIVERS(3, 280, Map.of(Resource.FOOD, 30, Resource.IRON, 4), List.of(MEDICINE, SEAFARING), BuildingType.INFIRMARY,
            "ныряльщики: отряд в стеклянных шлемах достаёт врага под водой на любой глубине, опытные дольше под водой и быстрее плавают; лучники бросают трезубцы");

    /** Тир исследования (1–5). */
    public final int tier;
    /** Цена в Науке. */
    public final int science;
    /** Стоимость в ресурсах. */
    public final Map<Resource, Integer> cost;
    /** Предыдущие исследования. */
    public final List<Research> requires;
    /** Требуемое здание (null — не требуется). */
    public final BuildingType requiresBuilding;
    /** Что откроет / что даст. */
    public final String note;

    /**
     * The constructor stores each argument as it is, without copying. Every constant passes Map.of
     * or List.of values, which are unmodifiable, so the public final fields cannot be changed
     * through their collections.
     */
    Research(int tier, int science, Map<Resource, Integer> cost, List<Research> requires,
             BuildingType requiresBuilding, String note) {
        this.tier = tier;
        this.science = science;
        this.cost = cost;
        this.requires = requires;
        // Null means the research needs no building. Of the constructor's arguments, only this one
        // is null for some constants.
        this.requiresBuilding = requiresBuilding;
        this.note = note;
    }

    /**
     * The key is built from the constant's name, so renaming a constant changes its key. For
     * example, ROADS gives "elnofen.research.roads".
     */
    public String translationKey() {
        return "elnofen.research." + name().toLowerCase(Locale.ROOT);
    }

    /**
     * For example, ROADS gives "elnofen.research.roads.desc".
     */
    public String descriptionKey() {
        // Reuses translationKey, so the two keys always share a stem. ALTAR_HEALING_II gives
        // "elnofen.research.altar_healing_ii.desc".
        return translationKey() + ".desc";
    }

    /** Военная технология ли. */
    public boolean isMilitary() {
        // Membership is an explicit list of constants. Any constant not named here, including a
        // newly added one, falls through to false.
        return switch (this) {
            case ARCHERY, LEATHER_ARMOR, STONE_WEAPONS, WATCH_NETWORK, FORTIFICATION,
                 IRON_WEAPONS, IRON_ARMOR, WAR_DRUMS, SIEGE, DISCIPLINE, MARKSMANSHIP, ELITE_GUARD,
                 FANATICISM, VENGEANCE, TUNNELING, WATER_DROP, CITADEL,
                 MILITIA, BEACON_FIRES, GARRISON, CONSECRATION, EARTHWORKS,
                 SHIELD_WALL, VETERANS,
                 ARMOURY, DRILL, BALLISTICS, TEMPERING,
                 DOCTRINES, PHALANX, IRON_WALL, FIRE_ARROWS, VOLLEY,
                 AMBUSH, PLUNDER, CONSCRIPTION, DRILL_SERGEANTS,
                 SAPPER_CORPS, DESPERATION, RELIEF_FORCE, ALTAR_WARDENS, GRIM_DEFENDERS,
                 SPEARS, INCENDIARIES, BULWARKS, SHARPSHOOTERS,
                 GOLEM_CRAFT, ALCHEMY, MERCENARIES, HIGH_WALLS, DIVERS -> true;
            // Every constant outside the list above, such as FARMING, ROADS or SETTLERS, is
            // non-military.
            default -> false;
        };
    }

    /** Знак оси открытость ↔ изоляция: {@code +1} — открытость,
     * {@code -1} — изоляция, {@code 0} — нейтрально. */
    public int openness() {
        // Most constants are neutral (0). Only the twelve named in the two cases below carry a
        // sign.
        return switch (this) {
            // Four of these pair with a -1 constant through exclusionsOf: MERCENARIES with
            // CONSCRIPTION, OPEN_MARKET with GUILD_SECRETS, TOLERANCE with ORTHODOXY, and
            // FAR_ROADS with HIGH_WALLS. TRADE's excluded partner PLUNDER is neutral.
            case DIPLOMACY, TRADE, GUILD_CHARTER, MERCENARIES, OPEN_MARKET, TOLERANCE, FAR_ROADS -> 1;
            // CONSCRIPTION is both an isolation research and a doctrine research, with LEVY below.
            case VENGEANCE, CONSCRIPTION, GUILD_SECRETS, ORTHODOXY, HIGH_WALLS -> -1;
            default -> 0;
        };
    }

    /** Доктрина, к которой относится исследование; {@link Doctrine#NONE} — вне доктрин. */
    public Doctrine requiresDoctrine() {
        // The Doctrine.SHIELD_WALL qualifier is needed because an unqualified SHIELD_WALL inside
        // this enum is the research constant of the same name.
        return switch (this) {
            case PHALANX, IRON_WALL -> Doctrine.SHIELD_WALL;
            case FIRE_ARROWS, VOLLEY -> Doctrine.ARROW_STORM;
            case AMBUSH, PLUNDER -> Doctrine.RAIDERS;
            case CONSCRIPTION, DRILL_SERGEANTS -> Doctrine.LEVY;
            // Constants not named in the cases above, including DOCTRINES itself, return NONE.
            default -> Doctrine.NONE;
        };
    }

    /** Исследования, взаимоисключающие с этим. */
    public List<Research> excludes() {
        // Indexes the ordinal table, so each call for a constant returns the same unmodifiable
        // list. PLUNDER gives [AMBUSH, TRADE] and ROADS gives an empty list, never null. The first
        // call triggers the build of the whole table.
        return Exclusions.BY_ORDINAL[ordinal()];
    }

    /** Взаимоисключающие исследования; вызывается один раз на константу из {@link Exclusions}. */
    private static List<Research> exclusionsOf(Research r) {
        // Every exclusion listed here is stated from both sides. PLUNDER lists AMBUSH and TRADE,
        // and each of those lists PLUNDER. CONSCRIPTION works the same way with DRILL_SERGEANTS
        // and MERCENARIES. A new pair needs both cases, or excludes() will report it from one side
        // only.
        return switch (r) {
            case FANATICISM -> List.of(FIELD_MEDICINE);
            case FIELD_MEDICINE -> List.of(FANATICISM);
            case CROP_ROTATION -> List.of(SELECTIVE_BREEDING);
            case SELECTIVE_BREEDING -> List.of(CROP_ROTATION);
            case MASONS_GUILD -> List.of(ARTEL);
            case ARTEL -> List.of(MASONS_GUILD);
            case ARMOURY -> List.of(TEMPERING);
            case TEMPERING -> List.of(ARMOURY);
            // The two researches of each doctrine exclude each other: PHALANX with IRON_WALL,
            // VOLLEY with FIRE_ARROWS, AMBUSH with PLUNDER, and CONSCRIPTION with DRILL_SERGEANTS.
            // Within a doctrine, only one of its pair can be taken.
            case PHALANX -> List.of(IRON_WALL);
            case IRON_WALL -> List.of(PHALANX);
            case VOLLEY -> List.of(FIRE_ARROWS);
            case FIRE_ARROWS -> List.of(VOLLEY);
            case AMBUSH -> List.of(PLUNDER);
            case PLUNDER -> List.of(AMBUSH, TRADE);
            case TRADE -> List.of(PLUNDER);
            case CONSCRIPTION -> List.of(DRILL_SERGEANTS, MERCENARIES);
            case DRILL_SERGEANTS -> List.of(CONSCRIPTION);
            case MERCENARIES -> List.of(CONSCRIPTION);
            case OPEN_MARKET -> List.of(GUILD_SECRETS);
            case GUILD_SECRETS -> List.of(OPEN_MARKET);
            case ORTHODOXY -> List.of(TOLERANCE);
            case TOLERANCE -> List.of(ORTHODOXY);
            case HIGH_WALLS -> List.of(FAR_ROADS);
            case FAR_ROADS -> List.of(HIGH_WALLS);
            // Constants without an exclusion share the empty List.of() result instead of a null
            // entry.
            default -> List.of();
        };
    }

    /** Таблица {@link #exclusionsOf} по ординалу, собранная один раз. */
    private static final class Exclusions {
        /**
         * Kept in a nested class so that the JVM initializes it only when excludes() first touches
         * BY_ORDINAL. By then every enum constant is already constructed, and class initialization
         * runs once even under concurrent first calls.
         */
        private static final List<Research>[] BY_ORDINAL = build();

        private static List<Research>[] build() {
            // values() returns a fresh array in declaration order. Because the table is rebuilt
            // from it at runtime, reordering or adding constants keeps the ordinals and slots
            // aligned.
            Research[] all = Research.values();
            @SuppressWarnings("unchecked")
            List<Research>[] table = new List[all.length];
            for (Research r : all) {
                // Each constant writes its own slot, so after the loop no slot is left null.
                table[r.ordinal()] = exclusionsOf(r);
            }
            return table;
        }
    }

    /**
     * Unlike valueOf, an unknown name returns null instead of throwing, and a null argument also
     * returns null, since equalsIgnoreCase(null) is false. "roads" and "Roads" both give ROADS.
     */
    public static Research byName(String name) {
        // A linear scan over a fresh values() array on each call. The first constant whose name
        // matches ignoring case wins.
        for (Research r : values()) {
            if (r.name().equalsIgnoreCase(name)) return r;
        }
        // Callers must handle null for names with no matching constant.
        return null;
    }
}
