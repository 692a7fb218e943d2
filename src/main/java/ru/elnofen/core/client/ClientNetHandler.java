/*
 * Receives decoded server packets through Network.ClientSink, writes each into its client state
 * holder first, and only then decides whether to open a screen. A screen opens only when the
 * packet or a pending request asks for it, a player exists and no other screen is showing. The one
 * exception is a dialog, which may replace another open dialog.
 */
package ru.elnofen.core.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

import ru.elnofen.forge.Network;

/** Klientsidans pakethanterare: lägger in paketen i klienttillståndet och öppnar skärmar. */
public final class ClientNetHandler implements Network.ClientSink {

  @Override
  public void awareness(Network.S2CAwareness msg) {
    AwarenessHud.apply(msg);
  }

  @Override
  public void toast(Network.S2CToast msg) {
    WarToast.show(msg);
  }

  @Override
  public void skills(Network.S2CSkills msg) {
    ClientSkillsState.apply(msg);
    Minecraft mc = Minecraft.getInstance();
    // The state is applied even when no screen opens, so an already open skills screen can read
    // the new data.
    if (mc.gui.screen() == null && msg.open() && mc.player != null) {
      mc.gui.setScreen(new SkillsScreen());
    }
  }

  @Override
  public void colony(Network.S2CColony msg) {
    ClientColonyView.apply(msg);
    Minecraft mc = Minecraft.getInstance();
    if (mc.gui.screen() == null && msg.view() != null && msg.view().open() && mc.player != null) {
      mc.gui.setScreen(new TownScreen(msg.view().colonyId()));
    }
  }

  @Override
  public void overseer(Network.S2COverseer msg) {
    ClientOverseerState.apply(msg);
    Minecraft mc = Minecraft.getInstance();
    // consumeOpen() comes first in the condition, so the pending request is used up even when a
    // screen is showing and nothing opens.
    if (ClientOverseerState.consumeOpen() && mc.gui.screen() == null
        && mc.player != null) {
      mc.gui.setScreen(new OverseerScreen());
    }
  }

  @Override
  public void overseerMap(Network.S2COverseerMap msg) {
    ClientOverseerState.applyMap(msg);
  }

  @Override
  public void dialog(Network.S2CDialog msg) {
    ClientDialogState.apply(msg);
    // Dialogen med samma entitet är redan öppen; annars ersätts bara en annan dialog
    Minecraft mc = Minecraft.getInstance();
    Screen screen = mc.gui.screen();
    // Leaving early here keeps the open screen, and its state, in place when the update targets
    // the same entity.
    if (screen instanceof DialogScreen ds && ds.entityId() == msg.entityId()) return;
    if (msg.open() && mc.player != null && (screen == null || screen instanceof DialogScreen)) {
      mc.gui.setScreen(new DialogScreen(msg.entityId()));
    }
  }

  @Override
  public void dialogBreak(Network.S2CDialogBreak msg) {
    // entityId 0 bryter vilken dialog som helst
    Minecraft mc = Minecraft.getInstance();
    if (mc.gui.screen() instanceof DialogScreen ds
        && (msg.entityId() == 0 || ds.entityId() == msg.entityId())) {
      ds.onBreak(msg.reason(), msg.hpLost());
    }
    // The client state is cleared even when no matching dialog was open.
    ClientDialogState.clear();
  }
}
