// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.scores;

import net.minecraft.network.chat.Component;
import net.minecraft.world.scores.criteria.ObjectiveCriteria;

public class Objective {
    private final Scoreboard scoreboard;
    private final String name;
    private final ObjectiveCriteria criteria;
    private Component displayName;
    private ObjectiveCriteria.RenderType renderType;
    private boolean displayAutoUpdate;

    public Objective(Scoreboard scoreboard, String name, ObjectiveCriteria criteria, Component displayName,
                     ObjectiveCriteria.RenderType renderType, boolean displayAutoUpdate) {
        this.scoreboard = scoreboard;
        this.name = name;
        this.criteria = criteria;
        this.displayName = displayName;
        this.renderType = renderType;
        this.displayAutoUpdate = displayAutoUpdate;
    }

    public Scoreboard getScoreboard() { return scoreboard; }
    public String getName() { return name; }
    public ObjectiveCriteria getCriteria() { return criteria; }
    public Component getDisplayName() { return displayName; }
    /**
     * Only stores the name; Minecraft's setter also tells the scoreboard that the objective
     * changed, as does its setRenderType.
     */
    public void setDisplayName(Component name) { this.displayName = name; }
    public ObjectiveCriteria.RenderType getRenderType() { return renderType; }
    public void setRenderType(ObjectiveCriteria.RenderType type) { this.renderType = type; }
    public boolean displayAutoUpdate() { return displayAutoUpdate; }
}
