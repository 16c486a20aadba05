// Stand-in for Minecraft's ParticleTypes (no registry serves Minecraft): only the members this program calls.
package net.minecraft.core.particles;

/** The particle types this program spawns or looks up. */
public final class ParticleTypes {
    public static final SimpleParticleType FLAME = new SimpleParticleType();
    public static final SimpleParticleType LAVA = new SimpleParticleType();
    public static final SimpleParticleType LARGE_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType CAMPFIRE_COSY_SMOKE = new SimpleParticleType();
    public static final SimpleParticleType EXPLOSION_EMITTER = new SimpleParticleType();
    public static final SimpleParticleType CHERRY_LEAVES = new SimpleParticleType();
    public static final SimpleParticleType PALE_OAK_LEAVES = new SimpleParticleType();
    public static final ParticleType<ColorParticleOption> TINTED_LEAVES = new ParticleType<>();
    public static final ParticleType<BlockParticleOption> FALLING_DUST = new ParticleType<>();

    private ParticleTypes() {
    }
}
