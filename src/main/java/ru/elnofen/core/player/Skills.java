/*
 * Builds a static skill-tree catalog and answers queries against it. The static initializer
 * registers the eight branches' nodes through spine, side and cross. ClassNodes, CharacterNodes,
 * BuildNodes and every spec module are then called, and only after that are ALL, CHARACTER, BUILD
 * and the per-path and per-spec chains frozen. All lookups (byId, degrees, modifier, rivals,
 * grantOf) read the shared BY_ID, GRANTS and EXCLUSIVE maps, which registration fills. modifier
 * folds the effects of a player's unlocked ids into one value per effect, and selfCheck walks the
 * finished catalog and returns problem strings instead of throwing.
 */
package ru.elnofen.core.player;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumMap;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;

/**
 * Дерево навыков: кольца × секторы-ветки, требования узла — {@link SkillNode#prereqs()}.
 * Класс регистрирует узлы ({@link #node}), собирает их в {@link #ALL}, считает модификаторы
 * эффектов и проверяет целостность дерева ({@link #selfCheck()}).
 */
public final class Skills {

    /** Стоимость узла по кольцу (индекс — номер кольца, дальние кольца берут последнее значение). */
    public static final int[] COSTS = {1, 1, 2, 2, 3, 4};
    public static final int CURVE_BREAK = 30;
    public static final int FLAT_STEP = 450;
    /**
     * selfCheck requires the costs of the ordinary branch and crossroad nodes to add up to exactly
     * this. It also halves the skill points for this level to get the character-ring budget.
     */
    public static final int MAX_LEVEL = 160;
    /** Узлов в каждой обычной ветке. */
    public static final int NODES_PER_BRANCH = 9;
    public static final int SPEC_RING = 6;
    public static final int CHAR_RING = 7;
    public static final int BUILD_RING = 8;
    /**
     * CLASS_ID_FIRST, CHAR_ID_FIRST and BUILD_ID_FIRST are lower id bounds that registration does
     * not enforce. selfCheck only reports class, character or build nodes registered below them.
     */
    public static final int CLASS_ID_FIRST = 100;
    public static final int CHAR_ID_FIRST = 400;
    public static final int BOOK_ID_FIRST = 500;
    public static final int BUILD_ID_FIRST = 600;
    /** Узлов в ядре каждого Пути. */
    public static final int PATH_CORE_NODES = 3;
    /**
     * checkChain uses SPEC_RING_NODES and SPEC_RING_COST as the required length and total cost of
     * each specialization chain. PATH_CORE_NODES and PATH_CORE_COST play the same role for path
     * cores.
     */
    public static final int SPEC_RING_NODES = 4;
    public static final int PATH_CORE_COST = 4;
    public static final int SPEC_RING_COST = 8;
    /**
     * These are ids of nodes registered below: 15 is bodyguard, 22 intimidation, 27 war_cry, 69
     * firefighter, 79 hearth and 84 lodger. Renumbering one of those nodes means changing the
     * matching constant too.
     */
    public static final int BODYGUARD = 15;
    public static final int INTIMIDATION = 22;
    public static final int WAR_CRY = 27;
    public static final int FIREFIGHTER = 69;
    public static final int HEARTH = 79;
    public static final int LODGER = 84;
    /** Выведенные из оборота id: повторно их занимать нельзя. */
    public static final Set<Integer> RETIRED = Set.of(9, 10, 20, 29, 30, 36, 49, 50, 57, 58, 59, 60);

    /**
     * Holds every node keyed by id, with insertion order equal to registration order. ALL,
     * CHARACTER, BUILD and chain() all take their ordering from it.
     */
    private static final Map<Integer, SkillNode> BY_ID = new LinkedHashMap<>();
    /**
     * Maps a node id to a book key and is filled by requireGrant. A later call for the same id
     * replaces the earlier book.
     */
    private static final Map<Integer, String> GRANTS = new HashMap<>();
    /**
     * Maps a node id to its rivals and is filled by exclusive. Each value is an unmodifiable list
     * that never contains the node itself.
     */
    private static final Map<Integer, List<Integer>> EXCLUSIVE = new HashMap<>();

    /** Все узлы дерева в порядке регистрации. */
    public static final List<SkillNode> ALL;

    /** Узлы навыков персонажа. */
    public static final List<SkillNode> CHARACTER;

    /** Узлы кольца сборок. */
    public static final List<SkillNode> BUILD;

    /**
     * Filled once at the end of the static initializer with one chain per PlayerPath value.
     */
    private static final Map<PlayerPath, List<SkillNode>> PATH_NODES = new EnumMap<>(PlayerPath.class);

    /**
     * Filled once at the end of the static initializer with one chain per PlayerSpec value.
     */
    private static final Map<PlayerSpec, List<SkillNode>> SPEC_NODES = new EnumMap<>(PlayerSpec.class);

    static {
        // The local branch is reassigned before each block, so every call below a reassignment
        // belongs to that branch. In the SHADOW block the ids run 1..6, so each spine prereq
        // equals the previous node's id, and a prereq of 0 marks the ring-0 root.
        Branch branch = Branch.SHADOW;
        spine(1, branch, 0, "silent_step", Mood.EYE, 0, Effect.DETECTION_RATE, 0.8F, Effect.SNEAK_SPEED, 1.1F);
        spine(2, branch, 1, "sneaking", Mood.RUN, 1, Effect.SNEAK_SPEED, 1.25F, Effect.DETECTION_RATE, 0.7F);
        spine(3, branch, 2, "backstab", Mood.SKULL, 2, Effect.BACKSTAB_DAMAGE, 1.5F, Effect.NIGHT_STEALTH, 0.8F);
        spine(4, branch, 3, "night_hunter", Mood.MOON, 3, Effect.NIGHT_STEALTH, 0.4F);
        spine(5, branch, 4, "vanish", Mood.SMIRK, 4, Effect.VANISH_COOLDOWN, 1200.0F);
        spine(6, branch, 5, "ghost", Mood.CALM, 5, Effect.SEARCH_TIME, 0.35F, Effect.FORGET_ME, 1.0F);
        // A side node hangs off a node of its own branch. soft_boots needs silent_step (id 1),
        // costs 1 on ring 1 and sits at +18°, while dead_drop on ring 3 costs 2 and sits at −18°.
        side(7, branch, 1, "soft_boots", Mood.RUN, 1, Effect.DETECTION_RATE, 0.85F, Effect.EVIDENCE_RANGE, 0.5F,
                Effect.THEFT_WITNESS_RANGE, 0.5F);
        side(8, branch, 3, "dead_drop", Mood.NO, 3, Effect.SILENT_THEFT, 1.0F);
        branch = Branch.DIPLOMAT;
        // From here on, prereqs name ids directly: trader needs 11, village_friend needs 12 and so
        // on. A branch's ids therefore need not be consecutive.
        spine(11, branch, 0, "charm", Mood.LOVE, 0, Effect.REPUTATION_GAIN, 1.3F, Effect.GIFT_VALUE, 1.2F);
        spine(12, branch, 1, "trader", Mood.EMERALD, 11, Effect.TRADE_DISCOUNT, 0.85F, Effect.TRADE_FAVOUR, 1.3F);
        spine(13, branch, 2, "village_friend", Mood.WAVE, 12, Effect.ALLY_HELP, 1.0F, Effect.ALIBI, 1.0F);
        spine(14, branch, 3, "ambassador", Mood.YES, 13, Effect.REPUTATION_GAIN, 1.6F, Effect.REP_DECAY, 0.5F);
        spine(15, branch, 4, "bodyguard", Mood.GUARD, 14, Effect.BODYGUARD, 1.0F, Effect.ESCORT_TIME, 2.0F);
        spine(16, branch, 5, "patron", Mood.STAR, 15, Effect.QUEST_REWARD, 1.5F);
        side(17, branch, 1, "gifted", Mood.FLOWER, 11, Effect.GIFT_VALUE, 1.5F);
        side(18, branch, 3, "haggler", Mood.COIN, 12, Effect.TRADE_DISCOUNT, 0.75F);
        branch = Branch.WARLORD;
        spine(21, branch, 0, "tempering", Mood.STRONG, 0, Effect.DAMAGE_VS_VILLAGERS, 1.15F);
        spine(22, branch, 1, "intimidation", Mood.SHOCK, 21, Effect.INTIMIDATION, 1.0F,
                Effect.DAMAGE_VS_SOLDIERS, 1.1F);
        spine(23, branch, 2, "agility", Mood.ARROW, 22, Effect.ARROW_DODGE, 0.3F, Effect.SPEED_BONUS, 0.03F);
        spine(24, branch, 3, "arsonist", Mood.FLINT, 23, Effect.BLOCK_BREAK_SPEED_COLONY, 1.5F,
                Effect.BURNING_STRIKES, 1.0F);
        spine(25, branch, 4, "crusher", Mood.ALTAR, 24, Effect.ALTAR_DAMAGE, 2.0F, Effect.ALTAR_FORCE, 1.0F);
        spine(26, branch, 5, "triumphant", Mood.PARTY, 25, Effect.SPOILS, 2.0F, Effect.TROPHY_CAP, 1.5F);
        side(27, branch, 1, "war_cry", Mood.PUNCH, 22, Effect.WAR_CRY, 1.0F);
        side(28, branch, 3, "breaker", Mood.TNT, 22, Effect.BLOCK_BREAK_SPEED_COLONY, 1.3F,
                Effect.DAMAGE_VS_SOLDIERS, 1.3F);
        branch = Branch.ENGINEER;
        // ENGINEER ids are not in ring order (31, 37, 34, 39, 35, 40). Chain order comes from the
        // prereq links, and new ids must avoid both used ids and RETIRED.
        spine(31, branch, 0, "builders_eye", Mood.BUILD, 0, Effect.SEE_INTEGRITY, 1.0F, Effect.FIREFIGHTER, 1.5F);
        spine(37, branch, 1, "toolwright", Mood.GEAR, 31, Effect.TRAP_DAMAGE, 1.25F, Effect.MINING_SPEED, 0.05F);
        spine(34, branch, 2, "traps", Mood.TNT, 37, Effect.TRAP_DAMAGE, 1.5F);
        spine(39, branch, 3, "sapper", Mood.PICK, 34, Effect.BLOCK_BREAK_SPEED_COLONY, 1.4F, Effect.TRAP_RADIUS,
                1.5F);
        spine(35, branch, 4, "siege_master", Mood.GEAR, 39, Effect.BLOCK_BREAK_SPEED_COLONY, 2.0F);
        spine(40, branch, 5, "demolitionist", Mood.LAVA, 35, Effect.ALTAR_DAMAGE, 1.6F, Effect.ALTAR_FORCE, 1.0F);
        side(69, branch, 1, "firefighter", Mood.BUCKET, 31, Effect.FIREFIGHTER, 2.0F);
        side(70, branch, 3, "long_fuse", Mood.FLINT, 34, Effect.TRAP_RADIUS, 2.0F, Effect.TRAP_CREDIT, 1.0F);
        branch = Branch.HUNTER;
        spine(41, branch, 0, "tracker", Mood.ARROW, 0, Effect.MOB_RENOWN, 1.5F, Effect.ROAD_SPEED, 1.1F);
        spine(42, branch, 1, "exterminator", Mood.SWORD, 41, Effect.DAMAGE_VS_MOBS, 1.15F,
                Effect.MOB_KILL_REPUTATION, 1.25F);
        spine(43, branch, 2, "night_watch", Mood.MOON, 42, Effect.MOB_KILL_REPUTATION, 2.0F,
                Effect.DEFEND_VILLAGER, 2.0F);
        spine(44, branch, 3, "beast_bane", Mood.GUARD, 43, Effect.ALLY_HELP, 2.0F);
        spine(45, branch, 4, "trophy_hunter", Mood.STAR, 44, Effect.MOB_RENOWN, 2.5F, Effect.QUEST_MOB_COUNT,
                2.0F);
        spine(46, branch, 5, "march_warden", Mood.SWORD, 45, Effect.MOB_RENOWN, 3.0F, Effect.MOB_THREAT_RELIEF,
                3.0F, Effect.QUEST_MOB_COUNT, 3.0F);
        side(47, branch, 1, "snare", Mood.NO, 41, Effect.BOSS_RENOWN, 2.0F);
        side(48, branch, 3, "skinner", Mood.FOOD, 42, Effect.MOB_KILL_REPUTATION, 1.25F);
        branch = Branch.DEFENDER;
        spine(51, branch, 0, "on_guard", Mood.ALERT, 0, Effect.RAID_WARNING, 1.0F, Effect.ARROW_DODGE, 0.1F);
        spine(52, branch, 1, "shield_wall", Mood.GUARD, 51, Effect.DAMAGE_FROM_VILLAGERS, 0.85F,
                Effect.KNOCKBACK_RESIST, 0.05F);
        spine(53, branch, 2, "false_trail", Mood.QUESTION, 52, Effect.REPORT_DECAY, 0.5F);
        spine(54, branch, 3, "second_wind", Mood.HEAL, 53, Effect.SIEGE_RESOLVE, 1.0F);
        spine(55, branch, 4, "castellan", Mood.HOUSE, 54, Effect.NO_LOOT, 1.0F, Effect.REPEL_BREAK, 1.0F);
        spine(56, branch, 5, "iron_will", Mood.STRONG, 55, Effect.REPEL_BREAK, 2.0F);
        side(71, branch, 1, "bell_ear", Mood.BELL, 51, Effect.BELL_HEARING, 1.0F);
        side(72, branch, 3, "holdfast", Mood.STOP, 54, Effect.SIEGE_RESOLVE, 2.0F);
        branch = Branch.LORE;
        spine(73, branch, 0, "rumours", Mood.THINK, 0, Effect.INTEL_LEVEL, 1.0F, Effect.RUMOUR_RANGE, 1.5F);
        spine(32, branch, 1, "cartographer", Mood.BOOK, 73, Effect.INTEL_LEVEL, 1.0F, Effect.RUMOUR_RANGE, 1.75F);
        spine(33, branch, 2, "spy", Mood.EYE, 32, Effect.INTEL_LEVEL, 1.0F, Effect.RESEARCH_THEFT, 1.0F);
        spine(74, branch, 3, "chronicler", Mood.BOOK, 33, Effect.EPOCH_RENOWN, 2.0F, Effect.LIBRARY_RENOWN, 2.0F);
        spine(75, branch, 4, "insight", Mood.SURPRISED, 74, Effect.INTEL_LEVEL, 1.0F, Effect.TENSION_SENSE, 1.0F);
        spine(76, branch, 5, "oracle", Mood.STAR, 75, Effect.WAR_NEWS, 1.0F, Effect.RAID_WARNING, 1.0F);
        side(77, branch, 1, "bookworm", Mood.BOOK, 73, Effect.LIBRARY_RENOWN, 1.5F);
        side(38, branch, 3, "archivist", Mood.BOOK, 33, Effect.ARCHIVE, 1.0F);
        branch = Branch.WAYFARER;
        spine(78, branch, 0, "roadwise", Mood.RUN, 0, Effect.ROAD_SPEED, 1.15F, Effect.SAFE_FALL, 1.0F);
        spine(19, branch, 1, "guild_favour", Mood.STAR, 78, Effect.GUILD_RANK, 1.0F);
        spine(79, branch, 2, "hearth", Mood.HOUSE, 19, Effect.HEARTH, 1.0F);
        spine(80, branch, 3, "passport", Mood.DOOR, 79, Effect.BRIBE_TIME, 2.0F);
        spine(81, branch, 4, "caravaneer", Mood.EMERALD, 80, Effect.TRADE_FAVOUR, 2.0F);
        spine(82, branch, 5, "homestead", Mood.HOUSE, 81, Effect.FRIEND_THRESHOLD, 0.75F);
        side(83, branch, 1, "wayfinder", Mood.QUESTION, 78, Effect.LOST_SENSE, 1.0F);
        side(84, branch, 3, "lodger", Mood.SLEEP, 79, Effect.LODGER, 1.0F);
        // перекрёстки кольца 5: узел требует по узлу из двух разных веток
        cross(61, Branch.SHADOW, "nightblade", Mood.SKULL, 4, 13, Effect.BACKSTAB_DAMAGE, 1.25F, Effect.DETECTION_RATE,
                0.85F);
        // Each crossroad costs costForRing(5) = COSTS[5] = 4, so the eight crossroads add 32
        // points. The other 128 of MAX_LEVEL come from 8 branches, each with 6 spine nodes
        // (1+1+2+2+3+4 = 13) and 2 side nodes (1+2 = 3).
        cross(62, Branch.DIPLOMAT, "merchant_prince", Mood.EMERALD, 14, 21, Effect.RENOWN_GAIN, 1.35F,
                Effect.TRADE_DISCOUNT, 0.7F);
        cross(63, Branch.WARLORD, "siege_engineer", Mood.TNT, 24, 34, Effect.BLOCK_BREAK_SPEED_COLONY, 1.6F,
                Effect.TRAP_DAMAGE, 2.0F);
        // trapper is registered under ENGINEER but requires traps (34, ENGINEER) and beast_bane
        // (44, HUNTER). The branch argument decides which branch's count and sector the node
        // joins.
        cross(67, Branch.ENGINEER, "trapper", Mood.ARROW, 34, 44, Effect.TRAP_CREDIT, 1.0F, Effect.DAMAGE_VS_MOBS,
                1.15F, Effect.MOB_THREAT_RELIEF, 2.0F);
        cross(65, Branch.HUNTER, "beastmaster", Mood.GUARD, 44, 52, Effect.DAMAGE_VS_MOBS, 1.25F, Effect.ALLY_RADIUS,
                1.5F);
        cross(64, Branch.DEFENDER, "spymaster", Mood.EYE, 54, 33, Effect.INTEL_LEVEL, 1.0F, Effect.REPORT_DECAY, 0.35F);
        cross(68, Branch.LORE, "wandering_sage", Mood.THINK, 74, 80, Effect.DIALOG_RANGE, 4.0F, Effect.RUMOUR_RANGE,
                2.0F);
        // night_warden closes the ring by requiring passport (80, WAYFARER) and backstab (3,
        // SHADOW), wrapping from the last branch back to the first.
        cross(66, Branch.WAYFARER, "night_warden", Mood.MOON, 80, 3, Effect.DARK_STEALTH, 0.5F,
                Effect.DAMAGE_FROM_VILLAGERS, 0.8F);
        // These registries call back into node while Skills is still initialising. ALL, CHARACTER
        // and BUILD are not yet assigned at this point, so a read from another class during
        // registration would see null.
        ClassNodes.register();
        CharacterNodes.register();
        BuildNodes.register();
        // The result of nodes() is ignored; the call is made only for its side effects. It must
        // stay before the catalog lists below, or anything it registers is missing from them.
        for (SpecModule module : SpecModules.ALL) {
            module.nodes();
        }

        // Ядро Пути — узлы пути без специализации, выстроенные цепочкой от корня.
        for (PlayerPath p : PlayerPath.values()) {
            // Branch nodes are registered with a null path, so comparing against a non-null p
            // keeps them out. chain then orders the matches from their root.
            PATH_NODES.put(p, chain(n -> n.path() == p && n.spec() == null));
        }
        for (PlayerSpec s : PlayerSpec.values()) {
            // Every node carrying this spec joins the chain whatever its path. selfCheck
            // separately reports a spec whose path differs from the node's.
            SPEC_NODES.put(s, chain(n -> n.spec() == s));
        }

        // Неизменяемые списки каталога в порядке регистрации.
        List<SkillNode> character = new ArrayList<>();
        // Two passes over BY_ID keep both lists in registration order. A node flagged both
        // character and build would appear in both lists.
        for (SkillNode n : BY_ID.values()) {
            if (n.character()) character.add(n);
        }
        CHARACTER = Collections.unmodifiableList(character);
        List<SkillNode> build = new ArrayList<>();
        for (SkillNode n : BY_ID.values()) {
            if (n.build()) build.add(n);
        }
        BUILD = Collections.unmodifiableList(build);
        // ALL is a copy, so a node registered later through node lands in BY_ID and byId but not
        // in ALL.
        ALL = Collections.unmodifiableList(new ArrayList<>(BY_ID.values()));
    }

    private Skills() {
    }

    /** Стоимость узла по кольцу: {@code COSTS[кольцо]}, кольцо зажато в границы массива. */
    public static int costForRing(int ring) {
        // The ring is clamped into 0..COSTS.length-1 before indexing. Ring 7 therefore costs
        // COSTS[5] = 4, and a negative ring costs COSTS[0] = 1 instead of throwing.
        return COSTS[Math.min(Math.max(0, ring), COSTS.length - 1)];
    }

    /**
     * A spine node sits on the branch axis (angle 0) and takes its cost from its ring. A prereq of
     * 0 means no prerequisite, so id 0 can never be named as a spine's requirement.
     */
    private static void spine(int id, Branch branch, int ring, String key, Mood glyph,
                              int prereq, Object... effectFactors) {
        node(id, branch, ring, 0.0F, key, costForRing(ring), glyph,
                prereq == 0 ? List.of() : List.of(prereq), effectFactors);
    }

    /** Боковой узел: на кольце 1 смещён на +18° от оси ветки, на остальных — на −18°. */
    private static void side(int id, Branch branch, int ring, String key, Mood glyph,
                             int prereq, Object... effectFactors) {
        // Unlike spine, the prereq is always wrapped, even 0, so a side node always has exactly
        // one prerequisite.
        node(id, branch, ring, ring == 1 ? 18.0F : -18.0F, key, costForRing(ring),
                glyph, List.of(prereq), effectFactors);
    }

    /** Перекрёсток кольца 5: требует узел своей ветки и узел соседней, стоит на +22,5° от оси. */
    private static void cross(int id, Branch branch, String key, Mood glyph,
                              int prereqA, int prereqB, Object... effectFactors) {
        // The two prereqs keep the order given, and that order is part of the duplicate signature
        // built in selfCheck.
        node(id, branch, 5, 22.5F, key, costForRing(5), glyph,
                List.of(prereqA, prereqB), effectFactors);
    }

    private static void node(int id, Branch branch, int ring, float angle, String key, int cost,
                             Mood glyph, List<Integer> prereqs, Object... effectFactors) {
        // This overload is for branch-tree nodes: it passes a null path and spec, which keeps
        // these nodes out of the path and spec chains.
        node(id, branch, ring, angle, key, cost, glyph, prereqs, null, null, effectFactors);
    }

    /**
     * Публикация узла в дерево. Эффекты передаются парами «{@link Effect}, число». Повтор занятого
     * или выведенного из оборота id — ошибка.
     */
    static void node(int id, Branch branch, int ring, float angle, String key, int cost,
                     Mood glyph, List<Integer> prereqs, PlayerPath path,
                     PlayerSpec spec, Object... effectFactors) {
        // EnumMap keeps effects in Effect declaration order, so the map text used in selfCheck's
        // duplicate signature does not depend on argument order. If an effect is repeated, the
        // later value wins.
        Map<Effect, Float> effects = new EnumMap<>(Effect.class);
        // Arguments are read as (Effect, Number) pairs; for six arguments, i takes 0, 2 and 4. A
        // trailing unpaired element is not read, and a wrong type fails with ClassCastException.
        for (int i = 0; i + 1 < effectFactors.length; i += 2) {
            effects.put((Effect) effectFactors[i], ((Number) effectFactors[i + 1]).floatValue());
        }
        // List.copyOf and the unmodifiable map view stop the node's prereqs and effects from being
        // changed through the record. List.copyOf also rejects null elements.
        SkillNode node = new SkillNode(id, branch, ring, angle, key, cost, glyph,
                List.copyOf(prereqs), Collections.unmodifiableMap(effects), path, spec);
        // The test catches both a reused id (put returned the previous node) and an id listed in
        // RETIRED, such as 9. When thrown during the static initializer, the exception makes
        // Skills fail to initialise.
        if (BY_ID.put(id, node) != null || RETIRED.contains(id)) {
            throw new IllegalStateException("elnofen: узел " + id + " (" + key + ") повторяет занятый или отставной id");
        }
    }

    /** Отметить, что узел {@code id} открывается книгой {@code bookKey}. */
    static void requireGrant(int id, String bookKey) {
        // selfCheck requires every book key known to Books to appear here at least once.
        GRANTS.put(id, bookKey);
    }

    /** Ключ книги, открывающей узел, либо {@code null}. */
    public static @Nullable String grantOf(int id) {
        return GRANTS.get(id);
    }

    /** Группа взаимоисключения: каждый узел группы получает остальных в соперники. */
    static void exclusive(int... ids) {
        // Each id in the group gets a fresh list of all the other ids: for exclusive(601, 602,
        // 603), id 601 gets [602, 603]. A later group containing the same id replaces that id's
        // list instead of merging.
        for (int id : ids) {
            List<Integer> rivals = new ArrayList<>(ids.length - 1);
            for (int other : ids) {
                // Comparing by value drops every copy of the id itself, so a duplicate in ids
                // yields a shorter rivals list.
                if (other != id) {
                    rivals.add(other);
                }
            }
            EXCLUSIVE.put(id, Collections.unmodifiableList(rivals));
        }
    }

    /** Соперники взаимоисключения узла {@code id}; пусто, если узел ни с кем не делится. */
    public static List<Integer> rivals(int id) {
        return EXCLUSIVE.getOrDefault(id, List.of());
    }

    /** Соперник узла, уже взятый игроком, либо {@code null}, если выбор свободен. */
    public static @Nullable SkillNode rivalOwned(Collection<Integer> unlocked, SkillNode node) {
        // Rivals are checked in group order, and the first one found in unlocked is returned.
        for (int rival : rivals(node.id())) {
            if (unlocked.contains(rival)) {
                return BY_ID.get(rival);
            }
        }
        return null;
    }

    public static SkillNode byId(int id) {
        // Returns null for an id that was never registered.
        return BY_ID.get(id);
    }

    /** Угол узла на круге: узлы персонажа и сборок хранят его целиком, остальные — смещение от оси. */
    public static float degrees(SkillNode node) {
        if (!node.character() && !node.build()) {
            // Class nodes are offset from their path's centreDeg, and branch nodes from their
            // branch's sector centre. A WARLORD side node on ring 1 lands at 2 × 45 + 18 = 108°,
            // and the DIPLOMAT crossroad at 45 + 22.5 = 67.5°.
            return node.classNode() ? node.path().centreDeg + node.angle() : node.branch().degrees() + node.angle();
        }
        return node.angle();
    }

    public static List<SkillNode> pathNodes(PlayerPath p) {
        return PATH_NODES.getOrDefault(p, List.of());
    }

    /** Узлы специализации цепочкой от корня. */
    public static List<SkillNode> specNodes(PlayerSpec s) {
        return SPEC_NODES.getOrDefault(s, List.of());
    }

    /** Модификатор эффекта: значение по умолчанию, объединённое со значениями взятых узлов. */
    public static float modifier(Collection<Integer> unlocked, Effect effect) {
        // Starts from the effect's default and folds in each matching node with effect.combine, in
        // the iteration order of unlocked; ids with no registered node are skipped. If no unlocked
        // node has the effect, the default comes back unchanged, and an id listed twice is folded
        // twice.
        float value = effect.defaultValue;
        for (int id : unlocked) {
            SkillNode n = BY_ID.get(id);
            if (n != null && n.has(effect)) {
                value = effect.combine(value, n.effect(effect));
            }
        }
        return value;
    }

    /** Оболочка над {@link Progression#xpForLevel}. */
    public static int xpForLevel(int level) {
        return Progression.xpForLevel(level);
    }

    public static int levelFor(int renown) {
        return Progression.levelFor(renown);
    }

    /** Самопроверка дерева: возвращает список найденных проблем (пустой — всё в порядке). */
    public static List<String> selfCheck() {
        // coreTotal sums the costs of branch nodes only. seenPrereqs maps a prereqs-and-effects
        // signature to the last node id seen with it, and granted collects every effect any node
        // carries, for steps 6 and 7.
        List<String> problems = new ArrayList<>();
        int coreTotal = 0;
        Map<String, Integer> seenPrereqs = new HashMap<>();
        Map<Branch, Integer> branchCount = new EnumMap<>(Branch.class);
        Set<Effect> granted = EnumSet.noneOf(Effect.class);
        // 1) Структура каждого узла.
        for (SkillNode n : ALL) {
            // Effects are collected before the kind checks below, so character, build and class
            // nodes also count as granting their effects.
            granted.addAll(n.effects().keySet());
            if (n.effects().isEmpty()) {
                problems.add("узел " + n.key() + " без эффектов");
            }
            Set<Branch> branches = EnumSet.noneOf(Branch.class);
            for (int prereq : n.prereqs()) {
                SkillNode from = BY_ID.get(prereq);
                // A prereq naming the node itself is reported the same way as an unknown id. Only
                // existing prereqs contribute their branch to the crossroad test.
                if (from == null || prereq == n.id()) {
                    problems.add("узел " + n.key() + ": prereq " + prereq + " не существует");
                } else {
                    branches.add(from.branch());
                }
            }
            // The signature joins the prereq list text and the effect map text, so nodes with the
            // same prerequisites in the same order and equal effect values collide. put replaces
            // the stored id each time, so a third copy is reported against the second.
            String signature = n.prereqs() + "→" + n.effects();
            Integer dup = seenPrereqs.put(signature, n.id());
            if (dup != null) {
                problems.add("узлы " + BY_ID.get(dup).key() + " и " + n.key()
                        + " — дубли (тот же prereq и те же эффекты)");
            }
            // Character, build and class nodes each end their iteration with continue. Only branch
            // nodes therefore reach the cost total, the branch count and the crossroad test below.
            if (n.character()) {
                if (n.id() < CHAR_ID_FIRST) {
                    problems.add("узел персонажа " + n.key() + " с id " + n.id() + " < " + CHAR_ID_FIRST);
                }
                // A character node may have at most one prerequisite, which keeps its ranks a
                // single chain.
                if (n.prereqs().size() > 1) {
                    problems.add("узел персонажа " + n.key() + ": ранги — цепочка, а не перекрёсток");
                }
                continue;
            }
            if (n.build()) {
                if (n.id() < BUILD_ID_FIRST) {
                    problems.add("узел сборки " + n.key() + " с id " + n.id() + " < " + BUILD_ID_FIRST);
                }
                if (n.rivals().isEmpty()) {
                    problems.add("узел сборки " + n.key() + " без группы взаимоисключения");
                }
                if (!n.prereqs().isEmpty()) {
                    problems.add("узел сборки " + n.key() + ": предпосылок быть не должно");
                }
                continue;
            }
            if (n.classNode()) {
                if (n.id() < CLASS_ID_FIRST) {
                    problems.add("узел класса " + n.key() + " с id " + n.id() + " < " + CLASS_ID_FIRST);
                }
                // A node with a spec must belong to the same path as that spec; nodes without a
                // spec skip this test.
                if (n.spec() != null && n.spec().path != n.path()) {
                    problems.add("узел " + n.key() + ": специализация " + n.spec() + " не из пути " + n.path());
                }
                continue;
            }
            coreTotal += n.cost();
            branchCount.merge(n.branch(), 1, Integer::sum);
            // Перекрёсток должен требовать узлы из разных веток.
            if (n.crossroad() && branches.size() < 2) {
                problems.add("перекрёсток " + n.key() + " требует узлы из одной ветки");
            }
        }
        // 2) Сумма цен обычных узлов равна MAX_LEVEL.
        if (coreTotal != MAX_LEVEL) {
            problems.add("сумма цен обычных узлов " + coreTotal + " != MAX_LEVEL " + MAX_LEVEL);
        }
        // 3) Паритет веток и наличие у каждой ветки родного Пути.
        for (Branch b : Branch.values()) {
            // Each branch needs exactly 9 nodes: 6 spine, 2 side and the crossroad registered
            // under it. A branch with no nodes shows 0 through getOrDefault.
            if (branchCount.getOrDefault(b, 0) != NODES_PER_BRANCH) {
                problems.add("ветка " + b + ": узлов " + branchCount.getOrDefault(b, 0) + ", а не " + NODES_PER_BRANCH);
            }
            boolean homed = false;
            for (PlayerPath p : PlayerPath.values()) {
                // homed becomes true if any path's home contains the branch; the loop does not
                // stop early.
                homed |= p.home.contains(b);
            }
            if (!homed) {
                problems.add("ветка " + b + " не родная ни одному пути");
            }
        }
        // 4) Ядра Путей.
        for (PlayerPath p : PlayerPath.values()) {
            // Each path core must be exactly 3 nodes costing 4 in total, linked as a chain, with
            // no ability-slot test.
            checkChain(problems, "путь " + p, pathNodes(p), PATH_CORE_NODES, PATH_CORE_COST, false);
        }
        // 5) Специализации: цепочка узлов со слотами и ровно 3 способности у открытых.
        for (PlayerSpec s : PlayerSpec.values()) {
            List<SkillNode> chain = specNodes(s);
            // Chain shape and cost are checked for every spec; locked specs skip only the ability
            // checks below.
            checkChain(problems, "специализация " + s, chain, SPEC_RING_NODES, SPEC_RING_COST, true);
            if (s.locked()) {
                continue;
            }
            List<Ability> abilities = Abilities.forSpec(s);
            if (abilities.size() != 3) {
                problems.add("специализация " + s + ": способностей " + abilities.size() + ", а не 3");
            }
            // Slots 1..3 must each hold an ability, on top of the count of 3 checked above.
            for (int slot = 1; slot <= 3; slot++) {
                if (Abilities.bySlot(s, slot) == null) {
                    problems.add("специализация " + s + ": нет способности в слоте " + slot);
                }
            }
        }
        // 6) Каждый эффект даёт хотя бы один узел.
        for (Effect e : Effect.values()) {
            if (!granted.contains(e)) {
                problems.add("эффект " + e + " не даёт ни один узел");
            }
        }
        // 7) Общие способности открываются эффектом какого-либо узла.
        for (Ability ability : Abilities.forSpec(null)) {
            Effect gate = Abilities.gate(ability);
            if (gate == null || !granted.contains(gate)) {
                problems.add("общая способность " + ability.id() + " без узла-ключа");
            }
        }
        // 8) Каждая книга открывает хотя бы один узел.
        for (String book : Books.keys()) {
            // Scans all grant values once per book, so a book that no requireGrant call names is
            // reported.
            if (GRANTS.values().stream().noneMatch(book::equals)) {
                problems.add("книга " + book + " не открывает ни одного узла");
            }
        }
        // These two checks append to the same list, so their problems come after those of the
        // numbered steps.
        checkCharacterRing(problems);
        checkExclusive(problems);
        return problems;
    }

    /** Группы взаимоисключения живут на кольце сборок, а связи соперников симметричны. */
    private static void checkExclusive(List<String> problems) {
        for (Map.Entry<Integer, List<Integer>> entry : EXCLUSIVE.entrySet()) {
            // exclusive does not check that ids exist, so any unknown id it recorded is reported
            // here.
            SkillNode n = BY_ID.get(entry.getKey());
            if (n == null) {
                problems.add("группа взаимоисключения ссылается на несуществующий узел " + entry.getKey());
                continue;
            }
            if (!n.build()) {
                problems.add("узел " + n.key() + " в группе взаимоисключения, но не на кольце сборок");
            }
            for (int rival : entry.getValue()) {
                if (!BY_ID.containsKey(rival)) {
                    problems.add("узел " + n.key() + ": соперник " + rival + " не существует");
                } else if (!rivals(rival).contains(n.id())) {
                    problems.add("узел " + n.key() + ": соперник " + BY_ID.get(rival).key()
                            + " не знает о нём (группа несимметрична)");
                }
            }
        }
    }

    /**
     * Кольцо персонажа: у каждого узла есть книга своего сектора, узлы семейств совпадают с книгой
     * семейства, ранги идут цепочкой внутри сектора, семейств не меньше 12, а их суммарная цена не
     * превышает половины очков навыков за 160 уровней.
     */
    private static void checkCharacterRing(List<String> problems) {
        int families = 0;
        int coreCost = 0;
        for (SkillNode n : CHARACTER) {
            // A null key is reported here and then also fails the predecessor comparison below,
            // because sameKey cannot be true.
            String key = n.grant();
            if (key == null) {
                problems.add("узел персонажа " + n.key() + " без книги активации своего сектора");
            }
            // A non-negative family marks a family node. It is counted, adds its cost to coreCost
            // and must carry exactly its family's book key.
            int family = CharacterNodes.family(n);
            if (family >= 0) {
                families++;
                coreCost += n.cost();
                Books.Book book = Books.byFamily(family);
                if (book == null || !book.key.equals(key)) {
                    problems.add("узел персонажа " + n.key() + ": книга " + key
                            + " не совпадает с книгой семейства " + family);
                }
            }
            // Root ranks have no predecessor to compare. Only the first prereq is examined;
            // selfCheck enforces the single-prereq rule.
            if (n.prereqs().isEmpty()) {
                continue;
            }
            SkillNode from = BY_ID.get(n.prereqs().get(0));
            boolean sameKey = from != null && from.grant() != null && from.grant().equals(key);
            // Same sector means the predecessor is a character node with an exactly equal stored
            // angle (float comparison) and the same book key.
            if (from == null || !from.character() || from.angle() != n.angle() || !sameKey) {
                problems.add("узел персонажа " + n.key() + ": предшественник не из того же сектора");
            }
        }
        if (families < 12) {
            problems.add("кольцо персонажа: узлов семейств " + families + ", а не ≥ 12");
        }
        // Integer division rounds the half down: if pointsForLevel(160) were 321, the budget would
        // be 160.
        int budget = Progression.pointsForLevel(MAX_LEVEL) / 2;
        if (coreCost > budget) {
            problems.add("кольцо персонажа: цена узлов семейств " + coreCost
                    + " больше половины очков навыков за 160 уровней (" + budget + ")");
        }
    }

    /** Цепочка: ровно {@code size} узлов, каждый требует предыдущего, сумма цен равна {@code total};
     *  при {@code slots} узел номер i открывает слот способности i. */
    private static void checkChain(List<String> problems, String label, List<SkillNode> chain, int size,
                                   int total, boolean slots) {
        // A wrong length is reported once and ends the check, so prereq, slot and cost problems
        // are not reported for that chain.
        if (chain.size() != size) {
            problems.add(label + ": узлов " + chain.size() + ", а не " + size);
            return;
        }
        int cost = 0;
        for (int i = 0; i < chain.size(); i++) {
            SkillNode n = chain.get(i);
            cost += n.cost();
            // Position 0 must have no prereqs, and position i must have exactly [id of position
            // i-1]. List.equals compares element by element.
            List<Integer> expect = i == 0 ? List.of() : List.of(chain.get(i - 1).id());
            if (!n.prereqs().equals(expect)) {
                problems.add(label + ": узел " + n.key() + " должен требовать " + expect + ", а требует " + n.prereqs());
            }
            // With slots on, every node from index 1 must carry an ABILITY_SLOTS value that rounds
            // to its index, such as 2.0F at index 2. The root is not tested.
            if (slots && i > 0 && Math.round(n.effect(Effect.ABILITY_SLOTS)) != i) {
                problems.add(label + ": узел " + n.key() + " должен открывать слот " + i);
            }
        }
        // For a spec chain of 4 nodes, for example, the costs must add up to exactly 8.
        if (cost != total) {
            problems.add(label + ": сумма цен " + cost + ", а не " + total);
        }
    }

    /** Узлы, прошедшие фильтр, в порядке цепочки от корня; не попавшие в цепочку идут в конце. */
    private static List<SkillNode> chain(Predicate<SkillNode> filter) {
        // Members keep registration order, which decides both which root is chosen and the order
        // of any leftovers.
        List<SkillNode> members = new ArrayList<>();
        for (SkillNode n : BY_ID.values()) {
            if (filter.test(n)) {
                members.add(n);
            }
        }
        List<SkillNode> ordered = new ArrayList<>();
        SkillNode current = null;
        // The root is the first member without prereqs. If there is none, current stays null, the
        // walk is skipped and all members come back in registration order.
        for (SkillNode n : members) {
            if (n.prereqs().isEmpty()) {
                current = n;
                break;
            }
        }
        SkillNode next;
        // The walk stops when no unplaced member names current as its single prereq, or once every
        // member is placed.
        for (; current != null && ordered.size() < members.size(); current = next) {
            ordered.add(current);
            next = null;
            for (SkillNode candidate : members) {
                // Only a member whose single prereq equals current continues the chain, and the
                // first one in registration order wins. A second child or a two-prereq node ends
                // up among the leftovers; members registered as C(prereq B), A(root), B(prereq A)
                // come out as A, B, C.
                if (!ordered.contains(candidate) && candidate.prereqs().size() == 1
                        && candidate.prereqs().get(0) == current.id()) {
                    next = candidate;
                    break;
                }
            }
        }
        for (SkillNode rest : members) {
            // Leftovers keep registration order; checkChain then reports them through its prereq
            // comparison.
            if (!ordered.contains(rest)) {
                ordered.add(rest);
            }
        }
        return Collections.unmodifiableList(ordered);
    }

    /** Ветка дерева: сектор круга со своим ключом и цветом. */
    public enum Branch {
        /**
         * Declaration order fixes each branch's sector at ordinal × 45°, so SHADOW sits at 0° and
         * WAYFARER at 315°.
         */
        SHADOW("shadow", -6587137),
        DIPLOMAT("diplomat", -11546497),
        WARLORD("warlord", -38323),
        ENGINEER("engineer", -11552513),
        HUNTER("hunter", -2051268),
        DEFENDER("defender", -8411431),
        LORE("lore", -3561106),
        WAYFARER("wayfarer", -7350072);

        /**
         * A lowercase identifier used to build nameKey.
         */
        public final String key;
        /** Цвет ветки (ARGB). */
        public final int color;

        Branch(String key, int color) {
            this.key = key;
            this.color = color;
        }

        public String nameKey() {
            // For SHADOW this yields elnofen.branch.shadow.
            return "elnofen.branch." + key;
        }

        /** Центр сектора ветки на окружности: сектора делят круг поровну в порядке объявления. */
        public float degrees() {
            // values() returns a fresh array on every call. With eight branches the step is 360 /
            // 8 = 45°.
            return ordinal() * (360f / values().length);
        }
    }
}
