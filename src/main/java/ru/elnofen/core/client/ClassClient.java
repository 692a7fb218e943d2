/*
 * Sets up the client side once: it registers the network receivers, a rendering hook and the HUD
 * layers. ClassNet and TeamNet share one receiver, and RealmNet gets its own. Leaving the server
 * clears the client's team state. Listeners add an ally mark to player name tags, skip drawing
 * some bodies, and place the ability and realm HUD layers. Each client tick advances effects and
 * possession, and the FOV gets the current effect kick.
 */
package ru.elnofen.core.client;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraftforge.client.event.AddGuiOverlayLayersEvent;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderLivingEvent;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.client.gui.overlay.ForgeLayeredDraw;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.TeamNet;
import ru.elnofen.core.realm.RealmNet;

/**
 * Клиентская инициализация: приёмники сети, события рендера, HUD и тики
 */
public final class ClassClient {

    /** Метка союзника перед именем */
    private static final String TEAM_MARK = "⚑ ";

    private ClassClient() { }

    public static void init(BusGroup modBus) {
        // One sink object serves both ClassNet and TeamNet.
        ClassClientSink sink = new ClassClientSink();
        ClassNet.client = sink;
        TeamNet.client = sink;
        RealmNet.client = new RealmClientSink();

        ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e -> ClientTeamState.clear());
        RenderNameTagEvent.BUS.addListener(ClassClient::onNameTag);
        // тело не рисуется, если его прячет экран командования или житель помечен hideBody
        RenderLivingEvent.Pre.BUS.addListener(e -> {
            if (!CommandScreen.hides(e.getState())) {
                if (!(e.getState() instanceof WarVillagerRenderState state) || !state.hideBody) {
                    return false;
                }
            }
            return true;
        });

        AddGuiOverlayLayersEvent.getBus(modBus).addListener(e -> {
            // The ability HUD sits above the hotbar. The realm layer below is placed relative to
            // this layer, which this call has already added.
            e.getLayeredDraw().addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK, AbilityHud.LAYER_ID,
                    ForgeLayeredDraw.HOTBAR_AND_DECOS, AbilityHud.INSTANCE);
            // HUD державы выше полосы умений
            e.getLayeredDraw().addAbove(ForgeLayeredDraw.PRE_SLEEP_STACK, RealmHud.LAYER_ID,
                    AbilityHud.LAYER_ID, RealmHud.INSTANCE);
        });

        TickEvent.ClientTickEvent.Post.BUS.addListener(e -> {
            FxPlayer.tick();
            PossessionClient.tick();
        });

        ViewportEvent.ComputeFov.BUS.addListener(e -> {
            float punch = FxPlayer.fovPunch();
            // Only a nonzero punch changes the FOV.
            if (punch != 0.0F) {
                e.setFOV(e.getFOV() + punch);
            }
        });
    }

    /** Помечает флагом имена игроков своей команды; мобов не трогает */
    private static void onNameTag(RenderNameTagEvent e) {
        Component content = e.getContent();
        // With no team members there is nothing to mark, so membership is not looked up.
        if (content == null || ClientTeamState.MEMBERS.size() == 0) {
            return;
        }
        // Only player states (AvatarRenderState) are marked. Membership is matched on the plain
        // text of the name tag.
        if (e.getState() instanceof AvatarRenderState
                && ClientTeamState.isMember(content.getString())) {
            e.setContent(Component.literal(TEAM_MARK)
                    .withStyle(ChatFormatting.GREEN)
                    .append(content));
        }
    }
}
