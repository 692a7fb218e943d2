/*
 * Builds one S2CRealmState per call from the colony and its ruler, and sends the same message to
 * every online member of the ruler's team; clear() sends an empty state instead. Flags start from
 * RealmBuffs.flags, and bits 0–3 are added here only while the ruler is online.
 */
package ru.elnofen.core.realm;

import java.util.List;
import java.util.UUID;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Teams;

/** Рассылает команде правителя состояние царства ({@link RealmNet.S2CRealmState}). */
public final class RealmSync {

    private RealmSync() {}

    /** Правитель сидит на троне ({@link Throne#seated}). */
    public static final int FLAG_THRONE = 1;
    /** Советник рядом с правителем. */
    public static final int FLAG_ADVISOR_NEAR = 1 << 1;
    /** Режим командования. */
    public static final int FLAG_COMMAND = 1 << 2;
    /** Одержимость жителем. */
    public static final int FLAG_POSSESSION = 1 << 3;
    /**
     * Bits 4 to 7 are not set in tick itself; any of them in the message come from
     * RealmBuffs.flags.
     */
    public static final int FLAG_ROAR = 1 << 4;
    public static final int FLAG_FEAST = 1 << 5;
    public static final int FLAG_THIRST = 1 << 6;
    public static final int FLAG_MOURN = 1 << 7;

    /** Собирает флаги и шлёт состояние царства всем игрокам команды правителя. */
    public static void tick(ServerLevel level, ColonyState colony, List<WarVillager> alive, long now) {
        ServerPlayer ruler = Realm.rulerPlayer(level, colony);

        int flags = RealmBuffs.flags(colony, alive, now);
        if (ruler != null) {
            // A seated ruler counts only while the throne is not lost.
            if (Throne.seated(ruler, colony) && !Throne.lost(level, colony, now)) {
                flags |= FLAG_THRONE;
            }
            WarVillager advisor = Realm.advisor(level, colony);
            // A squared distance of 64 means within 8 blocks.
            if (advisor != null && advisor.distanceToSqr(ruler) <= 64.0) {
                flags |= FLAG_ADVISOR_NEAR;
            }
            if (CommandMode.active(ruler)) flags |= FLAG_COMMAND;
            if (Possession.active(ruler)) flags |= FLAG_POSSESSION;
        }

        RealmNet.S2CRealmState msg = new RealmNet.S2CRealmState(colony.id,
                colony.displayName(), alive.size(), colony.popCap(),
                flags, colony.stat("realm_renown_timer"));

        // Team members who are offline get no player from the list and are skipped.
        for (UUID id : Teams.team(level.getServer(), colony.ruler)) {
            ServerPlayer player = level.getServer().getPlayerList().getPlayer(id);
            if (player != null) RealmNet.send(player, msg);
        }
    }

    /** Сбрасывает у игрока состояние царства. */
    public static void clear(ServerPlayer player) {
        // colonyId 0 tells the client there is no realm.
        RealmNet.send(player, new RealmNet.S2CRealmState(0, "", 0, 0, 0, 0));
    }
}
