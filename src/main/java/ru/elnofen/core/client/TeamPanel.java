/*
 * Shows the player's squad as a scrollable list: members with Kick and Leave, pending invites with
 * Accept and Decline, and Invite for online players outside the squad. build() turns
 * ClientTeamState and the sorted online list into Row records and passes each new button to the
 * caller's sink. The caller polls stale() to decide when to rebuild. draw() then places the
 * existing buttons every frame, hides those scrolled out of view, and records contentH. scrollBy()
 * clamps against that contentH, so its limit always reflects the last drawn frame.
 */
package ru.elnofen.core.client;

import com.mojang.authlib.GameProfile;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.multiplayer.PlayerInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.util.Mth;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.TeamNet;
import ru.elnofen.forge.Network;

/**
 * The team side panel: the squad's members with a Kick button each and a Leave button,
 * pending invites with Accept and Decline, and an Invite button for every online player
 * who isn't in the squad yet.
 *
 * <p>The row list is only rebuilt when {@link #stale()} reports a change in the team state
 * or the online list; scrolling just moves the existing buttons.
 */
public final class TeamPanel {

    private static final int LINE_H = 9;
    private static final int ROW_H = 18;
    private static final int PAD = 6;
    private static final int BUTTON_W = 70;
    private static final int BUTTON_H = ROW_H - 2;
    private static final int SCROLL_STEP = 12;
    private static final int HEADER_COLOR = 0xFFC8A86A;

    /**
     * @param first  the row's main button (Kick, Leave, Accept or Invite) - null on text rows.
     * @param second Decline on an invite - null everywhere else.
     */
    private record Row(Component text, int color, boolean header,
                       @Nullable Button first, @Nullable Button second) {}

    private final List<Row> rows = new ArrayList<>();
    private int x;
    private int y;
    private int w;
    private int h;
    private int scroll;
    private int contentH;
    /**
     * Starts at -1 so stale() reports a change before the first build, unless
     * ClientTeamState.version is itself -1.
     */
    private int builtVersion = -1;
    private int builtOnlineHash;

    void layout(int x, int y, int w, int h) {
        this.x = x;
        this.y = y;
        this.w = w;
        this.h = h;
    }

    boolean inside(double mx, double my) {
        return mx >= x && mx < x + w && my >= y && my < y + h;
    }

    void scrollBy(int delta) {
        // Each wheel notch moves 12 pixels, clamped to the overflow. Example: contentH 300, h 200,
        // scroll 95, delta 1 gives 107, which is clamped to 100.
        scroll = Mth.clamp(scroll + delta * SCROLL_STEP, 0, Math.max(0, contentH - h));
    }

    boolean stale() {
        return builtVersion != ClientTeamState.version
                || builtOnlineHash != onlineHash();
    }

    /**
     * Every other player in the tab list, sorted by name so the rows don't shuffle around
     * as packets come in.
     */
    private static List<GameProfile> onlinePlayers() {
        List<GameProfile> out = new ArrayList<>();
        Minecraft mc = Minecraft.getInstance();
        ClientPacketListener net = mc.getConnection();
        // Without a connection or local player the list is empty, so onlineHash() returns 0.
        if (net == null || mc.player == null) return out;
        UUID self = mc.player.getUUID();
        for (PlayerInfo info : net.getOnlinePlayers()) {
            GameProfile profile = info.getProfile();
            // The viewing player is left out, so they never get an Invite button for themselves.
            if (profile.id().equals(self)) continue;
            out.add(profile);
        }
        out.sort((a, b) -> a.name().compareToIgnoreCase(b.name()));
        return out;
    }

    /** A cheap fingerprint of the sorted online list, used by {@link #stale()}. */
    private static int onlineHash() {
        int h = 0;
        // The hash depends on order, so it needs the sorted list to stay the same between calls
        // when nobody joins or leaves.
        for (GameProfile p : onlinePlayers()) h = h * 31 + p.id().hashCode();
        return h;
    }

    /**
     * Rebuilds the row list from the client team state, handing every new button to
     * {@code sink}. Members first, then invites, then the online players.
     */
    void build(Consumer<Button> sink) {
        rows.clear();
        // The version and fingerprint are recorded first, so stale() returns false until the state
        // changes again.
        builtVersion = ClientTeamState.version;
        builtOnlineHash = onlineHash();

        List<TeamNet.Member> members = ClientTeamState.MEMBERS;
        rows.add(new Row(Component.translatable("elnofen.screen.team.members",
                members.size() + 1, 8), HEADER_COLOR, true, null, null));
        if (members.isEmpty()) {
            rows.add(new Row(Component.translatable("elnofen.screen.team.empty"),
                    0xFF9AA0A8, false, null, null));
        } else {
            for (TeamNet.Member member : members) {
                Component mark = Component.translatable(member.online()
                        ? "elnofen.screen.team.online_mark"
                        : "elnofen.screen.team.offline_mark");
                Component text = Component.literal(member.name())
                        .append(Component.literal(" · ").append(mark)
                                .withColor(0x6A7078));
                Button kick = button(sink, "elnofen.screen.team.kick_btn",
                        new TeamNet.C2STeamAction(TeamNet.ACTION_KICK, member.id()));
                rows.add(new Row(text, member.online() ? 0xFF5FD37A : 0xFF9AA0A8,
                        false, kick, null));
            }
            Button leave = button(sink, "elnofen.screen.team.leave_btn",
                    TeamNet.C2STeamAction.of(TeamNet.ACTION_LEAVE));
            rows.add(new Row(Component.empty(), 0xFFE6E9EC, false, leave, null));
        }

        rows.add(new Row(Component.translatable("elnofen.screen.team.invites"),
                HEADER_COLOR, true, null, null));
        if (ClientTeamState.INVITES.isEmpty()) {
            rows.add(new Row(Component.translatable("elnofen.screen.team.no_invites"),
                    0xFF9AA0A8, false, null, null));
        } else {
            for (TeamNet.InviteView invite : ClientTeamState.INVITES) {
                Button accept = button(sink, "elnofen.screen.team.accept_btn",
                        TeamNet.C2STeamAction.of(TeamNet.ACTION_ACCEPT));
                Button decline = button(sink, "elnofen.screen.team.decline_btn",
                        TeamNet.C2STeamAction.of(TeamNet.ACTION_DECLINE));
                rows.add(new Row(Component.literal(invite.name()), 0xFFFFC83C, false,
                        accept, decline));
            }
        }

        rows.add(new Row(Component.translatable("elnofen.screen.team.online"),
                HEADER_COLOR, true, null, null));
        List<GameProfile> online = onlinePlayers();
        int shown = 0;
        for (int slot = 0; slot < online.size(); slot++) {
            GameProfile profile = online.get(slot);
            // Online squad members are skipped here because they already appear in the members
            // section.
            if (ClientTeamState.isMember(profile.id())) continue;
            Button invite = button(sink, "elnofen.screen.team.invite_btn",
                    new TeamNet.C2STeamAction(TeamNet.ACTION_INVITE, profile.id()));
            rows.add(new Row(Component.literal(profile.name()), 0xFFE6E9EC, false,
                    invite, null));
            shown++;
        }
        // shown counts only the Invite rows. The placeholder therefore appears both when nobody
        // else is online and when everyone online is already in the squad.
        if (shown == 0) {
            rows.add(new Row(Component.translatable("elnofen.screen.team.nobody"),
                    0xFF9AA0A8, false, null, null));
        }
    }

    private static Button button(Consumer<Button> sink, String key,
                                  TeamNet.C2STeamAction action) {
        Button b = Button.builder(Component.translatable(key),
                        btn -> Network.sendToServer(action))
                .bounds(0, 0, BUTTON_W, BUTTON_H).build();
        sink.accept(b);
        return b;
    }

    void draw(GuiGraphicsExtractor gg, Font font) {
        TownDraw.panel(gg, x, y, w, h);
        // contentH may have shrunk after a rebuild, so the stored scroll is clamped again before
        // any row is placed.
        scroll = Mth.clamp(scroll, 0, Math.max(0, contentH - h));
        int left = x + PAD;
        int textW = w - PAD * 2 - 4;
        int tx = left;
        // Rows start at the top padding and are shifted up by scroll. Parts outside the panel are
        // clipped by the scissor set below.
        int ty = y + PAD - scroll;
        gg.enableScissor(x + 1, y + 1, x + w - 1, y + h - 1);
        int inviteIndex = 0;
        for (Row row : rows) {
            if (row.header) {
                // Every header after the first gets an extra PAD gap. The first one sits exactly
                // at the starting position, so the comparison is false for it.
                ty += ty > y + PAD - scroll ? PAD : 0;
                gg.text(font, row.text, tx, ty, row.color, false);
                ty += LINE_H;
                gg.fill(tx, ty, tx + textW, ty + 1, 0xFF3A4450);
                ty += 3;
                continue;
            }
            Component text = row.text;
            // Invite rows are matched to the invites in order and show sender and time left.
            if (row.second != null && inviteIndex < ClientTeamState.INVITES.size()) {
                TeamNet.InviteView invite = ClientTeamState.INVITES.get(inviteIndex++);
                text = Component.translatable("elnofen.screen.team.from",
                        invite.name(), ClientTeamState.secondsLeft(invite));
            }
            // A row with no buttons wraps; a button row trims instead so the buttons keep
            // their place.
            boolean inView = ty + BUTTON_H > y && ty < y + h;
            if (row.first == null && row.second == null) {
                for (FormattedCharSequence line : font.split(text, textW)) {
                    gg.text(font, line, tx, ty, row.color, false);
                    ty += LINE_H;
                }
                ty += 2;
                continue;
            }
            // Label width leaves room for two buttons plus gaps, with a minimum of 20. Example: w
            // 200 gives textW 184, and 184 - 140 - 8 leaves 36.
            TownDraw.trimmed(gg, font, text, tx, ty + 4, Math.max(20, textW - BUTTON_W * 2 - 8), row.color);
            // Buttons are aligned to the right edge of the text area. A second button takes the
            // rightmost slot, and the first moves 74 pixels left of it.
            int bx = tx + textW - BUTTON_W;
            if (row.second != null) {
                place(row.second, bx, ty, inView);
                bx -= BUTTON_W + 4;
            }
            place(row.first, bx, ty, inView);
            ty += ROW_H;
        }
        gg.disableScissor();
        // contentH is the distance from the first row to the end of the last one, plus bottom
        // padding. Example: rows ending at ty = start + 250 with PAD 6 give 256.
        contentH = ty - (y + PAD - scroll) + PAD;
        TownDraw.scrollbar(gg, x + w - 4, y + 1, 3, h - 2, scroll, contentH, h);
    }

    private static void place(@Nullable Button b, int bx, int by, boolean visible) {
        // Text-only rows pass a null button, which is simply ignored.
        if (b == null) return;
        b.setX(bx);
        b.setY(by);
        b.visible = visible;
    }
}
