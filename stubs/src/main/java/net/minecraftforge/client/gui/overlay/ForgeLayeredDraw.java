// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.client.gui.overlay;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.resources.Identifier;

/**
 * The HUD's ordered layers, in named stacks. Vanilla's own layers are only places to insert
 * after; the mods' layers are extracted in order.
 */
public class ForgeLayeredDraw {
    public static final Identifier PRE_SLEEP_STACK = Identifier.withDefaultNamespace("pre_sleep_stack");
    public static final Identifier HOTBAR_AND_DECOS = Identifier.withDefaultNamespace("hotbar_and_decorations");
    public static final Identifier CROSSHAIR = Identifier.withDefaultNamespace("crosshair");

    private record Entry(Identifier id, ForgeLayer layer) {}

    private final Map<Identifier, List<Entry>> stacks = new LinkedHashMap<>();

    public ForgeLayeredDraw() {
        List<Entry> pre = new ArrayList<>();
        pre.add(new Entry(CROSSHAIR, null));
        pre.add(new Entry(HOTBAR_AND_DECOS, null));
        stacks.put(PRE_SLEEP_STACK, pre);
    }

    /** Adds a layer right above another in a stack (at the top if the other is not there). */
    public ForgeLayeredDraw addAbove(Identifier stack, Identifier id, Identifier other, ForgeLayer layer) {
        List<Entry> list = stacks.computeIfAbsent(stack, k -> new ArrayList<>());
        int at = list.size();
        for (int i = 0; i < list.size(); i++) if (list.get(i).id().equals(other)) at = i + 1;
        list.add(at, new Entry(id, layer));
        return this;
    }

    public void extract(GuiGraphicsExtractor g, DeltaTracker delta) {
        for (List<Entry> list : stacks.values())
            for (Entry e : list) if (e.layer() != null) e.layer().extract(g, delta);
    }
}
