// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraftforge.common;

public class ForgeConfigSpec {
    public static class BooleanValue extends ConfigValue<Boolean> {
    }
    public static class Builder {
    }
    public static class DoubleValue extends ConfigValue<Double> {
    }
    public static class EnumValue<T extends Enum<T>> extends ConfigValue<T> {
    }
    public static class IntValue extends ConfigValue<Integer> {
    }
    public static class ConfigValue<T> {
    }
}
