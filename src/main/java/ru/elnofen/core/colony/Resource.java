/*
 * Lists the colony resource kinds, each with a lowercase key that builds its translation key.
 * byKey resolves by that key or by the constant name ignoring case, and returns null when nothing
 * matches.
 */
package ru.elnofen.core.colony;

/**
 * Ресурсы колонии.
 */
public enum Resource {
    WOOD("wood"), STONE("stone"), FOOD("food"), IRON("iron"),
    /** Исследования (Наука). */
    SCIENCE("science"),
    GEMS("gems");

    public final String key;
    Resource(String key) { this.key = key; }
    public String translationKey() { return "elnofen.resource." + key; }

    public static Resource byKey(String s) {
        for (Resource r : values()) if (r.key.equals(s) || r.name().equalsIgnoreCase(s)) return r;
        return null;
    }
}
