package ru.elnofen.core.player;

import java.util.List;
import java.util.Map;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;

/** Один узел дерева. */
public record SkillNode(
    int id,
    Skills.Branch branch,
    int ring,           // кольцо дерева, от центра к краю
    float angle,        // угол узла на кольце
    String key,         // часть i18n-ключа: elnofen.skill.<key>.{name,desc}
    int cost,           // SP
    Mood glyph,         // значок узла
    List<Integer> prereqs, // id узлов-предшественников
    Map<Effect, Float> effects,
    // Класс, к которому относится узел; null — обычный узел ветки.
    @Nullable PlayerPath path,
    // Специализация, к которой относится узел, если есть.
    @Nullable PlayerSpec spec
) {
    /** Обычный узел ветки — без классовой привязки (path == null, spec == null). */
    public SkillNode(int id, Skills.Branch branch, int ring, float angle, String key, int cost,
                     Mood glyph, List<Integer> prereqs, Map<Effect, Float> effects) {
        // Used for ordinary branch nodes. Both class fields stay null.
        this(id, branch, ring, angle, key, cost, glyph, prereqs, effects, null, null);
    }

    /** Классовый узел. */
    public boolean classNode() { return path != null; }

    /** Цвет классового узла: spec берёт свой цвет, path — свой, иначе цвет ветки. */
    public int classColor() {
        // The spec color wins over the path color, and the path color wins over the branch color.
        return spec != null ? spec.color : path != null ? path.color : branch.color;
    }

    public String nameKey() { return "elnofen.skill." + key + ".name"; }
    public String descKey() { return "elnofen.skill." + key + ".desc"; }

    /** Эффект узла либо значение по умолчанию, если узел его не даёт. */
    public float effect(Effect e) {
        Float v = effects.get(e);
        // An absent effect returns the default. Use has() to tell that apart from an explicit
        // value equal to the default.
        return v != null ? v : e.defaultValue;
    }

    public boolean has(Effect e) { return effects.containsKey(e); }

    /** Узел-перекрёсток: у него несколько предшественников. */
    public boolean crossroad() { return prereqs.size() > 1; }

    /** Узел кольца характера (ring 7) без класса. */
    public boolean character() { return ring == 7 && path == null; }

    /** Узел кольца постройки (ring 8) без класса. */
    public boolean build() { return ring == 8 && path == null; }

    /** Узлы, взаимоисключающие с этим. */
    public List<Integer> rivals() { return Skills.rivals(id); }

    /** Что выдаёт узел, если выдаёт. */
    @Nullable
    public String grant() { return Skills.grantOf(id); }

    /**
     * Сколько узлов характера стоит над этим узлом по цепочке
     * единственных предшественников.
     */
    public int rank() {
        int r = 0;
        SkillNode n = this;
        // The walk goes up only through single-predecessor links. It stops at a crossroad, a root,
        // an unknown id, or a parent that is not a character node.
        while (n.prereqs.size() == 1) {
            SkillNode p = Skills.byId(n.prereqs.get(0));
            if (p == null || !p.character()) break;
            n = p;
            r++;
        }
        return r;
    }
}
