package ru.elnofen.core.colony;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Mth;
import net.minecraft.world.BossEvent;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import ru.elnofen.core.entity.Mood;
import ru.elnofen.core.entity.Speech;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.Config;

/** Менеджер колоний: рантайм-состояние, реплики жителей и боссбары. */
public final class ColonyManager {

    private final Map<Integer, ColonyRuntime> runtimes = new HashMap<>();
    private long soldiersCheckTick = -1L;
    private boolean soldiersCached;
    private final Map<Integer, Long> shutterFlipSince = new HashMap<>();

    private static final Set<String> LIFE_KINDS = Set.of("chatter", "gossip", "greet",
            "hello", "trade", "drill", "laugh", "party", "flower", "born", "night", "hungry",
            "weather", "quest", "quest_done", "gift", "polite", "promoted", "lifeperk", "legend",
            "farm", "poop", "punch", "research", "fireside", "fish");

    // ---------------- публичный API ----------------

    /** Ближайший игрок в радиусе. */
    public static ServerPlayer nearestPlayer(ServerLevel level, BlockPos center, double radius) {
        var p = level.getNearestPlayer(center.getX() + 0.5, center.getY() + 0.5, center.getZ() + 0.5, radius, true);
        return p instanceof ServerPlayer sp ? sp : null;
    }

    public int anticsActive(ColonyState colony, long gameTime) {
        return runtime(colony).anticsActive(gameTime);
    }

    public void anticsStarted(ColonyState colony, WarVillager villager, long endTime) {
        anticsStarted(colony, villager, endTime, 400L);
    }

    /** Отмечает, что житель занят анимацией на заданное число тиков. */
    public void anticsStarted(ColonyState colony, WarVillager villager, long endTime, long ticks) {
        ColonyRuntime rt = runtime(colony);
        // The busy mark runs until endTime plus ticks, so the short overload keeps the villager
        // busy 400 ticks past endTime.
        rt.anticsUntil.put(villager.getId(), endTime + ticks);
    }

    /** Снимает отметку анимации жителя. */
    public void anticsEnded(ColonyState colony, WarVillager villager) {
        ColonyRuntime rt = runtime(colony);
        rt.anticsUntil.remove(villager.getId());
    }

    /** Есть ли военные хоть в одной бодрствующей колонии (кэш на 100 тиков). */
    public boolean hasSoldiers(ServerLevel level) {
        long gameTime = level.getGameTime();
        // Within 100 ticks of the last scan the cached answer is returned without walking any
        // colony members.
        if (gameTime - soldiersCheckTick < 100L) return soldiersCached;
        soldiersCheckTick = gameTime;
        boolean soldiers = false;
        for (ColonyState colony : colonies(level)) {
            // Destroyed and sleeping colonies are ignored, even if their members are soldiers.
            if (colony.destroyed || colony.asleep) continue;
            for (WarVillager villager : aliveMembers(level, colony)) {
                if (villager.getJob().isWarParty()) { soldiers = true; break; }
            }
            if (soldiers) break;
        }
        soldiersCached = soldiers;
        return soldiers;
    }

    /** Кто именно сейчас работает в этом здании. */
    public void touchBuilding(ColonyState colony, int buildingId, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildingWorkers;
        long[] slot = m.get(buildingId);
        // A slot holds {villagerId, lastTick}. The same villager only refreshes the tick, and a
        // different villager takes the slot over.
        if (slot != null && slot[0] == villagerId) slot[1] = gt;
        else m.put(buildingId, new long[]{villagerId, gt});
    }

    /** Работал ли в здании другой житель за последние 60 тиков. */
    public boolean workedByOther(ColonyState colony, int buildingId, int villagerId, long gt) {
        long[] slot = runtime(colony).buildingWorkers.get(buildingId);
        // A claim is stale after 60 ticks. The villager's own claim never counts as someone
        // else's.
        return slot != null && slot[0] != villagerId && gt - slot[1] < 60L;
    }

    public void touchSection(ColonyState colony, int buildingId, int sectionIdx, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections
                .computeIfAbsent(buildingId, k -> new HashMap<>());
        long[] slot = m.get(sectionIdx);
        if (slot != null && slot[0] == villagerId) slot[1] = gt;
        else m.put(sectionIdx, new long[]{villagerId, gt});
    }

    /** Занята ли секция другим строителем (отметка моложе 60 тиков). */
    public boolean sectionTaken(ColonyState colony, int buildingId, int sectionIdx, int villagerId, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return false;
        long[] slot = m.get(sectionIdx);
        return slot != null && slot[0] != villagerId && gt - slot[1] < 60L;
    }

    /** Сколько других жителей сейчас строят секции здания. */
    public int sectionBuilders(ColonyState colony, int buildingId, int selfSectionIdx, long gt) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return 0;
        int count = 0;
        for (long[] slot : m.values()) {
            if (slot[0] != selfSectionIdx && gt - slot[1] < 60L) count++;
        }
        return count;
    }

    /** Снимает все отметки жителя с секций здания. */
    public void releaseSections(ColonyState colony, int buildingId, int villagerId) {
        Map<Integer, long[]> m = runtime(colony).buildSections.get(buildingId);
        if (m == null) return;
        m.entrySet().removeIf(e -> e.getValue()[0] == villagerId);
        // Empty per-building maps are removed so the lookups that follow can return early on null.
        if (m.isEmpty()) runtime(colony).buildSections.remove(buildingId);
    }

    /** Есть ли место ещё одному строителю: большой план из нескольких секций и меньше трёх строителей. */
    public boolean sectionRoom(ColonyState colony, Building building, int selfSectionIdx, long gt) {
        StructurePlan plan = cachedPlan(colony, building);
        // A second builder is allowed only on plans of more than 3000 entries that split into more
        // than one section, and only while fewer than 3 others are active.
        return plan != null && plan.size() > 3000 && plan.sectionCount() > 1
                && sectionBuilders(colony, building.id, selfSectionIdx, gt) < 3;
    }

    /** Реплика колонии с кулдауном по умолчанию; говорит житель ближе всех к алтарю. */
    public void taunt(ServerLevel level, ColonyState colony, String kind) {
        taunt(level, colony, kind, null, 300L);
    }

    /** Реплика от жителя, ближайшего к указанной точке. */
    public void tauntAt(ServerLevel level, ColonyState colony, String kind, BlockPos around, long cooldown) {
        WarVillager speaker = around == null ? null : Intruders.nearest(level, colony, around);
        taunt(level, colony, kind, speaker, cooldown);
    }

    /** Бытовая реплика с личным кулдауном жителя (вне режима чата). */
    private static boolean lifeTaunt(String kind) {
        // In chat mode every kind falls back to the shared colony cooldown, so villagers cannot
        // fill chat one by one.
        return LIFE_KINDS.contains(kind) && Config.tauntsMode != Config.TauntsMode.CHAT;
    }

    /** Тревожная реплика: у них отдельный общий кулдаун. */
    private static boolean alarmTaunt(String kind) {
        return switch (kind) {
            case "spotted", "altar", "destroyed", "killed", "theft_player", "warning", "base",
                    "shout", "panic", "intruder",
                    "fire", "accuse", "arson_blame", "fire_out", "fire_call", "fire_bell",
                    "tocsin", "wake", "mobs_seen", "shove", "nogo", "trespass",
                    "keepout", "punch_warning", "vandal" -> true;
            default -> false;
        };
    }

    public void taunt(ServerLevel level, ColonyState colony, String kind,
                      WarVillager speaker, long cooldown) {
        long gameTime = level.getGameTime();
        ColonyRuntime rt = runtime(colony);
        boolean alarm = alarmTaunt(kind);
        boolean life = speaker != null && lifeTaunt(kind);
        // Life taunts with a known speaker use only that villager's own cooldown. Alarm taunts are
        // checked against the shared alarm tick. Everything else, including life kinds with no
        // speaker, is checked against the colony tick.
        boolean allowed = life
                ? speaker.lifeTauntReady(gameTime, cooldown)
                : gameTime - (alarm ? rt.alarmTauntTick : colony.lastTauntTick) >= cooldown;
        // Even when the cooldown blocks the line, an explicit speaker still shows the icons, so a
        // villager can react without flooding chat.
        if (!allowed) {
            // кулдаун не прошёл: только мимика
            if (speaker != null) sayTaunt(speaker, kind);
            return;
        }
        if (speaker == null) {
            List<WarVillager> members = aliveMembers(level, colony);
            if (members.isEmpty()) return;
            // ближайший к алтарю неспящий житель
            Vec3 square = Vec3.atCenterOf(colony.altarPos);
            speaker = members.stream().filter(v -> !v.isSleeping())
                    .min(Comparator.comparingDouble(v -> v.distanceToSqr(square)))
                    .orElse(null);
            if (speaker == null) return;
        }
        // Alarm taunts also move the colony tick, so they hold back ordinary lines, while ordinary
        // lines never delay alarms.
        if (!life) colony.lastTauntTick = gameTime;
        if (alarm) rt.alarmTauntTick = gameTime;
        // не повторять подряд тот же вариант реплики
        int variants = Math.max(TAUNT_VARIANTS.getOrDefault(kind, 3),
                Math.max(TAUNT_VARIANTS_LIFE.getOrDefault(kind, 0),
                        TAUNT_VARIANTS_WAVE9.getOrDefault(kind, 0)));
        int roll = 1 + level.getRandom().nextInt(variants);
        Integer last = rt.lastTauntVariant.get(kind);
        // Re-rolling a repeat moves it to the next variant and wraps at the top. With 3 variants,
        // a repeated 3 becomes 1 and a repeated 2 becomes 3, so the same line is never said twice
        // in a row while there is more than one variant.
        if (last != null && variants > 1 && roll == last) roll = 1 + (roll % variants);
        rt.lastTauntVariant.put(kind, roll);
        String key = "elnofen.taunt." + kind + "." + roll;
        Config.TauntsMode mode = Config.tauntsMode;
        if (mode != Config.TauntsMode.OFF) {
            // Life lines stay over the head for 110 ticks and the rest for 70.
            speaker.setPhrase(key, life ? 110 : 70);
        }
        if (mode == Config.TauntsMode.CHAT) {
            MutableComponent who = Component.translatable(speaker.getJob().translationKey())
                    .withStyle(ChatFormatting.GOLD);
            String nm = speaker.getVillagerName();
            if (nm != null && !nm.isEmpty()) {
                who = Component.literal(nm).withStyle(ChatFormatting.GOLD)
                        .append(Component.literal(", ").withStyle(ChatFormatting.GOLD))
                        .append(who);
            }
            MutableComponent line = Component.translatable(key).withStyle(ChatFormatting.YELLOW);
            BlockPos at = speaker.blockPosition();
            broadcastNear(level, at, Component.literal("<").append(who)
                    .append(Component.literal("> ")).append(line));
        }
        sayTaunt(speaker, kind);
    }

    /** Мимика реплики: фраза из значков или одно настроение. */
    private static void sayTaunt(WarVillager speaker, String kind) {
        Mood[] phrase = tauntPhrase(kind);
        // A multi-icon phrase takes priority, so kinds listed in both switches, such as "hungry",
        // "night" and "fire", always show the phrase.
        speaker.say(phrase != null ? Speech.phrase(100, phrase) : Speech.of(tauntMood(kind), 100));
    }

    /** Фраза из нескольких значков для реплики; null — если её нет. */
    private static Mood[] tauntPhrase(String kind) {
        return switch (kind) {
            case "fire", "fire_call" -> new Mood[]{Mood.FIRE, Mood.HOUSE};
            case "fire_bell" -> new Mood[]{Mood.BELL, Mood.FIRE};
            case "tocsin" -> new Mood[]{Mood.BELL, Mood.SKULL, Mood.SWORD};
            case "mobs_seen" -> new Mood[]{Mood.SKULL, Mood.SKULL, Mood.RUN};
            case "wake" -> new Mood[]{Mood.BELL, Mood.SLEEP, Mood.NO};
            case "gatekeeper" -> new Mood[]{Mood.DOOR, Mood.YES};
            case "suspect" -> new Mood[]{Mood.EYE, Mood.QUESTION, Mood.ANGRY};
            case "pothole" -> new Mood[]{Mood.BUILD, Mood.NO};
            case "found_damage" -> new Mood[]{Mood.QUESTION, Mood.SHOCK, Mood.BUILD};
            case "book_errand" -> new Mood[]{Mood.BOOK, Mood.THINK};
            case "advisor" -> new Mood[]{Mood.THINK, Mood.BOOK, Mood.YES};
            case "archivist" -> new Mood[]{Mood.BOOK, Mood.COIN};
            case "smith_errand" -> new Mood[]{Mood.GEAR, Mood.SWORD, Mood.YES};
            case "fire_out" -> new Mood[]{Mood.YES, Mood.BUCKET};
            case "accuse" -> new Mood[]{Mood.PLAYER, Mood.FLINT, Mood.HOUSE};
            case "arson_blame" -> new Mood[]{Mood.PLAYER, Mood.FLINT, Mood.FIRE};
            case "shove", "leave" -> new Mood[]{Mood.STOP};
            case "punch_warning" -> new Mood[]{Mood.PUNCH, Mood.STOP};
            case "keepout" -> new Mood[]{Mood.STOP, Mood.ALTAR};
            case "nogo", "trespass" -> new Mood[]{Mood.NO, Mood.DOOR};
            case "hungry" -> new Mood[]{Mood.NO, Mood.FOOD};
            case "night" -> new Mood[]{Mood.MOON};
            default -> null;
        };
    }

    /** Значок настроения для реплики без отдельной фразы. */
    private static Mood tauntMood(String kind) {
        return switch (kind) {
            case "quest" -> Mood.WAVE;
            case "quest_done" -> Mood.PARTY;
            case "panic", "retreat", "funeral" -> Mood.CRY;
            case "killed", "destroyed", "vandal", "punch", "theft", "theft_player", "feud" -> Mood.ANGRY;
            case "spotted", "base", "shout", "messenger", "warning" -> Mood.ALERT;
            case "altar", "bell" -> Mood.SHOCK;
            case "hungry" -> Mood.HUNGRY;
            case "night", "weather" -> Mood.SLEEP;
            case "born", "victory", "party", "parade" -> Mood.PARTY;
            case "flower" -> Mood.FLOWER;
            case "poop" -> Mood.POOP;
            case "mob", "horde" -> Mood.SKULL;
            case "fire" -> Mood.FIRE;
            case "drill", "strike", "battlecry" -> Mood.SWORD;
            case "regrouped" -> Mood.HEAL;
            case "built", "repaired" -> Mood.BUILD;
            case "research" -> Mood.BOOK;
            case "loot", "trade", "tribute", "gift" -> Mood.COIN;
            case "farm" -> Mood.WHEAT;
            case "gem" -> Mood.PICK;
            case "greet", "makeway", "bodyguard", "help" -> Mood.WAVE;
            case "leave", "blockway", "trade_not_yet" -> Mood.EYE;
            case "caravan" -> Mood.HOUSE;
            case "epoch" -> Mood.PARTY;
            case "search" -> Mood.QUESTION;
            case "army" -> Mood.SWORD;
            case "chatter", "gossip" -> Mood.HAPPY;
            case "intruder" -> Mood.EYE;
            case "tension_up" -> Mood.NERVOUS;
            case "tension_down" -> Mood.CALM;
            case "door", "taunted" -> Mood.ANGRY;
            case "hold_line" -> Mood.SWORD;
            case "blessed" -> Mood.HEAL;
            default -> Mood.LAUGH;
        };
    }

    // ---------------- тики ----------------

    private void updateBossBars(MinecraftServer server, ColonySavedData data) {
        ServerLevel level = server.overworld();
        long gameTime = level.getGameTime();
        for (ColonyState colony : data.colonies) {
            if (colony.asleep) continue;
            ColonyRuntime rt = runtime(colony);
            updateBossBarText(level, colony, rt, gameTime);
        }
        // Убираем рантаймы удалённых колоний и отключившихся игроков с боссбаров.
        Iterator<Map.Entry<Integer, ColonyRuntime>> it = runtimes.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry<Integer, ColonyRuntime> entry = it.next();
            ColonyRuntime rt = entry.getValue();
            // A runtime whose colony is gone from the saved data drops its plans and shutter timer
            // too, so nothing keyed by that id outlives the colony.
            if (data.byId(entry.getKey()) == null) {
                rt.clear();
                rt.dropPlans();
                shutterFlipSince.remove(entry.getKey());
                it.remove();
                continue;
            }
            if (rt.bossBar == null || rt.bossBar.getPlayers().isEmpty()) continue;
            // Iterate over a copy because removePlayer changes the player set while the loop is
            // walking it.
            List<ServerPlayer> copy = new ArrayList<>(rt.bossBar.getPlayers());
            for (ServerPlayer player : copy) {
                if (!player.hasDisconnected() && !player.isRemoved()) continue;
                rt.bossBar.removePlayer(player);
            }
        }
        // Каждый игрок в Верхнем мире видит боссбар ближайшей колонии в радиусе 160 блоков.
        double bx = 25600.0;
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            ColonyState nearest = null;
            double best = bx;
            if (player.level().dimension() == Level.OVERWORLD) {
                for (ColonyState colony : data.colonies) {
                    // по вертикали — не дальше высоты мира
                    BlockPos p = player.blockPosition();
                    // Colonies more than one world height above or below the player are skipped
                    // before the flat distance is measured.
                    if (Math.abs(p.getY() - colony.altarPos.getY()) > player.level().getHeight()) continue;
                    double dk = Balance.flatDistSqr(p, colony.altarPos);
                    // With "<=", a later colony at exactly the same distance wins the tie.
                    if (dk <= best) { best = dk; nearest = colony; }
                }
            }
            // текст спящей колонии обновляется, только когда рядом игрок
            if (nearest != null && nearest.asleep) updateBossBarText(level, nearest, runtime(nearest), gameTime);
            // A player is attached to at most one bar. Players outside the Overworld have no
            // nearest colony and are removed from every bar.
            for (ColonyState colony : data.colonies) {
                ColonyRuntime rt = runtimes.get(colony.id);
                if (rt == null || rt.bossBar == null) continue;
                if (colony == nearest) rt.bossBar.addPlayer(player);
                else rt.bossBar.removePlayer(player);
            }
        }
    }

    private void updateBossBarText(ServerLevel level, ColonyState colony, ColonyRuntime rt, long gameTime) {
        if (rt.bossBar == null) {
            rt.bossBar = new ServerBossEvent(UUID.randomUUID(), Component.empty(),
                    BossEvent.BossBarColor.PURPLE, BossEvent.BossBarOverlay.PROGRESS);
        }
        ServerBossEvent bar = rt.bossBar;
        if (colony.destroyed) {
            bar.setName(Component.translatable("elnofen.bossbar.destroyed", colony.alive()));
            bar.setColor(BossEvent.BossBarColor.WHITE);
            bar.setProgress(0f);
            return;
        }
        if (colony.asleep) {
            // Days count from 1. A colony founded at tick 1000 shows day 3 at tick 49000, since
            // (49000 - 1000) / 24000 = 2.
            int sleepDay = (int) ((gameTime - colony.foundedTick) / 24000L) + 1;
            bar.setName(Component.translatable("elnofen.bossbar.asleep",
                    Chronicle.bossName(colony), sleepDay, colony.population()));
            bar.setColor(BossEvent.BossBarColor.WHITE);
            bar.setProgress(0.02f);
            return;
        }
        int day = (int) ((gameTime - colony.foundedTick) / 24000L) + 1;
        MutableComponent name = Component.translatable("elnofen.bossbar.town",
                        Chronicle.bossName(colony), day, colony.population(), colony.popCap(),
                        colony.buildings.size(),
                        Component.translatable("elnofen.war." + colony.warState.name().toLowerCase()))
                .copy()
                .append(Component.literal(" · "))
                .append(Component.translatable(epoch(level, colony).translationKey()))
                .append(Chronicle.bossExtra(colony));
        // стадия отношений, если она общая у всех зрителей
        Relations.Stage common = commonStage(colony, rt);
        if (common != null) {
            name = name.append(Component.translatable("elnofen.story.bossbar_stage",
                    Component.translatable(common.key())));
        }
        bar.setName(name);
        boolean rage = colony.warActive() || colony.alarmActive(gameTime) || colony.playerReportFresh(gameTime);
        // Active war, an alarm or a fresh player report turns the bar red before threat is
        // considered. Otherwise threat of 40 or more turns it yellow.
        bar.setColor(rage ? BossEvent.BossBarColor.RED
                : colony.threat >= 40 ? BossEvent.BossBarColor.YELLOW : BossEvent.BossBarColor.PURPLE);
        // Threat is shown out of 100. Threat 0 still shows a sliver at 0.02, and threat 150 is
        // capped at a full bar.
        bar.setProgress(Mth.clamp(colony.threat / 100f, 0.02f, 1f));
    }

    /** Общая стадия отношений всех зрителей боссбара (кроме наблюдателей); null — если стадии разные или зрителей нет. */
    private static Relations.Stage commonStage(ColonyState colony, ColonyRuntime rt) {
        if (rt.bossBar == null) return null;
        Relations.Stage common = null;
        for (ServerPlayer player : rt.bossBar.getPlayers()) {
            // Spectators do not take part, so one watching spectator cannot hide the stage from
            // the others.
            if (player.isSpectator()) continue;
            Relations.Stage stage = Relations.stage(colony, player);
            if (common == null) common = stage;
            else if (common != stage) return null;
        }
        return common;
    }

    /** Число уцелевших деревень-вассалов столицы. */
    public static int satellites(ServerLevel level, ColonyState capital) {
        if (capital == null || !capital.isCapital()) return 0;
        int n = 0;
        for (ColonyState c : colonies(level)) {
            // Only undestroyed villages whose parent is this capital are counted, and the capital
            // itself is excluded.
            if (c != capital && c.isVillage() && c.parentId == capital.id && !c.destroyed) n++;
        }
        return n;
    }

    /** Эпоха колонии (пересчёт раз в 100 тиков); не ниже уже достигнутой. */
    public Epoch epoch(ServerLevel level, ColonyState colony) {
        if (colony == null) return Epoch.CAMP;
        ColonyRuntime rt = runtime(colony);
        long gameTime = level.getGameTime();
        // The epoch is recomputed every 100 ticks, on the first call, and whenever the clock is
        // behind the stored tick.
        if (rt.epochTick < 0 || gameTime - rt.epochTick >= 100L || gameTime < rt.epochTick) {
            rt.epoch = Epoch.compute(colony, satellites(level, colony));
            rt.epochTick = gameTime;
        }
        // A colony never drops below the epoch it has already reached, even if the fresh
        // computation comes out lower.
        return rt.epoch.ordinal() >= colony.epochReached ? rt.epoch : Epoch.reached(colony);
    }
}
