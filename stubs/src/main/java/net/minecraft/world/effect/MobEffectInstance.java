// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;

/** An effect on an entity: level (amplifier), ticks left, and display flags. */
public class MobEffectInstance {
    public static final int INFINITE_DURATION = -1;
    private final Holder<MobEffect> effect;
    private int duration, amplifier;
    private final boolean ambient, visible, showIcon;

    public MobEffectInstance(Holder<MobEffect> effect) { this(effect, 0, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration) { this(effect, duration, 0); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier) { this(effect, duration, amplifier, false, true); }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible) {
        this(effect, duration, amplifier, ambient, visible, visible);
    }
    public MobEffectInstance(Holder<MobEffect> effect, int duration, int amplifier, boolean ambient, boolean visible, boolean showIcon) {
        this.effect = effect;
        this.duration = duration;
        this.amplifier = amplifier;
        this.ambient = ambient;
        this.visible = visible;
        this.showIcon = showIcon;
    }
    public MobEffectInstance(MobEffectInstance o) { this(o.effect, o.duration, o.amplifier, o.ambient, o.visible, o.showIcon); }

    public Holder<MobEffect> getEffect() { return effect; }
    public int getDuration() { return duration; }
    public int getAmplifier() { return amplifier; }
    public boolean isAmbient() { return ambient; }
    public boolean isVisible() { return visible; }
    public boolean showIcon() { return showIcon; }
    public boolean isInfiniteDuration() { return duration == INFINITE_DURATION; }
    public boolean endsWithin(int ticks) { return !isInfiniteDuration() && duration <= ticks; }
    public boolean is(Holder<MobEffect> e) { return effect.equals(e); }

    /** Takes over a stronger or longer instance of the same effect; true if anything changed. */
    public boolean update(MobEffectInstance o) {
        // Unlike Minecraft, which keeps a replaced weaker but longer instance hidden to resume
        // later and also updates the ambient, visible and icon flags, this stub drops the old
        // duration and keeps its flags.
        boolean changed = false;
        if (o.amplifier > amplifier) { amplifier = o.amplifier; duration = o.duration; changed = true; }
        else if (o.amplifier == amplifier && (o.isInfiniteDuration() || (!isInfiniteDuration() && o.duration > duration))) {
            duration = o.duration; changed = true;
        }
        return changed;
    }

    /** Counts down one tick; false once the effect has run out. */
    public boolean tick() {
        // Unlike Minecraft's tick, which also runs the effect's periodic action on the entity,
        // this stub only counts down.
        if (isInfiniteDuration()) return true;
        if (duration > 0) duration--;
        return duration > 0;
    }

    public void applyModifiers(LivingEntity e) {
        for (MobEffect.Mod m : effect.value().mods) {
            AttributeInstance a = e.getAttribute(m.attribute());
            if (a != null) a.addOrUpdateTransientModifier(m.at(amplifier));
        }
    }
    public void removeModifiers(LivingEntity e) {
        for (MobEffect.Mod m : effect.value().mods) {
            AttributeInstance a = e.getAttribute(m.attribute());
            if (a != null) a.removeModifier(m.id());
        }
    }
    @Override public String toString() { return effect.value() + " x" + (amplifier + 1) + ", " + duration; }
}
