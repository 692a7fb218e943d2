// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.item;

/** The sixteen dye colours, in id order. */
public enum DyeColor implements net.minecraft.util.StringRepresentable {
    WHITE(0xFFFFFF), ORANGE(0xFF681F), MAGENTA(0xFF00FF), LIGHT_BLUE(0x9AC0CD), YELLOW(0xFFFF00), LIME(0xBFFF00),
    PINK(0xFF69B4), GRAY(0x808080), LIGHT_GRAY(0xD3D3D3), CYAN(0x00FFFF), PURPLE(0xA020F0), BLUE(0x0000FF),
    BROWN(0x8B4513), GREEN(0x00FF00), RED(0xFF0000), BLACK(0x000000);

    private static final DyeColor[] BY_ID = values();
    private final int textColor;

    DyeColor(int textColor) { this.textColor = textColor; }

    public int getId() { return ordinal(); }

    /** Ids out of range give WHITE. */
    public static DyeColor byId(int id) { return id >= 0 && id < BY_ID.length ? BY_ID[id] : WHITE; }

    @Override
    public String getSerializedName() { return name().toLowerCase(java.util.Locale.ROOT); }

    /** The RGB colour of sign text dyed this colour. */
    public int getTextColor() { return textColor; }
}
