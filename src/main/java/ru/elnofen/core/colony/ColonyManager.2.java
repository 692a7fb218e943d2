package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.level.levelgen.Heightmap;
import org.slf4j.Logger;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.realm.CityStyle;

/**
 * Drives colony founding: each Founding is a pending site search that tickFoundings advances a
 * little every tick until a site is founded or the search is dropped.
 */
public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<Founding> foundings = new ArrayList<>();

    private static final int FOUNDING_RETRY_LIMIT = 3;
    private static final int FOUNDING_GOOD_SCORE = 40;


    /**
     * Only one capital per world. Any pending capital search is replaced by this one.
     * forceFallback means this search never gives up; it ends on a treeless or flat site at worst.
     */
    public String foundHere(ServerLevel level, BlockPos pos, UUID ruler) {
        ColonySavedData data = data(level.getServer());
        if (data.founded) {
            return "elnofen: поселение в этом мире уже основано";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen: точка " + pos.toShortString() + " у самого края мира (нужен запас "
                + 160 + " блоков) — поселение здесь не основать";
        }
        foundings.removeIf(f -> f.kind == ColonyState.Kind.CAPITAL);
        Founding f = new Founding(hereCandidates(pos), ruler, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.CAPITAL, 0);
        f.forceFallback = true;
        foundings.add(f);
        return "elnofen: ищу площадку у " + pos.toShortString()
            + " — поселение будет основано через несколько секунд";
    }

    /**
     * Returns a translation key on failure and null on success. Each ruler may have only one
     * pending realm search.
     */
    public String foundRealm(ServerLevel level, BlockPos pos, UUID ruler, PlayerSpec spec,
                             CityStyle style) {
        for (Founding f : foundings) {
            if (f.kind == ColonyState.Kind.REALM && ruler.equals(f.player)) {
                return "elnofen.realm.fail.pending";
            }
        }
        if (tooCloseToColony(level, new SiteFinder.Candidate(pos.getX(), pos.getZ()), ColonyState.Kind.REALM)) {
            return "elnofen.realm.fail.too_close";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen.realm.fail.edge";
        }
        Founding f = new Founding(hereCandidates(pos), ruler, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.REALM, 0);
        f.forceFallback = true;
        f.startMembers = 3;
        f.rulerSpec = spec;
        f.style = style;
        foundings.add(f);
        return null;
    }

    /**
     * The requested point comes first, then four rings of radius 12, 24, 36 and 48 with eight
     * points 45° apart, giving 33 candidates. For example, ring 12 at 45° gives floor(cos(π/4)·12)
     * = floor(8.49) = 8 on each axis.
     */
    private static List<SiteFinder.Candidate> hereCandidates(BlockPos center) {
        List<SiteFinder.Candidate> list = new ArrayList<>();
        list.add(new SiteFinder.Candidate(center.getX(), center.getZ()));
        for (int ring = 12; ring <= 48; ring += 12) {
            for (int k = 0; k < 8; k++) {
                double ang = Math.PI * k / 4.0;
                list.add(new SiteFinder.Candidate(center.getX() + Mth.floor(Math.cos(ang) * ring),
                    center.getZ() + Mth.floor(Math.sin(ang) * ring)));
            }
        }
        return list;
    }


    /**
     * Random-area village search. There is no forceFallback, so after the retry rounds it can be
     * dropped without founding.
     */
    public String foundVillage(ServerLevel level, ColonyState parent, BlockPos around, int minDist, int maxDist) {
        ColonySavedData data = data(level.getServer());
        if (parent == null) return "elnofen: нет столицы для деревни";
        if (realmSize(data, parent) >= Balance.maxColonies()) {
            return "elnofen: достигнут лимит колоний державы (" + Balance.maxColonies() + ")";
        }
        for (Founding f : foundings) {
            if (f.kind == ColonyState.Kind.VILLAGE) return "elnofen: поиск площадки для деревни уже идёт";
        }
        // The search starts 20 ticks (1 s) after the request.
        foundings.add(new Founding(SiteFinder.candidates(around, level.getRandom(), minDist, maxDist),
            null, around, minDist, maxDist, 0, level.getGameTime() + 20L,
            ColonyState.Kind.VILLAGE, parent.id));
        return "elnofen: ищу площадку для деревни...";
    }

    public String foundVillageHere(ServerLevel level, ColonyState parent, BlockPos pos) {
        ColonySavedData data = data(level.getServer());
        if (parent == null) return "elnofen: нет столицы для деревни";
        if (realmSize(data, parent) >= Balance.maxColonies()) {
            return "elnofen: достигнут лимит колоний державы (" + Balance.maxColonies() + ")";
        }
        if (!WorldEdge.inside(level, pos, 160)) {
            return "elnofen: точка " + pos.toShortString() + " у самого края мира (нужен запас "
                + 160 + " блоков) — деревню здесь не основать";
        }
        if (tooCloseToColony(level, new SiteFinder.Candidate(pos.getX(), pos.getZ()), ColonyState.Kind.VILLAGE)) {
            return "elnofen: слишком близко к другой колонии — промежуток не меньше "
                + (int) Expansion.spacing(level) + " блоков";
        }
        // A direct request replaces any pending village search.
        foundings.removeIf(f -> f.kind == ColonyState.Kind.VILLAGE);
        Founding f = new Founding(hereCandidates(pos), null, pos, 0, 0, 0, level.getGameTime(),
            ColonyState.Kind.VILLAGE, parent.id);
        f.forceFallback = true;
        foundings.add(f);
        return "elnofen: ищу площадку для деревни у " + pos.toShortString()
            + " — деревня будет основана через несколько секунд";
    }

    /**
     * Founds at once on an already chosen site, with no search or spacing check. Returns null if
     * the realm is at its colony limit.
     */
    public ColonyState foundVillageAt(ServerLevel level, ColonyState parent, SiteFinder.Site site, int members) {
        ColonySavedData data = data(level.getServer());
        if (parent == null || site == null || realmSize(data, parent) >= Balance.maxColonies()) return null;
        Founding f = new Founding(new ArrayList<>(), null, site.center(),
            0, 0, 0, level.getGameTime(), ColonyState.Kind.VILLAGE, parent.id);
        f.startMembers = Math.max(0, members);
        return found(level, site, f);
    }

    /**
     * The list is copied because choose/found and the give-up branches remove entries during the
     * loop.
     */
    private void tickFoundings(ServerLevel level, long now) {
        for (Founding f : new ArrayList<>(foundings)) {
            if (now < f.startTick) continue;
            if (f.chosen != null) {
                foundWhenLoaded(level, f, now);
                continue;
            }
            if (f.index >= f.candidates.size()) {
                // A treeless fallback is accepted after 3 retry rounds, or after 2 if it has at
                // least 6 logs. A forested best always wins first.
                boolean good = f.fallback != null && (f.rounds >= FOUNDING_RETRY_LIMIT
                    || (f.rounds >= 2 && f.fallback.logs() >= 6));
                if (f.best != null) choose(level, f, f.best, now);
                else if (good || f.forceFallback && f.fallback != null) {
                    f.poorForest = true;
                    LOGGER.info("elnofen: лесной площадки для {} нет, берём безлесную (очки {}, брёвен {})",
                        f.kind, f.fallback.score(), f.fallback.logs());
                    choose(level, f, f.fallback, now);
                }
                else if (f.forceFallback) chooseFlat(level, f, now);
                else if (f.rounds < FOUNDING_RETRY_LIMIT) {
                    // Retry is re-centred on the player if they are online, and delayed 200 ticks
                    // (10 s).
                    ServerPlayer player = f.player == null ? null : level.getEntity(f.player) instanceof ServerPlayer sp ? sp : null;
                    BlockPos around = player != null ? player.blockPosition() : f.around;
                    f.rounds++;
                    f.candidates.clear();
                    f.candidates.addAll(SiteFinder.candidates(around, level.getRandom(), f.minDist, f.maxDist));
                    f.index = 0;
                    f.startTick = now + 10 * 20;
                    // The fallback is dropped once the new centre moves more than twice maxDist
                    // away from it.
                    if (f.fallback != null && !around.closerThan(f.fallback.center(), f.maxDist * 2.0)) {
                        f.fallback = null;
                    }
                } else if (f.kind == ColonyState.Kind.CAPITAL) {
                    // The capital is never dropped: settle on a flat spot inside the world edge instead
                    ServerPlayer host = f.player == null ? null : level.getEntity(f.player) instanceof ServerPlayer sp ? sp : null;
                    BlockPos around = host != null ? host.blockPosition() : f.around;
                    List<SiteFinder.Candidate> flatCandidates = SiteFinder.candidates(around, level.getRandom(),
                        f.minDist, f.maxDist);
                    // If no candidate is inside the 160-block edge margin, the first one is used
                    // anyway.
                    SiteFinder.Candidate flatPick = flatCandidates.get(0);
                    for (SiteFinder.Candidate flatCandidate : flatCandidates) {
                        if (WorldEdge.inside(level, flatCandidate.x(), flatCandidate.z(), 160)) {
                            flatPick = flatCandidate;
                            break;
                        }
                    }
                    // Fallback is null here, so the next tick reaches chooseFlat through
                    // forceFallback.
                    f.flatAt = new BlockPos(flatPick.x(), around.getY(), flatPick.z());
                    f.forceFallback = true;
                    LOGGER.info("elnofen: ровной площадки для {} нет за 3 раунда — ставим на {}",
                        f.kind, f.flatAt.toShortString());
                    announceAll(level.getServer(), Component.translatable("elnofen.frontier.no_site"), 1);
                } else {
                    foundings.remove(f);
                    LOGGER.info("elnofen: площадка для {} не найдена за 3 раунда", f.kind);
                }
                continue;
            }
            SiteFinder.Candidate candidate = f.candidates.get(f.index);
            // The y of 64 only anchors the player-distance check. Villages need a player within
            // 192 blocks of the candidate.
            BlockPos guard = new BlockPos(candidate.x(), 64, candidate.z());
            boolean invalid = tooCloseToColony(level, candidate, f.kind)
                || !WorldEdge.inside(level, candidate.x(), candidate.z(), 160)
                || (f.kind == ColonyState.Kind.VILLAGE
                && nearestPlayer(level, guard, 192.0) == null);
            if (invalid) {
                f.index++;
                f.pendingSince = -1L;
                continue;
            }
            // An unloaded candidate gets one load request. It is skipped after 200 ticks without
            // loading.
            if (!SiteFinder.isLoaded(level, candidate)) {
                if (f.pendingSince < 0L) {
                    SiteFinder.requestLoad(level, candidate);
                    f.pendingSince = now;
                } else if (now - f.pendingSince > 10 * 20) {
                    f.index++;
                    f.pendingSince = -1L;
                }
                continue;
            }
            // With no budget left, the same candidate is retried next tick because index is not
            // advanced.
            if (!TickBudget.take(600)) continue;
            f.index++;
            f.pendingSince = -1L;
            SiteFinder.Site site = SiteFinder.evaluate(level, candidate);
            if (site != null) {
                if (site.forested()) {
                    if (f.best == null || site.score() > f.best.score()) f.best = site;
                } else if (f.fallback == null || site.score() > f.fallback.score()) {
                    f.fallback = site;
                }
            }
            // A forested site scoring 40 or more ends the scan early.
            if (f.best != null && f.best.score() >= FOUNDING_GOOD_SCORE) choose(level, f, f.best, now);
        }
    }

    private void choose(ServerLevel level, Founding f, SiteFinder.Site site, long now) {
        f.chosen = site;
        f.chosenSince = -1L;
        foundWhenLoaded(level, f, now);
    }


    /**
     * Waits up to 300 ticks (15 s) for the chosen site's chunk. After that it founds regardless.
     */
    private void foundWhenLoaded(ServerLevel level, Founding f, long now) {
        SiteFinder.Site site = f.chosen;
        SiteFinder.Candidate candidate = new SiteFinder.Candidate(site.center().getX(), site.center().getZ());
        if (!SiteFinder.isLoaded(level, candidate)) {
            if (f.chosenSince < 0L) {
                SiteFinder.requestLoad(level, candidate);
                f.chosenSince = now;
                return;
            }
            if (now - f.chosenSince <= 15 * 20) return;
            LOGGER.warn("elnofen: чанки площадки {} для {} не подгрузились за {} тиков — основываем как есть",
                site.center().toShortString(), f.kind, 15 * 20);
        }
        found(level, site, f);
    }

    /**
     * Last resort for forced searches. Unlike foundWhenLoaded, the founding is cancelled here if
     * the chunk is still unloaded after 300 ticks.
     */
    private void chooseFlat(ServerLevel level, Founding f, long now) {
        BlockPos pos = f.flatAt != null ? f.flatAt : f.around;
        int y;
        if (!isLoaded(level, pos)) {
            if (f.pendingSince < 0L) { SiteFinder.requestLoad(level, new SiteFinder.Candidate(pos.getX(), pos.getZ())); f.pendingSince = now; return; }
            if (now - f.pendingSince <= 15 * 20) return;
            foundings.remove(f);
            LOGGER.warn("elnofen: found here: чанк {} не загрузился за {} тиков, основание отменено", pos.toShortString(), 15 * 20);
            return;
        }
        // The heightmap gives the first free y above the surface, so minus one is the top solid,
        // non-leaf block.
        y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, pos.getX(), pos.getZ()) - 1;
        f.poorForest = true;
        LOGGER.info("elnofen: found here: пригодной площадки у {} нет — плоская площадка на месте команды", pos.toShortString());
        choose(level, f, new SiteFinder.Site(new BlockPos(pos.getX(), y, pos.getZ()), y, 0), now);
    }

}
