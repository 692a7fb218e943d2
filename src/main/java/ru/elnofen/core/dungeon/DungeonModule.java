/*
 * Connects the dungeon subsystem to Forge through three parts: a deferred register for the two
 * chunk-ticket types, a common config file with load and reload hooks, and game-event listeners.
 * Each listener first checks for a server-side level or server player. It then hands the event to
 * the DungeonManager singleton, DungeonRaids or DungeonGuard, so the gameplay decisions live there
 * and this class only routes. register has to run with the mod bus before the tickets are used,
 * because the ticket getters resolve registry objects that exist only after that.
 */
package ru.elnofen.core.dungeon;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.RegistryObject;

import ru.elnofen.core.colony.TickProfile;

/**
 * Подключение подземелий к моду: реестр тикет-типов, конфиг и обработчики событий.
 */
public final class DungeonModule {
    /** Тикет-типы подземелий. */
    public static final DeferredRegister<TicketType> TICKET_TYPES = DeferredRegister.create(Registries.TICKET_TYPE, "elnofen");

    /** Тикет загрузки чанков на время постройки. */
    public static final RegistryObject<TicketType> DUNGEON_BUILD =
        TICKET_TYPES.register("dungeon_build", () -> new TicketType(300L, 2));
    /** Тикет загрузки чанков на время рейда. */
    public static final RegistryObject<TicketType> DUNGEON_RAID =
        TICKET_TYPES.register("dungeon_raid", () -> new TicketType(300L, 6));

    private DungeonModule() {
    }

    /**
     * Resolves the registry object, so it must not be called before the ticket types have been
     * registered on the mod bus.
     */
    public static TicketType ticket() {
        return DUNGEON_BUILD.get();
    }

    public static TicketType raidTicket() {
        return DUNGEON_RAID.get();
    }

    /**
     * Set before anything is attached, so a repeated register call returns at once instead of
     * attaching the deferred register, the config and every listener a second time.
     */
    private static boolean registered;

    /** Регистрация на шине мода; идемпотентно. */
    public static void register(BusGroup modBus, FMLJavaModLoadingContext context) {
        if (registered) {
            return;
        }
        registered = true;
        TICKET_TYPES.register(modBus);
        context.registerConfig(ModConfig.Type.COMMON, DungeonConfig.SPEC, "elnofen-dungeons.toml");
        // Config loading and reloading are both handled by DungeonConfig callbacks on the mod bus,
        // separate from the game-event buses used below.
        ModConfigEvent.Loading.getBus(modBus).addListener(DungeonConfig::onLoad);
        ModConfigEvent.Reloading.getBus(modBus).addListener(DungeonConfig::onReload);
        // серверный тик менеджера подземелий с замером времени
        var tickBus = TickEvent.ServerTickEvent.Post.BUS;
        // Runs after each server tick; the dungeon manager's time is measured between
        // TickProfile.start and end and reported under the label passed to end.
        tickBus.addListener(e -> { long t = TickProfile.start();
            DungeonManager.get().tick(e.server()); TickProfile.end("подземелья", t); });
        // остановка сервера
        ServerStoppingEvent.BUS.addListener(e -> DungeonManager.get().onServerStopping(e.getServer()));
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) DungeonManager.get().onPlayerLeave(p);
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer p) DungeonManager.get().onPlayerRespawn(p);
        });
        // смерть рейдера или моба подземелья; смерть игрока
        LivingDeathEvent.BUS.addListener(e -> {
            // Raider status is checked first, so a mob that also counts as a dungeon mob goes only
            // to DungeonRaids. The player branch is reached only when the dead entity is not a
            // Mob.
            if (e.getEntity() instanceof Mob mob && mob.level() instanceof ServerLevel sl) {
                if (DungeonMobs.isRaider(mob)) {
                    DungeonRaids.onMobDeath(sl, mob, e.getSource());
                } else if (DungeonMobs.isDungeonMob(mob)) {
                    DungeonManager.get().onMobDeath(sl, mob, e.getSource());
                }
            } else if (e.getEntity() instanceof ServerPlayer dead && dead.level() instanceof ServerLevel sl) {
                DungeonManager.get().onPlayerDeath(sl, dead);
            }
        });
        // мобы, загруженные с диска: рейдеры и мобы подземелья снова берутся на учёт
        EntityJoinLevelEvent.BUS.addListener(e -> {
            // Only entities restored from saved chunks are handled; freshly spawned mobs do not
            // pass through this listener.
            if (e.loadedFromDisk() && e.getLevel() instanceof ServerLevel sl && e.getEntity() instanceof Mob mob) {
                if (DungeonMobs.isRaider(mob)) {
                    DungeonRaids.onMobJoin(sl, mob);
                } else if (DungeonMobs.isDungeonMob(mob)) {
                    DungeonManager.get().onMobJoin(sl, mob);
                }
            }
        });
        // множитель скорости ломания блоков подземелья
        PlayerEvent.BreakSpeed.BUS.addListener(e -> {
            // Skipped when the event has no block position. The guard's factor multiplies the
            // speed other listeners may already have set, e.g. 4.0 with a factor of 0.25 becomes
            // 1.0; a factor of exactly 1 leaves the event untouched.
            if (e.getEntity() instanceof ServerPlayer p && e.getPosition().isPresent() && p.level() instanceof ServerLevel sl) {
                float f = DungeonGuard.breakSpeed(sl, p, e.getPosition().get());
                if (f != 1.0F) e.setNewSpeed(e.getNewSpeed() * f);
            }
        });
        // ломание/установка блоков игроком: отмена, если так решает охрана подземелья
        BlockEvent.BreakEvent.BUS.addListener(e -> e.getLevel() instanceof ServerLevel sl && e.getPlayer() instanceof ServerPlayer p && DungeonGuard.onBreak(sl, p, e.getPos()));
        // As with the break listener above, a true result from DungeonGuard cancels the event;
        // placements by non-player entities are never checked here.
        BlockEvent.EntityPlaceEvent.BUS.addListener(e -> e.getLevel() instanceof ServerLevel sl && e.getEntity() instanceof ServerPlayer p && DungeonGuard.onPlace(sl, p, e.getPos()));
        // правый клик по сундуку или по камню испытания (магнетит, основная рука)
        PlayerInteractEvent.RightClickBlock.BUS.addListener(e -> {
            if (e.getLevel() instanceof ServerLevel sl && e.getEntity() instanceof ServerPlayer p) {
                BlockState st = sl.getBlockState(e.getPos());
                // Chest blocks are tested first and are not filtered by hand, while the lodestone
                // path requires the main hand. Whatever the manager returns decides whether the
                // click is cancelled.
                if (st.getBlock() instanceof ChestBlock) {
                    return DungeonManager.get().onChestUse(sl, p, e.getPos());
                }
                if (st.is(Blocks.LODESTONE) && e.getHand() == InteractionHand.MAIN_HAND) {
                    return DungeonManager.get().onTrialStoneUse(sl, p, e.getPos());
                }
            }
            // Any other block, or a non-server level, leaves the click alone.
            return false;
        });
    }
}
