/*
 * Records fire-setting near colony houses and punishes the culprit. Right-clicks with flint and
 * steel or a fire charge, and lava poured from a bucket, go through attempt. It stores one mark
 * per player in the colony runtime, remembers the fire spot, points the fire scan at the burnt
 * building, and convicts at once if a villager saw it. When a fire is found later, onNewFire
 * matches it against those marks and then against evidence marks to find a culprit for convict.
 * Lighting TNT goes to vandal instead and never leaves a mark.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.Iterator;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.AbstractCandleBlock;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CampfireBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraftforge.event.entity.player.FillBucketEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.Hazards;
import ru.elnofen.core.ai.NavTuning;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

/**
 * Поджог как преступление. Поджог кремнём, огненным зарядом или лавой рядом с домами
 * колонии запоминается отметкой; если житель видел поджигателя, его сразу судят.
 * Отметки и улики сверяются с новыми пожарами, чтобы найти виновника позже.
 * Поджог динамита у домов — отдельное вредительство.
 */
public final class Arson {

    private static final Logger LOGGER = LogUtils.getLogger();
    /**
     * Keeps register idempotent so each listener is added to its bus only once, even if register
     * is called again.
     */
    private static boolean registered;

    private Arson() {
    }

    public static void register() {
        if (registered) {
            return;
        }
        registered = true;
        PlayerInteractEvent.RightClickBlock.BUS.addListener(Arson::onRightClick);
        FillBucketEvent.BUS.addListener(Arson::onBucket);
    }

    private static void onRightClick(PlayerInteractEvent.RightClickBlock e) {
        // Client-side events and non-server players return here, so marks and convictions happen
        // only on the server.
        if (!(e.getEntity() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        ignite(level, sp, e.getPos(), e.getFace(), e.getItemStack());
    }

    /**
     * Поджог кремнём или огненным зарядом. Костры, свечи и печи не в счёт;
     * поджог динамита считается вредительством.
     */
    public static void ignite(ServerLevel level, ServerPlayer sp, BlockPos where, Direction face,
                              ItemStack tool) {
        if (!tool.is(Items.FLINT_AND_STEEL) && !tool.is(Items.FIRE_CHARGE)) {
            return;
        }
        // Nothing happens unless ColonyManager.isLoaded accepts the clicked position.
        if (!ColonyManager.isLoaded(level, where)) {
            return;
        }
        BlockState at = level.getBlockState(where);
        // Lighting a campfire, candle or furnace counts as normal use, so these blocks return
        // before any mark is made.
        if (at.getBlock() instanceof CampfireBlock
                || at.getBlock() instanceof AbstractCandleBlock
                || at.getBlock() instanceof AbstractFurnaceBlock) {
            return;
        }
        // TNT goes to vandal and returns, so lighting it never creates an ignite mark and never
        // leads to an arson conviction.
        if (at.is(Blocks.TNT)) {
            vandal(level, sp, where, level.getGameTime());
            return;
        }
        // The fire appears on the clicked face, so the mark uses the neighbouring block. For
        // example, clicking the top of (10,64,10) marks (10,65,10). A flint mark stays valid for
        // 100 ticks.
        attempt(level, sp, where.relative(face), Mood.FLINT, 100L, level.getGameTime());
    }

    private static void onBucket(FillBucketEvent e) {
        if (!(e.getEntity() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel level)) {
            return;
        }
        // Only a lava bucket aimed at a block counts. The lava lands on the hit face, like the
        // flint case.
        if (!e.getEmptyBucket().is(Items.LAVA_BUCKET)
                || !(e.getTarget() instanceof BlockHitResult hit)
                || hit.getType() != HitResult.Type.BLOCK) {
            return;
        }
        // A lava mark stays valid for 400 ticks, four times as long as a flint mark.
        attempt(level, sp, hit.getBlockPos().relative(hit.getDirection()), Mood.LAVA, 400L, level.getGameTime());
    }

    private static void attempt(ServerLevel level, ServerPlayer sp, BlockPos where, Mood emblem, long ttl,
                                long now) {
        // Looks for a colony within 96 blocks. Asleep or destroyed colonies ignore the act.
        ColonyState colony = ColonyManager.nearestColony(level, where, 96);
        if (colony == null || colony.asleep || colony.destroyed) {
            return;
        }
        // A building within 3 blocks is the target. If there is none, the act still counts when
        // Relations.nearBuildings accepts the spot.
        Building house = Relations.buildingAt(colony, where, 3);
        if (house == null && !Relations.nearBuildings(colony, where)) {
            return;
        }
        // Незамеченный поджог не засчитывается; в творческом режиме игроку об этом сообщают.
        if (Observers.unseen(sp)) {
            // The creative-mode hint is limited by a per-player cooldown key, at most once per 100
            // ticks.
            if (sp.isCreative() && Relations.cooldownReady("unseen:" + sp.getUUID(), now, 100L)) {
                sp.sendSystemMessage(Component.translatable("elnofen.crime.unseen_creative"), true);
            }
            return;
        }

        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        // The stored tick is the expiry, now plus ttl, which onNewFire compares against. Each
        // player keeps only one mark, so a new attempt replaces the older one.
        mark(runtime.igniteMarks, sp.getUUID(), new Mark(where, now + ttl));
        // Запомнить место огня.
        Hazards.rememberFire(runtime, where);
        // Обход пожаров начать с подожжённого здания.
        if (house != null) {
            // The scan cursor moves only if the building is found in the colony list. An index of
            // -1 leaves the scan where it was.
            int idx = colony.buildings.indexOf(house);
            if (idx >= 0) {
                runtime.fireScanCursor = idx;
                runtime.fireScanIndex = 0;
            }
        }
        // Есть свидетель — осудить сразу.

        WarVillager seer = witness(level, colony, sp);
        if (NavTuning.DEBUG) {
            LOGGER.info("elnofen[debug] {}: улика: игрок {} pos {} здание {} свидетель {} dist {} los {}",
                    colony, sp.getName().getString(), where.toShortString(), house,
                    seer == null ? "-" : seer.getVillagerName(),
                    seer == null ? "-" : (int) seer.distanceTo(sp),
                    seer != null && seer.getSensing().hasLineOfSight(sp));
        }
        // With no witness only the mark remains, and a conviction can come later through
        // onNewFire.
        if (seer != null) {
            convict(level, colony, runtime, sp.getUUID(), seer, where, emblem, now);
        }
    }

    /** Поджог динамита у домов колонии — вредительство, если кто-то из жителей видел. */
    private static void vandal(ServerLevel level, ServerPlayer sp, BlockPos where, long now) {
        ColonyState colony = ColonyManager.nearestColony(level, where, 96);
        // Unseen players are skipped here as well, so vandalism needs a visible player and a
        // witness.
        if (colony == null || colony.asleep || colony.destroyed || Observers.unseen(sp)) {
            return;
        }
        if (!Relations.nearBuildings(colony, where)) {
            return;
        }
        WarVillager seer = witness(level, colony, sp);
        if (seer == null) {
            return;
        }
        // The cooldown key combines colony and player, so repeated TNT lighting within 300 ticks
        // brings only one accusation.
        if (!Relations.cooldownReady("vandal:" + colony.id + ":" + sp.getUUID(), now, 300L)) {
            return;
        }
        Mood[] emblems = {Mood.PLAYER, Mood.TNT, Mood.HOUSE};
        seer.say(Speech.phrase(85, 160, 100, emblems));
        seer.getLookControl().setLookAt(sp, 30.0f, 30.0f);
        // Accuses with a value of 8 and lowers reputation by 5, where convict uses 2 and 40.
        Justice.accuse(level, colony, sp.getUUID(), 8, now);
        ColonyManager.get().changeReputation(level, colony, sp.getUUID(), -5);
        Crime.rumour(level, colony, seer, sp, emblems, now);
        Network.toast(sp, Network.TOAST_WARN, "elnofen.crime.evidence.title", "elnofen.crime.evidence", colony.displayName());
    }

    /** Ближайший неспящий житель в 16 блоках, который видит игрока в поле зрения. */
    public static @Nullable WarVillager witness(ServerLevel level, ColonyState colony, Player player) {
        WarVillager best = null;
        // Starts at 16 squared, so only villagers strictly closer than 16 blocks qualify. Each
        // accepted candidate lowers the bound, so the nearest wins, and on a tie the first one
        // found is kept.
        double bestDist = 16.0 * 16.0;
        for (WarVillager vw : ColonyManager.get().aliveMembers(level, colony)) {
            double d = vw.distanceToSqr(player);
            if (d >= bestDist || vw.isSleeping()) {
                continue;
            }
            // Свидетель должен прямо видеть игрока и смотреть в его сторону.
            if (!vw.getSensing().hasLineOfSight(player) || !vw.inFieldOfView(player, 90.0)) {
                continue;
            }
            bestDist = d;
            best = vw;
        }
        return best;
    }

    /** Осудить поджог: обвинение, потеря репутации, погоня за виновником. */
    public static void convict(ServerLevel level, ColonyState colony, ColonyRuntime runtime, UUID player,
                               @Nullable WarVillager seer, BlockPos where, Mood emblem, long now) {
        if (colony == null || player == null) {
            return;
        }
        // The per-colony, per-player 600-tick cooldown stops a second conviction for one act, for
        // example when onNewFire matches a fire right after a witnessed conviction.
        if (!Relations.cooldownReady("arson:" + colony.id + ":" + player, now, 600L)) {
            return;
        }
        // Невидимого виновника не судят.
        Player culprit = level.getEntity(player) instanceof Player p && p.isAlive() ? p : null;
        if (culprit != null && Observers.unseen(culprit)) {
            return;
        }
        Justice.accuse(level, colony, player, 2, now);

        ColonyManager.get().changeReputation(level, colony, player, -40);
        colony.stat("arsons", 1);
        // Removing the ignite mark stops later fires near that spot from convicting the same
        // player again.
        runtime.igniteMarks.remove(player);

        // Without a witness, for example when called from onNewFire, the speaker is whoever
        // Intruders.nearest returns for the fire position, and it may be null.
        WarVillager speaker = seer != null ? seer : Intruders.nearest(level, colony, where);
        Mood[] emblems = {Mood.PLAYER, emblem == null ? Mood.FLINT : emblem, Mood.HOUSE};
        if (speaker != null) {
            speaker.say(Speech.phrase(100, 160, 100, emblems));
            if (culprit != null) {
                speaker.getLookControl().setLookAt(culprit, 30.0f, 30.0f);
                speaker.detectNow(culprit, now);
                // Слух о поджоге расходится по колонии.
                Crime.rumour(level, colony, speaker, culprit, emblems, now);
            }
        }

        // Воины отряда в 48 блоках сразу замечают виновника.
        ColonyManager.get().tauntAt(level, colony, "arson_blame", where, 200L);
        if (culprit != null) {
            ColonyManager.get().playerSpotted(level, colony, culprit, speaker, false);
            // Compares squared distances, so 2304 means warriors within 48 blocks of the culprit
            // detect them at once.
            double grace = 48.0 * 48.0;
            for (WarVillager vw : ColonyManager.get().aliveMembers(level, colony)) {
                if (vw.getJob().isWarParty() && !vw.isSleeping() && vw.distanceToSqr(culprit) <= grace) {
                    vw.detectNow(culprit, now);
                }
            }
            if (culprit instanceof ServerPlayer ctp) {
                Network.toast(ctp, Network.TOAST_DANGER, "elnofen.crime.arson.title", "elnofen.crime.arson.text", colony.displayName());
            }
        }
        LOGGER.info("elnofen: {}: поджог у {} — виновник {}, свидетель {}",
                colony, where.toShortString(), player, seer == null ? "нет" : seer.getVillagerName());
    }

    /**
     * Новый пожар: ищем виновника сначала по отметкам поджога (до 6 блоков от огня),
     * затем по уликам (до 12 блоков).
     */
    public static void onNewFire(ServerLevel level, ColonyState colony, ColonyRuntime runtime,
                                 Firefighting.Fire fire, long now) {
        // Ignite marks are dropped once now passes their stored tick. Evidence marks are dropped
        // once now is more than 2400 ticks past theirs.
        prune(runtime.igniteMarks, m -> now > m.tick());
        prune(runtime.evidenceMarks, m -> now - m.tick() > 2400L);

        UUID culprit = null;
        Mood emblem = Mood.FLINT;
        // These are squared radii: 36 is 6 blocks, and 144 below is 12 blocks. Ignite marks are
        // checked first, so the evidence pass runs only if no ignite mark matched.
        double sure = 36.0;
        // The first matching entry in the map's iteration order wins, and the loop stops there.
        for (Map.Entry<UUID, Mark> e : runtime.igniteMarks.entrySet()) {
            if (near(fire, e.getValue().pos(), sure)) {
                culprit = e.getKey();
                break;
            }
        }
        if (culprit == null) {
            double loose = 144.0;
            for (Map.Entry<UUID, Mark> e : runtime.evidenceMarks.entrySet()) {
                if (near(fire, e.getValue().pos(), loose)) {
                    culprit = e.getKey();
                    break;
                }
            }
        }
        if (culprit != null) {
            // A null seer makes convict pick a speaker itself. The fire's center, not the mark
            // position, becomes the reported place.
            convict(level, colony, runtime, culprit, null, fire.center, emblem, now);
        }
    }

    private static boolean near(Firefighting.Fire fire, BlockPos pos, double range2) {
        // A fire matches if any one of its blocks lies within range of the mark.
        for (BlockPos b : fire.blocks) {
            if (b.distSqr(pos) <= range2) {
                return true;
            }
        }
        return false;
    }

    /** Положить отметку; сверх 16 отметок выкидываются самые старые. */
    public static void mark(Map<UUID, Mark> marks, UUID player, Mark mark) {
        // put replaces any earlier mark for the player first, so the limit is only exceeded when a
        // new player is added.
        marks.put(player, mark);
        // Each pass scans all entries for the smallest tick and removes it, keeping the first one
        // found on a tie. A map with 17 entries loses one.
        while (marks.size() > 16) {
            UUID oldest = null;
            long oldestTick = Long.MAX_VALUE;
            for (Map.Entry<UUID, Mark> e : marks.entrySet()) {
                if (e.getValue().tick() < oldestTick) {
                    oldestTick = e.getValue().tick();
                    oldest = e.getKey();
                }
            }
            marks.remove(oldest);
        }
    }

    /** Убрать устаревшие отметки. */
    private static void prune(Map<UUID, Mark> marks, Predicate<Mark> stale) {
        // Removes through the iterator so the map can shrink while it is being walked.
        Iterator<Map.Entry<UUID, Mark>> it = marks.entrySet().iterator();
        while (it.hasNext()) {
            if (stale.test(it.next().getValue())) {
                it.remove();
            }
        }
    }

    /** Отметка поджога: место и тик. */
    public record Mark(BlockPos pos, long tick) {
    }
}
