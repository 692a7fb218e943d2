// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.permissions;

/** A test of a permission set: here a minimum operator level. */
public record PermissionCheck(int requiredLevel) {
    public boolean check(PermissionSet permissions) { return permissions.hasLevel(requiredLevel); }
}
