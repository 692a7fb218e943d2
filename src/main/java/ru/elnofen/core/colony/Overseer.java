package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.MapColor;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.dungeon.DungeonManager;
import ru.elnofen.core.dungeon.DungeonMobs;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.dungeon.DungeonState;
import ru.elnofen.core.entity.LifePerk;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.forge.Network;

/**
 * Server side of the Overseer dashboard: checks permission, executes admin actions and sends the
 * colony snapshot and the map raster back to the requester.
 */
public final class Overseer {

    private Overseer() {
    }

    // --- actions on the selected colony ---

    public static final int ACT_SLEEP_TOGGLE = 0;  // wake the colony if asleep, otherwise put it to sleep
    public static final int ACT_THREAT = 1;        // a1: 0..100
    public static final int ACT_STRIKE_ME = 2;     // declare war on me
    public static final int ACT_PEACE = 3;         // call the colony off
    public static final int ACT_RESOURCE = 4;      // a1: resource index, a2: delta
    public static final int ACT_RECRUIT = 5;       // instant recruit timer
    public static final int ACT_JOB_OVERRIDE = 6;  // a1: job index, a2: delta (server sets the value)
    public static final int ACT_TP_ALTAR = 7;      // teleport me to the altar
    public static final int ACT_V_JOB = 8;         // a1: entity id, a2: job index
    public static final int ACT_V_TP_ME = 9;       // a1: entity id
    public static final int ACT_V_LEVEL = 10;      // a1: entity id (one level-up)
    public static final int ACT_POPCAP = 11;       // a2: delta
    public static final int ACT_V_TP_TO = 12;      // a1: entity id
    public static final int ACT_CLEAR_OVERRIDES = 13;
    public static final int ACT_MAP = 14;          // a1: scale (1, 2, 4 or 8 blocks/px, else 2), a2: 1 = centre on
    //                                                 me, else on the colony altar
    public static final int ACT_TP_XZ = 15;        // a1/a2: x/z — teleport me there at the right height
    public static final int ACT_MAP_AT = 16;       // like ACT_MAP, but the centre is a2/a3
    public static final int ACT_STANCE = 17;       // a1: ordinal Strategy.Stance, or negative = auto (clears)
    public static final int ACT_FOUND_HERE = 18;   // found a colony (or a village of the selected one) where I stand
    public static final int ACT_DESTROY_COLONY = 19; // erase the selected colony for good
    public static final int ACT_TP_PLAYER = 20;    // a1: player entity id — teleport me to them
    public static final int ACT_PULL_PLAYER = 21;  // a1: player entity id — teleport them to me
    public static final int ACT_PLAYER_REL = 22;   // a1: player entity id, a2: reputation change (-200..200)
    public static final int ACT_STRIKE_PLAYER = 23; // a1: player entity id — order them struck
    public static final int ACT_SPAWN = 24;        // a1: count (1..20) — new members
    public static final int ACT_HEAL_ALL = 25;     // heal every living member
    public static final int ACT_RESEARCH_ALL = 26; // grant every research
    public static final int ACT_FINISH_BUILDS = 27; // complete every half-built/damaged building
    public static final int ACT_V_UNPIN = 28;      // a1: entity id — drop the villager's job pin
    public static final int ACT_V_HEAL = 29;       // a1: entity id — full health
    public static final int ACT_DUNGEON_RAID = 30; // send a raid from the built dungeon nearest the altar
    public static final int ACT_COL_REL = 31;      // a1: other colony id, a2: value to set
    public static final int ACT_DUNGEON_PURGE = 32; // despawn horde, raid and stray dungeon mobs
    public static final int ACT_REL_LOCK = 33;      // a1: 1 lock inter-colony relations / 0 release
    public static final int ACT_ALL_ENEMIES = 34;   // a1: 1 every settlement ↔ every player = enemies / 0 release
    /** Context refresh — no colony action, just re-opens the dashboard for the selected village. */
    public static final int ACT_REFRESH = -1;

    /** Stepper value that clears an override instead of applying a delta. */
    public static final int CLEAR = Integer.MIN_VALUE;

    /** ACT_MAP a2 value: centre on the requesting player instead of the colony altar. */
    private static final int CENTER_SELF = 1;

    /** Raster edge in pixels. */
    public static final int MAP_SIZE = 128;

    /**
     * Last permission-denial toast per player, so a spammed action packet cannot flood toasts.
     * Aged-out entries are pruned on every new denial.
     */
    private static final Map<UUID, Long> DENIED_TOAST = new HashMap<>();

    /**
     * Memo of the desired job map for one colony, reused for up to 20 ticks.
     */
    private static int desiredColonyId = -1;
    private static long desiredTick = -1L;
    private static Map<Job, Integer> desiredCache = Map.of();

    /** Rate-limit window and prune age for {@link #DENIED_TOAST} (ticks, 5 s). */
    private static final long TOAST_TTL = 100L;

    /** Stat key for a per-job override. */
    public static String overrideKey(Job job) {
        return "ovr_" + job.name();
    }

    public static String pinKey(UUID villager) {
        return "pin_" + villager;
    }

    /** A villager pinned to a post, if any. */
    public static Job pinnedJob(ColonyState colony, UUID villager) {
        int v = colony.stat(pinKey(villager));
        Job[] jobs = Job.values();
        // Stored as ordinal + 1, so an absent stat (0) means no pin. For example, ordinal 3 is
        // stored as 4. A value past the last Job is treated as no pin.
        return v > 0 && v - 1 < jobs.length ? jobs[v - 1] : null;
    }

    /**
     * Drops the pin stored for a villager.
     */
    public static void forget(ColonyState colony, UUID villager) {
        colony.stats.remove(pinKey(villager));
    }

    /** The per-job target the auto-assign should use, or -1: stored +1 (0 means no override). */
    public static int jobOverride(ColonyState colony, Job job) {
        int v = colony.stat(overrideKey(job));
        // A stored 1 means a target of 0 and a stored 6 means 5. Only 0 or less means no override.
        return v > 0 ? v - 1 : -1;
    }

    /** Per-colony population cap override, or -1: stored +1. */
    public static final String OVR_POPCAP = "ovr_popcap";

    /**
     * For example, a stored 13 is a cap of 12. An absent stat returns -1.
     */
    public static int popOverride(ColonyState colony) {
        int v = colony.stat(OVR_POPCAP);
        return v > 0 ? v - 1 : -1;
    }

    /**
     * Every entry point checks this: only players in creative mode may use the Overseer.
     */
    public static boolean allowed(ServerPlayer player) {
        // A null player is denied.
        return player != null && player.isCreative();
    }

    private static ServerLevel overworld(ServerPlayer requester) {
        return requester.level().getServer().overworld();
    }

    /** The desired job map for [sel], memoised for up to 20 ticks (see [#desiredCache]). */
    private static Map<Job, Integer> desiredFor(ColonyState sel, List<WarVillager> alive, long now) {
        // Recompute when the colony changes, when desiredTick is -1 (act() resets it after any
        // mutating action), when the clock went backwards, or after 20 ticks. For example, a memo
        // from tick 100 serves ticks 100..119 and is rebuilt at 120.
        if (sel.id != desiredColonyId || desiredTick < 0 || now < desiredTick || now - desiredTick >= 20) {
            desiredColonyId = sel.id;
            desiredTick = now;
            // Head count is the larger of the loaded members found and the colony's own alive
            // count.
            desiredCache = JobAssigner.desired(sel, Math.max(alive.size(), sel.alive()), now,
                    JobAssigner.Context.of(sel, alive, now));
        }
        return desiredCache;
    }

    public static void open(ServerPlayer requester, int selectColonyId) {
        if (!allowed(requester)) {
            Network.toast(requester, Network.TOAST_WARN, Component.translatable("elnofen.overseer"),
                    Component.translatable("elnofen.overseer.denied"));
            return;
        }
        PlayerProgress.betaNotice(requester, "overseer");
        ServerLevel level = overworld(requester);
        // One timestamp for the whole build, so every entry below measures against the same instant.
        long now = level.getGameTime();
        ColonyManager cm = ColonyManager.get();
        List<ColonyState> colonies = ColonyManager.colonies(level);

        // One row per colony: raw stocks and caps per resource, formatted by the client.
        List<ColonyRow> rows = new ArrayList<>(colonies.size());
        Resource[] res = Resource.values();
        for (ColonyState col : colonies) {
            int[] stocks = new int[res.length];
            int[] caps = new int[res.length];
            for (int i = 0; i < res.length; i++) {
                stocks[i] = col.get(res[i]);
                caps[i] = col.cap(res[i]);
            }
            // A colony without an altar is sent at 0,0,0.
            BlockPos altar = col.altarPos != null ? col.altarPos : BlockPos.ZERO;
            rows.add(new ColonyRow(col.id, col.displayName(), col.kind.ordinal(), col.alive(),
                    col.dormant.size(), col.popCap(), col.threat, col.warState.ordinal(), col.asleep,
                    col.destroyed, altar.getX(), altar.getY(), altar.getZ(), stocks, caps,
                    Chronicle.heraldryOf(col).encode()));
        }
        // Selection falls back from the requested id, to the colony nearest the player, to the
        // first listed. It is null only when there are no colonies.
        ColonyState sel = selectColonyId > 0 ? ColonyManager.colony(level, selectColonyId) : null;
        if (sel == null) sel = ColonyManager.nearestColony(level, requester.blockPosition());
        if (sel == null && !colonies.isEmpty()) sel = colonies.get(0);

        List<VillagerRow> villagers = new ArrayList<>();
        Job[] jobs = Job.values();
        int[] desired = new int[jobs.length];
        int[] have = new int[jobs.length];
        int[] over = new int[jobs.length];
        int popOv = -1;
        int stance = 0;
        boolean stanceForced = false;
        int stanceReason = 0;
        List<RelationRow> rels = new ArrayList<>();
        int enemyPlayers = 0;
        int garrison = 0;
        int garrisonTarget = 0;
        String hunt = "";
        List<ColonyView.ChronicleLine> chronicle = List.of();
        if (sel != null) {
            // 48 lines, the same cap encode() and decode() apply.
            chronicle = Chronicle.view(sel, 48);
            enemyPlayers = sel.stat("enemy_players");
            garrison = Garrison.count(sel);
            garrisonTarget = Garrison.target(sel);
            hunt = WarMachine.huntLine(level, sel, now);
            // Keep the line within the wire limit.
            if (hunt.length() > 240) hunt = hunt.substring(0, 239) + "…";
            for (ColonyState other : ColonyManager.colonies(level)) {
                // Skips the selected colony itself and destroyed colonies.
                if (other == sel || other.destroyed) continue;
                rels.add(new RelationRow(other.id, other.displayName(), sel.relation(other.id),
                        Relations.feuding(sel, other)));
            }
            stance = Strategy.of(sel).ordinal();
            stanceForced = Strategy.forced(sel);
            stanceReason = Strategy.reason(sel);
            List<WarVillager> alive = cm.aliveMembers(level, sel);
            for (WarVillager v : alive) {
                // Indexed by Job ordinal, parallel to desired and over.
                have[v.getJob().ordinal()]++;
                villagers.add(new VillagerRow(v.getId(),
                        Garrison.is(sel, v.getUUID()) ? v.getVillagerName() + " ⚔" : v.getVillagerName(),
                        v.getJob().ordinal(), v.getLevel(), v.getHealth(),
                        v.getMaxHealth(), v.blockPosition().getX(), v.blockPosition().getY(),
                        v.blockPosition().getZ(), v.getTrait().name(), pinnedJob(sel, v.getUUID()) != null,
                        LifePerk.code(v.lifePerk(), v.lifePerkTier())));
            }
            // The job counts the auto-assigner aims for, from the memo above.
            Map<Job, Integer> want = desiredFor(sel, alive, now);
            for (Job job : jobs) {
                desired[job.ordinal()] = want.getOrDefault(job, 0);
                over[job.ordinal()] = jobOverride(sel, job);
            }
            popOv = popOverride(sel);
        }
        List<PlayerRow> players = new ArrayList<>();
        // Every player on the server, across all dimensions. sameLevel marks who can be
        // teleported.
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            players.add(new PlayerRow(p.getGameProfile().name(), p.blockPosition().getX(),
                    p.blockPosition().getY(), p.blockPosition().getZ(), p.isCreative(),
                    p == requester, p.getId(), p.level() == requester.level()));
        }
        Network.send(requester, new Network.S2COverseer(new Snapshot(rows,
                sel == null ? 0 : sel.id, villagers, desired, have, over, popOv,
                Balance.onlinePlayers(), players, stance, stanceForced, stanceReason, rels,
                enemyPlayers, Relations.locked(level), garrison, garrisonTarget,
                Relations.allEnemies(level), hunt, chronicle)));
    }

    /**
     * Executes one dashboard action. Never trusts the client's indices — an out-of-range index is
     * silently ignored.
     */
    public static void act(ServerPlayer requester, int colonyId, int action, int a1, int a2, int a3) {
        if (!allowed(requester)) {
            // Denials are rate-limited per player: the first one gets a toast, repeats within the
            // window stay quiet.
            long now = requester.level().getGameTime();
            UUID id = requester.getUUID();
            Long last = DENIED_TOAST.get(id);
            // A stored time later than now (clock moved backwards) counts as expired. For example,
            // with last = 1000, a denial at 1050 stays quiet and one at 1100 toasts again.
            if (last == null || now < last || now - last >= TOAST_TTL) {
                DENIED_TOAST.put(id, now);
                // Drop timestamps that have aged out so the map does not grow without bound.
                DENIED_TOAST.values().removeIf(t -> now < t || now - t >= TOAST_TTL);
                Network.toast(requester, Network.TOAST_WARN, Component.translatable("elnofen.overseer"),
                        Component.translatable("elnofen.overseer.denied"));
            }
            return;
        }
        if (!allowed(requester)) return;
        ServerLevel level = overworld(requester);
        long now = level.getGameTime();
        ColonyState c = colonyId > 0 ? ColonyManager.colony(level, colonyId) : null;
        // Any action that may change the colony drops the job memo, so the dashboard reopened
        // afterwards recomputes it. Map queries and refreshes keep it.
        if (action != ACT_REFRESH && action != ACT_MAP && action != ACT_MAP_AT) desiredTick = -1L;

        if (action == ACT_MAP || action == ACT_MAP_AT) {
            // A pure query: nothing is mutated, the raster goes out as its own packet.
            int scale = a1 == 1 || a1 == 2 || a1 == 4 || a1 == 8 ? a1 : 2;
            BlockPos center;
            if (action == ACT_MAP_AT) {
                // Y is a placeholder: the raster reads only the X and Z of the centre.
                center = new BlockPos(
                        Mth.clamp(a2, -30_000_000, 30_000_000),
                        64,
                        Mth.clamp(a3, -30_000_000, 30_000_000));
            } else {
                // Centres on the altar unless a2 is CENTER_SELF or there is no colony or altar.
                center = a2 != CENTER_SELF && c != null && c.altarPos != null
                        ? c.altarPos : requester.blockPosition();
            }
            Network.send(requester, new Network.S2COverseerMap(raster(level, center, scale)));
            return;
        }

        if (action == ACT_FOUND_HERE) {
            // Without a capital this founds the capital; otherwise a village of the selected colony
            // (or of the capital when none is selected).
            ColonyState capital = ColonyManager.capital(level);
            ColonyState parent = c != null ? c : capital;
            // With no capital yet the parent is not used. A null refusal means success and is
            // shown as "ok".
            String refusal = capital == null
                    ? ColonyManager.get().foundHere(level, requester.blockPosition(), requester.getUUID())
                    : ColonyManager.get().foundVillageHere(level, parent, requester.blockPosition());
            Network.toast(requester, Network.TOAST_INFO,
                    Component.translatable("elnofen.overseer"),
                    Component.literal(refusal == null ? "ok" : refusal));
            open(requester, colonyId);
            return;
        }

        // a1 is another player's entity id; these work without a selected colony.
        if (action == ACT_TP_PLAYER || action == ACT_PULL_PLAYER) {
            ServerPlayer other = null;
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers())
                if (p.getId() == a1) other = p;
            // Targeting oneself does nothing.
            if (other != null && other != requester) {
                if (other.level() != requester.level()) {
                    // Cross-dimension teleports are refused with a toast.
                    Network.toast(requester, Network.TOAST_WARN,
                            Component.translatable("elnofen.overseer"),
                            Component.translatable("elnofen.overseer.other_dimension"));
                } else if (action == ACT_TP_PLAYER) {
                    requester.teleportTo(other.getX(), other.getY(), other.getZ());
                } else {
                    // "Pull" as in bring them to the requester.
                    other.teleportTo(requester.getX(), requester.getY(), requester.getZ());
                }
            }
            return;
        }

        // a1/a2 are x/z, clamped to ±30,000,000. The Y comes from the heightmap when the chunk is
        // loaded, else the requester keeps their own Y.
        if (action == ACT_TP_XZ) {
            int x = Mth.clamp(a1, -30_000_000, 30_000_000);
            int z = Mth.clamp(a2, -30_000_000, 30_000_000);
            // getChunkNow returns null for a chunk that is not loaded rather than loading it. x >>
            // 4 floors for negatives and x & 15 gives the in-chunk offset: x = -1 is chunk -1,
            // offset 15.
            LevelChunk chunk = level.getChunkSource().getChunkNow(x >> 4, z >> 4);
            int y = chunk != null
                    ? chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15)
                    : requester.blockPosition().getY();
            // The +0.5 centres the player on the block column.
            requester.teleportTo(level, x + 0.5, y + 1, z + 0.5, Set.of(),
                    requester.getYRot(), requester.getXRot(), true);
            return;
        }

        // Server-wide switch stored on the capital; turning it on enforces enmity between every
        // colony and every player in the level.
        if (action == ACT_ALL_ENEMIES) {
            ColonyState capital = ColonyManager.capital(level);
            if (capital != null) {
                // Any a1 above 0 switches on, and every other value releases.
                if (a1 > 0) {
                    capital.stats.put("all_enemies", 1);
                    for (ColonyState other : ColonyManager.colonies(level)) {
                        // Only players in this level are affected, which means the overworld here.
                        for (ServerPlayer p : level.players()) Relations.enforceEnmity(level, other, p);
                    }
                } else {
                    capital.stats.remove("all_enemies");
                }
                // Without a capital nothing is stored and nothing is marked dirty, but the
                // dashboard still reopens.
                ColonyManager.markDirty(level);
            }
            open(requester, colonyId);
            return;
        }

        // Server-wide lock stored on the capital.
        if (action == ACT_REL_LOCK) {
            ColonyState capital = ColonyManager.capital(level);
            if (capital != null) {
                if (a1 > 0) {
                    capital.stats.put("rel_lock", 1);
                    // Lift every hostile or feuding pair to at least neutral.
                    List<ColonyState> all = ColonyManager.colonies(level);
                    for (int i = 0; i < all.size(); i++)
                        for (int j = i + 1; j < all.size(); j++) {
                            ColonyState x = all.get(i), y = all.get(j);
                            // j = i + 1 visits each unordered pair once. Negative values are
                            // raised to 0, and a feuding pair with a non-negative value is re-set
                            // to its current value.
                            if (x.relation(y.id) < 0 || Relations.feuding(x, y))
                                Relations.forceRelation(level, x, y, Math.max(0, x.relation(y.id)));
                        }
                } else {
                    capital.stats.remove("rel_lock");
                }
                ColonyManager.markDirty(level);
            }
            open(requester, colonyId);
            return;
        }

        // Server-wide cleanup: stop running dungeon raids and hordes first, then despawn tagged
        // raid/horde mobs, dungeon mobs that are not a dungeon's own inhabitants, and monsters close
        // to an altar.
        if (action == ACT_DUNGEON_PURGE) {
            // The count starts with the aborted raids, so the toast reports raids and mobs
            // together.
            int count = DungeonRaids.abortAll(level);
            List<ColonyState> towns = ColonyManager.colonies(level);
            for (ColonyState town : towns) {
                if (Horde.active(town.id))
                    Horde.stop(town.id,
                            "\u043d\u0430\u0434\u0437\u0438\u0440\u0430\u0442\u0435\u043b\u044c \u043e\u0442\u043e\u0437\u0432\u0430\u043b \u043c\u043e\u0440",
                            false);
            }
            List<DungeonState> dungeons = DungeonManager.dungeons(level);
            java.util.Set<UUID> inhabitants = new java.util.HashSet<>();
            for (DungeonState st : dungeons) inhabitants.addAll(st.mobs);
            // Doomed entities are collected first and discarded after the scan, so getAllEntities
            // is not changed while it is being iterated.
            List<net.minecraft.world.entity.Entity> doomed = new ArrayList<>();
            for (net.minecraft.world.entity.Entity e : level.getAllEntities()) {
                boolean tagged = e.entityTags().contains("elnofen_horde")
                        || e.entityTags().contains("elnofen_dungeon_raid");
                boolean dungeonMob = DungeonMobs.isDungeonMob(e) && !inhabitants.contains(e.getUUID());
                // Untagged monsters within 96 blocks of a living colony's altar count as well.
                boolean nearTown = false;
                if (!tagged && !dungeonMob && e instanceof net.minecraft.world.entity.monster.Monster) {
                    for (ColonyState town : towns) {
                        if (town.destroyed || town.altarPos == null) continue;
                        // Squared distances are compared: 96 blocks is 9216.
                        if (town.altarPos.distSqr(e.blockPosition()) <= 96.0 * 96.0) {
                            nearTown = true;
                            break;
                        }
                    }
                }
                if (!tagged && !dungeonMob && !nearTown) continue;
                // Mobs inside a dungeon stay, unless they are raid/horde mobs.
                boolean inside = false;
                for (DungeonState st : dungeons) if (st.contains(e.blockPosition(), 8)) { inside = true; break; }
                // Raid and horde mobs are removed even inside a dungeon. Untagged ones there stay.
                if (inside && !tagged) continue;
                doomed.add(e);
            }
            for (net.minecraft.world.entity.Entity e : doomed) { e.discard(); count++; }
            Network.toast(requester, Network.TOAST_INFO, Component.translatable("elnofen.overseer"),
                    Component.translatable("elnofen.overseer.purged", count));
            open(requester, colonyId);
            return;
        }
        // Every action below needs a colony. A missing or stale id just reopens the dashboard.
        if (action == ACT_REFRESH || c == null) {
            open(requester, colonyId);
            return;
        }

        ColonyManager cm = ColonyManager.get();
        switch (action) {
            case ACT_TP_ALTAR -> {
                if (c.altarPos != null)
                    requester.teleportTo(level, c.altarPos.getX() + 0.5, c.altarPos.getY() + 1, c.altarPos.getZ() + 0.5,
                            Set.of(), requester.getYRot(), requester.getXRot(), true);
            }
            case ACT_CLEAR_OVERRIDES -> {
                // The "ovr_" prefix also covers ovr_popcap and ovr_stance, so this clears the
                // population-cap and stance overrides along with the job overrides and every pin.
                c.stats.keySet().removeIf(k -> k.startsWith("ovr_") || k.startsWith("pin_"));
            }
            case ACT_STRIKE_PLAYER -> {
                ServerPlayer other = byId(level, a1);
                if (other != null) strike(level, cm, c, other, now);
            }
            case ACT_PLAYER_REL -> {
                ServerPlayer target = byId(level, a1);
                if (target != null) {
                    // The reputation change is clamped to -200..200. Only a positive a2 also
                    // appeases the colony.
                    cm.changeReputation(level, c, target.getUUID(), Mth.clamp(a2, -200, 200));
                    if (a2 > 0) Relations.appease(c);
                }
            }
            case ACT_SPAWN -> {
                // Up to a1 (1..20) new members; stops at the first failed spawn.
                int n = Mth.clamp(a1, 1, 20);
                for (int i = 0; i < n; i++) {
                    // Member slots cycle 0..4 across the batch.
                    if (cm.spawnMember(level, c, i % 5) == null) break;
                }
            }
            case ACT_HEAL_ALL -> {
                for (WarVillager v : cm.aliveMembers(level, c)) v.setHealth(v.getMaxHealth());
            }
            case ACT_RESEARCH_ALL -> {
                c.researched.addAll(java.util.EnumSet.allOf(Research.class));
                c.researching = null;
                ColonyManager.markRoadsPending(c);
            }
            case ACT_FINISH_BUILDS -> {
                // Complete every building that is damaged or still has a level to reach.
                for (Building b : new ArrayList<>(c.buildings))
                    if (b.state != Building.State.INTACT || b.targetLevel > b.level)
                        cm.finishBuild(level, c, b);
            }
            case ACT_THREAT, ACT_STRIKE_ME, ACT_PEACE -> {
                if (action == ACT_THREAT) {
                    c.threat = Mth.clamp(a1, 0, 100);
                } else if (action == ACT_STRIKE_ME) {
                    strike(level, cm, c, requester, now);
                } else {
                    c.warState = ColonyState.WarState.PEACE;
                    c.warTarget = null;
                    c.threat = 0;
                    Relations.appease(c);
                    // Making peace also raises the requester's reputation by 80.
                    cm.changeReputation(level, c, requester.getUUID(), 80);
                }
            }
            case ACT_RESOURCE -> {
                Resource[] resources = Resource.values();
                if (a1 >= 0 && a1 < resources.length) {
                    Resource resource = resources[a1];
                    // Long arithmetic keeps a huge a2 from wrapping. The ceiling is the larger of
                    // cap and stock, so a stock already above cap is not cut back. For example,
                    // cap 100 and stock 150: +20 stays 150 and -30 gives 120. Stock 40: +500 gives
                    // 100 and -60 gives 0.
                    c.set(resource, (int) Mth.clamp((long) c.get(resource) + a2, 0L,
                            Math.max(c.cap(resource), c.get(resource))));
                }
            }
            case ACT_RECRUIT -> {
                // Top up food to the recruit cost and reset the recruit timer far into the past.
                int cost = Economy.recruitCost(c);
                if (c.get(Resource.FOOD) < cost) c.set(Resource.FOOD, Math.max(cost, c.get(Resource.FOOD)));
                // Long.MIN_VALUE / 4 puts the last recruit far enough in the past that any check
                // is satisfied at once, while now - lastRecruitTick still fits in a long.
                // Long.MIN_VALUE itself would overflow that subtraction.
                c.lastRecruitTick = Long.MIN_VALUE / 4;
            }
            case ACT_JOB_OVERRIDE -> {
                Job[] jobs = Job.values();
                if (a1 >= 0 && a1 < jobs.length) {
                    Job target = jobs[a1];
                    String key = overrideKey(target);
                    if (a2 == Integer.MIN_VALUE) {
                        // CLEAR: drop the key, back to the auto-assigner's own demand.
                        c.stats.remove(key);
                    } else {
                        // Start from the current override, else from the current head count, and
                        // apply the delta.
                        int base = jobOverride(c, target);
                        if (base < 0) base = countJob(cm.aliveMembers(level, c), target);
                        // Clamped to 0..maxPop in long arithmetic, then stored +1. For example, 3
                        // miners with a2 = -5 gives a target of 0, stored as 1.
                        c.stats.put(key, (int) Mth.clamp((long) base + a2, 0L, Balance.maxPop()) + 1);
                    }
                }
            }
            case ACT_STANCE -> {
                // A negative a1 returns the stance to automatic.
                if (a1 < 0) {
                    c.stats.remove("ovr_stance");
                } else {
                    c.stats.put("ovr_stance", Strategy.Stance.byOrdinal(a1).ordinal() + 1);
                }
            }
            case ACT_POPCAP -> {
                // Applied to the effective cap (override, else the colony's own cap).
                if (a2 == Integer.MIN_VALUE) {
                    c.stats.remove(OVR_POPCAP);
                } else {
                    int base = popOverride(c);
                    if (base < 0) base = c.popCap();
                    // The floor is 1, not 0. For example, popCap 12 with a2 = +4 gives an override
                    // of 16, stored as 17.
                    c.stats.put(OVR_POPCAP, (int) Mth.clamp((long) base + a2, 1L, Balance.maxPop()) + 1);
                }
            }
            case ACT_SLEEP_TOGGLE -> {
                if (c.asleep) {
                    // The colony is requested to load before it is woken.
                    Simulation.requestLoad(level, c);
                    cm.runtime(c).forcedSleepUntil = -1L;
                    Simulation.wake(level, c, now);
                } else {
                    Simulation.sleep(level, c, now);
                    cm.runtime(c).forcedSleepUntil = now + 6000L;
                }
            }
            case ACT_DESTROY_COLONY -> {
                // Iterates a copy of the living members. World effects are released before each
                // entity is discarded.
                for (WarVillager v : new ArrayList<>(cm.aliveMembers(level, c))) {
                    v.releaseWorldEffects(level);
                    v.discard();
                }
                c.members.clear();
                c.dormant.clear();
                // The block is removed only if it is still the altar block, so whatever replaced
                // it is left alone. Flag 3 updates neighbours and sends the change to clients.
                if (c.altarPos != null && level.getBlockState(c.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
                    level.setBlock(c.altarPos, Blocks.AIR.defaultBlockState(), 3);
                }
                // The fall event is posted before removeColony, so listeners still find the colony
                // registered.
                ColonyEvents.post(new ColonyEvents.ColonyFell(c));
                cm.removeColony(level, c);
                ColonyManager.markDirty(level);
                // Returns directly, skipping the common markDirty/open(c.id) below, and reopens
                // with no colony selected.
                open(requester, 0);
                return;
            }
            case ACT_V_JOB -> {
                WarVillager v = villager(level, a1);
                Job[] jobs = Job.values();
                if (v != null && a2 >= 0 && a2 < jobs.length) {
                    Job job = jobs[a2];
                    v.setJob(job);
                    // NONE drops the pin; any other job pins the villager to it.
                    if (job == Job.NONE) {
                        forget(c, v.getUUID());
                    } else {
                        c.stats.put(pinKey(v.getUUID()), job.ordinal() + 1);
                    }
                }
            }
            case ACT_V_LEVEL -> {
                // Through [addXp], not setLevel: the XP is computed to cross the next threshold.
                WarVillager v = villager(level, a1);
                if (v != null) {
                    // Level is clamped to 1..LEVEL_XP.length and LEVEL_XP[cur] is the threshold
                    // for the next level. For example, threshold 100 with 40 xp adds 61 to land
                    // one past it. At the top level nothing is added.
                    int cur = Mth.clamp(v.getLevel(), 1, WarVillager.LEVEL_XP.length);
                    if (cur < WarVillager.LEVEL_XP.length)
                        v.addXp(Math.max(1, WarVillager.LEVEL_XP[cur] - v.getXp() + 1));
                }
            }
            case ACT_V_TP_ME -> {
                WarVillager v = villager(level, a1);
                if (v != null) v.teleportTo(requester.getX(), requester.getY(), requester.getZ());
            }
            case ACT_V_TP_TO -> {
                WarVillager v = villager(level, a1);
                if (v != null) requester.teleportTo(level, v.getX(), v.getY(), v.getZ(), Set.of(),
                        requester.getYRot(), requester.getXRot(), true);
            }
            case ACT_V_UNPIN -> {
                WarVillager v = villager(level, a1);
                if (v != null) forget(c, v.getUUID());
            }
            case ACT_V_HEAL -> {
                WarVillager v = villager(level, a1);
                if (v != null) v.setHealth(v.getMaxHealth());
            }
            case ACT_DUNGEON_RAID -> {
                // The built dungeon nearest to the altar sends the raid.
                DungeonState best = null;
                double bestD = Double.MAX_VALUE;
                for (DungeonState st : DungeonManager.dungeons(level)) {
                    // Unbuilt dungeons and those without an origin are skipped. A colony without
                    // an altar finds none and gets the no_dungeon toast.
                    if (!st.isBuilt() || st.origin == null || c.altarPos == null) continue;
                    double d = st.origin.distSqr(c.altarPos);
                    if (d < bestD) { bestD = d; best = st; }
                }
                String refusal = best == null
                        ? Component.translatable("elnofen.overseer.no_dungeon").getString()
                        : DungeonRaids.request(level, best, now, true);
                Network.toast(requester, refusal == null ? 0 : 1,
                        Component.translatable("elnofen.overseer"),
                        Component.literal(refusal == null
                                ? Component.translatable("elnofen.overseer.raid_sent").getString()
                                : refusal));
            }
            case ACT_COL_REL -> {
                ColonyState other = ColonyManager.colony(level, a1);
                if (other != null && other != c) Relations.forceRelation(level, c, other, a2);
            }
            default -> { /* unknown action from a stale/foreign client — ignore */ }
        }
        // Every switch case except destroy ends here: save and reopen the same colony.
        ColonyManager.markDirty(level);
        open(requester, c.id);
    }

    // ===================== map raster (server → client) =====================

    /**
     * A top-down {@link #MAP_SIZE}² map around [center]: one palette colour per pixel from the top
     * block of loaded chunks, shaded by whether the column rises or falls against the pixel to its
     * north. Unloaded chunks stay blank.
     */
    public static MapRaster raster(ServerLevel level, BlockPos center, int scale) {
        byte[] px = new byte[MAP_SIZE * MAP_SIZE];
        // Half the edge in blocks. At scale 2 it is 128, so the raster spans x0 .. x0 + 254.
        int half = (MAP_SIZE / 2) * scale;
        int x0 = center.getX() - half;
        int z0 = center.getZ() - half;
        int minY = level.getMinY();
        int[] prevTops = new int[MAP_SIZE]; // the row to the NORTH, for the shading compare
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        // Reuse the chunk while consecutive columns stay inside it.
        LevelChunk chunk = null;
        // No clamped block coordinate reaches a chunk index of Integer.MIN_VALUE, so the first
        // column always looks up its chunk.
        int cachedX = Integer.MIN_VALUE;
        int cachedZ = Integer.MIN_VALUE;
        for (int j = 0; j < MAP_SIZE; j++) {
            // One sample every scale blocks.
            int z = z0 + j * scale;
            for (int i = 0; i < MAP_SIZE; i++) {
                int x = x0 + i * scale;
                int cx = x >> 4;
                int cz = z >> 4;
                if (cx != cachedX || cz != cachedZ) {
                    cachedX = cx;
                    cachedZ = cz;
                    chunk = level.getChunkSource().getChunkNow(cx, cz);
                }
                int top = Integer.MIN_VALUE;
                // 0 is the blank pixel for unloaded columns, empty columns and colourless blocks.
                byte colour = 0;
                if (chunk != null) {
                    top = chunk.getHeight(Heightmap.Types.MOTION_BLOCKING, x & 15, z & 15);
                    // top is the Y of the column's top block, which is the coloured block. top <
                    // minY means an empty column.
                    if (top >= minY) {
                        pos.set(x, top, z);
                        MapColor mapColor = chunk.getBlockState(pos).getMapColor(level, pos);
                        if (mapColor != null && mapColor != MapColor.NONE) {
                            // The first row, and pixels below an unloaded column, stay flat.
                            MapColor.Brightness b;
                            int above = prevTops[i];
                            if (above == Integer.MIN_VALUE || j == 0) {
                                b = MapColor.Brightness.NORMAL;
                            } else {
                                b = top > above ? MapColor.Brightness.HIGH
                                        : top < above ? MapColor.Brightness.LOW
                                        : MapColor.Brightness.NORMAL;
                            }
                            // The colour id and brightness are packed into one byte.
                            colour = mapColor.getPackedId(b);
                        }
                    }
                }
                // Integer.MIN_VALUE marks a column without a loaded chunk.
                prevTops[i] = top;
                // Row-major layout: pixel (i, j) sits at j * 128 + i.
                px[j * MAP_SIZE + i] = colour;
            }
        }
        return new MapRaster(center.getX(), center.getZ(), scale, px);
    }

    // ===================== players + map wire helpers =====================

    private static ServerPlayer byId(ServerLevel level, int entityId) {
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.getId() == entityId) return p;
        }
        return null;
    }

    /**
     * An ordered attack on [target]: full threat, a reputation hit, a provocation and a sighting,
     * then a forced march when the target is far from the altar, or a muster when the colony is at
     * peace.
     */
    private static void strike(ServerLevel level, ColonyManager cm, ColonyState c, ServerPlayer target, long now) {
        c.threat = 100;
        cm.changeReputation(level, c, target.getUUID(), -80);
        Relations.provoke(c, now);
        cm.reportPlayer(level, c, target.blockPosition(), true, true);
        WarMachine.noteSeen(level, c, target, now, true);
        c.campaignEnemy = target.getUUID();
        // A far target forces a march. Otherwise only a colony at peace musters, and an ongoing
        // war state is left as it is.
        if (c.altarPos != null && ShadowMarch.far(level, c.altarPos, target.blockPosition())) {
            WarMachine.forceMarch(level, c, target, now);
        } else if (c.warState == ColonyState.WarState.PEACE) {
            c.warState = ColonyState.WarState.MUSTER;
            c.warSince = now;
            c.warTarget = target.blockPosition();
        }
    }

    private static int countJob(List<WarVillager> alive, Job job) {
        int n = 0;
        for (WarVillager v : alive) if (v.getJob() == job) n++;
        return n;
    }

    private static WarVillager villager(ServerLevel level, int entityId) {
        // Only a living WarVillager matches the id.
        return level.getEntity(entityId) instanceof WarVillager v && v.isAlive() ? v : null;
    }

    // ===================== wire =====================

    /** A {@link #MAP_SIZE}² top-down colour raster around a centre. */
    public record MapRaster(int centerX, int centerZ, int scale, byte[] pixels) {
    }

    /** @param res resource -> stock, @param caps resource -> cap, parallel to {@link Resource#values}. */
    public record ColonyRow(int id, String name, int kind, int alive, int dormant, int popCap, int threat,
                            int warState, boolean asleep, boolean destroyed, int x, int y, int z,
                            int[] res, int[] caps, String heraldry) {
    }

    public record VillagerRow(int entityId, String name, int job, int level, float hp, float maxHp,
                              int x, int y, int z, String trait, boolean pinned, int perk) {
    }

    /**
     * @param jobDesired per-profession head count the auto-assigner aims for in [selected], from
     *                   {@link JobAssigner#desired}. Parallel to {@link Job#values}.
     * @param jobHave    per-profession head count of the living members.
     * @param jobOverride per-profession custom target, or {@code -1} when none is set.
     * @param popOverride colony population-cap override, or {@code -1} when none is set.
     * @param players    every player on the server (all dimensions) — the Players card.
     * @param playersOnline the online player count from {@link Balance#onlinePlayers}.
     * @param stance     the colony's effective {@link Strategy} stance ordinal.
     * @param stanceForced whether that effective stance is an admin override.
     * @param stanceReason {@link Strategy#reason} for the current stance.
     * @param enemyPlayers the colony's {@code enemy_players} stat.
     * @param relations  every other living colony for the per-colony diplomacy sliders.
     * @param relLock    whether the server-wide relation lock ({@link #ACT_REL_LOCK}) is on.
     * @param garrison   how many warriors man the altar right now.
     * @param garrisonTarget how many there should be ({@link Garrison#target}).
     * @param allEnemies   the "every settlement ↔ every player" switch ({@link Relations#allEnemies}).
     * @param hunt       one status line of the colony's hunts, formatted on the server.
     * @param chronicle  the selected colony's {@link Chronicle} lines.
     */
    public record Snapshot(List<ColonyRow> colonies, int selected, List<VillagerRow> villagers,
                           int[] jobDesired, int[] jobHave, int[] jobOverride, int popOverride,
                           int playersOnline,
                           List<PlayerRow> players, int stance, boolean stanceForced, int stanceReason,
                           List<RelationRow> relations,
                           int enemyPlayers, boolean relLock,
                           int garrison, int garrisonTarget, boolean allEnemies,
                           String hunt,
                           List<ColonyView.ChronicleLine> chronicle) {
    }

    /**
     * The raster travels as its own packet, separate from the snapshot.
     */
    public static void encodeMap(MapRaster m, RegistryFriendlyByteBuf buf) {
        buf.writeInt(m.centerX());
        buf.writeInt(m.centerZ());
        buf.writeVarInt(m.scale());
        buf.writeByteArray(m.pixels());
    }

    public static MapRaster decodeMap(RegistryFriendlyByteBuf buf) {
        int cx = buf.readInt();
        int cz = buf.readInt();
        int scale = buf.readVarInt();
        // Bound the array to one raster.
        byte[] px = buf.readByteArray(MAP_SIZE * MAP_SIZE);
        return new MapRaster(cx, cz, scale, px);
    }

    /**
     * Field order and every string limit must mirror decode() exactly.
     */
    public static void encode(Snapshot s, RegistryFriendlyByteBuf buf) {
        buf.writeVarInt(s.colonies().size());
        for (ColonyRow r : s.colonies()) {
            buf.writeVarInt(r.id());
            // Limits pair with decode(): 64 for names, 48 for villager names, 24 for traits, 40
            // for players, 96 for heraldry, 240 for hunt, 64 and 128 for chronicle keys and args.
            buf.writeUtf(r.name(), 64);
            buf.writeVarInt(r.kind());
            buf.writeVarInt(r.alive());
            buf.writeVarInt(r.dormant());
            buf.writeVarInt(r.popCap());
            buf.writeVarInt(r.threat());
            buf.writeVarInt(r.warState());
            buf.writeBoolean(r.asleep());
            buf.writeBoolean(r.destroyed());
            buf.writeInt(r.x());
            buf.writeInt(r.y());
            buf.writeInt(r.z());
            writeInts(buf, r.res());
            writeInts(buf, r.caps());
            // A null heraldry is sent as an empty string.
            buf.writeUtf(r.heraldry() == null ? "" : r.heraldry(), 96);
        }
        buf.writeVarInt(s.selected());
        buf.writeVarInt(s.villagers().size());
        for (VillagerRow v : s.villagers()) {
            buf.writeVarInt(v.entityId());
            buf.writeUtf(v.name(), 48);
            buf.writeVarInt(v.job());
            buf.writeVarInt(v.level());
            buf.writeFloat(v.hp());
            buf.writeFloat(v.maxHp());
            buf.writeInt(v.x());
            buf.writeInt(v.y());
            buf.writeInt(v.z());
            buf.writeUtf(v.trait(), 24);
            buf.writeBoolean(v.pinned());
            buf.writeVarInt(v.perk()); // perk and tier, packed by LifePerk.code
        }
        writeInts(buf, s.jobDesired());
        writeInts(buf, s.jobHave());
        writeInts(buf, s.jobOverride());
        // A fixed 4-byte int because the value is -1 when unset. A negative VarInt would cost 5
        // bytes.
        buf.writeInt(s.popOverride());
        buf.writeVarInt(s.playersOnline());
        buf.writeVarInt(s.players().size());
        for (PlayerRow p : s.players()) {
            buf.writeUtf(p.name(), 40);
            buf.writeInt(p.x());
            buf.writeInt(p.y());
            buf.writeInt(p.z());
            buf.writeBoolean(p.creative());
            buf.writeBoolean(p.self());
            buf.writeVarInt(p.entityId()); // the row doubles as the actions' target handle (see PlayerRow)
            buf.writeBoolean(p.sameLevel());
        }
        buf.writeVarInt(s.stance());
        buf.writeBoolean(s.stanceForced());
        buf.writeVarInt(s.stanceReason());
        buf.writeVarInt(s.relations().size());
        for (RelationRow r : s.relations()) {
            buf.writeVarInt(r.otherId());
            buf.writeUtf(r.name(), 64);
            // A fixed int because relation values can be negative.
            buf.writeInt(r.value());
            buf.writeBoolean(r.feud());
        }
        buf.writeVarInt(s.enemyPlayers());
        buf.writeBoolean(s.relLock());
        buf.writeVarInt(s.garrison());
        buf.writeVarInt(s.garrisonTarget());
        buf.writeBoolean(s.allEnemies());
        buf.writeUtf(s.hunt() == null ? "" : s.hunt(), 240);
        // Cap the line count, keys and arguments so nothing exceeds the limits decode() reads with.
        int lines = Math.min(s.chronicle().size(), 48);
        buf.writeVarInt(lines);
        for (int i = 0; i < lines; i++) {
            ColonyView.ChronicleLine line = s.chronicle().get(i);
            buf.writeVarInt(line.day());
            // A null key is sent as an empty string.
            String key = line.key() == null ? "" : line.key();
            // Trimmed to 64 characters so writeUtf does not exceed the limit decode() reads with.
            buf.writeUtf(key.length() > 64 ? key.substring(0, 64) : key, 64);
            int args = Math.min(line.args().size(), 8);
            buf.writeVarInt(args);
            for (int j = 0; j < args; j++) {
                String a = line.args().get(j);
                buf.writeUtf(a.length() > 128 ? a.substring(0, 128) : a, 128);
            }
        }
    }

    /** One row for the per-colony diplomacy sliders: this colony's relation with [otherId]. */
    public record RelationRow(int otherId, String name, int value, boolean feud) {
    }

    /**
     * One player row for the Overseer's Players card — every player on the server, all dimensions.
     * @param sameLevel whether they share the requester's dimension; cross-dimension teleports are
     *                  refused.
     */
    public record PlayerRow(String name, int x, int y, int z, boolean creative, boolean self,
                            int entityId, boolean sameLevel) {
    }

    public static Snapshot decode(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        List<ColonyRow> rows = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            rows.add(new ColonyRow(buf.readVarInt(), buf.readUtf(64), buf.readVarInt(), buf.readVarInt(),
                    buf.readVarInt(), buf.readVarInt(), buf.readVarInt(), buf.readVarInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readInt(), buf.readInt(), buf.readInt(),
                    readInts(buf), readInts(buf), buf.readUtf(96)));
        }
        int sel = buf.readVarInt();
        int m = buf.readVarInt();
        List<VillagerRow> villagers = new ArrayList<>(m);
        for (int i = 0; i < m; i++) {
            villagers.add(new VillagerRow(buf.readVarInt(), buf.readUtf(48), buf.readVarInt(),
                    buf.readVarInt(), buf.readFloat(), buf.readFloat(), buf.readInt(),
                    buf.readInt(), buf.readInt(), buf.readUtf(24), buf.readBoolean(),
                    buf.readVarInt()));
        }
        int[] jobDesired = readInts(buf);
        int[] jobHave = readInts(buf);
        int[] jobOverride = readInts(buf);
        int popOverride = buf.readInt();
        int playersOnline = buf.readVarInt();
        int np = buf.readVarInt();
        List<PlayerRow> players = new ArrayList<>(np);
        for (int i = 0; i < np; i++) {
            players.add(new PlayerRow(buf.readUtf(40), buf.readInt(), buf.readInt(), buf.readInt(),
                    buf.readBoolean(), buf.readBoolean(), buf.readVarInt(), buf.readBoolean()));
        }
        int stance = buf.readVarInt();
        boolean stanceForced = buf.readBoolean();
        int stanceReason = buf.readVarInt();
        int nr = buf.readVarInt();
        List<RelationRow> relations = new ArrayList<>(nr);
        for (int i = 0; i < nr; i++) {
            relations.add(new RelationRow(buf.readVarInt(), buf.readUtf(64), buf.readInt(), buf.readBoolean()));
        }
        int enemyPlayers = buf.readVarInt();
        boolean relLock = buf.readBoolean();
        int garrison = buf.readVarInt();
        int garrisonTarget = buf.readVarInt();
        boolean allEnemies = buf.readBoolean();
        String hunt = buf.readUtf(240);
        // Counts are clamped to 0..48 lines and 0..8 args, the same caps encode() applies.
        int lines = Math.min(Math.max(0, buf.readVarInt()), 48);
        List<ColonyView.ChronicleLine> chronicle = new ArrayList<>(lines);
        for (int i = 0; i < lines; i++) {
            int day = buf.readVarInt();
            String key = buf.readUtf(64);
            int args = Math.min(Math.max(0, buf.readVarInt()), 8);
            List<String> as = new ArrayList<>(args);
            for (int j = 0; j < args; j++) as.add(buf.readUtf(128));
            chronicle.add(new ColonyView.ChronicleLine(day, key, as));
        }
        return new Snapshot(rows, sel, villagers, jobDesired, jobHave, jobOverride, popOverride,
                playersOnline, players, stance, stanceForced, stanceReason, relations, enemyPlayers,
                relLock, garrison, garrisonTarget, allEnemies, hunt, chronicle);
    }

    /**
     * The length goes as a VarInt and each value as a fixed int, so -1 entries cost the same as
     * any other.
     */
    private static void writeInts(RegistryFriendlyByteBuf buf, int[] a) {
        buf.writeVarInt(a.length);
        for (int v : a) buf.writeInt(v);
    }

    private static int[] readInts(RegistryFriendlyByteBuf buf) {
        int n = buf.readVarInt();
        // The array is capped at 256 entries, but all n values are still read so the buffer stays
        // aligned for the fields after it. A negative n yields an empty array and reads nothing.
        int[] a = new int[Math.max(0, Math.min(n, 256))];
        for (int i = 0; i < n; i++) {
            int v = buf.readInt();
            if (i < a.length) a[i] = v;
        }
        return a;
    }
}
