// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.scores;

public enum DisplaySlot implements net.minecraft.util.StringRepresentable {
    LIST("list"), SIDEBAR("sidebar"), BELOW_NAME("below_name");

    private final String name;

    DisplaySlot(String name) { this.name = name; }

    @Override
    public String getSerializedName() { return name; }
}
