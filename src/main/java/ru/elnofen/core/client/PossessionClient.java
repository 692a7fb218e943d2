package ru.elnofen.core.client;

import net.minecraft.client.CameraType;
import net.minecraft.client.Minecraft;

import org.jspecify.annotations.Nullable;

import ru.elnofen.core.entity.WarVillager;
import ru.elnofen.core.realm.RealmNet;

/**
 * Клиентская половина possession: пакет S2CPossession переключает камеру на
 * вид от третьего лица, прежний тип камеры восстанавливается при сходе.
 * Здесь же - прыжок тела при зажатом jump.
 */
public final class PossessionClient {

    private PossessionClient() {
    }

    private static boolean active;
    private static int bodyId;
    /** Тип камеры до вселения в тело - куда вернуться на сходе. */
    @Nullable
    private static CameraType previous;

    public static void apply(RealmNet.S2CPossession msg) {
        Minecraft mc = Minecraft.getInstance();
        if (msg.active()) {
            // The camera is remembered only on the first activation. A repeated active packet for
            // a new body must not overwrite it with THIRD_PERSON_BACK.
            if (!active) {
                previous = mc.options.getCameraType();
                mc.options.setCameraType(CameraType.THIRD_PERSON_BACK);
            }
            active = true;
            bodyId = msg.villagerId();
        } else {
            clear();
        }
    }

    public static boolean active() {
        return active;
    }

    /** Едет ли локальный игрок на этом одержимом теле. */
    public static boolean ridden(WarVillager v) {
        Minecraft mc = Minecraft.getInstance();
        return v.isPossessed() && mc.player != null && v.getFirstPassenger() == mc.player;
    }

    /**
     * Тик possession: сброс, если игрока нет, иначе прыжок тела при зажатом
     * jump, пока не открыт экран.
     */
    public static void tick() {
        if (!active) {
            return;
        }
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            clear(); // страховка: отключился, не дождавшись выкидывания
        } else if (mc.player.getVehicle() instanceof WarVillager v
                && v.isPossessed() && mc.gui.screen() == null && mc.options.keyJump.isDown()) {
            v.riderJump();
        }
    }

    public static void clear() {
        if (active && previous != null) {
            Minecraft mc = Minecraft.getInstance();
            // The old camera is restored only if the player hasn't switched views themselves while
            // possessing.
            if (mc.options.getCameraType() == CameraType.THIRD_PERSON_BACK) {
                mc.options.setCameraType(previous);
            }
        }
        active = false;
        bodyId = 0;
        previous = null;
    }
}
