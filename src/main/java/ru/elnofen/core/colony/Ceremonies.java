/*
 * Runs colony rituals on the server. A listener fires on every server tick but acts only when
 * overworld game time modulo 100 equals 37; each colony then gets at most one new rite per call,
 * checked in the order victory parade, evening chant, weekly founding anniversary, food-surplus
 * festival. War-state and defeat events either schedule a parade in PARADE_DUE or start drums at
 * once. start picks eligible villagers and gives them roles, slots and spots, and layout then
 * refines the spots and paths. The rite is stored in RITES, which the getters read for villager
 * behaviour. All maps are static and unsaved; resetStatics clears them, and register installs the
 * listeners only once.
 */
package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.server.ServerLifecycleHooks;

import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;

import ru.elnofen.core.ai.behavior.PrankBehavior;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.RenownEvents;
import ru.elnofen.core.structure.StructurePlan;

/**
 * Ceremonies. Обряды колонии: вечерняя молитва, пир, годовщина основания,
 * барабаны перед сбором и победный парад.
 */
public final class Ceremonies {

    private static final Logger LOGGER = LogUtils.getLogger();

    /** Тип ритуала. */
    public enum Kind {
        CHANT, DRUMS, FESTIVAL, FOUNDING, PARADE
    }

    /** Роль участника ритуала. */
    public enum Role { PRIEST, DRUMMER, CHOIR, TORCHBEARER, DANCER }

    /** Активный ритуал одной колонии. */
    public static final class Rite {
        public final Kind kind;
        public final int colonyId;
        public final BlockPos center;
        /**
         * Game tick when the rite began; phase measures elapsed time from here.
         */
        public final long started;
        /**
         * Exclusive end tick: with started 1000 and 500 ticks, the rite is active through tick
         * 1499.
         */
        public final long until;
        /** Вариант сценария ритуала (0..2). */
        public final int variant;
        /** Места участников: entityId → точка. */
        public final Map<Integer, BlockPos> spots = new HashMap<>();
        /** entityId → роль. */
        public final Map<Integer, Role> roles = new HashMap<>();
        /** entityId → номер слота. */
        public final Map<Integer, Integer> order = new HashMap<>();
        /** entityId → точки пути. */
        public final Map<Integer, java.util.List<BlockPos>> path = new HashMap<>();
        /** Все места вокруг центра ритуала. */
        public java.util.List<BlockPos> ring = java.util.List.of();
        /**
         * -1 means no leader. start sets it to the peaceful leader, who becomes PRIEST, or for
         * marching rites to the first villager in line.
         */
        public int leaderId = -1;
        /**
         * Stays -1 until start picks a drummer; if there is none it falls back to leaderId, which
         * may itself still be -1.
         */
        public int musicianId = -1;

        /**
         * Package-private; rites are built only by start, which fills the maps afterwards.
         */
        Rite(Kind kind, int colonyId, BlockPos center, long started, long until, int variant) {
            this.kind = kind;
            this.colonyId = colonyId;
            this.center = center;
            this.started = started;
            this.until = until;
            this.variant = variant;
        }

        public boolean active(long now) { return now < until; }
        /**
         * Any entity without an entry reports CHOIR.
         */
        public Role role(int entityId) { return roles.getOrDefault(entityId, Role.CHOIR); }
        /**
         * Entities without a slot, such as a peaceful leader, report 0, the same as the first real
         * slot.
         */
        public int slot(int entityId) { return order.getOrDefault(entityId, 0); }
        /**
         * Фаза ритуала. PARADE: 0, 1, 2 по прошедшему времени. CHANT варианта 2: 0 до 150 тиков,
         * иначе 1. Остальные: 9.
         */
        public int phase(long now) {
            // Elapsed ticks: a parade 450 ticks in gives phase 1, and one 700 ticks in gives phase
            // 2.
            long t = now - started;
            return switch (kind) {
                case PARADE -> t < 300 ? 0 : t < 600 ? 1 : 2;
                case CHANT -> variant == 2 && t < 150 ? 0 : 1;
                default -> 9;
            };
        }

        public String titleKey() {
            // Kind PARADE with variant 1 gives "elnofen.ceremony.parade.1.title".
            return "elnofen.ceremony." + kind.name().toLowerCase(Locale.ROOT) + "." + variant + ".title";
        }
    }

    /** colony_id → активный ритуал. Не сохраняется. */
    private static final Map<Integer, Rite> RITES = new HashMap<>();

    /** colony_id → день последней молитвы. */
    private static final Map<Integer, Long> LAST_CHANT_DAY = new HashMap<>();

    /** colony_id → день последнего пира. */
    private static final Map<Integer, Long> LAST_FESTIVAL_DAY = new HashMap<>();

    /** colony_id → номер дня последней годовщины основания. */
    private static final Map<Integer, Long> LAST_FOUNDING_DAY = new HashMap<>();

    /** colony_id → тик, не раньше которого начинается парад. */
    private static final Map<Integer, Long> PARADE_DUE = new HashMap<>();

    /**
     * Set by the first register call so the listeners are never added twice; resetStatics leaves
     * it untouched.
     */
    private static boolean registered;

    private Ceremonies() {}

    /** Обнуляет статические карты. */
    public static void resetStatics() { RITES.clear(); LAST_CHANT_DAY.clear(); LAST_FESTIVAL_DAY.clear(); LAST_FOUNDING_DAY.clear(); PARADE_DUE.clear(); }

    public static void register() {
        if (registered) return;
        registered = true;

        // Fires every server tick; tickAll does the throttling itself.
        TickEvent.ServerTickEvent.Post.BUS.addListener(e -> tickAll(e.server()));
        ColonyEvents.subscribe(ColonyEvents.WarStateChanged.class, Ceremonies::onWarState);
        ColonyEvents.subscribe(ColonyEvents.PlayerDefeated.class, Ceremonies::onPlayerDefeated);
        // Сон колонии прерывает обряд.
        ColonyEvents.subscribe(ColonyEvents.ColonySlept.class, e -> RITES.remove(e.colony().id));
        // Падение колонии снимает обряд и ожидающий парад.
        ColonyEvents.subscribe(ColonyEvents.ColonyFell.class, e -> { RITES.remove(e.colony().id); PARADE_DUE.remove(e.colony().id); });
    }

    // ====== Тик раз в 100 тиков ======

    private static void tickAll(MinecraftServer server) {
        // Only the overworld is used, both for the clock and for the colony list.
        ServerLevel level = server.overworld();
        long now = level.getGameTime();
        // Acts on one tick in every hundred, such as game times 237, 337 and 437, so every time
        // window below is sampled in 100-tick steps.
        if (now % 100 != 37) return;
        PrankBehavior.tickPumpkins(level, now);
        for (ColonyState colony : ColonyManager.colonies(level)) {
            // A failure in one colony is logged and the remaining colonies still tick.
            try { tick(level, colony, now); } catch (Exception ex) {
                LOGGER.error("elnofen: церемонии колонии {} упали", colony.id, ex);
            }
        }
    }

    /** Один тик одной колонии. */
    public static void tick(ServerLevel level, ColonyState c, long now) {
        // Order matters: an inactive colony loses its rite, an existing rite blocks new ones, and
        // each branch that picks a rite returns so that one call never starts two.
        Rite prev = RITES.get(c.id);
        if (c.asleep || c.destroyed || !ColonyManager.isLoaded(level, c.altarPos)) {
            if (prev != null) RITES.remove(c.id);
            return;
        }
        // Во время войны или тревоги обряды, кроме барабанов, прерываются.
        boolean warMode = c.warActive() || c.alarmActive(now);
        if (prev != null) {
            // An expired rite, or any non-drum rite once war or alarm begins, is removed here, but
            // a new rite can start only at a later call.
            if (!prev.active(now) || (warMode && prev.kind != Kind.DRUMS)) RITES.remove(c.id);
            return;
        }
        // Burials block new rites just as war does.
        if (warMode || Burials.busy(c, now)) return;

        // Отложенный победный парад.
        Long due = PARADE_DUE.get(c.id);
        if (due != null) {
            // A parade more than 3000 ticks overdue is dropped unplayed: with due 10000, a call at
            // 13100 discards it.
            if (now - due > 3000) { PARADE_DUE.remove(c.id); } // просрочен
            else if (now >= due) {
                // The due entry is removed before start, so if no one can stand in place the
                // parade is lost rather than retried, and the daily checks below run instead.
                PARADE_DUE.remove(c.id);
                Rite parade = start(level, c, Kind.PARADE, now, 900);
                if (parade != null) {
                    level.playSound(null, parade.center, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 6.0F, 1.3F);
                    announce(level, c, parade, Component.translatable("elnofen.ceremony.parade", c.displayName()), 3, true);
                    ColonyManager.get().taunt(level, c, "parade", null, 100);
                    c.stat("parades", 1);
                    return;
                }
            }
        }

        // Clock time is split into a day number and a position inside a 24000-tick day: clock
        // 36500 gives day 1 and phase 12500, which falls inside the chant window.
        long day = level.getOverworldClockTime();
        long dayNumber = day / 24000L;
        long phase = day % 24000L;

        // Вечерняя молитва, раз в день.
        if (phase >= 12000 && phase <= 12600 && LAST_CHANT_DAY.getOrDefault(c.id, -1L) != dayNumber) {
            // The day is recorded before start, so a chant that fails to gather anyone still uses
            // up that day.
            LAST_CHANT_DAY.put(c.id, dayNumber);
            Rite prayer = start(level, c, Kind.CHANT, now, 500L);
            if (prayer != null) {
                level.playSound(null, prayer.center, SoundEvents.NOTE_BLOCK_BELL.value(), SoundSource.NEUTRAL, 4.0F, 0.6F);
                announce(level, c, prayer, Component.translatable("elnofen.ceremony.chant", c.displayName()), 0, false);
                // The chant_day stat on the colony makes sure that science and the ceremony count
                // are granted once per day number, even after resetStatics has cleared
                // LAST_CHANT_DAY.
                if (c.stat("chant_day") != (int) dayNumber) {
                    c.stats.put("chant_day", (int) dayNumber);
                    // Grants at least one science even when ceremonyScience returns zero or less.
                    c.add(Resource.SCIENCE, Math.max(1, Economy.ceremonyScience(c)));
                    c.stat("ceremonies", 1);
                }
                ColonyManager.markDirty(level);
            }
            return;
        }

        // Годовщина основания: каждые 7 дней, утром.
        long days = Math.max(0, now - c.foundedTick) / 24000L;
        if (days > 0 && days % 7 == 0 && phase >= 1000 && phase <= 3000
                && LAST_FOUNDING_DAY.getOrDefault(c.id, -1L) != days) {
            LAST_FOUNDING_DAY.put(c.id, days);
            Rite feast = start(level, c, Kind.FOUNDING, now, 400L);
            if (feast != null) {
                level.playSound(null, feast.center, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 8.0F, 1.1F);
                announce(level, c, feast, Component.translatable("elnofen.ceremony.founding", c.displayName(), days),
                        3, true);
                ColonyManager.get().taunt(level, c, "party", null, 100);
                c.stat("festivals", 1);
                c.add(Resource.SCIENCE, Economy.ceremonyScience(c));
            }
            return;
        }

        // Пир при почти полных запасах еды, раз в день.
        int foodCap = c.cap(Resource.FOOD);
        // Needs food at 90% of the cap or more: a cap of 200 needs 180. A cap of 0 rules the
        // festival out.
        if (foodCap > 0 && c.get(Resource.FOOD) >= foodCap * 0.9
                && phase >= 1000 && phase <= 11000
                && LAST_FESTIVAL_DAY.getOrDefault(c.id, -1L) != dayNumber) {
            LAST_FESTIVAL_DAY.put(c.id, dayNumber);
            Rite feast = start(level, c, Kind.FESTIVAL, now, 400L);
            if (feast != null) {
                c.set(Resource.FOOD, c.get(Resource.FOOD) - 10); // пир съедает еду
                ColonyManager.markDirty(level);
                announce(level, c, feast, Component.translatable("elnofen.ceremony.harvest", c.displayName()), 3, false);
                ColonyManager.get().taunt(level, c, "party", null, 100);
                c.stat("festivals", 1);
                c.add(Resource.SCIENCE, Economy.ceremonyScience(c));
            }
        }
    }

    /**
     * Announces the rite within a radius of 64 under its variant title key. Every kind except
     * drums also counts toward renown.
     */
    private static void announce(ServerLevel level, ColonyState c, Rite r, Component text, int toastKind, boolean chatAlways) {
        ColonyManager.announce(level, r.center, Component.translatable(r.titleKey()), text, toastKind, 64.0, chatAlways);
        if (r.kind != Kind.DRUMS) RenownEvents.onCeremony(level, c, r.center);
    }

    // ====== Обряды по фазам войны: барабаны и парад ======

    private static void onWarState(ColonyEvents.WarStateChanged e) {
        // With no running server the event is ignored.
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        ServerLevel level = server.overworld();
        ColonyState c = e.colony();
        long now = level.getGameTime();

        // Парад после похода без потерь.
        if (e.to() == ColonyState.WarState.PEACE
                && (e.from() == ColonyState.WarState.STRIKE || e.from() == ColonyState.WarState.SIEGE)
                && c.warLosses == 0 && c.warPartyStart >= 2) {
            PARADE_DUE.put(c.id, now + 200L);
            return;
        }

        // Only entering MUSTER starts drums. Any current rite is removed first, so the drums
        // replace it even when start then finds no one.
        if (e.to() != ColonyState.WarState.MUSTER) return;
        if (c.asleep || !ColonyManager.isLoaded(level, c.altarPos)) return;
        RITES.remove(c.id);
        // Барабаны перед сбором.
        Rite r = start(level, c, Kind.DRUMS, now, 220L);
        if (r != null) {
            announce(level, c, r, Component.translatable("elnofen.ceremony.drums", c.displayName()), 2, true);
        }
    }

    private static void onPlayerDefeated(ColonyEvents.PlayerDefeated e) {
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (server == null) return;
        // Defeating a player schedules a parade 700 ticks ahead and overwrites any earlier due
        // tick.
        PARADE_DUE.put(e.colony().id,
                server.overworld().getGameTime() + 600L + 100L);
    }

    // ====== Запуск и расстановка ======

    /**
     * Пробует запустить ритуал. Возвращает {@code null}, если никто не смог встать на место.
     */
    public static Rite start(ServerLevel level, ColonyState c, Kind kind, long now, long ticks) {
        // Only living members are considered; an empty colony returns null and stores nothing.
        List<WarVillager> members = ColonyManager.get().aliveMembers(level, c);
        if (members.isEmpty()) return null;
        var rnd = level.getRandom();
        // The variant, from 0 to 2, is drawn before anything else. It later selects the layout in
        // layout and the torch rules in holdsTorch.
        int variant = rnd.nextInt(3);
        // A rite lasts at most 1200 ticks, whatever length the caller asks for.
        if (ticks > 1200) ticks = 1200;
        Building center = centerBuilding(c, kind);
        BlockPos riteCenter = c.altarPos;
        // Годовщину проводят у трона, если он загружен; иначе у обычного центра.
        if (kind == Kind.FOUNDING && center != null
                && (center.type == BuildingType.KEEP || center.type == BuildingType.CASTLE || center.type.isCitadelRing())) {
            StructurePlan plan = ColonyManager.get().cachedPlan(c, center);
            BlockPos throne = plan == null ? null : plan.firstPoint("throne");
            if (throne != null && ColonyManager.isLoaded(level, throne)) { riteCenter = throne; }
            else { center = centerBuilding(c, Kind.FESTIVAL); }
        }
        // The spots come from the ceremony points in the center building's plan, or else from an
        // eight-point ring around riteCenter.
        java.util.List<BlockPos> spots = ceremonySpots(c, center, riteCenter);

        Rite rite = new Rite(kind, c.id, riteCenter, now, now + ticks, variant);
        rite.ring = spots;
        // Барабаны и парад собирают только военный отряд.
        boolean marching = kind == Kind.DRUMS || kind == Kind.PARADE;
        // Up to a third of the members take part, clamped to 2..5, or to 2..8 for parades: 30
        // members gives 8 for a parade and 5 otherwise, and 4 members gives 2.
        int max = Math.max(2, Math.min(kind == Kind.PARADE ? 8 : 5, members.size() / 3));
        // Distance is compared squared: 48 blocks gives 2304, and a parade's 64 blocks gives 4096.
        double range = kind == Kind.PARADE ? 64 : 48;
        double rangeSq = range * range;

        List<WarVillager> st = new ArrayList<>();
        for (WarVillager m : members) {
            if (m.isSleeping() || m.isPanicking() || m.isRetreating()) continue;
            if (m.getBrain().hasMemoryValue(MemoryModuleType.ATTACK_TARGET)) continue; // в бою
            if (m.distanceToSqr(riteCenter.getX() + 0.5, riteCenter.getY(), riteCenter.getZ() + 0.5) > rangeSq) continue; // слишком далеко
            if (m.isOnDuty() || GuardPosts.onAnyDuty(c, m)) continue; // на посту
            if (marching && !m.inWarParty(c)) continue;
            // Peaceful rites take only the leader, villagers without a job and lumberjacks.
            if (!marching && !(m.isLeader() || m.getJob() == Job.NONE || m.getJob() == Job.LUMBERJACK)) continue;
            // Leaders, and captains in marching rites, go to the front of the list; a later one
            // inserted at index 0 pushes an earlier one back.
            if (m.isLeader() || (marching && m.isCaptain())) st.add(0, m); else st.add(m);
        }

        int idx = 0;
        for (WarVillager m : st) {
            boolean asLeader = m.isLeader() && !marching; // вождь ведёт только мирные обряды
            // Stops after min(max, spots.size()) slotted villagers, so idx stays inside spots. A
            // peaceful leader is never counted against this limit.
            if (idx >= Math.min(max, spots.size()) && !asLeader) break;
            int id = m.getId();
            // The peaceful leader stands one block north of the center as PRIEST and gets no slot.
            if (asLeader) {
                rite.leaderId = id;
                rite.roles.put(id, Role.PRIEST);
                rite.spots.put(id, leaderSpot(riteCenter));
                continue;
            }
            rite.order.put(id, idx);
            rite.spots.put(id, spots.get(idx % spots.size()));
            // В шествии первый участник идёт впереди и поёт, а не барабанит.
            boolean singer = marching && idx == 0 && st.size() > 1;
            if (rite.musicianId < 0 && !singer) {
                rite.musicianId = id;
                rite.roles.put(id, Role.DRUMMER);
            } else if (singer) {
                rite.roles.put(id, Role.CHOIR);
            } else {
                if (idx <= 2) rite.roles.put(id, Role.TORCHBEARER);
                else rite.roles.put(id, kind == Kind.FESTIVAL || kind == Kind.FOUNDING ? Role.DANCER : Role.CHOIR);
            }
            idx++;
        }
        // If no one was placed the rite is discarded and null is returned.
        if (rite.spots.isEmpty()) return null;
        if (rite.musicianId < 0) rite.musicianId = rite.leaderId;
        // Шествие без вождя ведёт первый в строю.
        if (marching && rite.leaderId < 0 && !st.isEmpty()) {
            rite.leaderId = st.get(0).getId();
            rite.spots.put(rite.leaderId, leaderSpot(riteCenter));
        }
        // layout may overwrite spots and fill in paths; this happens before the rite is published
        // to RITES.
        layout(level, c, rite);

        RITES.put(c.id, rite);
        LOGGER.debug("elnofen: {} церемония {} сценарий {} участников {}", c, kind, variant, rite.spots.size());
        return rite;
    }

    /** Расстановка и пути участников по виду и варианту ритуала. */
    private static void layout(ServerLevel level, ColonyState c, Rite rite) {
        BlockPos center = rite.center;
        switch (rite.kind) {
            case CHANT -> {
                // Вариант 2: очередь от двери центральной постройки.
                if (rite.variant == 2) {
                    // Villagers queue in a line running from the door away from the center: slot 0
                    // stands 2 blocks out, slot 3 stands 5 blocks out, and the leader stands at 1.
                    BlockPos door = doorOf(c, rite, center);
                    Direction street = TownPlanner.facingToward(door.getX(), door.getZ(), center).getOpposite();
                    for (var e : rite.order.entrySet())
                        rite.path.put(e.getKey(), java.util.List.of(door.relative(street, 2 + e.getValue())));
                    if (rite.leaderId >= 0)
                        rite.path.put(rite.leaderId, java.util.List.of(door.relative(street, 1)));
                }
            }
            case DRUMS -> {
                // Две шеренги по четыре по обе стороны центра; с девятого участника второй ряд дальше.
                if (rite.variant == 0) {
                    // Only variant 0 moves the drummers; other variants keep the ring spots from
                    // start.
                    for (var e : rite.order.entrySet()) {
                        // Even slots stand on the -3 side and odd slots on the +3 side, with the
                        // column running -3, -1, 1, 3 every two slots: slot 0 goes to (-3, -3),
                        // slot 1 to (-3, 3) and slot 2 to (-1, -3). Slots from 8 on stand 2 blocks
                        // further out.
                        int i = e.getValue();
                        int side = i % 2 == 0 ? -3 : 3;
                        int col = i / 2 % 4 * 2 - 3;
                        int back = i >= 8 ? 2 : 0;
                        rite.spots.put(e.getKey(), center.offset(col, 0, side + (side < 0 ? -back : back)));
                    }
                }
            }
            case PARADE -> {
                // Колонна идёт к дальнему концу улицы, затем обратно к площади.
                Direction street = paradeStreet(c);
                BlockPos from = center.relative(street, 5);
                // The column reaches wallRadius minus 4, clamped to 8..19: a wall radius of 30
                // gives 19, and one of 10 gives 8.
                int reach = Math.max(8, Math.min(19, TownPlanner.wallRadius(c) - 4));
                BlockPos to = center.relative(street, reach);
                // Each marcher first heads to the far point and then back to the point 5 blocks
                // from the center.
                for (var e : rite.order.entrySet()) {
                    int i = e.getValue();
                    boolean lead = e.getKey() == rite.leaderId;
                    BlockPos a = paradeSlot(level, to, street, i, lead);
                    BlockPos b = paradeSlot(level, from, street, i, lead);
                    rite.path.put(e.getKey(), java.util.List.of(a, b));
                }
            }
            default -> { }
        }
    }

    /**
     * Место в колонне: ведущий в голове, остальные парами по обе стороны улицы.
     * В загруженных чанках точка ставится на поверхность.
     */
    private static BlockPos paradeSlot(ServerLevel level, BlockPos from, Direction street, int i, boolean lead) {
        // Non-leaders go in pairs at 2-block steps along the street. Slot 0 is at rank 1 on the
        // clockwise side, slot 1 at rank 1 on the other side, and slot 2 at rank 2, which is 4
        // blocks out.
        BlockPos base;
        if (lead) base = from;
        else {
            int rank = 1 + i / 2;
            int side = i % 2 == 0 ? 1 : -1;
            base = from.relative(street, rank * 2).relative(street.getClockWise(), side);
        }
        // In loaded chunks the point is lifted to one block above the ground top. Elsewhere the
        // planned height is kept.
        return ColonyManager.isLoaded(level, base)
                ? new BlockPos(base.getX(), TownPlanner.groundTop(level, base.getX(), base.getZ()) + 1, base.getZ())
                : base;
    }

    /** Направление от алтаря, где больше всего работающих построек; туда идёт парад. */
    private static Direction paradeStreet(ColonyState c) {
        // Starting at -1 means that with no qualifying buildings the first direction tried wins,
        // and ties keep the earlier direction.
        Direction best = Direction.NORTH;
        int bestCount = -1;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            int count = 0;
            for (Building b : c.buildings) {
                // Ring buildings, the altar and non-functional buildings are ignored.
                if (b.type.isRing() || b.type == BuildingType.ALTAR || !b.isFunctional()) continue;
                BlockPos off = b.center().subtract(c.altarPos);
                // A building counts if it lies 5 to 40 blocks ahead and at most 14 to the side. An
                // offset of (10, -3) looking east gives 10 ahead and 3 to the side, so it counts.
                int ahead = off.getX() * d.getStepX() + off.getZ() * d.getStepZ();
                int lateral = Math.abs(off.getX() * d.getStepZ()) + Math.abs(off.getZ() * d.getStepX());
                if (ahead > 4 && ahead <= 40 && lateral <= 14) count++;
            }
            if (count > bestCount) { bestCount = count; best = d; }
        }
        return best;
    }

    /** Дверь центральной постройки из её плана, иначе точка в 5 блоках к северу. */
    private static BlockPos doorOf(ColonyState c, Rite rite, BlockPos fallback) {
        // The center building is picked with the rite's own kind, which for chants means the altar
        // or the totem.
        Building b = centerBuilding(c, rite.kind);
        if (b != null) {
            StructurePlan plan = ColonyManager.get().cachedPlan(c, b);
            BlockPos door = plan == null ? null : plan.firstPoint("door");
            if (door != null) return door;
        }
        return fallback.north(5);
    }

    /** Место ведущего: на блок севернее центра. */
    private static BlockPos leaderSpot(BlockPos altar) {
        return altar.north(1);
    }

    /** Есть ли трон в плане постройки. */
    private static boolean hasThrone(ColonyState c, Building b) {
        StructurePlan plan = ColonyManager.get().cachedPlan(c, b);
        return plan != null && plan.firstPoint("throne") != null;
    }

    /**
     * Постройка, вокруг которой проходит ритуал. Для годовщины: замок или пирамида с троном,
     * затем крепость, затем замок без трона. Иначе алтарь или тотем.
     */
    private static @Nullable Building centerBuilding(ColonyState c, Kind kind) {
        // A castle or pyramid found first but lacking a throne still yields to a keep, and it is
        // returned only when there is no keep.
        if (kind == Kind.FOUNDING) {
            Building b = c.nearestBuilding(BuildingType.GREAT_CASTLE, c.altarPos, true);
            if (b == null) b = c.nearestBuilding(BuildingType.GREAT_PYRAMID, c.altarPos, true);
            if (b == null) b = c.nearestBuilding(BuildingType.CASTLE, c.altarPos, true);
            if (b != null && hasThrone(c, b)) return b;
            Building keep = c.nearestBuilding(BuildingType.KEEP, c.altarPos, true);
            if (keep != null) return keep;
            if (b != null) return b;
        }
        // The altar comes first, then the totem; if both are missing the result is null and the
        // caller's fallbacks apply.
        Building b = c.nearestBuilding(BuildingType.ALTAR, c.altarPos, true);
        return b != null ? b : c.nearestBuilding(BuildingType.TOTEM, c.altarPos, true);
    }

    /** Точки «ceremony» из плана центральной постройки, иначе восемь точек кольцом вокруг центра. */
    private static List<BlockPos> ceremonySpots(ColonyState c, @Nullable Building center, BlockPos altar) {
        if (center != null) {
            StructurePlan plan = ColonyManager.get().cachedPlan(c, center);
            if (plan != null) {
                List<BlockPos> roles = plan.points("ceremony");
                // The plan's points are returned as they are, even if there are more of them than
                // participants.
                if (!roles.isEmpty()) return roles;
            }
        }
        List<BlockPos> ring = new ArrayList<>(8);
        // The fallback ring places eight points about three blocks from the center, on the axes
        // and the diagonals.
        for (int[] o : new int[][]{{3,0},{2,2},{0,3},{-2,2},{-3,0},{-2,-2},{0,-3},{2,-2}})
            ring.add(altar.offset(o[0], 0, o[1]));
        return ring;
    }

    // ====== Геттеры ======

    public static Rite rite(ColonyState c) { return RITES.get(c.id); }

    /** Место v в активном ритуале или null. */
    public static @Nullable BlockPos spotFor(WarVillager v) {
        // Returns null when the rite has expired or v has no spot in it.
        if (RITES.isEmpty()) return null;
        Rite r = RITES.get(v.getColonyId());
        return r != null && r.active(v.level().getGameTime()) ? r.spots.get(v.getId()) : null;
    }

    /** Активный ритуал, в котором участвует v, или null. */
    public static Rite riteOf(WarVillager v) {
        if (RITES.isEmpty()) return null;
        Rite r = RITES.get(v.getColonyId());
        // Unlike spotFor, this returns the whole rite, and only while v still holds a spot in it.
        return r != null && r.spots.containsKey(v.getId()) && r.active(v.level().getGameTime()) ? r : null;
    }

    /** Убирает v из ритуала; ритуал без участников снимается. */
    public static void leave(WarVillager v) {
        Rite r = RITES.get(v.getColonyId());
        // Only the spot is removed; roles, order and path entries stay. The rite ends once no
        // spots remain, which counts the leader's spot.
        if (r != null) { r.spots.remove(v.getId()); if (r.spots.isEmpty()) RITES.remove(v.getColonyId()); }
    }

    /** Держит ли участник факел. */
    public static boolean holdsTorch(Rite r, int entityId) {
        // In drum variant 1 everyone but the drummer holds a torch. In festival and anniversary
        // variant 1 only torchbearers and the priest do. Parades never use torches.
        Role role = r.role(entityId);
        return switch (r.kind) {
            case DRUMS -> r.variant == 1 && role != Role.DRUMMER;
            case CHANT -> r.variant == 2 && role != Role.DRUMMER;
            case FESTIVAL, FOUNDING -> r.variant == 1 && (role == Role.TORCHBEARER || role == Role.PRIEST);
            case PARADE -> false;
        };
    }

    /** Настроение участников ритуала. */
    public static Mood mood(Kind kind) {
        // Maps each kind to the mood shown by its participants.
        return switch (kind) {
            case CHANT -> Mood.MUSIC;
            case DRUMS -> Mood.SWORD;
            case FESTIVAL, FOUNDING -> Mood.PARTY;
            case PARADE -> Mood.STAR;
        };
    }
}
