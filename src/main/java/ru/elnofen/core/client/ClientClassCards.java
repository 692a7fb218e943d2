/*
 * Builds a fixed set of card entries once, when the class loads: one path card for each PlayerPath
 * and, for each path, one spec card per spec that path lists. Entry passes each property to its
 * spec when one is set and to its path otherwise, so one code path renders both kinds of card.
 * lines() builds a card's text from translation keys and colours. It uses highlights() for a path
 * card's core line and appends any SpecCardExtension registered for a spec card. carouselPool()
 * turns the entries into weighted, repeated tickets and shuffles them with the caller's Random.
 */
package ru.elnofen.core.client;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.Random;

import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.EffectText;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.Rarity;
import ru.elnofen.core.player.SkillNode;
import ru.elnofen.core.player.Skills;

/**
 * Klasskortens register: ett vägkort per väg och ett klasskort per klass, med
 * kortens rader och karusellens dragningslistor.
 */
public final class ClientClassCards {

    private ClientClassCards() {}

    /** Extra rader som ett klasskort kan få registrerade utifrån. */
    public interface SpecCardExtension {
        /**
         * Called each time lines() builds a card for the registered spec; its rows go after the
         * ability rows and before the locked warning.
         */
        List<Component> extraLines();
    }

    private static final Map<PlayerSpec, SpecCardExtension> EXTENSIONS = new EnumMap<>(PlayerSpec.class);

    /**
     * Each spec holds at most one extension, so a later call for the same spec replaces the
     * earlier one instead of adding to it.
     */
    public static void register(PlayerSpec spec, SpecCardExtension extension) {
        EXTENSIONS.put(spec, extension);
    }

    /** Ett kort: ett vägkort när spec är null, annars ett klasskort. */
    public static final class Entry {

        public final PlayerPath path;
        public final @Nullable PlayerSpec spec;  // null = ett vägkort

        /**
         * Built once in the constructor from the spec's icon, or from the path's icon for a path
         * card.
         */
        public final ItemStack icon;

        Entry(PlayerPath path, @Nullable PlayerSpec spec) {
            this.path = path;
            this.spec = spec;
            this.icon = new ItemStack(spec != null ? spec.icon : path.icon);
        }

        /**
         * For a spec card this is the spec's position across all of PlayerSpec, not its index in
         * its path's list.
         */
        public int ordinal() {
            return spec != null ? spec.ordinal() : path.ordinal();
        }

        public int color() {
            return spec != null ? spec.color : path.color;
        }

        public Rarity rarity() {
            return spec != null ? spec.rarity : path.rarity;
        }

        /** Låst = kortet går inte att välja. */
        public boolean locked() {
            // A spec card checks only the spec's pickable(), not its path's, so an open spec under
            // a locked path still counts as unlocked.
            return spec != null ? !spec.pickable() : !path.pickable();
        }

        public MutableComponent name() {
            return Component.translatable(spec != null ? spec.nameKey() : path.nameKey());
        }

        public String descKey() {
            return spec != null ? spec.descKey() : path.descKey();
        }

        /** Texten under namnet: vägen för ett klasskort, raritetens namn för ett vägkort. */
        public MutableComponent caption() {
            return spec != null
                ? Component.translatable(path.nameKey())
                : Component.translatable(path.rarity.nameKey());
        }

    }

    /** Ett vägkort per väg, i vägarnas ordning. */
    private static final List<Entry> PATHS = new ArrayList<>();
    /**
     * Spec cards for each path, in the order that path's specs() returns them.
     */
    private static final Map<PlayerPath, List<Entry>> SPECS = new EnumMap<>(PlayerPath.class);

    static {
        // Cards are added in PlayerPath.values() order, so each card's index equals its path's
        // ordinal; pathEntry() depends on this.
        for (PlayerPath p : PlayerPath.values()) PATHS.add(new Entry(p, null));

        // Every path gets a list, even when it has no specs, so specs() returns an empty list for
        // such a path.
        for (PlayerPath p : PlayerPath.values()) {
            List<Entry> list = new ArrayList<>();
            for (PlayerSpec s : p.specs()) list.add(new Entry(p, s));
            SPECS.put(p, list);
        }
    }

    /**
     * Returns the registry's own list rather than a copy.
     */
    public static List<Entry> paths() {
        return PATHS;
    }

    public static List<Entry> specs(PlayerPath path) {
        return SPECS.getOrDefault(path, List.of());
    }

    public static Entry pathEntry(PlayerPath path) {
        // Indexes by ordinal, which works because PATHS was filled in declaration order.
        return PATHS.get(path.ordinal());
    }

    public static @Nullable Entry specEntry(@Nullable PlayerSpec spec) {
        if (spec == null) return null;
        // Searches only the list of spec.path and compares by identity; it returns null when that
        // list does not hold the spec.
        for (Entry e : specs(spec.path)) if (e.spec == spec) return e;
        return null;
    }

    /**
     * Example: a path weight of 50 gives 10 tickets; any weight below 10 still gets the minimum of
     * one.
     */
    private static final int CAROUSEL_WEIGHT_DIVISOR = 5;

    /**
     * Example: a spec weight of 25 gives 2 tickets, because integer division drops the remainder.
     */
    private static final int SPEC_CAROUSEL_WEIGHT_DIVISOR = 10;

    /**
     * Karusellens blandade lista: fas 0 drar vägkort, annars klasskorten för den valda
     * vägen. Varje kort får lotter efter sin vikt, minst en; tom lista faller tillbaka
     * på vägkorten.
     */
    public static List<Entry> carouselPool(int phase, @Nullable PlayerPath pickedPath, Random rng) {
        List<Entry> pool = new ArrayList<>();
        if (phase == 0) {
            // Låsta vägar får en enda lott
            for (Entry e : PATHS) {
                // Example: an unlocked path with weight 12 gets 12 / 5 = 2 tickets, and with
                // weight 3 it gets 0, raised to 1. A locked path gets 1 whatever its weight.
                int w = e.locked() ? 1 : Math.max(1, e.path.weight / CAROUSEL_WEIGHT_DIVISOR);
                for (int i = 0; i < w; i++) pool.add(e);
            }
        } else if (pickedPath != null) {
            for (Entry e : specs(pickedPath)) {
                // e.spec is set here because specs() holds only spec cards. Locked specs are
                // weighted like any others.
                int w = Math.max(1, e.spec.weight / SPEC_CAROUSEL_WEIGHT_DIVISOR);
                for (int i = 0; i < w; i++) pool.add(e);
            }
        }
        // Reached when the phase is not 0 and no path was picked, or when the picked path has no
        // specs; then each path card goes in once, locked cards included.
        if (pool.isEmpty()) pool.addAll(PATHS);
        // The order depends only on the passed Random, so a seeded Random gives the same order
        // each time.
        java.util.Collections.shuffle(pool, rng);
        return pool;
    }

    /** Demokort: härskarvägen. */
    public static boolean demo(@Nullable Entry entry) {
        // True for the ruler path card and for every spec card under that path.
        return entry != null && entry.path == PlayerPath.RULER;
    }

    /** Kortets rader: beskrivning, och för en väg hemgrenar och kärna, för en klass dess abilities. */
    public static List<Component> lines(Entry entry) {
        // Row order: demo tip, description, then the path or spec rows, then the locked warning
        // last.
        List<Component> lines = new ArrayList<>();
        if (demo(entry)) {
            lines.add(Component.translatable("elnofen.class.demo.tip")
                .withColor(0xFFC83C));
        }
        lines.add(Component.translatable(entry.descKey()).withColor(0xE6E9EC));
        if (entry.spec == null) {
            // Vägkort: flavour, hemmagrenarna och kärnan
            lines.add(Component.translatable(entry.path.flavourKey()).withColor(0x9AA0A8));
            // Home branches follow Skills.Branch declaration order, not the order of path.home,
            // and are joined by commas.
            MutableComponent home = Component.empty();
            boolean first = true;
            for (Skills.Branch b : Skills.Branch.values()) {
                if (entry.path.home.contains(b)) {
                    if (!first) home.append(Component.literal(", ").withColor(0x9AA0A8));
                    first = false;
                    // The mask keeps only the low 24 RGB bits of the branch colour and drops the
                    // top byte.
                    home.append(Component.translatable(b.nameKey()).withColor(b.color & 0xFFFFFF));
                }
            }
            lines.add(Component.translatable("elnofen.class.home", home).withColor(0x9AA0A8));
            MutableComponent core = Component.empty();
            boolean firstCore = true;
            // Highlights are joined with a middle dot. firstCore stays true only when highlights()
            // returned nothing.
            for (Component part : highlights(entry)) {
                if (!firstCore) core.append(Component.literal(" · ").withColor(0x9AA0A8));
                firstCore = false;
                core.append(part);
            }
            // With no highlights the core line is left out completely, not shown empty.
            if (!firstCore) {
                lines.add(Component.translatable("elnofen.class.core_line", core).withColor(0x9AA0A8));
            }
        } else {
            // Klasskort: abilities-raden, varje ability med sina värden, och tillbehörens rader
            lines.add(Component.translatable(entry.spec.abilitiesKey()).withColor(entry.spec.color & 0xFFFFFF));
            // Each ability row is its name, a dash and its stats, which are computed against the
            // skills currently unlocked on the client.
            for (Ability a : Abilities.forSpec(entry.spec)) {
                lines.add(Component.translatable(a.nameKey()).withColor(entry.spec.color & 0xFFFFFF)
                    .append(Component.literal(" — ")
                        .append(EffectText.abilityStats(a, ClientSkillsState.UNLOCKED))
                        .withColor(0x9AA0A8)));
            }
            SpecCardExtension ext = EXTENSIONS.get(entry.spec);
            if (ext != null) lines.addAll(ext.extraLines());
        }
        // Checked for both kinds of card and always appended last.
        if (entry.locked()) {
            lines.add(Component.translatable("elnofen.class.locked").withColor(0xFFC83C));
        }
        return lines;
    }

    private static final int HIGHLIGHTS = 3;

    /**
     * Kortets höjdpunkter, högst tre: för en klass delarna av abilities-raden, för en väg
     * namnen på vägens första noder.
     */
    public static List<Component> highlights(@Nullable Entry entry) {
        List<Component> out = new ArrayList<>();
        if (entry == null) return out;
        if (entry.spec != null) {
            // Example: a translated string "A · B ·  · C · D" splits into A, B, an empty part that
            // is skipped, C and D. Only A, B and C are kept.
            String s = Component.translatable(entry.spec.abilitiesKey()).getString();
            for (String part : s.split("·")) {
                String p = part.trim();
                if (!p.isEmpty() && out.size() < HIGHLIGHTS) {
                    out.add(Component.literal(p).withColor(entry.spec.color & 0xFFFFFF));
                }
            }
        } else {
            // Takes the names of the first three nodes in the order pathNodes returns them; the
            // loop keeps running but adds nothing after three.
            for (SkillNode n : Skills.pathNodes(entry.path)) {
                if (out.size() < HIGHLIGHTS) {
                    out.add(Component.translatable(n.nameKey()).withColor(entry.path.color & 0xFFFFFF));
                }
            }
        }
        return out;
    }

}
