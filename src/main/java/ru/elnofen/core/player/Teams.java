package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.TamableAnimal;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.Projectile;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.forge.Network;

/**
 * Teams — команды игроков: до {@value MAX_MEMBERS} игроков делят «друзей», друг для
 * друга они свои, урона по своим нет. Команда хранится в {@link PlayerSavedData#friends}
 * (в поле игрока — все остальные участники команды, без него самого).
 *
 * <p>Приглашение: {@code /vw team invite <имя>} → приглашённому всплывает тост
 * и кнопки в чате с {@code /vw team accept} (истекает за {@value INVITE_TTL}
 * тиков). Присоединившийся получает команду целиком — он входит в {@code friends}
 * хоста, и все существующие участники синхронизируются.
 *
 * <p>Из команды можно выйти и исключить из неё участника. Приглашения не переживают
 * рестарт — их держит память. Чужой команды/приглашения клиенту не показываются — только своё.
 */
public final class Teams {
	/** Потолок размера команды — вместе с самим игроком. */
	public static final int MAX_MEMBERS = 8;
	/** Сколько тиков живёт приглашение (~1 мин). */
	public static final int INVITE_TTL = 1200;

	private static final Logger LOGGER = LogUtils.getLogger();

	private Teams() {}

	/** Друзья игрока (без него самого). */
	public static Set<UUID> friends(MinecraftServer server, UUID id) {
		Set<UUID> s = PlayerSavedData.get(server).friends.get(id);
		// Returns the live saved set, so callers that change membership must copy it first. The
		// empty fallback cannot be modified.
		return s == null ? Set.of() : s;
	}

	/** Вся команда целиком: игрок и все его друзья. */
	public static List<UUID> team(MinecraftServer server, UUID id) {
		List<UUID> out = new ArrayList<>();
		out.add(id);
		out.addAll(friends(server, id));
		return out;
	}

	/** {@code target} в одной команде с {@code player}? Считает своими и приручённых питомцев, и союзных мобов. */
	public static boolean same(ServerPlayer player, @Nullable Entity target) {
		if (target == null) return false;
		if (target == player) return true;
		UUID owner = null;
		if (target instanceof Player p) owner = p.getUUID();
		else if (target instanceof TamableAnimal t && t.getOwner() instanceof Player op) owner = op.getUUID();
		else if (target instanceof Mob m && Allies.isAlly(m)) owner = Allies.ownerId(m);
		// The player's own pets and allies count as their side too.
		return owner != null && (owner.equals(player.getUUID()) || friends(player.level().getServer(), player.getUUID()).contains(owner));
	}

	/** Урон по игроку нанесён своим? */
	public static boolean friendlyFire(ServerPlayer player, DamageSource source) {
		// With no teammates nothing counts as friendly fire, not even the player's own pet or
		// ally.
		if (friends(player.level().getServer(), player.getUUID()).isEmpty()) return false;
		// Снаряд засчитывается его владельцу.
		Entity direct = source.getEntity();
		// The responsible entity comes first, and the direct one is used only when there is none.
		if (direct == null) direct = source.getDirectEntity();
		if (direct instanceof Projectile pr && pr.getOwner() != null) direct = pr.getOwner();
		// Self-inflicted damage is never friendly fire.
		return direct != null && direct != player && same(player, direct);
	}

	/** Приглашение для цели (возможно, уже просроченное). */
	public static @Nullable Invite invite(UUID target) {
		return INVITES.get(target);
	}

	/** Имя участника по UUID: онлайн — живое, иначе из кеша имён (см. {@link PlayerSavedData#names}). */
	public static String nameOf(MinecraftServer server, UUID id) {
		ServerPlayer online = server.getPlayerList().getPlayer(id);
		if (online != null) return online.getGameProfile().name();
		String cached = PlayerSavedData.get(server).names.get(id);
		// Fallback is the first 8 characters of the UUID string, for example "123e4567".
		return cached != null ? cached : id.toString().substring(0, 8);
	}

	/** Участник команды по имени (без учёта регистра). */
	public static @Nullable UUID memberByName(ServerPlayer player, String name) {
		MinecraftServer server = player.level().getServer();
		for (UUID id : friends(server, player.getUUID()))
			if (nameOf(server, id).equalsIgnoreCase(name)) return id;
		return null;
	}

	/** {@code /vw team invite}. */
	public static boolean invite(ServerPlayer from, ServerPlayer to) {
		MinecraftServer server = from.level().getServer();
		if (to == from) {
			from.sendSystemMessage(Component.translatable("elnofen.team.self"));
			return false;
		}
		if (friends(server, from.getUUID()).contains(to.getUUID())) {
			from.sendSystemMessage(Component.translatable("elnofen.team.already", to.getName()));
			return false;
		}
		// Counts the inviter. With 7 friends the team already has 8 players and is full. With 6
		// friends the invite is allowed and accepting makes 8.
		if (friends(server, from.getUUID()).size() + 1 >= MAX_MEMBERS) {
			from.sendSystemMessage(Component.translatable("elnofen.team.full", MAX_MEMBERS));
			return false;
		}
		long now = from.level().getGameTime();
		// One invite per target. A newer invite replaces the older one, whoever sent it.
		INVITES.put(to.getUUID(), new Invite(from.getUUID(), now + INVITE_TTL));
		// Seconds at 20 ticks each, so 1200 / 20 = 60.
		from.sendSystemMessage(Component.translatable("elnofen.team.invited", to.getName(), INVITE_TTL / 20));
		Network.toast(to, Network.TOAST_FRIEND, "elnofen.team.invite", "elnofen.team.invite.text", from.getName());
		MutableComponent accept = Component.translatable("elnofen.team.accept").withStyle(st -> st.withColor(ChatFormatting.GREEN)
				.withBold(true).withClickEvent(new ClickEvent.RunCommand("/vw team accept"))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable("elnofen.team.accept.hover"))));
		MutableComponent decline = Component.translatable("elnofen.team.decline").withStyle(st -> st.withColor(ChatFormatting.RED)
				.withClickEvent(new ClickEvent.RunCommand("/vw team decline"))
				.withHoverEvent(new HoverEvent.ShowText(Component.translatable("elnofen.team.decline.hover"))));
		to.sendSystemMessage(Component.translatable("elnofen.team.invite.chat", from.getName(), INVITE_TTL / 20).withStyle(ChatFormatting.GOLD));
		to.sendSystemMessage(Component.literal("  ").append(accept).append(Component.literal("   ")).append(decline));
		sync(to);
		return true;
	}

	/** {@code /vw team accept}. */
	public static boolean accept(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		Invite invite = takeInvite(player);
		if (invite == null) {
			player.sendSystemMessage(Component.translatable("elnofen.team.no_invite"));
			return false;
		}
		PlayerSavedData data = PlayerSavedData.get(server);
		// Copy, because friends() hands back the live saved set or an immutable empty set. Adding
		// the host directly would corrupt saved data or throw.
		Set<UUID> hostTeam = new HashSet<>(friends(server, invite.from()));
		hostTeam.add(invite.from());
		// Уже в этой команде — менять нечего.
		if (hostTeam.contains(player.getUUID())) {
			sync(player);
			return true;
		}
		// Checked again because the team may have grown while the invite was pending.
		if (hostTeam.size() >= MAX_MEMBERS) {
			player.sendSystemMessage(Component.translatable("elnofen.team.full", MAX_MEMBERS));
			return false;
		}
		// Команда — одна: сначала присоединившийся выходит из старой.
		Set<UUID> former = new HashSet<>(friends(server, player.getUUID()));
		leaveQuietly(server, player.getUUID());
		notifyLeft(server, former, player.getGameProfile().name(), "elnofen.team.member_left");
		// Every host member gains the joiner. For example, host A with B and C, and D joins: A, B
		// and C each get D, D gets {A, B, C}, and the team size is 4.
		for (UUID member : hostTeam)
			data.friends.computeIfAbsent(member, k -> new HashSet<>()).add(player.getUUID());
		// The stored set is the fresh copy, so no two map entries share one set object. The
		// joiner's set holds the whole host team except the joiner, which keeps the map symmetric.
		data.friends.put(player.getUUID(), hostTeam);
		data.setDirty();
		if (Debug.ENABLED) LOGGER.info("elnofen[team] {} вошёл в команду {} (всего {})",
				player.getName().getString(), nameOf(server, invite.from()), hostTeam.size() + 1);
		// Оповещаем онлайн-участников команды хоста и самого принявшего.
		String name = player.getGameProfile().name();
		for (UUID member : hostTeam) {
			ServerPlayer online = server.getPlayerList().getPlayer(member);
			if (online != null) {
				Network.toast(online, Network.TOAST_FRIEND, "elnofen.team.joined", "elnofen.team.joined.text", name);
				sync(online);
			}
		}
		Network.toast(player, Network.TOAST_FRIEND, "elnofen.team.accepted", "elnofen.team.accepted.text", nameOf(server, invite.from()));
		sync(player);
		return true;
	}

	/** {@code /vw team decline}. */
	public static boolean decline(ServerPlayer player) {
		Invite invite = takeInvite(player);
		if (invite == null) {
			player.sendSystemMessage(Component.translatable("elnofen.team.no_invite"));
			return false;
		}
		player.sendSystemMessage(Component.translatable("elnofen.team.declined", nameOf(player.level().getServer(), invite.from())));
		ServerPlayer from = player.level().getServer().getPlayerList().getPlayer(invite.from());
		if (from != null)
			from.sendSystemMessage(Component.translatable("elnofen.team.declined.by", player.getName()));
		sync(player);
		return true;
	}

	/** {@code /vw team leave}. */
	public static boolean leave(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// Copied before leaving, since the live set is removed from the map.
		Set<UUID> former = new HashSet<>(friends(server, player.getUUID()));
		if (former.isEmpty()) {
			player.sendSystemMessage(Component.translatable("elnofen.team.none"));
			return false;
		}
		leaveQuietly(server, player.getUUID());
		player.sendSystemMessage(Component.translatable("elnofen.team.left"));
		sync(player);
		notifyLeft(server, former, player.getGameProfile().name(), "elnofen.team.member_left");
		return true;
	}

	/** Игрок исключает участника своей команды. */
	public static boolean kick(ServerPlayer player, UUID target) {
		MinecraftServer server = player.level().getServer();
		if (!friends(server, player.getUUID()).contains(target)) {
			player.sendSystemMessage(Component.translatable("elnofen.team.not_member"));
			return false;
		}
		// Прежние товарищи исключённого — их нужно оповестить.
		Set<UUID> former = new HashSet<>(friends(server, target));
		former.remove(player.getUUID());
		leaveQuietly(server, target);
		String name = nameOf(server, target);
		player.sendSystemMessage(Component.translatable("elnofen.team.kicked", name));
		sync(player);
		ServerPlayer online = server.getPlayerList().getPlayer(target);
		if (online != null) {
			Network.toast(online, Network.TOAST_WARN, "elnofen.team.kicked_you", "elnofen.team.kicked_you.text", player.getName());
			sync(online);
		}
		notifyLeft(server, former, name, "elnofen.team.member_kicked");
		return true;
	}

	/** Сообщает онлайн-участникам, что кого-то не стало в команде. */
	private static void notifyLeft(MinecraftServer server, Set<UUID> members, String name, String key) {
		for (UUID member : members) {
			ServerPlayer online = server.getPlayerList().getPlayer(member);
			if (online != null) {
				online.sendSystemMessage(Component.translatable(key, name));
				sync(online);
			}
		}
	}

	/** Убирает игрока из его команды без сообщений. */
	private static void leaveQuietly(MinecraftServer server, UUID id) {
		PlayerSavedData data = PlayerSavedData.get(server);
		Set<UUID> own = data.friends.remove(id);
		if (own != null) {
			for (UUID member : own) {
				Set<UUID> s = data.friends.get(member);
				if (s != null) {
					s.remove(id);
					// Empty sets are dropped, so a lone remaining member counts as having no team:
					// leave() reports none and friendlyFire() exits early.
					if (s.isEmpty()) data.friends.remove(member);
				}
			}
			data.setDirty();
		}
	}

	/** Достаёт живое приглашение (просроченное не считается). */
	private static @Nullable Invite takeInvite(ServerPlayer player) {
		Invite invite = INVITES.remove(player.getUUID());
		// The invite is removed even when expired. It stays valid up to and including its expire
		// tick.
		return invite != null && invite.expireTick() >= player.level().getGameTime() ? invite : null;
	}

	// --- Жизненный цикл игрока ---

	public static void onLogin(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		// Запоминаем имя, чтобы показывать его, когда игрок не в сети.
		PlayerSavedData data = PlayerSavedData.get(server);
		String name = player.getGameProfile().name();
		// put returns the previous name. Marking dirty only on a new or changed name avoids
		// needless saves.
		if (!name.equals(data.names.put(player.getUUID(), name))) data.setDirty();
		sync(player);
		syncTeammates(player);
	}

	public static void onLogout(ServerPlayer player) {
		// Drops the player's incoming invite and every invite they sent.
		forget(player.getUUID());
		// Teammates get a refreshed list with the player's online status.
		syncTeammates(player);
	}

	/** Удаляет входящие и исходящие приглашения игрока; {@code null} — все приглашения. */
	public static void forget(@Nullable UUID player) {
		if (player == null) {
			INVITES.clear();
		} else {
			INVITES.remove(player);
			INVITES.values().removeIf(i -> i.from().equals(player));
		}
	}

	/** Обновляет список команды у онлайн-товарищей игрока. */
	private static void syncTeammates(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		for (UUID member : friends(server, player.getUUID())) {
			ServerPlayer online = server.getPlayerList().getPlayer(member);
			if (online != null && online != player) sync(online);
		}
	}

	/** Приглашение: от кого и до какого тика. */
	public record Invite(UUID from, long expireTick) {}

	/**
	 * Keyed by the invited player and held only in memory.
	 */
	private static final Map<UUID, Invite> INVITES = new HashMap<>();

	/** Шлёт клиенту его команду и его же приглашения — только своё. */
	public static void sync(ServerPlayer player) {
		MinecraftServer server = player.level().getServer();
		List<TeamNet.Member> members = new ArrayList<>();
		for (UUID member : friends(server, player.getUUID()))
			members.add(new TeamNet.Member(member, nameOf(server, member),
					server.getPlayerList().getPlayer(member) != null));
		List<TeamNet.InviteView> invites = new ArrayList<>();
		Invite invite = INVITES.get(player.getUUID());
		long now = player.level().getGameTime();
		if (invite != null && invite.expireTick() >= now)
			invites.add(new TeamNet.InviteView(invite.from(), nameOf(server, invite.from()),
					(int) ((invite.expireTick() - now) / 20L)));
		TeamNet.send(player, new TeamNet.S2CTeamState(members, invites));
	}
}
