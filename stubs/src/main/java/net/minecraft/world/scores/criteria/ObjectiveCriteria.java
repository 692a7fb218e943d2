// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.scores.criteria;

/** What feeds an objective; DUMMY is set only by commands and code. */
public class ObjectiveCriteria {
    public static final ObjectiveCriteria DUMMY = new ObjectiveCriteria("dummy", false);
    private final String name;
    private final boolean readOnly;

    public ObjectiveCriteria(String name, boolean readOnly) {
        this.name = name;
        this.readOnly = readOnly;
    }

    public String getName() { return name; }

    public boolean isReadOnly() { return readOnly; }

    public enum RenderType implements net.minecraft.util.StringRepresentable {
        INTEGER("integer"), HEARTS("hearts");

        private final String id;

        RenderType(String id) { this.id = id; }

        @Override
        public String getSerializedName() { return id; }
    }
}
