// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity;

import net.minecraft.world.level.Level;

/** A mob with an age: negative while a baby, counting up to 0 (adult). */
public abstract class AgeableMob extends PathfinderMob {
    private int age;

    protected AgeableMob(EntityType<? extends AgeableMob> type, Level level) { super(type, level); }

    public int getAge() { return age; }
    public void setAge(int a) { age = a; }
    @Override public boolean isBaby() { return age < 0; }
    public void setBaby(boolean baby) { setAge(baby ? -24000 : 0); }
    /** Grows a baby by the given seconds (20 ticks each). */
    public void ageUp(int seconds) { if (age < 0) setAge(Math.min(0, age + seconds * 20)); }

    @Override public void aiStep() {
        super.aiStep();
        if (isAlive() && !level().isClientSide()) {
            if (age < 0) age++;
            else if (age > 0) age--;
        }
    }
}
