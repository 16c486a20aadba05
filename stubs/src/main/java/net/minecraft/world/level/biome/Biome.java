// Stand-in for Minecraft's Biome (no registry serves Minecraft): a biome with its base temperature; only the members this program calls.
package net.minecraft.world.level.biome;

public class Biome {
    private final float baseTemperature;

    public Biome(float baseTemperature) {
        this.baseTemperature = baseTemperature;
    }

    public float getBaseTemperature() { return baseTemperature; }
}
