/*
 * Holds one player's progression: renown with its derived level, skill points, unlocked skill node
 * ids, stat counters, an optional quest, a per-day renown ledger, the chosen path and spec with
 * class flags, cooldowns and grants. Instances come from PlayerSavedData by UUID and are saved
 * through CODEC. The static award path passes renown through daily caps, a variety bonus and a
 * soft cap, then addRenown applies multipliers, handles level-ups and pushes an S2CSkills packet.
 * Purchases, resets and class changes recompute skillPoints from entitlement minus spent points
 * and clear the lazily filled modifier cache after changing unlocked.
 */
package ru.elnofen.core.player;

import com.mojang.logging.LogUtils;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.Debug;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.forge.Network;

public final class PlayerProgress {

    /**
     * Every field is optional with a default, so a partial record still decodes. Path and spec are
     * stored as enum names, with an empty string meaning none. Collections are copied in the
     * getters. intelBoost and modifierCache are not encoded, so they start empty after a load.
     */
    public static final Codec<PlayerProgress> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("renown", 0).forGetter(p -> p.renown),
            Codec.INT.optionalFieldOf("points", 0).forGetter(p -> p.skillPoints),
            Codec.INT.listOf().optionalFieldOf("unlocked", List.of()).forGetter(p -> List.copyOf(p.unlocked)),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("stats", Map.of()).forGetter(p -> Map.copyOf(p.stats)),
            QuestState.CODEC.optionalFieldOf("quest").orElseGet(Optional::empty).forGetter(p -> Optional.ofNullable(p.quest)),
            Codec.INT.optionalFieldOf("ledgerDay", 0).forGetter(p -> p.ledgerDay),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("ledger", Map.of()).forGetter(p -> Map.copyOf(p.ledger)),
            Codec.STRING.optionalFieldOf("path", "").forGetter(p -> p.path == null ? "" : p.path.name()),
            Codec.STRING.optionalFieldOf("spec", "").forGetter(p -> p.spec == null ? "" : p.spec.name()),
            Codec.INT.optionalFieldOf("classFlags", 0).forGetter(p -> p.classFlags),
            Codec.INT.optionalFieldOf("classEpoch", 0).forGetter(p -> p.classEpoch),
            Codec.unboundedMap(Codec.STRING, Codec.INT).optionalFieldOf("cooldowns", Map.of()).forGetter(p -> Map.copyOf(p.cooldowns)),
            Codec.INT.optionalFieldOf("charPoints", 0).forGetter(p -> 0),
            Codec.STRING.listOf().optionalFieldOf("grants", List.of()).forGetter(p -> List.copyOf(p.grants))
    ).apply(i, (r, pts, u, st, q, ld, lg, pa, sp, cf, ce, cd, cp, gr) -> new PlayerProgress(r, pts, u, st, q, ld, lg, pa, sp, cf, ce, cd, gr)));

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Total renown earned; level() derives the level from it through Skills.levelFor.
     */
    public int renown;
    public int skillPoints;
    /**
     * Ids of owned skill nodes; an id that Skills.byId does not resolve costs nothing in
     * spentPoints.
     */
    public final Set<Integer> unlocked = new HashSet<>();
    /**
     * Besides showcase counters, holds the bonus-point stats, the class change day, the roll-paid
     * markers, the seen_<key>_beta markers and vanish_tick.
     */
    public final Map<String, Integer> stats = new HashMap<>();
    public QuestState quest;
    /**
     * Day number the ledger belongs to; rollLedger empties the ledger when this differs from the
     * current day.
     */
    public int ledgerDay;
    /**
     * Keys are source tags, tag:colonyId counters, and underscore entries (_variety, _total,
     * _tired, _cap:tag) that track the bonus, the soft cap and which toasts were already shown
     * today.
     */
    public final Map<String, Integer> ledger = new HashMap<>();
    /**
     * Path and spec are private so that they change only through setPath and setSpec, which also
     * keep unlocked and skillPoints consistent.
     */
    private @Nullable PlayerPath path;
    private @Nullable PlayerSpec spec;
    /**
     * Bitmask built from the F_ constants below.
     */
    public int classFlags;
    /**
     * Incremented on every real path or spec change.
     */
    public int classEpoch;
    public final Map<String, Integer> cooldowns = new HashMap<>();
    public final Set<String> grants = new HashSet<>();
    /**
     * Not saved; acts as a floor for the INTEL_LEVEL modifier.
     */
    public int intelBoost;
    /**
     * Per-effect result of Skills.modifier over unlocked; any change to unlocked must be followed
     * by invalidateModifiers or stale values are returned.
     */
    private final Map<Effect, Float> modifierCache = new EnumMap<>(Effect.class);

    public PlayerProgress() {
    }

    /**
     * Path and spec are restored before unlocked is filtered, because classAllows reads them.
     * skillPoints is taken as stored; send tops it up later through refreshPoints.
     */
    private PlayerProgress(int renown, int pts, List<Integer> unlocked, Map<String, Integer> stats, Optional<QuestState> quest, int ledgerDay, Map<String, Integer> ledger, String path, String spec, int classFlags, int classEpoch, Map<String, Integer> cooldowns, List<String> grants) {
        this.renown = renown;
        this.skillPoints = pts;
        this.stats.putAll(stats);
        this.quest = quest.orElse(null);
        this.ledgerDay = ledgerDay;
        this.ledger.putAll(ledger);
        this.path = PlayerPath.byName(path);
        this.spec = PlayerSpec.byName(spec);
        // A spec whose path is not the restored path is dropped, which includes every spec when
        // the path is null.
        if (this.spec != null && this.spec.path != this.path) this.spec = null;
        if (this.path != null && !this.path.pickable()) {
            this.path = null;
            this.spec = null;
        }
        this.classFlags = classFlags;
        this.classEpoch = classEpoch;
        this.cooldowns.putAll(cooldowns);
        this.grants.addAll(grants);
        this.unlocked.addAll(unlocked);
        // Nodes the restored class no longer allows are removed, and so are ids Skills.byId does
        // not know.
        this.unlocked.removeIf(id -> !classAllows(Skills.byId(id)));
        // Grants tied to the nodes still owned are added back so that hasGrant agrees with the
        // build.
        for (int id : this.unlocked) {
            String g = Skills.grantOf(id);
            if (g != null) this.grants.add(g);
        }
        // If a rolled flag is set but no paid marker exists, the marker is set to 1; an existing
        // value is kept.
        if (flag(F_PATH_ROLLED)) this.stats.putIfAbsent(STAT_PATH_ROLL_PAID, 1);
        if (flag(F_SPEC_ROLLED)) this.stats.putIfAbsent(STAT_SPEC_ROLL_PAID, 1);
    }

    public @Nullable PlayerPath path() {
        return path;
    }

    public @Nullable PlayerSpec spec() {
        return spec;
    }

    public static @Nullable PlayerPath path(ServerPlayer player) {
        return get(player).path;
    }

    public static @Nullable PlayerSpec spec(ServerPlayer player) {
        return get(player).spec;
    }


    /**
     * Distinct powers of two so they combine in classFlags; F_PICK_SUGGESTED is set once, on the
     * first level-up without a path.
     */
    public static final int F_PATH_ROLLED = 1;
    public static final int F_SPEC_ROLLED = 2;
    public static final int F_AURA = 4;
    public static final int F_PICK_SUGGESTED = 8;
    public static final int F_SPEC_LATER = 16;

    public static final String STAT_CLASS_BONUS = "class_bonus";
    public static final String STAT_SPEC_BONUS = "spec_bonus";
    public static final String STAT_CLASS_CHANGE_DAY = "class_change_day";
    public static final String STAT_PATH_ROLL_PAID = "path_roll_paid";
    public static final String STAT_SPEC_ROLL_PAID = "spec_roll_paid";

    /**
     * True if any bit of f is set.
     */
    public boolean flag(int f) {
        return (classFlags & f) != 0;
    }

    public void setFlag(int f, boolean v) {
        classFlags = v ? (classFlags | f) : (classFlags & ~f);
    }

    /**
     * A node with neither path nor spec is always allowed. A path-bound node needs the same
     * current path and a pickable path, and a spec-bound node needs the same current spec. For
     * example, with path null, any node that has a path is rejected.
     */
    public boolean classAllows(@Nullable SkillNode node) {
        return node != null
                && (node.path() == null || node.path() == path)
                && (node.spec() == null || node.spec() == spec)
                && (node.path() == null || node.path().pickable());
    }

    /**
     * Choosing the current path again only updates the rolled flag and keeps the build. A
     * different path first runs resetForClassChange, then clears the spec and the spec-related
     * flags.
     */
    public void setPath(@Nullable PlayerPath p, boolean roll) {
        if (p == path) {
            setFlag(F_PATH_ROLLED, roll);
            return;
        }
        resetForClassChange();
        path = p;
        spec = null;
        setFlag(F_PATH_ROLLED, roll);
        setFlag(F_SPEC_ROLLED, false);
        setFlag(F_AURA, false);
        setFlag(F_SPEC_LATER, false);
        classEpoch++;
    }

    public void setSpec(@Nullable PlayerSpec s, boolean roll) {
        // Null clears the spec; a non-null spec must belong to the current path.
        if (s != null && s.path != path) throw new IllegalArgumentException("elnofen: специализация " + s + " не из пути " + path);
        if (s == spec) {
            setFlag(F_SPEC_ROLLED, roll);
            return;
        }
        // Removes every spec-bound node, whatever spec it belongs to; path nodes and the class
        // bonus stay.
        unlocked.removeIf(id -> {
            SkillNode n = Skills.byId(id);
            return n != null && n.spec() != null;
        });
        cooldowns.clear();
        stats.remove(STAT_SPEC_BONUS);
        spec = s;
        setFlag(F_SPEC_ROLLED, roll);
        setFlag(F_SPEC_LATER, false);
        classEpoch++;
        invalidateModifiers();
        // For example, 10 level points, a class bonus of 2 and 5 points in remaining nodes leave 7
        // points; the result is clamped at 0.
        skillPoints = Math.max(0, entitlement() - spentPoints());
    }

    public int bonusPoints() {
        return stat(STAT_CLASS_BONUS) + stat(STAT_SPEC_BONUS);
    }

    /**
     * Keeps only nodes marked character() and drops unknown ids. Both bonus stats are removed, so
     * entitlement falls back to level points alone.
     */
    private void resetForClassChange() {
        unlocked.removeIf(id -> {
            SkillNode n = Skills.byId(id);
            return n == null || !n.character();
        });
        cooldowns.clear();
        stats.remove(STAT_CLASS_BONUS);
        stats.remove(STAT_SPEC_BONUS);
        invalidateModifiers();
        skillPoints = Math.max(0, entitlement() - spentPoints());
    }

    /**
     * Sets renown to xpForLevel(lvl - 1) and recomputes points without removing nodes, so if the
     * build now costs more than the entitlement, skillPoints ends at 0.
     */
    public void loseLevel() {
        int lvl = level();
        if (lvl > 0) renown = Progression.xpForLevel(lvl - 1);
        skillPoints = Math.max(0, entitlement() - spentPoints());
    }

    public int pointsForLevel() {
        return Progression.pointsForLevel(level());
    }

    /**
     * The total points the player should have, spent or not.
     */
    public int entitlement() {
        return pointsForLevel() + bonusPoints();
    }

    /**
     * A null grant means the node needs no grant.
     */
    public boolean hasGrant(@Nullable String g) {
        return g == null || grants.contains(g);
    }

    /**
     * Returns 0 when no change day is recorded. A change on day 10 with a 7-day cooldown gives 17.
     */
    public int nextChangeDay() {
        int d = stat(STAT_CLASS_CHANGE_DAY);
        return d > 0 ? d + ClassConfig.classChangeCooldownDays : 0;
    }

    /**
     * On day 15 with next change day 17 this returns 2; it is never negative.
     */
    public int changeWaitDays(int day) {
        return Math.max(0, nextChangeDay() - day);
    }

    public void invalidateModifiers() {
        modifierCache.clear();
    }

    public static PlayerProgress get(MinecraftServer server, UUID id) {
        return PlayerSavedData.get(server).progress(id);
    }

    public static PlayerProgress get(ServerPlayer player) {
        return get(player.level().getServer(), player.getUUID());
    }

    public static void markDirty(MinecraftServer server) {
        PlayerSavedData.get(server).setDirty();
    }

    /**
     * Shows each key's notice once per player, using a seen_<key>_beta stat as the marker; returns
     * true only when the notice was sent now.
     */
    public static boolean betaNotice(ServerPlayer player, String key) {
        if (player == null) return false;
        PlayerProgress p = get(player);
        String seen = "seen_" + key + "_beta";
        if (p.stat(seen) > 0) return false;
        p.setStat(seen, 1);
        markDirty(player.level().getServer());
        Component title = Component.translatable("elnofen.beta." + key + ".title");
        Component text = Component.translatable("elnofen.beta." + key + ".text");
        Network.toast(player, Network.TOAST_WARN, title, text);
        player.sendSystemMessage(Component.translatable("elnofen.beta.chat", title, text));
        return true;
    }

    public static void sync(ServerPlayer player) {
        send(player, false);
    }

    /**
     * Same packet as sync, with the open flag set to true.
     */
    public static void open(ServerPlayer player) {
        send(player, true);
    }

    private static void send(ServerPlayer player, boolean open) {
        PlayerProgress p = get(player);
        // Points are topped up before sending, and the ledger is rolled so that the client does
        // not see counts from an earlier day.
        if (p.refreshPoints()) markDirty(player.level().getServer());
        p.rollLedger(day(player.level()));
        Network.send(player, new Network.S2CSkills(p.renown, p.level(), p.skillPoints, List.copyOf(p.unlocked), p.showcase(), p.ledgerRows(), open));
    }

    /**
     * Stat keys sent to the client; a missing key shows as 0.
     */
    public static final List<String> SHOWCASE = List.of("kills", "backstabs", "intimidated", "quests_done", "razed", "mobs", "repelled");

    public Map<String, Integer> showcase() {
        Map<String, Integer> m = new HashMap<>();
        for (String key : SHOWCASE) m.put(key, stat(key));
        return m;
    }

    public int level() {
        return Skills.levelFor(renown);
    }

    public int xpToNext() {
        int lvl = level();
        // Returns 0 at level 160 or above; otherwise the renown still needed for the next level.
        return lvl >= 160 ? 0 : Progression.xpForLevel(lvl + 1) - renown;
    }

    public static int day(ServerLevel level) {
        // A day is 24,000 ticks and counting starts at day 1, so game time 50,000 gives day 3.
        return (int) (level.getGameTime() / 24_000L) + 1;
    }

    public static int award(ServerPlayer player, RenownSource source, int xp, ColonyState colony) {
        return award(player, source, xp, colony, false);
    }

    /**
     * Returns the renown counted before addRenown applies multipliers, so the renown actually
     * added can differ from the return value.
     */
    public static int award(ServerPlayer player, RenownSource source, int xp, ColonyState colony, boolean silent) {
        // Milestone sources are paid even in creative or spectator mode; all other sources are
        // not.
        if (player == null || xp <= 0 || (!source.milestone && (player.isCreative() || player.isSpectator()))) return 0;
        PlayerProgress p = get(player);
        // The ledger is rolled first so the cap checks below read today's counts.
        p.rollLedger(day(player.level()));
        int cap;
        int used;
        boolean variety = false;
        // Milestone sources skip every cap and are not recorded in the ledger.
        if (source.milestone) {
            used = 0;
            cap = 0;
        } else {
            // The per-colony limit counts awards under tag:colonyId, and applies only when a
            // colony is given and perColony is positive.
            String colonyKey = colony != null && source.perColony > 0 ? source.tag + ":" + colony.id : null;
            if (colonyKey != null && p.ledger(colonyKey) >= source.perColony) {
                p.capReached(player, source);
                return 0;
            }
            // A cap of 0 means uncapped; used is today's count before this award.
            cap = source.capFor(p);
            used = p.ledger(source.tag);
            if (cap > 0) {
                if (used >= cap) {
                    p.capReached(player, source);
                    return 0;
                }
                // By-count sources tally awards and keep their full xp; the others are trimmed to
                // what remains. With cap 100, 80 used and xp 50, the award becomes 20.
                if (!source.byCount) xp = Math.min(xp, cap - used);
            }
            p.ledger.merge(source.tag, source.byCount ? 1 : xp, Integer::sum);
            if (colonyKey != null) p.ledger.merge(colonyKey, 1, Integer::sum);
            // The first award from a tag each day adds 5, for at most 4 tags a day; used was read
            // before the merge above, so it is still 0 here.
            if (used == 0 && p.ledger("_variety") < 4) {
                p.ledger.merge("_variety", 1, Integer::sum);
                xp += 5;
                variety = true;
            }
            // _total is checked before this award is added, so the award that crosses the soft cap
            // is paid in full. After that, awards are quartered with a minimum of 1: 18 becomes
            // round(4.5) = 5. The variety bonus is included before the cut.
            if (p.ledger("_total") >= ClassConfig.dailySoftCap) {
                xp = Math.max(1, Math.round(xp * 0.25f));
                if (p.ledger("_tired") == 0) {
                    p.ledger.put("_tired", 1);
                    Network.toast(player, Network.TOAST_WARN, "elnofen.toast.renown_tired", "elnofen.toast.renown_tired.text", ClassConfig.dailySoftCap);
                }
            }
            // _total counts renown after the soft-cap cut but before addRenown multipliers.
            p.ledger.merge("_total", xp, Integer::sum);
        }
        if (Debug.ENABLED) {
            LOGGER.info("elnofen: слава {} +{} [{}] {}/{} за сутки{}{}", player.getName().getString(), xp, source.tag, p.ledger(source.tag), cap,
                    variety ? " +разнообразие" : "",
                    p.ledger("_tired") > 0 ? " (усталость)" : "");
        }
        if (variety) Network.toast(player, Network.TOAST_INFO, "elnofen.toast.renown_variety", "elnofen.toast.renown_variety.text", 5);
        addRenown(player, xp, source.reasonKey, silent);
        return xp;
    }

    /**
     * The toast is shown once per tag per day through a _cap:tag marker, which rollLedger clears
     * along with the rest of the ledger. A per-colony limit uses the same tag marker.
     */
    private void capReached(ServerPlayer player, RenownSource source) {
        String flagKey = "_cap:" + source.tag;
        if (ledger(flagKey) == 0) {
            ledger.put(flagKey, 1);
            markDirty(player.level().getServer());
            Network.toast(player, Network.TOAST_INFO, "elnofen.toast.renown_cap", "elnofen.toast.renown_cap.text", Component.translatable(source.ledgerKey()));
        }
    }

    /**
     * Wipes every ledger key, including the toast markers; it does not mark the data dirty.
     */
    public void rollLedger(int day) {
        if (ledgerDay != day) {
            ledgerDay = day;
            ledger.clear();
        }
    }

    public int ledger(String key) {
        return ledger.getOrDefault(key, 0);
    }

    public List<Network.LedgerRow> ledgerRows() {
        List<Network.LedgerRow> rows = new ArrayList<>();
        // One row per capped source, followed by a total row measured against the daily soft cap.
        for (RenownSource s : RenownSource.capped()) rows.add(new Network.LedgerRow(s.tag, ledger(s.tag), s.capFor(this)));
        rows.add(new Network.LedgerRow("total", ledger("_total"), ClassConfig.dailySoftCap));
        return rows;
    }

    public static void addRenown(ServerPlayer player, int delta, String reasonKey) {
        addRenown(player, delta, reasonKey, false);
    }

    public static void addRenown(ServerPlayer player, int delta, String reasonKey, boolean silent) {
        if (delta == 0) return;
        PlayerProgress p = get(player);
        // Only gains are scaled, and a gain never drops below 1: delta 10 with modifier 1.2 and
        // multiplier 1.5 gives 18. A loss is applied as given, and renown is floored at 0.
        if (delta > 0) {
            delta = Math.max(1, Math.round(delta * p.modifier(Effect.RENOWN_GAIN) * (float) ClassConfig.renownMultiplier));
        }
        int before = p.level();
        p.renown = Math.max(0, p.renown + delta);
        int after = p.level();
        markDirty(player.level().getServer());
        if (!silent) {
            Network.toast(player, delta > 0 ? 0 : 1,
                    "elnofen.toast.renown", reasonKey,
                    delta > 0 ? ("+" + delta) : String.valueOf(delta));
        }
        if (after > before) {
            // Adds the difference of cumulative points, so several levels gained at once are all
            // counted. A level drop removes no points here.
            p.skillPoints += Progression.pointsForLevel(after) - Progression.pointsForLevel(before);
            Network.toast(player, Network.TOAST_FRIEND, "elnofen.toast.levelup", "elnofen.toast.levelup.text", after);
            player.level().playSound(null, player.blockPosition(), SoundEvents.PLAYER_LEVELUP, SoundSource.PLAYERS, 0.8f, 1.0f);
            Fx.levelUp(player, after);
            if (p.path == null && !p.flag(F_PICK_SUGGESTED)) {
                p.setFlag(F_PICK_SUGGESTED, true);
                Network.toast(player, Network.TOAST_FRIEND, "elnofen.class.toast.suggest", "elnofen.class.toast.suggest.text");
            }
        }
        // Runs even when silent, so the client always gets the new totals.
        sync(player);
    }

    public boolean has(SkillNode node) {
        return node != null && unlocked.contains(node.id());
    }

    public boolean has(int nodeId) {
        return unlocked.contains(nodeId);
    }

    /**
     * rivalOwned returning null means no conflicting node is owned, and every prerequisite must
     * already be unlocked.
     */
    public boolean canBuy(SkillNode node) {
        return node != null
                && classAllows(node)
                && hasGrant(node.grant())
                && !unlocked.contains(node.id())
                && skillPoints >= node.cost()
                && Skills.rivalOwned(unlocked, node) == null
                && (node.prereqs().isEmpty() || unlocked.containsAll(node.prereqs()));
    }

    /**
     * Refunds only nodes listed in Skills.BUILD. When none were owned it returns false and leaves
     * the cache untouched.
     */
    public boolean resetBuild() {
        int back = 0;
        for (SkillNode node : Skills.BUILD) {
            if (unlocked.remove(node.id())) back += node.cost();
        }
        if (back == 0) return false;
        skillPoints += back;
        invalidateModifiers();
        return true;
    }

    public boolean buy(SkillNode node) {
        if (!canBuy(node)) return false;
        skillPoints -= node.cost();
        unlocked.add(node.id());
        invalidateModifiers();
        return true;
    }

    /**
     * Only ever adds points, never removes them: entitlement 12, 5 spent and 4 held adds 3. A true
     * result tells the caller to mark the data dirty.
     */
    public boolean refreshPoints() {
        int missing = entitlement() - spentPoints() - skillPoints;
        if (missing <= 0) return false;
        skillPoints += missing;
        return true;
    }

    public int spentPoints() {
        int total = 0;
        for (int id : unlocked) {
            SkillNode node = Skills.byId(id);
            if (node != null) total += node.cost();
        }
        return total;
    }

    public void reset() {
        // Refunds every node, including character nodes, and takes the larger of current plus
        // spent and entitlement, so points can grow but never shrink.
        skillPoints = Math.max(skillPoints + spentPoints(), entitlement());
        unlocked.clear();
        invalidateModifiers();
    }

    /**
     * The skill value is cached per effect, while intelBoost is applied after the cache, so
     * changing intelBoost needs no invalidation.
     */
    public float modifier(Effect effect) {
        Float cached = modifierCache.get(effect);
        if (cached == null) {
            cached = Skills.modifier(unlocked, effect);
            modifierCache.put(effect, cached);
        }
        float base = cached;
        return effect == Effect.INTEL_LEVEL ? Math.max(base, intelBoost) : base;
    }

    public static float modifier(ServerPlayer player, Effect effect) {
        return get(player).modifier(effect);
    }

    public static float modifier(MinecraftServer server, UUID id, Effect effect) {
        // Reads the players map directly and returns effect.defaultValue when the server, the id
        // or the stored entry is missing.
        PlayerProgress p = id == null || server == null ? null : PlayerSavedData.get(server).players.get(id);
        return p == null ? effect.defaultValue : p.modifier(effect);
    }

    public static float detectionMultiplier(ServerPlayer player) {
        PlayerProgress p = get(player);
        float v = p.modifier(Effect.DETECTION_RATE);
        // Factors multiply: night stealth counts only while it is dark outside, and an active
        // "wind" ability halves the result.
        if (player.level().isDarkOutside()) v *= p.modifier(Effect.NIGHT_STEALTH);
        if (Abilities.active(player, "wind")) v *= 0.5f;
        return v;
    }

    public static boolean vanish(ServerPlayer player) {
        PlayerProgress p = get(player);
        float cooldownTicks = p.modifier(Effect.VANISH_COOLDOWN);
        // A non-positive cooldown means the ability has not been learned.
        if (cooldownTicks <= 0f) {
            player.sendSystemMessage(Component.translatable("elnofen.cmd.vanish.locked"), true);
            return false;
        }
        ServerLevel level = player.level();
        int now = (int) level.getGameTime();
        int last = p.stat("vanish_tick");
        // The containsKey check keeps a first use from being blocked when the game time is still
        // below the cooldown. Remaining ticks round up to seconds: 21 ticks gives (21 + 19) / 20 =
        // 2.
        if (p.stats.containsKey("vanish_tick") && now - last < (int) cooldownTicks) {
            int seconds = ((int) cooldownTicks - (now - last) + 19) / 20;
            player.sendSystemMessage(Component.translatable("elnofen.cmd.vanish.cooldown", seconds), true);
            return false;
        }
        int dropped = 0;
        // Every living WarVillager within 24 blocks has its suspicion reset, but only those that
        // were suspicious or had detected the player are counted.
        for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class, player.getBoundingBox().inflate(24.0), LivingEntity::isAlive)) {
            if (villager.suspicion() > 0f || villager.isPlayerDetected(player)) dropped++;
            villager.resetSuspicion();
        }
        ColonyState colony = ColonyManager.nearestColony(level, player.blockPosition(), 96.0);
        // Clears the nearest colony's alarm suspect (within 96 blocks) only if that suspect is
        // this player.
        if (colony != null && player.getUUID().equals(colony.alarmSuspect)) colony.clearAlarmSuspect();
        p.setStat("vanish_tick", now);
        markDirty(level.getServer());
        level.sendParticles(ParticleTypes.LARGE_SMOKE, player.getX(), player.getY() + 1.0, player.getZ(), 40, 0.6, 0.8, 0.6, 0.02);
        level.playSound(null, player.blockPosition(), SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 0.6f, 0.6f);
        Network.toast(player, Network.TOAST_INFO, "elnofen.toast.vanish", "elnofen.toast.vanish.text", dropped);
        return true;
    }

    public int stat(String key) {
        return stats.getOrDefault(key, 0);
    }

    /**
     * Adds delta to the stored value, starting from 0 when the key is absent.
     */
    public void stat(String key, int delta) {
        stats.merge(key, delta, Integer::sum);
    }

    public void setStat(String key, int value) {
        stats.put(key, value);
    }

    public Set<Integer> unlocked() {
        // Read-only view backed by the live set, so it reflects later changes.
        return Collections.unmodifiableSet(unlocked);
    }
}
