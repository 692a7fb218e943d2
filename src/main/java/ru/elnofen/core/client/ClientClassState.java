package ru.elnofen.core.client;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.util.Util;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.player.Abilities;
import ru.elnofen.core.player.Ability;
import ru.elnofen.core.player.ClassNet;
import ru.elnofen.core.player.PlayerPath;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.player.SkillNode;

/** Klientens kopia av spelarens klasstillstånd, som servern senast skickade det. */
public final class ClientClassState {

  public static @Nullable PlayerPath path;
  public static @Nullable PlayerSpec spec;
  public static int flags;
  public static int epoch;
  public static int changeWaitDays;

  private static final Set<String> GRANTS = new HashSet<>();
  private static final Map<String, int[]> COOLDOWNS = new HashMap<>();
  private static long receiptGameTime;  // servertick när sändningen gjordes
  private static long receiptMs;        // klienttid den anlände
  /** Räknas upp vid varje ändring, så skärmar kan se att de behöver byggas om. */
  public static int version;
  public static boolean received;

  private ClientClassState() {}

  public static void apply(ClassNet.S2CClassState msg) {
    path = PlayerPath.byOrdinal(msg.path());
    spec = PlayerSpec.byOrdinal(msg.spec());
    if (spec != null && spec.path != path) spec = null;  // klass som inte hör till vägen ignoreras
    flags = msg.flags();
    epoch = msg.epoch();
    changeWaitDays = msg.changeWaitDays();
    GRANTS.clear();
    GRANTS.addAll(msg.grants());
    receiptGameTime = msg.gameTime();
    // The receipt time is paired with the server tick, so serverTick can extrapolate from this
    // moment.
    receiptMs = net.minecraft.util.Util.getMillis();
    COOLDOWNS.clear();
    for (ClassNet.Cooldown c : msg.cooldowns()) {
      // Each cooldown is stored as {readyAt, total}. The map is rebuilt whole, so an ability
      // missing from the message has no cooldown.
      COOLDOWNS.put(c.id(), new int[]{c.readyAt(), c.total()});
    }
    received = true;
    // Bumped after every field is set, so a screen that sees the new version reads a complete
    // state.
    version++;
  }

  public static void clear() {
    path = null;
    spec = null;
    flags = 0;
    epoch = 0;
    changeWaitDays = 0;
    GRANTS.clear();
    COOLDOWNS.clear();
    receiptGameTime = 0;
    receiptMs = 0;
    received = false;
    // clear also bumps the version, so open screens notice the reset.
    version++;
  }

  public static boolean flag(int bit) {
    return (flags & bit) != 0;
  }

  public static boolean aura() {
    return flag(4);
  }

  /**
   * Servertiden NU, på samma klocka cooldown-talen räknas mot (ms → tick sedan sändningen).
   */
  public static long serverTick() {
    // Returns 0 before any state arrives. One tick is 50 ms, so a receipt at tick 1000 followed by
    // 1000 ms gives 1020.
    return receiptMs == 0 ? 0 : receiptGameTime + (net.minecraft.util.Util.getMillis() - receiptMs) / 50;
  }

  public static int cooldownLeft(String abilityId) {
    int[] cd = COOLDOWNS.get(abilityId);
    // With readyAt 1200 at server tick 1150, 50 ticks are left; once past readyAt it stays at 0.
    return cd == null ? 0 : (int) Math.max(0, cd[0] - serverTick());
  }

  public static int cooldownTotal(String abilityId) {
    int[] cd = COOLDOWNS.get(abilityId);
    return cd == null ? 0 : cd[1];
  }

  /** Abilityn i platsen; plats 4 hör inte till någon klass, övriga kräver en klass. */
  public static @Nullable Ability ability(int slot) {
    if (slot == 4) return Abilities.bySlot(null, slot);
    return spec == null ? null : Abilities.bySlot(spec, slot);
  }

  /** Finns abilityn i platsen, och är den upplåst i skill-grafen? */
  public static boolean unlocked(int slot) {
    Ability a = ability(slot);
    return a != null && Abilities.unlocked(ClientSkillsState.UNLOCKED, a);
  }

  /** Hör noden till spelarens väg och klass (eller till alla)? */
  public static boolean allows(@Nullable SkillNode node) {
    return node != null
        && (node.path() == null || node.path() == path)
        && (node.spec() == null || node.spec() == spec);
  }

  public static boolean hasGrant(@Nullable String grantKey) {
    // A null key means no grant is required.
    return grantKey == null || GRANTS.contains(grantKey);
  }
}
