/*
 * Immutable record of a villager's identity and progress that can be encoded with CODEC, stored,
 * and applied back onto a WarVillager. A snapshot is taken from a living villager with of() or
 * made blank with fresh(). The with* methods and mergeProgress build new snapshots and return this
 * when nothing changes, and restore() writes every field back onto an entity. Per-job experience
 * sits in a map keyed by Job names beside the total xp that level() reads. Life data uses -1 for
 * an unknown tick, and an empty perk with tier 0 for no perk.
 */
package ru.elnofen.core.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;

import ru.elnofen.core.entity.Trait;
import ru.elnofen.core.entity.WarVillager;

/** Снимок жителя — достаточно, чтобы воссоздать его вместе с работой, опытом и прожитой жизнью. */
public record MemberSnapshot(UUID uuid, String name, Job job, int xp, Map<String, Integer> jobXp,
                             Trait trait, float health, String villagerType, boolean leader, int colonyId,
                             long birthTick, String lifePerk, int lifePerkTier, long lifePerkAt) {

    /** Вызов без данных прожитой жизни. */
    public MemberSnapshot(UUID uuid, String name, Job job, int xp, Map<String, Integer> jobXp,
                          Trait trait, float health, String villagerType, boolean leader, int colonyId) {
        // The life fields get the same defaults CODEC uses for absent keys: birth and perk time -1
        // (unknown), empty perk name, tier 0.
        this(uuid, name, job, xp, jobXp, trait, health, villagerType, leader, colonyId,
                -1L, "", 0, -1L);
    }

    /**
     * Only uuid is required; every other key falls back to its default when absent. Job and trait
     * are stored by enum name and turned back through byName on decode. The decoded job_xp map is
     * wrapped in Map.copyOf, so the record never holds the codec's own map.
     */
    public static final Codec<MemberSnapshot> CODEC = RecordCodecBuilder.create(i -> i.group(
                    UUIDUtil.CODEC.fieldOf("uuid").forGetter(MemberSnapshot::uuid),
                    Codec.STRING.optionalFieldOf("name", "").forGetter(MemberSnapshot::name),
                    Codec.STRING.optionalFieldOf("job", "NONE").forGetter(s -> s.job.name()),
                    Codec.INT.optionalFieldOf("xp", 0).forGetter(MemberSnapshot::xp),
                    Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("job_xp", Map.of())
                            .forGetter(MemberSnapshot::jobXp),
                    Codec.STRING.optionalFieldOf("trait", "NONE").forGetter(s -> s.trait.name()),
                    Codec.FLOAT.optionalFieldOf("health", 1f).forGetter(MemberSnapshot::health),
                    Codec.STRING.optionalFieldOf("villager_type", "plains").forGetter(MemberSnapshot::villagerType),
                    Codec.BOOL.optionalFieldOf("leader", false).forGetter(MemberSnapshot::leader),
                    Codec.INT.optionalFieldOf("colony", 0).forGetter(MemberSnapshot::colonyId),
                    Codec.LONG.optionalFieldOf("birth_tick", -1L).forGetter(MemberSnapshot::birthTick),
                    Codec.STRING.optionalFieldOf("life_perk", "").forGetter(MemberSnapshot::lifePerk),
                    Codec.INT.optionalFieldOf("life_perk_tier", 0).forGetter(MemberSnapshot::lifePerkTier),
                    Codec.LONG.optionalFieldOf("life_perk_at", -1L).forGetter(MemberSnapshot::lifePerkAt))
            .apply(i, (uuid, name, job, xp, jobXp, tr, hp, vt, lead, colony,
                       birth, perk, tier, perkAt) ->
                    new MemberSnapshot(uuid, name, Job.byName(job), xp, Map.copyOf(jobXp),
                            Trait.byName(tr), hp, vt, lead, colony, birth, perk, tier, perkAt)));

    /** Снять снимок с живого жителя. */
    public static MemberSnapshot of(WarVillager v) {
        // Only jobs with positive experience are stored. Zero entries stay absent, and
        // experienceFor returns 0 for them through its default.
        Map<String, Integer> jobXp = new HashMap<>();
        for (Job j : Job.values()) {
            int x = v.experienceFor(j);
            if (x > 0) jobXp.put(j.name(), x);
        }
        // Health is stored as a fraction of max health, clamped to [0.05, 1]. For example, 3 of 20
        // gives 0.15, while 0.5 of 20 (0.025) is raised to 0.05. A max health of 0 or less gives
        // 1, which avoids dividing by zero.
        float hpFrac = v.getMaxHealth() > 0 ? Math.max(0.05f, Math.min(1f, v.getHealth() / v.getMaxHealth())) : 1f;
        return new MemberSnapshot(v.getUUID(), v.getVillagerName(), v.getJob(), v.getXp(),
                Map.copyOf(jobXp), v.getTrait(), hpFrac, v.villagerTypeName(), v.isLeader(), v.getColonyId(),
                v.birthTick(), v.lifePerkName(), v.lifePerkTier(), v.lifePerkAt());
    }

    /** Новый житель без работы и опыта. */
    public static MemberSnapshot fresh(String name, Trait trait, String villagerType, int colonyId) {
        // A random UUID, no job, full health and no leadership; the short constructor fills the
        // life fields with their unknown defaults.
        return new MemberSnapshot(UUID.randomUUID(), name, Job.NONE, 0, Map.of(), trait, 1f,
                villagerType, false, colonyId);
    }

    /** Опыт по данной работе. */
    public int experienceFor(Job j) { return jobXp.getOrDefault(j.name(), 0); }

    /**
     * The level is one more than the highest index i ≥ 1 whose threshold xp reaches, because later
     * matches overwrite l. Index 0 is never read, so xp below LEVEL_XP[1] gives level 1. Only
     * total xp counts, not per-job experience.
     */
    public int level() {
        int l = 1;
        for (int i = 1; i < WarVillager.LEVEL_XP.length; i++) if (xp >= WarVillager.LEVEL_XP[i]) l = i + 1;
        return l;
    }

    /** Сменить работу. */
    public MemberSnapshot withJob(Job newJob) {
        // Per-job experience is kept as is, so switching back to an earlier job keeps the
        // experience earned in it.
        return newJob == job ? this : new MemberSnapshot(uuid, name, newJob, xp, jobXp, trait, health,
                villagerType, leader, colonyId, birthTick, lifePerk, lifePerkTier, lifePerkAt);
    }

    /** Прибавить опыт текущей работе. */
    public MemberSnapshot withXp(int delta) {
        // Zero or negative deltas leave the snapshot unchanged, so experience can only grow here.
        if (delta <= 0) return this;
        Map<String, Integer> m = new HashMap<>(jobXp);
        // The delta goes to both the total and the current job's entry. With xp 10, job FARMER,
        // jobXp {FARMER=4} and delta 3, the result is xp 13 and FARMER=7.
        m.merge(job.name(), delta, Integer::sum);
        return new MemberSnapshot(uuid, name, job, xp + delta, Map.copyOf(m), trait, health, villagerType,
                leader, colonyId, birthTick, lifePerk, lifePerkTier, lifePerkAt);
    }

    /** Сливает в снимок прогресс из другого снимка того же жителя: опыт, общий и по работам,
     *  берётся наибольший, лидерство — если оно есть хоть в одном. */
    public MemberSnapshot mergeProgress(MemberSnapshot visiting) {
        // Name, job, trait, health, villager type and colony always come from this snapshot; only
        // progress, leadership and life data can come from the visitor.
        if (visiting == null) return this;
        Map<String, Integer> merged = new HashMap<>(jobXp);
        // Each job keeps the larger of the two values, and jobs known to only one side are kept
        // too.
        visiting.jobXp().forEach((k, v) -> merged.merge(k, v, Math::max));
        // Рождение — более раннее из известных, перк — с большим уровнем.
        long birth = birthTick < 0 ? visiting.birthTick()
                : (visiting.birthTick() < 0 ? birthTick : Math.min(birthTick, visiting.birthTick()));
        // The visitor's perk and its time are taken only on a strictly higher tier; on a tie this
        // snapshot's perk stays.
        boolean perkFromVisitor = visiting.lifePerkTier() > lifePerkTier;
        return new MemberSnapshot(uuid, name, job, Math.max(xp, visiting.xp()), Map.copyOf(merged), trait,
                health, villagerType, leader || visiting.leader(), colonyId,
                birth,
                perkFromVisitor ? visiting.lifePerk() : lifePerk,
                perkFromVisitor ? visiting.lifePerkTier() : lifePerkTier,
                perkFromVisitor ? visiting.lifePerkAt() : lifePerkAt);
    }

    /** Перенести жителя в другую колонию. */
    public MemberSnapshot withColony(int newColonyId) {
        // Only the colony id changes; leadership is carried over unchanged.
        return newColonyId == colonyId ? this : new MemberSnapshot(uuid, name, job, xp, jobXp, trait,
                health, villagerType, leader, newColonyId, birthTick, lifePerk, lifePerkTier, lifePerkAt);
    }

    /** Применить снимок к жителю. */
    public void restore(WarVillager v) {
        // The UUID is set first, before any other state is applied to the entity.
        v.setUUID(uuid);
        v.setVillagerName(name);
        v.setColonyId(colonyId);
        v.setVillagerType(villagerType);
        v.setTrait(trait);
        v.restoreLife(birthTick, lifePerk, lifePerkTier, lifePerkAt);
        // The stored total and per-job experience are applied before the job and leader flag are
        // set.
        v.restoreProgress(xp, jobXp);
        v.setJob(job);
        v.setLeader(leader);
    }
}
