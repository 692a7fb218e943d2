/*
 * Holds a fixed list of class modules and finds the module for a given spec by scanning that list
 * in order.
 */
package ru.elnofen.core.player;

import java.util.List;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.cult.CultModule;
import ru.elnofen.core.player.spec.AssassinModule;
import ru.elnofen.core.player.spec.BeastmasterModule;
import ru.elnofen.core.player.spec.BerserkModule;
import ru.elnofen.core.player.spec.ElementalistModule;
import ru.elnofen.core.player.spec.KingModule;
import ru.elnofen.core.player.spec.NecromancerModule;
import ru.elnofen.core.player.spec.PaladinModule;
import ru.elnofen.core.player.spec.PathfinderModule;
import ru.elnofen.core.player.spec.SpyModule;
import ru.elnofen.core.player.spec.SummonerModule;
import ru.elnofen.core.player.spec.TsarModule;

/** Реестр модулей классов. */
public final class SpecModules {

    public static final List<SpecModule> ALL = List.of(
        new BerserkModule(), new PaladinModule(), new BeastmasterModule(),
        new PathfinderModule(), new AssassinModule(), new SpyModule(),
        new SummonerModule(), new NecromancerModule(), new ElementalistModule(),
        new KingModule(), new TsarModule(), new CultModule());

    private SpecModules() {}

    /**
     * Returns the first module in ALL whose spec() is the requested one, so list order decides
     * which module wins if two report the same spec. A null spec, or one that no listed module
     * reports, yields null.
     */
    @Nullable
    public static SpecModule of(@Nullable PlayerSpec spec) {
        if (spec == null) return null;
        for (SpecModule m : ALL) if (m.spec() == spec) return m;
        return null;
    }
}
