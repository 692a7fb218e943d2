package ru.elnofen.core.colony;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;

import ru.elnofen.core.structure.StructureBuilder;

/**
 * Здание колонии. {@link #level} - реально возведённый уровень;
 * {@link #targetLevel} - план строителей.
 *
 * {@link #origin} - угол участка, {@link #facing} - куда смотрит здание,
 * {@link #groundY} - уровень земли.
 */
public final class Building {

	public int level;
	public int targetLevel;
	public State state;
	/** Прогресс стройки. */
	public int progress;
	/** Индекс стиля (-1 - не задан). */
	public int style;
	/** Целостность: доля уцелевшего скелета. */
	public float integrity = 1.0F;
	/** Тик последней проверки целостности. */
	public long lastCheckTick = -1L;
	/** Сколько раз здание уже восстанавливали. */
	public int rebuilds;
	public boolean materializePending;
	public boolean roadPending;
	public int planRev;
	public float accepted;
	/** Ремонт: целое здание всё равно просит строителя. */
	public transient boolean repairing;
	public transient long repairRetryTick;

	public final int id;
	public final BuildingType type;
	public final BlockPos origin;
	public final Direction facing;
	public final int groundY;

	/** Зерно планировки, выводится из id и origin. */
	public long seed;

	/**
	 * A missing "since" loads as -1.
	 */
	public record Sentinel(MemberSnapshot member, long since) {
		public static final Codec<Sentinel> CODEC = RecordCodecBuilder.create(i -> i.group(
				MemberSnapshot.CODEC.fieldOf("member").forGetter(Sentinel::member),
				Codec.LONG.optionalFieldOf("since", -1L).forGetter(Sentinel::since)
		).apply(i, Sentinel::new));
	}

	public Sentinel sentinel;

	public enum State {
		/** На плане: в здании ещё ничего нет. */
		PLANNED,
		/** Строится. */
		BUILDING,
		/** Цело. */
		INTACT,
		/** Повреждено. */
		DAMAGED,
		/** Разрушено. */
		DESTROYED;

		public static State byName(String name) {
			for (State value : values()) {
				if (value.name().equalsIgnoreCase(name)) return value;
			}
			// Matching ignores case, and an unknown or missing name loads as INTACT rather than
			// failing.
			return INTACT;
		}
	}

	/** Свежий заказ на строительство. */
	public Building(int id, BuildingType type, BlockPos origin,
					Direction facing, int groundY, int targetLevel) {
		this.id = id;
		this.type = type;
		this.origin = origin;
		this.facing = facing;
		this.groundY = groundY;
		this.level = 0;
		this.targetLevel = targetLevel;
		this.state = State.PLANNED;
		this.progress = 0;
		this.seed = seedFor(id, origin);
		this.style = -1;
	}

	/** Зерно от id и origin; никогда не равно 0. */
	public static long seedFor(int id, BlockPos origin) {
		// Mixes the packed origin and the id with multiply, xor-shift steps, so nearby plots and
		// consecutive ids give unrelated seeds.
		long h = origin.asLong() * 0x9E3779B97F4A7C15L + id * 0x9E3779B97F4A7C15L;
		h ^= h >>> 31;
		h *= 0xBF58476D1CE4E5B9L;
		h ^= h >>> 29;
		// Zero means "no seed": onUpgrade recomputes it, and a save without "seed" decodes to 0.
		// So a hash that lands on 0 is replaced by a fixed nonzero constant.
		return h == 0L ? 0x9E3779B97F4A7C15L : h;
	}

	/** Восстанавливает зерно, если его нет, и сбрасывает стиль. */
	public void onUpgrade() {
		if (this.seed == 0L) this.seed = seedFor(this.id, this.origin);
		this.style = -1;
	}

	/** Дополнительные поля: зерно и стиль. */
	public record Extra(long seed, int style) {
		static final MapCodec<Extra> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
				Codec.LONG.optionalFieldOf("seed", 0L).forGetter(Extra::seed),
				Codec.INT.optionalFieldOf("style", 0).forGetter(Extra::style)
		).apply(i, Extra::new));
	}

	/**
	 * RecordCodecBuilder groups take at most 16 fields, and this one has exactly 16. Any further
	 * saved field has to be added by another mapPair layer below.
	 */
	private static final MapCodec<Building> BASE_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
			Codec.INT.fieldOf("id").forGetter(b -> b.id),
			Codec.STRING.fieldOf("type").forGetter(b -> b.type.name()),
			BlockPos.CODEC.fieldOf("origin").forGetter(b -> b.origin),
			Direction.CODEC.fieldOf("facing").forGetter(b -> b.facing),
			Codec.INT.fieldOf("ground_y").forGetter(b -> b.groundY),
			Codec.INT.fieldOf("level").forGetter(b -> b.level),
			Codec.INT.fieldOf("target_level").forGetter(b -> b.targetLevel),
			Codec.STRING.fieldOf("state").forGetter(b -> b.state.name()),
			Codec.INT.fieldOf("progress").forGetter(b -> b.progress),
			Codec.FLOAT.fieldOf("integrity").forGetter(b -> b.integrity),
			Codec.LONG.fieldOf("last_check").forGetter(b -> b.lastCheckTick),
			Codec.INT.fieldOf("rebuilds").forGetter(b -> b.rebuilds),
			Codec.BOOL.optionalFieldOf("materialize", false).forGetter(b -> b.materializePending),
			Codec.BOOL.optionalFieldOf("road", false).forGetter(b -> b.roadPending),
			Codec.INT.optionalFieldOf("plan_rev", 0).forGetter(b -> b.planRev),
			Codec.FLOAT.optionalFieldOf("accepted", 0.0F).forGetter(b -> b.accepted)
	).apply(i, Building::new));

	/**
	 * Each layer decodes its inner codec first, then writes its own fields onto the same instance
	 * through the with* setters.
	 */
	private static final MapCodec<Building> TICK_CODEC = Codec.mapPair(
			BASE_CODEC, Codec.LONG.optionalFieldOf("upgraded_tick", -1L)
	).xmap(p -> p.getFirst().withUpgradedTick(p.getSecond()),
			b -> Pair.of(b, b.upgradedTick));

	private static final MapCodec<Building> SENTINEL_CODEC = Codec.mapPair(
			TICK_CODEC, Sentinel.CODEC.optionalFieldOf("sentinel")
	).xmap(p -> p.getFirst().withSentinel(p.getSecond().orElse(null)),
			b -> Pair.of(b, Optional.ofNullable(b.sentinel)));

	/**
	 * Extra is the outermost layer, so seed and style are set last and replace the values left by
	 * the codec constructor.
	 */
	public static final Codec<Building> CODEC = Codec.mapPair(SENTINEL_CODEC, Extra.CODEC)
			.xmap(p -> p.getFirst().withExtra(p.getSecond()),
					b -> Pair.of(b, new Extra(b.seed, b.style)))
			.codec();

	/** Конструктор для кодека. */
	private Building(int id, String type, BlockPos origin, Direction facing,
					 int groundY, int level, int targetLevel, String state,
					 int progress, float integrity, long lastCheckTick, int rebuilds,
					 boolean materializePending, boolean roadPending,
					 int planRev, float accepted) {
		this.id = id;
		this.type = BuildingType.byName(type);
		this.origin = origin;
		this.facing = facing;
		this.groundY = groundY;
		this.level = level;
		this.targetLevel = targetLevel;
		this.state = State.byName(state);
		this.progress = progress;
		this.integrity = integrity;
		this.lastCheckTick = lastCheckTick;
		this.rebuilds = rebuilds;
		this.materializePending = materializePending;
		this.roadPending = roadPending;
		this.planRev = planRev;
		this.accepted = accepted;
	}
	public long upgradedTick = -1L;

	/**
	 * These setters change this object and return it, so they are only meant to run inside the
	 * xmap decoders above.
	 */
	private Building withUpgradedTick(long t) { this.upgradedTick = t; return this; }
	private Building withSentinel(Sentinel s) { this.sentinel = s; return this; }
	private Building withExtra(Extra e) { this.seed = e.seed(); this.style = e.style(); return this; }

	/** Работает: есть уровень, и здание цело или достраивается до следующего уровня. */
	public boolean isFunctional() {
		// A building being raised to a higher level still works at its current level.
		return level > 0 && (state == State.INTACT
			|| (state == State.BUILDING && targetLevel > level));
	}

	/** Нуждается в строителе. */
	public boolean needsBuilder() {
		// repairing is not in CODEC, so after a load it is false and an INTACT building stops
		// asking for a builder.
		return state == State.PLANNED || state == State.BUILDING
			|| state == State.DAMAGED || state == State.DESTROYED
			|| repairing && state == State.INTACT;
	}

	/** Есть уровень, и здание не разрушено и не только на плане. */
	public boolean isUsable() {
		return level > 0 && state != State.DESTROYED && state != State.PLANNED;
	}

	/** Доля, с которой здание работает: повреждённое - по целостности. */
	public float efficiency() {
		if (level <= 0 || state == State.DESTROYED || state == State.PLANNED) return 0F;
		if (isFunctional()) return 1F;
		// частично работает только повреждённое здание
		if (state != State.DAMAGED) return 0F;
		float ruined = IntegrityChecker.destroyedThreshold(type);
		float whole = IntegrityChecker.damagedThreshold(type);
		// Maps integrity linearly between the two thresholds. For ruined 0.3, whole 0.8 and
		// integrity 0.55, the result is 0.5.
		return Mth.clamp((integrity - ruined) / (whole - ruined), 0F, 1F);
	}

	/** Значение, урезанное по эффективности здания. */
	public int scaled(int capacity) {
		if (capacity <= 0) return 0;
		float e = efficiency();
		// Rounds up, so any nonzero efficiency yields at least 1. For capacity 5 at 0.5, the
		// result is ceil(2.5) = 3.
		return e >= 1F ? capacity : (int) Math.ceil(capacity * e);
	}

	public int planLevel() {
		// Never below 1, so a PLANNED building at level 0 still gets level-1 geometry. While it
		// needs a builder, the size follows targetLevel.
		return Math.max(1, needsBuilder() ? targetLevel : level);
	}

	/** Восстановление, а не новая стройка. */
	public boolean isRepair() {
		return state == State.DAMAGED || state == State.DESTROYED;
	}

	/** Уровень работающего здания, иначе 0. */
	public int effectiveLevel() {
		return isFunctional() ? level : 0;
	}

	/** Кэш геометрии. */
	private transient BlockPos centerCache;
	/**
	 * -1 marks "not computed yet". The cached values cannot go stale because type, facing and
	 * origin are final.
	 */
	private transient int footprintXCache = -1;
	private transient int footprintZCache = -1;

	public BlockPos center() {
		BlockPos c = centerCache;
		if (c == null) {
			// Integer division: a footprint of 5 puts the centre 2 blocks from origin.
			c = origin.offset(footprintX() / 2, 0, footprintZ() / 2);
			centerCache = c;
		}
		return c;
	}

	public int footprintX() {
		int v = footprintXCache;
		if (v < 0) { v = StructureBuilder.footprintX(type.width, type.depth, facing); footprintXCache = v; }
		return v;
	}

	public int footprintZ() {
		int v = footprintZCache;
		if (v < 0) { v = StructureBuilder.footprintZ(type.width, type.depth, facing); footprintZCache = v; }
		return v;
	}

	/** Высота здания при плановом уровне. */
	public int height() {
		return type.height(planLevel());
	}

	/** Отступ зала при плановом уровне. */
	public int hallMargin() {
		return type.hallMargin(planLevel());
	}

	/** Лежит ли точка в объёме здания, расширенном на margin и отступ зала. */
	public boolean contains(BlockPos p, int margin, int hMax) {
		// hallMargin follows planLevel, so the bounds grow when the target level rises. Ring types
		// never contain any point.
		margin += hallMargin();
		if (type.isRing()) return false;
		// X and Z upper bounds are exclusive. The top bound origin.Y + hMax is inclusive.
		return p.getX() >= origin.getX() - margin && p.getX() < origin.getX() + footprintX() + margin
			&& p.getZ() >= origin.getZ() - margin && p.getZ() < origin.getZ() + footprintZ() + margin
			// вниз считаем от более низкого из groundY и origin
			&& p.getY() >= Math.min(groundY, origin.getY()) - type.depthBelow(planLevel())
			&& p.getY() <= origin.getY() + hMax;
	}

	@Override
	public String toString() {
		return type + "#" + id + "L" + level + (targetLevel != level ? "->" + targetLevel : "")
			+ "[" + state + (state == State.BUILDING ? " " + progress : "")
			+ (integrity < 0.999F ? " " + (int) (integrity * 100) + "%" : "") + "]@"
			+ origin.toShortString();
	}
}
