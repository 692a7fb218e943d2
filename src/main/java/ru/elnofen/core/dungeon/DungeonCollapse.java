package ru.elnofen.core.dungeon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LanternBlock;
import net.minecraft.world.level.block.entity.SignBlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import ru.elnofen.core.colony.ColonyManager;
import ru.elnofen.core.colony.TickBudget;
import ru.elnofen.core.player.Fx;
import ru.elnofen.forge.Network;

/**
 * Collapse of a dungeon: the countdown announcement and warnings, the
 * ambient crumbling while it runs, evacuation of players to the surface,
 * sealing the entrance and wrecking the gatehouse.
 */
public final class DungeonCollapse {
    public static final int STAGE_COUNTDOWN = 0;
    public static final int STAGE_FILL = 1;
    public static final int STAGE_SEALED = 2;

    /** Seconds-remaining marks that warn the delver with a title scream. */
    public static final int[] WARN_SECONDS = {60, 30, 10};

    /** Blocks above the origin that are still evacuated at the deadline. */
    private static final int EVACUATE_ABOVE = 2;

    /** Countdown fraction at which wall blocks start cracking. */
    private static final float WALL_CRACK_FRAC = 0.15F;
    /** Fraction at which the ground starts its dull, constant shaking. */
    private static final float SHAKE_FRAC = 0.25F;
    /** Fraction at which ceiling blocks start cracking. */
    private static final float CEILING_CRACK_FRAC = 0.20F;
    /** Fraction at which hanging lanterns start to break loose and fall. */
    private static final float LANTERN_FRAC = 0.33F;
    /** Fraction at which rubble starts falling as hurting block entities. */
    private static final float RUBBLE_FRAC = 0.45F;
    /** Fraction past which rubble falls more often. */
    private static final float RUBBLE_OFTEN_FRAC = 0.75F;
    /** Chance per burst that a hanging lantern breaks loose. */
    private static final float LANTERN_FALL_CHANCE = 0.25F;
    /** Rubble damage per block fallen, and its cap. */
    private static final float RUBBLE_DAMAGE = 1F;
    private static final int RUBBLE_DAMAGE_MAX = 4;
    /** Max iron-chain links that are cut off above a broken lantern. */
    private static final int CHAIN_MAX = 3;

    private DungeonCollapse() {}

    /** Countdown duration in ticks, from config. */
    public static long collapseTicks() {
        // The cast comes before the multiply, so the product is computed in long.
        return (long) DungeonConfig.collapseSeconds * 20L;
    }

    /** Whole seconds left in the countdown; 0 when it isn't running. */
    public static int secondsLeft(DungeonState d, long now) {
        // Also 0 in the fill and sealed stages, and while collapseStart is unset (negative).
        if (d.phase != DungeonState.Phase.COLLAPSING
                || d.collapseStage != STAGE_COUNTDOWN || d.collapseStart < 0) {
            return 0;
        }
        // Rounds partial seconds up: 21 ticks left gives (21 + 19) / 20 = 2, and exactly 20 gives
        // 1. Past the deadline the raw value goes negative, so max keeps it at 0.
        return (int) Math.max(0, (d.collapseStart + collapseTicks() - now + 19) / 20);
    }

    /** Countdown progress 0..1 — drives the increasing ambient chaos. */
    public static float progress(DungeonState d, long now) {
        if (d.collapseStart < 0) return 0f;
        // Clamped so that calls after the deadline still report 1, not more.
        return Mth.clamp((now - d.collapseStart) / (float) collapseTicks(), 0f, 1f);
    }

    /** Non-spectator players within {@code margin} of the structure. */
    public static List<ServerPlayer> playersInside(ServerLevel level, DungeonState d, int margin) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            if (!p.isSpectator() && d.contains(p.blockPosition(), margin)) out.add(p);
        }
        return out;
    }

    // ------------------------------------------------------------- server

    /** Countdown start: title, toast, client event and a sound for everyone nearby. */
    public static void announceStart(ServerLevel level, DungeonState d) {
        Component title = Component.translatable("elnofen.dungeon.collapse.title");
        Component sub = Component.translatable("elnofen.dungeon.collapse.subtitle",
                clock(DungeonConfig.collapseSeconds));
        BlockPos gate = d.entrance != null ? d.entrance : d.origin;
        for (ServerPlayer p : playersInside(level, d, 16)) {
            DungeonNet.titles(p, title, sub, 10, 70, 20);
            Network.toast(p, Network.TOAST_WARN, Component.translatable("elnofen.dungeon.toast.collapse"),
                    Component.translatable("elnofen.dungeon.toast.collapse.text",
                            d.displayName(), clock(DungeonConfig.collapseSeconds)));
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(
                    d.id, 13, d.displayName(), gate));
            level.playSound(null, p.blockPosition(), SoundEvents.WITHER_BREAK_BLOCK,
                    SoundSource.HOSTILE, 1f, 0.6f);
        }
    }

    /** Countdown warning: title, sound and a shake, stronger in the last 10 seconds. */
    public static void warn(ServerLevel level, DungeonState d, int seconds) {
        Component title = Component.translatable("elnofen.dungeon.collapse.warn");
        Component sub = Component.translatable("elnofen.dungeon.collapse.warn.text", seconds);
        SoundEvent s = seconds <= 10 ? SoundEvents.WITHER_BREAK_BLOCK : SoundEvents.ANVIL_LAND;
        for (ServerPlayer p : playersInside(level, d, 8)) {
            DungeonNet.titles(p, title, sub, 5, 40, 10);
            level.playSound(null, p.blockPosition(), s, SoundSource.HOSTILE, 1.2f, 0.5f);
            Fx.shake(p, seconds <= 10 ? 0.6f : 0.3f, 25);
        }
    }

    /**
     * Ambient crumbling of a dungeon during the countdown: dust, crack
     * sounds and cracked walls, and while players are near, falling lanterns
     * and cracking or falling ceiling blocks.
     *
     * {@code progress} 0..1 — how much of the countdown has elapsed: the
     * further along, the more bursts, the louder the sounds and the more
     * effects are enabled.
     */
    public static void ambient(ServerLevel level, DungeonState d, long now, float progress) {
        // Also returns on an empty room list, which keeps the nextInt bound below positive. When
        // TickBudget refuses the 20, the whole pass is skipped.
        if (d.rooms.isEmpty() || !TickBudget.take(20)) return;
        RandomSource r = level.getRandom();
        DungeonTheme t = d.kind.theme;

        // players close enough to see the debris kicking up
        List<ServerPlayer> watchers = playersInside(level, d, 4);
        boolean seen = !watchers.isEmpty();

        if (progress > SHAKE_FRAC) {
            // closer to collapse — the ground trembles under the watchers
            for (ServerPlayer p : watchers) Fx.shake(p, 0.05f + (progress - SHAKE_FRAC) * 0.6f, 15);
        }

        // From 2 bursts at the start up to 8 at the end, e.g. progress 0.5 gives 2 + 3 = 5.
        int bursts = 2 + (int) (progress * 6);
        boolean wreckedLantern = false; // one per pass
        for (int i = 0; i < bursts; i++) {
            BoundingBox room = d.rooms.get(r.nextInt(d.rooms.size()));
            // Only the two opposite corner chunks are checked. A room with either corner unloaded
            // gets no effects this burst.
            if (!level.hasChunk(room.minX() >> 4, room.minZ() >> 4)
                    || !level.hasChunk(room.maxX() >> 4, room.maxZ() >> 4)) continue;
            BlockPos c = room.getCenter();
            // falling dust spread below the room's ceiling
            level.sendParticles(new BlockParticleOption(ParticleTypes.FALLING_DUST, t.shell()),
                    c.getX() + 0.5, room.maxY() + 0.8, c.getZ() + 0.5,
                    6 + (int) (progress * 20), room.getXSpan() / 3.0, 0.3, room.getZSpan() / 3.0, 0);
            // One crack sound per pass, on the first burst only.
            if (i == 0) {
                level.playSound(null, c, crackSound(t), SoundSource.BLOCKS,
                        0.6f + progress, 0.5f + r.nextFloat() * 0.3f);
            }
            // At most one wall cracks per pass. The burst count is never below 2, so i == 1 is
            // always reached.
            if (i == 1 && progress > WALL_CRACK_FRAC) crackWall(level, d, room, r);
            if (seen) {
                // A failed drop leaves wreckedLantern false, so a later burst in the same pass may
                // still try.
                if (!wreckedLantern && progress > LANTERN_FRAC && r.nextFloat() < LANTERN_FALL_CHANCE) {
                    wreckedLantern = dropLantern(level, d, room, r);
                }
                if (progress > CEILING_CRACK_FRAC) {
                    // Picks a column one block in from the room's edges, e.g. span 7 gives offsets
                    // 1..5. The max(1, ...) keeps the bound positive for rooms two or fewer blocks
                    // wide.
                    int x = room.minX() + 1 + r.nextInt(Math.max(1, room.getXSpan() - 2));
                    int z = room.minZ() + 1 + r.nextInt(Math.max(1, room.getZSpan() - 2));
                    // The ceiling is the layer just above the room box.
                    BlockPos ceiling = new BlockPos(x, room.maxY() + 1, z);
                    BlockState cur = level.getBlockState(ceiling);
                    if (!d.isPlayerPlaced(ceiling) && cur.isSolid() && !cur.is(Blocks.LADDER)) {
                        boolean rubble = progress > RUBBLE_FRAC
                                && r.nextInt(progress > RUBBLE_OFTEN_FRAC ? 2 : 3) == 0;
                        // Rubble falls only into air. A failed rubble roll or a blocked space
                        // below falls through to the 1-in-3 crack.
                        if (rubble && level.getBlockState(ceiling.below()).isAir()) {
                            FallingBlockEntity fall = FallingBlockEntity.fall(level, ceiling, t.rubble(r));
                            // Damage grows by 1 per block fallen, capped at 4.
                            fall.setHurtsEntities(RUBBLE_DAMAGE, RUBBLE_DAMAGE_MAX);
                            // The landed rubble leaves no item drop.
                            fall.dropItem = false;
                            level.playSound(null, ceiling, SoundEvents.STONE_FALL, SoundSource.BLOCKS, 1f, 0.6f);
                        } else if (r.nextInt(3) == 0) {
                            level.setBlock(ceiling, t.cracked(), Block.UPDATE_CLIENTS);
                        }
                    }
                }
            }
        }

        // past halfway, a deep rumble in every other two-second window
        if (progress > 0.5f && now % 40 < 20) {
            BlockPos centre = d.center();
            level.playSound(null, centre, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS,
                    0.5f + progress * 0.5f, 0.3f);
        }
    }

    /** Turns a random block in one of the room's walls into the theme's
     * cracked block. Player builds, block entities, ladders and natural
     * terrain are left alone. */
    private static void crackWall(ServerLevel level, DungeonState d, BoundingBox room, RandomSource r) {
        // The wall is taken one block outside the room box, on a random horizontal side. Height
        // runs from the room's bottom up to 4 above it.
        Direction side = Direction.from2DDataValue(r.nextInt(4));
        int x, z;
        if (side.getAxis() == Direction.Axis.X) {
            x = side == Direction.WEST ? room.minX() - 1 : room.maxX() + 1;
            z = room.minZ() + r.nextInt(room.getZSpan());
        } else {
            z = side == Direction.NORTH ? room.minZ() - 1 : room.maxZ() + 1;
            x = room.minX() + r.nextInt(room.getXSpan());
        }
        BlockPos pos = new BlockPos(x, room.minY() + r.nextInt(5), z);
        BlockState cur = level.getBlockState(pos);
        // Natural terrain is skipped so the cracking only affects the dungeon's own walls.
        if (d.isPlayerPlaced(pos) || !cur.isSolid() || cur.is(Blocks.LADDER)
                || cur.hasBlockEntity() || DungeonBuilder.natural(cur)) return;
        level.setBlock(pos, d.kind.theme.cracked(), Block.UPDATE_CLIENTS);
        level.playSound(null, pos, SoundEvents.STONE_HIT, SoundSource.BLOCKS,
                0.4f + r.nextFloat() * 0.3f, 0.5f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, cur),
                x + 0.5, pos.getY() + 0.5, z + 0.5, 6, 0.3, 0.3, 0.3, 0.05);
    }

    /** Breaks a random hanging lantern of the room loose: the chain above is
     * removed and the lantern drops as a falling block entity. True if
     * something actually came loose. */
    private static boolean dropLantern(ServerLevel level, DungeonState d, BoundingBox room, RandomSource r) {
        DungeonTheme t = d.kind.theme;
        List<BlockPos> spots = DungeonBuilder.lanternSpots(room, room.equals(d.bossRoom), t);
        // Expects lanternSpots to return at least one spot, since nextInt(0) throws.
        BlockPos pos = spots.get(r.nextInt(spots.size()));
        BlockState cur = level.getBlockState(pos);
        if (!(cur.getBlock() instanceof LanternBlock) || !cur.getValue(LanternBlock.HANGING)
                || d.isPlayerPlaced(pos)) return false;
        // first cut off the chain above (up to CHAIN_MAX links), stopping at
        // anything that isn't chain or was placed by a player
        for (int i = 1; i <= CHAIN_MAX; i++) {
            BlockPos link = pos.above(i);
            if (!level.getBlockState(link).is(Blocks.IRON_CHAIN) || d.isPlayerPlaced(link)) break;
            level.setBlock(link, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The falling entity starts at the lantern's position, taking the lantern's place.
        FallingBlockEntity.fall(level, pos, t.lantern(false));
        level.playSound(null, pos, SoundEvents.CHAIN_BREAK, SoundSource.BLOCKS, 0.8f, 0.7f);
        level.playSound(null, pos, SoundEvents.LANTERN_BREAK, SoundSource.BLOCKS, 0.8f, 0.7f);
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, Blocks.IRON_CHAIN.defaultBlockState()),
                pos.getX() + 0.5, pos.getY() + 1.0, pos.getZ() + 0.5, 10, 0.2, 0.4, 0.2, 0.05);
        return true;
    }

    private static SoundEvent crackSound(DungeonTheme t) {
        return switch (t) {
            case FORGE -> SoundEvents.NETHER_BRICKS_BREAK;
            case NEST -> SoundEvents.DEEPSLATE_BREAK;
            default -> SoundEvents.STONE_BREAK;
        };
    }

    /**
     * Teleports players inside the dungeon to the exit spot in front of the
     * entrance.
     *
     * Without {@code deadline} — only players below the origin are moved.
     *
     * With {@code deadline} — players up to {@link #EVACUATE_ABOVE} blocks
     * above the origin are moved too, everyone nearby gets the "collapsed"
     * toast, title, client event and shake, and the final burst plays.
     * Returns whoever was carried out.
     */
    public static List<ServerPlayer> evacuate(ServerLevel level, DungeonState d, boolean deadline) {
        List<ServerPlayer> out = new ArrayList<>();
        BlockPos surface = exitSpot(level, d);
        // at the deadline a few blocks above the origin still count as inside;
        // otherwise only players below the origin
        int ceiling = d.origin.getY() + (deadline ? EVACUATE_ABOVE : -1);
        for (ServerPlayer p : level.players()) {
            BlockPos pos = p.blockPosition();
            if (p.isSpectator() || !d.playerInside(pos) || pos.getY() > ceiling) continue;
            // portal swirl and sound where the player stood, then out — on the surface
            level.sendParticles(ParticleTypes.PORTAL, p.getX(), p.getY() + 1.0, p.getZ(),
                    30, 0.4, 0.8, 0.4, 0.2);
            level.playSound(null, pos, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.7f);
            p.teleportTo(surface.getX() + 0.5, surface.getY(), surface.getZ() + 0.5);
            // Clears fall distance gathered underground so the teleport doesn't end in fall
            // damage.
            p.resetFallDistance();
            level.playSound(null, surface, SoundEvents.ENDERMAN_TELEPORT, SoundSource.PLAYERS, 1f, 0.7f);
            out.add(p);
        }
        // Mid-countdown evacuations stay quiet; only the deadline call notifies players and plays
        // the burst.
        if (!deadline) return out;

        // the dungeon is gone — tell everyone in a wide radius
        Component title = Component.translatable("elnofen.dungeon.toast.collapsed");
        Component text = Component.translatable("elnofen.dungeon.toast.collapsed.text",
                d.displayName());
        // Wider radius than the countdown messages, 48 against 16, so players near the outside
        // also hear of it.
        for (ServerPlayer p : playersInside(level, d, 48)) {
            Network.toast(p, Network.TOAST_DANGER, title, text);
            DungeonNet.titles(p, title, text, 5, 50, 15);
            DungeonNet.send(p, new DungeonNet.S2CDungeonEvent(
                    d.id, 14, d.displayName(), surface));
            Fx.shake(p, 1f, 50);
        }
        burst(level, d, surface);
        return out;
    }

    /** A free spot two blocks out in front of the entrance, falling back to
     * the surface height at that column. */
    public static BlockPos exitSpot(ServerLevel level, DungeonState d) {
        var facing = d.facingDir();
        // Without an entrance the doorway is taken 2 blocks out from the origin, so the exit ends
        // up 4 blocks out.
        BlockPos doorway = d.entrance != null ? d.entrance : d.origin.relative(facing, 2);
        BlockPos near = doorway.relative(facing, 2);
        BlockPos free = ColonyManager.freeSpotNear(level, near, 4);
        // If freeSpotNear finds nothing, the fallback uses the top of that column by the
        // motion-blocking, leaves-ignoring heightmap.
        if (free != null) return free;
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.getX(), near.getZ());
        return new BlockPos(near.getX(), y, near.getZ());
    }

    /** Explosion, smoke and dust at the exit, plus a dust cloud and sound in
     * every loaded room. */
    private static void burst(ServerLevel level, DungeonState d, BlockPos exit) {
        BlockParticleOption dust = new BlockParticleOption(ParticleTypes.BLOCK, d.kind.theme.shell());
        level.playSound(null, exit, SoundEvents.GENERIC_EXPLODE.value(), SoundSource.BLOCKS, 2f, 0.5f);
        level.sendParticles(ParticleTypes.EXPLOSION_EMITTER,
                exit.getX() + 0.5, exit.getY() + 1.0, exit.getZ() + 0.5, 1, 0.0, 0.0, 0.0, 0.0);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                exit.getX() + 0.5, exit.getY() + 1.0, exit.getZ() + 0.5, 40, 2.0, 1.0, 2.0, 0.02);
        for (BoundingBox room : d.rooms) {
            // Only the room's minimum corner chunk is checked here.
            if (!level.hasChunk(room.minX() >> 4, room.minZ() >> 4)) continue;
            BlockPos c = room.getCenter();
            level.sendParticles(dust, c.getX() + 0.5, c.getY() + 1.0, c.getZ() + 0.5, 60,
                    room.getXSpan() / 2.0, 1.5, room.getZSpan() / 2.0, 0.1);
            level.playSound(null, c, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.BLOCKS, 1.5f, 0.4f);
        }
    }

    /** Fills the doorway (both blocks) with the theme's shell block. */
    public static void sealDoor(ServerLevel level, DungeonState d) {
        if (d.entrance == null) return;
        if (!level.hasChunk(d.entrance.getX() >> 4, d.entrance.getZ() >> 4)) return;
        BlockState body = d.kind.theme.shell();
        // Both the entrance block and the one above it are filled, covering a two-high doorway.
        // Player-placed blocks in it are kept.
        for (BlockPos p : new BlockPos[]{d.entrance, d.entrance.above()}) {
            if (!d.isPlayerPlaced(p)) level.setBlock(p, body, Block.UPDATE_CLIENTS);
        }
        level.playSound(null, d.entrance, SoundEvents.IRON_DOOR_CLOSE, SoundSource.BLOCKS, 1f, 0.5f);
    }

    /** Smashes the gatehouse around the origin: blocks turn into air,
     * falling rubble or cracked blocks, more so near the roof. The sign, the
     * entrance and player builds are spared. Ends with dust, smoke and sound. */
    public static void wreckGatehouse(ServerLevel level, DungeonState d) {
        if (d.entrance == null) return;
        if (!level.hasChunk(d.origin.getX() >> 4, d.origin.getZ() >> 4)) return;
        RandomSource r = level.getRandom();
        DungeonTheme t = d.kind.theme;
        BlockPos banner = DungeonBuilder.signPos(d.entrance, d.facingDir());
        // 5 by 5 columns over 6 layers, from the origin's Y to 5 above it.
        int radius = 2;
        int groundY = d.origin.getY();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        int smashed = 0;
        // Goes top down, so a roof block's air check below sees the layer beneath as it stood
        // before this pass touched it.
        for (int dy = 5; dy >= 0; dy--) {
            for (int dx = -radius; dx <= radius; dx++) {
                for (int dz = -radius; dz <= radius; dz++) {
                    pos.set(d.origin.getX() + dx, groundY + dy, d.origin.getZ() + dz);
                    // the sign, the entrance itself and player builds are left alone
                    if (pos.equals(banner) || pos.equals(d.entrance)
                            || pos.equals(d.entrance.above()) || d.isPlayerPlaced(pos)) continue;
                    BlockState cur = level.getBlockState(pos);
                    if (cur.isAir() || DungeonBuilder.natural(cur)) continue;
                    // signs are not touched
                    if (cur.is(BlockTags.SIGNS) || cur.is(BlockTags.WALL_SIGNS)) continue;

                    // Non-solid blocks are always removed, without a roll.
                    if (!cur.isSolid()) { // doors, torches, fences, plants are simply removed
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        smashed++;
                        continue;
                    }
                    // Layers 3 to 5 count as roof. Over air, a roof block becomes rubble at 45%,
                    // air at 25%, cracked at 20% and holds at 10%. Elsewhere in the roof the odds
                    // are air 70%, cracked 20%, hold 10%.
                    boolean top = dy >= 3;
                    int roll = r.nextInt(100);
                    if (top && roll < 45 && level.getBlockState(pos.below()).isAir()) {
                        // roof blocks over air come down as rubble
                        FallingBlockEntity.fall(level, pos, t.rubble(r));
                        smashed++;
                    } else if (roll < (top ? 70 : dy >= 2 ? 40 : 20)) {
                        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
                        smashed++;
                    } else if (roll < (top ? 90 : 60)) {
                        level.setBlock(pos, t.cracked(), Block.UPDATE_CLIENTS);
                        smashed++;
                    }
                    // else — the block holds
                }
            }
        }

        BlockPos origin = d.origin.above();
        level.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, t.shell()),
                origin.getX() + 0.5, origin.getY() + 1.0, origin.getZ() + 0.5,
                80, 2.0, 1.5, 2.0, 0.15);
        level.sendParticles(ParticleTypes.CAMPFIRE_COSY_SMOKE,
                origin.getX() + 0.5, origin.getY() + 2.0, origin.getZ() + 0.5,
                30, 2.0, 1.0, 2.0, 0.02);
        level.playSound(null, origin, SoundEvents.STONE_FALL, SoundSource.BLOCKS, 2f, 0.5f);
        // The heavier sound plays only if at least one block changed.
        if (smashed > 0) {
            level.playSound(null, origin, SoundEvents.WITHER_BREAK_BLOCK, SoundSource.BLOCKS, 1.5f, 0.4f);
        }
    }

    /** The part of the bounds from their bottom up to one block below the
     * origin (never below the bounds' own bottom). */
    public static BoundingBox fillBox(DungeonState d) {
        BoundingBox b = d.bounds;
        // With bounds from Y 40 and the origin at Y 64, the box covers Y 40 to 63. If the origin
        // is at or below the bounds' bottom, the box is the single bottom layer.
        int bottom = Math.max(b.minY(), d.origin.getY() - 1);
        return new BoundingBox(b.minX(), b.minY(), b.minZ(), b.maxX(), bottom, b.maxZ());
    }

    /** Writes "sealed" on the last line of the entrance sign and turns it gray. No sign entity — nothing happens. */
    public static void markSign(ServerLevel level, DungeonState d) {
        if (d.entrance == null) return;
        BlockPos pos = DungeonBuilder.signPos(d.entrance, d.facingDir());
        if (!level.hasChunk(pos.getX() >> 4, pos.getZ() >> 4)) return;
        if (!(level.getBlockEntity(pos) instanceof SignBlockEntity sign)) return;
        sign.updateText(txt -> txt
                .setMessage(3, Component.translatable("elnofen.dungeon.sign.sealed"))
                .setColor(DyeColor.GRAY), true);
    }

    /** Eight-point compass direction from {@code from} to {@code towards}. */
    public static Component directionName(BlockPos from, BlockPos towards) {
        // atan2 takes dz first. In world coordinates +Z is south, so 90 degrees maps to south.
        double ang = Mth.atan2(towards.getZ() - from.getZ(), towards.getX() - from.getX());
        // Rounds to the nearest octant, so each covers 22.5 degrees either way. floorMod maps
        // negative angles to the upper octants, e.g. -1 to 7 (ne) and -4 to 4 (w). Example: 10
        // east and 10 south gives 45 degrees, octant 1, se.
        int octant = Math.floorMod((int) Math.round(ang / (Math.PI / 4)), 8);
        String key = switch (octant) {
            case 0 -> "e";
            case 1 -> "se";
            case 2 -> "s";
            case 3 -> "sw";
            case 4 -> "w";
            case 5 -> "nw";
            case 6 -> "n";
            default -> "ne";
        };
        return Component.translatable("elnofen.dungeon.dir." + key);
    }

    /** Seconds -> m:ss for the countdown. */
    public static String clock(int seconds) {
        // 90 seconds gives "1:30", and 5 gives "0:05".
        return String.format("%d:%02d", seconds / 60, seconds % 60);
    }
}
