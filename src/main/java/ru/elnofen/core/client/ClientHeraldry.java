package ru.elnofen.core.client;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.colony.Heraldry;

/** Avkodade {@link Heraldry}-märken som item-stackar, cachade per sträng. */
public final class ClientHeraldry {

    private ClientHeraldry() {}

    private static final int CACHE_MAX = 64;

    /**
     * Insertion-ordered, so the first key is the oldest entry added; reads do not refresh an
     * entry's position.
     */
    private static final Map<String, ItemStack> CACHE = new LinkedHashMap<>();

    /**
     * Märket som stack, eller {@link ItemStack#EMPTY} när inget märke finns, ingen värld
     * är laddad eller {@link Heraldry#decode} misslyckas.
     */
    public static ItemStack stack(@Nullable String heraldry) {
        if (heraldry == null || heraldry.isEmpty()) return ItemStack.EMPTY;
        var cached = CACHE.get(heraldry);
        if (cached != null) return cached;
        var mc = Minecraft.getInstance();
        // Nothing is cached without a world, so the mark is decoded again once a level exists.
        if (mc.level == null) return ItemStack.EMPTY;
        ItemStack stack;
        try {
            stack = Heraldry.decode(heraldry).item(mc.level.registryAccess());
        } catch (RuntimeException e) {
            // A failed decode is cached as EMPTY and is not retried until clear().
            stack = ItemStack.EMPTY;
        }
        if (CACHE.size() >= CACHE_MAX) CACHE.remove(CACHE.keySet().iterator().next()); // äldsta posten ut
        CACHE.put(heraldry, stack);
        return stack;
    }

    /** Returnerar sant om märket ritades. */
    public static boolean draw(GuiGraphicsExtractor gg, @Nullable String heraldry, int x, int y) {
        ItemStack stack = stack(heraldry);
        if (stack.isEmpty()) return false;
        gg.item(stack, x, y);
        return true;
    }

    /** Märkets textfärg, helt opak, eller fallback när inget märke finns. */
    public static int textColor(@Nullable String heraldry, int fallback) {
        if (heraldry == null || heraldry.isEmpty()) return fallback;
        // Decodes on every call; this method does not use the cache.
        return 0xFF000000 | Heraldry.decode(heraldry).textColor();
    }

    public static void clear() {
        CACHE.clear();
    }
}
