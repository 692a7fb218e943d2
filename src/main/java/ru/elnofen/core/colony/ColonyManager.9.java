package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import org.slf4j.Logger;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.core.player.RenownSource;
import ru.elnofen.core.realm.Realm;

public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    public void onAltarDestroyed(ServerLevel level, ColonyState colony, long gameTime) {
        // Defenders are dismissed for villages and capitals alike, before the branch.
        AltarDefense.dismiss(level, colony);
        if (colony.isVillage()) {
            onVillageAltarDestroyed(level, colony, gameTime);
            return;
        }
        colony.destroyed = true;
        colony.destroyedTick = gameTime;
        Realm.onDestroyed(level, colony);
        GuardPosts.markDirty(colony);
        colony.warState = ColonyState.WarState.FURY;
        colony.warSince = gameTime;
        dropSiegeState(colony);
        markDirty(level);
        MinecraftServer server = level.getServer();
        announceAll(server, Component.translatable("elnofen.colony.destroyed"), 2);
        // The fury message is sent only when someone survived to fight.
        if (colony.alive() > 0) {
            announceAll(server, Component.translatable("elnofen.colony.fury"), 2);
        }
        List<WarVillager> fighters = aliveMembers(level, colony);
        JobAssigner.assign(colony, fighters, gameTime);
        for (WarVillager v : fighters) {
            v.applyGear(colony);
            v.setMood(Mood.ANGRY, 100);
        }
        // Неспящие дочерние деревни впадают в ярость вместе со столицей.
        for (ColonyState other : colonies(level)) {
            // Only direct, non-asleep children are affected. The event fires only when their state
            // actually changes.
            if (other.parentId == colony.id && !other.asleep) {
                ColonyState.WarState before = other.warState;
                other.warState = ColonyState.WarState.FURY;
                other.warSince = gameTime;
                other.warTarget = colony.lastPlayerPos;
                dropSiegeState(other);
                if (before != other.warState) {
                    ColonyEvents.post(new ColonyEvents.WarStateChanged(other, before, other.warState));
                }
            }
        }
        // Prefers an intruder within 64 blocks of the altar. The nearest player within 24 blocks
        // is only the fallback.
        ServerPlayer slayer = WarMachine.intruder(colony, level.players(), colony.altarPos, 64.0, 1.0);
        if (slayer == null) {
            slayer = nearestPlayer(level, colony.altarPos, 24.0);
        }
        // Floored at 1.0, so the slayer's modifier can only raise rewards. With no slayer, both
        // factors stay 1.0.
        float fame = slayer == null ? 1.0f
            : Math.max(1.0f, PlayerProgress.modifier(slayer, Effect.SPOILS));
        if (slayer != null) {
            changeReputation(level, colony, slayer.getUUID(), -60);
            // Renown is 120 plus 10 per survivor, scaled by fame. Five survivors with fame 1.5
            // give 120 + 75 = 195.
            PlayerProgress.award(slayer, RenownSource.COLONY_FELL, 120 + Math.round(10 * colony.alive() * fame), colony);
        }
        float trophyCap = slayer == null ? 1.0f
            : Math.max(1.0f, PlayerProgress.modifier(slayer, Effect.TROPHY_CAP));
        spillTreasury(level, colony, fame, trophyCap);
        LOGGER.info("elnofen: алтарь разрушен, выживших {}", colony.alive());
        ColonyEvents.post(new ColonyEvents.ColonyFell(colony));
    }

    /**
     * Часть запасов павшей колонии (с поправкой на добычу и предел трофеев убийцы)
     * высыпается предметами у алтаря.
     */
    private void spillTreasury(ServerLevel level, ColonyState colony, float fame, float trophyCap) {
        // When the altar chunk is not loaded, nothing drops and the stock is left as is.
        if (colony.altarPos == null || !isLoaded(level, colony.altarPos)) {
            return;
        }
        int paid = 0;
        for (Resource r : new Resource[]{Resource.WOOD, Resource.STONE, Resource.IRON, Resource.FOOD}) {
            // The share is half the stock, scaled by fame, and capped at 96 × fame × trophyCap.
            // With 300 wood and both factors at 1.0, half is 150 and money is 96.
            int half = Math.round(colony.get(r) * 0.5f * fame);
            int money = Math.min(half, Math.round(96 * fame * trophyCap));
            if (money <= 0) {
                continue;
            }
            // The whole amount leaves the stock before any item is spawned.
            colony.set(r, colony.get(r) - money);
            int left = money;
            for (int i = 0; left > 0; i++) {
                Item item = Storage.itemFor(colony, r, i);
                if (item == null) {
                    break;
                }
                // Spawns stacks no larger than the item's default stack size. With 64-item stacks,
                // 96 drops as 64 and then 32.
                int n = Math.min(left, item.getDefaultMaxStackSize());
                left -= n;
                paid += n;
                ItemEntity loot = new ItemEntity(level, colony.altarPos.getX() + 0.5,
                    colony.altarPos.getY() + 1.0, colony.altarPos.getZ() + 0.5, new ItemStack(item, n));
                loot.setDefaultPickUpDelay();
                level.addFreshEntity(loot);
            }
        }
        if (paid > 0) {
            LOGGER.info("elnofen: {} пала, у алтаря выпало трофеев: {}", colony, paid);
        }
    }

    /** Пал алтарь деревни: часть жителей бежит в родное селение или столицу, остальные исчезают. */
    private void onVillageAltarDestroyed(ServerLevel level, ColonyState village, long gameTime) {
        ColonySavedData data = data(level.getServer());
        ColonyState home = data.byId(village.parentId);
        // A missing parent, or a parent id that points back at the village itself, falls back to
        // the capital.
        if (home == null || home == village) {
            home = data.capital();
        }
        int fled = 0;
        for (WarVillager v : aliveMembers(level, village)) {
            // With no distinct home, every member is discarded. Otherwise each member has a
            // one-in-two chance to flee.
            if (home == null || home == village || !level.getRandom().nextBoolean()) {
                v.discard();
                continue;
            }
            v.setColonyId(home.id);
            home.addMember(v.getUUID());
            v.setMood(Mood.RUN, 80);
            fled++;
        }
        if (home != null && home != village) {
            for (MemberSnapshot snap : village.dormant) {
                // Dormant members flee on the same coin flip, and they are counted in fled too.
                if (level.getRandom().nextBoolean()) {
                    home.dormant.add(snap.withColony(home.id));
                    fled++;
                }
            }
            runtime(home).invalidateAlive();
            // Threat is capped at 100.
            home.threat = Math.min(100, home.threat + 20);
            if (home.active(Research.VENGEANCE)) {
                home.pendingVengeance++;
            }
        }
        ServerPlayer slayer = WarMachine.intruder(village, level.players(), village.altarPos, 64.0, 1.0);
        if (slayer == null) {
            slayer = nearestPlayer(level, village.altarPos, 24.0);
        }
        if (slayer != null) {
            changeReputation(level, village, slayer.getUUID(), -30);
            if (home != null && home != village) {
                changeReputation(level, home, slayer.getUUID(), -15);
            }
        }
        announceAll(level.getServer(), Component.translatable("elnofen.colony.village_fell",
            village.displayName(), home != null ? home.displayName() : "?"), 1);
        level.playSound(null, village.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 3.0f, 0.5f);
        LOGGER.info("elnofen: деревня {} пала, в столицу ушли {}", village, fled);
        ColonyEvents.post(new ColonyEvents.ColonyFell(village));
        removeColony(level, village);
    }

    // --- Лимит государств ---

    /** Число живых государств (неразрушенных столиц) мира. */
    public static int stateCount(ServerLevel level) {
        int n = 0;
        for (ColonyState c : colonies(level)) {
            if (c.isCapital() && !c.destroyed) {
                n++;
            }
        }
        return n;
    }

    /**
     * Размер державы: само селение вместе с дочерними деревнями; при
     * {@code null} — все колонии мира.
     */
    public static int realmSize(ServerLevel level, ColonyState parent) {
        return realmSize(data(level.getServer()), parent);
    }

    static int realmSize(ColonySavedData data, ColonyState parent) {
        if (parent == null) {
            return data.colonies.size();
        }
        // Starts at 1 for the parent itself. The c != parent check keeps a colony that lists
        // itself as parent from being counted twice.
        int n = 1;
        for (ColonyState c : data.colonies) {
            if (c != parent && c.parentId == parent.id) {
                n++;
            }
        }
        return n;
    }

    /**
     * Старейшие государства сверх лимита распускаются так, чтобы осталось место
     * ещё для одного.
     */
    private void enforceStateCap(ServerLevel level, ColonySavedData data, long gameTime) {
        List<ColonyState> alive = new ArrayList<>();
        for (ColonyState c : data.colonies) {
            if (c.isCapital() && !c.destroyed) {
                alive.add(c);
            }
        }
        alive.sort(Comparator.comparingLong(c -> c.foundedTick));
        // Leaves room for exactly one more state. With maxStates 5 and 6 live capitals, excess is
        // 2, so the two oldest go and 4 remain before the next founding. When excess is zero or
        // negative, nothing is dissolved.
        int excess = alive.size() - (Balance.maxStates() - 1);
        for (int i = 0; i < excess && i < alive.size(); i++) {
            dissolveState(level, alive.get(i), gameTime);
        }
    }

    /**
     * Государство распускается: сначала дочерние деревни, затем жители разбегаются
     * и алтарь убирается.
     */
    private void dissolveState(ServerLevel level, ColonyState state, long gameTime) {
        ColonySavedData data = data(level.getServer());
        // Iterates a copy because the recursive call ends in removeColony, which removes entries
        // from data.colonies.
        for (ColonyState sub : new java.util.ArrayList<>(data.colonies)) {
            if (sub != state && sub.parentId == state.id) {
                dissolveState(level, sub, gameTime);
            }
        }
        for (WarVillager v : aliveMembers(level, state)) {
            v.setMood(Mood.RUN, 80);
            v.discard();
        }
        state.members.clear();
        state.dormant.clear();
        // The block is cleared only if the altar is still standing there. Flag 3 updates
        // neighbours and sends the change to clients.
        if (state.altarPos != null && isLoaded(level, state.altarPos)
                && level.getBlockState(state.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
            level.setBlock(state.altarPos, Blocks.AIR.defaultBlockState(), 3);
        }
        ColonyEvents.post(new ColonyEvents.ColonyFell(state));
        removeColony(level, state);
        state.destroyed = true;
        state.destroyedTick = gameTime;
        if (state.isCapital()) {
            announceAll(level.getServer(),
                Component.translatable("elnofen.colony.dissolved", state.displayName()), 2);
        }
        LOGGER.info("elnofen: государство {} распалось (лимит {} государств), людей было {}",
            state, Balance.maxStates(), state.alive());
    }

    /** Убирает колонию из мира: из списка, из отношений прочих колоний и из рантайма. */
    public void removeColony(ServerLevel level, ColonyState state) {
        ColonySavedData data = data(level.getServer());
        data.colonies.remove(state);
        Portcullis.forget(state.id);
        for (ColonyState other : data.colonies) {
            other.relations.remove(Integer.valueOf(state.id));
        }
        dropRuntime(state.id);
        data.setDirty();
    }

    /** Сбрасывает погоню, осадные задачи и точки угрозы колонии. */
    private void dropSiegeState(ColonyState colony) {
        ColonyRuntime rt = runtime(colony);
        rt.pursuit.clear();
        rt.siegeTask = null;
        rt.siegeTaskTick = -1L;
        rt.siegeRoles.clear();
        rt.threatPoints.clear();
        rt.threatTick = -1L;
    }

    // --- Ярость ---

    private void tickFury(ServerLevel level, ColonyState colony, long gameTime) {
        // The offset of 10 keeps the once-a-second pursuit off the ticks where the 100-tick pass
        // below runs, since that pass always lands on a tick where gameTime % 20 is 0.
        if (gameTime % 20L == 10L) {
            // Раз в секунду — погоня.
            Pursuit.tick(level, colony, aliveMembers(level, colony), gameTime);
        }
        if (gameTime % 100L == 0) {
            // Раз в пять секунд цель ищется по всему миру.
            ServerPlayer target = WarMachine.intruder(colony, level.players(), colony.altarPos, 1.0E7, 1.0);
            if (target != null) {
                colony.warTarget = target.blockPosition();
                colony.reportPlayer(target.blockPosition(), gameTime);
            }
            List<WarVillager> brawlers = aliveMembers(level, colony);
            JobAssigner.assign(colony, brawlers, gameTime);
        }
        boolean wiped = colony.alive() == 0;
        // Reseeds once everyone is dead or 24000 ticks have passed since the altar fell.
        if (wiped || gameTime - colony.destroyedTick >= 24_000L) {
            reseed(level, colony, wiped);
        }
    }

    /**
     * Пересев после ярости: колония и её дочерние деревни снимаются; на месте
     * столицы основывается новое государство следующего поколения.
     */
    void reseed(ServerLevel level, ColonyState colony, boolean wiped) {
        MinecraftServer server = level.getServer();
        // Unlimited range, so any player in this level can become the new sponsor.
        ServerPlayer nearest = nearestPlayer(level, colony.altarPos, Double.MAX_VALUE);
        ColonySavedData data = data(server);
        // Iterates a copy because the loop removes each matched colony from data.colonies.
        for (ColonyState sub : new java.util.ArrayList<>(data.colonies)) {
            if (sub != colony && sub.parentId != colony.id) {
                continue;
            }
            for (WarVillager v : aliveMembers(level, sub)) {
                v.discard();
            }
            // The fallen colony itself already posted ColonyFell when its altar broke, so only its
            // children post here.
            if (sub != colony) {
                ColonyEvents.post(new ColonyEvents.ColonyFell(sub));
            }
            dropRuntime(sub.id);
            data.colonies.remove(sub);
        }
        // Прочие колонии забывают отношения с павшей.
        for (ColonyState other : data.colonies) {
            other.relations.remove(Integer.valueOf(colony.id));
        }
        // A non-capital simply vanishes; no new state is founded.
        if (!colony.isCapital()) {
            Portcullis.forget(colony.id);
            data.setDirty();
            LOGGER.info("elnofen: {} исчезла после ярости, столица мира не затронута", colony);
            return;
        }
        data.founded = false;
        data.setDirty();
        if (wiped) {
            announceAll(server, Component.translatable("elnofen.story.wiped"), 2);
        }
        BlockPos spot = nearest != null ? nearest.blockPosition() : colony.altarPos;
        UUID sponsor = nearest != null ? nearest.getUUID() : null;
        // The cap is enforced after this colony has been removed, so it no longer counts against
        // the limit.
        enforceStateCap(level, data, level.getGameTime());
        // Founding distances never drop below 180 and 260, whatever the balance values say.
        startFounding(level, spot, sponsor,
            Math.max(180, Balance.siteMinDistance()), Math.max(260, Balance.siteMaxDistance()),
            colony.generation + 1);
        LOGGER.info("elnofen: пересев, поколение {}", colony.generation + 1);
    }

    // --- Репутация ---

    public void reportPlayer(ServerLevel level, BlockPos pos, boolean aggressive) {
        ColonyState colony = nearestColony(level, pos);
        if (colony != null) {
            reportPlayer(level, colony, pos, aggressive);
        }
    }

    public void reportPlayer(ServerLevel level, ColonyState colony, BlockPos pos, boolean aggressive) {
        reportPlayer(level, colony, pos, aggressive, true);
    }

    /** Доклад о замеченном игроке; {@code witness} — отмечать ли враждебное появление. */
    public void reportPlayer(ServerLevel level, ColonyState colony, BlockPos pos, boolean aggressive, boolean witness) {
        if (colony == null) {
            return;
        }
        if (witness) {
            colony.reportHostile(level.getGameTime());
        }
        WarMachine.reportPlayer(level, colony, pos, aggressive,
            aggressive ? "elnofen.colony.spotted" : null);
    }

    /**
     * Враждебно ли появление игрока: настороженные отношения, числящееся за ним
     * деяние или подозрение текущей тревоги.
     */
    public static boolean hostileSighting(ColonyState colony, Player player, long gameTime) {
        // Returns false when either argument is null.
        return colony != null && player != null
            && (Relations.stage(colony, player).atLeast(Relations.Stage.WARY)
            || Justice.hasDeed(colony, player.getUUID())
            || colony.alarmSuspectIs(player.getUUID(), gameTime));
    }

    /** Житель заметил игрока: нежеланный гость докладывается, событие рассылается всегда. */
    public void playerSpotted(ServerLevel level, ColonyState colony, Player player,
                              WarVillager observer, boolean hostile) {
        if (colony == null || player == null) {
            return;
        }
        // Friends are never reported, but the spotted event is posted for everyone.
        if (!Relations.isFriend(colony, player)) {
            reportPlayer(level, colony, player.blockPosition(), hostile, hostileSighting(colony, player, level.getGameTime()));
            if (player instanceof ServerPlayer sp) {
                WarMachine.noteSeen(level, colony, sp, level.getGameTime(), true);
            }
        }
        ColonyEvents.post(new ColonyEvents.PlayerSpotted(colony, player, observer, player.blockPosition()));
    }

    /**
     * Точка возрождения колонии — кровать главного недруга; заодно кровати
     * настороженных к колонии игроков отмечаются как их базы.
     */
    private void updateRespawnPos(MinecraftServer server, ColonyState colony) {
        // Only free colonies track a respawn point.
        if (!Balance.freeColony(colony)) {
            return;
        }
        ServerLevel overworld = server.overworld();
        long now = overworld.getGameTime();
        BlockPos fallback = null;
        int fallbackRank = -1;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            if (player.isSpectator() || Realm.loyal(colony, player.getUUID())) {
                continue;
            }
            Relations.Stage stage = Relations.stage(colony, player.getUUID());
            if (!stage.atLeast(Relations.Stage.WARY)) {
                continue;
            }
            ServerPlayer.RespawnConfig config = player.getRespawnConfig();
            // Only overworld respawn points count.
            if (config == null || config.respawnData().dimension() != Level.OVERWORLD) {
                continue;
            }
            BlockPos bed = config.respawnData().pos();
            UUID pid = player.getUUID();
            LastSeen seen = colony.lastSeen(pid);
            // База из источника 2 рядом с кроватью важнее самой кровати (источник 1).
            boolean towerAt = seen != null && seen.hasBase() && seen.baseSource() == 2
                && WarMachine.flatCloser(seen.basePos(), bed, 96.0);
            // Records the bed as a source-1 base only when it is not already the recorded source-1
            // base.
            if (!towerAt && (seen == null || !seen.hasBase() || seen.baseSource() != 1
                    || !seen.basePos().equals(bed))) {
                WarMachine.baseFound(overworld, colony, pid, bed, 1, now);
            }
            // A higher stage ordinal wins. The strict comparison keeps the first player seen when
            // ranks tie.
            int rank = stage.ordinal();
            // Враг текущей кампании всегда в приоритете.
            if (pid.equals(colony.campaignEnemy)) {
                rank = Integer.MAX_VALUE;
            }
            if (rank > fallbackRank) {
                fallbackRank = rank;
                fallback = bed;
            }
        }
        // Skips the save when no candidate exists or the respawn point is unchanged.
        if (fallback == null || fallback.equals(colony.respawnPos)) {
            return;
        }
        colony.respawnPos = fallback;
        markDirty(overworld);
    }

    public void forgetBuilding(ServerLevel level, ColonyState colony, Building target, String why) {
        ColonyRuntime rt = runtime(colony);
        if (target.sentinel != null) {
            Sentinels.release(colony, target, why);
        }
        target.state = Building.State.DESTROYED;
        colony.buildings.remove(target);
        colony.markBuildingsDirty();
        rt.planCache.remove(target.id);
        rt.finisherJobs.remove(target.id);
        rt.finisherSince.remove(target.id);
        rt.buildingWorkers.remove(target.id);
        rt.buildSections.remove(target.id);
        rt.doorFront.remove(target.id);
        rt.plotBoxes.remove(target.id);
        // Boxed so the call matches remove(Object) and drops the id value, never a position.
        rt.materializeQueue.remove(Integer.valueOf(target.id));
        // If this building is the one being materialized, that pipeline is reset as well.
        if (rt.materializeBuildingId == target.id) {
            rt.materializeBuildingId = -1;
            rt.materializePlan = null;
            rt.materializeFinishing = false;
        }
        rt.guardPostsDirty = true;
        rt.invalidateAlive();
        markDirty(level);
        LOGGER.info("elnofen: {} снято с учёта: {} ({})", colony, target, why);
    }

    /** Алтарь лечит жителей, стоящих рядом с ним. */
    private void healAtAltar(ServerLevel level, ColonyState colony) {
        boolean altarHealing = colony.active(Research.ALTAR_HEALING);
        boolean altarHealingTwo = colony.active(Research.ALTAR_HEALING_II);
        boolean rites = Economy.consecrated(colony);
        int altarLevel = Math.max(1, colony.level(BuildingType.ALTAR));
        // Level 1 with no research or rites gives range 7 and heal 1.0. Level 3 with both research
        // steps and rites gives range 16 and heal 5.5. A level of 0 counts as 1.
        double range = 6 + altarLevel + (altarHealing ? 2 : 0) + (altarHealingTwo ? 2 : 0)
            + (rites ? 3 : 0);
        float heal = 1.0f + (altarHealing ? 1.0f : 0f) + (altarHealingTwo ? 1.0f : 0f)
            + 0.5f * (altarLevel - 1) + (rites ? 1.5f : 0f);
        for (WarVillager v : aliveMembers(level, colony)) {
            if (v.getHealth() < v.getMaxHealth() && v.blockPosition().closerThan(colony.altarPos, range)) {
                v.heal(heal);
                // One in six healed villagers shows the heal mood.
                if (level.getRandom().nextInt(6) == 0) {
                    v.setMood(Mood.HEAL, 30);
                }
            }
        }
    }

    /**
     * В начале каждого дня столица трубит в рог; игроки в пределах 256 блоков
     * получают направление и расстояние до алтаря.
     */
    private void tickHorn(ServerLevel level, ColonyState colony) {
        if (!colony.isCapital()) {
            return;
        }
        long day = level.getOverworldClockTime();
        long dayTime = day % 24000L;
        // Fires within the first 20 ticks of a day, and lastHornDay limits it to once per day. A
        // clock of 48010 gives day 2 and dayTime 10.
        if (dayTime < 20L && colony.lastHornDay != (day / 24000L)) {
            colony.lastHornDay = day / 24000L;
            level.playSound(null, colony.altarPos, net.minecraft.sounds.SoundEvents.RAID_HORN.value(),
                net.minecraft.sounds.SoundSource.NEUTRAL, 16.0f, 0.9f);
            // Compared as a squared distance, so 256 blocks becomes 65536.
            double soundRange = 256.0 * 256.0;
            for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
                // Players in other levels are skipped.
                if (p.level() != level) continue;
                double d2 = p.blockPosition().distSqr(colony.altarPos);
                if (d2 > soundRange) continue;
                p.sendSystemMessage(Component.translatable("elnofen.colony.horn",
                    directionName(p.blockPosition(), colony.altarPos), (int) Math.sqrt(d2)));
            }
        }
    }

}
