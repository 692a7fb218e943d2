package ru.elnofen.core.structure;

import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;

/**
 * План постройки: блоки, именованные точки и разбивка на секции.
 *
 * @param blocks весь каркас и всё убранство.
 * @param points именованные точки для поведения: {@code "work"}, {@code "door"},
 *               {@code "gather"}, {@code "stall"}, {@code "board"} и т.д.
 * @param sections секции — отрезки списка блоков.
 */
public record StructurePlan(
    List<PlannedBlock> blocks,
    Map<String, java.util.List<net.minecraft.core.BlockPos>> points,
    int structuralCount,
    java.util.List<Section> sections
) {
    /** Секция: блоки {@code [from..to)} общего списка, с именем. */
    public record Section(String name, int from, int to) {
        /**
         * Half-open: from is included and to is not, so size is 0 when they are equal.
         */
        public int size() { return to - from; }
        public boolean contains(int i) { return i >= from && i < to; }
    }

    /** План без разбивки — одна секция на все блоки. */
    public StructurePlan(List<PlannedBlock> blocks, Map<String, java.util.List<net.minecraft.core.BlockPos>> points,
                         int structuralCount) {
        // blocks.size() is read once, so the section covers the list as it stands at construction.
        this(blocks, points, structuralCount, List.of(new Section("", 0, blocks.size())));
    }

    /** Точки с этой меткой; нет таких — пустой список. */
    public java.util.List<net.minecraft.core.BlockPos> points(String key) {
        // The empty default is immutable; callers must not add to it.
        return points.getOrDefault(key, java.util.List.of());
    }

    public net.minecraft.core.BlockPos firstPoint(String key) {
        java.util.List<net.minecraft.core.BlockPos> all = points(key);
        // Null when the label is absent, so callers must check.
        return all.isEmpty() ? null : all.get(0);
    }

    public int size() {
        return blocks.size();
    }

    /** Число секций. */
    public int sectionCount() {
        return sections.size();
    }

    /** Секция, в которую попадает блок с этим номером; за концом списка — последняя, иначе 0. */
    public int sectionOf(int blocksPlaced) {
        // Sections are scanned in order, so where they overlap the first one wins.
        for (int i = 0; i < sections.size(); i++) {
            if (sections.get(i).contains(blocksPlaced)) return i;
        }
        // Past the end counts as the last section. A negative index, or one falling in a gap
        // between sections, counts as section 0. With no sections at all the result is 0.
        return blocksPlaced >= size() ? Math.max(0, sections.size() - 1) : 0;
    }

    /** Секция по номеру; вне диапазона — весь план одной секцией. */
    public Section section(int i) {
        // Returns a new whole-plan section for an out-of-range index, so a bad index never throws.
        return i >= 0 && i < sections.size() ? sections.get(i) : new Section("", 0, size());
    }
}
