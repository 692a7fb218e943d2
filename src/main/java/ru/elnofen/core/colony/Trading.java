/*
 * Runs trading between a player and a colony villager through the vanilla merchant screen. open
 * checks that trading is available and that no other player holds this villager, then builds the
 * offer list together with an identity map from each offer to its Deal, and hands both to a
 * ColonyMerchant that opens the screen. When the vanilla menu completes a trade, notifyTrade looks
 * up the offer's Deal and onTrade applies the colony-side effects: stock, stats, reputation,
 * renown and trader mood. The static TRADING map, keyed by villager entity id, is kept in step by
 * setTradingPlayer and is what makes a villager busy for other players.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.trading.ItemCost;
import net.minecraft.world.item.trading.Merchant;
import net.minecraft.world.item.trading.MerchantOffer;
import net.minecraft.world.item.trading.MerchantOffers;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.structure.Palette;

/**
 * Торговля с колонией через ванильное торговое окно: колония продаёт
 * излишки склада за изумруды и покупает у игрока сырьё, пока есть место
 * в хранилище.
 */
public final class Trading {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** villager-entity-id -> player uuid в текущем окне. */
    private static final Map<Integer, UUID> TRADING = new HashMap<>();

    private Trading() {
    }

    /** Сброс статического состояния. */
    public static void resetStatics() {
        TRADING.clear();
    }

    /** Ведётся ли уже окно с этим жителем. */
    public static boolean isTrading(WarVillager villager) {
        return TRADING.containsKey(villager.getId());
    }

    /**
     * Returns null when the villager has no entry, that is, no open window.
     */
    public static UUID tradingPlayer(WarVillager villager) {
        return TRADING.get(villager.getId());
    }

    /**
     * Торговое окно открывается? Рынок, исследование «Торговля» (и не
     * GUILD_SECRETS), нет войны/тревоги и стадия отношений ниже WARY.
     */
    public static boolean available(ServerLevel level, ColonyState colony, ServerPlayer player) {
        // These checks run from cheapest to most specific, and the first failing one returns
        // false.
        if (colony == null || colony.asleep || colony.destroyed) return false;
        if (!colony.has(BuildingType.MARKET)) return false;
        if (!colony.active(Research.TRADE) || colony.active(Research.GUILD_SECRETS)) return false;
        long now = level.getGameTime();
        if (colony.warActive() || colony.alarmActive(now)) return false;
        Relations.Stage stage = Relations.stage(colony, player);
        // Any stage at WARY or above blocks trading, so only stages below it pass.
        return !stage.atLeast(Relations.Stage.WARY);
    }

    /**
     * Открывает торговое окно. false - пояснение уже в action bar.
     */
    public static boolean open(ServerLevel level, ColonyState colony, WarVillager trader, ServerPlayer player) {
        if (!available(level, colony, player)) {
            // When trading is not yet researched in a colony that is awake and not destroyed, the
            // player gets the "not yet" text, and the trader taunts and thinks. Every other
            // refusal, such as a missing market, war, alarm, GUILD_SECRETS or a bad stage, gets
            // the generic refusal.
            if (!colony.active(Research.TRADE) && !colony.asleep && !colony.destroyed) {
                player.sendSystemMessage(
                        Component.translatable("elnofen.trade.not_yet", colony.displayName()), true);
                ColonyManager.get().taunt(level, colony, "trade_not_yet", trader, 200L);
                trader.setMood(Mood.THINK, 30);
                return false;
            }
            player.sendSystemMessage(
                    Component.translatable("elnofen.trade.refused", colony.displayName()), true);
            trader.setMood(Mood.QUESTION, 30);
            return false;
        }
        // The same player may reopen their own window. A different player is turned away while the
        // villager's entry exists.
        if (isTrading(trader) && !player.getUUID().equals(tradingPlayer(trader))) {
            player.sendSystemMessage(Component.translatable("elnofen.trade.busy"), true);
            return false;
        }
        MerchantOffers offers = new MerchantOffers();
        // Keyed by object identity, so each offer instance maps to its own Deal even when two
        // offers look alike.
        Map<MerchantOffer, Deal> deals = new IdentityHashMap<>();
        buildOffers(colony, player, offers, deals);
        if (offers.isEmpty()) {
            player.sendSystemMessage(Component.translatable("elnofen.trade.empty",
                    colony.displayName()), true);
            trader.setMood(Mood.THINK, 30);
            return false;
        }
        ColonyMerchant merchant = new ColonyMerchant(level, colony, trader, offers, deals);
        merchant.setTradingPlayer(player);
        String who = trader.getVillagerName();
        // Falls back to the colony name when the villager has no name or an empty one.
        Component titleText = Component.translatable("elnofen.trade.title",
                who != null && !who.isEmpty() ? who : colony.displayName());
        merchant.openTradingScreen(player, titleText, 1);
        // Opening closes this player's previous window, which drops the entry, so it is set again.
        merchant.setTradingPlayer(player);
        trader.setMood(Mood.COIN, 40);
        trader.getLookControl().setLookAt(player, 30.0F, 30.0F);
        level.playSound(null, trader.blockPosition(), SoundEvents.VILLAGER_TRADE,
                SoundSource.NEUTRAL, 1.0F, 1.0F);
        return true;
    }

    /** Множитель цены (ниже - выгоднее): стадия, открытый рынок, маска, скидка прогресса игрока (с полом 0.4). */
    public static float priceMultiplier(ColonyState colony, ServerPlayer player) {
        // Only the progress modifier is floored, not the product. Example: a FRIEND with open
        // market and disguise gets 0.75 × 0.85 × 0.8 = 0.51, and a progress modifier of 0.3
        // floored to 0.4 brings this to 0.204.
        float mult = Relations.stage(colony, player) == Relations.Stage.FRIEND ? 0.75F : 1.0F;
        if (colony.active(Research.OPEN_MARKET)) mult *= 0.85F;
        if (Abilities.active(player, "disguise")) mult *= 0.8F;
        return mult * Math.max(0.4F, PlayerProgress.modifier(player, Effect.TRADE_DISCOUNT));
    }

    /** Бревно палитры колонии (дуб, если палитра не даёт предмета). */
    private static Item logItem(ColonyState colony) {
        Item item = Palette.of(colony.villagerType, 1).log.asItem();
        // AIR means the palette's log has no item form, so oak logs are sold and bought instead.
        return item == Items.AIR ? Items.OAK_LOG : item;
    }

    /** Предмет, которым колония продаёт ресурс; null - ресурс не продаётся. */
    private static Item sellItem(ColonyState colony, Resource res) {
        // Resources outside these five return null and are skipped by buildOffers.
        return switch (res) {
            case WOOD -> logItem(colony);
            case STONE -> Items.COBBLESTONE;
            case FOOD -> Items.BREAD;
            case IRON -> Items.IRON_INGOT;
            case GEMS -> Items.DIAMOND;
            default -> null;
        };
    }

    /** Размер партии продажи за базовую цену. */
    private static int bundle(Resource res) {
        // The default of 0 also makes buildOffers skip a resource.
        return switch (res) {
            case WOOD, STONE -> 16;
            case FOOD -> 8;
            case IRON -> 4;
            case GEMS -> 2;
            default -> 0;
        };
    }

    /** Базовая цена партии в изумрудах. */
    private static int basePrice(Resource res) {
        return switch (res) {
            case WOOD, STONE -> 1;
            case FOOD -> 2;
            case IRON -> 3;
            case GEMS -> 6;
            default -> 1;
        };
    }

    /**
     * Ассортимент: колония продаёт излишек сверх половины вместимости склада
     * (множитель цены меняет размер партии, а не цену), затем покупает сырьё,
     * если оно влезает в хранилище.
     */
    public static void buildOffers(ColonyState colony, ServerPlayer player, MerchantOffers offers,
                                    Map<MerchantOffer, Deal> deals) {
        float mult = priceMultiplier(colony, player);
        // This fixed order sets the screen order. Sell offers come first, so they count toward
        // addBuy's six-offer limit before any buy is added.
        for (Resource res : new Resource[]{Resource.WOOD, Resource.STONE, Resource.FOOD, Resource.IRON,
                Resource.GEMS}) {
            // Only stock above half the capacity is for sale. For example, 80 in stock with a cap
            // of 100 gives a surplus of 30.
            int surplus = colony.get(res) - colony.cap(res) / 2;
            int bundle = bundle(res);
            Item item = sellItem(colony, res);
            if (surplus <= 0 || item == null || bundle <= 0) continue;
            // The float division grows the batch as the multiplier falls. Wood with a bundle of 16
            // and a multiplier of 0.51 gives round(31.37) = 31, which a surplus of 30 then caps to
            // 30, while the price stays 1 emerald.
            int amount = Math.max(1, Math.round(bundle / mult));
            if (amount > surplus) amount = surplus;
            // Слишком мелкую партию не выставляем.
            if (amount < bundle / 2) continue;
            int price = basePrice(res);
            // Counts whole batches in the surplus, clamped to 1..8. In the 30-wood example, 30 /
            // 30 gives 1 use.
            int uses = Math.max(1, Math.min(8, surplus / amount));
            MerchantOffer offer = new MerchantOffer(
                    new ItemCost(Items.EMERALD, price),
                    new ItemStack(item, amount),
                    uses, 1, 0.0F);
            offers.add(offer);
            deals.put(offer, new Deal(res, amount, price, true));
        }
        // Gems can be bought in two forms, diamonds or gold ingots, and both credit GEMS. Buys are
        // tried in this order, so once the list reaches six offers the later ones are dropped
        // first.
        addBuy(colony, offers, deals, Resource.WOOD, logItem(colony), 16, 1);
        addBuy(colony, offers, deals, Resource.FOOD, Items.BREAD, 8, 1);
        addBuy(colony, offers, deals, Resource.IRON, Items.IRON_INGOT, 4, 2);
        addBuy(colony, offers, deals, Resource.GEMS, Items.DIAMOND, 1, 6);
        addBuy(colony, offers, deals, Resource.GEMS, Items.GOLD_INGOT, 4, 2);
    }

    /** Покупка (игрок -> колония): игрок отдаёт вещь, колония платит изумрудами. */
    private static void addBuy(ColonyState colony, MerchantOffers offers, Map<MerchantOffer, Deal> deals,
                               Resource res, Item item, int amount, int emeralds) {
        // The check runs before the add, so the window never holds more than six offers.
        if (offers.size() >= 6) return;
        // A batch that would push stock above the cap is not offered. Every call in buildOffers
        // passes a positive amount.
        if (amount > 0 && colony.get(res) + amount > colony.cap(res)) return;
        // An item the colony sells in this window is not bought back in it.
        for (MerchantOffer sold : offers) {
            if (sold.getResult().is(item)) return;
        }
        // Uses are limited to the whole batches that still fit under the cap.
        int uses = amount > 0 ? Math.min(8, (colony.cap(res) - colony.get(res)) / amount) : 8;
        MerchantOffer offer = new MerchantOffer(
                new ItemCost(item, amount),
                new ItemStack(Items.EMERALD, emeralds),
                uses, 1, 0.0F);
        offers.add(offer);
        deals.put(offer, new Deal(res, amount, emeralds, false));
    }

    /**
     * Обмен ванилью уже случился: двигаем ресурс, статистику, репутацию,
     * славу и настроение торговца.
     */
    static void onTrade(ServerLevel level, ColonyState colony, WarVillager trader,
                        ServerPlayer player, Deal deal) {
        // The vanilla menu has already moved the items and emeralds, so this only adjusts colony
        // stock and the emerald stat. A sale records emeralds earned, and a purchase records them
        // as negative.
        if (deal.colonySells()) {
            Economy.debit(colony, deal.resource(), deal.amount(), "trade");
            colony.stat("emeralds", deal.emeralds());
        } else {
            if (deal.amount() > 0) Economy.credit(colony, deal.resource(), deal.amount(), "trade");
            colony.stat("emeralds", -deal.emeralds());
        }
        colony.stat("trades", 1);
        // The reputation gain is at least 1, even when the favour modifier rounds to 0.
        Relations.changeReputation(level, colony, player.getUUID(),
                Math.max(1, Math.round(PlayerProgress.modifier(player, Effect.TRADE_FAVOUR))));
        PlayerProgress.award(player, RenownSource.TRADE, 2, colony);
        trader.setMood(Mood.COIN, 40);
        trader.addXp(1);
        ColonyManager.get().taunt(level, colony, "trade", trader, 300L);
        ColonyManager.markDirty(level);
        LOGGER.debug("elnofen: сделка {} {} x{} за {} изумр. ({})",
                deal.colonySells() ? "продано" : "куплено", deal.resource(), deal.amount(),
                deal.emeralds(), colony);
    }

    /**
     * Фронтенд ванильного {@link Merchant}: связывает каждое предложение с
     * {@link Deal}.
     */
    public static final class ColonyMerchant implements Merchant {
        private final ServerLevel level;
        private final ColonyState colony;
        private final WarVillager trader;
        private final MerchantOffers offers;
        /**
         * The same map that open built, so notifyTrade finds a Deal only for offer instances taken
         * from offers.
         */
        private final Map<MerchantOffer, Deal> deals;
        /**
         * Mirrors this villager's entry in TRADING, and setTradingPlayer updates both together.
         */
        private @Nullable Player tradingPlayer;

        ColonyMerchant(ServerLevel level, ColonyState colony, WarVillager trader,
                       MerchantOffers offers, Map<MerchantOffer, Deal> deals) {
            this.level = level;
            this.colony = colony;
            this.trader = trader;
            this.offers = offers;
            this.deals = deals;
        }

        @Override
        public void setTradingPlayer(@Nullable Player player) {
            this.tradingPlayer = player;
            // A null player removes the villager's entry, which frees the villager for other
            // players.
            if (player != null) TRADING.put(trader.getId(), player.getUUID());
            else TRADING.remove(trader.getId());
        }

        @Override
        public @Nullable Player getTradingPlayer() {
            return tradingPlayer;
        }

        @Override
        public MerchantOffers getOffers() {
            return offers;
        }

        @Override
        public void overrideOffers(MerchantOffers offers) {
        }

        @Override
        public void notifyTrade(MerchantOffer offer) {
            Deal deal = deals.get(offer);
            // A trade with no Deal, or with a player who is not a ServerPlayer, still plays the
            // sound but changes nothing in the colony.
            if (deal != null && tradingPlayer instanceof ServerPlayer player) {
                onTrade(level, colony, trader, player, deal);
            }
            level.playSound(null, trader.blockPosition(), SoundEvents.VILLAGER_YES,
                    SoundSource.NEUTRAL, 1.0F, 1.0F);
        }

        @Override
        public void notifyTradeUpdated(ItemStack stack) {
        }

        @Override
        public int getVillagerXp() {
            return 0;
        }

        @Override
        public void overrideXp(int xp) {
        }

        @Override
        public boolean showProgressBar() {
            return false;
        }

        @Override
        public SoundEvent getNotifyTradeSound() {
            return SoundEvents.VILLAGER_YES;
        }

        @Override
        public boolean isClientSide() {
            return false;
        }

        @Override
        public boolean stillValid(Player player) {
            // The window stays open while the trader is alive, the colony is awake and the player
            // is within 8 blocks, since 64 is 8 squared.
            return trader.isAlive() && !colony.asleep
                    && player.distanceToSqr(trader) <= 64.0;
        }

        public Optional<Deal> deal(MerchantOffer offer) {
            // Empty for any offer instance not created by buildOffers for this window.
            return Optional.ofNullable(deals.get(offer));
        }
    }

    /**
     * Одна сделка: {@code colonySells} - колония отдаёт {@code amount} предмета
     * за {@code emeralds} (игрок покупает); иначе игрок сдаёт предметы
     * (колония покупает).
     */
    public record Deal(Resource resource, int amount, int emeralds, boolean colonySells) {
    }
}
