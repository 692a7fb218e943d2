/*
 * Sets up the mod's channel once with server-bound handlers disabled. It sends sample messages of
 * the mod's types through it and compares each with the channel's last entry in sent(), which
 * serves as the read-back copy. A second test checks the limits the codecs enforce: a name cut to
 * 64 characters, at most eight dialog options, and an order refused when read.
 */
package ru.elnofen.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Consumer;

import io.netty.handler.codec.DecoderException;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.SimpleChannel;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import ru.elnofen.core.colony.ColonyView;
import ru.elnofen.core.dungeon.DungeonNet;
import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.Council;
import ru.elnofen.core.player.TeamNet;
import ru.elnofen.core.realm.RealmNet;

/**
 * The mod's messages go through its own channel as the game sends them: registered once each, written
 * by their encoder, read back by their decoder to an equal value, nothing left unread.
 */
class NetworkCodecTest {
    /**
     * Keeps the channel's own runner, since the field is static and shared by the whole JVM.
     */
    private static Consumer<Runnable> toServer;

    @BeforeAll
    static void channel() {
        // no server in this process: messages to it are decoded, their handlers not run
        toServer = SimpleChannel.toServer;
        SimpleChannel.toServer = r -> { };
        Network.init(); // throws on a message id or type registered twice
    }

    @AfterAll
    static void restore() {
        // Restoring it keeps later test classes in the same JVM from inheriting the no-op runner.
        SimpleChannel.toServer = toServer;
    }

    /**
     * toClient picks the PLAYER target and otherwise SERVER. Earlier sends stay in sent(), so only
     * its last entry belongs to this message.
     */
    private static Object trip(Object msg, boolean toClient) {
        Network.CHANNEL.send(msg, toClient ? PacketDistributor.PLAYER.noArg() : PacketDistributor.SERVER.noArg());
        List<Object> sent = Network.CHANNEL.sent();
        return sent.get(sent.size() - 1);
    }

    /**
     * Compares with equals, so any field the codec drops or alters fails the test.
     */
    private static void same(Object msg, boolean toClient) {
        assertEquals(msg, trip(msg, toClient));
    }

    @Test
    void everyMessageReadsBackAsSent() {
        // Cyrillic text, negative coordinates, a UUID with a negative half, a long near a billion
        // and the NONE and closed values make sign, width and UTF-8 mistakes show up as a
        // mismatch.
        Component a = Component.literal("Дубравка"), b = Component.literal("горит");
        BlockPos pos = new BlockPos(-300, -12, 4100);
        UUID who = new UUID(7, -9);

        same(new Network.S2CToast(a, b, Network.TOAST_DANGER), true);
        // false sends toward the server, matching the C2S names.
        same(new Network.C2SOverseer(3, 2, -1, 70000), false);
        same(new Network.C2SOpenMap(0, true), false);
        same(new Network.C2SBuySkill(41), false);
        same(new Network.C2SDialogChoice(900, 12, 3), false);
        same(new Network.C2SDialogClose(900, 12), false);
        same(new Network.S2CDialogBreak(5, 2, 3.5f), true);
        same(Network.S2CAwareness.NONE, true);
        same(new Network.S2CAwareness(0.75f, 2, -91.5f, true, 3, true, false, 2, 40, true, 12f, 60, 1), true);
        same(new Network.S2CSkills(1200, 9, 3, List.of(1, 5, 44), Map.of("kills", 12, "trades", 0),
                List.of(new Network.LedgerRow("mob", 150, 600)), true), true);

        same(new ClassNet.S2CClassState(4, 11, 3, 2, 987654321L,
                List.of(new ClassNet.Cooldown("dash", 400, 600)), 2, List.of("book_a", "book_b"), false), true);
        same(new DungeonNet.S2CDungeonHud(4, a, 3, 5, 20, 1, 6, 2, true, 0.4f, 1, 2, 30, 2, 3, 4, 15), true);
        same(DungeonNet.S2CDungeonHud.NONE, true);
        same(new DungeonNet.S2CDungeonEvent(4, 2, a, pos), true);
        same(new RealmNet.S2CQuestion(6, a, b, List.of(a, b), 400, true), true);
        same(RealmNet.S2CQuestion.closed(6), true);
        same(new RealmNet.S2CRealmState(2, "Царство", 8, 12, 5, 300), true);
        same(new RealmNet.S2CCommandState(true, 2, List.of(pos, pos.above())), true);
        same(new RealmNet.C2SOrder(1, pos, -1, List.of(10, 11), "wedge"), false);
        same(new RealmNet.S2COrderAck(1, 2, pos, 1, 1, 0), true);
        same(new TeamNet.S2CTeamState(List.of(new TeamNet.Member(who, "Dev", true)),
                List.of(new TeamNet.InviteView(who, "Ann", 55))), true);
        same(new TeamNet.C2STeamAction(2, who), false);
        same(new Council.C2SAdvice(1, 3, -2), false);
    }

    @Test
    void colonyViewAndDialogKeepTheirLimits() {
        // One position slot is null after the far BlockPos, which checks that an absent position
        // survives the round trip.
        ColonyView view = new ColonyView(3, 2, 1, "Ельник", 2, 3, 41, new BlockPos(5, 70, -5), 32, 96,
                1, -40, 2, true, false, false, 7, 6, 12, 3, 14,
                List.of(new ColonyView.Res(0, 64, 200)), -1, 50, 4, 1, List.of(2, 3),
                List.of(new ColonyView.Bld(1, 2, new BlockPos(9, 70, 9), 7, 9, 2, 3, 1, -5, 40)),
                List.of(new ColonyView.JobSlot(1, 3, 2)),
                List.of(new ColonyView.Person("Ива", 1, 2, 18, true, false, -1)),
                new BlockPos(300, 60, 300), null, List.of(new ColonyView.Need("iron", 3, 10)), List.of("пожар"),
                List.of(new ColonyView.Place(2, "Ельник", 1, new BlockPos(5, 70, -5), 2)),
                List.of(new ColonyView.Lot(1, -20, 30, 7, 9, "house", -1)),
                List.of(new ColonyView.Guest("Dev", 2, -10, 1, true, true)), true,
                List.of(new ColonyView.Dung(4, "Склеп", 3, 120)), 40, 2,
                List.of(new ColonyView.ChronicleLine(3, "elnofen.chronicle.fire", List.of("a", "b"))),
                "heraldry", "девиз", 2, 1, true);
        same(new Network.S2CColony(view), true);
        same(new Network.S2CColony(ColonyView.empty(false)), true);

        // a too long name is cut to its 64 characters, not refused
        String longName = "Я".repeat(70);
        // Every other field is zero, empty, false or null, so only the name's handling is tested.
        ColonyView named = new ColonyView(1, 1, 0, longName, 0, 0, 0, null, 0, 0, 0, 0, 0, false, false, false,
                0, 0, 0, 0, 0, List.of(), -1, 0, -1, 0, List.of(), List.of(), List.of(), List.of(), null, null,
                List.of(), List.of(), List.of(), List.of(), List.of(), false, List.of(), 0, 0, List.of(), "", "", 0, 0, false);
        // The sent and received views differ here, so same() cannot be used. Seventy characters go
        // out and the first 64 are expected back.
        assertEquals(longName.substring(0, 64), ((Network.S2CColony) trip(new Network.S2CColony(named), true)).view().name());

        // at most eight dialog options go out
        List<Network.DialogOption> options = new ArrayList<>();
        // Nine options, numbered 0 to 8, with the flag true on the even ones.
        for (int i = 0; i < 9; i++) options.add(new Network.DialogOption(i, Component.literal("o" + i), Component.empty(), i, i % 2 == 0));
        Network.S2CDialog dialog = new Network.S2CDialog(77, 5, Component.literal("Ива"), Component.literal("Здравствуй"),
                1, 2, options, true);
        // The expected message keeps every other field and options 0 to 7. The ninth, index 8, is
        // dropped.
        assertEquals(new Network.S2CDialog(77, 5, dialog.title(), dialog.line(), 1, 2, options.subList(0, 8), true),
                trip(dialog, true));

        // an order naming more units than the server takes is refused when read
        List<Integer> units = new ArrayList<>();
        // Using <= gives MAX_UNITS + 1 ids, one past the limit.
        for (int i = 0; i <= RealmNet.C2SOrder.MAX_UNITS; i++) units.add(i);
        // BlockPos.ZERO and an empty formation string leave the unit count as the only value out
        // of range.
        assertThrows(DecoderException.class, () -> trip(new RealmNet.C2SOrder(1, BlockPos.ZERO, 0, units, ""), false));
    }
}
