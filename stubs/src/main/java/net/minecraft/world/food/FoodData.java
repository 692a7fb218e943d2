// Stand-in for Minecraft/Forge/Mojang code that cannot be had here; see STANDIN.md.
package net.minecraft.world.food;

/** A player's hunger and saturation. */
public class FoodData {
    private int foodLevel = 20;
    private float saturationLevel = 5.0f;

    public int getFoodLevel() { return foodLevel; }
    public void setFoodLevel(int f) { foodLevel = Math.max(0, Math.min(20, f)); }
    public float getSaturationLevel() { return saturationLevel; }
    public void setSaturation(float s) { saturationLevel = Math.max(0f, Math.min(foodLevel, s)); }
    public boolean needsFood() { return foodLevel < 20; }
    public void eat(int food, float saturation) {
        setFoodLevel(foodLevel + food);
        setSaturation(saturationLevel + food * saturation * 2.0f);
    }
}
