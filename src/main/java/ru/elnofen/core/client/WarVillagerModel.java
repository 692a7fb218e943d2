package ru.elnofen.core.client;

import net.minecraft.client.model.HumanoidModel;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.entity.ArmorModelSet;

/**
 * Modelo del War Villager: cuerpo de aldeano (cabeza con nariz, sombrero con ala, tunica) sobre la
 * piel 64x64 de aldeano, pero con dos brazos sueltos para que el renderer pueda darles poses.
 * Las partes llevan los nombres humanoides, asi que sirve tambien para las capas de armadura.
 */
public class WarVillagerModel extends HumanoidModel<WarVillagerRenderState> {

    public WarVillagerModel(ModelPart root) {
        super(root);
    }

    /** Malla completa, con sombrero. */
    public static LayerDefinition createBodyLayer() {
        return LayerDefinition.create(mesh(true), 64, 64);
    }

    /** La misma malla sin sombrero, para la capa de profesion. */
    public static LayerDefinition createNoHatLayer() {
        return LayerDefinition.create(mesh(false), 64, 64);
    }

    /** Armadura a la medida del aldeano, sobre la textura de armadura 64x32; las grebas van mas ceñidas. */
    public static ArmorModelSet<LayerDefinition> createArmorLayerSet() {
        return new ArmorModelSet<>(armor(1.0F), armor(1.0F), armor(0.5F), armor(1.0F));
    }

    private static MeshDefinition mesh(boolean hat) {
        CubeDeformation g = CubeDeformation.NONE;
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        // Cabeza de 10 de alto; la nariz cuelga delante. El sombrero es hijo de la cabeza aunque
        // este vacio, porque HumanoidModel lo busca ahi.
        PartDefinition head = root.addOrReplaceChild("head", box(0, 0, -4, -10, -4, 8, 10, 8, g), PartPose.ZERO);
        head.addOrReplaceChild("nose", box(24, 0, -1, -2, -6, 2, 4, 2, g), PartPose.offset(0, -2, 0));
        PartDefinition hatPart = head.addOrReplaceChild("hat",
                hat ? box(32, 0, -4, -10, -4, 8, 10, 8, g.extend(0.5F)) : CubeListBuilder.create(), PartPose.ZERO);
        if (hat) {
            // El ala es una placa de 16x16 tumbada a la altura de la frente.
            hatPart.addOrReplaceChild("hat_rim", box(30, 47, -8, -8, -6, 16, 16, 1, g),
                    new PartPose(0, 0, 0, (float) -Math.PI / 2, 0, 0));
        }
        // Torso y, encima, la tunica hasta las rodillas.
        root.addOrReplaceChild("body", box(16, 20, -4, 0, -3, 8, 12, 6, g), PartPose.ZERO)
                .addOrReplaceChild("robe", box(0, 38, -4, 0, -3, 8, 20, 6, g.extend(0.5F)), PartPose.ZERO);
        limbs(root, 44, 22, 0, 22, g);
        return mesh;
    }

    private static LayerDefinition armor(float grow) {
        CubeDeformation g = new CubeDeformation(grow);
        MeshDefinition mesh = new MeshDefinition();
        PartDefinition root = mesh.getRoot();
        root.addOrReplaceChild("head", box(0, 0, -4, -10, -4, 8, 10, 8, g), PartPose.ZERO)
                .addOrReplaceChild("hat", box(32, 0, -4, -10, -4, 8, 10, 8, g.extend(0.5F)), PartPose.ZERO);
        root.addOrReplaceChild("body", box(16, 16, -4, 0, -3, 8, 12, 6, g), PartPose.ZERO);
        limbs(root, 40, 16, 0, 16, g);
        return LayerDefinition.create(mesh, 64, 32);
    }

    /** Brazos cortos de aldeano colgando de los hombros y piernas bajo la tunica; los izquierdos en espejo. */
    private static void limbs(PartDefinition root, int armU, int armV, int legU, int legV, CubeDeformation g) {
        root.addOrReplaceChild("right_arm", box(armU, armV, -3, -2, -2, 4, 8, 4, g), PartPose.offset(-5, 2, 0));
        root.addOrReplaceChild("left_arm", CubeListBuilder.create().texOffs(armU, armV).mirror()
                .addBox(-1, -2, -2, 4, 8, 4, g), PartPose.offset(5, 2, 0));
        root.addOrReplaceChild("right_leg", box(legU, legV, -2, 0, -2, 4, 12, 4, g), PartPose.offset(-2, 12, 0));
        root.addOrReplaceChild("left_leg", CubeListBuilder.create().texOffs(legU, legV).mirror()
                .addBox(-2, 0, -2, 4, 12, 4, g), PartPose.offset(2, 12, 0));
    }

    private static CubeListBuilder box(int u, int v, float x, float y, float z, float w, float h, float d,
                                       CubeDeformation g) {
        return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, w, h, d, g);
    }
}
