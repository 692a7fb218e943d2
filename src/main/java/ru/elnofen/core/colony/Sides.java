package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Letters;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.forge.Network;

/**
 * Стороны игроков в войнах колоний: кто за кого вступился и кому игрок из-за этого враждебен.<p>
 * Хранение — карта {@code stats} колонии: ключи {@link #KEY_ALLY} (значение — id колонии-врага,
 * против которой игрок встал) и {@link #KEY_ALLY_TICK} (тик вступления). Когда война кончается
 * или враг падает, отметки снимаются ({@link #onFeudEnded}, {@link #forgetFoe}).
 */
public final class Sides {
    /**
     * A player's side is stored on the colony they side with, keyed by their UUID, so each colony
     * holds at most one foe per player. Declaring against a new foe overwrites the old one.
     */
    private static final Logger LOGGER = LogUtils.getLogger();

    private Sides() {}

    /**
     * Префикс ключа: против какой колонии игрок встал на сторону этой ({@code stat(KEY_ALLY+uuid)}).
     */
    public static final String KEY_ALLY = "ally:";

    /**
     * Префикс ключа: тик, когда игрок вступился за колонию.
     */
    public static final String KEY_ALLY_TICK = "ally_tick:";

    /**
     * Сколько тиков живёт кэш враждебных игроков колонии.
     */
    private static final long CACHE_TICKS = 200L;

    /**
     * Кэш враждебных игроков по id колонии.
     */
    private static final Map<Integer, Cache> HOSTILE = new HashMap<>();

    /**
     * Кэш {@link #HOSTILE} устарел и будет очищен при следующем обращении.
     */
    private static boolean dirty = true;

    /**
     * Сброс статического состояния.
     */
    public static void resetStatics() {
        HOSTILE.clear();
        dirty = true;
    }

    private static boolean registered;

    /**
     * Подписка на события войны и падения колоний (один раз).
     */
    public static void register() {
        // Without this guard, a second call would subscribe every handler twice and run each
        // event's work twice.
        if (registered) {
            return;
        }
        registered = true;
        ColonyEvents.subscribe(Feud.FeudStarted.class, e -> onFeudStarted(e.colony(), e.other()));
        ColonyEvents.subscribe(Feud.FeudEnded.class, e -> onFeudEnded(e.colony(), e.other()));
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> {
            // Removing one entry is not enough. The fallen colony may be the enemy in other
            // colonies' caches, so dirty forces all of them to rebuild.
            HOSTILE.remove(e.colony().id);
            dirty = true;
            forgetFoe(e.colony());
        });
    }

    /**
     * Павшая колония больше никому не враг: у остальных колоний снимаются отметки игроков,
     * вступившихся против неё.
     */
    private static void forgetFoe(@Nullable ColonyState fallen) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || fallen == null) {
            return;
        }
        ServerLevel level = server.overworld();
        boolean changed = false;
        for (ColonyState c : ColonyManager.colonies(level)) {
            if (c == fallen) {
                continue;
            }
            // Keys are collected first and removed after the loop, so stats is never changed while
            // its entry set is being iterated.
            List<String> oath = null;
            for (Map.Entry<String, Integer> e : c.stats.entrySet()) {
                // The null check runs before the value is unboxed and compared with the fallen
                // colony's id.
                if (e.getKey().startsWith(KEY_ALLY) && e.getValue() != null && e.getValue() == fallen.id) {
                    (oath != null ? oath : (oath = new ArrayList<>())).add(e.getKey().substring(KEY_ALLY.length()));
                }
            }
            if (oath != null) {
                for (String u : oath) {
                    c.stats.remove(KEY_ALLY + u);
                    c.stats.remove(KEY_ALLY_TICK + u);
                }
                changed = true;
            }
        }
        // markDirty runs once after all colonies are scanned, not once per colony that changed.
        if (changed) {
            ColonyManager.markDirty(level);
        }
    }

    /**
     * Id колонии, против которой игрок встал на сторону {@code c}, или 0 — не вступался.
     */
    public static int allyAgainst(@Nullable ColonyState c, @Nullable UUID by) {
        return c != null && by != null ? c.stat(KEY_ALLY + by) : 0;
    }

    /**
     * Вступался ли игрок за колонию {@code c} против кого-либо.
     */
    public static boolean isAlly(@Nullable ColonyState c, @Nullable UUID by) {
        // Any stored id of 0 or less counts as no side. This assumes colony ids are positive.
        return allyAgainst(c, by) > 0;
    }

    /**
     * Встал ли игрок на сторону {@code ally} именно против {@code foe}.
     */
    public static boolean allyOf(@Nullable ColonyState ally, @Nullable UUID player, @Nullable ColonyState foe) {
        // A null foe gives false. A player with no mark gets 0 from allyAgainst, which matches no
        // positive id.
        return foe != null && allyAgainst(ally, player) == foe.id;
    }

    /**
     * Первая живая колония, с которой {@code c} во вражде, или {@code null}.
     */
    public static @Nullable ColonyState enemyOf(ServerLevel level, @Nullable ColonyState c) {
        if (c == null) {
            return null;
        }
        // The first match in colonies() order wins. If c has several feuds, callers get only that
        // one foe.
        for (ColonyState other : ColonyManager.colonies(level)) {
            if (other != c && !other.destroyed && Relations.feuding(c, other)) {
                return other;
            }
        }
        return null;
    }

    /**
     * Может ли игрок сейчас встать на сторону {@code c}: у неё есть враг, игрок ей друг
     * и ещё не вступился против этого врага.
     */
    public static boolean maySide(ServerLevel level, @Nullable ColonyState c, ServerPlayer player) {
        if (c == null || c.destroyed || player == null) {
            return false;
        }
        ColonyState foe = enemyOf(level, c);
        return foe != null && Relations.isFriend(c, player) && !allyOf(c, player.getUUID(), foe);
    }

    /**
     * Игрок встаёт на сторону {@code c} против {@code foe} (или против её текущего врага).
     * Прежняя отметка игрока у врага снимается.
     */
    public static Result declare(ServerLevel level, @Nullable ColonyState c, ServerPlayer player,
            @Nullable ColonyState foe) {
        // altarPos is needed later by announceNear, so a colony without it is rejected up front.
        if (c == null || c.destroyed || c.altarPos == null) {
            return new Result(false, Component.translatable("elnofen.side.no_feud"));
        }
        if (foe == null) {
            foe = enemyOf(level, c);
        }
        // An explicitly passed foe must really be feuding with c. Otherwise any colony could be
        // named.
        if (foe == null || !Relations.feuding(c, foe)) {
            return new Result(false, Component.translatable("elnofen.side.no_feud"));
        }
        if (!Relations.isFriend(c, player)) {
            return new Result(false, Component.translatable("elnofen.side.not_friend", c.displayName()));
        }
        UUID uuid = player.getUUID();
        if (allyOf(c, uuid, foe)) {
            return new Result(false, Component.translatable("elnofen.side.already", c.displayName(), foe.displayName()));
        }
        long now = level.getGameTime();
        // A player who had sided with the foe against c loses that mark. Without this they would
        // be recorded on both sides of the same feud.
        if (allyOf(foe, uuid, c)) {
            foe.stats.remove(KEY_ALLY + uuid);
            foe.stats.remove(KEY_ALLY_TICK + uuid);
        }
        c.stats.put(KEY_ALLY + uuid, foe.id);
        // stats stores ints, so game time is capped instead of cast. For example, now = 3000000000
        // is stored as 2147483647, not as a negative number.
        c.stats.put(KEY_ALLY_TICK + uuid, (int) Math.min(Integer.MAX_VALUE, now));
        Relations.changeReputation(level, c, uuid, 2);
        ColonyManager.markDirty(level);
        // The new ally becomes hostile to the foe, so the cached hostile sets must be rebuilt.
        dirty = true;
        Component line = Component.translatable("elnofen.side.declared", c.displayName(), foe.displayName());
        Network.toast(player, Network.TOAST_FRIEND, Component.translatable("elnofen.side.toast"), line);
        ColonyManager.announceNear(level, c.altarPos, Component.translatable("elnofen.side.announce",
                player.getDisplayName(), c.displayName(), foe.displayName()), 3);
        if (!c.asleep) {
            ColonyManager.get().taunt(level, c, "hero");
        }
        LOGGER.info("elnofen: игрок {} вступился за {} против {}", player.getName().getString(), c, foe);
        return new Result(true, line);
    }

    /**
     * Пары {@code {колония, её враг}}, где игрок встал на сторону колонии; обе ещё не пали.
     */
    public static List<ColonyState[]> sidesOf(ServerLevel level, UUID by) {
        List<ColonyState[]> out = new ArrayList<>();
        for (ColonyState c : ColonyManager.colonies(level)) {
            // Destroyed colonies are treated as id 0 and skipped. A pair is listed only while both
            // colonies stand.
            int foeId = c.destroyed ? 0 : allyAgainst(c, by);
            if (foeId <= 0) {
                continue;
            }
            ColonyState foe = ColonyManager.colony(level, foeId);
            if (foe != null && !foe.destroyed) {
                out.add(new ColonyState[]{c, foe});
            }
        }
        return out;
    }

    /**
     * Началась война: игроки-друзья одной из сторон получают письмо с призывом,
     * друзья обеих — письмо о раздоре. Подданные обеих колоний писем не получают.
     */
    private static void onFeudStarted(ColonyState a, ColonyState b) {
        // dirty is set before the early returns, so caches are rebuilt even when no letters go
        // out.
        dirty = true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || a == null || b == null || a.destroyed || b.destroyed) {
            return;
        }
        ServerLevel level = server.overworld();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            // Spectators and subjects of either colony get no letters. Players who are friends of
            // neither colony also get none.
            if (player.isSpectator() || Realm.loyal(a, player.getUUID()) || Realm.loyal(b, player.getUUID())) {
                continue;
            }
            boolean fa = Relations.isFriend(a, player);
            boolean fb = Relations.isFriend(b, player);
            if (fa && fb) {
                Letters.feudTorn(level, a, b, player);
            } else if (fa) {
                Letters.feudCall(level, a, b, player);
            } else if (fb) {
                Letters.feudCall(level, b, a, player);
            }
        }
    }

    /**
     * Война кончилась: отметки сторон у обеих колоний снимаются, игроки в сети получают уведомление.
     */
    private static void onFeudEnded(ColonyState a, ColonyState b) {
        dirty = true;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null || a == null || b == null) {
            return;
        }
        ServerLevel level = server.overworld();
        boolean changed = false;
        // Two passes: pass 0 clears marks kept at a against b, pass 1 clears marks kept at b
        // against a. Marks against other colonies stay.
        for (int i = 0; i < 2; i++) {
            ColonyState side = i == 0 ? a : b;
            ColonyState foe = i == 0 ? b : a;
            List<UUID> gone = new ArrayList<>();
            // Keys whose suffix does not parse as a UUID are skipped and remain in stats.
            for (Map.Entry<String, Integer> e : side.stats.entrySet()) {
                if (e.getKey().startsWith(KEY_ALLY) && e.getValue() == foe.id) {
                    try {
                        gone.add(UUID.fromString(e.getKey().substring(KEY_ALLY.length())));
                    } catch (IllegalArgumentException ignored) {
                        // битый ключ — пропускаем
                    }
                }
            }
            for (UUID u : gone) {
                side.stats.remove(KEY_ALLY + u);
                side.stats.remove(KEY_ALLY_TICK + u);
                changed = true;
                // Offline players lose their mark without a notice.
                ServerPlayer p = server.getPlayerList().getPlayer(u);
                if (p != null) {
                    Network.toast(p, Network.TOAST_FRIEND, "elnofen.side.toast.over", "elnofen.side.over",
                            side.displayName(), foe.displayName());
                }
            }
        }
        if (changed) {
            ColonyManager.markDirty(level);
        }
    }

    /**
     * Враждебен ли игрок колонии: встал на сторону её врага или правит враждующим с ней обиталищем.
     * Набор враждебных игроков кэшируется на {@link #CACHE_TICKS} тиков.
     */
    public static boolean hostile(@Nullable ColonyState c, @Nullable UUID player) {
        if (c == null || player == null || c.destroyed) {
            return false;
        }
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) {
            return false;
        }
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        // One dirty flag wipes the caches of every colony, not only the ones involved.
        if (dirty) {
            HOSTILE.clear();
            dirty = false;
        }
        Cache cache = HOSTILE.get(c.id);
        // кэш устарел или время пошло назад — собрать заново
        if (cache == null || now - cache.built() >= CACHE_TICKS || now < cache.built()) {
            cache = rebuild(level, c, now);
            HOSTILE.put(c.id, cache);
        }
        return cache.players().contains(player);
    }

    /**
     * Собирает игроков, враждебных колонии: союзников её врагов против неё и правителей
     * враждующих обиталищ.
     */
    private static Cache rebuild(ServerLevel level, ColonyState c, long now) {
        // The set is created only when something is found. Otherwise the shared immutable Set.of()
        // is cached.
        Set<UUID> set = null;
        for (ColonyState enemy : ColonyManager.colonies(level)) {
            if (enemy == c || enemy.destroyed || !Relations.feuding(c, enemy)) {
                continue;
            }
            for (Map.Entry<String, Integer> e : enemy.stats.entrySet()) {
                // Only marks an enemy holds against this colony count. That enemy's allies against
                // a third colony do not.
                if (e.getKey().startsWith(KEY_ALLY) && e.getValue() == c.id) {
                    try {
                        if (set == null) {
                            set = new HashSet<>();
                        }
                        set.add(UUID.fromString(e.getKey().substring(KEY_ALLY.length())));
                    } catch (IllegalArgumentException ignored) {
                        // битый ключ — пропускаем
                    }
                }
            }
            // A realm's ruler counts as hostile through the feud alone, with no side mark needed.
            if (Realm.isRealm(enemy) && enemy.ruler != null) {
                if (set == null) {
                    set = new HashSet<>();
                }
                set.add(enemy.ruler);
            }
        }
        return new Cache(now, set == null ? Set.of() : set);
    }

    /**
     * Убийство жителя игроком во время войны. Убит налётчик — репутация игрока падает у нападающих
     * и растёт у защитников (больше, если игрок их союзник). Убит защитник союзником нападающих —
     * репутация падает у жертвы и растёт у нападающих. {@code true} — смерть засчитана как военная.
     */
    public static boolean warDeath(ServerLevel level, @Nullable ColonyState victimColony, WarVillager victim,
            Player killer, long now) {
        // Kills by players that Observers.unseen flags are never counted as war deaths.
        if (victimColony == null || victim == null || !(killer instanceof ServerPlayer player)
                || Observers.unseen(player)) {
            return false;
        }
        UUID uuid = player.getUUID();
        Feud.Raid raid = Feud.raidOf(victim);
        // A victim with a raid was a raider, so the killer defended.
        if (raid != null) {
            ColonyState attacker = ColonyManager.colony(level, raid.attackerId);
            ColonyState defender = ColonyManager.colony(level, raid.defenderId);
            if (attacker == null || defender == null) {
                return false;
            }
            boolean ally = allyOf(defender, uuid, attacker);
            ColonyManager.get().changeReputation(level, attacker, uuid, -2);
            Relations.touch(attacker, uuid, now);
            // Allies of the defender gain 5 instead of 3. Only they also worsen attacker–defender
            // relations and lift a banishment.
            int gain = ally ? 5 : 3;
            Relations.changeReputation(level, defender, uuid, gain);
            defender.stat("feud_defended", 1);
            if (ally) {
                Relations.changeRelation(level, attacker, defender, -4);
                Membership.lift(level, defender, uuid, "elnofen.banish.lift.feud", true);
            }
            // Reputation changes apply on every kill. The toast shows at most once per 200 ticks
            // for each defender and player.
            if (Relations.cooldownReady("feud_kill:" + defender.id + ":" + uuid, now, 200L)) {
                Network.toast(player, Network.TOAST_FRIEND, "elnofen.feud.toast.kill", "elnofen.feud.kill.defence",
                        defender.displayName(), gain);
            }
            LOGGER.info("elnofen: игрок {} убил налётчика {} из {} у {}: военная потеря (+{} у защитника{})",
                    player.getName().getString(), victim.getVillagerName(), attacker, defender,
                    gain, ally ? ", союзник" : "");
            return true;
        }
        // Otherwise the victim was a defender. Only raids against its colony that are not in
        // RETREAT count, and the first attacker the killer sided with decides.
        for (Feud.Raid other : Feud.raids()) {
            if (other.defenderId != victimColony.id || other.phase == Feud.Phase.RETREAT) {
                continue;
            }
            ColonyState attacker = ColonyManager.colony(level, other.attackerId);
            if (attacker != null && allyOf(attacker, uuid, victimColony)) {
                // The victim's colony loses 6 while the attacker gains 3.
                ColonyManager.get().changeReputation(level, victimColony, uuid, -6);
                Relations.touch(victimColony, uuid, now);
                Relations.changeReputation(level, attacker, uuid, 3);
                if (Relations.cooldownReady("feud_kill:" + attacker.id + ":" + uuid, now, 200L)) {
                    Network.toast(player, Network.TOAST_WARN, "elnofen.feud.toast.kill", "elnofen.feud.kill.offence",
                            victimColony.displayName(), attacker.displayName());
                }
                LOGGER.info("elnofen: игрок {} (союзник {}) убил защитника {} в {}: военная потеря",
                        player.getName().getString(), attacker, victim.getVillagerName(), victimColony);
                return true;
            }
        }
        // Kills that match no raid are not war deaths.
        return false;
    }

    /**
     * Кэш враждебных колонии игроков и тик его сборки.
     */
    private record Cache(long built, Set<UUID> players) {
    }

    /**
     * Итог попытки встать на сторону колонии и строка для игрока.
     */
    public record Result(boolean ok, Component line) {
    }
}
