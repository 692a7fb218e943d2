package ru.elnofen.core;

import java.util.function.Supplier;

import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

import ru.elnofen.core.entity.WarVillager;

/**
 * Loader-specific registrations, supplied by the platform code.
 */
public final class WarPlatform {

    private WarPlatform() {}

    /** the altar block. */
    public static Supplier<Block> ALTAR_BLOCK;

    /** the villager entity type. */
    public static Supplier<EntityType<WarVillager>> WAR_VILLAGER;

    /** ticket type for chunk probes; may be left unset. */
    public static Supplier<TicketType> SITE_PROBE;

    /** The platform's probe ticket type, or PORTAL when none is set. */
    public static TicketType probeTicket() {
        // PORTAL is the fallback so callers always get a ticket type, even when the platform sets
        // none.
        return SITE_PROBE != null ? SITE_PROBE.get() : TicketType.PORTAL;
    }
}
