package ru.elnofen.core.player;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;

/**
 * Состояние задания игрока: тип, колония, цель, счётчик, срок, параметр и необязательные
 * позиция и субъект. Сериализуется через {@link #CODEC}.
 */
public record QuestState(
        Type type,
        /** Идентификатор колонии. */
        int colonyId,
        /** Сколько нужно. */
        int target,
        /** Сколько сделано. */
        int count,
        /** Момент игрового времени, после которого задание просрочено. */
        long deadline,
        /** Дополнительный параметр задания. */
        String param,
        /** Необязательная позиция в мире. */
        Optional<BlockPos> pos,
        /** Необязательный UUID связанной сущности. */
        Optional<UUID> subject) {

    /**
     * Every field has a default, so partial entries still decode; an empty pos or subject is left
     * out of the output.
     */
    public static final Codec<QuestState> CODEC = RecordCodecBuilder.create(inst -> inst.group(
            Type.CODEC.optionalFieldOf("type", Type.KILL_NIGHT).forGetter(QuestState::type),
                Codec.INT.optionalFieldOf("colony", 0).forGetter(QuestState::colonyId),
                Codec.INT.optionalFieldOf("target", 1).forGetter(QuestState::target),
                Codec.INT.optionalFieldOf("count", 0).forGetter(QuestState::count),
                Codec.LONG.optionalFieldOf("deadline", 0L).forGetter(QuestState::deadline),
                Codec.STRING.optionalFieldOf("param", "").forGetter(QuestState::param),
                BlockPos.CODEC.optionalFieldOf("pos").forGetter(QuestState::pos),
                UUIDUtil.CODEC.optionalFieldOf("subject").forGetter(QuestState::subject))
        .apply(inst, QuestState::new));

    /** Новое задание без прогресса, позиции и субъекта. */
    public QuestState(Type type, int colonyId, int target, long deadline, String param) {
        this(type, colonyId, target, 0, deadline, param, Optional.empty(), Optional.empty());
    }

    public QuestState withCount(int count) {
        // Negative counts clamp to 0, but there is no upper clamp, so count may pass target.
        return new QuestState(type, colonyId, target, Math.max(0, count), deadline, param, pos, subject);
    }

    public QuestState withPos(BlockPos block) {
        // Null clears the position.
        return new QuestState(type, colonyId, target, count, deadline, param, Optional.ofNullable(block), subject);
    }

    public QuestState withSubject(UUID id) {
        return new QuestState(type, colonyId, target, count, deadline, param, pos, Optional.ofNullable(id));
    }

    public boolean complete() {
        // A target of 0 or less counts as complete at once.
        return count >= target;
    }

    public long remaining(long gameTime) {
        // Returns 0 once the deadline has passed, never a negative value.
        return Math.max(0L, deadline - gameTime);
    }

    /** Ключ локализованного имени типа задания. */
    public String nameKey() {
        // For example, KILL_NIGHT gives elnofen.quest.kill_night.name.
        return "elnofen.quest." + type.name().toLowerCase(Locale.ROOT) + ".name";
    }
    /** Ключ локализованного описания задания. */
    public String descKey() {
        return "elnofen.quest." + type.name().toLowerCase(Locale.ROOT) + ".desc";
    }

    /** Тип задания. */
    public enum Type {
        KILL_NIGHT,
        BRING,
        FIND_LOST,
        REPEL_RAID,
        DELIVER_LETTER,
        JOIN_ASSAULT;

        /**
         * Decoding never fails: unknown names map to KILL_NIGHT, so renaming a constant turns
         * saved quests of that type into KILL_NIGHT.
         */
        public static final Codec<Type> CODEC = Codec.STRING.xmap(Type::byName, Enum::name);

        /** Безопасно по имени — неизвестное имя даёт {@link #KILL_NIGHT}. */
        public static Type byName(String name) {
            // A null name matches nothing and also falls back to KILL_NIGHT.
            for (Type t : values()) if (t.name().equalsIgnoreCase(name)) return t;
            return KILL_NIGHT;
        }
    }
}
