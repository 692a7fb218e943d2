/*
 * Reacts to crimes that colony members see happen. watchHands looks for an incendiary item in
 * either hand near colony housing. It then convicts, notes evidence, or accuses the player and
 * spreads a rumour, depending on nearby fire and friendship. trespass warns a player standing
 * inside a building and accuses them once the stay lasts long enough. bribe spends the offered
 * item and rolls for a pass. Shared per-player state lives in the ColonyRuntime maps
 * evidenceMarks, trespassSince and bribePass, reached through ColonyManager.
 */
package ru.elnofen.core.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;
import ru.elnofen.forge.Network;

/**
 * Игровые следствия преступления, совершённого у всех на глазах: свидетели наблюдают
 * руки игрока, ловят его на поджоге или проходе и поднимают тревогу. Связывает
 * игрока с {@link Relations}/{@link Justice} и тревогу с {@link Firefighting}.
 */
public final class Crime {

    /** Сколько тиков длится сессия прохода: после паузы дольше неё отсчёт начинается заново, а по её истечении проход становится преступлением. */
    private static final long TRESPASS_TOLERANCE = 600L;

    private Crime() {
    }

    /** Свидетель заметил поджигательный предмет в руке игрока у жилья колонии. */
    public static void watchHands(ServerLevel level, ColonyState colony, WarVillager witness,
                                  Player player, long now) {
        if (colony == null || Observers.unseen(player)) return;
        // The main hand is checked first; the offhand counts only when the main hand gives no
        // glyph.
        Mood tool = toolGlyph(player.getMainHandItem());
        if (tool == null) tool = toolGlyph(player.getOffhandItem());
        if (tool == null) return;
        // Sight range is 32 blocks scaled by the player's EVIDENCE_RANGE modifier and compared
        // squared. For example, a modifier of 0.5 gives 16 blocks, so the limit is a squared
        // distance of 256.
        double eyes = 32.0 * PlayerProgress.modifier(level.getServer(), player.getUUID(),
                Effect.EVIDENCE_RANGE);
        if (witness.distanceToSqr(player) > sq(eyes)) return;

        Building mark = Relations.buildingAt(colony, player.blockPosition(), 12);
        // The player only counts as near housing if they stand within 12 of a building or are near
        // the buildings in general.
        boolean burglary = mark != null || Relations.nearBuildings(colony, player.blockPosition());
        if (!burglary) return;
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);
        Arson.Mark prior = runtime.evidenceMarks.get(player.getUUID());
        // The mark is stored before any branch below. Every later outcome, whether conviction,
        // friend note or accusation, therefore restarts this 300-tick throttle for the player.
        if (prior != null && now - prior.tick() < 300L) return; // не чаще раза в 15 секунд
        Arson.mark(runtime.evidenceMarks, player.getUUID(), new Arson.Mark(player.blockPosition(), now));
        witness.getLookControl().setLookAt(player, 30.0f, 30.0f);

        // Поджог рядом с действующим пожаром: поймали, а не заметили.
        Firefighting.Fire livefire = Firefighting.burning(runtime)
                ? Firefighting.nearest(runtime, player.blockPosition()) : null;
        // Conviction needs a fire to be burning and its centre to be strictly closer than 12
        // blocks. A fire farther away only changes the accusation phrase.
        if (livefire != null && livefire.center.closerThan(player.blockPosition(), 12.0)) {
            Arson.convict(level, colony, runtime, player.getUUID(), witness, player.blockPosition(),
                    tool, now);
            return;
        }

        // Friends get recorded evidence and a questioning phrase, with no accusation, reputation
        // loss or rumour.
        if (Relations.isFriend(colony, player)) {
            Justice.note(level, colony, player.getUUID(), toolEvidence(tool), now);
            witness.say(Speech.phrase(85, 160, 100, Mood.QUESTION, tool));
            if (player instanceof ServerPlayer p0) {
                p0.sendSystemMessage(Component.translatable("elnofen.crime.evidence",
                        colony.displayName()), true);
            }
            return;
        }

        // The phrase ends in FIRE whenever any fire was found, even one farther than 12 blocks.
        // Otherwise it ends in HOUSE.
        Mood[] phrase = livefire != null
                ? new Mood[]{Mood.PLAYER, tool, Mood.FIRE}
                : new Mood[]{Mood.PLAYER, tool, Mood.HOUSE};
        witness.say(Speech.phrase(85, 160, 100, phrase));
        // Evidence weight is 8 for TNT and 1 for flint, fire charges and lava.
        Justice.accuse(level, colony, player.getUUID(), toolEvidence(tool), now);
        ColonyManager.get().changeReputation(level, colony, player.getUUID(), -5);
        ColonyManager.get().taunt(level, colony, "accuse", witness, 300L);
        ColonyEvents.post(new ColonyEvents.PlayerSpotted(colony, player, witness, player.blockPosition()));
        if (player instanceof ServerPlayer p) {
            p.sendSystemMessage(Component.translatable("elnofen.crime.evidence",
                    colony.displayName()), true);
            Network.toast(p, Network.TOAST_WARN, "elnofen.crime.evidence.title",
                    "elnofen.crime.evidence", colony.displayName());
        }
        // Nearby residents repeat the same phrase the witness said.
        rumour(level, colony, witness, player, phrase, now);
    }

    /** Слух разошёлся: бодрствующие жители рядом со свидетелем настораживаются и повторяют реплику. */
    public static void rumour(ServerLevel level, ColonyState colony, WarVillager witness,
                              Player p, Mood[] phrase, long now) {
        if (colony == null || phrase == null || phrase.length == 0) return;
        double radius = 24.0;
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            // The distance is measured from the witness, not from the player, so the rumour covers
            // a 24-block circle around whoever saw it.
            if (v == witness || v.isSleeping()) continue;
            if (v.distanceToSqr(witness) > radius * radius) continue;
            v.alertedBy(p, now);
            v.say(Speech.phrase(70, 120, 60, phrase));
            // Only war-party members jump straight to detecting the player; others are just
            // alerted.
            if (v.getJob().isWarParty()) v.detectNow(p, now);
        }
    }

    /**
     * Игрок внутри здания колонии: сначала предупреждение, а затянувшийся проход
     * становится обвинением через {@link Justice}.
     */
    public static void trespass(ServerLevel level, ColonyState colony, ServerPlayer player,
                                Building inside, long now) {
        if (colony == null || inside == null || Observers.unseen(player)) return;
        BlockPos reveal = player.blockPosition();
        WarVillager guard = Intruders.nearest(level, colony, reveal);
        ColonyRuntime runtime = ColonyManager.get().runtime(colony);

        // Сессия прохода продолжается, если прошлый раз был не дольше TRESPASS_TOLERANCE назад.
        long[] since = runtime.trespassSince.get(player.getUUID());
        // since[0] is the session start and since[1] the last time the player was seen. For
        // example, if they are seen at tick 1000 and again at 1500, the gap is 500 and the session
        // continues. If the next sighting is at 2200, the gap is 700 and a new session starts at
        // 2200.
        if (since == null || now - since[1] > TRESPASS_TOLERANCE) {
            since = new long[]{now, now};
            runtime.trespassSince.put(player.getUUID(), since);
        }
        // Last-seen is refreshed on every call, so repeated calls less than 600 ticks apart keep
        // one session alive.
        since[1] = now;

        if (guard != null) {
            guard.say(Speech.phrase(120, Mood.NO, Mood.DOOR));
            guard.getLookControl().setLookAt(player, 30.0f, 30.0f);
        }
        player.sendSystemMessage(Component.translatable("elnofen.crime.trespass",
                Component.translatable(inside.type.translationKey()), colony.displayName()), true);

        // Until 600 ticks have passed since the session start, the player only gets a warning. A
        // session starting at 1000 can lead to an accusation from tick 1600.
        if (now - since[0] < TRESPASS_TOLERANCE) return;
        // Justice.disobey decides whether the stay counts; when it returns false, no accusation
        // follows.
        if (!Justice.disobey(level, colony, player.getUUID(), "trespass", now)) return;
        Justice.accuse(level, colony, player.getUUID(), 32, now);
        ColonyManager.get().tauntAt(level, colony, "trespass", reveal, 200L);
        // Awake war-party members within 24 blocks of the player detect them at once.
        for (WarVillager v : ColonyManager.get().aliveMembers(level, colony)) {
            if (!v.getJob().isWarParty() || v.isSleeping()) continue;
            if (v.distanceToSqr(player) <= 24.0 * 24.0) v.detectNow(player, now);
        }
    }

    /**
     * Взятка: поднесённый предмет расходуется (кроме творческого режима). Шанс успеха
     * зависит от репутации игрока, время пропуска — от его прогресса.
     */
    public static boolean bribe(ServerLevel level, ColonyState colony, WarVillager villager,
                                ServerPlayer player, ItemStack held) {
        long now = level.getGameTime();
        String key = "bribe:" + colony.id + ":" + player.getUUID();
        // The cooldown is kept per colony and player and lasts 6000 ticks. During it the item is
        // not spent and the method returns false.
        if (!Relations.cooldownReady(key, now, 300 * 20L)) {
            villager.say(Speech.phrase(80, Mood.NO));
            return false;
        }
        // The item is spent before the roll, so a failed bribe still costs it.
        if (!player.isCreative()) held.shrink(1);
        villager.getLookControl().setLookAt(player, 30.0f, 30.0f);

        // The chance is 0.15 × (1 + reputation/200). Reputation 100 gives 0.225, and 400 gives
        // 0.45. Reputation of -200 or lower gives a chance of 0 or less, so the bribe never
        // succeeds.
        float reputationAffects = 1.0f + colony.reputation(player.getUUID()) / 200.0f;
        float modifier = 0.15f * reputationAffects;
        if (villager.getRandom().nextFloat() < modifier) {
            // The pass expires at now plus 2400 ticks scaled by BRIBE_TIME. With a modifier of 1
            // it lasts 2400 ticks.
            long duration = (long) (2400.0f * PlayerProgress.modifier(player, Effect.BRIBE_TIME));
            ColonyManager.get().runtime(colony).bribePass.put(player.getUUID(), now + duration);
            villager.say(Speech.phrase(120, Mood.EMERALD, Mood.YES));
            ColonyManager.get().taunt(level, colony, "bribe_yes", villager, 100L);
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_TRADE,
                    SoundSource.NEUTRAL, 1.0f, 1.0f);
            Network.toast(player, Network.TOAST_FRIEND, "elnofen.crime.bribe.ok", "elnofen.crime.bribe.ok.text",
                    colony.displayName());
        } else {
            villager.say(Speech.phrase(120, Mood.EMERALD, Mood.NO));
            ColonyManager.get().taunt(level, colony, "bribe_no", villager, 100L);
            level.playSound(null, villager.blockPosition(), SoundEvents.VILLAGER_NO,
                    SoundSource.NEUTRAL, 1.0f, 0.9f);
            Relations.provoke(colony, now);
            if (Justice.isEnemy(colony, player.getUUID())) villager.detectNow(player, now);
        }
        // Every attempt past the cooldown is counted and returns true, whether it succeeded or
        // failed.
        colony.stat("bribes", 1);
        return true;
    }

    /**
     * A null result means the item is not incendiary, which ends watchHands.
     */
    static @Nullable Mood toolGlyph(ItemStack held) {
        if (held.isEmpty()) return null;
        if (held.is(Items.FLINT_AND_STEEL) || held.is(Items.FIRE_CHARGE)) return Mood.FLINT;
        if (held.is(Items.LAVA_BUCKET)) return Mood.LAVA;
        if (held.is(Items.TNT) || held.is(Items.TNT_MINECART)) return Mood.TNT;
        return null;
    }

    private static int toolEvidence(Mood glyph) {
        return glyph == Mood.TNT ? 8 : 1;
    }

    private static double sq(double v) {
        return v * v;
    }
}
