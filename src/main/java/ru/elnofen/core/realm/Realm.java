/*
 * Holds the rules for a colony that has a player ruler: ownership and team checks, founding,
 * per-tick dispatch and cleanup after a fall. Realm settings are stored as integers in
 * colony.stats under the STAT_ keys, and each write here is followed by ColonyManager.markDirty.
 * found validates the player and hands the request to ColonyManager. onFounded writes the ruler,
 * spec, style, name and advisor into a colony. tick is run per colony and tickPlayer per player.
 * Both onDestroyed and the ColonyFell subscription lead to forgetColony, which clears the throne,
 * advisor, vault and call records.
 */
package ru.elnofen.core.realm;

import com.mojang.logging.LogUtils;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.Overseer;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.player.Teams;
import ru.elnofen.forge.Network;

/**
 * Королевство — колония с правителем-игроком: проверки прав владельца и его команды,
 * основание, тики и падение города.
 */
public final class Realm {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Стиль города ({@link CityStyle}). */
    public static final String STAT_STYLE = "realm_style";
    /** Советник следует за правителем (1) или нет (0). */
    public static final String STAT_ADVISOR_FOLLOW = "realm_adv_follow";
    /**
     * Prefix only; the full key appends Topic.key(), giving for example "realm_deleg_war".
     */
    public static final String STAT_DELEGATE = "realm_deleg_"; // + ключ темы
    /** День основания. */
    public static final String STAT_FOUNDED_DAY = "realm_founded_day";
    public static final String STAT_RENOWN_TIMER = "realm_renown_timer";

    public static final int START_MEMBERS = 3;
    /** Слава, которую теряет правитель, потерявший город. */
    public static final int REALM_LOST_RENOWN = 40;

    /**
     * Guards register so the ColonyFell handler is subscribed once even if register is called
     * again.
     */
    private static boolean registered;

    private Realm() {}

    /** Подписывается на падение города: его королевские данные забываются. */
    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        // Always clears records against the overworld, the only dimension found allows realms in.
        // Without a running server the event is ignored.
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> {
            MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
            if (server != null) {
                forgetColony(server.overworld(), e.colony());
            }
        });
    }

    /** Стирает королевские записи о городе: созыв, трон, советника, хранилище. */
    public static void forgetColony(ServerLevel level, ColonyState colony) {
        // A running call is ended first, with the colony's current living members, before the
        // throne, advisor and vault entries are dropped by colony id.
        Call.State call = Call.of(colony);
        if (call != null) {
            Call.end(level, colony, members(level, colony), call, level.getGameTime());
        }
        Throne.forget(colony.id);
        Advisor.dropColony(level, colony.id);
        Vault.forget(colony.id);
    }

    // ── Город ────────────────────────────────────────────────────────────────────────────────────

    /** Колония основана и у неё есть владелец. */
    public static boolean isRealm(@Nullable ColonyState colony) {
        // All three must hold: a colony exists, it is flagged as a realm, and a ruler is set.
        return colony != null && colony.isRealm() && colony.ruler != null;
    }

    /** {@code id} — владелец города. */
    public static boolean isRuler(@Nullable ColonyState colony, @Nullable UUID id) {
        return isRealm(colony) && id != null && id.equals(colony.ruler);
    }

    /** Владелец или член его команды. */
    public static boolean isRulerOrTeam(@Nullable MinecraftServer server,
                                        @Nullable ColonyState colony, @Nullable UUID id) {
        // Unlike isRuler, this does not require the realm flag, only a ruler. Friendship is
        // checked in both directions, so either player listing the other is enough.
        if (colony == null || colony.ruler == null || id == null) {
            return false;
        }
        if (id.equals(colony.ruler)) {
            return true;
        }
        return server != null && (Teams.friends(server, colony.ruler).contains(id)
                || Teams.friends(server, id).contains(colony.ruler));
    }

    /** Владелец или его команда. */
    public static boolean loyal(@Nullable ColonyState colony, @Nullable UUID id) {
        // Looks up the current server itself. With no server, only the ruler matches.
        return colony != null && colony.ruler != null && id != null
                && (id.equals(colony.ruler)
                || isRulerOrTeam(ServerLifecycleHooks.getCurrentServer(), colony, id));
    }

    public static boolean loyal(@Nullable ColonyState colony, @Nullable Entity entity) {
        // Any non-player entity, and null, is never loyal.
        return entity instanceof Player player && loyal(colony, player.getUUID());
    }

    /** Позиция транспорта под правителем или его собственная, если транспорта нет. */
    public static BlockPos seatPos(ServerPlayer player) {
        // While the player rides something, such as a possessed villager, the mount's position is
        // used.
        return player.getVehicle() != null ? player.getVehicle().blockPosition() : player.blockPosition();
    }

    /** Специализация владельца города. {@code null} — не королевство или запись не распознана. */
    public static @Nullable PlayerSpec spec(@Nullable ColonyState colony) {
        // rulerSpec holds the enum name written by onFounded and is turned back into a PlayerSpec
        // here.
        return isRealm(colony) ? PlayerSpec.byName(colony.rulerSpec) : null;
    }

    /** Правитель города — царь. */
    public static boolean isTsar(@Nullable ColonyState colony) {
        return spec(colony) == PlayerSpec.TSAR;
    }

    // ── Владельцы и состояния игрока ────────────────────────────────────────────────────────────

    /** Колония владельца (не разрушенная). {@code null}, если игрок не владелец. */
    public static @Nullable ColonyState of(ServerLevel level, @Nullable UUID player) {
        // Linear scan returning the first non-destroyed colony where the player is ruler.
        if (player == null) {
            return null;
        }
        for (ColonyState colony : ColonyManager.colonies(level)) {
            if (!colony.destroyed && isRuler(colony, player)) {
                return colony;
            }
        }
        return null;
    }

    public static @Nullable ColonyState of(ServerPlayer player) {
        return player == null ? null : of(player.level(), player.getUUID());
    }

    /** Город, которым правит игрок либо его команда; сначала ищется собственный. */
    public static @Nullable ColonyState ofTeam(ServerPlayer player) {
        // The player's own city wins; otherwise the first non-destroyed city ruled by a friend is
        // returned.
        if (player == null) {
            return null;
        }
        ColonyState own = of(player);
        if (own != null) {
            return own;
        }
        for (ColonyState colony : ColonyManager.colonies(player.level())) {
            if (!colony.destroyed && isRulerOrTeam(player.level().getServer(), colony, player.getUUID())) {
                return colony;
            }
        }
        return null;
    }

    /** Игрок на пути правителя с выбранной специализацией. */
    public static boolean isRulerClass(ServerPlayer player) {
        PlayerProgress progress = PlayerProgress.get(player);
        return progress.path() == PlayerPath.RULER && progress.spec() != null;
    }

    /** Стиль города. */
    public static CityStyle style(ColonyState colony) {
        // onFounded stores ordinal + 1, so one is subtracted here: a style with ordinal 2 is
        // stored as 3 and read back as 2.
        return CityStyle.byOrdinal(colony.stat(STAT_STYLE) - 1);
    }

    /** Советник следует ли за владельцем (по умолчанию да). */
    public static boolean advisorFollows(ColonyState colony) {
        // A missing key counts as 1, so the advisor follows unless following was switched off.
        return colony.stats.getOrDefault(STAT_ADVISOR_FOLLOW, 1) != 0;
    }

    public static void setAdvisorFollows(ServerLevel level, ColonyState colony, boolean follow) {
        colony.stats.put(STAT_ADVISOR_FOLLOW, follow ? 1 : 0);
        ColonyManager.markDirty(level);
    }

    public static boolean delegated(ColonyState colony, Topic topic) {
        // On when the stored value is above 0; setDelegated writes 1 or removes the key entirely.
        return colony.stat(STAT_DELEGATE + topic.key()) > 0;
    }

    public static void setDelegated(ServerLevel level, ColonyState colony, Topic topic, boolean on) {
        if (on) {
            colony.stats.put(STAT_DELEGATE + topic.key(), 1);
        } else {
            colony.stats.remove(STAT_DELEGATE + topic.key());
        }
        ColonyManager.markDirty(level);
    }

    /** Владелец в сети. {@code null}, если не в сети или город не королевство. */
    public static @Nullable ServerPlayer rulerPlayer(ServerLevel level, ColonyState colony) {
        // Returns null when the ruler is offline.
        return isRealm(colony) ? level.getServer().getPlayerList().getPlayer(colony.ruler) : null;
    }

    /**
     * Живой советник из этой же колонии. {@code null}, если советника нет, он мёртв,
     * не загружен или принадлежит другой колонии.
     */
    public static @Nullable WarVillager advisor(ServerLevel level, ColonyState colony) {
        if (!isRealm(colony) || colony.advisor == null) {
            return null;
        }
        // The colony id check drops an advisor entity that now belongs to another colony.
        return level.getEntity(colony.advisor) instanceof WarVillager v
                && v.isAlive() && v.getColonyId() == colony.id ? v : null;
    }

    // ── Основание ────────────────────────────────────────────────────────────────────────────────

    /** Возвращает ключ перевода ошибки или {@code null} при успехе. */
    public static @Nullable String found(ServerPlayer player, CityStyle style) {
        // Checks run in order, and the key of the first failure is returned: not on the ruler path
        // or no spec, cult leader, not the overworld, already ruling a city.
        PlayerProgress progress = PlayerProgress.get(player);
        if (progress.path() != PlayerPath.RULER || progress.spec() == null) {
            return "elnofen.realm.fail.not_ruler";
        }
        if (progress.spec() == PlayerSpec.CULT_LEADER) {
            return "elnofen.realm.fail.cult";
        }
        if (player.level().dimension() != Level.OVERWORLD) {
            return "elnofen.realm.fail.dimension";
        }
        if (of(player) != null) {
            return "elnofen.realm.fail.already";
        }
        var level = player.level();
        String error = ColonyManager.get()
                .foundRealm(level, player.blockPosition(), player.getUUID(), progress.spec(), style);
        // Only a null result from foundRealm counts as success and shows the toast; any error key
        // is passed through unchanged.
        if (error == null) {
            Network.toast(player, Network.TOAST_INFO, "elnofen.realm.toast.searching", "elnofen.realm.toast.searching.text");
        }
        return error;
    }

    /**
     * Делает колонию королевством правителя. Советником назначается горожанин
     * наивысшего уровня.
     */
    public static void onFounded(ServerLevel level, ColonyState colony, UUID ruler, PlayerSpec spec,
                                 CityStyle style, List<WarVillager> members) {
        colony.ruler = ruler;
        colony.rulerSpec = spec.name();
        colony.stats.put(STAT_STYLE, style.ordinal() + 1);
        colony.stats.put(STAT_ADVISOR_FOLLOW, 1);
        colony.stats.put(STAT_FOUNDED_DAY, PlayerProgress.day(level));
        // The ruler starts at reputation 100 with the colony and is marked with a "hero:" stat set
        // to 1.
        colony.setReputation(ruler, 100);
        colony.stats.put("hero:" + ruler, 1);
        // Имя города строится по имени правителя, если тот в сети.
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ruler);
        if (player != null) {
            // Only when the ruler is online; otherwise the colony keeps its existing name.
            colony.name = Component.translatable("elnofen.realm.name." + spec.key,
                    player.getName().getString()).getString();
        }
        WarVillager advisor = null;
        // Picks the highest level. The comparison is strict, so ties keep the earliest: levels 2,
        // 4, 4 choose the first 4. An empty list appoints no advisor.
        for (WarVillager v : members) {
            if (advisor == null || v.getLevel() > advisor.getLevel()) {
                advisor = v;
            }
        }
        if (advisor != null) {
            Advisor.appoint(level, colony, advisor);
        }
        ColonyManager.markDirty(level);
        LOGGER.info("elnofen: королевство «{}» #{} основано правителем {} ({}), стиль {}, советник {}",
                colony.name, colony.id, ruler, spec, style, advisor == null ? "нет" : advisor.getVillagerName());

        if (player != null) {
            Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.realm.toast.founded"),
                    Component.translatable("elnofen.realm.toast.founded.text", colony.name));
            player.sendSystemMessage(Component.translatable("elnofen.realm.founded",
                    colony.name, colony.altarPos.toShortString()));
            player.sendSystemMessage(Component.translatable("elnofen.realm.commands_hint"));
            // 40 renown for founding, granted only if the ruler is online at this moment.
            PlayerProgress.award(player, RenownSource.REALM_FOUNDED, 40, colony);
        }
    }

    // ── Вход в режим приказов ────────────────────────────────────────────────────────────────────

    /** Житель жив и принадлежит городу игрока или его команды. */
    public static boolean ownVillager(ServerPlayer player, @Nullable WarVillager villager) {
        if (villager == null || !villager.isAlive()) {
            return false;
        }
        ColonyState colony = ColonyManager.colonyOf(villager);
        // Allowed for the ruler and for the ruler's team; a villager with no colony fails inside
        // isRulerOrTeam.
        return isRulerOrTeam(player.level().getServer(), colony, player.getUUID());
    }

    // ── Действия ─────────────────────────────────────────────────────────────────────────────────

    public static List<WarVillager> members(ServerLevel level, ColonyState colony) {
        return ColonyManager.get().aliveMembers(level, colony);
    }

    // ── Авто-надзиратель ({@link Overseer}) ─────────────────────────────────────────────────────

    /** Закрепляет за жителем профессию; если она другая, сразу меняет её и снаряжение. */
    public static void pinJob(ServerLevel level, ColonyState colony, WarVillager villager, Job job) {
        // The pin is stored as ordinal + 1 under a per-villager key, so every stored pin is at
        // least 1. Gear is reapplied only when the job actually changes.
        colony.stats.put(Overseer.pinKey(villager.getUUID()), job.ordinal() + 1);
        if (villager.getJob() != job) {
            villager.setJob(job);
            villager.applyGear(colony);
        }
        ColonyManager.markDirty(level);
    }

    /** Снимает закрепление профессии с жителя. */
    public static void unpinJob(ServerLevel level, ColonyState colony, WarVillager villager) {
        Overseer.forget(colony, villager.getUUID());
        ColonyManager.markDirty(level);
    }

    // ── Тики ─────────────────────────────────────────────────────────────────────────────────────

    /** Тик королевства: баффы, трон, созыв, снаряжение царя, советник, синхронизация. */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        // Nothing runs for non-realm colonies; the subsystems are called in this fixed order on
        // every tick.
        if (!isRealm(colony)) {
            return;
        }
        RealmBuffs.tick(level, colony, alive, now);
        Throne.tick(level, colony, alive, now);
        Call.tick(level, colony, alive, now);
        TsarGear.remind(level, colony, alive, now);
        Advisor.tick(level, colony, alive, now);
        RealmSync.tick(level, colony, alive, now);
    }

    /** Раз в тик: советник, одержимость, режим приказов. */
    public static void tickPlayer(ServerPlayer player) {
        Advisor.tickPlayer(player);
        Possession.tick(player);
        CommandMode.tick(player);
    }

    /** Выход: режим приказов не переживает связь, одержимость тоже. */
    public static void onLogout(ServerPlayer player) {
        // end сам находит тело по UUID.
        Possession.end(player, null);
        // Runs after the possession has been ended, then the vault is given its own logout
        // handling.
        CommandMode.exit(player, player.level().getGameTime());
        Vault.onLogout(player);
    }

    /** Житель колонии с правителем или сам правитель королевства. */
    public static boolean tyrant(ServerLevel level, @Nullable LivingEntity entity) {
        // A villager counts if its colony has any ruler set, without the realm check. A player
        // counts only if they rule a non-destroyed colony in this level.
        if (entity instanceof WarVillager v) {
            ColonyState colony = ColonyManager.colonyOf(v);
            return colony != null && colony.ruler != null;
        }
        return entity instanceof ServerPlayer player && of(level, player.getUUID()) != null;
    }

    // ── Смерть ───────────────────────────────────────────────────────────────────────────────────

    /** Город пал: королевство забывается, правитель теряет славу. */
    public static void onDestroyed(ServerLevel level, ColonyState colony) {
        if (!isRealm(colony)) {
            return;
        }
        // The ruler is saved before forgetColony and the clearing below, because both the loop and
        // the renown penalty need it afterwards.
        UUID ruler = colony.ruler;
        forgetColony(level, colony);
        // Снимаем этого правителя и со всех прочих колоний.
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other != colony && ruler.equals(other.ruler)) {
                other.ruler = null;
                other.rulerSpec = null;
            }
        }
        // The fallen colony's own ruler is cleared last, after the other colonies.
        colony.ruler = null;
        colony.rulerSpec = null;
        ServerPlayer player = level.getServer().getPlayerList().getPlayer(ruler);
        if (player != null) {
            PlayerProgress progress = PlayerProgress.get(player);
            // Renown drops by 40 but never below zero: 25 becomes 0 and 100 becomes 60. This
            // happens only if the ruler is online.
            progress.renown = Math.max(0, progress.renown - REALM_LOST_RENOWN);
            PlayerProgress.markDirty(level.getServer());
            PlayerProgress.sync(player);
            Network.toast(player, Network.TOAST_DANGER, Component.translatable("elnofen.realm.toast.lost"),
                    Component.translatable("elnofen.realm.toast.lost.text", REALM_LOST_RENOWN));
            RealmSync.clear(player);
        }
        LOGGER.info("elnofen: королевство «{}» #{} пало, правитель {} теряет {} славы",
                colony.name, colony.id, ruler, REALM_LOST_RENOWN);
        ColonyManager.markDirty(level);
    }

    // ── вспомогательное ─

    /** Стоит ли трон города в этой точке. */
    public static boolean isThrone(ColonyState colony, BlockPos pos) {
        // False for non-realm colonies and for colonies with no throne position.
        return isRealm(colony) && colony.thronePos != null && colony.thronePos.equals(pos);
    }

    /** Тема делегирования. */
    public enum Topic {
        PROMOTE,
        BUILD,
        RESEARCH,
        WAR;

        public String key() {
            // Lower-case constant name, for example WAR gives "war"; used in the delegation stat
            // key and in nameKey.
            return name().toLowerCase(Locale.ROOT);
        }

        public String nameKey() {
            return "elnofen.realm.topic." + key();
        }

        public static @Nullable Topic byName(@Nullable String name) {
            // Matches constant names ignoring case; null or an unknown name returns null.
            if (name == null) {
                return null;
            }
            for (Topic topic : values()) {
                if (topic.name().equalsIgnoreCase(name)) {
                    return topic;
                }
            }
            return null;
        }
    }
}
