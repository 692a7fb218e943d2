package ru.elnofen.core.colony;

import com.mojang.logging.LogUtils;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import org.slf4j.Logger;
import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.PlayerSpec;
import ru.elnofen.core.realm.CityStyle;
import ru.elnofen.core.structure.StructurePlan;
import ru.elnofen.forge.Config;
import ru.elnofen.forge.Network;

public final class ColonyManager {
    private static final Logger LOGGER = LogUtils.getLogger();

    private final List<Founding> foundings = new ArrayList<>();

    public void tickEpoch(ServerLevel level, ColonyState col, long tick) {
        // Destroyed colonies and colonies without an altar never advance, since the sounds below
        // are played at the altar.
        if (col == null || col.destroyed || col.altarPos == null) {
            return;
        }
        Epoch reached = epoch(level, col);
        // Only a rise is acted on, so a colony that falls back never lowers epochReached and never
        // hears the same epoch twice. The check relies on Epoch constants being declared in
        // ascending order. If several epochs are crossed in one check, only the highest is
        // announced.
        if (reached.ordinal() > col.epochReached) {
            col.epochReached = reached.ordinal();
            // The saved data is marked changed as soon as the field moves, so a reload does not
            // announce the same epoch again.
            markDirty(level);
            LOGGER.info("elnofen: {} перешла в эпоху {} (жителей {}, зданий {})",
                    col, reached, col.alive(), col.buildings.size());
            MutableComponent msg = Component.translatable("elnofen.epoch.announce",
                    col.displayName(), Component.translatable(reached.translationKey()));
            announceAll(level.getServer(), msg, 3);
            level.playSound(null, col.altarPos, SoundEvents.RAID_HORN.value(), SoundSource.NEUTRAL, 16.0f, 1.0f);
            level.playSound(null, col.altarPos, SoundEvents.BELL_BLOCK, SoundSource.NEUTRAL, 4.0f, 1.2f);
            taunt(level, col, "epoch", null, 0L);
            // The stat key is the lower-cased constant name, for example "epoch_" plus the name of
            // the reached epoch.
            col.stat("epoch_" + reached.name().toLowerCase(), 1);
            ColonyEvents.post(new ColonyEvents.EpochReached(col, reached));
        }
    }
    public String status(ServerLevel level) {
        ColonyState col = capital(level);
        // capital may be null, and the overload then returns the "no settlement" line.
        return status(level, col);
    }

    /**
     * Диагностический снимок одной колонии одной строкой; та же строка пишется
     * в серверный лог.
     */
    public String status(ServerLevel level, ColonyState col) {
        if (col == null) {
            return "elnofen: поселения нет" + (foundings.isEmpty() ? "" : " (идёт поиск площадки)");
        }
        long tick = level.getGameTime();
        float tension = Tension.of(col);
        StringBuilder sb = new StringBuilder();
        sb.append("elnofen: ").append(col.isCapital() ? "столица " : "деревня ")
                .append(col.displayName()).append(" #").append(col.id)
                .append(col.parentId > 0 ? " (столица #" + col.parentId + ")" : "")
                .append(col.asleep ? " [СПИТ]" : "")
                .append(" алтарь ").append(col.altarPos.toShortString())
                .append(" пок.").append(col.generation)
                .append(" тип ").append(col.villagerType)
                .append(col.destroyed ? " [РАЗРУШЕН]" : "")
                .append(" | дерево ").append(col.get(Resource.WOOD))
                .append(" камень ").append(col.get(Resource.STONE))
                .append(" еда ").append(col.get(Resource.FOOD))
                .append(" железо ").append(col.get(Resource.IRON))
                .append(" самоцветы ").append(col.get(Resource.GEMS))
                .append(" наука ").append(col.get(Resource.SCIENCE))
                .append(" | жители ").append(col.population()).append('/').append(col.popCap())
                .append(" [потолок: ").append(Economy.popCapHint(col)).append(']')
                .append(" (спят ").append(col.dormant.size()).append(')')
                .append(" погибших ").append(col.stat("deaths"))
                .append(" ждут возрождения ").append(col.deadCount)
                .append(" | угроза ").append(col.threat)
                .append(" убийств ").append(col.playerKills)
                .append(" набегов мобов ").append(col.stat("mob_raids"))
                .append(" пожаров ").append(col.stat("fires"))
                .append(" | Моры: было ").append(col.stat("hordes"))
                .append(" отбито ").append(col.hordeCount)
                .append(" прорывов ").append(col.stat("hordes_lost"))
                .append(Horde.active(col.id) ? " ИДЁТ волна " + Horde.wave(col.id) : "")
                .append(" потеряно зданий ").append(col.buildingsLost)
                .append(" находок в шахте ").append(col.stat("gems"))
                .append(" | здания ").append(col.buildings).append(bigBuilds(col))
                .append(" | исследовано ").append(col.researched)
                .append(" цель ").append(col.researching)
                .append(" | доктрина ").append(col.doctrine)
                .append(" | война ").append(col.warState)
                .append(col.warTarget != null ? " -> " + col.warTarget.toShortString() : "")
                .append(col.alarmActive(tick) ? " ТРЕВОГА" : "")
                .append(" | угроза ").append((int) Balance.threatPower(col))
                .append(String.format(Locale.ROOT,
                        " (скилл %.2f, условных бойцов %d, стража +%d, гарнизон +%d)",
                        Balance.threatSkill(col), Balance.threatHeads(col),
                        col.stat("enemy_players") > 0 ? Balance.enemyGuards(col) : 0,
                        Balance.garrisonExtra(col)))
                .append(" | тревожность ").append(tensionName(Tension.level(tension)))
                .append(String.format(Locale.ROOT, " (%.2f)", tension))
                .append(" | база игрока ").append(col.playerBase != null ? col.playerBase.toShortString() : "?")
                .append(" | респавн ").append(col.respawnPos != null ? col.respawnPos.toShortString() : "?")
                .append(" | деревьев ").append(Forest.known(col)).append(" (доступно ")
                .append(Forest.available(col, tick)).append(')')
                .append(Frontier.frontier(col) ? " ФРОНТИР" : "")
                .append(" | в сундуках ").append(chestLine(level, col))
                .append(" | дорога в очереди ").append(runtime(col).roadQueue.size())
                .append(" | эпоха ").append(epoch(level, col).name().toLowerCase())
                .append(" (до следующей: ").append(Epoch.missing(col, satellites(level, col))).append(')')
                .append(" | оборона ").append(Fortification.summary(col))
                .append(" | эпитафий ").append(col.epitaphs.size())
                .append(" | игрок ").append(col.playerReportFresh(tick)
                        ? "замечен у " + col.lastPlayerPos.toShortString() : "не замечен")
                .append(" | охота: ").append(WarMachine.huntLine(level, col, tick))
                .append(Economy.statusExtra(level, col))
                .append(Territory.statusLine(level, col))
                .append(" | роли:");
        for (WarVillager v : aliveMembers(level, col)) {
            sb.append(' ').append(v.getVillagerName()).append('/')
                    .append(v.getJob().name().toLowerCase())
                    .append("(ур").append(v.getLevel()).append(',').append(v.lootCount())
                    .append(v.isRetreating() ? ",отступает" : "")
                    .append(v.isPanicking() ? ",паника" : "")
                    .append(v.isDisarmed() ? ",без оружия" : "")
                    .append(')');
        }
        for (MemberSnapshot ms : col.dormant) {
            sb.append(" [").append(ms.name()).append('/').append(ms.job().name().toLowerCase()).append(" спит]");
        }
        // The same snapshot that is returned to the caller also goes to the server log.
        LOGGER.info(sb.toString());
        return sb.toString();
    }
    private static String tensionName(int level) {
        // Any level outside 1 to 3, including 0, reads as peace.
        return switch (level) {
            case 1 -> "настороженность";
            case 2 -> "война";
            case 3 -> "осада";
            default -> "мир";
        };
    }

    /**
     * Ход многосекционных строек: для каждого строящегося здания из нескольких
     * секций — текущая секция и процент готовности. Малые здания пропускаются.
     */
    private String bigBuilds(ColonyState col) {
        StringBuilder sb = new StringBuilder();
        for (Building b : col.buildings) {
            if (b.state != Building.State.BUILDING) continue;
            StructurePlan plan = cachedPlan(col, b);
            // A missing plan or a single-section plan gets no entry, so small buildings never show
            // a section counter.
            if (plan == null || plan.sectionCount() <= 1) continue; // малое здание
            int cur = plan.sectionOf(b.progress);
            sb.append(" [").append(b.type.name().toLowerCase()).append(": секция ")
                    .append(cur + 1).append('/').append(plan.sectionCount()).append(' ')
                    .append(plan.section(cur).name()).append(' ')
                    .append(b.progress * 100 / Math.max(1, plan.size())).append("%]");
        }
        return sb.toString();
    }

    /** перечень всех поселений мира. одна строка на колонию. */
    public String list(ServerLevel level) {
        List<ColonyState> cols = colonies(level);
        ColonySavedData sd = data(level.getServer());
        // предупреждение о проблемах с сейвом идёт сразу после заголовка
        String warn = sd.loadFailed
                ? "\n !!! сейв цивилизации не прочитан или новее формата: автооснование отключено, см. лог сервера (восстановите .bak)"
                : (sd.droppedRecords > 0
                    ? "\n !!! при загрузке пропущено битых записей колоний: " + sd.droppedRecords
                      + " (см. лог сервера)" : "");
        if (cols.isEmpty()) {
            // The save warning is appended even when there are no colonies, because an unreadable
            // save can be the reason the list is empty.
            return "elnofen: колоний нет" + (foundings.isEmpty() ? "" : " (идёт поиск площадки)") + warn;
        }
        StringBuilder sb = new StringBuilder("elnofen: колонии:" + warn);
        for (ColonyState c : cols) {
            sb.append("\n #").append(c.id).append(' ').append(c.kind.name().toLowerCase()).append(' ')
                    .append(c.displayName()).append(" @").append(c.altarPos.toShortString())
                    .append(" жителей ").append(c.population()).append('/').append(c.popCap())
                    .append(" (в мире ").append(c.awakeCount()).append(") ")
                    .append(c.warState).append(c.destroyed ? " РАЗРУШЕНА" : "")
                    .append(c.asleep ? " спит" : " бодрствует");
        }
        return sb.toString();
    }

    /**
     * Полный сброс цивилизаций: убирает живых жителей всех колоний, алтари в
     * прогруженных чанках, рабочие данные колоний и идущие поиски площадок,
     * чистит статики. Возвращает число убранных сущностей.
     */
    public int purge(ServerLevel level) {
        ColonySavedData sd = data(level.getServer());
        int killed = 0;
        // The loop walks a copy, so changes to sd.colonies made by the calls inside cannot disturb
        // the iteration. The list is cleared only after every colony has been handled.
        for (ColonyState c : new ArrayList<>(sd.colonies)) {
            // живые жители этого поселения
            for (WarVillager v : aliveMembers(level, c)) {
                v.discard();
                killed++;
            }
            // алтарь убираем только в прогруженном чанке
            if (isLoaded(level, c.altarPos)
                    && level.getBlockState(c.altarPos).is(WarPlatform.ALTAR_BLOCK.get())) {
                // Flag 3 both notifies neighbours and sends the change to clients.
                level.setBlock(c.altarPos, Blocks.AIR.defaultBlockState(), 3);
            }
            dropRuntime(c.id);
        }
        sd.colonies.clear();
        sd.founded = false;
        // The cleared colony list is marked dirty so the purge is written to the save.
        sd.setDirty();
        foundings.clear();
        resetStatics();
        return killed;
    }

    private static void broadcastNear(ServerLevel level, BlockPos pos, Component msg) {
        // Squared distances are compared so no square root is needed. 160 squared is 25600.
        double near = 160.0 * 160.0;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            // Players in other dimensions are skipped, because block positions are only comparable
            // within one level.
            if (p.level() == level && p.blockPosition().distSqr(pos) <= near) {
                p.sendSystemMessage(msg);
            }
        }
    }
    /**
     * Строка над хотбаром игрокам этого измерения в радиусе 160 блоков от
     * позиции.
     */
    public static void actionbarNear(ServerLevel level, BlockPos pos, Component msg) {
        double near = 160.0 * 160.0;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) <= near) {
                p.sendSystemMessage(msg, true);
            }
        }
    }

    /** Заголовок всплывающего уведомления по типу события. */
    private static Component announceTitle(int type) {
        // Type codes: 3 is friendly, 2 is danger, 1 is a warning, and any other value falls back
        // to info.
        return switch (type) {
            case 3 -> Component.translatable("elnofen.toast.colony.friend");
            case 2 -> Component.translatable("elnofen.toast.colony.danger");
            case 1 -> Component.translatable("elnofen.toast.colony.warn");
            default -> Component.translatable("elnofen.toast.colony.info");
        };
    }

    /** Событие для игроков в радиусе 160 блоков, с чатом и стандартным заголовком. */
    public static void announce(ServerLevel level, BlockPos pos, Component msg, int type) {
        announce(level, pos, announceTitle(type), msg, type, 160.0, true);
    }

    /**
     * Рассылка события игрокам этого измерения в радиусе: в чат при
     * {@code chat=true} и включённой настройке, всплывающее уведомление с
     * {@code title} всегда.
     */
    public static void announce(ServerLevel level, BlockPos pos, Component title, Component msg,
                                int type, double radius, boolean chat) {
        double r2 = radius * radius;
        for (ServerPlayer p : level.getServer().getPlayerList().getPlayers()) {
            if (p.level() == level && p.blockPosition().distSqr(pos) <= r2) {
                // Chat needs both the caller's flag and the config setting. The toast on the next
                // line is sent regardless of either.
                if (chat && Config.announcementsInChat) p.sendSystemMessage(msg);
                Network.toast(p, type, title, msg);
            }
        }
    }

    /** Уведомление об опасности игрокам около события, не всему миру. */
    public static void announceNear(ServerLevel level, BlockPos pos, Component msg) {
        // Type 2 selects the danger title.
        announce(level, pos, msg, 2);
    }

    /** То же, что {@link #announce(ServerLevel, BlockPos, Component, int)}. */
    public static void announceNear(ServerLevel level, BlockPos pos, Component msg, int type) {
        announce(level, pos, msg, type);
    }

    /** Уведомление об опасности каждому игроку сервера. */
    public static void announceAllWar(MinecraftServer server, Component msg) {
        announceAll(server, msg, 2);
    }

    /** Рассылка события всем игрокам сервера. */
    public static void announceAll(MinecraftServer server, Component msg, int type) {
        Component title = announceTitle(type);
        // No dimension or distance filter applies here; every online player receives the toast.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (Config.announcementsInChat) p.sendSystemMessage(msg);
            Network.toast(p, type, title, msg);
        }
    }

    /** Состояние одного идущего поиска площадки для новой колонии. */
    private static final class Founding {
        final List<SiteFinder.Candidate> candidates;
        final UUID player;
        final BlockPos around; // центр поиска
        final int minDist;
        final int maxDist;
        final int generation;
        final ColonyState.Kind kind;
        final int parentId;
        /**
         * This is the position within candidates.
         */
        int index;
        long startTick;
        SiteFinder.Site best;
        SiteFinder.Site fallback;
        int rounds;
        /**
         * These sentinels start at -1, below any real game tick or member count.
         */
        long pendingSince = -1L;
        int startMembers = -1;
        boolean poorForest;
        boolean forceFallback;
        BlockPos flatAt;
        SiteFinder.Site chosen;
        long chosenSince = -1L;
        PlayerSpec rulerSpec;

        CityStyle style;

        Founding(List<SiteFinder.Candidate> candidates, UUID player, BlockPos around, int minDist, int maxDist, int generation,
                 long startTick, ColonyState.Kind kind, int parentId) {
            this.candidates = candidates; this.player = player; this.around = around;
            this.minDist = minDist; this.maxDist = maxDist; this.generation = generation; this.startTick = startTick;
            this.kind = kind; this.parentId = parentId;
        }
    }
}
