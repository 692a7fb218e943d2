// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.permissions;

/** What a player or command source may do: here an operator level 0..4. */
public record PermissionSet(int level) {
    public static final PermissionSet NONE = new PermissionSet(0);

    public boolean hasLevel(int required) { return level >= required; }
}
