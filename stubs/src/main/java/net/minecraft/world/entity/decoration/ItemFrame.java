// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.decoration;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An item frame hung on the face of a block; it holds one item. */
public class ItemFrame extends Entity {
    private BlockPos pos = BlockPos.ZERO;
    private Direction direction = Direction.SOUTH;
    private ItemStack item = ItemStack.EMPTY;

    public ItemFrame(EntityType<? extends ItemFrame> type, Level level) { super(type, level); setNoGravity(true); }
    public ItemFrame(Level level, BlockPos pos, Direction direction) {
        this(EntityTypes.ITEM_FRAME, level);
        this.pos = pos;
        this.direction = direction;
        setPos(pos.getX() + 0.5 - direction.getStepX() * 0.46875, pos.getY() + 0.5 - direction.getStepY() * 0.46875,
                pos.getZ() + 0.5 - direction.getStepZ() * 0.46875);
    }

    public BlockPos getPos() { return pos; }
    public Direction getDirection() { return direction; }
    /** True while the block it hangs on is solid and its own spot is free. */
    public boolean survives() {
        return level().getBlockState(pos.relative(direction.getOpposite())).isSolid() && !level().getBlockState(pos).isSolid();
    }
    public ItemStack getItem() { return item; }
    public void setItem(ItemStack stack) { setItem(stack, true); }
    /**
     * The update flag is ignored here, whereas Minecraft uses it to notify the neighbouring blocks
     * when the framed item changes.
     */
    public void setItem(ItemStack stack, boolean update) { item = stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1); }
    @Override public void tick() { super.tick(); if (tickCount % 100 == 0 && !level().isClientSide() && !survives()) discard(); }

    @Override protected void addAdditionalSaveData(ValueOutput output) {
        output.putLong("Tile", pos.asLong());
        output.store("Facing", Direction.CODEC, direction);
        if (!item.isEmpty()) output.store("Item", ItemStack.CODEC, item);
    }
    @Override protected void readAdditionalSaveData(ValueInput input) {
        pos = BlockPos.of(input.getLongOr("Tile", 0L));
        direction = input.read("Facing", Direction.CODEC).orElse(Direction.SOUTH);
        item = input.read("Item", ItemStack.CODEC).orElse(ItemStack.EMPTY);
    }
}
