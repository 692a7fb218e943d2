// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.entity.ai.sensing;

import java.util.function.Supplier;

/** Makes a new sensor for each brain. */
public class SensorType<U extends Sensor<?>> {
    public static final SensorType<NearestLivingEntitySensor> NEAREST_LIVING_ENTITIES = new SensorType<>(NearestLivingEntitySensor::new);
    public static final SensorType<PlayerSensor> NEAREST_PLAYERS = new SensorType<>(PlayerSensor::new);
    public static final SensorType<HurtBySensor> HURT_BY = new SensorType<>(HurtBySensor::new);
    public static final SensorType<NearestItemSensor> NEAREST_ITEMS = new SensorType<>(NearestItemSensor::new);

    private final Supplier<U> factory;

    public SensorType(Supplier<U> factory) {
        this.factory = factory;
    }

    public U create() {
        return factory.get();
    }
}
