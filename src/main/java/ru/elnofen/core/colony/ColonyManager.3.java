package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.npc.villager.VillagerType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import org.slf4j.Logger;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.dungeon.DungeonRaids;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.Realm;
import ru.elnofen.core.structure.Plans;
import ru.elnofen.forge.AltarBlock;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

/** Manages colonies: founding, plaza clearing, research and their upkeep. */
public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /** Foundings still in progress. */
    private final List<Founding> foundings = new ArrayList<>();

    /** What, if anything, holds a settlement awake this tick (null = may sleep). */
    private String sleepBlockReason(ServerLevel level, ColonyState colony, long now) {
        // Members whose snapshots are not yet in the roster keep the settlement awake.
        int spawned = 0;
        // A member counts as spawned once its id has a roster entry.
        for (UUID id : colony.members) {
            if (colony.roster.containsKey(id)) {
                spawned++;
            }
        }
        if (spawned < colony.members.size()) {
            return "снимки жителей ещё не собраны (" + spawned + "/" + colony.members.size() + ")";
        }
        // A guild party assaulting a dungeon keeps the settlement awake.
        Guild.Expedition expedition = runtime(colony).expedition;
        if (expedition != null && expedition.assault()) {
            return "партия гильдии штурмует подземелье #" + expedition.dungeonId;
        }
        List<WarVillager> living = aliveMembers(level, colony);
        // With no living members, war, Horde and raids do not hold the settlement awake. Only
        // missing snapshots or a guild assault can.
        if (living.isEmpty()) {
            return null;
        }
        // A war party in the field keeps the settlement awake.
        if (colony.warActive() && !WarMachine.party(level, colony, living).isEmpty()) {
            return "война " + colony.warState + ", отряд в поле";
        }
        if (Horde.active(colony.id)) {
            return "идёт Мор, волна " + Horde.wave(colony.id);
        }
        // A dungeon raid targeting this colony keeps it awake.
        if (DungeonRaids.targets(colony.id)) {
            return "набег из подземелья";
        }
        // A non-spectator player within 48 blocks horizontally of a living member.
        final double ENGAGE_DIST2 = 48.0 * 48.0;
        for (ServerPlayer player : level.players()) {
            if (player.isSpectator()) {
                continue;
            }
            for (WarVillager villager : living) {
                double dx = villager.getX() - player.getX();
                double dz = villager.getZ() - player.getZ();
                if (dx * dx + dz * dz <= ENGAGE_DIST2
                        && Math.abs(villager.getY() - player.getY()) <= level.getHeight()) {
                    return villager.getVillagerName() + " у игрока " + player.getName().getString();
                }
            }
        }
        return null;
    }

    /** Advances the colony research and reacts to a finished one. */
    private void tickResearch(ServerLevel level, ColonyState colony, List<WarVillager> living, long now) {
        Research done = Economy.tickResearch(level, colony, living, now);
        if (done == null) {
            return;
        }
        if (done == Research.ROADS) {
            markRoadsPending(colony);
        }
        // Finishing either research invalidates the plan of every ring building.
        if (done == Research.ARCHERY || done == Research.MARKSMANSHIP) {
            for (Building building : colony.buildings) {
                if (building.type.isRing()) {
                    invalidatePlan(colony, building.id);
                }
            }
        }
        markDirty(level);
        actionbarNear(level, colony.altarPos, Component.translatable(
                "elnofen.colony.research", Component.translatable(done.translationKey())));
        taunt(level, colony, "research");
        ColonyEvents.post(new ColonyEvents.ResearchDone(colony, done));
    }

    /** Number of plan entries of the plaza building. */
    private static int plazaPlan(ServerLevel level, ColonyState colony, Building plaza) {
        return Plans.plan(level, colony, plaza).size();
    }

    /**
     * Clears queued plaza columns within a per-tick budget; razed blocks yield wood.
     * When the queue is empty the plaza is queued first for materialization.
     */
    private void tickClearing(ServerLevel level, ColonyState colony, ColonyRuntime runtime, long now) {
        // When the shared tick budget cannot cover 100 units, nothing is cleared this tick.
        if (!TickBudget.take(100)) {
            return;
        }
        // A one-element array lets clearColumn add the number of razed blocks. Each razed block
        // yields one wood.
        int[] cleared = new int[1];
        // Each column costs what clearColumn returns, so one tick may handle several cheap columns
        // or one expensive one. The loop also stops when the queue runs dry.
        for (int budget = 100; budget > 0 && !runtime.clearingQueue.isEmpty(); ) {
            BlockPos column = runtime.clearingQueue.peekFirst();
            // The column stays at the head of the queue so clearing resumes in order. The ticket
            // with radius 1 covers the 3 by 3 chunks around it.
            if (!isLoaded(level, column)) {
                // Keep the column queued and load the chunk around it.
                level.getChunkSource().addTicketWithRadius(
                        WarPlatform.probeTicket(), ChunkPos.containing(column), 1);
                break;
            }
            runtime.clearingQueue.pollFirst();
            budget -= SiteFinder.clearColumn(level, runtime.clearingCenter, column, colony.altarPos, cleared);
        }
        if (cleared[0] > 0) {
            colony.add(Resource.WOOD, cleared[0] * 1);
            markDirty(level);
        }
        if (runtime.clearingQueue.isEmpty() && runtime.clearingPlazaId >= 0) {
            Building plaza = colony.building(runtime.clearingPlazaId);
            // The clearing state is reset even if the plaza was removed meanwhile.
            runtime.clearingPlazaId = -1;
            runtime.clearingCenter = null;
            if (plaza != null && plaza.materializePending) {
                plaza.progress = 0;
                markDirty(level);
                if (!runtime.materializeQueue.contains(plaza.id)) {
                    // It goes to the front so the finished plaza is materialized before buildings
                    // already waiting. The check keeps it from being queued twice.
                    runtime.materializeQueue.addFirst(plaza.id);
                }
            }
        }
    }

    /** Puts pending materializations that no one is handling back into the queue. */
    void requeuePending(ColonyState colony, ColonyRuntime runtime) {
        for (Building b : colony.buildings) {
            // Buildings already being cleared, materialized or queued are skipped, so no id is
            // queued twice.
            if (!b.materializePending || b.id == runtime.clearingPlazaId
                    || b.id == runtime.materializeBuildingId || runtime.materializeQueue.contains(b.id)) {
                continue;
            }
            // An altar with progress left goes back to levelling the plaza first.
            if (b.type == BuildingType.ALTAR && b.progress > 0 && runtime.clearingPlazaId < 0) {
                // The altar stands one block above the ground, so the ground level is its y minus
                // one, matching how found places it.
                SiteFinder.queueClearing(runtime, colony.altarPos, colony.altarPos.getY() - 1);
                runtime.clearingPlazaId = b.id;
                continue;
            }
            runtime.materializeQueue.add(b.id);
        }
    }

    /** Whether the point is too close to another colony or to ruins. */
    private boolean tooCloseToColony(ServerLevel level, SiteFinder.Candidate candidate, ColonyState.Kind kind) {
        for (ColonyState other : ColonyManager.colonies(level)) {
            double spacing = Territory.spacing(level, kind, other.kind);
            double dx = other.altarPos.getX() - candidate.x();
            double dz = other.altarPos.getZ() - candidate.z();
            // The comparison is strict, so a candidate exactly at the spacing is allowed. Spacing
            // depends on both colonies' kinds, and only horizontal distance counts.
            if (dx * dx + dz * dz < spacing * spacing) {
                return true;
            }
        }
        return Ruins.tooClose(level, candidate.x(), candidate.z());
    }

    /** Warns about and announces colonies left outside the world edge. */
    private static void warnBeyondEdge(ServerLevel level, ColonySavedData data, ColonyState founded) {
        if (!WorldEdge.active(level)) {
            return;
        }
        for (ColonyState other : data.colonies) {
            // The new colony and destroyed ones are skipped. A margin of 0 tests the edge itself.
            if (other != founded && !other.destroyed
                    && !WorldEdge.inside(level, other.altarPos, 0)) {
                LOGGER.warn("elnofen: {} осталась за краем мира (алтарь {})",
                        other, other.altarPos.toShortString());
                announceAll(level.getServer(), Component.translatable(
                        "elnofen.story.beyond_edge", other.displayName()), 1);
            }
        }
    }

    /** Founds a new colony on the site; returns null if the founding is no longer allowed. */
    private ColonyState found(ServerLevel level, SiteFinder.Site site, Founding founding) {
        // The founding is dropped before any check, so a rejected founding is not retried.
        foundings.remove(founding);
        MinecraftServer server = level.getServer();
        ColonySavedData data = data(server);
        // The parent is resolved at founding time.
        ColonyState parent = founding.kind == ColonyState.Kind.VILLAGE ? data.byId(founding.parentId) : null;
        if (founding.kind == ColonyState.Kind.CAPITAL && data.founded) {
            return null; // a capital already exists
        }
        if (founding.kind == ColonyState.Kind.VILLAGE
                && (parent == null || realmSize(data, parent) >= Balance.maxColonies())) {
            return null;
        }
        long now = level.getGameTime();
        // The altar stands one block above the site's ground level.
        BlockPos altarPos = new BlockPos(site.center().getX(), site.groundY() + 1, site.center().getZ());
        // An unloaded altar chunk is only logged, and founding proceeds.
        if (!isLoaded(level, altarPos)) {
            LOGGER.warn("elnofen: основание {} в незагруженном чанке {}", founding.kind, altarPos.toShortString());
        }

        String villagerType = VillagerType
                .byBiome(level.getBiome(altarPos)).identifier().getPath();
        if (founding.kind == ColonyState.Kind.REALM && founding.style != null) {
            villagerType = founding.style.villagerType; // the realm's style sets the villager type
        }
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(altarPos, AltarBlock.stateFor(villagerType, 1), 3);

        ColonyState colony = new ColonyState(altarPos, now, founding.generation, villagerType);
        colony.id = data.allocateId();
        colony.kind = founding.kind;
        colony.parentId = parent != null ? parent.id : 0;
        colony.name = Names.settlement(level.getRandom(), data.takenNames());
        if (parent != null) {
            // A village inherits its parent's villager type, research, reputation and ruler;
            // parent and child start on good terms.
            colony.villagerType = parent.villagerType;
            colony.setRelation(parent.id, 60);
            parent.setRelation(colony.id, 60);
            colony.researched.addAll(parent.researched);
            colony.reputation.putAll(parent.reputation);
            colony.ruler = parent.ruler;
            colony.rulerSpec = parent.rulerSpec;
        }
        // Starting stock: capitals and realms get more than villages.
        if (founding.kind == ColonyState.Kind.CAPITAL
                || founding.kind == ColonyState.Kind.REALM) {
            colony.set(Resource.WOOD, 60);
            colony.set(Resource.FOOD, 40);
        } else {
            colony.set(Resource.WOOD, 40);
            colony.set(Resource.FOOD, 30);
        }

        // Bonuses scale with generation. For example, a generation 2 capital starts with 180 wood,
        // 100 food and 120 science, plus both sharp tools and masonry.
        if (founding.generation > 0) {
            // Later generations start with extra stock and basic research.
            colony.add(Resource.WOOD, 60 * founding.generation);
            colony.add(Resource.FOOD,  30 * founding.generation);
            colony.add(Resource.SCIENCE, 60 * founding.generation);
            colony.researched.add(Research.SHARP_TOOLS);
            if (founding.generation >= 2) {
                colony.researched.add(Research.MASONRY);
            }
        }

        Building altar = new Building(colony.nextBuildingId++, BuildingType.ALTAR,
                altarPos.offset(-4, -1, -4), Direction.NORTH, site.groundY() - 1, 1);
        colony.buildings.add(altar);
        altar.state = Building.State.INTACT;
        altar.level = 1;
        // The plaza is built by the workers; its plan size is recorded as the progress.
        altar.progress = plazaPlan(level, colony, altar);
        altar.materializePending = true;
        data.colonies.add(colony);
        if (founding.kind == ColonyState.Kind.CAPITAL) {
            // Only a capital sets this flag, and the world edge is centred on its altar. Colonies
            // left outside the edge are then announced.
            data.founded = true;
            WorldEdge.apply(server, altarPos);
            warnBeyondEdge(level, data, colony);
        }
        data.setDirty();

        ColonyRuntime runtime = runtime(colony);
        runtime.lastPlayerNearTick = now;
        runtime.pendingScanned = true;
        // The plaza site is levelled first, then materialized.
        SiteFinder.queueClearing(runtime, site.center(), site.groundY());
        runtime.clearingPlazaId = altar.id;
        runtime.materializeAtFounding.add(altar.id);
        colony.townPlan.found(level, colony, runtime, now);

        // A site with poor or no forest is a frontier founding and gets a starting grove.
        boolean frontier = founding.poorForest || !site.forested();
        if (frontier) {
            Frontier.onFounded(level, colony, site);
            TownPlan.Plot grovePlot = colony.townPlan.reserveGrove(colony, now);
            TownPlanner.Site grove = grovePlot == null ? null
                    : TownPlanner.evaluatePlot(level, colony, runtime, grovePlot,
                            BuildingType.TREE_FARM, null);
            if (grove != null) {
                Building guild = new Building(colony.nextBuildingId++, BuildingType.TREE_FARM,
                        grove.origin(), grove.facing(), grove.groundY(), 1);
                guild.state = Building.State.INTACT;
                guild.level = 1;
                guild.materializePending = true;
                colony.buildings.add(guild);
                colony.townPlan.assign(grovePlot, guild);
                runtime.materializeQueue.add(guild.id);
                runtime.materializeAtFounding.add(guild.id);
                LOGGER.info("elnofen: площадка без леса (очки {}, брёвен {}) — стартовая роща {}",
                        site.score(), site.logs(), guild);
            } else {
                // The reserved plot is handed back when no tree farm fits on it.
                colony.townPlan.release(grovePlot, -1L);
                LOGGER.info("elnofen: площадка без леса (очки {}, брёвен {}), участка для стартовой рощи нет",
                        site.score(), site.logs());
            }
        }
        LOGGER.info("elnofen: основана {} «{}» #{} (поколение {}, тип {}), алтарь {}",
                founding.kind == ColonyState.Kind.CAPITAL ? "столица"
                    : founding.kind == ColonyState.Kind.REALM ? "королевство" : "деревня",
                colony.name, colony.id, founding.generation, villagerType, altarPos.toShortString());

        // A non-negative startMembers overrides the default of 5 for a capital and 3 otherwise. A
        // value of 0 founds a colony with no members.
        int initial = founding.startMembers >= 0 ? founding.startMembers
                : founding.kind == ColonyState.Kind.CAPITAL ? 5 : 3;
        for (int index = 0; index < initial; index++) {
            spawnMember(level, colony, index);
        }
        JobAssigner.assign(colony, aliveMembers(level, colony), now);
        for (WarVillager villager : aliveMembers(level, colony)) {
            villager.applyGear(colony);
        }
        // A volume above 1 widens the hearing range to 16 blocks per unit, so the horn carries
        // about 1024 blocks.
        level.playSound(null, altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 64.0F, 1.0F);
        if (founding.kind == ColonyState.Kind.REALM) {
            Realm.onFounded(level, colony, founding.player, founding.rulerSpec, founding.style,
                    aliveMembers(level, colony));
        } else if (founding.kind == ColonyState.Kind.CAPITAL) {
            // The patron must be a loaded entity in this level. Otherwise the announcement omits
            // distance and direction.
            Entity patron = founding.player != null ? level.getEntity(founding.player) : null;
            boolean reseeded = founding.generation > 0;
            if (patron != null) {
                int distance = (int) Math.sqrt(patron.blockPosition().distSqr(altarPos));
                String key = reseeded ? "elnofen.story.reseeded" : "elnofen.story.founded";
                announceAll(server, Component.translatable(key, distance,
                        directionName(patron.blockPosition(), altarPos)), 0);
            } else {
                // No founding player present: announce without distance and direction.
                announceAll(server, Component.translatable(reseeded
                        ? "elnofen.story.reseeded_far" : "elnofen.story.founded_far"), 0);
            }
        } else {
            // parent is non-null here, since a village without one returned earlier. Only players
            // in this level within twice the village distance are told. The toast is sent
            // regardless of the chat setting.
            double visibleDistance = Balance.villageMaxDistance() * 2.0;
            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level() == level) {
                    int distance = (int) Math.sqrt(player.blockPosition().distSqr(altarPos));
                    if (distance <= visibleDistance) {
                        Component text = Component.translatable("elnofen.colony.village_founded",
                                parent.displayName(), colony.name, distance,
                                directionName(player.blockPosition(), altarPos));
                        if (Config.announcementsInChat) {
                            player.sendSystemMessage(text);
                        }
                        Network.toast(player, 3,
                                Component.translatable("elnofen.expansion.toast.arrived"), text);
                    }
                }
            }
        }
        ColonyEvents.post(new ColonyEvents.ColonyFounded(colony));
        return colony;
    }

    /** Compass direction from one point to another, in eight sectors. */
    public static Component directionName(BlockPos from, BlockPos to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        double angle = Math.toDegrees(Math.atan2(dz, dx));
        String[] names = {"e", "se", "s", "sw", "w", "nw", "n", "ne"};
        // atan2 gives -180 to 180 degrees, with 0 toward +x (east) and 90 toward +z (south).
        // Adding 22.5 centres each 45-degree sector on its direction, and adding 360 keeps the
        // value positive before the modulo. Example: dx = 1, dz = -1 gives -45, then 337.5 / 45 =
        // 7.5, which is sector 7, "ne".
        int sector = Mth.floor(((angle + 22.5 + 360.0) % 360.0) / 45.0) % 8;
        return Component.translatable("elnofen.dir." + names[sector]);
    }

    /**
     * A place to stand: a solid, dry block below that is neither an open trapdoor nor
     * vegetation, and a dry, non-solid space for the feet and the head.
     */
    public static boolean standable(ServerLevel level, BlockPos feet) {
        BlockState below = level.getBlockState(feet.below());
        return below.isSolid() && !NavTuning.openTrapdoor(below)
                && !TownPlanner.isVegetation(below)
                && level.getFluidState(feet.below()).isEmpty()
                && !level.getBlockState(feet).isSolid()
                && level.getFluidState(feet).isEmpty()
                && !level.getBlockState(feet.above()).isSolid();
    }

    /** Free standing spot within the radius (rings of increasing size), or null. */
    public static BlockPos freeSpotNear(ServerLevel level, BlockPos center, int radius) {
        return freeSpotNear(level, center, radius, false);
    }

    public static BlockPos freeSpotNear(ServerLevel level, BlockPos center, int radius, boolean avoidLava) {
        BlockPos.MutableBlockPos cursor = new BlockPos.MutableBlockPos();
        // All heights of a ring are tried before the next ring, so a nearer spot at another height
        // wins over a farther level one. Radius 0 checks only the centre column.
        for (int ring = 0; ring <= radius; ring++) {
            // Each ring is tried at a few heights around the centre, level first.
            int[] yOffsets = {0, 1, 2, 3, -1, -2, -3};
            for (int dy : yOffsets) {
                for (int dx = -ring; dx <= ring; dx++) {
                    for (int dz = -ring; dz <= ring; dz++) {
                        // Only the border of each square ring is visited, since inner cells were
                        // tried in earlier rings.
                        if (Math.abs(dx) != ring && Math.abs(dz) != ring && ring != 0) {
                            continue;
                        }
                        int x = center.getX() + dx, z = center.getZ() + dz;
                        // Columns in unloaded chunks are skipped rather than loaded.
                        if (!level.hasChunk(x >> 4, z >> 4)) {
                            continue;
                        }
                        cursor.set(x, center.getY() + dy, z);
                        if (standable(level, cursor)
                                && (!avoidLava
                                        || (Hazards.adjacentLava(level, cursor) == null
                                                && TownPlanner.groundTop(level, x, z) + 1 >= center.getY() + dy))) {
                            // A copy is returned because the cursor is reused.
                            return cursor.immutable();
                        }
                    }
                }
            }
        }
        return null;
    }

}
