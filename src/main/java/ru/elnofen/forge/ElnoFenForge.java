/*
 * Serves as the Forge entry point. It declares deferred registers under the "elnofen" namespace
 * for entity types, blocks, items and chunk ticket types, and defines the war villager, the altar
 * block with its item, and the site probe ticket on them. The constructor attaches these registers
 * and the config to the mod bus and copies the registry objects into WarPlatform so the shared
 * core can reach them. It then starts the core subsystems and forwards game events on the static
 * buses to ColonyManager, Horde, Hardcore, PlayerHooks and HostileMobs. Client setup is delegated
 * only on a physical client.
 */
package ru.elnofen.forge;

import com.mojang.logging.LogUtils;

import net.minecraft.core.registries.Registries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeCreationEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.living.LivingDropsEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.event.server.ServerStartedEvent;
import net.minecraftforge.event.server.ServerStoppingEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.common.Mod;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.event.lifecycle.FMLCommonSetupEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.fml.loading.FMLEnvironment;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;
import net.minecraftforge.registries.RegistryObject;

import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.Burials;
import ru.elnofen.core.colony.Ceremonies;
import ru.elnofen.core.colony.Chronicle;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.Frontier;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.HeraldryKeeper;
import ru.elnofen.core.colony.Horde;
import ru.elnofen.core.colony.HostileMobs;
import ru.elnofen.core.colony.Loot;
import ru.elnofen.core.colony.News;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Ruins;
import ru.elnofen.core.colony.SiegeCleanup;
import ru.elnofen.core.colony.Storage;
import ru.elnofen.core.colony.StyleKeeper;
import ru.elnofen.core.command.WarCommands;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.dungeon.DungeonModule;
import ru.elnofen.core.entity.JobCombat;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.AwarenessTracker;
import ru.elnofen.core.player.ClassModule;
import ru.elnofen.core.player.Hardcore;
import ru.elnofen.core.player.PlayerCommands;
import ru.elnofen.core.player.PlayerHooks;
import ru.elnofen.core.realm.BodyDouble;
import ru.elnofen.core.realm.CommandMode;
import ru.elnofen.core.realm.Realm;

/** elnofen — мод «Цивилизация жителей».
 *
 * Точка входа Forge: реестры, конфиг и подписка на события; игровая логика
 * живёт в общем ядре (ru.elnofen.core).
 */
@Mod("elnofen")
public final class ElnoFenForge {
    /**
     * In this file the logger is used only by commonSetup.
     */
    public static final Logger LOGGER = LogUtils.getLogger();
    // =====================================================================
    // DeferredRegister
    // =====================================================================
    public static final DeferredRegister<EntityType<?>> ENTITY_TYPES =
            DeferredRegister.create(ForgeRegistries.ENTITY_TYPES, "elnofen");
    public static final DeferredRegister<Block> BLOCKS =
            DeferredRegister.create(ForgeRegistries.BLOCKS, "elnofen");
    public static final DeferredRegister<Item> ITEMS =
            DeferredRegister.create(ForgeRegistries.ITEMS, "elnofen");
    /**
     * Ticket types are created against the vanilla registry key Registries.TICKET_TYPE, not a
     * ForgeRegistries entry, but are otherwise registered the same way.
     */
    public static final DeferredRegister<TicketType> TICKET_TYPES =
            DeferredRegister.create(Registries.TICKET_TYPE, "elnofen");

    /**
     * MISC keeps the villager out of the creature and monster categories. The hitbox is 0.6 by
     * 1.95 blocks, the eye is at 1.62, and clients track it within 10 chunks. The key passed to
     * build must match the registered name, and its attributes come from onAttributes.
     */
    public static final RegistryObject<EntityType<WarVillager>> WAR_VILLAGER = ENTITY_TYPES.register("war_villager",
            () -> EntityType.Builder.of(WarVillager::new, MobCategory.MISC)
                    .sized(0.6F, 1.95F)
                    .eyeHeight(1.62F)
                    .clientTrackingRange(10)
                    .build(ENTITY_TYPES.key("war_villager")));

    // Блок алтаря; noOcclusion — модель не занимает полный куб.
    public static final RegistryObject<Block> ALTAR = BLOCKS.register("altar", () -> new AltarBlock(BlockBehaviour.Properties.of()
            .setId(BLOCKS.key("altar"))
            .strength(4.0F, 1200.0F)
            .lightLevel(s -> 12)
            .sound(SoundType.AMETHYST)
            .pushReaction(PushReaction.BLOCK)
            .noOcclusion()));
    /**
     * ALTAR.get() is called only inside the supplier, so it resolves during item registration,
     * which Forge runs after blocks are registered. The item is placed in a creative tab by
     * addCreative.
     */
    public static final RegistryObject<Item> ALTAR_ITEM = ITEMS.register("altar",
            () -> new BlockItem(ALTAR.get(), new Item.Properties().setId(ITEMS.key("altar"))));
    // Тикет прогрузки площадки: живёт 300 тиков (~15 с).
    public static final RegistryObject<TicketType> SITE_PROBE = TICKET_TYPES.register("site_probe",
            () -> new TicketType(300L, 2));

    // =====================================================================
    // Регистрация
    // =====================================================================
    public ElnoFenForge(FMLJavaModLoadingContext context) {
        // Registration and lifecycle listeners go on this mod bus group, while in-game events
        // below go on the static BUS fields of each event class.
        BusGroup modBus = context.getModBusGroup();

        // 1) Реестры на шину мода
        ENTITY_TYPES.register(modBus);
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        // All four registers must be attached here in the constructor, or their entries never
        // reach the game registries.
        TICKET_TYPES.register(modBus);
        // Ссылки на зарегистрированные объекты для общего ядра
        WarPlatform.WAR_VILLAGER = WAR_VILLAGER;
        // Core code reads these WarPlatform fields. They are assigned during construction, before
        // any listener registered below can run.
        WarPlatform.ALTAR_BLOCK = ALTAR;
        WarPlatform.SITE_PROBE = SITE_PROBE;

        // 2) Конфиг
        context.registerConfig(ModConfig.Type.COMMON, Config.SPEC);
        // Config gets a callback both on first load and on every reload of the COMMON config file.
        ModConfigEvent.Loading.getBus(modBus).addListener(Config::onLoad);
        ModConfigEvent.Reloading.getBus(modBus).addListener(Config::onReload);

        // 3) Жизненный цикл и регистрационные события
        FMLCommonSetupEvent.getBus(modBus).addListener(this::commonSetup);
        // A living entity type cannot be spawned without an attribute set, which onAttributes
        // supplies for WAR_VILLAGER.
        EntityAttributeCreationEvent.getBus(modBus).addListener(this::onAttributes);
        BuildCreativeModeTabContentsEvent.getBus(modBus).addListener(this::addCreative);
        // Серверные команды
        RegisterCommandsEvent.BUS
                .addListener(e -> WarCommands.register(e.getDispatcher()));
        // Пользовательские команды
        RegisterCommandsEvent.BUS
                .addListener(e -> PlayerCommands.register(e.getDispatcher()));

        // 4) Сеть и подсистемы общего ядра
        Network.init();
        // Each core subsystem subscribes its own listeners, so the order here is the order in
        // which they are attached.
        AwarenessTracker.register();
        PlayerHooks.register();
        CommandMode.register();
        Realm.register();
        Storage.register();
        BodyDouble.register();
        Cult.register();
        Loot.register();
        Alarm.register();
        Ceremonies.register();
        Burials.register();
        JobCombat.register();
        Relations.register();
        SiegeCleanup.register();
        Ruins.register();
        Horde.register();
        StyleKeeper.register();
        HeraldryKeeper.register();
        Chronicle.register();
        News.register();
        // ClassModule and DungeonModule receive the mod bus and context so they can attach their
        // own registration and config listeners.
        ClassModule.register(modBus, context);
        DungeonModule.register(modBus, context);
        // Жизненный цикл игроков
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            // Only server-side players are handled, so a client-side copy of the event does
            // nothing. Colony state is updated before the hardcore check runs.
            if (e.getEntity() instanceof ServerPlayer player) {
                ColonyManager.get().onPlayerJoin(player);
                Hardcore.onJoin(player);
            }
        });
        PlayerEvent.PlayerRespawnEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) Hardcore.onRespawn(player);
        });
        LivingDeathEvent.BUS.addListener(e -> {
            // LivingDeathEvent fires for every living entity, so this listener and the two later
            // death listeners each filter for their own case.
            if (e.getEntity() instanceof ServerPlayer player) Hardcore.onDeath(player);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (e.getEntity() instanceof ServerPlayer player) ColonyManager.get().onPlayerLeave(player);
        });

        // Тик серверных подсистем
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> ColonyManager.get().tick(e.server()));
        // Загрузка колоний при старте сервера
        ServerStartedEvent.BUS.addListener(e -> ColonyManager.get().onServerStarted(e.getServer()));
        // Сохранение состояния при остановке сервера
        ServerStoppingEvent.BUS.addListener(e -> {
            // On shutdown, Guild and Frontier are handed the server first, and ColonyManager's
            // stop hook runs last.
            Guild.onServerStopping(e.getServer());
            Frontier.onServerStopping(e.getServer());
            ColonyManager.get().onServerStopping();
        });

        // Убийство животного жителем
        LivingDeathEvent.BUS.addListener(e -> {
            // getSource().getEntity() is the responsible entity rather than the direct one, so a
            // kill credited to a WarVillager counts even when the direct hit came from something
            // else.
            if (e.getEntity() instanceof Animal animal
                    && e.getSource().getEntity() instanceof WarVillager villager
                    && animal.level() instanceof ServerLevel sl) {
                ColonyManager.get().onAnimalKilled(sl, villager);
            }
        });
        // Животное, убитое жителем, не оставляет дроп
        LivingDropsEvent.BUS.addListener(e -> {
            // The listener returns a boolean, and true is returned exactly when the dead entity is
            // an Animal and the responsible entity is a WarVillager. That is the case the comment
            // above marks as having no drops.
            return e.getEntity() instanceof Animal
                    && e.getSource().getEntity() instanceof WarVillager;
        });
        // Смерть моба орды
        LivingDeathEvent.BUS.addListener(e -> {
            // Only mobs that Horde.isHordeMob recognises and that die on a server level reach the
            // horde handler, together with the damage source.
            if (e.getEntity() instanceof Mob mob
                    && mob.level() instanceof ServerLevel slt
                    && Horde.isHordeMob(mob)) {
                Horde.onHordeMobDeath(slt, mob, e.getSource());
            }
        });
        // Множитель скорости добычи блоков цитадели
        PlayerEvent.BreakSpeed.BUS.addListener(e -> {
            // BreakSpeed also fires on the client; this listener scales only the server player's
            // speed, and only when a block position is present. For example, a speed of 6.0 with a
            // multiplier of 0.25 becomes 1.5, while a multiplier of exactly 1.0 leaves the event
            // untouched.
            if (e.getEntity() instanceof ServerPlayer player && e.getPosition().isPresent()) {
                float m = ColonyManager.get().citadelBreakSpeedMultiplier(player.level(), player, e.getPosition().get());
                if (m != 1.0F) e.setNewSpeed(e.getNewSpeed() * m);
            }
        });
        // Игрок разрушил блок
        BlockEvent.BreakEvent.BUS.addListener(e -> {
            // The two checks are independent. PlayerHooks sees only server players, while
            // ColonyManager sees any non-null player breaking a block in a server level.
            if (e.getPlayer() instanceof ServerPlayer player)
                PlayerHooks.onBlockBroken(player, e.getState());
            if (e.getPlayer() != null && e.getLevel() instanceof ServerLevel sl)
                ColonyManager.get().onBlockBroken(sl, e.getPlayer(), e.getPos(), e.getState());
        });
        // Появление мобов в мире: мобы орды и враждебные мобы
        EntityJoinLevelEvent.BUS.addListener(e -> {
            // These are two separate ifs, so a horde mob that also implements Enemy is passed to
            // both Horde.onHordeMobJoin and HostileMobs.onJoin.
            if (e.getLevel() instanceof ServerLevel slt
                    && e.getEntity() instanceof Mob mob
                    && Horde.isHordeMob(mob)) {
                Horde.onHordeMobJoin(slt, mob);
            }
            if (e.getLevel() instanceof ServerLevel slm
                    && e.getEntity() instanceof Mob monster
                    && monster instanceof Enemy) {
                HostileMobs.onJoin(slm, monster);
            }
        });
        // Игрок поставил блок
        BlockEvent.EntityPlaceEvent.BUS.addListener(e -> {
            // Only placements by a Player in a server level reach ColonyManager, so blocks placed
            // by other entities are ignored.
            if (e.getLevel() instanceof ServerLevel sl && e.getEntity() instanceof Player player) {
                ColonyManager.get().onBlockPlaced(sl, player, e.getPos());
            }
        });

        // 5) Клиент — только на физическом клиенте
        if (FMLEnvironment.dist.isClient()) {
            // ElnoFenForgeClient references client-only classes. It is loaded only behind this
            // check, so a dedicated server never touches them.
            ElnoFenForgeClient.init(modBus);
        }
    }

    // =====================================================================
    // Жизненный цикл
    // =====================================================================
    private void commonSetup(FMLCommonSetupEvent event) {
        // Only logs; all setup work is done in the constructor and the core subsystems.
        LOGGER.info("[elnofen] common setup (Forge) — Цивилизация жителей");
    }

    private void onAttributes(EntityAttributeCreationEvent event) {
        // The attribute set built by WarVillager.createAttributes is tied to the registered
        // villager type, which is resolved when the event fires.
        event.put(WAR_VILLAGER.get(), WarVillager.createAttributes().build());
    }

    private void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Блок алтаря — во вкладку «Функциональные блоки» (FUNCTIONAL_BLOCKS)
        if (event.getTabKey() == CreativeModeTabs.FUNCTIONAL_BLOCKS) {
            // Every other creative tab leaves the altar item out.
            event.accept(ALTAR_ITEM);
        }
    }
}
