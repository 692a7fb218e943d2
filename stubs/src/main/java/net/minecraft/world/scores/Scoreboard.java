// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.scores;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

/** Objectives, their display slots and each holder's scores. */
public class Scoreboard {
    private final Map<String, Objective> objectives = new LinkedHashMap<>();
    private final Map<DisplaySlot, Objective> displays = new EnumMap<>(DisplaySlot.class);
    private final Map<String, Map<Objective, int[]>> scores = new HashMap<>();

    public Objective getObjective(String name) { return objectives.get(name); }

    public java.util.Collection<Objective> getObjectives() { return objectives.values(); }

    /** numberFormat (how the score is drawn) is accepted and not kept. */
    public Objective addObjective(String name, ObjectiveCriteria criteria, Component displayName, ObjectiveCriteria.RenderType renderType,
                                  boolean displayAutoUpdate, Object numberFormat) {
        if (objectives.containsKey(name)) throw new IllegalArgumentException("An objective with the name '" + name + "' already exists!");
        Objective o = new Objective(this, name, criteria, displayName, renderType, displayAutoUpdate);
        objectives.put(name, o);
        return o;
    }

    public void removeObjective(Objective objective) {
        objectives.remove(objective.getName());
        displays.values().removeIf(o -> o == objective);
        for (Map<Objective, int[]> m : scores.values()) m.remove(objective);
    }

    public void setDisplayObjective(DisplaySlot slot, Objective objective) {
        if (objective == null) displays.remove(slot);
        else displays.put(slot, objective);
    }

    public Objective getDisplayObjective(DisplaySlot slot) { return displays.get(slot); }

    public ScoreAccess getOrCreatePlayerScore(ScoreHolder holder, Objective objective) {
        int[] cell = scores.computeIfAbsent(holder.getScoreboardName(), k -> new HashMap<>()).computeIfAbsent(objective, k -> new int[1]);
        return new ScoreAccess() {
            @Override
            public int get() { return cell[0]; }

            // In this stub, set only writes the shared cell that every access for this holder and
            // objective sees; Minecraft's Scoreboard also calls its score-changed hook when the
            // value changes, and nothing like that runs here.
            @Override
            public void set(int value) { cell[0] = value; }
        };
    }
}
