package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import org.slf4j.Logger;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;

public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Per-tick cache for evictLiving: the living non-players within 12 blocks of the first block
     * placed this tick, reused while later blocks of the same tick and level fall inside that box.
     */
    private static long evictTick = Long.MIN_VALUE;
    private static ServerLevel evictLevel;
    private static net.minecraft.world.phys.AABB evictBox;
    private static java.util.List<net.minecraft.world.entity.LivingEntity> evictNear = java.util.List.of();

    // ── выталкивание живого из строящихся зон ──
    public static void evictLiving(ServerLevel level, BlockPos at, BlockState state) {
        if (state.isAir() || !state.isSolid()) return;
        long gt = level.getGameTime();
        // The cache is rebuilt on a new tick, another level, or a block centre outside the box, so
        // one scan can serve a whole batch of nearby placements.
        if (gt != evictTick || evictLevel != level || evictBox == null
                || !evictBox.contains(at.getX() + 0.5, at.getY() + 0.5, at.getZ() + 0.5)) {
            evictTick = gt;
            evictLevel = level;
            evictBox = new net.minecraft.world.phys.AABB(at).inflate(12);
            evictNear = level.getEntitiesOfClass(net.minecraft.world.entity.LivingEntity.class, evictBox,
                    e -> e.isAlive() && !(e instanceof net.minecraft.world.entity.player.Player));
        }
        if (evictNear.isEmpty()) return;
        java.util.List<net.minecraft.world.entity.LivingEntity> stuck = new java.util.ArrayList<>(1);
        for (net.minecraft.world.entity.LivingEntity e : evictNear) {
            // Only entities whose bounding box overlaps the new block's cube are moved.
            if (e.isAlive() && e.getBoundingBox().intersects(new net.minecraft.world.phys.AABB(at))) stuck.add(e);
        }
        for (net.minecraft.world.entity.LivingEntity e : stuck) {
            BlockPos spot = freeSpotNear(level, e.blockPosition(), 4);
            // No free spot within 4, or one equal to the block itself, leaves the entity where it
            // is.
            if (spot != null && !spot.equals(at)) {
                e.teleportTo(spot.getX() + 0.5, spot.getY(), spot.getZ() + 0.5);
                // Cleared so the jump of the teleport does not add to fall damage.
                e.fallDistance = 0;
            }
        }
    }

    // ── спавн / приём / отбор жителей ──
    // Место точки появления: кольцом в 6–10 блоков вокруг центра, а не вплотную.
    public static BlockPos spawnSpot(ServerLevel level, BlockPos center, int slot) {
        if (!isLoaded(level, center)) return null;
        for (int r = 6; r <= 10; r++) {
            for (int k = 0; k < 8; k++) {
                // Eight directions 45° apart; slot rotates the start and r * 0.37 twists each
                // ring, so rings do not line up. Example: slot 0, r 6, k 0 gives 2.22 rad.
                double angle = (slot + k) * (Math.PI / 4) + r * 0.37;
                int x = center.getX() + Mth.floor(Math.cos(angle) * r);
                int z = center.getZ() + Mth.floor(Math.sin(angle) * r);
                // Chunk coordinates; spots in unloaded chunks are skipped, not loaded.
                if (!level.hasChunk(x >> 4, z >> 4)) continue;
                int y = TownPlanner.groundTop(level, x, z) + 1;
                BlockPos spot = new BlockPos(x, y, z);
                // Ground may be at most 1 above or 3 below the centre, and the spot must be
                // standable.
                if (y - center.getY() > 1 || y - center.getY() < -3 || !standable(level, spot)) continue;
                return spot;
            }
        }
        // When no ring spot fits, the block above the centre is used; null only comes from an
        // unloaded centre.
        return center.above();
    }

    WarVillager spawnMember(ServerLevel level, ColonyState colony, int slot) {
        BlockPos pos = spawnSpot(level, colony.altarPos, slot);
        if (pos == null) return null;
        WarVillager v = WarPlatform.WAR_VILLAGER.get().spawn(level, pos, EntitySpawnReason.MOB_SUMMONED);
        if (v == null) return null;
        v.setColonyId(colony.id);
        v.setVillagerType(colony.villagerType);
        v.setVillagerName(ru.elnofen.core.colony.Names.villagerName(level.getRandom(), v.getTrait()));
        // Membership is recorded before the alive cache is cleared, so the next rebuild includes
        // the newborn.
        colony.addMember(v.getUUID());
        runtime(colony).invalidateAlive();
        v.applyGear(colony);
        v.setMood(Mood.HAPPY, 60);
        taunt(level, colony, "born", v, 400L);
        level.playSound(null, pos, SoundEvents.PLAYER_LEVELUP, SoundSource.NEUTRAL, 0.7F, 1.4F);
        markDirty(level);
        ColonyEvents.post(new ColonyEvents.MemberBorn(colony, v));
        return v;
    }

    // Восстанавливает жителя из снимка в заданной точке.
    WarVillager spawnSnapshot(ServerLevel level, ColonyState colony, MemberSnapshot snap, BlockPos pos) {
        WarVillager v = WarPlatform.WAR_VILLAGER.get().create(level, EntitySpawnReason.MOB_SUMMONED);
        if (v == null) return null;
        // Сущность с тем же UUID уже есть в мире — addFreshEntity такой дубль отвергнет.
        boolean uuidTaken = level.getEntity(snap.uuid()) != null;
        // Placed before finalizeSpawn so spawn setup sees the target position.
        v.snapTo(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5, level.getRandom().nextFloat() * 360F, 0);
        v.finalizeSpawn(level, level.getCurrentDifficultyAt(pos), EntitySpawnReason.MOB_SUMMONED, null);
        // Restored after finalizeSpawn so the snapshot overrides the spawn defaults.
        snap.restore(v);
        // After restore, so a clash with a live entity gives a random ID, and that ID is the one
        // stored in members.
        if (uuidTaken) v.setUUID(UUID.randomUUID());
        v.setColonyId(colony.id);
        // Health is saved as a fraction of max health; e.g. max 20 and 0.25 give 5, while 0 still
        // gives 1.
        v.setHealth(Math.max(1, v.getMaxHealth() * snap.health()));
        // A rejected entity is never added to members.
        if (!level.addFreshEntity(v)) return null;
        colony.addMember(v.getUUID());
        runtime(colony).invalidateAlive();
        v.applyGear(colony);
        return v;
    }

    public List<WarVillager> aliveMembers(ServerLevel level, ColonyState colony) {
        ColonyRuntime rt = runtime(colony);
        return rt.alive(level, colony);
    }

    private void pruneMembers(ServerLevel level, ColonyState colony, List<WarVillager> alive) {
        // Equal sizes are taken to mean nobody is missing.
        if (alive.size() == colony.members.size()) return;
        ColonyRuntime rt = runtime(colony);
        HashSet<UUID> aliveIds = new HashSet<>();
        for (WarVillager v : alive) aliveIds.add(v.getUUID());
        long gameTime = level.getGameTime();
        ArrayList<UUID> lost = new ArrayList<>();
        for (UUID id : colony.members) {
            if (aliveIds.contains(id)) { rt.missingSince.remove(id); continue; }
            // The first tick a member is not found starts its absence clock; being found again
            // clears it.
            long since = rt.missingSince.computeIfAbsent(id, k -> gameTime);
            // в наступлении отсутствие терпится дольше
            long grace = colony.warState.isOffensive() ? 12000 : 6000;
            // Example: missing since tick 1000, outside an offensive it is dropped from tick 7001
            // on.
            if (gameTime - since > grace) lost.add(id);
        }
        if (!lost.isEmpty()) {
            // Пропал не значит убит: житель со снимком уходит в спящие, смертью это не считается.
            int parked = 0;
            for (UUID id : lost) {
                MemberSnapshot snap = rt.roster.remove(id);
                if (snap != null) {
                    // Any older dormant entry with the same UUID is replaced, so the dormant list
                    // holds one per villager.
                    colony.dormant.removeIf(m -> m.uuid().equals(id));
                    colony.dormant.add(snap.withColony(colony.id));
                    parked++;
                }
                colony.members.remove(id);
                rt.missingSince.remove(id);
            }
            LOGGER.info("elnofen: {} жителей отсутствуют дольше срока: {} переведены в спящие, {} без снимка убраны",
                    lost.size(), parked, lost.size() - parked);
            rt.invalidateAlive();
            markDirty(level);
        }
    }

    private void tryRecruit(ServerLevel level, ColonyState colony, int alive, long now) {
        if (!Economy.canRecruit(colony, alive, now)) return;
        if (!isLoaded(level, colony.altarPos)) return;
        if (Simulation.awakeVillagers(level) >= Balance.maxActiveVillagers()) return;
        // Slot 0–4 picks where on the spawn rings the search starts.
        WarVillager born = spawnMember(level, colony, level.getRandom().nextInt(5));
        if (born == null) return;
        // A recruit first refills a death slot; payment is taken only after a villager actually
        // spawned.
        boolean respawn = colony.deadCount > 0;
        if (respawn) colony.deadCount--;
        Economy.payRecruit(colony, now);
        colony.stat("recruits", 1);
        markDirty(level);
        level.playSound(null, colony.altarPos, SoundEvents.TOTEM_USE, SoundSource.NEUTRAL, 1.0F, 0.8F);
        actionbarNear(level, colony.altarPos,
                Component.translatable(respawn ? "elnofen.colony.respawn" : "elnofen.colony.recruit"));
    }

    public void onMemberDeath(WarVillager villager, DamageSource source) {
        if (!(villager.level() instanceof ServerLevel level)) return;
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        UUID id = villager.getUUID();
        // A villager not in members, for example after a second death event, counts no death.
        boolean wasMember = colony.members.remove(id);
        ColonyRuntime rt = runtime(colony);
        rt.roster.remove(id);
        rt.missingSince.remove(id);
        rt.invalidateAlive();
        Overseer.forget(colony, id);
        if (wasMember && Garrison.is(colony, id)) {
            // Павший караульный уходит через гарнизон и в число мёртвых не идёт.
            Garrison.onDeath(level, colony, id, level.getGameTime());
            wasMember = false;
        }
        if (wasMember) {
            colony.deadCount++;
            colony.stat("deaths", 1);
            WarMachine.onLoss(colony);
            Player attacker = source.getEntity() instanceof Player p ? p : null;
            if (attacker != null) {
                colony.playerKills++;
                colony.lastPlayerKillTick = level.getGameTime();
            }
            markDirty(level);
            ColonyEvents.post(new ColonyEvents.MemberDied(colony, villager, source, attacker));
        }
    }

    public void onMemberHurtByPlayer(ServerLevel level, WarVillager villager, Player player) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        long now = level.getGameTime();
        ColonyRuntime rt = runtime(colony);
        // Hits more than 200 ticks after the window start begin a new window at 1.
        rt.hurtHits = now - rt.hurtWindowTick > 200 ? 1 : rt.hurtHits + 1;
        if (rt.hurtHits <= 1) rt.hurtWindowTick = now;
        ColonyEvents.post(new ColonyEvents.VillagerHurtByPlayer(colony, villager, player));
        // Three hits inside one window, plus a recent warning to this player, ring the alarm; the
        // counter then restarts.
        if (rt.hurtHits >= 3 && Warnings.hurtRecently(colony, player.getUUID(), now)) {
            rt.hurtHits = 0;
            rt.hurtWindowTick = now;
            raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
            level.playSound(null, villager.blockPosition(), SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 2.0F, 0.6F);
        }
    }

    public void onPanic(ServerLevel level, WarVillager villager) {
        ColonyState colony = colonyOf(villager);
        if (colony != null) {
            colony.stat("panics", 1);
            taunt(level, colony, "panic");
        }
    }

    public void onAnimalKilled(ServerLevel level, WarVillager villager) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return;
        Frontier.onAnimalKilled(level, colony);
        colony.add(Resource.FOOD, 4);
        villager.addXp(2);
        markDirty(level);
    }

    // ── репутация и тревога ──
    public void changeReputation(ServerLevel level, ColonyState colony, UUID player, int delta) {
        if (player == null || delta == 0) return;
        int cur = colony.reputation(player);
        int next = Mth.clamp(cur + delta, -100, 100);
        // В режиме «все враги» репутация не поднимается выше порога вражды.
        if (next > -44 && Relations.allEnemies(level)
                && !Relations.exemptFromEnmity(level, player)) {
            // Example: cur -50, delta +10 gives -40, capped to -50, so nothing changes; cur 10
            // drops to -44.
            next = Math.min(cur, -44);
        }
        if (next == cur) return;
        colony.setReputation(player, next);
        markDirty(level);
        ColonyEvents.post(new ColonyEvents.ReputationChanged(colony, player, cur, next));
    }

    public void raiseAlarm(ServerLevel level, ColonyState colony, ColonyEvents.AlarmSource source) {
        long now = level.getGameTime();
        // Read before extending, so AlarmRaised is posted only when the alarm was inactive.
        boolean fresh = !colony.alarmActive(now);
        colony.extendAlarm(now, 500);
        colony.alarmWasActive = true;
        if (fresh) ColonyEvents.post(new ColonyEvents.AlarmRaised(colony, source));
    }

    public void raiseAlarm(ServerLevel level, ColonyState colony,
                           ColonyEvents.AlarmSource source, Player vouched) {
        // Незримый игрок тревоги не поднимает.
        if (vouched != null && Observers.unseen(vouched)) return;
        long now = level.getGameTime();
        // The suspect is recorded only for a living, non-friend player not under politeOnly; the
        // alarm below is raised either way.
        if (vouched != null && vouched.isAlive() && !Relations.isFriend(colony, vouched)
                && !Alarm.politeOnly(colony, vouched, now)) {
            colony.alarmSuspect = vouched.getUUID();
            colony.alarmSuspectTick = now;
            if (vouched instanceof ServerPlayer sp) {
                WarMachine.noteSeen(level, colony, sp, now, true);
            }
        }
        raiseAlarm(level, colony, source);
    }

    // ── защита цитадели ──
    // Цитадель: крепость, алтарь и гигантские постройки.
    private static boolean citadel(BuildingType type) {
        return type == BuildingType.KEEP || type == BuildingType.ALTAR || type.isGiant();
    }

    public float citadelBreakSpeedMultiplier(ServerLevel level, ServerPlayer player, BlockPos pos) {
        if (player.isCreative()) return 1f;
        ColonyState colony = nearestColony(level, pos, 64);
        if (colony == null || colony.destroyed) return 1f;
        // Only players with negative reputation are slowed.
        if (colony.reputation(player.getUUID()) >= 0) return 1f;
        for (Building building : colony.buildings) {
            if (!citadel(building.type) || building.state == Building.State.PLANNED) continue;
            // Inside a non-planned citadel building, bounds widened by 1, breaking runs at half
            // speed; the message is limited to once per 100 ticks per player.
            if (building.contains(pos, 1, building.height())) {
                long time = level.getGameTime();
                if (Relations.cooldownReady("consecrated:" + player.getUUID(), time, 100L)) {
                    player.sendSystemMessage(Component.translatable("elnofen.altar.consecrated"), true);
                }
                return 0.5F;
            }
        }
        return 1f;
    }

    public void onBlockPlaced(ServerLevel level, Player player, BlockPos pos) {
        Ruins.notePlayerBlock(level, pos);
        ColonyState colony = nearestColony(level, pos, Balance.activeRadius() + 160);
        if (colony == null || colony.destroyed || colony.asleep) return;
        ColonyRuntime rt = runtime(colony);
        // A stored copy, since the given position may be mutable.
        BlockPos placed = pos.immutable();
        rt.playerBlocks.add(placed);
        rt.playerBlockOwner.put(placed, player.getUUID());
        // Списки ограничены: старейшие записи вытесняются.
        java.util.Iterator<BlockPos> it = rt.playerBlocks.iterator();
        while (rt.playerBlocks.size() > 400) { it.next(); it.remove(); }
        Iterator<BlockPos> oit = rt.playerBlockOwner.keySet().iterator();
        while (rt.playerBlockOwner.size() > 400) { oit.next(); oit.remove(); }
        long now = level.getGameTime();
        // Свидетель из колонии, если игрок не незрим.
        WarVillager inTown = Observers.unseen(player) ? null : Witness.find(level, colony, pos, player, now);
        if (pos.closerThan(colony.altarPos, 42)) {
            boolean close = pos.closerThan(colony.altarPos, 24);
            boolean onAltar = pos.closerThan(colony.altarPos, 12);
            // Threat grows 3 within 12 blocks of the altar, 1 within 42, never above 100.
            colony.threat = Math.min(100, colony.threat + (onAltar ? 3 : 1));
            if (inTown != null) {
                WarMachine.reportPlayer(level, colony, player.blockPosition(), false, null);
                inTown.detectNow(player, now);
            }
            if (close) {
                rt.siegeBlocks.add(pos.immutable());
                java.util.Iterator<BlockPos> sit = rt.siegeBlocks.iterator();
                while (rt.siegeBlocks.size() > 200) { sit.next(); sit.remove(); }
            }
            // Тревога осады — на каждые 8 новых блоков у самого алтаря.
            int siegeLocal = siegeCount(rt, colony);
            // siegeBlocks keeps blocks within 24 of the altar, but only those within 12 count
            // toward the mark of 8 more.
            if (onAltar && !Observers.unseen(player) && siegeLocal >= rt.siegeAlarmMark + 8
                    && Relations.cooldownReady("siege:" + colony.id, level.getGameTime(), 200)) {
                rt.siegeAlarmMark = siegeLocal;
                Relations.provoke(colony, level.getGameTime());
                raiseAlarm(level, colony, ColonyEvents.AlarmSource.BUILDING_WATCH, player);
                announce(level, colony.altarPos, Component.translatable("elnofen.alarm.siege"), 1);
            }
        }
        // Чужие блоки в пределах города может заметить колония.
        if (pos.closerThan(colony.altarPos, Math.max(42, TownPlanner.townRadius(colony) + 8))
                && Intruders.notice(level, colony, rt, player, pos, now, inTown)) {
            changeReputation(level, colony, player.getUUID(), -2);
        }
    }

    private static int siegeCount(ColonyRuntime rt, ColonyState colony) {
        int n = 0;
        for (BlockPos b : rt.siegeBlocks) if (b.closerThan(colony.altarPos, 12)) n++;
        return n;
    }

    // Центр видимого жителю скопления блоков игрока вне ядра колонии, либо null.
    public BlockPos visiblePlayerCluster(ServerLevel level, WarVillager villager, double radius) {
        ColonyState colony = colonyOf(villager);
        if (colony == null) return null;
        ColonyRuntime rt = runtime(colony);
        // мало блоков игрока — скопления нет
        if (rt.playerBlocks.size() < 5) return null;
        BlockPos self = villager.blockPosition();
        ArrayList<BlockPos> near = new ArrayList<>();
        for (BlockPos p : rt.playerBlocks) {
            // Blocks inside the 42-block core are ignored here.
            if (p.closerThan(self, radius) && !p.closerThan(colony.altarPos, 42)) near.add(p);
        }
        if (near.size() < 5) return null;
        // центр считается вокруг случайно выбранного блока-якоря
        BlockPos anchor = near.get(villager.getRandom().nextInt(near.size()));
        int n = 0;
        int sx = 0, sy = 0, sz = 0;
        for (BlockPos p : near) {
            if (p.closerThan(anchor, 8.0)) {
                n++;
                sx += p.getX();
                sy += p.getY();
                sz += p.getZ();
            }
        }
        if (n < 5) return null;
        // Integer division truncates toward zero, e.g. x sum -3 over 2 gives -1, not -2.
        BlockPos center = new BlockPos(sx / n, sy / n, sz / n);
        ItemStack probe = ItemStack.EMPTY;
        // An empty item entity serves only as a point for the 70° field-of-view test on the
        // centre.
        if (!villager.inFieldOfView(new net.minecraft.world.entity.item.ItemEntity(level,
                center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, probe), 70D)) {
            return null;
        }
        // Якорь должен быть виден с глаз жителя.
        Vec3 eye = villager.getEyePosition();
        Vec3 at = Vec3.atCenterOf(anchor);
        BlockHitResult look = level.clip(new net.minecraft.world.level.ClipContext(eye, at,
                net.minecraft.world.level.ClipContext.Block.COLLIDER,
                net.minecraft.world.level.ClipContext.Fluid.NONE, villager));
        // Visible when the ray hits nothing, the anchor, or a block closer than 1.5 to it: face
        // and edge neighbours (1 and about 1.41) count, corner ones (about 1.73) do not.
        return look.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK
                && !look.getBlockPos().equals(anchor)
                && !look.getBlockPos().closerThan(anchor, 1.5)
                ? null : center;
    }

}
