/*
 * Registers one logging-out listener that clears each client-side cache and screen state, so
 * nothing from one server session carries into the next.
 */
package ru.elnofen.core.client;

import net.minecraftforge.client.event.ClientPlayerNetworkEvent;

/** Klient-hakar: nollställer sessionens klienttillstånd vid utloggning. */
public final class ClientHooks {

  private ClientHooks() {}

  public static void register() {
    ClientPlayerNetworkEvent.LoggingOut.BUS.addListener(e -> {
      AwarenessHud.clear();
      ClientSkillsState.clear();
      ClientColonyView.clear();
      ClientDialogState.clear();
      ClientClassState.clear();
      AbilityHud.clear();
      FxPlayer.clear();
      ClientRealmState.clear();
      ClientOverseerState.clear();
      CommandScreen.reset();
      PossessionClient.clear();
      ClientHeraldry.clear();
    });
  }
}
