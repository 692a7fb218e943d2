// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package com.mojang.authlib;

import java.util.UUID;

/** A player's id and name. */
public record GameProfile(UUID id, String name) {
}
