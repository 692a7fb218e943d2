package ru.elnofen.core;

/**
 * Debug logging switch: on when the ELNOFEN_DEBUG environment variable is set, used as
 * {@code if (Debug.ENABLED) LOGGER.info(...)}.
 */
public final class Debug {

    /**
     * Read once when the class loads, so setting the variable later has no effect.
     */
    public static final boolean ENABLED = System.getenv("ELNOFEN_DEBUG") != null;

    private Debug() {}
}
