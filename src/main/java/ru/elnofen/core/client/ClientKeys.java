/*
 * Declares nine key mappings in one category, registers them when the mod bus fires
 * RegisterKeyMappingsEvent, and polls them after each client tick. The skills, map and overseer
 * keys ask the server to open their screens; the class tree opens locally. The four ability keys
 * send cast requests for slots 1 to 4. Each key acts only when no screen is open and a player
 * exists.
 */
package ru.elnofen.core.client;

import com.mojang.blaze3d.platform.InputConstants;

import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraftforge.client.event.RegisterKeyMappingsEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.bus.BusGroup;

import ru.elnofen.core.player.ClassNet;
import ru.elnofen.forge.Network;

/** Modens tangenter: skärmar, försvinnande och de fyra ability-platserna. */
public final class ClientKeys {

  private ClientKeys() {}

  private static final int KEY_K = 75;
  private static final int KEY_M = 77;
  private static final int KEY_V = 86;
  private static final int KEY_Z = 90;
  private static final int KEY_X = 88;
  private static final int KEY_C = 67;
  private static final int KEY_R = 82;
  private static final int KEY_G = 71;

  /**
   * All nine keys share this category, so they appear together in the controls menu.
   */
  public static final KeyMapping.Category CATEGORY = KeyMapping.Category.register(
      Identifier.fromNamespaceAndPath("elnofen", "elnofen"));

  public static final KeyMapping OPEN_SKILLS = new KeyMapping(
      "key.elnofen.skills", InputConstants.Type.KEYSYM, KEY_K, CATEGORY);
  public static final KeyMapping OPEN_CLASS_TREE = new KeyMapping(
      "key.elnofen.classtree", InputConstants.Type.KEYSYM, KEY_G, CATEGORY);
  public static final KeyMapping OPEN_MAP = new KeyMapping(
      "key.elnofen.map", InputConstants.Type.KEYSYM, KEY_M, CATEGORY);
  public static final KeyMapping OPEN_OVERSEER = new KeyMapping(
      "key.elnofen.overseer", InputConstants.Type.KEYSYM, 79, CATEGORY);
  public static final KeyMapping VANISH = new KeyMapping(
      "key.elnofen.vanish", InputConstants.Type.KEYSYM, KEY_V, CATEGORY);
  public static final KeyMapping ABILITY_1 = new KeyMapping(
      "key.elnofen.ability1", InputConstants.Type.KEYSYM, KEY_Z, CATEGORY);
  public static final KeyMapping ABILITY_2 = new KeyMapping(
      "key.elnofen.ability2", InputConstants.Type.KEYSYM, KEY_X, CATEGORY);
  public static final KeyMapping ABILITY_3 = new KeyMapping(
      "key.elnofen.ability3", InputConstants.Type.KEYSYM, KEY_C, CATEGORY);
  public static final KeyMapping ABILITY_4 = new KeyMapping(
      "key.elnofen.ability4", InputConstants.Type.KEYSYM, KEY_R, CATEGORY);

  /**
   * Two listeners: key registration on the mod bus, and polling on the client tick bus.
   */
  public static void register(BusGroup modBus) {
    RegisterKeyMappingsEvent.getBus(modBus).addListener(e -> {
      e.register(OPEN_SKILLS);
      e.register(OPEN_CLASS_TREE);
      e.register(OPEN_MAP);
      e.register(OPEN_OVERSEER);
      e.register(VANISH);
      e.register(ABILITY_1);
      e.register(ABILITY_2);
      e.register(ABILITY_3);
      e.register(ABILITY_4);
    });
    TickEvent.ClientTickEvent.Post.BUS.addListener(e -> {
      final var mc = Minecraft.getInstance();
      // With no player the listener returns before calling consumeClick, so those presses are not
      // consumed by this listener.
      if (mc.player == null) return;
      // Each queued press sends one packet. A press made while a screen is open is consumed and
      // dropped, not kept for later.
      while (OPEN_SKILLS.consumeClick()) {
        if (mc.gui.screen() == null) Network.sendToServer(new Network.C2SOpenSkills());
      }
      // Klassträdet är en ren klientskärm och öppnas lokalt
      while (OPEN_CLASS_TREE.consumeClick()) {
        if (mc.gui.screen() == null) mc.gui.setScreen(new ClassTreeScreen());
      }

      while (VANISH.consumeClick()) {
        if (mc.gui.screen() == null) Network.sendToServer(new Network.C2SVanish());
      }
      while (OPEN_MAP.consumeClick()) {
        if (mc.gui.screen() == null) Network.sendToServer(new Network.C2SOpenMap(0, true));
      }
      // Översynen bara i kreativt läge
      while (OPEN_OVERSEER.consumeClick()) {
        if (mc.gui.screen() == null && mc.player != null && mc.player.isCreative()) {
          // Marks that this client asked for the overseer screen; ClientNetHandler.overseer opens
          // it only when consumeOpen() reports that request.
          ClientOverseerState.requestOpen();
          Network.sendToServer(new Network.C2SOverseer(0, -1, 0, 0));
        }
      }
      // The key number is the ability slot. Slot 4 needs no spec, while slots 1 to 3 need one, as
      // decided by ClientClassState.ability().
      pollAbility(mc, ABILITY_1, 1);
      pollAbility(mc, ABILITY_2, 2);
      pollAbility(mc, ABILITY_3, 3);
      pollAbility(mc, ABILITY_4, 4);
    });
  }

  private static void pollAbility(Minecraft mc, KeyMapping key, int slot) {
    while (key.consumeClick()) {
      // A press for a slot with no ability, or with one not yet unlocked in the skill graph, is
      // consumed without sending anything.
      if (mc.gui.screen() == null && ClientClassState.unlocked(slot)) {
        Network.sendToServer(new ClassNet.C2SCast(slot));
      }
    }
  }

  /** Namnet på tangenten som är bunden till ability-platsen. */
  public static Component keyName(int slot) {
    // Any slot other than 1 to 3, including 0 or 5, gets ABILITY_4's key name.
    KeyMapping key = switch (slot) {
      case 1 -> ABILITY_1;
      case 2 -> ABILITY_2;
      case 3 -> ABILITY_3;
      default -> ABILITY_4;
    };
    return key.getTranslatedKeyMessage();
  }
}
