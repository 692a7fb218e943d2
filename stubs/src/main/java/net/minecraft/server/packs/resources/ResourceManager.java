// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.server.packs.resources;

import java.net.URL;
import java.util.Optional;
import net.minecraft.resources.Identifier;

/** Finds assets/<namespace>/<path> on the class path; the mod's own files come from pack "mod_resources". */
public class ResourceManager {
    public Optional<Resource> getResource(Identifier id) {
        String name = "assets/" + id.getNamespace() + "/" + id.getPath();
        URL url = ResourceManager.class.getClassLoader().getResource(name);
        if (url == null) return Optional.empty();
        return Optional.of(new Resource("minecraft".equals(id.getNamespace()) ? "vanilla" : "mod_resources", url));
    }
}
