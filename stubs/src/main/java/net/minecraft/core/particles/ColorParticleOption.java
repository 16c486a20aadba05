// Stand-in for Minecraft's ColorParticleOption (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

/** Particle options carrying a tint colour (red, green, blue in 0..1). */
public class ColorParticleOption implements ParticleOptions {
    private final ParticleType<ColorParticleOption> type;
    public final float red;
    public final float green;
    public final float blue;

    private ColorParticleOption(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
        this.type = type;
        this.red = red;
        this.green = green;
        this.blue = blue;
    }

    public static ColorParticleOption create(ParticleType<ColorParticleOption> type, float red, float green, float blue) {
        return new ColorParticleOption(type, red, green, blue);
    }

    @Override
    public ParticleType<ColorParticleOption> getType() {
        return type;
    }
}
