// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.animal;

import net.minecraft.world.entity.AgeableMob;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** A breedable animal; farm animals without a class of their own use {@link Plain}. */
public abstract class Animal extends AgeableMob {
    private int inLove;
    private @Nullable Player loveCause;

    protected Animal(EntityType<? extends Animal> type, Level level) { super(type, level); }

    public boolean canFallInLove() { return inLove <= 0; }
    public void setInLove(@Nullable Player player) { inLove = 600; loveCause = player; }
    public boolean isInLove() { return inLove > 0; }
    public void resetLove() { inLove = 0; }
    public int getInLoveTime() { return inLove; }

    @Override public void aiStep() {
        super.aiStep();
        if (inLove > 0) inLove--;
    }

    /** Cow, sheep, pig, chicken, rabbit: an animal with no behaviour of its own here. */
    public static class Plain extends Animal {
        public Plain(EntityType<? extends Plain> type, Level level) { super(type, level); }
    }
}
