// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.renderer.entity.layers.CustomHeadLayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.HumanoidArm;

/** A mob with a humanoid model: an adult and a baby model, and arm poses taken from the mob. */
public abstract class HumanoidMobRenderer<T extends net.minecraft.world.entity.Mob, S extends net.minecraft.client.renderer.entity.state.HumanoidRenderState, M extends net.minecraft.client.model.HumanoidModel<S>> extends MobRenderer<T, S, M> {
    /**
     * This model is stored but never drawn: the adult model is always submitted, where Minecraft
     * swaps to the baby model for a baby state.
     */
    protected final M babyModel;
    protected final CustomHeadLayer.Transforms headTransforms;

    protected HumanoidMobRenderer(EntityRendererProvider.Context context, M model, M babyModel, float shadowRadius,
                                  CustomHeadLayer.Transforms headTransforms) {
        super(context, model, shadowRadius);
        this.babyModel = babyModel;
        this.headTransforms = headTransforms;
    }

    @Override
    public void extractRenderState(T entity, S state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        state.rightArmPose = getArmPose(entity, HumanoidArm.RIGHT);
        state.leftArmPose = getArmPose(entity, HumanoidArm.LEFT);
        state.headEquipment = entity.getItemBySlot(EquipmentSlot.HEAD).copy();
        state.chestEquipment = entity.getItemBySlot(EquipmentSlot.CHEST).copy();
        state.legsEquipment = entity.getItemBySlot(EquipmentSlot.LEGS).copy();
        state.feetEquipment = entity.getItemBySlot(EquipmentSlot.FEET).copy();
    }

    protected HumanoidModel.ArmPose getArmPose(T mob, HumanoidArm arm) { return HumanoidModel.ArmPose.EMPTY; }
}
