// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.client.model;

import net.minecraft.client.model.geom.ModelPart;

/**
 * A two-armed, two-legged model: the parts head (with child hat), body, arms and legs. Posed by
 * the head's pitch and each arm's pose; no walking or swimming animation.
 */
public class HumanoidModel<T extends net.minecraft.client.renderer.entity.state.HumanoidRenderState> extends EntityModel<T> {
    private static final float DEG = (float) Math.PI / 180.0F;
    public final ModelPart head;
    public final ModelPart hat;
    public final ModelPart body;
    public final ModelPart rightArm;
    public final ModelPart leftArm;
    public final ModelPart rightLeg;
    public final ModelPart leftLeg;

    public HumanoidModel(ModelPart root) {
        super(root);
        head = root.getChild("head");
        hat = head.getChild("hat");
        body = root.getChild("body");
        rightArm = root.getChild("right_arm");
        leftArm = root.getChild("left_arm");
        rightLeg = root.getChild("right_leg");
        leftLeg = root.getChild("left_leg");
    }

    @Override
    public void setupAnim(T state) {
        super.setupAnim(state);
        head.xRot = state.xRot * DEG;
        // As for a right-handed mob: the right arm last, so a bow held in it poses both arms.
        poseArm(state.leftArmPose, false);
        poseArm(state.rightArmPose, true);
    }

    /** The game's arm poses; a crossbow being charged is left at rest here. */
    private void poseArm(ArmPose pose, boolean right) {
        ModelPart arm = right ? rightArm : leftArm;
        switch (pose) {
            case ITEM -> {
                arm.xRot = arm.xRot * 0.5F - (float) Math.PI / 10.0F;
                arm.yRot = 0.0F;
            }
            case BLOCK -> {
                arm.xRot = arm.xRot * 0.5F - 0.9424779F + Math.clamp(head.xRot, -1.3962634F, 0.43633232F);
                arm.yRot = (right ? -30.0F : 30.0F) * DEG;
            }
            case BOW_AND_ARROW -> {
                rightArm.yRot = -0.1F + head.yRot - (right ? 0.0F : 0.4F);
                leftArm.yRot = 0.1F + head.yRot + (right ? 0.4F : 0.0F);
                rightArm.xRot = leftArm.xRot = -(float) Math.PI / 2.0F + head.xRot;
            }
            default -> { }
        }
    }

    public void setAllVisible(boolean visible) {
        head.visible = hat.visible = body.visible = visible;
        rightArm.visible = leftArm.visible = rightLeg.visible = leftLeg.visible = visible;
    }

    /** How an arm is held. */
    public enum ArmPose {
        EMPTY, ITEM, BLOCK, BOW_AND_ARROW, CROSSBOW_CHARGE
    }
}
