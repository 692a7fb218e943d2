/*
 * Runs a colony altar block that survivors cannot mine and can only wear down by repeated swings
 * or strikes from other colonies. Damage lives in static maps keyed by block position and shared
 * by all altars on the server. Each counted hit runs regeneration first, then adds damage, then
 * compares the total with a cap built from the colony's buildings, epoch, soldiers, member levels,
 * economy and nearby guards. Reaching the cap destroys the block and tells ColonyManager. Removals
 * by other means are queued for restoration. Callers must run tick and tickRestores each server
 * tick, and resetStatics clears all the shared state at once.
 */
package ru.elnofen.forge;

import com.mojang.logging.LogUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.ItemTags;
import net.minecraft.tags.TagKey;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.AABB;

import org.slf4j.Logger;

import ru.elnofen.core.WarPlatform;
import ru.elnofen.core.colony.Alarm;
import ru.elnofen.core.colony.BuildingType;
import ru.elnofen.core.colony.ColonyEvents;
import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.ColonyState;
import ru.elnofen.core.colony.Economy;
import ru.elnofen.core.colony.Epoch;
import ru.elnofen.core.colony.Job;
import ru.elnofen.core.colony.MemberSnapshot;
import ru.elnofen.core.colony.Relations;
import ru.elnofen.core.colony.Research;
import ru.elnofen.core.colony.Simulation;
import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.player.Effect;
import ru.elnofen.core.player.PlayerProgress;

public final class AltarBlock extends Block {

    private static final Logger LOGGER = LogUtils.getLogger();

    /**
     * Damage taken per altar position. An entry is created on the first hit or strike and dropped
     * once it heals to zero or the altar falls.
     */
    private static final Map<BlockPos, Damage> DAMAGE = new HashMap<>();
    /**
     * Game time of each player's last counted swing. It is keyed only by player, so the 10-tick
     * gap in hit applies across all altars, and forget drops an entry.
     */
    private static final Map<UUID, Long> LAST_HIT = new HashMap<>();
    // Cached guard counts per altar: {game time, count}.
    private static final Map<BlockPos, long[]> GUARDS = new HashMap<>();

    // Altars removed by something other than hits, to be put back.
    private static final Map<BlockPos, BlockState> RESTORE = new HashMap<>();
    // Altars removed with a creative player nearby, which are not restored.
    private static final Map<BlockPos, Long> LEGIT = new HashMap<>();

    // Position being destroyed by hits, so the removal hook ignores it.
    private static BlockPos destroying;

    /**
     * Damage of a swing from a player whose weapon is below the required tier and who lacks
     * ALTAR_FORCE. hit detects a weak swing by exact equality with this value. That works because
     * the other paths return 1.0 or a modifier floored at 0.25.
     */
    private static final float WEAK_SWING = 0.1F;

    public enum Style implements StringRepresentable {
        PLAINS("plains"), DESERT("desert"), SAVANNA("savanna"), TAIGA("taiga"), SNOW("snow"), JUNGLE("jungle"),
        SWAMP("swamp");

        private final String key;

        Style(String key) {
            this.key = key;
        }

        @Override
        public String getSerializedName() {
            return key;
        }

        /**
         * Matches the villager type string exactly against each key. A null or unknown type falls
         * back to PLAINS.
         */
        public static Style of(String villagerType) {
            if (villagerType != null) {
                for (Style style : values()) {
                    if (style.key.equals(villagerType)) {
                        return style;
                    }
                }
            }
            return PLAINS;
        }
    }

    /**
     * Visual level of the block, limited to 1..3. stateFor clamps colony values into this range,
     * so 5 becomes 3 and 0 becomes 1.
     */
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 3);
    public static final EnumProperty<Style> STYLE = EnumProperty.create("style", Style.class);

    public static BlockState stateFor(String villagerType, int level) {
        return WarPlatform.ALTAR_BLOCK.get().defaultBlockState()
                .setValue(LEVEL, Mth.clamp(level, 1, 3))
                .setValue(STYLE, Style.of(villagerType));
    }

    public static BlockState stateFor(ColonyState colony) {
        // A colony with no altar level, that is level 0, still gets a level-1 block.
        return stateFor(colony.villagerType, Math.max(1, colony.level(BuildingType.ALTAR)));
    }

    /**
     * Only reshapes an altar block that is already in place, and never places a missing one. Block
     * states are shared canonical instances, so the identity comparison skips the write when level
     * and style already match.
     */
    public static void syncState(ServerLevel level, ColonyState colony) {
        BlockState current = level.getBlockState(colony.altarPos);
        if (!current.is(WarPlatform.ALTAR_BLOCK.get())) {
            return;
        }
        BlockState wanted = stateFor(colony);
        if (current != wanted) {
            level.setBlock(colony.altarPos, wanted, Block.UPDATE_ALL);
        }
    }

    public static void forget(UUID player) {
        LAST_HIT.remove(player);
    }

    /**
     * Empties every shared map and the destroying marker, so damage, guard caches, restore queues
     * and swing timers all start fresh.
     */
    public static void resetStatics() {
        DAMAGE.clear();
        LAST_HIT.clear();
        GUARDS.clear();
        RESTORE.clear();
        LEGIT.clear();
        destroying = null;
    }

    public AltarBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(this.stateDefinition.any().setValue(LEVEL, 1).setValue(STYLE, Style.PLAINS));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LEVEL, STYLE);
    }

    @Override
    public void animateTick(BlockState state, Level level, BlockPos pos, RandomSource random) {
        if (random.nextInt(3) == 0) {
            double x = pos.getX() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
            double z = pos.getZ() + 0.5 + (random.nextDouble() - 0.5) * 0.3;
            level.addParticle(ParticleTypes.END_ROD, x, pos.getY() + 1.0 + random.nextDouble() * 0.3, z,
                    0.0, 0.01 + random.nextDouble() * 0.01, 0.0);
        }
        if (random.nextInt(40) == 0) {
            level.playLocalSound(pos, SoundEvents.AMETHYST_BLOCK_CHIME, SoundSource.BLOCKS,
                    0.25F, 0.6F + random.nextFloat() * 0.4F, false);
        }
    }

    /**
     * Survival players get zero progress, so they never mine the block. Their damage goes through
     * attack and hit instead, while creative players break it normally.
     */
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return player.isCreative() ? super.getDestroyProgress(state, player, level, pos) : 0.0F;
    }

    /**
     * Hits are counted only on the server. The client-side attack call does nothing here.
     */
    @Override
    protected void attack(BlockState state, Level level, BlockPos pos, Player player) {
        if (level instanceof ServerLevel serverLevel) {
            hit(serverLevel, pos, player);
        }
    }

    /**
     * Only players may destroy the altar, so any other entity that asks this hook is refused.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return entity instanceof Player;
    }

    /**
     * The superclass is not called, so an explosion never removes the altar. When
     * Relations.cooldownReady allows this position's key with a 100-tick window, nearby players
     * see a notice. If a server player caused the blast, that player is charged one ordinary hit,
     * with the usual swing rate limit.
     */
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion,
                                  BiConsumer<ItemStack, BlockPos> onHit) {
        if (Relations.cooldownReady("altar_boom:" + pos.asLong(), level.getGameTime(), 100L)) {
            ColonyManager.actionbarNear(level, pos, Component.translatable("elnofen.altar.explosion_immune"));
            if (explosion.getIndirectSourceEntity() instanceof ServerPlayer player) {
                hit(level, pos, player);
            }
        }
    }

    /**
     * Runs after the block is gone. Removals made by hit are skipped through destroying. So are
     * blocks that are not the exact altar of a living colony. If a creative player stands within 8
     * blocks, the removal is stamped as intended. Otherwise the old state is queued in RESTORE for
     * tickRestores to put back.
     */
    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos,
                                               boolean movedByPiston) {
        if (pos.equals(destroying)) {
            return;
        }
        ColonyState colony = colonyAt(level, pos);
        if (colony == null || colony.destroyed) {
            return;
        }
        if (creativeNear(level, pos)) {
            LEGIT.put(pos.immutable(), level.getGameTime());
        } else {
            RESTORE.put(pos.immutable(), state);
            LOGGER.warn("elnofen: алтарь {} снесён не ударами (чужой код) — будет восстановлен", colony);
        }
    }

    /**
     * Creative-removal stamps expire after 400 ticks. Each queued restore is tried once. Entries
     * skipped because the colony is gone, the chunk is not loaded, an altar already stands there
     * or a creative player is near are still discarded by the final clear.
     */
    public static void tickRestores(ServerLevel level, long now) {
        if (!LEGIT.isEmpty()) {
            LEGIT.values().removeIf(stamp -> now - stamp > 400L);
        }
        if (RESTORE.isEmpty()) {
            return;
        }
        for (Map.Entry<BlockPos, BlockState> entry : RESTORE.entrySet()) {
            BlockPos pos = entry.getKey();
            ColonyState colony = colonyAt(level, pos);
            if (colony == null || colony.destroyed || !ColonyManager.isLoaded(level, pos)) {
                continue;
            }
            if (level.getBlockState(pos).is(WarPlatform.ALTAR_BLOCK.get())) {
                continue;
            }
            if (creativeNear(level, pos)) {
                continue;
            }
            level.setBlock(pos, entry.getValue(), Block.UPDATE_ALL);
            ColonyManager.announce(level, pos,
                    Component.translatable("elnofen.altar.restored", colony.displayName()), 1);
            LOGGER.warn("elnofen: алтарь {} восстановлен", colony);
        }
        RESTORE.clear();
    }

    /**
     * Consumes the creative-removal stamp for the colony's altar. A removal stamped within the
     * last 400 ticks is not undone. Otherwise it places a fresh state built from the colony rather
     * than a stored one, and returns true only when it placed the block.
     */
    public static boolean tryRestore(ServerLevel level, ColonyState colony, long now) {
        BlockPos pos = colony.altarPos;
        Long legit = LEGIT.remove(pos);
        if (legit != null && now - legit <= 400L) {
            return false;
        }
        if (colony.destroyed || creativeNear(level, pos)) {
            return false;
        }
        level.setBlock(pos, stateFor(colony), Block.UPDATE_ALL);
        ColonyManager.announce(level, pos,
                Component.translatable("elnofen.altar.restored", colony.displayName()), 1);
        LOGGER.warn("elnofen: алтарь {} исчез без попаданий (команда/чужой мод) — восстановлен", colony);
        return true;
    }

    /**
     * The squared distance of 64 means within 8 blocks of the block centre. Any creative player in
     * this level counts.
     */
    private static boolean creativeNear(ServerLevel level, BlockPos pos) {
        for (ServerPlayer player : level.players()) {
            if (player.isCreative() && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5,
                    pos.getZ() + 0.5) <= 64.0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts the nearest colony within 2.0 only when its altar sits exactly at pos. A block
     * elsewhere yields null, which most callers treat as not an altar.
     */
    public static ColonyState colonyAt(ServerLevel level, BlockPos pos) {
        ColonyState colony = ColonyManager.nearestColony(level, pos, 2.0);
        return colony != null && colony.altarPos.equals(pos) ? colony : null;
    }

    /**
     * True when the colony has a keep, a castle or one of the great fortress buildings. This
     * raises both the hit cap and the required weapon tier.
     */
    public static boolean keepFunctional(ColonyState colony) {
        return colony.level(BuildingType.KEEP) > 0
                || colony.level(BuildingType.CASTLE) > 0
                || fortress(colony);
    }

    public static boolean fortress(ColonyState colony) {
        return colony.level(BuildingType.GREAT_CASTLE) > 0
                || colony.level(BuildingType.GREAT_PYRAMID) > 0;
    }

    /**
     * The count is cached per position for 20 ticks. It includes living GUARD or KNIGHT villagers
     * of this colony inside the block's box grown by 8 in every direction. An unloaded position
     * counts 0 and that zero is cached too.
     */
    public static int guardsNear(ServerLevel level, ColonyState colony, BlockPos pos) {
        long now = level.getGameTime();
        long[] cached = GUARDS.get(pos);
        if (cached != null && now - cached[0] < 20L) {
            return (int) cached[1];
        }
        int count = 0;
        if (ColonyManager.isLoaded(level, pos)) {
            for (WarVillager villager : level.getEntitiesOfClass(WarVillager.class,
                    new AABB(pos).inflate(8.0),
                    v -> v.isAlive() && (v.getJob() == Job.GUARD || v.getJob() == Job.KNIGHT))) {
                if (ColonyManager.colonyOf(villager) == colony) {
                    count++;
                }
            }
        }
        GUARDS.put(pos.immutable(), new long[]{now, count});
        return count;
    }

    /**
     * Cap without the guard bonus, for callers that have no level to count guards in.
     */
    public static int maxHits(ColonyState colony) {
        return maxHits(colony, 0);
    }

    public static int maxHits(ServerLevel level, ColonyState colony) {
        return maxHits(colony, guardsNear(level, colony, colony.altarPos));
    }

    /**
     * Worked example: altar level 2, epoch ordinal 1, a keep, 10 soldiers, average member level 5.
     * The parts are 60 + 80 + 40 + 60 + 30 + 40 = 310. With an economy multiplier of 1.0 and two
     * guards that becomes 387.5, rounded up to 388, plus 20 with ALTAR_HEALING_II.
     */
    private static int maxHits(ColonyState colony, int guards) {
        int altar = Math.max(1, colony.level(BuildingType.ALTAR));
        int epoch = Epoch.reached(colony).ordinal() * 40;
        int castle = fortress(colony) ? 120 : keepFunctional(colony) ? 60 : 0;
        int defenders = Math.min(80, colony.soldiers() * 3);
        int people = Math.min(120, Mth.floor(averageLevel(colony) * 8.0F));
        int base = 60 + 40 * altar + epoch + castle + defenders + people;
        float mul = Economy.altarHpMultiplier(colony) * (guards >= 2 ? 1.25F : 1.0F);
        return Mth.ceil(base * mul) + (colony.active(Research.ALTAR_HEALING_II) ? 20 : 0);
    }

    /**
     * Averages levels over members found in the runtime roster plus every dormant snapshot.
     * Members missing from the roster are left out, and no data gives 0.
     */
    private static float averageLevel(ColonyState colony) {
        var runtime = ColonyManager.get().runtime(colony);
        int sum = 0;
        int count = 0;
        for (UUID id : colony.members) {
            MemberSnapshot snap = runtime.roster.get(id);
            if (snap != null) {
                sum += snap.level();
                count++;
            }
        }
        for (MemberSnapshot snap : colony.dormant) {
            sum += snap.level();
            count++;
        }
        return count == 0 ? 0.0F : (float) sum / count;
    }

    /**
     * Share of the cap already lost, after pending regeneration, clamped to 0..1. For example, 100
     * hits against a cap of 400 gives 0.25.
     */
    public static float lostFraction(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.altarPos == null) {
            return 0.0F;
        }
        float lost = hits(level, colony.altarPos);
        if (lost <= 0.0F) {
            return 0.0F;
        }
        int cap = Math.max(1, maxHits(level, colony));
        return Mth.clamp(lost / cap, 0.0F, 1.0F);
    }

    /**
     * Altar level 1 needs tier 1 and level 2 needs tier 2. Level 3 or any working keep demands
     * tier 3.
     */
    public static int requiredTier(ColonyState colony) {
        int altar = Math.max(1, colony.level(BuildingType.ALTAR));
        if (altar >= 3 || keepFunctional(colony)) {
            return 3;
        }
        return altar;
    }

    /**
     * Returns 0 for empty stacks and for items that are neither in a tool tag nor carry a weapon
     * component. Otherwise the first tool rule naming an incorrect-for tag decides the tier.
     * Failing that, the registry path prefix decides it, so stone_axe gives 2. An unrecognised
     * weapon defaults to 3.
     */
    public static int weaponTier(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        boolean weapon = stack.is(ItemTags.SWORDS) || stack.is(ItemTags.AXES) || stack.is(ItemTags.PICKAXES)
                || stack.is(ItemTags.SHOVELS) || stack.is(ItemTags.HOES)
                || stack.get(DataComponents.WEAPON) != null;
        if (!weapon) {
            return 0;
        }
        Tool tool = stack.get(DataComponents.TOOL);
        if (tool != null) {
            for (Tool.Rule rule : tool.rules()) {
                // Rules built from a plain block list rather than a named tag have no key and
                // cannot signal a tier, so they are skipped.
                TagKey<Block> tag = rule.blocks().unwrapKey().orElse(null);
                if (tag == null) {
                    continue;
                }
                if (tag.equals(BlockTags.INCORRECT_FOR_NETHERITE_TOOL)) {
                    return 5;
                }
                if (tag.equals(BlockTags.INCORRECT_FOR_DIAMOND_TOOL)) {
                    return 4;
                }
                if (tag.equals(BlockTags.INCORRECT_FOR_IRON_TOOL)) {
                    return 3;
                }
                if (tag.equals(BlockTags.INCORRECT_FOR_STONE_TOOL)
                        || tag.equals(BlockTags.INCORRECT_FOR_COPPER_TOOL)) {
                    return 2;
                }
                if (tag.equals(BlockTags.INCORRECT_FOR_WOODEN_TOOL)
                        || tag.equals(BlockTags.INCORRECT_FOR_GOLD_TOOL)) {
                    return 1;
                }
            }
        }
        String path = BuiltInRegistries.ITEM.getKey(stack.getItem()).getPath();
        if (path.startsWith("wooden_") || path.startsWith("golden_")) {
            return 1;
        }
        if (path.startsWith("stone_") || path.startsWith("copper_")) {
            return 2;
        }
        if (path.startsWith("iron_")) {
            return 3;
        }
        if (path.startsWith("diamond_")) {
            return 4;
        }
        if (path.startsWith("netherite_")) {
            return 5;
        }
        return 3;
    }

    /**
     * Hits healed per 20-tick step. For example, two guards, a consecrated colony and
     * ALTAR_HEALING_II give 1 + 2 + 2 + 2 = 7. A position with no colony heals at 1.
     */
    private static int regenRate(ServerLevel level, BlockPos pos) {
        ColonyState colony = colonyAt(level, pos);
        if (colony == null) {
            return 1;
        }
        int healing = colony.active(Research.ALTAR_HEALING_II) ? 2
                : colony.active(Research.ALTAR_HEALING) ? 1 : 0;
        return 1 + guardsNear(level, colony, pos) + (Economy.consecrated(colony) ? 2 : 0) + healing;
    }

    /**
     * Reading applies any pending regeneration first, so this call changes the stored damage as
     * well as reporting it.
     */
    public static float hits(ServerLevel level, BlockPos pos) {
        Damage damage = DAMAGE.get(pos);
        if (damage == null) {
            return 0.0F;
        }
        damage.regen(level.getGameTime(), regenRate(level, pos));
        return damage.hits;
    }

    /**
     * Returns -1 when no colony owns this position. Otherwise it gives the cap minus current hits,
     * rounded up and never below 0.
     */
    public static int hp(ServerLevel level, BlockPos pos) {
        ColonyState colony = colonyAt(level, pos);
        return colony == null ? -1 : Math.max(0, Mth.ceil(maxHits(level, colony) - hits(level, pos)));
    }

    /**
     * Creative swings always deal 1.0. Survival swings deal the ALTAR_DAMAGE modifier floored at
     * 0.25. An under-tier weapon without ALTAR_FORCE ignores that modifier and deals only
     * WEAK_SWING.
     */
    private static float swingDamage(ColonyState colony, Player player) {
        if (player.isCreative()) {
            return 1.0F;
        }
        float mul = player instanceof ServerPlayer sp ? PlayerProgress.modifier(sp, Effect.ALTAR_DAMAGE) : 1.0F;
        mul = Math.max(0.25F, mul);
        if (weaponTier(player.getMainHandItem()) < requiredTier(colony)) {
            boolean forged = player instanceof ServerPlayer sp
                    && PlayerProgress.modifier(sp, Effect.ALTAR_FORCE) > 0.0F;
            if (!forged) {
                return WEAK_SWING;
            }
        }
        return mul;
    }

    /**
     * Rounds up and never reports fewer than 1. For example, 10.3 hp left at 0.1 per swing gives
     * 103 swings, and the swing is floored at 0.05 to avoid dividing by zero.
     */
    private static int swingsLeft(float hpLeft, float swing) {
        return Math.max(1, Mth.ceil(Math.max(0.0F, hpLeft) / Math.max(0.05F, swing)));
    }

    /**
     * Rounds the remaining share up. For example, max 400 with 150.5 hits gives 62.375, reported
     * as 63, and the result stays within 0..100.
     */
    private static int percentLeft(int max, float hits) {
        return Mth.clamp(Mth.ceil((max - hits) * 100.0F / Math.max(1, max)), 0, 100);
    }

    /**
     * Returns 0 when the colony, its altar position or the attacker is missing.
     */
    public static int swingsLeft(ServerLevel level, ColonyState colony, Player attacker) {
        if (colony == null || colony.altarPos == null || attacker == null) {
            return 0;
        }
        float left = maxHits(level, colony) - hits(level, colony.altarPos);
        return swingsLeft(left, swingDamage(colony, attacker));
    }

    /**
     * A missing colony or altar position reads as fully intact, which is 100.
     */
    public static int percentLeft(ServerLevel level, ColonyState colony) {
        if (colony == null || colony.altarPos == null) {
            return 100;
        }
        return percentLeft(maxHits(level, colony), hits(level, colony.altarPos));
    }

    // Negative id so the crack overlay never collides with a real entity id.
    private static int crackId(BlockPos pos) {
        // Masking to 24 bits keeps the value between -1000 and -(1000 + 16777215), so the negation
        // cannot overflow.
        return -(1000 + (pos.hashCode() & 0xffffff));
    }

    /**
     * The hit sound plays even for blocks with no living colony. A sleeping colony is woken before
     * the rate limit, so even rejected swings wake it. A player's swings closer than 10 ticks
     * apart are ignored.
     */
    private static void hit(ServerLevel level, BlockPos pos, Player player) {
        long now = level.getGameTime();
        ColonyState colony = colonyAt(level, pos);
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS,
                1.0F, 0.8F + level.getRandom().nextFloat() * 0.3F);
        if (colony == null || colony.destroyed) {
            return;
        }
        if (colony.asleep) {
            Simulation.wake(level, colony, now);
        }
        Long last = LAST_HIT.get(player.getUUID());
        if (last != null && now - last < 10L) {
            return;
        }
        LAST_HIT.put(player.getUUID(), now);

        float swing = swingDamage(colony, player);
        boolean weak = swing == WEAK_SWING;
        if (weak) {
            level.playSound(null, pos, SoundEvents.CHAIN_HIT, SoundSource.BLOCKS, 1.0F, 1.6F);
        }

        // The key is made immutable because the position passed in may be a mutable instance that
        // changes later.
        Damage damage = DAMAGE.computeIfAbsent(pos.immutable(), k -> new Damage());
        // Healing earned during the quiet period is applied before the new damage, so a long pause
        // is not wiped out by this swing's timestamp.
        damage.regen(now, regenRate(level, pos));
        damage.hits += swing;
        damage.lastHit = now;

        int max = maxHits(level, colony);
        // Rounding up keeps a fractional remainder alive. With a cap of 400 and 399.05 hits, 1 hit
        // is left and the altar stands.
        int left = Math.max(0, Mth.ceil(max - damage.hits));
        level.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5,
                6, 0.3, 0.3, 0.3, 0.05);

        if (left <= 0) {
            level.destroyBlockProgress(crackId(pos), pos, -1);
            DAMAGE.remove(pos);
            level.playSound(null, pos, SoundEvents.AMETHYST_CLUSTER_BREAK, SoundSource.BLOCKS, 2.0F, 0.6F);
            // Marks this removal so affectNeighborsAfterRemoval does not queue it for restoration.
            // The finally block clears the mark even if destruction throws.
            destroying = pos.immutable();
            try {
                level.destroyBlock(pos, false);
            } finally {
                destroying = null;
            }
            // Called after the block and its damage entry are gone, so the colony handling sees an
            // empty position.
            ColonyManager.get().onAltarDestroyed(level, colony, now);
        } else {
            damage.show(level, pos, max);
            int swings = swingsLeft(max - damage.hits, swing);
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable(weak ? "elnofen.altar.hits.weak"
                        : "elnofen.altar.hits", swings, percentLeft(max, damage.hits)), true);
            }
            ColonyEvents.post(new ColonyEvents.AltarHit(colony, player, swings));
            Alarm.onAltarHit(level, colony, player, swings);
        }
    }

    /**
     * A strike by another colony can wear the altar down but never destroys it. Damage is capped
     * at one below the cap. For example, max 300, hits 290 and dmg 20 gives 299, returning 1 left.
     * The method returns -1 when the altar is unloaded or absent.
     */
    public static int strike(ServerLevel level, ColonyState colony, int attackerColonyId, float dmg) {
        BlockPos pos = colony.altarPos;
        if (pos == null || !ColonyManager.isLoaded(level, pos)
                || !level.getBlockState(pos).is(WarPlatform.ALTAR_BLOCK.get())) {
            return -1;
        }
        long now = level.getGameTime();
        Damage damage = DAMAGE.computeIfAbsent(pos.immutable(), k -> new Damage());
        damage.regen(now, regenRate(level, pos));
        int max = maxHits(level, colony);
        damage.hits = Math.min(damage.hits + Math.max(0.0F, dmg), max - 1.0F);
        damage.lastHit = now;
        level.playSound(null, pos, SoundEvents.AMETHYST_BLOCK_HIT, SoundSource.BLOCKS,
                1.0F, 0.7F + level.getRandom().nextFloat() * 0.3F);
        level.sendParticles(ParticleTypes.CRIT, pos.getX() + 0.5, pos.getY() + 0.7, pos.getZ() + 0.5,
                6, 0.3, 0.3, 0.3, 0.05);
        damage.show(level, pos, max);
        int left = Math.max(1, Mth.ceil(max - damage.hits));
        ColonyEvents.post(new ColonyEvents.AltarStruck(colony, attackerColonyId, left));
        return left;
    }

    /**
     * Heals every tracked altar each call and drops healed entries, clearing their crack overlay
     * when the chunk is loaded. After 600 quiet ticks it refreshes the overlay, and show sends a
     * packet only when the stage changes. Removal goes through the iterator so the map can shrink
     * during the loop.
     */
    public static void tick(ServerLevel level, long now) {
        if (DAMAGE.isEmpty()) {
            return;
        }
        for (var it = DAMAGE.entrySet().iterator(); it.hasNext(); ) {
            var entry = it.next();
            Damage damage = entry.getValue();
            damage.regen(now, regenRate(level, entry.getKey()));
            if (damage.hits <= 0.0F) {
                if (ColonyManager.isLoaded(level, entry.getKey())) {
                    level.destroyBlockProgress(crackId(entry.getKey()), entry.getKey(), -1);
                }
                it.remove();
            } else if (now - damage.lastHit >= 600L && ColonyManager.isLoaded(level, entry.getKey())) {
                ColonyState colony = colonyAt(level, entry.getKey());
                if (colony != null) {
                    damage.show(level, entry.getKey(), maxHits(level, colony));
                }
            }
        }
    }

    /**
     * Mutable damage record for one altar. regenTick is the last tick up to which healing was
     * applied, and shownStage is the last crack stage sent, with -1 meaning none.
     */
    private static final class Damage {
        float hits;
        long lastHit;
        long regenTick;
        int shownStage = -1;

        // Heals in 20-tick steps once 600 ticks have passed since the last hit.
        void regen(long now, int rate) {
            if (hits <= 0.0F || now - lastHit < 600L) {
                return;
            }
            // Healing starts 600 ticks after the last hit or at the last applied step, whichever
            // is later. For example, lastHit 1000, regenTick 0, now 1650 and rate 3 give start
            // 1600, 2 steps and 6 hits healed, leaving regenTick at 1640.
            long start = Math.max(lastHit + 600L, regenTick);
            long steps = (now - start) / 20L;
            if (steps > 0L) {
                hits = Math.max(0.0F, hits - steps * Math.max(1, rate));
                regenTick = start + steps * 20L;
            }
        }

        void show(ServerLevel level, BlockPos pos, int max) {
            // Maps damage to crack stages 0..9. For example, 150 of 400 gives stage 3, and a
            // healed altar gives -1, which removes the overlay.
            int stage = hits <= 0.0F ? -1 : Mth.clamp((int) (hits * 10.0F / max), 0, 9);
            if (stage == shownStage) {
                return;
            }
            shownStage = stage;
            level.destroyBlockProgress(crackId(pos), pos, stage);
        }
    }
}
