// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.decoration;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;

/** An armour stand: a living entity that wears equipment and does nothing. */
public class ArmorStand extends LivingEntity {
    private boolean showArms, small, noBasePlate;

    public ArmorStand(EntityType<? extends ArmorStand> type, Level level) { super(type, level); }
    public ArmorStand(Level level, double x, double y, double z) {
        this(EntityTypes.ARMOR_STAND, level);
        setPos(x, y, z);
    }

    public boolean showArms() { return showArms; }
    public void setShowArms(boolean b) { showArms = b; }
    public boolean isSmall() { return small; }
    public void setSmall(boolean b) { small = b; }
    public void setNoBasePlate(boolean b) { noBasePlate = b; }
    @Override public boolean isPushable() { return false; }
}
