// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.player;

import com.mojang.authlib.GameProfile;
import java.util.OptionalInt;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.ContainerUser;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.player.AttackEntityEvent;
import net.minecraftforge.event.entity.player.PlayerInteractEvent;
import net.minecraftforge.event.entity.player.PlayerWakeUpEvent;
import org.jspecify.annotations.Nullable;

/** A player: profile, inventory (whose selected slot is the main hand), abilities, food, experience and menus. */
public abstract class Player extends LivingEntity implements ContainerUser {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public int experienceLevel, totalExperience;
    public float experienceProgress;
    public @Nullable AbstractContainerMenu containerMenu;
    private int containerCounter;

    protected Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
    }

    public static AttributeSupplier.Builder createAttributes() {
        return LivingEntity.createLivingAttributes().add(Attributes.ATTACK_DAMAGE, 1.0).add(Attributes.MOVEMENT_SPEED, 0.1)
                .add(Attributes.ATTACK_SPEED).add(Attributes.LUCK).add(Attributes.BLOCK_INTERACTION_RANGE).add(Attributes.BLOCK_BREAK_SPEED);
    }

    public GameProfile getGameProfile() { return gameProfile; }
    @Override public Component getName() { return Component.literal(gameProfile.name()); }
    public Inventory getInventory() { return inventory; }
    public Abilities getAbilities() { return abilities; }
    public FoodData getFoodData() { return foodData; }
    public boolean isCreative() { return abilities.instabuild; }
    /**
     * Fixed false here; in the game it is true in spectator mode.
     */
    @Override public boolean isSpectator() { return false; }
    @Override public LivingEntity getLivingEntity() { return this; }
    /**
     * The actionBar flag is ignored, so the text goes to chat as a system message.
     */
    public void displayClientMessage(Component message, boolean actionBar) { sendSystemMessage(message); }
    public void giveExperienceLevels(int levels) { experienceLevel = Math.max(0, experienceLevel + levels); }
    /**
     * Unlike the game, leftover progress is not rescaled to the next level's need and negative
     * points never lower the level.
     */
    public void giveExperiencePoints(int points) {
        totalExperience += points;
        experienceProgress += points / (float) getXpNeededForNextLevel();
        while (experienceProgress >= 1.0f) { experienceProgress -= 1.0f; experienceLevel++; }
    }
    public int getXpNeededForNextLevel() {
        return experienceLevel >= 30 ? 112 + (experienceLevel - 30) * 9 : experienceLevel >= 15 ? 37 + (experienceLevel - 15) * 5 : 7 + experienceLevel * 2;
    }

    // the selected hotbar slot is the main hand; the rest of the equipment is kept by LivingEntity
    @Override public ItemStack getItemBySlot(EquipmentSlot slot) {
        return slot == EquipmentSlot.MAINHAND ? inventory.getSelectedItem() : super.getItemBySlot(slot);
    }
    @Override public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        if (slot == EquipmentSlot.MAINHAND) { inventory.setItem(inventory.getSelectedSlot(), stack); syncEquipment(slot); }
        else super.setItemSlot(slot, stack);
    }

    @Override public boolean isNoGravity() { return super.isNoGravity() || abilities.flying; }
    /** A dead player waits to be respawned by the server instead of being removed. */
    @Override protected void tickDeath() { deathTime++; }
    @Override public void tick() {
        super.tick();
        // Only the Post event is fired, and only on the server, whereas Forge fires Pre and Post
        // on both sides.
        if (!level().isClientSide()) TickEvent.PlayerTickEvent.Post.BUS.post(new TickEvent.PlayerTickEvent.Post(this));
    }
    @Override public void stopSleeping() {
        if (isSleeping()) PlayerWakeUpEvent.BUS.post(new PlayerWakeUpEvent(this, true, true));
        super.stopSleeping();
    }

    /** Throws the stack in front of the player. */
    public @Nullable ItemEntity drop(ItemStack stack, boolean throwRandomly) {
        // throwRandomly is ignored; in the game it scatters the item in a random direction.
        if (stack.isEmpty() || !(level() instanceof ServerLevel sl)) return null;
        ItemEntity item = new ItemEntity(sl, getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        item.setDeltaMovement(getLookAngle().scale(0.3));
        sl.addFreshEntity(item);
        return item;
    }

    /** Closes the menu open before, then opens the provider's. */
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != null) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        containerMenu = provider.createMenu(containerCounter, inventory, this);
        return containerMenu == null ? OptionalInt.empty() : OptionalInt.of(containerCounter);
    }
    /** The menu is told it is closed (removed), then the player has none open. */
    public void closeContainer() {
        if (containerMenu != null) containerMenu.removed(this);
        containerMenu = null;
    }

    /** A melee hit with the attack damage attribute, after Forge's AttackEntityEvent. */
    public void attack(Entity target) {
        if (!(level() instanceof ServerLevel sl) || !target.isAttackable() || target.skipAttackInteraction(this)) return;
        if (AttackEntityEvent.BUS.post(new AttackEntityEvent(this, target))) return;
        // Only the attribute counts here: no critical hits, sweeps, knockback, enchantment bonus
        // or attack cooldown as in the game.
        float dmg = (float) getAttributeValue(Attributes.ATTACK_DAMAGE);
        if (target.hurtServer(sl, damageSources().playerAttack(this), dmg)) setLastHurtMob(target);
        swing(InteractionHand.MAIN_HAND);
    }

    /** A right click on an entity: Forge's EntityInteractSpecific first, then the entity's own interact. */
    public InteractionResult interactOn(Entity target, InteractionHand hand) {
        Vec3 local = target.position().subtract(position());
        if (PlayerInteractEvent.EntityInteractSpecific.BUS.post(new PlayerInteractEvent.EntityInteractSpecific(this, hand, target, local)))
            return InteractionResult.PASS;
        return target.interact(this, hand);
    }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (abilities.invulnerable && !source.is(net.minecraft.world.damagesource.DamageTypes.FELL_OUT_OF_WORLD)) return false;
        return super.hurtServer(level, source, amount);
    }
    @Override protected void dropEquipment(ServerLevel level) {
        // The keepInventory game rule is not checked, so everything always drops.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            ItemStack s = inventory.removeItemNoUpdate(i);
            if (!s.isEmpty()) drop(s, true);
        }
    }
}
