/*
 * Wires Forge event listeners to the mod's player systems and applies the rules that sit between
 * them: damage and kill adjustments driven by PlayerProgress multipliers, renown awards for kills,
 * reading and lodging, a break-speed bonus inside colony buildings, and staggered per-tick
 * updates. register must run to attach the listeners; after that every handler runs on Forge's
 * event buses, and the class keeps no mutable state of its own, only its constants. Damage and
 * death events pass through ordered if/else chains in which the first matching pair of victim and
 * source type decides the rule. Kills by allies, poison or traps are rerouted to the responsible
 * player before the shared kill handlers award renown and mark progress dirty. Login, logout and
 * server stop reset or drop per-player and static state held in other classes.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.living.LivingAttackEvent;
import net.minecraftforge.event.entity.living.LivingDamageEvent;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import net.minecraftforge.event.server.ServerStoppedEvent;

import ru.elnofen.core.Debug;
import ru.elnofen.core.ai.Mimicry;
import ru.elnofen.core.colony.Building;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Guild;
import ru.elnofen.core.colony.Membership;
import ru.elnofen.core.colony.Observers;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.TownPlanner;
import ru.elnofen.core.cult.Cult;
import ru.elnofen.core.dungeon.DungeonHooks;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.spec.AssassinModule;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.realm.Throne;
import ru.elnofen.forge.Network;

/**
 * Player-side gameplay hooks: damage and kill rules involving colonies, renown awards,
 * the colony break-speed bonus, library reading, lodging, per-tick player updates and
 * cleanup of per-session state.
 */
public final class PlayerHooks {

    /** Base trap detection radius. */
    private static final double TRAP_RADIUS = 48;
    /** Renown multiplier for boss kills. */
    private static final int BOSS_RENOWN_MULTIPLIER = 15;
    /**
     * Non-boss mob awards smaller than this pass true as the last argument of
     * PlayerProgress.award; dungeon awards pass true only for tier-1 mobs.
     */
    private static final int QUIET_RENOWN = 5;

    private PlayerHooks() {}

    public static void register() {
        Allies.register();
        Mimicry.register();
        LivingDamageEvent.BUS.addListener(PlayerHooks::onDamage);
        LivingAttackEvent.BUS.addListener(PlayerHooks::onAttack);
        PlayerEvent.BreakSpeed.BUS.addListener(PlayerHooks::onBreakSpeed);
        PlayerInteractEvent.RightClickBlock.BUS.addListener(PlayerHooks::onRightClickBlock);
        LivingDeathEvent.BUS.addListener(PlayerHooks::onDeath);
        PlayerWakeUpEvent.BUS.addListener(PlayerHooks::onWakeUp);
        PlayerEvent.PlayerLoggedInEvent.BUS.addListener(e -> {
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            onLogin(player);
        });
        PlayerEvent.PlayerLoggedOutEvent.BUS.addListener(e -> {
            if (!(e.getEntity() instanceof ServerPlayer player)) return;
            onLogout(player);
        });
        // Purge static per-session state when the server stops.
        ServerStoppedEvent.BUS.addListener(e -> onServerStopped());
        // Periodic work is staggered by tickCount modulo so the jobs rarely share a tick: e.g. at
        // tick 47 only Allies (47 % 20 = 7) and BearTraps (47 % 5 = 2) fire, besides the three
        // every-tick calls.
        TickEvent.PlayerTickEvent.Post.BUS.addListener(e -> {
            if (!(e.player() instanceof ServerPlayer player)) return;
            Abilities.tick(player);
            Cult.tickPlayer(player);
            Mimicry.tickPlayer(player);
            if (player.tickCount % 100 == 0) Quests.tick(player);
            if (player.tickCount % 20 == 10) Dialog.tick(player);
            // Co-op companions
            if (player.tickCount % 20 == 7) Allies.tick(player.level(), player);
            // Bear trap capture.
            if (player.tickCount % 5 == 2) BearTraps.tick(player);
            if (player.tickCount % 40 == 13) ClassPassives.apply(player);
            // Ambient FX.
            if (player.tickCount % 20 == 3) AmbientFx.tick(player);
            if (player.tickCount % 20 == 11) Realm.tickPlayer(player);
        });
        Quests.register();
        Dialog.register();
        RenownEvents.register();
        // In debug builds this logs the size of Skills.ALL and the number of self-check problems,
        // then one warning per problem; otherwise selfCheck is never called.
        if (Debug.ENABLED) {
            List<String> problems = Skills.selfCheck();
            LogUtils.getLogger().info("elnofen[debug] паутина: узлов {}, очков {}, проблем {}",
                    Skills.ALL.size(), 160, problems.size());
            for (String problem : problems) {
                LogUtils.getLogger().warn("elnofen[debug] паутина: {}", problem);
            }
        }
    }

    private static void onLogin(ServerPlayer player) {
        PlayerProgress p = PlayerProgress.get(player);
        // intelBoost is zeroed before the sync so the state sent to the client already carries the
        // reset value.
        p.intelBoost = 0;
        PlayerProgress.sync(player);
        ClassSync.send(player, false);
        // Passives are applied at login as well as every 40 ticks, so they hold from the start of
        // the session rather than from the next 40-tick slot.
        ClassPassives.apply(player);
        Teams.onLogin(player);
        // Suggest a class once to players without a path.
        if (p.path() == null && !p.flag(8)) {
            p.setFlag(8, true);
            PlayerProgress.markDirty(player.level().getServer());
            Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.suggest",
                    "elnofen.class.toast.suggest.text");
        }
    }

    private static void onLogout(ServerPlayer player) {
        // Calls that need the player object come first; the rest drop entries keyed by the UUID
        // captured below.
        Realm.onLogout(player);
        Mimicry.forget(player);
        Teams.onLogout(player);
        java.util.UUID id = player.getUUID();
        // Drop the player's per-session state.
        TeamNet.forget(id);
        Council.forget(id);
        Network.forget(id);
        ClassNet.forget(id);
        Dialog.forget(id);
        Abilities.forget(id);
        BearTraps.forget(id);
        AmbientFx.forget(id);
        Quests.forget(id);
        ru.elnofen.forge.AltarBlock.forget(id);
        PlayerPower.forget(id);
    }

    /** All these maps are {@code static} — without this cleanup they carry IDs into the next server session.*/
    private static void onServerStopped() {
        Network.forget(null);
        ClassNet.forget(null);
        TeamNet.forget(null);
        Council.forget(null);
        Teams.forget(null);
        PlayerPower.resetStatics();
        Mimicry.clear();
    }

    /** Friendly fire: blocks attacks between teammates (unless team friendly fire is on) and guild friendly fire.*/
    private static boolean onAttack(net.minecraftforge.event.entity.living.LivingAttackEvent e) {
        // The team check runs only for player victims and only while ClassConfig.teamFriendlyFire
        // is off; when it does not return true, the guild rule decides, for any kind of victim.
        if (e.getEntity() instanceof ServerPlayer victim
                && !ClassConfig.teamFriendlyFire && Teams.friendlyFire(victim, e.getSource())) {
            return true;
        }
        return Guild.friendlyFire(e.getEntity(), e.getSource());
    }

    /**
     * A player victim always goes through the first block (abilities, dodge, gear scaling) and
     * then continues into the chain below, where only the first matching branch runs. Returning
     * after a dodge skips every later branch, so a dodged hit never reaches PlayerPower.onTaken.
     */
    private static void onDamage(LivingDamageEvent e) {
        if (e.getEntity() instanceof ServerPlayer defended) {
            // Called before the dodge roll, so it runs even for hits that are then dodged.
            Abilities.onDamaged(defended);
            // Dodge: first, before damage
            if (dodged(defended, e)) return;
            // Damage from mobs is scaled by their gear relative to the player.
            if (e.getSource().getEntity() instanceof net.minecraft.world.entity.Mob attacker) {
                float scale = DungeonMobs.gearScale(attacker, defended);
                // The scale multiplies the current amount; e.g. a scale of 0.8 turns 10 damage
                // into 8.
                if (scale != 1f) e.setAmount(e.getAmount() * scale);
            }
        }
        if (e.getEntity() instanceof WarVillager victim
                && e.getSource().getEntity() instanceof ServerPlayer player) {
            PlayerProgress sp = PlayerProgress.get(player);
            // Multipliers stack on the incoming amount: e.g. 10 damage × villager 1.2 × projectile
            // 1.0 × soldier 1.5 × backstab 2.0 = 36. Only a changed value is written back.
            float mod = e.getAmount()
                    * sp.modifier(Effect.DAMAGE_VS_VILLAGERS) * Abilities.projectileMultiplier(e);
            if (victim.getJob().isWarParty()) mod *= sp.modifier(Effect.DAMAGE_VS_SOLDIERS);
            // backstab has a side effect: when it applies it also increments the backstabs stat
            // and marks progress dirty.
            mod *= backstab(player, sp, victim, e);
            if (trapLike(e.getSource())) mod *= sp.modifier(Effect.TRAP_DAMAGE);
            if (mod != e.getAmount()) e.setAmount(mod);
            // Abilities and PlayerPower see the final amount; PlayerPower receives mod even when
            // no multiplier changed it.
            Abilities.onPlayerHit(player, sp, victim, e);
            PlayerPower.onDealt(player, victim, mod);
            // Every player hit on a WarVillager records the player as a threat to that villager's
            // colony, whatever the final damage.
            ru.elnofen.core.colony.WarMachine.noteThreat(
                    ru.elnofen.core.colony.ColonyManager.colonyOf(victim), player);
        } else if (e.getEntity() instanceof WarVillager victim && trapLike(e.getSource())) {
            // Trap-like damage to villagers scales with the nearby trap owner's bonus.
            ServerPlayer owner = trapOwner(victim.level(), victim);
            // trapOwner chooses by distance and trap radius alone; when it returns a player, that
            // player's TRAP_DAMAGE multiplier applies. This branch is reached for fire and
            // explosion damage from any non-player source, too.
            if (owner != null) {
                float mod = PlayerProgress.modifier(owner, Effect.TRAP_DAMAGE);
                if (mod != 1f) e.setAmount(e.getAmount() * mod);
            }
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && e.getSource().getEntity() instanceof ServerPlayer player) {
            PlayerProgress sp = PlayerProgress.get(player);
            // Mob multipliers form one product; e.g. DAMAGE_VS_MOBS 1.25 × projectile 1.0 ×
            // backstab 1.0 = 1.25 turns 8 damage into 10.
            float mod = sp.modifier(Effect.DAMAGE_VS_MOBS) * Abilities.projectileMultiplier(e)
                    * backstab(player, sp, e.getEntity(), e);
            if (mod != 1f) e.setAmount(e.getAmount() * mod);
            Abilities.onPlayerHit(player, sp, e.getEntity(), e);
        } else if (e.getEntity() instanceof ServerPlayer soldier
                && e.getSource().getEntity() instanceof WarVillager army) {
            // This arrow dodge is a second, separate roll; the general dodge above has already
            // failed or had no chance by the time this runs.
            if (e.getSource().is(DamageTypeTags.IS_PROJECTILE)) {
                float dodge = PlayerProgress.modifier(soldier, Effect.ARROW_DODGE);
                // nextFloat lies in [0, 1), so a dodge value of 0.25 succeeds on about a quarter
                // of rolls and 1 or more always succeeds.
                if (dodge > 0 && soldier.getRandom().nextFloat() < dodge) {
                    e.setAmount(0f); // dodged arrow
                    soldier.level().playSound(null, soldier.blockPosition(),
                            net.minecraft.sounds.SoundEvents.ARROW_HIT_PLAYER,
                            net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.6f);
                    return;
                }
            }
            // Only reductions apply: a modifier above 1 is ignored, so this effect never raises
            // incoming damage. The amount here already includes any gear scaling from above.
            float mod = PlayerProgress.modifier(soldier, Effect.DAMAGE_FROM_VILLAGERS);
            if (mod < 1f) e.setAmount(e.getAmount() * mod);
            // PlayerPower receives the amount after every reduction.
            PlayerPower.onTaken(soldier, army, e.getAmount());
        }
    }

    /**
     * Dodge: rolls the player's {@code DODGE_CHANCE} effect against damage caused by
     * another living entity. Returns true if the attack was dodged; the damage then
     * zeroes out.
     */
    private static boolean dodged(ServerPlayer defended, LivingDamageEvent e) {
        // Damage without a living source entity, and self-inflicted damage, are never dodged; a
        // chance of zero or less skips the roll.
        float chance = PlayerProgress.modifier(defended, Effect.DODGE_CHANCE);
        if (chance <= 0f || !(e.getSource().getEntity() instanceof net.minecraft.world.entity.LivingEntity attacker)
                || attacker == defended) return false;
        if (defended.getRandom().nextFloat() >= chance) return false;
        e.setAmount(0f); // dodged
        defended.level().playSound(null, defended.blockPosition(),
                net.minecraft.sounds.SoundEvents.PLAYER_ATTACK_NODAMAGE,
                net.minecraft.sounds.SoundSource.PLAYERS, 0.5f, 1.4f);
        return true;
    }

    /** Trap radius is player-specific — find the nearest player whose radius covers the victim. */
    private static ServerPlayer trapOwner(net.minecraft.world.level.Level level, Entity victim) {
        // Only the single nearest player within 96 blocks is tried; if that player's radius does
        // not reach the victim, farther players are not checked. E.g. a TRAP_RADIUS modifier of
        // 1.5 gives a radius of 72 blocks (5184 squared); a player 80 blocks away (6400) yields
        // null.
        ServerPlayer owner = level.getNearestPlayer(victim, 96) instanceof ServerPlayer p ? p : null;
        if (owner == null || Observers.unseen(owner)
                || owner.distanceToSqr(victim) > sq(TRAP_RADIUS * PlayerProgress.modifier(owner, Effect.TRAP_RADIUS))) {
            return null;
        }
        return owner;
    }

    /** "Trap damage": explosion, fire, or projectile hits without a causing entity.*/
    private static boolean trapLike(net.minecraft.world.damagesource.DamageSource s) {
        // Explosion and fire count no matter who caused them; projectiles count only when no
        // entity is recorded as their cause.
        return s.is(DamageTypeTags.IS_EXPLOSION) || s.is(DamageTypeTags.IS_FIRE)
                || (s.is(DamageTypeTags.IS_PROJECTILE) && s.getEntity() == null);
    }

    /**
     * Backstab: a direct hit by the player from behind the target gets the
     * {@code BACKSTAB_DAMAGE} multiplier; otherwise returns 1.
     */
    private static float backstab(ServerPlayer player, PlayerProgress sp,
                                  net.minecraft.world.entity.LivingEntity victim, LivingDamageEvent e) {
        // A multiplier of 1 or less never applies, and the direct entity must be the player
        // itself, so arrows and other projectiles the player fires do not qualify.
        float mult = sp.modifier(Effect.BACKSTAB_DAMAGE);
        if (mult <= 1f || e.getSource().getDirectEntity() != player
                || !isBehind(victim, player)) {
            return 1f;
        }
        sp.stat("backstabs", 1);
        PlayerProgress.markDirty(player.level().getServer());
        return mult;
    }

    /**
     * Whether {@code who} stands roughly behind {@code target}, on the horizontal plane:
     * the angle between the target's look direction and the direction to {@code who}
     * is more than about 107°.
     */
    public static boolean isBehind(net.minecraft.world.entity.LivingEntity target,
                                   net.minecraft.world.entity.player.Player who) {
        net.minecraft.world.phys.Vec3 look = target.getLookAngle();
        net.minecraft.world.phys.Vec3 to = who.position().subtract(target.position());
        // Vertical components are dropped; a target looking almost straight up or down, or a
        // player at the target's x and z, gives a near-zero vector and returns false.
        double ax = look.x, az = look.z, bx = to.x, bz = to.z;
        double an = Math.sqrt(ax * ax + az * az), bn = Math.sqrt(bx * bx + bz * bz);
        if (an <= 1e-4 || bn <= 1e-4) return false;
        // A cosine below -0.3 means an angle above about 107°. E.g. a target looking along +z with
        // the player 2 blocks away at -z: dot -2 over norms 1 × 2 gives -1, true; a player to the
        // side at +x gives 0, false.
        return (ax * bx + az * bz) / (an * bn) < -0.3;
    }

    /** Faster block breaking inside colony buildings with {@code BLOCK_BREAK_SPEED_COLONY}.*/
    private static void onBreakSpeed(PlayerEvent.BreakSpeed e) {
        // Only server players and events that carry a block position are handled.
        if (!(e.getEntity() instanceof ServerPlayer player) || e.getPosition().isEmpty()) return;
        float mult = PlayerProgress.modifier(player, Effect.BLOCK_BREAK_SPEED_COLONY);
        // Checked before the colony lookup so players without the bonus skip the search.
        if (mult <= 1f) return;
        // The nearest colony within 96 blocks of the broken block must have a non-planned building
        // containing it.
        ColonyState colony = ColonyManager.nearestColony(player.level(), e.getPosition().get(), 96);
        if (colony != null && buildingAt(colony, e.getPosition().get()) != null) {
            e.setNewSpeed(e.getNewSpeed() * mult);
        }
    }

    /** The colony's non-planned building containing the position, or null.*/
    public static Building buildingAt(ColonyState colony, BlockPos pos) {
        // Returns the first match in the order of colony.buildings, so overlapping buildings
        // resolve to the earlier one.
        for (Building b : colony.buildings) {
            if (b.state != Building.State.PLANNED && b.contains(pos, 1, 12)) {
                return b;
            }
        }
        return null;
    }

    private static void onRightClickBlock(PlayerInteractEvent.RightClickBlock e) {
        if (!(e.getEntity() instanceof ServerPlayer player) || !(e.getLevel() instanceof ServerLevel level)) return;
        // The throne check runs before the hand filter, so it sees clicks from both hands; when it
        // handles a click, nothing below runs.
        if (Throne.onRightClick(player, level, e.getPos())) return;
        if (e.getHand() != InteractionHand.MAIN_HAND) return;
        BlockState state = level.getBlockState(e.getPos());
        // Only bookshelves, chiseled bookshelves and lecterns trigger reading, and only inside a
        // LIBRARY building of the nearest colony within 96 blocks.
        if (!state.is(Blocks.BOOKSHELF) && !state.is(Blocks.CHISELED_BOOKSHELF)
                && !state.is(Blocks.LECTERN)) {
            return;
        }
        ColonyState colony = ColonyManager.nearestColony(level, e.getPos(), 96);
        if (colony == null) return;
        Building building = buildingAt(colony, e.getPos());
        if (building == null || building.type != BuildingType.LIBRARY) return;
        // Reading in a colony library earns renown. A spy also sees the colony's research:
        // with ARCHIVE the full list and current progress, otherwise only the last 10.
        PlayerProgress sp = PlayerProgress.get(player);
        boolean spy = sp.modifier(Effect.RESEARCH_THEFT) > 0f;
        // E.g. a non-spy with LIBRARY_RENOWN 1.3 gets round(6.5) = 7; a spy with 1.0 gets 10,
        // booked as SPY renown. Each main-hand click awards again; no cooldown is applied here.
        int amount = Math.round((spy ? 10 : 5) * sp.modifier(Effect.LIBRARY_RENOWN));
        PlayerProgress.award(player, spy ? RenownSource.SPY : RenownSource.LIBRARY, amount, colony);
        if (spy) {
            // Copied so entries can be read by index. Without ARCHIVE only the last 10 are listed:
            // e.g. 14 known gives from = 4, names for indices 4 to 13, then the "more" text with
            // 4.
            java.util.List<Research> known = new java.util.ArrayList<>(colony.researched);
            boolean archive = sp.modifier(Effect.ARCHIVE) > 0f;
            int from = archive ? 0 : Math.max(0, known.size() - 10);
            net.minecraft.network.chat.MutableComponent names = net.minecraft.network.chat.Component.empty();
            // An empty list shows a dash instead of names.
            if (known.isEmpty()) {
                names.append("—");
            } else {
                for (int i = from; i < known.size(); i++) {
                    if (i > from) names.append(", ");
                    names.append(net.minecraft.network.chat.Component.translatable(
                            known.get(i).translationKey()));
                }
                if (from > 0) {
                    names.append(net.minecraft.network.chat.Component.translatable(
                            "elnofen.spy.research.more", from));
                }
            }
            net.minecraft.network.chat.MutableComponent current = colony.researching == null
                    ? net.minecraft.network.chat.Component.literal("—")
                    : net.minecraft.network.chat.Component.translatable(colony.researching.translationKey());
            // The progress percent is appended only with ARCHIVE and an active research.
            if (archive && colony.researching != null) {
                current.append(" (" + ru.elnofen.core.colony.Economy.researchProgressPercent(colony) + "%)");
            }
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "elnofen.spy.research", names, current));
        }
    }

    /**
     * Lodger: waking up inside the walls of a friendly colony (with {@code LODGER} or as a
     * citizen) gives reputation and a pardon, once per day.
     */
    private static void onWakeUp(net.minecraftforge.event.entity.player.PlayerWakeUpEvent e) {
        if (e.wakeImmediately() || !(e.getEntity() instanceof ServerPlayer player)) return;
        ServerLevel level = player.level();
        PlayerProgress sp = PlayerProgress.get(player);
        // Falls back to the player's own block position when no sleeping position is recorded.
        BlockPos bed = player.getSleepingPos().orElse(player.blockPosition());
        ColonyState colony = ColonyManager.nearestColony(level, bed, 96);
        // Citizenship alone also qualifies without the LODGER effect. Every condition is checked
        // before the daily stat, so a refused wake-up does not use up the day.
        boolean lodger = sp.modifier(Effect.LODGER) > 0f
                || Membership.isCitizen(colony, player.getUUID());
        if (!lodger || colony == null || colony.destroyed || !Relations.insideWalls(colony, bed)) {
            return;
        }
        if (!Relations.isFriend(colony, player)) return;
        int day = PlayerProgress.day(level);
        if (sp.stat("lodger_day") == day) return; // once per day
        // The day is stored and saved before the rewards, so a second wake-up on the same day
        // returns early.
        sp.setStat("lodger_day", day);
        PlayerProgress.markDirty(level.getServer());
        // Each qualifying day raises reputation by 5 and pardons the player in that colony.
        ru.elnofen.core.colony.ColonyManager.get().changeReputation(
                level, colony, player.getUUID(), 5);
        ru.elnofen.core.colony.Justice.pardon(level, colony, player.getUUID());
        Network.toast(player, Network.TOAST_FRIEND, "elnofen.toast.lodger",
                "elnofen.toast.lodger.text", colony.displayName());
    }

    private static void onDeath(LivingDeathEvent e) {
        // Active abilities are cleared on any player death; the chain below then credits the death
        // to at most one handler, the first whose condition matches.
        if (e.getEntity() instanceof ServerPlayer dead) Abilities.clearActive(dead);
        if (e.getEntity() instanceof WarVillager victim
                && e.getSource().getEntity() instanceof ServerPlayer player) {
            onVillagerKilled(victim, player);
        } else if (e.getEntity() instanceof ServerPlayer victim
                && e.getSource().getEntity() instanceof WarVillager assailant) {
            PlayerPower.onDeath(victim, assailant);
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && e.getSource().getEntity() instanceof ServerPlayer player) {
            onMobKilled(e, player);
        } else if (e.getEntity() instanceof WarVillager poisoned
                && e.getSource().getEntity() == null
                && e.getSource().is(DamageTypes.MAGIC)
                && AssassinModule.venomOwner(poisoned) instanceof ServerPlayer killer) {
            // The Assassin: the delayed poison kill is credited to the poisoner.
            onVillagerKilled(poisoned, killer);
            // The normal villager kill credit runs first, then the assassin's own hook.
            AssassinModule.onSilentDeath(poisoned, killer);
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && e.getSource().getEntity() instanceof net.minecraft.world.entity.Mob ally
                && Allies.isAlly(ally)) {
            // An ally's kill counts as its owner's.
            ServerPlayer owner = Allies.owner(ally);
            // An ally whose owner cannot be resolved gives no credit.
            if (owner != null) onMobKilled(e, owner);
        } else if (e.getEntity() instanceof net.minecraft.world.entity.monster.Enemy
                && e.getSource().getEntity() == null && trapLike(e.getSource())) {
            // Trap-like kills without a causing entity go to the nearby trap owner with TRAP_CREDIT.
            ServerPlayer trapper = trapOwner(e.getEntity().level(), e.getEntity());
            // The trap owner needs TRAP_CREDIT above zero; otherwise nobody is credited with the
            // kill.
            if (trapper != null && PlayerProgress.modifier(trapper, Effect.TRAP_CREDIT) > 0) {
                onMobKilled(e, trapper);
            }
        }
    }

    private static void onVillagerKilled(WarVillager victim, ServerPlayer player) {
        // Creative/spectator kills are a tool, not merit.
        if (player.isCreative() || player.isSpectator()) return;
        PlayerProgress sp = PlayerProgress.get(player);
        // The kills stat counts every villager kill, including those in friendly colonies that
        // earn no renown.
        sp.stat("kills", 1);
        PlayerProgress.markDirty(player.level().getServer());
        PlayerPower.onKill(player, victim);
        ColonyState colony = ColonyManager.colonyOf(victim);
        boolean friend = Relations.stage(colony, player) == Relations.Stage.FRIEND;
        // Renown is 0 when the colony's relation stage is FRIEND, otherwise 5 for a leader, 2 for
        // a war-party member and 1 for anyone else; zero skips the award.
        int amount = friend ? 0 : victim.isLeader() ? 5 : victim.getJob().isWarParty() ? 2 : 1;
        if (amount > 0) PlayerProgress.award(player, RenownSource.KILL, amount, colony);
    }

    /**
     * Counts work stats for harvested mature crops, chopped logs and broken ore blocks.
     * Creative-mode breaking is not work.
     */
    public static void onBlockBroken(ServerPlayer player, net.minecraft.world.level.block.state.BlockState state) {
        // A null player or state, or creative mode, counts nothing.
        if (player == null || state == null || player.isCreative()) return;
        String stat;
        // The checks run in order, so a block that fits several categories counts once, under the
        // first: mature crop, then the logs tag, then any DropExperienceBlock or subclass as ores.
        if (state.getBlock() instanceof net.minecraft.world.level.block.CropBlock crop && crop.isMaxAge(state)) {
            stat = "harvest";
        } else if (state.is(net.minecraft.tags.BlockTags.LOGS)) {
            stat = "logs";
        } else if (state.getBlock() instanceof net.minecraft.world.level.block.DropExperienceBlock) {
            stat = "ores";
        } else {
            return;
        }
        PlayerProgress sp = PlayerProgress.get(player);
        sp.stat(stat, 1);
        // Mark dirty only every 32 blocks.
        if (sp.stat(stat) % 32 == 0) {
            PlayerProgress.markDirty(player.level().getServer());
        }
    }

    private static void onMobKilled(LivingDeathEvent e, ServerPlayer player) {
        // No renown for creative/spectator kills (consistent with villager kills).
        if (player.isCreative() || player.isSpectator()) return;
        ServerLevel level = player.level();
        net.minecraft.world.entity.LivingEntity victim = e.getEntity();
        // Dungeon bookkeeping, the mobs stat and ability kill hooks run for every tier, before the
        // tier decides the renown.
        DungeonHooks.onMobKilled(level, player, victim);
        PlayerProgress sp = PlayerProgress.get(player);
        sp.stat("mobs", 1);
        Abilities.onKill(player, sp, victim);
        // Kill tier: 1 dungeon mob, 2 dungeon elite, 0 regular mob; other tiers give no renown.
        int diff = DungeonHooks.killTier(victim);
        if (diff == 1 || diff == 2) {
            int amount = Math.round(Progression.dungeonMobBase(diff) * sp.modifier(Effect.MOB_RENOWN));
            PlayerProgress.award(player, diff == 2
                            ? RenownSource.DUNGEON_ELITE : RenownSource.DUNGEON_MOB,
                    amount, null, diff == 1);
        } else if (diff == 0) {
            int base = Progression.mobBase();
            net.minecraft.world.entity.EntityType<?> type = victim.getType();
            // Boss here means exactly these four vanilla types; any other mob uses the plain base.
            boolean boss = type == EntityTypes.WARDEN || type == EntityTypes.RAVAGER
                    || type == EntityTypes.ELDER_GUARDIAN || type == EntityTypes.EVOKER;
            BlockPos pos = victim.blockPosition();
            ColonyState nearby = ColonyManager.nearestColony(level, pos, 96);
            int fixedRenown = boss ? Math.round(BOSS_RENOWN_MULTIPLIER * base * sp.modifier(Effect.BOSS_RENOWN)) : base;
            // Renown doubles when the kill lies within the wall radius plus 8 blocks of a standing
            // colony's altar, compared as squared distances. E.g. base 2 and a boss: 15 × 2 ×
            // BOSS_RENOWN 1.0 = 30, near an altar 60, then MOB_RENOWN 1.1 gives 66.
            if (nearby != null && nearby.altarPos != null && !nearby.destroyed
                    && pos.distSqr(nearby.altarPos) <= sq(TownPlanner.wallRadius(nearby) + 8)) {
                fixedRenown *= 2;
            }
            int amount = Math.round(fixedRenown * sp.modifier(Effect.MOB_RENOWN));
            if (amount > 0) {
                // E.g. a plain kill worth 2 passes true as the last argument; a boss kill never
                // does.
                PlayerProgress.award(player, RenownSource.MOB, amount, nearby,
                        amount < QUIET_RENOWN && !boss);
            }
        }
        // Marked dirty for every counted kill, including tiers that give no renown, because the
        // mobs stat changed.
        PlayerProgress.markDirty(level.getServer());
    }

    /**
     * Squares a length so it can be compared with distanceToSqr and distSqr without taking square
     * roots.
     */
    private static double sq(double v) { return v * v; }
}
