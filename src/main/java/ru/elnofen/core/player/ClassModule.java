/*
 * Wires the player class system into the mod. A static block registers one stack-of-one,
 * always-glinting book item per entry of Books.ALL and SettlementBooks.ALL in the deferred item
 * register, and stores each returned handle back on its entry. register then attaches that
 * register to the mod bus, adds the creative-tab filler, a common config with load and reload
 * hooks, and listeners for projectile impacts, damage and entity joins. addCreative walks the same
 * two lists to place the books in a tab. A server-stopped listener clears state held by Abilities,
 * Allies and AmbientFx.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.CreativeModeTabs;
import net.minecraft.world.item.Item;
import net.minecraftforge.event.BuildCreativeModeTabContentsEvent;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.event.entity.ProjectileImpactEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;
import net.minecraftforge.fml.config.ModConfig;
import net.minecraftforge.fml.event.config.ModConfigEvent;
import net.minecraftforge.fml.javafmlmod.FMLJavaModLoadingContext;
import net.minecraftforge.registries.DeferredRegister;
import net.minecraftforge.registries.ForgeRegistries;

import ru.elnofen.core.player.spec.BerserkModule;
import ru.elnofen.core.player.spec.ElementalistModule;
import ru.elnofen.core.player.spec.PaladinModule;

/**
 * Точка сборки системы классов игрока: предметы-книги, конфиг, обработчики событий
 * способностей и специализаций, очистка состояния при остановке сервера.
 */
public final class ClassModule {
    /** Реестр предметов модуля: книги активации и книги поселения. */
    public static final DeferredRegister<Item> ITEMS = DeferredRegister.create(ForgeRegistries.ITEMS, "elnofen");

    /**
     * Set on the first call to register; later calls see true and return without doing anything,
     * so listeners and the config are attached only once.
     */
    private static boolean registered;

    static {
        // The supplier runs only when the item registry fires, not here; it captures the book and
        // passes it to the item constructor, and setId uses the same itemId the entry is
        // registered under.
        for (Books.Book book : Books.ALL) {
            book.item = ITEMS.register(book.itemId(),
                    () -> new ActivationBookItem(new Item.Properties().setId(ITEMS.key(book.itemId())).stacksTo(1)
                    .rarity(book.rarity).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true), book));
        }
        // Same as the books, except that rarity comes from the boon's tier rather than from the
        // entry itself.
        for (SettlementBooks.Boon boon : SettlementBooks.ALL) {
            boon.item = ITEMS.register(boon.itemId(),
                    () -> new SettlementBookItem(new Item.Properties().setId(ITEMS.key(boon.itemId())).stacksTo(1)
                    .rarity(boon.tier.rarity).component(DataComponents.ENCHANTMENT_GLINT_OVERRIDE, true), boon));
        }
    }

    private ClassModule() {
    }

    /** Регистрирует предметы, конфиг и обработчики событий; повторные вызовы игнорируются. */
    public static void register(BusGroup modBus, FMLJavaModLoadingContext context) {
        if (!registered) {
            registered = true;
            // Attaching the register to the mod bus is what later makes the item suppliers above
            // run.
            ITEMS.register(modBus);
            BuildCreativeModeTabContentsEvent.getBus(modBus).addListener(ClassModule::addCreative);
            context.registerConfig(ModConfig.Type.COMMON, ClassConfig.SPEC,
                    "elnofen-player.toml");
            ModConfigEvent.Loading.getBus(modBus).addListener(ClassConfig::onLoad);
            ModConfigEvent.Reloading.getBus(modBus).addListener(ClassConfig::onReload);
            // Gameplay listeners go on the global event buses, not on modBus; each event type here
            // gets two independent listeners.
            ProjectileImpactEvent.BUS.addListener(Abilities::onProjectileImpact);
            ProjectileImpactEvent.BUS.addListener(ElementalistModule::onImpact);
            LivingDamageEvent.BUS.addListener(PaladinModule::onDamage);
            LivingDamageEvent.BUS.addListener(BerserkModule::onDamage);
            // Низкий приоритет: союзники обрабатываются после остальных слушателей входа в мир.
            EntityJoinLevelEvent.BUS.addListener((byte) -127, Allies::onJoin);
            // Сброс серверного состояния, чтобы оно не пережило перезапуск сервера.
            ServerStoppedEvent.BUS.addListener(e -> {
                Abilities.clearAll();
                Allies.clearAll();
                AmbientFx.clearAll();
            });
            // Logs the number of path nodes and abilities once, on the first registration only.
            LogUtils.getLogger().info(
                    "elnofen: классы игрока — узлов пути {}, способностей {}",
                    Skills.ALL.size(), Abilities.count());
        }
    }

    // Книги попадают во вкладку инструментов творческого режима.
    private static void addCreative(BuildCreativeModeTabContentsEvent event) {
        // Only the tools and utilities tab receives books; the null checks skip any entry whose
        // handle was never assigned.
        if (event.getTabKey() == CreativeModeTabs.TOOLS_AND_UTILITIES) {
            for (Books.Book book : Books.ALL) {
                if (book.item != null) {
                    event.accept(book.item);
                }
            }
            for (SettlementBooks.Boon boon : SettlementBooks.ALL) {
                if (boon.item != null) {
                    event.accept(boon.item);
                }
            }
        }
    }

}
